/*
 * Walks the main menu to a new game on difficulty 2, answers yes to the tutorial question, then
 * drives the tutorial's three steps, tracked by endingStep: flying right, firing and dropping a
 * bomb. It ends once menuStep reaches 6.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** New game, the difficulty, "tutorial?" yes, and the tutorial's three steps on their keys. */
public class TutorialTest {

    @Test
    public void theTutorialStepsAdvanceOnTheirKeys() throws Exception {
        Phone.toMainMenu();
        Phone.key(Phone.FIRE);
        Phone.await("the difficulty choice", () -> Phone.getInt("menuStep") == 1);
        // A single press down from the cursor's starting place must land on difficulty 2.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        assertEquals("hard was chosen", 2, Phone.getInt("difficulty"));
        Phone.await("the tutorial question", () -> Phone.getInt("menuStep") == 4);
        Phone.key(Phone.FIRE);
        Phone.await("step 1", () -> Phone.getInt("menuStep") == 5 && Phone.getInt("endingStep") == 1);
        Object plane = Phone.get("player");
        assertNotNull("the plane's sprite is loaded", ((Object[]) Phone.get("animations"))[Phone.actorInt(plane, "kind")]);
        int x = Phone.actorInt(plane, "localX");
        Phone.hold(Phone.RIGHT, 60);
        int moved = Phone.actorInt(plane, "localX");
        assertTrue("the plane moved right", moved > x);
        int[] box = (int[]) Phone.field(plane, "bounds");
        // The plane's localX plus bounds[2] plus 5632 must stay at or under 45056, even after
        // holding right for 60 frames.
        assertTrue("and stays in its box", moved + box[2] + 5632 <= 45056);
        Phone.await("step 2", () -> Phone.getInt("endingStep") == 2);
        // One actor, cursorSprite, serves both effects: fire turns it to kind 7, action 26 at the
        // plane's localX, and the 0 key turns it to kind 22, action 17.
        Object effect = Phone.get("cursorSprite");
        Phone.key(Phone.FIRE);
        assertEquals(7, Phone.actorInt(effect, "kind"));
        assertEquals("the shot animation plays at the plane", 26, Phone.actorInt(effect, "action"));
        assertEquals(Phone.actorInt(plane, "localX"), Phone.actorInt(effect, "localX"));
        Phone.await("step 3", () -> Phone.getInt("endingStep") == 3);
        Phone.key('0');
        assertEquals(22, Phone.actorInt(effect, "kind"));
        assertEquals("the bomb's blast plays", 17, Phone.actorInt(effect, "action"));
        Phone.await("the stage select", () -> Phone.getInt("menuStep") == 6);
    }
}
