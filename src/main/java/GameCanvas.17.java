import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * All game state lives in static fields. The tournament methods below index cellScores rows up to
 * byte 7 and choiceTable up to byte 63.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static long elapsedTime3;
    public static int counter;
    public static byte[][] boardGrid;
    private static final short[] keyMap;
    private static int cursorRow;
    private static int cursorCol;
    private static int startCol;
    private static int colLimit;
    public static boolean autoPlay;
    public static int screenId;
    private static SpriteSheet activeTrack;
    private static Image bgImage2;
    public static byte[] slotOrder;
    public static byte[] cellFlags;
    private static String statusText2;
    public static byte byteFlag;
    private static int highlightIndex;
    private static int[] defaultSlots;
    public static long elapsedTicks2;
    private static InputStream resourceStream;
    private static SpriteSheet[] entities;
    public static int cellWidth;
    public static int bottomY2;
    public static int bottomX;
    public static int animPhase;
    public static int animFrame;
    public static int itemCount;
    public static int listStart;
    public static int achievementCount;
    public static int menuItemH;
    public static byte[] dataBlock;
    public static String[][] menuLabels;
    public static byte[] cardData;
    private static boolean audioEnabled;
    public static int lastEvent;
    public static SoundEngine musicPlayer;
    public static int channelSelect;
    private static byte[][] cellScores;
    private static byte[] enemyHealth;
    private static byte[] enemyPos;
    private static byte[] cellNumbers;
    private static byte[] playerStats;
    private static short[] ammoCounts;
    private static short[] histogramB;
    private static short[] histogramC;
    private static byte cursorDx;
    private static byte cursorDy;
    private static int choiceCount;
    private static int currentTile;
    private static byte[] choiceTable;
    private static int moveCount;
    private static byte defaultMove;
    private static boolean hasHelp;
    private static int boardSize;
    private static boolean swapMode;
    private static int freeSlots;
    private static int bufferIndex;
    private static int variant;
    private static boolean firstMoveDone;
    private static boolean hasBackup;
    public static boolean isFirstFrame;

    // Each slot record is 7 bytes starting at offset 1380; its name text lives at offset 11684.
    private static void loadBlock(int block, int section) {
        for (int slot = 0; slot < 16; ++slot) {
            // A block holds 16 records of 13 bytes, 208 in all; block 1 slot 2 starts at 234.
            int base = block * 208 + slot * 13;
            // Section 2 slot 3 reads from 1380 + 7 * 35 = 1625.
            int pos = 1380 + 7 * (section * 16 + slot);
            short nameIndex = readShort(dataBlock, pos);
            pos += 2;
            int packed = dataBlock[pos] & 255;
            // The high nibble is the name length, 0 to 15; the low nibble goes to byte 7 below.
            int count = packed >> 4;
            pos += 1;
            menuLabels[block][slot] = readString(nameIndex, count);
            byte firstByte = dataBlock[pos];
            // The 2-bit fields are stored inverted: with firstByte 0xE4, bytes 2, 3, 1 and 0 get
            // 0, 1, 2 and 3. The mask after each shift also drops the sign bits of a negative
            // byte.
            cardData[base + 2] = (byte) (3 - (firstByte >> 6 & 3));
            cardData[base + 3] = (byte) (3 - (firstByte >> 4 & 3));
            cardData[base + 1] = (byte) (3 - (firstByte >> 2 & 3));
            cardData[base + 0] = (byte) (3 - (firstByte & 3));
            pos += 1;
            byte secondByte = dataBlock[pos];
            cardData[base + 12] = (byte) (secondByte & 15);
            cardData[base + 10] = (byte) (3 - (secondByte >> 6 & 3));
            cardData[base + 11] = (byte) (3 - (secondByte >> 4 & 3));
            cardData[base + 7] = (byte) (packed & 15);
            pos += 1;
            cardData[base + 9] = dataBlock[pos];
            // Byte 4 is rolled only on screens 103, 104 and 110 and keeps its previous value on
            // other screens.
            boolean isGameMode = screenId == 103 || screenId == 110 || screenId == 104;
            if (isGameMode) {
                assignCellType(block, slot);
            }
            cardData[base + 5] = (byte) (secondByte & 15);
            pos += 1;
            cardData[base + 6] = dataBlock[pos];
            cardData[base + 8] = (byte) slot;
        }
    }

    private static void assignCellType(int block, int slot) {
        int base = block * 208 + slot * 13;
        // Rolls up to 50 give 1, rolls from 51 to 70 give 0 and higher rolls give 2.
        int roll = randomRange(1, 100);
        if (roll <= 50) {
            cardData[base + 4] = 1;
        } else if (roll <= 70) {
            cardData[base + 4] = 0;
        } else {
            cardData[base + 4] = 2;
        }
    }

    /**
     * Returns what a single read call returned, or -1 when anything fails, including a missing
     * resource.
     */
    public static int readResource(String path, byte[] buffer) {
        int result = -1;
        InputStream listener = null;

        try {
            listener = path.getClass().getResourceAsStream(path);
            result = listener.read(buffer);
            listener.close();
        } catch (Exception e) {
            result = -1;
        }

        return result;
    }

    private static String readString(int offset, int length) {
        char[] chars = new char[length];

        int i;
        for (i = 0; i < length; ++i) {
            // Each byte becomes one char from 0 to 255, with no decoding.
            chars[i] = (char) (dataBlock[offset + 11684 + i] & 255);
        }

        String result = new String(chars, 0, i);
        return result;
    }

    private static void startMusicPlayer() {
        // Only the first call creates and starts the engine.
        if (musicPlayer != null) {
            return;
        }

        musicPlayer = new SoundEngine();
        musicPlayer.start();
        SoundEngine.load(0, 9);
    }

    private static void shutdownMidi() {
        // Any failure while stopping is discarded, so this method always returns normally.
        try {
            stopMidi();
        } catch (Exception e) {
        }
    }

    public static void playTrack(int track) {
        if (!audioEnabled) {
            return;
        }

        try {
            // Only tracks 2 to 10 reach the player; 0, 1 and values outside 0 to 10 return
            // silently.
            if (track >= 0 && track <= 10) {
                if (track == 0) {
                    return;
                }

                if (track == 1) {
                    return;
                }

                lastEvent = track;
                int volume = 1;
                if (lastEvent == 11 && GameState.musicMode != 0) {
                    volume = 255;
                } else if (lastEvent == 9) {
                    volume = 2;
                }

                SoundEngine.play(track, volume, "audio/midi");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void stopMidi() throws Exception {
        // -1 marks that no track is current.
        lastEvent = -1;
        SoundEngine.stop();
    }

    public static void clearMidiTrack() {
        lastEvent = -1;
    }

    public static int selectByMode(int result0, int instance, int a) {
        // 0 picks the first argument, 1 the second, and any other value the third.
        return channelSelect == 0 ? result0 : (channelSelect == 1 ? instance : a);
    }

    // Plays a match between two entries; returns 3 when cellA wins, 2 on a draw and 1 when cellB wins.
    private static byte evaluatePair(int cellA, int cellB) {
        if (cellA == currentTile || cellB == currentTile) {
            // Each match fills four bytes of choiceTable: both entries, then the goals of the
            // first and of the second, so moveCount must stay below 16.
            choiceTable[moveCount * 4] = (byte) cellA;
            choiceTable[moveCount * 4 + 1] = (byte) cellB;
            int adjustA = readShort(cellScores[cellA], 5);
            if (cellA == currentTile) {
                choiceTable[moveCount * 4 + 2] = (byte) GameState.playerTeam.score;
                choiceTable[moveCount * 4 + 3] = (byte) GameState.opponentTeam.score;
                adjustA += GameState.playerTeam.score - GameState.opponentTeam.score;
            } else {
                choiceTable[moveCount * 4 + 3] = (byte) GameState.playerTeam.score;
                choiceTable[moveCount * 4 + 2] = (byte) GameState.opponentTeam.score;
                adjustA += GameState.opponentTeam.score - GameState.playerTeam.score;
            }

            // The running difference is kept with its high byte in byte 5 and its low byte in byte
            // 6; for example -3 is stored as 0xFF then 0xFD.
            cellScores[cellA][5] = (byte) ((adjustA & '\uff00') >> 8);
            cellScores[cellA][6] = (byte) (adjustA & 255);
            cellScores[cellA][7] += cellA == currentTile ? cursorDx : cursorDy;
            int adjustB = readShort(cellScores[cellB], 5);
            if (cellA == currentTile) {
                adjustB += GameState.opponentTeam.score - GameState.playerTeam.score;
            } else {
                adjustB += GameState.playerTeam.score - GameState.opponentTeam.score;
            }

            cellScores[cellB][5] = (byte) ((adjustB & '\uff00') >> 8);
            cellScores[cellB][6] = (byte) (adjustB & 255);
            cellScores[cellB][7] += cellA == currentTile ? cursorDy : cursorDx;
            ++moveCount;
            // In variant 2 from round 3 on with firstMoveDone, the winner comes from the sign of
            // cellA's total difference, not from this match.
            if (variant == 2 && choiceCount >= 3 && firstMoveDone) {
                return (byte) (readShort(cellScores[cellA], 5) >= 0 ? 3 : 1);
            }
            // The player's match takes its result from defaultMove. 4 - defaultMove swaps 3 and 1
            // and keeps 2, giving the same outcome seen from cellA when the player is cellB.
            return (byte) (cellA == currentTile ? defaultMove : 4 - defaultMove);
        } else {
            int[] fills = new int[]{cellScores[cellA][0], cellScores[cellB][0]};
            int avg = (fills[0] + fills[1]) / 2;
            int a = fills[0] >= fills[1] ? 0 : 1;
            // The stronger side scores diff plus a random -2 to 2, floored at 0, and the weaker
            // one scores 0 to 2. With strengths 60 and 30 the average is 45, diff is 5 and the
            // stronger side scores 3 to 7.
            int diff = (fills[a] - avg) / 3;
            if (diff == 0) {
                diff = 1;
            }

            int hashed = diff + randomRange(-2, 2);
            if (hashed < 0) {
                hashed = 0;
            }

            int lmt = randomRange(0, 2);
            // From round 3 on, a level score gives the stronger side one extra goal, so knockout
            // matches never end level.
            if (choiceCount > 2 && lmt == hashed) {
                hashed += 1;
            }

            int newFillA = readShort(cellScores[cellA], 5);
            if (a == 0) {
                newFillA += hashed - lmt;
            } else {
                newFillA += lmt - hashed;
            }

            cellScores[cellA][5] = (byte) ((newFillA & '\uff00') >> 8);
            cellScores[cellA][6] = (byte) (newFillA & 255);
            cellScores[cellA][7] += a == 0 ? hashed : lmt;
            int newFillB = readShort(cellScores[cellB], 5);
            if (a == 0) {
                newFillB += lmt - hashed;
            } else {
                newFillB += hashed - lmt;
            }

            cellScores[cellB][5] = (byte) ((newFillB & '\uff00') >> 8);
            cellScores[cellB][6] = (byte) (newFillB & 255);
            cellScores[cellB][7] += a == 0 ? lmt : hashed;
            // This reads the score bytes of the current slot before they are overwritten below;
            // isFirstFrame inverts it, and it only settles a zero difference in the variant 2
            // branch.
            boolean parity = choiceTable[moveCount * 4 + 2] + choiceTable[moveCount * 4 + 3] > (byte) hashed + (byte) lmt;
            if (isFirstFrame) {
                parity = !parity;
            }

            choiceTable[moveCount * 4] = (byte) cellA;
            choiceTable[moveCount * 4 + 1] = (byte) cellB;
            if (a == 0) {
                choiceTable[moveCount * 4 + 2] = (byte) hashed;
                choiceTable[moveCount * 4 + 3] = (byte) lmt;
            } else {
                choiceTable[moveCount * 4 + 2] = (byte) lmt;
                choiceTable[moveCount * 4 + 3] = (byte) hashed;
            }

            ++moveCount;
            int returnVal;
            if (variant == 2 && choiceCount >= 3 && firstMoveDone) {
                returnVal = (byte) (readShort(cellScores[cellA], 5) > 0 || readShort(cellScores[cellA], 5) == 0 && parity ? 3 : 1);
            } else if (hashed > lmt) {
                returnVal = (byte) (a == 0 ? 3 : 1);
            } else if (hashed == lmt) {
                returnVal = 2;
            } else {
                returnVal = (byte) (a == 0 ? 1 : 3);
            }

            return (byte) returnVal;
        }
    }

    // Groups of four for the first three rounds, knockout pairs after that.
    private static void buildPairings() {
        moveCount = 0;

        for (int i = 0; i < 64; ++i) {
            choiceTable[i] = -1;
        }

        if (choiceCount < 3) {
            for (int j = 0; j < boardSize / 4; ++j) {
                byte result = evaluatePair(j * 4, j * 4 + choiceCount + 1);
                // Results 3, 2 and 1 bump byte 2, 3 or 4 for the first side and byte 4, 3 or 2 for
                // the second, so bytes 2 to 4 count wins, draws and losses from each side's own
                // view.
                ++cellScores[j * 4][5 - result];
                ++cellScores[j * 4 + choiceCount + 1][1 + result];
                if (result == 3) {
                    cellScores[j * 4][1] += 3;
                } else if (result == 2) {
                    ++cellScores[j * 4][1];
                    ++cellScores[j * 4 + choiceCount + 1][1];
                } else {
                    cellScores[j * 4 + choiceCount + 1][1] += 3;
                }

                // Over rounds 0, 1 and 2 a group's two pairings are (0,1)(2,3), then (0,2)(1,3),
                // then (0,3)(1,2), so each of the four meets every other exactly once.
                byte result2 = evaluatePair(j * 4 + (4 - choiceCount) / 2, j * 4 + 3 - choiceCount / 2);
                ++cellScores[j * 4 + (4 - choiceCount) / 2][5 - result2];
                ++cellScores[j * 4 + 3 - choiceCount / 2][1 + result2];
                if (result2 == 3) {
                    cellScores[j * 4 + (4 - choiceCount) / 2][1] += 3;
                } else if (result2 == 2) {
                    ++cellScores[j * 4 + (4 - choiceCount) / 2][1];
                    ++cellScores[j * 4 + 3 - choiceCount / 2][1];
                } else {
                    cellScores[j * 4 + 3 - choiceCount / 2][1] += 3;
                }
            }

            if (choiceCount == 2 && variant != 2 || choiceCount == 0 && variant == 2 && firstMoveDone) {
                for (int i = 0; i < boardSize / 4; ++i) {
                    byte[] cellIndices = new byte[4];
                    short[] values = new short[4];

                    for (int j = 0; j < 4; ++j) {
                        cellIndices[j] = cellScores[i * 4 + j][1];
                        values[j] = readShort(cellScores[i * 4 + j], 5);
                    }

                    byte[] order = new byte[]{0, 1, 2, 3};

                    // Sort the group by points, then by goal difference
                    int k;
                    for (k = 0; k < 4; ++k) {
                        for (int next = k + 1; next < 4; ++next) {
                            // Sorts in descending order by points, with ties broken by difference.
                            // The three arrays are swapped together so that order still maps each
                            // rank to its position in the group.
                            if (cellIndices[k] < cellIndices[next] || cellIndices[k] == cellIndices[next] && values[k] < values[next]) {
                                byte tmp = cellIndices[k];
                                cellIndices[k] = cellIndices[next];
                                cellIndices[next] = (byte) tmp;
                                byte tmpOrder = order[k];
                                order[k] = order[next];
                                order[next] = (byte) tmpOrder;
                                short tmpValue = values[k];
                                values[k] = values[next];
                                values[next] = (short) tmpValue;
                            }
                        }
                    }

                    // If the player's entry is level on both points and difference with second
                    // place, it is moved up to second so the tie goes its way. hasHelp is then set
                    // when it is outside the top two.
                    if (i * 4 <= currentTile && currentTile <= i * 4 + 3) {
                        if (order[3] + i * 4 == currentTile) {
                            if (cellIndices[3] == cellIndices[1] && values[3] == values[1]) {
                                byte tmp = order[3];
                                order[3] = order[1];
                                order[1] = (byte) tmp;
                            }
                        } else if (order[2] + i * 4 == currentTile && cellIndices[2] == cellIndices[1] && values[2] == values[1]) {
                            byte tmp = order[2];
                            order[2] = order[1];
                            order[1] = (byte) tmp;
                        }

                        if (order[0] + i * 4 != currentTile && order[1] + i * 4 != currentTile) {
                            hasHelp = true;
                        } else {
                            hasHelp = false;
                        }
                    }

                    // The two 16-byte halves of enemyHealth alternate with bufferIndex. Group i
                    // puts its winner at 2i and its runner-up at 2i+1.
                    enemyHealth[bufferIndex % 2 * 16 + i * 2] = (byte) (order[0] + i * 4);
                    enemyHealth[bufferIndex % 2 * 16 + i * 2 + 1] = (byte) (order[1] + i * 4);
                }

                // With boardSize 32 this swaps slots 1 and 8, 3 and 10, 5 and 12, and 7 and 14 of
                // the current half.
                for (int i = 0; i < boardSize / 8; ++i) {
                    byte tmp = enemyHealth[bufferIndex % 2 * 16 + i * 2 + 1];
                    enemyHealth[bufferIndex % 2 * 16 + i * 2 + 1] = enemyHealth[bufferIndex % 2 * 16 + i * 2 + boardSize / 4];
                    enemyHealth[bufferIndex % 2 * 16 + i * 2 + boardSize / 4] = (byte) tmp;
                }
            }
        } else if (choiceCount < 7) {
            // Stays true unless defaultSlots[0] wins a match this round.
            hasHelp = true;

            // Round 3 plays 8 matches, round 4 plays 4, round 5 plays 2 and round 6 plays one.
            // Winners go to the next round's region at enemyPos[choiceCount - 2], and rounds 7 and
            // above change nothing.
            for (int k = 0; k < intPow(2, 6 - choiceCount); ++k) {
                if (evaluatePair(enemyHealth[enemyPos[choiceCount - 3] + k * 2], enemyHealth[enemyPos[choiceCount - 3] + k * 2 + 1]) == 3) {
                    enemyHealth[enemyPos[choiceCount - 2] + k] = enemyHealth[enemyPos[choiceCount - 3] + k * 2];
                    if (enemyHealth[enemyPos[choiceCount - 3] + k * 2] == defaultSlots[0]) {
                        hasHelp = false;
                    }
                } else {
                    enemyHealth[enemyPos[choiceCount - 2] + k] = enemyHealth[enemyPos[choiceCount - 3] + k * 2 + 1];
                    if (enemyHealth[enemyPos[choiceCount - 3] + k * 2 + 1] == defaultSlots[0]) {
                        hasHelp = false;
                    }
                }
            }
        }
    }

    /**
     * Records the same schedule as buildPairings without playing it, and stores the opponent of
     * defaultSlots[0] in defaultSlots[1]. isFirstFrame is firstMoveDone when the player is listed
     * second and its inverse when listed first.
     */
    private static void buildPairLog() {
        moveCount = 0;

        for (int i = 0; i < 64; ++i) {
            choiceTable[i] = -1;
        }

        if (choiceCount < 3) {
            for (int j = 0; j < boardSize >> 2; ++j) {
                choiceTable[moveCount * 4] = (byte) (j * 4);
                choiceTable[moveCount * 4 + 1] = (byte) (j * 4 + choiceCount + 1);
                ++moveCount;
                choiceTable[moveCount * 4] = (byte) (j * 4 + (4 - choiceCount) / 2);
                choiceTable[moveCount * 4 + 1] = (byte) (j * 4 + 3 - choiceCount / 2);
                ++moveCount;
            }

            for (int j = 0; j < boardSize >> 1; ++j) {
                if (choiceTable[j << 2] == defaultSlots[0]) {
                    defaultSlots[1] = choiceTable[(j << 2) + 1];
                    isFirstFrame = !firstMoveDone;
                    break;
                }

                if (choiceTable[(j << 2) + 1] == defaultSlots[0]) {
                    defaultSlots[1] = choiceTable[j << 2];
                    isFirstFrame = firstMoveDone;
                    break;
                }
            }
        } else if (choiceCount < 7) {
            for (int k = 0; k < intPow(2, 6 - choiceCount); ++k) {
                choiceTable[moveCount * 4] = enemyHealth[enemyPos[choiceCount - 3] + k * 2];
                choiceTable[moveCount * 4 + 1] = enemyHealth[enemyPos[choiceCount - 3] + k * 2 + 1];
                if (choiceTable[moveCount * 4] == defaultSlots[0]) {
                    defaultSlots[1] = choiceTable[moveCount * 4 + 1];
                    isFirstFrame = !firstMoveDone;
                } else if (choiceTable[moveCount * 4 + 1] == defaultSlots[0]) {
                    defaultSlots[1] = choiceTable[moveCount * 4];
                    isFirstFrame = firstMoveDone;
                }

                ++moveCount;
            }
        }
    }

    /**
     * Returns a to the power result0 by repeated multiplication. A result0 of 0 or less gives 1;
     * intPow(2, 3) is 8.
     */
    private static int intPow(int a, int result0) {
        int inst = 1;

        for (int i = 0; i < result0; ++i) {
            inst *= a;
        }

        return inst;
    }

    private static void resetBoard() {
        // Restarts from the first group round. Every stats row is zeroed, and -1 marks each
        // bracket slot as empty.
        choiceCount = 0;

        for (int i = 0; i < cellScores.length; ++i) {
            for (int j = 0; j < 8; ++j) {
                cellScores[i][j] = 0;
            }
        }

        for (int i = 0; i < enemyHealth.length; ++i) {
            enemyHealth[i] = -1;
        }
    }

    private static void swapSlots(byte slotA, byte slotB) {
        int flag = 0;
        byte prev = cellNumbers[slotB];

        // In swap mode, positions slotA and slotB exchange entries and currentTile follows the
        // player's entry. Nothing happens if both are -1.
        if (swapMode) {
            if (cellNumbers[slotB] == -1 && cellNumbers[slotA] == -1) {
                return;
            }

            cellNumbers[slotB] = cellNumbers[slotA];
            cellNumbers[slotA] = (byte) prev;
            if (cellNumbers[slotA] != -1) {
                cellScores[slotA][0] = dataBlock[cellNumbers[slotA]];
            }

            if (currentTile == slotA || currentTile == slotB) {
                currentTile = currentTile == slotA ? slotB : slotA;
            }
        } else {
            for (int i = 0; i < boardSize; ++i) {
                if (cellNumbers[i] == slotA) {
                    cellNumbers[i] = -1;
                    prev = 0;
                    if (i == currentTile) {
                        currentTile = slotB;
                    }

                    if (cellNumbers[slotB] != -1) {
                        --freeSlots;
                    }
                }
            }

            cellNumbers[slotB] = slotA;
            if (freeSlots == 0) {
                currentTile = slotB;
            }

            if (prev == -1) {
                ++freeSlots;
            }
        }

        // Byte 0 of a stats row is the entry's strength, read from dataBlock at the entry id.
        if (cellNumbers[slotB] != -1) {
            cellScores[slotB][0] = dataBlock[cellNumbers[slotB]];
        }

        highlightIndex = -1;
    }

    private static void fillSlots(boolean custom, int count) {
        // The 32-entry default fills positions in id order without a backup and from keyMap with
        // one. In both cases currentTile and defaultSlots[0] become the position of the entry
        // under the cursor.
        if (!custom && count == 32 && !hasBackup) {
            for (int i = 0; i < 32; ++i) {
                cellNumbers[i] = (byte) i;
            }

            currentTile = defaultSlots[0] = boardGrid[cursorRow][cursorCol];
        } else if (!custom && count == 32 && hasBackup) {
            for (int i = 0; i < count; ++i) {
                cellNumbers[i] = (byte) keyMap[i];
            }

            for (int i = 0; i < cellNumbers.length; ++i) {
                if (cellNumbers[i] == boardGrid[cursorRow][cursorCol]) {
                    currentTile = defaultSlots[0] = i;
                }
            }
        } else {
            for (int i = 0; i < count; ++i) {
                if (cellNumbers[i] == -1) {
                    int available = 0;

                    // Counts usable entries in columns startCol to colLimit - 1 over all four
                    // rows.
                    for (int column = startCol; column < colLimit; ++column) {
                        for (int row = 0; row < 4; ++row) {
                            if (boardGrid[row][column] != -1 && !isExcluded(boardGrid[row][column])) {
                                ++available;
                            }
                        }
                    }

                    // Start at a random entry and step forward until one is found that is not placed yet
                    int slot = randomRange(0, available - 1);
                    byte candidate = boardGrid[slot / (colLimit - startCol + 1)][startCol + slot % (colLimit - startCol + 1)];

                    // Candidates that are -1, excluded or already placed are skipped by stepping
                    // slot through the grid row by row with wraparound. There must be at least as
                    // many usable entries as empty positions, or this loop does not end.
                    while (true) {
                        boolean used = false;
                        int j = 0;

                        while (j < count) {
                            if (cellNumbers[j] != candidate && candidate != -1 && !isExcluded(candidate)) {
                                ++j;
                                continue;
                            }

                            ++slot;
                            slot %= (colLimit - startCol + 1) << 2;
                            candidate = boardGrid[slot / (colLimit - startCol + 1)][startCol + slot % (colLimit - startCol + 1)];
                            used = true;
                            break;
                        }

                        if (!used) {
                            cellNumbers[i] = (byte) candidate;
                            if (freeSlots == 0) {
                                currentTile = randomRange(0, count - 1);
                            }
                            break;
                        }
                    }
                }
            }
        }

        // Runs once cellNumbers is final; freeSlots is reset to boardSize only afterwards.
        loadSlotData();
        loadLongNames();
        freeSlots = boardSize;
    }

    /**
     * Zeroes every counter array in place and keeps the arrays themselves.
     */
    private static void clearStats() {
        for (int i = 0; i < ammoCounts.length; ++i) {
            ammoCounts[i] = 0;
        }

        for (int i = 0; i < histogramB.length; ++i) {
            histogramB[i] = 0;
        }

        for (int i = 0; i < histogramC.length; ++i) {
            histogramC[i] = 0;
        }

        for (int i = 0; i < playerStats.length; ++i) {
            playerStats[i] = 0;
        }
    }

}
