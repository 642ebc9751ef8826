package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A centred message panel whose text appears messageSpeed characters per update. "/C[rrggbb]"
 * codes in the text set the colour of what follows and are not drawn. done: all text shown;
 * finished: then confirmed (49184) or 30 more updates passed.
 */
public final class MessageBox {
	public static int messageSpeed = 2;
	public boolean done;
	public boolean finished;
	private char[] chars;
	private int[] colors;
	private int count;
	private int shown;
	private int timer;
	private int width;
	private int height;

	public MessageBox(String text) {
		this(text, 160, 30);
	}

	public MessageBox(String text, int width, int height) {
		this.width = width;
		this.height = height;
		chars = new char[text.length()];
		colors = new int[text.length()];
		int color = 0;
		for (int i = 0; i < text.length(); i++) {
			int end = text.indexOf(']', i);
			if (text.startsWith("/C[", i) && end > i + 3 && end <= i + 9) {
				try {
					color = Integer.parseInt(text.substring(i + 3, end), 16);
					i = end;
					continue;
				} catch (NumberFormatException e) {
				}
			}
			chars[count] = text.charAt(i);
			colors[count++] = color;
		}
	}

	public void update() {
		if (!done) {
			shown += messageSpeed;
			if (shown >= count) {
				shown = count;
				done = true;
			}
		} else if (!finished && (Input.releaseKey(49184) || timer++ > 30)) {
			finished = true;
			if (SaveData.messageBox == this) {
				SaveData.messageShown = false;
			}
		}
	}

	public void draw(Graphics g) {
		int x = (176 - width) / 2;
		int y = (208 - height) / 2;
		BorderPainter.drawPanel(g, x, y, width, height);
		g.setFont(Fonts.font);
		int lineHeight = Fonts.font.getHeight();
		int cx = x + 4;
		int cy = y + (height - lineHeight) / 2;
		for (int i = 0; i < shown; i++) {
			int w = Fonts.font.charWidth(chars[i]);
			if (cx + w > x + width - 4) {
				cx = x + 4;
				cy += lineHeight;
			}
			g.setColor(colors[i]);
			g.drawChar(chars[i], cx, cy, Graphics.TOP | Graphics.LEFT);
			cx += w;
		}
	}
}
