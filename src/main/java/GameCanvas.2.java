import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static GameCanvas instance;

    protected boolean running = false;
    public static int gameState = 34;
    public static int gameSubState;

    public static Ball player;

    public static int count;

    public static boolean gameOver;
    public static boolean paused = false;
    public static boolean soundOn;

    public static int hitCount;
    public static int comboCount;

    public static int bonusPoints;

    public static int difficulty2;

    public static int cameraX;
    public static int cameraY;

    public static Cursor[] cursorSprites = new Cursor[3];

    public static int cameraLockX;

    public static long startTime;
    public static long frameTime;

    public static int[] effectY;

    public static boolean musicEnabled = true;
    public static boolean firstRun = true;

    static int[] levelBounds;
    static int[] colCache = new int[2];

    public static int clockFrame = 0;

    static long[] lastChangeTime = new long[3];
    static int[] lastX = new int[3];
    static int[] lastY = new int[3];
    static int[] hitCounts = new int[3];
    static int[] lastDirX = new int[3];
    static boolean[] flags = new boolean[3];
    static int[] slideSteps = new int[3];
    static final int SLOT_HERO = 0;
    static final int SLOT_START = 1;
    static final int SLOT_LEVEL = 2;
    static final int STATE_IDLE = 0;
    static final int STATE_SHOW = 1;
    static final int STATE_SHOW_REQUEST = 2;
    static final int STATE_HIDE_REQUEST = 3;
    static final int HERO_IDLE_MS = 5000;

    // 指示标签初始位置与滑出终点
    public static final int[] popupStartX = { 0, 0, 0 };
    public static final int[] popupStartY = { 0, 0, 0 };
    public static final int[] offsets = { 0, 50, 50 };
    public static final int[] offsetsAr = { -30, 0, 0 };

    static int[] pathX;
    static int[] bannerState;

    public static int bannerX;
    public static int[] bannerY;
    public static int[] bannerIndex;
    public static boolean[] bannerKeep;
    static boolean[] bannerDone;

    public static boolean hintVisible;
    public static int hintTextIndex;

    static final int[] defaultPalette;

    public static int[] animState;

    public static Image[][] animFrames;
    public static Animation[] animations;

    static short[] levelAnimIds;
    static byte[][] moduleData;
    static byte[][][] frameData;
    static byte[][][] bitmapData;
    static byte[][] sequenceLengths;
    static byte[][] animHeaders;

    public static int offsetX;
    public static int offsetY;
    public static int menuIndex;
    public static int transitionTick;
    public static int idleTimer;
    public static int levelNumber;
    public static int blinkPhase;

    static DataInputStream dataStream;
    static int chunkOffset;
    static int[] chunkOffsets;
    static int levelFlags;
    static short levelType;

    public static byte[][] textData;
    public static boolean firstTime;
    public static int lastLevel;


    private static void drawMap(Graphics g) {
        int nLevel = 1;
        boolean bLastTen = false;

        if (gameState == 2) {
            clockFrame++;
        }

        // In the last 10 seconds the digits alternate between levels 1 and 2 each frame, and the
        // clock animation switches to sequence 1.
        if (startTime / 1000 <= 10) {
            blinkPhase++;
            nLevel = 1 + blinkPhase % 2;
            bLastTen = true;
        }

        // Keeps the frame inside the length of the current sequence, since the sequence can change
        // when the last ten seconds begin.
        clockFrame = clockFrame % getFrameCount(23, bLastTen ? 1 : 0);

        drawAnimPart(g, 23, 10, 12, getFrameOffsetX(23, bLastTen ? 1 : 0, clockFrame));

        drawWrappedText(g, String.valueOf(startTime / 1000), 0, 29, 22, 4, 1, 20, false, 0, nLevel);
    }

    private static boolean slideSprite(Graphics g, int slot, int fromX, int fromY, int toX, int toY, int steps) {
        // hitCounts and lastDirX hold the per-slot x and y step sizes here; slideSteps counts
        // moves and flags marks a slide in progress.
        boolean finished = updateSlide(slot, fromX, fromY, toX, toY, steps,
                hitCounts, lastDirX, lastX, lastY, slideSteps, flags);
        drawSlotLabel(g, slot, lastX[slot], lastY[slot]);
        return finished;
    }

    // 按步数把标签从起点滑向终点，走完返回 true
    private static boolean updateSlide(int slot, int fromX, int fromY, int toX, int toY, int steps,
                                       int[] deltaXs, int[] deltaYs, int[] curXs, int[] curYs,
                                       int[] counts, boolean[] actives) {
        if (!actives[slot]) {
            deltaXs[slot] = (toX - fromX) / steps;
            deltaYs[slot] = (toY - fromY) / steps;
            curXs[slot] = fromX;
            curYs[slot] = fromY;
            actives[slot] = true;
            counts[slot] = 0;
            return false;
        }

        counts[slot]++;
        if (counts[slot] > steps) {
            actives[slot] = false;
            return true;
        }

        curXs[slot] += deltaXs[slot];
        curYs[slot] += deltaYs[slot];
        return false;
    }

    private static void drawSlotLabel(Graphics g, int slot, int offsetX, int offsetY) {
        String labelX = "X ";
        int nLevel;
        boolean bLastTen = false;

        switch (slot) {

            case SLOT_HERO:
                String strXHP = new StringBuffer().append(labelX).append(player.countV).toString();
                // When the time is at zero and levelFlags bit value 2 is set, the count blinks and
                // the icon below is drawn only on odd blink phases.
                bLastTen = startTime / 1000 <= 0
                        && (levelFlags & 2) != 0;
                nLevel = bLastTen ? 1 + blinkPhase % 2 : 1;
                drawWrappedText(g, strXHP, 0, 70 + 38 + offsetX, 12 + 11 + offsetY, 8, 1, 20, false, 0, nLevel);
                if (startTime / 1000 <= 0 && (blinkPhase % 2) == 0
                        && (levelFlags & 2) != 0) {
                    return;
                }
                animations[2].play(0);
                drawAnimPart(g, 1, 99 + offsetX - 9, 16 + offsetY - 4, cursorSprites[0].framePos);
                break;
            case SLOT_START:
                String strXm = new StringBuffer().append(labelX).append(player.countW).toString();
                nLevel = 1;
                drawWrappedText(g, strXm, 0, 70 + 38 + offsetX, 25 + 16 + offsetY, 8, 1, 20, false, 0, nLevel);
                animations[2].play(1);
                drawAnimPart(g, 1, 99 + offsetX - 9, 34 + offsetY - 4, cursorSprites[1].framePos);
                break;

            case SLOT_LEVEL:
                String strXR = new StringBuffer().append(labelX).append(player.countX).toString();
                nLevel = 1;
                drawWrappedText(g, strXR, 0, 70 + 38 + offsetX, 34 + 26 + offsetY, 8, 1, 20, false, 0, nLevel);
                animations[2].play(2);
                drawAnimPart(g, 1, 99 + offsetX - 9, 52 + offsetY - 4, cursorSprites[2].framePos);
                break;
        }

        // The cursor is deactivated after every label draw, so it must be set active again before
        // each frame it is needed.
        cursorSprites[slot].setActive(false);
    }


    private static void drawSlotValue(Graphics g, int slot, int value, int posX, int posY) {
        String strX = new StringBuffer().append("X ").append(value).toString();
        animations[2].play(0);
        drawAnimPart(g, 1, posX - 11, posY, cursorSprites[slot].framePos);
        drawWrappedText(g, strX, 0, posX + 12, posY + 12, 4, 1, 20, false, 1, 0);
    }

    private static void drawSlots(Graphics g) {
        for (int slot = 0; slot < 3; slot++) {
            drawSlot(g, slot);
        }
    }

    private static void drawSlot(Graphics g, int slot) {
        switch (animState[slot]) {
            case STATE_IDLE:
                if (slot == SLOT_HERO) {
                    long l = System.currentTimeMillis();
                    // lastChangeTime is not reset on this path, so after 5 seconds the check runs
                    // every frame. The hero label slides out only while time remains and gameState
                    // is not 3.
                    if (l - lastChangeTime[slot] > HERO_IDLE_MS) {
                        if (startTime / 1000 > 0 && !(gameState == 3)) {
                            animState[slot] = STATE_SHOW_REQUEST;
                        } else {
                            animState[slot] = 0;
                        }
                    }
                } else if (System.currentTimeMillis() - lastChangeTime[slot] > HERO_IDLE_MS) {
                    animState[slot] = STATE_SHOW_REQUEST;
                }
                drawSlotLabel(g, slot, 0, 0);
                break;

            case STATE_SHOW_REQUEST:
                if (slideSprite(g, slot, popupStartX[slot], popupStartY[slot], offsets[slot], offsetsAr[slot], 7)) {
                    animState[slot] = STATE_SHOW;
                }
                break;

            case STATE_HIDE_REQUEST:
                if (slideSprite(g, slot, offsets[slot], offsetsAr[slot], popupStartX[slot], popupStartY[slot], 7)) {
                    animState[slot] = STATE_IDLE;
                    lastChangeTime[slot] = System.currentTimeMillis();
                }
                break;
        }
    }

    private static void drawMessageBubble(Graphics g, int type, int textIdx, int x, int y) {
        String message = decodeUtf8(textData[textIdx]);
        int lines = countLines(message, 0, 0, true);
        int textTop = computeBubbleTextTop(type, lines, y);

        if (type == 0) {
            int panelY = lines < 3 ? y + 3 : y + 14;
            drawPanel(g, x, panelY);
        } else {
            int panelY = y - 126;
            drawPanel(g, x, panelY);
        }

        drawWrappedText(g, message, 0, 64, textTop, 1, lines, 20, true, 1, 0);
    }

    private static int computeBubbleTextTop(int type, int lines, int y) {
        if (lines < 3) {
            // Type 0 text sits below y, and other types sit above y by the height of the lines.
            // Example: 2 lines of type 1 give y - 28.
            return type == 0 ? y + 20 + 5 : y - (lines - 1) * 20 - 8;
        }
        if (lines == 5) {
            return type == 0 ? y + 20 + 20 : y - (lines - 1) * 20 - 10;
        }
        return type == 0 ? y + 20 + 14 : y - (lines - 1) * 20 - 10;
    }
    private static void applyLevelFlags(int textIdx, boolean keep, int type) {
        // The banner restarts only for new text, when the old text was kept, or when the banner is
        // neither showing (0) nor starting (3). Repeating the same text on a live banner therefore
        // does not reset its countdown.
        if (bannerIndex[type] != textIdx || bannerKeep[type]
                || bannerState[type] != 0 && bannerState[type] != 3) {
            bannerIndex[type] = textIdx;
            triggerAnim(type == 0 ? 0 : 4);
            bannerKeep[type] = keep;
            bannerDone[type] = false;
            firstTime = false;
        }
    }

    public static void setLevelState(int textIdx, boolean keepText, boolean resetNext) {
        // With musicEnabled off, banner requests are ignored entirely.
        if (!musicEnabled) {
            return;
        }

        applyLevelFlags(textIdx, keepText, 0);

        if (resetNext) {
            // The second banner always shows text 57.
            applyLevelFlags(57, keepText, 1);
        }
    }

    public static void resetBanners() {
        bannerState[0] = 2;
        // Banner 1 is not forced to close when it is already hidden.
        if (bannerState[1] != 1) {
            bannerState[1] = 2;
        }
    }

    private static void drawBanners(Graphics g) {
        for (int type = 0; type < 2; type++) {
            if (bannerState[type] == 1) {
                continue;
            }
            int lines = 0;
            int padding = 0;
            if (bannerIndex[type] >= 0 && bannerIndex[type] < textData.length) {
                String message = decodeUtf8(textData[bannerIndex[type]]);
                lines = countLines(message, 0, 0, true);
                padding = 8 + lines * 20;
            }
            // Banner states: 3 starts a 30-frame countdown and moves to 0. 0 draws the bubble and
            // counts down. At zero a kept banner goes to 2, otherwise it stays drawn and only
            // firstTime is set. 2 becomes hidden (1) on the next frame.
            switch (bannerState[type]) {
                case 0:
                    if (--pathX[type] <= 0) {
                        if (bannerKeep[type]) {
                            bannerState[type] = 2;
                        } else {
                            firstTime = true;
                        }
                    }
                    // Banner 1 is pushed below bannerY and banner 0 above it, both by the text
                    // height plus 8.
                    int bubbleY = bannerY[type] + (type == SLOT_START ? padding : -padding);
                    drawMessageBubble(g, type, bannerIndex[type], bannerX, bubbleY);
                    break;
                case 2:
                    bannerState[type] = 1;
                    firstTime = true;
                    break;
                case 3:
                    bannerState[type] = 0;
                    pathX[type] = 30;
                    break;
            }
        }
    }

    private static void setCameraAxis(boolean enabled, int value) {
        hintTextIndex = value;
        hintVisible = enabled;
    }

    private void drawHint(Graphics g) {
        if (!hintVisible) {
            return;
        }
        drawHintAt(g, hintTextIndex);
        setHighlight(2, 1);
    }

    private static void drawHintAt(Graphics g, int textIdx) {
        drawCenteredMessage(g, textIdx, 64, 78);
    }

    private static void drawCenteredMessage(Graphics g, int textIdx, int x, int y) {
        String message = decodeUtf8(textData[textIdx]);
        int lines = countLines(message, 0, 0, true);
        // Centres the text block on y. Example: 3 lines give a top of y - 11.
        int textTop = y - ((lines - 1) * 20 - 18) / 2;
        drawWrappedText(g, message, 0, x, textTop, 1, lines, 20, true, 1, 0);
    }

    private static void drawWorld(Graphics g) {
        drawScrollingView(g, cameraX, cameraY);
        fillScreen(g, 0);
    }

    // 主菜单绘制入口
    private void drawMenu(Graphics g) {
        drawWorld(g);
        final int MENU_X = 64;
        int y = 57;

        drawCentered(g, decodeUtf8(textData[16]));
        // Six entries, 15 px apart from y = 54. Their text indices come from defaultPalette, and
        // idleTimer marks the selected one.
        for(int i = 0; i < 6; ++i) {
            int selected = idleTimer == i ? 1 : 0;
            if (idleTimer == i) {
                drawWrappedText(g, decodeUtf8(textData[defaultPalette[i]]), 0, MENU_X, y - 3, 1, 1, 20, false, 0, selected);
            } else {
                drawWrappedText(g, decodeUtf8(textData[defaultPalette[i]]), 0, MENU_X, y - 3, 1, 1, 20, false, 1, selected);
            }
            y += 15;
        }

    }

    // 绘制圆角面板
    private static void drawPanel(Graphics g, int x, int y) {
        g.setColor(0xFFFFFF);
        g.fillRoundRect(x, y, 126, 126, 20, 20);
        g.setColor(0x5D3442);
        g.fillRoundRect(x + 1, y + 1, 124, 124, 20, 20);
    }

    // 绘制进度条
    private static void drawProgressBar(Graphics g, int width, int cx, int cy, int color, boolean hasCorner) {

        g.setColor(color);
        cy += 2;
        int barHeight = 11;
        int barTop = cy - 7;
        int margin = 6;

        g.fillRect(cx - width / 2 + margin, barTop, width - margin * 2, barHeight);

        int leftX = cx - width / 2 - 7 + 1 + margin;
        // Full 11 px circles at both ends round off the bar.
        g.fillArc(leftX, barTop, barHeight, barHeight, 90, 360);

        int rightX = cx + width / 2 - 7 - 1 - margin;
        g.fillArc(rightX, barTop, barHeight, barHeight, 90, 360);

        if (hasCorner) {
            g.fillArc(cx - width / 2 - 21 + margin, cy - 12, 20, 20, 90, 360);

            drawAnimFrame(g, 0, 41, 0, cx - width / 2 - 15 + 11, cy, 0);
        }
    }

    // 绘制主菜单状态
    private void drawMenuState(Graphics g) {
        drawBackground(g);
        if (menuIndex == 0) {
            drawPatch(g, 0, idleTimer, 64, 94);
            return;
        }

        if (menuIndex == 1) {
            // Every 2 ticks the patch frame advances: menuIndex 1 uses frames from 1, and
            // menuIndex 2 uses frames from 3.
            drawPatch(g, 1 + transitionTick / 2, idleTimer, 64, 94);

            ++transitionTick;
            if (isTickReady()) {
                menuIndex = 0;
            }
            return;
        }

        if (menuIndex == 2) {
            drawPatch(g, 3 + transitionTick / 2, idleTimer, 64, 94);
            ++transitionTick;
            if (isTickReady()) {
                menuIndex = 0;
                return;
            }
        }
    }


    public static void triggerAnim(int type) {
        switch (type) {
            case SLOT_HERO:
                bannerState[0] = 3;
                break;

            case SLOT_START:
            case SLOT_LEVEL:
            case 3:
                // Types 1 to 3 map to slots 0 to 2. A hide is requested only for a slot that is
                // showing or sliding in, never for one that is idle or already hiding.
                if (animState[type - 1] != 3 && animState[type - 1] != 0) {
                    animState[type - 1] = 3;
                }
                break;
            case 4:
                bannerState[1] = 3;
                break;
        }
    }

    /**
     * Chunk layout: id short, 4 header bytes, module count and 4 bytes per module, then frame
     * count. Each frame has 2 ignored bytes, a part count and 4 bytes per part. Then comes the
     * sequence count, and each sequence has 1 ignored byte, a length and 2 bytes per entry.
     */
    private static int readAnimation(DataInputStream input, int animIndex) throws Exception {
        int read = 0;
        levelAnimIds[animIndex] = (short) input.readUnsignedShort();

        for (int i = 0; i < 4; i++) {
            animHeaders[animIndex][i] = input.readByte();
        }

        int frameCount = input.readUnsignedShort();
        moduleData[animIndex] = new byte[frameCount * 4];
        read += 4;
        read += input.read(moduleData[animIndex], 0, frameCount * 4);

        int animCount = input.readUnsignedShort();
        read += 2;
        frameData[animIndex] = new byte[animCount][];

        for (int i = 0; i < animCount; i++) {
            input.readUnsignedByte();
            input.readUnsignedByte();
            int partCount = input.readUnsignedByte();
            read += 3;
            frameData[animIndex][i] = new byte[partCount * 4];
            read += input.read(frameData[animIndex][i], 0, partCount * 4);
        }

        int renderCount = input.readUnsignedShort();
        read += 2;
        sequenceLengths[animIndex] = new byte[renderCount];
        bitmapData[animIndex] = new byte[renderCount][];

        for (int i = 0; i < renderCount; i++) {
            input.readUnsignedByte();
            int partCount = input.readUnsignedByte();
            read += 2;
            sequenceLengths[animIndex][i] = (byte) partCount;
            bitmapData[animIndex][i] = new byte[partCount * 2];
            input.read(bitmapData[animIndex][i]);
            read += 1;
        }

        return read;
    }

    private int loadAnimations() throws Exception {
        int size = 0;
        setDataStream(new DataInputStream(this.getClass().getResourceAsStream("/a.bin")));
        int animCount = readShort();
        size += 2;

        levelAnimIds = new short[animCount];
        moduleData = new byte[animCount][];
        frameData = new byte[animCount][][];
        bitmapData = new byte[animCount][][];
        sequenceLengths = new byte[animCount][];
        animHeaders = new byte[animCount][4];

        for (int i = 0; i < animCount; i++) {
            new StringBuffer().append("+++++load level uesed animation data ID = ").append(i).toString();
            int chunkLength = readShort();
            size += 2;
            size += readAnimation(dataStream, i);
            new StringBuffer().append("load level uesed animation data ID = ").append(i).toString();
            new StringBuffer().append("-----load level uesed animation data ID = ").append(i).toString();
        }

        setDataStream(null);

        releaseAnimations();

        return size;
    }

    private static void releaseAnimations() {
        // Sets 0 to 3 and set 28 stay in memory. The rest are dropped until loadLevelAnimations
        // reads the ones a level needs.
        for (int id = 4; id < levelAnimIds.length; id++) {
            if (id == 28) {
                continue;
            }

            moduleData[id] = null;
            frameData[id] = null;
            bitmapData[id] = null;
            sequenceLengths[id] = null;
        }

        System.gc();
    }

    private int loadLevelAnimations(int loadType) throws Exception {
        int size = 0;
        setDataStream(new DataInputStream(("").getClass().getResourceAsStream("/a.bin")));
        int animCount = readShort();

        size += 2;

        for (int i = 0; i < animCount; i++) {
            int chunkLength = readShort(); // 本chunk的大小
            size += 2;
            // Sets 0 to 3 stay loaded from loadAnimations and are skipped. Set 28 is always read,
            // whatever the load type.
            if (i < 4) {
                skipChunk(chunkLength);
                continue;
            }
            if (i == 28) {
                size += readAnimation(dataStream, i);
                continue;
            }

            switch (loadType) {
                case 0:
                    size += readAnimation(dataStream, i);
                    break;
                case 1:
                    // levelAnimIds[i] comes from the earlier full pass in loadAnimations, because
                    // the id is read only once the chunk is loaded. loadAnimations must therefore
                    // run before this.
                    if (isFlagSet(colCache[0], colCache[1], levelAnimIds[i])) {
                        size += readAnimation(dataStream, i);
                    } else {
                        skipChunk(chunkLength);
                    }
                    break;
                case 2:
                    // levelNumber is 1-based and each level has a pair of bounds. Level 1 uses
                    // indices 0 and 1, level 2 uses 2 and 3.
                    if (isFlagSet(levelBounds[(levelNumber - 1) * 2],
                            levelBounds[(levelNumber - 1) * 2 + 1], levelAnimIds[i])) {
                        size += readAnimation(dataStream, i);
                    } else {
                        skipChunk(chunkLength);
                    }
                    break;
            }
        }

        setDataStream(null);

        return size;
    }
    private static boolean isFrameValid(int setIndex, int frameIndex, int partIndex) {
        // Checks only that the set is loaded and the indices are in range. The sequence bounds
        // come from sequenceLengths.
        return bitmapData[setIndex] != null && frameIndex >= 0 && frameIndex < sequenceLengths[setIndex].length
                && partIndex >= 0 && partIndex < sequenceLengths[setIndex][frameIndex];
    }

    public static int getFrameOffsetY(int setIndex, int frameIndex, int partIndex) {
        return isFrameValid(setIndex, frameIndex, partIndex) ? (bitmapData[setIndex][frameIndex][partIndex * 2 + 1] & 0xFF) : -1;
    }

    private static void drawFramePart(Graphics g, int setIndex, int frameIndex, int partIndex, int[] coord, int flip) {
        int[] pos = Cursor.toPoint(coord);
        int drawX = pos[0] - cameraX + offsetX;
        int drawY = pos[1] - cameraY + offsetY;
        drawAnimFrame(g, setIndex, frameIndex, partIndex, drawX, drawY, flip);
    }

    private static void drawAnimFrame(Graphics g, int setIndex, int frameIndex, int has, int x, int y, int flip) {
        if (animations[levelAnimIds[setIndex]] != null) {
            animations[levelAnimIds[setIndex]].play(flip);
        }
        if (setIndex == 1) {
            if (frameIndex >= 5) {
                animations[2].play(2);
            }
        }

        drawAnimPart(g, setIndex, x, y, getFrameOffsetX(setIndex, frameIndex, has));
    }

    public static int getFrameOffsetX(int setIndex, int frameIndex, int partIndex) {
        return isFrameValid(setIndex, frameIndex, partIndex) ? (bitmapData[setIndex][frameIndex][partIndex * 2] & 0xFF) : -1;
    }

    public static void drawAnimPart(Graphics g, int index, int x, int y, int frame) {
        if (animFrames[levelAnimIds[index]] == null && animations[levelAnimIds[index]] == null) {
            return;
        }
        // A -1 from getFrameOffsetX/Y, meaning an invalid sequence or entry, draws nothing.
        if (frame < 0) {
            return;
        }

        byte[] data = frameData[index][frame];
        for (int i = 0; i < data.length; i += 4) {
            int imageIndex = (data[i] & 0xFF) * 4;
            int transform = data[i + 1] & 0xFF;
            int regionWidth = moduleData[index][imageIndex + 2] & 0xFF;
            int regionHeight = moduleData[index][imageIndex + 3] & 0xFF;
            int drawX = x + (int) data[i + 2];
            int drawY = y + (int) data[i + 3];

            // Transform bit 2 anchors the module at its right edge and bit 1 at its bottom edge,
            // so the width or height is subtracted.
            if ((transform & 2) != 0) {
                drawX -= regionWidth;
            }
            if ((transform & 1) != 0) {
                drawY -= regionHeight;
            }

            // Modules fully outside the 128 by 149 drawing area are skipped.
            if (drawY + regionHeight < 0 || drawY >= 149) {
                continue;
            }
            if (drawX > 128 || drawX + regionWidth < 0) {
                continue;
            }
            if (animations[levelAnimIds[index]] != null) {
                animations[levelAnimIds[index]].draw(g, imageIndex >> 2, drawX, drawY, transform, 20);
            } else {
                if (animFrames[levelAnimIds[index]] != null) {
                    drawRegionImage(g, animFrames[levelAnimIds[index]][imageIndex >> 2], 0, 0, regionWidth,
                            regionHeight, transform, drawX, drawY, 20);
                }
            }
        }
    }

    public static boolean isWithinRadius2D(int[] pos1, int[] pos2, int range) {
        int dx = pos1[0] - pos2[0];
        int dy = pos1[1] - pos2[1];
        // Compares squared distances, so no square root is needed. Each coordinate difference must
        // stay below about 46340, or the squares overflow int.
        if (dx * dx + dy * dy <= range * range) {
            return true;
        }
        return false;
    }

    public static boolean isWithinRadius3D(int[] pos1, int[] pos2, int range) {
        int dx = pos1[0] - pos2[0];
        int dy = pos1[1] - pos2[1];
        int dz = pos1[2] - pos2[2];
        if (dx * dx + dy * dy + dz * dz <= range * range) {
            return true;
        }
        return false;
    }

    public static int getFrameCount(int setIndex, int partIndex) {
        // Each sequence entry is 2 bytes, so this is the number of entries.
        return bitmapData[setIndex][partIndex].length / 2;
    }

    private static void startLevel(int level) {
        loadLevel2(level);
    }

    private static void loadLevel2(int level) {
        readLevelFile(level);
        loadData();
    }

    // 读取关卡数据文件
    private static void readLevelFile(int level) {
        try {
            String name = new StringBuffer().append("/lvp").append((level - 1) / 2).append(".bin").toString();
            // Two levels share one file: levels 1 and 2 read chunks 0 and 1 of /lvp0.bin, and
            // level 3 reads chunk 0 of /lvp1.bin. lastLevel always reads chunk 0 of /lvp5.bin.
            int which = (level - 1) % 2;
            if (level == lastLevel) {
                which = 0;
                name = "/lvp5.bin";
            }

            setDataStream(new DataInputStream(name.getClass().getResourceAsStream(name)));
            readChunkTable();
            // Chunk offsets count from the start of the file, so the bytes already consumed by the
            // table are subtracted.
            skipChunk(chunkOffsets[which] - chunkOffset);

            int chunkLength = readInt(); // 本chunk的大小
            short version;

            if ((version = readShort()) != 154) {
                // Reading goes on even when the version differs.
                instance.handleBack();
            }

            int levelCount;
            cameraLockX = levelCount = readShort();

            levelType = readShort();

            offsetX = readShort();
            offsetY = readShort();
            levelFlags = readShort();

            // The file stores seconds, and the timers hold milliseconds. A value of 90 gives
            // 90000.
            startTime = frameTime = 1000 * readShort();

            int count2 = readInt();
            skipChunk(count2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
