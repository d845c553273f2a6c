import javax.microedition.lcdui.Graphics;

/**
 * One actor of a stage: the camera, a checkpoint, the player, an enemy, a shot, an explosion or a
 * trigger. Its kind is also the id of the sprite it draws with, and its action the animation (tag)
 * of that sprite. Positions are 8.8 fixed point: posX/posY in the world, localX/localY on the screen.
 */
final class GameActor {

    /** The player's bombs: kept from stage to stage, put back when a stage is quit or continued. */
    static int bombs;
    /** The HUD gauge of the player's health: 0-4 slides in, 5 empty, 10-294 the bar, 295-299 slides out, 300 full. */
    static int healthValue = 300;
    /** The checkpoint a stage starts from: 0, except while GameWorld.enterLevel starts from a saved one. */
    static int stage;
    /** The camera's scroll per frame, 8.8. */
    static int velX;
    static int velY;
    /** What a continue puts back: the last checkpoint passed, its scroll and the bombs then. */
    static int savedStage;
    static int savedVx;
    static int savedVy;
    static int savedBombs;
    static boolean cameraWarp;
    /** The effect GameWorld.spawnEffect has just set up. */
    static GameActor scratch;
    /** The actor thinking now. */
    static GameActor current;
    /** Whether hits hurt the player; the in-play code turns it off. */
    static boolean hurt = true;
    /** A scripted sequence is running: GameWorld draws the letterbox bars. */
    static boolean cutscene;
    static boolean underwater;
    /** The scripted sequence's steps: started, and finished. */
    static boolean[] pendingFlags = new boolean[1];
    static boolean[] doneFlags = new boolean[1];
    static boolean allDone;

    /** Record flags beyond those GameWorld reads: the stage does not end while such an actor lives. */
    private static final int PERSISTENT = 16;
    /** Effect codes: bits 24-30 say whose shot it is, bits 16-23 mark a blast, the low bits the animation. */
    private static final int PLAYER_SHOT = 0x01000000;
    private static final int ENEMY_SHOT = 0x02000000;
    private static final int BLAST = 0x00010000;
    static final int SCREEN_CENTER_X = 22784;
    static final int SCREEN_CENTER_Y = 26112;

    int posX;
    int posY;
    int localX;
    int localY;
    int anchorX;
    int anchorY;
    /** Visibility box in pixels around the position: left, top, right, bottom. */
    byte[] params = new byte[4];
    /** Hit box in 8.8 around the position, from the current animation frame. */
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
    /** The fire pattern: an entry of GameWorld.transitionTable, -1 none. */
    int seq = -1;
    int flags;
    int velX2;
    int velY2;
    /** The current leg of the move. */
    int frameCursor;
    /** The current row of the fire pattern, and the frames left before it fires. */
    int stepIndex;
    int pauseTicks = -1;
    boolean sticky;
    int phase;
    boolean isBoss;
    int attackTimer;
    boolean moveDone;

    private int animFrame;
    private int animTick;
    private int moveTick;
    /** Frames the player cannot be hurt (and blinks). */
    private int blink;

    GameActor() {
    }

    /**
     * The running sequence's script: a step count, then 6 bytes a step: [0] type, then its values.
     * 0 camera path: the camera goes [1] * 4 pixels across and [2] * 4 down at [3] pixels a frame;
     * 1 wait [1] frames; 2 bring record [1..2] (u16), placed from the camera's top left by its anchor;
     * 3 warp: the camera jumps [1] rows of tiles down, the tiles on the screen staying as they are.
     */
    private static byte[] script;
    private static int stepTicks;
    private static int pathX;
    private static int pathY;
    private static int pathSpeed;

