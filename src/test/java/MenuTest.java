import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The title menu's rows. Keys: up -1, down -6, left -2, right -5, select -20, back -21. */
public class MenuTest {

    @BeforeClass
    public static void start() throws Exception {
        Keys.startAtTitle();
    }

    /** The level starts loading (state 10); then, after the loop's next pass, the title again. */
    private static void started(int level) throws Exception {
        Emulator.waitForState(10, 2000);
        assertEquals(level, GameCanvas.levelNumber);
        Thread.sleep(200);
        Keys.title(0);
    }

    @Test
    public void theIntroLeadsPastTheSplashToTheTitleWhereAFirstRunSkipsRowOne() throws Exception {
        GameCanvas.changeState(13);
        Keys.press(-21);
        assertEquals(6, GameCanvas.gameState);
        assertEquals(5, GameCanvas.bonusLimit);
        assertFalse(GameCanvas.endingMode || GameCanvas.endingDone);
        Keys.press(-6);
        assertEquals(0, GameCanvas.bonusLimit);
        assertEquals(0, GameCanvas.idleTimer);
        Keys.press(-6);
        assertEquals(2, GameCanvas.idleTimer);
        Keys.press(-1);
        assertEquals(0, GameCanvas.idleTimer);
    }

    @Test
    public void aNewGameAsksTheDifficultyFirstAndOtherwiseDeletesTheSave() throws Exception {
        GameCanvas.firstRun = false;
        GameCanvas.textX = 5;
        Keys.title(0);
        Keys.press(-20);
        assertEquals(8, GameCanvas.bonusLimit);
        Keys.press(-20);
        assertTrue(GameCanvas.firstRun);
        assertEquals(1, GameCanvas.textX);
        assertEquals(4, GameCanvas.bonusLimit);
        Keys.press(-20);
        assertEquals(24, GameCanvas.gameState);
        assertEquals(1, GameCanvas.levelNumber);
        assertEquals(0, GameCanvas.levelDifficulty);
    }

    @Test
    public void theLevelListShowsTheUnlockedLevelsInPagesOfThree() throws Exception {
        GameCanvas.firstRun = false;
        GameCanvas.textX = 7;
        GameCanvas.textY = 5;
        Keys.title(1);
        Keys.press(-20);
        assertEquals(2, GameCanvas.bonusLimit);
        assertEquals(1, GameCanvas.bonusStep);
        assertEquals(1, GameCanvas.idleTimer);
        Keys.press(-5);
        Keys.press(-6);
        // Page 3 holds level 7 alone: the locked 8 and 9 are not there.
        assertEquals(2, GameCanvas.bonusStep);
        assertEquals(0, GameCanvas.idleTimer);
        Keys.press(-5);
        Keys.press(-6);
        Keys.press(-20);
        started(2);
    }

    @Test
    public void theExtraLevelStarts() throws Exception {
        Keys.title(2);
        Keys.press(-20);
        started(11);
    }

    @Test
    public void theHelpPagesTurnAndTheirLastChoosesTheControls() throws Exception {
        GameCanvas.mode = 0;
        Keys.title(3);
        Keys.press(-20);
        assertEquals(1, GameCanvas.bonusLimit);
        Keys.press(-2);
        assertEquals(4, GameCanvas.bonusTotal);
        Keys.press(-5);
        Keys.press(-5);
        assertEquals(1, GameCanvas.bonusTotal);
        Keys.press(-6);
        Keys.press(-20);
        assertEquals(1, GameCanvas.mode);
        assertEquals(0, GameCanvas.bonusLimit);
        assertEquals(3, GameCanvas.idleTimer);
    }

    @Test
    public void optionsAreKeptOnConfirmAndRestoredOnBack() throws Exception {
        GameCanvas.endingMode = GameCanvas.endingDone = GameCanvas.musicEnabled = true;
        Keys.title(4);
        Keys.press(-20);
        Keys.press(-5);
        Keys.press(-20);
        assertFalse(GameCanvas.endingDone);
        assertEquals(-1, GameCanvas.currentMusic);
        assertEquals(4, GameCanvas.idleTimer);
        Keys.press(-20);
        Keys.press(-6);
        Keys.press(-5);
        Keys.press(-6);
        Keys.press(-2);
        assertFalse(GameCanvas.endingMode || GameCanvas.musicEnabled);
        Keys.press(-21);
        assertTrue(GameCanvas.endingMode && GameCanvas.musicEnabled);
        assertFalse(GameCanvas.endingDone);
        assertEquals(0, GameCanvas.bonusLimit);
    }

    @Test
    public void theSecondDifficultyWaitsForTheEnding() throws Exception {
        GameCanvas.canContinue = false;
        GameCanvas.levelDifficulty = 0;
        Keys.title(5);
        Keys.press(-20);
        Keys.press(-6);
        Keys.press(-20);
        assertEquals(4, GameCanvas.bonusLimit);
        GameCanvas.canContinue = true;
        Keys.press(-20);
        assertEquals(1, GameCanvas.levelDifficulty);
        assertEquals(0, GameCanvas.bonusLimit);
        assertEquals(5, GameCanvas.idleTimer);
    }

    @Test
    public void theCreditsScrollAtTheChosenSpeed() throws Exception {
        Keys.title(6);
        Keys.press(-20);
        assertEquals(14, GameCanvas.gameState);
        Keys.press(-6);
        assertEquals(2, GameCanvas.level);
        Keys.press(-1);
        Keys.press(-1);
        assertEquals(0, GameCanvas.level);
        Keys.press(-21);
        assertEquals(6, GameCanvas.gameState);
        assertEquals(6, GameCanvas.idleTimer);
    }

    @Test
    public void exitAsksFirst() throws Exception {
        Keys.title(7);
        Keys.press(-20);
        assertEquals(8, GameCanvas.bonusLimit);
        Keys.press(-21);
        assertEquals(0, GameCanvas.bonusLimit);
        assertEquals(7, GameCanvas.idleTimer);
    }
}
