/*
 * Draws a framed panel: fills the rectangle with a light colour, then draws three one-pixel
 * outlines, each inset one pixel further than the last.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BorderPainter
{
    public static void drawPanel(Graphics g, int x, int y, int w, int h)
    {
        g.setColor(0xF9F1E7);
        g.fillRect(x, y, w, h);
        
        g.setColor(0);
        g.drawRect(x, y, w, h);
        
        g.setColor(0x020820);
        g.drawRect(x + 1, y + 1, w - 2, h - 2);
        
        g.setColor(0xCC7E5E);
        g.drawRect(x + 2, y + 2, w - 4, h - 4);
    }
}
