import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Writes the game's resources into src/main/resources: the string table from tools/strings.txt,
 * the sprite packs (format in SpriteSheet), the fonts drawn from a standard font, the paletted
 * images read by GameCanvas.loadImage, the stadium tile maps, the PNG images and silent MIDI
 * sound. The art is flat placeholder shapes. Run from the project root:
 * java tools/ResourceTool.java [strings file]
 */
public class ResourceTool {
    static final String OUT = "src/main/resources/";
    /** The glyph order of GameCanvas.charToGlyphIndex. */
    static final String GLYPHS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
            + ",.;:!?+-/>\"'%#*=\u00A9@\u00C0\u00C1\u00C2\u00C3\u00C4\u00C5\u00C6\u00C7\u00C8\u00C9"
            + "\u00CA\u00CB\u00CC\u00CD\u00CE\u00CF\u00D1\u00D2\u00D3\u00D4\u00D5\u00D6\u00D9\u00DA"
            + "\u00DB\u00DC\u00E0\u00E1\u00E2\u00E3\u00E4\u00E6\u00E7\u00E8\u00E9\u00EA\u00EB\u00EC"
            + "\u00ED\u00EE\u00EF\u00F1\u00F2\u00F3\u00F4\u00F5\u00F6\u00F9\u00FA\u00FB\u00FC\u00A1"
            + "\u00bf\u00df\u06ff\u011e\u0130\u015e\u011f\u0131\u015f\u0104\u0106\u0118\u0141\u0143"
            + "\u015a\u0179\u017b\u0105\u0107\u0119\u0142\u0144\u015b\u017a\u017c\u010C\u010E\u011A"
            + "\u0147\u0158\u0160\u0164\u016E\u00DD\u017D\u010D\u010F\u011B\u0148\u0159\u0161\u0165"
            + "\u016F\u00FD\u017E&";
    /**
     * Equals DataTool.TEAMS; the flag strips hold one row per team after the locked row.
     */
    static final int TEAMS = 92;
    static final int BLACK = 0xFF000000;
    static final int WHITE = 0xFFFFFFFF;
    static final int GREY = 0xFF808080;
    static final int DARK = 0xFF202040;
    static final int BLUE = 0xFF1C2BE3;
    static final int YELLOW = 0xFFFFD800;
    static final int RED = 0xFFE02020;
    static final int GREEN = 0xFF20A040;
    static final int SKIN = 0xFFE0A070;

    public static void main(String[] args) throws Exception {
        Files.createDirectories(Paths.get(OUT));
        strings(Paths.get(args.length > 0 ? args[0] : "tools/strings.txt"));
        screens();
        images();
        interfaceSheet();
        figures();
        matchSheets();
        tiles();
        stadiums();
        fonts();
        sound();
    }

    /** /o: u16 0, u16 N, N-1 unused ints, int size, then N times u16 length and UTF-8 bytes. */
    static void strings(Path file) throws IOException {
        // The TreeMap keeps ids sorted; a repeated id keeps its last line.
        TreeMap<Integer, String> table = new TreeMap<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            int tab = line.indexOf('\t');
            // Lines starting with # are skipped, and so are lines with no tab or a tab first. The
            // text before the tab must parse as an int, or this throws.
            if (!line.startsWith("#") && tab > 0) {
                table.put(Integer.parseInt(line.substring(0, tab).trim()), line.substring(tab + 1));
            }
        }
        // The table has at least 566 entries, and ids with no line get an empty string. An empty
        // table makes lastKey throw.
        int n = Math.max(566, table.lastKey() + 1);
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        DataOutputStream t = new DataOutputStream(text);
        for (int i = 0; i < n; i++) {
            byte[] b = table.getOrDefault(i, "").getBytes(StandardCharsets.UTF_8);
            t.writeShort(b.length);
            t.write(b);
        }
        // This counts text bytes only, leaving out the 2-byte length of each entry.
        if (text.size() - 2 * n >= 32768) {
            throw new IOException("string table text over 32767 bytes");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(0);
        out.writeShort(n);
        // n - 1 zero ints, then the size of the text block that follows.
        out.write(new byte[4 * (n - 1)]);
        out.writeInt(text.size());
        text.writeTo(out);
        write("o", bytes.toByteArray());
    }

    /** The loading backdrop and loader, the spinner, the splash and the title backdrop. */
    static void screens() throws IOException {
        BufferedImage back = image(240, 320);
        Graphics2D g = pen(back);
        fill(g, DARK, 0, 0, 240, 320);
        fill(g, GREEN, 0, 200, 240, 120);
        fill(g, WHITE, 0, 198, 240, 2);
        png("l1", back);

        Sheet loader = new Sheet(new int[] {WHITE, 0xFF404060});
        loader.anim(spinner(loader));
        loader.write("ml");
        // /i7: two palettes (the state), anim 0 still and anim 1 turning.
        Sheet spin = new Sheet(new int[] {WHITE, 0xFF404060}, new int[] {YELLOW, 0xFF605020});
        int[] turn = spinner(spin);
        // turn[0] alone as anim 0 is the still spinner.
        spin.anim(turn[0]);
        spin.anim(turn);
        spin.write("i7");

        for (String name : new String[] {"i8", "i0"}) {
            BufferedImage screen = image(240, 320);
            g = pen(screen);
            // i8 and i0 differ only in the backdrop colour.
            fill(g, name.equals("i8") ? BLUE : DARK, 0, 0, 240, 320);
            fill(g, GREEN, 20, 60, 200, 150);
            g.setColor(new Color(WHITE));
            g.drawRect(20, 60, 199, 149);
            g.drawLine(120, 60, 120, 209);
            g.drawOval(100, 115, 40, 40);
            Sheet s = new Sheet(new int[] {WHITE});
            s.anim(s.frame(screen, 0, 0));
            s.write(name);
        }
    }

