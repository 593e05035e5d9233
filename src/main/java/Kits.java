/**
 * Team kit colours and the kit palettes built from them for the player sheets (0 outfield,
 * 1 keepers). A colour code picks a row of colors: four shades, light to dark, then the flat
 * colour of the minimap dots. Codes 0 to 11 are kit colours, 12 to 15 skin, 15 to 18 hair and
 * 19 white.
 */
public class Kits {
    public static int[][] colors = new int[20][5];

    static {
        int[] flat = {
            0xD01818, 0x1838C8, 0xF0F0F0, 0x181818, 0xF0D018, 0x18A030,
            0x30A0F0, 0xF07818, 0x8020A0, 0x801818, 0x50C8F0, 0x909090,
            0xF0C8A0, 0xC89060, 0x8C5A30, 0x4A2C18, 0xE8D070, 0x383838, 0xB0B0B0,
            0xFFFFFF
        };
        for (int code = 0; code < 20; code++) {
            for (int s = 0; s < 4; s++) {
                // The shades scale by 5/4, 4/4, 3/4 and 2/4. Example: a 0xD0 channel becomes 255
                // (capped from 260), 208, 156 and 104.
                colors[code][s] = shade(flat[code], 5 - s);
            }
            colors[code][4] = flat[code];
        }
    }

    /** The colour scaled by n/4 per channel, capped at 255. */
    private static int shade(int rgb, int n) {
        int r = Math.min(255, (rgb >> 16 & 255) * n / 4);
        int g = Math.min(255, (rgb >> 8 & 255) * n / 4);
        int b = Math.min(255, (rgb & 255) * n / 4);
        return r << 16 | g << 8 | b;
    }

    /**
     * Builds palette pal of both player sheets: their seven four-shade colour groups, in sheet
     * order, take the colours of c0 to c6 (a code below 0 is white).
     */
    public static void build(int pal, int c0, int c1, int c2, int c3, int c4, int c5, boolean striped, boolean alt, int c6, int effect) {
        int[] codes = {c0, c1, c2, c3, c4, c5, c6};
        int[] kit = new int[28];
        for (int g = 0; g < 7; g++) {
            int[] row = colors[codes[g] < 0 ? 19 : codes[g]];
            for (int s = 0; s < 4; s++) {
                // Shades are made opaque, and group g fills indices 4g to 4g+3, matching the order
                // of palette 0's colours.
                kit[g * 4 + s] = 0xFF000000 | row[s];
            }
        }
        for (int i = 0; i < 2; i++) {
            // Sheets not yet loaded are skipped. On a loaded sheet, setPalette marks the palette
            // so later loads keep it.
            if (SpriteSheet.sheets != null && SpriteSheet.sheets[i] != null) {
                SpriteSheet.sheets[i].setPalette(pal, kit);
            }
        }
    }
}
