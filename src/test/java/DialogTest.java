/*
 * These tests drive the game one painted frame at a time through GameDriver and check the text
 * boxes and modal dialogs by reading Game.menuHelper's public state: each box's state, speaker and
 * current page, plus the modal dialogType and backgroundType. Dialog.isBusy is the test for
 * whether the field takes keys again, and a left soft press that does or does not open a
 * GameScreen confirms it. In these tests box state 3 is the one in which confirm ('5') pages a
 * box, 2 follows a close, and 0 is the end state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The dialog boxes, the modal dialogs and a level's opening. */
public class DialogTest {
    /** Frames until the box reaches the state. */
    private static void until(GameDriver d, int box, int state) {
        // Polls for at most 30 frames and stops as soon as the box reaches the state, so the
        // assert after it fails on a box that never gets there instead of looping forever.
        for (int i = 0; i < 30 && Game.menuHelper.boxStates[box] != state; ++i) {
            d.frame();
        }
        assertEquals(state, Game.menuHelper.boxStates[box]);
    }

    @Test
    public void theOpeningPlaysBannerLinesAndMessageInOrderAndEnds() throws Exception {
        GameDriver d = new GameDriver();
        d.toTitle();
        d.startGame();
        TextRenderer h = Game.menuHelper;
        assertEquals(4, h.dialogType);
        // While the banner is up, the left soft key opens no sub-screen, so the stage's firstChild
        // stays null.
        d.press(GameDriver.LEFT_SOFT);
        assertNull(App.stage.firstChild);
        // The banner turns a page every 60 ticks and closes 60 ticks after its second page, as the
        // banner test below shows, so 130 frames cover about 120 frames plus some margin.
        d.frames(130);
        assertEquals(0, h.dialogType);
        // Each pair is the expected {box, speaker id}, in the order the lines open; only the third
        // line uses box 1.
        int[][] lines = {{0, 0}, {0, 1}, {1, 41}, {0, 0}};
        for (int i = 0; i < lines.length; ++i) {
            int box = lines[i][0];
            until(d, box, 3);
            assertEquals(lines[i][1], h.speakerIds[box]);
            // Confirms at most five times, stopping as soon as the box leaves state 3, which pages
            // through every page of the line.
            for (int page = 0; page < 5 && h.boxStates[box] == 3; ++page) {
                d.press('5');
            }
        }
        // After the last line the modal message (dialogType 1) can take a few frames to appear.
        for (int i = 0; i < 10 && h.dialogType == 0; ++i) {
            d.frame();
        }
        assertEquals(1, h.dialogType);
        assertEquals(2, h.backgroundType);
        // FIRE dismisses the message, and backgroundType returns to 0 along with dialogType.
        d.press(GameDriver.FIRE);
        d.frames(5);
        assertEquals(0, h.dialogType);
        assertEquals(0, h.backgroundType);
        assertFalse(Dialog.isBusy());
        d.press(GameDriver.LEFT_SOFT);
        assertTrue(App.stage.firstChild instanceof GameScreen);
    }

    @Test
    public void aBoxPagesOnConfirmAndClosesAfterItsLastPageUnlessKeptOpen() throws Exception {
        GameDriver d = GameDriver.inField();
        TextRenderer h = Game.menuHelper;
        // With 2 as the last argument the box is still in state 3 after its last page; the open
        // with 0 further down closes instead.
        h.open(287, 0, 0, 2);
        until(d, 0, 3);
        assertTrue(h.showCursor[0]);
        int pages = 0;
        // showCursor stays set while pages remain, and the 20-press cap keeps a box that never
        // clears it from hanging the test.
        while (h.showCursor[0] && pages < 20) {
            d.press('5');
            ++pages;
        }
        assertTrue(pages > 1);
        assertEquals(3, h.boxStates[0]);
        h.open(258, 0, 0, 0);
        until(d, 0, 3);
        d.press('5');
        // A single press on the one-page box opened with 0 moves it to state 2, and until then
        // waits for it to reach 0.
        assertEquals(2, h.boxStates[0]);
        until(d, 0, 0);
    }