    /** Eight frames of a ring of dots with one lit, centred. */
    static int[] spinner(Sheet s) {
        int[] frames = new int[8];
        for (int i = 0; i < 8; i++) {
            BufferedImage img = image(24, 24);
            Graphics2D g = pen(img);
            for (int d = 0; d < 8; d++) {
                // Colours come from palette 0: entry 0 is the lit dot, entry 1 the rest.
                g.setColor(new Color(d == i ? s.pals.get(0)[0] : s.pals.get(0)[1]));
                double a = Math.PI * d / 4;
                // The 6 px dots sit on a radius-8 ring round 12,12, which the -12 offset below
                // puts on the drawing point. Dot 0 covers x 17..22.
                g.fillOval(9 + (int) Math.round(8 * Math.cos(a)), 9 + (int) Math.round(8 * Math.sin(a)), 6, 6);
            }
            frames[i] = s.frame(img, -12, -12);
        }
        return frames;
    }

    /** PNG flag strips and the images in GameCanvas.loadImage's format. */
    static void images() throws IOException {
        int[] colors = {RED, WHITE, BLUE, YELLOW, GREEN, BLACK, 0xFFFF8000, 0xFF80C0FF, 0xFF800020,
            0xFF008080};
        // Row 0 is the locked flag and row i + 1 the flag of team i: 21x14 (/i9) and 9x7 (/i6).
        for (int big = 0; big < 2; big++) {
            int w = big == 1 ? 21 : 9;
            int h = big == 1 ? 14 : 7;
            BufferedImage strip = image(w, h * (TEAMS + 1));
            Graphics2D g = pen(strip);
            // Row 0 is grey with a darker square: the locked flag.
            fill(g, GREY, 0, 0, w, h);
            fill(g, 0xFF505050, w / 3, h / 4, w / 3, h / 2);
            for (int t = 0; t < TEAMS; t++) {
                int y = h * (t + 1);
                int a = colors[t % colors.length];
                int b = colors[(t / colors.length + 1 + t) % colors.length];
                fill(g, a, 0, y, w, h);
                // Even teams get a vertical band and odd teams a horizontal one, a third of the
                // flag across.
                if (t % 2 == 0) {
                    fill(g, b, w / 3, y, w - 2 * (w / 3), h);
                } else {
                    fill(g, b, 0, y + h / 3, w, h - 2 * (h / 3));
                }
            }
            png(big == 1 ? "i9" : "i6", strip);
        }

        // /m8: a half-dark line laid every 2 px over the screen.
        BufferedImage shade = image(240, 1);
        // Half-transparent black; paletted keeps the alpha.
        fill(pen(shade), 0x80000000, 0, 0, 240, 1);
        paletted("m8", shade);
        // /i2: the small blinking logo of menu entries 4 and 5.
        paletted("i2", box(24, 11, YELLOW, RED));
        // /i4 and /mb: a column of 12 px cells seen through a 10x10 window: icons 0..3, then one
        // card and two cards.
        for (String name : new String[] {"i4", "mb"}) {
            BufferedImage icons = image(12, 72);
            Graphics2D g = pen(icons);
            int[] cell = {GREEN, BLUE, 0xFFFF8000, GREY, YELLOW, RED};
            for (int i = 0; i < 6; i++) {
                // Cells 0..3 are a black 10x10 square holding a 6x6 icon. Cells 4 and 5 have a
                // clear background and a 7x10 card. 6 cells x 12 px give the 72 px height.
                fill(g, i < 4 ? BLACK : 0, 0, i * 12, 10, 10);
                fill(g, cell[i], i < 4 ? 2 : 2, i * 12 + (i < 4 ? 2 : 0), i < 4 ? 6 : 7, i < 4 ? 6 : 10);
            }
            paletted(name, icons);
        }
        // /i5: the bracket cursor; GameCanvas shows the 20x22 cells at x 0 and 40.
        BufferedImage cursor = image(60, 22);
        Graphics2D g = pen(cursor);
        // Two cells, at x 0 and 40, each 20 wide with bracket corners; x 20..39 stays clear.
        for (int x = 0; x < 60; x += 40) {
            fill(g, YELLOW, x, 0, 3, 22);
            fill(g, YELLOW, x, 0, 8, 3);
            fill(g, YELLOW, x, 19, 8, 3);
            fill(g, YELLOW, x + 17, 0, 3, 22);
            fill(g, YELLOW, x + 12, 0, 8, 3);
            fill(g, YELLOW, x + 12, 19, 8, 3);
        }
        paletted("i5", cursor);
        // /m4: the banner that slides in; /m2 and /ma: cursors whose top-left cell is the size
        // of /ma; /m3: the banner arrow.
        paletted("m4", box(78, 40, BLUE, WHITE));
        BufferedImage cells = image(32, 16);
        g = pen(cells);
        fill(g, RED, 0, 0, 16, 16);
        fill(g, YELLOW, 16, 0, 16, 16);
        paletted("m2", cells);
        paletted("ma", oval(16, 16, YELLOW, BLACK));
        paletted("m3", arrow(24, 30, WHITE));

        // /t: a brightness mask, 35x5, three 11 px brushes; alpha 0 is clear, green is level.
        BufferedImage mask = image(35, 5);
        g = pen(mask);
        for (int i = 0; i < 3; i++) {
            fill(g, 0xFF00FF00, i * 11 + 1, 1 + i % 2, 9, 4 - i % 2);
            fill(g, 0xFF008000, i * 11 + 3, 0, 5, 2);
        }
        paletted("t", mask);
    }

