/*
 * Drives one game through Phone's reflective helpers. The tests run in name order, and each goes
 * on from the state the one before left: a starts the stage, b to e reuse that play, f starts a
 * fresh stage from the menu that e ends on, and g calls computeScore directly. Damage is switched
 * through GameActor.hurt before each phase. The fly-into-enemies helpers move the plane onto a
 * live enemy on every poll while the play screen (state 5) shows, so its health runs out quickly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The fight in the first stage: the in-play code, kills and hits, losing lives, continues and game over. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatTest {

    /** With little health left, the plane flies into enemies while it is in play, until done holds. */
    static void flyIntoEnemiesUntil(Object plane, String what, Phone.Condition done) throws Exception {
        // The whole loop shares await's default 30-second limit, and done is checked first so that
        // a state already reached ends the wait before any move.
        Phone.await(what, () -> {
            if (done.holds()) {
                return true;
            }
            // The plane is moved only while play runs and it has not been removed; between a lost
            // life and the plane's return the loop just keeps polling done.
            if (Phone.getInt("screenState") == 5 && !Boolean.TRUE.equals(Phone.field(plane, "removed"))) {
                Object enemy = Phone.enemyOnScreen();
                // Both coordinates are copied so that the two actors overlap; they are fixed point
                // with 8 fraction bits, as the << 8 screen bounds in Phone show.
                Phone.setField(plane, "localX", Phone.actorInt(enemy, "localX"));
                Phone.setField(plane, "localY", Phone.actorInt(enemy, "localY"));
                // Two frames pass so the game can run a collision before the next enemy is looked
                // up.
                Phone.waitFrames(Phone.frame(), 2);
            }
            return false;
        });
    }

    /** With one life and little health left, the plane flies into enemies until the stage is lost. */
    static void flyIntoEnemiesUntilTheStageEnds(Object plane) throws Exception {
        // Screen state 6 is taken as the stage lost, and the helper stops there, leaving the
        // continue or game over to the caller.
        flyIntoEnemiesUntil(plane, "the last life lost", () -> Phone.getInt("screenState") == 6);
    }

    static int full() throws Exception {
        // Index 5 of healthTable is the player's full health, read from the MIDlet's own class so
        // that the expectation follows the table.
        return ((int[]) Phone.getStatic("SpriteTable", "healthTable"))[5];
    }

    @Test
    public void a_theInPlayCodeTogglesTheDamage() throws Exception {
        Phone.startStage();
        assertTrue((Boolean) Phone.getStatic("GameActor", "hurt"));
        // Each character is typed through Phone.key and read in its own frames; typing the code
        // once turns damage off, and typing it again turns it back on.
        for (char c : "*13*79*".toCharArray()) {
            Phone.key(c);
        }
        assertFalse("the player takes no damage", (Boolean) Phone.getStatic("GameActor", "hurt"));
        for (char c : "*13*79*".toCharArray()) {
            Phone.key(c);
        }
        assertTrue((Boolean) Phone.getStatic("GameActor", "hurt"));
    }

    @Test
    public void b_shotsDestroyAnEnemyAndTheCountsRise() throws Exception {
        // Damage is off so that the plane survives while it sits in the enemy's column and fires.
        Phone.setStatic("GameActor", "hurt", Boolean.FALSE);
        Object enemy = Phone.enemyOnScreen();
        Object plane = Phone.get("player");
        // Only localX is copied, which puts the plane under the enemy so that its shots reach it.
        Phone.setField(plane, "localX", Phone.actorInt(enemy, "localX"));
        int before = Phone.getInt("percent");
        // Fire is held for ten frames on each poll until the destroyed count in percent rises.
        Phone.await("a kill", () -> {
            Phone.hold(Phone.FIRE, 10);
            return Phone.getInt("percent") > before;
        });
        assertTrue(Phone.getInt("scoreBase") >= 100);
        // targetPercent counts those to destroy, so it can never be below the destroyed count.
        assertTrue("the destroyed were counted among those to destroy", Phone.getInt("targetPercent") >= Phone.getInt("percent"));
    }

    @Test
    public void c_touchingAnEnemyCostsHealthAndShowsTheGauge() throws Exception {
        Phone.setStatic("GameActor", "hurt", Boolean.TRUE);
        Object plane = Phone.get("player");
        assertEquals(full(), Phone.actorInt(plane, "health"));
        // A gauge of 300 is the value the tests treat as no damage taken; the computeScore cases
        // use the same 300.
        assertEquals(300, ((Number) Phone.getStatic("GameActor", "healthValue")).intValue());
        Object enemy = Phone.enemyOnScreen();
        Phone.setField(plane, "localX", Phone.actorInt(enemy, "localX"));
        Phone.setField(plane, "localY", Phone.actorInt(enemy, "localY"));
        Phone.await("a hit", () -> Phone.actorInt(plane, "health") < full());
        int gauge = ((Number) Phone.getStatic("GameActor", "healthValue")).intValue();
        // The gauge is read right after the hit, and it is expected to have dropped below 300
        // already.
        assertTrue("the gauge slides in", gauge < 300);
    }

    @Test
    public void d_aLifeLostIsDamageAndAContinueAtTheLastCheckpointKeepsTheBoss() throws Exception {
        Object plane = Phone.get("player");
        // Normal difficulty is index 1, so the continues must equal continueCounts[1], which is 6.
        int continues = Phone.getInt("continues");
        assertEquals("as the difficulty choice showed", ((int[]) Phone.getStatic("SpriteTable", "continueCounts"))[1], continues);
        // One life and one health point make the next touch cost a life; lives at 0 with the plane
        // back in play marks the respawn.
        Phone.set("lives", 1);
        Phone.setField(plane, "health", 1);
        flyIntoEnemiesUntil(plane, "a life lost and the plane back",
            () -> Phone.getInt("lives") == 0 && !Boolean.TRUE.equals(Phone.field(plane, "removed")));
        Phone.waitFrames(Phone.frame(), 10);
        // After ten frames the gauge must still be under 300, so no no-damage bonus shows once a
        // life has been lost.
        assertTrue("no \"No damage\" after a life lost", ((Number) Phone.getStatic("GameActor", "healthValue")).intValue() < 300);

        Phone.setStatic("GameActor", "hurt", Boolean.FALSE);
        int last = Phone.lastCheckpoint();
        // With damage off, the camera runs on until savedStage reaches the last checkpoint and the
        // boss is in play; up to 120 seconds are allowed for the scroll.
        Phone.await("the boss at the last checkpoint", 120, () ->
            ((Number) Phone.getStatic("GameActor", "savedStage")).intValue() == last && Phone.boss() != null);
        Phone.setStatic("GameActor", "hurt", Boolean.TRUE);
        // Lives are already 0, so with damage back on and one health point the next hit loses the
        // last life and ends the stage.
        Phone.setField(plane, "health", 1);
        flyIntoEnemiesUntilTheStageEnds(plane);
        // A continue is spent when the last life is lost, before the player takes it, and gameOver
        // stays false while continues remain.
        assertEquals("a continue is spent as the last life is lost", continues - 1, Phone.getInt("continues"));
        assertFalse((Boolean) Phone.get("gameOver"));
        // Three frames let the stage-end screen be drawn before fire takes the continue.
        Phone.waitFrames(Phone.frame(), 3);
        Phone.key(Phone.FIRE);
        Phone.await("play again", () -> Phone.getInt("screenState") == 5);
        assertEquals("taking it spends no other", continues - 1, Phone.getInt("continues"));
        int[] start = (int[]) Phone.get("camStart");
        // camStart holds an x,y pair per checkpoint, so the last checkpoint's y is at last*2+1;
        // posY must fall within 2048 of it, which is 8 pixels in fixed point.
        assertEquals("back at the last checkpoint", start[last * 2 + 1], Phone.actorInt(Phone.get("playerSprite"), "posY"), 2048);
        // Taking a continue gives back two lives and full health.
        assertEquals("lives back", 2, Phone.getInt("lives"));
        assertEquals(full(), Phone.actorInt(Phone.get("player"), "health"));
        Phone.setStatic("GameActor", "hurt", Boolean.FALSE);
        Phone.await("the boss back", () -> Phone.boss() != null);
        // Eighty frames after the boss returns, the screen must still be 5, so the continue did
        // not skip to the stage's end.
        Phone.waitFrames(Phone.frame(), 80);
        assertEquals("the stage goes on while the boss lives", 5, Phone.getInt("screenState"));
    }

    @Test
    public void e_withNoContinueLeftTheGameEndsAndATopTotalEntersTheTable() throws Exception {
        Object plane = Phone.get("player");
        Phone.setStatic("GameActor", "hurt", Boolean.TRUE);
        // One continue and no lives left mean the next lost life spends the last continue and ends
        // the game.
        Phone.set("continues", 1);
        Phone.set("lives", 0);
        byte[] save = (byte[]) Phone.get("playerSave");
        // A total of 70000 is written as a four-byte big-endian int at offset 17 of playerSave,
        // large enough to enter the top ten.
        java.nio.ByteBuffer.wrap(save, 17, 4).putInt(70000);
        Phone.waitFrames(Phone.frame(), 40);
        Phone.setField(plane, "health", 1);
        flyIntoEnemiesUntilTheStageEnds(plane);
        // Here gameOver true is the name-entry prompt for a top-ten total.
        assertTrue("a top-ten total asks for a name", (Boolean) Phone.get("gameOver"));
        // Keys 2, 2 and 3 edit the name, and the left soft key confirms it.
        Phone.key('2');
        Phone.key('2');
        Phone.key('3');
        Phone.key(Phone.SOFT_LEFT);
        Phone.await("the name to be entered", () -> !(Boolean) Phone.get("gameOver"));
        // Rows in the table are 12 bytes: the name starts at byte 2 and the score is big-endian at
        // byte 8. The new total must land in row 2, with RAPTOR in row 3 afterwards.
        byte[] table = (byte[]) Phone.get("scoreTable");
        assertEquals("AAABD", new String(table, 2 * 12 + 2, 5, "ISO-8859-1"));
        assertEquals(70000, java.nio.ByteBuffer.wrap(table, 2 * 12 + 8, 4).getInt());
        assertEquals("RAPTOR", new String(table, 3 * 12 + 2, 6, "ISO-8859-1"));
        Phone.await("the main menu", () -> Phone.getInt("screenState") == 3 && Phone.getInt("menuId") == 3);
    }

    @Test
    public void f_aGameOverWithoutATopTotalLeavesTheMenuOnNewGame() throws Exception {
        // A fresh stage from the main menu; one continue and no lives make the next lost life end
        // the game.
        Phone.startStage();
        Object plane = Phone.get("player");
        Phone.set("continues", 1);
        Phone.set("lives", 0);
        Phone.setField(plane, "health", 1);
        flyIntoEnemiesUntilTheStageEnds(plane);
        // With no top-ten total no name is asked, so gameOver stays false and play returns to the
        // main menu.
        assertFalse((Boolean) Phone.get("gameOver"));
        Phone.await("the main menu", () -> Phone.getInt("screenState") == 3 && Phone.getInt("menuId") == 3);
        // painted waits out the frame under way, so that the menu has set its cursor before it is
        // read.
        Phone.painted();
        // Byte 8 of playerSave is 0 when there is no game to continue.
        assertEquals("no game to continue", 0, ((byte[]) Phone.get("playerSave"))[8]);
        assertEquals("the cursor on New game, not the hidden Continue", 1, Phone.getInt("menuCursor"));
    }

    @Test
    public void g_computeScoreRanksTheStageByTheDifficultysTable() throws Exception {
        // At difficulty 1 the stage 0 thresholds are 8000, 14000 and 20000 at a 100% scale. The
        // first three rows climb from rank 6 to 4 as the gauge and the kill points are added, and
        // rank 7 lies below every threshold.
        int[][] cases = {
            // difficulty, destroyed, to destroy, gauge, points from kills, expected rank
            {1, 10, 10, 0, 0, 6},
            {1, 10, 10, 300, 0, 5},
            {1, 10, 10, 300, 6000, 4},
            {0, 5, 10, 0, 0, 7},
            {3, 10, 10, 300, 0, 5},
        };
        for (int[] c : cases) {
            Phone.set("difficulty", c[0]);
            // Stage 0 selects the first row of rankThresholds.
            Phone.set("stage", 0);
            Phone.set("percent", c[1]);
            Phone.set("targetPercent", c[2]);
            Phone.set("scoreBase", c[4]);
            Phone.set("scoreAux1", 0);
            Phone.set("scoreAux2", 0);
            Phone.set("scoreAux3", 0);
            // The first two rows differ only in this gauge value, 0 against 300, and their ranks
            // differ, 6 against 5.
            Phone.setStatic("GameActor", "healthValue", c[3]);
            // computeScore is static and takes no arguments; its rank is read back from rankIndex.
            Phone.call("computeScore", new Class<?>[0]);
            assertEquals("difficulty " + c[0], c[5], Phone.getInt("rankIndex"));
        }
    }
}
