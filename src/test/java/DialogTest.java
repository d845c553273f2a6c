/*
 * Unlocks every stage with the code, plays stage 2, and waits up to 60 seconds for the dialog
 * screen (state 10). It then checks the text range and that the first part's sprites are released,
 * turns the pages with fire, and checks after play resumes that the second part's sprites and the
 * tile sheet are in place.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Stage 2's dialog: its pages turn with fire, then the stage's second part loads and play goes on. */
public class DialogTest {

    @Test
    public void aDialogTurnsItsPagesAndThePlayGoesOnWithTheLoadDone() throws Exception {
        Phone.playStage(1);
        Phone.await("the dialog", 60, () -> Phone.getInt("screenState") == 10);
        assertEquals(146, Phone.getInt("textBase"));
        assertEquals(4, Phone.getInt("textCount"));
        Object[] animations = (Object[]) Phone.get("animations");
        // Slot 17 of animations is empty while the dialog shows.
        assertNull("the first part's sprites are released", animations[17]);
        for (int page = 1; page < 4; page++) {
            int turned = page;
            // Fire is pressed on each poll until textIndex reaches the page.
            Phone.await("page " + page, () -> {
                Phone.key(Phone.FIRE);
                return Phone.getInt("textIndex") >= turned;
            });
        }
        Phone.await("play", () -> {
            Phone.key(Phone.FIRE);
            return Phone.getInt("screenState") == 5;
        });
        assertNotNull("the second part's sprite is loaded", animations[21]);
        Object[] sprites = (Object[]) Phone.get("sprites");
        byte[] used = (byte[]) Phone.get("spriteUsed");
        // Slots 6 to 45 hold the actors, and bit 0x80 of spriteUsed marks a slot in use; each live
        // actor of a kind above 4 must have its animation loaded.
        for (int slot = 6; slot < 46; slot++) {
            int kind = Phone.actorInt(sprites[slot], "kind");
            if ((used[slot] & 0x80) != 0 && !Boolean.TRUE.equals(Phone.field(sprites[slot], "removed")) && kind > 4) {
                assertNotNull("an actor in play keeps its sprite: kind " + kind, animations[kind]);
            }
        }
        assertSame("the storm sheet", Phone.get("frameImageA"), Phone.get("tileSheet"));
        assertTrue(Phone.getInt("stepPhase") == 0 || Phone.getInt("stepPhase") > 4);
    }
}