    /**
     * /u4, sheet 4: the interface. Each anim id the canvas draws gets a flat shape; rows are
     * {anim, width, height, centred (1) or top-left (0), fill, edge, aframes}.
     */
    static void interfaceSheet() throws IOException {
        int[][] table = {
            {0, 240, 3, 0, YELLOW, YELLOW, 1}, {1, 240, 3, 0, RED, RED, 1},
            {2, 48, 10, 1, WHITE, BLACK, 1}, {3, 48, 10, 1, WHITE, BLACK, 1},
            {4, 48, 10, 1, YELLOW, BLACK, 1}, {5, 48, 10, 1, GREEN, BLACK, 1},
            {11, 12, 12, 0, YELLOW, BLACK, 1}, {13, 12, 10, 0, YELLOW, BLACK, 1},
            {16, 232, 24, 0, BLUE, WHITE, 2}, {20, 16, 8, 1, YELLOW, BLACK, 2},
            {23, 224, 10, 0, BLUE, WHITE, 1}, {31, 16, 16, 1, RED, BLACK, 1},
            {32, 16, 16, 1, GREEN, BLACK, 1}, {33, 232, 20, 0, BLUE, WHITE, 1},
            {34, 240, 46, 0, DARK, WHITE, 1}, {37, 20, 12, 1, YELLOW, BLACK, 2},
            {38, 16, 16, 1, YELLOW, BLACK, 2}, {42, 10, 9, 0, YELLOW, BLACK, 2},
            {44, 96, 96, 1, DARK, WHITE, 1}, {45, 23, 17, 0, 0, YELLOW, 4},
            {46, 23, 17, 0, 0, RED, 4}, {54, 240, 20, 0, BLUE, WHITE, 1},
            {55, 124, 24, 0, RED, YELLOW, 1}, {56, 176, 17, 0, YELLOW, WHITE, 1},
            {57, 176, 17, 0, RED, WHITE, 1}, {58, 176, 17, 0, BLUE, WHITE, 1},
            {59, 124, 24, 0, BLUE, WHITE, 1},
        };
        Sheet s = new Sheet(new int[] {WHITE});
        // 64 empty anims come first, so table rows can set any id by index.
        for (int a = 0; a < 64; a++) {
            s.anim();
        }
        for (int[] row : table) {
            int[] frames = new int[row[6]];
            for (int i = 0; i < frames.length; i++) {
                // Later aframes are drawn a shade darker, so the blink shows.
                int fill = i % 2 == 0 ? row[4] : darker(row[4]);
                // Only centred square entries are round. A centred shape's offset puts its middle
                // on the drawing point.
                BufferedImage img = row[3] == 1 && row[1] == row[2] ? oval(row[1], row[2], fill, row[5])
                        : box(row[1], row[2], fill, row[5]);
                frames[i] = s.frame(img, row[3] == 1 ? -row[1] / 2 : 0, row[3] == 1 ? -row[2] / 2 : 0);
            }
            s.anims.set(row[0], frames);
        }
        // Soft keys at 0,297: 7 and 10 on the left, 6 and 9 on the right.
        for (int a = 6; a <= 10; a++) {
            if (a != 8) {
                // 6 and 7 are blue, 9 and 10 red; 8 is left for the spare.
                int f = s.frame(box(40, 20, a < 8 ? BLUE : RED, WHITE), a % 3 == 0 ? 198 : 2, 1);
                s.anims.set(a, new int[] {f});
            }
        }
        // Arrows pointing right, mirrored by the caller for the left one, and pairs around x.
        for (int a : new int[] {1, 2, 3, 4, 25, 27, 28, 48, 50, 51, 53, 21, 22, 24}) {
            // Only ids still empty get an arrow, so 1..4 keep their table shapes. 53 is anchored
            // at its corner; the others are centred.
            if (s.anims.get(a).length == 0) {
                int f = a == 53 ? s.frame(arrow(10, 10, YELLOW), 0, 0) : s.frame(arrow(8, 10, YELLOW), -4, -5);
                s.anims.set(a, new int[] {f, f});
            }
        }
        BufferedImage pair = image(200, 10);
        Graphics2D g = pen(pair);
        g.drawImage(flip(arrow(8, 10, YELLOW)), 0, 0, null);
        g.drawImage(arrow(8, 10, YELLOW), 192, 0, null);
        // Anim 52 spans 200 px centred on x, with a left arrow at one end and a right one at the
        // other.
        s.anims.set(52, new int[] {s.frame(pair, -100, 0)});
        int spare = s.frame(box(16, 16, GREY, WHITE), -8, -8);
        // Every id still empty, 8 included, gets the spare frame, so no anim has zero frames.
        for (int a = 0; a < 64; a++) {
            if (s.anims.get(a).length == 0) {
                s.anims.set(a, new int[] {spare});
            }
        }
        // The debug frame viewer (GameCanvas.drawDebugFrameViewer) draws frames 177 to 194.
        while (s.frames.size() < 195) {
            // Each added frame entry is a copy of the spare frame and shares its module.
            s.frames.add(s.frames.get(spare));
        }
        s.write("u4");
    }

    /**
     * Players /u0 and keepers /g: 170 anims (the preview uses 64..68 and 161..165), frames with
     * the feet at the drawing point. Palette 0 has 28 kit colours, groups of 4 shades (light to
     * dark) at 4 * group: 1 shirt, 2 shorts, 3 socks, 0 collar, 4 and 5 trim, 6 number. Kits
     * supplies the other palettes in the same order.
     */
    static void figures() throws IOException {
        int[][] groups = {{WHITE, RED, WHITE, RED, BLACK, BLACK, WHITE},
            {BLUE, YELLOW, BLUE, BLUE, WHITE, WHITE, YELLOW}};
        for (String name : new String[] {"u0", "g"}) {
            // The keeper sheet gets a green shirt in both palettes.
            Sheet s = new Sheet(kit(groups[0], name.equals("g")), kit(groups[1], name.equals("g")));
            int[] pal = s.pals.get(0);
            int[] poses = new int[4];
            for (int p = 0; p < 4; p++) {
                BufferedImage img = image(14, 24);
                Graphics2D g = pen(img);
                // Indexes are group x 4 + shade. 5 is the shirt body and 4 its lighter middle, 0
                // the collar, 16 and 20 the trim, 24 the number, 8 the shorts and 12 the socks.
                fill(g, SKIN, 4, 0, 6, 6);
                fill(g, pal[5], 2, 6, 10, 8);
                fill(g, pal[4], 3, 7, 8, 6);
                fill(g, pal[0], 5, 6, 4, 1);
                fill(g, pal[16], 2, 6, 1, 4);
                fill(g, pal[20], 11, 6, 1, 4);
                fill(g, pal[24], 6, 8, 2, 4);
                fill(g, pal[8], 3, 14, 8, 4);
                // Poses: standing, legs apart, legs crossed, striding.
                int spread = p == 0 ? 0 : p == 1 ? 2 : p == 2 ? -2 : 3;
                fill(g, pal[12], 3 - Math.max(spread, 0), 18, 3, 4);
                fill(g, pal[12], 8 + Math.min(spread, 0) + (p == 3 ? 3 : 0), 18, 3, 4);
                fill(g, BLACK, 3 - Math.max(spread, 0), 22, 3, 2);
                fill(g, BLACK, 8 + Math.min(spread, 0) + (p == 3 ? 3 : 0), 22, 3, 2);
                // -7, -24 puts the bottom centre of the 14x24 frame, the feet, on the drawing
                // point.
                poses[p] = s.frame(img, -7, -24);
            }
            for (int a = 0; a < 170; a++) {
                // Anims cycle in threes: standing, a four-frame run, then a stride.
                s.anim(a % 3 == 0 ? new int[] {poses[0]} : a % 3 == 1
                        ? new int[] {poses[1], poses[0], poses[2], poses[0]} : new int[] {poses[3]});
            }
            s.write(name);
        }
    }

