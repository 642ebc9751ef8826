/*
 * Plain holder with no behaviour: a list of labels plus two byte arrays.
 */
package unnamed;

public final class ByteBlock
{
    public ObjectList labels;
    public byte[] codeBytes;
    public byte[] dataBytes;
}
