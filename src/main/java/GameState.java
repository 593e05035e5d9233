/**
 * The match: the two teams, the situation of play (state, with its step subState and its timer
 * phaseTimer) and the restarts that GameCanvas draws.
 */
public class GameState {
    public static Team[] teams = new Team[2];
    public static Team teamA;
    public static Team teamB;
    /** Which team index (0 or 1) is at home; awaySide = 1 - homeSide. */
    public static int homeSide;
    public static int awaySide = 1;
    public static int homeIndex;
    public static int awayIndex = 1;

    public static int state = -1;
    public static int subState;
    public static int prevPhase;
    public static int phaseTimer;
    public static int stageId;
    public static int activeSide;
    public static int firstSide;
    public static int secondSide = 1;
    public static int currentTeam;
    public static int scoringTeam;
    public static int blinkTimer;
    public static Unit focusPlayer;
    public static Unit activePlayer;
    public static Unit penaltyTaker;
    public static GameObject target;
    public static boolean replayEnded;
    public static int direction;
    public static int shotCount;
    public static boolean[] shotResults = new boolean[10];
    public static int turnTimer;
    public static int ringRadius;
    public static int ringAngle;
    public static boolean measureRequested;
    public static int eventX;
    public static int eventY;
    public static int eventParam;
    public static boolean paused;
    public static long timeout;
    public static long startTime;
    public static int messageId;
    public static boolean selectAvailable;
    public static boolean overlayActive;
    public static int overlayDepth;
    public static int pendingMessage = -1;
    public static GameState config;
    public int[] messageIds;
    public static boolean compactBar;
    public static int musicMode;
    public static int matchResult;
    public static int challengeLevel;
    public static int difficultyLevel;
    public static int status;
    public static int frameCount;
    public static boolean backgroundActive;
    public static boolean backlineActive;
    public static boolean isDone;
    public static boolean hasPending;
    public static boolean isPaused;
    public static int pendingCount;
    public static int pauseMode;
    public static int selected;
    public static int startOffset;
    public static Object cardPool;
    public static Object tileCache;
    public static Object pendingEvent;
    public static int score;
    public static Object mapData;
    public static boolean flagW;
    public static boolean skipIntro;
    public static boolean soundOn;
    public static boolean exiting;
    public static boolean loaded;
    public static boolean transitioning;
    public static int transitionTime;

    /** Builds the two teams with their units once, at the first load. */
    public void reset() {
        for (int t = 0; t < 2; t++) {
            Team team = new Team();
            team.side = t;
            for (int i = 0; i < team.units.length; i++) {
                Unit unit = new Unit();
                unit.team = team;
                unit.slot = i;
                unit.type = i == 0 ? 1 : 0;
                GameObject.objects[GameObject.count++] = unit;
                team.units[i] = unit;
            }
            team.keeper = team.units[0];
            teams[t] = team;
        }
        teamA = teams[0];
        teamB = teams[1];
    }

    public static void refresh() {
        // TODO(#6)
    }

    public static void update() {
        // TODO(#6)
    }

    public static void setView(int kind, int side, int x, int y) {
        // TODO(#6)
    }

    public static void swapUnits(Unit a, Unit b) {
        // TODO(#8)
    }

    public static void initState() {
        // TODO(#6)
    }

    public static boolean isHalted() {
        return false; // TODO(#6)
    }

    public static boolean isMeasuring() {
        return false; // TODO(#7)
    }

    public static int getDistance() {
        return 0; // TODO(#7)
    }

    public static boolean isExtended() {
        return false; // TODO(#7)
    }

    public static void updateTransition() {
        // TODO(#6)
    }
}