    /** Steps the scripted sequence: each step starts (pendingFlags), runs, and is done (doneFlags) in turn. */
    static void updateSlots() {
        // With no script there are no steps, and allDone is set at once.
        int steps = script == null ? 0 : doneFlags.length;
        for (int i = 0; i < steps; i++) {
            if (doneFlags[i]) {
                continue;
            }
            int at = 1 + i * 6;
            GameActor camera = GameWorld.playerSprite;
            if (!pendingFlags[i]) {
                pendingFlags[i] = true;
                stepTicks = script[at + 1] & 0xFF;
                if (script[at] == 0) {
                    // [1] * 4 pixels in 8.8 is [1] << 10, signed: 5 gives 5120, 20 pixels right,
                    // and -5 goes left.
                    pathX = camera.posX + (script[at + 1] << 10);
                    pathY = camera.posY + (script[at + 2] << 10);
                    // [3] whole pixels a frame in 8.8: 2 gives 512.
                    pathSpeed = script[at + 3] << 8;
                } else if (script[at] == 2) {
                    // [1..2] is a u16 record id, high byte first.
                    int slot = GameWorld.spawnSpriteAt(((script[at + 1] & 0xFF) << 8) | (script[at + 2] & 0xFF), 0);
                    if (slot != -1) {
                        GameActor a = GameWorld.sprites[slot];
                        a.posX = GameWorld.cameraX + a.anchorX;
                        a.posY = GameWorld.cameraY + a.anchorY;
                        a.applyOffset(false);
                    }
                } else if (script[at] == 3) {
                    // A row of tiles is 16 pixels, so it is [1] << 12 in 8.8: 2 rows give 8192.
                    camera.posY += script[at + 1] << 12;
                    cameraWarp = true;
                    // pathSpeed is 0 between steps, so this only moves the view onto the jumped
                    // position.
                    camera.followPath();
                }
            }
            // A camera path ends when the camera stands exactly on its target; a wait ends when
            // its frames have counted down, and a wait of 0 or 1 lasts one frame; a bring or a
            // warp ends at once. The return keeps every later step waiting, so steps run one after
            // another.
            if (script[at] == 0 ? camera.posX == pathX && camera.posY == pathY : script[at] != 1 || --stepTicks <= 0) {
                doneFlags[i] = true;
                pathSpeed = 0;
                continue;
            }
            return;
        }
        allDone = true;
    }

    /** After a sequence: no script, no letterbox. */
    static void resetStatic() {
        script = null;
        pendingFlags = new boolean[1];
        doneFlags = new boolean[1];
        allDone = false;
        cutscene = false;
        pathSpeed = 0;
    }

    /** The statics and fixed slots at the entry of a stage, and at a continue (GameWorld.pendingReset). */
    static void resetGame() {
        boolean restart = GameWorld.pendingReset;
        resetStatic();
        stage = 0;
        cameraWarp = false;
        cutscene = false;
        scratch = null;
        current = null;
        if (!restart) {
            healthValue = 300;
            GameWorld.percent = 0;
            GameWorld.scoreBase = 0;
            GameWorld.scoreAux1 = 0;
            GameWorld.scoreAux2 = 0;
            // A stage starts with at least 2 bombs; more are kept.
            if (bombs < 2) {
                bombs = 2;
            }
        } else {
            // A continue starts with the bar full but not at 300.
            healthValue = 294;
        }
        if (GameWorld.lives < 0) {
            GameWorld.lives = 2;
        }
        GameWorld.playerSprite.phase = 0;
        GameWorld.sprites[1].sticky = false;
        GameWorld.sprites[3].phase = 0;
        // A continue starts with 30 frames of blinking.
        GameWorld.player.respawn(restart ? 30 : 0);
    }

    private static int fullHealth() {
        return SpriteTable.healthTable[5];
    }

    private void respawn(int safeFrames) {
        health = fullHealth();
        removed = false;
        blink = safeFrames;
        attackTimer = 0;
        // The player starts one pixel left of the screen's center, at 88 pixels, and 160 down.
        localX = SCREEN_CENTER_X - (1 << 8);
        localY = 160 << 8;
        posX = GameWorld.cameraX + localX;
        posY = GameWorld.cameraY + localY;
        action = -1;
        setAction(0);
    }

    /**
     * Fills the actor from scene record index. A record, after its length byte: [0] kind, [1]
     * action, [2] flags (1 frozen, 2 blocking, 4 pinned, 8 flipped, 16 persistent), [3] draw layer
     * (-1 none), [4..5] x and [6..7] y in pixels, signed (a frozen record's is its anchor: from the
     * camera's top left when a spawner brings it, from its owner when it is a child), [8..11] the
     * visibility box, [12..13] target record (-1 none), [14] health (index in
     * SpriteTable.healthTable, -1 none), [15] fire pattern (-1 none), [16] move (-1 none), then the
     * kind's own bytes (attrs).
     */
    void load(int index, byte[] sceneData) {
        int at = GameWorld.sceneLayers[index];
        // The length byte counts the record; attrs takes what lies past its 17 fixed bytes.
        int length = sceneData[at++];
        this.index = index;
        kind = sceneData[at];
        flags = sceneData[at + 2];
        frozen = (flags & 1) != 0;
        blocking = (flags & 2) != 0;
        pinned = (flags & 4) != 0;
        flipped = (flags & 8) != 0;
        persistent = (flags & PERSISTENT) != 0;
        group = sceneData[at + 3];
        // The high byte is signed and the low byte unsigned, then the value goes to 8.8: 0xFF 0xF0
        // is -16 pixels, -4096.
        anchorX = ((sceneData[at + 4] << 8) | (sceneData[at + 5] & 0xFF)) << 8;
        anchorY = ((sceneData[at + 6] << 8) | (sceneData[at + 7] & 0xFF)) << 8;
        posX = anchorX;
        posY = anchorY;
        params = new byte[4];
        System.arraycopy(sceneData, at + 8, params, 0, 4);
        // Bytes 0xFF 0xFF give -1, no target.
        targetId = (sceneData[at + 12] << 8) | (sceneData[at + 13] & 0xFF);
        health = sceneData[at + 14] < 0 ? 0 : SpriteTable.healthTable[sceneData[at + 14]];
        seq = sceneData[at + 15];
        attrs = new byte[length - 17];
        System.arraycopy(sceneData, at + 17, attrs, 0, attrs.length);
        // restart sets action to -1, so the setAction below always restarts the animation and hit
        // box, even when the record's action matches the old one.
        restart();
        // A record with no move must not keep the move of the slot's previous actor.
        moveIndex = -1;
        moveDone = false;
        setAction(sceneData[at + 1]);
        if (sceneData[at + 16] >= 0) {
            setMove(sceneData[at + 16]);
        }
    }

