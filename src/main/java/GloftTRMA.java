import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: makes the one GameCanvas current and starts its loop.
 */
public class GloftTRMA extends MIDlet {
    public static GloftTRMA midlet;
    static GameCanvas canvas;

    public GloftTRMA() {
        midlet = this;
    }

    protected void startApp() {
        // A start after pauseApp finds the canvas and its loop already there.
        if (canvas == null) {
            canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            canvas.nextLevel();
        } else {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /**
     * Ends the loop; run() then calls exitGame, which finds stopRequested set and destroys the MIDlet.
     */
    public static void exitApp() {
        canvas.stopRequested = true;
    }
}
