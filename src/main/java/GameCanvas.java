import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.lcdui.Displayable;
import java.io.DataInputStream;
import javax.microedition.midlet.MIDlet;

/**
 * All state except dirty is static, so it is shared by every instance of this
 * canvas. Static values survive for as long as the class stays loaded, not just for the life of
 * one canvas.
 *
 * Full-screen canvas whose run loop repaints about every 90 ms. All game state is static, paint
 * dispatches on gameState, and animFrame3 counts frames within a state.
 *
 * All game and screen state is static and shared. paintScreen draws whichever screen screenId
 * selects and reads that screen's keys in the same pass.
 *
 * Draws tile layers revealed cell by cell from packed levels, plus snow, star and streak particle
 * effects. All state is static.
 *
 * GameCanvas — главный класс игры: отрисовка, обработка ввода и общее состояние.
 *
 * All game state lives in static fields. The tournament methods below index cellScores rows up to
 * byte 7 and choiceTable up to byte 63.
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
    public static final byte[] charSpacing;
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
    public static String menuLabels[][];
    private static String playerNames[];
    private static String helpLines[];
    public static String playerTitles[];
    public static String playerMessages[][];
    public static String optionLabels[];
    public static byte playerStats[];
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
    private static int recordSizes[];
    public static int headerSize;
    private static int loadStep;
    private static boolean loadDone;
    public static boolean loadFailed;
    /**
     * dirty is the only per-instance field. Each new canvas starts with dirty false.
     */
    public boolean dirty = false;
    public static int tickCount;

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
        tacticLevel = 2;
        attackWeight = 5;
        defenceWeight = 5;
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
        // the letter spacing of the three fonts
        charSpacing = textColorDefaults;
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
        menuLabels = new String[2][16];
        optionLabels = new String[11];
        shapeTable = new byte[2][8];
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

    /**
     * Cleared only by shutdown, after which run ends and destroys the MIDlet.
     */
    private static boolean running = true;
    public static long gameTicks = 0L;
    public static long frameCount = 0L;
    public static long frameDelta;
    public static long lastPaintTime;
    /**
     * Starts at 1 so the first paint enters the loading sequence.
     */
    public static boolean firstRun = true;
    public static GameObject loaderObject;
    public static boolean worldPass;
    public static boolean painting;
    public static int modeValue;
    public static byte[][] layerData;
    public static int[][] palettes;
    public static int selection = 0;
    public static byte[][] frameData;
    private static int[] intBuffer;
    private static byte[] byteBuffer;
    public static int extraCount;
    private static SpriteSheet splashSheet;
    private static SpriteSheet overlaySheet;
    public static Graphics overlayGraphics;
    public static byte[] primaryMap;
    public static byte[] maskMap;
    public static byte[] secondaryMap;
    public static byte[][][] introData;
    private static int[] randomPicks;
    public static boolean resumed;
    public static int viewZ;
    private static byte[][] sectionData;
    private static byte[][] sectionCache;
    public static int gridCols;
    public static int gridRows;
    public static int effectMode;
    public static int hudRows;
    public static int hudCols;
    public static int hudOffset;
    public static int blinkState2;
    public static String inputText;
    public static int cursorLimit;
    public static boolean showOverlay;
    private static boolean minimapVisible;
    public static String dialogText;
    public static int colorSecondary;
    public static int buyIndex;
    public static int dialogH;
    public static int bottomX;
    public static int animFrame;
    public static int achievementCount;
    public static byte[] fontMetrics;
    public static byte[] fontHeights;
    private static short[] charTable;
    public static int bitmapIndex;
    public static int heldKeys;
    public static int playMode;
    public static byte[] dataBlock;
    private static boolean soundEnabled;
    public static SoundEngine musicPlayer;
    public static int hudStyle;
    public static boolean cheatActive;
    private static boolean debugMenuOpen;
    public static boolean suspended;

    public GameCanvas() {
        setup();
        this.setFullScreenMode(true);
    }

    /**
     * Maps fixed-point world coordinates (8 fractional bits) into projected coordinates, writing
     * the shared pointerX/pointerY, so read both before the next call. Each product is shifted right
     * by 8, then the sum (minus z, the height) by another 8. For example x=65536, y=0, z=0 gives
     * pointerX 1392+384=1776 and pointerY 560-128=432. The shifts are arithmetic, so negative sums
     * round down rather than toward zero.
     */
    public static void worldToScreen(int x, int y, int z) {
        pointerX = 1392 + ((y * 420 >> 8) + (x * 384 >> 8) >> 8);
        pointerY = 560 + ((y * 140 >> 8) + (x * -128 >> 8) - z >> 8);
    }

    /**
     * Inverse of worldToScreen for z = 0. 107520 is the determinant 384*140 + 420*128 of the
     * forward matrix. The shift is by 8 rather than 16, so results come back in world units
     * divided by 256: (1776, 432) gives (256, 0), not (65536, 0). Integer division truncates
     * toward zero.
     */
    public static void screenToWorld(int x, int y) {
        pointerX = ((y - 560) * 420 - (x - 1392) * 140 << 8) / -107520;
        pointerY = ((x - 1392) * -128 - (y - 560) * 384 << 8) / -107520;
    }

    public final void run() {
        while(running) {
            if(inBackground) {
                // While suspended, the loop spins on yield without painting or counting frames.
                Thread.yield();
            } else {
                // (frameCount & 0x1e) is zero when frameCount mod 32 is 0 or 1. A collection
                // therefore runs on two consecutive frames out of every 32, and never in state 4.
                if((frameCount & 0x1eL) == 0L && gameState != 4) {
                    System.gc();
                }

                Thread.yield();
                long now = System.currentTimeMillis();
                // If the clock went backwards, lastFrameTime is clamped to now. Elapsed time is
                // then 0 and the sleep is a full 90 ms rather than longer.
                lastFrameTime = Math.min(lastFrameTime, now);

                try {
                    // Aims for one frame per 90 ms, measured from the end of the previous sleep.
                    // If repainting took 30 ms, this sleeps 60 ms. The sleep is at least 1 ms even
                    // when a frame overruns, so other threads still get time. Interruptions are
                    // ignored.
                    Thread.sleep(Math.max(1L, 90L - (now - lastFrameTime)));
                } catch (Exception e) {
                }

                lastFrameTime = System.currentTimeMillis();
                this.repaint();
                // serviceRepaints blocks until the pending paint has run, so repaints never queue
                // up behind the timer.
                this.serviceRepaints();
                ++frameCount;
            }
        }

        // Reached only after shutdown clears running; the MIDlet is then destroyed from this
        // thread.
        GameMIDlet.instance.destroyApp(true);
        GameMIDlet.instance = null;
    }

    /**
     * Frees assets, releases every sheet and stops the music, pausing 100 ms after each
     * collection. Any exception abandons the rest of the cleanup, but running is still cleared so
     * run exits.
     */
    private static void shutdown() {
        try {
            freeAssets();
            if(currentScreen != null) {
                currentScreen.release();
            }
            currentScreen = null;
            System.gc();
            Thread.sleep(100L);

            for(int i = 0; i < SpriteSheet.sheets.length; ++i) {
                if(SpriteSheet.sheets[i] != null) {
                    SpriteSheet.sheets[i].release();
                }
                SpriteSheet.sheets[i] = null;
            }

            System.gc();
            Thread.sleep(100L);
            stopMidi();
            if(musicPlayer != null) {
                SoundEngine.clearPlayer();
                musicPlayer.stopThread();
            }
        } catch (Exception e) {
        }

        running = false;
    }

    /**
     * Every state change restarts animFrame3 at 0. The loading and unloading steps, the 36-frame
     * text screen and the blinking prompts all count from it.
     */
    public static void setGameState(int state) {
        gameState = state;
        animFrame3 = 0;
        if(state == 6) {
            for(int i = 0; i < 1; ++i) {
                int pick;
                while((pick = randomRange(0, 4)) == 13) {
                }

                randomPicks[0] = pick;
            }
        }

    }

    /**
     * Always clears a fixed 240x320 area, whatever the real canvas size.
     */
    private static final void clearScreen(int color) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(color);
        graphics.fillRect(0, 0, 240, 320);
    }

    /**
     * A canvas wider than tall counts as landscape: paint then shows only a message and hideNotify
     * is called. Returning to portrait calls showNotify.
     */
    public final void sizeChanged(int w, int h) {
        if(w > h) {
            isLoaded2 = true;
            this.hideNotify();
        } else {
            isLoaded2 = false;
            this.showNotify();
        }

    }

    /**
     * Each call handles one frame of the current gameState; in landscape only a message is shown.
     * painting guards against reentry: a nested call does nothing. Every early return must clear
     * painting, or all later frames are skipped.
     */
    public final void paint(Graphics gfx) {
        if(isLoaded2) {
            graphics = gfx;
            graphics.setClip(0, 0, ((Displayable)this).getWidth(), ((Displayable)this).getHeight());
            graphics.setColor(0);
            graphics.fillRect(0, 0, ((Displayable)this).getWidth(), ((Displayable)this).getHeight());
            graphics.setColor(255, 255, 255);
            if(bitmapBytes != null) {
                // Anchor 17 is HCENTER|TOP, and the two lines sit 20 pixels apart. When
                // bitmapBytes is null, fixed English text replaces the getString lookups.
                graphics.drawString(getString(513), ((Displayable)this).getWidth() >> 1, (((Displayable)this).getHeight() >> 1) - 20, 17);
                graphics.drawString(getString(514), ((Displayable)this).getWidth() >> 1, ((Displayable)this).getHeight() >> 1, 17);
            } else {
                graphics.drawString("The game is not supported in", ((Displayable)this).getWidth() >> 1, (((Displayable)this).getHeight() >> 1) - 20, 17);
                graphics.drawString("Landscape mode.", ((Displayable)this).getWidth() >> 1, ((Displayable)this).getHeight() >> 1, 17);
            }
        } else {
            long now;
            if(!painting) {
                painting = true;
                // Time since the last paint, capped at 250 ms. A long load step or stall therefore
                // advances GameObject by at most a quarter second.
                frameDelta = (now = System.currentTimeMillis()) - lastPaintTime;
                if(frameDelta > 250L) {
                    frameDelta = 250L;
                }

                lastPaintTime = now;
                GameObject.advance((int)frameDelta);
                // The helper methods draw through the static graphics field, so it is refreshed
                // here before any of them run, as in the landscape branch.
                graphics = gfx;
                updateKeyEdges();
                switch(gameState) {
                    case 1:
                        clearScreen(0);
                        // Frame 0 of this state loads the backdrop and loader animation, ignoring
                        // failures. From frame 1 on, each frame draws them and runs one loadStep.
                        if(animFrame3 == 0) {
                            try {
                                bgImage = Image.createImage("/l1");
                                loaderObject = GameObject.create();
                                loaderObject.sprite.load("/ml");
                                loaderObject.setAnimation(0, true);
                                System.gc();
                            } catch (Exception e) {
                            }
                        } else {
                            // Anchor 3 is HCENTER|VCENTER, centring the image on the 240x320
                            // screen.
                            graphics.drawImage(bgImage, 120, 160, 3);
                            loaderObject.update();
                            loaderObject.sprite.drawFlipped(graphics, 210, 290, false, false, loaderObject.frame, 0);
                            loadStep();
                        }
                        break;
                    case 2:
                        paintScreen();
                        break;
                    case 3:
                        startNewGame();
                        setGameState(4);
                        clearScreen(0);
                        break;
                    case 4:
                        ++elapsedTime;
                        if(cheatActive) {
                            drawDebugMenu();
                            if(debugMenuOpen) {
                                break;
                            }
                        }

                        if(gameMode2 == 6) {
                            if(isKeyPressed(4096)) {
                                GameState.paused = false;
                                // At difficulty 2 or above, the view is reset, the game pauses and
                                // paint returns at once. painting is cleared by hand because the
                                // end of paint is skipped.
                                if(difficulty >= 2) {
                                    resetView();
                                    defaultColor = 131;
                                    GameState.paused = true;
                                    painting = false;
                                    return;
                                }

                                gameMode2 = 0;
                                setGameState(3);
                            }
                        } else if(isKeyPressed(8192) && GameState.state != 11 && GameState.state != 12 && GameState.state != 13 && GameState.state != 16 && GameState.state != 9 && (GameState.state != 1 || GameState.subState != 0) && GameState.subState != 1) {
                            try {
                                stopMidi();
                            } catch (Exception e) {
                            }

                            setGameState(2);
                            changeState(3);
                            fastMode = true;
                            inDialog = false;
                        }

                        if(gameMode2 == 6 && !GameState.paused && isKeyPressed(8192) && GameState.state == 0) {
                            GameState.paused = true;
                            // -8193 is ~8192, so only the 8192 bit of bitmapIndex is cleared.
                            bitmapIndex &= -8193;
                        }

                        if(!GameState.paused && gameMode2 == 6 && (GameState.state == 0 || GameState.state == 2 && GameState.subState == 5 || GameState.state == 1 || GameState.state == 10)) {
                            GameState.updateTraining();
                            // Once the match has ended (state 5), this frame ends without drawing
                            // and without advancing animFrame3, and painting must be cleared by
                            // hand.
                            if(gameState == 5) {
                                painting = false;
                                return;
                            }
                        }

                        if(GameState.paused && gameState != 5) {
                            // Unpauses on key 8192 once gameTicks passes GameState.timeout, except
                            // for menus 413 and 402. In playMode 6 those two close on that key
                            // with no timeout. startTime restarts from gameTicks.
                            if(elapsedTime > GameState.timeout && isKeyPressed(8192) && GameState.messageId != 413 && GameState.messageId != 402 || isKeyPressed(8192) && gameMode2 == 6 && (GameState.messageId == 413 || GameState.messageId == 402)) {
                                GameState.paused = false;
                                GameState.startTime = elapsedTime;
                                resetInputState();
                            }

                            // While paused, the world is drawn but not updated, and worldPass
                            // stays false.
                            drawMapAt(cameraX, cameraY);
                            drawEffects();
                            renderWorld();
                            if(gameMode == 1) {
                                updateStars();
                            } else if(gameMode == 2) {
                                drawStreaks();
                            }

                            drawInfoBox();
                        } else {
                            updateTimer();
                            updateGame();
                            updateCamera(false);
                            drawMapAt(cameraX, cameraY);
                            // worldPass is true only while effects and world are drawn after an
                            // update.
                            worldPass = true;
                            drawEffects();
                            renderWorld();
                            worldPass = false;
                            if(autoSave && currentTrack != 99 && (GameState.state == 0 && gameMode2 != 5 || GameState.state <= 7 && GameState.state > 0 || GameState.state == 8 && GameState.subState == 9) && gameMode2 != 2 && gameMode2 != 6) {
                                drawMinimap();
                            }

                            if((GameState.state == 0 || GameState.state == 1 || GameState.state == 2 || GameState.subState > 5 || GameState.score >= 10010) && (GameState.subState != 0 || Unit.selected == null || Unit.selected.team.side == GameState.currentTeam)) {
                                GameObject.backLayer.draw(graphics, cameraX, cameraY, Unit.selectionImage);
                                if(hasSpecial2 && GameState.state != 8 && GameState.state != 5) {
                                    GameObject.frontLayer.draw(graphics, cameraX, cameraY, GameState.mapData);
                                }
                            }

                            updateMenuFrame();
                            drawProgressBar();
                            drawTransition();
                            drawPendingCursor();
                        }
                        break;
                    case 5:
                        unloadStep();
                        drawTitleScreen();
                        break;
                    case 6:
                        processTask();
                        drawInfoScreen();
                        break;
                    default:
                        break;
                    case 8:
                        splashSheet.frame = 0;
                        splashSheet.drawFrame(graphics, 0, 0, 0, 0, 0, 0);
                        graphics.setClip(0, 0, 240, 320);
                        // 7368816 is 0x707070, a grey band behind the prompt.
                        graphics.setColor(7368816);
                        graphics.fillRect(0, 320 - fontMetrics[2] - 20 + fontHeights[2] - 1, 240, 14);
                        int col = 0;
                        int row = 0;
                        // Blinks the prompt: shown for 5 of every 10 frames, about 450 ms on and
                        // 450 ms off at 90 ms per frame.
                        if(animFrame3 % 10 < 5) {
                            drawText(graphics, GameCanvas.getString(345), 120, 293, 2, 2, 0);
                        }

                        // Key 256 leaves the splash. Its frame images are dropped before the sheet
                        // is released.
                        if(isKeyPressed(256)) {
                            setGameState(2);
                            changeState(defaultColor);

                            for(int i = 0; i < splashSheet.frames[0].length; ++i) {
                                splashSheet.frames[0][i] = null;
                            }

                            splashSheet.frames[0] = null;
                            splashSheet.release();
                            splashSheet = null;
                            resetInputState();
                        }
                        break;
                    case 9:
                        if(needsRedraw) {
                            if(fastMode) {
                                // setColor ignores the top byte, so 2147483647 (0x7FFFFFFF) clears
                                // to white.
                                clearScreen(2147483647);
                            } else {
                                clearScreen(5133);
                            }
                        }

                        drawOptionsMenu2();
                        if(isKeyPressed(17)) {
                            // Toggles between entries 0 and 1; choosing entry 0 enables sound.
                            menuIndex = 1 - menuIndex;
                            needsRedraw = true;
                        }

                        // 8448 is 8192|256, so either key confirms.
                        if(isKeyPressed(8448)) {
                            audioEnabled = menuIndex == 0;
                            setGameState(8);
                            playTrack(10);
                            firstRun = false;
                        }
                        break;
                    case 10:
                        if(isKeyPressed(256)) {
                            introData = (byte[][][])null;
                            setGameState(3);
                            System.currentTimeMillis();
                        }

                        drawInfoScreen();
                        if(animFrame3 % 10 < 5) {
                            drawText(graphics, GameCanvas.getString(345), 120, 299, 2, 2, 0);
                        }
                        break;
                    case 11:
                        clearScreen(0);
                        // The two lines stay for frames 0 to 36, about 3.3 s at 90 ms per frame,
                        // then state 9 opens.
                        if(animFrame3 <= 36) {
                            drawTextLine(GameCanvas.getString(487), 120, 140, 9, 1, 2, 0, -1);
                            drawTextLine(GameCanvas.getString(489), 120, 220, 9, 1, 2, 0, -1);
                        } else if(animFrame3 > 36) {
                            setGameState(9);
                        }
                }

                if(gameState == 3) {
                    clearScreen(0);
                }

                ++animFrame3;
                ++startupFrames;
                ++tickCount;
                // fastMode adds one tick per frame to all 11 units of both teams. Both teams must
                // hold 11 non-null units.
                if(fastMode) {
                    for(int i = 0; i < 11; ++i) {
                        GameState.teamA.units[i].ticks += 1L;
                        GameState.teamB.units[i].ticks += 1L;
                    }
                }

                painting = false;
            }
        }
    }

    /**
     * Runs one loading step per frame, indexed by animFrame3 (1 to 37). Unlisted steps only
     * collect garbage and sleep 50 ms. An exception is printed and that step is not retried;
     * loading carries on with the next step.
     */
    private static void loadStep() {
        try {
            switch(animFrame3) {
                case 1:
                    loadStrings();
                    break;
                case 2:
                    break;
                case 3:
                    slot4Enabled = Device.hasTouch();
                    slot6Enabled = Device.hasKeyboard();
                    break;
                case 5:
                    GameObject.resetAll();
                    break;
                case 7:
                    if(gameLoaded) {
                        startMusicPlayer();
                        paintScreen();
                        renderWorld();
                        GameState.refresh();
                    }

                    System.gc();

                    try {
                        Thread.sleep(50L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // Step 7 repeats by undoing paint's increment, loading one sprite per frame
                    // for levelIndex 0 to 19 (20 frames). After that animFrame3 is set to 27. With
                    // paint's increment the next step is 28, so steps 8 to 26 never run.
                    if(levelIndex < 20) {
                        --animFrame3;
                        initSprite(levelIndex++);
                        return;
                    }

                    linkObjects();
                    levelIndex = 0;
                    animFrame3 = 27;
                    break;
                case 29:
                    byte[] buffer = new byte[900];
                    readResource("/a", buffer);
                    readSection(buffer, 2);
                    readSection(buffer, 3);
                    readSection(buffer, 4);
                    readSection(buffer, 5);
                    readSection(buffer, 6);
                    readSection(buffer, 7);
                    readSection(buffer, 8);
                    // Both maps are 32-entry identity tables, so indices i and i+16 both map to i.
                    // Every maskMap entry is -1. All three are filled before applyColorMaps runs.
                    primaryMap = new byte[32];
                    secondaryMap = new byte[32];
                    maskMap = new byte[12];

                    byte index;
                    for(index = 0; index < 16; ++index) {
                        primaryMap[index + 16] = index;
                        secondaryMap[index + 16] = index;
                        secondaryMap[index] = index;
                        primaryMap[index] = index;
                    }

                    for(index = 0; index < 6; ++index) {
                        maskMap[index + 6] = -1;
                        maskMap[index] = -1;
                    }

                    applyColorMaps();
                    break;
                case 31:
                    if(splashSheet == null) {
                        splashSheet = new SpriteSheet();
                    }

                    splashSheet.packId = 23;
                    splashSheet.load(GameCanvas.getString(549));
                    syncLockInfo(false);
                    resetBoard();
                    initGameDefaults();
                    writeSave(false);
                    break;
                case 37:
                    // setGameState(5) resets animFrame3 to 0 and paint then increments it, so
                    // unloading starts at step 1 on the next frame.
                    bgImage2 = null;
                    bgImage2 = loadImage("/m8", 0);
                    setGameState(5);
                    menuIndex = 1;
                    return;
                default:
                    System.gc();
                    Thread.sleep(50L);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private static void initGameDefaults() {
        boardIndex = 1;
        channelSelect = 0;
        cardIndex = 6;
        gameMode = 0;
        coinCount2 = 2;
        ammo = 4;
        channelSelect = 1;
        bonusIndex = 0;
        bestScore = 0;
        hasSpecial1 = true;
    }

    /**
     * Runs one step per frame in state 5, indexed by animFrame3, before the title screen is drawn.
     * Unlisted steps collect garbage and sleep 50 ms. An exception ends only the current step.
     */
    private static void unloadStep() {
        try {
            switch(animFrame3) {
                case 1:
                    freeAssets();
                    enemyImage = null;
                    arrowImage3 = null;
                    iconImage = null;
                    if(currentScreen == null) {
                        currentScreen = new SpriteSheet();
                        currentScreen.packId = 24;
                        currentScreen.load(GameCanvas.getString(550));
                    }
                // Step 1 has no break and falls through to this shared break.
                case 9:
                case 13:
                case 15:
                case 19:
                case 21:
                    break;
                case 2:
                    // Without a loaded game, step 2 repeats with coins as its counter. It runs
                    // while coins is 0 to 20, then once more to reset coins to 0: 22 frames, each
                    // with a 50 ms sleep.
                    if(!gameLoaded) {
                        System.gc();
                        Thread.sleep(50L);
                        if(coins <= 20) {
                            --animFrame3;
                            ++coins;
                        } else {
                            coins = 0;
                        }
                    }
                    break;
                case 3:
                    palette = null;
                    palette = new int[4][256];
                    tileData = new byte[7][];
                    tileIndex = new int[7][];
                    colorTable = new int[7];
                    cellCounts = new int[7];
                    break;
                case 4:
                    System.gc();
                    Thread.sleep(50L);
                    // Same wait as step 2, but it always runs and counts up to 30, so it takes 32
                    // frames. coins ends at 0.
                    if(coins <= 30) {
                        --animFrame3;
                        ++coins;
                    } else {
                        coins = 0;
                    }
                    break;
                case 5:
                    if(gameLoaded) {
                        GameState.update();
                        (new GameState()).reset();
                    }

                    System.gc();
                    Thread.sleep(50L);
                    break;
                case 7:
                    System.gc();
                    Thread.sleep(50L);
                    loadDataBlock();
                    loadResourceHeader();
                    break;
                case 11:
                    buttonImage = Image.createImage(GameCanvas.getString(539));
                    hudImage = Image.createImage(GameCanvas.getString(546));
                    break;
                case 23:
                    logoImage = loadImage(GameCanvas.getString(542), 0);
                    arrowImage2 = loadImage(GameCanvas.getString(545), 0);
                    break;
                case 25:
                    cursorImage = loadImage(GameCanvas.getString(535), 0);
                    palette = null;
                    break;
                case 27:
                    byte[] buffer = new byte[900];
                    readResource("/a", buffer);
                    readSection(buffer, 0);
                    readSection(buffer, 1);
                    break;
                case 29:
                    gameMode2 = 0;
                    GameState.state = 11;
                    GameState.flagW = false;
                    GameState.skipIntro = false;
                    GameState.soundOn = true;
                    GameState.exiting = false;
                    GameState.loaded = false;
                    break;
                case 31:
                    fastMode = false;
                    // With a loaded game this moves to state 11, which leads on to states 9 and 8.
                    // Otherwise every unit of both teams gets hp 0, and state 2 resumes with
                    // defaultColor.
                    if(gameLoaded) {
                        setGameState(11);
                        gameLoaded = false;
                        bgImage = null;
                        if(loaderObject != null) {
                            loaderObject.sprite.release();
                            loaderObject = null;
                        }

                        System.gc();
                    } else {
                        // Runs only when teamA exists and its first unit is set. The loop then
                        // assumes 11 units in both teams.
                        if(GameState.teamA != null && GameState.teamA.units[0] != null) {
                            for(int i = 0; i < 11; ++i) {
                                Unit unit = GameState.teamA.units[i];
                                GameState.teamB.units[i].hp = 0;
                                unit.hp = 0;
                            }
                        }

                        setGameState(2);
                        changeState(defaultColor);
                        difficulty = 0;
                        coins2 = 0;
                        listCursor = 0;
                        menuIndex = 0;
                    }
                    break;
                default:
                    System.gc();
                    Thread.sleep(50L);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Drops level and HUD asset references and releases sheets 1, 3, 11, 12, 14, 15 and 16 if
     * present. The sheet slots still hold the released objects. Exceptions are printed and skip
     * any nulling that remains.
     */
    private static void freeAssets() {
        try {
            // entities, sectionData and sectionCache need at least 2 slots, and compressedLevels
            // at least 8.
            for(int i = 0; i < 2; ++i) {
                entities[i] = null;
                sectionData[i] = null;
                sectionCache[i] = null;
            }

            logoImage = null;
            cursorImage = null;
            tileData = (byte[][])null;
            tileIndex = (int[][])null;
            cellCounts = null;
            colorTable = null;
            if(SpriteSheet.sheets[1] != null) {
                SpriteSheet.sheets[1].release();
            }

            if(SpriteSheet.sheets[3] != null) {
                SpriteSheet.sheets[3].release();
            }

            if(SpriteSheet.sheets[15] != null) {
                SpriteSheet.sheets[15].release();
            }

            if(SpriteSheet.sheets[16] != null) {
                SpriteSheet.sheets[16].release();
            }

            if(SpriteSheet.sheets[12] != null) {
                SpriteSheet.sheets[12].release();
            }

            if(SpriteSheet.sheets[11] != null) {
                SpriteSheet.sheets[11].release();
            }

            if(SpriteSheet.sheets[14] != null) {
                SpriteSheet.sheets[14].release();
            }

            if(overlaySheet != null) {
                overlaySheet.release();
            }

            SpriteSheet.cacheBuffer = null;
            effectImages = null;
            frameData = (byte[][])null;
            iconImage2 = null;
            arrowImage = null;
            buttonImage = null;
            arrowImage2 = null;
            doorImage = null;
            bufferGfx = null;
            hudImage = null;
            backBuffer2 = null;
            backBuffer = null;
            backGraphics = null;
            backBuffer2 = null;
            overlayGraphics = null;
            dataBlock = null;
            charTable = null;
            dialogText = null;
            inputText = null;
            statusText2 = null;

            for(int i = 0; i < 8; ++i) {
                compressedLevels[i] = null;
            }

            System.gc();
            Thread.sleep(50L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public static long timestamp;

    public static int imageWidth;
    public static int imageHeight;
    public static int cacheIndex2 = 0;

    public static int blinkCounter;

    public static int blinkTarget;

    public static boolean cursorVisible;

    public static int animPhase;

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

                buildIcons();

                if (competitionMode == 0) {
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
                for (int i = 75; i < GameObject.hud.sprite.frames[0].length; i++) {
                    GameObject.hud.sprite.frames[0][i] = null;
                }
                initParticles();
                formationIndex = GameState.teamA.position;
                enemyCount = GameState.teamB.position;
                GameState.teamB.setTactic(enemyCount);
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
                entities[1].palette = dirTable[cardIndex * 3 + 2];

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
                entities[0].palette = dirTable[cardIndex * 3 + 1]
                        + (gameMode == 2 ? 6 : 0);

                chunkSizes[0] = 8;
                break;

            case 17:
                commandRing = new short[2580];
                SpriteSheet.sheets[1].clear();

                SpriteSheet.data[77] = SpriteSheet.sheets[2].frames[bonusIndex][0];
                break;

            case 13:
                SpriteSheet.sheets[1].load("/g");
                if (ammo == 4) {
                    ammo = randomRange(0, 3);
                }
                SpriteSheet.sheets[3].load("/g1");
                GameObject.cursor.setAnimation(1, true);
                GameObject.highlight.setAnimation(0, true);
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
                        GameObject.objects[i].setAnimation(GameObject.objects[i].animation, true);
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
                drawFrameOutline(mainGraphics, 0, 0, 42, 14);
                break;
            case 39:
                if ((elapsedFrames < 1)
                        && difficulty < 1
                        && gameMode2 == 0) {
                    GameState.difficultyLevel = 2;
                    gameMode2 = 6;
                    GameState.challengeLevel = elapsedFrames;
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

            currentScreen2.sprite = new SpriteSheet();
            currentScreen2.sprite.type = 18;
            currentScreen2.sprite.load(getString(547));
        }
        if (state == 0) {
            currentScreen2.setAnimation(1, false);
            currentScreen2.update();
        } else {
            currentScreen2.setAnimation(0, true);
        }

        currentScreen2.sprite.drawFlipped(graphics, 120, 130,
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
        DataInputStream in = new DataInputStream(GameCanvas.class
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
        DataInputStream in = new DataInputStream(GameCanvas.class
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

            in.readFully(bitmapBytes, shortBuf[i], chunkSize);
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
            fontMetrics[index - 20 + 3] = (byte) (SpriteSheet.sheets[index].heights[0] + ((index - 20 + 3 == 2) ? 3
                    : 0));
            fontHeights[index - 20 + 3] = (byte) (fontMetrics[index - 20 + 3] - SpriteSheet.sheets[index].heights[0]);
        }
    }

    private static void linkObjects() {
        // For example, fontMetrics[2] of 15 gives bottomY = 15 * 3 + 6 = 51. initSprite(19) must
        // run before this.
        bottomY = fontMetrics[2] * 3 + 6;
        for (int i = 0; i < GameObject.count; i++) {
            GameObject.objects[i].sprite = SpriteSheet.sheets[GameObject.objects[i].type];

            // These six types are the ones whose sheets are loaded in processTask step 13, which
            // sets their frames there. The two type lists must stay in step.
            if (GameObject.objects[i].type != 3
                    && GameObject.objects[i].type != 1
                    && GameObject.objects[i].type != 15
                    && GameObject.objects[i].type != 16
                    && GameObject.objects[i].type != 12
                    && GameObject.objects[i].type != 14) {
                GameObject.objects[i].setAnimation(GameObject.objects[i].animation,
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
            bracketOffsets = new short[n = db[off++]];
            for (int i = 0; i < n; i++) {
                bracketOffsets[i] = readShort(db, off);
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
                GameObject.hud.sprite.drawFrame(graphics,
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
   private static int textWidthResult;
   /**
    * 16 entries per team. Each cell normally holds its own index; a row 0-10 holding 11-15 is
    * linked to that spare slot, a spare slot holding a value below 11 is taken, and 32 or above
    * marks it closed.
    */
   private static int choiceRows;
   private static byte[] messageBytes;
   // 13 bytes per card, 16 cards per team
   public static byte[] cardData;
   private static int choiceCount;
   private static byte[] choiceTable;
   private static int boardSize;
   private static int variant;
   private static boolean firstMoveDone;

   private static void drawCardSlots() {
      int fitness = 0;
      int rowY = 82;
      if (needsRedraw) {
         drawPanel(-3, 43, 247, 247);
         drawSunkenFrame(136, 43, 136, 287);
         GameObject.hud.sprite.drawFrame(graphics, 54, 0, 0, 30, 0, 0);
         if (buttonImage != null) {
            drawButtonIcon(graphics, competitionMode == 0 ? defaultSlots[0] : cellNumbers[defaultSlots[0]], 9, 34);
         } else {
            drawSlotIcon(0, 9, 34);
         }

         drawText(graphics, playerNames[0], 34, 35, 1, 1, 0);
      }

      int percentWidth = measureText("99%", 2);

      // lastKey is the first listed row; 11 rows are drawn from it, and the card shown is the cell
      // value mod 16.
      for (int row = scrollTop; row < scrollTop + 11; ++row) {
         int card = cellColors[row] % 16;
         if (row == menuIndex && (!cursorHidden || fastMode)) {
            measureText(menuLabels[0][card], 2);
         }

         if (needsRedraw) {
            graphics.setClip(0, 0, 240, 320);
            if (row > 10) {
               graphics.setColor(2695209);
               graphics.fillRect(0, rowY - 4, 136, 17);
            } else if (GameState.teamA.units[row].status == 1) {
               graphics.setColor(11084328);
               graphics.fillRect(-2, rowY - 4, 137, 18);
            }

            if (screenId == 51) {
               if (row == cursor) {
                  graphics.setColor(13109496);
                  graphics.setColor(13109496);
                  graphics.fillRect(-2, rowY - 4, 137, 18);
               } else if (row == menuIndex && (!cursorHidden || fastMode)) {
                  graphics.setColor(1846243);
                  graphics.fillRect(-2, rowY - 4, 137, 18);
               }
            }

            int roleText = 0;
            if (row < 11) {
               roleText = 221 + GameState.teams[0].units[row].role;
            } else {
               for (int bit = 0; bit < 4; ++bit) {
                  if ((cardData[0 + row * 13 + 7] & 7) == 0 && bit == 0) {
                     roleText = 221;
                     break;
                  }

                  // Minus binds tighter than shift, so bit n tests 1 << (n - 1): bits 0 to 2 of
                  // byte 7 select role strings 222 to 224.
                  if ((cardData[0 + row * 13 + 7] & 1 << bit - 1) != 0) {
                     roleText = 221 + bit;
                     break;
                  }
               }
            }

            drawText(graphics, getString(roleText), 4, rowY + 1, 2, 1, 0);
            // a long name in the selected row scrolls inside the clip from x 28 to 109
            if (row != menuIndex || cursorHidden && !fastMode || measureText(menuLabels[0][card], 2) <= 75) {
               clipLeft = 28;
               clipRight = 109;
               clipEnabled = true;
               drawText(graphics, menuLabels[0][card].trim(), 29, rowY + 1, 2, 1, 0);
               clipEnabled = false;
            } else {
               clipLeft = 28;
               clipRight = 109;
               clipEnabled = true;
               textWidthResult = drawText(graphics, menuLabels[0][card].trim(), stepCounter, rowY + 1, 2, 1, 0);
               // Moves 3 px left per frame; once the text's right edge passes x 28 it restarts at
               // 109 and isLevelDone marks one full pass.
               stepCounter -= 3;
               clipEnabled = false;
               if (stepCounter + textWidthResult < 28) {
                  stepCounter = clipRight;
                  isLevelDone = true;
               }
            }

            textBuffer.delete(0, textBuffer.length());
            if (row < 11) {
               // Fatigue is clamped to 0-99 and halved, so a unit shows 50 to 99; fatigue 60 gives
               // 69. Cells holding 11 or more read as 99.
               if ((fitness = 99 - (cellColors[row] > 10 ? 0 : clampInt(GameState.teamA.units[row].fatigue, 0, 99) >> 1)) > 99) {
                  fitness = 99;
               }

               if (fitness < 10) {
                  fitness = 0;
               }
            }

            drawGauge(130, rowY - 1, fitness);
            // Equals 139 minus the width of "99%".
            int iconX = 135 - percentWidth - 4 - 12 + 20;
            // This decrement is never undone, so while redrawing, rows step 17 px apart: 82, 99,
            // 116 and so on.
            --rowY;
            graphics.setClip(iconX + 1, rowY + 1, 10, 10);
            byte iconRow = cardData[0 + card * 13 + 4];
            // arrowImage2 is a column of 12 px cells seen through a 10x10 clip, and the y offset
            // picks the cell: 5 for more than one card, 4 for one, else icon row 0-2, or 3 for any
            // other value. Anchor 20 is TOP | LEFT.
            if (row < 11 && cellColors[row] < 11 && GameState.teamA.units[row].cards > 0) {
               graphics.drawImage(arrowImage2, iconX, rowY - 12 * (GameState.teamA.units[row].cards > 1 ? 5 : 4), 20);
            } else if (iconRow == 0) {
               graphics.drawImage(arrowImage2, iconX, rowY, 20);
            } else if (iconRow == 1) {
               graphics.drawImage(arrowImage2, iconX, rowY - 12, 20);
            } else if (iconRow == 2) {
               graphics.drawImage(arrowImage2, iconX, rowY - 24, 20);
            } else {
               graphics.drawImage(arrowImage2, iconX, rowY - 36, 20);
            }
         }

         rowY += 18;
      }

      GameObject.hud.sprite.drawFrame(graphics, 42, 0, 185, 242, 0, 0);
      fillPanelBorder(158, 199, 58, 65, 0, true);
      resetClip();
      int selectedCard = cellColors[menuIndex] & 31;
      int cardBase = selectedCard * 13;
      if (needsRedraw) {
         if (rotation == 0) {
            boolean isKeeper = (cardData[cardBase + 7] & 7) == 0;

            for (int stat = 0; stat < 6; ++stat) {
               if (isKeeper && stat == 0) {
                  drawText(graphics, getString(168 + stat), 142, 54 + stat * 15 + 30, 2, 1, 0);
               } else {
                  drawText(graphics, getString(162 + stat), 142, 54 + stat * 15 + 30, 2, 1, 0);
               }

               // Display order differs from storage: stats 0-5 read bytes 2, 3, 0, 1, 10, 11 of
               // the card record.
               int statOffset = 0;
               if (stat == 0) {
                  statOffset = 2;
               } else if (stat == 1) {
                  statOffset = 3;
               } else if (stat == 2) {
                  statOffset = 0;
               } else if (stat == 3) {
                  statOffset = 1;
               } else if (stat == 4) {
                  statOffset = 10;
               } else {
                  statOffset = 11;
               }

               // Stored stat bytes count down, so a lower byte scores higher; byte 3 with roll 5
               // gives 65. Cards 0 and 11 get +25 below 70 and +15 from 70 to 79, so 65 becomes 90
               // and 75 also becomes 90.
               int value = (9 - cardData[cardBase + statOffset]) * 10 + keyStates[stat];
               if ((selectedCard != 0 && selectedCard != 11) || value >= 70) {
                  if ((selectedCard == 0 || selectedCard == 11) && value < 80) {
                     value += 15;
                  }
               } else {
                  value += 25;
               }

               drawText(graphics, "" + value, 235, 54 + stat * 15 + 30, 2, 4, 0);
            }
         } else if (rotation == 1) {
            drawText(graphics, getString(170), 144, 59, 2, 1, 0);
            int line = 0;

            for (int bit = 0; bit < 8; ++bit) {
               if ((cardData[cardBase + 6] & 1 << bit) != 0) {
                  drawText(graphics, getString(226 + bit), 144, 89 + line++ * 15, 2, 1, 0);
               }
            }
         } else if (rotation == 2) {
            drawText(graphics, getString(449), 141, 188, 2, 1, 0);
            String roles = "";

            for (int bit = 0; bit < 4; ++bit) {
               if ((cardData[0 + selectedCard * 13 + 7] & 7) == 0 && bit == 0) {
                  roles = roles + ' ' + getString(221);
               } else if ((cardData[0 + selectedCard * 13 + 7] & 1 << bit - 1) != 0) {
                  if (roles != getString(449)) {
                     roles = roles + ' ';
                  }

                  roles = roles + getString(221 + bit);
               }
            }

            drawText(graphics, roles, 231, 188, 2, 4, 0);
            int shapeBase = 0 + (cellColors[menuIndex] & 31) * 13;
            drawHexBoard(192, 130, 23);
            drawShape(192, 130, 2, cardData, shapeBase, 1, 197631);
            if (cursor != -1) {
               int highlightBase = 0 + (cellColors[cursor] & 31) * 13;
               drawShape(192, 130, 2, cardData, highlightBase, 2, 2145452068);
            }
         }
      }

      drawSpriteFlat(190, 34, 37, 1);
      drawSpriteFlat(63, 172, 98, 0);
      drawText(graphics, getString(171 + rotation), 190, 35, 1, 2, 0);
   }

   /**
    * percent must stay within 0-99: percent / 20 gives level 0-4, and 100 would index past
    * emptyHeights. The level colour fills the bar, then barColors[1] repaints the top 10 -
    * emptyHeights[level] px; for 69, level 3 keeps 7 px of barColors[4] at the bottom.
    */
   private static void drawGauge(int x, int y, int percent) {
      graphics.setColor(barColors[0]);
      graphics.fillRect(x, y, 5, 12);
      int[] emptyHeights = new int[]{0, 2, 5, 7, 10};
      int level = percent / 20;
      graphics.setColor(barColors[level + 1]);
      graphics.fillRect(x + 1, y + 1, 3, 10);
      graphics.setColor(barColors[1]);
      graphics.fillRect(x + 1, y + 1, 3, 10 - emptyHeights[level]);
   }

   private static void rollStats() {
      for (int stat = 0; stat < 6; ++stat) {
         int roll;
         // Zeros are rerolled, so every stored value is nonzero.
         for (roll = randomRange(0, 9); roll == 0; roll = randomRange(0, 9)) { }

         keyStates[stat] = roll;
      }
   }

   public static void swapCards(int team, int first, int second) {
      // Each team owns 208 bytes, 16 records of 13; for team 1, card 3 starts at 208 + 39 = 247.
      int firstBase = team * 208 + first * 13;
      int secondBase = team * 208 + second * 13;

      for (int offset = 0; offset < 13; ++offset) {
         byte swap = cardData[firstBase + offset];
         cardData[firstBase + offset] = cardData[secondBase + offset];
         cardData[secondBase + offset] = swap;
      }

      String label = menuLabels[team][first];
      menuLabels[team][first] = menuLabels[team][second];
      menuLabels[team][second] = label;
      if (first < 11) {
         Unit firstUnit = GameState.teams[team].units[first];
         if (second < 11) {
            Unit secondUnit = GameState.teams[team].units[second];
            activeUnit = new Unit();
            activeUnit = secondUnit;
            GameState.teams[team].units[second] = firstUnit;
            GameState.teams[team].units[first] = activeUnit;
            GameState.teams[team].units[second].slot = second;
            GameState.teams[team].units[first].slot = first;
            GameState.swapUnits(firstUnit, secondUnit);
            // Slot 0 holds the keeper: the new occupant becomes the team's keeper reference with
            // AI state 14, radius 1536 and sprite sheet 1, and the displaced unit goes back to
            // sheet 0.
            if (first == 0) {
               GameState.teams[team].keeper = GameState.teams[team].units[0];
               GameState.teams[team].keeper.action = 14;
               GameState.teams[team].keeper.radius = 1536;
               GameState.teams[team].units[first].keeperFlag = 1;
               GameState.teams[team].units[first].sprite = SpriteSheet.sheets[1];
               GameState.teams[team].units[second].keeperFlag = 0;
               GameState.teams[team].units[second].sprite = SpriteSheet.sheets[0];
            }

            if (fastMode) {
               byte firstFlag = -1;
               byte secondFlag = -1;

               // Both slot numbers are expected among the team's 16 entries; the entries holding
               // them trade places.
               for (byte index = 0; index < 16; ++index) {
                  if (cellFlags[team * 16 + index] == first) {
                     firstFlag = index;
                  }

                  if (cellFlags[team * 16 + index] == second) {
                     secondFlag = index;
                  }
               }

               byte swap = cellFlags[team * 16 + firstFlag];
               cellFlags[team * 16 + firstFlag] = cellFlags[team * 16 + secondFlag];
               cellFlags[team * 16 + secondFlag] = swap;
            }
         } else {
            byte firstFlag = -1;
            byte secondFlag = -1;
            if (gameState != 2 || fastMode) {
               for (byte index = 0; index < 16; ++index) {
                  if (cellFlags[team * 16 + index] == first) {
                     firstFlag = index;
                  }

                  if (cellFlags[team * 16 + index] == second) {
                     secondFlag = index;
                  }
               }

               byte swap = cellFlags[team * 16 + firstFlag];
               cellFlags[team * 16 + firstFlag] = cellFlags[team * 16 + secondFlag];
               cellFlags[team * 16 + secondFlag] = swap;
            }

            // A unit moved to a slot of 11 or above has its cards cleared and is reset to the
            // current tick.
            firstUnit.cards = 0;
            firstUnit.resetAt(bulletCount);
         }

         // Runs for both branches so the moved unit is resynced from the current tick.
         firstUnit.lastTick = bulletCount - 1;
         firstUnit.syncTo(bulletCount);
      }
   }

   public static boolean hasChanged() {
      // True when either team's slotCounts differs from its endMarks.
      return endMarks[0] != slotCounts[0] || endMarks[1] != slotCounts[1];
   }

   public static void moveCard(int team, int from, int to) {
      if (from != to && (from < 11 || to < 11)) {
         // Ordering the pair makes from the lower slot, so only to can be a spare slot (11 and
         // up); two spare slots were rejected above.
         if (from > to) {
            int swap = from;
            from = to;
            to = swap;
         }

         int base = 16 * team;
         // Moving into a spare slot needs swaps left, an open slot (below 32) and a unit whose
         // status is 0.
         if (to >= 11 && (slotCounts[team] == 0 || cellColors[base + to] >= 32 || GameState.teams[team].units[from].status != 0)) {
            return;
         }

         // keeper cards only trade places with keeper cards
         boolean fromIsKeeper = (cardData[team * 208 + from * 13 + 7] & 7) == 0;
         boolean toIsKeeper = (cardData[team * 208 + to * 13 + 7] & 7) == 0;
         if (fromIsKeeper) {
            if (!toIsKeeper) {
               return;
            }
         } else if (toIsKeeper) {
            return;
         }

         if (team != 1 && !fastMode) {
            swapCards(team, from, to);
            return;
         }

         // In fastMode, team 0 moves between rows 0-10 carry any links: a row holding 11 or more
         // keeps its link and that spare slot is pointed at the new row.
         if (team != 1 && to < 11) {
            byte fromCard = cellColors[from];
            byte toCard = cellColors[to];
            swapCards(0, from, to);
            if (fromCard >= 11) {
               cellColors[fromCard] = (byte) to;
               cellColors[to] = fromCard;
               cellColors[from] = toCard >= 11 ? toCard : (byte) from;
            }

            if (toCard >= 11) {
               cellColors[toCard] = (byte) from;
               cellColors[from] = toCard;
               cellColors[to] = fromCard >= 11 ? fromCard : (byte) to;
            }

            GameState.teamA.units[from].refreshStats();
            GameState.teamA.units[to].refreshStats();
            return;
         }

         // Counts spare slots already taken (below 11) or closed (32 and up), stopping past two;
         // with more than two, an unlinked row cannot be paired with a spare slot.
         byte usedBench = 0;

         for (int slot = 0; slot < 5; ++slot) {
            if (cellColors[base + 11 + slot] < 11 || cellColors[base + 11 + slot] >= 32) {
               ++usedBench;
            }

            if (usedBench > 2) {
               break;
            }
         }

         if (usedBench > 2 && cellColors[base + from] < 11 && cellColors[base + to] > 10) {
            return;
         }

         byte linked;
         // A row already linked to a different spare slot first undoes that link, putting both
         // cells back to their own values.
         if ((linked = cellColors[base + from]) > 10 && linked != to) {
            cellColors[base + from] = cellColors[base + linked];
            cellColors[base + linked] = linked;
         }

         // Two plain rows swap their card records; otherwise only the cell values trade, which
         // makes or moves a link.
         if (linked != to && cellColors[base + to] < 11) {
            swapCards(team, cellColors[base + from], cellColors[base + to]);
         } else {
            byte swap = cellColors[base + from];
            cellColors[base + from] = cellColors[base + to];
            cellColors[base + to] = swap;
         }

         activeSlot = team;
      }
   }

   /**
    * Commits a team's pending links: each linked bench player comes on. Each taken spare slot is
    * recorded and closed as 43 + slot, so later moves into it are refused; untaken ones reset to
    * their own index. With slotCounts at 3,
    * spare-slot entries go to slotOrder 3, 4, 5 and linked rows to 0, 1, 2; every row then holds
    * its own index again.
    */
   public static void discardSlotCards(int team) {
      int remaining = slotCounts[team];
      int base = 16 * team;

      for (int slot = 0; slot < 5; ++slot) {
         if (cellColors[base + 11 + slot] < 11) {
            bonusFlags[3 * team + 3 - slotCounts[team]] = cellColors[base + 11 + slot];
            slotOrder[6 * team + 6 - slotCounts[team]] = cellColors[base + 11 + slot];
            slotCounts[team]--;
            cellColors[base + 11 + slot] = (byte) (43 + slot);
         } else if (cellColors[base + 11 + slot] < 32) {
            cellColors[base + 11 + slot] = (byte) (11 + slot);
         }
      }

      for (int row = 0; row < 11; ++row) {
         if (cellColors[base + row] > 10) {
            swapCards(team, row, cellColors[base + row]);
            slotOrder[6 * team + 3 - remaining] = cellColors[base + row];
            --remaining;
         }

         cellColors[base + row] = (byte) row;
      }
   }

   private static void drawChoiceList() {
      graphics.setClip(0, 0, 240, 320);
      drawPanel(11, 70, 217, 155);
      graphics.setColor(1846243);
      graphics.fillRect(11, 55, 217, 18);
      String title;
      if (competitionMode == 1) {
         int unusedIndex = 0;
         int firstRound;
         if (screenId == 115 && (variant != 2 || !firstMoveDone)) {
            firstRound = 4;
         } else {
            firstRound = 3;
         }

         if (!gameOver) {
            title = getString(204);
         } else {
            // choiceCount 5 with firstRound 3 picks string 207.
            title = getString(205 + choiceCount - firstRound);
         }
      } else {
         title = getString(29);
      }

      drawText(graphics, title, 120, 59, 2, 2, 0);
      choiceRows = 0;

      // Entries are 4 bytes, two cell indexes then two numbers. The list ends at the first entry
      // starting with -1, or after boardSize / 2 entries.
      while (choiceRows < teamCount >> 1 && choiceTable[choiceRows * 4] != -1) {
         ++choiceRows;
      }

      fadeLevel = anchorY;

      for (int row = 0; row < choiceRows; ++row) {
         // In mode 1 before the end, every two rows share a header labelled A, B and so on, adding
         // 36 px.
         if (row % 2 == 0 && !gameOver && competitionMode == 1) {
            fadeLevel += 32;
            if (fadeLevel > 80 + fontMetrics[2] && fadeLevel < 199 - fontMetrics[2]) {
               drawText(graphics, getString(203) + " " + (char) (65 + (row >> 1)), 34, fadeLevel + 3, 2, 1, 0);
            }

            fadeLevel += 4;
         }

         fadeLevel += 23;
         // Rows are drawn only between y 92 and 199.
         if (fadeLevel > 92 && fadeLevel < 199) {
            // which of the two entries is drawn on the left
            int side = 0;
            if (variant == 2) {
               if (screenId == 115) {
                  if (firstMoveDone && choiceCount >= 3 || choiceCount == 1 && !firstMoveDone || choiceCount == 2 || choiceCount == 7) {
                     side = 0;
                  } else {
                     side = 1;
                  }
               } else if (firstMoveDone && choiceCount < 6) {
                  side = 1;
               } else {
                  side = 0;
               }
            }

            // The entry equal to defaultSlots[0] blinks: drawn for 5 of every 10 counts.
            if (choiceTable[row * 4 + side] != defaultSlots[0] || blinkCounter2 % 10 < 5) {
               drawButtonIcon(graphics, cellNumbers[choiceTable[row * 4 + side]], 34, fadeLevel);
               drawOutline(graphics, 34, fadeLevel);
            }

            drawText(graphics, cellLabels[cellNumbers[choiceTable[row * 4 + side]]], 60, fadeLevel + 3, 2, 1, 0);
            if (choiceTable[row * 4 + (1 - side)] != defaultSlots[0] || blinkCounter2 % 10 < 5) {
               drawButtonIcon(graphics, cellNumbers[choiceTable[row * 4 + (1 - side)]], 185, fadeLevel);
               drawOutline(graphics, 185, fadeLevel);
            }

            drawText(graphics, cellLabels[cellNumbers[choiceTable[row * 4 + (1 - side)]]], 180, fadeLevel + 3, 2, 4, 0);
            if (screenId == 115) {
               // The two numbers follow side so each stays next to its own entry.
               drawText(graphics, choiceTable[row * 4 + 2 + side] + getString(445) + choiceTable[row * 4 + 3 - side], 121, fadeLevel + 3, 2, 2, 0);
            } else {
               drawText(graphics, getString(446), 120, fadeLevel + 3, 2, 2, 0);
            }
         }
      }

      --anchorY;
      // anchorY scrolls up 1 px per call and restarts at 187 once the list has passed y 56; 4 rows
      // with headers give 4 * 3 * 26 / 2 = 156, so the reset comes when anchorY drops below -100.
      if (anchorY + choiceRows * (!gameOver && competitionMode == 1 ? 3 : 2) * 26 / 2 < 56) {
         anchorY = 187;
      }
   }

   public static void updateStatusText() {
      int record;
      // The latest record of 6 bytes: with 3 goals in total it reads bytes 12-17. At least one
      // goal is needed, or the index is -1.
      if ((record = GameState.teamA.score + GameState.teamB.score - 1) > 99) {
         record = 99;
      }

      // When bytes 0 and 2 differ, byte 2 picks the team and string 427 is appended.
      if (messageBytes[record * 6] != messageBytes[record * 6 + 2]) {
         if (messageBytes[record * 6 + 2] == 0) {
            animFrame4 = 0;
            statusText = getCardName(record, animFrame4);
         } else {
            animFrame4 = 1;
            statusText = menuLabels[1][messageBytes[record * 6 + 1]];
         }

         statusText = statusText + getString(427);
      } else if (messageBytes[record * 6] == 0) {
         animFrame4 = 0;
         statusText = getCardName(record, animFrame4);
      } else {
         animFrame4 = 1;
         statusText = menuLabels[1][messageBytes[record * 6 + 1]];
      }

      statusText = statusText + " " + messageBytes[record * 6 + 3] + "'";
   }

   /**
    * Matches byte 1 of the record against byte 8 of team 0's 16 card records; a match for a team
    * other than the player's side gives dialogText, and no match gives an empty string.
    */
   private static String getCardName(int record, int team) {
      for (int card = 0; card < 16; ++card) {
         if (messageBytes[record * 6 + 1] == cardData[0 + card * 13 + 8]) {
            if (team != GameState.teamA.side) {
               return dialogText;
            } else {
               return menuLabels[team][card] + " ";
            }
         }
      }

      return "";
   }

   private static void drawCursor(int x, int y, int style) {
      // Clipping to cameraX2 by cameraY2 shows only the top-left cell of the image.
      graphics.setClip(x, y, cameraX2, cameraY2);
      if (style == 1) {
         graphics.drawImage(enemyImage, x, y, 0);
      } else {
         graphics.drawImage(iconImage2, x, y, 0);
      }
   }

   private static void drawBackdrop(boolean skipWorld, boolean shade) {
      graphics.setClip(0, 0, 240, 320);
      if (!skipWorld && fastMode && !inDialog) {
         drawMapAt(cameraX, cameraY);
         renderWorld();
      }

      if (shade && bgImage2 != null) {
         graphics.setClip(0, 0, 240, 320);

         // The shade image is laid every 2 px down the full screen.
         for (int y = 0; y < 320; y += 2) {
            graphics.drawImage(bgImage2, 0, y, 0);
         }
      }
   }

   private static void drawHeader(String title, boolean leftKey, boolean rightKey) {
      drawPanelBackground(0, 26);
      resetClip();
      title = title.trim();
      measureText(title, 0);
      drawText(graphics, title, 5, 8, 0, 1, 0);
      int frameOffset = 0;
      // && binds tighter, so screen 3 always, and screen 124 only in fastMode, use the frames 3
      // further on.
      if (screenId == 3 || screenId == 124 && fastMode) {
         frameOffset = 3;
      }

      if (leftKey) {
         GameObject.hud.sprite.drawFrame(graphics, 7 + frameOffset, 0, 0, 297, 0, 0);
      }

      if (rightKey) {
         GameObject.hud.sprite.drawFrame(graphics, 6 + frameOffset, 0, 0, 297, 0, 0);
      }
   }

   private static void drawPanelBackground(int x, int height) {
      graphics.setColor(0, 0, 0);
      graphics.fillRect(0, 0, 240, height);
      boolean alternate = false;
      if (screenId == 3 || screenId == 124 && fastMode || screenId == 121 && fastMode) {
         alternate = true;
      }

      GameObject.hud.setAnimation(alternate ? 1 : 0, false);
      GameObject.hud.sprite.drawFlipped(graphics, x, height, false, false, GameObject.hud.frame, 0);
   }

   private static void drawTicker() {
      graphics.setClip(0, 0, 240, 320);
      drawGradient(graphics, 0, 30, 240, 15, 0, 1846243);
      graphics.setColor(0);
      graphics.fillRect(0, 29, 240, 1);
      graphics.fillRect(0, 45, 240, 1);
      graphics.setClip(0, 30, 240, 15);
      // The ticker moves 3 px left per call and restarts at x 240 once fully past the left edge;
      // isLevelDone marks each full pass.
      lastTextWidth = drawText(graphics, statusText2, blinkTimer, 37, 2, 17, 0);
      blinkTimer -= 3;
      if (blinkTimer + lastTextWidth < 0) {
         blinkTimer = 240;
         isLevelDone = true;
      }

      graphics.setClip(0, 0, 240, 320);
   }

   private static void drawFooter(String text) {
      drawLabel(text, 0, 297, 240, 15, 2132310789);
   }
    public static boolean isFirstFrame;
    private static boolean popupDirty;

    private static int[] menuIds;
    public static int iconOffsetX;

    /**
     * Scrolling one-line label: each call draws the text at ammo2 and moves it 3 px left. ammo2 is
     * static, so the position persists across calls and is shared by every label drawn this way.
     */
    private static void drawLabel(String label, int x, int y, int width, int height, int type) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(3482694);
        graphics.fillRect(x, y - 2, width, 2);
        graphics.setColor(5257064);
        graphics.drawLine(x, y - 2, x + width, y - 2);
        clipLeft = x;
        clipRight = x + width - 2;
        graphics.setColor(0);
        graphics.fillRect(x, y, width, height);
        // The text is vertically centred in the box; its width is kept to tell when it has
        // scrolled off.
        lastTextWidth = drawText(graphics, label, ammo2, y + height / 2, 2, 17, 0);
        ammo2 -= 3;
        // text scrolled fully out on the left: restart at the right edge
        if (ammo2 + lastTextWidth < x) {
            ammo2 = clipRight;
            needsRedraw = true;
        }
    }

    /**
     * Paints a left-to-right gradient one column at a time, each channel interpolated linearly.
     * From black to 1846243 (R 28, G 43, B 227) over 240 columns, column 120 gets 14, 21, 113.
     */
    private static void drawGradient(Graphics g, int x, int y, int width, int height, int startColor, int endColor) {
        // The red channel is not masked, so colors must stay below 0x1000000.
        int startR = startColor >> 16;
        int startG = (startColor >> 8) & 255;
        int startB = startColor & 255;
        int endR = endColor >> 16;
        int endG = (endColor >> 8) & 255;
        int endB = endColor & 255;
        int deltaR = endR - startR;
        int deltaG = endG - startG;
        int deltaB = endB - startB;
        int rowSpacing = 0;
        int col2 = 0;
        // Columns stop at x 240 and rows at y 320. A width of 0 runs no column, so the divisions
        // never see zero.
        for (int i = x; i < (x + width > 240 ? 240 : x + width); i++) {
            col2 = i - x;
            g.setColor(startR + (deltaR * col2 / width), startG + (deltaG * col2 / width), startB + (deltaB * col2 / width));
            g.drawLine(i, y, i, y + height > 320 ? 320 : y + height);
        }
    }

    /**
     * Does no wrapping itself: lines split on '^', and the line height is scaled by 4/3.
     */
    private static int drawTextLine(String text, int x, int y, int lineHeight, int align, int style, int fontType, int maxLines) {
        return drawTextBlock(text, x, y, lineHeight, style, fontType, maxLines, false, false);
    }

    private static int drawTextBlock(String text, int x, int y, int lineHeight, int align, int style, int fontType, boolean breakOnSpace, boolean drawItemCheck) {
        int startX;
        int charIndex = 0;
        int lineStart = 0;
        int lineNum = 0;
        int d = 0;
        int width = measureText(text);
        startX = x;

        // Bit 4 of align anchors the text at its right end and bit 2 centres it. startX is then
        // kept at 17 or more.
        if ((align & 4) != 0) {
            startX -= width;
        } else if ((align & 2) != 0) {
            startX -= width >> 1;
        }

        if (startX < 17) {
            startX = 17;
        }

        // screen 119 keeps its fitted text between calls
        if (cachedText == null && screenId == 119) {
            text = cachedText = fitTextWidth(text, startX, 223);
        } else if (screenId == 119) {
            text = cachedText;
        } else {
            text = fitTextWidth(text, startX, 223);
        }

        if (!drawItemCheck) {
            // Line height is scaled by 4/3 unless drawItemCheck is set, so 9 becomes 12.
            lineHeight = (lineHeight << 2) / 3;
        }

        if (text == null) {
            return 0;
        }

        charIndex = text.length();

        while (lineStart < charIndex) {
            int lineEnd = text.indexOf(breakOnSpace ? 32 : '^', lineStart);
            if (lineEnd == -1) {
                lineEnd = charIndex;
            }

            if (y > 0 && y < 320) {
                String line = text.substring(lineStart, lineEnd);

                if (screenId == 119 || screenId == 121 || screenId == 113 || screenId == -1) {
                    // d counts earlier lines that began with '-', so this appends the app's
                    // MIDlet-Version property to the second such line. It happens only for texts
                    // over 300 characters and not on screen 121.
                    if (d == 1 && screenId != 121 && text.length() > 300 && line != null && !line.equals("") && line.trim().charAt(0) == '-') {
                        line = new StringBuffer().append(line).append(" ")
                                .append(((MIDlet) GameMIDlet.midlet).getAppProperty("MIDlet-Version")).toString();
                    }

                    graphics.setColor(16777215);
                    // a leading '-' marks a highlighted line
                    if (line.length() != 0 && line.charAt(0) == '-') {
                        graphics.setColor(16776960);
                        line = line.substring(1, line.length());
                    }
                }

                if (screenId != 119 && screenId != 121 && screenId != 113 && screenId != -1) {
                    int iVar7 = 2;
                    if ((!canSave || !canLoad) && screenId == 113) {
                        iVar7 = 1;
                    }
                    if (screenId == 112) {
                        iVar7 = 1;
                    }
                    if (fontType == -1) {
                        drawText(graphics, line, x, y, iVar7, align, style);
                    } else if (y >= listStartY && y <= listStartY + (lineHeight * (fontType - 1))) {
                        drawText(graphics, line, x, y, iVar7, align, style);
                    }
                } else if (y >= 89 && y <= 267 - fontHeights[2] * 2) {
                    if (screenId == 119 || screenId == 113) {
                        drawText(graphics, line, x, y, 2, 2, 0);
                    } else if (screenId == -1) {
                        drawText(graphics, line, x, y, 2, 1, 0);
                    } else {
                        drawText(graphics, line, x, y, 2, 1, 0);
                    }
                }
            }

            // d is counted after the line is handled, for every line, including lines outside the
            // visible 0..320 band.
            if (screenId == 119 || screenId == 121 || screenId == 113 || screenId == -1) {
                String line = text.substring(lineStart, lineEnd);
                if (line != null && !line.equals("") && line.trim().charAt(0) == '-') {
                    d++;
                }
            }

            y += lineHeight;
            lineStart = lineEnd + 1;
            lineNum++;
        }

        // Returns every line walked, drawn or not; 0 when the fitted text is null.
        return lineNum;
    }

    private static void drawTitleScreen() {
        // Nothing is drawn before the first progress frame.
        if (animFrame3 == 0) {
            return;
        }

        graphics.setClip(0, 0, 240, 320);

        if (gameLoaded) {
            clearScreen(16777215);
            // Anchor 3 is HCENTER | VCENTER, so the image is centred on the 240 x 320 screen.
            graphics.drawImage(bgImage, 120, 160, 3);
            loaderObject.update();
            loaderObject.sprite.drawFlipped(graphics, 210, 290, false, false, loaderObject.frame, 0);
            return;
        }

        // The background is cleared once, on the first frame after isTimedOut is set.
        if (isTimedOut) {
            clearScreen(29238);
            isTimedOut = false;
        }

        drawPanel(19, 99, 202, 42);
        drawText(graphics, getString(317), 120, 114, 2, 18, 0);
        if (animFrame3 != 0) {
            drawProgressBar(65, 128, 110, animFrame3, 30);
        }
    }

    private static void drawOptionsMenu2() {
        // The frame and title are drawn only when needsRedraw is set; later calls repaint just the
        // two rows.
        if (needsRedraw) {
            fillRectFramed(30, 100, 180, 120, 1246245, true);
            // Screen 16 uses string 400; every other screen uses 399.
            drawText(graphics, getString((screenId != 16 ? 0 : 1) + 399), 120, 100 + fontHeights[2] + 10 + 5, 1, 2, 0);
            needsRedraw = false;
        }

        GameObject.hud.sprite.drawFrame(graphics, menuIndex == 0 ? 55 : 59, 0, 58, 150, 0, 0);
        GameObject.hud.sprite.drawFrame(graphics, menuIndex != 0 ? 55 : 59, 0, 58, 180, 0, 0);
        graphics.setColor(16777215);
        menuIds = new int[] { 234, 235 };
        drawText(graphics, getString(234).toUpperCase(), 120, 158, 2, 2, 0);
        drawText(graphics, getString(235).toUpperCase(), 120, 188, 2, 2, 0);
        drawBars(20, false);
    }

    private static String fitTextWidth(String text, int x, int maxWidth) {
        // Wraps only when the text would pass maxWidth when drawn from x, into maxWidth - x
        // pixels. x 53 with maxWidth 223 leaves 170.
        if (x + measureText(text) > maxWidth) {
            text = wrapText(text, maxWidth - x);
        }
        return text;
    }

    private static int measureText(String text) {
        int maxWidth = 0;
        int segmentStart = 0;
        int i;

        // Text without '^' is measured whole in font 2. Otherwise the result is the widest
        // '^'-separated line.
        if (text.indexOf(94) == -1) {
            return measureText(text, 2);
        }

        // widest of the '^'-separated lines
        for (i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '^' || i == text.length() - 1) {
                String line = "";
                int end = text.charAt(i) == '^' ? i : i + 1;
                if (segmentStart < end) {
                    line = text.substring(segmentStart, end);
                }

                int width = measureText(line, 2);
                if (maxWidth < width) {
                    maxWidth = width;
                }
                segmentStart = i + 1;
            }
        }

        return maxWidth;
    }

    private static String wrapText(String text, int maxWidth) {
        return breakLines(text, maxWidth);
    }

    private static String breakLines(String text, int maxWidth) {
        int lineStart = 0;
        int charIndex = 1;
        String result = "";
        int i = 0;

        // drop single '^' breaks, keeping them only where no space separates the words
        while (true) {
            // '^^' pairs and a '^' at either end of the text are left as they are.
            if (i != 0 && i != text.length() - 1 && text.charAt(i - 1) != '^' && text.charAt(i) == '^' && text.charAt(i + 1) != '^') {
                String prefix = text.substring(0, i);
                String suffix = text.substring(i + 1, text.length());
                String separator = "";
                if (!(text.charAt(i - 1) == ' ' || text.charAt(i + 1) == ' ')) {
                    separator = "^";
                    i++;
                }
                text = new StringBuffer().append(prefix).append(separator).append(suffix).toString();
            } else {
                i++;
            }

            if (i >= text.length()) {
                break;
            }
        }

        // Greedy wrap: the line grows one character while its font-2 width stays under maxWidth
        // and no '^' follows. Then a '^' is emitted, and the space or '^' at the break is dropped.
        do {
            if (measureText(text.substring(lineStart, charIndex), 2) < maxWidth && text.charAt(charIndex) != '^') {
                charIndex++;
            } else {
                if (text.charAt(charIndex) != '^') {
                    if (text.charAt(charIndex) == ' ') {
                        charIndex--;
                    }

                    // back up to the last space of the line
                    while (charIndex >= 0) {
                        if (text.charAt(charIndex) == ' ') {
                            break;
                        }
                        if (text.substring(lineStart, charIndex).indexOf(32) == -1) {
                            break;
                        }
                        charIndex--;
                    }
                }

                result = new StringBuffer().append(result).append(text.substring(lineStart, charIndex)).append(String.valueOf('^')).toString();
                lineStart = charIndex + 1;
                charIndex = lineStart + 1;
            }
        } while (charIndex < text.length());

        i = text.length();
        return new StringBuffer().append(result).append(text.substring(lineStart, i)).toString();
    }

    private static void drawInfoScreen() {
        if (animFrame3 == 0) {
            return;
        }
        resetLayout();
        drawHeader("INFO", false, false);
        needsRedraw = false;
        drawPanel(6, 58, 228, 157);
        drawText(graphics, getString(247), 120, 73 + fontHeights[1] / 2 - 15 + 2, 1, 2, 0);
        int level = flagBits[0];
        String text = wrapText(getString(318 + level), 214);
        // Vertically centres up to three lines: one line starts at 122 and three at 104. More
        // lines start higher.
        drawTextLine(text, 120, 104 + ((3 - countLines(text)) * 9), 9, 1, 2, 0, -1);
        if (difficulty >= 1 || gameState != 10) {
            if (gameMode2 == 2) {
                drawText(graphics, getString(98), 120, 186, 2, 2, 0);
            } else if (gameMode2 == 6) {
                drawText(graphics, getString(96 + GameState.challengeLevel), 120, 186, 2, 2, 0);
            } else if (animFrame3 < 7) {
                if (playerNames[0] != null) {
                    drawText(graphics, new StringBuffer().append(playerNames[0]).append(" ").append(getString(428)).append(" ").append(playerNames[1]).toString(), 120, 186, 2, 2, 0);
                }
            } else if (((animFrame3 - 7) / 3) < 11) {
                drawText(graphics, menuLabels[0][(animFrame3 - 7) / 3], 120, 186, 2, 2, 0);
            }
        }
        drawProgressBar(51, 199, 136, animFrame3, 38);
        if (levelData != null && level < levelData.length && levelData[level] != null) {
            return;
        }
    }

    /**
     * Fill width is progress * width / max, with progress capped at max. drawInfoScreen's 136 px
     * bar over 38 steps is 68 px wide at step 19.
     */
    private static void drawProgressBar(int x, int y, int width, int progress, int max) {
        graphics.setClip(0, 0, 240, 320);
        if (gameLoaded) {
            graphics.setColor(1515606);
            // Bars drawn after loading are one pixel taller.
            graphics.fillRect(x, y + 2, width, 3 + (gameLoaded ? 1 : 0));
            graphics.setColor(1846243);
            if (progress > max) {
                progress = max;
            }
            graphics.fillRect(x, y + 2, (progress * width) / max, 3 + (gameLoaded ? 1 : 0));
            graphics.setColor(0xCCCCCC);
            graphics.drawRect(x - 2, y, width + 3, 6 + (gameLoaded ? 1 : 0));
            return;
        }

        // setColor ignores the top byte, so Integer.MAX_VALUE draws 0xFFFFFF white.
        graphics.setColor(Integer.MAX_VALUE);
        graphics.fillRect(x, y, width, 4);
        graphics.setColor(0);
        graphics.drawRect(x, y, width - 1, 3);
        graphics.setColor(1846243);
        if (progress > max) {
            progress = max;
        }
        // At progress 0 the width is -2, which fillRect draws as nothing.
        graphics.fillRect(x + 1, y + 1, ((progress * width) / max) - 2, 2);
    }

    private static void drawButton(int x, int y, String label, int fontSize, int positionMode, int alignment, boolean largeButton) {
        graphics.setClip(0, 0, 240, 320);
        if (largeButton) {
            GameObject.hud.sprite.drawFrame(graphics, 16, 0, x, y, 0, 0);
            GameObject.hud.sprite.drawFrame(graphics, 13, 0, x + 40, y + 2, 0, 0);
        } else {
            GameObject.hud.sprite.drawFrame(graphics, 33, 0, x, y, 0, 0);
        }
        int textY = y + (fontSize == 2 ? 6 : 5);
        // Centred labels ignore x and sit at the screen centre, 3 px lower.
        if ((alignment & 2) != 0) {
            drawText(graphics, label, 120, textY + 3, fontSize, alignment, positionMode);
            return;
        }
        drawText(graphics, label, x, textY, fontSize, alignment, positionMode);
    }

    /**
     * bannerX is a frame counter that drives the whole animation; it advances on every call.
     */
    private static void drawBanner(String text) {
        graphics.setClip(0, 54, 240, 43);
        // Until frame 46 the two rules slide in 46 px per frame from opposite sides. After that
        // the top rule starts at bonusOffset, which grows by 120 per frame.
        if (bannerX < 46) {
            graphics.setColor(8962934);
            graphics.drawLine(0, 54 + lastTouchY, bannerX * 46, 54 + lastTouchY);
            graphics.drawLine(240 - (bannerX * 46), 95 - lastTouchY, 240, 95 - lastTouchY);
        } else {
            graphics.setColor(8962934);
            graphics.drawLine(bonusOffset, 54 + lastTouchY, 240, 54 + lastTouchY);
        }

        if (bannerX > 5) {
            // The track starts only on frame 6, the first frame the band is drawn, and not while
            // currentTrack is 99.
            if (GameState.subState == 0 && GameState.state >= 3 && GameState.state <= 8 && currentTrack != 99 && bannerX == 6) {
                playTrack(6);
            }
            graphics.setColor(0);
            graphics.fillRect(0, 55 + lastTouchY - 2, 240, 2);
            graphics.fillRect(0, 55 + lastTouchY + 40 - (lastTouchY << 1), 240, 2);
            drawGradient(graphics, 0, 55 + lastTouchY, 240, 40 - (lastTouchY << 1), 0, 1846243);
            graphics.setClip(0, 26, 240, 320);

            int x = 216 - arrowImage.getWidth();
            if (bannerX < 40) {
                graphics.drawImage(arrowImage, x, 46, 0);
            }
            if (bannerX < 41) {
                drawText(graphics, text, x >> 1, 75, 0, 18, 0);
            }
            // Frames 41 to 45 each move both rules 4 px inward, so the band height 40 - 2 *
            // lastTouchY shrinks by 8 per frame.
            if (bannerX > 40 && bannerX < 46) {
                lastTouchY += 4;
            }
            if (bannerX > 45) {
                bonusOffset += 120;
            }
        }
        bannerX++;
    }

    private static void drawRowsPanel() {
        if (GameState.state != 1) {
            // Outside stage 1 the panel height shrinks to three quarters on each call. The end of
            // the method restores it to three font-2 lines plus 6.
            bottomY = bottomY * 3 / 4;
        }
        if (gameMode2 == 2) {
            // This return leaves bottomY without the restore.
            return;
        }
        graphics.setClip(0, 0, 240, 320);
        scrollLine(239, bottomY, 72);
        // Scores are drawn only on banner frames 6 to 66.
        if (bannerX <= 5 || bannerX >= 67) {
            bottomY = (fontHeights[2] * 3) + 6;
            return;
        }
        int y = 240 + (bottomY >> 1) - (GameState.state == 1 ? 6 : 0);
        drawSlotCard(GameState.homeSide, 62, y, 16);
        drawColoredBar(graphics, 62, y, 0, 16);
        drawSlotCard(GameState.awaySide, 157, y, 16);
        drawColoredBar(graphics, 157, y, 0, 16);
        drawText(graphics, labelTable[GameState.homeSide], 52, y, 0, 20, 0);
        drawText(graphics, labelTable[GameState.awaySide], 188, y, 0, 17, 0);
        // the scoring side's number blinks
        if (GameState.state != 1 || GameState.scoringTeam != GameState.homeSide || GameState.blinkTimer % 6 < 3) {
            // isFirstFrame decides which of teamA and teamB sits on the left.
            Team team = isFirstFrame ? GameState.teamA : GameState.teamB;
            drawText(graphics, new StringBuffer().append("").append(team.score).toString(), 112, y, 0, 20, 0);
        }
        if (GameState.state != 1 || GameState.scoringTeam != GameState.awaySide || GameState.blinkTimer % 6 < 3) {
            Team team = isFirstFrame ? GameState.teamB : GameState.teamA;
            drawText(graphics, new StringBuffer().append("").append(team.score).toString(), 129, y, 0, 17, 0);
        }
        drawText(graphics, "-", 120, y, 0, 18, 0);
        if (GameState.state == 1) {
            int textY = y + fontHeights[1];
            drawText(graphics, statusText, 120, textY, 2, 2, 0);
        }
        bottomY = (fontHeights[2] * 3) + 6;
    }

    private static void drawSlotPanel() {
        prepareTextPanel();
        if (GameState.subState != 3) {
            inputText = fitTextWidth(inputText, 53, 223);
            int lines = countLines(inputText);
            // More than three wrapped lines grow the panel to fit them.
            if (lines > 3) {
                bottomY = (fontHeights[2] * lines) + 6;
            }
        }
        scrollLine(210, bottomY + 6, 35);
        if (bannerX > 5 && bannerX < 30) {
            // Choices replace the text only in subState 12, with a slot whose endMarks and
            // slotCounts differ.
            if (activeSlot == -1 || endMarks[activeSlot] == slotCounts[activeSlot] || GameState.subState != 12) {
                inputText = wrapText(inputText, 167);
                inputText = fitTextWidth(inputText, 53, 223);
                int lines = countLines(inputText);
                int offsetY = (bottomY - (lines * 9)) / 2;
                drawTextLine(inputText, 53, 210 + offsetY, 9, 1, 1, 0, -1);
            } else {
                drawSlotChoices(activeSlot, bannerX < 17 ? 3 : 0);
            }

            if (GameState.subState == 2) {
                drawCursor(5, 206 + bottomY - cameraY2, 1);
            } else {
                drawCursor(5, 206 + bottomY - cameraY2, 0);
            }
        }
        bottomY = (fontHeights[2] * 3) + 6;
    }

    private static void drawSlotChoices(int slot, int mode) {
        drawSlotIcon(slot, 53, 225);
        graphics.setColor(13421772);
        int count = endMarks[slot] - slotCounts[slot];
        for (int i = 0; i < endMarks[slot] - slotCounts[slot]; i++) {
            graphics.setClip(53, 207, 187, bottomY + 6);
            graphics.setColor(mode == 3 ? 0 : 39168);
            // Rows are centred on y 230 in 10 px steps. With count 3 the offsets are -10, 0 and
            // +10.
            int arrowY = 230 + (i * 2 - count + 1) * 10 / 2 + 3;
            // Mode 0 points the triangle up; other modes point it down.
            graphics.fillTriangle(191, arrowY - (mode == 0 ? 0 : 5), 200, arrowY - (mode == 0 ? 0 : 5), 195, arrowY - (mode == 0 ? 5 : 0));
            // slotOrder holds six entries per slot.
            drawText(graphics, menuLabels[slot][slotOrder[6 * slot + i + mode + 3 - endMarks[slot]]], 78,
                    234 + fontMetrics[2] + (i * 2 - count + 1) * 10 / 2, 2, 9, 0);
        }
    }

    private static void drawMenuItems(Graphics g, int x, int y, int itemCount, int baseWidth, int[] itemLabels, int textOffset) {
        int startIdx;
        int itemHeight = itemCount == 2 ? 27 : 18;

        g.setClip(0, 0, 240, 320);

        // Screens 101, 3 and 137 start at the scroll offset coins2. coins2 is zeroed for every
        // screen except 101 and 3.
        if (screenId == 101 || screenId == 3 || screenId == 101 || screenId == 137) {
            startIdx = 1;
        } else {
            startIdx = 0;
        }

        if (screenId != 101 && screenId != 3) {
            coins2 = 0;
        }

        int index = 0 + (startIdx != 0 ? coins2 : 0);

        for (int i = index; i < itemCount; i++) {
            // Hidden rows do not advance y, so the visible rows close up.
            if (!slot4Enabled && screenId == 101 && i == 4) {
                continue;
            }
            if (screenId == 101 && i == 5) {
                continue;
            }
            if (!slot6Enabled && screenId == 101 && i == 6) {
                continue;
            }

            if (highlightIndex != baseWidth) {
                highlightIndex = baseWidth;
            }

            if (i == menuIndex) {
                if (isOnGround) {
                    GameObject.hud.sprite.drawFrame(g, 57, 0, 32, y, 0, 0);
                } else {
                    GameObject.hud.sprite.drawFrame(g, 56, 0, 32, y, 0, 0);
                }
            } else {
                GameObject.hud.sprite.drawFrame(g, 58, 0, 32, y, 0, 0);
            }

            int textY = y + 1 + fontHeights[1] / 2;
            int textX = x + textOffset;

            if (screenId == 101 && i == 4) {
                drawText(g, getString(itemLabels[i]), textX + 2, textY, 1, 2, 1);
            } else if (screenId == 101 && i == 6) {
                drawText(g, getString(itemLabels[i]), textX + 2, textY, 1, 2, 1);
            } else {
                drawText(g, getString(itemLabels[i]), textX + 2, textY, 1, 2, 0);
            }

            // The logo blinks, shown on 4 of every 7 elapsedTime2 ticks.
            if ((screenId == 101 && i == 4 || screenId == 101 && i == 5) && frameCount % 7L < 4L) {
                Device.drawImage(g, logoImage, x + iconOffsetX + 128, textY, 0);
            }

            // Rows are 45 px apart for two items and 36 px otherwise.
            y += 18 + itemHeight;
        }
    }

    private static void resetClip() {
        graphics.setClip(0, 0, 240, 320);
    }

    private static void drawFrame(int x, int y, int width, int height, int borderColor, int fillColor) {
        drawTabButton(x, y, width, height, borderColor, 0, fillColor, 0);
    }

    private static void drawFramedBox(int x, int y, int width, int depth, int borderColor, int midColor, boolean highlightTop) {
        drawBevelBox(x, y, width, depth, borderColor, midColor, highlightTop);
    }
    public static int colorIndex;
    public static int dialogPad;
    public static int cellWidth;
    public static int bottomY2;
    public static byte[][] shapeTable;

    /**
     * The box actually covers (w + cut) by (h + cut) pixels from (x, y). Each edge gets a second
     * line one pixel outside it.
     */
    private static void drawBevelBox(int x, int y, int w, int h, int cut, int color, boolean inset) {
        if (inset) {
            x++;
            y++;
            w += -2;
            h += -2;
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(color);
        graphics.fillRect(x + cut, y, w - cut, h + cut);
        graphics.fillRect(x, y + cut, w + cut, h - cut);
        graphics.fillTriangle(x + cut, y, x, y + cut, x + cut, y + cut);
        graphics.fillTriangle(x, y + h, x + cut, y + h, x + cut, y + h + cut);
        graphics.fillTriangle(x + w, y, x + w, y + cut, x + w + cut, y + cut);
        graphics.fillTriangle(x + w, y + h + cut, x + w, y + h, x + w + cut, y + h);
        graphics.drawLine(x + cut, y, x + w, y);
        graphics.drawLine(x + cut + 1, y - 1, (x + w) - 1, y - 1);
        graphics.drawLine(x + cut, y, x, y + cut);
        graphics.drawLine((x + cut) - 1, y, x, (y + cut) - 1);
        graphics.drawLine(x, y + cut, x, y + h);
        graphics.drawLine(x - 1, y + cut + 1, x - 1, (y + h) - 1);
        graphics.drawLine(x, y + h, x + cut, y + cut + h);
        graphics.drawLine(x, y + h + 1, (x + cut) - 1, y + cut + h);
        graphics.drawLine(x + w, y, x + w + cut, y + cut);
        graphics.drawLine(x + w + 1, y, x + w + cut, y + cut - 1);
        graphics.drawLine(x + w + cut, y + cut, x + w + cut, y + h);
        graphics.drawLine((x + w) + cut + 1, y + cut + 1, x + w + cut + 1, y + h - 1);
        graphics.drawLine(x + w + cut, y + h, x + w, y + h + cut);
        graphics.drawLine(x + w + cut, y + h + 1, x + w + 1, y + h + cut);
        graphics.drawLine(x + cut, y + h + cut, x + w, y + h + cut);
        graphics.drawLine(x + cut + 1, y + h + cut + 1, x + w - 1, y + h + cut + 1);
        // The colour is left at 5525841 and the clip at the full 240x320 screen, so later drawing
        // inherits both.
        graphics.setColor(5525841);
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Style 0 draws only the outline. Style 1 fills it and adds a shadow. Style 2 fills it with a
     * black edge.
     */
    private static void drawTabButton(int x, int y, int w, int h, int cut, int fillColor, int lineColor, int style) {
        int edgeColor;
        if (style > 0) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(fillColor);
            graphics.fillRect(x + cut, y, w - cut, h + cut);
            graphics.fillRect(x, y + cut, w + cut, h - cut);
            graphics.fillTriangle(x + cut, y, x, y + cut, x + cut, y + cut);
            graphics.fillTriangle(x, y + h, x + cut, y + h, x + cut, y + h + cut);
            graphics.fillTriangle(x + w, y, x + w, y + cut, x + w + cut, y + cut);
            graphics.fillTriangle(x + w, y + h + cut, x + w, y + h, x + w + cut, y + h);
            if (style == 2) {
                edgeColor = 0;
            } else {
                edgeColor = lineColor;
            }
            graphics.setColor(edgeColor);
        } else {
            graphics.setColor(lineColor);
        }
        graphics.drawLine(x + cut, y, x + w, y);
        graphics.drawLine(x + cut + 1, y - 1, (x + w) - 1, y - 1);
        graphics.drawLine(x + cut, y, x, y + cut);
        graphics.drawLine((x + cut) - 1, y, x, (y + cut) - 1);
        graphics.drawLine(x, y + cut, x, y + h);
        graphics.drawLine(x - 1, y + cut + 1, x - 1, (y + h) - 1);
        graphics.drawLine(x, y + h, x + cut, y + cut + h);
        graphics.drawLine(x, y + h + 1, (x + cut) - 1, y + cut + h);
        graphics.drawLine(x + w, y, x + w + cut, y + cut);
        graphics.drawLine(x + w + 1, y, x + w + cut, y + cut - 1);
        graphics.drawLine(x + w + cut, y + cut, x + w + cut, y + h);
        graphics.drawLine((x + w) + cut + 1, y + cut + 1, x + w + cut + 1, y + h - 1);
        graphics.drawLine(x + w + cut, y + h, x + w, y + h + cut);
        graphics.drawLine(x + w + cut, y + h + 1, x + w + 1, y + h + cut);
        graphics.drawLine(x + cut, y + h + cut, x + w, y + h + cut);
        graphics.drawLine(x + cut + 1, y + h + cut + 1, x + w - 1, y + h + cut + 1);
        graphics.setColor(5525841);
        if (style == 1) {
            // drop shadow on the right and bottom edges
            graphics.drawLine(x + w + 2, y + 1, x + w + 2, y + h + 2);
            graphics.drawLine(x + w + 2 + 1, y + 1, x + w + 2 + 1, y + h + 2);
            graphics.drawLine(x + 1, y + h + 2, x + 1 + w + 2, y + h + 2);
            graphics.drawLine(x + 1, y + h + 2 + 1, x + 1 + w + 2, y + h + 2 + 1);
        }
        graphics.setClip(0, 0, 240, 320);
    }

    private static void fillRectFramed(int x, int y, int w, int h, int color, boolean framed) {
        graphics.setColor(color);
        graphics.fillRect(x, y, w, h);
        if (framed) {
            drawRaisedFrame(x, y, w, h);
        }
    }

    private static void fillPanelBorder(int x, int y, int w, int h, int color, boolean framed) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(color);
        graphics.fillRect(x, y, w, h);
        if (framed) {
            drawRaisedFrame(x, y, w, h);
        }
    }

    private static void drawSunkenFrame(int x1, int y1, int x2, int y2) {
        graphics.setColor(3482694);
        // The band is 3 pixels thick and includes both end points (x2 - x1 + 3 wide).
        graphics.fillRect(x1, y1, (x2 - x1) + 3, (y2 - y1) + 3);
        graphics.setColor(5257064);
        graphics.drawLine(x1 + 1, y1 + 1, x2 + 1, y2 + 1);
    }

    /**
     * The border is 3 pixels thick inside the given rectangle, with a 1-pixel highlight inset by
     * one pixel.
     */
    private static void drawRaisedFrame(int x, int y, int w, int h) {
        graphics.setColor(3482694);
        graphics.fillRect(x, y, w, 3);
        graphics.fillRect(x, y, 3, h);
        graphics.fillRect(x, y + h + (-3), w, 3);
        graphics.fillRect((x + w) - 3, y, 3, h);
        graphics.setColor(5257064);
        graphics.drawLine(x + 1, y + 1, (x + w) - 2, y + 1);
        graphics.drawLine(x + 1, y + 1, x + 1, (y + h) - 2);
        graphics.drawLine((x + w) - 2, y + 1, (x + w) - 2, (y + h) - 2);
        graphics.drawLine(x + 1, (y + h) - 2, (x + w) - 2, (y + h) - 2);
    }

    private static void drawPanel(int x, int y, int w, int h) {
        fillRectFramed(x, y, w, h, 0, true);
    }

    private static void drawTitledPanel(int x, int y, int w, int h, int dividerY, int titleFrame) {
        fillRectFramed(x, y, w, h, 0, true);
        // A dividerY of 0 skips the divider, but the title frame is still drawn.
        if (dividerY != 0) {
            drawSunkenFrame(x, (y + dividerY) - 3, (x + w) - 3, (y + dividerY) - 3);
        }
        GameObject.hud.sprite.drawFrame(graphics, titleFrame, 0, 15, (y + dividerY) - 13, 0, 0);
    }

    private static void drawHexBoard(int x, int y, int radius) {
        GameObject.hud.sprite.drawFrame(graphics, 44, 0, x, y + 0, 0, 0);
        int[] xs = polyX[0];
        // Slot 0 of polyX/polyY is shared; drawShapeOutline with slot 0 overwrites these vertices.
        polyX[0][3] = x;
        xs[0] = x;
        polyY[0][0] = y - radius;
        // Vertex 0 is the top, 1 and 2 are on the right, 3 is the bottom, and 4 and 5 are on the
        // left.
        polyX[0][1] = polyX[0][2] = x + ((radius * maxLight) >> 8);
        polyY[0][1] = polyY[0][5] = y - ((radius * minLight) >> 8);
        polyY[0][2] = polyY[0][4] = y + ((radius * minLight) >> 8);
        polyY[0][3] = y + radius;
        polyX[0][4] = polyX[0][5] = x - ((radius * maxLight) >> 8);
        drawText(graphics, getString(158), polyX[0][0], (polyY[0][0] - fontMetrics[2]) + fontHeights[2], 2, 2, 0);
        drawText(graphics, getString(156), (polyX[0][0] + 48) - 4, polyY[0][1] - fontMetrics[2], 2, 4, 0);
        drawText(graphics, getString(435), (polyX[0][0] + 48) - 4, polyY[0][2] + (fontMetrics[2] >> 1), 2, 4, 0);
        drawText(graphics, getString(159), polyX[0][3], polyY[0][3], 2, 2, 0);
        drawText(graphics, getString(436), (polyX[0][0] - 48) + 4, polyY[0][4] + 7, 2, 1, 0);
        drawText(graphics, getString(161), (polyX[0][0] - 48) + 4, polyY[0][5] - fontMetrics[2], 2, 1, 0);
    }

    private static void drawShape(int x, int y, int scale, byte[] shape, int offset, int slot, int color) {
        drawShapeOutline(x, y, scale, shape, offset, slot, color);
    }

    private static void drawShapeOutline(int x, int y, int scale, byte[] shape, int offset, int slot, int color) {
        byte[] offsets;
        // The offset table is chosen by array identity, not content. Only the arrays held in
        // shapeTable[0] and shapeTable[1] read through saveSlotData; any other array, even an
        // equal copy, uses columnMap.
        if (shape == shapeTable[0] || shape == shapeTable[1]) {
            offsets = saveSlotData;
        } else {
            offsets = columnMap;
        }
        byte top = shape[offsets[0] + offset];
        byte bottom = shape[offsets[1] + offset];
        byte upperLeft = shape[offsets[2] + offset];
        byte upperRight = shape[offsets[3] + offset];
        byte lowerRight = shape[offsets[4] + offset];
        byte lowerLeft = shape[offsets[5] + offset];
        polyX[slot][0] = x;
        // A stat of 10 puts the vertex on the centre and a stat of 0 puts it farthest out. For
        // example, scale 4 and top 3 give y - 28.
        polyY[slot][0] = y - ((10 - top) * scale);
        // maxLight and minLight are fixed-point factors with 8 fractional bits, hence the >> 8.
        // For example, (10 - 4) * 5 * 222 >> 8 = 26.
        polyX[slot][1] = x + (((10 - upperRight) * scale * maxLight) >> 8);
        polyY[slot][1] = y - (((10 - upperRight) * scale * minLight) >> 8);
        polyX[slot][2] = x + (((10 - lowerRight) * scale * maxLight) >> 8);
        polyY[slot][2] = y + (((10 - lowerRight) * scale * minLight) >> 8);
        polyX[slot][3] = x;
        polyY[slot][3] = y + ((10 - bottom) * scale);
        polyX[slot][4] = x - (((10 - lowerLeft) * scale * maxLight) >> 8);
        polyY[slot][4] = y + (((10 - lowerLeft) * scale * minLight) >> 8);
        polyX[slot][5] = x - (((10 - upperLeft) * scale * maxLight) >> 8);
        polyY[slot][5] = y - (((10 - upperLeft) * scale * minLight) >> 8);
        graphics.setColor(color);
        for (int i = 0; i < polyX[0].length; i++) {
            // Each of the six edges is drawn twice, the second copy one pixel higher, giving a
            // 2-pixel line. The modulo sends the last edge from vertex 5 back to vertex 0.
            graphics.drawLine(polyX[slot][i % polyX[0].length], polyY[slot][i % polyX[0].length], polyX[slot][(i + 1) % polyX[0].length], polyY[slot][(i + 1) % polyX[0].length]);
            graphics.drawLine(polyX[slot][i % polyX[0].length], polyY[slot][i % polyX[0].length] - 1, polyX[slot][(i + 1) % polyX[0].length], polyY[slot][(i + 1) % polyX[0].length] - 1);
        }
    }

    private static void drawMarker(int x, int y, int fillColor, int borderColor) {
        graphics.setColor(fillColor);
        graphics.fillRect(x, y, 3, 3);
        graphics.setColor(borderColor);
        graphics.drawLine(x - 1, y, x - 1, y + 2);
        graphics.drawLine(x + 3, y, x + 3, y + 2);
        graphics.drawLine(x, y - 1, x + 2, y - 1);
        graphics.drawLine(x, y + 3, x + 2, y + 3);
    }

    public static int absValue(int value) {
        // Integer.MIN_VALUE has no positive counterpart and comes back negative.
        return value < 0 ? -value : value;
    }

    private static void scrollBanner(int restX, int lineY, int startFrame, int duration, int exitFrame) {
        // The first duration + 1 steps slide the line in, halving the remaining gap (240 - restX)
        // each step. The next two steps snap it to restX, and from exitFrame it slides out to the
        // right. bannerX and animStep2 must be zeroed with resetCounters first.
        if (animStep2 - startFrame < duration + 1 && animStep2 - startFrame >= 0) {
            graphics.setClip(0, lineY - 1, 240, 2);
            graphics.setColor(Integer.MAX_VALUE);
            graphics.drawLine(240 - bannerX, lineY, (240 - bannerX) + 70, lineY);
            if ((240 - bannerX) - 1 > restX) {
                bannerX += (240 - restX) >> 1;
            }
        } else if (animStep2 - startFrame > duration + 1 && animStep2 - startFrame < duration + 3) {
            bannerX = restX;
        } else if (animStep2 - startFrame < duration + exitFrame + 1 && animStep2 - startFrame >= exitFrame) {
            graphics.setClip(0, lineY - 1, 240, 2);
            graphics.setColor(Integer.MAX_VALUE);
            graphics.drawLine(bannerX, lineY, bannerX + 70, lineY);
            if (bannerX < 240) {
                bannerX += (240 - restX) >> 1;
            }
        }
        // scrollBanner and scrollLine share this counter, and each call advances it.
        animStep2++;
    }

    private static void scrollLine(int top, int height, int endFrame) {
        // Past endFrame + 20 the method returns without advancing animStep2, so the counter stops
        // here.
        if (animStep2 > endFrame + 20) {
            return;
        }
        // For example, height 80 gives step 10. lastTouchY grows over the five frames before
        // endFrame to 50, and the band height 79 - 100 falls below zero, so the band is no longer
        // drawn.
        int step = (height >> 1) / 4;
        graphics.setClip(0, top, 240, height + 1);
        graphics.setColor(10289013);
        if (animStep2 < endFrame) {
            // The line grows 46 pixels per frame, spanning the 240-pixel width by frame 6. This
            // matches the animStep2 > 5 check below.
            graphics.drawLine(0, top + lastTouchY, animStep2 * 46, top + lastTouchY);
        } else {
            graphics.drawLine(bannerX, top + (height / 2), 240, top + (height / 2));
        }
        if (animStep2 > 5) {
            if ((height - 1) - (lastTouchY * 2) > 0) {
                drawGradient(graphics, 0, (top + 1) + lastTouchY, 240, (height - 1) - (lastTouchY * 2), 0, 1846243);
            }
            if ((height - 1) - (lastTouchY * 2) > 10) {
                graphics.setColor(0);
                graphics.fillRect(0, ((top + 1) + lastTouchY) - 2, 240, 2);
                graphics.fillRect(0, (top + 1) + lastTouchY + (height - 1) - (lastTouchY * 2), 240, 2);
            }
            if (animStep2 > endFrame - 6 && animStep2 < endFrame) {
                lastTouchY += step;
            }
            if (animStep2 > endFrame) {
                // bannerX must start at 0. Two steps of 120 push the line off the 240-pixel
                // screen.
                bannerX += 120;
            }
        }
        animStep2++;
    }

    private static void setCameraCentered(int left, int top, int width, int height, int margin) {
        setCamera(left, top, width, height, margin, true);
    }

    private static void setCamera(int left, int top, int width, int height, int margin, boolean perspective) {
        if (perspective) {
            colorIndex = left;
            colorSecondary = top;
            buyIndex = width;
            dialogH = height;
            dialogPad = colorSecondary;
            // The far row is narrower by margin on each side, and the near row (bottomX) uses the
            // full width. projectPoint interpolates between the two.
            cellWidth = buyIndex - (margin * 2);
            bottomY2 = colorSecondary + dialogH + 0 + (-5);
            bottomX = buyIndex;
        } else {
            // Without perspective the origin is the right edge, and projectPoint's x grows
            // leftward as depth rises.
            colorIndex = left + width;
            colorSecondary = top;
            buyIndex = width;
            dialogH = height;
        }
    }

    private static void drawUnitMarkers() {
        for (int i = 0; i < 11; i++) {
            // With needsRedraw every one of the 11 units in team 0 is drawn; otherwise only the
            // selected unit is drawn.
            if (needsRedraw || i == menuIndex) {
                Unit unit = GameState.teams[0].units[i];
                int type = unit.role;
                if (type == 1) {
                    // Type 1 units are projected two columns to the right. projectTile only sets
                    // cursorX/cursorY, which the icon call below reads, so the two calls must stay
                    // in this order.
                    projectTile(unit.formationX + 2, unit.formationY, false);
                } else {
                    projectTile(unit.formationX, unit.formationY, false);
                }
                if (GameState.teams[0].units[i].status == 0) {
                    drawSoftKeyIcon(cursorX - 12, cursorY + 7, type, i == menuIndex && !cursorHidden);
                }
            }
        }
    }

    private static void projectCamera(int unused, int depth, int lateral) {
        projectPoint(depth, lateral, true);
    }

    private static void projectPoint(int depth, int lateral, boolean perspective) {
        if (perspective) {
            if (gameState == 4) {
                // In state 4 depth is mirrored, so the board is seen from the other end.
                depth = 528 - depth;
            }
            // Depth 0 maps to the far row and depth 528 to the near edge. With a span of 100,
            // depth 264 gives row 50. The span is dialogH - 5, so a camera set with height 5 makes
            // the next line divide by zero.
            int row = (depth * (bottomY2 - dialogPad) * 2) / 1056;
            // the row width is interpolated between the far and near widths
            int offset = lateral * ((bottomX * row + cellWidth * (bottomY2 - dialogPad - row)) / (bottomY2 - dialogPad)) * 2 / 672;
            cursorX = (offset >> 1) + (buyIndex >> 1) + colorIndex;
            cursorY = dialogPad + row;
            return;
        }
        cursorX = -depth * 2 * dialogH / 672 + colorIndex;
        cursorY = lateral * buyIndex / 1056 + colorSecondary + (dialogH >> 1);
    }

    private static void setCameraOffset(int x, int y, int w, int h, boolean rotated) {
        if (!rotated) {
            colorIndex = x + 0;
            colorSecondary = y + 0;
            buyIndex = w + 0;
            dialogH = h + 0;
        } else {
            // When rotated, the origin is the bottom edge and the axes swap. This must pair with
            // projectTile(..., true), which swaps them back.
            colorIndex = y + 0 + h;
            colorSecondary = x;
            dialogH = w;
            buyIndex = h;
        }
    }

    private static void projectTile(int col, int row, boolean rotated) {
        // Each tile is 32 units, so 1056 wide is 33 columns and 672 high is 21 rows. Column 0
        // lands on the area's centre, not its left edge.
        int px = col << 5;
        int py = row << 5;
        if (rotated) {
            cursorX = py * buyIndex / 1056 + (dialogH >> 1) + colorSecondary;
            cursorY = -px * dialogH / 672 - (buyIndex >> 1) + colorIndex;
            return;
        }
        cursorX = px * buyIndex / 1056 + (buyIndex >> 1) + colorIndex;
        cursorY = py * dialogH / 672 + (dialogH >> 1) + colorSecondary;
    }

    private static void drawScene() {
        if (currentScreen != null) {
            currentScreen.drawFrame(graphics, 0, 0, 0, 0, 0, 0);
        } else {
            clearScreen(0);
        }
    }

    private static void drawIntro() {
        drawPanel(5, 83, 230, 180);
        // Each offset is held for two frames, so one bounce cycle lasts 16 frames.
        byte[] bounce = {0, 1, 2, 1, 0, -1, -2, -1};
        // The text shows for frames 9 to 43, and the dialog from frame 56 on.
        if (frameCounter < 44 && frameCounter >= 9) {
            applyTextStyle(0);
            drawTextBlock(new StringBuffer().append(getString(79 + variant)).append(getString(455)).toString(), 120 + bounce[(frameCounter / 2) % 8], 103, fontMetrics[1], 2, 0, -1, false, true);
        }
        if (frameCounter > 44 + 11) {
            drawDialog(getString(316));
        }
        frameCounter++;
    }

    public static void resetCounters() {
        animStep2 = 0;
        bannerX = 0;
        lastTouchY = 0;
    }

    /**
     * Only the first occurrence of marker is replaced. If it is absent, text is returned
     * unchanged.
     */
    public static String replaceChar(String text, char marker, String replacement) {
        StringBuffer stringBuffer = new StringBuffer(text);
        int indexOf = text.indexOf(marker);
        if (indexOf != -1) {
            stringBuffer.deleteCharAt(indexOf);
            return stringBuffer.insert(indexOf, replacement).toString();
        }
        return text;
    }

    private static void drawSignBanner(int x, int y, int w, int h, int slant, int fillColor, int stripeColor, int style) {
        graphics.setColor(fillColor);
        graphics.fillRect(x, y, w, h + 1);
        graphics.fillTriangle(x, y, x, y + h, x - slant, y + h);
        graphics.fillTriangle(x + w, y, x + w, y + h, x + slant + w, y + h);
        if (style == 2) {
            graphics.setColor(stripeColor);
            // Each of the five stripes is 4 pixels wider than the last. A height under 12 makes
            // them zero pixels tall.
            for (int i = 0; i < 5; i++) {
                graphics.fillRect(x - (i * 2), y + ((i * 2) * h / 10), w + (i * 4), h / 12);
            }
            graphics.setColor(16777215);
            graphics.drawLine(x, y, x + w, y);
            graphics.drawLine(x, y, x - slant, y + h);
            graphics.drawLine(x - slant, y + h, x + w + slant, y + h);
            graphics.drawLine(x + w, y, x + w + slant, y + h);
            graphics.drawLine(x - slant + ((w + (slant * 2)) / 6), y + h, (x - slant) + ((w + (slant * 2)) / 6) + 4, (y + h) - ((h * 2) / 5));
            graphics.drawLine((x - slant) + ((w + (slant * 2)) / 6) + 4, (y + h) - ((h * 2) / 5), (x - slant) + ((w + (slant * 2)) / 6) + 4 + 46, (y + h) - ((h * 2) / 5));
            graphics.drawLine((x + w + slant) - ((w + (slant * 2)) / 6), y + h, (x - slant) + ((w + (slant * 2)) / 6) + 4 + 46, (y + h) - ((h * 2) / 5));
            graphics.drawLine(x - slant + (((w + (slant * 2)) * 2) / 6), y + h, (x - slant) + (((w + (slant * 2)) * 2) / 6) + 2, (y + h) - ((h * 4) / 15));
            graphics.drawLine((x - slant) + (((w + (slant * 2)) * 2) / 6) + 2, (y + h) - ((h * 4) / 15), (x - slant) + ((w + (slant * 2)) / 6) + 2 + 38, (y + h) - ((h * 4) / 15));
            graphics.drawLine((x + w + slant) - (((w + (slant * 2)) * 2) / 6), y + h, (x - slant) + ((w + (slant * 2)) / 6) + 2 + 38, (y + h) - ((h * 4) / 15));
            // The clip is left narrowed after the arcs, so callers must reset it.
            graphics.setClip((x + (w / 2)) - 15, y, 40, 20);
            graphics.drawArc((x + (w / 2)) - 15, y - 10, 30, 20, 180, 360);
            graphics.setClip((x - slant) + ((w + (slant * 2)) / 6) + 18, ((y + h) - ((h * 2) / 5)) - 10, 30, 20);
            graphics.drawArc((x - slant) + ((w + (slant * 2)) / 6) + 18, ((y + h) - ((h * 2) / 5)) - 5, 20, 10, 10, 170);
        }
    }

    private static boolean isLocked() {
        // The menu is unlocked only when menuMode is 0 and gameMode2 is neither 2 nor 6.
        return (competitionMode == 0 && gameMode2 != 2 && gameMode2 != 6) ? false : true;
    }
    public static int bannerIndex;
    public static int allocIndex = 0;
    public static int tutColor;
    public static int slotOffsetX, slotOffsetY;
    public static int stageId;
    public static int maxAnim;
    public static boolean hasSpecial1;
    public static int slotNumber, unitIndex;
    public static int centerX, gridStride;
    private static boolean audioEnabled;
    public static int channelSelect;
    private static byte[] boardLabels;
    private static boolean hasBackup;
    private static byte[] charFlags;

    private static void paintScreen() {
        // Every screen except 119 has needsRedraw set on each call, so their needsRedraw branches
        // run every frame. Only screen 119 draws its backdrop and header once and then keeps the
        // flag cleared.
        if (screenId != 119) {
            needsRedraw = true;
        }
        switch (screenId) {
            case 3: {
                paintPauseMenu();
                break;
            }
            case 50: {
                drawBottomBar();
                break;
            }
            case 51: {
                drawTeamStats();
                break;
            }
            case 101: {
                // Music starts on the call where blinkCounter2 has reached 1, and only while
                // musicOn is set. With audioEnabled it then clears musicOn so the track is not
                // started again.
                if (blinkCounter2 == 1 && musicOn) {
                    playTrack(10);
                    if (audioEnabled) musicOn = false;
                }
                if (needsRedraw) {
                    drawBackdrop(true, false);
                    if (!fastMode) {
                        graphics.setClip(0, 0, 240, 320);
                        drawScene();
                    }
                } else {
                    graphics.setClip(160, 140, 80, 157);
                    drawScene();
                }
                menuIds = new int[] { 26, 27, 30, 38, 34, 41, 43, 33, 36 };
                itemTotal = 0;
                // Index 5 is never shown, and 4 and 6 only when their slot flags are set, so
                // itemTotal is between 6 and 8.
                for (int i = 0; i < menuIds.length; ++i) {
                    if ((GameCanvas.slot4Enabled || i != 4) && i != 5 && (GameCanvas.slot6Enabled || i != 6)) {
                        ++itemTotal;
                    }
                }
                int maxItems2 = 0, menuItems2 = 0, totalIndex2 = 0;
                // Walks forward from the scroll offset coins2 until six shown entries are counted,
                // skipping hidden indices. maxItems2 is the raw span those six cover. With coins2
                // 0 and both slots disabled, indices 4, 5 and 6 are skipped, so the span is 9.
                // With both slots enabled, only 5 is skipped and the span is 7. Indices past 6
                // always count, so the loop ends.
                while (menuItems2 < 6) {
                    if ((GameCanvas.slot4Enabled || totalIndex2 + coins2 != 4) && totalIndex2 + coins2 != 5 && (GameCanvas.slot6Enabled || totalIndex2 + coins2 != 6)) {
                        ++menuItems2;
                    }
                    ++maxItems2;
                    ++totalIndex2;
                }
                drawMenuItems(graphics, 120, 60, coins2 + maxItems2 > 9 ? 9 : (maxItems2 + coins2), menuIndex, menuIds, 0);
                final int max2 = (itemTotal < 6) ? itemTotal : 6;
                // This is the vertical centre of the visible rows at 36 pixels each. For six rows,
                // 65 + (216 - 18) / 2 = 164, and the clips below sit at 164 + 108 + 3 and 164 -
                // 108 - 19.
                final int anim2 = 65 + ((max2 * 36 - 18) / 2);
                if (!needsRedraw) {
                    graphics.setClip(98, anim2 + max2 * 36 / 2 + 3, 35, 20);
                    drawScene();
                    graphics.setClip(98, anim2 - max2 * 36 / 2 - 14 - 5, 35, 20);
                    drawScene();
                }
                // drawSlotFrame is only needed when there are more entries than the six visible
                // rows.
                if (itemTotal > 6) {
                    drawSpriteFlat(115, anim2 - 2, max2 * 36 / 2 + 3, 0);
                }
                if (needsRedraw) {
                    drawHeader(getString(0), false, true);
                    needsRedraw = false;
                }
                drawLabel(getString(283), 0, 297, 240, GameCanvas.fontMetrics[2] + 10, 2132310789);
                drawHeader(getString(0), false, true);
                processState();
                drawCheatMode();
                break;
            }
            case 102: {
                if (needsRedraw) {
                    drawBackdrop(true, false);
                    if (!fastMode) {
                        graphics.setClip(0, 0, 240, 320);
                    }
                    drawScene();
                }
                // The full list has nine rows, but only two when menuMode is nonzero or mode is
                // 120. startY centres the panel around 138: 38 for nine rows and 108 for two, with
                // a panel height of 24 per row plus 29.
                int size2 = (competitionMode == 0) ? 9 : 2;
                if (returnScreen == 120) {
                    size2 = 2;
                }
                menuIds = new int[] { 116, 117, 118, 119, 120, 121, 122, 123, 124 };
                final int startY = 138 - (size2 + 1) * 20 / 2;
                if (needsRedraw) {
                    drawPanel(16, startY, 208, size2 * 24 + 29);
                }
                final int tCard = (competitionMode == 0) ? dragCount : 0;
                for (int i = 0; i < size2; ++i) {
                    if (needsRedraw || i == menuIndex) {
                        // dragCount shifts the rows of the nine-row list. Only the selected row is
                        // repainted unless a full redraw is pending.
                        int iY = startY + 18 + (i - tCard) * 24;
                        if (i == menuIndex) {
                            GameObject.hud.sprite.drawFrame(graphics, 54, 0, -2, iY - 2, 0, 0);
                        }
                        // The selected row gets its frame except row 8 while gameMode is 1,
                        // because bonusIndex is pinned to 3 there and cannot be changed.
                        if (i != menuIndex || (menuIndex == 8 && gameMode == 1 && bonusIndex == 3)) {
                        }
                        else {
                            drawSpriteFlat(163, iY + 4, 41, 1);
                        }
                        iY += GameCanvas.fontMetrics[1] / 2 + 4;
                        drawText(graphics, getString(menuIds[i]), 26, iY, 2, ((i == menuIndex) ? 17 : 17), 0);
                        String optionString = "";
                        switch (i) {
                            case 0: {
                                // timeLimits holds bytes, and StringBuffer.append(byte) appends
                                // the number, not a character.
                                optionString = new StringBuffer().append(timeLimits[boardIndex]).append(" ").append(getString(102)).toString();
                                break;
                            }
                            case 1: {
                                optionString = getString(135 + channelSelect);
                                break;
                            }
                            case 2: {
                                optionString = getString(234 + bestScore);
                                break;
                            }
                            case 3: {
                                // In each setting, the last value of its cycle shows shared string
                                // 125. The other values index their own string run, so the counts
                                // passed to adjustWrapped must stay in step. For example,
                                // cardIndex has 7 values and 6 maps to 125, gameMode has 4 and 3
                                // maps to 125, and coinCount2 has 3 and 2 maps to 125.
                                optionString = getString((cardIndex == 6) ? 125 : (126 + cardIndex));
                                break;
                            }
                            case 4: {
                                optionString = getString((gameMode == 3) ? 125 : (141 + gameMode));
                                break;
                            }
                            case 5: {
                                optionString = getString((coinCount2 == 2) ? 125 : (144 + coinCount2));
                                break;
                            }
                            case 6: {
                                optionString = getString((ammo == 4) ? 125 : (146 + ammo));
                                break;
                            }
                            case 7: {
                                optionString = getString(250 + (hasSpecial1 ? 0 : 1));
                                break;
                            }
                            case 8: {
                                // bonusIndex 0 to 2 use strings 150 to 152, 3 uses 148 and 4 uses
                                // 125.
                                int bonusStrID = 125;
                                if (bonusIndex == 3) {
                                    bonusStrID = 148;
                                }
                                else if (bonusIndex == 4) {
                                    bonusStrID = 125;
                                }
                                else {
                                    bonusStrID = 150 + bonusIndex;
                                }
                                optionString = getString(bonusStrID);
                                break;
                            }
                        }
                        drawText(graphics, optionString, 163, iY, 2, ((i == menuIndex) ? 18 : 18), 0);
                    }
                }
                if (returnScreen != 120) {
                    drawLabel(getString(17), 0, 297, 240, 15, 2132310789);
                }
                if (needsRedraw) {
                    needsRedraw = false;
                    drawHeader(getString(1), true, returnScreen != 120);
                }
                drawHeader(getString(1), true, returnScreen != 120);
                needsRedraw = false;
                menuIndex = adjustWrapped(1, 16, menuIndex, size2, true);
                if (menuIndex == 0) {
                    boardIndex = adjustWrapped(64, 4, boardIndex, 5, false);
                    writeSave(true);
                }
                if (menuIndex == 1) {
                    channelSelect = adjustWrapped(64, 4, channelSelect, 6, false);
                    writeSave(true);
                }
                else if (menuIndex == 2) {
                    bestScore = adjustWrapped(64, 4, bestScore, 2, false);
                }
                else if (menuIndex == 3) {
                    cardIndex = adjustWrapped(64, 4, cardIndex, 7, false);
                }
                else if (menuIndex == 4) {
                    // Switching gameMode to 1 forces bonusIndex to 3, and row 8 keeps it there
                    // while gameMode stays 1.
                    gameMode = adjustWrapped(64, 4, gameMode, 4, true);
                    if (gameMode == 1) {
                        bonusIndex = 3;
                    }
                }
                else if (menuIndex == 5) {
                    coinCount2 = adjustWrapped(64, 4, coinCount2, 3, false);
                }
                else if (menuIndex == 6) {
                    ammo = adjustWrapped(64, 4, ammo, 5, false);
                }
                else if (menuIndex == 7) {
                    if (isKeyPressed(64) || isKeyPressed(4)) {
                        hasSpecial1 = !hasSpecial1;
                    }
                }
                else if (menuIndex == 8) {
                    if (gameMode == 1) {
                        bonusIndex = 3;
                    }
                    else {
                        bonusIndex = adjustWrapped(64, 4, bonusIndex, 5, false);
                    }
                }
                processState();
                break;
            }
            case 103: {
                drawTeamSelect();
                break;
            }
            case 104: {
                drawMatchIntro();
                break;
            }
            case 105: {
                drawTactics();
                break;
            }
            case 106: {
                drawSelectionPanel();
                break;
            }
            case 107: {
                fullRedraw = true;
                // This screen draws nothing. It copies centerX into gridStride, flags a full
                // redraw and moves straight to screen 50.
                gridStride = centerX;
                changeState(50);
                break;
            }
            case 108: {
                if (needsRedraw) {
                    drawBackdrop(true, false);
                    needsRedraw = false;
                }
                if (!fastMode) {
                    graphics.setClip(0, 0, 240, 320);
                    drawScene();
                }
                menuIds = new int[] { 184, 185, 186, 0 };
                drawMenuItems(graphics, 115, 101, 4, menuIndex, menuIds, 0);
                drawHeader(getString(11), true, true);
                processState();
                break;
            }
            case 109: {
                if (needsRedraw) {
                    drawBackdrop(true, false);
                    if (!fastMode) {
                        graphics.setClip(0, 0, 240, 320);
                        drawScene();
                    }
                }
                byteFlag = 0;
                drawHelpText();
                if (needsRedraw) {
                    drawHeader(getString(10), true, true);
                    needsRedraw = false;
                }
                processState();
                break;
            }
            case 110: {
                drawStatusPanel();
                break;
            }
            case 111:
            case 122: {
                processState();
                break;
            }
            case 112: {
                drawScene();
                ++frameCounter;
                // Each step of the sway table is held for 4 frames, so the text swings between -2
                // and +2 pixels around x 120 in a 32-frame cycle.
                final byte[] flipFrames = { 0, 1, 2, 1, 0, -1, -2, -1 };
                drawHeader(getString(237), false, true);
                String continueGame = null;
                // The backup entry, string 44, replaces the variant's own title only for variant
                // 0.
                if (hasBackup && variant == 0) {
                    continueGame = getString(44);
                }
                else {
                    continueGame = getString(79 + variant);
                }
                drawPanel(5, 96, 230, 128);
                drawTextLine(new StringBuffer().append(getString(453)).append(continueGame).append(getString(454)).toString(), 120 + flipFrames[frameCounter / 4 % 8], 120, 20, 1, 2, 0, -1);
                processState();
                break;
            }
            case 113: {
                graphics.setClip(0, 0, 240, 320);
                if (needsRedraw) {
                    drawBackdrop(true, false);
                    needsRedraw = false;
                }
                drawScene();
                if (canSave && canLoad) {
                    final String s2 = wrapText(getString(347), 214);
                    final int totalLines2 = countLines(s2);
                    drawTitledPanel(5, 96, 230, 128, 0, 53);
                    drawButton(4, 81, getString(236), 1, 0, 2, true);
                    // The text is centred on y 141 using the font's line height from
                    // fontMetrics[2].
                    drawTextBlock(s2, 120, 141 - totalLines2 * GameCanvas.fontMetrics[2] / 2, GameCanvas.fontMetrics[2], 2, 0, -1, false, true);
                    graphics.setClip(0, 0, 240, 320);
                    loadSlotTiles(1, animFrame2, 0);
                    // The 33 extra pixels make room for the icon and spacing beside the name. Name
                    // and icon are placed from the same width so the pair is centred on the
                    // 240-pixel screen. For a name 60 pixels wide (93 in total), the name is at
                    // 164 and the icon at 77.
                    final int nameWidth2 = measureText(playerNames[1], 2) + 21 + 4 + 2 + 6;
                    drawText(graphics, playerNames[1], ((240 + nameWidth2) >> 1) - 2, 206, 2, 20, 0);
                    drawButtonIcon(graphics, animFrame2, ((240 - nameWidth2) >> 1) + 4, 199);
                }
                else {
                    paintContinueFallback();
                }
                drawHeader(getString(236), false, true);
                processState();
                break;
            }
            case 114:
            case 126: {
                if (needsRedraw) {
                    drawBackdrop(true, false);
                    needsRedraw = false;
                }
                // hintKey is reset before the summaries because a summary may set it. The footer
                // only appends a hint string when one was set.
                hintKey = -1;
                drawScene();
                if (SCREEN_4 > 0 && (choiceCount > 0 || firstMoveDone)) {
                    drawMenuList();
                }
                else if (choiceCount >= 3 && competitionMode != 2 && screenId != 126) {
                    drawBoard();
                }
                else {
                    drawSortedEntries();
                }
                drawLabel(new StringBuffer().append(getString(14)).append("   ").append((hintKey != -1) ? getString(hintKey) : "").toString(), 0, 297, 240, GameCanvas.fontMetrics[2] + 10, 2132310789);
                // The header is string 5 normally, 6 for variant 2 and 7 for variants 3 and 4.
                drawHeader(getString(5 + ((variant == 2) ? 1 : ((variant >= 3 && variant <= 4) ? 2 : 0))), screenId == 114, competitionMode != 6);
                processState();
                break;
            }
            case 115: {
                if (needsRedraw) {
                    drawBackdrop(true, false);
                    needsRedraw = false;
                }
                if (!fastMode) {
                    graphics.setClip(0, 0, 240, 320);
                    drawScene();
                }
                drawChoiceList();
                drawLabel(getString(14), 0, 297, 240, GameCanvas.fontMetrics[2] + 10, 2132310789);
                drawHeader(getString(9), false, true);
                processState();
                break;
            }
            case 116: {
                if (needsRedraw) {
                    drawBackdrop(true, false);
                    needsRedraw = false;
                }
                if (!fastMode) {
                    graphics.setClip(0, 0, 240, 320);
                    drawScene();
                }
                drawChoiceList();
                // The header is string 6 for variants up to 2 and 7 above.
                drawHeader(getString(6 + ((variant <= 2) ? 0 : 1)), true, true);
                processState();
                break;
            }
            case 119: {
                if (needsRedraw) {
                    drawBackdrop(true, false);
                    if (!fastMode) {
                        graphics.setClip(0, 0, 240, 320);
                        drawScene();
                    }
                    drawHeader(getString(35), true, false);
                    needsRedraw = false;
                }
                drawDialog(getString(316));
                processState();
                break;
            }
            case 120: {
                drawMenuOptions();
                break;
            }
            case 121: {
                if (needsRedraw) {
                    graphics.setClip(0, 0, 240, 320);
                    drawScene();
                    drawHeader(getString(93), true, false);
                    needsRedraw = false;
                }
                drawDialog(getString(346));
                processState();
                break;
            }
            case 123: {
                drawDialog();
                break;
            }
            case 124: {
                if (inDialog) {
                    renderCommands();
                    drawBackdrop(true, true);
                }
                else if (needsRedraw) {
                    drawBackdrop(!fastMode, fastMode);
                    drawMenuBar();
                    needsRedraw = false;
                    if (!fastMode) {
                        drawScene();
                    }
                }
                // In the gameMode2 2 pause menu the two ids are 194 and 193, so frameSkip 0 and 1
                // map to strings 194 and 193 here rather than 192 + frameSkip.
                if (gameMode2 == 2) {
                    if (frameSkip == 1) {
                        drawHeader(getString(193), false, true);
                    }
                    else {
                        drawHeader(getString(194), false, true);
                    }
                }
                else {
                    drawHeader(getString(192 + frameSkip), false, true);
                }
                menuIds = new int[] { 234, 235 };
                drawMenuItems(graphics, 115, 101, 2, menuIndex, menuIds, 0);
                processState();
                break;
            }
            case 125: {
                graphics.setClip(0, 0, 240, 320);
                if (needsRedraw) {
                    drawBackdrop(true, false);
                    if (!fastMode) {
                        drawScene();
                    }
                }
                drawFrame(24, 81, 192, 180, 4, 8962934);
                drawBevelBox(24, 81, 192, 162, 4, 2003762994, true);
                drawButton(32, 241, getString(79 + menuIndex), 2, 0, 2, true);
                drawSprite(120, 241 + 4, 41 + 16, 1, 0);
                anchorY = 81 + 11;
                // charFlags holds two bytes per entry: a flag, where 1 means the entry has an
                // icon, and then that icon's index. Five entries need at least ten bytes.
                final boolean playerTypeCharacter2 = charFlags[menuIndex * 2] != 1;
                if (playerTypeCharacter2) {
                    graphics.setColor(16777215);
                    final String anchorString = wrapText(getString(252), 180);
                    drawTextLine(anchorString, 120, 91, 9, 1, 2, 0, -1);
                }
                else {
                    loadSlotTiles(0, charFlags[menuIndex * 2 + 1], 0);
                    final String charString2 = new StringBuffer().append(playerNames[0]).append(" ").append(getString(101)).toString();
                    drawButtonIcon(graphics, charFlags[menuIndex * 2 + 1], 109, 91);
                    drawText(graphics, charString2, 120, 109, 1, 2, 0);
                }
                drawLoadingSprite(playerTypeCharacter2 ? 1 : 0);
                if (isKeyPressed(64) || isKeyPressed(4)) {
                    menuIndex = adjustWrapped(64, 4, menuIndex, 5, true);
                    // Tiles are reloaded for the newly selected entry so the icon drawn next frame
                    // matches it.
                    loadSlotTiles(0, charFlags[menuIndex * 2 + 1], 0);
                }
                if (needsRedraw) {
                    drawHeader(getString(93), true, false);
                    needsRedraw = false;
                }
                processState();
                break;
            }
            case 129: {
                // tournamentType 0 gives three entries starting at string 79, and 1 gives two entries
                // starting at 82.
                final int offsetTitle2 = (tournamentType == 0) ? 79 : 82;
                if (needsRedraw) {
                    drawBackdrop(true, false);
                    if (!fastMode) {
                        graphics.setClip(0, 0, 240, 320);
                        drawScene();
                    }
                    if (tournamentType == 0) {
                        menuIds = new int[] { offsetTitle2, offsetTitle2 + 1, offsetTitle2 + 2 };
                    }
                    else if (tournamentType == 1) {
                        menuIds = new int[] { offsetTitle2, offsetTitle2 + 1 };
                    }
                    drawMenuItems(graphics, 120, 105 + 1, menuIds.length, menuIndex, menuIds, 0);
                }
                drawHeader(getString(28 + tournamentType), true, true);
                processState();
                break;
            }
            case 131: {
                if (needsRedraw) {
                    drawBackdrop(!fastMode, fastMode);
                    if (!fastMode) {
                        drawScene();
                    }
                    needsRedraw = false;
                    drawHeader(getString(32), true, true);
                }
                menuIds = new int[] { 96, 97, 98 };
                drawMenuItems(graphics, 120, 105 + 1, 3, menuIndex, menuIds, 0);
                processState();
                menuIndex = adjustWrapped(1, 16, menuIndex, 3, true);
                break;
            }
            case 132:
            case 180: {
                // Only the first pressed key in this order is passed on each frame, as its own
                // code. 0 is passed when no listed key is down.
                int keys2 = 0;
                if (isKeyPressed(8448)) {
                    keys2 = 25;
                }
                else if (isKeyPressed(1)) {
                    keys2 = 21;
                }
                else if (isKeyPressed(16)) {
                    keys2 = 32;
                }
                else if (isKeyPressed(64)) {
                    keys2 = 23;
                }
                else if (isKeyPressed(4)) {
                    keys2 = 24;
                }
                else if (isKeyPressed(4096)) {
                    keys2 = 26;
                }
                // An accepted code sets defaultColor to 101 and game state 5 and opens screen 101.
                if (CodeEntry.handleKey(keys2)) {
                    defaultColor = 101;
                    setGameState(5);
                    changeState(101);
                }
                CodeEntry.paint(graphics);
                // The prompt is shown only while nothing has been entered.
                if (CodeEntry.getLength() == 0) {
                    drawText(graphics, getString(317), 120, 140, 0, 2, 0);
                }
                break;
            }
            case 137: {
                if (needsRedraw) {
                    drawBackdrop(true, false);
                    if (!fastMode) {
                        graphics.setClip(0, 0, 240, 320);
                        drawScene();
                    }
                    drawHeader(getString(38), true, true);
                    needsRedraw = false;
                }
                menuIds = new int[] { 28, 29, 31, 32 };
                drawMenuItems(graphics, 120, 86, menuIds.length, menuIndex, menuIds, 0);
                drawLabel(getString(15), 0, 297, 240, GameCanvas.fontMetrics[2] + 10, 2132310789);
                drawHeader(getString(38), true, true);
                processState();
                break;
            }
            case 139: {
                if (needsRedraw) {
                    drawBackdrop(true, false);
                    needsRedraw = false;
                }
                graphics.setClip(0, 0, 240, 320);
                drawScene();
                menuIds = new int[] { 234, 235 };
                drawMenuItems(graphics, 115, 101, 2, menuIndex, menuIds, 5);
                drawHeader(getString(477), false, true);
                drawPanel(20, 196, 200, 88);
                final String s3 = wrapText(getString(461), 180);
                final int totalLines3 = countLines(s3);
                // The wrapped text is centred on y 240 with 12-pixel lines. Three lines start at
                // 240 - 18 = 222.
                drawTextLine(s3, 120, 240 - totalLines3 * 12 / 2, 12, 1, 2, 0, -1);
                processState();
                break;
            }
            default:
                break;
        }
        // Counts paint calls; screen 101 reads it to start its music once.
        blinkCounter2++;
    }

    /**
     * Draws the pause menu and handles its keys. Nothing happens once gameLoaded is set.
     */
    private static void paintPauseMenu() {
        if (GameCanvas.gameLoaded) {
            return;
        }
        final boolean specialStage = GameCanvas.stageId == 99;
        boolean advanceTurn = specialStage || GameState.state != 0 || GameCanvas.gameMode2 == 6 || (GameState.state == 9 && isTurnDone());
        boolean highlightAction = (GameCanvas.gameMode2 == 2);
        boolean showProperties = false;
        boolean set2 = specialStage || GameCanvas.autoPlay2;
        if (needsRedraw) {
            if (inDialog) {
                renderCommands();
            } else {
                drawMapAt(cameraX, cameraY);
                renderWorld();
                drawMenuBar();
            }
            drawBackdrop(true, true);
            needsRedraw = false;
        }
        // The order of these checks matters: dialog, then set2, then gameMode2 2, then
        // advanceTurn. They give 3, 4, 4, 5 or 7 entries, and realIndex2 and the screen tables
        // below assume the same precedence.
        if (inDialog) {
            menuIds = new int[] { 187, 192, 193 };
        } else if (set2) {
            menuIds = new int[] { 187, 191, 192, 193 };
        } else if (highlightAction) {
            menuIds = new int[] { 187, 191, 194, 193 };
        } else if (advanceTurn) {
            menuIds = new int[] { 187, 190, 191, 192, 193 };
        } else {
            menuIds = new int[] { 187, 189, 190, 188, 191, 192, 193 };
        }
        int maxItems2 = 0;
        int maxItems3 = menuIds.length;
        int menuItems2 = 0;
        itemTotal = 0;
        for (int i = 0; i < menuIds.length; ++i) {
            ++itemTotal;
        }
        // This always leaves maxItems2 at 6, so at most six entries from offset coins2 are drawn,
        // capped at the menu length.
        while (menuItems2 < 6) {
            ++menuItems2;
            ++maxItems2;
        }

        drawMenuItems(graphics, 120, 60 + 4, (coins2 + maxItems2 > menuIds.length) ? menuIds.length : (maxItems2 + coins2), menuIndex, menuIds, 0);
        // Same row layout as screen 101, with a 61 base. Five entries give 61 + (180 - 18) / 2 =
        // 142.
        int y10 = 61 + (((itemTotal < 6 ? itemTotal : 6) * 36 - 18) / 2);
        if (!needsRedraw) {
            graphics.setClip(88, y10 + (itemTotal < 6 ? itemTotal : 6) * 36 / 2 + 3, 35, 20);
            graphics.setClip(88, y10 - (itemTotal < 6 ? itemTotal : 6) * 36 / 2 - 14 - 5, 35, 20);
        }

        drawSpriteFlat(110, y10, ((itemTotal < 6 ? itemTotal : 6) * 36 / 2) + 5, 0);
        int a2 = 0;
        int b2 = 0;
        int pScore2;
        int cScore2;
        String pName2;
        String cName2;

        // isFirstFrame only decides which side is printed first. playerNames[0] always goes with
        // firstPlayer's score and playerNames[1] with secondPlayer's. The result reads like "name0
        // 3:1 name1", or reversed.
        if (GameCanvas.isFirstFrame) {
            pScore2 = GameState.teamA.score;
            cScore2 = GameState.teamB.score;
            pName2 = GameCanvas.playerNames[0];
            cName2 = GameCanvas.playerNames[1];
        } else {
            pName2 = GameCanvas.playerNames[1];
            cName2 = GameCanvas.playerNames[0];
            cScore2 = GameState.teamA.score;
            pScore2 = GameState.teamB.score;
        }
        final String pointsString2 = new StringBuffer().append(pName2).append(" ").append(pScore2).append(":").append(cScore2).append(" ").append(cName2).toString();
        if (GameCanvas.gameMode2 == 0) {
            drawLabel(pointsString2, 0, 299, 240, GameCanvas.fontMetrics[2] + 10, 2132310789);
        }
        drawHeader(getString(249), !inDialog, true);
        menuIndex = adjustWrapped(1, 16, menuIndex, maxItems3, true);
        // Moving up from the top visible row scrolls the window. From offset 0 it jumps to the
        // last page, itemTotal - 6, or stays at 0 for six or fewer entries.
        if (isKeyPressed(1)) {
            if (listCursor == coins2) {
                if (coins2 == 0) {
                    coins2 = ((itemTotal < 6) ? 0 : (itemTotal - 6));
                } else {
                    --coins2;
                }
            }
            listCursor = listCursor - 1;
            listCursor = wrap(listCursor, itemTotal);
            if (menuIndex < 0) {
                menuIndex = menuIds.length - 1;
            }
        }
        if (isKeyPressed(16)) {
            // Moving down from the bottom visible row, coins2 + 5, scrolls down, and wraps to 0
            // after the last page.
            if (listCursor == coins2 + 6 - 1) {
                if (coins2 == itemTotal - 6) {
                    coins2 = 0;
                } else {
                    ++coins2;
                }
            }
            listCursor = listCursor + 1;
            listCursor = wrap(listCursor, itemTotal);
            if (menuIndex >= menuIds.length) {
                menuIndex = 0;
            }
        }
        // map the visible entry to its index in the full menu
        int realIndex2 = menuIndex;
        // The five-entry menu drops ids 189 and 188 from the seven-entry one, so visible positions
        // are shifted onto full-menu positions before indexing dataBuffer: 1 becomes 2, 2 becomes
        // 4, 3 becomes 5 and 4 becomes 6. That keeps one table for both layouts.
        if (!inDialog && !set2 && !highlightAction && advanceTurn) {
            if (realIndex2 > 1) {
                realIndex2 += 2;
            } else if (realIndex2 == 1) {
                realIndex2 = 2;
            }
        }
        if (isKeyPressed(8448)) {
            // difficulty receives the visible position, not the remapped one.
            GameCanvas.difficulty = menuIndex;

            // Resuming, which is entry 0 outside a dialog, uses game state 4. Every other choice
            // uses 2.
            setGameState(realIndex2 == 0 && !inDialog ? 4 : 2);
            if (realIndex2 == 0) {
                // In a dialog, entry 0 returns to screen 50 and closes the dialog without the
                // resume checks below.
                if (inDialog) {
                    renderCommands();
                    changeState(50);
                    inDialog = false;
                    return;
                }
                GameCanvas.fastMode = false;
                // On resume with a level set, progress under 11 and endMarks[0] differing from
                // slotCounts[0], event 20 fires at the stored event position. The back key at 803
                // repeats the same checks.
                if (GameCanvas.activeSlot != -1 && GameState.state < 11) {
                    if (GameCanvas.endMarks[0] != GameCanvas.slotCounts[0]) {
                        GameState.setView(20, GameState.eventX, GameState.eventY, GameState.eventParam);
                        return;
                    }
                }
            } else {
                byte nextCounter2;
                // The dialog uses its own target table. The set2 and gameMode2 2 layouts share
                // colorTable2, and the other two share dataBuffer through realIndex2.
                if (inDialog) {
                    nextCounter2 = GameCanvas.dataBuffer2[realIndex2];
                } else if (set2) {
                    nextCounter2 = GameCanvas.colorTable2[realIndex2];
                } else if (highlightAction) {
                    nextCounter2 = GameCanvas.colorTable2[realIndex2];
                } else {
                    nextCounter2 = GameCanvas.dataBuffer[realIndex2];
                }
                changeState(nextCounter2);
                // frameSkip ends up as the offset from 192 of the chosen entry's string id, so
                // screen 124 can title itself with string 192 + frameSkip. In the full menu,
                // positions 5 and 6 hold ids 192 and 193 and give 0 and 1. The assignments below
                // override this one for the other layouts: dialog positions 1 and 2, and set2 or
                // gameMode2 2 positions 2 and 3, also give 0 and 1.
                if (realIndex2 == 5 || realIndex2 == 6) {
                    GameCanvas.frameSkip = realIndex2 - 5;
                }
                if (inDialog) {
                    GameCanvas.frameSkip = realIndex2 - 1;
                } else if (set2) {
                    GameCanvas.frameSkip = realIndex2 - 2;
                } else if (GameCanvas.gameMode2 == 2) {
                    GameCanvas.frameSkip = realIndex2 - 2;
                    return;
                }
            }
        } else if (isKeyPressed(4096) && !inDialog) {
            setGameState(4);
            GameCanvas.fastMode = false;
            if (GameCanvas.activeSlot != -1 && GameState.state < 11) {
                if (GameCanvas.endMarks[0] != GameCanvas.slotCounts[0]) {
                    GameState.setView(20, GameState.eventX, GameState.eventY, GameState.eventParam);
                }
            }
        }
    }
    private static boolean firstPaint = true;
    public static long startTime = 0L;
    public static long frameTime;
    private static SpriteSheet spriteSheet;
    public static byte[][] mapData;
    public static int keyCode;
    public static int keyRepeat;
    public static byte[][] teamGrid;
    private static int minColumn;
    private static int maxColumn;
    public static boolean singlePick;
    private static Image flagImage;
    public static int pageIndex;
    public static boolean confirming;
    public static int compareTeam;
    public static Unit selectedUnit;
    private static int rightKeyText;
    private static boolean altSoftkeys;
    public static int menuState;
    public static byte highlightMask;
    public static int originX;
    public static int originY;
    private static int tick;
    private static int markedSlot;
    private static int highlightedSlot;
    private static int pickStep;
    private static int[] chosenTeams;
    public static int controlMode;
    private static int tacticIndex;
    public static int formation;
    public static String[] teamInfo;
    public static boolean inMatch;
    private static boolean redrawAll;
    public static long lastTime;
    public static byte[] statOrder;
    public static byte[] detailStatOrder;
    private static String[] slotNames;
    public static String[] teamNames;
    public static byte[][] teamStats;
    public static byte[] statTable;
    private static byte[] slotTeams;
    private static int ownSlot;
    private static int slotCount;
    private static boolean groupView;
    private static boolean showMarked;
    private static int phase;
    private static boolean viewOnly;
    public static boolean swapSides;
    private static byte[] teamRatings;

    private static void drawTeamSelect() {
        // -1 means no right softkey label, and getText is only called when a label is set.
        rightKeyText = -1;
        String string = "";
        if (needsRedraw) {
            drawBackdrop(true, false);
            // The mask is rebuilt on every full redraw, so bits from an earlier pair of teams
            // cannot linger.
            highlightMask = 0;
            if (!fastMode) {
                graphics.setClip(0, 0, 240, 320);
            }
            if (activePlayer > 0 && competitionMode == 0) {
                // mark the stats in which the first team beats the second
                for (int i = 0; i < 6; ++i) {
                    if (shapeTable[0][saveSlotData[i]] > shapeTable[1][saveSlotData[i]]) {
                        // Six stats fill bits 0..5, so the mask never exceeds 63 and fits in the
                        // byte.
                        highlightMask += 1 << i;
                    }
                }
            }
            drawScene();
        } else if (editingDraw) {
            // Without a full redraw, only the group panel's interior is cleared, so the rest of
            // the screen keeps its earlier pixels.
            graphics.setClip(1, 55, 238, 141);
            drawScene();
        }
        if (editingDraw) {
            drawPanel(10, 54, 219, 141);
            graphics.setColor(1846243);
            graphics.fillRect(11, 55, 217, 18);
            if (variant == 4) {
                drawSprite(120, 59, 57, 1, 1);
            }
            // 65 + selection turns the group index into a letter, with 0 giving 'A'.
            drawText(graphics, getString(variant > 2 && variant <= 4 ? 492 : 203) + " " + (char) (65 + menuIndex), 120, 60, 2, 2, 0);
            rightKeyText = 300;
            drawText(graphics, getString(240), 103, 78, 2, 2, 0);
            drawText(graphics, getString(432), 185, 78, 2, 2, 0);
            int n = 0;
            if (variant <= 2) {
                n = 4;
            } else if (variant <= 4) {
                // In phases 3 and 4 each group holds half the slots, so 8 slots give 4 rows per
                // group.
                n = teamCount >> 1;
            }
            for (int i = cellIndex; i < 4 + cellIndex; ++i) {
                int n2;
                // n2 is an absolute slot index: the row's position in the group plus the group's
                // start. For example, n = 4, selection = 2 and i = 5 give 1 + 8 = 9.
                // highlightedSlot is compared with the position inside the group, while markedSlot
                // is compared with the absolute index.
                if ((n2 = i % n + n * menuIndex) % n == highlightSlot || n2 == heldTile && firstPickSet) {
                    if (n2 % n == highlightSlot) {
                        graphics.setColor(5123203);
                        graphics.fillRect(12, 92 + (i - cellIndex) * 21, 215, 20);
                    } else {
                        graphics.setColor(2145452068);
                        graphics.fillRect(12, 92 + (i - cellIndex) * 21, 215, 20);
                    }
                }
                // the player's own slot blinks
                if (n2 != currentTile || blinkCounter2 % 10 < 5) {
                    if (slotTeams[n2] != -1) {
                        drawButtonIcon(graphics, slotTeams[n2], 27, 95 + (i - cellIndex) * 21);
                    } else {
                        graphics.setClip(0, 0, 240, 320);
                        graphics.setColor(8947848);
                        graphics.fillRect(27, 95 + (i - cellIndex) * 21, 21, 14);
                    }
                    drawOutline(graphics, 27, 95 + (i - cellIndex) * 21);
                }
                drawText(graphics, "" + (slotTeams[n2] != -1 ? longNames[n2] : getString(451)), 103, 98 + (i - cellIndex) * 21, 2, 2, 0);
                drawText(graphics, "" + (n2 == currentTile ? getString(433) : getString(434)), 185, 98 + (i - cellIndex) * 21, 2, 2, 0);
            }
            if (n != 4) {
                drawSpriteFlat(38, 133, 44, 0);
            }
            if (variant != 4) {
                drawSpriteFlat(120, 58, 57, 1);
            }
        } else if (isCompactLayout()) {
            graphics.setClip(0, 0, 240, 320);
            // The grid shows eight columns per page. For example, cursorCol 11 is page 1, drawn in
            // visible column 11 % 8 = 3.
            int page = cursorCol >> 3;
            if (needsRedraw) {
                drawPanel(5, 56, 230, 204);
                drawSunkenFrame(5, 156, 235, 156);
                drawSunkenFrame(100, 56, 100, 156);
                drawSunkenFrame(5, 116, 100, 116);
                GameObject.hud.sprite.drawFrame(graphics, 53, 0, 15, 47, 0, 0);
                if (variant == 2 || !hasBackup && variant == 0 || variant == 4 || variant == 3) {
                    drawSprite(120, 52, 74, 2, 1);
                }
                drawButtonIcon(graphics, chosenTeams[0], 40, 81);
                drawColoredOutline(graphics, 40, 81, 5257064);
                graphics.setClip(0, 0, 240, 320);
                drawText(graphics, teamNames[0], 51, 101, 2, 2, 0);
                drawText(graphics, teamInfo[0], 54, 141, 2, 2, 0);
                drawHexBoard(168, 112, 23);
                drawShape(168, 112, 2, shapeTable[0], 0, 1, 197631);
            }
            if (hasBackup) {
                drawText(graphics, getString(203), 120, 54, 2, 2, 0);
            } else if (variant == 0) {
                drawText(graphics, getString(79), 120, 54, 2, 2, 0);
            } else if (variant == 3) {
                drawText(graphics, getString(82), 120, 54, 2, 2, 0);
            } else {
                // Pages past 14 fall back to the first page title, text 480.
                drawText(graphics, getString(480 + (page > 14 ? 0 : page)), 120, 54, 2, 2, 0);
            }
            if (colLimit - startCol > 7) {
                drawSprite(120, 52, 74, 7, 1);
            }
            if (needsRedraw) {
                for (int i = 0; i < 4; ++i) {
                    for (int j = 0; j < 8; ++j) {
                        byte team = boardGrid[i][page * 8 + j];
                        int excluded;
                        if (competitionMode != 0) {
                            // Outside mode 0, teams 43 to 51 are left out of the compact grid.
                            excluded = team >= 43 && team < 52 ? 1 : 0;
                        } else {
                            excluded = 0;
                        }
                        if (team != -1 && excluded == 0) {
                            drawButtonIcon(graphics, isFlagSet(team) ? -1 : (int) team, 15 + j * 27, 170 + i * 21);
                            drawColoredOutline(graphics, 15 + j * 27, 170 + i * 21, 5257064);
                        }
                    }
                }
            }
            int frames = GameObject.hud.sprite.frameCount(45);
            if (activePlayer < 2 && blinkCounter2 % 7 < 6) {
                // The cursor blinks off one tick in seven and animates with tick % frames. Its x,
                // 13 + col * 27 - 2, sits two pixels left of the flag drawn at 15 + col * 27.
                GameObject.hud.sprite.drawFrame(graphics, activePlayer == 0 ? 45 : 46, blinkCounter2 % frames, 13 + cursorCol % 8 * 27 - 2, 166 + cursorRow * 21 - 1, 0, 0);
            }
        } else {
            graphics.setClip(0, 0, 240, 320);
            int page = cursorCol >> 3;
            if (needsRedraw) {
                drawPanel(1, 29, 237, 136);
                GameObject.hud.sprite.drawFrame(graphics, 52, 0, 120, 59, 0, 0);
                for (int i = 0; i < (competitionMode == 0 ? 2 : 1); ++i) {
                    // Before the second team is picked, its flag spot is blacked out and
                    // placeholder texts 452 and 450 replace the name and info.
                    if (activePlayer == 0 && i == 1) {
                        graphics.setColor(0);
                        graphics.fillRect(168, 42, 21, 14);
                    } else {
                        drawButtonIcon(graphics, isFlagSet(chosenTeams[i]) ? -1 : chosenTeams[i], i == 0 ? 51 : 168, 42);
                    }
                    drawColoredOutline(graphics, i == 0 ? 51 : 168, 42, 5257064);
                    graphics.setClip(0, 0, 240, 320);
                    drawText(graphics, activePlayer == 0 && i == 1 ? getString(452) : teamNames[i], i == 0 ? 62 : 178, 61, 2, 2, 0);
                    // 62 + i * 116 gives the same left and right columns, 62 and 178, as the name
                    // above.
                    drawText(graphics, activePlayer == 0 && i == 1 ? getString(450) : teamInfo[i], 62 + i * 116, 88, 2, 2, 0);
                }
                drawHexBoard(120, 128, 23);
                if (competitionMode == 0) {
                    drawShape(120, 128, 2, shapeTable[0], 0, 1, 197631);
                    if (activePlayer > 0) {
                        drawShape(120, 128, 2, shapeTable[1], 0, 2, 2145452068);
                    }
                }
                if (competitionMode == 1 || competitionMode == 2) {
                    drawShape(120, 128, 2, shapeTable[0], 0, 1, 197631);
                }
                drawTitledPanel(1, 169, 237, 123, 20, 53);
            }
            drawText(graphics, getString(480 + (page > 14 ? 0 : page)), 120, 184, 2, 2, 0);
            if (colLimit - startCol > 7) {
                drawSprite(120, 180, 74, 2, 1);
            }
            if (needsRedraw) {
                for (int i = 0; i < 4; ++i) {
                    for (int j = 0; j < 8; ++j) {
                        byte team;
                        // With singlePick, locked teams are hidden. Otherwise they are drawn with
                        // flag -1.
                        if ((team = boardGrid[i][page * 8 + j]) != -1 && (!autoPlay || !isFlagSet(team))) {
                            drawButtonIcon(graphics, isFlagSet(team) ? -1 : (int) team, 15 + j * 27, 207 + i * 21);
                            drawColoredOutline(graphics, 15 + j * 27, 207 + i * 21, 5257064);
                        }
                    }
                }
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0xFFFFFF);
            }
            int frames = GameObject.hud.sprite.frameCount(45);
            if (activePlayer < 2 && blinkCounter2 % 7 < 6) {
                if (activePlayer == 0) {
                    GameObject.hud.sprite.drawFrame(graphics, activePlayer != 0 && !autoPlay ? 46 : 45, blinkCounter2 % frames, 13 + cursorCol % 8 * 27 - 2, 203 + cursorRow * 21 - 1, 0, 0);
                } else if (activePlayer <= 1) {
                    GameObject.hud.sprite.drawFrame(graphics, autoPlay ? 45 : 46, blinkCounter2 % frames, 13 + cursorCol % 8 * 27 - 2, 203 + cursorRow * 21 - 1, 0, 0);
                }
            }
        }
        byte team = boardGrid[cursorRow][cursorCol];
        if (competitionMode == 0) {
            string = string + teamNames[autoPlay ? 0 : activePlayer] + ":" + getString(440);
            // the user's wins, draws and losses with the team, stored as unsigned bytes
            for (int i = 0; i < 3; ++i) {
                // Each team has three counts starting at 3 * team. Adding 256 to a negative byte
                // shows it unsigned, so a stored -56 prints as 200.
                string = string + (teamRatings[3 * team + i] + (teamRatings[3 * team + i] < 0 ? 256 : 0)) + getString(440) + getString(275 + i) + getString(441);
            }
        }
        if (competitionMode == 1 || competitionMode == 2) {
            rightKeyText = 300;
        }
        String string2;
        if (pageStart == 40) {
            // On screen 40, a locked current choice replaces the usual softkey text with the team
            // name and text 400.
            if (isFlagSet(chosenTeams[activePlayer])) {
                string2 = teamNames[activePlayer] + getString(400) + "    " + getString(294);
            } else {
                string2 = string + (competitionMode == 2 ? "" : getString(294)) + "   " + (rightKeyText != -1 ? getString(rightKeyText) : "");
            }
        } else if (inputTouched) {
            string2 = string + getString(294) + "   " + (rightKeyText != -1 ? getString(rightKeyText) : "");
        } else if (editingDraw) {
            string2 = (rightKeyText != -1 ? getString(rightKeyText) : "") + string;
        } else if (variant != 4 && variant != 1) {
            if (hasBackup) {
                string2 = rightKeyText != -1 ? getString(283) : "";
            } else if (variant == 3) {
                string2 = getString(294) + " " + (rightKeyText != -1 ? getString(14) : "");
            } else if (variant == 0) {
                string2 = getString(294) + " " + (rightKeyText != -1 ? getString(rightKeyText) : "") + string;
            } else {
                string2 = getString(294) + "   " + (rightKeyText != -1 ? getString(rightKeyText) : "") + string;
            }
        } else {
            string2 = (!editingDraw && colLimit - startCol > 7 ? getString(294) : "") + " " + (rightKeyText != -1 ? getString(rightKeyText) : "");
        }
        // In modes 1 and 2, text 295 is prepended to the softkey bar unless the screen is
        // view-only.
        if (!hasBackup && (competitionMode == 1 || competitionMode == 2)) {
            string2 = getString(295) + "   " + string2;
        }

        // Everything guarded by redrawAll is drawn once per full redraw. Later frames repaint only
        // the blinking and animated parts over it.
        drawLabel(string2, 0, 297, 240, 15, 2132310789);
        if (needsRedraw) {
            drawHeader(getString(2), true, true);
            needsRedraw = false;
        }
        processState();
        drawSecretUnlock();
    }

    private static void drawMatchIntro() {
        if (needsRedraw) {
            drawBackdrop(true, false);
            if (!fastMode) {
                graphics.setClip(0, 0, 240, 320);
                drawScene();
            }
            drawPanel(1, 36, 237, 138);
            drawText(graphics, teamNames[GameState.homeSide], 59, 71, 2, 2, 0);
            // homeSide is used as a 0/1 index, so 1 - homeSide is always the other team.
            drawText(graphics, teamNames[1 - GameState.homeSide], 181, 71, 2, 2, 0);
            // In mode 0, chosenTeams holds team ids directly. In the other modes it holds slot
            // indices that are resolved through slotTeams.
            drawButtonIcon(graphics, competitionMode == 0 ? chosenTeams[0] : (int) slotTeams[chosenTeams[GameState.homeSide]], 49, 52);
            drawButtonIcon(graphics, competitionMode == 0 ? chosenTeams[1] : (int) slotTeams[chosenTeams[1 - GameState.homeSide]], 170, 52);
            drawColoredOutline(graphics, 49, 52, 5257064);
            drawColoredOutline(graphics, 170, 52, 5257064);
            GameObject.hud.sprite.drawFrame(graphics, 52, 0, 120, 59, 0, 0);
            for (int i = 0; i < 2; ++i) {
                // 120 + (i * 2 - 1) * 58 puts the home team at x 62 and the away team at x 178.
                drawText(graphics, getString(111), 120 + (i * 2 - 1) * 58, 112, 1, 2, 0);
                // Stats 6 and 7 are mapped by statLevel onto the text ranges starting at 104 and
                // 108.
                drawText(graphics, getString(104 + difficultyLevel(shapeTable[i ^ GameState.homeSide][6], 6)), 120 + (i * 2 - 1) * 58, 130, 2, 2, 0);
                drawTextBlock(wrapText(getString(108 + difficultyLevel(shapeTable[i ^ GameState.homeSide][7], 7)), 101), 120 + (i * 2 - 1) * 58, 144, 11, 2, 0, -1, false, true);
            }
            graphics.setClip(0, 0, 240, 320);
            drawTitledPanel(1, 184, 237, 101, 20, 53);
        }
        drawSprite(120, 197, 76, 1, 1);
        // controlMode carries one choice per side: / 2 gives one side and % 2 the other. swapSides
        // exchanges which side shows which. For example, controlMode 2 gives text 175 on the left
        // and 174 on the right when not swapped.
        drawText(graphics, getString(174 + (isFirstFrame ? kitChoice / 2 : kitChoice % 2)), 71, 202, 2, 18, 0);
        drawText(graphics, getString(174 + (isFirstFrame ? kitChoice % 2 : kitChoice / 2)), 169, 202, 2, 18, 0);
        drawSignBanner(35, 241, 60, 40, 20, 32512, 32512, 1);
        drawSignBanner(145, 241, 60, 40, 20, 32512, 32512, 1);
        graphics.setClip(0, 0, 240, 320);
        GameObject.preview.visible = true;
        // The animation is reset before setAnimation on every frame, so the pose follows tick
        // alone.
        GameObject.preview.resetAnimation();
        // the preview figures turn back and forth over time
        int step;
        // (tick + 200) % 400 / 50 gives a step of 0..7 that changes every 50 ticks. Steps above 4
        // fold back (5→3, 6→2, 7→1) and mirror the figure, so the pose turns 0..4 and back over
        // 400 ticks. The +200 makes tick 0 start at step 4.
        if ((step = (blinkCounter2 + 200) % 400 / 50) > 4) {
            step = 8 - step;
            GameObject.preview.mirrored = true;
        } else {
            GameObject.preview.mirrored = false;
        }
        // The base animation is 64 for 30 of every 37 ticks and 161 for the remaining 7.
        GameObject.preview.setAnimation((blinkCounter2 % 37 < 30 ? 64 : 161) + step, false);
        GameObject.preview.sprite.drawFlipped(graphics, 65, 261, GameObject.preview.mirrored, GameObject.preview.flipV, GameObject.preview.frame, GameState.homeSide);
        // The away figure takes the opposite mirroring so that the two figures face each other.
        GameObject.preview.sprite.drawFlipped(graphics, 175, 261, !GameObject.preview.mirrored, GameObject.preview.flipV, GameObject.preview.frame, GameState.awaySide);
        drawLabel(getString(16) + " - " + getString(14), 0, 297, 240, 15, 2132310789);
        if (needsRedraw) {
            needsRedraw = false;
            if (competitionMode == 6) {
                drawHeader(getString(3), false, true);
            } else {
                drawHeader(getString(3), true, true);
            }
        }
        processState();
    }

    private static void drawQuad(Graphics graphics, int color, int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        graphics.setColor(color);
        // The four lines close the outline 1-2-3-4-1, so the corners must be given in order around
        // the shape.
        graphics.drawLine(x1, y1, x4, y4);
        graphics.drawLine(x1, y1, x2, y2);
        graphics.drawLine(x2, y2, x3, y3);
        graphics.drawLine(x3, y3, x4, y4);
    }

    private static void drawPitchLines(Graphics graphics, int color) {
        // The pitch is drawn in perspective: the far edge at y 177 spans 64..172 and the near edge
        // at y 280 spans 30..207. The penalty areas shrink to match.
        drawQuad(graphics, color, 64, 177, 30, 280, 207, 280, 172, 177);
        drawQuad(graphics, color, 102, 177, 98, 191, 139, 191, 136, 177);
        drawQuad(graphics, color, 86, 258, 82, 280, 155, 280, 151, 258);
        graphics.setColor(color);
        graphics.drawLine(51, 217, 187, 217);
        // The centre circle is drawn as a 42 by 20 ellipse to follow the same perspective.
        graphics.drawArc(97, 208, 42, 20, 0, 360);
    }

    private static void drawTactics() {
        int selected;
        menuIndex = selected = menuIndex;
        Team game = GameState.teamA;
        if (needsRedraw) {
            if (!fastMode) {
                graphics.setClip(0, 0, 240, 320);
                drawScene();
            }
            drawScene();
            fillRectFramed(5, 50, 230, 95, 0, true);
            GameObject.hud.sprite.drawFrame(graphics, 54, 0, 0, 37, 0, 0);

            int width = measureText(teamNames[0], 2);
            drawText(graphics, teamNames[0], 160, 44, 2, 4, 0);
            if (buttonImage != null) {
                drawButtonIcon(graphics, competitionMode == 0 ? chosenTeams[0] : (int) slotTeams[chosenTeams[0]], 120 - width + 10, 41);
            } else {
                drawSlotIcon(0, 120 - width - 25, 41);
            }
            graphics.setClip(0, 0, 240, 320);
            int marks;
            // The shift applies to formation - 5, so formation 5 gives 3, 7 gives 4 and 9 gives 5.
            // Frame 3 is never drawn, and marks only appear while the second row is selected.
            if ((marks = 3 + (attackWeight - 5 >> 1)) != 3 && menuIndex == 1) {
                GameObject.hud.sprite.drawFrame(graphics, marks, 0, 120, 264, 0, 0);
            }
            setCameraOffset(87, 110, 66, 225, true);
            for (int i = 0; i < 11; ++i) {
                Unit unit = game.units[i];
                int role = unit.role;
                // cursorX and cursorY are read right after toScreen for each unit.
                projectTile(unit.formationX, unit.formationY, true);
                // Only units with status 0 get a marker.
                if (game.units[i].status == 0) {
                    drawSoftKeyIcon(cursorX - 5, cursorY + 1, role, false);
                }
            }
            drawPitchLines(graphics, 0xFFFFFF);
        }
        for (int i = 0; i < 2; ++i) {
            // The two option rows sit 29 pixels apart, at y 78 and y 107.
            int n = 78 + 29 * i;
            String string = "";
            switch (i) {
                case 0: {
                    string = getString(216);
                    break;
                }
                case 1: {
                    string = getString(13);
                    break;
                }
                default:
                    break;
            }
            if (i == menuIndex) {
                graphics.setColor(1846243);
                graphics.fillRect(8, n - 4, 224, 18);
            }

            drawText(graphics, string, 65, n, 1, 2, 0);
            if (i == menuIndex) {
                drawSprite(168, n - 1, 40, 1, 1);
            } else {
                drawSprite(168, n - 1, 40, 1, 2);
            }
            if (i == 0) {
                string = teamInfo[0];
            } else if (i == 1) {
                string = getString(178 + tacticLevel);
            }
            drawText(graphics, string, 168, n, 2, 2, 0);
        }
        drawLabel(getString(18) + (fastMode ? "" : " - " + getString(14)), 0, 297, 240, 15, 0);
        if (needsRedraw) {
            needsRedraw = false;
            drawHeader(getString(186), true, !fastMode);
        }
        processState();
    }

    private static void drawTeamStats() {
        if (needsRedraw) {
            drawBackdrop(!fastMode, fastMode);
            highlightMask = 0;
            if (cursor != -1) {
                // mark the stats in which the compared team is stronger
                int n = 0 + menuIndex * 13;
                int n2 = 0 + cursor * 13;
                for (int i = 0; i < 6; ++i) {
                    // statTable holds 13 bytes per team, but only the six stats listed in
                    // detailStatOrder are compared. Bit i is set when the compared team's value is
                    // higher.
                    if (statTable[n + columnMap[i]] < statTable[n2 + columnMap[i]]) {
                        highlightMask |= (byte) (1 << i);
                    }
                }
            }
            graphics.setClip(0, 0, 240, 320);
            drawScene();
        }
        drawCardSlots();
        // confirming only changes the softkeys while menuMode is 51.
        if (cursorHidden && screenId == 51) {
            drawLabel(getString(511) + " - " + getString(14), 0, 297, 240, 15, 2132310789);
        } else if (screenId == 51) {
            drawFooter(getString(19) + " - " + getString(283));
        } else {
            drawFooter(getString(512) + " - " + getString(283));
        }
        if (needsRedraw) {
            needsRedraw = false;
            drawHeader(getString(12), true, !fastMode);
        }
        processState();
    }
    public static int[] workInts;
    private static boolean isRestored;
    public static int stageIndex;
    public static int cursorIndex;
    public static int lastState;
    private static boolean hasSpecial2;
    private static boolean autoSave;
    public static int gridMargin;
    public static boolean cursorBlinkOn;
    public static short[][] cardWeights;
    private static int eventCount;
    private static boolean hintMode;
    private static int hpBarPad;
    public static boolean isFirstPlayer;
    private static boolean canResume;

    private static void drawSelectionPanel() {
        // hintKey -1 makes the bottom label fall back to string 14. Otherwise it uses 299, which
        // is set only when autoPlay2 is off.
        hintKey = -1;
        if (needsRedraw) {
            drawBackdrop(true, false);
            needsRedraw = false;
        }
        // In fast mode the scene behind the panel is not redrawn each frame.
        if (!fastMode) {
            graphics.setClip(0, 0, 240, 320);
            drawScene();
        }

        graphics.setClip(0, 0, 240, 320);
        fillPanelBorder(13, 33, 214, 226, 0x060612, true);
        graphics.setColor(0x120625);
        graphics.fillRect(16, 36, 208, 51);
        drawSunkenFrame(13, 87, 224, 87);

        if (!challengeMode) {
            hintKey = 299;
        }
        if (showStats) {
            // draw hint mode
            GameObject.hud.sprite.drawFrame(graphics, 33, 0, 4, 54, 0, 0);
            drawText(graphics, playerNames[hintIndex], 120, 60, 1, 2, 0);
            drawSlotIcon(hintIndex, 25, 58);
            drawSprite(135, 58, 57, 4, 0);

            // rowCount is 14 minus this entry's slot count. Rows 0..10 come from team players;
            // later rows use string 447 and hpBarPad.
            int rowCount = 14 - slotCounts[hintIndex];

            // hold the list for a moment, then scroll it upward and wrap around
            animTick++;
            if (animTick < 20) {
                anchorY = 94;
            } else {
                anchorY--;
                if (anchorY + rowCount * 13 < 94) {
                    anchorY = 240;
                }
            }

            // Label order starts as the identity over 16 slots. Each entry has 6 bytes in
            // slotOrder: three first indices, then three partners. A first index of -1 skips that
            // swap.
            byte[] temp = new byte[16];
            for (int k = 0; k < 16; k++) {
                temp[k] = (byte) k;
            }

            // apply up to three swaps of label order for this entry
            for (int j = 0; j < 3; j++) {
                if (slotOrder[hintIndex * 6 + j] != -1) {
                    byte temp2 = temp[slotOrder[hintIndex * 6 + j]];
                    temp[slotOrder[hintIndex * 6 + j]] = temp[slotOrder[hintIndex * 6 + j + 3]];
                    temp[slotOrder[hintIndex * 6 + j + 3]] = temp2;
                }
            }

            for (int col = 0; col < rowCount; col++) {
                if (anchorY + col * 13 < 94 || anchorY + col * 13 > 240) {
                    continue;
                }
                drawText(graphics, "" + (col + 1), 20, anchorY + col * 13 + 3, 2, 1, 0);
                drawText(graphics, (col < 11) ? getString(GameState.teams[hintIndex].units[col].role + 221)
                        : getString(447), 40, anchorY + col * 13 + 3, 2, 1, 0);
                drawText(graphics, menuLabels[hintIndex][temp[col]], 120, anchorY + col * 13 + 3, 2, 2, 0);
                drawText(graphics, "" + ((col < 11) ? GameState.teams[hintIndex].units[col].rating : hpBarPad)
                        + getString(448), 220, anchorY + col * 13 + 3, 2, 4, 0);
            }
        } else {
            // With menuMode 0 the slot number indexes cellLabels directly. Any other mode maps it
            // through cellNumbers first. The same rule applies to both sides and to each event
            // row.
            int i = (competitionMode == 0) ? defaultSlots[GameState.homeSide] : cellNumbers[defaultSlots[GameState.homeSide]];
            GameObject.hud.sprite.drawFrame(graphics, 34, 0, 0, 41, 0, 0);

            if (currentTrack == 1) {
                drawSlotIcon(GameState.homeSide, 45, 46);
                drawText(graphics, cellLabels[i], 46, 46 + fontHeights[1] + 20, 1, 1, 0);
            } else {
                drawButtonIcon(graphics, i, 44, 47);
                drawColoredOutline(graphics, 44, 47, 0x503768);
                drawText(graphics, cellLabels[i], 55, 60 + fontHeights[1] + 3, 1, 2, 0);
            }

            int j = (competitionMode == 0) ? defaultSlots[GameState.awaySide] : cellNumbers[defaultSlots[GameState.awaySide]];
            if (currentTrack == 1) {
                drawSlotIcon(1 - GameState.homeSide, 175, 46);
                drawText(graphics, cellLabels[j], 199, 46 + fontHeights[1] + 20, 1, 4, 0);
            } else {
                drawButtonIcon(graphics, j, 174, 47);
                drawOutline(graphics, 174, 47);
                drawText(graphics, cellLabels[j], 185, 60 + fontHeights[1] + 3, 1, 2, 0);
            }

            int cellCount;
            // isFirstPlayer decides which team's goals come first in the score line.
            drawText(graphics, "" + (isFirstFrame ? GameState.teamA.score : GameState.teamB.score) + " " + getString(444) + " " + (isFirstFrame ? GameState.teamB.score : GameState.teamA.score), 112, 46 + fontHeights[0] + 1 + 0, 0, 2, 0);
            // Row count is 10 statistic rows plus one row per event. currentTrack 100 shows
            // statistics only. A goal total above 100 forces 110 rows. autoPlay2 removes 10 rows
            // from whichever case applied.
            if (currentTrack == 100) {
                cellCount = 10;
            } else if (GameState.teamA.score + GameState.teamB.score > 100) {
                cellCount = 110;
            } else {
                cellCount = 10 + recordCount;
            }

            if (challengeMode) {
                cellCount -= 10;
            }

            // Row k maps to statistic i3 = k - eventCount, so the first eventCount rows hold
            // events and i3 reaches 0 at the first statistic row.
            int h = recordCount;
            // Scroll: the list holds at y 94 for the first 20 ticks, then rises one pixel per
            // call. Once the last row has passed above 94 it restarts from 240. With 20 rows that
            // happens when anchorY drops below -166.
            animTick++;
            if (animTick < 20) {
                anchorY = 94;
            } else {
                anchorY--;
                if (anchorY + cellCount * 13 < 94) {
                    anchorY = 240;
                }
            }

            for (int k = 0; k < cellCount; k++) {
                String tempString;
                int i3 = k - h;
                // Only rows whose top lies in 94..240 are drawn. Rows outside that band still keep
                // their spacing.
                if (anchorY + k * 13 < 94 || anchorY + k * 13 > 240) {
                    continue;
                }
                // For event rows i3 is negative. This lookup is replaced with the built event text
                // below.
                tempString = getString(265 + i3);

                // the first rows describe recorded events, the rest show statistics
                if (k < h) {
                    tempString = "";

                    // Each event takes 6 bytes. Byte 2 picks the side. Byte 1 names the label.
                    // Byte 3 holds the minute, where -1 adds string 213 and -2 adds nothing. When
                    // byte 0 differs from byte 2, string 427 is added.
                    if (messageBytes[k * 6 + 2] == GameState.homeSide) {
                        int j3 = (competitionMode == 0) ? defaultSlots[GameState.homeSide] : cellNumbers[defaultSlots[GameState.homeSide]];
                        tempString = tempString + cellLabels[j3] + " ";
                    } else {
                        int j3 = (competitionMode == 0) ? defaultSlots[GameState.awaySide] : cellNumbers[defaultSlots[GameState.awaySide]];
                        tempString = tempString + cellLabels[j3] + " ";
                    }

                    if (messageBytes[k * 6] != messageBytes[k * 6 + 2]) {
                        tempString += getString(427);
                    }

                    if (messageBytes[k * 6 + 2] == 0) {
                        // A side-0 label is found by matching byte 1 against byte 8 of each
                        // 13-byte cardData record for the first 16 records. If nothing matches, no
                        // label is added.
                        for (int k3 = 0; k3 < 16; k3++) {
                            if (messageBytes[k * 6 + 1] == cardData[0 + k3 * 13 + 8]) {
                                tempString += menuLabels[0][k3] + " ";
                                break;
                            }
                        }
                    } else {
                        tempString = tempString + menuLabels[1][messageBytes[k * 6 + 1]] + " ";
                    }

                    if (messageBytes[k * 6 + 3] == -1) {
                        tempString += getString(213);
                    } else if (messageBytes[k * 6 + 3] != -2) {
                        tempString += " " + messageBytes[k * 6 + 3] + "'";
                    }
                }

                if (k > h - 1) {
                    int xPos = cardWeights[GameState.homeSide][i3];
                    int yPos = cardWeights[GameState.awaySide][i3];
                    // Statistics 8 and 9 are percentages of the value two rows further on. 7 of 10
                    // shows as 70, and a zero base shows 0. Every row past 7 gets a "%".
                    if (i3 == 8 || i3 == 9) {
                        xPos = (cardWeights[GameState.homeSide][i3 + 2] == 0) ? 0 : (100 * cardWeights[GameState.homeSide][i3] / cardWeights[GameState.homeSide][i3 + 2]);
                        yPos = (cardWeights[GameState.awaySide][i3 + 2] == 0) ? 0 : (100 * cardWeights[GameState.awaySide][i3] / cardWeights[GameState.awaySide][i3 + 2]);
                    }

                    drawText(graphics, "" + xPos + ((i3 > 7) ? "%" : " "), 20, anchorY + k * 13, 2, 1, 0);
                    drawText(graphics, "" + yPos + ((i3 > 7) ? "%" : " "), 220, anchorY + k * 13, 2, 4, 0);
                }
                drawText(graphics, tempString, 120, anchorY + k * 13, 2, 2, 0);
            }
        }

        if (currentTrack != 1) {
            drawLabel(getString((hintKey != -1) ? hintKey : 14), 0, 297, 240, fontMetrics[2] + 10, 0x7F187B05);
        }
        drawHeader(getString(8), false, true);
        processState();
    }

    private static void drawStatusPanel() {
        // The backdrop and panel text are drawn once per needsRedraw. The menu items and header
        // are drawn on every call.
        if (needsRedraw) {
            drawBackdrop(true, false);

            if (!fastMode) {
                graphics.setClip(0, 0, 240, 320);
                drawScene();
            }

            drawPanel(10, 167, 220, 91);
            if (menuIndex == 0) {
                // Variants up to 2 use strings 253/254, and higher variants use 255/256.
                drawText(graphics, getString(253 + ((variant <= 2) ? 0 : 1) * 2), 120, 190, 2, 2, 0);
                drawText(graphics, getString(257), 120, 208, 2, 2, 0);
                drawTextLine(wrapText(getString(258), 200), 120, 227, 9, 1, 2, 0, -1);

            } else if (!canResume || choiceCount < 0) {
                drawTextLine(wrapText(getString(254 + ((variant <= 2) ? 0 : 1) * 2), 200), 120, 217, 9, 1, 2, 0, -1);
            } else {
                drawButtonIcon(graphics, cellNumbers[defaultSlots[0]], 55, 186 + fontMetrics[2] - fontHeights[2] - 14);
                drawOutline(graphics, 55, 186 + fontMetrics[2] - fontHeights[2] - 14);
                loadSlotTiles(0, cellNumbers[defaultSlots[0]], 0);
                drawText(graphics, playerNames[0], 92, 186, 2, 1, 0);
            }

            needsRedraw = false;
        }

        menuIds = new int[]{
            195, 196
        };
        drawMenuItems(graphics, 122, 74, 2, menuIndex, menuIds, 0);
        int titleId = 0;
        // Title strings: variant 0 gives 30 or 79 depending on hasBackup, variants 1..4 give
        // 80..83, and anything else gives 196.
        switch (variant) {
            default:
                titleId = 196;
                break;

            case 0:
                titleId = hasBackup ? 30 : 79;
                break;

            case 1:
            case 2:
                titleId = 79 + variant;
                break;

            case 3:
            case 4:
                titleId = 82 + variant - 3;
                break;
        }
        drawHeader(getString(titleId), true, choiceCount != -1 && canResume || menuIndex == 0);
        processState();
    }

    private static void drawMenuOptions() {
        int j;
        boolean flag;
        if (needsRedraw) {
            drawBackdrop(!fastMode, fastMode);
            drawMenuBar();
            graphics.setClip(0, 0, 240, 320);
            drawScene();
        }

        // The reduced menu starts its strings 3 entries later. It has 2 rows in fast mode instead
        // of 5, and 1 toggle row instead of 4. Outside fast mode there are always 7 rows.
        flag = (gameMode2 == 2 || gameMode2 == 6 || challengeMode);
        if (fastMode) {
            j = flag ? 2 : 5;
        } else {
            j = 7;
        }

        menuIds = new int[j];
        for (int k = 0; k < j; k++) {
            menuIds[k] = 89 + k + (flag ? 3 : 0);
        }

        // The panel is centered on y 140. For 5 rows, l = 80 and the panel is 149 tall.
        int l = 140 - j * 24 / 2;
        if (needsRedraw) {
            drawPanel(16, l, 208, 29 + j * 24);
        }

        // on a full redraw every row is drawn, otherwise only the selected one
        for (int i1 = 0; i1 < j; i1++) {
            // When needsRedraw is clear, only the selected row is repainted.
            if (!needsRedraw && i1 != menuIndex) {
                continue;
            }
            int j1 = l + 18 + i1 * 24;
            if (i1 == menuIndex) {
                GameObject.hud.sprite.drawFrame(graphics, 53, 0, 15, l + i1 * 24 + 13 + 3, 0, 0);
            }

            if (i1 < (flag ? 1 : 4)) {
                GameObject.hud.sprite.drawFrame(graphics, 11, 0, 145, j1 + 2, 0, 0);
                if (i1 == menuIndex) {
                    drawSprite(163, j1 + 3, 24, 1, 0);
                }
            }

            j1 += 10;
            drawText(graphics, getString(menuIds[i1]), 38, j1, 2, 0x11, 0);

            if (i1 < (flag ? 1 : 4)) {
                // Toggle rows show string 250 when on and 251 when off. In the reduced menu row 0
                // follows audioEnabled. In the full menu row 0 follows hasSpecial1, and row 3
                // follows audioEnabled.
                boolean flag1 = (i1 == 0 && (flag ? audioEnabled : hasSpecial1))
                        || (i1 == 1 && hasSpecial2)
                        || (i1 == 2 && autoSave)
                        || (i1 == 3 && audioEnabled);

                drawText(graphics, getString(250 + (flag1 ? 0 : 1)), 163, j1, 2, 0x12, 0);
            }
        }

        if (needsRedraw) {
            needsRedraw = false;
        }
        // The last header argument is true only when the selection is below the toggle rows.
        drawHeader(getString(33), true, menuIndex > (flag ? 0 : 3) + 0);
        processState();
    }

    private static void drawDialog() {
        int h = 0;
        graphics.setClip(0, 0, 240, 320);
        if (needsRedraw) {
            drawBackdrop(true, false);
            needsRedraw = false;
            drawScene();
            String s1;
            if (!isDemo && !isRestored) {
                s1 = getString(308 + phaseIndex);
            } else {
                // Variant 4 uses the same string offset as variant 3.
                s1 = getString(308 + phaseIndex + ((variant == 4) ? variant - 1 : variant));
            }

            s1 = fitTextWidth(s1, 5 + ((!isDemo && !isRestored) ? 5 : 18), 223);
            countLines(s1);

            h = (!isDemo && !isRestored) ? 188 : 170;
            // The panel is centered vertically. Height 188 gives a top of 41, and height 170 gives
            // a top of 50.
            drawPanel(5, 320 - h - 50 >> 1, 230, h + 50);

            if (!isDemo && !isRestored) {
                drawTextBlock(getString(308 + phaseIndex), 120, 128, fontMetrics[1], 3, 0, -1, false, true);
            } else {
                drawTextBlock(s1, 18, 87, fontMetrics[2], 1, 0, -1, false, true);
            }

            drawHeader(getString(305 + ((!isDemo && !isRestored) ? 0 : 1)), false, true);
        }

        // Mask 8448 combines key bits 256 and 8192. Either one leaves the dialog.
        if (isKeyPressed(8448)) {
            changeState((!isDemo && !isRestored) ? 122 : 102);
        }
    }

    private static void drawBottomBar() {
        int yPos;
        replayCommands();

        if (isParticleOn) {
            initParticles();
            isParticleOn = false;
        }

        if (gameMode == 2) {
            drawStreaks();
        } else if (gameMode == 1) {
            updateStars();
        }

        if (isKeyPressed(256)) {
            cursorBlinkOn = !cursorBlinkOn;
        }

        // Key 4096 always leaves. Key 256 leaves only once gridStride has reached gridMargin. In
        // that case the toggle just above is overridden and cursorBlinkOn ends up true.
        if (isKeyPressed(4096) || gridStride == gridMargin && isKeyPressed(256)) {
            cursorBlinkOn = true;
            fullRedraw = true;
            GameState.replayEnded = true;
            setGameState(4);
            return;
        }

        yPos = 320 - fontMetrics[2] - 2;
        drawBars(219, false);

        if (blinkCounter2 % 10 < 5) {
            drawText(graphics, getString(438), 5, 12, 0, 0x11, 0);
        }

        for (int l = 0; l < 2; l++) {
            // Arrow 0 lights on key 64 and arrow 1 on key 4, whether pressed or held. Lighting
            // either one also clears cursorBlinkOn.
            if ((isKeyPressed(64) || isKeyHeld(64)) && l == 0 || (isKeyPressed(4) || isKeyHeld(4)) && l == 1) {
                graphics.setColor(251, 207, 2);
                cursorBlinkOn = false;
            } else {
                graphics.setColor(0xFFFFFF);
            }
            drawText(graphics, (l == 0) ? "4" : "6", ((l == 0) ? 3 : 75) + arrowOffset, 312, 2, 9, 0);
            graphics.setClip(0, 0, 240, 320);
            graphics.fillTriangle(((l == 0) ? 21 : 64) + arrowOffset, yPos - 6, ((l == 0) ? 13 : 72) + arrowOffset, yPos + 4 - 6, ((l == 0) ? 21 : 64) + arrowOffset, yPos + 4 + 4 - 6);
        }

        graphics.setColor(0xFFFFFF);
        graphics.drawRect(24 + arrowOffset, yPos + 1 - 6, 36, 5);
        graphics.setColor(228, 140, 6);

        // progress within a range that may wrap around at 2580
        int j1 = gridStride - centerX;
        int k1 = gridMargin - centerX;
        if (j1 < 0) {
            j1 = gridStride + 2580 - centerX;
        }

        if (k1 <= 0) {
            k1 = gridMargin + 2580 - centerX;
        }

        graphics.fillRect(25 + arrowOffset, yPos + 2 - 6, 35 * j1 / k1, 4);
        graphics.setColor(0xFF0000);
        // At the end of the range a solid square is shown. Otherwise the marker shows for 5 of
        // every 10 counts of blinkCounter2: two bars while cursorBlinkOn is set, a triangle when
        // it is not.
        if (gridStride == gridMargin) {
            graphics.fillRect(90 + arrowOffset, yPos + 1 - 6, 8, 8);
        } else if (blinkCounter2 % 10 < 5) {
            if (cursorBlinkOn) {
                graphics.fillRect(90 + arrowOffset, yPos + 1 - 6, 4, 8);
                graphics.fillRect(96 + arrowOffset, yPos + 1 - 6, 4, 8);
            } else {
                graphics.fillTriangle(91 + arrowOffset, yPos - 6, 99 + arrowOffset, yPos + 4 - 6, 91 + arrowOffset, yPos + 4 + 4 - 6);
            }
        }

        drawText(graphics, "5", 105 + arrowOffset, 312, 2, 9, 0);
    }
    public static long frameStartTime = 0L;
    public static long currentTime;
    public static int frameStep = 1;
    public static int firstPlayer;
    private static int progressLevel = 0;
    public static int pageStart;
    private static int[] pickedCells;
    public static boolean quickMatch;
    public static int nextScreen;
    private static int tournamentType;
    public static int listTop;
    private static int returnScreen;
    public static int settingLevel;
    public static int frameClock;
    private static int lastInputTime;
    private static boolean inputTouched;
    public static int viewX;
    public static int viewY;
    public static int confirmTick;
    public static int listCursor;
    private static int heldTile;
    private static int timeLimitIndex;
    private static int[] selectedSlots;
    public static int scrollTop;
    private static boolean directMatch;
    public static boolean challengeMode;
    public static int matchOption;
    public static int kitChoice;
    private static int tacticLevel;
    public static int attackWeight;
    public static int defenceWeight;
    public static boolean pausedInGame;
    public static int formationIndex;
    private static int baseOffsetX;
    private static int baseOffsetY;
    public static int matchPhase;
    public static int musicIndex;
    public static int conditionType;
    public static int conditionFlag;
    public static int sceneOption;
    public static boolean assistEnabled;
    private static boolean replayEnabled;
    public static int rows;
    public static int cols;
    public static int itemCount;
    public static int listStart;
    public static int fontIndex;
    public static int activeLevel;
    public static int centerY;
    public static int matchType;
    public static int baseColor;
    public static int highlightColor;
    public static int shadowTone;
    public static int optionCount;
    private static byte[] kitColors;
    private static int matchTimeMs;
    private static boolean extraTimeOn;
    private static boolean shootoutOn;
    private static byte[] groupPairs;
    private static byte[] teamOrder;
    private static byte[] teamForm;
    private static int roundIndex;
    private static int playerTeam;
    private static int opponentTeam;
    private static byte lastResult;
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
    private static int finalIndex;
    private static byte[] teamRecords;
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
                    if (fastMode) {
                        discardSlotCards(0);
                    }
                    changeState(fastMode ? 3 : 105);
                    cursor = -1;
                    scrollTop = 0;
                    menuIndex = 0;
                    cursorHidden = false;
                    rotation = 0;
                }
                if (hasAnyKeyPressed() && !isKeyPressed(256) && cursorHidden && !fastMode) {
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
                if (isKeyPressed(8192) && !fastMode || isKeyPressed(256)) {
                    // Key 256 picks a card, and picking a second, different card swaps them via
                    // moveCard. Picking the same card again drops the selection.
                    if (isKeyPressed(256) && (!cursorHidden || fastMode)) {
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
                        gameMode2 = 0;
                        cursor = -1;
                        scrollTop = 0;
                        if (variant == 2 && choiceCount >= 3 && !firstMoveDone) {
                            // Clears columns 5 and 6 of every team's stats row when leaving a
                            // first leg of the two-leg format from round 3 on. The same reset runs
                            // on screen 139.
                            for (int index = 0; index < teamCount / 4; index++) {
                                for (int sub = 0; sub < 4; sub++) {
                                    cellScores[index * 4 + sub][5] = 0;
                                    cellScores[index * 4 + sub][6] = 0;
                                }
                            }
                        }
                        setGameState(6);
                        rotation = 0;
                    }
                }
                if (isKeyPressed(512) && cursor >= 0) {
                    cursor = -1;
                    needsRedraw = true;
                    return;
                }
                break;
            case 101:
                returnScreen = 101;
                if (!confirming) {
                    if (isKeyPressed(16)) {
                        // The list shows 6 rows. coins2 wraps to 0 after the last window, which
                        // starts at itemTotal - 6.
                        if (listCursor == coins2 + 6 - 1) {
                            if (coins2 == itemTotal - 6) {
                                coins2 = 0;
                            } else {
                                coins2++;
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
                        if (listCursor == coins2) {
                            if (coins2 == 0) {
                                // Wrapping upwards opens the last full window, or stays at 0 when
                                // fewer than 6 items exist.
                                coins2 = itemTotal < 6 ? 0 : itemTotal - 6;
                            } else {
                                coins2--;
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
                    difficulty = menuIndex;
                    directMatch = false;
                    isFirstFrame = true;
                    GameState.homeSide = 0;
                    GameState.awaySide = 1;
                    challengeMode = false;
                    if (menuIndex != 1) {
                        gameMode2 = 0;
                    }
                    if (menuIndex == 0) {
                        autoPlay = true;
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
                        isFirstFrame = true;
                        gameMode2 = 0;
                        choiceCount = 0;
                        tournamentType = 0;
                        competitionMode = 1;
                        variant = 0;
                        hasBackup = true;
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
                        frameSkip = 1;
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
                    if (bestScore == 2) {
                        bestScore = randomRange(0, 1);
                    }
                    if (coinCount2 == 2 && gameMode != 3) {
                        coinCount2 = randomRange(0, 1);
                    }
                    if (cardIndex == 6) {
                        cardIndex = randomRange(0, 6);
                    }
                    if (gameMode == 3) {
                        // Below progress level 3 the random condition always resolves to 0.
                        if (frameCounter3 < 3) {
                            gameMode = 0;
                        } else {
                            int roll;
                            // Roll 1 gives condition 1, rolls 0 and 5 give 2, and any other roll
                            // gives 0. A non-zero condition replaces the random flag (2) with 1.
                            gameMode = (roll = randomRange(0, 9)) == 1 ? 1 : roll % 5 == 0 ? 2 : 0;
                            if (gameMode != 0 && coinCount2 == 2) {
                                coinCount2 = 1;
                            }
                        }
                    }
                    if (coinCount2 == 2) {
                        coinCount2 = randomRange(0, 1);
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
                    if (ammo == 4) {
                        ammo = randomRange(0, 3);
                    }
                    // Minutes to milliseconds. Example: 5 gives 300000.
                    frameRate = timeLimits[boardIndex] * 60 * 1000;
                    if (competitionMode == 0) {
                        // In a single match, matchOption 0 turns on both extra time and the
                        // shootout.
                        shootoutOn = extraTimeOn = bestScore == 0;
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
                        if (isKeyPressed(2048) && !hasBackup) {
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
                        if (isKeyPressed(8192) || isKeyPressed(256) && variant == 0 && hasBackup) {
                            needsRedraw = true;
                            if (variant == 0 && hasBackup) {
                                fillSlots(false, 32);
                                changeState(variant > 2 ? 122 : 111);
                                return;
                            }
                            if (freeSlots == teamCount) {
                                selectedSlots[0] = currentTile;
                                switch (variant) {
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
                                if (freeSlots == 0 && editingDraw && !firstPickSet) {
                                    currentTile = randomRange(0, teamCount - 1);
                                    teamOrder[currentTile] = (byte) heldTile;
                                    freeSlots++;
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
                            if (autoPlay) {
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
                                if (variant <= 2) {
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
                                        pickAutoPair();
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
                                        pickAutoPair();
                                    }
                                } else if (isKeyPressed(1)) {
                                    if (cursorRow > 0) {
                                        cursorRow--;
                                    }
                                } else if (isKeyPressed(16) && cursorRow < 3 && boardGrid[cursorRow + 1][cursorCol] != -1 && !isFlagSet(boardGrid[cursorRow + 1][cursorCol])) {
                                    cursorRow++;
                                }
                                if (autoPlay) {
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
                                        cursorCol = colLimit - 7;
                                    }
                                }
                            }
                            pageStart = cursorCol;
                            pickAutoPair();
                            if (autoPlay) {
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
                    if (autoPlay && !isFlagSet(boardGrid[cursorRow][cursorCol])) {
                        autoPlay = true;
                        resetHintState();
                        gameMode2 = 0;
                        initCellTables(0);
                        initCellTables(1);
                        boardIndex = 0;
                        bestScore = 1;
                        coinCount2 = 0;
                        ammo = 0;
                        hasSpecial1 = true;
                        bonusIndex = 0;
                        cardIndex = 6;
                        gameMode = 0;
                        tacticLevel = 2;
                        tacticLevel = 2;
                        defenceWeight = 5;
                        defenceWeight = 5;
                        attackWeight = 5;
                        attackWeight = 5;
                        setGameState(6);
                        return;
                    }
                    if (variant == 0 && hasBackup) {
                        fillSlots(false, 32);
                        changeState(variant > 2 ? 122 : 111);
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
                            kitChoice = 0;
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
                    int cols = variant <= 2 ? 4 : teamCount >> 1;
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
                    loadLongNames();
                    updateCursorView();
                    return;
                }
            case 104:
                if (isKeyPressed(8448)) {
                    bonusCount = 4474111;
                    bonusLevel = 16776960;
                    playerShadowColor = shadeColor(bonusLevel);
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
                        gameMode2 = 0;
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
                    Team player = GameState.teamA;
                    // 12544 is 8192 + 4096 + 256. The offsets are applied before any of those keys
                    // leaves the screen.
                    if (isKeyPressed(12544)) {
                        if (tacticLevel == 2) {
                            player.offsetX = saveX;
                            player.offsetY = saveY;
                        } else {
                            // The weights map to a formation shift: (5 - attackWeight) << 1 and
                            // (defenceWeight - 5) << 1. Example: attack 10, defence 0 gives -10
                            // and -10. Level 2 restores the stored base offsets.
                            player.offsetX = 5 - attackWeight << 1;
                            player.offsetY = defenceWeight - 5 << 1;
                        }
                        if (isKeyPressed(8448) && !fastMode) {
                            changeState(fastMode ? 3 : 51);
                            if (!fastMode) {
                                cursorHidden = true;
                            }
                        } else if (isKeyPressed(4096)) {
                            if (fastMode) {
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
                            player.setTactic(formationIndex);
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
                    hintIndex = 0;
                    if (currentTrack == 1) {
                        // End of the first half: the sides swap and both teams are mirrored before
                        // the second-half kickoff.
                        GameState.activeSide = 1 - GameState.activeSide;
                        GameState.teamA.reversed = !GameState.teamA.reversed;
                        GameState.teamB.reversed = !GameState.teamB.reversed;
                        setGameState(4);
                        GameState.setView(2, GameState.activeSide, 0, 1536);
                        startRound();
                        return;
                    }
                    if (competitionMode == 0) {
                        changeState(101);
                        // In a single match selectedSlots holds the team id directly, so its
                        // record sits at 3 * id. Competition modes go through teamOrder instead.
                        if (GameState.teamA.score > GameState.teamB.score && teamRecords[3 * selectedSlots[0]] < 255) {
                            teamRecords[3 * selectedSlots[0]]++;
                        } else if (GameState.teamA.score == GameState.teamB.score && teamRecords[3 * selectedSlots[0] + 1] < 255) {
                            teamRecords[3 * selectedSlots[0] + 1]++;
                        } else if (teamRecords[3 * selectedSlots[0] + 2] < 255) {
                            teamRecords[3 * selectedSlots[0] + 2]++;
                        }
                    } else {
                        if (GameState.teamA.score > GameState.teamB.score) {
                            lastResult = 3;
                        } else if (GameState.teamA.score == GameState.teamB.score) {
                            lastResult = 2;
                        } else {
                            lastResult = 1;
                        }
                        if (teamForm == null) {
                            teamForm = new byte[10];
                        }
                        for (int index = 0; index < 10; index++) {
                            if (choiceCount == 0) {
                                teamForm[index] = (byte) (randomRange(-1, 1) * 100);
                            } else {
                                byte rnd = (byte) randomRange(-1, 1);
                                // Running average of the random form swing over the rounds played.
                                // Example: roundIndex 2, old value 50, roll 1 gives (100 + 50 * 2)
                                // / 3 = 66. On round 0 the average restarts from a fresh roll.
                                teamForm[index] = (byte) ((rnd * 100 + teamForm[index] * choiceCount) / (choiceCount + 1));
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
                            if (variant == 2) {
                                if (choiceCount == 0 && firstMoveDone) {
                                    choiceCount += 3;
                                    firstMoveDone = false;
                                } else if (choiceCount != 2 && (choiceCount >= 2 || choiceCount < 0 || !firstMoveDone)) {
                                    if (choiceCount > 2 && choiceCount < 6 && !firstMoveDone) {
                                        firstMoveDone = true;
                                    } else {
                                        choiceCount++;
                                        firstMoveDone = false;
                                    }
                                } else {
                                    if (firstMoveDone) {
                                        choiceCount--;
                                    }
                                    firstMoveDone = true;
                                }
                            } else {
                                choiceCount++;
                            }
                            // With groupVariant 1 the round-3 stage is skipped, so after round 2
                            // the counter goes straight to 4.
                            if (choiceCount == 3 && groupVariant == 1) {
                                choiceCount++;
                            }
                        } else {
                            choiceCount++;
                            scoreCells();
                        }
                    }
                    if (competitionMode == 1) {
                        changeState(115);
                    } else if (competitionMode == 2) {
                        canSave = true;
                        changeState(122);
                    } else {
                        changeState(101);
                    }
                    writeSave(true);
                }
                if (isKeyPressed(2048) && !challengeMode && currentTrack != 1) {
                    showStats = !showStats;
                    animTick = 0;
                    if (iconImage == null || arrowImage3 == null) {
                        buildIcons();
                    }
                }
                if (showStats) {
                    hintIndex = adjustWrapped(4, 4, hintIndex, 2, true);
                    if (isKeyPressed(4)) {
                        animTick = 0;
                        return;
                    }
                }
                break;
            case 110:
                menuIndex = adjustWrapped(1, 16, menuIndex, 2, true);
                if (isKeyPressed(4096)) {
                    if (variant == 0 && hasBackup) {
                        changeState(101);
                        return;
                    }
                    changeState(129);
                    return;
                }
                if (isKeyPressed(8448)) {
                    if (menuIndex == 0) {
                        if (variant <= 2) {
                            // Type 1 uses 16 teams and the other group types 32. Bracket types use
                            // 32, or 16 when groupVariant is 1.
                            teamCount = variant == 1 ? 16 : 32;
                            resetBoard();
                            gameOver = false;
                            firstMoveDone = false;
                            changeState(123);
                        } else {
                            isDemo = true;
                            phaseIndex = 3;
                            teamCount = 32 - groupVariant * 16;
                            allocateBuffers();
                            resetCells();
                            clearScores();
                            buildPairingTable();
                            changeState(123);
                        }
                        returnScreen = 110;
                        isRestored = true;
                        phaseIndex = 3;
                        clearStats();
                        return;
                    }
                    if (canResume && choiceCount >= 0) {
                        changeState(114);
                        loadSlotTiles(0, teamOrder[currentTile], 0);
                        return;
                    }
                }
                break;
            case 111:
                if (choiceCount == 0) {
                    // Round 0 pairs neighbours inside a group of four: even position p plays p +
                    // 1, odd plays p - 1. Example: 5 plays 4.
                    opponentTeam = currentTile + (currentTile % 2 == 0 ? 1 : -1);
                } else if (choiceCount == 1) {
                    // Round 1 crosses the pairs: positions 0,1 of a group meet 2,3. Example: 5 % 4
                    // / 2 = 0, so 5 plays 7.
                    if (currentTile % 4 / 2 == 0) {
                        opponentTeam = (byte) (currentTile + 2);
                    } else {
                        opponentTeam = (byte) (currentTile - 2);
                    }
                } else if (choiceCount == 2) {
                    // Round 2 mirrors within the group: (p >> 2) * 4 + 3 - p % 4. Example: 5 gives
                    // 4 + 3 - 1 = 6. Together the three rounds give every team each other group
                    // member once.
                    opponentTeam = (byte) ((currentTile >> 2) * 4 + 3 - currentTile % 4);
                } else if (choiceCount < 7) {
                    if (hasHelp && (variant != 2 || variant == 2 && !firstMoveDone)) {
                        changeState(112);
                        return;
                    }
                    int i;
                    // Knockout rounds 3 to 6 look up the player's draw position in that round's
                    // slice of groupPairs. The slice starts at enemyPos[roundIndex - 3] and is
                    // bounded by bracketOffsets[7 - roundIndex]. The partner is the adjacent entry of
                    // the same pair.
                    for (i = 0; i < bracketOffsets[7 - choiceCount] && groupPairs[enemyPos[choiceCount - 3] + i] != currentTile; i++) {}
                    opponentTeam = groupPairs[enemyPos[choiceCount - 3] + i + (i % 2 == 0 ? 1 : -1)];
                } else if (choiceCount == 8) {
                    if (lastResult == 1) {
                        changeState(112);
                        return;
                    }
                    choiceCount = -1;
                    changeState(113);
                    recordMove();
                    if (variant == 0 && hasBackup) {
                        syncRecordStore(true, new StringBuffer().append("cl_sav").append(variant).append("a").toString());
                    } else {
                        syncRecordStore(true, new StringBuffer().append("cl_sav").append(variant).toString());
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
                    if (!canLoad && canSave) {
                        canLoad = true;
                        return;
                    }
                    int slot;
                    // Trophies use two bytes per competition type: a won flag and the winning team
                    // id.
                    charOffset = slot = variant;
                    trophies[slot * 2] = 1;
                    trophies[slot * 2 + 1] = teamOrder[selectedSlots[0]];
                    if (variant == 0 && hasBackup) {
                        syncRecordStore(true, new StringBuffer().append("cl_sav").append(variant).append("a").toString());
                    } else {
                        syncRecordStore(true, new StringBuffer().append("cl_sav").append(variant).toString());
                    }
                    changeState(variant <= 2 ? 101 : 123);
                    currentScreen2 = null;
                    canLoad = false;
                    canSave = false;
                    return;
                }
                break;
            case 114:
            case 126:
                if (isKeyPressed(2048) && (choiceCount > 0 || firstMoveDone)) {
                    // Cycles the info pages 0 to 3. Only available after the first round or once a
                    // second leg has started.
                    SCREEN_4 = ++SCREEN_4 % 4;
                    highlightSlot = 0;
                }
                if (isKeyPressed(8448)) {
                    if (screenId == 114) {
                        if (competitionMode == 1) {
                            // Extra time and shootout apply only to knockout rounds (above 2). In
                            // the two-leg format they apply only on the second leg or in the
                            // one-off round 6.
                            extraTimeOn = shootoutOn = choiceCount > 2 && (variant != 2 || firstMoveDone || choiceCount == 6);
                            if (choiceCount == 7) {
                                choiceCount++;
                                changeState(111);
                            } else {
                                changeState(116);
                                buildPairLog();
                                gameOver = choiceCount >= 3;
                            }
                        } else if (choiceCount == (teamCount >> 1) - 1) {
                            choiceCount++;
                            changeState(122);
                        } else {
                            changeState(116);
                            chooseMove();
                        }
                        GameState.homeSide = isFirstFrame ? 0 : 1;
                        GameState.awaySide = 1 - GameState.homeSide;
                    } else {
                        SCREEN_4 = 0;
                        changeState(hasHelp ? 112 : 111);
                    }
                } else if (isKeyPressed(4096) && screenId == 114) {
                    changeState(101);
                }
                if (SCREEN_4 > 0) {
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
                    if (choiceCount == 3 + groupVariant % 2 && competitionMode == 1 && !firstMoveDone) {
                        changeState(126);
                        return;
                    }
                    canSave = true;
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
                    ammo = randomRange(0, 3);
                    cardIndex = randomRange(0, 6);
                    int roll;
                    gameMode = (roll = randomRange(0, 9)) == 1 ? 1 : roll % 5 == 0 ? 2 : 0;
                    coinCount2 = gameMode > 0 ? 1 : 0;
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
                    int gate = gameMode2 == 2 || gameMode2 == 6 || challengeMode ? 1 : 0;
                    int sel = menuIndex = adjustWrapped(1, 16, menuIndex, fastMode ? gate != 0 ? 2 : 5 : 7, true);
                    if (gameMode2 == 2 || gameMode2 == 6 || challengeMode) {
                        sel += 3;
                    }
                    if (isKeyPressed(68)) {
                        if (sel == 0) {
                            hasSpecial1 = !hasSpecial1;
                        } else if (sel == 1) {
                            hasSpecial2 = !hasSpecial2;
                        } else if (sel == 2) {
                            autoSave = !autoSave;
                        } else if (sel == 3) {
                            audioEnabled = !audioEnabled;
                            if (!audioEnabled) {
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
                            changeState(fastMode ? 3 : 101);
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
                        if (fastMode) {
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
                if (choiceCount == teamCount >> 1) {
                    sortCells();
                    // Exchanges the teams at final positions 14,15 with those at 17,16. Position
                    // indices stay fixed while the team ids move. The player's own team id is
                    // saved first so its new position can be found below.
                    byte saved1 = teamOrder[indexTable[14]];
                    byte saved2 = teamOrder[indexTable[15]];
                    byte saved3 = teamOrder[currentTile];
                    teamOrder[indexTable[14]] = teamOrder[indexTable[17]];
                    teamOrder[indexTable[15]] = teamOrder[indexTable[16]];
                    teamOrder[indexTable[17]] = saved1;
                    teamOrder[indexTable[16]] = saved2;
                    // Locates the player's team id after the swap and repoints both playerTeam and
                    // selectedSlots[0] to its new position.
                    for (int index = 0; index < teamCount; index++) {
                        if (saved3 == teamOrder[index]) {
                            selectedSlots[0] = index;
                            currentTile = index;
                            break;
                        }
                    }
                    clearStats();
                    clearScores();
                    choiceCount = 0;
                    phaseIndex = 0;
                    isDemo = false;
                    isRestored = false;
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
                if (choiceCount == 0) {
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
                        if (frameSkip == 0) {
                            resetView();
                            for (int index = 0; index < 32; index++) {
                                cellColors[index] = (byte) (index % 16);
                                if (index < slotOrder.length) {
                                    slotOrder[index] = -1;
                                }
                            }
                            // A reset from mode 2 returns to its own menu, 131; any other mode
                            // returns to the main menu.
                            defaultColor = gameMode2 == 2 ? 131 : 101;
                            fastMode = false;
                            inDialog = false;
                        } else {
                            shutdown();
                        }
                    } else {
                        changeState(fastMode ? 3 : 101);
                    }
                }
                menuIndex = adjustWrapped(1, 16, menuIndex, 2, true);
                break;
            case 125:
                if (isKeyPressed(4352)) {
                    currentScreen2 = null;
                    return;
                }
                break;
            case 129:
                menuIndex = adjustWrapped(1, 16, menuIndex, tournamentType == 0 ? 3 : 2, true);
                if (isKeyPressed(8448)) {
                    choiceCount = 0;
                    if (tournamentType == 0) {
                        competitionMode = 1;
                        variant = menuIndex;
                        // Type 1 uses the group variant that skips round 3 on screen 106.
                        // Tournament type 1 offsets the chosen entry by 3, so its competition
                        // types are 3 and up.
                        groupVariant = variant == 1 ? 1 : 0;
                    } else {
                        groupVariant = 0;
                        variant = menuIndex + 3;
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
                        gameMode2 = 2;
                        hasSpecial1 = false;
                    } else {
                        gameMode2 = 6;
                        GameState.challengeLevel = menuIndex;
                        difficulty = 3;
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
                    isFirstFrame = true;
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
                        choiceCount = 0;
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
                        frameRate = timeLimits[0] * 60 * 1000;
                        extraTimeOn = true;
                        shootoutOn = true;
                        changeState(103);
                        difficulty = 3;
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
                        if (variant == 2 && choiceCount >= 3 && !firstMoveDone) {
                            for (int index = 0; index < teamCount / 4; index++) {
                                for (int sub = 0; sub < 4; sub++) {
                                    cellScores[index * 4 + sub][5] = 0;
                                    cellScores[index * 4 + sub][6] = 0;
                                }
                            }
                        }
                        // Abandoning the match is recorded as a 0-3 result. matchPhase 99 keeps
                        // screen 106 from treating it as half time.
                        resetMatchState();
                        GameState.teamA.score = 0;
                        GameState.teamB.score = 3;
                        currentTrack = 99;
                        advanceTurn();
                        buildIcons();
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
	public static long lastTick = 0L;
	private static Kits overlay;
	public static int displayMode;
	public static int keyState;
	public static int keyPressed;
	private static int lastColumn;
	private static boolean hasHelp;
	private static Image backgroundImage;
	private static Image overlayImage;
	private static boolean roundReady;
	public static int resultCode;
	public static int focusIndex;
	private static int panelWidth;
	private static int panelHeight;
	private static int screenTimer;
	private static boolean roundStarted;
	public static int scrollX;
	public static int saveRecord;
	public static int nodeCount;
	private static int stateTimer;
	private static int menuColumn;
	private static int subMenuIndex;
	private static int menuCount;
	private static int charOffset;
	private static int[] hintItems;
	public static int scrollY;
	public static int currentSlot;
	private static int continuesLeft;
	public static int livesLeft;
	public static int livesMax;
	public static int effectCount;
	public static int commandCount;
	public static int soundId;
	public static int cellTotal;
	public static boolean isHinting;
	private static String[] textLines;
	public static String[][] mountPoints;
	private static byte[] slotCodes;
	private static boolean hasGoalA;
	private static boolean aiTurn;
	private static byte[] blockCodes;
	private static short[] flagCount;
	private static short[] statusFlags;
	private static short[] powerFlags;
	private static byte randomFlag;
	private static byte savedColorPen;
	private static int statusIndex;
	private static int choiceCount2;
	private static boolean selectionMade;
	private static int curScore;
	private static int freeSlots;
	public static int prevScoreA;
	public static int prevScoreB;
	private static int hudMask;

	public static void changeState(int st) {
		screenTimer = 180;

		// Input is kept whenever state 3 is being left or entered.
		if (screenId != 3 && st != 3) {
			resetInputState();
		}
		// screenId still holds the previous state here, so this resets lives and continues when
		// leaving state 103. It must stay before the assignment below.
		if (screenId == 103) {
			isLevelDone = false;
			inputTouched = false;
			attackWeight = 5;
			defenceWeight = 5;
			tacticLevel = 2;
		}
		screenId = st;
		needsRedraw = true;
		heldTile = 0;
		menuIndex = 0;
		blinkCounter2 = 0;
		highlightSlot = 0;
		dragCount = 0;
		scrollTop = 0;
		panelHeight = 176;
		panelWidth = 161;
		scrollX = 0;
		cellIndex = 0;

		// screenId now equals st, so textLines survive only when entering 103.
		if (screenId != 103) {
			longNames = null;
		}
		if (st == 103) {
			if (competitionMode != 0) {
				freeSlots = 0;
				for (int i = 0; i < cellNumbers.length; i++) {
					cellNumbers[i] = -1;
					currentTile = -2;
				}
			}
			editingDraw = false;
			cursorRow = 0;
			// If no branch matches, cursorX and lastColumn keep their previous values.
			if (competitionMode == 0) {
				cursorCol = 0;
				colLimit = 31;
			} else if (variant == 2 || variant == 4) {
				cursorCol = 16;
				colLimit = 31;
			} else if (variant == 0 && hasBackup) {
				cursorCol = 56;
				colLimit = 63;
			} else if (variant == 0 || variant == 3) {
				cursorCol = 0;
				colLimit = 15;
			} else if (variant == 1) {
				cursorCol = 0;
				colLimit = 7;
			}
			pageStart = cursorCol;
			startCol = pageStart;

			activePlayer = 0;
			if (autoPlay) {
				colLimit = 31;
				pageStart = 0;
				int[][] temp = new int[32][2];
				int index = 0;
				for (int x1 = 0; x1 < 8; x1++) {
					for (int y1 = 0; y1 < 4; y1++) {
						// At most 8 columns by 4 rows are scanned, so temp's 32 entries cannot
						// overflow.
						if (boardGrid[y1][x1 + pageStart] != -1
								&&
								(boardGrid[y1][x1 + pageStart] < 43 || boardGrid[y1][x1 + pageStart] > 51) //   跳过功能格
							) {
							temp[index][0] = y1;
							temp[index][1] = x1 + pageStart;
							index++;
						}
					}
				}
				// Both hints default to cell (0,0) when fewer than two candidates exist.
				cursorRow = 0;
				cursorCol = 0;
				hintItems[0]
							= hintItems[1] = boardGrid[cursorRow][cursorCol];
				if (index > 1) {
					cursorRow = temp[0][0];
					cursorCol = temp[0][1];
					hintItems[0] = boardGrid[cursorRow][cursorCol];
					int m = randomRange(0, index - 1);
					// Because index > 1, an m of 0 becomes 1, so the second hint never comes from
					// the first candidate's cell.
					if (0 == m) m = (m + 1) % index;
					hintItems[1] = boardGrid[temp[m][0]][temp[m][1]];
				}
				loadSlotTiles(0, hintItems[0], 0);
				loadSlotTiles(1, hintItems[1], 1);
				kitChoice = 1;
				// When both slots resolve to the same code, slot 1 is reloaded with 0 as its last
				// argument and currentSlot becomes 0.
				if (slotCodes[0] == slotCodes[1]) {
					kitChoice = 0;
					loadSlotTiles(1, hintItems[1], 0);
				}
				activePlayer = 1;
			} else {
				hintItems[0]
							= hintItems[1] = boardGrid[cursorRow][cursorCol];
				loadSlotTiles(activePlayer, hintItems[0], 0);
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
						if (competitionMode != 0) {
							randomFlag++;
							flagCount[recordBuffer[i * 6 + 1]]++;
							if (recordBuffer[i * 6 + 5] != -1
										&& recordBuffer[i * 6 + 5] != 0) {
								statusFlags[recordBuffer[i * 6 + 5]]++;
							}
						}
						GameState.teamA.units[recordBuffer[i * 6 + 1]].kills++;

						if (recordBuffer[i * 6 + 5] != -1
									&& recordBuffer[i * 6 + 5] != 0) {
							GameState.teamA.units[recordBuffer[i * 6 + 5]].losses++;
						}
					} else {
						if (competitionMode != 0) {
							savedColorPen++;
						}

						GameState.teamB.units[recordBuffer[i * 6 + 1]].kills++;

						if (recordBuffer[i * 6 + 5] != -1
									&& recordBuffer[i * 6 + 5] != 0) {
							GameState.teamB.units[recordBuffer[i * 6 + 5]].losses++;
						}
					}
				}
			}
			int value;
			// 每方11人的评级
			for (int i = 0; i < 2; i++) {
				for (int j = 0; j < 11; j++) {
					Team ga = (i == 0) ? GameState.teamA : GameState.teamB;
					// The timeLimits entry must be at least 2, otherwise value is 0 and the
					// divisions below throw ArithmeticException.
					value = timeLimits[boardIndex] / 2;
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
											+ (ga == GameState.teamA ? 1 : -1) * (
										GameState.teamA.score > GameState.teamB.score ? 1
													: (GameState.teamA.score < GameState.teamB.score ? -1 : 0)
									);
					// Ratings are clamped to the range 3..10.
					if (ga.units[j].rating < 3) ga.units[j].rating = 3;
					else if (ga.units[j].rating > 10) ga.units[j].rating = 10;
					if (competitionMode != 0 && i == 0) {
						// Running average of rating*100 over statusIndex+1 entries, home side
						// only. For example, previous 800, statusIndex 2, rating 5 gives
						// (500+1600)/3 = 700.
						powerFlags[j] = (short) ((ga.units[j].rating * 100 + powerFlags[j] * choiceCount) / (choiceCount + 1));
					}
				}
			}
			hpBarPad = 6 + (
						GameState.teamA.score > GameState.teamB.score ? 1
									: (GameState.teamA.score < GameState.teamB.score ? -1 : 0)
			);
		} else if (st == 114 || st == 126) {
			if (st == 114) {
				// No save is written when statusIndex is 7 and variant is at most 2. Variant 0
				// with a backup uses the name ending in "a".
				if (
							!(choiceCount == 7 && variant <= 2)
				) {
					if (variant == 0 && hasBackup) {
						syncRecordStore(true, "cl_sav" + variant + "a");
					} else {
						syncRecordStore(true, "cl_sav" + variant);
					}
				}
			}
			if (competitionMode == 1) {
				// choiceCount2 packs the level above the low bits. For example, 37 gives level 9
				// in menu mode 1, or level 2 and column 5 otherwise.
				currentLevel = currentTile >> 2;
				menuIndex = currentLevel;
			} else {
				currentLevel = currentTile >> 4;
				menuIndex = currentLevel;
				highlightSlot = ((choiceCount == 0 ? currentTile : finalIndex) % 16);
			}
			buildCellTable();
			SCREEN_4 = 0;
		} else if (st == 101) {
			autoPlay = false;
			hasBackup = false;
			menuLabels = null;
			menuLabels = new String[2][0x10];
			menuIndex = 0;
			challengeMode = false;
			canSave = false;
			competitionMode = 0;
			GameState.firstSide = 0;
			GameState.secondSide = 1;
			canResume = false;
			choiceCount = 0;
			gameMode2 = 0;
			listCursor = 0;
			coins2 = 0;
		} else if (st == 125) {
			if (charOffset == 0) {
				Kits.build(
							0, -3, 0, 0, 0, 0, 0, false, false, -1, -1);
				return;
			} else {
				menuIndex = charOffset;
				loadSlotTiles(0, charFlags[menuIndex * 2 + 1], 0);
			}
		} else if (st == 104 && competitionMode != 0) {
			// With currentSlot 0, both loads pass 0 (0/2 and 0%2). A code clash switches to 1 for
			// slot 1 only.
			kitChoice = 0;
			loadSlotTiles(0, cellNumbers[hintItems[0]], kitChoice / 2);
			loadSlotTiles(1, cellNumbers[hintItems[1]], kitChoice % 2);
			if (slotCodes[0] == slotCodes[1]) {
				kitChoice = 1;
				loadSlotTiles(1, cellNumbers[hintItems[1]], 1);
			}
		} else if (st == 102 || st == 120) {
			writeSave(false);
		} else if (st == 110) {
			hasHelp = false;
			if (variant == 0 && hasBackup) {
				syncRecordStore(false, "cl_sav" + variant + "a");
			} else {
				syncRecordStore(false, "cl_sav" + variant);
			}
			if (canResume) {
				if (choiceCount >= 0) {
					menuIndex = 1;
					return;
				}
			}
		} else if (st == 3) {
			menuIndex = 0;
			coins2 = 0;
			listCursor = 0;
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
					if (boardGrid[y1][x1 + pageStart] != -1 && !isFlagSet(boardGrid[y1][x1 + pageStart])) {
						temp[index][0] = y1;
						temp[index][1] = x1 + pageStart;
						index++;
					}
				}
			}
			if (index > 1) {
				int m = randomRange(0, index - 1);
				byte p = boardGrid[temp[m][0]][temp[m][1]];
				// This steps forward only once, and the next candidate is not compared again.
				if (p == boardGrid[cursorRow][cursorCol]) m = (m + 1) % index;
				hintItems[1] = boardGrid[temp[m][0]][temp[m][1]];
				loadSlotTiles(1, boardGrid[temp[m][0]][temp[m][1]], 1);
				hintItems[1] = boardGrid[temp[m][0]][temp[m][1]];
			}
		}
	}

	private static void resetSides() {
		GameState.teamA.side = 0;
		GameState.teamB.side = 1;

		if (gameMode2 == 3) {
			GameState.teamA.side = 1;
		} else if (gameMode2 == 2) {
			GameState.teamA.prefix = saveX;
			GameState.teamA.suffix = saveY;
		}

		// When isFirstFrame is true, side 0 moves first and the home side is human; otherwise side
		// 1 moves first and the away side is human.
		GameState.activeSide = GameState.firstSide = isFirstFrame ? 0 : 1;
		GameState.secondSide = 1 - GameState.firstSide;
		GameState.teamA.reversed = isFirstFrame;
		GameState.teamB.reversed = !isFirstFrame;

		GameState.hasPending = false;
		GameState.pendingCount = 0;
		for (int i = 0; i < 12; i++) {
			cardWeights[0][i] = 0;
			cardWeights[1][i] = 0;
		}

		// Scores are copied before zeroing because isTurnDone and isLeadingSide use them as the
		// first-leg totals.
		prevScoreA = GameState.teamA.score;
		prevScoreB = GameState.teamB.score;
		GameState.teamA.score = 0;
		GameState.teamB.score = 0;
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
				GameState.teams[i].units[j].setValue(0);
				GameState.teams[i].units[j].reset();
				GameState.teams[i].units[j].moveCount = 0;
			}
		}
	}

	private static void startNewGame() {
		resetSides();

		for (int i = 0; i < 2; i++) {
			GameState.teams[i].viewX = 0;
			GameState.teams[i].viewY = 0;
		}

		GameState.isDone = false;
		// a training starts at its level's first step, with no tip shown yet
		GameState.paused = false;
		GameState.stageId = GameState.challengeLevel * 33;
		GameState.messageId = 0;
		// Levels 0 and 1 start at -2, later levels at -1.
		GameState.startOffset = difficulty < 2 ? -2 : -1;
		if (gameMode2 == 4) {
			GameObject.setFlags(83968, 0);
			updateCamera(true);
			GameState.state = 0;
		} else {
			// Modes 2 and 6 skip initState and unit setup and only set the view.
			if (gameMode2 != 2 && gameMode2 != 6) {
				GameState.initState();
				GameState.state = -1;
				GameState.prevPhase = GameState.state;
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
				} else if (challengeMode == false) {
					moveCameraTo(true, 598, 140, 0, -1);
					updateCamera(true);
					setFrame(0, 2);
					GameState.setView(11, GameState.activeSide, 0, 1536);
					GameObject.setFlags(0, 0);
				} else {
					GameState.isPaused = false;
					GameState.pauseMode = 0;
					worldToScreen(106496, 0, 0);
					moveCameraTo(true, pointerX, pointerY, 0, -1);
					updateCamera(true);
				}
				for (int i = 0; i < 11; i++) {
					Unit p = isFirstFrame ? GameState.teamA.units[i] : GameState.teamB.units[i];
					p.colorFrom = (levelFlags[cardIndex] == 0) ? 1280 : -142336;
					p.colorTo = (levelFlags[cardIndex] == 0) ? -111616 : -95744;
					p.frameSpeed = (levelFlags[cardIndex] == 0) ? 4 : 5;
					p.setActive(true);
					p.locked = false;
					p = isFirstFrame ? GameState.teamB.units[i] : GameState.teamA.units[i];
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
			obj.setAnimation((levelFlags[cardIndex] == 0) ? 2 : 3, false);
			obj.worldX = (levelFlags[cardIndex] == 0) ? -8960 : -147968;
			obj.worldY = (levelFlags[cardIndex] == 0) ? -89088 : -75776;
			worldToScreen(obj.worldX, obj.worldY, 0);
			obj.screenX = pointerX;
			obj.screenY = pointerY;
			obj = GameObject.panelB;
			obj.setAnimation((levelFlags[cardIndex] == 0) ? 0 : 1, false);
			obj.worldX = (levelFlags[cardIndex] == 0) ? 7680 : -133888;
			obj.worldY = (levelFlags[cardIndex] == 0) ? -89088 : -91136;
			worldToScreen(obj.worldX, obj.worldY, 0);
			obj.screenX = pointerX;
			obj.screenY = pointerY;
		}
		// Demo overrides the track set by startRound with 99, which isTurnDone treats as finished.
		if (challengeMode) {
			currentTrack = 99;
			GameState.turnTimer = 0;
			GameState.activeSide = 0;
			GameState.teamA.reversed = true;
			GameState.teamB.reversed = false;
			GameObject.setFlags(106496, 256);
			updateCamera(true);
			GameState.setView(8, GameState.activeSide, 106496, 0);
		}
		centerX = 0;
		gridMargin = 0;
		isHinting = false;
		cursorVisible = false;
		if ((gameMode2 == 0 || gameMode2 == 3) && challengeMode == false && autoPlay == false) playTrack(9);
		clearEffects();
	}

	public static void resetView() {
		setGameState(5);
		if (inDialog == false) {
			drawMapAt(cameraX, cameraY);
			renderWorld();
		} else {
			renderCommands();
		}
		drawBackdrop(false, true);
		resetMatchState();
	}

	/** The match's players and counters are cleared for its result; the screen is left as it is. */
	private static void resetMatchState() {
		musicOn = true;
		Unit.stamp = 0;
		Unit.tickTime = 0;
		// 16 cameras are reset, but only the first 11 indexes have units.
		for (int i = 0; i < 16; i++) {
			setCamera(0, i);
			if (i < 11) {
				Unit player = GameState.teamA.units[i];
				GameState.teamB.units[i].flashTimer = 0;
				player.flashTimer = 0;
				GameState.teamA.units[i].setValue(0);
				GameState.teamB.units[i].setValue(0);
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
			p = !extraTimeOn
						||
						((GameState.teamA.score != GameState.teamB.score && !firstMoveDone)
							||
							firstMoveDone &&
										(GameState.teamB.score != prevScoreA || GameState.teamA.score != prevScoreB)
			);
		} else if (currentTrack == 4) {
			p = !shootoutOn
						||
						((GameState.teamA.score != GameState.teamB.score && !firstMoveDone)
							||
							firstMoveDone &&
										(GameState.teamB.score != prevScoreA || GameState.teamA.score != prevScoreB)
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
			defaultColor = 106;
			// Capped at 255.
			if (elapsedFrames < 0xFF) elapsedFrames++;
		} else {
			if (currentTrack == 4) {
				currentTrack = 99;
				GameState.turnTimer = 0;
				GameState.activeSide = 0;
				GameState.teamA.reversed = true;
				GameState.teamB.reversed = false;
				GameState.setView(8, GameState.activeSide, 106496, 0);
			} else if (currentTrack == 1) {
				changeState(106);
				setGameState(2);
			} else {
				// Sides swap, and startRound moves currentTrack on by one.
				GameState.activeSide = 1 - GameState.activeSide;
				GameState.teamA.reversed = !GameState.teamA.reversed;
				GameState.teamB.reversed = !GameState.teamB.reversed;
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
			return firstMoveDone ? (GameState.teamA.score + prevScoreA > GameState.teamB.score + prevScoreB) : (GameState.teamA.score > GameState.teamB.score);
		}
		// When aggregates tie, the first-leg comparison decides, and isFirstFrame chooses which
		// pair of scores is compared.
		return !firstMoveDone
					&& (GameState.teamA.score > GameState.teamB.score)
					||
					firstMoveDone && (
					GameState.teamA.score + prevScoreA > GameState.teamB.score + prevScoreB
								||
								GameState.teamA.score + prevScoreA == GameState.teamB.score + prevScoreB &&
											(
														(isFirstFrame && prevScoreA > GameState.teamB.score)
																	||
																	(!isFirstFrame && GameState.teamA.score > prevScoreB)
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
    private static int frameRate;

    /**
     * Derives bulletCount minutes and bombCount seconds from real time and passes the minute to
     * the players.
     */
    private static void updateTimer() {
        // The clock display is refreshed when seconds moved more than 14 from the last shown
        // value, or are zero.
        if (bombCount > lastSecondsElapsed + 14 || bombCount == 0
                || bombCount + 14 < lastSecondsElapsed) {
            drawTimer();
            lastSecondsElapsed = bombCount;
        }
        // While animFrame3 is 1 or mode is not 0, the time mark follows the wall clock, so paused
        // time is never counted.
        if (animFrame3 == 1 || GameState.state != 0)
            lastSaveTime = System.currentTimeMillis();
        else {
            if (gameMode2 == 2 || gameMode2 == 6)
                return;
            if (currentTrack == 99)
                return;
            if (!isAnimating) {
                long currentTimeMillis = System.currentTimeMillis();
                elapsedTicks2 += currentTimeMillis - lastSaveTime;
                lastSaveTime = currentTimeMillis;
                // real time is scaled so that frameRate milliseconds make 5400 clock seconds
                bombCount = (int) (5400L * elapsedTicks2 / frameRate);
                // For example, elapsedTicks2 = frameRate / 2 gives 2700 clock seconds, which is 45
                // minutes and 0 seconds.
                bulletCount = bombCount / 60;
                bombCount %= 60;
            }
            // From minute 45 (tracks up to 2) or 15 (others), blinkPhase holds doorCount minus the
            // minute and chestCount the seconds to the next minute. At zero seconds blinkPhase is
            // raised by one, and both values stop at zero.
            if (bulletCount >= (currentTrack <= 2 ? 45 : 15)) {
                isMoving = true;
                blinkPhase = doorCount - bulletCount;
                int temp = 0;
                chestCount = (60 - bombCount) % 60;
                if (chestCount == 0)
                    blinkPhase++;
                if (blinkPhase <= 0) {
                    chestCount = 0;
                    blinkPhase = 0;
                }
            }
            // At doorCount the clock is held at doorCount:00 and isAnimating stops accumulation.
            // Event 9 fires only within ±67584 in x, or beyond it with the side checks below, and
            // never while the selected unit is in state 13.
            if (bulletCount >= doorCount) {
                int hit = 0;
                if (GameObject.ball.worldX > 67584 || GameObject.ball.worldX < -67584) {
                    if (GameObject.ball.worldX > 67584) {
                        if (Unit.selected != null && !GameState.teams[Unit.selected.team.side].reversed
                                && Unit.secondSelected != null
                                && !GameState.teams[Unit.secondSelected.team.side].reversed
                                || GameState.state != 0 && GameState.state == 3
                                        && !GameState.teams[Unit.selected.team.side].reversed)
                            hit = 1;
                    } else if (GameObject.ball.worldX < -67584
                            && (Unit.selected != null && GameState.teams[Unit.selected.team.side].reversed
                                    && Unit.secondSelected != null
                                    && GameState.teams[Unit.secondSelected.team.side].reversed
                                    || GameState.state != 0 && GameState.state == 3
                                            && GameState.teams[GameState.activeSide].reversed))
                        hit = 1;
                } else
                    hit = 1;
                if (hit != 0
                        && (Unit.selected == null && Unit.highlighted == null
                                || Unit.selected != null && Unit.selected.state != 13)) {
                    GameState.setView(9, GameState.currentTeam,
                            GameObject.ball.worldX, GameObject.ball.worldY);
                    isAnimating = true;
                }
                bulletCount = doorCount;
                bombCount = 0;
            }
            // Tracks 2 and 4 shift the minute by 45 or 15 only after the doorCount check, so that
            // check uses the unshifted minute.
            if (currentTrack == 2)
                bulletCount += 45;
            else if (currentTrack == 4)
                bulletCount += 15;
            // Players receive the minute only during the first 15 seconds of each minute.
            if (bombCount < 15) {
                if (gameMode2 == 4) {
                    GameState.teamB.keeper.setMinute(bulletCount);
                    return;
                }
                // Indices 10 down to 0 cover the 11 player slots of each team.
                for (int idx = 10; idx >= 0; idx--) {
                    if (gameMode2 != 6 || GameState.stageId < 33
                            || GameState.teamA.units[idx].active)
                        GameState.teamA.units[idx].setMinute(bulletCount);
                    if (gameMode2 != 2
                            && (gameMode2 != 6 || idx == 0
                                    || GameState.state != 0
                                    || GameState.stageId >= 33 && idx == 9))
                        GameState.teamB.units[idx].setMinute(bulletCount);
                    else if (idx == 0)
                        GameState.teamB.keeper.setMinute(bulletCount);
                }
            }
        }
    }

    private static void updateGame() {
        // Only objects of type 0 run their behaviour here.
        for (int idx = GameObject.count - 1; idx >= 0; idx--) {
            GameObject obj;
            if ((obj = GameObject.objects[idx]).type == 0)
                obj.updateBehavior();
        }
        Unit.updateAll();
        // While halted, only the ball keeps moving and the teams are not updated.
        if (GameState.isHalted()) {
            GameObject.ball.updateMotion();
            return;
        }
        GameState.update();
        GameState.teamA.update();
        GameState.teamB.update();
        for (int idx = 10; idx >= 0; idx--) {
            if (gameMode2 != 6 || GameState.stageId < 33
                    || GameState.teamA.units[idx].active
                    || GameState.stageId == 40)
                GameState.teamA.units[idx].update();
            if (gameMode2 != 2
                    && (gameMode2 != 6 || idx == 0
                            || GameState.state != 0
                            || GameState.stageId >= 33 && idx == 9
                            || GameState.backlineActive
                                    && (idx == 10
                                            || idx == 9 || idx == 8)))
                GameState.teamB.units[idx].update();
            else if (idx == 0)
                GameState.teamB.keeper.update();
        }
        GameObject.ball.updateMotion();
    }

    public static void resetCamera(boolean snap) {
        animSpeed = 0;
        cameraLocked = snap;
    }

    public static void followObject(boolean snap, GameObject target,
            boolean followSide) {
        animSpeed = 1;
        cameraLocked = snap;
        bossSprite = target;
        followTargetSide = followSide;
    }

    public static void followTarget(boolean snap, GameObject target, int x, int y, int speed, int delay) {
        bossSprite = target;
        cameraDelay = delay;
        moveCameraTo(snap, x, y, speed, -1);
        cameraSnapPending = true;
    }

    public static void moveCameraTo(boolean snap, int x, int y , int speed, int side) {
        // Sides 0..7 shift the point by 40 across and 20 up or down, going clockwise from
        // top-left. Any other value, such as -1, leaves the point as given.
        switch (side) {
            case 0:
                x -= 40;
                y -= 20;
                break;
            case 1:
                y -= 20;
                break;
            case 2:
                x += 40;
                y -= 20;
                break;
            case 3:
                x += 40;
                break;
            case 4:
                x += 40;
                y += 20;
                break;
            case 5:
                y += 20;
                break;
            case 6:
                x -= 40;
                y += 20;
                break;
            case 7:
                x -= 40;
                break;
        }
        animSpeed = 2;
        cameraLocked = snap;
        cameraSnapPending = false;
        // A repeated request for the same target leaves a running pan with its step state.
        if (targetX == x - 120 && targetY == y - 160)
            return;
        // Subtracting 120 and 160, half of the 240 by 320 screen, centres the point.
        targetX = x - 120;
        targetY = y - 160;
        targetX = clampInt(targetX, 0, cursorX3);
        targetY = clampInt(targetY, 0, cursorY3);
        int abs = Math.abs(targetX - cameraX);
        int abs1 = Math.abs(targetY - cameraY);
        // Steps are 8.8 fixed point. The longer axis moves speed pixels per step and the shorter
        // one is scaled to keep the path straight: a distance of 100 by 50 at speed 4 gives stepX
        // = 1024 (4 px) and stepY = 512 (2 px). A zero axis avoids the division.
        if (abs == 0 || abs1 == 0) {
            stepX = clampInt(speed, 0, abs) << 8;
            stepY = clampInt(speed, 0, abs1) << 8;
        } else if (abs > abs1) {
            stepX = clampInt(speed, 0, abs) << 8;
            stepY = stepX * abs1 / abs;
        } else {
            stepY = clampInt(speed, 0, abs1) << 8;
            stepX = stepY * abs / abs1;
        }
        if (targetX < cameraX)
            stepX = -stepX;
        if (targetY < cameraY)
            stepY = -stepY;
        // Positions are recomputed as start plus step times stepCount, so rounding does not build
        // up during the pan.
        stepCount = 1;
        startX = cameraX;
        startY = cameraY;
    }

    public static void updateCamera(boolean snap) {
        // cameraLocked forces a single snap and is cleared, so only the next update jumps.
        if (cameraLocked) {
            snap = true;
            cameraLocked = false;
        }
        if (animSpeed == 0) {
            if (Unit.selected != null && (Unit.selectTime > 2 || GameState.state != 0)
                    || Unit.highlighted != null) {
                if (Unit.selected != null)
                    bossSprite = Unit.selected;
                else
                    bossSprite = Unit.highlighted;
                followTargetSide = true;
            } else {
                bossSprite = GameObject.ball;
                followTargetSide = false;
            }
        }
        // animSpeed 0 follows the selected or highlighted unit, otherwise the ball. 1 follows
        // bossSprite, and 2 runs the pan set up by moveCameraTo.
        if (animSpeed == 0 || animSpeed == 1) {
            int objX = bossSprite.worldX;
            int objY = bossSprite.worldY;
            if (animSpeed == 0) {
                // Y is clamped to ±89600 in modes 0 and 5. isVibrateOn records whether the point
                // was moved, and a moved point turns off the lead offset below.
                if (GameState.state == 5 || GameState.state == 0)
                    objY = clampInt(objY, -89600, 89600);
                if (GameState.state == 3)
                    return;
                if (objY != bossSprite.worldY || objX != bossSprite.worldX)
                    isVibrateOn = true;
                else
                    isVibrateOn = false;
            }
            worldToScreen(objX, objY, 0);
            // In follow modes stepX and stepY hold the projected point minus the object's offsets
            // and serve as the base step for clampStep.
            stepX = pointerX - bossSprite.screenX;
            stepY = pointerY - bossSprite.screenY;
            targetX = pointerX - 120;
            targetY = pointerY - 160;
            // The cast needs bossSprite to be a Unit whenever followTargetSide is set. Directions
            // 2 and 3 lead only for a reversed side, and 6 and 7 only for a side that is not
            // reversed.
            if (followTargetSide && !isVibrateOn) {
                Unit unit;
                switch ((unit = (Unit) bossSprite).direction) {
                    case 0:
                        targetX -= 40;
                        targetY -= 20;
                        break;
                    case 1:
                        targetY -= 20;
                        break;
                    case 2:
                        targetX += unit.team.reversed ? 40 : 0;
                        targetY -= unit.team.reversed ? 20 : 0;
                        break;
                    case 3:
                        targetX += unit.team.reversed ? 40 : 0;
                        break;
                    case 4:
                        targetX += 40;
                        targetY += 20;
                        break;
                    case 5:
                        targetY += 20;
                        break;
                    case 6:
                        targetX -= unit.team.reversed ? 0 : 40;
                        targetY += unit.team.reversed ? 0 : 20;
                        break;
                    case 7:
                        targetX -= unit.team.reversed ? 0 : 40;
                        break;
                }
            }
        }
        if (snap) {
            fullRedraw = true;
            cameraX = targetX;
            cameraY = targetY;
            animStart = 0;
            animEnd = 0;
        } else if (animSpeed == 2) {
            cameraStuck = false;
            int nx = startX + (stepX * stepCount >> 8);
            int ny = startY + (stepY * stepCount >> 8);
            if (isOnSameSide(targetX, targetY, cameraX, cameraY, nx, ny)) {
                cameraX = targetX;
                cameraY = targetY;
            } else if (cameraX == targetX && cameraY == targetY) {
                cameraStuck = true;
                if (cameraSnapPending && --cameraDelay <= 0) {
                    if (levelFlags[cardIndex] == 1 && GameState.state == 11)
                        moveCameraTo(true, 52, 655, 6, -1);
                    else {
                        animSpeed = 1;
                        cameraSnapPending = false;
                        if (GameState.state == 1)
                            cameraLocked = true;
                    }
                }
            } else {
                cameraX = nx;
                cameraY = ny;
                // Advancing by frameStep ties pan speed to GameObject.frameStep rather than to the
                // number of updates.
                stepCount += GameObject.frameStep;
            }
        } else {
            int dx0 = targetX - cameraX;
            int dy0 = targetY - cameraY;
            int dx = clampStep(dx0, stepX);
            int dy = clampStep(dy0, stepY);
            // A step against last frame's direction is dropped for one frame, which damps
            // back-and-forth jitter near the target.
            if (animStart > 0 && dx < 0 || animStart < 0 && dx > 0)
                dx = 0;
            if (animEnd > 0 && dy < 0 || animEnd < 0 && dy > 0)
                dy = 0;
            cameraX += dx;
            cameraY += dy;
            animStart = dx;
            animEnd = dy;
        }
        // The limits come from loadSheet. 0..2639 keeps the 240-pixel view inside the 180-tile
        // (2880-pixel) map.
        cameraX = clampInt(cameraX, 0, cursorX3);
        cameraY = clampInt(cameraY, 0, cursorY3);
        if (cameraX < 600) {
            GameObject.anchor.screenX = 48;
            GameObject.anchor.screenY = 640;
        } else if (cameraX < 1392) {
            GameObject.anchor.screenX = 1152;
            GameObject.anchor.screenY = 1008;
        } else if (cameraX < 2184) {
            GameObject.anchor.screenX = 1632;
            GameObject.anchor.screenY = 112;
        } else {
            GameObject.anchor.screenX = 2736;
            GameObject.anchor.screenY = 480;
        }
    }

    /**
     * When delta is larger than step, returns |step| plus 1, 2 or 4 (distance under 16, 16 to 50,
     * over 50) with delta's sign. Otherwise it returns delta itself. Delta 30 with step -3 gives
     * 5, and delta -60 with step 3 gives -7.
     */
    private static int clampStep(int delta, int step) {
        if (Math.abs(delta) > Math.abs(step)) {
            if (delta > 0) {
                int mag;
                if (delta < 16)
                    mag = 1;
                else if (delta > 50)
                    mag = 4;
                else
                    mag = 2;
                if (step > 0)
                    delta = mag + step;
                else
                    delta = mag - step;
            } else {
                int mag = delta;
                if (mag > -16)
                    mag = -1;
                else if (mag < -50)
                    mag = -4;
                else
                    mag = -2;
                if (step < 0)
                    delta = mag + step;
                else
                    delta = mag - step;
            }
        }
        return delta;
    }

    private static void drawMapAt(int x, int y) {
        // The span tx0..tx1 is always 16 columns and ty0..ty1 is 21 rows, exactly the ring size,
        // so every visible tile has its own slot.
        int tx0 = x >> 4;
        int ty0 = y >> 4;
        int tx1 = x + 240 >> 4;
        int ty1 = (y + 320) - 0 >> 4;
        if (fullRedraw) {
            fullRedraw = false;
            drawTiles(tx0, ty0, tx1, ty1);
            dirtyMinX = tx0;
            dirtyMinY = ty0;
            dirtyMaxX = tx1;
            dirtyMaxY = ty1;
        } else {
            // Only the columns or rows newly exposed since the last frame are redrawn, taken on
            // the side the view moved towards.
            if (dirtyMinX != tx0 || dirtyMaxX != tx1) {
                int from;
                int to;
                if (dirtyMinX < tx0 || dirtyMaxX < tx1) {
                    from = dirtyMaxX + 1;
                    to = tx1;
                } else {
                    from = tx0;
                    to = dirtyMinX - 1;
                }
                drawTiles(from, ty0, to, ty1);
                dirtyMinX = tx0;
                dirtyMaxX = tx1;
            }
            if (dirtyMinY != ty0 || dirtyMaxY != ty1) {
                int from;
                int to;
                if (dirtyMinY < ty0 || dirtyMaxY < ty1) {
                    from = dirtyMaxY + 1;
                    to = ty1;
                } else {
                    from = ty0;
                    to = dirtyMinY - 1;
                }
                drawTiles(tx0, from, tx1, to);
                dirtyMinY = ty0;
                dirtyMaxY = ty1;
            }
        }
        // The back buffer is a ring of 16 by 21 tiles (256 by 336 pixels), so the 240 by 320 view
        // can wrap on either axis and is copied in one, two or four pieces. For x = 250, px0 = 250
        // and px1 = 234: 6 columns come from 250..255 and 234 columns from 0..233, placed at
        // screen x 6.
        int px0 = x % 256;
        int py0 = y % 336;
        int px1 = (x + 240) % 256;
        int py1 = ((y + 320) - 0) % 336;
        if (px1 > px0) {
            if (py1 > py0)
                drawBufferClip(px0, py0, 240, 320, 0, 0);
            else {
                drawBufferClip(px0, py0, 240, 320 - py1, 0, 0);
                drawBufferClip(px0, 0, 240, py1, 0, 320 - py1);
            }
        } else if (py1 > py0) {
            drawBufferClip(px0, py0, 240 - px1, 320, 0, 0);
            drawBufferClip(0, py0, px1, 320, 240 - px1, 0);
        } else {
            drawBufferClip(px0, py0, 240 - px1, 320 - py1, 0, 0);
            drawBufferClip(px0, 0, 240 - px1, py1, 0, 320 - py1);
            drawBufferClip(0, py0, px1, 320 - py1, 240 - px1, 0);
            drawBufferClip(0, 0, px1, py1, 240 - px1, 320 - py1);
        }
        graphics.setClip(0, 0, 240, 320);
    }

    private static void drawBufferClip(int srcX, int srcY, int w, int h,
            int dstX, int dstY) {
        // In mode 11 drawing is limited to the band y 24..295 before narrowing to the piece. The
        // image is offset so that srcX, srcY lands on dstX, dstY.
        if (GameState.state == 11)
            graphics.setClip(0, 24, 240, 272);
        else
            graphics.setClip(0, 0, 240, 320);
        graphics.clipRect(dstX, dstY, w, h);
        graphics.drawImage(backBuffer, dstX - srcX, dstY - srcY, 0);
    }

    /**
     * Header: total entry count, section count, then each section's first entry number, all
     * little-endian shorts, followed by section 0's offset table. Asking for the file already open
     * keeps its stream and position.
     */
    private static void loadSection(String name) throws Exception {
        if (currentFile != null && name.compareTo(currentFile) == 0)
            return;
        if (resourceStream != null)
            closeStream();
        currentFile = name;
        resourceStream = openResource(currentFile);
        frameCode = (short) readShort();
        colorCode = (short) readShort();
        keyStates2 = new short[colorCode];
        for (int idx = 0; idx < colorCode; idx++)
            keyStates2[idx] = (short) readShort();
        currentSectionIndex = 0;
        readEntryTable();
    }

    private static void readEntryTable() throws Exception {
        int len;
        // The last section ends at the total entry count.
        if (currentSectionIndex == colorCode - 1)
            len = frameCode - keyStates2[currentSectionIndex];
        else
            len = keyStates2[currentSectionIndex + 1]
                    - keyStates2[currentSectionIndex];
        // One more offset than entries, so the last entry's size is also a difference.
        entryOffsets = new int[len + 1];
        for (int idx = 0; idx < len + 1; idx++)
            entryOffsets[idx] = readInt();
    }

    private static void closeStream() throws Exception {
        if (resourceStream != null) {
            resourceStream.close();
            resourceStream = null;
        }
        readPos = 0;
        System.gc();
    }

    /**
     * Picks the last section whose first entry number is not above entry. Each section after 0 is
     * read from the file name followed by "." and the section number.
     */
    private static int seekEntry(int entry) throws Exception {
        int sectionIdx;
        for (sectionIdx = colorCode - 1; sectionIdx >= 0
                && keyStates2[sectionIdx] > entry; sectionIdx--)
            ;
        if (currentSectionIndex != sectionIdx) {
            currentSectionIndex = sectionIdx;
            closeStream();
            // Reopening section 0 starts at the file head, so the header shorts are read past
            // before the offset table.
            if (currentSectionIndex == 0) {
                resourceStream = openResource(currentFile);
                readShort();
                readShort();
                for (int k = 0; k < colorCode; k++)
                    readShort();
            } else
                resourceStream = openResource(currentFile + "."
                        + currentSectionIndex);
            readEntryTable();
        } else if (resourceStream == null) {
            if (currentSectionIndex == 0)
                resourceStream = openResource(currentFile);
            else
                resourceStream = openResource(currentFile + "."
                        + currentSectionIndex);
        }
        int offset = entry - keyStates2[currentSectionIndex];
        int start = entryOffsets[offset];
        // The size is the gap to the next offset minus the one leading byte that readByte2 skips
        // below. Equal offsets give -1, which readEntry turns into null.
        int size = (entryOffsets[offset + 1] - entryOffsets[offset]) - 1;
        seekStream(start);
        readByte2();
        return size;
    }

    private static byte[] readEntry(int entry) throws Exception {
        int size;
        if ((size = seekEntry(entry)) < 0)
            return null;
        else {
            byte[] buf;
            readFully(buf = new byte[size], 0, buf.length);
            return buf;
        }
    }

    /**
     * The stream only moves forward. A backward seek reopens the file and skips from zero, because
     * closeStream resets readPos.
     */
    private static void seekStream(int pos) throws Exception {
        if (readPos == pos)
            return;
        if (readPos > pos) {
            closeStream();
            if (currentSectionIndex == 0)
                resourceStream = openResource(currentFile);
            else
                resourceStream = openResource(currentFile + "."
                        + currentSectionIndex);
        } else
            pos -= readPos;
        skipBytes2(pos);
    }

    private static void skipBytes2(int count) throws Exception {
        if (count == 0)
            return;
        // One 256-byte buffer is kept and reused for every skip.
        if (scratchBuf == null)
            scratchBuf = new byte[256];
        for (; count > 256; count -= 256)
            readFully(scratchBuf, 0, 256);
        if (count > 0)
            readFully(scratchBuf, 0, count);
    }

    private static int readByte2() throws Exception {
        int read;
        if ((read = resourceStream.read()) >= 0)
            readPos++;
        return read;
    }

    /**
     * Little-endian. Java evaluates operands left to right, so the first byte read becomes the low
     * byte.
     */
    private static int readShort() throws Exception {
        return (readByte2() & 0xff)
                | ((readByte2() & 0xff) << 8);
    }

    private static int readInt() throws Exception {
        return (readByte2() & 0xff)
                | ((readByte2() & 0xff) << 8)
                | ((readByte2() & 0xff) << 16)
                | ((readByte2() & 0xff) << 24);
    }

    private static int readFully(byte[] buf, int off, int len) throws Exception {
        int pos = off;
        int remaining = len;
        int skipped = 0;
        while (remaining > 0) {
            int read = resourceStream.read(buf, pos, remaining);
            remaining -= read;
            pos += read;
        }
        // readPos counts bytes from the start of the open file, which is what entry offsets are
        // measured from.
        readPos += len;
        return len;
    }

    private static InputStream openResource(String name) {
        return new DataInputStream(
                GameCanvas.class.getResourceAsStream(name));
    }

    private static byte[] readTileMap(int index) throws Exception {
        byte[] chunk;
        return chunk = readEntry(index);
    }

    private static byte[] readTileAttrs(int index) throws Exception {
        byte[] chunk;
        return chunk = readEntry(index);
    }

    /**
     * Layers 0 and 1 each come from their own file: the tile map is entry id and its transform
     * bits are entry id + 2.
     */
    private static void loadSheet(int index) throws Exception {
        loadSection(sfxSuffixes[index]);
        imageChunks[0] = readTileMap(sfxIds[index]);
        packHeaders[0] = readTileAttrs(sfxIds[index] + 2);
        closeStream();
        loadSection(musicSuffixes[index]);
        imageChunks[1] = readTileMap(musicIds[index]);
        packHeaders[1] = readTileAttrs(musicIds[index] + 2);
        closeStream();
        cursorX3 = 2639;
        cursorY3 = 767;
    }

    private static void drawTiles(int x0, int y0, int x1, int y1) {
        for (int layer = 0; layer < 2; layer++) {
            int index = y0 * 180 + x0;
            // Moves the index from just past x1 to x0 on the next row of the 180-tile-wide map,
            // which is 180 - (x1 - x0 + 1).
            int rowSkip = (179 - x1) + x0;
            // Target positions wrap at 256 and 336 to match the ring back buffer.
            int py = (y0 << 4) % 336;
            int px = (x0 << 4) % 256;
            for (int ty = y0; ty <= y1; ty++) {
                int rx = px;
                for (int tx = x0; tx <= x1; tx++) {
                    // Tile value 255 is an empty cell and draws nothing.
                    if ((imageChunks[layer][index] & 0xff) != 255) {
                        int flip = 0;
                        int tile = imageChunks[layer][index] & 0xff;
                        int packed;
                        int bits;
                        // two attribute bits per tile select the mirror transform
                        if ((bits = (packed = packHeaders[layer][index >> 2] & 0xff) >> (3 - (index & 3) << 1) & 3) != 0) {
                            if ((bits & 1) != 0)
                                flip = 2;
                            if ((bits & 2) != 0)
                                flip |= 1;
                        }
                        backGraphics.setClip(rx, py, 16, 16);
                        backGraphics.drawRegion(
                                entities[layer].frames[entities[layer].palette][tile],
                                0, 0, 16, 16, flip, rx, py, 0);
                    }
                    rx += 16;
                    if (rx >= 256)
                        rx -= 256;
                    index++;
                }
                index += rowSkip;
                py += 16;
                if (py >= 336)
                    py -= 336;
            }
        }
    }

    private static void initTables() {
        // each entry holds pixel data followed by width, height and a trailing 1
        int[][] frames;
        (frames = new int[8][])[0] = new int[3];
        frames[0][0] = 0;
        frames[0][1] = 0;
        frames[0][2] = 1;
        // 21 by 14 pixels make 294 values, then come width, height and the trailing 1. Frames 1
        // and 5 take the top and bottom halves of iconImage.
        frames[1] = new int[297];
        frames[1][294] = 21;
        frames[1][295] = 14;
        frames[1][296] = 1;
        iconImage.getRGB(frames[1], 0, 21, 0, 0, 21, 14);
        frames[2] = new int[3];
        frames[2][0] = 0;
        frames[2][1] = 0;
        frames[2][2] = 1;
        frames[4] = new int[3];
        frames[4][0] = 0;
        frames[4][1] = 0;
        frames[4][2] = 1;
        frames[5] = new int[297];
        frames[5][294] = 21;
        frames[5][295] = 14;
        frames[5][296] = 1;
        iconImage.getRGB(frames[5], 0, 21, 0, 14, 21, 14);
        frames[6] = new int[3];
        frames[6][0] = 0;
        frames[6][1] = 0;
        frames[6][2] = 1;
        buildTiles(frames);
        setFrame(0, 2);
    }
  public static final int BRUSH_FRAMES = 3;
  public static final int SMALL_BRUSH = 11;
  public static final int LARGE_BRUSH = 11;
  public static final int FRAME_TIME = 50;
  /**
   * GRID_ROWS is the number of cells per row and the row stride in frameDataA/B; GRID_COLS is the
   * number of rows, so a layer holds 56*25 = 1400 cells.
   */
  public static final int GRID_ROWS = 56;
  public static final int GRID_COLS = 25;
  public static int drift;
  public static int driftTimer;
  private static int energy;

  // Turns each level's pixels into colour indices (-1 where transparent) and builds
  // BRUSH_FRAMES tile images for every distinct colour.
  private static void buildTiles(int[][] levels)
  {
    int[] colors = new int[64];
    int colorCount = 0;
    int level;
    int row;
    int col;
    for(level = 0; level < 8; ++level)
    {
      if(levels[level] != null)
      {
        setMapSize(levels[level]);
        // A packed level is width*height colour indices followed by three trailer bytes: width,
        // height and the mode later passed to placeTiles. Width and height are read back as signed
        // bytes, so they must stay below 128.
        compressedLevels[level] = new byte[mapWidth * hudTop + 3];
        compressedLevels[level][mapWidth * hudTop] = (byte)(mapWidth);
        compressedLevels[level][mapWidth * hudTop + 1] = (byte)(hudTop);
        compressedLevels[level][mapWidth * hudTop + 2] = (byte)(levels[level][levels[level].length - 1]);

        for(row = 0; row < hudTop; ++row)
        {
          for(col = 0; col < mapWidth; ++col)
          {
            int pixel;
            // Zero alpha marks a transparent cell.
            if(((pixel = levels[level][col + row * mapWidth]) & -16777216) == 0)
            {
              compressedLevels[level][col + row * mapWidth] = -1;
            }
            else if(colorCount == 0)
            {
              colors[colorCount] = pixel;
              compressedLevels[level][col + row * mapWidth] = (byte)(colorCount++);
            }
            else
            {
              int index;
              for(index = 0; index < colorCount && colors[index] != pixel; ++index)
              {
                ;
              }
              // When the colour table is full the search stops at 64, and writing colors[64] would
              // throw; such cells keep the default index 0.
              if(index < 64)
              {
                if(index >= colorCount)
                {
                  colors[index] = pixel;
                  ++colorCount;
                }
                compressedLevels[level][col + row * mapWidth] = (byte)(index);
              }
            }
          }
        }
      }
    }
    // loadImageData must have run first.
    int[] pixels = new int[frameTimes.length];
    effectImages = new Image[3 * colorCount];
    for(int color = 0; color < colorCount; ++color)
    {
      fillPixels(pixels, colors[color]);

      // The mask must hold 35x5 = 175 pixels; each colour's sheet is cut into three 11-pixel brush
      // frames at x = 0, 11 and 22.
      Image sheet = Image.createRGBImage(pixels, 35, 5, true);

      for(int frame = 0; frame < BRUSH_FRAMES; ++frame)
      {
          effectImages[color * BRUSH_FRAMES + frame] = Image.createImage(sheet, frame * SMALL_BRUSH, 0, SMALL_BRUSH, 5, 0);
      }
    }
    // The mask data is released here, so fillPixels cannot run again until loadImageData is called
    // anew.
    frameTimes = frameDurations = null;
  }

  private static void advanceFrame(boolean forward)
  {
    // A zero map size forces an immediate step instead of waiting for the timer.
    if(elapsedTime >= nextFrameTime || mapWidth == 0 || hudTop == 0)
    {
      int nextFrameIdx = nextIndex();

      // The last trailer byte is the reveal mode; the sequence moves on only once every pending
      // cell is placed.
      if(placeTiles(compressedLevels[nextFrameIdx], compressedLevels[nextFrameIdx][compressedLevels[nextFrameIdx].length - 1], forward))
      {
        nextFrameTime = elapsedTime + (long)(FRAME_TIME);
        currentFrame  = nextFrameIdx;
        prepareFrame(compressedLevels[currentFrame]);
      }
    }
  }

  private static void fillLayers(byte[] bytes1, byte[] bytes2)
  {
    // This sets mapWidth and hudTop from bytes1, and both layers are indexed with that size, so
    // bytes2 must be at least as wide and tall.
    prepareFrame(bytes1);
    for(int i = 0; i < GRID_COLS; ++i)
    {
      for(int k = 0; k < GRID_ROWS; ++k)
      {
        if(k < mapWidth && i < hudTop)
        {
          setCell(k, i, bytes1[k + i * mapWidth], frameDataA);
          setCell(k, i, bytes2[k + i * mapWidth], frameDataB);
        }
        else
        {
          setCell(k, i, -1, frameDataA);
          setCell(k, i, -1, frameDataB);
        }
      }
    }
  }

  public static void setFrame(int startFrame, int frameCount)
  {
    nextFrameTime = elapsedTime + (long)(FRAME_TIME);
    dataCount     = startFrame;
    bufferSize    = frameCount;
    // The paired level is 4 away within 0..7: 2 pairs with 6, 5 with 1.
    fillLayers(compressedLevels[currentFrame = dataCount], compressedLevels[currentFrame + 4 < 8 ? currentFrame + 4 : currentFrame - 4]);
  }

  private static void setMapSize(int[] ints)
  {
    // Source pixel arrays end with width, height and mode, in that order.
    mapWidth = ints[ints.length - 3];
    hudTop = ints[ints.length - 2];
  }

  // Refills the pending cell lists (x << 8 | y) for the next frame and its paired layer.
  private static void prepareFrame(byte[] bytes)
  {
    mapWidth = bytes[bytes.length - 3];
    hudTop  = bytes[bytes.length - 2];
    int i   = nextIndex();
    byte[] bytesNext;
	if((bytesNext = compressedLevels[i]) != null )
	{
		int mapWidth1 = bytesNext[bytesNext.length - 3];
		int hudTop1   = bytesNext[bytesNext.length - 2];
		mapWidth1     = mapWidth1 >= mapWidth ? mapWidth1 : mapWidth;
		hudTop1       = hudTop1 >= hudTop ? hudTop1 : hudTop;

		// The list covers the larger of the two sizes, so cells of the old frame outside the new
		// one are visited and cleared too. Each entry packs x << 8 | y; x = 3, y = 2 gives 770. If
		// the level is null the count is left as it was.
		countA = mapWidth1 * hudTop1;
		for(int k = 0; k < countA; ++k)
		{
			inShorts[k] = (short)(k % mapWidth1 << 8 | k / mapWidth1 & 255);
		}
	}

    byte[] bytes2 = compressedLevels[i + 4 < 8 ? i + 4 : i - 4];
	if(bytes2 != null)
	{
        int mapWidth2 = bytes2[bytes2.length - 3];
        int hudTop2 = bytes2[bytes2.length - 2];
        mapWidth2   = mapWidth2 >= mapWidth ? mapWidth2 : mapWidth;
        hudTop2     = hudTop2 >= hudTop ? hudTop2 : hudTop;

        countB = mapWidth2 * hudTop2;
        for(int k = 0; k < countB; ++k) 
        {
            orderB[k] = (short)(k % mapWidth2 << 8 | k / mapWidth2 & 255);
        }
	}
     
  }

  private static int nextIndex()
  {
    // Cycles dataCount .. dataCount + bufferSize - 1; dataCount 2 and bufferSize 3 give 2, 3, 4,
    // 2.
    return currentFrame < dataCount + bufferSize - 1 ? currentFrame + 1 : dataCount;
  }

  // In mode 1 reveals up to 30 randomly chosen pending cells per call;
  // returns true once no cells are left.
  private static boolean placeTiles(byte[] frame, int mode, boolean useB)
  {
    byte mapWidthLocal  = frame[frame.length - 3];
    byte hudTopLocal    = frame[frame.length - 2];
    byte steps  = 30;
    byte step   = 0;
    
    // Any other mode reveals nothing and returns false, so advanceFrame never moves past such a
    // level.
    if ( mode == 1 )
    {
      for(step = 0; step < steps; ++step)
      {
        int pick; // index into the pending cell list
        int cellX;
        int cellY;
        if(useB)
        {
          if(countB <= 0)
          {
            // If the previous call used all 30 steps on the last cells, true comes only on the
            // next call.
            return true;
          }
          pick = randomRange(0, countB - 1);
          cellX = orderB[pick] >> 8 & 255;
          cellY = orderB[pick] & 255;
          if(cellX < mapWidthLocal && cellY < hudTopLocal)
          {
            setCell(cellX, cellY, frame[cellX + cellY * mapWidthLocal], frameDataB);
          }
          else
          {
            setCell(cellX, cellY, -1, frameDataB);
          }

          // Closing the gap keeps the remaining entries in order, at O(n) per pick.
          for(int i = pick + 1; i < countB; i++)
          {
              orderB[i - 1] = orderB[i];
          }
          countB--;
        }
        else
        {
          if(countA <= 0)
          {
            return true;
          }

          pick = randomRange(0, countA - 1);
          cellX = inShorts[pick] >> 8 & 255;
          cellY = inShorts[pick] & 255;
          if(cellX < mapWidthLocal && cellY < hudTopLocal)
          {
            setCell(cellX, cellY, frame[cellX + cellY * mapWidthLocal], frameDataA);
          }
          else
          {
            setCell(cellX, cellY, -1, frameDataA);
          }

          for(int i = pick + 1; i < countA; i++)
          {
              inShorts[i - 1] = inShorts[i];
          }
          countA--;
        }
      }
    }
    return false;
  }

  private static void setCell(int x, int y, int tileId, byte[] data)
  {
    if(tileId != -1)
    {
        int variant = randomRange(0, BRUSH_FRAMES - 1);
        tileId = variant << 6 | tileId;
    }
    // A row stride of 56 is used; -1 marks an empty cell. Bits 0-5 hold the colour index (below
    // 64) and bits 6-7 the brush frame.
    data[x + y * GRID_ROWS] = (byte)(tileId);
  }

  // Draws a 56x25 cell layer as a skewed grid of tile images starting at (x, y).
  private static void drawFrame(int x, int y, int effectall, byte[] data)
  {
      try
      {
        int shift   = 0;
        int iSpareInc;
        int xInc;
        int xInc24;
        int yInc;
        // (iSpareInc, xInc) is the screen step between cells of a row, and (xInc24, yInc) the step
        // between row starts. Mode 0 moves 6 right and 2 down per cell, and 3 left and 3 down per
        // row.
        if(effectall == 1)
        {
            iSpareInc = 8;
            xInc = -3;
            xInc24 = 6;
            yInc = 2;
        }
        else if(effectall == 2)
        {
          iSpareInc = 8;
          xInc = -3;
          xInc24 = 3;
          yInc = 3;
        }
        else
        {
          iSpareInc = 6;
          xInc = 2;
          xInc24 = -3;
          yInc = 3;
        }

        int xaux = x;
        int yaux = y;
        // x now holds the offset of row i in data, i * 56.
        x = 0;

        for(int i = 0; i < GRID_COLS; ++i)
        {
          int xa = xaux;
          int ya = yaux;
          for(int j = 0; j < GRID_ROWS; ++j)
          {
            byte tileId;
            if((tileId = data[j + x]) != -1)
            {
              // Cells off the left or bottom are skipped, but the position still advances so later
              // cells land in place.
              if(xa + LARGE_BRUSH < 0 || ya + 24 >= 320)
              {
                xa += iSpareInc;
                ya += xInc;
                continue;
              }

              // Once a non-empty cell lies past the right edge or above y 24, the rest of the row
              // is dropped.
              if(xa >= 240 || ya + 5 < 24)
              {
                break;
              }
              if(effectall == 1)
              {
                  // Mode 1 always uses the middle brush frame.
                  graphics.drawImage(effectImages[((tileId & 63) >> shift) * BRUSH_FRAMES + 1], xa, ya, 20);
              }
              else
              {
                  graphics.drawImage(effectImages[((tileId & 63) >> shift) * BRUSH_FRAMES + ((tileId & 192) >> 6)], xa, ya, 20);
              }
            }
            xa += iSpareInc;
            ya += xInc;
          }

          xaux += xInc24;
          yaux += yInc;
          x       += GRID_ROWS;
        }

      }
      catch (Exception ex)
      {
          // Any exception, such as an out-of-range image index, ends drawing of this layer
          // silently.
          ;
      }
  }

  // Reads a palettised, run-length encoded image: per-colour brightness levels go to
  // frameDurations, per-pixel colour indices to frameTimes.
  private static void loadImageData(String path) throws Exception
  {
    DataInputStream stream;
    (stream = new DataInputStream(GameCanvas.class.getResourceAsStream(path))).skipBytes(8);
    int width = readUnsignedShortLE(stream);
    int height = readUnsignedShortLE(stream);
    stream.skipBytes(10);
    stream.readUnsignedByte();
    int colorCount;
    // shift is the bit width of a colour index: 8 colours give shift 3 and mask 7, and 1 colour
    // gives shift 0. A count of 0 makes bits -1, which >>= never brings to 0, so the count must be
    // at least 1.
    int bits = (colorCount  = stream.readUnsignedByte()) - 1;
    int mask = 1;
    int shift = 0;

    while(bits != 0)
    {
      bits >>= 1;
      mask <<= 1;
      shift++;
    }

    mask--;
    int[] alphas = new int[colorCount];
    int maxLevel = 0;

    for(int k = 0; k < colorCount; ++k)
    {
      int packed;
      int level;
      if(((packed = readIntLE(stream)) & -16777216) == 0)
      {
        level = -1;
      }
      else
      {
        if(maxLevel < ( level = (packed & 65280) >> 8 ))
        {
          maxLevel = level;
        }
      }
      alphas[k] = level;
    }

    frameDurations = new int[colorCount];

    for(int k = 0; k < colorCount; ++k)
    {
      if(alphas[k] == -1)
      {
        frameDurations[k] = -1;
      }
      else
      {
        // Levels scale to 0..256: 128 with a maximum of 255 gives 128. The opaque entries need a
        // nonzero maximum level here.
        frameDurations[k] = (alphas[k] << 8) / maxLevel;
      }
    }
    stream.skipBytes(4);
    int filled = 0;
    frameTimes = new int[width * height];

    while(filled < frameTimes.length)
    {
      int value;
      // The high bits hold a run length and the low bits a colour index, and each run writes count
      // + 1 pixels. With shift 3, byte 21 writes index 5 three times. Runs must end exactly at
      // width*height.
      int count = (value = stream.readUnsignedByte() & 255) >> shift;
      int remaining = count;

      while(true)
      {
        int current = remaining;
        remaining = current - 1;

        if(current < 0)
        {
          break;
        }
        frameTimes[filled++] = value & mask;
      }
    }
    stream.close();
  }

  // Tints the loaded brightness mask with the given colour.
  private static void fillPixels(int[] pixels, int color)
  {
    for(int i = 0; i < pixels.length; ++i)
    {
      int factor;
      if((factor = frameDurations[frameTimes[i]]) != -1)
      {
          // Red and blue scale together under 0xFF00FF, green alone. 0xFF8040 at factor 128 gives
          // 0x7F4020, and factor 256 leaves the colour unchanged. Alpha is forced opaque, while
          // transparent entries become 0.
          pixels[i] = (color & 16711935) * factor >> 8 & 16711935 | (color & 65280) * factor >> 8 & 65280 | -16777216;
      }
      else
      {
        pixels[i] = 0;
      }
    }
  }

  // Every few time units moves the player object to a random spot and triggers it.
  private static void updateSequence()
  {
      if(elapsedTime < nextEventTime)
      {
         return;
      }

      int first;
      int range;

      // Picks a random spot in the visible 240x320 window and reads pointerX/Y as set by
      // unprojectPoint. Outside the range nextEventTime stays as is, so another spot is tried on
      // the next call.
      if( GameState.state < 12 && cameraY + 320 < 393) 
      {
          GameObject.player.screenX = randomRange(cameraX, cameraX + 240 - 1);
          GameObject.player.screenY = randomRange(cameraY, cameraY + 320 - 1);
          screenToWorld(GameObject.player.screenX, GameObject.player.screenY);
          if((-528 < GameCanvas.pointerX && GameCanvas.pointerX < 528) && (-672 < GameCanvas.pointerY && GameCanvas.pointerY < -426))
          {
              nextEventTime = elapsedTime + (long)(randomRange(1, 5));
              GameObject.player.setAnimation(0, true);
              return;
          }
      }
      else
      {
        if(GameState.state == 11)
        {
            first = 0;
            range = 3;
        }
        else
        {
            // State 11 uses spots 0-2. Otherwise: cameraX below 600 uses 24-31, below 1392 uses
            // 3-11, below 2184 uses 18-23, else 12-17. hitboxData holds x,y pairs and needs at
            // least 64 entries.
            if(cameraX < 600)
            {
                first = 24;
                range = 8;
            }
            else if(cameraX < 1392)
            {
                first = 3;
                range = 9;
            }
            else if(cameraX < 2184)
            {
                first = 18;
                range = 6;
            }
            else
            {
                first = 12;
                range = 6;
            }
        }

        int spot = randomRange(first, first + range - 1);
        GameObject.player.screenX = hitboxData[spot * 2 + 0];
        GameObject.player.screenY = hitboxData[spot * 2 + 1];
        nextEventTime = elapsedTime + randomRange(1, 5);
        GameObject.player.setAnimation(0, true);
      }
  }

  private static void initParticles()
  {
    for(int i = 0; i < 60; i++)
    {
       // nextInt can be negative, so % 100 spans -99..99: X -237..237, Y -316..316, particleColor
       // 1..11, particleSize -1..7.
       particleX[i]      = (short)(random.nextInt() % 100 * 240 / 100);
       particleY[i]      = (short)(random.nextInt() % 100 * 320 / 100);
       particleColor[i]  = (byte)(6 + random.nextInt() % 100 * 6   / 100);
       particleSize[i]   = (byte)(3 + random.nextInt() % 100 * 5   / 100);
       particleColors[i] = randomRange(0, 16777215);
    }
  }

  private static void updateSnow()
  {
      isParticleOn = true;
      int seed = 0;
      if(driftTimer > 1)
      {
        --driftTimer;
      }
      else
      {
          // Retimed every 121..279 calls, with drift in -9..9.
          driftTimer = 200 + random.nextInt() % 100 * 80 / 100;
          drift = random.nextInt() % 100 / 10;
      }

      for(int i = 0; i < 60; ++i)
      {
        if(i % 9 == 0)
        {
            // One random int supplies a decimal digit to each of 9 particles. A negative seed
            // gives digits -9..0, which all count as below 2.
            seed = random.nextInt();
        }
        // particleColor acts as fall speed and particleSize as sideways speed. Positions are
        // screen coordinates with no camera offset.
        particleY[i] += particleColor[i];
        if(particleY[i] > 320)
        {
             particleY[i] = 0;
        }

        particleX[i] += particleSize[i] + drift;
        if(particleX[i] > 240)
        {
            particleX[i] = 0;
        }

        if(particleX[i] < 0)
        {
          particleX[i] += 240;
        }

        int digit = seed % 10;
        seed /= 10;

        if(digit > 8)
        {
            particleSize[i]++;
        }

        if(digit < 2)
        {
            particleSize[i]--;
        }

        if(particleSize[i] < 0)
        {
            particleSize[i] = 0;
        }

        if(particleSize[i] > 5)
        {
            particleSize[i] = 4;
        }

        graphics.setColor(particleColors[i]);

        int w = randomRange(1, 4);
        int h = randomRange(1, 4);

        graphics.fillRect(particleX[i], particleY[i], w, h);
      }
  }

  private static void updateStars()
  {
    if(driftTimer > 1)
    {
      --driftTimer;
    }
    else
    {
      driftTimer = 200 + random.nextInt() % 100 * 80 / 100;
      drift  = random.nextInt() % 100 / 10;
    }

    graphics.setColor(-1);
    int dx;
    int dy;
    int speed;
    // On screen 50, motion follows key 64 (reversed) or key 4. It stops when neither is held, when
    // gridStride equals gridMargin or centerX, or when energy is spent. drawStreaks uses the same
    // rules.
    if(screenId == 50 && !cursorBlinkOn)
    {
      if(gridStride != gridMargin && gridStride != centerX && energy > 0)
      {
        if(!isKeyHeld(64) && !isKeyPressed(64))
        {
          if(!isKeyHeld(4) && !isKeyPressed(4))
          {
            dx = 0;
            dy = 0;
            speed = 0;
          }
          else
          {
            dx = 1;
            dy = 1;
            speed = drift;
          }
        }
        else
        {
          dx = -1;
          dy = -1;
          speed = -drift;
        }
      }
      else
      {
        dx = 0;
        dy = 0;
        speed = 0;
      }
    }
    else
    {
      dx = 1;
      dy = 1;
      speed = drift;
    }

    // blinkCounter must not exceed the 60 particles initParticles fills.
    for(int i = 0; i < blinkCounter; ++i)
    {
      // The sign of particleSize picks the sideways direction.
      if(particleSize[i] > 0)
      {
        particleX[i] += dx;
      }
      else
      {
        particleX[i] -= dx;
      }

      // >> 1 rounds down: drift -9 gives -5.
      particleX[i] += speed >> 1;
      particleY[i] += dy;

      // Wraps into the camera's 240x320 world window; the loops cover jumps of more than one
      // screen.
      while(particleY[i] < cameraY)
      {
         particleY[i] += 320;
      }

      while(particleY[i] > cameraY + 320)
      {
        particleY[i] -= 320;
      }

      while(particleX[i] > cameraX + 240)
      {
        particleX[i] -= 240;
      }

      while(particleX[i] < cameraX)
      {
        particleX[i] += 240;
      }

      graphics.fillRect(particleX[i] - cameraX, particleY[i] - cameraY, 1, 1);
      // The tail sits at (28, 36) from the dot and wraps only once.
      int tailX = particleX[i] + 28;
      int tailY = particleY[i] + 36;

      if(tailX > cameraX + 240)
      {
        tailX -= 240;
      }

      if(tailY > cameraY + 320)
      {
        tailY -= 320;
      }

      graphics.fillRect(tailX - cameraX, tailY - cameraY, 2, 2);
    }
  }

  private static void drawStreaks()
  {
    graphics.setColor(-2368549);
    int half  = blinkCounter >> 1;
    int dx;
    int dy;
    if(screenId == 50 && !cursorBlinkOn)
    {
      if(gridStride != gridMargin && gridStride != centerX && energy > 0)
      {
        if(!isKeyHeld(64) && !isKeyPressed(64))
        {
          if(!isKeyHeld(4) && !isKeyPressed(4))
          {
            dx = 0;
            dy = 0;
          }
          else
          {
            dx = -9;
            dy = 15;
          }
        }
        else
        {
          dx = 9;
          dy = -15;
        }
      }
      else
      {
        dx = 0;
        dy = 0;
      }
    }
    else
    {
      dx = -9;
      dy = 15;
    }

    // Only the first half of the particles draw streaks, each a line 2 left and 5 down.
    for(int i = 0; i < half; ++i)
    {
      particleX[i] += dx;
      particleY[i] += dy;

      while(particleY[i] < cameraY)
      {
        particleY[i] += 320;
      }

      while(particleY[i] > cameraY + 320)
      {
        particleY[i] -= 320;
      }

      while(particleX[i] > cameraX + 240)
      {
        particleX[i] -= 240;
      }

      while(particleX[i] < cameraX)
      {
        particleX[i] += 240;
      }

      graphics.drawLine(particleX[i] - cameraX, particleY[i] - cameraY, particleX[i] - cameraX - 2, particleY[i] - cameraY + 5);
    }
  }
    public static short[] counterTable = new short[20];
    private static int animCounter;
    public static boolean cutsceneActive;
    /**
     * Ten effects of four ints each.
     */



    public static int menuPage;


    private static boolean isHudVisible;
    public static boolean isPause;
    public static boolean isNight;
    public static int frameCounter2;
    public static int emptyKeyState;
    public static int bonusCount;

    public static int bonusLevel;

    // Covers the screen with a grid of pulsing black squares while a transition runs.
    private static void drawTransition() {
        if (GameState.transitioning) {
            graphics.setColor(0, 0, 0);
            int brightness = GameState.transitionTime;


            if (brightness > 0) {
                int size;
                // size is a triangle wave of period 16: 0, 2 ... 14 for steps 0..7, then 16 down
                // to 2 for steps 8..15. At time 20, step 4 gives 8 pixel squares.
                if (brightness % 16 < 8) {
                    size = (brightness % 16) * 2;
                } else {
                    size = 32 - (brightness % 16) * 2;
                }
                for (int col = 0; col < 16; col++) {
                    for (int row = 0; row < 21; row++) {
                        // The 16 by 21 cells of 16 pixels cover 256 by 336, past the 240 by 320
                        // screen. Each square is centred 8 pixels into its cell.
                        graphics.fillRect((col * 16) + 8 - (size >> 1), (row * 16) + 8 - (size >> 1), size, size);
                    }
                }
            }


            // The transition advances only after this frame's squares are drawn.
            GameState.updateTransition();
        }
    }







    private static void renderWorld() {
        // While gameLoaded is set, nothing in the world is drawn or updated.
        if (gameLoaded) {
            return;
        }
        beginCommandRecord();
        // The draw list is rebuilt from scratch every frame.
        GameObject.drawCount = 0;
        GameObject gameObject;

        int lastBj = 0;
        int lastBk = 0;
        for (int i = 0; i < GameObject.count; i++) {



            gameObject = GameObject.objects[i];
            // Kind 15 objects are drawn in state 9 with track 100, in state 13, or in phase 1 or
            // 12. The phase test reduces to that because phase 2 fails its second half. Kind 16
            // objects are drawn in states 1, 9, 11 and 13, in phase 12, or in phase 2 when the
            // current team is not the home team or an event is pending. In state 11 they are drawn
            // only while levelFlags[cardIndex] is 0, and kind 12 objects only while it is
            // non-zero. renderMode 3 is never drawn.
            if (gameObject.renderMode != 3
                    && ((gameObject != GameObject.sceneObjectA && gameObject != GameObject.sceneObjectB) || GameState.state == 11)
                    && (gameObject != GameObject.eventObject || GameState.subState == 12)
                    && (gameObject.type != 15 || (GameState.state == 9 && currentTrack == 100) || GameState.state == 13 || ((GameState.subState == 1 || GameState.subState == 2 || GameState.subState == 12) && (GameState.subState == 1 || GameState.subState != 2 || GameState.subState == 12)))
                    && (gameObject.type != 16 || ((GameState.state == 11 || GameState.state == 13 || GameState.state == 1 || GameState.state == 9 || ((GameState.subState == 2 || GameState.subState == 12) && (GameState.subState != 2 || GameState.currentTeam != GameState.teamA.side || GameState.pendingEvent != null))) && (GameState.state != 11 || levelFlags[cardIndex] == 0)))
                    && (gameObject.type != 12 || levelFlags[cardIndex] != 0)) {
                gameObject.updateScreenPosition(cameraX, cameraY);
                if (gameObject.visible || gameObject.type == 2) {
                    // renderMode 2 objects are painted at once, before any sorted object, so they
                    // always end up behind everything in drawList.
                    if (gameObject.renderMode == 2) {
                        gameObject.draw(graphics, cameraX, cameraY);
                    } else {
                        // The ball is still listed when not visible; it is sorted by its ground
                        // position, raised one pixel while Unit.ballRaised holds.
                        if (gameObject.type == 2) {
                            // the ball is sorted by its ground position; its screen position is restored below
                            lastBj = gameObject.screenX;
                            lastBk = gameObject.screenY;
                            gameObject.screenX = GameObject.groundScreenX;
                            gameObject.screenY = GameObject.groundScreenY;
                            if (Unit.ballRaised) {
                                gameObject.screenY--;
                            }
                        }
                        if (gameMode2 == 2 && gameObject.type == 0) {

                            Unit objectApple = (Unit) gameObject;

                                    if (gameObject != GameObject.eventObject) {

                                        // In gameMode2 2, team 1 units are listed only for slot 0.
                                        // The event object is left out too, even though the filter
                                        // above let it through.
                                        if (objectApple.team.side != 1 || objectApple.slot == 0) {
                                            // insert into the draw list, sorted by screen Y
                                            int back = 0;
                                            // Insertion keeps drawList ordered by screenY. The
                                            // scan stops at the first entry whose Y is not lower,
                                            // so a later object with an equal Y lands in front of
                                            // the earlier ones in the list and is painted first.
                                            // drawList needs room for one more entry than
                                            // drawCount.
                                            while (back < GameObject.drawCount && GameObject.drawList[back].screenY < gameObject.screenY) {
                                                back++;
                                            }
                                            int y = GameObject.drawCount;
                                            while (y > back) {
                                                GameObject.drawList[y] = GameObject.drawList[y - 1];
                                                y--;
                                            }
                                            GameObject.drawList[back] = gameObject;
                                            GameObject.drawCount++;
                                        }
                                    }



                        }else{int back = 0;
                            while (back < GameObject.drawCount && GameObject.drawList[back].screenY < gameObject.screenY) {
                                back++;
                            }
                            int y = GameObject.drawCount;
                            while (y > back) {
                                GameObject.drawList[y] = GameObject.drawList[y - 1];
                                y--;
                            }
                            GameObject.drawList[back] = gameObject;
                            GameObject.drawCount++;}
                    }
                }
            }
        }

        // The ball's screen position was swapped for its ground position only for sorting. Putting
        // the saved values back here must happen before the trail and draw pass below.
        GameObject.ball.screenX = lastBj;
        GameObject.ball.screenY = lastBk;
        // Past 135168 on either side the ball and the kind 3 object can overlap. Y order alone
        // then gives the wrong layering, so isBallInFront decides. Entries between the two are
        // shifted by one, and the ball takes the kind 3 object's old slot so it ends up on the
        // required side of it. Both loops write GameObject.ball, so the kind 2 entry must be that
        // ball.
        if (GameObject.ball.worldX > 135168 || GameObject.ball.worldX < -135168) {
            int playerIndex = -1;
            int cursorIndex = -1;
            int i = 0;
            while (i < GameObject.drawCount) {
                gameObject = GameObject.drawList[i];
                if (gameObject.type == 3) {
                    playerIndex = i;
                } else if (gameObject.type == 2) {
                    cursorIndex = i;
                }
                i++;
            }
            if (playerIndex != -1 && cursorIndex != -1) {
                if (playerIndex < cursorIndex) {
                    if (!GameObject.isBallInFront()) {
                        for (i = cursorIndex; i > playerIndex; i--) {
                            GameObject.drawList[i] = GameObject.drawList[i - 1];
                        }
                        GameObject.drawList[playerIndex] = GameObject.ball;
                    }
                } else if (GameObject.isBallInFront()) {
                    for (i = cursorIndex; i < playerIndex; i++) {
                        GameObject.drawList[i] = GameObject.drawList[i + 1];
                    }
                    GameObject.drawList[playerIndex] = GameObject.ball;
                }
            }
        }
        // The paused marker sits at the same ±135168 line used above, on the side the home team
        // faces.
        if (isPause) {
            int posX = GameState.teamA.reversed ? 135168 : -135168;
            // The marker moves linearly from pathStartY to pathEndY over 110 frames of animFrame -
            // itemCount. At 55 it sits halfway. Integer division truncates the step.
            int posY = Unit.pathStartY + (((Unit.pathEndY - Unit.pathStartY) * (animFrame - itemCount)) / 110);
            GameObject.marker.setAnimation(GameState.teamA.reversed ? 33 : 34, true);
            worldToScreen(posX, posY, 0);
            GameObject.marker.screenX = pointerX;
            GameObject.marker.screenY = pointerY;
            GameObject.marker.draw(graphics, cameraX, cameraY);
        }
        if (GameState.isMeasuring()) {
            // The request flag is cleared on every frame the ring is drawn.
            GameState.measureRequested = false;
            // posY carries the screen x and posX the screen y. The ellipse is 2r wide and r high,
            // centred on the ball. The second arc is one pixel wider on each side to thicken the
            // outline.
            int posY = (GameObject.ball.screenX - cameraX) - GameState.ringRadius;
            int posX = (GameObject.ball.screenY - cameraY) - (GameState.ringRadius >> 1);
            graphics.setColor(16771584);
            graphics.drawArc(posY, posX, GameState.ringRadius << 1, GameState.ringRadius, 0, 360);
            graphics.drawArc(posY - 1, posX, (GameState.ringRadius << 1) + 2, GameState.ringRadius, 0, 360);
            if (GameState.ringAngle < 354) {
                graphics.fillArc(posY, posX, GameState.ringRadius << 1, GameState.ringRadius, GameState.ringAngle, 5);
            }
            // The wedge moves 20 degrees per frame through 0, 20 ... 340, then wraps to 0.
            GameState.ringAngle = GameState.ringAngle < 339 ? GameState.ringAngle + 20 : 0;
        }
        for (int i = 0; i < GameObject.drawCount; i++) {
            if (GameObject.drawList[i].type == 2 && (GameObject.trailEnabled && cursorVisible && Unit.controlledPlayer.team.controller == 0 || cutsceneActive)) {
                // draw the ball's trail from its stored positions, then restore its state
                GameObject.drawingTrail = true;
                gameObject = GameObject.drawList[i];
                int k = gameObject.worldX;
                int slotIndex = gameObject.worldY;
                int playerIndex = gameObject.worldZ;
                int cursorIndex = gameObject.frameIndex;
                int savedTransform = gameObject.frame;
                // Each stored position takes trailStride ints, with x, y and z first. Step 0 gets
                // the highest animation. With trailLength 4, steps 0..3 use animations 11, 10, 9,
                // 8, or 4, 3, 2, 1 in the plain case. No trail is drawn while shotType is 7.
                for (int materialId = 0; materialId < GameObject.trailLength && GameObject.shotType != 7; materialId++) {
                    int step = materialId;
                    gameObject.worldX = GameObject.trailPositions[GameObject.trailStride * step];
                    gameObject.worldY = GameObject.trailPositions[(GameObject.trailStride * step) + 1];
                    gameObject.worldZ = GameObject.trailPositions[(GameObject.trailStride * step) + 2];
                    if ((GameObject.shotType == 9 && (Unit.controlledPlayer.abilities & 4) != 0) || ((GameObject.shotType == 1 && (Unit.controlledPlayer.abilities & 2) != 0) || ((GameObject.shotType == 2 && (Unit.controlledPlayer.abilities & 2) != 0) || ((Unit.secondaryPlayer != null && (Unit.secondaryPlayer.abilities & 16) != 0) || cutsceneActive)))) {
                        gameObject.setAnimation(8 + GameObject.trailLength - step - 1, true);
                    } else {
                        gameObject.setAnimation(1 + GameObject.trailLength - step - 1, true);
                    }
                    gameObject.updateScreenPosition(cameraX, cameraY);
                    gameObject.draw(graphics, cameraX, cameraY);
                }
                gameObject.worldX = k;
                gameObject.worldY = slotIndex;
                gameObject.worldZ = playerIndex;
                // frameIndex and frameTransform are written after setAnimation(0), so the saved
                // values are what is left in place for the normal draw at the end of the loop.
                gameObject.setAnimation(0, true);
                gameObject.frameIndex = cursorIndex;
                gameObject.frame = savedTransform;
                gameObject.updateScreenPosition(cameraX, cameraY);
                GameObject.drawingTrail = false;
            }
            GameObject.drawList[i].draw(graphics, cameraX, cameraY);
        }
        boolean isLevelOver = false;
        // isLevelOver holds only for states 3 to 7 with phase 5 to 10. Then the focus player is
        // labelled, or nobody if it is null. Otherwise the selected player, if any, is labelled.
        if ((GameState.state != 4 && GameState.state != 5 && GameState.state != 3 && GameState.state != 7 && GameState.state != 6) || GameState.subState < 5 || GameState.subState >= 11) {
            isLevelOver = false;
        } else {
            isLevelOver = true;
        }
        if (!isLevelOver || GameState.focusPlayer == null) {
            if (!isLevelOver && Unit.selected != null) {
                drawCharacterLabel(Unit.selected, false);
            }
        } else {
            drawCharacterLabel(GameState.focusPlayer, false);
        }
        // The cutscene object is drawn before it is updated, so its last frame is still shown on
        // the frame it reports finished.
        if (cutsceneActive) {
            GameObject.cutsceneObject.draw(graphics, cameraX, cameraY);
            GameObject.cutsceneObject.update();
            if (GameObject.cutsceneObject.finished) {
                cutsceneActive = false;
            }
        }
        if (worldPass) {
            for (int i = 0; i < GameObject.count; i++) {
                gameObject = GameObject.objects[i];
                // Kind 12 objects are updated only while levelFlags[cardIndex] is non-zero,
                // matching the draw filter.
                if (gameObject.type != 12 || levelFlags[cardIndex] != 0) {
                    if (gameObject.type == 2) {
                        // the faster the ball moves, the more often it animates
                        int velocity = Math.abs(gameObject.velocityX) + Math.abs(gameObject.velocityY) + Math.abs(gameObject.velocityZ);
                        if (velocity > 1024) {
                            velocity = 1024;
                        }
                        // The threshold falls as speed rises: it is 10 - velocity/64, with
                        // velocity capped at 1024. Below 192 the threshold is 8 or more, so the
                        // ball never updates, while the counter keeps climbing. At 192 it updates
                        // every 8th frame, and at 1024 the threshold is -6 so it updates every
                        // frame.
                        int lastK = 10 - (velocity >> 6);
                        int speed = animCounter;
                        animCounter = speed + 1;
                        if (speed >= lastK && lastK < 8) {
                            animCounter = 0;
                            gameObject.update();
                        }
                    } else if (gameObject.renderMode != 3) {
                        gameObject.update();
                    }
                }
            }
        }
        // The background object is updated after endCommandRecord, outside the recorded commands.
        endCommandRecord();
        if (GameState.state == 11 || GameState.state == 1 || GameState.backgroundActive) {
            GameObject.backgroundObject.update();
        }
    }

    private static void drawCharacterLabel(Unit unit, boolean z) {


        // Units on teams with controller 0 never get a label.
        if (unit.team.controller == 0) {
            return;
        }
        // The label sits menuBaseY above the unit's screen y. It drops 16 pixels when z is set or
        // the focus player's team has controller 1, so GameState.focusPlayer must be set here.
        int y2 = 0 + unit.screenY - cameraY - menuBaseY;
        if (GameState.focusPlayer.team.controller == 1 || z) {
            y2 += 16;
        }
        drawText(graphics, menuLabels[unit.team.side][unit.slot], unit.screenX - cameraX, y2, 2, 18, 0);
    }

    // Each effect takes four entries: sprite and transform bits, frame, x, y.
    private static void drawEffects() {
        SpriteSheet spriteSheet = SpriteSheet.sheets[11];

        int frameCount = spriteSheet.frameCounts[0] & 255;
        for (int slot = 0; slot < 10; slot++) {
            int base = slot * 4;
            // A negative first entry marks a free slot.
            if (effectTable[base] >= 0) {
                int screenX = effectTable[base + 2] - cameraX;
                int screenY = effectTable[base + 3] - cameraY;
                if (screenX + 20 >= 0 && screenX - 20 <= 240 && screenY + 20 >= 0 && screenY - 20 <= 320) {
                    // The top two bits give the transform, 0..3, and the low six bits the sprite,
                    // 0..63.
                    int transform = (effectTable[base] & 192) >> 6;
                    int sprite = effectTable[base] & 63;
                    // The frame climbs to the last frame of animation 0 and then holds there. It
                    // only advances while the effect is within 20 pixels of the 240 by 320 screen.
                    if (effectTable[base + 1] < frameCount - 1) {
                        effectTable[base + 1]++;
                    }
                    spriteSheet.drawFrame(graphics, sprite, effectTable[base + 1], screenX, screenY, transform, 0, 0);
                }
            }
        }
    }
    /**
     * Frees all ten effect slots and clears targetIndex for all eleven players of both teams.
     */
    private static void clearEffects(){
        for(int i = 0; i < 10; i++){
            effectTable[i * 4] = -1;
        }

        for(int i = 0; i < 11; i++){
            GameState.teamA.units[i].targetIndex = -1;
            GameState.teamB.units[i].targetIndex = -1;
        }
    }

    private static void drawBanner() {
        SpriteSheet.sheets[4].drawFrame(graphics, 23, 0, 8, 310, 2, 0, 0);
    }

    private static void updateMenuFrame() {
        if (gameMode != 0) {
            // Blinking runs -1 idle, 0 opening up to a target between 40 and 60, 1 held, 2 closing
            // down to 2, then back to -1. Starts and closes are rolled only on frames where
            // elapsedTime is a multiple of frameRate/1800. frameRate must therefore be at least
            // 1800, or the modulo divides by zero.
            if (blinkState2 == -1 && elapsedTime % (frameRate / 1800) == 0 && randomRange(0, 100) < 15) {
                blinkState2 = 0;
                blinkTarget = randomRange(40, 60);
            }
            if (blinkState2 == 1 && elapsedTime % (frameRate / 1800) == 0 && randomRange(0, 100) < 10) {
                blinkState2 = 2;
            }
            if (blinkState2 == 0) {
                if (blinkCounter < blinkTarget) {
                    blinkCounter++;
                } else {
                    blinkState2 = 1;
                }
            } else if (blinkState2 == 2) {
                if (blinkCounter > 2) {
                    blinkCounter--;
                } else {
                    blinkState2 = -1;
                }
            }
            if (GameState.state != 11 && GameState.state != 12 && GameState.state != 13 && GameState.state != 16 && ((GameState.state != 1 || GameState.subState > 4) && (GameState.state != 9 || !isTurnDone()))) {
                // Particles are set up once, on the first frame the flag is found set.
                if (isParticleOn) {
                    initParticles();
                    isParticleOn = false;
                }
                if (gameMode == 1) {
                    updateStars();
                } else if (gameMode == 2) {
                    drawStreaks();
                }
            }
        }
        if (GameState.state != 11 && GameState.state != 13 && GameState.state != 12 && GameState.state != 16 && GameState.state != 9 && (GameState.state != 1 || GameState.subState != 0) && gameMode2 != 6) {
            drawBanner();
        }
        // Modes 6 and 2 draw only their HUD and overlay and return, skipping the state switch and
        // the final clip reset.
        if (gameMode2 == 6) {
            graphics.setColor(0);
            graphics.setClip(0, 294, 240, 26);
            graphics.fillRect(0, 294, 240, 26);
            drawText(graphics, getString(difficulty < 2 ? 99 : 100), 232, 313, 2, 12, 0);
            drawText(graphics, getString(282), 8, 313, 2, 9, 0);
            drawDialogBox();
            drawLoadingBar();
            return;
        }
        if (gameMode2 == 2) {
            drawDialogBox();
            drawLoadingBar();
            return;
        }
        isHudVisible = false;
        switch (GameState.state) {
            case 1:
                if (GameState.subState == 2) {
                    inputText = getString(211);
                    drawSlotPanel();
                } else {
                    if (GameState.subState == 0 && Unit.controlledPlayer != null && Unit.controlledPlayer.team.side != GameState.currentTeam) {
                        drawCharacterLabel(Unit.controlledPlayer, false);
                    }
                    updateSequence();
                    if (GameState.subState <= 4 && GameState.phaseTimer > 8) {
                        graphics.setClip(0, 0, 240, 320);
                        updateSnow();
                        drawScoreScreen(graphics);
                    }
                    if (GameState.subState <= 4 && GameState.phaseTimer <= 85) {
                        if (GameState.phaseTimer == 50) {
                            updateStatusText();
                        }
                        drawIntro();
                        if (GameState.phaseTimer == 85) {
                            inputText = null;
                            menuX = 364;
                            // Six bytes per rank sum. With ranks 1 and 2 the bytes compared are 12
                            // and 14. When they differ string 372 is used, otherwise 364 plus a
                            // random offset.
                            int index = (GameState.teamA.score + GameState.teamB.score - 1) * 6;
                            if (messageBytes[index] != messageBytes[index + 2]) {
                                menuX = 372;
                            } else {
                                menuX += randomRange(0, 3);
                            }
                            inputText = getString(menuX);
                            // Restarting the counters makes the scroll of phase timer 86..199
                            // start from its first step.
                            resetCounters();
                        }
                    } else if (GameState.subState <= 4 && GameState.phaseTimer < 200) {
                        scrollLine(218, bottomY + 6, 55);
                        // animStep2 6..29 shows the scrolling line, and 30..49 the icon with the
                        // status text.
                        if (animStep2 > 5 && animStep2 < 50) {
                            if (animStep2 < 30) {
                                graphics.setClip(0, 219, 240, (bottomY - 2) + 6);
                                graphics.setColor(16772390);
                                listStartY = 223;
                                drawTextLine(inputText, 50, 223, 9, 1, 1, 0, 3);
                            } else {
                                drawSlotCard(animFrame4, 53, 237, 16);
                                drawText(graphics, statusText, 84, 237, 2, 17, 0);
                            }
                            drawCursor(5, 215 + bottomY - cameraY2, 0);
                        }
                    }
                }
                isHudVisible = true;
                break;
            case 2:
                if (GameState.subState == 5) {
                    drawRowsPanel();
                }
                isHudVisible = true;
                break;
            case 3:
                if ((GameState.subState == 5 || GameState.subState == 12) && !GameState.transitioning) {
                    inputText = getString(272);
                    drawSlotPanel();
                }
                if (GameState.subState == 0 && GameState.phaseTimer > 8) {
                    drawBanner(getString(212));
                }
                isHudVisible = true;
                break;
            case 4:
                if ((GameState.subState == 3 || GameState.subState == 12) && !GameState.transitioning) {
                    inputText = new StringBuffer().append(getString(265)).append(' ').append(getString(266)).toString();
                    drawSlotPanel();
                }
                if (GameState.subState == 0 && GameState.phaseTimer > 8) {
                    drawBanner(getString(209));
                }
                isHudVisible = true;
                break;
            case 5:
                if ((GameState.subState == 3 || GameState.subState == 12) && !GameState.transitioning) {
                    inputText = getString(210);
                    drawSlotPanel();
                }
                if (GameState.subState == 0 && GameState.phaseTimer > 8) {
                    drawBanner(getString(210));
                }
                isHudVisible = true;
                drawOptionsMenu();
                break;
            case 6:
                if ((GameState.subState == 1 || GameState.subState == 12) && !GameState.transitioning) {
                    inputText = getString(211);
                    drawSlotPanel();
                }
                if (GameState.subState == 2) {
                    drawSlotPanel();
                }
                drawOptionsMenu();
                if (GameState.subState == 0 && GameState.phaseTimer > 8) {
                    drawBanner(getString(214));
                }
                isHudVisible = true;
                break;
            case 7:
                if ((GameState.subState == 1 || GameState.subState == 12 || GameState.subState == 2) && !GameState.transitioning) {
                    inputText = getString(211);
                    drawSlotPanel();
                }
                if (GameState.subState == 0 && GameState.phaseTimer > 8) {
                    drawBanner(getString(215));
                }
                drawOptionsMenu();
                isHudVisible = true;
                break;
            case 8:
                // With track 99 the caption only shows before the first shot; afterwards the
                // results grid below replaces it.
                if (GameState.subState == 0 && GameState.phaseTimer > 8 && (currentTrack != 99 || (currentTrack == 99 && GameState.shotCount == 0))) {
                    graphics.setColor(0);
                    drawBanner(getString(213));
                }
                if ((GameState.subState == 2 || GameState.subState == 12) && !GameState.transitioning) {
                    drawSlotPanel();
                }
                if (GameState.subState == 5 && GameState.currentTeam == 1) {
                    GameObject objectApple = GameState.teamA.units[0];
                    if (GameState.direction == -1) {
                        worldToScreen(objectApple.worldX - 1280, objectApple.worldY - 7680, 0);
                        // When the condition holds, the second projection replaces the first,
                        // moving the marker 1280 to the other side.
                        if (currentTrack != 99 && !GameState.focusPlayer.team.reversed) {
                            worldToScreen(objectApple.worldX + 1280, objectApple.worldY - 7680, 0);
                        }
                        GameObject.marker.screenX = pointerX;
                        GameObject.marker.screenY = pointerY;
                        // The animation is only set when it differs, so one already running is
                        // left as it is.
                        if (GameObject.marker.animation != 37) {
                            GameObject.marker.setAnimation(37, true);
                        }
                        GameObject.marker.draw(graphics, cameraX, cameraY);
                        GameObject.marker.update();
                    } else if (GameState.direction == 1) {
                        worldToScreen(objectApple.worldX - 1280, objectApple.worldY + 5120, 0);
                        if (currentTrack != 99 && !GameState.focusPlayer.team.reversed) {
                            worldToScreen(objectApple.worldX + 1280, objectApple.worldY + 5120, 0);
                        }
                        GameObject.marker.screenX = pointerX;
                        GameObject.marker.screenY = pointerY;
                        if (GameObject.marker.animation != 38) {
                            GameObject.marker.setAnimation(38, true);
                        }
                        GameObject.marker.draw(graphics, cameraX, cameraY);
                        GameObject.marker.update();
                    }
                }
                if (currentTrack == 99 && GameState.shotCount != 0 && GameState.subState == 0) {
                    // results grid: one column per pair of shots
                    graphics.setClip(0, 0, 240, 320);
                    drawPanel(28, 174, 184, 56);
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(197631);
                    graphics.fillRect(28, 156, 184, 18);
                    graphics.setColor(5123203);
                    graphics.drawLine(30, 202, 208, 202);
                    for (int col = 0; col < 5; col++) {
                        graphics.drawLine(72 + (28 * col), 174, 72 + (28 * col), 230);
                    }
                    drawSlotIcon(0, 40, 182);
                    drawOutline(graphics, 40, 182);
                    drawSlotIcon(1, 40, 209);
                    drawOutline(graphics, 40, 209);
                    drawText(graphics, getString(213), 120, 165, 2, 18, 0);
                    // Up to ten results are shown, two per column, top row for even i. shotCount
                    // 12 shows 2, and shotCount 10 shows 10.
                    for (int i = 0; i < ((GameState.shotCount - 1) % 10) + 1; i++) {
                        GameObject.marker.setAnimation(GameState.shotResults[i] ? 32 : 31, false);
                        GameObject.marker.sprite.drawFlipped(graphics, 86 + (28 * (i / 2)), 188 + (28 * (i % 2)), false, false, GameObject.marker.frame, 0);
                    }
                }
                break;
            case 9:
                if (isTurnDone() && GameState.phaseTimer > 30) {
                    updateSnow();
                }
                if (GameState.phaseTimer == 1) {
                    isHudVisible = true;
                }
                if (gameState == 5) {
                    drawMapAt(cameraX, cameraY);
                    renderWorld();
                }
                // Before 77 the rows panel shows. Exactly at 77 the counters restart so the scroll
                // below starts fresh.
                if (GameState.phaseTimer < 77) {
                    drawRowsPanel();
                } else if (GameState.phaseTimer == 77) {
                    resetCounters();
                } else {
                    scrollLine(216, (bottomY + 6) + 4, 80);
                    if (animStep2 > 5 && animStep2 < 75) {
                        drawTextLine(inputText, 53, 221, 9, 1, 1, 0, -1);
                        drawCursor(5, 212 + bottomY - cameraY2, 0);
                    }
                    // From 120 on, the prompt blinks five frames on, five off.
                    if (GameState.phaseTimer >= 120 && elapsedTime % 10 < 5) {
                        drawText(graphics, getString(345), 120, 299, 2, 2, 0);
                    }
                }
                break;
            case 11:
            case 12:
            case 13:
                if (GameState.state == 11 || GameState.state == 13) {
                    updateSequence();
                    // With levelFlags set, the two state 13 frames are delayed by 100 frames. They
                    // show only while the phase timer is in (delay, 140 + delay).
                    int delay = levelFlags[cardIndex] == 0 ? 0 : 100;
                    if (GameState.state == 11) {
                        advanceFrame(false);
                        drawFrame(534 - cameraX, 130 - cameraY, 2, frameDataA);
                        advanceFrame(false);
                        drawFrame(779 - cameraX, 58 - cameraY, 2, frameDataB);
                    } else if (GameState.phaseTimer > delay && GameState.phaseTimer < 140 + delay) {
                        if (isFirstFrame) {
                            setFrame(1, 2);
                        } else {
                            setFrame(5, 2);
                        }
                        drawFrame(752 - cameraX, 470 - cameraY, 1, frameDataA);
                        if (isFirstFrame) {
                            setFrame(5, 2);
                        } else {
                            setFrame(1, 2);
                        }
                        drawFrame(960 - cameraX, 400 - cameraY, 1, frameDataA);
                    }
                    drawBars(219, true);
                    graphics.setClip(0, 24, 240, 272);
                    updateSnow();
                    if (GameState.state == 11 && GameState.phaseTimer <= 70) {
                        drawGradient(graphics, 0, 265, 240, 26, 0, 1846243);
                        graphics.setColor(0);
                        graphics.fillRect(0, 263, 240, 2);
                        graphics.fillRect(0, 291, 240, 2);
                        drawStatsPanel();
                    }
                }
                // States 11, 12 and 13 pass 0, 1 and 2 respectively, on every frame they are
                // drawn.
                drawMenuScreen(GameState.state - 11);
                break;
            case 16:
                updateSequence();
                int offset = 0;
                int yOffset;
                if (GameObject.ball.worldX > 0) {
                    yOffset = GameState.activeSide;
                } else {
                    // The frame set follows which side the ball is on: frameDataB when the picked
                    // side is non-zero.
                    yOffset = 1 - GameState.activeSide;
                }
                advanceFrame(yOffset != 0);
                drawFrame(534 - cameraX, 130 - cameraY, 2, yOffset == 0 ? frameDataA : frameDataB);
                graphics.setClip(0, 0, 240, 320);
                updateSnow();
                drawBars(219, true);
                // The scene holds for 60 frames unless a key in mask 4352 is pressed.
                if (GameState.phaseTimer < 60 && !isKeyPressed(4352)) {
                    break;
                } else {
                    setGameState(2);
                    changeState(107);
                    resetCounters();
                    // State and phase are set after changeState and resetCounters, so these values
                    // win over anything those calls leave. The return skips the HUD, the overlay
                    // and the final clip reset for this frame.
                    GameState.state = 1;
                    GameState.subState = 4;
                    return;
                }
            case 20:
                if (GameState.subState == 5 || GameState.subState == 12) {
                    if (!GameState.transitioning) {
                        inputText = getString(272);
                        drawSlotPanel();
                    }
                }
                break;
            default:
                isHudVisible = true;
                break;
        }
        if (isHudVisible) {
            graphics.setClip(0, 0, 240, 320);
            if (currentTrack != 99) {
                if ((GameObject.shotType == 1 || GameObject.shotType == 10) && !GameObject.markerHidden) {
                    worldToScreen(GameObject.markerX, GameObject.markerY, 0);
                    GameObject.marker.screenX = pointerX;
                    GameObject.marker.screenY = pointerY;
                    GameObject.marker.setAnimation(20, true);
                    GameObject.marker.draw(graphics, cameraX, cameraY);
                }
                drawStatusBanner();
                drawScoreScreen(graphics);
                drawDialogBox();
                drawPlayerPanel();
                if (GameState.isMeasuring()) {
                    // Adding 5 before dividing by 10 rounds to the nearest unit for positive
                    // distances, so 124 shows 12 and 125 shows 13.
                    drawText(graphics, new StringBuffer().append(((GameState.getDistance() + 5) / 10)).append(" m").toString(), 120, 65, 1, 18, 0);
                }
            } else {
                drawDialogBox();
            }
        } else if (GameState.state == 8 && GameState.subState > 3) {
            graphics.setClip(0, 0, 240, 320);
            if (currentTrack != 99) {
                drawStatusBanner();
                drawScoreScreen(graphics);
            }
            drawDialogBox();
        } else if ((GameState.state == 7 || GameState.state == 3 || GameState.state == 6 || GameState.state == 5 || GameState.state == 4) && GameState.subState > 5) {
            drawStatusBanner();
            drawScoreScreen(graphics);
            drawDialogBox();
        }
        drawLoadingBar();
        // The clip is reset to the full 240 by 320 screen so the next frame starts unclipped.
        graphics.setClip(0, 0, 240, 320);
    }
    public static int touchY;
    public static int panelWidth2;
    public static int panelHeight2;
    public static boolean isMenuOpen;
    public static int animStep;
    private static int typeState;
    private static StringBuffer inputBuffer;
    private static int caretPos;

    /**
     * Draws the filling bar and an optional blinking marker. The bar sits 20 px higher when
     * gameMode2 is 6, matching the dialog box offset.
     */
    private static void drawLoadingBar() {
        int i = 0;
        if(gameMode2 == 6) {
            i = 20;
        }
        if(Unit.barMode == 5 && Unit.barLevel >= 3 || Unit.barMode == 7 || Unit.barMode == 2 || Unit.barMode == 3 ||
                (Unit.playerUnit != null && (Unit.playerUnit.action == 3 || Unit.playerUnit.action == 4))|| elapsedTime < Unit.barEndTime) {
            // While the active unit is in action 3 or 4, the bar is hidden once it passes 48128
            // toward its team's facing side. A mirrored team uses -48128 instead.
            if(Unit.playerUnit != null && (Unit.playerUnit.action == 3 || Unit.playerUnit.action == 4)) {
                if(!Unit.playerUnit.team.reversed) {
                    if(Unit.playerUnit.worldX >= 48128) {
                        return;
                    }
                } else
                if(Unit.playerUnit.worldX <= -48128) {
                    return;
                }
            }
            int j = audioPlayer.widths[1];
            // The divisor is the full-bar level: 15 for barMode 7 and 12 otherwise. For example,
            // with a 60 px frame at barLevel 6 of 12, the bar is 30 px wide.
            int k = Unit.barMode != 2 ? Unit.barMode != 7 ? 12 : 15 : 12;
            int l = (j * Unit.barLevel) / k;
            // The clip width cuts frame 1 of the sheet so that only the filled fraction shows.
            graphics.setClip(animStep, cursorLimit - i, l, audioPlayer.heights[1]);
            audioPlayer.drawModule(graphics, 1, animStep, cursorLimit - i, 0);
            if(Unit.barMarker != 0) {
                int i1;
                i1 = (j * Unit.barMarker) / k;
                // The marker is clamped to the frame width so it never sits past the bar's end.
                if(i1 > j) {
                    i1 = j;
                }
                // The marker is shifted 5 px left of the bar origin so that it centres on its
                // position.
                i1 += animStep - 5;
                SpriteSheet.sheets[4].drawFrame(graphics, 42, typeState, i1, cursorLimit - 9, 0, 0);
                // Flips between 0 and 1 on each call, so the marker animation alternates frames
                // every frame drawn.
                typeState = typeState != 0 ? 0 : 1;
            }
        }
    }

    private static void drawScoreScreen(Graphics graphics) {
        int digitWidth1, digitWidth2;
        int i, j, k, m;
        if(4 != gameState) {
            return;
        }
        graphics.setClip(0, 0, 240, 320);
        // isFirstFrame swaps which team's score and icon appear on the left. The right-hand icon
        // always uses the other row (1 - i).
        i = isFirstFrame ? 0 : 1;
        m = 0;
        if(isFirstFrame) {
            k = GameState.teamA.score;
            j = GameState.teamB.score;
        } else {
            j = GameState.teamA.score;
            k = GameState.teamB.score;
        }

        // Two-digit scores widen the layout. Both the gradient width and the x of the " - " part
        // depend on these widths.
        digitWidth1 = ((k > 9) ? 13 : 9);
        digitWidth2 = ((j > 9) ? 18 : 14);

        drawGradient(graphics, 2,9,(13+(digitWidth1+(digitWidth2>>1))-16)+50,14,0,1846243);
        drawFrameOutline(graphics, 2, 9, 63, 15);
        drawSmallIconOutline(graphics, i, 7, 13);
        drawText(graphics, ""+k, (5+(digitWidth1>>1))+13,  16, 1, 18, 0);
        drawText(graphics, " - " + j, (31 + digitWidth1 + (digitWidth2 >> 1)) - 11, 16, 1, 18, 0);
        drawSmallIconOutline(graphics, 1 - i, (31 + digitWidth1 + (digitWidth2 >> 1)) - 11 + 15,  13);

        graphics.setColor(0);

    }

    /**
     * Leaves the four corner pixels undrawn, which gives the outline a rounded look.
     */
    private static void drawFrameOutline(Graphics graphics, int x, int y, int w, int h) {
        graphics.setColor(0);
        graphics.drawLine(x + 1, y, (x + w) - 1, y);
        graphics.drawLine(x, y + 1, x, (y + h) - 1);
        graphics.drawLine(x + w - 1, y + 1, x + w - 1, (y + h) - 1);
        graphics.drawLine(x + 1, (y + h) - 1, x + w - 1, (y + h) - 1);
    }

    public static void drawTimer() {
        mainGraphics.setClip(0, 0, 42, 28);
        drawGradient(mainGraphics, 0, 0, 42, 28, 0, 1846243);
        drawFrameOutline(mainGraphics, 0, 0, 42, 14);
        if(isMoving) {
            inputBuffer.delete(0, inputBuffer.length());
            inputBuffer.append('0');
            // The second row reads "0", then blinkPhase - 1 clamped at 0, then the padded
            // chestCount. For example, blinkPhase 3 and chestCount 4 give "02:04".
            inputBuffer.append(String.valueOf((blinkPhase - 1 < 0) ? 0 : blinkPhase - 1));
            inputBuffer.append(':');
            if(chestCount < 10) {
                inputBuffer.append('0');
            }
            inputBuffer.append(chestCount);
            drawText(mainGraphics,inputBuffer.toString(), 21, 21, 1, 18, 0);
        }
        inputBuffer.delete(0, inputBuffer.length());
        // The cap is 45 when currentTrack is 1 and 90 otherwise. At or above the cap the top row
        // shows a fixed "45:00" or "90:00".
        if(bulletCount >= (currentTrack != 1 ? 90 : 45) ) {
            inputBuffer.append(String.valueOf(currentTrack != 1 ? 90 : 45));
            inputBuffer.append(':');
            inputBuffer.append(String.valueOf(0));
            inputBuffer.append(String.valueOf(0));
            drawText(mainGraphics,inputBuffer.toString(), 21, 7, 1, 18, 0);
            return;
        }
        // Pads both parts to two digits. For example, bulletCount 7 and bombCount 5 give "07:05".
        if(bulletCount < 10) {
            inputBuffer.append('0');
        }
        inputBuffer.append(bulletCount);
        inputBuffer.append(':');
        if(bombCount < 10) {
            inputBuffer.append('0');
        }
        inputBuffer.append(bombCount);
        drawText(mainGraphics,inputBuffer.toString(), 21, 7, 1, 18, 0);
    }

    private static void drawStatusBanner() {
        if(4 != gameState) {
            return;
        }
        graphics.setClip(194, 10, 42, 14);
        graphics.drawImage(backBuffer2, 194, 10, 0);
        if(isMoving) {
            // Grows by 2 each frame while moving. The clip top slides from y 38 up to y 24, then
            // stops once fadeSpeed passes 14.
            fadeSpeed += 2;
            graphics.setClip(194, 38 - ((fadeSpeed > 14) ? 14 : fadeSpeed), 42, 14);
            graphics.drawImage(backBuffer2, 194, 10, 0);
        }
        // Set one count before each ticker window (40–44 and 85–89) opens. These windows are the
        // last five counts before the 45 and 90 caps.
        if(bulletCount == 39 || bulletCount == 84) {
            blinkTimer = 240;
        }
        if(((bulletCount > 39 && bulletCount < 45) || (bulletCount > 84 && bulletCount < 90)) && !isLevelDone) {
            statusText2 = getString(457) + blinkPhase + getString(458);
            drawTicker();
        }
    }

    private static void drawDoorAnimation() {
        // caretPos has three phases. For timer 0–4 it slides in from 360 to 200. For 5–23 it holds
        // at 120. For 24–34 it slides out from 120 to -280. For 35–49 it keeps that last value.
        if(GameState.phaseTimer < 50) {
            if(GameState.phaseTimer < 5) {
                caretPos = 360 - (GameState.phaseTimer * 40);
            } else if(GameState.phaseTimer < 24) {
                caretPos = 120;
            } else if(GameState.phaseTimer < 35) {
                caretPos = 120 - ((GameState.phaseTimer - 24) * 40);
            }
            graphics.setClip(0, 0, 240, 320);
            // Anchor 20 is TOP|LEFT. The 39 px shift places the image relative to caretPos.
            graphics.drawImage(doorImage, caretPos - 39, 80, 20);
            return;
        }
        drawRowsPanel();
    }

    private static void drawDialogBox() {
        if(gameMode2 == 3) {
            return;
        }
        int offset = 0;
        if(gameMode2 == 6) {
            offset = 20;
        }
        graphics.setClip(4, 288 - offset - 5, 110, 28);
        graphics.setColor(0);
        graphics.fillRect(4, 288 - offset, 120, 22);
        drawGradient(graphics, 4, 290 - offset + 5, 109, 14, 0, 1846243);
        graphics.setColor(4144959);
        graphics.drawRect(4, 288 - offset, 109, 7);
        graphics.drawRect(4, (288 - offset) + 7, 109, 14);
        int w = audioPlayer.widths[0];
        int h = audioPlayer.heights[0];
        int halfW = w >> 1;
        int halfH = h >> 1;
        int x = 4 + halfW + 4;
        int y = 298 + halfH - offset;
        // Latches on. Nothing in this class sets it back to false.
        if (!cursorVisible && GameState.teamA.ticks > 107) {
            cursorVisible = true;
        }
        String text = dialogText;
        if (GameState.state == 1 && GameState.subState < 4 && gameMode2 != 6 && gameMode2 != 2) {
            // Indexes the message for the current goal total, capped at record 99. Each record is
            // 6 bytes, and byte 2 of it is passed to getCardName.
            int index = (GameState.teamA.score + GameState.teamB.score) - 1;
            if (index > 99) {
                index = 99;
            }
            text = getCardName(index, messageBytes[index * 6 + 2]);
        }
        drawText(graphics, text, x, y, 2, 18, 0);
    }

    private static void drawPlayerPanel() {
        if(hasSpecial2 && isMenuOpen) {
            GameObject.popup.targetX = (cameraX + 120);
            GameObject.popup.targetY = 56 + cameraY;
            GameObject.popup.update();
            GameObject.popup.draw(graphics, cameraX, cameraY);
            if(GameObject.popup.finished) {
                isMenuOpen = false;
            }
        }
    }

    public static void setDialogText(String str) {
        dialogText = str;
    }

    private static void drawButtonIcon(Graphics graphics, int i, int j, int k) {
        graphics.setClip(j, k, 21, 14);
        // The image is a strip of 14 px rows. Drawing it at k - 14*(i+1) shows row i+1 inside the
        // clip, so the top row is never shown here.
        graphics.drawImage(buttonImage, j, k - 14 * (i + 1), 0);
    }

    private static void drawColoredBar(Graphics graphics, int x, int y, int color, int i2) {
        // Flag 0x10 moves the box up by half its 14 px height, so y becomes its vertical centre.
        if((i2 & 0x10) != 0) {
            y -= 7;
        }
        graphics.setClip(x, y, 23, 15);
        graphics.setColor(color);
        graphics.drawLine(x + 1, y + 14, (x + 1) + 20, y + 14);
        graphics.fillRect(x + 21, y + 1, 2, 14);
    }

    private static void drawMarkerFrame(Graphics graphics, int i, int j, int k) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(j + 1, k + 1, 23, 16);
        graphics.drawRect(j - 1, k - 1, 22, 15);
        drawButtonIcon(graphics, i, j, k);
    }

    private static void drawOutline(Graphics graphics, int x, int y) {
        graphics.setClip(x - 1, y - 1, 23, 16);
        graphics.setColor(0);
        graphics.drawRect(x - 1, y - 1, 22, 15);
    }

    private static void drawColoredOutline(Graphics graphics, int x, int y, int color) {
        graphics.setClip(x - 1, y - 1, 23, 16);
        graphics.setColor(color);
        graphics.drawRect(x - 1, y - 1, 22, 15);
    }

    private static void drawSmallIcon(Graphics graphics, int i, int j, int k) {
        graphics.setClip(j, k, 9, 7);
        // Same strip scheme as drawButtonIcon, but with 7 px rows; row i+1 is shown.
        graphics.drawImage(hudImage, j, k - 7 * (i + 1), 0);
    }

    private static void drawSmallIconOutline(Graphics graphics, int i, int j, int k) {
        graphics.setColor(0);
        graphics.drawRect(j - 1, k - 1, 10, 8);
        graphics.setClip(j, k, 9, 7);
        // Shows row i of the two-row image made by buildIcons, so i must be 0 or 1.
        graphics.drawImage(arrowImage3, j, k - (7 * i), 0);
    }

    private static void drawSlotIcon(int idx, int x, int y) {
        drawOutline(graphics, x, y);
        drawSlotCard(idx, x, y, 0);
    }

    private static void drawSlotCard(int slotIdx, int x, int y, int centered) {
        if((centered & 0x10) != 0) {
            y -= 7;
        }
        graphics.setClip(x, y, 21, 14);
        // iconImage holds only two 14 px rows, so slotIdx must be 0 or 1.
        graphics.drawImage(iconImage, x, y - 14 * slotIdx, 0);
    }

    private static void buildIcons() {
        if(gameMode2 == 2) {
            return;
        }
        // Caches the two slot icons into small images so that later draws are single clipped
        // blits. When menuMode is not 0, slots are mapped through cellNumbers first.
        iconImage = Image.createImage(21, 28);
        bufferGfx = iconImage.getGraphics();
        if(competitionMode == 0) {
            drawButtonIcon(bufferGfx, defaultSlots[0], 0, 0);
            drawButtonIcon(bufferGfx, defaultSlots[1], 0, 14);
        } else {
            drawButtonIcon(bufferGfx, cellNumbers[defaultSlots[0]], 0, 0);
            drawButtonIcon(bufferGfx, cellNumbers[defaultSlots[1]], 0, 14);
        }
        arrowImage3 = Image.createImage(9, 14);
        bufferGfx = arrowImage3.getGraphics();
        bufferGfx.setColor(3804419);
        bufferGfx.setClip(0, 0, 9, 14);
        // Fills the background before the icons are drawn over it.
        bufferGfx.fillRect(0, 0, 9, 14);
        if(competitionMode == 0) {
            drawSmallIcon(bufferGfx, defaultSlots[0], 0, 0);
            drawSmallIcon(bufferGfx, defaultSlots[1], 0, 7);
            return;
        } else {
            drawSmallIcon(bufferGfx, cellNumbers[defaultSlots[0]], 0, 0);
            drawSmallIcon(bufferGfx, cellNumbers[defaultSlots[1]], 0, 7);
            return;
        }
    }

    // Draws a marker pair around (x, y); the type selects the sprite and how the pair is laid out.
    private static void drawSprite(int x, int y, int spacing, int type, int mode) {
        GameObject obj;
        // Mode 0 always uses idleMarker. The layout below still follows type.
        if(mode == 0) {
            obj = GameObject.idleMarker;
            obj.setAnimation(28, false);
        } else {
            switch(type) {
            default:
                // Types 3 and 4 use this marker without setting an animation. Types with no layout
                // branch below draw nothing.
                obj = GameObject.defaultMarker;
                break;

            case 2:
                obj = GameObject.keyHints;
                obj.setAnimation(50, false);
                break;

            case 11:
                obj = GameObject.sideArrows;
                obj.setAnimation(48, false);
                break;

            case 1:
                obj = GameObject.horizontalArrows;
                obj.setAnimation(27, false);
                break;

            case 5:
            case 6:
            case 7:
            case 0:
                obj = GameObject.verticalArrows;
                obj.setAnimation(25, false);
                break;
            }
        }
        // Type 7 skips update, so its marker stays on its current frame.
        if(type != 7) {
            obj.update();
        }
        if(type == 1) {
            obj.sprite.drawFlipped(graphics, x - spacing, y, true, false, obj.frame, 0);
            obj.sprite.drawFlipped(graphics, x + spacing, y, false, false, obj.frame, 0);
            return;
        }
        if(type == 0 || type == 11) {
            obj.sprite.drawFlipped(graphics, x, y - spacing, false, false, obj.frame, 0);
            obj.sprite.drawFlipped(graphics, x, y + spacing, false, true, obj.frame, 0);
            return;
        }
        if(type == 7) {
            obj.sprite.drawFlipped(graphics, x - 7, (y - spacing) - 4, false, false, obj.frame, 0);
            obj.sprite.drawFlipped(graphics, x + 7, (y - spacing) + 4, false, true, obj.frame, 0);
            return;
        }
        if(type == 2) {
            obj.sprite.drawFlipped(graphics, x - spacing, y, false, false, obj.frame, 0);
            obj.sprite.drawFrame(graphics, 51, obj.frameIndex, x + spacing, y, 0, 0);
            drawText(graphics,"1", (x - spacing + 5), y + 1, 1, 2, 0);
            drawText(graphics,"3", (x + spacing + 6), y + 1, 1, 2, 0);
            return;
        }
        if(type == 3 || type == 4) {
            // Type 3 places a horizontally flipped single marker on the left; type 4 places an
            // unflipped one on the right.
            obj.sprite.drawFlipped(graphics, x + (type != 3 ? spacing : -spacing), y, type == 3, false, obj.frame, 0);
            return;
        }
        if(type == 5 || type == 6) {
            // Type 5 places a single marker above; type 6 places a vertically flipped one below.
            obj.sprite.drawFlipped(graphics, x, y + (type != 5 ? spacing : -spacing), false, type != 5, obj.frame, 0);
            return;
        } else {
            return;
        }
    }

    private static void drawSpriteFlat(int x, int y, int spacing, int type) {
        drawSprite(x, y, spacing, type, 1);
    }

    private static void drawMenuScreen(int mode) {
        int playerIdx;
        int i2 = 0;
        int animTime;
        if(mode == 2) {
            return;
        }
        // For each team's intro, the first team's timeline runs from timer 14 and the second
        // team's from timer 315 (301 + 14).
        if(mode != 0) {
            drawBars(219, false);
            if(GameState.phaseTimer > 315 && GameState.phaseTimer < 588) {
                i2 = GameState.phaseTimer - 301 - 14;
            } else if(mode == 1) {
                i2 = GameState.phaseTimer - 14;
            }
            // For ticks 24–43 the band grows by one font line, because that phase prints two
            // lines.
            if(i2 >= 24 && i2 < 44) {
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 251, 240, 2);
                graphics.fillRect(0, 277 + fontMetrics[2], 240, 2);
                drawGradient(graphics, 0, 253, 240, 24 + fontMetrics[2], 0, 1846243);
            } else
            if((GameState.phaseTimer > 9 && GameState.phaseTimer < 293) || (GameState.phaseTimer > 311 && GameState.phaseTimer < 594)) {
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 251, 240, 2);
                graphics.fillRect(0, 277, 240, 2);
                drawGradient(graphics, 0, 253, 240, 24, 0, 1846243);
            }
            if(GameState.phaseTimer > 9 && GameState.phaseTimer < 301) {
                scrollBanner(53, 265, 0, 3, 272);
            }
            if(GameState.phaseTimer - 301 == 0) {
                resetCounters();
            }
            if(GameState.phaseTimer > 311) {
                scrollBanner(53, 265, 0, 3, 272);
            }
        }
        if((GameState.phaseTimer < 14 || GameState.phaseTimer > 287) && mode != 0) {
            // During the second team's window, the timer forces the mode to 2 so that the second
            // team is the one shown.
            if(GameState.phaseTimer > 315 && GameState.phaseTimer < 588) {
                mode = 2;
            } else {
                return;
            }
        }
        if(mode == 0) {
            if(GameState.phaseTimer >= 13 && GameState.phaseTimer < 90) {
                drawGradient(graphics, 0, 86, 240, 90, 0, 1846243);
                graphics.setColor(0);
                graphics.fillRect(0, 84, 240, 2);
                graphics.fillRect(0, 176, 240, 2);
                GameObject.keyHints.sprite.drawFrame(graphics, 52, 0, 120, 130, 0, 0);
                int xp1 = drawText(graphics, playerNames[GameState.homeSide].toUpperCase(), 20, 101, 1, 1, 0);
                drawSlotIcon(GameState.homeSide, 20 + xp1 + 7, 100);
                int xp2 = drawText(graphics, playerNames[GameState.awaySide].toUpperCase(), 220, 148, 1, 4, 0);
                drawSlotIcon(GameState.awaySide, 220 - xp2 - 21 - 7, 187 - 40);
                return;
            }
            if(GameState.phaseTimer == 90) {
                resetCounters();
                return;
            }
            // The scrolling text box is only drawn while touchY is between 6 and 74, after
            // counters have been reset once at timer 90.
            if(GameState.phaseTimer > 90 && touchY > 5 && touchY < 75) {
                int k3 = touchY - 4;
                inputText = fitTextWidth(inputText, 50, 223);
                int cnt = countLines(inputText);
                int h1 = 0;
                byte bh = fontMetrics[2];
                // The 62-unit scroll range is split across the lines beyond the first two. When
                // there are exactly 2 lines, the divisor becomes 1 to avoid a division by zero.
                int i3 = 62 / ((cnt - 2 != 0) ? cnt - 2 : 1);
                graphics.setClip(0, 241, 240, bottomY + 1 + 8);
                graphics.setColor(0);
                graphics.fillRect(0, 240, 240, 2);
                graphics.fillRect(0, 241 + bottomY + 1 + 1, 240, 2);
                drawGradient(graphics, 0, 242, 240, bottomY + 1, 0, 1846243);
                listStartY = 246;
                drawTextBlock(inputText, 50, 246 - ((k3 <= 10)? 0 : ((k3 - 10) % i3) < bh ?
                    (k3 - 10) % i3 + (k3 - 10) / i3 * bh : (k3 - 10) / i3 * bh + bh), bh, 1, 0, 3, false, true);
                drawCursor(5, 245 - cameraY2 + 20, 0);
            }
            return;
        }
        // isFirstFrame swaps which team belongs to mode 1 and which to mode 2.
        if(isFirstFrame) {
            playerIdx = mode - 1;
        } else {
            playerIdx = 2 - mode;
        }
        // The dialog frame is drawn only on the tick where animTime equals 64.
        if((animTime = mode == 1 ? GameState.phaseTimer - 14 : (GameState.phaseTimer - 301) - 14) != 1 && animTime == 64) {
            drawDialog(1, 8, 51, 222, 159);
        }
        if(animTime < 64) {
            drawFramedBox(49, 27, 134, 203, 4, 0, false);
            graphics.setColor(0);
            graphics.fillRect(48, 229, 141, 8);
            drawGradient(graphics, 50, 30, 137, 204, 0, 1846243);
            int k4 = 60;
            drawSlotIcon(playerIdx, 56, 37);
            drawText(graphics, playerNames[playerIdx], 132, 39, 1, 2, 0);
            for(int i5 = 0; i5 < 11; i5++) {
                Unit unit = GameState.teams[playerIdx].units[i5];
                drawText(graphics, getString(221 + unit.role) + getString(440) + menuLabels[playerIdx][i5], 60, k4 - 5, 2, 1, 0);
                k4 += 16;
            }

        } else {
            setCameraCentered(-13, 55, 260, 170, 0);
            graphics.setClip(0, 0, 240, 320);
            drawDialog(1, 8, 51, 222, 159);
        }
        // Vertically centres text in the band by using half the gap between the two font metrics.
        int l4 = 265 - (fontMetrics[2] - fontHeights[2] >> 1);
        // The caption changes every 12 or 20 ticks. It shows, in order, the name, the description,
        // then two labels chosen by difficultyLevel.
        if(animTime >= 0 && animTime < 12) {
            drawText(graphics,playerNames[playerIdx], 73, l4, 2, 1, 0);
        } else
        if(animTime >= 12 && animTime < 24) {
            drawText(graphics,getString(216) + ": " + descriptions[playerIdx], 73, l4, 2, 1, 0);
        } else
        if(animTime >= 24 && animTime < 44) {
            drawText(graphics,getString(111) + ": ", 73, l4, 2, 1, 0);
            drawText(graphics,getString(104 + difficultyLevel(shapeTable[playerIdx][6], 6)), 73, l4 + fontMetrics[2], 2, 1, 0);
        } else
        if(animTime >= 44 && animTime < 64) {
            drawText(graphics,getString(108 + difficultyLevel(shapeTable[playerIdx][7], 7)), 73, l4, 2, 1, 0);
        }
        if(animTime >= 64) {
            drawGradient(graphics, 0,29,240,15,0,1846243);
            drawSlotIcon(playerIdx, 14, 30);
            graphics.setColor(0);
            graphics.fillRect(0, 29, 240, 2);
            graphics.fillRect(0, 44, 240, 2);
            drawText(graphics, playerNames[playerIdx], 40, 32, 1, 1, 0);
            drawText(graphics, descriptions[playerIdx], 200, 32, 1, 4, 0);
            for(int l5 = 0; l5 < 11; l5++) {
                Unit unit1 = GameState.teams[playerIdx].units[l5];
                // Halves the formation x around -16, then shifts it into fixed point by 5 bits.
                // For example, formationX 48 gives xOffset 16, so -512 is passed.
                int xOffset = -16 + (unit1.formationX + 16) / 2;
                int i7 = -1;
                if(animTime >= 64) {
                    // One player is revealed every 19 ticks. For example, animTime 102 gives i7 =
                    // 2, so players 0–2 are drawn.
                    i7 = (animTime - 64) / 19;
                }
                projectCamera(playerIdx, -(xOffset << 5), unit1.formationY << 5);
                if(l5 <= i7) {
                    // The newest revealed player blinks, visible 5 ticks out of every 10.
                    boolean r = playerIdx == 0 ? GameState.phaseTimer % 10 < 5 :
                        (GameState.phaseTimer - 301) % 10 < 5;
                    drawSoftKeyIcon(cursorX, cursorY, unit1.role, i7 == l5 && r);
                    drawText(graphics,truncateText(menuLabels[playerIdx][l5], 7), cursorX,
                        cursorY + 8, 2, 2, 0);
                }
                if(i7 == l5) {
                    drawText(graphics,getString(221 + unit1.role) + getString(440) + menuLabels[playerIdx][l5], 73, l4,
                        2, 1, 0);
                }
            }
        }
        // Applies only when matchType is above 11.
        if(GameState.state - 11 > 0 && animTime < 287) {
            drawSlotIcon(playerIdx, 49, l4 - 3);
            graphics.setClip(49, l4 - 4, 22, 15);
            graphics.setColor(0);
            drawCursor(5, 253 - cameraY2 + 20, 0);
        }
    }
	public static int subState = 0;
	public static boolean isActive = true;
	public static boolean needsRepaint;
	public static GameObject playerObject;
	public static int hudState;
	public static int infoStage;
	/** Ограничивать ли вывод текста полосой clipLeft..clipRight. */
	public static int menuCategory;
	public static int menuCursor;
	public static int commandCursor;
	public static int saveSlot;
	public static int touchX;
	public static int dragX;
	public static int dragY;
	public static boolean isDialogDone;
	public static int bestScore2;
	public static int currentScore;
	public static boolean cursorDirty;
	public static int fontCounter;
	public static boolean isLoaded;

	/** Кольцевой буфер записанных команд отрисовки. */
	private static short[] commandBuffer;
	private static int commandLength;
	private static int actionMask;
	public static int bulletCount2;
	public static int gemCount;
	private static int[] bonusScores;
	private static long[] bonusTimes;
	private static byte bonusKind;
	private static byte bonusLevel2;
	public static int layoutVariant;

	/**
	 * In gameState 2 the tutorial sprite is used, with animation 21 + buttonSelector, and selector
	 * 0 is drawn 2 px lower. Otherwise each selector has a pressed/released animation pair.
	 */
	private static void drawSoftKeyIcon(int screenX, int screenY, int buttonSelector, boolean isDown)
	{
		GameObject mSpr = GameObject.softKeyObject;

		if (gameState == 2)
		{
			mSpr = GameObject.tutorialObject;

			mSpr.setAnimation(21 + buttonSelector, true);

			if (buttonSelector == 0)
			{
				screenY += 2;
			}
		} else
		{
			if (buttonSelector == 0)
			{
				mSpr.setAnimation(isDown ? 1 : 6, false);
			} else if (buttonSelector == 1)
			{
				mSpr.setAnimation(isDown ? 4 : 9, false);
			} else if (buttonSelector == 2)
			{
				mSpr.setAnimation(isDown ? 3 : 8, false);
			} else
			{
				mSpr.setAnimation(isDown ? 2 : 7, false);
			}
		}

		// A pressed key advances its animation. In the tutorial this happens only on screen 51,
		// and only while blinkCounter2 % 4 is 2 or 3, so the press blinks.
		if (isDown && (gameState != 2 || (blinkCounter2 % 4 > 1 && screenId == 51)))
		{
			mSpr.update();
		}

		mSpr.sprite.drawFlipped(graphics, screenX, screenY, false, false, mSpr.frame, 0);
	}

	private static void drawDialog(int type, int boxX, int boxY, int boxW, int boxH)
	{
		graphics.setColor(0xffffff);

		drawDoubleRect(boxX, boxY, boxW, boxH);
		// Any type other than 0 or 1 draws only the frame.
		switch (type)
		{
			case 0:
			{
				GameObject.tutorialObject.sprite.drawFrame(graphics, 0x10, 0, 18, 29, 0, 0);
				GameObject.tutorialObject.sprite.drawFrame(graphics, 0x0d, 0, 66, 31, 0, 0);
			}
			break;

			case 1:
			{
				GameObject.tutorialObject.sprite.drawFrame(graphics, 0x25, 0, 18, 28, 0, 0);

				drawDoubleRect(boxX + 45, boxY, 132, 60);

				drawDoubleRect(boxX + 84, boxY, 54, 18);

				graphics.drawArc(boxX + 87, boxY + 47, 50, 22, 0, -180);

				graphics.drawArc(boxX + 81, boxY + boxH - 27 - 1, 60, 54, 0, 180);
			}
			break;
		}
	}

	/**
	 * Draws a 2 px outline: the inner rectangle is inset by 1 on every side.
	 */
	private static void drawDoubleRect(int x, int y, int width, int height)
	{
		graphics.drawRect(x, y, width, height);

		graphics.drawRect(x + 1, y + 1, width - 2, height - 2);
	}

	/**
	 * anchor is passed on as the font id and flags as the alignment bits. Null text draws nothing
	 * and returns 0.
	 */
	private static int drawText(Graphics g, String text, int x, int y, int anchor, int flags, int color)
	{
		if (text == null)
		{
			return 0;
		}

		return drawTextAligned(g, text, 0, text.length(), x, y, flags, anchor, color);
	}

	/**
	 * '^' separates lines, so the result is the separator count plus one: "a^b" gives 2, and an
	 * empty string gives 1.
	 */
	private static int countLines(String wrappedText)
	{
		int i = 1, j = -1;

		while ((j = wrappedText.indexOf('^', ++j)) >= 0)
		{
			i++;
		}

		return i;
	}

	private static void drawInfoBox()
	{
		int b = -1;
		if (difficulty < 2)
		{
			b = 99;
		} else
		{
			b = 100;
		}

		drawBars(b, false);

		// animPhase cycles through 0..15.
		if (++animPhase > 15)
		{
			animPhase = 0;
		}

		int x2 = 5;

		String title = getString(GameState.messageId);

		String body = title;

		// Text starts 10 px right of the icon and is wrapped to width 223. The box height reserves
		// one extra line beyond the text.
		int oy = iconImage2.getWidth() + 5 + 5;

		body = fitTextWidth(body, oy, 223);

		int nLines = countLines(body) + 1;
		int h = nLines * fontMetrics[2];

		if (animStep2 < 44)
		{
			scrollLine(255 - h + 22, h, 50);

			// animStep2 is held at 43 so the scroll stops at its final position.
			if (animStep2 >= 44)
			{
				animStep2 = 43;
			}
		}

		drawTextLine(body, oy, 262 - h + 20, 9, 1, 1, 0, -1);

		drawCursor(x2, 286 - cameraY2 - h + 15, 0);
	}

	private static void drawBars(int titleResId, boolean animLoadingBars)
	{
		graphics.setClip(0, 0, 240, 320);

		graphics.setColor(0);

		// The 24 px top bar and the bottom bar (26 px, or 24 when animLoadingBars) are skipped in
		// gameState 9.
		if (gameState != 9)
		{
			graphics.fillRect(0, 0, 240, 24);

			graphics.fillRect(0, 320 - (animLoadingBars ? 24 : 26), 240, animLoadingBars ? 24 : 26);
		}

		{
			if (titleResId != -1)
			{
				// Font 2 with alignment 12 (right | bottom) puts these titles flush right at x
				// 232. Other titles use alignment 9 (bottom) at x 8.
				if (titleResId == 99 || titleResId == 100 || titleResId == 219)
				{
					drawText(graphics, getString(titleResId), 232, 313, 2, 12, 0);
				} else
				{
					drawText(graphics, getString(titleResId), 8, 313, 2, 8 + 1, 0);
				}
			}

			if (titleResId == 100 || GameState.selectAvailable || (gameMode2 == 6 && (GameState.messageId == 413 || GameState.messageId == 402)))
			{
				drawText(graphics, getString(430), 8, 313, 2, 8 + 1, 0);

			}
		}
	}

	private static void drawMenuBar()
	{
		if (GameState.state == 11 || GameState.state == 16)
		{
			drawBars(-1, true);
		} else
		{
			if (GameState.state == 12)
			{
				drawBars(-1, false);
			}
		}
	}

	private static void drawProgressBar()
	{
		int fillEnd, noFillStart, rightWidth;
		int fillStart;

		int shift = 0;

		if (gameMode2 == 6)
		{
			shift = 10 * 2;
		}

		// The bar is shown only with a ready player unit, a non-empty range and no selected unit
		// outside mode 0.
		isPause = (((GameState.state == 0 && currentTrack != 99) || GameState.overlayActive) && (Unit.selected == null || Unit.selected.team.controller == 0) && (Unit.playerUnit != null && Unit.playerUnit.isReady()) && Unit.rangeStart != Unit.rangeEnd);

		if (gameMode2 == 6 && GameState.stageId != 11 && GameState.stageId != 29)
		{
			isPause = false;
		}

		if (isPause)
		{
			int lineThickness = audioPlayer.heights[2] - 2;

			achievementCount = 110;
			if (GameState.isExtended() && GameState.compactBar)
			{
				achievementCount -= 44;
			}

			// ww is the world span mapped onto the bar, and 1 guards the divisor. Example: range
			// 0..36864 with width 110 gives totalBarWidth 55 and x = itemCount - 27.
			int ww = Unit.rangeEnd - Unit.rangeStart;

			if (ww == 0)
			{
				ww = 1;
			}

			final int ACT_START = -9216;
			final int actualHpAreaWidth = 18432;

			int totalBarWidth = actualHpAreaWidth * achievementCount / ww;

			int x = itemCount + (ACT_START - Unit.rangeStart) * achievementCount / ww;

			if (GameState.isExtended() && GameState.compactBar)
			{
				x += 22;
			}

			// The visible window is clipped to itemCount..itemCount+110 and kept at least 2 px
			// wide.
			if (x + totalBarWidth <= itemCount + 110)
			{
				rightWidth = totalBarWidth;
			} else
			{
				rightWidth = itemCount + 110 - x;
			}

			fillStart = x;
			if (fillStart < itemCount)
			{
				rightWidth = fillStart + rightWidth - itemCount;
				fillStart = itemCount;
			}

			if (rightWidth < 2)
			{
				rightWidth = 2;
			}

			if (fillStart - itemCount > 110)
			{
				fillStart = 110 + itemCount;
			}

			graphics.setClip(itemCount, listStart - shift, audioPlayer.widths[2], audioPlayer.heights[2]);

			audioPlayer.drawModule(graphics, 2, itemCount, listStart - shift, 0);

			graphics.setClip(0, 0, 240, 320);

			graphics.setColor(0);

			// Black is painted left and right of the window, so only the window shows the module
			// drawn beneath.
			graphics.fillRect(itemCount + 1, listStart + 1 - shift, fillStart - itemCount - 1, lineThickness + 0);

			fillEnd = fillStart + rightWidth;
			noFillStart = fillEnd + 1;
			rightWidth = itemCount + audioPlayer.widths[2] - noFillStart;
			graphics.fillRect(fillEnd, listStart + 1 - shift, rightWidth, lineThickness + 0);

			rightWidth = audioPlayer.widths[4];
			audioPlayer.drawModule(graphics, 4, animFrame - (rightWidth + 1) / 2, listStart - shift, 0);

			if (!(Unit.phase == 3 || (Unit.playerUnit != null && Unit.playerUnit.action == 4)) || (GameState.state != 0 && GameState.subState != 10))
			{
				// The marker moves 9 px per frame and reverses at either end; isDialogDone holds
				// its direction.
				animFrame += (isDialogDone) ? 9 : -9;

				if (animFrame >= itemCount + 110)
				{
					animFrame = itemCount + 110;
					isDialogDone = false;
				} else if (animFrame <= itemCount)
				{
					animFrame = itemCount;
					isDialogDone = true;
				}
			}
		} else
		{
			if (GameState.state == 0)
			{
				isDialogDone = true;
				// When hidden in state 0, the marker is parked mid-bar (itemCount + 55), moving
				// right.
				animFrame = itemCount + 110 / 2;
			}
		}
	}

	private static void drawOptionsMenu()
	{
		final int MENU_MARGIN = 4;

		if (GameState.overlayDepth != 0)
		{
			return;
		}

		// Holds up to four string ids.
		int[] l = { 0, 0, 0, 0 };
		int cnt = 0;

		switch (GameState.subState)
		{
			case 5:
			{
				if (GameState.isExtended())
				{
					l[cnt++] = 286;
					l[cnt++] = 287;
					l[cnt++] = 288;
					l[cnt++] = 289;
				}
			}
			break;

			case 6:
			{
				l[cnt++] = 296;
				l[cnt++] = 297;

				if (GameState.isExtended())
				{
					l[cnt++] = 291;
				} else
				{
					if (GameState.pendingMessage != -1)
					{
						// A pending message is shown once and then cleared.
						drawBars(GameState.config.messageIds[GameState.pendingMessage], true);
						GameState.pendingMessage = -1;
					}
				}
			}
			break;

			case 9:
			{
				l[cnt++] = 292;
				l[cnt++] = 290;
			}
			break;
		}

		if (cnt > 0)
		{
			// Lines are 14 px apart, and the last item sits at y 262. Example: cnt 2 puts the
			// header at 234 and the items at 248 and 262.
			drawText(graphics, getString(248), MENU_MARGIN, 276 - (cnt + 1) * 14, 2, 1, 0);

			for (int i = 0; i < cnt; i++)
			{
				drawText(graphics, getString(l[i]), MENU_MARGIN, 276 + (i - cnt) * 14, 2, 1, 0);
			}
		}
	}

	private static void drawPendingCursor()
	{
		if (cursorDirty)
		{
			GameObject.cursorObject.screenX = bestScore2;
			GameObject.cursorObject.screenY = currentScore;

			GameObject.cursorObject.draw(graphics, cameraX, cameraY);
			GameObject.cursorObject.update();

			cursorDirty = false;
		}
	}

	/**
	 * maxChars must be at least 1. A longer string is cut to maxChars characters ending in '.':
	 * ("Hello", 3) gives "He.".
	 */
	private static String truncateText(String s, int maxChars)
	{
		if (s.length() <= maxChars)
		{
			return s;
		}

		return s.substring(0, maxChars - 1) + ".";
	}

	/**
	 * len is the end index, not a count. Alignment bits: 4 right, 2 horizontal centre, 8 bottom,
	 * 0x10 vertical centre. Returns the measured width, not the distance drawn.
	 */
	private static int drawTextAligned(Graphics g, String text, int offset, int len, int x, int y, int alignment, int fontId, int color)
	{
		if (fontId == 0)
			color = 0;

		SpriteSheet font = SpriteSheet.sheets[17 + fontId];

		int currentFontBaseRowIndex = 0;
		int totalStringWidth = 0;

		g.setClip(0, 0, 240, 320);

		font.palette = color;

		int fontHeight = fontMetrics[fontId];

		totalStringWidth = measureText(text, fontId);

		fontCounter = totalStringWidth;

		if ((alignment & 4) != 0)
		{
			x -= totalStringWidth;
		} else if ((alignment & 2) != 0)
		{
			x -= totalStringWidth >> 1;
		}

		if ((alignment & 8) != 0)
		{
			y -= fontHeight;
		} else if ((alignment & 0x10) != 0)
		{
			y -= (fontMetrics[fontId] - fontHeights[fontId]) >> 1;
		}

		for (int i = offset; i < len; i++)
		{
			char ch = text.charAt(i);

			// '~' and '$' draw icons and '|' draws a marker; none of them move x.
			if (ch == '~' || ch == '$' || ch == '|')
			{
				g.setClip(0, 0, 240, 320);

				if (ch == '|')
				{
					if (!clipEnabled || (x - 3 > clipLeft && x - 3 + 6 < clipRight))
					{
						drawMarker(x - 2, y + 2, 0xffa400, 0xff7100);
					}
				} else
				{
					boolean t = (ch == '~');

					GameObject.hud.sprite.drawFrame(g, t ? 13 : 33, 0, x + 2 + (t ? 0 : 3), y + (t ? 9 : 2), 0, 0, 0);
				}
			} else
			{
				int f = charToGlyphIndex(ch);

				// A character with no glyph advances 4 px plus the font spacing.
				if (f == -1)
				{
					x += 4 + charSpacing[fontId];
				} else
				{
					int characterWidth = getGlyphWidth(font, f) + charSpacing[fontId];

					if (clipEnabled)
					{
						if (x <= clipLeft || (x + characterWidth >= clipRight))
						{
							x += characterWidth;

							continue;
						}
					}

					// Glyphs not fully on the 240x320 screen, or touching the clip band edges, are
					// skipped, but x still advances, so later glyphs keep their place.
					if ((x + characterWidth < 240) && x > 0 && y > 0 && (y + fontHeight < 320) && x > 0)
					{
						font.drawGlyph(g, f, x, y, 0, 0, 0);
					}

					x += characterWidth;
				}
			}
		}

		return fontCounter;
	}

	/**
	 * Letters and digits map through their base offsets. Anything else uses its position in the
	 * map string, or -1 if absent.
	 */
	private static int charToGlyphIndex(char c)
	{
		int f = 0;

		if (c >= 'A' && c <= 'Z')
		{
			f = firstUpperIndex + (c - 'A');
		} else if (c >= 'a' && c <= 'z')
		{
			f = upperCaseEnd + (c - 'a');
		} else if (c >= '0' && c <= '9')
		{
			f = firstDigitIndex + (c - '0');
		} else
		{
			final String fontCharMapBase = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789" +
			",.;:!?+-/>\"'%#*=\u00A9@\u00C0\u00C1\u00C2\u00C3\u00C4\u00C5\u00C6\u00C7\u00C8\u00C9" +
			"\u00CA\u00CB\u00CC\u00CD\u00CE\u00CF\u00D1\u00D2\u00D3\u00D4\u00D5\u00D6\u00D9\u00DA\u00DB\u00DC" +
			"\u00E0\u00E1\u00E2\u00E3\u00E4\u00E6\u00E7\u00E8\u00E9\u00EA\u00EB\u00EC\u00ED\u00EE\u00EF\u00F1" +
			"\u00F2\u00F3\u00F4\u00F5\u00F6\u00F9\u00FA\u00FB\u00FC\u00A1\u00bf\u00df" +
			"\u06ff\u011e\u0130\u015e\u011f\u0131\u015f" +
			"\u0104\u0106\u0118\u0141\u0143\u015a\u0179\u017b\u0105\u0107\u0119\u0142\u0144\u015b\u017a\u017c" +
			"\u010C\u010E\u011A\u0147\u0158\u0160\u0164\u016E\u00DD\u017D" +
			"\u010D\u010F\u011B\u0148\u0159\u0161\u0165\u016F\u00FD\u017E" +
			"&";

			f = fontCharMapBase.indexOf(c);
		}

		return f;
	}

	/**
	 * Sums each glyph width plus spacing, then removes the trailing spacing, so empty text returns
	 * -charSpacing.
	 */
	private static int measureText(String text, int fontId)
	{
		int w = 0;

		final int len = text.length();

		SpriteSheet font = SpriteSheet.sheets[17 + fontId];

		int f = -1;
		char ch;

		for (int i = 0; i < len; i++)
		{
			ch = text.charAt(i);

			if ((f = charToGlyphIndex(ch)) == -1)
			{
				w += 4 + charSpacing[fontId];
			} else
			{
				w += getGlyphWidth(font, f) + charSpacing[fontId];
			}
		}

		w -= charSpacing[fontId];

		return w;
	}

	/**
	 * rects holds four entries per glyph, and the third is the width: glyph 5 reads rects[22].
	 */
	private static int getGlyphWidth(SpriteSheet font, int glyphIndex)
	{
		int w = font.rects[(glyphIndex << 2) + 2];

		return w;
	}

	/**
	 * Рисует панель сведений о текущем режиме, пока не истечёт счётчик показа.
	 */
	private static void drawStatsPanel()
	{
		int fc = 0;

		GameObject mSpr = GameObject.statsObject;

		// The animation is chosen once per show, and the panel then stays up for 100 calls.
		if (!isLoaded)
		{
			mSpr.setAnimation(gameMode + 1, true);

			isLoaded = true;

			activeLevel = 100;
		}

		if (activeLevel-- > 0)
		{
			if (mSpr.animation == 0)
			{
				{
					SpriteSheet.sheets[14].drawFrame(graphics, mSpr.animation, mSpr.frameIndex, 63, 24, 0, 0);

					drawText(graphics, getString(126 + cardIndex), 152, 39, 1, 18, 0);
				}
			} else
			{
				drawText(graphics, getString(126 + cardIndex), 1, 278, 2, 17, 0);

				SpriteSheet.sheets[14].drawFrame(graphics, mSpr.animation, mSpr.frameIndex, 85, 267, 0, 0);

				drawText(graphics, getString(141 + gameMode), 115, 278, 2, 17, 0);

				drawText(graphics, "" + coinCount, 180, 278, 2, 17, 0);

				drawText(graphics, "" + bottomEdge + " C", 236, 278, 2, 20, 0);

				graphics.setColor(0xFF);

				graphics.fillRoundRect(224, 272, 5, 5, 3, 3);

				graphics.setColor(0xFFFFFF);

				graphics.drawRoundRect(225, 273, 3, 3, 2, 2);
			}
		}
	}

	/**
	 * Returns false only in gameState 4 during state 0, subState 11, or state 1 subState 0 up to
	 * loadStep 14. Recording runs only then.
	 */
	private static boolean isActiveFrame()
	{
		if (gameState == 4)
		{
			if ((GameState.state == 0 || GameState.subState == 11) || (GameState.state == 1 && GameState.subState == 0 && GameState.phaseTimer <= 14))
			{
				return false;
			}
		}

		return true;
	}

	private static void beginCommandRecord()
	{
		if (isActiveFrame())
		{
			return;
		}

		// Slots 0..2 are the header: slot 0 gets the length at the end, and slots 1 and 2 hold the
		// camera position cut to a short.
		commandLength = 3;
		commandBuffer[1] = (short) cameraX;
		commandBuffer[2] = (short) cameraY;
	}

	/**
	 * @param sheetIndex SpriteSheet index
	 * @param x          X position
	 * @param y          Y position
	 * @param flipH      Flip horizontal
	 * @param flipV      Flip vertical
	 * @param sheet      Frame index
	 * @param pal        Palette index
	 */
	public static void recordCommand(int sheetIndex, int x, int y, boolean flipH, boolean flipV, int sheet, int pal)
	{
		if (isActiveFrame())
		{
			return;
		}

		// Four shorts per command. pal must fit 0..255, and x and y must fit 15 bits because the
		// low bit carries the flip flag.
		commandBuffer[commandLength++] = (short) (((sheetIndex) << 8) + (pal));
		commandBuffer[commandLength++] = (short) (((x) << 1) + (flipH ? 1 : 0));
		commandBuffer[commandLength++] = (short) (((y) << 1) + (flipV ? 1 : 0));
		commandBuffer[commandLength++] = (short) (sheet);
	}

	private static void endCommandRecord()
	{
		if (isActiveFrame())
		{
			return;
		}

		// The frame length is written at both ends of a record, so replay can step forward from
		// the head or back from the tail.
		int CommandBuffer_Read;

		if (centerX >= gridMargin && isHinting)
		{
			CommandBuffer_Read = centerX - gridMargin;
		} else
		{
			CommandBuffer_Read = 2580 - gridMargin + centerX;
		}

		// Reserves the trailing length slot.
		commandLength++;
		// Drops the oldest records, advancing centerX by each head length, until the free space is
		// larger than the new record. The write position thus never reaches the oldest record
		// exactly.
		while (CommandBuffer_Read <= commandLength)
		{
			CommandBuffer_Read += commandRing[centerX];
			centerX += commandRing[centerX];

			if (centerX >= 2580)
			{
				centerX -= 2580;
			}
		}

		commandBuffer[0] = (short) commandLength;
		commandBuffer[commandLength - 1] = (short) commandLength;

		// Wrapped write. Example: gridMargin 2570 with length 23 puts 10 shorts at the end and 13
		// at the start, leaving gridMargin 13.
		if (gridMargin + commandLength < 2580)
		{
			System.arraycopy(commandBuffer, 0, commandRing, gridMargin, commandLength);
			gridMargin += commandLength;
		} else
		{
			final int cb_length_supp = 2580 - gridMargin;

			System.arraycopy(commandBuffer, 0, commandRing, gridMargin, cb_length_supp);
			System.arraycopy(commandBuffer, cb_length_supp, commandRing, 0, commandLength - cb_length_supp);

			gridMargin = commandLength - cb_length_supp;
		}

		// The ring now holds at least one record, so later free-space checks use the centerX >=
		// gridMargin case.
		isHinting = true;
	}

	/**
	 * Воспроизводит один записанный кадр команд отрисовки.
	 * Клавиша 4 переходит к следующей записи, клавиша 64 — к предыдущей.
	 *
	 * @return true, если воспроизведение достигло конца записи; иначе false
	 */
	private static boolean replayCommands()
	{
		try
		{
			// In auto-play each frame is held for 80 ms by a busy wait.
			if (cursorBlinkOn)
			{
				final long delta = 80;

				final long timeout = System.currentTimeMillis() + delta;

				while (System.currentTimeMillis() < timeout)
				{
				}
			}

			if (!cursorBlinkOn && (isKeyPressed(4) || isKeyHeld(4)) || cursorBlinkOn)
			{
				// Reaching the write position ends playback and stops auto-play.
				if (gridStride == gridMargin)
				{
					cursorBlinkOn = false;

					return true;
				}

				commandLength = commandRing[gridStride];
				// energy counts forward steps, which bounds how far back playback may go.
				energy++;

				if (gridStride + commandLength < 2580)
				{
					System.arraycopy(commandRing, gridStride, commandBuffer, 0, commandLength);
				} else
				{
					final int cBufLengthSupp = 2580 - gridStride;

					System.arraycopy(commandRing, gridStride, commandBuffer, 0, cBufLengthSupp);
					System.arraycopy(commandRing, 0, commandBuffer, cBufLengthSupp, commandLength - cBufLengthSupp);
				}

				gridStride += commandLength;

				if (gridStride >= 2580)
				{
					gridStride -= 2580;
				}
			} else if (!cursorBlinkOn && (isKeyPressed(64) || isKeyHeld(64)))
			{
				// Backward steps stop at the oldest record.
				if (gridStride == centerX)
				{
					return false;
				} else if (energy <= 0)
				{
					return false;
				}

				energy--;

				int prevIndex;

				if ((prevIndex = gridStride - 1) < 0)
				{
					prevIndex += 2580;
				}

				// Reads the length from the previous record's tail slot.
				commandLength = commandRing[prevIndex];

				if (gridStride - commandLength >= 0)
				{
					System.arraycopy(commandRing, gridStride - commandLength, commandBuffer, 0, commandLength);
				} else
				{
					System.arraycopy(commandRing, 0, commandBuffer, 0 + (commandLength - gridStride), gridStride);

					System.arraycopy(commandRing, 2580 - (commandLength - gridStride), commandBuffer, 0, commandLength - gridStride);
				}

				gridStride -= commandLength;

				if (gridStride < 0)
				{
					gridStride += 2580;
				}
			}

			drawMapAt(commandBuffer[1], commandBuffer[2]);

			// Stops before the trailing length slot.
			for (int i = 3; i < (commandLength - 1); i += 4)
			{
				int sheetIndex = commandBuffer[i] >> 8;
				int pal = commandBuffer[i] & 0xFF;
				int x = commandBuffer[i + 1] >> 1;
				int y = commandBuffer[i + 2] >> 1;

				boolean flipH = (commandBuffer[i + 1] & 1) == 1;
				boolean flipV = (commandBuffer[i + 2] & 1) == 1;

				short pat = commandBuffer[i + 3];

				SpriteSheet.sheets[sheetIndex].drawFlipped(graphics, x, y, flipH, flipV, pat, pal);
			}
		}
		catch (Exception e)
		{
		}

		return false;
	}

	private static void renderCommands()
	{
		drawMapAt(commandBuffer[1], commandBuffer[2]);

		for (int i = 3; i < (commandLength - 1); i += 4)
		{
			int sheetIndex = commandBuffer[i] >> 8;
			int pal = commandBuffer[i] & 0xFF;
			int x = commandBuffer[i + 1] >> 1;
			int y = commandBuffer[i + 2] >> 1;

			boolean flipH = (commandBuffer[i + 1] & 1) == 1;
			boolean flipV = (commandBuffer[i + 2] & 1) == 1;

			short pat = commandBuffer[i + 3];

			SpriteSheet.sheets[sheetIndex].drawFlipped(graphics, x, y, flipH, flipV, pat, pal);
		}
	}

	public static void resetInputState()
	{
		centerY = 0;
		bitmapIndex = 0;
		actionMask = 0;
		frameCounter2 = 0;
		gemCount = 0;
		bulletCount2 = 0;
		emptyKeyState = 0;

		// Clears the key queue and all edge states.
		for (int i = 0; i < 6; i++)
		{
			bonusScores[i] = 0;
			bonusTimes[i] = 0L;
		}

		bonusLevel2 = 0;
		bonusKind = 0;
	}

	private static boolean queueKeyState(int keyCode)
	{
		// One slot is kept free to tell full from empty, so the queue holds at most 5 states. A
		// state is dropped, returning false, when the queue is full.
		if ((bonusKind + 1) % 6 == bonusLevel2)
		{
			return false;
		}

		bonusScores[bonusKind] = keyCode;
		bonusKind = (byte) ((bonusKind + 1) % 6);

		return true;
	}

	private static int popKeyState()
	{
		// An empty queue repeats emptyKeyState.
		if (bonusKind == bonusLevel2)
		{
			return emptyKeyState;
		}

		int nKey = bonusScores[bonusLevel2];

		bonusLevel2 = (byte) ((bonusLevel2 + 1) % 6);

		return nKey;
	}

	/**
	 * Берёт следующее состояние клавиш из очереди и вычисляет нажатия,
	 * отпускания и двойные нажатия.
	 */
	private static void updateKeyEdges()
	{
		int keys_cur = popKeyState();

		// bitmapIndex gets the newly pressed bits and actionMask the released ones.
		bitmapIndex = ~centerY & keys_cur;
		actionMask = centerY & ~keys_cur;
		centerY = keys_cur;

		bulletCount2++;

		if (bitmapIndex != 0)
		{
			// A double press is the same key pressed again within 5 frames, or within 10 for key
			// 256. Clearing gemCount keeps a third press from counting again.
			if (gemCount != 0 && (bitmapIndex == 256 && (bulletCount2 < 10) || (bulletCount2 < 5)) && gemCount == bitmapIndex)
			{
				frameCounter2 = gemCount = bitmapIndex;

				gemCount = 0;
			} else
			{
				frameCounter2 = 0;
				bulletCount2 = 0;
				gemCount = bitmapIndex;
			}
		} else
		{
			// The double-press bits last a single frame.
			if (frameCounter2 != 0)
			{
				frameCounter2 = 0;
			}
		}
	}

	/**
	 * Проверяет, удерживается ли клавиша.
	 */
	public static boolean isKeyHeld(int key)
	{
		// On screen 50 in gameState 2, keys 1, 4, 0x10 and 0x40 also match their alias bits
		// 0x4000..0x20000.
		if (gameState == 2 && screenId == 50)
		{
			if ((key & 1) != 0)
				key |= 0x00004000;

			if ((key & 4) != 0)
				key |= 0x00008000;

			if ((key & 0x10) != 0)
				key |= 0x00010000;

			if ((key & 0x40) != 0)
				key |= 0x00020000;
		}

		return ((centerY & key) != 0);
	}

	/**
	 * Проверяет, нажата ли в этом кадре какая-либо клавиша.
	 */
	public static boolean hasAnyKeyPressed()
	{
		return (bitmapIndex != 0);
	}

	/**
	 * Проверяет двойное нажатие клавиши.
	 */
	public static boolean isKeyRepeating(int key)
	{
		return ((frameCounter2 & key) != 0);
	}

	/**
	 * Проверяет, нажата ли клавиша.
	 */
	public static boolean isKeyPressed(int key)
	{
		// The same aliases apply everywhere except gameState 4 in state 0.
		if (!(gameState == 4 && GameState.state == 0))
		{
			if ((key & 1) != 0)
			{
				key |= 0x00004000;
			}
			
			if ((key & 4) != 0)
				key |= 0x00008000;
			if ((key & 0x10) != 0)
				key |= 0x00010000;
			if ((key & 0x40) != 0)
				key |= 0x00020000;
			
		}

		// In gameState 2 a press that includes a 0x2100 bit plays track 3, except on screens 120
		// and 105.
		if (gameState == 2 && (bitmapIndex & key) != 0 && ((bitmapIndex & 0x2100) != 0 && screenId != 120 && !(gameState == 2 && screenId == 105)))
		{
			playTrack(3);
		}

		if (((bitmapIndex & key) != 0))
		{
			return true;
		}

		return false;
	}
    public static int startupFrames = 0;


    private static long[] keyTimestamps;

    private static final int centerX2 = 120;


    // Rendering state
    public static int playerShadowColor;
    private static boolean blinkState;

    public static byte[] payload;
    private static int cellCount;

    public static int[] cellCounts2;

    private static String[] longNames;

    public static String[] hintTexts;

    private static byte[][] cellScores;

    /** True if the given key action is set in the action mask; numeric keys also count as arrows unless in state 4 with control mode 0. */
    public static boolean isActionSet(int action) {
        // Numeric 2, 6, 8 and 4 (bits 1, 4, 16, 64) also accept the up, right, down and left arrow
        // bits.
        if (gameState != 4 || GameState.state != 0) {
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
            if (Unit.heldDirection != -1 && (emptyKeyState & 245760) == 0) {
                Unit.heldDirection = -1;
            }
            queueKeyState(emptyKeyState);
            // The timestamp is stored under the pressed key's highest bit, so keyTimestamps needs
            // at least 18 entries (bit 17).
            int mask = log2Floor(keyToMask(keyCode));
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
            Unit player = GameState.teamB.units[i];
            GameObject entity = player;
            if (player.status == 0 && entity != null) {
                // Positions are 8.8 fixed point, shrunk 12x about the pitch centre (centreX2,
                // 281). The -1 centres the 2x2 dot.
                int px = centerX2 + (entity.worldX >> 8) / 12 - 1;
                int py = 281 + (entity.worldY >> 8) / 12 - 1;
                graphics.setColor(playerShadowColor);
                graphics.drawRect(px - 1, py - 1, 3, 3);
                graphics.setColor(bonusLevel);
                graphics.fillRect(px, py, 2, 2);
            }
        }

        for (int i = 0; i < 11; i++) {
            Unit player = GameState.teamA.units[i];
            GameObject entity = player;
            if (player.status == 0 && entity != null) {
                int px = centerX2 + (entity.worldX >> 8) / 12 - 1;
                int py = 281 + (entity.worldY >> 8) / 12 - 1;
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
        GameObject focus = GameObject.ball;
        int px = centerX2 + (focus.worldX >> 8) / 12 - 1;
        int py = 281 + (focus.worldY >> 8) / 12 - 1;
        graphics.fillRect(px, py, 4, 4);
        graphics.setColor(0xC95102);
        graphics.drawRect(px - 1, py - 1, 5, 5);

        if (GameState.target != null) {
            if (blinkState) {
                graphics.setColor(0x4492EE);
            } else {
                graphics.setColor(0x4476EE);
            }
            px = centerX2 + (GameState.target.worldX >> 8) / 12 - 1;
            py = 281 + (GameState.target.worldY >> 8) / 12 - 1;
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
            DataInputStream in = new DataInputStream(GameCanvas.class.getResourceAsStream("/f7"));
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
        recordCount++;
        Unit sender;
        if (currentTrack == 99) sender = GameState.penaltyTaker;
        else if (Unit.scorer != null) sender = Unit.scorer;
        else if (Unit.lastTouch != null && Unit.lastTouch.slot == 0 && Unit.previousTouch != null && Unit.previousTouch.team.side == opcode) sender = Unit.previousTouch;
        else sender = Unit.lastTouch;
        // One 6-byte record per goal, indexed by total goals - 1, so this must run after the goal
        // is counted. Records past 100 are dropped, though cellCount still grows.
        int num = GameState.teamA.score + GameState.teamB.score - 1;
        if (num >= 100) return;

        messageBytes[num * 6] = (byte) opcode;
        messageBytes[num * 6 + 2] = (byte) sender.team.side;

        if (currentTrack == 3 || currentTrack == 4) messageBytes[num * 6 + 3] = (byte) (bulletCount + 90);
        else if (currentTrack == 99) {
            if (challengeMode) messageBytes[num * 6 + 3] = (byte) -2;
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
                if (hintTexts[sender.slot] == menuLabels[0][i]) messageBytes[num * 6 + 1] = cardData[0 + i * 13 + 8];
                if (Unit.assistant != null && hintTexts[Unit.assistant.slot] == menuLabels[0][i]) {
                    if (Unit.assistant != sender) messageBytes[num * 6 + 5] = cardData[0 + i * 13 + 8];
                }
            }
        } else {
            messageBytes[num * 6 + 1] = (byte) sender.slot;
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
        if (longNames == null) longNames = new String[teamCount];
        for (int i = 0; i < teamCount; i++) {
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
        for (int i = 0; i < teamCount; i++) cellScores[i][0] = dataBlock[cellNumbers[i]];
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

        if (slotIdx == 0) { formationIndex = dataBlock[offset++]; GameState.teamA.setTactic(formationIndex); }
        else { enemyCount = dataBlock[offset++]; GameState.teamB.setTactic(enemyCount); }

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

            if (j == 0) Kits.build(2 + slotIdx, 6, 6, 6, 6, backColor, frontColor, pattern == 1, coinCount2 == 1, teamId == 0 ? b8 : b9, effectIdx);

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
    public static int menuItemH;
    public static int lastEvent;
    private static byte[] enemyHealth;
    private static short[] ammoCounts;
    private static short[] histogramB;
    private static short[] histogramC;
    private static int currentTile;
    private static int moveCount;
    private static boolean swapMode;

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
     * Reads the resource until it ends or the buffer is full and returns the bytes read, or -1
     * when anything fails, including a missing resource.
     */
    public static int readResource(String path, byte[] buffer) {
        int result = -1;
        InputStream listener = null;

        try {
            listener = GameCanvas.class.getResourceAsStream(path);
            result = 0;
            for (int n; result < buffer.length && (n = listener.read(buffer, result, buffer.length - result)) > 0; result += n) {
            }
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
        SoundEngine.requestStop();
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
                choiceTable[moveCount * 4 + 2] = (byte) GameState.teamA.score;
                choiceTable[moveCount * 4 + 3] = (byte) GameState.teamB.score;
                adjustA += GameState.teamA.score - GameState.teamB.score;
            } else {
                choiceTable[moveCount * 4 + 3] = (byte) GameState.teamA.score;
                choiceTable[moveCount * 4 + 2] = (byte) GameState.teamB.score;
                adjustA += GameState.teamB.score - GameState.teamA.score;
            }

            // The running difference is kept with its high byte in byte 5 and its low byte in byte
            // 6; for example -3 is stored as 0xFF then 0xFD.
            cellScores[cellA][5] = (byte) ((adjustA & '\uff00') >> 8);
            cellScores[cellA][6] = (byte) (adjustA & 255);
            cellScores[cellA][7] += cellA == currentTile ? randomFlag : savedColorPen;
            int adjustB = readShort(cellScores[cellB], 5);
            if (cellA == currentTile) {
                adjustB += GameState.teamB.score - GameState.teamA.score;
            } else {
                adjustB += GameState.teamA.score - GameState.teamB.score;
            }

            cellScores[cellB][5] = (byte) ((adjustB & '\uff00') >> 8);
            cellScores[cellB][6] = (byte) (adjustB & 255);
            cellScores[cellB][7] += cellA == currentTile ? savedColorPen : randomFlag;
            ++moveCount;
            // In variant 2 from round 3 on with firstMoveDone, the winner comes from the sign of
            // cellA's total difference, not from this match.
            if (variant == 2 && choiceCount >= 3 && firstMoveDone) {
                return (byte) (readShort(cellScores[cellA], 5) >= 0 ? 3 : 1);
            }
            // The player's match takes its result from lastResult. 4 - lastResult swaps 3 and 1
            // and keeps 2, giving the same outcome seen from cellA when the player is cellB.
            return (byte) (cellA == currentTile ? lastResult : 4 - lastResult);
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
            for (int j = 0; j < teamCount / 4; ++j) {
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
                for (int i = 0; i < teamCount / 4; ++i) {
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

                    // The two 16-byte halves of enemyHealth alternate with groupVariant. Group i
                    // puts its winner at 2i and its runner-up at 2i+1.
                    enemyHealth[groupVariant % 2 * 16 + i * 2] = (byte) (order[0] + i * 4);
                    enemyHealth[groupVariant % 2 * 16 + i * 2 + 1] = (byte) (order[1] + i * 4);
                }

                // With boardSize 32 this swaps slots 1 and 8, 3 and 10, 5 and 12, and 7 and 14 of
                // the current half.
                for (int i = 0; i < teamCount / 8; ++i) {
                    byte tmp = enemyHealth[groupVariant % 2 * 16 + i * 2 + 1];
                    enemyHealth[groupVariant % 2 * 16 + i * 2 + 1] = enemyHealth[groupVariant % 2 * 16 + i * 2 + teamCount / 4];
                    enemyHealth[groupVariant % 2 * 16 + i * 2 + teamCount / 4] = (byte) tmp;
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
            for (int j = 0; j < teamCount >> 2; ++j) {
                choiceTable[moveCount * 4] = (byte) (j * 4);
                choiceTable[moveCount * 4 + 1] = (byte) (j * 4 + choiceCount + 1);
                ++moveCount;
                choiceTable[moveCount * 4] = (byte) (j * 4 + (4 - choiceCount) / 2);
                choiceTable[moveCount * 4 + 1] = (byte) (j * 4 + 3 - choiceCount / 2);
                ++moveCount;
            }

            for (int j = 0; j < teamCount >> 1; ++j) {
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
        if (firstPickSet) {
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
            for (int i = 0; i < teamCount; ++i) {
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

                    // Counts usable entries in columns startCol to colLimit over all four rows.
                    for (int column = startCol; column <= colLimit; ++column) {
                        for (int row = 0; row < 4; ++row) {
                            if (boardGrid[row][column] != -1 && !isFlagSet(boardGrid[row][column])) {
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
                            if (cellNumbers[j] != candidate && candidate != -1 && !isFlagSet(candidate)) {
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
        freeSlots = teamCount;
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
    static public byte[][] this_board;
    private static short[] ENCRYPT_PATTERNS;
    static public byte byte_flag;
    static private int newBoard[];
    static public int player;
    static public int boardState2;
    private static byte[] boardState;
    static public int SCREEN_1;
    static public int _index_1;
    static private byte[] bracketSlots;
    static public short[] bracketOffsets;
    static private short[][][] globalTable;
    static private short[] _pattern_C;
    static private short[] _pattern_B;
    static private short[] _pattern_2;
    static private int fruitCount;
    static private int SCREEN_4;
    static private int SCREEN_CURSOR2;
    static private int fieldSize;
    static private int viewMode;
    static private int Previous_SCREEN;
    static private boolean preselect;
    public static RecordStore saveStore;
    private static byte[][] pairingTable;
    private static byte[] indexTable;

    // Builds the three ranking lists (score, value and id packed per entry) and sorts each in descending order.
    private static void buildCellTable() {
        int _pattern_C1 = 0, _pattern_C2 = 0, _pattern_D1;
        if (variant <= 2) _pattern_C1 = teamCount;
        else _pattern_C1 = (teamCount >> 1);
        if (variant <= 2) _pattern_C2 = 0;
        else _pattern_C2 = (teamCount >> 1);
        int __state = currentTile;
        // _pattern_C2 is zero when Previous_SCREEN is at most 2, so __state stays the raw cursor
        // and the group counts as shown. Otherwise the cursor is split into a group and a slot
        // within that group.
        if (_pattern_C2 != 0) {
            __state = currentTile % _pattern_C2;
            if (menuIndex != (currentTile / _pattern_C2)) _pattern_D1 = 0;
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
                    globalTable[0][i][0] = (short) ((cellScores[menuIndex * _pattern_C2 +
                            (i >> 1)][7] / 3 + cellScores[menuIndex * _pattern_C2 + (i >> 1)][7] % 3));
                    globalTable[0][i][1] = 10;
                } else {
                    globalTable[0][i][0] = (short) ((cellScores[menuIndex * _pattern_C2 +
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
                    globalTable[0][i][0] = (short) ((cellScores[menuIndex * _pattern_C2 +
                            ((i + 2) >> 1)][7] / 3 + ((cellScores[menuIndex * _pattern_C2 + ((i + 2) >> 1)][7] % 3))));
                    globalTable[0][i][1] = 10;
                } else {
                    globalTable[0][i][0] = (short) ((cellScores[menuIndex * _pattern_C2 +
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
                    // Reads table 0 before it is sorted, where from the player's slot on row
                    // i << 1 already holds slot i + 1's even row. Its score is halved and rounded
                    // up, so 5 becomes 3.
                    globalTable[1][i][0] = (short) ((globalTable[0][i << 1][0] / 2 + globalTable[0][i << 1][0] % 2));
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
        int iNb_State1_Block = variant <= 2 ? teamCount : (teamCount >> 1);
        int iNb_State2_Block = variant <= 2 ? 0 : (teamCount >> 1);
        drawPanel(17, 41, 210, 218);

        GameObject.hud.sprite.drawFrame(graphics, 0x36, 0, 0, 0x1F, 0, 0);

        if (highlightSlot > 0 && highlightSlot < 6)
            temp = 11;
        else if (highlightSlot <= 0)
            temp = 6;
        else
            temp = 5;
        drawSpriteFlat(120, 156, 85, temp);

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
            // SCREEN_4 picks table 0 to 2. Eight rows are read from highlightSlot, so highlightSlot + 8
            // must not exceed that table's length.
            int menuCols = ((globalTable[SCREEN_4 - 1][i + highlightSlot][1] & 0xFF00) >> 8);

            // The player's row blinks: its icon and label are drawn only for the first 5 of every
            // 10 values of blinkCounter2.
            if (menuIndex * iNb_State1_Block + menuCols != currentTile || blinkCounter2 % 10 < 5) {
                drawButtonIcon(graphics, cellNumbers[menuIndex * iNb_State2_Block + menuCols],
                        30, 75 + i * 21);
                drawText(graphics, cellLabels[cellNumbers[menuIndex *
                        iNb_State2_Block + menuCols]], 56, 78 + i * 21, 2, 1, 0);
            }
            drawText(graphics, "" + (i + 1 + highlightSlot), 85, _pattern_D1 - 2, 2, 2, 0);

            byte byte_step = cellNumbers[menuIndex * iNb_State2_Block + menuCols];
            int _state2 = (globalTable[SCREEN_4 - 1][i + highlightSlot][1] & 0xFF);
            drawText(graphics, "" + readItemName(byte_step, _state2), 142, _pattern_D1 - 2, 2, 2, 0);

            String sAux = String.valueOf(globalTable[SCREEN_4 - 1][i + highlightSlot][0]);
            // Table 3 values are hundredths, so 805 shows as "8.05" and 850 as "8.50". A zero is
            // padded when the remainder is below 10.
            if (SCREEN_4 == 0x03) {
                _pattern_C1 = (globalTable[SCREEN_4 - 1][i + highlightSlot][0] % 100);
                sAux = String.valueOf(new StringBuffer().append((globalTable[SCREEN_4 - 1][i + highlightSlot][0] / 100)).append(".").append(_pattern_C1 / 10 == 0 ? "0" : "").append(_pattern_C1));
            }
            drawText(graphics, sAux, 204, _pattern_D1 - 2, 2, 2, 0);

        }
    }

    private static void drawSortedEntries() {
        // Four rows for viewMode 1, otherwise half of fieldSize. The same size is the stride
        // between groups in cellScores.
        int size = ((competitionMode == 1) ? 4 : (teamCount >> 1));
        byte[] order = new byte[size];
        for (int i = 0; i < size; i++) {
            order[i] = (byte) i;
        }
        byte[] key = new byte[size];
        short[] score = new short[size];

        for (int i = 0; i < size; i++) {
            key[i] = cellScores[menuIndex * size + i][1];
            score[i] = readShort(cellScores[menuIndex * size + i], 5);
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
        if (choiceCount > 0) hintKey = 299;
        idx = GameObject.hud.sprite.frameCount(16);

        GameObject.hud.sprite.drawFrame(graphics, 16, animFrame3 % idx, 4, 196, 0, 0);
        GameObject.hud.sprite.drawFrame(graphics, 13, 0, 58, 198, 0, 0);
        // 65 + menuIndex gives the group letter, so group 0 shows 'A'.
        drawText(graphics, new StringBuffer().append(getString((variant > 2) ? 29 : 203)).append(" ").append((char) (65 + menuIndex)).toString(), 120, (size == 4) ? 84 : 51, 2, 2, 0);
        drawSprite(120, (size == 4) ? 83 : 48, 57, 1, 1);

        graphics.setColor(0);
        for (int i3 = 0; i3 < 6; i3++) {
            drawText(graphics, getString(197 + i3), 98 + i3 * 24, 69 + ((size == 4) ? 32 : 0), 2, 2, 0);
        }
        // On entering this view, scrolls to the player's row, then clamps so four rows still fit.
        // With size 8, highlightSlot is at most 4.
        if (competitionMode == 2 && blinkCounter2 == 1) {
            for (int i2 = 0; i2 < size; i2++) {
                if (currentTile == menuIndex * size + order[i2]) {
                    highlightSlot = i2;
                    break;
                }
            }
            if (highlightSlot > size - 4) highlightSlot = size - 4;
        }
        for (int i = 0; i < 4; i++) {
            _pattern_D1 = 88 + i * 21 + 3 + ((size == 4) ? 32 : 21);

            int itemOff = menuIndex * size + order[i + highlightSlot];
            if (itemOff != currentTile || blinkCounter2 % 10 < 5) {
                drawButtonIcon(graphics, cellNumbers[itemOff], 21, _pattern_D1 - 4);
            }
            if (!(choiceCount > 14 && variant > 4)) {
                itemOff = menuIndex * size + order[i + highlightSlot];
                if (itemOff != currentTile || blinkCounter2 % 10 < 5) {
                    drawButtonIcon(graphics, cellNumbers[itemOff], 21, _pattern_D1 - 4);
                    drawText(graphics, cellLabels[cellNumbers[itemOff]], 47, _pattern_D1 - 2, 2, 1, 0);
                }
            }
            drawText(graphics, "" + (i + 1 + highlightSlot), 103, _pattern_D1 - 2, 2, 2, 0);

            for (idx = 1; idx < 5; idx++) {
                drawText(graphics, "" + (cellScores[menuIndex * size + order[i + highlightSlot]][idx]), 120 + (idx - 1) * 24, _pattern_D1 - 2, 2, 2, 0);
            }
            short entryScore = readShort(cellScores[menuIndex * size + order[i + highlightSlot]], 5);

            drawText(graphics, "" + entryScore, 216, _pattern_D1 - 2, 2, 2, 0);
        }
        if (size > 8 || variant == 4) {
            drawSpriteFlat(31, 143 + 4, 46, 0);
        }
    }

    // Draws the knockout bracket: the entries on both sides and the connecting lines of each round.
    private static void drawBoard() {
        int w = 240, h = 320, levelStart = 154;
        int temp, h2, yOff, xh0, xh1;

        graphics.setClip(0, 0, w, h);
        drawPanel(1, 55, w - 2, h - 95);

        // Even groupVariant draws eight entries per side, 25 px apart. Odd groupVariant draws four per
        // side, 50 px apart, and skips the outer round of lines.
        temp = groupVariant % 2;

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

            if (bracketSlots[temp * 16 + i] != newBoard[0] || blinkCounter2 % 10 < 5)
                drawButtonIcon(graphics, cellNumbers[bracketSlots[temp * 16 + i]], xh0 + 10, yOff);

            xh1 = w - 35 - (temp * 10);

            graphics.setClip(0, 0, w, h);

            drawText(graphics, cellLabels[cellNumbers[bracketSlots[temp * 16 + i + 8 / (1 + temp)]]], xh1 - 1, yOff + 3, 2, 1, 0);

            if (bracketSlots[temp * 16 + i + 8 / (1 + temp)] != newBoard[0] || blinkCounter2 % 10 < 5)
                drawButtonIcon(graphics, cellNumbers[bracketSlots[temp * 16 + i + 8 / (1 + temp)]], xh1 - 30, yOff);

        }

        graphics.setClip(0, 0, w, h);

        // Rounds run from r = 4 (16 lines) down to r = 1 (2 lines). A round's lines light up once
        // fruitCount exceeds 6 - r, in red for the player's entry.
        for (int r = 4; r > 0; r--) {
            if (groupVariant == 1 && r == 4) continue;

            for (int i = 0; i < (2 << (r - 1)); i++) {

                int diffY = ((i % 4) <= 1 ? 1 : -1);

                int state = i % 2;
                int dir = state * 2 - 1;

                if (choiceCount > (6 - r)) {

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
                            && choiceCount > 6 - r + 1) {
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
        // level and screen, 293-324 cellNumbers, 325-329 hasHelp, lastResult, preselect,
        // prevScoreA and prevScoreB, 330-339 playerStats, 340-371 _pattern_C, 372-403 _pattern_B,
        // 404-425 _pattern_2. Int fields get one byte each, so they must lie in -128..127 to
        // survive.
        recordData[0] = (byte) choiceCount;
        recordData[1] = (byte) currentTile;
        recordData[2] = (byte) teamCount;

        for (int i = 0; i < 32; i++) {
            offset = 8 * i;
            System.arraycopy(cellScores[i], 0, recordData, 3 + offset, 8);

        }

        System.arraycopy(bracketSlots, 0, recordData, 0x03 + 32 * 8, 32);

        recordData[291] = (byte) boardIndex;
        recordData[292] = (byte) channelSelect;

        for (int i = 0; i < 32; i++) {
            offset = i;
            recordData[0x125 + offset] = cellNumbers[i];

        }

        if (hasHelp) recordData[325] = 0x01;
        else recordData[325] = 0x00;

        recordData[0x146] = lastResult;
        recordData[0x147] = firstMoveDone ? (byte) 1 : (byte) 0;
        recordData[0x148] = (byte) prevScoreA;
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
        choiceCount = recordData[0];
        newBoard[0] = currentTile = recordData[1];
        teamCount = recordData[2];

        for (int i = 0; i < 32; i++) {
            offset = 8 * i;
            System.arraycopy(recordData, 0x03 + offset, cellScores[i], 0, 8);

        }

        System.arraycopy(recordData, 0x03 + 32 * 8, bracketSlots, 0, 32);

        boardIndex = recordData[0x123];

        // Converts the level's minutes to milliseconds, so 3 becomes 180000. boardIndex must be a
        // valid index into timeLimits.
        frameRate = timeLimits[boardIndex] * 60 * 1000;
        channelSelect = recordData[292];

        for (int i = 0; i < 32; i++) {
            offset = i;
            cellNumbers[i] = (byte) recordData[0x125 + offset];

        }

        if ((int) recordData[325] == 0x01) hasHelp = true;
        else hasHelp = false;

        lastResult = recordData[0x146];
        firstMoveDone = (((int) recordData[0x147]) == 1);

        prevScoreA = (int) recordData[0x148];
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
        if (variant > 2) {
            allocateBuffers();
            buildPairingTable();
        }
        // Cursor and tacticLevel are reset, not restored, since they are not in the saved layout.
        attackWeight = 5;
        defenceWeight = 5;
        tacticLevel = 2;

    }

    static private void syncRecordStore(boolean write, String name) {
        try {
            if (variant <= 2) {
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
        pairingTable = new byte[teamCount >> 1][teamCount >> 1];
        indexTable = new byte[teamCount];
    }
	private static GameObject mainSprite;
	private static Image cachedImage;
	public static int gameStep;
	private static int inputFrames;
	public static int lastIndex;
	private static GameObject[] sprites;
	public static int viewLeft;
	public static int viewTop;
	public static int viewRight;
	public static int viewBottom;
	public static int shakeX;
	public static int shakeY;
	public static int shakeTime;
	public static int sceneState;
	private static byte[] charWidths;
	private static int cheatProgress;
	private static int[] cheatCode;
	private static int fontBaseline;
	private static boolean isDrawingFont;
	public static boolean inBackground;
	public int previewCount;

	/**
	 * Round counter back to 0 and the first 8 score bytes of each slot cleared, so every row must
	 * be at least 8 long.
	 */
	private static void clearScores() {
		choiceCount = 0;
		for (int index = 0; index < teamCount; ++index) {
			for (int bit = 0; bit < 8; ++bit) {
				cellScores[index][bit] = 0;
			}
		}
	}

	private static void resetCells() {
		for (int index = 0; index < teamCount; ++index) {
			// -1 marks a slot with no cell number.
			cellNumbers[index] = -1;
		}
	}

	// Builds a round-robin schedule: pairingTable[row][col] is the round in which row meets col
	private static void buildPairingTable() {
		int half = teamCount >> 1;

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
		for (int idx = 0; idx < teamCount * 2; ++idx) {
			choiceTable[idx] = -1;
		}

		int count = 0;

		for (int side = 0; side < 2; ++side) {
			for (int row = 0; row < teamCount >> 1; ++row) {
				for (int col = 0; col < teamCount >> 1; ++col) {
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

		loadSlotTiles(1, cellNumbers[defaultSlots[1]], 0);
	}

	private static void scoreCells() {
		moveCount = 0;
		int half = teamCount >> 1;

		for (int side = 0; side < 2; ++side) {
			int offset = side == 0 ? 0 : 16;

			for (int row = 0; row < half; ++row) {
				for (int col = 0; col < half; ++col) {
					// With pairKind in 1..3, row's counter lands at 5-pairKind and col's at
					// 1+pairKind. So slot 2 counts wins, 3 draws and 4 losses, while slot 1 holds
					// points.
					if (pairingTable[row][col] == choiceCount) {
						byte pairKind = evaluatePair(row + offset, col + offset);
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
		int half = teamCount >> 1;
		byte[] scores = new byte[teamCount];

		short[] keys = new short[teamCount];

		int side;
		for (side = 0; side < teamCount; ++side) {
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

		// finalIndex becomes the sorted position of defaultSlots[0]. It is unchanged if that slot
		// is absent.
		for (i = 0; i < teamCount; ++i) {
			if (indexTable[i] == defaultSlots[0]) {
				finalIndex = i;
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
		if (returnScreen != 120) {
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
		int slot = variant;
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
	 * Acts only in GameState.state 0. Closing the menu either way sets isHudVisible.
	 */
	private static void drawDebugMenu() {
		if (GameState.state != 0) {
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
			graphics.drawString(getString(551), 0, 0, 0);
			graphics.drawString(getString(552), 0, 24, 0);
			graphics.drawString(getString(553), 0, 36, 0);
			graphics.drawString(getString(554), 0, 48, 0);
			graphics.drawString(getString(555), 0, 60, 0);
			graphics.drawString(getString(563), 0, 120, 0);
			graphics.drawString(getString(564), 0, 96, 0);
			graphics.drawString(getString(565), 0, 108, 0);
			if (isKeyPressed(64)) {
				GameState.teamA.score = 3;
				GameState.teamB.score = 0;
				currentTrack = 99;
				advanceTurn();
				debugMenuOpen = false;
			} else if (isKeyPressed(256)) {
				GameState.teamA.score = 0;
				GameState.teamB.score = 0;
				currentTrack = 99;
				advanceTurn();
				debugMenuOpen = false;
			} else if (isKeyPressed(4)) {
				GameState.teamA.score = 0;
				GameState.teamB.score = 3;
				currentTrack = 99;
				advanceTurn();
				debugMenuOpen = false;
			} else if (isKeyPressed(128)) {
				GameState.activePlayer = GameState.teamB.units[6];
				if (randomRange(0, 4) == 1) {
					GameState.activePlayer.state = 1;
					GameState.activePlayer.nextState = 1;
				}

				GameState.setView(7, GameState.teamA.side, GameObject.ball.worldX, GameObject.ball.worldY);
				worldToScreen(GameObject.ball.worldX, GameObject.ball.worldY, 0);
				moveCameraTo(false, pointerX, pointerY, 1, -1);
				debugMenuOpen = false;
			} else if (isKeyPressed(2)) {
				GameState.activePlayer = GameState.teamA.units[6];
				GameState.setView(7, GameState.teamB.side, GameObject.ball.worldX, GameObject.ball.worldY);
				worldToScreen(GameObject.ball.worldX, GameObject.ball.worldY, 0);
				moveCameraTo(false, pointerX, pointerY, 1, -1);
				debugMenuOpen = false;
			} else if (isKeyPressed(32)) {
				GameState.setView(5, GameState.teamA.side, (GameState.teamB.reversed ? -1 : 1) * 134400, GameObject.ball.worldY <= 0 ? -85248 : 85248);
				GameState.subState = 4;
				worldToScreen(GameObject.ball.worldX, GameObject.ball.worldY, 0);
				moveCameraTo(false, pointerX, pointerY, 1, -1);
				debugMenuOpen = false;
			} else if (isKeyPressed(8)) {
				GameState.setView(4, GameState.teamA.side, (GameState.teamB.reversed ? 1 : -1) * 121856, GameObject.ball.worldY > 0 ? 10240 : -10240);
				GameState.subState = 4;
				worldToScreen(GameObject.ball.worldX, GameObject.ball.worldY, 0);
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
			GameObject.hud.sprite.drawGlyph(graphics, fontHeight + idx, 120, idx * 17 + 17, 0, 0, 0);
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
			graphics.drawString(getString(560), 0, 180, 0);
		}

	}

	public final void hideNotify() {
		inBackground = true;
		elapsedFrames = 0;
		// busy is 1 in scenes or match phases that must not be interrupted. Only with busy 0 does
		// hiding switch to state 2, call changeState(3) and set fastMode, which also narrows what
		// packSave and unpackSave cover.
		int busy = gameMode2 != 6 && GameState.state != 11 && GameState.state != 12 && GameState.state != 13
				&& GameState.state != 16 && GameState.state != 9 && (GameState.state != 1 || GameState.subState != 0)
				&& GameState.subState != 1 && (gameState != 2 || screenId != 50) ? 0 : 1;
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
			stopMidi();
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
			listCursor = 0;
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

    /**
     * The pieces of this class name several arrays and start values otherwise than the static
     * block that creates them; each pair is joined here, the static block's name on the right.
     */
    private static void setup() {
        // fonts, input and the main menu's cheat sequence
        fontMetrics = textColors;
        fontHeights = textColorsPrevious;
        keyTimestamps = timers;
        bonusScores = slotValues;
        bonusTimes = slotTimes;
        cheatCode = recordSizes;
        randomPicks = flagBits;
        pickedCells = indexTable2;
        fontHeight = headerSize;
        animStep = textMargin;
        cursorLimit = textWidth;
        inputBuffer = messageBuffer;
        // teams, squads and the match
        selectedSlots = hintItems = chosenTeams = newBoard = defaultSlots;
        teamNames = playerNames;
        labelTable = playerTitles;
        teamInfo = descriptions;
        hintTexts = optionLabels;
        cardData = statTable = mapCells;
        blockCodes = kitColors = slotCodes = playerTypes;
        sectionData = imageChunks;
        sectionCache = packHeaders;
        commandBuffer = glyphData;
        cardWeights = playerScores;
        messageBytes = recordBuffer = saveBuffer;
        cellCounts2 = playerTotals;
        cursorBlinkOn = firstFrame;
        lastEvent = selectedIndex;
        frameRate = idleTimeout;
        returnScreen = mode;
        cursor = highlightIndex2;
        itemCount = boxPadding;
        listStart = boxWidth;
        hpBarPad = hintDelay;
        isFirstFrame = saveEnabled;
        // competitions and the saves
        cellScores = pieceShapes;
        bracketSlots = enemyHealth = groupPairs = pieceColors;
        cellNumbers = teamOrder = slotTeams = pieceStates;
        playerStats = teamForm = queue;
        _pattern_C = flagCount = ammoCounts = pathX;
        _pattern_B = statusFlags = histogramB = pathY;
        _pattern_2 = powerFlags = histogramC = pathCosts;
        choiceTable = visited;
        charWidths = saveData;
        boardState = teamRecords = teamRatings = saveDataBackup;
        charFlags = trophies = saveHeader;
        hudMask = solveMask;
    }

    /** The maps built at load step 29 become the kit tables the line-up and match read. */
    private static void applyColorMaps() {
        cellColors = primaryMap;
        cellFlags = secondaryMap;
        slotOrder = maskMap;
    }

    /**
     * The intro's text keeps the fonts' default look: drawText gives each font its palette on
     * every call and drawTextBlock picks the font by screen, so style 0 leaves nothing to set.
     */
    private static void applyTextStyle(int style) {
    }

    /** The message box starts three lines of font 2 high; longer texts grow it. */
    private static void prepareTextPanel() {
        bottomY = (fontHeights[2] * 3) + 6;
    }

    /** The loading and pre-match info screens are drawn on a cleared screen. */
    private static void resetLayout() {
        clearScreen(0);
    }

    /** The help text, in the scrolling box that the help screen reached from the options uses. */
    private static void drawHelpText() {
        drawDialog(getString(346));
    }

    /** The trophy without an unlock: the competition won, and the user's team under it. */
    private static void paintContinueFallback() {
        drawPanel(5, 96, 230, 128);
        drawText(graphics, getString(hasBackup && variant == 0 ? 44 : 79 + variant), 120, 130, 2, 2, 0);
        int team = teamOrder[selectedSlots[0]];
        drawButtonIcon(graphics, team, 110, 165);
        drawText(graphics, playerNames[0], 120, 200, 2, 2, 0);
    }

    /** A competition's team picker shows one team: the user's. */
    private static boolean isCompactLayout() {
        return competitionMode != 0;
    }

    /** A new match's result screen opens on the result, not on the statistics. */
    private static void resetHintState() {
        showStats = false;
        hintIndex = 0;
    }

    /** The draw's panel shows the group of the slot just filled, from its first row. */
    private static void updateCursorView() {
        if (variant <= 2) {
            cellIndex = menuIndex * 4;
        }
        needsRedraw = true;
    }

    /** The match clock counts from the kick-off, not from the loading. */
    private static void initLevel() {
        lastSaveTime = System.currentTimeMillis();
    }

    /** After a match, player index of team view starts the next one fresh. */
    private static void setCamera(int view, int index) {
        GameState.teams[view].units[index].reset();
    }
}
