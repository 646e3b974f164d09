/**
 * The level's objects and sprites.
 */
public class Stage {
    public static Cursor[] objects;
    public static int objectCount;
    public static Cursor[] sprites;
    public static int spriteCount;
    public static int timer;
    public static int phaseA;
    public static boolean ready;
    public static boolean enabled;
    public static boolean blocked;
    public static boolean cleared;
    public static boolean menuMode;

    public static void initialize() {
    }

    public static void tick() {
    }

    public static void render() {
    }

    public static void release() {
    }

    public static void hueToRgb(int[] hsv, int[] rgb) {
    }
}
