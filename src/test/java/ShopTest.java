/*
 * These tests open the stock shop and the equipment shop from the field with their number keys,
 * and check buying, selling and what is drawn. State is read from the open child's fields
 * (itemIndices, listCount, scrollOffset, cursorRow, amount, state, confirmIndex), from
 * GameDriver.hud(), and from pixels sampled on the 176x208 screen after repaint has blanked it.
 * The enter and trade helpers press the key sequences for opening a tab and for confirming a
 * trade. The other helpers turn the reads into the visible list, the entry under the cursor, the
 * cursor's hidden flag, and the presence of an arrow or gauge colour in a party member's row. Gold
 * totals assume a field start of 100.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

/** The stock shop (key 1) and the equipment shop (key 3): buying, selling, comparison, HUD. */
public class ShopTest {
    /**
     * Exact RGB values that hasColor looks for; they are compared pixel by pixel, so a changed
     * palette breaks these checks.
     */
    private static final int UP_ARROW = 0x40E040;
    private static final int DOWN_ARROW = 0xE04040;
    private static final int HP_GAUGE = 0x21AB38;
    private static final int WHITE = 0xFFFFFF;
    private static final int FIRE = GameDriver.FIRE;
    private static final int UP = GameDriver.UP;
    private static final int DOWN = GameDriver.DOWN;
    private static final int LEFT = GameDriver.LEFT;
    private static final int RIGHT = GameDriver.RIGHT;
    /**
     * The left soft key steps to the next page of the open tab, wrapping after the last.
     */
    private static final int PAGE = GameDriver.LEFT_SOFT;
    private static final int BACK = GameDriver.RIGHT_SOFT;

    /** Opens a shop with its key and enters tab 0 (buy) or 1 (sell). */
    private static void enter(GameDriver d, int shopKey, int tab) {
        d.press(shopKey);
        // One DOWN per tab index, so tab 1 selects the row below buy.
        d.press(DOWN, tab);
        d.press(FIRE);
    }

    /** Opens the confirm, moves from cancel to the trade and confirms it. */
    private static void trade(GameDriver d) {
        // FIRE opens the confirm with the cursor on cancel (confirmIndex 1), so UP is needed to
        // reach the trade before the last FIRE.
        d.press(FIRE);
        d.press(UP);
        d.press(FIRE);
    }

    private static int[] list() throws Exception {
        int[] all = (int[]) GameDriver.field(App.stage.firstChild, "itemIndices");
        int[] shown = new int[GameDriver.get("listCount")];
        // itemIndices can be longer than the current page, so only its first listCount entries are
        // copied.
        System.arraycopy(all, 0, shown, 0, shown.length);
        return shown;
    }

    private static int selected() throws Exception {
        // The entry under the cursor is list index scrollOffset + cursorRow; for example, offset 2
        // and row 4 select index 6.
        return list()[GameDriver.get("scrollOffset") + GameDriver.get("cursorRow")];
    }

    private static boolean cursorHidden() throws Exception {
        Object cursor = GameDriver.field(App.stage.firstChild, "cursorSprite");
        // Bit 32768 (bit 15) of the cursor sprite's flags marks it hidden.
        return (((Integer) GameDriver.field(cursor, "flags")).intValue() & 32768) != 0;
    }

    /** Blanks the screen and paints a frame, so no pixel of an earlier frame is checked. */
    private static void repaint(GameDriver d) {
        Graphics g = d.screen.getGraphics();
        g.setColor(0x123456);
        // 0x123456 is none of the checked colours, so any match after the frame was drawn by that
        // frame.
        g.fillRect(0, 0, 176, 208);
        d.frame();
    }

    /** Arrow colour in member's comparison row; the next row covers the arrow's last line. */
    private static boolean arrow(GameDriver d, int member, int rgb) {
        // Member rows are 12 pixels apart from y 126; member 2, for example, is checked at y 150
        // in a 6x7 box at x 64.
        return d.hasColor(64, 126 + 12 * member, 6, 7, rgb);
    }

    private static boolean gauge(GameDriver d, int member) {
        // The gauge strip is 32x2 at x 77, one pixel above the arrow box of the same row.
        return d.hasColor(77, 125 + 12 * member, 32, 2, HP_GAUGE);
    }