    /** The run-time state an actor starts with when it comes into play. */
    private void restart() {
        removed = false;
        alive = true;
        moving = false;
        started = false;
        engaged = false;
        attacking = false;
        pendingFlip = false;
        sticky = false;
        owner = null;
        effect = 0;
        facing = 0;
        phase = 0;
        attackTimer = 0;
        velX2 = 0;
        velY2 = 0;
        stepIndex = 0;
        pauseTicks = -1;
        action = -1;
    }

    private Sprite sprite() {
        if (kind < 0 || kind >= GameWorld.animations.length) {
            return null;
        }
        Sprite s = GameWorld.animations[kind];
        if (s == null || s.tagIds == null || action < 0 || action >= s.tagIds.length) {
            return null;
        }
        return s;
    }

    void setAction(int action) {
        // The same action keeps the animation running; callers that need a restart set action to
        // -1 first.
        if (action == this.action) {
            return;
        }
        this.action = action;
        animFrame = 0;
        animTick = 0;
        animDone = false;
        updateBounds();
    }

    private void updateBounds() {
        Sprite s = sprite();
        if (s != null) {
            s.fillVertices(bounds, action, animFrame, 0, 0, flipped ? 33 : 32, 0, 0);
        }
    }

    /** Starts move m of the moves file: legs of a path, each a speed, a length and an animation. */
    void setMove(int move) {
        moveIndex = move;
        frameCursor = 0;
        moveTick = 0;
        // An out-of-range move is done at once and never stepped.
        moveDone = move < 0 || move >= GameWorld.chunkTotal;
    }

    private void stepMove() {
        if (moveIndex < 0 || moveDone) {
            return;
        }
        short[] offsets = GameWorld.chunkOffsets;
        int first = offsets[moveIndex];
        // The first chunkTotal entries of chunkOffsets say where each move's legs start in the
        // same array. A move's legs run to the next move's start; the last move's run to the
        // array's end.
        int legs = (moveIndex + 1 < GameWorld.chunkTotal ? offsets[moveIndex + 1] : offsets.length) - first;
        int at = offsets[first + frameCursor];
        byte[] data = GameWorld.chunkData;
        // Leg bytes: [0] and [1] are signed speeds in eighths of a pixel a frame (12 gives 384,
        // 1.5 pixels), [2] is the frames and [3] the animation, negative to keep the current one.
        velX2 = data[at] << 5;
        velY2 = data[at + 1] << 5;
        if (flipped) {
            velX2 = -velX2;
        }
        // Both the world and the screen position move, so the caller may then sync either way with
        // applyOffset.
        posX += velX2;
        posY += velY2;
        localX += velX2;
        localY += velY2;
        if (data[at + 3] >= 0) {
            setAction(data[at + 3]);
        }
        // A leg lasts [2] frames, unsigned; 0 still runs it once.
        if (++moveTick >= (data[at + 2] & 0xFF)) {
            moveTick = 0;
            if (++frameCursor >= legs) {
                frameCursor = 0;
                // A move whose byte in chunkBytes is 0 ends after its last leg; any other value
                // starts it over.
                moveDone = GameWorld.chunkBytes[GameWorld.chunkIndex[moveIndex]] == 0;
            }
        }
    }

    /** Screen position from the world one; carried, the world one follows the screen instead. */
    void applyOffset(boolean carried) {
        if (carried) {
            posX = GameWorld.cameraX + localX;
            posY = GameWorld.cameraY + localY;
        } else {
            localX = posX - GameWorld.cameraX;
            localY = posY - GameWorld.cameraY;
        }
    }

