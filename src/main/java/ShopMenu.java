/**
 * Runs a shop screen as a four-state machine. update reads key bits and changes the shared fields,
 * paint draws from the same fields, and every state change goes through setState, which also
 * labels the soft keys and pushes Navigator.current onto Navigator.history. State 0 is a two-entry
 * menu that picks tab 0, which charges buyPrice times amount and adds to the session, or tab 1,
 * which removes held entries and adds sellPrice times amount as gold; state 1 is a list shown five
 * rows at a time, state 2 a two-option confirmation, and state 3 a notice shown when a buy total
 * exceeds the gold. shopMode 0 buys from Game.stockTable into item counts and shopMode 1 buys from
 * Game.itemTable into equipment counts across six category pages, while selling has three pages in
 * both modes. itemIndices is rebuilt whenever a tab is entered, a page changes or a sale
 * completes, and the selection is always itemIndices[scrollOffset + cursorRow].
 */
public final class ShopMenu extends ScreenBase implements PointTable
{
    /**
     * 0 buys from Game.stockTable and counts holdings with getItemCount; 1 buys from
     * Game.itemTable, paged by category, and counts holdings with getEquipmentCount. The sell tab
     * ignores it.
     */
    private int shopMode;

    /**
     * 0 buys and 1 sells; copied from menuIndex when the top menu is confirmed, and every branch
     * in update, paint and drawItemDetails switches on it.
     */
    private int tab;

    private ImageBuffer font;

    /**
     * Shown only in states 0 and 2, next to the highlighted menu entry or confirmation option.
     */
    private Sprite cursorSprite;
    /**
     * Painted only in state 3 on the buy tab, under the not-enough-gold text.
     */
    private Sprite panelSprite;
    /**
     * Index 0 is painted when the selected item raises a member's stat and index 1 when it lowers
     * it; equal values paint neither.
     */
    private Sprite[] arrowSprites;
    /**
     * Painted beside the held-count and quantity lines of every list layout.
     */
    private Sprite[] sideArrows;
    /**
     * Index 0 is painted unless the first entry is selected and index 1 unless the last entry is
     * selected.
     */
    private Sprite[] listArrows;

    /**
     * List index shown in the top row; the selected entry is scrollOffset + cursorRow, and update
     * keeps that sum below listCount when the list is not empty.
     */
    private int scrollOffset;

    /**
     * Top-menu choice, 0 or 1, wrapping at both ends.
     */
    private int menuIndex;
    /**
     * Row of the selection within the five visible rows, 0 to 4, and never past the last entry of
     * a shorter list.
     */
    private int cursorRow;
    /**
     * 0 performs the trade and 1 goes back to the list. Every entry into state 2 starts at 1, so a
     * confirm press alone never trades.
     */
    private int confirmIndex;

    /**
     * Quantity for the pending trade, at least 1. Buying caps it by gold and by a held total of
     * 99, and selling caps it by the held count. It returns to 1 whenever the selection moves, the
     * page changes, a tab is entered or a trade completes.
     */
    private int amount;

    /**
     * 0 top menu, 1 list, 2 confirmation, 3 not-enough-gold notice; only setState assigns it.
     */
    private int state;

    /**
     * Number of valid entries at the front of itemIndices; entries past it are left over from
     * earlier builds.
     */
    private int listCount;
    /**
     * In the sell list, rows below this index hold stock ids and the rest hold item ids. Pages 0
     * and 1 set it to 0 and page 2 sets it to listCount, so a page never mixes the two.
     */
    private int ownedCount;

    /**
     * Ids of the listed entries, in table order; stock ids or item ids depending on tab, shopMode
     * and ownedCount.
     */
    private int[] itemIndices;
    /**
     * Scratch text shared by drawItemDetails, item descriptions and the stat lines. Each use
     * writes from index 0 and is drawn before the next use overwrites it.
     */
    private char[] textBuffer;

    /**
     * On the shopMode 1 buy tab it runs 0 to 5 and indexes categoryTypes; on the sell tab it runs
     * 0 to 2 and selects the buildFilteredList case and the iconIds title.
     */
    private int pageIndex;
    /**
     * Item category listed on each buy page; the page title is text id 100 plus this category, so
     * page 0 shows 104.
     */
    private final int[] categoryTypes;
    /**
     * Text id on the left soft key of a paged list, set to the title of the page that the next
     * switch opens.
     */
    private int iconId;
    /**
     * Titles of the three sell pages, indexed by pageIndex.
     */
    private final int[] iconIds;

    /**
     * Number of member rows in the stat panel, counted once when the screen is built.
     */
    private int statCount;

    /**
     * Indexed by item category and added to 42 in getIconIndex; the entry for category 4 is never
     * read because that category returns earlier.
     */
    private static final int[] typeOffsets = { 2, 3, 4, 5, 0, 6 };

    /**
     * Loads every sprite from the HUD image with a fixed animation, enters state 0 through
     * setState, which pushes one history entry, and sets header 120 for shopMode 0 and 119
     * otherwise.
     */
    ShopMenu(int shopMode)
    {
        // Holds 277 ids, more than the 245-item or 32-stock bound of any buildFilteredList page.
        this.itemIndices = new int[277];
        this.textBuffer = new char[100];
        this.categoryTypes = new int[] { 4, 0, 1, 2, 3, 5 };
        this.iconId = 1;
        this.iconIds = new int[] { 104, 106, 85 };
        this.shopMode = shopMode;
        // All five sprite groups and the frame drawing in paint share this image.
        this.font = Game.session.getHudImage();
        this.cursorSprite = new Sprite(this.font, 0, 0);
        this.cursorSprite.setAnimation(2);
        this.panelSprite = new Sprite(this.font, 0, 0);
        this.panelSprite.setAnimation(9);
        this.arrowSprites = new Sprite[2];
        for (int i = 0; i < 2; ++i) {
            this.arrowSprites[i] = new Sprite(this.font, 0, 0);
        }
        this.arrowSprites[0].setAnimation(7);
        this.arrowSprites[1].setAnimation(6);
        this.sideArrows = new Sprite[2];
        for (int j = 0; j < 2; ++j) {
            this.sideArrows[j] = new Sprite(this.font, 0, 0);
        }
        this.sideArrows[0].setAnimation(5);
        this.sideArrows[1].setAnimation(4);
        this.listArrows = new Sprite[2];
        for (int k = 0; k < 2; ++k) {
            this.listArrows[k] = new Sprite(this.font, 0, 0);
        }
        this.listArrows[0].setAnimation(10);
        this.listArrows[1].setAnimation(8);
        this.statCount = Game.session.countActiveUnits();
        // Sets the soft keys to 70 and 71 and records the first history entry before the header is
        // set.
        this.setState(0, 0);
        Game.setHeader((this.shopMode == 0) ? 120 : 119, 1);
    }
    
