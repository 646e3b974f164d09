import javax.microedition.lcdui.Graphics;

/**
 * The player's ball.
 */
public class Ball extends Cursor {
    public static boolean stopped;
    public static boolean active = true;
    public static int[] lastValues = new int[10];
    public int[] velocity = new int[3];
    public int[] target = new int[3];
    public boolean hit;
    public boolean captured;
    public boolean launched;
    public boolean landed;
    public int kickTimer;
    public int bounces;
    public int actionTimer;
    public int ammoA;
    public int ammoB;
    public int ammoC;
    public int collected;
    public int bonusCollected;
    public int livesLost;
    public int specialCount;
    public int score;
    public Cursor attachment;

    public static void setState(int newState) {
    }

    public void init() {
    }

    public void reset() {
    }

    public void resetPhysics() {
    }

    public void step() {
    }

    public void integrate() {
    }

    public void clamp() {
    }

    public void stop() {
    }

    public void moveTo(int x, int y, int z) {
    }

    public void setAnim(int anim) {
    }

    public void setAnimState(boolean on, int id) {
    }

    public void setAction(int action) {
    }

    public void setAction(boolean on, int id) {
    }

    public void setFlag(int flag) {
    }

    public void setTarget(int a, int b) {
    }

    public boolean needsOverlay() {
        return false;
    }

    public int[] getPosition() {
        return position;
    }
}
