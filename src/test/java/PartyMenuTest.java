/*
 * These tests open the party menu from the field with the left soft key before each test, then
 * press keys and read the open sub-screen's private fields (menuIndex, subMode, itemCount, itemIds
 * and so on) by reflection through GameDriver. They check game state through Game's accessors and
 * the painted frame through pixel searches. Each test covers one page of the menu: the main menu,
 * items, status and equipment, quests, skills and formation. choose only presses DOWN from where
 * the cursor is, so it picks the intended row only when the cursor is on the first row.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The party menu that the left soft key opens from the field. */
public class PartyMenuTest {
    private static final int UP = GameDriver.UP;
    private static final int DOWN = GameDriver.DOWN;
    private static final int LEFT = GameDriver.LEFT;
    private static final int RIGHT = GameDriver.RIGHT;
    private static final int FIRE = GameDriver.FIRE;
    /**
     * Back is the right soft key on every page of the menu.
     */
    private static final int BACK = GameDriver.RIGHT_SOFT;
    private static final int WHITE = 0xFFFFFF;
    private static final int ACCENT = 0xFFD040;
    /**
     * One colour per member index, searched for in a 12 × 20 box just above each member's
     * formation point.
     */
    private static final int[] HERO_COLORS = {0xC04040, 0x4080C0, 0x40A040, 0xA0A040};

    private GameDriver d;

    @Before
    public void openMenu() throws Exception {
        d = GameDriver.inField();
        d.press(GameDriver.LEFT_SOFT);
    }

    /**
     * Reads an int[] field of the open sub-screen by name, for checking list contents such as
     * itemIds and statValues.
     */
    private static int[] values(String name) throws Exception {
        return (int[]) GameDriver.field(App.stage.firstChild, name);
    }

    /** From the main menu, confirms the row. */
    private void choose(int row) {
        d.press(DOWN, row);
        d.press(FIRE);
    }

    /**
     * The member's formation place, used as an index into PointTable.SLOT_X and SLOT_Y.
     */
    private int place(int member) {
        return d.game.getUnitState(member);
    }

    @Test
    public void mainMenuWrapsEachRowOpensItsPageAndBackLeavesToTheField() throws Exception {
        assertEquals(0, GameScreen.getMode());
        assertEquals(72, GameDriver.hud()[0]);
        // UP from row 0 wraps to row 5 and DOWN wraps back, so the main menu has six rows.
        d.press(UP);
        assertEquals(5, GameDriver.get("menuIndex"));
        d.press(DOWN);
        assertEquals(0, GameDriver.get("menuIndex"));
        // The mode each row opens: row 2 opens mode 9, not 3, while the header id is always 64 +
        // row.
        int[] modes = {1, 2, 9, 4, 5, 6};
        for (int row = 0; row < 6; ++row) {
            choose(row);
            assertEquals(modes[row], GameScreen.getMode());
            assertEquals(64 + row, GameDriver.hud()[0]);
            d.press(BACK);
            assertEquals(0, GameScreen.getMode());
            assertEquals(72, GameDriver.hud()[0]);
        }
        // Back from the main menu closes the sub-screen and returns the stage to state 1.
        d.press(BACK);
        assertNull(App.stage.firstChild);
        assertEquals(1, App.stage.getState());
    }

    @Test
    public void itemsListTheChosenCategoryAndAPotionHealsTheChosenMember() throws Exception {
        choose(0);
        assertEquals(1, GameScreen.getMode());
        // Inside the items page, choose picks the second category, which lists the single item 7.
        choose(1);
        assertEquals(7, GameScreen.getMode());
        assertEquals(1, GameDriver.get("itemCount"));
        assertEquals(7, values("itemIds")[0]);
        d.press(BACK);
        assertEquals(1, GameScreen.getMode());
        // Back at the categories, UP returns to the first one, which lists items 5 and 6.
        d.press(UP);
        d.press(FIRE);
        assertEquals(2, GameDriver.get("itemCount"));
        assertEquals(5, values("itemIds")[0]);
        assertEquals(6, values("itemIds")[1]);
        // FIRE picks item 5, DOWN moves to member 1 and FIRE uses it there: that member's hp
        // becomes 96 and the stock goes from 3 to 2, while subMode 1 keeps the member choice open.
        d.press(FIRE);
        d.press(DOWN);
        d.press(FIRE);
        assertEquals(96, d.game.getUnitStats(1).hp);
        assertEquals(2, d.game.getItemCount(5));
        assertEquals(1, GameDriver.get("subMode"));
    }

