import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * All state except dirty and tickCount is static, so it is shared by every instance of this
 * canvas. Static values survive for as long as the class stays loaded, not just for the life of
 * one canvas.
 */
public final class GameCanvas extends Canvas implements Runnable
{

    public static int pointerX;
    public static int pointerY;
    private static boolean active = true;
    public static long elapsedTime = 0L;
    public static long elapsedTime2 = 0L;
    public static long elapsedTicks;
    public static long lastFrameTime;
    public static long elapsedTime3;
    public static int gameState = 1;
    public static int animFrame3 = 0;
    public static boolean musicOn = true;
    public static GameObject boardView;
    private static Graphics graphics;
    public static boolean animating;
    public static boolean isGameOver;
    public static boolean isLoaded2 = false;
    public static int levelIndex;
    private static SpriteSheet currentScreen;
    public static boolean slot4Enabled;
    public static boolean slot6Enabled;
    public static int cursor;
    private static int frameCounter3 = 0;
    /**
     * Entries 0, 3 and 5 use one name and 1, 2 and 4 use the other. imagePaths and musicSuffixes
     * follow the same split. All six-entry tables here (these paths, sfxSuffixes, musicSuffixes,
     * sfxIds, musicIds, levelFlags) have equal length, so an index valid in one stays valid in the
     * rest only while they are kept the same size.
     */
    public static String musicPaths[] = {
        "/o1", "/o2", "/o2", "/o1", "/o2", "/o1"
    };
    public static String imagePaths[] = {
        "/o11", "/o21", "/o21", "/o11", "/o21", "/o11"
    };
    public static int coins = 0;
    public static boolean altAssets = false;
    public static byte tileData[][];
    public static int tileIndex[][];
    public static int cellCounts[];
    public static int colorTable[];
    public static GameObject currentScreen2;
    public static int palette[][];
    public static int hitCount;
    public static int counter;
    public static byte bitmapBytes[];
    public static short shortBuf[];
    public static String labelTexts[];
    /**
     * Fixed at 20 entries. Nothing in this block resizes it.
     */
    public static short tempShorts[] = new short[20];
    public static int cacheIndex = 0;
    public static byte boardGrid[][];
    /**
     * final fixes only the reference. The 32 entries set at 464 can still be changed in place.
     */
    private static final short keyMap[];
    private static int cursorRow;
    private static int cursorCol;
    public static int lastKey2;
    private static int startCol;
    private static int colLimit;
    private static int indexTable2[];
    private static byte dataBuffer[];
    private static byte dataBuffer2[];
    private static final byte colorTable2[];
    public static boolean autoPlay;
    public static int screenId;
    public static int defaultColor;
    private static boolean canSave;
    private static boolean canLoad;
    private static int phaseIndex;
    private static boolean isDemo;
    private static int animFrame2;
    private static int animTimer;
    public static int coins2;
    public static int itemTotal;
    private static SpriteSheet activeTrack;
    private static Image bgImage;
    private static Image logoImage;
    private static SpriteSheet audioPlayer;
    private static Image buttonImage;
    private static Image iconImage;
    private static Image backBuffer2;
    private static Image bgImage2;
    private static Image enemyImage;
    private static Image iconImage2;
    private static Image arrowImage;
    private static Image doorImage;
    private static Image arrowImage2;
    private static Image arrowImage3;
    private static Image hudImage;
    private static Image cursorImage;
    public static Graphics mainGraphics;
    public static Graphics bufferGfx;
    public static int difficulty;
    public static boolean cursorHidden;
    private static boolean pendingFlag;
    private static int mode;
    public static int highlightIndex2;
    public static int actionCount;
    private static int rotation;
    private static int stepCounter;
    private static int scrollOffset;
    public static final int barColors[];
    public static int keyStates[];
    public static int activeSlot;
    public static byte cellColors[];
    public static byte slotOrder[];
    public static byte slotCounts[];
    public static byte endMarks[];
    public static byte bonusFlags[];
    public static byte cellFlags[];
    public static byte cellOrder[][];
    public static byte cellIndex2[][];
    public static int currentLevel;
    public static Unit activeUnit;
    private static int anchorX;
    private static int anchorY;
    private static int fadeLevel;
    private static boolean gameOver;
    public static String statusText;
    public static int animFrame4;
    private static int cameraX2;
    private static int cameraY2;
    private static int blinkTimer;
    private static int lastTextWidth;
    private static String statusText2;
    private static boolean clipEnabled;
    public static int clipLeft;
    public static int clipRight;
    private static int ammo2;
    private static int hintKey;
    private static boolean hasAmmo;
    public static int listStartY;
    public static String cachedText;
    public static boolean gameLoaded;
    private static boolean isTimedOut;
    public static byte levelData[][][];
    private static int flagBits[];
    public static int animStep2;
    public static int lastTouchY;
    public static int bannerX;
    public static int bottomY;
    public static int menuX;
    public static int bonusOffset;
    public static int polyX[][];
    public static int polyY[][];
    public static byte byteFlag;
    private static int minLight;
    private static int maxLight;
    public static int cursorX;
    public static int cursorY;
    public static int lastSelection;
    public static int frameCounter;
    public static boolean isOnGround;
    public static int airTime;
    public static int animTick;
    private static int blinkCounter2;
    private static int menuIndex;
    public static int boardPos;
    private static int highlightIndex;
    private static int highlightSlot;
    private static int cellIndex;
    private static int dragCount;
    private static int boardIndex;
    private static int activePlayer;
    private static int defaultSlots[];
    public static int lastKey;
    public static boolean isShaking;
    private static StringBuffer textBuffer;
    private static boolean dirty2;
    public static boolean autoPlay2;
    public static int bestScore;
    public static int highScore;
    private static int clearStreak;
    public static int cursorX2;
    public static int cursorY2;
    public static String descriptions[];
    public static boolean fastMode;
    public static boolean inDialog;
    private static int frameSkip;
    public static int angleIndex;
    public static int enemyCount;
    private static boolean needsRedraw;
    private static int itemOrder[];
    public static int arrowOffset;
    public static int itemGap;
    private static int menuBaseY;
    private static int saveX;
    private static int saveY;
    public static int currentTrack;
    public static long elapsedTicks2;
    private static long lastSaveTime;
    public static int bulletCount;
    public static int bombCount;
    public static int lastSecondsElapsed;
    public static int doorCount;
    public static int blinkPhase;
    public static int chestCount;
    private static int fadeSpeed;
    public static boolean isMoving;
    public static boolean isAnimating;
    public static boolean isLevelDone;
    private static int cursorX3;
    private static int cursorY3;
    public static int cameraX;
    public static int cameraY;
    private static int animStart;
    private static int animEnd;
    private static int animSpeed;
    private static boolean cameraSnapPending;
    private static boolean cameraLocked;
    private static GameObject bossSprite;
    private static boolean followTargetSide;
    private static int targetX;
    private static int targetY;
    private static int stepX;
    private static int stepY;
    private static int stepCount;
    private static int startX;
    private static int startY;
    public static boolean cameraStuck;
    public static int cameraDelay;
    public static boolean isVibrateOn;
    public static Image backBuffer;
    public static Graphics backGraphics;
    private static int dirtyMinX;
    private static int dirtyMinY;
    private static int dirtyMaxX;
    private static int dirtyMaxY;
    public static boolean fullRedraw;
    private static String currentFile;
    private static InputStream resourceStream;
    private static int readPos;
    private static short frameCode;
    private static int entryOffsets[];
    private static short colorCode;
    private static short keyStates2[];
    private static int currentSectionIndex;
    private static byte scratchBuf[];
    private static byte imageChunks[][];
    private static byte packHeaders[][];
    private static int chunkSizes[];
    private static SpriteSheet entities[];
    public static byte dirTable[];
    private static final String sfxSuffixes[];
    private static final String musicSuffixes[];
    private static final int sfxIds[];
    private static final int musicIds[];
    public static byte compressedLevels[][];
    public static int currentFrame;
    public static int dataCount;
    public static int bufferSize;
    public static long nextFrameTime;
    public static int mapWidth;
    public static int hudTop;
    public static byte frameDataA[];
    public static byte frameDataB[];
    public static short inShorts[];
    public static short orderB[];
    public static int countA;
    public static int countB;
    public static Image effectImages[];
    public static int frameTimes[];
    public static int frameDurations[];
    public static long nextEventTime;
    public static final short hitboxData[];
    public static int gameMode;
    public static int coinCount2;
    public static int cardIndex;
    public static int levelFlags[];
    public static int ammo;
    public static int bonusIndex;
    public static final short particleX[];
    public static final short particleY[];
    public static final byte particleColor[];
    public static final byte particleSize[];
    public static int frameOffset;
    public static int lastTouch;
    public static final int particleColors[];
    public static boolean particlesActive;
    public static int particleCount;
    public static int particleIndex;
    public static int particleTimer;
    private static int effectCounter;
    public static boolean effectsEnabled;
    public static int effectTable[];
    public static int effectIndex;
    public static boolean isParticleOn;
    private static boolean showHud;
    public static String messageText;
    public static int textMargin;
    public static int textWidth;
    private static int textScroll;
    private static StringBuffer messageBuffer;
    private static int messageLength;
    public static boolean messageVisible;
    public static boolean soundOn;
    private static boolean vibrationOn;
    public static boolean hintsOn;
    private static boolean tutorialOn;
    public static String titleText;
    public static int rectX;
    public static int rectY;
    public static int rectWidth;
    public static int rectHeight;
    public static int menuTop;
    public static int menuBottom;
    public static int menuItemHeight;
    public static int menuItemCount;
    public static int menuSelection;
    public static int menuScroll;
    public static boolean menuWrap;
    public static int boxPadding;
    public static int boxWidth;
    public static int boxHeight;
    public static boolean boxVisible;
    public static int dialogX;
    public static int dialogY;
    public static int dialogWidth;
    public static int dialogHeight;
    public static int dialogLines;
    public static int cacheLimit;
    public static boolean fontLoaded;
    public static boolean fontBold;
    public static final int firstDigitIndex;
    public static final int firstUpperIndex;
    public static final int upperCaseEnd;
    public static int fontHeight;
    public static final byte textColorDefaults[];
    public static byte textColors[];
    public static byte textColorsPrevious[];
    public static boolean textShadow;
    public static int charX;
    public static int charY;
    public static int charSpacing;
    private static short glyphOffsets[];
    public static int lineHeight;
    public static int lineWidth;
    public static int lineCount;
    public static boolean textWrapped;
    private static short glyphData[];
    private static int glyphCount;
    public static boolean firstFrame;
    public static boolean paused;
    private static int timerIndex;
    private static long timers[];
    public static int timerStart;
    public static int timerEnd;
    private static int timerCount;
    public static int scoreValue;
    public static int scoreTarget;
    public static int scoreStep;
    public static int scoreDisplay;
    private static int slotValues[];
    private static long slotTimes[];
    private static byte slotState;
    private static byte slotMode;
    public static int slotColumns;
    public static int slotRows;
    private static final int panelY;
    public static int panelOffset;
    public static int panelScroll;
    public static int panelSelection;
    public static int panelItems[];
    private static boolean randomSeeded;
    private static Random random;
    public static int randomValue;
    public static byte shuffleOrder[];
    public static short playerScores[][];
    private static int scoreIndex;
    private static byte saveBuffer[];
    public static byte loadBuffer[];
    public static int playerTotals[];
    public static byte playerStates[];
    public static byte playerLevels[];
    private static String menuLabels[];
    private static String playerNames[];
    private static String helpLines[];
    public static String playerTitles[];
    public static String playerMessages[][];
    public static String optionLabels[];
    public static byte playerStats[][];
    public static byte mapCells[];
    private static byte playerTypes[];
    private static boolean mapDirty;
    public static int selectedIndex;
    public static SoundEngine soundEngine;
    public static int soundVolume;
    private static byte soundData[];
    private static int idleTimeout;
    private static boolean soundLoaded;
    private static boolean soundPlaying;
    public static final byte tileMap[];
    private static byte pieceShapes[][];
    private static byte pieceColors[];
    private static byte pieceOrder[];
    public static short pieceScores[];
    private static byte pieceStates[];
    private static byte queue[];
    private static short pathCache[][][];
    private static short pathX[];
    private static short pathY[];
    private static short pathCosts[];
    private static byte pathStart;
    private static byte pathEnd;
    private static int pathLength;
    private static int pathIndex;
    private static int pathStep;
    private static int pathTimer;
    private static byte visited[];
    private static int visitCount;
    private static byte searchDepth;
    private static boolean searchDone;
    private static int searchX;
    private static int searchY;
    private static int searchBest;
    private static boolean hintShown;
    private static boolean hintPending;
    private static boolean hintUsed;
    private static int hintIndex;
    private static int hintDelay;
    private static int hintTimer;
    private static int hintCount;
    private static int hintCell;
    private static boolean solving;
    public static int solveX;
    public static int solveY;
    private static int solveMask;
    private static boolean solved;
    public static boolean saveEnabled;
    public static RecordStore recordStore;
    private static byte recordData[];
    private static boolean recordLoaded;
    private static byte records[][];
    private static byte recordBuffer[];
    private static int recordCount;
    public static int recordId;
    private static byte saveData[];
    private static byte saveDataBackup[];
    private static int saveLength;
    private static byte saveHeader[];
    private static int saveVersion;
    public static boolean saveFailed;
    private static boolean saveChecked;
    private static int recordSizes[];
    public static int headerSize;
    private static int loadStep;
    private static boolean loadDone;
    public static boolean loadFailed;
    /**
     * dirty and tickCount are the only per-instance fields. Each new canvas starts with dirty
     * false and tickCount 0.
     */
    public boolean dirty = false;
    public int tickCount;