    @Test
    public void buyingStockAddsTheChosenAmountAndSpendsItsPrice() throws Exception {
        GameDriver d = GameDriver.inField();
        enter(d, '1', 0);
        assertEquals(9, App.stage.getScene());
        assertEquals(25, GameDriver.get("listCount"));
        assertEquals(8, list()[7]);
        // The amount starts at 1, and two RIGHTs make it 3.
        d.press(RIGHT, 2);
        assertEquals(3, GameDriver.get("amount"));
        d.press(FIRE);
        assertEquals(2, GameDriver.get("state"));
        assertEquals(1, GameDriver.get("confirmIndex"));
        // FIRE on the default cancel goes back to state 1 without buying.
        d.press(FIRE);
        assertEquals(1, GameDriver.get("state"));
        assertEquals(0, d.game.getItemCount(0));
        trade(d);
        assertEquals(1, GameDriver.get("state"));
        assertEquals(3, d.game.getItemCount(0));
        // Three of item 0 cost 100 − 40 = 60, so item 0 sells at 20 each.
        assertEquals(40, d.game.getGold());
    }

    @Test
    public void equipmentShopListsOneCategoryPerPageAndTheSoftKeyNamesTheNext() throws Exception {
        GameDriver d = GameDriver.inField();
        enter(d, '3', 0);
        // Six pages, one per category, each followed by the HUD's name for the next page; the
        // sixth PAGE wraps back to page 0.
        int[][] pages = {{0, 2, 3, 4, 5, 6, 20}, {8, 9, 22}, {11, 12, 21}, {13}, {15, 16, 23}, {17, 18}};
        int[] next = {100, 101, 102, 103, 105, 104};
        for (int page = 0; page < 6; ++page) {
            assertArrayEquals(pages[page], list());
            assertEquals(next[page], GameDriver.hud()[1]);
            d.press(PAGE);
        }
        assertArrayEquals(pages[0], list());
        // Page 3 holds only item 13; buying one leaves 20 gold, so it costs 80.
        d.press(PAGE, 3);
        trade(d);
        assertEquals(1, d.game.getEquipmentCount(13));
        assertEquals(20, d.game.getGold());
    }

    @Test
    public void onlyItemsOnSaleAndReachedByTheLevelAreListedAndAnEmptyPageSellsNothing() throws Exception {
        GameDriver d = GameDriver.inField();
        // Game.itemTable is static and shared, so the changed prices are restored in the finally
        // block or later tests would see them.
        ItemTable.Entry amulet = Game.itemTable.entries[19];
        ItemTable.Entry knife = Game.itemTable.entries[20];
        ItemTable.Entry only = Game.itemTable.entries[13];
        int amuletPrice = amulet.buyPrice;
        int knifePrice = knife.buyPrice;
        int onlyPrice = only.buyPrice;
        amulet.buyPrice = 500;
        knife.buyPrice = 0;
        only.buyPrice = 0;
        try {
            // Two level advances add item 1 to page 0, while price 0 drops items 20 and 13 from
            // sale.
            d.game.advanceLevel();
            d.game.advanceLevel();
            enter(d, '3', 0);
            assertArrayEquals(new int[] {0, 1, 2, 3, 4, 5, 6}, list());
            d.press(PAGE, 3);
            // The page that held only 13 is now empty; FIRE on it stays in state 1 and trades
            // nothing.
            assertEquals(0, list().length);
            d.press(FIRE);
            assertEquals(1, GameDriver.get("state"));
            d.press(PAGE, 2);
            assertArrayEquals(new int[] {17, 18}, list());
        } finally {
            amulet.buyPrice = amuletPrice;
            knife.buyPrice = knifePrice;
            only.buyPrice = onlyPrice;
        }
    }

    @Test
    public void sellingTakesTheItemsOnThreePagesAndAddsTheIncome() throws Exception {
        GameDriver d = GameDriver.inField();
        d.game.addEquipment(20, 1);
        d.game.addEquipment(8, 1);
        enter(d, '1', 1);
        // Selling lists held items on three pages, each with its own HUD name for the next page.
        assertArrayEquals(new int[] {20}, list());
        assertEquals(106, GameDriver.hud()[1]);
        d.press(PAGE);
        assertArrayEquals(new int[] {8}, list());
        assertEquals(85, GameDriver.hud()[1]);
        d.press(PAGE);
        assertArrayEquals(new int[] {5, 6}, list());
        assertEquals(104, GameDriver.hud()[1]);
        trade(d);
        assertEquals(2, d.game.getItemCount(5));
        // Selling one of item 5 leaves 2 held and adds 15, giving 115.
        assertEquals(115, d.game.getGold());
        d.press(PAGE);
        // PAGE wraps from page 2 to page 0, where the knife (20) sells for 15, giving 130 and
        // leaving the page empty.
        trade(d);
        assertEquals(0, d.game.getEquipmentCount(20));
        assertEquals(130, d.game.getGold());
        assertEquals(0, GameDriver.get("listCount"));
    }

