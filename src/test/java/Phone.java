import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the built MIDlet jar in MicroEmulator's Headless launcher inside the test's JVM (one game a
 * JVM: surefire forks one for each test class) and reaches GameWorld through the MIDlet's class
 * loader.
 */
final class Phone {

    /**
     * Codes for the keys the tests press. Digits are passed as their char codes.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    private static Class<?> world;
    private static Object canvas;

    private Phone() {
    }

    static synchronized void start() throws Exception {
        // One game for each JVM: later calls reuse it and its state.
        if (world != null) {
            return;
        }
        // Saves are kept in memory, so no record store carries over between runs.
        Headless.main(new String[] {"--rms", "memory", "target/airstrike.jar"});
        // One 20-second budget covers both waits.
        long end = System.currentTimeMillis() + 20000;
        // startApp sets the version just before it builds the world, so a set version means the
        // world is being built.
        while (MIDletBridge.getCurrentMIDlet() == null || getStatic("GloftAS44", "version") == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not start");
            }
            Thread.sleep(20);
        }
        // GameWorld is loaded through the MIDlet's class loader. The same class from the test's
        // own loader would be a different class, with statics of its own.
        world = loader().loadClass("GameWorld");
        // Polls until the current Displayable is the game's Canvas.
        while (!world.isInstance(canvas)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game's Canvas is not shown");
            }
            Thread.sleep(20);
            canvas = javax.microedition.lcdui.Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        }
    }

    /** Starts the game if needed and goes through the start screens to the main menu. */
    static void toMainMenu() throws Exception {
        start();
        // Already past the title on the main menu: any test can call this wherever it stands at
        // the menu.
        if (getInt("screenState") == 3 && getInt("menuId") == 3 && getInt("splashMode") == 1) {
            return;
        }
        await("the sound question", () -> getInt("screenState") == 2 && getInt("menuStep") == 0);
        key(SOFT_LEFT);
        await("the title", () -> getInt("screenState") == 3 && getInt("splashMode") == 0);
        key(FIRE);
        await("the main menu", () -> getInt("splashMode") == 1 && getInt("menuId") == 3);
    }

    /** From the main menu: a new game on normal, no tutorial, the first stage, until it plays. */
    static void startStage() throws Exception {
        newGameToStageSelect();
        key(FIRE);
        await("the stage to play", () -> getInt("screenState") == 5);
        set("slowFrames", Boolean.FALSE);
    }

    /** From the main menu: a new game on normal, no tutorial, to the stage select. */
    static void newGameToStageSelect() throws Exception {
        toMainMenu();
        key(FIRE);
        await("the difficulty choice", () -> getInt("screenState") == 16 && getInt("menuStep") == 1);
        key(FIRE);
        await("the tutorial question", () -> getInt("menuStep") == 4);
        key(SOFT_RIGHT);
        await("the stage select", () -> getInt("menuStep") == 6);
    }

    /** From the main menu: a new game, the stage-select code, and stage n (0-5) played. */
    static void playStage(int n) throws Exception {
        newGameToStageSelect();
        for (char c : "1379731".toCharArray()) {
            key(c);
        }
        for (int i = 0; i < n; i++) {
            key(DOWN);
        }
        key(FIRE);
        await("the stage to play", () -> getInt("screenState") == 5);
        set("slowFrames", Boolean.FALSE);
        // Damage is off so nothing ends the stage while a test looks at it.
        setStatic("GameActor", "hurt", Boolean.FALSE);
    }

    /** In play: the in-game menu's quit, then Continue from the main menu, to the stage select. */
    static void quitToStageSelect() throws Exception {
        key(SOFT_LEFT);
        await("the in-game menu", () -> getInt("menuId") == 15);
        key(UP);
        key(FIRE);
        await("the quit question", () -> getInt("screenState") == 7);
        key(FIRE);
        await("the main menu", () -> getInt("screenState") == 3 && getInt("menuId") == 3);
        // A game is saved now, so fire on the main menu takes Continue.
        key(FIRE);
        await("the stage select", () -> getInt("screenState") == 16 && getInt("menuStep") == 6);
    }

    static int actorInt(Object actor, String name) throws Exception {
        return ((Number) field(actor, name)).intValue();
    }

