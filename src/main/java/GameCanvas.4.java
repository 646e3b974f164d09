import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static GameCanvas instance;
    protected boolean running = false;
    public static Random random = null;
    public static int gameState = 34;
    public static int gameStateBeforePause;
    public static int selectedBallIndex;
    public static Ball player;
    public static int frameCount;
    public static int lives;
    public static int ballsLeft;
    public static int levelEndFlag;
    public static boolean gameOver;
    public static boolean paused = false;
    public static boolean soundOn;
    public static int combo;
    public static int comboTimerFrames;
    public static int currentDifficulty;
    public static int cameraX;
    public static int cameraY;
    public static Cursor actorSprites;
    public static Cursor bannerWidget;
    public static Cursor hudCursor;
    public static Cursor detailPanelCursor;
    public static Cursor[] cursorSprites = new Cursor[3];
    public static int cameraLockX;
    public static long lastTickTime;
    public static long startTime;
    public static long frameTime;
    public static int mode = 0;
    public static boolean musicEnabled = true;
    public static boolean firstRun = true;
    public static boolean bonusFlag;
    static int[] colCache = new int[2];
    public static boolean canContinue;
    public static boolean dirty;
    public static Image bgImage = null;
    public static Image[] backgroundImages = null;
    public static boolean busy;
    static boolean[] flags = new boolean[3];
    public static Animation[] animations;
    static short[] levelAnimIds;
    static byte[][][] dataTables;
    static byte[][] dataRows;
    public static int[] valueTable;
    public static final int[] SIN_TABLE;
    int lastMenu;
    int lastSub;
    int lastSpeed;
    public static int menuIndex;
    public static int levelPage;
    /**
     * Selected row of the active menu screen.
     */
    public static int idleTimer;
    public static int helpPage;
    public static int menuScreen;
    public static final byte[][] levelLayout;
    public static int[] frameSeq;
    public static boolean savedEndingDone;
    public static boolean savedEndingMode;
    public static boolean savedMusicEnabled;
    public static int levelNumber;
    private static boolean savedFlag;
    public static final int[] indexes1;
    public static final int[] indexes2;
    public static final int[] indexes3;
    static int blinkTick;
    public static int[] barHeights;
    public static boolean bigLayout;
    static int unlockCount;
    public static int loadStep;
    public static int chosenIndex;
    static Animation loadingAnimation;
    static final int colorOff;
    static final int colorOn;
    static int lastTextWidth;
    public static byte[][] textData;
    private static int currentHint;
    static int unlockedLevels;
    static int lastPlayedLevel;
    static int[] bestTotals;
    public static int[] bestValues;
    static boolean endingMode;
    static boolean endingDone;
    static int currentSfx;
    static int currentMusic;
    static int resumeMusic;
    public static boolean musicQueued;
    public static int queuedMusic;

    // Accelerates velocity toward dst by `factor` and clamps its length to `max`.
    // If max==0 the length is left unclamped.
    public static void steerVector(int[] src, int[] velocity, int[] dst, int factor, int max) {
        int[] vec = new int[3];
        vec[0] = dst[0] - src[0];
        vec[1] = dst[1] - src[1];
        vec[2] = dst[2] - src[2];
        normalize3(vec);

        // factor acts as factor/256, so 128 adds half of each normalized component. The arithmetic
        // shift rounds toward negative infinity, so a small negative product becomes -1, not 0.
        vec[0] = factor * vec[0] >> 8;
        vec[1] = factor * vec[1] >> 8;
        vec[2] = factor * vec[2] >> 8;

        velocity[0] = velocity[0] + vec[0];
        velocity[1] = velocity[1] + vec[1];
        velocity[2] = velocity[2] + vec[2];

        if (max != 0) {
            int norm = approxLength3(velocity[0], velocity[1], velocity[2]);
            // Rescales only when the length exceeds max; shorter velocities keep their length.
            if (norm > max) {
                normalize3(velocity);
                setVec(velocity, scaleVec(max, velocity));
            }
        }
    }

    // Like steerVector, but force the z component to 0.
    public static void steerClamp(int[] src, int[] velocity, int[] dst, int factor, int max) {
        steerVector(src, velocity, dst, factor, max);
        // z is zeroed after the clamp, so the clamp measured the full 3D length and the remaining
        // xy length can end up below max.
        velocity[2] = 0;
    }

    // Linear interpolation between src and dst with t = num/den.
    public static int[] interpolate(int[] src, int[] dst, int num, int den) {
        int[] delta = subVec(dst, src);
        // t is num/den scaled by 256, and den must not be 0. With num 1 and den 4, t is 64, and a
        // delta of 100 moves by 100*64>>8 = 25.
        int t = (num << 8) / den;
        int[] out = new int[3];
        out[0] = src[0] + (delta[0] * t >> 8);
        out[1] = src[1] + (delta[1] * t >> 8);
        out[2] = src[2] + (delta[2] * t >> 8);
        return out;
    }
    /**
     * Reduces the angle to 0..359 first, since Java % keeps the sign of the dividend (-30 becomes
     * 330). It then folds each quadrant onto 0..90: 120 reads 60, 200 gives minus the value at 20,
     * and 300 gives minus the value at 60.
     */
    private static int sinDeg(int ang) {
        int t = ang % 360;
        if (t < 0) t += 360;

        if (t <= 90) return levelRowOf(t);
        if (t <= 180) return levelRowOf(180 - t);
        if (t <= 270) return -levelRowOf(t - 180);
        return -levelRowOf(360 - t);
    }
    // Sine for 0..90 degrees, interpolated from SIN_TABLE in 9-degree steps.
    private static int levelRowOf(int x) {
        // 90 is handled apart because step would be 10 and the lookup would read SIN_TABLE[11];
        // the table needs indices 0..10. For 50: step 5, rem 5, so the result is SIN_TABLE[5] plus
        // 5/9 of the gap to SIN_TABLE[6], truncated toward zero.
        if (x == 90) return SIN_TABLE[10];
        int step = x / 9;
        int rem = x % 9;
        int dif = SIN_TABLE[step + 1] - SIN_TABLE[step];
        return SIN_TABLE[step] + (rem * dif / 9);
    }
    private static int cosDeg(int ang) {
        // Uses sin(90 - a); sinDeg brings a result below 0 back into range.
        return sinDeg(90 - ang);
    }
    private static int randomBelow(int ang) {
        // nextInt may be negative and % keeps that sign, so the result lies in -(ang-1)..ang-1.
        // ang 0 throws ArithmeticException.
        return random.nextInt() % ang;
    }

    private void syncState() {
        // Records the last seen menu index, screen and gameState; these fields are written only
        // here.
        if (lastMenu != menuIndex || lastSub != menuScreen || lastSpeed != gameState) {
            lastMenu = menuIndex;
            lastSub = menuScreen;
            lastSpeed = gameState;
        }
    }
    /**
     * Handles at most one key per call, checked in this fixed order, and returns the mask that
     * matched or 0. The first two masks move idleTimer down or up, wrapping in 0..count-1. With
     * count 3, 0 down gives 2 and 2 up gives 0. count must be positive. The next two masks cycle
     * helpPage through 0..4 whatever count is.
     */
    private static int pollInput(int count) {
        if (hasKey(4100)) {
            idleTimer--;
            idleTimer = idleTimer < 0 ? count - 1 : (idleTimer % count);
            return 4100;
        }
        if (hasKey(8448)) {
            idleTimer++;
            idleTimer = idleTimer < 0 ? count - 1 : (idleTimer % count);
            return 8448;
        }
        if (hasKey(1040)) {
            if (helpPage > 0) helpPage--;
            else helpPage = 4;
            return 1040;
        }
        if (hasKey(2112)) {
            if (helpPage < 4) helpPage++;
            else helpPage = 0;
            return 2112;
        }
        if (hasKey(81952)) {
            return 81952;
        }
        if (hasKey(32768)) {
            return 32768;
        }
        return 0;
    }

    /**
     * Runs the handler for the current menu screen. Screens not listed do nothing but still reach
     * the music check and clearKeys below.
     */
    private void updateState() {
        switch (menuScreen) {
            case 0:
                updateRoot();
                break;
            case 2:
                updateLevels();
                break;
            case 3:
                updateSub();
                break;
            case 1:
                updateMain();
                break;
            case 7:
                updateOptions();
                break;
            case 4:
                updateContinue();
                break;
            case 8:
                handleInput();
                break;
            case 5:
                if (hasKey(268435455)) {
                    // bgImage is dropped and gc requested before the menu images load, so the old
                    // image need not be held alongside them.
                    bgImage = null;
                    loadMenuImages(1);
                    System.gc();
                    setMenuState(0);
                }
                break;
        }
        // In states other than those listed, the playing track is stopped and remembered in
        // resumeMusic for resetToMenu. A negative currentMusic leaves the remembered track
        // unchanged.
        if (gameState != 6 && gameState != 14 && gameState != 2 && gameState != 15 && gameState != 25 && gameState != 26) {
            if (currentMusic >= 0) {
                resumeMusic = currentMusic;
            }
            stopPlayer(currentMusic);
        }
        // Runs after the screen handler, which must read keys before this point.
        clearKeys();
    }

    private void renderState(Graphics g) {
        switch (menuScreen) {
            case 1:
                renderSub(g);
                return;
            case 2:
                renderLevels(g);
                return;
            case 3:
                drawMenu(g);
                return;
            case 0:
                drawMenuState(g);
                return;
            case 7:
                renderOptions(g);
                return;
            case 4:
                renderContinue(g);
                return;
            case 5:
                drawImageAt(g, bgImage, 64, 74, 3);
                drawBlinkingText(g, 5, 83);
                return;
            case 8:
                // In screen 8, state 7 or hint 97 draws the game view and then fillScreen over it
                // instead of the background.
                if (gameState != 7 && currentHint != 97) {
                    drawBackground(g);
                } else {
                    drawScrollingView(g, cameraX, cameraY);
                    fillScreen(g, 0);
                }
                drawHintAt(g, currentHint);
                return;
        }
    }

    private static void drawLabel(Graphics g, int x, int yBase, int textId, int style, int color) {
        int y = yBase;
        String text = decodeUtf8(textData[textId]);
        switch (style) {
            case 1:
                y += 4;
                break;
            case 0:
                y += 4;
                break;
        }
        drawWrappedText(g, text, 0, x, y, 1, 1, 20, false, style, color);
    }
    private static void drawClippedSprite(Graphics g, int x, int y, int textId, int color) {
        y += 6;
        String text = decodeUtf8(textData[textId]);
        if (textId == 5) color = 2;
        drawWrappedText(g, text, 0, x, y + 3, 1, 1, 20, false, 1, color);
    }

    /**
     * Each levelLayout row holds three 6-byte entries: x offset, y offset, style, a byte not read
     * here, frame step and color. A row therefore needs at least 18 bytes.
     */
    private void drawPatch(Graphics g, int n, int f, int x, int y) {
        for (int j = 0; j < 3; j++) {
            int x2 = x + levelLayout[n][6 * j + 0];
            int y2 = y + levelLayout[n][6 * j + 1];
            byte style = levelLayout[n][6 * j + 2];
            byte step = levelLayout[n][6 * j + 4];
            byte color = levelLayout[n][6 * j + 5];
            int br;
            // The frame index is (f + step) mod 8, and any negative sum maps to 7. For example, f
            // 6 and step 3 give 1.
            if ((br = f + step) < 0) br = 7;
            br %= 8;
            // On first run a frame that maps to 4 is skipped: the first entry moves back one, the
            // others forward one.
            if (firstRun && frameSeq[br] == 4) if (j > 0) br++; else br--;
            drawLabel(g, x2, y2, frameSeq[br], style, color);
        }
    }
    /**
     * backgroundImages is cleared first, so after a failed load it is null or holds nulls past the
     * last created image. Exceptions are only printed.
     */
    private static void loadMenuImages(int framesPerImage) {
        try {
            backgroundImages = null;

            Animation anim = new Animation();
            setDataStream(new DataInputStream("".getClass().getResourceAsStream("/menu_bg." + "gli")));
            anim.load();
            setDataStream((DataInputStream)null);
            System.gc();

            backgroundImages = new Image[anim.imageCount];
            for (int i = 0; i < anim.imageCount; ++i) {
                backgroundImages[i] = anim.createImage(framesPerImage, i);
            }
            System.gc();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Three entries per page. Each entry's text id is 32 plus its 0-based level index, and drawing
     * stops at the first locked level.
     */
    private void drawLevelList(Graphics g, int offset, int left, int top) {
        int entriesPerPage = 3;
        int textIndex = 0;
        for (int entry = 0; entry < entriesPerPage; ++entry) {
            int entryIndex = levelPage * entriesPerPage + entry;
            int textId = 32 + entryIndex;

            if (entryIndex + 1 > unlockedLevels) {
                break;
            }

            // Row color follows the page (3, 4, 5). The selected row uses 1, and levels 14 and 17
            // use 2 while unlockCount is below 3 and 6.
            switch (levelPage) {
                case 0:
                    textIndex = 3;
                    break;
                case 1:
                    textIndex = 4;
                    break;
                case 2:
                    textIndex = 5;
                    break;
            }

            if (entry == offset && entryIndex + 1 <= unlockedLevels) {
                textIndex = 1;
            }

            if (entryIndex + 1 == 14 && unlockCount < 3) textIndex = 2;
            if (entryIndex + 1 == 17 && unlockCount < 6) textIndex = 2;

            drawClippedSprite(g, left - 9, top + (entry * 19), textId, textIndex);

            if (entryIndex >= 10) {
                break;
            }

            int rowY = 57 + (entry * 19);
            // A negative best total means no record, so no value is drawn. Row y starts at 57
            // whatever top is passed.
            if (bestTotals[entryIndex] >= 0) {
                drawSlotValue(g, 0, bestValues[entryIndex], 96, rowY);
            }
        }

        cursorSprites[0].update(false);
    }

    private static void updateMain() {
        int keys = (pollInput(3));
        switch (keys) {
            // Confirm stores the selected row in mode and saves, then falls through to the same
            // exit as back.
            case 81952:
                mode = idleTimer;
                saveGame();
                if(firstRun) {
                    deleteSave();
                }
                // falls through
            case 32768:
                // From pause (state 7) this returns to the pause menu. Otherwise it returns to the
                // title with the cursor on row 3, the row that opens this screen.
                if(gameState == 7) {
                    setMenuState(3);
                }
                else {
                    setMenuState(0);
                    idleTimer = 3;
                }
                break;
        }
        if (menuScreen == 0) {
            bannerWidget.setAnimation(1);
        }
    }

    /**
     * Rows: 0 toggles endingDone, 1 toggles endingMode and 2 toggles musicEnabled, the order
     * renderOptions draws them in.
     */
    private static void updateOptions() {
        int pressedKeys = (pollInput(3));
            switch (pressedKeys) {
                case 2112:
                case 1040:
                    switch (idleTimer) {
                        case 2:
                            // While paused after game over, music can only be switched on.
                            if (gameState == 7 && isGameOver()) {
                                musicEnabled = true;
                            } else {
                                musicEnabled = !musicEnabled;
                            }
                            if (!musicEnabled) {
                                resetBanners();
                            }
                            break;
                        case 0:
                            endingDone = !endingDone;
                            break;
                        case 1:
                            endingMode = !endingMode;
                            break;
                    }
                    break;
                case 81952:
                    saveGame();
                    if(firstRun)
                    {
                        deleteSave();
                    }
                    // falls through
                case 32768:
                    // Only back restores the saved values; confirm reaches here with 81952 and
                    // keeps the edits.
                    if (pressedKeys == 32768) {
                        endingMode = savedEndingMode;
                        endingDone = savedEndingDone;
                        musicEnabled = savedMusicEnabled;
                    }
                    if (gameState == 7) {
                        setMenuState(3);
                    }
                    else {
                        // Title row 4 opens this screen, so the cursor returns there.
                        setMenuState(0);
                        idleTimer = 4;
                    }
                    // A toggle left off stops its player when the screen is left.
                    if (!endingDone) {
                        stopPlayer(currentMusic);
                    }
                    if (!endingMode) {
                        stopPlayer(currentSfx);
                    }
                    break;
            }
        if (menuScreen == 0) {
            bannerWidget.setAnimation(1);
        }
    }

    /**
     * totalPages is the unlocked count divided by 3 rounded up, capped at 3. 7 unlocked gives 3
     * pages and 3 gives 1. 0 still gives 1, because Java truncates -1/3 to 0.
     */
    private static void updateLevels() {
        int totalPages = (unlockedLevels - 1) / 3 + 1;
        if (totalPages > 3) {
            totalPages = 3;
        }

        // Rows on the current page: with 7 unlocked, page 2 has 1 row. A pageRemaining of 0 is
        // treated as a full page.
        int itemsPerPage = 3;
        int pageRemaining = unlockedLevels - (levelPage * 3);
        if (pageRemaining > 3 || pageRemaining == 0) {
            itemsPerPage = 3;
        } else {
            itemsPerPage = pageRemaining;
        }

        int keys = (pollInput(itemsPerPage));
            switch (keys) {
                case 1040:
                case 2112:
                    if (keys == 1040) {
                        levelPage--;
                    }
                    else {
                        levelPage++;
                    }
                    // The page index wraps both ways. With more than one page the cursor goes back
                    // to row 0; with a single page it stays where it was.
                    levelPage = levelPage < 0 ? totalPages - 1 : levelPage % totalPages;
                    if(totalPages > 1) {
                        idleTimer = 0;
                        return;
                    }
                    break;
                case 32768:
                    menuIndex = 0;
                    levelPage = 0;
                    setMenuState(0);
                    bannerWidget.setAnimation(1);
                    break;
                case 81952:
                    // selIdx is the 1-based level number. Levels 14 and 17 do nothing on confirm
                    // until unlockCount reaches 3 and 6; drawLevelList colors them by the same
                    // rule.
                    int selIdx = levelPage * 3 + idleTimer + 1;
                    if (selIdx <= unlockedLevels) {
                        chosenIndex = levelPage * 3 + idleTimer;
                        levelNumber = chosenIndex + 1;
                        if(levelNumber == 14 && unlockCount < 3) ;
                        else if(levelNumber == 17 && unlockCount < 6) ;
                        else {
                            if (firstRun) {
                                changeState(24);
                            } else {
                                changeState(10);
                            }
                            break;
                        }
                    }
                    break;
            }
    }

    /**
     * Two rows; the selected row becomes currentDifficulty. Row 1 ignores confirm while
     * canContinue is false.
     */
    private static void updateContinue() {
        int pressedKeys = (pollInput(2));
            switch (pressedKeys) {
                case 32768:
                    menuIndex = 0;
                    setMenuState(0);
                    // dirty means this screen was opened from title row 5, so leaving returns the
                    // cursor there. dirty is cleared on every exit.
                    if (dirty) {
                        idleTimer = 5;
                    }
                    else {
                        idleTimer = 0;
                    }
                    dirty = false;
                    break;
                case 81952:
                    if (!canContinue && idleTimer == 1) {
                    }
                    else {
                        currentDifficulty = idleTimer;
                        saveGame();
                        if(firstRun)
                        {
                            deleteSave();
                        }
                        if (dirty) {
                            setMenuState(0);
                            idleTimer = 5;
                        }
                        else {
                            // Without dirty, confirm starts from level 1 via state 24.
                            chosenIndex = 0;
                            levelNumber = 1;
                            stopPlayer(currentMusic);
                            changeState(24);
                        }
                        dirty = false;
                    }
                    break;
            }
    }

    /**
     * Pause menu with six rows; back and row 0 both resume through resetToMenu.
     */
    private static void updateSub() {

        paused = false;
        int keys = (pollInput(6));
            switch (keys) {
                case 32768:
                    resetToMenu();
                    break;
                case 81952:
                    switch (idleTimer) {
                        case 0:
                            resetToMenu();
                            break;
                        case 1:
                            setMenuState(1);
                            idleTimer = mode;
                            helpPage = 0;
                            break;
                        case 2:
                            setMenuState(7);
                            idleTimer = 0;
                            break;
                        case 3:
                            onKeyPressed(81);
                            break;
                        case 4:
                            onKeyPressed(80);
                            break;
                        case 5:
                            onKeyPressed(79);
                            break;
                    }
                    break;
            }
    }

    /**
     * Leaves the pause menu and resumes the game state saved by tryResume.
     */
    private static void resetToMenu() {
        idleTimer = 0;
        clearKeys();
        changeState(gameStateBeforePause);
        Stage.enabled = savedFlag;
        paused = soundOn;

        // Levels 14 and 17 always restart sound 11; resumeMusic is then kept rather than cleared.
        if (levelNumber == 14 || levelNumber == 17) {
            playSound(11);
        }
        else if (resumeMusic >= 0) {
            playSound(resumeMusic);
            resumeMusic = (-1);
        }
        // Only queued tracks of 8 or more are started here; otherwise the queue stays set.
        if (musicQueued && (queuedMusic != (-1)) && (queuedMusic >= 8)) {
            playSound(queuedMusic);
            queuedMusic = (-1);
            musicQueued = false;
        }
    }
    /**
     * Opens the pause menu when the key is held or force is set, and returns true only then.
     * gameState and Stage.enabled are saved first so resetToMenu can restore them.
     */
    private static boolean tryResume(boolean force) {
        if (hasKey(65536) || force) {
            savedFlag = Stage.enabled;
            gameStateBeforePause = gameState;
            changeState(7);
            setMenuState(3);
            clearKeys();
            // paused must be copied into soundOn before it is cleared; resetToMenu copies it back.
            soundOn = paused;
            paused = false;
            return true;
        }
        return false;
    }

    private void updateRoot() {
        switch (menuIndex) {
            case 0:
                updateTitle();
                break;
        }
    }

    /**
     * Title menu with eight rows. After a move, menuIndex becomes 1 or 2, which updateRoot does
     * not dispatch, so this handler stops running until menuIndex is set back to 0.
     */
    private static void updateTitle() {
        int keys = (pollInput(8));
        switch (keys) {
            case 4100:
            case 8448:
                // On first run, row 1 is skipped. pollInput has already moved the cursor, so
                // landing on 1 takes one more step the same way: 0 down gives 2, and 2 up gives 0.
                if (firstRun) {
                    if (idleTimer == 1) {
                        if (keys == 8448) {
                            idleTimer++;
                        }
                        else {
                            idleTimer--;
                        }
                    }
                }
                menuIndex = keys == 8448 ? 1 : 2;
                break;
            case 81952:
                switch (idleTimer) {
                    case 0:
                        if (!firstRun) {
                            onKeyPressed(82);
                        }
                        else {
                            setMenuState(4);
                            idleTimer = 0;
                        }
                        break;
                    case 1:
                        setMenuState(2);
                        // Opens the level list on the page and row of the last played level; level
                        // 5 gives page 1, row 1. This expects lastPlayedLevel of at least 1, since
                        // 0 would give row -1.
                        levelPage = (lastPlayedLevel - 1) / 3;
                        idleTimer = (lastPlayedLevel - 1) % 3;
                        break;
                    case 3:
                        setMenuState(1);
                        idleTimer = mode;
                        helpPage = 0;
                        break;
                    case 5:
                        // dirty marks that the continue screen was entered from this row, so
                        // leaving it returns the cursor to row 5 instead of 0.
                        setMenuState(4);
                        idleTimer = currentDifficulty;
                        dirty = true;
                        break;
                    case 2:
                        idleTimer = 0;
                        musicEnabled = true;
                        gotoLevel(11);
                        bonusFlag = true;
                        break;
                    case 7:
                        onKeyPressed(79);
                        break;
                    case 4:
                        setMenuState(7);
                        idleTimer = 0;
                        break;
                    case 6:
                        changeState(14);
                        clearKeys();
                        break;
                }
                break;
        }
    }

    private void renderLevels(Graphics g) {
        clearScreen(g);
        drawLevelList(g, idleTimer, 64, 59);
        drawSubHeader(g);
        // Cursor y uses the same 19-pixel row step as drawLevelList, 7 pixels below the row's top.
        drawAnimPart(g, 0, 16, 59 + 7 + idleTimer * 19, bannerWidget.frame);
        randomizeMenu();
    }
    private static void drawToggleRow(Graphics g, int centerX, int y) {
        int colorVal = 0;

        g.setColor(8631805);
        String title = "<";
        g.drawString(title, 49, 134, 17);
        title = ">";
        g.drawString(title, 79, 134, 17);

        switch (levelPage) {
            case 0:
                colorVal = 3;
                break;
            case 1:
                colorVal = 4;
                break;
            case 2:
                colorVal = 5;
                break;
        }

        if (unlockedLevels > 3) {
            drawWrappedText(g, decodeUtf8(textData[24 + levelPage]), 0, centerX, y, 1, 1, 20, true, 0, colorVal);
            return;
        }
        drawWrappedText(g, decodeUtf8(textData[24 + levelPage]), 0, centerX, y, 1, 1, 20, true, 0, colorVal);
    }

    private void drawSubHeader(Graphics g) {
        drawToggleRow(g, 64, 41);
    }

    private void renderContinue(Graphics g) {
        drawBackground(g);
        if(!dirty) {
            drawWrappedText(g, decodeUtf8(textData[0]), 0, 64, 64, 1, 1, 20, false, 0, 0);
        }
        int y = 84;
        for (int i = 0; i < 2; ++i) {
            int colorVal = idleTimer != i ? 0 : 1;
            // Row 1 is drawn in color 2 while canContinue is false, even when selected.
            boolean bt = (canContinue || i != 1);
            if (!bt) {
                colorVal = 2;
            }
            drawWrappedText(g, decodeUtf8(textData[indexes1[i]]), 0, 64, y, 1, 1, 20, false, 1, colorVal);
            y += 20;
        }
        randomizeMenu();

        // The cursor follows the 20-pixel row step, starting at 84.
        drawAnimPart(g, 0, 30, 84 + idleTimer * 20, bannerWidget.frame);
    }

    private void renderSub(Graphics g) {
        if(gameState == 7) {
            drawHud(g);
        }
        else{
            clearScreen(g);
        }

        g.setClip(0, 0, 128, 149);
        String title;
        g.setColor(8631805);
        title = "<";
        g.drawString(title, 49, 134, 17);
        title = ">";
        g.drawString(title, 79, 134, 17);
        switch (helpPage) {
            case 3:
                drawCenteredMessage(g, 89, 64, 74);
                break;
            case 0:
                drawCenteredMessage(g, 86, 64, 74);
                break;
            case 4:
                drawCenteredMessage(g, 90, 64, 74);
                break;
            case 1:
                drawCenteredMessage(g, 87, 64, 74);
                break;
            case 2:
                drawCentered(g, decodeUtf8(textData[88]));

                int tocY = 65;
                // Rows sit at y 45, 61 and 77; the cursor below is drawn 5 pixels above its row.
                for (int i = 0; i < 3; ++i) {
                    int colorVal = idleTimer != i ? 0 : 1;
                    drawWrappedText(g, decodeUtf8(textData[indexes2[i]]), 0, 64, tocY - 20, 1, 1, 20, false, 1, colorVal);
                    tocY += 16;
                }

                bannerWidget.update(false);
                drawAnimPart(g, 0, 26, 65 + idleTimer * 16 - 25, bannerWidget.frame);

                detailPanelCursor.setAnimation(5 + idleTimer);
                detailPanelCursor.update(false);
                animations[0].setMode(0);

                drawAnimPart(g, 28, 64, 109, detailPanelCursor.frame);
                drawAnimPart(g, 0, 64, 112, bannerWidget.frame);
                break;
        }
    }

    private void renderOptions(Graphics g) {
        if(gameState == 7) {
            drawHud(g);
            drawCentered(g, decodeUtf8(textData[7]));
        }
        else{
            clearScreen(g);
        }

        int y = 75;
        drawAnimPart(g, 0, 16, 75 + idleTimer * 20, bannerWidget.frame);

        for (int i = 0; i < 3; ++i) {
            int on = idleTimer != i ? 0 : 1;
            // While paused after game over, the row with label 78 is drawn in color 2.
            if (gameState == 7 && isGameOver() &&  indexes3[i] == 78) {
                on = 2;
            }
            String valueStr = "";
            switch (i) {
                case 0:
                    valueStr = endingDone ? decodeUtf8(textData[22]) : decodeUtf8(textData[23]);
                    if(idleTimer == i) {
                        valueStr = new StringBuffer().append("<").append(valueStr).append(">").toString();
                    }
                    break;
                case 1:
                    valueStr = endingMode ? decodeUtf8(textData[22]) : decodeUtf8(textData[23]);
                    if(idleTimer == i) {
                        valueStr = new StringBuffer().append("<").append(valueStr).append(">").toString();
                    }
                    break;
                case 2:
                    valueStr = musicEnabled ? decodeUtf8(textData[22]) : decodeUtf8(textData[23]);
                    if(idleTimer == i) {
                        valueStr = new StringBuffer().append("<").append(valueStr).append(">").toString();
                    }
                    break;
            }
            drawBlinkText(g, valueStr, 94, y, 1, on, false);
            drawWrappedText(g, decodeUtf8(textData[indexes3[i]]), 0, 48, y, 4, 1, 20, false, 1, on);
            y += 20;
        }

        randomizeMenu();
    }

    private static void drawBlinkText(Graphics g, String text, int left, int top, int style, int color, boolean withArrows) {
        drawWrappedText(g, text, 0, left, top, 1, 1, 20, false, style, color);
        // blinkTick cycles 0..3 on every call, moving the arrows outward by that many pixels.
        blinkTick++;
        blinkTick %= 4;
        if (withArrows) {
            drawAnimFrame(g, 3, 8, 0, left - (lastTextWidth / 2) - 9 - blinkTick, top - 3, 0);
            drawAnimFrame(g, 3, 7, 0, left + (lastTextWidth / 2) + 7 + blinkTick, top - 3, 0);
        }
    }

    private static void drawBar(Graphics g, int x, int y, int h2) {
        if (loadingAnimation != null) {
            int i = 0;
            int xB = 19;
            int barFrame = 0;
            // num2 is the last lit segment. loadStep 50 gives 8, so segments 0..8 are lit. 0 still
            // lights segment 0, and 100 lights all 16.
            int num2 = loadStep * 16 / 100;
            while (i < 16) {
                // barHeights holds an x and a y offset per segment, so it needs 32 entries. Odd
                // segments are drawn 7 pixels lower.
                int xOff = xB + barHeights[i * 2];
                int yOff, h3;
                if (i % 2 == 1) {
                    yOff = h2 + 10 + barHeights[i * 2 + 1] - 3;
                    h3 = 1;
                } else {
                    yOff = h2 + barHeights[i * 2 + 1];
                    h3 = 0;
                }
                barFrame = i <= num2 ? colorOn : colorOff;
                loadingAnimation.setMode(0);
                loadingAnimation.drawFrame(g, barFrame, xOff, yOff, h3, 3);
                xB += 6;
                i++;
            }
            g.setColor(16711680);
            drawWrappedText(g, decodeUtf8(textData[27]), 0, x, y, 1, 1, 20, false, 1, 0);
        }
    }
    private static void drawBarLow(Graphics g) {
        drawBar(g, 64, 112, 125);
    }
    private static void drawBarHigh(Graphics g) {
        if (bigLayout) {
            drawBar(g, 64, 145, 116);
        }
        else {
            drawBar(g, 64, 20, 131);
        }
    }
    private static void drawBackdrop(Graphics g) {
        g.setColor(16358956);
        g.fillRect(0, 0, 128, 149);
        drawAnimFrame(g, 3, 0, 0, 64, 74, 0);
        drawPanel(g, 1, 125);
        g.setColor(16771195);
        g.fillRoundRect(10 - 2, 16 - 2, 116, 88, 26, 26);
        g.fillArc(1, 10 + 1, 22, 22, 0, 360);
        drawAnimFrame(g, 0, 41, 0, 12, 24, 0);
    }
    private static void drawTitleFor(Graphics g, int variant) {
        if (gameState == 9) {
            if (variant == 1) {
                if (!bigLayout) {
                    drawCenterBox(g, 64, 74);
                }
                else {
                    drawCenterBox(g, 64, 74);
                    drawAnimFrame(g, 0, 41, 0, 64, 71, 0);
                }
            }
            else {
                if (bigLayout) {
                    // Variants other than 1 show message 44 + variant - 2, so variant 3 gives 45.
                    drawCenteredMessage(g, (44 + variant - 2), 64, 91);
                }
                else {
                    drawCenteredMessage(g, 44 + variant - 2, 64, 83);
                }
            }
        }
        else if(gameState == 21) {
            if (bigLayout) {
                drawCenteredMessage(g, 56, 64, 83);
            }
            else {
                drawCenteredMessage(g, 56, 64, 83);
            }
        }
    }
    private static void drawCenterBox(Graphics g, int x, int y) {
        // The frame is chosen by mode, counting up from 5.
        drawAnimFrame(g, 28, 5 + mode, 0, x, y, 0);
    }
    private static void drawTab(Graphics g, int x, int y, boolean withCap) {
        drawProgressBar(g, 110, x, y + 2, 16771195, false);
        if (withCap) {
            g.fillArc(x - 60 - 11 + 15, y - 11 + 4, 19, 19, 90, 360);
        }
    }
}