    /**
     * This runs once, at class initialisation. The initialisers written on the field declarations
     * above run before it, in textual order. Every static final without an initialiser (keyMap,
     * barColors, panelY, the font indices and the others) must be assigned exactly once in this
     * block.
     */
    static
    {
        int tileGroups[][] = {
            {
                4, 5, 0, 10, 1, 52, 56, 60, 69, 53
            }, {
                6, 8, 33, 30, 37, 57, 61, 54, 58, 55
            }
        };
        keyMap = new short[] {
            39, 31, 34, 8, 30, 40, 26, 13, 1, 32,
            42, 23, 0, 24, 3, 38, 4, 12, 25, 41,
            6, 29, 28, 21, 33, 27, 37, 5, 10, 9,
            35, 36
        };
        indexTable2 = new int[4];
        colorTable2 = new byte[] {
            4, 120, 124, 124
        };
        autoPlay = false;
        defaultColor = 101;
        coins2 = 0;
        itemTotal = 0;
        difficulty = 0;
        cursorHidden = false;
        pendingFlag = false;
        mode = 101;
        highlightIndex2 = -1;
        actionCount = 1;
        stepCounter = 0;
        scrollOffset = 0;
        int accentColors[] = {
            0xFFED00, 0x3DD503, 0xA73D3, 0xFF0204
        };
        barColors = new int[] {
            0x192C27, 0, 0xFF0204, 0xFF0600, 0xFFFF00, 0x3DD503
        };
        keyStates = new int[6];
        activeSlot = -1;
        slotCounts = new byte[] {
            3, 3
        };
        endMarks = new byte[] {
            3, 3
        };
        bonusFlags = new byte[6];
        // Only the outer array exists here. Both rows are null until assigned, so code must
        // allocate a row before indexing into it.
        cellOrder = new byte[2][];
        cellIndex2 = new byte[2][];
        // -1 is outside every array's index range. Using it as an index before a real value is
        // stored throws ArrayIndexOutOfBoundsException. The same holds for activeSlot,
        // highlightIndex2, animFrame4 and selectedIndex.
        currentLevel = -1;
        activeUnit = new Unit();
        anchorX = 0;
        anchorY = 0;
        fadeLevel = 0;
        gameOver = false;
        animFrame4 = -1;
        blinkTimer = 0;
        lastTextWidth = 0;
        clipEnabled = false;
        ammo2 = 0;
        listStartY = 0;
        cachedText = null;
        gameLoaded = true;
        isTimedOut = false;
        flagBits = new int[1];
        animStep2 = 0;
        lastTouchY = 0;
        bannerX = 0;
        menuX = 0;
        bonusOffset = -40;
        polyX = new int[3][6];
        polyY = new int[3][6];
        byteFlag = 0;
        // minLight starts below maxLight, 128 against 222, leaving a span of 94.
        minLight = 128;
        maxLight = 222;
        cursorX = 0;
        cursorY = 0;
        lastSelection = 5;
        animTick = 0;
        boardPos = 0;
        boardIndex = 1;
        activePlayer = 0;
        defaultSlots = new int[2];
        int columnX[] = {
            70, 120, 170
        };
        System.currentTimeMillis();
        new StringBuffer("");
        StringBuffer lineBuffers[] = {
            new StringBuffer(""), new StringBuffer(""), new StringBuffer("")
        };
        textBuffer = new StringBuffer();
        dirty2 = false;
        autoPlay2 = false;
        bestScore = 0;
        clearStreak = 2;
        cursorX2 = 5;
        cursorY2 = 5;
        descriptions = new String[2];
        fastMode = false;
        inDialog = false;
        frameSkip = 0;
        angleIndex = 0;
        enemyCount = 0;
        needsRedraw = true;
        arrowOffset = 22;
        itemGap = 10;
        menuBaseY = 60;
        saveX = -4;
        saveY = 8;
        // imageChunks and packHeaders start with two null rows. chunkSizes and entities also have
        // two slots, and the entities slots stay null until filled.
        imageChunks = new byte[2][];
        packHeaders = new byte[2][];
        chunkSizes = new int[2];
        entities = new SpriteSheet[2];
        // 18 entries, each between 0 and 5.
        dirTable = new byte[] {
            2, 0, 0, 0, 1, 0, 1, 4, 1, 2,
            3, 1, 2, 2, 2, 1, 5, 2
        };
        sfxSuffixes = new String[] {
            "/2", "/2", "/2", "/2", "/2", "/2"
        };
        musicSuffixes = new String[] {
            "/1", "/3", "/3", "/1", "/3", "/1"
        };
        sfxIds = new int[] {
            0, 0, 0, 0, 0, 0
        };
        musicIds = new int[] {
            0, 0, 0, 0, 0, 0
        };
        // Eight null rows. Each level's bytes must be stored before that row is read.
        compressedLevels = new byte[8][];
        currentFrame = 0;
        dataCount = 0;
        bufferSize = 8;
        nextFrameTime = 0L;
        // frameDataA, frameDataB, inShorts and orderB share a fixed capacity of 1400. Nothing in
        // this block grows them, so anything written past index 1399 throws.
        frameDataA = new byte[1400];
        frameDataB = new byte[1400];
        inShorts = new short[1400];
        orderB = new short[1400];
        nextEventTime = 0L;
        // This holds 68 values, an even count. Several exceed 255, which is why the table is short
        // rather than byte. All of them fit well inside the short range.
        hitboxData = new short[] {
            880, 325, 912, 309, 928, 309, 799, 929, 829, 961,
            847, 963, 895, 979, 960, 997, 973, 1010, 1007, 1010,
            1232, 994, 2418, 307, 2449, 306, 2543, 338, 2641, 369,
            2691, 386, 2722, 419, 2737, 514, 2703, 515, 1682, 50,
            1727, 66, 1778, 82, 1873, 114, 1922, 130, 1938, 146,
            29, 595, 96, 690, 111, 722, 143, 722, 175, 738,
            192, 738, 255, 771, 289, 771, 336, 786
        };
        gameMode = 0;
        coinCount2 = 2;
        cardIndex = 6;
        levelFlags = new int[] {
            1, 1, 1, 1, 1, 1
        };
        ammo = 4;
        bonusIndex = 4;
        // particleX, particleY, particleColor, particleSize and particleColors all have 60 slots.
        // Keep their lengths equal if one changes, so one index fits all five.
        particleX = new short[60];
        particleY = new short[60];
        particleColor = new byte[60];
        particleSize = new byte[60];
        particleColors = new int[60];
        effectTable = new int[40];
        isParticleOn = false;
        showHud = true;
        messageText = null;
        textMargin = 6;
        textWidth = 290;
        textScroll = 0;
        messageBuffer = new StringBuffer();
        messageLength = 0;
        messageVisible = false;
        soundOn = true;
        vibrationOn = true;
        hintsOn = true;
        tutorialOn = true;
        titleText = null;
        int itemOffsets[] = {
            10, 91, 7, 109, 15, 46, 69, 7, 235, 10,
            70, 18, 109, 109, 71, 109, 71, 12, 70, 0,
            72, 6, 43, 94, 33, 71, 7, 91, 8, 71,
            69, 70, 110, 73
        };
        menuScroll = 0;
        menuWrap = true;
        boxPadding = 4;
        boxWidth = 280;
        boxVisible = false;
        // 67584 is 66 × 1024.
        cacheLimit = 67584;
        // positions of '0', 'A' and just past 'Z' in the font's character set
        firstDigitIndex = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789,.;:!?+-/>\"'%#*=\u00a9@\u00c0\u00c1\u00c2\u00c3\u00c4\u00c5\u00c6\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc\u00e0\u00e1\u00e2\u00e3\u00e4\u00e6\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc\u00a1\u00bf\u00df\u06ff\u011e\u0130\u015e\u011f\u0131\u015f\u0104\u0106\u0118\u0141\u0143\u015a\u0179\u017b\u0105\u0107\u0119\u0142\u0144\u015b\u017a\u017c\u010c\u010e\u011a\u0147\u0158\u0160\u0164\u016e\u00dd\u017d\u010d\u010f\u011b\u0148\u0159\u0161\u0165\u016f\u00fd\u017e&"
                .indexOf(48);
        // 'A' is the first character of the set, so this is 0. There are 26 capitals and 26
        // lowercase letters ahead of the digits, so firstDigitIndex above comes to 52. Each lookup
        // repeats the same literal, so an edit to one copy must be made to every copy or the
        // indices will disagree. A character missing from the set makes indexOf return -1.
        firstUpperIndex = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789,.;:!?+-/>\"'%#*=\u00a9@\u00c0\u00c1\u00c2\u00c3\u00c4\u00c5\u00c6\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc\u00e0\u00e1\u00e2\u00e3\u00e4\u00e6\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc\u00a1\u00bf\u00df\u06ff\u011e\u0130\u015e\u011f\u0131\u015f\u0104\u0106\u0118\u0141\u0143\u015a\u0179\u017b\u0105\u0107\u0119\u0142\u0144\u015b\u017a\u017c\u010c\u010e\u011a\u0147\u0158\u0160\u0164\u016e\u00dd\u017d\u010d\u010f\u011b\u0148\u0159\u0161\u0165\u016f\u00fd\u017e&"
                .indexOf(65);
        // This is one past 'Z', so 26. The capital range is the half-open span [firstUpperIndex,
        // upperCaseEnd), which is 0 to 25 inclusive. If 'Z' were missing, indexOf would return -1
        // and this would become 0, an empty range.
        upperCaseEnd = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789,.;:!?+-/>\"'%#*=\u00a9@\u00c0\u00c1\u00c2\u00c3\u00c4\u00c5\u00c6\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc\u00e0\u00e1\u00e2\u00e3\u00e4\u00e6\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc\u00a1\u00bf\u00df\u06ff\u011e\u0130\u015e\u011f\u0131\u015f\u0104\u0106\u0118\u0141\u0143\u015a\u0179\u017b\u0105\u0107\u0119\u0142\u0144\u015b\u017a\u017c\u010c\u010e\u011a\u0147\u0158\u0160\u0164\u016e\u00dd\u017d\u010d\u010f\u011b\u0148\u0159\u0161\u0165\u016f\u00fd\u017e&"
                .indexOf(90) + 1;
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789,.;:!?+-/>\"'%#*=\u00a9@\u00c0\u00c1\u00c2\u00c3\u00c4\u00c5\u00c6\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc\u00e0\u00e1\u00e2\u00e3\u00e4\u00e6\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc\u00a1\u00bf\u00df\u06ff\u011e\u0130\u015e\u011f\u0131\u015f\u0104\u0106\u0118\u0141\u0143\u015a\u0179\u017b\u0105\u0107\u0119\u0142\u0144\u015b\u017a\u017c\u010c\u010e\u011a\u0147\u0158\u0160\u0164\u016e\u00dd\u017d\u010d\u010f\u011b\u0148\u0159\u0161\u0165\u016f\u00fd\u017e&"
                .length();
        // Three entries, matching textColors and textColorsPrevious. As a byte, -1 is stored as
        // 0xFF, and it reads as 255 only when masked with 0xFF.
        textColorDefaults = new byte[] {
            -1, 0, 0
        };
        textColors = new byte[3];
        textColorsPrevious = new byte[3];
        textShadow = false;
        glyphData = new short[228];
        firstFrame = true;
        timerIndex = 0;
        // timers has 18 slots, and timerIndex starts at 0.
        timers = new long[18];
        timerStart = 0;
        timerEnd = 0;
        timerCount = 0;
        slotValues = new int[6];
        slotTimes = new long[6];
        slotColumns = 4;
        // panelY is final and is computed from itemGap, which line 560 sets to 10, so panelY is
        // 184. Moving this line above 560 would silently give 174, because itemGap would still be
        // 0.
        panelY = 174 + itemGap;
        panelOffset = 0;
        panelScroll = 0;
        panelSelection = 0;
        panelItems = new int[44];
        // Without an explicit seed, Random is seeded differently on each run, so sequences from it
        // differ between runs.
        random = new Random();
        randomValue = 0;
        // Unlike cellOrder, both rows are allocated here, as 12 shorts each, all starting at 0.
        playerScores = new short[2][12];
        // saveBuffer is 600 bytes, while saveData is 309.
        saveBuffer = new byte[600];
        playerTotals = new int[2];
        playerNames = new String[2];
        playerTitles = new String[2];
        playerMessages = new String[2][16];
        optionLabels = new String[11];
        playerStats = new byte[2][8];
        // mapCells has 416 entries and tileMap has 693.
        mapCells = new byte[416];
        playerTypes = new byte[2];
        selectedIndex = -1;
        // This stays null until assigned elsewhere, so uses must check for null first.
        soundEngine = null;
        idleTimeout = 300000;
        tileMap = new byte[693];
        // pieceShapes has 32 rows of 8, and pieceColors and pieceStates also have 32 entries. An
        // index valid for one is valid for all three.
        pieceShapes = new byte[32][8];
        pieceColors = new byte[32];
        pieceStates = new byte[32];
        queue = new byte[10];
        // pathX and pathY both have 16 entries, while pathCosts has only 11, so a path index is
        // not automatically valid for pathCosts.
        pathX = new short[16];
        pathY = new short[16];
        pathCosts = new short[11];
        pathLength = 0;
        pathIndex = 0;
        pathStep = 0;
        pathTimer = 0;
        // visited has 64 entries, with visitCount starting at 0.
        visited = new byte[64];
        visitCount = 0;
        searchDepth = 0;
        searchX = 0;
        searchY = 0;
        searchBest = 0;
        hintShown = false;
        hintPending = false;
        hintUsed = false;
        hintIndex = 0;
        hintDelay = 6;
        hintTimer = 0;
        hintCount = 0;
        // 511 is 0x1FF, the low nine bits set.
        solveMask = 511;
        solved = false;
        saveEnabled = true;
        // Null until a store is opened. Every RecordStore call needs an open store.
        recordStore = null;
        recordCount = 0;
        recordId = 0;
        // saveDataBackup has the same 309-byte length. A copy between the two fits only while the
        // lengths match.
        saveData = new byte[309];
        saveDataBackup = new byte[309];
        saveLength = 0;
        saveHeader = new byte[10];
        // Five entries summing to 134.
        recordSizes = new int[] {
            1, 64, 64, 4, 1
        };
        headerSize = 177;
    }
}
