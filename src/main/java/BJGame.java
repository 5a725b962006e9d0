import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. The game itself runs on the canvas's thread, which calls mainLoop.
 */
public class BJGame extends MIDlet {
    /**
     * Set by the canvas's constructor before its thread starts, because the banks and the
     * decoders reach the canvas through it.
     */
    public static GameCanvas canvas = null;
    /**
     * The script value that titleMenu stores the choice in.
     */
    private static final int MENU_VALUE = 255;

    /**
     * Called by the host once, and again by showNotify each time the canvas is shown.
     */
    public void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
        }
        canvas.resume();
    }

    public void pauseApp() {
        canvas.pause();
    }

    public void destroyApp(boolean unconditional) {
    }

    /**
     * Title screens and title menu, then the chosen game, and back to the title until the player
     * leaves.
     */
    public void mainLoop() {
        while (true) {
            canvas.showTitle(0, 0, 0);
            // The key that ended the title screens must not also pick a menu choice.
            canvas.clearKeys();
            canvas.titleMenu(MENU_VALUE);
            switch (GameCanvas.values[MENU_VALUE]) {
                case 0:
                    canvas.resetWorld();
                    canvas.newGame();
                    canvas.walkMap();
                    break;
                case 1:
                    canvas.resetWorld();
                    canvas.loadSavedGame();
                    canvas.walkMap();
                    break;
                case 3:
                    notifyDestroyed();
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * The unsigned 16-bit little-endian value of two bytes, the reverse of putShort.
     */
    public static int bytesToInt(byte lo, byte hi) {
        return (lo & 255) | (hi & 255) << 8;
    }
}