    /**
     * Clears the header and drops the sprites. update and paint dereference those sprites, so
     * neither may run after this.
     */
    @Override
    public final void dispose() {
        Game.setHeader(-1, 0);
        this.cursorSprite = null;
        this.panelSprite = null;
        this.arrowSprites = null;
        this.sideArrows = null;
        this.listArrows = null;
    }
    
    /**
     * Rebuilds the sell list for the current page. Rows below ownedCount are stock ids, read
     * through stockTable and Game.session.getItemCount. The rest are item ids, read through
     * itemTable and Game.session.getEquipmentCount. Only entries held with a positive
     * sell price are listed, so an entry sold down to zero drops out on the next rebuild. Any
     * other pageIndex leaves the list empty.
     */
    private void buildFilteredList() {
        this.listCount = 0;
        switch (this.pageIndex) {
            case 0: {
                // Page 0 lists held items of category 4; setting ownedCount to 0 marks every row
                // as an item id.
                this.ownedCount = this.listCount;
                // Item ids are scanned over a fixed range of 245 rather than the table length.
                for (int i = 0; i < 245; ++i) {
                    if (Game.session.getEquipmentCount(i) > 0 && Game.itemTable.category(i) == 4 && Game.itemTable.sellPrice(i) > 0) {
                        this.itemIndices[this.listCount++] = i;
                    }
                }
                break;
            }
            case 1: {
                // Page 1 is the complement of page 0: held items of every category except 4.
                this.ownedCount = this.listCount;
                for (int i = 0; i < 245; ++i) {
                    if (Game.session.getEquipmentCount(i) > 0 && Game.itemTable.category(i) != 4 && Game.itemTable.sellPrice(i) > 0) {
                        this.itemIndices[this.listCount++] = i;
                    }
                }
                break;
            }
            case 2: {
                // Stock ids are scanned over a fixed range of 32; ownedCount is set after the
                // loop, so every row on this page counts as stock.
                for (int i = 0; i < 32; ++i) {
                    if (Game.session.getItemCount(i) > 0 && Game.stockTable.hasCategory(i, 4) && Game.stockTable.sellPrice(i) > 0) {
                        this.itemIndices[this.listCount++] = i;
                    }
                }
                this.ownedCount = this.listCount;
                break;
            }
        }
    }
    
    /**
     * Lists the items of the page's category with a positive buy price that isOnSale accepts. The
     * list may come out empty.
     */
    private void buildCategoryList() {
        final int length = Game.itemTable.entries.length;
        this.listCount = 0;
        for (int i = 0; i < length; ++i) {
            // The page selects the category through categoryTypes, so page 0 lists category 4 and
            // page 1 lists category 0; isOnSale is called with false for every candidate.
            if (Game.itemTable.category(i) == this.categoryTypes[this.pageIndex] && Game.itemTable.buyPrice(i) > 0 && Game.session.isOnSale(i, false)) {
                this.itemIndices[this.listCount++] = i;
            }
        }
    }
    
