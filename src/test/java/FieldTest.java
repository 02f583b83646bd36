/*
 * These tests enter the field through GameDriver.inField and check the stage's state, scene and
 * map, the HUD ids that GameDriver.hud reads by reflection (header id, then left and right
 * soft-key label ids) and pixels of the painted frame. They also follow each route out of the
 * field (the party menu, the save prompt and the shops opened by keys 1 and 3) and check that
 * backing out restores the field's state and HUD.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The field: entering it, its HUD and the ways into every screen. */
public class FieldTest {
    /**
     * The header strip's background colour, counted in the frame's top 18 rows.
     */
    private static final int STRIP = 0x203060;

    @Test
    public void newGameLandsInTheFirstLevelsMapWithItsAreaNameInTheHeader() throws Exception {
        GameDriver d = GameDriver.inField();
        assertEquals(1, App.stage.getState());
        assertEquals(0, App.stage.getMapId());
        // In the field the header shows no text id (-1) and the soft keys are labelled 72 and 296;
        // the menu and the save prompt change these.
        assertArrayEquals(new int[] {-1, 72, 296}, GameDriver.hud());
        // The redraw is requested before the frame whose pixels are checked.
        Game.requestRedraw();
        d.frame();
        // More than 1000 of the 176 × 18 = 3168 header pixels have the strip colour.
        assertTrue(d.count(0, 0, 176, 18, STRIP) > 1000);
        assertTrue(d.hasColor(40, 2, 96, 14, 0xFFFFFF));
        assertTrue(d.hasColor(0, 192, 176, 16, 0xFFFFFF));
    }

    @Test
    public void theMenuOpensAndClosesAndTheFieldTakesNoKeysMeanwhile() throws Exception {
        GameDriver d = GameDriver.inField();
        d.press(GameDriver.LEFT_SOFT);
        assertTrue(App.stage.firstChild instanceof GameScreen);
        assertEquals(0, GameScreen.getMode());
        assertEquals(2, App.stage.getState());
        assertArrayEquals(new int[] {72, 82, 71}, GameDriver.hud());
        // Key '1' would open a shop from the field, but with the menu open GameScreen stays the
        // sub-screen.
        d.press('1');
        assertTrue(App.stage.firstChild instanceof GameScreen);
        int frame = d.game.getPlayTicks();
        d.press(GameDriver.RIGHT_SOFT);
        // A press paints one frame with the key down and two after release, so exactly three play
        // ticks pass during the press.
        assertEquals("every frame runs to its end", frame + 3, d.game.getPlayTicks());
        assertNull(App.stage.firstChild);
        assertEquals(1, App.stage.getState());
        assertArrayEquals(new int[] {-1, 72, 296}, GameDriver.hud());
    }

    @Test
    public void theRightSoftKeyAsksWhetherToSaveAndNoLeavesForTheTitle() throws Exception {
        GameDriver d = GameDriver.inField();
        d.press(GameDriver.RIGHT_SOFT);
        assertTrue(App.stage.firstChild instanceof GameScreen);
        assertEquals(8, GameScreen.getMode());
        assertEquals(8, GameDriver.get("subMode"));
        assertArrayEquals(new int[] {144, 70, 70}, GameDriver.hud());
        // DOWN moves the save question to No, and FIRE confirms it; one more frame then drops the
        // stage and puts the title menu in mode 4.
        d.press(GameDriver.DOWN);
        d.press(GameDriver.FIRE);
        d.frame();
        assertNull(App.stage);
        assertEquals(4, MenuScreen.current.mode);
    }

    @Test
    public void keysOneAndThreeOpenTheShopsAndBackLeavesThem() throws Exception {
        GameDriver d = GameDriver.inField();
        d.press('1');
        assertTrue(App.stage.firstChild instanceof ShopMenu);
        assertEquals(9, App.stage.getScene());
        // Keys '1' and '3' open the shop whose header ids are 120 and 119 respectively.
        assertEquals(120, GameDriver.hud()[0]);
        int frame = d.game.getPlayTicks();
        d.press(GameDriver.RIGHT_SOFT);
        assertEquals("every frame runs to its end", frame + 3, d.game.getPlayTicks());
        assertNull(App.stage.firstChild);
        assertEquals(1, App.stage.getScene());
        d.press('3');
        assertEquals(119, GameDriver.hud()[0]);
    }

    @Test
    public void enteringAnAreaPlaysTheTransitionUntilItEnds() throws Exception {
        GameDriver d = new GameDriver();
        d.toTitle();
        d.startGame();
        // Game mode is active straight after the level starts and ends within 10 frames.
        assertTrue(d.game.isGameModeActive());
        d.frames(10);
        assertFalse(d.game.isGameModeActive());
    }
}
