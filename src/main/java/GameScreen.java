/*
 * Runs the in-game pause menu as one screen whose static mode picks the panel: main menu (0), item
 * categories (1) and item use (7), member status and equipment (2), skills (4), formation (5),
 * settings list (6), settings panels (8) and a detail page (9). update reads Game.keysPressed or
 * Game.keysHeld, moves the index fields and switches panels through setMode, while paint draws the
 * current panel and paintOverlay draws the cursor sprite. Most panels draw their still parts into
 * the session's canvas image only while needsRedraw is set, then blit that image and draw just the
 * highlight each frame. The index fields and statValues mean different things in each mode, so
 * code entering a mode resets them first.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The PointTable.SLOT_X and SLOT_Y tables give the screen position for each formation position 0
 * to 7; they place both the member sprites and the formation cursor.
 */
public final class GameScreen extends ScreenBase implements PointTable {
    /**
     * Indexed by menuIndex and passed to Game.setHeader when a main-menu entry is chosen. It needs
     * one entry per menu row (6).
     */
    private final int[] headerIds = {64, 65, 66, 67, 68, 69};

    /**
     * Static, so every GameScreen and every caller of getMode share one current mode; a new
     * instance keeps whatever mode the last one left until its constructor calls setMode.
     */
    private static int mode;
    /**
     * Kept after construction because the saved-message panel (mode 8, subMode 6) reads it to
     * choose between going back to the save summary and leaving through Game.changeState.
     */
    private int startMode;
    /**
     * Number of active party members, assigned only in the constructor; it bounds member
     * selection, the member cards that are drawn and the rows of the whole-party cursor.
     */
    private int slotCount;
    /**
     * Second-level state inside a mode, with a meaning per mode; in mode 8 it picks the save
     * summary (1), the yes/no questions (2 to 5 and 8), the message screens (6, 7) or the help
     * tabs (10).
     */
    private int subMode;
    /**
     * First visible list entry in modes 4 and 7, the origin position of a formation move in mode
     * 5, and the help page 0 to 3 in mode 8 subMode 10.
     */
    private int pageStart;
    /**
     * Chosen party member in modes 2, 4 and 7, the highlighted option (0 or 1) in the question
     * panels, and the help sub-page in subMode 10.
     */
    private int selectedIndex;
    /**
     * Main-menu row 0 to 5 in mode 0, and the formation cursor position 0 to 7 in mode 5.
     */
    private int menuIndex;
    /**
     * Category row in mode 1, equipment row 0 to 5 in mode 2, settings row 0 to 5 in mode 6, and
     * the highlighted row inside the skill page in mode 4.
     */
    private int rowIndex;
    /**
     * Row inside the visible window: at most 5 rows in the equipment list and at most 10 in the
     * item list.
     */
    private int subIndex;
    /**
     * First visible entry of the mode 2 equipment list; the candidate item is always read at
     * scrollIndex + subIndex.
     */
    private int scrollIndex;
    /**
     * Mirror of the session's sound setting; drawEquipScreen shows label 47 when it is true and 48
     * when false, at y 72 beside settings row 2.
     */
    private boolean optionOn;

    /**
     * HUD image fetched from the session; every sprite built here and most frames drawn by this
     * class come from it.
     */
    private ImageBuffer screenBuffer;
    /**
     * The single cursor sprite; for whole-party item targets it is moved to each member row in
     * turn and drawn once per row.
     */
    private Sprite cursorSprite;
    private Sprite titleSprite;
    private Sprite[] arrowSprites;
    private Sprite[] tabSprites;
    private Sprite backgroundSprite;
    /**
     * Two list markers: index 0 is drawn above a list and index 1 below it; drawTabs also receives
     * them for the help pages.
     */
    private Sprite[] scrollArrows;

    /**
     * True while an item that targets the whole party is being applied; paintOverlay and the end
     * of update then place the cursor once per member row.
     */
    private boolean multiSlotMode;
    /**
     * One sprite per member, indexed by member number and null where the member's unit state is
     * negative; built once by buildSlotSprites and released in dispose.
     */
    private Sprite[] slotSprites;

    /**
     * 24 ints reused per mode. In mode 2 entries 0-5 hold base stats, 6-11 the summed bonuses of
     * worn items, 12-17 the bonuses of every worn item except the edited row and 18-23 the
     * candidate item's bonuses. In mode 5 refreshStats fills 0-7 with the member at each formation
     * position or -1, and 9-11 with the first occupied position of rows 0-2, 3-5 and 6-7.
     */
    private int[] statValues = new int[24];
    /**
     * Scratch characters for lines built from several texts, such as the gold line and the mode 8
     * messages.
     */
    private char[] textBuffer = new char[40];
    private int itemCount;
    /**
     * Ids of the current list; collectItems fills at most 32, collectIdsForSlot at most 45 and
     * loadStats at most 246 entries (the -1 entry plus ids 0 to 244), all inside the 300 slots.
     */
    private int[] itemIds = new int[300];
    /**
     * Holds the UnitStats of the member or members an item is applied to; only the first slots
     * entries of a use are read.
     */
    private UnitStats[] slotData = new UnitStats[5];
    /**
     * Save record bytes, read on first need by ensureSaveData and replaced by saveGame; the mode 8
     * panels show and load them.
     */
    private byte[] saveBytes;
    /**
     * Set when a cached panel must be redrawn into the canvas image; each cached panel clears it
     * after drawing.
     */
    private boolean needsRedraw = false;

    /**
     * Maps member number to the frame offset from 36 drawn beside the mode 2 status values.
     */
    private static final int[] slotOrder = {1, 4, 3, 0, 2};
    /**
     * Maps the on-screen equipment row 0 to 5 to the equipment field passed to getEquipped and
     * compared with itemTable.category; row 0 is field 4.
     */
    private static final int[] rowFieldOrder = {4, 0, 1, 2, 3, 5};
    /**
     * Maps the equipment row to the icon frame offset from 42 used for every row except 0.
     */
    private static final int[] statColumnOrder = {0, 2, 3, 4, 5, 6};

    /**
     * Start mode 0 opens the main menu, 2 opens settings, and 1 reads the save record and asks in
     * settings panel 8 (mode 8, subMode 8) whether to save before leaving for the title.
     */
    GameScreen(int initialMode) {
        this.startMode = initialMode;
        // The background is painted first in every paint call, at the camera position.
        this.backgroundSprite = App.theme.createBackground();
        // Fetched before any sprite is built, since every sprite below draws from this image.
        this.screenBuffer = Game.session.getHudImage();

        this.cursorSprite = new Sprite(this.screenBuffer, 0, 0);
        this.cursorSprite.setAnimation(2);

        this.titleSprite = new Sprite(this.screenBuffer, 0, 0);
        this.titleSprite.setAnimation(9);

        this.arrowSprites = new Sprite[2];
        for (int i = 0; i < 2; i++)
            this.arrowSprites[i] = new Sprite(this.screenBuffer, 0, 0);
        this.arrowSprites[0].setAnimation(7);
        this.arrowSprites[1].setAnimation(6);

        this.tabSprites = new Sprite[2];
        for (int i = 0; i < 2; i++)
            this.tabSprites[i] = new Sprite(this.screenBuffer, 0, 0);
        this.tabSprites[0].setAnimation(5);
        this.tabSprites[1].setAnimation(4);

        this.scrollArrows = new Sprite[2];
        for (int i = 0; i < 2; i++)
            this.scrollArrows[i] = new Sprite(this.screenBuffer, 0, 0);
        this.scrollArrows[0].setAnimation(10);
        this.scrollArrows[1].setAnimation(8);

        // Read once here, so the member count stays fixed for this screen's life.
        this.slotCount = Game.session.countActiveUnits();
        this.optionOn = Game.session.isSoundEnabled();

        if (this.startMode == 0) {
            setMode(0, 0);
        } else if (this.startMode == 1) {
            this.subMode = 8;
            this.menuIndex = 0;
            this.selectedIndex = 0;
            // The record must be in saveBytes before the first paint, because panel 8 draws
            // drawTimePanel(saveBytes).
            ensureSaveData();
            setMode(6, 1);
            // The question is settings panel 8; setMode(6, 1) gives it its two blank soft keys.
            mode = 8;
            // Header 144 is the same one mode 6 sets when the save row is chosen.
            Game.setHeader(144, 0);
        } else if (this.startMode == 2) {
            // The main-menu path into mode 6 also calls openSettings, so both ways into settings
            // open the session's settings first.
            Game.session.openSettings();
            setMode(6, 0);
        }

        needsRedraw = true;
    }

    public final void dispose() {
        // Header -1 is set on leaving; setMode and the menus set other ids while the screen is
        // open.
        Game.setHeader(-1, 0);
        this.cursorSprite = null;
        this.titleSprite = null;
        this.backgroundSprite = null;

        // Each member sprite was registered with the session by buildSlotSprites, so it is removed
        // there before the array is dropped.
        if (this.slotSprites != null) {
            for (int i = 0; i < this.slotSprites.length; i++) {
                if (this.slotSprites[i] != null) {
                    Game.session.removeSprite(this.slotSprites[i]);
                    this.slotSprites[i] = null;
                }
            }
            this.slotSprites = null;
        }

        this.saveBytes = null;
        Game.session.refreshSlotImages();
    }

    /**
     * Reads the SaveData record at most once per screen; after that saveGame keeps saveBytes in
     * step with what it writes, so no second read is needed.
     */
    private void ensureSaveData() {
        if (saveBytes == null) {
            saveBytes = Util.loadRecord("SaveData", 0);
        }
    }

    /**
     * Creates a sprite for each member whose unit state is not negative, reusing the session's
     * slot image (and retaining it) when there is one, or loading that member's image resource
     * otherwise. Each sprite is registered with the session and given flag 32768, which
     * refreshStats clears after placing it. Returns at once when the array already exists, so
     * entering modes 2 and 5 again does not build the sprites twice.
     */
    private void buildSlotSprites() {
        if (this.slotSprites != null) {
            return;
        }

        this.slotSprites = new Sprite[5];
        for (int i = 0; i < 5; i++) {
            int slotState = Game.session.getUnitState(i);
            if (slotState >= 0) {
                ImageBuffer slotImage = Game.session.getSlotImage(i);
                if (slotImage != null) {
                    slotImage.retain();
                } else {
                    // The digit at index 11 of the resource name selects the member's image
                    Game.spritePathChars[11] = (char) (48 + i);
                    byte[] slotBytes = Util.loadResource(new String(Game.spritePathChars));
                    slotImage = new ImageBuffer();
                    slotImage.load(slotBytes, 0);
                    slotImage.setRegion(0, 0, -1, -1);
                }
                this.slotSprites[i] = new Sprite(slotImage, 0, 0);
                Game.session.addSprite(this.slotSprites[i]);
                this.slotSprites[i].setFlags(32768);
            }
        }
    }

    /**
     * Sets flag 32768 on every built member sprite again, undoing refreshStats; called when
     * leaving modes 2 and 5. It indexes slotSprites directly, so buildSlotSprites must already
     * have run; absent members are skipped by the null test.
     */
    private void refreshSlotSprites() {
        for (int i = 0; i < 5; i++) {
            if (this.slotSprites[i] != null)
                this.slotSprites[i].setFlags(32768);
        }
    }

    /**
     * Always draws 2 digits with font set 1, that is frames 19 to 28, whatever digits is passed.
     */
    static void drawNumber(int value, int x, int y, int padMode, int digits) {
        drawDigits(value, x, y, padMode, 2, 1);
    }

    /**
     * Uses font set 0, frames 9 to 18, with the caller's digit count.
     */
    static void drawNumberAligned(int value, int x, int y, int padMode, int digits) {
        drawDigits(value, x, y, padMode, digits, 0);
    }

    /**
     * Draws the lowest digits decimal digits of value left to right, one HUD frame per digit.
     * place starts at 10^(digits-1) and each step takes value / place % 10. Leading zeros are not
     * drawn, but the last digit always is, so 0 shows as one zero. With padMode 8 skipped zeros
     * keep their width, right-aligning the number. Example: 42 in 4 digits with padMode 8 draws 4
     * at x+2w and 2 at x+3w; otherwise at x and x+w. Wider values lose high digits: 12345 in 4
     * digits shows 2345.
     */
    static void drawDigits(int value, int x, int y, int padMode, int digits, int fontSet) {
        ImageBuffer buffer = Game.session.getHudImage();
        int baseFrame = (fontSet == 0) ? 9 : 19;
        int charWidth = buffer.frameWidth(baseFrame);
        int place = 1;
        // Example: digits 3 gives place 100.
        for (int i = 0; i < digits - 1; i++)
            place *= 10;
        boolean started = false;
        int skipped = 0;
        for (int i = 0; i < digits; i++) {
            int digit = value / place % 10;
            place /= 10;
            if (!started && digit == 0 && i != digits - 1) {
                // Leading zeros keep their space only when padMode is 8
                if (padMode != 8)
                    skipped++;
            } else {
                started = true;
                // i - skipped counts only the positions that kept their width.
                buffer.drawFrame(baseFrame + digit, x + (i - skipped) * charWidth, y, 0);
            }
        }
    }

