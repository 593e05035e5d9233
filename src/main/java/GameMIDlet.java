import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that starts the game: it creates the one GameCanvas, shows it and starts its run
 * loop. The canvas destroys the MIDlet through instance once its run loop ends after shutdown.
 */
public class GameMIDlet extends MIDlet {
    public static GameMIDlet instance;
    public static MIDlet midlet;
    private GameCanvas canvas;

    public GameMIDlet() {
        instance = this;
        midlet = this;
    }

    protected void startApp() {
        GameCanvas.paused = false;
        // startApp runs again after every pauseApp, so the null check keeps one canvas and one
        // run-loop thread across resumes.
        if (canvas == null) {
            canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        }
    }

    protected void pauseApp() {
        GameCanvas.paused = true;
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
