package Controller;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text wrapped to a pixel width with a font. A '\n' always starts a new line; otherwise a line
 * breaks before the character that would pass the width.
 */
public class ListItem {
    public String[] lines;
    public int lineCount;
    public int color;

    public ListItem(String text, Font font, int width, int color) {
        this.color = color;
        Vector v = new Vector();
        int start = 0;
        int lineW = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                v.addElement(text.substring(start, i));
                start = i + 1;
                lineW = 0;
                continue;
            }
            int cw = font.charWidth(c);
            if (lineW + cw > width && i > start) {
                v.addElement(text.substring(start, i));
                start = i;
                lineW = 0;
            }
            lineW += cw;
        }
        if (start < text.length()) {
            v.addElement(text.substring(start));
        }
        lineCount = v.size();
        lines = new String[lineCount];
        v.copyInto(lines);
    }

    /** Draws line i at y + i * lineH, only the lines inside top..top + boxH. */
    public void drawLines(Graphics g, int x, int y, int lineH, int top, int boxH) {
        drawAnchoredLines(g, x, y, lineH, top, boxH, Graphics.TOP | Graphics.LEFT);
    }

    /** drawLines with a drawString anchor (17 centres each line on x). */
    public void drawAnchoredLines(Graphics g, int x, int y, int lineH, int top, int boxH, int anchor) {
        g.setColor(color);
        for (int i = 0; i < lineCount; i++) {
            int ly = y + i * lineH;
            if (ly + lineH > top && ly < top + boxH) {
                g.drawString(lines[i], x, ly, anchor);
            }
        }
    }

    /** GameView's name for drawLines. */
    public void draw(Graphics g, int x, int y, int lineH, int top, int boxH) {
        drawLines(g, x, y, lineH, top, boxH);
    }
}
