package unnamed;

import javax.microedition.lcdui.Image;

/**
 * One shop's goods, set in ShopScreen.owner by whoever opens the shop: types[i] (0 item, 1
 * equipment), indices[i] and amounts[i] (the price) are parallel; rate is the sell percentage.
 * background holds the map drawn when the shop opened.
 */
public final class ShopConfig {
   public static Image background;
   public int rate;
   public byte[] types;
   public int[] indices;
   public int[] amounts;

   public static void reset() {
      background = null;
      ShopScreen.owner = null;
   }
}
