import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaveTest {

    @Test
    public void progressAndOptionsOutliveARestart() throws Exception {
        Keys.startAtTitle();
        // As after results: four levels open, a best for level 2.
        GameCanvas.firstRun = false;
        GameCanvas.unlockedLevel = 4;
        GameCanvas.bestTotals[1] = 1234;
        GameCanvas.bestCoins[1] = 7;
        GameCanvas.hardUnlocked = true;
        // Hints off and the second difficulty, each confirmed: both save.
        Keys.title(4);
        Keys.type(new int[] {-20, -6, -6, -5, -20});
        Keys.title(5);
        Keys.type(new int[] {-20, -6, -20});
        // Forgotten until the intro reads the record store again.
        GameCanvas.hintsEnabled = true;
        GameCanvas.levelDifficulty = 0;
        GameCanvas.unlockedLevel = 1;
        GameCanvas.bestTotals = null;
        GameCanvas.firstRun = true;
        GameCanvas.changeState(13);
        Keys.press(-20);
        assertFalse(GameCanvas.hintsEnabled);
        assertEquals(1, GameCanvas.levelDifficulty);
        assertEquals(4, GameCanvas.unlockedLevel);
        assertEquals(1234, GameCanvas.bestTotals[1]);
        assertEquals(7, GameCanvas.bestCoins[1]);
        assertFalse(GameCanvas.firstRun);
        assertTrue(GameCanvas.hardUnlocked);
    }
}
