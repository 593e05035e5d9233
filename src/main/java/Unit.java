/**
 * A player on a team: eleven on the pitch and five on the bench. Slot 0 is the keeper.
 */
public class Unit extends GameObject {
    public static Unit selected;
    public static Unit secondSelected;
    public static Unit highlighted;
    public static int selectTime;
    public static Unit controlledPlayer;
    public static Unit secondaryPlayer;
    /** The player whose kick the power and aim bars show. */
    public static Unit playerUnit;
    public static int barMode;
    public static int barLevel;
    public static int barMarker;
    public static long barEndTime;
    public static int rangeStart;
    public static int rangeEnd;
    public static int phase;
    public static boolean ballRaised;
    public static int pathStartY;
    public static int pathEndY;
    public static Object cache;
    public static Object[] sprites = new Object[2];
    public static boolean[] done = new boolean[2];
    public static int stamp;
    public static long tickTime;
    public static int roundState;
    public static Object selectionImage;
    public static int heldDirection = -1;
    public static Unit scorer;
    public static Unit lastTouch;
    public static Unit previousTouch;
    public static Unit assistant;

    public Team team;
    /** 0 keeper, 1 defender, 2 midfielder, 3 forward. */
    public int role;
    /** 0 on the pitch, 1 unavailable. */
    public int status;
    /** Action state. */
    public int state;
    public int nextState;
    public int action;
    public int slot;
    public int formationX;
    public int formationY;
    public int direction;
    public int fatigue;
    public int cards;
    public int lastTick;
    public long ticks;
    public int rating;
    public int atk;
    public int hp;
    public int def;
    public int spd;
    public int kills;
    public int losses;
    public int moveCount;
    public int flashTimer;
    public int colorFrom;
    public int colorTo;
    public int frameSpeed;
    public boolean locked;
    public boolean active;
    public int targetIndex = -1;
    public int abilities;
    public int radius;
    public int keeperFlag;

    public static void updateAll() {
        // TODO(#6)
    }

    public void setMinute(int minute) {
        // TODO(#7)
    }

    public void setValue(int value) {
        // TODO(#6)
    }

    public void reset() {
        // TODO(#6)
    }

    public void setActive(boolean on) {
        locked = false;
        // TODO(#6)
    }

    public void refreshStats() {
        // TODO(#8)
    }

    public void resetAt(int minute) {
        lastTick = minute;
    }

    public void syncTo(int minute) {
        lastTick = minute;
    }

    public boolean isReady() {
        return false; // TODO(#6)
    }
}
