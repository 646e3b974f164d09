import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas and Runnable that hold the game's state in static fields, so the static helpers below can
 * use it without a canvas reference.
 */
public final class GameCanvas extends Canvas implements Runnable {

	public static GameCanvas instance;
	protected boolean running = false;
	public static int gameState = 34;
	public static int nextState;
	public static int stateTimer;
	public static Ball player;
	public static int frameCount;
	public static int ballsLeft;
	public static int count;
	public static boolean gameOver;
	public static boolean paused = false;
	public static boolean soundOn;
	public static boolean dirty2;
	public static int hitCount;
	public static int comboCount;
	public static int bonusPoints;
	public static int cameraX;
	public static int cameraY;
	public static Cursor actorSprites;
	public static Cursor bannerWidget;
	public static Cursor hudWidget;
	public static Cursor detailPanel;
	public static Cursor[] cursorSprites = new Cursor[3];
	public static int collectTotal;
	public static long lastTickTime;
	public static long timeBonus;
	public static boolean inputLocked;
	public static int[] effectX;
	public static int[] effectY;
	public static boolean musicEnabled = true;
	public static boolean firstRun = true;
	public static boolean demoMode;
	public static boolean bonusFlag;
	public static boolean musicOn = true;
	public static int fps = 30;
	static int[] levelFlags;
	static int[] colCache = new int[2];
	public static boolean ready;
	public static boolean canContinue;
	static final byte[] animTable = { 1, 1, 1, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 0,
			0, 1, 1, 0, 0, 1, 0, 0, 1, 0, 0, 0
	};
	public static boolean dirty;
	static int[] counterX = new int[3];
	public static Image logoImage = null;
	public static Image[] backgroundImages = null;
	public static boolean busy;
	static int[] hitCounts = new int[3];
	static int[] extraCounts = new int[3];
	public static Image[][] animFrames;
	public static Image[][] animFramesAlt;
	public static Animation[] animations;
	public static Animation animSource;
	static byte[][][] layerBytes;
	public static int[][] tileMap;
	public static short[][] cellIndex;
	public static int[] tileTypes;
	public static int[] tileFlags;
	public static int[][] objectTable;
	public static int[] objectIds;
	public static int[][][] edgeData;
	public static int[][] headers;
	public static int[][] itemData;
	public static int[][] cellData;
	public static int[][][] extraLayers;
	public static int menuIndex;
	public static int tickCounter;
	public static int idleTimer;
	public static int levelNumber;
	public static int[] barHeights;
	public static boolean bigLayout;
	public static final int[] lightLevels;
	public static int timeRowStep;
	public static int ballRowStep;
	public static int bonusRowStep;
	public static int coinRowStep;
	public static int totalRowStep;
	public static int footerStep;
	static int timeScore;
	static int ballScore;
	static int specialScore;
	static int bonusScore;
	static int penaltyScore;
	static int totalScore;
	static int rank;
	static int unlockCount;
	public static int scrollSpeed;
	public static boolean confirmPending;
	static int highlightTop;
	static int highlightBottom;
	public static int blinkPhase;
	static DataInputStream dataStream;
	static int chunkIndex;
	static int chunkOffset;
	static int chunkCount;
	static int[] chunkOffsets;
	public static String creditsText;
	public static int loadStep;
	public static int levelCounter;
	static Animation backLayer;
	static Animation frontLayer;
	static Animation timeIcon;
	public static byte[][] textData;
	static int unlockedLevel;
	static int lastLevel;
	public static int levelCount;
	static int[] bestTotals;
	public static int[] bestRanks;
	public static int[] bestValues;
	public static int[] bestHits;
	public static int difficulty;

