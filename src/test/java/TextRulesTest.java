import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of countLines and drawWrappedText, with the font of /b1.bin's chunk 0. */
public class TextRulesTest {

    @BeforeClass
    public static void loadFont() throws Exception {
        // Images need MicroEmulator's device; the game is then held (hidden) before it loads or
        // draws any text, so only these tests use the font.
        Emulator.start();
        Emulator.waitForState(35, 10000);
        GameCanvas.hidden = true;
        Thread.sleep(200);
        DataInputStream in = new DataInputStream(TextRulesTest.class.getResourceAsStream("/b1.bin"));
        in.skipBytes(in.readShort() * 4);
        GameCanvas.setDataStream(in);
        GameCanvas.fontAnimation = new Animation();
        GameCanvas.fontAnimation.read();
        GameCanvas.setDataStream(null);
    }

    /** The columns holding ink of colour 3, drawn at y 20 in a blank image. */
    private static int[] inkColumns(String text, int x, int align, int lines) {
        Image image = Image.createImage(128, 60);
        GameCanvas.drawWrappedText(image.getGraphics(), text, 0, x, 20, align, lines, 20, true, 1, 3);
        int[] rgb = new int[128 * 60];
        image.getRGB(rgb, 0, 128, 0, 0, 128, 60);
        int ink = GameCanvas.fontAnimation.palettes[3][1];
        int[] found = {128, -1, 0};
        for (int i = 0; i < rgb.length; i++) {
            if (rgb[i] == ink) {
                found[0] = Math.min(found[0], i % 128);
                found[1] = Math.max(found[1], i % 128);
                found[2] = Math.max(found[2], i / 128);
            }
        }
        return found;
    }

    @Test
    public void aBarBreaksALineAndWrappingBreaksAtSpacesOrCutsAWordTooWide() {
        assertEquals(2, GameCanvas.countLines("ON|OFF", 0, 0, false));
        assertEquals(1, GameCanvas.countLines("ON OFF", 0, 0, false));
        // Ten Ws are 60 pixels and a space 4: two words fit the screen, three do not, and the
        // 20 pixels the credits keep free leave room for one.
        String words = "WWWWWWWWWW WWWWWWWWWW";
        assertEquals(1, GameCanvas.countLines(words, 0, 0, true));
        assertEquals(2, GameCanvas.countLines(words, 0, 20, true));
        assertEquals(2, GameCanvas.countLines(words + " WWWWWWWWWW", 0, 0, true));
        assertEquals(1, GameCanvas.countLines(words + " WWWWWWWWWW", 0, 0, false));
        // A word wider than the screen is cut where it stops fitting; no line leaves the screen.
        String word = "WWWWWWWWWWWWWWWWWWWWWWWWWWWWWW";
        assertEquals(2, GameCanvas.countLines(word, 0, 0, true));
        int[] cut = inkColumns(word, 64, 1, 2);
        assertTrue(cut[0] >= 0 && cut[1] < 128);
        assertTrue("second line drawn 20 pixels lower", cut[2] > 30);
        assertTrue("one line only", inkColumns("ON|OFF", 64, 1, 1)[2] < 30);
    }

    @Test
    public void aLineStartsAtXIsCentredOnItOrEndsAtIt() {
        assertEquals(10, inkColumns("HELLO", 10, 4, 1)[0]);
        int width = GameCanvas.textWidth;
        assertEquals(64 - width / 2, inkColumns("HELLO", 64, 1, 1)[0]);
        int[] right = inkColumns("HELLO", 100, 8, 1);
        assertEquals(100 - width, right[0]);
        assertTrue(right[1] < 100);
    }
}
