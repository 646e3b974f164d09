import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Canvas that keeps game, menu, save, cheat, timing and sound state in static fields. instance
 * lets static code reach the canvas object.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static GameCanvas instance;
    protected boolean running = false;
    public static Random random = null;
    static boolean hidden;
    public static int gameState = 34;
    public static int previousState;
    public static Ball player;
    public static int frameCount;
    public static int lives;
    public static int ballsLeft;
    public static boolean gameOver;
    public static boolean paused = false;
    public static int hitCount;
    public static int difficulty2;
    public static int cameraX;
    public static int cameraY;
    public static Cursor actorSprites;
    public static Cursor bannerWidget;
    public static int mode = 0;
    public static int[] effectX;
    public static boolean musicEnabled = true;
    public static boolean firstRun = true;
    public static boolean demoMode;
    public static int fps = 30;
    public static boolean ready;
    public static boolean canContinue;
    public static boolean dirty;
    public static Image bgImage = null;
    public static Image[] backgroundImages = null;
    public static int bonus;
    public static boolean busy;
    public static int slotCount;
    static long[] slotTimes = new long[3];
    static int[] slotValues = new int[3];
    static int[] slotTargets = new int[3];
    static int[] slotSteps = new int[3];
    static int[] slotIds = new int[3];
    static boolean[] slotActive = new boolean[3];
    public static int[] bannerIndex;

    public static Image[][] animFrames;
    public static Image[][] animFramesAlt;

    public static Animation[] animations;
    public static Animation animSource;

    static short[] levelAnimIds;

    static byte[][] byteTables;

    static byte[][][] frameData;

    static byte[][][] bitmapData;
    static byte[][] paletteData;

    static byte[][] moduleData;

    public static int offsetX;
    public static int offsetY;

    public static int[][] tileMap;
    public static int[] tileFlags;
    public static short[][] cellIndex;
    public static int[] cellFlags;

    public static int idleTimer;

    public static int menuOffset;
    public static int menuState;

    public static boolean tempEndingDone;
    public static boolean tempEndingMode;
    public static boolean tempMusicEnabled;

    public static int levelNumber;
    static int unlockCount;
    public static int level;
    public static boolean confirmPending;
    public static int blinkPhase;
    static int chunkCount;
    static int[] chunkOffsets;
    public static int loadStep;
    public static boolean levelEnded;

    static Animation backLayer;
    static Animation frontLayer;

    public static final int[][] sceneKeys;

    public static int scriptId;
    public static int currentScene;
    public static int sceneKey;
    public static boolean sceneStarted;
    private static int confirmAction;

    static int unlockedLevel;
    static int savedLevel;
    public static int levelCount;

    static int[] bestTotals;
    public static int[] levelRanks;
    public static int[] bestValues;
    public static int[] bestHits;
    public static boolean hasSave;
    public static final int saveSize;

    public static final int[][] cheatCodes;
    public static boolean cheatInvincible;
    public static boolean cheatUnlocked;
    public static boolean showFps;
    public static boolean showFpsColor;
    public static boolean cheatSkip;
    public static boolean cheatNoDamage;
    public static boolean fastForward;
    public static int[] cheatKeys;
    public static int cheatKeyCount;
    public static boolean cheatInput;
    public static int[] colorCycle;
    public static int[] colorValues;
    public static long frameTimeSum;
    public static long frameStart;
    public static long frameDelta;
    public static int fpsSamples;
    public static int avgFps;
    public static int currentFps;

    public static final int[][] ballTable;

    public static int cutsceneFrame;
    public static int difficulty;
    static boolean endingMode;
    static boolean endingDone;

    //sound
    static Player[] players;
    static int currentSfx;
    static int currentMusic;
    static int playerCount;
    static final String[] midiPaths;
    static final int[] midiIds;

    private static byte[][] soundData;
    public static boolean musicInterrupted;
    public static int interruptedMusic;

    private static void updateScene() {
        if (paused) {
            paused = false;
        }
        // The scene's starting action is set only once. A matched key clears sceneStarted so the
        // next scene sets its own action.
        if (!sceneStarted) {
            sceneStarted = true;
            switch (currentScene) {
                case 0:
                    player.setAction(true, 1);
                    break;
                case 2:
                    player.setAction(true, 36);
                    break;
                default:
                    break;
            }
        }

        // Every listed key is tested. When several are held, the last match sets sceneKey, and
        // loadScript runs once for each match.
        int length = sceneKeys[currentScene].length;
        for (int i = 0; i < length; ++i) {
            if (hasKey(sceneKeys[currentScene][i])) {
                sceneKey = sceneKeys[currentScene][i];
                sceneStarted = false;
                player.setAction(false, 0);
                loadScript(scriptId);
            }
        }
    }

    private static void handleSceneKeys() {
        int newScene = 0;
        switch (sceneKey) {
            case 4:
            case 4096:
                newScene = 61;
                mode = 1;
                break;
            case 8:
                newScene = 60;
                mode = 0;
                break;
            case 64:
            case 2048:
                newScene = 62;
                mode = 2;
                break;
            // Any other key goes to scene 0 and leaves mode unchanged.
            default:
                break;
        }
        // loadScript runs before currentScene changes.
        loadScript(scriptId);
        currentScene = newScene;
    }

    private static void handleSelectKeys() {
        int newScene = 0;
        switch (sceneKey) {
            case 32:
            case 16384:
            case 65536:
                newScene = 66;
                clearKeys();
                break;
            // Starts the game and returns without loading a script or changing scene.
            case 32768:
                instance.startGame();
                finishScene();
                player.visible = false;
                return;
            default:
                break;
        }
        loadScript(scriptId);
        currentScene = newScene;
    }

    public static void changeState(int menuState) {

        gameOver = false;
        Stage.menuMode = false;
        switch (menuState) {
            // Cases 2 and 25 fall through to 26, and all three end with setHighlight(-1, 3).
            case 2:
                Stage.menuMode = true;
            case 25:
                Stage.menuMode = true;
            case 26:
                setHighlight(-1, 3);
                break;
            case 9:
            // After flagging game over, these fall through into cases 3 and 5.
            case 21:
                gameOver = true;
            case 3:
            case 5:
                setHighlight(-1, -1);
                break;
            case 6:
                paused = false;
                break;
            case 7:
                setHighlight(-1, -1);
                break;
            // Drops the background images and restarts loading, then falls through to the shared
            // setHighlight.
            case 10:
                loadStep = 0;
                idleTimer = 0;
                backgroundImages = null;
                bgImage = null;
                System.gc();
            case 8:
            case 34:
            case 35:
            case 36:
                setHighlight(-1, -1);
                break;
            case 12:
                // Scores are updated before unlocking, and the unlock only ever raises
                // unlockedLevel. Saving comes last, so it stores both.
                updateScores();
                if (!isGameOver() && unlockedLevel < levelNumber + 1) {
                    unlockedLevel = levelNumber + 1;
                }
                unloadAll();
                saveGame();
                setHighlight(-1, -1);
                break;
            case 13:
            case 24:
                setHighlight(2, 1);
                break;
            case 14:
                blinkPhase = 0;
                level = 1;
                setHighlight(0, -1);
                break;
            case 15:
                levelEnded = true;
                // Outside demo mode, ending level 1 does not call showMenu.
                if (demoMode || levelNumber != 1) {
                    showMenu();
                }
                setHighlight(-1, 3);
                break;
            case 28:
                setHighlight(-1, -1);
                break;
            case 33:
                blinkPhase = 0;
                setHighlight(0, 4);
                switch (difficulty) {
                    case 0:
                        playSound(13);
                        cutsceneFrame = 0;
                        updateLayers(2);
                        demoMode = true;
                        saveGame();
                        break;
                    case 1:
                        cutsceneFrame = 5;
                        break;
                    case 2:
                        if (difficulty2 == 0) {
                            // Difficulty 2 uses one of the last two ballTable rows, chosen by
                            // difficulty2.
                            cutsceneFrame = ballTable.length - 2;
                        } else
                            cutsceneFrame = ballTable.length - 1;
                        setHighlight(-1, 4);
                        break;
                    default:
                        break;
                }
            // Case 33 falls through to here and does nothing more.
            default:
                break;
        }
        // Set only after the switch, so every call above still sees the previous gameState.
        gameState = menuState;
    }

    private static void setMenuState(int newMenuState) {

        switch (newMenuState) {
            case 0:
                idleTimer = firstRun ? 0 : 1;
                playSound(11);
                setHighlight(-1, 1);
                break;
            case 1:
                menuOffset = 0;
                idleTimer = mode;
            // Case 1 falls through to share case 4's highlight.
            case 4:
                setHighlight(0, 1);
                break;
            case 2:
                setHighlight(0, 1);
                break;
            case 3:
                idleTimer = 0;
                setHighlight(0, 1);
                break;
            case 5:
                setHighlight(-1, -1);
                break;
            case 7:
                tempEndingDone = endingDone;
                tempEndingMode = endingMode;
                tempMusicEnabled = musicEnabled;
                setHighlight(0, 1);
                break;
            case 8:
                setHighlight(2, 1);
                break;
            case 9:
                setHighlight(0, 1);
                break;
            default:
                break;
        }
        menuState = newMenuState;
    }

    /**
     * Opens the confirmation menu; handleInput later reads confirmAction to decide what confirming
     * does.
     */
    public static void onKeyPressed(int action) {
        setMenuState(8);
        confirmAction = action;
    }

    private void handleInput() {

        if (hasKey(32768)) {
            if (gameState == 7) {
                if (confirmAction == 97) {
                    changeState(21);
                    loadStep = 0;
                } else {
                    setMenuState(3);
                }
            } else {
                setMenuState(0);
                if (confirmAction == 79) {
                    idleTimer = 7;
                } else if (confirmAction == 82) {
                    idleTimer = 0;
                }
            }
        } else if (hasKey(81952)) {
            switch (confirmAction) {

                case 79:
                    GloftTRMA.exitApp();
                    break;
                case 80:
                    if (previousState == 25) {
                        finishScene();
                    }
                    changeState(21);
                    loadStep = 0;
                    break;
                case 81:
                case 97:
                    if (previousState == 25) {
                        finishScene();
                    }
                    idleTimer = 0;
                    clearKeys();
                    changeState(2);
                    startGame();
                    break;
                case 82:
                    deleteSave();
                    setMenuState(4);
                    idleTimer = 0;
                    break;
                default:
                    break;
            }

        }
        // Keys are cleared even when nothing matched, so each press is handled only once.
        clearKeys();
    }

    // Writes value as four big-endian bytes starting at index.
    private static void writeInt(byte[] bytes, int index, int value) {
        // For example, 0x01020304 becomes 01 02 03 04 and -1 becomes FF FF FF FF. index is a local
        // copy, so callers advance their own position by 4.
        bytes[index++] = (byte) (0xFF & value >> 24);
        bytes[index++] = (byte) (0xFF & value >> 16);
        bytes[index++] = (byte) (0xFF & value >> 8);
        bytes[index] = (byte) (0xFF & value);
    }

    private static void resetSaveData() {
        unlockedLevel = 1;
        savedLevel = 1;
        bestTotals = new int[levelCount];
        bestValues = new int[levelCount];
        levelRanks = new int[levelCount];
        bestHits = new int[levelCount];
        for (int i = 0; i < levelCount; ++i) {
            // -1 marks a level with no best result yet. levelCount must be set before this runs.
            bestTotals[i] = -1;
            levelRanks[i] = 0;
            bestValues[i] = -1;
            bestHits[i] = 0;
        }
        unlockCount = 0;
        fps = 30;
        Stage.cleared = false;
    }

    // Writes (saving) or reads settings and progress in the record store.
    private static void persistData(boolean saving) {
        // Loading starts from defaults. A missing record leaves a fresh profile, and a read that
        // throws part way keeps defaults for every field not yet reached.
        if (!saving) {
            mode = 0;
            difficulty2 = 0;
            endingMode = true;
            endingDone = true;
            musicEnabled = true;
            resetSaveData();
        }

        try {
            RecordStore store = RecordStore.openRecordStore("m", true);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);

            if (saving) {
                // The writes below fill 11 + 10 * levelCount bytes. The 11 are the nine leading
                // bytes plus ready and canContinue. Each level adds four bytes of bestTotals, one
                // rank, four bytes of bestValues and one hit count. For example, levelCount 10
                // needs 111 bytes, so saveSize must be at least that. The read branch must keep
                // exactly this order.
                byte[] data = new byte[saveSize];
                int i = 0;
                data[i++] = (hasSave ? (byte) 1 : 0);
                data[i++] = (endingMode ? (byte) 1 : 0);
                data[i++] = (endingDone ? (byte) 1 : 0);
                data[i++] = (musicEnabled ? (byte) 1 : 0);
                data[i++] = (byte) mode;
                data[i++] = (byte) difficulty2;
                data[i++] = (byte) unlockedLevel;
                data[i++] = (byte) savedLevel;
                data[i++] = (demoMode ? (byte) 1 : 0);

                for (int index = 0; index < levelCount; ++index, i += 4) {
                    writeInt(data, i, bestTotals[index]);
                }
                for (int index = 0; index < levelCount; ++index) {
                    data[i++] = (byte) levelRanks[index];
                }
                for (int index = 0; index < levelCount; ++index, i += 4) {
                    writeInt(data, i, bestValues[index]);
                }
                data[i++] = (ready ? (byte) 1 : 0);
                for (int index = 0; index < levelCount; ++index) {
                    data[i++] = (byte) bestHits[index];
                }
                data[i] = (canContinue ? (byte) 1 : 0);

                // Only the first record is used; saving overwrites it in place instead of adding
                // another.
                if (enumeration.hasNextElement()) {
                    store.setRecord(enumeration.nextRecordId(), data, 0, saveSize);
                } else {
                    store.addRecord(data, 0, saveSize);
                }
            } else if (enumeration.hasNextElement()) {
                byte[] data = store.getRecord(enumeration.nextRecordId());
                int i = 0;
                hasSave = data[i++] != 0;
                endingMode = data[i++] != 0;
                endingDone = data[i++] != 0;
                musicEnabled = data[i++] != 0;
                // Bytes come back signed, so a value saved above 127 reads as negative (200
                // becomes -56). The same holds for ranks and hit counts below.
                mode = data[i++];
                difficulty2 = data[i++];
                unlockedLevel = data[i++];
                savedLevel = data[i++];
                if (savedLevel >= 10) {
                    savedLevel = 1;
                }
                demoMode = data[i++] != 0;

                for (int index = 0; index < levelCount; ++index, i += 4) {
                    bestTotals[index] = readInt(data, i);
                }
                for (int index = 0; index < levelCount; ++index) {
                    levelRanks[index] = data[i++];
                }
                for (int index = 0; index < levelCount; ++index, i += 4) {
                    bestValues[index] = readInt(data, i);
                }
                ready = data[i++] != 0;

                unlockCount = 0;
                for (int index = 0; index < levelCount; ++index) {
                    bestHits[index] = data[i++];
                    // unlockCount is not stored; it is rebuilt as the sum of all per-level hit
                    // counts.
                    unlockCount += bestHits[index];
                }
                canContinue = data[i] != 0;

                if (hasSave) {
                    firstRun = false;
                } else {
                    firstRun = true;
                }

            } else {
                firstRun = true;

            }

            enumeration.destroy();
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void saveGame() {
        // Set before writing so the stored first byte says a save exists.
        hasSave = true;
        persistData(true);
    }

    private static void loadGame() throws Exception {
        persistData(false);
    }

    private static void deleteSave() {
        // If deleting throws, the reset below is skipped as well. After a successful delete,
        // persistData(true) recreates the store with one record of defaults.
        try {
            RecordStore.deleteRecordStore("m");
            resetSaveData();
            firstRun = true;
            demoMode = true;
            hasSave = false;
            persistData(true);
        } catch (Exception ex) {
        }
    }

    private static void resetCheats() {
        cheatKeyCount = 0;
        cheatInput = false;
        cheatInvincible = false;
        cheatUnlocked = false;
        showFps = false;
        showFpsColor = false;
        cheatSkip = false;
        cheatNoDamage = false;
        fastForward = false;
    }

    private static void pushKey(int key) {
        // Only four keys are kept. A fifth key wraps to slot 0 with count 1, so a code longer than
        // four keys can never match, and cheatKeys needs at least four slots.
        cheatKeyCount %= 4;
        cheatKeys[cheatKeyCount] = key;
        ++cheatKeyCount;
    }

    private static boolean sequenceMatches(int[] sequence, int[] pattern) {
        int length = pattern.length;
        // Lengths must be equal, so any extra key typed before the end key makes the sequence
        // fail.
        if (cheatKeyCount != length) {
            return false;
        }
        for (int i = 0; i < cheatKeyCount; ++i) {
            if (sequence[i] != pattern[i]) {
                return false;
            }
        }
        return true;
    }

    private static void checkCheatCode() {
        int matched = -1;
        int length = cheatCodes.length;
        // The first matching code wins, so the order of cheatCodes matters.
        for (int i = 0; i < length; ++i) {
            if (sequenceMatches(cheatKeys, cheatCodes[i])) {
                matched = i;
                break;
            }
        }
        if (matched == -1) {
            return;
        }
        switch (matched) {
            case 0:
                cheatInvincible = !cheatInvincible;
                return;
            case 1:
                // Changes values in memory only; nothing is saved here.
                unlockedLevel = levelCount - 1;
                unlockCount = 6;
                firstRun = false;
                return;
            case 2:
                showFps = !showFps;
                return;
            case 3:
                showFpsColor = !showFpsColor;
                return;
            case 4:
                fastForward = !fastForward;
                return;
            case 5:
                cheatSkip = true;
                return;
            case 6:
                cheatNoDamage = !cheatNoDamage;
                return;
        }
    }

    // Key 262144 starts a cheat sequence, key 1 ends and checks it.
    private static void handleCheatKey(int key) {
        // Pressing this key again mid-sequence discards what was typed.
        if (key == 262144) {
            cheatKeyCount = 0;
            cheatInput = true;
            return;
        }
        if (cheatInput && key == 1) {
            checkCheatCode();
            cheatKeyCount = 0;
            cheatInput = false;
            return;
        }
        if (cheatInput) {
            pushKey(key);
        }
    }

    private void drawDebug(Graphics g) {
        if (showFps) {
            g.setColor(0);
            drawOutlinedText(g, new StringBuffer().append("FPS: ").append(currentFps).append("     Avg FPS: ").append(avgFps).toString(), 10, 50, 0);
            // U is used memory, total minus free, in KB.
            long totalKb = Runtime.getRuntime().totalMemory() / 1024L;
            long freeKb = Runtime.getRuntime().freeMemory() / 1024L;
            drawOutlinedText(g, new StringBuffer().append("U:").append(totalKb - freeKb).append("  T:").append(totalKb).append("  F:").append(freeKb).toString(), 10, 25, 0);
        }
        if (showFpsColor) {
            drawFpsColor(g);
        }
    }

    private static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor) {
        int oldColor = g.getColor();
        // The white copies are drawn first, offset by one pixel in eight directions, so the text
        // in the original colour lands on top as an outline.
        g.setColor(0xFFFFFF);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x - 1, y - 1, anchor);
        g.drawString(text, x + 1, y - 1, anchor);
        g.drawString(text, x - 1, y + 1, anchor);
        g.drawString(text, x + 1, y + 1, anchor);
        g.setColor(oldColor);
        g.drawString(text, x, y, anchor);
    }

    private static void drawFpsColor(Graphics g) {
        Stage.hueToRgb(colorCycle, colorValues);
        g.setColor(colorValues[0], colorValues[1], colorValues[2]);
        // Anchor 20 is TOP | LEFT.
        g.drawString(new StringBuffer().append("").append(avgFps).toString(), 64, 0, 20);
        // Adding 1310 per frame wraps past 65536 after about 50 frames.
        colorCycle[0] += 1310;
        colorCycle[0] %= 65536;
    }

    private static void markFrameStart() {
        frameStart = System.currentTimeMillis();
    }

    // Waits until the given number of milliseconds has passed since the frame start and updates the FPS figures.
    private static void limitFrameRate(int frameMillis) {
        try {
            // Sleeps in 1 ms steps until frameMillis have passed; a clock that runs backwards
            // restarts the frame. frameMillis must be at least 1, because frameDelta is divided
            // into 1000 below.
            while ((frameDelta = System.currentTimeMillis() - frameStart) < frameMillis) {
                if (frameDelta < 0L) {
                    frameDelta = 0L;
                    frameStart = System.currentTimeMillis();
                }
                if (fastForward) {
                    // Fast forward skips the wait but keeps frameDelta at 1 or more, so the
                    // division below is never by zero.
                    frameDelta = frameDelta <= 0L ? 1L : frameDelta;
                    break;
                }
                Thread.sleep(1L);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        currentFps = 1000 / (int) frameDelta;
        fpsSamples++;
        frameTimeSum += frameDelta;
        if (fpsSamples >= 5) {
            // Averages over five frames: five frames of 33 ms give 5000 / 165 = 30.
            avgFps = (int) (5000L / frameTimeSum);
            fpsSamples = 0;
            frameTimeSum = 0L;
        }
    }

    private static void updateLayout() {
        ++blinkPhase;

        // Centres the camera on the row's point. The letterbox covers 128 by 149 pixels, and 64
        // and 74 are half of each (149 / 2 rounds down).
        cameraX = ballTable[cutsceneFrame][0] - 64;
        cameraY = ballTable[cutsceneFrame][1] - 74;
        updateCameraBounds();
        // Advances on a key or after 46 frames, since blinkPhase is incremented before this check.
        if (hasKey(114720) || blinkPhase > 45) {
            blinkPhase = 0;
            switch (difficulty) {
                case 0:
                    ++cutsceneFrame;
                    // Rows 1 to 4 wait for the next advance. Reaching row 5, or pressing key
                    // 32768, ends the sequence.
                    if (cutsceneFrame < 5 && !hasKey(32768)) {
                        if (cutsceneFrame == 4) {
                            setHighlight(0, 1);
                        }
                        break;
                    }
                    // Copies the images into animFrames[4] before animSource is released.
                    for (int i = 0; i < animSource.imageCount; ++i) {
                        animFrames[4][i] = null;
                        animFrames[4][i] = animSource.getImage(0, i);
                    }
                    animSource = null;
                    animFrames[33] = null;
                    updateLayers(0);
                    changeState(15);
                    break;
                case 1:
                    changeState(15);
                    break;
                case 2:
                    confirmPending = true;
                    // Saved only the first time this point is reached.
                    if (!canContinue) {
                        canContinue = true;
                        saveGame();
                    }
                    if (hasKey(81952)) {
                        levelNumber = 1;
                        saveGame();
                        changeState(14);
                    }
                    break;
                default:
                    break;
            }
        }
        clearKeys();
    }

    private static void drawLetterbox(Graphics g) {
        g.setColor(0);
        // Row 5 blanks the whole view. Other rows draw a top bar of column 4 minus 14 pixels and a
        // bottom bar of column 5 minus 6 pixels that ends at y 149. Columns 2 and 3 are message
        // ids, negative for none.
        if (cutsceneFrame == 5) {
            g.fillRect(0, 0, 128, 149);
        } else {
            g.fillRect(0, 0, 128, ballTable[cutsceneFrame][4] - 14);
            g.fillRect(0, 149 - ballTable[cutsceneFrame][5] + 6, 128, ballTable[cutsceneFrame][5] - 6);
        }
        if (ballTable[cutsceneFrame][2] >= 0) {
            drawCenteredMessage(g, ballTable[cutsceneFrame][2], 64, 40);
        }
        if (ballTable[cutsceneFrame][3] >= 0) {
            drawCenteredMessage(g, ballTable[cutsceneFrame][3], 64, 95);
        }
    }

    public static void drawImageAt(Graphics g, Image image, int x, int y, int anchor) {
        g.drawImage(image, x, y, anchor);
    }

    private static void drawRegionImage(Graphics g, Image image, int xSrc, int ySrc, int width, int height, int transform, int x, int y, int anchor) {
        g.drawRegion(image, xSrc, ySrc, width, height, transform, x, y, anchor);
    }

    /**
     * Reads the resource as an Animation and returns its first image, or null if anything fails.
     */
    private static Image loadImage(String path) {
        Image image = null;
        try {
            Animation animation = new Animation();
            setDataStream(new DataInputStream(path.getClass().getResourceAsStream(path)));
            animation.load();
            setDataStream((DataInputStream) null);
            System.gc();
            image = animation.getImage(0, 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return image;
    }

    private static void randomizeMenu() {
        if (bannerWidget.animationDone) {
            int choice;
            // Java's remainder keeps the sign, so nextInt() % 2 is -1, 0 or 1. Both -1 and 0
            // choose animation 1.
            if (!((choice = random.nextInt() % 2) < 1)) {
                if (choice < 2) {
                    bannerWidget.setAnimation(56);
                } else {
                    bannerWidget.setAnimation(61);
                }
            } else {
                bannerWidget.setAnimation(1);
            }
        } else {
            bannerWidget.update(false);
        }
    }

    private static void loadMusicPlayer(int index) {
        if (index >= playerCount) {
            return;
        }
        try {
            // midiPaths is indexed from the first MIDI id. Any failure is printed and leaves
            // players[index] null, which prefetchMusic checks.
            InputStream is = "".getClass().getResourceAsStream(midiPaths[index - midiIds[0]]);
            players[index] = Manager.createPlayer(is, "audio/midi");
            players[index].realize();
            is.close();
            System.gc();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void closePlayer(int index) {
        if (players[index] != null) {
            players[index].close();
            players[index] = null;
        }
    }

    // Splits the WAV chunks of /sound.bin into separate buffers; MIDI players are created on demand.
    private static void loadSounds() throws Exception {
        // Slots 0 to 7 hold the WAV ids, followed by one slot per MIDI id. loadMusicPlayer ignores
        // any id at or above playerCount.
        playerCount = 7 + midiIds.length + 1;
        players = new Player[playerCount];
        currentSfx = -1;
        currentMusic = -1;
        setDataStream(new DataInputStream("".getClass().getResourceAsStream("/sound.bin")));
        readChunkTable();
        int count = chunkCount;
        // chunkOffsets holds chunkCount + 1 positions, the last being the total size. Chunk i
        // spans offsets[i] to offsets[i + 1]; for example, offsets 0, 100, 250 give chunks of 100
        // and 150 bytes.
        byte[] chunkTable = new byte[chunkOffsets[chunkCount]];
        int[] offsets = chunkOffsets;
        readBytes(chunkTable);
        setDataStream((DataInputStream) null);
        soundData = new byte[count][];
        for (int i = 0; i < count; ++i) {
            int size = offsets[i + 1] - offsets[i];
            soundData[i] = new byte[size];
            System.arraycopy(chunkTable, offsets[i], soundData[i], 0, size);
        }
        System.gc();
        currentSfx = -1;
        currentMusic = -1;
    }

    private static void resumeMusic() {
        // 400 is Player.STARTED, so music that is already playing is left alone. endingDone gates
        // all music ids.
        if (!endingDone || currentMusic == -1 || players[currentMusic].getState() == 400) {
            return;
        }
        // Only music 11 on levels 14 and 17 resumes. In state 6, or in any other case, the current
        // music is stopped instead.
        if (gameState == 6 || currentMusic != 11 || (levelNumber != 14 && levelNumber != 17)) {
            stopPlayer(currentMusic);
            return;
        }
        try {
            players[currentMusic].start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Ids below 8 are WAV sound effects, the others MIDI music.
    static void playSound(int soundId) {
        try {
            if (soundId >= 8) {
                if (!endingDone) {
                    return;
                }
                if (soundId == 8) {

                    Animation.configure(2, 0);
                    backLayer.reset(0, -1);
                    frontLayer.reset(0, -1);
                    Animation.configure(2, 100);

                    System.gc();
                }
            } else if (!endingMode) {
                return;
            }
            // Requesting the id that is already playing does nothing.
            if ((soundId == currentMusic || soundId == currentSfx) && players[soundId].getState() == 400) {
                return;
            }
            if (soundId >= 8) {
                prefetchMusic(soundId);
            } else {
                // Only one effect plays at a time; the previous one is stopped and released first.
                if (currentSfx >= 0) {
                    stopPlayer(currentSfx);
                }
                currentSfx = soundId;
            }
            if (soundId < 8) {
                // A new WAV player is built from the buffered bytes on every call.
                ByteArrayInputStream is = new ByteArrayInputStream(soundData[soundId]);
                players[soundId] = Manager.createPlayer(is, "audio/x-wav");
                players[soundId].realize();
            }
            players[soundId].start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void prefetchMusic(int musicId) {
        try {
            if (musicId >= 8) {
                if (!endingDone) {
                    return;
                }
            } else if (!endingMode) {
                return;
            }
            if (players[musicId] == null) {
                loadMusicPlayer(musicId);
            }
            if (players[musicId] == null) {
                return;
            }
            // Any current music is stopped before the new one is prefetched, so only one music
            // player is active.
            if (currentMusic >= 0) {
                stopPlayer(currentMusic);
            }
            players[musicId].prefetch();
            currentMusic = musicId;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void stopPlayer(int index) {
        if (index < 0 || players == null) {
            return;
        }
        try {
            if (players[index] == null) {
                return;
            }
            // 400 is STARTED and 300 is PREFETCHED. A started player is stopped, and a prefetched
            // one is deallocated.
            if (players[index].getState() == 400) {
                players[index].stop();
                // Music stopped while the canvas is hidden is remembered in interruptedMusic so it
                // can be restarted.
                if (index >= 8 && hidden) {
                    interruptedMusic = currentMusic;
                    musicInterrupted = true;
                } else {
                    musicInterrupted = false;
                }
            } else if (players[index].getState() == 300) {
                players[index].deallocate();
            }
            // Music 11 on levels 14 and 17 stays open so resumeMusic can restart it. Every other
            // player is closed and its slot set to null, so MIDI is reloaded on next use.
            if (index != 11 || (levelNumber != 14 && levelNumber != 17)) {
                closePlayer(index);
            }
            if (index >= 8) {
                currentMusic = -1;
            } else {
                currentSfx = -1;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