    static int[] kit(int[] colors, boolean keeper) {
        int[] pal = new int[28];
        for (int g = 0; g < 7; g++) {
            // Shades fall by 40 per step: levels 255, 215, 175 and 135. Setting the low 5 bits to
            // the entry index (0..27 fits) keeps groups apart that share a colour, such as the
            // white collar and shorts of the first kit.
            int c = keeper && g == 1 ? GREEN : colors[g];
            for (int s = 0; s < 4; s++) {
                // The low bits keep the 28 colours apart, so each maps to one kit colour.
                pal[g * 4 + s] = shade(c, 255 - s * 40) & 0xFFFFFFE0 | (g * 4 + s);
            }
        }
        return pal;
    }

    /** The ball, goals, effects and the other sheets of the match, the bars and the world objects. */
    static void matchSheets() throws IOException {
        // /u2: the ball; frames[ballType][0] is its image in palette 0..3.
        Sheet ball = new Sheet(new int[] {WHITE, BLACK}, new int[] {YELLOW, RED},
                new int[] {0xFFFF8000, BLACK}, new int[] {0xFF80C0FF, BLUE});
        BufferedImage img = oval(8, 8, WHITE, BLACK);
        int b = ball.frame(img, -4, -4);
        int shadow = ball.frame(oval(8, 4, 0xFF103010, 0xFF103010), -4, -2);
        int[] trail = new int[4];
        for (int i = 0; i < 4; i++) {
            trail[i] = ball.frame(oval(2 + i * 2, 2 + i * 2, WHITE, WHITE), -1 - i, -1 - i);
        }
        // Anim 0 is the ball, 1..14 cycle the four trail sizes, and 15 is the shadow.
        ball.anim(b);
        for (int a = 1; a < 16; a++) {
            ball.anim(a == 15 ? shadow : trail[a % 4]);
        }
        ball.write("u2");

        // /g1: the goals; anim 0 and 1, facing left and right.
        Sheet goals = new Sheet(new int[] {WHITE});
        // A semi-transparent white net, stood on its bottom centre by the offset.
        BufferedImage goal = box(20, 56, 0x60FFFFFF, WHITE);
        goals.anim(goals.frame(goal, -10, -56));
        goals.anim(goals.frame(flip(goal), -10, -56));
        goals.write("g1");

        // /t1: effects; 64 anims of the same four growing puffs.
        Sheet fx = new Sheet(new int[] {WHITE});
        int[] puffs = new int[4];
        for (int i = 0; i < 4; i++) {
            puffs[i] = fx.frame(oval(4 + i * 2, 4 + i * 2, 0xFFE0E0C0, 0xFFE0E0C0), -2 - i, -2 - i);
        }
        for (int a = 0; a < 64; a++) {
            fx.anim(puffs);
        }
        fx.write("t1");

        // /t3: the stats panel: anim 0 the header at 63,24, anims 1..3 the weather icons.
        Sheet stats = new Sheet(new int[] {WHITE});
        stats.anim(stats.frame(box(176, 30, BLUE, WHITE), 0, 0));
        int[] weather = {YELLOW, GREY, WHITE};
        for (int a = 1; a < 4; a++) {
            stats.anim(stats.frame(oval(20, 20, weather[a - 1], BLACK), 0, 0));
        }
        stats.write("t3");

        // /m7: module 0 icon, 1 power bar, 2 range bar, 3 unused, 4 range marker.
        Sheet bars = new Sheet(new int[] {WHITE});
        // /m7 has modules and frames only, no anims; frame i uses module i.
        bars.frame(oval(16, 16, WHITE, BLACK), 0, 0);
        BufferedImage power = box(60, 7, YELLOW, BLACK);
        // The last part of the power bar, from x 40, is red.
        fill(pen(power), RED, 40, 1, 19, 5);
        bars.frame(power, 0, 0);
        bars.frame(box(112, 8, GREEN, WHITE), 0, 0);
        bars.frame(box(8, 8, GREY, WHITE), 0, 0);
        bars.frame(box(5, 8, YELLOW, BLACK), 0, 0);
        bars.write("m7");

        // World objects: sheets 5..10 and 13, the bonus /p3, referee /r and /c. Eight anims of
        // one box each, standing on the drawing point.
        String[] names = {"u5", "u6", "u7", "u8", "u9", "u10", "u13", "p3", "r", "c"};
        int[] fills = {RED, BLUE, YELLOW, GREEN, 0xFFFF8000, 0xFF800080, GREY, YELLOW, BLACK, 0xFF606060};
        for (int n = 0; n < names.length; n++) {
            Sheet s = new Sheet(new int[] {WHITE});
            // The first seven are 32x16, p3 is 12x12, and r and c are 12x24. All stand on their
            // bottom centre, and every second anim is darker.
            int w = n < 7 ? 32 : 12;
            int h = n < 7 ? 16 : n == 7 ? 12 : 24;
            for (int a = 0; a < 8; a++) {
                s.anim(s.frame(box(w, h, a % 2 == 0 ? fills[n] : darker(fills[n]), WHITE), -w / 2, -h));
            }
            s.write(names[n]);
        }
    }

