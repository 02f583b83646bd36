import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts MicroEmulator without a window, the way its Headless class does, builds Game as the
 * MIDlet does and paints its frames onto an off-screen image. Keys go in as device key codes.
 */
final class GameDriver {
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    private static boolean started;

    final Game game;
    final Image screen;
    private final Graphics graphics;

    GameDriver() throws Exception {
        startEmulator();
        Game.running = true;
        Game.forceRestart = false;
        if (Game.menuHelper.boxes != null) {
            Dialog.closeAll();
        }
        try {
            RecordStore.deleteRecordStore("SaveData");
        } catch (Exception e) {
        }
        this.game = new Game();
        this.screen = Image.createImage(176, 208);
        this.graphics = this.screen.getGraphics();
    }

    private static void startEmulator() {
        if (started) {
            return;
        }
        started = true;
        List params = new ArrayList();
        params.add("--rms");
        params.add("memory");
        Common emulator = new Common(new Context());
        emulator.initParams(params, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
    }

    /** The emulator's context without a window, as in MicroEmulator's Headless class. */
    static final class Context implements EmulatorContext {
        private final DisplayComponent display = new NoUiDisplayComponent();
        private final InputMethod input = new J2SEInputMethod();
        private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
        private final FontManager fonts = new J2SEFontManager();

        public DisplayComponent getDisplayComponent() {
            return this.display;
        }

        public InputMethod getDeviceInputMethod() {
            return this.input;
        }

        public DeviceDisplay getDeviceDisplay() {
            return this.deviceDisplay;
        }

        public FontManager getDeviceFontManager() {
            return this.fonts;
        }

        public InputStream getResourceAsStream(String name) {
            return GameDriver.class.getResourceAsStream(name);
        }

        public boolean platformRequest(String url) {
            return false;
        }
    }

    /** Paints one frame. */
    void frame() {
        this.game.paint(this.graphics);
    }

    void frames(int count) {
        for (int i = 0; i < count; ++i) {
            this.frame();
        }
    }

    /** Presses a key for a frame and releases it; the key counts as down until two frames later. */
    void press(int keyCode) {
        this.game.keyPressed(keyCode);
        this.frame();
        this.game.keyReleased(keyCode);
        this.frames(2);
    }

    void press(int keyCode, int times) {
        for (int i = 0; i < times; ++i) {
            this.press(keyCode);
        }
    }

    /** The splash, the sound question answered with No, and the loading, up to the title menu. */
    void toTitle() {
        this.frames(2);
        this.press('0');
        this.press(DOWN);
        this.press(FIRE);
        this.untilTitleMenu();
    }

    void untilTitleMenu() {
        for (int i = 0; i < 50 && MenuScreen.current.mode != 2; ++i) {
            this.frame();
        }
        this.frames(2);
    }

    /** A game gone from the start through a new game to the field, its opening dialogs done. */
    static GameDriver inField() throws Exception {
        GameDriver d = new GameDriver();
        d.toTitle();
        d.newGame();
        return d;
    }

    /** From the title menu, a new game up to the field, its opening still to play. */
    void startGame() {
        this.press(FIRE);
        this.untilField();
    }

    /** From the title menu, a new game, up to the field with its opening dialogs done. */
    void newGame() {
        this.startGame();
        this.skipDialogs();
    }

    void untilField() {
        for (int i = 0; i < 60 && (App.stage == null || App.stage.getState() < 1 || App.stage.getScene() == 0); ++i) {
            this.frame();
        }
        this.frames(2);
    }

    /** Confirms through the opening until the field takes keys again. */
    void skipDialogs() {
        for (int i = 0; i < 2000 && Dialog.isBusy(); ++i) {
            this.press('5');
        }
    }

    /** A static or instance field of Game's state, read by name. */
    static Object field(Object owner, String name) throws Exception {
        Class type = owner instanceof Class ? (Class) owner : owner.getClass();
        java.lang.reflect.Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner instanceof Class ? null : owner);
    }

    /** An int field of the open sub-screen, read by name. */
    static int get(String name) throws Exception {
        return ((Integer) field(App.stage.firstChild, name)).intValue();
    }

    /** The header text id and the two soft-key label ids that the HUD draws. */
    static int[] hud() throws Exception {
        return new int[] {((Integer) field(Game.class, "iconIndex")).intValue(),
                ((Integer) field(Game.class, "leftLevel")).intValue(), ((Integer) field(Game.class, "rightLevel")).intValue()};
    }

    /** Whether any pixel in the rectangle has the colour. */
    boolean hasColor(int x, int y, int width, int height, int rgb) {
        return this.count(x, y, width, height, rgb) > 0;
    }

    /** How many pixels in the rectangle have the colour. */
    int count(int x, int y, int width, int height, int rgb) {
        int[] pixels = new int[width * height];
        this.screen.getRGB(pixels, 0, width, x, y, width, height);
        int n = 0;
        for (int i = 0; i < pixels.length; ++i) {
            if ((pixels[i] & 0xFFFFFF) == rgb) {
                ++n;
            }
        }
        return n;
    }
}
