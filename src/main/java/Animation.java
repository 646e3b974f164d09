import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image container read from the current data stream.
 */
public class Animation {
    public static Object sharedFrames;
    public static Object sharedPalette;
    public int frameCount;
    public int imageCount;
    public int mode;
    public int x;

    public void read() throws Exception {
    }

    public void load() throws Exception {
    }

    public void reset() throws Exception {
    }

    public void draw(Graphics g, int module, int x, int y, int flags, int anchor) {
    }

    public void drawFrame(Graphics g, int module, int x, int y, int flags, int anchor) {
    }

    public void play(int palette) {
    }

    public void select(int palette) {
    }

    public void setMode(int palette) {
    }

    public void setAnim(int palette) {
    }

    public Image createImage(int palette, int i) {
        return null;
    }

    public Image createFrame(int palette, int i) {
        return null;
    }

    public Image getImage(int palette, int i) {
        return null;
    }

    public void prepare(int palette, int frame) {
    }

    public void reset(int palette, int frame) {
    }

    public void setFrame(int palette, int frame) {
    }

    public static void setCache(int kind, int level) {
    }

    public static void configure(int kind, int level) {
    }
}
