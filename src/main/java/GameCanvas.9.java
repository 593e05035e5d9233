import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private static boolean active = true;
    public static long lastFrameTime = 0L;
    public static long frameStartTime = 0L;
    public static long currentTime;
    public static int frameStep = 1;
    public static int tickCount = 0;
    public static boolean musicOn = true;
    public static GameObject boardView;
    private static Graphics graphics;
    public static boolean slot4Enabled;
    public static boolean slot6Enabled;
    public static int firstPlayer;
    private static int progressLevel = 0;
    public static String[] musicPaths = {"/o1", "/o2", "/o2", "/o1", "/o2", "/o1"};
    public static byte[][] tileData;
    public static int[] cellCounts;
    public static GameObject overlayView;
    public static int hitCount;
    public static int cacheIndex = 0;
    public static byte[][] boardGrid;
    private static int cursorRow;
    private static int cursorCol;
    public static int pageStart;
    private static int startCol;
    private static int colLimit;
    private static int[] pickedCells;
    public static boolean quickMatch;
    public static int screenId;
    public static int nextScreen;
    private static boolean pendingResult;
    private static boolean resultSeen;
    private static int phaseIndex;
    private static boolean bracketMode;
    private static int tournamentType;
    public static int listTop;
    public static int itemTotal;
    private static Image logoImage;
    private static SpriteSheet spriteSheet;
    private static Image iconImage;
    private static Image arrowImage;
    public static Graphics mainGraphics;
    public static int playMode;
    public static boolean cursorHidden;
    private static boolean tournamentRunning;
    private static int returnScreen;
    public static int cursor;
    public static int settingLevel;
    private static int rotation;
    private static int stepCounter;
    public static byte[] cellColors;
    public static byte[] slotOrder;
    public static byte[] slotCounts;
    public static byte[] endMarks;
    public static byte[] cellFlags;
    private static boolean seededRound;
    private static int blinkTimer;
    private static String statusText;
    public static int frameClock;
    private static int lastInputTime;
    private static boolean inputTouched;
    public static String cachedText;
    public static int viewX;
    public static int viewY;
    public static boolean confirming;
    public static int confirmTick;
    public static int animTick;
    private static int menuIndex;
    public static int listCursor;
    private static int heldTile;
    private static int highlightSlot;
    private static int cellIndex;
    private static int timeLimitIndex;
    private static int activePlayer;
    private static int[] selectedSlots;
    public static int scrollTop;
    public static boolean isShaking;
    private static boolean directMatch;
    public static boolean challengeMode;
    public static int matchOption;
    public static int kitChoice;
    private static int tacticLevel;
    public static int attackWeight;
    public static int defenceWeight;
    public static boolean pausedInGame;
    public static boolean inDialog;
    private static int resetTarget;
    public static int formationIndex;
    private static boolean needsRedraw;
    private static int baseOffsetX;
    private static int baseOffsetY;
    public static int matchPhase;
    public static long elapsedTicks;
    private static InputStream resourceStream;
    public static int musicIndex;
    public static int conditionType;
    public static int conditionFlag;
    public static int cardIndex;
    public static int sceneOption;
    public static int bonusIndex;
    public static boolean assistEnabled;
    private static boolean replayEnabled;
    private static boolean autoSave;
    public static int colorIndex;
    public static int cellWidth;
    public static int rows;
    public static int cols;
    public static int itemCount;
    public static int listStart;
    public static int achievementCount;
    public static final int maxLevels;
    public static final int lowerBase;
    public static int fontIndex;
    public static int activeLevel;
    public static int coinCount;
    public static int bottomEdge;
    public static int centerX;
    public static int centerY;
    public static int matchType;
    public static int baseColor;
    public static int highlightColor;
    public static int shadowTone;
    public static int optionCount;
    private static byte[] kitColors;
    private static boolean soundOn;
    private static byte[] timeLimits;
    private static int matchTimeMs;
    private static boolean extraTimeOn;
    private static boolean shootoutOn;
    private static byte[][] teamStats;
    private static byte[] groupPairs;
    private static byte[] groupOffsets;
    public static short[] groupSizes;
    private static byte[] teamOrder;
    private static byte[] teamForm;
    private static int roundIndex;
    private static int viewPage;
    private static int playerTeam;
    private static int opponentTeam;
    private static byte lastResult;
    private static boolean eliminated;
    private static int teamCount;
    private static int competitionMode;
    private static boolean editingDraw;
    private static boolean firstPickSet;
    private static boolean showStats;
    private static int statsPage;
    private static int placedCount;
    private static int groupVariant;
    private static int competitionType;
    private static boolean secondLeg;
    private static boolean quickCup;
    public static boolean playerHome;
    private static boolean canResume;
    private static byte[] finalSlots;
    private static int finalIndex;
    private static byte[] teamRecords;
    private static int lastCompetition;
    private static byte[] trophies;

    // Handles key input for the current menu screen.
    private static void processState() {
        switch (screenId) {
            case 15:
                if (isKeyPressed(8448)) {
                    soundOn = menuIndex == 0;
                    changeState(101);
                    return;
                }
                break;
            case 51:
                if (isKeyPressed(4096)) {
                    changeState(pausedInGame ? 3 : 105);
                    cursor = -1;
                    scrollTop = 0;
                    menuIndex = 0;
                    cursorHidden = false;
                    rotation = 0;
                }
                if (hasAnyKeyPressed() && !isKeyPressed(256) && cursorHidden && !pausedInGame) {
                    cursorHidden = false;
                    menuIndex = 0;
                    needsRedraw = true;
                } else if (isKeyPressed(16)) {
                    // Rows scrollTop to scrollTop + 10 are visible. scrollTop stays in 0 to 5 so
                    // the window always fits the 16 entries, and wrapping from 15 to 0 resets it.
                    if (menuIndex == scrollTop + 10) {
                        if (scrollTop == 5) {
                            scrollTop = 0;
                        } else {
                            scrollTop++;
                        }
                    }
                    menuIndex = wrap(++menuIndex, 16);
                    stepCounter = 70;
                    needsRedraw = true;
                } else if (isKeyPressed(1)) {
                    if (menuIndex == scrollTop) {
                        if (scrollTop == 0) {
                            scrollTop = 5;
                        } else {
                            scrollTop--;
                        }
                    }
                    menuIndex = wrap(--menuIndex, 16);
                    stepCounter = 70;
                    needsRedraw = true;
                } else if (isKeyPressed(64)) {
                    // Adding 2 modulo 3 steps back by one. Example: 0 gives 2.
                    rotation = (rotation + 2) % 3;
                    needsRedraw = true;
                } else if (isKeyPressed(4)) {
                    rotation = (rotation + 1) % 3;
                    needsRedraw = true;
                }
                if (isKeyPressed(8192) && !pausedInGame || isKeyPressed(256)) {
                    // Key 256 picks a card, and picking a second, different card swaps them via
                    // moveCard. Picking the same card again drops the selection.
                    if (isKeyPressed(256) && (!cursorHidden || pausedInGame)) {
                        if (cursor == -1) {
                            cursor = menuIndex;
                        } else if (cursor != menuIndex) {
                            moveCard(0, cursor, menuIndex);
                            cursor = -1;
                        } else if (cursor == menuIndex) {
                            cursor = -1;
                            needsRedraw = true;
                        }
                        needsRedraw = true;
                    } else {
                        matchType = 0;
                        cursor = -1;
                        scrollTop = 0;
                        if (competitionType == 2 && roundIndex >= 3 && !secondLeg) {
                            // Clears columns 5 and 6 of every team's stats row when leaving a
                            // first leg of the two-leg format from round 3 on. The same reset runs
                            // on screen 139.
                            for (int index = 0; index < teamCount / 4; index++) {
                                for (int sub = 0; sub < 4; sub++) {
                                    teamStats[index * 4 + sub][5] = 0;
                                    teamStats[index * 4 + sub][6] = 0;
                                }
                            }
                        }
                        setGameState(6);
                        rotation = 0;
                    }
                }
                if (isKeyPressed(512) && cursor > 0) {
                    cursor = -1;
                    needsRedraw = true;
                    return;
                }
                break;
            case 101:
                returnScreen = 101;
                if (!confirming) {
                    if (isKeyPressed(16)) {
                        // The list shows 6 rows. listTop wraps to 0 after the last window, which
                        // starts at itemTotal - 6.
                        if (listCursor == listTop + 6 - 1) {
                            if (listTop == itemTotal - 6) {
                                listTop = 0;
                            } else {
                                listTop++;
                            }
                        }
                        listCursor = wrap(++listCursor, itemTotal);
                        menuIndex++;
                        // Entry 5 is always skipped, and 4 and 6 are skipped when their slot is
                        // disabled, so menuIndex stays in 0 to 8 on enabled entries.
                        if (!slot4Enabled && menuIndex == 4) {
                            menuIndex++;
                        }
                        if (menuIndex == 5) {
                            menuIndex++;
                        }
                        if (!slot6Enabled && menuIndex == 6) {
                            menuIndex++;
                        }
                        if (menuIndex >= 9) {
                            menuIndex = 0;
                            return;
                        }
                        break;
                    }
                    if (isKeyPressed(1)) {
                        if (listCursor == listTop) {
                            if (listTop == 0) {
                                // Wrapping upwards opens the last full window, or stays at 0 when
                                // fewer than 6 items exist.
                                listTop = itemTotal < 6 ? 0 : itemTotal - 6;
                            } else {
                                listTop--;
                            }
                        }
                        listCursor = wrap(--listCursor, itemTotal);
                        menuIndex--;
                        if (!slot6Enabled && menuIndex == 6) {
                            menuIndex--;
                        }
                        if (menuIndex == 5) {
                            menuIndex--;
                        }
                        if (!slot4Enabled && menuIndex == 4) {
                            menuIndex--;
                        }
                        if (menuIndex < 0) {
                            menuIndex = 8;
                            return;
                        }
                        break;
                    }
                    if (isKeyPressed(8448) && !confirming) {
                        needsRedraw = true;
                        confirming = true;
                        confirmTick = tickCount;
                        return;
                    }
                    break;
                }
                // The choice is applied at least three ticks after the confirm key, so the redraw
                // triggered above shows first.
                if (tickCount - confirmTick > 2) {
                    confirming = false;
                    playMode = menuIndex;
                    directMatch = false;
                    playerHome = true;
                    challengeMode = false;
                    if (menuIndex != 1) {
                        matchType = 0;
                    }
                    if (menuIndex == 0) {
                        quickMatch = true;
                        changeState(103);
                        competitionMode = 0;
                        return;
                    }
                    if (menuIndex == 1) {
                        changeState(103);
                        competitionMode = 0;
                        return;
                    }
                    if (menuIndex == 2) {
                        challengeMode = false;
                        directMatch = false;
                        playerHome = true;
                        matchType = 0;
                        roundIndex = 0;
                        tournamentType = 0;
                        competitionMode = 1;
                        competitionType = 0;
                        quickCup = true;
                        groupVariant = 0;
                        changeState(110);
                        return;
                    }
                    if (menuIndex == 3) {
                        changeState(137);
                        return;
                    }
                    if (menuIndex == 7) {
                        changeState(120);
                        return;
                    }
                    if (menuIndex == 4) {
                        // Music and assets are released and the collector is given time before
                        // screen 132 loads.
                        try {
                            stopMidi();
                            freeAssets();
                            System.gc();
                            Thread.sleep(200L);
                            Thread.yield();
                        } catch (Exception ex) {}
                        changeState(132);
                        Device.enterScreen("", 0);
                        logoImage = null;
                        return;
                    }
                    if (menuIndex == 5) {
                        try {
                            stopMidi();
                            freeAssets();
                            System.gc();
                            Thread.sleep(200L);
                            Thread.yield();
                            stopMidi();
                        } catch (Exception ex) {}
                        changeState(132);
                        logoImage = null;
                        return;
                    }
                    if (menuIndex == 6) {
                        try {
                            stopMidi();
                            System.gc();
                            Thread.sleep(30L);
                        } catch (Exception ex) {}
                        changeState(180);
                        Device.enterView();
                        return;
                    }
                    if (menuIndex == 8) {
                        resetTarget = 1;
                        changeState(124);
                        return;
                    }
                }
                break;
            case 102:
                // When entered from settings (returnScreen 120), only key 4096 confirms and
                // returns there. Otherwise 256 or 8192 confirms and 4096 backs out.
                if (isKeyPressed(256) && isKeyPressed(256) && returnScreen != 120 || returnScreen != 120 && isKeyPressed(8192) || returnScreen == 120 && isKeyPressed(4096)) {
                    writeSave(true);
                    // The value 2 here, 6 for cardIndex, 3 for conditionType, 4 for bonusIndex and
                    // 4 for sceneOption mean "pick at random". Each is resolved to a concrete
                    // value before the match starts.
                    if (matchOption == 2) {
                        matchOption = randomRange(0, 1);
                    }
                    if (conditionFlag == 2) {
                        conditionFlag = randomRange(0, 1);
                    }
                    if (cardIndex == 6) {
                        cardIndex = randomRange(0, 6);
                    }
                    if (conditionType == 3) {
                        // Below progress level 3 the random condition always resolves to 0.
                        if (progressLevel < 3) {
                            conditionType = 0;
                        } else {
                            int roll;
                            // Roll 1 gives condition 1, rolls 0 and 5 give 2, and any other roll
                            // gives 0. A non-zero condition replaces the random flag (2) with 1.
                            conditionType = (roll = randomRange(0, 9)) == 1 ? 1 : roll % 5 == 0 ? 2 : 0;
                            if (conditionType != 0 && conditionFlag == 2) {
                                conditionFlag = 1;
                            }
                        }
                    }
                    if (conditionFlag == 2) {
                        conditionFlag = randomRange(0, 1);
                    }
                    if (bonusIndex == 4) {
                        // The first roll decides between 0 and a second roll over 0 to 3, so 0
                        // comes up more often than the others.
                        bonusIndex = randomRange(0, 1) == 0 ? 0 : randomRange(0, 3);
                    }
                    // kitChoice 0 to 3 packs both kit picks: kitChoice / 2 is the first side's kit
                    // and kitChoice % 2 the second's. Example: 2 gives kits 1 and 0.
                    loadSlotTiles(0, selectedSlots[0], kitChoice / 2);
                    loadSlotTiles(1, selectedSlots[1], kitChoice % 2);
                    if (returnScreen == 120) {
                        changeState(returnScreen);
                        writeSave(true);
                        return;
                    }
                    if (competitionMode == 0) {
                        tacticLevel = 2;
                        attackWeight = 5;
                        defenceWeight = 5;
                        changeState(105);
                    } else {
                        changeState(103);
                    }
                    if (sceneOption == 4) {
                        sceneOption = randomRange(0, 3);
                    }
                    // Minutes to milliseconds. Example: 5 gives 300000.
                    matchTimeMs = timeLimits[timeLimitIndex] * 60 * 1000;
                    if (competitionMode == 0) {
                        // In a single match, matchOption 0 turns on both extra time and the
                        // shootout.
                        shootoutOn = extraTimeOn = matchOption == 0;
                        return;
                    }
                    break;
                }
                if (isKeyPressed(4096)) {
                    if (returnScreen == 120) {
                        changeState(returnScreen);
                        return;
                    }
                    changeState(competitionMode == 0 ? 104 : returnScreen);
                    return;
                }
                break;
            case 103:
                {
                    if (competitionMode == 1 || competitionMode == 2) {
                        if (isKeyPressed(2048) && !quickCup) {
                            needsRedraw = true;
                            editingDraw = !editingDraw;
                            blinkTimer = 240;
                            if (editingDraw) {
                                firstPickSet = false;
                                heldTile = -1;
                                menuIndex = 0;
                                cellIndex = 0;
                                highlightSlot = 0;
                            }
                        }
                        if (isKeyPressed(8192) || isKeyPressed(256) && competitionType == 0 && quickCup) {
                            needsRedraw = true;
                            if (competitionType == 0 && quickCup) {
                                fillSlots(false, 32);
                                changeState(competitionType > 2 ? 122 : 111);
                                return;
                            }
                            if (placedCount == teamCount) {
                                selectedSlots[0] = playerTeam;
                                switch (competitionType) {
                                    case 0:
                                    case 1:
                                    case 2:
                                        changeState(111);
                                        break;
                                    case 3:
                                    case 4:
                                        changeState(122);
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                // If the draw is confirmed before anything is placed while
                                // editing, the held team is put at a random position so the player
                                // is always placed before the rest are filled.
                                if (placedCount == 0 && editingDraw && !firstPickSet) {
                                    playerTeam = randomRange(0, teamCount - 1);
                                    teamOrder[playerTeam] = (byte) heldTile;
                                    placedCount++;
                                }
                                fillSlots(true, teamCount);
                                heldTile = -1;
                                if (!editingDraw) {
                                    editingDraw = true;
                                }
                            }
                        }
                    }
                    if (!isKeyPressed(256) && (!isKeyPressed(8192) || competitionMode != 0)) {
                        if (isKeyPressed(4096)) {
                            editingDraw = false;
                            needsRedraw = true;
                            if (quickMatch) {
                                changeState(101);
                                return;
                            }
                            if (activePlayer > 0) {
                                activePlayer--;
                                cursorRow = pickedCells[activePlayer * 2];
                                cursorCol = pickedCells[activePlayer * 2 + 1];
                                loadSlotTiles(activePlayer, boardGrid[cursorRow][cursorCol], 0);
                                return;
                            }
                            if (challengeMode) {
                                challengeMode = false;
                                changeState(137);
                                return;
                            }
                            changeState(competitionMode == 0 ? 101 : 102);
                            return;
                        }
                        // 85 is 1 + 4 + 16 + 64, the four direction bits tested one by one below.
                        if (isKeyPressed(85)) {
                            if (competitionMode == 0) {
                                lastInputTime = frameClock;
                                inputTouched = true;
                            }
                            if (editingDraw) {
                                if (competitionType <= 2) {
                                    // Group formats: teamCount >> 2 groups (8 for 32 teams), and
                                    // cellIndex is the first position of the chosen group.
                                    menuIndex = adjustWrapped(64, 4, menuIndex, teamCount >> 2, false);
                                    cellIndex = menuIndex * 4;
                                    highlightSlot = adjustWrapped(1, 16, highlightSlot, 4, true);
                                    return;
                                }
                                menuIndex = adjustWrapped(64, 4, menuIndex, 2, true);
                                if (isKeyPressed(68)) {
                                    // Switching halves keeps the offset inside the half. Example:
                                    // 32 teams, cellIndex 5, menuIndex 1 gives 16 + 5 = 21.
                                    cellIndex = menuIndex * (teamCount >> 1) + cellIndex % (teamCount >> 1);
                                }
                                // Scrolling moves cellIndex only at the visible window's edge and
                                // wraps it inside the current half. Example: first of half 1 (16)
                                // going up becomes 31.
                                if (isKeyPressed(1) && cellIndex == highlightSlot + menuIndex * (teamCount >> 1)) {
                                    cellIndex--;
                                    if (cellIndex < menuIndex * (teamCount >> 1)) {
                                        cellIndex = (menuIndex + 1) * (teamCount >> 1) - 1;
                                    }
                                } else if (isKeyPressed(16) && (cellIndex == highlightSlot + menuIndex * (teamCount >> 1) - 3 || cellIndex == highlightSlot + menuIndex * (teamCount >> 1) + 13)) {
                                    cellIndex++;
                                    if (cellIndex > (menuIndex + 1) * (teamCount >> 1) - 1) {
                                        cellIndex = menuIndex * (teamCount >> 1);
                                    }
                                }
                                highlightSlot = adjustWrapped(1, 16, highlightSlot, teamCount >> 1, true);
                                return;
                            }
                            if (activePlayer < 2) {
                                needsRedraw = true;
                                if (isKeyPressed(4)) {
                                    int prevRow = cursorRow;
                                    // The board is paged in blocks of 8 columns. Stepping onto an
                                    // empty (-1) or flagged cell, or onto a column that is a
                                    // multiple of 8, moves to the next page and wraps to startCol
                                    // after colLimit.
                                    if (++cursorCol > colLimit) {
                                        cursorCol = startCol;
                                    }
                                    if (boardGrid[cursorRow][cursorCol] == -1 || isFlagSet(boardGrid[cursorRow][cursorCol]) || cursorCol % 8 == 0) {
                                        pageStart += 8;
                                        if (pageStart > colLimit) {
                                            pageStart = startCol;
                                        }
                                        cursorCol = pageStart;
                                        refreshBoard();
                                    }
                                    // If the new page has no team on the current row, the cursor
                                    // climbs rows. If it reaches row 0 still empty, it moves on
                                    // another page and restores the original row.
                                    while (boardGrid[cursorRow][cursorCol] == -1) {
                                        if (cursorRow == 0) {
                                            pageStart += 8;
                                            if (pageStart > colLimit) {
                                                pageStart = startCol;
                                            }
                                            cursorRow = prevRow;
                                        } else {
                                            cursorRow--;
                                        }
                                        cursorCol = pageStart;
                                    }
                                } else if (isKeyPressed(64)) {
                                    int prevRow = cursorRow;
                                    if (--cursorCol < startCol) {
                                        cursorCol = colLimit;
                                    }
                                    // Mirror of the right-key case. (cursorCol + 1) % 8 == 0 means
                                    // the step crossed back into the previous page. Wrapping past
                                    // startCol lands on the last page, colLimit - 7.
                                    if (boardGrid[cursorRow][cursorCol] == -1 || isFlagSet(boardGrid[cursorRow][cursorCol]) || (cursorCol + 1) % 8 == 0) {
                                        pageStart -= 8;
                                        if (pageStart < startCol) {
                                            pageStart = colLimit - 7;
                                        }
                                        if (pageStart == 8) {
                                            cursorCol = pageStart - 1;
                                        } else {
                                            cursorCol = pageStart;
                                        }
                                        while (boardGrid[cursorRow][cursorCol] == -1) {
                                            if (cursorRow == 0) {
                                                pageStart -= 8;
                                                if (pageStart < startCol) {
                                                    pageStart = colLimit - 7;
                                                }
                                                cursorRow = prevRow;
                                            } else {
                                                cursorRow--;
                                            }
                                            cursorCol = pageStart;
                                        }
                                        // Puts the cursor on the last usable cell of the row in
                                        // the new page. Example: page 16 with 5 usable cells gives
                                        // column 20.
                                        int count = 0;
                                        for (int step = 0; step < 8; step++) {
                                            if (boardGrid[cursorRow][pageStart + step] != -1 && !isFlagSet(boardGrid[cursorRow][pageStart + step])) {
                                                count++;
                                            }
                                        }
                                        cursorCol = pageStart + count - 1;
                                        refreshBoard();
                                    }
                                } else if (isKeyPressed(1)) {
                                    if (cursorRow > 0) {
                                        cursorRow--;
                                    }
                                } else if (isKeyPressed(16) && cursorRow < 3 && boardGrid[cursorRow + 1][cursorCol] != -1 && !isFlagSet(boardGrid[cursorRow + 1][cursorCol])) {
                                    cursorRow++;
                                }
                                if (quickMatch) {
                                    loadSlotTiles(0, boardGrid[cursorRow][cursorCol], 0);
                                    selectedSlots[0] = boardGrid[cursorRow][cursorCol];
                                    return;
                                }
                                loadSlotTiles(activePlayer, boardGrid[cursorRow][cursorCol], 0);
                                selectedSlots[activePlayer] = boardGrid[cursorRow][cursorCol];
                                return;
                            }
                            break;
                        }
                        // 130 is 2 + 128. Page jumps are offered only when the board spans more
                        // than 8 columns.
                        if (isKeyPressed(130) && activePlayer < 2 && colLimit - startCol > 7) {
                            needsRedraw = true;
                            lastInputTime = frameClock;
                            if (isKeyPressed(2)) {
                                cursorCol = pageStart + 8;
                                if (cursorCol > colLimit) {
                                    cursorCol = startCol;
                                }
                                cursorRow = 0;
                                // Skips whole pages whose first cell of row 0 is empty or flagged.
                                while (boardGrid[cursorRow][cursorCol] == -1 || isFlagSet(boardGrid[cursorRow][cursorCol])) {
                                    cursorCol += 8;
                                    if (cursorCol > colLimit) {
                                        cursorCol = startCol;
                                    }
                                }
                            } else if (isKeyPressed(128)) {
                                cursorCol = pageStart - 8;
                                if (cursorCol < startCol) {
                                    cursorCol = colLimit - 7;
                                }
                                cursorRow = 0;
                                while (boardGrid[cursorRow][cursorCol] == -1 || isFlagSet(boardGrid[cursorRow][cursorCol])) {
                                    cursorCol -= 8;
                                    if (cursorCol < startCol) {
                                        cursorCol = colLimit - 8;
                                    }
                                }
                            }
                            pageStart = cursorCol;
                            refreshBoard();
                            if (quickMatch) {
                                loadSlotTiles(0, boardGrid[cursorRow][cursorCol], 0);
                                selectedSlots[0] = boardGrid[cursorRow][cursorCol];
                                return;
                            }
                            loadSlotTiles(activePlayer, boardGrid[cursorRow][cursorCol], 0);
                            selectedSlots[activePlayer] = boardGrid[cursorRow][cursorCol];
                            return;
                        }
                        break;
                    }
                    needsRedraw = true;
                    if (quickMatch && !isFlagSet(boardGrid[cursorRow][cursorCol])) {
                        quickMatch = true;
                        resetHintState();
                        matchType = 0;
                        initCellTables(0);
                        initCellTables(1);
                        timeLimitIndex = 0;
                        matchOption = 1;
                        conditionFlag = 0;
                        sceneOption = 0;
                        assistEnabled = true;
                        bonusIndex = 0;
                        cardIndex = 6;
                        conditionType = 0;
                        tacticLevel = 2;
                        tacticLevel = 2;
                        defenceWeight = 5;
                        defenceWeight = 5;
                        attackWeight = 5;
                        attackWeight = 5;
                        setGameState(6);
                        return;
                    }
                    if (competitionType == 0 && quickCup) {
                        fillSlots(false, 32);
                        changeState(competitionType > 2 ? 122 : 111);
                        return;
                    }
                    if (competitionMode != 1 && competitionMode != 2) {
                        if (!isFlagSet(boardGrid[cursorRow][cursorCol])) {
                            pickedCells[activePlayer * 2] = cursorRow;
                            pickedCells[activePlayer * 2 + 1] = cursorCol;
                            selectedSlots[activePlayer] = boardGrid[cursorRow][cursorCol];
                            if (activePlayer == 0) {
                                activePlayer++;
                                // Rounds down to the page start. Example: column 13 gives 8. The
                                // second pick then starts at that page's top-left cell.
                                pageStart = cursorCol >> 3 << 3;
                                cursorRow = 0;
                                cursorCol = pageStart;
                                // Steps one column on if the first cell is the team the first
                                // player already took.
                                cursorCol += selectedSlots[0] == boardGrid[cursorRow][cursorCol] ? 1 : 0;
                                pickedCells[2] = cursorRow;
                                pickedCells[3] = cursorCol;
                                selectedSlots[1] = boardGrid[cursorRow][cursorCol];
                                loadSlotTiles(activePlayer, selectedSlots[1], 0);
                                if (competitionMode == 0) {
                                    lastInputTime = frameClock;
                                    inputTouched = true;
                                    return;
                                }
                                break;
                            }
                            kitChoice = 1;
                            loadSlotTiles(0, selectedSlots[0], kitChoice / 2);
                            loadSlotTiles(1, selectedSlots[1], kitChoice % 2);
                            // When both sides' kit colours clash, the second side is switched to
                            // its alternate kit (kitChoice 1).
                            if (kitColors[0] == kitColors[1]) {
                                kitChoice = 1;
                                loadSlotTiles(1, selectedSlots[1], 1);
                            }
                            changeState(104);
                            return;
                        }
                        break;
                    }
                    // Group formats (type 0 to 2) lay the draw out in rows of 4. The other types
                    // use two halves of teamCount >> 1 each. Example: 32 teams give 16 per half.
                    int cols = competitionType <= 2 ? 4 : teamCount >> 1;
                    if (editingDraw) {
                        if (heldTile == -1) {
                            // Draw position from row and column. Example: row 2, column 3 with 4
                            // columns gives 11.
                            heldTile = menuIndex * cols + highlightSlot;
                            firstPickSet = true;
                        } else {
                            swapSlots((byte) heldTile, (byte) (menuIndex * cols + highlightSlot));
                        }
                    } else {
                        editingDraw = true;
                        heldTile = boardGrid[cursorRow][cursorCol];
                        menuIndex = 0;
                        firstPickSet = false;
                        int base = 0;
                        int free;
                        // The first position whose teamOrder is -1 is the first empty slot. If
                        // none is empty, free equals teamCount and no swap happens.
                        for (free = 0; free < teamCount && teamOrder[free] != -1; free++) {}
                        if (free != teamCount) {
                            swapSlots((byte) heldTile, (byte) free);
                            // Puts the cursor on the slot just filled. Example: position 11 with 4
                            // columns gives row 2, column 3.
                            menuIndex = free / cols;
                            highlightSlot = free % cols;
                            if (cols > 4) {
                                cellIndex = highlightSlot;
                            }
                        }
                    }
                    updateCursorView();
                    return;
                }
            case 104:
                if (isKeyPressed(8448)) {
                    baseColor = 4474111;
                    highlightColor = 16776960;
                    shadowTone = shadowColor(highlightColor);
                    if (!challengeMode && !directMatch) {
                        if (competitionMode == 0) {
                            changeState(102);
                        } else {
                            tacticLevel = 2;
                            attackWeight = 5;
                            defenceWeight = 5;
                            changeState(105);
                        }
                    } else {
                        matchType = 0;
                        firstPlayer = randomRange(0, 1);
                        setGameState(6);
                    }
                    for (int index = 0; index < 32; index++) {
                        // Both tables restart as 0 to 15 twice over the 32 cells. Example: cell 17
                        // gets 1.
                        cellColors[index] = cellFlags[index] = (byte) (index & 0xf);
                    }
                    // -1 marks an empty slot order entry. Both sides start with count and end mark
                    // 3.
                    for (int index = 0; index < slotOrder.length; index++) {
                        slotOrder[index] = -1;
                    }
                    byte[] marks1 = endMarks;
                    slotCounts[0] = 3;
                    marks1[0] = 3;
                    byte[] marks2 = endMarks;
                    slotCounts[1] = 3;
                    marks2[1] = 3;
                    return;
                }
                if (isKeyPressed(4096)) {
                    if (competitionMode == 0) {
                        changeState(directMatch ? 101 : 103);
                        return;
                    }
                    if (competitionMode != 1 && competitionMode != 2) {
                        break;
                    }
                    changeState(116);
                    return;
                }
                if (isKeyPressed(68)) {
                    int step;
                    if (isKeyPressed(64)) {
                        step = kitChoice - 1;
                        kitChoice = step;
                    } else {
                        step = kitChoice + 1;
                        kitChoice = step;
                    }
                    // Cycles kitChoice through 0 to 3, then reloads both sides with the two kit
                    // bits.
                    kitChoice = wrap(step, 4);
                    // In competition modes selectedSlots holds draw positions, not team ids, so
                    // teamOrder translates a position into the team whose kit tiles are loaded.
                    loadSlotTiles(0, competitionMode == 0 ? selectedSlots[0] : (int) teamOrder[selectedSlots[0]], kitChoice / 2);
                    loadSlotTiles(1, competitionMode == 0 ? selectedSlots[1] : (int) teamOrder[selectedSlots[1]], kitChoice % 2);
                    return;
                }
                break;
            case 105:
                {
                    if (isKeyPressed(2048)) {
                        isShaking = !isShaking;
                    }
                    int index = 0;
                    GameState player = GameState.user;
                    // 12544 is 8192 + 4096 + 256. The offsets are applied before any of those keys
                    // leaves the screen.
                    if (isKeyPressed(12544)) {
                        if (tacticLevel == 2) {
                            player.offsetX = baseOffsetX;
                            player.offsetY = baseOffsetY;
                        } else {
                            // The weights map to a formation shift: (5 - attackWeight) << 1 and
                            // (defenceWeight - 5) << 1. Example: attack 10, defence 0 gives -10
                            // and -10. Level 2 restores the stored base offsets.
                            player.offsetX = 5 - attackWeight << 1;
                            player.offsetY = defenceWeight - 5 << 1;
                        }
                        if (isKeyPressed(8448) && !pausedInGame) {
                            changeState(pausedInGame ? 3 : 51);
                            if (!pausedInGame) {
                                cursorHidden = true;
                            }
                        } else if (isKeyPressed(4096)) {
                            if (pausedInGame) {
                                changeState(3);
                            } else if (competitionMode != 0) {
                                changeState(139);
                            } else {
                                changeState(104);
                            }
                        }
                    }
                    if (menuIndex == 0) {
                        if (isKeyPressed(68)) {
                            int angle;
                            if (isKeyPressed(4)) {
                                angle = formationIndex + 1;
                                formationIndex = angle;
                            } else {
                                angle = formationIndex - 1;
                                formationIndex = angle;
                            }
                            formationIndex = wrap(angle, optionCount);
                            player.setFormation(formationIndex);
                            needsRedraw = true;
                        }
                    } else if (menuIndex == 1) {
                        // Each tactic level sets weights that always add up to 10, from all
                        // defence (level 0) to all attack (level 4).
                        tacticLevel = adjustWrapped(64, 4, tacticLevel, 5, true);
                        if (tacticLevel == 4) {
                            defenceWeight = 0;
                            attackWeight = 10;
                        } else if (tacticLevel == 3) {
                            defenceWeight = 3;
                            attackWeight = 7;
                        } else if (tacticLevel == 2) {
                            attackWeight = 5;
                            defenceWeight = 5;
                        } else if (tacticLevel == 1) {
                            defenceWeight = 7;
                            attackWeight = 3;
                        } else if (tacticLevel == 0) {
                            defenceWeight = 10;
                            attackWeight = 0;
                        }
                    }
                    menuIndex = adjustWrapped(1, 16, menuIndex, 2, true);
                    return;
                }
            case 106:
                if (isKeyPressed(8448)) {
                    showStats = false;
                    statsPage = 0;
                    if (matchPhase == 1) {
                        // End of the first half: the sides swap and both teams are mirrored before
                        // the second-half kickoff.
                        GameState.side = 1 - GameState.side;
                        GameState.user.mirrored = !GameState.user.mirrored;
                        GameState.rival.mirrored = !GameState.rival.mirrored;
                        setGameState(4);
                        GameState.setupKickoff(2, GameState.side, 0, 1536);
                        clearFlags();
                        return;
                    }
                    if (competitionMode == 0) {
                        changeState(101);
                        // In a single match selectedSlots holds the team id directly, so its
                        // record sits at 3 * id. Competition modes go through teamOrder instead.
                        if (GameState.user.score > GameState.rival.score && teamRecords[3 * selectedSlots[0]] < 255) {
                            teamRecords[3 * selectedSlots[0]]++;
                        } else if (GameState.user.score == GameState.rival.score && teamRecords[3 * selectedSlots[0] + 1] < 255) {
                            teamRecords[3 * selectedSlots[0] + 1]++;
                        } else if (teamRecords[3 * selectedSlots[0] + 2] < 255) {
                            teamRecords[3 * selectedSlots[0] + 2]++;
                        }
                    } else {
                        if (GameState.user.score > GameState.rival.score) {
                            lastResult = 3;
                        } else if (GameState.user.score == GameState.rival.score) {
                            lastResult = 2;
                        } else {
                            lastResult = 1;
                        }
                        if (teamForm == null) {
                            teamForm = new byte[10];
                        }
                        for (int index = 0; index < 10; index++) {
                            if (roundIndex == 0) {
                                teamForm[index] = (byte) (randomRange(-1, 1) * 100);
                            } else {
                                byte rnd = (byte) randomRange(-1, 1);
                                // Running average of the random form swing over the rounds played.
                                // Example: roundIndex 2, old value 50, roll 1 gives (100 + 50 * 2)
                                // / 3 = 66. On round 0 the average restarts from a fresh roll.
                                teamForm[index] = (byte) ((rnd * 100 + teamForm[index] * roundIndex) / (roundIndex + 1));
                            }
                        }
                        // Records hold three bytes per team: wins at +0, draws at +1, losses at
                        // +2. lastResult is 3, 2 or 1 for win, draw or loss, so 3 - lastResult
                        // lands on +0, +1 or +2 respectively.
                        if (teamRecords[3 * teamOrder[selectedSlots[0]] + 3 - lastResult] < 255) {
                            teamRecords[3 * teamOrder[selectedSlots[0]] + 3 - lastResult]++;
                        }
                        if (competitionMode == 1) {
                            buildPairings();
                            // For the two-leg format the leg flag and round counter move as
                            // follows: rounds 0, 1 and 2 are played once, then round 2 again with
                            // secondLeg set, then round 1 and round 0 as return legs. After round
                            // 0's second leg the counter jumps to 3. Rounds 3 to 5 each take a
                            // first leg (secondLeg set on the way out) and a second leg (counter
                            // advanced, flag cleared). Round 6 is single.
                            if (competitionType == 2) {
                                if (roundIndex == 0 && secondLeg) {
                                    roundIndex += 3;
                                    secondLeg = false;
                                } else if (roundIndex != 2 && (roundIndex >= 2 || roundIndex < 0 || !secondLeg)) {
                                    if (roundIndex > 2 && roundIndex < 6 && !secondLeg) {
                                        secondLeg = true;
                                    } else {
                                        roundIndex++;
                                        secondLeg = false;
                                    }
                                } else {
                                    if (secondLeg) {
                                        roundIndex--;
                                    }
                                    secondLeg = true;
                                }
                            } else {
                                roundIndex++;
                            }
                            // With groupVariant 1 the round-3 stage is skipped, so after round 2
                            // the counter goes straight to 4.
                            if (roundIndex == 3 && groupVariant == 1) {
                                roundIndex++;
                            }
                        } else {
                            roundIndex++;
                            scoreCells();
                        }
                    }
                    if (competitionMode == 1) {
                        changeState(115);
                    } else if (competitionMode == 2) {
                        pendingResult = true;
                        changeState(122);
                    } else {
                        changeState(101);
                    }
                    writeSave(true);
                }
                if (isKeyPressed(2048) && !challengeMode && matchPhase != 1) {
                    showStats = !showStats;
                    animTick = 0;
                    if (iconImage == null || arrowImage == null) {
                        loadArt();
                    }
                }
                if (showStats) {
                    statsPage = adjustWrapped(4, 4, statsPage, 2, true);
                    if (isKeyPressed(4)) {
                        animTick = 0;
                        return;
                    }
                }
                break;
            case 110:
                menuIndex = adjustWrapped(1, 16, menuIndex, 2, true);
                if (isKeyPressed(4096)) {
                    if (competitionType == 0 && quickCup) {
                        changeState(101);
                        return;
                    }
                    changeState(129);
                    return;
                }
                if (isKeyPressed(8448)) {
                    if (menuIndex == 0) {
                        if (competitionType <= 2) {
                            // Type 1 uses 16 teams and the other group types 32. Bracket types use
                            // 32, or 16 when groupVariant is 1.
                            teamCount = competitionType == 1 ? 16 : 32;
                            resetBoard();
                            seededRound = false;
                            secondLeg = false;
                            changeState(123);
                        } else {
                            bracketMode = true;
                            phaseIndex = 3;
                            teamCount = 32 - groupVariant * 16;
                            allocateBuffers();
                            resetCells();
                            clearScores();
                            buildPairingTable();
                            changeState(123);
                        }
                        returnScreen = 110;
                        tournamentRunning = true;
                        phaseIndex = 3;
                        resetBoardData();
                        return;
                    }
                    if (canResume && roundIndex >= 0) {
                        changeState(114);
                        loadSlotTiles(0, teamOrder[playerTeam], 0);
                        return;
                    }
                }
                break;
            case 111:
                if (roundIndex == 0) {
                    // Round 0 pairs neighbours inside a group of four: even position p plays p +
                    // 1, odd plays p - 1. Example: 5 plays 4.
                    opponentTeam = playerTeam + (playerTeam % 2 == 0 ? 1 : -1);
                } else if (roundIndex == 1) {
                    // Round 1 crosses the pairs: positions 0,1 of a group meet 2,3. Example: 5 % 4
                    // / 2 = 0, so 5 plays 7.
                    if (playerTeam % 4 / 2 == 0) {
                        opponentTeam = (byte) (playerTeam + 2);
                    } else {
                        opponentTeam = (byte) (playerTeam - 2);
                    }
                } else if (roundIndex == 2) {
                    // Round 2 mirrors within the group: (p >> 2) * 4 + 3 - p % 4. Example: 5 gives
                    // 4 + 3 - 1 = 6. Together the three rounds give every team each other group
                    // member once.
                    opponentTeam = (byte) ((playerTeam >> 2) * 4 + 3 - playerTeam % 4);
                } else if (roundIndex < 7) {
                    if (eliminated && (competitionType != 2 || competitionType == 2 && !secondLeg)) {
                        changeState(112);
                        return;
                    }
                    int i;
                    // Knockout rounds 3 to 6 look up the player's draw position in that round's
                    // slice of groupPairs. The slice starts at groupOffsets[roundIndex - 3] and is
                    // bounded by groupSizes[7 - roundIndex]. The partner is the adjacent entry of
                    // the same pair.
                    for (i = 0; i < groupSizes[7 - roundIndex] && groupPairs[groupOffsets[roundIndex - 3] + i] != playerTeam; i++) {}
                    opponentTeam = groupPairs[groupOffsets[roundIndex - 3] + i + (i % 2 == 0 ? 1 : -1)];
                } else if (roundIndex == 8) {
                    if (lastResult == 1) {
                        changeState(112);
                        return;
                    }
                    roundIndex = -1;
                    changeState(113);
                    recordMove();
                    if (competitionType == 0 && quickCup) {
                        syncRecordStore(true, new StringBuffer().append("cl_sav").append(competitionType).append("a").toString());
                    } else {
                        syncRecordStore(true, new StringBuffer().append("cl_sav").append(competitionType).toString());
                    }
                    writeSave(true);
                    syncLockInfo(true);
                    return;
                }
                selectedSlots[1] = opponentTeam;
                loadSlotTiles(1, teamOrder[selectedSlots[1]], 0);
                changeState(114);
                return;
            case 112:
                if (isKeyPressed(8448)) {
                    changeState(101);
                    return;
                }
                break;
            case 113:
                if (isKeyPressed(8448)) {
                    // The first confirm only marks a pending result as seen. The next one stores
                    // the trophy and leaves.
                    if (!resultSeen && pendingResult) {
                        resultSeen = true;
                        return;
                    }
                    int slot;
                    // Trophies use two bytes per competition type: a won flag and the winning team
                    // id.
                    lastCompetition = slot = competitionType;
                    trophies[slot * 2] = 1;
                    trophies[slot * 2 + 1] = teamOrder[selectedSlots[0]];
                    if (competitionType == 0 && quickCup) {
                        syncRecordStore(true, new StringBuffer().append("cl_sav").append(competitionType).append("a").toString());
                    } else {
                        syncRecordStore(true, new StringBuffer().append("cl_sav").append(competitionType).toString());
                    }
                    changeState(competitionType <= 2 ? 101 : 123);
                    overlayView = null;
                    resultSeen = false;
                    pendingResult = false;
                    return;
                }
                break;
            case 114:
            case 126:
                if (isKeyPressed(2048) && (roundIndex > 0 || secondLeg)) {
                    // Cycles the info pages 0 to 3. Only available after the first round or once a
                    // second leg has started.
                    viewPage = ++viewPage % 4;
                    highlightSlot = 0;
                }
                if (isKeyPressed(8448)) {
                    if (screenId == 114) {
                        if (competitionMode == 1) {
                            // Extra time and shootout apply only to knockout rounds (above 2). In
                            // the two-leg format they apply only on the second leg or in the
                            // one-off round 6.
                            extraTimeOn = shootoutOn = roundIndex > 2 && (competitionType != 2 || secondLeg || roundIndex == 6);
                            if (roundIndex == 7) {
                                roundIndex++;
                                changeState(111);
                            } else {
                                changeState(116);
                                buildPairLog();
                                seededRound = roundIndex >= 3;
                            }
                        } else if (roundIndex == (teamCount >> 1) - 1) {
                            roundIndex++;
                            changeState(122);
                        } else {
                            changeState(116);
                            chooseMove();
                        }
                        GameState.homeSide = playerHome ? 0 : 1;
                        GameState.awaySide = 1 - GameState.homeSide;
                    } else {
                        viewPage = 0;
                        changeState(eliminated ? 112 : 111);
                    }
                } else if (isKeyPressed(4096) && screenId == 114) {
                    changeState(101);
                }
                if (viewPage > 0) {
                    if (isKeyPressed(1)) {
                        // The highlighted row is clamped to 0 to 6 instead of wrapping.
                        highlightSlot = highlightSlot <= 0 ? 0 : --highlightSlot;
                        return;
                    }
                    if (isKeyPressed(16)) {
                        highlightSlot = highlightSlot >= 6 ? 6 : ++highlightSlot;
                        return;
                    }
                    break;
                }
                if (competitionMode == 1) {
                    menuIndex = adjustWrapped(64, 4, menuIndex, teamCount >> 2, false);
                    return;
                }
                menuIndex = adjustWrapped(64, 4, menuIndex, 2, true);
                highlightSlot = adjustWrapped(1, 16, highlightSlot, (teamCount >> 1) - 3, true);
                return;
            case 115:
                if (isKeyPressed(8448)) {
                    menuIndex = 0;
                    // End of the group stage: round 3, or round 4 when groupVariant is odd since
                    // round 3 is skipped then. Provided no leg is pending, this goes to the
                    // standings screen 126 before the knockout draw.
                    if (roundIndex == 3 + groupVariant % 2 && competitionMode == 1 && !secondLeg) {
                        changeState(126);
                        return;
                    }
                    pendingResult = true;
                    changeState(competitionMode == 1 ? 111 : 114);
                    return;
                }
                break;
            case 116:
                if (isKeyPressed(4096)) {
                    changeState(114);
                    return;
                }
                if (isKeyPressed(8448)) {
                    sceneOption = randomRange(0, 3);
                    cardIndex = randomRange(0, 6);
                    int roll;
                    conditionType = (roll = randomRange(0, 9)) == 1 ? 1 : roll % 5 == 0 ? 2 : 0;
                    conditionFlag = conditionType > 0 ? 1 : 0;
                    changeState(104);
                    return;
                }
                break;
            case 119:
                if (isKeyPressed(4096)) {
                    cachedText = null;
                    changeState(120);
                }
                if (isKeyPressed(1)) {
                    settingLevel--;
                    // The level is clamped to 1 to 5.
                    if (settingLevel < 1) {
                        settingLevel = 1;
                    }
                }
                if (isKeyPressed(16)) {
                    settingLevel++;
                    if (settingLevel > 5) {
                        settingLevel = 5;
                        return;
                    }
                }
                break;
            case 120:
                {
                    // In these modes the first three options are hidden. The list is shorter and
                    // sel is shifted by 3, so menu row 0 is the sound toggle.
                    int gate = matchType == 2 || matchType == 6 || challengeMode ? 1 : 0;
                    int sel = menuIndex = adjustWrapped(1, 16, menuIndex, pausedInGame ? gate != 0 ? 2 : 5 : 7, true);
                    if (matchType == 2 || matchType == 6 || challengeMode) {
                        sel += 3;
                    }
                    if (isKeyPressed(68)) {
                        if (sel == 0) {
                            assistEnabled = !assistEnabled;
                        } else if (sel == 1) {
                            replayEnabled = !replayEnabled;
                        } else if (sel == 2) {
                            autoSave = !autoSave;
                        } else if (sel == 3) {
                            soundOn = !soundOn;
                            if (!soundOn) {
                                try {
                                    stopMidi();
                                } catch (Exception ex) {}
                            } else {
                                playTrack(3);
                            }
                        }
                        writeSave(true);
                    }
                    if (isKeyPressed(8448) && sel > 3) {
                        writeSave(true);
                        if (sel < 4) {
                            changeState(pausedInGame ? 3 : 101);
                        } else if (sel == 4) {
                            changeState(121);
                        } else if (sel == 4) {
                            changeState(125);
                        } else if (sel == 5) {
                            changeState(102);
                            returnScreen = 120;
                        } else if (sel == 6) {
                            changeState(119);
                            settingLevel = 2;
                        }
                    }
                    if (isKeyPressed(4096)) {
                        writeSave(true);
                        if (pausedInGame) {
                            changeState(3);
                            return;
                        }
                        changeState(101);
                        // The track is started only once. musicOn is cleared after the first
                        // return to the main menu.
                        if (musicOn) {
                            playTrack(10);
                            musicOn = false;
                            return;
                        }
                    }
                    break;
                }
            case 121:
                if (isKeyPressed(4096)) {
                    changeState(120);
                    return;
                }
                break;
            case 122:
                // The counter equals teamCount >> 1 only after screen 114 has incremented past the
                // last league round, so this block closes the league.
                if (roundIndex == teamCount >> 1) {
                    sortCells();
                    // Exchanges the teams at final positions 14,15 with those at 17,16. Position
                    // indices stay fixed while the team ids move. The player's own team id is
                    // saved first so its new position can be found below.
                    byte saved1 = teamOrder[finalSlots[14]];
                    byte saved2 = teamOrder[finalSlots[15]];
                    byte saved3 = teamOrder[playerTeam];
                    teamOrder[finalSlots[14]] = teamOrder[finalSlots[17]];
                    teamOrder[finalSlots[15]] = teamOrder[finalSlots[16]];
                    teamOrder[finalSlots[17]] = saved1;
                    teamOrder[finalSlots[16]] = saved2;
                    // Locates the player's team id after the swap and repoints both playerTeam and
                    // selectedSlots[0] to its new position.
                    for (int index = 0; index < teamCount; index++) {
                        if (saved3 == teamOrder[index]) {
                            selectedSlots[0] = index;
                            playerTeam = index;
                            break;
                        }
                    }
                    resetBoardData();
                    clearScores();
                    roundIndex = 0;
                    phaseIndex = 0;
                    bracketMode = false;
                    tournamentRunning = false;
                    // finalIndex picks the follow-up: 0 ends on the trophy screen, 14 or 15 sets
                    // phaseIndex -1, and 16 or 17 sets 2, before returning to screen 123.
                    if (finalIndex == 0) {
                        phaseIndex = 1;
                        changeState(113);
                        recordMove();
                        return;
                    }
                    if (finalIndex == 14 || finalIndex == 15) {
                        phaseIndex = -1;
                    }
                    if (finalIndex == 16 || finalIndex == 17) {
                        phaseIndex = 2;
                    }
                    changeState(123);
                    return;
                }
                if (roundIndex == 0) {
                    chooseMove();
                    changeState(114);
                    return;
                }
                sortCells();
                changeState(115);
                return;
            case 124:
                if (isKeyPressed(8448)) {
                    if (menuIndex == 0) {
                        if (resetTarget == 0) {
                            resetView();
                            for (int index = 0; index < 32; index++) {
                                cellColors[index] = (byte) (index % 16);
                                if (index < slotOrder.length) {
                                    slotOrder[index] = -1;
                                }
                            }
                            // A reset from mode 2 returns to its own menu, 131; any other mode
                            // returns to the main menu.
                            nextScreen = matchType == 2 ? 131 : 101;
                            pausedInGame = false;
                            inDialog = false;
                        } else {
                            unloadResources();
                        }
                    } else {
                        changeState(pausedInGame ? 3 : 101);
                    }
                }
                menuIndex = adjustWrapped(1, 16, menuIndex, 2, true);
                break;
            case 125:
                if (isKeyPressed(4352)) {
                    overlayView = null;
                    return;
                }
                break;
            case 129:
                menuIndex = adjustWrapped(1, 16, menuIndex, tournamentType == 0 ? 3 : 2, true);
                if (isKeyPressed(8448)) {
                    roundIndex = 0;
                    if (tournamentType == 0) {
                        competitionMode = 1;
                        competitionType = menuIndex;
                        // Type 1 uses the group variant that skips round 3 on screen 106.
                        // Tournament type 1 offsets the chosen entry by 3, so its competition
                        // types are 3 and up.
                        groupVariant = competitionType == 1 ? 1 : 0;
                    } else {
                        groupVariant = 0;
                        competitionType = menuIndex + 3;
                        if (menuIndex == -1) {
                            competitionMode = 1;
                        } else {
                            competitionMode = 2;
                            teamCount = 32;
                            finalIndex = 0;
                            allocateBuffers();
                        }
                    }
                    canResume = false;
                    changeState(110);
                }
                if (isKeyPressed(4096)) {
                    changeState(137);
                    return;
                }
                break;
            case 131:
                if (isKeyPressed(8448)) {
                    loadSlotTiles(0, 1, 0);
                    loadSlotTiles(1, 1, 1);
                    if (menuIndex == 2) {
                        matchType = 2;
                        assistEnabled = false;
                    } else {
                        matchType = 6;
                        GameState.challengeLevel = menuIndex;
                        playMode = 3;
                    }
                    firstPlayer = randomRange(0, 1);
                    setGameState(6);
                    // Challenge level 0 plays at difficulty 2 and every other level at 1.
                    if (GameState.challengeLevel == 0) {
                        GameState.difficultyLevel = 2;
                        return;
                    }
                    GameState.difficultyLevel = 1;
                    return;
                }
                if (isKeyPressed(4096)) {
                    changeState(137);
                    return;
                }
                break;
            case 137:
                if (isKeyPressed(16)) {
                    menuIndex = wrap(++menuIndex, 4);
                    return;
                }
                if (isKeyPressed(1)) {
                    menuIndex = wrap(--menuIndex, 4);
                    return;
                }
                if (isKeyPressed(8448)) {
                    challengeMode = false;
                    directMatch = false;
                    playerHome = true;
                    if (menuIndex == 0) {
                        tournamentType = 0;
                        changeState(129);
                        return;
                    }
                    if (menuIndex == 3) {
                        changeState(131);
                        return;
                    }
                    if (menuIndex == 1) {
                        roundIndex = 0;
                        competitionMode = 2;
                        extraTimeOn = false;
                        shootoutOn = false;
                        tournamentType = 1;
                        changeState(129);
                        return;
                    }
                    if (menuIndex == 2) {
                        challengeMode = true;
                        competitionMode = 0;
                        matchTimeMs = timeLimits[0] * 60 * 1000;
                        extraTimeOn = true;
                        shootoutOn = true;
                        changeState(103);
                        playMode = 3;
                        return;
                    }
                    break;
                }
                if (isKeyPressed(4096)) {
                    changeState(101);
                    return;
                }
                break;
            case 139:
                if (isKeyPressed(8448)) {
                    if (menuIndex == 0) {
                        if (competitionType == 2 && roundIndex >= 3 && !secondLeg) {
                            for (int index = 0; index < teamCount / 4; index++) {
                                for (int sub = 0; sub < 4; sub++) {
                                    teamStats[index * 4 + sub][5] = 0;
                                    teamStats[index * 4 + sub][6] = 0;
                                }
                            }
                        }
                        // Abandoning the match is recorded as a 0-3 result. matchPhase 99 keeps
                        // screen 106 from treating it as half time.
                        resetMatchState();
                        GameState.user.score = 0;
                        GameState.rival.score = 3;
                        matchPhase = 99;
                        advanceTurn();
                        loadArt();
                        changeState(106);
                    } else {
                        changeState(105);
                    }
                }
                menuIndex = adjustWrapped(1, 16, menuIndex, 2, true);
                return;
            default:
                break;
        }
    }
}
