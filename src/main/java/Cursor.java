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
 * onto the map's pixels, seen from the corner the depth direction of GameCanvas.depthOf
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
    public int depth;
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
     * depthOf: (x + y) * 221 / 4096 and z * 182 / 4096.
     */
    public static int[] toPoint(int[] v) {
        return new int[] {(v[0] - v[1]) >> 4,
            ((v[0] + v[1]) * GameCanvas.depthDirection[2] - v[2] * 2 * GameCanvas.depthDirection[0]) >> 12};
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
        if (GameCanvas.sequenceData != null) {
            frame = GameCanvas.getEntryFrame(animId, sequence, 0);
        }
    }

    public void setActive(boolean on) {
        active = on;
    }

    /**
     * One tick of the sequence: an entry stays for its duration (getEntryDuration) plus one tick.
     * After the last entry the sequence starts again when looping, otherwise it stays on the last
     * entry with animationDone set.
     */
    public void update(boolean loop) {
        if (animationDone) {
            return;
        }
        if (++ticks > GameCanvas.getEntryDuration(animId, sequence, entry)) {
            ticks = 0;
            if (GameCanvas.getEntryFrame(animId, sequence, entry + 1) >= 0) {
                entry++;
            } else if (loop) {
                entry = 0;
            } else {
                animationDone = true;
            }
        }
        frame = GameCanvas.getEntryFrame(animId, sequence, entry);
    }

    /**
     * A level object's behaviour for one tick, by its kind: a pick-up is collected when the ball
     * touches it, the goal sends the ball to its centre and starts the level's end (state 3), a
     * trigger sends it to its centre and starts its script (variant) there (state 26), and the
     * actor, once exploded (state 3), leads on to the results after a short wait.
     */
    public void update() {
        Ball ball = GameCanvas.player;
        switch (animId) {
            case COIN:
            case GEM:
            case STAR:
                if (!dead && GameCanvas.isWithinRadius3D(ball.target, position, Ball.RADIUS + 64)) {
                    dead = true;
                    if (animId == COIN) {
                        ball.setAction(11);
                    } else {
                        if (animId == GEM) {
                            ball.gemsCollected++;
                            ball.gems++;
                            ball.score += 300;
                        } else {
                            ball.starsCollected++;
                            ball.stars++;
                        }
                        GameCanvas.playSound(1);
                    }
                    GameCanvas.refreshVisible();
                }
                break;
            case GOAL:
            case TRIGGER:
                if (state == initialState && GameCanvas.gameState == 2 && ball.state == 2
                        && GameCanvas.isWithinRadius2D(ball.position, position, 192)) {
                    state = initialState + 1;
                    if (animId == GOAL) {
                        GameCanvas.goalPosition = GameCanvas.copyVec(position);
                        for (int i = 0; i < Stage.objectCount; i++) {
                            if (Stage.objects[i].animId == ACTOR) {
                                GameCanvas.actor = Stage.objects[i];
                            }
                        }
                        GameCanvas.goalReached = true;
                        GameCanvas.changeState(3);
                    } else {
                        GameCanvas.scriptId = variant;
                        GameCanvas.scriptTarget = GameCanvas.copyVec(position);
                        GameCanvas.changeState(26);
                    }
                }
                break;
            case ACTOR:
                // The explosion (sequence 2) is played here, once: the level's end asks for it
                // again each frame until the actor's state changes.
                if (state == 0 && sequence == 2) {
                    update(false);
                    if (animationDone) {
                        state = 3;
                        Stage.timer = 20;
                    }
                } else if (state == 3 && Stage.timer == 0) {
                    GameCanvas.resultsDue = true;
                }
                break;
        }
    }

    /** Sets up a level object once loadData has placed it. */
    public void initBehavior() {
        // Flat on the ground: the goal pad and the triggers lie under everything standing.
        zOrder = animId == GOAL || animId == TRIGGER ? -1 : 0;
        bounds = new int[] {-12, -24, 12, 4};
        col = (position[0] - GameCanvas.mapOrigins[slot][0]) >> 8;
        row = (position[1] - GameCanvas.mapOrigins[slot][1]) >> 8;
        active = true;
        // The sequence of the set that shows the object: its shape among the set's frames.
        setAnimation(animId == COIN || animId == GOAL ? 1 : animId == GEM || animId == STAR ? 2 : 0);
    }

    /** Puts posX/posY and drawX/drawY at the projection of position. */
    public void updatePosition() {
        int[] p = toPoint(position);
        posX = p[0];
        posY = p[1];
        drawX = posX + GameCanvas.offsetX;
        drawY = posY + GameCanvas.offsetY;
    }

    /** 0 for what lies flat on the ground, 1 for what stands. */
    public int computeBaseValue() {
        return zOrder < 0 ? 0 : 1;
    }

    /**
     * 1 when this is drawn before other (it lies flat under it, or stands farther from the
     * viewer), -1 when after; 0 when both lie at the same depth.
     */
    public int compareDepth(Cursor other) {
        if (baseValue != other.baseValue) {
            return baseValue < other.baseValue ? 1 : -1;
        }
        if (depth != other.depth) {
            return depth < other.depth ? 1 : -1;
        }
        // Equal depths go by x on the map.
        if (posX != other.posX) {
            return posX < other.posX ? 1 : -1;
        }
        return 0;
    }

    /** Scenery: drawn once into the tile buffer with the map. */
    public boolean isBackground() {
        return animId < SCENERY;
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

    /** Back as the level placed it (startGame: the pick-ups come back). */
    public void reset() {
        dead = false;
        state = initialState;
    }
}
