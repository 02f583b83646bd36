import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/** The MIDlet as MicroEmulator's Headless class starts it, with its own thread. */
public class MidletTest {
    private static void waitFor(String what, java.util.concurrent.Callable condition) throws Exception {
        for (int i = 0; i < 400; ++i) {
            if (((Boolean) condition.call()).booleanValue()) {
                return;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Presses and releases a key, each seen by a frame of the game's own thread. */
    private static void key(int code) throws Exception {
        int frame = Game.session.getPlayTicks();
        Game.session.keyPressed(code);
        waitFor("a frame", () -> Boolean.valueOf(Game.session.getPlayTicks() > frame));
        Game.session.keyReleased(code);
        waitFor("a frame", () -> Boolean.valueOf(Game.session.getPlayTicks() > frame + 1));
    }

    @Test
    public void theMidletShowsTheGameRunsItsLoopAndQuitEndsIt() throws Exception {
        List params = new ArrayList();
        params.add("--rms");
        params.add("memory");
        params.add("--appclassloader");
        params.add("system");
        params.add("GloftNNJA");
        Common emulator = new Common(new GameDriver.Context());
        emulator.initParams(params, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        emulator.initMIDlet(true);
        // The game's classes are first touched here once the MIDlet has shown its canvas, so that
        // they are set up in the MIDlet's thread.
        waitFor("the canvas", () -> Boolean.valueOf(GloftNNJA.app != null && Display.getDisplay(GloftNNJA.app).getCurrent() != null));
        assertTrue(Display.getDisplay(GloftNNJA.app).getCurrent() == Game.session);
        waitFor("the splash", () -> Boolean.valueOf(MenuScreen.current != null && Game.session.getPlayTicks() > 2));
        key('0');
        key(GameDriver.DOWN);
        key(GameDriver.FIRE);
        waitFor("the title menu", () -> Boolean.valueOf(MenuScreen.current.mode == 2));
        key(GameDriver.UP);
        assertEquals(3, MenuScreen.current.step);
        Game.session.keyPressed(GameDriver.FIRE);
        waitFor("the MIDlet to end", () -> Boolean.valueOf(MIDletBridge.getCurrentMIDlet() != GloftNNJA.app));
        assertFalse(Game.running);
    }
}
