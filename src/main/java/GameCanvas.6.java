import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	public static final int[] bgColors = {91, 91, 221};

	public static GameCanvas gc;
	
	protected boolean running = false;

	public static int gameState = 34;
	public static int subState;
	public static int cursor;
	public static Ball player;
	public static int frameCount;
	
	public static int ballsLeft;
	public static boolean soundOn;
	
	public static int comboCount;
	
	public static int bonusPoints;
	
	public static int difficulty2;
	
	public static int cameraX;
	public static int cameraY;
	public static Cursor actorSprites;
	public static long frameTime;
	public static boolean inputLocked;
	public static int[] effectX;
	static int[] position = new int[2];
	public static boolean viewFlag;
	static int[] viewData = new int[3];
	static int CurView;
	
	public static Image logoImage = null;
	
	public static Image bgImage = null;
	public static Image[] backgroundImages = null;
	public static int bonus;
	public static boolean fadeIn;
	public static boolean busy;
	public static int extraCount;
	static long[] lastChangeTime = new long[3];
	static int[] lastX = new int[3];
	static int[] lastY = new int[3];
	static int[] hitCounts = new int[3];
	static int[] lastDirX = new int[3];
	static boolean[] flags = new boolean[3];
	static int[] slotCounts = new int[3];
	public static int offsetX, offsetY;
	public static int idleTimer;
	public static int levelNumber;
	public static int maxLevel;
	public static boolean bigLayout;
	static int unlockCount;
	public static int bonusFlag2;
	public static int mapWidthTiles;
	public static int mapHeightTiles;
	private static int mapWidth;
	private static int mapHeight;
	public static int originX;
	public static int originY;
	/**
	 * Always equals originX % 144, since both start at 0 and move together in steps of 8; wrapY
	 * likewise equals originY % 160.
	 */
	private static int wrapX;
	private static int wrapY;
	public static int maxOriginX;
	public static int maxOriginY;
	public static int maxCameraX;
	public static int maxCameraY;
	public static Image bufferImage;
	public static Graphics bufferGraphics;
	public static byte[] tileData;
	public static Cursor[] allSprites;
	public static Cursor[] layerPool;
	public static int layerTotal;
	public static Cell[] effectSprites;
	public static int effectCount;
	public static int spriteCount;
	public static int[] activeBounds;
	public static int activeMargin;
	public static int animFrame;
	public static boolean playerDrawn;
	public static int[] originBounds;
	public static int[] spriteBounds;
	public static int[] cameraBounds;
	public static boolean snapCamera;
	public static Cursor cameraTarget;
	public static int[] cameraOffset;
	public static int cameraMode;
	public static int shakeCount;
	public static boolean cameraLocked;
	static int focusX;
	static int focusY;
	public static boolean viewReady;
	static Animation backLayer;
	static Animation frontLayer;
	static int[] clipRect;
	static int mapFlags;
	public static int[] partBounds;
	private static int pendingTile;
	public static int chosenIndex;
	public static int displayState;

	/**
	 * Up to level 9 the next level simply follows. Beyond that every path ends in gotoLevel(10),
	 * with maxLevel keeping the furthest level, and releaseLevel runs twice. Example: finishing
	 * level 5 gives maxLevel 5 and level 6, while finishing level 9 gives maxLevel 10 and level
	 * 10.
	 */
	private static void advanceLevel() {

		releaseLevel();
		if (GameCanvas.levelNumber <= 9) {
			maxLevel = GameCanvas.levelNumber;
			GameCanvas.levelNumber++;
		} else {
		   	if(!isGameOver()){
			maxLevel++;
		   	}
			GameCanvas.levelNumber = maxLevel;
		}
		if (GameCanvas.levelNumber > 9) {
			gotoLevel(10);
		}
		if ((GameCanvas.levelNumber == 14 && GameCanvas.unlockCount < 3)|| (GameCanvas.levelNumber == 17 && GameCanvas.unlockCount < 6)) {
			GameCanvas.levelNumber++;
		}
		if(levelNumber<=9){
			resetLevelState();
		}
		
	}
	private static void gotoLevel(int level) {
		releaseLevel();
		if(!isGameOver()){
			maxLevel=levelNumber;
		}
		levelNumber = level;
		resetLevelState();
	}

	private static void resetLevelState() {
		changeState(10);
		idleTimer = 0;
		// Zero-based, so level 1 selects index 0.
		chosenIndex = levelNumber - 1;
	}

	private static void releaseLevel() {
		
		System.out.println("release Level");
		inputLocked = false;
		effectX = null;
		fadeIn = false;
		busy = false;
		actorSprites = null;
		unloadLevel2();
		unloadLevel();
		unloadTables();
		// The attachment is cleared before player is dropped, so any remaining reference to the
		// old ball no longer reaches it.
		if (player != null) {
			player.attachment = null;
		}
		player = null;
		cameraX = 0;
		cameraY = 0;
		freeSlots();
		stopPlayer(8);
	}

	private static void reloadLevel() throws Exception{
		readLevelFile(levelNumber);
		setDataStream((DataInputStream) null);
	}

	public static int tileIndexOf(int[] v) {
		int[] t = scaleVec(dotVec(v, bgColors), bgColors);
		return approxLength3(t[0], t[1], t[2]);
	}

	private static void loadTutorial()throws Exception {
		reloadLevel();
		changeState(9);
		if (!bigLayout) {
			clearImages();
		}
	}
	
	private static void updateViewBounds() {
		activeBounds[0] = originX - activeMargin;
		activeBounds[1] = originY - activeMargin;
		activeBounds[2] = originX + 144 + activeMargin;
		activeBounds[3] = originY + 160 + activeMargin;
	}

	/**
	 * Draws only non-background sprites with animId below 100 that touch the camera view, plus
	 * animId 36 in any case. player must be non-null.
	 */
	private static void drawVisibleSprites(Graphics g) {
		int cnt = 0;
		for (int i = 0; i < GameCanvas.layerTotal; i++) {
			GameCanvas.layerPool[i].preDraw(g);
		}
		for (int i = 0; i < GameCanvas.layerTotal; i++) {
			if (!(GameCanvas.layerPool[i].animId < 100 && !GameCanvas.layerPool[i].isBackground()
					&& (isVisibleMoving(GameCanvas.layerPool[i]) || GameCanvas.layerPool[i].animId == 36))) {
				continue;
			}
			// the player is drawn just before the first sprite that lies in front of it
			if (!GameCanvas.playerDrawn) {
				if (GameCanvas.layerPool[i].zOrder >= 0) {
					int retval = GameCanvas.player.compareDepth(GameCanvas.layerPool[i]);
					if (retval == 1) {
						GameCanvas.player.draw(g);
						GameCanvas.playerDrawn=true;
					}
				}
			}
			// animId 22 sprites share animFrame, which cycles from 0 to 19, so they animate in
			// step.
			if (GameCanvas.layerPool[i].animId == 22) {
				GameCanvas.layerPool[i].frame = GameCanvas.animFrame;
			}
			GameCanvas.layerPool[i].draw(g);
		}
		if(!GameCanvas.playerDrawn){
			GameCanvas.player.draw(g);
		}
		GameCanvas.playerDrawn= false;
		GameCanvas.animFrame = (GameCanvas.animFrame + 1)%20;
		Stage.render();
	}

	private static void tickSprites() {
		int cnt = 0;
		for (int i = 0; i < GameCanvas.layerTotal; i++) {
			if (GameCanvas.layerPool[i].dead) {
				continue;
			}
			GameCanvas.layerPool[i].update();
		}
		Stage.tick();
		for (int i = 0; i < GameCanvas.effectCount; i++) {
			if (GameCanvas.effectSprites[i].dead) {
				continue;
			}
			GameCanvas.effectSprites[i].update();
		}
	}

	// quicksort of the sprites by drawing depth
	private static void sortSprites(Cursor[] sprites, int n1,
			int n2) {
		int n3 = n1;
		int n4 = n2;
		Cursor s1 = sprites[n1];
		while (n3 < n4) {
			while (sprites[n4].compareDepth(s1) == -1 && n3 < n4) {
				n4--;
			}
			sprites[n3] = sprites[n4];
			while (sprites[n3].compareDepth(s1) == 1 && n3 < n4) {
				n3++;
			}
			sprites[n4] = sprites[n3];
		}
		sprites[n3] = s1;
		if (n3 - 1 > n1) {
			sortSprites(sprites, n1, n3 - 1);
		}
		if (n2 > n3 + 1) {
			sortSprites(sprites, n3 + 1, n2);
		}

	}

	/**
	 * Keeps allSprites order for the live sprites inside activeBounds, then merges in effects and
	 * stage objects. layerPool must have room for all three lists together.
	 */
	public static void refreshVisible() {
		int cnt = 0;
		for (int i = 0; i < GameCanvas.spriteCount; i++) {
			if (GameCanvas.allSprites[i].dead) {
				continue;
			}
			if (isVisible(GameCanvas.allSprites[i])) {
				GameCanvas.layerPool[cnt++] = GameCanvas.allSprites[i];
			}
		}
		GameCanvas.layerTotal = cnt;
		rebuildLayers();
	}

	/**
	 * The duplicate check also covers sprites inserted earlier in this call. visible is set when a
	 * sprite is added and cleared when it is out of range.
	 */
	private static void rebuildLayers() {
		int tstLayerCnt = GameCanvas.layerTotal;
		
		for (int i = 0; i < GameCanvas.effectCount; i++) {
			boolean found = false;
			if (isVisible(GameCanvas.effectSprites[i])) {
				for (int j = 0; j < tstLayerCnt; j++) {
					if (GameCanvas.layerPool[j] == GameCanvas.effectSprites[i]) {
						found = true;
					}
				}
				if (!found) {
					insertSprite(GameCanvas.layerPool,
							GameCanvas.effectSprites[i], tstLayerCnt);
					tstLayerCnt++;
					if (((GameCanvas.effectSprites[i].animId == 8) || (GameCanvas.effectSprites[i].animId == 19)))
						GameCanvas.effectSprites[i].visible = true;
				}
			} else {
				if ((GameCanvas.effectSprites[i].animId == 8)||(GameCanvas.effectSprites[i].animId == 19))
					GameCanvas.effectSprites[i].visible = false;
			}
		}
		for (int i = 0; i < Stage.objectCount
				; i++) {
			if (Stage.objects[i].dead) {
				continue;
			}
			boolean found = false;
			if (isVisible(Stage.objects[i])||Stage.objects[i].animId==36) {
				for (int j = 0; j < tstLayerCnt; j++) {
					if (GameCanvas.layerPool[j] == Stage.objects[i]) {
						found = true;
					}
				}
				if (!found) {
					insertSprite(GameCanvas.layerPool, Stage.objects[i],
							tstLayerCnt);
					tstLayerCnt++;
					Stage.objects[i].visible = true;
				}
			} else {
				Stage.objects[i].visible = false;
			}
		}
		GameCanvas.layerTotal = tstLayerCnt;
	}

	private static final boolean isVisible(Cursor s) {
		return overlapsRect(s, activeBounds);
	}

	private static final boolean isVisibleMoving(Cursor s) {
		return overlapsRect(s, GameCanvas.cameraBounds);
	}

	/**
	 * bounds holds offsets from posX and posY in [left, top, right, bottom] order. A null bounds
	 * tests the single point at the position. spriteBounds is shared scratch and changes on every
	 * call.
	 */
	private static final boolean overlapsRect(Cursor s, int[] viewBounds) {
		spriteBounds[0] = s.posX + (s.bounds == null ? 0 : s.bounds[0]);
		spriteBounds[1] = s.posY + (s.bounds == null ? 0 : s.bounds[1]);
		spriteBounds[2] = s.posX + (s.bounds == null ? 0 : s.bounds[2]);
		spriteBounds[3] = s.posY + (s.bounds == null ? 0 : s.bounds[3]);

		boolean check = false;
		if (s.getParts() == null) {
			// A sprite with an anchor also counts when a 3x3 box around anchor[1], anchor[2],
			// shifted by offsetX and offsetY, overlaps.
			if(s.hasAnchor()){
				int[] points=s.anchor;
				int[] positionBound=new int[4];
				positionBound[0]=points[1]-1+offsetX;
				positionBound[1]=points[2]-1+offsetY;
				positionBound[2]=points[1]+1+offsetX;
				positionBound[3]=points[2]+1+offsetY;
				check= (rectsOverlap(viewBounds, spriteBounds)||rectsOverlap(positionBound,viewBounds));
			}else{
				return rectsOverlap(viewBounds, spriteBounds);
			}
		} else {
			int cnt = 0;
			// Only animId 8, or 19 in state 3, tests all parts. Other 19s test partCounts[0],
			// which is allocated as 0 when missing. Any other animId with parts tests none and
			// returns false.
			if (s.animId == 8
					|| (s.animId == 19 && s.state == 3))
				cnt = s.getParts().length;
			else if(s.animId == 19)
			{  if(((Cell) s).partCounts==null){
				((Cell) s).partCounts=new int[1];
				}
				cnt = ((Cell) s).partCounts[0];
			}  
			// Only even-numbered parts are tested. Their offsets are absolute, not added to posX
			// and posY.
			for (int i = 0; i < cnt; i=i+2) {
				for(int j=0;j<4;j++){
					spriteBounds[j]=s.bounds[j]+s.getParts()[i][j%2];
				}
				check= rectsOverlap(
						viewBounds,
						spriteBounds);
				if(check) return check;
				
			}
		}
		return check;
	}
	private static void sortAllSprites() {
		// allSprites must hold at least one element, since sprites[0] is read as the pivot.
		sortSprites(GameCanvas.allSprites, 0,GameCanvas.allSprites.length - 1);
	}

	/**
	 * Puts s before the first entry whose compareDepth(s) is -1, shifting the rest right, or at
	 * len otherwise. sprites needs room for len + 1 entries.
	 */
	public static void insertSprite(Cursor[] sprites, Cursor s,
			int len) {
		boolean bIsInserted = false;
		int i;
		for (i = 0; i < len; i++) {
			if (!(sprites[i].compareDepth(s) == -1)) {
				continue;
			}
			for (int j = len; j > i; j--) {
				sprites[j] = sprites[j - 1];
			}
			sprites[i] = s;
			bIsInserted = true;
			break;
		}
		if (!bIsInserted) {
			sprites[len] = s;
		}

	}
	// camera step toward the target, coarser the farther away it is
	private static int approachValue(int cur, int diff2) {
		int value = 0;
		if (Math.abs(cur) > Math.abs(diff2)) {
			// With |cur| > |diff2|, the integer quotient is positive exactly when both have the
			// same sign.
			if (diff2 != 0 && cur / diff2 > 0) {
				cur -= diff2;
			}

			if (cur != 0) {
				int direction = cur > 0 ? 1 : -1;
				int amount = Math.abs(cur);
				if (amount < 8)
					value = 1 * direction;
				else if (amount < 32)
					value = 2 * direction;
				else if (amount < 64)
					value = 4 * direction;
				else if (amount < 128)
					value = 6 * direction;
				else
					value = 10 * direction;
				if ((diff2 * value > 0))
					value += diff2;
			}

			return value;
		}
		return cur;
	}
	private static void updateCamera(Ball target) {
		int camX = 0, camY = 0;
		if (!canMoveCamera()) {
			return;
		}
		int diff1 = target.posX - Ball.lastValues[8];
		int diff2 = target.posY - Ball.lastValues[9];
		// Without map flag bit 0 or a camera lock, the focus is the centre of the 128x149 view.
		// Otherwise it leads the motion: moving right puts the target at x 42, showing more of the
		// map ahead. When the target is still, the focus stays put unless snapCamera asks for 51,
		// 59.
		if ((mapFlags &1) == 0 && !cameraLocked) {
			GameCanvas.focusX = 64;
			GameCanvas.focusY = 74;
		} else {
			if (diff1 > 0) {
				GameCanvas.focusX = 42;
			} else if (diff1 < 0) {
				GameCanvas.focusX = 85;
			} else if (GameCanvas.snapCamera) {
				GameCanvas.focusX = 51;
			}
			if (diff2 > 0) {
				GameCanvas.focusY = 49;
			} else if (diff2 < 0) {
				GameCanvas.focusY = 99;
			} else if (GameCanvas.snapCamera) {
				GameCanvas.focusY = 59;
			}
		}
		// A mode whose target or offsets are null, or an unknown mode, leaves camX and camY at 0,
		// so the camera moves toward the top-left corner.
		if (GameCanvas.cameraMode == 0) {
			camX = target.posX - GameCanvas.focusX;
			camY = target.posY - GameCanvas.focusY;
		}

		else if (GameCanvas.cameraMode == 1
				&& GameCanvas.cameraTarget != null) {
			camX = GameCanvas.cameraTarget.posX - 64;
			camY = GameCanvas.cameraTarget.posY - 74;
		} else if (GameCanvas.cameraMode == 2 && GameCanvas.cameraTarget != null) {
			camX = (GameCanvas.cameraTarget.posX + target.posX) / 2 - 64;
			camY = (GameCanvas.cameraTarget.posY + target.posY) / 2 - 74;
		}

		else if (GameCanvas.cameraMode == 3 && GameCanvas.cameraOffset != null) {
			camX = GameCanvas.cameraOffset[0] +GameCanvas.player.posX - 64;
			camY = GameCanvas.cameraOffset[1] +GameCanvas.player.posY - 74;
		}
		else if (GameCanvas.cameraMode == 4 && GameCanvas.cameraTarget != null) {
			camX = (GameCanvas.cameraTarget.posX+player.anchor[1]+offsetX) / 2 - 64;
			camY = (GameCanvas.cameraTarget.posY+player.anchor[2]+offsetY) / 2 - 74;
		}
		int diffx = (camX - GameCanvas.cameraX);
		int diffy = (camY - GameCanvas.cameraY);
		// With a fixed focus the camera chases a third of the gap. Otherwise diff1 and diff2 let
		// it keep pace with the target's movement.
		int dx = approachValue(diffx,
				((mapFlags &1) == 0 && !cameraLocked) ? (diffx) / 3 : diff1);
		int dy = approachValue(diffy,
				((mapFlags &1) == 0 && !cameraLocked) ? (diffy) / 3 : diff2);
		GameCanvas.cameraX += dx;
		GameCanvas.cameraY += dy;
		if (GameCanvas.snapCamera) {
			GameCanvas.cameraX = target.posX - 64;
			GameCanvas.cameraY = target.posY - 74;
			GameCanvas.snapCamera = false;
		}
		// Shake moves cameraY by 5, alternately up and down, one step per frame. It is applied
		// before clamping, so part of it is cut off at the map edge.
		if (GameCanvas.shakeCount > 0) {
			GameCanvas.cameraY += ((GameCanvas.shakeCount % 2) == 1 ? -5 : 5);
			GameCanvas.shakeCount--;
		}
		if (GameCanvas.cameraX < 0)
			GameCanvas.cameraX = 0;
		else {
			if (GameCanvas.cameraX > GameCanvas.maxCameraX)
				GameCanvas.cameraX = GameCanvas.maxCameraX;
		}
		if (GameCanvas.cameraY < 0)
			GameCanvas.cameraY = 0;
		else {
			if (GameCanvas.cameraY > GameCanvas.maxCameraY)
				GameCanvas.cameraY = GameCanvas.maxCameraY;
		}
		updateCameraBounds();
	}
	private static void updateCameraBounds() {
		cameraBounds[0] = cameraX;
		cameraBounds[1] = cameraY;
		cameraBounds[2] = cameraX + 128;
		cameraBounds[3] = cameraY + 149;
	}

	public static void setSnap(boolean value) {
		GameCanvas.cameraLocked = value;
	}

	/**
	 * Positive values also play sound 2; zero stops a shake in progress.
	 */
	public static void setShake(int value) {
		if (value > 0)
			playSound(2);
		GameCanvas.shakeCount = value;
	}

	public static void setCameraTarget(Cursor target, int mode) {
		GameCanvas.cameraTarget = target;
		GameCanvas.cameraMode = mode;
	}

	/**
	 * A null array returns the camera to following the player.
	 */
	public static void setCameraOffsets(int[] offsets) {
		GameCanvas.cameraOffset = offsets;
		if (offsets != null)
			GameCanvas.cameraMode = 3;
		else
			GameCanvas.cameraMode = 0;
	}

	public static void clearCamera() {

		GameCanvas.cameraLocked = false;
		GameCanvas.cameraMode = 0;
		GameCanvas.cameraTarget = null;
		GameCanvas.cameraOffset = null;
	}

	private static void computeCameraOffset(int destLevelID, int[] cameraOffset) {
		int tgtRow, tgtCol;

		tgtRow = (int) (destLevelID / 10);
		tgtCol =  destLevelID% 10;

		// destLevelID is read as row * 10 + col, with 4 as the centre; each step from the centre
		// moves one eighth of the view. Example: 27 gives row 2 and col 7, so the offset is (48,
		// -37), with -298 / 8 truncated toward zero.
		cameraOffset[0] = (tgtCol - 4 ) * (128) / 8;
		cameraOffset[1] = (tgtRow - 4) * (149) / 8;
	}

	public static void setCameraLevel(int destLevelID) {
		int[] stageOffset = new int[2];
		computeCameraOffset(destLevelID, stageOffset);
		setCameraOffsets(stageOffset);
	}

	private static boolean canMoveCamera() {
		return !(GameCanvas.player.state == 14
				|| GameCanvas.player.state == 15
				|| GameCanvas.player.state == 16 || GameCanvas.player.state == 17);
	}

	/**
	 * Rectangles are [left, top, right, bottom] with inclusive edges, so rectangles that only
	 * touch count as overlapping.
	 */
	protected static final boolean rectsOverlap(int[] rect1, int[] rect2) {
		if (rect1[0] > rect2[2] || rect2[0] > rect1[2] || rect1[1] > rect2[3] || rect2[1] > rect1[3])
			return false;
		else return true;
	}

	/**
	 * True only when activeBounds strictly surrounds the 144x160 buffer area at the current
	 * origin.
	 */
	private static boolean cameraInsideView() {
		if (activeBounds[0] < originX && activeBounds[1] < originY
				&& activeBounds[2] > originX + 144
				&& activeBounds[3] > originY + 160)
			return true;
		return false;
	}
	private void initLevelView(){
		
		loadPartData();


		bonusFlag2=0;
		if(levelNumber==14 ||levelNumber==20)
			bonusFlag2=1;
		
		int type=0;
		switch(displayState){
		case 38:
			type=0;
			break;
		case 39:
			type=1;
			break;
		case 40:
			type=2;
			break;
			}
		loadMapPart(type,bonusFlag2);
		mapWidth = 8 * mapWidthTiles;
		mapHeight = 8 * mapHeightTiles;
		// Origin limits keep the 144x160 buffer inside the map, and camera limits do the same for
		// the 128x149 view. A map narrower than 18 tiles or shorter than 20 gives negative limits.
		maxOriginX = mapWidth - 144;
		maxOriginY = mapHeight - 160;
		maxCameraX = mapWidth - 128;
		maxCameraY = mapHeight - 149;
		wrapX = 0;
		wrapY = 0;
		originX = 0;
		originY = 0;
		// Created once and reused by later levels; its size must match the 144 and 160 used for
		// wrapping.
		if (bufferImage == null) {
			bufferImage = Image.createImage(144,160);
			bufferGraphics = null;
			bufferGraphics = bufferImage.getGraphics();
		}
		// Fills the whole buffer: tile columns 0 to 17 and rows 0 to 19.
		renderTiles(originX / 8, originY / 8, (originX + 144) / 8 - 1,
				(originY + 160) / 8 - 1);
		viewReady = true;
	
	}
		
	// the tile buffer wraps around; only the newly exposed rows and columns are redrawn
	private static void drawScrollingView(Graphics g, int baseX, int baseY) {
		int shiftX = 0, shiftY = 0;

		int previousX = originX, previousY = originY;
		int newColX = 0;
		int newRowY = 0;
		while ((baseX + 128) > (originX + 144)
				&& originX < maxOriginX) {
			shiftX += 8;
			wrapX = (wrapX + 8) % 144;
			// New columns start just past the old buffer area. Example: with previousX 0 and baseX
			// 24 there is one step of 8 and newColX is 144, so only tile column 18 is rendered.
			newColX = previousX + 144 * ((shiftX / 144 + 1));
			originX += 8;
			
		}
		while (baseX < originX && originX > 0) {
			shiftX += 8;
			wrapX = (wrapX - 8 + 144) % 144;
			originX -= 8;
			newColX = originX;
		}

		while ((baseY + 149) >= (originY + 160)
				&& originY < maxOriginY) {
			shiftY += 8;

			wrapY = (wrapY + 8) % 160;
			newRowY = (previousY + 160
					* ((shiftY / 160 + 1)));
			originY += 8;
			
		}
		while (baseY < originY && originY > 0) {
			shiftY += 8;
			wrapY = (wrapY - 8 + 160) % 160;
			originY -= 8;
			
			newRowY = originY;
		}
		// Sprite lists are rebuilt only once the buffer leaves the active area. With the origin at
		// a map edge the clamped bounds never strictly contain it, so every scroll there rebuilds.
		if (shiftX != 0 || shiftY != 0) {
			if (!cameraInsideView()) {
				activeBounds[0] = originX - activeMargin;
				activeBounds[1] = originY - activeMargin;
				activeBounds[2] = originX + 144 + activeMargin;
				activeBounds[3] = originY + 160 + activeMargin;
				
				if (activeBounds[0] < 0) {
					activeBounds[0] = 0;
				}
				if (activeBounds[1] < 0) {
					activeBounds[1] = 0;
				}
				if (activeBounds[2] > mapWidth) {
					activeBounds[2] = mapWidth;
				}
				if (activeBounds[3] > mapHeight) {
					activeBounds[3] = mapHeight;
				}
				refreshVisible();
			}
			
			originBounds[0] = originX;
			originBounds[1] = originY;
			originBounds[2] = originX + 144;
			originBounds[3] = originY + 160;
			if ((GameCanvas.mapFlags & 1) != 0) {
				if ((!tileInView(pendingTile))) {
					pendingTile++;
				}
			}
		}
		// Columns are rendered for the old rows, and the row pass below uses the new columns, so a
		// diagonal scroll fills the corner exactly once. A shift of a full buffer width or more
		// redraws the whole buffer.
		if (shiftX != 0) {
			if (shiftX >= 144)
				renderTiles(originX / 8, previousY / 8, (originX + 144)
						/ 8 - 1, (previousY + 160) / 8 - 1);
			else
				renderTiles(newColX / 8, previousY / 8, (newColX + shiftX) / 8
						- 1, (previousY + 160) / 8 - 1);
		}

		if (shiftY != 0) {

			if (shiftY >= 160)
				renderTiles(originX / 8, originY / 8, (originX + 144)
						/ 8 - 1, (originY + 160) / 8 - 1);
			else
				renderTiles(originX / 8, newRowY / 8, (originX + 144)
						/ 8 - 1, (newRowY + shiftY) / 8 - 1);
		}
		// The buffer holds map pixel x at x % 144 and y at y % 160, so shifting it left by baseX %
		// 144 lines those pixels up with the screen. The copies to the right and below fill the
		// part of the view that runs past the buffer edge.
		int startAscii = -(baseX % 144);
		int startDescii = -(baseY % 160);
		drawImageAt(g, bufferImage, startAscii, startDescii,
				Graphics.TOP | Graphics.LEFT);
		if ((wrapX != 0) && (wrapY != 0)) {
			drawImageAt(g, bufferImage, startAscii + 144, startDescii
					+ 160, Graphics.TOP | Graphics.LEFT);
		}
		if (wrapX != 0) {
			drawImageAt(g, bufferImage, startAscii + 144, startDescii,
					Graphics.TOP | Graphics.LEFT);
		}
		if (wrapY != 0) {
			drawImageAt(g, bufferImage, startAscii,
					startDescii + 160, Graphics.TOP | Graphics.LEFT);
		}

	}
	
	
	/**
	 * Repaints the front-layer tiles in a 3x3 tile block around the sprite, so they cover it. Bit
	 * 7 of a tile byte is passed on as 2, the low 7 bits pick the frame, and -1 means no tile.
	 */
	private static void drawSpriteTiles(Graphics g, Ball sprite) {
		int cnt = 0;
			if (sprite.needsOverlay()) {
				int[] myBounds = sprite.getPosition();
				int startTileX = (myBounds[0] + offsetX) / 8 - 1;
				int endTileX = startTileX + 2;
				int startTileY = (myBounds[1] + offsetY) / 8 - 1;
				int endTileY = startTileY + 2;
				if (startTileX < 0) {
					startTileX = 0;
				}
				if (endTileX > mapWidthTiles) {
					endTileX = mapWidthTiles;
				}
				if (startTileY < 0) {
					startTileY = 0;
				}
				if (endTileY > mapHeightTiles) {
					endTileY = mapHeightTiles;
				}

				for (int y = startTileY; y <= endTileY; y++) {
					for (int x = startTileX; x <= endTileX; x++) {
						int isCollide = 0;
						if ((GameCanvas.tileData[GameCanvas.tileIndex(x, y)] & 128) != 0) {
							isCollide = 2;
						}
						if (GameCanvas.tileData[GameCanvas.tileIndex(x, y)] == -1)
							continue;
						GameCanvas.frontLayer.drawFrame(g,
								(GameCanvas.tileData[GameCanvas.tileIndex(x, y)] & 127),
								(x * 8 - GameCanvas.cameraX) % 128,
								(y * 8 - GameCanvas.cameraY) % 149,
								isCollide, Graphics.TOP | Graphics.LEFT);
					}
				}

			}
	}
	

	/**
	 * Tile ranges are inclusive. Tile column x goes to buffer x * 8 % 144, matching the wrap used
	 * when drawing the buffer. A negative index draws nothing there.
	 */
	private static final void renderTiles(int x1, int y1, int x2, int y2) {
		int cnt;
		// The shared buffer graphics keep their clip between calls, so it is reset to the whole
		// buffer.
		bufferGraphics.setClip(0, 0, 144, 160);
		int startRowY = (y1 * 8) % 160;
		for (int y = y1; y <= y2; y++) {
			int startColX = (x1 * 8) % 144;
			for (int x = x1; x <= x2; x++) {
				boolean isCollide;
				int l;
				int index = -1;

				if ((mapFlags &1) != 0) index = findTile(x,y);
				else index = tileIndex(x, y);
					
				
				if (index >= 0) {
					// two layers per tile: back layer at index + 1, front layer at index
					for (l = 1; l >= 0; l--) {
						isCollide = false;
						if (tileData[index + l] == -1)
							continue;
						cnt = (tileData[index + l] & 127);
						if ((tileData[index + l] & 128) != 0) {
							isCollide = true;
						}
						if (l > 0) {
							backLayer.drawFrame(bufferGraphics, cnt,
									startColX , startRowY  ,
									(isCollide == true) ? 2 : 0,
									Graphics.TOP | Graphics.LEFT);
						} else {
							frontLayer.drawFrame(bufferGraphics, cnt ,((startColX)), ((startRowY)),
									(isCollide == true) ? 2 : 0,
									Graphics.TOP | Graphics.LEFT);
						}
					}
				}
				startColX += 8;
				if (startColX >= 144)
					startColX = startColX - 144;
			}
			startRowY += 8;
			if (startRowY >= 160)
				startRowY = startRowY - 160;
		}
		// Background sprites are drawn over the new tiles; the area is given in inclusive map
		// pixels.
		drawTileBlock(x1 * 8, y1 * 8, (x2 + 1) * 8 - 1, (y2 + 1) * 8 - 1);
	}

	/**
	 * For animId 19, each part overlapping the area is drawn at its part offset, and the sprite is
	 * also drawn at its own position.
	 */
	private static void drawTileBlock(int x1, int y1, int x2, int y2) {
		int[] clip=new int[4];
		clip[0]=x1;
		clip[1]=y1;
		clip[2]=x2;
		clip[3]=y2;
		Cursor temp;
		for (int i = 0; i < layerTotal; i++) {
			temp=layerPool[i];
			if(!temp.isBackground()){
				continue;
			}
			if(overlapsRect(temp, clip)){
					if(temp.animId==19){
						for(int j=0;j<temp.getParts().length;j++){
							
							partBounds[0]=temp.bounds[0]+temp.getParts()[j][0];
							partBounds[1]=temp.bounds[1]+temp.getParts()[j][1];
							partBounds[2]=temp.bounds[2]+temp.getParts()[j][0];
							partBounds[3]=temp.bounds[3]+temp.getParts()[j][1];
							if(rectsOverlap(clip, partBounds)){
								drawWrappedSprite(temp,clip ,x1, y1, x2, y2,
										temp.getParts()[j][0], temp.getParts()[j][1]);
							}
						}
					}
				drawWrappedSprite(temp,clip ,x1, y1, x2, y2,
						temp.posX, temp.posY);
			}
		}

	}
	// draws into the wrapped tile buffer, split into up to four pieces
	private static void drawWrappedSprite(Cursor temp,
			int[] Pstates, int x1, int y1, int x2,
			int y2, int sx, int sy) {
		if (wrapX == 0 && wrapY == 0) {
			drawAnimRegion(bufferGraphics, temp.animId,sx - originX,
					sy - originY, x1 - originX, y1 - originY, x2 - x1 + 1, y2 - y1 + 1,
					temp.transform);
		}
		else{
		clipRect[0] = originX;
		clipRect[1] = originY;
		clipRect[2] = originX + 144 - 1 - wrapX;
		clipRect[3] = originY + 160 - 1 - wrapY;
		int[] aux = intersectRect(Pstates, clipRect);
		if (aux != null) {
			drawAnimRegion(bufferGraphics, temp.animId, (sx
					- originX + wrapX),
					(sy - originY + wrapY), (aux[0]
							- originX + wrapX), (aux[1]
							- originY + wrapY), aux[2]
							- aux[0] + 1, aux[3] - aux[1] + 1, temp.transform);
		}
		clipRect[0] = originX + 144 - 1 - wrapX;
		clipRect[1] = originY;
		clipRect[2] = originX + 144 - 1;
		clipRect[3] = originY + 160
				- 1 - wrapY;
		aux = intersectRect(Pstates, clipRect);
		if (aux != null) {

			drawAnimRegion(bufferGraphics, temp.animId, (sx
					- originX + wrapX - 144),
					(sy - originY + wrapY), (aux[0]
							- originX + wrapX - 144), (aux[1]
							- originY + wrapY), aux[2]
							- aux[0] + 1, aux[3] - aux[1] + 1, temp.transform);
		}
		clipRect[0] = originX;
		clipRect[1] = originY + 160 - 1
				- wrapY;
		clipRect[2] = originX + 144 - 1
				- wrapX;
		clipRect[3] = originY + 160 - 1;
		aux = intersectRect(Pstates, clipRect);
		if (aux != null) {
			drawAnimRegion(bufferGraphics, temp.animId, (sx
					- originX + wrapX),
					(sy - originY + wrapY - 160), (aux[0]
							- originX + wrapX), (aux[1]
							- originY + wrapY - 160), aux[2]
							- aux[0] + 1, aux[3] - aux[1] + 1, temp.transform);
		}
		clipRect[0] = originX + 144 - 1
				- wrapX;
		clipRect[1] = originY + 160 - 1
				- wrapY;
		clipRect[2] = originX + 144 - 1;
		clipRect[3] = originY + 160 - 1;
		aux = intersectRect(Pstates, clipRect);
		if (aux != null) {
			drawAnimRegion(bufferGraphics, temp.animId, (sx
					- originX + wrapX - 144),
					(sy - originY + wrapY - 160), (aux[0]
							- originX + wrapX - 144), (aux[1]
							- originY + wrapY - 160), aux[2]
							- aux[0] + 1, aux[3] - aux[1] + 1, temp.transform);
		}
		}
	}
}
