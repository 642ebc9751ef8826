/*
 * Plain holder of two bounds, a value array and a slot, with no logic.
 */
package unnamed;

public final class IntRange 
{
    public int min;
    public int max;
    public int[] values;
    public int slot;
}
