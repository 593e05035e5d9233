/**
 * A player on a team: eleven on the pitch and five on the bench. Slot 0 is the keeper.
 */
public class Unit extends GameObject {
    public static Unit selected;
    public static Unit passTarget;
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
    public int lastMinute;
    public long ticks;
    public int rating;
    public int atk;
    public int hp;
    public int def;
    public int spd;
    public int goalsScored;
    public int assists;
    public int moveCount;
    public int flashTimer;
    public int walkOnX;
    public int walkOnY;
    public int frameSpeed;
    public boolean locked;
    public boolean active;
    public int targetIndex = -1;
    public int abilities;
    public int radius;
    public int keeperFlag;

    /** Run speed per tick, and the reach within which a player controls the ball. */
    static final int SPEED = 1100, REACH = 1800;
    /** The frame of the last kick: the kicker cannot take the ball back at once. */
    static int kickTick;

    /**
     * The frame's control: who has the ball, the user's player (the one with the ball, or the
     * one nearest to it) and the keys that move him, pass, shoot or switch, and the other
     * teams' tackles.
     */
    public static void updateAll() {
        Team user = GameState.teamA;
        GameObject ball = GameObject.ball;
        // A player loses the ball once it is more than 2 * REACH = 3600 away from him.
        if (selected != null && GameCanvas.approxDistance(ball.worldX - selected.worldX, ball.worldY - selected.worldY) > REACH * 2) {
            selected = null;
        }
        if (selected == null && GameState.state == 0) {
            // Team 0 is tried first and the loop stops at the first take, so when both teams are
            // in reach team 0 gets the ball.
            for (int t = 0; t < 2; t++) {
                Unit u = GameState.teams[t].nearest(ball.worldX, ball.worldY, false);
                // Only a ball below 2048 can be taken, and the last player to touch it must wait
                // more than 8 frames after his kick.
                if (ball.worldZ < 2048 && GameCanvas.approxDistance(ball.worldX - u.worldX, ball.worldY - u.worldY) < REACH
                        && (u != lastTouch || GameCanvas.tickCount - kickTick > 8)) {
                    u.take();
                    break;
                }
            }
        }
        if (selected == null || selected.team != user) {
            selectTime = 0;
        } else {
            // Counts the frames the user's team has held the ball without a break.
            selectTime++;
        }
        if (selected != null) {
            // These are counted every frame the ball is held, so they grow per frame.
            GameCanvas.countMatchStat(selected.team.side, 8);
            GameCanvas.countMatchStat(0, 10);
            GameCanvas.countMatchStat(1, 10);
        }
        Unit me = selected != null && selected.team == user ? selected : controlledPlayer;
        // && binds tighter than ||. With no player yet, or every eighth frame while the ball is
        // loose in open play, control moves to the user's outfield player nearest the ball.
        if (me == null || selected == null && GameState.state == 0 && (GameCanvas.tickCount & 7) == 0) {
            me = user.nearest(ball.worldX, ball.worldY, true);
        }
        controlledPlayer = highlighted = me;
        GameCanvas.setNameBoxText(GameCanvas.squadPlayerNames[me.team.side][me.slot]);
        // Outside open play only the controlled player and its name change; keys, shots and
        // tackles wait.
        if (GameState.state != 0) {
            return;
        }
        int keys = GameCanvas.keysHeld;
        int dx = 0;
        int dy = 0;
        // Each group adds one step along a diagonal. A bit in two groups sums both, so bit 2 alone
        // gives dx 560, dy -256, and opposite groups cancel.
        if ((keys & (1 | 2 | 128 | 16384)) != 0) {
            dx += 420;
            dy -= 384;
        }
        if ((keys & (16 | 8 | 32 | 65536)) != 0) {
            dx -= 420;
            dy += 384;
        }
        if ((keys & (4 | 2 | 8 | 32768)) != 0) {
            dx += 140;
            dy += 128;
        }
        if ((keys & (64 | 128 | 32 | 131072)) != 0) {
            dx -= 140;
            dy -= 128;
        }
        if (dx != 0 || dy != 0) {
            int d = GameCanvas.approxDistance(dx, dy);
            // The target is one formation unit, 8192, ahead along the held way.
            me.targetX = me.worldX + dx * 8192 / d;
            me.targetY = me.worldY + dy * 8192 / d;
            // direction still holds the value from the last update, not this frame's move.
            heldDirection = me.direction;
        } else {
            me.targetX = me.worldX;
            me.targetY = me.worldY;
        }
        // With the ball, the player shoots when within 76800 of the goal the team attacks, and
        // passes otherwise. Without it, control switches at once to the nearest outfield player.
        if (GameCanvas.isKeyPressed(256)) {
            if (selected == me) {
                // Reversed teams attack +x. The goal's y is 0, so worldY stands for the y gap.
                int goal = user.reversed ? GameState.GOAL_X : -GameState.GOAL_X;
                if (GameCanvas.approxDistance(goal - me.worldX, me.worldY) < 76800) {
                    me.shoot(GameCanvas.randomRange(-GameState.POST_Y, GameState.POST_Y));
                } else {
                    me.pass(false);
                }
            } else {
                controlledPlayer = highlighted = user.nearest(ball.worldX, ball.worldY, true);
            }
        }
        tackles();
    }