    /**
     * When needsRedraw is set, redraws the whole main menu into the session's canvas image: black
     * fill, frames, standing text and gold line, six menu rows and one card per active member.
     * Every call then blits that image and draws the highlight frame and label over row menuIndex.
     * Other panels call it inside their own cached redraw to use the main menu as a backdrop.
     */
    private void drawMainPanel() {
        if (this.needsRedraw) {
            Graphics previous = Game.graphics;
            // Drawing goes through Game.graphics and the ImageBuffer target, so both point at the
            // canvas here and are set back afterwards; left switched, later frames would draw into
            // the cached image.
            ImageBuffer.setTarget(Game.graphics = Game.session.getCanvasGraphics());
            Game.graphics.setColor(0);
            Game.graphics.fillRect(0, 0, 180, 198);
            Game.graphics.setClip(0, 0, 180, 198);

            this.screenBuffer.drawFrame(151, 12, 0, 0);
            this.screenBuffer.drawFrame(150, 12, 18, 0);

            // Text 40 followed by the gold amount (width argument 7) is built into textBuffer;
            // nameLen ends as the total length drawn.
            int nameLen = Game.font.appendText(40, this.textBuffer, 0);
            nameLen += Util.appendNumber(Game.session.getGold(), 7, this.textBuffer, nameLen);
            int rankId = Formatter.textFor(App.stage.getStanding());
            Game.font.drawText(rankId, 60, 154, 0, 8);
            Game.font.drawChars(this.textBuffer, 0, nameLen, 60, 169, 0, 8);

            // Row i sits at y 28 + 20i, so the six rows span y 28 to 128; label ids 64 to 69 are
            // the same ids as headerIds.
            for (int i = 0; i < 6; i++) {
                this.screenBuffer.drawFrame(148, 111, 28 + i * 20, 0);
                Game.font.drawText(64 + i, 139, 30 + i * 20, 2, 1);
            }

            // Cards sit 26 pixels apart from y 18.
            for (int i = 0; i < this.slotCount; i++) {
                this.screenBuffer.drawFrame(147, 0, 18 + i * 26, 0);
                drawSlotCard(i, 0, 18 + i * 26, false);
            }

            Game.graphics = previous;
            ImageBuffer.setTarget(previous);
            needsRedraw = false;
        }

        // Blitted every frame, so only the highlighted row is drawn fresh.
        Game.graphics.drawImage(Game.session.getCanvasImage(), 0, 0, 0);
        this.screenBuffer.drawFrame(152, 111, 28 + this.menuIndex * 20, 0);
        // Label y is 2 below the row frame, the same as the cached labels at 30 + 20i.
        Game.font.drawText(64 + this.menuIndex, 139, 28 + this.menuIndex * 20 + 2, 2, 1);
    }

    /**
     * Fills itemIds with every item id 0 to 31 the party holds at least one of and whose stock
     * category includes kind 4 (mode 0) or 64 (any other mode), in ascending order. Callers pass
     * rowIndex, so category row 0 lists kind 4 and row 1 kind 64.
     */
    private void collectItems(int mode) {
        int itemKind = (mode == 0) ? 4 : 64;
        this.itemCount = 0;
        for (int i = 0; i < 32; i++) {
            if (Game.session.getItemCount(i) > 0 && Game.stockTable.hasCategory(i, itemKind)) {
                this.itemIds[this.itemCount++] = i;
            }
        }
    }

    /**
     * Caches the main panel plus a two-row category box with labels 85 and 87, then highlights row
     * rowIndex each frame. The nested drawMainPanel call sees needsRedraw still set, draws into
     * the same canvas target and clears the flag; this block carries on drawing because its test
     * has already passed.
     */
    private void drawSubPanel() {
        if (this.needsRedraw) {
            Graphics previous = Game.graphics;
            ImageBuffer.setTarget(Game.graphics = Game.session.getCanvasGraphics());
            drawMainPanel();

            this.screenBuffer.drawFrame(153, 0, 10, 0);
            for (int i = 0; i < 2; i++)
                this.screenBuffer.drawFrame(148, 100, 32 + i * 20, 0);

            Game.font.drawText(85, 127, 34, 2, 1);
            Game.font.drawText(87, 127, 54, 2, 1);

            Game.graphics = previous;
            ImageBuffer.setTarget(previous);
            needsRedraw = false;
        }

        Game.graphics.drawImage(Game.session.getCanvasImage(), 0, 0, 0);
        // Category rows sit at y 32 + 20i; the highlight frame and label are redrawn over the
        // current one.
        this.screenBuffer.drawFrame(152, 100, 32 + this.rowIndex * 20, 0);
        int label = (this.rowIndex == 0) ? 85 : 87;
        Game.font.drawText(label, 127, 34 + this.rowIndex * 20, 2, 1);
    }

    /**
     * Lists every skill id 0 to 44 that member slot has learned, in ascending order; itemCount may
     * end at 0, which mode 4 checks before opening the list.
     */
    private void collectIdsForSlot(int slot) {
        this.itemCount = 0;
        for (int i = 0; i < 45; i++) {
            if (Game.skills.isLearned(slot, i)) {
                this.itemIds[this.itemCount++] = i;
            }
        }
    }

    /**
     * Draws one member card: the name text whose id equals the member number, then current and
     * maximum values as numbers with a gauge for each pair. In scene 9 the name sits 54 further
     * left and 12 lower than in other scenes. With empty set only the name is drawn. Current
     * values use padMode 8 so they right-align in their width; maximum values start at their x.
     */
    public static void drawSlotCard(int member, int x, int y, boolean empty) {
        if (App.stage.getScene() == 9) {
            Game.font.drawText(member + 0, x - 54, y + 14, 0, 0);
        } else {
            Game.font.drawText(member + 0, x + 10, y + 2, 0, 0);
        }
        if (empty) {
            return;
        }

        int hpCur = Game.session.getUnitHp(member);
        int hpMax = Game.session.getUnitMaxHp(member);
        // Example: hp 57 in 4 digits lands its 5 and 7 in the third and fourth cells after x + 13.
        drawNumberAligned(hpCur, x + 10 + 3, y + 10 + 4, 8, 4);
        drawNumberAligned(hpMax, x + 10 + 24 + 3, y + 10 + 4, 0, 4);
        Util.drawGauge(Game.graphics, x + 18, y + 20, 32, hpCur, hpMax, 2206520);

        int mpCur = Game.session.getUnitMp(member);
        int mpMax = Game.session.getUnitMaxMp(member);
        drawNumberAligned(mpCur, x + 68 + 2, y + 10 + 4, 8, 3);
        drawNumberAligned(mpMax, x + 68 + 19 + 2, y + 10 + 4, 0, 3);
        Util.drawGauge(Game.graphics, x + 74, y + 20, 24, mpCur, mpMax, 15425792);
    }

    /**
     * Rebuilds the stat groups and the equipment list for mode 2. Base stats of member slot go to
     * entries 0-5. Bonuses of the six worn items go to 6-11: attack, magic and accuracy bonuses at
     * offsets 0, 2 and 3, plus bonus() at the offset slotType gives when that is not negative.
     * Then the list for the current row is built, followed by the bonuses of every other worn item
     * (12-17) and those of the candidate at scrollIndex + subIndex (18-23).
     */
    private void loadStats(int slot) {
        this.statValues[0] = Game.session.getUnitAttack(slot);
        this.statValues[1] = Game.session.getUnitDefense(slot);
        this.statValues[2] = Game.session.getUnitMagic(slot);
        this.statValues[3] = Game.session.getUnitAccuracy(slot);
        this.statValues[4] = Game.session.getUnitEvasion(slot);
        this.statValues[5] = Game.session.getUnitLuck(slot);

        Util.fill(this.statValues, 6, 6, 0);
        for (int i = 0; i < 6; i++) {
            int itemId = Game.session.getEquipped(slot, i);
            // 255 from getEquipped marks an empty field, which adds nothing.
            if (itemId != 255) {
                this.statValues[6 + 0] += Game.itemTable.getAttackBonus(itemId);
                this.statValues[6 + 2] += Game.itemTable.getMagicBonus(itemId);
                this.statValues[6 + 3] += Game.itemTable.getAccuracyBonus(itemId);
                int statIdx = Game.itemTable.slotType(itemId);
                if (statIdx >= 0) {
                    this.statValues[6 + statIdx] += Game.itemTable.bonus(itemId);
                }
            }
        }

        // The list uses selectedIndex and rowIndex rather than the slot argument; every shown
        // caller passes selectedIndex, so both refer to the same member.
        int selected = this.selectedIndex;
        int row = this.rowIndex;
        this.itemCount = 0;
        // Entry 0 is always -1, the choice that empties the field, so itemCount is at least 1 and
        // the list is never empty.
        this.itemIds[this.itemCount++] = -1;
        int equippedId = Game.session.getEquipped(selected, rowFieldOrder[row]);
        // An id qualifies when the party holds one or the member already wears it in this field,
        // the member may use it, and its category equals the field. Example: rowIndex 0 looks for
        // category 4 through rowFieldOrder.
        for (int i = 0; i < 245; i++) {
            if (Game.session.getEquipmentCount(i) > 0 || equippedId == i) {
                if (Game.itemTable.hasSlot(i, selected)) {
                    if (Game.itemTable.category(i) == rowFieldOrder[row]) {
                        this.itemIds[this.itemCount++] = i;
                    }
                }
            }
        }

        Util.fill(this.statValues, 12, 6, 0);
        for (int i = 0; i < 6; i++) {
            // Leaving the edited row out lets 12-17 plus the candidate's 18-23 give the totals
            // after a swap.
            if (i == row) continue;
            int otherId = Game.session.getEquipped(selected, rowFieldOrder[i]);
            if (otherId == 255) continue;
            this.statValues[12 + 0] += Game.itemTable.getAttackBonus(otherId);
            this.statValues[12 + 2] += Game.itemTable.getMagicBonus(otherId);
            this.statValues[12 + 3] += Game.itemTable.getAccuracyBonus(otherId);
            int statIdx = Game.itemTable.slotType(otherId);
            if (statIdx >= 0) {
                this.statValues[12 + statIdx] += Game.itemTable.bonus(otherId);
            }
        }

        // The update code keeps scrollIndex + subIndex inside 0..itemCount - 1, so this read stays
        // in the list.
        int itemIndex = this.scrollIndex + this.subIndex;
        Util.fill(this.statValues, 18, 6, 0);
        // For the -1 entry the candidate group stays 0, so the preview shows the totals with the
        // row emptied.
        if (this.itemIds[itemIndex] < 0) {
            return;
        }

        this.statValues[18 + 0] = Game.itemTable.getAttackBonus(this.itemIds[itemIndex]);
        this.statValues[18 + 2] = Game.itemTable.getMagicBonus(this.itemIds[itemIndex]);
        this.statValues[18 + 3] = Game.itemTable.getAccuracyBonus(this.itemIds[itemIndex]);
        int statIdx = Game.itemTable.slotType(this.itemIds[itemIndex]);
        if (statIdx >= 0) {
            // The group was just cleared, so += here leaves the single item's bonus.
            this.statValues[18 + statIdx] += Game.itemTable.bonus(this.itemIds[itemIndex]);
        }
    }

    /**
     * Draws the detail page for the session's getNextLevel index. A negative index shows text 142,
     * and index 100 also shows text 142 unless talent (100, 2) is unlocked. Otherwise it draws the
     * quest name, wrapped description, reward label and a level line: text 41, a space and the
     * minimum, then, when the maximum is above 0, a space, text 45, a space, text 41, a space and
     * the maximum. The line is built in the shared buffer from Util.sharedChars.
     */
    public static void drawDetailPage() {
        char[] chars = Util.sharedChars();
        Game.graphics.setColor(0);
        Game.graphics.fillRect(0, 0, 180, 198);

        ImageBuffer buffer = Game.session.getHudImage();
        buffer.drawFrame(62, 0, 18, 0);

        int selectedSlot = Game.session.getNextLevel();
        if (selectedSlot >= 0) {
            Game.font.drawText(107, 22, 28, 3, 0);
            // Four separators at y 44, 56, 68 and 80, one beside each labelled line below.
            for (int i = 0; i < 4; i++) {
                Game.font.drawText(43, 52, 44 + i * 12, 3, 0);
            }

            if (selectedSlot == 100 && !Game.session.isTalentUnlocked(100, 2)) {
                Game.font.drawText(142, 22, 74, 0, 0);
                return;
            }

            char[] nameChars = Game.quests.getQuestName(selectedSlot);
            Game.font.drawText(109, 4, 44, 3, 0);
            Game.font.drawChars(nameChars, 0, nameChars.length, 60, 44, 0, 0);

            char[] descChars = Game.quests.getQuestText(selectedSlot);
            Game.font.drawText(110, 4, 80, 3, 0);
            // Font 0 is selected before TextFlow wraps the description from x 60.
            Game.font.select(0);
            TextFlow.drawParagraph(descChars, 0, descChars.length, 60, 80, 0, 100);

            Game.font.drawText(111, 4, 56, 3, 0);
            int turn = Game.quests.getRewardLabel(selectedSlot);
            Game.font.drawText(turn, 60, 56, 0, 0);
            int range = Game.quests.getMinLevel(selectedSlot);
            int effect = Game.quests.getMaxLevel(selectedSlot);
            int linePos = 0;
            linePos += Game.font.appendText(41, chars, linePos);
            linePos += TextRenderer.appendSpaces(1, chars, linePos);
            linePos += Util.appendNumber(range, 2, chars, linePos);
            if (effect > 0) {
                linePos += TextRenderer.appendSpaces(1, chars, linePos);
                linePos += Game.font.appendText(45, chars, linePos);
                linePos += TextRenderer.appendSpaces(1, chars, linePos);
                linePos += Game.font.appendText(41, chars, linePos);
                linePos += TextRenderer.appendSpaces(1, chars, linePos);
                linePos += Util.appendNumber(effect, 2, chars, linePos);
            }
            Game.font.drawText(112, 4, 68, 3, 0);
            Game.font.drawChars(chars, 0, linePos, 60, 68, 0, 0);
            return;
        }

        Game.font.drawText(142, 22, 74, 0, 0);
    }

    /**
     * Draws frame 67, title text 141 and the two options 49 and 50 at y 98 and 108; cursor frame
     * 57 is centred in 176 pixels and placed on row i at y 98 + 10i, so i is 0 or 1.
     */
    public static void drawTitleMenu(int i) {
        ImageBuffer buffer = Game.session.getHudImage();
        buffer.drawFrame(67, 0, 0, 0);

        int cursorX = (176 - buffer.frameWidth(57)) / 2;
        buffer.drawFrame(57, cursorX, 98 + i * 10, 0);
        Game.font.drawText(141, 88, 72, 0, 1);
        Game.font.drawText(49, 88, 98, 0, 1);
        Game.font.drawText(50, 88, 108, 0, 1);
    }

