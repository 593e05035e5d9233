import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Exit asks first; No returns to the main menu, Yes shuts the game down and ends the MIDlet. */
public class ExitTest {
    @Test
    public void exitAsksAndYesEndsTheMidlet() throws Exception {
        Emulator.startAtMainMenu();
        Emulator.pressUntil(Emulator.UP, "menuIndex", 8);
        Emulator.press(Emulator.FIRE);
        assertEquals(124, GameCanvas.screenId);
        assertEquals("No is chosen at first", 1, Emulator.get("menuIndex"));
        Emulator.press(Emulator.FIRE);
        assertEquals(101, GameCanvas.screenId);

        Emulator.pressUntil(Emulator.UP, "menuIndex", 8);
        Emulator.press(Emulator.FIRE);
        Emulator.pressUntil(Emulator.UP, "menuIndex", 0);
        Emulator.canvas.keyPressed(Emulator.FIRE);
        Emulator.waitFor("the MIDlet's end", 5000, () -> GameMIDlet.instance == null);
    }
}
