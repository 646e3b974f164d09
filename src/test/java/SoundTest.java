import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;

import org.junit.Test;

public class SoundTest {

    @Test
    public void theMusicAndAnEffectGetPlayersOnlyWhileTheirOptionIsOn() throws Exception {
        Keys.startAtIntro();
        // Sound on at the intro: the title music (id 11, /t.mid) is made and started.
        Keys.press(-20);
        assertEquals(11, GameCanvas.currentMusic);
        assertEquals(400, GameCanvas.players[11].getState());
        // An effect takes the one effect channel; MicroEmulator makes its WAV player where Java
        // Sound has a line for it (a machine with no sound device has none).
        GameCanvas.playSound(2);
        assertEquals(2, GameCanvas.currentSfx);
        boolean line = AudioSystem.isLineSupported(new DataLine.Info(Clip.class, new AudioFormat(8000, 16, 1, true, false)));
        assertEquals(line, GameCanvas.players[2] != null);
        // Effects and music switched off: no player is made and the channels are left alone.
        GameCanvas.endingMode = false;
        GameCanvas.endingDone = false;
        GameCanvas.playSound(5);
        GameCanvas.playSound(9);
        assertNull(GameCanvas.players[5]);
        assertNull(GameCanvas.players[9]);
        assertEquals(2, GameCanvas.currentSfx);
        assertEquals(11, GameCanvas.currentMusic);
    }
}
