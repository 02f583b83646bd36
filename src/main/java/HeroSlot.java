/**
 * A party member's saved state: formation position (-1 out of the party), level, experience,
 * equipment (traits, six fields, 255 empty) and stats.
 */
public final class HeroSlot {
    private static final byte[] START_POSITION = {1, 3, 5, 6, -1};
    /** hp, maxHp, mp, maxMp, attack, defense, magic, accuracy, evasion, luck. */
    private static final short[][] START_STATS = {
        {120, 120, 20, 20, 24, 18, 8, 14, 10, 6},
        {60, 96, 10, 40, 12, 10, 22, 12, 14, 8},
        {110, 110, 16, 16, 20, 22, 6, 10, 8, 5},
        {80, 80, 30, 30, 10, 12, 18, 16, 12, 12},
        {140, 140, 8, 8, 28, 20, 4, 12, 6, 4},
    };
    /** Item ids per equipment field 0-5. */
    private static final int[][] START_EQUIPMENT = {
        {8, 255, 255, 255, 0, 255},
        {8, 255, 255, 255, 2, 255},
        {9, 255, 255, 255, 4, 255},
        {8, 255, 255, 255, 5, 255},
        {9, 255, 255, 255, 6, 255},
    };

    public byte position;
    public byte level;
    public int exp;
    public byte[] traits = new byte[6];
    public UnitStats stats = new UnitStats();

    /** The member's starting position, level 1, stats and equipment. */
    public final void reset(int member) {
        short[] start = START_STATS[member];
        this.position = START_POSITION[member];
        this.level = 1;
        this.exp = 0;
        for (int i = 0; i < 6; ++i) {
            this.traits[i] = (byte) START_EQUIPMENT[member][i];
        }
        this.stats.hp = start[0];
        this.stats.maxHp = start[1];
        this.stats.mp = start[2];
        this.stats.maxMp = start[3];
        this.stats.attack = start[4];
        this.stats.defense = start[5];
        this.stats.magic = start[6];
        this.stats.accuracy = start[7];
        this.stats.evasion = start[8];
        this.stats.luck = start[9];
    }
}
