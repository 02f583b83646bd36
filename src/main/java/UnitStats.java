/**
 * The ten stats of a party member, in the order Game saves them.
 */
public final class UnitStats {
    public short hp;
    public short maxHp;
    public short mp;
    public short maxMp;
    public short attack;
    public short defense;
    public short magic;
    public short accuracy;
    public short evasion;
    public short luck;

    /** Adds to HP, capped at the maximum. */
    public final void restoreHp(int amount) {
        this.hp = (short) Math.min(this.hp + amount, this.maxHp);
    }

    /** Adds to MP, capped at the maximum. */
    public final void restoreMp(int amount) {
        this.mp = (short) Math.min(this.mp + amount, this.maxMp);
    }
}