    /**
     * 16x16 tiles: /po the pitch (256 tiles, 12 palettes: entries 0..5 of stadiumPalettes, plus 6 in
     * game mode 2), /o1 /o2 /o11 /o21 the stands (255 tiles, 3 palettes).
     */
    static void tiles() throws IOException {
        int[][] pitch = new int[12][];
        for (int p = 0; p < 12; p++) {
            int light = p < 6 ? shade(0xFF40B040, 255 - p * 20) : shade(0xFFD0E0D0, 255 - (p - 6) * 15);
            // Bit 0 is set in the light colour and clear in the dark one, so the two grass shades
            // stay distinct in every palette. Palettes 0..5 are green at falling brightness; 6..11
            // are pale with a blue line colour.
            pitch[p] = new int[] {light | 1, darker(light) & ~1, p < 6 ? WHITE : 0xFF4080FF};
        }
        Sheet po = new Sheet(pitch);
        for (int t = 0; t < 256; t++) {
            // t / 8 % 2 makes tiles 0..7 light and 8..15 dark, repeating every 16. Tiles 7 and 15
            // get a 2 px line along the top.
            BufferedImage tile = box(16, 16, pitch[0][t / 8 % 2], pitch[0][t / 8 % 2]);
            if (t % 8 == 7) {
                fill(pen(tile), pitch[0][2], 0, 0, 16, 2);
            }
            po.frame(tile, 0, 0);
        }
        po.write("po");

        int[][] stand = {{0xFF909090, 0xFFC03030, 0xFF303030}, {0xFF909090, 0xFF3030C0, 0xFF303030},
            {0xFF909090, 0xFFC0C030, 0xFF303030}};
        for (String name : new String[] {"o1", "o2", "o11", "o21"}) {
            Sheet s = new Sheet(stand);
            // Only tiles 0..254 exist, so 255 in a stand map names no tile of these sheets.
            for (int t = 0; t < 255; t++) {
                // Every third tile is dark, for the boards. The band sits at y 4 on even tiles and
                // y 10 on odd ones.
                BufferedImage tile = box(16, 16, stand[0][t % 3 == 2 ? 2 : 0], stand[0][t % 3 == 2 ? 2 : 0]);
                fill(pen(tile), stand[0][1], 0, 4 + t % 2 * 6, 16, 4);
                s.frame(tile, 0, 0);
            }
            s.write(name);
        }
    }

    /**
     * The stadium maps are 180 by 68 tiles of 16x16, 2880 by 1088 pixels: the 240x320 view with
     * the camera at 0..2639, 0..767 (loadStadiumMap's cameraMaxX, cameraMaxY).
     */
    static final int MAP_W = 180;
    static final int MAP_H = 68;
    /** The pitch in world units after >> 8 (0.1 m), as in GameState. */
    static final double GOAL_X = 525;
    /**
     * GOAL_X and TOUCH_Y are half the pitch: 52.5 m and 33.3 m from the centre.
     */
    static final double TOUCH_Y = 333;
    static final double POST_Y = 36;
    /**
     * 16.5 m in from the goal line (525 - 165).
     */
    static final double BOX_X = 360;
    static final double BOX_Y = 201.5;
    /**
     * 10.9 m in from the goal line (525 - 416).
     */
    static final double SPOT_X = 416;
    static final double CIRCLE = 91.5;
    /** Goal areas, 5.5 m deep and 5.5 m past the posts. */
    static final double AREA_X = GOAL_X - 55;
    static final double AREA_Y = POST_Y + 55;

