import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Starts the game's MIDlet once per test JVM on MicroEmulator's headless large device, and
 * presses keys on its canvas as the device would.
 */
final class Emulator {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static GameCanvas canvas;

    private Emulator() {
    }

    static void start() throws Exception {
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "--device",
                "org/microemu/device/large/device.xml", "GameMIDlet"});
        waitFor("the canvas", 5000, () -> GameMIDlet.instance != null
                && Display.getDisplay(GameMIDlet.instance).getCurrent() != null);
        canvas = (GameCanvas) Display.getDisplay(GameMIDlet.instance).getCurrent();
    }

    /** Waits until the condition holds, or fails after the given time. */
    static void waitFor(String what, long ms, java.util.function.BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Waits the given number of game frames. */
    static void frames(int n) throws Exception {
        int end = GameCanvas.tickCount + n;
        waitFor(n + " frames", 5000 + 200L * n, () -> GameCanvas.tickCount >= end);
    }

    /** Reads a static field of GameCanvas, private ones too. */
    static Object get(String field) throws Exception {
        java.lang.reflect.Field f = GameCanvas.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    /** Presses and releases a key, a few frames apart. */
    static void press(int keyCode) throws Exception {
        canvas.keyPressed(keyCode);
        frames(2);
        canvas.keyReleased(keyCode);
        frames(2);
    }
}
