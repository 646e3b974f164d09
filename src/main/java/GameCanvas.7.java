import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	/** Instância da GameCanvas (singleton) */
	public static GameCanvas instance;
	protected boolean running = false;
	/** Estado atual da aplicação */
	public static int gameState = 34;
	public static int subState;
	public static int cursor = 0;
	public static Ball player = null;
	public static int frameCount;
	public static int lives;
	public static int ballsLeft;
	public static boolean paused = false;
	public static boolean dirty2;
	public static int bonusPoints;
	public static int difficulty2;
	public static int cameraX;
	public static int cameraY;
	public static int cameraLockX;
	public static long lastTickTime;
	public static int mode = 0;
	public static boolean inputLocked;
	public static int[] effectX;
	public static int[] effectY;
	public static boolean musicEnabled = true;
	public static boolean firstRun = true;
	public static boolean demoMode = false;
	public static boolean bonusFlag = false;
	public static boolean musicOn = true;
	public static int fps = 30;

	static int[] rowBuf;
	static int[] colCache = new int[2];
	public static boolean ready;
	public static boolean canContinue;

	static final byte[] animTable = { 1, 1, 1, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 0, 0, 1, 1, 0, 0, 1, 0,
			0, 1, 0, 0, 0 };
	public static boolean dirty;

	static int[] counterX = new int[3];
	public static Image bgImage = null;
	public static Image[] backgroundImages = null;
	public static boolean busy;
	static int[] lastDirX = new int[3];
	static boolean[] flags = new boolean[3];
	static int[] counters = new int[3];
	public static final int[] popupStartX = { 0, 0, 0 };
	public static final int[] popupStartY = { 0, 0, 0 };
	public static final int[] offsets = { 0, 50, 50 };
	public static final int[] altOffsets = { -30, 0, 0 };
	public static Image animFrames[][];
	public static Animation[] animations;
	static short[] levelAnimIds;
	static byte[][] moduleData;
	static byte[][][] frameData;
	static byte[][][] bitmapData;
	static byte[][] frameCounts;
	static int chunkOffset;
	static int[] chunkOffsets;

	public static int mapWidth;
	public static int mapHeight;
	public static int tileCols;
	public static int tileRows;
	public static int originX;
	public static int originY;
	public static Image bufferImage;
	public static Graphics bufferGraphics;
	public static byte tileData[];
	public static Cursor[] allSprites;
	public static Cursor[] layerPool;
	public static int layerTotal;
	public static Cell[] effectSprites;
	public static int effectCount;
	public static int spriteCount;
	static Animation backLayer;
	static Animation frontLayer;
	static int mapFlags;
	public static int[] blockRect;
	private static int blockSearchStart;
	static int[][] blockPlacements;
	static int[][] blockDefs;
	static int[] blockMapSize;
	static short blockMapIndex;
	public static int[] cellRect;
	public static int chosenIndex;
	public static int partHeader;
	public static int slotData[][];
	public static int slotExtra[][];
	public static int slotCount;
	public static int slotCapacity;
	public static int drawLayer;
	static boolean endingMode;
	static boolean endingDone;

	/** Intersecção de dois rectângulos, ou null se não se sobrepõem. */
	private static int[] intersectRects(int[] a, int[] b) {
		if (rectsOverlap(a, b)) {
			int[] r = new int[4];
			// Rectangles are [left, top, right, bottom]. The overlap is the larger of the two
			// starts and the smaller of the two ends.
			r[0] = a[0] > b[0] ? a[0] : b[0];
			r[1] = a[1] > b[1] ? a[1] : b[1];
			r[2] = a[2] < b[2] ? a[2] : b[2];
			r[3] = a[3] < b[3] ? a[3] : b[3];
			return r;
		}
		return null;
	}

	/** Desenha as partes visíveis de um frame de animação dentro da área de recorte. */
	private static void drawAnimSprites(Graphics g, int anim, int x, int y, int clipX, int clipY, int clipW, int clipH,
			int frame) {
		g.setClip(clipX, clipY, clipW, clipH);
		// A negative frame draws nothing. If an Animation exists for the id it is used, and the
		// image array is used only when it doesn't.
		if ((animFrames[levelAnimIds[anim]] != null || animations[levelAnimIds[anim]] != null) && frame >= 0) {
			final byte[] parts = frameData[anim][frame];
			// Each part takes four bytes: module index, flags, and the signed x and y offsets.
			for (int p = 0; p < parts.length; p += 4) {
				// Modules take four bytes each, with width at +2 and height at +3. module >> 2
				// gets the module index back.
				final int module = (parts[p] & 0xff) * 4;
				final int partFlags = parts[p + 1] & 0xff;
				final int width = moduleData[anim][module + 2] & 0xff;
				final int height = moduleData[anim][module + 3] & 0xff;
				int baseX = x;
				int baseY = y;
				int drawX = baseX + parts[p + 2];
				int drawY = baseY + parts[p + 3];
				// Flag bit 2 anchors the part at its right edge, and bit 1 anchors it at its
				// bottom edge.
				if ((partFlags & 2) != 0)
					drawX -= width;
				if ((partFlags & 1) != 0)
					drawY -= height;
				// Parts that lie wholly outside the clip rectangle are skipped.
				if (!(drawY + height < clipY || drawY > clipY + clipH || drawX > clipX + clipW || drawX + width < clipX)) {
					if (animations[levelAnimIds[anim]] != null)
						animations[levelAnimIds[anim]].drawFrame(g, module >> 2, drawX, drawY, partFlags, 20);
					else if (animFrames[levelAnimIds[anim]] != null)
						drawRegionImage(g, animFrames[levelAnimIds[anim]][module >> 2], 0, 0, width, height, partFlags,
								drawX, drawY, 20);
				}
			}
		}
	}

	/**
	 * Tiles are two bytes each, so the index is doubled; for example, with tileCols 10, col 3 and
	 * row 2 give (2*10+3)<<1 = 46. Cells outside the grid give -1.
	 */
	private static int tileIndex(int col, int row) {
		return col >= 0 && col < tileCols && row >= 0 && row < tileRows ? (row * tileCols + col) << 1 : -1;
	}

	private static void loadLevel(int index) throws Exception {
		setDataStream(new DataInputStream(instance.getClass().getResourceAsStream("/bm.bin")));
		readChunkTable();
		skipChunk(chunkOffsets[index] - chunkOffset);

		// The layout is an int count, then three ints per placement: definition index, column and
		// row. A short count follows, then four ints per definition: origin column, origin row,
		// width and height in cells. Two ints give the block map size.
		blockPlacements = new int[readInt()][3];
		for (int i = 0; i < blockPlacements.length; i++)
			for (int c2 = 0; c2 < 3; c2++)
				blockPlacements[i][c2] = readInt();

		blockDefs = new int[readShort()][4];
		for (int i = 0; i < blockDefs.length; i++)
			for (int c2 = 0; c2 < 4; c2++)
				blockDefs[i][c2] = readInt();

		blockMapSize = new int[2];
		blockMapSize[0] = readInt();
		blockMapSize[1] = readInt();
		setDataStream(null);
	}

	private static int findTile(int px, int py) {
		// Only a window of six placements starting at blockSearchStart is tried first. The window
		// reaches its last entry without a hit, either at blockSearchStart+5 or at the final
		// placement, and then the scan falls back from blockSearchStart down to 0.
		for (int block = blockSearchStart; block < blockSearchStart + 6 && block < blockPlacements.length; block++) {
			if (tileFits(px, py, block)) {
				// The cell is made relative to the placement, then shifted by the definition's
				// origin, before it is turned into a tile index.
				px -= blockPlacements[block][1];
				py -= blockPlacements[block][2];
				return tileIndex((px + blockDefs[blockPlacements[block][0]][0]),
						(py + blockDefs[blockPlacements[block][0]][1]));
			} else if (block == blockSearchStart + 5 || block == blockPlacements.length - 1)
				// NB: Tentar encontrar o bloco em outros sitios
				for (int i = blockSearchStart; i >= 0; i--)
					if (tileFits(px, py, i)) {
						// Only a backward hit moves the window start, so the next lookup starts at
						// that placement. Forward hits leave it unchanged.
						blockSearchStart = i;
						px -= blockPlacements[i][1];
						py -= blockPlacements[i][2];
						return tileIndex((px + blockDefs[blockPlacements[i][0]][0]),
								(py + blockDefs[blockPlacements[i][0]][1]));
					}
		}
		// -1 means no placement covers the cell, the same value tileIndex gives for a cell off the
		// grid.
		return -1;
	}

	/** Verifica se a célula (x, y) se sobrepõe ao bloco indicado. */
	private static boolean tileFits(int x, int y, int index) {
		// The cell rectangle starts one pixel in from the cell's left and top edges; for x = 2 it
		// spans 17..23 inside the cell's pixels 16..23.
		cellRect[0] = x * 8 + 1;
		cellRect[1] = y * 8 + 1;
		cellRect[2] = cellRect[0] + 8 - 2;
		cellRect[3] = cellRect[1] + 8 - 2;
		// Placements and definition sizes are in 8-pixel cells; for example, placement column 4
		// with width 3 gives pixels 32..55.
		blockRect[0] = blockPlacements[index][1] << 3;
		blockRect[1] = blockPlacements[index][2] << 3;
		blockRect[2] = blockRect[0] + (blockDefs[blockPlacements[index][0]][2] << 3) - 1;
		blockRect[3] = blockRect[1] + (blockDefs[blockPlacements[index][0]][3] << 3) - 1;
		return rectsOverlap(cellRect, blockRect);
	}

	/** Verifica se o bloco indicado está dentro da área visível. */
	private static boolean tileInView(int index) {
		final int view[] = new int[4];
		final int block[] = new int[4];
		view[0] = originX;
		view[1] = originY;
		// The visible area is 144 by 160 pixels from originX/originY, with inclusive corners.
		view[2] = view[0] + 144 - 1;
		view[3] = view[1] + 160 - 1;
		block[0] = blockPlacements[index][1] * 8;
		block[1] = blockPlacements[index][2] * 8;
		block[2] = block[0] + blockDefs[blockPlacements[index][0]][2] * 8 - 1;
		block[3] = block[1] + blockDefs[blockPlacements[index][0]][3] * 8 - 1;
		return rectsOverlap(view, block);
	}

	private static void loadMapPart(int index, int anim) {
		try {
			setDataStream(new DataInputStream(
					"".getClass().getResourceAsStream(new StringBuffer().append("/mp_").append(index).append(".bin").toString())));
			readChunkTable();

			backLayer = new Animation();
			backLayer.x = 2;
			backLayer.reset();
			backLayer.setFrame(anim, -1);
			backLayer.setAnim(anim);

			frontLayer = new Animation();
			frontLayer.x = 2;
			frontLayer.reset();
			frontLayer.setFrame(anim, -1);
			frontLayer.setAnim(anim);

			Animation.configure(2, 100);
			setDataStream(null);
			System.gc();
		} catch (final Exception exception) {
			exception.printStackTrace();
		}
	}

	private static void loadPartData() {
		try {
			final int indexMap = chosenIndex;
			setDataStream(new DataInputStream(
					"".getClass().getResourceAsStream(new StringBuffer().append("/p").append(chosenIndex / 7).append(".bin").toString())));
			readChunkTable();
			skipChunk(chunkOffsets[indexMap % 7] - chunkOffset);
			// The 7-byte header is three shorts and one byte, so the rest of the chunk is tile
			// data.
			final int i = chunkSize(indexMap % 7) - 7;

			partHeader = readShort();
			mapWidth = readShort();
			mapHeight = readShort();

			// The tile grid keeps the part's own size even when the block map size replaces
			// mapWidth/mapHeight below.
			tileCols = mapWidth;
			tileRows = mapHeight;
			readByte();

			tileData = new byte[i];
			readBytes(tileData);
			setDataStream(null);

			if ((mapFlags & 1) != 0) {
				loadLevel(blockMapIndex);
				mapWidth = blockMapSize[0];
				mapHeight = blockMapSize[1];
			}
		} catch (final Exception exception) {
			exception.printStackTrace();
		}
	}

	private static void updateParts() {
		for (int i = 0; i < spriteCount; i++)
			allSprites[i].update();
		for (int i = 0; i < effectCount; i++)
			effectSprites[i].update();

	}

	private static void unloadLevel2() {
		tileData = null;
		clearLayers();
		Stage.release();
		bufferImage = null;
		bufferGraphics = null;
		blockPlacements = null;
		blockDefs = null;
		blockMapSize = null;
		blockPlacements = null;
		blockDefs = null;
	}

	private static void updateLayers(int i) {
		backLayer.setAnim(i);
		frontLayer.setAnim(i);
		refreshView();
	}

	private static void clearLayers() {
		layerTotal = 0;
		allSprites = null;
		effectCount = 0;
		effectSprites = null;
		for (int i = 0; i < layerPool.length; i++)
			layerPool[i] = null;
		System.gc();
	}

	private static void refreshView() {
		// This turns the view into a cell range; for example, originX 20 gives columns 2 to
		// (164/8)-1 = 19.
		renderTiles(originX / 8, originY / 8, (originX + 144) / 8 - 1, (originY + 160) / 8 - 1);
	}

	/** Procura na lista a camada com a coluna e linha dadas; devolve 0 se não existir. */
	public static int findSlot(int col, int row) {
		for (int i = 0; i < layerTotal; i++)
			if (layerPool[i].col == col && layerPool[i].row == row)
				return i;

		return 0;
	}

	private static void initIntro() throws Exception {
		final boolean flag1 = hasKey(0x8000);
		final boolean flag2 = hasKey(0x14020);
		if (flag1 || flag2) {
			System.gc();
			bgImage = loadImage("/splash.gli");
			loadGame();

			if (flag2) {
				endingMode = true;
				endingDone = true;
			} else {
				endingMode = false;
				endingDone = false;
			}

			changeState(6);
			setMenuState(5);
			playSound(11);
		}
		ballsLeft = 0;
	}

	/** Tamanho da tabela, i.e. nº de elementos sobre o qual operar */
	public static void allocSlots(int size) {
		slotData = new int[size][];
		slotExtra = new int[size][];
		slotCapacity = size;
		slotCount = 0;
	}

	/** Liberta a memória */
	public static void freeSlots() {
		slotData = null;
		slotExtra = null;
		slotCapacity = 0;
		slotCount = 0;
	}

	/** Fn para alocar um slot de um determinado tipo. */
	private static int allocSlot(int slot) {
		if (slotCount >= slotCapacity)
			return -1;

		boolean flag = false;
		int free_slot = -1;
		for (int i = 0; i < slotCapacity && !flag; i++)
			if (slotData[i] == null) {
				flag = true;
				free_slot = i;
			}

		if (!flag)
			return -1;

		// The type sets the size of the extra array. An unknown type returns -1 without using the
		// slot.
		switch (slot) {
			case 0: // efeito
				slotExtra[free_slot] = new int[13];
				break;
			case 1: // track
				slotExtra[free_slot] = new int[9];
				break;
			case 2:
				slotExtra[free_slot] = new int[14];
				break;
			case 3:
				slotExtra[free_slot] = new int[23];
				break;
			case 4:
				slotExtra[free_slot] = new int[6];
				break;
			case 5:
				slotExtra[free_slot] = new int[0];
				break;
			default:
				return -1;
		}
		// slotData layout: [0] type, [1..3] position, [4] tick counter, [5] anim, [6] sequence,
		// [7] frame, [8] frame ticks, [9] end flag, [10] limit, [11] draw argument, [12] layer.
		// The type is set by the spawner, not here.
		slotData[free_slot] = new int[13];

		slotCount++;
		return free_slot;
	}

	/** Fn para libertar o slot específico. */
	public static void freeSlot(int slot) {
		// slotCount drops every time this runs, so each slot must be freed only once.
		slotData[slot] = null;
		slotExtra[slot] = null;
		slotCount--;
	}

	/** Obter o valor num determinado slot. */
	public static final int getSlotValue(int slot, int index) {
		return slotData[slot][index];
	}

	/** Permite modificar um determinado slot. */
	public static final void setSlotValue(int slot, int index, int value) {
		slotData[slot][index] = value;
	}

	/** Define um valor extra do slot. */
	public static final void setSlotExtra(int slot, int index, int value) {
		slotExtra[slot][index] = value;
	}

	/** Retorna um valor extra do slot. */
	public static final int getSlotExtra(int slot, int index) {
		return slotExtra[slot][index];
	}

	private static int updateSlots() {
		// Returns 1 when there are no live slots, otherwise 0.
		if (slotCount <= 0)
			return 1;

		for (int i = 0; i < slotCapacity; i++)
			if (slotData[i] != null)
				updateSlot(i);

		return 0;
	}

	/** Actualizar o slot específico. */
	private static void updateSlot(int slot) {
		switch (slotData[slot][0]) {
			case 0: // efeito
				updateSlotPhase(slot);
				break;
			case 1: // track
				updateWalkPhase(slot);
				break;
			case 2:
				updateObject(slot);
				break;
			case 3:
				updateEffect(slot);
				break;
			case 4:
				advancePath(slot);
				break;
			case 5:
				tickObject(slot);
				break;
		}

		// The handler above may have freed the slot, which is why advanceSlotAnim checks for null.
		advanceSlotAnim(slot);
	}

	private static int advanceSlotAnim(int slot) {
		if (slotData[slot] == null)
			return -1;

		// The end flag is set only for the tick in which the sequence wraps to frame 0, so
		// isSlotDone holds for one tick.
		slotData[slot][9] = 0;
		slotData[slot][8]++;
		final int anim = slotData[slot][5];
		final int frame = slotData[slot][6];
		final int anim_frame = getFrameOffsetY(anim, frame, slotData[slot][7]);
		// [8] is reset only when the sequence wraps, not on each frame step.
		if (slotData[slot][8] > anim_frame) {
			slotData[slot][7]++;
			if (slotData[slot][7] >= frameCounts[anim][frame]) {
				slotData[slot][7] = 0;
				slotData[slot][8] = 0;
				slotData[slot][9] = 1;
			}
		}
		return 0;
	}

	private static final void resetSlotState(int slot, int i) {
		slotData[slot][6] = i;
		slotData[slot][7] = 0;
		slotData[slot][8] = 0;
		slotData[slot][9] = 0;
	}

	/** Indica se a animação do slot chegou ao fim */
	private static final boolean isSlotDone(int slot) {
		if (slotData[slot][9] == 1)
			return true;
		return false;
	}

	/** Desenha os slots da camada indicada */
	public static void renderSlots(Graphics g, int ground) {
		drawLayer = ground;
		if (slotCount <= 0)
			return;
		final int ai[] = new int[3];

		for (int i = 0; i < slotCapacity; i++)
			if (slotData[i] != null)
				switch (slotData[i][0]) {
					// Types 0, 4, 5 and unknown types draw only on their own layer. Type 3 draws
					// on every layer, and type 1 picks its layer in renderSlot.
					default:
						if (slotData[i][12] != ground)
							break;
						ai[0] = slotData[i][1];
						ai[1] = slotData[i][2];
						ai[2] = slotData[i][3];
						drawFramePart(g, slotData[i][5], slotData[i][6], slotData[i][7], ai, slotData[i][11]);
						break;

					case 2:
						if (slotData[i][12] != ground)
							break;
						drawObject(g, i);
						break;

					case 3:
						drawSegments(g, i);
						break;

					case 1: // track
						renderSlot(g, i);
						break;
				}

	}

	/** Cria um slot de efeito com posição e velocidade iniciais. */
	public static int spawnSlot(int apos[], int avel[], int animType, int anim, int velocity) {
		final int free_slot = allocSlot(0); // Efeito
		if (free_slot == -1)
			return -1;

		slotData[free_slot][0] = 0;
		slotData[free_slot][1] = apos[0];
		slotData[free_slot][2] = apos[1];
		slotData[free_slot][3] = apos[2];
		slotData[free_slot][4] = 0;
		slotData[free_slot][11] = anim;
		// For effect slots the velocity argument is the lifetime in ticks. avel is the per-tick
		// velocity, and [3..5] are per-tick acceleration, starting at zero.
		slotData[free_slot][10] = velocity;
		slotData[free_slot][5] = 17;
		resetSlotState(free_slot, 29);
		slotExtra[free_slot][6] = 0;
		slotExtra[free_slot][0] = avel[0];
		slotExtra[free_slot][1] = avel[1];
		slotExtra[free_slot][2] = avel[2];
		slotExtra[free_slot][3] = 0;
		slotExtra[free_slot][4] = 0;
		slotExtra[free_slot][5] = 0;

		// Other animType values leave [12] at its zeroed default, which is the same as case 0.
		switch (animType) {
			default:
				break;

			case 0:
				slotExtra[free_slot][12] = 0;
				break;

			case 1:
				slotExtra[free_slot][12] = 1;
				break;
		}
		return free_slot;
	}

	/** Fn para actualizar o slot específico */
	private static void updateSlotPhase(int slot) {
		switch (slotExtra[slot][6]) {
			case 0: // start
				updateStartPhase(slot);
				break;

			case 1: // track
				updateTrackPhase(slot);
				break;

			case 2: // fall
				updateFallPhase(slot);
				break;

			case 3: // wait
				updateWaitPhase(slot);
				break;

			case 4: // finish
				updateFinishPhase(slot);
				break;
		}
	}

	/** Liberta o slot quando a animação termina. */
	private static void updateWaitPhase(int slot) {
		if (isSlotDone(slot))
			freeSlot(slot);
	}

	/** Termina a fase final do slot específico */
	private static void updateFinishPhase(int slot) {
		player.setFlag(0xff);
		if (isSlotDone(slot)) {
			player.reset();
			player.captured = true;
			clearKeys();
			player.init();
			paused = true;
			Ball.setState(1);
			player.pos[0] = slotExtra[slot][0];
			player.pos[1] = slotExtra[slot][1];
			Ball.stopped = true;
			freeSlot(slot);
		}
	}

	private static void updateStartPhase(int slot) {
		final int ai[] = new int[3];
		ai[0] = slotData[slot][1];
		ai[1] = slotData[slot][2];
		ai[2] = slotData[slot][3];
		// A free player in state 2 within radius 204 is caught. The slot then moves from its
		// current position to the player's target over 10 steps.
		if (!player.hit && !player.captured)
			if (player.state == 2)
				if (isWithinRadius3D(player.target, ai, 204)) {
					player.setAction(6);
					slotExtra[slot][6] = 1;
					slotData[slot][4] = 0;
					slotExtra[slot][7] = 0;
					slotExtra[slot][8] = 10;
					slotExtra[slot][9] = slotData[slot][1];
					slotExtra[slot][10] = slotData[slot][2];
					slotExtra[slot][11] = slotData[slot][3];
					Stage.blocked = false;
					return;
				}
		slotData[slot][4]++;
		// Once the lifetime runs out without a catch, the slot plays sequence 31 and is freed when
		// that sequence ends.
		if (slotData[slot][4] >= slotData[slot][10]) {
			slotExtra[slot][6] = 3;
			resetSlotState(slot, 31);
			return;
		}
		final int type = slotExtra[slot][12];
		slotData[slot][1] += slotExtra[slot][0];
		slotData[slot][2] += slotExtra[slot][1];
		slotData[slot][3] += slotExtra[slot][2];
		switch (type) {
			case 0:
				slotExtra[slot][0] += slotExtra[slot][3];
				slotExtra[slot][1] += slotExtra[slot][4];
				slotExtra[slot][2] += slotExtra[slot][5];
				break;
			case 1:
				final int vel[] = new int[3];
				final int pos[] = new int[3];
				pos[0] = slotData[slot][1];
				pos[1] = slotData[slot][2];
				pos[2] = slotData[slot][3];
				vel[0] = slotExtra[slot][0];
				vel[1] = slotExtra[slot][1];
				vel[2] = slotExtra[slot][2];
				// Mode 1 steers the velocity toward the player's target instead of applying
				// acceleration.
				steerVector(pos, vel, player.target, 12, 89);
				slotExtra[slot][0] = vel[0];
				slotExtra[slot][1] = vel[1];
				slotExtra[slot][2] = vel[2];
				break;
		}
	}

	private static void updateFallPhase(int slot) {
		slotData[slot][4]++;
		// The player is moved with the slot for 30 ticks, then the finish phase waits for sequence
		// 31 to end.
		if (slotData[slot][4] >= 30) {
			resetSlotState(slot, 31);
			slotExtra[slot][6] = 4;
			player.setFlag(0xff);
			Ball.stopped = true;
			return;
		}
		slotData[slot][1] += slotExtra[slot][0];
		slotData[slot][2] += slotExtra[slot][1];
		slotData[slot][3] += slotExtra[slot][2];
		slotExtra[slot][0] += slotExtra[slot][3];
		slotExtra[slot][1] += slotExtra[slot][4];
		slotExtra[slot][2] += slotExtra[slot][5];
		player.moveTo(slotData[slot][1], slotData[slot][2], slotData[slot][3]);
		Ball.stopped = false;
	}

	/** Move o slot da posição guardada até ao alvo do jogador. */
	private static void updateTrackPhase(int slot) {
		final int start[] = new int[3];
		start[0] = slotExtra[slot][9];
		start[1] = slotExtra[slot][10];
		start[2] = slotExtra[slot][11];
		final int step = slotExtra[slot][7];
		final int total = slotExtra[slot][8];
		final int pos[] = interpolate(start, player.target, step, total);
		slotData[slot][1] = pos[0];
		slotData[slot][2] = pos[1];
		slotData[slot][3] = pos[2];
		slotExtra[slot][7]++;
		// The step is used before it is incremented, so steps 0..total are all drawn: 11 ticks
		// when total is 10.
		if (slotExtra[slot][7] > slotExtra[slot][8]) {
			slotExtra[slot][6] = 2;
			slotExtra[slot][0] = 0;
			slotExtra[slot][1] = 0;
			slotExtra[slot][2] = 0;
			slotExtra[slot][3] = 0;
			slotExtra[slot][4] = 0;
			// The fall phase starts from rest with an acceleration of 4 on the third axis only.
			slotExtra[slot][5] = 4;
			resetSlotState(slot, 30);
		}
	}

	/** Funçao que aloca o slot */
	public static int spawnTrackedSlot(int apos[], int avel[], int anim, int velocity) {
		final int free_slot = allocSlot(1); // track
		if (free_slot == -1)
			return -1;
		slotData[free_slot][0] = 1;
		slotData[free_slot][1] = apos[0];
		slotData[free_slot][2] = apos[1];
		slotData[free_slot][3] = apos[2];
		slotData[free_slot][4] = 0;
		slotData[free_slot][11] = velocity;
		final int ai[] = subVec(avel, apos);

		// The step count is distance divided by anim, with a minimum of 1; for example, length 200
		// and anim 8 give 25. anim must not be 0.
		final int steps = approxLength3(ai[0], ai[1], ai[2]) / anim;
		slotData[free_slot][10] = steps > 0 ? steps : 1;
		slotData[free_slot][5] = 35;
		resetSlotState(free_slot, 5);
		slotExtra[free_slot][3] = avel[0];
		slotExtra[free_slot][4] = avel[1];
		slotExtra[free_slot][5] = avel[2];
		slotExtra[free_slot][0] = apos[0];
		slotExtra[free_slot][1] = apos[1];
		slotExtra[free_slot][2] = apos[2];
		slotExtra[free_slot][6] = 0;
		slotExtra[free_slot][7] = 0;
		// In phase 1 the slot lives 20 ticks. [4] is reset on arrival, so those ticks are counted
		// from arrival.
		slotExtra[free_slot][8] = 20;
		return free_slot;
	}

	/** Funçao para avançar para o proximo estado do slot */
	private static void updateWalkPhase(int slot) {
		final int ai[] = new int[3];
		ai[0] = slotData[slot][1];
		ai[1] = slotData[slot][2];
		ai[2] = slotData[slot][3];
		// The player can collect the slot only after it arrives, in phase 1 or 2, within radius
		// 307.
		if ((slotExtra[slot][6] == 1) | (slotExtra[slot][6] == 2))
			if (!player.hit && !player.captured)
				if (isWithinRadius3D(player.target, ai, 307)) {
					player.setAction(11);
					freeSlot(slot);
					return;
				}
		slotData[slot][4]++;
		switch (slotExtra[slot][6]) {
			case 0:
				final int from[] = new int[3];
				final int to[] = new int[3];
				from[0] = slotExtra[slot][0];
				from[1] = slotExtra[slot][1];
				from[2] = slotExtra[slot][2];
				to[0] = slotExtra[slot][3];
				to[1] = slotExtra[slot][4];
				to[2] = slotExtra[slot][5];
				final int pos[] = interpolate(from, to, slotData[slot][4], slotData[slot][10]);
				slotData[slot][1] = pos[0];
				slotData[slot][2] = pos[1];
				slotData[slot][3] = pos[2];
				if (slotData[slot][4] >= slotData[slot][10]) {
					slotData[slot][4] = 0;
					// [7] picks what happens on arrival. Mode 2 keeps the sequence that was
					// already playing.
					switch (slotExtra[slot][7]) {
						case 0:
							slotExtra[slot][6] = 1;
							resetSlotState(slot, 7);
							break;
						case 1:
							slotExtra[slot][6] = 2;
							resetSlotState(slot, 10);
							break;
						case 2:
							slotExtra[slot][6] = 1;
							break;
					}
				}
				break;

			case 1:
				if (slotData[slot][4] >= slotExtra[slot][8]) {
					freeSlot(slot);
					return;
				}
				break;

			case 2:
				// Phase 2 waits for its sequence to end, then switches to phase 1 with sequence 4.
				if (isSlotDone(slot)) {
					slotExtra[slot][6] = 1;
					resetSlotState(slot, 4);
				}
				break;
		}
	}

	/** responsável por renderizar o slot */
	private static void renderSlot(Graphics g, int slot) {
		final int ai[] = new int[3];
		ai[0] = slotData[slot][1];
		ai[1] = slotData[slot][2];
		switch (drawLayer) {
			case 0:
				if (slotExtra[slot][6] == 1)
					return;
				ai[2] = slotData[slot][3];
				drawFramePart(g, slotData[slot][5], slotData[slot][6], slotData[slot][7], ai, slotData[slot][11]);
				break;
			case 1:
				return;
			case 2:
				if (slotExtra[slot][6] == 1) {
					ai[2] = slotData[slot][3];
					drawFramePart(g, slotData[slot][5], slotData[slot][6], slotData[slot][7], ai, slotData[slot][11]);
					return;
				}
				// Outside phase 1, layer 2 draws sequence 6, frame 0, at the destination height
				// instead of the current one.
				ai[2] = slotExtra[slot][5];
				drawFramePart(g, slotData[slot][5], 6, 0, ai, slotData[slot][11]);
				return;
		}
	}
}
