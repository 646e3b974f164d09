import javax.microedition.lcdui.Graphics;

/**
 * The player's ball. Each frame: resetPhysics, step (steering, slope and friction), integrate
 * (the move over the terrain: blocked cells, rails, holes, layer patches, hops) and clamp (speed, the fall, the
 * projection).
 *
 * States: 1 held after a capture until '5' is pressed, 2 rolling free, 14
 * falling (the camera holds still until the ball is back at its last check point).
 */
public class Ball extends Cursor {
    /** The a.bin set the ball draws (the menu's ball): sequence 1 rolls, others are the scenes' overlays. */
    static final int SET = 0;
    static final int ROLL = 1;
    static final int RADIUS = 96;
    static final int REACH = RADIUS / 2;
    /** Steering, slope pull and the top speed, in units a frame (256 a tile). */
    static final int STEER = 5;
    static final int SLOPE = 6;
    static final int MAX_SPEED = 48;
    static final int GRAVITY = 6;
    static final int FALL_FRAMES = 30;

    public static boolean stopped;
    public static boolean active = true;
    /** [8] and [9]: posX and posY before the last move, read by updateCamera. */
    public static int[] lastValues = new int[10];
    public int[] velocity = new int[3];
    /** The ball's centre, where slots home in on it. */
    public int[] target = new int[3];
    /** Caught by a slot, or held: slots leave it alone. */
    public boolean hit;
    public boolean captured;
    /** In the air after a hop, until it lands. */
    public boolean launched;
    public boolean landed;
    /** Frames since the ball left the ground. */
    public int kickTimer;
    /** Bounces off rails and blocked cells. */
    public int bounces;
    /** Set by the '#' key: the ball hops when it is on the ground. */
    public int actionTimer;
    /** The three counts the HUD shows and the level's end drains into the actor. */
    public int coins;
    public int stars;
    public int gems;
    public int coinsCollected;
    public int gemsCollected;
    public int livesLost;
    public int starsCollected;
    public int score;
    public Cursor attachment;
    /** The map slot the ball is on, its last check point (an item) and the ignored input. */
    int mapSlot;
    int checkPoint;
    int flags;
    /** The overlay a scene shows on the ball, -1 for none. */
    int overlay = -1;
    /** The layer patch the ball rolls on (255: none, the ground) and its entry. */
    int patch = 255;
    int patchEntry;
    /** The brightness of the cell under the ball: the palette it is drawn in (0 plain, 1 dark, 2 light). */
    int shade;

    public Ball() {
        animId = SET;
        active = true;
        visible = true;
        zOrder = 0;
        baseValue = 1;
        anchor = new int[3];
        reset();
    }

    /** Sets the player's state. */
    public static void setState(int newState) {
        GameCanvas.player.state = newState;
    }

    /** Ready to roll: still, on the ground, rolling animation. */
    public void init() {
        stop();
        launched = false;
        landed = false;
        kickTimer = 0;
        actionTimer = 0;
        state = 2;
        setAnimation(ROLL);
    }

    /** Back at the level's start (its first check point), steering free again. */
    public void reset() {
        hit = false;
        captured = false;
        flags = 0;
        stopped = false;
        checkPoint = 0;
        placeAt(checkPoint);
        init();
    }

    /** On the ground the ball has no speed up or down. */
    public void resetPhysics() {
        if (!launched) {
            velocity[2] = 0;
        }
    }

