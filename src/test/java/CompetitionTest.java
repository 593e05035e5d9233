/*
 * Plays competitions through the emulator in name order, with each test going on from the screen
 * the previous one left and the cheat mode's debug keys ending every match at once. The quick
 * cup's draw is checked against quickCupTeams, one round is played, and leaving and continuing
 * must restore the same round and table. A match abandoned before its kick-off counts as a 0-3
 * loss. A final is forced by filling the bracket with the user's slot and must clear a bit of
 * lockedTeamMask and the stored record. A league round is played away, and jumping past the last
 * round must swap teams between the two divisions. flagOnTheHomeLine compares screen pixels with
 * the flag image to find which side the intro names first.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.DeviceFactory;

/**
 * The competitions, in order: the quick cup's draw, a round, leaving and continuing; a match
 * abandoned; its final won
 * and a team unlocked; a league's round played away, table and season's end. Each match's intro
 * names its home team first; the cheat mode's debug menu ends each match.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CompetitionTest {
    /** From the hub through the fixtures, kits, tactics and line-up into the match, ended by the key. */
    private static void playRound(int key) throws Exception {
        // At most eight FIRE presses, stopping as soon as gameState leaves 2, take the hub's
        // screens into the match.
        for (int i = 0; i < 8 && GameCanvas.gameState == 2; i++) {
            Emulator.press(Emulator.FIRE);
        }
        Emulator.kickOff();
        assertEquals("the intro's home line", GameState.homeSide, flagOnTheHomeLine());
        // At most 40 FIRE presses skip the intro and restart phases until open play (state 0),
        // where the debug key is read.
        for (int i = 0; i < 40 && GameState.state != 0; i++) {
            Emulator.press(Emulator.FIRE);
        }
        Emulator.debugKey(key);
        Emulator.waitFor("the result", 30000, () -> GameCanvas.gameState == 2 && GameCanvas.screenId == 106);
        // Three frames pass on the result screen before FIRE is pressed.
        Emulator.frames(3);
        Emulator.press(Emulator.FIRE);
    }

    /**
     * Which team's flag (row of matchFlagsImage) stands on the home line of the intro's first banner:
     * the screen is read frame after frame while the banner is up, -1 if no flag is seen there.
     */
    private static int flagOnTheHomeLine() throws Exception {
        // The scan starts once the intro (state 11) has a phaseTimer of 13 or has ended, and it
        // stops at 90.
        Emulator.waitFor("the intro's banner", 20000, () -> GameState.state != 11 || GameState.phaseTimer >= 13);
        // This holds a 240 by 14 strip of the display starting at y 100, the home line of the
        // banner.
        int[] line = new int[240 * 14];
        // Each side's flag is 21 by 14 pixels, read from matchFlagsImage at y = side × 14.
        int[][] flags = new int[2][21 * 14];
        for (int side = 0; side < 2; side++) {
            ((Image) Emulator.get("matchFlagsImage")).getRGB(flags[side], 0, 21, 0, side * 14, 21, 14);
        }
        while (GameState.state == 11 && GameState.phaseTimer < 90) {
            DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(line, 0, 240, 0, 100, 240, 14);
            for (int side = 0; side < 2; side++) {
                int[] flag = flags[side];
                search: for (int x = 0; x <= 240 - 21; x++) {
                    for (int i = 0; i < flag.length; i++) {
                        // Flag pixel i sits in row i / 21 and column i % 21, so on the screen it
                        // is at row × 240 + x + column; i = 22 at x = 5 reads index 240 + 5 + 1 =
                        // 246.
                        if (line[i / 21 * 240 + x + i % 21] != flag[i]) {
                            continue search;
                        }
                    }
                    // Side 0 is tried first, so when both flags match somewhere in the strip, 0 is
                    // returned.
                    return side;
                }
            }
            Emulator.frames(1);
        }
        return -1;
    }

    /**
     * Sums columns 2 to 4 of every table row; the tests expect 32 after the first round.
     */
    private static int played(byte[][] scores) {
        int n = 0;
        for (byte[] s : scores) {
            n += s[2] + s[3] + s[4];
        }
        return n;
    }

    @Test
    public void a_theQuickCupIsDrawnPlayedAndContinued() throws Exception {
        Emulator.startAtMainMenu();
        Emulator.enterCheatMode();
        Emulator.pressUntil(Emulator.DOWN, "menuIndex", 2);
        Emulator.press(Emulator.FIRE);
        for (int screen : new int[] {110, 123, 102, 103}) {
            assertEquals(screen, GameCanvas.screenId);
            Emulator.press(Emulator.FIRE);
        }
        assertEquals(114, GameCanvas.screenId);
        // The slotTeams array is cloned so that later changes to it do not alter the order being
        // checked.
        byte[] order = ((byte[]) Emulator.get("slotTeams")).clone();
        short[] quickCupTeams = (short[]) Emulator.get("quickCupTeams");
        for (int i = 0; i < 32; i++) {
            assertEquals("the fixed draw", quickCupTeams[i], order[i]);
        }
        playRound('4');
        assertEquals("the round's results", 115, GameCanvas.screenId);
        byte[][] scores = (byte[][]) Emulator.get("leagueTable");
        int me = (Integer) Emulator.get("userSlot");
        // After the 3-0 win from the '4' key, column 1 of the user's row must read 3.
        assertEquals(3, scores[me][1]);
        assertEquals("every team played", 32, played(scores));
        Emulator.press(Emulator.FIRE);
        assertEquals(114, GameCanvas.screenId);
        // Each row is copied because leagueTable hands back live arrays that the game keeps
        // writing.
        byte[][] saved = new byte[32][];
        for (int i = 0; i < 32; i++) {
            saved[i] = scores[i].clone();
        }

        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(101, GameCanvas.screenId);
        // The live row is spoiled here, so the later equality passes only if continuing writes the
        // saved values back into these same row arrays.
        scores[me][1] = 0;
        Emulator.pressUntil(Emulator.DOWN, "menuIndex", 2);
        Emulator.press(Emulator.FIRE);
        assertEquals("continue is offered", 1, Emulator.get("menuIndex"));
        Emulator.press(Emulator.FIRE);
        assertEquals(114, GameCanvas.screenId);
        assertEquals("the same round", 1, Emulator.get("competitionRound"));
        for (int i = 0; i < 32; i++) {
            assertArrayEquals("the same table", saved[i], scores[i]);
        }
    }

    @Test
    public void ab_aMatchAbandonedBeforeItsKickOffIsLost() throws Exception {
        // At most five FIRE presses, stopping on screen 105, which the abandon prompt is opened
        // from.
        for (int i = 0; i < 5 && GameCanvas.screenId != 105; i++) {
            Emulator.press(Emulator.FIRE);
        }
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(139, GameCanvas.screenId);
        Emulator.pressUntil(Emulator.DOWN, "menuIndex", 1);
        Emulator.press(Emulator.FIRE);
        // Item 1 on screen 139 returns to 105 without abandoning.
        assertEquals("No goes back", 105, GameCanvas.screenId);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.pressUntil(Emulator.DOWN, "menuIndex", 0);
        Emulator.press(Emulator.FIRE);
        assertEquals(106, GameCanvas.screenId);
        assertEquals(0, GameState.teamA.score);
        assertEquals(3, GameState.teamB.score);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        assertEquals(114, GameCanvas.screenId);
    }

    @Test
    public void b_theFinalWonUnlocksTheNextTeam() throws Exception {
        // the user's team is put through every knockout round into the final
        byte[] bracket = (byte[]) Emulator.get("bracketSlots");
        int me = (Integer) Emulator.get("userSlot");
        for (int i = 0; i < 30; i++) {
            bracket[i] = (byte) (i % 2 == 0 ? me : me ^ 1);
        }
        Emulator.set("competitionRound", 6);
        int locked = (Integer) Emulator.get("lockedTeamMask");
        playRound('4');
        assertEquals(115, GameCanvas.screenId);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        assertEquals("the trophy", 113, GameCanvas.screenId);
        // Winning the final clears bit 0 of lockedTeamMask and keeps the other bits.
        assertEquals("team 43 is unlocked", locked & ~1, Emulator.get("lockedTeamMask"));
        RecordStore store = RecordStore.openRecordStore("lockinfo", false);
        // The store must already hold byte 0 of record 1 as 0, so the unlock lasts past this run.
        assertEquals("and stays so", 0, store.getRecord(1)[0]);
        store.closeRecordStore();
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        assertEquals(101, GameCanvas.screenId);
    }

    @Test
    public void c_aLeagueSeasonEndsWithPromotionAndRelegation() throws Exception {
        Emulator.pressUntil(Emulator.DOWN, "menuIndex", 3);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.DOWN);
        for (int screen : new int[] {137, 129, 110, 123, 102}) {
            assertEquals(screen, GameCanvas.screenId);
            Emulator.press(Emulator.FIRE);
        }
        assertEquals(103, GameCanvas.screenId);
        int team = Emulator.teamUnderCursor();
        Emulator.press(Emulator.FIRE);
        // and 5 a row down moves it to the second place, away in the first round
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        int me = (Integer) Emulator.get("userSlot");
        // Whatever team sat under the cursor must now fill the user's slot in the draw.
        assertEquals("5 places the team in the draw", team, ((byte[]) Emulator.get("slotTeams"))[me]);
        assertEquals("under its name", ((String[]) Emulator.get("teamNames"))[0], ((String[]) Emulator.get("longNames"))[me]);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals(114, GameCanvas.screenId);
        assertEquals("the hub has the chosen team", team, ((byte[]) Emulator.get("slotTeams"))[me]);
        // The '6' key ends the match 0-3 for the away side.
        playRound('6');
        assertEquals("an away match", 1, GameState.homeSide);
        byte[][] scores = (byte[][]) Emulator.get("leagueTable");
        assertEquals("every team played", 32, played(scores));
        // After the match the game may show the round's results (115) before the hub, so both are
        // accepted and 115 is passed with FIRE.
        Emulator.waitFor("the hub", 5000, () -> GameCanvas.screenId == 114 || GameCanvas.screenId == 115);
        if (GameCanvas.screenId == 115) {
            Emulator.press(Emulator.FIRE);
        }

        // past the last round: the season ends and the two divisions swap their bottom and top two
        Emulator.set("competitionRound", 15);
        byte[] before = ((byte[]) Emulator.get("slotTeams")).clone();
        Emulator.press(Emulator.FIRE);
        byte[] rank = (byte[]) Emulator.get("standingsOrder");
        byte[] after = (byte[]) Emulator.get("slotTeams");
        // The teams at standings positions 14 and 17 must have traded slots across the divisions,
        // checked both ways.
        assertEquals(before[rank[17]], after[rank[14]]);
        assertEquals(before[rank[14]], after[rank[17]]);
        assertTrue(GameCanvas.screenId == 123 || GameCanvas.screenId == 113);
    }
}
