/*
 * Steps through and draws animations from a LevelData. animationRanges holds a start and end step
 * for each animation, chosen by frame; each step in animationSteps has four entries, the first
 * naming a part group and the second a hold count; objectPartRanges gives each group a span of
 * parts read as four-entry records of id, x, y and type. advance moves the step, drawFrame paints
 * the group's parts, and subclasses supply flip and screen offset.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class SpriteRenderer {
	private LevelData data;
	public int frame;
	private int offset;
	private int frameLength;
	public int loopStart;
	private int elapsed;
	private int group;
	private int[] resultBuf = new int[4];
	private int[] colorBuf = new int[4];

	/**
	 * Must run before the other methods, since it sets frameLength and group; a range of 3 to 7
	 * gives frameLength 5.
	 */
	public final void setFrame(int frame) {
		this.frame = frame;
		int index = this.frame * 2;
		frameLength = data.animationRanges[index + 1] - data.animationRanges[index] + 1;
		setOffset(0);
	}

	/**
	 * Returns the current group's four objectBounds entries in a shared buffer that the next call
	 * overwrites.
	 */
	public final int[] getPalette() {
		int idx = data.animationRanges[this.frame * 2] + offset;
		group = data.animationSteps[idx * 4];
		for (int j = 0; j < 4; j++)
			colorBuf[j] = data.objectBounds[group * 4 + j];

		return colorBuf;
	}

	public final void setOffset(int offset) {
		this.offset = offset;
		elapsed = 0;
		int idx = data.animationRanges[this.frame * 2] + offset;
		group = data.animationSteps[idx * 4];
	}

	/**
	 * Counts records of type 15 in the current group; drawPart draws nothing for that type, so
	 * they only mark points.
	 */
	public final int countSpecial() {
		int count = 0;
		int pos = data.objectPartRanges[group * 2];
		short end = data.objectPartRanges[group * 2 + 1];
		do {
			if (pos >= end)
				break;
			pos++;
			pos++;
			pos++;
			if ((byte) data.parts[pos++] == 15)
				count++;
		} while (true);
		return count;
	}

	/**
	 * Finds the index-th type-15 record, counting from 0, and returns x, y, width and height from
	 * markerSizes, with x or y mirrored by getFlip; returns null when the group has fewer such
	 * records, and the shared array is overwritten by the next call.
	 */
	public final int[] getSpecialPoint(int index) {
		int found = -1;
		int pos = data.objectPartRanges[group * 2];
		short end = data.objectPartRanges[group * 2 + 1];
		do {
			if (pos >= end)
				break;
			short id = data.parts[pos++];
			int x = data.parts[pos++];
			int y = data.parts[pos++];
			if ((byte) data.parts[pos++] == 15 && ++found == index) {
				int k = id * 2;
				resultBuf[2] = data.markerSizes[k++];
				resultBuf[3] = data.markerSizes[k++];
				byte flip;
				if ((flip = getFlip()) == 1)
					x = -x - resultBuf[2];
				else if (flip == 2)
					y = -y - resultBuf[3];
				resultBuf[0] = x;
				resultBuf[1] = y;
				return resultBuf;
			}
		} while (true);
		return null;
	}

	public abstract byte getFlip();

	/**
	 * With hold 2 the first step changes on the third call and each later one two calls after,
	 * because setOffset clears elapsed and the following increment restarts it at 1.
	 */
	public final void advance() {
		int idx = data.animationRanges[this.frame * 2] + offset;
		if (elapsed < data.animationSteps[idx * 4 + 1]) {
			elapsed++;
			return;
		}
		// Past the last step, a non-negative loopStart jumps back to it (offset set one lower,
		// then raised by setOffset); otherwise onAnimationEnd runs and the last step stays.
		if (offset >= frameLength - 1)
			if (loopStart >= 0)
				offset = loopStart - 1;
			else {
				onAnimationEnd();
				return;
			}
		setOffset(offset + 1);
		elapsed++;
	}

	public abstract void onAnimationEnd();

	public SpriteRenderer(LevelData data) {
		this.data = data;
	}

	/**
	 * Restores the saved clip after each part because drawImagePart narrows it to the part's
	 * rectangle.
	 */
	public final void drawFrame(Graphics g) {
		int index = data.objectPartRanges[group * 2];
		short block = data.objectPartRanges[group * 2 + 1];
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		do {
			if (index >= block)
				break;
			short index2 = data.parts[index++];
			int x = data.parts[index++];
			int y = data.parts[index++];
			byte type = (byte) data.parts[index++];
			drawPart(g, x, y, index2, type);
			g.setClip(clipX, clipY, clipW, clipH);
		} while (true);
	}

	/**
	 * An even type is an image part with the image index in bits 3-7 and bits 0-2 shifted right
	 * once as flip, so 0x0A gives image 1, flip 1; odd 1/3, 5, 7/9 and 11/13 draw arcs, a line,
	 * rects and round rects, outlined or filled, and other odd values, 15 included, draw nothing.
	 */
	public final void drawPart(Graphics g, int x, int y, int partId, byte type) {
		if ((type & 1) == 0) {
			byte imageIndex = (byte) ((type & 0xf8) >> 3);
			byte flip = (byte) (type & 7);
			drawImagePart(g, x, y, imageIndex, partId, (byte) (flip >> 1));
		} else if (type == 1 || type == 3) {
			int index = partId * 5;
			drawArcPart(g, x, y, data.arcs[index++],
					data.arcs[index++], data.arcs[index++],
					data.arcs[index++], data.arcs[index++],
					type == 3);
		} else if (type == 5) {
			int index = partId * 3;
			drawLinePart(g, x, y, data.lines[index++],
					data.lines[index++], data.lines[index++]);
		} else if (type == 7 || type == 9) {
			int index = partId * 3;
			drawRectPart(g, x, y, data.rects[index++],
					data.rects[index++], data.rects[index++],
					type == 9);
		} else if (type == 11 || type == 13) {
			int index = partId * 5;
			drawRoundRectPart(g, x, y, data.roundRects[index++],
					data.roundRects[index++], data.roundRects[index++],
					data.roundRects[index++], data.roundRects[index++],
					type == 13);
		}
	}

	public final void drawImagePart(Graphics g, int x, int y, byte group, int partId,
			byte flip) {
		int index = partId * 4;
		int i = data.imageClips[index++];
		int j = data.imageClips[index++];
		short w = data.imageClips[index++];
		short h = data.imageClips[index++];
		byte flip2 = getFlip();
		byte drawFlip = 0;
		// The part's flip and the sprite's cancel when equal and add when one is 0; a horizontal
		// and vertical pair is refused.
		if (flip == flip2)
			drawFlip = 0;
		else if (flip != 0 && flip2 != 0) {
			System.out
					.println("FLIP H and FLIP V, cannot be used at a same time, use your own implementation");
			return;
		} else {
			drawFlip = (byte) (flip + flip2);
		}
		// Mirrors around the origin: x 5 with width 10 becomes -15, covering -15 to -5, the mirror
		// of 5 to 15.
		if (flip2 == 1)
			x = -x - w;
		else if (flip2 == 2)
			y = -y - h;
		Image image = (Image) data.images[group];
		// The whole image is drawn flipped, so the source rectangle is mirrored too, and the clip
		// below limits output to the w by h part.
		if (drawFlip == 1)
			i = image.getWidth() - w - i;
		else if (drawFlip == 2)
			j = image.getHeight() - h - j;
		int real_x = x + getOffsetX();
		int real_y = y + getOffsetY();
		g.setClip(real_x, real_y, w, h);
		switch (drawFlip) {
		case 0:
			g.drawImage(image, real_x - i, real_y - j, Graphics.TOP
					| Graphics.LEFT);
			break;

		case 1:
			DirectUtils.getDirectGraphics(g).drawImage(image, real_x - i,
					real_y - j, Graphics.TOP | Graphics.LEFT,
					DirectGraphics.FLIP_HORIZONTAL);
			break;

		case 2:
			DirectUtils.getDirectGraphics(g).drawImage(image, real_x - i,
					real_y - j, Graphics.TOP | Graphics.LEFT,
					DirectGraphics.FLIP_VERTICAL);
			break;
		}
	}

	public final void drawArcPart(Graphics g, int x, int y, int width, int height,
			int startAngle, int arcAngle, int color, boolean fill) {
		byte flip;
		if ((flip = getFlip()) == 1)
			x = -x - width;
		else if (flip == 2)
			y = -y - height;
		int real_x = x + getOffsetX();
		int real_y = y + getOffsetY();
		g.setColor(color);
		if (fill)
			g.fillArc(real_x, real_y, width, height, startAngle, arcAngle);
		else
			g.drawArc(real_x, real_y, width, height, startAngle, arcAngle);
	}

	public abstract int getOffsetY();

	public abstract int getOffsetX();

	public final void drawLinePart(Graphics g, int x1, int y1, int x2, int y2,
			int color) {
		// A line has no extent, so its endpoints are only negated, not shifted by a width.
		byte flip = getFlip();
		if (flip == 1) {
			x1 = -x1;
			x2 = -x2;
		} else if (flip == 2) {
			y1 = -y1;
			y2 = -y2;
		}
		int real_x1 = x1 + getOffsetX();
		int real_x2 = x2 + getOffsetX();
		int real_y1 = y1 + getOffsetY();
		int real_y2 = y2 + getOffsetY();
		g.setColor(color);
		g.drawLine(real_x1, real_y1, real_x2, real_y2);
	}

	public final void drawRectPart(Graphics g, int x, int y, int width, int height,
			int color, boolean flag) {
		g.setColor(color);
		byte flip;
		if ((flip = getFlip()) == 1)
			x = -x - width;
		else if (flip == 2)
			y = -y - height;
		int real_x = x + getOffsetX();
		int real_y = y + getOffsetY();
		if (flag)
			g.fillRect(real_x, real_y, width, height);
		else
			g.drawRect(real_x, real_y, width, height);
	}

	public final void drawRoundRectPart(Graphics g, int x, int y, int width, int height,
			int arcWidth, int arcHeight, int color, boolean filled) {
		byte flip;
		if ((flip = getFlip()) == 1)
			x = -x - width;
		else if (flip == 2)
			y = -y - height;
		int real_x = x + getOffsetX();
		int real_y = y + getOffsetY();
		g.setColor(color);
		if (filled)
			g.fillRoundRect(real_x, real_y, width, height, arcWidth, arcHeight);
		else
			g.drawRoundRect(real_x, real_y, width, height, arcWidth, arcHeight);
	}
}
