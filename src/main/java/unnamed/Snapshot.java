/*
 * Plain holder of flag, int and byte arrays, with no behaviour.
 */
package unnamed;

public final class Snapshot
{
    public boolean[] flags;
    public int[] values;
    public byte[] data;
}