    @Test
    public void partyItemsRestoreEveryMemberAndUsingTheLastOneReturnsToTheCategories() throws Exception {
        // Member 0's hp is lowered to 10 so that the heal from item 1 can be measured.
        d.game.addItem(1, 2);
        d.game.getUnitStats(0).hp = 10;
        choose(0);
        d.press(FIRE);
        d.press(FIRE);
        d.press(FIRE);
        // The heal is not fixed: the test only accepts a gain from 40 to 59.
        int gain = d.game.getUnitStats(0).hp - 10;
        assertTrue(gain >= 40 && gain < 60);
        // Members 1 and 2 keep 96 and 110 hp, and one use takes item 1 from 2 to 1.
        assertEquals(96, d.game.getUnitStats(1).hp);
        assertEquals(110, d.game.getUnitStats(2).hp);
        assertEquals(1, d.game.getItemCount(1));
        d.press(BACK);
        // With item 1 now first, the list reads 1, 5, 6, so two DOWNs reach item 6.
        d.press(DOWN, 2);
        d.press(FIRE);
        d.press(DOWN);
        d.press(FIRE);
        assertEquals(40, d.game.getUnitStats(1).mp);
        assertEquals(16, d.game.getUnitStats(2).mp);
        // This used the only item 6, so the page returns to the categories (mode 1).
        assertEquals(0, d.game.getItemCount(6));
        assertEquals(1, GameScreen.getMode());
        assertEquals(2, GameDriver.get("itemCount"));
    }

    @Test
    public void itemsThatWouldChangeNothingAreKept() throws Exception {
        d.game.addItem(1, 1);
        choose(0);
        // DOWN reaches item 5 behind the added item 1, and it is used on member 0 without moving
        // down to another member; nothing changes, so the stock stays 3 and member 1's hp stays
        // 60.
        d.press(FIRE);
        d.press(DOWN);
        d.press(FIRE);
        d.press(FIRE);
        assertEquals(3, d.game.getItemCount(5));
        assertEquals(60, d.game.getUnitStats(1).hp);
        d.press(BACK);
        d.press(DOWN);
        d.press(FIRE);
        d.press(FIRE);
        assertEquals(1, d.game.getItemCount(6));
        d.press(BACK);
        d.press(UP, 2);
        // Member 1's hp is set to 96, the value the potion test reached, so using item 1 changes
        // nothing and keeps its count at 1, with the member choice still open.
        d.game.getUnitStats(1).hp = 96;
        d.press(FIRE);
        d.press(FIRE);
        assertEquals(1, d.game.getItemCount(1));
        assertEquals(1, GameDriver.get("subMode"));
        d.press(BACK);
        d.press(BACK);
        d.press(DOWN);
        d.press(FIRE);
        // Confirming in the second category's list leaves the page in mode 7 with subMode 0.
        d.press(FIRE);
        assertEquals(7, GameScreen.getMode());
        assertEquals(0, GameDriver.get("subMode"));
    }

    @Test
    public void statBoostsStopAtTheirMaximums() throws Exception {
        // The ids of the boosting items, added two each; the list shows them in this order.
        int[] seeds = {4, 7, 8, 9, 10, 11, 12, 13, 14};
        for (int i = 0; i < seeds.length; ++i) {
            d.game.addItem(seeds[i], 2);
        }
        UnitStats s = d.game.getUnitStats(0);
        // Each stat starts one below its cap, so a single use of each item reaches the cap.
        s.maxHp = 9998;
        s.maxMp = s.attack = s.defense = s.magic = s.accuracy = s.evasion = s.luck = 998;
        choose(0);
        choose(1);
        for (int i = 0; i < seeds.length; ++i) {
            assertEquals(seeds[i], values("itemIds")[i]);
            // Item 7 is passed over without being used; every other item is used once, leaving one
            // in stock.
            if (seeds[i] != 7) {
                d.press(FIRE);
                d.press(FIRE);
                assertEquals(1, d.game.getItemCount(seeds[i]));
                d.press(BACK);
            }
            d.press(DOWN);
        }
        // maxHp stops at 9999 and every other boosted stat stops at 999.
        assertEquals(9999, s.maxHp);
        int[] capped = {s.maxMp, s.attack, s.defense, s.magic, s.accuracy, s.evasion, s.luck};
        for (int i = 0; i < capped.length; ++i) {
            assertEquals(999, capped[i]);
        }
    }

