package unnamed;

/**
 * One enemy: baseStats (HP, MP, defence, attack, speed), its skills, initialState 1 when it always
 * casts, the experience (power) and gold (yield) it gives, and its item and equipment drops.
 */
public final class EnemyDef
{
    public int[] baseStats;
    public int[] skillIds;
    public int initialState;
    public int power;
    public int yield;
    public int[] lootItemIds;
    public boolean[] lootFlags;
    public int[] bonusItemIds;
    public boolean[] bonusFlags;
}
