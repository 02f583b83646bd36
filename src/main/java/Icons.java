/**
 * The skills. The table /SKL has a row of eight bytes per skill id 0-44: member, level at which
 * it is learned, element, cost, then 16-bit name and description text ids.
 */
public final class Icons {
    /** Frame offsets from 36 of the element icons 0-4; element 5 has none. */
    public static final int[] elementFrames = {13, 14, 15, 16, 17};

    private byte[] table = Util.loadResource("/SKL");

    /** True when the skill is the member's and the member has reached its level. */
    public final boolean isLearned(int member, int id) {
        return this.table[8 * id] == member && Game.session.getUnitLevel(member) >= this.table[8 * id + 1];
    }

    public final int getElement(int id) {
        return this.table[8 * id + 2];
    }

    public final int getCost(int id) {
        return this.table[8 * id + 3] & 255;
    }

    public final char[] getSkillName(int id) {
        return TextRenderer.chars(Util.readUShort(this.table, 8 * id + 4));
    }

    public final char[] getSkillDescription(int id) {
        return TextRenderer.chars(Util.readUShort(this.table, 8 * id + 6));
    }
}