    /** Players next to the one on the ball may win it, or foul him. */
    private static void tackles() {
        if (selected == null) {
            return;
        }
        Team other = GameState.teams[1 - selected.team.side];
        // The keeper, slot 0, may tackle too.
        for (int i = 0; i < 11; i++) {
            Unit u = other.units[i];
            if (GameCanvas.approxDistance(u.worldX - selected.worldX, u.worldY - selected.worldY) < 1536) {
                // This runs per frame for each opponent within 1536. A roll of 0 fouls and a roll
                // up to 19 wins the ball; the first event ends the frame's tackles.
                int roll = GameCanvas.randomRange(0, 199);
                if (roll < 1) {
                    foul(u, selected);
                    return;
                }
                if (roll < 20) {
                    u.take();
                    return;
                }
            }
        }
    }

    /** A foul: a free kick where it happened, or a penalty inside the fouling team's area. */
    static void foul(Unit by, Unit on) {
        GameCanvas.countMatchStat(by.team.side, 4);
        GameCanvas.countMatchStat(on.team.side, 3);
        on.state = 1;
        on.nextState = GameCanvas.randomRange(0, 3);
        if (GameCanvas.randomRange(0, 3) == 0) {
            by.cards++;
        }
        int ownGoal = by.team.reversed ? -GameState.GOAL_X : GameState.GOAL_X;
        // Inside the fouling team's box (less than GOAL_X - BOX_X from its goal line and within
        // BOX_Y of the centre) the foul gives a penalty, kind 8, from the spot at that end.
        // Elsewhere it gives a free kick, kind 7, where it happened.
        if (GameCanvas.absValue(on.worldX - ownGoal) < GameState.GOAL_X - GameState.BOX_X
                && GameCanvas.absValue(on.worldY) < GameState.BOX_Y) {
            GameState.startSituation(8, on.team.side, ownGoal > 0 ? GameState.SPOT_X : -GameState.SPOT_X, 0);
        } else {
            GameState.startSituation(7, on.team.side, on.worldX, on.worldY);
        }
    }

    /** This player has the ball. */
    void take() {
        // previousTouch changes only when a different player touches, so a dribble keeps the
        // player before him.
        if (lastTouch != this) {
            previousTouch = lastTouch;
        }
        lastTouch = this;
        selected = this;
        GameObject ball = GameObject.ball;
        // The ball is stopped here; update then keeps it at the holder's feet.
        ball.velocityX = ball.velocityY = ball.velocityZ = 0;
    }