    /**
     * Handles one frame of input for the current state and then advances every sprite. One-shot
     * actions read Game.keysPressed: 0x8000 goes back, 0x4020 confirms, 0x404 and 0x900 step the
     * menu or option index down and up, and 0x10000 switches page. List movement (0x900, 0x404)
     * and quantity changes (0x2040 up, 0x1010 down) read Game.keysHeld instead.
     */
    @Override
    public final void update() {
        // Snapshots of the selection taken before any input is handled, compared at the end of
        // state 1; in state 2 save is reused for the count left after a sale.
        int save = this.scrollOffset;
        final int cursorRow = this.cursorRow;
        int price = 0;
        int held = 0;
        switch (this.state) {
            case 0: {
                if ((Game.keysPressed & 0x8000) != 0) {
                    // Back from the top menu leaves the shop for screen 12.
                    this.manager.changeScreen(12, 0);
                    break;
                }
                if ((Game.keysPressed & 0x4020) != 0) {
                    // Each entry into a tab starts on page 0 with a freshly built list.
                    this.tab = this.menuIndex;
                    this.pageIndex = 0;
                    switch (this.tab) {
                        case 0: {
                            // The shopMode 0 buy list is every stock entry with a positive buy
                            // price, with no pages.
                            if (this.shopMode == 0) {
                                final int length = Game.stockTable.entries.length;
                                this.listCount = 0;
                                for (int index = 0; index < length; ++index) {
                                    if (Game.stockTable.buyPrice(index) > 0) {
                                        this.itemIndices[this.listCount++] = index;
                                    }
                                }
                                break;
                            }
                            if (this.shopMode == 1) {
                                this.buildCategoryList();
                                break;
                            }
                            break;
                        }
                        case 1: {
                            // The sell list is the same in both modes and starts on its page 0,
                            // held equipment of category 4.
                            this.buildFilteredList();
                            break;
                        }
                    }
                    // The selection starts on the first entry with quantity 1, so indices are
                    // valid even after a list that was previously shorter.
                    this.scrollOffset = 0;
                    this.cursorRow = 0;
                    this.amount = 1;
                    this.setState(1, 0);
                    break;
                }
                if ((Game.keysPressed & 0x404) != 0) {
                    // Both directions wrap over the two entries: stepping down from 0 gives 1, and
                    // stepping up from 1 gives 0.
                    if (--this.menuIndex < 0) {
                        this.menuIndex = 1;
                        break;
                    }
                    break;
                }
                else if ((Game.keysPressed & 0x900) != 0 && ++this.menuIndex > 1) {
                    this.menuIndex = 0;
                    break;
                }
                break;
            }
            case 1: {
                // The list is not kept; it is rebuilt on the next confirm in state 0.
                if ((Game.keysPressed & 0x8000) != 0) {
                    this.setState(0, 0);
                }
                else if (((this.shopMode == 1 && this.tab == 0) || this.tab == 1) && (Game.keysPressed & 0x10000) != 0) {
                    if (this.tab == 1) {
                        // The increment happens before the modulo, so pages run 0, 1, 2, 0 and so
                        // on.
                        this.pageIndex = ++this.pageIndex % this.iconIds.length;
                        this.buildFilteredList();
                        // Labels the soft key with the page after the new one: page 0 gets
                        // iconIds[1], and page 2 wraps to iconIds[0].
                        this.iconId = this.iconIds[(this.pageIndex + 1 >= this.iconIds.length) ? 0 : (this.pageIndex + 1)];
                    }
                    else {
                        // Six buy pages, one per entry of categoryTypes.
                        this.pageIndex = ++this.pageIndex % this.categoryTypes.length;
                        if (this.tab == 0) {
                            this.buildCategoryList();
                        }
                        // Each id is the title of the following page (100 plus its category). On
                        // page 0 the key shows 100, the title of page 1 (category 0), and on page
                        // 5 it shows 104, the title of page 0 (category 4).
                        switch (this.pageIndex) {
                            case 0: {
                                this.iconId = 100;
                                break;
                            }
                            case 1: {
                                this.iconId = 101;
                                break;
                            }
                            case 2: {
                                this.iconId = 102;
                                break;
                            }
                            case 3: {
                                this.iconId = 103;
                                break;
                            }
                            case 4: {
                                this.iconId = 105;
                                break;
                            }
                            case 5: {
                                this.iconId = 104;
                                break;
                            }
                        }
                    }
                    Game.setSoftKeys(this.iconId, 71);
                    this.scrollOffset = 0;
                    this.cursorRow = 0;
                    this.amount = 1;
                }
                else if ((Game.keysPressed & 0x4020) != 0) {
                    // An empty list ignores confirm.
                    if (this.tab == 0 && this.listCount > 0) {
                        if (this.shopMode == 0) {
                            price = Game.stockTable.buyPrice(this.itemIndices[this.scrollOffset + this.cursorRow]);
                            held = Game.session.getItemCount(this.itemIndices[this.scrollOffset + this.cursorRow]);
                        }
                        else if (this.shopMode == 1) {
                            price = Game.itemTable.buyPrice(this.itemIndices[this.scrollOffset + this.cursorRow]);
                            held = Game.session.getEquipmentCount(this.itemIndices[this.scrollOffset + this.cursorRow]);
                        }
                        final int gold = Game.session.getGold();
                        // A confirm whose total exceeds the gold opens the notice. For example,
                        // price 150 with amount 1 and 100 gold gives 150 > 100, so state 3 opens.
                        if (price * this.amount > gold) {
                            this.setState(3, 0);
                        }
                        else if (held < 99) {
                            this.confirmIndex = 1;
                            this.setState(2, 0);
                        }
                    }
                    else if (this.tab == 1 && this.listCount > 0) {
                        // Selling skips the gold test; amount is already capped by the held count.
                        this.confirmIndex = 1;
                        this.setState(2, 0);
                    }
                }
                else if ((Game.keysHeld & 0x900) != 0) {
                    // Moves the cursor within the five rows first, then scrolls. With 8 entries,
                    // cursorRow 4 and scrollOffset 0, a move down gives scrollOffset 1; scrolling
                    // stops at 3, where index 7, the last entry, is selected.
                    if (this.cursorRow + 1 < 5 && this.cursorRow + 1 < this.listCount) {
                        ++this.cursorRow;
                    }
                    else if (this.cursorRow + this.scrollOffset + 1 < this.listCount) {
                        ++this.scrollOffset;
                    }
                }
                else if ((Game.keysHeld & 0x404) != 0) {
                    // Mirrors the move down: the cursor rises to row 0 and then the list scrolls
                    // back to offset 0.
                    if (this.cursorRow > 0) {
                        --this.cursorRow;
                    }
                    else if (this.scrollOffset > 0) {
                        --this.scrollOffset;
                    }
                }
                else if ((Game.keysHeld & 0x2040) != 0) {
                    if (this.tab == 0) {
                        if (this.shopMode == 0) {
                            price = Game.stockTable.buyPrice(this.itemIndices[this.scrollOffset + this.cursorRow]);
                            held = Game.session.getItemCount(this.itemIndices[this.scrollOffset + this.cursorRow]);
                        }
                        else if (this.shopMode == 1) {
                            price = Game.itemTable.buyPrice(this.itemIndices[this.scrollOffset + this.cursorRow]);
                            held = Game.session.getEquipmentCount(this.itemIndices[this.scrollOffset + this.cursorRow]);
                        }
                        final int gold = Game.session.getGold();
                        // Raises amount only while the total fits the gold and holdings stay at
                        // most 99. With price 30, 100 gold and 95 held, amount rises from 1 to 3;
                        // at 4 the total of 120 exceeds the gold.
                        if ((this.amount + 1) * price <= gold && this.amount + 1 + held <= 99) {
                            ++this.amount;
                        }
                    }
                    else if (this.tab == 1) {
                        // The held count comes from item counts for stock rows and from equipment
                        // counts for item rows, so one can never sell more than is held.
                        if (this.scrollOffset + this.cursorRow < this.ownedCount) {
                            held = Game.session.getItemCount(this.itemIndices[this.scrollOffset + this.cursorRow]);
                        }
                        else if (this.scrollOffset + this.cursorRow < this.listCount) {
                            held = Game.session.getEquipmentCount(this.itemIndices[this.scrollOffset + this.cursorRow]);
                        }
                        if (this.amount + 1 <= held) {
                            ++this.amount;
                        }
                    }
                }
                else if ((Game.keysHeld & 0x1010) != 0 && this.amount > 1) {
                    --this.amount;
                }
                // Moving the selection resets the quantity
                if (save == this.scrollOffset && cursorRow == this.cursorRow) {
                    break;
                }
                this.amount = 1;
                break;
            }
            case 2: {
                // Any touch puts the choice back on the option that returns without trading.
                if (Game.touches > 0) {
                    this.confirmIndex = 1;
                }
                // Back returns to the list and keeps the selection and quantity.
                if ((Game.keysPressed & 0x8000) != 0) {
                    this.setState(1, 0);
                    break;
                }
                if ((Game.keysPressed & 0x4020) != 0) {
                    if (this.confirmIndex == 0) {
                        if (this.tab == 0) {
                            final int itemId = this.itemIndices[this.scrollOffset + this.cursorRow];
                            int cost = 0;
                            if (this.shopMode == 0) {
                                // The cost uses the same price and amount that passed the gold
                                // test in state 1, and amount cannot change in state 2.
                                cost = Game.stockTable.buyPrice(itemId) * this.amount;
                                Game.session.addItem(itemId, this.amount);
                            }
                            else if (this.shopMode == 1) {
                                cost = Game.itemTable.buyPrice(itemId) * this.amount;
                                Game.session.addEquipment(itemId, this.amount);
                            }
                            Game.session.spendGold(cost);
                            this.amount = 1;
                            this.setState(1, 0);
                            break;
                        }
                        else if (this.tab == 1) {
                            final int itemId = this.itemIndices[this.scrollOffset + this.cursorRow];
                            int income = 0;
                            // ownedCount decides whether the selected row is a stock id or an item
                            // id, and so which table prices it and which count is reduced.
                            if (this.scrollOffset + this.cursorRow < this.ownedCount) {
                                income = Game.stockTable.sellPrice(itemId) * this.amount;
                                Game.session.removeItem(itemId, this.amount);
                                // The remaining count is kept in save to learn whether the entry
                                // will leave the rebuilt list.
                                save = Game.session.getItemCount(itemId);
                            }
                            else if (this.scrollOffset + this.cursorRow < this.listCount) {
                                income = Game.itemTable.sellPrice(itemId) * this.amount;
                                Game.session.removeEquipment(itemId, this.amount);
                                save = Game.session.getEquipmentCount(itemId);
                            }
                            Game.session.addGold(income);
                            // Rebuilding after gold is added drops an entry whose count reached
                            // zero, so the selection is pulled back afterwards.
                            this.buildFilteredList();
                            // Only an emptied entry moves the selection. With 3 entries,
                            // scrollOffset 0 and cursorRow 2, selling the last one leaves 2
                            // entries, and cursorRow drops to 1. With 6 entries, scrollOffset 1
                            // and cursorRow 4, the list scrolls to offset 0 and the cursor stays
                            // on index 4, the new last entry. If the list becomes empty, both
                            // values stay at 0.
                            if (save == 0) {
                                if (this.listCount - this.scrollOffset < 7 && this.scrollOffset > 0) {
                                    --this.scrollOffset;
                                }
                                if (this.scrollOffset + this.cursorRow >= this.listCount) {
                                    if (this.cursorRow > 0) {
                                        --this.cursorRow;
                                    }
                                    else if (this.scrollOffset > 0) {
                                        --this.scrollOffset;
                                    }
                                }
                            }
                            this.amount = 1;
                            this.setState(1, 0);
                            break;
                        }
                        break;
                    }
                    else {
                        this.setState(1, 0);
                        break;
                    }
                }
                else {
                    // Moves between the two options without wrapping: the 0x900 bit moves toward 1
                    // and the 0x404 bit toward 0.
                    if ((Game.keysPressed & 0x900) != 0) {
                        if (this.confirmIndex < 1) {
                            ++this.confirmIndex;
                            break;
                        }
                        break;
                    }
                    else {
                        if ((Game.keysPressed & 0x404) != 0 && this.confirmIndex > 0) {
                            --this.confirmIndex;
                            break;
                        }
                        break;
                    }
                }
            }
            case 3: {
                // The notice closes on back or on bit 0x20 alone; bit 0x4000 of the confirm mask
                // does nothing here.
                if ((Game.keysPressed & 0x8000) != 0) {
                    this.setState(1, 0);
                    break;
                }
                if ((Game.keysPressed & 0x20) != 0) {
                    this.setState(1, 0);
                    break;
                }
                break;
            }
        }
        // Flag 32768 hides the cursor: cleared in states 0 and 2, set in the list, where the row
        // highlight image marks the selection. State 3 leaves the sprite as it was.
        if (this.state == 0) {
            this.cursorSprite.clearFlags(32768);
            this.cursorSprite.setPosition(60, 88 + 10 * this.menuIndex);
        }
        else if (this.state == 1) {
            this.cursorSprite.setFlags(32768);
        }
        else if (this.state == 2) {
            // paint sets its own position for state 2 just before drawing, beside the highlighted
            // option.
            this.cursorSprite.clearFlags(32768);
            this.cursorSprite.setPosition(64, 119 + 10 * this.confirmIndex);
        }
        // Every sprite advances each frame, even those that paint does not draw in the current
        // state.
        this.cursorSprite.update();
        this.panelSprite.update();
        for (int i = 0; i < this.arrowSprites.length; ++i) {
            this.arrowSprites[i].update();
        }
        for (int k = 0; k < this.sideArrows.length; ++k) {
            this.sideArrows[k].update();
        }
        for (int l = 0; l < this.listArrows.length; ++l) {
            this.listArrows[l].update();
        }
    }
    
