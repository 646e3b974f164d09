/*
 * Calls the end-screen handlers directly on states set by hand, with keysHeld standing for the
 * player's keys, and checks each change of state.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The screens around the levels: the hint before the first one and the last level's end. */
public class EndScreenTest {

    static void call(String name) throws Exception {
        Emulator.call(name, new Class[0], new Object[0]);
    }

    @Test
    public void theLastLevelsEndLeadsBackToTheMenu() throws Exception {
        GameCanvas.gameState = 28;
        call("handleExtraLevelEnd");
        assertEquals(28, GameCanvas.gameState);
        GameCanvas.keysHeld = 1;
        // A held key (bit 1 here) moves on to state 29.
        call("handleExtraLevelEnd");
        assertEquals(29, GameCanvas.gameState);
        for (int frame = 0; frame < 60; frame++) {
            call("updateExtraLevelThanks");
        }
        assertEquals(29, GameCanvas.gameState);
        // The thanks screen lasts 60 frames; the 61st call leaves it for state 21, with loading
        // reset to step 0.
        call("updateExtraLevelThanks");
        assertEquals(21, GameCanvas.gameState);
        assertEquals(0, GameCanvas.loadStep);
    }

    @Test
    public void theFirstRunsHintGoesOnToLoading() throws Exception {
        GameCanvas.gameState = 24;
        call("handleFirstLevelHint");
        assertEquals(24, GameCanvas.gameState);
        GameCanvas.keysHeld = 0x4000;
        // Key bit 0x4000 takes the hint on to loading, state 10.
        call("handleFirstLevelHint");
        assertEquals(10, GameCanvas.gameState);
    }
}
