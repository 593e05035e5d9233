import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the outside portal library that the main menu's extra entries call. It opens
 * nothing: the entries stay hidden unless the device has a touch screen or a keyboard.
 */
public class Device {
    public static boolean hasTouch() {
        return false; // TODO(#4)
    }

    public static boolean hasKeyboard() {
        return false; // TODO(#4)
    }

    public static void enterScreen(String name, int id) {
    }

    public static void enterView() {
    }

    public static void drawImage(Graphics g, Image img, int x, int y, int anchor) {
        if (img != null) {
            g.drawImage(img, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
        }
    }
}
