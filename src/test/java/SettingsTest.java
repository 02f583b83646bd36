/*
 * These tests drive the game from the field with GameDriver key presses and check the settings
 * list. They cover saving with and without an existing record, loading, the sound switch, the help
 * pages, the return-to-title and quit questions, continuing from the title, and opening the
 * settings when the canvas is hidden. State is read through GameScreen.getMode, GameDriver.get on
 * named fields, MenuScreen.current, and slot 0 of the "SaveData" record. Rows are reached by
 * counting UP and DOWN presses from the row that openSettings leaves selected, so each test
 * depends on the order of the settings rows.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** The settings list: save, load, sound, help, return to title and quit; continue on the title. */
public class SettingsTest {
    private static final int FIRE = GameDriver.FIRE;
    private static final int UP = GameDriver.UP;
    private static final int DOWN = GameDriver.DOWN;
    /**
     * Back is the right soft key throughout; the tests use it to decline questions and to close
     * screens one level at a time.
     */
    private static final int BACK = GameDriver.RIGHT_SOFT;

    /** The field menu, up to its last row, settings, and confirm. */
    private static void openSettings(GameDriver d) {
        d.press(GameDriver.LEFT_SOFT);
        // UP from the first row of the field menu lands on its last row, so one press reaches
        // settings without knowing how many rows the menu has.
        d.press(UP);
        d.press(FIRE);
    }

    /** From the field, opens the settings and saves, with no record yet: no question. */
    private static void save(GameDriver d) {
        openSettings(d);
        // The first FIRE picks the top row, which is save, and the second carries it out; the
        // tests then see subMode 6, the saved message.
        d.press(FIRE);
        d.press(FIRE);
    }

    private static byte[] record() {
        // Slot 0 of "SaveData" is the record that save writes, load reads and Game.isValidSave
        // judges.
        return Util.loadRecord("SaveData", 0);
    }

    private static int[] party(GameDriver d) {
        // The first five entries hold each unit's state and the last five hold getEquipped(i, i),
        // unit i's item in slot i, so a reload that changes either part makes the arrays differ.
        int[] p = new int[10];
        for (int i = 0; i < 5; ++i) {
            p[i] = d.game.getUnitState(i);
            p[5 + i] = d.game.getEquipped(i, i);
        }
        return p;
    }

    @Test
    public void saveFromTheLeaveScreenWritesTheRecordThenGoesToTheTitle() throws Exception {
        GameDriver d = GameDriver.inField();
        // The record later loads back 350 gold, so the field starts with 100: 100 + 250 = 350.
        d.game.addGold(250);
        // From the field, BACK opens the leave screen (mode 8), and its FIRE leads into the
        // settings list (mode 6).
        d.press(BACK);
        assertEquals(8, GameScreen.getMode());
        d.press(FIRE);
        assertEquals(6, GameScreen.getMode());
        d.press(FIRE);
        assertEquals(8, GameScreen.getMode());
        assertEquals(1, GameDriver.get("subMode"));
        // Before the save is confirmed the slot holds no valid record.
        assertFalse(Game.isValidSave(record()));
        d.press(FIRE);
        assertEquals(6, GameDriver.get("subMode"));
        // With 351 in memory, loading must give 350, which shows loadFromBytes replaces the gold
        // instead of adding to it.
        d.game.addGold(1);
        d.game.loadFromBytes(record());
        assertEquals(350, d.game.getGold());
        // Confirming from the leave screen drops the stage, and after the frames run the title
        // menu opens with step 1 selected.
        d.press(FIRE);
        d.frame();
        assertNull(App.stage);
        assertEquals(4, MenuScreen.current.mode);
        d.untilTitleMenu();
        assertEquals(2, MenuScreen.current.mode);
        assertEquals(1, MenuScreen.current.step);
    }

    @Test
    public void savingFromTheFieldMenuStaysThereAndAsksBeforeOverwriting() throws Exception {
        GameDriver d = GameDriver.inField();
        save(d);
        assertEquals(6, GameDriver.get("subMode"));
        // The left soft key does not dismiss the saved message, but the '5' key does.
        d.press(GameDriver.LEFT_SOFT);
        assertEquals(6, GameDriver.get("subMode"));
        d.press('5');
        assertEquals(1, GameDriver.get("subMode"));
        byte[] first = record();
        d.game.addGold(500);
        // With a record already present, saving asks first (subMode 4), and the cursor starts on
        // answer 1, so a plain FIRE declines.
        d.press(FIRE);
        assertEquals(4, GameDriver.get("subMode"));
        assertEquals(1, GameDriver.get("selectedIndex"));
        d.press(FIRE);
        assertEquals(1, GameDriver.get("subMode"));
        d.press(FIRE);
        // BACK declines the overwrite question just as answer 1 does, and in both cases the record
        // stays byte-for-byte equal to the first one.
        d.press(BACK);
        assertEquals(1, GameDriver.get("subMode"));
        assertArrayEquals(first, record());
        d.press(FIRE);
        // UP moves the answer to 0, which overwrites; the reload then gives 600 = 100 + 500.
        d.press(UP);
        d.press(FIRE);
        assertEquals(6, GameDriver.get("subMode"));
        d.game.loadFromBytes(record());
        assertEquals(600, d.game.getGold());
    }

