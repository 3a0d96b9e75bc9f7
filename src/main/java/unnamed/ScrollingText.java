/*
 * Wraps a string into lines that fit the panel width, then paints the window of lines beginning at
 * a scroll offset. setText rebuilds the lines and resets the offset. scroll moves the offset one
 * line within bounds. paint draws as many lines as the panel height holds.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Word-wrapped text panel of the billing dialog; a leading "<H>" centres the lines.
 */
final class ScrollingText {
    private final int x;
    private final int y;
    private final int w;
    private final int h;
    /**
     * Face 0, style 0 and size 8 are the system face, plain style and small size.
     */
    private final Font font = Font.getFont(0, 0, 8);
    private Vector lines;
    private boolean centred;
    private int top;

    ScrollingText(String text, int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        setText(text);
    }

    final void setText(String text) {
        centred = text.startsWith("<H>");
        if (centred) {
            text = text.substring(3);
        }
        lines = new Vector();
        top = 0;
        int start = 0;
        while (start < text.length()) {
            // Starting one past start makes every line take at least one character, so the loop
            // always advances even when one character is wider than w.
            int end = start + 1;
            int space = -1;
            while (end < text.length() && font.substringWidth(text, start, end - start + 1) <= w) {
                if (text.charAt(end) == ' ') {
                    space = end;
                }
                end++;
            }
            // Breaks after the last space only when text remains; otherwise the line ends at the
            // measured width, splitting a word.
            if (end < text.length() && space > start) {
                end = space + 1;
            }
            lines.addElement(text.substring(start, end).trim());
            start = end;
        }
    }

    private int visibleLines() {
        return h / font.getHeight();
    }

    final void scroll(boolean down, boolean up) {
        if (down && !isAtBottom()) {
            top++;
        }
        if (up && !isAtTop()) {
            top--;
        }
    }

    final boolean isAtTop() {
        return top == 0;
    }

    final boolean isAtBottom() {
        // Also true when all lines fit, so scrolling down then does nothing.
        return top + visibleLines() >= lines.size();
    }

    final void paint(Graphics g) {
        g.setFont(font);
        for (int i = 0; i < visibleLines() && top + i < lines.size(); i++) {
            String line = (String) lines.elementAt(top + i);
            if (centred) {
                // Anchor 17 is HCENTER|TOP; 20 below is LEFT|TOP.
                g.drawString(line, x + w / 2, y + i * font.getHeight(), 17);
            } else {
                g.drawString(line, x, y + i * font.getHeight(), 20);
            }
        }
    }
}