    /** Waits for an enemy in play on the screen, with health, and returns it. */
    static Object enemyOnScreen() throws Exception {
        Object[] found = new Object[1];
        await("an enemy on the screen", () -> {
            Object[] sprites = (Object[]) get("sprites");
            byte[] used = (byte[]) get("spriteUsed");
            // Slots 6 to 45 are the ones searched for actors in play.
            for (int slot = 6; slot < 46; slot++) {
                Object a = sprites[slot];
                int kind = actorInt(a, "kind");
                // Kinds 2 and 4 are skipped; Y must lie between 30 and 120 pixels and X between 0
                // and 176 pixels (8.8 fixed point).
                if ((used[slot] & 0x80) != 0 && !Boolean.TRUE.equals(field(a, "removed")) && actorInt(a, "health") > 0
                        && kind != 2 && kind != 4 && actorInt(a, "localY") > 30 << 8 && actorInt(a, "localY") < 120 << 8
                        && actorInt(a, "localX") > 0 && actorInt(a, "localX") < 176 << 8) {
                    found[0] = a;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The stage's boss (a persistent enemy) in play with health left, or null. */
    static Object boss() throws Exception {
        Object[] sprites = (Object[]) get("sprites");
        byte[] used = (byte[]) get("spriteUsed");
        // spriteUsed is null before a stage loads, and the result is null then.
        for (int slot = 6; used != null && slot < 46; slot++) {
            if ((used[slot] & 0x80) != 0 && Boolean.TRUE.equals(field(sprites[slot], "persistent"))
                    && !Boolean.TRUE.equals(field(sprites[slot], "removed")) && actorInt(sprites[slot], "health") > 0) {
                return sprites[slot];
            }
        }
        return null;
    }

    /** The last checkpoint of the stage in play. */
    static int lastCheckpoint() throws Exception {
        // camStart holds an x,y pair for each checkpoint; the last pair is not counted. For
        // example, 8 entries are 4 pairs, so the last checkpoint is 2.
        return ((int[]) get("camStart")).length / 2 - 2;
    }

    static void setField(Object object, String name, Object value) throws Exception {
        // Only fields declared on the object's own class are found, not inherited ones.
        Field f = object.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(object, value);
    }

    static ClassLoader loader() {
        return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    static Object getStatic(String className, String name) throws Exception {
        // Always through the MIDlet's loader, so the statics are the running game's.
        Field f = loader().loadClass(className).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static void setStatic(String className, String name, Object value) throws Exception {
        Field f = loader().loadClass(className).getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static Object get(String name) throws Exception {
        return getStatic("GameWorld", name);
    }

    static int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) throws Exception {
        setStatic("GameWorld", name, value);
    }

    static Object field(Object object, String name) throws Exception {
        Field f = object.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(object);
    }

    static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method m = world.getDeclaredMethod(name, types);
        m.setAccessible(true);
        // Invoked with no target: only static methods of GameWorld.
        return m.invoke(null, args);
    }

    static void event(String method, int keyCode) throws Exception {
        Method m = world.getDeclaredMethod(method, int.class);
        m.setAccessible(true);
        // Key handlers are instance methods, so they run on the Canvas.
        m.invoke(canvas, keyCode);
    }

    /**
     * Presses and releases a key, then lets the game see it. A wait may end in the middle of the
     * frame that changed the screen, and that frame may still clear the input: the press comes after it.
     */
    static void key(int keyCode) throws Exception {
        // Lets the current frame finish first, so that frame cannot clear the press.
        painted();
        long frame = frame();
        event("keyPressed", keyCode);
        read();
        // Held two frames so that at least one whole frame sees the key down.
        waitFrames(frame, 2);
        event("keyReleased", keyCode);
        read();
        // One more frame for the game to act on the release.
        waitFrames(frame(), 1);
    }

    /** Holds a key down for some frames. */
    static void hold(int keyCode, int frames) throws Exception {
        painted();
        event("keyPressed", keyCode);
        read();
        waitFrames(frame(), frames);
        event("keyReleased", keyCode);
        read();
        waitFrames(frame(), 1);
    }

    /**
     * Waits until a paint has read the key events in: repaint() is queued, so the frame counter can
     * run ahead of it, and a release read in the same frame as the next press cancels that press.
     */
    private static void read() throws Exception {
        // Both masks at zero means a paint has taken the events.
        await("the key to be read", () -> getInt("keyPressedBits") == 0 && getInt("keyReleasedBits") == 0);
    }

    /**
     * Waits until the frame update under way, if any, has finished: a paint reads the key bits after
     * its update, so a release of a key that no code maps (bit 30) marks that point.
     */
    static void painted() throws Exception {
        set("keyReleasedBits", 1 << 30);
        read();
    }

    static long frame() throws Exception {
        return ((Long) get("frameCounter")).longValue();
    }

    static void waitFrames(long from, int frames) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // Also stops if the counter falls below from; after a reset it would otherwise wait the
        // full 20 seconds.
        while (frame() < from + frames && frame() >= from && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void await(String what, Condition condition) throws Exception {
        await(what, 30, condition);
    }

    static void await(String what, int seconds, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        // The condition is polled every 10 ms, and an exception from it ends the wait.
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }
}
