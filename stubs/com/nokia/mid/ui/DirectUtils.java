/*
 * Stub: stands in for Nokia UI's com.nokia.mid.ui.DirectUtils (the Nokia UI jar is not served).
 * Only getDirectGraphics, the one call the game makes.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
	public static DirectGraphics getDirectGraphics(Graphics g) {
		return new DirectGraphics(g);
	}
}