    /** Draws the current animation frame at the screen position; live, the animation goes on. */
    void render(Graphics g, boolean live) {
        Sprite s = sprite();
        if (s == null) {
            // No sprite counts as a finished animation, so an effect without one is removed on its
            // next think.
            animDone = true;
            return;
        }
        // The player is hidden while shot down, and blinks while blink runs: bit 1 of blink flips
        // every 2 frames.
        if (!(kind == 5 && (removed || (blink & 2) != 0))) {
            s.drawPart(g, action, animFrame, localX >> 8, localY >> 8, flipped ? 1 : 0, 0, 0);
        }
        // A frame stays for getPartFlags + 1 live renders. After the last frame the animation
        // loops with animDone set, and the hit box follows each new frame.
        if (live && ++animTick > s.getPartFlags(action, animFrame)) {
            animTick = 0;
            if (++animFrame >= s.getTagValue(action)) {
                animFrame = 0;
                animDone = true;
            }
            updateBounds();
        }
    }

    void think() {
        current = this;
        switch (kind) {
            case 0:
                thinkCamera();
                break;
            case 1:
                break;
            case 2:
                // a spawner has brought its records (GameWorld.spawnSpriteAt) and is done
                started = true;
                removed = true;
                break;
            case 3:
                thinkBomb();
                break;
            case 4:
                thinkTrigger();
                break;
            case 5:
                thinkPlayer();
                break;
            case 7:
                if (index == -1) {
                    thinkEffect();
                } else {
                    thinkRespawn();
                }
                break;
            case 10:
                thinkWingGun();
                break;
            case 22:
                thinkShot();
                break;
            case 36:
                // an actor of a sequence: it flies its move across the screen and is gone
                stepMove();
                applyOffset(true);
                removed = moveDone;
                break;
            default:
                thinkEnemy();
                break;
        }
    }

    // ------------------------------------------------------------------ the camera

    /** Scrolls along the checkpoints; at the last one the stage is won once nothing persistent is left. */
    private void thinkCamera() {
        int[] start = GameWorld.camStart;
        int next = (savedStage + 1) * 2;
        posX += velX;
        posY += velY;
        // Both -1 means no checkpoint is left.
        if (start[next] != -1 || start[next + 1] != -1) {
            // The test follows the direction of travel, vertical scroll first.
            if (velY < 0 ? posY <= start[next + 1] : velY > 0 ? posY >= start[next + 1]
                    : velX < 0 ? posX <= start[next] : posX >= start[next]) {
                int checkpoint = savedStage + 1;
                // Snapping to the checkpoint keeps any overshoot from adding up.
                posX = start[next];
                posY = start[next + 1];
                byte[] data = GameWorld.checkpointData;
                // checkpointData has 11 bytes a checkpoint: [8] x scroll and [6] y scroll in
                // eighths of a pixel (8 gives 256, one pixel a frame), and bit 0x10 of [10] for
                // underwater.
                velX = data[checkpoint * 11 + 8] << 5;
                velY = data[checkpoint * 11 + 6] << 5;
                underwater = (data[checkpoint * 11 + 10] & 0x10) != 0;
                savedStage = checkpoint;
                savedVx = velX;
                savedVy = velY;
                savedBombs = bombs;
                GameWorld.rankIndex = GameWorld.targetPercent;
            }
        } else if (++phase > 50 && !GameWorld.player.removed && !bossInPlay()) {
            GameWorld.scoreAux3 = GameWorld.lives;
            GameWorld.computeScore();
            endStage();
        }
        // The camera actor sits at the screen's center, 89 by 102 pixels from its top left.
        GameWorld.cameraX = posX - SCREEN_CENTER_X;
        GameWorld.cameraY = posY - SCREEN_CENTER_Y;
    }

    private static boolean bossInPlay() {
        for (int i = GameWorld.firstDynamicSlot; i < GameWorld.activeEnd; i++) {
            GameActor a = GameWorld.sprites[i];
            if ((GameWorld.spriteUsed[i] & 0x80) != 0 && !a.removed && a.persistent && a.health > 0) {
                return true;
            }
        }
        return false;
    }

    private static void endStage() {
        stage = 0;
        GameWorld.screenState = 6;
        GameWorld.menuStep = 0;
        GameWorld.needRedraw = true;
    }

    // ------------------------------------------------------------------ the player

    private void thinkPlayer() {
        if (blink > 0) {
            blink--;
        }
        // This runs even while the player is down, so the gauge keeps sliding.
        if (healthValue < 5) {
            healthValue++;
        } else if (healthValue == 5) {
            healthValue = gauge();
        } else if (healthValue >= 295 && healthValue < 300) {
            healthValue++;
        }
        if (removed) {
            return;
        }
        setAction(readInput(true));
    }

    private int gauge() {
        // With full 8 and health 3 the bar is 10 + 852 / 8 = 116; health 0 or less leaves 10, and
        // full health gives 294.
        return health >= fullHealth() ? 294 : 10 + 284 * Math.max(health, 0) / fullHealth();
    }