    /**
     * Picks the icon frame for an item row. Category 4 gives 84 plus the first index from 0 to 4
     * that hasSlot accepts, or 84 if none does. Any other category gives 42 plus
     * typeOffsets[category]; category 0 gives 44 and category 5 gives 48. The category must lie
     * from 0 to 5 to index typeOffsets.
     */
    private static int getIconIndex(final int itemId) {
        final int category;
        if ((category = Game.itemTable.category(itemId)) == 4) {
            int icon = 84;
            for (int i = 0; i < 5; ++i) {
                if (Game.itemTable.hasSlot(itemId, i)) {
                    icon = i + 84;
                    break;
                }
            }
            return icon;
        }
        return 42 + ShopMenu.typeOffsets[category];
    }
    
    /**
     * Draws the confirmation dialog over the list in three text lines, each built in textBuffer
     * from index 0 and drawn before the next overwrites it. The lines are the name with the
     * quantity and the action text, the player's gold, and the total price. Item or stock tables
     * are chosen the same way as in update, by tab, shopMode and ownedCount.
     */
    private void drawItemDetails() {
        char[] name = null;
        final int itemId = this.itemIndices[this.scrollOffset + this.cursorRow];
        this.font.drawFrame(67, 0, 0, 0);
        // The highlight sits behind the option at 98 plus 10 times confirmIndex, matching texts 49
        // and 50 drawn at y 98 and 108.
        this.font.drawFrame(57, 88 - this.font.frameWidth(57) / 2, 98 + 10 * this.confirmIndex, 0);
        if (this.tab == 0) {
            if (this.shopMode == 0) {
                name = Game.stockTable.nameOf(itemId);
            }
            else if (this.shopMode == 1) {
                name = Game.itemTable.nameOf(itemId);
            }
        }
        else if (this.tab == 1) {
            if (this.scrollOffset + this.cursorRow < this.ownedCount) {
                name = Game.stockTable.nameOf(itemId);
            }
            else if (this.scrollOffset + this.cursorRow < this.listCount) {
                name = Game.itemTable.nameOf(itemId);
            }
        }
        // The name plus the appended texts and the two-digit quantity must fit in the 100 chars of
        // textBuffer.
        System.arraycopy(name, 0, this.textBuffer, 0, name.length);
        int length = name.length;
        length += Game.font.appendText(198, this.textBuffer, length);
        length += Util.appendNumber(this.amount, 2, this.textBuffer, length);
        // Holds the action label first and the total price afterwards
        int value = (this.tab == 0) ? 199 : 200;
        length += Game.font.appendText(value, this.textBuffer, length);
        Game.font.drawCharsMarked(this.textBuffer, 0, length, 88, 68, 0, 1, 166, 2);
        int goldLength = 0;
        // Gold is written as text 191, 43 and 40 followed by a seven-digit number, the same
        // pattern that the price line below uses.
        goldLength += Game.font.appendText(191, this.textBuffer, goldLength);
        goldLength += Game.font.appendText(43, this.textBuffer, goldLength);
        goldLength += Game.font.appendText(40, this.textBuffer, goldLength);
        goldLength += Util.appendNumber(Game.session.getGold(), 7, this.textBuffer, goldLength);
        Game.font.drawChars(this.textBuffer, 0, goldLength, 88, 78, 0, 1);
        int priceLength = 0;
        if (this.tab == 0) {
            priceLength = Game.font.appendText(193, this.textBuffer, 0);
        }
        else if (this.tab == 1) {
            priceLength = Game.font.appendText(195, this.textBuffer, 0);
        }
        // Text 43 is appended before the price is computed; the label stays 193 for buying and 195
        // for selling.
        priceLength += Game.font.appendText(43, this.textBuffer, priceLength);
        if (this.tab == 0) {
            if (this.shopMode == 0) {
                value = Game.stockTable.buyPrice(itemId) * this.amount;
            }
            else if (this.shopMode == 1) {
                value = Game.itemTable.buyPrice(itemId) * this.amount;
            }
        }
        else if (this.tab == 1) {
            if (this.scrollOffset + this.cursorRow < this.ownedCount) {
                value = Game.stockTable.sellPrice(itemId) * this.amount;
            }
            else if (this.scrollOffset + this.cursorRow < this.listCount) {
                value = Game.itemTable.sellPrice(itemId) * this.amount;
            }
        }
        priceLength += Game.font.appendText(40, this.textBuffer, priceLength);
        priceLength += Util.appendNumber(value, 7, this.textBuffer, priceLength);
        Game.font.drawChars(this.textBuffer, 0, priceLength, 88, 88, 0, 1);
        Game.font.drawText(49, 88, 98, 0, 1);
        Game.font.drawText(50, 88, 108, 0, 1);
    }
    
