package unnamed;

/**
 * Parallel arrays of level content, filled and read elsewhere.
 */
public final class LevelData
{
    public short[] tileTypes;
    public short[] tileHeights;
    public short[] objectIds;
    public short[] objectFlags;
    public int[] eventIds;
    public int[] eventTriggers;
    public int[] eventParams;
    public int[] eventConditions;
    public short[] enemyIds;
    public short[] enemyLevels;
    public short[] enemyPositions;
    public Object[] scriptArgs;
}