    /**
     * Moves the player by the held keys (arrows or 2, 4, 6, 8) and keeps it on the screen. In play it
     * flies with the camera, fires with fire or 5 and bombs with 0; otherwise (the ending) it also
     * follows its move. Returns the animation to show: 0 level, 1 banking left, 2 banking right.
     */
    int readInput(boolean play) {
        int banking = readTutorialInput(false);
        if (!play) {
            stepMove();
        }
        // Screen limits in pixels: x 10-166; y 14-180 in play, 14-96 in the ending.
        localX = Math.max(10 << 8, Math.min(166 << 8, localX));
        localY = Math.max(14 << 8, Math.min((play ? 180 : 96) << 8, localY));
        if (play) {
            // In play the world position follows the screen one, so the player rides the camera's
            // scroll.
            posX = GameWorld.cameraX + localX;
            posY = GameWorld.cameraY + localY;
            // The timer is set to 3 and counted down before the test, so a held key fires every 3
            // frames.
            if (attackTimer > 0) {
                attackTimer--;
            }
            if ((GameWorld.keyState & 0x2010) != 0 && attackTimer == 0 && GameWorld.boss == null) {
                attackTimer = 3;
                GameActor shot = spawnEffect(slot, PLAYER_SHOT | 0, posX, posY - (10 << 8));
                shot.velY2 = -8 << 8;
                shot.health = 1;
            }
            GameActor bomb = GameWorld.sprites[1];
            // This reads pressedKeys, not keyState, so 0 gives one bomb per press. Another waits
            // until slot 1's blast is over (sticky).
            if ((GameWorld.pressedKeys & 0x100) != 0 && bombs > 0 && !bomb.sticky && GameWorld.boss == null) {
                bombs--;
                bomb.sticky = true;
                bomb.phase = 0;
                spawnEffect(slot, BLAST | 17, posX, posY - (40 << 8));
                GameWorld.shakeCounter = 8;
                GameWorld.flashCounter = 6;
                GameWorld.requestSound(2);
            }
        }
        return banking;
    }

    /** Moves the plane's screen position by the held keys; the tutorial keeps it in its box. */
    int readTutorialInput(boolean play) {
        int keys = GameWorld.keyState;
        int step = 3 << 8;
        int dx = 0;
        int dy = 0;
        // Opposite keys held together cancel and the plane shows level; a diagonal moves 3 pixels
        // on each axis.
        if ((keys & 0x1004) != 0) {
            dx -= step;
        }
        if ((keys & 0x4008) != 0) {
            dx += step;
        }
        if ((keys & 0x401) != 0) {
            dy -= step;
        }
        if ((keys & 0x10002) != 0) {
            dy += step;
        }
        localX += dx;
        localY += dy;
        return dx < 0 ? 1 : dx > 0 ? 2 : 0;
    }

    /** The player is hit: health and the gauge go down; with none left it explodes and a life is lost. */
    private void hurtPlayer(int damage) {
        if (!hurt || blink > 0 || removed || health <= 0) {
            return;
        }
        health -= damage;
        blink = 12;
        GameWorld.pendingBlink = 6;
        // From full (295-300) the gauge slides in again from 0; while it slides in it keeps
        // counting; otherwise the bar drops at once.
        healthValue = healthValue >= 295 ? 0 : healthValue < 5 ? healthValue : gauge();
        GameWorld.requestSound(3);
        if (health <= 0) {
            removed = true;
            spawnEffect(slot, 5, posX, posY);
            GameWorld.requestSound(2);
            GameWorld.lives--;
            // Slot 3 brings the player back, or ends the stage, 30 frames later.
            GameWorld.sprites[3].phase = 30;
        }
    }

    /** Slot 3: after the player is shot down, brings it back, or ends the stage when no life is left. */
    private void thinkRespawn() {
        // Idle at 0; while counting down, it acts on the frame phase reaches 0.
        if (phase <= 0 || --phase > 0) {
            return;
        }
        GameActor player = GameWorld.player;
        // hurtPlayer has already lowered lives, so -1 means no life is left.
        if (GameWorld.lives >= 0) {
            player.respawn(30);
            // the gauge stays in view: only a stage without a hit ends at 300 (no damage)
            healthValue = 294;
            return;
        }
        GameWorld.continues--;
        // Only the continue that reaches exactly 0 ends the game.
        if (GameWorld.continues == 0) {
            GameWorld.gameOver = GameWorld.insertHighScore(false);
        }
        endStage();
    }

