/*
 * Flies the first stage with GameActor.hurt cleared and fire held down, sweeping left and right
 * until the boss is unshielded, then keeps the plane under the boss until screen state 5 ends. It
 * then checks the results (state 8), recomputes the stage score from the difficulty's upgradeStats
 * row, and confirms through to the stage select with stage 1 chosen. Last, it checks the saved
 * bits and score.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The first stage flown to its end with the gun held: the boss falls, the results, the next stage opens and is saved. */
public class WinTest {

    /** Whether a child of the boss (its shield) is still in play. */
    static boolean shielded(Object boss) throws Exception {
        Object[] sprites = (Object[]) Phone.get("sprites");
        for (int slot = 6; slot < 46; slot++) {
            if (Phone.field(sprites[slot], "owner") == boss && !Boolean.TRUE.equals(Phone.field(sprites[slot], "removed"))
                    && Phone.actorInt(sprites[slot], "health") > 0) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void winningAStageShowsTheResultsAndOpensTheNextStage() throws Exception {
        Phone.startStage();
        Phone.setStatic("GameActor", "hurt", Boolean.FALSE);
        int last = Phone.lastCheckpoint();
        // The one-element array lets the lambda count its polls. Each poll holds a direction for 4
        // frames and the direction flips every 6 polls, so polls 0-5 go left and 6-11 go right.
        int[] sweep = {0};
        Phone.event("keyPressed", Phone.FIRE);
        Phone.await("the boss's shield destroyed", 240, () -> {
            Phone.hold(sweep[0]++ / 6 % 2 == 0 ? Phone.LEFT : Phone.RIGHT, 4);
            Object boss = Phone.boss();
            // The wait only ends while savedStage still equals the checkpoint read before the run,
            // and only once a boss exists with no shield.
            return ((Number) Phone.getStatic("GameActor", "savedStage")).intValue() == last && boss != null && !shielded(boss);
        });
        int pointsBeforeTheBoss = Phone.getInt("scoreBase");
        Object plane = Phone.get("player");
        Phone.await("the stage's end", () -> {
            Object boss = Phone.boss();
            if (boss != null) {
                Phone.setField(plane, "localX", Phone.actorInt(boss, "localX"));
            }
            Phone.waitFrames(Phone.frame(), 4);
            return Phone.getInt("screenState") != 5;
        });
        Phone.event("keyReleased", Phone.FIRE);
        Phone.await("the results, not a continue", () -> Phone.getInt("screenState") == 8);
        int percent = Phone.getInt("percent");
        assertTrue(percent > 0 && percent <= 100);
        int rank = Phone.getInt("rankIndex");
        assertTrue("a rank of 4 to 7", rank >= 4 && rank <= 7);
        assertTrue("the boss counted as a large target", Phone.getInt("scoreAux2") >= 1);
        int[] stats = (int[]) Phone.getStatic("SpriteTable", "upgradeStats");
        int row = Phone.getInt("difficulty") * 7;
        assertEquals("the lives line shows the lives left", 2, Phone.getInt("scoreAux3"));
        // Each difficulty owns 7 stats starting at row. With difficulty 1, row is 7: the points
        // plus 2000 are scaled by stats[13] percent, a 100 percent kill adds stats[7] flat, less
        // adds stats[8] per percent, and the 2 lives add twice stats[11].
        assertEquals("the stage's score is the sum of the tally's lines", (pointsBeforeTheBoss + 2000) * stats[row + 6] / 100
            + (percent == 100 ? stats[row] : stats[row + 1] * percent) + Phone.getInt("scoreAux1") * stats[row + 2]
            + Phone.getInt("scoreAux2") * stats[row + 3] + 2 * stats[row + 4] + stats[row + 5], Phone.getInt("scoreBase"));
        Phone.waitFrames(Phone.frame(), 3);
        Phone.key(Phone.FIRE);
        Phone.await("the tally", () -> Phone.getInt("menuStep") > 7);
        Phone.key(Phone.FIRE);
        Phone.await("the stage select", () -> Phone.getInt("screenState") == 16 && Phone.getInt("menuStep") == 6);
        assertEquals("the next stage is chosen", 1, Phone.getInt("stage"));
        // Reloads the record store so playerSave holds what was written. Then bit 0 of byte 0, bit
        // 0x20 of byte 1 and the big-endian int at bytes 17 to 20 are read.
        Phone.call("loadRecordStore", new Class<?>[] {boolean.class}, false);
        byte[] save = (byte[]) Phone.get("playerSave");
        assertTrue("stage 1 won, as saved", (save[0] & 1) != 0);
        assertTrue("stage 2 open, as saved", (save[1] & 0x20) != 0);
        assertTrue("the stage's score is kept", java.nio.ByteBuffer.wrap(save, 17, 4).getInt() > 0);
    }
}