    @Test
    public void equipmentRowsCompareEachWearersValueWithAnArrow() throws Exception {
        GameDriver d = GameDriver.inField();
        enter(d, '3', 0);
        repaint(d);
        for (int member = 0; member < 4; ++member) {
            // The first equipment row draws no arrow for any member.
            assertFalse(arrow(d, member, UP_ARROW) || arrow(d, member, DOWN_ARROW));
        }
        d.press(DOWN, 2);
        repaint(d);
        // Row 2 (item 3) shows an up arrow for member 1 only, and row 6 (item 20) shows a down
        // arrow for all four members.
        assertTrue(arrow(d, 1, UP_ARROW));
        assertFalse(arrow(d, 0, UP_ARROW) || arrow(d, 2, UP_ARROW) || arrow(d, 3, UP_ARROW));
        d.press(DOWN, 4);
        repaint(d);
        for (int member = 0; member < 4; ++member) {
            assertTrue(arrow(d, member, DOWN_ARROW));
            assertFalse(arrow(d, member, UP_ARROW));
        }
        d.press(PAGE);
        d.press(DOWN, 2);
        repaint(d);
        // On page 1, row 2 (item 22) raises members 1 and 3.
        assertTrue(arrow(d, 1, UP_ARROW) && arrow(d, 3, UP_ARROW));
        assertFalse(arrow(d, 0, UP_ARROW) || arrow(d, 2, UP_ARROW));
    }

    @Test
    public void stockRowsShowSlotCardsWhereEquipmentRowsShowTheComparison() throws Exception {
        GameDriver d = GameDriver.inField();
        d.game.addEquipment(20, 1);
        enter(d, '1', 0);
        repaint(d);
        for (int member = 0; member < 4; ++member) {
            // Stock rows draw each member's gauge and no arrow.
            assertTrue(gauge(d, member));
            assertFalse(arrow(d, member, DOWN_ARROW));
        }
        d.press(BACK);
        // BACK returns to the tab menu and DOWN selects the sell tab, whose first page lists the
        // held knife with comparison arrows.
        d.press(DOWN);
        d.press(FIRE);
        repaint(d);
        assertTrue(arrow(d, 0, DOWN_ARROW));
        assertFalse(gauge(d, 0));
        // Two more pages reach the stock page, where the gauges return.
        d.press(PAGE, 2);
        repaint(d);
        assertTrue(gauge(d, 0));
        assertFalse(arrow(d, 0, DOWN_ARROW));
    }

    @Test
    public void headerSoftKeysAndCursorFollowTheShopState() throws Exception {
        GameDriver d = GameDriver.inField();
        d.press('3');
        repaint(d);
        // The shop's header is HUD entry 0 (119 here, 120 for the stock shop), and the tab cursor
        // moves 10 pixels down per row.
        assertArrayEquals(new int[] {119, 70, 71}, GameDriver.hud());
        assertTrue(d.hasColor(53, 84, 6, 6, WHITE));
        d.press(DOWN);
        repaint(d);
        assertTrue(d.hasColor(53, 94, 6, 6, WHITE));
        assertFalse(d.hasColor(53, 84, 6, 6, WHITE));
        d.press(UP);
        d.press(FIRE);
        // Inside the buy list, HUD entry 1 becomes 100 and the cursor sprite is hidden; the
        // confirm sets it back to 70 and shows the cursor.
        assertArrayEquals(new int[] {119, 100, 71}, GameDriver.hud());
        assertTrue(cursorHidden());
        d.press(FIRE);
        assertArrayEquals(new int[] {119, 70, 71}, GameDriver.hud());
        assertFalse(cursorHidden());
        d.press(UP);
        repaint(d);
        // UP in the confirm moves the white cursor to the trade row at (31, 99).
        assertTrue(d.hasColor(31, 99, 6, 8, WHITE));
        d.press(BACK);
        assertEquals(100, GameDriver.hud()[1]);
        // Closing the shop returns to scene 1 with a HUD of -1, 72, 296.
        d.press(BACK, 2);
        assertNull(App.stage.firstChild);
        assertEquals(1, App.stage.getScene());
        assertArrayEquals(new int[] {-1, 72, 296}, GameDriver.hud());
        enter(d, '1', 0);
        assertArrayEquals(new int[] {120, 70, 71}, GameDriver.hud());
    }

