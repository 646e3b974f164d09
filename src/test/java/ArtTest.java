/*
 * Checks how the art is loaded and drawn. Once the MIDlet has finished loading, it inspects the
 * chunks and sets left in GameCanvas and re-reads and skips set 0's chunk through a stream that
 * trickles bytes. It also builds small Animation objects from written bytes to test palettes and
 * the per-kind cache. The builders point GameCanvas's shared data stream at their bytes and set it
 * back to null afterwards.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class ArtTest {

    static final int[] COLOURS = {0xff0000, 0x00ff00, 0x0000ff};

    @BeforeClass
    public static void loadTheGame() throws Exception {
        Emulator.start();
        // State 13, the intro's sound question, follows the end of loading; up to a minute is
        // allowed for it.
        Emulator.waitForState(13, 60000);
    }

    @Test
    public void loadingReadsTheChunksAndEveryAnimationSet() {
        // each chunk is read from where the one before it ended; updateLoading's spreading of
        // the bar stops before the last chunk, a level chunk that every level loads again
        for (int i = 0; i < 33; i++) {
            // A chunk counts as read if it left either an Animation or frame data behind.
            assertTrue("chunk " + i, GameCanvas.animations[i] != null || GameCanvas.animFrames[i] != null);
        }
        for (int set = 0; set < 40; set++) {
            // Each of the 40 sets must hold at least 64 frame entries and 64 sequence entries.
            assertTrue("set " + set, GameCanvas.frameData[set].length >= 64 && GameCanvas.sequenceData[set].length >= 64);
        }
        assertEquals(3, GameCanvas.animations[0].kind);
    }

    /** Hands out at most three bytes a read and skips none, as an InputStream may. */
    static final class Trickle extends ByteArrayInputStream {
        Trickle(byte[] data) {
            super(data);
        }

        public synchronized int read(byte[] b, int off, int len) {
            // With every read capped at three bytes, any reader that expects one read call to fill
            // its buffer comes up short.
            return super.read(b, off, Math.min(len, 3));
        }

        public synchronized long skip(long n) {
            // Since skip moves nothing, skipChunk must read past the bytes for the next short to
            // come out right.
            return 0;
        }
    }

    @Test
    public void aStreamThatHandsOutFewerBytesThanAskedIsReadWhole() throws Exception {
        byte[] a = Files.readAllBytes(Paths.get("src/main/resources/a.bin"));
        DataInputStream in = new DataInputStream(new Trickle(a));
        in.readShort();
        // A first short is passed over, then comes set 0's chunk length, so the chunk itself
        // starts at byte 4.
        int length = in.readShort();
        // set 0 read again: what loading made of it, and its chunk's length returned
        byte[] frames = GameCanvas.moduleData[0];
        byte[][] parts = GameCanvas.frameData[0];
        byte[][] sequences = GameCanvas.sequenceData[0];
        // readAnimation must return the chunk length, and the arrays it leaves must equal those
        // that loading made.
        assertEquals(new Integer(length), Emulator.call("readAnimation",
                new Class[] {DataInputStream.class, int.class}, new Object[] {in, new Integer(0)}));
        assertArrayEquals(frames, GameCanvas.moduleData[0]);
        assertArrayEquals(parts, GameCanvas.frameData[0]);
        assertArrayEquals(sequences, GameCanvas.sequenceData[0]);
        // skipped past set 0's chunk, set 1's length and chunk follow
        GameCanvas.setDataStream(new DataInputStream(new Trickle(a)));
        // Skipping 4 + length bytes passes both leading shorts and set 0's chunk; for a length of
        // 100, set 1's length is at bytes 104 and 105 and its chunk starts at 106.
        Emulator.call("skipChunk", new Class[] {int.class}, new Object[] {new Integer(4 + length)});
        int next = (a[4 + length] & 0xff) << 8 | a[5 + length] & 0xff;
        assertEquals(next, GameCanvas.readShort());
        byte[] chunk = new byte[next];
        GameCanvas.readBytes(chunk);
        GameCanvas.setDataStream(null);
        // The bytes read must match the file from 6 + length onwards, so the skip landed exactly.
        assertArrayEquals(Arrays.copyOfRange(a, 6 + length, 6 + length + next), chunk);
    }

    /** An Animation of the kind with one 2 x 2 module of colour 1, in three palettes. */
    static Animation animation(int kind) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The bytes are written in order: the kind, the palette count, the byte 2, two ARGB ints
        // per palette (0, then the opaque test colour), a module count of 1, and the module bytes
        // 2, 2 and four 1s.
        out.writeByte(kind);
        out.writeByte(COLOURS.length);
        out.writeByte(2);
        for (int p = 0; p < COLOURS.length; p++) {
            out.writeInt(0);
            out.writeInt(0xff000000 | COLOURS[p]);
        }
        out.writeShort(1);
        out.write(new byte[] {2, 2, 1, 1, 1, 1});
        GameCanvas.setDataStream(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        Animation animation = new Animation();
        animation.read();
        // Nothing may be left unread: read() must consume exactly the bytes this layout writes.
        assertEquals(0, GameCanvas.dataStream.available());
        GameCanvas.setDataStream(null);
        return animation;
    }

    static int drawn(Animation animation) {
        Image image = Image.createImage(4, 4);
        Graphics g = image.getGraphics();
        // Drawn with its top left at 1, 1, the 2 x 2 module covers pixel 2, 2, the one read back;
        // alpha is then masked off.
        animation.drawFrame(g, 0, 1, 1, 0, Graphics.TOP | Graphics.LEFT);
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 2, 2, 1, 1);
        return rgb[0] & 0xffffff;
    }

    @Test
    public void drawsInThePaletteChosen() throws Exception {
        Animation animation = animation(1);
        for (int p = 0; p < COLOURS.length; p++) {
            animation.setPalette(p);
            assertEquals(COLOURS[p], drawn(animation));
        }
    }

    @Test
    public void theCacheOfAKindIsDroppedAndRebuilt() throws Exception {
        // kind 2 (map tiles) is left alone by the title screen the game waits in
        Animation animation = animation(2);
        animation.setPalette(1);
        Animation.setCache(2, 100);
        animation.prepare(1, -1);
        assertNotNull(animation.cache[1][0]);

        // A cache size of 0 for kind 2 makes prepare drop palette 1's cache rather than fill it.
        Animation.setCache(2, 0);
        animation.prepare(1, -1);
        assertNull(animation.cache[1]);
        // Drawing still gives the right colour without a cache, and builds none while the size
        // stays 0.
        assertEquals(COLOURS[1], drawn(animation));
        assertNull(animation.cache[1]);

        // Once a size is set again, the next draw rebuilds the cache on its own, with no prepare
        // call.
        Animation.setCache(2, 100);
        assertEquals(COLOURS[1], drawn(animation));
        assertNotNull(animation.cache[1][0]);
    }
}
