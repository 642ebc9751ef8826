package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Scene type 1: a stage without a map, a black screen with no entities. The stream carries
 * nothing more for it.
 */
public final class AlternateScene extends Layer {
	public AlternateScene(DataInputStream stream) {
	}

	public final void paint(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 208);
	}

	public final void update() {
	}
}