    @Test
    public void listsPageWithinTheirBounds() throws Exception {
        // With items 5 and 6 already held, these twelve make 14 entries in the first category.
        int[] extra = {0, 1, 2, 3, 16, 17, 18, 19, 20, 21, 22, 23};
        for (int i = 0; i < extra.length; ++i) {
            d.game.addItem(extra[i], 1);
        }
        choose(0);
        d.press(FIRE);
        assertEquals(14, GameDriver.get("itemCount"));
        d.press(DOWN, 14);
        // 14 DOWNs from row 0 stop at the last item rather than wrapping: subIndex 9 with
        // pageStart 4, which puts 9 + 4 = 13, the last index, on screen.
        assertEquals(9, GameDriver.get("subIndex"));
        assertEquals(4, GameDriver.get("pageStart"));
        // Moving up inside the visible rows keeps pageStart at 4; the next five UPs scroll it back
        // down to 0.
        d.press(UP, 9);
        assertEquals(0, GameDriver.get("subIndex"));
        assertEquals(4, GameDriver.get("pageStart"));
        d.press(UP, 5);
        assertEquals(0, GameDriver.get("pageStart"));
        d.press(BACK);
        choose(1);
        // The second category holds one item, so DOWN leaves both subIndex and pageStart at 0.
        d.press(DOWN);
        assertEquals(0, GameDriver.get("subIndex"));
        assertEquals(0, GameDriver.get("pageStart"));
        d.press(BACK);
        d.press(BACK);
        // Two backs return to the main menu, and choose(1) opens the status page; FIRE then opens
        // its candidate list.
        choose(1);
        d.press(FIRE);
        // Three DOWNs stop at subIndex 1 with no scrolling, and two UPs stop at 0.
        d.press(DOWN, 3);
        assertEquals(1, GameDriver.get("subIndex"));
        assertEquals(0, GameDriver.get("scrollIndex"));
        d.press(UP, 2);
        assertEquals(0, GameDriver.get("subIndex"));
    }

    @Test
    public void statusMemberWrapsRowsClampAndCandidatesStartWithRemove() throws Exception {
        choose(1);
        assertEquals(2, GameScreen.getMode());
        assertEquals(65, GameDriver.hud()[0]);
        // LEFT from member 0 wraps to 3 and RIGHT wraps back, so the four members wrap.
        d.press(LEFT);
        assertEquals(3, GameDriver.get("selectedIndex"));
        d.press(RIGHT);
        assertEquals(0, GameDriver.get("selectedIndex"));
        // UP from row 0 stays at 0 and seven DOWNs stop at row 5: rows clamp and do not wrap.
        d.press(UP);
        assertEquals(0, GameDriver.get("rowIndex"));
        d.press(DOWN, 7);
        assertEquals(5, GameDriver.get("rowIndex"));
        // Changing member resets rowIndex to 0.
        d.press(RIGHT, 2);
        assertEquals(2, GameDriver.get("selectedIndex"));
        assertEquals(0, GameDriver.get("rowIndex"));
        d.game.addEquipment(1, 1);
        d.press(FIRE);
        assertEquals(1, GameDriver.get("subMode"));
        assertEquals(2, GameDriver.get("itemCount"));
        // The candidate list opens with -1, the remove entry, followed by the equipment just added
        // (4).
        assertEquals(-1, values("itemIds")[0]);
        assertEquals(4, values("itemIds")[1]);
    }

