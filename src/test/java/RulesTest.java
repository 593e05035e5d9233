import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules that stop and restart play, the halves and the result, through the match state. */
public class RulesTest {
    private static void openPlay() throws Exception {
        Emulator.waitFor("open play", 20000, () -> GameState.state == 0);
    }

    /** Puts the ball at x, y as last touched by the given player, and lets a frame run. */
    private static void ball(int x, int y, Unit last) throws Exception {
        // Clearing selected leaves lastTouch to decide who put the ball out. The two frames let
        // the rule apply.
        Unit.selected = null;
        Unit.lastTouch = last;
        GameObject.placeBall(x, y);
        Emulator.frames(2);
    }

    @Test
    public void theBallOutOfPlayGoalsFoulsAndHalves() throws Exception {
        Emulator.startQuickMatch();
        openPlay();
        Team a = GameState.teamA;
        Team b = GameState.teamB;
        // the end a attacks, and b defends
        int end = a.reversed ? GameState.GOAL_X : -GameState.GOAL_X;
        // 3000 past the goal line, on the far side from the pitch.
        int out = end > 0 ? 3000 : -3000;

        // Off the touchline from a's player: a throw-in for team 1, with the ball put back on the
        // line.
        ball(20000, GameState.TOUCH_Y + 2000, a.units[5]);
        assertEquals("throw-in", 3, GameState.state);
        assertEquals(1, GameState.currentTeam);
        assertEquals(GameState.TOUCH_Y, GameObject.ball.worldY);
        openPlay();

        // Over the goal line wide of the goal from a's player: a goal kick for team 1.
        ball(end + out, 40000, a.units[9]);
        assertEquals("goal kick", 4, GameState.state);
        assertEquals(1, GameState.currentTeam);
        openPlay();

        // From b's player: a corner for team 0, with the ball on the goal line.
        ball(end + out, -40000, b.units[3]);
        assertEquals("corner", 5, GameState.state);
        assertEquals(0, GameState.currentTeam);
        assertEquals(end, GameObject.ball.worldX);
        openPlay();

        // At y 0 the ball is in the goal. It must count in goalRecordCount too.
        ball(end + out, 0, a.units[9]);
        assertEquals("goal", 1, GameState.state);
        assertEquals(1, a.score);
        assertEquals(1, Emulator.get("goalRecordCount"));

        // Restarts play with a kick-off directly instead of going through the goal's replay.
        GameState.startSituation(2, 1, 0, 1536);
        openPlay();
        Unit on = a.units[9];
        // 9000 inside b's goal line at y 0, where the foul must give a penalty.
        on.worldX = end - out * 3;
        on.worldY = 0;
        Unit.foul(b.units[3], on);
        assertEquals("penalty", 8, GameState.state);
        assertEquals(end > 0 ? GameState.SPOT_X : -GameState.SPOT_X, GameObject.ball.worldX);
        openPlay();

        // the clock past the half's added time: the half ends, half-time, then the second half
        Emulator.endPeriod(60);
        assertEquals("half-time", 106, GameCanvas.screenId);
        // Recorded before the second half so the change of ends can be checked.
        boolean reversed = a.reversed;
        Emulator.press(Emulator.FIRE);
        assertEquals(4, GameCanvas.gameState);
        assertEquals(2, GameCanvas.matchPeriod);
        assertTrue("ends changed", a.reversed != reversed);

        // full time: the result, then the main menu
        Emulator.endPeriod(91);
        Emulator.waitFor("the result", 20000, () -> GameCanvas.gameState == 2 && GameCanvas.screenId == 106);
        // A few frames on the result before FIRE leads back to the main menu.
        Emulator.frames(5);
        Emulator.press(Emulator.FIRE);
        assertEquals(101, GameCanvas.screenId);
    }
}
