package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws a map's tiles (GameData.maps: width x height tile ids, offsetX the tileset) over the
 * 176x208 screen from scrollX/scrollY. Tile t is the t-th tileWidth x tileHeight cell of the
 * tileset image, row by row.
 */
public final class Camera {
	public static int tileWidth = 16;
	public static int tileHeight = 16;
	public int columns, rows;
	public int scrollX, scrollY;
	private int[] tiles;
	private Image tileset;
	private int firstColumn, firstRow, lastColumn, lastRow;

	public Camera(Frame map) {
		columns = map.width;
		rows = map.height;
		tiles = map.pixels;
		tileset = ImageCache.get(0, map.offsetX);
	}

	/**
	 * The range of tiles the view covers, from the current scroll.
	 */
	public final void update() {
		firstColumn = scrollX / tileWidth;
		firstRow = scrollY / tileHeight;
		lastColumn = Math.min(columns - 1, (scrollX + 175) / tileWidth);
		lastRow = Math.min(rows - 1, (scrollY + 207) / tileHeight);
	}

	public final void paint(Graphics g) {
		if (tileset == null)
			return;
		int perRow = tileset.getWidth() / tileWidth;
		int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
		for (int row = firstRow; row <= lastRow; row++)
			for (int col = firstColumn; col <= lastColumn; col++) {
				int tile = tiles[row * columns + col];
				int x = col * tileWidth - scrollX + SaveData.mapWidth;
				int y = row * tileHeight - scrollY + SaveData.mapHeight;
				g.setClip(x, y, tileWidth, tileHeight);
				g.drawImage(tileset, x - tile % perRow * tileWidth, y - tile / perRow * tileHeight, Graphics.TOP | Graphics.LEFT);
			}
		g.setClip(clipX, clipY, clipW, clipH);
	}
}