    @Test
    public void equippingMovesStockBothWaysAndUpdatesTheBonuses() throws Exception {
        d.game.addEquipment(1, 1);
        choose(1);
        // statValues[6] is 8 before the change and 16 after it.
        assertEquals(8, values("statValues")[6]);
        d.press(FIRE);
        assertEquals(3, GameDriver.get("itemCount"));
        // Two DOWNs move past the remove entry to the third candidate.
        d.press(DOWN, 2);
        d.press(FIRE);
        // Equipping puts 1 into slot 4 and returns the item that was there to stock: equipment 1
        // goes from 1 to 0 and equipment 0 from 0 to 1.
        assertEquals(1, d.game.getEquipped(0, 4));
        assertEquals(0, d.game.getEquipmentCount(1));
        assertEquals(1, d.game.getEquipmentCount(0));
        assertEquals(0, GameDriver.get("subMode"));
        assertEquals(16, values("statValues")[6]);
        // Confirming the first candidate (the remove entry) empties the slot, which then reads
        // 255, returns item 1 to stock and drops the bonus to 0.
        d.press(FIRE);
        d.press(FIRE);
        assertEquals(255, d.game.getEquipped(0, 4));
        assertEquals(1, d.game.getEquipmentCount(1));
        assertEquals(1, d.game.getEquipmentCount(0));
        assertEquals(0, values("statValues")[6]);
    }

    @Test
    public void questPageShowsNoQuestUntilTheFirstQuestIsUnlocked() throws Exception {
        choose(2);
        assertEquals(9, GameScreen.getMode());
        assertEquals(66, GameDriver.hud()[0]);
        // The first quest stays locked until talent (100, 2) is unlocked.
        assertFalse(d.game.isTalentUnlocked(100, 2));
        d.frame();
        // Before the unlock, white shows only in the small area at (22, 74) and none in the area
        // at (60, 40).
        assertTrue(d.hasColor(22, 74, 36, 12, WHITE));
        assertFalse(d.hasColor(60, 40, 116, 30, WHITE));
        // Once the talent is unlocked, white appears in the areas at (60, 40) and (60, 90), and
        // the small area's check is not repeated.
        d.game.unlockTalent(100, 2);
        d.frame();
        assertTrue(d.hasColor(60, 40, 116, 30, WHITE));
        assertTrue(d.hasColor(60, 90, 100, 30, WHITE));
    }

    @Test
    public void questPageShowsLaterQuestsWithTheirLevelRangeAndNothingPastTheLast() throws Exception {
        choose(2);
        d.game.unlockTalent(100, 2);
        d.frame();
        // The first quest draws nothing white in the level-range area at (96, 66).
        assertFalse(d.hasColor(96, 66, 80, 12, WHITE));
        // With the talent locked again, the later quest still shows after advanceLevel, and this
        // time with its level range.
        d.game.lockTalent(100, 2);
        d.game.advanceLevel();
        d.frame();
        assertTrue(d.hasColor(60, 40, 116, 30, WHITE));
        assertTrue(d.hasColor(96, 66, 80, 12, WHITE));
        // Seven more advances run past the last quest: getNextLevel gives -1 and the page returns
        // to the look it had before the unlock.
        for (int i = 0; i < 7; ++i) {
            d.game.advanceLevel();
        }
        assertEquals(-1, d.game.getNextLevel());
        d.frame();
        assertTrue(d.hasColor(22, 74, 36, 12, WHITE));
        assertFalse(d.hasColor(60, 40, 116, 30, WHITE));
    }

