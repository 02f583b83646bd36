/**
 * An item table: 0 the consumables (/ITM0), 1 the equipment (/ITM1). After a 16-bit count each
 * row has: 16-bit name and description text ids; category (equipment field 0-5, or kind flags 4
 * and 64 for consumables); kind (2 HP, 3 MP, 5 stat boost, other not usable); target; boosted
 * stat (28-35); 16-bit lowest and highest amount, buy and sell price; member mask; availability
 * (0 and 1 not sold); required level; bonus stat (-1 none); 16-bit attack, magic, accuracy and
 * bonus amount. Ids are taken modulo the table length.
 */
public final class ItemTable {
    /** One row of the table. */
    public static final class Entry {
        public int name;
        public int description;
        public int category;
        public byte kind;
        public byte target;
        public byte stat;
        public short minValue;
        public short maxValue;
        public int buyPrice;
        public int sellPrice;
        public int members;
        public byte availability;
        public byte requiredLevel;
        public int bonusStat;
        public short attack;
        public short magic;
        public short accuracy;
        public short bonus;
    }

    public Entry[] entries;

    ItemTable(int n) {
        byte[] data = Util.loadResource(n == 0 ? "/ITM0" : "/ITM1");
        int[] cursor = {2};
        this.entries = new Entry[Util.readUShort(data, 0)];
        for (int i = 0; i < this.entries.length; ++i) {
            Entry e = new Entry();
            e.name = Util.readShort(data, cursor) & 65535;
            e.description = Util.readShort(data, cursor) & 65535;
            e.category = Util.readByte(data, cursor) & 255;
            e.kind = Util.readByte(data, cursor);
            e.target = Util.readByte(data, cursor);
            e.stat = Util.readByte(data, cursor);
            e.minValue = Util.readShort(data, cursor);
            e.maxValue = Util.readShort(data, cursor);
            e.buyPrice = Util.readShort(data, cursor) & 65535;
            e.sellPrice = Util.readShort(data, cursor) & 65535;
            e.members = Util.readByte(data, cursor) & 255;
            e.availability = Util.readByte(data, cursor);
            e.requiredLevel = Util.readByte(data, cursor);
            e.bonusStat = Util.readByte(data, cursor);
            e.attack = Util.readShort(data, cursor);
            e.magic = Util.readShort(data, cursor);
            e.accuracy = Util.readShort(data, cursor);
            e.bonus = Util.readShort(data, cursor);
            this.entries[i] = e;
        }
    }

    private Entry entry(int id) {
        return this.entries[id % this.entries.length];
    }

    public final char[] nameOf(int id) {
        return TextRenderer.chars(this.entry(id).name);
    }

    /** The description. */
    public final char[] longNameOf(int id) {
        return TextRenderer.chars(this.entry(id).description);
    }

    /** Copies the description into out; returns its length. */
    public final int writeDescription(int id, char[] out) {
        return Game.font.appendText(this.entry(id).description, out, 0);
    }

    public final int buyPrice(int id) {
        return this.entry(id).buyPrice;
    }

    public final int sellPrice(int id) {
        return this.entry(id).sellPrice;
    }

    /** The equipment field that the item is worn in. */
    public final int category(int id) {
        return this.entry(id).category;
    }

    public final boolean hasCategory(int id, int flag) {
        return (this.entry(id).category & flag) != 0;
    }

    /** True when the member may wear the item. */
    public final boolean hasSlot(int id, int member) {
        return (this.entry(id).members & (1 << member)) != 0;
    }

    /** The stat column 0-5 that the bonus adds to, or -1. */
    public final int slotType(int id) {
        return this.entry(id).bonusStat;
    }

    public final int bonus(int id) {
        return this.entry(id).bonus;
    }

    public final int getAttackBonus(int id) {
        return this.entry(id).attack;
    }

    public final int getMagicBonus(int id) {
        return this.entry(id).magic;
    }

    public final int getAccuracyBonus(int id) {
        return this.entry(id).accuracy;
    }

    public final boolean isUsable(int id) {
        int kind = this.entry(id).kind;
        return kind == 2 || kind == 3 || kind == 5;
    }

    /** 0 one member's HP, 1 the party's HP, 2 one member's MP, 3 the party's MP. */
    public final int getTargetType(int id) {
        return this.entry(id).target;
    }
}