    /**
     * Passes to the team-mate furthest up who is free, in the air when lofted is set (corners,
     * goal kicks) or the pass is long, with the pass counted for the statistics.
     */
    void pass(boolean lofted) {
        Unit to = null;
        int best = Integer.MIN_VALUE;
        int forward = team.reversed ? 1 : -1;
        for (int i = 1; i < 11; i++) {
            Unit u = team.units[i];
            int d = GameCanvas.approxDistance(u.worldX - worldX, u.worldY - worldY);
            // Only outfield mates between 4096 and 90000 away are considered.
            if (u == this || d > 90000 || d < 4096) {
                continue;
            }
            // Example: a mate 40000 up the field and 50000 away scores 10000 - 25000 = -15000,
            // plus up to 20000 of chance.
            int score = (u.worldX - worldX) * forward / 4 - d / 2 + GameCanvas.randomRange(0, 20000);
            if (score > best) {
                best = score;
                to = u;
            }
        }
        // With no mate in range, the ball goes to the nearest outfield player to a point 20000
        // ahead.
        if (to == null) {
            to = team.nearest(worldX + forward * 20000, worldY, true);
        }
        GameCanvas.countMatchStat(team.side, 11);
        GameCanvas.countMatchStat(team.side, 9);
        passTarget = to;
        assistant = this;
        // The pass is lofted when asked, or when it is longer than 50000.
        kick(to.worldX, to.worldY, lofted || GameCanvas.approxDistance(to.worldX - worldX, to.worldY - worldY) > 50000);
    }

    /** Shoots at the goal the team attacks, aimed at y. */
    void shoot(int y) {
        GameCanvas.countMatchStat(team.side, 0);
        // A shot counts as on target only when aimed strictly between the posts.
        if (y > -GameState.POST_Y && y < GameState.POST_Y) {
            GameCanvas.countMatchStat(team.side, 1);
        }
        scorer = this;
        // Aimed 4096 past the goal line.
        kick(team.reversed ? GameState.GOAL_X + 4096 : -GameState.GOAL_X - 4096, y, false);
        // This runs after kick, so a shot is half again as fast as a pass: up to 7800 against
        // 5200, with the halves truncated.
        GameObject.ball.velocityX += GameObject.ball.velocityX / 2;
        GameObject.ball.velocityY += GameObject.ball.velocityY / 2;
    }

    /** Sends the ball towards x, y: on the ground, or in the air. */
    private void kick(int x, int y, boolean lofted) {
        GameObject ball = GameObject.ball;
        int dx = x - ball.worldX;
        int dy = y - ball.worldY;
        // At least 1, so a ball already at x, y divides by 1, not 0.
        int d = Math.max(1, GameCanvas.approxDistance(dx, dy));
        // the ground speed loses a twentieth a tick, so d / 20 a tick reaches about d
        int v = Math.min(d / 20 + 1200, 5200);
        // v is 3200 for d 40000; the cap of 5200 holds from d 80000 on.
        ball.velocityX = dx * v / d;
        ball.velocityY = dy * v / d;
        ball.velocityZ = lofted ? 900 : 0;
        ball.worldZ = 0;
        lastTouch = this;
        // Together with lastTouch, this keeps the kicker from taking the ball back within 8 frames
        // in updateAll.
        kickTick = GameCanvas.tickCount;
        // The kicker no longer holds the ball, so update stops carrying it.
        if (selected == this) {
            selected = null;
        }
    }

    /** The AI of a player of a team the user does not control, when he has the ball. */
    public void updateBehavior() {
        // Acts only for the holder, on a team the user does not control, in open play.
        if (selected != this || team.controller == 1 || GameState.state != 0) {
            return;
        }
        int goal = team.reversed ? GameState.GOAL_X : -GameState.GOAL_X;
        int toGoal = GameCanvas.approxDistance(goal - worldX, worldY);
        Team other = GameState.teams[1 - team.side];
        Unit opponent = other.nearest(worldX, worldY, false);
        int pressed = GameCanvas.approxDistance(opponent.worldX - worldX, opponent.worldY - worldY);
        // Within 64000 of goal, a roll of 0 out of 0 to 9 shoots, each frame.
        if (toGoal < 64000 && GameCanvas.randomRange(0, 9) == 0) {
            shoot(GameCanvas.randomRange(-GameState.POST_Y, GameState.POST_Y));
        } else if (pressed < 8192 && GameCanvas.randomRange(0, 7) == 0 || role == 0) {
            pass(role == 0);
        } else {
            targetX = goal;
            // The player runs at the goal, each frame aiming a quarter nearer the centre line.
            targetY = worldY * 3 / 4;
        }
    }