    @Test
    public void skillsMemberClampsAndTheListPagesWithCostAndDescription() throws Exception {
        choose(3);
        assertEquals(4, GameScreen.getMode());
        assertEquals(67, GameDriver.hud()[0]);
        // Skills members clamp at 0 and 3 instead of wrapping; member 3 has 2 skills and member 1
        // has 11.
        d.press(UP);
        assertEquals(0, GameDriver.get("selectedIndex"));
        d.press(DOWN, 5);
        assertEquals(3, GameDriver.get("selectedIndex"));
        assertEquals(2, GameDriver.get("itemCount"));
        d.press(UP, 2);
        assertEquals(11, GameDriver.get("itemCount"));
        d.frame();
        // The area at (70, 151) shows no white until the skill list is open.
        assertFalse(d.hasColor(70, 151, 100, 24, WHITE));
        d.press(FIRE);
        assertEquals(1, GameDriver.get("subMode"));
        // Twelve DOWNs stop with rowIndex 9 and pageStart 1, the last page, where itemIds[10] is
        // 22.
        d.press(DOWN, 12);
        assertEquals(9, GameDriver.get("rowIndex"));
        assertEquals(1, GameDriver.get("pageStart"));
        assertEquals(22, values("itemIds")[10]);
        assertTrue(d.hasColor(70, 151, 100, 24, WHITE));
        // With the list open, the area at (70, 151) shows white and the area at (150, 122) shows
        // the accent colour.
        assertTrue(d.hasColor(150, 122, 26, 10, ACCENT));
        d.press(UP, 10);
        assertEquals(0, GameDriver.get("rowIndex"));
        assertEquals(0, GameDriver.get("pageStart"));
        d.press(BACK);
        assertEquals(0, GameDriver.get("subMode"));
    }

    @Test
    public void formationShowsTheMembersAtTheirPlacesAndMovesTheCursorBetweenThem() throws Exception {
        choose(4);
        assertEquals(5, GameScreen.getMode());
        assertEquals(68, GameDriver.hud()[0]);
        // One sprite per member, read from the sub-screen and placed at the member's PointTable
        // slot point.
        Sprite[] sprites = (Sprite[]) GameDriver.field(App.stage.firstChild, "slotSprites");
        d.frame();
        for (int m = 0; m < 4; ++m) {
            int p = place(m);
            assertEquals(PointTable.SLOT_X[p], sprites[m].getX());
            assertEquals(PointTable.SLOT_Y[p], sprites[m].getY());
            assertTrue(d.hasColor(PointTable.SLOT_X[p] - 6, PointTable.SLOT_Y[p] - 20, 12, 20, HERO_COLORS[m]));
        }
        // Only four members, so the fifth sprite entry is null.
        assertNull(sprites[4]);
        assertEquals(1, GameDriver.get("menuIndex"));
        // Each key is paired with the cursor place it leads to, starting from place 1; for
        // example, RIGHT from 1 goes to 3, RIGHT again to 6, and DOWN from 3 goes to 5.
        int[] keys = {DOWN, LEFT, RIGHT, RIGHT, LEFT, DOWN, UP, LEFT, RIGHT, DOWN, LEFT, RIGHT};
        int[] cursor = {1, 1, 3, 6, 3, 5, 3, 1, 3, 5, 1, 3};
        for (int i = 0; i < keys.length; ++i) {
            d.press(keys[i]);
            assertEquals(cursor[i], GameDriver.get("menuIndex"));
        }
        // After FIRE picks a member, RIGHT moves to 6 and DOWN keeps it there; Back cancels the
        // pick and returns the cursor to 3.
        d.press(FIRE);
        d.press(RIGHT);
        assertEquals(6, GameDriver.get("menuIndex"));
        d.press(DOWN);
        assertEquals(6, GameDriver.get("menuIndex"));
        d.press(BACK);
        assertEquals(3, GameDriver.get("menuIndex"));
        d.press(BACK);
        d.press(BACK);
        // Back in the field, slot image 0 is set and slot image 3 is null.
        assertNotNull(d.game.getSlotImage(0));
        assertNull(d.game.getSlotImage(3));
        // With unit 3 deactivated, the cursor still reaches 3, but after FIRE a RIGHT no longer
        // moves it on to 6 as it did above.
        d.game.deactivateUnit(3);
        d.press(GameDriver.LEFT_SOFT);
        choose(4);
        d.press(RIGHT);
        assertEquals(3, GameDriver.get("menuIndex"));
        d.press(FIRE);
        d.press(RIGHT);
        assertEquals(3, GameDriver.get("menuIndex"));
    }

