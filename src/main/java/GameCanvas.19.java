import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {

	public static int pointerX;
	public static int pointerY;
	public static long elapsedTime = 0L;
	public static long elapsedTime2;
	public static int gameState = 1;
	private static Graphics graphics;
	public static int cacheIndex = 0;
	public static int screenId;
	public static int coinCount;
	private static Sprite mainSprite;
	private static Image cachedImage;
	private static int mode;
	private static String messageText;
	public static boolean gameLoaded;
	private static boolean isTimedOut;
	public static byte byteFlag;
	public static int gameStep;
	public static boolean isOnGround;
	private static int inputFrames;
	private static int menuIndex;
	public static int lastIndex;
	private static int highlightIndex;
	private static int dragCount;
	private static int highlightSlot;
	private static int boardIndex;
	private static int[] defaultSlots;
	public static int currentTrack;
	public static int bestScore;
	public static boolean fastMode;
	private static boolean needsRedraw;
	public static int turnState;
	private static InputStream resourceStream;
	private static Sprite[] sprites;
	public static int gameMode;
	public static int coinCount2;
	public static int cardIndex;
	public static int ammo;
	private static boolean isHudVisible;
	public static boolean hasSpecial1;
	private static boolean hasSpecial2;
	private static boolean autoSave;
	public static int frameCounter;
	public static final int lowerBase;
	public static int viewLeft;
	public static int viewTop;
	public static int viewRight;
	public static int viewBottom;
	public static int scrollX;
	public static int scrollY;
	public static int targetX;
	public static int elapsedFrames;
	public static int targetY;
	public static int shakeX;
	public static int shakeY;
	public static int shakeTime;
	public static int sceneState;
	private static boolean audioEnabled;
	public static int lastEvent;
	public static int channelSelect;
	private static byte[][] cellScores;
	private static byte[] cellNumbers;
	private static int choiceCount;
	private static byte[] choiceTable;
	private static int moveCount;
	private static int boardSize;
	private static int currentSlot;
	private static int hudMask;
	public static boolean isFirstFrame;
	public static RecordStore saveStore;
	private static byte[][] pairingTable;
	private static byte[] indexTable;
	private static int bestIndex;
	public static int gemCount;
	private static byte[] charWidths;
	private static byte[] boardState;
	private static int charOffset;
	private static byte[] charFlags;
	private static int cheatProgress;
	public static boolean cheatActive;
	private static boolean debugMenuOpen;
	private static int[] cheatCode;
	public static int fontHeight;
	private static int fontBaseline;
	private static boolean isDrawingFont;
	public static boolean inBackground;
	public boolean dirty = false;
	public int previewCount;

	/**
	 * Round counter back to 0 and the first 8 score bytes of each slot cleared, so every row must
	 * be at least 8 long.
	 */
	private static void clearScores() {
		choiceCount = 0;
		for (int index = 0; index < boardSize; ++index) {
			for (int bit = 0; bit < 8; ++bit) {
				cellScores[index][bit] = 0;
			}
		}
	}

	private static void resetCells() {
		for (int index = 0; index < boardSize; ++index) {
			// -1 marks a slot with no cell number.
			cellNumbers[index] = -1;
		}
	}

	// Builds a round-robin schedule: pairingTable[row][col] is the round in which row meets col
	private static void buildPairingTable() {
		int half = boardSize >> 1;

		for (int row = 0; row < half; ++row) {
			for (int col = 0; col < half; ++col) {
				pairingTable[row][col] = 0;
			}

		}

		byte k;

		for (k = 1; k < half; ++k) {
			pairingTable[0][k] = k;
		}

		// Each later row k fills only the columns to its right. It starts one past the round row
		// k-1 used for that column and skips rounds already taken in column k. Only the upper
		// triangle is set; the rest stays 0.
		for (k = 1; k < half - 1; ++k) {
			for (int row = k + 1; row < half; ++row) {
				byte value = (byte) (pairingTable[k - 1][row] + 1);
				int done = 0;
				while (done == 0) {
					// Rounds run 1..half-1, so an overflow wraps back: with half 8, value 8
					// becomes 1. The check repeats after every ++value.
					if (value > half - 1) {
						value -= (half - 1);
					}

					int found = 0;
					for (int prevRow = 0; prevRow < k; ++prevRow) {
						if (pairingTable[prevRow][k] == value) {
							found = 1;
							++value;
							break;
						}
					}

					if (found == 0) {
						done = 1;
					}
				}

				pairingTable[k][row] = value;
			}
		}

	}

	private static void chooseMove() {
		for (int idx = 0; idx < boardSize * 2; ++idx) {
			choiceTable[idx] = -1;
		}

		int count = 0;

		for (int side = 0; side < 2; ++side) {
			for (int row = 0; row < boardSize >> 1; ++row) {
				for (int col = 0; col < boardSize >> 1; ++col) {
					// choiceCount counts rounds already scored, so the next round is choiceCount +
					// 1.
					if (pairingTable[row][col] == choiceCount + 1) {
						// Side 1 slots are offset by 16, so indices up to 15+half must fit the
						// board arrays. With boardSize 32, a round gives 8 pairs per side, 16 in
						// all, at 4 bytes each: exactly the boardSize*2 bytes cleared above.
						choiceTable[4 * count] = (byte) (side == 0 ? row : row + 16);
						choiceTable[4 * count + 1] = (byte) (side == 0 ? col : col + 16);
						// The opponent of defaultSlots[0] goes to defaultSlots[1], and
						// isFirstFrame is true when defaultSlots[0] is listed first. With no
						// pairing, defaultSlots[1] keeps its old value.
						if (choiceTable[count * 4] == defaultSlots[0]) {
							defaultSlots[1] = choiceTable[count * 4 + 1];
							isFirstFrame = true;
						} else if (choiceTable[count * 4 + 1] == defaultSlots[0]) {
							defaultSlots[1] = choiceTable[count * 4];
							isFirstFrame = false;
						}

						++count;
					}
				}
			}
		}

		setupRound(1, cellNumbers[defaultSlots[1]], 0);
	}

	private static void scoreCells() {
		moveCount = 0;
		int half = boardSize >> 1;

		for (int side = 0; side < 2; ++side) {
			int offset = side == 0 ? 0 : 16;

			for (int row = 0; row < half; ++row) {
				for (int col = 0; col < half; ++col) {
					// With pairKind in 1..3, row's counter lands at 5-pairKind and col's at
					// 1+pairKind. So slot 2 counts wins, 3 draws and 4 losses, while slot 1 holds
					// points.
					if (pairingTable[row][col] == choiceCount) {
						byte pairKind = pairResult(row + offset, col + offset);
						++cellScores[row + offset][5 - pairKind];
						++cellScores[col + offset][1 + pairKind];
						// 3 gives row 3 points, 2 gives each side 1, and any other value gives col
						// 3.
						if (pairKind == 3) {
							cellScores[row + offset][1] += 3;
						} else if (pairKind == 2) {
							++cellScores[row + offset][1];
							++cellScores[col + offset][1];
						} else {
							cellScores[col + offset][1] += 3;
						}
					}
				}
			}
		}

	}

	private static void sortCells() {
		int half = boardSize >> 1;
		byte[] scores = new byte[boardSize];

		short[] keys = new short[boardSize];

		int side;
		for (side = 0; side < boardSize; ++side) {
			indexTable[side] = (byte) side;
			scores[side] = cellScores[side][1];
			keys[side] = readShort(cellScores[side], 5);
		}

		int i;
		for (side = 0; side < 2; ++side) {
			for (i = side == 0 ? 0 : 16; i < half + (side == 0 ? 0 : 16); ++i) {
				for (int j = i + 1; j < half + (side == 0 ? 0 : 16); ++j) {
					// Sorts descending by points, then by the key from slot 5. Blocks [0, half)
					// and [16, 16+half) are sorted separately, and indexTable follows every swap.
					if (scores[i] < scores[j] || scores[i] == scores[j] && keys[i] < keys[j]) {
						byte score = scores[i];
						scores[i] = scores[j];
						scores[j] = score;
						byte index = indexTable[i];
						indexTable[i] = indexTable[j];
						indexTable[j] = index;
						short key = keys[i];
						keys[i] = keys[j];
						keys[j] = key;
					}
				}
			}
		}

		// bestIndex becomes the sorted position of defaultSlots[0]. It is unchanged if that slot
		// is absent.
		for (i = 0; i < boardSize; ++i) {
			if (indexTable[i] == defaultSlots[0]) {
				bestIndex = i;
			}
		}

	}

	/**
	 * Layout: 0..281 boardState, 282 charOffset, 283..292 charFlags, 293 gemCount, 294..296 flags,
	 * 297..303 settings, so charWidths needs 304 bytes. Values are cast to byte and must fit
	 * -128..127; a bestScore of 200 reads back as -56.
	 */
	private static void packSave() {
		// Mode 120 leaves the board and progress bytes as they are.
		if (mode != 120) {
			for (int k = 0; k < 282; ++k) {
				charWidths[k] = boardState[k];
			}

			charWidths[282] = (byte) charOffset;
			System.arraycopy(charFlags, 0, charWidths, 283, 10);
			charWidths[293] = (byte) gemCount;
		}

		charWidths[294] = (byte) (hasSpecial1 ? 1 : 0);
		charWidths[295] = (byte) (hasSpecial2 ? 1 : 0);
		charWidths[296] = (byte) (autoSave ? 1 : 0);
		// While fastMode is set, bytes 297..303 are neither written here nor read in unpackSave.
		if (fastMode)
			return;
		charWidths[297] = (byte) channelSelect;
		charWidths[298] = (byte) boardIndex;
		charWidths[299] = (byte) cardIndex;
		charWidths[300] = (byte) gameMode;
		charWidths[301] = (byte) coinCount2;
		charWidths[302] = (byte) ammo;
		charWidths[303] = (byte) bestScore;
	}

	private static void unpackSave() {
		for (int k = 0; k < 282; ++k) {
			boardState[k] = charWidths[k];
		}

		charOffset = charWidths[282];
		System.arraycopy(charWidths, 283, charFlags, 0, 10);
		gemCount = charWidths[293];
		hasSpecial1 = charWidths[294] == 1;
		hasSpecial2 = charWidths[295] == 1;
		autoSave = charWidths[296] == 1;
		if (fastMode)
			return;
		channelSelect = charWidths[297];
		boardIndex = charWidths[298];
		cardIndex = charWidths[299];
		gameMode = charWidths[300];
		coinCount2 = charWidths[301];
		ammo = charWidths[302];
		bestScore = charWidths[303];
	}

	// true stores the current state, false loads it (creating the record if none exists)
	private static void writeSave(boolean store) {
		try {
			if (store) {
				saveStore = RecordStore.openRecordStore("game_sav", true);
				packSave();
				// setRecord needs record 1 to exist. The load branch creates it with addRecord,
				// which gets ID 1 in an empty store.
				saveStore.setRecord(1, charWidths, 0, charWidths.length);
			} else {
				saveStore = RecordStore.openRecordStore("game_sav", true);
				if (saveStore.getNumRecords() > 0) {
					saveStore.getRecord(1, charWidths, 0);
					unpackSave();
				} else {
					// With no record yet, the in-memory state becomes the first record instead of
					// being loaded.
					packSave();
					saveStore.addRecord(charWidths, 0, charWidths.length);
				}
			}

			saveStore.closeRecordStore();
		} catch (Exception ex) {
		}

	}

	/**
	 * charFlags holds a marker byte and a cell number per slot, so its 10 bytes allow slot 0..4.
	 * The result is saved at once.
	 */
	private static void recordMove() {
		int slot = currentSlot;
		charFlags[slot * 2] = 1;
		charFlags[slot * 2 + 1] = cellNumbers[defaultSlots[0]];
		charOffset = slot;
		writeSave(true);
	}

	private static void drawCheatMode() {
		if (!cheatActive) {
			if (inputFrames == 1) {
				cheatProgress = 0;
			}

			// cheatActive is set in the frame progress reaches cheatCode.length, and this block is
			// then skipped, so cheatCode is never indexed past its end. Any other key, or
			// inputFrames 1, restarts the sequence.
			if (isKeyPressed(cheatCode[cheatProgress])) {
				++cheatProgress;
			} else if (hasAnyKeyPressed()) {
				cheatProgress = 0;
			}

			if (cheatProgress == cheatCode.length) {
				cheatActive = true;
			}
		}

		if (cheatActive) {
			// Resetting the clip keeps earlier clips from cutting the text. 16711680 is 0xFF0000,
			// red.
			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(16711680);
			graphics.drawString("Cheat mode enabled", 0, 20, 0);
		}

	}

	/**
	 * Acts only in Match.phase 0. Closing the menu either way sets isHudVisible.
	 */
	private static void drawDebugMenu() {
		if (Match.phase != 0) {
			return;
		}
		if (isKeyPressed(4096)) {
			debugMenuOpen = !debugMenuOpen;
			if (!debugMenuOpen) {
				isHudVisible = true;
			}
		}

		if (debugMenuOpen) {
			clearScreen(0);
			graphics.setColor(16777215);
			graphics.drawString(getText(551), 0, 0, 0);
			graphics.drawString(getText(552), 0, 24, 0);
			graphics.drawString(getText(553), 0, 36, 0);
			graphics.drawString(getText(554), 0, 48, 0);
			graphics.drawString(getText(555), 0, 60, 0);
			graphics.drawString(getText(563), 0, 120, 0);
			graphics.drawString(getText(564), 0, 96, 0);
			graphics.drawString(getText(565), 0, 108, 0);
			if (isKeyPressed(64)) {
				Match.home.score = 3;
				Match.away.score = 0;
				turnState = 99;
				endRound();
				debugMenuOpen = false;
			} else if (isKeyPressed(256)) {
				Match.home.score = 0;
				Match.away.score = 0;
				turnState = 99;
				endRound();
				debugMenuOpen = false;
			} else if (isKeyPressed(4)) {
				Match.home.score = 0;
				Match.away.score = 3;
				turnState = 99;
				endRound();
				debugMenuOpen = false;
			} else if (isKeyPressed(128)) {
				Match.activePlayer = Match.away.players[6];
				if (randomRange(0, 4) == 1) {
					Match.activePlayer.state = 1;
					Match.activePlayer.nextState = 1;
				}

				Match.startAction(7, Match.home.side, World.ball.posX, World.ball.posY);
				projectPoint(World.ball.posX, World.ball.posY, 0);
				moveCameraTo(false, pointerX, pointerY, 1, -1);
				debugMenuOpen = false;
			} else if (isKeyPressed(2)) {
				Match.activePlayer = Match.home.players[6];
				Match.startAction(7, Match.away.side, World.ball.posX, World.ball.posY);
				projectPoint(World.ball.posX, World.ball.posY, 0);
				moveCameraTo(false, pointerX, pointerY, 1, -1);
				debugMenuOpen = false;
			} else if (isKeyPressed(32)) {
				Match.startAction(5, Match.home.side, (Match.away.facingLeft ? -1 : 1) * 134400, World.ball.posY <= 0 ? -85248 : 85248);
				Match.phaseStep = 4;
				projectPoint(World.ball.posX, World.ball.posY, 0);
				moveCameraTo(false, pointerX, pointerY, 1, -1);
				debugMenuOpen = false;
			} else if (isKeyPressed(8)) {
				Match.startAction(4, Match.home.side, (Match.away.facingLeft ? 1 : -1) * 121856, World.ball.posY > 0 ? 10240 : -10240);
				Match.phaseStep = 4;
				projectPoint(World.ball.posX, World.ball.posY, 0);
				moveCameraTo(false, pointerX, pointerY, 1, -1);
				debugMenuOpen = false;
			}

			if (!debugMenuOpen) {
				isHudVisible = true;
			}

			drawScrollBar();
		}

	}

	private static void drawScrollBar() {
		graphics.setClip(0, 0, 240, 320);
		if (isKeyPressed(2048)) {
			fontHeight += 9;
		}

		// Frames advance by 9 per press: 177, then 186, then 195, which wraps to 177. Nine frames
		// are drawn 17 pixels apart.
		if (fontHeight > 194) {
			fontHeight = 177;
		}

		for (int idx = 0; idx < 9; ++idx) {
			World.overlay.spriteSet.drawFrame(graphics, fontHeight + idx, 120, idx * 17 + 17, 0, 0, 0);
		}

	}

	private static void drawSecretUnlock() {
		if (!isDrawingFont) {
			if (inputFrames == 1) {
				fontBaseline = 0;
			}

			// fontBaseline tracks progress through a four-key sequence. Any other key resets it;
			// reaching 4 clears hudMask.
			if (fontBaseline == 0 && isKeyPressed(1024) || fontBaseline == 1
					&& isKeyPressed(128) || fontBaseline == 2
					&& isKeyPressed(2) || fontBaseline == 3
					&& isKeyPressed(1024)) {
				++fontBaseline;
			} else if (hasAnyKeyPressed()) {
				fontBaseline = 0;
			}

			if (fontBaseline == 4) {
				isDrawingFont = true;
				hudMask = 0;
			}
		}

		if (isDrawingFont) {
			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(16777215);
			graphics.drawString(getText(560), 0, 180, 0);
		}

	}

	public final void hideNotify() {
		inBackground = true;
		elapsedFrames = 0;
		// busy is 1 in scenes or match phases that must not be interrupted. Only with busy 0 does
		// hiding switch to state 2, call changeState(3) and set fastMode, which also narrows what
		// packSave and unpackSave cover.
		int busy = sceneState != 6 && Match.phase != 11 && Match.phase != 12 && Match.phase != 13
				&& Match.phase != 16 && Match.phase != 9 && (Match.phase != 1 || Match.phaseStep != 0)
				&& Match.phaseStep != 1 && (gameState != 2 || screenId != 50) ? 0 : 1;
		if ((gameState == 4 || gameState == 2 && screenId == 50) && busy == 0) {
			setGameState(2);
			changeState(3);
			fastMode = true;
		}

		if (gameState == 2 && screenId == 120) {
			writeSave(true);
		}

		try {
			// Remembering the track in previewCount and dirty lets showNotify restart it.
			if (lastEvent == 10 || lastEvent == 9 || lastEvent == 7
					|| lastEvent == 7) {
				dirty = true;
				previewCount = lastEvent;
			}

			if (gameState == 2 && screenId == 101) {
				dirty = true;
				previewCount = lastEvent;
			}

			// Inside the try, so a failure stopping music stays inside hideNotify.
			stopMusic();
		} catch (Exception ex) {
		}

	}

	public final void showNotify() {
		inBackground = false;
		resetInputState();
		needsRedraw = true;
		if ((gameState == 5 || gameState == 10)
				&& !gameLoaded) {
			isTimedOut = true;
		}

		if (screenId == 101) {
			highlightIndex = 0;
			menuIndex = 0;
			inputFrames = 0;
			lastIndex = 0;
			dragCount = 0;
			highlightSlot = 0;
			currentTrack = 0;
			isOnGround = false;
		}

		if (screenId == 101) {
			coinCount = 0;
		}

		if (gameState == 1) {
			menuIndex = 1;
		}

		if (gameState == 2 && (screenId == 124 || screenId == 139 || screenId == 53)
				&& menuIndex == 0 || gameState == 9) {
			menuIndex = 1;
		}

		// Only track 10 is restarted, and only outside the listed states. dirty is cleared whether
		// or not it plays, but stays set while audio is off.
		if (audioEnabled && dirty) {
			if (previewCount == 10 && gameState != 6
					&& gameState != 4 && gameState != 5
					&& screenId != 3 && gameState != 10) {
				playTrack(previewCount);
			}

			dirty = false;
		}

	}
}
