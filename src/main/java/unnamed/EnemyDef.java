package unnamed;

/**
 * One enemy: baseStats (HP, MP, defence, attack, speed), its skills, initialState 1 when it always
 * casts, the experience and gold it gives, and its item and equipment drops.
 */
public final class EnemyDef
{
    public int[] baseStats;
    public int[] skillIds;
    public int initialState;
    public int experience;
    public int gold;
    public int[] itemDropIds;
    public boolean[] itemDropFlags;
    public int[] equipDropIds;
    public boolean[] equipDropFlags;
}
