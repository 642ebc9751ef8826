/*
 * Field-only record of a category, consumable flag, icon, price, two texts and value arrays.
 */
package unnamed;

public final class ResourceData{
	public byte category;
    public boolean consumable;
    public int iconId;
    public int price;
    public String name;
    public String description;
    public int[] effects;
    public boolean[] boolValues;
    public byte[] byteValues;
}