    /** Runs towards the target, facing the way it runs, and keeps the ball at its feet. */
    public void update() {
        int dx = targetX - worldX;
        int dy = targetY - worldY;
        int d = GameCanvas.approxDistance(dx, dy);
        // Each point of spd adds 30, multiplied by frameStep, which counts as at least 1. spd 10
        // gives 1400 a tick.
        int speed = (SPEED + spd * 30) * Math.max(1, GameObject.frameStep);
        // Within 256 counts as arrived; in states 1 and 9 nobody moves.
        boolean running = d > 256 && GameState.state != 1 && GameState.state != 9;
        if (running) {
            // A step is cut to speed, so a nearer target is reached exactly.
            if (d > speed) {
                dx = dx * speed / d;
                dy = dy * speed / d;
            }
            worldX += dx;
            worldY += dy;
            // eight ways, 0 along +x, counting towards +y
            direction = ((GameCanvas.approxDistance(dx, 0) > 2 * GameCanvas.approxDistance(dy, 0) ? 0 : 1)
                    + (GameCanvas.approxDistance(dy, 0) > 2 * GameCanvas.approxDistance(dx, 0) ? 1 : 0)
                    + (dx < 0 ? 4 : 0)) & 7;
            // Before this flip, dx -300, dy 200 gives 1 + 0 + 4 = 5, and the flip makes it 3. Only
            // the ways where dx and dy have opposite signs are flipped; 8 - 0 wraps to 0.
            if (dx < 0 && dy > 0 || dx >= 0 && dy < 0) {
                direction = (8 - direction) & 7;
            }
        }
        // the keeper wears his side's keeper kit, the others the kit their card was given
        palette = slot == 0 ? 2 + team.side : GameCanvas.squadRecords[team.side * 208 + slot * 13 + 9];
        // The mirrored ways 5, 6 and 7 use views 3, 2 and 1, so each animation needs only views 0
        // to 4.
        mirrored = direction > 4;
        int view = direction > 4 ? 8 - direction : direction;
        // Running frames start at 64 and standing frames at 161, plus the view.
        setAnimation((running ? 64 : 161) + view, false);
        super.update();
        if (selected == this && GameState.state == 0) {
            GameObject ball = GameObject.ball;
            // The ball sits 768 ahead along the facing on each axis, so direction 1 puts it at
            // +768, +768.
            ball.worldX = worldX + (direction == 0 || direction == 1 || direction == 7 ? 768 : direction >= 3 && direction <= 5 ? -768 : 0);
            ball.worldY = worldY + (direction >= 1 && direction <= 3 ? 768 : direction >= 5 ? -768 : 0);
            ball.worldZ = 0;
        }
    }

    public void setMinute(int minute) {
        // fatigue rises once per new minute; repeated calls in the same minute change nothing.
        if (lastMinute != minute) {
            lastMinute = minute;
            fatigue++;
        }
    }

    public void setValue(int value) {
        moveCount = value;
        atk = def = hp = value;
    }

    public void reset() {
        fatigue = 0;
        cards = 0;
        status = 0;
        state = 0;
        rating = 0;
        // spd, slot, abilities and the other fields are kept.
        goalsScored = assists = 0;
    }

    /** The walk-on: from its start point to its place for the kick-off. */
    public void setActive(boolean on) {
        locked = false;
        active = on;
        worldX = walkOnX;
        // Players are spaced 2048 a slot in y, so slot 15 starts 30720 from walkOnY.
        worldY = walkOnY + slot * 2048;
    }

    public void refreshStats() {
        fatigue = 0;
    }

    public void resetAt(int minute) {
        lastMinute = minute;
    }

    public void syncTo(int minute) {
        lastMinute = minute;
    }

    public boolean isReady() {
        // True only outside open play, for the focus player, once phaseTimer passes 10.
        return GameState.state != 0 && this == GameState.focusPlayer && GameState.phaseTimer > 10;
    }
}