	private static void drawTime(Graphics g, int p, int l) {
		String text;
		// lastTickTime is in milliseconds. For example, 125000 gives 125 seconds, shown as "2:05";
		// seconds below 10 get a leading zero.
		int seconds = (int) (lastTickTime / 1000L) % 60;
		if (seconds < 10) {
			text = new StringBuffer().append(lastTickTime / 1000L / 60L).append(":0").append(seconds).toString();
		} else {
			text = new StringBuffer().append(lastTickTime / 1000L / 60L).append(":").append(seconds).toString();
		}
		if (!bigLayout) {
			drawTab(g, p, l, true);
		}
		timeIcon.draw(g, 0, 4, l + 4, 0, 36);
		drawWrappedText(g, text, 0, 58, l + 12, 1, 1, 20, false, 1, 0);
		drawWrappedText(g, String.valueOf(timeScore), 0, 108, l + 12, 8, 1, 20, false, 1, 0);
	}

	private static void drawBallStats(Graphics g, int p, int l, int b) {
		if (!bigLayout) {
			drawTab(g, p, l, true);
		}
		animations[2].select(b);
		drawAnimPart(g, 1, 8, l - 4, cursorSprites[b].frame);
		drawWrappedText(g, String.valueOf(b == 0 ? player.collected : player.bonusCollected), 0, 28, l + 8, 1, 1, 20,
				false, 1, 0);
		drawWrappedText(g, b == 0 ? "x" : "x", 0, 41, l + 8, 8, 1, 20, false, 1, 0);
		drawWrappedText(g, b == 0 ? "100" : "300", 0, 60, l + 8, 8, 1, 20, false, 1, 0);
		drawWrappedText(g, String.valueOf(b == 0 ? ballScore : specialScore), 0, 108, l + 8, 8, 1, 20, false, 1, 0);
		cursorSprites[b].setActive(false);
	}

	private static void drawCoinStats(Graphics g, int p, int l) {
		if (!bigLayout) {
			drawTab(g, p, l, false);
		}
		drawWrappedText(g, decodeUtf8(textData[31]), 0, 17, l + 6, 4, 1, 20, false, 1, 0);
		drawWrappedText(g, new StringBuffer().append(player.livesLost).append("").toString(), 0, 41, l + 6, 8, 1, 20,
				false, 1, 0);
		drawWrappedText(g, String.valueOf(penaltyScore), 0, 108, l + 6, 8, 1, 20, false, 1, 0);
	}

	private static void drawHitStats(Graphics g, int p, int l) {
		if (!bigLayout) {
			drawTab(g, p, l, false);
		}
		drawWrappedText(g, decodeUtf8(textData[29]), 0, 17, l + 6, 4, 1, 20, false, 1, 0);
		drawWrappedText(g, String.valueOf(totalScore), 0, 108, l + 6, 8, 1, 20, false, 1, 0);
	}

	private void drawResults(Graphics g) {
		if (bigLayout) {
			if (backgroundImages == null) {
				loadMenuImages(1);
			}
			g.fillRect(0, 0, 128, 149);
			// levelNumber is 1-based, so level 1 reads textData[32].
			drawWrappedText(g, new StringBuffer().append(decodeUtf8(textData[32 + levelNumber - 1])).append(" ").append(decodeUtf8(textData[19])).toString(), 0, 64, 27, 1, 1, 20, false, 1, 1);
			totalRowStep = coinRowStep = bonusRowStep = ballRowStep = timeRowStep = lightLevels.length - 1;
			drawTime(g, lightLevels[timeRowStep], 37);
			drawBallStats(g, lightLevels[ballRowStep], 55, 0);
			drawBallStats(g, lightLevels[bonusRowStep], 70, 2);
			drawCoinStats(g, lightLevels[coinRowStep], 88);
			drawHitStats(g, lightLevels[totalRowStep], 105);
		} else {
			g.setColor(16358956);
			g.fillRect(0, 0, 128, 149);
			totalRowStep = coinRowStep = bonusRowStep = ballRowStep = timeRowStep = lightLevels.length - 1;
			drawAnimFrame(g, 3, 0, 0, 64, 74, 0);
			drawPanel(g, 1, -110);
			drawPanel(g, 1, 117);
			drawWrappedText(g, new StringBuffer().append(decodeUtf8(textData[32 + levelNumber - 1])).append(" ").append(decodeUtf8(textData[19])).toString(), 0, 64, 10, 1, 1, 20, false, 0, 1);
			drawTime(g, lightLevels[timeRowStep], 37);
			drawBallStats(g, lightLevels[ballRowStep], 54, 0);
			drawBallStats(g, lightLevels[bonusRowStep], 71, 2);
			drawCoinStats(g, lightLevels[coinRowStep], 88);
			drawHitStats(g, lightLevels[totalRowStep], 105);
		}
		// Rows slide in one after another as the first row advances
		if (timeRowStep < lightLevels.length - 1) {
			++timeRowStep;
		}
		if (ballRowStep < lightLevels.length - 1 && timeRowStep >= 2) {
			++ballRowStep;
		}
		if (bonusRowStep < lightLevels.length - 1 && timeRowStep >= 3) {
			++bonusRowStep;
		}
		if (coinRowStep < lightLevels.length - 1 && timeRowStep >= 4) {
			++coinRowStep;
		}
		if (totalRowStep < lightLevels.length - 1 && timeRowStep >= 5) {
			++totalRowStep;
		}
		if (footerStep < lightLevels.length && totalRowStep >= lightLevels.length - 1) {
			++footerStep;
		}
		drawWrappedText(g, decodeUtf8(textData[30]), 0, 17, 130, 4, 1, 20, false, 1, 1);
		// rank is 1 to 4 after updateScores, which selects textData[109] to textData[112].
		drawWrappedText(g, decodeUtf8(textData[109 + rank - 1]), 0, 111, 130, 8, 1, 20, false, 0, 5);
		drawBlinkingText(g, 1, 12);
	}

