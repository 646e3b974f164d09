import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelPlayTest {

    @Test
    public void aLevelIsPlayedByKeysToItsResultsAndOpensTheNext() throws Exception {
        Keys.startAtTitle();
        // a game saved with levels 1 and 2 open, level 1 played last: the title's row 1 opens the
        // level list there, and the row below is level 2
        GameCanvas.firstRun = false;
        GameCanvas.unlockedLevel = 2;
        GameCanvas.lastPlayedLevel = 1;
        Keys.title(1);
        Keys.press(-20);
        Keys.press(-6);
        Keys.press(-20);
        Emulator.waitForState(15, 20000);
        Emulator.waitForState(2, 10000);
        assertEquals(2, GameCanvas.levelNumber);
        // the coins of the first row, then the goal: the ball rolls to its centre (state 3), the
        // counts drain into the actor, which explodes, and the results follow (state 12)
        Levels.steerTo(Levels.tile(7, 1), 64);
        assertEquals(3, GameCanvas.player.coinsCollected);
        assertEquals(3, GameCanvas.player.coins);
        Levels.steerTo(Levels.tile(3, 5), 64);
        Emulator.waitForState(3, 5000);
        Emulator.waitForState(12, 20000);
        assertEquals(3, GameCanvas.actor.state);
        assertEquals(3, GameCanvas.player.coinsCollected);
        assertTrue(GameCanvas.bestTotals[1] >= 300);
        assertEquals(3, GameCanvas.bestCoins[1]);
        // the next level is open, and select goes on to it
        assertTrue(GameCanvas.unlockedLevel >= 3);
        GameCanvas.instance.keyPressed(-20);
        Emulator.waitForState(15, 20000);
        GameCanvas.instance.keyReleased(-20);
        assertEquals(3, GameCanvas.levelNumber);
    }
}
