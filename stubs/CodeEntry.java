import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the outside portal library's code entry screen: it counts the keys entered and
 * lets the user leave with the right soft key.
 */
public class CodeEntry {
    private static int length;

    public static boolean handleKey(int action) {
        if (action == 26) {
            length = 0;
            return true;
        }
        if (action != 0) {
            length++;
        }
        return false;
    }

    public static void paint(Graphics g) {
    }

    public static int getLength() {
        return length;
    }
}
