import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone launches. It shows the game canvas and runs its frame loop on a thread of
 * its own; GameCanvas.showNotify calls startApp again to restart the loop after hideNotify.
 */
public class _AMidlet extends MIDlet implements Runnable {

    private GameCanvas canvas;

    /**
     * The canvas is made current once: setting it again would hide and show it anew.
     */
    public void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
        }
        new Thread(this).start();
    }

    /**
     * runGameLoop returns true once the exit dialog has saved the records; false means the loop
     * was only stopped, and the thread ends.
     */
    public void run() {
        if (canvas.runGameLoop()) {
            destroyApp(true);
            notifyDestroyed();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvas.stopRunning();
    }
}
