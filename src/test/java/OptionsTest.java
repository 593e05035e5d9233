/*
 * Opens the options screen (120) from the main menu and toggles assist. It reads the saved record
 * back from the in-memory record store. It then visits the screens 121, 119 and 102, returning
 * from each with the right soft key, and finally returns to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The options, their saved record, help, about and the match settings reached from them. */
public class OptionsTest {
    @Test
    public void optionsToggleAndSaveAndLeadToHelpAboutAndSettings() throws Exception {
        Emulator.startAtMainMenu();
        Emulator.pressUntil(Emulator.DOWN, "menuIndex", 7);
        Emulator.press(Emulator.FIRE);
        assertEquals(120, GameCanvas.screenId);

        boolean assist = (Boolean) Emulator.get("assistOn");
        Emulator.press(Emulator.RIGHT);
        assertEquals(!assist, Emulator.get("assistOn"));
        // Opening with false does not create the store, so the test throws if the toggle wrote
        // nothing. Byte 294 of record 1 must be 1 when assist is now on, and 0 when it is now off.
        RecordStore store = RecordStore.openRecordStore("game_sav", false);
        byte[] saved = store.getRecord(1);
        store.closeRecordStore();
        assertEquals("assist is saved", assist ? 0 : 1, saved[294]);

        Emulator.pressUntil(Emulator.DOWN, "menuIndex", 4);
        Emulator.press(Emulator.FIRE);
        assertEquals(121, GameCanvas.screenId);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(120, GameCanvas.screenId);

        Emulator.pressUntil(Emulator.DOWN, "menuIndex", 6);
        Emulator.press(Emulator.FIRE);
        assertEquals(119, GameCanvas.screenId);
        // The property comes from the manifest that Emulator.start passes with --propertiesjad.
        assertTrue(GameMIDlet.midlet.getAppProperty("MIDlet-Version") != null);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(120, GameCanvas.screenId);

        Emulator.pressUntil(Emulator.UP, "menuIndex", 5);
        Emulator.press(Emulator.FIRE);
        assertEquals(102, GameCanvas.screenId);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(120, GameCanvas.screenId);

        // A second SOFT_RIGHT, from the options screen itself, goes back to the main menu.
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(101, GameCanvas.screenId);
    }
}
