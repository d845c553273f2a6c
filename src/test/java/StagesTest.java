/*
 * Starts a stage once, then, for each of the six stage indexes, checks the map, the sprite chunks
 * and every animation named in the stage's sprite list, and checks that cameraY falls over 60
 * frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Each of the six stages loads its map, scene and sprites and plays, then is quit to the menu. */
public class StagesTest {

    @Test
    public void everyStageLoadsAndPlays() throws Exception {
        Phone.startStage();
        for (int stage = 0; stage < 6; stage++) {
            if (stage > 0) {
                Phone.quitToStageSelect();
                // Later stages are reached by quitting to the stage select, writing the stage
                // field directly and confirming with fire.
                Phone.set("stage", stage);
                Phone.key(Phone.FIRE);
                Phone.await("stage " + stage + " to play", () -> Phone.getInt("screenState") == 5);
            }
            assertEquals(stage, Phone.getInt("stage"));
            assertNotNull(Phone.get("tileMap"));
            assertTrue(((Object[]) Phone.get("spriteChunks")) != null);
            Object[] animations = (Object[]) Phone.get("animations");
            // Only the low byte of each stageSprites entry is used, as the index into animations.
            for (int entry : ((int[][]) Phone.get("stageSprites"))[stage]) {
                assertNotNull("sprite " + (entry & 0xFF), animations[entry & 0xFF]);
            }
            int cameraY = Phone.getInt("cameraY");
            Phone.setStatic("GameActor", "hurt", Boolean.FALSE);
            Phone.waitFrames(Phone.frame(), 60);
            assertTrue("stage " + stage + " scrolls", Phone.getInt("cameraY") < cameraY);
        }
    }
}