    /**
     * Draws the top menu in state 0; in every other state it draws the list layout for the tab and
     * shopMode, then the per-member stat panel, then the confirmation dialog or notice on top, and
     * finally the cursor sprite unless the notice is open. Drawing order gives the stacking, so
     * the dialog must come after the list.
     */
    @Override
    public final void paint() {
        switch (this.state) {
            case 0: {
                this.font.drawFrame(67, 0, 0, 0);
                // The highlight tracks menuIndex behind texts 185 and 186 at y 80 and 90.
                this.font.drawFrame(57, 88 - this.font.frameWidth(57) / 2, 80 + 10 * this.menuIndex, 0);
                for (int i = 0; i < 2; ++i) {
                    Game.font.drawText(i + 185, 88, 80 + i * 10, 0, 1);
                }
                break;
            }
            default: {
                int price = 0;
                // The price and gold lines are only drawn for a known tab and shop mode
                drawPrices: {
                    switch (this.tab) {
                        case 0: {
                            if (this.shopMode == 0) {
                                // Each layout shifts drawing down 18 pixels, and the shift is
                                // undone after the shared price and gold lines. The break out of
                                // drawPrices skips both, so the translation stays balanced.
                                Game.graphics.translate(0, 18);
                                Game.graphics.setColor(0);
                                Game.graphics.fillRect(0, 0, 180, 198);
                                this.font.drawFrame(69, 0, 0, 0);
                                final int itemId = this.itemIndices[this.scrollOffset + this.cursorRow];
                                // The clamp keeps the highlight within the five drawn rows.
                                this.font.drawFrame(170, 12, 24 + ((this.cursorRow >= 5) ? 4 : this.cursorRow) * 10, 0);
                                for (int i = 0; i < 5; ++i) {
                                    final int index = this.scrollOffset + i;
                                    if (index >= this.listCount) {
                                        break;
                                    }
                                    final char[] nameOf = Game.stockTable.nameOf(this.itemIndices[index]);
                                    final int y = 24 + i * 10;
                                    this.font.drawFrame(41, 2, y, 0);
                                    final int shopCount = Game.session.getItemCount(this.itemIndices[index]);
                                    // Style 4 marks an entry already held at the cap of 99 that
                                    // the quantity checks enforce.
                                    final int style = (shopCount == 99) ? 4 : 0;
                                    if (i == this.cursorRow) {
                                        Game.font.drawCharsMarked(nameOf, 0, nameOf.length, 15, y, style, 0, 58, 0);
                                    }
                                    else {
                                        Game.font.drawCharsClipped(nameOf, 0, nameOf.length, 15, y, style, 0, 58);
                                    }
                                }
                                final char[] longNameOf = Game.stockTable.longNameOf(itemId);
                                Game.font.drawChars(longNameOf, 0, longNameOf.length, 10, 88, 1, 0);
                                // The arrows follow the selected index, not the scroll position:
                                // with a single entry both are hidden, and in a longer list both
                                // show whenever an inner entry is selected.
                                if (this.cursorRow + this.scrollOffset != 0) {
                                    this.listArrows[0].paintOffset(Game.graphics, -40, -20);
                                }
                                if (this.cursorRow + this.scrollOffset != this.listCount - 1) {
                                    this.listArrows[1].paintOffset(Game.graphics, -40, -76);
                                }
                                Game.font.drawText(189, 80, 16, 3, 0);
                                Game.font.drawText(43, 80 + Game.font.textWidth(189) + 4, 16, 3, 0);
                                final int shopCount = Game.session.getItemCount(itemId);
                                Util.drawValue(shopCount, 148, 16, 2, 0, false);
                                this.sideArrows[0].paintOffset(Game.graphics, -140, -33);
                                this.sideArrows[1].paintOffset(Game.graphics, -160, -33);
                                Game.font.drawText(192, 80, 28, 3, 0);
                                Game.font.drawText(43, 80 + Game.font.textWidth(192) + 4, 28, 3, 0);
                                Util.drawValue(this.amount, 148, 28, 2, 0, false);
                                Game.font.drawText(193, 80, 64, 3, 0);
                                Game.font.drawText(43, 80 + Game.font.textWidth(193) + 4, 64, 3, 0);
                                // The total shown is the buy price times the pending quantity; it
                                // is drawn by the shared lines below.
                                price = Game.stockTable.buyPrice(itemId) * this.amount;
                                break;
                            }
                            if (this.shopMode == 1) {
                                Game.graphics.translate(0, 18);
                                Game.graphics.setColor(0);
                                Game.graphics.fillRect(0, 0, 180, 198);
                                this.font.drawFrame(101, 0, 0, 0);
                                final int itemId = this.itemIndices[this.scrollOffset + this.cursorRow];
                                // The title is text 100 plus the page's category, the same id that
                                // the previous page put on the soft key.
                                Game.font.drawText(100 + this.categoryTypes[this.pageIndex], 88, 12, 4, 1);
                                this.font.drawFrame(170, 12, 32 + this.cursorRow * 10, 0);
                                for (int j = 0; j < 5; ++j) {
                                    final int index = this.scrollOffset + j;
                                    if (index >= this.listCount) {
                                        break;
                                    }
                                    final char[] nameOf = Game.itemTable.nameOf(this.itemIndices[index]);
                                    final int y = 32 + j * 10;
                                    // Equipment rows get per-item icons from getIconIndex, while
                                    // the stock list uses frame 41 for every row.
                                    final int iconIndex = getIconIndex(this.itemIndices[index]);
                                    this.font.drawFrame(iconIndex, 2, y, 0);
                                    final int bagCount = Game.session.getEquipmentCount(this.itemIndices[index]);
                                    final int style = (bagCount == 99) ? 4 : 0;
                                    if (j == this.cursorRow) {
                                        Game.font.drawCharsMarked(nameOf, 0, nameOf.length, 16, y, style, 0, 58, 0);
                                    }
                                    else {
                                        Game.font.drawCharsClipped(nameOf, 0, nameOf.length, 16, y, style, 0, 58);
                                    }
                                }
                                // The description is written into textBuffer and drawn at once,
                                // before the stat panel reuses the buffer.
                                final int length = Game.itemTable.writeDescription(itemId, this.textBuffer);
                                Game.font.drawCharsMarked(this.textBuffer, 0, length, 10, 88, 1, 0, 95, 1);
                                if (this.cursorRow + this.scrollOffset != 0) {
                                    this.listArrows[0].paintOffset(Game.graphics, -40, -28);
                                }
                                if (this.cursorRow + this.scrollOffset != this.listCount - 1) {
                                    this.listArrows[1].paintOffset(Game.graphics, -40, -84);
                                }
                                Game.font.drawText(189, 80, 30, 3, 0);
                                Game.font.drawText(43, 80 + Game.font.textWidth(189) + 4, 30, 3, 0);
                                final int bagCount = Game.session.getEquipmentCount(itemId);
                                Util.drawValue(bagCount, 148, 30, 2, 0, false);
                                this.sideArrows[0].paintOffset(Game.graphics, -140, -47);
                                this.sideArrows[1].paintOffset(Game.graphics, -160, -47);
                                Game.font.drawText(192, 80, 42, 3, 0);
                                Game.font.drawText(43, 80 + Game.font.textWidth(192) + 4, 42, 3, 0);
                                Util.drawValue(this.amount, 148, 42, 2, 0, false);
                                Game.font.drawText(193, 80, 64, 3, 0);
                                Game.font.drawText(43, 80 + Game.font.textWidth(193) + 4, 64, 3, 0);
                                price = Game.itemTable.buyPrice(itemId) * this.amount;
                                break;
                            }
                            break drawPrices;
                        }
                        case 1: {
                            Game.graphics.translate(0, 18);
                            Game.graphics.setColor(0);
                            Game.graphics.fillRect(0, 0, 180, 198);
                            this.font.drawFrame(101, 0, 0, 0);
                            price = 0;
                            char[] name = null;
                            final int itemId = this.itemIndices[this.scrollOffset + this.cursorRow];
                            // The title follows the page, while the soft key already names the
                            // next one.
                            Game.font.drawText(this.iconIds[this.pageIndex], 88, 12, 4, 1);
                            // An empty page shows text 44 in place of rows and arrows.
                            if (this.listCount == 0) {
                                Game.font.drawText(44, 16, 30, 0, 0);
                            }
                            else {
                                this.font.drawFrame(170, 12, 30 + this.cursorRow * 10, 0);
                                for (int k = 0; k < 5; ++k) {
                                    final int index = this.scrollOffset + k;
                                    if (index >= this.listCount) {
                                        break;
                                    }
                                    final int y = 30 + k * 10;
                                    // Stock rows use frame 42, and item rows use their category
                                    // icon.
                                    if (index < this.ownedCount) {
                                        name = Game.stockTable.nameOf(this.itemIndices[index]);
                                        this.font.drawFrame(42, 2, y, 0);
                                    }
                                    else if (index < this.listCount) {
                                        name = Game.itemTable.nameOf(this.itemIndices[index]);
                                        final int iconIndex = getIconIndex(this.itemIndices[index]);
                                        this.font.drawFrame(iconIndex, 2, y, 0);
                                    }
                                    if (k == this.cursorRow) {
                                        Game.font.drawCharsMarked(name, 0, name.length, 16, y, 0, 0, 58, 0);
                                    }
                                    else {
                                        Game.font.drawCharsClipped(name, 0, name.length, 16, y, 0, 0, 58);
                                    }
                                }
                                if (this.cursorRow + this.scrollOffset != 0) {
                                    this.listArrows[0].paintOffset(Game.graphics, -40, -28);
                                }
                                if (this.cursorRow + this.scrollOffset != this.listCount - 1) {
                                    this.listArrows[1].paintOffset(Game.graphics, -40, -84);
                                }
                            }
                            // Stock rows show their long name, and item rows show their
                            // description a little lower and further left.
                            if (this.cursorRow + this.scrollOffset < this.ownedCount) {
                                final char[] longNameOf = Game.stockTable.longNameOf(itemId);
                                Game.font.drawCharsMarked(longNameOf, 0, longNameOf.length, 10, 88, 1, 0, 95, 1);
                            }
                            else if (this.cursorRow + this.scrollOffset < this.listCount) {
                                final int length = Game.itemTable.writeDescription(itemId, this.textBuffer);
                                Game.font.drawCharsMarked(this.textBuffer, 0, length, 2, 92, 1, 0, 95, 1);
                            }
                            Game.font.drawText(189, 80, 30, 3, 0);
                            Game.font.drawText(43, 80 + Game.font.textWidth(189) + 4, 30, 3, 0);
                            int count = 0;
                            if (this.cursorRow + this.scrollOffset < this.ownedCount) {
                                count = Game.session.getItemCount(itemId);
                            }
                            else if (this.cursorRow + this.scrollOffset < this.listCount) {
                                count = Game.session.getEquipmentCount(itemId);
                            }
                            Util.drawValue(count, 148, 30, 2, 0, false);
                            this.sideArrows[0].paintOffset(Game.graphics, -140, -47);
                            this.sideArrows[1].paintOffset(Game.graphics, -160, -47);
                            Game.font.drawText(194, 80, 42, 3, 0);
                            Game.font.drawText(43, 80 + Game.font.textWidth(194) + 4, 42, 3, 0);
                            Util.drawValue(this.amount, 148, 42, 2, 0, false);
                            Game.font.drawText(195, 80, 64, 3, 0);
                            Game.font.drawText(43, 80 + Game.font.textWidth(195) + 4, 64, 3, 0);
                            // The sale total uses the sell price of the table the row belongs to,
                            // times the quantity.
                            if (this.cursorRow + this.scrollOffset < this.ownedCount) {
                                price = Game.stockTable.sellPrice(itemId) * this.amount;
                                break;
                            }
                            if (this.cursorRow + this.scrollOffset < this.listCount) {
                                price = Game.itemTable.sellPrice(itemId) * this.amount;
                                break;
                            }
                            break;
                        }
                        default: {
                            break drawPrices;
                        }
                    }
                    // The price and gold lines are shared by all three layouts; each number takes
                    // seven digits and is followed by text 40.
                    Util.drawValue(price, 120, 64, 7, 0, false);
                    Game.font.drawText(40, 160, 64, 0, 0);
                    Game.font.drawText(191, 80, 76, 3, 0);
                    Game.font.drawText(43, 80 + Game.font.textWidth(191) + 4, 76, 3, 0);
                    Util.drawValue(Game.session.getGold(), 120, 76, 7, 0, false);
                    Game.font.drawText(40, 160, 76, 0, 0);
                    Game.graphics.translate(0, -18);
                }
                Game.graphics.translate(0, 18);
                boolean showComparison = false;
                // Comparison applies to the shopMode 1 buy list and to sell rows that hold item
                // ids; stock rows and the shopMode 0 list draw slot cards instead.
                if ((this.shopMode == 1 && this.tab == 0) || (this.tab == 1 && this.ownedCount <= this.scrollOffset + this.cursorRow && this.scrollOffset + this.cursorRow < this.listCount)) {
                    showComparison = true;
                }
                if (showComparison) {
                    this.font.drawFrame(7, 0, 0, 0);
                }
                // One row per member counted at construction, 12 pixels apart.
                for (int member = 0; member < this.statCount; ++member) {
                    if (showComparison) {
                        this.font.drawFrame(7, 0, 0 + member * 12, 0);
                        final int itemId = this.itemIndices[this.scrollOffset + this.cursorRow];
                        // The member index is passed to the same hasSlot test that getIconIndex
                        // scans; members it rejects get no arrow or numbers, only their name.
                        final boolean hasSlot = Game.itemTable.hasSlot(itemId, member);
                        if (hasSlot) {
                            // current: stat with the present equipment, updated: stat with this item in its slot
                            int current;
                            int updated;
                            final int category;
                            // The category doubles as the equipment slot the item would replace.
                            // Category 4 uses attack, attack bonuses and the bonus of slot type
                            // 0; the others use magic, magic bonuses and the bonus of slot type 2.
                            // Example: attack 10, 5 from other slots and 3 from the equipped item
                            // give current 18; an item adding 6 with no bonus gives updated 21 and
                            // the up arrow.
                            if ((category = Game.itemTable.category(itemId)) == 4) {
                                current = Game.session.getUnitAttack(member);
                                for (int slot = 0; slot < 6; ++slot) {
                                    if (slot != category) {
                                        final int equipped = Game.session.getEquipped(member, slot);
                                        // 255 is skipped as no item in that slot.
                                        if (equipped != 255) {
                                            current += Game.itemTable.getAttackBonus(equipped);
                                            if (Game.itemTable.slotType(equipped) == 0) {
                                                current += Game.itemTable.bonus(equipped);
                                            }
                                        }
                                    }
                                }
                                final int base = current;
                                final int equipped = Game.session.getEquipped(member, category);
                                if (equipped != 255) {
                                    current += Game.itemTable.getAttackBonus(equipped);
                                    if (Game.itemTable.slotType(equipped) == 0) {
                                        current += Game.itemTable.bonus(equipped);
                                    }
                                }
                                updated = base + Game.itemTable.getAttackBonus(itemId);
                                if (Game.itemTable.slotType(itemId) == 0) {
                                    updated += Game.itemTable.bonus(itemId);
                                }
                            }
                            else {
                                current = Game.session.getUnitMagic(member);
                                for (int slot = 0; slot < 6; ++slot) {
                                    if (slot != category) {
                                        final int equipped = Game.session.getEquipped(member, slot);
                                        if (equipped != 255) {
                                            current += Game.itemTable.getMagicBonus(equipped);
                                            if (Game.itemTable.slotType(equipped) == 2) {
                                                current += Game.itemTable.bonus(equipped);
                                            }
                                        }
                                    }
                                }
                                final int base = current;
                                final int equipped = Game.session.getEquipped(member, category);
                                if (equipped != 255) {
                                    current += Game.itemTable.getMagicBonus(equipped);
                                    if (Game.itemTable.slotType(equipped) == 2) {
                                        current += Game.itemTable.bonus(equipped);
                                    }
                                }
                                updated = base + Game.itemTable.getMagicBonus(itemId);
                                if (Game.itemTable.slotType(itemId) == 2) {
                                    updated += Game.itemTable.bonus(itemId);
                                }
                            }
                            // The arrow compares the member's total with and without the item:
                            // higher paints arrowSprites[0], lower paints arrowSprites[1].
                            if (updated > current) {
                                this.arrowSprites[0].paintOffset(Game.graphics, -64, -108 - member * 12);
                            }
                            else if (updated < current) {
                                this.arrowSprites[1].paintOffset(Game.graphics, -64, -108 - member * 12);
                            }
                            // Text 96 labels the attack figure used for category 4, and text 98
                            // the magic figure used for the others.
                            int labelId;
                            int labelWidth;
                            if (category == 4) {
                                labelId = 96;
                                labelWidth = Game.font.textWidth(96);
                            }
                            else {
                                labelId = 98;
                                labelWidth = Game.font.textWidth(98);
                            }
                            Game.font.drawText(labelId, 88, 105 + member * 12, 3, 0);
                            Game.font.drawText(43, labelWidth + 88, 105 + member * 12, 3, 0);
                            final int textX = labelWidth + 6;
                            int length = 0;
                            // Each number is capped at 999 and written in three digits, so a total
                            // of 1200 shows as 999.
                            length += Util.appendNumber(Math.min(current, 999), 3, this.textBuffer, length);
                            length += Game.font.appendText(46, this.textBuffer, length);
                            length += Util.appendNumber(Math.min(updated, 999), 3, this.textBuffer, length);
                            Game.font.drawChars(this.textBuffer, 0, length, textX + 88, 105 + member * 12, 0, 0);
                        }
                        Game.font.drawText(member + 0, 5, 87 + member * 12 + 18, 0, 0);
                    }
                    else {
                        // Without comparison each member row shows frame 4 and the slot card.
                        this.font.drawFrame(4, 0, 98 + member * 12, 0);
                        GameScreen.drawSlotCard(member, 59, 87 + member * 12, showComparison);
                    }
                }
                Game.graphics.translate(0, -18);
                // Overlays come last so they cover the list and stat panel; state 3 only occurs on
                // the buy tab, which is the only place that sets it.
                switch (this.tab) {
                    case 0: {
                        if (this.state == 2) {
                            this.drawItemDetails();
                            break;
                        }
                        if (this.state == 3) {
                            this.font.drawFrame(67, 0, 0, 0);
                            if (this.tab == 0) {
                                Game.font.drawText(202, 88, 82, 0, 1);
                            }
                            this.panelSprite.paintOffset(Game.graphics, -160, -108);
                            break;
                        }
                        break;
                    }
                    case 1: {
                        if (this.state == 2) {
                            this.drawItemDetails();
                            break;
                        }
                        break;
                    }
                }
                break;
            }
        }
        // In state 1 the sprite is still drawn, but the flag set in update hides it.
        if (this.state != 3) {
            if (this.state == 2) {
                // Centres the cursor on the highlight frame 57 that drawItemDetails draws at the
                // same y.
                this.cursorSprite.setPosition(88 - this.font.frameWidth(57) / 2 + 10, 98 + 10 * this.confirmIndex + 5);
            }
            this.cursorSprite.draw(Game.graphics);
        }
    }
    
