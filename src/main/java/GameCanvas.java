/*
 * Runs the whole game on one canvas. A thread started by nextLevel loops in run(): each pass
 * dispatches on gameState to an update method, repaints synchronously, waits out a 50 ms frame and
 * counts down the level timer. paint() dispatches on the same gameState, so every state pairs an
 * update branch with a draw branch. Nearly all state is static and shared: level geometry read by
 * readLevelFile and loadData, a 144x160 ring buffer of tiles that drawScrollingView scrolls,
 * depth-sorted sprite lists, a pool of effect slots, menu and banner state, sound players and the
 * saved record. Loads run one step per frame through loadStep so the progress bar is drawn between
 * steps, and changeState and setMenuState apply each state's soft keys and side effects.
 */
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
 * The canvas is both the screen and the Runnable of the game loop. Almost every member is static,
 * and the constructor stores the instance it creates in instance for the static code to use.
 */
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Axis that depthOf projects a position onto. The length of that projection is the depth value
     * loadData gives each sprite.
     */
    public static final int depthDirection[] = new int[] {
        0x5b, 0x5b, 0xdd
    };
    /**
     * Set by the constructor so that static code can call instance methods. For example,
     * readLevelFile calls instance.exitGame, handleSelectKeys calls instance.startGame, and
     * loadResources uses instance.getClass for resources.
     */
    public static GameCanvas instance;
    /**
     * Ends the loop in run once it is true; exitGame is the method that sets it.
     */
    protected boolean stopRequested = false;
    public static Random random = null;
    /**
     * True between hideNotify and showNotify. While it is set, run skips the state update and the
     * repaint, the level countdown stops, and stopPlayer records stopped music in pendingSound.
     */
    static boolean hidden;
    /**
     * showNotify sets this to 2, or to 1 for the loading, menu and question states, and each loop
     * pass lowers it by one. paint draws nothing while it is 2, and the loading states redraw
     * their full background while it is above 0.
     */
    int frameDelay;
    /**
     * The current state, dispatched by both run and paint. It starts at 34, the first logo.
     * changeState is the only method shown that assigns it, and it does so after running the new
     * state's setup.
     */
    public static int gameState = 34;
    /**
     * The state the game was in when tryPause opened the pause menu. resumeGame returns to it, and
     * handleConfirm checks it for the script state 25.
     */
    public static int pendingState;
    public static int previousState;
    /**
     * Created at loadStep 96 of updateLoadState and dropped by releaseLevel. Most play-state
     * updates and drawVisibleSprites use it without a null check, so those states must only run
     * while a level is loaded.
     */
    public static Ball player;
    /**
     * Steering vector written by applyDpad in 8.8 fixed point. A straight key sets 256 on one
     * axis; a diagonal key sets 181 on both, about 256 divided by the square root of two, so both
     * give about the same length.
     */
    public static int steerX;
    public static int steerY;
    /**
     * Bit set of held keys, one bit per flag from keyToFlag. keyReleased clears bits, and
     * clearKeys empties it so that one press is handled only once.
     */
    public static int keysHeld;
    /**
     * Keys released since the last clearKeys. keyPressed clears a key's bit here, and keyReleased
     * removes every bit set here from keysHeld.
     */
    public static int keysReleased;
    /**
     * changeState sets this for the loading states 9 and 21 and clears it on every other state
     * change. While it is set, key events are dropped before they are looked at.
     */
    public static boolean keysIgnored;
    /**
     * While true, maskKey cuts key events down to the pause flag, flag 32768 and the 5 key.
     * tryPause copies it into savedPaused before clearing it, so resumeGame can restore it.
     */
    public static boolean paused = false;
    public static boolean savedPaused;
    /**
     * Key watch set up by startWatch: while it is active, every press whose flag is in watchMask
     * adds one to watchPresses.
     */
    public static boolean watchActive;
    public static int lastKey;
    public static int watchMask;
    public static int watchPresses;
    /**
     * Chosen on the difficulty screen, 0 or 1. It also picks which of the last two cutsceneData
     * rows cutscene 2 shows.
     */
    public static int levelDifficulty;
    public static int cameraX;
    public static int cameraY;
    /**
     * The goal object that updateGame drains the counts into and then explodes. updateGame reads
     * it without a null check in its first line, so it must be set whenever state 3 runs;
     * releaseLevel clears it.
     */
    public static Cursor actor;
    /**
     * Cursor of the menus. Its frame is drawn beside the selected row, and animateMenuCursor picks
     * a new animation each time one finishes.
     */
    public static Cursor menuCursor;
    /**
     * Widget drawn at the screen centre in state 15. Once it is active, run leaves state 15 for
     * play state 2.
     */
    public static Cursor hudWidget;
    public static Cursor helpPanel;
    /**
     * Icons for the three HUD counters, in the slot order coins, stars, gems. The first two use
     * animation 2 and the third animation 6.
     */
    public static Cursor hudIcons[] = new Cursor[3];
    /**
     * Number of coins in the level, read from the level header. updateScores ranks the collected
     * coins against 80, 60 and 40 percent of it.
     */
    public static int coinTotal;
    /**
     * Milliseconds played in state 2. run adds at least 50 per frame, and drawTime shows it on the
     * results screen.
     */
    public static long playTime;
    /**
     * Milliseconds left, reset to timeLimit by startGame. run counts it down only when level flag
     * bit 1 (value 2) is set; once it reaches -1000 it costs a coin and restarts at 0.
     */
    public static long timeLeft;
    /**
     * Time limit from the level header, stored as the header's seconds times 1000.
     */
    public static long timeLimit;
    /**
     * Steering scheme 0 to 2, picked on the help screen or by the tutorial script. The diagonal
     * number keys steer only in scheme 0.
     */
    public static int steeringMode = 0;
    /**
     * Read by updateGame: while this is set and the ball sits on goalPosition, the HUD counts
     * drain into the goal. resetGame and releaseLevel clear it.
     */
    public static boolean goalReached;
    /**
     * Start point of the trails flown into the goal. updateGame creates it once, and releaseLevel
     * sets it back to null.
     */
    public static int trailStart[];
    /**
     * Point that moveBallTo pulls the ball to in state 3. The goal logic of updateGame runs only
     * once the ball sits exactly on it.
     */
    public static int goalPosition[];
    /**
     * Must be true for showBanner to show anything. Turning it off in the options also closes the
     * open banners through resetBanners.
     */
    public static boolean hintsEnabled = true;
    /**
     * Cleared when a saved record with its first byte set is loaded, or when a level starts. While
     * it is set, the title skips row 1 and a confirmed level goes through the hint state 24 first.
     */
    public static boolean firstRun = true;
    /**
     * Set and saved when cutscene 0 starts. Before that, level 1 plays the opening, renders
     * animation 4 in palette 1 and does not call playLevelMusic.
     */
    public static boolean openingSeen;
    public static boolean extraLevelChosen;
    public static boolean musicOn = true;
    public static int fps = 30;
    /**
     * Two mask words per level, read from the resource file. Bit n says whether animation n is
     * loaded for that level; see isFlagSet.
     */
    static int levelChunkMasks[];
    /**
     * The same kind of two-word mask, for the animations loaded at startup and used by the menus.
     */
    static int startChunkMask[] = new int[2];
    /**
     * Saved as one byte of the record, between bestCoins and bestStars.
     */
    public static boolean ready;
    /**
     * Set and saved the first time cutscene 2 ends a step. Until then, the second difficulty row
     * is drawn in colour 2 and confirming it does nothing.
     */
    public static boolean hardUnlocked;
    /**
     * One flag per animation id, 34 in all like animations. A 0 makes loadAnimation render every
     * frame to an Image and drop the Animation; a nonzero flag keeps the Animation and draws it
     * directly.
     */
    static final byte liveChunkFlags[] = {
        1, 1, 1, 0, 0, 0, 0, 0, 0, 1,
        0, 0, 0, 0, 1, 1, 1, 1, 0, 0,
        0, 0, 0, 1, 1, 0, 0, 1, 0, 0,
        1, 0, 0, 0
    };
    /**
     * True while the difficulty screen was opened from title row 5 rather than as part of a new
     * game.
     */
    public static boolean changingDifficulty;
    /**
     * The three HUD counts as they were at the first drain frame. If resultsDue is raised, they
     * are put back into the player before the results.
     */
    static int savedCounts[] = new int[3];
    static int goalCounts[] = new int[3];
    /**
     * Paces the drain in updateGame; see where it is advanced at the end of the drain code.
     */
    static int drainTick;
    /**
     * Image shown by the logo states. Each logo state loads it lazily and releases it when it
     * moves on, except the game logo, which updateLoading releases.
     */
    public static Image logoImage = null;
    /**
     * Splash image, loaded after the sound question and shown by menu screen 5 until any key is
     * pressed.
     */
    public static Image bgImage = null;
    /**
     * Frames of the menu background, one Image per frame of /menu_bg.gli, drawn by drawBackground.
     * Setting it to null forces a reload.
     */
    public static Image backgroundImages[] = null;
    /**
     * Set to 4 when updateGame first creates trailStart.
     */
    public static int bonus;
    /**
     * Set during updateGame once the actor is active and in state 3. releaseLevel clears it.
     */
    public static boolean actorExploded;
    /**
     * When it is raised during the drain, updateGame restores the saved counts and moves to the
     * results. State 15 clears it when play starts.
     */
    public static boolean resultsDue;
    /**
     * Frame counter of the timer animation in drawMap. It advances only while playing and is
     * wrapped to the length of the sequence shown.
     */
    public static int animCounter;
    /**
     * Time each HUD label last finished sliding in. After HUD_IDLE_MS of rest, the label slides
     * out again.
     */
    static long slotIdleSince[] = new long[3];
    /**
     * Current draw offset of each sliding HUD label, written by updateSlide.
     */
    static int slideX[] = new int[3];
    static int slideY[] = new int[3];
    /**
     * Step per frame of each label's running slide.
     */
    static int slideStepX[] = new int[3];
    static int slideStepY[] = new int[3];
    /**
     * True while a HUD label slide is running. updateSlide sets it on the first call and clears it
     * when the slide ends.
     */
    static boolean sliding[] = new boolean[3];
    /**
     * Moves done so far in each label slide.
     */
    static int slideCounts[] = new int[3];
    /**
     * Offsets of the three HUD labels at rest, all zero. The slid-out offsets below move coins 30
     * pixels up and stars and gems 50 pixels right.
     */
    public static final int slotHomeX[] = {
        0, 0, 0
    };
    public static final int slotHomeY[] = {
        0, 0, 0
    };
    public static final int slotOutX[] = {
        0, 50, 50
    };
    public static final int slotOutY[] = {
        -30, 0, 0
    };
    /**
     * Frames left for an open banner, set to 30 when it opens.
     */
    static int bannerTimer[] = {
        0, 0
    };
    /**
     * State of the two banners: 3 opening, 0 shown, 2 closing, 1 hidden. drawBanners turns 3 into
     * 0 and 2 into 1 on its next call, and triggerAnim sets 3.
     */
    static int bannerState[] = {
        1, 1
    };
    /**
     * Left edge of the banner panels. bannerY holds the base y of banner 0, near the bottom, and
     * of banner 1, at the top.
     */
    public static int bannerX = 1;
    public static int bannerY[] = {
        145, 2
    };
    /**
     * Text id each banner shows.
     */
    public static int bannerIndex[] = new int[2];
    /**
     * With keep set, a shown banner closes after its 30 frames. Without it, the banner stays on
     * screen and only firstTime is raised.
     */
    public static boolean bannerKeep[] = new boolean[2];
    static boolean bannerDone[] = new boolean[2];
    /**
     * The hint overlay. When it is shown, the play states black out the scene and draw text
     * overlayMode in the centre.
     */
    public static boolean overlayShown;
    public static int overlayMode;
    /**
     * Text ids of the six pause rows. updatePause acts on the rows in this order: resume, help,
     * options, then the confirmations 81, 80 and 79.
     */
    static final int pauseTextIds[] = {
        0x11, 6, 7, 0x12, 11, 10
    };
    /**
     * HUD label states, one per counter, using the STATE_ constants. They start out sliding in,
     * and resetGame sets them that way again.
     */
    public static int slotStates[] = {
        3, 3, 3
    };
    /**
     * Pre-rendered frames for the animations kept as images, indexed by animation id. drawAnimPart
     * uses these when animations[id] is null.
     */
    public static Image animFrames[][] = new Image[34][];
    /**
     * Two image sets of animation 33 in level 20, one per palette. animFrames[33] points to the
     * first.
     */
    public static Image animFramesAlt[][] = new Image[2][];
    /**
     * Animations drawn live, by id. loadAnimation sets an entry to null after rendering it when
     * its liveChunkFlags entry is 0.
     */
    public static Animation animations[] = new Animation[34];
    /**
     * Animation 4, kept while level 1 loads before the opening, so updateCutscene can re-render
     * its frames in palette 0 afterwards.
     */
    public static Animation animSource;
    /**
     * For each animation set, the id of the animation whose images it draws with. The drawing code
     * indexes animations and animFrames with setChunkIds[set].
     */
    static short setChunkIds[];
    /**
     * Per set, 4 bytes per module; bytes 2 and 3 are the module's width and height.
     */
    static byte moduleData[][];
    /**
     * Per set and frame, 4 bytes per part: module index, transform flags, x offset and y offset,
     * the offsets signed.
     */
    static byte frameData[][][];
    /**
     * Per set and sequence, 2 bytes per entry: the frame index and the entry's duration in ticks.
     */
    static byte sequenceData[][][];
    /**
     * Per set, the entry count of each sequence. It is used to bounds-check entries and to wrap
     * slot animations.
     */
    static byte sequenceLengths[][];
    static byte animHeaders[][];
    /**
     * Level offsets from the header, added when world points become screen or tile positions.
     */
    public static int offsetX;
    public static int offsetY;
    /**
     * One row per surface shape, holding five heights: corners 0 to 3 and the centre at index 4.
     */
    public static int shapeCorners[][];
    /**
     * Packed cell words. Bits 0-5 are the shape, 6-9 the type, 10-13 the brightness, 14-21 a
     * height offset, 22-27 a height, bit 28 blocked and bit 29 solid. cellIndex maps each tile of
     * a map slot to one of these words.
     */
    public static int cellValues[];
    public static short cellIndex[][];
    /**
     * Per map slot: width and height in tiles, a type, and an origin (x, y, z) that world
     * positions are taken relative to.
     */
    public static int mapWidths[];
    public static int mapHeights[];
    public static int mapOrigins[][];
    public static int mapTypes[];
    /**
     * Per set, a polyline of edges with five ints each: x, y, z, flags and weight.
     */
    public static int edgeData[][][];
    public static int railHeaders[][];
    /**
     * Per checkpoint: map slot, radius, and a 3D position.
     */
    public static int checkPoints[][];
    public static int cellData[][];
    public static int extraLayers[][][];
    /**
     * Side outputs of the last cornerHeight call.
     */
    public static int lastShapeIndex;
    public static int lastHeightOffset;
    /**
     * Sine from 0 to 90 degrees in 9-degree steps, in 8.8 fixed point so that 256 is 1.0.
     * sinFirstQuadrant interpolates between the entries.
     */
    public static final int sinTable[] = {
        0x0, 0x28, 0x4f, 0x74, 0x96, 0xb5, 0xcf, 0xe4, 0xf3, 0xfd, 0x100
    };
    /**
     * Copies of the title scroll, menu screen and state, kept by syncState.
     */
    int lastTitleScroll;
    int lastScreen;
    int lastState;
    /**
     * 0 while the title menu takes input; 1 or 2 while it plays the row transition after a move
     * down or up.
     */
    public static int titleScroll;
    /**
     * Ticks of the title row transition. isTickReady treats it as a 4-tick timer.
     */
    public static int transitionTick = 0;
    /**
     * Page of the level list: three levels per page, at most three pages.
     */
    public static int levelPage = 0;
    /**
     * Selected row of whichever menu is open. Some handlers also use it as a counter;
     * updateExtraLevelThanks, for one, counts frames in it.
     */
    public static int menuRow;
    /**
     * Help page 0 to 4, cycled by the left and right flags in pollInput. Page 2 shows the steering
     * choice.
     */
    public static int helpPage;
    /**
     * Open menu screen, set only by setMenuState: 0 title, 1 help, 2 levels, 3 pause, 4
     * difficulty, 5 splash, 7 options, 8 confirmation.
     */
    public static int menuScreen;
    /**
     * Five layouts of the three visible title rows: 0 at rest, 1 and 2 while moving down, 3 and 4
     * while moving up.
     */
    public static final byte titleLayout[][] = {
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
    /**
     * Text id of each of the eight title rows. drawTitleRows picks them by (menuRow + offset) mod
     * 8.
     */
    public static int titleTextIds[] = {
        3, 4, 58, 6, 7, 5, 9, 10
    };
    /**
     * The options as they were when the options screen opened. Leaving the screen with back
     * restores them.
     */
    public static boolean savedMusic;
    public static boolean savedEffects;
    public static boolean savedHints;
    /**
     * Current level, 1-based. Level 11 is the extra level and reads /lvp5.bin.
     */
    public static int levelNumber = 0;
    /**
     * The regular level most recently left. advanceLevel and gotoLevel use it when moving past
     * level 9.
     */
    public static int maxLevel = 0;
    /**
     * Stage.enabled as it was when tryPause opened the pause menu.
     */
    private static boolean savedStageEnabled = false;
    /**
     * Text ids of the two difficulty rows.
     */
    public static final int difficultyTextIds[] = {
        1, 2
    };
    /**
     * Text ids of the three steering schemes, in steeringMode order.
     */
    public static final int steeringTextIds[] = {
        13, 14, 15
    };
    /**
     * Text ids of the option rows: music, effects and hints.
     */
    public static final int optionTextIds[] = {
        20, 21, 78
    };
    /**
     * Runs 0 to 3 and moves the arrows of drawBlinkText one pixel per frame.
     */
    static int blinkTick;
    /**
     * Offsets of the 16 progress bar segments, an x and a y for each. loadBarData fills them with
     * randomBelow(1), which is 0.
     */
    public static int barOffsets[] = null;
    /**
     * Chooses between the menu background images and the plain drawn backdrop on the loading and
     * results screens.
     */
    public static boolean useBackgroundImage = true;
    /**
     * x of a results row at each of its six slide steps. The last, 64, is the screen centre.
     */
    public static final int rowSlideX[] = {
        170, 149, 128, 106, 85, 64
    };
    /**
     * Slide step of each results row, 0 to 5. resetGame zeroes every one of them except
     * footerStep.
     */
    public static int timeRowStep;
    public static int coinRowStep;
    public static int gemRowStep;
    public static int livesRowStep;
    public static int totalRowStep;
    public static int footerStep;
    /**
     * Results of updateScores, shown on the results screen. rank runs from 1 to 4.
     */
    static int timeScore;
    static int coinScore;
    static int gemScore;
    static int bonusScore;
    static int penaltyScore;
    static int totalScore;
    static int rank;
    /**
     * Sum of the best star counts over all levels. Levels 14 and 17 need at least 3 and 6 of it.
     */
    static int unlockCount;
    /**
     * Scroll speed of the credits in pixels per frame, 1 to 4.
     */
    public static int creditsSpeed = 1;
    /**
     * Set when the ending cutscene hands over to the credits, so that leaving the credits reloads
     * the menu instead of going back to the title.
     */
    public static boolean creditsAfterEnding;
    /**
     * Soft key marks drawn by drawSoftKeyMarks. -1 hides one; any other mark m draws frame 3 + m
     * of set 3.
     */
    static int leftSoftKeyMark = -1;
    static int rightSoftKeyMark = -1;
    /**
     * Shared frame counter. Blinking text, the credits scroll offset, the cutscene timer and the
     * time-up blink all use it, and the states that need it to start at 0 reset it on entry.
     */
    public static int blinkPhase;
    /**
     * The one open resource stream. readByte, readShort, readInt, readBytes and skipChunk all read
     * from it, so only one file can be read at a time.
     */
    static DataInputStream dataStream;
    static int chunkIndex;
    /**
     * chunkOffsets[i] is where chunk i starts, counted from the end of the table, and
     * chunkOffsets[chunkCount] is the end of the last chunk. chunkOffset is how far the stream has
     * been read from that point; callers keep it up to date, so skipChunk(chunkOffsets[i] -
     * chunkOffset) lands on chunk i.
     */
    static int chunkOffset;
    static int chunkCount;
    static int chunkOffsets[];
    /**
     * Credits text, with the MIDlet version spliced in by loadResources.
     */
    public static String creditsText;
    /**
     * Progress of the running load, 0 to 100, drawn as the progress bar. The logo states reuse it
     * as a timer.
     */
    public static int loadStep = 0;
    /**
     * Palette of the tile layers: 1 for levels 14 and 20, otherwise 0. Cutscene 0 switches it to 2
     * for its duration.
     */
    public static int mapPalette;
    /**
     * Map size in tiles. With level flag bit 0 set, it is the block map's size instead of the tile
     * grid's.
     */
    public static int mapCols;
    public static int mapRows;
    /**
     * Size of the tile grid read with the tile data. tileIndex bounds-checks against it.
     */
    public static int gridCols;
    public static int gridRows;
    /**
     * Map size in pixels, 8 per tile.
     */
    private static int mapWidth;
    private static int mapHeight;
    /**
     * Map position of the top-left corner of the 144x160 tile buffer, always a multiple of 8.
     * drawScrollingView moves it after the camera.
     */
    public static int originX = 0;
    public static int originY = 0;
    /**
     * Buffer pixel at which map column originX, or row originY, is stored. Both start at 0 and
     * move by 8 together with the origin, so they equal originX mod 144 and originY mod 160.
     */
    private static int wrapX = 0;
    private static int wrapY = 0;
    /**
     * Limits that keep the buffer and the 128x149 view inside the map.
     */
    public static int maxOriginX;
    public static int maxOriginY;
    public static int maxCameraX;
    public static int maxCameraY;
    /**
     * 144x160 ring buffer of rendered tiles, 16 and 11 pixels larger than the screen, so scrolling
     * only renders the rows and columns that come into it.
     */
    public static Image bufferImage = null;
    public static Graphics bufferGraphics;
    /**
     * Two bytes per tile, front layer then back layer. The low 7 bits are the frame and bit 7
     * mirrors it; -1 means no tile.
     */
    public static byte tileData[];
    /**
     * All sprites of the level, sorted by depth once in loadData.
     */
    public static Cursor[] allSprites;
    /**
     * Sprites in or near the view, in draw order, up to 70. refreshVisible fills it from
     * allSprites, the effect sprites and the stage objects.
     */
    public static Cursor[] visibleSprites = new Cursor[70];
    public static int visibleCount;
    /**
     * Special sprites of the level; those with animId 8 or 19 are also marked collidable.
     */
    public static Cell[] effectSprites;
    public static int effectCount;
    /**
     * Sprite count from the level data; it bounds every loop over allSprites.
     */
    public static int spriteTotal;
    /**
     * The area around the buffer, activeMargin pixels wider on each side, that a sprite must touch
     * to be in visibleSprites. drawScrollingView moves it only when the buffer leaves it.
     */
    public static int activeBounds[] = new int[4];
    public static int activeMargin = 24;
    /**
     * Runs 0 to 19 and advances once per drawVisibleSprites. Sprites with animId 22 draw this
     * frame so they stay in step.
     */
    public static int animFrame;
    /**
     * Set while drawVisibleSprites has already drawn the player in the current pass.
     */
    public static boolean playerDrawn;
    /**
     * Rectangles as {left, top, right, bottom} with inclusive edges; see rectsOverlap.
     */
    public static int bufferBounds[] = new int[4];
    public static int spriteBounds[] = new int[4];
    /**
     * The view in map pixels, from cameraX, cameraY to 128 and 149 pixels further.
     */
    public static int cameraBounds[] = new int[4];
    /**
     * When set, the next updateCamera places the view on the ball directly and clears the flag.
     */
    public static boolean snapCamera = true;
    public static Cursor cameraTarget = null;
    /**
     * Camera modes read by updateCamera: 0 follows the ball, 1 the target, 2 the midpoint of both,
     * 3 the ball plus cameraOffset, 4 the midpoint of the target and the ball's anchor.
     */
    public static int cameraOffset[];
    public static int cameraMode;
    /**
     * Frames of shake left. The camera y moves 5 up or 5 down on alternate frames.
     */
    public static int shakeTimer;
    /**
     * With cameraLocked, updateCamera uses the moving focus points even without level flag bit 0.
     */
    public static boolean cameraLocked;
    /**
     * Screen point where updateCamera puts the ball.
     */
    static int focusX;
    static int focusY;
    /**
     * Makes the next paint of state 15 or 33 a plain black frame.
     */
    public static boolean clearPending = false;
    /**
     * The two tile layers of the map. renderTiles draws the back one first.
     */
    static Animation backLayer = null;
    static Animation frontLayer = null;
    static int pieceRect[] = new int[4];
    /**
     * Level flags from the header. Bit 0 builds the map from blocks and lets the camera lead the
     * ball; bit 1 runs the countdown and shows the timer.
     */
    static int levelFlags;
    public static int tempRect[] = new int[4];
    /**
     * First block placement that findTile searches. It moves forward as blocks leave the view and
     * back when a cell is found in an earlier block.
     */
    private static int blockSearchStart;
    /**
     * Each placement: block definition index, then x and y in tiles.
     */
    static int blockPlacements[][];
    /**
     * Each definition: source x and y in the tile grid, then width and height in tiles.
     */
    static int blockDefs[][];
    /**
     * Map size in tiles when the map is built from blocks.
     */
    static int blockMapSize[];
    /**
     * Chunk of /bm.bin that holds the level's block map.
     */
    static short blockMapIndex;
    public static int cellRect[] = new int[4];
    /**
     * levelNumber - 1 once a level is chosen. It selects the file and the chunk of the tile grid.
     */
    public static int chosenIndex = 0;
    /**
     * Tile set code from the tile grid: 38, 39 and 40 select /mp_0 to /mp_2.
     */
    public static int mapType;
    /**
     * Pool of effect slots, separate from the HUD labels. slotData has 13 ints per slot: [0] type,
     * [1..3] position, [4] tick counter, [5] animation set, [6] sequence, [7] entry, [8] ticks on
     * the entry, [9] end flag, [10] length, [11] palette, [12] layer. slotExtra holds values that
     * depend on the type.
     */
    public static int slotData[][] = null;
    public static int slotExtra[][] = null;
    /**
     * Slots in use and the pool size; allocSlot refuses once they are equal.
     */
    public static int liveSlots = 0;
    public static int slotCapacity = 0;
    /**
     * Layer passed to the last renderSlots call, read by renderSlot for type 1 slots.
     */
    public static int drawLayer = -1;
    /**
     * Animation holding the font, the progress bar segments and the time icon. loadAnimation takes
     * it from animation 0.
     */
    static Animation fontAnimation;
    static {
        charIndex('0');
        charIndex('A');
    }
    /**
     * Glyph order of the font: a character's index here plus style * charCount is its frame in
     * fontAnimation.
     */
    static final String FONT_CHARS = "~ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789\241\277\300\301\302\303\304\307\310\311\312\313\314\315\316\317\321\322\323\324\325\326\331\332\333\334\337%!\\'\"(),.:;?@_`|/-+* $#^";
    static final int charCount = FONT_CHARS.length();
    static {
        charIndex('$');
    }
    /**
     * The '#' and '^' glyphs of style 1 serve as the lit and unlit progress bar segments.
     */
    static final int hashIndex = charIndex('#');
    static final int caretIndex = charIndex('^');
    static final int unlitSegment = (1 * charCount + caretIndex);
    static final int litSegment = (1 * charCount + hashIndex);
    /**
     * Width of the widest line of the last drawWrappedText call. drawBlinkText reads it to place
     * its arrows.
     */
    static int textWidth = 0;
    /**
     * All game texts as UTF-8 bytes, indexed by text id, read by loadResources.
     */
    public static byte textData[][] = null;
    /**
     * Script started when the ball reaches scriptTarget in state 26.
     */
    static int scriptId;
    static int scriptTarget[];
    public static final int[] scriptOffset = {
        0,
        -32,
        0
    };
    /**
     * Key flags that end a script wait, one row per scene. Row 0 holds the keys handleSceneKeys
     * turns into steering schemes, row 1 flags 32768 and 65536, and row 2 the 5 key and flag
     * 16384.
     */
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
    /**
     * Script programs of (op, argument) pairs, run by runScriptStep. Script 1, for example, shows
     * hint 64 and waits for the row 1 keys, lets handleSelectKeys choose, shows a banner with the
     * text that choice left in currentScene, then ends.
     */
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
    /**
     * Index of the current op in sceneValues; it moves by 2 per operation.
     */
    public static int scriptStep = 0;
    public static int scriptTimer = 0;
    public static int currentScene = 0;
    /**
     * The key flag that ended the last script wait; handleSceneKeys and handleSelectKeys read it.
     */
    public static int sceneTimer = 0;
    /**
     * Raised when a banner has been shown for its time or has closed. Script op 1 waits for it,
     * and startBanner lowers it.
     */
    public static boolean firstTime = true;
    /**
     * Set once the scene's starting action has been given to the player; see updateScene.
     */
    public static boolean sceneDone = false;
    /**
     * The running script's data.
     */
    private static int sceneValues[] = null;
    /**
     * Set by advanceScript; the next runScriptStep then moves to the next operation.
     */
    private static boolean continueScript = false;
    /**
     * True once the current operation has started; operations that wait then poll in the else
     * branch of runScriptStep.
     */
    public static boolean scriptWaiting = false;
    public static boolean scriptSkipped = false;
    /**
     * Frames left in script op 8.
     */
    public static int waitTimer = 0;
    public static boolean waitForKey = false;
    public static boolean canSkip = false;
    public static boolean exitFlag = false;
    public static int messageIndex = 0;
    public static int messageData[] = null;
    /**
     * Text id of the question on the confirmation screen, which also decides what confirming does:
     * 79 exit, 80 back to the menu, 81 and 97 restart, 82 new game.
     */
    private static int confirmAction;
    /**
     * Highest level that can be chosen. It is raised when a level is loaded or finished, and saved
     * in the record.
     */
    static int unlockedLevel;
    /**
     * Level the level list opens on, kept below 10.
     */
    static int lastPlayedLevel;
    /**
     * Number of level slots in the save; level 11 is the extra level.
     */
    public static int levelCount = 11;
    /**
     * Best results per level, at index levelNumber - 1: total score (-1 until the level is
     * finished), rank, coins (also -1 until finished) and stars.
     */
    static int bestTotals[];
    public static int bestRanks[];
    public static int bestCoins[];
    public static int bestStars[];
    /**
     * The first record byte, true once a record has been saved. Loading it decides firstRun.
     */
    public static boolean recordsLoaded;
    /**
     * This is fixed when the class loads, using levelCount = 11: 9 + 44 + 11 + 44 + 1 + 11 + 1 =
     * 121. Assigning levelCount later does not change recordSize.
     */
    public static final int recordSize = 9 + levelCount * 4 + levelCount + levelCount * 4 + 1 + levelCount + 1;
    /**
     * Seven cheat codes of four key flags each, entered between '#' and '0'. checkCheatCode maps
     * the index of a match to its effect.
     */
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
    public static boolean showFps = false;
    public static boolean showFpsColor = false;
    public static boolean cheatSkip = false;
    public static boolean cheatNoDamage = false;
    public static boolean fastForward = false;
    /**
     * The last keys entered after '#', up to four.
     */
    public static int cheatInput[] = new int[4];
    public static int cheatIndex;
    public static boolean cheatActive;
    /**
     * Input passed to Stage.hueToRgb for the coloured fps text. [0] advances by 1310 per frame and
     * wraps at 65536, about every 50 frames.
     */
    public static int colorValues[] = {
        0, 0xffff, 0x8000
    };
    /**
     * Red, green and blue values written by Stage.hueToRgb.
     */
    public static int colorCycle[] = {
        0, 0, 0
    };
    /**
     * Frame timing: frameStart from markFrameStart, frameDelta the length of the last frame in ms,
     * and an average over five frames.
     */
    public static long frameTimeSum;
    public static long frameStart;
    public static long frameDelta;
    public static int fpsSamples;
    public static int avgFps;
    public static int fpsTimer;
    /**
     * Cutscene steps: camera centre x and y, top and bottom text ids (-1 for none), and the top
     * and bottom bar sizes. Cutscene 0 plays rows 0 to 4, cutscene 1 row 5, and cutscene 2 row 6
     * or 7.
     */
    public static final int cutsceneData[][] = {
        {64, 432, 98, 99, 40, 40}, {64, 512, 100, 101, 40, 40}, {104, 828, 102, 103, 40, 40},
        {66, 742, 104, 105, 40, 40}, {180, 752, 106, 107, 40, 40}, {0, 0, 108, -1, 74, 75},
        {40, 25, 116, 117, 40, 40}, {40, 25, 118, 119, 40, 40}
    };
    public static int cutsceneId;
    public static int cutsceneStep;
    /**
     * Sound and music switches, set by the sound question, the options and the save.
     */
    static boolean effectsEnabled;
    static boolean musicEnabled;
    /**
     * Players indexed by sound id. Ids 0 to 7 are WAV effects built from cachedData; ids 8 to 13
     * are MIDI music from musicFiles.
     */
    static Player players[];
    /**
     * Sound id of the last started effect and the current music, -1 for none.
     */
    static int currentSfx;
    static int currentMusic;
    /**
     * Music stopped by updateMenu and started again by resumeGame; -1 for none.
     */
    static int stoppedMusic;
    static int playerCount;
    /**
     * MIDI resources for sound ids 8 to 13, in order.
     */
    static final String musicFiles[] = {
        "/l.mid", "/b.mid", "/f.mid", "/t.mid", "/a.mid", "/i.mid"
    };
    static final int musicIds[] = {
        8, 9, 10, 11, 12, 13
    };
    /**
     * Bytes of each /sound.bin chunk: one WAV effect per sound id below 8.
     */
    private static byte cachedData[][];
    /**
     * Music to start again once the canvas is shown; see stopPlayer.
     */
    public static boolean soundPending;
    public static int pendingSound;

    /**
     * HUD label indexes and the states of their slide machine.
     */
    static final int SLOT_COINS = 0;
    static final int SLOT_STARS = 1;
    static final int SLOT_GEMS = 2;
    static final int STATE_IDLE = 0;
    static final int STATE_OUT = 1;
    static final int STATE_SLIDE_OUT = 2;
    static final int STATE_SLIDE_IN = 3;
    /**
     * Milliseconds a HUD label stays in place before sliding out.
     */
    static final int HUD_IDLE_MS = 5000;


    /**
     * Builds the HUD icons and the menu cursors before anything is loaded; their animations are
     * set here but only drawn after loading. random is seeded from the clock.
     */
    public GameCanvas() {
        instance = this;
        setFullScreenMode(true);
        hudIcons[0] = new Cursor();
        hudIcons[0].animId = 1;
        hudIcons[0].setAnimation(2);
        hudIcons[1] = new Cursor();
        hudIcons[1].animId = 1;
        hudIcons[1].setAnimation(2);
        hudIcons[2] = new Cursor();
        hudIcons[2].animId = 1;
        hudIcons[2].setAnimation(6);
        menuCursor = new Cursor();
        menuCursor.animId = 0;
        menuCursor.setAnimation(1);
        hudWidget = new Cursor();
        hudWidget.animId = 3;
        helpPanel = new Cursor();
        helpPanel.animId = 28;
        resetCheats();
        random = new Random(System.currentTimeMillis());
    }

    private static void resetTime() {
        playTime = 0L;
    }

    private static void updateBall() {
        player.resetPhysics();
    }

    /**
     * Repaints and waits for the paint to finish, so the next update never overlaps a paint.
     */
    private void repaintNow() {
        repaint();
        serviceRepaints();
    }

    /**
     * One physics tick: the ball steps and integrates, the stage timer counts down, the ball is
     * clamped, then the visible sprites, the stage and the effect sprites update.
     */
    private static void tickAll() {
        player.step();
        player.integrate();
        if (Stage.timer > 0) {
            Stage.timer--;
        }
        player.clamp();
        tickSprites();
    }

    /**
     * Starts the game loop: run executes on the new thread. Each call starts a further thread
     * running the same loop.
     */
    public final void nextLevel() {
        Thread thread;
        (thread = new Thread(this)).start();
    }

    /**
     * Restarts the current level from its loaded data. HUD and goal state are reset, every sprite
     * and stage object goes back to its start, the effect pool is rebuilt empty with 30 slots and
     * the visible list is refilled. It ends in state 15, where the level waits for the start
     * widget.
     */
    private void startGame() {
        resetGame();
        updateSprites();
        player.kickTimer = 0;
        player.reset();
        player.bounces = 0;
        player.coins = 0;
        player.stars = 0;
        player.gems = 0;
        for (int i = 0; i < Stage.spriteCount; i++) {
            Stage.sprites[i].reset();
        }

        for (int i = 0; i < effectCount; i++) {
            effectSprites[i].update();
        }

        timeLeft = timeLimit;
        // Effects of an earlier try are dropped by rebuilding the pool rather than by freeing
        // slots one by one.
        freeSlots();
        allocSlots(30);
        player.launched = false;
        player.setAction(false, 0);
        player.score = 0;
        refreshVisible();
        Stage.playFrames = 0;
        Stage.ready = false;
        // initLevelView rendered the tiles before loadData read the sprites, so the background
        // sprites are drawn over the whole buffer here.
        drawBackgroundSprites(originX, originY, (originX + 144) - 1,
                (originY + 160) - 1);
        changeState(15);
    }

    /**
     * Resets the per-try HUD and goal state: banners hidden, HUD labels sliding in, drained counts
     * cleared, results rows back to step 0, block search restarted and no music remembered.
     */
    private static void resetGame() {
        snapCamera = true;
        goalReached = false;
        drainTick = 0;
        bannerState[0] = 1;
        bannerState[1] = 1;
        for (int i = 0; i < 3; i++) {
            slotStates[i] = STATE_SLIDE_IN;
            savedCounts[i] = 0;
            goalCounts[i] = 0;
        }

        hudWidget.setAnimation(1);
        hudWidget.dragX = 0;
        hudWidget.dragY = 0;
        hudWidget.active = false;
        exitFlag = false;
        updateActiveBounds();
        timeRowStep = coinRowStep = gemRowStep = livesRowStep = totalRowStep = 0;
        blockSearchStart = 0;
        stoppedMusic = -1;
    }

    /**
     * Steers the ball toward target on x and y. approachValue turns the remaining distance and the
     * current velocity into the new velocity: distance 100 at velocity 0 gives 6, and distance 3
     * at velocity 5 gives exactly 3. Once the ball sits exactly on target, it is stopped.
     */
    private static void moveBallTo(int target[]) {
        player.velocity[0] = approachValue(target[0] - player.position[0], player.velocity[0]);
        player.velocity[1] = approachValue(target[1] - player.position[1], player.velocity[1]);
        if (player.position[0] == target[0] && player.position[1] == target[1]) {
            player.stop();
            return;
        } else {
            player.setAnim(255);
            return;
        }
    }

    /**
     * The shared tail of the play states: camera, then effect slots, then physics.
     */
    private void updateFrame() {
        updateCamera(player);
        updateSlots();
        tickAll();
    }

    /**
     * Game loop. Each pass starts any queued music, updates the current state, paints
     * synchronously, waits out the 50 ms frame, runs the level countdown, keeps the music going
     * and records the state.
     */
    public final void run() {
        try {
            // The loop ends only when stopRequested becomes true, or when an exception escapes an
            // update. In both cases exitGame runs afterwards.
            while (!stopRequested) {
                if (!hidden) {
                    syncState();
                    // Music queued by stopPlayer while the canvas was hidden starts again on the
                    // next pass, except in the pause menu (7) and state 30; resumeGame plays it
                    // when the pause menu closes.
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
                            updateMenuLoading();
                            break;

                        case 8:
                            loadBarData();
                            break;

                        case 5:
                            updateLoading();
                            break;

                        case 3:
                            updateBall();
                            // State 3: the ball is pulled to goalPosition while updateGame runs
                            // the goal.
                            moveBallTo(goalPosition);
                            updateGame();
                            updateFrame();
                            break;

                        case 6:
                            updateMenu();
                            updateSlots();
                            break;

                        case 7:
                            updateMenu();
                            break;

                        case 33:
                            updateCutscene();
                            break;

                        case 34:
                            loadMobileLogo();
                            break;

                        case 35:
                            loadKongLogo();
                            break;

                        case 36:
                            loadGameLogo();
                            break;

                        case 28:
                            handleExtraLevelEnd();
                            break;

                        case 29:
                            updateExtraLevelThanks();
                            break;

                        case 24:
                            handleFirstLevelHint();
                            break;

                        case 12:
                            // 16416 is the 5 key together with flag 16384; either leaves the
                            // results.
                            if (hasKey(16416)) {
                                advanceLevel();
                            }
                            break;

                        case 14:
                            handleCreditsInput();
                            break;

                        case 13:
                            updateSoundQuestion();
                            break;

                        case 10:
                            startLevelLoad();
                            break;

                        case 2:
                            // While tryPause reports true, the rest of that state's update is
                            // skipped for the frame. The screen is still repainted.
                            if (tryPause(false)) {
                                break;
                            }
                            applyDpad();
                            updateBall();
                            updateFrame();
                            break;

                        case 26:
                            if (tryPause(false)) {
                                break;
                            }
                            // State 26 walks the ball to scriptTarget with the controls off, then
                            // starts the script in state 25.
                            player.launched = false;
                            player.setAction(false, 0);
                            updateBall();
                            moveBallTo(scriptTarget);
                            if (player.position[0] == scriptTarget[0] && player.position[1] == scriptTarget[1]) {
                                changeState(25);
                                startScript(scriptId);
                            }
                            updateFrame();
                            break;

                        case 25:
                            runScriptStep();
                            break;

                        case 15:
                            if (tryPause(false)) {
                                break;
                            }
                            // State 15 holds the ball still until the start widget becomes active.
                            // paused stays true meanwhile, so key events are masked.
                            paused = true;
                            if (player == null) {
                                System.out.println("m_ball is null");
                            }
                            player.stop();
                            updateBall();
                            if (hudWidget.active) {
                                resultsDue = false;
                                paused = false;
                                resetTime();
                                changeState(2);
                            }
                            updateFrame();
                            break;
                    }
                    repaintNow();
                }
                // Waits until 50 ms have passed since markFrameStart. frameDelta then holds the
                // whole frame time, including the update and paint above.
                limitFrameRate(50);
                markFrameStart();
                // previousState is set to gameState at the end of every pass, so here it holds the
                // previous pass's state. The countdown only runs when the game was in state 2 on
                // both the previous and the current pass, so the first frame after entering state
                // 2 adds no time.
                if (gameState == 2 && previousState == 2 && !hidden) {
                    long delta = frameDelta;
                    // The step is at least 50 ms even when the frame was faster. With frameDelta
                    // 30 it adds 50; with frameDelta 80 it adds 80. Both playTime and
                    // timeLeft move by the same amount.
                    playTime += delta > 50L ? delta : 50L;
                    if ((levelFlags & 2) != 0) {
                        timeLeft -= delta > 50L ? delta : 50L;
                        // The first test adds nothing to the second, so this fires once timeLeft
                        // reaches -1000 or lower. It is reset to 0 after each unit, so with 50 ms
                        // steps one coin is spent every 20 frames.
                        if (timeLeft <= 0L && timeLeft <= -1000L) {
                            player.coins--;
                            if (player.coins <= 0) {
                                changeState(7);
                                askConfirm(97);
                            } else {
                                timeLeft = 0L;
                                triggerAnim(1);
                            }
                        }
                    }
                }
                // resumeMusic runs on every pass, so a music player that has stopped is dealt with
                // within one frame.
                resumeMusic();
                previousState = gameState;
                if (frameDelay > 0) {
                    frameDelay--;
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        // After an exception stopRequested is still false, so this call only sets it.
        exitGame();
    }

    public static boolean isExtraLevel() {
        if (levelNumber == 11) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Goal logic of state 3, run every frame after moveBallTo. Levels with flag bit 0, and the
     * extra level, end once the ball has landed on the goal. Other levels drain coins, stars and
     * gems into the actor one unit per pass and then explode it.
     */
    private static void updateGame() {
        // The target is a copy of actor.position, so moving it does not move the actor. It is
        // offset by (-512, -76, +76) and trails fly from trailStart toward it.
        int target[] = copyVec(actor.position);
        target[0] -= 512;
        target[1] -= 76;
        target[2] += 76;
        // The level-end logic runs only when the ball sits exactly on goalPosition.
        // moveBallTo(goalPosition) is called first each frame in state 3, so this is reached once
        // the ball has arrived.
        if (player.position[0] == goalPosition[0] && player.position[1] == goalPosition[1]) {
            player.setTarget(0, 45);
            if ((levelFlags & 1) != 0 || isExtraLevel()) {
                if (isExtraLevel()) {
                    // The extra level plays sound 8 and, once the ball has landed, goes to state
                    // 28 instead of the results.
                    if (currentMusic != 8) {
                        playSound(8);
                    }
                    if (player.landed) {
                        changeState(28);
                        menuRow = 0;
                    }
                    return;
                }
                // A zero offset puts the camera in mode 3, centred on the ball.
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
            // trailStart is created once, at the player's position with z raised by 256, and is kept
            // until something else clears it. Later trails in the same session start from the same
            // point.
            if (trailStart == null) {
                trailStart = new int[3];
                trailStart[0] = player.position[0];
                trailStart[1] = player.position[1];
                trailStart[2] = player.position[2] + 256;
                bonus = 4;
            }
            if (goalReached) {
                // With nothing to drain, the actor explodes at once.
                if (player.coins == 0 && player.stars == 0 && player.gems == 0 && actor.state == 0) {
                    actor.setAnimation(2);
                    spawnExplosion(actor.position, 31, 2);
                }
                // savedCounts and goalCounts are all zero before the first drain frame, and stay so when
                // the three counts are. This takes a copy of the three counts before any are
                // spent, and plays sound 8 once.
                if (savedCounts[0] == 0 && savedCounts[1] == 0 && savedCounts[2] == 0) {
                    if (currentMusic != 8) {
                        playSound(8);
                    }
                    savedCounts[0] = player.coins;
                    savedCounts[1] = player.stars;
                    savedCounts[2] = player.gems;
                    goalCounts[0] = player.coins;
                    goalCounts[1] = player.stars;
                    goalCounts[2] = player.gems;
                }
                // The counts drain in a fixed order: all coins (trail 2/0, anim 1), then the stars
                // (trail 2/1, anim 2), then the gems (trail 7/0, anim 3). At most one unit is spent
                // per pass.
                if (drainTick == 0) {
                    if (player.coins > 0) {
                        spawnTrail(trailStart, target, 2, 0, 0, false);
                        triggerAnim(1);
                        player.coins--;
                        if (player.coins < 0) {
                            player.coins = 0;
                        }
                    } else if (player.stars > 0) {
                        spawnTrail(trailStart, target, 2, 1, 0, false);
                        triggerAnim(2);
                        player.stars--;
                        if (player.stars < 0) {
                            player.stars = 0;
                        }
                    } else if (player.gems > 0) {
                        spawnTrail(trailStart, target, 7, 0, 0, false);
                        triggerAnim(3);
                        player.gems--;
                        if (player.gems < 0) {
                            player.gems = 0;
                        }
                    }
                }
                // The modulus of 1 leaves drainTick at 0, so the drain test above passes on every
                // pass.
                drainTick = (drainTick + 1) % 1;
            }
        }
        // Explodes the actor when the three counts and their goal copies are all zero, unless the
        // actor's state is 0 or 3.
        if (goalCounts[0] <= 0 && goalCounts[1] <= 0 && goalCounts[2] <= 0 && player.coins <= 0 && player.stars <= 0 && player.gems <= 0 && actor.state != 3 && actor.state != 0) {
            actor.setAnimation(2);
            spawnExplosion(actor.position, 31, 2);
        }
        if (actor != null && actor.active && actor.state == 3) {
            actorExploded = true;
        }
        // While the counts drain, resultsDue puts back the counts copied into savedCounts, stops
        // sound 8 and jumps to the results state. Any count drained so far is not lost.
        if (resultsDue) {
            stopPlayer(8);
            player.coins = savedCounts[0];
            player.stars = savedCounts[1];
            player.gems = savedCounts[2];
            changeState(12);
        }
    }

    /**
     * Draws the current state; each case matches an update case in run. The clip is the 128x149
     * screen. Soft key marks and debug text go on top in every state except on the one-frame black
     * clear.
     */
    public final void paint(Graphics g) {
        if (frameDelay == 2) {
            return;
        }
        g.setClip(0, 0, 128, 149);
        switch (gameState) {
            case 12:
                drawResults(g);
                break;
            case 6:
                renderMenu(g);
                renderSlots(g, 0);
                break;
            case 7:
                renderMenu(g);
                break;
            case 8:
            case 10:
                clearScreen(g);
                break;
            case 33:
                // On the frame that clears the screen, paint returns before drawSoftKeyMarks and
                // drawDebug, and the flag is dropped. Only one blank frame is shown.
                if (clearPending) {
                    clearScreen(g);
                    clearPending = false;
                    return;
                }
                // The scene between the bars is the level at the row's camera point.
                drawScrollingView(g, cameraX, cameraY);
                drawVisibleSprites(g);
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
                hudWidget.drawX = cameraX + 64;
                hudWidget.drawY = cameraY + 74;
                if (!isExtraLevel()) {
                    hudWidget.draw(g);
                }
                break;
            case 2:
            case 25:
            case 26:
                // Play and script states draw the scene, the layer 2 slots under the sprites and
                // the ball's overlay tiles. Then come either the hint overlay or the layer 0
                // slots, the timer and the HUD, and the banners last.
                drawScrollingView(g, cameraX, cameraY);
                renderSlots(g, 2);
                drawVisibleSprites(g);
                drawSpriteTiles(g, player);
                setSoftKeyMarks(-1, 3);
                if (overlayShown) {
                    fillScreen(g, 0);
                }
                drawHint(g);
                if (!overlayShown) {
                    renderSlots(g, 0);
                }
                // The map is drawn only when level flag bit 2 is set. The same bit enables the
                // countdown of the coins in run().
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
                renderSlots(g, 0);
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
                // The loading background is drawn on the first frame and after a showNotify; later
                // frames draw only the bar and the caption over it.
                if (frameDelay > 0 || loadStep == 0) {
                    if (loadStep == 100) {
                        break;
                    }
                    // With background images, the level is released here, during paint, before the
                    // menu images are loaded.
                    if (useBackgroundImage) {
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
                drawLoadingTitle(g, levelNumber);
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
        drawSoftKeyMarks(g);
        drawDebug(g);
    }



    /**
     * Draws the timer animation and the seconds left at the top left. In the last 10 seconds
     * (timeLeft / 1000 at most 10, negatives included) the animation switches to sequence 1 and
     * the digits alternate colours 1 and 2 each frame.
     */
    private static void drawMap(Graphics g) {
        int color = 1;
        boolean lastTen = false;

        if (gameState == 2) {
            animCounter++;
        }

        if (timeLeft / 1000 <= 10) {
            blinkPhase++;
            color = 1 + blinkPhase % 2;
            lastTen = true;
        }

        // Kept within whichever sequence is shown, since the two may have different lengths.
        animCounter = animCounter % getFrameCount(23, lastTen ? 1 : 0);

        drawAnimPart(g, 23, 10, 12, getEntryFrame(23, lastTen ? 1 : 0, animCounter));

        drawWrappedText(g, String.valueOf(timeLeft / 1000), 0, 29, 22, 4, 1, 20, false, 0, color);
    }


    /**
     * Advances one HUD label slide by a frame and draws the label at its current offset. It
     * returns true on the frame the slide ends.
     */
    private static boolean slideSprite(Graphics g, int slot, int fromX, int fromY, int toX, int toY, int steps) {
        // slideStepX and slideStepY hold the per-slot x and y step sizes here; slideCounts counts
        // moves and sliding marks a slide in progress.
        boolean finished = updateSlide(slot, fromX, fromY, toX, toY, steps,
                slideStepX, slideStepY, slideX, slideY, slideCounts, sliding);
        drawSlotLabel(g, slot, slideX[slot], slideY[slot]);
        return finished;
    }


    // 按步数把标签从起点滑向终点，走完返回 true
    private static boolean updateSlide(int slot, int fromX, int fromY, int toX, int toY, int steps,
                                       int[] deltaXs, int[] deltaYs, int[] curXs, int[] curYs,
                                       int[] counts, boolean[] actives) {
        // The first call only sets up and returns false. With steps 7 from 0 to -30 the step is
        // -30 / 7 = -4, truncated: calls 2 to 8 move the label to -28, and call 9 returns true.
        if (!actives[slot]) {
            deltaXs[slot] = (toX - fromX) / steps;
            deltaYs[slot] = (toY - fromY) / steps;
            curXs[slot] = fromX;
            curYs[slot] = fromY;
            actives[slot] = true;
            counts[slot] = 0;
            return false;
        }

        counts[slot]++;
        if (counts[slot] > steps) {
            actives[slot] = false;
            return true;
        }

        curXs[slot] += deltaXs[slot];
        curYs[slot] += deltaYs[slot];
        return false;
    }


    /**
     * Draws one HUD label, 'X ' and the count, with its icon to the left, shifted by the slide
     * offset. Each icon uses the palette of animation 2 that matches its slot.
     */
    private static void drawSlotLabel(Graphics g, int slot, int offsetX, int offsetY) {
        String prefix = "X ";
        int color;
        boolean timeUp = false;

        switch (slot) {

            case SLOT_COINS:
                String coinsText = new StringBuffer().append(prefix).append(player.coins).toString();
                // Time up is shown only in timed levels. The coin count blinks between colours 1
                // and 2, and the icon is hidden on every other frame.
                timeUp = timeLeft / 1000 <= 0
                        && (levelFlags & 2) != 0;
                color = timeUp ? 1 + blinkPhase % 2 : 1;
                drawWrappedText(g, coinsText, 0, 70 + 38 + offsetX, 12 + 11 + offsetY, 8, 1, 20, false, 0, color);
                if (timeLeft / 1000 <= 0 && (blinkPhase % 2) == 0
                        && (levelFlags & 2) != 0) {
                    // Returning here also skips the setActive(false) at the end.
                    return;
                }
                animations[2].setPalette(0);
                drawAnimPart(g, 1, 99 + offsetX - 9, 16 + offsetY - 4, hudIcons[0].frame);
                break;
            case SLOT_STARS:
                String starsText = new StringBuffer().append(prefix).append(player.stars).toString();
                color = 1;
                drawWrappedText(g, starsText, 0, 70 + 38 + offsetX, 25 + 16 + offsetY, 8, 1, 20, false, 0, color);
                animations[2].setPalette(1);
                drawAnimPart(g, 1, 99 + offsetX - 9, 34 + offsetY - 4, hudIcons[1].frame);
                break;

            case SLOT_GEMS:
                String gemsText = new StringBuffer().append(prefix).append(player.gems).toString();
                color = 1;
                drawWrappedText(g, gemsText, 0, 70 + 38 + offsetX, 34 + 26 + offsetY, 8, 1, 20, false, 0, color);
                animations[2].setPalette(2);
                drawAnimPart(g, 1, 99 + offsetX - 9, 52 + offsetY - 4, hudIcons[2].frame);
                break;
        }

        // The icon is deactivated after every label draw, so it must be set active again before
        // each frame it is needed.
        hudIcons[slot].setActive(false);
    }



    /**
     * Draws an icon and 'X value' at a fixed spot; the level list uses it for the best coin
     * counts.
     */
    private static void drawSlotValue(Graphics g, int slot, int value, int posX, int posY) {
        String text = new StringBuffer().append("X ").append(value).toString();
        animations[2].setPalette(0);
        drawAnimPart(g, 1, posX - 11, posY, hudIcons[slot].frame);
        drawWrappedText(g, text, 0, posX + 12, posY + 12, 4, 1, 20, false, 1, 0);
    }


    private static void drawSlots(Graphics g) {
        for (int slot = 0; slot < 3; slot++) {
            drawSlot(g, slot);
        }
    }


    /**
     * One frame of a HUD label's state machine. IDLE stays at home until HUD_IDLE_MS pass, then
     * SLIDE_OUT leads to OUT. triggerAnim sends OUT or SLIDE_OUT back through SLIDE_IN, which
     * restarts the idle timer.
     */
    private static void drawSlot(Graphics g, int slot) {
        switch (slotStates[slot]) {
            case STATE_IDLE:
                if (slot == SLOT_COINS) {
                    long l = System.currentTimeMillis();
                    // slotIdleSince is not reset on this path, so after 5 seconds the check runs
                    // every frame. The coins label slides out only while time remains and gameState
                    // is not 3.
                    if (l - slotIdleSince[slot] > HUD_IDLE_MS) {
                        if (timeLeft / 1000 > 0 && !(gameState == 3)) {
                            slotStates[slot] = STATE_SLIDE_OUT;
                        } else {
                            slotStates[slot] = STATE_IDLE;
                        }
                    }
                } else if (System.currentTimeMillis() - slotIdleSince[slot] > HUD_IDLE_MS) {
                    slotStates[slot] = STATE_SLIDE_OUT;
                }
                drawSlotLabel(g, slot, 0, 0);
                break;

            case STATE_OUT:
                drawSlotLabel(g, slot, slotOutX[slot], slotOutY[slot]);
                break;

            case STATE_SLIDE_OUT:
                if (slideSprite(g, slot, slotHomeX[slot], slotHomeY[slot], slotOutX[slot], slotOutY[slot], 7)) {
                    slotStates[slot] = STATE_OUT;
                }
                break;

            case STATE_SLIDE_IN:
                if (slideSprite(g, slot, slotOutX[slot], slotOutY[slot], slotHomeX[slot], slotHomeY[slot], 7)) {
                    slotStates[slot] = STATE_IDLE;
                    slotIdleSince[slot] = System.currentTimeMillis();
                }
                break;
        }
    }


    /**
     * Draws a banner: a 126-pixel rounded panel with the text inside. Type 0 hangs its panel below
     * y, and type 1 ends its panel at y.
     */
    private static void drawMessageBubble(Graphics g, int type, int textIdx, int x, int y) {
        String message = decodeUtf8(textData[textIdx]);
        int lines = countLines(message, 0, 0, true);
        int textTop = computeBubbleTextTop(type, lines, y);

        if (type == 0) {
            int panelY = lines < 3 ? y + 3 : y + 14;
            drawPanel(g, x, panelY);
        } else {
            int panelY = y - 126;
            drawPanel(g, x, panelY);
        }

        drawWrappedText(g, message, 0, 64, textTop, 1, lines, 20, true, 1, 0);
    }


    /**
     * Bottom of the first text line. For type 0 with 2 lines and y 97 it is 122; for type 1 with 2
     * lines it is y - 28.
     */
    private static int computeBubbleTextTop(int type, int lines, int y) {
        if (lines < 3) {
            return type == 0 ? y + 20 + 5 : y - (lines - 1) * 20 - 8;
        }
        if (lines == 5) {
            return type == 0 ? y + 20 + 20 : y - (lines - 1) * 20 - 10;
        }
        return type == 0 ? y + 20 + 14 : y - (lines - 1) * 20 - 10;
    }

    /**
     * Opens banner type with text textIdx. A request for the text already shown or opening is
     * ignored unless that banner was kept. Otherwise the banner opens and firstTime stays lowered
     * until it has been shown.
     */
    private static void startBanner(int textIdx, boolean keep, int type) {
        if (bannerIndex[type] != textIdx || bannerKeep[type]
                || bannerState[type] != 0 && bannerState[type] != 3) {
            bannerIndex[type] = textIdx;
            triggerAnim(type == 0 ? 0 : 4);
            bannerKeep[type] = keep;
            bannerDone[type] = false;
            firstTime = false;
        }
    }


    /**
     * withSecondBanner also opens banner 1, with text 57 and the same keep flag.
     */
    public static void showBanner(int textIdx, boolean keepText, boolean withSecondBanner) {
        // With hintsEnabled off, banner requests are ignored entirely.
        if (!hintsEnabled) {
            return;
        }

        startBanner(textIdx, keepText, 0);

        if (withSecondBanner) {
            startBanner(57, keepText, 1);
        }
    }


    /**
     * Closes the banners on their next draw. Banner 1 is left alone when it is already hidden.
     */
    public static void resetBanners() {
        bannerState[0] = 2;
        if (bannerState[1] != 1) {
            bannerState[1] = 2;
        }
    }


    /**
     * For each banner, this turns opening into shown with 30 frames, counts a shown banner down
     * and finishes a closing one. The bubble moves off its base by 8 plus 20 per line: banner 0
     * from 145 with 2 lines sits at 97, and banner 1 at 2 + 48 = 50.
     */
    private static void drawBanners(Graphics g) {
        for (int type = 0; type < 2; type++) {
            if (bannerState[type] == 1) {
                continue;
            }
            int lines = 0;
            int padding = 0;
            if (bannerIndex[type] >= 0 && bannerIndex[type] < textData.length) {
                String message = decodeUtf8(textData[bannerIndex[type]]);
                lines = countLines(message, 0, 0, true);
                padding = 8 + lines * 20;
            }
            switch (bannerState[type]) {
                case 0:
                    // A kept banner closes when its timer runs out. An unkept one stays on screen
                    // with its timer still falling and only raises firstTime.
                    if (--bannerTimer[type] <= 0) {
                        if (bannerKeep[type]) {
                            bannerState[type] = 2;
                        } else {
                            firstTime = true;
                        }
                    }
                    int bubbleY = bannerY[type] + (type == 1 ? padding : -padding);
                    drawMessageBubble(g, type, bannerIndex[type], bannerX, bubbleY);
                    break;
                case 2:
                    bannerState[type] = 1;
                    firstTime = true;
                    break;
                case 3:
                    bannerState[type] = 0;
                    bannerTimer[type] = 30;
                    break;
            }
        }
    }


    private static void setHint(boolean shown, int textId) {
        overlayMode = textId;
        overlayShown = shown;
    }


    /**
     * Draws the hint overlay text when it is shown and sets the soft key marks for it.
     */
    private void drawHint(Graphics g) {
        if (!overlayShown) {
            return;
        }
        drawHintAt(g, overlayMode);
        setSoftKeyMarks(2, 1);
    }


    private static void drawHintAt(Graphics g, int textIdx) {
        drawCenteredMessage(g, textIdx, 64, 78);
    }


    /**
     * Centres text textIdx vertically around y: the first line's bottom is y - ((lines - 1) * 20 -
     * 18) / 2, so one line sits at y + 9 and three lines start at y - 11.
     */
    private static void drawCenteredMessage(Graphics g, int textIdx, int x, int y) {
        String message = decodeUtf8(textData[textIdx]);
        int lines = countLines(message, 0, 0, true);
        int textTop = y - ((lines - 1) * 20 - 18) / 2;
        drawWrappedText(g, message, 0, x, textTop, 1, lines, 20, true, 1, 0);
    }


    /**
     * drawScrollingView still runs so that the tile buffer follows the camera; fillScreen then
     * covers all 150 rows.
     */
    private static void drawWorld(Graphics g) {
        drawScrollingView(g, cameraX, cameraY);
        fillScreen(g, 0);
    }


    // 主菜单绘制入口
    private void drawPauseMenu(Graphics g) {
        drawWorld(g);
        final int MENU_X = 64;
        int y = 57;

        drawCentered(g, decodeUtf8(textData[16]));
        // Six entries, 15 px apart from y = 54. Their text indices come from pauseTextIds, and
        // menuRow marks the selected one.
        for(int i = 0; i < 6; ++i) {
            int selected = menuRow == i ? 1 : 0;
            if (menuRow == i) {
                drawWrappedText(g, decodeUtf8(textData[pauseTextIds[i]]), 0, MENU_X, y - 3, 1, 1, 20, false, 0, selected);
            } else {
                drawWrappedText(g, decodeUtf8(textData[pauseTextIds[i]]), 0, MENU_X, y - 3, 1, 1, 20, false, 1, selected);
            }
            y += 15;
        }

    }


    // 绘制圆角面板
    private static void drawPanel(Graphics g, int x, int y) {
        g.setColor(0xFFFFFF);
        g.fillRoundRect(x, y, 126, 126, 20, 20);
        g.setColor(0x5D3442);
        g.fillRoundRect(x + 1, y + 1, 124, 124, 20, 20);
    }


    // 绘制进度条
    private static void drawProgressBar(Graphics g, int width, int cx, int cy, int color, boolean hasCorner) {

        g.setColor(color);
        cy += 2;
        int barHeight = 11;
        int barTop = cy - 7;
        int margin = 6;

        // The bar is a rectangle inset 6 pixels at each end and capped by two 11-pixel circles.
        // hasCorner adds a 20-pixel circle with an icon frame at the left end.
        g.fillRect(cx - width / 2 + margin, barTop, width - margin * 2, barHeight);

        int leftX = cx - width / 2 - 7 + 1 + margin;
        g.fillArc(leftX, barTop, barHeight, barHeight, 90, 360);

        int rightX = cx + width / 2 - 7 - 1 - margin;
        g.fillArc(rightX, barTop, barHeight, barHeight, 90, 360);

        if (hasCorner) {
            g.fillArc(cx - width / 2 - 21 + margin, cy - 12, 20, 20, 90, 360);

            drawAnimFrame(g, 0, 41, 0, cx - width / 2 - 15 + 11, cy, 0);
        }
    }


    // 绘制主菜单状态
    private void drawTitleMenu(Graphics g) {
        drawBackground(g);
        // At rest the rows use layout 0. After a move, titleScroll 1 draws layouts 1, 1, 2, 2 and
        // titleScroll 2 draws 3, 3, 4, 4 over four frames; then input is taken again.
        if (titleScroll == 0) {
            drawTitleRows(g, 0, menuRow, 64, 94);
            return;
        }

        if (titleScroll == 1) {
            // Every 2 ticks the patch frame advances: titleScroll 1 uses frames from 1, and
            // titleScroll 2 uses frames from 3.
            drawTitleRows(g, 1 + transitionTick / 2, menuRow, 64, 94);

            ++transitionTick;
            if (isTickReady()) {
                titleScroll = 0;
            }
            return;
        }

        if (titleScroll == 2) {
            drawTitleRows(g, 3 + transitionTick / 2, menuRow, 64, 94);
            ++transitionTick;
            if (isTickReady()) {
                titleScroll = 0;
                return;
            }
        }
    }



    /**
     * Starts an animation by type: 0 and 4 open banners 0 and 1, and 1 to 3 slide HUD labels in.
     */
    public static void triggerAnim(int type) {
        switch (type) {
            case 0:
                bannerState[0] = 3;
                break;

            case 1:
            case 2:
            case 3:
                // Types 1 to 3 map to slots 0 to 2. A slide in is requested only for a slot that is
                // out or sliding out, never for one that is in place or already sliding in.
                if (slotStates[type - 1] != STATE_SLIDE_IN && slotStates[type - 1] != STATE_IDLE) {
                    slotStates[type - 1] = STATE_SLIDE_IN;
                }
                break;
            case 4:
                bannerState[1] = 3;
                break;
        }
    }


    /**
     * Reads one animation set from input in the layout of /a.bin and returns the bytes read, id
     * included. One module, one frame of two parts and one sequence of three entries give 8 + 4 +
     * 2 + 3 + 8 + 2 + 2 + 6 = 35.
     */
    private static int readAnimation(DataInputStream input, int animIndex) throws Exception {
        int read = 0;
        setChunkIds[animIndex] = (short) input.readUnsignedShort();

        for (int i = 0; i < 4; i++) {
            animHeaders[animIndex][i] = input.readByte();
        }

        int moduleCount = input.readUnsignedShort();
        moduleData[animIndex] = new byte[moduleCount * 4];
        read += 8;
        input.readFully(moduleData[animIndex], 0, moduleCount * 4);
        read += moduleCount * 4;

        int frameCount = input.readUnsignedShort();
        read += 2;
        frameData[animIndex] = new byte[frameCount][];

        for (int i = 0; i < frameCount; i++) {
            // Two bytes of each frame header are read and ignored; the third is the part count.
            input.readUnsignedByte();
            input.readUnsignedByte();
            int partCount = input.readUnsignedByte();
            read += 3;
            frameData[animIndex][i] = new byte[partCount * 4];
            input.readFully(frameData[animIndex][i], 0, partCount * 4);
            read += partCount * 4;
        }

        int sequenceCount = input.readUnsignedShort();
        read += 2;
        sequenceLengths[animIndex] = new byte[sequenceCount];
        sequenceData[animIndex] = new byte[sequenceCount][];

        for (int i = 0; i < sequenceCount; i++) {
            input.readUnsignedByte();
            int partCount = input.readUnsignedByte();
            read += 2;
            sequenceLengths[animIndex][i] = (byte) partCount;
            sequenceData[animIndex][i] = new byte[partCount * 2];
            input.readFully(sequenceData[animIndex][i]);
            read += partCount * 2;
        }

        return read;
    }


    /**
     * Reads every set of /a.bin, then releaseAnimations keeps the drawing data of sets 0 to 3 and
     * 28 only. The ids in setChunkIds and the headers remain for every set.
     */
    private int loadAnimations() throws Exception {
        int size = 0;
        setDataStream(new DataInputStream(this.getClass().getResourceAsStream("/a.bin")));
        int animCount = readShort();
        size += 2;

        setChunkIds = new short[animCount];
        moduleData = new byte[animCount][];
        frameData = new byte[animCount][][];
        sequenceData = new byte[animCount][][];
        sequenceLengths = new byte[animCount][];
        animHeaders = new byte[animCount][4];

        for (int i = 0; i < animCount; i++) {
            new StringBuffer().append("+++++load level uesed animation data ID = ").append(i).toString();
            // Each set is preceded by its length. The length is read here, but the set itself is
            // read field by field.
            int chunkLength = readShort();
            size += 2;
            size += readAnimation(dataStream, i);
            new StringBuffer().append("load level uesed animation data ID = ").append(i).toString();
            new StringBuffer().append("-----load level uesed animation data ID = ").append(i).toString();
        }

        setDataStream(null);

        releaseAnimations();

        return size;
    }


    /**
     * Drops the drawing data of sets 4 and up, except set 28; ids and headers stay.
     */
    private static void releaseAnimations() {
        for (int id = 4; id < setChunkIds.length; id++) {
            if (id == 28) {
                continue;
            }

            moduleData[id] = null;
            frameData[id] = null;
            sequenceData[id] = null;
            sequenceLengths[id] = null;
        }

        System.gc();
    }


    /**
     * Reads /a.bin again to load the sets a context needs. Sets 0 to 3 are skipped because they
     * are kept, set 28 is always read, and the others follow loadType: 0 all, 1 the startup mask,
     * 2 the current level's mask.
     */
    private int loadLevelAnimations(int loadType) throws Exception {
        int size = 0;
        setDataStream(new DataInputStream(("").getClass().getResourceAsStream("/a.bin")));
        int animCount = readShort();

        size += 2;

        for (int i = 0; i < animCount; i++) {
            int chunkLength = readShort(); // 本chunk的大小
            size += 2;
            if (i < 4) {
                skipChunk(chunkLength);
                continue;
            }
            if (i == 28) {
                size += readAnimation(dataStream, i);
                continue;
            }

            switch (loadType) {
                case 0:
                    size += readAnimation(dataStream, i);
                    break;
                case 1:
                    // setChunkIds[i] comes from the earlier full pass in loadAnimations, because
                    // the id is read only once the chunk is loaded. loadAnimations must therefore
                    // run before this.
                    if (isFlagSet(startChunkMask[0], startChunkMask[1], setChunkIds[i])) {
                        size += readAnimation(dataStream, i);
                    } else {
                        skipChunk(chunkLength);
                    }
                    break;
                case 2:
                    if (isFlagSet(levelChunkMasks[(levelNumber - 1) * 2],
                            levelChunkMasks[(levelNumber - 1) * 2 + 1], setChunkIds[i])) {
                        size += readAnimation(dataStream, i);
                    } else {
                        skipChunk(chunkLength);
                    }
                    break;
            }
        }

        setDataStream(null);

        return size;
    }

    /**
     * Also false for a set whose data has been released.
     */
    private static boolean isEntryValid(int setIndex, int sequence, int entry) {
        return sequenceData[setIndex] != null && sequence >= 0 && sequence < sequenceLengths[setIndex].length
                && entry >= 0 && entry < sequenceLengths[setIndex][sequence];
    }


    /**
     * Duration of one sequence entry, or -1 for an invalid one; advanceSlotAnim then moves on
     * every tick.
     */
    public static int getEntryDuration(int setIndex, int sequence, int entry) {
        return isEntryValid(setIndex, sequence, entry) ? (sequenceData[setIndex][sequence][entry * 2 + 1] & 0xFF) : -1;
    }


    /**
     * Draws a slot frame at a world point: Cursor.toPoint is applied to coord, then the camera is
     * subtracted and the level offset added.
     */
    private static void drawFramePart(Graphics g, int setIndex, int sequence, int entry, int[] coord, int palette) {
        int[] pos = Cursor.toPoint(coord);
        int drawX = pos[0] - cameraX + offsetX;
        int drawY = pos[1] - cameraY + offsetY;
        drawAnimFrame(g, setIndex, sequence, entry, drawX, drawY, palette);
    }


    /**
     * Sets the palette of the animation behind setIndex and draws one sequence entry's frame. Set
     * 1 from sequence 5 on draws with palette 2 of animation 2.
     */
    private static void drawAnimFrame(Graphics g, int setIndex, int sequence, int entry, int x, int y, int palette) {
        if (animations[setChunkIds[setIndex]] != null) {
            animations[setChunkIds[setIndex]].setPalette(palette);
        }
        if (setIndex == 1) {
            if (sequence >= 5) {
                animations[2].setPalette(2);
            }
        }

        drawAnimPart(g, setIndex, x, y, getEntryFrame(setIndex, sequence, entry));
    }


    public static int getEntryFrame(int setIndex, int sequence, int entry) {
        return isEntryValid(setIndex, sequence, entry) ? (sequenceData[setIndex][sequence][entry * 2] & 0xFF) : -1;
    }


    /**
     * Draws frame of set index at x, y part by part. Flag 2 shifts a part left by its width and
     * flag 1 up by its height, and the flags are passed on as the transform; parts wholly off the
     * 128x149 screen are skipped.
     */
    public static void drawAnimPart(Graphics g, int index, int x, int y, int frame) {
        if (animFrames[setChunkIds[index]] == null && animations[setChunkIds[index]] == null) {
            return;
        }
        // A -1 from getEntryFrame/getEntryDuration, meaning an invalid sequence or entry, draws nothing.
        if (frame < 0) {
            return;
        }

        byte[] data = frameData[index][frame];
        for (int i = 0; i < data.length; i += 4) {
            // The module index is kept times 4 to address moduleData; >> 2 turns it back into the
            // image index.
            int imageIndex = (data[i] & 0xFF) * 4;
            int transform = data[i + 1] & 0xFF;
            int regionWidth = moduleData[index][imageIndex + 2] & 0xFF;
            int regionHeight = moduleData[index][imageIndex + 3] & 0xFF;
            int drawX = x + data[i + 2];
            int drawY = y + data[i + 3];

            if ((transform & 2) != 0) {
                drawX -= regionWidth;
            }
            if ((transform & 1) != 0) {
                drawY -= regionHeight;
            }

            if (drawY + regionHeight < 0 || drawY >= 149) {
                continue;
            }
            if (drawX > 128 || drawX + regionWidth < 0) {
                continue;
            }
            if (animations[setChunkIds[index]] != null) {
                animations[setChunkIds[index]].drawFrame(g, imageIndex >> 2, drawX, drawY, transform, 20);
            } else {
                if (animFrames[setChunkIds[index]] != null) {
                    drawRegionImage(g, animFrames[setChunkIds[index]][imageIndex >> 2], 0, 0, regionWidth,
                            regionHeight, transform, drawX, drawY, 20);
                }
            }
        }
    }


    /**
     * Compares squared distances, so no square root is needed; both sides are in the units of the
     * positions.
     */
    public static boolean isWithinRadius2D(int[] pos1, int[] pos2, int range) {
        int dx = pos1[0] - pos2[0];
        int dy = pos1[1] - pos2[1];
        if (dx * dx + dy * dy <= range * range) {
            return true;
        }
        return false;
    }


    public static boolean isWithinRadius3D(int[] pos1, int[] pos2, int range) {
        int dx = pos1[0] - pos2[0];
        int dy = pos1[1] - pos2[1];
        int dz = pos1[2] - pos2[2];
        if (dx * dx + dy * dy + dz * dz <= range * range) {
            return true;
        }
        return false;
    }


    /**
     * Entry count of a sequence (two bytes per entry), used as the length of a looping animation.
     */
    public static int getFrameCount(int setIndex, int sequence) {
        return sequenceData[setIndex][sequence].length / 2;
    }


    private static void startLevel(int level) {
        readLevel(level);
    }


    /**
     * readLevelFile leaves the stream just past the header, and loadData reads the rest of the
     * same stream.
     */
    private static void readLevel(int level) {
        readLevelFile(level);
        loadData();
    }


    // 读取关卡数据文件
    private static void readLevelFile(int level) {
        try {
            String name = new StringBuffer().append("/lvp").append((level - 1) / 2).append(".bin").toString();
            // Two levels share one file: levels 1 and 2 read chunks 0 and 1 of /lvp0.bin, and
            // level 3 reads chunk 0 of /lvp1.bin. levelCount always reads chunk 0 of /lvp5.bin.
            int which = (level - 1) % 2;
            if (level == levelCount) {
                which = 0;
                name = "/lvp5.bin";
            }

            // readChunkTable counts offsets from the stream position after the table, so skipChunk
            // lands on the level's chunk.
            setDataStream(new DataInputStream(name.getClass().getResourceAsStream(name)));
            readChunkTable();
            skipChunk(chunkOffsets[which] - chunkOffset);

            int chunkLength = readInt(); // 本chunk的大小
            // The chunk must start with the marker 154. A wrong marker asks the loop to stop, but
            // reading carries on.
            if (readShort() != 154) {
                instance.exitGame();
            }

            // Header fields in file order: coin total, block map chunk, level offsets, flags, then
            // the time limit in seconds.
            coinTotal = readShort();

            blockMapIndex = readShort();

            offsetX = readShort();
            offsetY = readShort();
            levelFlags = readShort();

            timeLeft = timeLimit = 1000 * readShort();

            // The rest of the header block is skipped by its own length, leaving the stream at the
            // level body for loadData.
            skipChunk(readInt());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    
    /**
     * Reads the level body in file order: shapes, cell words, map slots, edge sets, checkpoints,
     * cell data, sprites, effect sprites and extra layers, then calls Stage.initialize. Each count
     * is read just before its items, so this order must match the file.
     */
    private static void loadData()
    {
        try
        {
            shapeCorners = new int[readShort()][5];
            for(int row = 0; row < shapeCorners.length; row++)
            {
                for(int col = 0; col < 5; col++)
                {
                    shapeCorners[row][col] = readInt();
                }
            }

            int valueCount;
            cellValues = new int[valueCount = readInt()];
            for(int idx = 0; idx < valueCount; idx++)
            {
                cellValues[idx] = readInt();
            }

            int mapSlotCount;
            mapWidths = new int[mapSlotCount = readInt()];
            mapHeights = new int[mapSlotCount];
            mapTypes = new int[mapSlotCount];
            mapOrigins = new int[mapSlotCount][3];
            cellIndex = new short[mapSlotCount][];
            for(int idx = 0; idx < mapSlotCount; idx++)
            {
                mapTypes[idx] = readInt();
                mapOrigins[idx][0] = readInt();
                mapOrigins[idx][1] = readInt();
                mapOrigins[idx][2] = readInt();
                mapWidths[idx] = readInt();
                mapHeights[idx] = readInt();
                int cellCount = readInt();
                cellIndex[idx] = new short[cellCount];
                for(int k2 = 0; k2 < cellIndex[idx].length; k2++)
                {
                    cellIndex[idx][k2] = readShort();
                }
            }

            byte edgeSets;
            // Edge sets come as a table of sizes followed by the blocks. Each block holds a 3-byte
            // header, a 2-byte edge count and 20 bytes per edge.
            if((edgeSets = readByte()) > 0)
            {
                edgeData = new int[edgeSets][][];
                railHeaders = new int[edgeSets][];
                int sizes[] = new int[edgeSets];
                for(int idx = 0; idx < sizes.length; idx++)
                {
                    sizes[idx] = readInt();
                }

                for(int idx = 0; idx < edgeSets; idx++)
                {
                    byte block[];
                    readBytes(block = new byte[sizes[idx]]);
                    railHeaders[idx] = new int[3];
                    railHeaders[idx][0] = block[0];
                    railHeaders[idx][1] = block[1];
                    railHeaders[idx][2] = block[2];
                    // 16-bit big-endian edge count, followed by 5 ints per edge
                    int edgeCount = ((block[3] & 0xff) << 8) + (block[4] & 0xff);
                    edgeData[idx] = new int[edgeCount][5];
                    for(int e = 0; e < edgeCount; e++)
                    {
                        for(int f = 0; f < 5; f++)
                        {
                            // Edge e, field f starts at byte 5 + 20e + 4f; edge 1, field 2 is at
                            // byte 33.
                            edgeData[idx][e][f] = readIntAt(block, 5 + e * 20 + f * 4);
                        }
                    }

                }
            }
            byte itemSets;
            if((itemSets = readByte()) > 0)
            {
                checkPoints = new int[itemSets][];
                for(int idx = 0; idx < itemSets; idx++)
                {
                    checkPoints[idx] = new int[5];
                    checkPoints[idx][0] = readByte() & 0xff;
                    checkPoints[idx][1] = readByte() & 0xff;
                    checkPoints[idx][2] = readInt();
                    checkPoints[idx][3] = readInt();
                    checkPoints[idx][4] = readInt();
                }

            }
            byte cellSets;
            if((cellSets = readByte()) > 0)
            {
                cellData = new int[cellSets][];
                for(int idx = 0; idx < cellSets; idx++)
                {
                    cellData[idx] = new int[4];
                    cellData[idx][0] = readByte() & 0xff;
                    cellData[idx][1] = readByte() & 0xff;
                    cellData[idx][2] = readByte() & 0xff;
                    cellData[idx][3] = readByte() & 0xff;
                }

            }
            // spriteTotal keeps the raw short. Zero or a negative value leaves allSprites as it
            // was.
            spriteTotal = readShort();
            if(spriteTotal > 0)
            {
                allSprites = new Cursor[spriteTotal];
                int sizes2[] = new int[spriteTotal];
                for(int idx = 0; idx < spriteTotal; idx++)
                {
                    sizes2[idx] = readInt();
                }

                for(int idx = 0; idx < spriteTotal; idx++)
                {
                    // Sprite block layout: [0] map slot, [1..2] tile, [3] corner, [4] lift in
                    // units of 64, [5..7] orientation, [8] animId, [9] state, [10] variant, [11]
                    // extra length, then the extra bytes.
                    byte block[];
                    readBytes(block = new byte[sizes2[idx]]);
                    allSprites[idx] = new Cursor();
                    allSprites[idx].slot = block[0] & 0xff;
                    int base[] = cornerPoint(block[0] & 0xff, block[1] & 0xff, block[2] & 0xff, block[3] & 0xff);
                    // pos and base are the same array, so the lift added to base[2] goes into the
                    // position too.
                    int pos[] = base;
                    base[2] += (block[4] & 0xff) * 64;
                    for(int k2 = 0; k2 < 3; k2++)
                    {
                        allSprites[idx].position[k2] = pos[k2];
                    }

                    allSprites[idx].updatePosition();
                    allSprites[idx].orientation[0] = block[5];
                    allSprites[idx].orientation[1] = block[6];
                    allSprites[idx].orientation[2] = block[7];
                    allSprites[idx].animId = block[8];
                    allSprites[idx].initialState = allSprites[idx].state = block[9];
                    allSprites[idx].variant = block[10];
                    int extra;
                    if((extra = block[11] & 0xff) > 0)
                    {
                        allSprites[idx].extraData = new byte[extra];
                        System.arraycopy(block, 12, allSprites[idx].extraData, 0, extra);
                    }
                    // Only animIds below 100 get a behaviour; drawVisibleSprites also skips 100
                    // and up.
                    if(allSprites[idx].animId < 100)
                    {
                        allSprites[idx].initBehavior();
                    }
                    allSprites[idx].baseValue = allSprites[idx].computeBaseValue();
                    allSprites[idx].depth = depthOf(allSprites[idx].position);
                }

                // Sorting runs once, after every sprite has its depth and baseValue.
                sortAllSprites();
            }
            byte effectTotal;
            effectCount = effectTotal = readByte();
            if(effectTotal > 0)
            {
                effectSprites = new Cell[effectTotal];
                for(int idx = 0; idx < effectTotal; idx++)
                {
                    effectSprites[idx] = new Cell();
                    int kind = readByte() & 0xff;
                    // Positions are stored as bytes in units of 64: a byte of 10 gives 640.
                    int posX = (readByte() & 0xff) * 256 / 4;
                    int posY = (readByte() & 0xff) * 256 / 4;
                    int sizeA = readByte() & 0xff;
                    int sizeB = readByte() & 0xff;
                    int sizeC = readByte() & 0xff;
                    int time = readInt();
                    // configure is called before the slot, animId and state are read, so it gets
                    // only the geometry and timing.
                    boolean flag = readByte() > 0;
                    effectSprites[idx].configure(posX, posY, sizeA, sizeB, kind, sizeC, time, flag);
                    int slot = readByte() & 0xff;
                    effectSprites[idx].orientation[0] = readByte();
                    effectSprites[idx].orientation[1] = readByte();
                    effectSprites[idx].orientation[2] = readByte();
                    int animId = readByte() & 0xff;
                    int state = readByte() & 0xff;
                    // skipped byte
                    readByte();
                    int blockLen;
                    if((blockLen = readByte() & 0xff) > 0)
                    {
                        effectSprites[idx].extraData = new byte[blockLen];
                        readBytes(effectSprites[idx].extraData);
                    }
                    effectSprites[idx].slot = slot;
                    effectSprites[idx].animId = animId;
                    effectSprites[idx].initialState = state;
                    effectSprites[idx].state = state;
                    effectSprites[idx].updatePosition();
                    effectSprites[idx].initBehavior();
                    effectSprites[idx].baseValue = effectSprites[idx].computeBaseValue();
                    effectSprites[idx].depth = depthOf(effectSprites[idx].position);
                    if(animId == 8 || animId == 19)
                    {
                        effectSprites[idx].collidable = true;
                    } else
                    {
                        effectSprites[idx].collidable = false;
                    }
                }

            }
            byte layerSets;
            if((layerSets = readByte()) > 0)
            {
                int sizes3[] = new int[layerSets];
                extraLayers = new int[layerSets][][];
                for(int idx = 0; idx < layerSets; idx++)
                {
                    sizes3[idx] = readInt();
                }

                for(int idx = 0; idx < layerSets; idx++)
                {
                    byte block2[];
                    readBytes(block2 = new byte[sizes3[idx]]);
                    // An extra layer block holds an entry count, three bytes per entry, then a
                    // signed 16-bit value per entry.
                    byte entries = block2[0];
                    extraLayers[idx] = new int[entries][4];
                    for(int k2 = 0; k2 < entries; k2++)
                    {
                        extraLayers[idx][k2][0] = block2[1 + k2 * 3];
                        extraLayers[idx][k2][1] = block2[2 + k2 * 3];
                        extraLayers[idx][k2][2] = block2[3 + k2 * 3];
                    }

                    int start = entries * 3 + 1;
                    for(int k3 = 0; k3 < entries; k3++)
                    {
                        // The high byte is signed and the low byte unsigned: bytes -1 and 0x10
                        // give -240.
                        extraLayers[idx][k3][3] = (block2[start + 2 * k3] << 8) + (block2[start + 2 * k3 + 1] & 0xff);
                    }

                }

            }
            Stage.initialize();
            setDataStream(null);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    
    // big-endian int at the given offset
    private static int readIntAt(byte[] block, int offset)
    {
        return ((block[0 + offset] & 0xff) << 24) | ((block[1 + offset] & 0xff) << 16) | ((block[2 + offset] & 0xff) << 8) | block[3 + offset] & 0xff;
    }

    
    /**
     * True when point lies within the lens between edge points edgeIndex and edgeIndex + 1, that
     * is, neither end is farther from it than the two ends are from each other. edgeIndex + 1 must
     * exist.
     */
    public static boolean isBetweenEdgeEnds(int[] point, int headerIndex, int edgeIndex)
    {
        int d1 = squaredDistance(point, edgeData[headerIndex][edgeIndex]);
        int d2 = squaredDistance(point, edgeData[headerIndex][edgeIndex + 1]);
        int d3 = squaredDistance(edgeData[headerIndex][edgeIndex], edgeData[headerIndex][edgeIndex + 1]);
        if(Math.max(d1, d2) <= d3)
        {
            return true;
        } else
        {
            return false;
        }
    }

    
    /**
     * Unit direction, of length about 256, from one edge point to the next.
     */
    public static int[] edgeDirection(int headerIndex, int edgeIndex)
    {
        int vecDelta[];
        normalize3(vecDelta = subVec(edgeData[headerIndex][edgeIndex + 1], edgeData[headerIndex][edgeIndex]));
        return vecDelta;
    }

    
    public static int edgeFlags(int headerIndex, int edgeIndex)
    {
        return edgeData[headerIndex][edgeIndex][3];
    }

    
    public static int edgeWeight(int headerIndex, int edgeIndex)
    {
        return edgeData[headerIndex][edgeIndex][4];
    }

    
    /**
     * Squared distance with each term shifted down by 8: a difference of 512 on one axis gives
     * 1024.
     */
    private static int squaredDistance(int[] from, int[] to)
    {
        int sum = 0;
        for(int axis = 0; axis < 3; axis++)
        {
            sum += (from[axis] - to[axis]) * (from[axis] - to[axis]) >> 8;
        }

        return sum;
    }


    /**
     * Patch 255 means no patch and gives the zero vector. Otherwise the entry's slot and tile are
     * used with fraction 0, which falls in corner 0's triangle.
     */
    public static int[] patchNormal(int patch, int entry)
    {
        if(patch == 255)
        {
            return new int[3];
        } else
        {
            return triangleNormal(extraLayers[patch][entry][0], extraLayers[patch][entry][1], extraLayers[patch][entry][2], 0, 0);
        }
    }


    /**
     * Normal of the surface under x, y in map slot slot.
     */
    public static int[] tileNormal(int slot, int x, int y)
    {
        return triangleNormal(slot, highByte(x - mapOrigins[slot][0]), highByte(y - mapOrigins[slot][1]), lowByte(x), lowByte(y));
    }


    // normal of the tile triangle that contains the fractional position
    private static int[] triangleNormal(int slot, int tileX, int tileY, int fracX, int fracY)
    {
        int corner;
        // The tile's diagonals split it into four triangles that meet at the centre. corner is the
        // first end of the triangle's outer edge: 0 top, 1 right, 2 bottom, 3 left.
        if(fracY > fracX)
        {
            if(fracY > 256 - fracX)
            {
                corner = 2;
            } else
            {
                corner = 3;
            }
        } else
        if(fracY > 256 - fracX)
        {
            corner = 1;
        } else
        {
            corner = 0;
        }
        int c0[] = cornerPoint(slot, tileX, tileY, corner);
        int c1[] = cornerPoint(slot, tileX, tileY, ((corner + 1) % 4));
        int centre[] = cornerPoint(slot, tileX, tileY, 4);
        int result[];
        // The cross product of the two corner vectors, normalised to a length of about 256.
        normalize3(result = crossVec(subVec(c0, centre), subVec(c1, centre)));
        return result;
    }


    /**
     * Height of map slot slot at x, y, from the corners of the triangle that holds the point. With
     * corners 0 and 1 at 0, the centre at 256 and fraction (128, 64), it is 0 + 0 + (256 * 64 >>
     * 8) = 64.
     */
    public static int surfaceHeight(int slot, int x, int y)
    {
        int cell = cellIndexAt(slot, x, y);
        int fracX = lowByte(x);
        int fracY = lowByte(y);
        int centre = cornerHeight(slot, cell, 4);
        // This picks the same four triangles as triangleNormal. Equality falls on the same side in
        // both methods, so the two always agree.
        if(fracY <= fracX)
        {
            if(fracY <= 256 - fracX)
            {
                int c0 = cornerHeight(slot, cell, 0);
                int c1 = cornerHeight(slot, cell, 1);
                return c0 + ((c1 - c0) * fracX >> 8) + ((centre - (c0 + c1) / 2) * fracY >> 8);
            } else
            {
                int c0 = cornerHeight(slot, cell, 1);
                int c1 = cornerHeight(slot, cell, 2);
                return c0 + ((c1 - c0) * fracY >> 8) + (((c0 + c1) / 2 - centre) * (fracX - 256) >> 8);
            }
        }
        if(fracY <= 256 - fracX)
        {
            int c0 = cornerHeight(slot, cell, 0);
            int c1 = cornerHeight(slot, cell, 3);
            return c0 + ((c1 - c0) * fracY >> 8) + ((centre - (c0 + c1) / 2) * fracX >> 8);
        }
        int c0 = cornerHeight(slot, cell, 3);
        int c1 = cornerHeight(slot, cell, 2);
        return c0 + ((c1 - c0) * fracX >> 8) + (((c0 + c1) / 2 - centre) * (fracY - 256) >> 8);
    }

    
    public static int cellKind(int slot, int x, int y)
    {
        return cellType(slot, cellIndexAt(slot, x, y));
    }

    
    public static boolean isSolid(int slot, int x, int y)
    {
        return cellSolid(slot, cellIndexAt(slot, x, y));
    }

    
    public static int headerValue(int headerIndex, int valueIndex)
    {
        return railHeaders[headerIndex][valueIndex];
    }


    /**
     * -1 stands for no checkpoint and is passed through.
     */
    public static int checkPointSlot(int item)
    {
        if(item == -1)
        {
            return -1;
        } else
        {
            return checkPoints[item][0];
        }
    }

    
    public static int checkPointRadius(int item)
    {
        if(item == -1)
        {
            return -1;
        } else
        {
            return checkPoints[item][1];
        }
    }

    
    /**
     * A zero vector when there is no checkpoint.
     */
    public static int[] checkPointPosition(int item)
    {
        int bounds[] = new int[3];
        if(item != -1)
        {
            for(int k2 = 0; k2 < 3; k2++)
            {
                bounds[k2] = checkPoints[item][2 + k2];
            }

        }
        return bounds;
    }

    
    // corners 0..3 run clockwise from the tile origin, 4 is the tile centre
    public static int[] cornerPoint(int slot, int x, int y, int corner)
    {
        int point[] = new int[3];
        switch(corner)
        {
        case 0: // '\0'
            // Tiles are 256 units wide, so tile x starts at x << 8 before the slot origin is
            // added.
            point[0] = x << 8;
            point[1] = y << 8;
            break;

        case 1: // '\001'
            point[0] = (x << 8) + 256;
            point[1] = y << 8;
            break;

        case 2: // '\002'
            point[0] = (x << 8) + 256;
            point[1] = (y << 8) + 256;
            break;

        case 3: // '\003'
            point[0] = x << 8;
            point[1] = (y << 8) + 256;
            break;

        case 4: // '\004'
            point[0] = (x << 8) + 128;
            point[1] = (y << 8) + 128;
            break;
        }
        point[0] += mapOrigins[slot][0];
        point[1] += mapOrigins[slot][1];
        // Every corner of a tile, including the centre, reads the same cell value and differs only
        // in its shapeCorners column.
        point[2] = cornerHeight(slot, y * mapWidths[slot] + x, corner);
        return point;
    }


    private static int cellValue(int slot, int index)
    {
        return cellValues[cellIndex[slot][index]];
    }

    
    // low 6 bits select the shape, bits 14..21 hold a height offset
    private static int cornerHeight(int slot, int index, int corner)
    {
        lastShapeIndex = cellValue(slot, index) & 0x3f;
        // The field is shifted by 8 rather than 14, so a field value of 2 adds 128, that is 64 per
        // step.
        lastHeightOffset = (cellValue(slot, index) & 0x003fc000) >> 8;
        // shapeCorners needs a row for every shape the 6-bit field can select, and 5 columns for
        // corners 0..4.
        return shapeCorners[lastShapeIndex][corner] + lastHeightOffset + mapOrigins[slot][2];
    }


    /**
     * Row-major index of the tile under x, y. With origin 0 and width 10, x 700 and y 300 give
     * tile (2, 1), index 12.
     */
    private static int cellIndexAt(int slot, int x, int y)
    {
        int localX = x - mapOrigins[slot][0];
        int localY = y - mapOrigins[slot][1];
        int tileX = highByte(localX);
        return highByte(localY) * mapWidths[slot] + tileX;
    }

    
    public static int brightnessAt(int slot, int x, int y)
    {
        return cellBrightness(slot, cellIndexAt(slot, x, y));
    }

    
    public static int cellHeightAt(int slot, int x, int y)
    {
        return cellHeight(slot, cellIndexAt(slot, x, y));
    }

    
    private static int cellBrightness(int slot, int index)
    {
        return (cellValue(slot, index) & 0x00003c00) >> 10;
    }

    
    private static int cellHeight(int slot, int index)
    {
        return (cellValue(slot, index) & 0x0fc00000) >> 22;
    }


    private static int cellType(int slot, int index)
    {
        return (cellValue(slot, index) & 0x000003c0) >> 6;
    }

    
    private static boolean cellSolid(int slot, int index)
    {
        if((cellValue(slot, index) & 0x20000000) >> 29 > 0)
        {
            return true;
        } else
        {
            return false;
        }
    }


    public static boolean isBlocked(int slot, int x, int y)
    {
        if((cellValue(slot, cellIndexAt(slot, x, y)) & 0x10000000) != 0)
        {
            return true;
        } else
        {
            return false;
        }
    }

    
    /**
     * Maps held keys to steering. Each mask joins two flags: 4100 is flag 4096 and '2', 8448 flag
     * 8192 and '8', 1040 flag 1024 and '4', 2112 flag 2048 and '6'. Later tests override earlier
     * ones, so a diagonal key wins over straight keys.
     */
    private static void applyDpad()
    {
        if(hasKey(4100))
        {
            steerY = -256;
        }
        if(hasKey(8448))
        {
            steerY = 256;
        }
        if(hasKey(1040))
        {
            steerX = -256;
        }
        if(hasKey(2112))
        {
            steerX = 256;
        }
        if(hasKey(2) && steeringMode == 0)
        {
            steerX = -181;
            steerY = -181;
        }
        if(hasKey(8) && steeringMode == 0)
        {
            steerX = 181;
            steerY = -181;
        }
        if(hasKey(128) && steeringMode == 0)
        {
            steerX = -181;
            steerY = 181;
        }
        if(hasKey(512) && steeringMode == 0)
        {
            steerX = 181;
            steerY = 181;
        }
        // '#' sets the ball's action timer to 30.
        if(hasKey(0x40000))
        {
            player.actionTimer = 30;
        }
    }


    public static void startWatch(int mask)
    {
        watchActive = true;
        watchMask = mask;
        watchPresses = 0;
    }


    public static boolean hasKey(int key)
    {
        if((keysHeld & key) != 0)
        {
            return true;
        } else
        {
            return false;
        }
    }


    public static final void clearKeys()
    {
        keysHeld = keysReleased = 0;
    }

    
    protected final void keyPressed(int code)
    {
        if(keysIgnored)
        {
            return;
        }
        int flag = keyToFlag(code);
        if(gameState == 15 && flag == 32)
        {
            return;
        }
        if(paused)
        {
            flag = maskKey(flag);
        }
        lastKey = flag;
        // startWatch sets the watchMask mask. Each press that matches it adds one to watchPresses.
        if(watchActive && (watchMask & flag) != 0)
        {
            watchPresses++;
        }
        keysHeld |= flag;
        keysReleased &= ~flag;
    }

    
    protected final void keyReleased(int code)
    {
        if(keysIgnored)
        {
            return;
        }
        int flag = keyToFlag(code);
        if(paused)
        {
            flag = maskKey(flag);
        }
        keysReleased |= flag;
        keysHeld &= ~keysReleased;
        handleCheatKey(flag);
    }


    private static int maskKey(int flags)
    { 
        return flags & 0x18020;
    }


    private static int keyToFlag(int code)
    {
        switch(code)
        {
        case 49: // '1'
            return 2;

        case 51: // '3'
            return 8;

        case 57: // '9'
            return 512;

        case 55: // '7'
            return 128;

        case 50: // '2'
            return 4;

        case 56: // '8'
            return 256;

        case 53: // '5'
            return 32;

        case 54: // '6'
            return 64;

        case 52: // '4'
            return 16;

        case 48: // '0'
            return 1;

        case -1: 
        case 1: // '\001'
            return 4096;

        case 42: // '*'
            return 131072;

        case 35: // '#'
            return 0x40000;

        case -6: 
        case 6: // '\006'
            return 8192;

        case -5: 
        case 5: // '\005'
            return 2048;

        case -22: 
        case 22: // '\026'
            return 0x10000;

        case -21: 
        case 21: // '\025'
            return 0x8000;

        case -20: 
        case 20: // '\024'
            return 0x4000;

        case -2: 
        case 2: // '\002'
            return 1024;
        }
        return 0;
    }


    private void exitGame()
    {
        // The first call only sets stopRequested. A second call destroys the MIDlet.
        if(!stopRequested)
        {
            stopRequested = true;
        } else
        {
            GloftTRMA.midlet.notifyDestroyed();
        }
    }


    protected final void hideNotify()
    {
        hidden = true;
        if(currentMusic != -1)
        {
            stopPlayer(currentMusic);
        }
        if(currentSfx != -1)
        {
            stopPlayer(currentSfx);
        }
    }


    protected final void showNotify()
    {
        frameDelay = 2;
        switch(gameState)
        {
        default:
            break;

        case 9: // '\t'
        case 6: // '\006'
        case 5: // '\005'
        case 30: // '\036'
        case 13: // '\r'
            frameDelay = 1;
            break;
        }
        if(gameState == 2 || gameState == 25 || gameState == 25 || gameState == 26)
        {
            if(!overlayShown)
            {
                tryPause(true);
            }
        }
        hidden = false;
        if(gameState == 7) menuRow = 0;
    }


    private static int highByte(int value)
    {
        return value >> 8;
    }


    private static int lowByte(int value)
    {
        return value & 0xff;
    }


    public static int mulFixed(int a, int b)
    {
        return a * b >> 8;
    }


    public static int[] makeVector(int x, int y, int z)
    {
        int v[];
        (v = new int[3])[0] = x;
        v[1] = y;
        v[2] = z;
        return v;
    }


    public static int[] addVec(int a[], int b[])
    {
        int sum[] = new int[3];
        for(int axis = 0; axis < 3; axis++)
        {
            sum[axis] = a[axis] + b[axis];
        }

        return sum;
    }


    public static int[] subVec(int a[], int b[])
    {
        int diff[] = new int[3];
        for(int axis = 0; axis < 3; axis++)
        {
            diff[axis] = a[axis] - b[axis];
        }

        return diff;
    }


    public static int[] scaleVec(int factor, int v[])
    {
        int scaled[] = new int[3];
        for(int axis = 0; axis < 3; axis++)
        {
            scaled[axis] = v[axis] * factor >> 8;
        }

        return scaled;
    }


    public static int dotVec(int a[], int b[])
    {
        int sum = 0;
        for(int axis = 0; axis < 3; axis++)
        {
            sum += a[axis] * b[axis] >> 8;
        }

        return sum;
    }


    private static int[] crossVec(int a[], int b[])
    {
        int cross[];
        (cross = new int[3])[0] = (a[1] * b[2] - a[2] * b[1]) >> 8;
        cross[1] = (a[2] * b[0] - a[0] * b[2]) >> 8;
        cross[2] = (a[0] * b[1] - a[1] * b[0]) >> 8;
        return cross;
    }


    public static int[] scale2(int factor, int v[])
    {
        int scaled[] = new int[2];
        for(int axis = 0; axis < 2; axis++)
        {
            scaled[axis] = v[axis] * factor >> 8;
        }

        return scaled;
    }


    public static int dot2(int a[], int b[])
    {
        int sum = 0;
        for(int axis = 0; axis < 2; axis++)
        {
            sum += a[axis] * b[axis] >> 8;
        }

        return sum;
    }


    public static void normalize2(int v[])
    {
        int length;
        if((length = approxLength2(v[0], v[1])) < 4)
        {
            return;
        } else
        {
            v[0] = (v[0] << 8) / length;
            v[1] = (v[1] << 8) / length;
            return;
        }
    }


    public static void normalize3(int v[])
    {
        int length;
        if((length = approxLength3(v[0], v[1], v[2])) < 4)
        {
            return;
        } else
        {
            v[0] = (v[0] << 8) / length;
            v[1] = (v[1] << 8) / length;
            v[2] = (v[2] << 8) / length;
            return;
        }
    }


    public static int[] copyVec(int v[])
    {
        int copy[] = new int[3];
        for(int axis = 0; axis < 3; axis++)
        {
            copy[axis] = v[axis];
        }
        return copy;
    }


    public static final void setVec(int a[], int b[])
    {
        for(int axis = 0; axis < 3; axis++)
        {
            a[axis] = b[axis];
        }
    }


    public static final void subtractInto(int a[], int b[], int out[])
    {
        for(int axis = 0; axis < 3; axis++)
        {
            out[axis] = a[axis] - b[axis];
        }
    }


    public static final void addInto(int a[], int b[], int out[])
    {
        for(int axis = 0; axis < 3; axis++)
        {
            out[axis] = a[axis] + b[axis];
        }

    }


    public static final void setVecValues(int v[], int x, int y, int z)
    {
        v[0] = x;
        v[1] = y;
        v[2] = z;
    }


    public static final int fixedMul(int a, int b)
    {
        return a * b >> 8;
    }


    // octagonal approximation of the 2D vector length
    public static int approxLength2(int x, int y)
    {
        int absX = Math.abs(x);
        int absY = Math.abs(y);
        int min = Math.min(absX, absY);
        return absX + absY - (min >> 1) - (min >> 2) + (min >> 4);
    }


    // approximation of the 3D vector length from the sorted absolute components
    public static int approxLength3(int x, int y, int z)
    {
        int smallest = Math.abs(x) * 1024;
        int middle = Math.abs(y) * 1024;
        int largest = Math.abs(z) * 1024;

        if(middle < smallest)
        {
            int swap = smallest;
            smallest = middle;
            middle = swap;
        }
        if(largest < middle)
        {
            int swap = middle;
            middle = largest;
            largest = swap;
        }
        if(middle < smallest)
        {
            int swap = smallest;
            smallest = middle;
            middle = swap;
        }
        // After the swaps, largest holds the largest component and smallest the smallest. The
        // result is largest + 11/32 of the middle + 1/4 of the smallest. For example,
        // (256,256,256) gives 408, while the true length is about 443.
        return (largest + 11 * (middle >> 5) + (smallest >> 2)) >> 10;
    }


    public static final int randomRange(int min, int max)
    {
        return Math.abs(random.nextInt()) % (max - min + 1) + min;
    }


    private static void setDirection(int speed, int angle, int out[])
    {
        out[0] = speed * cosDeg(angle) >> 8;
        out[1] = speed * sinDeg(angle) >> 8;
    }


    // Accelerates velocity toward dst by `factor` and clamps its length to `max`.
    // If max==0 the length is left unclamped.
    public static void steerVector(int[] src, int[] velocity, int[] dst, int factor, int max) {
        int[] vec = new int[3];
        vec[0] = dst[0] - src[0];
        vec[1] = dst[1] - src[1];
        vec[2] = dst[2] - src[2];
        normalize3(vec);

        vec[0] = factor * vec[0] >> 8;
        vec[1] = factor * vec[1] >> 8;
        vec[2] = factor * vec[2] >> 8;

        velocity[0] = velocity[0] + vec[0];
        velocity[1] = velocity[1] + vec[1];
        velocity[2] = velocity[2] + vec[2];

        if (max != 0) {
            int norm = approxLength3(velocity[0], velocity[1], velocity[2]);
            if (norm > max) {
                normalize3(velocity);
                setVec(velocity, scaleVec(max, velocity));
            }
        }
    }


    // Like steerVector, but force the z component to 0.
    public static void steerClamp(int[] src, int[] velocity, int[] dst, int factor, int max) {
        steerVector(src, velocity, dst, factor, max);
        velocity[2] = 0;
    }


    // Linear interpolation between src and dst with t = num/den.
    public static int[] interpolate(int[] src, int[] dst, int num, int den) {
        int[] delta = subVec(dst, src);
        int t = (num << 8) / den;
        int[] out = new int[3];
        out[0] = src[0] + (delta[0] * t >> 8);
        out[1] = src[1] + (delta[1] * t >> 8);
        out[2] = src[2] + (delta[2] * t >> 8);
        return out;
    }

    private static int sinDeg(int ang) {
        int t = ang % 360;
        if (t < 0) t += 360;

        if (t <= 90) return sinFirstQuadrant(t);
        if (t <= 180) return sinFirstQuadrant(180 - t);
        if (t <= 270) return -sinFirstQuadrant(t - 180);
        return -sinFirstQuadrant(360 - t);
    }

    // Sine for 0..90 degrees, interpolated from sinTable in 9-degree steps.
    private static int sinFirstQuadrant(int angle) {
        // 90 is handled apart because step would be 10 and the lookup would read sinTable[11];
        // the table needs indices 0..10. For 50: step 5, rem 5, so the result is sinTable[5] plus
        // 5/9 of the gap to sinTable[6], truncated toward zero.
        if (angle == 90) return sinTable[10];
        int step = angle / 9;
        int rem = angle % 9;
        int dif = sinTable[step + 1] - sinTable[step];
        return sinTable[step] + (rem * dif / 9);
    }

    private static int cosDeg(int ang) {
        return sinDeg(90 - ang);
    }

    private static int randomBelow(int bound) {
        // nextInt may be negative and % keeps that sign, so the result lies in -(bound-1)..bound-1.
        // bound 0 throws ArithmeticException.
        return random.nextInt() % bound;
    }


    private void syncState() {
        if (lastTitleScroll != titleScroll || lastScreen != menuScreen || lastState != gameState) {
            lastTitleScroll = titleScroll;
            lastScreen = menuScreen;
            lastState = gameState;
        }
    }

    /**
     * Handles at most one key per call, checked in this fixed order, and returns the mask that
     * matched or 0. The first two masks move menuRow down or up, wrapping in 0..count-1. With
     * count 3, 0 down gives 2 and 2 up gives 0. count must be positive. The next two masks cycle
     * helpPage through 0..4 whatever count is.
     */
    private static int pollInput(int count) {
        if (hasKey(4100)) {
            menuRow--;
            menuRow = menuRow < 0 ? count - 1 : (menuRow % count);
            return 4100;
        }
        if (hasKey(8448)) {
            menuRow++;
            menuRow = menuRow < 0 ? count - 1 : (menuRow % count);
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


    private void updateMenu() {
        switch (menuScreen) {
            case 0:
                updateRoot();
                break;
            case 2:
                updateLevels();
                break;
            case 3:
                updatePause();
                break;
            case 1:
                updateHelp();
                break;
            case 7:
                updateOptions();
                break;
            case 4:
                updateDifficulty();
                break;
            case 8:
                handleConfirm();
                break;
            case 5:
                if (hasKey(268435455)) {
                    bgImage = null;
                    loadMenuImages(1);
                    System.gc();
                    setMenuState(0);
                }
                break;
        }
        // In states other than those listed, the playing track is stopped and remembered in
        // stoppedMusic for resumeGame. A negative currentMusic leaves the remembered track
        // unchanged.
        if (gameState != 6 && gameState != 14 && gameState != 2 && gameState != 15 && gameState != 25 && gameState != 26) {
            if (currentMusic >= 0) {
                stoppedMusic = currentMusic;
            }
            stopPlayer(currentMusic);
        }
        clearKeys();
    }


    private void renderMenu(Graphics g) {
        switch (menuScreen) {
            case 1:
                renderHelp(g);
                return;
            case 2:
                renderLevels(g);
                return;
            case 3:
                drawPauseMenu(g);
                return;
            case 0:
                drawTitleMenu(g);
                return;
            case 7:
                renderOptions(g);
                return;
            case 4:
                renderDifficulty(g);
                return;
            case 5:
                drawImageAt(g, bgImage, 64, 74, 3);
                drawBlinkingText(g, 5, 83);
                return;
            case 8:
                if (gameState != 7 && confirmAction != 97) {
                    drawBackground(g);
                } else {
                    drawScrollingView(g, cameraX, cameraY);
                    fillScreen(g, 0);
                }
                drawHintAt(g, confirmAction);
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

    private static void drawLevelName(Graphics g, int x, int y, int textId, int color) {
        y += 6;
        String text = decodeUtf8(textData[textId]);
        if (textId == 5) color = 2;
        drawWrappedText(g, text, 0, x, y + 3, 1, 1, 20, false, 1, color);
    }


    /**
     * Each titleLayout row holds three 6-byte entries: x offset, y offset, style, a byte not read
     * here, frame step and color. A row therefore needs at least 18 bytes.
     */
    private void drawTitleRows(Graphics g, int layout, int selectedRow, int x, int y) {
        for (int j = 0; j < 3; j++) {
            int x2 = x + titleLayout[layout][6 * j + 0];
            int y2 = y + titleLayout[layout][6 * j + 1];
            byte style = titleLayout[layout][6 * j + 2];
            byte rowOffset = titleLayout[layout][6 * j + 4];
            byte color = titleLayout[layout][6 * j + 5];
            int row;
            // The frame index is (selectedRow + rowOffset) mod 8, and any negative sum maps to 7.
            // For example, selectedRow 6 and rowOffset 3 give 1.
            if ((row = selectedRow + rowOffset) < 0) row = 7;
            row %= 8;
            if (firstRun && titleTextIds[row] == 4) if (j > 0) row++; else row--;
            drawLabel(g, x2, y2, titleTextIds[row], style, color);
        }
    }

    private static void loadMenuImages(int palette) {
        try {
            backgroundImages = null;

            Animation anim = new Animation();
            setDataStream(new DataInputStream("".getClass().getResourceAsStream("/menu_bg." + "gli")));
            anim.read();
            setDataStream(null);
            System.gc();

            backgroundImages = new Image[anim.frameCount];
            for (int i = 0; i < anim.frameCount; ++i) {
                backgroundImages[i] = anim.createImage(palette, i);
            }
            System.gc();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    private void drawLevelList(Graphics g, int selectedRow, int left, int top) {
        int entriesPerPage = 3;
        int rowColor = 0;
        for (int entry = 0; entry < entriesPerPage; ++entry) {
            int entryIndex = levelPage * entriesPerPage + entry;
            int textId = 32 + entryIndex;

            if (entryIndex + 1 > unlockedLevel) {
                break;
            }

            switch (levelPage) {
                case 0:
                    rowColor = 3;
                    break;
                case 1:
                    rowColor = 4;
                    break;
                case 2:
                    rowColor = 5;
                    break;
            }

            if (entry == selectedRow && entryIndex + 1 <= unlockedLevel) {
                rowColor = 1;
            }

            if (entryIndex + 1 == 14 && unlockCount < 3) rowColor = 2;
            if (entryIndex + 1 == 17 && unlockCount < 6) rowColor = 2;

            drawLevelName(g, left - 9, top + (entry * 19), textId, rowColor);

            if (entryIndex >= 10) {
                break;
            }

            int rowY = 57 + (entry * 19);
            if (bestTotals[entryIndex] >= 0) {
                drawSlotValue(g, 0, bestCoins[entryIndex], 96, rowY);
            }
        }

        hudIcons[0].update(false);
    }


    private static void updateHelp() {
        int keys = (pollInput(3));
        switch (keys) {
            // Confirm stores the selected row in steeringMode and saves, then falls through to the same
            // exit as back.
            case 81952:
                steeringMode = menuRow;
                saveGame();
                if(firstRun) {
                    deleteSave();
                }
                // falls through
            case 32768:
                if(gameState == 7) {
                    setMenuState(3);
                }
                else {
                    setMenuState(0);
                    menuRow = 3;
                }
                break;
        }
        if (menuScreen == 0) {
            menuCursor.setAnimation(1);
        }
    }


    /**
     * Rows: 0 toggles musicEnabled, 1 toggles effectsEnabled and 2 toggles hintsEnabled, the order
     * renderOptions draws them in.
     */
    private static void updateOptions() {
        int pressedKeys = (pollInput(3));
            switch (pressedKeys) {
                case 2112:
                case 1040:
                    switch (menuRow) {
                        case 2:
                            // While paused in the extra level, the hints can only be switched on.
                            if (gameState == 7 && isExtraLevel()) {
                                hintsEnabled = true;
                            } else {
                                hintsEnabled = !hintsEnabled;
                            }
                            if (!hintsEnabled) {
                                resetBanners();
                            }
                            break;
                        case 0:
                            musicEnabled = !musicEnabled;
                            break;
                        case 1:
                            effectsEnabled = !effectsEnabled;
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
                    if (pressedKeys == 32768) {
                        effectsEnabled = savedEffects;
                        musicEnabled = savedMusic;
                        hintsEnabled = savedHints;
                    }
                    if (gameState == 7) {
                        setMenuState(3);
                    }
                    else {
                        setMenuState(0);
                        menuRow = 4;
                    }
                    if (!musicEnabled) {
                        stopPlayer(currentMusic);
                    }
                    if (!effectsEnabled) {
                        stopPlayer(currentSfx);
                    }
                    break;
            }
        if (menuScreen == 0) {
            menuCursor.setAnimation(1);
        }
    }


    private static void updateLevels() {
        int totalPages = (unlockedLevel - 1) / 3 + 1;
        if (totalPages > 3) {
            totalPages = 3;
        }

        int itemsPerPage = 3;
        int pageRemaining = unlockedLevel - (levelPage * 3);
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
                    levelPage = levelPage < 0 ? totalPages - 1 : levelPage % totalPages;
                    if(totalPages > 1) {
                        menuRow = 0;
                        return;
                    }
                    break;
                case 32768:
                    titleScroll = 0;
                    levelPage = 0;
                    setMenuState(0);
                    menuCursor.setAnimation(1);
                    break;
                case 81952:
                    int selIdx = levelPage * 3 + menuRow + 1;
                    if (selIdx <= unlockedLevel) {
                        chosenIndex = levelPage * 3 + menuRow;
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
     * Two rows; the selected row becomes levelDifficulty. Row 1 ignores confirm while
     * hardUnlocked is false.
     */
    private static void updateDifficulty() {
        int pressedKeys = (pollInput(2));
            switch (pressedKeys) {
                case 32768:
                    titleScroll = 0;
                    setMenuState(0);
                    // changingDifficulty means this screen was opened from title row 5, so leaving
                    // returns the cursor there. changingDifficulty is cleared on every exit.
                    if (changingDifficulty) {
                        menuRow = 5;
                    }
                    else {
                        menuRow = 0;
                    }
                    changingDifficulty = false;
                    break;
                case 81952:
                    if (!hardUnlocked && menuRow == 1) {
                    }
                    else {
                        levelDifficulty = menuRow;
                        saveGame();
                        if(firstRun)
                        {
                            deleteSave();
                        }
                        if (changingDifficulty) {
                            setMenuState(0);
                            menuRow = 5;
                        }
                        else {
                            // Without changingDifficulty, confirm starts from level 1 via state 24.
                            chosenIndex = 0;
                            levelNumber = 1;
                            stopPlayer(currentMusic);
                            changeState(24);
                        }
                        changingDifficulty = false;
                    }
                    break;
            }
    }


    /**
     * Pause menu with six rows; back and row 0 both resume through resumeGame.
     */
    private static void updatePause() {

        paused = false;
        int keys = (pollInput(6));
            switch (keys) {
                case 32768:
                    resumeGame();
                    break;
                case 81952:
                    switch (menuRow) {
                        case 0:
                            resumeGame();
                            break;
                        case 1:
                            setMenuState(1);
                            menuRow = steeringMode;
                            helpPage = 0;
                            break;
                        case 2:
                            setMenuState(7);
                            menuRow = 0;
                            break;
                        case 3:
                            askConfirm(81);
                            break;
                        case 4:
                            askConfirm(80);
                            break;
                        case 5:
                            askConfirm(79);
                            break;
                    }
                    break;
            }
    }


    /**
     * Leaves the pause menu and resumes the game state saved by tryPause.
     */
    private static void resumeGame() {
        menuRow = 0;
        clearKeys();
        changeState(pendingState);
        Stage.enabled = savedStageEnabled;
        paused = savedPaused;

        // Levels 14 and 17 always restart sound 11; stoppedMusic is then kept rather than cleared.
        if (levelNumber == 14 || levelNumber == 17) {
            playSound(11);
        }
        else if (stoppedMusic >= 0) {
            playSound(stoppedMusic);
            stoppedMusic = (-1);
        }
        if (soundPending && (pendingSound != (-1)) && (pendingSound >= 8)) {
            playSound(pendingSound);
            pendingSound = (-1);
            soundPending = false;
        }
    }

    /**
     * Opens the pause menu when the key is held or force is set, and returns true only then.
     * gameState and Stage.enabled are saved first so resumeGame can restore them.
     */
    private static boolean tryPause(boolean force) {
        if (hasKey(65536) || force) {
            savedStageEnabled = Stage.enabled;
            pendingState = gameState;
            changeState(7);
            setMenuState(3);
            clearKeys();
            // paused must be copied into savedPaused before it is cleared; resumeGame copies it back.
            savedPaused = paused;
            paused = false;
            return true;
        }
        return false;
    }


    private void updateRoot() {
        switch (titleScroll) {
            case 0:
                updateTitle();
                break;
        }
    }


    /**
     * Title menu with eight rows. After a move, titleScroll becomes 1 or 2, which updateRoot does
     * not dispatch, so this handler stops running until titleScroll is set back to 0.
     */
    private static void updateTitle() {
        int keys = (pollInput(8));
        switch (keys) {
            case 4100:
            case 8448:
                if (firstRun) {
                    if (menuRow == 1) {
                        if (keys == 8448) {
                            menuRow++;
                        }
                        else {
                            menuRow--;
                        }
                    }
                }
                titleScroll = keys == 8448 ? 1 : 2;
                break;
            case 81952:
                switch (menuRow) {
                    case 0:
                        if (!firstRun) {
                            askConfirm(82);
                        }
                        else {
                            setMenuState(4);
                            menuRow = 0;
                        }
                        break;
                    case 1:
                        setMenuState(2);
                        levelPage = (lastPlayedLevel - 1) / 3;
                        menuRow = (lastPlayedLevel - 1) % 3;
                        break;
                    case 3:
                        setMenuState(1);
                        menuRow = steeringMode;
                        helpPage = 0;
                        break;
                    case 5:
                        // changingDifficulty marks that the difficulty screen was entered from this
                        // row, so leaving it returns the cursor to row 5 instead of 0.
                        setMenuState(4);
                        menuRow = levelDifficulty;
                        changingDifficulty = true;
                        break;
                    case 2:
                        menuRow = 0;
                        hintsEnabled = true;
                        gotoLevel(11);
                        extraLevelChosen = true;
                        break;
                    case 7:
                        askConfirm(79);
                        break;
                    case 4:
                        setMenuState(7);
                        menuRow = 0;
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
        drawLevelList(g, menuRow, 64, 59);
        drawLevelsHeader(g);
        drawAnimPart(g, 0, 16, 59 + 7 + menuRow * 19, menuCursor.frame);
        animateMenuCursor();
    }

    private static void drawPageTitle(Graphics g, int centerX, int y) {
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

        if (unlockedLevel > 3) {
            drawWrappedText(g, decodeUtf8(textData[24 + levelPage]), 0, centerX, y, 1, 1, 20, true, 0, colorVal);
            return;
        }
        drawWrappedText(g, decodeUtf8(textData[24 + levelPage]), 0, centerX, y, 1, 1, 20, true, 0, colorVal);
    }


    private void drawLevelsHeader(Graphics g) {
        drawPageTitle(g, 64, 41);
    }


    private void renderDifficulty(Graphics g) {
        drawBackground(g);
        if(!changingDifficulty) {
            drawWrappedText(g, decodeUtf8(textData[0]), 0, 64, 64, 1, 1, 20, false, 0, 0);
        }
        int y = 84;
        for (int i = 0; i < 2; ++i) {
            int colorVal = menuRow != i ? 0 : 1;
            // Row 1 is drawn in color 2 while hardUnlocked is false, even when selected.
            boolean rowEnabled = (hardUnlocked || i != 1);
            if (!rowEnabled) {
                colorVal = 2;
            }
            drawWrappedText(g, decodeUtf8(textData[difficultyTextIds[i]]), 0, 64, y, 1, 1, 20, false, 1, colorVal);
            y += 20;
        }
        animateMenuCursor();

        drawAnimPart(g, 0, 30, 84 + menuRow * 20, menuCursor.frame);
    }


    private void renderHelp(Graphics g) {
        if(gameState == 7) {
            drawWorld(g);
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
                for (int i = 0; i < 3; ++i) {
                    int colorVal = menuRow != i ? 0 : 1;
                    drawWrappedText(g, decodeUtf8(textData[steeringTextIds[i]]), 0, 64, tocY - 20, 1, 1, 20, false, 1, colorVal);
                    tocY += 16;
                }

                menuCursor.update(false);
                drawAnimPart(g, 0, 26, 65 + menuRow * 16 - 25, menuCursor.frame);

                helpPanel.setAnimation(5 + menuRow);
                helpPanel.update(false);
                animations[0].setPalette(0);

                drawAnimPart(g, 28, 64, 109, helpPanel.frame);
                drawAnimPart(g, 0, 64, 112, menuCursor.frame);
                break;
        }
    }


    private void renderOptions(Graphics g) {
        if(gameState == 7) {
            drawWorld(g);
            drawCentered(g, decodeUtf8(textData[7]));
        }
        else{
            clearScreen(g);
        }

        int y = 75;
        drawAnimPart(g, 0, 16, 75 + menuRow * 20, menuCursor.frame);

        for (int i = 0; i < 3; ++i) {
            int rowColor = menuRow != i ? 0 : 1;
            // While paused in the extra level, the row with label 78 is drawn in color 2.
            if (gameState == 7 && isExtraLevel() &&  optionTextIds[i] == 78) {
                rowColor = 2;
            }
            String valueStr = "";
            switch (i) {
                case 0:
                    valueStr = musicEnabled ? decodeUtf8(textData[22]) : decodeUtf8(textData[23]);
                    if(menuRow == i) {
                        valueStr = new StringBuffer().append("<").append(valueStr).append(">").toString();
                    }
                    break;
                case 1:
                    valueStr = effectsEnabled ? decodeUtf8(textData[22]) : decodeUtf8(textData[23]);
                    if(menuRow == i) {
                        valueStr = new StringBuffer().append("<").append(valueStr).append(">").toString();
                    }
                    break;
                case 2:
                    valueStr = hintsEnabled ? decodeUtf8(textData[22]) : decodeUtf8(textData[23]);
                    if(menuRow == i) {
                        valueStr = new StringBuffer().append("<").append(valueStr).append(">").toString();
                    }
                    break;
            }
            drawBlinkText(g, valueStr, 94, y, 1, rowColor, false);
            drawWrappedText(g, decodeUtf8(textData[optionTextIds[i]]), 0, 48, y, 4, 1, 20, false, 1, rowColor);
            y += 20;
        }

        animateMenuCursor();
    }


    private static void drawBlinkText(Graphics g, String text, int left, int top, int style, int color, boolean withArrows) {
        drawWrappedText(g, text, 0, left, top, 1, 1, 20, false, style, color);
        blinkTick++;
        blinkTick %= 4;
        if (withArrows) {
            drawAnimFrame(g, 3, 8, 0, left - (textWidth / 2) - 9 - blinkTick, top - 3, 0);
            drawAnimFrame(g, 3, 7, 0, left + (textWidth / 2) + 7 + blinkTick, top - 3, 0);
        }
    }


    private static void drawBar(Graphics g, int x, int y, int barY) {
        if (fontAnimation != null) {
            int i = 0;
            int segmentX = 19;
            int segmentGlyph = 0;
            // lastLit is the last lit segment. loadStep 50 gives 8, so segments 0..8 are lit. 0 still
            // lights segment 0, and 100 lights all 16.
            int lastLit = loadStep * 16 / 100;
            while (i < 16) {
                // barOffsets holds an x and a y offset per segment, so it needs 32 entries. Odd
                // segments are drawn 7 pixels lower.
                int xOff = segmentX + barOffsets[i * 2];
                int yOff, flip;
                if (i % 2 == 1) {
                    yOff = barY + 10 + barOffsets[i * 2 + 1] - 3;
                    flip = 1;
                } else {
                    yOff = barY + barOffsets[i * 2 + 1];
                    flip = 0;
                }
                segmentGlyph = i <= lastLit ? litSegment : unlitSegment;
                fontAnimation.setPalette(0);
                fontAnimation.drawFrame(g, segmentGlyph, xOff, yOff, flip, 3);
                segmentX += 6;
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
        if (useBackgroundImage) {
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

    private static void drawLoadingTitle(Graphics g, int level) {
        if (gameState == 9) {
            if (level == 1) {
                if (!useBackgroundImage) {
                    drawSteeringPicture(g, 64, 74);
                }
                else {
                    drawSteeringPicture(g, 64, 74);
                    drawAnimFrame(g, 0, 41, 0, 64, 71, 0);
                }
            }
            else {
                if (useBackgroundImage) {
                    // Levels other than 1 show message 44 + level - 2, so level 3 gives 45.
                    drawCenteredMessage(g, (44 + level - 2), 64, 91);
                }
                else {
                    drawCenteredMessage(g, 44 + level - 2, 64, 83);
                }
            }
        }
        else if(gameState == 21) {
            if (useBackgroundImage) {
                drawCenteredMessage(g, 56, 64, 83);
            }
            else {
                drawCenteredMessage(g, 56, 64, 83);
            }
        }
    }

    private static void drawSteeringPicture(Graphics g, int x, int y) {
        // The frame is chosen by steeringMode, counting up from 5.
        drawAnimFrame(g, 28, 5 + steeringMode, 0, x, y, 0);
    }

    private static void drawTab(Graphics g, int x, int y, boolean withCap) {
        drawProgressBar(g, 110, x, y + 2, 16771195, false);
        if (withCap) {
            g.fillArc(x - 60 - 11 + 15, y - 11 + 4, 19, 19, 90, 360);
        }
    }


	private static void drawTime(Graphics g, int x, int y) {
		String text;
		// playTime is in milliseconds. For example, 125000 gives 125 seconds, shown as "2:05";
		// seconds below 10 get a leading zero.
		int seconds = (int) (playTime / 1000L) % 60;
		if (seconds < 10) {
			text = new StringBuffer().append(playTime / 1000L / 60L).append(":0").append(seconds).toString();
		} else {
			text = new StringBuffer().append(playTime / 1000L / 60L).append(":").append(seconds).toString();
		}
		if (!useBackgroundImage) {
			drawTab(g, x, y, true);
		}
		fontAnimation.drawFrame(g, 0, 4, y + 4, 0, 36);
		drawWrappedText(g, text, 0, 58, y + 12, 1, 1, 20, false, 1, 0);
		drawWrappedText(g, String.valueOf(timeScore), 0, 108, y + 12, 8, 1, 20, false, 1, 0);
	}


	private static void drawPickupRow(Graphics g, int x, int y, int slot) {
		if (!useBackgroundImage) {
			drawTab(g, x, y, true);
		}
		animations[2].setPalette(slot);
		drawAnimPart(g, 1, 8, y - 4, hudIcons[slot].frame);
		drawWrappedText(g, String.valueOf(slot == 0 ? player.coinsCollected : player.gemsCollected), 0, 28, y + 8, 1, 1, 20,
				false, 1, 0);
		drawWrappedText(g, slot == 0 ? "x" : "x", 0, 41, y + 8, 8, 1, 20, false, 1, 0);
		drawWrappedText(g, slot == 0 ? "100" : "300", 0, 60, y + 8, 8, 1, 20, false, 1, 0);
		drawWrappedText(g, String.valueOf(slot == 0 ? coinScore : gemScore), 0, 108, y + 8, 8, 1, 20, false, 1, 0);
		hudIcons[slot].setActive(false);
	}


	private static void drawLivesLostRow(Graphics g, int x, int y) {
		if (!useBackgroundImage) {
			drawTab(g, x, y, false);
		}
		drawWrappedText(g, decodeUtf8(textData[31]), 0, 17, y + 6, 4, 1, 20, false, 1, 0);
		drawWrappedText(g, new StringBuffer().append(player.livesLost).append("").toString(), 0, 41, y + 6, 8, 1, 20,
				false, 1, 0);
		drawWrappedText(g, String.valueOf(penaltyScore), 0, 108, y + 6, 8, 1, 20, false, 1, 0);
	}


	private static void drawTotalRow(Graphics g, int x, int y) {
		if (!useBackgroundImage) {
			drawTab(g, x, y, false);
		}
		drawWrappedText(g, decodeUtf8(textData[29]), 0, 17, y + 6, 4, 1, 20, false, 1, 0);
		drawWrappedText(g, String.valueOf(totalScore), 0, 108, y + 6, 8, 1, 20, false, 1, 0);
	}


	private void drawResults(Graphics g) {
		if (useBackgroundImage) {
			if (backgroundImages == null) {
				loadMenuImages(1);
			}
			g.fillRect(0, 0, 128, 149);
			drawWrappedText(g, new StringBuffer().append(decodeUtf8(textData[32 + levelNumber - 1])).append(" ").append(decodeUtf8(textData[19])).toString(), 0, 64, 27, 1, 1, 20, false, 1, 1);
			drawTime(g, rowSlideX[timeRowStep], 37);
			drawPickupRow(g, rowSlideX[coinRowStep], 55, 0);
			drawPickupRow(g, rowSlideX[gemRowStep], 70, 2);
			drawLivesLostRow(g, rowSlideX[livesRowStep], 88);
			drawTotalRow(g, rowSlideX[totalRowStep], 105);
		} else {
			g.setColor(16358956);
			g.fillRect(0, 0, 128, 149);
			drawAnimFrame(g, 3, 0, 0, 64, 74, 0);
			drawPanel(g, 1, -110);
			drawPanel(g, 1, 117);
			drawWrappedText(g, new StringBuffer().append(decodeUtf8(textData[32 + levelNumber - 1])).append(" ").append(decodeUtf8(textData[19])).toString(), 0, 64, 10, 1, 1, 20, false, 0, 1);
			drawTime(g, rowSlideX[timeRowStep], 37);
			drawPickupRow(g, rowSlideX[coinRowStep], 54, 0);
			drawPickupRow(g, rowSlideX[gemRowStep], 71, 2);
			drawLivesLostRow(g, rowSlideX[livesRowStep], 88);
			drawTotalRow(g, rowSlideX[totalRowStep], 105);
		}
		// Rows slide in one after another as the first row advances
		if (timeRowStep < rowSlideX.length - 1) {
			++timeRowStep;
		}
		if (coinRowStep < rowSlideX.length - 1 && timeRowStep >= 2) {
			++coinRowStep;
		}
		if (gemRowStep < rowSlideX.length - 1 && timeRowStep >= 3) {
			++gemRowStep;
		}
		if (livesRowStep < rowSlideX.length - 1 && timeRowStep >= 4) {
			++livesRowStep;
		}
		if (totalRowStep < rowSlideX.length - 1 && timeRowStep >= 5) {
			++totalRowStep;
		}
		if (footerStep < rowSlideX.length && totalRowStep >= rowSlideX.length - 1) {
			++footerStep;
		}
		drawWrappedText(g, decodeUtf8(textData[30]), 0, 17, 130, 4, 1, 20, false, 1, 1);
		drawWrappedText(g, decodeUtf8(textData[109 + rank - 1]), 0, 111, 130, 8, 1, 20, false, 0, 5);
		drawBlinkingText(g, 1, 12);
	}


	public static void updateScores() {
		if (timeLeft < 0L) {
			timeLeft = 0L;
		}
		// The thresholds use integer division and a strict "greater than". With coinTotal 50
		// they are 40, 30 and 20, so 41 collected gives rank 4 and 40 gives rank 3. With
		// coinTotal 0, any nonzero count gives rank 4.
		if (player.coinsCollected > coinTotal * 8 / 10) {
			rank = 4;
		} else if (player.coinsCollected > coinTotal * 6 / 10) {
			rank = 3;
		} else if (player.coinsCollected > coinTotal * 4 / 10) {
			rank = 2;
		} else {
			rank = 1;
		}
		if (bestRanks[levelNumber - 1] < rank) {
			bestRanks[levelNumber - 1] = rank;
		}
		// timeLeft was clamped to zero above, so a timeLeft of 45600 gives 456 and never a
		// negative value.
		timeScore = (int) (timeLeft / 100L);
		coinScore = player.coinsCollected * 100;
		gemScore = player.gemsCollected * 300;
		penaltyScore = -player.livesLost * 500;
		totalScore = timeScore + coinScore + gemScore + bonusScore + penaltyScore;
		if (totalScore < 0) {
			totalScore = 0;
		}
		if (bestTotals[levelNumber - 1] < totalScore) {
			bestTotals[levelNumber - 1] = totalScore;
		}
		if (bestCoins[levelNumber - 1] < player.coinsCollected) {
			bestCoins[levelNumber - 1] = player.coinsCollected;
		}
		if (bestStars[levelNumber - 1] < player.starsCollected) {
			bestStars[levelNumber - 1] = player.starsCollected;
		}
		unlockCount = 0;
		// Sums the best counts of all levels, so levelCount must not exceed bestStars.length.
		for (int i = 0; i < levelCount; i++) {
			unlockCount += bestStars[i];
		}
		if (!isExtraLevel() && unlockedLevel < levelNumber + 1) {
			unlockedLevel++;
		}
	}


	private static void handleCreditsInput() {
		if (hasKey(32768)) {
			if (creditsAfterEnding) {
				changeState(21);
				loadStep = 0;
				creditsAfterEnding = false;
			} else {
				changeState(6);
				setMenuState(0);
				menuRow = 6;
				keysHeld = 0;
			}
		} else {
			if (hasKey(8448)) {
				// Forward cycles 1 → 2 → 3 → 4 → 1, back 1 → 4 → 3 → 2 → 1. blinkPhase is
				// advanced by the speed.
				creditsSpeed = creditsSpeed % 4 + 1;
			} else if (hasKey(4100)) {
				creditsSpeed = (creditsSpeed + 2) % 4 + 1;
			}
		}
		clearKeys();
	}



	private static void drawCredits(Graphics g) {
		clearScreen(g);
		int lineCount = countLines(creditsText, 0, 20, true);
		drawWrappedText(g, creditsText, 0, 64, 149 - blinkPhase, 1, lineCount, 20, true, 0, 0);
		blinkPhase += creditsSpeed;
		if (blinkPhase - 149 >= lineCount * 16) {
			blinkPhase = 0;
		}
		g.setColor(0);
		g.fillRect(0, 0, 128, 20);
		g.fillRect(0, 129, 128, 20);
	}


	private static void drawCentered(Graphics g, String str) {
		drawWrappedText(g, str, 0, 64, 20, 1, 1, 20, false, 0, 0);
	}


	private static void setSoftKeyMarks(int left, int right) {
		leftSoftKeyMark = left;
		rightSoftKeyMark = right;
	}


	private static void drawSoftKeyMarks(Graphics g) {
		if (leftSoftKeyMark != -1) {
			drawAnimFrame(g, 3, 3 + leftSoftKeyMark, 0, 6, 145, 0);
		}
		if (rightSoftKeyMark != -1) {
			drawAnimFrame(g, 3, 3 + rightSoftKeyMark, 0, 122, 144, 0);
		}
	}


	private static void clearScreen(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 128, 149);
	}


	private static void drawBackground(Graphics g) {
		if (backgroundImages != null) {
			for (int i = 0; i < backgroundImages.length; ++i) {
				if (backgroundImages[i] != null) {
					drawImageAt(g, backgroundImages[i], 0, i, 20);
				} else {
					loadMenuImages(1);
				}
			}
		} else {
			clearScreen(g);
		}
	}


	private static void clearImages() {
		backgroundImages = null;
	}


	private static void fillScreen(Graphics g, int color) {
		g.setColor(color);
		for (int i = 0; i <= 149; i++) {
			g.drawLine(0, i, 128, i);
		}
	}


	private static void drawBlinkingText(Graphics g, int align, int textId) {
		++blinkPhase;
		blinkPhase %= 60;
		if (blinkPhase % 20 < 10) {
			return;
		}
		drawWrappedText(g, decodeUtf8(textData[textId]), 0, 64, 147, 1, 1, 20, false, 1, align);
	}


	private static boolean isTickReady() {
		if (transitionTick >= 4) {
			transitionTick = 0;
			return true;
		}
		return false;
	}


	private static void loadAnimation(int id) {
		// When the table entry is 0, every frame is rendered into an Image array and the Animation
		// is dropped. This means it must be called once per createAnimation, because afterwards
		// animations[id] is null. When the entry is nonzero, the Animation is kept and drawn
		// live in the mode set below.
		if (liveChunkFlags[id] == 0) {
			if (id == 33 && levelNumber == 20) {
				animFramesAlt[0] = new Image[animations[id].frameCount];
				animFramesAlt[1] = new Image[animations[id].frameCount];
				animFrames[id] = animFramesAlt[0];
			} else {
				animFrames[id] = new Image[animations[id].frameCount];
			}
			for (int i = 0; i < animations[id].frameCount; i++) {
				if (id == 32 && levelNumber == 20 || id == 13 && levelNumber == 17) {
					animFrames[id][i] = animations[id].createImage(1, i);
					continue;
				}
				if (id == 33 && levelNumber == 20) {
					animFramesAlt[0][i] = animations[id].createImage(0, i);
					animFramesAlt[1][i] = animations[id].createImage(1, i);
					continue;
				}
				if (id == 33) {
					animFrames[id][i] = animations[id].createImage(2, i);
					continue;
				}
				if (id == 4 && !openingSeen && levelNumber == 1) {
					animSource = animations[id];
					animFrames[id][i] = animations[id].createImage(1, i);
					continue;
				}
				animFrames[id][i] = animations[id].createImage(0, i);
			}
			animations[id] = null;
			return;
		}
		switch (id) {
		case 0:
			fontAnimation = animations[id];
			fontAnimation.palette = 3;
			break;

		case 1:
			animations[id].palette = 0;
			break;

		default:
			animations[id].palette = 1;
			break;
		}
		animations[id].prepare(0, -1);
		Animation.setCache(1, 50);
	}


	private void updateLoading() {
		try {
			if (loadStep < 5) {
				loadAnimations();
				loadStep = 5;
			} else if (loadStep == 5) {
				setDataStream(new DataInputStream("".getClass().getResourceAsStream("/b1.bin")));
				loadStep += 4;
			} else if (loadStep == 9) {
				readChunkTable();
				loadStep += 5;
			} else if (loadStep < 70) {
				int index = chunkIndex;
				if (isFlagSet(startChunkMask[0], startChunkMask[1], index) || index < 4) {
					new StringBuffer().append("+++++loading anim gfx ").append(index).toString();
					skipChunk(chunkOffsets[index] - chunkOffset);
					createAnimation(index);
					chunkOffset = chunkOffsets[chunkIndex + 1];
					loadAnimation(index);
					new StringBuffer().append("loading anim gfx").append(index).toString();
					new StringBuffer().append("------loading anim gfx ").append(index).toString();
					System.gc();
				}
				if (index == 0) {
					Animation.setCache(3, 100);
				}
				loadStep += (70 - loadStep) / (chunkCount - 1 - chunkIndex++);
			} else if (loadStep < 75) {
				setDataStream(null);
				System.gc();
				loadStep = 75;
			} else if (loadStep < 80) {
				loadStage(1);
				loadStep = 85;
			} else if (loadStep < 90) {
				loadSounds();
				loadStep = 95;
			} else if (loadStep == 95) {
				Animation.setCache(1, 50);
				Animation.setCache(0, 20);
				loadStep += 5;
			} else if (loadStep >= 100) {
				logoImage = null;
				changeState(13);
				loadStep = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	private void loadStage(int stage) throws Exception {
		if (stage == -1 || stage == 0) {
			setDataStream(new DataInputStream("".getClass().getResourceAsStream("/b1.bin")));
			readChunkTable();
			for (int i = 4; i < chunkCount; i++) {
				if (isFlagSet(startChunkMask[0], startChunkMask[1], i)) {
					skipChunk(chunkOffsets[i] - chunkOffset);
					createAnimation(i);
					chunkOffset = chunkOffsets[i + 1];
					loadAnimation(i);
				}
			}
		}
		if (stage == -1 || stage == 1) {
			setDataStream(null);
			loadLevelAnimations(1);
			animations[0].prepare(0, -1);
			Animation.setCache(3, 100);
		}
	}


	static void setDataStream(DataInputStream input) throws Exception {
		if (dataStream != null) {
			chunkOffsets = null;
			dataStream.close();
		}
		dataStream = input;
	}


	private static void readChunkTable() throws Exception {
		chunkOffset = 0;
		chunkIndex = 0;
		chunkCount = readShort();
		chunkOffsets = new int[chunkCount + 1];
		chunkOffsets[0] = 0;
		for (int i = 1; i < chunkCount + 1; i++) {
			chunkOffsets[i] = readInt();
		}
	}


	private static long skipChunk(int numbytes) throws Exception {
		// skipBytes may skip fewer bytes than asked; the rest is read.
		int skipped = dataStream.skipBytes(numbytes);
		dataStream.readFully(new byte[numbytes - skipped]);
		return numbytes;
	}


	static byte readByte() throws Exception {
		return dataStream.readByte();
	}


	static int readBytes(byte[] buffer) throws Exception {
		dataStream.readFully(buffer);
		return buffer.length;
	}


	static short readShort() throws Exception {
		return dataStream.readShort();
	}


	static int readInt() throws Exception {
		return dataStream.readInt();
	}


	private static int chunkSize(int index) {
		if (index < 0 || chunkOffsets == null) {
			return -1;
		}
		return chunkOffsets[index + 1] - chunkOffsets[index];
	}


	private static void createAnimation(int id) throws Exception {
		animations[id] = new Animation();
		animations[id].palette = 1;
		animations[id].read();
	}


	private static void loadResources() throws Exception {
		setDataStream(new DataInputStream(instance.getClass().getResourceAsStream("/mrs.bin")));
		readChunkTable();
		skipChunk(chunkOffsets[0] - chunkOffset);
		// The read order must match the file layout: the level mask words, two ints for the
		// startup mask, the text count, then length-prefixed strings. levelChunkMasks holds two words
		// per level.
		levelChunkMasks = new int[readInt()];
		for (int i = 0; i < levelChunkMasks.length; i++) {
			levelChunkMasks[i] = readInt();
		}
		startChunkMask[0] = readInt();
		startChunkMask[1] = readInt();
		textData = new byte[readShort()][];
		for (int i = 0; i < textData.length; i++) {
			short length = readShort();
			textData[i] = new byte[length];
			readBytes(textData[i]);
		}
		setDataStream(null);
		String version = GloftTRMA.midlet.getAppProperty("MIDlet-Version");
		// Put the MIDlet version into the credits text after the version label
		creditsText = decodeUtf8(textData[113]);
		int labelStart = creditsText.indexOf("|\u7248\u672c\u53f7");
		int labelEnd = creditsText.indexOf(124, labelStart + 3);
		creditsText = new StringBuffer().append(creditsText.substring(0, labelStart + 4)).append(version).append(creditsText.substring(labelEnd)).toString();
		textData[113] = null;
	}


	private static void loadMobileLogo() throws Exception {
		if (logoImage == null) {
			logoImage = Image.createImage("/mobile.png");
		}
		if (loadStep >= 120) {
			loadStep = -5;
			logoImage = null;
			changeState(35);
		}
		loadStep += 5;
	}


	private static void loadKongLogo() throws Exception {
		if (logoImage == null) {
			logoImage = Image.createImage("/kong.png");
		}
		if (loadStep >= 120) {
			loadStep = -5;
			logoImage = null;
			changeState(36);
		}
		loadStep += 5;
	}


	private static void loadGameLogo() throws Exception {
		if (logoImage == null) {
			logoImage = loadImage("/logo.gli");
		}
		if (loadStep >= 120) {
			loadStep = -5;
			changeState(8);
		}
		loadStep += 5;
	}


	private static void loadBarData() throws Exception {
		loadResources();
		barOffsets = new int[32];
		for (int i = 0; i < barOffsets.length; i++) {
			barOffsets[i] = randomBelow(1);
		}
		changeState(5);
		allocSlots(30);
	}


	private static void unloadLevel() {
		Animation.sharedFrames = null;
		Animation.sharedPalette = null;
		Animation.setCache(1, 0);
		Animation.setCache(2, 0);
		Animation.setCache(0, 0);
		animations[1].prepare(0, -1);
		animations[2].prepare(0, -1);
		Animation.setCache(3, 0);
		animations[0].prepare(0, -1);
		Animation.setCache(3, 40);
		Animation.setCache(1, 50);
		Animation.setCache(0, 20);
		for (int i = 4; i < 34; i++) {
			animations[i] = null;
			animFrames[i] = null;
		}
		animFramesAlt[0] = null;
		animFramesAlt[1] = null;
		backLayer = null;
		frontLayer = null;
		System.gc();
	}


	private static void unloadTables() {
		shapeCorners = null;
		cellIndex = null;
		mapWidths = null;
		mapHeights = null;
		mapOrigins = null;
		mapTypes = null;
		edgeData = null;
		railHeaders = null;
		checkPoints = null;
		extraLayers = null;
		cellData = null;
		System.gc();
	}


	private static void unloadAll() {
		unloadLevel();
		Animation.setCache(3, 0);
		animations[0].prepare(0, -1);
		Animation.setCache(3, 100);
		unloadMap();
		unloadTables();
		System.gc();
	}


	// Tests bit "stage" of a mask split over two ints: bits 0-30 in flags1, the rest in flags2
	private static boolean isFlagSet(int flags1, int flags2, int bit) {
		if (bit < 31) {
			if ((flags1 & 1 << bit) != 0) {
				return true;
			}
			return false;
		}
		if ((flags2 & 1 << bit - 31) != 0) {
			return true;
		}
		return false;
	}


	private void updateLoadState() {
		try {
			if (loadStep == 0) {
				if (useBackgroundImage) {
					releaseLevel();
					System.gc();
					if (backgroundImages == null) {
						loadMenuImages(1);
					}
				}
				loadStep = 5;
				return;
			}
			if (loadStep == 5) {
				if (!isExtraLevel()) {
					if (unlockedLevel < levelNumber) {
						unlockedLevel = levelNumber;
					}
					// lastPlayedLevel is capped at 9.
					if (levelNumber < 10) {
						lastPlayedLevel = levelNumber;
					} else {
						lastPlayedLevel = 9;
					}
				}
				saveGame();
				releaseAnimations();
				loadLevelAnimations(2);
				loadStep += 5;
				return;
			}
			if (loadStep == 10) {
				if (useBackgroundImage) {
					clearImages();
				}
				System.gc();
				setDataStream(new DataInputStream("".getClass().getResourceAsStream("/b1.bin")));
				++loadStep;
				return;
			}
			if (loadStep == 11) {
				readChunkTable();
				unloadLevel();
				System.gc();
				loadStep += 2;
				return;
			}
			if (loadStep < 74) {
				int index = chunkIndex + 4;
				System.gc();
				if (isFlagSet(levelChunkMasks[(levelNumber - 1) * 2], levelChunkMasks[(levelNumber - 1) * 2 + 1], index)) {
					new StringBuffer().append("+++++loading anim gfx ").append(index).toString();
					skipChunk(chunkOffsets[index] - chunkOffset);
					createAnimation(index);
					chunkOffset = chunkOffsets[index + 1];
					loadAnimation(index);
					new StringBuffer().append("loading anim gfx").append(index).toString();
					new StringBuffer().append("-------loading anim gfx ").append(index).toString();
				}
				loadStep += (74 - loadStep) / (chunkCount - 4 - chunkIndex++);
				return;
			}
			if (loadStep < 75) {
				setDataStream(null);
				loadStep = 80;
				return;
			}
			if (loadStep == 80) {
				mapPalette = 0;
				initLevelView();
				System.gc();
				loadStep += 5;
				return;
			}
			if (loadStep >= 90) {
				if (loadStep == 90) {
					startLevel(levelNumber);
					System.gc();
					loadStep += 6;
					return;
				}
				if (loadStep == 96) {
					System.out.println("init m_ball");
					player = new Ball();
					System.gc();
					loadStep += 4;
					return;
				}
				if (loadStep == 100) {
					Animation.setCache(1, 50);
					Animation.setCache(0, 20);
					clearKeys();
					cameraX = 0;
					cameraY = 0;
					setCameraTarget(null, 0);
					startGame();
					// Level 1 before the opening was seen, and levels 10 and 20, each set their own
					// cutscene and state. Level 10 also disables Ball.
					if (!openingSeen && levelNumber == 1) {
						cutsceneId = 0;
						changeState(33);
					} else if (levelNumber == 20) {
						cutsceneId = 1;
						changeState(33);
					} else {
						if (levelNumber == 10) {
							cutsceneId = 2;
							changeState(33);
							Ball.active = false;
						}
					}
					firstRun = false;
					hudWidget.visible = false;
				}
				return;
			}
			System.gc();
			++loadStep;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	private static void playLevelMusic() {
		if (levelNumber <= 4 || levelNumber == 14) {
			if (levelNumber == 14) {
				playSound(11);
			} else {
				playSound(10);
			}
		} else if (levelNumber <= 8 || levelNumber == 17) {
			if (levelNumber == 17) {
				playSound(11);
			} else {
				playSound(9);
			}
		} else if (levelNumber <= 12) {
			playSound(12);
		}
		if (isExtraLevel()) {
			playSound(10);
		}
	}


	private void updateMenuLoading() throws Exception {
		if (loadStep == 0) {
			releaseLevel();
			System.gc();
			if (useBackgroundImage) {
				loadMenuImages(1);
			}
			loadStep += 5;
		} else if (loadStep == 5) {
			loadStep += 5;
		} else if (loadStep < 40) {
			loadStep += 10;
		} else if (loadStep == 40) {
			loadStage(0);
			loadStep += 10;
		} else if (loadStep < 60) {
			loadStep += 10;
		} else if (loadStep == 60) {
			loadStage(1);
			loadStep += 10;
		} else if (loadStep == 70) {
			if (!useBackgroundImage) {
				loadMenuImages(1);
			}
			loadStep += 10;
		} else if (loadStep == 80) {
			loadStep += 10;
			Animation.setCache(1, 50);
			Animation.setCache(0, 20);
		} else if (loadStep == 90) {
			loadStep += 10;
			menuCursor.setAnimation(1);
		} else if (loadStep == 100) {
			changeState(6);
			setMenuState(0);
			titleScroll = 0;
			allocSlots(30);
			playSound(11);
		}
	}


	private static void advanceLevel() {

		releaseLevel();
		if (GameCanvas.levelNumber <= 9) {
			maxLevel = GameCanvas.levelNumber;
			GameCanvas.levelNumber++;
		} else {
		   	if(!isExtraLevel()){
			maxLevel++;
		   	}
			GameCanvas.levelNumber = maxLevel;
		}
		if (GameCanvas.levelNumber > 9) {
			gotoLevel(10);
		}
		if ((GameCanvas.levelNumber == 14 && GameCanvas.unlockCount < 3)|| (GameCanvas.levelNumber == 17 && GameCanvas.unlockCount < 6)) {
			GameCanvas.levelNumber++;
		}
		if(levelNumber<=9){
			resetLevelState();
		}
		
	}

	private static void gotoLevel(int level) {
		releaseLevel();
		if(!isExtraLevel()){
			maxLevel=levelNumber;
		}
		levelNumber = level;
		resetLevelState();
	}


	private static void resetLevelState() {
		changeState(10);
		menuRow = 0;
		chosenIndex = levelNumber - 1;
	}


	private static void releaseLevel() {
		
		System.out.println("release Level");
		goalReached = false;
		trailStart = null;
		actorExploded = false;
		resultsDue = false;
		actor = null;
		unloadMap();
		unloadLevel();
		unloadTables();
		if (player != null) {
			player.attachment = null;
		}
		player = null;
		cameraX = 0;
		cameraY = 0;
		freeSlots();
		stopPlayer(8);
	}


	private static void readLevelHeader() throws Exception{
		readLevelFile(levelNumber);
		setDataStream(null);
	}


	public static int depthOf(int[] v) {
		int[] t = scaleVec(dotVec(v, depthDirection), depthDirection);
		return approxLength3(t[0], t[1], t[2]);
	}


	private static void startLevelLoad()throws Exception {
		readLevelHeader();
		changeState(9);
		if (!useBackgroundImage) {
			clearImages();
		}
	}

	
	private static void updateActiveBounds() {
		activeBounds[0] = originX - activeMargin;
		activeBounds[1] = originY - activeMargin;
		activeBounds[2] = originX + 144 + activeMargin;
		activeBounds[3] = originY + 160 + activeMargin;
	}


	/**
	 * Draws only non-background sprites with animId below 100 that touch the camera view, plus
	 * the actor in any case. player must be non-null.
	 */
	private static void drawVisibleSprites(Graphics g) {
		for (int i = 0; i < GameCanvas.visibleCount; i++) {
			GameCanvas.visibleSprites[i].preDraw(g);
		}
		for (int i = 0; i < GameCanvas.visibleCount; i++) {
			if (!(GameCanvas.visibleSprites[i].animId < 100 && !GameCanvas.visibleSprites[i].isBackground()
					&& (isOnScreen(GameCanvas.visibleSprites[i]) || GameCanvas.visibleSprites[i].animId == Cursor.ACTOR))) {
				continue;
			}
			// the player is drawn just before the first sprite that lies in front of it
			if (!GameCanvas.playerDrawn) {
				if (GameCanvas.visibleSprites[i].zOrder >= 0) {
					if (GameCanvas.player.compareDepth(GameCanvas.visibleSprites[i]) == 1) {
						GameCanvas.player.draw(g);
						GameCanvas.playerDrawn=true;
					}
				}
			}
			if (GameCanvas.visibleSprites[i].animId == 22) {
				GameCanvas.visibleSprites[i].frame = GameCanvas.animFrame;
			}
			GameCanvas.visibleSprites[i].draw(g);
		}
		if(!GameCanvas.playerDrawn){
			GameCanvas.player.draw(g);
		}
		GameCanvas.playerDrawn= false;
		GameCanvas.animFrame = (GameCanvas.animFrame + 1)%20;
		Stage.render();
	}


	private static void tickSprites() {
		for (int i = 0; i < GameCanvas.visibleCount; i++) {
			if (GameCanvas.visibleSprites[i].dead) {
				continue;
			}
			GameCanvas.visibleSprites[i].update();
		}
		Stage.tick();
		for (int i = 0; i < GameCanvas.effectCount; i++) {
			if (GameCanvas.effectSprites[i].dead) {
				continue;
			}
			GameCanvas.effectSprites[i].update();
		}
	}


	// quicksort of the sprites by drawing depth
	private static void sortSprites(Cursor[] sprites, int low,
			int high) {
		int left = low;
		int right = high;
		Cursor pivot = sprites[low];
		while (left < right) {
			while (sprites[right].compareDepth(pivot) != 1 && left < right) {
				right--;
			}
			sprites[left] = sprites[right];
			while (sprites[left].compareDepth(pivot) == 1 && left < right) {
				left++;
			}
			sprites[right] = sprites[left];
		}
		sprites[left] = pivot;
		if (left - 1 > low) {
			sortSprites(sprites, low, left - 1);
		}
		if (high > left + 1) {
			sortSprites(sprites, left + 1, high);
		}

	}


	/**
	 * Keeps allSprites order for the live sprites inside activeBounds, then merges in effects and
	 * stage objects. visibleSprites must have room for all three lists together.
	 */
	public static void refreshVisible() {
		int cnt = 0;
		for (int i = 0; i < GameCanvas.spriteTotal; i++) {
			if (GameCanvas.allSprites[i].dead) {
				continue;
			}
			if (isVisible(GameCanvas.allSprites[i])) {
				GameCanvas.visibleSprites[cnt++] = GameCanvas.allSprites[i];
			}
		}
		GameCanvas.visibleCount = cnt;
		rebuildLayers();
	}


	private static void rebuildLayers() {
		int total = GameCanvas.visibleCount;
		
		for (int i = 0; i < GameCanvas.effectCount; i++) {
			boolean found = false;
			if (isVisible(GameCanvas.effectSprites[i])) {
				for (int j = 0; j < total; j++) {
					if (GameCanvas.visibleSprites[j] == GameCanvas.effectSprites[i]) {
						found = true;
					}
				}
				if (!found) {
					insertSprite(GameCanvas.visibleSprites,
							GameCanvas.effectSprites[i], total);
					total++;
					if (((GameCanvas.effectSprites[i].animId == 8) || (GameCanvas.effectSprites[i].animId == 19)))
						GameCanvas.effectSprites[i].visible = true;
				}
			} else {
				if ((GameCanvas.effectSprites[i].animId == 8)||(GameCanvas.effectSprites[i].animId == 19))
					GameCanvas.effectSprites[i].visible = false;
			}
		}
		for (int i = 0; i < Stage.objectCount
				; i++) {
			if (Stage.objects[i].dead) {
				continue;
			}
			boolean found = false;
			if (isVisible(Stage.objects[i])||Stage.objects[i].animId==Cursor.ACTOR) {
				for (int j = 0; j < total; j++) {
					if (GameCanvas.visibleSprites[j] == Stage.objects[i]) {
						found = true;
					}
				}
				if (!found) {
					insertSprite(GameCanvas.visibleSprites, Stage.objects[i],
							total);
					total++;
					Stage.objects[i].visible = true;
				}
			} else {
				Stage.objects[i].visible = false;
			}
		}
		GameCanvas.visibleCount = total;
	}


	private static final boolean isVisible(Cursor s) {
		return overlapsRect(s, activeBounds);
	}


	private static final boolean isOnScreen(Cursor s) {
		return overlapsRect(s, GameCanvas.cameraBounds);
	}


	private static final boolean overlapsRect(Cursor s, int[] viewBounds) {
		spriteBounds[0] = s.posX + (s.bounds == null ? 0 : s.bounds[0]);
		spriteBounds[1] = s.posY + (s.bounds == null ? 0 : s.bounds[1]);
		spriteBounds[2] = s.posX + (s.bounds == null ? 0 : s.bounds[2]);
		spriteBounds[3] = s.posY + (s.bounds == null ? 0 : s.bounds[3]);

		boolean check = false;
		if (s.getParts() == null) {
			if(s.hasAnchor()){
				int[] points=s.anchor;
				int[] positionBound=new int[4];
				positionBound[0]=points[1]-1+offsetX;
				positionBound[1]=points[2]-1+offsetY;
				positionBound[2]=points[1]+1+offsetX;
				positionBound[3]=points[2]+1+offsetY;
				check= (rectsOverlap(viewBounds, spriteBounds)||rectsOverlap(positionBound,viewBounds));
			}else{
				return rectsOverlap(viewBounds, spriteBounds);
			}
		} else {
			int cnt = 0;
			if (s.animId == 8
					|| (s.animId == 19 && s.state == 3))
				cnt = s.getParts().length;
			else if(s.animId == 19)
			{  if(((Cell) s).partCounts==null){
				((Cell) s).partCounts=new int[1];
				}
				cnt = ((Cell) s).partCounts[0];
			}  
			for (int i = 0; i < cnt; i=i+2) {
				for(int j=0;j<4;j++){
					spriteBounds[j]=s.bounds[j]+s.getParts()[i][j%2];
				}
				check= rectsOverlap(
						viewBounds,
						spriteBounds);
				if(check) return check;
				
			}
		}
		return check;
	}

	private static void sortAllSprites() {
		sortSprites(GameCanvas.allSprites, 0,GameCanvas.allSprites.length - 1);
	}


	public static void insertSprite(Cursor[] sprites, Cursor s,
			int len) {
		boolean inserted = false;
		int i;
		for (i = 0; i < len; i++) {
			if (!(sprites[i].compareDepth(s) == -1)) {
				continue;
			}
			for (int j = len; j > i; j--) {
				sprites[j] = sprites[j - 1];
			}
			sprites[i] = s;
			inserted = true;
			break;
		}
		if (!inserted) {
			sprites[len] = s;
		}

	}

	// camera step toward the target, coarser the farther away it is
	private static int approachValue(int cur, int diff2) {
		int value = 0;
		if (Math.abs(cur) > Math.abs(diff2)) {
			if (diff2 != 0 && cur / diff2 > 0) {
				cur -= diff2;
			}

			if (cur != 0) {
				int direction = cur > 0 ? 1 : -1;
				int amount = Math.abs(cur);
				if (amount < 8)
					value = 1 * direction;
				else if (amount < 32)
					value = 2 * direction;
				else if (amount < 64)
					value = 4 * direction;
				else if (amount < 128)
					value = 6 * direction;
				else
					value = 10 * direction;
				if ((diff2 * value > 0))
					value += diff2;
			}

			return value;
		}
		return cur;
	}

	private static void updateCamera(Ball target) {
		int camX = 0, camY = 0;
		if (!canMoveCamera()) {
			return;
		}
		int moveX = target.posX - Ball.lastValues[8];
		int moveY = target.posY - Ball.lastValues[9];
		if ((levelFlags &1) == 0 && !cameraLocked) {
			GameCanvas.focusX = 64;
			GameCanvas.focusY = 74;
		} else {
			if (moveX > 0) {
				GameCanvas.focusX = 42;
			} else if (moveX < 0) {
				GameCanvas.focusX = 85;
			} else if (GameCanvas.snapCamera) {
				GameCanvas.focusX = 51;
			}
			if (moveY > 0) {
				GameCanvas.focusY = 49;
			} else if (moveY < 0) {
				GameCanvas.focusY = 99;
			} else if (GameCanvas.snapCamera) {
				GameCanvas.focusY = 59;
			}
		}
		if (GameCanvas.cameraMode == 0) {
			camX = target.posX - GameCanvas.focusX;
			camY = target.posY - GameCanvas.focusY;
		}

		else if (GameCanvas.cameraMode == 1
				&& GameCanvas.cameraTarget != null) {
			camX = GameCanvas.cameraTarget.posX - 64;
			camY = GameCanvas.cameraTarget.posY - 74;
		} else if (GameCanvas.cameraMode == 2 && GameCanvas.cameraTarget != null) {
			camX = (GameCanvas.cameraTarget.posX + target.posX) / 2 - 64;
			camY = (GameCanvas.cameraTarget.posY + target.posY) / 2 - 74;
		}

		else if (GameCanvas.cameraMode == 3 && GameCanvas.cameraOffset != null) {
			camX = GameCanvas.cameraOffset[0] +GameCanvas.player.posX - 64;
			camY = GameCanvas.cameraOffset[1] +GameCanvas.player.posY - 74;
		}
		else if (GameCanvas.cameraMode == 4 && GameCanvas.cameraTarget != null) {
			camX = (GameCanvas.cameraTarget.posX+player.anchor[1]+offsetX) / 2 - 64;
			camY = (GameCanvas.cameraTarget.posY+player.anchor[2]+offsetY) / 2 - 74;
		}
		int diffx = (camX - GameCanvas.cameraX);
		int diffy = (camY - GameCanvas.cameraY);
		// With a fixed focus the camera chases a third of the gap. Otherwise moveX and moveY let
		// it keep pace with the target's movement.
		int dx = approachValue(diffx,
				((levelFlags &1) == 0 && !cameraLocked) ? (diffx) / 3 : moveX);
		int dy = approachValue(diffy,
				((levelFlags &1) == 0 && !cameraLocked) ? (diffy) / 3 : moveY);
		GameCanvas.cameraX += dx;
		GameCanvas.cameraY += dy;
		if (GameCanvas.snapCamera) {
			GameCanvas.cameraX = target.posX - 64;
			GameCanvas.cameraY = target.posY - 74;
			GameCanvas.snapCamera = false;
		}
		if (GameCanvas.shakeTimer > 0) {
			GameCanvas.cameraY += ((GameCanvas.shakeTimer % 2) == 1 ? -5 : 5);
			GameCanvas.shakeTimer--;
		}
		if (GameCanvas.cameraX < 0)
			GameCanvas.cameraX = 0;
		else {
			if (GameCanvas.cameraX > GameCanvas.maxCameraX)
				GameCanvas.cameraX = GameCanvas.maxCameraX;
		}
		if (GameCanvas.cameraY < 0)
			GameCanvas.cameraY = 0;
		else {
			if (GameCanvas.cameraY > GameCanvas.maxCameraY)
				GameCanvas.cameraY = GameCanvas.maxCameraY;
		}
		updateCameraBounds();
	}

	private static void updateCameraBounds() {
		cameraBounds[0] = cameraX;
		cameraBounds[1] = cameraY;
		cameraBounds[2] = cameraX + 128;
		cameraBounds[3] = cameraY + 149;
	}


	public static void setCameraLocked(boolean value) {
		GameCanvas.cameraLocked = value;
	}


	public static void setShake(int value) {
		if (value > 0)
			playSound(2);
		GameCanvas.shakeTimer = value;
	}


	public static void setCameraTarget(Cursor target, int targetMode) {
		GameCanvas.cameraTarget = target;
		GameCanvas.cameraMode = targetMode;
	}


	public static void setCameraOffsets(int[] offsets) {
		GameCanvas.cameraOffset = offsets;
		if (offsets != null)
			GameCanvas.cameraMode = 3;
		else
			GameCanvas.cameraMode = 0;
	}


	public static void clearCamera() {

		GameCanvas.cameraLocked = false;
		GameCanvas.cameraMode = 0;
		GameCanvas.cameraTarget = null;
		GameCanvas.cameraOffset = null;
	}


	private static void computeCameraOffset(int code, int[] offset) {
		int tgtRow, tgtCol;

		tgtRow = code / 10;
		tgtCol =  code% 10;

		// code is read as row * 10 + col, with 4 as the centre; each step from the centre
		// moves one eighth of the view. Example: 27 gives row 2 and col 7, so the offset is (48,
		// -37), with -298 / 8 truncated toward zero.
		offset[0] = (tgtCol - 4 ) * (128) / 8;
		offset[1] = (tgtRow - 4) * (149) / 8;
	}


	public static void setCameraShift(int code) {
		int[] stageOffset = new int[2];
		computeCameraOffset(code, stageOffset);
		setCameraOffsets(stageOffset);
	}


	private static boolean canMoveCamera() {
		return !(GameCanvas.player.state == 14
				|| GameCanvas.player.state == 15
				|| GameCanvas.player.state == 16 || GameCanvas.player.state == 17);
	}


	protected static final boolean rectsOverlap(int[] rect1, int[] rect2) {
		if (rect1[0] > rect2[2] || rect2[0] > rect1[2] || rect1[1] > rect2[3] || rect2[1] > rect1[3])
			return false;
		else return true;
	}


	private static boolean bufferInsideActiveBounds() {
		if (activeBounds[0] < originX && activeBounds[1] < originY
				&& activeBounds[2] > originX + 144
				&& activeBounds[3] > originY + 160)
			return true;
		return false;
	}

	private void initLevelView(){
		
		loadTileGrid();


		mapPalette=0;
		if(levelNumber==14 ||levelNumber==20)
			mapPalette=1;
		
		int type=0;
		switch(mapType){
		case 38:
			type=0;
			break;
		case 39:
			type=1;
			break;
		case 40:
			type=2;
			break;
			}
		loadTileLayers(type,mapPalette);
		mapWidth = 8 * mapCols;
		mapHeight = 8 * mapRows;
		maxOriginX = mapWidth - 144;
		maxOriginY = mapHeight - 160;
		maxCameraX = mapWidth - 128;
		maxCameraY = mapHeight - 149;
		wrapX = 0;
		wrapY = 0;
		originX = 0;
		originY = 0;
		if (bufferImage == null) {
			bufferImage = Image.createImage(144,160);
			bufferGraphics = bufferImage.getGraphics();
		}
		renderTiles(originX / 8, originY / 8, (originX + 144) / 8 - 1,
				(originY + 160) / 8 - 1);
		clearPending = true;
	
	}

		
	// the tile buffer wraps around; only the newly exposed rows and columns are redrawn
	private static void drawScrollingView(Graphics g, int baseX, int baseY) {
		int shiftX = 0, shiftY = 0;

		int previousX = originX, previousY = originY;
		int newColX = 0;
		int newRowY = 0;
		while ((baseX + 128) > (originX + 144)
				&& originX < maxOriginX) {
			shiftX += 8;
			wrapX = (wrapX + 8) % 144;
			newColX = previousX + 144 * ((shiftX / 144 + 1));
			originX += 8;
			
		}
		while (baseX < originX && originX > 0) {
			shiftX += 8;
			wrapX = (wrapX - 8 + 144) % 144;
			originX -= 8;
			newColX = originX;
		}

		while ((baseY + 149) >= (originY + 160)
				&& originY < maxOriginY) {
			shiftY += 8;

			wrapY = (wrapY + 8) % 160;
			newRowY = (previousY + 160
					* ((shiftY / 160 + 1)));
			originY += 8;
			
		}
		while (baseY < originY && originY > 0) {
			shiftY += 8;
			wrapY = (wrapY - 8 + 160) % 160;
			originY -= 8;
			
			newRowY = originY;
		}
		if (shiftX != 0 || shiftY != 0) {
			if (!bufferInsideActiveBounds()) {
				activeBounds[0] = originX - activeMargin;
				activeBounds[1] = originY - activeMargin;
				activeBounds[2] = originX + 144 + activeMargin;
				activeBounds[3] = originY + 160 + activeMargin;
				
				if (activeBounds[0] < 0) {
					activeBounds[0] = 0;
				}
				if (activeBounds[1] < 0) {
					activeBounds[1] = 0;
				}
				if (activeBounds[2] > mapWidth) {
					activeBounds[2] = mapWidth;
				}
				if (activeBounds[3] > mapHeight) {
					activeBounds[3] = mapHeight;
				}
				refreshVisible();
			}
			
			bufferBounds[0] = originX;
			bufferBounds[1] = originY;
			bufferBounds[2] = originX + 144;
			bufferBounds[3] = originY + 160;
			if ((GameCanvas.levelFlags & 1) != 0) {
				if ((!blockInView(blockSearchStart))) {
					blockSearchStart++;
				}
			}
		}
		if (shiftX != 0) {
			if (shiftX >= 144)
				renderTiles(originX / 8, previousY / 8, (originX + 144)
						/ 8 - 1, (previousY + 160) / 8 - 1);
			else
				renderTiles(newColX / 8, previousY / 8, (newColX + shiftX) / 8
						- 1, (previousY + 160) / 8 - 1);
		}

		if (shiftY != 0) {

			if (shiftY >= 160)
				renderTiles(originX / 8, originY / 8, (originX + 144)
						/ 8 - 1, (originY + 160) / 8 - 1);
			else
				renderTiles(originX / 8, newRowY / 8, (originX + 144)
						/ 8 - 1, (newRowY + shiftY) / 8 - 1);
		}
		int bufferX = -(baseX % 144);
		int bufferY = -(baseY % 160);
		drawImageAt(g, bufferImage, bufferX, bufferY,
				Graphics.TOP | Graphics.LEFT);
		if ((wrapX != 0) && (wrapY != 0)) {
			drawImageAt(g, bufferImage, bufferX + 144, bufferY
					+ 160, Graphics.TOP | Graphics.LEFT);
		}
		if (wrapX != 0) {
			drawImageAt(g, bufferImage, bufferX + 144, bufferY,
					Graphics.TOP | Graphics.LEFT);
		}
		if (wrapY != 0) {
			drawImageAt(g, bufferImage, bufferX,
					bufferY + 160, Graphics.TOP | Graphics.LEFT);
		}

	}

	
	
	private static void drawSpriteTiles(Graphics g, Ball sprite) {
			if (sprite.needsOverlay()) {
				int[] pos = sprite.getPosition();
				int startTileX = (pos[0] + offsetX) / 8 - 1;
				int endTileX = startTileX + 2;
				int startTileY = (pos[1] + offsetY) / 8 - 1;
				int endTileY = startTileY + 2;
				if (startTileX < 0) {
					startTileX = 0;
				}
				if (endTileX > mapCols - 1) {
					endTileX = mapCols - 1;
				}
				if (startTileY < 0) {
					startTileY = 0;
				}
				if (endTileY > mapRows - 1) {
					endTileY = mapRows - 1;
				}

				for (int y = startTileY; y <= endTileY; y++) {
					for (int x = startTileX; x <= endTileX; x++) {
						int transform = 0;
						if ((GameCanvas.tileData[GameCanvas.tileIndex(x, y)] & 128) != 0) {
							transform = 2;
						}
						if (GameCanvas.tileData[GameCanvas.tileIndex(x, y)] == -1)
							continue;
						GameCanvas.frontLayer.drawFrame(g,
								(GameCanvas.tileData[GameCanvas.tileIndex(x, y)] & 127),
								(x * 8 - GameCanvas.cameraX) % 128,
								(y * 8 - GameCanvas.cameraY) % 149,
								transform, Graphics.TOP | Graphics.LEFT);
					}
				}

			}
	}

	

	private static final void renderTiles(int x1, int y1, int x2, int y2) {
		int frame;
		bufferGraphics.setClip(0, 0, 144, 160);
		int startRowY = (y1 * 8) % 160;
		for (int y = y1; y <= y2; y++) {
			int startColX = (x1 * 8) % 144;
			for (int x = x1; x <= x2; x++) {
				boolean mirrored;
				int l;
				int index = -1;

				if ((levelFlags &1) != 0) index = findTile(x,y);
				else index = tileIndex(x, y);
					
				
				if (index >= 0) {
					// two layers per tile: back layer at index + 1, front layer at index
					for (l = 1; l >= 0; l--) {
						mirrored = false;
						if (tileData[index + l] == -1)
							continue;
						frame = (tileData[index + l] & 127);
						if ((tileData[index + l] & 128) != 0) {
							mirrored = true;
						}
						if (l > 0) {
							backLayer.drawFrame(bufferGraphics, frame,
									startColX , startRowY  ,
									(mirrored == true) ? 2 : 0,
									Graphics.TOP | Graphics.LEFT);
						} else {
							frontLayer.drawFrame(bufferGraphics, frame ,((startColX)), ((startRowY)),
									(mirrored == true) ? 2 : 0,
									Graphics.TOP | Graphics.LEFT);
						}
					}
				}
				startColX += 8;
				if (startColX >= 144)
					startColX = startColX - 144;
			}
			startRowY += 8;
			if (startRowY >= 160)
				startRowY = startRowY - 160;
		}
		drawBackgroundSprites(x1 * 8, y1 * 8, (x2 + 1) * 8 - 1, (y2 + 1) * 8 - 1);
	}


	private static void drawBackgroundSprites(int x1, int y1, int x2, int y2) {
		int[] clip=new int[4];
		clip[0]=x1;
		clip[1]=y1;
		clip[2]=x2;
		clip[3]=y2;
		Cursor sprite;
		for (int i = 0; i < visibleCount; i++) {
			sprite=visibleSprites[i];
			if(!sprite.isBackground()){
				continue;
			}
			if(overlapsRect(sprite, clip)){
					if(sprite.animId==19){
						for(int j=0;j<sprite.getParts().length;j++){
							
							tempRect[0]=sprite.bounds[0]+sprite.getParts()[j][0];
							tempRect[1]=sprite.bounds[1]+sprite.getParts()[j][1];
							tempRect[2]=sprite.bounds[2]+sprite.getParts()[j][0];
							tempRect[3]=sprite.bounds[3]+sprite.getParts()[j][1];
							if(rectsOverlap(clip, tempRect)){
								drawWrappedSprite(sprite,clip ,x1, y1, x2, y2,
										sprite.getParts()[j][0], sprite.getParts()[j][1]);
							}
						}
					}
				drawWrappedSprite(sprite,clip ,x1, y1, x2, y2,
						sprite.posX, sprite.posY);
			}
		}

	}

	// draws into the wrapped tile buffer, split into up to four pieces
	private static void drawWrappedSprite(Cursor sprite,
			int[] clip, int x1, int y1, int x2,
			int y2, int sx, int sy) {
		if (wrapX == 0 && wrapY == 0) {
			drawAnimSprites(bufferGraphics, sprite.animId,sx - originX,
					sy - originY, x1 - originX, y1 - originY, x2 - x1 + 1, y2 - y1 + 1,
					sprite.frame);
		}
		else{
		pieceRect[0] = originX;
		pieceRect[1] = originY;
		pieceRect[2] = originX + 144 - 1 - wrapX;
		pieceRect[3] = originY + 160 - 1 - wrapY;
		int[] overlap = intersectRects(clip, pieceRect);
		if (overlap != null) {
			drawAnimSprites(bufferGraphics, sprite.animId, (sx
					- originX + wrapX),
					(sy - originY + wrapY), (overlap[0]
							- originX + wrapX), (overlap[1]
							- originY + wrapY), overlap[2]
							- overlap[0] + 1, overlap[3] - overlap[1] + 1, sprite.frame);
		}
		pieceRect[0] = originX + 144 - 1 - wrapX;
		pieceRect[1] = originY;
		pieceRect[2] = originX + 144 - 1;
		pieceRect[3] = originY + 160
				- 1 - wrapY;
		overlap = intersectRects(clip, pieceRect);
		if (overlap != null) {

			drawAnimSprites(bufferGraphics, sprite.animId, (sx
					- originX + wrapX - 144),
					(sy - originY + wrapY), (overlap[0]
							- originX + wrapX - 144), (overlap[1]
							- originY + wrapY), overlap[2]
							- overlap[0] + 1, overlap[3] - overlap[1] + 1, sprite.frame);
		}
		pieceRect[0] = originX;
		pieceRect[1] = originY + 160 - 1
				- wrapY;
		pieceRect[2] = originX + 144 - 1
				- wrapX;
		pieceRect[3] = originY + 160 - 1;
		overlap = intersectRects(clip, pieceRect);
		if (overlap != null) {
			drawAnimSprites(bufferGraphics, sprite.animId, (sx
					- originX + wrapX),
					(sy - originY + wrapY - 160), (overlap[0]
							- originX + wrapX), (overlap[1]
							- originY + wrapY - 160), overlap[2]
							- overlap[0] + 1, overlap[3] - overlap[1] + 1, sprite.frame);
		}
		pieceRect[0] = originX + 144 - 1
				- wrapX;
		pieceRect[1] = originY + 160 - 1
				- wrapY;
		pieceRect[2] = originX + 144 - 1;
		pieceRect[3] = originY + 160 - 1;
		overlap = intersectRects(clip, pieceRect);
		if (overlap != null) {
			drawAnimSprites(bufferGraphics, sprite.animId, (sx
					- originX + wrapX - 144),
					(sy - originY + wrapY - 160), (overlap[0]
							- originX + wrapX - 144), (overlap[1]
							- originY + wrapY - 160), overlap[2]
							- overlap[0] + 1, overlap[3] - overlap[1] + 1, sprite.frame);
		}
		}
	}


	/** Intersecção de dois rectângulos, ou null se não se sobrepõem. */
	private static int[] intersectRects(int[] a, int[] b) {
		if (rectsOverlap(a, b)) {
			int[] r = new int[4];
			r[0] = a[0] > b[0] ? a[0] : b[0];
			r[1] = a[1] > b[1] ? a[1] : b[1];
			r[2] = a[2] < b[2] ? a[2] : b[2];
			r[3] = a[3] < b[3] ? a[3] : b[3];
			return r;
		}
		return null;
	}


	/** Desenha as partes visíveis de um frame de animação dentro da área de recorte. */
	private static void drawAnimSprites(Graphics g, int anim, int x, int y, int clipX, int clipY, int clipW, int clipH,
			int frame) {
		g.setClip(clipX, clipY, clipW, clipH);
		if ((animFrames[setChunkIds[anim]] != null || animations[setChunkIds[anim]] != null) && frame >= 0) {
			final byte[] parts = frameData[anim][frame];
			for (int p = 0; p < parts.length; p += 4) {
				final int module = (parts[p] & 0xff) * 4;
				final int partFlags = parts[p + 1] & 0xff;
				final int width = moduleData[anim][module + 2] & 0xff;
				final int height = moduleData[anim][module + 3] & 0xff;
				int drawX = x + parts[p + 2];
				int drawY = y + parts[p + 3];
				if ((partFlags & 2) != 0)
					drawX -= width;
				if ((partFlags & 1) != 0)
					drawY -= height;
				if (!(drawY + height < clipY || drawY > clipY + clipH || drawX > clipX + clipW || drawX + width < clipX)) {
					if (animations[setChunkIds[anim]] != null)
						animations[setChunkIds[anim]].drawFrame(g, module >> 2, drawX, drawY, partFlags, 20);
					else if (animFrames[setChunkIds[anim]] != null)
						drawRegionImage(g, animFrames[setChunkIds[anim]][module >> 2], 0, 0, width, height, partFlags,
								drawX, drawY, 20);
				}
			}
		}
	}


	/**
	 * Tiles are two bytes each, so the index is doubled; for example, with gridCols 10, col 3 and
	 * row 2 give (2*10+3)<<1 = 46. Cells outside the grid give -1.
	 */
	private static int tileIndex(int col, int row) {
		return col >= 0 && col < gridCols && row >= 0 && row < gridRows ? (row * gridCols + col) << 1 : -1;
	}


	private static void loadBlockMap(int index) throws Exception {
		setDataStream(new DataInputStream(instance.getClass().getResourceAsStream("/bm.bin")));
		readChunkTable();
		skipChunk(chunkOffsets[index] - chunkOffset);

		blockPlacements = new int[readInt()][3];
		for (int i = 0; i < blockPlacements.length; i++)
			for (int c2 = 0; c2 < 3; c2++)
				blockPlacements[i][c2] = readInt();

		blockDefs = new int[readShort()][4];
		for (int i = 0; i < blockDefs.length; i++)
			for (int c2 = 0; c2 < 4; c2++)
				blockDefs[i][c2] = readInt();

		blockMapSize = new int[2];
		blockMapSize[0] = readInt();
		blockMapSize[1] = readInt();
		setDataStream(null);
	}


	private static int findTile(int px, int py) {
		for (int block = blockSearchStart; block < blockSearchStart + 6 && block < blockPlacements.length; block++) {
			if (blockCoversCell(px, py, block)) {
				px -= blockPlacements[block][1];
				py -= blockPlacements[block][2];
				return tileIndex((px + blockDefs[blockPlacements[block][0]][0]),
						(py + blockDefs[blockPlacements[block][0]][1]));
			} else if (block == blockSearchStart + 5 || block == blockPlacements.length - 1)
				// NB: Tentar encontrar o bloco em outros sitios
				for (int i = blockSearchStart; i >= 0; i--)
					if (blockCoversCell(px, py, i)) {
						blockSearchStart = i;
						px -= blockPlacements[i][1];
						py -= blockPlacements[i][2];
						return tileIndex((px + blockDefs[blockPlacements[i][0]][0]),
								(py + blockDefs[blockPlacements[i][0]][1]));
					}
		}
		return -1;
	}


	/** Verifica se a célula (x, y) se sobrepõe ao bloco indicado. */
	private static boolean blockCoversCell(int x, int y, int index) {
		cellRect[0] = x * 8 + 1;
		cellRect[1] = y * 8 + 1;
		cellRect[2] = cellRect[0] + 8 - 2;
		cellRect[3] = cellRect[1] + 8 - 2;
		tempRect[0] = blockPlacements[index][1] << 3;
		tempRect[1] = blockPlacements[index][2] << 3;
		tempRect[2] = tempRect[0] + (blockDefs[blockPlacements[index][0]][2] << 3) - 1;
		tempRect[3] = tempRect[1] + (blockDefs[blockPlacements[index][0]][3] << 3) - 1;
		return rectsOverlap(cellRect, tempRect);
	}


	/** Verifica se o bloco indicado está dentro da área visível. */
	private static boolean blockInView(int index) {
		final int view[] = new int[4];
		final int block[] = new int[4];
		view[0] = originX;
		view[1] = originY;
		view[2] = view[0] + 144 - 1;
		view[3] = view[1] + 160 - 1;
		block[0] = blockPlacements[index][1] * 8;
		block[1] = blockPlacements[index][2] * 8;
		block[2] = block[0] + blockDefs[blockPlacements[index][0]][2] * 8 - 1;
		block[3] = block[1] + blockDefs[blockPlacements[index][0]][3] * 8 - 1;
		return rectsOverlap(view, block);
	}


	private static void loadTileLayers(int type, int palette) {
		try {
			setDataStream(new DataInputStream(
					"".getClass().getResourceAsStream(new StringBuffer().append("/mp_").append(type).append(".bin").toString())));
			readChunkTable();

			backLayer = new Animation();
			backLayer.kind = 2;
			backLayer.read();
			backLayer.prepare(palette, -1);
			backLayer.setPalette(palette);

			frontLayer = new Animation();
			frontLayer.kind = 2;
			frontLayer.read();
			frontLayer.prepare(palette, -1);
			frontLayer.setPalette(palette);

			Animation.setCache(2, 100);
			setDataStream(null);
			System.gc();
		} catch (final Exception exception) {
			exception.printStackTrace();
		}
	}


	private static void loadTileGrid() {
		try {
			setDataStream(new DataInputStream(
					"".getClass().getResourceAsStream(new StringBuffer().append("/p").append(chosenIndex / 7).append(".bin").toString())));
			readChunkTable();
			skipChunk(chunkOffsets[chosenIndex % 7] - chunkOffset);
			final int i = chunkSize(chosenIndex % 7) - 7;

			mapType = readShort();
			mapCols = readShort();
			mapRows = readShort();

			// The tile grid keeps the part's own size even when the block map size replaces
			// mapCols/mapRows below.
			gridCols = mapCols;
			gridRows = mapRows;
			readByte();

			tileData = new byte[i];
			readBytes(tileData);
			setDataStream(null);

			if ((levelFlags & 1) != 0) {
				loadBlockMap(blockMapIndex);
				mapCols = blockMapSize[0];
				mapRows = blockMapSize[1];
			}
		} catch (final Exception exception) {
			exception.printStackTrace();
		}
	}


	private static void updateSprites() {
		for (int i = 0; i < spriteTotal; i++)
			allSprites[i].update();
		for (int i = 0; i < effectCount; i++)
			effectSprites[i].update();

	}


	private static void unloadMap() {
		tileData = null;
		clearSprites();
		Stage.release();
		bufferImage = null;
		bufferGraphics = null;
		blockPlacements = null;
		blockDefs = null;
		blockMapSize = null;
		blockPlacements = null;
		blockDefs = null;
	}


	private static void setMapPalette(int palette) {
		backLayer.setPalette(palette);
		frontLayer.setPalette(palette);
		refreshView();
	}


	private static void clearSprites() {
		visibleCount = 0;
		allSprites = null;
		effectCount = 0;
		effectSprites = null;
		for (int i = 0; i < visibleSprites.length; i++)
			visibleSprites[i] = null;
		System.gc();
	}


	private static void refreshView() {
		renderTiles(originX / 8, originY / 8, (originX + 144) / 8 - 1, (originY + 160) / 8 - 1);
	}


	/** Procura na lista a camada com a coluna e linha dadas; devolve 0 se não existir. */
	public static int findVisibleSprite(int col, int row) {
		for (int i = 0; i < visibleCount; i++)
			if (visibleSprites[i].col == col && visibleSprites[i].row == row)
				return i;

		return 0;
	}


	private static void updateSoundQuestion() throws Exception {
		final boolean answeredNo = hasKey(0x8000);
		final boolean answeredYes = hasKey(0x14020);
		if (answeredNo || answeredYes) {
			System.gc();
			bgImage = loadImage("/splash.gli");
			loadGame();

			if (answeredYes) {
				effectsEnabled = true;
				musicEnabled = true;
			} else {
				effectsEnabled = false;
				musicEnabled = false;
			}

			changeState(6);
			setMenuState(5);
			playSound(11);
		}
		keysHeld = 0;
	}


	/** Tamanho da tabela, i.e. nº de elementos sobre o qual operar */
	public static void allocSlots(int size) {
		slotData = new int[size][];
		slotExtra = new int[size][];
		slotCapacity = size;
		liveSlots = 0;
	}


	/** Liberta a memória */
	public static void freeSlots() {
		slotData = null;
		slotExtra = null;
		slotCapacity = 0;
		liveSlots = 0;
	}


	/** Fn para alocar um type de um determinado tipo. */
	private static int allocSlot(int type) {
		if (liveSlots >= slotCapacity)
			return -1;

		boolean found = false;
		int slot = -1;
		for (int i = 0; i < slotCapacity && !found; i++)
			if (slotData[i] == null) {
				found = true;
				slot = i;
			}

		if (!found)
			return -1;

		switch (type) {
			case 0: // efeito
				slotExtra[slot] = new int[13];
				break;
			case 1: // track
				slotExtra[slot] = new int[9];
				break;
			case 2:
				slotExtra[slot] = new int[14];
				break;
			case 3:
				slotExtra[slot] = new int[23];
				break;
			case 4:
				slotExtra[slot] = new int[6];
				break;
			case 5:
				slotExtra[slot] = new int[0];
				break;
			default:
				return -1;
		}
		slotData[slot] = new int[13];

		liveSlots++;
		return slot;
	}


	/** Fn para libertar o slot específico. */
	public static void freeSlot(int slot) {
		// liveSlots drops every time this runs, so each slot must be freed only once.
		slotData[slot] = null;
		slotExtra[slot] = null;
		liveSlots--;
	}


	/** Obter o valor num determinado slot. */
	public static final int getSlotValue(int slot, int index) {
		return slotData[slot][index];
	}


	/** Permite modificar um determinado slot. */
	public static final void setSlotValue(int slot, int index, int value) {
		slotData[slot][index] = value;
	}


	/** Define um valor extra do slot. */
	public static final void setSlotExtra(int slot, int index, int value) {
		slotExtra[slot][index] = value;
	}


	/** Retorna um valor extra do slot. */
	public static final int getSlotExtra(int slot, int index) {
		return slotExtra[slot][index];
	}


	private static int updateSlots() {
		if (liveSlots <= 0)
			return 1;

		for (int i = 0; i < slotCapacity; i++)
			if (slotData[i] != null)
				updateSlot(i);

		return 0;
	}


	/** Actualizar o slot específico. */
	private static void updateSlot(int slot) {
		switch (slotData[slot][0]) {
			case 0: // efeito
				updateSlotPhase(slot);
				break;
			case 1: // track
				updateWalkPhase(slot);
				break;
			case 2:
				updateObject(slot);
				break;
			case 3:
				updateExplosion(slot);
				break;
			case 4:
				updateTrail(slot);
				break;
			case 5:
				tickObject(slot);
				break;
		}

		advanceSlotAnim(slot);
	}


	private static int advanceSlotAnim(int slot) {
		if (slotData[slot] == null)
			return -1;

		// The end flag is set only for the tick in which the sequence wraps to entry 0, so
		// isSlotDone holds for one tick.
		slotData[slot][9] = 0;
		slotData[slot][8]++;
		final int anim = slotData[slot][5];
		final int sequence = slotData[slot][6];
		final int duration = getEntryDuration(anim, sequence, slotData[slot][7]);
		// [8] is reset only when the sequence wraps, not on each entry step.
		if (slotData[slot][8] > duration) {
			slotData[slot][7]++;
			if (slotData[slot][7] >= sequenceLengths[anim][sequence]) {
				slotData[slot][7] = 0;
				slotData[slot][8] = 0;
				slotData[slot][9] = 1;
			}
		}
		return 0;
	}


	private static final void setSlotSequence(int slot, int sequence) {
		slotData[slot][6] = sequence;
		slotData[slot][7] = 0;
		slotData[slot][8] = 0;
		slotData[slot][9] = 0;
	}


	/** Indica se a animação do slot chegou ao fim */
	private static final boolean isSlotDone(int slot) {
		if (slotData[slot][9] == 1)
			return true;
		return false;
	}


	/** Desenha os slots da camada indicada */
	public static void renderSlots(Graphics g, int layer) {
		drawLayer = layer;
		if (liveSlots <= 0)
			return;
		final int position[] = new int[3];

		for (int i = 0; i < slotCapacity; i++)
			if (slotData[i] != null)
				switch (slotData[i][0]) {
					default:
						if (slotData[i][12] != layer)
							break;
						position[0] = slotData[i][1];
						position[1] = slotData[i][2];
						position[2] = slotData[i][3];
						drawFramePart(g, slotData[i][5], slotData[i][6], slotData[i][7], position, slotData[i][11]);
						break;

					case 2:
						if (slotData[i][12] != layer)
							break;
						drawObject(g, i);
						break;

					case 3:
						drawExplosion(g, i);
						break;

					case 1: // track
						renderSlot(g, i);
						break;
				}

	}


	/** Cria um slot de efeito com posição e velocidade iniciais. */
	public static int spawnSlot(int position[], int velocity[], int steerMode, int palette, int lifetime) {
		final int slot = allocSlot(0); // Efeito
		if (slot == -1)
			return -1;

		slotData[slot][0] = 0;
		slotData[slot][1] = position[0];
		slotData[slot][2] = position[1];
		slotData[slot][3] = position[2];
		slotData[slot][4] = 0;
		slotData[slot][11] = palette;
		// For effect slots the lifetime argument is the lifetime in ticks. velocity is the per-tick
		// velocity, and [3..5] are per-tick acceleration, starting at zero.
		slotData[slot][10] = lifetime;
		slotData[slot][5] = 17;
		setSlotSequence(slot, 29);
		slotExtra[slot][6] = 0;
		slotExtra[slot][0] = velocity[0];
		slotExtra[slot][1] = velocity[1];
		slotExtra[slot][2] = velocity[2];
		slotExtra[slot][3] = 0;
		slotExtra[slot][4] = 0;
		slotExtra[slot][5] = 0;

		// Other steerMode values leave [12] at its zeroed default, which is the same as case 0.
		switch (steerMode) {
			default:
				break;

			case 0:
				slotExtra[slot][12] = 0;
				break;

			case 1:
				slotExtra[slot][12] = 1;
				break;
		}
		return slot;
	}


	/** Fn para actualizar o slot específico */
	private static void updateSlotPhase(int slot) {
		switch (slotExtra[slot][6]) {
			case 0: // start
				updateStartPhase(slot);
				break;

			case 1: // track
				updateTrackPhase(slot);
				break;

			case 2: // fall
				updateFallPhase(slot);
				break;

			case 3: // wait
				updateWaitPhase(slot);
				break;

			case 4: // finish
				updateFinishPhase(slot);
				break;
		}
	}


	/** Liberta o slot quando a animação termina. */
	private static void updateWaitPhase(int slot) {
		if (isSlotDone(slot))
			freeSlot(slot);
	}


	/** Termina a fase final do slot específico */
	private static void updateFinishPhase(int slot) {
		player.setFlag(0xff);
		if (isSlotDone(slot)) {
			player.reset();
			player.captured = true;
			clearKeys();
			player.init();
			paused = true;
			Ball.setState(1);
			player.position[0] = slotExtra[slot][0];
			player.position[1] = slotExtra[slot][1];
			Ball.stopped = true;
			freeSlot(slot);
		}
	}


	private static void updateStartPhase(int slot) {
		final int position[] = new int[3];
		position[0] = slotData[slot][1];
		position[1] = slotData[slot][2];
		position[2] = slotData[slot][3];
		if (!player.hit && !player.captured)
			if (player.state == 2)
				if (isWithinRadius3D(player.target, position, 204)) {
					player.setAction(6);
					slotExtra[slot][6] = 1;
					slotData[slot][4] = 0;
					slotExtra[slot][7] = 0;
					slotExtra[slot][8] = 10;
					slotExtra[slot][9] = slotData[slot][1];
					slotExtra[slot][10] = slotData[slot][2];
					slotExtra[slot][11] = slotData[slot][3];
					Stage.blocked = false;
					return;
				}
		slotData[slot][4]++;
		if (slotData[slot][4] >= slotData[slot][10]) {
			slotExtra[slot][6] = 3;
			setSlotSequence(slot, 31);
			return;
		}
		final int type = slotExtra[slot][12];
		slotData[slot][1] += slotExtra[slot][0];
		slotData[slot][2] += slotExtra[slot][1];
		slotData[slot][3] += slotExtra[slot][2];
		switch (type) {
			case 0:
				slotExtra[slot][0] += slotExtra[slot][3];
				slotExtra[slot][1] += slotExtra[slot][4];
				slotExtra[slot][2] += slotExtra[slot][5];
				break;
			case 1:
				final int vel[] = new int[3];
				final int pos[] = new int[3];
				pos[0] = slotData[slot][1];
				pos[1] = slotData[slot][2];
				pos[2] = slotData[slot][3];
				vel[0] = slotExtra[slot][0];
				vel[1] = slotExtra[slot][1];
				vel[2] = slotExtra[slot][2];
				steerVector(pos, vel, player.target, 12, 89);
				slotExtra[slot][0] = vel[0];
				slotExtra[slot][1] = vel[1];
				slotExtra[slot][2] = vel[2];
				break;
		}
	}


	private static void updateFallPhase(int slot) {
		slotData[slot][4]++;
		if (slotData[slot][4] >= 30) {
			setSlotSequence(slot, 31);
			slotExtra[slot][6] = 4;
			player.setFlag(0xff);
			Ball.stopped = true;
			return;
		}
		slotData[slot][1] += slotExtra[slot][0];
		slotData[slot][2] += slotExtra[slot][1];
		slotData[slot][3] += slotExtra[slot][2];
		slotExtra[slot][0] += slotExtra[slot][3];
		slotExtra[slot][1] += slotExtra[slot][4];
		slotExtra[slot][2] += slotExtra[slot][5];
		player.moveTo(slotData[slot][1], slotData[slot][2], slotData[slot][3]);
		Ball.stopped = false;
	}


	/** Move o slot da posição guardada até ao alvo do jogador. */
	private static void updateTrackPhase(int slot) {
		final int start[] = new int[3];
		start[0] = slotExtra[slot][9];
		start[1] = slotExtra[slot][10];
		start[2] = slotExtra[slot][11];
		final int step = slotExtra[slot][7];
		final int total = slotExtra[slot][8];
		final int pos[] = interpolate(start, player.target, step, total);
		slotData[slot][1] = pos[0];
		slotData[slot][2] = pos[1];
		slotData[slot][3] = pos[2];
		slotExtra[slot][7]++;
		if (slotExtra[slot][7] > slotExtra[slot][8]) {
			slotExtra[slot][6] = 2;
			slotExtra[slot][0] = 0;
			slotExtra[slot][1] = 0;
			slotExtra[slot][2] = 0;
			slotExtra[slot][3] = 0;
			slotExtra[slot][4] = 0;
			slotExtra[slot][5] = 4;
			setSlotSequence(slot, 30);
		}
	}


	/** Funçao que aloca o slot */
	public static int spawnTrackedSlot(int from[], int to[], int speed, int palette) {
		final int slot = allocSlot(1); // track
		if (slot == -1)
			return -1;
		slotData[slot][0] = 1;
		slotData[slot][1] = from[0];
		slotData[slot][2] = from[1];
		slotData[slot][3] = from[2];
		slotData[slot][4] = 0;
		slotData[slot][11] = palette;
		final int delta[] = subVec(to, from);

		// The step count is distance divided by speed, with a minimum of 1; for example, length 200
		// and speed 8 give 25. speed must not be 0.
		final int steps = approxLength3(delta[0], delta[1], delta[2]) / speed;
		slotData[slot][10] = steps > 0 ? steps : 1;
		slotData[slot][5] = 35;
		setSlotSequence(slot, 5);
		slotExtra[slot][3] = to[0];
		slotExtra[slot][4] = to[1];
		slotExtra[slot][5] = to[2];
		slotExtra[slot][0] = from[0];
		slotExtra[slot][1] = from[1];
		slotExtra[slot][2] = from[2];
		slotExtra[slot][6] = 0;
		slotExtra[slot][7] = 0;
		slotExtra[slot][8] = 20;
		return slot;
	}


	/** Funçao para avançar para o proximo estado do slot */
	private static void updateWalkPhase(int slot) {
		final int position[] = new int[3];
		position[0] = slotData[slot][1];
		position[1] = slotData[slot][2];
		position[2] = slotData[slot][3];
		if ((slotExtra[slot][6] == 1) | (slotExtra[slot][6] == 2))
			if (!player.hit && !player.captured)
				if (isWithinRadius3D(player.target, position, 307)) {
					player.setAction(11);
					freeSlot(slot);
					return;
				}
		slotData[slot][4]++;
		switch (slotExtra[slot][6]) {
			case 0:
				final int from[] = new int[3];
				final int to[] = new int[3];
				from[0] = slotExtra[slot][0];
				from[1] = slotExtra[slot][1];
				from[2] = slotExtra[slot][2];
				to[0] = slotExtra[slot][3];
				to[1] = slotExtra[slot][4];
				to[2] = slotExtra[slot][5];
				final int pos[] = interpolate(from, to, slotData[slot][4], slotData[slot][10]);
				slotData[slot][1] = pos[0];
				slotData[slot][2] = pos[1];
				slotData[slot][3] = pos[2];
				if (slotData[slot][4] >= slotData[slot][10]) {
					slotData[slot][4] = 0;
					switch (slotExtra[slot][7]) {
						case 0:
							slotExtra[slot][6] = 1;
							setSlotSequence(slot, 7);
							break;
						case 1:
							slotExtra[slot][6] = 2;
							setSlotSequence(slot, 10);
							break;
						case 2:
							slotExtra[slot][6] = 1;
							break;
					}
				}
				break;

			case 1:
				if (slotData[slot][4] >= slotExtra[slot][8]) {
					freeSlot(slot);
					return;
				}
				break;

			case 2:
				if (isSlotDone(slot)) {
					slotExtra[slot][6] = 1;
					setSlotSequence(slot, 4);
				}
				break;
		}
	}


	/** responsável por renderizar o slot */
	private static void renderSlot(Graphics g, int slot) {
		final int position[] = new int[3];
		position[0] = slotData[slot][1];
		position[1] = slotData[slot][2];
		switch (drawLayer) {
			case 0:
				if (slotExtra[slot][6] == 1)
					return;
				position[2] = slotData[slot][3];
				drawFramePart(g, slotData[slot][5], slotData[slot][6], slotData[slot][7], position, slotData[slot][11]);
				break;
			case 1:
				return;
			case 2:
				if (slotExtra[slot][6] == 1) {
					position[2] = slotData[slot][3];
					drawFramePart(g, slotData[slot][5], slotData[slot][6], slotData[slot][7], position, slotData[slot][11]);
					return;
				}
				position[2] = slotExtra[slot][5];
				drawFramePart(g, slotData[slot][5], 6, 0, position, slotData[slot][11]);
				return;
		}
	}


    private static void updateScene() {
        if (paused) {
            paused = false;
        }
        // The scene's starting action is set only once. A matched key clears sceneDone so the
        // next scene sets its own action.
        if (!sceneDone) {
            sceneDone = true;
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

        // Every listed key is tested. When several are held, the last match sets sceneTimer, and
        // advanceScript runs once for each match.
        int length = keyMasks[currentScene].length;
        for (int i = 0; i < length; ++i) {
            if (hasKey(keyMasks[currentScene][i])) {
                sceneTimer = keyMasks[currentScene][i];
                sceneDone = false;
                player.setAction(false, 0);
                advanceScript(scriptId);
            }
        }
    }


    private static void handleSceneKeys() {
        int newScene = 0;
        switch (sceneTimer) {
            case 4:
            case 4096:
                newScene = 61;
                steeringMode = 1;
                break;
            case 8:
                newScene = 60;
                steeringMode = 0;
                break;
            case 64:
            case 2048:
                newScene = 62;
                steeringMode = 2;
                break;
            // Any other key goes to scene 0 and leaves steeringMode unchanged.
            default:
                break;
        }
        // advanceScript runs before currentScene changes.
        advanceScript(scriptId);
        currentScene = newScene;
    }


    private static void handleSelectKeys() {
        int newScene = 0;
        switch (sceneTimer) {
            case 32:
            case 16384:
            case 65536:
                newScene = 66;
                clearKeys();
                break;
            case 32768:
                instance.startGame();
                finishScene();
                player.visible = false;
                return;
            default:
                break;
        }
        advanceScript(scriptId);
        currentScene = newScene;
    }


    public static void changeState(int newState) {

        keysIgnored = false;
        Stage.steering = false;
        switch (newState) {
            // Cases 2 and 25 fall through to 26, and all three end with setSoftKeyMarks(-1, 3).
            case 2:
                Stage.steering = true;
            case 25:
                Stage.steering = true;
            case 26:
                setSoftKeyMarks(-1, 3);
                break;
            case 9:
            // Keys are ignored while loading; these fall through into cases 3 and 5.
            case 21:
                keysIgnored = true;
            case 3:
            case 5:
                setSoftKeyMarks(-1, -1);
                break;
            case 6:
                paused = false;
                break;
            case 7:
                setSoftKeyMarks(-1, -1);
                break;
            // Drops the background images and restarts loading, then falls through to the shared
            // setSoftKeyMarks.
            case 10:
                loadStep = 0;
                menuRow = 0;
                backgroundImages = null;
                bgImage = null;
                System.gc();
            case 8:
            case 34:
            case 35:
            case 36:
                setSoftKeyMarks(-1, -1);
                break;
            case 12:
                updateScores();
                if (!isExtraLevel() && unlockedLevel < levelNumber + 1) {
                    unlockedLevel = levelNumber + 1;
                }
                unloadAll();
                saveGame();
                setSoftKeyMarks(-1, -1);
                break;
            case 13:
            case 24:
                setSoftKeyMarks(2, 1);
                break;
            case 14:
                blinkPhase = 0;
                creditsSpeed = 1;
                setSoftKeyMarks(0, -1);
                break;
            case 15:
                clearPending = true;
                // Before the opening was seen, starting level 1 does not call playLevelMusic.
                if (openingSeen || levelNumber != 1) {
                    playLevelMusic();
                }
                setSoftKeyMarks(-1, 3);
                break;
            case 28:
                setSoftKeyMarks(-1, -1);
                break;
            case 33:
                blinkPhase = 0;
                setSoftKeyMarks(0, 4);
                switch (cutsceneId) {
                    case 0:
                        playSound(13);
                        cutsceneStep = 0;
                        setMapPalette(2);
                        openingSeen = true;
                        saveGame();
                        break;
                    case 1:
                        cutsceneStep = 5;
                        break;
                    case 2:
                        if (levelDifficulty == 0) {
                            // Cutscene 2 uses one of the last two cutsceneData rows, chosen by
                            // levelDifficulty.
                            cutsceneStep = cutsceneData.length - 2;
                        } else
                            cutsceneStep = cutsceneData.length - 1;
                        setSoftKeyMarks(-1, 4);
                        break;
                    default:
                        break;
                }
            default:
                break;
        }
        gameState = newState;
    }


    private static void setMenuState(int newMenuState) {

        switch (newMenuState) {
            case 0:
                menuRow = firstRun ? 0 : 1;
                playSound(11);
                setSoftKeyMarks(-1, 1);
                break;
            case 1:
                helpPage = 0;
                menuRow = steeringMode;
            case 4:
                setSoftKeyMarks(0, 1);
                break;
            case 2:
                setSoftKeyMarks(0, 1);
                break;
            case 3:
                menuRow = 0;
                setSoftKeyMarks(0, 1);
                break;
            case 5:
                setSoftKeyMarks(-1, -1);
                break;
            case 7:
                savedMusic = musicEnabled;
                savedEffects = effectsEnabled;
                savedHints = hintsEnabled;
                setSoftKeyMarks(0, 1);
                break;
            case 8:
                setSoftKeyMarks(2, 1);
                break;
            case 9:
                setSoftKeyMarks(0, 1);
                break;
            default:
                break;
        }
        menuScreen = newMenuState;
    }


    /**
     * Opens the confirmation menu; handleConfirm later reads confirmAction to decide what confirming
     * does.
     */
    public static void askConfirm(int action) {
        setMenuState(8);
        confirmAction = action;
    }


    private void handleConfirm() {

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
                    menuRow = 7;
                } else if (confirmAction == 82) {
                    menuRow = 0;
                }
            }
        } else if (hasKey(81952)) {
            switch (confirmAction) {

                case 79:
                    GloftTRMA.exitApp();
                    break;
                case 80:
                    if (pendingState == 25) {
                        finishScene();
                    }
                    changeState(21);
                    loadStep = 0;
                    break;
                case 81:
                case 97:
                    if (pendingState == 25) {
                        finishScene();
                    }
                    menuRow = 0;
                    clearKeys();
                    changeState(2);
                    startGame();
                    break;
                case 82:
                    deleteSave();
                    setMenuState(4);
                    menuRow = 0;
                    break;
                default:
                    break;
            }

        }
        clearKeys();
    }


    // Writes value as four big-endian bytes starting at index.
    private static void writeInt(byte[] bytes, int index, int value) {
        bytes[index++] = (byte) (0xFF & value >> 24);
        bytes[index++] = (byte) (0xFF & value >> 16);
        bytes[index++] = (byte) (0xFF & value >> 8);
        bytes[index] = (byte) (0xFF & value);
    }


    private static void resetSaveData() {
        unlockedLevel = 1;
        lastPlayedLevel = 1;
        bestTotals = new int[levelCount];
        bestCoins = new int[levelCount];
        bestRanks = new int[levelCount];
        bestStars = new int[levelCount];
        for (int i = 0; i < levelCount; ++i) {
            bestTotals[i] = -1;
            bestRanks[i] = 0;
            bestCoins[i] = -1;
            bestStars[i] = 0;
        }
        unlockCount = 0;
        fps = 30;
        Stage.cleared = false;
    }


    // Writes (saving) or reads settings and progress in the record store.
    private static void persistData(boolean saving) {
        if (!saving) {
            steeringMode = 0;
            levelDifficulty = 0;
            effectsEnabled = true;
            musicEnabled = true;
            hintsEnabled = true;
            resetSaveData();
        }

        try {
            RecordStore store = RecordStore.openRecordStore("m", true);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);

            if (saving) {
                // The writes below fill 11 + 10 * levelCount bytes. The 11 are the nine leading
                // bytes plus ready and hardUnlocked. Each level adds four bytes of bestTotals, one
                // rank, four bytes of bestCoins and one star count. For example, levelCount 10
                // needs 111 bytes, so recordSize must be at least that. The read branch must keep
                // exactly this order.
                byte[] data = new byte[recordSize];
                int i = 0;
                data[i++] = (recordsLoaded ? (byte) 1 : 0);
                data[i++] = (effectsEnabled ? (byte) 1 : 0);
                data[i++] = (musicEnabled ? (byte) 1 : 0);
                data[i++] = (hintsEnabled ? (byte) 1 : 0);
                data[i++] = (byte) steeringMode;
                data[i++] = (byte) levelDifficulty;
                data[i++] = (byte) unlockedLevel;
                data[i++] = (byte) lastPlayedLevel;
                data[i++] = (openingSeen ? (byte) 1 : 0);

                for (int index = 0; index < levelCount; ++index, i += 4) {
                    writeInt(data, i, bestTotals[index]);
                }
                for (int index = 0; index < levelCount; ++index) {
                    data[i++] = (byte) bestRanks[index];
                }
                for (int index = 0; index < levelCount; ++index, i += 4) {
                    writeInt(data, i, bestCoins[index]);
                }
                data[i++] = (ready ? (byte) 1 : 0);
                for (int index = 0; index < levelCount; ++index) {
                    data[i++] = (byte) bestStars[index];
                }
                data[i] = (hardUnlocked ? (byte) 1 : 0);

                if (enumeration.hasNextElement()) {
                    store.setRecord(enumeration.nextRecordId(), data, 0, recordSize);
                } else {
                    store.addRecord(data, 0, recordSize);
                }
            } else if (enumeration.hasNextElement()) {
                byte[] data = store.getRecord(enumeration.nextRecordId());
                int i = 0;
                recordsLoaded = data[i++] != 0;
                effectsEnabled = data[i++] != 0;
                musicEnabled = data[i++] != 0;
                hintsEnabled = data[i++] != 0;
                steeringMode = data[i++];
                levelDifficulty = data[i++];
                unlockedLevel = data[i++];
                lastPlayedLevel = data[i++];
                if (lastPlayedLevel >= 10) {
                    lastPlayedLevel = 1;
                }
                openingSeen = data[i++] != 0;

                for (int index = 0; index < levelCount; ++index, i += 4) {
                    bestTotals[index] = readIntAt(data, i);
                }
                for (int index = 0; index < levelCount; ++index) {
                    bestRanks[index] = data[i++];
                }
                for (int index = 0; index < levelCount; ++index, i += 4) {
                    bestCoins[index] = readIntAt(data, i);
                }
                ready = data[i++] != 0;

                unlockCount = 0;
                for (int index = 0; index < levelCount; ++index) {
                    bestStars[index] = data[i++];
                    unlockCount += bestStars[index];
                }
                hardUnlocked = data[i] != 0;

                if (recordsLoaded) {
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
        recordsLoaded = true;
        persistData(true);
    }


    private static void loadGame() throws Exception {
        persistData(false);
    }


    private static void deleteSave() {
        try {
            RecordStore.deleteRecordStore("m");
            resetSaveData();
            firstRun = true;
            openingSeen = false;
            recordsLoaded = false;
            persistData(true);
        } catch (Exception ex) {
        }
    }


    private static void resetCheats() {
        cheatIndex = 0;
        cheatActive = false;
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
        // four keys can never match, and cheatInput needs at least four slots.
        cheatIndex %= 4;
        cheatInput[cheatIndex] = key;
        ++cheatIndex;
    }


    private static boolean sequenceMatches(int[] sequence, int[] pattern) {
        int length = pattern.length;
        if (cheatIndex != length) {
            return false;
        }
        for (int i = 0; i < cheatIndex; ++i) {
            if (sequence[i] != pattern[i]) {
                return false;
            }
        }
        return true;
    }


    private static void checkCheatCode() {
        int matched = -1;
        int length = cheatCodes.length;
        for (int i = 0; i < length; ++i) {
            if (sequenceMatches(cheatInput, cheatCodes[i])) {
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
        if (key == 262144) {
            cheatIndex = 0;
            cheatActive = true;
            return;
        }
        if (cheatActive && key == 1) {
            checkCheatCode();
            cheatIndex = 0;
            cheatActive = false;
            return;
        }
        if (cheatActive) {
            pushKey(key);
        }
    }


    private void drawDebug(Graphics g) {
        if (showFps) {
            g.setColor(0);
            drawOutlinedText(g, new StringBuffer().append("FPS: ").append(fpsTimer).append("     Avg FPS: ").append(avgFps).toString(), 10, 50, 0);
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
        Stage.hueToRgb(colorValues, colorCycle);
        g.setColor(colorCycle[0], colorCycle[1], colorCycle[2]);
        g.drawString(new StringBuffer().append("").append(avgFps).toString(), 64, 0, 20);
        colorValues[0] += 1310;
        colorValues[0] %= 65536;
    }


    private static void markFrameStart() {
        frameStart = System.currentTimeMillis();
    }


    // Waits until the given number of milliseconds has passed since the frame start and updates the FPS figures.
    private static void limitFrameRate(int frameMillis) {
        try {
            while ((frameDelta = System.currentTimeMillis() - frameStart) < frameMillis) {
                if (frameDelta < 0L) {
                    frameDelta = 0L;
                    frameStart = System.currentTimeMillis();
                }
                if (fastForward) {
                    frameDelta = frameDelta <= 0L ? 1L : frameDelta;
                    break;
                }
                Thread.sleep(1L);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        fpsTimer = 1000 / (int) frameDelta;
        fpsSamples++;
        frameTimeSum += frameDelta;
        if (fpsSamples >= 5) {
            avgFps = (int) (5000L / frameTimeSum);
            fpsSamples = 0;
            frameTimeSum = 0L;
        }
    }


    private static void updateCutscene() {
        ++blinkPhase;

        cameraX = cutsceneData[cutsceneStep][0] - 64;
        cameraY = cutsceneData[cutsceneStep][1] - 74;
        updateCameraBounds();
        if (hasKey(114720) || blinkPhase > 45) {
            blinkPhase = 0;
            switch (cutsceneId) {
                case 0:
                    ++cutsceneStep;
                    if (cutsceneStep < 5 && !hasKey(32768)) {
                        if (cutsceneStep == 4) {
                            setSoftKeyMarks(0, 1);
                        }
                        break;
                    }
                    for (int i = 0; i < animSource.frameCount; ++i) {
                        animFrames[4][i] = null;
                        animFrames[4][i] = animSource.createImage(0, i);
                    }
                    animSource = null;
                    animFrames[33] = null;
                    setMapPalette(0);
                    changeState(15);
                    break;
                case 1:
                    changeState(15);
                    break;
                case 2:
                    creditsAfterEnding = true;
                    if (!hardUnlocked) {
                        hardUnlocked = true;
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
        if (cutsceneStep == 5) {
            g.fillRect(0, 0, 128, 149);
        } else {
            g.fillRect(0, 0, 128, cutsceneData[cutsceneStep][4] - 14);
            g.fillRect(0, 149 - cutsceneData[cutsceneStep][5] + 6, 128, cutsceneData[cutsceneStep][5] - 6);
        }
        if (cutsceneData[cutsceneStep][2] >= 0) {
            drawCenteredMessage(g, cutsceneData[cutsceneStep][2], 64, 40);
        }
        if (cutsceneData[cutsceneStep][3] >= 0) {
            drawCenteredMessage(g, cutsceneData[cutsceneStep][3], 64, 95);
        }
    }


    public static void drawImageAt(Graphics g, Image image, int x, int y, int anchor) {
        g.drawImage(image, x, y, anchor);
    }


    private static void drawRegionImage(Graphics g, Image image, int xSrc, int ySrc, int width, int height, int transform, int x, int y, int anchor) {
        g.drawRegion(image, xSrc, ySrc, width, height, transform, x, y, anchor);
    }


    private static Image loadImage(String path) {
        Image image = null;
        try {
            Animation animation = new Animation();
            setDataStream(new DataInputStream(path.getClass().getResourceAsStream(path)));
            animation.read();
            setDataStream(null);
            System.gc();
            image = animation.createImage(0, 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return image;
    }


    private static void animateMenuCursor() {
        if (menuCursor.animationDone) {
            int choice;
            if (!((choice = random.nextInt() % 2) < 1)) {
                if (choice < 2) {
                    menuCursor.setAnimation(56);
                } else {
                    menuCursor.setAnimation(61);
                }
            } else {
                menuCursor.setAnimation(1);
            }
        } else {
            menuCursor.update(false);
        }
    }


    private static void loadMusicPlayer(int index) {
        if (index >= playerCount) {
            return;
        }
        try {
            // musicFiles is indexed from the first MIDI id. Any failure is printed and leaves
            // players[index] null, which prefetchMusic checks.
            InputStream is = "".getClass().getResourceAsStream(musicFiles[index - musicIds[0]]);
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
        playerCount = 7 + musicIds.length + 1;
        players = new Player[playerCount];
        currentSfx = -1;
        currentMusic = -1;
        setDataStream(new DataInputStream("".getClass().getResourceAsStream("/sound.bin")));
        readChunkTable();
        int count = chunkCount;
        byte[] chunkBytes = new byte[chunkOffsets[chunkCount]];
        int[] offsets = chunkOffsets;
        readBytes(chunkBytes);
        setDataStream(null);
        cachedData = new byte[count][];
        for (int i = 0; i < count; ++i) {
            int size = offsets[i + 1] - offsets[i];
            cachedData[i] = new byte[size];
            System.arraycopy(chunkBytes, offsets[i], cachedData[i], 0, size);
        }
        System.gc();
        currentSfx = -1;
        currentMusic = -1;
    }


    private static void resumeMusic() {
        // Music that is already playing is left alone. musicEnabled gates all music ids.
        if (!musicEnabled || currentMusic == -1 || players[currentMusic].getState() == Player.STARTED) {
            return;
        }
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
                if (!musicEnabled) {
                    return;
                }
                if (soundId == 8) {

                    Animation.setCache(2, 0);
                    backLayer.prepare(0, -1);
                    frontLayer.prepare(0, -1);
                    Animation.setCache(2, 100);

                    System.gc();
                }
            } else if (!effectsEnabled) {
                return;
            }
            if ((soundId == currentMusic || soundId == currentSfx) && players[soundId].getState() == Player.STARTED) {
                return;
            }
            if (soundId >= 8) {
                prefetchMusic(soundId);
            } else {
                if (currentSfx >= 0) {
                    stopPlayer(currentSfx);
                }
                currentSfx = soundId;
            }
            if (soundId < 8) {
                ByteArrayInputStream is = new ByteArrayInputStream(cachedData[soundId]);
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
                if (!musicEnabled) {
                    return;
                }
            } else if (!effectsEnabled) {
                return;
            }
            // Any current music is stopped before the new one is loaded and prefetched, so only
            // one music player is active; stopping the same id closes it, so it is loaded again.
            if (currentMusic >= 0) {
                stopPlayer(currentMusic);
            }
            if (players[musicId] == null) {
                loadMusicPlayer(musicId);
            }
            if (players[musicId] == null) {
                return;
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
            // A started player is stopped, and a prefetched one is deallocated.
            if (players[index].getState() == Player.STARTED) {
                players[index].stop();
                // Music stopped while the canvas is hidden is remembered in pendingSound so it
                // can be restarted.
                if (index >= 8 && hidden) {
                    pendingSound = currentMusic;
                    soundPending = true;
                } else {
                    soundPending = false;
                }
            } else if (players[index].getState() == Player.PREFETCHED) {
                players[index].deallocate();
            }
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

    /** The index of c in the font's character string, or -1. */
    static int charIndex(char c) {
        return FONT_CHARS.indexOf(c);
    }


    static String decodeUtf8(byte[] data) {
        try {
            return new String(data, "UTF-8");
        } catch (Exception e) {
            return new String(data);
        }
    }

    /**
     * How many lines text takes from start: '|' breaks a line and, with wrap, a line also breaks
     * at a space to keep within the screen's 128 pixels less width. Lines are measured in font
     * style 1, the style the wrapped messages are drawn in; the credits, drawn in the wider style
     * 0, keep 20 pixels free.
     */
    static int countLines(String text, int start, int width, boolean wrap) {
        int lines = 1;
        int end = lineEnd(text, start, 1, 128 - width, wrap);
        while (end < text.length()) {
            lines++;
            start = text.charAt(end) == '|' || text.charAt(end) == ' ' ? end + 1 : end;
            end = lineEnd(text, start, 1, 128 - width, wrap);
        }
        return lines;
    }

    /**
     * Draws at most lines lines of text from start with the font's glyphs of the style in palette
     * colour. y is the bottom of the first line's glyph cells and each next line is lineHeight
     * lower. Each line is centred on x (align 1), starts at x (4) or ends at x (8). '|' breaks a
     * line; wrap also breaks at spaces to fit the 128-pixel screen. Lower case is drawn in the
     * font's capitals, and a character the font lacks is skipped. textWidth gets the width of the
     * widest line.
     */
    static void drawWrappedText(Graphics g, String text, int start, int x, int y, int align, int lines, int lineHeight,
            boolean wrap, int style, int colour) {
        fontAnimation.setPalette(colour);
        textWidth = 0;
        for (int line = 0; line < lines; line++) {
            int end = lineEnd(text, start, style, 128, wrap);
            int width = 0;
            for (int i = start; i < end; i++) {
                int index = charIndex(Character.toUpperCase(text.charAt(i)));
                if (index >= 0) {
                    width += fontAnimation.widths[style * charCount + index];
                }
            }
            int left = align == Graphics.HCENTER ? x - width / 2 : align == Graphics.RIGHT ? x - width : x;
            for (int i = start; i < end; i++) {
                int index = charIndex(Character.toUpperCase(text.charAt(i)));
                if (index >= 0) {
                    fontAnimation.drawFrame(g, style * charCount + index, left, y, 0, Graphics.BOTTOM | Graphics.LEFT);
                    left += fontAnimation.widths[style * charCount + index];
                }
            }
            if (width > textWidth) {
                textWidth = width;
            }
            if (end >= text.length()) {
                break;
            }
            // The '|' or space that ended the line is not drawn; a cut word goes on from end.
            start = text.charAt(end) == '|' || text.charAt(end) == ' ' ? end + 1 : end;
            y += lineHeight;
        }
    }

    /**
     * Where the line of text from start ends: at the next '|' or, with wrap, at the last space
     * before the line's glyphs of the style grow wider than maxWidth. A word wider than the whole
     * line is cut where it stops fitting.
     */
    private static int lineEnd(String text, int start, int style, int maxWidth, boolean wrap) {
        int width = 0;
        int space = -1;
        for (int i = start; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '|') {
                return i;
            }
            int index = charIndex(Character.toUpperCase(c));
            if (index >= 0) {
                width += fontAnimation.widths[style * charCount + index];
            }
            if (wrap && width > maxWidth && i > start) {
                return c == ' ' || space <= start ? i : space;
            }
            if (c == ' ') {
                space = i;
            }
        }
        return text.length();
    }

    /** Starts script id at its first operation; run() has already switched to state 25. */
    private static void startScript(int id) {
        scriptId = id;
        sceneValues = scriptData[id];
        scriptStep = 0;
        scriptWaiting = false;
        continueScript = false;
        sceneDone = false;
        sceneTimer = 0;
    }

    /**
     * One frame of state 25. Each operation is a pair (op, argument) of scriptData; an operation
     * starts on the frame it is reached, and the script goes on to the next pair on the frame
     * after advanceScript asked for it:
     * -1 end: play goes on in state 2.
     * 1 text: banner 0 shows the text (0: the text the last choice left in currentScene); the
     *   script goes on when the banner's 30 frames are over (firstTime).
     * 2 row: waits for one of the keys of keyMasks[row] (updateScene).
     * 3: the choice of the keys of row 0 (handleSceneKeys sets steeringMode and the text of the choice).
     * 5: the choice of the keys of rows 1 and 2 (handleSelectKeys).
     * 4, 10, 11 text: the hint fills the screen with the text and waits for the keys of
     *   keyMasks row 1, 0 or 2; it is taken away when the script goes on.
     * 6 n: setCameraLocked(n != 0). 7: clearCamera(). 8 n: waits n frames. 9 n: setCameraShift(n).
     */
    private static void runScriptStep() {
        // The pause key works as in states 2 and 26, except while a hint waits for the soft keys.
        if (!overlayShown && tryPause(false)) {
            return;
        }
        if (continueScript) {
            continueScript = false;
            scriptWaiting = false;
            setHint(false, 0);
            // A key that ended a wait is used up, so it does not also end the next one.
            clearKeys();
            scriptStep += 2;
        }
        int op = sceneValues[scriptStep];
        int arg = sceneValues[scriptStep + 1];
        if (!scriptWaiting) {
            // The operation starts: the ones that wait stay in scriptWaiting until advanceScript.
            scriptWaiting = true;
            switch (op) {
                case -1:
                    finishScene();
                    changeState(2);
                    return;
                case 1:
                    showBanner(arg != 0 ? arg : currentScene, false, false);
                    break;
                case 2:
                    currentScene = arg;
                    break;
                case 3:
                    handleSceneKeys();
                    break;
                case 4:
                    setHint(true, arg);
                    currentScene = 1;
                    break;
                case 5:
                    handleSelectKeys();
                    // Key 32768 has started the level again and ended the script.
                    if (gameState != 25) {
                        return;
                    }
                    break;
                case 6:
                    setCameraLocked(arg != 0);
                    advanceScript(scriptId);
                    break;
                case 7:
                    clearCamera();
                    advanceScript(scriptId);
                    break;
                case 8:
                    waitTimer = arg;
                    break;
                case 9:
                    setCameraShift(arg);
                    advanceScript(scriptId);
                    break;
                case 10:
                    setHint(true, arg);
                    currentScene = 0;
                    break;
                case 11:
                    setHint(true, arg);
                    currentScene = 2;
                    break;
            }
        } else {
            switch (op) {
                case 1:
                    if (firstTime) {
                        advanceScript(scriptId);
                    }
                    break;
                case 2:
                case 4:
                case 10:
                case 11:
                    updateScene();
                    break;
                case 8:
                    if (--waitTimer <= 0) {
                        advanceScript(scriptId);
                    }
                    break;
            }
        }
        updateCamera(player);
        updateSlots();
    }

    /** The current operation of script id is over: the next frame goes on with the next one. */
    private static void advanceScript(int id) {
        sceneValues = scriptData[id];
        continueScript = true;
    }

    /** Ends the running script: the hint, the banners, the waits and the camera are let go. */
    private static void finishScene() {
        setHint(false, 0);
        resetBanners();
        clearCamera();
        scriptWaiting = false;
        continueScript = false;
        sceneDone = false;
        sceneTimer = 0;
        currentScene = 0;
        clearKeys();
    }

    /** State 24, the hint before the first level: either soft key, 5 or select goes on to loading. */
    private static void handleFirstLevelHint() {
        if (hasKey(0x8000) || hasKey(0x14020)) {
            changeState(10);
        }
        clearKeys();
    }

    /** State 28, the end of the last level: a key shows the last words (state 29). */
    private static void handleExtraLevelEnd() {
        if (hasKey(-1)) {
            changeState(29);
            menuRow = 0;
        }
        clearKeys();
    }

    /** State 29 shows its text for 60 frames, then the game goes back to the menu. */
    private static void updateExtraLevelThanks() {
        if (++menuRow > 60) {
            changeState(21);
            loadStep = 0;
        }
        clearKeys();
    }

    /**
     * A type 4 slot: an image of animation set kind, palette variant and the given sequence that flies
     * from from to to in 10 ticks, on layer 0 (over the scene) or, with flag, on layer 2.
     */
    private static void spawnTrail(int[] from, int[] to, int kind, int variant, int sequence, boolean flag) {
        final int slot = allocSlot(4);
        if (slot == -1)
            return;
        slotData[slot][0] = 4;
        slotData[slot][1] = from[0];
        slotData[slot][2] = from[1];
        slotData[slot][3] = from[2];
        slotData[slot][4] = 0;
        slotData[slot][5] = kind;
        setSlotSequence(slot, sequence);
        slotData[slot][10] = 10;
        slotData[slot][11] = variant;
        slotData[slot][12] = flag ? 2 : 0;
        // The extra array holds the two ends of the path.
        slotExtra[slot][0] = from[0];
        slotExtra[slot][1] = from[1];
        slotExtra[slot][2] = from[2];
        slotExtra[slot][3] = to[0];
        slotExtra[slot][4] = to[1];
        slotExtra[slot][5] = to[2];
    }

    /**
     * A type 3 slot: pieces of effect set 17 playing the sequence fly apart from position until
     * the sequence ends. Type 3 is drawn on every layer, so it shows in every state that draws
     * slots; layer is kept in [12] like every slot's.
     */
    private static void spawnExplosion(int[] position, int sequence, int layer) {
        final int slot = allocSlot(3);
        if (slot == -1)
            return;
        slotData[slot][0] = 3;
        slotData[slot][1] = position[0];
        slotData[slot][2] = position[1];
        slotData[slot][3] = position[2];
        slotData[slot][4] = 0;
        slotData[slot][5] = 17;
        setSlotSequence(slot, sequence);
        slotData[slot][12] = layer;
        // [0] is the number of pieces and [1 + 2 * i], [2 + 2 * i] the step of piece i per tick:
        // eight pieces, 48 units a tick along the axes and 34 on the diagonals.
        final int steps[] = {48, 0, 34, 34, 0, 48, -34, 34, -48, 0, -34, -34, 0, -48, 34, -34};
        slotExtra[slot][0] = 8;
        for (int i = 0; i < steps.length; i++)
            slotExtra[slot][1 + i] = steps[i];
    }

    /** Type 2: moves by the velocity in [0..2], which [3..5] accelerate, for [10] ticks. */
    private static void updateObject(int slot) {
        slotData[slot][4]++;
        if (slotData[slot][4] >= slotData[slot][10]) {
            freeSlot(slot);
            return;
        }
        for (int axis = 0; axis < 3; axis++) {
            slotData[slot][1 + axis] += slotExtra[slot][axis];
            slotExtra[slot][axis] += slotExtra[slot][3 + axis];
        }
    }

    /** Type 2 draws its frame where it is, on its own layer. */
    private static void drawObject(Graphics g, int slot) {
        final int pos[] = new int[3];
        pos[0] = slotData[slot][1];
        pos[1] = slotData[slot][2];
        pos[2] = slotData[slot][3];
        drawFramePart(g, slotData[slot][5], slotData[slot][6], slotData[slot][7], pos, slotData[slot][11]);
    }

    /** Type 3 counts its ticks and is freed when its sequence ends. */
    private static void updateExplosion(int slot) {
        slotData[slot][4]++;
        if (isSlotDone(slot))
            freeSlot(slot);
    }

    /** Type 3 draws each piece [4] ticks of its step away from the centre. */
    private static void drawExplosion(Graphics g, int slot) {
        final int pos[] = new int[3];
        final int ticks = slotData[slot][4];
        for (int i = 0; i < slotExtra[slot][0]; i++) {
            pos[0] = slotData[slot][1] + slotExtra[slot][1 + 2 * i] * ticks;
            pos[1] = slotData[slot][2] + slotExtra[slot][2 + 2 * i] * ticks;
            pos[2] = slotData[slot][3];
            drawFramePart(g, slotData[slot][5], slotData[slot][6], slotData[slot][7], pos, slotData[slot][11]);
        }
    }

    /** Type 4 moves along its path, one [10]th of it a tick, and is freed at the end. */
    private static void updateTrail(int slot) {
        final int from[] = new int[3];
        final int to[] = new int[3];
        for (int axis = 0; axis < 3; axis++) {
            from[axis] = slotExtra[slot][axis];
            to[axis] = slotExtra[slot][3 + axis];
        }
        slotData[slot][4]++;
        final int pos[] = interpolate(from, to, slotData[slot][4], slotData[slot][10]);
        slotData[slot][1] = pos[0];
        slotData[slot][2] = pos[1];
        slotData[slot][3] = pos[2];
        if (slotData[slot][4] >= slotData[slot][10])
            freeSlot(slot);
    }

    /** Type 5 only plays its sequence once and is freed when it ends. */
    private static void tickObject(int slot) {
        if (isSlotDone(slot))
            freeSlot(slot);
    }
}
