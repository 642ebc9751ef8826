/*
 * Plain mutable holder for a width, height, int pixel array and x/y offset.
 */
package unnamed;

public final class Frame {
    public int width;
    public int height;
    public int[] pixels;
    public int offsetX;
    public int offsetY;
}