    /** Steering from applyDpad's input (steerX sideways, steerY down the screen), slope, friction. */
    public void step() {
        int inX = GameCanvas.steerX;
        int inY = GameCanvas.steerY;
        GameCanvas.steerX = 0;
        GameCanvas.steerY = 0;
        if (!active) {
            return;
        }
        if (state == 1) {
            // Held after a capture: '5' lets the ball go again.
            if (GameCanvas.hasKey(32)) {
                GameCanvas.paused = false;
                stopped = false;
                captured = false;
                hit = false;
                flags = 0;
                state = 2;
            }
            return;
        }
        if (state != 2 || !Stage.steering || stopped) {
            return;
        }
        visible = true;
        if (actionTimer > 0) {
            if (actionTimer == 30 && !launched) {
                hop(MAX_SPEED / 2, 40);
            }
            actionTimer--;
        }
        if (flags == 0 && (inX != 0 || inY != 0)) {
            int ax;
            int ay;
            if (GameCanvas.steeringMode == 0) {
                // Screen directions: right is +x -y, down is +x +y.
                ax = (inX + inY) * 181 >> 8;
                ay = (inY - inX) * 181 >> 8;
            } else {
                ax = inX;
                ay = inY;
            }
            velocity[0] += ax * STEER >> 8;
            velocity[1] += ay * STEER >> 8;
        }
        if (launched) {
            return;
        }
        // The slope pulls downhill: the xy of the surface normal (of the patch, on a patch).
        int[] normal = patch != 255 ? GameCanvas.patchNormal(patch, patchEntry)
                : GameCanvas.tileNormal(mapSlot, position[0], position[1]);
        velocity[0] += normal[0] * SLOPE >> 8;
        velocity[1] += normal[1] * SLOPE >> 8;
        // Friction by the cell's type: 0 grass, 1 ice, 2 sand.
        int kind = GameCanvas.cellKind(mapSlot, position[0], position[1]);
        int shift = kind == 1 ? 6 : kind == 2 ? 2 : 4;
        velocity[0] -= (velocity[0] >> shift) + (velocity[0] > 0 ? 1 : velocity[0] < 0 ? -1 : 0);
        velocity[1] -= (velocity[1] >> shift) + (velocity[1] > 0 ? 1 : velocity[1] < 0 ? -1 : 0);
    }

    /** Moves by the velocity over the terrain. */
    public void integrate() {
        if (!active || stopped || state == 0 || state == 1) {
            return;
        }
        if (state == 14) {
            // Falling: straight down.
            position[0] += velocity[0] >> 2;
            position[1] += velocity[1] >> 2;
            position[2] -= (FALL_FRAMES - Stage.timer) * GRAVITY;
            return;
        }
        int x = position[0] + velocity[0];
        int y = position[1] + velocity[1];
        // The ball's front edge (half its radius ahead on each axis it moves along) meets walls.
        int reachX = x + (velocity[0] > 0 ? REACH : velocity[0] < 0 ? -REACH : 0);
        int reachY = y + (velocity[1] > 0 ? REACH : velocity[1] < 0 ? -REACH : 0);
        if (blocked(reachX, reachY)) {
            // Against a blocked cell: the axis that enters it stops.
            if (!blocked(reachX, position[1])) {
                y = position[1];
                velocity[1] = 0;
            } else if (!blocked(position[0], reachY)) {
                x = position[0];
                velocity[0] = 0;
            } else {
                x = position[0];
                y = position[1];
                velocity[0] = 0;
                velocity[1] = 0;
            }
            if (!Stage.blocked) {
                Stage.blocked = true;
                bounces++;
                GameCanvas.playSound(2);
            }
        } else {
            Stage.blocked = false;
        }
        int slotAt = slotAt(x, y);
        position[0] = x;
        position[1] = y;
        bounceOffRails();
        findPatch(slotAt, x, y);
        if ((slotAt < 0 || !GameCanvas.isSolid(slotAt, x, y)) && patch == 255) {
            if (state == 2 && !launched) {
                fall();
                return;
            }
        } else {
            mapSlot = slotAt;
            followCheckPoints();
        }
        int ground = slotAt < 0 ? position[2] : ground(slotAt, x, y);
        if (launched) {
            position[2] += velocity[2];
            velocity[2] -= GRAVITY;
            kickTimer++;
            if (position[2] <= ground) {
                if ((slotAt < 0 || !GameCanvas.isSolid(slotAt, x, y)) && patch == 255) {
                    launched = false;
                    fall();
                    return;
                }
                position[2] = ground;
                launched = false;
                landed = true;
            }
        } else {
            position[2] = ground;
        }
    }

    /** Keeps the speed in bounds, ends a fall, and projects the ball. */
    public void clamp() {
        if (!active) {
            return;
        }
        int speed = GameCanvas.approxLength2(velocity[0], velocity[1]);
        if (speed > MAX_SPEED) {
            velocity[0] = velocity[0] * MAX_SPEED / speed;
            velocity[1] = velocity[1] * MAX_SPEED / speed;
        }
        if (state == 14 && Stage.timer == 0) {
            // Back at the last check point, a life lost.
            livesLost++;
            placeAt(checkPoint);
            init();
            GameCanvas.snapCamera = true;
        }
        lastValues[8] = posX;
        lastValues[9] = posY;
        updatePosition();
        int[] ground = GameCanvas.copyVec(position);
        int slot = slotAt(position[0], position[1]);
        if (launched) {
            ground[2] = slot < 0 ? position[2] : ground(mapSlot, position[0], position[1]);
        }
        if (slot >= 0) {
            shade = GameCanvas.brightnessAt(mapSlot, position[0], position[1]);
        }
        int[] shadow = toPoint(ground);
        anchor[0] = ground[2];
        anchor[1] = shadow[0];
        anchor[2] = shadow[1];
        target[0] = position[0];
        target[1] = position[1];
        target[2] = position[2] + RADIUS;
        depth = GameCanvas.depthOf(position);
        if (velocity[0] != 0 || velocity[1] != 0 || overlay >= 0) {
            update(true);
        }
    }