    /**
     * The stadium maps of GameCanvas.loadStadiumMap: /2 layer 0, the pitch in /po tiles (all stadiums),
     * and the stands of layer 1, /1 (stadiums 0, 3, 5, with /o1 or /o11) and /3 (1, 2, 4, with /o2
     * or /o21). A map cell is one tile number, rows of 180 from the top left; map pixels are
     * GameCanvas.worldToScreen's. /po tile 0 and 8 are the light and dark grass, 7 and 15 the same
     * with a line on the top edge, drawn on the bottom edge by the vertical flip.
     */
    static void stadiums() throws IOException {
        byte[] pitch = new byte[MAP_W * MAP_H];
        int[] edges = new int[MAP_W * MAP_H];
        for (int ty = 0; ty < MAP_H; ty++) {
            for (int tx = 0; tx < MAP_W; tx++) {
                double[] w = toWorld(tx * 16 + 8, ty * 16 + 8);
                // Stripes across the pitch, 5.25 m wide, 20 between the goal lines.
                int stripe = (int) Math.floor((w[0] + GOAL_X) / 52.5);
                // floorMod keeps the stripes alternating past the goal line, where stripe goes
                // negative. 0 is light grass and 8 dark.
                pitch[ty * MAP_W + tx] = (byte) (Math.floorMod(stripe, 2) * 8);
            }
        }
        // The markings project to lines of slope -1/3 (along x) and 1/3 (along y). Each column of
        // tiles takes a line's height at its middle, rounded to the nearest tile edge.
        List<double[]> marks = new ArrayList<>(List.of(
                new double[] {-GOAL_X, -TOUCH_Y, GOAL_X, -TOUCH_Y},
                new double[] {-GOAL_X, TOUCH_Y, GOAL_X, TOUCH_Y},
                new double[] {-GOAL_X, -TOUCH_Y, -GOAL_X, TOUCH_Y},
                new double[] {GOAL_X, -TOUCH_Y, GOAL_X, TOUCH_Y},
                new double[] {0, -TOUCH_Y, 0, TOUCH_Y}));
        // For each end, the penalty box and the goal area each get two side lines and a front
        // line.
        for (int s = -1; s <= 1; s += 2) {
            for (double[] box : new double[][] {{BOX_X, BOX_Y}, {AREA_X, AREA_Y}}) {
                marks.add(new double[] {s * GOAL_X, -box[1], s * box[0], -box[1]});
                marks.add(new double[] {s * GOAL_X, box[1], s * box[0], box[1]});
                marks.add(new double[] {s * box[0], -box[1], s * box[0], box[1]});
            }
        }
        for (double[] m : marks) {
            double[] a = toMap(m[0], m[1]);
            double[] b = toMap(m[2], m[3]);
            for (int tx = 0; tx < MAP_W; tx++) {
                double x = tx * 16 + 8;
                if (x >= Math.min(a[0], b[0]) && x <= Math.max(a[0], b[0])) {
                    // The height is linear in map x along the projected line. Neither slope is
                    // vertical, so b[0] - a[0] is never 0.
                    edge(edges, tx, a[1] + (b[1] - a[1]) * (x - a[0]) / (b[0] - a[0]));
                }
            }
        }
        // The centre circle and the three spots, point by point.
        for (int i = 0; i < 1440; i++) {
            // 1440 points, a quarter degree apart.
            double a = Math.PI * i / 720;
            double[] p = toMap(CIRCLE * Math.cos(a), CIRCLE * Math.sin(a));
            edge(edges, (int) Math.floor(p[0] / 16), p[1]);
        }
        for (double x : new double[] {-SPOT_X, 0, SPOT_X}) {
            double[] p = toMap(x, 0);
            edge(edges, (int) Math.floor(p[0] / 16), p[1]);
        }
        byte[] flips = new byte[MAP_W * MAP_H / 4];
        for (int i = 0; i < pitch.length; i++) {
            if (edges[i] != 0) {
                // Tiles 0 and 8 become the lined tiles 7 and 15. In the flip bits, tile 5 lands in
                // byte 1, bits 5-4.
                pitch[i] += 7;
                // Entry 2: 2 bits per tile, the first tile of a byte in its top bits; 2 flips
                // vertically (1 would mirror).
                flips[i / 4] |= (byte) ((edges[i] == 2 ? 2 : 0) << (3 - i % 4) * 2);
            }
        }
        tileMap("2", pitch, flips);

        // The stands: from 3.5 m outside the lines out to 40 m, which takes in the crowd of
        // crowdSpots and the two frames state 11 draws at 534,130 and 779,58. The first 1.5 m are
        // boards (the /o tiles t % 3 == 2 are dark), then tiers 3 m deep: /1 tiles 0 and 1, /3
        // tiles 3 and 4 with every third tier a walkway (5).
        for (int f = 0; f < 2; f++) {
            byte[] stand = new byte[MAP_W * MAP_H];
            for (int ty = 0; ty < MAP_H; ty++) {
                for (int tx = 0; tx < MAP_W; tx++) {
                    double[] w = toWorld(tx * 16 + 8, ty * 16 + 8);
                    // out is how far the cell lies beyond the pitch rectangle on the axis where
                    // that is larger; inside the pitch it is negative.
                    double out = Math.max(Math.abs(w[0]) - GOAL_X, Math.abs(w[1]) - TOUCH_Y);
                    int tier = (int) Math.floor((out - 50) / 30);
                    int t = 255;
                    // From 3.5 to 5 m come the boards: tile 2 in /1 and 5 in /3. From 5 to 40 m
                    // come 3 m tiers. Everything else stays 255, no tile.
                    if (out >= 35 && out < 50) {
                        t = 2 + f * 3;
                    } else if (out >= 50 && out < 400) {
                        // In /3, tier % 3 values 0 and 1 give tiles 3 and 4, and 2 gives the
                        // walkway 5.
                        t = f == 0 ? tier % 2 : tier % 3 == 2 ? 5 : 3 + tier % 3;
                    }
                    stand[ty * MAP_W + tx] = (byte) t;
                }
            }
            // The stands have no flipped tiles.
            tileMap(f == 0 ? "1" : "3", stand, new byte[MAP_W * MAP_H / 4]);
        }
    }

    /**
     * Marks the line at map height y in column tx on the nearest tile edge: the top edge of the
     * tile below it (1), or on the map's last edge the bottom edge of the tile above (2, unless
     * that tile has a line already).
     */
    static void edge(int[] edges, int tx, double y) {
        // Rounds to the nearest tile edge: y 100 gives row 6, y 104 (16 x 6.5) row 7.
        int row = (int) Math.round(y / 16);
        if (tx >= 0 && tx < MAP_W && row >= 0 && row < MAP_H) {
            edges[row * MAP_W + tx] = 1;
        } else if (tx >= 0 && tx < MAP_W && row == MAP_H && edges[(row - 1) * MAP_W + tx] == 0) {
            edges[(row - 1) * MAP_W + tx] = 2;
        }
    }

    /** GameCanvas.worldToScreen for z 0, with world units after >> 8. */
    static double[] toMap(double x, double y) {
        // World 0,0 maps to 1392, 560, and the goal line centre 525, 0 maps to 2179.5, 297.5.
        return new double[] {1392 + (y * 420 + x * 384) / 256, 560 + (y * 140 - x * 128) / 256};
    }

    /** The inverse of toMap, as GameCanvas.screenToWorld. */
    static double[] toWorld(double px, double py) {
        px -= 1392;
        py -= 560;
        // 107520 = 384 x 140 + 420 x 128, the determinant of toMap's coefficients.
        return new double[] {(px * 140 - py * 420) * 256 / 107520,
            (px * 128 + py * 384) * 256 / 107520};
    }

