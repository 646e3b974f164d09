import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Level 1's opening and first lesson, and the ending, played in the started MIDlet. */
public class CutsceneLessonTest {

    @BeforeClass
    public static void start() throws Exception {
        Levels.start();
    }

    static void load(int level) {
        GameCanvas.chosenIndex = level - 1;
        GameCanvas.levelNumber = level;
        GameCanvas.changeState(10);
    }

    @Test
    public void theOpeningLeadsToPlayAndATriggerPlaysItsLessonThrough() throws Exception {
        load(1);
        Emulator.waitForState(33, 20000);
        for (int row = 0; row < 5; row++) {
            Keys.press(-20);
        }
        Emulator.waitForState(2, 10000);
        assertTrue(GameCanvas.openingSeen);
        // Trigger a starts script 0: hint 59 until 2, 3 or 6; key 2 chooses steering mode 1,
        // told by banner 61, then banner 63, and play goes on.
        GameCanvas.steeringMode = 0;
        Levels.steerTo(Levels.tile(3, 1), 64);
        Emulator.waitForState(25, 5000);
        Thread.sleep(200);
        assertEquals(59, GameCanvas.overlayMode);
        Keys.press('2');
        Emulator.waitForState(2, 10000);
        assertEquals(1, GameCanvas.steeringMode);
        assertEquals(63, GameCanvas.bannerIndex[0]);
    }

    @Test
    public void theEndingLeadsToTheCredits() throws Exception {
        Keys.loop();
        load(10);
        Emulator.waitForState(33, 20000);
        assertEquals(GameCanvas.cutsceneData.length - 2, GameCanvas.cutsceneStep);
        Keys.press(-20);
        Emulator.waitForState(14, 5000);
    }
}
