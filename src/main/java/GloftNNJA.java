import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: builds the game canvas, shows it and runs its loop in a thread. Game.run ends the
 * MIDlet when Game.running turns false.
 */
public final class GloftNNJA extends MIDlet {
    public static GloftNNJA app;
    private Game game;

    protected final void startApp() {
        if (this.game == null) {
            app = this;
            this.game = new Game();
            Display.getDisplay(this).setCurrent(this.game);
            new Thread(this.game).start();
        }
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
        Game.running = false;
        this.game.shutdownAudio();
    }
}