    @Test
    public void loadRestoresTheSavedFieldAfterChanges() throws Exception {
        GameDriver d = GameDriver.inField();
        App.player.setPosition(61, 97);
        d.game.addGold(250);
        save(d);
        int map = App.stage.getMapId();
        int spawn = App.stage.getSpawnIndex();
        int[] party = party(d);
        d.press(FIRE);
        // One FIRE dismisses the saved message and three BACKs close every layer, back to the bare
        // field.
        d.press(BACK, 3);
        assertNull(App.stage.firstChild);
        // Everything changed from here on (area, gold, party and an item count) must be undone by
        // the load.
        App.map.loadArea(map + 3, 2);
        d.game.addGold(999);
        d.game.deactivateUnit(0);
        d.game.setEquipped(1, 1, 30);
        d.game.addItem(5, 7);
        openSettings(d);
        d.press(DOWN);
        d.press(FIRE);
        // As with save, the first FIRE enters the row and the second asks; the load question also
        // starts on answer 1.
        d.press(FIRE);
        assertEquals(5, GameDriver.get("subMode"));
        assertEquals(1, GameDriver.get("selectedIndex"));
        d.press(UP);
        // A dialog is loaded just before Yes so the test can check that loading clears it.
        Dialog.load(100);
        d.press(FIRE);
        assertEquals(7, GameDriver.get("subMode"));
        assertFalse(Dialog.isBusy());
        d.press(FIRE);
        assertNull(App.stage.firstChild);
        d.untilField();
        assertEquals(map, App.stage.getMapId());
        assertEquals(spawn, App.stage.getSpawnIndex());
        assertEquals(61, App.player.getX());
        assertEquals(97, App.player.getY());
        assertEquals(350, d.game.getGold());
        assertArrayEquals(party, party(d));
        // The load brings item 5 back to 3 held, the count the record had before 7 more were
        // added.
        assertEquals(3, d.game.getItemCount(5));
    }

    @Test
    public void soundRowSwitchesTheSound() throws Exception {
        GameDriver d = GameDriver.inField();
        d.game.setSoundEnabled(true);
        openSettings(d);
        d.press(DOWN, 2);
        // Two rows below save is the sound row; each FIRE flips the sound and the open child's
        // optionOn together, and the list stays open (mode 6).
        d.press(FIRE);
        assertFalse(d.game.isSoundEnabled());
        assertFalse(((Boolean) GameDriver.field(App.stage.firstChild, "optionOn")).booleanValue());
        assertEquals(6, GameScreen.getMode());
        d.press(FIRE);
        assertTrue(d.game.isSoundEnabled());
        assertTrue(((Boolean) GameDriver.field(App.stage.firstChild, "optionOn")).booleanValue());
    }

    @Test
    public void helpTurnsPagesClampsEntriesAndBackReturnsToTheList() throws Exception {
        GameDriver d = GameDriver.inField();
        openSettings(d);
        // Three rows below save is help, which opens subMode 10.
        d.press(DOWN, 3);
        d.press(FIRE);
        assertEquals(10, GameDriver.get("subMode"));
        // UP on entry 0 stays at 0, so entries clamp at both ends instead of wrapping.
        d.press(UP);
        assertEquals(0, GameDriver.get("selectedIndex"));
        // Twelve DOWNs stop at 8, the last entry of the first page.
        d.press(DOWN, 12);
        assertEquals(8, GameDriver.get("selectedIndex"));
        // LEFT from the first page wraps back to pageStart 3 and resets the entry to 0; DOWN there
        // stays at 0 because that page has a single entry.
        d.press(GameDriver.LEFT);
        assertEquals(3, GameDriver.get("pageStart"));
        assertEquals(0, GameDriver.get("selectedIndex"));
        d.press(DOWN);
        assertEquals(0, GameDriver.get("selectedIndex"));
        // RIGHT three times from 3 goes 3→0→1→2, so the pages wrap after page 3; page 2 clamps at
        // entry 1.
        d.press(GameDriver.RIGHT, 3);
        assertEquals(2, GameDriver.get("pageStart"));
        d.press(DOWN, 3);
        assertEquals(1, GameDriver.get("selectedIndex"));
        d.press(BACK);
        assertEquals(6, GameScreen.getMode());
        // BACK from help keeps the help row selected in the list.
        assertEquals(3, GameDriver.get("rowIndex"));
    }

