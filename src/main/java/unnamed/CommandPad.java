/*
 * Loads the command-pad image and animation, places it at (88, 208) and shows frame 0 or 1 on
 * request. Each update advances the animation until it reports finished, and paint draws it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CommandPad {
	public MapView pad;

	public CommandPad() {
		Image[] bmp = new Image[1];
		bmp[0] = GameUtil.loadImage("/fight/cmdpad.png");
		pad = new MapView("/fight/cmdpad.anu", bmp);
		pad.setPosition(88, 208);
		pad.renderer.loopStart = -1;
	}

	public final void selectFirst() {
		pad.setFrame(0);
	}

	public final void selectSecond() {
		pad.setFrame(1);
	}

	public final void selectBoth() {
		pad.setFrame(0);
		pad.setFrame(1);
	}

	public final void update() {
		if (pad.finished) return;
		pad.advance();
	}

	public final void paint(Graphics graphics) {
		pad.paint(graphics);
	}
}
