/*
 * Plain data record with no methods; its public fields are read and written directly.
 */
package unnamed;

public final class StatBlock
{
    public String name;
    public String description;
    public byte[] rawData;
    public byte category;
    public int[] costs;
    public boolean[] unlocked;
    public int effectSheetId;
    public int effectSlot;
}