    @Test
    public void returnToTitleAsksThenKeepsTheSoundForTheTitle() throws Exception {
        GameDriver d = GameDriver.inField();
        d.game.setSoundEnabled(true);
        openSettings(d);
        // UP twice from save wraps to the second-last row, which asks return-to-title (subMode 2)
        // with the cursor on answer 1.
        d.press(UP, 2);
        d.press(FIRE);
        assertEquals(2, GameDriver.get("subMode"));
        assertEquals(1, GameDriver.get("selectedIndex"));
        d.press(UP);
        Dialog.load(100);
        d.press(FIRE);
        assertFalse(Dialog.isBusy());
        // Yes turns the sound off and sets resumeOption; once the title menu is reached, the sound
        // is back on and resumeOption is cleared.
        assertTrue(Options.resumeOption);
        assertFalse(d.game.isSoundEnabled());
        d.frame();
        assertNull(App.stage);
        assertTrue(Game.forceRestart);
        d.untilTitleMenu();
        assertEquals(2, MenuScreen.current.mode);
        assertTrue(d.game.isSoundEnabled());
        assertFalse(Options.resumeOption);
    }

    @Test
    public void quitAsksThenStopsTheLoop() throws Exception {
        GameDriver d = GameDriver.inField();
        openSettings(d);
        // UP once from save wraps to the last row, quit, which asks in subMode 3.
        d.press(UP);
        d.press(FIRE);
        assertEquals(3, GameDriver.get("subMode"));
        assertEquals(1, GameDriver.get("selectedIndex"));
        d.press(UP);
        d.press(FIRE);
        assertFalse(Game.running);
    }

    @Test
    public void continueStartsTheGameAtTheSavedPlace() throws Exception {
        GameDriver d = GameDriver.inField();
        App.map.loadArea(3, 1);
        App.player.setPosition(61, 97);
        d.game.addGold(250);
        save(d);
        // The settings list is still open after one BACK, so the two UPs reach return-to-title,
        // and the next FIRE, UP, FIRE answers Yes.
        d.press(FIRE);
        d.press(BACK);
        d.press(UP, 2);
        d.press(FIRE);
        d.press(UP);
        d.press(FIRE);
        d.frame();
        d.untilTitleMenu();
        // The sound was off (answered No at the start): the title keeps it off.
        assertFalse(d.game.isSoundEnabled());
        // This 999 must be lost, since continuing loads the record's 350.
        d.game.addGold(999);
        // With a valid record, the title menu starts on step 1, and FIRE on it leads through mode
        // 6 to the field at the saved area and position.
        assertEquals(1, MenuScreen.current.step);
        d.press(FIRE);
        assertEquals(6, MenuScreen.current.mode);
        d.press(FIRE);
        d.untilField();
        assertFalse(App.stage.initialized);
        assertEquals(3, App.stage.getMapId());
        assertEquals(1, App.stage.getSpawnIndex());
        assertEquals(61, App.player.getX());
        assertEquals(97, App.player.getY());
        assertEquals(350, d.game.getGold());
        assertFalse(Dialog.isBusy());
    }

    @Test
    public void loadAndContinueAreRefusedWithoutAValidRecord() throws Exception {
        GameDriver d = GameDriver.inField();
        openSettings(d);
        d.press(DOWN);
        d.press(FIRE);
        assertEquals(1, GameDriver.get("subMode"));
        // Load with no valid record only reaches subMode 1 and sets HUD entry 1 to 70; the second
        // FIRE leaves both the subMode and the gold as they were.
        assertEquals(70, GameDriver.hud()[1]);
        // addGold returns the new total, which is kept so the test can check that the refused load
        // did not change it.
        int gold = d.game.addGold(5);
        d.press(FIRE);
        assertEquals(1, GameDriver.get("subMode"));
        assertEquals(gold, d.game.getGold());
        byte[] invalid = d.game.serialize();
        // Zeroing byte 0 of a fresh serialization gives a record that fails validation, so the
        // title starts on step 0 and DOWN skips step 1 to reach step 2.
        invalid[0] = 0;
        Util.saveRecord("SaveData", invalid, 0);
        Game.changeState(0, false);
        d.frame();
        d.untilTitleMenu();
        assertEquals(0, MenuScreen.current.step);
        d.press(DOWN);
        assertEquals(2, MenuScreen.current.step);
    }

