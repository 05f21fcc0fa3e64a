import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that starts the game: startApp creates the canvas, makes it current and starts its
 * thread; a resumed start only makes the canvas current again. destroyApp sets the canvas's
 * exiting flag, so run() ends, stops the music and calls notifyDestroyed.
 */
public final class PuzzleMagic4 extends MIDlet {

    // Used by PuzzleCanvas.showError to show its alert
    public Display display;
    private PuzzleCanvas canvas;

    public void startApp() {
        if (this.canvas == null) {
            this.display = Display.getDisplay(this);
            this.canvas = new PuzzleCanvas(this);
            this.display.setCurrent(this.canvas);
            new Thread(this.canvas).start();
        }
        else {
            this.display.setCurrent(this.canvas);
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        if (this.canvas != null) {
            this.canvas.exiting = true;
        }
    }
}
