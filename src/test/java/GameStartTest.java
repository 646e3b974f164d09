/*
 * Starts the MIDlet, which opens on state 34 and must reach 35 within ten seconds.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameStartTest {

    @Test
    public void theFirstLogoLeadsToTheSecond() throws Exception {
        Emulator.start();
        assertEquals(34, GameCanvas.gameState);
        Emulator.waitForState(35, 10000);
    }
}
