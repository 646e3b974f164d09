/**
 * An effect sprite of the level.
 */
public class Cell extends Cursor {
    public int[] partCounts;
    public boolean collidable;

    public void configure(int x, int y, int sizeA, int sizeB, int kind, int sizeC, int time, boolean flag) {
    }
}
