import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** From the MIDlet's start to the main menu, as a player goes through it. */
public class StartupTest {
    @Test
    public void loadingTheSoundQuestionAndTheSplashLeadToTheMainMenu() throws Exception {
        Emulator.start();
        assertEquals(1, GameCanvas.gameState);
        Emulator.waitFor("loading frames", 10000, () -> GameCanvas.animFrame3 > 3);
        assertTrue(GameCanvas.loaderObject.sprite.frames != null);

        Emulator.waitFor("the sound question", 40000, () -> GameCanvas.gameState == 9);
        assertEquals("No is chosen at first", 1, Emulator.get("menuIndex"));
        Emulator.press(Emulator.UP);
        assertEquals(0, Emulator.get("menuIndex"));
        Emulator.press(Emulator.FIRE);
        assertEquals(8, GameCanvas.gameState);
        Emulator.waitFor("the title track", 5000, () -> SoundEngine.playingIndex == 10);

        Emulator.press(Emulator.FIRE);
        assertEquals(2, GameCanvas.gameState);
        assertEquals(101, GameCanvas.screenId);
        Emulator.frames(4);
        Emulator.press(Emulator.DOWN);
        assertEquals(1, Emulator.get("menuIndex"));
        assertEquals("Friendly", GameCanvas.getString(27));

        // landscape pauses the run loop; portrait resumes it
        Emulator.canvas.sizeChanged(320, 240);
        assertTrue(GameCanvas.inBackground);
        Emulator.canvas.sizeChanged(240, 320);
        assertFalse(GameCanvas.inBackground);
        Emulator.frames(2);
    }
}
