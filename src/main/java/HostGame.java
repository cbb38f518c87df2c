/*
 * MIDlet entry point that builds the RexGame canvas and its sound manager in the constructor, then
 * shows the canvas. On the first startApp it switches the canvas to state 90 and starts a thread
 * that runs RexGame.runLoop. Later startApp calls only redraw and show the canvas again. The
 * public static flags paused, started and running record the lifecycle state, and pauseGame sets
 * paused without going through the platform.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class HostGame extends MIDlet implements Runnable {
    
    private static Thread gameThread;
    public static boolean paused;
    public static boolean started;
    public static RexGame canvas;
    public static HostGame instance;
    public static boolean running;

    static {
        paused = true;
        started = false;
        canvas = null;
        instance = null;
        running = false;
    }

    public HostGame() throws IOException {
        collectGarbage();
        canvas = new RexGame();
        canvas.createSoundManager();
        RexGame.display = Display.getDisplay(this);
        RexGame.display.setCurrent(canvas);
        instance = this;
        canvas.resetLoadStep();
        collectGarbage();
    }

    /**
     * Asks the VM to collect garbage and returns the free heap bytes reported afterwards; the
     * callers shown ignore the value.
     */
    public static long collectGarbage() {
        Runtime.getRuntime().gc();
        return Runtime.getRuntime().freeMemory();
    }

    protected void startApp() {
        paused = false;
        collectGarbage();
        try {
            // started is never reset, so resuming after pauseApp redraws instead of creating a
            // second game thread.
            if (!started) {
                // Mark the app as started
                started = true;

                // Start the game engine
                RexGame.display = Display.getDisplay(this);
                canvas.changeState(90);
                gameThread = new Thread(this);
                gameThread.start();
            } else
                canvas.redrawAll();

            RexGame.display.setCurrent(canvas);
            running = true;
            paused = false;
            return;
        } catch (Exception e) {
            return;
        }
    }

    protected void pauseApp() {
        if (canvas != null && RexGame.display != null)
            RexGame.display.setCurrent(null);
        canvas.redrawAll();
        paused = true;
    }

    public static void pauseGame() {
        canvas.redrawAll();
        paused = true;
    }

    protected void destroyApp(boolean unconditional) {
        // Progress is saved before notifyDestroyed, while the canvas is still reachable.
        canvas.saveProgress();
        super.notifyDestroyed();
    }

    public void run() {
        RexGame.runLoop();
    }
}
