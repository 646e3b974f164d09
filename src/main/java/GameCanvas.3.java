import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable
{

    public static GameCanvas instance;
    protected boolean running;
    public static Random random;
    static boolean hidden;
    int frameDelay;
    public static int gameState;
    public static int subState;
    public static int cursor;
    public static Ball player;
    public static int frameCount;
    public static int lives;
    public static int ballsLeft;
    public static int count;
    public static boolean gameOver;
    public static boolean paused;
    public static boolean soundOn;
    public static boolean dirty2;
    public static int hitCount;
    public static int comboCount;
    public static int bonusPoints;
    public static int difficulty2;
    public static int cameraX;
    public static int cameraY;
    public static int mode;
    public static int stateCounter;
    static long lastChangeTime[];
    static boolean flags[];
    public static boolean resumeLocked;
    public static int tileMap[][];
    public static int cellValueTable[];
    public static short cellIndex[][];
    public static int mapWidths[];
    public static int mapHeights[];
    public static int mapOrigins[][];
    public static int mapTypes[];
    public static int edgeData[][][];
    public static int headers[][];
    public static int itemData[][];
    public static int cellData[][];
    public static int extraLayers[][][];
    public static int lastShapeIndex;
    public static int lastHeightOffset;
    public static int idleTimer;
    public static Cursor allSprites[];
    public static Cell effectSprites[];
    public static int effectCount;
    public static int objectCount;
    static int currentSfx;
    static int currentMusic;
    
    /**
     * Reads every level table from the current data stream in one fixed order: tiles, cell values,
     * map slots, edge sets, items, cells, sprites, effects, then layers. Each section starts with
     * its own count, so the file must follow exactly this order and these field widths.
     */
    private static void loadData()
    {
        try
        {
            short tileCount;
            tileMap = new int[tileCount = readShort()][5];
            for(int row = 0; row < tileMap.length; row++)
            {
                for(int col = 0; col < 5; col++)
                {
                    tileMap[row][col] = readInt();
                }
            }

            int arrayQCount;
            cellValueTable = new int[arrayQCount = readInt()];
            for(int idx = 0; idx < arrayQCount; idx++)
            {
                cellValueTable[idx] = readInt();
            }

            int slotCount;
            mapWidths = new int[slotCount = readInt()];
            mapHeights = new int[slotCount];
            mapTypes = new int[slotCount];
            mapOrigins = new int[slotCount][3];
            cellIndex = new short[slotCount][];
            for(int idx = 0; idx < slotCount; idx++)
            {
                mapTypes[idx] = readInt();
                mapOrigins[idx][0] = readInt();
                mapOrigins[idx][1] = readInt();
                mapOrigins[idx][2] = readInt();
                mapWidths[idx] = readInt();
                mapHeights[idx] = readInt();
                int cellCount = readInt();
                cellIndex[idx] = new short[cellCount];
                for(int k2 = 0; k2 < cellIndex[idx].length; k2++)
                {
                    cellIndex[idx][k2] = readShort();
                }
            }

            byte edgeSets;
            // Section counts are signed bytes. A section is read only when its count is 1..127.
            if((edgeSets = readByte()) > 0)
            {
                edgeData = new int[edgeSets][][];
                headers = new int[edgeSets][];
                int sizes[] = new int[edgeSets];
                for(int idx = 0; idx < sizes.length; idx++)
                {
                    sizes[idx] = readInt();
                }

                for(int idx = 0; idx < edgeSets; idx++)
                {
                    byte block[];
                    readBytes(block = new byte[sizes[idx]]);
                    headers[idx] = new int[3];
                    headers[idx][0] = block[0];
                    headers[idx][1] = block[1];
                    headers[idx][2] = block[2];
                    // 16-bit big-endian edge count, followed by 5 ints per edge
                    int edgeCount = ((int) (block[3] & 0xff) << 8) + ((int) block[4] & 0xff);
                    edgeData[idx] = new int[edgeCount][5];
                    for(int e = 0; e < edgeCount; e++)
                    {
                        for(int f = 0; f < 5; f++)
                        {
                            // Edge e, field f starts at 5 + 20e + 4f. For example, edge 2, field 3
                            // is at byte 57. The block must hold at least 5 + 20 * edgeCount
                            // bytes.
                            edgeData[idx][e][f] = readIntAt(block, 5 + e * 20 + f * 4);
                        }
                    }

                }
            }
            byte itemSets;
            if((itemSets = readByte()) > 0)
            {
                itemData = new int[itemSets][];
                for(int idx = 0; idx < itemSets; idx++)
                {
                    itemData[idx] = new int[5];
                    itemData[idx][0] = (int) readByte() & 0xff;
                    itemData[idx][1] = (int) readByte() & 0xff;
                    itemData[idx][2] = readInt();
                    itemData[idx][3] = readInt();
                    itemData[idx][4] = readInt();
                }

            }
            byte cellSets;
            if((cellSets = readByte()) > 0)
            {
                cellData = new int[cellSets][];
                for(int idx = 0; idx < cellSets; idx++)
                {
                    cellData[idx] = new int[4];
                    cellData[idx][0] = (int) readByte() & 0xff;
                    cellData[idx][1] = (int) readByte() & 0xff;
                    cellData[idx][2] = (int) readByte() & 0xff;
                    cellData[idx][3] = (int) readByte() & 0xff;
                }

            }
            // objectCount keeps the raw short. Zero or a negative value leaves allSprites as it
            // was.
            objectCount = readShort();
            if(objectCount > 0)
            {
                allSprites = new Cursor[objectCount];
                int sizes2[] = new int[objectCount];
                for(int idx = 0; idx < objectCount; idx++)
                {
                    sizes2[idx] = readInt();
                }

                Object unused = null;
                for(int idx = 0; idx < objectCount; idx++)
                {
                    byte block[];
                    readBytes(block = new byte[sizes2[idx]]);
                    allSprites[idx] = new Cursor();
                    allSprites[idx].slot = (int) block[0] & 0xff;
                    int base[] = cornerPoint((int) block[0] & 0xff, (int) block[1] & 0xff, (int) block[2] & 0xff, (int) block[3] & 0xff);
                    // pos is the same array as base, so the height added on the next line also
                    // reaches the copied position.
                    int pos[] = base;
                    // Each step of byte 4 adds 64 units of height, a quarter of the 256 units in
                    // one tile.
                    base[2] += ((int) block[4] & 0xff) * 64;
                    for(int k2 = 0; k2 < 3; k2++)
                    {
                        allSprites[idx].position[k2] = pos[k2];
                    }

                    allSprites[idx].updatePosition();
                    allSprites[idx].orientation[0] = block[5];
                    allSprites[idx].orientation[1] = block[6];
                    allSprites[idx].orientation[2] = block[7];
                    allSprites[idx].kind = block[8];
                    allSprites[idx].initialState = allSprites[idx].state = block[9];
                    allSprites[idx].variant = block[10];
                    int extra;
                    if((extra = (int) block[11] & 0xff) > 0)
                    {
                        allSprites[idx].extraData = new byte[extra];
                        System.arraycopy(block, 12, allSprites[idx].extraData, 0, extra);
                    }
                    // Only kinds below 100 get initBehavior. All sprites still get a base value
                    // and a tile index.
                    if(allSprites[idx].kind < 100)
                    {
                        allSprites[idx].initBehavior();
                    }
                    allSprites[idx].baseValue = allSprites[idx].computeBaseValue();
                    allSprites[idx].tileIndex = tileIndexOf(allSprites[idx].position);
                }

                // Sorting runs once, after every sprite has its tileIndex and baseValue.
                sortAllSprites();
            }
            byte effectTotal;
            // effectCount takes the signed byte as read, even when it is not positive and nothing
            // is loaded.
            effectCount = effectTotal = readByte();
            if(effectTotal > 0)
            {
                effectSprites = new Cell[effectTotal];
                for(int idx = 0; idx < effectTotal; idx++)
                {
                    effectSprites[idx] = new Cell();
                    int kind = (int) readByte() & 0xff;
                    // A byte of 10 gives 10 * 256 / 4 = 640, which is two and a half tiles.
                    int posX = ((int) readByte() & 0xff) * 256 / 4;
                    int posY = ((int) readByte() & 0xff) * 256 / 4;
                    int sizeA = (int) readByte() & 0xff;
                    int sizeB = (int) readByte() & 0xff;
                    int sizeC = (int) readByte() & 0xff;
                    int hTime = readInt();
                    boolean flag = readByte() > 0;
                    effectSprites[idx].configure(posX, posY, sizeA, sizeB, kind, sizeC, hTime, flag);
                    int gValue = (int) readByte() & 0xff;
                    effectSprites[idx].orientation[0] = readByte();
                    effectSprites[idx].orientation[1] = readByte();
                    effectSprites[idx].orientation[2] = readByte();
                    int hValue = (int) readByte() & 0xff;
                    int jValue = (int) readByte() & 0xff;
                    // skipped byte
                    readByte();
                    int blockLen;
                    if((blockLen = (int) readByte() & 0xff) > 0)
                    {
                        effectSprites[idx].extraData = new byte[blockLen];
                        readBytes(effectSprites[idx].extraData);
                    }
                    effectSprites[idx].slot = gValue;
                    effectSprites[idx].kind = hValue;
                    Cursor lf = effectSprites[idx];
                    effectSprites[idx].initialState = jValue;
                    lf.state = jValue;
                    effectSprites[idx].updatePosition();
                    effectSprites[idx].initBehavior();
                    effectSprites[idx].baseValue = effectSprites[idx].computeBaseValue();
                    effectSprites[idx].tileIndex = tileIndexOf(effectSprites[idx].position);
                    if(hValue == 8 || hValue == 19)
                    {
                        effectSprites[idx].collidable = true;
                    } else
                    {
                        effectSprites[idx].collidable = false;
                    }
                }

            }
            byte layerSets;
            if((layerSets = readByte()) > 0)
            {
                int sizes3[] = new int[layerSets];
                extraLayers = new int[layerSets][][];
                for(int idx = 0; idx < layerSets; idx++)
                {
                    sizes3[idx] = readInt();
                }

                for(int idx = 0; idx < layerSets; idx++)
                {
                    byte block2[];
                    readBytes(block2 = new byte[sizes3[idx]]);
                    byte entries = block2[0];
                    // A negative entry count throws here, and the catch in loadData handles it.
                    extraLayers[idx] = new int[entries][4];
                    for(int k2 = 0; k2 < entries; k2++)
                    {
                        extraLayers[idx][k2][0] = (int) block2[1 + k2 * 3];
                        extraLayers[idx][k2][1] = (int) block2[2 + k2 * 3];
                        extraLayers[idx][k2][2] = (int) block2[3 + k2 * 3];
                    }

                    int start = entries * 3 + 1;
                    for(int k3 = 0; k3 < entries; k3++)
                    {
                        // The high byte is not masked, so it keeps its sign and the value ranges
                        // from -32768 to 32767. With 2 entries, the triples fill bytes 1..6 and
                        // the shorts fill bytes 7..10.
                        extraLayers[idx][k3][3] = ((int) block2[start + 2 * k3] << 8) + ((int) block2[start + 2 * k3 + 1] & 0xff);
                    }

                }

            }
            // Stage.initialize runs only after every table above has been filled.
            Stage.initialize();
            setDataStream((DataInputStream)null);
        }
        catch(Exception ex)
        {
            // Any read failure stops the load here. Tables read so far stay filled, and later ones
            // keep their earlier contents.
            ex.printStackTrace();
        }
    }
    
    // big-endian int at the given offset
    private static int readIntAt(byte[] block, int offset)
    {
        return ((int) (block[0 + offset] & 0xff) << 24) | ((int) (block[1 + offset] & 0xff) << 16) | ((int) (block[2 + offset] & 0xff) << 8) | (int) block[3 + offset] & 0xff;
    }
    
    public static boolean isEdgeVisible(int[] point, int headerIndex, int edgeIndex)
    {
        // True when the point is no farther from either end than the two ends are from each other.
        // edgeIndex + 1 must be a valid edge, so edgeIndex can go up to the second-to-last edge.
        int d1 = squaredDistance(point, edgeData[headerIndex][edgeIndex]);
        int d2 = squaredDistance(point, edgeData[headerIndex][edgeIndex + 1]);
        int d3 = squaredDistance(edgeData[headerIndex][edgeIndex], edgeData[headerIndex][edgeIndex + 1]);
        if(Math.max(d1, d2) <= d3)
        {
            return true;
        } else
        {
            return false;
        }
    }
    
    public static int[] edgeNormal(int headerIndex, int edgeIndex)
    {
        int vecDelta[];
        // This is the unit direction from point edgeIndex to point edgeIndex + 1, taken from the
        // first three fields of each edge.
        normalize3(vecDelta = subVec(edgeData[headerIndex][edgeIndex + 1], edgeData[headerIndex][edgeIndex]));
        return vecDelta;
    }
    
    public static int edgeFlags(int headerIndex, int edgeIndex)
    {
        return edgeData[headerIndex][edgeIndex][3];
    }
    
    public static int edgeWeight(int headerIndex, int edgeIndex)
    {
        return edgeData[headerIndex][edgeIndex][4];
    }
    
    private static int squaredDistance(int[] from, int[] to)
    {
        int sum = 0;
        for(int axis = 0; axis < 3; axis++)
        {
            // Each squared term is shifted down by 8 to keep the 8.8 scale. A difference above
            // 46340 on one axis overflows int.
            sum += (from[axis] - to[axis]) * (from[axis] - to[axis]) >> 8;
        }

        return sum;
    }

    public static int[] patchColor(int patch, int index)
    {
        // Patch 255 marks "no patch" and gives a zero vector.
        if(patch == 255)
        {
            return new int[3];
        } else
        {
            // Fractions of 0 always select triangle 0 of the tile named by the layer entry.
            return blendColor(extraLayers[patch][index][0], extraLayers[patch][index][1], extraLayers[patch][index][2], 0, 0);
        }
    }

    public static int[] tileColor(int slot, int x, int y)
    {
        return blendColor(slot, highByte(x - mapOrigins[slot][0]), highByte(y - mapOrigins[slot][1]), lowByte(x), lowByte(y));
    }

    // normal of the tile triangle that contains the fractional position
    private static int[] blendColor(int slot, int tileX, int tileY, int fracX, int fracY)
    {
        int corner;
        // The two diagonals split the tile into four triangles around the centre. Triangle 0
        // touches the y = 0 edge, 1 the right edge, 2 the far y edge and 3 the left edge. Each is
        // built from corners c and c + 1.
        if(fracY > fracX)
        {
            if(fracY > 256 - fracX)
            {
                corner = 2;
            } else
            {
                corner = 3;
            }
        } else
        if(fracY > 256 - fracX)
        {
            corner = 1;
        } else
        {
            corner = 0;
        }
        int c0[] = cornerPoint(slot, tileX, tileY, corner);
        int c1[] = cornerPoint(slot, tileX, tileY, ((corner + 1) % 4));
        int centre[] = cornerPoint(slot, tileX, tileY, 4);
        int result[];
        // For a flat tile in triangle 0, the cross product is (0, 0, 128), which normalizes to (0,
        // 0, 256).
        normalize3(result = crossVec(subVec(c0, centre), subVec(c1, centre)));
        return result;
    }

    public static int interpolatedShade(int slot, int x, int y)
    {
        int cell = cellIndexAt(slot, x, y);
        int fracX = lowByte(x);
        int fracY = lowByte(y);
        int centre = resolveColor(slot, cell, 4);
        // This picks the same four triangles as blendColor. Equality falls on the same side in
        // both methods, so the two always agree.
        if(fracY <= fracX)
        {
            if(fracY <= 256 - fracX)
            {
                int c0 = resolveColor(slot, cell, 0);
                int c1 = resolveColor(slot, cell, 1);
                // When fracY is 0, the result runs linearly along the edge from c0 to c1. For
                // example, fracX = 128 gives their midpoint.
                return c0 + ((c1 - c0) * fracX >> 8) + ((centre - (c0 + c1) / 2) * fracY >> 8);
            } else
            {
                int c0 = resolveColor(slot, cell, 1);
                int c1 = resolveColor(slot, cell, 2);
                return c0 + ((c1 - c0) * fracY >> 8) + (((c0 + c1) / 2 - centre) * (fracX - 256) >> 8);
            }
        }
        if(fracY <= 256 - fracX)
        {
            int c0 = resolveColor(slot, cell, 0);
            int c1 = resolveColor(slot, cell, 3);
            return c0 + ((c1 - c0) * fracY >> 8) + ((centre - (c0 + c1) / 2) * fracX >> 8);
        }
        int c0 = resolveColor(slot, cell, 3);
        int c1 = resolveColor(slot, cell, 2);
        return c0 + ((c1 - c0) * fracX >> 8) + (((c0 + c1) / 2 - centre) * (fracY - 256) >> 8);
    }
    
    public static int cellKind(int slot, int x, int y)
    {
        return cellType(slot, cellIndexAt(slot, x, y));
    }
    
    public static boolean isSolid(int slot, int x, int y)
    {
        return cellSolid(slot, cellIndexAt(slot, x, y));
    }
    
    public static int headerValue(int headerIndex, int valueIndex)
    {
        return headers[headerIndex][valueIndex];
    }

    public static int itemLeft(int item)
    {
        if(item == -1)
        {
            return -1;
        } else
        {
            return itemData[item][0];
        }
    }
    
    public static int itemTop(int item)
    {
        if(item == -1)
        {
            return -1;
        } else
        {
            return itemData[item][1];
        }
    }
    
    public static int[] boundsFromIndex(int item)
    {
        int bounds[] = new int[3];
        if(item != -1)
        {
            for(int k2 = 0; k2 < 3; k2++)
            {
                bounds[k2] = itemData[item][2 + k2];
            }

        }
        return bounds;
    }
    
    // corners 0..3 run clockwise from the tile origin, 4 is the tile centre
    public static int[] cornerPoint(int slot, int x, int y, int corner)
    {
        int point[] = new int[3];
        switch(corner)
        {
        case 0: // '\0'
            point[0] = x << 8;
            point[1] = y << 8;
            break;

        case 1: // '\001'
            point[0] = (x << 8) + 256;
            point[1] = y << 8;
            break;

        case 2: // '\002'
            point[0] = (x << 8) + 256;
            point[1] = (y << 8) + 256;
            break;

        case 3: // '\003'
            point[0] = x << 8;
            point[1] = (y << 8) + 256;
            break;

        case 4: // '\004'
            point[0] = (x << 8) + 128;
            point[1] = (y << 8) + 128;
            break;
        }
        point[0] += mapOrigins[slot][0];
        point[1] += mapOrigins[slot][1];
        // Every corner of a tile, including the centre, reads the same cell value and differs only
        // in its tileMap column.
        point[2] = resolveColor(slot, y * mapWidths[slot] + x, corner);
        return point;
    }

    /**
     * Cell value bits: 0..5 shape, 6..9 type, 10..13 brightness, 14..21 height offset, 22..27
     * height, 28 blocked, 29 solid.
     */
    private static int cellValue(int slot, int index)
    {
        return cellValueTable[cellIndex[slot][index]];
    }
    
    // low 6 bits select the shape, bits 14..21 hold a height offset
    private static int resolveColor(int slot, int index, int corner)
    {
        // This also sets lastShapeIndex and lastHeightOffset, so they keep the values from the
        // last lookup. The offset comes out as the field times 64. For example, a field of 3 gives
        // 3 << 14 >> 8 = 192.
        lastShapeIndex = cellValue(slot, index) & 0x3f;
        lastHeightOffset = (cellValue(slot, index) & 0x003fc000) >> 8;
        // tileMap needs a row for every shape the 6-bit field can select, and 5 columns for
        // corners 0..4.
        return tileMap[lastShapeIndex][corner] + lastHeightOffset + mapOrigins[slot][2];
    }

    private static int cellIndexAt(int slot, int x, int y)
    {
        int localX = x - mapOrigins[slot][0];
        int localY = y - mapOrigins[slot][1];
        int tileX = highByte(localX);
        int tileY;
        // Nothing checks bounds. A local x past the map width lands in the next row instead of
        // failing, so callers must stay inside the map.
        return (tileY = highByte(localY)) * mapWidths[slot] + tileX;
    }
    
    public static int colorAt(int slot, int x, int y)
    {
        return cellBrightness(slot, cellIndexAt(slot, x, y));
    }
    
    public static int cellIndexAtCell(int slot, int x, int y)
    {
        return cellHeight(slot, cellIndexAt(slot, x, y));
    }
    
    private static int cellBrightness(int slot, int index)
    {
        return (cellValue(slot, index) & 0x00003c00) >> 10;
    }
    
    private static int cellHeight(int slot, int index)
    {
        return (cellValue(slot, index) & 0x0fc00000) >> 22;
    }

    private static int cellType(int slot, int index)
    {
        return (cellValue(slot, index) & 0x000003c0) >> 6;
    }
    
    private static boolean cellSolid(int slot, int index)
    {
        if((cellValue(slot, index) & 0x20000000) >> 29 > 0)
        {
            return true;
        } else
        {
            return false;
        }
    }

    public static boolean isBlocked(int slot, int x, int y)
    {
        if((cellValue(slot, cellIndexAt(slot, x, y)) & 0x10000000) != 0)
        {
            return true;
        } else
        {
            return false;
        }
    }
    
    private static void applyDpad()
    {
        // Each combined mask covers a soft or navigation code and a digit. For example, 4100 is
        // 4096 | 4. Later checks overwrite earlier ones, so when keys are held together the last
        // match wins.
        if(hasKey(4100))
        {
            lives = -256;
        }
        if(hasKey(8448))
        {
            lives = 256;
        }
        if(hasKey(1040))
        {
            frameCount = -256;
        }
        if(hasKey(2112))
        {
            frameCount = 256;
        }
        if(hasKey(2) && mode == 0)
        {
            // 181 on both axes gives a diagonal of about 256, since 2 * 181 * 181 = 65522, close
            // to 256 * 256.
            frameCount = -181;
            lives = -181;
        }
        if(hasKey(8) && mode == 0)
        {
            frameCount = 181;
            lives = -181;
        }
        if(hasKey(128) && mode == 0)
        {
            frameCount = -181;
            lives = 181;
        }
        if(hasKey(512) && mode == 0)
        {
            frameCount = 181;
            lives = 181;
        }
        if(hasKey(0x40000))
        {
            player.actionTimer = 30;
        }
    }

    public static void startWatch(int time)
    {
        dirty2 = true;
        comboCount = time;
        bonusPoints = 0;
    }

    public static boolean hasKey(int key)
    {
        if((ballsLeft & key) != 0)
        {
            return true;
        } else
        {
            return false;
        }
    }

    public static final void clearKeys()
    {
        ballsLeft = count = 0;
    }
    
    protected final void keyPressed(int code)
    {
        if(gameOver)
        {
            return;
        }
        int flag = keyToFlag(code);
        // In state 15, key 5 (flag 32) is ignored on press but still handled on release.
        if(gameState == 15 && flag == 32)
        {
            return;
        }
        if(paused)
        {
            // While paused, only flags 0x10000, 0x8000 and 32 get through.
            flag = maskKey(flag);
        }
        hitCount = flag;
        // startWatch sets the comboCount mask. Each press that matches it adds one bonus point.
        if(dirty2 && (comboCount & flag) != 0)
        {
            bonusPoints++;
        }
        ballsLeft |= flag;
        // Pressing a key takes it out of the released mask, so a later release of another key does
        // not clear it.
        count &= ~flag;
    }
    
    protected final void keyReleased(int code)
    {
        if(gameOver)
        {
            return;
        }
        int flag = keyToFlag(code);
        if(paused)
        {
            flag = maskKey(flag);
        }
        count |= flag;
        // This clears every key released since the last clearKeys, not only this one.
        ballsLeft &= ~count;
        handleCheatKey(flag);
    }

    private static int maskKey(int flags)
    { 
        int masked;
        return masked = flags & 0x18020;
    }

    private static int keyToFlag(int code)
    {
        switch(code)
        {
        case 49: // '1'
            return 2;

        case 51: // '3'
            return 8;

        case 57: // '9'
            return 512;

        case 55: // '7'
            return 128;

        case 50: // '2'
            return 4;

        case 56: // '8'
            return 256;

        case 53: // '5'
            return 32;

        case 54: // '6'
            return 64;

        case 52: // '4'
            return 16;

        case 48: // '0'
            return 1;

        case -1: 
        case 1: // '\001'
            return 4096;

        case 42: // '*'
            return 131072;

        case 35: // '#'
            return 0x40000;

        case -6: 
        case 6: // '\006'
            return 8192;

        case -5: 
        case 5: // '\005'
            return 2048;

        case -22: 
        case 22: // '\026'
            return 0x10000;

        case -21: 
        case 21: // '\025'
            return 0x8000;

        case -20: 
        case 20: // '\024'
            return 0x4000;

        case -2: 
        case 2: // '\002'
            return 1024;
        }
        return 0;
    }

    private void handleBack()
    {
        // The first back press only sets running. A second press destroys the MIDlet.
        if(!running)
        {
            running = true;
        } else
        {
            ((MIDlet)GloftTRMA.midlet).notifyDestroyed();
        }
    }

    protected final void hideNotify()
    {
        hidden = true;
        // -1 means no player is active on that channel.
        if(currentMusic != -1)
        {
            stopPlayer(currentMusic);
        }
        if(currentSfx != -1)
        {
            stopPlayer(currentSfx);
        }
    }

    protected final void showNotify()
    {
        frameDelay = 2;
        switch(gameState)
        {
        default:
            break;

        case 9: // '\t'
        case 6: // '\006'
        case 5: // '\005'
        case 30: // '\036'
        case 13: // '\r'
            frameDelay = 1;
            break;
        }
        // These states try to resume on return unless resumeLocked is set.
        if(gameState == 2 || gameState == 25 || gameState == 25 || gameState == 26)
        {
            if(!resumeLocked)
            {
                tryResume(true);
            }
        }
        hidden = false;
        if(gameState == 7) idleTimer = 0;
    }

    private static int highByte(int value)
    {
        return value >> 8;
    }

    private static int lowByte(int value)
    {
        return value & 0xff;
    }

    public static int mulFixed(int a, int b)
    {
        // 8.8 fixed-point product: 384 * 512 >> 8 = 768, so 1.5 * 2 = 3.
        return a * b >> 8;
    }

    public static int[] makeVector(int x, int y, int z)
    {
        int v[];
        (v = new int[3])[0] = x;
        v[1] = y;
        v[2] = z;
        return v;
    }

    public static int[] addVec(int a[], int b[])
    {
        int sum[] = new int[3];
        for(int axis = 0; axis < 3; axis++)
        {
            sum[axis] = a[axis] + b[axis];
        }

        return sum;
    }

    public static int[] subVec(int a[], int b[])
    {
        int diff[] = new int[3];
        for(int axis = 0; axis < 3; axis++)
        {
            diff[axis] = a[axis] - b[axis];
        }

        return diff;
    }

    public static int[] scaleVec(int factor, int v[])
    {
        int scaled[] = new int[3];
        for(int axis = 0; axis < 3; axis++)
        {
            scaled[axis] = v[axis] * factor >> 8;
        }

        return scaled;
    }

    public static int dotVec(int a[], int b[])
    {
        int sum = 0;
        for(int axis = 0; axis < 3; axis++)
        {
            sum += a[axis] * b[axis] >> 8;
        }

        return sum;
    }

    private static int[] crossVec(int a[], int b[])
    {
        int cross[];
        (cross = new int[3])[0] = (a[1] * b[2] - a[2] * b[1]) >> 8;
        cross[1] = (a[2] * b[0] - a[0] * b[2]) >> 8;
        cross[2] = (a[0] * b[1] - a[1] * b[0]) >> 8;
        return cross;
    }

    public static int[] scale2(int factor, int v[])
    {
        int scaled[] = new int[2];
        for(int axis = 0; axis < 2; axis++)
        {
            scaled[axis] = v[axis] * factor >> 8;
        }

        return scaled;
    }

    public static int dot2(int a[], int b[])
    {
        int sum = 0;
        for(int axis = 0; axis < 2; axis++)
        {
            sum += a[axis] * b[axis] >> 8;
        }

        return sum;
    }

    public static void normalize2(int v[])
    {
        int length;
        // Short vectors are left unchanged, which avoids dividing by zero. Otherwise the result
        // has a length of about 256.
        if((length = approxLength2(v[0], v[1])) < 4)
        {
            return;
        } else
        {
            v[0] = (v[0] << 8) / length;
            v[1] = (v[1] << 8) / length;
            return;
        }
    }

    public static void normalize3(int v[])
    {
        int length;
        if((length = approxLength3(v[0], v[1], v[2])) < 4)
        {
            return;
        } else
        {
            v[0] = (v[0] << 8) / length;
            v[1] = (v[1] << 8) / length;
            v[2] = (v[2] << 8) / length;
            return;
        }
    }

    public static int[] copyVec(int v[])
    {
        int copy[] = new int[3];
        for(int axis = 0; axis < 3; axis++)
        {
            copy[axis] = v[axis];
        }
        return copy;
    }

    public static final void setVec(int a[], int b[])
    {
        for(int axis = 0; axis < 3; axis++)
        {
            a[axis] = b[axis];
        }
    }

    public static final void subtractInto(int a[], int b[], int out[])
    {
        for(int axis = 0; axis < 3; axis++)
        {
            out[axis] = a[axis] - b[axis];
        }
    }

    public static final void addInto(int a[], int b[], int out[])
    {
        for(int axis = 0; axis < 3; axis++)
        {
            out[axis] = a[axis] + b[axis];
        }

    }

    public static final void setVecValues(int v[], int x, int y, int z)
    {
        v[0] = x;
        v[1] = y;
        v[2] = z;
    }

    public static final int fixedMul(int a, int b)
    {
        return a * b >> 8;
    }

    // octagonal approximation of the 2D vector length
    public static int approxLength2(int x, int y)
    {
        int absX = Math.abs(x);
        int absY = Math.abs(y);
        int min = Math.min(absX, absY);
        // This equals max + 0.3125 * min. For example, (300,400) gives 493, while the true length
        // is 500.
        return absX + absY - (min >> 1) - (min >> 2) + (min >> 4);
    }

    // approximation of the 3D vector length from the sorted absolute components
    public static int approxLength3(int x, int y, int z)
    {
        int sum = 0;
        // The factor of 1024 keeps precision through the shifts. Components above 2097151
        // overflow.
        int hi = Math.abs(x) * 1024;
        int mid = Math.abs(y) * 1024;
        int lo = Math.abs(z) * 1024;

        if(mid < hi)
        {
            int swap = hi;
            hi = mid;
            mid = swap;
        }
        if(lo < mid)
        {
            int swap = mid;
            mid = lo;
            lo = swap;
        }
        if(mid < hi)
        {
            int swap = hi;
            hi = mid;
            mid = swap;
        }
        // After the swaps, lo holds the largest component and hi the smallest. The result is
        // largest + 11/32 of the middle + 1/4 of the smallest. For example, (256,256,256) gives
        // 408, while the true length is about 443.
        return (lo + 11 * (mid >> 5) + (hi >> 2)) >> 10;
    }

    public static final int randomRange(int min, int max)
    {
        // Both bounds are inclusive; for example, (2,5) gives 2..5. max must not equal min - 1,
        // because the modulus would then be zero.
        return Math.abs(random.nextInt()) % (max - min + 1) + min;
    }

    private static void setDirection(int speed, int angle, int out[])
    {
        out[0] = speed * cosDeg(angle) >> 8;
        out[1] = speed * sinDeg(angle) >> 8;
    }

    static
    {
        // The game always starts in state 34.
        gameState = 34;
        paused = false;
        mode = 0;
        lastChangeTime = new long[3];
        flags = new boolean[3];
    }
}
