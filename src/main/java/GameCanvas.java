import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {

    public static final int bgColors[] = new int[] {
        0x5b, 0x5b, 0xdd
    };
    public static GameCanvas instance;
    protected boolean running = false;
    public static Random random = null;
    static boolean hidden;
    int frameDelay;
    public static int gameState = 34;
    public static int pendingState;
    public static int cursor;
    public static Ball player;
    public static int frameCount;
    public static int lives;
    public static int ballsLeft;
    public static int count;
    public static boolean gameOver;
    public static boolean paused = false;
    public static boolean soundOn;
    public static boolean needsRedraw;
    public static int hitCount;
    public static int comboCount;
    public static int bonusPoints;
    public static int levelDifficulty;
    public static int cameraX;
    public static int cameraY;
    public static Cursor actorSprites;
    public static Cursor bannerWidget;
    public static Cursor hudWidget;
    public static Cursor detailPanel;
    public static Cursor cursorSprites[] = new Cursor[3];
    public static int cameraLockX;
    public static long lastTickTime;
    public static long startTime;
    public static long frameTime;
    public static int mode = 0;
    public static boolean inputLocked;
    public static int effectX[];
    public static int effectY[];
    public static boolean musicEnabled = true;
    public static boolean firstRun = true;
    public static boolean demoMode;
    public static boolean bonusFlag;
    public static boolean musicOn = true;
    public static int fps = 30;
    static int tempValues[];
    static int tempPair[] = new int[2];
    public static boolean ready;
    public static boolean canContinue;
    static final byte flagTable[] = {
        1, 1, 1, 0, 0, 0, 0, 0, 0, 1,
        0, 0, 0, 0, 1, 1, 1, 1, 0, 0,
        0, 0, 0, 1, 1, 0, 0, 1, 0, 0,
        1, 0, 0, 0
    };
    public static boolean dirty;
    static int counterX[] = new int[3];
    static int counterY[] = new int[3];
    static int counterZ;
    public static Image logoImage = null;
    public static Image bgImage = null;
    public static Image backgroundImages[] = null;
    public static int bonus;
    public static boolean fadeIn;
    public static boolean busy;
    public static int animCounter;
    static long lastChangeTime[] = new long[3];
    static int lastX[] = new int[3];
    static int lastY[] = new int[3];
    static int hitCounts[] = new int[3];
    static int lastDirX[] = new int[3];
    static boolean flags[] = new boolean[3];
    static int slotCounts[] = new int[3];
    public static final int popupStartX[] = {
        0, 0, 0
    };
    public static final int popupStartY[] = {
        0, 0, 0
    };
    public static final int offsets[] = {
        0, 50, 50
    };
    public static final int extraOffsets[] = {
        -30, 0, 0
    };
    static int pathX[] = {
        0, 0
    };
    static int bannerState[] = {
        1, 1
    };
    public static int bannerX = 1;
    public static int bannerY[] = {
        145, 2
    };
    public static int bannerIndex[] = new int[2];
    public static boolean bannerKeep[] = new boolean[2];
    static boolean bannerDone[] = new boolean[2];
    public static boolean overlayShown;
    public static int overlayMode;
    static final int defaultPalette[] = {
        0x11, 6, 7, 0x12, 11, 10
    };
    public static int animState[] = {
        3, 3, 3
    };
    public static Image animFrames[][] = new Image[34][];
    public static Image animFramesAlt[][] = new Image[2][];
    public static Animation animations[] = new Animation[34];
    public static Animation animSource;
    static short levelAnimIds[];
    static byte levelBytes[][];
    static byte levelBlocks[][][];
    static byte bitmapData[][][];
    static byte tileRows[][];
    static byte tileFlags[][];
    public static int offsetX;
    public static int offsetY;
    public static int tileMap[][];
    public static int tileIndex[];
    public static short cellIndex[][];
    public static int cellOffsets[];
    public static int cellCounts[];
    public static int cellMap[][];
    public static int cellFlags[];
    public static int edgeData[][][];
    public static int headers[][];
    public static int itemData[][];
    public static int cellData[][];
    public static int extraLayers[][][];
    public static int layerCount;
    public static int layerIndex;
    public static final int angleTable[] = {
        0x0, 0x28, 0x4f, 0x74, 0x96, 0xb5, 0xcf, 0xe4, 0xf3, 0xfd, 0x100
    };
    int lastMenu;
    int lastSub;
    int lastSpeed;
    public static int menuIndex;
    public static int bonusCounter = 0;
    public static int bonusStep = 0;
    public static int idleTimer;
    public static int bonusTotal;
    public static int bonusLimit;
    public static final byte levelLayout[][] = {
        {
            0x0, -16, 1, 3, -1, 0, 0, 0, 0, 0,
            0, 1, 0, 16, 1, 3, 1, 0
        }, {
            0x0, -16, 1, 4, -2, 0, 0, -5, 0, 1,
            -1, 0, 0, 10, 1, 2, 0, 1
        }, new byte[] {
            0x0, -10, 1, 2, -1, 0, 0, 5, 0, 1,
            0, 1, 0, 16, 1, 4, 1, 0
        }, {
            0x0, -10, 1, 2, 0, 1, 0, 5, 0, 1,
            1, 0, 0, 16, 1, 4, 2, 0
        }, {
            0x0, -16, 1, 4, -1, 0, 0, -5, 0, 1,
            0, 1, 0, 10, 1, 2, 1, 0
        }
    };
    public static int frameSeq[] = {
        3, 4, 58, 6, 7, 5, 9, 10
    };
    public static boolean levelLoaded;
    public static boolean levelStarted;
    public static boolean levelFinished;
    public static int levelNumber = 0;
    public static int maxLevel = 0;
    private static boolean initialized = false;
    public static final int ballFrames[] = {
        1, 2
    };
    public static final int bumperFrames[] = {
        13, 14, 15
    };
    public static final int itemFrames[] = {
        20, 21, 78
    };
    static int blinkTick;
    public static int barHeights[] = null;
    public static boolean useBackgroundImage = true;
    public static final int lightLevels[] = {
        170, 149, 128, 106, 85, 64
    };
    public static int bumperHits;
    public static int rampHits;
    public static int targetHits;
    public static int spinnerHits;
    public static int laneHits;
    public static int bonusHits;
    static int scoreTimer;
    static int ballScore;
    static int scoreStep;
    static int bonusScore;
    static int displayScore;
    static int displayBonus;
    static int scoreDelay;
    static int unlockCount;
    public static int level = 1;
    public static boolean confirmPending;
    static int highlightTop = -1;
    static int highlightBottom = -1;
    public static int blinkPhase;
    static DataInputStream dataStream;
    static int chunkIndex;
    static int chunkOffset;
    static int chunkCount;
    static int chunkOffsets[];
    public static String creditsText;
    public static int loadStep = 0;
    public static int loadTarget;
    public static int viewLeft;
    public static int viewTop;
    public static int viewRight;
    public static int viewBottom;
    private static int scrollX;
    private static int scrollY;
    public static int originX = 0;
    public static int originY = 0;
    private static int lastOriginX = 0;
    private static int lastOriginY = 0;
    public static int gridLeft;
    public static int gridTop;
    public static int gridWidth;
    public static int gridHeight;
    public static Image bufferImage = null;
    public static Graphics bufferGraphics;
    public static byte tileData[];
    public static Cursor[] allSprites;
    public static Cursor[] layerPool = new Cursor[70];
    public static int layerTotal;
    public static Cell[] effectSprites;
    public static int effectCount;
    public static int effectIndex;
    public static int effectBounds[] = new int[4];
    public static int rowHeight = 24;
    public static int animFrame;
    public static boolean animLooping;
    public static int areaX[] = new int[4];
    public static int areaY[] = new int[4];
    public static int areaSize[] = new int[4];
    public static boolean needsRefresh = true;
    public static Cursor cameraTarget = null;
    public static int targetPos[];
    public static int cameraMode;
    public static int cameraTimer;
    public static boolean cameraLocked;
    static int scrollStepX;
    static int scrollStepY;
    public static boolean clearPending = false;
    static Animation backLayer = null;
    static Animation frontLayer = null;
    static int layerOffsets[] = new int[4];
    static int levelFlags;
    public static int layerSpeeds[] = new int[4];
    private static int eventIndex;
    static int triggerMap[][];
    static int regionMap[][];
    static int triggerValues[];
    static short triggerId;
    public static int slotValues[] = new int[4];
    public static int chosenIndex = 0;
    public static int slotCount;
    public static int pathMap[][] = (int[][]) null;
    public static int pathData[][] = (int[][]) null;
    public static int pathIndex = 0;
    public static int pathStep = 0;
    public static int pathTarget = -1;
    static Animation overlayAnimation;
    static {
        charIndex('0');
        charIndex('A');
    }
    static final int charCount = "~ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789\241\277\300\301\302\303\304\307\310\311\312\313\314\315\316\317\321\322\323\324\325\326\331\332\333\334\337%!\\'\"(),.:;?@_`|/-+* $#^".length();
    static {
        charIndex('$');
    }
    static final int hashIndex = charIndex('#');
    static final int caretIndex = charIndex('^');
    static final int colorOff = (1 * charCount + caretIndex);
    static final int colorOn = (1 * charCount + hashIndex);
    static int textIndex = 0;
    public static byte textData[][] = (byte[][]) null;
    static int scriptId;
    static int scriptTarget[];
    public static final int[] scriptOffset = {
        0,
        -32,
        0
    };
    public static final int[][] keyMasks = {
        {
            4,
            8,
            64,
            4096,
            2048
        },
        {
            32768,
            65536
        },
        {
            32,
            16384
        }
    };
    public static final int[][] scriptData = {
        {
            10,
            59,
            8,
            16,
            3,
            0,
            1,
            0,
            1,
            63,
            -1,
            0
        },
        {
            4,
            64,
            5,
            0,
            1,
            0,
            -1,
            0
        },
        {
            1,
            73,
            8,
            8,
            1,
            74,
            2,
            2,
            6,
            0,
            -1,
            0
        },
        {
            1,
            68,
            2,
            2,
            7,
            0,
            -1,
            0
        },
        {
            1,
            68,
            2,
            2,
            9,
            0,
            1,
            69,
            2,
            2,
            7,
            0,
            -1,
            0
        },
        {
            11,
            71,
            -1,
            0
        }
    };
    public static int scriptStep = 0;
    public static int scriptTimer = 0;
    public static int currentScene = 0;
    public static int sceneTimer = 0;
    public static boolean firstTime = true;
    public static boolean sceneDone = false;
    private static int sceneValues[] = null;
    private static boolean continueScript = false;
    public static boolean scriptWaiting = false;
    public static boolean scriptSkipped = false;
    public static int waitTimer = 0;
    public static boolean waitForKey = false;
    public static boolean canSkip = false;
    public static boolean exitFlag = false;
    public static int messageIndex = 0;
    public static int messageData[] = null;
    private static int messageTimer;
    static int textX;
    static int textY;
    public static int recordCount = 11;
    static int bestTotals[];
    public static int bestScores[];
    public static int bestValues[];
    public static int bestHits[];
    public static boolean recordsLoaded;
    /**
     * This is fixed when the class loads, using recordCount = 11: 9 + 44 + 11 + 44 + 1 + 11 + 1 =
     * 121. Assigning recordCount later does not change recordSize.
     */
    public static final int recordSize = 9 + recordCount * 4 + recordCount + recordCount * 4 + 1 + recordCount + 1;
    public static final int cheatCodes[][] = {
        {
            4,
            256,
            4,
            256
        },
        {
            2,
            8,
            128,
            512
        },
        {
            2,
            8,
            32,
            128
        },
        {
            8,
            512,
            512,
            2
        },
        {
            64,
            2,
            2,
            8
        },
        {
            256,
            128,
            16,
            8
        },
        {
            2,
            4,
            16,
            32
        }
    };
    public static boolean cheatInvincible = false;
    public static boolean cheatUnlocked = false;
    public static boolean cheatExtraBalls = false;
    public static boolean cheatAllItems = false;
    public static boolean cheatSkip = false;
    public static boolean cheatNoDamage = false;
    public static boolean fastForward = false;
    public static int cheatInput[] = new int[4];
    public static int cheatIndex;
    public static boolean cheatActive;
    public static int colorValues[] = {
        0, 0xffff, 0x8000
    };
    public static int colorCycle[] = {
        0, 0, 0
    };
    public static long frameTimeSum;
    public static long frameStart;
    public static long frameDelta;
    public static int fpsSamples;
    public static int avgFps;
    public static int fpsTimer;
    public static final int cutsceneData[][] = {
        {64, 432, 98, 99, 40, 40}, {64, 512, 100, 101, 40, 40}, {104, 828, 102, 103, 40, 40},
        {66, 742, 104, 105, 40, 40}, {180, 752, 106, 107, 40, 40}, {0, 0, 108, -1, 74, 75},
        {40, 25, 116, 117, 40, 40}, {40, 25, 118, 119, 40, 40}
    };
    public static int difficulty;
    public static int cutsceneStep;
    static boolean endingMode;
    static boolean endingDone;
    static Player players[];
    static int currentSfx;
    static int currentMusic;
    static int queuedSound;
    static int soundVolume;
    static final String musicFiles[] = {
        "/l.mid", "/b.mid", "/f.mid", "/t.mid", "/a.mid", "/i.mid"
    };
    static final int musicIds[] = {
        8, 9, 10, 11, 12, 13
    };
    private static byte cachedData[][];
    public static boolean soundPending;
    public static int pendingSound;

    public GameCanvas() {
        // The static instance points to the most recently constructed canvas.
        instance = this;
        setFullScreenMode(true);
        cursorSprites[0] = new Cursor();
        cursorSprites[0].kind = 1;
        cursorSprites[0].setFrame(2);
        cursorSprites[1] = new Cursor();
        cursorSprites[1].kind = 1;
        cursorSprites[1].setFrame(2);
        cursorSprites[2] = new Cursor();
        cursorSprites[2].kind = 1;
        cursorSprites[2].setFrame(6);
        bannerWidget = new Cursor();
        bannerWidget.kind = 0;
        bannerWidget.setFrame(1);
        hudWidget = new Cursor();
        hudWidget.kind = 3;
        detailPanel = new Cursor();
        detailPanel.kind = 28;
        resetCheats();
        // Seeding from the clock gives a different sequence on each run.
        random = new Random(System.currentTimeMillis());
    }

    private static void resetTime() {
        lastTickTime = 0L;
    }

    private static void updateBall() {
        player.resetPhysics();
    }

    private void repaintNow() {
        repaint();
        serviceRepaints();
    }

    private static void tickAll() {
        player.step();
        player.integrate();
        // Stage.timer counts down by one per frame and stops at zero.
        if (Stage.timer > 0) {
            Stage.timer--;
        }
        player.clamp();
        tickSprites();
    }

    /**
     * Each call starts another thread running run().
     */
    public final void nextLevel() {
        Thread thread;
        (thread = new Thread(this)).start();
    }

    private void startGame() {
        resetGame();
        updateParts();
        player.kickTimer = 0;
        player.reset();
        player.bounces = 0;
        player.ammoA = 0;
        player.ammoB = 0;
        player.ammoC = 0;
        for (int i = 0; i < Stage.spriteCount; i++) {
            Stage.sprites[i].reset();
        }

        for (int i = 0; i < effectCount; i++) {
            effectSprites[i].update();
        }

        // The countdown in run() starts from the current frame time.
        startTime = frameTime;
        freeSlots();
        // The old slots are freed before 30 new ones are allocated. Repeated starts do not stack
        // allocations.
        allocSlots(30);
        player.launched = false;
        player.setAnimState(false, 0);
        player.score = 0;
        refreshVisible();
        Stage.phaseA = 0;
        Stage.ready = false;
        // Fills the tiles of a 144 x 160 area from the view origin, inclusive. With origin (0, 0)
        // this covers tiles 0..143 by 0..159.
        drawTileBlock(originX, originY, (originX + 144) - 1,
                (originY + 160) - 1);
        // The game starts in state 15, which waits for the HUD before play begins.
        changeState(15);
    }

    private static void resetGame() {
        needsRefresh = true;
        inputLocked = false;
        counterZ = 0;
        bannerState[0] = 1;
        bannerState[1] = 1;
        for (int i = 0; i < 3; i++) {
            animState[i] = 3;
            counterX[i] = 0;
            counterY[i] = 0;
        }

        hudWidget.setFrame(1);
        hudWidget.dragX = 0;
        hudWidget.dragY = 0;
        hudWidget.active = false;
        exitFlag = false;
        updateViewBounds();
        bumperHits = rampHits = targetHits = spinnerHits = laneHits = 0;
        eventIndex = 0;
        queuedSound = -1;
    }

    /**
     * Each velocity component is steered toward the remaining distance on that axis. The ball
     * stops only on an exact match of both x and y; otherwise animation 255 keeps playing. target
     * needs at least two entries.
     */
    private static void moveBallTo(int target[]) {
        player.velocity[0] = approachValue(target[0] - player.pos[0], player.velocity[0]);
        player.velocity[1] = approachValue(target[1] - player.pos[1], player.velocity[1]);
        if (player.pos[0] == target[0] && player.pos[1] == target[1]) {
            player.stop();
            return;
        } else {
            player.setAnim(255);
            return;
        }
    }

    private void updateFrame() {
        updateCamera(player);
        updateSlots();
        tickAll();
    }

    public final void run() {
        try {
            // The loop ends only when running becomes true, or when an exception escapes an
            // update. In both cases handleBack runs afterwards.
            while (!running) {
                if (!hidden) {
                    syncState();
                    // Queued sounds are held back in states 7 and 30. Only ids of 8 or more are
                    // played, and the request is cleared once it has been played.
                    if (gameState != 7 && gameState != 30 && soundPending && pendingSound != -1 && pendingSound >= 8) {
                        playSound(pendingSound);
                        pendingSound = -1;
                        soundPending = false;
                    }
                    switch (gameState) {
                        default:
                            break;

                        case 9:
                            updateLoadState();
                            break;

                        case 21:
                            updateLevelSelect();
                            break;

                        case 8:
                            updateWait();
                            break;

                        case 5:
                            updateLoading();
                            break;

                        case 3:
                            updateBall();
                            moveBallTo(effectY);
                            updateGame();
                            updateFrame();
                            break;

                        case 6:
                            updateState();
                            updateSlots();
                            break;

                        case 7:
                            updateState();
                            break;

                        case 33:
                            updateLayout();
                            break;

                        case 34:
                            loadFirstLogo();
                            break;

                        case 35:
                            loadSecondLogo();
                            break;

                        case 36:
                            loadGameLogo();
                            break;

                        case 28:
                            handleStartInput();
                            break;

                        case 29:
                            handleOptionsInput();
                            break;

                        case 24:
                            handleTitleInput();
                            break;

                        case 12:
                            // 16416 is 32 | 16384, the two bits listed in keyMasks[2].
                            if (hasKey(16416)) {
                                advanceLevel();
                            }
                            break;

                        case 14:
                            handleMenuInput();
                            break;

                        case 13:
                            initIntro();
                            break;

                        case 10:
                            loadTutorial();
                            break;

                        case 2:
                            // While tryResume reports true, the rest of that state's update is
                            // skipped for the frame. The screen is still repainted.
                            if (tryResume(false)) {
                                break;
                            }
                            applyDpad();
                            updateBall();
                            updateFrame();
                            break;

                        case 26:
                            if (tryResume(false)) {
                                break;
                            }
                            player.launched = false;
                            player.setAnimState(false, 0);
                            updateBall();
                            moveBallTo(scriptTarget);
                            // The script starts only after the ball reaches scriptTarget exactly.
                            // The state is switched to 25 before startScript is called.
                            if (player.pos[0] == scriptTarget[0] && player.pos[1] == scriptTarget[1]) {
                                changeState(25);
                                startScript(scriptId);
                            }
                            updateFrame();
                            break;

                        case 25:
                            runScriptStep();
                            break;

                        case 15:
                            if (tryResume(false)) {
                                break;
                            }
                            paused = true;
                            if (player == null) {
                                System.out.println("m_ball is null");
                            }
                            player.stop();
                            updateBall();
                            // The game waits in state 15, paused, with the ball held still, until
                            // the HUD widget turns active. Time is then reset and play moves to
                            // state 2.
                            if (hudWidget.active) {
                                busy = false;
                                paused = false;
                                resetTime();
                                changeState(2);
                            }
                            updateFrame();
                            break;
                    }
                    // serviceRepaints blocks until paint has finished. The next update therefore
                    // never runs while the previous frame is still being drawn.
                    repaintNow();
                }
                // Frame limiting and timing run even while hidden. frameDelta stays current when
                // the canvas is shown again.
                limitFrameRate(50);
                markFrameStart();
                // cursor is set to gameState at the end of every pass, so here it holds the
                // previous pass's state. The countdown only runs when the game was in state 2 on
                // both the previous and the current pass, so the first frame after entering state
                // 2 adds no time.
                if (gameState == 2 && cursor == 2 && !hidden) {
                    long delta = frameDelta;
                    // The step is at least 50 ms even when the frame was faster. With frameDelta
                    // 30 it adds 50; with frameDelta 80 it adds 80. Both lastTickTime and
                    // startTime move by the same amount.
                    lastTickTime += delta > 50L ? delta : 50L;
                    if ((levelFlags & 2) != 0) {
                        startTime -= delta > 50L ? delta : 50L;
                        // The first test adds nothing to the second, so this fires once startTime
                        // reaches -1000 or lower. It is reset to 0 after each unit, so with 50 ms
                        // steps one unit of ammoA is spent every 20 frames.
                        if (startTime <= 0L && startTime <= -1000L) {
                            player.ammoA--;
                            // When the last unit is spent the game leaves state 2 for state 7.
                            // Otherwise the countdown restarts from zero and plays triggerAnim(1).
                            if (player.ammoA <= 0) {
                                changeState(7);
                                onKeyPressed(97);
                            } else {
                                startTime = 0L;
                                triggerAnim(1);
                            }
                        }
                    }
                }
                resumeMusic();
                cursor = gameState;
                if (frameDelay > 0) {
                    frameDelay--;
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        handleBack();
    }

    public static boolean isGameOver() {
        // True only on level 11, which is treated as the final level.
        if (levelNumber == 11) {
            return true;
        } else {
            return false;
        }
    }

    private static void updateGame() {
        // The target is a copy of actorSprites.pos, so moving it does not move the actor. It is
        // offset by (-512, -76, +76) and trails fly from effectX toward it.
        int target[] = copyVec(actorSprites.pos);
        target[0] -= 512;
        target[1] -= 76;
        target[2] += 76;
        // The level-end logic runs only when the ball sits exactly on effectY. moveBallTo(effectY)
        // is called first each frame in state 3, so this is reached once the ball has arrived.
        if (player.pos[0] == effectY[0] && player.pos[1] == effectY[1]) {
            player.setTarget(0, 45);
            // Level flag bit 1 or the final level ends the level here. The final level goes to
            // state 28, the others to state 12. In both cases the state changes only after the
            // ball has landed, so this check repeats each frame until then.
            if ((levelFlags & 1) != 0 || isGameOver()) {
                if (isGameOver()) {
                    if (currentMusic != 8) {
                        playSound(8);
                    }
                    if (player.landed) {
                        changeState(28);
                        idleTimer = 0;
                    }
                    return;
                }
                int[] cameraOffsets;
                setCameraOffsets(cameraOffsets = new int[2]);
                if (currentMusic != 8) {
                    stopPlayer(currentMusic);
                    playSound(8);
                }
                if (player.landed) {
                    changeState(12);
                }
                return;
            }
            // effectX is created once, at the player's position with z raised by 256, and is kept
            // until something else clears it. Later trails in the same session start from the same
            // point.
            if (effectX == null) {
                effectX = new int[3];
                effectX[0] = player.pos[0];
                effectX[1] = player.pos[1];
                effectX[2] = player.pos[2] + 256;
                bonus = 4;
            }
            if (inputLocked) {
                if (player.ammoA == 0 && player.ammoB == 0 && player.ammoC == 0 && actorSprites.state == 0) {
                    actorSprites.setFrame(2);
                    spawnExplosion(actorSprites.pos, 31, 2);
                }
                // counterX and counterY are all zero only before the first drain frame. This takes
                // a copy of the three ammo counts before any are spent, and plays sound 8 once.
                if (counterX[0] == 0 && counterX[1] == 0 && counterX[2] == 0) {
                    playSound(8);
                    counterX[0] = player.ammoA;
                    counterX[1] = player.ammoB;
                    counterX[2] = player.ammoC;
                    counterY[0] = player.ammoA;
                    counterY[1] = player.ammoB;
                    counterY[2] = player.ammoC;
                }
                // Ammo drains in a fixed order: all of A (trail 2/0, anim 1), then B (trail 2/1,
                // anim 2), then C (trail 7/0, anim 3). At most one unit is spent per pass.
                if (counterZ == 0) {
                    if (player.ammoA > 0) {
                        spawnTrail(effectX, target, 2, 0, 0, false);
                        triggerAnim(1);
                        player.ammoA--;
                        if (player.ammoA < 0) {
                            player.ammoA = 0;
                        }
                    } else if (player.ammoB > 0) {
                        spawnTrail(effectX, target, 2, 1, 0, false);
                        triggerAnim(2);
                        player.ammoB--;
                        if (player.ammoB < 0) {
                            player.ammoB = 0;
                        }
                    } else if (player.ammoC > 0) {
                        spawnTrail(effectX, target, 7, 0, 0, false);
                        triggerAnim(3);
                        player.ammoC--;
                        if (player.ammoC < 0) {
                            player.ammoC = 0;
                        }
                    }
                }
                counterZ = (counterZ + 1) % 1;
            }
        }
        // Once every count and its copy are at zero, the actor gets frame 2 and an explosion. This
        // covers actor states other than 0 and 3; state 0 is handled in the draining branch above.
        if (counterY[0] <= 0 && counterY[1] <= 0 && counterY[2] <= 0 && player.ammoA <= 0 && player.ammoB <= 0 && player.ammoC <= 0 && actorSprites.state != 3 && actorSprites.state != 0) {
            actorSprites.setFrame(2);
            spawnExplosion(actorSprites.pos, 31, 2);
        }
        if (actorSprites != null && actorSprites.active && actorSprites.state == 3) {
            fadeIn = true;
        }
        // While the ammo drains, busy puts back the counts copied into counterX, stops sound 8 and
        // jumps to the results state. Any ammo drained so far is not lost.
        if (busy) {
            stopPlayer(8);
            player.ammoA = counterX[0];
            player.ammoB = counterX[1];
            player.ammoC = counterX[2];
            changeState(12);
        }
    }

    public final void paint(Graphics g) {
        // Whole frames are skipped while frameDelay equals 2. run() lowers frameDelay by one each
        // pass, so at most one frame is lost per countdown.
        if (frameDelay == 2) {
            return;
        }
        // Every screen is drawn into a fixed 128 x 149 area. The centre points (64, 74) used below
        // are half of that, rounded down.
        g.setClip(0, 0, 128, 149);
        switch (gameState) {
            case 12:
                drawResults(g);
                break;
            case 6:
                renderState(g);
                drawPanel(g, 0);
                break;
            case 7:
                renderState(g);
                break;
            case 8:
            case 10:
                clearScreen(g);
                break;
            case 33:
                // On the frame that clears the screen, paint returns before drawHighlights and
                // drawDebug, and the flag is dropped. Only one blank frame is shown.
                if (clearPending) {
                    clearScreen(g);
                    clearPending = false;
                    return;
                }
                drawLetterbox(g);
                break;
            case 15:
                if (clearPending) {
                    clearScreen(g);
                    clearPending = false;
                    return;
                }
                drawScrollingView(g, cameraX, cameraY);
                drawVisibleSprites(g);
                drawSlots(g);
                // These are the screen centre in world coordinates. The widget therefore stays at
                // mid-screen however the camera scrolls. It is hidden on the final level.
                hudWidget.drawX = cameraX + 64;
                hudWidget.drawY = cameraY + 74;
                if (!isGameOver()) {
                    hudWidget.draw(g);
                }
                break;
            case 2:
            case 25:
            case 26:
                drawScrollingView(g, cameraX, cameraY);
                drawPanel(g, 2);
                drawVisibleSprites(g);
                drawSpriteTiles(g, player);
                setHighlight(-1, 3);
                // While the overlay is shown, the screen is filled and the panel, map and slots
                // are left out. The hint and banners still draw on top.
                if (overlayShown) {
                    fillScreen(g, 0);
                }
                drawHint(g);
                if (!overlayShown) {
                    drawPanel(g, 0);
                }
                // The map is drawn only when level flag bit 2 is set. The same bit enables the
                // ammo countdown in run().
                if (!overlayShown && (levelFlags & 2) != 0) {
                    drawMap(g);
                }
                if (!overlayShown) {
                    drawSlots(g);
                }
                drawBanners(g);
                break;
            case 3:
                drawScrollingView(g, cameraX, cameraY);
                drawVisibleSprites(g);
                drawPanel(g, 0);
                drawSlots(g);
                drawBanners(g);
                drawHint(g);
                break;
            case 5:
                clearScreen(g);
                g.setColor(0);
                drawBarLow(g);
                break;
            case 13:
                drawBackground(g);
                drawHintAt(g, 28);
                break;
            case 24:
                drawBackground(g);
                drawHintAt(g, 75);
                break;
            case 21:
            case 9:
                // The background is drawn only on the first frame (loadStep 0) or while frameDelay
                // is still counting down. Setting loadStep to 5 afterwards means later frames only
                // redraw the bar and title on top. loadStep 100 skips the background entirely.
                if (frameDelay > 0 || loadStep == 0) {
                    if (loadStep == 100) {
                        break;
                    }
                    if (useBackgroundImage) {
                        // The level data is released and the collector run before the menu images
                        // are loaded. Both sets are not meant to be held in memory at once.
                        releaseLevel();
                        System.gc();
                        if (backgroundImages == null) {
                            loadMenuImages(1);
                        }
                        drawBackground(g);
                    } else {
                        g.setColor(0xf99e2c);
                        g.fillRect(0, 0, 128, 149);
                        drawBackdrop(g);
                    }
                    loadStep = 5;
                }
                drawBarHigh(g);
                drawTitleFor(g, levelNumber);
                break;
            case 34:
                g.setClip(0, 0, 128, 149);
                g.setColor(0xffffff);
                g.fillRect(0, 0, 128, 149);
                if (logoImage != null) {
                    drawImageAt(g, logoImage, 64, 74, 3);
                }
                break;
            case 35:
                g.setClip(0, 0, 128, 149);
                g.setColor(0xffffff);
                g.fillRect(0, 0, 128, 149);
                if (logoImage != null) {
                    drawImageAt(g, logoImage, 64, 74, 3);
                }
                break;
            case 36:
                clearScreen(g);
                if (logoImage != null) {
                    drawImageAt(g, logoImage, 64, 74, 3);
                }
                break;
            case 28:
                drawBackground(g);
                drawHintAt(g, 77);
                drawBlinkingText(g, 0, 12);
                break;
            case 29:
                drawBackground(g);
                drawHintAt(g, 76);
                break;
            case 14:
                drawCredits(g);
                break;
        }
        drawHighlights(g);
        drawDebug(g);
    }

}
