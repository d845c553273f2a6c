import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The sprite's own tables, read outside the phone: sizes as the file stores them, and its release. */
public class SpriteTest {

    @Test
    public void aPartIsMeasuredByItsFirstFrameUpTo255Pixels() {
        Sprite sprite = new Sprite();
        // 176 and 220 are stored as negative bytes, so the sizes must be read back unsigned to
        // come out above 127.
        sprite.frameSizes = new byte[] {(byte) 176, (byte) 220};
        sprite.partOffsets = new short[] {0};
        sprite.partData = new byte[] {0, 0, 0, 0};
        assertEquals(176, sprite.getPartWidth(0));
        assertEquals(220, sprite.getPartHeight(0));
    }

    @Test
    public void aSpriteThatWasNeverDrawnIsReleased() {
        Sprite sprite = new Sprite();
        sprite.frameSizes = new byte[] {8, 8};
        // Release must work on a sprite whose drawing state was never set up, and must drop its
        // tables.
        sprite.release();
        assertNull(sprite.frameSizes);
    }
}
