/**
 * Team kit colours and the kit palettes built from them for the player sheets.
 */
public class Kits {
    public static int[][] colors = new int[20][5];

    public static void build(int pal, int c0, int c1, int c2, int c3, int c4, int c5, boolean striped, boolean alt, int c6, int effect) {
        // TODO(#5)
    }
}