    /**
     * Places each built member sprite at its formation position and clears its flag 32768, then
     * rebuilds the formation table in statValues: all 24 entries become -1, entry p (0 to 7) gets
     * the member at position p, and entries 9, 10 and 11 get the first occupied position of rows
     * 0-2, 3-5 and 6-7. With resetMenu the cursor index takes the position of the lowest-numbered
     * placed member.
     */
    private void refreshStats(boolean resetMenu) {
        for (int i = 0; i < 5; i++) {
            int slotState = Game.session.getUnitState(i);
            if (this.slotSprites[i] != null) {
                this.slotSprites[i].setAnimation(0);
                this.slotSprites[i].setPosition(PointTable.SLOT_X[slotState], PointTable.SLOT_Y[slotState]);
                this.slotSprites[i].clearFlags(32768);
            }
        }

        // Clearing the whole array, mode 2 stats included, is what makes -1 mean an empty position
        // or an empty row.
        Util.fill(this.statValues, 0, this.statValues.length, -1);
        if (resetMenu) {
            this.menuIndex = -1;
        }

        // Example: members 0, 1 and 2 at positions 4, 0 and 6 give entries 0=1, 4=0, 6=2, then
        // 9=0, 10=4 and 11=6; with resetMenu menuIndex becomes 4, member 0's position.
        for (int i = 0; i < 5; i++) {
            int slotState = Game.session.getUnitState(i);
            if (slotState >= 0) {
                if (this.menuIndex < 0) {
                    this.menuIndex = slotState;
                }
                this.statValues[slotState] = i;
            }
        }

        for (int i = 0; i < 3; i++) {
            if (this.statValues[i] >= 0 && this.statValues[9] < 0) {
                this.statValues[9] = i;
            }
        }
        for (int i = 3; i < 6; i++) {
            if (this.statValues[i] >= 0 && this.statValues[10] < 0) {
                this.statValues[10] = i;
            }
        }
        for (int i = 6; i < 8; i++) {
            if (this.statValues[i] >= 0 && this.statValues[11] < 0) {
                this.statValues[11] = i;
            }
        }
    }

    /**
     * Draws the settings list over the cached main panel: six rows at y 28 + 21i with labels from
     * Labels.settingIds, row rowIndex in frame 152 and the others in 148, and the sound label 47
     * or 48 at y 72, beside row 2. Row 2's label uses different x and style arguments from the
     * other rows.
     */
    private void drawEquipScreen() {
        if (this.needsRedraw) {
            Graphics previous = Game.graphics;
            ImageBuffer.setTarget(Game.graphics = Game.session.getCanvasGraphics());
            drawMainPanel();
            Game.graphics = previous;
            ImageBuffer.setTarget(previous);
            needsRedraw = false;
        }

        Game.graphics.drawImage(Game.session.getCanvasImage(), 0, 0, 0);
        this.screenBuffer.drawFrame(149, 0, 10, 0);

        int label = 48;
        if (this.optionOn) {
            label = 47;
        }

        for (int i = 0; i < 6; i++) {
            int cursorIdx = (this.rowIndex == i) ? 152 : 148;
            this.screenBuffer.drawFrame(cursorIdx, 92, 28 + i * 21, 0);
            if (i == 2) {
                Game.font.drawText(Labels.settingIds[i], 120, 30 + i * 21, 2, 8);
            } else {
                Game.font.drawText(Labels.settingIds[i], 121, 30 + i * 21, 2, 1);
            }
        }
        Game.font.drawText(label, 122, 72, 1, 4);
    }

    /**
     * Draws a save record summary: text 54 and, when Game.isValidSave accepts the bytes, play
     * time, gold, each active member's level, the next quest name and the score text. The values
     * are read by loading the record into the session and afterwards restoring the session from a
     * serialized copy taken first, so the two loadFromBytes calls must stay paired; any return
     * between them would leave the session holding the saved game.
     */
    public static void drawTimePanel(byte[] bytes) {
        ImageBuffer buffer = Game.session.getHudImage();
        buffer.drawFrame(65, 0, 0, 0);

        byte[] bytesIn = bytes;
        char[] chars = Util.sharedChars();
        int written = Game.font.appendText(54, chars, 0);
        Game.font.drawChars(chars, 0, written, 20, 58, 3, 0);

        if (!Game.isValidSave(bytesIn)) {
            return;
        }

        byte[] savedBytes = Game.session.serialize();
        Game.session.loadFromBytes(bytesIn);
        // Example: 74000 ticks / 20 = 3700 seconds, shown as hours 1, minutes 1 and seconds 40.
        int totalSeconds = Game.session.getPlayTicks() / 20;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = (totalSeconds / 60) / 60;

        Util.drawValue(hours, 60, 58, 3, 0, false);
        Game.font.drawText(43, 76, 58, 0, 0);
        Util.drawValue(minutes, 80, 58, 2, 0, true);
        Game.font.drawText(43, 96, 58, 0, 0);
        Util.drawValue(seconds, 100, 58, 2, 0, true);

        int nameLen = Game.font.appendText(40, chars, 0);
        nameLen += Util.appendNumber(Game.session.getGold(), 7, chars, nameLen);
        Game.font.drawChars(chars, 0, nameLen, 160, 58, 0, 8);

        int offset41 = Game.font.textWidth(41);
        // Member i's level goes at x 2 + 35i, after the width of text 41.
        for (int i = 0; i < 5; i++) {
            if (Game.session.isUnitActive(i)) {
                int level = Game.session.getUnitLevel(i);
                Game.font.drawText(41, 2 + i * 35, 70, 0, 0);
                Util.drawValue(level, 2 + i * 35 + offset41, 70, 2, 0, false);
            }
        }

        int slot = Game.session.getNextLevel();
        if (slot >= 0) {
            Game.font.drawText(116, 4, 82, 3, 0);
            Game.font.drawText(43, 60, 82, 3, 0);
            char[] nameChars = Game.quests.getQuestName(slot);
            Game.font.drawChars(nameChars, 0, nameChars.length, 64, 82, 0, 0);
        }

        Game.font.drawText(111, 4, 94, 3, 0);
        Game.font.drawText(43, 60, 94, 3, 0);
        Game.font.drawText(Formatter.textFor(Game.session.getScore()), 64, 94, 0, 0);

        Game.session.loadFromBytes(savedBytes);
    }

    /**
     * Draws a two-option question: frame 67 centred, cursor frame 57 at y 98 + 10 × selectedIndex,
     * question lines chosen by subMode, then options 49 and 50 at y 98 and 108. The mode 8 update
     * carries out the action only when selectedIndex is 0.
     */
    private void drawSettingsPanel() {
        // Subtraction binds tighter than >>, so this is (176 - width) / 2, the same centring as
        // the cursor line.
        this.screenBuffer.drawFrame(67, 176 - this.screenBuffer.frameWidth(67) >> 1, 0, 0);
        this.screenBuffer.drawFrame(57, (176 - this.screenBuffer.frameWidth(57)) / 2, 98 + 10 * this.selectedIndex, 0);

        if (this.subMode == 2 || this.subMode == 3 || this.subMode == 5) {
            Game.font.drawText(165, 88, 72, 0, 1);
            Game.font.drawText(166, 88, 82, 0, 1);
        } else if (this.subMode == 4) {
            // subMode 4 joins text 54, a space and text 162 into one line.
            int len = Game.font.appendText(54, this.textBuffer, 0);
            len += TextRenderer.appendSpaces(1, this.textBuffer, len);
            len += Game.font.appendText(162, this.textBuffer, len);
            Game.font.drawChars(this.textBuffer, 0, len, 88, 72, 0, 1);
            Game.font.drawText(163, 88, 82, 0, 1);
        } else if (this.subMode == 8) {
            Game.font.drawText(168, 88, 72, 0, 1);
            Game.font.drawText(169, 88, 82, 0, 1);
            Game.font.drawText(170, 88, 92, 0, 1);
        }

        Game.font.drawText(49, 88, 98, 0, 1);
        Game.font.drawText(50, 88, 108, 0, 1);
    }

    /**
     * Draws frame 67, text 171 and the given sprite with offsets -220 and -150, the
     * negative-offset form paintOffset is called with throughout this class.
     */
    public static void drawOverlaySprite(Sprite overlay) {
        ImageBuffer buffer = Game.session.getHudImage();
        buffer.drawFrame(67, 0, 0, 0);
        Game.font.drawText(171, 88, 114, 0, 1);
        overlay.paintOffset(Game.graphics, -220, -150);
    }

    /**
     * Draws help page i (0 to 3) at sub-page i1 in a frame shifted 18 pixels down, titled with
     * text 273 + i. Pages 0 and 2 show text 277 + i1 and 288 + i1, pages 1 and 3 a fixed text.
     * tabState is the page's last sub-page, the same 8, 0, 1, 0 that update uses as maxTab.
     * sprites are the two side markers; sprites1[0] shows when i1 is above 0 and sprites1[1] until
     * i1 reaches tabState. Ends with Game.requestRedraw.
     */
    public static void drawTabs(int i, int i1, Sprite[] sprites, Sprite[] sprites1) {
        Game.graphics.translate(0, 18);
        ImageBuffer buffer = Game.session.getHudImage();
        buffer.drawFrame(66, 0, 0, 0);
        Game.font.drawText(i + 273, 88, 0, 4, 3);

        int tabState = 0;
        if (i == 0) {
            tabState = 8;
            Game.font.drawParagraph(i1 + 277, 4, 20, 0, 0);
        } else if (i == 1) {
            tabState = 0;
            Game.font.drawParagraph(287, 4, 20, 0, 0);
        } else if (i == 2) {
            tabState = 1;
            Game.font.drawParagraph(i1 + 288, 4, 20, 0, 0);
        } else if (i == 3) {
            tabState = 0;
            Game.font.drawParagraph(290, 4, 20, 0, 0);
        }

        sprites[0].paintOffset(Game.graphics, -4, -6);
        sprites[1].paintOffset(Game.graphics, -170, -6);
        if (i1 != 0) {
            sprites1[0].paintOffset(Game.graphics, -88, -16);
        }

        // The translation is undone before the lower marker, which sits at y 188 in plain screen
        // coordinates.
        Game.graphics.translate(0, -18);
        if (tabState != i1) {
            // The clip grows to 176 × 208 so the lower marker is not cut at 198, then returns to
            // the 180 × 198 clip the panels use.
            Game.graphics.setClip(0, 0, 176, 208);
            sprites1[1].paintOffset(Game.graphics, -88, -188);
            Game.graphics.setClip(0, 0, 180, 198);
        }

        Game.requestRedraw();
    }

