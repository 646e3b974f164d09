/*
 * Tests the title menu's rows by pressing keys on the running game and checking GameCanvas's
 * static fields, mainly menuScreen and menuRow. Each test moves to a row with Keys.title and sets
 * beforehand any progress or option fields it depends on. All tests share one started game and its
 * static state, so tests that launch a level call started, which goes back to the title
 * afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The title menu's rows. Keys: up -1, down -6, left -2, right -5, select -20, back -21. */
public class MenuTest {

    /**
     * Runs once for the class, so every test drives the same running game.
     */
    @BeforeClass
    public static void start() throws Exception {
        Keys.startAtTitle();
    }

    /** The level starts loading (state 10, then 9); after the loop's next pass, the title again. */
    private static void started(int level) throws Exception {
        // Polls for about a second; loading may already have passed from 10 to 9 by the first
        // check, so either state counts.
        for (int i = 0; i < 500 && GameCanvas.gameState != 10 && GameCanvas.gameState != 9; i++) {
            Thread.sleep(2);
        }
        assertTrue(GameCanvas.gameState == 10 || GameCanvas.gameState == 9);
        assertEquals(level, GameCanvas.levelNumber);
        Thread.sleep(200);
        Keys.title(0);
    }

    private static void at(int screen, int row) {
        assertEquals(screen, GameCanvas.menuScreen);
        assertEquals(row, GameCanvas.menuRow);
    }

    @Test
    public void introSplashTitleSkippingRowOneOnAFirstRun() throws Exception {
        // Replays the intro; back answers the sound question with no, so both sound flags stay
        // off.
        GameCanvas.changeState(13);
        Keys.press(-21);
        assertEquals(5, GameCanvas.menuScreen);
        assertFalse(GameCanvas.effectsEnabled || GameCanvas.musicEnabled);
        // Two downs reach row 2 because row 1 is skipped on a first run, and up from row 2 skips
        // it again to reach row 0.
        Keys.type(new int[] {-6, -6});
        at(0, 2);
        Keys.press(-1);
        at(0, 0);
    }

    @Test
    public void newGame() throws Exception {
        GameCanvas.firstRun = false;
        GameCanvas.unlockedLevel = 5;
        Keys.title(0);
        Keys.press(-20);
        at(8, 0);
        // Confirming on screen 8 resets progress: firstRun is set and only level 1 stays unlocked.
        Keys.press(-20);
        assertTrue(GameCanvas.firstRun);
        assertEquals(1, GameCanvas.unlockedLevel);
        at(4, 0);
        Keys.press(-20);
        assertEquals(24, GameCanvas.gameState);
        assertEquals(1, GameCanvas.levelNumber);
        // Level 1 plays the opening first (openingSeen: the opening was seen).
        assertFalse(GameCanvas.openingSeen);
    }

    @Test
    public void levelList() throws Exception {
        GameCanvas.firstRun = false;
        GameCanvas.unlockedLevel = 7;
        GameCanvas.lastPlayedLevel = 5;
        Keys.title(1);
        Keys.press(-20);
        // Three levels per page: the last played level 5 opens on page 1, row 1.
        at(2, 1);
        assertEquals(1, GameCanvas.levelPage);
        // Page 3 holds level 7 alone: the locked 8 and 9 are not there.
        Keys.type(new int[] {-5, -6});
        assertEquals(2, GameCanvas.levelPage);
        at(2, 0);
        // Right wraps from page 2 to page 0, and down picks row 1 there, which is level 2.
        Keys.type(new int[] {-5, -6, -20});
        started(2);
    }

    @Test
    public void extraLevel() throws Exception {
        Keys.title(2);
        Keys.press(-20);
        started(11);
    }

    @Test
    public void helpPagesAndControls() throws Exception {
        GameCanvas.steeringMode = 0;
        Keys.title(3);
        // Left from the first help page wraps to the last page, 4.
        Keys.type(new int[] {-20, -2});
        assertEquals(4, GameCanvas.helpPage);
        // Page 3 is the steering chooser.
        Keys.type(new int[] {-5, -5, -5});
        assertEquals(2, GameCanvas.helpPage);
        Keys.type(new int[] {-6, -20});
        assertEquals(1, GameCanvas.steeringMode);
        at(0, 3);
    }

    @Test
    public void optionsKeptOnConfirmRestoredOnBack() throws Exception {
        GameCanvas.effectsEnabled = GameCanvas.musicEnabled = GameCanvas.hintsEnabled = true;
        Keys.title(4);
        // Confirming the music switch stops the music, so currentMusic becomes -1.
        Keys.type(new int[] {-20, -5, -20});
        assertFalse(GameCanvas.musicEnabled);
        assertEquals(-1, GameCanvas.currentMusic);
        Keys.type(new int[] {-20, -6, -5, -6, -2});
        assertFalse(GameCanvas.effectsEnabled || GameCanvas.hintsEnabled);
        // Back undoes only the unconfirmed changes; the music stays off.
        Keys.press(-21);
        assertTrue(GameCanvas.effectsEnabled && GameCanvas.hintsEnabled);
        assertFalse(GameCanvas.musicEnabled);
        at(0, 4);
    }

    @Test
    public void difficulty() throws Exception {
        GameCanvas.hardUnlocked = false;
        GameCanvas.levelDifficulty = 0;
        Keys.title(5);
        // With the harder difficulty locked, confirming leaves the screen unchanged.
        Keys.type(new int[] {-20, -6, -20});
        at(4, 1);
        GameCanvas.hardUnlocked = true;
        Keys.press(-20);
        assertEquals(1, GameCanvas.levelDifficulty);
        at(0, 5);
    }

    @Test
    public void creditsSpeed() throws Exception {
        Keys.title(6);
        Keys.press(-20);
        assertEquals(14, GameCanvas.gameState);
        Keys.press(-6);
        assertEquals(2, GameCanvas.creditsSpeed);
        // back goes the other way round: 2, 1, 4; the credits never stop
        Keys.type(new int[] {-1, -1});
        assertEquals(4, GameCanvas.creditsSpeed);
        Keys.press(-21);
        assertEquals(6, GameCanvas.gameState);
        at(0, 6);
    }

    @Test
    public void exitQuestion() throws Exception {
        Keys.title(7);
        Keys.press(-20);
        at(8, 7);
        Keys.press(-21);
        at(0, 7);
    }
}
