import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	public static int pointerX;
	public static int pointerY;
	public static long lastTick = 0L;
	public static long lastFrameTime = 0L;
	public static long currentTime;
	public static int frameStep = 1;
	public static boolean musicOn = true;
	public static int tickCount;
	private static Overlay overlay;
	public static boolean paused;
	public static int displayMode;
	public static int keyState;
	public static int keyPressed;
	public static int gameState = 0;
	public static byte[][] boardGrid;
	private static int cursorY;
	private static int cursorX;
	public static int boardPos;
	private static int cacheIndex;
	private static int lastColumn;
	public static boolean autoPlay;
	public static int screenId;
	public static int cellIndex;
	private static boolean canSave;
	private static boolean canLoad;
	private static boolean hasHelp;
	private static int animFrame2;
	public static int coins2;
	private static Image backgroundImage;
	private static Image overlayImage;
	public static int levelIndex;
	private static boolean roundReady;
	public static int resultCode;
	public static int focusIndex;
	private static int panelWidth;
	private static int panelHeight;
	private static String statusText;
	private static int screenTimer;
	private static boolean roundStarted;
	public static int animStep2;
	public static int scrollX;
	public static int saveRecord;
	private static int menuRow;
	private static int menuIndex;
	public static int nodeCount;
	private static int stateTimer;
	private static int menuColumn;
	private static int subMenuIndex;
	private static int menuCount;
	private static int timeLimitIndex;
	private static int charOffset;
	private static int[] hintItems;
	public static int scrollY;
	public static boolean isDemo;
	public static int currentSlot;
	private static int continuesLeft;
	public static int livesLeft;
	public static int livesMax;
	public static boolean inDialog;
	private static boolean needsRedraw;
	private static int saveX;
	private static int saveY;
	public static int currentTrack;
	public static long elapsedTicks2;
	public static int bulletCount;
	public static int bombCount;
	public static int doorCount;
	public static int blinkPhase;
	public static int chestCount;
	private static int fadeSpeed;
	public static boolean isMoving;
	public static boolean isAnimating;
	public static boolean isLevelDone;
	public static int cameraX;
	public static int cameraY;
	private static InputStream resourceStream;
	public static int effectCount;
	public static int cardIndex;
	public static int[] levelFlags;
	public static int commandCount;
	public static boolean cursorVisible;
	public static int soundId;
	public static int cellTotal;
	public static int centerX;
	public static int gridMargin;
	public static boolean isHinting;
	public static int gameMode2;
	public static short[][] cardWeights;
	private static int recordCount;
	private static byte[] recordBuffer;
	private static String[] textLines;
	public static String[][] mountPoints;
	private static byte[] slotCodes;
	private static byte[] timeLimits;
	private static boolean hasGoalA;
	private static boolean aiTurn;
	private static byte[] blockCodes;
	private static short[] flagCount;
	private static short[] statusFlags;
	private static short[] powerFlags;
	private static byte randomFlag;
	private static byte savedColorPen;
	private static int statusIndex;
	private static int savedYPos;
	private static int choiceCount2;
	private static boolean saveChecked;
	private static int currentLevel;
	private static int menuMode;
	private static boolean selectionMade;
	private static int curScore;
	private static int freeSlots;
	private static int variant;
	private static boolean firstMoveDone;
	public static int prevScoreA;
	public static int prevScoreB;
	private static int hudMask;
	private static boolean hasBackup;
	public static boolean isFirstFrame;
	private static boolean canResume;
	private static int bestIndex;
	public static int elapsedFrames;
	private static int storedChoice;
	private static byte[] charFlags;

	public static void changeState(int st) {
		screenTimer = 180;

		// Input is kept whenever state 3 is being left or entered.
		if (screenId != 3 && st != 3) {
			clearInput();
		}
		// screenId still holds the previous state here, so this resets lives and continues when
		// leaving state 103. It must stay before the assignment below.
		if (screenId == 103) {
			isLevelDone = false;
			roundStarted = false;
			livesLeft = 5;
			livesMax = 5;
			continuesLeft = 2;
		}
		screenId = st;
		needsRedraw = true;
		stateTimer = 0;
		menuIndex = 0;
		menuRow = 0;
		menuColumn = 0;
		menuCount = 0;
		scrollY = 0;
		panelHeight = 176;
		panelWidth = 161;
		scrollX = 0;
		subMenuIndex = 0;

		// screenId now equals st, so textLines survive only when entering 103.
		if (screenId != 103) {
			textLines = null;
		}
		if (st == 103) {
			if (menuMode != 0) {
				freeSlots = 0;
				for (int i = 0; i < blockCodes.length; i++) {
					blockCodes[i] = -1;
					choiceCount2 = -2;
				}
			}
			selectionMade = false;
			cursorY = 0;
			// If no branch matches, cursorX and lastColumn keep their previous values.
			if (menuMode == 0) {
				cursorX = 0;
				lastColumn = 31;
			} else if (variant == 2 || variant == 4) {
				cursorX = 16;
				lastColumn = 31;
			} else if (variant == 0 && hasBackup) {
				cursorX = 56;
				lastColumn = 63;
			} else if (variant == 0 || variant == 3) {
				cursorX = 0;
				lastColumn = 15;
			} else if (variant == 1) {
				cursorX = 0;
				lastColumn = 7;
			}
			boardPos = cursorX;
			cacheIndex = boardPos;

			charOffset = 0;
			if (autoPlay) {
				lastColumn = 31;
				boardPos = 0;
				int[][] temp = new int[32][2];
				int index = 0;
				for (int x1 = 0; x1 < 8; x1++) {
					for (int y1 = 0; y1 < 4; y1++) {
						// At most 8 columns by 4 rows are scanned, so temp's 32 entries cannot
						// overflow.
						if (boardGrid[y1][x1 + boardPos] != -1
								&&
								(boardGrid[y1][x1 + boardPos] < 43 || boardGrid[y1][x1 + boardPos] > 51) //   跳过功能格
							) {
							temp[index][0] = y1;
							temp[index][1] = x1 + boardPos;
							index++;
						}
					}
				}
				// Both hints default to cell (0,0) when fewer than two candidates exist.
				cursorY = 0;
				cursorX = 0;
				hintItems[0]
							= hintItems[1] = boardGrid[cursorY][cursorX];
				if (index > 1) {
					cursorY = temp[0][0];
					cursorX = temp[0][1];
					hintItems[0] = boardGrid[cursorY][cursorX];
					int m = randomRange(0, index - 1);
					// Because index > 1, an m of 0 becomes 1, so the second hint never comes from
					// the first candidate's cell.
					if (0 == m) m = (m + 1) % index;
					hintItems[1] = boardGrid[temp[m][0]][temp[m][1]];
				}
				loadSlotTiles(0, hintItems[0], 0);
				loadSlotTiles(1, hintItems[1], 1);
				currentSlot = 1;
				// When both slots resolve to the same code, slot 1 is reloaded with 0 as its last
				// argument and currentSlot becomes 0.
				if (slotCodes[0] == slotCodes[1]) {
					currentSlot = 0;
					loadSlotTiles(1, hintItems[1], 0);
				}
				charOffset = 1;
			} else {
				hintItems[0]
							= hintItems[1] = boardGrid[cursorY][cursorX];
				loadSlotTiles(charOffset, hintItems[0], 0);
			}
		} else if (st == 124 || st == 53 || st == 139) {
			menuIndex = 1;
		} else if (st == 106 && currentTrack != 1) {
			saveRecord = 0;
			// 每条记录6字节
			for (int i = 0; i < recordCount; i++) {
				// A record counts only when bytes 0 and 2 match and both unit indexes are below
				// 11. Byte 0 of 0 credits the home side, anything else the away side. A byte 5 of
				// -1 or 0 means there is no second unit.
				if (recordBuffer[i * 6] == recordBuffer[i * 6 + 2]
							&& recordBuffer[i * 6 + 1] < 11
							&& recordBuffer[i * 6 + 5] < 11) {
					if (recordBuffer[i * 6] == 0) {
						if (menuMode != 0) {
							randomFlag++;
							flagCount[recordBuffer[i * 6 + 1]]++;
							if (recordBuffer[i * 6 + 5] != -1
										&& recordBuffer[i * 6 + 5] != 0) {
								statusFlags[recordBuffer[i * 6 + 5]]++;
							}
						}
						GameState.homeSide.units[recordBuffer[i * 6 + 1]].kills++;

						if (recordBuffer[i * 6 + 5] != -1
									&& recordBuffer[i * 6 + 5] != 0) {
							GameState.homeSide.units[recordBuffer[i * 6 + 5]].losses++;
						}
					} else {
						if (menuMode != 0) {
							savedColorPen++;
						}

						GameState.awaySide.units[recordBuffer[i * 6 + 1]].kills++;

						if (recordBuffer[i * 6 + 5] != -1
									&& recordBuffer[i * 6 + 5] != 0) {
							GameState.awaySide.units[recordBuffer[i * 6 + 5]].losses++;
						}
					}
				}
			}
			int value;
			// 每方11人的评级
			for (int i = 0; i < 2; i++) {
				for (int j = 0; j < 11; j++) {
					GameState ga = (i == 0) ? GameState.homeSide : GameState.awaySide;
					// The timeLimits entry must be at least 2, otherwise value is 0 and the
					// divisions below throw ArithmeticException.
					value = timeLimits[timeLimitIndex] / 2;
					// Worked example with value 10: atk 30, hp 30, def 40, spd 20, kills 2, losses
					// 0, side behind gives 6+1+1+1+1+1+0-1 = 10. Kills and losses both add; the
					// leading side gets +1, the trailing side -1, and a draw 0.
					ga.units[j].rating =
								6
											+ ga.units[j].atk / (3 * value)
											+ ga.units[j].hp / (3 * value)
											+ ga.units[j].def / (4 * value)
											+ ga.units[j].spd / (2 * value)
											+ (ga.units[j].kills + 1) / 2
											+ (ga.units[j].losses + 1) / 2
											+ (ga == GameState.homeSide ? 1 : -1) * (
										GameState.homeSide.score > GameState.awaySide.score ? 1
													: (GameState.homeSide.score < GameState.awaySide.score ? -1 : 0)
									);
					// Ratings are clamped to the range 3..10.
					if (ga.units[j].rating < 3) ga.units[j].rating = 3;
					else if (ga.units[j].rating > 10) ga.units[j].rating = 10;
					if (menuMode != 0 && i == 0) {
						// Running average of rating*100 over statusIndex+1 entries, home side
						// only. For example, previous 800, statusIndex 2, rating 5 gives
						// (500+1600)/3 = 700.
						powerFlags[j] = (short) ((ga.units[j].rating * 100 + powerFlags[j] * statusIndex) / (statusIndex + 1));
					}
				}
			}
			curScore = 6 + (
						GameState.homeSide.score > GameState.awaySide.score ? 1
									: (GameState.homeSide.score < GameState.awaySide.score ? -1 : 0)
			);
		} else if (st == 114 || st == 126) {
			if (st == 114) {
				// No save is written when statusIndex is 7 and variant is at most 2. Variant 0
				// with a backup uses the name ending in "a".
				if (
							!(statusIndex == 7 && variant <= 2)
				) {
					if (variant == 0 && hasBackup) {
						syncRecordStore(true, "cl_sav" + variant + "a");
					} else {
						syncRecordStore(true, "cl_sav" + variant);
					}
				}
			}
			if (menuMode == 1) {
				// choiceCount2 packs the level above the low bits. For example, 37 gives level 9
				// in menu mode 1, or level 2 and column 5 otherwise.
				currentLevel = choiceCount2 >> 2;
				menuIndex = currentLevel;
			} else {
				currentLevel = choiceCount2 >> 4;
				menuIndex = currentLevel;
				menuColumn = ((statusIndex == 0 ? choiceCount2 : bestIndex) % 16);
			}
			buildCellTable();
			savedYPos = 0;
		} else if (st == 101) {
			autoPlay = false;
			hasBackup = false;
			mountPoints = null;
			mountPoints = new String[2][0x10];
			menuIndex = 0;
			isDemo = false;
			canSave = false;
			menuMode = 0;
			GameState.firstSide = 0;
			GameState.secondSide = 1;
			canResume = false;
			statusIndex = 0;
			gameMode2 = 0;
			nodeCount = 0;
			coins2 = 0;
		} else if (st == 125) {
			if (storedChoice == 0) {
				Overlay.drawTitleCard(
							0, -3, 0, 0, 0, 0, 0, false, false, -1, -1);
				return;
			} else {
				menuIndex = storedChoice;
				loadSlotTiles(0, charFlags[menuIndex * 2 + 1], 0);
			}
		} else if (st == 104 && menuMode != 0) {
			// With currentSlot 0, both loads pass 0 (0/2 and 0%2). A code clash switches to 1 for
			// slot 1 only.
			currentSlot = 0;
			loadSlotTiles(0, blockCodes[hintItems[0]], currentSlot / 2);
			loadSlotTiles(1, blockCodes[hintItems[1]], currentSlot % 2);
			if (slotCodes[0] == slotCodes[1]) {
				currentSlot = 1;
				loadSlotTiles(1, blockCodes[hintItems[1]], 1);
			}
		} else if (st == 102 || st == 120) {
			writeSave(false);
		} else if (st == 110) {
			saveChecked = false;
			if (variant == 0 && hasBackup) {
				syncRecordStore(false, "cl_sav" + variant + "a");
			} else {
				syncRecordStore(false, "cl_sav" + variant);
			}
			if (canResume) {
				if (statusIndex >= 0) {
					menuIndex = 1;
					return;
				}
			}
		} else if (st == 3) {
			menuIndex = 0;
			coins2 = 0;
			nodeCount = 0;
		} else if (st == 113) {
			resultCode = 2;
			// 取最低位的标志
			for (int i = 0; i < 32; i++) {
				if ((hudMask & 0x0001 << i) != 0) {
					animFrame2 = i + 43;
					break;
				}
			}
			canSave = true;
			if (hudMask == 0) canSave = false;
			// The shift keeps 9 bits, so 0x0C0 becomes 0x180 and a lone 0x100 drops to 0.
			hudMask = (hudMask << 1) & 0x01FF;
		} else if (st == 130) {
			animStep2 = 0;
		} else if (st == 105) {
			needsRedraw = true;
		} else if (st == 51) {
			needsRedraw = true;
		} else if (st == 104) {

		} else if (st == 109) {
			needsRedraw = true;
		}
	}

	private static void pickAutoPair() {
		if (autoPlay) {
			int[][] temp = new int[32][2];
			int index = 0;
			for (int x1 = 0; x1 < 8; x1++) {
				for (int y1 = 0; y1 < 4; y1++) {
					if (boardGrid[y1][x1 + boardPos] != -1 && !isFlagSet(boardGrid[y1][x1 + boardPos])) {
						temp[index][0] = y1;
						temp[index][1] = x1 + boardPos;
						index++;
					}
				}
			}
			if (index > 1) {
				int m = randomRange(0, index - 1);
				byte p = boardGrid[temp[m][0]][temp[m][1]];
				// This steps forward only once, and the next candidate is not compared again.
				if (p == boardGrid[cursorY][cursorX]) m = (m + 1) % index;
				hintItems[1] = boardGrid[temp[m][0]][temp[m][1]];
				loadSlotTiles(1, boardGrid[temp[m][0]][temp[m][1]], 1);
				hintItems[1] = boardGrid[temp[m][0]][temp[m][1]];
			}
		}
	}

	private static void resetSides() {
		GameState.homeSide.sideIndex = 0;
		GameState.awaySide.sideIndex = 1;

		if (gameMode2 == 3) {
			GameState.homeSide.sideIndex = 1;
		} else if (gameMode2 == 2) {
			GameState.homeSide.prefix = saveX;
			GameState.homeSide.suffix = saveY;
		}

		// When isFirstFrame is true, side 0 moves first and the home side is human; otherwise side
		// 1 moves first and the away side is human.
		GameState.activeSide = GameState.firstSide = isFirstFrame ? 0 : 1;
		GameState.secondSide = 1 - GameState.firstSide;
		GameState.homeSide.isHuman = isFirstFrame;
		GameState.awaySide.isHuman = !isFirstFrame;

		GameState.hasPending = false;
		GameState.pendingCount = 0;
		for (int i = 0; i < 12; i++) {
			cardWeights[0][i] = 0;
			cardWeights[1][i] = 0;
		}

		// Scores are copied before zeroing because isTurnDone and isLeadingSide use them as the
		// first-leg totals.
		prevScoreA = GameState.homeSide.score;
		prevScoreB = GameState.awaySide.score;
		GameState.homeSide.score = 0;
		GameState.awaySide.score = 0;
		recordCount = 0;
		GameState.cardPool = null;
		GameState.tileCache = null;
		Unit.cache = null;
		Unit.sprites[0] = null;
		Unit.sprites[1] = null;
		Unit.done[0] = false;
		Unit.done[1] = false;

		GameState.selected = -1;
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < 11; j++) {
				GameState.sides[i].units[j].setValue(0);
				GameState.sides[i].units[j].reset();
				GameState.sides[i].units[j].moveCount = 0;
			}
		}
	}

	private static void startNewGame() {
		resetSides();

		for (int i = 0; i < 2; i++) {
			GameState.sides[i].viewX = 0;
			GameState.sides[i].viewY = 0;
		}

		GameState.isDone = false;
		// Levels 0 and 1 start at -2, later levels at -1.
		GameState.startOffset = levelIndex < 2 ? -2 : -1;
		if (gameMode2 == 4) {
			GameObject.setFlags(83968, 0);
			updateCamera(true);
			GameState.phase = 0;
		} else {
			// Modes 2 and 6 skip initState and unit setup and only set the view.
			if (gameMode2 != 2 && gameMode2 != 6) {
				GameState.initState();
				GameState.phase = -1;
				GameState.prevPhase = GameState.phase;
				if (autoPlay) {
					// Map sprites are released and a collection is requested before the view is
					// built in auto play.
					if (GameObject.mapObj != null && GameObject.mapObj.sprite != null) {
						GameObject.mapObj.sprite.release();
					}
					if (GameObject.mapObjB != null && GameObject.mapObjB.sprite != null) {
						GameObject.mapObjB.sprite.release();
					}
					System.gc();
					GameState.setView(2, GameState.activeSide, 0, 1536);
				} else if (isDemo == false) {
					moveCameraTo(true, 598, 140, 0, -1);
					updateCamera(true);
					setFrame(0, 2);
					GameState.setView(11, GameState.activeSide, 0, 1536);
					GameObject.setFlags(0, 0);
				} else {
					GameState.isPaused = false;
					GameState.pauseMode = 0;
					projectPoint(106496, 0, 0);
					moveCameraTo(true, pointerX, pointerY, 0, -1);
					updateCamera(true);
				}
				for (int i = 0; i < 11; i++) {
					Unit p = isFirstFrame ? GameState.homeSide.units[i] : GameState.awaySide.units[i];
					p.colorFrom = (levelFlags[cardIndex] == 0) ? 1280 : -142336;
					p.colorTo = (levelFlags[cardIndex] == 0) ? -111616 : -95744;
					p.frameSpeed = (levelFlags[cardIndex] == 0) ? 4 : 5;
					p.setActive(true);
					p.locked = false;
					p = isFirstFrame ? GameState.awaySide.units[i] : GameState.homeSide.units[i];
					p.colorFrom = (levelFlags[cardIndex] == 0) ? 5120 : -144128;
					p.colorTo = (levelFlags[cardIndex] == 0) ? -111616 : -91136;
					p.frameSpeed = (levelFlags[cardIndex] == 0) ? 4 : 5;
					p.setActive(true);
					p.locked = false;
				}
			} else {
				GameState.setView(2, GameState.activeSide, 0, 1536);
			}
			// startRound increments this, so the first round runs as track 1.
			currentTrack = 0;
			startRound();
			initLevel();
			GameObject obj;
			obj = GameObject.panelA;
			obj.setShape((levelFlags[cardIndex] == 0) ? 2 : 3, false);
			obj.posX = (levelFlags[cardIndex] == 0) ? -8960 : -147968;
			obj.posY = (levelFlags[cardIndex] == 0) ? -89088 : -75776;
			projectPoint(obj.posX, obj.posY, 0);
			obj.touchX = pointerX;
			obj.touchY = pointerY;
			obj = GameObject.panelB;
			obj.setShape((levelFlags[cardIndex] == 0) ? 0 : 1, false);
			obj.posX = (levelFlags[cardIndex] == 0) ? 7680 : -133888;
			obj.posY = (levelFlags[cardIndex] == 0) ? -89088 : -91136;
			projectPoint(obj.posX, obj.posY, 0);
			obj.touchX = pointerX;
			obj.touchY = pointerY;
		}
		// Demo overrides the track set by startRound with 99, which isTurnDone treats as finished.
		if (isDemo) {
			currentTrack = 99;
			GameState.turnTimer = 0;
			GameState.activeSide = 0;
			GameState.homeSide.isHuman = true;
			GameState.awaySide.isHuman = false;
			GameObject.setFlags(106496, 256);
			updateCamera(true);
			GameState.setView(8, GameState.activeSide, 106496, 0);
		}
		centerX = 0;
		gridMargin = 0;
		isHinting = false;
		cursorVisible = false;
		if ((gameMode2 == 0 || gameMode2 == 3) && isDemo == false && autoPlay == false) playTrack(9);
		clearEffects();
	}

	public static void resetView() {
		setGameState(5);
		if (inDialog == false) {
			scrollTo(cameraX, cameraY);
			renderWorld();
		} else {
			renderCommands();
		}
		resetScreen(false, true);
		musicOn = true;
		Unit.stamp = 0;
		Unit.tickTime = 0;
		// 16 cameras are reset, but only the first 11 indexes have units.
		for (int i = 0; i < 16; i++) {
			setCamera(0, i);
			if (i < 11) {
				Unit player = GameState.homeSide.units[i];
				GameState.awaySide.units[i].flashTimer = 0;
				player.flashTimer = 0;
				GameState.homeSide.units[i].setValue(0);
				GameState.awaySide.units[i].setValue(0);
			}
		}
		focusIndex = -1;
	}

	public static boolean isTurnDone() {
		boolean p = false;
		if (currentTrack == 2) {
			// Tracks 2 and 4 end when their flag is false or the scores differ before the first
			// move. After it, they end unless away equals prevScoreA and home equals prevScoreB.
			// Tracks 99 and 100 always end, and all other tracks never do.
			p = !hasGoalA
						||
						((GameState.homeSide.score != GameState.awaySide.score && !firstMoveDone)
							||
							firstMoveDone &&
										(GameState.awaySide.score != prevScoreA || GameState.homeSide.score != prevScoreB)
			);
		} else if (currentTrack == 4) {
			p = !aiTurn
						||
						((GameState.homeSide.score != GameState.awaySide.score && !firstMoveDone)
							||
							firstMoveDone &&
										(GameState.awaySide.score != prevScoreA || GameState.homeSide.score != prevScoreB)
			);
		} else if (currentTrack == 99) {
			p = true;
		} else if (currentTrack == 100) {
			p = true;
		}
		return p;
	}

	public static void advanceTurn() {
		if (isTurnDone()) {
			if (screenId != 139) resetView();
			cellIndex = 106;
			// Capped at 255.
			if (elapsedFrames < 0xFF) elapsedFrames++;
		} else {
			if (currentTrack == 4) {
				currentTrack = 99;
				GameState.turnTimer = 0;
				GameState.activeSide = 0;
				GameState.homeSide.isHuman = true;
				GameState.awaySide.isHuman = false;
				GameState.setView(8, GameState.activeSide, 106496, 0);
			} else if (currentTrack == 1) {
				changeState(106);
				setGameState(2);
			} else {
				// Sides swap, and startRound moves currentTrack on by one.
				GameState.activeSide = 1 - GameState.activeSide;
				GameState.homeSide.isHuman = !GameState.homeSide.isHuman;
				GameState.awaySide.isHuman = !GameState.awaySide.isHuman;
				GameState.setView(2, GameState.activeSide, 0, 1536);
				startRound();
			}
		}
		// MIDI errors are ignored so that a turn change is never aborted.
		try {
			stopMidi();
		} catch (Exception ex) {
		}
	}

	public static boolean isLeadingSide() {
		if (currentTrack == 99) {
			return firstMoveDone ? (GameState.homeSide.score + prevScoreA > GameState.awaySide.score + prevScoreB) : (GameState.homeSide.score > GameState.awaySide.score);
		}
		// When aggregates tie, the first-leg comparison decides, and isFirstFrame chooses which
		// pair of scores is compared.
		return !firstMoveDone
					&& (GameState.homeSide.score > GameState.awaySide.score)
					||
					firstMoveDone && (
					GameState.homeSide.score + prevScoreA > GameState.awaySide.score + prevScoreB
								||
								GameState.homeSide.score + prevScoreA == GameState.awaySide.score + prevScoreB &&
											(
														(isFirstFrame && prevScoreA > GameState.awaySide.score)
																	||
																	(!isFirstFrame && GameState.homeSide.score > prevScoreB)
											)
);
	}

	private static void startRound() {
		currentTrack++;
		elapsedTicks2 = 0;
		// Track 2 gets 45, track 4 gets 15, and the others get 0.
		bulletCount = currentTrack == 2 ? 45 : currentTrack == 4 ? 15 : 0;
		bombCount = 0;
		isMoving = false;
		isAnimating = false;
		isLevelDone = false;
		fadeSpeed = 0;
		// Track 1 draws from 2..3, and later tracks from 2..5.
		blinkPhase = randomRange(2, currentTrack == 1 ? 3 : 5);
		chestCount = 0;
		// Track 1 with blinkPhase 3 gives 48; tracks above 2 get 15.
		doorCount = (currentTrack <= 2) ? (45 + blinkPhase) : 15;
	}

}
