import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    static public long elapsedTime = 0L;
    public static long elapsedTime3;
    static public int animFrame3 = 0;
    static private Graphics graphics;
    static public boolean altAssets = false;
    static public byte[][] this_board;
    private static final short[] ENCRYPT_PATTERNS;
    static private Image cursorImage;
    static private int hintKey;
    static public byte byte_flag;
    static private int SCREEN_3;
    static private int currentGame;
    static private int selElement;
    static private int activeLevel;
    static private int newBoard[];
    static private int clearStreak;
    static public int cursorX2;
    static public int cursorY2;
    static public long elapsedTicks2;
    static public int player;
    static public int bestScore2;
    static public int currentScore;
    static public int boardState2;
    static public int SCREEN_1;
    public static final int digitBase;
    public static final int maxLevels;
    static public int _index_1;
    static private String cellLabels[];
    static public int screenState;
    static private byte[] levelMinutes;
    static private int maxCurrentState;
    static private byte[][] cellScores;
    static private byte[] bracketSlots;
    static public short[] bracketOffsets;
    static private byte[] cellNumbers;
    static private byte[] playerStats;
    static private short[][][] globalTable;
    static private short[] _pattern_C;
    static private short[] _pattern_B;
    static private short[] _pattern_2;
    static private int fruitCount;
    static private int SCREEN_4;
    static private int SCREEN_CURSOR2;
    static private byte introTimer;
    static private boolean helpMode;
    static private int fieldSize;
    static private int viewMode;
    static private int BreakState;
    static private int Previous_SCREEN;
    static private boolean preselect;
    static public int musicLevel;
    static public int prevScoreB;
    static private int hudMask;
    public static RecordStore saveStore;
    private static byte[] recordData;
    static private boolean canResume;
    private static byte[][] pairingTable;
    private static byte[] indexTable;

    // Builds the three ranking lists (score, value and id packed per entry) and sorts each in descending order.
    private static void buildCellTable() {
        int _pattern_C1 = 0, _pattern_C2 = 0, _pattern_D1;
        if (Previous_SCREEN <= 2) _pattern_C1 = fieldSize;
        else _pattern_C1 = (fieldSize >> 1);
        if (Previous_SCREEN <= 2) _pattern_C2 = 0;
        else _pattern_C2 = (fieldSize >> 1);
        int __state = SCREEN_CURSOR2;
        // _pattern_C2 is zero when Previous_SCREEN is at most 2, so __state stays the raw cursor
        // and the group counts as shown. Otherwise the cursor is split into a group and a slot
        // within that group.
        if (_pattern_C2 != 0) {
            __state = SCREEN_CURSOR2 % _pattern_C2;
            if (currentGame != (SCREEN_CURSOR2 / _pattern_C2)) _pattern_D1 = 0;
            else _pattern_D1 = 1;
        } else _pattern_D1 = 1;
        // When the player's group is shown, table 0 holds two rows per slot minus the player's
        // slot, plus 16 rows from _pattern_C. For example, fieldSize 16 at Previous_SCREEN 1 gives
        // 30 + 16 = 46 rows.
        int iNb_State1_Block = (_pattern_C1 << 1) + (_pattern_D1 == 1 ? 7 * 2 : 0);
        // Table 1 follows the same rule with one row per slot plus 16 from _pattern_B. Table 2 has
        // 10 ranked rows plus 11 from _pattern_2.
        int iNb_State2_Block = _pattern_C1 + (_pattern_D1 == 1 ? 15 : 0);
        int iNb_State3_Block = 10 + (_pattern_D1 == 1 ? 11 : 0);
        int _loop;
        globalTable = new short[3][][];
        globalTable[0] = new short[iNb_State1_Block][2];
        globalTable[1] = new short[iNb_State2_Block][2];
        globalTable[2] = new short[iNb_State3_Block][2];
        for (int i = 0; i < (iNb_State1_Block); i++) {
            if (((i >> 1) < __state) || _pattern_D1 == 0) {
                if ((i % 2) == 0) {
                    // A slot value of 11 gives 11/3 + 11%3 = 5 on the even row and 11/3 = 3 on the
                    // odd row.
                    globalTable[0][i][0] = (short) ((cellScores[currentGame * _pattern_C2 +
                            (i >> 1)][7] / 3 + cellScores[currentGame * _pattern_C2 + (i >> 1)][7] % 3));
                    globalTable[0][i][1] = 10;
                } else {
                    globalTable[0][i][0] = (short) ((cellScores[currentGame * _pattern_C2 +
                            (i >> 1)][7] / 3));
                    globalTable[0][i][1] = 9;
                }
                // Each row keeps its source slot in the high byte and a low-byte tag below it, so
                // sorting by column 0 carries the id along.
                globalTable[0][i][1] |= (i >> 1) << 8;
                continue;
            }
            // From the player's slot on, rows read the next slot, which closes the gap left by
            // skipping the player.
            if (((i >> 1) >= __state) && i < ((_pattern_C1 << 1) - 2)) {
                if ((i % 2) == 0) {
                    globalTable[0][i][0] = (short) ((cellScores[currentGame * _pattern_C2 +
                            ((i + 2) >> 1)][7] / 3 + ((cellScores[currentGame * _pattern_C2 + ((i + 2) >> 1)][7] % 3))));
                    globalTable[0][i][1] = 10;
                } else {
                    globalTable[0][i][0] = (short) ((cellScores[currentGame * _pattern_C2 +
                            ((i + 2) >> 1)][7] / 3));
                    globalTable[0][i][1] = 9;
                }
                globalTable[0][i][1] |= ((i + 2) >> 1) << 8;
            } else if (i >= ((_pattern_C1 << 1) - 2)) {
                globalTable[0][i][1] = (short) (i - ((_pattern_C1 << 1) - 2));
                globalTable[0][i][1] |= __state << 8;
                globalTable[0][i][0] = _pattern_C[i - (_pattern_C1 << 1) + 2];
            }
        }
        for (byte i = 0; i < iNb_State2_Block; i++) {
            if (i >= __state && _pattern_D1 == 1) {
                if (i >= __state && i < (_pattern_C1 - 1)) {
                    globalTable[1][i][1] = (short) findTopSlot(i + 1);
                    globalTable[1][i][1] |= (i + 1) << 8;
                    // Reads table 0 before it is sorted, so row (i+1) << 1 is still that slot's
                    // even row. Its score is halved and rounded up, so 5 becomes 3.
                    globalTable[1][i][0] = (short) ((globalTable[0][(i + 1) << 1][0] / 2 + globalTable[0][(i + 1) << 1][0] % 2));
                } else if (i >= (_pattern_C1 - 1)) {
                    globalTable[1][i][1] = (short) (i - (_pattern_C1 - 1));
                    globalTable[1][i][1] |= __state << 8;
                    globalTable[1][i][0] = _pattern_B[i - (_pattern_C1 - 1)];
                }
            } else {
                globalTable[1][i][1] = (short) findTopSlot(i);
                globalTable[1][i][1] |= i << 8;
                globalTable[1][i][0] = (short) (globalTable[0][i << 1][0] / 2 + globalTable[0][i << 1][0] % 2);
            }
        }
        // Tables 0 and 1 are sorted on the first two passes, so when pass 2 fills table 2 it
        // copies ids from tables that are already ranked and takes their top entries.
        for (_loop = 0; _loop < 3; _loop++) {
            if (_loop == 2) {
                _pattern_D1 = 0;
                for (byte i = 0; i < iNb_State3_Block; i++) {
                    if (i < 10) {
                        globalTable[2][i][0] = (short) (playerStats[i] + 800);
                        if (i == 5) {
                            _pattern_D1 = 0;
                        }
                        // Skips every entry tagged with __state in its high byte, so the player's
                        // own rows are never copied. The cursor restarts at 5, where the source
                        // switches from table 0 to table 1.
                        while ((((globalTable[(i >= 5 ? 1 : 0)][_pattern_D1][1] & 0xFF00) >> 8) == __state)) {
                            ++_pattern_D1;
                        }
                        globalTable[2][i][1] = globalTable[(i >= 5 ? 1 : 0)][_pattern_D1][1];
                        ++_pattern_D1;
                    } else {
                        globalTable[2][i][1] = (short) (i - 10);
                        globalTable[2][i][1] |= __state << 8;
                        globalTable[2][i][0] = _pattern_2[i - 10];
                    }
                }
            }
            for (int i = 0; i < globalTable[_loop].length; i++) {
                for (int j = i + 1; j < globalTable[_loop].length; j++) {
                    // Exchange sort into descending score. Whole rows are swapped, so the packed
                    // id in column 1 stays with its score.
                    if (globalTable[_loop][i][0] < globalTable[_loop][j][0]) {
                        short tmp[];
                        tmp = globalTable[_loop][i];
                        globalTable[_loop][i] = globalTable[_loop][j];
                        globalTable[_loop][j] = tmp;
                    }
                }
            }
        }
    }

    private static void drawMenuList() {
        int temp;
        int _pattern_C1;
        int _pattern_D1 = 0;
        int iNb_State1_Block = Previous_SCREEN <= 2 ? fieldSize : (fieldSize >> 1);
        int iNb_State2_Block = Previous_SCREEN <= 2 ? 0 : (fieldSize >> 1);
        drawPanel(17, 41, 210, 218);

        SpriteBank.menuSprites.sprite.drawSprite(graphics, 0x36, 0, 0, 0x1F, 0, 0);

        if (selElement > 0 && selElement < 6)
            temp = 11;
        else if (selElement <= 0)
            temp = 6;
        else
            temp = 5;
        drawHighlight(120, 156, 85, temp);

        String stateLabels[] = {
                getString(238),
                getString(240),
                getString(244 + SCREEN_4 - 1),
        };
        hintKey = 299;
        for (int i = 0; i < 3; i++) {
            drawText(graphics, stateLabels[i], 95 + i * 49, 37, Graphics.HCENTER, Graphics.VCENTER, 0);
        }
        for (int i = 0; i < 8; i++) {
            _pattern_D1 = 80 + i * 21;
            // SCREEN_4 picks table 0 to 2. Eight rows are read from selElement, so selElement + 8
            // must not exceed that table's length.
            int menuCols = ((globalTable[SCREEN_4 - 1][i + selElement][1] & 0xFF00) >> 8);

            // The player's row blinks: its icon and label are drawn only for the first 5 of every
            // 10 values of SCREEN_3.
            if (currentGame * iNb_State1_Block + menuCols != SCREEN_CURSOR2 || SCREEN_3 % 10 < 5) {
                drawCellIcon(graphics, cellNumbers[currentGame * iNb_State2_Block + menuCols],
                        30, 75 + i * 21);
                drawText(graphics, cellLabels[cellNumbers[currentGame *
                        iNb_State2_Block + menuCols]], 56, 78 + i * 21, 2, 1, 0);
            }
            drawText(graphics, "" + (i + 1 + selElement), 85, _pattern_D1 - 2, 2, 2, 0);

            byte byte_step = cellNumbers[currentGame * iNb_State2_Block + menuCols];
            int _state2 = (globalTable[SCREEN_4 - 1][i + selElement][1] & 0xFF);
            drawText(graphics, "" + readItemName(byte_step, _state2), 142, _pattern_D1 - 2, 2, 2, 0);

            String sAux = String.valueOf(globalTable[SCREEN_4 - 1][i + selElement][0]);
            // Table 3 values are hundredths, so 805 shows as "8.05" and 850 as "8.50". A zero is
            // padded when the remainder is below 10.
            if (SCREEN_4 == 0x03) {
                _pattern_C1 = (globalTable[SCREEN_4 - 1][i + selElement][0] % 100);
                sAux = String.valueOf(new StringBuffer().append((globalTable[SCREEN_4 - 1][i + selElement][0] / 100)).append(".").append(_pattern_C1 / 10 == 0 ? "0" : "").append(_pattern_C1));
            }
            drawText(graphics, sAux, 204, _pattern_D1 - 2, 2, 2, 0);

        }
    }

    private static void drawSortedEntries() {
        // Four rows for viewMode 1, otherwise half of fieldSize. The same size is the stride
        // between groups in cellScores.
        int size = ((viewMode == 1) ? 4 : (fieldSize >> 1));
        byte[] order = new byte[size];
        for (int i = 0; i < size; i++) {
            order[i] = (byte) i;
        }
        byte[] key = new byte[size];
        short[] score = new short[size];

        for (int i = 0; i < size; i++) {
            key[i] = cellScores[currentGame * size + i][1];
            score[i] = readShort(cellScores[currentGame * size + i], 5);
        }
        // Ranks by column 1 descending, with ties broken by the short read at offset 5, also
        // descending. order tracks the original rows, so cellScores itself is not moved.
        for (int i = 0; i < size; i++) {
            for (int j = i + 1; j < size; j++) {
                if (key[i] < key[j] || (key[i] == key[j] && score[i] < score[j])) {
                    byte tb = key[i];
                    key[i] = key[j];
                    key[j] = (byte) tb;

                    byte to = order[i];
                    order[i] = order[j];
                    order[j] = (byte) to;

                    short ts = score[i];
                    score[i] = score[j];
                    score[j] = (short) ts;
                }
            }
        }

        int _pattern_D1;
        int idx;
        int w = 230, h;
        h = ((size == 4) ? 118 : 170);
        int yText = (size == 4) ? 79 : 44;
        int yRec = (size == 4) ? 96 : 61;
        graphics.setClip(0, 0, 240, 320);
        drawPanel(5, yRec, w, h);

        graphics.setColor(0x1C2BE3);
        graphics.fillRect(5, yText, 230, 18);
        if (fruitCount > 0) hintKey = 299;
        idx = SpriteBank.rankingSprites.sprite.frameCount(16);

        SpriteBank.rankingSprites.sprite.drawSprite(graphics, 16, animFrame3 % idx, 4, 196, 0, 0);
        SpriteBank.rankingSprites.sprite.drawSprite(graphics, 13, 0, 58, 198, 0, 0);
        // 65 + currentGame gives the group letter, so group 0 shows 'A'.
        drawText(graphics, new StringBuffer().append(getString((Previous_SCREEN > 2) ? 29 : 203)).append(" ").append((char) (65 + currentGame)).toString(), 120, (size == 4) ? 84 : 51, 2, 2, 0);
        drawLabelBox(120, (size == 4) ? 83 : 48, 57, 1, 1);

        graphics.setColor(0);
        for (int i3 = 0; i3 < 6; i3++) {
            drawText(graphics, getString(197 + i3), 98 + i3 * 24, 69 + ((size == 4) ? 32 : 0), 2, 2, 0);
        }
        // On entering this view, scrolls to the player's row, then clamps so four rows still fit.
        // With size 8, selElement is at most 4.
        if (viewMode == 2 && SCREEN_3 == 1) {
            for (int i2 = 0; i2 < size; i2++) {
                if (SCREEN_CURSOR2 == order[i2]) {
                    selElement = i2;
                    break;
                }
            }
            if (selElement > size - 4) selElement = size - 4;
        }
        for (int i = 0; i < 4; i++) {
            _pattern_D1 = 88 + i * 21 + 3 + ((size == 4) ? 32 : 21);

            int itemOff = currentGame * size + order[i + selElement];
            if (itemOff != SCREEN_CURSOR2 || SCREEN_3 % 10 < 5) {
                drawCellIcon(graphics, cellNumbers[itemOff], 21, _pattern_D1 - 4);
            }
            if (!(fruitCount > 14 && Previous_SCREEN > 4)) {
                itemOff = currentGame * size + order[i + selElement];
                if (itemOff != SCREEN_CURSOR2 || SCREEN_3 % 10 < 5) {
                    drawCellIcon(graphics, cellNumbers[itemOff], 21, _pattern_D1 - 4);
                    drawText(graphics, cellLabels[cellNumbers[itemOff]], 47, _pattern_D1 - 2, 2, 1, 0);
                }
            }
            drawText(graphics, "" + (i + 1 + selElement), 103, _pattern_D1 - 2, 2, 2, 0);

            for (idx = 1; idx < 5; idx++) {
                drawText(graphics, "" + (cellScores[currentGame * size + order[i + selElement]][idx]), 120 + (idx - 1) * 24, _pattern_D1 - 2, 2, 2, 0);
            }
            short entryScore = readShort(cellScores[currentGame * size + order[i + selElement]], 5);

            drawText(graphics, "" + entryScore, 216, _pattern_D1 - 2, 2, 2, 0);
        }
        if (size > 8 || Previous_SCREEN == 4) {
            drawHighlight(31, 143 + 4, 46, 0);
        }
    }

    // Draws the knockout bracket: the entries on both sides and the connecting lines of each round.
    private static void drawBoard() {
        int w = 240, h = 320, levelStart = 154;
        int temp, h2, yOff, xh0, xh1;

        graphics.setClip(0, 0, w, h);
        drawPanel(1, 55, w - 2, h - 95);

        // Even BreakState draws eight entries per side, 25 px apart. Odd BreakState draws four per
        // side, 50 px apart, and skips the outer round of lines.
        temp = BreakState % 2;

        // Centers the column on levelStart: 154 - 7*25/2 - 7 = 60 for eight rows, and 154 - 3*50/2
        // - 7 = 72 for four.
        h2 = levelStart - (8 / (1 + temp) - 1) * (25 + temp * 25) / 2 - 7;

        for (int i = 0; i < 8 / (1 + temp); i++) {
            yOff = h2 + (temp == 1 ? 20 : 7) + i * (25 + temp * 25);

            xh0 = 35 + (temp) * 10;

            graphics.setClip(0, 0, w, h);

            // The left side reads bracketSlots from temp * 16, and the right side from the same
            // base plus the per-side count (8 or 4).
            drawText(graphics, cellLabels[cellNumbers[bracketSlots[temp * 16 + i]]], xh0 - 18, yOff + 3, 2, 1, 0);

            if (bracketSlots[temp * 16 + i] != newBoard[0] || SCREEN_3 % 10 < 5)
                drawCellIcon(graphics, cellNumbers[bracketSlots[temp * 16 + i]], xh0 + 10, yOff);

            xh1 = w - 35 - (temp * 10);

            graphics.setClip(0, 0, w, h);

            drawText(graphics, cellLabels[cellNumbers[bracketSlots[temp * 16 + i + 8 / (1 + temp)]]], xh1 - 1, yOff + 3, 2, 1, 0);

            if (bracketSlots[temp * 16 + i + 8 / (1 + temp)] != newBoard[0] || SCREEN_3 % 10 < 5)
                drawCellIcon(graphics, cellNumbers[bracketSlots[temp * 16 + i + 8 / (1 + temp)]], xh1 - 30, yOff);

        }

        graphics.setClip(0, 0, w, h);

        // Rounds run from r = 4 (16 lines) down to r = 1 (2 lines). A round's lines light up once
        // fruitCount exceeds 6 - r, in red for the player's entry.
        for (int r = 4; r > 0; r--) {
            if (BreakState == 1 && r == 4) continue;

            for (int i = 0; i < (2 << (r - 1)); i++) {

                int diffY = ((i % 4) <= 1 ? 1 : -1);

                int state = i % 2;
                int dir = state * 2 - 1;

                if (fruitCount > (6 - r)) {

                    if (r == 1) {
                        if (bracketSlots[28 + state] == newBoard[0]) {
                            graphics.setColor(0xFF3000); // red
                        } else {
                            graphics.setColor(0xFFFF00); // yellow
                        }
                    } else {
                        // Round entries start at bracketSlots 0, 16 and 24 for r = 4, 3 and 2, and
                        // the final pair sits at 28 and 29.
                        if (bracketSlots[(4 - r) * (10 - 2 * (4 - r)) * 2 + state * bracketOffsets[r - 1] + i / 2] == newBoard[0])
                            graphics.setColor(0xFF3000);
                        else
                            graphics.setColor(0xFFFF00);
                    }

                } else graphics.setColor(0x336666);

                int h0 = 10 * (bracketOffsets[4 - r] - 1) + i / 2 * bracketOffsets[4 + (4 - r)];
                int h1 = 10 * (bracketOffsets[4 - (r - 1)] - 1) + i / 2 / 2 * bracketOffsets[4 + (4 - (r - 1))];
                // Scales by 25/18 in integers, so 18 becomes 25 and 36 becomes 50.
                h0 = h0 * 25 * 10 / 18 / 10;
                h1 = h1 * 25 * 10 / 18 / 10;

                // Each line is drawn twice, one pixel apart, to make it two pixels thick.
                for (int iStart = 0; iStart < 2; iStart++) {
                    graphics.drawLine(35 + 170 * state - 35 * dir - 10 * (4 - r) * dir + dir,
                            h2 + 16 + h0 + iStart * diffY,
                            35 + 170 * state - 35 * dir - 10 * (4 - r + 1) * dir,
                            h2 + 16 + h0 + iStart * diffY);
                }

                if (r != 1) {
                    // The connector to the next round is lit only when the same entry holds the
                    // next round's slot and that round has been reached.
                    if (bracketSlots[16 + (4 - r) * (10 - 2 * (4 - r)) + state * bracketOffsets[r - 2] + i / 2 / 2]
                            == bracketSlots[(4 - r) * (10 - 2 * (4 - r)) * 2 + state * bracketOffsets[r - 1] + i / 2]
                            && fruitCount > 6 - r + 1) {
                        if (bracketSlots[16 + (4 - r) * (10 - 2 * (4 - r)) + state * bracketOffsets[r - 2] + i / 2 / 2] == newBoard[0]) {
                            graphics.setColor(0xFF3000); // red
                        } else {
                            graphics.setColor(0xFFFF00); // yellow
                        }
                    } else graphics.setColor(0x336666);

                    for (int iStart = 0; iStart < 2; iStart++) {
                        graphics.drawLine(35 + 170 * state - 35 * dir - 10 * (4 - r + 1) * dir + iStart * dir,
                                h2 + 16 + h0,
                                35 + 170 * state - 35 * dir - 10 * (4 - r + 1) * dir + iStart * dir,
                                h2 + 16 + h1);
                    }

                }
            }
        }
        graphics.setClip(110, 169, 20, 22);
        graphics.drawImage(cursorImage, 113, 169, 0);
        graphics.setClip(0, 0, w, h);

        drawCursorIcon(110, 169);

        hintKey = 299;
    }


    /**
     * Shows the 20x22 window of cursorImage starting 40 px in, then restores the full 240x320
     * clip.
     */
    private static void drawCursorIcon(int x, int y) {
        graphics.setClip(x, y, 20, 22);
        graphics.drawImage(cursorImage, x - 40, y, 0);
        graphics.setClip(0, 0, 240, 320);
    }

    // Loads or stores the nine unlock flags of hudMask in the "lockinfo" record store.
    static private void syncLockInfo(boolean write) {
        try {
            byte[] t = new byte[9];
            saveStore = RecordStore.openRecordStore("lockinfo", true);
            if (write) {
                for (int i = 0; i < 9; i++) {
                    if ((hudMask & 1 << i) != 0) t[i] = 1;
                    else t[i] = 0;
                }
                // setRecord needs record 1 to exist already. If it does not, the exception is
                // swallowed and nothing is written.
                saveStore.setRecord(1, t, 0, t.length);
            } else {
                // An empty store is seeded with the current hudMask rather than clearing it.
                if (saveStore.getNumRecords() > 0) {
                    saveStore.getRecord(1, t, 0);
                    hudMask = 0;
                    for (int i = 0; i < 9; i++) {
                        if (t[i] == 1) hudMask |= 1 << i;
                    }
                } else {
                    for (int i = 0; i < 9; i++) {
                        if ((hudMask & 1 << i) != 0) t[i] = 1;
                        else t[i] = 0;
                    }
                    saveStore.addRecord(t, 0, t.length);
                }
            }
            saveStore.closeRecordStore();
        } catch (Exception _e) {
        }
    }

    /**
     * Flags 0x2B to 0x33 map to hudMask bits 0 to 8, so 0x2B tests bit 0. Any other flag reads as
     * unset.
     */
    static private boolean isFlagSet(int flag) {
        if (flag >= 0x2B && flag < 0x34) {
            if ((hudMask & (1 << (flag - 0x2B))) != 0) return true;
            else return false;
        }
        return false;
    }

    // Serializes the game state into the 426-byte recordData buffer.
    static private void packState() {
        int offset;
        // Layout: bytes 0-2 header, 3-258 cellScores (32 rows of 8), 259-290 bracketSlots, 291-292
        // level and screen, 293-324 cellNumbers, 325-329 helpMode, introTimer, preselect,
        // musicLevel and prevScoreB, 330-339 playerStats, 340-371 _pattern_C, 372-403 _pattern_B,
        // 404-425 _pattern_2. Int fields get one byte each, so they must lie in -128..127 to
        // survive.
        recordData[0] = (byte) fruitCount;
        recordData[1] = (byte) SCREEN_CURSOR2;
        recordData[2] = (byte) fieldSize;

        for (int i = 0; i < 32; i++) {
            offset = 8 * i;
            System.arraycopy(cellScores[i], 0, recordData, 3 + offset, 8);

        }

        System.arraycopy(bracketSlots, 0, recordData, 0x03 + 32 * 8, 32);

        recordData[291] = (byte) activeLevel;
        recordData[292] = (byte) screenState;

        for (int i = 0; i < 32; i++) {
            offset = i;
            recordData[0x125 + offset] = cellNumbers[i];

        }

        if (helpMode) recordData[325] = 0x01;
        else recordData[325] = 0x00;

        recordData[0x146] = introTimer;
        recordData[0x147] = preselect ? (byte) 1 : (byte) 0;
        recordData[0x148] = (byte) musicLevel;
        recordData[0x149] = (byte) prevScoreB;

        for (int i = 0; i < 10; i++) {
            recordData[0x14A + i] = playerStats[i];
        }
        for (int i = 0; i < 16; i++) {
            // Shorts are stored low byte first.
            recordData[0x154 + 2 * i] = (byte) (_pattern_C[i] & 0x0FF);
            recordData[0x154 + 2 * i + 1] = (byte) ((_pattern_C[i] & 0xFF00) >> 8);
        }
        for (int i = 0; i < 16; i++) {
            recordData[0x174 + 2 * i] = (byte) (_pattern_B[i] & 0x0FF);
            recordData[0x174 + 2 * i + 1] = (byte) ((_pattern_B[i] & 0xFF00) >> 8);
        }
        for (int i = 0; i < 0x0B; i++) {
            recordData[0x194 + 2 * i] = (byte) (_pattern_2[i] & 0x0FF);
            recordData[0x194 + 2 * i + 1] = (byte) ((_pattern_2[i] & 0xFF00) >> 8);
        }
    }

    // Restores the game state from the recordData buffer written by packState.
    static private void unpackState() {

        int offset;
        // Bytes come back sign-extended, so a stored 200 reads as -56.
        fruitCount = recordData[0];
        newBoard[0] = SCREEN_CURSOR2 = recordData[1];
        fieldSize = recordData[2];

        for (int i = 0; i < 32; i++) {
            offset = 8 * i;
            System.arraycopy(recordData, 0x03 + offset, cellScores[i], 0, 8);

        }

        System.arraycopy(recordData, 0x03 + 32 * 8, bracketSlots, 0, 32);

        activeLevel = recordData[0x123];

        // Converts the level's minutes to milliseconds, so 3 becomes 180000. activeLevel must be a
        // valid index into levelMinutes.
        maxCurrentState = levelMinutes[activeLevel] * 60 * 1000;
        screenState = recordData[292];

        for (int i = 0; i < 32; i++) {
            offset = i;
            cellNumbers[i] = (byte) recordData[0x125 + offset];

        }

        if ((int) recordData[325] == 0x01) helpMode = true;
        else helpMode = false;

        introTimer = recordData[0x146];
        preselect = (((int) recordData[0x147]) == 1);

        musicLevel = (int) recordData[0x148];
        prevScoreB = (int) recordData[0x149];

        for (int i = 0; i < 10; i++) {
            playerStats[i] = recordData[0x14A + i];
        }
        for (int i = 0; i < 16; i++) {
            // Masking the low byte stops sign extension, while the high byte keeps its sign, so -2
            // stored as 0xFE, 0xFF comes back as -2.
            _pattern_C[i] = (short) (recordData[0x154 + 2 * i] & 0xFF);
            _pattern_C[i] |= recordData[0x154 + 2 * i + 1] << 8;

        }
        for (int i = 0; i < 16; i++) {
            _pattern_B[i] = (short) (recordData[0x174 + 2 * i] & 0xFF);
            _pattern_B[i] |= recordData[0x174 + 2 * i + 1] << 8;
        }
        for (int i = 0; i < 11; i++) {
            _pattern_2[i] = (short) (recordData[0x194 + 2 * i] & 0xFF);
            _pattern_2[i] |= recordData[0x194 + 2 * i + 1] << 8;
        }
        // Runs after fieldSize is restored, so the pairing buffers get the saved size.
        if (Previous_SCREEN > 2) {
            allocateBuffers();
            buildPairingTable();
        }
        // Cursor and clearStreak are reset, not restored, since they are not in the saved layout.
        cursorX2 = 5;
        cursorY2 = 5;
        clearStreak = 2;

    }

    static private void syncRecordStore(boolean write, String name) {
        try {
            if (Previous_SCREEN <= 2) {
            }
            recordData = new byte[426];
            saveStore = RecordStore.openRecordStore(name, true);
            if (write) {
                // The state always lives in record 1: it is overwritten when present and added on
                // the first save.
                if (saveStore.getNumRecords() > 0) {
                    packState();
                    saveStore.setRecord(1, recordData, 0, recordData.length);
                } else {
                    packState();
                    saveStore.addRecord(recordData, 0, recordData.length);
                }
            } else {
                if (saveStore.getNumRecords() > 0) {
                    saveStore.getRecord(1, recordData, 0);
                    unpackState();
                    // canResume is set only after a record is read and unpacked. Reading an empty
                    // store leaves it unchanged.
                    canResume = true;
                }
            }
            saveStore.closeRecordStore();
            recordData = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private static void allocateBuffers() {
        // Sized from the current fieldSize, so it must run after fieldSize is set. For example, 16
        // gives an 8x8 pairingTable and a 16-byte indexTable.
        pairingTable = new byte[fieldSize >> 1][fieldSize >> 1];
        indexTable = new byte[fieldSize];
    }

}
