/*
 * Draws a scrollable list of Row objects as a column table, with a highlighted selection and, when
 * rows overflow, a scrollbar. selected is the chosen row and topIndex the first visible row.
 * moveUp and moveDown keep selected inside the visible window, which paint relies on when it draws
 * up to visibleRows rows from topIndex. Columns need types, widths and alignment before painting;
 * the six-argument constructor sets all three.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollPanel
{
    public ObjectList items;
    public int[] columnTypes;
    public int[] columnWidths;
    public int[] columnAlign;
    public int panelId;
    public int columnCount;
    public int rowHeight;
    public int visibleRows;
    public int selected;
    public int topIndex;
    public int totalWidth;
    
    public ScrollPanel(int count, int panelId, int rowHeight, int[] columnTypes, int[] columnWidths, int[] columnAlign)
    {
        this(count, panelId);
        setRowHeight(rowHeight);
        setColumnTypes(columnTypes);
        setColumnWidths(columnWidths);
        this.columnAlign = columnAlign;
    }
    
    /**
     * panelId is the list's height; the caller sets the row height, columns and alignment.
     */
    public ScrollPanel(int count, int panelId)
    {
        items = new ObjectList();
        this.panelId = panelId;
    }
    
    public void setColumnTypes(int[] columnTypes)
    {
        this.columnTypes = columnTypes;
        columnCount = columnTypes.length;
    }
    
    public void setColumnWidths(int[] columnWidths)
    {
        this.columnWidths = columnWidths;
        int total = 0;
        for(int i = 0; i < this.columnWidths.length; i++)
            total += this.columnWidths[i];
        totalWidth = total;
    }
    
    public void setRowHeight(int height)
    {
        rowHeight = height;
        // rowHeight must not be zero. Example: a 100-pixel list with 18-pixel rows shows 100/18 =
        // 5 rows, and the remainder stays empty.
        visibleRows = panelId / rowHeight;
    }
    
    public final void addRow(Row row)
    {
        items.add(row);
    }
    
    public final void resetSelection()
    {
        topIndex = 0;
        selected = 0;
    }
    
    public final void moveUp()
    {
        selected -= selected > 0 ? 1 : 0;
        // If the selection moves above the window, the window scrolls up to start at it.
        topIndex = selected < topIndex ? selected : topIndex;
    }
    
    public final void moveDown()
    {
        // Stops at the last row, and scrolls down when the selection goes below the window.
        selected += selected < items.size - 1 ? 1 : 0;
        // Example with 5 visible rows and topIndex 0: moving from row 4 to row 5 passes
        // topIndex+4, so topIndex becomes 1.
        topIndex = selected > topIndex + visibleRows - 1 ? selected - visibleRows + 1 : topIndex;
    }
    
    public final void paint(Graphics g, int x, int y)
    {
        paint(g, x, y, null);
    }
    
    /**
     * bar, when not null, is drawn as the selection bar in place of the filled highlight.
     */
    public final void paint(Graphics g, int x, int y, Image bar)
    {
        // Selection and scrollbar are painted first so the rows appear on top of them; the colour
        // is then set to black for the row text.
        int count = paintCount(g, x, y, bar);
        g.setColor(0);
        
        for(int i = 0; i < count; i++)
        {
            int rowIndex = i + topIndex;
            paintRow(g, (Row)items.get(rowIndex), x, y + rowHeight * i);
        }
    }
    
    /**
     * Draws the selection and scrollbar without the rows and returns how many rows are visible.
     */
    public final int paintCount(Graphics g, int x, int y, Image bar)
    {
        // The row count is the smaller of size and visibleRows, and an empty list paints nothing.
        // moveUp and moveDown keep rows topIndex to topIndex+count-1 in range.
        int count = items.size < visibleRows ? items.size : visibleRows;
        if(count <= 0) return 0;
        
        paintSelection(g, x, y + (selected - topIndex) * rowHeight, bar);
        if(items.size > visibleRows)
            paintScrollbar(g, x + totalWidth, y);
        return count;
    }
    
    public final Row getRow(int index)
    {
        return (Row)items.get(index);
    }
    
    public final void paintRow(Graphics g, Row row, int x, int y)
    {
        int currentX = x;
        
        for(int col = 0; col < columnCount; col++)
        {
            // Each column's anchor decides both where in its cell the point lies and how drawItem
            // anchors there; columns are laid out left to right by their widths.
            int alignedX = alignX(currentX, columnWidths[col], columnAlign[col]);
            int alignedY = alignY(y, rowHeight, columnAlign[col]);
            currentX += columnWidths[col];
            row.drawItem(g, col, columnTypes[col], alignedX, alignedY, columnAlign[col]);
        }
    }
    
    private void paintSelection(Graphics g, int x, int y, Image bar)
    {
        // 20 is Graphics.TOP|LEFT, so the bar image's top-left corner sits at the row's corner.
        if(bar != null) { g.drawImage(bar, x, y, 20); return; }
        g.setColor(0xD66416);
        g.fillRect(x, y, totalWidth, rowHeight);
    }
    
    private void paintScrollbar(Graphics g, int x, int y)
    {
        // The track is as tall as the visible rows, and the thumb's offset and length scale by
        // topIndex and visibleRows over the row count. Example: with 20 rows, 5 visible and
        // 16-pixel rows, the track is 80, and topIndex 10 puts the thumb at 40 with length 20.
        int scrollHeight = rowHeight * visibleRows;
        
        g.setColor(0);
        g.fillRect(x, y, 4, scrollHeight);
        g.setColor(0xFFFFFF);
        g.fillRect(x + 1, y, 2, scrollHeight);
        g.setColor(0x914110);
        g.fillRect(x, y + topIndex * scrollHeight / items.size, 4, scrollHeight * visibleRows / items.size);
    }
    
    private static int alignX(int x, int width, int align)
    {
        // 13 masks Graphics.HCENTER, LEFT and RIGHT: HCENTER gives the column's middle, RIGHT its
        // right edge, and anything else its left edge. Example: x 10 and width 40 with HCENTER
        // give 30.
        int alignType = align & 13;
        
        if(alignType == 1)
            return x + width / 2;
        
        if(alignType == 8)
            return x + width;
        
        return x;
    }
    
    private static int alignY(int y, int height, int align)
    {
        // 50 masks Graphics.VCENTER, TOP and BOTTOM, applied the same way to the row height.
        int alignType = align & 50;
        
        if(alignType == 2)
            return y + height / 2;
        
        if(alignType == 32)
            return y + height;
        
        return y;
    }
}
