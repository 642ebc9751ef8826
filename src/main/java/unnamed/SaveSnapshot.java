/*
 * Copies gold and the unit, activity and stock array references from SaveData, and holds a shared
 * image that clearCache empties.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class SaveSnapshot {
	public static Image cachedImage;
	public int gold;
	public boolean[] unitActive;
	public PlayerState[] units;
	public int[] itemStock;
	public int[] equipStock;

	public final void copyFromGame() {
		this.gold = SaveData.gold;
		this.unitActive = SaveData.unitActive;
		this.units = SaveData.units;
		this.itemStock = SaveData.itemStock;
		this.equipStock = SaveData.equipStock;
	}

	public static void clearCache() {
		cachedImage = null;
	}
}
