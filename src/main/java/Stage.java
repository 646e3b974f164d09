/**
 * The level's course: the objects that lead it (the goal, the actor, the triggers) and the
 * pick-ups that a new start puts back, taken from GameCanvas.allSprites once loadData has read
 * the level; and each frame, the ready widget and the HUD icons.
 */
public class Stage {
    /** The goal, the actor and the triggers: drawn whenever in view (the actor always). */
    public static Cursor[] objects;
    public static int objectCount;
    /** The pick-ups, put back in place by startGame. */
    public static Cursor[] sprites;
    public static int spriteCount;
    /** Frames left of a wait (a fall, the actor's explosion); tickAll counts it down. */
    public static int timer;
    /** Frames played since the ready widget finished. */
    public static int playFrames;
    /** The ready widget has finished and play is on. */
    public static boolean ready;
    /** The objects behave; kept across the pause. */
    public static boolean enabled;
    /** The ball is against a blocked cell; it bumps once per contact. */
    public static boolean blocked;
    /** The ending level has been reached. */
    public static boolean cleared;
    /** In play (state 2) or in a script (25): the ball takes the player's steering. */
    public static boolean steering;

    public static void initialize() {
        int n = GameCanvas.spriteTotal > 0 ? GameCanvas.spriteTotal : 0;
        objects = new Cursor[n];
        sprites = new Cursor[n];
        objectCount = 0;
        spriteCount = 0;
        for (int i = 0; i < n; i++) {
            Cursor c = GameCanvas.allSprites[i];
            switch (c.animId) {
                case Cursor.COIN:
                case Cursor.GEM:
                case Cursor.STAR:
                    sprites[spriteCount++] = c;
                    break;
                case Cursor.GOAL:
                case Cursor.ACTOR:
                case Cursor.TRIGGER:
                    objects[objectCount++] = c;
                    break;
            }
        }
        timer = 0;
        enabled = true;
        blocked = false;
        if (GameCanvas.levelNumber == 10) {
            cleared = true;
        }
    }

    public static void tick() {
        Cursor widget = GameCanvas.hudWidget;
        if (!widget.active) {
            widget.update(false);
            if (widget.animationDone) {
                widget.active = true;
                ready = true;
            }
        }
        for (int i = 0; i < 3; i++) {
            GameCanvas.hudIcons[i].update(true);
        }
        if (ready && GameCanvas.gameState == 2) {
            playFrames++;
        }
        if (!enabled) {
            return;
        }
        // The objects out of view still lead the level: the actor must explode unseen too.
        for (int i = 0; i < objectCount; i++) {
            if (!objects[i].visible && !objects[i].dead) {
                objects[i].update();
            }
        }
    }

    /**
     * After the sprites are drawn: the objects in view step their animations, so what is not
     * seen does not animate. The actor's explosion is stepped by its behaviour instead.
     */
    public static void render() {
        for (int i = 0; i < GameCanvas.visibleCount; i++) {
            Cursor c = GameCanvas.visibleSprites[i];
            if (!c.isBackground() && !c.dead && c.animId != Cursor.ACTOR) {
                c.update(true);
            }
        }
    }

    public static void release() {
        objects = null;
        sprites = null;
        objectCount = 0;
        spriteCount = 0;
        ready = false;
    }

    /**
     * Hue 0..65535 round the colour circle, saturation and value 0..65535; out r, g, b 0..255.
     */
    public static void hueToRgb(int[] hsv, int[] rgb) {
        int v = hsv[2] >> 8;
        int s = hsv[1] >> 8;
        int h = (hsv[0] & 0xffff) * 6;
        int sector = h >> 16;
        int f = (h & 0xffff) >> 8;
        int p = v * (255 - s) / 255;
        int q = v * (255 - s * f / 255) / 255;
        int t = v * (255 - s * (255 - f) / 255) / 255;
        int r, g, b;
        switch (sector) {
            case 0: r = v; g = t; b = p; break;
            case 1: r = q; g = v; b = p; break;
            case 2: r = p; g = v; b = t; break;
            case 3: r = p; g = q; b = v; break;
            case 4: r = t; g = p; b = v; break;
            default: r = v; g = p; b = q; break;
        }
        rgb[0] = r;
        rgb[1] = g;
        rgb[2] = b;
    }
}
