import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Starts the game's MIDlet once per test JVM on MicroEmulator's headless large device, and
 * presses keys on its canvas as the device would.
 */
final class Emulator {
    /**
     * Key codes passed straight to the canvas. The arrows, fire and soft keys are negative; digit
     * keys use their character codes, as in enterCheatMode.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /**
     * Set only by start(); press and the other key helpers use it, so they need start() to have
     * run.
     */
    static GameCanvas canvas;

    private Emulator() {
    }

    static void start() throws Exception {
        // The record store lives in memory, so every test JVM starts with no saved data. The built
        // manifest stands in for the JAD, so getAppProperty reads its entries.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--device",
                "org/microemu/device/large/device.xml", "--propertiesjad",
                "target/classes/META-INF/MANIFEST.MF", "GameMIDlet"});
        // Both the static instance and a current displayable must exist before the cast below. The
        // cast fails if the first screen shown is not a GameCanvas.
        waitFor("the canvas", 5000, () -> GameMIDlet.instance != null
                && Display.getDisplay(GameMIDlet.instance).getCurrent() != null);
        canvas = (GameCanvas) Display.getDisplay(GameMIDlet.instance).getCurrent();
    }

    /** Starts the game and answers the sound question and the splash: the main menu. */
    static void startAtMainMenu() throws Exception {
        start();
        // The longest wait here, because it also covers the game's start-up before its first
        // screen.
        waitFor("the sound question", 40000, () -> GameCanvas.gameState == 9);
        // The first FIRE answers the sound question and the second passes the splash.
        press(FIRE);
        press(FIRE);
        waitFor("the main menu", 5000, () -> GameCanvas.gameState == 2 && GameCanvas.screenId == 101);
        // Gives the menu a few frames to settle before tests press keys on it.
        frames(4);
    }

    /** From the main menu into a quick match with the first team: the kick-off. */
    static void startQuickMatch() throws Exception {
        startAtMainMenu();
        press(FIRE);
        // The second FIRE is held down through the loading and released only once kick-off is
        // reached.
        canvas.keyPressed(FIRE);
        waitFor("the kick-off", 20000, () -> GameCanvas.gameState == 4 && GameState.state == 2);
        canvas.keyReleased(FIRE);
    }

    /** Presses a key until the static field holds the value, at most ten times. */
    static void pressUntil(int keyCode, String field, Object value) throws Exception {
        // Stops as soon as the field matches, so a field already at the value takes no press.
        // equals compares boxed values, so an int field needs an Integer value.
        for (int i = 0; i < 10 && !value.equals(get(field)); i++) {
            press(keyCode);
        }
        org.junit.Assert.assertEquals(field, value, get(field));
    }

    /** Waits until the condition holds, or fails after the given time. */
    static void waitFor(String what, long ms, java.util.function.BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            // The condition is checked before the deadline, so a condition that holds late still
            // passes. It is polled every 20 ms.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Waits the given number of game frames. */
    static void frames(int n) throws Exception {
        // Counted from the tick count now. The timeout grows with n: 10 frames allow 7000 ms.
        int end = GameCanvas.tickCount + n;
        waitFor(n + " frames", 5000 + 200L * n, () -> GameCanvas.tickCount >= end);
    }

    /** The team under the team picker's cursor. */
    static int teamUnderCursor() throws Exception {
        byte[][] grid = (byte[][]) get("teamPickerGrid");
        // Indexed as row, then column.
        return grid[(Integer) get("cursorRow")][(Integer) get("cursorCol")];
    }

    /** The two teams of the match. */
    static int[] teams() throws Exception {
        return (int[]) get("matchSlots");
    }

    /** Runs the clock past the given minute in open play, then answers the end of the period. */
    static void endPeriod(int minutes) throws Exception {
        waitFor("play", 30000, () -> GameState.state == 0 && GameCanvas.gameState == 4);
        GameObject.placeBall(0, 0);
        java.lang.reflect.Field rate = GameCanvas.class.getDeclaredField("matchDuration");
        rate.setAccessible(true);
        // Scales the match's duration by minutes out of 90. A 270000 ms duration at 60 minutes
        // gives 180000 ms. Casting to long before multiplying keeps the product from overflowing
        // int.
        GameCanvas.periodElapsedMs = (long) (Integer) rate.get(null) * minutes / 90;
        waitFor("the end of the period", 20000, () -> GameState.state == 9);
        // FIRE answers the prompt only after phaseTimer passes 121.
        waitFor("the prompt", 20000, () -> GameState.phaseTimer > 121);
        press(FIRE);
    }

    /** Turns cheat mode on with its key sequence on the main menu. */
    static void enterCheatMode() throws Exception {
        // The digits are sent as their character codes.
        for (int key : new int[] {'2', '4', '4', '6', '2'}) {
            press(key);
        }
    }

    /** Opens cheat mode's debug menu in open play and presses the key. */
    static void debugKey(int key) throws Exception {
        waitFor("open play", 30000, () -> GameState.state == 0 && GameCanvas.gameState == 4);
        // SOFT_RIGHT opens the debug menu only once enterCheatMode has turned cheat mode on.
        press(SOFT_RIGHT);
        press(key);
    }

    /** From the pre-match info screen into the match. */
    static void kickOff() throws Exception {
        waitFor("the pre-match info", 30000, () -> GameCanvas.gameState == 10);
        press(FIRE);
        waitFor("the kick-off", 5000, () -> GameCanvas.gameState == 4);
    }

    /** Sets a static field of GameCanvas, private ones too. */
    static void set(String field, Object value) throws Exception {
        // Only fields declared in GameCanvas itself are found. The value must convert to the
        // field's type, so an Integer cannot go into a byte field.
        java.lang.reflect.Field f = GameCanvas.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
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
        // Two frames with the key held let the game's update see it. Two frames after the release
        // make the next press start from a released key.
        frames(2);
        canvas.keyReleased(keyCode);
        frames(2);
    }
}
