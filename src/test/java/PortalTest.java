import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The touch device's extra main-menu entry opens the code entry screen, which leads back. */
public class PortalTest {
    @Test
    public void moreGamesOpensCodeEntryAndReturnsToTheMainMenu() throws Exception {
        Emulator.startAtMainMenu();
        // Index 4 is the extra entry on this device's main menu.
        Emulator.pressUntil(Emulator.DOWN, "menuIndex", 4);
        Emulator.press(Emulator.FIRE);
        assertEquals(132, GameCanvas.screenId);
        // UP enters one character, so the code's length becomes 1.
        Emulator.press(Emulator.UP);
        assertEquals(1, CodeEntry.getLength());
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor("the main menu", 10000, () -> GameCanvas.gameState == 2 && GameCanvas.screenId == 101);
    }
}
