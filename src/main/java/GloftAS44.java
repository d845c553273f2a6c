import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: it starts the game once and hands the phone to GameWorld, whose run() ends it.
 */
public final class GloftAS44 extends MIDlet {

    public static String version;
    private GameWorld world;

    public GloftAS44() {
    }

    protected final void startApp() {
        // startApp runs again on every resume after a pause, so only the first call reads the
        // version and heap size and builds the world; a second world would start a second game.
        if (world == null) {
            version = getAppProperty("MIDlet-Version");
            // about 1 MB of heap or more lets a sprite file be read whole into the larger buffer
            GameWorld.largeMemory = Runtime.getRuntime().totalMemory() >= 1000000L;
            world = new GameWorld(this);
        }
    }

    protected final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        GameWorld.running = false;
        SoundPlayer.running = false;
    }
}
