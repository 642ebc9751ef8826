package unnamed;

import javax.microedition.lcdui.Image;

public final class SaveSnapshot {
	public static Image cachedImage;
	public int selectedHero;
	public boolean[] unitActive;
	public PlayerState[] units;
	public int[] eventIds;
	public int[] switchIds;

	/**
	 * Copies references only. Later element changes are shared, but arrays replaced by loadSlot
	 * are not.
	 */
	public final void copyFromGame() {
		this.selectedHero = SaveData.selectedHero;
		this.unitActive = SaveData.unitActive;
		this.units = SaveData.units;
		this.eventIds = SaveData.eventIds;
		this.switchIds = SaveData.switchIds;
	}

	public static void clearCache() {
		cachedImage = null;
	}
}
