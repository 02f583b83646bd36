/**
 * Number text and the quests of levels 100-107. The quest table /QST has a row of eight bytes
 * per level: 16-bit name, text and rank text ids, then the lowest and highest party level.
 */
public final class Formatter {
    /** Rank text ids 205-208 start at these standings. */
    private static final int[] RANK_FROM = {0, 100, 300, 1000};

    private byte[] table = Util.loadResource("/QST");

    /** The decimal digits of a value; null for a negative one. */
    public final char[] formatNumber(int value) {
        if (value < 0) {
            return null;
        }
        char[] digits = new char[10];
        char[] text = new char[Util.appendNumber(value, 10, digits, 0)];
        System.arraycopy(digits, 0, text, 0, text.length);
        return text;
    }

    private int field(int level, int offset) {
        return Util.readUShort(this.table, 8 * (level - 100) + offset);
    }

    public final char[] getQuestName(int level) {
        return TextRenderer.chars(this.field(level, 0));
    }

    public final char[] getQuestText(int level) {
        return TextRenderer.chars(this.field(level, 2));
    }

    /** The text id of the quest's rank. */
    public final int getRewardLabel(int level) {
        return this.field(level, 4);
    }

    public final int getMinLevel(int level) {
        return this.table[8 * (level - 100) + 6];
    }

    /** The highest party level of the quest; 0 when it has none. */
    public final int getMaxLevel(int level) {
        return this.table[8 * (level - 100) + 7];
    }

    /** Area names are text ids 230 on, one per map id. */
    public static int getAreaNameId(int mapId) {
        return 230 + mapId;
    }

    /** The rank text id for a standing. */
    public static int textFor(int value) {
        int rank = 0;
        while (rank + 1 < RANK_FROM.length && value >= RANK_FROM[rank + 1]) {
            ++rank;
        }
        return 205 + rank;
    }
}
