import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static long elapsedTime = 0L;
    public static long timestamp;
    public static int gameState = 1;
    public static int animFrame3 = 0;
    private static Graphics graphics;
    private static int frameCounter3 = 0;
    public static String[] musicPaths = {"/o1", "/o2", "/o2", "/o1", "/o2", "/o1"};
    public static String[] imagePaths = {"/o11", "/o21", "/o21", "/o11", "/o21", "/o11"};
    public static int coins = 0;
    public static boolean altAssets = false;

    public static byte[][] tileData;
    public static int[][] tileIndex;

    public static int[] cellCounts;

    public static int[] colorTable;

    public static GameObject currentScreen2;
    public static int[][] palette;

    public static int imageWidth;
    public static int imageHeight;
    public static byte[] bitmapBytes;
    public static short[] shortBuf;
    public static String[] labelTexts;

    public static short[] tempShorts = new short[20];
    public static int cacheIndex2 = 0;
    public static byte[][] boardGrid;

    public static int lastKey2;

    private static int[] indexTable2;
    private static byte[] dataBuffer;
    private static byte[] dataBuffer2;

    public static boolean autoPlay;
    public static int screenId;
    public static int defaultColor;

    public static int coins2;

    public static int itemTotal;
    private static SpriteSheet audioPlayer;
    private static Image backBuffer2;
    private static Image bgImage2;

    private static Image enemyImage;

    private static Image iconImage2;
    private static Image arrowImage;
    private static Image doorImage;
    private static Image arrowImage2;
    public static Graphics mainGraphics;

    public static int difficulty;
    public static boolean cursorHidden;
    public static int actionCount;
    private static int anchorY;
    private static int cameraX2;
    private static int cameraY2;
    public static byte[][][] levelData;
    public static int bottomY;

    public static byte byteFlag;

    private static int[] defaultSlots;

    private static boolean dirty2;

    public static int angleIndex;
    public static int enemyCount;

    private static boolean needsRedraw;

    public static int doorCount;

    public static Image backBuffer;

    public static Graphics backGraphics;

    private static InputStream resourceStream;

    private static int[] chunkSizes;
    private static SpriteSheet[] entities;

    public static byte[] dirTable;
    public static int gameMode;
    public static int cardIndex;
    public static int[] levelFlags;

    public static int ammo;

    public static int bonusIndex;

    public static int blinkState2;

    public static int blinkCounter;

    public static int blinkTarget;

    public static boolean cursorVisible;

    public static int animPhase;

    public static byte[] fontMetrics;

    public static byte[] fontHeights;

    public static int coinCount;

    public static int bottomEdge;
    private static short[] commandRing;

    public static int gameMode2;

    public static byte[] saveSlotData;

    public static byte[] columnMap;

    private static String[] cellLabels;
    private static String[] labelTable;
    private static byte[] timeLimits;
    private static byte[] enemyPos;
    public static short[] levelSteps;

    private static byte[] cellNumbers;

    private static int menuMode;

    public static int elapsedFrames;

    // Runs one step of the loading sequence selected by animFrame3.
    private static void processTask() {
        try {
            resetInputState();
            switch (animFrame3) {
            case 1:
                frameCounter3 = frameCounter3 + 1;
                Unit.roundState = 0;

                cursorVisible = false;
                cursorHidden = false;

                if (cardIndex == 6) {
                    cardIndex = randomRange(0, 5);
                }

                if (gameMode2 == 2) {
                    gameMode = 0;
                } else if (gameMode == 3) {
                    // frameCounter3 is incremented before this test, so the first three runs of
                    // step 1 keep mode 0.
                    if (frameCounter3 < 4) {
                        gameMode = 0;
                    } else {
                        gameMode = randomRange(0, 9);
                        // A draw of 1 gives mode 1, multiples of 5 give mode 2, and everything
                        // else gives 0. gameMode is overwritten, so this branch returns only if it
                        // is set to 3 again.
                        gameMode = gameMode == 1 ? 1
                                : ((gameMode % 5 == 0) ? 2 : 0);

                        if (gameMode == 0) {
                            bonusIndex = 0;
                        } else if (gameMode == 1) {
                            bonusIndex = 3;
                        } else {
                            bonusIndex = 4;
                        }
                    }
                }
                // Value 4 means "pick at random", as 6 does for cardIndex and 4 does for ammo. It
                // must be resolved before step 17 indexes cells with bonusIndex.
                if (bonusIndex == 4) {
                    bonusIndex = randomRange(0, 1) == 0 ? 0
                            : randomRange(0, 3);
                }

                shuffleCards();

                if (menuMode == 0) {
                    labelTable[0] = cellLabels[defaultSlots[0]];
                    labelTable[1] = cellLabels[defaultSlots[1]];
                } else {
                    labelTable[0] = cellLabels[cellNumbers[defaultSlots[0]]];
                    labelTable[1] = cellLabels[cellNumbers[defaultSlots[1]]];
                }

                coinCount = randomRange(1, 5);
                // Each mode draws bottomEdge from its own band: mode 0 from 20–30, mode 1 from
                // 0–5, and mode 2 from 6–19.
                bottomEdge = gameMode == 0 ? randomRange(20, 30)
                        : gameMode == 1 ? randomRange(0, 5)
                            : randomRange(6, 19);

                freeAssets();
                shutdownMidi();
                // Cells below 75 in row 0 are kept. Everything from 75 on is released.
                for (int i = 75; i < GameObject.hudObject.sheet.cells[0].length; i++) {
                    GameObject.hudObject.sheet.cells[0][i] = null;
                }
                initParticles();
                angleIndex = GameState.primary.position;
                enemyCount = GameState.secondary.position;
                GameState.secondary.setPosition(enemyCount);
                break;

            case 11:
                loadSheet(cardIndex);
                System.gc();
                Thread.sleep(50);
                break;

            case 7:
                System.gc();
                Thread.sleep(50);
                break;

            case 2:
                System.gc();
                Thread.sleep(50);

                try {
                    Thread.sleep(50);
                } catch (InterruptedException ex1) {
                    ex1.printStackTrace();
                }
                break;

            case 3:
                backBuffer = Image.createImage(256, 336);
                backGraphics = backBuffer.getGraphics();
                break;

            case 10:
                blinkState2 = randomRange(0, 9) < 5 ? -1 : 1;
                blinkTarget = randomRange(40, 60);
                blinkCounter = blinkState2 == -1 ? 2 : blinkTarget;
                break;
            case 5:
                System.gc();
                Thread.sleep(50);

                // Repeat this step up to 20 more times before moving on.
                if (coins <= 20) {
                    // Starting with coins at 0, animFrame3 is stepped back 21 times, once for each
                    // coins value from 0 to 20, before coins returns to 0. coins must be 0 on
                    // first arrival.
                    animFrame3 -= 1;
                    coins = coins + 1;
                } else {
                    coins = 0;
                }
                break;
            case 9:
                if (entities[1] == null) {
                    entities[1] = new SpriteSheet();
                }

                int animInterval = 0;
                // == compares references. It matches because the array entries and this literal
                // are the same interned constant.
                if (musicPaths[cardIndex] == "/o1") {
                    entities[1].type = 20;
                    animInterval = 240;
                } else {
                    entities[1].type = 21;
                    animInterval = 272;
                }
                entities[1].load(altAssets ? imagePaths[cardIndex]
                        : musicPaths[cardIndex]);
                entities[1].scale = dirTable[cardIndex * 3 + 2];

                // 240 / 16 gives 15 and 272 / 16 gives 17.
                chunkSizes[1] = animInterval / 16;
                break;

            case 15:
                if (null == audioPlayer) {
                    audioPlayer = new SpriteSheet();
                }
                audioPlayer.type = 50;
                audioPlayer.load("/m7");

                if (entities[0] == null) {
                    entities[0] = new SpriteSheet();
                }
                entities[0].type = 19;
                entities[0].load("/po");
                // dirTable holds three bytes per card. Entries 1 and 2 supply these two scales.
                entities[0].scale = dirTable[cardIndex * 3 + 1]
                        + (gameMode == 2 ? 6 : 0);

                chunkSizes[0] = 8;
                break;

            case 17:
                commandRing = new short[2580];
                SpriteSheet.sheets[1].clear();

                SpriteSheet.data[77] = SpriteSheet.sheets[2].cells[bonusIndex][0];
                break;

            case 13:
                SpriteSheet.sheets[1].load("/g");
                if (ammo == 4) {
                    ammo = randomRange(0, 3);
                }
                SpriteSheet.sheets[3].load("/g1");
                GameObject.cursor.setAnimationFrame(1, true);
                GameObject.highlight.setAnimationFrame(0, true);
                SpriteSheet.sheets[15].load("/r");

                SpriteSheet.sheets[16].load("/c");
                if (levelFlags[cardIndex] == 1) {
                    SpriteSheet.sheets[12].load("/p3");
                    GameObject.bonusObject.phase = 0;
                    GameObject.bonusObject.duration = 655;
                    GameObject.bonusObject.animation = 0;
                }
                SpriteSheet.sheets[14].load("/t3");
                SpriteSheet.sheets[11].load("/t1");
                for (int i = 0; i < GameObject.count; i++) {
                    // Same type list that linkObjects leaves out. Type 12 counts only when its
                    // sheet was loaded just above.
                    if (GameObject.objects[i].type == 3
                            || GameObject.objects[i].type == 1
                            || GameObject.objects[i].type == 15
                            || GameObject.objects[i].type == 16
                            || (GameObject.objects[i].type == 12 && levelFlags[cardIndex] == 1)
                            || GameObject.objects[i].type == 14) {
                        GameObject.objects[i].setAnimationFrame(GameObject.objects[i].animation, true);
                    }
                }
                break;
            case 19:
                if (gameMode2 == 0
                        || gameMode2 == 3
                        || gameMode2 == 6) {
                    loadImageData("/t");
                    initTables();
                }
                break;
            case 21:
                doorImage = loadImage("/m4", 0);
                break;
            case 23:
                bgImage2 = null;
                bgImage2 = loadImage("/m8", 0);
                enemyImage = loadImage("/m2", 0);
                break;
            case 6:
            case 25:
                break;
            case 27:
                iconImage2 = loadImage("/ma", 0);
                // loadImage sets imageWidth and imageHeight last, so these take the size of "/ma".
                cameraX2 = imageWidth;
                cameraY2 = imageHeight;
                break;
            case 29:
                arrowImage = loadImage("/m3", 0);
                break;
            case 31:
                break;
            case 35:
                arrowImage2 = loadImage("/mb", 0);
                break;
            case 37:
                backBuffer2 = Image.createImage(42, 28);

                mainGraphics = backBuffer2.getGraphics();
                mainGraphics.setClip(0, 0, 42, 28);

                drawGradient(mainGraphics, 0, 0, 42, 28, 0,
                        1846243);
                // The highlight covers the upper 14 of the 28 rows.
                drawHighlight(mainGraphics, 0, 0, 42, 14);
                break;
            case 39:
                if ((elapsedFrames < 1)
                        && difficulty < 1
                        && gameMode2 == 0) {
                    GameState.status = 2;
                    gameMode2 = 6;
                    GameState.frameCount = elapsedFrames;
                }
                // autoPlay overrides the mode 6 chosen just above.
                if (autoPlay) {
                    gameMode2 = 0;
                    setGameState(3);
                } else {
                    setGameState(10);
                }
                // 38 has no case of its own, so a later call at this value runs only the default
                // collection and pause.
                animFrame3 = 38;
                break;
            default:
                System.gc();
                Thread.sleep(50);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void drawLoadingSprite(int state) {
        // The sprite is built and loaded once and then reused while currentScreen2 stays type 18.
        if (null == currentScreen2 || currentScreen2.type != 18) {
            currentScreen2 = new GameObject();
            currentScreen2.type = 18;

            currentScreen2.sheet = new SpriteSheet();
            currentScreen2.sheet.type = 18;
            currentScreen2.sheet.load(getString(547));
        }
        if (state == 0) {
            currentScreen2.setAnimationFrame(1, false);
            currentScreen2.update();
        } else {
            currentScreen2.setAnimationFrame(0, true);
        }

        currentScreen2.sheet.draw(graphics, 120, 130,
                false, false, currentScreen2.frame, state);
    }

    private static Image loadImage(String id, int index)
            throws Exception {
        return loadImage(id, index, false);
    }

    // Reads a paletted image: little-endian size, palettes, then run-length pixel data.
    // With skipRgb set, the pixels are drawn onto a mutable image in horizontal strips.
    private static Image loadImage(String id, int index, boolean skipRgb)
            throws Exception {
        // The leading slash makes the path absolute, so it does not matter which class resolves
        // it.
        DataInputStream in = new DataInputStream(id.getClass()
                .getResourceAsStream(id));
        in.skipBytes(8);
        int w = readUnsignedShortLE(in);
        int h = readUnsignedShortLE(in);
        in.skipBytes(10);
        int chunkH = h;

        if (skipRgb && w * h > 4800) {
            // Strips are capped at 4800 pixels so rgb stays small. With w 240 this gives 20 rows
            // per strip, each drawn onto atlas at the running offset.
            chunkH = 4800 / w;
        }

        int[] rgb = new int[w * chunkH];
        Image atlas = null;

        if (skipRgb) {
            atlas = Image.createImage(w, h);
        }

        int nFrames = in.readUnsignedByte();

        int nColors = in.readUnsignedByte();
        int tmp = nColors - 1;
        int mask = 1;
        int cbits = 0;
        // cbits becomes the number of bits needed for index nColors - 1, and mask becomes (1 <<
        // cbits) - 1. For 16 colours that is cbits 4 and mask 15. For 1 colour it is cbits 0 and
        // mask 0.
        while (tmp != 0) {
            tmp >>= 1;
            mask <<= 1;
            cbits++;
        }

        mask--;

        // In game state 5 the previous palette array is reused rather than reallocated. Its frame
        // and colour sizes must be large enough for this file.
        if (gameState != 5) {
            palette = null;
            palette = new int[nFrames][];
        }

        // Files named like "/cupN" with 13 characters go to slot N - 1, because '1' is 49. Every
        // frame's colours are stored flat at f * nColors + c.
        if (id.length() == 13 && id.substring(1, 4).equals("cup")) {
            int n = id.charAt(4) - 49;
            tileIndex[n] = new int[nFrames * nColors];
            cellCounts[n] = nColors;
        }

        for (int f = 0; f < nFrames; f++) {

            if (gameState != 5) {
                palette[f] = new int[nColors];
            }

            for (int c = 0; c < nColors; c++) {
                int color = readIntLE(in);

                // Fully transparent entries become 0.
                if ((color & 0xff000000) == 0) {
                    color = 0;
                }
                palette[f][c] = color;

                if (id.length() == 13 && id.substring(1, 4).equals("cup")) {
                    tileIndex[id.charAt(4) - 49][f * nColors + c] = color;
                }
            }
        }

        int order = readUnsignedShortLE(in);

        int dataSize = readUnsignedShortLE(in);

        // Tile sheets keep their packed pixel data instead of building an image.
        if (id.length() == 13 && id.substring(1, 4).equals("cup")) {
            int n = id.charAt(4) - 49;
            colorTable[n] = cbits;
            tileData[n] = new byte[dataSize];
            in.readFully(tileData[n]);
            in.close();
            return null;
        }

        int c = 0, count, idx = 0;
        int total = w * h;
        int offset = 0;
        Image tmpSurf;

        if (skipRgb) {
            if (order == 25840) {
                while (idx < total) {
                    count = in.readUnsignedByte() & 0xff;
                    int color = palette[index][count & mask];

                    // Each byte holds a palette index in its low cbits bits and a run length minus
                    // one above them, so the loop runs (count >> cbits) + 1 times. With cbits 4,
                    // byte 0x35 gives colour 5 for 4 pixels.
                    for (int freq = count >> cbits; freq-- >= 0;) {
                        c = idx % rgb.length;
                        rgb[c] = color;
                        idx++;

                        if (c == rgb.length - 1 || idx == total) {
                            tmpSurf = Image.createRGBImage(rgb, w,
                                    chunkH, true);

                            atlas.getGraphics().drawImage(tmpSurf, 0,
                                    offset, 0);

                            offset += chunkH;
                        }
                    }
                }
            }
        } else if (order == 25840) {
            while (idx < total) {
                count = in.readUnsignedByte() & 0xff;
                int color = palette[index][count & mask];

                for (int freq = count >> cbits; freq-- >= 0;) {
                    rgb[idx++] = color;
                }
            }

        } else if (order == 10225) {
            while (idx < total) {
                int color;
                // Format 10225: a byte above 127 is a run of (byte - 128) pixels in the colour of
                // the next byte. Otherwise the byte is one pixel's index. For example, 0x83 0x07
                // gives 3 pixels of colour 7.
                if ((count = in.readUnsignedByte() & 0xff) > 127) {
                    color = in.readUnsignedByte() & 0xff;
                    color = palette[index][color];

                    for (count = count - 128; count-- > 0;) {
                        rgb[idx++] = color;
                    }

                } else {
                    rgb[idx++] = palette[index][count];
                }
            }
        } else if (order == 22258) {

            int color;
            while (idx < total) {
                // Format 22258: a byte above 127 is followed by (byte - 128) literal indices.
                // Otherwise it is a run of that many pixels in the colour of the next byte.
                if ((count = in.readUnsignedByte() & 0xff) > 127) {
                    for (count = count - 128; count-- > 0;) {
                        rgb[idx++] = palette[index][in
                                .readUnsignedByte() & 0xff];
                    }

                } else {
                    color = in.readUnsignedByte() & 0xff;
                    color = palette[index][color];

                    while (count-- > 0) {
                        rgb[idx++] = color;
                    }
                }
            }
        }

        // States 5 and 6 keep the palette after loading. Every other state drops it once the
        // pixels are built.
        if (gameState != 5 && gameState != 6) {
            palette = null;
        }
        in.close();

        imageWidth = w;
        imageHeight = h;

        // If order matched no format, rgb is still all zero, and createRGBImage with alpha turns
        // that into fully transparent pixels.
        if (!skipRgb) {
            atlas = Image.createRGBImage(rgb, w, h, true);
        }

        System.gc();
        return atlas;
    }

    private static void loadStrings() throws Exception {
        DataInputStream in = new DataInputStream("/o".getClass()
                .getResourceAsStream("/o"));

        int offset = in.readUnsignedShort();
        offset *= 4;
        in.skipBytes(offset);

        int totalChunks = in.readUnsignedShort();
        in.skipBytes((totalChunks - 1) * 4);

        int dictSize = in.readInt();

        labelTexts = new String[totalChunks];
        // Each chunk is preceded by a 2-byte length, so only the text bytes remain after
        // subtracting 2 per chunk.
        bitmapBytes = new byte[dictSize - 2 * totalChunks];
        shortBuf = new short[totalChunks + 1];
        shortBuf[0] = 0;

        for (int i = 0; i < totalChunks; i++) {
            short chunkSize = in.readShort();

            if (i == totalChunks - 1) {
                // Offsets are shorts, so the total text size must stay under 32768 bytes. The last
                // end is taken from the size rather than from its own length field.
                shortBuf[i + 1] = (short) (dictSize - 2 * totalChunks);
            } else {
                shortBuf[i + 1] = (short) (shortBuf[i] + chunkSize);
            }

            in.read(bitmapBytes, shortBuf[i], chunkSize);
        }

        in.close();
    }

    // Strings are decoded on demand; a ring of 20 entries decides which one is evicted.
    public static String getString(int idx) {
        try {
            if (labelTexts[idx] != null) {
                return labelTexts[idx];
            }

            // At most 20 decoded strings stay cached. Reusing a ring slot clears the string whose
            // index that slot held.
            cacheIndex2 = ++cacheIndex2 % 20;
            if (tempShorts[cacheIndex2] != -1) {
                labelTexts[tempShorts[cacheIndex2]] = (String) null;
            }

            tempShorts[cacheIndex2] = (short) idx;
            int n = shortBuf[idx + 1] - shortBuf[idx];

            labelTexts[idx] = decodeUtf8(bitmapBytes, shortBuf[idx], n);

            return labelTexts[idx];
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    private static String decodeUtf8(byte[] src, int offset, int len) {

        char[] dst = new char[len];
        int dstLen = 0;

        // Only 1-, 2- and 3-byte sequences are decoded. A bad or truncated sequence returns an
        // empty string instead of a partial one.
        for (int i = offset; i < offset + len;) {
            if ((src[i] & 0x80) == 0) {
                dst[dstLen++] = (char) (src[i++]);

            } else if ((src[i] & 0xE0) == 0xC0
                    && i + 1 < offset + len
                    && (src[i + 1] & 0xC0) == 0x80) {

                dst[dstLen++] = (char) ((src[i] & 0x1f) << 6 | (src[i + 1] & 0x3f));
                i += 2;

            } else if ((src[i] & 0xE0) == 0xE0
                    && i + 2 < offset + len
                    && (src[i + 1] & 0xC0) == 0x80
                    && (src[i + 2] & 0xC0) == 0x80) {

                dst[dstLen++] = (char) ((src[i] & 0xf) << 12
                        | (src[i + 1] & 0x3f) << 6 | (src[i + 2] & 0x3f));
                i += 3;
            } else {
                return "";
            }
        }
        return new String(dst, 0, dstLen);
    }

    private static void initSprite(int index) {
        if (SpriteSheet.sheets == null) {
            SpriteSheet.sheets = new SpriteSheet[20];
        }
        SpriteSheet.sheets[index] = new SpriteSheet();
        SpriteSheet.sheets[index].type = index;
        // Indices 1, 3, 11, 12, 14, 15 and 16 get an empty sheet here. processTask step 13 loads
        // those sheets from fixed paths.
        if ((515 + index == 518) || (515 + index == 516)
                || (515 + index == 530) || (515 + index == 531)
                || (515 + index == 527) || (515 + index == 529)
                || (515 + index == 526)) {
            return;
        }
        SpriteSheet.sheets[index].load(getString(515 + index));
        if (index >= 17) {
            // Sheets 17 to 19 map to font slots 0 to 2. Only slot 2 gets 3 extra pixels, so
            // fontHeights[2] is 3 and the other slots are 0.
            fontMetrics[index - 20 + 3] = (byte) (SpriteSheet.sheets[index].data2[0] + ((index - 20 + 3 == 2) ? 3
                    : 0));
            fontHeights[index - 20 + 3] = (byte) (fontMetrics[index - 20 + 3] - SpriteSheet.sheets[index].data2[0]);
        }
    }

    private static void linkObjects() {
        // For example, fontMetrics[2] of 15 gives bottomY = 15 * 3 + 6 = 51. initSprite(19) must
        // run before this.
        bottomY = fontMetrics[2] * 3 + 6;
        for (int i = 0; i < GameObject.count; i++) {
            GameObject.objects[i].sheet = SpriteSheet.sheets[GameObject.objects[i].type];

            // These six types are the ones whose sheets are loaded in processTask step 13, which
            // sets their frames there. The two type lists must stay in step.
            if (GameObject.objects[i].type != 3
                    && GameObject.objects[i].type != 1
                    && GameObject.objects[i].type != 15
                    && GameObject.objects[i].type != 16
                    && GameObject.objects[i].type != 12
                    && GameObject.objects[i].type != 14) {
                GameObject.objects[i].setAnimationFrame(GameObject.objects[i].animation,
                        true);
            }
        }
    }

    // The data block starts with a table of section offsets.
    private static void readSection(byte[] db, int section) {
        int offSz = 2;
        // db starts with a short count and then one short per section. Offsets are relative to the
        // end of that table, and section 0 starts right at it. With a count of 8, the data begins
        // at byte 18.
        int off = offSz + (readShort(db, 0) * 2);
        if (section != 0) {
            off += readShort(db, offSz + ((section - 1) * 2));
        }

        int n, temp, temp2;
        if (section == 0) {
            // Counts and lengths are read as signed bytes, so each must stay within 0 to 127.
            levelData = new byte[n = db[off++]][][];
            for (int i = 0; i < n; i++) {
                temp2 = db[off++];
                levelData[i] = new byte[temp2][];
                for (int j = 0; j < temp2; j++) {
                    levelData[i][j] = new byte[8];
                    System.arraycopy(db, off, levelData[i][j], 0, 8);
                    off += 8;
                }
            }
        } else if (section == 1) {
            boardGrid = new byte[n = db[off++]][];
            for (int i = 0; i < n; i++) {
                temp = db[off++];
                boardGrid[i] = new byte[temp];
                System.arraycopy(db, off, boardGrid[i], 0, temp);
                off += temp;
            }

        } else if (section >= 2 && section <= 7) {
            byte[] ba = new byte[temp = db[off++]];
            System.arraycopy(db, off, ba, 0, temp);

            if (section == 2) {
                saveSlotData = ba;

            } else if (section == 3) {
                columnMap = ba;

            } else if (section == 4) {
                timeLimits = ba;

            } else if (section == 5) {
                enemyPos = ba;

            } else if (section == 6) {
                dataBuffer = ba;

            } else if (section == 7) {
                dataBuffer2 = ba;
            }
        } else if (section == 8) {
            levelSteps = new short[n = db[off++]];
            for (int i = 0; i < n; i++) {
                levelSteps[i] = readShort(db, off);
                off += 2;
            }
        }
    }

    /**
     * Image headers are little-endian, unlike the DataInputStream readers used in loadStrings. For
     * example, bytes 0x40 0x01 give 320.
     */
    private static int readUnsignedShortLE(DataInputStream in)
            throws Exception {
        int byte1 = in.readByte() & 0xff;
        int byte2 = in.readByte() & 0xff;
        return byte1 | (byte2 << 8);
    }

    private static int readIntLE(DataInputStream in) throws Exception {
        int byte1 = in.readByte() & 0xff;
        int byte2 = in.readByte() & 0xff;
        int byte3 = in.readByte() & 0xff;
        int byte4 = in.readByte() & 0xff;
        return (byte1 | (byte2 << 8) | (byte3 << 16) | (byte4 << 24));
    }

    /**
     * Wraps values from -size up, so -1 becomes size - 1.
     */
    private static int wrap(int value, int size) {

        needsRedraw = true;
        return (value + size) % size;
    }

    private static int adjustWrapped(int minusKey, int plusKey, int value,
            int max, boolean setDirty) {
        if (isKeyPressed(minusKey) || isKeyPressed(plusKey)) {
            // If both keys are down, minusKey wins.
            value += isKeyPressed(minusKey) ? -1 : 1;
            value = wrap(value, max);
            needsRedraw = setDirty ? true : needsRedraw;
        }
        return value;

    }

    // Draws the dialog frame and scrolls the text upwards, restarting when it has passed.
    private static void drawDialog(String txt) {
        graphics.setClip(0, 0, 240, 320);

        if (screenId != 113) {
            if (screenId == 121) {
                fillRectFramed(5, 62, 230, 201,
                        0, true);
                drawSunkenFrame(5, 59, 232, 59);
                GameObject.hudObject.sheet.drawCell(graphics,
                        54, 0, -1, 49,
                        0, 0);

                drawText(graphics, getString(93), 120, 56,
                        2, 2, 0);
            } else {
                drawPanel(5, 83, 230, 180);
            }
        }
        graphics.setClip(5, 93, 230,
                158);
        // setColor uses only the low 24 bits, so this is white.
        graphics.setColor(Integer.MAX_VALUE);

        int n = drawTextBlock(txt, screenId == 121 ? 23 : 120,
                anchorY, 12, screenId == 121 ? 1 : 2, 0, -1,
                false, true);
        anchorY -= actionCount;

        // The clip spans y 93 to 251, so restarting at 267 begins below it. For example, 5 lines
        // restart once anchorY falls under 17.
        if (anchorY + n * 12 < 77) {
            anchorY = 267;
        }
    }
}
