/*
 * Opens the team picker (103) with FIRE, moves the cursor right and holds FIRE. It checks that the
 * match loads within two seconds with the highlighted team in slot 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A quick match: the picked team goes into the match's loading. */
public class QuickMatchTest {
    @Test
    public void aQuickMatchStartsWithThePickedTeam() throws Exception {
        Emulator.startAtMainMenu();
        Emulator.press(Emulator.FIRE);
        assertEquals(103, GameCanvas.screenId);
        Emulator.press(Emulator.RIGHT);
        int team = Emulator.teamUnderCursor();
        // The key is never released in this test.
        Emulator.canvas.keyPressed(Emulator.FIRE);
        Emulator.waitFor("the match's loading", 2000, () -> GameCanvas.gameState == 6);
        assertEquals(team, Emulator.teams()[0]);
    }

}
