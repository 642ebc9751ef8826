package unnamed;

/**
 * One hero's template: stats per level (statTable[stat][level - 1]), the experience needed to
 * leave each level (levelUpExp), the skills learned at each trigger level, and what each
 * equipment slot may hold (equippable.get(slot) is an int[] of equipment ids).
 */
public final class HeroDef
{
    public String name;
    public int startLevel;
    public int levelCap;
    public int maxLevel;
    public int moveRange;
    public int spriteIndex;
    public int[] levelUpExp;
    public int[] skillLevels;
    public int[] levelSkillIds;
    public int[][] statTable;
    public int[] equipmentIds;
    public boolean[] fixedSlots;
    public ObjectList equippable;
}