    /**
     * Paints the background at the camera position and then the panel for the current mode; panels
     * with a cached part redraw it only while needsRedraw is set.
     */
    public final void paint() {
        this.backgroundSprite.paintOffset(Game.graphics, App.camera.getX(), App.camera.getY());

        // Mode 3 has no case; update moves straight on from it to mode 9.
        switch (mode) {
            case 0:
                drawMainPanel();
                return;

            case 1:
                drawSubPanel();
                return;

            case 2:
                // Each total is base plus worn-item bonus for the same stat index: entry k plus
                // entry 6 + k.
                int attack = this.statValues[0] + this.statValues[6 + 0];
                int defense = this.statValues[1] + this.statValues[6 + 1];
                int accuracy = this.statValues[2] + this.statValues[6 + 2];
                int hit = this.statValues[3] + this.statValues[6 + 3];
                int evade = this.statValues[4] + this.statValues[6 + 4];
                int morale = this.statValues[5] + this.statValues[6 + 5];
                // The whole status page is drawn 18 pixels lower; the matching translate(0, -18)
                // comes at the end of this case, before its return.
                Game.graphics.translate(0, 18);
                if (this.needsRedraw) {
                    Graphics previous = Game.graphics;
                    ImageBuffer.setTarget(Game.graphics = Game.session.getCanvasGraphics());
                    Game.graphics.setColor(0);
                    Game.graphics.fillRect(0, 0, 180, 198);
                    this.screenBuffer.drawFrame(162, 0, 0, 0);
                    int level = Game.session.getUnitLevel(this.selectedIndex);
                    Game.font.drawText(41, 4, 20, 3, 0);
                    // drawNumber always uses two digits; the check below treats level 99 as the
                    // top, where no remaining experience is shown.
                    drawNumber(level, 22, 20, 0, 2);

                    int exp = Game.session.getUnitExp(this.selectedIndex);
                    Game.font.drawText(88, 40, 20, 3, 0);
                    int x = 40 + (Game.font.textWidth(88) + 4);
                    Game.font.drawText(43, x, 20, 3, 0);
                    Util.drawValue(exp, x, 20, 7, 0, false);

                    Game.font.drawText(42, 108, 20, 3, 0);
                    x = 108 + (Game.font.textWidth(42) + 4);
                    Game.font.drawText(43, x, 20, 3, 0);
                    if (level < 99) {
                        // Shows the experience still needed: getExpNeeded minus current exp, e.g.
                        // 1200 needed with 950 earned shows 250.
                        int remaining = Game.session.getExpNeeded(this.selectedIndex) - exp;
                        Util.drawValue(remaining, x, 20, 7, 0, false);
                    } else {
                        Game.font.drawText(51, x, 20, 3, 0);
                    }

                    int y = 32;
                    int offset = Game.font.textWidth(90) + 4;
                    // Five label rows 89 to 93 from y 32 to 72, each with separators for the left
                    // and right columns.
                    for (int i = 0; i < 5; i++) {
                        Game.font.drawText(89 + i, 6, y, 3, 0);
                        Game.font.drawText(43, offset + 6, y, 3, 0);
                        Game.font.drawText(43, offset + 92, y, 3, 0);
                        y += 10;
                    }

                    Game.font.drawText(96, 92, 32, 3, 0);
                    int labelY = 42;
                    Game.font.drawText(95, 92, labelY, 3, 0);
                    for (int i = 0; i < 2; i++)
                        Game.font.drawText(98 + i, 92, labelY += 10, 3, 0);
                    Game.font.drawText(94, 92, labelY + 10, 3, 0);

                    // Values start 8 pixels past the width of text 90 in the left column, and 86
                    // pixels further in the right column.
                    int valueOffset = Game.font.textWidth(90) + 8;
                    int labelX = valueOffset + 6;
                    int valueX = valueOffset + 92;

                    Util.drawValue(this.statValues[0], labelX, 32, 3, 0, false);
                    Util.drawValue(this.statValues[2], labelX, 52, 3, 0, false);
                    Util.drawValue(this.statValues[3], labelX, 62, 3, 0, false);
                    this.screenBuffer.drawFrame(36 + slotOrder[this.selectedIndex], valueX, 42, 0);

                    // Totals are cached only while browsing rows; in subMode 1 the preview loop
                    // draws them after the blit instead.
                    if (this.subMode == 0) {
                        // Each total is capped at 999 for display only; the stored stats are
                        // untouched.
                        int capAttack = Math.min(attack, 999);
                        int capDefense = Math.min(defense, 999);
                        int capAccuracy = Math.min(accuracy, 999);
                        int capHit = Math.min(hit, 999);
                        int capEvade = Math.min(evade, 999);
                        int capMorale = Math.min(morale, 999);

                        Util.drawValue(capAttack, valueX, 32, 3, 0, false);
                        Util.drawValue(capAccuracy, valueX, 52, 3, 0, false);
                        Util.drawValue(capHit, valueX, 62, 3, 0, false);
                        Util.drawValue(capDefense, labelX, 42, 3, 0, false);
                        Util.drawValue(capEvade, labelX, 72, 3, 0, false);
                        Util.drawValue(capMorale, valueX, 72, 3, 0, false);
                    }

                    // Six equipment rows from y 88 to 138, each with the field's label, an icon
                    // placed left of x 20, and the worn item's name clipped to width 58, or text
                    // 44 for an empty field.
                    int rowY = 88;
                    for (int i = 0; i < 6; i++) {
                        Game.font.drawText(100 + rowFieldOrder[i], 20, rowY, 3, 0);
                        int iconIndex;
                        if (i == 0) {
                            iconIndex = 84 + this.selectedIndex;
                        } else {
                            iconIndex = 42 + statColumnOrder[i];
                        }
                        this.screenBuffer.drawFrame(iconIndex, 20 - this.screenBuffer.frameWidth(iconIndex) * 3 / 2, rowY, 0);
                        Game.font.drawText(43, 60, rowY, 3, 0);
                        int itemId = Game.session.getEquipped(this.selectedIndex, rowFieldOrder[i]);
                        if (itemId != 255) {
                            char[] itemName = Game.itemTable.nameOf(itemId);
                            Game.font.drawCharsClipped(itemName, 0, itemName.length, 80, rowY, 0, 0, 58);
                        } else {
                            Game.font.drawText(44, 80, rowY, 0, 0);
                        }
                        rowY += 10;
                    }

                    Game.graphics = previous;
                    ImageBuffer.setTarget(previous);
                    this.needsRedraw = false;
                }

                Game.graphics.drawImage(Game.session.getCanvasImage(), 0, 0, 0);
                // In subMode 1 the candidate's description is drawn; the -1 entry has none.
                if (this.subMode == 1) {
                    int itemId = this.itemIds[this.scrollIndex + this.subIndex];
                    if (itemId >= 0) {
                        int len = Game.itemTable.writeDescription(itemId, this.textBuffer);
                        Game.font.drawCharsMarked(this.textBuffer, 0, len, 6, 152, 1, 0, 164, 1);
                    }
                }

                // Frame 170 marks the current equipment row.
                this.screenBuffer.drawFrame(170, 76, 88 + this.rowIndex * 10, 0);
                int currentItemId = Game.session.getEquipped(this.selectedIndex, rowFieldOrder[this.rowIndex]);
                if (currentItemId != 255) {
                    char[] itemName = Game.itemTable.nameOf(currentItemId);
                    // The worn item's name is drawn marked while browsing rows and clipped while
                    // the list is open.
                    if (this.subMode != 1) {
                        Game.font.drawCharsMarked(itemName, 0, itemName.length, 80, 88 + this.rowIndex * 10, 0, 0, 58, 0);
                    } else {
                        Game.font.drawCharsClipped(itemName, 0, itemName.length, 80, 88 + this.rowIndex * 10, 0, 0, 58);
                    }
                } else {
                    Game.font.drawText(44, 80, 88 + this.rowIndex * 10, 0, 0);
                }

                // Preview: for each stat, total = base + other rows' bonuses + candidate's
                // bonuses, compared with base + current bonuses; arrowSprites[0] marks a gain,
                // arrowSprites[1] a loss, and a changed value is drawn in style 1. Example: base
                // 20, current item +5, candidate +8 and no other bonuses gives 28 against 25, so a
                // gain.
                if (this.subMode == 1) {
                    int offset = Game.font.textWidth(90) + 8;
                    for (int i = 0; i < 6; i++) {
                        int labelX;
                        if (i == 1 || i == 4) {
                            labelX = offset + 6;
                        } else {
                            labelX = offset + 92;
                        }

                        int total = this.statValues[i] + this.statValues[12 + i] + this.statValues[18 + i];
                        boolean accented = false;
                        if (total > this.statValues[i] + this.statValues[6 + i]) {
                            this.arrowSprites[0].paintOffset(Game.graphics, -(labelX + 24), -(32 + i * 10));
                            accented = true;
                        } else if (total < this.statValues[i] + this.statValues[6 + i]) {
                            this.arrowSprites[1].paintOffset(Game.graphics, -(labelX + 24), -(32 + i * 10));
                            accented = true;
                        }
                        int max = Math.min(total, 999);
                        // Row y is 32 + 10i except index 5, which shares y 72 with index 4, one in
                        // each column.
                        Util.drawValue(max, labelX, 32 + 10 * ((i > 4) ? 4 : i), 3, accented ? 1 : 0, false);
                    }

                    this.screenBuffer.drawFrame(174, 20, -36, 0);
                    this.screenBuffer.drawFrame(170, 98, 90 + this.subIndex * 10, 0);

                    // Shows up to five entries from scrollIndex, stopping at itemCount.
                    for (int i = 0; i < 5; i++) {
                        int itemIndex = this.scrollIndex + i;
                        if (itemIndex >= this.itemCount) {
                            break;
                        }
                        int iconX = 0;
                        if (this.rowIndex == 0) {
                            iconX = 84 + this.selectedIndex;
                        } else {
                            iconX = 42 + statColumnOrder[this.rowIndex];
                        }
                        this.screenBuffer.drawFrame(iconX, 88, 90 + i * 10, 0);
                        // Names start one and a half icon widths past x 88.
                        int iconOffset = this.screenBuffer.frameWidth(84) * 3 / 2 + 88;
                        if (this.itemIds[itemIndex] >= 0) {
                            char[] itemName = Game.itemTable.nameOf(this.itemIds[itemIndex]);
                            if (this.subIndex == i) {
                                Game.font.drawCharsMarked(itemName, 0, itemName.length, iconOffset, 90 + i * 10, 0, 0, 60, 0);
                            } else {
                                Game.font.drawCharsClipped(itemName, 0, itemName.length, iconOffset, 90 + i * 10, 0, 0, 60);
                            }
                            // count starts from the party's stock of the item; copies worn by
                            // active members are added next.
                            int count = Game.session.getEquipmentCount(this.itemIds[itemIndex]);
                            int focusRow = Game.itemTable.category(this.itemIds[itemIndex]);
                            // Items worn by present party members are counted too
                            for (int j = 0; j < 5; j++) {
                                if (this.itemIds[itemIndex] == Game.session.getEquipped(j, focusRow) && Game.session.isUnitActive(j)) {
                                    count += 1;
                                }
                            }
                            // Capped at 99 before drawing.
                            if (count > 99) count = 99;
                            Util.drawValue(count, iconOffset + 64, 90 + i * 10, 2, 0, false);
                        } else {
                            Game.font.drawText(44, iconOffset, 90 + i * 10, 0, 0);
                        }
                    }
                }

                // Text id selectedIndex is the member's name, the same id drawSlotCard uses.
                Game.font.drawText(0 + this.selectedIndex, 88, 3, 0, 3);
                this.tabSprites[0].paintOffset(Game.graphics, -4, -8);
                this.tabSprites[1].paintOffset(Game.graphics, -172, -8);
                if (this.subMode == 1) {
                    // Markers show whenever the selection is not the first or the last entry, not
                    // only when the window can scroll.
                    if (this.scrollIndex + this.subIndex != 0) {
                        this.scrollArrows[0].paintOffset(Game.graphics, -120, -88);
                    }
                    if (this.scrollIndex + this.subIndex != this.itemCount - 1) {
                        this.scrollArrows[1].paintOffset(Game.graphics, -120, -145);
                    }
                }
                Game.graphics.translate(0, -18);
                return;

            case 4:
                // Caches the main panel plus a page of up to 10 learned skills from pageStart at y
                // 32 + 10i, each with its element icon unless the element is 5, its clipped name
                // and its cost.
                if (this.needsRedraw) {
                    Graphics previous = Game.graphics;
                    ImageBuffer.setTarget(Game.graphics = Game.session.getCanvasGraphics());
                    drawMainPanel();
                    this.screenBuffer.drawFrame(160, 8, 10, 0);

                    for (int i = 0; i < 10; i++) {
                        int idx = this.pageStart + i;
                        if (idx >= this.itemCount) {
                            break;
                        }
                        int typeIndex = Game.skills.getElement(this.itemIds[idx]);
                        int iconOffset = this.screenBuffer.frameWidth(36);
                        // Names start 1.25 icon widths right of x 102: width + width / 4, e.g. 16
                        // gives 20.
                        int textX = iconOffset + (iconOffset >> 2);
                        if (typeIndex != 5) {
                            this.screenBuffer.drawFrame(36 + Icons.elementFrames[typeIndex], 102, 32 + i * 10, 0);
                        }
                        char[] itemName = Game.skills.getSkillName(this.itemIds[idx]);
                        Game.font.drawCharsClipped(itemName, 0, itemName.length, textX + 102, 32 + i * 10, 2, 0, 42);
                        int value = Game.skills.getCost(this.itemIds[idx]);
                        Util.drawValue(value, 152, 32 + i * 10, 2, 1, false);
                    }

                    Game.graphics = previous;
                    ImageBuffer.setTarget(previous);
                    this.needsRedraw = false;
                }

                Game.graphics.drawImage(Game.session.getCanvasImage(), 0, 0, 0);
                // pageIndex is the list position of the highlighted row.
                int pageIndex = this.pageStart + this.rowIndex;
                // With no skills, text 44 takes the place of the list and itemIds is not read.
                if (this.itemCount == 0) {
                    Game.font.drawText(44, 102, 32, 2, 0);
                } else {
                    int typeIndex = Game.skills.getElement(this.itemIds[pageIndex]);
                    int iconOffset = this.screenBuffer.frameWidth(36);
                    int textX = iconOffset + (iconOffset >> 2);
                    this.screenBuffer.drawFrame(57, 102, 32 + this.rowIndex * 10, 0);
                    if (typeIndex != 5) {
                        this.screenBuffer.drawFrame(36 + Icons.elementFrames[typeIndex], 102, 32 + 10 * this.rowIndex, 0);
                    }
                    int value = Game.skills.getCost(this.itemIds[pageIndex]);
                    Util.drawValue(value, 152, 32 + 10 * this.rowIndex, 2, 1, false);
                    char[] itemName = Game.skills.getSkillName(this.itemIds[pageIndex]);
                    Game.font.drawCharsMarked(itemName, 0, itemName.length, textX + 102, 32 + 10 * this.rowIndex, 0, 0, 42, 0);
                }

                // Markers show only while the list is open: above when the page does not start at
                // 0, below when entries remain past the ten shown.
                if (this.pageStart != 0 && this.subMode == 1) {
                    this.scrollArrows[0].paintOffset(Game.graphics, -132, -28);
                }
                if (this.pageStart + 10 < this.itemCount && this.subMode == 1) {
                    this.scrollArrows[1].paintOffset(Game.graphics, -132, -136);
                }
                if (this.subMode == 1 && pageIndex < this.itemCount) {
                    char[] desc = Game.skills.getSkillDescription(this.itemIds[pageIndex]);
                    Game.font.drawCharsMarked(desc, 0, desc.length, 70, 151, 0, 0, 95, 1);
                }
                return;

            case 5:
                // drawMainPanel blits the cache, which the black fill then covers; frame 61 is the
                // formation backdrop.
                drawMainPanel();
                Game.graphics.setColor(0);
                Game.graphics.fillRect(0, 0, 180, 198);
                this.screenBuffer.drawFrame(61, 0, 10, 0);
                // In subMode 1 frame 35 marks the origin position stored in pageStart.
                if (this.subMode == 1) {
                    this.screenBuffer.drawFrame(35, PointTable.SLOT_X[this.pageStart], PointTable.SLOT_Y[this.pageStart], 0);
                }
                return;

            case 6:
                drawEquipScreen();
                return;

            case 7:
                // Caches the category panel from drawSubPanel plus a page of up to 10 held items
                // from pageStart: icon 41, the name in style 2 when usable and 4 otherwise, and
                // the held count.
                if (this.needsRedraw) {
                    Graphics previous = Game.graphics;
                    ImageBuffer.setTarget(Game.graphics = Game.session.getCanvasGraphics());
                    drawSubPanel();
                    this.screenBuffer.drawFrame(160, 8, 10, 0);

                    for (int i = 0; i < 10; i++) {
                        int idx = this.pageStart + i;
                        if (idx >= this.itemCount) {
                            break;
                        }
                        this.screenBuffer.drawFrame(41, 102, 32 + i * 10, 0);
                        int offset = this.screenBuffer.frameWidth(41);
                        int textX = offset + (offset >> 2);
                        char[] itemName = Game.stockTable.nameOf(this.itemIds[idx]);
                        int fontSet = 4;
                        if (Game.stockTable.isUsable(this.itemIds[idx])) {
                            fontSet = 2;
                        }
                        Game.font.drawCharsClipped(itemName, 0, itemName.length, textX + 102, 32 + i * 10, fontSet, 0, 42);
                        int count = Game.session.getItemCount(this.itemIds[idx]);
                        Util.drawValue(count, 160, 32 + i * 10, 2, 2, false);
                    }

                    if (this.itemCount == 0) {
                        Game.font.drawText(44, 102, 32, 2, 0);
                    }

                    Game.graphics = previous;
                    ImageBuffer.setTarget(previous);
                    this.needsRedraw = false;
                }

                Game.graphics.drawImage(Game.session.getCanvasImage(), 0, 0, 0);
                // While a target is chosen, the member cards are drawn over the cache and the list
                // highlight is left out.
                if (this.subMode == 1) {
                    for (int i = 0; i < this.slotCount; i++) {
                        this.screenBuffer.drawFrame(147, 0, 18 + i * 26, 0);
                        drawSlotCard(i, 0, 18 + i * 26, false);
                    }
                }

                // pageIndex is the variable declared in case 4; all cases of a switch share one
                // scope.
                pageIndex = this.pageStart + this.subIndex;
                if (this.subMode == 0) {
                    if (this.itemCount == 0) {
                        return;
                    }

                    this.screenBuffer.drawFrame(57, 102, 32 + this.subIndex * 10, 0);
                    char[] itemName = Game.stockTable.nameOf(this.itemIds[pageIndex]);
                    int offset = this.screenBuffer.frameWidth(41);
                    int textX = offset + (offset >> 2);
                    int textColor = 4;
                    if (Game.stockTable.isUsable(this.itemIds[pageIndex])) {
                        textColor = 0;
                    }
                    this.screenBuffer.drawFrame(41, 102, 32 + 10 * this.subIndex, 0);
                    Game.font.drawCharsMarked(itemName, 0, itemName.length, textX + 102, 32 + 10 * this.subIndex, textColor, 0, 42, 0);
                    int count = Game.session.getItemCount(this.itemIds[pageIndex]);
                    Util.drawValue(count, 160, 32 + 10 * this.subIndex, 2, 0, false);

                    if (this.pageStart > 0) {
                        this.scrollArrows[0].paintOffset(Game.graphics, -132, -28);
                    }
                    if (this.pageStart + 10 < this.itemCount) {
                        this.scrollArrows[1].paintOffset(Game.graphics, -132, -136);
                    }
                }
                // The item's long name is shown under the list in both subModes while the index
                // lies inside the list.
                if (pageIndex < this.itemCount) {
                    char[] desc = Game.stockTable.longNameOf(this.itemIds[pageIndex]);
                    Game.font.drawCharsMarked(desc, 0, desc.length, 72, 150, 0, 0, 95, 1);
                }
                return;

            case 8:
                // The cached layer is the settings list, so every mode 8 panel appears over it.
                if (this.needsRedraw) {
                    Graphics previous = Game.graphics;
                    ImageBuffer.setTarget(Game.graphics = Game.session.getCanvasGraphics());
                    drawEquipScreen();
                    Game.graphics = previous;
                    ImageBuffer.setTarget(previous);
                    this.needsRedraw = false;
                }

                Game.graphics.drawImage(Game.session.getCanvasImage(), 0, 0, 0);
                // subMode 1 shows the save summary alone; 2 and 3 a question alone; 4, 5 and 8 the
                // summary with a question over it; 6 and 7 the summary with a message of text 54,
                // a space and 164 after saving (6) or 167 after loading (7), plus the title
                // sprite; 10 the help tabs.
                if (this.subMode == 1) {
                    drawTimePanel(this.saveBytes);
                    return;
                }
                if (this.subMode == 2 || this.subMode == 3) {
                    drawSettingsPanel();
                    return;
                }
                if (this.subMode == 4 || this.subMode == 5) {
                    drawTimePanel(this.saveBytes);
                    drawSettingsPanel();
                    return;
                }
                if (this.subMode == 6 || this.subMode == 7) {
                    drawTimePanel(this.saveBytes);
                    this.screenBuffer.drawFrame(67, 0, 0, 0);
                    int len = Game.font.appendText(54, this.textBuffer, 0);
                    len += TextRenderer.appendSpaces(1, this.textBuffer, len);
                    int messageId = 167;
                    if (this.subMode == 6) {
                        messageId = 164;
                    }
                    len += Game.font.appendText(messageId, this.textBuffer, len);
                    Game.font.drawChars(this.textBuffer, 0, len, 88, 82, 0, 1);
                    this.titleSprite.paintOffset(Game.graphics, -88, -102);
                    return;
                }
                if (this.subMode == 8) {
                    drawTimePanel(this.saveBytes);
                    drawSettingsPanel();
                    return;
                }
                if (this.subMode == 10) {
                    // pageStart is the help page and selectedIndex its sub-page.
                    drawTabs(this.pageStart, this.selectedIndex, this.tabSprites, this.scrollArrows);
                    return;
                }
                return;

            case 9:
                drawMainPanel();
                drawDetailPage();
                return;
        }
    }

