/*
 * Drives the emulated game by key presses, with JUnit running the tests in name order so that each
 * one starts on the screen the previous one left; only the first calls startAtMainMenu. A
 * challenge is pressed through to the result screen and back to screen 101. Then the training
 * menu's three items are entered in turn: the tutorial's tips are checked for how they pause and
 * close, the drills for their opening tip and stage, and free practice for carrying on after a
 * goal.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** More modes, in order: a challenge match to its result, then the three trainings. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChallengeTrainingTest {
    /** From the training menu (131) into the chosen training's match. */
    private static void training(int item) throws Exception {
        // The item is chosen by stepping DOWN until menuIndex reads it, so the caller must already
        // be on the training menu.
        Emulator.pressUntil(Emulator.DOWN, "menuIndex", item);
        Emulator.press(Emulator.FIRE);
        Emulator.kickOff();
    }

    private static void tip(int id) throws Exception {
        // Waits until the game is both paused and showing message id, so a tip that is shown
        // without pausing does not count.
        Emulator.waitFor("tip " + id, 20000, () -> GameState.paused && GameState.messageId == id);
    }

    @Test
    public void a_aChallengeIsPlayedToItsResult() throws Exception {
        Emulator.startAtMainMenu();
        Emulator.pressUntil(Emulator.DOWN, "menuIndex", 3);
        Emulator.press(Emulator.FIRE);
        Emulator.pressUntil(Emulator.DOWN, "menuIndex", 2);
        Emulator.press(Emulator.FIRE);
        assertEquals(103, GameCanvas.screenId);
        // FIRE is pressed until gameState reads 6, which takes the menus from the team picker up
        // to the kick-off.
        Emulator.pressUntil(Emulator.FIRE, "gameState", 6);
        Emulator.kickOff();
        // FIRE goes in every six frames until gameState turns 2, so the match plays out under
        // those presses alone.
        while (GameCanvas.gameState != 2) {
            Emulator.press(Emulator.FIRE);
            Emulator.frames(6);
        }
        Emulator.waitFor("the result", 20000, () -> GameCanvas.screenId == 106);
        Emulator.press(Emulator.FIRE);
        assertEquals(101, GameCanvas.screenId);
    }

    @Test
    public void b_theTutorialShowsItsTipsAndTheRightKeyLeaves() throws Exception {
        // Starts from screen 101, where the challenge test left the game.
        Emulator.pressUntil(Emulator.DOWN, "menuIndex", 3);
        Emulator.press(Emulator.FIRE);
        Emulator.pressUntil(Emulator.DOWN, "menuIndex", 3);
        Emulator.press(Emulator.FIRE);
        assertEquals(131, GameCanvas.screenId);
        training(0);
        tip(402);
        Emulator.press(Emulator.SOFT_LEFT);
        // The first tip closes on the first SOFT_LEFT.
        assertTrue("the first tip closes at once", !GameState.paused);
        tip(403);
        Emulator.press(Emulator.SOFT_LEFT);
        // The second tip ignores SOFT_LEFT until elapsedTime has passed GameState.timeout, hence
        // the wait before the next press.
        assertTrue("not before its timeout", GameState.paused);
        Emulator.waitFor("the timeout", 10000, () -> GameCanvas.elapsedTime > GameState.timeout);
        Emulator.press(Emulator.SOFT_LEFT);
        assertTrue(!GameState.paused);
        tip(404);
        // SOFT_RIGHT on a tip leaves the training and goes back to the training menu.
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor("the training menu", 20000, () -> GameCanvas.gameState == 2 && GameCanvas.screenId == 131);
    }

    @Test
    public void c_theDrillsStartWithTheirOwnTip() throws Exception {
        training(1);
        tip(413);
        assertEquals(33, GameState.stageId);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor("the training menu", 20000, () -> GameCanvas.gameState == 2 && GameCanvas.screenId == 131);
    }

    @Test
    public void d_freePracticePlaysOnAfterAGoal() throws Exception {
        training(2);
        assertEquals(2, GameCanvas.trainingType);
        Emulator.waitFor("open play", 30000, () -> GameState.state == 0);
        // Unit 9 is made the last to touch the ball so the goal has a scorer.
        Unit.lastTouch = GameState.teamA.units[9];
        // GOAL_X + 3000 puts the ball behind the goal that teamA attacks, which is +x while
        // reversed is set, so the next frames count a goal.
        GameObject.placeBall(GameState.teamA.reversed ? GameState.GOAL_X + 3000 : -GameState.GOAL_X - 3000, 0);
        Emulator.waitFor("the goal", 5000, () -> GameState.state == 1);
        Emulator.waitFor("the kick-off", 30000, () -> GameState.state == 2);
    }
}
