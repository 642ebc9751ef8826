/*
 * Holds one grid row for ScrollPanel: a value for each column plus an optional digit-strip image
 * that decides how a numeric value is drawn. drawItem draws one column according to the type
 * ScrollPanel passes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 그리드뷰 항목
public final class Row
{
    public Object[] values;
    public Image[] images;

    public Row(int columnCount)
    {
        values = new Object[columnCount];
        images = new Image[columnCount];
    }

    // 항목 값 설정
    public final void setValue(int index, Object value)
    {
        // Clearing the image makes a type 2 column fall back to plain text.
        values[index] = value; images[index] = null;
    }
    public final void setValueWithImage(int index, Object value, Image image)
    {
        values[index] = value; images[index] = image;
    }
    public final void drawItem(Graphics g, int col, int type, int x, int y, int anchor)
    {
        // The type must match the stored value: 0 needs a String, 1 an Image and 2 an Integer, or
        // the cast fails. Any other type draws nothing.
        switch(type)
        {
            case 0:
                g.drawString((String)values[col], x, y, anchor);
                break;
                
            case 1:
                g.drawImage((Image)values[col], x, y, anchor);
                break;
                
            case 2:
            {
                if(images[col] == null)
                {
                    g.drawString(String.valueOf((Integer)values[col]), x, y, anchor);
                    return;
                }
                
                GameUtil.drawImageNumber(g, images[col], ((Integer)values[col]).intValue(), x, y, anchor, 0);
                break;
            }
        }
    }
}
