/*
 * Wraps a MapAnimator that draws and animates one LevelData, loaded from a map resource file, an
 * image cache range or a single frame. The view holds the frame index and a finished flag that is
 * cleared whenever the frame is switched. Its position is an origin plus an offset, and getX and
 * getY add the two together.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapView {
	public SpriteRenderer renderer;

	public int originX, originY, frame;

	public boolean finished, active;

	public byte flip;

	private int originOffsetX, originOffsetY;

	/**
	 * Any loading failure is only printed, which leaves renderer null. The starting frame is taken
	 * from the renderer and applied again.
	 */
	public MapView(String filename, Image[] patternImages) {
		try {
			LevelData data = MapLoader.parseMap(new DataInputStream(FightCanvas.openResource(
					MapView.class, filename)), patternImages);

			this.renderer = new MapAnimator(data, this);
			this.frame = this.renderer.frame;
			this.renderer.setFrame(this.frame);
			this.finished = false;
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public MapView(IntRange range) {
		try {
			LevelData data = ImageCache.loadAnimation(range.min, range.max, range.values);

			this.renderer = new MapAnimator(data, this);
			this.frame = this.renderer.frame;
			this.renderer.setFrame(this.frame);
			this.finished = false;
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public MapView(Frame image) {
		try {
			LevelData data = ImageCache.createFromFrame(image.width, image.height, image.pixels);

			this.renderer = new MapAnimator(data, this);
			this.frame = this.renderer.frame;
			this.renderer.setFrame(this.frame);
			this.finished = false;
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public final int getX() {
		return this.originX + this.originOffsetX;
	}

	public final int getY() {
		return this.originY + this.originOffsetY;
	}

	public final byte getFlip() {
		return this.flip;
	}

	public final void markFinished() {
		this.finished = true;
	}

	// Only switches when the frame actually changes; falls back to frame 0 on failure.
	public final void setFrame(int frame) {
		if (this.frame != frame) {
			try {
				this.renderer.setFrame(frame);
			} catch (Exception e) {
				this.renderer.setFrame(0);
			}

			// The requested frame is stored even when the renderer fell back to 0.
			this.frame = frame;
			this.finished = false;
		}

	}

	/**
	 * Unlike setFrame, this restarts the frame even when it is unchanged.
	 */
	public final void forceFrame(int frame) {
		try {
			this.renderer.setFrame(frame);
		} catch (Exception e) {
			this.renderer.setFrame(0);
		}

		this.frame = frame;
		this.finished = false;
	}

	public final void setPosition(int x, int y) {
		this.originX = x;
		this.originY = y;
	}

	public final void advance() {
		this.renderer.advance();
	}

	public final void paint(Graphics graphics) {
		this.renderer.drawFrame(graphics);
	}

	public final void setOffset(int x, int y) {
		this.originOffsetX = x;
		this.originOffsetY = y;
	}
}