    @Override
    public final void onHide() {
    }
    
    /**
     * Touch coordinates are ignored; the screen reacts to touch only through Game.touches in
     * update's state 2.
     */
    @Override
    public final void onTouch(final int x, final int y) {
    }
    
    /**
     * Sets the state, sets the soft-key labels for it (Game.setSoftKeys) and pushes the current
     * navigator entry onto the history. Every call pushes, including a return to a state
     * already visited.
     */
    private void setState(final int state, final int option) {
        // The state is stored before the soft keys are chosen, since the list branch reads tab and
        // pageIndex along with it.
        this.state = state;
        switch (this.state) {
            case 0: {
                Game.setSoftKeys(70, 71);
                break;
            }
            case 1: {
                // Entering the list labels the left soft key with the page's icon id for lists that
                // have pages, as a page switch would; other lists and states label it 70.
                if ((this.shopMode == 1 && this.tab == 0) || this.tab == 1) {
                    if (this.tab == 1) {
                        // Same next-page label as a page switch: page 0 shows iconIds[1], and page
                        // 2 wraps to iconIds[0].
                        this.iconId = this.iconIds[(this.pageIndex + 1 >= this.iconIds.length) ? 0 : (this.pageIndex + 1)];
                    }
                    else {
                        switch (this.pageIndex) {
                            case 0:
                            case 1:
                            case 2:
                            case 3: {
                                // Pages 0 to 3 map to 100 to 103, and pages 4 and 5 to 105 and
                                // 104, each the title of the following buy page.
                                this.iconId = 100 + this.pageIndex;
                                break;
                            }
                            case 4: {
                                this.iconId = 105;
                                break;
                            }
                            case 5: {
                                this.iconId = 104;
                                break;
                            }
                        }
                    }
                    Game.setSoftKeys(this.iconId, 71);
                    break;
                }
                Game.setSoftKeys(70, 71);
                break;
            }
            case 2: {
                Game.setSoftKeys(70, 71);
                break;
            }
            default: {
                Game.setSoftKeys(70, 71);
                break;
            }
        }
        // Returning from the confirmation or the notice to the list also adds an entry.
        Navigator.history.push(Navigator.current);
    }
}
