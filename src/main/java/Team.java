/**
 * One side of a match: its sixteen players (eleven on the pitch, keeper in slot 0, then the
 * bench), its score, the end it plays towards and its tactic.
 */
public class Team {
    public int score;
    public Unit[] units = new Unit[16];
    public Unit keeper;
    /** Side index, 0 or 1. */
    public int side;
    /** true while the team plays towards +x, so its own goal is at -x. */
    public boolean reversed;
    /** 1 for the team the user controls. */
    public int controller;
    /** Formation index. */
    public int position;
    public int offsetX;
    public int offsetY;
    public int ticks;
    public int balancedX;
    public int balancedY;
    public int viewX;
    public int viewY;

    /**
     * Takes formation from the formations file (GameCanvas.formationData, 67 bytes each: a 12-byte
     * name, then role, x, y, attack x and attack y of the 11 slots, in 32-unit tiles with the
     * team attacking +x): its name, and each player's role and spot.
     */
    public void setTactic(int formation) {
        position = formation;
        byte[] f = GameCanvas.formationData;
        // Each record is 67 bytes, 12 for the name and 5 for each of the 11 slots, so formation 2
        // starts at byte 134.
        int at = formation * 67;
        GameCanvas.formationNames[side] = new String(f, at, 12).trim();
        for (int i = 0; i < 11; i++) {
            // Only the first three bytes of a slot are read here: role, then x, then y.
            units[i].role = f[at + 12 + i * 5];
            units[i].formationX = f[at + 13 + i * 5];
            units[i].formationY = f[at + 14 + i * 5];
        }
    }

    /** The world x of a formation spot, turned to the end the team attacks. */
    int spotX(Unit u) {
        // One formation unit is 8192 world units. For a team playing towards -x both coordinates
        // change sign, so formationX 3 gives 24576 or -24576.
        return reversed ? u.formationX * 8192 : -u.formationX * 8192;
    }

    int spotY(Unit u) {
        return reversed ? u.formationY * 8192 : -u.formationY * 8192;
    }

    /** Sends the players to their places: in their own half for a kick-off or a penalty. */
    void placeAt(int kind, boolean taking) {
        for (int i = 0; i < 11; i++) {
            Unit u = units[i];
            int x = spotX(u);
            // For these kinds the players are put on their spots at once. For the others only the
            // target is set, and they run there.
            if (kind == 2 || kind == 8 || kind == 11) {
                // Own half: formationX 10, not taking, gives 6 * 4096 + 10240 = 34816 from the
                // centre, towards the team's own goal. The taking team stands 9216 nearer the
                // centre.
                x = (reversed ? -1 : 1) * ((16 - u.formationX) * 4096 + (taking ? 1024 : 10240));
                u.worldX = x;
                u.worldY = spotY(u);
            }
            u.targetX = x;
            u.targetY = spotY(u);
        }
        // This comes after the loop, so the keeper always ends 2048 in front of his own goal line,
        // at y 0.
        keeper.worldX = keeper.targetX = reversed ? 2048 - GameState.GOAL_X : GameState.GOAL_X - 2048;
        keeper.worldY = keeper.targetY = 0;
    }

    /** The player nearest to x, y, the keeper left out when outfield is set. */
    Unit nearest(int x, int y, boolean outfield) {
        Unit best = null;
        int bestD = Integer.MAX_VALUE;
        // Strict < keeps the lower slot on a tie.
        for (int i = outfield ? 1 : 0; i < 11; i++) {
            int d = GameCanvas.approxDistance(units[i].worldX - x, units[i].worldY - y);
            if (d < bestD) {
                bestD = d;
                best = units[i];
            }
        }
        return best;
    }

    /**
     * The team's shape for this frame: each player's spot moves with the ball, further up when
     * the team has it; the player nearest a ball nobody of the team has goes for it; the keeper
     * keeps between the ball and the goal.
     */
    public void update() {
        GameObject ball = GameObject.ball;
        boolean attacking = Unit.selected != null && Unit.selected.team == this;
        Unit chaser = attacking ? null : nearest(ball.worldX, ball.worldY, true);
        // The spot moves three units forward with the ball and one back without it.
        int push = attacking ? 24576 : -8192;
        for (int i = 1; i < 11; i++) {
            Unit u = units[i];
            // These two keep the targets updateAll or updateBehavior gives them.
            if (u == Unit.controlledPlayer || u == Unit.selected) {
                continue;
            }
            if (u == chaser) {
                u.targetX = ball.worldX;
                u.targetY = ball.worldY;
            } else {
                // Example, reversed and attacking, with spot 24576, the ball at x 0 and offsetX 0:
                // 18432 + 0 + 24576 = 43008. Each offset step is 1024.
                u.targetX = spotX(u) * 3 / 4 + ball.worldX / 3 + (reversed ? push : -push)
                        + (offsetX << 10);
                u.targetY = spotY(u) * 3 / 4 + ball.worldY / 4 + (offsetY << 10);
            }
        }
        keeper.targetX = reversed ? 2048 - GameState.GOAL_X : GameState.GOAL_X - 2048;
        // The keeper follows a third of the ball's y, clamped to the posts.
        keeper.targetY = Math.max(-GameState.POST_Y, Math.min(GameState.POST_Y, ball.worldY / 3));
    }
}