	public static void updateScores() {
		if (timeBonus < 0L) {
			timeBonus = 0L;
		}
		// The thresholds use integer division and a strict "greater than". With collectTotal 50
		// they are 40, 30 and 20, so 41 collected gives rank 4 and 40 gives rank 3. With
		// collectTotal 0, any nonzero count gives rank 4.
		if (player.collected > collectTotal * 8 / 10) {
			rank = 4;
		} else if (player.collected > collectTotal * 6 / 10) {
			rank = 3;
		} else if (player.collected > collectTotal * 4 / 10) {
			rank = 2;
		} else {
			rank = 1;
		}
		// Best values are kept per level in 0-based arrays. levelNumber must be between 1 and the
		// arrays' length.
		if (bestRanks[levelNumber - 1] < rank) {
			bestRanks[levelNumber - 1] = rank;
		}
		// timeBonus was clamped to zero above, so a timeBonus of 45600 gives 456 and never a
		// negative value.
		timeScore = (int) (timeBonus / 100L);
		ballScore = player.collected * 100;
		specialScore = player.bonusCollected * 300;
		// Each lost life costs 500, so 2 lives lost gives -1000. The total below is clamped to
		// zero, but this row can still show a negative value.
		penaltyScore = -player.livesLost * 500;
		totalScore = timeScore + ballScore + specialScore + bonusScore + penaltyScore;
		if (totalScore < 0) {
			totalScore = 0;
		}
		if (bestTotals[levelNumber - 1] < totalScore) {
			bestTotals[levelNumber - 1] = totalScore;
		}
		if (bestValues[levelNumber - 1] < player.collected) {
			bestValues[levelNumber - 1] = player.collected;
		}
		if (bestHits[levelNumber - 1] < player.specialCount) {
			bestHits[levelNumber - 1] = player.specialCount;
		}
		unlockCount = 0;
		// Sums the best counts of all levels, so levelCount must not exceed bestHits.length.
		for (int i = 0; i < levelCount; i++) {
			unlockCount += bestHits[i];
		}
		// Raises unlockedLevel by at most one per call, and only when the game is not over.
		if (!isGameOver() && unlockedLevel < levelNumber + 1) {
			unlockedLevel++;
		}
	}

	private static void handleMenuInput() {
		if (isKeyDown(32768)) {
			if (confirmPending) {
				changeState(21);
				loadStep = 0;
				confirmPending = false;
			} else {
				changeState(6);
				setMenuState(0);
				idleTimer = 6;
				ballsLeft = 0;
			}
		} else {
			if (isKeyDown(8448)) {
				// Forward cycles 1 → 2 → 3 → 4 → 1. Back uses (s + 3) % 4, so 1 becomes 0 and 0
				// becomes 3. Speed 0 stops the credits scroll, because blinkPhase is advanced by
				// scrollSpeed.
				scrollSpeed = scrollSpeed % 4 + 1;
			} else if (isKeyDown(4100)) {
				scrollSpeed = (scrollSpeed + 3) % 4;
			}
		}
		clearKeys();
	}


