import static org.junit.Assert.assertEquals;

/** Plays levels in the started MIDlet: opens one as the level list's confirm does, steers by keys. */
final class Levels {

    private Levels() {
    }

    /** From the intro (state 13) past the splash, with the save read, as a key press does. */
    static void start() throws Exception {
        Emulator.start();
        Emulator.waitForState(13, 60000);
        GameCanvas.instance.keyPressed(-21);
        Emulator.waitForState(6, 5000);
        GameCanvas.instance.keyReleased(-21);
    }

    /** What updateLevels does on confirm, then loading (10, 9) and the ready widget (15) into play. */
    static void open(int level) throws Exception {
        GameCanvas.chosenIndex = level - 1;
        GameCanvas.levelNumber = level;
        GameCanvas.changeState(10);
        Emulator.waitForState(15, 20000);
        Emulator.waitForState(2, 10000);
        assertEquals(level, GameCanvas.levelNumber);
    }

    /** The world point of a tile's centre on the level's map. */
    static int[] tile(int x, int y) {
        return GameCanvas.cornerPoint(0, x, y, 4);
    }

    /**
     * Steers with the diagonal keys ('9' +x, '1' -x, '7' +y, '3' -y: the world's axes on the
     * screen) toward the point, until it is near, the ball stops rolling free (a fall) or the
     * state leaves play.
     */
    static void steerTo(int[] point, int near) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (GameCanvas.gameState == 2 && GameCanvas.player.state == 2 && System.currentTimeMillis() < end) {
            int[] p = GameCanvas.player.position;
            int dx = point[0] - p[0];
            int dy = point[1] - p[1];
            if (Math.abs(dx) < near && Math.abs(dy) < near) {
                return;
            }
            int key = Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? '9' : '1') : (dy > 0 ? '7' : '3');
            GameCanvas.instance.keyPressed(key);
            Thread.sleep(60);
            GameCanvas.instance.keyReleased(key);
        }
    }
}
