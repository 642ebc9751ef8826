package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A stage scene: its entities, weather (0 none, 1 rain, 2 snow), transition, overlay and the
 * camera's pan target.
 */
public abstract class Layer {
	public Entity[] entities = new Entity[0];
	public int weather;
	public boolean transitionActive;
	public int transitionCounter = -1;
	public boolean overlayActive;
	public int targetX, targetY;

	public abstract void paint(Graphics graphics);

	public abstract void update();

	/**
	 * Covers the screen in black while transitionCounter counts down to -1.
	 */
	public void drawTransition(Graphics graphics) {
		if (transitionCounter >= 0) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 176, 208);
			if (--transitionCounter < 0)
				transitionActive = false;
		}
	}

	public void drawOverlay(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 208);
	}
}