    @Test
    public void leftFromTheSecondRowTakesTheNearestOccupiedPlaceOfTheFirst() throws Exception {
        // Each layout gives the places of members 0 to 3; the moves bring the cursor to 5 and 3
        // respectively, and LEFT should land on 0 and 2.
        int[][] layouts = {{0, 4, 5, 6}, {2, 3, 4, 6}};
        int[][] moves = {{RIGHT, DOWN}, {RIGHT, UP}};
        int[] start = {5, 3};
        int[] landing = {0, 2};
        for (int i = 0; i < 2; ++i) {
            for (int m = 0; m < 4; ++m) {
                d.game.setFormation(m, layouts[i][m]);
            }
            choose(4);
            d.press(moves[i][0]);
            d.press(moves[i][1]);
            assertEquals(start[i], GameDriver.get("menuIndex"));
            d.press(LEFT);
            assertEquals(landing[i], GameDriver.get("menuIndex"));
            d.press(BACK);
        }
    }

    @Test
    public void aMoveIntoAnEmptyLaneMovesOneMemberAndAnEmptyThirdRowCannotBeEntered() throws Exception {
        // Members 0 to 3 stand at places 0, 1, 3 and 6.
        int[] layout = {0, 1, 3, 6};
        for (int m = 0; m < 4; ++m) {
            d.game.setFormation(m, layout[m]);
        }
        choose(4);
        // DOWN, FIRE, RIGHT, DOWN, FIRE moves member 1 to place 5 and ends the move (subMode 0).
        d.press(DOWN);
        d.press(FIRE);
        d.press(RIGHT);
        d.press(DOWN);
        d.press(FIRE);
        assertEquals(5, place(1));
        assertEquals(0, GameDriver.get("subMode"));
        d.press(RIGHT);
        d.press(FIRE);
        // Member 3 moves to place 1, and members 0, 2 and 1 stay where they were.
        d.press(LEFT, 2);
        d.press(DOWN);
        d.press(FIRE);
        assertEquals(1, place(3));
        assertEquals(0, place(0));
        assertEquals(3, place(2));
        assertEquals(5, place(1));
        assertEquals(0, GameDriver.get("subMode"));
        // RIGHT from 3 stays at 3 here, and FIRE leaves subMode at 0.
        d.press(RIGHT);
        d.press(FIRE);
        d.press(RIGHT);
        assertEquals(3, GameDriver.get("menuIndex"));
        d.press(FIRE);
        assertEquals(0, GameDriver.get("subMode"));
    }

    @Test
    public void formationSwapsAndMovesKeepOneMemberPerLane() throws Exception {
        choose(4);
        // Picking the member at 3 and confirming at 6 swaps members 3 and 1.
        d.press(RIGHT);
        d.press(FIRE);
        d.press(RIGHT);
        d.press(FIRE);
        assertEquals(3, place(3));
        assertEquals(6, place(1));
        assertEquals(0, GameDriver.get("subMode"));
        d.press(FIRE);
        d.press(DOWN);
        d.press(FIRE);
        // Member 1 moves alone to place 7.
        assertEquals(7, place(1));
        d.press(FIRE);
        d.press(LEFT);
        d.press(UP);
        d.press(FIRE);
        // Confirming on a taken place swaps: member 1 goes to 4 and member 0 to 7.
        assertEquals(4, place(1));
        assertEquals(7, place(0));
        d.press(UP);
        d.press(FIRE);
        d.press(LEFT);
        d.press(FIRE);
        assertEquals(0, place(3));
        assertEquals(4, place(1));
        d.press(FIRE);
        d.press(DOWN);
        d.press(FIRE);
        // The last move leaves members 3, 1, 2 and 0 at 1, 3, 5 and 7.
        assertEquals(1, place(3));
        assertEquals(3, place(1));
        assertEquals(5, place(2));
        assertEquals(7, place(0));
        d.press(BACK);
        d.press(BACK);
        // After leaving the menu, slot images 1 to 3 are set and slot image 0 is null.
        assertNotNull(d.game.getSlotImage(3));
        assertNotNull(d.game.getSlotImage(1));
        assertNotNull(d.game.getSlotImage(2));
        assertNull(d.game.getSlotImage(0));
    }
}
