import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;

/**
 * The game started in MicroEmulator and brought to a screen, and keys pressed on its phone the
 * way a player does: each key is held until the game's loop has read it.
 */
final class Keys {

    private Keys() {
    }

    /** Starts the MIDlet and waits for the end of loading: the sound question of the intro. */
    static void startAtIntro() throws Exception {
        // Loading reads the art (/b1.bin, /a.bin); without it the game stays in state 5.
        assumeTrue(GameCanvas.class.getResource("/b1.bin") != null);
        Emulator.start();
        Emulator.waitForState(13, 30000);
    }

    /** From the intro with the sound on, past the splash to the title menu. */
    static void startAtTitle() throws Exception {
        startAtIntro();
        press(-20);
        press(-20);
        assertEquals(0, GameCanvas.bonusLimit);
    }

    /**
     * Puts the game on the title menu at the row, as leaving a screen for it does.
     */
    static void title(int row) {
        loop();
        GameCanvas.changeState(6);
        GameCanvas.menuIndex = 0;
        GameCanvas.idleTimer = row;
        GameCanvas.bonusLimit = 0;
    }

    /** Starts the loop again if a level's loading or play ended it (the levels are another part). */
    static void loop() {
        if (GameCanvas.instance.running) {
            GameCanvas.instance.running = false;
            GameCanvas.instance.nextLevel();
        }
    }

    /** Holds the key until the loop has read and cleared it; waits out the title's row animation. */
    static void press(int code) throws Exception {
        GameCanvas.instance.keyPressed(code);
        long end = System.currentTimeMillis() + 3000;
        while (GameCanvas.ballsLeft != 0 && System.currentTimeMillis() < end) {
            Thread.sleep(2);
        }
        GameCanvas.instance.keyReleased(code);
        while (GameCanvas.menuIndex != 0 && System.currentTimeMillis() < end) {
            Thread.sleep(2);
        }
    }

    /** Waits for the state and its menu screen, which the game sets after the state. */
    static void waitForScreen(int state, int screen) throws Exception {
        Emulator.waitForState(state, 10000);
        long end = System.currentTimeMillis() + 3000;
        while (GameCanvas.bonusLimit != screen && System.currentTimeMillis() < end) {
            Thread.sleep(2);
        }
        assertEquals(screen, GameCanvas.bonusLimit);
    }

    static void type(int[] codes) throws Exception {
        for (int i = 0; i < codes.length; i++) {
            press(codes[i]);
        }
    }
}