    /** Slot 1: a bomb going off hurts everything on the screen and clears the enemy shots. */
    private void thinkBomb() {
        if (!sticky) {
            return;
        }
        // Pulses come on phases 0, 5 ... 30: seven pulses of 2, so 14 damage to each target on the
        // screen.
        if (phase % 5 == 0) {
            for (int i = GameWorld.firstDynamicSlot; i < GameWorld.drawEnd; i++) {
                GameActor a = GameWorld.sprites[GameWorld.spriteOrder[i]];
                if ((a.effect & ENEMY_SHOT) != 0) {
                    a.removed = true;
                } else if (a.index != -1 && a.targetable() && a.onScreen()) {
                    a.hit(2);
                }
            }
        }
        if (++phase > 30) {
            sticky = false;
        }
    }

    /** Slots 4 and 5: the wing guns fire beside the player's own gun, angled by their action. */
    private void thinkWingGun() {
        GameActor player = GameWorld.player;
        if (phase > 0) {
            phase--;
        }
        if (player.removed || GameWorld.boss != null || (GameWorld.keyState & 0x2010) == 0 || phase > 0) {
            return;
        }
        // Reset to 6 and counted down before the test, so a held key fires every 6 frames.
        phase = 6;
        // isBoss true puts this gun on the left.
        int side = isBoss ? -1 : 1;
        GameActor shot = spawnEffect(player.slot, PLAYER_SHOT | (2 + action), player.posX + side * (8 << 8), player.posY);
        // Outward 96 per step of action, in 8.8: action 2 gives 192, 0.75 pixels a frame.
        shot.velX2 = side * action * 96;
        shot.velY2 = -7 << 8;
        shot.health = 1;
    }

    // ------------------------------------------------------------------ shots and effects

    private static GameActor spawnEffect(int sourceSlot, int code, int x, int y) {
        GameWorld.spawnEffect(sourceSlot, code);
        GameActor e = scratch;
        // index -1 marks an effect: kind 7 then explodes instead of respawning, and the bomb skips
        // it.
        e.index = -1;
        e.posX = x;
        e.posY = y;
        // The low 16 bits pick the animation; the owner and blast bits stay only in effect.
        e.setAction(code & 0xFFFF);
        e.applyOffset(false);
        return e;
    }

    /** Kind 7: an explosion, gone when its animation has played. */
    private void thinkEffect() {
        posX += velX2;
        posY += velY2;
        applyOffset(false);
        if (animDone) {
            removed = true;
        }
    }

    /** Kind 22: a shot flies until it hits or leaves the screen; a blast lasts its animation. */
    private void thinkShot() {
        if ((effect & BLAST) != 0) {
            applyOffset(false);
            removed = animDone;
            return;
        }
        posX += velX2;
        posY += velY2;
        applyOffset(false);
        // pauseTicks above 0 is a shot's life in frames; 0 or -1 sets none.
        if (pauseTicks > 0 && --pauseTicks == 0) {
            removed = true;
        }
        if ((effect & PLAYER_SHOT) != 0) {
            for (int i = GameWorld.firstDynamicSlot; i < GameWorld.visibleEnd; i++) {
                GameActor a = GameWorld.sprites[GameWorld.spriteOrder[i]];
                if (a.targetable() && overlaps(a)) {
                    // A player shot deals its health as damage to the first target it overlaps, in
                    // draw order, and stops there.
                    a.hit(health);
                    removed = true;
                    spawnEffect(slot, 0, posX, posY);
                    return;
                }
            }
        } else if (overlaps(GameWorld.player) && !GameWorld.player.removed) {
            GameWorld.player.hurtPlayer(health);
            removed = true;
        }
    }

    private boolean overlaps(GameActor a) {
        // Boxes are relative to each position, and edges that only touch do not overlap.
        return posX + bounds[0] < a.posX + a.bounds[2] && a.posX + a.bounds[0] < posX + bounds[2]
            && posY + bounds[1] < a.posY + a.bounds[3] && a.posY + a.bounds[1] < posY + bounds[3];
    }

    private boolean onScreen() {
        // The screen is 176 by 192 pixels; an actor exactly on the left or top edge is off it.
        return localX > 0 && localX < 176 << 8 && localY > 0 && localY < 192 << 8;
    }

    // ------------------------------------------------------------------ enemies

    /** Whether shots can hit this actor: an enemy in play with health left. */
    private boolean targetable() {
        // 0x80 in spriteUsed marks a slot in play. Shots, effects, triggers, spawners and sequence
        // actors are never targets.
        return !removed && health > 0 && kind != 22 && kind != 7 && kind != 4 && kind != 2 && kind != 36
            && (GameWorld.spriteUsed[slot] & 0x80) != 0 && onScreen();
    }

