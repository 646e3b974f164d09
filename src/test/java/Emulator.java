import static org.junit.Assert.fail;

/**
 * Starts the MIDlet in MicroEmulator without a window, as the README's run command does with one.
 */
final class Emulator {

    private Emulator() {
    }

    static void start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {
            "--rms", "memory", "--appclassloader", "system", "--device", "device/device.xml",
            "GloftTRMA", "--propertiesjad", "src/main/jad/GloftTRMA.jad"
        });
        long end = System.currentTimeMillis() + 10000;
        while (GameCanvas.instance == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
    }

    static void waitForState(int state, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (GameCanvas.gameState != state) {
            if (System.currentTimeMillis() > end) {
                fail("state " + GameCanvas.gameState + ", not " + state);
            }
            Thread.sleep(5);
        }
    }
}
