/*
 * Drives the level-end effects by calling GameCanvas's private spawn and update methods directly.
 * It runs with 30 fresh slots and sequence tables made by the test, and reads each slot's fields
 * through getSlotValue.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;

/** The level-end effects: trails (slot type 4) and the explosion (slot type 3). */
public class EffectSlotTest {

    @Before
    public void slotsAndASequence() {
        // Fresh slots before each test, so each spawn lands in slot 0.
        GameCanvas.allocSlots(30);
        // Every sequence of sets 0..17 has two frames of two ticks.
        GameCanvas.sequenceLengths = new byte[18][];
        GameCanvas.sequenceData = new byte[18][][];
        // 18 sets of 32 sequences cover the set and sequence numbers the spawns use.
        for (int set = 0; set < 18; set++) {
            GameCanvas.sequenceLengths[set] = new byte[32];
            GameCanvas.sequenceData[set] = new byte[32][];
            for (int seq = 0; seq < 32; seq++) {
                GameCanvas.sequenceLengths[set][seq] = 2;
                GameCanvas.sequenceData[set][seq] = new byte[] {0, 2, 1, 2};
            }
        }
    }

    static void tick() throws Exception {
        Emulator.call("updateSlots", new Class[0], new Object[0]);
    }

    @Test
    public void aTrailFliesToItsTargetAndIsFreedThere() throws Exception {
        int[] from = {0, 0, 256};
        int[] to = {2560, -1280, 0};
        Emulator.call("spawnTrail", new Class[] {int[].class, int[].class, int.class, int.class, int.class, boolean.class},
                new Object[] {from, to, new Integer(2), new Integer(1), new Integer(0), Boolean.FALSE});
        // Field 0 holds the slot type, and 4 marks a trail.
        assertEquals(4, GameCanvas.getSlotValue(0, 0));
        assertEquals(0, GameCanvas.getSlotValue(0, 12));
        for (int t = 0; t < 5; t++) {
            tick();
        }
        // After 5 of its 10 ticks the trail is halfway: 2560 / 2 = 1280 and -1280 / 2 = -640.
        assertEquals(1280, GameCanvas.getSlotValue(0, 1));
        assertEquals(-640, GameCanvas.getSlotValue(0, 2));
        for (int t = 0; t < 4; t++) {
            tick();
        }
        assertEquals(1, GameCanvas.liveSlots);
        // The tenth tick frees the slot, and its data is set to null too.
        tick();
        assertEquals(0, GameCanvas.liveSlots);
        assertNull(GameCanvas.slotData[0]);
    }

    @Test
    public void anExplosionSpreadsUntilItsSequenceEnds() throws Exception {
        Emulator.call("spawnExplosion", new Class[] {int[].class, int.class, int.class},
                new Object[] {new int[] {5000, 6000, 0}, new Integer(31), new Integer(2)});
        assertEquals(3, GameCanvas.getSlotValue(0, 0));
        // Field 6 keeps the sequence number passed in, 31.
        assertEquals(31, GameCanvas.getSlotValue(0, 6));
        // Two frames of two ticks: the sequence wraps on the fourth tick, the slot goes on the next.
        for (int t = 0; t < 4; t++) {
            tick();
            assertEquals(1, GameCanvas.liveSlots);
        }
        assertEquals(4, GameCanvas.getSlotValue(0, 4));
        tick();
        assertEquals(0, GameCanvas.liveSlots);
    }
}