    /**
     * Draws the cursor sprite over the panel. Nothing is drawn in mode 3 with subMode 0 or 2, mode
     * 6 with subMode 6, 7, 9 or 10, or mode 9 with subMode 0. For whole-party targets it is drawn
     * at x 22, y 35 + 26i for each member; otherwise mode 7 subMode 0 is skipped and every other
     * case draws it once where update put it.
     */
    public final void paintOverlay() {
        if ((mode == 3 && (subMode == 0 || subMode == 2))
                || (mode == 6 && (subMode == 6 || subMode == 7 || subMode == 9 || subMode == 10))) {
            return;
        }

        if (multiSlotMode) {
            for (int i = 0; i < this.slotCount; i++) {
                this.cursorSprite.setPosition(22, 35 + i * 26);
                this.cursorSprite.draw(Game.graphics);
            }
        } else if (mode != 7 || subMode != 0) {
            if (mode == 9 && subMode == 0) {
                return;
            }
            this.cursorSprite.draw(Game.graphics);
        }
    }

    /**
     * Handles one frame of input for the current mode, then marks the cursor's dirty areas and
     * steps every animated sprite. Modes 0, 1, 5 and 8 react to Game.keysPressed; the lists in
     * modes 2, 4, 6 and 7 step on Game.keysHeld. In most modes 0x8000 goes back one level, 0x14020
     * confirms, 0x900 and 0x404 raise and lower the row or column index, and 0x2040 and 0x1010
     * raise and lower the member, formation row or help page.
     */
    public final void update() {
        switch (mode) {
            case 0: // Main menu
                // Leaves the pause menu through the screen manager with screen 3.
                if ((Game.keysPressed & 0x8000) != 0) {
                    Game.session.playSound(3, false);
                    this.manager.changeScreen(3, 0);
                } else if ((Game.keysPressed & 0x14020) != 0) {
                    Game.session.playSound(4, false);
                    // menuIndex must be read for the new mode and the header text before it is
                    // zeroed below. Mode 3 goes straight on to mode 9.
                    setMode(1 + this.menuIndex, 0);
                    Game.setHeader(this.headerIds[this.menuIndex], 0);
                    this.subMode = 0;
                    this.pageStart = 0;
                    this.selectedIndex = 0;
                    this.menuIndex = 0;
                    this.rowIndex = 0;
                    this.subIndex = 0;
                    this.needsRedraw = true;

                    // Per-mode setup after the indices are cleared: the category list (1), member
                    // 0's skills (4), member sprites and member 0's stats (2), the formation table
                    // and cursor (5), the session settings (6).
                    if (mode == 1) {
                        this.subMode = 3;
                        collectItems(this.rowIndex);
                    } else if (mode == 4) {
                        collectIdsForSlot(this.rowIndex);
                    } else if (mode == 2) {
                        buildSlotSprites();
                        loadStats(this.selectedIndex);
                    } else if (mode == 3) {
                        setMode(9, 0);
                    } else if (mode == 5) {
                        buildSlotSprites();
                        refreshStats(true);
                        // The cursor starts on the position refreshStats chose, that of the
                        // lowest-numbered member.
                        this.cursorSprite.setPosition(PointTable.SLOT_X[this.menuIndex], PointTable.SLOT_Y[this.menuIndex]);
                    } else if (mode == 6) {
                        Game.session.openSettings();
                    }
                } else if ((Game.keysPressed & 0x900) != 0) {
                    Game.session.playSound(8, false);
                    this.menuIndex++;
                    // Wraps at both ends: 5 + 1 gives 0 and 0 - 1 gives 5.
                    if (this.menuIndex == 6) {
                        this.menuIndex = 0;
                    }
                } else if ((Game.keysPressed & 0x404) != 0) {
                    Game.session.playSound(8, false);
                    this.menuIndex--;
                    if (this.menuIndex < 0) {
                        this.menuIndex = 5;
                    }
                }
                // Checked because a confirm above may already have left mode 0.
                if (mode == 0) {
                    this.cursorSprite.setPosition(116, 38 + 20 * this.menuIndex);
                }
                break;

            case 1: // Item category menu
                // Opens the items of the chosen category in mode 7 at the top of the list, with a
                // single target.
                if ((Game.keysPressed & 0x14020) != 0) {
                    this.subMode = 0;
                    this.pageStart = 0;
                    this.subIndex = 0;
                    collectItems(this.rowIndex);
                    this.needsRedraw = true;
                    this.multiSlotMode = false;
                    setMode(7, this.subMode);
                    Game.session.playSound(4, false);
                } else if ((Game.keysPressed & 0x8000) != 0) {
                    Game.session.playSound(3, false);
                    setMode(0, 0);
                    this.needsRedraw = true;
                } else if ((Game.keysPressed & 0x900) != 0) {
                    this.rowIndex++;
                    // Two categories, so the row wraps between 0 and 1.
                    if (this.rowIndex > 1) {
                        this.rowIndex = 0;
                    }
                    Game.session.playSound(8, false);
                } else if ((Game.keysPressed & 0x404) != 0) {
                    this.rowIndex--;
                    if (this.rowIndex < 0) {
                        this.rowIndex = 1;
                    }
                    Game.session.playSound(8, false);
                }
                // Cursor rows 20 pixels apart from y 45, beside the category rows drawn at 32 +
                // 20i.
                this.cursorSprite.setPosition(102, 45 + 20 * this.rowIndex);
                break;

            case 2: // Status detail page
                // Row browsing: needsRedraw is set first and cleared in the final else when no key
                // matched, so any handled key rebuilds the cached page.
                if (this.subMode == 0) {
                    int prevSelected = this.selectedIndex;
                    int prevRow = this.rowIndex;
                    this.needsRedraw = true;
                    if ((Game.keysPressed & 0x8000) != 0) {
                        Game.session.playSound(3, false);
                        refreshSlotSprites();
                        this.scrollIndex = 0;
                        this.subIndex = 0;
                        this.cursorSprite.clearFlags(32768);
                        setMode(0, 0);
                    } else if ((Game.keysPressed & 0x14020) != 0) {
                        Game.session.playSound(4, false);
                        this.scrollIndex = 0;
                        this.subIndex = 0;
                        loadStats(this.selectedIndex);
                        this.subMode = 1;
                    } else if ((Game.keysHeld & 0x2040) != 0) {
                        Game.session.playSound(8, false);
                        this.selectedIndex++;
                    } else if ((Game.keysHeld & 0x1010) != 0) {
                        Game.session.playSound(8, false);
                        this.selectedIndex--;
                    } else if ((Game.keysHeld & 0x404) != 0) {
                        Game.session.playSound(8, false);
                        this.rowIndex--;
                    } else if ((Game.keysHeld & 0x900) != 0) {
                        Game.session.playSound(8, false);
                        this.rowIndex++;
                    } else {
                        this.needsRedraw = false;
                    }
                    // Member choice wraps: -1 becomes slotCount - 1 and slotCount becomes 0.
                    if (this.selectedIndex < 0) {
                        this.selectedIndex = this.slotCount - 1;
                    } else if (this.slotCount <= this.selectedIndex) {
                        this.selectedIndex = 0;
                    }
                    // A new member resets page and row and rebuilds its stats and the row 0 list.
                    if (prevSelected != this.selectedIndex) {
                        this.pageStart = 0;
                        this.rowIndex = 0;
                        loadStats(this.selectedIndex);
                    }
                    // Rows clamp to 0..5 rather than wrapping.
                    if (this.rowIndex < 0) {
                        this.rowIndex = 0;
                    } else if (this.rowIndex >= 6) {
                        this.rowIndex = 5;
                    }
                    if (prevRow != this.rowIndex) {
                        loadStats(this.selectedIndex);
                    }
                } else if (this.subMode == 1) {
                    // List browsing; the page is rebuilt on each frame a key is handled.
                    this.needsRedraw = true;
                    if ((Game.keysPressed & 0x14020) != 0) {
                        Game.session.playSound(4, false);
                        // Confirm swaps equipment: the worn item goes back to stock, the chosen
                        // one leaves stock and is worn, and the -1 entry only empties the field.
                        // Example: wearing id 12 and choosing id 30 adds one 12 to stock, removes
                        // one 30 and sets the field to 30.
                        int slot = this.selectedIndex;
                        int field = rowFieldOrder[this.rowIndex];
                        int itemId = this.itemIds[this.scrollIndex + this.subIndex];
                        int fieldSlot = field;
                        int slotIdx = slot;
                        int equipped = Game.session.getEquipped(slotIdx, fieldSlot);
                        if (equipped != 255) {
                            Game.session.addEquipment(equipped, 1);
                        }
                        if (itemId >= 0) {
                            Game.session.removeEquipment(itemId, 1);
                            Game.session.setEquipped(slotIdx, fieldSlot, itemId);
                        } else {
                            Game.session.setEquipped(slotIdx, fieldSlot, -1);
                        }
                        // Stats and the list are rebuilt so the page and stock counts match the
                        // new equipment.
                        loadStats(this.selectedIndex);
                        this.subMode = 0;
                    } else if ((Game.keysPressed & 0x8000) != 0) {
                        Game.session.playSound(3, false);
                        this.subMode = 0;
                    } else if ((Game.keysHeld & 0x404) != 0) {
                        Game.session.playSound(8, false);
                        this.subIndex--;
                        if (this.subIndex < 0) {
                            this.subIndex = 0;
                            this.scrollIndex--;
                            if (this.scrollIndex < 0) {
                                this.scrollIndex = 0;
                            }
                        }
                        loadStats(this.selectedIndex);
                    } else if ((Game.keysHeld & 0x900) != 0) {
                        Game.session.playSound(8, false);
                        // Example with 7 entries: from subIndex 4 and scrollIndex 2 (entry 6), a
                        // step gives subIndex 4 and scrollIndex 3, which reaches 7 and is undone.
                        this.subIndex++;
                        if (this.subIndex >= 5 || this.subIndex >= this.itemCount) {
                            this.subIndex--;
                            this.scrollIndex++;
                            if (this.scrollIndex + this.subIndex >= this.itemCount) {
                                this.scrollIndex--;
                            }
                        }
                        loadStats(this.selectedIndex);
                    } else {
                        this.needsRedraw = false;
                    }
                }
                // Runs every frame in mode 2; the 0x8000 path cleared the flag and switched to
                // mode 0, so this check leaves it cleared there.
                if (mode == 2) {
                    this.cursorSprite.setFlags(32768);
                }
                break;

            case 4: // Skill list
                // Member selection clamps to 0..slotCount - 1 instead of wrapping, and a change
                // rebuilds the skill list from its first row.
                if (this.subMode == 0) {
                    int prevSelected = this.selectedIndex;
                    if ((Game.keysPressed & 0x8000) != 0) {
                        Game.session.playSound(3, false);
                        this.needsRedraw = true;
                        setMode(0, 0);
                    } else if ((Game.keysPressed & 0x14020) != 0) {
                        // An empty skill list is not opened.
                        if (this.itemCount > 0) {
                            Game.session.playSound(4, false);
                            this.needsRedraw = true;
                            this.subMode = 1;
                        }
                    } else if ((Game.keysHeld & 0x900) != 0) {
                        Game.session.playSound(8, false);
                        this.selectedIndex++;
                    } else if ((Game.keysHeld & 0x404) != 0) {
                        Game.session.playSound(8, false);
                        this.selectedIndex--;
                    }
                    if (this.selectedIndex != prevSelected) {
                        if (this.selectedIndex < 0) {
                            this.selectedIndex = 0;
                        } else if (this.slotCount <= this.selectedIndex) {
                            // Steps back from slotCount, e.g. 4 with four members becomes 3.
                            this.selectedIndex--;
                        }
                    }
                    if (this.selectedIndex != prevSelected) {
                        this.needsRedraw = true;
                        this.pageStart = 0;
                        this.rowIndex = 0;
                        collectIdsForSlot(this.selectedIndex);
                    }
                } else if (this.subMode == 1) {
                    if ((Game.keysPressed & 0x8000) != 0) {
                        Game.session.playSound(3, false);
                        this.needsRedraw = true;
                        this.cursorSprite.clearFlags(32768);
                        this.subMode = 0;
                    } else if ((Game.keysHeld & 0x404) != 0) {
                        Game.session.playSound(8, false);
                        this.needsRedraw = true;
                        this.rowIndex--;
                        if (this.rowIndex < 0) {
                            this.rowIndex = 0;
                            this.pageStart--;
                            if (this.pageStart < 0) {
                                this.pageStart = 0;
                            }
                        }
                    } else if ((Game.keysHeld & 0x900) != 0) {
                        Game.session.playSound(8, false);
                        this.needsRedraw = true;
                        this.rowIndex++;
                        if (this.rowIndex >= 10 || this.rowIndex >= this.itemCount) {
                            this.rowIndex--;
                            this.pageStart++;
                            if (this.pageStart + this.rowIndex >= this.itemCount) {
                                this.pageStart--;
                            }
                        }
                    }
                }
                // While the list is open the cursor gets flag 32768; otherwise it points at the
                // member card at y 35 + 26 × member.
                if (mode == 4) {
                    if (this.subMode == 1) {
                        this.cursorSprite.setFlags(32768);
                    } else {
                        this.cursorSprite.setPosition(22, 35 + 26 * this.selectedIndex);
                    }
                }
                break;

            case 5: // Formation
                // Choosing a member: the cursor moves only between occupied positions, using the
                // table refreshStats left in statValues (rows 0-2, 3-5 and 6-7, first-occupied
                // entries 9-11).
                if (this.subMode == 0) {
                    int prevMenu = this.menuIndex;
                    if ((Game.keysPressed & 0x8000) != 0) {
                        Game.session.playSound(3, false);
                        this.menuIndex = 3;
                        refreshSlotSprites();
                        setMode(0, 0);
                        this.menuIndex = 0;
                        // The cursor goes back to main-menu row 0 at y 38.
                        this.cursorSprite.setPosition(116, 38 + 20 * this.menuIndex);
                    } else if ((Game.keysPressed & 0x14020) != 0) {
                        Game.session.playSound(4, false);
                        // The chosen position becomes the origin of the move.
                        this.pageStart = this.menuIndex;
                        this.subMode = 1;
                    } else if ((Game.keysPressed & 0x2040) != 0) {
                        Game.session.playSound(8, false);
                        if (this.menuIndex >= 0 && this.menuIndex <= 2) {
                            if (this.statValues[10] >= 0) {
                                this.menuIndex += 3;
                                if (this.statValues[this.menuIndex] < 0) {
                                    // Example: from position 1 with 4 empty, the cursor goes to
                                    // row 1's first occupied position.
                                    if (this.menuIndex == 4) {
                                        this.menuIndex = this.statValues[10];
                                    } else if (this.menuIndex == 3) {
                                        this.menuIndex++;
                                        if (this.statValues[this.menuIndex] < 0) {
                                            this.menuIndex++;
                                        }
                                    } else if (this.menuIndex == 5) {
                                        this.menuIndex--;
                                        if (this.statValues[this.menuIndex] < 0) {
                                            this.menuIndex--;
                                        }
                                    }
                                }
                            } else if (this.statValues[11] >= 0) {
                                if (this.menuIndex >= 0 && this.menuIndex <= 1) {
                                    if (this.statValues[6] >= 0) {
                                        this.menuIndex = 6;
                                    } else {
                                        this.menuIndex = this.statValues[11];
                                    }
                                } else if (this.statValues[7] >= 0) {
                                    this.menuIndex = 7;
                                } else {
                                    this.menuIndex = this.statValues[11];
                                }
                            }
                        } else if (3 <= this.menuIndex && this.menuIndex <= 4) {
                            if (this.statValues[11] >= 0) {
                                if (this.statValues[6] >= 0) {
                                    this.menuIndex = 6;
                                } else {
                                    this.menuIndex = this.statValues[11];
                                }
                            }
                        } else if (this.menuIndex == 5 && this.statValues[11] >= 0) {
                            if (this.statValues[7] >= 0) {
                                this.menuIndex = 7;
                            } else {
                                this.menuIndex = this.statValues[11];
                            }
                        }
                    } else if ((Game.keysPressed & 0x1010) != 0) {
                        Game.session.playSound(8, false);
                        if (this.menuIndex == 7) {
                            if (this.statValues[10] >= 0) {
                                this.menuIndex = 5;
                            } else if (this.statValues[9] >= 0) {
                                this.menuIndex = 2;
                            }
                            if (this.statValues[this.menuIndex] < 0) {
                                this.menuIndex -= 1;
                                if (this.statValues[this.menuIndex] < 0) {
                                    this.menuIndex -= 1;
                                }
                            }
                        } else if (this.menuIndex == 6) {
                            if (this.statValues[10] >= 0) {
                                this.menuIndex = 3;
                            } else if (this.statValues[9] >= 0) {
                                this.menuIndex = 0;
                            }
                            if (this.statValues[this.menuIndex] < 0) {
                                this.menuIndex += 1;
                                if (this.statValues[this.menuIndex] < 0) {
                                    this.menuIndex += 1;
                                }
                            }
                        } else if (3 <= this.menuIndex && this.menuIndex <= 5) {
                            this.menuIndex -= 3;
                            if (this.statValues[this.menuIndex] < 0) {
                                // Example: from 4 with position 1 empty, the cursor goes to row
                                // 0's first occupied position, or back to 4 when row 0 is empty.
                                if (this.menuIndex == 1) {
                                    if (this.statValues[9] >= 0) {
                                        this.menuIndex = this.statValues[9];
                                    } else {
                                        this.menuIndex += 3;
                                    }
                                } else if (this.menuIndex == 0) {
                                    this.menuIndex += 1;
                                    if (this.statValues[this.menuIndex] < 0) {
                                        if (this.statValues[this.menuIndex + 1] >= 0) {
                                            this.menuIndex += 1;
                                        } else {
                                            this.menuIndex += 2;
                                        }
                                    }
                                } else if (this.menuIndex == 2) {
                                    this.menuIndex -= 1;
                                    if (this.statValues[this.menuIndex] < 0) {
                                        if (this.statValues[this.menuIndex - 1] >= 0) {
                                            this.menuIndex -= 1;
                                        } else {
                                            // +4 turns position 1 into 5, the starting position.
                                            this.menuIndex += 4;
                                        }
                                    }
                                }
                            }
                        }
                    } else if ((Game.keysPressed & 0x404) != 0) {
                        Game.session.playSound(8, false);
                        // Scans left in the same row to the nearest occupied position; with none
                        // the cursor stays.
                        int col = this.menuIndex % 3;
                        int row = this.menuIndex / 3;
                        while (col > 0) {
                            col--;
                            if (this.statValues[row * 3 + col] >= 0) {
                                this.menuIndex = row * 3 + col;
                                break;
                            }
                        }
                    } else if ((Game.keysPressed & 0x900) != 0) {
                        // Same scan to the right; in row 2 it also reads entry 8, which
                        // refreshStats leaves at -1.
                        Game.session.playSound(8, false);
                        int col = this.menuIndex % 3;
                        int row = this.menuIndex / 3;
                        while (col < 2) {
                            col++;
                            if (this.statValues[row * 3 + col] >= 0) {
                                this.menuIndex = row * 3 + col;
                                break;
                            }
                        }
                    }
                    // The cursor moves only when the position changed and mode 5 was not left.
                    if (mode == 5 && prevMenu != this.menuIndex) {
                        this.cursorSprite.setPosition(PointTable.SLOT_X[this.menuIndex], PointTable.SLOT_Y[this.menuIndex]);
                    }
                } else if (this.subMode == 1) {
                    // Choosing the destination: the cursor may stop on any position, occupied or
                    // not.
                    int prevMenu = this.menuIndex;
                    if ((Game.keysPressed & 0x8000) != 0) {
                        // Back returns the cursor to the origin.
                        this.menuIndex = this.pageStart;
                        Game.session.playSound(3, false);
                        this.subMode = 0;
                    } else if ((Game.keysPressed & 0x14020) != 0) {
                        Game.session.playSound(4, false);
                        int changed = 0;
                        if (this.pageStart != this.menuIndex) {
                            // Occupied destination: the two members trade positions through
                            // setFormation(member, position).
                            if (this.statValues[this.menuIndex] >= 0) {
                                Game.session.setFormation(this.statValues[this.menuIndex], this.pageStart);
                                Game.session.setFormation(this.statValues[this.pageStart], this.menuIndex);
                                changed = 1;
                            } else if (this.menuIndex < 6) {
                                Game.session.setFormation(this.statValues[this.pageStart], this.menuIndex);
                                if (this.pageStart >= 6) {
                                    // Origin in row 2: the member in the other row at the
                                    // destination's column fills the origin. Example: moving from
                                    // 6 to empty 1 sends the member at 4 to 6.
                                    prevMenu = (this.menuIndex + 3) % 6;
                                    if (this.statValues[prevMenu] >= 0) {
                                        Game.session.setFormation(this.statValues[prevMenu], this.pageStart);
                                    }
                                } else if (this.pageStart % 3 != this.menuIndex % 3) {
                                    // Different columns: the member in the other row at the
                                    // destination's column moves to the origin's column of that
                                    // row. Example: moving from 0 to empty 5 sends the member at 2
                                    // to 0.
                                    prevMenu = (this.menuIndex + 3) % 6;
                                    int target = prevMenu / 3 * 3 + this.pageStart % 3;
                                    if (this.statValues[prevMenu] >= 0) {
                                        Game.session.setFormation(this.statValues[prevMenu], target);
                                    }
                                }
                                changed = 1;
                            } else if (this.menuIndex >= 6 && this.pageStart >= 6) {
                                Game.session.setFormation(this.statValues[this.pageStart], this.menuIndex);
                                changed = 1;
                            }
                            // After a change the table and sprites are rebuilt and the cursor
                            // stays on the destination.
                            if (changed != 0) {
                                refreshStats(false);
                                this.subMode = 0;
                            }
                        } else {
                            this.subMode = 0;
                        }
                    } else if ((Game.keysPressed & 0x2040) != 0) {
                        Game.session.playSound(8, false);
                        if (this.menuIndex >= 0 && this.menuIndex <= 2) {
                            this.menuIndex += 3;
                        } else if (3 <= this.menuIndex && this.menuIndex <= 4) {
                            int count = 0;
                            for (int i = 0; i < 5; i++) {
                                if (this.slotSprites[i] != null) {
                                    count += 1;
                                }
                            }
                            if (count > 3) {
                                if (this.statValues[6] >= 0) {
                                    this.menuIndex = 6;
                                } else if (this.statValues[11] >= 0) {
                                    this.menuIndex = this.statValues[11];
                                }
                            }
                        } else if (this.menuIndex == 5) {
                            int count = 0;
                            for (int i = 0; i < 5; i++) {
                                if (this.slotSprites[i] != null) {
                                    count += 1;
                                }
                            }
                            if (count > 3) {
                                if (this.statValues[7] >= 0) {
                                    this.menuIndex = 7;
                                } else if (this.statValues[11] >= 0) {
                                    this.menuIndex = this.statValues[11];
                                }
                            }
                        }
                    } else if ((Game.keysPressed & 0x1010) != 0) {
                        Game.session.playSound(8, false);
                        // Up: 7 to 5, 6 to 3, and row 1 to the same column of row 0.
                        if (this.menuIndex == 7) {
                            this.menuIndex = 5;
                        } else if (this.menuIndex == 6) {
                            this.menuIndex = 3;
                        } else if (3 <= this.menuIndex && this.menuIndex <= 5) {
                            this.menuIndex -= 3;
                        }
                    } else if ((Game.keysPressed & 0x404) != 0) {
                        int count = 0;
                        for (int i = 0; i < 5; i++) {
                            if (this.slotSprites[i] != null) {
                                count += 1;
                            }
                        }
                        // Sideways moves are blocked when the origin is in rows 0-1, the cursor is
                        // in row 2 and exactly four member sprites exist.
                        if (!(this.pageStart < 6 && this.menuIndex >= 6 && count == 4)) {
                            Game.session.playSound(8, false);
                            int col = this.menuIndex % 3;
                            int row = this.menuIndex / 3;
                            if (col > 0) {
                                col -= 1;
                                this.menuIndex = row * 3 + col;
                            }
                        }
                    } else if ((Game.keysPressed & 0x900) != 0) {
                        int count = 0;
                        for (int i = 0; i < 5; i++) {
                            if (this.slotSprites[i] != null) {
                                count += 1;
                            }
                        }
                        if (!(this.pageStart < 6 && this.menuIndex >= 6 && count == 4)) {
                            Game.session.playSound(8, false);
                            int col = this.menuIndex % 3;
                            int row;
                            // Rows 0-1 have columns 0 to 2 and row 2 only 0 and 1, so 7 is the
                            // rightmost position of row 2.
                            if ((row = this.menuIndex / 3) < 2 && col < 2) {
                                col++;
                                this.menuIndex = row * 3 + col;
                            } else if (row == 2 && col < 1) {
                                col++;
                                this.menuIndex = row * 3 + col;
                            }
                        }
                    }
                    if (prevMenu != this.menuIndex) {
                        this.cursorSprite.setPosition(PointTable.SLOT_X[this.menuIndex], PointTable.SLOT_Y[this.menuIndex]);
                    }
                }
                break;

            case 6: // Settings
                // Back resumes the stage and returns to the main menu.
                if ((Game.keysPressed & 0x8000) != 0) {
                    App.stage.resume();
                    Game.session.playSound(3, false);
                    setMode(0, 0);
                    this.menuIndex = 0;
                    this.cursorSprite.setPosition(116, 116 + 20 * this.menuIndex);
                    this.needsRedraw = true;
                } else if ((Game.keysPressed & 0x14020) != 0) {
                    // Row 2 plays its sound after the toggle instead, and only when sound ends up
                    // on.
                    if (this.rowIndex != 2) {
                        Game.session.playSound(4, false);
                    }
                    // Rows 0 and 1 open the save summary (subMode 1); row 3 opens help page 0 with
                    // soft keys 70 and 71; rows 4 and 5 open the two questions with option 1
                    // preselected.
                    if (this.rowIndex != 0 && this.rowIndex != 1) {
                        if (this.rowIndex == 3) {
                            this.subMode = 10;
                            this.pageStart = 0;
                            this.selectedIndex = 0;
                            Game.setSoftKeys(70, 71);
                            Game.setHeader(152, 0);
                        } else if (this.rowIndex == 4) {
                            this.subMode = 2;
                            this.selectedIndex = 1;
                        } else if (this.rowIndex == 5) {
                            this.subMode = 3;
                            this.selectedIndex = 1;
                        } else if (this.rowIndex == 6) {
                            Game.altSetting = Game.altSetting ? false : true;
                        }
                    } else {
                        this.pageStart = 0;
                        this.subMode = 1;
                        ensureSaveData();
                        int sound = (this.rowIndex == 0) ? 144 : 145;
                        // Header 144 for row 0, the saving row, and 145 for row 1, the loading
                        // row.
                        Game.setHeader(sound, 0);
                        Game.setSoftKeys(82, 71);
                    }
                    // Mode 8 has no case in setMode's switch, so the soft keys and header set
                    // above stay; only the full repaint is requested.
                    setMode(8, 1);
                    // Row 2 toggles sound in place: setMode(6, 0) undoes the switch to mode 8 just
                    // made.
                    if (this.rowIndex == 2) {
                        this.optionOn = !this.optionOn;
                        Game.session.setSoundEnabled(this.optionOn);
                        if (this.optionOn) {
                            Game.session.playSound(4, false);
                        }
                        this.needsRedraw = true;
                        setMode(6, 0);
                    }
                } else if ((Game.keysHeld & 0x404) != 0) {
                    Game.session.playSound(8, false);
                    // Six rows, 0 to 5, wrapping both ways.
                    this.rowIndex--;
                    if (this.rowIndex < 0) {
                        this.rowIndex = 5;
                    }
                } else if ((Game.keysHeld & 0x900) != 0) {
                    Game.session.playSound(8, false);
                    this.rowIndex++;
                    if (this.rowIndex > 5) {
                        this.rowIndex = 0;
                    }
                }
                // Cursor y 40 + 21 × row follows the 21-pixel spacing of the settings rows.
                this.cursorSprite.setPosition(92, 40 + 21 * this.rowIndex);
                break;

            case 7: // Item use
                // Browsing items: back returns to the category panel; confirm on a usable item
                // starts target choice, whole-party for target types 1 and 3 and one member
                // otherwise.
                if (this.subMode == 0) {
                    if ((Game.keysPressed & 0x8000) != 0) {
                        Game.session.playSound(3, false);
                        setMode(1, 0);
                        this.needsRedraw = true;
                    } else if ((Game.keysPressed & 0x14020) != 0) {
                        Game.session.playSound(4, false);
                        int itemIndex = this.pageStart + this.subIndex;
                        // Guards the empty list, where pageStart + subIndex is 0 and itemCount is
                        // 0.
                        if (itemIndex < this.itemCount) {
                            int itemId = this.itemIds[itemIndex];
                            if (Game.stockTable.isUsable(itemId)) {
                                this.subMode = 1;
                                int target = Game.stockTable.getTargetType(itemId);
                                if (target == 1) {
                                    this.multiSlotMode = true;
                                } else if (target == 3) {
                                    this.multiSlotMode = true;
                                }
                                this.needsRedraw = true;
                                setMode(7, this.subMode);
                            }
                        }
                    } else if ((Game.keysHeld & 0x404) != 0) {
                        Game.session.playSound(8, false);
                        this.needsRedraw = true;
                        this.subIndex--;
                        if (this.subIndex < 0) {
                            this.subIndex = 0;
                            this.pageStart--;
                            if (this.pageStart < 0) {
                                this.pageStart = 0;
                            }
                        }
                    } else if ((Game.keysHeld & 0x900) != 0) {
                        Game.session.playSound(8, false);
                        this.needsRedraw = true;
                        this.subIndex++;
                        // Ten visible rows, kept so pageStart + subIndex < itemCount.
                        if (this.subIndex >= 10 || this.subIndex >= this.itemCount) {
                            this.subIndex--;
                            this.pageStart++;
                            if (this.pageStart + this.subIndex >= this.itemCount) {
                                this.pageStart--;
                            }
                        }
                    }
                } else if (this.subMode == 1) {
                    if ((Game.keysPressed & 0x8000) != 0) {
                        Game.session.playSound(3, false);
                        this.subMode = 0;
                        this.multiSlotMode = false;
                        this.needsRedraw = true;
                        setMode(7, this.subMode);
                    } else if ((Game.keysPressed & 0x14020) != 0) {
                        // Applying: the UnitStats of the targets are gathered into slotData, every
                        // active member for whole-party items or just selectedIndex otherwise.
                        Game.session.playSound(4, false);
                        int itemIndex = this.pageStart + this.subIndex;
                        int itemId = this.itemIds[itemIndex];
                        boolean applied = false;
                        int slots;
                        if (this.multiSlotMode) {
                            for (int i = 0; i < this.slotCount; i++) {
                                this.slotData[i] = Game.session.getUnitStats(i);
                            }
                            slots = this.slotCount;
                        } else {
                            this.slotData[0] = Game.session.getUnitStats(this.selectedIndex);
                            slots = 1;
                        }

                        // The item is used only if it can have an effect: kind 2 needs a target
                        // below maxHp, kind 3 a target below maxMp, kind 5 always applies; other
                        // kinds do nothing and nothing is consumed. Every table read uses itemId
                        // modulo the table length.
                        if (Game.stockTable.entries[itemId % Game.stockTable.entries.length].kind == 2) {
                            for (int i = 0; i < slots; i++) {
                                if (this.slotData[i].hp < this.slotData[i].maxHp) {
                                    applied = true;
                                    break;
                                }
                            }
                        }
                        if (Game.stockTable.entries[itemId % Game.stockTable.entries.length].kind == 3) {
                            for (int i = 0; i < slots; i++) {
                                if (this.slotData[i].mp < this.slotData[i].maxMp) {
                                    applied = true;
                                    break;
                                }
                            }
                        }
                        if (Game.stockTable.entries[itemId % Game.stockTable.entries.length].kind == 5) {
                            applied = true;
                        }

                        if (applied) {
                            this.needsRedraw = true;
                            // The amount is minValue, plus Util.random of the spread when maxValue
                            // is larger; both are read as unsigned 16-bit. Example: min 50 and max
                            // 80 gives 50 + Util.random(30).
                            int baseValue = Game.stockTable.entries[itemId % Game.stockTable.entries.length].minValue & 0xFFFF;
                            int maxValue = Game.stockTable.entries[itemId % Game.stockTable.entries.length].maxValue & 0xFFFF;
                            if (maxValue > baseValue) {
                                baseValue += Util.random(maxValue - baseValue);
                            }
                            int target = Game.stockTable.entries[itemId % Game.stockTable.entries.length].target & 0xFF;
                            int effectType = Game.stockTable.entries[itemId % Game.stockTable.entries.length].kind & 0xFF;
                            // Kind 2 restores HP for target 0 (the first gathered member) or 1
                            // (all gathered); kind 3 restores MP for targets 2 and 3 the same way.
                            if (effectType == 2) {
                                if (target == 0) {
                                    this.slotData[0].restoreHp(baseValue);
                                } else if (target == 1) {
                                    for (int i = 0; i < slots; i++) {
                                        this.slotData[i].restoreHp(baseValue);
                                    }
                                }
                            } else if (effectType == 3) {
                                if (target == 2) {
                                    this.slotData[0].restoreMp(baseValue);
                                } else if (target == 3) {
                                    for (int i = 0; i < slots; i++) {
                                        this.slotData[i].restoreMp(baseValue);
                                    }
                                }
                            } else if (effectType == 5) {
                                // Kind 5 raises one field of the first gathered member: stat codes
                                // 28 to 35 pick maxHp, maxMp, attack, defense, magic, accuracy,
                                // evasion and luck, capped at 9999 for maxHp and 999 for the rest
                                // before the cast to short.
                                int effect = Game.stockTable.entries[itemId % Game.stockTable.entries.length].stat & 0xFF;
                                if (effect == 28) {
                                    this.slotData[0].maxHp += baseValue;
                                    this.slotData[0].maxHp = (short) Math.min(this.slotData[0].maxHp, 9999);
                                } else if (effect == 29) {
                                    this.slotData[0].maxMp += baseValue;
                                    this.slotData[0].maxMp = (short) Math.min(this.slotData[0].maxMp, 999);
                                } else if (effect == 30) {
                                    this.slotData[0].attack += baseValue;
                                    this.slotData[0].attack = (short) Math.min(this.slotData[0].attack, 999);
                                } else if (effect == 31) {
                                    this.slotData[0].defense += baseValue;
                                    this.slotData[0].defense = (short) Math.min(this.slotData[0].defense, 999);
                                } else if (effect == 32) {
                                    this.slotData[0].magic += baseValue;
                                    this.slotData[0].magic = (short) Math.min(this.slotData[0].magic, 999);
                                } else if (effect == 33) {
                                    this.slotData[0].accuracy += baseValue;
                                    this.slotData[0].accuracy = (short) Math.min(this.slotData[0].accuracy, 999);
                                } else if (effect == 34) {
                                    this.slotData[0].evasion += baseValue;
                                    this.slotData[0].evasion = (short) Math.min(this.slotData[0].evasion, 999);
                                } else if (effect == 35) {
                                    this.slotData[0].luck += baseValue;
                                    this.slotData[0].luck = (short) Math.min(this.slotData[0].luck, 999);
                                }
                            }
                            // One item is consumed per use; when none remain the list is rebuilt
                            // and the screen returns to the category panel.
                            Game.session.removeItem(itemId, 1);
                            int remaining = Game.session.getItemCount(itemId);
                            if (remaining <= 0) {
                                this.subMode = 0;
                                this.pageStart = 0;
                                this.subIndex = 0;
                                collectItems(this.rowIndex);
                                this.multiSlotMode = false;
                                setMode(1, this.subMode);
                            }
                        }
                    } else if ((Game.keysHeld & 0x404) != 0) {
                        // The target member stays in 0..slotCount - 1 without wrapping.
                        Game.session.playSound(8, false);
                        if (this.selectedIndex > 0) {
                            this.selectedIndex--;
                        }
                    } else if ((Game.keysHeld & 0x900) != 0) {
                        Game.session.playSound(8, false);
                        if (this.selectedIndex + 1 < this.slotCount) {
                            this.selectedIndex++;
                        }
                    }
                }
                // List cursor at y 32 + 10 × row; target cursor on the member card at y 30 + 26 ×
                // member, with flag 32768 cleared.
                if (mode == 7) {
                    if (this.subMode == 0) {
                        this.cursorSprite.setPosition(105, 32 + 10 * this.subIndex);
                    } else {
                        this.cursorSprite.setPosition(75, 30 + 26 * this.selectedIndex);
                        this.cursorSprite.clearFlags(32768);
                    }
                }
                break;

            case 8: // Settings panels
                // subMode 0 means no panel, so mode 8 drops straight back to the settings list.
                if (this.subMode == 0) {
                    setMode(6, 0);
                } else if (this.subMode == 1) {
                    // Soft keys follow the row: 82 and 71 when saving, or when loading with a
                    // valid record; 70 and 71 otherwise.
                    if ((Game.isValidSave(this.saveBytes) && this.rowIndex == 1) || this.rowIndex == 0) {
                        Game.setSoftKeys(82, 71);
                    } else {
                        Game.setSoftKeys(70, 71);
                    }
                    if ((Game.keysPressed & 0x8000) != 0) {
                        Game.session.playSound(3, false);
                        setMode(6, 0);
                        this.needsRedraw = true;
                    } else if ((Game.keysPressed & 0x14020) != 0) {
                        Game.session.playSound(4, false);
                        // Saving over a valid record asks first (subMode 4); with no valid record
                        // it saves at once and shows the saved message. Loading asks (subMode 5)
                        // only when the record is valid.
                        if (this.rowIndex == 0) {
                            if (Game.isValidSave(this.saveBytes)) {
                                this.subMode = 4;
                                this.selectedIndex = 1;
                            } else {
                                saveGame();
                                this.subMode = 6;
                            }
                        } else if (Game.isValidSave(this.saveBytes)) {
                            this.subMode = 5;
                            this.selectedIndex = 1;
                        }
                    }
                } else if (this.subMode == 2 || this.subMode == 3 || this.subMode == 4 || this.subMode == 5) {
                    // While Game.repaintDepth is positive the choice is forced to 1.
                    if (Game.repaintDepth > 0) {
                        this.selectedIndex = 1;
                    } else if ((Game.keysPressed & 0x8000) != 0) {
                        Game.session.playSound(3, false);
                        if (this.subMode == 4 || this.subMode == 5) {
                            this.subMode = 1;
                        } else {
                            this.subMode = 0;
                        }
                    } else if ((Game.keysPressed & 0x14020) != 0) {
                        if (!(this.subMode == 2 && this.selectedIndex == 0)) {
                            Game.session.playSound(4, false);
                        }
                        // Option 0 carries out the question: 2 closes dialogs, returns to game
                        // state 0 with forceRestart and mutes sound after storing its state in
                        // Options.resumeOption; 3 clears Game.running; 4 saves; 5 closes dialogs,
                        // loads the record and restores the dialog for its next level. Option 1
                        // backs out like 0x8000.
                        if (this.selectedIndex == 0) {
                            if (this.subMode == 2) {
                                Dialog.closeAll();
                                Game.changeState(0, false);
                                Game.forceRestart = true;
                                Options.resumeOption = Game.session.isSoundEnabled();
                                if (Options.resumeOption) {
                                    Game.session.setSoundEnabled(false);
                                }
                            } else if (this.subMode == 3) {
                                Game.running = false;
                            } else if (this.subMode == 4) {
                                saveGame();
                                this.subMode = 6;
                            } else if (this.subMode == 5) {
                                Dialog.closeAll();
                                // The session takes the loaded state before Dialog.restore reads
                                // getNextLevel from it.
                                Game.session.loadFromBytes(this.saveBytes);
                                Dialog.restore(Game.session.getNextLevel());
                                this.subMode = 7;
                            }
                        } else {
                            if (this.subMode == 4 || this.subMode == 5) {
                                this.subMode = 1;
                            } else {
                                this.subMode = 0;
                            }
                        }
                    } else if ((Game.keysPressed & 0x404) != 0) {
                        Game.session.playSound(8, false);
                        // Two options, clamped to 0..1.
                        if (this.selectedIndex > 0) {
                            this.selectedIndex--;
                        }
                    } else if ((Game.keysPressed & 0x900) != 0) {
                        Game.session.playSound(8, false);
                        if (this.selectedIndex < 1) {
                            this.selectedIndex++;
                        }
                    }
                } else if (this.subMode == 6 || this.subMode == 7) {
                    // Message screens show soft keys 70 and 70 until 0x4020 is pressed, which sets
                    // 82 and 71 again.
                    Game.setSoftKeys(70, 70);
                    if ((Game.keysPressed & 0x4020) != 0) {
                        Game.setSoftKeys(82, 71);
                        Game.session.playSound(4, false);
                        if (this.subMode == 6) {
                            // After saving, screens opened with start mode 0 or 2 return to the
                            // save summary; start mode 1 leaves through Game.changeState(0,
                            // false).
                            if (this.startMode == 0 || this.startMode == 2) {
                                this.subMode = 1;
                            } else if (this.startMode == 1) {
                                Game.changeState(0, false);
                            }
                        } else if (this.subMode == 7) {
                            // After loading, the screen manager switches to screen 3 with argument
                            // 2.
                            this.manager.changeScreen(3, 2);
                        }
                    }
                } else if (this.subMode == 8) {
                    if (Game.repaintDepth > 0) {
                        this.selectedIndex = 0;
                    }
                    if ((Game.keysPressed & 0x14020) != 0) {
                        Game.session.playSound(4, false);
                        // Option 0 returns to the settings list (subMode is set to 1 first);
                        // option 1 leaves through Game.changeState(0, false).
                        if (this.selectedIndex == 0) {
                            this.subMode = 1;
                            setMode(6, 0);
                        } else if (this.selectedIndex == 1) {
                            Game.changeState(0, false);
                        }
                    } else if ((Game.keysPressed & 0x404) != 0) {
                        Game.session.playSound(8, false);
                        if (this.selectedIndex > 0) {
                            this.selectedIndex--;
                        }
                    } else if ((Game.keysPressed & 0x900) != 0) {
                        Game.session.playSound(8, false);
                        if (this.selectedIndex < 1) {
                            this.selectedIndex++;
                        }
                    }
                } else if (this.subMode == 10) {
                    // maxTab is the current page's last sub-page, the same values as tabState in
                    // drawTabs.
                    int maxTab = 0;
                    if (this.pageStart == 0) {
                        maxTab = 8;
                    } else if (this.pageStart == 1) {
                        maxTab = 0;
                    } else if (this.pageStart == 2) {
                        maxTab = 1;
                    } else if (this.pageStart == 3) {
                        maxTab = 0;
                    }
                    // Back closes help, sets soft keys 70 and 71, marks the whole screen dirty and
                    // returns to the settings list through subMode 0.
                    if ((Game.keysPressed & 0x8000) != 0) {
                        this.subMode = 0;
                        this.pageStart = 0;
                        this.selectedIndex = 0;
                        Game.setSoftKeys(70, 71);
                        Navigator.screen.markDirty(Navigator.fullScreenRect);
                        Game.session.closeHelp();
                        Game.session.playSound(3, false);
                    } else if ((Game.keysPressed & 0x2040) != 0) {
                        // Pages wrap 0..3 and every page change starts at sub-page 0.
                        Game.session.playSound(8, false);
                        this.pageStart++;
                        this.selectedIndex = 0;
                        if (this.pageStart > 3) {
                            this.pageStart = 0;
                        }
                    } else if ((Game.keysPressed & 0x1010) != 0) {
                        Game.session.playSound(8, false);
                        this.pageStart--;
                        this.selectedIndex = 0;
                        if (this.pageStart < 0) {
                            this.pageStart = 3;
                        }
                    } else if ((Game.keysPressed & 0x900) != 0) {
                        // Sub-pages clamp to 0..maxTab.
                        Game.session.playSound(8, false);
                        this.selectedIndex++;
                        if (this.selectedIndex > maxTab) {
                            this.selectedIndex = maxTab;
                        }
                    } else if ((Game.keysPressed & 0x404) != 0) {
                        Game.session.playSound(8, false);
                        this.selectedIndex--;
                        if (this.selectedIndex < 0) {
                            this.selectedIndex = 0;
                        }
                    }
                }
                // Cursor per panel: the save summary at (18, 70), the questions on the option row
                // at y 102 + 10 × selectedIndex, and flag 32768 set for help and messages.
                if (mode == 8) {
                    this.cursorSprite.clearFlags(32768);
                    if (this.subMode == 1) {
                        this.cursorSprite.setPosition(18, 70);
                    } else if (this.subMode == 2 || this.subMode == 3
                            || this.subMode == 4 || this.subMode == 5
                            || this.subMode == 8) {
                        this.cursorSprite.setPosition(64, 102 + 10 * this.selectedIndex);
                    } else if (this.subMode == 10 || this.subMode == 6 || this.subMode == 7) {
                        this.cursorSprite.setFlags(32768);
                    }
                }
                break;

            case 9: // Detail page
                this.cursorSprite.setPosition(-1, -1 + 20 * this.menuIndex);
                // Back returns to main-menu row 0.
                if (this.subMode == 0) {
                    if ((Game.keysPressed & 0x8000) != 0) {
                        Game.session.playSound(3, false);
                        this.needsRedraw = true;
                        setMode(0, 0);
                        this.menuIndex = 0;
                        this.cursorSprite.setPosition(116, 38 + 20 * this.menuIndex);
                    }
                }
                break;
        }

        // Dirty areas: for whole-party targets the cursor is drawn at every member row, so each
        // row's bounds are marked before and after the animation step; otherwise the old bounds
        // are marked, the sprite stepped and the new bounds marked.
        if (this.multiSlotMode) {
            for (int i = 0; i < this.slotCount; i++) {
                this.cursorSprite.setPosition(22, 35 + i * 26);
                this.cursorSprite.updateArea();
                Navigator.screen.markDirty(this.cursorSprite.bounds);
            }
            this.cursorSprite.update();
            for (int i = 0; i < this.slotCount; i++) {
                this.cursorSprite.setPosition(22, 35 + i * 26);
                this.cursorSprite.updateArea();
                Navigator.screen.markDirty(this.cursorSprite.bounds);
            }
        } else {
            Navigator.screen.markDirty(this.cursorSprite.bounds);
            this.cursorSprite.update();
            this.cursorSprite.updateArea();
            Navigator.screen.markDirty(this.cursorSprite.bounds);
        }

        // Member sprites, markers and the title sprite step their animations every frame, whatever
        // the mode.
        if (this.slotSprites != null) {
            for (int i = 0; i < this.slotSprites.length; i++) {
                if (this.slotSprites[i] != null) {
                    this.slotSprites[i].update();
                    this.slotSprites[i].updateArea();
                }
            }
        }

        for (int i = 0; i < this.arrowSprites.length; i++) {
            this.arrowSprites[i].update();
        }
        for (int i = 0; i < this.tabSprites.length; i++) {
            this.tabSprites[i].update();
        }
        for (int i = 0; i < this.scrollArrows.length; i++) {
            this.scrollArrows[i].update();
        }
        this.titleSprite.update();
    }

