import javax.microedition.lcdui.Graphics;

/**
 * An animated object: the menu and HUD widgets, and the level's objects.
 *
 * animId is the a.bin animation set it draws (the HUD icons 1, the menu cursor 0, the ready widget
 * 3, the help panel 28; a level object draws the set of its kind). setAnimation picks one of the
 * set's sequences, and update(loop) steps through its (frame, duration) entries: frame is the
 * frame of the entry being shown, animationDone tells that a sequence played without looping has
 * reached its end.
 *
 * Level objects stand in the 3-D world (256 units a tile, z up). toPoint projects a world point
 * onto the map's pixels, seen from the corner the depth direction of GameCanvas.tileIndexOf
 * points to; posX/posY hold the projection of position.
 */
public class Cursor {
    /** Level object kinds: pick-ups of the three counts, the goal, the actor, a trigger. */
    static final int COIN = 22;
    static final int GEM = 24;
    static final int STAR = 26;
    static final int GOAL = 30;
    static final int ACTOR = 36;
    static final int TRIGGER = 12;
    /** Below this id a level object is scenery drawn into the tile buffer. */
    static final int SCENERY = 8;

    public int animId;
    public int state;
    public int initialState;
    public int variant;
    public int slot;
    public int frame;
    public boolean animationDone;
    public boolean active;
    public boolean visible;
    public boolean dead;
    public int[] position = new int[3];
    public int[] orientation = new int[3];
    public byte[] extraData;
    public int posX;
    public int posY;
    public int baseValue;
    public int tileIndex;
    public int zOrder;
    public int col;
    public int row;
    public int[] bounds;
    public int[] anchor;
    public int drawX;
    public int drawY;
    public int dragX;
    public int dragY;
    /** The sequence playing, the entry shown and how many ticks it has been shown. */
    int sequence = -1;
    int entry;
    int ticks;

    /**
     * The map pixel a world point is drawn at: x runs along x - y, 16 pixels a tile; y runs down
     * with x + y and up with z, in the proportions of the depth direction (91, 91, 221) / 256 of
     * tileIndexOf: (x + y) * 221 / 4096 and z * 182 / 4096.
     */
    public static int[] toPoint(int[] v) {
        return new int[] {(v[0] - v[1]) >> 4,
            ((v[0] + v[1]) * GameCanvas.bgColors[2] - v[2] * 2 * GameCanvas.bgColors[0]) >> 12};
    }

    /**
     * Starts a sequence of the set from its first entry. The sequence already playing goes on,
     * unless it has finished.
     */
    public void setAnimation(int sequence) {
        if (sequence == this.sequence && !animationDone) {
            return;
        }
        this.sequence = sequence;
        entry = 0;
        ticks = 0;
        animationDone = false;
        // The widgets choose their sequences before a.bin is read.
        if (GameCanvas.bitmapData != null) {
            frame = GameCanvas.getFrameOffsetX(animId, sequence, 0);
        }
    }

    public void setActive(boolean on) {
        active = on;
    }

    /**
     * One tick of the sequence: an entry stays for its duration (getFrameOffsetY) plus one tick.
     * After the last entry the sequence starts again when looping, otherwise it stays on the last
     * entry with animationDone set.
     */
    public void update(boolean loop) {
        if (animationDone) {
            return;
        }
        if (++ticks > GameCanvas.getFrameOffsetY(animId, sequence, entry)) {
            ticks = 0;
            if (GameCanvas.getFrameOffsetX(animId, sequence, entry + 1) >= 0) {
                entry++;
            } else if (loop) {
                entry = 0;
            } else {
                animationDone = true;
            }
        }
        frame = GameCanvas.getFrameOffsetX(animId, sequence, entry);
    }

    /** A level object's behaviour for one tick, by its kind. */
    public void update() {
    }

    public void initBehavior() {
    }

    public void updatePosition() {
        int[] p = toPoint(position);
        posX = p[0];
        posY = p[1];
    }

    public int computeBaseValue() {
        return 0;
    }

    public int compareDepth(Cursor other) {
        return 0;
    }

    public boolean isBackground() {
        return false;
    }

    public boolean hasAnchor() {
        return anchor != null;
    }

    public int[][] getParts() {
        return null;
    }

    public void preDraw(Graphics g) {
    }

    /** Draws the frame at drawX + dragX, drawY + dragY in map pixels, as the camera shows it. */
    public void draw(Graphics g) {
        GameCanvas.drawAnimPart(g, animId, drawX + dragX - GameCanvas.cameraX, drawY + dragY - GameCanvas.cameraY, frame);
    }

    public void reset() {
    }
}
