package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text in white with the default font, wrapped to a width, one line per lineHeight pixels;
 * '\n' starts a new line.
 */
public final class TextRenderer {
	public final void drawText(Graphics g, String text, int x, int y, int width, int lineHeight) {
		Font font = Font.getDefaultFont();
		g.setFont(font);
		g.setColor(0xFFFFFF);
		int start = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\n' || font.substringWidth(text, start, i - start + 1) > width && i > start) {
				g.drawString(text.substring(start, i), x, y, Graphics.LEFT | Graphics.TOP);
				y += lineHeight;
				start = c == '\n' ? i + 1 : i;
			}
		}
		g.drawString(text.substring(start), x, y, Graphics.LEFT | Graphics.TOP);
	}
}
