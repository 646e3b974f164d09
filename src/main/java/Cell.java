import javax.microedition.lcdui.Graphics;

/**
 * An effect sprite of the level: one figure, or for kinds 8 (a row of posts, drawn with the
 * sprites) and 19 (a fence, drawn into the tile buffer) a row of parts along x.
 */
public class Cell extends Cursor {
    /** partCounts[0]: how many parts of a fence are tested for being in view. */
    public int[] partCounts;
    /** Set by loadData for the kinds with a row of parts (8 and 19). */
    public boolean collidable;
    int[][] parts;
    int count;
    int spacing;

    /**
     * x, y from the slot's origin, sizeA parts sizeB quarter tiles apart, sizeC quarter tiles
     * above the ground.
     */
    public void configure(int x, int y, int sizeA, int sizeB, int kind, int sizeC, int time, boolean flag) {
        position[0] = x;
        position[1] = y;
        position[2] = sizeC * 64;
        count = sizeA > 0 ? sizeA : 1;
        spacing = sizeB * 64;
    }

    public void initBehavior() {
        position[0] += GameCanvas.mapOrigins[slot][0];
        position[1] += GameCanvas.mapOrigins[slot][1];
        position[2] += GameCanvas.surfaceHeight(slot, position[0], position[1]);
        updatePosition();
        bounds = new int[] {-8, -16, 8, 4};
        if (animId == 8 || animId == 19) {
            parts = new int[count][];
            for (int i = 0; i < count; i++) {
                parts[i] = toPoint(GameCanvas.makeVector(position[0] + i * spacing, position[1], position[2]));
            }
            partCounts = new int[] {count};
        }
        setAnimation(0);
    }

    public int[][] getParts() {
        return parts;
    }

    public boolean isBackground() {
        return animId == 19;
    }

    public void draw(Graphics g) {
        if (parts == null) {
            super.draw(g);
            return;
        }
        for (int i = 0; i < parts.length; i++) {
            GameCanvas.drawAnimPart(g, animId, parts[i][0] + GameCanvas.offsetX - GameCanvas.cameraX,
                    parts[i][1] + GameCanvas.offsetY - GameCanvas.cameraY, frame);
        }
    }
}