    @Test
    public void aLineForAClosingBoxIsQueuedAndOpensAfterIt() throws Exception {
        GameDriver d = GameDriver.inField();
        TextRenderer h = Game.menuHelper;
        h.open(258, 0, 0, 0);
        until(d, 0, 3);
        h.close(0);
        // Opening a line on box 0 while it is closing does not replace it: the line is marked
        // queued and the old speaker 0 stays until the close finishes.
        h.open(259, 1, 0, 0);
        assertTrue(h.queued[0]);
        assertEquals(2, h.boxStates[0]);
        assertEquals(0, h.speakerIds[0]);
        // Once the box is back in state 1, the queued line has taken over: queued is cleared and
        // the speaker is 1.
        until(d, 0, 1);
        assertFalse(h.queued[0]);
        assertEquals(1, h.speakerIds[0]);
        until(d, 0, 3);
    }

    @Test
    public void closeAllClearsBoxesModalDialogAndScript() throws Exception {
        GameDriver d = new GameDriver();
        d.toTitle();
        d.startGame();
        // This opens a box on top of the level's opening, so Dialog.isBusy is true before closeAll
        // runs.
        Game.menuHelper.open(258, 1, 0, 1);
        d.frames(2);
        assertTrue(Dialog.isBusy());
        Dialog.closeAll();
        assertEquals(0, Game.menuHelper.dialogType);
        assertEquals(0, Game.menuHelper.boxStates[1]);
        assertFalse(Dialog.isBusy());
        // After 200 frames box 0 is still closed, so closeAll also stops the opening's script and
        // it does not start the next line.
        d.frames(200);
        assertEquals(0, Game.menuHelper.boxStates[0]);
    }

    @Test
    public void theBannerPagesItselfEverySixtyTicksAndCloses() throws Exception {
        GameDriver d = new GameDriver();
        d.toTitle();
        d.startGame();
        TextRenderer h = Game.menuHelper;
        assertEquals(4, h.dialogType);
        // Confirm does not turn the banner's page; only time does.
        d.press('5');
        assertEquals(0, h.currentPage[0]);
        for (int i = 0; i < 60 && h.currentPage[0] == 0; ++i) {
            d.frame();
        }
        assertEquals(1, h.currentPage[0]);
        // The page turns on a tick that is a multiple of 60.
        assertEquals(0, h.tick % 60);
        // 59 more frames leave the banner up and the 60th closes it, so the banner has two pages.
        d.frames(59);
        assertEquals(4, h.dialogType);
        d.frame();
        assertEquals(0, h.dialogType);
    }

    @Test
    public void panelsScrollByLineOrByPageAndMessagesCloseOnConfirm() throws Exception {
        GameDriver d = GameDriver.inField();
        TextRenderer h = Game.menuHelper;
        for (int type = 2; type <= 3; ++type) {
            // Box 0 gets a multi-page text, and the loop sets dialogType by hand to test each
            // panel type.
            h.pages[0] = h.flow(287, 160, 24);
            h.currentPage[0] = 0;
            h.dialogType = type;
            d.press('5');
            // One confirm advances panel type 2 by one page and type 3 by two.
            assertEquals(type == 2 ? 1 : 2, h.currentPage[0]);
            for (int i = 0; i < 10 && h.dialogType != 0; ++i) {
                d.press('5');
            }
            assertEquals(0, h.dialogType);
        }
        // The message is set up directly; three frames do not close it, and only FIRE does.
        h.message = TextRenderer.chars(262);
        h.messageLength = h.message.length;
        h.dialogType = 1;
        d.frames(3);
        assertEquals(1, h.dialogType);
        d.press(GameDriver.FIRE);
        assertEquals(0, h.dialogType);
    }
}