    @Test
    public void buyAmountStaysWithinTheGoldAndAShortfallShowsTheMessage() throws Exception {
        GameDriver d = GameDriver.inField();
        enter(d, '1', 0);
        // LEFT at 1 stays at 1, and nine RIGHTs stop at 5 because 5 × 20 = 100, all the gold.
        d.press(LEFT);
        assertEquals(1, GameDriver.get("amount"));
        d.press(RIGHT, 9);
        assertEquals(5, GameDriver.get("amount"));
        // Moving to another row resets the amount to 1.
        d.press(DOWN);
        assertEquals(1, GameDriver.get("amount"));
        d.press(UP);
        d.press(RIGHT, 9);
        trade(d);
        assertEquals(5, d.game.getItemCount(0));
        assertEquals(0, d.game.getGold());
        // With 0 gold, RIGHT leaves the amount at 1, and FIRE shows the shortfall (state 3) in
        // place of the confirm.
        d.press(RIGHT);
        assertEquals(1, GameDriver.get("amount"));
        d.press(FIRE);
        assertEquals(3, GameDriver.get("state"));
        assertArrayEquals(new int[] {120, 70, 71}, GameDriver.hud());
        // The '5' key dismisses the message; the next FIRE then opens the confirm, and BACK
        // cancels it with nothing bought.
        d.press('5');
        assertEquals(1, GameDriver.get("state"));
        d.press(FIRE);
        d.press(BACK);
        assertEquals(1, GameDriver.get("state"));
        assertEquals(5, d.game.getItemCount(0));
    }

    @Test
    public void buyAmountStopsAt99Held() throws Exception {
        GameDriver d = GameDriver.inField();
        d.game.addGold(10000);
        // With 97 held, the amount stops at 2 so the count stays at 99.
        d.game.addItem(0, 97);
        d.game.addEquipment(20, 98);
        enter(d, '1', 0);
        d.press(RIGHT, 3);
        assertEquals(2, GameDriver.get("amount"));
        trade(d);
        assertEquals(99, d.game.getItemCount(0));
        // At 99 held, FIRE stays in state 1 and no confirm opens.
        d.press(FIRE);
        assertEquals(1, GameDriver.get("state"));
        d.press(BACK, 2);
        enter(d, '3', 0);
        // Page 0's row 6 is item 20; with 98 held it allows just 1, and the gold ends at 10100 −
        // 40 − 30.
        d.press(DOWN, 6);
        assertEquals(20, selected());
        d.press(RIGHT);
        assertEquals(1, GameDriver.get("amount"));
        trade(d);
        assertEquals(99, d.game.getEquipmentCount(20));
        assertEquals(10100 - 40 - 30, d.game.getGold());
    }

    @Test
    public void sellAmountStopsAtTheCountHeld() throws Exception {
        GameDriver d = GameDriver.inField();
        d.game.addEquipment(20, 2);
        enter(d, '1', 1);
        // Selling the two held knives caps the amount at 2.
        d.press(RIGHT, 3);
        assertEquals(2, GameDriver.get("amount"));
        // Changing page resets the amount to 1, and item 6, with one held, cannot go above it.
        d.press(PAGE, 2);
        assertEquals(1, GameDriver.get("amount"));
        d.press(DOWN);
        d.press(RIGHT);
        assertEquals(1, GameDriver.get("amount"));
        d.press(UP);
        d.press(RIGHT, 3);
        // Three RIGHTs from 1 reach 3, which means at least 3 of item 5 are held.
        assertEquals(3, GameDriver.get("amount"));
    }

    @Test
    public void aSoldOutEntryLeavesTheListAndTheCursorStaysInRange() throws Exception {
        GameDriver d = GameDriver.inField();
        enter(d, '1', 1);
        d.press(PAGE, 2);
        d.press(DOWN);
        // Selling the one item 6 removes its row, and the cursor falls back to row 0.
        trade(d);
        assertArrayEquals(new int[] {5}, list());
        assertEquals(0, GameDriver.get("cursorRow"));
        d.press(BACK);
        int[] more = {0, 1, 2, 3, 6, 16};
        for (int i = 0; i < more.length; ++i) {
            d.game.addItem(more[i], 1);
        }
        // Six more kinds are added; back on the sell tab, the stock page has seven entries and six
        // DOWNs scroll to index 6 (item 16).
        d.press(FIRE);
        d.press(PAGE, 2);
        d.press(DOWN, 6);
        assertEquals(2, GameDriver.get("scrollOffset"));
        assertEquals(16, selected());
        trade(d);
        assertEquals(6, GameDriver.get("listCount"));
        // After item 16 sells out, the cursor sits on the new last index 5, and the window still
        // shows at least five rows.
        assertEquals(5, GameDriver.get("scrollOffset") + GameDriver.get("cursorRow"));
        assertTrue(GameDriver.get("listCount") - GameDriver.get("scrollOffset") >= 5);
    }
}
