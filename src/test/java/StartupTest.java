/*
 * Walks the game from MIDlet start to the main menu through the emulator, checking static state on
 * GameCanvas and SoundEngine after each simulated key press. It waits for the loading frames and
 * moves the sound question's choice from No to index 0. It passes the splash to screen 101, then
 * turns the canvas to landscape and back to check pausing and resuming.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;

/** From the MIDlet's start to the main menu, as a player goes through it. */
public class StartupTest {
    @Test
    public void loadingTheSoundQuestionAndTheSplashLeadToTheMainMenu() throws Exception {
        Emulator.start();
        assertEquals(1, GameCanvas.gameState);
        Emulator.waitFor("loading frames", 10000, () -> GameCanvas.stateFrame > 3);
        assertTrue(GameCanvas.loaderObject.sprite.frames != null);

        // The long timeout covers the rest of loading; state 9 is the sound question.
        Emulator.waitFor("the sound question", 40000, () -> GameCanvas.gameState == 9);
        assertEquals("No is chosen at first", 1, Emulator.get("menuIndex"));
        Emulator.press(Emulator.UP);
        assertEquals(0, Emulator.get("menuIndex"));
        Emulator.press(Emulator.FIRE);
        assertEquals(8, GameCanvas.gameState);
        // After index 0 is chosen, state 8 must start track 10.
        Emulator.waitFor("the title track", 5000, () -> SoundEngine.playingIndex == 10);

        Emulator.press(Emulator.FIRE);
        assertEquals(2, GameCanvas.gameState);
        assertEquals(101, GameCanvas.screenId);
        Emulator.frames(4);
        Emulator.press(Emulator.DOWN);
        assertEquals(1, Emulator.get("menuIndex"));
        assertEquals("Friendly", GameCanvas.getString(27));

        // landscape pauses the run loop and stops the music, closing its player; paint shows the
        // message on the graphics it is given; portrait resumes it
        Player title = SoundEngine.player;
        // The player is kept before the resize, so the wait below checks this instance.
        Emulator.canvas.sizeChanged(320, 240);
        assertTrue(GameCanvas.inBackground);
        Emulator.waitFor("the title track's player closed", 5000, () -> title.getState() == Player.CLOSED);
        Image shot = Image.createImage(240, 320);
        int[] pixel = new int[1];
        // Repaints until the pixel at 10,10 reads opaque black, so one paint is not relied on.
        Emulator.waitFor("the landscape message", 5000, () -> {
            Emulator.canvas.paint(shot.getGraphics());
            shot.getRGB(pixel, 0, 1, 10, 10, 1, 1);
            return pixel[0] == 0xFF000000;
        });
        Emulator.canvas.sizeChanged(240, 320);
        assertFalse(GameCanvas.inBackground);
        // Advancing two frames runs the resumed loop.
        Emulator.frames(2);
    }
}
