/*
 * Starts the midlet, waits for the frame count to pass 5 and leave screen state 0, then checks the
 * version string.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void theMidletStartsTheGameLoopInThePhone() throws Exception {
        Phone.start();
        Phone.await("the game loop to run", () -> Phone.frame() > 5);
        Phone.await("the game to leave its first state", () -> Phone.getInt("screenState") != 0);
        assertTrue(Phone.getStatic("GloftAS44", "version").equals("1.0.0"));
    }
}