    /** Stops rolling; a hop goes on. */
    public void stop() {
        velocity[0] = 0;
        velocity[1] = 0;
    }

    /** Carried: the ball is put where its carrier is. */
    public void moveTo(int x, int y, int z) {
        position[0] = x;
        position[1] = y;
        position[2] = z;
        updatePosition();
    }

    /** Chooses the ball's sequence; 255 rolls on. */
    public void setAnim(int anim) {
        setAnimation(anim == 255 ? ROLL : anim);
    }

    /** A scene's overlay on the ball: on shows sequence id of the ball's set, off goes back to rolling. */
    public void setAction(boolean on, int id) {
        overlay = on ? id : -1;
        setAnimation(on ? id : ROLL);
    }

    /** 6: caught by a slot, which carries the ball away. 11: a flying pick-up collected. */
    public void setAction(int action) {
        switch (action) {
            case 6:
                hit = true;
                stop();
                break;
            case 11:
                coinsCollected++;
                coins++;
                score += 100;
                GameCanvas.playSound(1);
                break;
        }
    }

    /** Input bits the ball ignores (0xff: all steering) until it is let go. */
    public void setFlag(int flag) {
        flags = flag;
    }

    /**
     * A hop from the ground: speed along the way the ball rolls, and up. A ball that has landed
     * from its hop stays landed.
     */
    public void setTarget(int speed, int up) {
        if (!launched && !landed) {
            hop(speed, up);
        }
    }

    private void hop(int speed, int up) {
        int length = GameCanvas.approxLength2(velocity[0], velocity[1]);
        if (length > 0) {
            velocity[0] = velocity[0] * speed / length;
            velocity[1] = velocity[1] * speed / length;
        }
        launched = true;
        landed = false;
        kickTimer = 0;
        velocity[2] = up;
    }

    /** The front tiles cover the ball while it falls behind the terrain's edge. */
    public boolean needsOverlay() {
        return state == 14;
    }

    /** The map pixel the ball is drawn at. */
    public int[] getPosition() {
        return new int[] {posX, posY};
    }

    public void draw(Graphics g) {
        if (!active || !visible || state == 14 && Stage.timer < FALL_FRAMES / 2) {
            return;
        }
        // In the light of the ground it rolls on; the set's other users draw in palette 0.
        Animation set = GameCanvas.animations[GameCanvas.setChunkIds[animId]];
        if (set != null) {
            set.setPalette(shade);
        }
        GameCanvas.drawAnimPart(g, animId, posX - GameCanvas.cameraX + GameCanvas.offsetX,
                posY - GameCanvas.cameraY + GameCanvas.offsetY, frame);
        if (set != null) {
            set.setPalette(0);
        }
    }

    /** The map slot holding the point, or -1. */
    static int slotAt(int x, int y) {
        int[][] map = GameCanvas.mapOrigins;
        for (int s = 0; map != null && s < map.length; s++) {
            if (x >= map[s][0] && y >= map[s][1] && x < map[s][0] + (GameCanvas.mapWidths[s] << 8)
                    && y < map[s][1] + (GameCanvas.mapHeights[s] << 8)) {
                return s;
            }
        }
        return -1;
    }

    /** A blocked cell stops the ball below its top: its height (in quarter tiles) above its surface. */
    private boolean blocked(int x, int y) {
        int s = slotAt(x, y);
        return s >= 0 && GameCanvas.isBlocked(s, x, y)
                && position[2] < GameCanvas.surfaceHeight(s, x, y) + GameCanvas.cellHeightAt(s, x, y) * 64;
    }

