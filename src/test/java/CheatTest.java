/*
 * Checks the hidden keys in name order, each test going on from the screen the last one left. The
 * cheat sequence sets cheatActive, and four digits on the team picker clear lockedTeamMask. In a
 * match, the debug keys set restart situations for a given side, show the animation frames and end
 * the match with a set score. The won, drawn and lost results then appear in the picker's record
 * for the team.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The hidden keys, in order: cheat mode, the secret unlock, the debug menu's restarts, frames and results. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CheatTest {
    /**
     * FIRE is held down through keyPressed, not tapped, until the match reaches gameState 4 with
     * state 2, and only then released.
     */
    private static void startMatch() throws Exception {
        Emulator.pressUntil(Emulator.DOWN, "menuIndex", 0);
        Emulator.press(Emulator.FIRE);
        Emulator.canvas.keyPressed(Emulator.FIRE);
        Emulator.waitFor("the kick-off", 20000, () -> GameCanvas.gameState == 4 && GameState.state == 2);
        Emulator.canvas.keyReleased(Emulator.FIRE);
    }

    @Test
    public void a_theCheatSequenceTurnsCheatModeOn() throws Exception {
        Emulator.startAtMainMenu();
        Emulator.enterCheatMode();
        assertTrue(GameCanvas.cheatActive);
    }

    @Test
    public void b_theSecretOnTheTeamPickerUnlocksTheBonusTeams() throws Exception {
        Emulator.pressUntil(Emulator.DOWN, "menuIndex", 0);
        Emulator.press(Emulator.FIRE);
        assertEquals(103, GameCanvas.screenId);
        // 511 has its nine low bits set, so nine teams are locked before the secret is typed.
        assertEquals(511, Emulator.get("lockedTeamMask"));
        // The keys go in as their character codes.
        for (int key : new int[] {'0', '1', '3', '0'}) {
            Emulator.press(key);
        }
        assertEquals(0, Emulator.get("lockedTeamMask"));
        Emulator.press(Emulator.SOFT_RIGHT);
    }

    @Test
    public void c_theDebugMenuSetsRestartsAndShowsFrames() throws Exception {
        startMatch();
        // Each row holds a debug key, the state it must start and 0 for teamA or 1 for teamB as
        // the side that must become currentTeam.
        int[][] keyStateSide = {{'1', 7, 0}, {'3', 7, 1}, {'7', 5, 0}, {'9', 4, 0}};
        for (int[] k : keyStateSide) {
            Emulator.debugKey(k[0]);
            assertEquals(k[1], GameState.state);
            assertEquals((k[2] == 0 ? GameState.teamA : GameState.teamB).side, GameState.currentTeam);
        }
        Emulator.debugKey('*');
        assertEquals(186, Emulator.get("debugFrameStart"));
        // Each frame takes four ints in rects, so a length over 4 × 194 means frame 194 exists.
        assertTrue("frames 177..194", GameObject.hud.sprite.rects.length / 4 > 194);
        Emulator.press(Emulator.SOFT_RIGHT);
    }

    @Test
    public void d_theDebugMenuEndsTheMatch() throws Exception {
        // Each row holds a debug key and the teamA and teamB scores it must leave: 3-0, 0-0 and
        // 0-3, one won, one drawn and one lost match for the user.
        int[][] keyScores = {{'4', 3, 0}, {Emulator.FIRE, 0, 0}, {'6', 0, 3}};
        for (int[] k : keyScores) {
            // A new match is started only when gameState is not already 4.
            if (GameCanvas.gameState != 4) {
                startMatch();
            }
            Emulator.debugKey(k[0]);
            assertEquals(k[1], GameState.teamA.score);
            assertEquals(k[2], GameState.teamB.score);
            Emulator.waitFor("the result", 20000, () -> GameCanvas.gameState == 2 && GameCanvas.screenId == 106);
            Emulator.press(Emulator.FIRE);
            Emulator.waitFor("the main menu", 20000, () -> GameCanvas.gameState == 2 && GameCanvas.screenId == 101);
        }
        // the team picker's line counts the won, the drawn and the lost match with the team
        Emulator.press(Emulator.FIRE);
        int team = Emulator.teamUnderCursor();
        byte[] records = (byte[]) Emulator.get("teamRecords");
        String[] line = {GameCanvas.getString(275), GameCanvas.getString(276), GameCanvas.getString(277)};
        assertArrayEquals(new String[] {"Won", "Drawn", "Lost"}, line);
        // teamRecords holds three bytes per team, so the team's bytes start at 3 × team; after the
        // loop each must be 1.
        assertArrayEquals(new byte[] {1, 1, 1}, java.util.Arrays.copyOfRange(records, 3 * team, 3 * team + 3));
    }
}
