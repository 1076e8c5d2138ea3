import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that starts the game: it creates the one GameScreen, shows it and starts its
 * thread, and ends the game when the MIDlet is destroyed.
 */
public class GameMidlet extends MIDlet {
    // The display of the running MIDlet, used by GameScreen to vibrate
    public static Display display;
    public static GameScreen screen;

    protected void startApp() {
        // startApp runs again after a pause; only the first call builds the screen and starts its
        // thread, which cannot be started twice.
        if (screen == null) {
            display = Display.getDisplay(this);
            screen = new GameScreen(this);
            display.setCurrent(screen);
            GameScreen.gameThread.start();
        } else {
            display.setCurrent(screen);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        GameScreen.shutdown();
    }

    /**
     * Leaves the program: ends the game and tells the host that the MIDlet is destroyed.
     */
    public void exit() {
        // The host calls no destroyApp after notifyDestroyed, so the game is ended first.
        destroyApp(true);
        notifyDestroyed();
    }
}
