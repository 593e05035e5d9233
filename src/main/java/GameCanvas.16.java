import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public static long elapsedTime=0;
    public static long timestamp;

    public static int gameState = 1;
    public static int startupFrames = 0;

    private static Graphics graphics;
    public static boolean isLoaded2 = false;
    public static boolean altAssets = false;

    public static int[][] palette;

    public static int hitCount;

    public static short[] tempShorts = new short[20];
    public static int cacheIndex = 0;

    public static byte[][] boardGrid;

    public static int defaultColor;
    private static Image buttonImage;
    private static Image iconImage;
    private static Image bgImage2;


    public static final int[] barColors;

    public static int[] keyStates;

    public static byte[] slotOrder;
    public static byte[] slotCounts;
    public static byte[] endMarks;

    public static byte[] bonusFlags;


    public static byte[][] cellOrder;
    public static byte[][] cellIndex2;
    public static byte[][][] levelData;
    public static byte byteFlag;
    private static StringBuffer textBuffer;

    public static boolean autoPlay2;



    public static int angleIndex;
    public static int enemyCount;
    public static int currentTrack;
    public static int bulletCount;

    public static int bombCount;

    public static Image backBuffer;

    private static InputStream resourceStream;
    private static short frameCode;

    public static int countB;

    public static int coinCount2;


    public static int colorIndex;
    public static int colorSecondary;

    public static int buyIndex;

    public static int dialogH;

    public static int dialogPad;
    public static int cellWidth;

    public static int bottomY2;


    private static long[] keyTimestamps;
    public static int centerY;

    private static int actionMask;

    public static int emptyKeyState;

    private static final int centerX2;


    // Rendering state
    public static int bonusCount;
    public static int bonusLevel;
    public static int playerShadowColor;
    private static boolean blinkState;
    private static Random random;

    public static int optionCount;

    public static byte[] payload;
    public static short[][] cardWeights;
    private static int cellCount;
    private static byte[] messageBytes;


    public static byte[] dataBlock;

    public static int[] cellCounts2;

    private static String[] cellLabels;

    private static String[] longNames;

    public static String[] playerNames;
    public static String[][] menuLabels;

    public static String[] hintTexts;


    public static byte[][] shapeTable;


    public static byte[] cardData;
    private static byte[] blockCodes;

    private static byte[][] cellScores;


    private static byte[] cellNumbers;

    private static int boardSize;

    /** True if the given key action is set in the action mask; numeric keys also count as arrows unless in state 4 with control mode 0. */
    public static boolean isActionSet(int action) {
        // Numeric 2, 6, 8 and 4 (bits 1, 4, 16, 64) also accept the up, right, down and left arrow
        // bits.
        if (gameState != 4 || Match.controlMode != 0) {
            if ((action & 1) != 0) action |= 16384;
            if ((action & 4) != 0) action |= 32768;
            if ((action & 16) != 0) action |= 65536;
            if ((action & 64) != 0) action |= 131072;
        }
        return (actionMask & action) != 0;
    }

    /** Maps hardware key codes to action bitmasks; soft keys are released at once. */
    public final void keyPressed(int keyCode) {
        // Ignore keys until startup is past stage 3
        if (startupFrames <= 3) return;

        emptyKeyState |= keyToMask(keyCode);

        if (centerY == 0) {
            // Clear the held direction if no arrow key is down
            if (Player.heldDirection != -1 && (emptyKeyState & 245760) == 0) {
                Player.heldDirection = -1;
            }
            queueKeyState(emptyKeyState);
            // The timestamp is stored under the highest bit currently held, not the key just
            // pressed, so keyTimestamps needs at least 18 entries (bit 17).
            int mask = log2Floor(emptyKeyState);
            keyTimestamps[mask] = elapsedTime;
            switch (keyCode) {
                case -7:
                case -6:
                    keyReleased(keyCode);
                    break;
                default:
                    break;
            }
            return;
        }

        switch (keyCode) {
            case -7:
            case -6:
                keyReleased(keyCode);
                break;
            default:
                break;
        }
    }

    /** Clears the action bitmask of a released key. */
    public final void keyReleased(int keyCode) {
        int mask = keyToMask(keyCode);
        emptyKeyState &= ~mask;
        queueKeyState(emptyKeyState);
    }

    /** Returns the elapsed time since the given key was pressed. */
    public static long getKeyDuration(int mask) {
        // mask must be a single bit. For several bits only the highest one's timestamp is used.
        return elapsedTime - keyTimestamps[log2Floor(mask)];
    }

    /** Converts a hardware key code to a bitmask action. */
    private static int keyToMask(int keyCode) {
        switch (keyCode) {
            case -1:    return 16384;
            case -2:    return 65536;
            case -3:    return 131072;
            case -4:    return 32768;
            case -5:    return 256;
            case -6:    return 8192;
            case -7:    return 4096;
            case 35:    return 512;
            case 42:    return 2048;
            case 48:    return 1024;
            case 49:    return 128;
            case 50:    return 1;
            case 51:    return 2;
            case 52:    return 64;
            case 53:    return 256;
            case 54:    return 4;
            case 55:    return 32;
            case 56:    return 16;
            case 57:    return 8;
            default:
                return 0;
        }
    }

    /** Picks the two teams' kit colours and the outline colour for the minimap. */
    private static void updateTeamColors() {
        // -1 and -2 mean no kit colour and fall back to white. The shadow comes from the away
        // colour alone but outlines both teams.
        bonusCount = blockCodes[0] != -1 && blockCodes[0] != -2 ? Kits.colors[blockCodes[0]][4] : 0xFFFFFF;
        bonusLevel = blockCodes[1] != -1 && blockCodes[1] != -2 ? Kits.colors[blockCodes[1]][4] : 0xFFFFFF;
        playerShadowColor = shadeColor(bonusLevel);
    }

    /** Darkens a colour: each channel above 128 loses 128, the others drop to 0. */
    private static int shadeColor(int color) {
        int red;
        int shadedRed;
        if ((red = color >> 16 & 0xff) > 128) {
            shadedRed = red - 128;
        } else {
            shadedRed = 0;
        }
        int green;
        int shadedGreen;
        if ((green = color >> 8 & 0xff) > 128) {
            shadedGreen = green - 128;
        } else {
            shadedGreen = 0;
        }
        int blue;
        int shadedBlue;
        if ((blue = color & 0xff) > 128) {
            shadedBlue = blue - 128;
        } else {
            shadedBlue = 0;
        }
        return shadedRed << 16 | shadedGreen << 8 | shadedBlue;
    }

    /** Renders the minimap overlay showing both teams' players, the focused entity and the match target. */
    private static void drawMinimap() {
        // The MIDP setColor ignores the high byte, so this is plain white.
        graphics.setColor(0x7FFFFFFF);
        graphics.setClip(0, 0, 240, 320);
        graphics.drawRect(centerX2 - 44, 253, 88, 56);
        graphics.drawLine(centerX2, 253, centerX2, 309);
        graphics.drawRect(centerX2 - 44, 266, 14, 31);
        graphics.drawRect(centerX2 + 44 - 14, 266, 14, 31);
        graphics.drawArc(centerX2 - 10, 271, 20, 20, 0, 360);

        for (int i = 0; i < 11; i++) {
            Player player = Match.awayTeam.players[i];
            Entity entity = player;
            if (player.state == 0 && entity != null) {
                // Positions are 8.8 fixed point, shrunk 12x about the pitch centre (centreX2,
                // 281). The -1 centres the 2x2 dot.
                int px = centerX2 + (entity.posX >> 8) / 12 - 1;
                int py = 281 + (entity.posY >> 8) / 12 - 1;
                graphics.setColor(playerShadowColor);
                graphics.drawRect(px - 1, py - 1, 3, 3);
                graphics.setColor(bonusLevel);
                graphics.fillRect(px, py, 2, 2);
            }
        }

        for (int i = 0; i < 11; i++) {
            Player player = Match.homeTeam.players[i];
            Entity entity = player;
            if (player.state == 0 && entity != null) {
                int px = centerX2 + (entity.posX >> 8) / 12 - 1;
                int py = 281 + (entity.posY >> 8) / 12 - 1;
                graphics.setColor(playerShadowColor);
                graphics.drawRect(px - 1, py - 1, 3, 3);
                graphics.setColor(bonusCount);
                graphics.fillRect(px, py, 2, 2);
            }
        }

        // Toggles on every draw, so the focus and target markers alternate colours each frame.
        if (blinkState) {
            blinkState = false;
            graphics.setColor(0xFFDC86);
        } else {
            blinkState = true;
            graphics.setColor(0xE99E3E);
        }
        Entity focus = Entity.focus;
        int px = centerX2 + (focus.posX >> 8) / 12 - 1;
        int py = 281 + (focus.posY >> 8) / 12 - 1;
        graphics.fillRect(px, py, 4, 4);
        graphics.setColor(0xC95102);
        graphics.drawRect(px - 1, py - 1, 5, 5);

        if (Match.target != null) {
            if (blinkState) {
                graphics.setColor(0x4492EE);
            } else {
                graphics.setColor(0x4476EE);
            }
            px = centerX2 + (Match.target.posX >> 8) / 12 - 1;
            py = 281 + (Match.target.posY >> 8) / 12 - 1;
            graphics.fillRect(px, py, 4, 4);
            graphics.setColor(0x4ECC);
            graphics.drawRect(px - 1, py - 1, 5, 5);
        }
    }

    private static short readShort(byte[] b, int off) {
        // Big-endian, while readInt below is little-endian.
        return (short) (((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF));
    }

    public static int readInt(byte[] b, int off) {
        return (b[off + 3] & 0xFF) << 24 | (b[off + 2] & 0xFF) << 16 | (b[off + 1] & 0xFF) << 8 | (b[off] & 0xFF);
    }

    /**
     * Returns the index of the highest set bit, e.g. 0x20000 gives 17. Zero or negative input
     * gives 0.
     */
    private static int log2Floor(int x) {
        int n = 0;
        int shift;
        if (x >= 0x10000) { shift = 16; n = 0x1000000; } else { shift=0; n = 0x100; }
        if (x >= n) { shift += 8; n <<= 4; } else n >>= 4;
        if (x >= n) { shift += 4; n <<= 2; } else n >>= 2;
        if (x >= n) { shift += 2; n <<= 1; } else n >>= 1;
        if (x >= n) shift += 1;
        return shift;
    }

    public static int clampInt(int val, int min, int max) {
        if (val > max) return max;
        if (val < min) return min;
        return val;
    }

    public static int randomRange(int min, int max) {
        if (max == min) return min;
        if (max < min) {
            int t = min;
            min = max;
            max = t;
        }
        // Both ends are inclusive, and swapped bounds are accepted: randomRange(5,3) yields 3..5.
        return Math.abs(random.nextInt()) % (max - min + 1) + min;
    }

    public static int approxHypot(int x, int y) {
        if (x < 0) x = -x;
        if (y < 0) y = -y;
        int shift = x > y ? y : x;
        // Equals max + 0.375*min. Example: (300,400) gives 512 against a true 500.
        return (x + y) - (shift >> 1) - (shift >> 2) + (shift >> 3);
    }

    public static int approxDistance(int x, int y) {
        if (x < 0) x = -x;
        if (y < 0) y = -y;
        int min, max;
        if (x < y) {
            min = x;
            max = y;
        } else {
            min = y;
            max = x;
        }
        // About 0.961*max + 0.398*min. Example: (300,400) gives 503.
        int result = (max << 8) + (max << 3) - (max << 4) - (max << 1)
                   + (min << 7) - (min << 5) + (min << 3) - (min << 1);
        return result >> 8;
    }

    public static int approxMagnitude(int x, int y) {
        if (x < 0) x = -x;
        if (y < 0) y = -y;
        // With 8.8 fixed-point inputs the sum is (x*x + y*y)/256, and integerSqrt restores the
        // scale. Example: (768, 1024) gives 1280, i.e. 5.0.
        return integerSqrt((x >> 8) * x + (y >> 8) * y);
    }

    public static int weightedDistance(int x, int y) {
        int t;
        // The second argument is t + t/2 + t/4, about 1.75*t.
        return approxHypot(x * 1584 / 1056 + y * 1104 / 672, y * 368 / 672 + x * -528 / 1056 + ((t = y * 368 / 672 + x * -528 / 1056) >> 1) + (t >> 2));
    }

    /**
     * Returns true if the projection of (pX,pY) onto the line through (qX,qY) and (i,j)
     * falls between those two points.
     */
    public static boolean isOnSameSide(int pX, int pY, int qX, int qY, int i, int j) {
        int a = qX - i;
        int b = qY - j;
        int c = i * pX - qX * pX + j * pY - qY * pY;
        // c makes both sums dot products with (point - p). If p projects exactly onto (i,j) the
        // result is true, exactly onto q false. A zero-length segment gives false.
        boolean d = a * qX + b * qY + c > 0;
        boolean d2 = a * i + b * j + c > 0;
        return (d ^ d2);
    }

    /**
     * Returns true if (pX,pY) is an end point of the segment from (qX,qY) to (i,j),
     * or lies beside it within about r of it.
     */
    public static boolean segmentHitsCircle(int pX, int pY, int qX, int qY, int i, int j, int r) {
        if ((pX == qX && pY == qY) || (pX == i && pY == j)) return true;
        int a = qX - i;
        int b = qY - j;
        int c = i * pX - qX * pX + j * pY - qY * pY;
        boolean d = a * qX + b * qY + c > 0;
        boolean d2 = a * i + b * j + c > 0;
        if (d ^ d2) {
            int deltaX = (-b * pX) + (a * pY) + (i * qY) - (qX * j);
            // |deltaX| is the distance from p to the line times the segment length, so no division
            // is needed. Example: q=(0,0), (i,j)=(10,0), p=(5,3), r=3 gives 30 <= 3*10, a hit.
            if (Math.abs(deltaX) <= r * approxHypot(a, b)) return true;
            return false;
        }
        return false;
    }

    public static int integerSqrt(int x) {
        if (x == 0) return 0;
        int n = x, n3 = 0, n4;
        do {
            // Newton step for n*n = 256*x, so the result is about 16*sqrt(x), accurate to within
            // 256. Example: 6400 gives 1280.
            n4 = (n + x / n * 256) >> 1;
            if ((n >= n4 ? (n - n4) : (n4 - n)) < 256) return n;
            n = n4;
        } while (true);
    }

    /* ==================== RESOURCE LOADING ==================== */

    private static void loadResourceHeader() {
        try {
            DataInputStream in = new DataInputStream("/f7".getClass().getResourceAsStream("/f7"));
            optionCount = in.readByte();
            // The count byte is signed and each record is 67 bytes. Any failure is swallowed,
            // which can leave payload unfilled.
            payload = new byte[optionCount * 67];
            in.readFully(payload);
            in.close();
        } catch (Exception ex) {}
    }

    public static void incrementHit(int col, int row) {
        cardWeights[col][row]++;
    }

    /* ==================== MATCH LOG ==================== */

    public static void queueMessage(int opcode) {
        cellCount++;
        Player sender;
        if (currentTrack == 99) sender = Match.penaltyTaker;
        else if (Player.scorer != null) sender = Player.scorer;
        else if (Player.lastTouch != null && Player.lastTouch.rosterIndex == 0 && Player.previousTouch != null && Player.previousTouch.team.side == opcode) sender = Player.previousTouch;
        else sender = Player.lastTouch;
        // One 6-byte record per goal, indexed by total goals - 1, so this must run after the goal
        // is counted. Records past 100 are dropped, though cellCount still grows.
        int num = Match.homeTeam.goals + Match.awayTeam.goals - 1;
        if (num >= 100) return;

        messageBytes[num * 6] = (byte) opcode;
        messageBytes[num * 6 + 2] = (byte) sender.team.side;

        if (currentTrack == 3 || currentTrack == 4) messageBytes[num * 6 + 3] = (byte) (bulletCount + 90);
        else if (currentTrack == 99) {
            if (autoPlay2) messageBytes[num * 6 + 3] = (byte) -2;
            else messageBytes[num * 6 + 3] = (byte) -1;
        } else messageBytes[num * 6 + 3] = (byte) bulletCount;

        messageBytes[num * 6 + 4] = (byte) bombCount;
        int[] allowed = {45, 90, 15, 30};

        // At or past the track's cap, the cap is stored and byte 4 is cleared. Example: track 2
        // with bulletCount 95 stores 90 and 0; track 4 with 31 stores 30 + 90 = 120.
        if (currentTrack >= 1 && currentTrack <= 4 && bulletCount >= allowed[currentTrack - 1]) {
            messageBytes[num * 6 + 3] = (byte) (allowed[currentTrack - 1] + (currentTrack >= 3 ? 90 : 0));
            messageBytes[num * 6 + 4] = 0;
        }

        // Byte 5 holds the assistant's card byte, or -1 when there is none or the assistant is the
        // scorer. It is only written for side 0.
        if (sender.team.side == 0) {
            messageBytes[num * 6 + 5] = -1;
            for (int i = 0; i < 16; i++) {
                // This compares String references, so hintTexts and menuLabels must share the same
                // String instances for a match.
                if (hintTexts[sender.rosterIndex] == menuLabels[0][i]) messageBytes[num * 6 + 1] = cardData[0 + i * 13 + 8];
                if (Player.assistant != null && hintTexts[Player.assistant.rosterIndex] == menuLabels[0][i]) {
                    if (Player.assistant != sender) messageBytes[num * 6 + 5] = cardData[0 + i * 13 + 8];
                }
            }
        } else {
            messageBytes[num * 6 + 1] = (byte) sender.rosterIndex;
        }
    }

    private static void loadDataBlock() {
        dataBlock = new byte[23000];
        readResource("/d", dataBlock);
        loadShortNames();
    }

    private static void loadShortNames() {
        if (cellLabels == null) cellLabels = new String[92];
        for (int i = 0; i < 92; i++) cellLabels[i] = new String(dataBlock, 92 + 14 * i + 3, 3);
    }

    private static void loadLongNames() {
        // Allocated only once, so its length is fixed by boardSize at the first call.
        if (longNames == null) longNames = new String[boardSize];
        for (int i = 0; i < boardSize; i++) {
            if (cellNumbers[i] == -1) continue;
            int offset = 92 + 14 * cellNumbers[i];
            int tmp = 0;
            int tmp2 = 0;
            short s = readShort(dataBlock, offset);
            offset += 2;
            byte b = dataBlock[offset];
            longNames[i] = readString(s, b);
        }
    }

    private static void loadSlotData() {
        if (dataBlock == null) loadDataBlock();
        // The first 92 bytes of dataBlock hold one byte per 14-byte record, indexed by the same
        // record number.
        for (int i = 0; i < boardSize; i++) cellScores[i][0] = dataBlock[cellNumbers[i]];
    }

    /* ==================== DIFFICULTY ==================== */

    private static int difficultyLevel(int playerLevel, int afferentMode) {
        int result = 0;
        if (afferentMode == 6) {
            // Mode 6 maps levels 0-3, 4-6, 7-10 and 11+ to 0..3. Mode 7 gives level/5, and other
            // modes give 0.
            if (playerLevel < 7) result = playerLevel > 3 ? 1 : 0;
            else result = playerLevel > 10 ? 3 : 2;
        } else if (afferentMode == 7) {
            result = playerLevel / 5;
        }
        return result;
    }

    /* ==================== TEAM SETUP ==================== */

    private static void initCellTables(int team) {
        int count = cellCounts2[team];
        cellOrder[team] = new byte[count];
        cellIndex2[team] = new byte[count];
        // count must not exceed 127, since the byte counter wraps.
        for (byte id = 0; id < count; id++) {
            cellOrder[team][id] = id;
            cellIndex2[team][id] = id;
        }
        if (slotOrder == null) slotOrder = new byte[12];
        for (byte i = 0; i < 6; i++) slotOrder[i + team * 6] = (byte) -1;
        byte[] a = endMarks;
        slotCounts[team] = (byte) 3;
        a[team] = (byte) 3;
    }

    private static void loadSlotTiles(int slotIdx, int dataIdx, int teamId) {
        initCellTables(slotIdx);

        // Records are 14 bytes from offset 92: a name key at 0-2, a 3-char label at 3-5, packed
        // kit nibbles at 6-9, the tactic at 10 and shape bits at 11-13.
        int offset = 92 + 14 * dataIdx;
        int tmp = 0;
        int tmp2 = 0;
        short slotKey = readShort(dataBlock, offset);
        offset += 2;
        byte nameKey = dataBlock[offset++];
        playerNames[slotIdx] = readString(slotKey, nameKey);

        offset += 3;
        // Each of the four bytes at record offsets 6..9 packs two values; teamId 0 takes the high
        // nibbles and any other teamId the low ones.
        int b = dataBlock[offset++] & 0xFF;
        int b2 = (b >> 4) & 0xF, b3 = b & 0xF;
        b = dataBlock[offset++] & 0xFF;
        int b4 = (b >> 4) & 0xF, b5 = b & 0xF;
        b = dataBlock[offset++] & 0xFF;
        int b6 = (b >> 4) & 0xF, b7 = b & 0xF;
        b = dataBlock[offset++] & 0xFF;
        int b8 = (b >> 4) & 0xF, b9 = b & 0xF;

        if (slotIdx == 0) { angleIndex = dataBlock[offset++]; Match.homeTeam.setTactic(angleIndex); }
        else { enemyCount = dataBlock[offset++]; Match.awayTeam.setTactic(enemyCount); }

        if (teamId == 0) {
            blockCodes[slotIdx] = (byte) b2;
            Kits.build(slotIdx, 19, b2, b4, b6, 19, 19, false, coinCount2 == 1, b8, 0);
        } else {
            blockCodes[slotIdx] = (byte) b3;
            Kits.build(slotIdx, 19, b3, b5, b7, 19, 19, false, coinCount2 == 1, b9, 0);
        }

        loadBlock(slotIdx, dataIdx);

        byte[] t = shapeTable[slotIdx];
        b = dataBlock[offset++];
        // Fields are stored inverted as 3 - value. Example: 0xE4 (11 10 01 00) gives t0..t3 = 0,
        // 1, 2, 3.
        t[0] = (byte) (0x3 - ((b >> 6) & 0x3));
        t[1] = (byte) (0x3 - ((b >> 4) & 0x3));
        t[2] = (byte) (0x3 - ((b >> 2) & 0x3));
        t[3] = (byte) (0x3 - (b & 0x3));

        b = dataBlock[offset++];
        // The next byte is read in the opposite order: t4 comes from bits 5-4 and t5 from bits
        // 7-6. Byte 13 gives two plain nibbles with no inversion.
        t[4] = (byte) (0x3 - ((b >> 4) & 0x3));
        t[5] = (byte) (0x3 - ((b >> 6) & 0x3));
        b = dataBlock[offset];
        t[6] = (byte) ((b >> 4) & 0xf);
        t[7] = (byte) (b & 0xf);

        int spriteCount = 0;
        byte[][] styles = new byte[22][4];
        for (int j = 0; j < 16; j++) {
            // Card records are 13 bytes, 16 per slot, so slot 1 starts at 208. Each slot owns 22
            // sprite indices from 6 + 22 * slotIdx: 6..27 for slot 0, 28..49 for slot 1.
            int base = slotIdx * 13 * 16 + j * 13;
            // Byte 9 packs back colour in bits 7-6 (to 12..15), front colour in bits 5-4 (to
            // 15..18) and pattern in bits 3-2. Pattern 2 uses the back colour for both.
            b = cardData[base + 9] & 0xFF;
            byte pattern = (byte) ((b >> 2) & 0x3);
            byte backColor = (byte) (((b >> 6) & 0x3) + 12);
            byte frontColor = (byte) (((b >> 4) & 0x3) + 15);
            if (pattern == 2) frontColor = backColor;

            int effectIdx = 0;
            if ((cardData[base + 6] & 32) != 0) effectIdx = 5;
            else if ((cardData[base + 6] & 16) != 0) effectIdx = 4;
            else if ((cardData[base + 6] & 2) != 0) effectIdx = 3;
            else if ((cardData[base + 6] & 4) != 0) effectIdx = 2;
            else if (cardData[base + 0] == 0) effectIdx = 1;

            if (j == 0) Kits.build(2 + slotIdx, 6, 6, 6, 6, backColor, frontColor, pattern == 1, coinCount2 == 1, b8, effectIdx);

            // Reuse an already built sprite with the same colours, effect and pattern
            boolean reuse = false;
            // Starts at 1, so entry 0 (the first card's style) is never matched, and a card
            // matching only that style builds its own sprite.
            for (int k = 1; k < spriteCount; k++) {
                if (styles[k][0] == frontColor && styles[k][1] == backColor && styles[k][2] == effectIdx && styles[k][3] == pattern) {
                    reuse = true;
                    // Byte 9 of the card is overwritten with a sprite index here and at 637, so it
                    // no longer holds colour bits; decoding the same cards a second time would
                    // misread it.
                    cardData[base + 9] = (byte) (6 + 22 * slotIdx + k);
                    break;
                }
            }

            if (!reuse) {
                styles[spriteCount][0] = frontColor;
                styles[spriteCount][1] = backColor;
                styles[spriteCount][2] = (byte) effectIdx;
                styles[spriteCount][3] = pattern;
                boolean coin = coinCount2 == 1;
                if (teamId == 0) Kits.build(6 + 22 * slotIdx + spriteCount, 19, b2, b4, b6, backColor, frontColor, pattern == 1, coin, b8, effectIdx);
                else Kits.build(6 + 22 * slotIdx + spriteCount, 19, b3, b5, b7, backColor, frontColor, pattern == 1, coin, b9, effectIdx);
                cardData[base + 9] = (byte) (6 + 22 * slotIdx + spriteCount);
                spriteCount++;
            }
        }
    }

    private static String readItemName(int group, int item) {
        int x = 1380 + (group * 16 + item) * 7;
        short index = readShort(dataBlock, x);
        x += 2;
        byte nameKey = dataBlock[x];
        return readString(index, (nameKey & 0xFF) >> 4);
    }

    private static int findTopSlot(int group) {
        // Returns the highest item from 10 down whose byte 4 low nibble is 4, or 8 when none is.
        for (int item = 10; item >= 0; item--) {
            int x = 1380 + (group * 16 + item) * 7;
            x += 2;
            if ((byte) (dataBlock[x + 2] & 0xF) == 4) return item;
        }
        return 8;
    }



}
