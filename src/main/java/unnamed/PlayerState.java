/*
 * Tracks one unit's level, stats, equipment and skills, all taken from the GameData.heroDefs entry
 * chosen by unitIndex. The stat table is indexed by stat, then by level-1, so levels start at 1. A
 * stat's full value is that table entry plus bonusStats, the sum of the equipped items' bonuses.
 * recalculateBonuses must be rerun after equipmentIds changes, and levelUp rereads the table at
 * the new level.
 */
package unnamed;

public final class PlayerState
{
    public int unitIndex;
    public int level;
    public int maxLevel;
    public int experience;
    public int[] baseStats;
    public int[] bonusStats;
    /**
     * One item id per slot; -1 marks an empty slot and adds no bonus.
     */
    public int[] equipmentIds;
    public ObjectList skillIds;
    public String name;
    public int moveRange;
    public boolean[] actedFlags;
    
    public PlayerState(int unitIndex)
    {
        this.unitIndex = unitIndex;
    }
    
    /**
     * Fills every field from GameData.heroDefs[unitIndex]. This must run before any stat method,
     * because the arrays are null until then.
     */
    public final void load()
    {
        name = GameData.heroDefs[unitIndex].name;
        actedFlags = new boolean[GameData.unitFlagDefs.length];
        skillIds = new ObjectList();
        level = GameData.heroDefs[unitIndex].startLevel;
        
        // Adds each skill whose level equals the starting level.
        if(GameData.heroDefs[unitIndex].skillLevels != null)
        {
            for(int i = 0; i < GameData.heroDefs[unitIndex].skillLevels.length; i++)
            {
                if(level == GameData.heroDefs[unitIndex].skillLevels[i])
                {
                    skillIds.add(new Integer(GameData.heroDefs[unitIndex].levelSkillIds[i]));
                }
            }
        }
        
        experience = 0;
        baseStats = new int[GameData.statNames.length];
        
        // These are table values at the starting level only; getStat adds the equipment bonuses
        // later.
        for(int i = 0; i < baseStats.length; i++)
            baseStats[i] = GameData.heroDefs[unitIndex].statTable[i][level - 1];
        
        equipmentIds = new int[GameData.slotLabels.length];
        
        for(int i = 0; i < equipmentIds.length; i++)
            equipmentIds[i] = GameData.heroDefs[unitIndex].equipmentIds[i];
        
        recalculateBonuses();
        maxLevel = GameData.heroDefs[unitIndex].maxLevel;
        moveRange = GameData.heroDefs[unitIndex].moveRange;
    }
    
    private int getStat(int statId)
    {
        return GameData.heroDefs[unitIndex].statTable[statId][level - 1] + bonusStats[statId];
    }
    
    private int getDisplayStat(int statId)
    {
        // Stats 0 and 1 come from baseStats alone, stats 2 and 3 from baseStats plus bonus, and
        // the rest from the table plus bonus.
        switch(statId)
        {
            case 0:
            case 1:
                return baseStats[statId];
            case 2:
            case 3:
                return baseStats[statId] + bonusStats[statId];
        }
        return getStat(statId);
    }
    
    public final void recalculateBonuses()
    {
        // Rebuilt from zero on each call, so repeated calls never stack: items giving +3 and +2 to
        // one stat leave a bonus of 5.
        bonusStats = new int[GameData.statNames.length];
        
        for(int eq = 0; eq < equipmentIds.length; eq++)
        {
            for(int stat = 0; stat < bonusStats.length; stat++)
            {
                if(equipmentIds[eq] != -1)
                {
                    System.out.println(new StringBuffer().append("equipment[i]").append(equipmentIds[eq]).toString());
                    bonusStats[stat] += GameData.equipDefs[equipmentIds[eq]].statBonuses[stat];
                }
            }
        }
    }
    
    public final void updateBaseStats()
    {
        int[] stats = computeStats();
        // Only stats 0 and 1 are refreshed, with bonuses included, so after a level-up they equal
        // the table value plus bonus.
        for(int i = 0; i < 2; i++) baseStats[i] = stats[i];
    }
    
    public final int[] computeStats()
    {
        int count = GameData.statNames.length;
        int[] result = new int[count];
        for(int i = 0; i < count; i++)
            result[i] = getStat(i);
        return result;
    }
    
    public final int[] computeDisplayStats()
    {
        int count = GameData.statNames.length;
        int[] result = new int[count];
        for(int i = 0; i < count; i++)
            result[i] = getDisplayStat(i);
        return result;
    }
    
    public final void levelUp()
    {
        // Example with levelCap 10: from level 10 the level goes to 11 and back to 10 with no stat
        // change. From level 4 it becomes 5, and stats are reread from table column 4. The cap is
        // heroDefs' levelCap, not the maxLevel field.
        level++;
        
        if(level > GameData.heroDefs[unitIndex].levelCap)
        {
            level = GameData.heroDefs[unitIndex].levelCap;
        }
        else
        {
            for(int i = 0; i < baseStats.length; i++)
            {
                baseStats[i] = GameData.heroDefs[unitIndex].statTable[i][level - 1];
                updateBaseStats();
            }
        }
    }
}
