package unnamed;

/**
 * One row's data: kind 0 indexes itemDefs, kind 1 equipDefs; amount is its price.
 */
public final class ShopEntry {
   public byte kind;
   public int index;
   public int amount;

   public ShopEntry(ShopScreen screen, byte kind, int index, int amount) {
      this.kind = kind;
      this.index = index;
      this.amount = amount;
      // Preloads the entry's icon into the cache.
      switch(kind) {
      case 0:
         ImageCache.get(4, GameData.itemDefs[index].iconId);
         break;
      case 1:
         ImageCache.get(4, GameData.equipDefs[index].iconId);
      }

   }
}
