/*
 * Forces screen 18 from the main menu with menuStep 0, and skips ahead with the left soft key to
 * the credits step (menuStep 6). It then checks the plane's move pattern and sway, the credits
 * scroll and the steering with the keys before the left soft key ends the ending.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The ending (screen 18): the plane flies its sway over the scrolling credits, steered by the keys. */
public class EndingTest {

    @Test
    public void thePlaneFliesOverTheCreditsAndTheGameReturnsToTheMenu() throws Exception {
        Phone.toMainMenu();
        Phone.set("menuStep", 0);
        Phone.set("screenState", 18);
        Phone.waitFrames(Phone.frame(), 3);
        Phone.key(Phone.SOFT_LEFT);
        Phone.await("the credits", () -> Phone.getInt("menuStep") == 6);
        Object plane = Phone.get("player");
        // The plane flies move pattern 7 over the credits.
        assertEquals(7, Phone.actorInt(plane, "moveIndex"));
        int x = Phone.actorInt(plane, "localX");
        Phone.await("the sway to move the plane", () -> Phone.actorInt(plane, "localX") != x);
        int scroll = Phone.getInt("scrollY");
        Phone.hold(Phone.UP, 20);
        assertTrue("the credits scroll", Phone.getInt("scrollY") < scroll);
        // localY is fixed point, so the plane must stay between 14 and 80 pixels.
        assertTrue("steered up, kept on the screen", Phone.actorInt(plane, "localY") < (80 << 8) && Phone.actorInt(plane, "localY") >= 14 << 8);
        Phone.key(Phone.SOFT_LEFT);
        Phone.await("the main menu", () -> Phone.getInt("screenState") == 3 && Phone.getInt("menuId") == 3);
    }
}
