package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The in-game menu's description box: text wrapped to width, drawn in the current colour; text
 * taller than height scrolls up by itself, one pixel per draw, and starts over.
 */
public final class InfoBox
{
    private int width;
    private int height;
    private String[] lines = new String[0];
    private int offset;

    public InfoBox(int width, int height)
    {
        this.width = width;
        this.height = height;
    }

    public final void setText(String text)
    {
        Vector wrapped = new Vector();
        int start = 0;
        for(int i = 1; i <= text.length(); i++)
        {
            if(i == text.length() || Fonts.font.substringWidth(text, start, i + 1 - start) > width)
            {
                wrapped.addElement(text.substring(start, i));
                start = i;
            }
        }
        lines = new String[wrapped.size()];
        wrapped.copyInto(lines);
        offset = 0;
    }

    public final void draw(Graphics g, int x, int y)
    {
        int lineHeight = Fonts.font.getHeight();
        int total = lines.length * lineHeight;
        int top = y;
        if(total > height)
        {
            // 20 draws of rest at the start, then the text moves up and comes round again.
            top = y - Math.max(0, offset++ - 20) % (total + lineHeight);
            if(offset - 20 > total + lineHeight) offset = 0;
        }
        g.setClip(x, y, width, height);
        for(int i = 0; i < lines.length; i++)
            g.drawString(lines[i], x, top + i * lineHeight, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 176, 208);
    }
}