	private static void drawCredits(Graphics g) {
		clearScreen(g);
		int lineCount = countLines(creditsText, 0, 20, true);
		// The text starts at the bottom edge (y = 149) and moves up by blinkPhase pixels.
		drawWrappedText(g, creditsText, 0, 64, 149 - blinkPhase, 1, lineCount, 20, true, 0, 0);
		blinkPhase += scrollSpeed;
		// Wraps once the last line has left the screen, at 16 pixels per line. For example, 10
		// lines reset when blinkPhase reaches 309.
		if (blinkPhase - 149 >= lineCount * 16) {
			blinkPhase = 0;
		}
		g.setColor(0);
		// Black bars over the top and bottom 20 pixels hide text outside the band from 20 to 129.
		g.fillRect(0, 0, 128, 20);
		g.fillRect(0, 129, 128, 20);
	}

	private static void drawCentered(Graphics g, String str) {
		drawWrappedText(g, str, 0, 64, 20, 1, 1, 20, false, 0, 0);
	}

	private static void setHighlight(int i, int j) {
		highlightTop = i;
		highlightBottom = j;
	}

	private static void drawHighlights(Graphics g) {
		if (highlightTop != -1) {
			drawAnimFrame(g, 3, 3 + highlightTop, 0, 6, 145, 0);
		}
		if (highlightBottom != -1) {
			drawAnimFrame(g, 3, 3 + highlightBottom, 0, 122, 144, 0);
		}
	}

