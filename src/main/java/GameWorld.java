import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameWorld
extends Canvas
implements Runnable {
    public static GloftAS44 midlet;
    public static int screenState;
    public static Graphics graphics;
    public static int stage;
    public static boolean running;
    public static boolean exitRequested;
    public static long frameCounter;
    public static boolean slowFrames;
    public static int heldKeys;
    public static int pressedKeys;
    public static int keyState;
    public static int lastKey;
    public static int releasedKeys;
    public static int keyPressedBits;
    public static int keyReleasedBits;
    public static int keyCodeMask;
    public static int keyRepeatTicks;
    public static int[] spriteOrder;
    public static GameActor[] sprites;
    public static int firstActiveSlot;
    public static int firstDynamicSlot;
    public static int activeEnd;
    public static int spriteWriteIndex;
    public static int visibleEnd;
    public static int drawEnd;
    public static int[][] spriteLayers;
    public static int[] layerCounts;
    public static int playerSlot;
    public static int spriteCount;
    public static int bossSlotA;
    public static int bossSlotB;
    public static int layerIndex;
    public static int ghostSlot;
    public static int rewardCount;
    public static int extraSlotA;
    public static int extraSlotB;
    public static GameActor player;
    public static byte[][][] transitionTable;
    public static int cameraX;
    public static int cameraY;
    public static int flashCounter;
    public static int shakeCounter;
    public static int tickCounter;
    public static int pendingCount;
    public static int pendingHit;
    public static int pendingBlink;
    public static int lives;
    public static int continues;
    public static boolean soundOn;
    public static int volume;
    public static Random random;
    public static String[] strings;
    public static Sprite[] animations;
    public static boolean pendingReset;
    public static int difficulty;
    public static boolean mainLoopEnabled;
    static String platformUrl;
    static final byte[] startSprites;
    static final int[][] stageSprites;
    static int menuStep;
    static int stepCounter;
    static int stepTotal;
    static Image splashImage;
    static int splashTimer;
    static int comboCounter;
    static boolean inBattle;
    static boolean firstLoad;
    static Image appIcon;
    static Image appIconLarge;
    static String[] appUrls;
    static String appPropValue;
    static int menuPage;
    static int lastPage;
    static int confirmHighlight;
    static boolean renderedFlag;
    static int flashTicks;
    static int slotLevel;
    static final byte[] slotIds;
    static final int[] playerPortraits;
    static final byte[] slotTable;
    static GameActor cursorSprite;
    static int idleTicks;
    static int scrollX;
    static int scrollY;
    static int scrollCount;
    static Image portraitImage;
    static Image portraitImageAlt;
    static int textBase;
    static boolean textBusy;
    static boolean textDone;
    static int textFrameDelay;
    static boolean textSwapFlag;
    static boolean textReady;
    static int textCount;
    static int textIndex;
    static boolean scrollToLeft;
    static boolean scrollToRight;
    static String scrollText;
    static int portraitX;
    static int portraitXAlt;
    static final int[] stagePortraits;
    static int lastLivesShown;
    static int barFrame;
    static int barDelay;
    static boolean barAnimating;
    static int barMax;
    static boolean hudDirty;
    static boolean needRedraw;
    static final int[] healthBarBg;
    static final int[] healthBarFg;
    static int loadIndex;
    static boolean splashLoading;
    static Image splashImageBig;
    public static Image frameImageA;
    public static Image frameImageB;
    public static boolean flashActive;
    public static int stepPhase;
    public static int entryBombs;
    public static int entryLives;
    static byte[] sceneData;
    static int[] sceneLayers;
    static int spriteTotal;
    static int checkpointCount;
    public static byte[] spriteFlags;
    public static int[] spriteBounds;
    public static byte[] spriteUsed;
    public static GameActor boss;
    public static byte[][] spriteChunks;
    public static int chunkCount;
    private static boolean[] chunkLoaded;
    static GameActor playerSprite;
    public static int[] camStart;
    public static byte[] checkpointData;
    public static final byte[] emptyBytesA;
    public static final byte[] effectParams;
    public static final byte[] emptyBytesC;
    public static byte[] tileMap;
    public static int tilesetId;
    public static int tilesetIdAlt;
    public static int tileMapCols;
    public static int tileMapRows;
    public static int tileWidthPx;
    public static int tileHeightPx;
    public static int tileMapBytes;
    static short[] chunkOffsets;
    static byte[] chunkData;
    static short[] chunkIndex;
    static byte[] chunkBytes;
    static int chunkTotal;
    private static int lastCamCol;
    private static int lastCamRow;
    private static int lastCamColEnd;
    private static int lastCamRowEnd;
    public static boolean fullRedraw;
    public static int scrollOffsetY;
    public static int scrollOffsetX;
    public static Image tileSheet;
    public static Image tileSheetCur;
    public static int tileSheetCols;
    public static int tileSheetCurCols;
    private static Image bufferImage;
    public static Graphics bufferGraphics;
    public static int targetPercent;
    public static int percent;
    public static int scoreTotal;
    public static int scoreBase;
    public static int scoreAux1;
    public static int scoreAux2;
    public static int scoreAux3;
    public static int rankIndex;
    public static boolean gameOver;
    static int rankPosition;
    static byte[] offsetsTable;
    static int chunkLength;
    static DataInputStream streamRef;
    static final int[] comboKeysA;
    static final int[] comboKeysB;
    static int comboIndex;
    static boolean cheatOn;
    public static boolean debugFlag;
    static boolean ignoreKeys;
    public static byte[] storeData;
    static int cooldown;
    static int endingStep;
    public static int menuId;
    public static int menuCursor;
    public static int splashMode;
    public static boolean inMenuMode;
    public static int splashTick;
    static int splashCount;
    static boolean menuActive;
    static int pendingAction;
    static boolean resetFlag;
    private static final byte[] charMap;
    public static int lineHeight;
    public static int textCursor;
    public static int textEnd;
    public static boolean textFinished;
    private static char[] nameBuf;
    private static char[] nameBufCopy;
    private static int nameCursor;
    private static long lastTickMs;
    public static int nameCharIdx;
    private static boolean nameDirty;
    private static final char[] nameCharset;
    static boolean soundFlag;
    static boolean hintFlag;
    static RecordStore recordStore;
    static final int[] stageSaveRows;
    static final int[] stageSaveBits;
    static byte[] saveData;
    static byte[] playerSave;
    static byte[] scoreTable;
    static byte saveSlot;
    public static int currentSound;
    public static byte[] sound1Ids;
    public static byte[] soundIds;
    public static SoundPlayer soundPlayer;
    public static int pendingSound;
    public static int pendingStop;
    public static boolean soundsLoaded;
    public static boolean wasHidden;
    public static int lastPlayed;
    public static int chunkMode;
    private static Object[] chunkObjects;
    private static byte[] chunkFlags;
    private static int pendingChunks;
    private static int loadedChunks;
    private static byte[][] chunkBlob;
    public static Hashtable chunkIndexMap;
    public static DataInputStream currentStream;
    public static boolean largeMemory;

    public GameWorld(GloftAS44 midlet) {
        this.setFullScreenMode(true);
        GameWorld.midlet = midlet;
        running = true;
        Display.getDisplay(GameWorld.midlet).setCurrent(this);
        soundPlayer = new SoundPlayer();
        soundPlayer.start();
        new Thread(this).start();
    }

    public final void run() {
        while (running) {
            System.currentTimeMillis();
            if (this.isShown()) {
                try {
                    if (boss == null || !inBattle) {
                        Thread.sleep(slowFrames ? 100L : 10L);
                    }
                    this.repaint();
                    GameWorld.flushSoundRequests();
                }
                catch (Exception exception) {
                    // ignored
                }
                ++frameCounter;
                if (exitRequested) {
                    Thread.yield();
                    running = false;
                    SoundPlayer.running = false;
                    Display.getDisplay(midlet).setCurrent(null);
                }
                continue;
            }
            Thread.yield();
        }
        if (exitRequested) {
            try {
                midlet.platformRequest(platformUrl);
            }
            catch (Exception exception) {
                // ignored
            }
        } else {
            SoundPlayer.running = false;
            Display.getDisplay(midlet).setCurrent(null);
        }
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
        midlet = null;
    }

    public final void paint(Graphics g) {
        graphics = g;
        if (wasHidden && screenState >= 1) {
            GameWorld.clearInput();
            wasHidden = false;
            graphics.setClip(0, 0, 176, 220);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 220);
            if (pendingSound != -1) {
                soundPlayer.playSound(pendingSound);
                pendingSound = -1;
            }
        }
        if (screenState >= 1) {
            graphics.setClip(0, 0, 176, 220);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 8);
            graphics.fillRect(0, 212, 176, 8);
        }
        GameWorld.updateFrame();
        GameWorld.updateKeyState();
    }

    private static void updateFrame() {
        int titleId = -1;
        renderedFlag = false;
        needRedraw = true;
        if (pendingSound != -1) {
            soundPlayer.queuePlay(pendingSound);
            pendingSound = -1;
        }
        switch (screenState) {
            case 13: {
                GameWorld.drawMenuHeader(0);
                titleId = 917504;
                if (menuStep == 0) {
                    scrollX = 0;
                    scrollY = 52224;
                    scrollCount = 0;
                    menuStep = 1;
                }
                if (menuStep == 1) {
                    GameWorld.drawTextScroll(true);
                }
                if (menuStep == 2) {
                    GameWorld.drawText(strings[67], scrollX, 102, 176, 512, false, 1);
                }
                if (GameWorld.isKeyPressed(1048576)) {
                    screenState = 3;
                    GameWorld.selectMenu(3, 0);
                }
                GameWorld.drawSoftKeys(true, 93, 255);
                break;
            }
            case 16: {
                GameWorld.drawMenuHeader(0);
                if (menuStep == 0) {
                    titleId = 143;
                    GameWorld.drawText(strings[41], 0, 90, 176, 512, false, 0);
                    GameWorld.drawSoftKeys(true, 93, 94);
                    if (GameWorld.isKeyPressed(2105360)) {
                        GameWorld.resetSave();
                        GameWorld.loadRecordStore(true);
                        cheatOn = false;
                        difficulty = 1;
                        if (resetFlag) {
                            resetFlag = false;
                            GameWorld.resetSetup();
                            playerSave[6] = (byte)difficulty;
                            stepPhase = 0;
                        } else {
                            menuStep = 1;
                        }
                    }
                    if (GameWorld.isKeyPressed(1048576)) {
                        screenState = 3;
                        GameWorld.selectMenu(3, 0);
                    }
                    break;
                }
                if (menuStep == 1) {
                    titleId = 144;
                    int optionCount = saveData[176] == 1 ? 4 : 3;
                    int y = 40 + (135 - optionCount * lineHeight - (optionCount - 1) * (30 - lineHeight)) / 2;
                    for (int option = 0; option < optionCount; ++option) {
                        if (difficulty == option) {
                            GameWorld.drawText(strings[128 + option], 0, y, 176, 512, false, frameCounter % 10L < 5L ? 1 : 0);
                        } else {
                            GameWorld.drawText(strings[128 + option], 0, y, 176, 512, false, 0);
                        }
                        if (saveData[175] == 1 && saveData[176] == 1 && option == 3) {
                            GameWorld.drawAnimFrame(28, 8, frameCounter, 145, y);
                        }
                        y += 30;
                    }
                    String string = strings[48] + "  " + (SpriteTable.continueCounts[difficulty] == -1 ? strings[50] : "" + SpriteTable.continueCounts[difficulty]);
                    GameWorld.drawText(string, 0, 175, 176, 512, false, 1);
                    if (menuActive) {
                        if (GameWorld.isKeyPressed(2105360)) {
                            int chosenSlot = difficulty;
                            GameWorld.resetSave();
                            difficulty = chosenSlot;
                            menuStep = 4;
                            playerSave[6] = (byte)difficulty;
                            stepPhase = 0;
                            if (difficulty == 3) {
                                saveData[175] = 0;
                            }
                            GameActor.bombs = 0;
                            stage = 0;
                            lives = 2;
                            slotLevel = 0;
                            continues = SpriteTable.continueCounts[difficulty];
                            for (int i = 0; i < 6; ++i) {
                                playerSave[11 + i] = (byte)nameBuf[i];
                            }
                            GameWorld.loadRecordStore(true);
                        } else if (GameWorld.isKeyPressed(1048576)) {
                            screenState = 3;
                            GameWorld.selectMenu(3, 0);
                        } else if (GameWorld.isKeyPressed(5125)) {
                            difficulty = (difficulty + optionCount - 1) % optionCount;
                        } else if (GameWorld.isKeyPressed(81930)) {
                            difficulty = (difficulty + 1) % optionCount;
                        }
                    }
                    GameWorld.drawSoftKeys(true, 93, 94);
                    break;
                }
                if (menuStep == 4) {
                    titleId = -1;
                    GameWorld.drawText(strings[36] + strings[38], 0, 90, 176, 512, false, 0);
                    if (GameWorld.isKeyPressed(1048576)) {
                        menuStep = 6;
                    } else if (GameWorld.isKeyPressed(2105360)) {
                        menuStep = 5;
                        endingStep = 0;
                    }
                    GameWorld.drawSoftKeys(true, 95, 94);
                    break;
                }
                if (menuStep >= 5 && animations[slotIds[slotLevel]] == null) {
                    animations[slotIds[slotLevel]] = new Sprite(slotIds[slotLevel]);
                    animations[slotIds[slotLevel]].renderFrames(0, 0, -1, -1, true);
                }
                if (menuStep == 5) {
                    titleId = 182;
                    GameWorld.fillRectWithBorder(1841935, -1, 0, 40, 176, 116);
                    GameWorld.setClipRect(graphics, 0, 40, 176, 116);
                    GameWorld.drawAnimFrame(28, 1, frameCounter, 0, 110);
                    GameWorld.drawAnimFrame(28, 10, frameCounter, 176, 110);
                    GameWorld.setClipRect(graphics, 0, 0, 176, 204);
                    GameWorld.drawAnimFrame(28, 11, 0L, 0, 156);
                    GameWorld.updateIntroScene();
                    if (GameWorld.isKeyPressed(1048576)) {
                        if (endingStep > 1) {
                            --endingStep;
                        } else {
                            endingStep = 0;
                            player = null;
                            cursorSprite = null;
                            menuStep = 6;
                        }
                        idleTicks = 0;
                    } else if (GameWorld.isKeyPressed(2097152) || idleTicks > 30) {
                        if (endingStep == 3) {
                            menuStep = 6;
                            endingStep = 0;
                            player = null;
                            cursorSprite = null;
                            pressedKeys = 0;
                        } else {
                            ++endingStep;
                        }
                        idleTicks = 0;
                    }
                    if (idleTicks > 0) {
                        ++idleTicks;
                    }
                    GameWorld.drawSoftKeys(true, 93, 94);
                    break;
                }
                if (menuStep == 6) {
                    int unlockedCount = 0;
                    int[] unlockWeights = new int[]{0, 1, 1, 1, 1, 1};
                    for (int i = 0; i < 6 && (playerSave[i] & 0x20) != 0; ++i) {
                        unlockedCount += unlockWeights[i];
                    }
                    titleId = 145;
                    GameWorld.drawLevelMenu(unlockedCount);
                    if (cooldown <= 0 && menuStep == 6) {
                        if (GameWorld.isKeyPressed(1048576)) {
                            screenState = 3;
                            GameWorld.selectMenu(3, 0);
                        } else if (GameWorld.isKeyPressed(2105360)) {
                            screenState = 4;
                            needRedraw = true;
                            menuStep = 0;
                        } else if (GameWorld.isKeyPressed(5125)) {
                            if (stage == 0) {
                                stage = unlockedCount;
                            } else {
                                --stage;
                            }
                        } else if (GameWorld.isKeyPressed(81930)) {
                            if (stage == unlockedCount) {
                                stage = 0;
                            } else {
                                ++stage;
                            }
                        }
                    }
                    GameWorld.drawSoftKeys(true, 93, 94);
                }
                break;
            }
            case 17: {
                graphics.setClip(0, 0, 176, 220);
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(0, 0, 176, 220);
                if (menuStep == -2) {
                    GameWorld.loadChunkIndexMap();
                } else if (menuStep == -1) {
                    GameWorld.loadRecordStore(false);
                    GameWorld.loadStrings();
                } else if (menuStep < startSprites.length) {
                    animations[startSprites[menuStep]] = new Sprite(startSprites[menuStep]);
                    if (startSprites[menuStep] == 16) {
                        animations[startSprites[menuStep]].renderFrames(0, 0, -1, -1, false);
                        animations[startSprites[menuStep]].renderFrames(1, 0, -1, -1, false);
                        animations[startSprites[menuStep]].renderFrames(2, 0, 21, 0, true);
                    } else {
                        animations[startSprites[menuStep]].renderFrames(0, 0, -1, -1, true);
                    }
                } else if (menuStep == startSprites.length) {
                    GameWorld.loadStoreData();
                    GameWorld.setStoreByte(14, 6, soundOn ? 0 : 1);
                    try {
                        splashImage = Image.createImage(strings[30]);
                    }
                    catch (Exception exception) {
                        // ignored
                    }
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 220);
                    screenState = 1;
                }
                ++menuStep;
                GameWorld.collectGarbage();
                break;
            }
            case 0: {
                screenState = 17;
                break;
            }
            case 1: {
                GameWorld.fillRectWithBorder(0, -1, 0, 0, 176, 204);
                if (splashTimer < 35) {
                    GameWorld.drawImageOffset(splashImage, (176 - splashImage.getWidth()) / 2, (204 - splashImage.getHeight()) / 2);
                } else {
                    splashImage = null;
                    screenState = 2;
                    menuStep = 1;
                    GameWorld.drawProgressBar(menuStep, 4);
                    GameWorld.collectGarbage();
                }
                ++splashTimer;
                break;
            }
            case 15: {
                GameWorld.drawGradientBackdrop();
                GameWorld.fillRectWithBorder(0, -1, 0, 194, 176, 10);
                boolean hasLink = false;
                if (firstLoad) {
                    firstLoad = false;
                    GameWorld.drawText(strings[61], 0, 180, 176, 512, false, 0);
                    try {
                        if (menuPage < 4) {
                            appIcon = Image.createImage(strings[26 + menuPage]);
                        } else {
                            appIcon = Image.createImage(strings[30]);
                            appIconLarge = Image.createImage(strings[32]);
                        }
                    }
                    catch (Exception exception) {
                        exception.printStackTrace();
                    }
                } else {
                    if (menuPage < 5) {
                        appPropValue = midlet.getAppProperty(appUrls[menuPage]);
                        hasLink = appPropValue != null && !appPropValue.equals("") && !appPropValue.equals("");
                    }
                    GameWorld.drawImageOffset(appIcon, (176 - appIcon.getWidth()) / 2, 3);
                    if (menuPage < 3) {
                        if (hasLink && frameCounter % 10L < 5L) {
                            GameWorld.fillRectWithBorder(0xFF0000, -1, 33, 88, 110, lineHeight * 2 + 10);
                            GameWorld.drawText(strings[76], 0, 93, 176, 512, false, 0);
                        }
                        GameWorld.drawText(strings[71 + menuPage], 0, 180, 176, 512, false, 0);
                    } else if (menuPage == 3) {
                        GameWorld.drawText(strings[74], 0, 92, 176, 512, false, 0);
                        if (hasLink && frameCounter % 10L < 5L) {
                            GameWorld.fillRectWithBorder(0xFF0000, -1, 18, 175, 140, lineHeight + 10);
                            GameWorld.drawText(strings[77], 0, 180, 176, 512, false, 1);
                        }
                    } else if (menuPage == 4) {
                        GameWorld.drawImageOffset(appIconLarge, (176 - appIconLarge.getWidth()) / 2, 45);
                        GameWorld.drawText(strings[75], 0, 80, 176, 512, false, 0);
                        if (hasLink && frameCounter % 10L < 5L) {
                            GameWorld.fillRectWithBorder(0xFF0000, -1, 18, 135, 140, lineHeight + 10);
                            GameWorld.drawText(strings[77], 0, 140, 176, 512, false, 1);
                        }
                    } else if (menuPage == 5) {
                        GameWorld.drawText(strings[186] + "^^" + strings[187], 0, 73, 176, 512, false, confirmHighlight == 1 ? 1 : 0);
                        hasLink = true;
                    }
                    if (menuPage < 5) {
                        GameWorld.drawAnimFrame(28, 9, frameCounter, 88, 92);
                    }
                    if (hasLink) {
                        GameWorld.drawSoftKeys(true, 93, 94);
                    } else {
                        GameWorld.drawSoftKeys(true, 93, 255);
                    }
                }
                if (GameWorld.isKeyPressed(1048576)) {
                    if (menuPage == 5) {
                        menuPage = lastPage;
                        firstLoad = true;
                    } else {
                        screenState = 3;
                        GameWorld.selectMenu(3, 0);
                        menuPage = 0;
                        firstLoad = true;
                    }
                }
                if (GameWorld.isKeyPressed(5125) && menuPage < 5) {
                    menuPage = (menuPage + 5 - 1) % 5;
                    String property = midlet.getAppProperty(appUrls[menuPage]);
                    if ((property == null || property.equals("") || property.equals("")) && menuPage == 3) {
                        menuPage = 2;
                    }
                    appIcon = null;
                    appIconLarge = null;
                    firstLoad = true;
                }
                if (GameWorld.isKeyPressed(81930) && menuPage < 5) {
                    menuPage = (menuPage + 1) % 5;
                    appIcon = null;
                    appIconLarge = null;
                    firstLoad = true;
                    String property = midlet.getAppProperty(appUrls[menuPage]);
                    if ((property == null || property.equals("") || property.equals("")) && menuPage == 3) {
                        menuPage = 4;
                    }
                }
                if (hasLink && GameWorld.isKeyPressed(2105360)) {
                    if (menuPage < 5) {
                        lastPage = menuPage;
                        menuPage = 5;
                        firstLoad = true;
                        platformUrl = midlet.getAppProperty(appUrls[lastPage]);
                    } else if (menuPage == 5) {
                        try {
                            exitRequested = true;
                            GameWorld.loadRecordStore(true);
                        }
                        catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }
                }
                GameWorld.collectGarbage();
                break;
            }
            case 2: {
                GameWorld.fillRectWithBorder(0, -1, 0, 0, 176, 204);
                if (menuStep > 0) {
                    GameWorld.drawProgressBar(menuStep, 4);
                }
                if (menuStep == 0) {
                    GameWorld.drawText(strings[36] + strings[37], 0, 76, 176, 512, false, 0);
                    GameWorld.drawSoftKeys(true, 95, 94);
                    if (GameWorld.isKeyPressed(2105360)) {
                        if (saveData[178] == SoundPlayer.volumeOff) {
                            volume = SoundPlayer.volumeHigh;
                            saveData[178] = (byte)SoundPlayer.volumeHigh;
                        } else {
                            volume = saveData[178] & 0xFF;
                        }
                        GameWorld.setStoreByte(13, 6, 0);
                        screenState = 3;
                        GameWorld.selectMenu(3, 0);
                    }
                    if (GameWorld.isKeyPressed(1048576)) {
                        volume = SoundPlayer.volumeOff;
                        saveData[178] = (byte)SoundPlayer.volumeOff;
                        GameWorld.setStoreByte(13, 6, 1);
                        screenState = 3;
                        GameWorld.selectMenu(3, 0);
                    }
                } else if (menuStep == 1) {
                    GameWorld.loadSplash(true);
                } else if (menuStep == 3) {
                    GameWorld.loadAnimations();
                } else if (menuStep == 4) {
                    GameWorld.loadTransitionTable();
                    menuStep = 0;
                }
                if (menuStep > 0) {
                    ++menuStep;
                    GameWorld.collectGarbage();
                }
                break;
            }
            case 7: {
                if (!inMenuMode) {
                    GameWorld.drawMenuHeader(0);
                    GameWorld.drawText(strings[143], 0, 15, 176, 512, false, 1);
                    GameWorld.drawText(strings[36] + strings[40], 0, 87, 176, 512, false, 1);
                } else {
                    if (needRedraw) {
                        needRedraw = false;
                        GameWorld.drawWorld(false);
                        GameWorld.drawBackdrop(0);
                    }
                    GameWorld.drawMenuHeader(1);
                    GameWorld.setClipRect(graphics, 0, 0, 176, 204);
                    GameWorld.fillRectWithBorder(0, 0xFFFFFF, 0, 72, 176, 63);
                    GameWorld.drawText(strings[143], 0, (21 - lineHeight) / 2, 176, 512, false, 1);
                    if (menuStep == 1) {
                        GameWorld.drawText(strings[36] + strings[39], 0, 87, 176, 512, false, 1);
                    } else {
                        GameWorld.drawText(strings[36] + strings[40], 0, 87, 176, 512, false, 1);
                    }
                }
                if (GameWorld.isKeyPressed(2105360)) {
                    if (menuStep == 1) {
                        screenState = 3;
                        GameActor.bombs = entryBombs;
                        lives = entryLives;
                        GameWorld.resetGame();
                        GameWorld.loadSplash(false);
                        GameWorld.selectMenu(3, 0);
                        menuStep = 0;
                    } else {
                        soundPlayer.stopSound();
                        running = false;
                        GameWorld.loadRecordStore(true);
                    }
                } else if (GameWorld.isKeyPressed(1048576)) {
                    menuStep = 0;
                    screenState = 3;
                    if (!inMenuMode) {
                        GameWorld.selectMenu(3, 0);
                    } else {
                        GameWorld.selectMenu(15, 0);
                        needRedraw = true;
                    }
                }
                GameWorld.drawSoftKeys(true, 93, 94);
                break;
            }
            case 18: {
                if (menuStep == 0) {
                    GameWorld.drawMenuHeader(0);
                    int total = 0;
                    for (int i = 0; i < 9; ++i) {
                        total += GameWorld.readIntBE(playerSave, 17 + i * 4);
                    }
                    GameWorld.fillRectWithBorder(0, -1, 0, 0, 176, 204);
                    GameWorld.drawText(strings[97], 0, 70, 176, 512, false, 1);
                    if (hintFlag) {
                        GameWorld.drawText(strings[98], 0, 96, 176, 512, false, 0);
                    }
                    GameWorld.drawText(strings[66] + "^|1" + total, 0, 140, 176, 512, false, 0);
                    GameWorld.drawSoftKeys(true, 255, 94);
                    GameWorld.collectGarbage();
                }
                if (menuStep >= 1 && menuStep <= 4) {
                    GameWorld.fillRectWithBorder(0, -1, 0, 0, 176, 204);
                    GameWorld.drawProgressBar(menuStep, 4);
                }
                if (menuStep == 1) {
                    GameWorld.releaseSprite(28);
                    GameWorld.releaseSprite(3);
                    ++menuStep;
                } else if (menuStep == 2) {
                    GameWorld.loadTileset();
                    ++menuStep;
                } else if (menuStep == 3) {
                    bufferImage = Image.createImage(192, 208);
                    bufferGraphics = bufferImage.getGraphics();
                    ++menuStep;
                } else if (menuStep == 4) {
                    try {
                        tileSheetCur = Image.createImage(strings[tilesetIdAlt]);
                        tileSheetCols = tileSheetCurCols = tileSheetCur.getWidth() / 16;
                        ++menuStep;
                    }
                    catch (Exception exception) {
                        // ignored
                    }
                } else if (menuStep == 5) {
                    if (animations[slotIds[slotLevel]] == null) {
                        animations[slotIds[slotLevel]] = new Sprite(slotIds[slotLevel]);
                        animations[slotIds[slotLevel]].renderFrames(0, 0, -1, -1, true);
                    }
                    cameraX = 0;
                    cameraY = 697600;
                    player = new GameActor();
                    player.kind = slotIds[slotLevel];
                    player.setAction(0);
                    player.localX = 22528;
                    player.localY = 20480;
                    player.setMove(7);
                    fullRedraw = true;
                    scrollX = 0;
                    scrollY = 52224;
                    scrollCount = 0;
                    ++menuStep;
                } else if (menuStep == 6) {
                    cameraY -= 768;
                    GameWorld.updateCamera(cameraX >> 8, cameraY >> 8);
                    GameWorld.setClipRect(graphics, 0, 0, 176, 204);
                    player.setAction(player.readInput(false));
                    if (player.moveDone) {
                        player.setMove(7);
                    }
                    player.render(graphics, true);
                    GameWorld.fillRectWithBorder(0, -1, 0, 102, 176, 102);
                    GameWorld.setClipRect(graphics, 0, 110, 176, 94);
                    GameWorld.drawTextScroll(false);
                    GameWorld.drawSoftKeys(true, 255, 94);
                }
                if (GameWorld.isKeyPressed(2097152) && menuStep == 0) {
                    menuStep = 1;
                    int keptSlotLevel = slotLevel;
                    GameWorld.resetSave();
                    slotLevel = keptSlotLevel;
                    cooldown = 0;
                    hintFlag = false;
                    break;
                }
                if (menuStep == 6 && GameWorld.isKeyPressed(2097152) || menuStep == 7) {
                    GameWorld.resetGame();
                    menuStep = 0;
                    screenState = 3;
                    slotLevel = 0;
                    GameWorld.loadSplash(false);
                    GameWorld.selectMenu(3, 0);
                }
                break;
            }
            case 10: {
                if (needRedraw || textFrameDelay == 0) {
                    GameWorld.drawWorld(false);
                    GameWorld.drawMenuHeader(1);
                    needRedraw = false;
                }
                if (textBusy && !textDone) {
                    GameWorld.drawDialog();
                }
                if (textDone) {
                    if (stepPhase > 4) {
                        screenState = 5;
                        stepPhase = 0;
                        textDone = false;
                        textBusy = false;
                        hudDirty = true;
                        pressedKeys = 0;
                        break;
                    }
                    if (textReady && !textBusy) {
                        GameWorld.fillRectWithBorder(0, -1, 0, 164, 176, 20);
                        GameWorld.drawText(strings[84], 0, 168, 176, 512, false, 0);
                    }
                    GameWorld.runLoadPhase();
                    break;
                }
                if (GameWorld.isKeyPressed(1048576)) {
                    textDone = true;
                    needRedraw = true;
                    textBusy = false;
                    textCursor = 0;
                    textEnd = 0;
                    textFinished = false;
                }
                break;
            }
            case 3: {
                GameWorld.updateMenuScreen();
                break;
            }
            case 5: {
                int writeIndex = spriteWriteIndex;
                renderedFlag = true;
                if (!player.removed && soundsLoaded) {
                    GameWorld.requestSound(1);
                }
                layerCounts = new int[spriteLayers.length];
                spriteLayers[player.group][layerCounts[player.group]++] = playerSlot;
                for (int i = 0; i < spriteTotal; ++i) {
                    if ((spriteFlags[i] & 2) == 0 && (spriteFlags[i] & 0x20) == 0 && (spriteFlags[i] & 1) == 0 && (spriteFlags[i] & 0x80) == 0 && GameWorld.isSpriteVisible(i)) {
                        GameWorld.spawnSpriteAt(i, 0);
                    }
                }
                for (int slot = firstDynamicSlot; slot < activeEnd; ++slot) {
                    if ((spriteUsed[slot] & 0x80) == 0) continue;
                    if (sprites[slot].removed) {
                        if (sprites[slot].pinned) {
                            if (sprites[slot].owner != null) {
                                sprites[slot].owner.targetId = sprites[slot].targetId;
                            }
                            if (sprites[slot].targetId != -1) {
                                sprites[sprites[slot].targetId].owner = sprites[slot].owner;
                            }
                            if (sprites[slot].health > 0) {
                                spriteFlags[sprites[slot].index] &= 0xF7;
                            }
                        }
                        GameWorld.releaseSlot(slot);
                        if (sprites[slot].index != -1) {
                            spriteFlags[sprites[slot].index] |= 2;
                        }
                    } else if (sprites[slot].blocking) {
                        spriteOrder[writeIndex++] = slot;
                        int group;
                        if ((group = sprites[slot].group) >= 0) {
                            spriteLayers[group][layerCounts[group]++] = slot;
                        }
                    } else if (!sprites[slot].frozen) {
                        if (GameWorld.isVisible(sprites[slot])) {
                            if (sprites[slot].kind == 2) {
                                spriteOrder[writeIndex++] = slot;
                            } else {
                                if (boss == null || !GameActor.pendingFlags[0] && !GameActor.doneFlags[0]) {
                                    sprites[slot].applyOffset(false);
                                }
                                int group;
                                if ((group = sprites[slot].group) >= 0) {
                                    spriteLayers[group][layerCounts[group]++] = slot;
                                }
                                spriteOrder[writeIndex++] = slot;
                            }
                        } else if (sprites[slot].moving) {
                            sprites[slot].removed = true;
                        }
                    } else if (!GameWorld.isVisible(sprites[slot]) && sprites[slot].moving) {
                        sprites[slot].removed = true;
                    } else {
                        spriteOrder[writeIndex++] = slot;
                        int group;
                        if ((group = sprites[slot].group) >= 0) {
                            spriteLayers[group][layerCounts[group]++] = slot;
                        }
                    }
                }
                if (pendingReset) {
                    pendingReset = false;
                }
                visibleEnd = writeIndex;
                for (int slot = spriteCount; slot < sprites.length; ++slot) {
                    if (!sprites[slot].removed) {
                        if (sprites[slot].effect == -2147483568) {
                            if (!GameWorld.isVisible(sprites[slot]) && sprites[slot].moving && !sprites[slot].blocking) {
                                sprites[slot].removed = true;
                            }
                        } else if ((sprites[slot].effect & 0xFF0000) == 0 && !GameWorld.isVisible(sprites[slot]) && !sprites[slot].blocking) {
                            sprites[slot].removed = true;
                        }
                    }
                    if (sprites[slot].removed) {
                        // move the finished effect to the free part of the pool
                        GameActor actor = sprites[slot];
                        sprites[slot] = sprites[spriteCount];
                        sprites[spriteCount] = actor;
                        sprites[slot].slot = slot;
                        sprites[spriteCount].slot = spriteCount;
                        ++spriteCount;
                    }
                }
                for (int slot = spriteCount; slot < sprites.length; ++slot) {
                    spriteOrder[writeIndex++] = slot;
                    int group = sprites[slot].group;
                    spriteLayers[group][layerCounts[group]++] = slot;
                }
                drawEnd = writeIndex;
                if (boss == null) {
                    for (int i = firstActiveSlot; i < writeIndex; ++i) {
                        sprites[spriteOrder[i]].think();
                    }
                    if (!player.removed && comboCounter > 0) {
                        hudDirty = true;
                        --comboCounter;
                    }
                } else {
                    mainLoopEnabled = false;
                    playerSprite.followPath();
                    player.setAction(0);
                    GameActor.updateSlots();
                    if (GameActor.allDone) {
                        boss.removed = true;
                        boss = null;
                        GameActor.resetStatic();
                        inBattle = false;
                        mainLoopEnabled = true;
                    }
                    sprites[bossSlotA].think();
                    sprites[bossSlotB].think();
                    for (int i = firstActiveSlot; i < writeIndex; ++i) {
                        if (sprites[spriteOrder[i]].kind != 2 && sprites[spriteOrder[i]].kind != 4 && sprites[spriteOrder[i]].kind != 36) {
                            if (sprites[spriteOrder[i]].kind == 22) {
                                sprites[spriteOrder[i]].applyOffset(true);
                            } else if (sprites[spriteOrder[i]].kind == 7) {
                                sprites[spriteOrder[i]].removed = true;
                            }
                        } else {
                            sprites[spriteOrder[i]].think();
                        }
                    }
                    if (comboCounter < 5) {
                        ++comboCounter;
                    }
                    if (GameWorld.isKeyPressed(1048576)) {
                        inBattle = true;
                        pressedKeys = 0;
                        mainLoopEnabled = true;
                    }
                }
                if (screenState == 5 && (boss == null || !inBattle)) {
                    GameWorld.drawWorld(true);
                }
                if (GameWorld.isKeyPressed(2097152) && mainLoopEnabled && screenState != 10) {
                    screenState = 3;
                    GameWorld.requestStop();
                    GameWorld.selectMenu(15, 0);
                    needRedraw = true;
                }
                break;
            }
            case 4: {
                needRedraw = true;
                if (menuStep == 0) {
                    stepCounter = menuStep;
                    stepTotal = 9 + stageSprites[stage].length;
                    if (stepTotal < 16) {
                        stepTotal = 16;
                    }
                    GameWorld.releaseSprite(28);
                    GameWorld.releaseSprite(3);
                    GameWorld.loadSounds(0);
                    GameWorld.collectGarbage();
                    GameWorld.loadTileset();
                    bossSlotA = 0;
                } else if (menuStep == 1) {
                    bufferImage = Image.createImage(192, 208);
                    bufferGraphics = bufferImage.getGraphics();
                } else if (menuStep == 2) {
                    try {
                        tileSheet = Image.createImage(strings[tilesetId]);
                        tileSheetCols = tileSheet.getWidth() / 16;
                        GameWorld.collectGarbage();
                    }
                    catch (Exception exception) {
                        // ignored
                    }
                } else if (menuStep == 3) {
                    try {
                        if (tilesetId != tilesetIdAlt) {
                            if (stage == 1) {
                                InputStream stream = GameWorld.openStream(strings[5]);
                                byte[] buf = new byte[3094];
                                int got = 0;
                                int n;
                                while (got < 3094 && (n = stream.read(buf, got, 3094 - got)) > 0) {
                                    got += n;
                                }
                                GameWorld.closeStream(stream);
                                frameImageA = GameWorld.makeImage(buf, 0);
                                frameImageB = GameWorld.makeImage(buf, 1);
                                tileSheetCur = frameImageA;
                            } else {
                                tileSheetCur = Image.createImage(strings[tilesetIdAlt]);
                            }
                            tileSheetCurCols = tileSheetCur.getWidth() / 16;
                        } else {
                            tileSheetCur = tileSheet;
                            tileSheetCurCols = tileSheetCols;
                        }
                    }
                    catch (Exception exception) {
                        // ignored
                    }
                } else if (menuStep == 4) {
                    try {
                        if (portraitImage == null) {
                            portraitImage = Image.createImage(strings[playerPortraits[slotLevel]]);
                        }
                        if (stagePortraits[stage] != -1 && portraitImageAlt == null) {
                            portraitImageAlt = Image.createImage(strings[stagePortraits[stage]]);
                        }
                        GameWorld.collectGarbage();
                    }
                    catch (Exception exception) {
                        // ignored
                    }
                } else if (menuStep == 5) {
                    GameWorld.loadNextAsset();
                    --menuStep;
                } else if (menuStep == 6) {
                    GameWorld.unloadLevelAssets();
                } else if (menuStep == 7) {
                    GameWorld.loadLevel(stage);
                } else if (menuStep == 8) {
                    GameWorld.initSprites();
                } else if (menuStep == 9) {
                    if (stepCounter >= stepTotal - 1) {
                        GameWorld.enterLevel(false);
                        GameWorld.clearInput();
                        screenState = 5;
                        GameWorld.requestSound(0);
                        menuStep = -1;
                    } else {
                        --menuStep;
                    }
                }
                stepPhase = 0;
                ++menuStep;
                ++stepCounter;
                GameWorld.collectGarbage();
                if (needRedraw) {
                    needRedraw = false;
                    GameWorld.fillRectWithBorder(0, -1, 0, 0, 176, 204);
                    GameWorld.fillRectWithBorder(6314834, -1, 0, 179, 176, 14);
                    GameWorld.drawText(strings[84], 0, 162, 176, 512, false, 1);
                    for (int i = 0; i < 17; ++i) {
                        animations[16].drawSprite(graphics, 96, 11 + i * 9, 182, 0, 0, 0);
                    }
                    if (stepCounter > 0) {
                        for (int i = 0; i <= stepCounter; ++i) {
                            animations[16].drawSprite(graphics, 97, 11 + i * 16 / stepTotal * 9, 182, 0, 0, 0);
                        }
                    }
                    int textIndexBase = stage;
                    if (stage >= 2) {
                        ++textIndexBase;
                    }
                    if (stage >= 4) {
                        textIndexBase += 2;
                    }
                    GameWorld.drawText(strings[101 + textIndexBase * 3], 5, 5, 176, 256, false, 0);
                    GameWorld.drawText(strings[101 + textIndexBase * 3 + 1], 0, 5, 171, 768, false, 0);
                    GameWorld.drawText(strings[100] + (stage + 1), 0, 24, 176, 512, false, 1);
                    GameWorld.drawText(strings[101 + textIndexBase * 3 + 2], 0, 41, 176, 512, false, 0);
                }
                GameWorld.drawSoftKeys(true, 255, 255);
                break;
            }
            case 14: {
                GameWorld.drawMenuHeader(0);
                titleId = 851968;
                GameWorld.setClipRect(graphics, 0, 44, 176, 160);
                if (menuStep < 44) {
                    menuStep += 15;
                }
                for (int row = 0; row < 10; ++row) {
                    if (menuStep + row * 13 >= 31) {
                        GameWorld.drawText(strings[65] + (row + 1), 4, menuStep + row * 13, 176, 256, false, 0);
                        if (scoreTable[row * 12] != 0) {
                            GameWorld.drawText(GameWorld.readName(scoreTable, row * 12 + 2), 53, menuStep + row * 13, 176, 256, false, 0);
                            GameWorld.drawText("" + GameWorld.readIntBE(scoreTable, row * 12 + 2 + 6), 0, menuStep + row * 13, 172, 768, false, 1);
                        } else {
                            GameWorld.drawText("--", 58, menuStep + row * 13, 176, 256, false, 0);
                            GameWorld.drawText("--", 0, menuStep + row * 13, 172, 768, false, 1);
                        }
                    }
                }
                if (pressedKeys != 0) {
                    menuStep = 44;
                }
                if (GameWorld.isKeyPressed(1048576)) {
                    screenState = 3;
                    GameWorld.selectMenu(3, 0);
                    menuStep = 0;
                }
                GameWorld.drawSoftKeys(true, 93, 255);
                break;
            }
            case 8: {
                GameWorld.drawMenuHeader(0);
                titleId = 141;
                if (menuStep >= 0) {
                    GameWorld.drawText(strings[52], 5, 52, 176, 256, false, 0);
                    GameWorld.drawText((menuStep > 0 ? percent : GameWorld.scaleValue(percent, stepPhase, 10)) + "%", 0, 52, 171, 768, false, 1);
                }
                if (menuStep >= 1) {
                    GameWorld.drawText(strings[53], 5, 67, 176, 256, false, 0);
                    GameWorld.drawText("" + (GameActor.healthValue == 300 ? 1 : 0) + " * " + SpriteTable.upgradeStats[difficulty * 7 + 5], 0, 67, 171, 768, false, 1);
                }
                if (menuStep >= 2) {
                    GameWorld.drawText(strings[54], 5, 82, 176, 256, false, 0);
                    GameWorld.drawText("" + (menuStep > 2 ? scoreAux3 : GameWorld.scaleValue(scoreAux3, stepPhase, 5)) + " * " + SpriteTable.upgradeStats[difficulty * 7 + 4], 0, 82, 171, 768, false, 1);
                }
                if (menuStep >= 3) {
                    GameWorld.drawText(strings[55], 5, 97, 176, 256, false, 0);
                    GameWorld.drawText("" + (menuStep > 3 ? scoreAux2 : GameWorld.scaleValue(scoreAux2, stepPhase, 10)) + " * " + SpriteTable.upgradeStats[difficulty * 7 + 3], 0, 97, 171, 768, false, 1);
                }
                if (menuStep >= 4) {
                    GameWorld.drawText(strings[56], 5, 112, 176, 256, false, 0);
                    GameWorld.drawText("" + (menuStep > 4 ? scoreAux1 : GameWorld.scaleValue(scoreAux1, stepPhase, 5)) + " * " + SpriteTable.upgradeStats[difficulty * 7 + 2], 0, 112, 171, 768, false, 1);
                }
                if (menuStep >= 5) {
                    GameWorld.drawText(strings[58], 5, 127, 176, 256, false, 0);
                    GameWorld.drawText("" + (menuStep > 5 ? scoreBase : GameWorld.scaleValue(scoreBase, stepPhase, 10)), 0, 127, 171, 768, false, 1);
                }
                if (menuStep >= 6) {
                    GameWorld.drawText(strings[57], 5, 160, 176, 256, false, 0);
                    GameWorld.drawAnimFrame(28, rankIndex, frameCounter, 155, 160);
                }
                if (menuStep >= 7) {
                    GameWorld.drawText(strings[59], 25, 180, 176, 256, false, 0);
                    GameWorld.drawText("" + (menuStep > 7 ? scoreTotal : GameWorld.scaleValue(scoreTotal, stepPhase, 10)), 0, 180, 151, 768, false, 1);
                }
                GameWorld.drawAnimFrame(28, 11, 0L, 0, 145);
                if (stepPhase++ == 10) {
                    stepPhase = 0;
                    ++menuStep;
                    ignoreKeys = false;
                }
                if (menuStep > 7) {
                    slowFrames = true;
                }
                if (GameWorld.isKeyPressed(2105360) && menuStep > 7) {
                    menuStep = 0;
                    stepPhase = 0;
                    if (GameWorld.unlockNextLevel()) {
                        stage = 0;
                        GameWorld.clearInput();
                        screenState = 18;
                        GameWorld.requestSound(5);
                        menuStep = 0;
                    } else {
                        screenState = 16;
                        boolean found = false;
                        while (!found) {
                            stage = (stage + 1) % 6;
                            int row = stageSaveRows[stage];
                            int bit = stageSaveBits[stage];
                            if ((playerSave[row] & 0x20) == 0) {
                                stage = -1;
                                continue;
                            }
                            if ((playerSave[row] & 1 << bit) == 0) {
                                found = true;
                            }
                        }
                        menuStep = 6;
                    }
                    GameWorld.loadRecordStore(true);
                    GameWorld.collectGarbage();
                    pressedKeys = 0;
                    heldKeys = 0;
                    keyPressedBits = 0;
                    keyReleasedBits = 0;
                } else if (GameWorld.isKeyPressed(2105360) && menuStep <= 7) {
                    menuStep = 8;
                    pressedKeys = 0;
                    keyPressedBits = 0;
                }
                GameWorld.drawSoftKeys(true, 255, 94);
                break;
            }
            case 6: {
                if (needRedraw) {
                    needRedraw = false;
                    GameWorld.drawWorld(false);
                    GameWorld.drawBackdrop(0);
                }
                GameWorld.drawMenuHeader(1);
                if (gameOver) {
                    GameWorld.fillRectWithBorder(0, 0xFFFFFF, 0, 40, 176, 130);
                    graphics.setColor(0xFFFFFF);
                    if (frameCounter % 6L < 3L) {
                        GameWorld.drawText(strings[62], 0, 50, 176, 512, false, 1);
                    }
                    int total = 0;
                    for (int i = 0; i < 9; ++i) {
                        total += GameWorld.readIntBE(playerSave, 17 + i * 4);
                    }
                    GameWorld.drawText(strings[58] + "  " + total, 0, 75, 176, 512, false, 0);
                    GameWorld.drawText(strings[57] + "  " + rankPosition, 0, 90, 176, 512, false, 0);
                    GameWorld.drawText(strings[63], 0, 110, 176, 512, false, 0);
                    GameWorld.drawNameEntry();
                    return;
                }
                if (player.health <= 0 && continues != 0) {
                    if (menuStep >= 0) {
                        GameWorld.drawSoftKeys(true, 95, 94);
                    } else {
                        GameWorld.drawSoftKeys(true, 93, 94);
                    }
                    GameWorld.fillRectWithBorder(0, 0xFFFFFF, 0, 67, 176, 72);
                    GameWorld.drawText(menuStep >= 0 ? strings[46] : strings[47], 0, 70, 176, 512, false, 0);
                    GameWorld.drawText(menuStep >= 0 ? strings[48] : strings[49], 0, 84, 176, 512, false, 1);
                    if (menuStep >= 0) {
                        GameWorld.drawText(continues > 0 ? "" + continues : strings[50], 0, 97, 176, 512, false, 1);
                    }
                    GameWorld.drawText(strings[58] + "  " + scoreTotal, 0, 125, 176, 512, false, 0);
                    if (GameWorld.isKeyPressed(2105360)) {
                        GameWorld.clearStageScores();
                        if (menuStep >= 0) {
                            GameWorld.enterLevel(true);
                            screenState = 5;
                            GameWorld.requestStop();
                        } else {
                            GameWorld.resetGame();
                            GameWorld.loadSplash(false);
                            GameActor.bombs = 0;
                            screenState = 16;
                            menuStep = 6;
                        }
                        if (continues < 0) {
                            continues = -1;
                        }
                        break;
                    }
                    if (GameWorld.isKeyPressed(1048576)) {
                        menuStep = menuStep >= 0 ? -1 : 0;
                    }
                    break;
                }
                if (menuStep++ < 10) {
                    GameWorld.fillRectWithBorder(0, 0xFFFFFF, 0, 90, 176, 28);
                    if (continues == 0) {
                        GameWorld.drawText(strings[43], 0, 98, 176, 512, false, 1);
                    } else {
                        GameWorld.drawText(strings[100] + (stage + 1) + " " + strings[64], 0, 98, 176, 512, false, 1);
                    }
                    comboCounter = 0;
                    break;
                }
                GameWorld.resetGame();
                GameWorld.loadSplash(false);
                if (continues == 0) {
                    stage = 0;
                    screenState = 3;
                    GameWorld.resetSave();
                    GameWorld.selectMenu(3, 0);
                } else {
                    menuStep = 0;
                    scoreAux3 = lives;
                    screenState = 8;
                    slowFrames = false;
                    ignoreKeys = true;
                }
                pressedKeys = 0;
                keyState = 0;
                heldKeys = 0;
                keyReleasedBits = 0;
                GameWorld.clearInput();
                break;
            }
            case 12: {
                int firstY;
                int secondY;
                int thirdY;
                int fourthY;
                int align;
                int left;
                if (inMenuMode) {
                    if (needRedraw) {
                        needRedraw = false;
                        GameWorld.drawWorld(false);
                        GameWorld.drawBackdrop(0);
                    }
                    GameWorld.drawMenuHeader(1);
                    titleId = -1;
                    firstY = 58;
                    secondY = 83;
                    thirdY = 108;
                    fourthY = 133;
                    align = 256;
                    left = 5;
                    GameWorld.fillRectWithBorder(0, 0xFFFFFF, 0, 48, 176, 106);
                } else {
                    GameWorld.drawMenuHeader(0);
                    titleId = 655360;
                    firstY = 70;
                    secondY = 95;
                    thirdY = 120;
                    fourthY = 145;
                    align = 512;
                    left = 0;
                }
                GameWorld.drawText(strings[178], left, firstY, 176 - left, align, false, 0);
                GameWorld.drawText(strings[179], left, secondY, 176 - left, align, false, 0);
                GameWorld.drawText(strings[180], left, thirdY, 176 - left, align, false, 0);
                GameWorld.drawText(strings[181], left, fourthY, 176 - left, align, false, 0);
                if (GameWorld.isKeyPressed(1048576)) {
                    screenState = 3;
                    if (inMenuMode) {
                        GameWorld.selectMenu(15, 0);
                        needRedraw = true;
                    } else {
                        GameWorld.selectMenu(3, 0);
                        needRedraw = false;
                    }
                }
                GameWorld.drawSoftKeys(true, 93, 255);
                break;
            }
            default: {
                break;
            }
        }
        if (titleId != -1) {
            GameWorld.setClipRect(graphics, 0, 0, 176, 204);
            GameWorld.drawText(titleId >= 65536 ? strings[(titleId >> 16) + 188] : strings[titleId], 0, 15, 176, 512, false, 1);
        }
    }

    private static void resetSetup() {
        if (animations[slotIds[slotLevel]] == null) {
            animations[slotIds[slotLevel]] = new Sprite(slotIds[slotLevel]);
            animations[slotIds[slotLevel]].renderFrames(0, 0, -1, -1, true);
        }
        GameActor.bombs = 0;
        continues = SpriteTable.continueCounts[difficulty];
        lives = 2;
        stage = 0;
        screenState = 4;
        needRedraw = true;
        menuStep = 0;
        for (int i = 0; i < 6; ++i) {
            playerSave[11 + i] = (byte)nameBuf[i];
        }
        GameWorld.loadRecordStore(true);
    }

    public static void drawBackdrop(int top) {
        if (top != 0 && textFrameDelay != 0 && !needRedraw) {
            return;
        }
        hudDirty = true;
        GameWorld.setClipRect(graphics, 0, 0, 176, 204);
        if (top == 0) {
            for (int col = 0; col < 22; ++col) {
                for (int row = 0; row < 26; ++row) {
                    animations[16].drawSprite(graphics, 98, col * 8, top + row * 8, 0, 0, 0);
                }
            }
        } else {
            GameWorld.fillRectWithBorder(0, -1, 0, top, 176, 56);
        }
    }

    private static void drawWorld(boolean live) {
        Graphics g = graphics;
        if (flashActive) {
            tileSheetCur = (flashTicks & 1) == 0 ? frameImageB : frameImageA;
            fullRedraw = true;
            --flashTicks;
            if (flashTicks == 0) {
                flashActive = false;
                tileSheetCur = frameImageB;
            }
        }
        if (shakeCounter < 0 && flashCounter >= 0 && flashCounter-- % 2 == 0 && live) {
            GameWorld.fillRectWithBorder(0xFFFFFF, -1, 0, 0, 176, 192);
        } else {
            int viewY = cameraY >> 8;
            if (shakeCounter >= 0 && live) {
                viewY += shakeCounter % 2 == 0 ? -3 : 3;
                --shakeCounter;
            }
            GameWorld.updateCamera(cameraX >> 8, viewY);
        }
        GameWorld.setClipRect(g, 0, 0, 176, 192);
        for (int layer = 0; layer < spriteLayers.length; ++layer) {
            for (int i = 0; i < layerCounts[layer]; ++i) {
                sprites[spriteLayers[layer][i]].render(g, live);
            }
        }
        if (GameActor.cutscene) {
            GameWorld.setClipRect(graphics, 0, 0, 176, 204);
            GameWorld.drawAnimFrame(19, 3, frameCounter, 60, 0);
            GameWorld.drawAnimFrame(19, 4, frameCounter, 60, 192);
        }
        GameWorld.drawHud();
        if (lives < 0) {
            GameWorld.drawMenuHeader(1);
        }
        if (comboCounter > 0) {
            int barHeight = comboCounter * 4;
            int shakeOffset = 0;
            if (shakeCounter >= 0 && live) {
                shakeOffset = shakeCounter % 2 == 0 ? 2 : -2;
            }
            GameWorld.fillRectWithBorder(0, -1, 0, 0, 176, barHeight - shakeOffset);
            GameWorld.fillRectWithBorder(0, -1, 0, 204 - barHeight - shakeOffset, 176, 192);
            if (comboCounter == 5 && !player.removed && live) {
                GameWorld.drawSoftKeys(true, 100, 255);
            }
        }
    }

    private static void drawAnimFrame(int spriteId, int part, long time, int x, int y) {
        if (animations[spriteId] != null) {
            animations[spriteId].drawPart(graphics, part, (int)(time % (long)animations[spriteId].getTagValue(part)), x, y, 0, 0, 0);
        }
    }

    private static void drawLevelMenu(int unlockedCount) {
        int y = 53;
        for (int level = 0; level < 6; ++level) {
            if (stage == level) {
                GameWorld.drawText(strings[100] + (level + 1), 0, y, 176, 512, false, frameCounter % 10L < 5L ? 1 : 0);
            } else {
                GameWorld.drawText(strings[100] + (level + 1), 0, y, 176, 512, false, 0);
            }
            y += 14;
        }
        GameWorld.drawAnimFrame(28, 11, 0L, 0, 142);
        if (unlockedCount != 0) {
            GameWorld.drawBarPair(21, 145, 143);
        }
        int nameIndex = stage;
        if (stage >= 2) {
            ++nameIndex;
        }
        if (stage >= 4) {
            nameIndex += 2;
        }
        GameWorld.drawText(strings[132 + nameIndex], 0, 144, 176, 512, false, 1);
        char[] marks = new char[stageSaveRows[stage] + 1];
        for (int i = 0; i < stageSaveRows[stage] + 1; ++i) {
            marks[i] = '{';
        }
        GameWorld.drawText(new String(marks), 0, 159, 176, 512, false, 0);
        cooldown = 0;
    }

    private static void updateIntroScene() {
        int textId = 183;
        boolean followPlayer = false;
        switch (endingStep) {
            case 0: {
                player = new GameActor();
                player.kind = slotIds[slotLevel];
                player.setAction(0);
                player.localX = 22784;
                player.localY = 26112;
                cursorSprite = new GameActor();
                cursorSprite.kind = 35;
                cursorSprite.localX = -45056;
                cursorSprite.localY = -49152;
                endingStep = 1;
                idleTicks = 0;
                break;
            }
            case 1: {
                textId = 183;
                cursorSprite.kind = 35;
                player.setAction(player.readTutorialInput(false));
                if (GameWorld.isKeyPressed(87055)) {
                    ++idleTicks;
                }
                break;
            }
            case 2: {
                textId = 184;
                player.setAction(player.readTutorialInput(false));
                if (cursorSprite.kind != 7) {
                    cursorSprite.kind = 7;
                    cursorSprite.setAction(slotTable[slotLevel]);
                    cursorSprite.animDone = true;
                    player.attackTimer = 0;
                }
                if (GameWorld.isKeyPressed(8208) && cursorSprite.animDone) {
                    cursorSprite.action = -1;
                    cursorSprite.setAction(slotTable[slotLevel]);
                    ++idleTicks;
                }
                followPlayer = true;
                if (cursorSprite.animDone) {
                    followPlayer = false;
                    cursorSprite.localX = -45056;
                    cursorSprite.localY = -49152;
                }
                break;
            }
            case 3: {
                textId = 185;
                if (cursorSprite.kind != 22) {
                    cursorSprite.kind = 22;
                    cursorSprite.setAction(29);
                    cursorSprite.animDone = true;
                }
                if (GameWorld.isKeyPressed(256) && cursorSprite.animDone) {
                    cursorSprite.action = -1;
                    cursorSprite.setAction(17);
                    cursorSprite.localX = 22784;
                    cursorSprite.localY = 26112;
                    ++idleTicks;
                }
                if (cursorSprite.animDone) {
                    cursorSprite.localX = -45056;
                    cursorSprite.localY = -49152;
                }
                player.setAction(player.readTutorialInput(false));
                break;
            }
            default: {
                break;
            }
        }
        if (player.localX + player.bounds[2] + 5632 > 45056) {
            player.localX = 45056 - player.bounds[2] - 5632;
        } else if (player.localX + player.bounds[0] - 5632 < 0) {
            player.localX = 0 - player.bounds[0] + 5632;
        }
        if (player.localY + player.bounds[3] + 1536 + 1536 > 39936) {
            player.localY = 39936 - player.bounds[3] - 1536 - 1536;
        } else if (player.localY + player.bounds[1] - 1536 < 10240) {
            player.localY = 10240 - player.bounds[1] + 1536;
        }
        GameWorld.setClipRect(graphics, 0, 40, 176, 116);
        player.render(graphics, true);
        if (followPlayer) {
            cursorSprite.localX = player.localX;
            cursorSprite.localY = player.localY;
        }
        cursorSprite.render(graphics, true);
        GameWorld.setClipRect(graphics, 0, 0, 176, 204);
        GameWorld.drawText(strings[textId], 0, 165, 176, 512, false, 0);
    }

    private static void drawTextScroll(boolean intro) {
        int stopY;
        if (intro) {
            GameWorld.setClipRect(graphics, 0, 45, 176, 140);
            stopY = 26112;
        } else {
            GameWorld.setClipRect(graphics, 0, 110, 176, 84);
            stopY = 40960;
        }
        scrollY -= 512;
        for (int line = 0; line < 6; ++line) {
            int y;
            if ((y = scrollY + line * 30720) < 52224 && line == 0) {
                GameWorld.drawText(strings[172], scrollX, y >> 8, 176, 512, false, 0);
                GameWorld.drawText(strings[171] + GloftAS44.version, scrollX, (y >> 8) + lineHeight, 176, 512, false, 1);
                GameWorld.drawText(strings[173], scrollX, (y >> 8) + lineHeight * 3, 176, 512, false, 0);
            } else if (y < 52224 && line < 5) {
                GameWorld.drawText(strings[172 + line + 1], scrollX, y >> 8, 176, 512, false, 0);
            } else if (line == 5 && y < 52224) {
                int lastY;
                if ((lastY = y + 30720) < stopY) {
                    lastY = stopY;
                    ++scrollCount;
                }
                if (scrollCount < 50) {
                    GameWorld.drawText(strings[67], scrollX, lastY >> 8, 176, 512, false, 1);
                } else {
                    ++menuStep;
                }
            }
        }
        GameWorld.setClipRect(graphics, 0, 0, 176, 204);
    }

    private static void drawDialog() {
        if ((pressedKeys & 0x202010) != 0) {
            textFrameDelay = 30;
        }
        if (textFrameDelay >= 30) {
            textFrameDelay = 0;
            if (textFinished) {
                if (textIndex == textCount - 1) {
                    textDone = true;
                    needRedraw = true;
                    textBusy = false;
                    textCursor = 0;
                    textEnd = 0;
                    textFinished = false;
                    return;
                }
                if (textSwapFlag) {
                    scrollToLeft = true;
                    scrollToRight = false;
                } else {
                    scrollToRight = true;
                    scrollToLeft = false;
                }
                scrollText = strings[textBase + textIndex].substring(textCursor, textEnd);
                textSwapFlag = !textSwapFlag;
                textFinished = false;
                ++textIndex;
                textCursor = 0;
                textEnd = 0;
            } else {
                textCursor = textEnd;
            }
        }
        int boxY = 110;
        if (textCount == 1) {
            boxY = 40;
        }
        if (textSwapFlag || scrollToLeft) {
            GameWorld.fillRectWithBorder(0, 0xFFFFFF, 0, boxY, 176, 56);
            if (portraitImage != null) {
                graphics.drawImage(portraitImage, portraitX + 0, boxY - 10 + 8, 20);
                if (portraitX == 7) {
                    if (!scrollToLeft) {
                        GameWorld.drawText(strings[textBase + textIndex], 65, boxY + 5, 108, 256, true, 0);
                    } else {
                        GameWorld.drawText(scrollText, 65, boxY + 5, 108, 256, false, 0);
                    }
                }
                if (portraitX > 7) {
                    portraitX -= 30;
                    if (portraitX < 7) {
                        portraitX = 7;
                    }
                    --textFrameDelay;
                }
            }
        }
        if (!textSwapFlag || scrollToRight) {
            GameWorld.fillRectWithBorder(0, 0xFFFFFF, 0, 40, 176, 56);
            if (portraitImageAlt != null) {
                graphics.drawImage(portraitImageAlt, portraitXAlt + 0, 38, 20);
                if (portraitXAlt == 115) {
                    if (!scrollToRight) {
                        GameWorld.drawText(strings[textBase + textIndex], 4, 45, 108, 256, true, 0);
                    } else {
                        GameWorld.drawText(scrollText, 4, 45, 108, 256, false, 0);
                    }
                }
                if (portraitXAlt < 115) {
                    portraitXAlt += 30;
                    if (portraitXAlt > 115) {
                        portraitXAlt = 115;
                    }
                    --textFrameDelay;
                }
            }
        }
        ++textFrameDelay;
        GameWorld.setClipRect(graphics, 0, 0, 176, 204);
        GameWorld.drawText(strings[42], -1, 193, 176, 768, false, 1);
        GameWorld.drawText(strings[191], 0, 193, 176, 256, false, 1);
    }

    private static void drawProgressBar(int step, int totalSteps) {
        GameWorld.drawText(strings[84], 0, 162, 176, 512, false, 1);
        GameWorld.fillRectWithBorder(6314834, -1, 0, 179, 176, 14);
        int filled = step * 15 / totalSteps;
        for (int i = 0; i < 15; ++i) {
            animations[16].drawSprite(graphics, 96, 13 + i * 10, 182, 0, 0, 0);
            if (i < filled) {
                animations[16].drawSprite(graphics, 97, 13 + i * 10, 182, 0, 0, 0);
            }
        }
    }

    private static void drawHud() {
        if (lastLivesShown != lives || barAnimating || hudDirty) {
            GameWorld.setClipRect(graphics, 0, 192, 176, 12);
            hudDirty = true;
            animations[12].drawSprite(graphics, 0, 50, 192, 0, 0, 0);
            animations[12].drawSprite(graphics, 5, 50, 192, 0, 0, 0);
            animations[12].drawSprite(graphics, 4, 72, 192, 0, 0, 0);
            for (int i = 0; i <= lives; ++i) {
                animations[12].drawSprite(graphics, 1, 3 + i * 10, 192, 0, 0, 0);
            }
            if (lastLivesShown != lives) {
                barAnimating = true;
                barMax = Math.max(lastLivesShown, lives);
                barDelay = lastLivesShown > lives ? 9 : 8;
                lastLivesShown = lives;
                barFrame = 0;
            }
            if (barAnimating) {
                int barX = 3 + barMax * 10;
                GameWorld.drawAnimFrame(12, 2, barFrame, barX, 192);
                if (barFrame++ >= barDelay) {
                    barFrame = 0;
                    barAnimating = false;
                }
            }
        }
        if (GameActor.healthValue < 300) {
            if (hudDirty) {
                GameWorld.setClipRect(graphics, 0, 192, 176, 12);
                animations[12].drawSprite(graphics, 5, 50, 192, 0, 0, 0);
            }
            GameWorld.setClipRect(graphics, 109, 192, 58, 9);
            if (GameActor.healthValue < 5) {
                GameWorld.setClipRect(graphics, 0, 192, 176, 12);
                animations[12].drawSprite(graphics, 5, 50, 192, 0, 0, 0);
                GameWorld.setClipRect(graphics, 109, 192, 58, 9);
                animations[12].drawSprite(graphics, 4, 72 + GameActor.healthValue * 13, 192, 0, 0, 0);
            } else if (GameActor.healthValue == 5) {
                GameWorld.drawColorBands(healthBarBg, 109, 194, 167, 194);
            } else if (GameActor.healthValue << 8 < 75520) {
                int barWidth = (GameActor.healthValue - 10 << 16) / 1280 >> 8;
                if (hudDirty) {
                    GameWorld.drawColorBands(healthBarBg, 109, 194, 167, 194);
                }
                GameWorld.drawColorBands(healthBarFg, 109, 194, 109 + barWidth, 194);
            } else {
                GameWorld.setClipRect(graphics, 0, 192, 176, 12);
                animations[12].drawSprite(graphics, 5, 50, 192, 0, 0, 0);
                GameWorld.setClipRect(graphics, 109, 192, 58, 9);
                animations[12].drawSprite(graphics, 4, 20 + (GameActor.healthValue - 300 + 5) * 13, 192, 0, 0, 0);
            }
        }
        hudDirty = false;
        if (pendingHit > 0) {
            --pendingHit;
            if (pendingHit == 1) {
                hudDirty = true;
            } else if (pendingHit == 2) {
                GameWorld.fillRectWithBorder(0xFFFFFF, -1, 48, 194, 50, 8);
            }
        }
        if (pendingBlink > 0) {
            --pendingBlink;
            if (pendingBlink % 2 != 0) {
                GameWorld.fillRectWithBorder(0xFFFFFF, -1, 109, 192, 58, 9);
                hudDirty = true;
            }
        }
    }

    private static void resetGame() {
        sceneData = null;
        sceneLayers = null;
        spriteFlags = null;
        spriteBounds = null;
        spriteOrder = null;
        sprites = null;
        spriteUsed = null;
        camStart = null;
        checkpointData = null;
        playerSlot = 0;
        spriteCount = 0;
        bossSlotA = 0;
        bossSlotB = 0;
        layerIndex = 0;
        ghostSlot = 0;
        rewardCount = 0;
        extraSlotA = 0;
        extraSlotB = 0;
        firstDynamicSlot = 0;
        activeEnd = 0;
        spriteWriteIndex = 0;
        visibleEnd = 0;
        drawEnd = 0;
        flashCounter = -1;
        shakeCounter = -1;
        tickCounter = 0;
        pendingCount = 0;
        pendingHit = 0;
        pendingBlink = 0;
        GameWorld.resetSpriteSlotsAll();
        bufferImage = null;
        bufferGraphics = null;
        tileMap = null;
        frameImageA = null;
        frameImageB = null;
        tileSheet = null;
        tileSheetCur = null;
        GameActor.scratch = null;
        GameActor.current = null;
        spriteLayers = null;
        player = null;
        boss = null;
        spriteChunks = null;
        chunkCount = 0;
        chunkLoaded = null;
        playerSprite = null;
        frameCounter = 0L;
        portraitImage = null;
        portraitImageAlt = null;
        soundsLoaded = false;
        GameWorld.collectGarbage();
    }

    private static void releaseSprite(int id) {
        if (animations[id] != null) {
            animations[id].release();
        }
        animations[id] = null;
    }

    private static void loadSplash(boolean full) {
        splashLoading = true;
        if (!full) {
            splashMode = 1;
        } else {
            try {
                splashImageBig = Image.createImage("/splash.png");
            }
            catch (Exception exception) {
                // ignored
            }
        }
        animations[28] = new Sprite(28);
        animations[28].renderFrames(0, 0, -1, -1, true);
        splashLoading = false;
        GameWorld.loadSounds(-2);
    }

    private static void loadNextAsset() {
        if (loadIndex < stageSprites[stage].length) {
            int entry = stageSprites[stage][loadIndex];
            if (animations[entry & 0xFF] == null) {
                animations[entry & 0xFF] = new Sprite(entry & 0xFF);
                if ((entry & 0xFF) == 15 && stage > 1) {
                    animations[15].renderFrames(stage == 3 ? 2 : 3, 0, -1, -1, false);
                    animations[15].renderFrames(0, 0, -2, stage == 3 ? 2 : 3, false);
                } else {
                    animations[entry & 0xFF].renderFrames(0, 0, -1, -1, false);
                }
            } else {
                animations[entry & 0xFF].renderFrames(1, (entry & 0xFF00) >> 8, (byte)((entry & 0xFF0000) >> 16), 0, false);
            }
            ++loadIndex;
            return;
        }
        loadIndex = 0;
        ++menuStep;
        --stepCounter;
    }

    private static void resetSpriteSlotsAll() {
        loadIndex = 0;
        while (loadIndex < animations.length) {
            if (loadIndex != 22 && loadIndex != 7 && loadIndex != 16) {
                GameWorld.releaseSprite(loadIndex);
            }
            ++loadIndex;
        }
        loadIndex = 0;
    }

    private static void unloadLevelAssets() {
        loadIndex = 0;
        while (loadIndex < stageSprites[stage].length) {
            int id;
            if ((id = stageSprites[stage][loadIndex] & 0xFF) != 15 && id != 25 && id != 26) {
                animations[id].clearPixels();
            }
            ++loadIndex;
        }
    }

    public static void releaseStage() {
        if (stage == 1) {
            GameWorld.releaseSprite(17);
            GameWorld.releaseSprite(9);
            GameWorld.releaseSprite(11);
            GameWorld.releaseSprite(13);
            GameWorld.releaseSprite(23);
            GameWorld.releaseSprite(14);
        } else if (stage == 2) {
            GameWorld.releaseSprite(17);
            GameWorld.releaseSprite(6);
            GameWorld.releaseSprite(24);
            GameWorld.releaseSprite(27);
            GameWorld.releaseSprite(20);
            GameWorld.releaseSprite(31);
            GameWorld.releaseSprite(10);
            GameWorld.releaseSprite(32);
        } else if (stage == 5) {
            GameWorld.releaseSprite(15);
            GameWorld.releaseSprite(6);
            GameWorld.releaseSprite(17);
            GameWorld.releaseSprite(11);
            GameWorld.releaseSprite(13);
            GameWorld.releaseSprite(32);
            GameWorld.releaseSprite(24);
            GameWorld.releaseSprite(34);
        }
        GameWorld.collectGarbage();
    }

    private static void yieldThreads(int count) {
        for (int i = 0; i < count; ++i) {
            Thread.yield();
        }
    }

    private static void runLoadPhase() {
        if (!textReady) {
            stepPhase = 5;
            return;
        }
        if (stage == 1) {
            try {
                if (stepPhase == 0) {
                    tileSheet = null;
                    tileSheetCur = null;
                    GameWorld.collectGarbage();
                } else if (stepPhase == 1) {
                    GameWorld.yieldThreads(200);
                    tileSheet = frameImageA;
                    GameWorld.collectGarbage();
                } else if (stepPhase == 2) {
                    GameWorld.yieldThreads(200);
                    tileSheetCur = frameImageA;
                    GameWorld.yieldThreads(200);
                    GameWorld.collectGarbage();
                } else if (stepPhase == 3) {
                    animations[21] = new Sprite(21);
                    animations[21].renderFrames(0, 0, -1, -1, true);
                    GameWorld.yieldThreads(200);
                    GameWorld.collectGarbage();
                } else if (stepPhase == 4) {
                    animations[15].renderFrames(1, 0, 6, 0, true);
                    GameWorld.yieldThreads(200);
                    GameWorld.collectGarbage();
                }
                ++stepPhase;
            }
            catch (Exception exception) {
                // ignored
            }
        } else if (stage == 2) {
            stepPhase = 5;
            animations[25].renderFrames(1, 0, -1, 0, false);
            animations[25].renderFrames(2, 0, -1, 0, false);
            animations[25].renderFrames(3, 0, -1, 0, true);
            GameWorld.collectGarbage();
            animations[26].renderFrames(1, 0, -1, 0, false);
            animations[26].renderFrames(2, 0, -1, 0, false);
            animations[26].renderFrames(3, 0, -1, 0, true);
        } else if (stage == 5) {
            if (stepPhase == 0) {
                animations[35] = new Sprite(35);
                ++stepPhase;
            } else if (stepPhase == 1) {
                animations[35].renderFrames(0, 0, -1, -1, false);
                ++stepPhase;
            } else if (stepPhase == 2) {
                animations[35].renderFrames(1, 0, -1, 0, true);
                stepPhase = 5;
            }
        }
        GameWorld.collectGarbage();
    }

    public static void collectGarbage() {
        System.gc();
        Thread.yield();
    }

    private static void enterLevel(boolean restart) {
        mainLoopEnabled = true;
        textCursor = 0;
        textEnd = 0;
        textFinished = false;
        int checkpoint;
        if (!restart) {
            entryBombs = GameActor.bombs;
            entryLives = lives;
            spriteLayers = new int[7][70];
            checkpoint = GameActor.stage;
            playerSprite.posX = camStart[checkpoint * 2];
            playerSprite.posY = camStart[checkpoint * 2 + 1];
            cameraX = playerSprite.posX - GameActor.SCREEN_CENTER_X;
            cameraY = playerSprite.posY - GameActor.SCREEN_CENTER_Y;
            GameActor.velX = checkpointData[checkpoint * 11 + 9 - 1] << 5;
            GameActor.velY = checkpointData[checkpoint * 11 + 7 - 1] << 5;
            GameActor.savedStage = GameActor.stage;
            GameActor.savedVy = GameActor.velY;
            GameActor.savedVx = GameActor.velX;
            player.applyOffset(false);
            player.engaged = false;
            player.started = true;
            player.kind = slotIds[slotLevel];
            player.redrawBuffer();
            GameActor.savedBombs = GameActor.bombs;
            sprites[bossSlotA].setAction((slotLevel + 1) % 3);
            sprites[bossSlotB].setAction((slotLevel + 2) % 3);
            rankIndex = 0;
            targetPercent = 0;
            pendingReset = false;
        } else {
            GameActor.stage = GameActor.savedStage;
            checkpoint = GameActor.stage;
            playerSprite.posX = camStart[checkpoint * 2];
            playerSprite.posY = camStart[checkpoint * 2 + 1];
            cameraX = playerSprite.posX - GameActor.SCREEN_CENTER_X;
            cameraY = playerSprite.posY - GameActor.SCREEN_CENTER_Y;
            GameActor.velY = GameActor.savedVy;
            GameActor.velX = GameActor.savedVx;
            targetPercent = rankIndex;
            player.health = SpriteTable.healthTable[5];
            GameActor.bombs = GameActor.savedBombs;
            sprites[bossSlotA].phase = -1;
            sprites[bossSlotB].phase = -1;
            sprites[firstActiveSlot + 1].sticky = false;
            for (int i = 0; i < spriteTotal; ++i) {
                spriteFlags[i] &= 0xF0;
            }
            for (int i = 0; i < spriteUsed.length; ++i) {
                spriteUsed[i] = 0;
            }
            pendingReset = true;
            if (frameImageA != null) {
                tileSheetCur = frameImageA;
            }
        }
        spriteCount = sprites.length;
        hudDirty = true;
        fullRedraw = true;
        lastLivesShown = lives;
        barAnimating = false;
        scrollOffsetY = 0;
        scrollOffsetX = 0;
        GameActor.cutscene = false;
        GameWorld.resetSpriteSlots();
        GameActor.resetGame();
        GameActor.underwater = (checkpointData[checkpoint * 11 + 11 - 1] & 0x10) != 0;
    }

    private static boolean isSpriteVisible(int index) {
        if (cameraY > spriteBounds[(index << 2) + 3]) {
            return false;
        }
        if (cameraY + 49152 < spriteBounds[(index << 2) + 1]) {
            return false;
        }
        if (cameraX > spriteBounds[(index << 2) + 2]) {
            return false;
        }
        if (cameraX + 45056 < spriteBounds[(index << 2) + 0]) {
            return false;
        }
        return true;
    }

    private static boolean isVisible(GameActor actor) {
        if (cameraY > actor.posY + (actor.params[3] << 8)) {
            return false;
        }
        if (cameraY + 49152 < actor.posY + (actor.params[1] << 8)) {
            return false;
        }
        if (cameraX > actor.posX + (actor.params[2] << 8)) {
            return false;
        }
        if (cameraX + 45056 < actor.posX + (actor.params[0] << 8)) {
            return false;
        }
        actor.moving = true;
        return true;
    }

    static int spawnSprite(int spriteIdx) {
        int slot;
        if ((slot = GameWorld.findFreeSlot(0)) == -1) {
            return -1;
        }
        sprites[slot].load(spriteIdx, sceneData);
        spriteUsed[slot] |= 0x80;
        if (sprites[slot].kind == 4 && sprites[slot].action == 1) {
            boss = sprites[slot];
            boss.initBuffers();
            return slot;
        }
        if (!sprites[slot].frozen) {
            GameWorld.releaseSlot(slot);
            return -1;
        }
        sprites[slot].posX = cameraX + sprites[slot].anchorX;
        sprites[slot].posY = cameraY + sprites[slot].anchorY;
        sprites[slot].applyOffset(false);
        GameWorld.linkChildSprites(slot);
        if (sprites[slot].kind == 23) {
            for (int i = 0; i <= 4; ++i) {
                if (sprites[slot].attrs[i + 4] != -1) {
                    int child = GameWorld.spawnSpriteAt(sprites[slot].attrs[i + 4] & 0xFF, 0);
                    if (child != -1) {
                        sprites[child].owner = sprites[slot];
                        sprites[child].health = 4 * SpriteTable.hitBase[difficulty] / 100;
                        sprites[child].frozen = true;
                    }
                    sprites[slot].attrs[i + 4] = (byte)child;
                }
            }
        }
        return slot;
    }

    static void spawnEffect(int sourceSlot, int effect) {
        if (spriteCount == activeEnd) {
            ++spriteCount;
        }
        --spriteCount;
        if ((effect & 0x7FFF0000) != 0) {
            sprites[spriteCount].kind = 22;
            sprites[spriteCount].group = sprites[sourceSlot].group;
        } else {
            sprites[spriteCount].kind = 7;
            sprites[spriteCount].group = 6;
        }
        sprites[spriteCount].effect = effect;
        sprites[spriteCount].removed = false;
        sprites[spriteCount].alive = false;
        sprites[spriteCount].persistent = false;
        sprites[spriteCount].blocking = false;
        sprites[spriteCount].flipped = false;
        sprites[spriteCount].pinned = false;
        sprites[spriteCount].moving = false;
        sprites[spriteCount].pendingFlip = false;
        sprites[spriteCount].attacking = false;
        sprites[spriteCount].engaged = true;
        sprites[spriteCount].started = false;
        sprites[spriteCount].owner = null;
        sprites[spriteCount].action = -1;
        sprites[spriteCount].moveIndex = -1;
        sprites[spriteCount].facing = 0;
        sprites[spriteCount].seq = -1;
        sprites[spriteCount].targetId = -1;
        sprites[spriteCount].params = effectParams;
        sprites[spriteCount].health = 0;
        sprites[spriteCount].flags = 0;
        sprites[spriteCount].velX2 = 0;
        sprites[spriteCount].velY2 = 0;
        sprites[spriteCount].frameCursor = 0;
        sprites[spriteCount].stepIndex = 0;
        sprites[spriteCount].pauseTicks = -1;
        GameActor.scratch = sprites[spriteCount];
    }

    private static void loadScene(int index) {
        try {
            GameWorld.openChunk("/scene.bin", index);
            sceneData = new byte[chunkLength];
            streamRef.readFully(sceneData);
            streamRef.skipBytes(GameWorld.readUShortBE(offsetsTable, 10) - GameWorld.readUShortBE(offsetsTable, stage * 2));
            chunkCount = streamRef.readShort();
            spriteChunks = new byte[chunkCount][];
            chunkLoaded = new boolean[chunkCount];
        }
        catch (Exception exception) {
            // ignored
        }
    }

    private static void loadLevel(int index) {
        try {
            GameWorld.loadScene(index);
            sprites = null;
            checkpointCount = 0;
            spriteTotal = GameWorld.readUShortBE(sceneData, 0);
            spriteFlags = new byte[spriteTotal];
            spriteBounds = new int[spriteTotal * 4];
            sceneLayers = new int[spriteTotal];
            sprites = new GameActor[96];
            spriteUsed = new byte[96];
            int offset = 2;
            GameActor actor = new GameActor();
            for (int i = 0; i < spriteTotal; ++i) {
                sceneLayers[i] = offset;
                actor.load(i, sceneData);
                int kind = actor.kind;
                if (actor.blocking) {
                    spriteFlags[i] |= 0x80;
                }
                if (actor.pinned) {
                    spriteFlags[i] |= 0x40;
                }
                if (actor.frozen) {
                    spriteFlags[i] |= 0x20;
                } else {
                    spriteFlags[i] |= 0x10;
                }
                spriteFlags[i] |= 1;
                if (!actor.frozen && !actor.blocking) {
                    spriteFlags[i] &= 0xFE;
                    spriteBounds[(i << 2) + 0] = actor.posX + (actor.params[0] << 8);
                    spriteBounds[(i << 2) + 1] = actor.posY + (actor.params[1] << 8);
                    spriteBounds[(i << 2) + 2] = actor.posX + (actor.params[2] << 8);
                    spriteBounds[(i << 2) + 3] = actor.posY + (actor.params[3] << 8);
                }
                switch (kind) {
                    case 0: {
                        playerSprite = actor;
                        sprites[0] = actor;
                        actor = new GameActor();
                        break;
                    }
                    case 1: {
                        ++checkpointCount;
                        break;
                    }
                    case 3: {
                        sprites[1] = actor;
                        actor = new GameActor();
                        break;
                    }
                    case 4: {
                        if (actor.action == 1 && chunkLoaded != null) {
                            chunkLoaded[actor.attrs[3]] = true;
                        }
                        break;
                    }
                    case 5: {
                        playerSlot = 2;
                        sprites[2] = actor;
                        player = actor;
                        actor = new GameActor();
                        break;
                    }
                    case 7: {
                        if (actor.blocking) {
                            sprites[3] = actor;
                            sprites[3].group = -1;
                            actor = new GameActor();
                        }
                        break;
                    }
                    case 10: {
                        if (bossSlotA == 0) {
                            bossSlotA = 4;
                            sprites[4] = actor;
                            sprites[4].isBoss = true;
                        } else {
                            bossSlotB = 5;
                            sprites[5] = actor;
                            sprites[5].isBoss = false;
                        }
                        actor = new GameActor();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                offset += 1 + sceneData[offset];
            }
            camStart = new int[checkpointCount * 2 + 2];
            checkpointData = new byte[checkpointCount * 11];
            actor.load(GameActor.stage, sceneData);
            for (int i = 0; i < checkpointCount + 1; ++i) {
                camStart[i * 2] = actor.posX;
                camStart[i * 2 + 1] = actor.posY;
                System.arraycopy(actor.attrs, 1, checkpointData, i * 11, 11);
                if (actor.targetId == -1) {
                    camStart[i * 2 + 2] = -1;
                    camStart[i * 2 + 3] = -1;
                    break;
                }
                actor.load(actor.targetId, sceneData);
            }
            GameActor.stage = 0;
            for (int i = 0; i < chunkCount; ++i) {
                short size = streamRef.readShort();
                if (chunkLoaded[i]) {
                    spriteChunks[i] = new byte[size];
                    streamRef.readFully(spriteChunks[i], 0, size);
                } else {
                    streamRef.skipBytes(size);
                }
            }
            chunkLoaded = null;
            GameWorld.closeAssetStream();
        }
        catch (Exception exception) {
            // ignored
        }
    }

    private static void loadStrings() {
        try {
            streamRef = GameWorld.openStream("/string.bin");
            int count = streamRef.readUnsignedShort();
            strings = new String[count - 1];
            for (int i = 0; i < count; ++i) {
                if (i > 206) {
                    strings[i - 1] = streamRef.readUTF();
                } else {
                    strings[i] = streamRef.readUTF();
                }
            }
            GameWorld.closeStream(streamRef);
            streamRef = null;
        }
        catch (Exception exception) {
            // ignored
        }
    }

    private static void initSprites() {
        spriteWriteIndex = 6;
        firstDynamicSlot = 6;
        activeEnd = 46;
        spriteCount = 96;
        for (int slot = firstDynamicSlot; slot < spriteCount; ++slot) {
            sprites[slot] = new GameActor();
        }
        GameWorld.resetSpriteSlots();
        spriteOrder = new int[96];
        for (int slot = firstActiveSlot; slot < firstDynamicSlot; ++slot) {
            spriteOrder[slot] = slot;
        }
    }

    private static void resetSpriteSlots() {
        for (int slot = 0; slot < firstDynamicSlot; ++slot) {
            sprites[slot].slot = slot;
        }
        for (int slot = firstDynamicSlot; slot < spriteCount; ++slot) {
            sprites[slot].params = new byte[4];
            sprites[slot].bounds = new int[4];
            if (slot >= activeEnd) {
                sprites[slot].attrs = new byte[10];
            }
            sprites[slot].kind = 7;
            sprites[slot].index = -1;
            sprites[slot].slot = slot;
            spriteUsed[slot] = 0;
        }
    }

    public static int spawnSpriteAt(int spriteIdx, int startSlot) {
        int slot;
        if ((slot = GameWorld.findFreeSlot(startSlot)) == -1) {
            return -1;
        }
        sprites[slot].load(spriteIdx, sceneData);
        spriteUsed[slot] |= 0x80;
        spriteFlags[spriteIdx] |= 1;
        GameWorld.linkChildSprites(slot);
        if (sprites[slot].kind == 2) {
            if (pendingReset) {
                sprites[slot].removed = true;
            } else if (!sprites[slot].started) {
                for (int i = 0; i < 4; ++i) {
                    if (sprites[slot].attrs[i] != -1) {
                        GameWorld.spawnSprite(sprites[slot].attrs[i] & 0xFF);
                    }
                }
            }
        } else if (sprites[slot].kind == 27) {
            if (sprites[slot].targetId != -1) {
                int child = GameWorld.spawnSpriteAt(sprites[slot].targetId, 0);
                if (child != -1) {
                    sprites[child].owner = sprites[slot];
                }
            }
        } else if (sprites[slot].kind == 25) {
            if (sprites[slot].attrs[1] != -1) {
                int child = GameWorld.spawnSpriteAt(sprites[slot].attrs[1] & 0xFF, 0);
                if (child != -1) {
                    sprites[child].owner = sprites[slot];
                }
                sprites[slot].attrs[1] = (byte)child;
            }
            for (int i = sprites[slot].attrs.length - 1; i >= 2; --i) {
                if (sprites[slot].attrs[i] != -1) {
                    int child = GameWorld.spawnSpriteAt(sprites[slot].attrs[i] & 0xFF, 0);
                    if (child != -1) {
                        sprites[child].owner = sprites[slot];
                    }
                    sprites[slot].attrs[i] = (byte)child;
                }
            }
        } else if (sprites[slot].kind == 14) {
            if (sprites[slot].targetId != -1) {
                if ((spriteFlags[sprites[slot].targetId] & 1) != 0) {
                    int other;
                    for (other = firstDynamicSlot; other < activeEnd; ++other) {
                        if (sprites[other].index == sprites[slot].targetId) {
                            sprites[slot].targetId = other;
                            break;
                        }
                    }
                    if (other == activeEnd) {
                        sprites[slot].targetId = -1;
                    }
                    return slot;
                }
                int child = GameWorld.spawnSpriteAt(sprites[slot].targetId, 0);
                sprites[slot].targetId = child;
            }
        } else if (sprites[slot].kind == 35) {
            for (int i = 3; i <= 5; ++i) {
                if (sprites[slot].attrs[i] != -1) {
                    int child = GameWorld.spawnSpriteAt(sprites[slot].attrs[i] & 0xFF, 0);
                    if (child != -1) {
                        sprites[child].owner = sprites[slot];
                        sprites[child].blocking = true;
                    }
                    sprites[slot].attrs[i] = (byte)child;
                }
            }
        }
        return slot;
    }

    private static void releaseSlot(int slot) {
        spriteUsed[slot] = 0;
    }

    private static int findFreeSlot(int startSlot) {
        int found = -1;
        for (int slot = startSlot == 0 ? firstDynamicSlot : startSlot; slot < activeEnd; ++slot) {
            if ((spriteUsed[slot] & 0x80) == 0) {
                found = slot;
                break;
            }
        }
        return found;
    }

    private static void linkChildSprites(int slot) {
        if (sprites[slot].pinned) {
            spriteFlags[sprites[slot].index] |= 8;
            GameActor link = sprites[slot];
            byte childCount = link.attrs[SpriteTable.childSlotIndex[link.kind]];
            int kind = link.kind;
            for (int i = 0; i < childCount; ++i) {
                int freeSlot;
                if ((freeSlot = GameWorld.findFreeSlot(0)) == -1) {
                    return;
                }
                spriteUsed[freeSlot] |= 0x80;
                link.targetId = freeSlot;
                GameActor child = link.copyTo(freeSlot);
                child.posX = link.posX + (child.attrs[SpriteTable.childSlotIndex[child.kind] + 1] << 8);
                child.posY = link.posY + (child.attrs[SpriteTable.childSlotIndex[child.kind] + 2] << 8);
                child.applyOffset(false);
                child.frozen = true;
                link = child;
                if (kind == 6 && SpriteTable.comboLimits[difficulty] > 0 && (i + 1) % (SpriteTable.comboLimits[difficulty] + 1) != 0) {
                    link.seq = -1;
                }
            }
        }
    }

    private static void loadTileset() {
        try {
            streamRef = GameWorld.openStream("" + Integer.toString(stage) + ".bin");
            tilesetId = streamRef.readUnsignedShort();
            tilesetIdAlt = streamRef.readUnsignedShort();
            tileMapCols = streamRef.readUnsignedShort();
            tileMapRows = streamRef.readUnsignedShort();
            tileWidthPx = tileMapCols << 4;
            tileHeightPx = tileMapRows << 4;
            tileMapBytes = tileWidthPx << 8;
            tileMap = new byte[tileMapCols * tileMapRows * 2];
            streamRef.readFully(tileMap);
            GameWorld.closeAssetStream();
            streamRef = null;
        }
        catch (Exception exception) {
            // ignored
        }
    }

    private static void loadAnimations() {
        try {
            streamRef = GameWorld.openStream(strings[22]);
            int count = streamRef.readUnsignedShort();
            offsetsTable = new byte[count * 2];
            streamRef.readFully(offsetsTable);
            int[] sizes = new int[count];
            chunkOffsets = new short[2048];
            chunkData = new byte[10240];
            chunkIndex = new short[count];
            chunkBytes = new byte[2048];
            chunkTotal = count;
            int offsetCount = count;
            int dataLength = 0;
            int bytesLength = 0;
            int previous = 0;
            for (int i = 0; i < count; ++i) {
                if (i > 0) {
                    previous = GameWorld.readUShortBE(offsetsTable, (i - 1) * 2);
                }
                sizes[i] = GameWorld.readUShortBE(offsetsTable, i * 2) - previous;
            }
            for (int i = 0; i < count; ++i) {
                chunkOffsets[i] = (short)offsetCount;
                byte[] block = new byte[sizes[i]];
                streamRef.readFully(block);
                int headerLength = block[0] & 0xFF;
                int partCount = GameWorld.readUShortBE(block, 1 + headerLength);
                if (headerLength == 0) {
                    chunkIndex[i] = (short)bytesLength;
                } else {
                    chunkIndex[i] = (short)bytesLength;
                    System.arraycopy(block, 1, chunkBytes, bytesLength, headerLength);
                    bytesLength += headerLength;
                }
                int partStart = 0;
                for (int part = 0; part < partCount; ++part) {
                    if (part > 0) {
                        partStart = GameWorld.readUShortBE(block, part * 2 + 1 + headerLength);
                    }
                    chunkLength = GameWorld.readUShortBE(block, (part + 1) * 2 + 1 + headerLength) - partStart;
                    chunkOffsets[offsetCount++] = (short)dataLength;
                    System.arraycopy(block, partStart + 2 + partCount * 2 + 1 + headerLength, chunkData, dataLength, chunkLength);
                    dataLength += chunkLength;
                }
            }
            short[] trimmedOffsets = new short[offsetCount];
            System.arraycopy(chunkOffsets, 0, trimmedOffsets, 0, offsetCount);
            chunkOffsets = null;
            chunkOffsets = trimmedOffsets;
            byte[] trimmedData = new byte[dataLength];
            System.arraycopy(chunkData, 0, trimmedData, 0, dataLength);
            chunkData = null;
            chunkData = trimmedData;
            byte[] trimmedBytes = new byte[bytesLength];
            System.arraycopy(chunkBytes, 0, trimmedBytes, 0, bytesLength);
            chunkBytes = null;
            chunkBytes = trimmedBytes;
            GameWorld.closeAssetStream();
            streamRef = null;
        }
        catch (Exception exception) {
            // ignored
        }
    }

    private static void updateCamera(int pixelX, int pixelY) {
        int col = pixelX >> 4;
        int colEnd = col + 11;
        int row = pixelY >> 4;
        int rowEnd = row + 12;
        if (fullRedraw || (lastCamCol > col ? lastCamCol - col : col - lastCamCol) > 12 || (lastCamRow > row ? lastCamRow - row : row - lastCamRow) > 13) {
            fullRedraw = false;
            if (!GameActor.cameraWarp) {
                lastCamCol = col;
                lastCamRow = row;
                lastCamColEnd = colEnd;
                lastCamRowEnd = rowEnd;
                GameWorld.drawTileRange(col, row, colEnd, rowEnd);
            }
        }
        if (GameActor.cameraWarp) {
            if (lastCamRow != row) {
                scrollOffsetY += lastCamRow * 16 - row * 16;
            } else {
                scrollOffsetX += lastCamCol * 16 - col * 16;
            }
            lastCamCol = col;
            lastCamRow = row;
            lastCamColEnd = colEnd;
            lastCamRowEnd = rowEnd;
            GameActor.cameraWarp = false;
        }
        if (lastCamCol != col) {
            int from;
            int to;
            if (lastCamCol < col) {
                from = lastCamColEnd + 1;
                to = colEnd;
            } else {
                from = col;
                to = lastCamCol - 1;
            }
            GameWorld.drawTileRange(from, row, to, rowEnd);
            lastCamCol = col;
            lastCamColEnd = colEnd;
        }
        if (lastCamRow != row) {
            int from;
            int to;
            if (lastCamRow < row) {
                from = lastCamRowEnd + 1;
                to = rowEnd;
            } else {
                from = row;
                to = lastCamRow - 1;
            }
            GameWorld.drawTileRange(col, from, colEnd, to);
            lastCamRow = row;
            lastCamRowEnd = rowEnd;
        }
        // the tile buffer wraps around, so the view may need up to four blits
        int startX = (pixelX + scrollOffsetX) % 192;
        int startY = (pixelY + scrollOffsetY) % 208;
        if (startY < 0) {
            startY += 208;
        }
        if (startX < 0) {
            startX += 192;
        }
        int endX = (pixelX + 176 + scrollOffsetX) % 192;
        int endY = (pixelY + 192 + scrollOffsetY) % 208;
        if (endY < 0) {
            endY += 208;
        }
        if (endX < 0) {
            endX += 192;
        }
        if (endX > startX) {
            if (endY > startY) {
                GameWorld.drawTileRegion(startX, startY, 176, 192, 0, 0);
                return;
            }
            GameWorld.drawTileRegion(startX, startY, 176, 192 - endY, 0, 0);
            GameWorld.drawTileRegion(startX, 0, 176, endY, 0, 192 - endY);
            return;
        }
        if (endY > startY) {
            GameWorld.drawTileRegion(startX, startY, 176 - endX, 192, 0, 0);
            GameWorld.drawTileRegion(0, startY, endX, 192, 176 - endX, 0);
            return;
        }
        GameWorld.drawTileRegion(startX, startY, 176 - endX, 192 - endY, 0, 0);
        GameWorld.drawTileRegion(startX, 0, 176 - endX, endY, 0, 192 - endY);
        GameWorld.drawTileRegion(0, startY, endX, 192 - endY, 176 - endX, 0);
        GameWorld.drawTileRegion(0, 0, endX, endY, 176 - endX, 192 - endY);
    }

    private static void drawTileRange(int colStart, int rowStart, int colEnd, int rowEnd) {
        int bufferY = (rowStart * 16 + scrollOffsetY) % 208;
        if (bufferY < 0) {
            bufferY += 208;
        }
        for (int row = rowStart; row <= rowEnd; ++row) {
            int bufferX = (colStart * 16 + scrollOffsetX) % 192;
            if (bufferX < 0) {
                bufferX += 192;
            }
            for (int col = colStart; col <= colEnd; ++col) {
                int cell = col >= 0 && col < tileMapCols && row >= 0 && row < tileMapRows ? row * tileMapCols + col << 1 : -1;
                if (cell >= 0) {
                    int tile = tileMap[cell + 1] & 0xFF;
                    if (tile < 0) {
                        tile += 256;
                    }
                    boolean flipHorizontal = (tileMap[cell] & 0x80) != 0;
                    boolean flipVertical = (tileMap[cell] & 0x40) != 0;
                    boolean primarySheet = (tileMap[cell] & 0x20) == 0;
                    int sourceY = tile / (primarySheet ? tileSheetCols : tileSheetCurCols) * 16;
                    int sourceX = tile % (primarySheet ? tileSheetCols : tileSheetCurCols) * 16;
                    int transform = 0;
                    if (flipHorizontal) {
                        transform = 2;
                    }
                    if (flipVertical) {
                        transform |= 1;
                    }
                    bufferGraphics.setClip(bufferX, bufferY, 16, 16);
                    Image sheet = primarySheet ? tileSheet : tileSheetCur;
                    if (sourceY + 16 <= sheet.getHeight()) {
                        bufferGraphics.drawRegion(sheet, sourceX, sourceY, 16, 16, transform, bufferX, bufferY, 20);
                    }
                }
                if ((bufferX += 16) >= 192) {
                    bufferX -= 192;
                }
            }
            if ((bufferY += 16) >= 208) {
                bufferY -= 208;
            }
        }
    }

    private static void drawTileRegion(int sourceX, int sourceY, int width, int height, int destX, int destY) {
        GameWorld.setClipRect(graphics, destX, destY, width, destY + height <= 192 ? height : 192 - destY);
        GameWorld.drawImageOffset(bufferImage, destX - sourceX, destY - sourceY);
    }

    public static void fillRectWithBorder(int fillColor, int borderColor, int x, int y, int width, int height) {
        GameWorld.setClipRect(graphics, 0, 0, 176, 204);
        graphics.setColor(fillColor);
        graphics.fillRect(x + 0, y + 8, width, height);
        if (borderColor != -1) {
            graphics.setColor(borderColor);
            GameWorld.drawLineLocal(x, y - 1, x + width, y - 1);
            GameWorld.drawLineLocal(x, y + height, x + width, y + height);
        }
    }

    private static void drawColorBands(int[] bands, int x1, int y1, int x2, int y2) {
        for (int i = 0; i < bands.length; ++i) {
            graphics.setColor(bands[i] & 0xFFFFFF);
            if ((bands[i] & 0xFF000000) > 0) {
                GameWorld.fillRectWithBorder(bands[i] & 0xFFFFFF, -1, x1, y1, x2 - x1, (bands[i] & 0xFF000000) >> 24);
                y1 += (bands[i] & 0xFF000000) >> 24;
                y2 += (bands[i] & 0xFF000000) >> 24;
            } else {
                GameWorld.drawLineLocal(x1, y1, x2, y2);
                ++y1;
                ++y2;
            }
        }
    }

    public static void setClipRect(Graphics g, int x, int y, int width, int height) {
        g.setClip(x + 0, y + 8, width, height);
    }

    private static void drawLineLocal(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1 + 0, y1 + 8, x2 + 0, y2 + 8);
    }

    private static void drawImageOffset(Image image, int x, int y) {
        graphics.drawImage(image, x + 0, y + 8, 20);
    }

    public static void computeScore() {
        int clampedPercent = percent >= targetPercent ? 100 : 100 * percent / targetPercent;
        if (clampedPercent == 0 && percent > 0) {
            clampedPercent = 1;
        }
        percent = clampedPercent;
        int percentScore = percent == 100 ? SpriteTable.upgradeStats[difficulty * 7 + 0] : SpriteTable.upgradeStats[difficulty * 7 + 1] * percent;
        scoreBase = scoreBase * SpriteTable.upgradeStats[difficulty * 7 + 6] / 100;
        scoreTotal = scoreBase + percentScore + scoreAux1 * SpriteTable.upgradeStats[difficulty * 7 + 2] + scoreAux2 * SpriteTable.upgradeStats[difficulty * 7 + 3] + scoreAux3 * SpriteTable.upgradeStats[difficulty * 7 + 4];
        if (GameActor.healthValue == 300) {
            scoreTotal += SpriteTable.upgradeStats[difficulty * 7 + 5];
        }
        int best = GameWorld.readIntBE(playerSave, 17 + stage * 4);
        if (scoreTotal > best) {
            GameWorld.writeIntBE(playerSave, 17 + stage * 4, scoreTotal);
        }
        int total = 0;
        for (int i = 0; i < 9; ++i) {
            total += GameWorld.readIntBE(playerSave, 17 + i * 4);
        }
        scoreBase = scoreTotal;
        scoreTotal = total;
        rankIndex = 7;
        int threshold = SpriteTable.rankThresholds[stage * 3] * SpriteTable.upgradeStats[difficulty * 7 + 6] / 100;
        if (scoreBase >= threshold) {
            rankIndex = 6;
        }
        threshold = SpriteTable.rankThresholds[stage * 3 + 1] * SpriteTable.upgradeStats[difficulty * 7 + 6] / 100;
        if (scoreBase >= threshold) {
            rankIndex = 5;
        }
        threshold = SpriteTable.rankThresholds[stage * 3 + 2] * SpriteTable.upgradeStats[difficulty * 7 + 6] / 100;
        if (scoreBase >= threshold) {
            rankIndex = 4;
        }
    }

    private static void clearStageScores() {
        for (int i = 0; i < 9; ++i) {
            GameWorld.writeIntBE(playerSave, 17 + i * 4, 0);
        }
    }

    public static boolean insertHighScore(boolean store) {
        int total = 0;
        rankPosition = 0;
        for (int i = 0; i < 9; ++i) {
            total += GameWorld.readIntBE(playerSave, 17 + i * 4);
        }
        int row = 0;
        for (; row < 10; ++row) {
            if (scoreTable[row * 12] == 0) {
                if (row != 0) {
                    row = 10;
                }
                break;
            }
            if (total >= GameWorld.readIntBE(scoreTable, row * 12 + 2 + 6)) {
                break;
            }
        }
        rankPosition = row + 1;
        if (row < 10) {
            if (store) {
                for (int i = 107; i >= row * 12; --i) {
                    scoreTable[i + 12] = scoreTable[i];
                }
                scoreTable[row * 12] = 1;
                scoreTable[row * 12 + 1] = playerSave[7];
                System.arraycopy(playerSave, 11, scoreTable, row * 12 + 2, 6);
                GameWorld.writeIntBE(scoreTable, row * 12 + 2 + 6, total);
            }
            nameCursor = 3;
            nameBuf = new char[6];
            nameBuf[0] = 'A';
            nameBuf[1] = 'A';
            nameBuf[2] = 'A';
            return true;
        }
        return false;
    }

    private static int readIntBE(byte[] data, int offset) {
        return (data[offset] & 0xFF) << 24 | (data[offset + 1] & 0xFF) << 16 | (data[offset + 2] & 0xFF) << 8 | data[offset + 3] & 0xFF;
    }

    private static void writeIntBE(byte[] data, int offset, int value) {
        data[offset + 3] = (byte)(value & 0xFF);
        data[offset + 2] = (byte)(value >> 8 & 0xFF);
        data[offset + 1] = (byte)(value >> 16 & 0xFF);
        data[offset] = (byte)(value >> 24 & 0xFF);
    }

    static int readUShortBE(byte[] data, int offset) {
        return (data[offset] & 0xFF) << 8 | data[offset + 1] & 0xFF;
    }

    private static int readUShortLE(byte[] data, int offset) {
        return data[offset] & 0xFF | (data[offset + 1] & 0xFF) << 8;
    }

    private static void openChunk(String name, int index) throws Exception {
        streamRef = GameWorld.openStream(name);
        chunkLength = streamRef.readUnsignedShort();
        offsetsTable = new byte[chunkLength * 2];
        streamRef.readFully(offsetsTable);
        int start = 0;
        if (index > 0) {
            start = GameWorld.readUShortBE(offsetsTable, (index - 1) * 2);
        }
        chunkLength = GameWorld.readUShortBE(offsetsTable, index * 2) - start;
        streamRef.skipBytes(start);
    }

    private static void closeAssetStream() throws Exception {
        GameWorld.closeStream(streamRef);
        streamRef = null;
        offsetsTable = null;
    }

    private static void loadTransitionTable() {
        try {
            streamRef = GameWorld.openStream(strings[23]);
            chunkLength = streamRef.readUnsignedShort();
            offsetsTable = new byte[chunkLength * 2];
            streamRef.readFully(offsetsTable);
            for (int i = 0; i < 59; ++i) {
                byte rows = streamRef.readByte();
                transitionTable[i] = new byte[rows][13];
                for (int j = 0; j < rows; ++j) {
                    streamRef.readFully(transitionTable[i][j], 0, 13);
                }
            }
            GameWorld.closeAssetStream();
        }
        catch (Exception exception) {
            // ignored
        }
    }

    private static int keyToFlag(int key) {
        if (key < 0) {
            key = -key;
        }
        switch (key) {
            case 1: {
                return 1;
            }
            case 2: {
                return 2;
            }
            case 3: {
                return 4;
            }
            case 4: {
                return 8;
            }
            case 5: {
                return 16;
            }
            case 6: {
                return 2097152;
            }
            case 7: {
                return 1048576;
            }
            case 35: {
                return 524288;
            }
            case 42: {
                return 262144;
            }
            case 48: 
            case 49: 
            case 50: 
            case 51: 
            case 52: 
            case 53: 
            case 54: 
            case 55: 
            case 56: 
            case 57: {
                return 256 << key - 48;
            }
        }
        return 0;
    }

    private static void checkCheatCode() {
        if (comboIndex < 7) {
            if (screenState == 16) {
                if (keyPressedBits == comboKeysA[comboIndex]) {
                    ++comboIndex;
                } else {
                    comboIndex = 0;
                }
            }
            if (screenState == 5) {
                if (keyPressedBits == comboKeysB[comboIndex]) {
                    ++comboIndex;
                } else {
                    comboIndex = 0;
                }
            }
        }
        if (comboIndex == 7) {
            if (screenState == 16) {
                playerSave[1] = (byte)(playerSave[1] | 0x20);
                playerSave[2] = (byte)(playerSave[2] | 0x20);
                playerSave[3] = (byte)(playerSave[3] | 0x20);
                playerSave[4] = (byte)(playerSave[4] | 0x20);
                playerSave[5] = (byte)(playerSave[5] | 0x20);
                cheatOn = true;
                comboIndex = 0;
            }
            if (screenState == 5) {
                GameActor.hurt = !GameActor.hurt;
                debugFlag = !debugFlag;
                comboIndex = 0;
            }
        }
    }

    protected final void keyPressed(int keyCode) {
        if (ignoreKeys) {
            return;
        }
        lastKey = keyCode - 50;
        keyCodeMask = GameWorld.keyToFlag(keyCode);
        keyPressedBits |= keyCodeMask;
        keyRepeatTicks = 0;
        if (menuStep == 6 && screenState == 16 && !cheatOn) {
            GameWorld.checkCheatCode();
        }
        if (screenState == 5 || screenState == 3) {
            GameWorld.checkCheatCode();
        }
    }

    protected final void keyReleased(int keyCode) {
        keyReleasedBits |= GameWorld.keyToFlag(keyCode);
        keyRepeatTicks = 0;
        keyCodeMask = 0;
    }

    public static void clearInput() {
        keyPressedBits = 0;
        heldKeys = 0;
        keyCodeMask = 0;
        pressedKeys = 0;
        keyState = 0;
    }

    private static void updateKeyState() {
        pressedKeys = keyPressedBits;
        releasedKeys = keyReleasedBits;
        heldKeys |= pressedKeys;
        heldKeys &= ~releasedKeys;
        keyPressedBits = 0;
        keyReleasedBits = 0;
        ++keyRepeatTicks;
        keyState = 0;
        keyState |= heldKeys;
        keyState |= pressedKeys;
    }

    private static void loadStoreData() {
        try {
            DataInputStream stream = GameWorld.openStream(strings[25]);
            storeData = new byte[stream.readUnsignedShort() * 7];
            stream.readFully(storeData);
            GameWorld.closeStream(stream);
        }
        catch (Exception exception) {
            // ignored
        }
    }

    private static void updateMenuScreen() {
        if (menuId != 3) {
            soundPlayer.stopSound();
        }
        GameWorld.drawStoreMenu();
        GameWorld.handleMenuInput();
    }

    private static void selectMenu(int menu, int cursor) {
        menuId = menu;
        menuCursor = cursor;
        comboIndex = 0;
        if (menu == 3) {
            GameWorld.releaseSprite(slotIds[slotLevel]);
            inMenuMode = false;
            menuCursor = playerSave[8] == 0 ? 1 : 0;
            GameWorld.requestSound(4);
            return;
        }
        if (menu == 15) {
            inMenuMode = true;
        }
    }

    private static void setStoreByte(int row, int column, int value) {
        storeData[row * 7 + column] = (byte)value;
    }

    private static int getStoreByte(int row, int column) {
        return storeData[row * 7 + column] & 0xFF;
    }

    private static int getStoreSignedByte(int row, int column) {
        return storeData[row * 7 + column];
    }

    private static void drawStoreMenu() {
        if (!inMenuMode) {
            GameWorld.drawMenuHeader(0);
        } else {
            if (needRedraw) {
                needRedraw = false;
                GameWorld.drawWorld(false);
                GameWorld.drawBackdrop(0);
            }
            GameWorld.drawMenuHeader(1);
            GameWorld.setClipRect(graphics, 0, 0, 176, 204);
        }
        GameWorld.drawMenuEntries();
    }

    private static void drawBarPair(int leftX, int rightX, int y) {
        GameWorld.drawAnimFrame(28, 3, frameCounter, leftX, y);
        GameWorld.drawAnimFrame(28, 2, frameCounter, rightX, y);
    }

    private static void drawMenuHeader(int mode) {
        GameWorld.setClipRect(graphics, 0, 0, 176, 204);
        if (mode == 0 && splashMode != 0) {
            GameWorld.drawAnimFrame(28, 0, 0L, 119, 115);
        }
        if (mode == 0) {
            GameWorld.fillRectWithBorder(0, -1, 0, 0, 176, 10);
            GameWorld.fillRectWithBorder(0, -1, 0, 194, 176, 10);
            return;
        }
        GameWorld.fillRectWithBorder(0, -1, 0, 0, 176, 21);
        GameWorld.fillRectWithBorder(0, -1, 0, 183, 176, 21);
        if (inMenuMode) {
            if (screenState == 12) {
                GameWorld.drawText(strings[198], 0, (21 - lineHeight) / 2, 176, 512, false, 1);
                return;
            }
            if (menuId == 12) {
                GameWorld.drawText(strings[200], 0, (21 - lineHeight) / 2, 176, 512, false, 1);
                return;
            }
            if (screenState == 3) {
                GameWorld.drawText(strings[60], 0, (21 - lineHeight) / 2, 176, 512, false, 1);
            }
        }
    }

    private static void drawGradientBackdrop() {
        GameWorld.setClipRect(graphics, 0, 0, 176, 204);
        int[] colors = new int[]{0x000820, 0x001030, 0x001840, 0x002050, 0x082860, 0x103070, 0x183880, 0x204090, 0x2848A0};
        int y = 8;
        for (int band = 0; band < 18; ++band) {
            graphics.setColor(colors[band < 9 ? band : 17 - band]);
            if (band < 17) {
                graphics.fillRect(0, y, 176, 11);
            } else {
                graphics.fillRect(0, y, 176, 202 - y);
            }
            y += 11;
        }
    }

    private static void drawMenuEntries() {
        GameWorld.setClipRect(graphics, 0, 0, 176, 204);
        if (splashMode == 0) {
            if (splashImageBig != null) {
                GameWorld.drawImageOffset(splashImageBig, 0, 0);
                if (splashCount++ % 10 < 5) {
                    GameWorld.drawText(strings[35], 0, 150, 176, 512, false, 1);
                }
            }
        } else {
            int y = 53;
            int step = 14;
            if (menuId == 3) {
                GameWorld.drawText(strings[208], 0, 15, 176, 512, false, 1);
            }
            int entryCount = GameWorld.getStoreByte(menuId, 5);
            if (inMenuMode) {
                y = (204 - entryCount * 11 - (entryCount - 1) * 3) / 2;
                step = 14;
                GameWorld.fillRectWithBorder(0, 0xFFFFFF, 0, y - 10, 176, entryCount * 11 + (entryCount - 1) * 3 + 20);
            } else if (!inMenuMode && GameWorld.getStoreByte(menuId + 1, 4) == 3) {
                y = 40 + (153 - entryCount * lineHeight - (entryCount - 1) * (30 - lineHeight)) / 2;
                step = 30;
                GameWorld.drawText(strings[200], 0, 15, 176, 512, false, 1);
            }
            for (int entry = 0; entry < entryCount; ++entry) {
                int row = menuId + 1 + entry;
                int label = GameWorld.getStoreByte(row, 0);
                int type = GameWorld.getStoreByte(row, 4);
                int palette = 0;
                if (label + 8 != 8 || playerSave[8] != 0) {
                    String text = strings[188 + label + 8];
                    if (type == 3) {
                        if (label + 8 == 17) {
                            int valueLabel = GameWorld.getStoreByte(GameWorld.getStoreByte(row, 5) + 1 + GameWorld.getStoreByte(row, 6), 0);
                            text = text + " : " + strings[188 + valueLabel];
                        } else if (label + 8 == 16) {
                            String volumeText;
                            if (volume == SoundPlayer.volumeOff) {
                                volumeText = strings[189];
                            } else if (volume <= SoundPlayer.volumeLow) {
                                volumeText = strings[68];
                            } else if (volume <= SoundPlayer.volumeMedium) {
                                volumeText = strings[69];
                            } else if (volume <= SoundPlayer.volumeHigh) {
                                volumeText = strings[70];
                            } else {
                                volume = SoundPlayer.volumeOff;
                                volumeText = strings[189];
                            }
                            text = text + " : " + volumeText;
                        }
                    }
                    if (label + 8 == 11) {
                        palette = 2;
                        if (saveData[174] == 1) {
                            GameWorld.drawAnimFrame(28, 8, frameCounter, 145, y);
                        }
                    }
                    if (menuCursor == entry) {
                        palette = frameCounter % 10L < 5L ? 1 : 0;
                    }
                    GameWorld.drawText(text, 0, y, 176, 512, false, palette);
                    y += step;
                }
            }
            GameWorld.drawSoftKeys(false, 255, 255);
        }
    }

    private static void drawSoftKeys(boolean fixed, int leftKey, int rightKey) {
        animations[16].setPalette(1);
        if (!fixed) {
            leftKey = GameWorld.getStoreByte(menuId + 1 + menuCursor, 2);
            rightKey = GameWorld.getStoreByte(menuId + 1 + menuCursor, 3);
            if (leftKey == 2) {
                leftKey = 93;
            }
            if (leftKey == 3) {
                leftKey = 95;
            }
            if (rightKey != 255) {
                rightKey = 94;
            }
        }
        int leftX = 166;
        if (leftKey == 93) {
            leftX = 164;
        }
        if (leftKey != 255) {
            if (leftKey == 100) {
                GameWorld.drawText(strings[42], -1, 193, 176, 768, false, 1);
            } else {
                animations[16].drawSprite(graphics, leftKey, leftX, 194, 0, 0, 0);
            }
        }
        if (rightKey != 255) {
            animations[16].drawSprite(graphics, rightKey, 0, 194, 0, 0, 0);
        }
        animations[16].setPalette(0);
    }

    private static void handleMenuInput() {
        if (splashMode == 0) {
            if (pressedKeys != 0) {
                splashMode = 1;
                splashImageBig = null;
            }
            return;
        }
        int entryCount = GameWorld.getStoreByte(menuId, 5);
        int row = menuId + menuCursor + 1;
        int type = GameWorld.getStoreByte(row, 4);
        if (menuActive) {
            if (GameWorld.isKeyPressed(65538)) {
                menuCursor = (menuCursor + 1 + entryCount) % entryCount;
                if (GameWorld.getStoreByte(menuId + menuCursor + 1, 0) + 8 == 8 && playerSave[8] == 0) {
                    menuCursor = (menuCursor + 1 + entryCount) % entryCount;
                }
            }
            if (GameWorld.isKeyPressed(1025)) {
                menuCursor = (menuCursor - 1 + entryCount) % entryCount;
                if (GameWorld.getStoreByte(menuId + menuCursor + 1, 0) + 8 == 8 && playerSave[8] == 0) {
                    menuCursor = (menuCursor - 1 + entryCount) % entryCount;
                }
            }
            if (GameWorld.isKeyPressed(2105360)) {
                pendingAction = 2105360;
            }
            if (GameWorld.isKeyPressed(1048576)) {
                pendingAction = 1048576;
            }
        }
        if (pendingAction == 2105360) {
            pendingAction = 0;
            if (!inMenuMode) {
                soundPlayer.stopSound();
            }
            switch (type) {
                case 1: {
                    int submenu = GameWorld.getStoreByte(row, 5);
                    GameWorld.setStoreByte(submenu, 3, menuId);
                    GameWorld.setStoreByte(submenu, 4, menuCursor);
                    GameWorld.selectMenu(submenu, 0);
                    GameWorld.applyMenuChoice(false);
                    break;
                }
                case 2: {
                    switch (GameWorld.getStoreByte(row, 5)) {
                        case 0: {
                            screenState = 7;
                            menuStep = 1;
                            needRedraw = true;
                            break;
                        }
                        case 1: {
                            screenState = 16;
                            difficulty = 1;
                            if (playerSave[8] != 0) {
                                menuStep = 0;
                            } else {
                                menuStep = 1;
                            }
                            resetFlag = false;
                            difficulty = 1;
                            GameWorld.applyMenuChoice(false);
                            break;
                        }
                        case 2: {
                            screenState = 7;
                            menuStep = 0;
                            needRedraw = true;
                            break;
                        }
                        case 3: {
                            screenState = 12;
                            needRedraw = true;
                            break;
                        }
                        case 4: {
                            screenState = 13;
                            menuStep = 0;
                            break;
                        }
                        case 5: {
                            screenState = 14;
                            menuStep = -106;
                            break;
                        }
                        case 6: {
                            screenState = 15;
                            saveData[174] = 0;
                            GameWorld.loadRecordStore(true);
                            break;
                        }
                        case 7: {
                            screenState = 16;
                            menuStep = 6;
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    GameWorld.applyMenuChoice(true);
                    break;
                }
                case 3: {
                    int current = GameWorld.getStoreByte(row, 6);
                    int optionCount = GameWorld.getStoreByte(GameWorld.getStoreByte(row, 5), 5);
                    GameWorld.setStoreByte(row, 6, (current + 1 + optionCount) % optionCount);
                    GameWorld.applyMenuChoice(true);
                    break;
                }
                default: {
                    break;
                }
            }
        }
        if (pendingAction == 1048576) {
            pendingAction = 0;
            GameWorld.applyMenuChoice(false);
            int parent = GameWorld.getStoreSignedByte(menuId, 3);
            if (parent > 0) {
                GameWorld.selectMenu(parent, 0);
            }
        }
    }

    private static void applyMenuChoice(boolean confirmed) {
        int row = menuId + 1 + menuCursor;
        if (confirmed) {
            switch (row) {
                case 5: {
                    stage = 0;
                    break;
                }
                case 13: {
                    if (volume == SoundPlayer.volumeOff) {
                        volume = SoundPlayer.volumeLow;
                    } else if (volume == SoundPlayer.volumeLow) {
                        volume = SoundPlayer.volumeMedium;
                    } else if (volume == SoundPlayer.volumeMedium) {
                        volume = SoundPlayer.volumeHigh;
                    } else if (volume == SoundPlayer.volumeHigh) {
                        volume = SoundPlayer.volumeOff;
                    }
                    GameWorld.loadRecordStore(true);
                    break;
                }
                case 14: {
                    soundOn = GameWorld.getStoreByte(14, 6) == 0;
                    GameWorld.loadRecordStore(true);
                    break;
                }
                case 16: {
                    screenState = 5;
                    inMenuMode = false;
                    if (lastPlayed >= 0) {
                        soundPlayer.playSound(lastPlayed);
                        lastPlayed = -1;
                    }
                    break;
                }
                default: {
                    break;
                }
            }
            return;
        }
        if (menuId == 15) {
            screenState = 5;
            if (lastPlayed >= 0) {
                soundPlayer.playSound(lastPlayed);
                lastPlayed = -1;
            }
            inMenuMode = false;
            return;
        }
        if (menuId == 12 && inMenuMode) {
            needRedraw = true;
        }
    }

    public static boolean isKeyPressed(int mask) {
        if ((pressedKeys & mask) != 0) {
            return true;
        }
        return false;
    }

    public static int drawText(String text, int x, int y, int width, int align, boolean paged, int palette) {
        animations[16].setPalette(palette);
        if (text == null) {
            return y;
        }
        int length = text.length();
        int lineStart = 0;
        int pos = 0;
        if (paged) {
            pos = textCursor;
            lineStart = textCursor;
        }
        int charWidth = 0;
        int fontFlags = align & 0xF000;
        int horizontalAlign = align & 0xF00;
        lineHeight = animations[16].getPartHeight(0);
        int lineStep = fontFlags == 0 ? lineHeight : 10;
        int maxLineWidth = 0;
        int lineCount = 0;
        while (lineStart < length) {
            int lineWidth = 0;
            int breakPos = pos + 1;
            int breakWidth = 0;
            // measure one line, breaking at the last space or dot that fits
            while (pos < length) {
                char ch = text.charAt(pos);
                if (ch == '^') {
                    ++pos;
                    break;
                }
                if (ch == '|') {
                    pos += 2;
                    continue;
                }
                if (ch == '$') {
                    ++pos;
                    continue;
                }
                if (fontFlags == 0) {
                    if (ch >= '!' && ch <= 'z') {
                        charWidth = animations[16].getPartWidth(ch - 33) - 1;
                    } else if (ch == '\u00a9') {
                        charWidth = animations[16].getPartWidth(92) - 1;
                    } else if (ch == '\u00a1') {
                        charWidth = animations[16].getPartWidth(119) - 1;
                    } else if (ch >= '\u00bf' && ch <= '\u00ff') {
                        charWidth = animations[16].getPartWidth(charMap[ch - 191]) - 1;
                    } else if (ch == '{') {
                        charWidth = animations[16].getPartWidth(97) - 1;
                    } else {
                        charWidth = 4;
                    }
                }
                if ((lineWidth += charWidth) <= width) {
                    if (ch == ' ') {
                        breakPos = pos;
                        breakWidth = lineWidth - 5;
                    } else if (ch == '.') {
                        breakPos = pos;
                        breakWidth = lineWidth;
                    }
                    ++pos;
                    continue;
                }
                if (pos > 0) {
                    ++pos;
                }
                if (breakWidth > 0) {
                    lineWidth = breakWidth;
                    pos = breakPos + 1;
                }
                break;
            }
            if (y >= -lineStep && y <= 204 + lineStep) {
                int drawX = x;
                if (horizontalAlign == 768) {
                    drawX += width - lineWidth;
                } else if (horizontalAlign == 512) {
                    drawX += (width - lineWidth) / 2;
                }
                int code;
                for (int index = lineStart; index < pos && (code = text.charAt(index)) != '^'; ++index) {
                    if (code == '|') {
                        animations[16].setPalette(text.charAt(index + 1) - 48);
                        ++index;
                    } else if (code != '$') {
                        if (fontFlags == 0) {
                            if (code < 128) {
                                if (code >= 33 && code <= 122) {
                                    code -= 33;
                                } else {
                                    if (code != 123) {
                                        drawX += 4;
                                        continue;
                                    }
                                    code = 97;
                                }
                            } else if (code == 169) {
                                code = 92;
                            } else if (code == 161) {
                                code = 119;
                            } else if (code >= 191 && code <= 255) {
                                code = charMap[code - 191];
                            }
                        }
                        if (y >= 0 && fontFlags == 0) {
                            if (drawX >= 0) {
                                animations[16].drawSprite(graphics, code, drawX, y, 0, 0, 0);
                            }
                            drawX += animations[16].getPartWidth(code) - 1;
                        }
                    }
                }
            }
            lineStart = pos;
            y += lineStep;
            maxLineWidth = maxLineWidth < lineWidth ? lineWidth : maxLineWidth;
            if (paged) {
                ++lineCount;
                if (lineStart >= length) {
                    textEnd = pos;
                    textFinished = true;
                }
                if (lineCount == 4) {
                    textEnd = pos;
                    return 0;
                }
            }
        }
        return y << 16 | x + maxLineWidth;
    }

    public static boolean isSolidAt(int worldX, int worldY) {
        int col = worldX >> 8 >> 4;
        int row = worldY >> 8 >> 4;
        int solid;
        if (col >= 0 && col < tileMapCols && row >= 0 && row < tileMapRows) {
            solid = tileMap[row * tileMapCols + col << 1] & 0x1F;
        } else {
            solid = 0;
        }
        if (solid == 0) {
            return false;
        }
        return true;
    }

    private static Image makeImage(byte[] data, int variant) {
        int headLength = GameWorld.readUShortLE(data, 0);
        int tailLength = GameWorld.readUShortLE(data, 2);
        int paletteLength = GameWorld.readUShortLE(data, 4);
        byte[] png = new byte[headLength + tailLength + paletteLength];
        System.arraycopy(data, 6, png, 0, headLength);
        System.arraycopy(data, 6 + headLength, png, headLength + paletteLength, tailLength);
        System.arraycopy(data, 6 + headLength + tailLength + 2 + variant * paletteLength, png, headLength, paletteLength);
        return Image.createImage(png, 0, headLength + paletteLength + tailLength);
    }

    private static void drawNameEntry() {
        if (nameBuf[0] != '\u0000') {
            GameWorld.drawSoftKeys(true, 99, 94);
        } else {
            GameWorld.drawSoftKeys(true, 99, 255);
        }
        GameWorld.fillRectWithBorder(5325117, -1, 56, 140, 64, 16);
        for (int i = 0; i < 6; ++i) {
            nameBufCopy[i] = nameBuf[i];
            GameWorld.drawText(String.valueOf(nameBufCopy[i]), 58 + i * 10, 141, 176, 256, false, 1);
            if (i == nameCursor && frameCounter % 12L >= 6L) {
                GameWorld.drawText("-", 58 + i * 10, 148, 176, 256, false, 1);
            }
        }
        if (keyCodeMask != 0) {
            if ((keyCodeMask & 8) != 0) {
                if (nameBuf[nameCursor] != '\u0000') {
                    ++nameCursor;
                    if (nameCursor > 5) {
                        nameCursor = 5;
                    } else {
                        nameCharIdx = 0;
                    }
                    nameDirty = false;
                }
            } else if ((keyCodeMask & 0x100000) != 0) {
                nameCharIdx = 0;
                if (nameBuf[nameCursor] == '\u0000' && nameCursor > 0) {
                    --nameCursor;
                }
                nameBuf[nameCursor] = '\u0000';
                nameDirty = true;
                if (nameCursor < 0) {
                    nameCursor = 0;
                }
            } else if ((keyCodeMask & 0x200000) != 0) {
                if (nameBuf[0] == '\u0000') {
                    return;
                }
                nameCharIdx = 0;
                for (int i = 0; i < 6; ++i) {
                    playerSave[11 + i] = (byte)nameBuf[i];
                }
                GameWorld.insertHighScore(true);
                GameWorld.loadRecordStore(true);
                needRedraw = true;
                gameOver = false;
                pressedKeys = 0;
                GameWorld.clearInput();
            } else if ((keyCodeMask & 0x3FC00) != 0) {
                GameWorld.cycleNameChar(6);
            }
            lastTickMs = System.currentTimeMillis();
            keyCodeMask = 0;
            return;
        }
        long now = System.currentTimeMillis();
        if (now - lastTickMs > 1000L) {
            if (nameCursor < 5 && nameBuf[nameCursor] != '\u0000' && nameDirty) {
                nameDirty = false;
                ++nameCursor;
                nameCharIdx = 0;
            }
            lastTickMs = now;
        }
    }

    private static void cycleNameChar(int maxLength) {
        nameDirty = true;
        if ((keyCodeMask & nameCharIdx) == 0 && nameCharIdx != 0) {
            if (nameCursor < maxLength - 1) {
                ++nameCursor;
                nameBuf[nameCursor] = nameCharset[lastKey];
                nameCharIdx = keyCodeMask;
            }
        } else {
            if (nameCharIdx == 0 && nameCharset[lastKey] != nameBuf[nameCursor]) {
                nameBuf[nameCursor] = (char)(nameCharset[lastKey] - 1);
            }
            nameBuf[nameCursor]++;
            if (nameBuf[nameCursor] >= nameCharset[lastKey + 1] || nameBuf[nameCursor] <= nameCharset[lastKey] - 1) {
                nameBuf[nameCursor] = nameCharset[lastKey];
            }
            nameCharIdx = keyCodeMask;
        }
        keyCodeMask = 0;
    }

    private static String readName(byte[] data, int offset) {
        char[] chars = new char[6];
        int count;
        for (count = 0; count < 6 && (char)data[offset + count] != '\u0000'; ++count) {
            chars[count] = (char)data[offset + count];
        }
        return String.valueOf(chars, 0, count);
    }

    static boolean unlockNextLevel() {
        int row = stageSaveRows[stage];
        int bit = stageSaveBits[stage];
        playerSave[row] = (byte)(playerSave[row] | 1 << bit);
        if ((playerSave[row] & 1) == 1) {
            playerSave[row + 1] = (byte)(playerSave[row + 1] | 0x20);
            cooldown = 12;
        }
        return GameWorld.allSlotsUnlocked();
    }

    private static boolean allSlotsUnlocked() {
        boolean allUnlocked = true;
        for (int i = 0; i < 6; ++i) {
            int row = stageSaveRows[i];
            int bit = stageSaveBits[i];
            if ((playerSave[row] & 1 << bit) == 0) {
                allUnlocked = false;
                break;
            }
        }
        return allUnlocked;
    }

    private static void resetSave() {
        playerSave = new byte[53];
        playerSave[0] = 32;
        playerSave[6] = 1;
        playerSave[7] = 0;
        playerSave[8] = 0;
        playerSave[10] = 0;
        slotLevel = 0;
        continues = 0;
        difficulty = 1;
    }

    private static void syncSaveData(boolean load) {
        if (load) {
            System.arraycopy(saveData, 0, playerSave, 0, 53);
        } else {
            System.arraycopy(playerSave, 0, saveData, 0, 53);
        }
        if (load) {
            System.arraycopy(saveData, 53, scoreTable, 0, 120);
        } else {
            System.arraycopy(scoreTable, 0, saveData, 53, 120);
        }
        if (load) {
            soundFlag = saveData[173] == 1;
            return;
        }
        saveData[173] = soundFlag ? (byte)1 : (byte)0;
    }

    static void loadRecordStore(boolean save) {
        try {
            recordStore = RecordStore.openRecordStore("/AirStrike", true);
            if (recordStore.getNumRecords() < 1) {
                recordStore.addRecord(null, 0, 0);
                saveSlot = 0;
                while (saveSlot < 3) {
                    GameWorld.resetSave();
                    for (int i = 0; i < playerSave.length; ++i) {
                        saveData[saveSlot * playerSave.length + i] = playerSave[i];
                    }
                    ++saveSlot;
                }
                saveSlot = 0;
                for (int i = 0; i < 10; ++i) {
                    saveData[53 + i * 12] = 1;
                    saveData[53 + i * 12 + 1] = (byte)(Math.abs(random.nextInt()) % 3);
                    char[][] defaultNames = new char[][]{"FALCON".toCharArray(), "HORNET".toCharArray(), "RAPTOR".toCharArray(), "CONDOR".toCharArray(), "SHRIKE".toCharArray(), "BANDIT".toCharArray(), "VORTEX".toCharArray(), "OSPREY".toCharArray(), "KESTRL".toCharArray(), "GRIFON".toCharArray()};
                    byte[] nameBytes = new byte[6];
                    for (int j = 0; j < 6; ++j) {
                        nameBytes[j] = (byte)defaultNames[i][j];
                    }
                    System.arraycopy(nameBytes, 0, saveData, 53 + i * 12 + 2, 6);
                    int[] defaultScores = new int[]{100000, 80000, 60000, 50000, 40000, 30000, 20000, 15000, 10000, 5000};
                    GameWorld.writeIntBE(saveData, 53 + i * 12 + 2 + 6, defaultScores[i]);
                }
                saveData[173] = 1;
                saveData[174] = 1;
                saveData[175] = 1;
                saveData[176] = 0;
                saveData[177] = 1;
                saveData[178] = (byte)SoundPlayer.volumeHigh;
                recordStore.setRecord(1, saveData, 0, saveData.length);
            }
            if (save) {
                playerSave[9] = (byte)lives;
                playerSave[10] = (byte)GameActor.bombs;
                playerSave[7] = (byte)slotLevel;
                playerSave[8] = (byte)continues;
                playerSave[6] = (byte)difficulty;
                saveData[177] = (byte)(soundOn ? 1 : 0);
                saveData[178] = (byte)volume;
                GameWorld.syncSaveData(false);
                recordStore.setRecord(1, saveData, 0, saveData.length);
            } else if (recordStore.getNumRecords() > 0) {
                recordStore.getRecord(1, saveData, 0);
                GameWorld.syncSaveData(true);
                if (GameWorld.allSlotsUnlocked()) {
                    GameWorld.resetSave();
                }
                int level;
                for (level = 0; level < 6; ++level) {
                    int row = stageSaveRows[level];
                    int bit = stageSaveBits[level];
                    if ((playerSave[row] & 1 << bit) == 0) {
                        break;
                    }
                }
                stage = level;
                slotLevel = playerSave[7];
                lives = playerSave[9];
                continues = playerSave[8];
                difficulty = playerSave[6];
                GameActor.bombs = playerSave[10];
                soundOn = saveData[177] == 1;
            }
            recordStore.closeRecordStore();
        }
        catch (Exception exception) {
            try {
                recordStore.closeRecordStore();
            }
            catch (Exception closeException) {
                // ignored
            }
        }
    }

    private static void flushSoundRequests() {
        if (pendingStop != -1) {
            soundPlayer.queueStop();
            pendingStop = -1;
            return;
        }
        if (pendingSound != -1 && pendingSound != 0 && pendingSound != 4) {
            soundPlayer.queuePlay(pendingSound);
            pendingSound = -1;
        }
    }

    private static void loadSounds(int soundSet) {
        soundPlayer.loadSounds(soundSet);
    }

    public static void requestSound(int sound) {
        if (volume != 0 && sound > currentSound) {
            pendingSound = sound;
        }
    }

    static void afterLoad() {
        soundsLoaded = true;
    }

    public static void requestStop() {
        pendingStop = 0;
        pendingSound = -1;
    }

    protected final void hideNotify() {
        wasHidden = true;
        if (currentSound != -1 && SoundPlayer.players != null && SoundPlayer.players[currentSound] != null) {
            lastPlayed = currentSound;
        }
        soundPlayer.stopSound();
        Thread.yield();
    }

    protected final void showNotify() {
        System.currentTimeMillis();
        lastTickMs = System.currentTimeMillis();
        System.currentTimeMillis();
        pressedKeys = 0;
        releasedKeys = 0;
        heldKeys = 0;
        keyPressedBits = 0;
        keyReleasedBits = 0;
        needRedraw = true;
        if (screenState == 4) {
            stepPhase = 5;
        }
        if (screenState == 5 && mainLoopEnabled && renderedFlag) {
            screenState = 3;
            GameWorld.selectMenu(15, 0);
            soundPlayer.stopSound();
        } else if (wasHidden) {
            if (screenState == 3 && inMenuMode || screenState == 12 || screenState == 7) {
                soundPlayer.stopSound();
            } else if (lastPlayed >= 0) {
                GameWorld.requestSound(lastPlayed);
                lastPlayed = -1;
            }
        }
        wasHidden = true;
    }

    private static int scaleValue(int value, int step, int steps) {
        if (value == 0) {
            return value;
        }
        if (value < steps) {
            steps = value;
        }
        int scaled;
        if ((scaled = step * (value / steps)) > value) {
            return value;
        }
        return scaled;
    }

    private static byte[] getChunk(int index) {
        return (byte[])chunkObjects[index];
    }

    private static int readVarInt(DataInputStream stream) {
        int value = 0;
        try {
            byte part;
            do {
                part = stream.readByte();
                value = value << 7 | part & 0x7F;
            } while (part < 0);
        }
        catch (Exception exception) {
            // ignored
        }
        return value;
    }

    private static void initChunkTable() {
        chunkMode = 1;
        chunkObjects = new Object[44];
        chunkFlags = new byte[44];
    }

    private static void loadChunk(int index) {
        try {
            System.gc();
            if (chunkBlob == null) {
                chunkBlob = new byte[1][];
            }
            if (chunkBlob[index] != null) {
                return;
            }
            DataInputStream stream = new DataInputStream(new Object().getClass().getResourceAsStream("/pack.bin"));
            int available = stream.available();
            chunkBlob[index] = new byte[available];
            stream.readFully(chunkBlob[index]);
            stream.close();
            System.gc();
            Thread.yield();
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private static void markChunkUsed(int index) {
        if ((chunkFlags[index] & 1) == 0) {
            chunkFlags[index] |= 1;
            if ((chunkFlags[index] & 2) == 0) {
                ++pendingChunks;
            } else {
                --loadedChunks;
            }
            if (chunkMode == 1) {
                chunkMode = 2;
            }
        }
    }

    private static void markChunkFree(int index) {
        if ((chunkFlags[index] & 1) != 0) {
            chunkFlags[index] &= ~1;
            if ((chunkFlags[index] & 2) != 0) {
                ++loadedChunks;
            } else {
                --pendingChunks;
            }
            if (chunkMode == 1) {
                chunkMode = 2;
            }
        }
    }

    private static void unloadChunks() {
        chunkMode = 3;
        int index = 0;
        while (loadedChunks > 0) {
            if ((chunkFlags[index] & 3) == 2) {
                chunkObjects[index] = null;
                chunkFlags[index] &= ~2;
                --loadedChunks;
            }
            ++index;
        }
        System.gc();
        chunkMode = 4;
        int readIndex = 0;
        if (pendingChunks > 0) {
            try {
                if (chunkBlob == null || chunkBlob[0] == null) {
                    GameWorld.loadChunk(0);
                }
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(chunkBlob[0]));
                while (pendingChunks > 0) {
                    int size = GameWorld.readVarInt(stream);
                    if ((chunkFlags[readIndex] & 3) == 1) {
                        int dataSize = size;
                        stream.readUnsignedByte();
                        --dataSize;
                        byte[] data = new byte[dataSize];
                        stream.read(data);
                        chunkObjects[readIndex] = data;
                        chunkFlags[readIndex] |= 6;
                        --pendingChunks;
                        System.gc();
                        Thread.yield();
                    } else {
                        stream.skip(size);
                    }
                    ++readIndex;
                }
                stream.close();
                System.gc();
            }
            catch (Exception exception) {
                // ignored
            }
        }
        chunkMode = 1;
    }

    private static void loadChunkIndexMap() {
        GameWorld.initChunkTable();
        chunkIndexMap = new Hashtable();
        try {
            DataInputStream stream = new DataInputStream(new Object().getClass().getResourceAsStream("/pack.idx"));
            int count = stream.readUnsignedByte();
            for (int i = 0; i < count; ++i) {
                Integer index = new Integer(stream.readUnsignedByte());
                String name = stream.readUTF();
                chunkIndexMap.put(name, index);
            }
            stream.close();
        }
        catch (Exception exception) {
            // ignored
        }
    }

    public static DataInputStream openStream(String name) {
        Integer index;
        if ((index = (Integer)chunkIndexMap.get(name)) != null) {
            if (currentStream != null) {
                GameWorld.closeStream(currentStream);
                currentStream = null;
                GameWorld.collectGarbage();
            }
            GameWorld.markChunkUsed(index.intValue());
            GameWorld.unloadChunks();
            currentStream = new DataInputStream(new ByteArrayInputStream(GameWorld.getChunk(index.intValue())));
            chunkIndexMap.put(currentStream, index);
            return currentStream;
        }
        return new DataInputStream(new Object().getClass().getResourceAsStream(name));
    }

    public static void closeStream(InputStream stream) {
        try {
            Integer index;
            if ((index = (Integer)chunkIndexMap.get(stream)) == null) {
                stream.close();
            } else {
                if (stream == currentStream) {
                    currentStream.close();
                    chunkIndexMap.remove(currentStream);
                    currentStream = null;
                } else {
                    stream.close();
                    chunkIndexMap.remove(stream);
                }
                GameWorld.markChunkFree(index.intValue());
                GameWorld.unloadChunks();
                chunkObjects[index.intValue()] = null;
            }
        }
        catch (Exception exception) {
            // ignored
        }
        GameWorld.collectGarbage();
    }

    static {
        exitRequested = false;
        slowFrames = true;
        transitionTable = new byte[59][][];
        flashCounter = -1;
        shakeCounter = -1;
        soundOn = true;
        random = new Random();
        animations = new Sprite[37];
        mainLoopEnabled = true;
        platformUrl = null;
        startSprites = new byte[]{16, 7, 22};
        stageSprites = new int[][]{{12, 19, 6, 17, 9, 14, 11, 27, 25, 13}, {12, 19, 17, 11, 14, 23, 13, 27, 9, 15}, {12, 19, 6, 24, 17, 27, 20, 31, 32, 25, 26}, {12, 19, 6, 9, 14, 15, 35, 34, 36}, {12, 19, 17, 6, 11, 27, 25, 26, 20, 9, 13, 35}, {12, 19, 6, 15, 17, 13, 27, 24, 32, 11, 31}};
        menuStep = -2;
        firstLoad = true;
        appIcon = null;
        appIconLarge = null;
        appUrls = new String[]{"", "URL-BRAR", "", "URL-ACTION", "URL-OPERATOR"};
        appPropValue = null;
        menuPage = 0;
        lastPage = 0;
        confirmHighlight = 0;
        slotIds = new byte[]{5};
        playerPortraits = new int[]{14};
        slotTable = new byte[]{26};
        scrollX = 0;
        scrollY = 52224;
        scrollToLeft = false;
        scrollToRight = false;
        scrollText = null;
        portraitX = 176;
        portraitXAlt = -54;
        stagePortraits = new int[]{-1, 16, 15, -1, -1, 16};
        hudDirty = true;
        healthBarBg = new int[]{0x00404040, 0x05202020, 0x00404040};
        healthBarFg = new int[]{0x0080FF80, 0x0500C000, 0x00008000};
        loadIndex = 0;
        splashLoading = false;
        stepPhase = 0;
        entryBombs = 0;
        entryLives = 0;
        emptyBytesA = new byte[]{};
        effectParams = new byte[]{-16, -16, 16, 16};
        emptyBytesC = new byte[]{};
        gameOver = false;
        rankPosition = 0;
        comboKeysA = new int[]{512, 2048, 32768, 131072, 32768, 2048, 512};
        comboKeysB = new int[]{262144, 512, 2048, 262144, 32768, 131072, 262144};
        comboIndex = 0;
        cheatOn = false;
        debugFlag = false;
        ignoreKeys = false;
        splashMode = 0;
        splashTick = 0;
        splashCount = 0;
        menuActive = true;
        resetFlag = false;
        charMap = new byte[]{30, 32, 32, 32, 32, 32, 32, 32, 34, 36, 36, 36, 36, 40, 40, 40, 40, 35, 45, 46, 46, 46, 46, 46, 87, 46, 52, 52, 52, 52, 56, 47, 82, 64, 64, 64, 64, 64, 64, 64, 66, 68, 68, 68, 68, 72, 72, 72, 72, 67, 77, 78, 78, 78, 78, 78, 14, 78, 84, 84, 84, 84, 88, 79, 88};
        lineHeight = 11;
        textFinished = false;
        nameBuf = new char[6];
        nameBufCopy = new char[6];
        lastTickMs = 0L;
        nameCharIdx = 0;
        nameDirty = false;
        nameCharset = new char[]{'A', 'D', 'G', 'J', 'M', 'P', 'T', 'W', '['};
        soundFlag = true;
        hintFlag = false;
        recordStore = null;
        stageSaveRows = new int[]{0, 1, 2, 3, 4, 5};
        stageSaveBits = new int[]{0, 0, 0, 0, 0, 0};
        saveData = new byte[179];
        playerSave = new byte[53];
        scoreTable = new byte[120];
        saveSlot = 0;
        currentSound = -1;
        sound1Ids = new byte[]{4, 5};
        soundIds = new byte[]{0, 1, 2, 3};
        pendingSound = -1;
        pendingStop = -1;
        lastPlayed = -1;
    }
}
