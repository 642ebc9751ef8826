/*
 * Plain mutable record with no methods; callers read and write its public fields directly.
 */
package unnamed;

public final class DialogData
{
    public String name;
    public String description;
    public int[] statBonuses;
    public boolean[] visibleFlags;
    public boolean[] enabledFlags;
    public int iconId;
    public int price;
    public int slotType;
}
