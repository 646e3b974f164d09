import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image container read from GameCanvas's current data stream: palettes of colours and modules
 * of colour indices, drawn in the palette chosen by palette.
 *
 * Stream layout (big-endian): kind byte, palette count byte, colours per palette byte, the
 * palettes as ARGB ints (alpha 0 is transparent), module count short, then per module its width
 * and height bytes (unsigned) and width * height colour index bytes, row by row.
 */
public class Animation {
    /** The ARGB buffer that images are built from, shared by every Animation. */
    public static int[] sharedFrames;
    /** The colours of the palette being built. */
    public static int[] sharedPalette;
    /** Per kind (0 images, 1 sprites, 2 map tiles, 3 font): 0 draws without cached images. */
    static int[] cacheLevels = new int[4];
    public int frameCount;
    public int palette;
    /** The kind this Animation belongs to. */
    public int kind;
    int[][] palettes;
    int[] widths;
    int[] heights;
    byte[][] pixels;
    Image[][] cache;

    public void read() throws Exception {
        kind = GameCanvas.readByte();
        int paletteCount = GameCanvas.readByte() & 0xff;
        int colours = GameCanvas.readByte() & 0xff;
        palettes = new int[paletteCount][colours];
        for (int p = 0; p < paletteCount; p++) {
            for (int c = 0; c < colours; c++) {
                palettes[p][c] = GameCanvas.readInt();
            }
        }
        frameCount = GameCanvas.readShort();
        widths = new int[frameCount];
        heights = new int[frameCount];
        pixels = new byte[frameCount][];
        for (int i = 0; i < frameCount; i++) {
            widths[i] = GameCanvas.readByte() & 0xff;
            heights[i] = GameCanvas.readByte() & 0xff;
            pixels[i] = new byte[widths[i] * heights[i]];
            GameCanvas.readBytes(pixels[i]);
        }
        cache = new Image[paletteCount][];
    }

    public void drawFrame(Graphics g, int module, int x, int y, int flags, int anchor) {
        if (module < 0 || module >= frameCount || widths[module] == 0 || heights[module] == 0) {
            return;
        }
        // flags 0..3 are the transforms of Graphics.drawRegion: 2 mirrors, 1 flips, 3 does both.
        g.drawRegion(image(palette, module), 0, 0, widths[module], heights[module], flags & 3, x, y, anchor);
    }

    public void setPalette(int palette) {
        this.palette = palette;
    }

    /** A new Image of module i in the palette. */
    public Image createImage(int palette, int i) {
        int[] colours = sharedPalette = palettes[palette % palettes.length];
        int size = widths[i] * heights[i];
        if (sharedFrames == null || sharedFrames.length < size) {
            sharedFrames = new int[size];
        }
        for (int p = 0; p < size; p++) {
            sharedFrames[p] = colours[pixels[i][p] & 0xff];
        }
        return Image.createRGBImage(sharedFrames, widths[i], heights[i], true);
    }

    /**
     * Builds the cached images of the palette (frame -1: every module) while the cache of this
     * kind is on; while it is off, drops them.
     */
    public void prepare(int palette, int frame) {
        palette %= palettes.length;
        if (cacheLevels[kind] == 0) {
            cache[palette] = null;
            return;
        }
        for (int i = frame < 0 ? 0 : frame; i < (frame < 0 ? frameCount : frame + 1); i++) {
            image(palette, i);
        }
    }

    private Image image(int palette, int i) {
        palette %= palettes.length;
        if (cacheLevels[kind] == 0) {
            return createImage(palette, i);
        }
        if (cache[palette] == null) {
            cache[palette] = new Image[frameCount];
        }
        if (cache[palette][i] == null) {
            cache[palette][i] = createImage(palette, i);
        }
        return cache[palette][i];
    }

    /** Turns the image cache of a kind on (level above 0) or off (0). */
    public static void setCache(int kind, int level) {
        cacheLevels[kind] = level;
    }
}