    /**
     * The height the ball rests at over a point of the slot: on a blocked cell its top, on the
     * layer patch the ball is on its lift (the entry's value) above the cell's surface, else the
     * surface.
     */
    private int ground(int slot, int x, int y) {
        int z = GameCanvas.surfaceHeight(slot, x, y);
        if (GameCanvas.isBlocked(slot, x, y)) {
            return z + GameCanvas.cellHeightAt(slot, x, y) * 64;
        }
        if (patch != 255) {
            return z + GameCanvas.extraLayers[patch][patchEntry][3];
        }
        return z;
    }

    /**
     * The layer patch over the point: a patch (loadData's layers) lists the tiles (slot, tile x,
     * tile y, lift) it lies on; the ball rolls on it even over a hole.
     */
    private void findPatch(int slot, int x, int y) {
        patch = 255;
        int[][][] layers = GameCanvas.extraLayers;
        for (int p = 0; slot >= 0 && layers != null && p < layers.length; p++) {
            for (int e = 0; e < layers[p].length; e++) {
                if (layers[p][e][0] == slot && layers[p][e][1] == x - GameCanvas.mapOrigins[slot][0] >> 8
                        && layers[p][e][2] == y - GameCanvas.mapOrigins[slot][1] >> 8) {
                    patch = p;
                    patchEntry = e;
                    return;
                }
            }
        }
    }

    private void fall() {
        state = 14;
        Stage.timer = FALL_FRAMES;
        GameCanvas.playSound(3);
    }

    /** Onto a check point: its slot and position from the level's items. */
    private void placeAt(int item) {
        if (GameCanvas.checkPoints == null) {
            return;
        }
        GameCanvas.setVec(position, GameCanvas.checkPointPosition(item));
        mapSlot = GameCanvas.checkPointSlot(item);
        findPatch(mapSlot, position[0], position[1]);
        position[2] = ground(mapSlot, position[0], position[1]);
        updatePosition();
        lastValues[8] = posX;
        lastValues[9] = posY;
        depth = GameCanvas.depthOf(position);
    }

    /** A check point counts once the ball comes within checkPointRadius quarter tiles of it. */
    private void followCheckPoints() {
        for (int i = checkPoint + 1; GameCanvas.checkPoints != null && i < GameCanvas.checkPoints.length; i++) {
            if (GameCanvas.isWithinRadius2D(position, GameCanvas.checkPointPosition(i), GameCanvas.checkPointRadius(i) * 64)) {
                checkPoint = i;
            }
        }
    }

    /**
     * The rails of the ball's slot: a rail is a line of edges (headerValue 0 the slot, 1 its
     * height above the ground that the ball can hop over); the ball bounces off an edge it
     * touches between its ends, losing speed by the edge's weight (256ths kept).
     */
    private void bounceOffRails() {
        if (GameCanvas.railHeaders == null) {
            return;
        }
        for (int set = 0; set < GameCanvas.railHeaders.length; set++) {
            if (GameCanvas.headerValue(set, 0) != mapSlot) {
                continue;
            }
            for (int e = 0; e + 1 < GameCanvas.edgeData[set].length; e++) {
                int[] start = GameCanvas.edgeData[set][e];
                if (launched && position[2] > start[2] + GameCanvas.headerValue(set, 1) * 64) {
                    continue;
                }
                int[] flat = GameCanvas.makeVector(position[0], position[1], start[2]);
                if (!GameCanvas.isBetweenEdgeEnds(flat, set, e)) {
                    continue;
                }
                int[] along = GameCanvas.edgeDirection(set, e);
                int[] normal = GameCanvas.makeVector(-along[1], along[0], 0);
                int[] offset = GameCanvas.subVec(flat, start);
                int distance = GameCanvas.dot2(offset, normal);
                int speed = GameCanvas.dot2(velocity, normal);
                if (Math.abs(distance) < RADIUS && distance * speed < 0) {
                    // Reflect the part of the velocity across the rail, weakened by the weight.
                    int[] back = GameCanvas.scale2(-2 * speed, normal);
                    velocity[0] = (velocity[0] + back[0]) * GameCanvas.edgeWeight(set, e) >> 8;
                    velocity[1] = (velocity[1] + back[1]) * GameCanvas.edgeWeight(set, e) >> 8;
                    position[0] += normal[0] * (distance > 0 ? RADIUS - distance : -RADIUS - distance) >> 8;
                    position[1] += normal[1] * (distance > 0 ? RADIUS - distance : -RADIUS - distance) >> 8;
                    bounces++;
                    if ((GameCanvas.edgeFlags(set, e) & 1) != 0) {
                        GameCanvas.playSound(2);
                    }
                }
            }
        }
    }
}
