package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Images by kind and id, at /image/<kind>/<id>.png: kind 0 tilesets, kind 1 sprite images
 * (kept in images[id], one slot per GameData.imageSlotNames entry), kind 4 item and equipment
 * icons.
 */
public final class ImageCache {
	public static Image[] images;
	private static Hashtable cache = new Hashtable();

	private static Image load(int kind, int id) {
		return GameUtil.loadImage("/image/" + kind + "/" + id + ".png");
	}

	public static Image get(int kind, int id) {
		Integer key = new Integer(kind << 16 | id);
		Image image = (Image) cache.get(key);
		if (image == null && (image = load(kind, id)) != null)
			cache.put(key, image);
		return image;
	}

	public static void clear() {
		images = new Image[GameData.imageSlotNames.length];
		cache.clear();
	}

	/**
	 * An animation definition (GameData.spriteSheets): /anim/<anuId>.anu drawn with the sprite
	 * images in the given slots, loaded into images[] on first use.
	 */
	public static LevelData loadAnimation(int anuId, int unused, int[] slots) throws Exception {
		Image[] pattern = new Image[slots.length];
		for (int i = 0; i < slots.length; i++) {
			if (images[slots[i]] == null)
				images[slots[i]] = load(1, slots[i]);
			pattern[i] = images[slots[i]];
		}
		return MapLoader.parseMap(new DataInputStream(FightCanvas.openResource(ImageCache.class, "/anim/" + anuId + ".anu")), pattern);
	}

	public static LevelData createFromFrame(int anuId, int unused, int[] slots) throws Exception {
		return loadAnimation(anuId, unused, slots);
	}
}