    /**
     * GameCanvas.loadSection's file, little-endian: u16 entries (3), u16 sections (1), u16 the
     * first entry of each section (0), then entries + 1 ints, each entry's offset from the file
     * start and the end. An entry is one skipped byte and its data: 0 the map, 1 empty, 2 the
     * flip bits. With one section there are no files name.k.
     */
    static void tileMap(String name, byte[] map, byte[] flips) throws IOException {
        byte[][] entries = {map, new byte[0], flips};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeShortLE(out, entries.length);
        writeShortLE(out, 1);
        writeShortLE(out, 0);
        // 6 header bytes and 4 offset ints put entry 0 at 22. Each entry adds its skipped byte, so
        // the map (12240 + 1) puts entry 1 at 12263, entry 2 at 12264 and the end at 15325.
        int offset = 6 + 4 * (entries.length + 1);
        for (byte[] e : entries) {
            writeIntLE(out, offset);
            offset += 1 + e.length;
        }
        writeIntLE(out, offset);
        for (byte[] e : entries) {
            out.write(0);
            out.write(e);
        }
        write(name, out.toByteArray());
    }

    /**
     * /n0 /n1 /n2, sheets 17..19: one frame per glyph of GLYPHS, its module the glyph's cell.
     * Colour 0 is the text and colour 1 its shadow; fonts 1 and 2 have a second palette for
     * highlighted text.
     */
    static void fonts() throws IOException {
        int[] sizes = {8, 11, 10};
        for (int id = 0; id < 3; id++) {
            Sheet s = id == 0 ? new Sheet(new int[] {WHITE, 0xFF000010})
                    : new Sheet(new int[] {WHITE, 0xFF000010}, new int[] {YELLOW, 0xFF000010});
            Font font = new Font(Font.SANS_SERIF, Font.BOLD, sizes[id]);
            FontMetrics fm = pen(image(1, 1)).getFontMetrics(font);
            // The text is drawn one pixel up and left of its shadow.
            int h = fm.getAscent() + fm.getDescent() - 1;
            for (int i = 0; i < GLYPHS.length(); i++) {
                String ch = GLYPHS.substring(i, i + 1);
                // At least 1 wide for a glyph the font gives no width; the extra pixel holds the
                // shadow.
                BufferedImage img = image(Math.max(fm.stringWidth(ch), 1) + 1, h);
                Graphics2D g = pen(img);
                g.setFont(font);
                g.setColor(new Color(s.pals.get(0)[1]));
                g.drawString(ch, 1, fm.getAscent());
                g.setColor(new Color(s.pals.get(0)[0]));
                g.drawString(ch, 0, fm.getAscent() - 1);
                // Frame i is glyph i of GLYPHS, so this order must follow charToGlyphIndex.
                s.frame(img, 0, 0);
            }
            s.write("n" + id);
        }
    }

    /** /s: LE count, count LE offsets, count - 1 MIDI files; /m5: one MIDI file. */
    static void sound() throws IOException {
        byte[] midi = silentMidi();
        int count = 12;
        ByteArrayOutputStream bank = new ByteArrayOutputStream();
        writeIntLE(bank, count);
        for (int i = 0; i < count; i++) {
            // Offsets count from the first file. With 12 entries and 11 files, the last offset
            // marks where the data ends.
            writeIntLE(bank, i * midi.length);
        }
        for (int i = 0; i < count - 1; i++) {
            bank.write(midi);
        }
        write("s", bank.toByteArray());
        write("m5", midi);
    }

