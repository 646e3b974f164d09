/*
 * Starts the game headless in MicroEmulator and gives tests two helpers: reflective calls to
 * GameCanvas's static methods, and a poll that fails once a state is not reached in time.
 */
import static org.junit.Assert.fail;

import java.lang.reflect.Method;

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
        // The wait gives up silently after 10 s, which can leave GameCanvas.instance null.
        while (GameCanvas.instance == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
    }

    /** Runs one of GameCanvas's static methods, private ones too. */
    static Object call(String name, Class[] types, Object[] args) throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        // A null receiver works only for static methods.
        return m.invoke(null, args);
    }

    static void waitForState(int state, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // A state that is already current returns at once; the deadline is checked only while
        // waiting.
        while (GameCanvas.gameState != state) {
            if (System.currentTimeMillis() > end) {
                fail("state " + GameCanvas.gameState + ", not " + state);
            }
            Thread.sleep(5);
        }
    }
}
