/*
 * Plain data holder: frame size and offset, parallel arrays of frame ids, durations and flags,
 * plus scalar values.
 */
package unnamed;

public final class UnitStats {
   public int frameWidth;
   public int frameHeight;
   public int frameX;
   public int frameY;
   public int[] frameIds;
   public int[] frameDurations;
   public int[] frameFlags;
   public int duration;
   public int flags;
   public int priority;
   public int layer;
}
