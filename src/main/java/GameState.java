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
    /** Shoot-out goals of each side; shotResults keeps only the last ten kicks. */
    private static int[] goals = new int[2];
    public static int shootoutKicks;
    public static int ringRadius;
    public static int ringAngle;
    public static boolean measureRequested;
    public static int restartSide;
    public static int restartX;
    public static int restartY;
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
    public static int challengeLevel;
    public static int difficultyLevel;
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
        // Units are appended at the registry's current count, so GameObject.resetAll must run
        // first. A later resetAll restarts count at 0 and writes over their slots.
        for (int t = 0; t < 2; t++) {
            Team team = new Team();
            team.side = t;
            for (int i = 0; i < team.units.length; i++) {
                Unit unit = new Unit();
                unit.team = team;
                unit.slot = i;
                // Slot 0 is the keeper and uses sheet 1; every other slot uses sheet 0.
                // SpriteSheet.sheets must already be loaded.
                unit.type = i == 0 ? 1 : 0;
                unit.sprite = SpriteSheet.sheets[unit.type];
                GameObject.objects[GameObject.count++] = unit;
                team.units[i] = unit;
            }
            team.keeper = team.units[0];
            // Team 0 gets controller 1, which isUserTaking and restart read as the user's side.
            team.controller = 1 - t;
            teams[t] = team;
        }
        teamA = teams[0];
        teamB = teams[1];
    }

    /** Goal line, touchline, posts and crossbar, the penalty area and spot, in world units. */
    static final int GOAL_X = 134400, TOUCH_Y = 85248, POST_Y = 9216, BAR_Z = 6246;
    /**
     * GOAL_X - BOX_X = 42240 is the depth of the penalty area from the goal line.
     */
    static final int BOX_X = 92160, BOX_Y = 51584, SPOT_X = 106496;

    public static void refresh() {
        state = -1;
        subState = 0;
        phaseTimer = 0;
    }

    /** The left soft key or FIRE, as the restarts and the end of a period take them. */
    private static boolean confirmed() {
        return GameCanvas.isKeyPressed(256) || GameCanvas.isKeyPressed(8192);
    }

    /** One frame of the referee: the intro, the restarts, open play and the end of a period. */
    public static void update() {
        if (teamA == null) {
            return;
        }
        // phaseTimer counts frames since the last next(), which resets it to 0.
        phaseTimer++;
        blinkTimer++;
        switch (state) {
            case 11:
                // The intro runs 11, then 12, then 13, then the kick-off (situation 2).
                if (phaseTimer > 80) {
                    next(12);
                }
                break;
            case 12:
                if (phaseTimer > 600 || confirmed()) {
                    next(13);
                }
                break;
            case 13:
                if (phaseTimer > 150 || confirmed()) {
                    startSituation(2, activeSide, 0, 1536);
                }
                break;
            case 0:
                play();
                break;
            case 1:
                // The goal scene: its texts run to 200, the replay returns with step 4; the
                // trainings have no replay.
                if (subState == 4 || phaseTimer >= 200
                        && (GameCanvas.trainingType == 2 || GameCanvas.trainingType == 6)) {
                    startSituation(2, 1 - scoringTeam, 0, 1536);
                } else if (phaseTimer >= 200) {
                    next(16);
                }
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 7:
            case 8:
            case 20:
                restart();
                break;
            case 9:
                // && binds before ||: the end of a period can be confirmed after 120 frames and
                // ends by itself after 400.
                if (phaseTimer > 120 && confirmed() || phaseTimer > 400) {
                    // The state is cleared before finishPeriod runs, so a state that finishPeriod
                    // sets is kept.
                    next(-1);
                    GameCanvas.finishPeriod();
                }
                break;
        }
    }

    /**
     * What each training tip (402 on) asks before the next one comes: 0 a little play, 1 the
     * ball, 2 a pass received, 3 the ball in the area, 4 a goal, 5 a shot (a goal skips the next
     * tip), 6 the ball won back; 7 nothing: the last tip stays until the right soft key.
     */
    private static final byte[] TASKS = {0, 0, 1, 2, 0, 2, 3, 5, 4, 0, 7, 0, 3, 6, 0, 0, 2, 3, 4, 7};

    /**
     * One frame of a training (GameCanvas.trainingType 6), before the match's own: step stageId
     * (the tutorial's from 0, the skill drills' from 33) shows its tip in the info box, which
     * pauses play until the left soft key closes it after its timeout; the next step comes once
     * the user did what the tip asks.
     */
    public static void updateTraining() {
        // TASKS covers tips 402 to 421, so stageId must be 0 to 19 or 33 to 41. Any other stageId
        // indexes TASKS out of range.
        int tip = stageId < 33 ? 402 + stageId : 380 + stageId;
        // The first frame of a new tip only sets it up and returns, so its task is checked from
        // the next frame on.
        if (messageId != tip) {
            messageId = tip;
            paused = true;
            timeout = GameCanvas.elapsedTime + 30;
            Unit.passTarget = Unit.scorer = Unit.previousTouch = null;
            // the drills: the keeper and two forwards against the keeper and a defender, later
            // the whole team against three defenders
            for (int i = 0; i < 11; i++) {
                // Before tip 417 only the keeper (slot 0) and slots 9 and 10 are active.
                teamA.units[i].active = tip >= 417 || i == 0 || i > 8;
            }
            backlineActive = tip >= 419;
            return;
        }
        Unit me = Unit.selected != null && Unit.selected.team == teamA ? Unit.selected : null;
        int goal = teamA.reversed ? GOAL_X : -GOAL_X;
        boolean done;
        switch (TASKS[tip - 402]) {
            case 0:
                done = GameCanvas.elapsedTime - startTime > 50;
                break;
            case 1:
                done = me != null;
                break;
            case 2:
                done = me != null && me == Unit.passTarget;
                break;
            case 3:
                // Inside the area means within 42240 of the goal line the team attacks, and within
                // BOX_Y of the centre line.
                done = me != null && GameCanvas.absValue(goal - me.worldX) < GOAL_X - BOX_X
                        && GameCanvas.absValue(me.worldY) < BOX_Y;
                break;
            case 4:
                done = state == 1;
                break;
            case 5:
                // On a goal, this step and the done step below both add one, so the next tip is
                // skipped.
                stageId += state == 1 ? 1 : 0;
                done = state == 1 || Unit.scorer != null && Unit.selected != null;
                break;
            case 6:
                done = me != null && Unit.previousTouch != null && Unit.previousTouch.team == teamB;
                break;
            default:
                done = false;
        }
        if (done) {
            stageId++;
        }
    }

    /**
     * prevPhase is what a substitution pause (state 20) resumes.
     */
    private static void next(int s) {
        prevPhase = state;
        state = s;
        subState = 0;
        phaseTimer = 0;
    }

    /**
     * Starts a situation: the intro, a kick-off, a restart, the end of a period, or play
     * again after a substitution. The ball is placed at x, y for the restarts, the taker of team
     * side is chosen and the players go to their places.
     */
    public static void startSituation(int kind, int side, int x, int y) {
        next(kind);
        if (kind == 9) {
            GameCanvas.commentaryText = GameCanvas.getString(GameCanvas.matchPeriod % 2 == 1 && GameCanvas.matchPeriod != 99 ? 368 : 369);
        }
        // The end of a period, state 16 and the substitution pause leave the ball and the players
        // where they are.
        if (kind == 9 || kind == 16 || kind == 20) {
            return;
        }
        currentTeam = side;
        restartSide = side;
        restartX = x;
        restartY = y;
        GameObject ball = GameObject.ball;
        // The intro (11) does not move the ball.
        if (kind != 11) {
            ball.worldX = x;
            ball.worldY = y;
            ball.worldZ = 0;
            ball.velocityX = ball.velocityY = ball.velocityZ = 0;
        }
        Unit.selected = null;
        Team taking = teams[side];
        for (int t = 0; t < 2; t++) {
            teams[t].placeAt(kind, t == side);
        }
        // On a goal kick (4) and in the intro the keeper is the taker; otherwise it is the taking
        // team's player nearest the ball.
        focusPlayer = kind == 4 || kind == 11 ? taking.keeper : taking.nearest(x, y, false);
        if (kind == 8) {
            // At a penalty the defending keeper goes to the centre of the goal line at the ball's
            // end.
            teams[1 - side].keeper.worldX = x > 0 ? GOAL_X : -GOAL_X;
            teams[1 - side].keeper.worldY = 0;
            direction = 0;
        }
        if (kind != 11) {
            // The taker stands 1024 nearer the centre line than the ball. At x = 0 he stands on
            // the plus side.
            focusPlayer.worldX = x - (x > 0 ? 1024 : -1024);
            focusPlayer.worldY = y;
            focusPlayer.targetX = focusPlayer.worldX;
            focusPlayer.targetY = y;
            focusPlayer.take();
        }
        // The controlled player is picked only after both teams are placed.
        Unit.controlledPlayer = teamA.nearest(x, y, true);
        if (kind == 11) {
            // the intro stays on the view its caller set, then follows the line-ups' panel, which
            // is no player and so has no lead
            GameCanvas.followObject(false, GameObject.panelA, false);
            GameCanvas.followTarget(false, GameObject.panelA, GameCanvas.cameraX + 120, GameCanvas.cameraY + 160, 0, 40);
        } else {
            // the kick-off and the restarts: the whole view snaps back to play and its taker
            GameCanvas.resetCamera(true);
        }
    }

    /** A restart waits for its taker: the user's team's until FIRE or a few seconds, the other's a moment. */
    private static void restart() {
        // A kick-off holds for its first 20 frames, with subState 5.
        if (state == 2 && phaseTimer < 20) {
            subState = 5;
            return;
        }
        subState = 0;
        Unit taker = focusPlayer;
        if (state == 20) {
            // the substitutes are on: the situation the pause interrupted goes on
            if (phaseTimer > 10) {
                GameCanvas.announcedSubsLeft[0] = GameCanvas.subsLeft[0];
                // Situations 2 to 8 are started again from the saved side and spot, which also
                // puts the players back in place. Any other state simply resumes.
                if (prevPhase >= 2 && prevPhase <= 8) {
                    startSituation(prevPhase, restartSide, restartX, restartY);
                } else {
                    next(prevPhase);
                }
            }
            return;
        }
        if (state == 8 && teamA == teams[1 - currentTeam]) {
            // the user keeps goal: left or right chooses the dive
            subState = 5;
            if (GameCanvas.isKeyPressed(64)) {
                direction = -1;
            } else if (GameCanvas.isKeyPressed(4)) {
                direction = 1;
            }
        }
        boolean user = taker.team.controller == 1;
        // A user taker kicks on confirm after 10 frames, or by himself after 90. A computer taker
        // kicks after 30.
        if (user ? phaseTimer > 10 && confirmed() || phaseTimer > 90 : phaseTimer > 30) {
            if (state == 8) {
                penaltyTaker = taker;
                // The aim stays 1536 inside each post.
                int aim = GameCanvas.randomRange(-POST_Y + 1536, POST_Y - 1536);
                taker.shoot(aim);
                Unit keeper = teams[1 - currentTeam].keeper;
                // When the user takes the kick, the computer keeper dives at random to -1, 0 or 1
                // times 6144. Otherwise the user's direction is used. Example: aim 4000 against a
                // dive to 6144 is 2144 apart, under 3072, so the keeper saves it.
                keeper.worldY = (user ? GameCanvas.randomRange(-1, 1) : direction) * 6144;
                if (GameCanvas.absValue(keeper.worldY - aim) < 3072) {
                    // the keeper dived the right way and holds it
                    keeper.take();
                }
            } else {
                // The pass flag is set for goal kicks (4) and corners (5).
                taker.pass(state == 4 || state == 5);
            }
            next(0);
        }
    }

    /** Open play: who has the ball, and whether it left the pitch or went in. */
    private static void play() {
        GameObject ball = GameObject.ball;
        // The side of the last touch decides throw-ins and goal-line restarts. activeSide stands
        // in for it before anyone has touched the ball.
        int side = Unit.lastTouch == null ? activeSide : Unit.lastTouch.team.side;
        if (ball.worldX > GOAL_X || ball.worldX < -GOAL_X) {
            boolean plusEnd = ball.worldX > 0;
            // the team whose goal this is: the one that plays towards the other end
            int defending = teams[0].reversed == plusEnd ? 1 : 0;
            if (ball.worldY > -POST_Y && ball.worldY < POST_Y && ball.worldZ < BAR_Z) {
                goal(1 - defending);
            } else if (side == defending) {
                GameCanvas.countMatchStat(1 - defending, 2);
                startSituation(5, 1 - defending, plusEnd ? GOAL_X : -GOAL_X, ball.worldY > 0 ? TOUCH_Y : -TOUCH_Y);
            } else {
                GameCanvas.countMatchStat(defending, 6);
                startSituation(4, defending, plusEnd ? 121856 : -121856, ball.worldY > 0 ? 10240 : -10240);
            }
            // In a shoot-out any crossing of the goal line ends the kick; state 1 means goal()
            // just ran.
            if (GameCanvas.matchPeriod == 99) {
                shootout(state == 1);
            }
        } else if (ball.worldY > TOUCH_Y || ball.worldY < -TOUCH_Y) {
            GameCanvas.countMatchStat(1 - side, 7);
            startSituation(3, 1 - side, ball.worldX, ball.worldY > 0 ? TOUCH_Y : -TOUCH_Y);
        } else if (GameCanvas.matchPeriod == 99 && (Unit.selected != null
                || GameCanvas.approxDistance(ball.velocityX, ball.velocityY) < 64)) {
            // the penalty is saved, or dies before the line
            shootout(false);
        }
    }

    /** A goal for side: counted, logged, then the goal scene. */
    private static void goal(int side) {
        teams[side].score++;
        scoringTeam = side;
        GameCanvas.logGoal(side);
        // Only the ground speeds are zeroed, so a ball in the air still falls.
        GameObject.ball.velocityX = GameObject.ball.velocityY = 0;
        next(1);
        currentTeam = side;
        // the goal scene pans to the ball in the net, then follows the scoring side's nearest man
        GameCanvas.worldToScreen(GameObject.ball.worldX, GameObject.ball.worldY, 0);
        GameCanvas.followTarget(false, teams[side].nearest(GameObject.ball.worldX, GameObject.ball.worldY, false),
                GameCanvas.projectedX, GameCanvas.projectedY, 4, 30);
    }

    /** A kick of the shoot-out is over: the next one, or the end once a side has won. */
    private static void shootout(boolean scored) {
        // Kick number shotCount is taken by side shotCount % 2, and its goal is counted on that
        // side.
        shotResults[shotCount % 10] = scored;
        if (scored) {
            goals[shotCount % 2]++;
            next(8);
        }
        shotCount++;
        // Example: after 3 kicks, taken0 = 2 and taken1 = 1.
        int taken0 = (shotCount + 1) / 2;
        int taken1 = shotCount / 2;
        int left0 = Math.max(0, 5 - taken0);
        int left1 = Math.max(0, 5 - taken1);
        // The shoot-out is decided when a side cannot catch up even by scoring all of its first
        // five kicks (3-0 after three each: 0 + 2 < 3). After five each, it is decided as soon as
        // the kicks taken are equal and the goals differ.
        boolean decided = goals[0] + left0 < goals[1] || goals[1] + left1 < goals[0]
                || taken0 >= 5 && taken0 == taken1 && goals[0] != goals[1];
        if (decided) {
            startSituation(9, currentTeam, 0, 0);
        } else {
            shootoutKicks = shotCount;
            activeSide = shotCount % 2;
            // Side 0 kicks from the plus spot and side 1 from the minus spot.
            startSituation(8, activeSide, activeSide == 0 ? SPOT_X : -SPOT_X, 0);
        }
    }

    /** Swaps the places of two players that changed slots in a substitution. */
    public static void swapUnits(Unit a, Unit b) {
        int x = a.worldX;
        int y = a.worldY;
        a.worldX = b.worldX;
        a.worldY = b.worldY;
        b.worldX = x;
        b.worldY = y;
        // Formation place and role swap along with position, so each player takes the other's job,
        // and the taker reference follows the place.
        int fx = a.formationX;
        int fy = a.formationY;
        int role = a.role;
        a.formationX = b.formationX;
        a.formationY = b.formationY;
        a.role = b.role;
        b.formationX = fx;
        b.formationY = fy;
        b.role = role;
        if (focusPlayer == a) {
            focusPlayer = b;
        } else if (focusPlayer == b) {
            focusPlayer = a;
        }
    }

    /** A new match: nobody on the ball, no shoot-out yet. */
    public static void initState() {
        // The team scores are not reset here.
        Unit.selected = Unit.passTarget = Unit.lastTouch = Unit.previousTouch = null;
        Unit.scorer = Unit.assistant = null;
        shotCount = 0;
        goals[0] = goals[1] = 0;
        shootoutKicks = 0;
    }

    public static boolean isHalted() {
        return false;
    }

    /** A free kick shows its distance to the goal. */
    public static boolean isMeasuring() {
        return state == 7 && phaseTimer > 8;
    }

    /** From the ball to the goal that the kicking team attacks, in 0.1 m. */
    public static int getDistance() {
        int goal = teams[currentTeam].reversed ? GOAL_X : -GOAL_X;
        // Example: 25600 world units >> 8 = 100, which is 10 m.
        return GameCanvas.approxDistance(goal - GameObject.ball.worldX, GameObject.ball.worldY) >> 8;
    }

    /** The user's side takes this set piece. */
    public static boolean isUserTaking() {
        return teams[currentTeam].controller == 1;
    }

    public static void updateTransition() {
        // A transition ends on its 17th update, and transitionTime is reset to 0 for the next one.
        if (transitioning && ++transitionTime > 16) {
            transitioning = false;
            transitionTime = 0;
        }
    }
}
