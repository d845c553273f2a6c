import javax.microedition.lcdui.Graphics;

/**
 * One actor of a stage: the camera, a checkpoint, the player, an enemy, a shot, an explosion or a
 * trigger. Its kind is also the id of the sprite it draws with.
 */
final class GameActor {

    static int lives;
    static int healthValue = 300;
    static int stage;
    static int velX;
    static int velY;
    static int savedStage;
    static int savedVx;
    static int savedVy;
    static int savedLives;
    static boolean cameraWarp;
    static GameActor scratch;
    static GameActor current;
    static boolean hurt = true;
    static boolean cutscene;
    static boolean underwater;
    static boolean[] pendingFlags = new boolean[1];
    static boolean[] doneFlags = new boolean[1];
    static boolean allDone;

    int posX;
    int posY;
    int localX;
    int localY;
    int anchorX;
    int anchorY;
    byte[] params = new byte[4];
    int[] bounds = new int[4];
    int kind;
    int action = -1;
    boolean animDone;
    int health;
    boolean removed;
    boolean alive;
    int index = -1;
    int slot;
    int group = -1;
    GameActor owner;
    int targetId = -1;
    byte[] attrs = new byte[0];
    int effect;
    boolean frozen;
    boolean blocking;
    boolean pinned;
    boolean moving;
    boolean persistent;
    boolean flipped;
    boolean pendingFlip;
    boolean attacking;
    boolean engaged;
    boolean started;
    int moveIndex = -1;
    int facing;
    int seq = -1;
    int flags;
    int velX2;
    int velY2;
    int frameCursor;
    int stepIndex;
    int pauseTicks = -1;
    boolean sticky;
    int phase;
    boolean isBoss;
    int attackTimer;
    boolean moveDone;

    GameActor() {
    }

    static void updateSlots() {
    }

    static void resetStatic() {
    }

    static void resetGame() {
    }

    void load(int index, byte[] sceneData) {
    }

    void setAction(int action) {
    }

    void setMove(int move) {
    }

    void applyOffset(boolean carried) {
    }

    void think() {
    }

    void render(Graphics g, boolean live) {
    }

    int readInput(boolean tutorial) {
        return 0;
    }

    int readTutorialInput(boolean tutorial) {
        return 0;
    }

    void followPath() {
    }

    GameActor copyTo(int slot) {
        return GameWorld.sprites[slot];
    }

    void redrawBuffer() {
    }

    void initBuffers() {
    }
}
