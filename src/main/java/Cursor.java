import javax.microedition.lcdui.Graphics;

/**
 * An animated object: the menu and HUD widgets, and the level's objects.
 */
public class Cursor {
    public int kind;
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
    public int transform;
    public int drawX;
    public int drawY;
    public int dragX;
    public int dragY;

    public static int[] toPoint(int[] v) {
        return new int[] {v[0] >> 8, v[1] >> 8};
    }

    public void setAnimation(int sequence) {
    }

    public void setActive(boolean on) {
        active = on;
    }

    public void update(boolean loop) {
    }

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

    public void draw(Graphics g) {
    }

    public void reset() {
    }
}
