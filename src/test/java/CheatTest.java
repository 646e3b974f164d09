/*
 * Types each cheat code on the credits screen, reached from title row 6, and checks its effect:
 * levels unlocked, the frame counter, cycling colours and fast play. Then, back at the title, five
 * presses of key -1 must stop at row 1, which opens menu screen 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CheatTest {

    @Test
    public void cheatCodes() throws Exception {
        Keys.startAtTitle();
        // Typed on the credits, where the digits move nothing.
        Keys.title(6);
        Keys.press(-20);
        assertEquals(14, GameCanvas.gameState);
        Keys.type(new int[] {35, 49, 51, 55, 57, 48});
        assertEquals(10, GameCanvas.unlockedLevel);
        assertFalse(GameCanvas.firstRun);
        Keys.type(new int[] {35, 49, 51, 53, 55, 48});
        assertTrue(GameCanvas.showFps);
        Keys.type(new int[] {35, 51, 57, 57, 49, 48});
        int hue = GameCanvas.colorValues[0];
        Thread.sleep(200);
        // The colour cheat keeps changing colorValues[0], so within 200 ms it must differ from the
        // value read.
        assertTrue(GameCanvas.colorValues[0] != hue);
        Keys.type(new int[] {35, 54, 49, 49, 51, 48});
        assertTrue(GameCanvas.fastForward);
        Thread.sleep(300);
        assertTrue(GameCanvas.avgFps > 25);
        // Row 1 is no longer skipped.
        Keys.press(-21);
        assertEquals(6, GameCanvas.gameState);
        Keys.type(new int[] {-1, -1, -1, -1, -1});
        assertEquals(1, GameCanvas.menuRow);
        Keys.press(-20);
        assertEquals(2, GameCanvas.menuScreen);
    }
}
