import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;

import org.junit.Test;

public class SoundTest {

    @Test
    public void playersOnlyWhileSwitchedOn() throws Exception {
        Keys.startAtIntro();
        // Sound on at the intro: the title music (id 11, /t.mid) is made and started.
        Keys.press(-20);
        assertEquals(11, GameCanvas.currentMusic);
        assertEquals(400, GameCanvas.players[11].getState());
        // Played again once it has ended (its player stopped, as at its end): made anew, started.
        GameCanvas.players[11].stop();
        GameCanvas.playSound(11);
        assertEquals(11, GameCanvas.currentMusic);
        assertEquals(400, GameCanvas.players[11].getState());
        // An effect: its WAV player is made where Java Sound has a line (no sound device: none).
        GameCanvas.playSound(2);
        assertEquals(2, GameCanvas.currentSfx);
        boolean line = AudioSystem.isLineSupported(new DataLine.Info(Clip.class, new AudioFormat(8000, 16, 1, true, false)));
        assertEquals(line, GameCanvas.players[2] != null);
        // Switched off: no player, the channels left alone.
        GameCanvas.effectsEnabled = false;
        GameCanvas.musicEnabled = false;
        GameCanvas.playSound(5);
        GameCanvas.playSound(9);
        assertNull(GameCanvas.players[5]);
        assertNull(GameCanvas.players[9]);
        assertEquals(2, GameCanvas.currentSfx);
        assertEquals(11, GameCanvas.currentMusic);
    }
}
