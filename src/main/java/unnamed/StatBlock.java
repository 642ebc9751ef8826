package unnamed;

/**
 * Plain data holder; its fields are filled and read by other classes.
 */
public final class StatBlock
{
    public String title;
    public String description;
    public byte[] rawData;
    public byte type;
    public int[] bonuses;
    public boolean[] unlocked;
    public int cost;
    public int power;
}