    @Test
    public void theRecordRoundTripsFieldForField() throws Exception {
        GameDriver d = GameDriver.inField();
        Game g = d.game;
        // The stats are snapshotted before each serialize so that both byte arrays hold the same
        // kind of data.
        g.snapshotStats();
        byte[] saved = g.serialize();
        g.pendingFlag = false;
        g.flagB = false;
        d.frames(3);
        g.advanceLevel();
        g.incrementStep();
        g.unlockTalent(107, 39);
        g.addGold(77);
        for (int i = 0; i < 5; ++i) {
            g.setFormation(i, 4 - i);
            g.setUnitLevel(i, 9 + i);
            g.setUnitExp(i, 500 + i);
            g.setEquipped(i, 5, 20 + i);
            g.setUnitHp(i, 1);
            g.setUnitMaxHp(i, 2);
            g.setUnitMp(i, 3);
            g.setUnitMaxMp(i, 4);
            g.setUnitAttack(i, 5);
            g.setUnitDefense(i, 6);
            g.setUnitMagic(i, 7);
            g.setUnitAccuracy(i, 8);
            g.setUnitEvasion(i, 9);
            g.setUnitLuck(i, 10);
            g.addItemToSlot(i, 40 + i);
            g.addItem(20 + i, 3);
            g.addEquipment(200 + i, 2);
            g.addSlotItem(i, 7);
        }
        g.setFlag(6);
        g.setTalentByte(3);
        g.setTalentFlag(200);
        App.stage.facing = 1;
        App.map.loadArea(5, 3);
        App.player.setPosition(12, 34);
        g.snapshotStats();
        // Every field changed above must reach the bytes, so the first check fails unless
        // serialize writes them, and the second fails unless loadFromBytes restores each one.
        assertFalse(Arrays.equals(saved, g.serialize()));
        g.loadFromBytes(saved);
        assertArrayEquals(saved, g.serialize());
    }

    @Test
    public void theQuestionsBackOutWithoutActing() throws Exception {
        GameDriver d = GameDriver.inField();
        openSettings(d);
        d.press(UP, 2);
        d.press(FIRE);
        // FIRE on the question's default answer declines: subMode returns to 0 and a frame later
        // the list is still open.
        d.press(FIRE);
        assertEquals(0, GameDriver.get("subMode"));
        d.frame();
        assertEquals(6, GameScreen.getMode());
        d.press(FIRE);
        // The question is asked again, and this time BACK declines it.
        d.press(BACK);
        d.frame();
        assertEquals(6, GameScreen.getMode());
        // DOWN from return-to-title reaches quit; UP moves its answer to Yes before the canvas is
        // shown again.
        d.press(DOWN);
        d.press(FIRE);
        d.press(UP);
        // A key that comes as the canvas is shown again cannot answer Yes.
        d.game.showNotify();
        d.press(FIRE);
        assertEquals(1, GameDriver.get("selectedIndex"));
        d.press(FIRE);
        d.frame();
        assertEquals(6, GameScreen.getMode());
        assertTrue(Game.running);
        // After both declines the loop still runs and the stage state is 2.
        assertEquals(2, App.stage.getState());
    }

    @Test
    public void hidingTheCanvasOpensThePauseSettingsOrTurnsTheOpenMenuToThem() throws Exception {
        GameDriver d = GameDriver.inField();
        // Hiding and showing the canvas in the bare field opens the settings with startMode 2.
        d.game.hideNotify();
        d.game.showNotify();
        d.frame();
        assertEquals(2, GameDriver.get("startMode"));
        assertEquals(6, GameScreen.getMode());
        // FIRE three times enters save, saves and dismisses the message; the record is then valid.
        d.press(FIRE);
        d.press(FIRE);
        d.press(FIRE);
        assertEquals(1, GameDriver.get("subMode"));
        assertTrue(Game.isValidSave(record()));
        // Hiding again while the list is open resets it to subMode 0.
        d.game.hideNotify();
        d.game.showNotify();
        d.frame();
        assertEquals(6, GameScreen.getMode());
        assertEquals(0, GameDriver.get("subMode"));
        d.press(BACK);
        assertEquals(0, GameScreen.getMode());
        // After BACK has left for mode 0, hiding turns the open menu into the settings at
        // menuIndex 4, and two BACKs close both.
        d.game.hideNotify();
        d.game.showNotify();
        d.frame();
        assertEquals(6, GameScreen.getMode());
        assertEquals(4, GameDriver.get("menuIndex"));
        d.press(BACK, 2);
        assertNull(App.stage.firstChild);
    }
}
