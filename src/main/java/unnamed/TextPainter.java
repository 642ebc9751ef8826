/*
 * Draws pairs of strings in one color, either at given points and anchors or as soft-key labels in
 * the bottom corners of the 176-pixel-wide screen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextPainter {

	public static void drawNumbers(Graphics g, String leftText, String rightText, int color, int leftX, int leftY, int rightX, int rightY, int leftAnchor, int rightAnchor) {
		g.setColor(color);
		g.drawString(leftText, leftX, leftY, leftAnchor);
		g.drawString(rightText, rightX, rightY, rightAnchor);
	}

	public static void drawSoftKeys(Graphics g, String label, String label2, int color) {
		g.setColor(color);
		// Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, so the labels sit 2 pixels in from each
		// side with their bottoms at y 206.
		g.drawString(label, 2, 206, 36);
		g.drawString(label2, 174, 206, 40);
	}
}
