/*
 * Runs in name order on the one stage that the first test starts. Damage stays off from that test
 * on, and each later test picks up the plane, camera and menus where the one before left them.
 * Keys go in through Phone, which waits for each one to be read by a frame. The canvas callbacks
 * and spawnSpriteAt are invoked by reflection through the MIDlet's class loader.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The first stage played with keys: camera and checkpoints, the plane, its shots, pause and resume,
 * and a body brought into play when every slot is taken.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    @Test
    public void a_theStageLoadsAndTheCameraPassesTheNextCheckpoint() throws Exception {
        Phone.startStage();
        // Damage is off so that the plane survives while the camera scrolls.
        Phone.setStatic("GameActor", "hurt", Boolean.FALSE);
        int cameraY = Phone.getInt("cameraY");
        assertEquals(0, ((Number) Phone.getStatic("GameActor", "savedStage")).intValue());
        // savedStage goes from 0 to 1 at the next checkpoint, by which time cameraY must have
        // fallen by more than 400 pixels.
        Phone.await("the second checkpoint", () -> ((Number) Phone.getStatic("GameActor", "savedStage")).intValue() == 1);
        assertTrue("the camera climbed", Phone.getInt("cameraY") < cameraY - (400 << 8));
        assertEquals(5, Phone.getInt("screenState"));
    }

    @Test
    public void b_thePlaneFliesOnAHeldKeyAndStaysOnTheScreen() throws Exception {
        Object plane = Phone.get("player");
        int x = Phone.actorInt(plane, "localX");
        // Three frames held move the plane left, and 80 more pin it at the left limit of 10
        // pixels, which is 10 << 8 in fixed point.
        Phone.hold(Phone.LEFT, 3);
        assertTrue(Phone.actorInt(plane, "localX") < x);
        Phone.hold(Phone.LEFT, 80);
        assertEquals("kept on the screen", 10 << 8, Phone.actorInt(plane, "localX"));
        // posX is the world position: cameraX plus the plane's screen x.
        assertEquals(Phone.getInt("cameraX") + (10 << 8), Phone.actorInt(plane, "posX"));
    }

    @Test
    public void c_aShotIsFiredAndLeavesTheScreen() throws Exception {
        Object[] shot = new Object[1];
        Phone.hold(Phone.FIRE, 1);
        Phone.await("a shot of the player's", () -> {
            Object[] sprites = (Object[]) Phone.get("sprites");
            // Shots use the slots from spriteCount upward, and bit 0x01000000 of effect marks the
            // player's own; the last such shot found is kept.
            for (int slot = Phone.getInt("spriteCount"); slot < sprites.length; slot++) {
                if ((Phone.actorInt(sprites[slot], "effect") & 0x01000000) != 0 && !Boolean.TRUE.equals(Phone.field(sprites[slot], "removed"))) {
                    shot[0] = sprites[slot];
                }
            }
            return shot[0] != null;
        });
        // The player's shot is kind 22.
        assertEquals(22, Phone.actorInt(shot[0], "kind"));
        int y = Phone.actorInt(shot[0], "localY");
        // The shot must first move up (localY falls) or be removed, and it must then be removed
        // once it has left.
        Phone.await("the shot to leave", () -> Boolean.TRUE.equals(Phone.field(shot[0], "removed")) || Phone.actorInt(shot[0], "localY") < y);
        Phone.await("the shot to be gone", () -> Boolean.TRUE.equals(Phone.field(shot[0], "removed")));
    }

    @Test
    public void d_theLeftSoftKeyPausesAndResumeGoesOn() throws Exception {
        // The left soft key opens the in-game menu, id 15 on screen 3, and cameraY must not change
        // over the ten frames that follow.
        Phone.key(Phone.SOFT_LEFT);
        Phone.await("the in-game menu", () -> Phone.getInt("screenState") == 3 && Phone.getInt("menuId") == 15);
        int cameraY = Phone.getInt("cameraY");
        Phone.waitFrames(Phone.frame(), 10);
        assertEquals("the stage stands still", cameraY, Phone.getInt("cameraY"));
        Phone.key(Phone.FIRE);
        Phone.await("play", () -> Phone.getInt("screenState") == 5);
    }

    @Test
    public void e_hidingTheGamePausesItIntoTheMenu() throws Exception {
        // hideNotify and showNotify are called directly on the shown GameWorld canvas, as the
        // phone calls them when another screen covers it.
        Object canvas = javax.microedition.lcdui.Display.getDisplay(org.microemu.MIDletBridge.getCurrentMIDlet()).getCurrent();
        Class<?> world = Phone.loader().loadClass("GameWorld");
        Method hide = world.getDeclaredMethod("hideNotify");
        Method show = world.getDeclaredMethod("showNotify");
        hide.setAccessible(true);
        show.setAccessible(true);
        hide.invoke(canvas);
        show.invoke(canvas);
        // Hiding the game during play sends it to the in-game menu, and showing it again keeps it
        // there.
        assertEquals(3, Phone.getInt("screenState"));
        assertEquals(15, Phone.getInt("menuId"));
        Phone.waitFrames(Phone.frame(), 3);
        Phone.key(Phone.FIRE);
        Phone.await("play", () -> Phone.getInt("screenState") == 5);
    }

    @Test
    public void f_aBodyComesIntoPlayWhenNoSlotIsLeftForItsChildren() throws Exception {
        // The in-game menu holds the stage still while the slots are changed by hand.
        Phone.key(Phone.SOFT_LEFT);
        Phone.await("the in-game menu", () -> Phone.getInt("menuId") == 15);
        byte[] scene = (byte[]) Phone.get("sceneData");
        int[] records = (int[]) Phone.get("sceneLayers");
        int body = 0;
        // sceneLayers holds each scene record's offset in sceneData, and byte 1 of a record is its
        // kind, so the loop finds the first kind-25 record; a byte 19 other than -1 means it has
        // children.
        while (scene[records[body] + 1] != 25) {
            body++;
        }
        assertTrue("the body has children", scene[records[body] + 19] != -1);
        byte[] used = (byte[]) Phone.get("spriteUsed");
        List<Integer> filled = new ArrayList<>();
        int free = -1;
        // Between firstDynamicSlot and activeEnd the first free slot is left free and every other
        // free slot is marked used, so the body takes the last free slot and none is left for its
        // children.
        for (int slot = Phone.getInt("firstDynamicSlot"); slot < Phone.getInt("activeEnd"); slot++) {
            if ((used[slot] & 0x80) == 0 && free == -1) {
                free = slot;
            } else if ((used[slot] & 0x80) == 0) {
                used[slot] |= 0x80;
                filled.add(slot);
            }
        }
        // spawnSpriteAt(record, 0) returns the slot it filled, which must be the one left free.
        int slot = (Integer) Phone.call("spawnSpriteAt", new Class<?>[] {int.class, int.class}, body, 0);
        assertEquals(free, slot);
        byte[] attrs = (byte[]) Phone.field(((Object[]) Phone.get("sprites"))[slot], "attrs");
        assertEquals("no slot for the first child", -1, attrs[1]);
        // The slots marked by hand are freed and the body is removed, so play resumes as it was.
        for (int filledSlot : filled) {
            used[filledSlot] = 0;
        }
        Phone.setField(((Object[]) Phone.get("sprites"))[slot], "removed", Boolean.TRUE);
        Phone.key(Phone.FIRE);
        Phone.await("play", () -> Phone.getInt("screenState") == 5);
    }
}
