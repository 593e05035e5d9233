import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import java.io.DataInputStream;

/**
 * The game's main class: drawing, input handling and the shared state. Every field except
 * musicInterrupted is static, so the state lives as long as the class stays loaded, not just for
 * the life of one canvas.
 *
 * The full-screen canvas's run loop repaints about every 90 ms. paint dispatches on gameState, and
 * stateFrame counts frames within a state; paintScreen draws whichever screen screenId selects and
 * reads that screen's keys in the same pass. The crowd mosaic is revealed cell by cell, and the
 * weather and the confetti are particle effects. The tournament methods index leagueTable rows up
 * to byte 7 and roundFixtures up to byte 63.
 */
public final class GameCanvas extends Canvas implements Runnable
{

    public static int projectedX;
    public static int projectedY;
    private static boolean active = true;
    public static long elapsedTime = 0L;
    public static long elapsedTime2 = 0L;
    public static long elapsedTicks;
    public static long lastFrameTime;
    public static long elapsedTime3;
    public static int gameState = 1;
    public static int stateFrame = 0;
    public static boolean menuMusicPending = true;
    public static GameObject boardView;
    private static Graphics graphics;
    public static boolean animating;
    public static boolean isGameOver;
    public static boolean isLandscape = false;
    public static int sheetLoadIndex;
    private static SpriteSheet menuBackdropSheet;
    public static boolean moreGamesShown;
    public static boolean extrasShown;
    public static int swapRow;
    private static int matchLoadCount = 0;
    /**
     * Entries 0, 3 and 5 use one name and 1, 2 and 4 use the other. imagePaths and standMapFiles
     * follow the same split. All six-entry tables here (these paths, pitchMapFiles, standMapFiles,
     * pitchMapEntries, standMapEntries, levelFlags) have equal length, so an index valid in one stays valid in the
     * rest only while they are kept the same size.
     */
    public static String musicPaths[] = {
        "/o1", "/o2", "/o2", "/o1", "/o2", "/o1"
    };
    public static String imagePaths[] = {
        "/o11", "/o21", "/o21", "/o11", "/o21", "/o11"
    };
    public static int loadWaitFrames = 0;
    public static boolean altAssets = false;
    public static byte tileData[][];
    public static int tileIndex[][];
    public static int cellCounts[];
    public static int colorTable[];
    public static GameObject trophyObject;
    public static int palette[][];
    public static int hitCount;
    public static int counter;
    public static byte stringBytes[];
    public static short stringOffsets[];
    public static String stringCache[];
    /**
     * Fixed at 20 entries. Nothing reallocates it.
     */
    public static short cachedStringIds[] = new short[20];
    public static int cacheIndex = 0;
    public static byte teamPickerGrid[][];
    /**
     * final fixes only the reference. The 32 entries set in the static initialiser can still be changed in place.
     */
    private static final short quickCupTeams[];
    private static int cursorRow;
    private static int cursorCol;
    public static int lastKey2;
    private static int startCol;
    private static int colLimit;
    private static int pickedCells[];
    private static byte pauseMenuTargets[];
    private static byte replayPauseTargets[];
    private static final byte shortPauseTargets[];
    public static boolean isQuickMatch;
    public static int screenId;
    public static int screenAfterLoading;
    private static boolean hasTeamUnlock;
    private static boolean showingUnlock;
    private static int seasonMessageIndex;
    private static boolean isNewLeague;
    private static int unlockedTeam;
    public static int menuScrollOffset;
    public static int itemTotal;
    private static SpriteSheet activeTrack;
    private static Image loadingBackdrop;
    private static Image logoImage;
    private static SpriteSheet hudBarSheet;
    private static Image flagStrip;
    private static Image matchFlagsImage;
    private static Image clockImage;
    private static Image shadeImage;
    private static Image altMessageIcon;
    private static Image messageIcon;
    private static Image arrowImage;
    private static Image doorImage;
    private static Image playerStatusIcons;
    private static Image matchSmallFlagsImage;
    private static Image smallFlagStrip;
    private static Image cursorImage;
    public static Graphics clockGraphics;
    public static Graphics bufferGfx;
    public static int menuChoice;
    public static boolean cursorHidden;
    private static boolean pendingFlag;
    private static int returnScreen;
    public static int autoScrollStep;
    private static int lineupPage;
    private static int nameScrollX;
    private static int scrollOffset;
    public static final int barColors[];
    public static int statRolls[];
    public static int substitutingTeam;
    public static byte lineupLinks[];
    public static byte substitutionPairs[];
    public static byte subsLeft[];
    public static byte announcedSubsLeft[];
    public static byte bonusFlags[];
    public static byte squadOrder[];
    public static byte cellOrder[][];
    public static byte cellIndex2[][];
    public static int currentLevel;
    public static Unit activeUnit;
    private static int anchorX;
    private static int autoScrollY;
    private static int fixtureRowY;
    private static boolean knockoutStage;
    public static String scorerText;
    public static int scorerTeam;
    private static int messageIconWidth;
    private static int messageIconHeight;
    private static int tickerX;
    private static int lastTextWidth;
    private static String addedTimeText;
    private static boolean clipEnabled;
    public static int clipLeft;
    public static int clipRight;
    private static int labelScrollX;
    private static int hintKey;
    private static boolean hasAmmo;
    public static int listStartY;
    public static String cachedText;
    public static boolean gameLoaded;
    private static boolean resumedFromBackground;
    public static byte levelData[][][];
    private static int randomTip[];
    public static int bandFrame;
    public static int bandInset;
    public static int bannerX;
    public static int messageBoxHeight;
    public static int goalCommentId;
    public static int bannerRuleX;
    public static int polyX[][];
    public static int polyY[][];
    public static byte byteFlag;
    private static int sin30;
    private static int cos30;
    public static int diagramX;
    public static int diagramY;
    public static int lastSelection;
    public static int frameCounter;
    public static boolean isOnGround;
    public static int airTime;
    public static int animTick;
    private static int screenFrames;
    private static int menuIndex;
    public static int boardPos;
    private static int highlightIndex;
    private static int highlightSlot;
    private static int slotWindowTop;
    private static int settingsListTop;
    private static int matchLengthIndex;
    private static int pickingSlot;
    private static int matchSlots[];
    public static int lastKey;
    public static boolean isShaking;
    private static StringBuffer textBuffer;
    private static boolean dirty2;
    public static boolean autoPlay2;
    public static int extraTimeChoice;
    public static int highScore;
    public static String formationNames[];
    public static boolean matchPaused;
    public static boolean inDialog;
    private static int quitChoice;
    public static int angleIndex;
    public static int teamBFormation;
    private static boolean needsRedraw;
    private static int itemOrder[];
    public static int replayBarX;
    public static int itemGap;
    private static int unitLabelHeight;
    private static int balancedOffsetX;
    private static int balancedOffsetY;
    public static int matchPeriod;
    public static long periodElapsedMs;
    private static long lastClockTime;
    public static int clockMinutes;
    public static int clockSeconds;
    public static int lastSecondsElapsed;
    public static int periodEndMinute;
    public static int addedMinutes;
    public static int addedSeconds;
    private static int addedTimeSlide;
    public static boolean inAddedTime;
    public static boolean clockStopped;
    public static boolean scrollPassDone;
    private static int cameraMaxX;
    private static int cameraMaxY;
    public static int cameraX;
    public static int cameraY;
    private static int lastCameraDx;
    private static int lastCameraDy;
    private static int cameraMode;
    private static boolean followAfterPan;
    private static boolean snapNextUpdate;
    private static GameObject cameraTarget;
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
    public static boolean cameraPointClamped;
    public static Image backBuffer;
    public static Graphics backGraphics;
    private static int bufferedMinCol;
    private static int bufferedMinRow;
    private static int bufferedMaxCol;
    private static int bufferedMaxRow;
    public static boolean fullRedraw;
    private static String currentFile;
    private static InputStream resourceStream;
    private static int readPos;
    private static short entryTotal;
    private static int entryOffsets[];
    private static short sectionCount;
    private static short sectionFirstEntries[];
    private static int currentSectionIndex;
    private static byte scratchBuf[];
    private static byte layerTileMaps[][];
    private static byte layerTileFlips[][];
    private static int chunkSizes[];
    private static SpriteSheet tileSheets[];
    public static byte stadiumPalettes[];
    private static final String pitchMapFiles[];
    private static final String standMapFiles[];
    private static final int pitchMapEntries[];
    private static final int standMapEntries[];
    public static byte mosaicImages[][];
    public static int mosaicIndex;
    public static int mosaicCycleStart;
    public static int mosaicCycleLength;
    public static long nextFrameTime;
    public static int mosaicWidth;
    public static int mosaicHeight;
    public static byte frameDataA[];
    public static byte frameDataB[];
    public static short pendingCellsA[];
    public static short pendingCellsB[];
    public static int pendingCountA;
    public static int pendingCountB;
    public static Image brushImages[];
    public static int brushMaskPixels[];
    public static int brushMaskLevels[];
    public static long nextCrowdEffectTime;
    public static final short crowdSpots[];
    public static int weatherType;
    public static int sleeveLength;
    public static int stadiumIndex;
    public static int levelFlags[];
    public static int refereeColor;
    public static int ballType;
    public static final short particleX[];
    public static final short particleY[];
    public static final byte particleSpeedY[];
    public static final byte particleSpeedX[];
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
    public static boolean particlesNeedInit;
    private static boolean showHud;
    public static String messageText;
    public static int powerBarX;
    public static int powerBarY;
    private static int textScroll;
    private static StringBuffer clockText;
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
    public static int aimBarX;
    public static int aimBarY;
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
    public static int debugFrameStart;
    public static final byte charSpacing[];
    public static byte fontMetrics[];
    public static byte fontLeading[];
    public static boolean textShadow;
    public static int charX;
    public static int charY;
    private static short glyphOffsets[];
    public static int lineHeight;
    public static int lineWidth;
    public static int lineCount;
    public static boolean textWrapped;
    /** The draw commands recorded for one frame of the replay. */
    private static short commandBuffer[];
    private static int glyphCount;
    public static boolean replayPlaying;
    public static boolean paused;
    private static int timerIndex;
    private static long keyTimestamps[];
    public static int timerStart;
    public static int timerEnd;
    private static int timerCount;
    public static int scoreValue;
    public static int scoreTarget;
    public static int scoreStep;
    public static int scoreDisplay;
    private static int keyQueue[];
    private static long keyQueueTimes[];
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
    public static short matchStats[][];
    private static int scoreIndex;
    private static byte goalLog[];
    public static byte loadBuffer[];
    public static int teamCellCounts[];
    public static byte playerStates[];
    public static byte playerLevels[];
    public static String squadPlayerNames[][];
    public static String teamNames[];
    private static String helpLines[];
    public static String matchShortNames[];
    public static String playerMessages[][];
    public static String lineupNames[];
    public static byte rivalForm[];
    /** 13 bytes per squad player, 16 players per team. */
    public static byte squadRecords[];
    private static byte kitColors[];
    private static boolean mapDirty;
    public static int playingTrack;
    public static SoundEngine soundEngine;
    public static int soundVolume;
    private static byte soundData[];
    private static int matchDuration;
    private static boolean soundLoaded;
    private static boolean soundPlaying;
    public static final byte tileMap[];
    private static byte leagueTable[][];
    private static byte bracketSlots[];
    private static byte pieceOrder[];
    public static short pieceScores[];
    private static byte slotTeams[];
    private static short pathCache[][][];
    private static short squadGoals[];
    private static short squadAssists[];
    private static short squadRatings[];
    private static byte pathStart;
    private static byte pathEnd;
    private static int pathLength;
    private static int pathIndex;
    private static int pathStep;
    private static int pathTimer;
    private static byte roundFixtures[];
    private static int visitCount;
    private static byte searchDepth;
    private static boolean searchDone;
    private static int searchX;
    private static int searchY;
    private static int searchBest;
    private static boolean hintShown;
    private static boolean hintPending;
    private static boolean hintUsed;
    private static int statsTeamSide;
    private static int subRating;
    private static int hintTimer;
    private static int hintCount;
    private static int hintCell;
    private static boolean solving;
    public static int solveX;
    public static int solveY;
    private static int lockedTeamMask;
    private static boolean solved;
    public static boolean userIsHome;
    public static RecordStore recordStore;
    private static byte recordData[];
    private static boolean recordLoaded;
    private static byte records[][];
    private static int goalRecordCount;
    public static int recordId;
    private static byte saveData[];
    private static byte teamRecords[];
    private static int saveLength;
    private static byte trophies[];
    private static int saveVersion;
    public static boolean saveFailed;
    private static int cheatCode[];
    private static int loadStep;
    private static boolean loadDone;
    public static boolean loadFailed;
    /**
     * The only per-instance field: hideNotify sets it when it cuts off the menu music, so that
     * showNotify starts the track again.
     */
    public boolean musicInterrupted = false;
    public static int tickCount;

    /**
     * This runs once, at class initialisation. The initialisers written on the field declarations
     * above run before it, in textual order. Every static final without an initialiser (quickCupTeams,
     * barColors, panelY, the font indices and the others) must be assigned exactly once in this
     * block.
     */
    static
    {
        quickCupTeams = new short[] {
            39, 31, 34, 8, 30, 40, 26, 13, 1, 32,
            42, 23, 0, 24, 3, 38, 4, 12, 25, 41,
            6, 29, 28, 21, 33, 27, 37, 5, 10, 9,
            35, 36
        };
        pickedCells = new int[4];
        shortPauseTargets = new byte[] {
            4, 120, 124, 124
        };
        isQuickMatch = false;
        screenAfterLoading = 101;
        menuScrollOffset = 0;
        itemTotal = 0;
        menuChoice = 0;
        cursorHidden = false;
        pendingFlag = false;
        returnScreen = 101;
        swapRow = -1;
        autoScrollStep = 1;
        nameScrollX = 0;
        scrollOffset = 0;
        barColors = new int[] {
            0x192C27, 0, 0xFF0204, 0xFF0600, 0xFFFF00, 0x3DD503
        };
        statRolls = new int[6];
        substitutingTeam = -1;
        subsLeft = new byte[] {
            3, 3
        };
        announcedSubsLeft = new byte[] {
            3, 3
        };
        bonusFlags = new byte[6];
        // Only the outer array exists here. Both rows are null until assigned, so code must
        // allocate a row before indexing into it.
        cellOrder = new byte[2][];
        cellIndex2 = new byte[2][];
        // -1 is outside every array's index range. Using it as an index before a real value is
        // stored throws ArrayIndexOutOfBoundsException. The same holds for substitutingTeam,
        // swapRow, scorerTeam and playingTrack.
        currentLevel = -1;
        activeUnit = new Unit();
        anchorX = 0;
        autoScrollY = 0;
        fixtureRowY = 0;
        knockoutStage = false;
        scorerTeam = -1;
        tickerX = 0;
        lastTextWidth = 0;
        clipEnabled = false;
        labelScrollX = 0;
        listStartY = 0;
        cachedText = null;
        gameLoaded = true;
        resumedFromBackground = false;
        randomTip = new int[1];
        bandFrame = 0;
        bandInset = 0;
        bannerX = 0;
        goalCommentId = 0;
        bannerRuleX = -40;
        polyX = new int[3][6];
        polyY = new int[3][6];
        byteFlag = 0;
        // sin 30° and cos 30° in 8.8 fixed point (0.5 and about 0.866), for the stats hexagon.
        sin30 = 128;
        cos30 = 222;
        diagramX = 0;
        diagramY = 0;
        lastSelection = 5;
        animTick = 0;
        boardPos = 0;
        matchLengthIndex = 1;
        pickingSlot = 0;
        matchSlots = new int[2];
        textBuffer = new StringBuffer();
        dirty2 = false;
        autoPlay2 = false;
        extraTimeChoice = 0;
        tacticLevel = 2;
        attackWeight = 5;
        defenceWeight = 5;
        formationNames = new String[2];
        matchPaused = false;
        inDialog = false;
        quitChoice = 0;
        angleIndex = 0;
        teamBFormation = 0;
        needsRedraw = true;
        replayBarX = 22;
        itemGap = 10;
        unitLabelHeight = 60;
        balancedOffsetX = -4;
        balancedOffsetY = 8;
        // layerTileMaps and layerTileFlips start with two null rows. chunkSizes and tileSheets also have
        // two slots, and the tileSheets slots stay null until filled.
        layerTileMaps = new byte[2][];
        layerTileFlips = new byte[2][];
        chunkSizes = new int[2];
        tileSheets = new SpriteSheet[2];
        // 18 entries, each between 0 and 5.
        stadiumPalettes = new byte[] {
            2, 0, 0, 0, 1, 0, 1, 4, 1, 2,
            3, 1, 2, 2, 2, 1, 5, 2
        };
        pitchMapFiles = new String[] {
            "/2", "/2", "/2", "/2", "/2", "/2"
        };
        standMapFiles = new String[] {
            "/1", "/3", "/3", "/1", "/3", "/1"
        };
        pitchMapEntries = new int[] {
            0, 0, 0, 0, 0, 0
        };
        standMapEntries = new int[] {
            0, 0, 0, 0, 0, 0
        };
        // Eight null rows. Each level's bytes must be stored before that row is read.
        mosaicImages = new byte[8][];
        mosaicIndex = 0;
        mosaicCycleStart = 0;
        mosaicCycleLength = 8;
        nextFrameTime = 0L;
        // frameDataA, frameDataB, pendingCellsA and pendingCellsB share a fixed capacity of 1400. Nothing
        // reallocates them, so anything written past index 1399 throws.
        frameDataA = new byte[1400];
        frameDataB = new byte[1400];
        pendingCellsA = new short[1400];
        pendingCellsB = new short[1400];
        nextCrowdEffectTime = 0L;
        // This holds 68 values, an even count. Several exceed 255, which is why the table is short
        // rather than byte. All of them fit well inside the short range.
        crowdSpots = new short[] {
            880, 325, 912, 309, 928, 309, 799, 929, 829, 961,
            847, 963, 895, 979, 960, 997, 973, 1010, 1007, 1010,
            1232, 994, 2418, 307, 2449, 306, 2543, 338, 2641, 369,
            2691, 386, 2722, 419, 2737, 514, 2703, 515, 1682, 50,
            1727, 66, 1778, 82, 1873, 114, 1922, 130, 1938, 146,
            29, 595, 96, 690, 111, 722, 143, 722, 175, 738,
            192, 738, 255, 771, 289, 771, 336, 786
        };
        weatherType = 0;
        sleeveLength = 2;
        stadiumIndex = 6;
        levelFlags = new int[] {
            1, 1, 1, 1, 1, 1
        };
        refereeColor = 4;
        ballType = 4;
        // particleX, particleY, particleSpeedY, particleSpeedX and particleColors all have 60 slots.
        // Keep their lengths equal if one changes, so one index fits all five.
        particleX = new short[60];
        particleY = new short[60];
        particleSpeedY = new byte[60];
        particleSpeedX = new byte[60];
        particleColors = new int[60];
        effectTable = new int[40];
        particlesNeedInit = false;
        showHud = true;
        messageText = null;
        powerBarX = 6;
        powerBarY = 290;
        textScroll = 0;
        clockText = new StringBuffer();
        messageLength = 0;
        messageVisible = false;
        soundOn = true;
        vibrationOn = true;
        hintsOn = true;
        tutorialOn = true;
        titleText = null;
        menuScroll = 0;
        menuWrap = true;
        aimBarX = 4;
        aimBarY = 280;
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
        // Three entries, matching fontMetrics and fontLeading. As a byte, -1 is stored as
        // 0xFF, and it reads as 255 only when masked with 0xFF.
        charSpacing = new byte[] {
            -1, 0, 0
        };
        // the letter spacing of the three fonts
        fontMetrics = new byte[3];
        fontLeading = new byte[3];
        textShadow = false;
        commandBuffer = new short[228];
        replayPlaying = true;
        timerIndex = 0;
        // keyTimestamps has 18 slots, and timerIndex starts at 0.
        keyTimestamps = new long[18];
        timerStart = 0;
        timerEnd = 0;
        timerCount = 0;
        keyQueue = new int[6];
        keyQueueTimes = new long[6];
        slotColumns = 4;
        // panelY is final and is computed from itemGap, which is set to 10 above, so panelY is
        // 184. Moving this line above that assignment would give 174, because itemGap would still be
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
        matchStats = new short[2][12];
        // goalLog is 600 bytes, while saveData is 309.
        goalLog = new byte[600];
        teamCellCounts = new int[2];
        teamNames = new String[2];
        matchShortNames = new String[2];
        squadPlayerNames = new String[2][16];
        lineupNames = new String[11];
        matchTeamStats = new byte[2][8];
        // squadRecords has 416 entries and tileMap has 693.
        squadRecords = new byte[416];
        kitColors = new byte[2];
        playingTrack = -1;
        // This stays null until assigned elsewhere, so uses must check for null first.
        soundEngine = null;
        matchDuration = 300000;
        tileMap = new byte[693];
        // leagueTable has 32 rows of 8, and bracketSlots and slotTeams also have 32 entries. An
        // index valid for one is valid for all three.
        leagueTable = new byte[32][8];
        bracketSlots = new byte[32];
        slotTeams = new byte[32];
        rivalForm = new byte[10];
        // squadGoals and squadAssists both have 16 entries, while squadRatings has only 11, so a squad index is
        // not automatically valid for squadRatings.
        squadGoals = new short[16];
        squadAssists = new short[16];
        squadRatings = new short[11];
        pathLength = 0;
        pathIndex = 0;
        pathStep = 0;
        pathTimer = 0;
        // roundFixtures has 64 entries, with visitCount starting at 0.
        roundFixtures = new byte[64];
        visitCount = 0;
        searchDepth = 0;
        searchX = 0;
        searchY = 0;
        searchBest = 0;
        hintShown = false;
        hintPending = false;
        hintUsed = false;
        statsTeamSide = 0;
        subRating = 6;
        hintTimer = 0;
        hintCount = 0;
        // 511 is 0x1FF, the low nine bits set.
        lockedTeamMask = 511;
        solved = false;
        userIsHome = true;
        // Null until a store is opened. Every RecordStore call needs an open store.
        recordStore = null;
        goalRecordCount = 0;
        recordId = 0;
        // teamRecords has the same 309-byte length. A copy between the two fits only while the
        // lengths match.
        saveData = new byte[309];
        teamRecords = new byte[309];
        saveLength = 0;
        trophies = new byte[10];
        // Five entries summing to 134.
        cheatCode = new int[] {
            1, 64, 64, 4, 1
        };
        debugFrameStart = 177;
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
     * Starts true and is cleared once the sound prompt is confirmed.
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
    public static byte[][][] introData;
    public static boolean resumed;
    public static int viewZ;
    public static int gridCols;
    public static int gridRows;
    public static int effectMode;
    public static int hudRows;
    public static int hudCols;
    public static int hudOffset;
    public static int weatherPhase;
    public static String commentaryText;
    public static boolean showOverlay;
    private static boolean minimapVisible;
    public static String controlledPlayerName;
    public static int pitchViewTop;
    public static int pitchViewWidth;
    public static int pitchViewHeight;
    public static int pitchNearWidth;
    public static int aimMarkerX;
    public static int aimBarWidth;
    private static short[] charTable;
    public static int keysJustPressed;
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
        this.setFullScreenMode(true);
    }

    /**
     * Maps fixed-point world coordinates (8 fractional bits) into projected coordinates, writing
     * the shared projectedX/projectedY, so read both before the next call. Each product is shifted right
     * by 8, then the sum (minus z, the height) by another 8. For example x=65536, y=0, z=0 gives
     * projectedX 1392+384=1776 and projectedY 560-128=432. The shifts are arithmetic, so negative sums
     * round down rather than toward zero.
     */
    public static void worldToScreen(int x, int y, int z) {
        projectedX = 1392 + ((y * 420 >> 8) + (x * 384 >> 8) >> 8);
        projectedY = 560 + ((y * 140 >> 8) + (x * -128 >> 8) - z >> 8);
    }

    /**
     * Inverse of worldToScreen for z = 0. 107520 is the determinant 384*140 + 420*128 of the
     * forward matrix. The shift is by 8 rather than 16, so results come back in world units
     * divided by 256: (1776, 432) gives (256, 0), not (65536, 0). Integer division truncates
     * toward zero.
     */
    public static void screenToWorld(int x, int y) {
        projectedX = ((y - 560) * 420 - (x - 1392) * 140 << 8) / -107520;
        projectedY = ((x - 1392) * -128 - (y - 560) * 384 << 8) / -107520;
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
            if(menuBackdropSheet != null) {
                menuBackdropSheet.release();
            }
            menuBackdropSheet = null;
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
     * Every state change restarts stateFrame at 0. The loading and unloading steps, the 36-frame
     * text screen and the blinking prompts all count from it.
     */
    public static void setGameState(int state) {
        gameState = state;
        stateFrame = 0;
        if(state == 6) {
            for(int i = 0; i < 1; ++i) {
                int pick;
                while((pick = randomRange(0, 4)) == 13) {
                }

                randomTip[0] = pick;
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
            isLandscape = true;
            this.hideNotify();
        } else {
            isLandscape = false;
            this.showNotify();
        }

    }

    /**
     * Each call handles one frame of the current gameState; in landscape only a message is shown.
     * painting guards against reentry: a nested call does nothing. Every early return must clear
     * painting, or all later frames are skipped.
     */
    public final void paint(Graphics gfx) {
        if(isLandscape) {
            graphics = gfx;
            graphics.setClip(0, 0, this.getWidth(), this.getHeight());
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
            graphics.setColor(255, 255, 255);
            if(stringBytes != null) {
                // Anchor 17 is HCENTER|TOP, and the two lines sit 20 pixels apart. When
                // stringBytes is null, fixed English text replaces the getString lookups.
                graphics.drawString(getString(513), this.getWidth() >> 1, (this.getHeight() >> 1) - 20, 17);
                graphics.drawString(getString(514), this.getWidth() >> 1, this.getHeight() >> 1, 17);
            } else {
                graphics.drawString("The game is not supported in", this.getWidth() >> 1, (this.getHeight() >> 1) - 20, 17);
                graphics.drawString("Landscape mode.", this.getWidth() >> 1, this.getHeight() >> 1, 17);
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
                        if(stateFrame == 0) {
                            try {
                                loadingBackdrop = Image.createImage("/l1");
                                loaderObject = GameObject.create();
                                loaderObject.sprite.load("/ml");
                                loaderObject.setAnimation(0, true);
                                System.gc();
                            } catch (Exception e) {
                            }
                        } else {
                            // Anchor 3 is HCENTER|VCENTER, centring the image on the 240x320
                            // screen.
                            graphics.drawImage(loadingBackdrop, 120, 160, 3);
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

                        if(trainingType == 6) {
                            if(isKeyPressed(4096)) {
                                GameState.paused = false;
                                // With menuChoice 2 or above, endMatch runs, the game pauses and
                                // paint returns at once. painting is cleared by hand because the
                                // end of paint is skipped.
                                if(menuChoice >= 2) {
                                    endMatch();
                                    screenAfterLoading = 131;
                                    GameState.paused = true;
                                    painting = false;
                                    return;
                                }

                                trainingType = 0;
                                setGameState(3);
                            }
                        } else if(isKeyPressed(8192) && GameState.state != 11 && GameState.state != 12 && GameState.state != 13 && GameState.state != 16 && GameState.state != 9 && (GameState.state != 1 || GameState.subState != 0) && GameState.subState != 1) {
                            try {
                                stopMidi();
                            } catch (Exception e) {
                            }

                            setGameState(2);
                            changeState(3);
                            matchPaused = true;
                            inDialog = false;
                        }

                        if(trainingType == 6 && !GameState.paused && isKeyPressed(8192) && GameState.state == 0) {
                            GameState.paused = true;
                            // -8193 is ~8192, so only the 8192 bit of keysJustPressed is cleared.
                            keysJustPressed &= -8193;
                        }

                        if(!GameState.paused && trainingType == 6 && (GameState.state == 0 || GameState.state == 2 && GameState.subState == 5 || GameState.state == 1 || GameState.state == 10)) {
                            GameState.updateTraining();
                            // Once the match has ended (state 5), this frame ends without drawing
                            // and without advancing stateFrame, and painting must be cleared by
                            // hand.
                            if(gameState == 5) {
                                painting = false;
                                return;
                            }
                        }

                        if(GameState.paused && gameState != 5) {
                            // Unpauses on key 8192 once elapsedTime passes GameState.timeout, except
                            // for messages 413 and 402. In trainingType 6 those two close on that key
                            // with no timeout. startTime restarts from elapsedTime.
                            if(elapsedTime > GameState.timeout && isKeyPressed(8192) && GameState.messageId != 413 && GameState.messageId != 402 || isKeyPressed(8192) && trainingType == 6 && (GameState.messageId == 413 || GameState.messageId == 402)) {
                                GameState.paused = false;
                                GameState.startTime = elapsedTime;
                                resetInputState();
                            }

                            // While paused, the world is drawn but not updated, and worldPass
                            // stays false.
                            drawMapAt(cameraX, cameraY);
                            drawEffects();
                            renderWorld();
                            if(weatherType == 1) {
                                drawSnowfall();
                            } else if(weatherType == 2) {
                                drawRain();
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
                            if(minimapOn && matchPeriod != 99 && (GameState.state == 0 && trainingType != 5 || GameState.state <= 7 && GameState.state > 0 || GameState.state == 8 && GameState.subState == 9) && trainingType != 2 && trainingType != 6) {
                                drawMinimap();
                            }

                            if((GameState.state == 0 || GameState.state == 1 || GameState.state == 2 || GameState.subState > 5 || GameState.score >= 10010) && (GameState.subState != 0 || Unit.selected == null || Unit.selected.team.side == GameState.currentTeam)) {
                                GameObject.controlMarker.draw(graphics, cameraX, cameraY, Unit.selectionImage);
                                if(passMarkerOn && GameState.state != 8 && GameState.state != 5) {
                                    GameObject.passMarker.draw(graphics, cameraX, cameraY, GameState.mapData);
                                }
                            }

                            drawMatchOverlay();
                            drawAimBar();
                            drawTransition();
                            drawPendingCursor();
                        }
                        break;
                    case 5:
                        unloadStep();
                        drawUnloadProgress();
                        break;
                    case 6:
                        matchLoadStep();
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
                        graphics.fillRect(0, 320 - fontMetrics[2] - 20 + fontLeading[2] - 1, 240, 14);
                        // Blinks the prompt: shown for 5 of every 10 frames, about 450 ms on and
                        // 450 ms off at 90 ms per frame.
                        if(stateFrame % 10 < 5) {
                            drawText(graphics, GameCanvas.getString(345), 120, 293, 2, 2, 0);
                        }

                        // Key 256 leaves the splash. Its frame images are dropped before the sheet
                        // is released.
                        if(isKeyPressed(256)) {
                            setGameState(2);
                            changeState(screenAfterLoading);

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
                            if(matchPaused) {
                                // setColor ignores the top byte, so 2147483647 (0x7FFFFFFF) clears
                                // to white.
                                clearScreen(2147483647);
                            } else {
                                clearScreen(5133);
                            }
                        }

                        drawSoundPrompt();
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
                            introData = null;
                            setGameState(3);
                            System.currentTimeMillis();
                        }

                        drawInfoScreen();
                        if(stateFrame % 10 < 5) {
                            drawText(graphics, GameCanvas.getString(345), 120, 299, 2, 2, 0);
                        }
                        break;
                    case 11:
                        clearScreen(0);
                        // The two lines stay for frames 0 to 36, about 3.3 s at 90 ms per frame,
                        // then state 9 opens.
                        if(stateFrame <= 36) {
                            drawTextLine(GameCanvas.getString(487), 120, 140, 9, 1, 2, 0, -1);
                            drawTextLine(GameCanvas.getString(489), 120, 220, 9, 1, 2, 0, -1);
                        } else if(stateFrame > 36) {
                            setGameState(9);
                        }
                }

                if(gameState == 3) {
                    clearScreen(0);
                }

                ++stateFrame;
                ++startupFrames;
                ++tickCount;
                // matchPaused adds one tick per frame to all 11 units of both teams. Both teams must
                // hold 11 non-null units.
                if(matchPaused) {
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
     * Runs one loading step per frame, indexed by stateFrame (1 to 37). Unlisted steps only
     * collect garbage and sleep 50 ms. An exception is printed and that step is not retried;
     * loading carries on with the next step.
     */
    private static void loadStep() {
        try {
            switch(stateFrame) {
                case 1:
                    loadStrings();
                    break;
                case 2:
                    break;
                case 3:
                    moreGamesShown = Device.hasTouch();
                    extrasShown = Device.hasKeyboard();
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
                    // for sheetLoadIndex 0 to 19 (20 frames). After that stateFrame is set to 27. With
                    // paint's increment the next step is 28, so steps 8 to 26 never run.
                    if(sheetLoadIndex < 20) {
                        --stateFrame;
                        initSprite(sheetLoadIndex++);
                        return;
                    }

                    linkObjects();
                    sheetLoadIndex = 0;
                    stateFrame = 27;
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
                    // lineupLinks and squadOrder are 32-entry identity tables, so indices i and i+16
                    // both map to i. Every substitutionPairs entry is -1.
                    lineupLinks = new byte[32];
                    squadOrder = new byte[32];
                    substitutionPairs = new byte[12];

                    byte index;
                    for(index = 0; index < 16; ++index) {
                        lineupLinks[index + 16] = index;
                        squadOrder[index + 16] = index;
                        squadOrder[index] = index;
                        lineupLinks[index] = index;
                    }

                    for(index = 0; index < 6; ++index) {
                        substitutionPairs[index + 6] = -1;
                        substitutionPairs[index] = -1;
                    }

                    break;
                case 31:
                    if(splashSheet == null) {
                        splashSheet = new SpriteSheet();
                    }

                    splashSheet.packId = 23;
                    splashSheet.load(GameCanvas.getString(549));
                    syncLockInfo(false);
                    resetCup();
                    initGameDefaults();
                    syncGameSave(false);
                    break;
                case 37:
                    // setGameState(5) resets stateFrame to 0 and paint then increments it, so
                    // unloading starts at step 1 on the next frame.
                    shadeImage = null;
                    shadeImage = loadImage("/m8", 0);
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
        matchLengthIndex = 1;
        difficultySetting = 0;
        stadiumIndex = 6;
        weatherType = 0;
        sleeveLength = 2;
        refereeColor = 4;
        difficultySetting = 1;
        ballType = 0;
        extraTimeChoice = 0;
        assistOn = true;
    }

    /**
     * Runs one step per frame in state 5, indexed by stateFrame, before the title screen is drawn.
     * Unlisted steps collect garbage and sleep 50 ms. An exception ends only the current step.
     */
    private static void unloadStep() {
        try {
            switch(stateFrame) {
                case 1:
                    freeAssets();
                    altMessageIcon = null;
                    matchSmallFlagsImage = null;
                    matchFlagsImage = null;
                    if(menuBackdropSheet == null) {
                        menuBackdropSheet = new SpriteSheet();
                        menuBackdropSheet.packId = 24;
                        menuBackdropSheet.load(GameCanvas.getString(550));
                    }
                // Step 1 has no break and falls through to this shared break.
                case 9:
                case 13:
                case 15:
                case 19:
                case 21:
                    break;
                case 2:
                    // Without a loaded game, step 2 repeats with loadWaitFrames as its counter. It runs
                    // while loadWaitFrames is 0 to 20, then once more to reset it to 0: 22 frames, each
                    // with a 50 ms sleep.
                    if(!gameLoaded) {
                        System.gc();
                        Thread.sleep(50L);
                        if(loadWaitFrames <= 20) {
                            --stateFrame;
                            ++loadWaitFrames;
                        } else {
                            loadWaitFrames = 0;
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
                    // frames. loadWaitFrames ends at 0.
                    if(loadWaitFrames <= 30) {
                        --stateFrame;
                        ++loadWaitFrames;
                    } else {
                        loadWaitFrames = 0;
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
                    loadFormations();
                    break;
                case 11:
                    flagStrip = Image.createImage(GameCanvas.getString(539));
                    smallFlagStrip = Image.createImage(GameCanvas.getString(546));
                    break;
                case 23:
                    logoImage = loadImage(GameCanvas.getString(542), 0);
                    playerStatusIcons = loadImage(GameCanvas.getString(545), 0);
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
                    trainingType = 0;
                    GameState.state = 11;
                    GameState.flagW = false;
                    GameState.skipIntro = false;
                    GameState.soundOn = true;
                    GameState.exiting = false;
                    GameState.loaded = false;
                    break;
                case 31:
                    matchPaused = false;
                    // With a loaded game this moves to state 11, which leads on to states 9 and 8.
                    // Otherwise every unit of both teams gets hp 0, and state 2 resumes with
                    // screenAfterLoading.
                    if(gameLoaded) {
                        setGameState(11);
                        gameLoaded = false;
                        loadingBackdrop = null;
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
                        changeState(screenAfterLoading);
                        menuChoice = 0;
                        menuScrollOffset = 0;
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
            // tileSheets, layerTileMaps and layerTileFlips need at least 2 slots, and mosaicImages
            // at least 8.
            for(int i = 0; i < 2; ++i) {
                tileSheets[i] = null;
                layerTileMaps[i] = null;
                layerTileFlips[i] = null;
            }

            logoImage = null;
            cursorImage = null;
            tileData = null;
            tileIndex = null;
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
            brushImages = null;
            frameData = null;
            messageIcon = null;
            arrowImage = null;
            flagStrip = null;
            playerStatusIcons = null;
            doorImage = null;
            bufferGfx = null;
            smallFlagStrip = null;
            clockImage = null;
            backBuffer = null;
            backGraphics = null;
            clockImage = null;
            overlayGraphics = null;
            dataBlock = null;
            charTable = null;
            controlledPlayerName = null;
            commentaryText = null;
            addedTimeText = null;

            for(int i = 0; i < 8; ++i) {
                mosaicImages[i] = null;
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
    public static int stringCacheSlot = 0;

    public static int weatherParticleCount;

    public static int weatherParticleTarget;

    public static boolean cursorVisible;

    public static int animPhase;

    public static int coinCount;

    public static int matchTemperature;
    private static short[] commandRing;

    public static int trainingType;

    public static byte[] teamStatOrder;

    public static byte[] cardStatOrder;

    private static String[] teamShortNames;
    private static byte[] timeLimits;
    private static byte[] knockoutRoundStart;


    private static int menuMode;

    public static int matchesPlayed;

    // Runs one step of the loading sequence selected by stateFrame.
    private static void matchLoadStep() {
        try {
            resetInputState();
            switch (stateFrame) {
            case 1:
                matchLoadCount = matchLoadCount + 1;
                Unit.roundState = 0;

                cursorVisible = false;
                cursorHidden = false;

                if (stadiumIndex == 6) {
                    stadiumIndex = randomRange(0, 5);
                }

                if (trainingType == 2) {
                    weatherType = 0;
                } else if (weatherType == 3) {
                    // matchLoadCount is incremented before this test, so the first three runs of
                    // step 1 keep mode 0.
                    if (matchLoadCount < 4) {
                        weatherType = 0;
                    } else {
                        weatherType = randomRange(0, 9);
                        // A draw of 1 gives mode 1, multiples of 5 give mode 2, and everything
                        // else gives 0. weatherType is overwritten, so this branch returns only if it
                        // is set to 3 again.
                        weatherType = weatherType == 1 ? 1
                                : ((weatherType % 5 == 0) ? 2 : 0);

                        if (weatherType == 0) {
                            ballType = 0;
                        } else if (weatherType == 1) {
                            ballType = 3;
                        } else {
                            ballType = 4;
                        }
                    }
                }
                // Value 4 means "pick at random", as 6 does for stadiumIndex and 4 does for refereeColor. It
                // must be resolved before step 17 indexes cells with ballType.
                if (ballType == 4) {
                    ballType = randomRange(0, 1) == 0 ? 0
                            : randomRange(0, 3);
                }

                buildIcons();

                if (competitionMode == 0) {
                    matchShortNames[0] = teamShortNames[matchSlots[0]];
                    matchShortNames[1] = teamShortNames[matchSlots[1]];
                } else {
                    matchShortNames[0] = teamShortNames[slotTeams[matchSlots[0]]];
                    matchShortNames[1] = teamShortNames[slotTeams[matchSlots[1]]];
                }

                coinCount = randomRange(1, 5);
                // Each mode draws matchTemperature from its own band: mode 0 from 20–30, mode 1 from
                // 0–5, and mode 2 from 6–19.
                matchTemperature = weatherType == 0 ? randomRange(20, 30)
                        : weatherType == 1 ? randomRange(0, 5)
                            : randomRange(6, 19);

                freeAssets();
                shutdownMidi();
                // Cells below 75 in row 0 are kept. Everything from 75 on is released.
                for (int i = 75; i < GameObject.hud.sprite.frames[0].length; i++) {
                    GameObject.hud.sprite.frames[0][i] = null;
                }
                initParticles();
                formationIndex = GameState.teamA.position;
                teamBFormation = GameState.teamB.position;
                GameState.teamB.setTactic(teamBFormation);
                break;

            case 11:
                loadStadiumMap(stadiumIndex);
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
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                break;

            case 3:
                backBuffer = Image.createImage(256, 336);
                backGraphics = backBuffer.getGraphics();
                break;

            case 10:
                weatherPhase = randomRange(0, 9) < 5 ? -1 : 1;
                weatherParticleTarget = randomRange(40, 60);
                weatherParticleCount = weatherPhase == -1 ? 2 : weatherParticleTarget;
                break;
            case 5:
                System.gc();
                Thread.sleep(50);

                // Repeat this step up to 21 more times before moving on.
                if (loadWaitFrames <= 20) {
                    // Starting with loadWaitFrames at 0, stateFrame is stepped back 21 times, once for each
                    // value from 0 to 20, before loadWaitFrames returns to 0. loadWaitFrames must be 0 on
                    // first arrival.
                    stateFrame -= 1;
                    loadWaitFrames = loadWaitFrames + 1;
                } else {
                    loadWaitFrames = 0;
                }
                break;
            case 9:
                if (tileSheets[1] == null) {
                    tileSheets[1] = new SpriteSheet();
                }

                int animInterval = 0;
                // == compares references. It matches because the array entries and this literal
                // are the same interned constant.
                if (musicPaths[stadiumIndex] == "/o1") {
                    tileSheets[1].type = 20;
                    animInterval = 240;
                } else {
                    tileSheets[1].type = 21;
                    animInterval = 272;
                }
                tileSheets[1].load(altAssets ? imagePaths[stadiumIndex]
                        : musicPaths[stadiumIndex]);
                tileSheets[1].palette = stadiumPalettes[stadiumIndex * 3 + 2];

                // 240 / 16 gives 15 and 272 / 16 gives 17.
                chunkSizes[1] = animInterval / 16;
                break;

            case 15:
                if (null == hudBarSheet) {
                    hudBarSheet = new SpriteSheet();
                }
                hudBarSheet.type = 50;
                hudBarSheet.load("/m7");

                if (tileSheets[0] == null) {
                    tileSheets[0] = new SpriteSheet();
                }
                tileSheets[0].type = 19;
                tileSheets[0].load("/po");
                // stadiumPalettes holds three bytes per stadium. Entries 1 and 2 give the two tile sheets' palettes.
                tileSheets[0].palette = stadiumPalettes[stadiumIndex * 3 + 1]
                        + (weatherType == 2 ? 6 : 0);

                chunkSizes[0] = 8;
                break;

            case 17:
                commandRing = new short[2580];
                SpriteSheet.sheets[1].clear();

                SpriteSheet.data[77] = SpriteSheet.sheets[2].frames[ballType][0];
                break;

            case 13:
                SpriteSheet.sheets[1].load("/g");
                if (refereeColor == 4) {
                    refereeColor = randomRange(0, 3);
                }
                SpriteSheet.sheets[3].load("/g1");
                GameObject.cursor.setAnimation(1, true);
                GameObject.highlight.setAnimation(0, true);
                SpriteSheet.sheets[15].load("/r");

                SpriteSheet.sheets[16].load("/c");
                if (levelFlags[stadiumIndex] == 1) {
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
                            || (GameObject.objects[i].type == 12 && levelFlags[stadiumIndex] == 1)
                            || GameObject.objects[i].type == 14) {
                        GameObject.objects[i].setAnimation(GameObject.objects[i].animation, true);
                    }
                }
                break;
            case 19:
                if (trainingType == 0
                        || trainingType == 3
                        || trainingType == 6) {
                    loadImageData("/t");
                    initFlagMosaic();
                }
                break;
            case 21:
                doorImage = loadImage("/m4", 0);
                break;
            case 23:
                shadeImage = null;
                shadeImage = loadImage("/m8", 0);
                altMessageIcon = loadImage("/m2", 0);
                break;
            case 6:
            case 25:
                break;
            case 27:
                messageIcon = loadImage("/ma", 0);
                // loadImage sets imageWidth and imageHeight last, so these take the size of "/ma".
                messageIconWidth = imageWidth;
                messageIconHeight = imageHeight;
                break;
            case 29:
                arrowImage = loadImage("/m3", 0);
                break;
            case 31:
                break;
            case 35:
                playerStatusIcons = loadImage("/mb", 0);
                break;
            case 37:
                clockImage = Image.createImage(42, 28);

                clockGraphics = clockImage.getGraphics();
                clockGraphics.setClip(0, 0, 42, 28);

                drawGradient(clockGraphics, 0, 0, 42, 28, 0,
                        1846243);
                // The highlight covers the upper 14 of the 28 rows.
                drawFrameOutline(clockGraphics, 0, 0, 42, 14);
                break;
            case 39:
                if ((matchesPlayed < 1)
                        && menuChoice < 1
                        && trainingType == 0) {
                    GameState.difficultyLevel = 2;
                    trainingType = 6;
                    GameState.challengeLevel = matchesPlayed;
                }
                // isQuickMatch overrides the mode 6 chosen just above.
                if (isQuickMatch) {
                    trainingType = 0;
                    setGameState(3);
                } else {
                    setGameState(10);
                }
                // 38 has no case of its own, so a later call at this value runs only the default
                // collection and pause.
                stateFrame = 38;
                break;
            default:
                System.gc();
                Thread.sleep(50);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void drawTrophyStatus(int state) {
        // The sprite is built and loaded once and then reused while trophyObject stays type 18.
        if (null == trophyObject || trophyObject.type != 18) {
            trophyObject = new GameObject();
            trophyObject.type = 18;

            trophyObject.sprite = new SpriteSheet();
            trophyObject.sprite.type = 18;
            trophyObject.sprite.load(getString(547));
        }
        if (state == 0) {
            trophyObject.setAnimation(1, false);
            trophyObject.update();
        } else {
            trophyObject.setAnimation(0, true);
        }

        trophyObject.sprite.drawFlipped(graphics, 120, 130,
                false, false, trophyObject.frame, state);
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
        int maxIndex = nColors - 1;
        int mask = 1;
        int cbits = 0;
        // cbits becomes the number of bits needed for index nColors - 1, and mask becomes (1 <<
        // cbits) - 1. For 16 colours that is cbits 4 and mask 15. For 1 colour it is cbits 0 and
        // mask 0.
        while (maxIndex != 0) {
            maxIndex >>= 1;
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

        int format = readUnsignedShortLE(in);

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
        Image stripImage;

        if (skipRgb) {
            if (format == 25840) {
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
                            stripImage = Image.createRGBImage(rgb, w,
                                    chunkH, true);

                            atlas.getGraphics().drawImage(stripImage, 0,
                                    offset, 0);

                            offset += chunkH;
                        }
                    }
                }
            }
        } else if (format == 25840) {
            while (idx < total) {
                count = in.readUnsignedByte() & 0xff;
                int color = palette[index][count & mask];

                for (int freq = count >> cbits; freq-- >= 0;) {
                    rgb[idx++] = color;
                }
            }

        } else if (format == 10225) {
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
        } else if (format == 22258) {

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

        // If format matched none of these, rgb is still all zero, and createRGBImage with alpha turns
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

        stringCache = new String[totalChunks];
        // Each chunk is preceded by a 2-byte length, so only the text bytes remain after
        // subtracting 2 per chunk.
        stringBytes = new byte[dictSize - 2 * totalChunks];
        stringOffsets = new short[totalChunks + 1];
        stringOffsets[0] = 0;

        for (int i = 0; i < totalChunks; i++) {
            short chunkSize = in.readShort();

            if (i == totalChunks - 1) {
                // Offsets are shorts, so the total text size must stay under 32768 bytes. The last
                // end is taken from the size rather than from its own length field.
                stringOffsets[i + 1] = (short) (dictSize - 2 * totalChunks);
            } else {
                stringOffsets[i + 1] = (short) (stringOffsets[i] + chunkSize);
            }

            in.readFully(stringBytes, stringOffsets[i], chunkSize);
        }

        in.close();
    }

    // Strings are decoded on demand; a ring of 20 entries decides which one is evicted.
    public static String getString(int idx) {
        try {
            if (stringCache[idx] != null) {
                return stringCache[idx];
            }

            // At most 20 decoded strings stay cached. Reusing a ring slot clears the string whose
            // index that slot held.
            stringCacheSlot = ++stringCacheSlot % 20;
            if (cachedStringIds[stringCacheSlot] != -1) {
                stringCache[cachedStringIds[stringCacheSlot]] = null;
            }

            cachedStringIds[stringCacheSlot] = (short) idx;
            int n = stringOffsets[idx + 1] - stringOffsets[idx];

            stringCache[idx] = decodeUtf8(stringBytes, stringOffsets[idx], n);

            return stringCache[idx];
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
        // Indices 1, 3, 11, 12, 14, 15 and 16 get an empty sheet here. matchLoadStep step 13 loads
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
            // fontLeading[2] is 3 and the other slots are 0.
            fontMetrics[index - 20 + 3] = (byte) (SpriteSheet.sheets[index].heights[0] + ((index - 20 + 3 == 2) ? 3
                    : 0));
            fontLeading[index - 20 + 3] = (byte) (fontMetrics[index - 20 + 3] - SpriteSheet.sheets[index].heights[0]);
        }
    }

    private static void linkObjects() {
        // For example, fontMetrics[2] of 15 gives messageBoxHeight = 15 * 3 + 6 = 51. initSprite(19) must
        // run before this.
        messageBoxHeight = fontMetrics[2] * 3 + 6;
        for (int i = 0; i < GameObject.count; i++) {
            GameObject.objects[i].sprite = SpriteSheet.sheets[GameObject.objects[i].type];

            // These six types are the ones whose sheets are loaded in matchLoadStep step 13, which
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

        int n, length, entryCount;
        if (section == 0) {
            // Counts and lengths are read as signed bytes, so each must stay within 0 to 127.
            levelData = new byte[n = db[off++]][][];
            for (int i = 0; i < n; i++) {
                entryCount = db[off++];
                levelData[i] = new byte[entryCount][];
                for (int j = 0; j < entryCount; j++) {
                    levelData[i][j] = new byte[8];
                    System.arraycopy(db, off, levelData[i][j], 0, 8);
                    off += 8;
                }
            }
        } else if (section == 1) {
            teamPickerGrid = new byte[n = db[off++]][];
            for (int i = 0; i < n; i++) {
                length = db[off++];
                teamPickerGrid[i] = new byte[length];
                System.arraycopy(db, off, teamPickerGrid[i], 0, length);
                off += length;
            }

        } else if (section >= 2 && section <= 7) {
            byte[] table = new byte[length = db[off++]];
            System.arraycopy(db, off, table, 0, length);

            if (section == 2) {
                teamStatOrder = table;

            } else if (section == 3) {
                cardStatOrder = table;

            } else if (section == 4) {
                timeLimits = table;

            } else if (section == 5) {
                knockoutRoundStart = table;

            } else if (section == 6) {
                pauseMenuTargets = table;

            } else if (section == 7) {
                replayPauseTargets = table;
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
                drawDivider(5, 59, 232, 59);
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
                autoScrollY, 12, screenId == 121 ? 1 : 2, 0, -1,
                false, true);
        autoScrollY -= autoScrollStep;

        // The clip spans y 93 to 251, so restarting at 267 begins below it. For example, 5 lines
        // restart once autoScrollY falls under 17.
        if (autoScrollY + n * 12 < 77) {
            autoScrollY = 267;
        }
    }
   private static int textWidthResult;
   /**
    * Number of entries in the current fixture list, counted by drawFixtureList.
    */
   private static int fixtureRowCount;
   private static int competitionRound;
   private static int boardSize;
   private static int competitionId;
   private static boolean isSecondLeg;

   private static void drawLineupList() {
      int fitness = 0;
      int rowY = 82;
      if (needsRedraw) {
         drawPanel(-3, 43, 247, 247);
         drawDivider(136, 43, 136, 287);
         GameObject.hud.sprite.drawFrame(graphics, 54, 0, 0, 30, 0, 0);
         if (flagStrip != null) {
            drawTeamFlag(graphics, competitionMode == 0 ? matchSlots[0] : slotTeams[matchSlots[0]], 9, 34);
         } else {
            drawFramedSideFlag(0, 9, 34);
         }

         drawText(graphics, teamNames[0], 34, 35, 1, 1, 0);
      }

      int percentWidth = measureText("99%", 2);

      // scrollTop is the first listed row; 11 rows are drawn from it, and the card shown is the cell
      // value mod 16.
      for (int row = scrollTop; row < scrollTop + 11; ++row) {
         int card = lineupLinks[row] % 16;
         if (row == menuIndex && (!cursorHidden || matchPaused)) {
            measureText(squadPlayerNames[0][card], 2);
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
               if (row == swapRow) {
                  graphics.setColor(13109496);
                  graphics.setColor(13109496);
                  graphics.fillRect(-2, rowY - 4, 137, 18);
               } else if (row == menuIndex && (!cursorHidden || matchPaused)) {
                  graphics.setColor(1846243);
                  graphics.fillRect(-2, rowY - 4, 137, 18);
               }
            }

            int roleText = 0;
            if (row < 11) {
               roleText = 221 + GameState.teams[0].units[row].role;
            } else {
               for (int bit = 0; bit < 4; ++bit) {
                  if ((squadRecords[0 + row * 13 + 7] & 7) == 0 && bit == 0) {
                     roleText = 221;
                     break;
                  }

                  // Minus binds tighter than shift, so bit n tests 1 << (n - 1): bits 0 to 2 of
                  // byte 7 select role strings 222 to 224.
                  if ((squadRecords[0 + row * 13 + 7] & 1 << bit - 1) != 0) {
                     roleText = 221 + bit;
                     break;
                  }
               }
            }

            drawText(graphics, getString(roleText), 4, rowY + 1, 2, 1, 0);
            // a long name in the selected row scrolls inside the clip from x 28 to 109
            if (row != menuIndex || cursorHidden && !matchPaused || measureText(squadPlayerNames[0][card], 2) <= 75) {
               clipLeft = 28;
               clipRight = 109;
               clipEnabled = true;
               drawText(graphics, squadPlayerNames[0][card].trim(), 29, rowY + 1, 2, 1, 0);
               clipEnabled = false;
            } else {
               clipLeft = 28;
               clipRight = 109;
               clipEnabled = true;
               textWidthResult = drawText(graphics, squadPlayerNames[0][card].trim(), nameScrollX, rowY + 1, 2, 1, 0);
               // Moves 3 px left per frame; once the text's right edge passes x 28 it restarts at
               // 109 and scrollPassDone marks one full pass.
               nameScrollX -= 3;
               clipEnabled = false;
               if (nameScrollX + textWidthResult < 28) {
                  nameScrollX = clipRight;
                  scrollPassDone = true;
               }
            }

            textBuffer.delete(0, textBuffer.length());
            if (row < 11) {
               // Fatigue is clamped to 0-99 and halved, so a unit shows 50 to 99; fatigue 60 gives
               // 69. Cells holding 11 or more read as 99.
               if ((fitness = 99 - (lineupLinks[row] > 10 ? 0 : clampInt(GameState.teamA.units[row].fatigue, 0, 99) >> 1)) > 99) {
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
            byte iconRow = squadRecords[0 + card * 13 + 4];
            // playerStatusIcons is a column of 12 px cells seen through a 10x10 clip, and the y offset
            // picks the cell: 5 for more than one card, 4 for one, else icon row 0-2, or 3 for any
            // other value. Anchor 20 is TOP | LEFT.
            if (row < 11 && lineupLinks[row] < 11 && GameState.teamA.units[row].cards > 0) {
               graphics.drawImage(playerStatusIcons, iconX, rowY - 12 * (GameState.teamA.units[row].cards > 1 ? 5 : 4), 20);
            } else if (iconRow == 0) {
               graphics.drawImage(playerStatusIcons, iconX, rowY, 20);
            } else if (iconRow == 1) {
               graphics.drawImage(playerStatusIcons, iconX, rowY - 12, 20);
            } else if (iconRow == 2) {
               graphics.drawImage(playerStatusIcons, iconX, rowY - 24, 20);
            } else {
               graphics.drawImage(playerStatusIcons, iconX, rowY - 36, 20);
            }
         }

         rowY += 18;
      }

      GameObject.hud.sprite.drawFrame(graphics, 42, 0, 185, 242, 0, 0);
      fillPanelBorder(158, 199, 58, 65, 0, true);
      resetClip();
      int selectedCard = lineupLinks[menuIndex] & 31;
      int cardBase = selectedCard * 13;
      if (needsRedraw) {
         if (lineupPage == 0) {
            boolean isKeeper = (squadRecords[cardBase + 7] & 7) == 0;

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
               int value = (9 - squadRecords[cardBase + statOffset]) * 10 + statRolls[stat];
               if ((selectedCard != 0 && selectedCard != 11) || value >= 70) {
                  if ((selectedCard == 0 || selectedCard == 11) && value < 80) {
                     value += 15;
                  }
               } else {
                  value += 25;
               }

               drawText(graphics, "" + value, 235, 54 + stat * 15 + 30, 2, 4, 0);
            }
         } else if (lineupPage == 1) {
            drawText(graphics, getString(170), 144, 59, 2, 1, 0);
            int line = 0;

            for (int bit = 0; bit < 8; ++bit) {
               if ((squadRecords[cardBase + 6] & 1 << bit) != 0) {
                  drawText(graphics, getString(226 + bit), 144, 89 + line++ * 15, 2, 1, 0);
               }
            }
         } else if (lineupPage == 2) {
            drawText(graphics, getString(449), 141, 188, 2, 1, 0);
            String roles = "";

            for (int bit = 0; bit < 4; ++bit) {
               if ((squadRecords[0 + selectedCard * 13 + 7] & 7) == 0 && bit == 0) {
                  roles = roles + ' ' + getString(221);
               } else if ((squadRecords[0 + selectedCard * 13 + 7] & 1 << bit - 1) != 0) {
                  if (roles != getString(449)) {
                     roles = roles + ' ';
                  }

                  roles = roles + getString(221 + bit);
               }
            }

            drawText(graphics, roles, 231, 188, 2, 4, 0);
            int shapeBase = 0 + (lineupLinks[menuIndex] & 31) * 13;
            drawStatChart(192, 130, 23);
            drawShape(192, 130, 2, squadRecords, shapeBase, 1, 197631);
            if (swapRow != -1) {
               int highlightBase = 0 + (lineupLinks[swapRow] & 31) * 13;
               drawShape(192, 130, 2, squadRecords, highlightBase, 2, 2145452068);
            }
         }
      }

      drawActiveArrows(190, 34, 37, 1);
      drawActiveArrows(63, 172, 98, 0);
      drawText(graphics, getString(171 + lineupPage), 190, 35, 1, 2, 0);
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

         statRolls[stat] = roll;
      }
   }

   public static void swapSquadPlayers(int team, int first, int second) {
      // Each team owns 208 bytes, 16 records of 13; for team 1, card 3 starts at 208 + 39 = 247.
      int firstBase = team * 208 + first * 13;
      int secondBase = team * 208 + second * 13;

      for (int offset = 0; offset < 13; ++offset) {
         byte swap = squadRecords[firstBase + offset];
         squadRecords[firstBase + offset] = squadRecords[secondBase + offset];
         squadRecords[secondBase + offset] = swap;
      }

      String name = squadPlayerNames[team][first];
      squadPlayerNames[team][first] = squadPlayerNames[team][second];
      squadPlayerNames[team][second] = name;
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

            if (matchPaused) {
               byte firstIndex = -1;
               byte secondIndex = -1;

               // Both slot numbers are expected among the team's 16 entries; the entries holding
               // them trade places.
               for (byte index = 0; index < 16; ++index) {
                  if (squadOrder[team * 16 + index] == first) {
                     firstIndex = index;
                  }

                  if (squadOrder[team * 16 + index] == second) {
                     secondIndex = index;
                  }
               }

               byte swap = squadOrder[team * 16 + firstIndex];
               squadOrder[team * 16 + firstIndex] = squadOrder[team * 16 + secondIndex];
               squadOrder[team * 16 + secondIndex] = swap;
            }
         } else {
            byte firstIndex = -1;
            byte secondIndex = -1;
            if (gameState != 2 || matchPaused) {
               for (byte index = 0; index < 16; ++index) {
                  if (squadOrder[team * 16 + index] == first) {
                     firstIndex = index;
                  }

                  if (squadOrder[team * 16 + index] == second) {
                     secondIndex = index;
                  }
               }

               byte swap = squadOrder[team * 16 + firstIndex];
               squadOrder[team * 16 + firstIndex] = squadOrder[team * 16 + secondIndex];
               squadOrder[team * 16 + secondIndex] = swap;
            }

            // A unit moved to a slot of 11 or above has its cards cleared and is reset to the
            // current tick.
            firstUnit.cards = 0;
            firstUnit.resetAt(clockMinutes);
         }

         // Runs for both branches so the moved unit is resynced from the current tick.
         firstUnit.lastMinute = clockMinutes - 1;
         firstUnit.syncTo(clockMinutes);
      }
   }

   public static boolean hasChanged() {
      // True when either team's subsLeft differs from its announcedSubsLeft.
      return announcedSubsLeft[0] != subsLeft[0] || announcedSubsLeft[1] != subsLeft[1];
   }

   public static void moveSquadPlayer(int team, int from, int to) {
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
         if (to >= 11 && (subsLeft[team] == 0 || lineupLinks[base + to] >= 32 || GameState.teams[team].units[from].status != 0)) {
            return;
         }

         // keeper cards only trade places with keeper cards
         boolean fromIsKeeper = (squadRecords[team * 208 + from * 13 + 7] & 7) == 0;
         boolean toIsKeeper = (squadRecords[team * 208 + to * 13 + 7] & 7) == 0;
         if (fromIsKeeper) {
            if (!toIsKeeper) {
               return;
            }
         } else if (toIsKeeper) {
            return;
         }

         if (team != 1 && !matchPaused) {
            swapSquadPlayers(team, from, to);
            return;
         }

         // In matchPaused, team 0 moves between rows 0-10 carry any links: a row holding 11 or more
         // keeps its link and that spare slot is pointed at the new row.
         if (team != 1 && to < 11) {
            byte fromCard = lineupLinks[from];
            byte toCard = lineupLinks[to];
            swapSquadPlayers(0, from, to);
            if (fromCard >= 11) {
               lineupLinks[fromCard] = (byte) to;
               lineupLinks[to] = fromCard;
               lineupLinks[from] = toCard >= 11 ? toCard : (byte) from;
            }

            if (toCard >= 11) {
               lineupLinks[toCard] = (byte) from;
               lineupLinks[from] = toCard;
               lineupLinks[to] = fromCard >= 11 ? fromCard : (byte) to;
            }

            GameState.teamA.units[from].refreshStats();
            GameState.teamA.units[to].refreshStats();
            return;
         }

         // Counts spare slots already taken (below 11) or closed (32 and up), stopping past two;
         // with more than two, an unlinked row cannot be paired with a spare slot.
         byte usedBench = 0;

         for (int slot = 0; slot < 5; ++slot) {
            if (lineupLinks[base + 11 + slot] < 11 || lineupLinks[base + 11 + slot] >= 32) {
               ++usedBench;
            }

            if (usedBench > 2) {
               break;
            }
         }

         if (usedBench > 2 && lineupLinks[base + from] < 11 && lineupLinks[base + to] > 10) {
            return;
         }

         byte linked;
         // A row already linked to a different spare slot first undoes that link, putting both
         // cells back to their own values.
         if ((linked = lineupLinks[base + from]) > 10 && linked != to) {
            lineupLinks[base + from] = lineupLinks[base + linked];
            lineupLinks[base + linked] = linked;
         }

         // Two plain rows swap their card records; otherwise only the cell values trade, which
         // makes or moves a link.
         if (linked != to && lineupLinks[base + to] < 11) {
            swapSquadPlayers(team, lineupLinks[base + from], lineupLinks[base + to]);
         } else {
            byte swap = lineupLinks[base + from];
            lineupLinks[base + from] = lineupLinks[base + to];
            lineupLinks[base + to] = swap;
         }

         substitutingTeam = team;
      }
   }

   /**
    * Commits a team's pending links: each linked bench player comes on. Each taken spare slot is
    * recorded and closed as 43 + slot, so later moves into it are refused; untaken ones reset to
    * their own index. With subsLeft at 3,
    * spare-slot entries go to substitutionPairs 3, 4, 5 and linked rows to 0, 1, 2; every row then holds
    * its own index again.
    */
   public static void commitSubstitutions(int team) {
      int remaining = subsLeft[team];
      int base = 16 * team;

      for (int slot = 0; slot < 5; ++slot) {
         if (lineupLinks[base + 11 + slot] < 11) {
            bonusFlags[3 * team + 3 - subsLeft[team]] = lineupLinks[base + 11 + slot];
            substitutionPairs[6 * team + 6 - subsLeft[team]] = lineupLinks[base + 11 + slot];
            subsLeft[team]--;
            lineupLinks[base + 11 + slot] = (byte) (43 + slot);
         } else if (lineupLinks[base + 11 + slot] < 32) {
            lineupLinks[base + 11 + slot] = (byte) (11 + slot);
         }
      }

      for (int row = 0; row < 11; ++row) {
         if (lineupLinks[base + row] > 10) {
            swapSquadPlayers(team, row, lineupLinks[base + row]);
            substitutionPairs[6 * team + 3 - remaining] = lineupLinks[base + row];
            --remaining;
         }

         lineupLinks[base + row] = (byte) row;
      }
   }

   private static void drawFixtureList() {
      graphics.setClip(0, 0, 240, 320);
      drawPanel(11, 70, 217, 155);
      graphics.setColor(1846243);
      graphics.fillRect(11, 55, 217, 18);
      String title;
      if (competitionMode == 1) {
         int firstRound;
         if (screenId == 115 && (competitionId != 2 || !isSecondLeg)) {
            firstRound = 4;
         } else {
            firstRound = 3;
         }

         if (!knockoutStage) {
            title = getString(204);
         } else {
            // competitionRound 5 with firstRound 3 picks string 207.
            title = getString(205 + competitionRound - firstRound);
         }
      } else {
         title = getString(29);
      }

      drawText(graphics, title, 120, 59, 2, 2, 0);
      fixtureRowCount = 0;

      // Entries are 4 bytes, two cell indexes then two numbers. The list ends at the first entry
      // starting with -1, or after teamCount / 2 entries.
      while (fixtureRowCount < teamCount >> 1 && roundFixtures[fixtureRowCount * 4] != -1) {
         ++fixtureRowCount;
      }

      fixtureRowY = autoScrollY;

      for (int row = 0; row < fixtureRowCount; ++row) {
         // In mode 1 outside the knockout stage, every two rows share a header labelled A, B and so on, adding
         // 36 px.
         if (row % 2 == 0 && !knockoutStage && competitionMode == 1) {
            fixtureRowY += 32;
            if (fixtureRowY > 80 + fontMetrics[2] && fixtureRowY < 199 - fontMetrics[2]) {
               drawText(graphics, getString(203) + " " + (char) (65 + (row >> 1)), 34, fixtureRowY + 3, 2, 1, 0);
            }

            fixtureRowY += 4;
         }

         fixtureRowY += 23;
         // Rows are drawn only between y 92 and 199.
         if (fixtureRowY > 92 && fixtureRowY < 199) {
            // which of the two entries is drawn on the left
            int side = 0;
            if (competitionId == 2) {
               if (screenId == 115) {
                  if (isSecondLeg && competitionRound >= 3 || competitionRound == 1 && !isSecondLeg || competitionRound == 2 || competitionRound == 7) {
                     side = 0;
                  } else {
                     side = 1;
                  }
               } else if (isSecondLeg && competitionRound < 6) {
                  side = 1;
               } else {
                  side = 0;
               }
            }

            // The entry equal to matchSlots[0] blinks: drawn for 5 of every 10 counts.
            if (roundFixtures[row * 4 + side] != matchSlots[0] || screenFrames % 10 < 5) {
               drawTeamFlag(graphics, slotTeams[roundFixtures[row * 4 + side]], 34, fixtureRowY);
               drawOutline(graphics, 34, fixtureRowY);
            }

            drawText(graphics, teamShortNames[slotTeams[roundFixtures[row * 4 + side]]], 60, fixtureRowY + 3, 2, 1, 0);
            if (roundFixtures[row * 4 + (1 - side)] != matchSlots[0] || screenFrames % 10 < 5) {
               drawTeamFlag(graphics, slotTeams[roundFixtures[row * 4 + (1 - side)]], 185, fixtureRowY);
               drawOutline(graphics, 185, fixtureRowY);
            }

            drawText(graphics, teamShortNames[slotTeams[roundFixtures[row * 4 + (1 - side)]]], 180, fixtureRowY + 3, 2, 4, 0);
            if (screenId == 115) {
               // The two numbers follow side so each stays next to its own entry.
               drawText(graphics, roundFixtures[row * 4 + 2 + side] + getString(445) + roundFixtures[row * 4 + 3 - side], 121, fixtureRowY + 3, 2, 2, 0);
            } else {
               drawText(graphics, getString(446), 120, fixtureRowY + 3, 2, 2, 0);
            }
         }
      }

      --autoScrollY;
      // autoScrollY scrolls up 1 px per call and restarts at 187 once the list has passed y 56; 4 rows
      // with headers give 4 * 3 * 26 / 2 = 156, so the reset comes when autoScrollY drops below -100.
      if (autoScrollY + fixtureRowCount * (!knockoutStage && competitionMode == 1 ? 3 : 2) * 26 / 2 < 56) {
         autoScrollY = 187;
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
      if (goalLog[record * 6] != goalLog[record * 6 + 2]) {
         if (goalLog[record * 6 + 2] == 0) {
            scorerTeam = 0;
            scorerText = getScorerName(record, scorerTeam);
         } else {
            scorerTeam = 1;
            scorerText = squadPlayerNames[1][goalLog[record * 6 + 1]];
         }

         scorerText = scorerText + getString(427);
      } else if (goalLog[record * 6] == 0) {
         scorerTeam = 0;
         scorerText = getScorerName(record, scorerTeam);
      } else {
         scorerTeam = 1;
         scorerText = squadPlayerNames[1][goalLog[record * 6 + 1]];
      }

      scorerText = scorerText + " " + goalLog[record * 6 + 3] + "'";
   }

   /**
    * Matches byte 1 of the record against byte 8 of team 0's 16 card records; a match for a team
    * other than the player's side gives controlledPlayerName, and no match gives an empty string.
    */
   private static String getScorerName(int record, int team) {
      for (int card = 0; card < 16; ++card) {
         if (goalLog[record * 6 + 1] == squadRecords[0 + card * 13 + 8]) {
            if (team != GameState.teamA.side) {
               return controlledPlayerName;
            } else {
               return squadPlayerNames[team][card] + " ";
            }
         }
      }

      return "";
   }

   private static void drawCursor(int x, int y, int style) {
      // Clipping to messageIconWidth by messageIconHeight shows only the top-left cell of the image.
      graphics.setClip(x, y, messageIconWidth, messageIconHeight);
      if (style == 1) {
         graphics.drawImage(altMessageIcon, x, y, 0);
      } else {
         graphics.drawImage(messageIcon, x, y, 0);
      }
   }

   private static void drawBackdrop(boolean skipWorld, boolean shade) {
      graphics.setClip(0, 0, 240, 320);
      if (!skipWorld && matchPaused && !inDialog) {
         drawMapAt(cameraX, cameraY);
         renderWorld();
      }

      if (shade && shadeImage != null) {
         graphics.setClip(0, 0, 240, 320);

         // The shade image is laid every 2 px down the full screen.
         for (int y = 0; y < 320; y += 2) {
            graphics.drawImage(shadeImage, 0, y, 0);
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
      // && binds tighter, so screen 3 always, and screen 124 only in matchPaused, use the frames 3
      // further on.
      if (screenId == 3 || screenId == 124 && matchPaused) {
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
      if (screenId == 3 || screenId == 124 && matchPaused || screenId == 121 && matchPaused) {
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
      // scrollPassDone marks each full pass.
      lastTextWidth = drawText(graphics, addedTimeText, tickerX, 37, 2, 17, 0);
      tickerX -= 3;
      if (tickerX + lastTextWidth < 0) {
         tickerX = 240;
         scrollPassDone = true;
      }

      graphics.setClip(0, 0, 240, 320);
   }

   private static void drawFooter(String text) {
      drawLabel(text, 0, 297, 240, 15, 2132310789);
   }
    private static boolean popupDirty;

    private static int[] menuIds;
    public static int iconOffsetX;

    /**
     * Scrolling one-line label: each call draws the text at labelScrollX and moves it 3 px left. labelScrollX is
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
        lastTextWidth = drawText(graphics, label, labelScrollX, y + height / 2, 2, 17, 0);
        labelScrollX -= 3;
        // text scrolled fully out on the left: restart at the right edge
        if (labelScrollX + lastTextWidth < x) {
            labelScrollX = clipRight;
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
        int column = 0;
        // Columns stop at x 240 and rows at y 320. A width of 0 runs no column, so the divisions
        // never see zero.
        for (int i = x; i < (x + width > 240 ? 240 : x + width); i++) {
            column = i - x;
            g.setColor(startR + (deltaR * column / width), startG + (deltaG * column / width), startB + (deltaB * column / width));
            g.drawLine(i, y, i, y + height > 320 ? 320 : y + height);
        }
    }

    /**
     * Does no wrapping itself: lines split on '^', and the line height is scaled by 4/3.
     */
    private static int drawTextLine(String text, int x, int y, int lineHeight, int unused, int align, int style, int maxLines) {
        return drawTextBlock(text, x, y, lineHeight, align, style, maxLines, false, false);
    }

    private static int drawTextBlock(String text, int x, int y, int lineHeight, int align, int style, int maxLines, boolean breakOnSpace, boolean drawItemCheck) {
        int startX;
        int textLength = 0;
        int lineStart = 0;
        int lineNum = 0;
        int dashLineCount = 0;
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

        textLength = text.length();

        while (lineStart < textLength) {
            int lineEnd = text.indexOf(breakOnSpace ? 32 : '^', lineStart);
            if (lineEnd == -1) {
                lineEnd = textLength;
            }

            if (y > 0 && y < 320) {
                String line = text.substring(lineStart, lineEnd);

                if (screenId == 119 || screenId == 121 || screenId == 113 || screenId == -1) {
                    // dashLineCount counts earlier lines that began with '-', so this appends the app's
                    // MIDlet-Version property to the second such line. It happens only for texts
                    // over 300 characters and not on screen 121.
                    if (dashLineCount == 1 && screenId != 121 && text.length() > 300 && line != null && !line.equals("") && line.trim().charAt(0) == '-') {
                        line = new StringBuffer().append(line).append(" ")
                                .append(GameMIDlet.midlet.getAppProperty("MIDlet-Version")).toString();
                    }

                    graphics.setColor(16777215);
                    // a leading '-' marks a highlighted line
                    if (line.length() != 0 && line.charAt(0) == '-') {
                        graphics.setColor(16776960);
                        line = line.substring(1, line.length());
                    }
                }

                if (screenId != 119 && screenId != 121 && screenId != 113 && screenId != -1) {
                    int font = 2;
                    if ((!hasTeamUnlock || !showingUnlock) && screenId == 113) {
                        font = 1;
                    }
                    if (screenId == 112) {
                        font = 1;
                    }
                    if (maxLines == -1) {
                        drawText(graphics, line, x, y, font, align, style);
                    } else if (y >= listStartY && y <= listStartY + (lineHeight * (maxLines - 1))) {
                        drawText(graphics, line, x, y, font, align, style);
                    }
                } else if (y >= 89 && y <= 267 - fontLeading[2] * 2) {
                    if (screenId == 119 || screenId == 113) {
                        drawText(graphics, line, x, y, 2, 2, 0);
                    } else if (screenId == -1) {
                        drawText(graphics, line, x, y, 2, 1, 0);
                    } else {
                        drawText(graphics, line, x, y, 2, 1, 0);
                    }
                }
            }

            // dashLineCount is counted after the line is handled, for every line, including lines outside the
            // visible 0..320 band.
            if (screenId == 119 || screenId == 121 || screenId == 113 || screenId == -1) {
                String line = text.substring(lineStart, lineEnd);
                if (line != null && !line.equals("") && line.trim().charAt(0) == '-') {
                    dashLineCount++;
                }
            }

            y += lineHeight;
            lineStart = lineEnd + 1;
            lineNum++;
        }

        // Returns every line walked, drawn or not; 0 when the fitted text is null.
        return lineNum;
    }

    private static void drawUnloadProgress() {
        // Nothing is drawn before the first progress frame.
        if (stateFrame == 0) {
            return;
        }

        graphics.setClip(0, 0, 240, 320);

        if (gameLoaded) {
            clearScreen(16777215);
            // Anchor 3 is HCENTER | VCENTER, so the image is centred on the 240 x 320 screen.
            graphics.drawImage(loadingBackdrop, 120, 160, 3);
            loaderObject.update();
            loaderObject.sprite.drawFlipped(graphics, 210, 290, false, false, loaderObject.frame, 0);
            return;
        }

        // The background is cleared once, on the first frame after resumedFromBackground is set.
        if (resumedFromBackground) {
            clearScreen(29238);
            resumedFromBackground = false;
        }

        drawPanel(19, 99, 202, 42);
        drawText(graphics, getString(317), 120, 114, 2, 18, 0);
        if (stateFrame != 0) {
            drawProgressBar(65, 128, 110, stateFrame, 30);
        }
    }

    private static void drawSoundPrompt() {
        // The frame and title are drawn only when needsRedraw is set; later calls repaint just the
        // two rows.
        if (needsRedraw) {
            fillRectFramed(30, 100, 180, 120, 1246245, true);
            // Screen 16 uses string 400; every other screen uses 399.
            drawText(graphics, getString((screenId != 16 ? 0 : 1) + 399), 120, 100 + fontLeading[2] + 10 + 5, 1, 2, 0);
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
        if (stateFrame == 0) {
            return;
        }
        resetLayout();
        drawHeader("INFO", false, false);
        needsRedraw = false;
        drawPanel(6, 58, 228, 157);
        drawText(graphics, getString(247), 120, 73 + fontLeading[1] / 2 - 15 + 2, 1, 2, 0);
        int level = randomTip[0];
        String text = wrapText(getString(318 + level), 214);
        // Vertically centres up to three lines: one line starts at 122 and three at 104. More
        // lines start higher.
        drawTextLine(text, 120, 104 + ((3 - countLines(text)) * 9), 9, 1, 2, 0, -1);
        if (menuChoice >= 1 || gameState != 10) {
            if (trainingType == 2) {
                drawText(graphics, getString(98), 120, 186, 2, 2, 0);
            } else if (trainingType == 6) {
                drawText(graphics, getString(96 + GameState.challengeLevel), 120, 186, 2, 2, 0);
            } else if (stateFrame < 7) {
                if (teamNames[0] != null) {
                    drawText(graphics, new StringBuffer().append(teamNames[0]).append(" ").append(getString(428)).append(" ").append(teamNames[1]).toString(), 120, 186, 2, 2, 0);
                }
            } else if (((stateFrame - 7) / 3) < 11) {
                drawText(graphics, squadPlayerNames[0][(stateFrame - 7) / 3], 120, 186, 2, 2, 0);
            }
        }
        drawProgressBar(51, 199, 136, stateFrame, 38);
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
        // the top rule starts at bannerRuleX, which grows by 120 per frame.
        if (bannerX < 46) {
            graphics.setColor(8962934);
            graphics.drawLine(0, 54 + bandInset, bannerX * 46, 54 + bandInset);
            graphics.drawLine(240 - (bannerX * 46), 95 - bandInset, 240, 95 - bandInset);
        } else {
            graphics.setColor(8962934);
            graphics.drawLine(bannerRuleX, 54 + bandInset, 240, 54 + bandInset);
        }

        if (bannerX > 5) {
            // The track starts only on frame 6, the first frame the band is drawn, and not while
            // matchPeriod is 99.
            if (GameState.subState == 0 && GameState.state >= 3 && GameState.state <= 8 && matchPeriod != 99 && bannerX == 6) {
                playTrack(6);
            }
            graphics.setColor(0);
            graphics.fillRect(0, 55 + bandInset - 2, 240, 2);
            graphics.fillRect(0, 55 + bandInset + 40 - (bandInset << 1), 240, 2);
            drawGradient(graphics, 0, 55 + bandInset, 240, 40 - (bandInset << 1), 0, 1846243);
            graphics.setClip(0, 26, 240, 320);

            int x = 216 - arrowImage.getWidth();
            if (bannerX < 40) {
                graphics.drawImage(arrowImage, x, 46, 0);
            }
            if (bannerX < 41) {
                drawText(graphics, text, x >> 1, 75, 0, 18, 0);
            }
            // Frames 41 to 45 each move both rules 4 px inward, so the band height 40 - 2 *
            // bandInset shrinks by 8 per frame.
            if (bannerX > 40 && bannerX < 46) {
                bandInset += 4;
            }
            if (bannerX > 45) {
                bannerRuleX += 120;
            }
        }
        bannerX++;
    }

    private static void drawScorePanel() {
        if (GameState.state != 1) {
            // Outside stage 1 the panel height shrinks to three quarters on each call. The end of
            // the method restores it to three font-2 lines plus 6.
            messageBoxHeight = messageBoxHeight * 3 / 4;
        }
        if (trainingType == 2) {
            // This return leaves messageBoxHeight without the restore.
            return;
        }
        graphics.setClip(0, 0, 240, 320);
        scrollLine(239, messageBoxHeight, 72);
        // Scores are drawn only on banner frames 6 to 66.
        if (bannerX <= 5 || bannerX >= 67) {
            messageBoxHeight = (fontLeading[2] * 3) + 6;
            return;
        }
        int y = 240 + (messageBoxHeight >> 1) - (GameState.state == 1 ? 6 : 0);
        drawSideFlag(GameState.homeSide, 62, y, 16);
        drawFlagShadow(graphics, 62, y, 0, 16);
        drawSideFlag(GameState.awaySide, 157, y, 16);
        drawFlagShadow(graphics, 157, y, 0, 16);
        drawText(graphics, matchShortNames[GameState.homeSide], 52, y, 0, 20, 0);
        drawText(graphics, matchShortNames[GameState.awaySide], 188, y, 0, 17, 0);
        // the scoring side's number blinks
        if (GameState.state != 1 || GameState.scoringTeam != GameState.homeSide || GameState.blinkTimer % 6 < 3) {
            // userIsHome decides which of teamA and teamB sits on the left.
            Team team = userIsHome ? GameState.teamA : GameState.teamB;
            drawText(graphics, new StringBuffer().append("").append(team.score).toString(), 112, y, 0, 20, 0);
        }
        if (GameState.state != 1 || GameState.scoringTeam != GameState.awaySide || GameState.blinkTimer % 6 < 3) {
            Team team = userIsHome ? GameState.teamB : GameState.teamA;
            drawText(graphics, new StringBuffer().append("").append(team.score).toString(), 129, y, 0, 17, 0);
        }
        drawText(graphics, "-", 120, y, 0, 18, 0);
        if (GameState.state == 1) {
            drawText(graphics, scorerText, 120, y + fontLeading[1], 2, 2, 0);
        }
        messageBoxHeight = (fontLeading[2] * 3) + 6;
    }

    private static void drawMessagePanel() {
        prepareTextPanel();
        if (GameState.subState != 3) {
            commentaryText = fitTextWidth(commentaryText, 53, 223);
            int lines = countLines(commentaryText);
            // More than three wrapped lines grow the panel to fit them.
            if (lines > 3) {
                messageBoxHeight = (fontLeading[2] * lines) + 6;
            }
        }
        scrollLine(210, messageBoxHeight + 6, 35);
        if (bannerX > 5 && bannerX < 30) {
            // Choices replace the text only in subState 12, with a slot whose announcedSubsLeft and
            // subsLeft differ.
            if (substitutingTeam == -1 || announcedSubsLeft[substitutingTeam] == subsLeft[substitutingTeam] || GameState.subState != 12) {
                commentaryText = wrapText(commentaryText, 167);
                commentaryText = fitTextWidth(commentaryText, 53, 223);
                int lines = countLines(commentaryText);
                drawTextLine(commentaryText, 53, 210 + (messageBoxHeight - (lines * 9)) / 2, 9, 1, 1, 0, -1);
            } else {
                drawSubstitutionList(substitutingTeam, bannerX < 17 ? 3 : 0);
            }

            if (GameState.subState == 2) {
                drawCursor(5, 206 + messageBoxHeight - messageIconHeight, 1);
            } else {
                drawCursor(5, 206 + messageBoxHeight - messageIconHeight, 0);
            }
        }
        messageBoxHeight = (fontLeading[2] * 3) + 6;
    }

    private static void drawSubstitutionList(int slot, int mode) {
        drawFramedSideFlag(slot, 53, 225);
        graphics.setColor(13421772);
        int count = announcedSubsLeft[slot] - subsLeft[slot];
        for (int i = 0; i < announcedSubsLeft[slot] - subsLeft[slot]; i++) {
            graphics.setClip(53, 207, 187, messageBoxHeight + 6);
            graphics.setColor(mode == 3 ? 0 : 39168);
            // Rows are centred on y 230 in 10 px steps. With count 3 the offsets are -10, 0 and
            // +10.
            int arrowY = 230 + (i * 2 - count + 1) * 10 / 2 + 3;
            // Mode 0 points the triangle up; other modes point it down.
            graphics.fillTriangle(191, arrowY - (mode == 0 ? 0 : 5), 200, arrowY - (mode == 0 ? 0 : 5), 195, arrowY - (mode == 0 ? 5 : 0));
            // substitutionPairs holds six entries per slot.
            drawText(graphics, squadPlayerNames[slot][substitutionPairs[6 * slot + i + mode + 3 - announcedSubsLeft[slot]]], 78,
                    234 + fontMetrics[2] + (i * 2 - count + 1) * 10 / 2, 2, 9, 0);
        }
    }

    private static void drawMenuItems(Graphics g, int x, int y, int itemCount, int selectedIndex, int[] itemLabels, int textOffset) {
        int startIdx;
        int itemHeight = itemCount == 2 ? 27 : 18;

        g.setClip(0, 0, 240, 320);

        // Screens 101, 3 and 137 start at the scroll offset menuScrollOffset. menuScrollOffset is zeroed for every
        // screen except 101 and 3.
        if (screenId == 101 || screenId == 3 || screenId == 101 || screenId == 137) {
            startIdx = 1;
        } else {
            startIdx = 0;
        }

        if (screenId != 101 && screenId != 3) {
            menuScrollOffset = 0;
        }

        int index = 0 + (startIdx != 0 ? menuScrollOffset : 0);

        for (int i = index; i < itemCount; i++) {
            // Hidden rows do not advance y, so the visible rows close up.
            if (!moreGamesShown && screenId == 101 && i == 4) {
                continue;
            }
            if (screenId == 101 && i == 5) {
                continue;
            }
            if (!extrasShown && screenId == 101 && i == 6) {
                continue;
            }

            if (highlightIndex != selectedIndex) {
                highlightIndex = selectedIndex;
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

            int textY = y + 1 + fontLeading[1] / 2;
            int textX = x + textOffset;

            if (screenId == 101 && i == 4) {
                drawText(g, getString(itemLabels[i]), textX + 2, textY, 1, 2, 1);
            } else if (screenId == 101 && i == 6) {
                drawText(g, getString(itemLabels[i]), textX + 2, textY, 1, 2, 1);
            } else {
                drawText(g, getString(itemLabels[i]), textX + 2, textY, 1, 2, 0);
            }

            // The logo blinks, shown on 4 of every 7 frameCount ticks.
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

    private static void drawFrame(int x, int y, int width, int height, int cut, int lineColor) {
        drawTabButton(x, y, width, height, cut, 0, lineColor, 0);
    }

    private static void drawFramedBox(int x, int y, int width, int height, int cut, int color, boolean inset) {
        drawBevelBox(x, y, width, height, cut, color, inset);
    }
    public static int pitchViewOriginX;
    public static int pitchFarY;
    public static int pitchFarWidth;
    public static int pitchNearY;
    public static byte[][] matchTeamStats;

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

    private static void drawDivider(int x1, int y1, int x2, int y2) {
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
            drawDivider(x, (y + dividerY) - 3, (x + w) - 3, (y + dividerY) - 3);
        }
        GameObject.hud.sprite.drawFrame(graphics, titleFrame, 0, 15, (y + dividerY) - 13, 0, 0);
    }

    private static void drawStatChart(int x, int y, int radius) {
        GameObject.hud.sprite.drawFrame(graphics, 44, 0, x, y + 0, 0, 0);
        int[] xs = polyX[0];
        // Slot 0 of polyX/polyY is shared; drawShapeOutline with slot 0 overwrites these vertices.
        polyX[0][3] = x;
        xs[0] = x;
        polyY[0][0] = y - radius;
        // Vertex 0 is the top, 1 and 2 are on the right, 3 is the bottom, and 4 and 5 are on the
        // left.
        polyX[0][1] = polyX[0][2] = x + ((radius * cos30) >> 8);
        polyY[0][1] = polyY[0][5] = y - ((radius * sin30) >> 8);
        polyY[0][2] = polyY[0][4] = y + ((radius * sin30) >> 8);
        polyY[0][3] = y + radius;
        polyX[0][4] = polyX[0][5] = x - ((radius * cos30) >> 8);
        drawText(graphics, getString(158), polyX[0][0], (polyY[0][0] - fontMetrics[2]) + fontLeading[2], 2, 2, 0);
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
        // matchTeamStats[0] and matchTeamStats[1] read through teamStatOrder; any other array, even an
        // equal copy, uses cardStatOrder.
        if (shape == matchTeamStats[0] || shape == matchTeamStats[1]) {
            offsets = teamStatOrder;
        } else {
            offsets = cardStatOrder;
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
        // cos30 and sin30 are fixed-point factors with 8 fractional bits, hence the >> 8.
        // For example, (10 - 4) * 5 * 222 >> 8 = 26.
        polyX[slot][1] = x + (((10 - upperRight) * scale * cos30) >> 8);
        polyY[slot][1] = y - (((10 - upperRight) * scale * sin30) >> 8);
        polyX[slot][2] = x + (((10 - lowerRight) * scale * cos30) >> 8);
        polyY[slot][2] = y + (((10 - lowerRight) * scale * sin30) >> 8);
        polyX[slot][3] = x;
        polyY[slot][3] = y + ((10 - bottom) * scale);
        polyX[slot][4] = x - (((10 - lowerLeft) * scale * cos30) >> 8);
        polyY[slot][4] = y + (((10 - lowerLeft) * scale * sin30) >> 8);
        polyX[slot][5] = x - (((10 - upperLeft) * scale * cos30) >> 8);
        polyY[slot][5] = y - (((10 - upperLeft) * scale * sin30) >> 8);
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
        // right. bannerX and bandFrame must be zeroed with resetCounters first.
        if (bandFrame - startFrame < duration + 1 && bandFrame - startFrame >= 0) {
            graphics.setClip(0, lineY - 1, 240, 2);
            graphics.setColor(Integer.MAX_VALUE);
            graphics.drawLine(240 - bannerX, lineY, (240 - bannerX) + 70, lineY);
            if ((240 - bannerX) - 1 > restX) {
                bannerX += (240 - restX) >> 1;
            }
        } else if (bandFrame - startFrame > duration + 1 && bandFrame - startFrame < duration + 3) {
            bannerX = restX;
        } else if (bandFrame - startFrame < duration + exitFrame + 1 && bandFrame - startFrame >= exitFrame) {
            graphics.setClip(0, lineY - 1, 240, 2);
            graphics.setColor(Integer.MAX_VALUE);
            graphics.drawLine(bannerX, lineY, bannerX + 70, lineY);
            if (bannerX < 240) {
                bannerX += (240 - restX) >> 1;
            }
        }
        // scrollBanner and scrollLine share this counter, and each call advances it.
        bandFrame++;
    }

    private static void scrollLine(int top, int height, int endFrame) {
        // Past endFrame + 20 the method returns without advancing bandFrame, so the counter stops
        // here.
        if (bandFrame > endFrame + 20) {
            return;
        }
        // For example, height 80 gives step 10. bandInset grows over the five frames before
        // endFrame to 50, and the band height 79 - 100 falls below zero, so the band is no longer
        // drawn.
        int step = (height >> 1) / 4;
        graphics.setClip(0, top, 240, height + 1);
        graphics.setColor(10289013);
        if (bandFrame < endFrame) {
            // The line grows 46 pixels per frame, spanning the 240-pixel width by frame 6. This
            // matches the bandFrame > 5 check below.
            graphics.drawLine(0, top + bandInset, bandFrame * 46, top + bandInset);
        } else {
            graphics.drawLine(bannerX, top + (height / 2), 240, top + (height / 2));
        }
        if (bandFrame > 5) {
            if ((height - 1) - (bandInset * 2) > 0) {
                drawGradient(graphics, 0, (top + 1) + bandInset, 240, (height - 1) - (bandInset * 2), 0, 1846243);
            }
            if ((height - 1) - (bandInset * 2) > 10) {
                graphics.setColor(0);
                graphics.fillRect(0, ((top + 1) + bandInset) - 2, 240, 2);
                graphics.fillRect(0, (top + 1) + bandInset + (height - 1) - (bandInset * 2), 240, 2);
            }
            if (bandFrame > endFrame - 6 && bandFrame < endFrame) {
                bandInset += step;
            }
            if (bandFrame > endFrame) {
                // bannerX must start at 0. Two steps of 120 push the line off the 240-pixel
                // screen.
                bannerX += 120;
            }
        }
        bandFrame++;
    }

    private static void setCameraCentered(int left, int top, int width, int height, int margin) {
        setCamera(left, top, width, height, margin, true);
    }

    private static void setCamera(int left, int top, int width, int height, int margin, boolean perspective) {
        if (perspective) {
            pitchViewOriginX = left;
            pitchViewTop = top;
            pitchViewWidth = width;
            pitchViewHeight = height;
            pitchFarY = pitchViewTop;
            // The far row is narrower by margin on each side, and the near row (pitchNearWidth) uses the
            // full width. projectPoint interpolates between the two.
            pitchFarWidth = pitchViewWidth - (margin * 2);
            pitchNearY = pitchViewTop + pitchViewHeight + 0 + (-5);
            pitchNearWidth = pitchViewWidth;
        } else {
            // Without perspective the origin is the right edge, and projectPoint's x grows
            // leftward as depth rises.
            pitchViewOriginX = left + width;
            pitchViewTop = top;
            pitchViewWidth = width;
            pitchViewHeight = height;
        }
    }

    private static void drawUnitMarkers() {
        for (int i = 0; i < 11; i++) {
            // With needsRedraw every one of the 11 units in team 0 is drawn; otherwise only the
            // selected unit is drawn.
            if (needsRedraw || i == menuIndex) {
                Unit unit = GameState.teams[0].units[i];
                int role = unit.role;
                if (role == 1) {
                    // Role 1 units are projected two columns to the right. projectTile only sets
                    // diagramX/diagramY, which the icon call below reads, so the two calls must stay
                    // in this order.
                    projectTile(unit.formationX + 2, unit.formationY, false);
                } else {
                    projectTile(unit.formationX, unit.formationY, false);
                }
                if (GameState.teams[0].units[i].status == 0) {
                    drawRoleMarker(diagramX - 12, diagramY + 7, role, i == menuIndex && !cursorHidden);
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
            // depth 264 gives row 50. The span is pitchViewHeight - 5, so a camera set with height 5 makes
            // the next line divide by zero.
            int row = (depth * (pitchNearY - pitchFarY) * 2) / 1056;
            // the row width is interpolated between the far and near widths
            int offset = lateral * ((pitchNearWidth * row + pitchFarWidth * (pitchNearY - pitchFarY - row)) / (pitchNearY - pitchFarY)) * 2 / 672;
            diagramX = (offset >> 1) + (pitchViewWidth >> 1) + pitchViewOriginX;
            diagramY = pitchFarY + row;
            return;
        }
        diagramX = -depth * 2 * pitchViewHeight / 672 + pitchViewOriginX;
        diagramY = lateral * pitchViewWidth / 1056 + pitchViewTop + (pitchViewHeight >> 1);
    }

    private static void setCameraOffset(int x, int y, int w, int h, boolean rotated) {
        if (!rotated) {
            pitchViewOriginX = x + 0;
            pitchViewTop = y + 0;
            pitchViewWidth = w + 0;
            pitchViewHeight = h + 0;
        } else {
            // When rotated, the origin is the bottom edge and the axes swap. This must pair with
            // projectTile(..., true), which swaps them back.
            pitchViewOriginX = y + 0 + h;
            pitchViewTop = x;
            pitchViewHeight = w;
            pitchViewWidth = h;
        }
    }

    private static void projectTile(int col, int row, boolean rotated) {
        // Each tile is 32 units, so 1056 wide is 33 columns and 672 high is 21 rows. Column 0
        // lands on the area's centre, not its left edge.
        int px = col << 5;
        int py = row << 5;
        if (rotated) {
            diagramX = py * pitchViewWidth / 1056 + (pitchViewHeight >> 1) + pitchViewTop;
            diagramY = -px * pitchViewHeight / 672 - (pitchViewWidth >> 1) + pitchViewOriginX;
            return;
        }
        diagramX = px * pitchViewWidth / 1056 + (pitchViewWidth >> 1) + pitchViewOriginX;
        diagramY = py * pitchViewHeight / 672 + (pitchViewHeight >> 1) + pitchViewTop;
    }

    private static void drawScene() {
        if (menuBackdropSheet != null) {
            menuBackdropSheet.drawFrame(graphics, 0, 0, 0, 0, 0, 0);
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
            drawTextBlock(new StringBuffer().append(getString(79 + competitionId)).append(getString(455)).toString(), 120 + bounce[(frameCounter / 2) % 8], 103, fontMetrics[1], 2, 0, -1, false, true);
        }
        if (frameCounter > 44 + 11) {
            drawDialog(getString(316));
        }
        frameCounter++;
    }

    public static void resetCounters() {
        bandFrame = 0;
        bannerX = 0;
        bandInset = 0;
    }

    /**
     * Only the first occurrence of marker is replaced. If it is absent, text is returned
     * unchanged.
     */
    public static String replaceChar(String text, char marker, String replacement) {
        StringBuffer stringBuffer = new StringBuffer(text);
        int markerIndex = text.indexOf(marker);
        if (markerIndex != -1) {
            stringBuffer.deleteCharAt(markerIndex);
            return stringBuffer.insert(markerIndex, replacement).toString();
        }
        return text;
    }

    private static void drawPitchTrapezoid(int x, int y, int w, int h, int slant, int fillColor, int stripeColor, int style) {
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
        // The menu is unlocked only when competitionMode is 0 and trainingType is neither 2 nor 6.
        return (competitionMode == 0 && trainingType != 2 && trainingType != 6) ? false : true;
    }
    public static int bannerIndex;
    public static int allocIndex = 0;
    public static int tutColor;
    public static int slotOffsetX, slotOffsetY;
    public static int stageId;
    public static int maxAnim;
    public static boolean assistOn;
    public static int slotNumber, unitIndex;
    public static int centerX, gridStride;
    private static boolean audioEnabled;
    public static int difficultySetting;
    private static byte[] boardLabels;
    private static boolean isQuickCup;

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
                drawReplayScreen();
                break;
            }
            case 51: {
                drawLineupScreen();
                break;
            }
            case 101: {
                // Music starts on the call where screenFrames has reached 1, and only while
                // menuMusicPending is set. With audioEnabled it then clears menuMusicPending so the track is not
                // started again.
                if (screenFrames == 1 && menuMusicPending) {
                    playTrack(10);
                    if (audioEnabled) menuMusicPending = false;
                }
                if (needsRedraw) {
                    drawBackdrop(true, false);
                    if (!matchPaused) {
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
                    if ((GameCanvas.moreGamesShown || i != 4) && i != 5 && (GameCanvas.extrasShown || i != 6)) {
                        ++itemTotal;
                    }
                }
                int rawSpan = 0, shownCount = 0, index = 0;
                // Walks forward from the scroll offset menuScrollOffset until six shown entries are counted,
                // skipping hidden indices. rawSpan is the raw span those six cover. With menuScrollOffset
                // 0 and both slots disabled, indices 4, 5 and 6 are skipped, so the span is 9.
                // With both slots enabled, only 5 is skipped and the span is 7. Indices past 6
                // always count, so the loop ends.
                while (shownCount < 6) {
                    if ((GameCanvas.moreGamesShown || index + menuScrollOffset != 4) && index + menuScrollOffset != 5 && (GameCanvas.extrasShown || index + menuScrollOffset != 6)) {
                        ++shownCount;
                    }
                    ++rawSpan;
                    ++index;
                }
                drawMenuItems(graphics, 120, 60, menuScrollOffset + rawSpan > 9 ? 9 : (rawSpan + menuScrollOffset), menuIndex, menuIds, 0);
                final int visibleRows = (itemTotal < 6) ? itemTotal : 6;
                // This is the vertical centre of the visible rows at 36 pixels each. For six rows,
                // 65 + (216 - 18) / 2 = 164, and the clips below sit at 164 + 108 + 3 and 164 -
                // 108 - 19.
                final int listCenterY = 65 + ((visibleRows * 36 - 18) / 2);
                if (!needsRedraw) {
                    graphics.setClip(98, listCenterY + visibleRows * 36 / 2 + 3, 35, 20);
                    drawScene();
                    graphics.setClip(98, listCenterY - visibleRows * 36 / 2 - 14 - 5, 35, 20);
                    drawScene();
                }
                // drawActiveArrows is only needed when there are more entries than the six visible
                // rows.
                if (itemTotal > 6) {
                    drawActiveArrows(115, listCenterY - 2, visibleRows * 36 / 2 + 3, 0);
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
                    if (!matchPaused) {
                        graphics.setClip(0, 0, 240, 320);
                    }
                    drawScene();
                }
                // The full list has nine rows, but only two when competitionMode is nonzero or returnScreen is
                // 120. startY centres the panel around 138: 38 for nine rows and 108 for two, with
                // a panel height of 24 per row plus 29.
                int rowCount = (competitionMode == 0) ? 9 : 2;
                if (returnScreen == 120) {
                    rowCount = 2;
                }
                menuIds = new int[] { 116, 117, 118, 119, 120, 121, 122, 123, 124 };
                final int startY = 138 - (rowCount + 1) * 20 / 2;
                if (needsRedraw) {
                    drawPanel(16, startY, 208, rowCount * 24 + 29);
                }
                final int firstRow = (competitionMode == 0) ? settingsListTop : 0;
                for (int i = 0; i < rowCount; ++i) {
                    if (needsRedraw || i == menuIndex) {
                        // settingsListTop shifts the rows of the nine-row list. Only the selected row is
                        // repainted unless a full redraw is pending.
                        int iY = startY + 18 + (i - firstRow) * 24;
                        if (i == menuIndex) {
                            GameObject.hud.sprite.drawFrame(graphics, 54, 0, -2, iY - 2, 0, 0);
                        }
                        // The selected row gets its frame except row 8 while weatherType is 1,
                        // because ballType is pinned to 3 there and cannot be changed.
                        if (i != menuIndex || (menuIndex == 8 && weatherType == 1 && ballType == 3)) {
                        }
                        else {
                            drawActiveArrows(163, iY + 4, 41, 1);
                        }
                        iY += GameCanvas.fontMetrics[1] / 2 + 4;
                        drawText(graphics, getString(menuIds[i]), 26, iY, 2, ((i == menuIndex) ? 17 : 17), 0);
                        String optionString = "";
                        switch (i) {
                            case 0: {
                                // timeLimits holds bytes, and StringBuffer.append(byte) appends
                                // the number, not a character.
                                optionString = new StringBuffer().append(timeLimits[matchLengthIndex]).append(" ").append(getString(102)).toString();
                                break;
                            }
                            case 1: {
                                optionString = getString(135 + difficultySetting);
                                break;
                            }
                            case 2: {
                                optionString = getString(234 + extraTimeChoice);
                                break;
                            }
                            case 3: {
                                // In each setting, the last value of its cycle shows shared string
                                // 125. The other values index their own string run, so the counts
                                // passed to adjustWrapped must stay in step. For example,
                                // stadiumIndex has 7 values and 6 maps to 125, weatherType has 4 and 3
                                // maps to 125, and sleeveLength has 3 and 2 maps to 125.
                                optionString = getString((stadiumIndex == 6) ? 125 : (126 + stadiumIndex));
                                break;
                            }
                            case 4: {
                                optionString = getString((weatherType == 3) ? 125 : (141 + weatherType));
                                break;
                            }
                            case 5: {
                                optionString = getString((sleeveLength == 2) ? 125 : (144 + sleeveLength));
                                break;
                            }
                            case 6: {
                                optionString = getString((refereeColor == 4) ? 125 : (146 + refereeColor));
                                break;
                            }
                            case 7: {
                                optionString = getString(250 + (assistOn ? 0 : 1));
                                break;
                            }
                            case 8: {
                                // ballType 0 to 2 use strings 150 to 152, 3 uses 148 and 4 uses
                                // 125.
                                int ballStringId = 125;
                                if (ballType == 3) {
                                    ballStringId = 148;
                                }
                                else if (ballType == 4) {
                                    ballStringId = 125;
                                }
                                else {
                                    ballStringId = 150 + ballType;
                                }
                                optionString = getString(ballStringId);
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
                menuIndex = adjustWrapped(1, 16, menuIndex, rowCount, true);
                if (menuIndex == 0) {
                    matchLengthIndex = adjustWrapped(64, 4, matchLengthIndex, 5, false);
                    syncGameSave(true);
                }
                if (menuIndex == 1) {
                    difficultySetting = adjustWrapped(64, 4, difficultySetting, 6, false);
                    syncGameSave(true);
                }
                else if (menuIndex == 2) {
                    extraTimeChoice = adjustWrapped(64, 4, extraTimeChoice, 2, false);
                }
                else if (menuIndex == 3) {
                    stadiumIndex = adjustWrapped(64, 4, stadiumIndex, 7, false);
                }
                else if (menuIndex == 4) {
                    // Switching weatherType to 1 forces ballType to 3, and row 8 keeps it there
                    // while weatherType stays 1.
                    weatherType = adjustWrapped(64, 4, weatherType, 4, true);
                    if (weatherType == 1) {
                        ballType = 3;
                    }
                }
                else if (menuIndex == 5) {
                    sleeveLength = adjustWrapped(64, 4, sleeveLength, 3, false);
                }
                else if (menuIndex == 6) {
                    refereeColor = adjustWrapped(64, 4, refereeColor, 5, false);
                }
                else if (menuIndex == 7) {
                    if (isKeyPressed(64) || isKeyPressed(4)) {
                        assistOn = !assistOn;
                    }
                }
                else if (menuIndex == 8) {
                    if (weatherType == 1) {
                        ballType = 3;
                    }
                    else {
                        ballType = adjustWrapped(64, 4, ballType, 5, false);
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
                drawKitsScreen();
                break;
            }
            case 105: {
                drawTactics();
                break;
            }
            case 106: {
                drawMatchReport();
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
                if (!matchPaused) {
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
                    if (!matchPaused) {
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
                drawCompetitionMenu();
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
                final byte[] swayOffsets = { 0, 1, 2, 1, 0, -1, -2, -1 };
                drawHeader(getString(237), false, true);
                String competitionTitle = null;
                // With isQuickCup, string 44 replaces the competition's own title only for
                // competitionId 0.
                if (isQuickCup && competitionId == 0) {
                    competitionTitle = getString(44);
                }
                else {
                    competitionTitle = getString(79 + competitionId);
                }
                drawPanel(5, 96, 230, 128);
                drawTextLine(new StringBuffer().append(getString(453)).append(competitionTitle).append(getString(454)).toString(), 120 + swayOffsets[frameCounter / 4 % 8], 120, 20, 1, 2, 0, -1);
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
                if (hasTeamUnlock && showingUnlock) {
                    final String unlockText = wrapText(getString(347), 214);
                    final int lines = countLines(unlockText);
                    drawTitledPanel(5, 96, 230, 128, 0, 53);
                    drawButton(4, 81, getString(236), 1, 0, 2, true);
                    // The text is centred on y 141 using the font's line height from
                    // fontMetrics[2].
                    drawTextBlock(unlockText, 120, 141 - lines * GameCanvas.fontMetrics[2] / 2, GameCanvas.fontMetrics[2], 2, 0, -1, false, true);
                    graphics.setClip(0, 0, 240, 320);
                    loadMatchTeam(1, unlockedTeam, 0);
                    // The 33 extra pixels make room for the icon and spacing beside the name. Name
                    // and icon are placed from the same width so the pair is centred on the
                    // 240-pixel screen. For a name 60 pixels wide (93 in total), the name is at
                    // 164 and the icon at 77.
                    final int pairWidth = measureText(teamNames[1], 2) + 21 + 4 + 2 + 6;
                    drawText(graphics, teamNames[1], ((240 + pairWidth) >> 1) - 2, 206, 2, 20, 0);
                    drawTeamFlag(graphics, unlockedTeam, ((240 - pairWidth) >> 1) + 4, 199);
                }
                else {
                    drawTrophyWithoutUnlock();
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
                if (SCREEN_4 > 0 && (competitionRound > 0 || isSecondLeg)) {
                    drawPlayerRankings();
                }
                else if (competitionRound >= 3 && competitionMode != 2 && screenId != 126) {
                    drawBracket();
                }
                else {
                    drawSortedEntries();
                }
                drawLabel(new StringBuffer().append(getString(14)).append("   ").append((hintKey != -1) ? getString(hintKey) : "").toString(), 0, 297, 240, GameCanvas.fontMetrics[2] + 10, 2132310789);
                // The header is string 5 normally, 6 for competitionId 2 and 7 for 3 and 4.
                drawHeader(getString(5 + ((competitionId == 2) ? 1 : ((competitionId >= 3 && competitionId <= 4) ? 2 : 0))), screenId == 114, competitionMode != 6);
                processState();
                break;
            }
            case 115: {
                if (needsRedraw) {
                    drawBackdrop(true, false);
                    needsRedraw = false;
                }
                if (!matchPaused) {
                    graphics.setClip(0, 0, 240, 320);
                    drawScene();
                }
                drawFixtureList();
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
                if (!matchPaused) {
                    graphics.setClip(0, 0, 240, 320);
                    drawScene();
                }
                drawFixtureList();
                // The header is string 6 for variants up to 2 and 7 above.
                drawHeader(getString(6 + ((competitionId <= 2) ? 0 : 1)), true, true);
                processState();
                break;
            }
            case 119: {
                if (needsRedraw) {
                    drawBackdrop(true, false);
                    if (!matchPaused) {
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
                    drawBackdrop(!matchPaused, matchPaused);
                    drawCutsceneBars();
                    needsRedraw = false;
                    if (!matchPaused) {
                        drawScene();
                    }
                }
                // In the trainingType 2 pause menu the two ids are 194 and 193, so quitChoice 0 and 1
                // map to strings 194 and 193 here rather than 192 + quitChoice.
                if (trainingType == 2) {
                    if (quitChoice == 1) {
                        drawHeader(getString(193), false, true);
                    }
                    else {
                        drawHeader(getString(194), false, true);
                    }
                }
                else {
                    drawHeader(getString(192 + quitChoice), false, true);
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
                    if (!matchPaused) {
                        drawScene();
                    }
                }
                drawFrame(24, 81, 192, 180, 4, 8962934);
                drawBevelBox(24, 81, 192, 162, 4, 2003762994, true);
                drawButton(32, 241, getString(79 + menuIndex), 2, 0, 2, true);
                drawArrows(120, 241 + 4, 41 + 16, 1, 0);
                autoScrollY = 81 + 11;
                // trophies holds two bytes per entry: a flag, where 1 means the entry has an
                // icon, and then that icon's index. Five entries need at least ten bytes.
                final boolean notWon = trophies[menuIndex * 2] != 1;
                if (notWon) {
                    graphics.setColor(16777215);
                    drawTextLine(wrapText(getString(252), 180), 120, 91, 9, 1, 2, 0, -1);
                }
                else {
                    loadMatchTeam(0, trophies[menuIndex * 2 + 1], 0);
                    final String winnerText = new StringBuffer().append(teamNames[0]).append(" ").append(getString(101)).toString();
                    drawTeamFlag(graphics, trophies[menuIndex * 2 + 1], 109, 91);
                    drawText(graphics, winnerText, 120, 109, 1, 2, 0);
                }
                drawTrophyStatus(notWon ? 1 : 0);
                if (isKeyPressed(64) || isKeyPressed(4)) {
                    menuIndex = adjustWrapped(64, 4, menuIndex, 5, true);
                    // Tiles are reloaded for the newly selected entry so the icon drawn next frame
                    // matches it.
                    loadMatchTeam(0, trophies[menuIndex * 2 + 1], 0);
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
                final int firstTitleId = (tournamentType == 0) ? 79 : 82;
                if (needsRedraw) {
                    drawBackdrop(true, false);
                    if (!matchPaused) {
                        graphics.setClip(0, 0, 240, 320);
                        drawScene();
                    }
                    if (tournamentType == 0) {
                        menuIds = new int[] { firstTitleId, firstTitleId + 1, firstTitleId + 2 };
                    }
                    else if (tournamentType == 1) {
                        menuIds = new int[] { firstTitleId, firstTitleId + 1 };
                    }
                    drawMenuItems(graphics, 120, 105 + 1, menuIds.length, menuIndex, menuIds, 0);
                }
                drawHeader(getString(28 + tournamentType), true, true);
                processState();
                break;
            }
            case 131: {
                if (needsRedraw) {
                    drawBackdrop(!matchPaused, matchPaused);
                    if (!matchPaused) {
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
                int entryKey = 0;
                if (isKeyPressed(8448)) {
                    entryKey = 25;
                }
                else if (isKeyPressed(1)) {
                    entryKey = 21;
                }
                else if (isKeyPressed(16)) {
                    entryKey = 32;
                }
                else if (isKeyPressed(64)) {
                    entryKey = 23;
                }
                else if (isKeyPressed(4)) {
                    entryKey = 24;
                }
                else if (isKeyPressed(4096)) {
                    entryKey = 26;
                }
                // An accepted code sets screenAfterLoading to 101 and game state 5 and opens screen 101.
                if (CodeEntry.handleKey(entryKey)) {
                    screenAfterLoading = 101;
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
                    if (!matchPaused) {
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
                final String warningText = wrapText(getString(461), 180);
                final int lines = countLines(warningText);
                // The wrapped text is centred on y 240 with 12-pixel lines. Three lines start at
                // 240 - 18 = 222.
                drawTextLine(warningText, 120, 240 - lines * 12 / 2, 12, 1, 2, 0, -1);
                processState();
                break;
            }
            default:
                break;
        }
        // Counts paint calls; screen 101 reads it to start its music once.
        screenFrames++;
    }

    /**
     * Draws the pause menu and handles its keys. Nothing happens once gameLoaded is set.
     */
    private static void paintPauseMenu() {
        if (GameCanvas.gameLoaded) {
            return;
        }
        final boolean specialStage = GameCanvas.stageId == 99;
        boolean noTacticsOrReplay = specialStage || GameState.state != 0 || GameCanvas.trainingType == 6 || (GameState.state == 9 && isMatchOver());
        boolean trainingMenu = (GameCanvas.trainingType == 2);
        boolean basicMenu = specialStage || GameCanvas.autoPlay2;
        if (needsRedraw) {
            if (inDialog) {
                renderCommands();
            } else {
                drawMapAt(cameraX, cameraY);
                renderWorld();
                drawCutsceneBars();
            }
            drawBackdrop(true, true);
            needsRedraw = false;
        }
        // The order of these checks matters: dialog, then basicMenu, then trainingType 2, then
        // noTacticsOrReplay. They give 3, 4, 4, 5 or 7 entries, and fullIndex and the screen tables
        // below assume the same precedence.
        if (inDialog) {
            menuIds = new int[] { 187, 192, 193 };
        } else if (basicMenu) {
            menuIds = new int[] { 187, 191, 192, 193 };
        } else if (trainingMenu) {
            menuIds = new int[] { 187, 191, 194, 193 };
        } else if (noTacticsOrReplay) {
            menuIds = new int[] { 187, 190, 191, 192, 193 };
        } else {
            menuIds = new int[] { 187, 189, 190, 188, 191, 192, 193 };
        }
        int visibleCount = 0;
        int entryCount = menuIds.length;
        int counted = 0;
        itemTotal = 0;
        for (int i = 0; i < menuIds.length; ++i) {
            ++itemTotal;
        }
        // This always leaves visibleCount at 6, so at most six entries from offset menuScrollOffset are drawn,
        // capped at the menu length.
        while (counted < 6) {
            ++counted;
            ++visibleCount;
        }

        drawMenuItems(graphics, 120, 60 + 4, (menuScrollOffset + visibleCount > menuIds.length) ? menuIds.length : (visibleCount + menuScrollOffset), menuIndex, menuIds, 0);
        // Same row layout as screen 101, with a 61 base. Five entries give 61 + (180 - 18) / 2 =
        // 142.
        int listCenterY = 61 + (((itemTotal < 6 ? itemTotal : 6) * 36 - 18) / 2);
        if (!needsRedraw) {
            graphics.setClip(88, listCenterY + (itemTotal < 6 ? itemTotal : 6) * 36 / 2 + 3, 35, 20);
            graphics.setClip(88, listCenterY - (itemTotal < 6 ? itemTotal : 6) * 36 / 2 - 14 - 5, 35, 20);
        }

        drawActiveArrows(110, listCenterY, ((itemTotal < 6 ? itemTotal : 6) * 36 / 2) + 5, 0);
        int leftScore;
        int rightScore;
        String leftName;
        String rightName;

        // userIsHome only decides which side is printed first. teamNames[0] always goes with
        // teamA's score and teamNames[1] with teamB's. The result reads like "name0
        // 3:1 name1", or reversed.
        if (GameCanvas.userIsHome) {
            leftScore = GameState.teamA.score;
            rightScore = GameState.teamB.score;
            leftName = GameCanvas.teamNames[0];
            rightName = GameCanvas.teamNames[1];
        } else {
            leftName = GameCanvas.teamNames[1];
            rightName = GameCanvas.teamNames[0];
            rightScore = GameState.teamA.score;
            leftScore = GameState.teamB.score;
        }
        final String scoreLine = new StringBuffer().append(leftName).append(" ").append(leftScore).append(":").append(rightScore).append(" ").append(rightName).toString();
        if (GameCanvas.trainingType == 0) {
            drawLabel(scoreLine, 0, 299, 240, GameCanvas.fontMetrics[2] + 10, 2132310789);
        }
        drawHeader(getString(249), !inDialog, true);
        menuIndex = adjustWrapped(1, 16, menuIndex, entryCount, true);
        // Moving up from the top visible row scrolls the window. From offset 0 it jumps to the
        // last page, itemTotal - 6, or stays at 0 for six or fewer entries.
        if (isKeyPressed(1)) {
            if (listCursor == menuScrollOffset) {
                if (menuScrollOffset == 0) {
                    menuScrollOffset = ((itemTotal < 6) ? 0 : (itemTotal - 6));
                } else {
                    --menuScrollOffset;
                }
            }
            listCursor = listCursor - 1;
            listCursor = wrap(listCursor, itemTotal);
            if (menuIndex < 0) {
                menuIndex = menuIds.length - 1;
            }
        }
        if (isKeyPressed(16)) {
            // Moving down from the bottom visible row, menuScrollOffset + 5, scrolls down, and wraps to 0
            // after the last page.
            if (listCursor == menuScrollOffset + 6 - 1) {
                if (menuScrollOffset == itemTotal - 6) {
                    menuScrollOffset = 0;
                } else {
                    ++menuScrollOffset;
                }
            }
            listCursor = listCursor + 1;
            listCursor = wrap(listCursor, itemTotal);
            if (menuIndex >= menuIds.length) {
                menuIndex = 0;
            }
        }
        // map the visible entry to its index in the full menu
        int fullIndex = menuIndex;
        // The five-entry menu drops ids 189 and 188 from the seven-entry one, so visible positions
        // are shifted onto full-menu positions before indexing pauseMenuTargets: 1 becomes 2, 2 becomes
        // 4, 3 becomes 5 and 4 becomes 6. That keeps one table for both layouts.
        if (!inDialog && !basicMenu && !trainingMenu && noTacticsOrReplay) {
            if (fullIndex > 1) {
                fullIndex += 2;
            } else if (fullIndex == 1) {
                fullIndex = 2;
            }
        }
        if (isKeyPressed(8448)) {
            // menuChoice receives the visible position, not the remapped one.
            GameCanvas.menuChoice = menuIndex;

            // Resuming, which is entry 0 outside a dialog, uses game state 4. Every other choice
            // uses 2.
            setGameState(fullIndex == 0 && !inDialog ? 4 : 2);
            if (fullIndex == 0) {
                // In a dialog, entry 0 returns to screen 50 and closes the dialog without the
                // resume checks below.
                if (inDialog) {
                    renderCommands();
                    changeState(50);
                    inDialog = false;
                    return;
                }
                GameCanvas.matchPaused = false;
                // On resume with substitutingTeam set, GameState.state under 11 and announcedSubsLeft[0]
                // differing from subsLeft[0], event 20 fires at the stored event position. The back key
                // below repeats the same checks.
                if (GameCanvas.substitutingTeam != -1 && GameState.state < 11) {
                    if (GameCanvas.announcedSubsLeft[0] != GameCanvas.subsLeft[0]) {
                        GameState.startSituation(20, GameState.restartSide, GameState.restartX, GameState.restartY);
                        return;
                    }
                }
            } else {
                byte targetScreen;
                // The dialog uses its own target table. The basicMenu and trainingType 2 layouts share
                // shortPauseTargets, and the other two share pauseMenuTargets through fullIndex.
                if (inDialog) {
                    targetScreen = GameCanvas.replayPauseTargets[fullIndex];
                } else if (basicMenu) {
                    targetScreen = GameCanvas.shortPauseTargets[fullIndex];
                } else if (trainingMenu) {
                    targetScreen = GameCanvas.shortPauseTargets[fullIndex];
                } else {
                    targetScreen = GameCanvas.pauseMenuTargets[fullIndex];
                }
                changeState(targetScreen);
                // quitChoice ends up as the offset from 192 of the chosen entry's string id, so
                // screen 124 can title itself with string 192 + quitChoice. In the full menu,
                // positions 5 and 6 hold ids 192 and 193 and give 0 and 1. The assignments below
                // override this one for the other layouts: dialog positions 1 and 2, and basicMenu or
                // trainingType 2 positions 2 and 3, also give 0 and 1.
                if (fullIndex == 5 || fullIndex == 6) {
                    GameCanvas.quitChoice = fullIndex - 5;
                }
                if (inDialog) {
                    GameCanvas.quitChoice = fullIndex - 1;
                } else if (basicMenu) {
                    GameCanvas.quitChoice = fullIndex - 2;
                } else if (GameCanvas.trainingType == 2) {
                    GameCanvas.quitChoice = fullIndex - 2;
                    return;
                }
            }
        } else if (isKeyPressed(4096) && !inDialog) {
            setGameState(4);
            GameCanvas.matchPaused = false;
            if (GameCanvas.substitutingTeam != -1 && GameState.state < 11) {
                if (GameCanvas.announcedSubsLeft[0] != GameCanvas.subsLeft[0]) {
                    GameState.startSituation(20, GameState.restartSide, GameState.restartX, GameState.restartY);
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
    public static int controlMode;
    private static int tacticIndex;
    public static int formation;
    public static boolean inMatch;
    private static boolean redrawAll;
    public static long lastTime;
    public static byte[] statOrder;
    public static byte[] detailStatOrder;
    private static String[] slotNames;
    public static byte[][] teamStats;
    private static int ownSlot;
    private static int slotCount;
    private static boolean groupView;
    private static boolean showMarked;
    private static int phase;
    private static boolean viewOnly;
    public static boolean swapSides;

    private static void drawTeamSelect() {
        // -1 means no right softkey label, and getString is only called when a label is set.
        rightKeyText = -1;
        String recordText = "";
        if (needsRedraw) {
            drawBackdrop(true, false);
            // The mask is rebuilt on every full redraw, so bits from an earlier pair of teams
            // cannot linger.
            highlightMask = 0;
            if (!matchPaused) {
                graphics.setClip(0, 0, 240, 320);
            }
            if (pickingSlot > 0 && competitionMode == 0) {
                // mark the stats in which the first team beats the second
                for (int i = 0; i < 6; ++i) {
                    if (matchTeamStats[0][teamStatOrder[i]] > matchTeamStats[1][teamStatOrder[i]]) {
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
            if (competitionId == 4) {
                drawArrows(120, 59, 57, 1, 1);
            }
            // 65 + menuIndex turns the group index into a letter, with 0 giving 'A'.
            drawText(graphics, getString(competitionId > 2 && competitionId <= 4 ? 492 : 203) + " " + (char) (65 + menuIndex), 120, 60, 2, 2, 0);
            rightKeyText = 300;
            drawText(graphics, getString(240), 103, 78, 2, 2, 0);
            drawText(graphics, getString(432), 185, 78, 2, 2, 0);
            int n = 0;
            if (competitionId <= 2) {
                n = 4;
            } else if (competitionId <= 4) {
                // For competitionId 3 and 4 each group holds half the slots, so 8 slots give 4 rows per
                // group.
                n = teamCount >> 1;
            }
            for (int i = slotWindowTop; i < 4 + slotWindowTop; ++i) {
                int absSlot;
                // absSlot is an absolute slot index: the row's position in the group plus the group's
                // start. For example, n = 4, menuIndex = 2 and i = 5 give 1 + 8 = 9.
                // highlightSlot is compared with the position inside the group, while heldTile
                // is compared with the absolute index.
                if ((absSlot = i % n + n * menuIndex) % n == highlightSlot || absSlot == heldTile && firstPickSet) {
                    if (absSlot % n == highlightSlot) {
                        graphics.setColor(5123203);
                        graphics.fillRect(12, 92 + (i - slotWindowTop) * 21, 215, 20);
                    } else {
                        graphics.setColor(2145452068);
                        graphics.fillRect(12, 92 + (i - slotWindowTop) * 21, 215, 20);
                    }
                }
                // the player's own slot blinks
                if (absSlot != userSlot || screenFrames % 10 < 5) {
                    if (slotTeams[absSlot] != -1) {
                        drawTeamFlag(graphics, slotTeams[absSlot], 27, 95 + (i - slotWindowTop) * 21);
                    } else {
                        graphics.setClip(0, 0, 240, 320);
                        graphics.setColor(8947848);
                        graphics.fillRect(27, 95 + (i - slotWindowTop) * 21, 21, 14);
                    }
                    drawOutline(graphics, 27, 95 + (i - slotWindowTop) * 21);
                }
                drawText(graphics, "" + (slotTeams[absSlot] != -1 ? longNames[absSlot] : getString(451)), 103, 98 + (i - slotWindowTop) * 21, 2, 2, 0);
                drawText(graphics, "" + (absSlot == userSlot ? getString(433) : getString(434)), 185, 98 + (i - slotWindowTop) * 21, 2, 2, 0);
            }
            if (n != 4) {
                drawActiveArrows(38, 133, 44, 0);
            }
            if (competitionId != 4) {
                drawActiveArrows(120, 58, 57, 1);
            }
        } else if (isCompactLayout()) {
            graphics.setClip(0, 0, 240, 320);
            // The grid shows eight columns per page. For example, cursorCol 11 is page 1, drawn in
            // visible column 11 % 8 = 3.
            int page = cursorCol >> 3;
            if (needsRedraw) {
                drawPanel(5, 56, 230, 204);
                drawDivider(5, 156, 235, 156);
                drawDivider(100, 56, 100, 156);
                drawDivider(5, 116, 100, 116);
                GameObject.hud.sprite.drawFrame(graphics, 53, 0, 15, 47, 0, 0);
                if (competitionId == 2 || !isQuickCup && competitionId == 0 || competitionId == 4 || competitionId == 3) {
                    drawArrows(120, 52, 74, 2, 1);
                }
                drawTeamFlag(graphics, matchSlots[0], 40, 81);
                drawColoredOutline(graphics, 40, 81, 5257064);
                graphics.setClip(0, 0, 240, 320);
                drawText(graphics, teamNames[0], 51, 101, 2, 2, 0);
                drawText(graphics, formationNames[0], 54, 141, 2, 2, 0);
                drawStatChart(168, 112, 23);
                drawShape(168, 112, 2, matchTeamStats[0], 0, 1, 197631);
            }
            if (isQuickCup) {
                drawText(graphics, getString(203), 120, 54, 2, 2, 0);
            } else if (competitionId == 0) {
                drawText(graphics, getString(79), 120, 54, 2, 2, 0);
            } else if (competitionId == 3) {
                drawText(graphics, getString(82), 120, 54, 2, 2, 0);
            } else {
                // Pages past 14 fall back to the first page title, text 480.
                drawText(graphics, getString(480 + (page > 14 ? 0 : page)), 120, 54, 2, 2, 0);
            }
            if (colLimit - startCol > 7) {
                drawArrows(120, 52, 74, 7, 1);
            }
            if (needsRedraw) {
                for (int i = 0; i < 4; ++i) {
                    for (int j = 0; j < 8; ++j) {
                        byte team = teamPickerGrid[i][page * 8 + j];
                        int excluded;
                        if (competitionMode != 0) {
                            // Outside mode 0, teams 43 to 51 are left out of the compact grid.
                            excluded = team >= 43 && team < 52 ? 1 : 0;
                        } else {
                            excluded = 0;
                        }
                        if (team != -1 && excluded == 0) {
                            drawTeamFlag(graphics, isFlagSet(team) ? -1 : (int) team, 15 + j * 27, 170 + i * 21);
                            drawColoredOutline(graphics, 15 + j * 27, 170 + i * 21, 5257064);
                        }
                    }
                }
            }
            int frames = GameObject.hud.sprite.frameCount(45);
            if (pickingSlot < 2 && screenFrames % 7 < 6) {
                // The cursor blinks off one frame in seven and animates with screenFrames % frames. Its x,
                // 13 + col * 27 - 2, sits four pixels left of the flag drawn at 15 + col * 27.
                GameObject.hud.sprite.drawFrame(graphics, pickingSlot == 0 ? 45 : 46, screenFrames % frames, 13 + cursorCol % 8 * 27 - 2, 166 + cursorRow * 21 - 1, 0, 0);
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
                    if (pickingSlot == 0 && i == 1) {
                        graphics.setColor(0);
                        graphics.fillRect(168, 42, 21, 14);
                    } else {
                        drawTeamFlag(graphics, isFlagSet(matchSlots[i]) ? -1 : matchSlots[i], i == 0 ? 51 : 168, 42);
                    }
                    drawColoredOutline(graphics, i == 0 ? 51 : 168, 42, 5257064);
                    graphics.setClip(0, 0, 240, 320);
                    drawText(graphics, pickingSlot == 0 && i == 1 ? getString(452) : teamNames[i], i == 0 ? 62 : 178, 61, 2, 2, 0);
                    // 62 + i * 116 gives the same left and right columns, 62 and 178, as the name
                    // above.
                    drawText(graphics, pickingSlot == 0 && i == 1 ? getString(450) : formationNames[i], 62 + i * 116, 88, 2, 2, 0);
                }
                drawStatChart(120, 128, 23);
                if (competitionMode == 0) {
                    drawShape(120, 128, 2, matchTeamStats[0], 0, 1, 197631);
                    if (pickingSlot > 0) {
                        drawShape(120, 128, 2, matchTeamStats[1], 0, 2, 2145452068);
                    }
                }
                if (competitionMode == 1 || competitionMode == 2) {
                    drawShape(120, 128, 2, matchTeamStats[0], 0, 1, 197631);
                }
                drawTitledPanel(1, 169, 237, 123, 20, 53);
            }
            drawText(graphics, getString(480 + (page > 14 ? 0 : page)), 120, 184, 2, 2, 0);
            if (colLimit - startCol > 7) {
                drawArrows(120, 180, 74, 2, 1);
            }
            if (needsRedraw) {
                for (int i = 0; i < 4; ++i) {
                    for (int j = 0; j < 8; ++j) {
                        byte team;
                        // With isQuickMatch, locked teams are hidden. Otherwise they are drawn with
                        // flag -1.
                        if ((team = teamPickerGrid[i][page * 8 + j]) != -1 && (!isQuickMatch || !isFlagSet(team))) {
                            drawTeamFlag(graphics, isFlagSet(team) ? -1 : (int) team, 15 + j * 27, 207 + i * 21);
                            drawColoredOutline(graphics, 15 + j * 27, 207 + i * 21, 5257064);
                        }
                    }
                }
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0xFFFFFF);
            }
            int frames = GameObject.hud.sprite.frameCount(45);
            if (pickingSlot < 2 && screenFrames % 7 < 6) {
                if (pickingSlot == 0) {
                    GameObject.hud.sprite.drawFrame(graphics, pickingSlot != 0 && !isQuickMatch ? 46 : 45, screenFrames % frames, 13 + cursorCol % 8 * 27 - 2, 203 + cursorRow * 21 - 1, 0, 0);
                } else if (pickingSlot <= 1) {
                    GameObject.hud.sprite.drawFrame(graphics, isQuickMatch ? 45 : 46, screenFrames % frames, 13 + cursorCol % 8 * 27 - 2, 203 + cursorRow * 21 - 1, 0, 0);
                }
            }
        }
        byte team = teamPickerGrid[cursorRow][cursorCol];
        if (competitionMode == 0) {
            recordText = recordText + teamNames[isQuickMatch ? 0 : pickingSlot] + ":" + getString(440);
            // the user's wins, draws and losses with the team, stored as unsigned bytes
            for (int i = 0; i < 3; ++i) {
                // Each team has three counts starting at 3 * team. Adding 256 to a negative byte
                // shows it unsigned, so a stored -56 prints as 200.
                recordText = recordText + (teamRecords[3 * team + i] + (teamRecords[3 * team + i] < 0 ? 256 : 0)) + getString(440) + getString(275 + i) + getString(441);
            }
        }
        if (competitionMode == 1 || competitionMode == 2) {
            rightKeyText = 300;
        }
        String softkeyText;
        if (pageStart == 40) {
            // When pageStart is 40, a locked current choice replaces the usual softkey text with the team
            // name and text 400.
            if (isFlagSet(matchSlots[pickingSlot])) {
                softkeyText = teamNames[pickingSlot] + getString(400) + "    " + getString(294);
            } else {
                softkeyText = recordText + (competitionMode == 2 ? "" : getString(294)) + "   " + (rightKeyText != -1 ? getString(rightKeyText) : "");
            }
        } else if (inputTouched) {
            softkeyText = recordText + getString(294) + "   " + (rightKeyText != -1 ? getString(rightKeyText) : "");
        } else if (editingDraw) {
            softkeyText = (rightKeyText != -1 ? getString(rightKeyText) : "") + recordText;
        } else if (competitionId != 4 && competitionId != 1) {
            if (isQuickCup) {
                softkeyText = rightKeyText != -1 ? getString(283) : "";
            } else if (competitionId == 3) {
                softkeyText = getString(294) + " " + (rightKeyText != -1 ? getString(14) : "");
            } else if (competitionId == 0) {
                softkeyText = getString(294) + " " + (rightKeyText != -1 ? getString(rightKeyText) : "") + recordText;
            } else {
                softkeyText = getString(294) + "   " + (rightKeyText != -1 ? getString(rightKeyText) : "") + recordText;
            }
        } else {
            softkeyText = (!editingDraw && colLimit - startCol > 7 ? getString(294) : "") + " " + (rightKeyText != -1 ? getString(rightKeyText) : "");
        }
        // In modes 1 and 2, text 295 is prepended to the softkey bar unless isQuickCup is
        // set.
        if (!isQuickCup && (competitionMode == 1 || competitionMode == 2)) {
            softkeyText = getString(295) + "   " + softkeyText;
        }

        // Everything guarded by needsRedraw is drawn once per full redraw. Later frames repaint only
        // the blinking and animated parts over it.
        drawLabel(softkeyText, 0, 297, 240, 15, 2132310789);
        if (needsRedraw) {
            drawHeader(getString(2), true, true);
            needsRedraw = false;
        }
        processState();
        drawSecretUnlock();
    }

    private static void drawKitsScreen() {
        if (needsRedraw) {
            drawBackdrop(true, false);
            if (!matchPaused) {
                graphics.setClip(0, 0, 240, 320);
                drawScene();
            }
            drawPanel(1, 36, 237, 138);
            drawText(graphics, teamNames[GameState.homeSide], 59, 71, 2, 2, 0);
            // homeSide is used as a 0/1 index, so 1 - homeSide is always the other team.
            drawText(graphics, teamNames[1 - GameState.homeSide], 181, 71, 2, 2, 0);
            // In mode 0, matchSlots holds team ids directly. In the other modes it holds slot
            // indices that are resolved through slotTeams.
            drawTeamFlag(graphics, competitionMode == 0 ? matchSlots[0] : slotTeams[matchSlots[GameState.homeSide]], 49, 52);
            drawTeamFlag(graphics, competitionMode == 0 ? matchSlots[1] : slotTeams[matchSlots[1 - GameState.homeSide]], 170, 52);
            drawColoredOutline(graphics, 49, 52, 5257064);
            drawColoredOutline(graphics, 170, 52, 5257064);
            GameObject.hud.sprite.drawFrame(graphics, 52, 0, 120, 59, 0, 0);
            for (int i = 0; i < 2; ++i) {
                // 120 + (i * 2 - 1) * 58 puts the home team at x 62 and the away team at x 178.
                drawText(graphics, getString(111), 120 + (i * 2 - 1) * 58, 112, 1, 2, 0);
                // Stats 6 and 7 are mapped by teamStatBand onto the text ranges starting at 104 and
                // 108.
                drawText(graphics, getString(104 + teamStatBand(matchTeamStats[i ^ GameState.homeSide][6], 6)), 120 + (i * 2 - 1) * 58, 130, 2, 2, 0);
                drawTextBlock(wrapText(getString(108 + teamStatBand(matchTeamStats[i ^ GameState.homeSide][7], 7)), 101), 120 + (i * 2 - 1) * 58, 144, 11, 2, 0, -1, false, true);
            }
            graphics.setClip(0, 0, 240, 320);
            drawTitledPanel(1, 184, 237, 101, 20, 53);
        }
        drawArrows(120, 197, 76, 1, 1);
        // kitChoice carries one choice per side: / 2 gives one side and % 2 the other. userIsHome
        // decides which side shows which. For example, kitChoice 2 gives text 175 on the left
        // and 174 on the right when userIsHome is set.
        drawText(graphics, getString(174 + (userIsHome ? kitChoice / 2 : kitChoice % 2)), 71, 202, 2, 18, 0);
        drawText(graphics, getString(174 + (userIsHome ? kitChoice % 2 : kitChoice / 2)), 169, 202, 2, 18, 0);
        drawPitchTrapezoid(35, 241, 60, 40, 20, 32512, 32512, 1);
        drawPitchTrapezoid(145, 241, 60, 40, 20, 32512, 32512, 1);
        graphics.setClip(0, 0, 240, 320);
        GameObject.preview.visible = true;
        // The animation is reset before setAnimation on every frame, so the pose follows screenFrames
        // alone.
        GameObject.preview.resetAnimation();
        // the preview figures turn back and forth over time
        int step;
        // (screenFrames + 200) % 400 / 50 gives a step of 0..7 that changes every 50 ticks. Steps above 4
        // fold back (5→3, 6→2, 7→1) and mirror the figure, so the pose turns 0..4 and back over
        // 400 ticks. The +200 makes screenFrames 0 start at step 4.
        if ((step = (screenFrames + 200) % 400 / 50) > 4) {
            step = 8 - step;
            GameObject.preview.mirrored = true;
        } else {
            GameObject.preview.mirrored = false;
        }
        // The base animation is 64 for 30 of every 37 ticks and 161 for the remaining 7.
        GameObject.preview.setAnimation((screenFrames % 37 < 30 ? 64 : 161) + step, false);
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
        Team team = GameState.teamA;
        if (needsRedraw) {
            if (!matchPaused) {
                graphics.setClip(0, 0, 240, 320);
                drawScene();
            }
            drawScene();
            fillRectFramed(5, 50, 230, 95, 0, true);
            GameObject.hud.sprite.drawFrame(graphics, 54, 0, 0, 37, 0, 0);

            int width = measureText(teamNames[0], 2);
            drawText(graphics, teamNames[0], 160, 44, 2, 4, 0);
            if (flagStrip != null) {
                drawTeamFlag(graphics, competitionMode == 0 ? matchSlots[0] : slotTeams[matchSlots[0]], 120 - width + 10, 41);
            } else {
                drawFramedSideFlag(0, 120 - width - 25, 41);
            }
            graphics.setClip(0, 0, 240, 320);
            int marks;
            // The shift applies to attackWeight - 5, so attackWeight 5 gives 3, 7 gives 4 and 9 gives 5.
            // Frame 3 is never drawn, and marks only appear while the second row is selected.
            if ((marks = 3 + (attackWeight - 5 >> 1)) != 3 && menuIndex == 1) {
                GameObject.hud.sprite.drawFrame(graphics, marks, 0, 120, 264, 0, 0);
            }
            setCameraOffset(87, 110, 66, 225, true);
            for (int i = 0; i < 11; ++i) {
                Unit unit = team.units[i];
                int role = unit.role;
                // diagramX and diagramY are read right after projectTile for each unit.
                projectTile(unit.formationX, unit.formationY, true);
                // Only units with status 0 get a marker.
                if (team.units[i].status == 0) {
                    drawRoleMarker(diagramX - 5, diagramY + 1, role, false);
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
                drawArrows(168, n - 1, 40, 1, 1);
            } else {
                drawArrows(168, n - 1, 40, 1, 2);
            }
            if (i == 0) {
                string = formationNames[0];
            } else if (i == 1) {
                string = getString(178 + tacticLevel);
            }
            drawText(graphics, string, 168, n, 2, 2, 0);
        }
        drawLabel(getString(18) + (matchPaused ? "" : " - " + getString(14)), 0, 297, 240, 15, 0);
        if (needsRedraw) {
            needsRedraw = false;
            drawHeader(getString(186), true, !matchPaused);
        }
        processState();
    }

    private static void drawLineupScreen() {
        if (needsRedraw) {
            drawBackdrop(!matchPaused, matchPaused);
            highlightMask = 0;
            if (swapRow != -1) {
                // mark the stats in which the compared player is stronger
                int selectedRecord = 0 + menuIndex * 13;
                int swapRecord = 0 + swapRow * 13;
                for (int i = 0; i < 6; ++i) {
                    // squadRecords holds 13 bytes per player, but only the six stats listed in
                    // cardStatOrder are compared. Bit i is set when the compared player's value is
                    // higher.
                    if (squadRecords[selectedRecord + cardStatOrder[i]] < squadRecords[swapRecord + cardStatOrder[i]]) {
                        highlightMask |= 1 << i;
                    }
                }
            }
            graphics.setClip(0, 0, 240, 320);
            drawScene();
        }
        drawLineupList();
        // cursorHidden only changes the softkeys while screenId is 51.
        if (cursorHidden && screenId == 51) {
            drawLabel(getString(511) + " - " + getString(14), 0, 297, 240, 15, 2132310789);
        } else if (screenId == 51) {
            drawFooter(getString(19) + " - " + getString(283));
        } else {
            drawFooter(getString(512) + " - " + getString(283));
        }
        if (needsRedraw) {
            needsRedraw = false;
            drawHeader(getString(12), true, !matchPaused);
        }
        processState();
    }
    public static int[] workInts;
    private static boolean isNewCompetition;
    public static int stageIndex;
    public static int cursorIndex;
    public static int lastState;
    private static boolean passMarkerOn;
    private static boolean minimapOn;
    public static int replayWriteIndex;
    private static int eventCount;
    private static boolean hintMode;
    public static boolean isFirstPlayer;
    private static boolean canResume;

    private static void drawMatchReport() {
        // hintKey -1 makes the bottom label fall back to string 14. Otherwise it uses 299, which
        // is set only when challengeMode is off.
        hintKey = -1;
        if (needsRedraw) {
            drawBackdrop(true, false);
            needsRedraw = false;
        }
        // While matchPaused is set, the scene behind the panel is not redrawn each frame.
        if (!matchPaused) {
            graphics.setClip(0, 0, 240, 320);
            drawScene();
        }

        graphics.setClip(0, 0, 240, 320);
        fillPanelBorder(13, 33, 214, 226, 0x060612, true);
        graphics.setColor(0x120625);
        graphics.fillRect(16, 36, 208, 51);
        drawDivider(13, 87, 224, 87);

        if (!challengeMode) {
            hintKey = 299;
        }
        if (showStats) {
            // draw the selected side's squad list
            GameObject.hud.sprite.drawFrame(graphics, 33, 0, 4, 54, 0, 0);
            drawText(graphics, teamNames[statsTeamSide], 120, 60, 1, 2, 0);
            drawFramedSideFlag(statsTeamSide, 25, 58);
            drawArrows(135, 58, 57, 4, 0);

            // rowCount is 14 minus this side's subsLeft. Rows 0..10 come from team players;
            // later rows use string 447 and subRating.
            int rowCount = 14 - subsLeft[statsTeamSide];

            // hold the list for a moment, then scroll it upward and wrap around
            animTick++;
            if (animTick < 20) {
                autoScrollY = 94;
            } else {
                autoScrollY--;
                if (autoScrollY + rowCount * 13 < 94) {
                    autoScrollY = 240;
                }
            }

            // Label order starts as the identity over 16 slots. Each entry has 6 bytes in
            // substitutionPairs: three first indices, then three partners. A first index of -1 skips that
            // swap.
            byte[] labelOrder = new byte[16];
            for (int k = 0; k < 16; k++) {
                labelOrder[k] = (byte) k;
            }

            // apply up to three swaps of label order for this entry
            for (int j = 0; j < 3; j++) {
                if (substitutionPairs[statsTeamSide * 6 + j] != -1) {
                    byte held = labelOrder[substitutionPairs[statsTeamSide * 6 + j]];
                    labelOrder[substitutionPairs[statsTeamSide * 6 + j]] = labelOrder[substitutionPairs[statsTeamSide * 6 + j + 3]];
                    labelOrder[substitutionPairs[statsTeamSide * 6 + j + 3]] = held;
                }
            }

            for (int row = 0; row < rowCount; row++) {
                if (autoScrollY + row * 13 < 94 || autoScrollY + row * 13 > 240) {
                    continue;
                }
                drawText(graphics, "" + (row + 1), 20, autoScrollY + row * 13 + 3, 2, 1, 0);
                drawText(graphics, (row < 11) ? getString(GameState.teams[statsTeamSide].units[row].role + 221)
                        : getString(447), 40, autoScrollY + row * 13 + 3, 2, 1, 0);
                drawText(graphics, squadPlayerNames[statsTeamSide][labelOrder[row]], 120, autoScrollY + row * 13 + 3, 2, 2, 0);
                drawText(graphics, "" + ((row < 11) ? GameState.teams[statsTeamSide].units[row].rating : subRating)
                        + getString(448), 220, autoScrollY + row * 13 + 3, 2, 4, 0);
            }
        } else {
            // With competitionMode 0 the slot number indexes teamShortNames directly. Any other mode maps it
            // through slotTeams first. The same rule applies to both sides and to each event
            // row.
            int homeTeam = (competitionMode == 0) ? matchSlots[GameState.homeSide] : slotTeams[matchSlots[GameState.homeSide]];
            GameObject.hud.sprite.drawFrame(graphics, 34, 0, 0, 41, 0, 0);

            if (matchPeriod == 1) {
                drawFramedSideFlag(GameState.homeSide, 45, 46);
                drawText(graphics, teamShortNames[homeTeam], 46, 46 + fontLeading[1] + 20, 1, 1, 0);
            } else {
                drawTeamFlag(graphics, homeTeam, 44, 47);
                drawColoredOutline(graphics, 44, 47, 0x503768);
                drawText(graphics, teamShortNames[homeTeam], 55, 60 + fontLeading[1] + 3, 1, 2, 0);
            }

            int awayTeam = (competitionMode == 0) ? matchSlots[GameState.awaySide] : slotTeams[matchSlots[GameState.awaySide]];
            if (matchPeriod == 1) {
                drawFramedSideFlag(1 - GameState.homeSide, 175, 46);
                drawText(graphics, teamShortNames[awayTeam], 199, 46 + fontLeading[1] + 20, 1, 4, 0);
            } else {
                drawTeamFlag(graphics, awayTeam, 174, 47);
                drawOutline(graphics, 174, 47);
                drawText(graphics, teamShortNames[awayTeam], 185, 60 + fontLeading[1] + 3, 1, 2, 0);
            }

            int cellCount;
            // userIsHome decides which team's goals come first in the score line.
            drawText(graphics, "" + (userIsHome ? GameState.teamA.score : GameState.teamB.score) + " " + getString(444) + " " + (userIsHome ? GameState.teamB.score : GameState.teamA.score), 112, 46 + fontLeading[0] + 1 + 0, 0, 2, 0);
            // Row count is 10 statistic rows plus one row per event. matchPeriod 100 shows
            // statistics only. A goal total above 100 forces 110 rows. challengeMode removes 10 rows
            // from whichever case applied.
            if (matchPeriod == 100) {
                cellCount = 10;
            } else if (GameState.teamA.score + GameState.teamB.score > 100) {
                cellCount = 110;
            } else {
                cellCount = 10 + goalRecordCount;
            }

            if (challengeMode) {
                cellCount -= 10;
            }

            // Row k maps to statistic stat = k - eventRows, so the first eventRows rows hold
            // events and stat reaches 0 at the first statistic row.
            int eventRows = goalRecordCount;
            // Scroll: the list holds at y 94 for the first 20 ticks, then rises one pixel per
            // call. Once the last row has passed above 94 it restarts from 240. With 20 rows that
            // happens when autoScrollY drops below -166.
            animTick++;
            if (animTick < 20) {
                autoScrollY = 94;
            } else {
                autoScrollY--;
                if (autoScrollY + cellCount * 13 < 94) {
                    autoScrollY = 240;
                }
            }

            for (int k = 0; k < cellCount; k++) {
                String rowText;
                int stat = k - eventRows;
                // Only rows whose top lies in 94..240 are drawn. Rows outside that band still keep
                // their spacing.
                if (autoScrollY + k * 13 < 94 || autoScrollY + k * 13 > 240) {
                    continue;
                }
                // For event rows stat is negative. This lookup is replaced with the built event text
                // below.
                rowText = getString(265 + stat);

                // the first rows describe recorded events, the rest show statistics
                if (k < eventRows) {
                    rowText = "";

                    // Each event takes 6 bytes. Byte 2 picks the side. Byte 1 names the label.
                    // Byte 3 holds the minute, where -1 adds string 213 and -2 adds nothing. When
                    // byte 0 differs from byte 2, string 427 is added.
                    if (goalLog[k * 6 + 2] == GameState.homeSide) {
                        int teamId = (competitionMode == 0) ? matchSlots[GameState.homeSide] : slotTeams[matchSlots[GameState.homeSide]];
                        rowText = rowText + teamShortNames[teamId] + " ";
                    } else {
                        int teamId = (competitionMode == 0) ? matchSlots[GameState.awaySide] : slotTeams[matchSlots[GameState.awaySide]];
                        rowText = rowText + teamShortNames[teamId] + " ";
                    }

                    if (goalLog[k * 6] != goalLog[k * 6 + 2]) {
                        rowText += getString(427);
                    }

                    if (goalLog[k * 6 + 2] == 0) {
                        // A side-0 label is found by matching byte 1 against byte 8 of each
                        // 13-byte squadRecords record for the first 16 records. If nothing matches, no
                        // label is added.
                        for (int squadIndex = 0; squadIndex < 16; squadIndex++) {
                            if (goalLog[k * 6 + 1] == squadRecords[0 + squadIndex * 13 + 8]) {
                                rowText += squadPlayerNames[0][squadIndex] + " ";
                                break;
                            }
                        }
                    } else {
                        rowText = rowText + squadPlayerNames[1][goalLog[k * 6 + 1]] + " ";
                    }

                    if (goalLog[k * 6 + 3] == -1) {
                        rowText += getString(213);
                    } else if (goalLog[k * 6 + 3] != -2) {
                        rowText += " " + goalLog[k * 6 + 3] + "'";
                    }
                }

                if (k > eventRows - 1) {
                    int homeValue = matchStats[GameState.homeSide][stat];
                    int awayValue = matchStats[GameState.awaySide][stat];
                    // Statistics 8 and 9 are percentages of the value two rows further on. 7 of 10
                    // shows as 70, and a zero base shows 0. Every row past 7 gets a "%".
                    if (stat == 8 || stat == 9) {
                        homeValue = (matchStats[GameState.homeSide][stat + 2] == 0) ? 0 : (100 * matchStats[GameState.homeSide][stat] / matchStats[GameState.homeSide][stat + 2]);
                        awayValue = (matchStats[GameState.awaySide][stat + 2] == 0) ? 0 : (100 * matchStats[GameState.awaySide][stat] / matchStats[GameState.awaySide][stat + 2]);
                    }

                    drawText(graphics, "" + homeValue + ((stat > 7) ? "%" : " "), 20, autoScrollY + k * 13, 2, 1, 0);
                    drawText(graphics, "" + awayValue + ((stat > 7) ? "%" : " "), 220, autoScrollY + k * 13, 2, 4, 0);
                }
                drawText(graphics, rowText, 120, autoScrollY + k * 13, 2, 2, 0);
            }
        }

        if (matchPeriod != 1) {
            drawLabel(getString((hintKey != -1) ? hintKey : 14), 0, 297, 240, fontMetrics[2] + 10, 0x7F187B05);
        }
        drawHeader(getString(8), false, true);
        processState();
    }

    private static void drawCompetitionMenu() {
        // The backdrop and panel text are drawn once per needsRedraw. The menu items and header
        // are drawn on every call.
        if (needsRedraw) {
            drawBackdrop(true, false);

            if (!matchPaused) {
                graphics.setClip(0, 0, 240, 320);
                drawScene();
            }

            drawPanel(10, 167, 220, 91);
            if (menuIndex == 0) {
                // Variants up to 2 use strings 253/254, and higher variants use 255/256.
                drawText(graphics, getString(253 + ((competitionId <= 2) ? 0 : 1) * 2), 120, 190, 2, 2, 0);
                drawText(graphics, getString(257), 120, 208, 2, 2, 0);
                drawTextLine(wrapText(getString(258), 200), 120, 227, 9, 1, 2, 0, -1);

            } else if (!canResume || competitionRound < 0) {
                drawTextLine(wrapText(getString(254 + ((competitionId <= 2) ? 0 : 1) * 2), 200), 120, 217, 9, 1, 2, 0, -1);
            } else {
                drawTeamFlag(graphics, slotTeams[matchSlots[0]], 55, 186 + fontMetrics[2] - fontLeading[2] - 14);
                drawOutline(graphics, 55, 186 + fontMetrics[2] - fontLeading[2] - 14);
                loadMatchTeam(0, slotTeams[matchSlots[0]], 0);
                drawText(graphics, teamNames[0], 92, 186, 2, 1, 0);
            }

            needsRedraw = false;
        }

        menuIds = new int[]{
            195, 196
        };
        drawMenuItems(graphics, 122, 74, 2, menuIndex, menuIds, 0);
        int titleId = 0;
        // Title strings: competitionId 0 gives 30 or 79 depending on isQuickCup, 1..4 give
        // 80..83, and anything else gives 196.
        switch (competitionId) {
            default:
                titleId = 196;
                break;

            case 0:
                titleId = isQuickCup ? 30 : 79;
                break;

            case 1:
            case 2:
                titleId = 79 + competitionId;
                break;

            case 3:
            case 4:
                titleId = 82 + competitionId - 3;
                break;
        }
        drawHeader(getString(titleId), true, competitionRound != -1 && canResume || menuIndex == 0);
        processState();
    }

    private static void drawMenuOptions() {
        int rowCount;
        boolean reduced;
        if (needsRedraw) {
            drawBackdrop(!matchPaused, matchPaused);
            drawCutsceneBars();
            graphics.setClip(0, 0, 240, 320);
            drawScene();
        }

        // The reduced menu starts its strings 3 entries later. It has 2 rows while matchPaused instead
        // of 5, and 1 toggle row instead of 4. When matchPaused is clear there are always 7 rows.
        reduced = (trainingType == 2 || trainingType == 6 || challengeMode);
        if (matchPaused) {
            rowCount = reduced ? 2 : 5;
        } else {
            rowCount = 7;
        }

        menuIds = new int[rowCount];
        for (int k = 0; k < rowCount; k++) {
            menuIds[k] = 89 + k + (reduced ? 3 : 0);
        }

        // The panel is centered on y 140. For 5 rows, top = 80 and the panel is 149 tall.
        int top = 140 - rowCount * 24 / 2;
        if (needsRedraw) {
            drawPanel(16, top, 208, 29 + rowCount * 24);
        }

        // on a full redraw every row is drawn, otherwise only the selected one
        for (int row = 0; row < rowCount; row++) {
            // When needsRedraw is clear, only the selected row is repainted.
            if (!needsRedraw && row != menuIndex) {
                continue;
            }
            int rowY = top + 18 + row * 24;
            if (row == menuIndex) {
                GameObject.hud.sprite.drawFrame(graphics, 53, 0, 15, top + row * 24 + 13 + 3, 0, 0);
            }

            if (row < (reduced ? 1 : 4)) {
                GameObject.hud.sprite.drawFrame(graphics, 11, 0, 145, rowY + 2, 0, 0);
                if (row == menuIndex) {
                    drawArrows(163, rowY + 3, 24, 1, 0);
                }
            }

            rowY += 10;
            drawText(graphics, getString(menuIds[row]), 38, rowY, 2, 0x11, 0);

            if (row < (reduced ? 1 : 4)) {
                // Toggle rows show string 250 when on and 251 when off. In the reduced menu row 0
                // follows audioEnabled. In the full menu row 0 follows assistOn, and row 3
                // follows audioEnabled.
                boolean on = (row == 0 && (reduced ? audioEnabled : assistOn))
                        || (row == 1 && passMarkerOn)
                        || (row == 2 && minimapOn)
                        || (row == 3 && audioEnabled);

                drawText(graphics, getString(250 + (on ? 0 : 1)), 163, rowY, 2, 0x12, 0);
            }
        }

        if (needsRedraw) {
            needsRedraw = false;
        }
        // The last header argument is true only when the selection is below the toggle rows.
        drawHeader(getString(33), true, menuIndex > (reduced ? 0 : 3) + 0);
        processState();
    }

    private static void drawDialog() {
        int h = 0;
        graphics.setClip(0, 0, 240, 320);
        if (needsRedraw) {
            drawBackdrop(true, false);
            needsRedraw = false;
            drawScene();
            String message;
            if (!isNewLeague && !isNewCompetition) {
                message = getString(308 + seasonMessageIndex);
            } else {
                // Competition 4 uses the same string offset as competition 3.
                message = getString(308 + seasonMessageIndex + ((competitionId == 4) ? competitionId - 1 : competitionId));
            }

            message = fitTextWidth(message, 5 + ((!isNewLeague && !isNewCompetition) ? 5 : 18), 223);
            countLines(message);

            h = (!isNewLeague && !isNewCompetition) ? 188 : 170;
            // The panel is centered vertically. Height 188 gives a top of 41, and height 170 gives
            // a top of 50.
            drawPanel(5, 320 - h - 50 >> 1, 230, h + 50);

            if (!isNewLeague && !isNewCompetition) {
                drawTextBlock(getString(308 + seasonMessageIndex), 120, 128, fontMetrics[1], 3, 0, -1, false, true);
            } else {
                drawTextBlock(message, 18, 87, fontMetrics[2], 1, 0, -1, false, true);
            }

            drawHeader(getString(305 + ((!isNewLeague && !isNewCompetition) ? 0 : 1)), false, true);
        }

        // Mask 8448 combines key bits 256 and 8192. Either one leaves the dialog.
        if (isKeyPressed(8448)) {
            changeState((!isNewLeague && !isNewCompetition) ? 122 : 102);
        }
    }

    private static void drawReplayScreen() {
        int yPos;
        replayCommands();

        if (particlesNeedInit) {
            initParticles();
            particlesNeedInit = false;
        }

        if (weatherType == 2) {
            drawRain();
        } else if (weatherType == 1) {
            drawSnowfall();
        }

        if (isKeyPressed(256)) {
            replayPlaying = !replayPlaying;
        }

        // Key 4096 always leaves. Key 256 leaves only once gridStride has reached replayWriteIndex. In
        // that case the toggle just above is overridden and replayPlaying ends up true.
        if (isKeyPressed(4096) || gridStride == replayWriteIndex && isKeyPressed(256)) {
            replayPlaying = true;
            fullRedraw = true;
            GameState.replayEnded = true;
            setGameState(4);
            return;
        }

        yPos = 320 - fontMetrics[2] - 2;
        drawBars(219, false);

        if (screenFrames % 10 < 5) {
            drawText(graphics, getString(438), 5, 12, 0, 0x11, 0);
        }

        for (int l = 0; l < 2; l++) {
            // Arrow 0 lights on key 64 and arrow 1 on key 4, whether pressed or held. Lighting
            // either one also clears replayPlaying.
            if ((isKeyPressed(64) || isKeyHeld(64)) && l == 0 || (isKeyPressed(4) || isKeyHeld(4)) && l == 1) {
                graphics.setColor(251, 207, 2);
                replayPlaying = false;
            } else {
                graphics.setColor(0xFFFFFF);
            }
            drawText(graphics, (l == 0) ? "4" : "6", ((l == 0) ? 3 : 75) + replayBarX, 312, 2, 9, 0);
            graphics.setClip(0, 0, 240, 320);
            graphics.fillTriangle(((l == 0) ? 21 : 64) + replayBarX, yPos - 6, ((l == 0) ? 13 : 72) + replayBarX, yPos + 4 - 6, ((l == 0) ? 21 : 64) + replayBarX, yPos + 4 + 4 - 6);
        }

        graphics.setColor(0xFFFFFF);
        graphics.drawRect(24 + replayBarX, yPos + 1 - 6, 36, 5);
        graphics.setColor(228, 140, 6);

        // progress within a range that may wrap around at 2580
        int elapsed = gridStride - centerX;
        int span = replayWriteIndex - centerX;
        if (elapsed < 0) {
            elapsed = gridStride + 2580 - centerX;
        }

        if (span <= 0) {
            span = replayWriteIndex + 2580 - centerX;
        }

        graphics.fillRect(25 + replayBarX, yPos + 2 - 6, 35 * elapsed / span, 4);
        graphics.setColor(0xFF0000);
        // At the end of the range a solid square is shown. Otherwise the marker shows for 5 of
        // every 10 counts of screenFrames: two bars while replayPlaying is set, a triangle when
        // it is not.
        if (gridStride == replayWriteIndex) {
            graphics.fillRect(90 + replayBarX, yPos + 1 - 6, 8, 8);
        } else if (screenFrames % 10 < 5) {
            if (replayPlaying) {
                graphics.fillRect(90 + replayBarX, yPos + 1 - 6, 4, 8);
                graphics.fillRect(96 + replayBarX, yPos + 1 - 6, 4, 8);
            } else {
                graphics.fillTriangle(91 + replayBarX, yPos - 6, 99 + replayBarX, yPos + 4 - 6, 91 + replayBarX, yPos + 4 + 4 - 6);
            }
        }

        drawText(graphics, "5", 105 + replayBarX, 312, 2, 9, 0);
    }
    public static long frameStartTime = 0L;
    public static long currentTime;
    public static int frameStep = 1;
    public static int firstPlayer;
    private static int progressLevel = 0;
    public static int pageStart;
    public static boolean quickMatch;
    public static int nextScreen;
    private static int tournamentType;
    public static int listTop;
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
    public static int fontIndex;
    public static int conditionsPanelTimer;
    public static int keysHeld;
    public static int matchType;
    public static int baseColor;
    public static int highlightColor;
    public static int shadowTone;
    public static int formationCount;
    private static int matchTimeMs;
    private static boolean extraTimeOn;
    private static boolean shootoutOn;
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
    private static int userRank;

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
                    if (matchPaused) {
                        commitSubstitutions(0);
                    }
                    changeState(matchPaused ? 3 : 105);
                    swapRow = -1;
                    scrollTop = 0;
                    menuIndex = 0;
                    cursorHidden = false;
                    lineupPage = 0;
                }
                if (hasAnyKeyPressed() && !isKeyPressed(256) && cursorHidden && !matchPaused) {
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
                    nameScrollX = 70;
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
                    nameScrollX = 70;
                    needsRedraw = true;
                } else if (isKeyPressed(64)) {
                    // Adding 2 modulo 3 steps back by one. Example: 0 gives 2.
                    lineupPage = (lineupPage + 2) % 3;
                    needsRedraw = true;
                } else if (isKeyPressed(4)) {
                    lineupPage = (lineupPage + 1) % 3;
                    needsRedraw = true;
                }
                if (isKeyPressed(8192) && !matchPaused || isKeyPressed(256)) {
                    // Key 256 picks a card, and picking a second, different card swaps them via
                    // moveSquadPlayer. Picking the same card again drops the selection.
                    if (isKeyPressed(256) && (!cursorHidden || matchPaused)) {
                        if (swapRow == -1) {
                            swapRow = menuIndex;
                        } else if (swapRow != menuIndex) {
                            moveSquadPlayer(0, swapRow, menuIndex);
                            swapRow = -1;
                        } else if (swapRow == menuIndex) {
                            swapRow = -1;
                            needsRedraw = true;
                        }
                        needsRedraw = true;
                    } else {
                        trainingType = 0;
                        swapRow = -1;
                        scrollTop = 0;
                        if (competitionId == 2 && competitionRound >= 3 && !isSecondLeg) {
                            // Clears columns 5 and 6 of every team's stats row when leaving a
                            // first leg of the two-leg format from round 3 on. The same reset runs
                            // on screen 139.
                            for (int index = 0; index < teamCount / 4; index++) {
                                for (int sub = 0; sub < 4; sub++) {
                                    leagueTable[index * 4 + sub][5] = 0;
                                    leagueTable[index * 4 + sub][6] = 0;
                                }
                            }
                        }
                        setGameState(6);
                        lineupPage = 0;
                    }
                }
                if (isKeyPressed(512) && swapRow >= 0) {
                    swapRow = -1;
                    needsRedraw = true;
                    return;
                }
                break;
            case 101:
                returnScreen = 101;
                if (!confirming) {
                    if (isKeyPressed(16)) {
                        // The list shows 6 rows. menuScrollOffset wraps to 0 after the last window, which
                        // starts at itemTotal - 6.
                        if (listCursor == menuScrollOffset + 6 - 1) {
                            if (menuScrollOffset == itemTotal - 6) {
                                menuScrollOffset = 0;
                            } else {
                                menuScrollOffset++;
                            }
                        }
                        listCursor = wrap(++listCursor, itemTotal);
                        menuIndex++;
                        // Entry 5 is always skipped, and 4 and 6 are skipped when their slot is
                        // disabled, so menuIndex stays in 0 to 8 on enabled entries.
                        if (!moreGamesShown && menuIndex == 4) {
                            menuIndex++;
                        }
                        if (menuIndex == 5) {
                            menuIndex++;
                        }
                        if (!extrasShown && menuIndex == 6) {
                            menuIndex++;
                        }
                        if (menuIndex >= 9) {
                            menuIndex = 0;
                            return;
                        }
                        break;
                    }
                    if (isKeyPressed(1)) {
                        if (listCursor == menuScrollOffset) {
                            if (menuScrollOffset == 0) {
                                // Wrapping upwards opens the last full window, or stays at 0 when
                                // fewer than 6 items exist.
                                menuScrollOffset = itemTotal < 6 ? 0 : itemTotal - 6;
                            } else {
                                menuScrollOffset--;
                            }
                        }
                        listCursor = wrap(--listCursor, itemTotal);
                        menuIndex--;
                        if (!extrasShown && menuIndex == 6) {
                            menuIndex--;
                        }
                        if (menuIndex == 5) {
                            menuIndex--;
                        }
                        if (!moreGamesShown && menuIndex == 4) {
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
                    menuChoice = menuIndex;
                    directMatch = false;
                    userIsHome = true;
                    GameState.homeSide = 0;
                    GameState.awaySide = 1;
                    challengeMode = false;
                    if (menuIndex != 1) {
                        trainingType = 0;
                    }
                    if (menuIndex == 0) {
                        isQuickMatch = true;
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
                        userIsHome = true;
                        trainingType = 0;
                        competitionRound = 0;
                        tournamentType = 0;
                        competitionMode = 1;
                        competitionId = 0;
                        isQuickCup = true;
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
                        quitChoice = 1;
                        changeState(124);
                        return;
                    }
                }
                break;
            case 102:
                // When entered from settings (returnScreen 120), only key 4096 confirms and
                // returns there. Otherwise 256 or 8192 confirms and 4096 backs out.
                if (isKeyPressed(256) && isKeyPressed(256) && returnScreen != 120 || returnScreen != 120 && isKeyPressed(8192) || returnScreen == 120 && isKeyPressed(4096)) {
                    syncGameSave(true);
                    // The value 2 here, 6 for stadiumIndex, 3 for weatherType, 4 for ballType and
                    // 4 for refereeColor mean "pick at random". Each is resolved to a concrete
                    // value before the match starts.
                    if (extraTimeChoice == 2) {
                        extraTimeChoice = randomRange(0, 1);
                    }
                    if (sleeveLength == 2 && weatherType != 3) {
                        sleeveLength = randomRange(0, 1);
                    }
                    if (stadiumIndex == 6) {
                        stadiumIndex = randomRange(0, 6);
                    }
                    if (weatherType == 3) {
                        // Below progress level 3 the random condition always resolves to 0.
                        if (matchLoadCount < 3) {
                            weatherType = 0;
                        } else {
                            int roll;
                            // Roll 1 gives condition 1, rolls 0 and 5 give 2, and any other roll
                            // gives 0. A non-zero condition replaces the random flag (2) with 1.
                            weatherType = (roll = randomRange(0, 9)) == 1 ? 1 : roll % 5 == 0 ? 2 : 0;
                            if (weatherType != 0 && sleeveLength == 2) {
                                sleeveLength = 1;
                            }
                        }
                    }
                    if (sleeveLength == 2) {
                        sleeveLength = randomRange(0, 1);
                    }
                    if (ballType == 4) {
                        // The first roll decides between 0 and a second roll over 0 to 3, so 0
                        // comes up more often than the others.
                        ballType = randomRange(0, 1) == 0 ? 0 : randomRange(0, 3);
                    }
                    // kitChoice 0 to 3 packs both kit picks: kitChoice / 2 is the first side's kit
                    // and kitChoice % 2 the second's. Example: 2 gives kits 1 and 0.
                    loadMatchTeam(0, matchSlots[0], kitChoice / 2);
                    loadMatchTeam(1, matchSlots[1], kitChoice % 2);
                    if (returnScreen == 120) {
                        changeState(returnScreen);
                        syncGameSave(true);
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
                    if (refereeColor == 4) {
                        refereeColor = randomRange(0, 3);
                    }
                    // Minutes to milliseconds. Example: 5 gives 300000.
                    matchDuration = timeLimits[matchLengthIndex] * 60 * 1000;
                    if (competitionMode == 0) {
                        // In a single match, extraTimeChoice 0 turns on both extra time and the
                        // shootout.
                        shootoutOn = extraTimeOn = extraTimeChoice == 0;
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
                        if (isKeyPressed(2048) && !isQuickCup) {
                            needsRedraw = true;
                            editingDraw = !editingDraw;
                            tickerX = 240;
                            if (editingDraw) {
                                firstPickSet = false;
                                heldTile = -1;
                                menuIndex = 0;
                                slotWindowTop = 0;
                                highlightSlot = 0;
                            }
                        }
                        if (isKeyPressed(8192) || isKeyPressed(256) && competitionId == 0 && isQuickCup) {
                            needsRedraw = true;
                            if (competitionId == 0 && isQuickCup) {
                                fillSlots(false, 32);
                                changeState(competitionId > 2 ? 122 : 111);
                                return;
                            }
                            if (filledSlots == teamCount) {
                                matchSlots[0] = userSlot;
                                switch (competitionId) {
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
                                if (filledSlots == 0 && editingDraw && !firstPickSet) {
                                    userSlot = randomRange(0, teamCount - 1);
                                    slotTeams[userSlot] = (byte) heldTile;
                                    filledSlots++;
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
                            if (isQuickMatch) {
                                changeState(101);
                                return;
                            }
                            if (pickingSlot > 0) {
                                pickingSlot--;
                                cursorRow = pickedCells[pickingSlot * 2];
                                cursorCol = pickedCells[pickingSlot * 2 + 1];
                                loadMatchTeam(pickingSlot, teamPickerGrid[cursorRow][cursorCol], 0);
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
                                if (competitionId <= 2) {
                                    // Group formats: teamCount >> 2 groups (8 for 32 teams), and
                                    // slotWindowTop is the first position of the chosen group.
                                    menuIndex = adjustWrapped(64, 4, menuIndex, teamCount >> 2, false);
                                    slotWindowTop = menuIndex * 4;
                                    highlightSlot = adjustWrapped(1, 16, highlightSlot, 4, true);
                                    return;
                                }
                                menuIndex = adjustWrapped(64, 4, menuIndex, 2, true);
                                if (isKeyPressed(68)) {
                                    // Switching halves keeps the offset inside the half. Example:
                                    // 32 teams, slotWindowTop 5, menuIndex 1 gives 16 + 5 = 21.
                                    slotWindowTop = menuIndex * (teamCount >> 1) + slotWindowTop % (teamCount >> 1);
                                }
                                // Scrolling moves slotWindowTop only at the visible window's edge and
                                // wraps it inside the current half. Example: first of half 1 (16)
                                // going up becomes 31.
                                if (isKeyPressed(1) && slotWindowTop == highlightSlot + menuIndex * (teamCount >> 1)) {
                                    slotWindowTop--;
                                    if (slotWindowTop < menuIndex * (teamCount >> 1)) {
                                        slotWindowTop = (menuIndex + 1) * (teamCount >> 1) - 1;
                                    }
                                } else if (isKeyPressed(16) && (slotWindowTop == highlightSlot + menuIndex * (teamCount >> 1) - 3 || slotWindowTop == highlightSlot + menuIndex * (teamCount >> 1) + 13)) {
                                    slotWindowTop++;
                                    if (slotWindowTop > (menuIndex + 1) * (teamCount >> 1) - 1) {
                                        slotWindowTop = menuIndex * (teamCount >> 1);
                                    }
                                }
                                highlightSlot = adjustWrapped(1, 16, highlightSlot, teamCount >> 1, true);
                                return;
                            }
                            if (pickingSlot < 2) {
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
                                    if (teamPickerGrid[cursorRow][cursorCol] == -1 || isFlagSet(teamPickerGrid[cursorRow][cursorCol]) || cursorCol % 8 == 0) {
                                        pageStart += 8;
                                        if (pageStart > colLimit) {
                                            pageStart = startCol;
                                        }
                                        cursorCol = pageStart;
                                        pickRandomOpponent();
                                    }
                                    // If the new page has no team on the current row, the cursor
                                    // climbs rows. If it reaches row 0 still empty, it moves on
                                    // another page and restores the original row.
                                    while (teamPickerGrid[cursorRow][cursorCol] == -1) {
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
                                    if (teamPickerGrid[cursorRow][cursorCol] == -1 || isFlagSet(teamPickerGrid[cursorRow][cursorCol]) || (cursorCol + 1) % 8 == 0) {
                                        pageStart -= 8;
                                        if (pageStart < startCol) {
                                            pageStart = colLimit - 7;
                                        }
                                        if (pageStart == 8) {
                                            cursorCol = pageStart - 1;
                                        } else {
                                            cursorCol = pageStart;
                                        }
                                        while (teamPickerGrid[cursorRow][cursorCol] == -1) {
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
                                            if (teamPickerGrid[cursorRow][pageStart + step] != -1 && !isFlagSet(teamPickerGrid[cursorRow][pageStart + step])) {
                                                count++;
                                            }
                                        }
                                        cursorCol = pageStart + count - 1;
                                        pickRandomOpponent();
                                    }
                                } else if (isKeyPressed(1)) {
                                    if (cursorRow > 0) {
                                        cursorRow--;
                                    }
                                } else if (isKeyPressed(16) && cursorRow < 3 && teamPickerGrid[cursorRow + 1][cursorCol] != -1 && !isFlagSet(teamPickerGrid[cursorRow + 1][cursorCol])) {
                                    cursorRow++;
                                }
                                if (isQuickMatch) {
                                    loadMatchTeam(0, teamPickerGrid[cursorRow][cursorCol], 0);
                                    matchSlots[0] = teamPickerGrid[cursorRow][cursorCol];
                                    return;
                                }
                                loadMatchTeam(pickingSlot, teamPickerGrid[cursorRow][cursorCol], 0);
                                matchSlots[pickingSlot] = teamPickerGrid[cursorRow][cursorCol];
                                return;
                            }
                            break;
                        }
                        // 130 is 2 + 128. Page jumps are offered only when the board spans more
                        // than 8 columns.
                        if (isKeyPressed(130) && pickingSlot < 2 && colLimit - startCol > 7) {
                            needsRedraw = true;
                            lastInputTime = frameClock;
                            if (isKeyPressed(2)) {
                                cursorCol = pageStart + 8;
                                if (cursorCol > colLimit) {
                                    cursorCol = startCol;
                                }
                                cursorRow = 0;
                                // Skips whole pages whose first cell of row 0 is empty or flagged.
                                while (teamPickerGrid[cursorRow][cursorCol] == -1 || isFlagSet(teamPickerGrid[cursorRow][cursorCol])) {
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
                                while (teamPickerGrid[cursorRow][cursorCol] == -1 || isFlagSet(teamPickerGrid[cursorRow][cursorCol])) {
                                    cursorCol -= 8;
                                    if (cursorCol < startCol) {
                                        cursorCol = colLimit - 7;
                                    }
                                }
                            }
                            pageStart = cursorCol;
                            pickRandomOpponent();
                            if (isQuickMatch) {
                                loadMatchTeam(0, teamPickerGrid[cursorRow][cursorCol], 0);
                                matchSlots[0] = teamPickerGrid[cursorRow][cursorCol];
                                return;
                            }
                            loadMatchTeam(pickingSlot, teamPickerGrid[cursorRow][cursorCol], 0);
                            matchSlots[pickingSlot] = teamPickerGrid[cursorRow][cursorCol];
                            return;
                        }
                        break;
                    }
                    needsRedraw = true;
                    if (isQuickMatch && !isFlagSet(teamPickerGrid[cursorRow][cursorCol])) {
                        isQuickMatch = true;
                        resetStatsView();
                        trainingType = 0;
                        resetLineup(0);
                        resetLineup(1);
                        matchLengthIndex = 0;
                        extraTimeChoice = 1;
                        sleeveLength = 0;
                        refereeColor = 0;
                        assistOn = true;
                        ballType = 0;
                        stadiumIndex = 6;
                        weatherType = 0;
                        tacticLevel = 2;
                        tacticLevel = 2;
                        defenceWeight = 5;
                        defenceWeight = 5;
                        attackWeight = 5;
                        attackWeight = 5;
                        setGameState(6);
                        return;
                    }
                    if (competitionId == 0 && isQuickCup) {
                        fillSlots(false, 32);
                        changeState(competitionId > 2 ? 122 : 111);
                        return;
                    }
                    if (competitionMode != 1 && competitionMode != 2) {
                        if (!isFlagSet(teamPickerGrid[cursorRow][cursorCol])) {
                            pickedCells[pickingSlot * 2] = cursorRow;
                            pickedCells[pickingSlot * 2 + 1] = cursorCol;
                            matchSlots[pickingSlot] = teamPickerGrid[cursorRow][cursorCol];
                            if (pickingSlot == 0) {
                                pickingSlot++;
                                // Rounds down to the page start. Example: column 13 gives 8. The
                                // second pick then starts at that page's top-left cell.
                                pageStart = cursorCol >> 3 << 3;
                                cursorRow = 0;
                                cursorCol = pageStart;
                                // Steps one column on if the first cell is the team the first
                                // player already took.
                                cursorCol += matchSlots[0] == teamPickerGrid[cursorRow][cursorCol] ? 1 : 0;
                                pickedCells[2] = cursorRow;
                                pickedCells[3] = cursorCol;
                                matchSlots[1] = teamPickerGrid[cursorRow][cursorCol];
                                loadMatchTeam(pickingSlot, matchSlots[1], 0);
                                if (competitionMode == 0) {
                                    lastInputTime = frameClock;
                                    inputTouched = true;
                                    return;
                                }
                                break;
                            }
                            kitChoice = 0;
                            loadMatchTeam(0, matchSlots[0], kitChoice / 2);
                            loadMatchTeam(1, matchSlots[1], kitChoice % 2);
                            // When both sides' kit colours clash, the second side is switched to
                            // its alternate kit (kitChoice 1).
                            if (kitColors[0] == kitColors[1]) {
                                kitChoice = 1;
                                loadMatchTeam(1, matchSlots[1], 1);
                            }
                            changeState(104);
                            return;
                        }
                        break;
                    }
                    // Group formats (type 0 to 2) lay the draw out in rows of 4. The other types
                    // use two halves of teamCount >> 1 each. Example: 32 teams give 16 per half.
                    int cols = competitionId <= 2 ? 4 : teamCount >> 1;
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
                        heldTile = teamPickerGrid[cursorRow][cursorCol];
                        menuIndex = 0;
                        firstPickSet = false;
                        int free;
                        // The first position whose slotTeams is -1 is the first empty slot. If
                        // none is empty, free equals teamCount and no swap happens.
                        for (free = 0; free < teamCount && slotTeams[free] != -1; free++) {}
                        if (free != teamCount) {
                            swapSlots((byte) heldTile, (byte) free);
                            // Puts the cursor on the slot just filled. Example: position 11 with 4
                            // columns gives row 2, column 3.
                            menuIndex = free / cols;
                            highlightSlot = free % cols;
                            if (cols > 4) {
                                slotWindowTop = highlightSlot;
                            }
                        }
                    }
                    loadLongNames();
                    updateCursorView();
                    return;
                }
            case 104:
                if (isKeyPressed(8448)) {
                    minimapColorA = 4474111;
                    minimapColorB = 16776960;
                    minimapOutlineColor = shadeColor(minimapColorB);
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
                        trainingType = 0;
                        firstPlayer = randomRange(0, 1);
                        setGameState(6);
                    }
                    for (int index = 0; index < 32; index++) {
                        // Both tables restart as 0 to 15 twice over the 32 cells. Example: cell 17
                        // gets 1.
                        lineupLinks[index] = squadOrder[index] = (byte) (index & 0xf);
                    }
                    // -1 marks an empty substitution entry. Both sides start with 3 in subsLeft and
                    // announcedSubsLeft.
                    for (int index = 0; index < substitutionPairs.length; index++) {
                        substitutionPairs[index] = -1;
                    }
                    byte[] marks1 = announcedSubsLeft;
                    subsLeft[0] = 3;
                    marks1[0] = 3;
                    byte[] marks2 = announcedSubsLeft;
                    subsLeft[1] = 3;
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
                    // In competition modes matchSlots holds draw positions, not team ids, so
                    // slotTeams translates a position into the team whose kit tiles are loaded.
                    loadMatchTeam(0, competitionMode == 0 ? matchSlots[0] : slotTeams[matchSlots[0]], kitChoice / 2);
                    loadMatchTeam(1, competitionMode == 0 ? matchSlots[1] : slotTeams[matchSlots[1]], kitChoice % 2);
                    return;
                }
                break;
            case 105:
                {
                    if (isKeyPressed(2048)) {
                        isShaking = !isShaking;
                    }
                    Team userTeam = GameState.teamA;
                    // 12544 is 8192 + 4096 + 256. The offsets are applied before any of those keys
                    // leaves the screen.
                    if (isKeyPressed(12544)) {
                        if (tacticLevel == 2) {
                            userTeam.offsetX = balancedOffsetX;
                            userTeam.offsetY = balancedOffsetY;
                        } else {
                            // The weights map to a formation shift: (5 - attackWeight) << 1 and
                            // (defenceWeight - 5) << 1. Example: attack 10, defence 0 gives -10
                            // and -10. Level 2 restores the stored base offsets.
                            userTeam.offsetX = 5 - attackWeight << 1;
                            userTeam.offsetY = defenceWeight - 5 << 1;
                        }
                        if (isKeyPressed(8448) && !matchPaused) {
                            changeState(matchPaused ? 3 : 51);
                            if (!matchPaused) {
                                cursorHidden = true;
                            }
                        } else if (isKeyPressed(4096)) {
                            if (matchPaused) {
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
                            int nextFormation;
                            if (isKeyPressed(4)) {
                                nextFormation = formationIndex + 1;
                                formationIndex = nextFormation;
                            } else {
                                nextFormation = formationIndex - 1;
                                formationIndex = nextFormation;
                            }
                            formationIndex = wrap(nextFormation, formationCount);
                            userTeam.setTactic(formationIndex);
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
                    statsTeamSide = 0;
                    if (matchPeriod == 1) {
                        // End of the first half: the sides swap and both teams are mirrored before
                        // the second-half kickoff.
                        GameState.activeSide = 1 - GameState.activeSide;
                        GameState.teamA.reversed = !GameState.teamA.reversed;
                        GameState.teamB.reversed = !GameState.teamB.reversed;
                        setGameState(4);
                        GameState.startSituation(2, GameState.activeSide, 0, 1536);
                        startPeriod();
                        return;
                    }
                    if (competitionMode == 0) {
                        changeState(101);
                        // In a single match matchSlots holds the team id directly, so its
                        // record sits at 3 * id. Competition modes go through slotTeams instead.
                        if (GameState.teamA.score > GameState.teamB.score && teamRecords[3 * matchSlots[0]] < 255) {
                            teamRecords[3 * matchSlots[0]]++;
                        } else if (GameState.teamA.score == GameState.teamB.score && teamRecords[3 * matchSlots[0] + 1] < 255) {
                            teamRecords[3 * matchSlots[0] + 1]++;
                        } else if (teamRecords[3 * matchSlots[0] + 2] < 255) {
                            teamRecords[3 * matchSlots[0] + 2]++;
                        }
                    } else {
                        if (GameState.teamA.score > GameState.teamB.score) {
                            lastResult = 3;
                        } else if (GameState.teamA.score == GameState.teamB.score) {
                            lastResult = 2;
                        } else {
                            lastResult = 1;
                        }
                        if (rivalForm == null) {
                            rivalForm = new byte[10];
                        }
                        for (int index = 0; index < 10; index++) {
                            if (competitionRound == 0) {
                                rivalForm[index] = (byte) (randomRange(-1, 1) * 100);
                            } else {
                                byte rnd = (byte) randomRange(-1, 1);
                                // Running average of the random form swing over the rounds played.
                                // Example: competitionRound 2, old value 50, roll 1 gives (100 + 50 * 2)
                                // / 3 = 66. On round 0 the average restarts from a fresh roll.
                                rivalForm[index] = (byte) ((rnd * 100 + rivalForm[index] * competitionRound) / (competitionRound + 1));
                            }
                        }
                        // Records hold three bytes per team: wins at +0, draws at +1, losses at
                        // +2. lastResult is 3, 2 or 1 for win, draw or loss, so 3 - lastResult
                        // lands on +0, +1 or +2 respectively.
                        if (teamRecords[3 * slotTeams[matchSlots[0]] + 3 - lastResult] < 255) {
                            teamRecords[3 * slotTeams[matchSlots[0]] + 3 - lastResult]++;
                        }
                        if (competitionMode == 1) {
                            playCupRound();
                            // For the two-leg format the leg flag and round counter move as
                            // follows: rounds 0, 1 and 2 are played once, then round 2 again with
                            // isSecondLeg set, then round 1 and round 0 as return legs. After round
                            // 0's second leg the counter jumps to 3. Rounds 3 to 5 each take a
                            // first leg (isSecondLeg set on the way out) and a second leg (counter
                            // advanced, flag cleared). Round 6 is single.
                            if (competitionId == 2) {
                                if (competitionRound == 0 && isSecondLeg) {
                                    competitionRound += 3;
                                    isSecondLeg = false;
                                } else if (competitionRound != 2 && (competitionRound >= 2 || competitionRound < 0 || !isSecondLeg)) {
                                    if (competitionRound > 2 && competitionRound < 6 && !isSecondLeg) {
                                        isSecondLeg = true;
                                    } else {
                                        competitionRound++;
                                        isSecondLeg = false;
                                    }
                                } else {
                                    if (isSecondLeg) {
                                        competitionRound--;
                                    }
                                    isSecondLeg = true;
                                }
                            } else {
                                competitionRound++;
                            }
                            // With groupVariant 1 the round-3 stage is skipped, so after round 2
                            // the counter goes straight to 4.
                            if (competitionRound == 3 && groupVariant == 1) {
                                competitionRound++;
                            }
                        } else {
                            competitionRound++;
                            playLeagueRound();
                        }
                    }
                    if (competitionMode == 1) {
                        changeState(115);
                    } else if (competitionMode == 2) {
                        hasTeamUnlock = true;
                        changeState(122);
                    } else {
                        changeState(101);
                    }
                    syncGameSave(true);
                }
                if (isKeyPressed(2048) && !challengeMode && matchPeriod != 1) {
                    showStats = !showStats;
                    animTick = 0;
                    if (matchFlagsImage == null || matchSmallFlagsImage == null) {
                        buildIcons();
                    }
                }
                if (showStats) {
                    statsTeamSide = adjustWrapped(4, 4, statsTeamSide, 2, true);
                    if (isKeyPressed(4)) {
                        animTick = 0;
                        return;
                    }
                }
                break;
            case 110:
                menuIndex = adjustWrapped(1, 16, menuIndex, 2, true);
                if (isKeyPressed(4096)) {
                    if (competitionId == 0 && isQuickCup) {
                        changeState(101);
                        return;
                    }
                    changeState(129);
                    return;
                }
                if (isKeyPressed(8448)) {
                    if (menuIndex == 0) {
                        if (competitionId <= 2) {
                            // Type 1 uses 16 teams and the other group types 32. Bracket types use
                            // 32, or 16 when groupVariant is 1.
                            teamCount = competitionId == 1 ? 16 : 32;
                            resetCup();
                            knockoutStage = false;
                            isSecondLeg = false;
                            changeState(123);
                        } else {
                            isNewLeague = true;
                            seasonMessageIndex = 3;
                            teamCount = 32 - groupVariant * 16;
                            allocateBuffers();
                            clearSlotTeams();
                            clearScores();
                            buildPairingTable();
                            changeState(123);
                        }
                        returnScreen = 110;
                        isNewCompetition = true;
                        seasonMessageIndex = 3;
                        clearStats();
                        return;
                    }
                    if (canResume && competitionRound >= 0) {
                        changeState(114);
                        loadMatchTeam(0, slotTeams[userSlot], 0);
                        return;
                    }
                }
                break;
            case 111:
                if (competitionRound == 0) {
                    // Round 0 pairs neighbours inside a group of four: even position p plays p +
                    // 1, odd plays p - 1. Example: 5 plays 4.
                    opponentTeam = userSlot + (userSlot % 2 == 0 ? 1 : -1);
                } else if (competitionRound == 1) {
                    // Round 1 crosses the pairs: positions 0,1 of a group meet 2,3. Example: 5 % 4
                    // / 2 = 0, so 5 plays 7.
                    if (userSlot % 4 / 2 == 0) {
                        opponentTeam = (byte) (userSlot + 2);
                    } else {
                        opponentTeam = (byte) (userSlot - 2);
                    }
                } else if (competitionRound == 2) {
                    // Round 2 mirrors within the group: (p >> 2) * 4 + 3 - p % 4. Example: 5 gives
                    // 4 + 3 - 1 = 6. Together the three rounds give every team each other group
                    // member once.
                    opponentTeam = (byte) ((userSlot >> 2) * 4 + 3 - userSlot % 4);
                } else if (competitionRound < 7) {
                    if (userEliminated && (competitionId != 2 || competitionId == 2 && !isSecondLeg)) {
                        changeState(112);
                        return;
                    }
                    int i;
                    // Knockout rounds 3 to 6 look up the player's draw position in that round's
                    // slice of bracketSlots. The slice starts at knockoutRoundStart[competitionRound - 3] and is
                    // bounded by bracketOffsets[7 - competitionRound]. The partner is the adjacent entry of
                    // the same pair.
                    for (i = 0; i < bracketOffsets[7 - competitionRound] && bracketSlots[knockoutRoundStart[competitionRound - 3] + i] != userSlot; i++) {}
                    opponentTeam = bracketSlots[knockoutRoundStart[competitionRound - 3] + i + (i % 2 == 0 ? 1 : -1)];
                } else if (competitionRound == 8) {
                    if (lastResult == 1) {
                        changeState(112);
                        return;
                    }
                    competitionRound = -1;
                    changeState(113);
                    recordTrophy();
                    if (competitionId == 0 && isQuickCup) {
                        syncRecordStore(true, new StringBuffer().append("cl_sav").append(competitionId).append("a").toString());
                    } else {
                        syncRecordStore(true, new StringBuffer().append("cl_sav").append(competitionId).toString());
                    }
                    syncGameSave(true);
                    syncLockInfo(true);
                    return;
                }
                matchSlots[1] = opponentTeam;
                loadMatchTeam(1, slotTeams[matchSlots[1]], 0);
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
                    if (!showingUnlock && hasTeamUnlock) {
                        showingUnlock = true;
                        return;
                    }
                    int trophyType;
                    // Trophies use two bytes per competition type: a won flag and the winning team
                    // id.
                    lastTrophyType = trophyType = competitionId;
                    trophies[trophyType * 2] = 1;
                    trophies[trophyType * 2 + 1] = slotTeams[matchSlots[0]];
                    if (competitionId == 0 && isQuickCup) {
                        syncRecordStore(true, new StringBuffer().append("cl_sav").append(competitionId).append("a").toString());
                    } else {
                        syncRecordStore(true, new StringBuffer().append("cl_sav").append(competitionId).toString());
                    }
                    changeState(competitionId <= 2 ? 101 : 123);
                    trophyObject = null;
                    showingUnlock = false;
                    hasTeamUnlock = false;
                    return;
                }
                break;
            case 114:
            case 126:
                if (isKeyPressed(2048) && (competitionRound > 0 || isSecondLeg)) {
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
                            extraTimeOn = shootoutOn = competitionRound > 2 && (competitionId != 2 || isSecondLeg || competitionRound == 6);
                            if (competitionRound == 7) {
                                competitionRound++;
                                changeState(111);
                            } else {
                                changeState(116);
                                listCupFixtures();
                                knockoutStage = competitionRound >= 3;
                            }
                        } else if (competitionRound == (teamCount >> 1) - 1) {
                            competitionRound++;
                            changeState(122);
                        } else {
                            changeState(116);
                            listLeagueFixtures();
                        }
                        GameState.homeSide = userIsHome ? 0 : 1;
                        GameState.awaySide = 1 - GameState.homeSide;
                    } else {
                        SCREEN_4 = 0;
                        changeState(userEliminated ? 112 : 111);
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
                    if (competitionRound == 3 + groupVariant % 2 && competitionMode == 1 && !isSecondLeg) {
                        changeState(126);
                        return;
                    }
                    hasTeamUnlock = true;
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
                    refereeColor = randomRange(0, 3);
                    stadiumIndex = randomRange(0, 6);
                    int roll;
                    weatherType = (roll = randomRange(0, 9)) == 1 ? 1 : roll % 5 == 0 ? 2 : 0;
                    sleeveLength = weatherType > 0 ? 1 : 0;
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
                    int optionsHidden = trainingType == 2 || trainingType == 6 || challengeMode ? 1 : 0;
                    int sel = menuIndex = adjustWrapped(1, 16, menuIndex, matchPaused ? optionsHidden != 0 ? 2 : 5 : 7, true);
                    if (trainingType == 2 || trainingType == 6 || challengeMode) {
                        sel += 3;
                    }
                    if (isKeyPressed(68)) {
                        if (sel == 0) {
                            assistOn = !assistOn;
                        } else if (sel == 1) {
                            passMarkerOn = !passMarkerOn;
                        } else if (sel == 2) {
                            minimapOn = !minimapOn;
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
                        syncGameSave(true);
                    }
                    if (isKeyPressed(8448) && sel > 3) {
                        syncGameSave(true);
                        if (sel < 4) {
                            changeState(matchPaused ? 3 : 101);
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
                        syncGameSave(true);
                        if (matchPaused) {
                            changeState(3);
                            return;
                        }
                        changeState(101);
                        // The track is started only once. menuMusicPending is cleared after the first
                        // return to the main menu.
                        if (menuMusicPending) {
                            playTrack(10);
                            menuMusicPending = false;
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
                if (competitionRound == teamCount >> 1) {
                    sortLeagueTable();
                    // Exchanges the teams at final positions 14,15 with those at 17,16. Position
                    // indices stay fixed while the team ids move. The player's own team id is
                    // saved first so its new position can be found below.
                    byte team14 = slotTeams[standingsOrder[14]];
                    byte team15 = slotTeams[standingsOrder[15]];
                    byte userTeamId = slotTeams[userSlot];
                    slotTeams[standingsOrder[14]] = slotTeams[standingsOrder[17]];
                    slotTeams[standingsOrder[15]] = slotTeams[standingsOrder[16]];
                    slotTeams[standingsOrder[17]] = team14;
                    slotTeams[standingsOrder[16]] = team15;
                    // Locates the player's team id after the swap and repoints both userSlot and
                    // matchSlots[0] to its new position.
                    for (int index = 0; index < teamCount; index++) {
                        if (userTeamId == slotTeams[index]) {
                            matchSlots[0] = index;
                            userSlot = index;
                            break;
                        }
                    }
                    clearStats();
                    clearScores();
                    competitionRound = 0;
                    seasonMessageIndex = 0;
                    isNewLeague = false;
                    isNewCompetition = false;
                    // userRank picks the follow-up: 0 ends on the trophy screen, 14 or 15 sets
                    // seasonMessageIndex -1, and 16 or 17 sets 2, before returning to screen 123.
                    if (userRank == 0) {
                        seasonMessageIndex = 1;
                        changeState(113);
                        recordTrophy();
                        return;
                    }
                    if (userRank == 14 || userRank == 15) {
                        seasonMessageIndex = -1;
                    }
                    if (userRank == 16 || userRank == 17) {
                        seasonMessageIndex = 2;
                    }
                    changeState(123);
                    return;
                }
                if (competitionRound == 0) {
                    listLeagueFixtures();
                    changeState(114);
                    return;
                }
                sortLeagueTable();
                changeState(115);
                return;
            case 124:
                if (isKeyPressed(8448)) {
                    if (menuIndex == 0) {
                        if (quitChoice == 0) {
                            endMatch();
                            for (int index = 0; index < 32; index++) {
                                lineupLinks[index] = (byte) (index % 16);
                                if (index < substitutionPairs.length) {
                                    substitutionPairs[index] = -1;
                                }
                            }
                            // A reset from mode 2 returns to its own menu, 131; any other mode
                            // returns to the main menu.
                            screenAfterLoading = trainingType == 2 ? 131 : 101;
                            matchPaused = false;
                            inDialog = false;
                        } else {
                            shutdown();
                        }
                    } else {
                        changeState(matchPaused ? 3 : 101);
                    }
                }
                menuIndex = adjustWrapped(1, 16, menuIndex, 2, true);
                break;
            case 125:
                if (isKeyPressed(4352)) {
                    trophyObject = null;
                    return;
                }
                break;
            case 129:
                menuIndex = adjustWrapped(1, 16, menuIndex, tournamentType == 0 ? 3 : 2, true);
                if (isKeyPressed(8448)) {
                    competitionRound = 0;
                    if (tournamentType == 0) {
                        competitionMode = 1;
                        competitionId = menuIndex;
                        // Type 1 uses the group variant that skips round 3 on screen 106.
                        // Tournament type 1 offsets the chosen entry by 3, so its competition
                        // types are 3 and up.
                        groupVariant = competitionId == 1 ? 1 : 0;
                    } else {
                        groupVariant = 0;
                        competitionId = menuIndex + 3;
                        if (menuIndex == -1) {
                            competitionMode = 1;
                        } else {
                            competitionMode = 2;
                            teamCount = 32;
                            userRank = 0;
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
                    loadMatchTeam(0, 1, 0);
                    loadMatchTeam(1, 1, 1);
                    if (menuIndex == 2) {
                        trainingType = 2;
                        assistOn = false;
                    } else {
                        trainingType = 6;
                        GameState.challengeLevel = menuIndex;
                        menuChoice = 3;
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
                    userIsHome = true;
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
                        competitionRound = 0;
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
                        matchDuration = timeLimits[0] * 60 * 1000;
                        extraTimeOn = true;
                        shootoutOn = true;
                        changeState(103);
                        menuChoice = 3;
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
                        if (competitionId == 2 && competitionRound >= 3 && !isSecondLeg) {
                            for (int index = 0; index < teamCount / 4; index++) {
                                for (int sub = 0; sub < 4; sub++) {
                                    leagueTable[index * 4 + sub][5] = 0;
                                    leagueTable[index * 4 + sub][6] = 0;
                                }
                            }
                        }
                        // Abandoning the match is recorded as a 0-3 result. matchPeriod 99 keeps
                        // screen 106 from treating it as half time.
                        resetMatchState();
                        GameState.teamA.score = 0;
                        GameState.teamB.score = 3;
                        matchPeriod = 99;
                        finishPeriod();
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
	private static boolean userEliminated;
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
	private static int lastTrophyType;
	public static int scrollY;
	public static int currentSlot;
	private static int continuesLeft;
	public static int livesLeft;
	public static int livesMax;
	public static int effectCount;
	public static int commandCount;
	public static int soundId;
	public static int cellTotal;
	public static boolean commandRingUsed;
	private static String[] textLines;
	public static String[][] mountPoints;
	private static boolean hasGoalA;
	private static boolean aiTurn;
	private static byte teamAGoalTally;
	private static byte teamBGoalTally;
	private static int statusIndex;
	private static int choiceCount2;
	private static boolean selectionMade;
	private static int curScore;
	private static int filledSlots;
	public static int prevScoreA;
	public static int prevScoreB;

	public static void changeState(int st) {
		screenTimer = 180;

		// Input is kept whenever state 3 is being left or entered.
		if (screenId != 3 && st != 3) {
			resetInputState();
		}
		// screenId still holds the previous state here, so this resets the input flags and tactics when
		// leaving state 103. It must stay before the assignment below.
		if (screenId == 103) {
			scrollPassDone = false;
			inputTouched = false;
			attackWeight = 5;
			defenceWeight = 5;
			tacticLevel = 2;
		}
		screenId = st;
		needsRedraw = true;
		heldTile = 0;
		menuIndex = 0;
		screenFrames = 0;
		highlightSlot = 0;
		settingsListTop = 0;
		scrollTop = 0;
		panelHeight = 176;
		panelWidth = 161;
		scrollX = 0;
		slotWindowTop = 0;

		// screenId now equals st, so longNames survive only when entering 103.
		if (screenId != 103) {
			longNames = null;
		}
		if (st == 103) {
			if (competitionMode != 0) {
				filledSlots = 0;
				for (int i = 0; i < slotTeams.length; i++) {
					slotTeams[i] = -1;
					userSlot = -2;
				}
			}
			editingDraw = false;
			cursorRow = 0;
			// If no branch matches, cursorCol and colLimit keep their previous values.
			if (competitionMode == 0) {
				cursorCol = 0;
				colLimit = 31;
			} else if (competitionId == 2 || competitionId == 4) {
				cursorCol = 16;
				colLimit = 31;
			} else if (competitionId == 0 && isQuickCup) {
				cursorCol = 56;
				colLimit = 63;
			} else if (competitionId == 0 || competitionId == 3) {
				cursorCol = 0;
				colLimit = 15;
			} else if (competitionId == 1) {
				cursorCol = 0;
				colLimit = 7;
			}
			pageStart = cursorCol;
			startCol = pageStart;

			pickingSlot = 0;
			if (isQuickMatch) {
				colLimit = 31;
				pageStart = 0;
				int[][] candidates = new int[32][2];
				int index = 0;
				for (int x1 = 0; x1 < 8; x1++) {
					for (int y1 = 0; y1 < 4; y1++) {
						// At most 8 columns by 4 rows are scanned, so the 32 entries of candidates cannot
						// overflow.
						if (teamPickerGrid[y1][x1 + pageStart] != -1
								&&
								(teamPickerGrid[y1][x1 + pageStart] < 43 || teamPickerGrid[y1][x1 + pageStart] > 51) //   skip special cells
							) {
							candidates[index][0] = y1;
							candidates[index][1] = x1 + pageStart;
							index++;
						}
					}
				}
				// Both match slots default to cell (0,0) when fewer than two candidates exist.
				cursorRow = 0;
				cursorCol = 0;
				matchSlots[0]
							= matchSlots[1] = teamPickerGrid[cursorRow][cursorCol];
				if (index > 1) {
					cursorRow = candidates[0][0];
					cursorCol = candidates[0][1];
					matchSlots[0] = teamPickerGrid[cursorRow][cursorCol];
					int m = randomRange(0, index - 1);
					// Because index > 1, an m of 0 becomes 1, so the second team never comes from
					// the first candidate's cell.
					if (0 == m) m = (m + 1) % index;
					matchSlots[1] = teamPickerGrid[candidates[m][0]][candidates[m][1]];
				}
				loadMatchTeam(0, matchSlots[0], 0);
				loadMatchTeam(1, matchSlots[1], 1);
				kitChoice = 1;
				// When both kits share a colour, side 1 is reloaded with kit 0
				// and kitChoice becomes 0.
				if (kitColors[0] == kitColors[1]) {
					kitChoice = 0;
					loadMatchTeam(1, matchSlots[1], 0);
				}
				pickingSlot = 1;
			} else {
				matchSlots[0]
							= matchSlots[1] = teamPickerGrid[cursorRow][cursorCol];
				loadMatchTeam(pickingSlot, matchSlots[0], 0);
			}
		} else if (st == 124 || st == 53 || st == 139) {
			menuIndex = 1;
		} else if (st == 106 && matchPeriod != 1) {
			saveRecord = 0;
			// Each record is 6 bytes
			for (int i = 0; i < goalRecordCount; i++) {
				// A record counts only when bytes 0 and 2 match and both unit indexes are below
				// 11. Byte 0 of 0 credits the home side, anything else the away side. A byte 5 of
				// -1 or 0 means there is no second unit.
				if (goalLog[i * 6] == goalLog[i * 6 + 2]
							&& goalLog[i * 6 + 1] < 11
							&& goalLog[i * 6 + 5] < 11) {
					if (goalLog[i * 6] == 0) {
						if (competitionMode != 0) {
							teamAGoalTally++;
							squadGoals[goalLog[i * 6 + 1]]++;
							if (goalLog[i * 6 + 5] != -1
										&& goalLog[i * 6 + 5] != 0) {
								squadAssists[goalLog[i * 6 + 5]]++;
							}
						}
						GameState.teamA.units[goalLog[i * 6 + 1]].goalsScored++;

						if (goalLog[i * 6 + 5] != -1
									&& goalLog[i * 6 + 5] != 0) {
							GameState.teamA.units[goalLog[i * 6 + 5]].assists++;
						}
					} else {
						if (competitionMode != 0) {
							teamBGoalTally++;
						}

						GameState.teamB.units[goalLog[i * 6 + 1]].goalsScored++;

						if (goalLog[i * 6 + 5] != -1
									&& goalLog[i * 6 + 5] != 0) {
							GameState.teamB.units[goalLog[i * 6 + 5]].assists++;
						}
					}
				}
			}
			int value;
			// Rates each side's 11 players
			for (int i = 0; i < 2; i++) {
				for (int j = 0; j < 11; j++) {
					Team team = (i == 0) ? GameState.teamA : GameState.teamB;
					// The timeLimits entry must be at least 2, otherwise value is 0 and the
					// divisions below throw ArithmeticException.
					value = timeLimits[matchLengthIndex] / 2;
					// Worked example with value 10: atk 30, hp 30, def 40, spd 20, goalsScored 2,
					// assists 0, side behind gives 6+1+1+1+1+1+0-1 = 10. Goals and assists both add; the
					// leading side gets +1, the trailing side -1, and a draw 0.
					team.units[j].rating =
								6
											+ team.units[j].atk / (3 * value)
											+ team.units[j].hp / (3 * value)
											+ team.units[j].def / (4 * value)
											+ team.units[j].spd / (2 * value)
											+ (team.units[j].goalsScored + 1) / 2
											+ (team.units[j].assists + 1) / 2
											+ (team == GameState.teamA ? 1 : -1) * (
										GameState.teamA.score > GameState.teamB.score ? 1
													: (GameState.teamA.score < GameState.teamB.score ? -1 : 0)
									);
					// Ratings are clamped to the range 3..10.
					if (team.units[j].rating < 3) team.units[j].rating = 3;
					else if (team.units[j].rating > 10) team.units[j].rating = 10;
					if (competitionMode != 0 && i == 0) {
						// Running average of rating*100 over competitionRound+1 entries, home side
						// only. For example, previous 800, competitionRound 2, rating 5 gives
						// (500+1600)/3 = 700.
						squadRatings[j] = (short) ((team.units[j].rating * 100 + squadRatings[j] * competitionRound) / (competitionRound + 1));
					}
				}
			}
			subRating = 6 + (
						GameState.teamA.score > GameState.teamB.score ? 1
									: (GameState.teamA.score < GameState.teamB.score ? -1 : 0)
			);
		} else if (st == 114 || st == 126) {
			if (st == 114) {
				// No save is written when competitionRound is 7 and competitionId is at most 2. Competition 0
				// in a quick cup uses the name ending in "a".
				if (
							!(competitionRound == 7 && competitionId <= 2)
				) {
					if (competitionId == 0 && isQuickCup) {
						syncRecordStore(true, "cl_sav" + competitionId + "a");
					} else {
						syncRecordStore(true, "cl_sav" + competitionId);
					}
				}
			}
			if (competitionMode == 1) {
				// userSlot packs the level above the low bits. For example, 37 gives level 9
				// in competition mode 1, or level 2 and column 5 otherwise.
				currentLevel = userSlot >> 2;
				menuIndex = currentLevel;
			} else {
				currentLevel = userSlot >> 4;
				menuIndex = currentLevel;
				highlightSlot = ((competitionRound == 0 ? userSlot : userRank) % 16);
			}
			buildPlayerRankings();
			SCREEN_4 = 0;
		} else if (st == 101) {
			isQuickMatch = false;
			isQuickCup = false;
			squadPlayerNames = null;
			squadPlayerNames = new String[2][0x10];
			menuIndex = 0;
			challengeMode = false;
			hasTeamUnlock = false;
			competitionMode = 0;
			GameState.firstSide = 0;
			GameState.secondSide = 1;
			canResume = false;
			competitionRound = 0;
			trainingType = 0;
			listCursor = 0;
			menuScrollOffset = 0;
		} else if (st == 125) {
			if (lastTrophyType == 0) {
				Kits.build(
							0, -3, 0, 0, 0, 0, 0, false, false, -1, -1);
				return;
			} else {
				menuIndex = lastTrophyType;
				loadMatchTeam(0, trophies[menuIndex * 2 + 1], 0);
			}
		} else if (st == 104 && competitionMode != 0) {
			// With kitChoice 0, both loads pass 0 (0/2 and 0%2). A kit colour clash switches to 1 for
			// slot 1 only.
			kitChoice = 0;
			loadMatchTeam(0, slotTeams[matchSlots[0]], kitChoice / 2);
			loadMatchTeam(1, slotTeams[matchSlots[1]], kitChoice % 2);
			if (kitColors[0] == kitColors[1]) {
				kitChoice = 1;
				loadMatchTeam(1, slotTeams[matchSlots[1]], 1);
			}
		} else if (st == 102 || st == 120) {
			syncGameSave(false);
		} else if (st == 110) {
			userEliminated = false;
			if (competitionId == 0 && isQuickCup) {
				syncRecordStore(false, "cl_sav" + competitionId + "a");
			} else {
				syncRecordStore(false, "cl_sav" + competitionId);
			}
			if (canResume) {
				if (competitionRound >= 0) {
					menuIndex = 1;
					return;
				}
			}
		} else if (st == 3) {
			menuIndex = 0;
			menuScrollOffset = 0;
			listCursor = 0;
		} else if (st == 113) {
			resultCode = 2;
			// Finds the lowest set bit
			for (int i = 0; i < 32; i++) {
				if ((lockedTeamMask & 0x0001 << i) != 0) {
					unlockedTeam = i + 43;
					break;
				}
			}
			hasTeamUnlock = true;
			if (lockedTeamMask == 0) hasTeamUnlock = false;
			// The shift keeps 9 bits, so 0x0C0 becomes 0x180 and a lone 0x100 drops to 0.
			lockedTeamMask = (lockedTeamMask << 1) & 0x01FF;
		} else if (st == 130) {
			bandFrame = 0;
		} else if (st == 105) {
			needsRedraw = true;
		} else if (st == 51) {
			needsRedraw = true;
		} else if (st == 104) {

		} else if (st == 109) {
			needsRedraw = true;
		}
	}

	private static void pickRandomOpponent() {
		if (isQuickMatch) {
			int[][] candidates = new int[32][2];
			int index = 0;
			for (int x1 = 0; x1 < 8; x1++) {
				for (int y1 = 0; y1 < 4; y1++) {
					if (teamPickerGrid[y1][x1 + pageStart] != -1 && !isFlagSet(teamPickerGrid[y1][x1 + pageStart])) {
						candidates[index][0] = y1;
						candidates[index][1] = x1 + pageStart;
						index++;
					}
				}
			}
			if (index > 1) {
				int m = randomRange(0, index - 1);
				byte pickedTeam = teamPickerGrid[candidates[m][0]][candidates[m][1]];
				// This steps forward only once, and the next candidate is not compared again.
				if (pickedTeam == teamPickerGrid[cursorRow][cursorCol]) m = (m + 1) % index;
				matchSlots[1] = teamPickerGrid[candidates[m][0]][candidates[m][1]];
				loadMatchTeam(1, teamPickerGrid[candidates[m][0]][candidates[m][1]], 1);
				matchSlots[1] = teamPickerGrid[candidates[m][0]][candidates[m][1]];
			}
		}
	}

	private static void resetTeamsForMatch() {
		GameState.teamA.side = 0;
		GameState.teamB.side = 1;

		if (trainingType == 3) {
			GameState.teamA.side = 1;
		} else if (trainingType == 2) {
			GameState.teamA.balancedX = balancedOffsetX;
			GameState.teamA.balancedY = balancedOffsetY;
		}

		// When userIsHome is true, side 0 moves first and the home side is human; otherwise side
		// 1 moves first and the away side is human.
		GameState.activeSide = GameState.firstSide = userIsHome ? 0 : 1;
		GameState.secondSide = 1 - GameState.firstSide;
		GameState.teamA.reversed = userIsHome;
		GameState.teamB.reversed = !userIsHome;

		GameState.hasPending = false;
		GameState.pendingCount = 0;
		for (int i = 0; i < 12; i++) {
			matchStats[0][i] = 0;
			matchStats[1][i] = 0;
		}

		// Scores are copied before zeroing because isMatchOver and isLeadingSide use them as the
		// first-leg totals.
		prevScoreA = GameState.teamA.score;
		prevScoreB = GameState.teamB.score;
		GameState.teamA.score = 0;
		GameState.teamB.score = 0;
		goalRecordCount = 0;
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
		resetTeamsForMatch();

		for (int i = 0; i < 2; i++) {
			GameState.teams[i].viewX = 0;
			GameState.teams[i].viewY = 0;
		}

		GameState.isDone = false;
		// a training starts at its level's first step, with no tip shown yet
		GameState.paused = false;
		GameState.stageId = GameState.challengeLevel * 33;
		GameState.messageId = 0;
		// Menu choices 0 and 1 start at -2, later choices at -1.
		GameState.startOffset = menuChoice < 2 ? -2 : -1;
		if (trainingType == 4) {
			GameObject.placeBall(83968, 0);
			updateCamera(true);
			GameState.state = 0;
		} else {
			// Modes 2 and 6 skip initState and unit setup and only set the view.
			if (trainingType != 2 && trainingType != 6) {
				GameState.initState();
				GameState.state = -1;
				GameState.prevPhase = GameState.state;
				if (isQuickMatch) {
					// Map sprites are released and a collection is requested before the view is
					// built in a quick match.
					if (GameObject.mapObj != null && GameObject.mapObj.sprite != null) {
						GameObject.mapObj.sprite.release();
					}
					if (GameObject.mapObjB != null && GameObject.mapObjB.sprite != null) {
						GameObject.mapObjB.sprite.release();
					}
					System.gc();
					GameState.startSituation(2, GameState.activeSide, 0, 1536);
				} else if (challengeMode == false) {
					moveCameraTo(true, 598, 140, 0, -1);
					updateCamera(true);
					setMosaicFrames(0, 2);
					GameState.startSituation(11, GameState.activeSide, 0, 1536);
					GameObject.placeBall(0, 0);
				} else {
					GameState.isPaused = false;
					GameState.pauseMode = 0;
					worldToScreen(GameState.SPOT_X, 0, 0);
					moveCameraTo(true, projectedX, projectedY, 0, -1);
					updateCamera(true);
				}
				for (int i = 0; i < 11; i++) {
					Unit unit = userIsHome ? GameState.teamA.units[i] : GameState.teamB.units[i];
					unit.walkOnX = (levelFlags[stadiumIndex] == 0) ? 1280 : -142336;
					unit.walkOnY = (levelFlags[stadiumIndex] == 0) ? -111616 : -95744;
					unit.frameSpeed = (levelFlags[stadiumIndex] == 0) ? 4 : 5;
					unit.setActive(true);
					unit.locked = false;
					unit = userIsHome ? GameState.teamB.units[i] : GameState.teamA.units[i];
					unit.walkOnX = (levelFlags[stadiumIndex] == 0) ? 5120 : -144128;
					unit.walkOnY = (levelFlags[stadiumIndex] == 0) ? -111616 : -91136;
					unit.frameSpeed = (levelFlags[stadiumIndex] == 0) ? 4 : 5;
					unit.setActive(true);
					unit.locked = false;
				}
			} else {
				GameState.startSituation(2, GameState.activeSide, 0, 1536);
			}
			// startPeriod increments this, so the first period is 1.
			matchPeriod = 0;
			startPeriod();
			startMatchClock();
			GameObject obj;
			obj = GameObject.panelA;
			obj.setAnimation((levelFlags[stadiumIndex] == 0) ? 2 : 3, false);
			obj.worldX = (levelFlags[stadiumIndex] == 0) ? -8960 : -147968;
			obj.worldY = (levelFlags[stadiumIndex] == 0) ? -89088 : -75776;
			worldToScreen(obj.worldX, obj.worldY, 0);
			obj.screenX = projectedX;
			obj.screenY = projectedY;
			obj = GameObject.panelB;
			obj.setAnimation((levelFlags[stadiumIndex] == 0) ? 0 : 1, false);
			obj.worldX = (levelFlags[stadiumIndex] == 0) ? 7680 : -133888;
			obj.worldY = (levelFlags[stadiumIndex] == 0) ? -89088 : -91136;
			worldToScreen(obj.worldX, obj.worldY, 0);
			obj.screenX = projectedX;
			obj.screenY = projectedY;
		}
		// Challenge mode overrides the period set by startPeriod with 99, which isMatchOver treats as finished.
		if (challengeMode) {
			matchPeriod = 99;
			GameState.shootoutKicks = 0;
			GameState.activeSide = 0;
			GameState.teamA.reversed = true;
			GameState.teamB.reversed = false;
			GameObject.placeBall(GameState.SPOT_X, 256);
			updateCamera(true);
			GameState.startSituation(8, GameState.activeSide, GameState.SPOT_X, 0);
		}
		centerX = 0;
		replayWriteIndex = 0;
		commandRingUsed = false;
		cursorVisible = false;
		if ((trainingType == 0 || trainingType == 3) && challengeMode == false && isQuickMatch == false) playTrack(9);
		clearEffects();
	}

	public static void endMatch() {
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
		menuMusicPending = true;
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

	public static boolean isMatchOver() {
		boolean over = false;
		if (matchPeriod == 2) {
			// Periods 2 and 4 end when their flag is false or the scores differ in a first
			// leg. In a second leg they end unless away equals prevScoreA and home equals prevScoreB.
			// Periods 99 and 100 always end, and all other periods never do.
			over = !extraTimeOn
						||
						((GameState.teamA.score != GameState.teamB.score && !isSecondLeg)
							||
							isSecondLeg &&
										(GameState.teamB.score != prevScoreA || GameState.teamA.score != prevScoreB)
			);
		} else if (matchPeriod == 4) {
			over = !shootoutOn
						||
						((GameState.teamA.score != GameState.teamB.score && !isSecondLeg)
							||
							isSecondLeg &&
										(GameState.teamB.score != prevScoreA || GameState.teamA.score != prevScoreB)
			);
		} else if (matchPeriod == 99) {
			over = true;
		} else if (matchPeriod == 100) {
			over = true;
		}
		return over;
	}

	public static void finishPeriod() {
		if (isMatchOver()) {
			if (screenId != 139) endMatch();
			screenAfterLoading = 106;
			// Capped at 255.
			if (matchesPlayed < 0xFF) matchesPlayed++;
		} else {
			if (matchPeriod == 4) {
				matchPeriod = 99;
				GameState.shootoutKicks = 0;
				GameState.activeSide = 0;
				GameState.teamA.reversed = true;
				GameState.teamB.reversed = false;
				GameState.startSituation(8, GameState.activeSide, GameState.SPOT_X, 0);
			} else if (matchPeriod == 1) {
				changeState(106);
				setGameState(2);
			} else {
				// Sides swap, and startPeriod moves matchPeriod on by one.
				GameState.activeSide = 1 - GameState.activeSide;
				GameState.teamA.reversed = !GameState.teamA.reversed;
				GameState.teamB.reversed = !GameState.teamB.reversed;
				GameState.startSituation(2, GameState.activeSide, 0, 1536);
				startPeriod();
			}
		}
		// MIDI errors are ignored so that a turn change is never aborted.
		try {
			stopMidi();
		} catch (Exception ex) {
		}
	}

	public static boolean isLeadingSide() {
		if (matchPeriod == 99) {
			return isSecondLeg ? (GameState.teamA.score + prevScoreA > GameState.teamB.score + prevScoreB) : (GameState.teamA.score > GameState.teamB.score);
		}
		// When aggregates tie, the first-leg comparison decides, and userIsHome chooses which
		// pair of scores is compared.
		return !isSecondLeg
					&& (GameState.teamA.score > GameState.teamB.score)
					||
					isSecondLeg && (
					GameState.teamA.score + prevScoreA > GameState.teamB.score + prevScoreB
								||
								GameState.teamA.score + prevScoreA == GameState.teamB.score + prevScoreB &&
											(
														(userIsHome && prevScoreA > GameState.teamB.score)
																	||
																	(!userIsHome && GameState.teamA.score > prevScoreB)
											)
);
	}

	private static void startPeriod() {
		matchPeriod++;
		periodElapsedMs = 0;
		// Period 2 gets 45, period 4 gets 15, and the others get 0.
		clockMinutes = matchPeriod == 2 ? 45 : matchPeriod == 4 ? 15 : 0;
		clockSeconds = 0;
		inAddedTime = false;
		clockStopped = false;
		scrollPassDone = false;
		addedTimeSlide = 0;
		// Period 1 draws from 2..3, and later periods from 2..5.
		addedMinutes = randomRange(2, matchPeriod == 1 ? 3 : 5);
		addedSeconds = 0;
		// Period 1 with addedMinutes 3 gives 48; periods above 2 get 15.
		periodEndMinute = (matchPeriod <= 2) ? (45 + addedMinutes) : 15;
	}

    /**
     * Derives clockMinutes minutes and clockSeconds seconds from real time and passes the minute to
     * the players.
     */
    private static void updateTimer() {
        // The clock display is refreshed when seconds moved more than 14 from the last shown
        // value, or are zero.
        if (clockSeconds > lastSecondsElapsed + 14 || clockSeconds == 0
                || clockSeconds + 14 < lastSecondsElapsed) {
            drawTimer();
            lastSecondsElapsed = clockSeconds;
        }
        // While stateFrame is 1 or mode is not 0, the time mark follows the wall clock, so paused
        // time is never counted.
        if (stateFrame == 1 || GameState.state != 0)
            lastClockTime = System.currentTimeMillis();
        else {
            if (trainingType == 2 || trainingType == 6)
                return;
            if (matchPeriod == 99)
                return;
            if (!clockStopped) {
                long currentTimeMillis = System.currentTimeMillis();
                periodElapsedMs += currentTimeMillis - lastClockTime;
                lastClockTime = currentTimeMillis;
                // real time is scaled so that matchDuration milliseconds make 5400 clock seconds
                clockSeconds = (int) (5400L * periodElapsedMs / matchDuration);
                // For example, periodElapsedMs = matchDuration / 2 gives 2700 clock seconds, which is 45
                // minutes and 0 seconds.
                clockMinutes = clockSeconds / 60;
                clockSeconds %= 60;
            }
            // From minute 45 (periods up to 2) or 15 (others), addedMinutes holds periodEndMinute minus the
            // minute and addedSeconds the seconds to the next minute. At zero seconds addedMinutes is
            // raised by one, and both values stop at zero.
            if (clockMinutes >= (matchPeriod <= 2 ? 45 : 15)) {
                inAddedTime = true;
                addedMinutes = periodEndMinute - clockMinutes;
                addedSeconds = (60 - clockSeconds) % 60;
                if (addedSeconds == 0)
                    addedMinutes++;
                if (addedMinutes <= 0) {
                    addedSeconds = 0;
                    addedMinutes = 0;
                }
            }
            // At periodEndMinute the clock is held at periodEndMinute:00 and clockStopped stops accumulation.
            // Event 9 fires only within ±67584 in x, or beyond it with the side checks below, and
            // never while the selected unit is in state 13.
            if (clockMinutes >= periodEndMinute) {
                int hit = 0;
                if (GameObject.ball.worldX > 67584 || GameObject.ball.worldX < -67584) {
                    if (GameObject.ball.worldX > 67584) {
                        if (Unit.selected != null && !GameState.teams[Unit.selected.team.side].reversed
                                && Unit.passTarget != null
                                && !GameState.teams[Unit.passTarget.team.side].reversed
                                || GameState.state != 0 && GameState.state == 3
                                        && !GameState.teams[Unit.selected.team.side].reversed)
                            hit = 1;
                    } else if (GameObject.ball.worldX < -67584
                            && (Unit.selected != null && GameState.teams[Unit.selected.team.side].reversed
                                    && Unit.passTarget != null
                                    && GameState.teams[Unit.passTarget.team.side].reversed
                                    || GameState.state != 0 && GameState.state == 3
                                            && GameState.teams[GameState.activeSide].reversed))
                        hit = 1;
                } else
                    hit = 1;
                if (hit != 0
                        && (Unit.selected == null && Unit.highlighted == null
                                || Unit.selected != null && Unit.selected.state != 13)) {
                    GameState.startSituation(9, GameState.currentTeam,
                            GameObject.ball.worldX, GameObject.ball.worldY);
                    clockStopped = true;
                }
                clockMinutes = periodEndMinute;
                clockSeconds = 0;
            }
            // Periods 2 and 4 shift the minute by 45 or 15 only after the periodEndMinute check, so that
            // check uses the unshifted minute.
            if (matchPeriod == 2)
                clockMinutes += 45;
            else if (matchPeriod == 4)
                clockMinutes += 15;
            // Players receive the minute only during the first 15 seconds of each minute.
            if (clockSeconds < 15) {
                if (trainingType == 4) {
                    GameState.teamB.keeper.setMinute(clockMinutes);
                    return;
                }
                // Indices 10 down to 0 cover the 11 player slots of each team.
                for (int idx = 10; idx >= 0; idx--) {
                    if (trainingType != 6 || GameState.stageId < 33
                            || GameState.teamA.units[idx].active)
                        GameState.teamA.units[idx].setMinute(clockMinutes);
                    if (trainingType != 2
                            && (trainingType != 6 || idx == 0
                                    || GameState.state != 0
                                    || GameState.stageId >= 33 && idx == 9))
                        GameState.teamB.units[idx].setMinute(clockMinutes);
                    else if (idx == 0)
                        GameState.teamB.keeper.setMinute(clockMinutes);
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
            if (trainingType != 6 || GameState.stageId < 33
                    || GameState.teamA.units[idx].active
                    || GameState.stageId == 40)
                GameState.teamA.units[idx].update();
            if (trainingType != 2
                    && (trainingType != 6 || idx == 0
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
        cameraMode = 0;
        snapNextUpdate = snap;
    }

    public static void followObject(boolean snap, GameObject target,
            boolean followSide) {
        cameraMode = 1;
        snapNextUpdate = snap;
        cameraTarget = target;
        followTargetSide = followSide;
    }

    public static void followTarget(boolean snap, GameObject target, int x, int y, int speed, int delay) {
        cameraTarget = target;
        cameraDelay = delay;
        moveCameraTo(snap, x, y, speed, -1);
        followAfterPan = true;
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
        cameraMode = 2;
        snapNextUpdate = snap;
        followAfterPan = false;
        // A repeated request for the same target leaves a running pan with its step state.
        if (targetX == x - 120 && targetY == y - 160)
            return;
        // Subtracting 120 and 160, half of the 240 by 320 screen, centres the point.
        targetX = x - 120;
        targetY = y - 160;
        targetX = clampInt(targetX, 0, cameraMaxX);
        targetY = clampInt(targetY, 0, cameraMaxY);
        int distX = Math.abs(targetX - cameraX);
        int distY = Math.abs(targetY - cameraY);
        // Steps are 8.8 fixed point. The longer axis moves speed pixels per step and the shorter
        // one is scaled to keep the path straight: a distance of 100 by 50 at speed 4 gives stepX
        // = 1024 (4 px) and stepY = 512 (2 px). A zero axis avoids the division.
        if (distX == 0 || distY == 0) {
            stepX = clampInt(speed, 0, distX) << 8;
            stepY = clampInt(speed, 0, distY) << 8;
        } else if (distX > distY) {
            stepX = clampInt(speed, 0, distX) << 8;
            stepY = stepX * distY / distX;
        } else {
            stepY = clampInt(speed, 0, distY) << 8;
            stepX = stepY * distX / distY;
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
        // snapNextUpdate forces a single snap and is cleared, so only the next update jumps.
        if (snapNextUpdate) {
            snap = true;
            snapNextUpdate = false;
        }
        if (cameraMode == 0) {
            if (Unit.selected != null && (Unit.selectTime > 2 || GameState.state != 0)
                    || Unit.highlighted != null) {
                if (Unit.selected != null)
                    cameraTarget = Unit.selected;
                else
                    cameraTarget = Unit.highlighted;
                followTargetSide = true;
            } else {
                cameraTarget = GameObject.ball;
                followTargetSide = false;
            }
        }
        // cameraMode 0 follows the selected or highlighted unit, otherwise the ball. 1 follows
        // cameraTarget, and 2 runs the pan set up by moveCameraTo.
        if (cameraMode == 0 || cameraMode == 1) {
            int objX = cameraTarget.worldX;
            int objY = cameraTarget.worldY;
            if (cameraMode == 0) {
                // Y is clamped to ±89600 in modes 0 and 5. cameraPointClamped records whether the point
                // was moved, and a moved point turns off the lead offset below.
                if (GameState.state == 5 || GameState.state == 0)
                    objY = clampInt(objY, -89600, 89600);
                if (GameState.state == 3)
                    return;
                if (objY != cameraTarget.worldY || objX != cameraTarget.worldX)
                    cameraPointClamped = true;
                else
                    cameraPointClamped = false;
            }
            worldToScreen(objX, objY, 0);
            // In follow modes stepX and stepY hold the projected point minus the object's offsets
            // and serve as the base step for clampStep.
            stepX = projectedX - cameraTarget.screenX;
            stepY = projectedY - cameraTarget.screenY;
            targetX = projectedX - 120;
            targetY = projectedY - 160;
            // The cast needs cameraTarget to be a Unit whenever followTargetSide is set. Directions
            // 2 and 3 lead only for a reversed side, and 6 and 7 only for a side that is not
            // reversed.
            if (followTargetSide && !cameraPointClamped) {
                Unit unit;
                switch ((unit = (Unit) cameraTarget).direction) {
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
            lastCameraDx = 0;
            lastCameraDy = 0;
        } else if (cameraMode == 2) {
            cameraStuck = false;
            int nx = startX + (stepX * stepCount >> 8);
            int ny = startY + (stepY * stepCount >> 8);
            if (projectsOntoSegment(targetX, targetY, cameraX, cameraY, nx, ny)) {
                cameraX = targetX;
                cameraY = targetY;
            } else if (cameraX == targetX && cameraY == targetY) {
                cameraStuck = true;
                if (followAfterPan && --cameraDelay <= 0) {
                    if (levelFlags[stadiumIndex] == 1 && GameState.state == 11)
                        moveCameraTo(true, 52, 655, 6, -1);
                    else {
                        cameraMode = 1;
                        followAfterPan = false;
                        if (GameState.state == 1)
                            snapNextUpdate = true;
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
            if (lastCameraDx > 0 && dx < 0 || lastCameraDx < 0 && dx > 0)
                dx = 0;
            if (lastCameraDy > 0 && dy < 0 || lastCameraDy < 0 && dy > 0)
                dy = 0;
            cameraX += dx;
            cameraY += dy;
            lastCameraDx = dx;
            lastCameraDy = dy;
        }
        // The limits come from loadStadiumMap. 0..2639 keeps the 240-pixel view inside the 180-tile
        // (2880-pixel) map.
        cameraX = clampInt(cameraX, 0, cameraMaxX);
        cameraY = clampInt(cameraY, 0, cameraMaxY);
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
            bufferedMinCol = tx0;
            bufferedMinRow = ty0;
            bufferedMaxCol = tx1;
            bufferedMaxRow = ty1;
        } else {
            // Only the columns or rows newly exposed since the last frame are redrawn, taken on
            // the side the view moved towards.
            if (bufferedMinCol != tx0 || bufferedMaxCol != tx1) {
                int from;
                int to;
                if (bufferedMinCol < tx0 || bufferedMaxCol < tx1) {
                    from = bufferedMaxCol + 1;
                    to = tx1;
                } else {
                    from = tx0;
                    to = bufferedMinCol - 1;
                }
                drawTiles(from, ty0, to, ty1);
                bufferedMinCol = tx0;
                bufferedMaxCol = tx1;
            }
            if (bufferedMinRow != ty0 || bufferedMaxRow != ty1) {
                int from;
                int to;
                if (bufferedMinRow < ty0 || bufferedMaxRow < ty1) {
                    from = bufferedMaxRow + 1;
                    to = ty1;
                } else {
                    from = ty0;
                    to = bufferedMinRow - 1;
                }
                drawTiles(tx0, from, tx1, to);
                bufferedMinRow = ty0;
                bufferedMaxRow = ty1;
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
        entryTotal = (short) readShort();
        sectionCount = (short) readShort();
        sectionFirstEntries = new short[sectionCount];
        for (int idx = 0; idx < sectionCount; idx++)
            sectionFirstEntries[idx] = (short) readShort();
        currentSectionIndex = 0;
        readEntryTable();
    }

    private static void readEntryTable() throws Exception {
        int len;
        // The last section ends at the total entry count.
        if (currentSectionIndex == sectionCount - 1)
            len = entryTotal - sectionFirstEntries[currentSectionIndex];
        else
            len = sectionFirstEntries[currentSectionIndex + 1]
                    - sectionFirstEntries[currentSectionIndex];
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
        for (sectionIdx = sectionCount - 1; sectionIdx >= 0
                && sectionFirstEntries[sectionIdx] > entry; sectionIdx--)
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
                for (int k = 0; k < sectionCount; k++)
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
        int indexInSection = entry - sectionFirstEntries[currentSectionIndex];
        int start = entryOffsets[indexInSection];
        // The size is the gap to the next offset minus the one leading byte that readStreamByte skips
        // below. Equal offsets give -1, which readEntry turns into null.
        int size = (entryOffsets[indexInSection + 1] - entryOffsets[indexInSection]) - 1;
        seekStream(start);
        readStreamByte();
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
        skipStreamBytes(pos);
    }

    private static void skipStreamBytes(int count) throws Exception {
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

    private static int readStreamByte() throws Exception {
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
        return (readStreamByte() & 0xff)
                | ((readStreamByte() & 0xff) << 8);
    }

    private static int readInt() throws Exception {
        return (readStreamByte() & 0xff)
                | ((readStreamByte() & 0xff) << 8)
                | ((readStreamByte() & 0xff) << 16)
                | ((readStreamByte() & 0xff) << 24);
    }

    private static int readFully(byte[] buf, int off, int len) throws Exception {
        int pos = off;
        int remaining = len;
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
        return readEntry(index);
    }

    private static byte[] readTileAttrs(int index) throws Exception {
        return readEntry(index);
    }

    /**
     * Layers 0 and 1 each come from their own file: the tile map is entry id and its transform
     * bits are entry id + 2.
     */
    private static void loadStadiumMap(int index) throws Exception {
        loadSection(pitchMapFiles[index]);
        layerTileMaps[0] = readTileMap(pitchMapEntries[index]);
        layerTileFlips[0] = readTileAttrs(pitchMapEntries[index] + 2);
        closeStream();
        loadSection(standMapFiles[index]);
        layerTileMaps[1] = readTileMap(standMapEntries[index]);
        layerTileFlips[1] = readTileAttrs(standMapEntries[index] + 2);
        closeStream();
        cameraMaxX = 2639;
        cameraMaxY = 767;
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
                    if ((layerTileMaps[layer][index] & 0xff) != 255) {
                        int flip = 0;
                        int tile = layerTileMaps[layer][index] & 0xff;
                        int bits;
                        // two attribute bits per tile select the mirror transform
                        if ((bits = (layerTileFlips[layer][index >> 2] & 0xff) >> (3 - (index & 3) << 1) & 3) != 0) {
                            if ((bits & 1) != 0)
                                flip = 2;
                            if ((bits & 2) != 0)
                                flip |= 1;
                        }
                        backGraphics.setClip(rx, py, 16, 16);
                        backGraphics.drawRegion(
                                tileSheets[layer].frames[tileSheets[layer].palette][tile],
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

    private static void initFlagMosaic() {
        // each entry holds pixel data followed by width, height and a trailing 1
        int[][] frames;
        (frames = new int[8][])[0] = new int[3];
        frames[0][0] = 0;
        frames[0][1] = 0;
        frames[0][2] = 1;
        // 21 by 14 pixels make 294 values, then come width, height and the trailing 1. Frames 1
        // and 5 take the top and bottom halves of matchFlagsImage.
        frames[1] = new int[297];
        frames[1][294] = 21;
        frames[1][295] = 14;
        frames[1][296] = 1;
        matchFlagsImage.getRGB(frames[1], 0, 21, 0, 0, 21, 14);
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
        matchFlagsImage.getRGB(frames[5], 0, 21, 0, 14, 21, 14);
        frames[6] = new int[3];
        frames[6][0] = 0;
        frames[6][1] = 0;
        frames[6][2] = 1;
        buildMosaic(frames);
        setMosaicFrames(0, 2);
    }
  public static final int BRUSH_FRAMES = 3;
  public static final int BRUSH_FRAME_WIDTH = 11;
  public static final int BRUSH_IMAGE_WIDTH = 11;
  public static final int FRAME_TIME = 50;
  /**
   * BRUSH_GRID_WIDTH is the number of cells per row and the row stride in frameDataA/B; BRUSH_GRID_HEIGHT is the
   * number of rows, so a layer holds 56*25 = 1400 cells.
   */
  public static final int BRUSH_GRID_WIDTH = 56;
  public static final int BRUSH_GRID_HEIGHT = 25;
  public static int drift;
  public static int driftTimer;
  private static int replayFramesPlayed;

  // Turns each level's pixels into colour indices (-1 where transparent) and builds
  // BRUSH_FRAMES tile images for every distinct colour.
  private static void buildMosaic(int[][] levels)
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
        setMosaicSize(levels[level]);
        // A packed level is width*height colour indices followed by three trailer bytes: width,
        // height and the mode later passed to placeTiles. Width and height are read back as signed
        // bytes, so they must stay below 128.
        mosaicImages[level] = new byte[mosaicWidth * mosaicHeight + 3];
        mosaicImages[level][mosaicWidth * mosaicHeight] = (byte)(mosaicWidth);
        mosaicImages[level][mosaicWidth * mosaicHeight + 1] = (byte)(mosaicHeight);
        mosaicImages[level][mosaicWidth * mosaicHeight + 2] = (byte)(levels[level][levels[level].length - 1]);

        for(row = 0; row < mosaicHeight; ++row)
        {
          for(col = 0; col < mosaicWidth; ++col)
          {
            int pixel;
            // Zero alpha marks a transparent cell.
            if(((pixel = levels[level][col + row * mosaicWidth]) & -16777216) == 0)
            {
              mosaicImages[level][col + row * mosaicWidth] = -1;
            }
            else if(colorCount == 0)
            {
              colors[colorCount] = pixel;
              mosaicImages[level][col + row * mosaicWidth] = (byte)(colorCount++);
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
                mosaicImages[level][col + row * mosaicWidth] = (byte)(index);
              }
            }
          }
        }
      }
    }
    // loadImageData must have run first.
    int[] pixels = new int[brushMaskPixels.length];
    brushImages = new Image[BRUSH_FRAMES * colorCount];
    for(int color = 0; color < colorCount; ++color)
    {
      fillPixels(pixels, colors[color]);

      // The mask must hold 35x5 = 175 pixels; each colour's sheet is cut into three 11-pixel brush
      // frames at x = 0, 11 and 22.
      Image sheet = Image.createRGBImage(pixels, 35, 5, true);

      for(int frame = 0; frame < BRUSH_FRAMES; ++frame)
      {
          brushImages[color * BRUSH_FRAMES + frame] = Image.createImage(sheet, frame * BRUSH_FRAME_WIDTH, 0, BRUSH_FRAME_WIDTH, 5, 0);
      }
    }
    // The mask data is released here, so fillPixels cannot run again until loadImageData is called
    // anew.
    brushMaskPixels = brushMaskLevels = null;
  }

  private static void advanceMosaic(boolean forward)
  {
    // A zero map size forces an immediate step instead of waiting for the timer.
    if(elapsedTime >= nextFrameTime || mosaicWidth == 0 || mosaicHeight == 0)
    {
      int nextFrameIdx = nextIndex();

      // The last trailer byte is the reveal mode; the sequence moves on only once every pending
      // cell is placed.
      if(placeTiles(mosaicImages[nextFrameIdx], mosaicImages[nextFrameIdx][mosaicImages[nextFrameIdx].length - 1], forward))
      {
        nextFrameTime = elapsedTime + FRAME_TIME;
        mosaicIndex  = nextFrameIdx;
        prepareFrame(mosaicImages[mosaicIndex]);
      }
    }
  }

  private static void fillLayers(byte[] levelA, byte[] levelB)
  {
    // This sets mosaicWidth and mosaicHeight from levelA, and both layers are indexed with that size, so
    // levelB must be at least as wide and tall.
    prepareFrame(levelA);
    for(int i = 0; i < BRUSH_GRID_HEIGHT; ++i)
    {
      for(int k = 0; k < BRUSH_GRID_WIDTH; ++k)
      {
        if(k < mosaicWidth && i < mosaicHeight)
        {
          setCell(k, i, levelA[k + i * mosaicWidth], frameDataA);
          setCell(k, i, levelB[k + i * mosaicWidth], frameDataB);
        }
        else
        {
          setCell(k, i, -1, frameDataA);
          setCell(k, i, -1, frameDataB);
        }
      }
    }
  }

  public static void setMosaicFrames(int startFrame, int frameCount)
  {
    nextFrameTime = elapsedTime + FRAME_TIME;
    mosaicCycleStart     = startFrame;
    mosaicCycleLength    = frameCount;
    // The paired level is 4 away within 0..7: 2 pairs with 6, 5 with 1.
    fillLayers(mosaicImages[mosaicIndex = mosaicCycleStart], mosaicImages[mosaicIndex + 4 < 8 ? mosaicIndex + 4 : mosaicIndex - 4]);
  }

  private static void setMosaicSize(int[] levelPixels)
  {
    // Source pixel arrays end with width, height and mode, in that order.
    mosaicWidth = levelPixels[levelPixels.length - 3];
    mosaicHeight = levelPixels[levelPixels.length - 2];
  }

  // Refills the pending cell lists (x << 8 | y) for the next frame and its paired layer.
  private static void prepareFrame(byte[] level)
  {
    mosaicWidth = level[level.length - 3];
    mosaicHeight  = level[level.length - 2];
    int nextIdx   = nextIndex();
    byte[] nextLevel;
	if((nextLevel = mosaicImages[nextIdx]) != null )
	{
		int nextWidth = nextLevel[nextLevel.length - 3];
		int nextHeight   = nextLevel[nextLevel.length - 2];
		nextWidth     = nextWidth >= mosaicWidth ? nextWidth : mosaicWidth;
		nextHeight       = nextHeight >= mosaicHeight ? nextHeight : mosaicHeight;

		// The list covers the larger of the two sizes, so cells of the old frame outside the new
		// one are visited and cleared too. Each entry packs x << 8 | y; x = 3, y = 2 gives 770. If
		// the level is null the count is left as it was.
		pendingCountA = nextWidth * nextHeight;
		for(int k = 0; k < pendingCountA; ++k)
		{
			pendingCellsA[k] = (short)(k % nextWidth << 8 | k / nextWidth & 255);
		}
	}

    byte[] pairedLevel = mosaicImages[nextIdx + 4 < 8 ? nextIdx + 4 : nextIdx - 4];
	if(pairedLevel != null)
	{
        int pairedWidth = pairedLevel[pairedLevel.length - 3];
        int pairedHeight = pairedLevel[pairedLevel.length - 2];
        pairedWidth   = pairedWidth >= mosaicWidth ? pairedWidth : mosaicWidth;
        pairedHeight     = pairedHeight >= mosaicHeight ? pairedHeight : mosaicHeight;

        pendingCountB = pairedWidth * pairedHeight;
        for(int k = 0; k < pendingCountB; ++k) 
        {
            pendingCellsB[k] = (short)(k % pairedWidth << 8 | k / pairedWidth & 255);
        }
	}
     
  }

  private static int nextIndex()
  {
    // Cycles mosaicCycleStart .. mosaicCycleStart + mosaicCycleLength - 1; mosaicCycleStart 2 and mosaicCycleLength 3 give 2, 3, 4,
    // 2.
    return mosaicIndex < mosaicCycleStart + mosaicCycleLength - 1 ? mosaicIndex + 1 : mosaicCycleStart;
  }

  // In mode 1 reveals up to 30 randomly chosen pending cells per call;
  // returns true once no cells are left.
  private static boolean placeTiles(byte[] frame, int mode, boolean useB)
  {
    byte frameWidth  = frame[frame.length - 3];
    byte frameHeight    = frame[frame.length - 2];
    byte steps  = 30;
    byte step   = 0;
    
    // Any other mode reveals nothing and returns false, so advanceMosaic never moves past such a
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
          if(pendingCountB <= 0)
          {
            // If the previous call used all 30 steps on the last cells, true comes only on the
            // next call.
            return true;
          }
          pick = randomRange(0, pendingCountB - 1);
          cellX = pendingCellsB[pick] >> 8 & 255;
          cellY = pendingCellsB[pick] & 255;
          if(cellX < frameWidth && cellY < frameHeight)
          {
            setCell(cellX, cellY, frame[cellX + cellY * frameWidth], frameDataB);
          }
          else
          {
            setCell(cellX, cellY, -1, frameDataB);
          }

          // Closing the gap keeps the remaining entries in order, at O(n) per pick.
          for(int i = pick + 1; i < pendingCountB; i++)
          {
              pendingCellsB[i - 1] = pendingCellsB[i];
          }
          pendingCountB--;
        }
        else
        {
          if(pendingCountA <= 0)
          {
            return true;
          }

          pick = randomRange(0, pendingCountA - 1);
          cellX = pendingCellsA[pick] >> 8 & 255;
          cellY = pendingCellsA[pick] & 255;
          if(cellX < frameWidth && cellY < frameHeight)
          {
            setCell(cellX, cellY, frame[cellX + cellY * frameWidth], frameDataA);
          }
          else
          {
            setCell(cellX, cellY, -1, frameDataA);
          }

          for(int i = pick + 1; i < pendingCountA; i++)
          {
              pendingCellsA[i - 1] = pendingCellsA[i];
          }
          pendingCountA--;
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
    data[x + y * BRUSH_GRID_WIDTH] = (byte)(tileId);
  }

  // Draws a 56x25 cell layer as a skewed grid of tile images starting at (x, y).
  private static void drawFrame(int x, int y, int mode, byte[] data)
  {
      try
      {
        int shift   = 0;
        int cellDx;
        int cellDy;
        int rowDx;
        int rowDy;
        // (cellDx, cellDy) is the screen step between cells of a row, and (rowDx, rowDy) the step
        // between row starts. Mode 0 moves 6 right and 2 down per cell, and 3 left and 3 down per
        // row.
        if(mode == 1)
        {
            cellDx = 8;
            cellDy = -3;
            rowDx = 6;
            rowDy = 2;
        }
        else if(mode == 2)
        {
          cellDx = 8;
          cellDy = -3;
          rowDx = 3;
          rowDy = 3;
        }
        else
        {
          cellDx = 6;
          cellDy = 2;
          rowDx = -3;
          rowDy = 3;
        }

        int rowX = x;
        int rowY = y;
        // x now holds the offset of row i in data, i * 56.
        x = 0;

        for(int i = 0; i < BRUSH_GRID_HEIGHT; ++i)
        {
          int cellX = rowX;
          int cellY = rowY;
          for(int j = 0; j < BRUSH_GRID_WIDTH; ++j)
          {
            byte tileId;
            if((tileId = data[j + x]) != -1)
            {
              // Cells off the left or bottom are skipped, but the position still advances so later
              // cells land in place.
              if(cellX + BRUSH_IMAGE_WIDTH < 0 || cellY + 24 >= 320)
              {
                cellX += cellDx;
                cellY += cellDy;
                continue;
              }

              // Once a non-empty cell lies past the right edge or above y 24, the rest of the row
              // is dropped.
              if(cellX >= 240 || cellY + 5 < 24)
              {
                break;
              }
              if(mode == 1)
              {
                  // Mode 1 always uses the middle brush frame.
                  graphics.drawImage(brushImages[((tileId & 63) >> shift) * BRUSH_FRAMES + 1], cellX, cellY, 20);
              }
              else
              {
                  graphics.drawImage(brushImages[((tileId & 63) >> shift) * BRUSH_FRAMES + ((tileId & 192) >> 6)], cellX, cellY, 20);
              }
            }
            cellX += cellDx;
            cellY += cellDy;
          }

          rowX += rowDx;
          rowY += rowDy;
          x       += BRUSH_GRID_WIDTH;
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
  // brushMaskLevels, per-pixel colour indices to brushMaskPixels.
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
    int[] levels = new int[colorCount];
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
      levels[k] = level;
    }

    brushMaskLevels = new int[colorCount];

    for(int k = 0; k < colorCount; ++k)
    {
      if(levels[k] == -1)
      {
        brushMaskLevels[k] = -1;
      }
      else
      {
        // Levels scale to 0..256: 128 with a maximum of 255 gives 128. The opaque entries need a
        // nonzero maximum level here.
        brushMaskLevels[k] = (levels[k] << 8) / maxLevel;
      }
    }
    stream.skipBytes(4);
    int filled = 0;
    brushMaskPixels = new int[width * height];

    while(filled < brushMaskPixels.length)
    {
      int value;
      // The high bits hold a run length and the low bits a colour index, and each run writes length
      // + 1 pixels. With shift 3, byte 21 writes index 5 three times. Runs must end exactly at
      // width*height.
      int remaining = (value = stream.readUnsignedByte() & 255) >> shift;

      while(true)
      {
        int current = remaining;
        remaining = current - 1;

        if(current < 0)
        {
          break;
        }
        brushMaskPixels[filled++] = value & mask;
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
      if((factor = brushMaskLevels[brushMaskPixels[i]]) != -1)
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
      if(elapsedTime < nextCrowdEffectTime)
      {
         return;
      }

      int first;
      int range;

      // Picks a random spot in the visible 240x320 window and reads projectedX/Y as set by
      // screenToWorld. Outside the range nextCrowdEffectTime stays as is, so another spot is tried on
      // the next call.
      if( GameState.state < 12 && cameraY + 320 < 393) 
      {
          GameObject.player.screenX = randomRange(cameraX, cameraX + 240 - 1);
          GameObject.player.screenY = randomRange(cameraY, cameraY + 320 - 1);
          screenToWorld(GameObject.player.screenX, GameObject.player.screenY);
          if((-528 < GameCanvas.projectedX && GameCanvas.projectedX < 528) && (-672 < GameCanvas.projectedY && GameCanvas.projectedY < -426))
          {
              nextCrowdEffectTime = elapsedTime + randomRange(1, 5);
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
            // 3-11, below 2184 uses 18-23, else 12-17. crowdSpots holds x,y pairs and needs at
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
        GameObject.player.screenX = crowdSpots[spot * 2 + 0];
        GameObject.player.screenY = crowdSpots[spot * 2 + 1];
        nextCrowdEffectTime = elapsedTime + randomRange(1, 5);
        GameObject.player.setAnimation(0, true);
      }
  }

  private static void initParticles()
  {
    for(int i = 0; i < 60; i++)
    {
       // nextInt can be negative, so % 100 spans -99..99: X -237..237, Y -316..316, particleSpeedY
       // 1..11, particleSpeedX -1..7.
       particleX[i]      = (short)(random.nextInt() % 100 * 240 / 100);
       particleY[i]      = (short)(random.nextInt() % 100 * 320 / 100);
       particleSpeedY[i]  = (byte)(6 + random.nextInt() % 100 * 6   / 100);
       particleSpeedX[i]   = (byte)(3 + random.nextInt() % 100 * 5   / 100);
       particleColors[i] = randomRange(0, 16777215);
    }
  }

  private static void drawConfetti()
  {
      particlesNeedInit = true;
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
        // particleSpeedY acts as fall speed and particleSpeedX as sideways speed. Positions are
        // screen coordinates with no camera offset.
        particleY[i] += particleSpeedY[i];
        if(particleY[i] > 320)
        {
             particleY[i] = 0;
        }

        particleX[i] += particleSpeedX[i] + drift;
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
            particleSpeedX[i]++;
        }

        if(digit < 2)
        {
            particleSpeedX[i]--;
        }

        if(particleSpeedX[i] < 0)
        {
            particleSpeedX[i] = 0;
        }

        if(particleSpeedX[i] > 5)
        {
            particleSpeedX[i] = 4;
        }

        graphics.setColor(particleColors[i]);

        int w = randomRange(1, 4);
        int h = randomRange(1, 4);

        graphics.fillRect(particleX[i], particleY[i], w, h);
      }
  }

  private static void drawSnowfall()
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
    // gridStride equals replayWriteIndex or centerX, or when replayFramesPlayed is spent. drawRain uses the same
    // rules.
    if(screenId == 50 && !replayPlaying)
    {
      if(gridStride != replayWriteIndex && gridStride != centerX && replayFramesPlayed > 0)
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

    // weatherParticleCount must not exceed the 60 particles initParticles fills.
    for(int i = 0; i < weatherParticleCount; ++i)
    {
      // The sign of particleSpeedX picks the sideways direction.
      if(particleSpeedX[i] > 0)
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

  private static void drawRain()
  {
    graphics.setColor(-2368549);
    int half  = weatherParticleCount >> 1;
    int dx;
    int dy;
    if(screenId == 50 && !replayPlaying)
    {
      if(gridStride != replayWriteIndex && gridStride != centerX && replayFramesPlayed > 0)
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
    public static boolean aimBarShown;
    public static boolean isNight;
    public static int doubleTapKeys;
    public static int hardwareKeyState;
    public static int minimapColorA;

    public static int minimapColorB;

    // Covers the screen with a grid of pulsing black squares while a transition runs.
    private static void drawTransition() {
        if (GameState.transitioning) {
            graphics.setColor(0, 0, 0);
            int time = GameState.transitionTime;


            if (time > 0) {
                int size;
                // size is a triangle wave of period 16: 0, 2 ... 14 for steps 0..7, then 16 down
                // to 2 for steps 8..15. At time 20, step 4 gives 8 pixel squares.
                if (time % 16 < 8) {
                    size = (time % 16) * 2;
                } else {
                    size = 32 - (time % 16) * 2;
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

        int savedBallX = 0;
        int savedBallY = 0;
        for (int i = 0; i < GameObject.count; i++) {



            gameObject = GameObject.objects[i];
            // Kind 15 objects are drawn in state 9 with track 100, in state 13, or in phase 1 or
            // 12. The phase test reduces to that because phase 2 fails its second half. Kind 16
            // objects are drawn in states 1, 9, 11 and 13, in phase 12, or in phase 2 when the
            // current team is not the home team or an event is pending. In state 11 they are drawn
            // only while levelFlags[stadiumIndex] is 0, and kind 12 objects only while it is
            // non-zero. renderMode 3 is never drawn.
            if (gameObject.renderMode != 3
                    && ((gameObject != GameObject.sceneObjectA && gameObject != GameObject.sceneObjectB) || GameState.state == 11)
                    && (gameObject != GameObject.eventObject || GameState.subState == 12)
                    && (gameObject.type != 15 || (GameState.state == 9 && matchPeriod == 100) || GameState.state == 13 || ((GameState.subState == 1 || GameState.subState == 2 || GameState.subState == 12) && (GameState.subState == 1 || GameState.subState != 2 || GameState.subState == 12)))
                    && (gameObject.type != 16 || ((GameState.state == 11 || GameState.state == 13 || GameState.state == 1 || GameState.state == 9 || ((GameState.subState == 2 || GameState.subState == 12) && (GameState.subState != 2 || GameState.currentTeam != GameState.teamA.side || GameState.pendingEvent != null))) && (GameState.state != 11 || levelFlags[stadiumIndex] == 0)))
                    && (gameObject.type != 12 || levelFlags[stadiumIndex] != 0)) {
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
                            savedBallX = gameObject.screenX;
                            savedBallY = gameObject.screenY;
                            gameObject.screenX = GameObject.groundScreenX;
                            gameObject.screenY = GameObject.groundScreenY;
                            if (Unit.ballRaised) {
                                gameObject.screenY--;
                            }
                        }
                        if (trainingType == 2 && gameObject.type == 0) {

                            Unit unit = (Unit) gameObject;

                                    if (gameObject != GameObject.eventObject) {

                                        // In trainingType 2, team 1 units are listed only for slot 0.
                                        // The event object is left out too, even though the filter
                                        // above let it through.
                                        if (unit.team.side != 1 || unit.slot == 0) {
                                            // insert into the draw list, sorted by screen Y
                                            int insertAt = 0;
                                            // Insertion keeps drawList ordered by screenY. The
                                            // scan stops at the first entry whose Y is not lower,
                                            // so a later object with an equal Y lands in front of
                                            // the earlier ones in the list and is painted first.
                                            // drawList needs room for one more entry than
                                            // drawCount.
                                            while (insertAt < GameObject.drawCount && GameObject.drawList[insertAt].screenY < gameObject.screenY) {
                                                insertAt++;
                                            }
                                            int j = GameObject.drawCount;
                                            while (j > insertAt) {
                                                GameObject.drawList[j] = GameObject.drawList[j - 1];
                                                j--;
                                            }
                                            GameObject.drawList[insertAt] = gameObject;
                                            GameObject.drawCount++;
                                        }
                                    }



                        }else{int insertAt = 0;
                            while (insertAt < GameObject.drawCount && GameObject.drawList[insertAt].screenY < gameObject.screenY) {
                                insertAt++;
                            }
                            int j = GameObject.drawCount;
                            while (j > insertAt) {
                                GameObject.drawList[j] = GameObject.drawList[j - 1];
                                j--;
                            }
                            GameObject.drawList[insertAt] = gameObject;
                            GameObject.drawCount++;}
                    }
                }
            }
        }

        // The ball's screen position was swapped for its ground position only for sorting. Putting
        // the saved values back here must happen before the trail and draw pass below.
        GameObject.ball.screenX = savedBallX;
        GameObject.ball.screenY = savedBallY;
        // Past 135168 on either side the ball and the kind 3 object can overlap. Y order alone
        // then gives the wrong layering, so isBallInFront decides. Entries between the two are
        // shifted by one, and the ball takes the kind 3 object's old slot so it ends up on the
        // required side of it. Both loops write GameObject.ball, so the kind 2 entry must be that
        // ball.
        if (GameObject.ball.worldX > 135168 || GameObject.ball.worldX < -135168) {
            int kind3Index = -1;
            int ballIndex = -1;
            int i = 0;
            while (i < GameObject.drawCount) {
                gameObject = GameObject.drawList[i];
                if (gameObject.type == 3) {
                    kind3Index = i;
                } else if (gameObject.type == 2) {
                    ballIndex = i;
                }
                i++;
            }
            if (kind3Index != -1 && ballIndex != -1) {
                if (kind3Index < ballIndex) {
                    if (!GameObject.isBallInFront()) {
                        for (i = ballIndex; i > kind3Index; i--) {
                            GameObject.drawList[i] = GameObject.drawList[i - 1];
                        }
                        GameObject.drawList[kind3Index] = GameObject.ball;
                    }
                } else if (GameObject.isBallInFront()) {
                    for (i = ballIndex; i < kind3Index; i++) {
                        GameObject.drawList[i] = GameObject.drawList[i + 1];
                    }
                    GameObject.drawList[kind3Index] = GameObject.ball;
                }
            }
        }
        // The paused marker sits at the same ±135168 line used above, on the side the home team
        // faces.
        if (aimBarShown) {
            int posX = GameState.teamA.reversed ? 135168 : -135168;
            // The marker moves linearly from pathStartY to pathEndY over 110 frames of aimMarkerX -
            // aimBarX. At 55 it sits halfway. Integer division truncates the step.
            int posY = Unit.pathStartY + (((Unit.pathEndY - Unit.pathStartY) * (aimMarkerX - aimBarX)) / 110);
            GameObject.marker.setAnimation(GameState.teamA.reversed ? 33 : 34, true);
            worldToScreen(posX, posY, 0);
            GameObject.marker.screenX = projectedX;
            GameObject.marker.screenY = projectedY;
            GameObject.marker.draw(graphics, cameraX, cameraY);
        }
        if (GameState.isMeasuring()) {
            // The request flag is cleared on every frame the ring is drawn.
            GameState.measureRequested = false;
            // The ellipse is 2r wide and r high, centred on the ball. The second arc is one pixel
            // wider on each side to thicken the outline.
            int ringX = (GameObject.ball.screenX - cameraX) - GameState.ringRadius;
            int ringY = (GameObject.ball.screenY - cameraY) - (GameState.ringRadius >> 1);
            graphics.setColor(16771584);
            graphics.drawArc(ringX, ringY, GameState.ringRadius << 1, GameState.ringRadius, 0, 360);
            graphics.drawArc(ringX - 1, ringY, (GameState.ringRadius << 1) + 2, GameState.ringRadius, 0, 360);
            if (GameState.ringAngle < 354) {
                graphics.fillArc(ringX, ringY, GameState.ringRadius << 1, GameState.ringRadius, GameState.ringAngle, 5);
            }
            // The wedge moves 20 degrees per frame through 0, 20 ... 340, then wraps to 0.
            GameState.ringAngle = GameState.ringAngle < 339 ? GameState.ringAngle + 20 : 0;
        }
        for (int i = 0; i < GameObject.drawCount; i++) {
            if (GameObject.drawList[i].type == 2 && (GameObject.trailEnabled && cursorVisible && Unit.controlledPlayer.team.controller == 0 || cutsceneActive)) {
                // draw the ball's trail from its stored positions, then restore its state
                GameObject.drawingTrail = true;
                gameObject = GameObject.drawList[i];
                int savedX = gameObject.worldX;
                int savedY = gameObject.worldY;
                int savedZ = gameObject.worldZ;
                int savedFrameIndex = gameObject.frameIndex;
                int savedFrame = gameObject.frame;
                // Each stored position takes trailStride ints, with x, y and z first. Step 0 gets
                // the highest animation. With trailLength 4, steps 0..3 use animations 11, 10, 9,
                // 8, or 4, 3, 2, 1 in the plain case. No trail is drawn while shotType is 7.
                for (int step = 0; step < GameObject.trailLength && GameObject.shotType != 7; step++) {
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
                gameObject.worldX = savedX;
                gameObject.worldY = savedY;
                gameObject.worldZ = savedZ;
                // frameIndex and frame are written after setAnimation(0), so the saved
                // values are what is left in place for the normal draw at the end of the loop.
                gameObject.setAnimation(0, true);
                gameObject.frameIndex = savedFrameIndex;
                gameObject.frame = savedFrame;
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
                drawPlayerNameTag(Unit.selected, false);
            }
        } else {
            drawPlayerNameTag(GameState.focusPlayer, false);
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
                // Kind 12 objects are updated only while levelFlags[stadiumIndex] is non-zero,
                // matching the draw filter.
                if (gameObject.type != 12 || levelFlags[stadiumIndex] != 0) {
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
                        int threshold = 10 - (velocity >> 6);
                        int ticks = animCounter;
                        animCounter = ticks + 1;
                        if (ticks >= threshold && threshold < 8) {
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

    private static void drawPlayerNameTag(Unit unit, boolean lowered) {


        // Units on teams with controller 0 never get a label.
        if (unit.team.controller == 0) {
            return;
        }
        // The label sits unitLabelHeight above the unit's screen y. It drops 16 pixels when lowered is set or
        // the focus player's team has controller 1, so GameState.focusPlayer must be set here.
        int labelY = 0 + unit.screenY - cameraY - unitLabelHeight;
        if (GameState.focusPlayer.team.controller == 1 || lowered) {
            labelY += 16;
        }
        drawText(graphics, squadPlayerNames[unit.team.side][unit.slot], unit.screenX - cameraX, labelY, 2, 18, 0);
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

    private static void drawMatchOverlay() {
        if (weatherType != 0) {
            // Blinking runs -1 idle, 0 opening up to a target between 40 and 60, 1 held, 2 closing
            // down to 2, then back to -1. Starts and closes are rolled only on frames where
            // elapsedTime is a multiple of matchDuration/1800. matchDuration must therefore be at least
            // 1800, or the modulo divides by zero.
            if (weatherPhase == -1 && elapsedTime % (matchDuration / 1800) == 0 && randomRange(0, 100) < 15) {
                weatherPhase = 0;
                weatherParticleTarget = randomRange(40, 60);
            }
            if (weatherPhase == 1 && elapsedTime % (matchDuration / 1800) == 0 && randomRange(0, 100) < 10) {
                weatherPhase = 2;
            }
            if (weatherPhase == 0) {
                if (weatherParticleCount < weatherParticleTarget) {
                    weatherParticleCount++;
                } else {
                    weatherPhase = 1;
                }
            } else if (weatherPhase == 2) {
                if (weatherParticleCount > 2) {
                    weatherParticleCount--;
                } else {
                    weatherPhase = -1;
                }
            }
            if (GameState.state != 11 && GameState.state != 12 && GameState.state != 13 && GameState.state != 16 && ((GameState.state != 1 || GameState.subState > 4) && (GameState.state != 9 || !isMatchOver()))) {
                // Particles are set up once, on the first frame the flag is found set.
                if (particlesNeedInit) {
                    initParticles();
                    particlesNeedInit = false;
                }
                if (weatherType == 1) {
                    drawSnowfall();
                } else if (weatherType == 2) {
                    drawRain();
                }
            }
        }
        if (GameState.state != 11 && GameState.state != 13 && GameState.state != 12 && GameState.state != 16 && GameState.state != 9 && (GameState.state != 1 || GameState.subState != 0) && trainingType != 6) {
            drawBanner();
        }
        // Modes 6 and 2 draw only their HUD and overlay and return, skipping the state switch and
        // the final clip reset.
        if (trainingType == 6) {
            graphics.setColor(0);
            graphics.setClip(0, 294, 240, 26);
            graphics.fillRect(0, 294, 240, 26);
            drawText(graphics, getString(menuChoice < 2 ? 99 : 100), 232, 313, 2, 12, 0);
            drawText(graphics, getString(282), 8, 313, 2, 9, 0);
            drawNameBox();
            drawPowerBar();
            return;
        }
        if (trainingType == 2) {
            drawNameBox();
            drawPowerBar();
            return;
        }
        isHudVisible = false;
        switch (GameState.state) {
            case 1:
                if (GameState.subState == 2) {
                    commentaryText = getString(211);
                    drawMessagePanel();
                } else {
                    if (GameState.subState == 0 && Unit.controlledPlayer != null && Unit.controlledPlayer.team.side != GameState.currentTeam) {
                        drawPlayerNameTag(Unit.controlledPlayer, false);
                    }
                    updateSequence();
                    if (GameState.subState <= 4 && GameState.phaseTimer > 8) {
                        graphics.setClip(0, 0, 240, 320);
                        drawConfetti();
                        drawScoreBox(graphics);
                    }
                    if (GameState.subState <= 4 && GameState.phaseTimer <= 85) {
                        if (GameState.phaseTimer == 50) {
                            updateStatusText();
                        }
                        drawIntro();
                        if (GameState.phaseTimer == 85) {
                            commentaryText = null;
                            goalCommentId = 364;
                            // Six bytes per goal. With scores 1 and 2 the bytes compared are 12
                            // and 14. When they differ string 372 is used, otherwise 364 plus a
                            // random offset.
                            int index = (GameState.teamA.score + GameState.teamB.score - 1) * 6;
                            if (goalLog[index] != goalLog[index + 2]) {
                                goalCommentId = 372;
                            } else {
                                goalCommentId += randomRange(0, 3);
                            }
                            commentaryText = getString(goalCommentId);
                            // Restarting the counters makes the scroll of phase timer 86..199
                            // start from its first step.
                            resetCounters();
                        }
                    } else if (GameState.subState <= 4 && GameState.phaseTimer < 200) {
                        scrollLine(218, messageBoxHeight + 6, 55);
                        // bandFrame 6..29 shows the scrolling line, and 30..49 the icon with the
                        // status text.
                        if (bandFrame > 5 && bandFrame < 50) {
                            if (bandFrame < 30) {
                                graphics.setClip(0, 219, 240, (messageBoxHeight - 2) + 6);
                                graphics.setColor(16772390);
                                listStartY = 223;
                                drawTextLine(commentaryText, 50, 223, 9, 1, 1, 0, 3);
                            } else {
                                drawSideFlag(scorerTeam, 53, 237, 16);
                                drawText(graphics, scorerText, 84, 237, 2, 17, 0);
                            }
                            drawCursor(5, 215 + messageBoxHeight - messageIconHeight, 0);
                        }
                    }
                }
                isHudVisible = true;
                break;
            case 2:
                if (GameState.subState == 5) {
                    drawScorePanel();
                }
                isHudVisible = true;
                break;
            case 3:
                if ((GameState.subState == 5 || GameState.subState == 12) && !GameState.transitioning) {
                    commentaryText = getString(272);
                    drawMessagePanel();
                }
                if (GameState.subState == 0 && GameState.phaseTimer > 8) {
                    drawBanner(getString(212));
                }
                isHudVisible = true;
                break;
            case 4:
                if ((GameState.subState == 3 || GameState.subState == 12) && !GameState.transitioning) {
                    commentaryText = new StringBuffer().append(getString(265)).append(' ').append(getString(266)).toString();
                    drawMessagePanel();
                }
                if (GameState.subState == 0 && GameState.phaseTimer > 8) {
                    drawBanner(getString(209));
                }
                isHudVisible = true;
                break;
            case 5:
                if ((GameState.subState == 3 || GameState.subState == 12) && !GameState.transitioning) {
                    commentaryText = getString(210);
                    drawMessagePanel();
                }
                if (GameState.subState == 0 && GameState.phaseTimer > 8) {
                    drawBanner(getString(210));
                }
                isHudVisible = true;
                drawSetPieceKeys();
                break;
            case 6:
                if ((GameState.subState == 1 || GameState.subState == 12) && !GameState.transitioning) {
                    commentaryText = getString(211);
                    drawMessagePanel();
                }
                if (GameState.subState == 2) {
                    drawMessagePanel();
                }
                drawSetPieceKeys();
                if (GameState.subState == 0 && GameState.phaseTimer > 8) {
                    drawBanner(getString(214));
                }
                isHudVisible = true;
                break;
            case 7:
                if ((GameState.subState == 1 || GameState.subState == 12 || GameState.subState == 2) && !GameState.transitioning) {
                    commentaryText = getString(211);
                    drawMessagePanel();
                }
                if (GameState.subState == 0 && GameState.phaseTimer > 8) {
                    drawBanner(getString(215));
                }
                drawSetPieceKeys();
                isHudVisible = true;
                break;
            case 8:
                // With track 99 the caption only shows before the first shot; afterwards the
                // results grid below replaces it.
                if (GameState.subState == 0 && GameState.phaseTimer > 8 && (matchPeriod != 99 || (matchPeriod == 99 && GameState.shotCount == 0))) {
                    graphics.setColor(0);
                    drawBanner(getString(213));
                }
                if ((GameState.subState == 2 || GameState.subState == 12) && !GameState.transitioning) {
                    drawMessagePanel();
                }
                if (GameState.subState == 5 && GameState.currentTeam == 1) {
                    GameObject keeper = GameState.teamA.units[0];
                    if (GameState.direction == -1) {
                        worldToScreen(keeper.worldX - 1280, keeper.worldY - 7680, 0);
                        // When the condition holds, the second projection replaces the first,
                        // moving the marker 1280 to the other side.
                        if (matchPeriod != 99 && !GameState.focusPlayer.team.reversed) {
                            worldToScreen(keeper.worldX + 1280, keeper.worldY - 7680, 0);
                        }
                        GameObject.marker.screenX = projectedX;
                        GameObject.marker.screenY = projectedY;
                        // The animation is only set when it differs, so one already running is
                        // left as it is.
                        if (GameObject.marker.animation != 37) {
                            GameObject.marker.setAnimation(37, true);
                        }
                        GameObject.marker.draw(graphics, cameraX, cameraY);
                        GameObject.marker.update();
                    } else if (GameState.direction == 1) {
                        worldToScreen(keeper.worldX - 1280, keeper.worldY + 5120, 0);
                        if (matchPeriod != 99 && !GameState.focusPlayer.team.reversed) {
                            worldToScreen(keeper.worldX + 1280, keeper.worldY + 5120, 0);
                        }
                        GameObject.marker.screenX = projectedX;
                        GameObject.marker.screenY = projectedY;
                        if (GameObject.marker.animation != 38) {
                            GameObject.marker.setAnimation(38, true);
                        }
                        GameObject.marker.draw(graphics, cameraX, cameraY);
                        GameObject.marker.update();
                    }
                }
                if (matchPeriod == 99 && GameState.shotCount != 0 && GameState.subState == 0) {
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
                    drawFramedSideFlag(0, 40, 182);
                    drawOutline(graphics, 40, 182);
                    drawFramedSideFlag(1, 40, 209);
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
                if (isMatchOver() && GameState.phaseTimer > 30) {
                    drawConfetti();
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
                    drawScorePanel();
                } else if (GameState.phaseTimer == 77) {
                    resetCounters();
                } else {
                    scrollLine(216, (messageBoxHeight + 6) + 4, 80);
                    if (bandFrame > 5 && bandFrame < 75) {
                        drawTextLine(commentaryText, 53, 221, 9, 1, 1, 0, -1);
                        drawCursor(5, 212 + messageBoxHeight - messageIconHeight, 0);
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
                    int delay = levelFlags[stadiumIndex] == 0 ? 0 : 100;
                    if (GameState.state == 11) {
                        advanceMosaic(false);
                        drawFrame(534 - cameraX, 130 - cameraY, 2, frameDataA);
                        advanceMosaic(false);
                        drawFrame(779 - cameraX, 58 - cameraY, 2, frameDataB);
                    } else if (GameState.phaseTimer > delay && GameState.phaseTimer < 140 + delay) {
                        if (userIsHome) {
                            setMosaicFrames(1, 2);
                        } else {
                            setMosaicFrames(5, 2);
                        }
                        drawFrame(752 - cameraX, 470 - cameraY, 1, frameDataA);
                        if (userIsHome) {
                            setMosaicFrames(5, 2);
                        } else {
                            setMosaicFrames(1, 2);
                        }
                        drawFrame(960 - cameraX, 400 - cameraY, 1, frameDataA);
                    }
                    drawBars(219, true);
                    graphics.setClip(0, 24, 240, 272);
                    drawConfetti();
                    if (GameState.state == 11 && GameState.phaseTimer <= 70) {
                        drawGradient(graphics, 0, 265, 240, 26, 0, 1846243);
                        graphics.setColor(0);
                        graphics.fillRect(0, 263, 240, 2);
                        graphics.fillRect(0, 291, 240, 2);
                        drawConditionsPanel();
                    }
                }
                // States 11, 12 and 13 pass 0, 1 and 2 respectively, on every frame they are
                // drawn.
                drawLineupIntro(GameState.state - 11);
                break;
            case 16:
                updateSequence();
                int ballSide;
                if (GameObject.ball.worldX > 0) {
                    ballSide = GameState.activeSide;
                } else {
                    // The frame set follows which side the ball is on: frameDataB when the picked
                    // side is non-zero.
                    ballSide = 1 - GameState.activeSide;
                }
                advanceMosaic(ballSide != 0);
                drawFrame(534 - cameraX, 130 - cameraY, 2, ballSide == 0 ? frameDataA : frameDataB);
                graphics.setClip(0, 0, 240, 320);
                drawConfetti();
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
                        commentaryText = getString(272);
                        drawMessagePanel();
                    }
                }
                break;
            default:
                isHudVisible = true;
                break;
        }
        if (isHudVisible) {
            graphics.setClip(0, 0, 240, 320);
            if (matchPeriod != 99) {
                if ((GameObject.shotType == 1 || GameObject.shotType == 10) && !GameObject.markerHidden) {
                    worldToScreen(GameObject.markerX, GameObject.markerY, 0);
                    GameObject.marker.screenX = projectedX;
                    GameObject.marker.screenY = projectedY;
                    GameObject.marker.setAnimation(20, true);
                    GameObject.marker.draw(graphics, cameraX, cameraY);
                }
                drawClockPanel();
                drawScoreBox(graphics);
                drawNameBox();
                drawPlayerPanel();
                if (GameState.isMeasuring()) {
                    // Adding 5 before dividing by 10 rounds to the nearest unit for positive
                    // distances, so 124 shows 12 and 125 shows 13.
                    drawText(graphics, new StringBuffer().append(((GameState.getDistance() + 5) / 10)).append(" m").toString(), 120, 65, 1, 18, 0);
                }
            } else {
                drawNameBox();
            }
        } else if (GameState.state == 8 && GameState.subState > 3) {
            graphics.setClip(0, 0, 240, 320);
            if (matchPeriod != 99) {
                drawClockPanel();
                drawScoreBox(graphics);
            }
            drawNameBox();
        } else if ((GameState.state == 7 || GameState.state == 3 || GameState.state == 6 || GameState.state == 5 || GameState.state == 4) && GameState.subState > 5) {
            drawClockPanel();
            drawScoreBox(graphics);
            drawNameBox();
        }
        drawPowerBar();
        // The clip is reset to the full 240 by 320 screen so the next frame starts unclipped.
        graphics.setClip(0, 0, 240, 320);
    }
    public static int touchY;
    public static int panelWidth2;
    public static int panelHeight2;
    public static boolean isMenuOpen;
    private static int barMarkerFrame;
    private static int caretPos;

    /**
     * Draws the filling bar and an optional blinking marker. The bar sits 20 px higher when
     * trainingType is 6, matching the dialog box offset.
     */
    private static void drawPowerBar() {
        int yShift = 0;
        if(trainingType == 6) {
            yShift = 20;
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
            int barWidth = hudBarSheet.widths[1];
            // The divisor is the full-bar level: 15 for barMode 7 and 12 otherwise. For example,
            // with a 60 px frame at barLevel 6 of 12, the bar is 30 px wide.
            int fullLevel = Unit.barMode != 2 ? Unit.barMode != 7 ? 12 : 15 : 12;
            int fillWidth = (barWidth * Unit.barLevel) / fullLevel;
            // The clip width cuts frame 1 of the sheet so that only the filled fraction shows.
            graphics.setClip(powerBarX, powerBarY - yShift, fillWidth, hudBarSheet.heights[1]);
            hudBarSheet.drawModule(graphics, 1, powerBarX, powerBarY - yShift, 0);
            if(Unit.barMarker != 0) {
                int markerPos;
                markerPos = (barWidth * Unit.barMarker) / fullLevel;
                // The marker is clamped to the frame width so it never sits past the bar's end.
                if(markerPos > barWidth) {
                    markerPos = barWidth;
                }
                // The marker is shifted 5 px left of the bar origin so that it centres on its
                // position.
                markerPos += powerBarX - 5;
                SpriteSheet.sheets[4].drawFrame(graphics, 42, barMarkerFrame, markerPos, powerBarY - 9, 0, 0);
                // Flips between 0 and 1 on each call, so the marker animation alternates frames
                // every frame drawn.
                barMarkerFrame = barMarkerFrame != 0 ? 0 : 1;
            }
        }
    }

    private static void drawScoreBox(Graphics graphics) {
        int digitWidth1, digitWidth2;
        int leftSide, rightScore, leftScore;
        if(4 != gameState) {
            return;
        }
        graphics.setClip(0, 0, 240, 320);
        // userIsHome swaps which team's score and icon appear on the left. The right-hand icon
        // always uses the other row (1 - leftSide).
        leftSide = userIsHome ? 0 : 1;
        if(userIsHome) {
            leftScore = GameState.teamA.score;
            rightScore = GameState.teamB.score;
        } else {
            rightScore = GameState.teamA.score;
            leftScore = GameState.teamB.score;
        }

        // Two-digit scores widen the layout. Both the gradient width and the x of the " - " part
        // depend on these widths.
        digitWidth1 = ((leftScore > 9) ? 13 : 9);
        digitWidth2 = ((rightScore > 9) ? 18 : 14);

        drawGradient(graphics, 2,9,(13+(digitWidth1+(digitWidth2>>1))-16)+50,14,0,1846243);
        drawFrameOutline(graphics, 2, 9, 63, 15);
        drawFramedSideMiniFlag(graphics, leftSide, 7, 13);
        drawText(graphics, ""+leftScore, (5+(digitWidth1>>1))+13,  16, 1, 18, 0);
        drawText(graphics, " - " + rightScore, (31 + digitWidth1 + (digitWidth2 >> 1)) - 11, 16, 1, 18, 0);
        drawFramedSideMiniFlag(graphics, 1 - leftSide, (31 + digitWidth1 + (digitWidth2 >> 1)) - 11 + 15,  13);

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
        clockGraphics.setClip(0, 0, 42, 28);
        drawGradient(clockGraphics, 0, 0, 42, 28, 0, 1846243);
        drawFrameOutline(clockGraphics, 0, 0, 42, 14);
        if(inAddedTime) {
            clockText.delete(0, clockText.length());
            clockText.append('0');
            // The second row reads "0", then addedMinutes - 1 clamped at 0, then the padded
            // addedSeconds. For example, addedMinutes 3 and addedSeconds 4 give "02:04".
            clockText.append(String.valueOf((addedMinutes - 1 < 0) ? 0 : addedMinutes - 1));
            clockText.append(':');
            if(addedSeconds < 10) {
                clockText.append('0');
            }
            clockText.append(addedSeconds);
            drawText(clockGraphics,clockText.toString(), 21, 21, 1, 18, 0);
        }
        clockText.delete(0, clockText.length());
        // The cap is 45 when matchPeriod is 1 and 90 otherwise. At or above the cap the top row
        // shows a fixed "45:00" or "90:00".
        if(clockMinutes >= (matchPeriod != 1 ? 90 : 45) ) {
            clockText.append(String.valueOf(matchPeriod != 1 ? 90 : 45));
            clockText.append(':');
            clockText.append(String.valueOf(0));
            clockText.append(String.valueOf(0));
            drawText(clockGraphics,clockText.toString(), 21, 7, 1, 18, 0);
            return;
        }
        // Pads both parts to two digits. For example, clockMinutes 7 and clockSeconds 5 give "07:05".
        if(clockMinutes < 10) {
            clockText.append('0');
        }
        clockText.append(clockMinutes);
        clockText.append(':');
        if(clockSeconds < 10) {
            clockText.append('0');
        }
        clockText.append(clockSeconds);
        drawText(clockGraphics,clockText.toString(), 21, 7, 1, 18, 0);
    }

    private static void drawClockPanel() {
        if(4 != gameState) {
            return;
        }
        graphics.setClip(194, 10, 42, 14);
        graphics.drawImage(clockImage, 194, 10, 0);
        if(inAddedTime) {
            // Grows by 2 each frame while moving. The clip top slides from y 38 up to y 24, then
            // stops once addedTimeSlide passes 14.
            addedTimeSlide += 2;
            graphics.setClip(194, 38 - ((addedTimeSlide > 14) ? 14 : addedTimeSlide), 42, 14);
            graphics.drawImage(clockImage, 194, 10, 0);
        }
        // Set one count before each ticker window (40–44 and 85–89) opens. These windows are the
        // last five counts before the 45 and 90 caps.
        if(clockMinutes == 39 || clockMinutes == 84) {
            tickerX = 240;
        }
        if(((clockMinutes > 39 && clockMinutes < 45) || (clockMinutes > 84 && clockMinutes < 90)) && !scrollPassDone) {
            addedTimeText = getString(457) + addedMinutes + getString(458);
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
        drawScorePanel();
    }

    private static void drawNameBox() {
        if(trainingType == 3) {
            return;
        }
        int offset = 0;
        if(trainingType == 6) {
            offset = 20;
        }
        graphics.setClip(4, 288 - offset - 5, 110, 28);
        graphics.setColor(0);
        graphics.fillRect(4, 288 - offset, 120, 22);
        drawGradient(graphics, 4, 290 - offset + 5, 109, 14, 0, 1846243);
        graphics.setColor(4144959);
        graphics.drawRect(4, 288 - offset, 109, 7);
        graphics.drawRect(4, (288 - offset) + 7, 109, 14);
        int w = hudBarSheet.widths[0];
        int h = hudBarSheet.heights[0];
        int halfW = w >> 1;
        int halfH = h >> 1;
        int x = 4 + halfW + 4;
        int y = 298 + halfH - offset;
        // Latches on. Only matchLoadStep and startNewGame set it back to false.
        if (!cursorVisible && GameState.teamA.ticks > 107) {
            cursorVisible = true;
        }
        String text = controlledPlayerName;
        if (GameState.state == 1 && GameState.subState < 4 && trainingType != 6 && trainingType != 2) {
            // Indexes the message for the current goal total, capped at record 99. Each record is
            // 6 bytes, and byte 2 of it is passed to getScorerName.
            int index = (GameState.teamA.score + GameState.teamB.score) - 1;
            if (index > 99) {
                index = 99;
            }
            text = getScorerName(index, goalLog[index * 6 + 2]);
        }
        drawText(graphics, text, x, y, 2, 18, 0);
    }

    private static void drawPlayerPanel() {
        if(passMarkerOn && isMenuOpen) {
            GameObject.popup.targetX = (cameraX + 120);
            GameObject.popup.targetY = 56 + cameraY;
            GameObject.popup.update();
            GameObject.popup.draw(graphics, cameraX, cameraY);
            if(GameObject.popup.finished) {
                isMenuOpen = false;
            }
        }
    }

    public static void setNameBoxText(String str) {
        controlledPlayerName = str;
    }

    private static void drawTeamFlag(Graphics graphics, int team, int x, int y) {
        graphics.setClip(x, y, 21, 14);
        // The image is a strip of 14 px rows. Drawing it at y - 14*(team+1) shows row team+1
        // inside the clip, so the top row is never shown here.
        graphics.drawImage(flagStrip, x, y - 14 * (team + 1), 0);
    }

    private static void drawFlagShadow(Graphics graphics, int x, int y, int color, int align) {
        // Flag 0x10 moves the box up by half its 14 px height, so y becomes its vertical centre.
        if((align & 0x10) != 0) {
            y -= 7;
        }
        graphics.setClip(x, y, 23, 15);
        graphics.setColor(color);
        graphics.drawLine(x + 1, y + 14, (x + 1) + 20, y + 14);
        graphics.fillRect(x + 21, y + 1, 2, 14);
    }

    private static void drawMarkerFrame(Graphics graphics, int team, int x, int y) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(x + 1, y + 1, 23, 16);
        graphics.drawRect(x - 1, y - 1, 22, 15);
        drawTeamFlag(graphics, team, x, y);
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

    private static void drawTeamMiniFlag(Graphics graphics, int team, int x, int y) {
        graphics.setClip(x, y, 9, 7);
        // Same strip scheme as drawTeamFlag, but with 7 px rows; row team+1 is shown.
        graphics.drawImage(smallFlagStrip, x, y - 7 * (team + 1), 0);
    }

    private static void drawFramedSideMiniFlag(Graphics graphics, int side, int x, int y) {
        graphics.setColor(0);
        graphics.drawRect(x - 1, y - 1, 10, 8);
        graphics.setClip(x, y, 9, 7);
        // Shows row side of the two-row image made by buildIcons, so side must be 0 or 1.
        graphics.drawImage(matchSmallFlagsImage, x, y - (7 * side), 0);
    }

    private static void drawFramedSideFlag(int idx, int x, int y) {
        drawOutline(graphics, x, y);
        drawSideFlag(idx, x, y, 0);
    }

    private static void drawSideFlag(int slotIdx, int x, int y, int centered) {
        if((centered & 0x10) != 0) {
            y -= 7;
        }
        graphics.setClip(x, y, 21, 14);
        // matchFlagsImage holds only two 14 px rows, so slotIdx must be 0 or 1.
        graphics.drawImage(matchFlagsImage, x, y - 14 * slotIdx, 0);
    }

    private static void buildIcons() {
        if(trainingType == 2) {
            return;
        }
        // Caches the two slot icons into small images so that later draws are single clipped
        // blits. When competitionMode is not 0, slots are mapped through slotTeams first.
        matchFlagsImage = Image.createImage(21, 28);
        bufferGfx = matchFlagsImage.getGraphics();
        if(competitionMode == 0) {
            drawTeamFlag(bufferGfx, matchSlots[0], 0, 0);
            drawTeamFlag(bufferGfx, matchSlots[1], 0, 14);
        } else {
            drawTeamFlag(bufferGfx, slotTeams[matchSlots[0]], 0, 0);
            drawTeamFlag(bufferGfx, slotTeams[matchSlots[1]], 0, 14);
        }
        matchSmallFlagsImage = Image.createImage(9, 14);
        bufferGfx = matchSmallFlagsImage.getGraphics();
        bufferGfx.setColor(3804419);
        bufferGfx.setClip(0, 0, 9, 14);
        // Fills the background before the icons are drawn over it.
        bufferGfx.fillRect(0, 0, 9, 14);
        if(competitionMode == 0) {
            drawTeamMiniFlag(bufferGfx, matchSlots[0], 0, 0);
            drawTeamMiniFlag(bufferGfx, matchSlots[1], 0, 7);
            return;
        } else {
            drawTeamMiniFlag(bufferGfx, slotTeams[matchSlots[0]], 0, 0);
            drawTeamMiniFlag(bufferGfx, slotTeams[matchSlots[1]], 0, 7);
            return;
        }
    }

    // Draws a marker pair around (x, y); the type selects the sprite and how the pair is laid out.
    private static void drawArrows(int x, int y, int spacing, int type, int mode) {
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

    private static void drawActiveArrows(int x, int y, int spacing, int type) {
        drawArrows(x, y, spacing, type, 1);
    }

    private static void drawLineupIntro(int mode) {
        int playerIdx;
        int introTick = 0;
        int animTime;
        if(mode == 2) {
            return;
        }
        // For each team's intro, the first team's timeline runs from timer 14 and the second
        // team's from timer 315 (301 + 14).
        if(mode != 0) {
            drawBars(219, false);
            if(GameState.phaseTimer > 315 && GameState.phaseTimer < 588) {
                introTick = GameState.phaseTimer - 301 - 14;
            } else if(mode == 1) {
                introTick = GameState.phaseTimer - 14;
            }
            // For ticks 24–43 the band grows by one font line, because that phase prints two
            // lines.
            if(introTick >= 24 && introTick < 44) {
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
                int xp1 = drawText(graphics, teamNames[GameState.homeSide].toUpperCase(), 20, 101, 1, 1, 0);
                drawFramedSideFlag(GameState.homeSide, 20 + xp1 + 7, 100);
                int xp2 = drawText(graphics, teamNames[GameState.awaySide].toUpperCase(), 220, 148, 1, 4, 0);
                drawFramedSideFlag(GameState.awaySide, 220 - xp2 - 21 - 7, 187 - 40);
                return;
            }
            if(GameState.phaseTimer == 90) {
                resetCounters();
                return;
            }
            // The scrolling text box is only drawn while touchY is between 6 and 74, after
            // counters have been reset once at timer 90.
            if(GameState.phaseTimer > 90 && touchY > 5 && touchY < 75) {
                int scrollPos = touchY - 4;
                commentaryText = fitTextWidth(commentaryText, 50, 223);
                int cnt = countLines(commentaryText);
                byte fontHeight = fontMetrics[2];
                // The 62-unit scroll range is split across the lines beyond the first two. When
                // there are exactly 2 lines, the divisor becomes 1 to avoid a division by zero.
                int scrollStep = 62 / ((cnt - 2 != 0) ? cnt - 2 : 1);
                graphics.setClip(0, 241, 240, messageBoxHeight + 1 + 8);
                graphics.setColor(0);
                graphics.fillRect(0, 240, 240, 2);
                graphics.fillRect(0, 241 + messageBoxHeight + 1 + 1, 240, 2);
                drawGradient(graphics, 0, 242, 240, messageBoxHeight + 1, 0, 1846243);
                listStartY = 246;
                drawTextBlock(commentaryText, 50, 246 - ((scrollPos <= 10)? 0 : ((scrollPos - 10) % scrollStep) < fontHeight ?
                    (scrollPos - 10) % scrollStep + (scrollPos - 10) / scrollStep * fontHeight : (scrollPos - 10) / scrollStep * fontHeight + fontHeight), fontHeight, 1, 0, 3, false, true);
                drawCursor(5, 245 - messageIconHeight + 20, 0);
            }
            return;
        }
        // userIsHome swaps which team belongs to mode 1 and which to mode 2.
        if(userIsHome) {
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
            int rowY = 60;
            drawFramedSideFlag(playerIdx, 56, 37);
            drawText(graphics, teamNames[playerIdx], 132, 39, 1, 2, 0);
            for(int i = 0; i < 11; i++) {
                Unit unit = GameState.teams[playerIdx].units[i];
                drawText(graphics, getString(221 + unit.role) + getString(440) + squadPlayerNames[playerIdx][i], 60, rowY - 5, 2, 1, 0);
                rowY += 16;
            }

        } else {
            setCameraCentered(-13, 55, 260, 170, 0);
            graphics.setClip(0, 0, 240, 320);
            drawDialog(1, 8, 51, 222, 159);
        }
        // Vertically centres text in the band by using half the gap between the two font metrics.
        int captionY = 265 - (fontMetrics[2] - fontLeading[2] >> 1);
        // The caption changes every 12 or 20 ticks. It shows, in order, the name, the description,
        // then two labels chosen by teamStatBand.
        if(animTime >= 0 && animTime < 12) {
            drawText(graphics,teamNames[playerIdx], 73, captionY, 2, 1, 0);
        } else
        if(animTime >= 12 && animTime < 24) {
            drawText(graphics,getString(216) + ": " + formationNames[playerIdx], 73, captionY, 2, 1, 0);
        } else
        if(animTime >= 24 && animTime < 44) {
            drawText(graphics,getString(111) + ": ", 73, captionY, 2, 1, 0);
            drawText(graphics,getString(104 + teamStatBand(matchTeamStats[playerIdx][6], 6)), 73, captionY + fontMetrics[2], 2, 1, 0);
        } else
        if(animTime >= 44 && animTime < 64) {
            drawText(graphics,getString(108 + teamStatBand(matchTeamStats[playerIdx][7], 7)), 73, captionY, 2, 1, 0);
        }
        if(animTime >= 64) {
            drawGradient(graphics, 0,29,240,15,0,1846243);
            drawFramedSideFlag(playerIdx, 14, 30);
            graphics.setColor(0);
            graphics.fillRect(0, 29, 240, 2);
            graphics.fillRect(0, 44, 240, 2);
            drawText(graphics, teamNames[playerIdx], 40, 32, 1, 1, 0);
            drawText(graphics, formationNames[playerIdx], 200, 32, 1, 4, 0);
            for(int i = 0; i < 11; i++) {
                Unit unit = GameState.teams[playerIdx].units[i];
                // Halves the formation x around -16, then shifts it into fixed point by 5 bits.
                // For example, formationX 48 gives xOffset 16, so -512 is passed.
                int xOffset = -16 + (unit.formationX + 16) / 2;
                int lastShown = -1;
                if(animTime >= 64) {
                    // One player is revealed every 19 ticks. For example, animTime 102 gives
                    // lastShown = 2, so players 0–2 are drawn.
                    lastShown = (animTime - 64) / 19;
                }
                projectCamera(playerIdx, -(xOffset << 5), unit.formationY << 5);
                if(i <= lastShown) {
                    // The newest revealed player blinks, visible 5 ticks out of every 10.
                    boolean blinkOn = playerIdx == 0 ? GameState.phaseTimer % 10 < 5 :
                        (GameState.phaseTimer - 301) % 10 < 5;
                    drawRoleMarker(diagramX, diagramY, unit.role, lastShown == i && blinkOn);
                    drawText(graphics,truncateText(squadPlayerNames[playerIdx][i], 7), diagramX,
                        diagramY + 8, 2, 2, 0);
                }
                if(lastShown == i) {
                    drawText(graphics,getString(221 + unit.role) + getString(440) + squadPlayerNames[playerIdx][i], 73, captionY,
                        2, 1, 0);
                }
            }
        }
        // Applies only when GameState.state is above 11.
        if(GameState.state - 11 > 0 && animTime < 287) {
            drawFramedSideFlag(playerIdx, 49, captionY - 3);
            graphics.setClip(49, captionY - 4, 22, 15);
            graphics.setColor(0);
            drawCursor(5, 253 - messageIconHeight + 20, 0);
        }
    }
	public static int subState = 0;
	public static boolean isActive = true;
	public static boolean needsRepaint;
	public static GameObject playerObject;
	public static int hudState;
	public static int infoStage;
	public static int menuCategory;
	public static int menuCursor;
	public static int commandCursor;
	public static int saveSlot;
	public static int touchX;
	public static int dragX;
	public static int dragY;
	public static boolean aimMarkerMovingRight;
	public static int pendingCursorX;
	public static int pendingCursorY;
	public static boolean cursorDirty;
	public static int drawnTextWidth;
	public static boolean isLoaded;

	private static int commandLength;
	private static int releasedKeys;
	public static int framesSinceTap;
	public static int lastTapKey;
	private static byte keyQueueTail;
	private static byte keyQueueHead;
	public static int layoutVariant;

	/**
	 * In gameState 2 the tutorial sprite is used, with animation 21 + buttonSelector, and selector
	 * 0 is drawn 2 px lower. Otherwise each selector has a pressed/released animation pair.
	 */
	private static void drawRoleMarker(int screenX, int screenY, int buttonSelector, boolean isDown)
	{
		GameObject icon = GameObject.softKeyObject;

		if (gameState == 2)
		{
			icon = GameObject.tutorialObject;

			icon.setAnimation(21 + buttonSelector, true);

			if (buttonSelector == 0)
			{
				screenY += 2;
			}
		} else
		{
			if (buttonSelector == 0)
			{
				icon.setAnimation(isDown ? 1 : 6, false);
			} else if (buttonSelector == 1)
			{
				icon.setAnimation(isDown ? 4 : 9, false);
			} else if (buttonSelector == 2)
			{
				icon.setAnimation(isDown ? 3 : 8, false);
			} else
			{
				icon.setAnimation(isDown ? 2 : 7, false);
			}
		}

		// A pressed key advances its animation. In the tutorial this happens only on screen 51,
		// and only while screenFrames % 4 is 2 or 3, so the press blinks.
		if (isDown && (gameState != 2 || (screenFrames % 4 > 1 && screenId == 51)))
		{
			icon.update();
		}

		icon.sprite.drawFlipped(graphics, screenX, screenY, false, false, icon.frame, 0);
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
		int lines = 1, pos = -1;

		while ((pos = wrappedText.indexOf('^', ++pos)) >= 0)
		{
			lines++;
		}

		return lines;
	}

	private static void drawInfoBox()
	{
		int titleId = -1;
		if (menuChoice < 2)
		{
			titleId = 99;
		} else
		{
			titleId = 100;
		}

		drawBars(titleId, false);

		// animPhase cycles through 0..15.
		if (++animPhase > 15)
		{
			animPhase = 0;
		}

		int cursorX = 5;

		String title = getString(GameState.messageId);

		String body = title;

		// Text starts 10 px right of the icon and is wrapped to width 223. The box height reserves
		// one extra line beyond the text.
		int textX = messageIcon.getWidth() + 5 + 5;

		body = fitTextWidth(body, textX, 223);

		int nLines = countLines(body) + 1;
		int h = nLines * fontMetrics[2];

		if (bandFrame < 44)
		{
			scrollLine(255 - h + 22, h, 50);

			// bandFrame is held at 43 so the scroll stops at its final position.
			if (bandFrame >= 44)
			{
				bandFrame = 43;
			}
		}

		drawTextLine(body, textX, 262 - h + 20, 9, 1, 1, 0, -1);

		drawCursor(cursorX, 286 - messageIconHeight - h + 15, 0);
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

			if (titleResId == 100 || GameState.selectAvailable || (trainingType == 6 && (GameState.messageId == 413 || GameState.messageId == 402)))
			{
				drawText(graphics, getString(430), 8, 313, 2, 8 + 1, 0);

			}
		}
	}

	private static void drawCutsceneBars()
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

	private static void drawAimBar()
	{
		int fillEnd, noFillStart, rightWidth;
		int fillStart;

		int shift = 0;

		if (trainingType == 6)
		{
			shift = 10 * 2;
		}

		// The bar is shown only with a ready player unit, a non-empty range and no selected unit
		// outside mode 0.
		aimBarShown = (((GameState.state == 0 && matchPeriod != 99) || GameState.overlayActive) && (Unit.selected == null || Unit.selected.team.controller == 0) && (Unit.playerUnit != null && Unit.playerUnit.isReady()) && Unit.rangeStart != Unit.rangeEnd);

		if (trainingType == 6 && GameState.stageId != 11 && GameState.stageId != 29)
		{
			aimBarShown = false;
		}

		if (aimBarShown)
		{
			int lineThickness = hudBarSheet.heights[2] - 2;

			aimBarWidth = 110;
			if (GameState.isUserTaking() && GameState.compactBar)
			{
				aimBarWidth -= 44;
			}

			// rangeWidth is the world span mapped onto the bar, and 1 guards the divisor. Example:
			// range 0..36864 with width 110 gives totalBarWidth 55 and x = aimBarX - 27.
			int rangeWidth = Unit.rangeEnd - Unit.rangeStart;

			if (rangeWidth == 0)
			{
				rangeWidth = 1;
			}

			final int windowStart = -9216;
			final int windowWidth = 18432;

			int totalBarWidth = windowWidth * aimBarWidth / rangeWidth;

			int x = aimBarX + (windowStart - Unit.rangeStart) * aimBarWidth / rangeWidth;

			if (GameState.isUserTaking() && GameState.compactBar)
			{
				x += 22;
			}

			// The visible window is clipped to aimBarX..aimBarX+110 and kept at least 2 px
			// wide.
			if (x + totalBarWidth <= aimBarX + 110)
			{
				rightWidth = totalBarWidth;
			} else
			{
				rightWidth = aimBarX + 110 - x;
			}

			fillStart = x;
			if (fillStart < aimBarX)
			{
				rightWidth = fillStart + rightWidth - aimBarX;
				fillStart = aimBarX;
			}

			if (rightWidth < 2)
			{
				rightWidth = 2;
			}

			if (fillStart - aimBarX > 110)
			{
				fillStart = 110 + aimBarX;
			}

			graphics.setClip(aimBarX, aimBarY - shift, hudBarSheet.widths[2], hudBarSheet.heights[2]);

			hudBarSheet.drawModule(graphics, 2, aimBarX, aimBarY - shift, 0);

			graphics.setClip(0, 0, 240, 320);

			graphics.setColor(0);

			// Black is painted left and right of the window, so only the window shows the module
			// drawn beneath.
			graphics.fillRect(aimBarX + 1, aimBarY + 1 - shift, fillStart - aimBarX - 1, lineThickness + 0);

			fillEnd = fillStart + rightWidth;
			noFillStart = fillEnd + 1;
			rightWidth = aimBarX + hudBarSheet.widths[2] - noFillStart;
			graphics.fillRect(fillEnd, aimBarY + 1 - shift, rightWidth, lineThickness + 0);

			rightWidth = hudBarSheet.widths[4];
			hudBarSheet.drawModule(graphics, 4, aimMarkerX - (rightWidth + 1) / 2, aimBarY - shift, 0);

			if (!(Unit.phase == 3 || (Unit.playerUnit != null && Unit.playerUnit.action == 4)) || (GameState.state != 0 && GameState.subState != 10))
			{
				// The marker moves 9 px per frame and reverses at either end; aimMarkerMovingRight holds
				// its direction.
				aimMarkerX += (aimMarkerMovingRight) ? 9 : -9;

				if (aimMarkerX >= aimBarX + 110)
				{
					aimMarkerX = aimBarX + 110;
					aimMarkerMovingRight = false;
				} else if (aimMarkerX <= aimBarX)
				{
					aimMarkerX = aimBarX;
					aimMarkerMovingRight = true;
				}
			}
		} else
		{
			if (GameState.state == 0)
			{
				aimMarkerMovingRight = true;
				// When hidden in state 0, the marker is parked mid-bar (aimBarX + 55), moving
				// right.
				aimMarkerX = aimBarX + 110 / 2;
			}
		}
	}

	private static void drawSetPieceKeys()
	{
		final int MENU_MARGIN = 4;

		if (GameState.overlayDepth != 0)
		{
			return;
		}

		// Holds up to four string ids.
		int[] stringIds = { 0, 0, 0, 0 };
		int cnt = 0;

		switch (GameState.subState)
		{
			case 5:
			{
				if (GameState.isUserTaking())
				{
					stringIds[cnt++] = 286;
					stringIds[cnt++] = 287;
					stringIds[cnt++] = 288;
					stringIds[cnt++] = 289;
				}
			}
			break;

			case 6:
			{
				stringIds[cnt++] = 296;
				stringIds[cnt++] = 297;

				if (GameState.isUserTaking())
				{
					stringIds[cnt++] = 291;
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
				stringIds[cnt++] = 292;
				stringIds[cnt++] = 290;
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
				drawText(graphics, getString(stringIds[i]), MENU_MARGIN, 276 + (i - cnt) * 14, 2, 1, 0);
			}
		}
	}

	private static void drawPendingCursor()
	{
		if (cursorDirty)
		{
			GameObject.cursorObject.screenX = pendingCursorX;
			GameObject.cursorObject.screenY = pendingCursorY;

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

		int totalStringWidth = 0;

		g.setClip(0, 0, 240, 320);

		font.palette = color;

		int fontHeight = fontMetrics[fontId];

		totalStringWidth = measureText(text, fontId);

		drawnTextWidth = totalStringWidth;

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
			y -= (fontMetrics[fontId] - fontLeading[fontId]) >> 1;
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
					boolean isTilde = (ch == '~');

					GameObject.hud.sprite.drawFrame(g, isTilde ? 13 : 33, 0, x + 2 + (isTilde ? 0 : 3), y + (isTilde ? 9 : 2), 0, 0, 0);
				}
			} else
			{
				int glyph = charToGlyphIndex(ch);

				// A character with no glyph advances 4 px plus the font spacing.
				if (glyph == -1)
				{
					x += 4 + charSpacing[fontId];
				} else
				{
					int characterWidth = getGlyphWidth(font, glyph) + charSpacing[fontId];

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
						font.drawGlyph(g, glyph, x, y, 0, 0, 0);
					}

					x += characterWidth;
				}
			}
		}

		return drawnTextWidth;
	}

	/**
	 * Letters and digits map through their base offsets. Anything else uses its position in the
	 * map string, or -1 if absent.
	 */
	private static int charToGlyphIndex(char c)
	{
		int glyph = 0;

		if (c >= 'A' && c <= 'Z')
		{
			glyph = firstUpperIndex + (c - 'A');
		} else if (c >= 'a' && c <= 'z')
		{
			glyph = upperCaseEnd + (c - 'a');
		} else if (c >= '0' && c <= '9')
		{
			glyph = firstDigitIndex + (c - '0');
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

			glyph = fontCharMapBase.indexOf(c);
		}

		return glyph;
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

		int glyph = -1;
		char ch;

		for (int i = 0; i < len; i++)
		{
			ch = text.charAt(i);

			if ((glyph = charToGlyphIndex(ch)) == -1)
			{
				w += 4 + charSpacing[fontId];
			} else
			{
				w += getGlyphWidth(font, glyph) + charSpacing[fontId];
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
		return font.rects[(glyphIndex << 2) + 2];
	}

	/**
	 * Draws the current conditions panel until its display counter runs out.
	 */
	private static void drawConditionsPanel()
	{
		GameObject icon = GameObject.statsObject;

		// The animation is chosen once per show, and the panel then stays up for 100 calls.
		if (!isLoaded)
		{
			icon.setAnimation(weatherType + 1, true);

			isLoaded = true;

			conditionsPanelTimer = 100;
		}

		if (conditionsPanelTimer-- > 0)
		{
			if (icon.animation == 0)
			{
				{
					SpriteSheet.sheets[14].drawFrame(graphics, icon.animation, icon.frameIndex, 63, 24, 0, 0);

					drawText(graphics, getString(126 + stadiumIndex), 152, 39, 1, 18, 0);
				}
			} else
			{
				drawText(graphics, getString(126 + stadiumIndex), 1, 278, 2, 17, 0);

				SpriteSheet.sheets[14].drawFrame(graphics, icon.animation, icon.frameIndex, 85, 267, 0, 0);

				drawText(graphics, getString(141 + weatherType), 115, 278, 2, 17, 0);

				drawText(graphics, "" + coinCount, 180, 278, 2, 17, 0);

				drawText(graphics, "" + matchTemperature + " C", 236, 278, 2, 20, 0);

				graphics.setColor(0xFF);

				graphics.fillRoundRect(224, 272, 5, 5, 3, 3);

				graphics.setColor(0xFFFFFF);

				graphics.drawRoundRect(225, 273, 3, 3, 2, 2);
			}
		}
	}

	/**
	 * Returns false only in gameState 4 during state 0, subState 11, or state 1 subState 0 up to
	 * phaseTimer 14. Recording runs only then.
	 */
	private static boolean isRecordingSkipped()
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
		if (isRecordingSkipped())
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
	 * @param frame      Frame index
	 * @param pal        Palette index
	 */
	public static void recordCommand(int sheetIndex, int x, int y, boolean flipH, boolean flipV, int frame, int pal)
	{
		if (isRecordingSkipped())
		{
			return;
		}

		// Four shorts per command. pal must fit 0..255, and x and y must fit 15 bits because the
		// low bit carries the flip flag.
		commandBuffer[commandLength++] = (short) (((sheetIndex) << 8) + (pal));
		commandBuffer[commandLength++] = (short) (((x) << 1) + (flipH ? 1 : 0));
		commandBuffer[commandLength++] = (short) (((y) << 1) + (flipV ? 1 : 0));
		commandBuffer[commandLength++] = (short) (frame);
	}

	private static void endCommandRecord()
	{
		if (isRecordingSkipped())
		{
			return;
		}

		// The frame length is written at both ends of a record, so replay can step forward from
		// the head or back from the tail.
		int freeSpace;

		if (centerX >= replayWriteIndex && commandRingUsed)
		{
			freeSpace = centerX - replayWriteIndex;
		} else
		{
			freeSpace = 2580 - replayWriteIndex + centerX;
		}

		// Reserves the trailing length slot.
		commandLength++;
		// Drops the oldest records, advancing centerX by each head length, until the free space is
		// larger than the new record. The write position thus never reaches the oldest record
		// exactly.
		while (freeSpace <= commandLength)
		{
			freeSpace += commandRing[centerX];
			centerX += commandRing[centerX];

			if (centerX >= 2580)
			{
				centerX -= 2580;
			}
		}

		commandBuffer[0] = (short) commandLength;
		commandBuffer[commandLength - 1] = (short) commandLength;

		// Wrapped write. Example: replayWriteIndex 2570 with length 23 puts 10 shorts at the end and 13
		// at the start, leaving replayWriteIndex 13.
		if (replayWriteIndex + commandLength < 2580)
		{
			System.arraycopy(commandBuffer, 0, commandRing, replayWriteIndex, commandLength);
			replayWriteIndex += commandLength;
		} else
		{
			final int firstPart = 2580 - replayWriteIndex;

			System.arraycopy(commandBuffer, 0, commandRing, replayWriteIndex, firstPart);
			System.arraycopy(commandBuffer, firstPart, commandRing, 0, commandLength - firstPart);

			replayWriteIndex = commandLength - firstPart;
		}

		// The ring now holds at least one record, so later free-space checks use the centerX >=
		// replayWriteIndex case.
		commandRingUsed = true;
	}

	/**
	 * Replays one recorded frame of draw commands.
	 * Key 4 steps to the next record, key 64 to the previous one.
	 *
	 * @return true if playback has reached the end of the recording; otherwise false
	 */
	private static boolean replayCommands()
	{
		try
		{
			// In auto-play each frame is held for 80 ms by a busy wait.
			if (replayPlaying)
			{
				final long delta = 80;

				final long timeout = System.currentTimeMillis() + delta;

				while (System.currentTimeMillis() < timeout)
				{
				}
			}

			if (!replayPlaying && (isKeyPressed(4) || isKeyHeld(4)) || replayPlaying)
			{
				// Reaching the write position ends playback and stops auto-play.
				if (gridStride == replayWriteIndex)
				{
					replayPlaying = false;

					return true;
				}

				commandLength = commandRing[gridStride];
				// replayFramesPlayed counts forward steps, which bounds how far back playback may go.
				replayFramesPlayed++;

				if (gridStride + commandLength < 2580)
				{
					System.arraycopy(commandRing, gridStride, commandBuffer, 0, commandLength);
				} else
				{
					final int firstPart = 2580 - gridStride;

					System.arraycopy(commandRing, gridStride, commandBuffer, 0, firstPart);
					System.arraycopy(commandRing, 0, commandBuffer, firstPart, commandLength - firstPart);
				}

				gridStride += commandLength;

				if (gridStride >= 2580)
				{
					gridStride -= 2580;
				}
			} else if (!replayPlaying && (isKeyPressed(64) || isKeyHeld(64)))
			{
				// Backward steps stop at the oldest record.
				if (gridStride == centerX)
				{
					return false;
				} else if (replayFramesPlayed <= 0)
				{
					return false;
				}

				replayFramesPlayed--;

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
		keysHeld = 0;
		keysJustPressed = 0;
		releasedKeys = 0;
		doubleTapKeys = 0;
		lastTapKey = 0;
		framesSinceTap = 0;
		hardwareKeyState = 0;

		// Clears the key queue and all edge states.
		for (int i = 0; i < 6; i++)
		{
			keyQueue[i] = 0;
			keyQueueTimes[i] = 0L;
		}

		keyQueueHead = 0;
		keyQueueTail = 0;
	}

	private static boolean queueKeyState(int keyCode)
	{
		// One slot is kept free to tell full from empty, so the queue holds at most 5 states. A
		// state is dropped, returning false, when the queue is full.
		if ((keyQueueTail + 1) % 6 == keyQueueHead)
		{
			return false;
		}

		keyQueue[keyQueueTail] = keyCode;
		keyQueueTail = (byte) ((keyQueueTail + 1) % 6);

		return true;
	}

	private static int popKeyState()
	{
		// An empty queue repeats hardwareKeyState.
		if (keyQueueTail == keyQueueHead)
		{
			return hardwareKeyState;
		}

		int nKey = keyQueue[keyQueueHead];

		keyQueueHead = (byte) ((keyQueueHead + 1) % 6);

		return nKey;
	}

	/**
	 * Takes the next key state from the queue and works out presses,
	 * releases and double presses.
	 */
	private static void updateKeyEdges()
	{
		int currentKeys = popKeyState();

		// keysJustPressed gets the newly pressed bits and releasedKeys the released ones.
		keysJustPressed = ~keysHeld & currentKeys;
		releasedKeys = keysHeld & ~currentKeys;
		keysHeld = currentKeys;

		framesSinceTap++;

		if (keysJustPressed != 0)
		{
			// A double press is the same key pressed again within 5 frames, or within 10 for key
			// 256. Clearing lastTapKey keeps a third press from counting again.
			if (lastTapKey != 0 && (keysJustPressed == 256 && (framesSinceTap < 10) || (framesSinceTap < 5)) && lastTapKey == keysJustPressed)
			{
				doubleTapKeys = lastTapKey = keysJustPressed;

				lastTapKey = 0;
			} else
			{
				doubleTapKeys = 0;
				framesSinceTap = 0;
				lastTapKey = keysJustPressed;
			}
		} else
		{
			// The double-press bits last a single frame.
			if (doubleTapKeys != 0)
			{
				doubleTapKeys = 0;
			}
		}
	}

	/**
	 * Checks whether the key is held.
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

		return ((keysHeld & key) != 0);
	}

	/**
	 * Checks whether any key was pressed this frame.
	 */
	public static boolean hasAnyKeyPressed()
	{
		return (keysJustPressed != 0);
	}

	/**
	 * Checks for a double press of the key.
	 */
	public static boolean isKeyRepeating(int key)
	{
		return ((doubleTapKeys & key) != 0);
	}

	/**
	 * Checks whether the key was pressed.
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
		if (gameState == 2 && (keysJustPressed & key) != 0 && ((keysJustPressed & 0x2100) != 0 && screenId != 120 && !(gameState == 2 && screenId == 105)))
		{
			playTrack(3);
		}

		if (((keysJustPressed & key) != 0))
		{
			return true;
		}

		return false;
	}
    public static int startupFrames = 0;



    private static final int minimapCenterX = 120;


    // Rendering state
    public static int minimapOutlineColor;
    private static boolean blinkState;

    public static byte[] formationData;
    private static int cellCount;


    private static String[] longNames;



    /** True if the given key action was released this frame; numeric keys also count as arrows unless in gameState 4 with state 0. */
    public static boolean isActionSet(int action) {
        // Numeric 2, 6, 8 and 4 (bits 1, 4, 16, 64) also accept the up, right, down and left arrow
        // bits.
        if (gameState != 4 || GameState.state != 0) {
            if ((action & 1) != 0) action |= 16384;
            if ((action & 4) != 0) action |= 32768;
            if ((action & 16) != 0) action |= 65536;
            if ((action & 64) != 0) action |= 131072;
        }
        return (releasedKeys & action) != 0;
    }

    /** Maps hardware key codes to action bitmasks; soft keys are released at once. */
    public final void keyPressed(int keyCode) {
        // Ignore keys until startup is past stage 3
        if (startupFrames <= 3) return;

        hardwareKeyState |= keyToMask(keyCode);

        if (keysHeld == 0) {
            // Clear the held direction if no arrow key is down
            if (Unit.heldDirection != -1 && (hardwareKeyState & 245760) == 0) {
                Unit.heldDirection = -1;
            }
            queueKeyState(hardwareKeyState);
            // The timestamp is stored under the pressed key's highest bit, so keyTimestamps needs
            // at least 18 entries (bit 17).
            keyTimestamps[log2Floor(keyToMask(keyCode))] = elapsedTime;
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
        hardwareKeyState &= ~mask;
        queueKeyState(hardwareKeyState);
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
        minimapColorA = kitColors[0] != -1 && kitColors[0] != -2 ? Kits.colors[kitColors[0]][4] : 0xFFFFFF;
        minimapColorB = kitColors[1] != -1 && kitColors[1] != -2 ? Kits.colors[kitColors[1]][4] : 0xFFFFFF;
        minimapOutlineColor = shadeColor(minimapColorB);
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
        graphics.drawRect(minimapCenterX - 44, 253, 88, 56);
        graphics.drawLine(minimapCenterX, 253, minimapCenterX, 309);
        graphics.drawRect(minimapCenterX - 44, 266, 14, 31);
        graphics.drawRect(minimapCenterX + 44 - 14, 266, 14, 31);
        graphics.drawArc(minimapCenterX - 10, 271, 20, 20, 0, 360);

        for (int i = 0; i < 11; i++) {
            Unit player = GameState.teamB.units[i];
            GameObject entity = player;
            if (player.status == 0 && entity != null) {
                // Positions are 8.8 fixed point, shrunk 12x about the pitch centre (minimapCenterX,
                // 281). The -1 centres the 2x2 dot.
                int px = minimapCenterX + (entity.worldX >> 8) / 12 - 1;
                int py = 281 + (entity.worldY >> 8) / 12 - 1;
                graphics.setColor(minimapOutlineColor);
                graphics.drawRect(px - 1, py - 1, 3, 3);
                graphics.setColor(minimapColorB);
                graphics.fillRect(px, py, 2, 2);
            }
        }

        for (int i = 0; i < 11; i++) {
            Unit player = GameState.teamA.units[i];
            GameObject entity = player;
            if (player.status == 0 && entity != null) {
                int px = minimapCenterX + (entity.worldX >> 8) / 12 - 1;
                int py = 281 + (entity.worldY >> 8) / 12 - 1;
                graphics.setColor(minimapOutlineColor);
                graphics.drawRect(px - 1, py - 1, 3, 3);
                graphics.setColor(minimapColorA);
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
        int px = minimapCenterX + (focus.worldX >> 8) / 12 - 1;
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
            px = minimapCenterX + (GameState.target.worldX >> 8) / 12 - 1;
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
        int min = x > y ? y : x;
        // Equals max + 0.375*min. Example: (300,400) gives 512 against a true 500.
        return (x + y) - (min >> 1) - (min >> 2) + (min >> 3);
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
     * Returns true if the projection of (pX,pY) onto the line through (qX,qY) and (rX,rY)
     * falls between those two points.
     */
    public static boolean projectsOntoSegment(int pX, int pY, int qX, int qY, int rX, int rY) {
        int a = qX - rX;
        int b = qY - rY;
        int c = rX * pX - qX * pX + rY * pY - qY * pY;
        // c makes both sums dot products with (point - p). If p projects exactly onto (rX,rY) the
        // result is true, exactly onto q false. A zero-length segment gives false.
        boolean d = a * qX + b * qY + c > 0;
        boolean d2 = a * rX + b * rY + c > 0;
        return (d ^ d2);
    }

    /**
     * Returns true if (pX,pY) is an end point of the segment from (qX,qY) to (rX,rY),
     * or lies beside it within about r of it.
     */
    public static boolean segmentHitsCircle(int pX, int pY, int qX, int qY, int rX, int rY, int r) {
        if ((pX == qX && pY == qY) || (pX == rX && pY == rY)) return true;
        int a = qX - rX;
        int b = qY - rY;
        int c = rX * pX - qX * pX + rY * pY - qY * pY;
        boolean d = a * qX + b * qY + c > 0;
        boolean d2 = a * rX + b * rY + c > 0;
        if (d ^ d2) {
            int cross = (-b * pX) + (a * pY) + (rX * qY) - (qX * rY);
            // |cross| is the distance from p to the line times the segment length, so no division
            // is needed. Example: q=(0,0), (rX,rY)=(10,0), p=(5,3), r=3 gives 30 <= 3*10, a hit.
            if (Math.abs(cross) <= r * approxHypot(a, b)) return true;
            return false;
        }
        return false;
    }

    public static int integerSqrt(int x) {
        if (x == 0) return 0;
        int n = x, refined;
        do {
            // Newton step for n*n = 256*x, so the result is about 16*sqrt(x), accurate to within
            // 256. Example: 6400 gives 1280.
            refined = (n + x / n * 256) >> 1;
            if ((n >= refined ? (n - refined) : (refined - n)) < 256) return n;
            n = refined;
        } while (true);
    }

    /* ==================== RESOURCE LOADING ==================== */

    private static void loadFormations() {
        try {
            DataInputStream in = new DataInputStream(GameCanvas.class.getResourceAsStream("/f7"));
            formationCount = in.readByte();
            // The count byte is signed and each record is 67 bytes. Any failure is swallowed,
            // which can leave formationData unfilled.
            formationData = new byte[formationCount * 67];
            in.readFully(formationData);
            in.close();
        } catch (Exception ex) {}
    }

    public static void countMatchStat(int col, int row) {
        matchStats[col][row]++;
    }

    /* ==================== MATCH LOG ==================== */

    public static void logGoal(int side) {
        goalRecordCount++;
        Unit scorer;
        if (matchPeriod == 99) scorer = GameState.penaltyTaker;
        else if (Unit.scorer != null) scorer = Unit.scorer;
        else if (Unit.lastTouch != null && Unit.lastTouch.slot == 0 && Unit.previousTouch != null && Unit.previousTouch.team.side == side) scorer = Unit.previousTouch;
        else scorer = Unit.lastTouch;
        // One 6-byte record per goal, indexed by total goals - 1, so this must run after the goal
        // is counted. Records past 100 are dropped, though goalRecordCount still grows.
        int num = GameState.teamA.score + GameState.teamB.score - 1;
        if (num >= 100) return;

        goalLog[num * 6] = (byte) side;
        goalLog[num * 6 + 2] = (byte) scorer.team.side;

        if (matchPeriod == 3 || matchPeriod == 4) goalLog[num * 6 + 3] = (byte) (clockMinutes + 90);
        else if (matchPeriod == 99) {
            if (challengeMode) goalLog[num * 6 + 3] = (byte) -2;
            else goalLog[num * 6 + 3] = (byte) -1;
        } else goalLog[num * 6 + 3] = (byte) clockMinutes;

        goalLog[num * 6 + 4] = (byte) clockSeconds;
        int[] periodCaps = {45, 90, 15, 30};

        // At or past the period's cap, the cap is stored and byte 4 is cleared. Example: period 2
        // with clockMinutes 95 stores 90 and 0; period 4 with 31 stores 30 + 90 = 120.
        if (matchPeriod >= 1 && matchPeriod <= 4 && clockMinutes >= periodCaps[matchPeriod - 1]) {
            goalLog[num * 6 + 3] = (byte) (periodCaps[matchPeriod - 1] + (matchPeriod >= 3 ? 90 : 0));
            goalLog[num * 6 + 4] = 0;
        }

        // Byte 5 holds the assistant's card byte, or -1 when there is none or the assistant is the
        // scorer. It is only written for side 0.
        if (scorer.team.side == 0) {
            goalLog[num * 6 + 5] = -1;
            for (int i = 0; i < 16; i++) {
                // This compares String references, so lineupNames and squadPlayerNames must share the same
                // String instances for a match.
                if (lineupNames[scorer.slot] == squadPlayerNames[0][i]) goalLog[num * 6 + 1] = squadRecords[0 + i * 13 + 8];
                if (Unit.assistant != null && lineupNames[Unit.assistant.slot] == squadPlayerNames[0][i]) {
                    if (Unit.assistant != scorer) goalLog[num * 6 + 5] = squadRecords[0 + i * 13 + 8];
                }
            }
        } else {
            goalLog[num * 6 + 1] = (byte) scorer.slot;
        }
    }

    private static void loadDataBlock() {
        dataBlock = new byte[23000];
        readResource("/d", dataBlock);
        loadShortNames();
    }

    private static void loadShortNames() {
        if (teamShortNames == null) teamShortNames = new String[92];
        for (int i = 0; i < 92; i++) teamShortNames[i] = new String(dataBlock, 92 + 14 * i + 3, 3);
    }

    private static void loadLongNames() {
        // Allocated only once, so its length is fixed by teamCount at the first call.
        if (longNames == null) longNames = new String[teamCount];
        for (int i = 0; i < teamCount; i++) {
            if (slotTeams[i] == -1) continue;
            int offset = 92 + 14 * slotTeams[i];
            short nameOffset = readShort(dataBlock, offset);
            offset += 2;
            byte nameLength = dataBlock[offset];
            longNames[i] = readString(nameOffset, nameLength);
        }
    }

    private static void loadTeamStrengths() {
        if (dataBlock == null) loadDataBlock();
        // The first 92 bytes of dataBlock hold one byte per 14-byte record, indexed by the same
        // record number.
        for (int i = 0; i < teamCount; i++) leagueTable[i][0] = dataBlock[slotTeams[i]];
    }

    /* ==================== DIFFICULTY ==================== */

    private static int teamStatBand(int statValue, int statIndex) {
        int result = 0;
        if (statIndex == 6) {
            // Stat 6 maps values 0-3, 4-6, 7-10 and 11+ to 0..3. Stat 7 gives value/5, and other
            // stats give 0.
            if (statValue < 7) result = statValue > 3 ? 1 : 0;
            else result = statValue > 10 ? 3 : 2;
        } else if (statIndex == 7) {
            result = statValue / 5;
        }
        return result;
    }

    /* ==================== TEAM SETUP ==================== */

    private static void resetLineup(int team) {
        int count = teamCellCounts[team];
        cellOrder[team] = new byte[count];
        cellIndex2[team] = new byte[count];
        // count must not exceed 127, since the byte counter wraps.
        for (byte id = 0; id < count; id++) {
            cellOrder[team][id] = id;
            cellIndex2[team][id] = id;
        }
        if (substitutionPairs == null) substitutionPairs = new byte[12];
        for (byte i = 0; i < 6; i++) substitutionPairs[i + team * 6] = (byte) -1;
        byte[] a = announcedSubsLeft;
        subsLeft[team] = (byte) 3;
        a[team] = (byte) 3;
    }

    private static void loadMatchTeam(int slotIdx, int dataIdx, int kit) {
        resetLineup(slotIdx);

        // Records are 14 bytes from offset 92: a name key at 0-2, a 3-char label at 3-5, packed
        // kit nibbles at 6-9, the tactic at 10 and shape bits at 11-13.
        int offset = 92 + 14 * dataIdx;
        short nameOffset = readShort(dataBlock, offset);
        offset += 2;
        byte nameLength = dataBlock[offset++];
        teamNames[slotIdx] = readString(nameOffset, nameLength);

        offset += 3;
        // Each of the four bytes at record offsets 6..9 packs two values; kit 0 takes the high
        // nibbles and any other kit the low ones.
        int b = dataBlock[offset++] & 0xFF;
        int mainKit0 = (b >> 4) & 0xF, altKit0 = b & 0xF;
        b = dataBlock[offset++] & 0xFF;
        int mainKit1 = (b >> 4) & 0xF, altKit1 = b & 0xF;
        b = dataBlock[offset++] & 0xFF;
        int mainKit2 = (b >> 4) & 0xF, altKit2 = b & 0xF;
        b = dataBlock[offset++] & 0xFF;
        int mainKit3 = (b >> 4) & 0xF, altKit3 = b & 0xF;

        if (slotIdx == 0) { formationIndex = dataBlock[offset++]; GameState.teamA.setTactic(formationIndex); }
        else { teamBFormation = dataBlock[offset++]; GameState.teamB.setTactic(teamBFormation); }

        if (kit == 0) {
            kitColors[slotIdx] = (byte) mainKit0;
            Kits.build(slotIdx, 19, mainKit0, mainKit1, mainKit2, 19, 19, false, sleeveLength == 1, mainKit3, 0);
        } else {
            kitColors[slotIdx] = (byte) altKit0;
            Kits.build(slotIdx, 19, altKit0, altKit1, altKit2, 19, 19, false, sleeveLength == 1, altKit3, 0);
        }

        loadSquad(slotIdx, dataIdx);

        byte[] t = matchTeamStats[slotIdx];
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
            b = squadRecords[base + 9] & 0xFF;
            byte pattern = (byte) ((b >> 2) & 0x3);
            byte backColor = (byte) (((b >> 6) & 0x3) + 12);
            byte frontColor = (byte) (((b >> 4) & 0x3) + 15);
            if (pattern == 2) frontColor = backColor;

            int effectIdx = 0;
            if ((squadRecords[base + 6] & 32) != 0) effectIdx = 5;
            else if ((squadRecords[base + 6] & 16) != 0) effectIdx = 4;
            else if ((squadRecords[base + 6] & 2) != 0) effectIdx = 3;
            else if ((squadRecords[base + 6] & 4) != 0) effectIdx = 2;
            else if (squadRecords[base + 0] == 0) effectIdx = 1;

            if (j == 0) Kits.build(2 + slotIdx, 6, 6, 6, 6, backColor, frontColor, pattern == 1, sleeveLength == 1, kit == 0 ? mainKit3 : altKit3, effectIdx);

            // Reuse an already built sprite with the same colours, effect and pattern
            boolean reuse = false;
            // Starts at 1, so entry 0 (the first card's style) is never matched, and a card
            // matching only that style builds its own sprite.
            for (int k = 1; k < spriteCount; k++) {
                if (styles[k][0] == frontColor && styles[k][1] == backColor && styles[k][2] == effectIdx && styles[k][3] == pattern) {
                    reuse = true;
                    // Byte 9 of the card is overwritten with a sprite index here and below, so it
                    // no longer holds colour bits; decoding the same cards a second time would
                    // misread it.
                    squadRecords[base + 9] = (byte) (6 + 22 * slotIdx + k);
                    break;
                }
            }

            if (!reuse) {
                styles[spriteCount][0] = frontColor;
                styles[spriteCount][1] = backColor;
                styles[spriteCount][2] = (byte) effectIdx;
                styles[spriteCount][3] = pattern;
                boolean altSleeves = sleeveLength == 1;
                if (kit == 0) Kits.build(6 + 22 * slotIdx + spriteCount, 19, mainKit0, mainKit1, mainKit2, backColor, frontColor, pattern == 1, altSleeves, mainKit3, effectIdx);
                else Kits.build(6 + 22 * slotIdx + spriteCount, 19, altKit0, altKit1, altKit2, backColor, frontColor, pattern == 1, altSleeves, altKit3, effectIdx);
                squadRecords[base + 9] = (byte) (6 + 22 * slotIdx + spriteCount);
                spriteCount++;
            }
        }
    }

    private static String readPlayerName(int group, int item) {
        int pos = 1380 + (group * 16 + item) * 7;
        short nameOffset = readShort(dataBlock, pos);
        pos += 2;
        byte packed = dataBlock[pos];
        return readString(nameOffset, (packed & 0xFF) >> 4);
    }

    private static int findPlaymaker(int group) {
        // Returns the highest item from 10 down whose byte 4 low nibble is 4, or 8 when none is.
        for (int item = 10; item >= 0; item--) {
            int pos = 1380 + (group * 16 + item) * 7;
            pos += 2;
            if ((byte) (dataBlock[pos + 2] & 0xF) == 4) return item;
        }
        return 8;
    }
    public static int menuItemH;
    private static int userSlot;
    private static int fixtureCount;
    private static boolean swapMode;

    // Each slot record is 7 bytes starting at offset 1380; its name text lives at offset 11684.
    private static void loadSquad(int block, int section) {
        for (int slot = 0; slot < 16; ++slot) {
            // A block holds 16 records of 13 bytes, 208 in all; block 1 slot 2 starts at 234.
            int base = block * 208 + slot * 13;
            // Section 2 slot 3 reads from 1380 + 7 * 35 = 1625.
            int pos = 1380 + 7 * (section * 16 + slot);
            short nameIndex = readShort(dataBlock, pos);
            pos += 2;
            int packed = dataBlock[pos] & 255;
            // The high nibble is the name length, 0 to 15; the low nibble goes to byte 7 below.
            int nameLength = packed >> 4;
            pos += 1;
            squadPlayerNames[block][slot] = readString(nameIndex, nameLength);
            byte firstByte = dataBlock[pos];
            // The 2-bit fields are stored inverted: with firstByte 0xE4, bytes 2, 3, 1 and 0 get
            // 0, 1, 2 and 3. The mask after each shift also drops the sign bits of a negative
            // byte.
            squadRecords[base + 2] = (byte) (3 - (firstByte >> 6 & 3));
            squadRecords[base + 3] = (byte) (3 - (firstByte >> 4 & 3));
            squadRecords[base + 1] = (byte) (3 - (firstByte >> 2 & 3));
            squadRecords[base + 0] = (byte) (3 - (firstByte & 3));
            pos += 1;
            byte secondByte = dataBlock[pos];
            squadRecords[base + 12] = (byte) (secondByte & 15);
            squadRecords[base + 10] = (byte) (3 - (secondByte >> 6 & 3));
            squadRecords[base + 11] = (byte) (3 - (secondByte >> 4 & 3));
            squadRecords[base + 7] = (byte) (packed & 15);
            pos += 1;
            squadRecords[base + 9] = dataBlock[pos];
            // Byte 4 is rolled only on screens 103, 104 and 110 and keeps its previous value on
            // other screens.
            boolean isGameMode = screenId == 103 || screenId == 110 || screenId == 104;
            if (isGameMode) {
                rollPlayerForm(block, slot);
            }
            squadRecords[base + 5] = (byte) (secondByte & 15);
            pos += 1;
            squadRecords[base + 6] = dataBlock[pos];
            squadRecords[base + 8] = (byte) slot;
        }
    }

    private static void rollPlayerForm(int block, int slot) {
        int base = block * 208 + slot * 13;
        // Rolls up to 50 give 1, rolls from 51 to 70 give 0 and higher rolls give 2.
        int roll = randomRange(1, 100);
        if (roll <= 50) {
            squadRecords[base + 4] = 1;
        } else if (roll <= 70) {
            squadRecords[base + 4] = 0;
        } else {
            squadRecords[base + 4] = 2;
        }
    }

    /**
     * Reads the resource until it ends or the buffer is full and returns the bytes read, or -1
     * when anything fails, including a missing resource.
     */
    public static int readResource(String path, byte[] buffer) {
        int result = -1;
        InputStream in = null;

        try {
            in = GameCanvas.class.getResourceAsStream(path);
            result = 0;
            for (int n; result < buffer.length && (n = in.read(buffer, result, buffer.length - result)) > 0; result += n) {
            }
            in.close();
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

        return new String(chars, 0, i);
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

                playingTrack = track;
                int volume = 1;
                if (playingTrack == 11 && GameState.musicMode != 0) {
                    volume = 255;
                } else if (playingTrack == 9) {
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
        playingTrack = -1;
        SoundEngine.requestStop();
    }

    public static void clearMidiTrack() {
        playingTrack = -1;
    }

    public static int selectByMode(int value0, int value1, int value2) {
        // 0 picks the first argument, 1 the second, and any other value the third.
        return difficultySetting == 0 ? value0 : (difficultySetting == 1 ? value1 : value2);
    }

    // Plays a match between two entries; returns 3 when cellA wins, 2 on a draw and 1 when cellB wins.
    private static byte playFixture(int cellA, int cellB) {
        if (cellA == userSlot || cellB == userSlot) {
            // Each match fills four bytes of roundFixtures: both entries, then the goals of the
            // first and of the second, so fixtureCount must stay below 16.
            roundFixtures[fixtureCount * 4] = (byte) cellA;
            roundFixtures[fixtureCount * 4 + 1] = (byte) cellB;
            int goalDiffA = readShort(leagueTable[cellA], 5);
            if (cellA == userSlot) {
                roundFixtures[fixtureCount * 4 + 2] = (byte) GameState.teamA.score;
                roundFixtures[fixtureCount * 4 + 3] = (byte) GameState.teamB.score;
                goalDiffA += GameState.teamA.score - GameState.teamB.score;
            } else {
                roundFixtures[fixtureCount * 4 + 3] = (byte) GameState.teamA.score;
                roundFixtures[fixtureCount * 4 + 2] = (byte) GameState.teamB.score;
                goalDiffA += GameState.teamB.score - GameState.teamA.score;
            }

            // The running difference is kept with its high byte in byte 5 and its low byte in byte
            // 6; for example -3 is stored as 0xFF then 0xFD.
            leagueTable[cellA][5] = (byte) ((goalDiffA & '\uff00') >> 8);
            leagueTable[cellA][6] = (byte) (goalDiffA & 255);
            leagueTable[cellA][7] += cellA == userSlot ? teamAGoalTally : teamBGoalTally;
            int goalDiffB = readShort(leagueTable[cellB], 5);
            if (cellA == userSlot) {
                goalDiffB += GameState.teamB.score - GameState.teamA.score;
            } else {
                goalDiffB += GameState.teamA.score - GameState.teamB.score;
            }

            leagueTable[cellB][5] = (byte) ((goalDiffB & '\uff00') >> 8);
            leagueTable[cellB][6] = (byte) (goalDiffB & 255);
            leagueTable[cellB][7] += cellA == userSlot ? teamBGoalTally : teamAGoalTally;
            ++fixtureCount;
            // In competition 2 from round 3 on with isSecondLeg, the winner comes from the sign of
            // cellA's total difference, not from this match.
            if (competitionId == 2 && competitionRound >= 3 && isSecondLeg) {
                return (byte) (readShort(leagueTable[cellA], 5) >= 0 ? 3 : 1);
            }
            // The player's match takes its result from lastResult. 4 - lastResult swaps 3 and 1
            // and keeps 2, giving the same outcome seen from cellA when the player is cellB.
            return (byte) (cellA == userSlot ? lastResult : 4 - lastResult);
        } else {
            int[] strengths = new int[]{leagueTable[cellA][0], leagueTable[cellB][0]};
            int avg = (strengths[0] + strengths[1]) / 2;
            int stronger = strengths[0] >= strengths[1] ? 0 : 1;
            // The stronger side scores diff plus a random -2 to 2, floored at 0, and the weaker
            // one scores 0 to 2. With strengths 60 and 30 the average is 45, diff is 5 and the
            // stronger side scores 3 to 7.
            int diff = (strengths[stronger] - avg) / 3;
            if (diff == 0) {
                diff = 1;
            }

            int strongGoals = diff + randomRange(-2, 2);
            if (strongGoals < 0) {
                strongGoals = 0;
            }

            int weakGoals = randomRange(0, 2);
            // From round 3 on, a level score gives the stronger side one extra goal, so knockout
            // matches never end level.
            if (competitionRound > 2 && weakGoals == strongGoals) {
                strongGoals += 1;
            }

            int goalDiffA = readShort(leagueTable[cellA], 5);
            if (stronger == 0) {
                goalDiffA += strongGoals - weakGoals;
            } else {
                goalDiffA += weakGoals - strongGoals;
            }

            leagueTable[cellA][5] = (byte) ((goalDiffA & '\uff00') >> 8);
            leagueTable[cellA][6] = (byte) (goalDiffA & 255);
            leagueTable[cellA][7] += stronger == 0 ? strongGoals : weakGoals;
            int goalDiffB = readShort(leagueTable[cellB], 5);
            if (stronger == 0) {
                goalDiffB += weakGoals - strongGoals;
            } else {
                goalDiffB += strongGoals - weakGoals;
            }

            leagueTable[cellB][5] = (byte) ((goalDiffB & '\uff00') >> 8);
            leagueTable[cellB][6] = (byte) (goalDiffB & 255);
            leagueTable[cellB][7] += stronger == 0 ? weakGoals : strongGoals;
            // This reads the score bytes of the current slot before they are overwritten below;
            // userIsHome inverts it, and it only settles a zero difference in the competition 2
            // branch.
            boolean parity = roundFixtures[fixtureCount * 4 + 2] + roundFixtures[fixtureCount * 4 + 3] > (byte) strongGoals + (byte) weakGoals;
            if (userIsHome) {
                parity = !parity;
            }

            roundFixtures[fixtureCount * 4] = (byte) cellA;
            roundFixtures[fixtureCount * 4 + 1] = (byte) cellB;
            if (stronger == 0) {
                roundFixtures[fixtureCount * 4 + 2] = (byte) strongGoals;
                roundFixtures[fixtureCount * 4 + 3] = (byte) weakGoals;
            } else {
                roundFixtures[fixtureCount * 4 + 2] = (byte) weakGoals;
                roundFixtures[fixtureCount * 4 + 3] = (byte) strongGoals;
            }

            ++fixtureCount;
            int returnVal;
            if (competitionId == 2 && competitionRound >= 3 && isSecondLeg) {
                returnVal = (byte) (readShort(leagueTable[cellA], 5) > 0 || readShort(leagueTable[cellA], 5) == 0 && parity ? 3 : 1);
            } else if (strongGoals > weakGoals) {
                returnVal = (byte) (stronger == 0 ? 3 : 1);
            } else if (strongGoals == weakGoals) {
                returnVal = 2;
            } else {
                returnVal = (byte) (stronger == 0 ? 1 : 3);
            }

            return (byte) returnVal;
        }
    }

    // Groups of four for the first three rounds, knockout pairs after that.
    private static void playCupRound() {
        fixtureCount = 0;

        for (int i = 0; i < 64; ++i) {
            roundFixtures[i] = -1;
        }

        if (competitionRound < 3) {
            for (int j = 0; j < teamCount / 4; ++j) {
                byte result = playFixture(j * 4, j * 4 + competitionRound + 1);
                // Results 3, 2 and 1 bump byte 2, 3 or 4 for the first side and byte 4, 3 or 2 for
                // the second, so bytes 2 to 4 count wins, draws and losses from each side's own
                // view.
                ++leagueTable[j * 4][5 - result];
                ++leagueTable[j * 4 + competitionRound + 1][1 + result];
                if (result == 3) {
                    leagueTable[j * 4][1] += 3;
                } else if (result == 2) {
                    ++leagueTable[j * 4][1];
                    ++leagueTable[j * 4 + competitionRound + 1][1];
                } else {
                    leagueTable[j * 4 + competitionRound + 1][1] += 3;
                }

                // Over rounds 0, 1 and 2 a group's two pairings are (0,1)(2,3), then (0,2)(1,3),
                // then (0,3)(1,2), so each of the four meets every other exactly once.
                byte result2 = playFixture(j * 4 + (4 - competitionRound) / 2, j * 4 + 3 - competitionRound / 2);
                ++leagueTable[j * 4 + (4 - competitionRound) / 2][5 - result2];
                ++leagueTable[j * 4 + 3 - competitionRound / 2][1 + result2];
                if (result2 == 3) {
                    leagueTable[j * 4 + (4 - competitionRound) / 2][1] += 3;
                } else if (result2 == 2) {
                    ++leagueTable[j * 4 + (4 - competitionRound) / 2][1];
                    ++leagueTable[j * 4 + 3 - competitionRound / 2][1];
                } else {
                    leagueTable[j * 4 + 3 - competitionRound / 2][1] += 3;
                }
            }

            if (competitionRound == 2 && competitionId != 2 || competitionRound == 0 && competitionId == 2 && isSecondLeg) {
                for (int i = 0; i < teamCount / 4; ++i) {
                    byte[] points = new byte[4];
                    short[] diffs = new short[4];

                    for (int j = 0; j < 4; ++j) {
                        points[j] = leagueTable[i * 4 + j][1];
                        diffs[j] = readShort(leagueTable[i * 4 + j], 5);
                    }

                    byte[] order = new byte[]{0, 1, 2, 3};

                    // Sort the group by points, then by goal difference
                    int k;
                    for (k = 0; k < 4; ++k) {
                        for (int next = k + 1; next < 4; ++next) {
                            // Sorts in descending order by points, with ties broken by difference.
                            // The three arrays are swapped together so that order still maps each
                            // rank to its position in the group.
                            if (points[k] < points[next] || points[k] == points[next] && diffs[k] < diffs[next]) {
                                byte tmp = points[k];
                                points[k] = points[next];
                                points[next] = tmp;
                                byte tmpOrder = order[k];
                                order[k] = order[next];
                                order[next] = tmpOrder;
                                short tmpValue = diffs[k];
                                diffs[k] = diffs[next];
                                diffs[next] = tmpValue;
                            }
                        }
                    }

                    // If the player's entry is level on both points and difference with second
                    // place, it is moved up to second so the tie goes its way. userEliminated is then set
                    // when it is outside the top two.
                    if (i * 4 <= userSlot && userSlot <= i * 4 + 3) {
                        if (order[3] + i * 4 == userSlot) {
                            if (points[3] == points[1] && diffs[3] == diffs[1]) {
                                byte tmp = order[3];
                                order[3] = order[1];
                                order[1] = tmp;
                            }
                        } else if (order[2] + i * 4 == userSlot && points[2] == points[1] && diffs[2] == diffs[1]) {
                            byte tmp = order[2];
                            order[2] = order[1];
                            order[1] = tmp;
                        }

                        if (order[0] + i * 4 != userSlot && order[1] + i * 4 != userSlot) {
                            userEliminated = true;
                        } else {
                            userEliminated = false;
                        }
                    }

                    // The two 16-byte halves of bracketSlots alternate with groupVariant. Group i
                    // puts its winner at 2i and its runner-up at 2i+1.
                    bracketSlots[groupVariant % 2 * 16 + i * 2] = (byte) (order[0] + i * 4);
                    bracketSlots[groupVariant % 2 * 16 + i * 2 + 1] = (byte) (order[1] + i * 4);
                }

                // With teamCount 32 this swaps slots 1 and 8, 3 and 10, 5 and 12, and 7 and 14 of
                // the current half.
                for (int i = 0; i < teamCount / 8; ++i) {
                    byte tmp = bracketSlots[groupVariant % 2 * 16 + i * 2 + 1];
                    bracketSlots[groupVariant % 2 * 16 + i * 2 + 1] = bracketSlots[groupVariant % 2 * 16 + i * 2 + teamCount / 4];
                    bracketSlots[groupVariant % 2 * 16 + i * 2 + teamCount / 4] = tmp;
                }
            }
        } else if (competitionRound < 7) {
            // Stays true unless matchSlots[0] wins a match this round.
            userEliminated = true;

            // Round 3 plays 8 matches, round 4 plays 4, round 5 plays 2 and round 6 plays one.
            // Winners go to the next round's region at knockoutRoundStart[competitionRound - 2], and rounds 7 and
            // above change nothing.
            for (int k = 0; k < intPow(2, 6 - competitionRound); ++k) {
                if (playFixture(bracketSlots[knockoutRoundStart[competitionRound - 3] + k * 2], bracketSlots[knockoutRoundStart[competitionRound - 3] + k * 2 + 1]) == 3) {
                    bracketSlots[knockoutRoundStart[competitionRound - 2] + k] = bracketSlots[knockoutRoundStart[competitionRound - 3] + k * 2];
                    if (bracketSlots[knockoutRoundStart[competitionRound - 3] + k * 2] == matchSlots[0]) {
                        userEliminated = false;
                    }
                } else {
                    bracketSlots[knockoutRoundStart[competitionRound - 2] + k] = bracketSlots[knockoutRoundStart[competitionRound - 3] + k * 2 + 1];
                    if (bracketSlots[knockoutRoundStart[competitionRound - 3] + k * 2 + 1] == matchSlots[0]) {
                        userEliminated = false;
                    }
                }
            }
        }
    }

    /**
     * Records the same schedule as playCupRound without playing it, and stores the opponent of
     * matchSlots[0] in matchSlots[1]. userIsHome is isSecondLeg when the player is listed
     * second and its inverse when listed first.
     */
    private static void listCupFixtures() {
        fixtureCount = 0;

        for (int i = 0; i < 64; ++i) {
            roundFixtures[i] = -1;
        }

        if (competitionRound < 3) {
            for (int j = 0; j < teamCount >> 2; ++j) {
                roundFixtures[fixtureCount * 4] = (byte) (j * 4);
                roundFixtures[fixtureCount * 4 + 1] = (byte) (j * 4 + competitionRound + 1);
                ++fixtureCount;
                roundFixtures[fixtureCount * 4] = (byte) (j * 4 + (4 - competitionRound) / 2);
                roundFixtures[fixtureCount * 4 + 1] = (byte) (j * 4 + 3 - competitionRound / 2);
                ++fixtureCount;
            }

            for (int j = 0; j < teamCount >> 1; ++j) {
                if (roundFixtures[j << 2] == matchSlots[0]) {
                    matchSlots[1] = roundFixtures[(j << 2) + 1];
                    userIsHome = !isSecondLeg;
                    break;
                }

                if (roundFixtures[(j << 2) + 1] == matchSlots[0]) {
                    matchSlots[1] = roundFixtures[j << 2];
                    userIsHome = isSecondLeg;
                    break;
                }
            }
        } else if (competitionRound < 7) {
            for (int k = 0; k < intPow(2, 6 - competitionRound); ++k) {
                roundFixtures[fixtureCount * 4] = bracketSlots[knockoutRoundStart[competitionRound - 3] + k * 2];
                roundFixtures[fixtureCount * 4 + 1] = bracketSlots[knockoutRoundStart[competitionRound - 3] + k * 2 + 1];
                if (roundFixtures[fixtureCount * 4] == matchSlots[0]) {
                    matchSlots[1] = roundFixtures[fixtureCount * 4 + 1];
                    userIsHome = !isSecondLeg;
                } else if (roundFixtures[fixtureCount * 4 + 1] == matchSlots[0]) {
                    matchSlots[1] = roundFixtures[fixtureCount * 4];
                    userIsHome = isSecondLeg;
                }

                ++fixtureCount;
            }
        }
    }

    /**
     * Returns base to the power exponent by repeated multiplication. An exponent of 0 or less gives 1;
     * intPow(2, 3) is 8.
     */
    private static int intPow(int base, int exponent) {
        int result = 1;

        for (int i = 0; i < exponent; ++i) {
            result *= base;
        }

        return result;
    }

    private static void resetCup() {
        // Restarts from the first group round. Every stats row is zeroed, and -1 marks each
        // bracket slot as empty.
        competitionRound = 0;

        for (int i = 0; i < leagueTable.length; ++i) {
            for (int j = 0; j < 8; ++j) {
                leagueTable[i][j] = 0;
            }
        }

        for (int i = 0; i < bracketSlots.length; ++i) {
            bracketSlots[i] = -1;
        }
    }

    private static void swapSlots(byte slotA, byte slotB) {
        byte prev = slotTeams[slotB];

        // In swap mode, positions slotA and slotB exchange entries and userSlot follows the
        // player's entry. Nothing happens if both are -1.
        if (firstPickSet) {
            if (slotTeams[slotB] == -1 && slotTeams[slotA] == -1) {
                return;
            }

            slotTeams[slotB] = slotTeams[slotA];
            slotTeams[slotA] = prev;
            if (slotTeams[slotA] != -1) {
                leagueTable[slotA][0] = dataBlock[slotTeams[slotA]];
            }

            if (userSlot == slotA || userSlot == slotB) {
                userSlot = userSlot == slotA ? slotB : slotA;
            }
        } else {
            for (int i = 0; i < teamCount; ++i) {
                if (slotTeams[i] == slotA) {
                    slotTeams[i] = -1;
                    prev = 0;
                    if (i == userSlot) {
                        userSlot = slotB;
                    }

                    if (slotTeams[slotB] != -1) {
                        --filledSlots;
                    }
                }
            }

            slotTeams[slotB] = slotA;
            if (filledSlots == 0) {
                userSlot = slotB;
            }

            if (prev == -1) {
                ++filledSlots;
            }
        }

        // Byte 0 of a stats row is the entry's strength, read from dataBlock at the entry id.
        if (slotTeams[slotB] != -1) {
            leagueTable[slotB][0] = dataBlock[slotTeams[slotB]];
        }

        highlightIndex = -1;
    }

    private static void fillSlots(boolean custom, int count) {
        // The 32-entry default fills positions in id order outside a quick cup and from quickCupTeams in
        // one. In both cases userSlot and matchSlots[0] become the position of the entry
        // under the cursor.
        if (!custom && count == 32 && !isQuickCup) {
            for (int i = 0; i < 32; ++i) {
                slotTeams[i] = (byte) i;
            }

            userSlot = matchSlots[0] = teamPickerGrid[cursorRow][cursorCol];
        } else if (!custom && count == 32 && isQuickCup) {
            for (int i = 0; i < count; ++i) {
                slotTeams[i] = (byte) quickCupTeams[i];
            }

            for (int i = 0; i < slotTeams.length; ++i) {
                if (slotTeams[i] == teamPickerGrid[cursorRow][cursorCol]) {
                    userSlot = matchSlots[0] = i;
                }
            }
        } else {
            for (int i = 0; i < count; ++i) {
                if (slotTeams[i] == -1) {
                    int available = 0;

                    // Counts usable entries in columns startCol to colLimit over all four rows.
                    for (int column = startCol; column <= colLimit; ++column) {
                        for (int row = 0; row < 4; ++row) {
                            if (teamPickerGrid[row][column] != -1 && !isFlagSet(teamPickerGrid[row][column])) {
                                ++available;
                            }
                        }
                    }

                    // Start at a random entry and step forward until one is found that is not placed yet
                    int slot = randomRange(0, available - 1);
                    byte candidate = teamPickerGrid[slot / (colLimit - startCol + 1)][startCol + slot % (colLimit - startCol + 1)];

                    // Candidates that are -1, excluded or already placed are skipped by stepping
                    // slot through the grid row by row with wraparound. There must be at least as
                    // many usable entries as empty positions, or this loop does not end.
                    while (true) {
                        boolean used = false;
                        int j = 0;

                        while (j < count) {
                            if (slotTeams[j] != candidate && candidate != -1 && !isFlagSet(candidate)) {
                                ++j;
                                continue;
                            }

                            ++slot;
                            slot %= (colLimit - startCol + 1) << 2;
                            candidate = teamPickerGrid[slot / (colLimit - startCol + 1)][startCol + slot % (colLimit - startCol + 1)];
                            used = true;
                            break;
                        }

                        if (!used) {
                            slotTeams[i] = candidate;
                            if (filledSlots == 0) {
                                userSlot = randomRange(0, count - 1);
                            }
                            break;
                        }
                    }
                }
            }
        }

        // Runs once slotTeams is final; filledSlots is reset to teamCount only afterwards.
        loadTeamStrengths();
        loadLongNames();
        filledSlots = teamCount;
    }

    /**
     * Zeroes every counter array in place and keeps the arrays themselves.
     */
    private static void clearStats() {
        for (int i = 0; i < squadGoals.length; ++i) {
            squadGoals[i] = 0;
        }

        for (int i = 0; i < squadAssists.length; ++i) {
            squadAssists[i] = 0;
        }

        for (int i = 0; i < squadRatings.length; ++i) {
            squadRatings[i] = 0;
        }

        for (int i = 0; i < rivalForm.length; ++i) {
            rivalForm[i] = 0;
        }
    }
    static public byte[][] this_board;
    private static short[] ENCRYPT_PATTERNS;
    static public byte byte_flag;
    static public int player;
    static public int boardState2;
    static public int SCREEN_1;
    static public int _index_1;
    static public short[] bracketOffsets;
    static private short[][][] globalTable;
    static private int fruitCount;
    static private int SCREEN_4;
    static private int SCREEN_CURSOR2;
    static private int fieldSize;
    static private int viewMode;
    static private int Previous_SCREEN;
    static private boolean preselect;
    public static RecordStore saveStore;
    private static byte[][] pairingTable;
    private static byte[] standingsOrder;

    // Builds the three ranking lists (score, value and id packed per entry) and sorts each in descending order.
    private static void buildPlayerRankings() {
        int shownSlots = 0, groupStride = 0, _pattern_D1;
        if (competitionId <= 2) shownSlots = teamCount;
        else shownSlots = (teamCount >> 1);
        if (competitionId <= 2) groupStride = 0;
        else groupStride = (teamCount >> 1);
        int userPos = userSlot;
        // groupStride is zero when competitionId is at most 2, so userPos stays userSlot
        // and the group counts as shown. Otherwise the cursor is split into a group and a slot
        // within that group.
        if (groupStride != 0) {
            userPos = userSlot % groupStride;
            if (menuIndex != (userSlot / groupStride)) _pattern_D1 = 0;
            else _pattern_D1 = 1;
        } else _pattern_D1 = 1;
        // When the player's group is shown, table 0 holds two rows per slot minus the player's
        // slot, plus 16 rows from squadGoals. For example, teamCount 16 at competitionId 1 gives
        // 30 + 16 = 46 rows.
        int goalRows = (shownSlots << 1) + (_pattern_D1 == 1 ? 7 * 2 : 0);
        // Table 1 follows the same rule with one row per slot plus 16 from squadAssists. Table 2 has
        // 10 ranked rows plus 11 from squadRatings.
        int assistRows = shownSlots + (_pattern_D1 == 1 ? 15 : 0);
        int ratingRows = 10 + (_pattern_D1 == 1 ? 11 : 0);
        int table;
        globalTable = new short[3][][];
        globalTable[0] = new short[goalRows][2];
        globalTable[1] = new short[assistRows][2];
        globalTable[2] = new short[ratingRows][2];
        for (int i = 0; i < (goalRows); i++) {
            if (((i >> 1) < userPos) || _pattern_D1 == 0) {
                if ((i % 2) == 0) {
                    // A slot value of 11 gives 11/3 + 11%3 = 5 on the even row and 11/3 = 3 on the
                    // odd row.
                    globalTable[0][i][0] = (short) ((leagueTable[menuIndex * groupStride +
                            (i >> 1)][7] / 3 + leagueTable[menuIndex * groupStride + (i >> 1)][7] % 3));
                    globalTable[0][i][1] = 10;
                } else {
                    globalTable[0][i][0] = (short) ((leagueTable[menuIndex * groupStride +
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
            if (((i >> 1) >= userPos) && i < ((shownSlots << 1) - 2)) {
                if ((i % 2) == 0) {
                    globalTable[0][i][0] = (short) ((leagueTable[menuIndex * groupStride +
                            ((i + 2) >> 1)][7] / 3 + ((leagueTable[menuIndex * groupStride + ((i + 2) >> 1)][7] % 3))));
                    globalTable[0][i][1] = 10;
                } else {
                    globalTable[0][i][0] = (short) ((leagueTable[menuIndex * groupStride +
                            ((i + 2) >> 1)][7] / 3));
                    globalTable[0][i][1] = 9;
                }
                globalTable[0][i][1] |= ((i + 2) >> 1) << 8;
            } else if (i >= ((shownSlots << 1) - 2)) {
                globalTable[0][i][1] = (short) (i - ((shownSlots << 1) - 2));
                globalTable[0][i][1] |= userPos << 8;
                globalTable[0][i][0] = squadGoals[i - (shownSlots << 1) + 2];
            }
        }
        for (byte i = 0; i < assistRows; i++) {
            if (i >= userPos && _pattern_D1 == 1) {
                if (i >= userPos && i < (shownSlots - 1)) {
                    globalTable[1][i][1] = (short) findPlaymaker(i + 1);
                    globalTable[1][i][1] |= (i + 1) << 8;
                    // Reads table 0 before it is sorted, where from the player's slot on row
                    // i << 1 already holds slot i + 1's even row. Its score is halved and rounded
                    // up, so 5 becomes 3.
                    globalTable[1][i][0] = (short) ((globalTable[0][i << 1][0] / 2 + globalTable[0][i << 1][0] % 2));
                } else if (i >= (shownSlots - 1)) {
                    globalTable[1][i][1] = (short) (i - (shownSlots - 1));
                    globalTable[1][i][1] |= userPos << 8;
                    globalTable[1][i][0] = squadAssists[i - (shownSlots - 1)];
                }
            } else {
                globalTable[1][i][1] = (short) findPlaymaker(i);
                globalTable[1][i][1] |= i << 8;
                globalTable[1][i][0] = (short) (globalTable[0][i << 1][0] / 2 + globalTable[0][i << 1][0] % 2);
            }
        }
        // Tables 0 and 1 are sorted on the first two passes, so when pass 2 fills table 2 it
        // copies ids from tables that are already ranked and takes their top entries.
        for (table = 0; table < 3; table++) {
            if (table == 2) {
                _pattern_D1 = 0;
                for (byte i = 0; i < ratingRows; i++) {
                    if (i < 10) {
                        globalTable[2][i][0] = (short) (rivalForm[i] + 800);
                        if (i == 5) {
                            _pattern_D1 = 0;
                        }
                        // Skips every entry tagged with userPos in its high byte, so the player's
                        // own rows are never copied. The cursor restarts at 5, where the source
                        // switches from table 0 to table 1.
                        while ((((globalTable[(i >= 5 ? 1 : 0)][_pattern_D1][1] & 0xFF00) >> 8) == userPos)) {
                            ++_pattern_D1;
                        }
                        globalTable[2][i][1] = globalTable[(i >= 5 ? 1 : 0)][_pattern_D1][1];
                        ++_pattern_D1;
                    } else {
                        globalTable[2][i][1] = (short) (i - 10);
                        globalTable[2][i][1] |= userPos << 8;
                        globalTable[2][i][0] = squadRatings[i - 10];
                    }
                }
            }
            for (int i = 0; i < globalTable[table].length; i++) {
                for (int j = i + 1; j < globalTable[table].length; j++) {
                    // Exchange sort into descending score. Whole rows are swapped, so the packed
                    // id in column 1 stays with its score.
                    if (globalTable[table][i][0] < globalTable[table][j][0]) {
                        short tmp[];
                        tmp = globalTable[table][i];
                        globalTable[table][i] = globalTable[table][j];
                        globalTable[table][j] = tmp;
                    }
                }
            }
        }
    }

    private static void drawPlayerRankings() {
        int arrowType;
        int hundredths;
        int rowY = 0;
        int shownSlots = competitionId <= 2 ? teamCount : (teamCount >> 1);
        int groupStride = competitionId <= 2 ? 0 : (teamCount >> 1);
        drawPanel(17, 41, 210, 218);

        GameObject.hud.sprite.drawFrame(graphics, 0x36, 0, 0, 0x1F, 0, 0);

        if (highlightSlot > 0 && highlightSlot < 6)
            arrowType = 11;
        else if (highlightSlot <= 0)
            arrowType = 6;
        else
            arrowType = 5;
        drawActiveArrows(120, 156, 85, arrowType);

        String headings[] = {
                getString(238),
                getString(240),
                getString(244 + SCREEN_4 - 1),
        };
        hintKey = 299;
        for (int i = 0; i < 3; i++) {
            drawText(graphics, headings[i], 95 + i * 49, 37, Graphics.HCENTER, Graphics.VCENTER, 0);
        }
        for (int i = 0; i < 8; i++) {
            rowY = 80 + i * 21;
            // SCREEN_4 picks table 0 to 2. Eight rows are read from highlightSlot, so highlightSlot + 8
            // must not exceed that table's length.
            int rowSlot = ((globalTable[SCREEN_4 - 1][i + highlightSlot][1] & 0xFF00) >> 8);

            // The player's row blinks: its icon and label are drawn only for the first 5 of every
            // 10 values of screenFrames.
            if (menuIndex * shownSlots + rowSlot != userSlot || screenFrames % 10 < 5) {
                drawTeamFlag(graphics, slotTeams[menuIndex * groupStride + rowSlot],
                        30, 75 + i * 21);
                drawText(graphics, teamShortNames[slotTeams[menuIndex *
                        groupStride + rowSlot]], 56, 78 + i * 21, 2, 1, 0);
            }
            drawText(graphics, "" + (i + 1 + highlightSlot), 85, rowY - 2, 2, 2, 0);

            byte team = slotTeams[menuIndex * groupStride + rowSlot];
            int playerIdx = (globalTable[SCREEN_4 - 1][i + highlightSlot][1] & 0xFF);
            drawText(graphics, "" + readPlayerName(team, playerIdx), 142, rowY - 2, 2, 2, 0);

            String valueText = String.valueOf(globalTable[SCREEN_4 - 1][i + highlightSlot][0]);
            // Table 2 values are hundredths, so 805 shows as "8.05" and 850 as "8.50". A zero is
            // padded when the remainder is below 10.
            if (SCREEN_4 == 0x03) {
                hundredths = (globalTable[SCREEN_4 - 1][i + highlightSlot][0] % 100);
                valueText = String.valueOf(new StringBuffer().append((globalTable[SCREEN_4 - 1][i + highlightSlot][0] / 100)).append(".").append(hundredths / 10 == 0 ? "0" : "").append(hundredths));
            }
            drawText(graphics, valueText, 204, rowY - 2, 2, 2, 0);

        }
    }

    private static void drawSortedEntries() {
        // Four rows for competitionMode 1, otherwise half of teamCount. The same size is the stride
        // between groups in leagueTable.
        int size = ((competitionMode == 1) ? 4 : (teamCount >> 1));
        byte[] order = new byte[size];
        for (int i = 0; i < size; i++) {
            order[i] = (byte) i;
        }
        byte[] key = new byte[size];
        short[] score = new short[size];

        for (int i = 0; i < size; i++) {
            key[i] = leagueTable[menuIndex * size + i][1];
            score[i] = readShort(leagueTable[menuIndex * size + i], 5);
        }
        // Ranks by column 1 descending, with ties broken by the short read at offset 5, also
        // descending. order tracks the original rows, so leagueTable itself is not moved.
        for (int i = 0; i < size; i++) {
            for (int j = i + 1; j < size; j++) {
                if (key[i] < key[j] || (key[i] == key[j] && score[i] < score[j])) {
                    byte tb = key[i];
                    key[i] = key[j];
                    key[j] = tb;

                    byte to = order[i];
                    order[i] = order[j];
                    order[j] = to;

                    short ts = score[i];
                    score[i] = score[j];
                    score[j] = ts;
                }
            }
        }

        int rowY;
        int idx;
        int w = 230, h;
        h = ((size == 4) ? 118 : 170);
        int yText = (size == 4) ? 79 : 44;
        int yRec = (size == 4) ? 96 : 61;
        graphics.setClip(0, 0, 240, 320);
        drawPanel(5, yRec, w, h);

        graphics.setColor(0x1C2BE3);
        graphics.fillRect(5, yText, 230, 18);
        if (competitionRound > 0) hintKey = 299;
        idx = GameObject.hud.sprite.frameCount(16);

        GameObject.hud.sprite.drawFrame(graphics, 16, stateFrame % idx, 4, 196, 0, 0);
        GameObject.hud.sprite.drawFrame(graphics, 13, 0, 58, 198, 0, 0);
        // 65 + menuIndex gives the group letter, so group 0 shows 'A'.
        drawText(graphics, new StringBuffer().append(getString((competitionId > 2) ? 29 : 203)).append(" ").append((char) (65 + menuIndex)).toString(), 120, (size == 4) ? 84 : 51, 2, 2, 0);
        drawArrows(120, (size == 4) ? 83 : 48, 57, 1, 1);

        graphics.setColor(0);
        for (int col = 0; col < 6; col++) {
            drawText(graphics, getString(197 + col), 98 + col * 24, 69 + ((size == 4) ? 32 : 0), 2, 2, 0);
        }
        // On entering this view, scrolls to the player's row, then clamps so four rows still fit.
        // With size 8, highlightSlot is at most 4.
        if (competitionMode == 2 && screenFrames == 1) {
            for (int rank = 0; rank < size; rank++) {
                if (userSlot == menuIndex * size + order[rank]) {
                    highlightSlot = rank;
                    break;
                }
            }
            if (highlightSlot > size - 4) highlightSlot = size - 4;
        }
        for (int i = 0; i < 4; i++) {
            rowY = 88 + i * 21 + 3 + ((size == 4) ? 32 : 21);

            int entry = menuIndex * size + order[i + highlightSlot];
            if (entry != userSlot || screenFrames % 10 < 5) {
                drawTeamFlag(graphics, slotTeams[entry], 21, rowY - 4);
            }
            if (!(competitionRound > 14 && competitionId > 4)) {
                entry = menuIndex * size + order[i + highlightSlot];
                if (entry != userSlot || screenFrames % 10 < 5) {
                    drawTeamFlag(graphics, slotTeams[entry], 21, rowY - 4);
                    drawText(graphics, teamShortNames[slotTeams[entry]], 47, rowY - 2, 2, 1, 0);
                }
            }
            drawText(graphics, "" + (i + 1 + highlightSlot), 103, rowY - 2, 2, 2, 0);

            for (idx = 1; idx < 5; idx++) {
                drawText(graphics, "" + (leagueTable[menuIndex * size + order[i + highlightSlot]][idx]), 120 + (idx - 1) * 24, rowY - 2, 2, 2, 0);
            }
            short entryScore = readShort(leagueTable[menuIndex * size + order[i + highlightSlot]], 5);

            drawText(graphics, "" + entryScore, 216, rowY - 2, 2, 2, 0);
        }
        if (size > 8 || competitionId == 4) {
            drawActiveArrows(31, 143 + 4, 46, 0);
        }
    }

    // Draws the knockout bracket: the entries on both sides and the connecting lines of each round.
    private static void drawBracket() {
        int w = 240, h = 320, levelStart = 154;
        int variant, columnTop, yOff, leftX, rightX;

        graphics.setClip(0, 0, w, h);
        drawPanel(1, 55, w - 2, h - 95);

        // Even groupVariant draws eight entries per side, 25 px apart. Odd groupVariant draws four per
        // side, 50 px apart, and skips the outer round of lines.
        variant = groupVariant % 2;

        // Centers the column on levelStart: 154 - 7*25/2 - 7 = 60 for eight rows, and 154 - 3*50/2
        // - 7 = 72 for four.
        columnTop = levelStart - (8 / (1 + variant) - 1) * (25 + variant * 25) / 2 - 7;

        for (int i = 0; i < 8 / (1 + variant); i++) {
            yOff = columnTop + (variant == 1 ? 20 : 7) + i * (25 + variant * 25);

            leftX = 35 + (variant) * 10;

            graphics.setClip(0, 0, w, h);

            // The left side reads bracketSlots from variant * 16, and the right side from the same
            // base plus the per-side count (8 or 4).
            drawText(graphics, teamShortNames[slotTeams[bracketSlots[variant * 16 + i]]], leftX - 18, yOff + 3, 2, 1, 0);

            if (bracketSlots[variant * 16 + i] != matchSlots[0] || screenFrames % 10 < 5)
                drawTeamFlag(graphics, slotTeams[bracketSlots[variant * 16 + i]], leftX + 10, yOff);

            rightX = w - 35 - (variant * 10);

            graphics.setClip(0, 0, w, h);

            drawText(graphics, teamShortNames[slotTeams[bracketSlots[variant * 16 + i + 8 / (1 + variant)]]], rightX - 1, yOff + 3, 2, 1, 0);

            if (bracketSlots[variant * 16 + i + 8 / (1 + variant)] != matchSlots[0] || screenFrames % 10 < 5)
                drawTeamFlag(graphics, slotTeams[bracketSlots[variant * 16 + i + 8 / (1 + variant)]], rightX - 30, yOff);

        }

        graphics.setClip(0, 0, w, h);

        // Rounds run from r = 4 (16 lines) down to r = 1 (2 lines). A round's lines light up once
        // competitionRound exceeds 6 - r, in red for the player's entry.
        for (int r = 4; r > 0; r--) {
            if (groupVariant == 1 && r == 4) continue;

            for (int i = 0; i < (2 << (r - 1)); i++) {

                int diffY = ((i % 4) <= 1 ? 1 : -1);

                int side = i % 2;
                int dir = side * 2 - 1;

                if (competitionRound > (6 - r)) {

                    if (r == 1) {
                        if (bracketSlots[28 + side] == matchSlots[0]) {
                            graphics.setColor(0xFF3000); // red
                        } else {
                            graphics.setColor(0xFFFF00); // yellow
                        }
                    } else {
                        // Round entries start at bracketSlots 0, 16 and 24 for r = 4, 3 and 2, and
                        // the final pair sits at 28 and 29.
                        if (bracketSlots[(4 - r) * (10 - 2 * (4 - r)) * 2 + side * bracketOffsets[r - 1] + i / 2] == matchSlots[0])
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
                for (int px = 0; px < 2; px++) {
                    graphics.drawLine(35 + 170 * side - 35 * dir - 10 * (4 - r) * dir + dir,
                            columnTop + 16 + h0 + px * diffY,
                            35 + 170 * side - 35 * dir - 10 * (4 - r + 1) * dir,
                            columnTop + 16 + h0 + px * diffY);
                }

                if (r != 1) {
                    // The connector to the next round is lit only when the same entry holds the
                    // next round's slot and that round has been reached.
                    if (bracketSlots[16 + (4 - r) * (10 - 2 * (4 - r)) + side * bracketOffsets[r - 2] + i / 2 / 2]
                            == bracketSlots[(4 - r) * (10 - 2 * (4 - r)) * 2 + side * bracketOffsets[r - 1] + i / 2]
                            && competitionRound > 6 - r + 1) {
                        if (bracketSlots[16 + (4 - r) * (10 - 2 * (4 - r)) + side * bracketOffsets[r - 2] + i / 2 / 2] == matchSlots[0]) {
                            graphics.setColor(0xFF3000); // red
                        } else {
                            graphics.setColor(0xFFFF00); // yellow
                        }
                    } else graphics.setColor(0x336666);

                    for (int px = 0; px < 2; px++) {
                        graphics.drawLine(35 + 170 * side - 35 * dir - 10 * (4 - r + 1) * dir + px * dir,
                                columnTop + 16 + h0,
                                35 + 170 * side - 35 * dir - 10 * (4 - r + 1) * dir + px * dir,
                                columnTop + 16 + h1);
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

    // Loads or stores the nine unlock flags of lockedTeamMask in the "lockinfo" record store.
    static private void syncLockInfo(boolean write) {
        try {
            byte[] t = new byte[9];
            saveStore = RecordStore.openRecordStore("lockinfo", true);
            if (write) {
                for (int i = 0; i < 9; i++) {
                    if ((lockedTeamMask & 1 << i) != 0) t[i] = 1;
                    else t[i] = 0;
                }
                // setRecord needs record 1 to exist already. If it does not, the exception is
                // swallowed and nothing is written.
                saveStore.setRecord(1, t, 0, t.length);
            } else {
                // An empty store is seeded with the current lockedTeamMask rather than clearing it.
                if (saveStore.getNumRecords() > 0) {
                    saveStore.getRecord(1, t, 0);
                    lockedTeamMask = 0;
                    for (int i = 0; i < 9; i++) {
                        if (t[i] == 1) lockedTeamMask |= 1 << i;
                    }
                } else {
                    for (int i = 0; i < 9; i++) {
                        if ((lockedTeamMask & 1 << i) != 0) t[i] = 1;
                        else t[i] = 0;
                    }
                    saveStore.addRecord(t, 0, t.length);
                }
            }
            saveStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Flags 0x2B to 0x33 map to lockedTeamMask bits 0 to 8, so 0x2B tests bit 0. Any other flag reads as
     * unset.
     */
    static private boolean isFlagSet(int flag) {
        if (flag >= 0x2B && flag < 0x34) {
            if ((lockedTeamMask & (1 << (flag - 0x2B))) != 0) return true;
            else return false;
        }
        return false;
    }

    // Serializes the game state into the 426-byte recordData buffer.
    static private void packState() {
        int offset;
        // Layout: bytes 0-2 header, 3-258 leagueTable (32 rows of 8), 259-290 bracketSlots, 291-292
        // match length and difficulty, 293-324 slotTeams, 325-329 userEliminated, lastResult, isSecondLeg,
        // prevScoreA and prevScoreB, 330-339 rivalForm, 340-371 squadGoals, 372-403 squadAssists,
        // 404-425 squadRatings. Int fields get one byte each, so they must lie in -128..127 to
        // survive.
        recordData[0] = (byte) competitionRound;
        recordData[1] = (byte) userSlot;
        recordData[2] = (byte) teamCount;

        for (int i = 0; i < 32; i++) {
            offset = 8 * i;
            System.arraycopy(leagueTable[i], 0, recordData, 3 + offset, 8);

        }

        System.arraycopy(bracketSlots, 0, recordData, 0x03 + 32 * 8, 32);

        recordData[291] = (byte) matchLengthIndex;
        recordData[292] = (byte) difficultySetting;

        for (int i = 0; i < 32; i++) {
            offset = i;
            recordData[0x125 + offset] = slotTeams[i];

        }

        if (userEliminated) recordData[325] = 0x01;
        else recordData[325] = 0x00;

        recordData[0x146] = lastResult;
        recordData[0x147] = isSecondLeg ? (byte) 1 : (byte) 0;
        recordData[0x148] = (byte) prevScoreA;
        recordData[0x149] = (byte) prevScoreB;

        for (int i = 0; i < 10; i++) {
            recordData[0x14A + i] = rivalForm[i];
        }
        for (int i = 0; i < 16; i++) {
            // Shorts are stored low byte first.
            recordData[0x154 + 2 * i] = (byte) (squadGoals[i] & 0x0FF);
            recordData[0x154 + 2 * i + 1] = (byte) ((squadGoals[i] & 0xFF00) >> 8);
        }
        for (int i = 0; i < 16; i++) {
            recordData[0x174 + 2 * i] = (byte) (squadAssists[i] & 0x0FF);
            recordData[0x174 + 2 * i + 1] = (byte) ((squadAssists[i] & 0xFF00) >> 8);
        }
        for (int i = 0; i < 0x0B; i++) {
            recordData[0x194 + 2 * i] = (byte) (squadRatings[i] & 0x0FF);
            recordData[0x194 + 2 * i + 1] = (byte) ((squadRatings[i] & 0xFF00) >> 8);
        }
    }

    // Restores the game state from the recordData buffer written by packState.
    static private void unpackState() {

        int offset;
        // Bytes come back sign-extended, so a stored 200 reads as -56.
        competitionRound = recordData[0];
        matchSlots[0] = userSlot = recordData[1];
        teamCount = recordData[2];

        for (int i = 0; i < 32; i++) {
            offset = 8 * i;
            System.arraycopy(recordData, 0x03 + offset, leagueTable[i], 0, 8);

        }

        System.arraycopy(recordData, 0x03 + 32 * 8, bracketSlots, 0, 32);

        matchLengthIndex = recordData[0x123];

        // Converts the match length's minutes to milliseconds, so 3 becomes 180000. matchLengthIndex must be a
        // valid index into timeLimits.
        matchDuration = timeLimits[matchLengthIndex] * 60 * 1000;
        difficultySetting = recordData[292];

        for (int i = 0; i < 32; i++) {
            offset = i;
            slotTeams[i] = recordData[0x125 + offset];

        }

        if (recordData[325] == 0x01) userEliminated = true;
        else userEliminated = false;

        lastResult = recordData[0x146];
        isSecondLeg = (recordData[0x147] == 1);

        prevScoreA = recordData[0x148];
        prevScoreB = recordData[0x149];

        for (int i = 0; i < 10; i++) {
            rivalForm[i] = recordData[0x14A + i];
        }
        for (int i = 0; i < 16; i++) {
            // Masking the low byte stops sign extension, while the high byte keeps its sign, so -2
            // stored as 0xFE, 0xFF comes back as -2.
            squadGoals[i] = (short) (recordData[0x154 + 2 * i] & 0xFF);
            squadGoals[i] |= recordData[0x154 + 2 * i + 1] << 8;

        }
        for (int i = 0; i < 16; i++) {
            squadAssists[i] = (short) (recordData[0x174 + 2 * i] & 0xFF);
            squadAssists[i] |= recordData[0x174 + 2 * i + 1] << 8;
        }
        for (int i = 0; i < 11; i++) {
            squadRatings[i] = (short) (recordData[0x194 + 2 * i] & 0xFF);
            squadRatings[i] |= recordData[0x194 + 2 * i + 1] << 8;
        }
        // Runs after teamCount is restored, so the pairing buffers get the saved size.
        if (competitionId > 2) {
            allocateBuffers();
            buildPairingTable();
        }
        // attackWeight, defenceWeight and tacticLevel are reset, not restored, since they are not in the saved layout.
        attackWeight = 5;
        defenceWeight = 5;
        tacticLevel = 2;

    }

    static private void syncRecordStore(boolean write, String name) {
        try {
            if (competitionId <= 2) {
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
        // Sized from the current teamCount, so it must run after teamCount is set. For example, 16
        // gives an 8x8 pairingTable and a 16-byte standingsOrder.
        pairingTable = new byte[teamCount >> 1][teamCount >> 1];
        standingsOrder = new byte[teamCount];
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
	private static int cheatProgress;
	private static int unlockProgress;
	private static boolean secretUnlockDone;
	public static boolean inBackground;
	public int resumeTrack;

	/**
	 * Round counter back to 0 and the first 8 score bytes of each slot cleared, so every row must
	 * be at least 8 long.
	 */
	private static void clearScores() {
		competitionRound = 0;
		for (int index = 0; index < teamCount; ++index) {
			for (int col = 0; col < 8; ++col) {
				leagueTable[index][col] = 0;
			}
		}
	}

	private static void clearSlotTeams() {
		for (int index = 0; index < teamCount; ++index) {
			// -1 marks a slot with no team.
			slotTeams[index] = -1;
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

	private static void listLeagueFixtures() {
		for (int idx = 0; idx < teamCount * 2; ++idx) {
			roundFixtures[idx] = -1;
		}

		int count = 0;

		for (int side = 0; side < 2; ++side) {
			for (int row = 0; row < teamCount >> 1; ++row) {
				for (int col = 0; col < teamCount >> 1; ++col) {
					// competitionRound counts rounds already scored, so the next round is competitionRound +
					// 1.
					if (pairingTable[row][col] == competitionRound + 1) {
						// Side 1 slots are offset by 16, so indices up to 15+half must fit the
						// board arrays. With teamCount 32, a round gives 8 pairs per side, 16 in
						// all, at 4 bytes each: exactly the teamCount*2 bytes cleared above.
						roundFixtures[4 * count] = (byte) (side == 0 ? row : row + 16);
						roundFixtures[4 * count + 1] = (byte) (side == 0 ? col : col + 16);
						// The opponent of matchSlots[0] goes to matchSlots[1], and
						// userIsHome is true when matchSlots[0] is listed first. With no
						// pairing, matchSlots[1] keeps its old value.
						if (roundFixtures[count * 4] == matchSlots[0]) {
							matchSlots[1] = roundFixtures[count * 4 + 1];
							userIsHome = true;
						} else if (roundFixtures[count * 4 + 1] == matchSlots[0]) {
							matchSlots[1] = roundFixtures[count * 4];
							userIsHome = false;
						}

						++count;
					}
				}
			}
		}

		loadMatchTeam(1, slotTeams[matchSlots[1]], 0);
	}

	private static void playLeagueRound() {
		fixtureCount = 0;
		int half = teamCount >> 1;

		for (int side = 0; side < 2; ++side) {
			int offset = side == 0 ? 0 : 16;

			for (int row = 0; row < half; ++row) {
				for (int col = 0; col < half; ++col) {
					// With pairKind in 1..3, row's counter lands at 5-pairKind and col's at
					// 1+pairKind. So slot 2 counts wins, 3 draws and 4 losses, while slot 1 holds
					// points.
					if (pairingTable[row][col] == competitionRound) {
						byte pairKind = playFixture(row + offset, col + offset);
						++leagueTable[row + offset][5 - pairKind];
						++leagueTable[col + offset][1 + pairKind];
						// 3 gives row 3 points, 2 gives each side 1, and any other value gives col
						// 3.
						if (pairKind == 3) {
							leagueTable[row + offset][1] += 3;
						} else if (pairKind == 2) {
							++leagueTable[row + offset][1];
							++leagueTable[col + offset][1];
						} else {
							leagueTable[col + offset][1] += 3;
						}
					}
				}
			}
		}

	}

	private static void sortLeagueTable() {
		int half = teamCount >> 1;
		byte[] scores = new byte[teamCount];

		short[] keys = new short[teamCount];

		int side;
		for (side = 0; side < teamCount; ++side) {
			standingsOrder[side] = (byte) side;
			scores[side] = leagueTable[side][1];
			keys[side] = readShort(leagueTable[side], 5);
		}

		int i;
		for (side = 0; side < 2; ++side) {
			for (i = side == 0 ? 0 : 16; i < half + (side == 0 ? 0 : 16); ++i) {
				for (int j = i + 1; j < half + (side == 0 ? 0 : 16); ++j) {
					// Sorts descending by points, then by the key from slot 5. Blocks [0, half)
					// and [16, 16+half) are sorted separately, and standingsOrder follows every swap.
					if (scores[i] < scores[j] || scores[i] == scores[j] && keys[i] < keys[j]) {
						byte score = scores[i];
						scores[i] = scores[j];
						scores[j] = score;
						byte index = standingsOrder[i];
						standingsOrder[i] = standingsOrder[j];
						standingsOrder[j] = index;
						short key = keys[i];
						keys[i] = keys[j];
						keys[j] = key;
					}
				}
			}
		}

		// userRank becomes the sorted position of matchSlots[0]. It is unchanged if that slot
		// is absent.
		for (i = 0; i < teamCount; ++i) {
			if (standingsOrder[i] == matchSlots[0]) {
				userRank = i;
			}
		}

	}

	/**
	 * Layout: 0..281 teamRecords, 282 lastTrophyType, 283..292 trophies, 293 lastTapKey, 294..296 flags,
	 * 297..303 settings, so saveData needs 304 bytes. Values are cast to byte and must fit
	 * -128..127; a extraTimeChoice of 200 reads back as -56.
	 */
	private static void packSave() {
		// Mode 120 leaves the board and progress bytes as they are.
		if (returnScreen != 120) {
			for (int k = 0; k < 282; ++k) {
				saveData[k] = teamRecords[k];
			}

			saveData[282] = (byte) lastTrophyType;
			System.arraycopy(trophies, 0, saveData, 283, 10);
			saveData[293] = (byte) lastTapKey;
		}

		saveData[294] = (byte) (assistOn ? 1 : 0);
		saveData[295] = (byte) (passMarkerOn ? 1 : 0);
		saveData[296] = (byte) (minimapOn ? 1 : 0);
		// While matchPaused is set, bytes 297..303 are neither written here nor read in unpackSave.
		if (matchPaused)
			return;
		saveData[297] = (byte) difficultySetting;
		saveData[298] = (byte) matchLengthIndex;
		saveData[299] = (byte) stadiumIndex;
		saveData[300] = (byte) weatherType;
		saveData[301] = (byte) sleeveLength;
		saveData[302] = (byte) refereeColor;
		saveData[303] = (byte) extraTimeChoice;
	}

	private static void unpackSave() {
		for (int k = 0; k < 282; ++k) {
			teamRecords[k] = saveData[k];
		}

		lastTrophyType = saveData[282];
		System.arraycopy(saveData, 283, trophies, 0, 10);
		lastTapKey = saveData[293];
		assistOn = saveData[294] == 1;
		passMarkerOn = saveData[295] == 1;
		minimapOn = saveData[296] == 1;
		if (matchPaused)
			return;
		difficultySetting = saveData[297];
		matchLengthIndex = saveData[298];
		stadiumIndex = saveData[299];
		weatherType = saveData[300];
		sleeveLength = saveData[301];
		refereeColor = saveData[302];
		extraTimeChoice = saveData[303];
	}

	// true stores the current state, false loads it (creating the record if none exists)
	private static void syncGameSave(boolean store) {
		try {
			if (store) {
				saveStore = RecordStore.openRecordStore("game_sav", true);
				packSave();
				// setRecord needs record 1 to exist. The load branch creates it with addRecord,
				// which gets ID 1 in an empty store.
				saveStore.setRecord(1, saveData, 0, saveData.length);
			} else {
				saveStore = RecordStore.openRecordStore("game_sav", true);
				if (saveStore.getNumRecords() > 0) {
					saveStore.getRecord(1, saveData, 0);
					unpackSave();
				} else {
					// With no record yet, the in-memory state becomes the first record instead of
					// being loaded.
					packSave();
					saveStore.addRecord(saveData, 0, saveData.length);
				}
			}

			saveStore.closeRecordStore();
		} catch (Exception ex) {
		}

	}

	/**
	 * trophies holds a marker byte and a team id per slot, so its 10 bytes allow slot 0..4.
	 * The result is saved at once.
	 */
	private static void recordTrophy() {
		int slot = competitionId;
		trophies[slot * 2] = 1;
		trophies[slot * 2 + 1] = slotTeams[matchSlots[0]];
		lastTrophyType = slot;
		syncGameSave(true);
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
				matchPeriod = 99;
				finishPeriod();
				debugMenuOpen = false;
			} else if (isKeyPressed(256)) {
				GameState.teamA.score = 0;
				GameState.teamB.score = 0;
				matchPeriod = 99;
				finishPeriod();
				debugMenuOpen = false;
			} else if (isKeyPressed(4)) {
				GameState.teamA.score = 0;
				GameState.teamB.score = 3;
				matchPeriod = 99;
				finishPeriod();
				debugMenuOpen = false;
			} else if (isKeyPressed(128)) {
				GameState.activePlayer = GameState.teamB.units[6];
				if (randomRange(0, 4) == 1) {
					GameState.activePlayer.state = 1;
					GameState.activePlayer.nextState = 1;
				}

				GameState.startSituation(7, GameState.teamA.side, GameObject.ball.worldX, GameObject.ball.worldY);
				worldToScreen(GameObject.ball.worldX, GameObject.ball.worldY, 0);
				moveCameraTo(false, projectedX, projectedY, 1, -1);
				debugMenuOpen = false;
			} else if (isKeyPressed(2)) {
				GameState.activePlayer = GameState.teamA.units[6];
				GameState.startSituation(7, GameState.teamB.side, GameObject.ball.worldX, GameObject.ball.worldY);
				worldToScreen(GameObject.ball.worldX, GameObject.ball.worldY, 0);
				moveCameraTo(false, projectedX, projectedY, 1, -1);
				debugMenuOpen = false;
			} else if (isKeyPressed(32)) {
				GameState.startSituation(5, GameState.teamA.side, (GameState.teamB.reversed ? -1 : 1) * GameState.GOAL_X, GameObject.ball.worldY <= 0 ? -GameState.TOUCH_Y : GameState.TOUCH_Y);
				GameState.subState = 4;
				worldToScreen(GameObject.ball.worldX, GameObject.ball.worldY, 0);
				moveCameraTo(false, projectedX, projectedY, 1, -1);
				debugMenuOpen = false;
			} else if (isKeyPressed(8)) {
				GameState.startSituation(4, GameState.teamA.side, (GameState.teamB.reversed ? 1 : -1) * 121856, GameObject.ball.worldY > 0 ? 10240 : -10240);
				GameState.subState = 4;
				worldToScreen(GameObject.ball.worldX, GameObject.ball.worldY, 0);
				moveCameraTo(false, projectedX, projectedY, 1, -1);
				debugMenuOpen = false;
			}

			if (!debugMenuOpen) {
				isHudVisible = true;
			}

			drawDebugFrameViewer();
		}

	}

	private static void drawDebugFrameViewer() {
		graphics.setClip(0, 0, 240, 320);
		if (isKeyPressed(2048)) {
			debugFrameStart += 9;
		}

		// Frames advance by 9 per press: 177, then 186, then 195, which wraps to 177. Nine frames
		// are drawn 17 pixels apart.
		if (debugFrameStart > 194) {
			debugFrameStart = 177;
		}

		for (int idx = 0; idx < 9; ++idx) {
			GameObject.hud.sprite.drawGlyph(graphics, debugFrameStart + idx, 120, idx * 17 + 17, 0, 0, 0);
		}

	}

	private static void drawSecretUnlock() {
		if (!secretUnlockDone) {
			if (inputFrames == 1) {
				unlockProgress = 0;
			}

			// unlockProgress tracks progress through a four-key sequence. Any other key resets it;
			// reaching 4 clears lockedTeamMask.
			if (unlockProgress == 0 && isKeyPressed(1024) || unlockProgress == 1
					&& isKeyPressed(128) || unlockProgress == 2
					&& isKeyPressed(2) || unlockProgress == 3
					&& isKeyPressed(1024)) {
				++unlockProgress;
			} else if (hasAnyKeyPressed()) {
				unlockProgress = 0;
			}

			if (unlockProgress == 4) {
				secretUnlockDone = true;
				lockedTeamMask = 0;
			}
		}

		if (secretUnlockDone) {
			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(16777215);
			graphics.drawString(getString(560), 0, 180, 0);
		}

	}

	public final void hideNotify() {
		inBackground = true;
		matchesPlayed = 0;
		// busy is 1 in scenes or match phases that must not be interrupted. Only with busy 0 does
		// hiding switch to state 2, call changeState(3) and set matchPaused, which also narrows what
		// packSave and unpackSave cover.
		int busy = trainingType != 6 && GameState.state != 11 && GameState.state != 12 && GameState.state != 13
				&& GameState.state != 16 && GameState.state != 9 && (GameState.state != 1 || GameState.subState != 0)
				&& GameState.subState != 1 && (gameState != 2 || screenId != 50) ? 0 : 1;
		if ((gameState == 4 || gameState == 2 && screenId == 50) && busy == 0) {
			setGameState(2);
			changeState(3);
			matchPaused = true;
		}

		if (gameState == 2 && screenId == 120) {
			syncGameSave(true);
		}

		try {
			// Remembering the track in resumeTrack and musicInterrupted lets showNotify restart it.
			if (playingTrack == 10 || playingTrack == 9 || playingTrack == 7
					|| playingTrack == 7) {
				musicInterrupted = true;
				resumeTrack = playingTrack;
			}

			if (gameState == 2 && screenId == 101) {
				musicInterrupted = true;
				resumeTrack = playingTrack;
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
			resumedFromBackground = true;
		}

		if (screenId == 101) {
			highlightIndex = 0;
			menuIndex = 0;
			inputFrames = 0;
			listCursor = 0;
			settingsListTop = 0;
			highlightSlot = 0;
			matchPeriod = 0;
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

		// Only track 10 is restarted, and only outside the listed states. musicInterrupted is cleared whether
		// or not it plays, but stays set while audio is off.
		if (audioEnabled && musicInterrupted) {
			if (resumeTrack == 10 && gameState != 6
					&& gameState != 4 && gameState != 5
					&& screenId != 3 && gameState != 10) {
				playTrack(resumeTrack);
			}

			musicInterrupted = false;
		}

	}

    /**
     * The intro's text keeps the fonts' default look: drawText gives each font its palette on
     * every call and drawTextBlock picks the font by screen, so style 0 leaves nothing to set.
     */
    private static void applyTextStyle(int style) {
    }

    /** The message box starts three lines of font 2 high; longer texts grow it. */
    private static void prepareTextPanel() {
        messageBoxHeight = (fontLeading[2] * 3) + 6;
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
    private static void drawTrophyWithoutUnlock() {
        drawPanel(5, 96, 230, 128);
        drawText(graphics, getString(isQuickCup && competitionId == 0 ? 44 : 79 + competitionId), 120, 130, 2, 2, 0);
        int team = slotTeams[matchSlots[0]];
        drawTeamFlag(graphics, team, 110, 165);
        drawText(graphics, teamNames[0], 120, 200, 2, 2, 0);
    }

    /** A competition's team picker shows one team: the user's. */
    private static boolean isCompactLayout() {
        return competitionMode != 0;
    }

    /** A new match's result screen opens on the result, not on the statistics. */
    private static void resetStatsView() {
        showStats = false;
        statsTeamSide = 0;
    }

    /** The draw's panel shows the group of the slot just filled, from its first row. */
    private static void updateCursorView() {
        if (competitionId <= 2) {
            slotWindowTop = menuIndex * 4;
        }
        needsRedraw = true;
    }

    /** The match clock counts from the kick-off, not from the loading. */
    private static void startMatchClock() {
        lastClockTime = System.currentTimeMillis();
    }

    /** After a match, player index of the given team starts the next one fresh. */
    private static void setCamera(int team, int index) {
        GameState.teams[team].units[index].reset();
    }
}
