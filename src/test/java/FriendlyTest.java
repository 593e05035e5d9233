/*
 * Steps through each friendly setup screen in turn: two team picks, kit, match length, formation
 * and a line-up swap. It records each choice and checks it against the loaded match's slots,
 * formation and duration. It then plays through the intro and line-ups and checks that the camera
 * keeps the ball on screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A friendly: teams, kits, length, formation and line-up go into the match, which the view follows after its intro. */
public class FriendlyTest {
    @Test
    public void aFriendlyPassesItsChoicesToTheMatch() throws Exception {
        Emulator.startAtMainMenu();
        Emulator.pressUntil(Emulator.DOWN, "menuIndex", 1);
        Emulator.press(Emulator.FIRE);
        // teamUnderCursor reads teamPickerGrid at cursorRow and cursorCol, so this is the team
        // highlighted when the picker opens.
        int first = Emulator.teamUnderCursor();
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.RIGHT);
        int second = Emulator.teamUnderCursor();
        Emulator.press(Emulator.FIRE);
        assertEquals(104, GameCanvas.screenId);
        int kit = GameCanvas.kitChoice;
        Emulator.press(Emulator.RIGHT);
        assertNotEquals(kit, GameCanvas.kitChoice);

        Emulator.press(Emulator.FIRE);
        assertEquals(102, GameCanvas.screenId);
        Emulator.press(Emulator.RIGHT);
        // The index is read after the RIGHT press and used below as the index into timeLimits.
        int length = (Integer) Emulator.get("matchLengthIndex");
        Emulator.press(Emulator.FIRE);
        assertEquals(105, GameCanvas.screenId);
        Emulator.press(Emulator.RIGHT);
        int formation = GameCanvas.formationIndex;
        assertEquals("4-3-3", GameCanvas.formationNames[0]);

        Emulator.press(Emulator.FIRE);
        assertEquals(51, GameCanvas.screenId);
        // After reaching row 1, the sequence FIRE, DOWN, FIRE must swap the names in slots 1 and 2
        // of the first squad.
        Emulator.pressUntil(Emulator.DOWN, "menuIndex", 1);
        String one = GameCanvas.squadPlayerNames[0][1];
        String two = GameCanvas.squadPlayerNames[0][2];
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals("the two defenders swap places", two, GameCanvas.squadPlayerNames[0][1]);
        assertEquals(one, GameCanvas.squadPlayerNames[0][2]);
        // The soft key is held while the loading state is checked and released only after the
        // assertions.
        Emulator.canvas.keyPressed(Emulator.SOFT_LEFT);
        Emulator.waitFor("the match's loading", 2000, () -> GameCanvas.gameState == 6);
        assertEquals(first, Emulator.teams()[0]);
        assertEquals(second, Emulator.teams()[1]);
        assertEquals(formation, GameState.teamA.position);
        byte[] limits = (byte[]) Emulator.get("timeLimits");
        // timeLimits holds minutes, so a limit of 5 must give a matchDuration of 300000 ms.
        assertEquals(limits[length] * 60000, Emulator.get("matchDuration"));
        Emulator.canvas.keyReleased(Emulator.SOFT_LEFT);

        // after the intro the view comes back to the pitch and follows the ball
        Emulator.kickOff();
        // Passes once any cell other than -1 has one of its top two bits set, so 0x40 counts but
        // 0x3F does not.
        Emulator.waitFor("the intro's board drawn with more than the brush's first frame", 15000, () -> {
            for (byte cell : GameCanvas.frameDataA) {
                if (cell != -1 && (cell & 0xC0) != 0) {
                    return true;
                }
            }
            return false;
        });
        Emulator.waitFor("the line-ups", 15000, () -> GameState.state == 12);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("open play", 30000, () -> GameState.state == 0);
        Emulator.frames(20);
        // The ball's camera-relative position must lie strictly inside 240 by 320.
        int x = GameObject.ball.screenX - GameCanvas.cameraX;
        int y = GameObject.ball.screenY - GameCanvas.cameraY;
        assertTrue("the ball is in view at " + x + ", " + y, x > 0 && x < 240 && y > 0 && y < 320);
    }
}
