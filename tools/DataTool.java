/*
 * DataTool writes the game's three data files into src/main/resources/:
 *   /a   menu tables read by readResource + readSection (sections 0..8),
 *   /d   teams and players read by loadDataBlock and the readers after it,
 *   /f7  formations read by loadFormations.
 * The data is invented placeholder data made from fixed seeds, so every run writes the same bytes.
 * Run from the repository root: java tools/DataTool.java [outputDir]
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class DataTool {

    /**
     * 92 ids: 43 national sides (0..42), 9 bonus sides (43..51) and 40 clubs (52..91). The /d
     * offsets 1380 and 11684 are built from this count.
     */
    static final int TEAMS = 92;
    static final int PLAYERS = 16;
    static final int FIRST_BONUS = 43, LAST_BONUS = 51;   // locked by lockedTeamMask bits 0..8
    static final int FIRST_CLUB = 52;
    static final int GK = 0, DEF = 1, MID = 2, FWD = 3;    // Unit.role, strings 221..224

    // Quick-cup team list, a copy of GameCanvas.quickCupTeams (page 7 of the team grid must hold exactly these).
    static final int[] KEY_MAP = {
        39, 31, 34, 8, 30, 40, 26, 13, 1, 32,
        42, 23, 0, 24, 3, 38, 4, 12, 25, 41,
        6, 29, 28, 21, 33, 27, 37, 5, 10, 9,
        35, 36
    };

    public static void main(String[] args) throws IOException {
        Path out = Paths.get(args.length > 0 ? args[0] : "src/main/resources");
        Files.createDirectories(out);
        // /f7 and /d are built from the same array. A team record's formation byte indexes /f7,
        // and buildD takes each starter's role from that formation's spots.
        Formation[] formations = formations();
        byte[] f7 = buildF7(formations);
        byte[] d = buildD(formations);
        byte[] a = buildA();
        Files.write(out.resolve("f7"), f7);
        Files.write(out.resolve("d"), d);
        Files.write(out.resolve("a"), a);
        System.out.println("f7: " + f7.length + " bytes, d: " + d.length + " bytes, a: " + a.length + " bytes");
    }

    /* ============================== /f7 ============================== */

    /**
     * One formation: a 12-byte name and 11 spots in team slot order (slot 0 the keeper, then the
     * back line, midfield and forwards, each line from left to right).
     * A spot is {role, x, y, attackX, attackY}. x runs along the pitch in 32-unit tiles, -16 at the
     * team's own goal line and +16 at the opponent's; y runs across, -10 (left) to +10 (right),
     * seen by a team attacking towards +x. These are the Unit.formationX/formationY units that
     * projectTile, projectCamera and drawUnitMarkers draw (33 x 21 tiles = 1056 x 672 units).
     */
    static class Formation {
        final String name;
        final List<int[]> spots = new ArrayList<>();

        Formation(String name) {
            this.name = name;
            spots.add(new int[] {GK, -15, 0, -12, 0});
        }

        /**
         * Adds one spot per y. A wide spot (|y| >= 8) stands one tile further up. Its attack spot
         * moves up 7 for a wide defender, 5 for a central one and 6 otherwise, capped at 13.
         * Example: DEF at x -10, y 8 stands at -9 and attacks from -2.
         */
        Formation line(int role, int x, int... ys) {
            for (int y : ys) {
                boolean wide = Math.abs(y) >= 8;
                int sx = x + (wide ? 1 : 0);
                int push = role == DEF ? (wide ? 7 : 5) : role == MID ? 6 : 6;
                spots.add(new int[] {role, sx, y, Math.min(13, sx + push), y});
            }
            return this;
        }
    }

    static Formation[] formations() {
        Formation[] f = {
            new Formation("4-4-2").line(DEF, -10, -8, -3, 3, 8).line(MID, -2, -8, -3, 3, 8).line(FWD, 6, -3, 3),
            new Formation("4-3-3").line(DEF, -10, -8, -3, 3, 8).line(MID, -2, -5, 0, 5).line(FWD, 6, -7, 0, 7),
            new Formation("3-5-2").line(DEF, -10, -6, 0, 6).line(MID, -2, -9, -4, 0, 4, 9).line(FWD, 6, -3, 3),
            new Formation("4-5-1").line(DEF, -10, -8, -3, 3, 8).line(MID, -2, -8, -4, 0, 4, 8).line(FWD, 7, 0),
            new Formation("5-3-2").line(DEF, -10, -9, -4, 0, 4, 9).line(MID, -2, -5, 0, 5).line(FWD, 6, -3, 3),
            new Formation("3-4-3").line(DEF, -10, -6, 0, 6).line(MID, -2, -8, -3, 3, 8).line(FWD, 6, -7, 0, 7),
            new Formation("5-4-1").line(DEF, -10, -9, -4, 0, 4, 9).line(MID, -2, -8, -3, 3, 8).line(FWD, 7, 0),
        };
        for (Formation x : f) {
            // buildF7's 67-byte records and the 11 starters of each team record both need exactly
            // 11 spots, keeper included.
            if (x.spots.size() != 11) throw new IllegalStateException(x.name);
        }
        return f;
    }

    /** s8 count, then count x 67 bytes: 12 name bytes (ASCII, space padded) + 11 x 5 spot bytes. */
    static byte[] buildF7(Formation[] formations) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // The count is one byte, so more than 255 formations would wrap.
        o.write(formations.length);
        for (Formation f : formations) {
            byte[] name = pad(f.name, 12);
            o.write(name, 0, 12);
            for (int[] s : f.spots) {
                // Negative coordinates go out as two's complement bytes, e.g. -15 as 0xF1, so the
                // reader has to take them as signed.
                for (int v : s) o.write(v & 0xFF);
            }
        }
        byte[] b = o.toByteArray();
        // 67 = 12 name bytes + 11 spots x 5 values.
        if (b.length != 1 + formations.length * 67) throw new IllegalStateException("f7 size");
        return b;
    }

    /* ============================== /d ============================== */

    // Team names. Ids 0..42 are national sides (the quick cup draws 32 of them through quickCupTeams),
    // 43..51 the locked bonus sides, 52..91 invented clubs.
    static final int[] NON_CUP_IDS = {2, 7, 11, 14, 15, 16, 17, 18, 19, 20, 22};
    static final String[][] NON_CUP = {
        {"Austria", "AUT"}, {"Bulgaria", "BUL"}, {"Chile", "CHI"}, {"Czechia", "CZE"},
        {"Finland", "FIN"}, {"Greece", "GRE"}, {"Hungary", "HUN"}, {"Iceland", "ISL"},
        {"Ireland", "IRL"}, {"Paraguay", "PAR"}, {"Romania", "ROU"},
    };
    static final String[][] CUP = {
        {"Argentina", "ARG"}, {"Australia", "AUS"}, {"Belgium", "BEL"}, {"Brazil", "BRA"},
        {"Cameroon", "CMR"}, {"Colombia", "COL"}, {"Croatia", "CRO"}, {"Denmark", "DEN"},
        {"Ecuador", "ECU"}, {"Egypt", "EGY"}, {"England", "ENG"}, {"France", "FRA"},
        {"Germany", "GER"}, {"Ghana", "GHA"}, {"Italy", "ITA"}, {"Japan", "JPN"},
        {"Korea", "KOR"}, {"Mexico", "MEX"}, {"Morocco", "MAR"}, {"Netherlands", "NED"},
        {"Nigeria", "NGA"}, {"Norway", "NOR"}, {"Peru", "PER"}, {"Poland", "POL"},
        {"Portugal", "POR"}, {"Scotland", "SCO"}, {"Senegal", "SEN"}, {"Spain", "ESP"},
        {"Sweden", "SWE"}, {"Switzerland", "SUI"}, {"Turkey", "TUR"}, {"Uruguay", "URU"},
    };
    static final String[][] BONUS = {
        {"Legends XI", "LEG"}, {"Golden XI", "GLD"}, {"Masters XI", "MST"}, {"Classic XI", "CLS"},
        {"Stars XI", "STR"}, {"World XI", "WLD"}, {"Titans XI", "TTN"}, {"Heroes XI", "HRO"},
        {"Elite XI", "ELT"},
    };
    static final String[] CLUB_SUFFIX = {"", "", " FC", " City", " United", " Rovers", " Athletic", " Town"};

    // Syllables for invented surnames and place names.
    static final String[] ONSET = {"b", "br", "d", "dr", "g", "gr", "h", "j", "k", "kr", "l", "m",
        "p", "r", "s", "st", "t", "tr", "v", "z"};
    static final String[] VOWEL = {"a", "e", "i", "o", "u", "a", "e", "o"};
    static final String[] CODA = {"", "", "n", "r", "l", "s", "m", "nd", "rt", "v"};
    static final String[] MID_CODA = {"", "", "", "n", "r", "l"};
    static final String[] PLACE_END = {"mar", "vik", "stad", "holm", "burg", "mont", "dor", "len",
        "ria", "gard", "nes", "via"};
    static final String[] AVOID = {"tit", "dik", "pis", "cum", "ass", "sex", "poo", "pee", "rap"};

    // Kit colour codes 0..11 (12..18 are the skin/hair codes of the player appearance byte, and 6
    // is also the keeper kit). Lightness class per code: 0 light, 1 mid, 2 dark.
    //              white black red maroon orange yellow green dkgreen sky blue navy purple
    static final int[] LIGHT = {0, 2, 1, 2, 0, 0, 1, 2, 0, 1, 2, 2};

    /**
     * /d: 0..91 team strength; 92..1379 92 x 14-byte team records; 1380..11683 92 x 16 x 7-byte
     * player records; 11684.. the name pool, one byte per char. Offsets are big-endian shorts
     * into the pool. 2-bit stat fields are stored so that 3 is best; the readers store 3 - field.
     * Team: 0-1 name offset, 2 name length, 3-5 short name, 6-9 kit nibbles (high home, low away:
     * shirt, shorts, socks, trim), 10 formation (/f7 index), 11 t0..t3, 12 t5 (bits 7-6) and t4
     * (bits 5-4), 13 t6 (high nibble) and t7 (low nibble).
     * Player: 0-1 name offset, 2 name length << 4 | position bits (0 keeper, 1 defender,
     * 2 midfielder, 4 forward), 3 stats 0,1,3,2, 4 stats 4,5 and a low nibble (4 = playmaker),
     * 5 looks (skin 7-6, hair 5-4, style 3-2), 6 skill bits (texts 226..233).
     */
    static byte[] buildD(Formation[] formations) {
        // Every random choice comes from this one seeded Random in a fixed order. Adding, removing
        // or reordering any rnd call changes every team and player generated after it.
        Random rnd = new Random(20240611L);
        // 23000 is only a working size; the result is cut to 11684 + the pool length at the end.
        byte[] d = new byte[23000];
        Pool pool = new Pool();

        String[] names = new String[TEAMS];
        String[] shorts = new String[TEAMS];
        for (int i = 0, c = 0, n = 0; i < FIRST_BONUS; i++) {
            // NON_CUP names fill the listed ids in order and CUP names the other 32. Those 32 are
            // exactly the ids in KEY_MAP, so the quick cup holds every CUP side.
            String[] t = contains(NON_CUP_IDS, i) ? NON_CUP[n++] : CUP[c++];
            names[i] = t[0];
            shorts[i] = t[1];
        }
        for (int i = FIRST_BONUS; i <= LAST_BONUS; i++) {
            names[i] = BONUS[i - FIRST_BONUS][0];
            shorts[i] = BONUS[i - FIRST_BONUS][1];
        }
        Set<String> used = new HashSet<>();
        Set<String> usedShort = new HashSet<>();
        // Clubs must not reuse a national or bonus name or short code, so those seed the used
        // sets.
        for (int i = 0; i < FIRST_CLUB; i++) {
            used.add(names[i]);
            usedShort.add(shorts[i]);
        }
        for (int i = FIRST_CLUB; i < TEAMS; i++) {
            String place;
            do {
                // Places of at most 9 letters leave room for a suffix.
                place = cap(syllable(rnd, false) + syllable(rnd, false) + PLACE_END[rnd.nextInt(PLACE_END.length)]);
            } while (used.contains(place) || place.length() > 9 || !wellFormed(place));
            used.add(place);
            String suffix = CLUB_SUFFIX[rnd.nextInt(CLUB_SUFFIX.length)];
            // A suffix is added only when the whole name stays within 14 chars. A 9-letter place
            // takes " FC" (12) but not " Athletic" (18).
            names[i] = place.length() + suffix.length() <= 14 ? place + suffix : place;
            shorts[i] = shortName(place, usedShort);
        }

        // Team quality (mean stat field, 0..3 scale).
        double[] level = new double[TEAMS];
        for (int i = 0; i < TEAMS; i++) {
            // Bonus sides get 2.4..2.8, all others 0.9..2.5, on the 0..3 stat scale.
            level[i] = i >= FIRST_BONUS && i <= LAST_BONUS ? 2.4 + rnd.nextDouble() * 0.4
                    : 0.9 + rnd.nextDouble() * 1.6;
        }

        // Kits: home and away quadruples (shirt, shorts, socks, trim), each unique over all teams.
        int[][] home = new int[TEAMS][], away = new int[TEAMS][];
        Set<Integer> kitsUsed = new HashSet<>();
        for (int i = 0; i < TEAMS; i++) {
            int[] h, w;
            do {
                // Both kits are drawn again until neither matches any kit, home or away, already
                // given to a team.
                h = kit(rnd, -1);
                w = kit(rnd, h[0]);
            } while (kitsUsed.contains(key(h)) || kitsUsed.contains(key(w)));
            kitsUsed.add(key(h));
            kitsUsed.add(key(w));
            home[i] = h;
            away[i] = w;
        }

        Set<String> surnames = new HashSet<>();
        // The weights sum to 100, so 4-4-2 is picked 35% of the time.
        int[] formationWeights = {35, 20, 12, 12, 8, 8, 5};
        for (int team = 0; team < TEAMS; team++) {
            int formation = pick(rnd, formationWeights);
            Formation f = formations[formation];
            int[][] field = new int[PLAYERS][6];
            // This stays -1 only for a formation without a midfield line; none of the seven lacks
            // one.
            int playmaker = -1;

            for (int slot = 0; slot < PLAYERS; slot++) {
                // Slots 11..15 are the bench: keeper, defender, midfielder, forward, then a random
                // outfield role.
                int role = slot < 11 ? f.spots.get(slot)[0]
                        : slot == 11 ? GK : slot == 12 ? DEF : slot == 13 ? MID : slot == 14 ? FWD
                        : 1 + rnd.nextInt(3);
                if (role == MID && slot < 11) playmaker = slot; // the last midfielder of the eleven
                // Position bits: 0 keeper, bit 0 defender, bit 1 midfielder, bit 2 forward.
                int pos = role == GK ? 0 : 1 << (role - 1);
                // One in five also gets a neighbouring position. Defenders and forwards can add
                // midfield; midfielders add defence or attack.
                if (role == DEF && rnd.nextInt(5) == 0) pos |= 2;
                if (role == MID && rnd.nextInt(5) == 0) pos |= rnd.nextBoolean() ? 1 : 4;
                if (role == FWD && rnd.nextInt(5) == 0) pos |= 2;

                // Six stat fields 0..3 (higher is better) around the team level; bench a bit weaker.
                for (int k = 0; k < 6; k++) {
                    double v = level[team] + rnd.nextGaussian() * 0.7 - (slot >= 11 ? 0.4 : 0);
                    if (role == GK && k == 0) v += 0.8;  // stat 0 is the keeper stat (label 168) for keepers
                    // The value is rounded, then clamped to the 2-bit range 0..3.
                    field[slot][k] = clamp((int) Math.round(v), 0, 3);
                }

                String surname;
                do {
                    // Surnames run 4..9 letters and are unique over all 1472 players. The length
                    // has to stay under 16 to fit the high nibble of byte 2.
                    surname = rnd.nextInt(4) == 0
                            ? syllable(rnd, false) + MID_CODA[rnd.nextInt(MID_CODA.length)] + syllable(rnd, false) + syllable(rnd, true)
                            : syllable(rnd, false) + MID_CODA[rnd.nextInt(MID_CODA.length)] + syllable(rnd, true);
                    surname = cap(surname);
                } while (surname.length() < 4 || surname.length() > 9 || !wellFormed(surname) || surnames.contains(surname));
                surnames.add(surname);

                int skills = 0;
                // Half get no skill, 35% one and 15% two. Two draws of the same bit leave one
                // skill.
                int nSkills = rnd.nextInt(10) < 5 ? 0 : rnd.nextInt(10) < 7 ? 1 : 2;
                for (int s = 0; s < nSkills; s++) skills |= 1 << rnd.nextInt(8);

                int skin = rnd.nextInt(4), hair = rnd.nextInt(4);
                // Style 0 for 70%, 1 for 18%, 2 for 12%; 3 never occurs.
                int look = rnd.nextInt(10) < 7 ? 0 : rnd.nextInt(10) < 6 ? 1 : 2;
                int appearance = skin << 6 | hair << 4 | look << 2;

                // Player record, 7 bytes.
                int p = 1380 + (team * PLAYERS + slot) * 7;
                // The player area starts at 1380 = 92 + 92 x 14. Slot 3 of team 2 sits at 1380 +
                // 35 x 7 = 1625.
                putShort(d, p, pool.add(surname));
                d[p + 2] = (byte) (surname.length() << 4 | pos);
                // Byte 3: stats 0,1,3,2 in bits 7-6, 5-4, 3-2, 1-0 (loadSquad: card bytes 2,3,1,0).
                d[p + 3] = (byte) (field[slot][0] << 6 | field[slot][1] << 4 | field[slot][3] << 2 | field[slot][2]);
                // Byte 4: stats 4,5 in bits 7-6, 5-4 (card bytes 10, 11); low nibble set below.
                d[p + 4] = (byte) (field[slot][4] << 6 | field[slot][5] << 4);
                d[p + 5] = (byte) appearance;
                d[p + 6] = (byte) skills;
            }
            // Low nibble 4 of byte 4 marks the playmaker (findPlaymaker looks for it in slots 10..0).
            if (playmaker >= 0) d[1380 + (team * PLAYERS + playmaker) * 7 + 4] |= 4;

            // Team stats t0..t5 are the starting eleven's mean stat fields.
            int[] t = new int[6];
            // sum / 6 is the mean field (0..3), and the strength byte is 50 + mean x 10. A mean of
            // 1.5 gives 65.
            double sum = 0;
            for (int k = 0; k < 6; k++) {
                double m = 0;
                for (int slot = 0; slot < 11; slot++) m += field[slot][k];
                m /= 11;
                sum += m;
                t[k] = clamp((int) Math.round(m), 0, 3);
            }
            // Strength byte (cup/league results between computer teams): 50..80.
            d[team] = (byte) (50 + Math.round(sum / 6 / 3 * 30));

            // Team record, 14 bytes.
            int r = 92 + 14 * team;
            putShort(d, r, pool.add(names[team]));
            d[r + 2] = (byte) names[team].length();
            byte[] s3 = shorts[team].getBytes(StandardCharsets.US_ASCII);
            // Every short name is exactly three ASCII letters; a shorter one would make this copy
            // throw.
            System.arraycopy(s3, 0, d, r + 3, 3);
            // Home goes in the high nibble and away in the low. Kit codes stay below 12, so each
            // fits a nibble.
            for (int k = 0; k < 4; k++) d[r + 6 + k] = (byte) (home[team][k] << 4 | away[team][k]);
            d[r + 10] = (byte) formation;
            d[r + 11] = (byte) (t[0] << 6 | t[1] << 4 | t[2] << 2 | t[3]);
            // The low nibble stays 0.
            d[r + 12] = (byte) (t[5] << 6 | t[4] << 4);
            // style fills the whole nibble; play never reaches 15.
            int style = rnd.nextInt(16), play = rnd.nextInt(15);  // t6 -> texts 104..107, t7 -> 108..110
            d[r + 13] = (byte) (style << 4 | play);
        }

        byte[] text = pool.bytes();
        // Offsets into the pool are stored as 16-bit values, and the pool must end inside the
        // working buffer.
        if (11684 + text.length > d.length) throw new IllegalStateException("name pool too large: " + text.length);
        System.arraycopy(text, 0, d, 11684, text.length);
        byte[] out = new byte[11684 + text.length];
        System.arraycopy(d, 0, out, 0, out.length);
        return out;
    }

    /** Home or away kit: shirt, shorts, socks, trim; an away shirt contrasts with homeShirt. */
    static int[] kit(Random rnd, int homeShirt) {
        int shirt;
        do {
            // An away shirt must differ from the home shirt and belong to another LIGHT class.
            // With homeShirt -1, any shirt passes.
            shirt = rnd.nextInt(12);
        } while (homeShirt >= 0 && (shirt == homeShirt || LIGHT[shirt] == LIGHT[homeShirt]));
        // Shorts match the shirt one time in four. Socks copy either the shirt or the shorts, and
        // the trim never equals the shirt.
        int shorts = rnd.nextInt(4) == 0 ? shirt : rnd.nextInt(12);
        int socks = rnd.nextBoolean() ? shirt : shorts;
        int trim;
        do {
            trim = rnd.nextInt(12);
        } while (trim == shirt);
        return new int[] {shirt, shorts, socks, trim};
    }

    static int key(int[] k) {
        // Packs the four codes one nibble each, so {1, 0, 1, 3} gives 0x1013. Codes must be below
        // 16.
        return k[0] << 12 | k[1] << 8 | k[2] << 4 | k[3];
    }

    /** Name pool: one byte per char, equal strings stored once. */
    static class Pool {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final Map<String, Integer> offsets = new HashMap<>();

        /**
         * An equal string already stored returns its offset, so repeated names share bytes.
         * Offsets grow by one per char.
         */
        int add(String s) {
            Integer o = offsets.get(s);
            if (o != null) return o;
            int off = bytes.size();
            // ISO-8859-1 gives one byte per char; the generated names are ASCII only.
            byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
            bytes.write(b, 0, b.length);
            offsets.put(s, off);
            return off;
        }

        byte[] bytes() {
            return bytes.toByteArray();
        }
    }

    /* ============================== /a ============================== */

    static byte[] buildA() {
        List<byte[]> sections = new ArrayList<>();

        // 0 levelData: u8 count, count x (u8 m, m x 8 bytes). Only drawInfoScreen looks at it, and
        // only to test levelData[level] for null, so one empty entry is enough.
        sections.add(new byte[] {1, 0});

        // 1 teamPickerGrid: u8 rows, rows x (u8 len, len team ids). 4 rows x 64 columns = 8 pages of 8.
        byte[][] grid = new byte[4][64];
        // -1 (0xFF) marks an empty cell. Every row is written 64 long.
        for (byte[] row : grid) java.util.Arrays.fill(row, (byte) -1);
        // Page 0 (columns 0-7): national sides 0..31.
        for (int i = 0; i < 32; i++) grid[i / 8][i % 8] = (byte) i;
        // Page 1 (8-15): sides 32..42 and the bonus sides. Each row starts with unlocked sides and
        // ends with bonus sides in unlock order, and no row is longer than the row above it.
        int[][] page1 = {
            {32, 33, 34, 35, 43, 44, 45, 46},
            {36, 37, 38, 39, 47, 48, 49},
            {40, 41, 42, 50, 51},
        };
        for (int r = 0; r < page1.length; r++) {
            for (int c = 0; c < page1[r].length; c++) grid[r][8 + c] = (byte) page1[r][c];
        }
        // Pages 2-3 (16-31): clubs 52..91.
        for (int i = 0; i < TEAMS - FIRST_CLUB; i++) {
            // Club indexes 0..31 fill page 2 row by row, and 32..39 take row 0 of page 3. Index
            // 35, for example, lands in row 0, column 27.
            int page = 2 + i / 32, k = i % 32;
            grid[k / 8][page * 8 + k % 8] = (byte) (FIRST_CLUB + i);
        }
        // Pages 4-6 (32-55) stay empty: no screen opens them.
        // Page 7 (56-63): the quick-cup sides, in quickCupTeams order.
        for (int i = 0; i < 32; i++) grid[i / 8][56 + i % 8] = (byte) KEY_MAP[i];
        ByteArrayOutputStream g = new ByteArrayOutputStream();
        g.write(grid.length);
        for (byte[] row : grid) {
            g.write(row.length);
            g.write(row, 0, row.length);
        }
        sections.add(g.toByteArray());

        // 2 teamStatOrder: hex-chart vertex order {top, bottom, upper left, upper right, lower right,
        // lower left} as offsets into the 8 team stat bytes (matchTeamStats[i]); stats 0..5 go clockwise
        // from the top.
        sections.add(lenPrefixed(0, 3, 5, 1, 2, 4));
        // 3 cardStatOrder: the same vertex order as offsets into a 13-byte card record, where stats 0..5
        // are card bytes 2, 3, 0, 1, 10, 11 (drawLineupList).
        sections.add(lenPrefixed(2, 1, 11, 3, 0, 10));
        // 4 timeLimits: match length choices in minutes for screen 102 (5 choices, default index 1;
        // quick match and challenge use index 0). Each must be at least 2 (rating divisor).
        sections.add(lenPrefixed(2, 4, 6, 8, 10));
        // 5 knockoutRoundStart: start of each knockout round in the 32-byte bracket (bracketSlots):
        // last 16 at 0, quarter-finals at 16, semi-finals at 24, final at 28, winner at 30.
        sections.add(lenPrefixed(0, 16, 24, 28, 30));
        // 6 pauseMenuTargets: pause-menu targets by full-menu position
        // {187 resume, 189 tactics, 190 line-up, 188 replay, 191 options, 192 quit, 193 quit}.
        sections.add(lenPrefixed(4, 105, 51, 50, 120, 124, 124));
        // 7 replayPauseTargets: pause opened from the replay {187 back to replay, 192, 193}.
        sections.add(lenPrefixed(50, 124, 124));

        // 8 levelSteps (bracketOffsets in drawBracket): u8 n, n x s16. Entries 0-3 are the per-side
        // slot counts of the final, semi-finals, quarter-finals and last 16; 4-8 the row spacings
        // in 1/18ths of 25 px (18 = one 25 px row).
        short[] steps = {1, 2, 4, 8, 18, 36, 72, 144, 288};
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        s.write(steps.length);
        // 288 is over a byte, so each entry takes two bytes, high byte first.
        for (short v : steps) {
            s.write(v >> 8 & 0xFF);
            s.write(v & 0xFF);
        }
        sections.add(s.toByteArray());

        // Header: s16 count (8), then 8 x s16 offsets of sections 1..8, relative to the end of the
        // header, where section 0 starts.
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // Section 0 needs no offset because it starts right after the header.
        int count = sections.size() - 1;
        o.write(count >> 8);
        o.write(count);
        int off = 0;
        for (int i = 0; i < count; i++) {
            // Each offset is the running length of the sections before it. Section 0 is 2 bytes,
            // so section 1 starts at 2. The grid (1 + 4 x 65 = 261 bytes) then puts section 2 at
            // 263.
            off += sections.get(i).length;
            o.write(off >> 8);
            o.write(off & 0xFF);
        }
        for (byte[] b : sections) o.write(b, 0, b.length);
        byte[] a = o.toByteArray();
        if (a.length > 900) throw new IllegalStateException("/a is over 900 bytes");
        return a;
    }

    /* ============================== helpers ============================== */

    static byte[] lenPrefixed(int... v) {
        // The count takes one byte, and each value keeps only its low 8 bits, so values must lie
        // in 0..255 (or -128..127).
        byte[] b = new byte[v.length + 1];
        b[0] = (byte) v.length;
        for (int i = 0; i < v.length; i++) b[i + 1] = (byte) v[i];
        return b;
    }

    /**
     * Pads with spaces to n bytes; a longer name is cut to n bytes.
     */
    static byte[] pad(String s, int n) {
        byte[] b = new byte[n];
        java.util.Arrays.fill(b, (byte) ' ');
        byte[] src = s.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(src, 0, b, 0, Math.min(n, src.length));
        return b;
    }

    /**
     * Big-endian; only the low 16 bits of v are kept.
     */
    static void putShort(byte[] b, int off, int v) {
        b[off] = (byte) (v >> 8);
        b[off + 1] = (byte) v;
    }

    static String syllable(Random rnd, boolean end) {
        String s = ONSET[rnd.nextInt(ONSET.length)] + VOWEL[rnd.nextInt(VOWEL.length)];
        return end ? s + CODA[rnd.nextInt(CODA.length)] : s;
    }

    static String cap(String s) {
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    static boolean bad(String s) {
        String l = s.toLowerCase();
        for (String a : AVOID) if (l.contains(a)) return true;
        return false;
    }

    /** No unfortunate substrings, no doubled letter, at most two consonants in a row. */
    static boolean wellFormed(String s) {
        String l = s.toLowerCase();
        // (.)\1 rejects a doubled letter. [^aeiou]{3} rejects three non-vowels in a row, so
        // "Strand" fails on "str".
        return !bad(l) && !l.matches(".*(.)\\1.*") && !l.matches(".*[^aeiou]{3}.*");
    }

    static String shortName(String place, Set<String> used) {
        String u = place.toUpperCase();
        // Tries the first letter plus two later letters in order and takes the first code that is
        // free and not avoided. "Kelmar" tries KEL, then KEM, then KEA. Throws once every pick is
        // taken.
        for (int i = 1; i < u.length(); i++) {
            for (int j = i + 1; j < u.length(); j++) {
                String s = "" + u.charAt(0) + u.charAt(i) + u.charAt(j);
                if (!used.contains(s) && !bad(s)) {
                    used.add(s);
                    return s;
                }
            }
        }
        throw new IllegalStateException("no short name for " + place);
    }

    static int pick(Random rnd, int[] weights) {
        int total = 0;
        for (int w : weights) total += w;
        // With {35, 20, ...}, r = 40 passes the first weight (40 - 35 = 5) and stops at the
        // second, index 1. With non-negative weights the loop always returns before the last line.
        int r = rnd.nextInt(total);
        for (int i = 0; i < weights.length; i++) {
            if ((r -= weights[i]) < 0) return i;
        }
        return 0;
    }

    static boolean contains(int[] a, int v) {
        for (int x : a) if (x == v) return true;
        return false;
    }

    static int clamp(int v, int lo, int hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }
}
