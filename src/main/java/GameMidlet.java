/*
 * Creates the single game canvas and publishes the MIDlet and the canvas in static fields so other
 * classes can reach the display. Lifecycle calls are forwarded to the canvas.
 */
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMidlet extends MIDlet {

    public static GameMidlet instance;
    public static AppCanvas game;

    public GameMidlet() {

        instance = this;

        game = new AppCanvas();
    }

    public void destroyApp(boolean unconditional)
            throws MIDletStateChangeException {
        // Static cleanup runs before notifyDestroyed tells the platform that the MIDlet has
        // finished.
        AppCanvas.cleanup();
        notifyDestroyed();

    }

    public void pauseApp() {

        game.pause();

    }

    public void startApp()
            throws MIDletStateChangeException {
        game.start();
    }
}