    /**
     * Snapshots stats, serializes the session into saveBytes, writes those bytes to the SaveData
     * record and loads them back, so the session and saveBytes hold the same state afterwards and
     * the panels show the new record without reading it again.
     */
    private void saveGame() {
        Game.session.snapshotStats();
        saveBytes = Game.session.serialize();
        Util.saveRecord("SaveData", saveBytes, 0);
        Game.session.loadFromBytes(saveBytes);
    }

    /**
     * Command (0, 0) opens the settings list with no panel; other commands are ignored. setMode
     * reads menuIndex before it is set to 4 here, so the soft keys follow the previous menuIndex.
     */
    public final void onCommand(int i, int i1) {
        if (i == 0 && i1 == 0) {
            setMode(6, 0);
            this.subMode = 0;
            this.menuIndex = 4;
        }
    }

    /**
     * Sets the shared static mode. The second argument selects the soft-key variant for modes 1
     * and 6. Modes not listed keep their current soft keys and header. Every call requests a full
     * repaint.
     */
    private void setMode(int newMode, int i) {
        mode = newMode;
        switch (newMode) {
            case 0:
                Game.setHeader(72, 0);
                Game.setSoftKeys(82, 71);
                break;
            case 1:
                if (i == 0) {
                    Game.setSoftKeys(82, 71);
                } else if (i == 1) {
                    Game.setSoftKeys(70, 71);
                }
                break;
            case 6:
                if (i == 0) {
                    if (this.menuIndex == 2) {
                        Game.setSoftKeys(75, 71);
                    } else {
                        Game.setSoftKeys(82, 71);
                    }
                } else if (i == 1) {
                    Game.setSoftKeys(70, 70);
                } else if (i == 10) {
                    Game.setSoftKeys(75, 71);
                }
                break;
            case 9:
                Game.setSoftKeys(70, 71);
                break;
        }
        Navigator.screen.markDirty(Navigator.fullScreenRect);
    }

    /**
     * Gives other code the mode shared by all instances.
     */
    public static int getMode() {
        return mode;
    }
}