    /** A body is shielded while any of its children lives. */
    private boolean shielded() {
        // Child slots in attrs: entries 4-8 for kind 23, 3-5 for kind 35, 1 to the last for kind
        // 25. Any other kind has none, because to is -1.
        int from = kind == 23 ? 4 : kind == 25 ? 1 : kind == 35 ? 3 : 0;
        int to = kind == 23 ? 8 : kind == 35 ? 5 : kind == 25 ? attrs.length - 1 : -1;
        for (int i = from; i <= to && i < attrs.length; i++) {
            // Entries are unsigned slot numbers, -1 for none; a slot counts only while its owner
            // is still this actor.
            if (attrs[i] != -1) {
                GameActor child = GameWorld.sprites[attrs[i] & 0xFF];
                if (child.owner == this && !child.removed && child.health > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    private void hit(int damage) {
        // A shielded body takes no damage and makes no sound.
        if (shielded()) {
            return;
        }
        health -= damage;
        GameWorld.requestSound(3);
        if (health > 0) {
            return;
        }
        removed = true;
        alive = false;
        GameWorld.percent++;
        GameWorld.scoreBase += persistent ? 2000 : 100;
        GameWorld.pendingHit = 3;
        boolean large = kind == 23 || kind == 25 || kind == 35;
        spawnEffect(slot, large || persistent ? 5 : 2, posX, posY);
        GameWorld.requestSound(2);
        if (large) {
            GameWorld.scoreAux2++;
        }
        if (persistent && GameWorld.frameImageA != null) {
            // stage 1: the storm ends in lightning
            GameWorld.flashActive = true;
            GameWorld.flashTicks = 12;
        }
        if (pinned && owner == null && targetId == -1) {
            // the last of a chain
            GameWorld.scoreAux1++;
        }
    }

    /**
     * An enemy: one in the air flies with the screen, a child keeps its place on its owner, the
     * move steers it, the fire pattern shoots, and touching the player hurts both.
     */
    private void thinkEnemy() {
        if (!engaged) {
            engaged = true;
            // targetPercent counts every enemy met with health, and percent counts each one
            // destroyed.
            if (health > 0) {
                GameWorld.targetPercent++;
            }
        }
        if (owner != null && !pinned) {
            // A child dies with its owner, since hit(health) takes exactly what it has left; kind
            // 14 outlives its owner.
            if (owner.removed && owner.health <= 0 && kind != 14) {
                hit(health);
                return;
            }
            posX = owner.posX + anchorX;
            posY = owner.posY + anchorY;
        } else if (kind == 14 && targetId != -1 && !GameWorld.sprites[targetId].removed) {
            GameActor target = GameWorld.sprites[targetId];
            posX = target.posX;
            posY = target.posY;
        } else if (group >= 3) {
            posX += velX;
            posY += velY;
        }
        // The move adds to the place set above; a child's place is set anew each frame.
        stepMove();
        applyOffset(false);
        if (onScreen()) {
            fire();
        }
        GameActor player = GameWorld.player;
        // Touching hurts the player by 2 and the enemy by 4.
        if (health > 0 && !player.removed && overlaps(player)) {
            player.hurtPlayer(2);
            hit(4);
        }
    }

    /**
     * Steps the fire pattern: a row of the transition table waits its frames, then fires its shots
     * (aimed at the player or at a set speed, spread) and goes on to the next row.
     */
    private void fire() {
        if (seq < 0 || seq >= GameWorld.transitionTable.length || GameWorld.transitionTable[seq] == null
                || GameWorld.transitionTable[seq].length == 0 || GameWorld.boss != null) {
            return;
        }
        // Row bytes: [0] wait, [1] shot animation, [2] and [3] speeds in eighths of a pixel, [4] 1
        // for aimed, [5] shots, [6] spread, [7] sound (negative for none), [8] damage, [9] and
        // [10] offset in pixels, [11] repeat, [12] shot life.
        byte[][] rows = GameWorld.transitionTable[seq];
        byte[] row = rows[stepIndex];
        if (pauseTicks < 0) {
            pauseTicks = row[0] & 0xFF;
        }
        // A wait of n lets n frames pass and fires on the next one; -1 means the row's wait is not
        // loaded yet.
        if (pauseTicks-- > 0) {
            return;
        }
        int speedX = row[2] << 5;
        int speedY = row[3] << 5;
        if (row[4] == 1) {
            int dx = (GameWorld.player.posX - posX) >> 8;
            int dy = (GameWorld.player.posY - posY) >> 8;
            // An aimed shot goes toward the player at the larger of the two speeds. The length is
            // at least 1, so a shot fired from the player's place does not divide by 0. Speed 128
            // with dx 30 and dy 40 gives 76 and 102.
            int length = Math.max(1, (int) Math.sqrt(dx * dx + dy * dy));
            int speed = Math.max(Math.abs(speedX), Math.abs(speedY));
            speedX = dx * speed / length;
            speedY = dy * speed / length;
        }
        int shots = Math.max(1, row[5]);
        for (int i = 0; i < shots; i++) {
            GameActor shot = spawnEffect(slot, ENEMY_SHOT | row[1], posX + (row[9] << 8), posY + (row[10] << 8));
            // The spread is symmetric: 3 shots with [6] at 4 get -128, 0 and 128.
            shot.velX2 = speedX + (i * 2 - (shots - 1)) * (row[6] << 4);
            shot.velY2 = speedY;
            shot.health = row[8];
            shot.pauseTicks = row[12];
        }
        if (row[7] >= 0) {
            GameWorld.requestSound(row[7]);
        }
        attacking = true;
        pauseTicks = -1;
        // After the last row the pattern starts over, unless that row's [11] is 0, which ends it.
        if (++stepIndex >= rows.length) {
            stepIndex = 0;
            if (row[11] == 0) {
                seq = -1;
            }
        }
    }

    /**
     * Kind 4 with action 0: a dialog (screen 10). attrs[0] is its first string, [1] its pages, [2] 1
     * when the stage's extra load follows it (the sprites of the first part are released first).
     */
    private void thinkTrigger() {
        if (action != 0) {
            return;
        }
        removed = true;
        GameWorld.textBase = attrs[0] & 0xFF;
        GameWorld.textCount = attrs[1];
        GameWorld.textIndex = 0;
        GameWorld.textReady = attrs[2] == 1;
        GameWorld.textBusy = true;
        GameWorld.textDone = false;
        GameWorld.textSwapFlag = false;
        GameWorld.scrollToLeft = false;
        GameWorld.scrollToRight = false;
        GameWorld.textFrameDelay = 0;
        GameWorld.portraitX = 176;
        GameWorld.portraitXAlt = -54;
        GameWorld.stepPhase = 0;
        if (GameWorld.textReady) {
            GameWorld.releaseStage();
            // the first part's enemies leave with their sprites
            for (int i = GameWorld.firstDynamicSlot; i < GameWorld.activeEnd; i++) {
                GameActor a = GameWorld.sprites[i];
                // Kinds 0 to 4 stay; any other whose sprite was released goes.
                if ((GameWorld.spriteUsed[i] & 0x80) != 0 && a.kind > 4 && GameWorld.animations[a.kind] == null) {
                    a.removed = true;
                }
            }
        }
        GameWorld.screenState = 10;
        GameWorld.needRedraw = true;
    }

    /** The camera during a sequence: it goes along the script's path and the view follows it. */
    void followPath() {
        // Each axis moves at most pathSpeed toward the target and lands on it exactly, which the
        // exact test in updateSlots waits for. The axes finish apart: from 40 pixels across and 10
        // down at 2 a frame, y arrives after 5 frames and x after 20.
        posX += Math.max(-pathSpeed, Math.min(pathSpeed, pathX - posX));
        posY += Math.max(-pathSpeed, Math.min(pathSpeed, pathY - posY));
        GameWorld.cameraX = posX - SCREEN_CENTER_X;
        GameWorld.cameraY = posY - SCREEN_CENTER_Y;
    }

    /** A copy of this actor in sprites[slot], linked after it in its chain. */
    GameActor copyTo(int slot) {
        GameActor c = GameWorld.sprites[slot];
        c.index = index;
        c.kind = kind;
        c.flags = flags;
        c.group = group;
        // The copy shares the params and attrs arrays with this actor.
        c.params = params;
        c.attrs = attrs;
        c.health = health;
        c.seq = seq;
        c.frozen = frozen;
        c.blocking = blocking;
        c.pinned = pinned;
        c.flipped = flipped;
        c.persistent = persistent;
        c.anchorX = anchorX;
        c.anchorY = anchorY;
        c.posX = posX;
        c.posY = posY;
        c.restart();
        // As a child, unless pinned, the copy follows this actor at its anchor.
        c.owner = this;
        c.targetId = -1;
        // The move state is copied so the copy flies in step.
        c.moveIndex = moveIndex;
        c.frameCursor = frameCursor;
        c.moveTick = moveTick;
        c.moveDone = moveDone;
        c.setAction(action);
        return c;
    }

    /** The player at a stage's entry, once its kind is set: its animation and hit box anew. */
    void redrawBuffer() {
        // action -1 forces setAction to restart the animation and hit box.
        action = -1;
        setAction(0);
    }

    /** The sequence (kind 4, action 1) starts: its script is chunk attrs[3] of the scene file. */
    void initBuffers() {
        script = GameWorld.spriteChunks[attrs[3]];
        int steps = script == null ? 0 : script[0];
        // At least 1, so the arrays are never empty; an empty script is done at once.
        pendingFlags = new boolean[Math.max(1, steps)];
        doneFlags = new boolean[Math.max(1, steps)];
        allDone = steps == 0;
        cutscene = true;
    }
}
