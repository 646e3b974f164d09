import static org.junit.Assert.assertEquals;

/** The game brought to a screen, and keys pressed as a player does: held until the loop reads them. */
final class Keys {

    private Keys() {
    }

    /** Starts the MIDlet and waits for loading to end: the intro's sound question. */
    static void startAtIntro() throws Exception {
        Emulator.start();
        Emulator.waitForState(13, 30000);
    }

    /** Sound on at the intro, then past the splash to the title menu. */
    static void startAtTitle() throws Exception {
        startAtIntro();
        type(new int[] {-20, -20});
        assertEquals(0, GameCanvas.menuScreen);
    }

    /** The title menu at the row, as leaving a screen for it puts it. */
    static void title(int row) {
        GameCanvas.changeState(6);
        GameCanvas.titleScroll = 0;
        GameCanvas.menuRow = row;
        GameCanvas.menuScreen = 0;
        loop();
    }

    /** Starts the loop again where play with no level loaded ended it. */
    static void loop() {
        if (GameCanvas.instance.stopRequested) {
            GameCanvas.instance.stopRequested = false;
            GameCanvas.instance.nextLevel();
        }
    }

    /** Waits for the state, then for its menu screen, which the game sets after the state. */
    static void waitForScreen(int state, int screen) throws Exception {
        Emulator.waitForState(state, 10000);
        long end = System.currentTimeMillis() + 3000;
        while (GameCanvas.menuScreen != screen && System.currentTimeMillis() < end) {
            Thread.sleep(2);
        }
        assertEquals(screen, GameCanvas.menuScreen);
    }

    /** Each key held until the menus clear it; the title's row animation is waited out. */
    static void type(int[] codes) throws Exception {
        for (int i = 0; i < codes.length; i++) {
            GameCanvas.instance.keyPressed(codes[i]);
            long end = System.currentTimeMillis() + 10000;
            while (GameCanvas.keysHeld != 0 && System.currentTimeMillis() < end) {
                Thread.sleep(2);
            }
            GameCanvas.instance.keyReleased(codes[i]);
            while (GameCanvas.titleScroll != 0 && System.currentTimeMillis() < end) {
                Thread.sleep(2);
            }
        }
    }

    static void press(int code) throws Exception {
        type(new int[] {code});
    }
}
