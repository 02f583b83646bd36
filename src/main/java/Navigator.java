import java.util.Stack;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The map view and screen switcher of the field. The map is rendered into the back buffer only
 * where it was marked dirty, and the back buffer is copied to the screen each frame. Sub-screens
 * hang on App.stage.firstChild.
 */
public final class Navigator {
    /** The map view of the field. */
    public static Navigator screen;
    public static int[] fullScreenRect = {0, 0, 176, 208};
    /** Entries pushed by the open screen; cleared when it closes. */
    public static Stack history = new Stack();
    /** The open sub-screen, or null. */
    public static ScreenBase current;
    public static Image backImage;
    public static Graphics backGraphics;
    /** Spawn places of an area: x and y of spawn 0-3. */
    private static final int[] SPAWN_X = {88, 40, 136, 88};
    private static final int[] SPAWN_Y = {150, 120, 120, 80};

    private Sprite background;
    private int[] dirty = {0, 0, 0, 0};
    private int pendingId = -1;
    private int pendingArg;

    Navigator() {
        screen = this;
    }

    /** Adds a corner rectangle to the area that the next paint renders again. */
    public final void markDirty(int[] rect) {
        if (this.dirty[0] >= this.dirty[2] || this.dirty[1] >= this.dirty[3]) {
            System.arraycopy(rect, 0, this.dirty, 0, 4);
            return;
        }
        for (int i = 0; i < 2; ++i) {
            this.dirty[i] = Math.min(this.dirty[i], rect[i]);
            this.dirty[i + 2] = Math.max(this.dirty[i + 2], rect[i + 2]);
        }
    }

    /** Renders the map into the back buffer within the corner rectangle at once. */
    public final void redrawRect(int[] rect) {
        backGraphics.setClip(rect[0], rect[1], rect[2] - rect[0], rect[3] - rect[1]);
        backGraphics.setColor(0);
        backGraphics.fillRect(0, 0, 198, 216);
        this.background.paintOffset(backGraphics, App.camera.getX(), App.camera.getY());
        backGraphics.setClip(0, 0, 198, 216);
    }

    /** Renders the dirty area, then copies the back buffer to the screen. */
    final void paint() {
        if (this.dirty[0] < this.dirty[2] && this.dirty[1] < this.dirty[3]) {
            this.redrawRect(this.dirty);
            this.dirty[2] = this.dirty[0];
        }
        Game.graphics.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /** Camera x and y, then the player's x and y. */
    public final void saveState(int[] state) {
        App.camera.getPosition(state);
        state[2] = App.player.getX();
        state[3] = App.player.getY();
    }

    public final void getCameraPosition(int[] position) {
        App.camera.getPosition(position);
    }

    /**
     * Shows an area: its theme background, the player at the spawn place, and the entry
     * transition while the whole map repaints.
     */
    public final void loadArea(int mapId, int spawn) {
        App.stage.mapId = mapId;
        App.stage.spawnIndex = spawn;
        this.background = App.theme.createBackground();
        App.player.setPosition(SPAWN_X[spawn & 3], SPAWN_Y[spawn & 3]);
        App.player.clearFlags(1);
        App.player.setFlags(App.stage.facing & 1);
        this.markDirty(fullScreenRect);
        Game.session.startParticles(1, false);
    }

    /** Opens a sub-screen over the field; it takes no keys before the next frame. */
    final void show(ScreenBase screen) {
        App.stage.firstChild = screen;
        current = screen;
        App.player.setFlags(32768);
        Game.keysPressed = 0;
        Game.keysHeld = 0;
    }

    /**
     * 9 opens the shop of the given kind (0 stock, 1 equipment); 3 and 12 close the open screen,
     * and 3 with arg 2 restarts the field from the snapshot that a load put in Game. The change is
     * carried out by the field's next update, so that no screen is closed while it runs.
     */
    public final void changeScreen(int id, int arg) {
        this.pendingId = id;
        this.pendingArg = arg;
    }

    /** Carries out the last changeScreen. */
    final void applyChange() {
        if (this.pendingId < 0) {
            return;
        }
        int id = this.pendingId;
        this.pendingId = -1;
        ScreenBase open = App.stage.firstChild;
        if (open != null) {
            App.stage.firstChild = null;
            current = null;
            history.removeAllElements();
            open.dispose();
        }
        App.player.clearFlags(32768);
        App.stage.enterField();
        if (id == 9) {
            App.stage.scene = 9;
            this.show(new ShopMenu(this.pendingArg));
        } else if (id == 3 && this.pendingArg == 2) {
            App.stage.restart();
        }
    }
}
