/*
 * Pure data with no methods or checks: every array stays null until assigned, and images accepts
 * elements of any object type.
 */
package unnamed;

/**
 * One parsed .anu animation (MapLoader.parseMap), drawn by SpriteRenderer.
 */
public final class LevelData
{
    public short[] animationRanges;
    public short[] animationSteps;
    public short[] parts;
    public short[] imageClips;
    public int[] arcs;
    public int[] lines;
    public int[] rects;
    public int[] roundRects;
    public short[] markerSizes;
    public short[] objectPartRanges;
    public short[] objectBounds;
    public Object[] images;
}
