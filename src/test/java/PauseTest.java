import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {

    private static void paused() {
        assertEquals(7, GameCanvas.gameState);
        assertEquals(3, GameCanvas.menuScreen);
    }

    @Test
    public void pauseMenu() throws Exception {
        Keys.startAtTitle();
        // In play (state 2, no level loaded: hidden until the key is down), the right soft key.
        GameCanvas.instance.hideNotify();
        GameCanvas.changeState(2);
        GameCanvas.instance.keyPressed(-22);
        GameCanvas.hidden = false;
        Emulator.waitForState(7, 2000);
        GameCanvas.instance.keyReleased(-22);
        paused();
        // Help and options come back; restart asks first.
        Keys.type(new int[] {-6, -20, -21});
        paused();
        Keys.type(new int[] {-6, -6, -20, -21});
        paused();
        Keys.type(new int[] {-6, -6, -6, -20});
        assertEquals(8, GameCanvas.menuScreen);
        Keys.press(-21);
        paused();
        // Resume; hidden and shown again, play pauses.
        Keys.press(-21);
        assertEquals(2, GameCanvas.gameState);
        GameCanvas.instance.hideNotify();
        Thread.sleep(200);
        Keys.loop();
        GameCanvas.instance.showNotify();
        paused();
        // Main menu: it loads again (state 21).
        Keys.type(new int[] {-1, -1, -20, -20});
        assertEquals(21, GameCanvas.gameState);
        Keys.waitForScreen(6, 0);
        // Exit, after its question: the loop ends.
        Keys.title(7);
        Keys.type(new int[] {-20, -20});
        assertTrue(GameCanvas.instance.stopRequested);
    }
}
