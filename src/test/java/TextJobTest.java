import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The game's texts drawn in the font: the question at the start, and the credits' version. */
public class TextJobTest {

    private static int[] rows(Image image, int top, int height) {
        int[] rgb = new int[128 * height];
        image.getRGB(rgb, 0, 128, 0, top, 128, height);
        return rgb;
    }

    private static Image screen() {
        Image image = Image.createImage(128, 149);
        GameCanvas.instance.paint(image.getGraphics());
        return image;
    }

    private static void press(int code) throws InterruptedException {
        GameCanvas.instance.keyPressed(code);
        Thread.sleep(150);
        GameCanvas.instance.keyReleased(code);
        Thread.sleep(250);
    }

    @Test
    public void theSoundQuestionAndTheCreditsVersionAreDrawnInTheFont() throws Exception {
        Emulator.start();
        Emulator.waitForState(13, 60000);
        // "ENABLE SOUND?" in white, centred on the hint's row
        int[] hint = rows(screen(), 60, 30);
        int left = 128, right = -1;
        for (int i = 0; i < hint.length; i++) {
            if ((hint[i] & 0xffffff) == 0xffffff) {
                left = Math.min(left, i % 128);
                right = Math.max(right, i % 128);
            }
        }
        assertTrue(left + "-" + right, right - left > 60 && Math.abs(left + right - 128) <= 2);

        // No sound, a key at the splash, then title row 6 (row 1 is skipped on a first run).
        press(-21);
        press(-20);
        for (int i = 0; i < 5; i++) {
            press(-6);
        }
        press(-20);
        Emulator.waitForState(14, 5000);
        assertTrue(GameCanvas.creditsText.indexOf("\u7248\u672c\u53f71.0.0|") > 0);
        // The scroll stopped where the version line's bottom is at y 89: it is the jad's
        // MIDlet-Version, the label before it being no glyph of the font.
        GameCanvas.creditsSpeed = 0;
        GameCanvas.blinkPhase = 180;
        Thread.sleep(200);
        Image expected = Image.createImage(128, 149);
        Graphics g = expected.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 128, 149);
        GameCanvas.drawWrappedText(g, "1.0.0", 0, 64, 89, 1, 1, 20, false, 0, 0);
        assertArrayEquals(rows(expected, 70, 20), rows(screen(), 70, 20));
    }
}
