import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Stage 4's scripted sequence: it runs to its end and play goes on; the right soft key skips it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SequenceTest {

    /**
     * True when any slot from 6 to 45 has the high bit of its spriteUsed byte set and holds an
     * actor of kind 36.
     */
    static boolean aceInPlay() throws Exception {
        Object[] sprites = (Object[]) Phone.get("sprites");
        byte[] used = (byte[]) Phone.get("spriteUsed");
        for (int slot = 6; slot < 46; slot++) {
            if ((used[slot] & 0x80) != 0 && Phone.actorInt(sprites[slot], "kind") == 36) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void a_aSequenceRunsToItsEndAndPlayGoesOn() throws Exception {
        Phone.playStage(3);
        Phone.await("the sequence", 60, () -> Phone.get("boss") != null);
        assertTrue("the letterbox", (Boolean) Phone.getStatic("GameActor", "cutscene"));
        assertFalse((Boolean) Phone.get("mainLoopEnabled"));
        int cameraY = Phone.getInt("cameraY");
        Object plane = Phone.get("player");
        int planeY = Phone.actorInt(plane, "posY");
        Phone.await("the ace", SequenceTest::aceInPlay);
        Phone.await("the bars", () -> Phone.getInt("comboCounter") == 5);
        // cameraY must fall more than 40 << 8 = 10240 units below the value read before the ace
        // appeared.
        Phone.await("the camera on its path", () -> Phone.getInt("cameraY") < cameraY - (40 << 8));
        assertEquals("the player waits", planeY, Phone.actorInt(plane, "posY"));
        Phone.await("the end of the sequence", 60, () -> Phone.get("boss") == null);
        assertFalse((Boolean) Phone.getStatic("GameActor", "cutscene"));
        assertFalse((Boolean) Phone.getStatic("GameActor", "allDone"));
        assertTrue((Boolean) Phone.get("mainLoopEnabled"));
        assertEquals(5, Phone.getInt("screenState"));
        Phone.await("the player flies again", () -> Phone.actorInt(plane, "posY") != planeY);
    }

    @Test
    public void b_theRightSoftKeySkipsIt() throws Exception {
        Phone.quitToStageSelect();
        Phone.key(Phone.FIRE);
        Phone.await("the stage to play", () -> Phone.getInt("screenState") == 5);
        Phone.set("slowFrames", Boolean.FALSE);
        Phone.await("the sequence", 60, () -> Phone.get("boss") != null);
        Phone.await("the skip key", () -> Phone.getInt("comboCounter") == 5);
        // The frame count read here is compared at the end, which shows that frames kept running
        // after the skip.
        long frame = Phone.frame();
        Phone.key(Phone.SOFT_RIGHT);
        Phone.await("the sequence to be skipped", () -> Phone.get("boss") == null);
        assertFalse("drawing goes on", (Boolean) Phone.get("inBattle"));
        assertEquals(5, Phone.getInt("screenState"));
        assertTrue(Phone.frame() > frame);
    }
}
