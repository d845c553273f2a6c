import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The first stage flown to its end with the gun held: the boss falls, the results, the next stage opens and is saved. */
public class WinTest {

    @Test
    public void winningAStageShowsTheResultsAndOpensTheNextStage() throws Exception {
        Phone.startStage();
        Phone.setStatic("GameActor", "hurt", Boolean.FALSE);
        Phone.event("keyPressed", Phone.FIRE);
        Phone.await("the stage's end", 240, () -> {
            Phone.hold(Phone.LEFT, 12);
            Phone.hold(Phone.RIGHT, 24);
            Phone.hold(Phone.LEFT, 12);
            return Phone.getInt("screenState") != 5;
        });
        Phone.event("keyReleased", Phone.FIRE);
        Phone.await("the results, not a continue", () -> Phone.getInt("screenState") == 8);
        assertTrue(Phone.getInt("percent") > 0 && Phone.getInt("percent") <= 100);
        int rank = Phone.getInt("rankIndex");
        assertTrue("a rank of 4 to 7", rank >= 4 && rank <= 7);
        assertTrue("the boss counted as a large target", Phone.getInt("scoreAux2") >= 1);
        Phone.waitFrames(Phone.frame(), 3);
        Phone.key(Phone.FIRE);
        Phone.await("the tally", () -> Phone.getInt("menuStep") > 7);
        Phone.key(Phone.FIRE);
        Phone.await("the stage select", () -> Phone.getInt("screenState") == 16 && Phone.getInt("menuStep") == 6);
        assertEquals("the next stage is chosen", 1, Phone.getInt("stage"));
        Phone.call("loadRecordStore", new Class<?>[] {boolean.class}, false);
        byte[] save = (byte[]) Phone.get("playerSave");
        assertTrue("stage 1 won, as saved", (save[0] & 1) != 0);
        assertTrue("stage 2 open, as saved", (save[1] & 0x20) != 0);
        assertTrue("the stage's score is kept", java.nio.ByteBuffer.wrap(save, 17, 4).getInt() > 0);
    }
}
