/*
 * Walks a friendly through its setup screens into a match, then ends each period early through
 * Emulator.endPeriod, zeroing both scores before every later period so the match stays level. The
 * period counter must then read 3 and 4 for the two halves of extra time and 99 for the shoot-out,
 * which is left to play out on its own until one side leads.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/** A drawn friendly with extra time on goes to extra time, then to a shoot-out with a winner. */
public class ExtraTimeTest {
    @Test
    public void aDrawGoesToExtraTimeAndPenalties() throws Exception {
        Emulator.startAtMainMenu();
        Emulator.pressUntil(Emulator.DOWN, "menuIndex", 1);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        // The soft key stays down until the pre-match info screen appears, and is released only
        // after that; the wait fails after 20 seconds.
        Emulator.canvas.keyPressed(Emulator.SOFT_LEFT);
        Emulator.waitFor("the pre-match info", 20000, () -> GameCanvas.gameState == 10);
        Emulator.canvas.keyReleased(Emulator.SOFT_LEFT);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the line-ups", 15000, () -> GameState.state == 12);
        Emulator.press(Emulator.FIRE);

        // endPeriod sets the clock to matchDuration * 60 / 90, so a matchDuration of 90000 ms
        // would give 60000 ms, two thirds of the way through.
        Emulator.endPeriod(60);
        assertEquals("half-time", 106, GameCanvas.screenId);
        assertEquals("the half's end", GameCanvas.getString(368), GameCanvas.commentaryText);
        Emulator.press(Emulator.FIRE);
        // Both scores go back to 0 so the second half ends level, which is what sends the match to
        // extra time.
        GameState.teamA.score = GameState.teamB.score = 0;
        Emulator.endPeriod(91);
        assertEquals("extra time", 3, GameCanvas.matchPeriod);
        GameState.teamA.score = GameState.teamB.score = 0;
        // Sixteen minutes here is matchDuration * 16 / 90.
        Emulator.endPeriod(16);
        assertEquals(4, GameCanvas.matchPeriod);
        GameState.teamA.score = GameState.teamB.score = 0;
        Emulator.endPeriod(16);
        assertEquals("the shoot-out", 99, GameCanvas.matchPeriod);
        assertEquals(8, GameState.state);

        // The shoot-out gets up to 300 seconds, and FIRE is pressed only once phaseTimer passes
        // 121, the same threshold endPeriod uses.
        Emulator.waitFor("the shoot-out's end", 300000, () -> GameState.state == 9);
        Emulator.waitFor("the prompt", 20000, () -> GameState.phaseTimer > 121);
        assertNotEquals("a winner", GameState.teamA.score, GameState.teamB.score);
        assertEquals("the final whistle", GameCanvas.getString(369), GameCanvas.commentaryText);
        Emulator.press(Emulator.FIRE);
        // The result screen shares screen id 106 with the half-time screen asserted above.
        Emulator.waitFor("the result", 20000, () -> GameCanvas.gameState == 2 && GameCanvas.screenId == 106);
    }
}
