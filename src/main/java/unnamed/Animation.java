package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sheet of equal frames side by side (or stacked when vertical is non-zero); drawFrame draws
 * one of them with its top-left at (x + offsetX, y + offsetY).
 */
public final class Animation {
	private Image image;
	private int frameWidth;
	private int frameHeight;
	private int offsetX;
	private int offsetY;
	private boolean vertical;

	public Animation(String path, int frames, int offsetX, int offsetY, byte vertical) {
		image = GameUtil.loadImage(path);
		this.vertical = vertical != 0;
		frameWidth = this.vertical ? image.getWidth() : image.getWidth() / frames;
		frameHeight = this.vertical ? image.getHeight() / frames : image.getHeight();
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}

	public void drawFrame(int frame, Graphics g, int x, int y, boolean mirror) {
		g.drawRegion(image, vertical ? 0 : frame * frameWidth, vertical ? frame * frameHeight : 0,
				frameWidth, frameHeight, mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE,
				x + offsetX, y + offsetY, Graphics.TOP | Graphics.LEFT);
	}
}