    /** A format-0 Standard MIDI File: half a second with one zero-velocity note. */
    static byte[] silentMidi() {
        int[] track = {0x00, 0xFF, 0x51, 0x03, 0x07, 0xA1, 0x20, 0x00, 0xC0, 0x00, 0x00, 0x90, 0x3C,
            0x00, 0x81, 0x40, 0x80, 0x3C, 0x00, 0x00, 0xFF, 0x2F, 0x00};
        // The track length fills only the last length byte, so the track must stay under 256
        // bytes.
        int[] head = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 0x60, 'M', 'T', 'r', 'k', 0, 0, 0,
            track.length};
        byte[] b = new byte[head.length + track.length];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) (i < head.length ? head[i] : track[i - head.length]);
        }
        return b;
    }

    /**
     * GameCanvas.loadImage's format, little-endian: 8 bytes, u16 w, u16 h, 10 bytes, u8 1
     * palette, u8 colours, the ARGB colours, u16 0x64F0, u16 data size, then bytes of
     * (run - 1) shifted past the index bits, or-ed with the colour index.
     */
    static void paletted(String name, BufferedImage img) throws IOException {
        List<Integer> colors = new ArrayList<>();
        int w = img.getWidth();
        int h = img.getHeight();
        int[] index = new int[w * h];
        for (int i = 0; i < index.length; i++) {
            int c = img.getRGB(i % w, i / w);
            // Every fully clear pixel becomes 0, so all of them share one palette entry.
            c = (c >>> 24) == 0 ? 0 : c;
            if (!colors.contains(c)) {
                colors.add(c);
            }
            index[i] = colors.indexOf(c);
        }
        int bits = 0;
        // The index bits depend on the colour count: 3 colours need 2 bits, one colour none.
        while ((1 << bits) < colors.size()) {
            bits++;
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int i = 0; i < index.length;) {
            int run = 1;
            // A run stops at 256 >> bits, so (run - 1) << bits still fits a byte. With 2 bits a
            // run is at most 64, and 64 pixels of colour 1 give 0xFD.
            while (i + run < index.length && index[i + run] == index[i] && run < (256 >> bits)) {
                run++;
            }
            data.write((run - 1) << bits | index[i]);
            i += run;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[8]);
        writeShortLE(out, w);
        writeShortLE(out, h);
        out.write(new byte[10]);
        out.write(1);
        // The count is one byte, so at most 255 colours.
        out.write(colors.size());
        for (int c : colors) {
            writeIntLE(out, c);
        }
        writeShortLE(out, 0x64F0);
        writeShortLE(out, data.size());
        data.writeTo(out);
        write(name, out.toByteArray());
    }

    /** A sprite pack being built; write() stores it in SpriteSheet's format. */
    static class Sheet {
        final List<int[]> pals = new ArrayList<>();
        final List<BufferedImage> modules = new ArrayList<>();
        final List<int[]> frames = new ArrayList<>();
        final List<int[]> anims = new ArrayList<>();

        Sheet(int[]... palettes) {
            for (int[] p : palettes) {
                pals.add(p);
            }
        }

        /** Adds a module and a frame with its top-left at dx, dy; returns the frame id. */
        int frame(BufferedImage img, int dx, int dy) {
            // Each frame gets its own module, even for a repeated image.
            modules.add(img);
            frames.add(new int[] {modules.size() - 1, dx, dy});
            return frames.size() - 1;
        }

        int anim(int... frameIds) {
            anims.add(frameIds);
            return anims.size() - 1;
        }

        /** Packs the modules in rows of at most 256 px into the atlas and writes the pack. */
        void write(String name) throws IOException {
            // The atlas is at least 256 wide, wider only for a module that would not fit.
            int width = 256;
            for (BufferedImage m : modules) {
                width = Math.max(width, m.getWidth());
            }
            int[][] at = new int[modules.size()][];
            int x = 0;
            int y = 0;
            int rowH = 0;
            for (int i = 0; i < at.length; i++) {
                BufferedImage m = modules.get(i);
                // A module that overflows the row starts a new row below the tallest module so
                // far.
                if (x + m.getWidth() > width) {
                    x = 0;
                    y += rowH;
                    rowH = 0;
                }
                at[i] = new int[] {x, y};
                x += m.getWidth();
                rowH = Math.max(rowH, m.getHeight());
            }
            // Height at least 1, so an empty sheet still makes an image.
            BufferedImage atlas = image(width, Math.max(y + rowH, 1));
            Graphics2D g = pen(atlas);
            for (int i = 0; i < at.length; i++) {
                g.drawImage(modules.get(i), at[i][0], at[i][1], null);
            }
            byte[] png = pngBytes(atlas);

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(pals.size());
            // Only palette 0's size is written, so every palette must have as many colours.
            out.writeByte(pals.get(0).length);
            for (int[] p : pals) {
                for (int c : p) {
                    out.writeInt(c);
                }
            }
            out.writeShort(modules.size());
            for (int i = 0; i < at.length; i++) {
                out.writeShort(at[i][0]);
                out.writeShort(at[i][1]);
                out.writeShort(modules.get(i).getWidth());
                out.writeShort(modules.get(i).getHeight());
            }
            out.writeShort(frames.size());
            for (int[] f : frames) {
                out.writeShort(f[0]);
                // Offsets are 16-bit two's complement, so negative anchors such as -12 are kept.
                out.writeShort(f[1]);
                out.writeShort(f[2]);
            }
            out.writeShort(anims.size());
            for (int[] a : anims) {
                // One byte, so an anim holds at most 255 frames.
                out.writeByte(a.length);
                for (int f : a) {
                    out.writeShort(f);
                }
            }
            out.writeInt(png.length);
            out.write(png);
            ResourceTool.write(name, bytes.toByteArray());
        }
    }

    static BufferedImage image(int w, int h) {
        return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    }

    /** A pen with no antialiasing, so every pixel has one of the colours drawn. */
    static Graphics2D pen(BufferedImage img) {
        Graphics2D g = img.createGraphics();
        // Without antialiasing, paletted and the sheet palettes see no blended colours.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        return g;
    }

    static void fill(Graphics2D g, int argb, int x, int y, int w, int h) {
        // Alpha is kept; a fully clear colour draws nothing over the clear image.
        g.setColor(new Color(argb, true));
        g.fillRect(x, y, w, h);
    }

    static BufferedImage box(int w, int h, int fill, int edge) {
        BufferedImage img = image(w, h);
        Graphics2D g = pen(img);
        fill(g, fill, 0, 0, w, h);
        g.setColor(new Color(edge, true));
        // w - 1 and h - 1 keep the 1 px edge inside the image.
        g.drawRect(0, 0, w - 1, h - 1);
        return img;
    }

    static BufferedImage oval(int w, int h, int fill, int edge) {
        BufferedImage img = image(w, h);
        Graphics2D g = pen(img);
        g.setColor(new Color(fill, true));
        g.fillOval(0, 0, w - 1, h - 1);
        g.setColor(new Color(edge, true));
        g.drawOval(0, 0, w - 1, h - 1);
        return img;
    }

    /** A triangle pointing right. */
    static BufferedImage arrow(int w, int h, int fill) {
        BufferedImage img = image(w, h);
        Graphics2D g = pen(img);
        g.setColor(new Color(fill, true));
        g.fillPolygon(new int[] {0, w, 0}, new int[] {0, h / 2, h}, 3);
        return img;
    }

    static BufferedImage flip(BufferedImage img) {
        BufferedImage out = image(img.getWidth(), img.getHeight());
        // The negative width mirrors left to right.
        pen(out).drawImage(img, img.getWidth(), 0, -img.getWidth(), img.getHeight(), null);
        return out;
    }

    /** The colour scaled by level / 255, opaque. */
    static int shade(int c, int level) {
        int r = (c >> 16 & 255) * level / 255;
        int g = (c >> 8 & 255) * level / 255;
        return 0xFF000000 | r << 16 | g << 8 | (c & 255) * level / 255;
    }

    static int darker(int c) {
        // Fully clear colours stay clear; others drop to 180/255, so 0xE0 becomes 0x9E.
        return (c >>> 24) == 0 ? c : shade(c, 180);
    }

    static void writeShortLE(ByteArrayOutputStream out, int v) {
        // ByteArrayOutputStream.write keeps only the low 8 bits, so these two calls write v's two
        // low bytes, low first.
        out.write(v);
        out.write(v >> 8);
    }

    static void writeIntLE(ByteArrayOutputStream out, int v) {
        writeShortLE(out, v);
        writeShortLE(out, v >> 16);
    }

    static byte[] pngBytes(BufferedImage img) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        return png.toByteArray();
    }

    static void png(String name, BufferedImage img) throws IOException {
        write(name, pngBytes(img));
    }

    static void write(String name, byte[] bytes) throws IOException {
        Files.write(Paths.get(OUT + name), bytes);
        System.out.println(name + " " + bytes.length);
    }
}
