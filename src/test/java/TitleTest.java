/*
 * Drives the game frame by frame through a GameDriver and checks the start-up and title screens
 * through the shared static MenuScreen.current, App.stage and Game.forceRestart.
 * MenuScreen.current.mode runs from 0 (splash) to 1 (sound question), then through loading to 2
 * (title menu); help is mode 3 and leaving the field is mode 4. Each test builds its own driver
 * and reaches the title through toTitle, inField or the key presses it needs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start, the title menu and the way back to it. */
public class TitleTest {
    private static final int BAR_RED = 0xFF0000;

    @Test
    public void startShowsSplashThenSoundQuestionThenFillsTheLoadingBarUpToTheTitleMenu() throws Exception {
        GameDriver d = new GameDriver();
        d.frames(2);
        assertEquals(0, MenuScreen.current.mode);
        d.press('0');
        assertEquals(1, MenuScreen.current.mode);
        d.press(GameDriver.FIRE);
        assertTrue(d.game.isSoundEnabled());
        // Red pixels in the loading bar's rectangle stand for the filled width.
        int last = d.count(18, 188, 141, 6, BAR_RED);
        int fills = 1;
        // Game.forceRestart stays true while loading runs, so the loop ends on the frame it
        // clears.
        while (Game.forceRestart) {
            d.frame();
            int width = d.count(18, 188, 141, 6, BAR_RED);
            // Growth is checked only on frames where loading is still running, because the
            // clearing frame may redraw the bar.
            if (Game.forceRestart) {
                assertTrue(width > last);
                ++fills;
            }
            last = width;
        }
        assertTrue(fills >= 5);
        assertEquals(2, MenuScreen.current.mode);
    }

    @Test
    public void answeringNoSwitchesTheSoundOff() throws Exception {
        GameDriver d = new GameDriver();
        d.toTitle();
        assertFalse(d.game.isSoundEnabled());
        assertEquals(2, MenuScreen.current.mode);
    }

    @Test
    public void theMenuPassesContinueWithoutASaveAndWraps() throws Exception {
        GameDriver d = new GameDriver();
        d.toTitle();
        assertEquals(0, MenuScreen.current.step);
        // Step 1 is skipped, so the menu has four steps and DOWN from step 0 lands on step 2; two
        // more wrap to 0.
        d.press(GameDriver.DOWN);
        assertEquals(2, MenuScreen.current.step);
        d.press(GameDriver.DOWN, 2);
        assertEquals(0, MenuScreen.current.step);
        d.press(GameDriver.UP);
        assertEquals(3, MenuScreen.current.step);
    }

    @Test
    public void newGameResetsThePartyAndStartsTheField() throws Exception {
        GameDriver d = new GameDriver();
        d.toTitle();
        // The 500 added here must be dropped, as a new game sets gold back to 100.
        d.game.addGold(500);
        d.press(GameDriver.FIRE);
        assertEquals(100, d.game.getGold());
        d.untilField();
        assertEquals(1, App.stage.getState());
        assertEquals(100, d.game.getNextLevel());
    }

    @Test
    public void helpTurnsPagesAndClampsEntries() throws Exception {
        GameDriver d = new GameDriver();
        d.toTitle();
        d.press(GameDriver.DOWN);
        d.press(GameDriver.FIRE);
        assertEquals(3, MenuScreen.current.mode);
        d.press(GameDriver.UP);
        assertEquals(0, GameDriver.field(MenuScreen.current, "entry"));
        d.press(GameDriver.DOWN, 12);
        assertEquals(8, GameDriver.field(MenuScreen.current, "entry"));
        // Pages wrap, so LEFT from page 0 goes to page 3, whose only entry keeps DOWN at 0; entry
        // resets on each page turn.
        d.press(GameDriver.LEFT);
        assertEquals(3, GameDriver.field(MenuScreen.current, "page"));
        assertEquals(0, GameDriver.field(MenuScreen.current, "entry"));
        d.press(GameDriver.DOWN);
        assertEquals(0, GameDriver.field(MenuScreen.current, "entry"));
        // Three RIGHT presses from page 3 go through 0 and 1 to 2, which has two entries.
        d.press(GameDriver.RIGHT, 3);
        assertEquals(2, GameDriver.field(MenuScreen.current, "page"));
        d.press(GameDriver.DOWN, 3);
        assertEquals(1, GameDriver.field(MenuScreen.current, "entry"));
        d.press(GameDriver.RIGHT_SOFT);
        assertEquals(2, MenuScreen.current.mode);
    }

    @Test
    public void leavingTheGameRunsTheLoadingAgainAndLandsOnTheTitleMenu() throws Exception {
        GameDriver d = GameDriver.inField();
        Game.changeState(0, false);
        d.frame();
        assertNull(App.stage);
        assertEquals(4, MenuScreen.current.mode);
        assertTrue(Game.forceRestart);
        d.untilTitleMenu();
        assertEquals(2, MenuScreen.current.mode);
        assertFalse(Game.forceRestart);
    }
}
