/*
 * Runs three tests in name order over one quick match and one emulator: hiding the canvas pauses
 * the game, a goal is replayed, and the pause menu handles a substitution and quitting. Only the
 * first test starts the match. The second and third continue from the state the previous test
 * left, so none can run on its own.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One quick match, in order: the auto-pause, the goal's replay, then the pause menu and quitting. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
    /**
     * Waits for state 0 with gameState 4, then five more frames.
     */
    private static void openPlay() throws Exception {
        Emulator.waitFor("open play", 30000, () -> GameState.state == 0 && GameCanvas.gameState == 4);
        Emulator.frames(5);
    }

    @Test
    public void a_hidingTheGamePausesItAndShowingItKeepsThePause() throws Exception {
        Emulator.startQuickMatch();
        openPlay();
        Display display = Display.getDisplay(GameMIDlet.instance);
        // Making a Form current hides the canvas, which must bring up the pause screen, id 3.
        display.setCurrent(new Form("call"));
        Emulator.waitFor("the pause", 5000, () -> GameCanvas.screenId == 3);
        // After the canvas is shown again the game stays on the pause screen (gameState 2) until
        // SOFT_RIGHT resumes it.
        display.setCurrent(Emulator.canvas);
        Emulator.frames(5);
        assertEquals(2, GameCanvas.gameState);
        assertEquals(3, GameCanvas.screenId);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(4, GameCanvas.gameState);
    }

    @Test
    public void b_aGoalIsReplayedAndPlayGoesOn() throws Exception {
        openPlay();
        Team b = GameState.teamB;
        // end is team B's attacking end, mirroring the goal setup RulesTest uses for team A; the
        // ball goes 3000 past it at y 0 with a B player as last touch. With end equal to GOAL_X,
        // that gives GOAL_X + 3000.
        int end = b.reversed ? GameState.GOAL_X : -GameState.GOAL_X;
        Unit.lastTouch = b.units[9];
        GameObject.placeBall(end + (end > 0 ? 3000 : -3000), 0);
        Emulator.waitFor("the replay", 30000, () -> GameCanvas.screenId == 50);
        // gridStride serves as the replay's progress mark: it must change while playing, hold
        // still after FIRE, and change again after LEFT is held.
        int start = (Integer) Emulator.get("gridStride");
        Emulator.frames(3);
        assertTrue("plays", (Integer) Emulator.get("gridStride") != start);
        Emulator.press(Emulator.FIRE);
        int paused = (Integer) Emulator.get("gridStride");
        Emulator.frames(3);
        assertEquals("paused", paused, Emulator.get("gridStride"));
        Emulator.canvas.keyPressed(Emulator.LEFT);
        Emulator.frames(3);
        Emulator.canvas.keyReleased(Emulator.LEFT);
        Emulator.frames(2);
        assertTrue("rewound", (Integer) Emulator.get("gridStride") != paused);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(4, GameCanvas.gameState);
        Emulator.waitFor("the kick-off", 5000, () -> GameState.state == 2);
    }

    @Test
    public void c_aSubstitutionInThePauseMenuComesOnAndQuitEndsTheMatch() throws Exception {
        openPlay();
        // names is the row array itself, so the check on names[5] below sees a swap made in place.
        String[] names = ((String[][]) Emulator.get("squadPlayerNames"))[0];
        String substitute = names[12];
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals(3, GameCanvas.screenId);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals("line-up", 51, GameCanvas.screenId);
        // Row 5 is selected first and then row 12, the substitute captured above; FIRE on each
        // marks the swap.
        Emulator.pressUntil(Emulator.DOWN, "menuIndex", 5);
        Emulator.press(Emulator.FIRE);
        Emulator.pressUntil(Emulator.DOWN, "menuIndex", 12);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(3, GameCanvas.screenId);
        // The second SOFT_RIGHT leaves the pause menu and starts the substitution, state 20.
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals("the substitution", 20, GameState.state);
        assertEquals(substitute, names[5]);
        Emulator.waitFor("play on", 5000, () -> GameState.state == 0);

        // On the quit confirmation (124), No is chosen first, as in ExitTest, so FIRE returns to
        // the pause menu. The second time, UP moves to Yes before FIRE.
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.pressUntil(Emulator.DOWN, "menuIndex", 5);
        Emulator.press(Emulator.FIRE);
        assertEquals(124, GameCanvas.screenId);
        Emulator.press(Emulator.FIRE);
        assertEquals("No goes back", 3, GameCanvas.screenId);
        Emulator.pressUntil(Emulator.DOWN, "menuIndex", 5);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the main menu", 20000, () -> GameCanvas.gameState == 2 && GameCanvas.screenId == 101);
    }
}