	private static void clearScreen(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 128, 149);
	}

	private static void drawBackground(Graphics g) {
		if (backgroundImages != null) {
			for (int i = 0; i < backgroundImages.length; ++i) {
				if (backgroundImages[i] != null) {
					drawImageAt(g, backgroundImages[i], 0, i, 20);
				} else {
					loadMenuImages(1);
				}
			}
		} else {
			clearScreen(g);
		}
	}

	private static void clearImages() {
		backgroundImages = null;
	}

	private static void fillScreen(Graphics g, int color) {
		g.setColor(color);
		for (int i = 0; i <= 149; i++) {
			g.drawLine(0, i, 128, i);
		}
	}

	private static void drawBlinkingText(Graphics g, int align, int sNum) {
		// blinkPhase runs from 0 to 59, and the text is hidden when the phase mod 20 is below 10,
		// so it shows for 10 frames and hides for 10. The same counter also drives the credits
		// scroll.
		++blinkPhase;
		blinkPhase %= 60;
		if (blinkPhase % 20 < 10) {
			return;
		}
		drawWrappedText(g, decodeUtf8(textData[sNum]), 0, 64, 147, 1, 1, 20, false, 1, align);
	}

	private static boolean isTickReady() {
		// Returns true once each time the counter reaches 4, and restarts the count.
		if (tickCounter >= 4) {
			tickCounter = 0;
			return true;
		}
		return false;
	}

	private static void loadAnimation(int fIndex) {
		// When the table entry is 0, every frame is rendered into an Image array and the Animation
		// is dropped. This means it must be called once per createAnimation, because afterwards
		// animations[fIndex] is null. When the entry is nonzero, the Animation is kept and drawn
		// live in the mode set below.
		if (animTable[fIndex] == 0) {
			if (fIndex == 33 && levelNumber == 20) {
				// On level 20, chunk 33 keeps two frame sets in animFramesAlt. animFrames[33]
				// points at set 0.
				animFramesAlt[0] = new Image[animations[fIndex].frameCount];
				animFramesAlt[1] = new Image[animations[fIndex].frameCount];
				animFrames[fIndex] = animFramesAlt[0];
			} else {
				animFrames[fIndex] = new Image[animations[fIndex].frameCount];
			}
			for (int i = 0; i < animations[fIndex].frameCount; i++) {
				if (fIndex == 32 && levelNumber == 20 || fIndex == 13 && levelNumber == 17) {
					animFrames[fIndex][i] = animations[fIndex].createFrame(1, i);
					continue;
				}
				if (fIndex == 33 && levelNumber == 20) {
					animFramesAlt[0][i] = animations[fIndex].createFrame(0, i);
					animFramesAlt[1][i] = animations[fIndex].createFrame(1, i);
					continue;
				}
				if (fIndex == 33) {
					animFrames[fIndex][i] = animations[fIndex].createFrame(2, i);
					continue;
				}
				if (fIndex == 4 && !demoMode && levelNumber == 1) {
					// Keeps the Animation reachable after animations[4] is cleared below.
					animSource = animations[fIndex];
					animFrames[fIndex][i] = animations[fIndex].createFrame(1, i);
					continue;
				}
				animFrames[fIndex][i] = animations[fIndex].createFrame(0, i);
			}
			animations[fIndex] = null;
			return;
		}
		switch (fIndex) {
		case 0:
			timeIcon = animations[fIndex];
			timeIcon.mode = 3;
			break;

		case 1:
			animations[fIndex].mode = 0;
			break;

		default:
			animations[fIndex].mode = 1;
			break;
		}
		animations[fIndex].prepare(0, -1);
		Animation.setCache(1, 50);
	}

	private void updateLoading() {
		try {
			if (loadStep < 5) {
				prepareLoading();
				loadStep = 5;
			} else if (loadStep == 5) {
				setDataStream(new DataInputStream("".getClass().getResourceAsStream("/b1.bin")));
				loadStep += 4;
			} else if (loadStep == 9) {
				readChunkTable();
				loadStep += 5;
			} else if (loadStep < 70) {
				int index = chunkIndex;
				// Chunks 0 to 3 are always loaded. Higher chunks are loaded only when their bit is
				// set in the two-int mask read from the resource file.
				if (isFlagSet(colCache[0], colCache[1], index) || index < 4) {
					new StringBuffer().append("+++++loading anim gfx ").append(index).toString();
					// Offsets are relative to the end of the chunk table, so the skip is the
					// distance from the current position to the chunk's start.
					skipChunk(chunkOffsets[index] - chunkOffset);
					createAnimation(index);
					// Reading the chunk leaves the stream at its end. Recording that end makes the
					// next skip distance correct.
					chunkOffset = chunkOffsets[chunkIndex + 1];
					loadAnimation(index);
					new StringBuffer().append("loading anim gfx").append(index).toString();
					new StringBuffer().append("------loading anim gfx ").append(index).toString();
					System.gc();
				}
				if (index == 0) {
					Animation.setCache(3, 100);
				}
				// Spreads the rest of the bar up to 70 over the remaining chunks. For example, at
				// 14 with chunkCount 20 and chunkIndex 0, it adds 56 / 19 = 2. Integer division
				// can add 0, but the divisor is 1 on the last chunk, so it lands exactly on 70.
				loadStep += (70 - loadStep) / (chunkCount - 1 - chunkIndex++);
			} else if (loadStep < 75) {
				setDataStream((DataInputStream) null);
				System.gc();
				loadStep = 75;
			} else if (loadStep < 80) {
				loadStage(1);
				loadStep = 85;
			} else if (loadStep < 90) {
				loadSounds();
				loadStep = 95;
			} else if (loadStep == 95) {
				Animation.setCache(1, 50);
				Animation.setCache(0, 20);
				loadStep += 5;
			} else if (loadStep >= 100) {
				// Releases the logo that loadGameLogo leaves in place.
				logoImage = null;
				changeState(13);
				loadStep = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void loadStage(int stage) throws Exception {
		// Stage -1 runs both parts.
		if (stage == -1 || stage == 0) {
			setDataStream(new DataInputStream("".getClass().getResourceAsStream("/b1.bin")));
			readChunkTable();
			for (int i = 4; i < chunkCount; i++) {
				if (isFlagSet(colCache[0], colCache[1], i)) {
					skipChunk(chunkOffsets[i] - chunkOffset);
					createAnimation(i);
					chunkOffset = chunkOffsets[i + 1];
					loadAnimation(i);
				}
			}
		}
		if (stage == -1 || stage == 1) {
			// Closes the chunk stream before loading the level animations.
			setDataStream((DataInputStream) null);
			loadLevelAnimations(1);
			animations[0].prepare(0, -1);
			Animation.setCache(3, 100);
		}
	}

	static void setDataStream(DataInputStream input) throws Exception {
		// Closing the old stream also drops its chunk table. Offsets are only valid while the
		// stream they came from is open.
		if (dataStream != null) {
			chunkOffsets = null;
			dataStream.close();
		}
		dataStream = input;
	}

	private static void readChunkTable() throws Exception {
		chunkOffset = 0;
		chunkIndex = 0;
		chunkCount = readShort();
		// Holds chunkCount + 1 entries. Entry i is the start of chunk i, and entry i + 1 is its
		// end. Entry 0 is always 0.
		chunkOffsets = new int[chunkCount + 1];
		chunkOffsets[0] = 0;
		for (int i = 1; i < chunkCount + 1; i++) {
			chunkOffsets[i] = readInt();
		}
	}

	private static long skipChunk(int numbytes) throws Exception {
		return dataStream.skipBytes(numbytes);
	}

	static byte readByte() throws Exception {
		return dataStream.readByte();
	}

	static int readBytes(byte[] buffer) throws Exception {
		return dataStream.read(buffer);
	}

	static short readShort() throws Exception {
		return dataStream.readShort();
	}

	static int readInt() throws Exception {
		return dataStream.readInt();
	}

	private static int chunkSize(int index) {
		// Returns -1 when no chunk table is loaded.
		if (index < 0 || chunkOffsets == null) {
			return -1;
		}
		return chunkOffsets[index + 1] - chunkOffsets[index];
	}

	private static void createAnimation(int id) throws Exception {
		animations[id] = new Animation();
		animations[id].mode = 1;
		animations[id].read();
	}

	private static void loadResources() throws Exception {
		setDataStream(new DataInputStream(instance.getClass().getResourceAsStream("/mrs.bin")));
		readChunkTable();
		skipChunk(chunkOffsets[0] - chunkOffset);
		// The read order must match the file layout: the level mask words, two ints for the
		// startup mask, the text count, then length-prefixed strings. levelFlags holds two words
		// per level.
		levelFlags = new int[readInt()];
		for (int i = 0; i < levelFlags.length; i++) {
			levelFlags[i] = readInt();
		}
		colCache[0] = readInt();
		colCache[1] = readInt();
		textData = new byte[readShort()][];
		for (int i = 0; i < textData.length; i++) {
			short length = readShort();
			textData[i] = new byte[length];
			readBytes(textData[i]);
		}
		setDataStream((DataInputStream) null);
		String version = ((MIDlet) GloftTRMA.midlet).getAppProperty("MIDlet-Version");
		// Put the MIDlet version into the credits text after the version label
		creditsText = decodeUtf8(textData[113]);
		// The label starts with '|'. labelStart + 4 keeps the '|' and the three label characters,
		// and the next '|' (code 124) ends the part that the version replaces. textData[113] must
		// contain this label.
		int labelStart = creditsText.indexOf("|\u7248\u672c\u53f7");
		int labelEnd = creditsText.indexOf(124, labelStart + 3);
		creditsText = new StringBuffer().append(creditsText.substring(0, labelStart + 4)).append(version).append(creditsText.substring(labelEnd)).toString();
		textData[113] = null;
	}

	private static void loadMobileLogo() throws Exception {
		if (logoImage == null) {
			logoImage = Image.createImage("/mobile.png");
		}
		if (loadStep >= 120) {
			// Setting -5 plus the +5 below leaves loadStep at 0 for the next state. Steps of 5
			// from 0 to 120 keep the logo up for 25 calls.
			loadStep = -5;
			logoImage = null;
			changeState(35);
		}
		loadStep += 5;
	}

	private static void loadKongLogo() throws Exception {
		if (logoImage == null) {
			logoImage = Image.createImage("/kong.png");
		}
		if (loadStep >= 120) {
			loadStep = -5;
			logoImage = null;
			changeState(36);
		}
		loadStep += 5;
	}

	private static void loadGameLogo() throws Exception {
		if (logoImage == null) {
			logoImage = loadImage("/logo.gli");
		}
		if (loadStep >= 120) {
			loadStep = -5;
			// This logo is kept here and released when loading reaches 100.
			changeState(8);
		}
		loadStep += 5;
	}

	private static void loadBarData() throws Exception {
		loadResources();
		barHeights = new int[32];
		for (int i = 0; i < barHeights.length; i++) {
			barHeights[i] = randomBelow(1);
		}
		changeState(5);
		allocSlots(30);
	}

	private static void unloadLevel() {
		Animation.sharedFrames = null;
		Animation.sharedPalette = null;
		Animation.setCache(1, 0);
		Animation.setCache(2, 0);
		Animation.setCache(0, 0);
		animations[1].prepare(0, -1);
		animations[2].prepare(0, -1);
		Animation.setCache(3, 0);
		animations[0].prepare(0, -1);
		Animation.setCache(3, 40);
		Animation.setCache(1, 50);
		Animation.setCache(0, 20);
		// Chunks 4 to 33 are level data and are dropped. Chunks 0 to 3 stay loaded.
		for (int i = 4; i < 34; i++) {
			animations[i] = null;
			animFrames[i] = null;
		}
		animFramesAlt[0] = null;
		animFramesAlt[1] = null;
		backLayer = null;
		frontLayer = null;
		System.gc();
	}

	private static void unloadTables() {
		tileMap = (int[][]) null;
		cellIndex = (short[][]) null;
		tileTypes = null;
		tileFlags = null;
		objectTable = (int[][]) null;
		objectIds = null;
		edgeData = (int[][][]) null;
		headers = (int[][]) null;
		itemData = (int[][]) null;
		extraLayers = (int[][][]) null;
		cellData = (int[][]) null;
		System.gc();
	}

	private static void unloadAll() {
		unloadLevel();
		Animation.setCache(3, 0);
		animations[0].prepare(0, -1);
		Animation.setCache(3, 100);
		unloadLevel2();
		unloadTables();
		System.gc();
	}

	// Tests bit "stage" of a mask split over two ints: bits 0-30 in flags1, the rest in flags2
	private static boolean isFlagSet(int flags1, int flags2, int stage) {
		if (stage < 31) {
			if ((flags1 & 1 << stage) != 0) {
				return true;
			}
			return false;
		}
		if ((flags2 & 1 << stage - 31) != 0) {
			return true;
		}
		return false;
	}

	private void updateLoadState() {
		try {
			if (loadStep == 0) {
				if (bigLayout) {
					releaseLevel();
					System.gc();
					if (backgroundImages == null) {
						loadMenuImages(1);
					}
				}
				loadStep = 5;
				return;
			}
			if (loadStep == 5) {
				if (!isGameOver()) {
					// unlockedLevel only ever rises here.
					if (unlockedLevel < levelNumber) {
						unlockedLevel = levelNumber;
					}
					// lastLevel is capped at 9.
					if (levelNumber < 10) {
						lastLevel = levelNumber;
					} else {
						lastLevel = 9;
					}
				}
				saveGame();
				releaseAnimations();
				loadLevelAnimations(2);
				loadStep += 5;
				return;
			}
			if (loadStep == 10) {
				if (bigLayout) {
					clearImages();
				}
				System.gc();
				setDataStream(new DataInputStream("".getClass().getResourceAsStream("/b1.bin")));
				++loadStep;
				return;
			}
			if (loadStep == 11) {
				readChunkTable();
				// Frees the previous level's chunks before the new ones are read. readChunkTable
				// has reset chunkIndex to 0, so the loop below starts at chunk 4.
				unloadLevel();
				System.gc();
				loadStep += 2;
				return;
			}
			if (loadStep < 74) {
				// Per-level chunks start at 4, and each level's mask is the pair levelFlags[2n]
				// and levelFlags[2n + 1] for n = levelNumber - 1.
				int index = chunkIndex + 4;
				System.gc();
				if (isFlagSet(levelFlags[(levelNumber - 1) * 2], levelFlags[(levelNumber - 1) * 2 + 1], index)) {
					new StringBuffer().append("+++++loading anim gfx ").append(index).toString();
					skipChunk(chunkOffsets[index] - chunkOffset);
					createAnimation(index);
					chunkOffset = chunkOffsets[index + 1];
					loadAnimation(index);
					new StringBuffer().append("loading anim gfx").append(index).toString();
					new StringBuffer().append("-------loading anim gfx ").append(index).toString();
				}
				// Same spreading as in updateLoading, up to 74, over the chunkCount - 4 per-level
				// chunks.
				loadStep += (74 - loadStep) / (chunkCount - 4 - chunkIndex++);
				return;
			}
			if (loadStep < 75) {
				setDataStream((DataInputStream) null);
				// From 80 the sequence runs: view init → 85, then single steps at the bottom up to
				// 90, start level → 96, new Ball → 100, then play.
				loadStep = 80;
				return;
			}
			if (loadStep == 80) {
				levelCounter = 0;
				initLevelView();
				System.gc();
				loadStep += 5;
				return;
			}
			if (loadStep >= 90) {
				if (loadStep == 90) {
					startLevel(levelNumber);
					System.gc();
					loadStep += 6;
					return;
				}
				if (loadStep == 96) {
					System.out.println("init m_ball");
					player = new Ball();
					System.gc();
					loadStep += 4;
					return;
				}
				if (loadStep == 100) {
					Animation.setCache(1, 50);
					Animation.setCache(0, 20);
					clearKeys();
					cameraX = 0;
					cameraY = 0;
					setCameraTarget((Cursor) null, 0);
					startGame();
					// Level 1 outside demo mode, and levels 10 and 20, each set their own
					// difficulty and state. Level 10 also disables Ball.
					if (!demoMode && levelNumber == 1) {
						difficulty = 0;
						changeState(15);
					} else if (levelNumber == 20) {
						difficulty = 1;
						changeState(33);
					} else {
						if (levelNumber == 10) {
							difficulty = 2;
							changeState(33);
							Ball.active = false;
						}
					}
					firstRun = false;
					hudWidget.visible = false;
				}
				return;
			}
			// Covers the steps with no action, from 86 to 89.
			System.gc();
			++loadStep;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void showMenu() {
		if (levelNumber <= 4) {
			if (levelNumber == 14) {
				playSound(11);
			} else {
				playSound(10);
			}
		} else if (levelNumber <= 8) {
			if (levelNumber == 17) {
				playSound(11);
			} else {
				playSound(9);
			}
		} else if (levelNumber <= 12) {
			playSound(12);
		}
		if (isGameOver()) {
			playSound(10);
		}
	}

	private void updateIntro() throws Exception {
		// Steps 0, 5 and 10 to 30 only advance. 40 loads stage 0, 60 loads stage 1, 70 to 90
		// finish setup, and 100 opens the menu.
		if (loadStep == 0) {
			releaseLevel();
			System.gc();
			// Big layouts load the menu images first. Small ones wait until step 70, after the
			// stages are loaded.
			if (bigLayout) {
				loadMenuImages(1);
			}
			loadStep += 5;
		} else if (loadStep == 5) {
			loadStep += 5;
		} else if (loadStep < 40) {
			loadStep += 10;
		} else if (loadStep == 40) {
			loadStage(0);
			loadStep += 10;
		} else if (loadStep < 60) {
			loadStep += 10;
		} else if (loadStep == 60) {
			loadStage(1);
			loadStep += 10;
		} else if (loadStep == 70) {
			if (!bigLayout) {
				loadMenuImages(1);
			}
			loadStep += 10;
		} else if (loadStep == 80) {
			loadStep += 10;
			Animation.setCache(1, 50);
			Animation.setCache(0, 20);
		} else if (loadStep == 90) {
			loadStep += 10;
			bannerWidget.setState(1);
		} else if (loadStep == 100) {
			changeState(6);
			setMenuState(0);
			menuIndex = 0;
			allocSlots(30);
			playSound(11);
		}
	}
}
