import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The script rules, driven through GameCanvas's static state as run() does in state 25. */
public class ScriptTest {

    static void call(String name, int arg) throws Exception {
        Emulator.call(name, new Class[] {int.class}, new Object[] {new Integer(arg)});
    }

    /** One frame of state 25. */
    static void step() throws Exception {
        Emulator.call("runScriptStep", new Class[0], new Object[0]);
    }

    @Before
    public void inAScript() {
        GameCanvas.player = new Ball();
        GameCanvas.gameState = 25;
        GameCanvas.clearKeys();
    }

    @Test
    public void aWaitHoldsTheScriptForItsFrames() throws Exception {
        // Script 2: banner 73, wait 8 frames, banner 74, wait for 5 or select, setCameraLocked(false).
        call("startScript", 2);
        step();
        assertEquals(73, GameCanvas.bannerIndex[0]);
        step();
        // The banner's 30 frames are over (drawBanners sets firstTime): the wait starts.
        GameCanvas.firstTime = true;
        step();
        step();
        for (int frame = 0; frame < 8; frame++) {
            step();
            assertEquals(73, GameCanvas.bannerIndex[0]);
        }
        step();
        assertEquals(74, GameCanvas.bannerIndex[0]);
    }

    @Test
    public void aKeyChoosesTheControlsAndItsText() throws Exception {
        // Script 0: hint 59 until a key of keyMasks[0], 16 frames, the choice, its banner, banner 63.
        call("startScript", 0);
        step();
        assertTrue(GameCanvas.overlayShown);
        assertEquals(59, GameCanvas.overlayMode);
        step();
        GameCanvas.keysHeld = 4; // key 2
        step();
        for (int frame = 0; frame < 19; frame++) {
            step();
        }
        assertFalse(GameCanvas.overlayShown);
        assertEquals(1, GameCanvas.steeringMode);
        assertEquals(61, GameCanvas.bannerIndex[0]);
    }

    @Test
    public void theEndOfAScriptGoesBackToPlay() throws Exception {
        // Script 5: hint 71 until 5 or select, then the end.
        call("startScript", 5);
        step();
        step();
        assertEquals(25, GameCanvas.gameState);
        GameCanvas.keysHeld = 0x4000;
        step();
        assertEquals(25, GameCanvas.gameState);
        step();
        assertEquals(2, GameCanvas.gameState);
        assertFalse(GameCanvas.overlayShown);
    }
}
