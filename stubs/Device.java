import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the outside portal library that the main menu's extra entries call. It answers
 * what the device offers and opens no outside content: the entries lead to the code entry
 * screen (CodeEntry), which returns to the main menu.
 */
public class Device {
    /** A touch screen: the game's canvas takes pointer events. */
    public static boolean hasTouch() {
        Displayable d = Display.getDisplay(GameMIDlet.midlet).getCurrent();
        return d instanceof Canvas && ((Canvas) d).hasPointerEvents();
    }

    /** A full keyboard: the platform names one in the microedition.keyboard property. */
    public static boolean hasKeyboard() {
        return "qwerty".equals(System.getProperty("microedition.keyboard"));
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
