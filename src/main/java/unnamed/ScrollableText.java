/*
 * Splits text into lines that fit a pixel width and draws a vertically scrollable window of them
 * with a scrollbar. The constructor reads a count and that many tokens from a Tokenizer, wrapping
 * each into lines. paint draws from the pixel offset scrollOffset, and handleInput moves that
 * offset in 5-pixel steps within the text's height.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ScrollableText {
	private int viewWidth;
	private int viewHeight;
	public String[] lines;
    /**
     * Rows drawn per paint: the whole rows that fit plus two, covering a row cut at the top and
     * one cut at the bottom.
     */
    private int visibleLineCount;
	/**
	 * Scroll position in pixels, kept between 0 and lines.length * lineHeight - viewHeight.
	 */
	private int scrollOffset;
	private int lineHeight;

	public Tokenizer source;
	public Vector wrappedLines;
	public ScrollableText(int viewWidth, int viewHeight, String text) {
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
		this.lineHeight = Fonts.font.getHeight();
        visibleLineCount = viewHeight / lineHeight + 2;
		this.source = new Tokenizer(text);
        wrapAllLines();
	}

	private void wrapAllLines() {
        int lineCount;
        this.wrappedLines = new Vector();
        try {
            // The text begins with the number of tokens that follow; each token is wrapped on its
            // own, so every token starts a new line.
            lineCount = this.source.nextInt();
            while (lineCount > 0) {
                wrapLine(this.source.nextToken());
                lineCount--;
            }
            // Copies the Vector into the array paint and handleInput use; if an IOException is
            // thrown before this point, lines stays null.
            lines = new String[wrappedLines.size()];
            for (int i=0;i<lines.length;i++) {
                lines[i] = (String) wrappedLines.elementAt(i);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    private void wrapLine(String str) {
        int start = 0;
        int len = 0;
        int i2 = 0;
        char[] text = new char[str.length()];
        str.getChars(0, text.length, text, 0);
        // Grows a window from start one character at a time and measures it with the font.
        while (i2 < text.length) {
            len++;
            // If each character were 12 pixels wide and viewWidth were 100, the window fails at 9
            // characters (108 pixels), so 8 are emitted and i2 steps back so the ninth begins the
            // next window.
            if (Fonts.font.charsWidth(text, start, len) >= this.viewWidth) {
                // the last character overflowed the width, so it starts the next line
                String x = new String(text, start, len - 1);
                i2--;
                start += len - 1;
                len = 0;
                wrappedLines.addElement(x);
            } else if (start + len < text.length && text[start + len] == '\n') {
                String x = new String(text, start, len);
                if (start + len == text.length) {
                    break;
                }
                start += len;
                len = 0;
                wrappedLines.addElement(x);
            }
            i2++;
        }
        // Whatever remains after the loop, possibly empty, becomes the last line.
        String x2 = new String(text, start, len);
        wrappedLines.addElement(x2);
    }

	public final void paint(Graphics graphics, int offx, int offy) {
		// The scrollbar appears only when the text is taller than the view.
		if (this.lines.length * this.lineHeight - this.viewHeight > 0) {
			graphics.setColor(0x003366);
			graphics.fillRect(offx + this.viewWidth + 4, offy, 2, this.viewHeight);
			graphics.setColor(0x5af6f6);
			// Thumb height is viewHeight squared over the text height, and its top moves in
			// proportion to scrollOffset: with viewHeight 100 and 20 rows of 10 pixels, the thumb
			// is 50 tall and sits 25 down at offset 50.
			graphics.fillRect(offx + this.viewWidth + 3,
					offy + this.scrollOffset *
							(this.viewHeight - this.viewHeight * this.viewHeight / (this.lines.length * this.lineHeight)) /
							(this.lines.length * this.lineHeight - this.viewHeight),
					4, this.viewHeight * this.viewHeight / (this.lines.length * this.lineHeight));
		}
		graphics.setColor(0);
		graphics.setClip(offx, offy, viewWidth, viewHeight);
		// Starts at the row scrollOffset falls in and shifts every row up by the leftover pixels;
		// anchor 0x14 is TOP|LEFT.
		int startIndex = scrollOffset / lineHeight;
		for (int i = 0; i < visibleLineCount; i++) {
			if (i + startIndex < this.lines.length) {
				graphics.drawString(lines[i + startIndex], offx, offy - (scrollOffset - startIndex * lineHeight) + i * lineHeight, 0x14);
			}
		}
		// Restores the clip to the full 176x208 screen.
		graphics.setClip(0, 0, 176, 208);
	}


  public final void handleInput() {
    if (Input.isPressed(1028)) {
      this.scrollOffset -= 5;
      if (scrollOffset <= 0) scrollOffset = 0;
    }
    // Scrolling down is clamped to text height minus view height, e.g. 200 - 100 = 100, so offset
    // 98 plus 5 stops at 100; when all text fits, the offset stays 0.
    if (Input.isPressed(2304)) {
      this.scrollOffset += 5;
      if (this.lines.length * this.lineHeight - this.viewHeight > 0) {
        if (this.scrollOffset > this.lines.length * this.lineHeight - this.viewHeight) {
          this.scrollOffset = this.lines.length * this.lineHeight - this.viewHeight;
        }
      } else {
        this.scrollOffset = 0;
      }
    }
  }
}
