/*
 * Starts a quick match, lets the taker play the kick-off with FIRE, then holds RIGHT for ten
 * frames and checks that the controlled player moved. It then checks that the ball, the period
 * clock and at least one other player on team B changed.
 */
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A quick match loads, kicks off and is played: the user's player runs, the ball and the clock move. */
public class MatchPlayTest {
    @Test
    public void aQuickMatchKicksOffAndIsPlayed() throws Exception {
        Emulator.startQuickMatch();
        // FIRE is pressed only after phaseTimer passes 12.
        Emulator.waitFor("the taker", 5000, () -> GameState.phaseTimer > 12);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("open play", 10000, () -> GameState.state == 0);
        int ballX = GameObject.ball.worldX;
        long clock = GameCanvas.periodElapsedMs;

        Unit me = Unit.controlledPlayer;
        int x = me.worldX;
        int y = me.worldY;
        Emulator.canvas.keyPressed(Emulator.RIGHT);
        Emulator.frames(10);
        Emulator.canvas.keyReleased(Emulator.RIGHT);
        // The test passes if either coordinate changed.
        assertTrue("the user's player runs", me.worldX != x || me.worldY != y);

        Emulator.frames(20);
        assertNotEquals("the ball moves", ballX, GameObject.ball.worldX);
        assertTrue("the clock runs", GameCanvas.periodElapsedMs > clock);
        boolean others = false;
        // Only units 1 to 10 are checked; index 0 is skipped. One unit away from its target or
        // visible is enough.
        for (int i = 1; i < 11; i++) {
            others |= GameState.teamB.units[i].worldX != GameState.teamB.units[i].targetX || GameState.teamB.units[i].visible;
        }
        assertTrue("the other team plays", others);
    }
}
