import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The main menu's six-row window follows the choice down to Exit and wraps back; Exit asks first,
 * No returns to the main menu, Yes shuts the game down and ends the MIDlet.
 */
public class ExitTest {
    @Test
    public void exitAsksAndYesEndsTheMidlet() throws Exception {
        Emulator.startAtMainMenu();
        // Index 8 is Exit. Reaching it moves the six-row window down by one row.
        Emulator.pressUntil(Emulator.DOWN, "menuIndex", 8);
        assertEquals("the window moved down one row", 1, Emulator.get("menuScrollOffset"));
        Emulator.press(Emulator.DOWN);
        assertEquals(0, Emulator.get("menuIndex"));
        assertEquals("the window wrapped to the top", 0, Emulator.get("menuScrollOffset"));
        Emulator.press(Emulator.UP);
        assertEquals(8, Emulator.get("menuIndex"));
        assertEquals("the window shows the last six rows", 1, Emulator.get("menuScrollOffset"));
        Emulator.press(Emulator.FIRE);
        assertEquals(124, GameCanvas.screenId);
        assertEquals("No is chosen at first", 1, Emulator.get("menuIndex"));
        Emulator.press(Emulator.FIRE);
        assertEquals(101, GameCanvas.screenId);

        // From index 0, one UP wraps to Exit, as checked above.
        Emulator.pressUntil(Emulator.UP, "menuIndex", 8);
        Emulator.press(Emulator.FIRE);
        // On the question Yes is index 0, since No starts at 1.
        Emulator.pressUntil(Emulator.UP, "menuIndex", 0);
        // The key is never released: the MIDlet ends and instance becomes null.
        Emulator.canvas.keyPressed(Emulator.FIRE);
        Emulator.waitFor("the MIDlet's end", 5000, () -> GameMIDlet.instance == null);
    }
}
