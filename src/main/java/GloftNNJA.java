import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: builds the game canvas, shows it and runs its loop in a thread. Game.run ends the
 * MIDlet when Game.running turns false. Pausing the MIDlet hides the canvas; starting it again
 * shows it.
 */
public final class GloftNNJA extends MIDlet implements Runnable {
    public static GloftNNJA app;
    private Game game;

    protected final void startApp() {
        if (this.game == null) {
            app = this;
            this.game = new Game();
            Display display = Display.getDisplay(this);
            display.setCurrent(this.game);
            // Called once the display has shown the canvas, so that the loop finds it shown.
            display.callSerially(this);
        } else {
            this.game.showNotify();
        }
    }

    /** Starts the game loop. */
    public final void run() {
        new Thread(this.game).start();
    }

    protected final void pauseApp() {
        this.game.hideNotify();
    }

    protected final void destroyApp(boolean unconditional) {
        Game.running = false;
        this.game.shutdownAudio();
    }
}
