package View;

import Controller.GameController;
import Controller.ListItem;
import Controller.XConnection;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * What both views share: the screen size, the font, the scratch fields and the drawing helpers.
 * GameController paints whichever view it made through the abstract render methods.
 */
public abstract class BaseScreen {
    public GameController controller;
    public GameController game;
    public int screenWidth;
    public int screenHeight;
    public int width;
    public int height;
    public Font font;
    public int fontHeight;
    /** The cursor's blinking colours. */
    public int[] palette = {0xFFFFFF, 0xFFFF00, 0xFF8000, 0xFFFF00};
    /** Scratch fields, reassigned freely within a method. */
    public int x;
    public int y;
    public int w;
    public int boxH;
    public int lineH;
    public int originX;
    public int originY;
    public int boxWidth;
    public int boxHeight;
    public int rowHeight;
    /** Digit strips, one row per style: '0'..'9', ':' and ';'. */
    public Image digits;
    public Image itemIcons;

    public BaseScreen(GameController controller) {
        this.controller = controller;
        this.game = controller;
        screenWidth = controller.getWidth();
        screenHeight = controller.getHeight();
        width = screenWidth;
        height = screenHeight;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontHeight = font.getHeight();
        digits = XConnection.loadImage("digits");
        itemIcons = XConnection.loadImage("items");
    }

    public abstract void renderOverlay(Graphics g);

    public abstract void renderOptions(Graphics g);

    public abstract void renderVolume(Graphics g);

    public abstract void renderTabs(Graphics g, ListItem[] items, int[] iconIds);

    public abstract void renderLoading(Graphics g);

    public abstract void renderScrollingIntro(Graphics g);

    public abstract void renderScene(Graphics g);

    public abstract void renderStatusMenu(Graphics g);

    public abstract void renderDialogue(Graphics g);

    public abstract void renderDefeat(Graphics g);

    public abstract void renderBattle(Graphics g);

    public abstract void renderItemGrid(Graphics g);

    public abstract void renderShop(Graphics g);

    /** The default panel. */
    public void drawBox(Graphics g, int x, int y, int w, int h) {
        drawBox(g, x, y, w, h, 0x005195, 0x6FDAF3);
    }

    /** A rounded box. */
    public void drawBox(Graphics g, int x, int y, int w, int h, int border, int fill) {
        g.setColor(fill);
        g.fillRoundRect(x, y, w, h, 8, 8);
        g.setColor(border);
        g.drawRoundRect(x, y, w - 1, h - 1, 8, 8);
    }

    /** The battle popup. */
    public void drawWindow(Graphics g, int x, int y, int w, int h) {
        drawFramedWindow(g, x, y, w, h, 0x0F86A9, 0xFFFFFF);
    }

    public void drawFramedWindow(Graphics g, int x, int y, int w, int h, int fill, int frame) {
        g.setColor(fill);
        g.fillRect(x, y, w, h);
        g.setColor(frame);
        g.drawRect(x, y, w - 1, h - 1);
        g.drawRect(x + 2, y + 2, w - 5, h - 5);
    }

    /** A gauge of level 0..100 in steps of 5, each w / 20 wide. */
    public void drawGauge(Graphics g, int x, int y, int w, int h, int level) {
        int filled = (w / 20) * (level / 5);
        g.setColor(0x004000);
        g.fillRect(x, y, (w / 20) * 20, h);
        g.setColor(0x00FF00);
        g.fillRect(x, y, filled, h);
    }

    /** A bar filled value / max of w. */
    public void drawStatBar(Graphics g, int x, int y, int w, int light, int mid, int dark, int value, int max) {
        int fill = max > 0 ? (w * value) / max : 0;
        g.setColor(dark);
        g.fillRect(x, y, w, 4);
        g.setColor(mid);
        g.fillRect(x, y, fill, 4);
        g.setColor(light);
        g.drawLine(x, y, x + fill - 1, y);
    }

    /** The bar; a style of 0 or more also prints the value in that digit style. */
    public void drawStatBar(Graphics g, int x, int y, int w, int light, int mid, int dark, int value, int max, int style) {
        drawStatBar(g, x, y, w, light, mid, dark, value, max);
        if (style >= 0) {
            String s = new StringBuffer().append(value).toString();
            drawText(g, s, x + w - s.length() * 7, y - 9, style);
        }
    }

    /** Digits, ':' and ';' from the digit strips: 5 px glyphs in style 0, 7 px in the others. */
    public void drawText(Graphics g, String text, int x, int y, int style) {
        int gw = style == 0 ? 5 : 7;
        int gh = digits.getHeight() / 7;
        for (int i = 0; i < text.length(); i++) {
            int glyph = text.charAt(i) - '0';
            if (glyph >= 0 && glyph <= 11) {
                g.drawRegion(digits, glyph * gw, style * gh, gw, gh, 0, x + i * gw, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /** The 16 x 16 icon of item, top-left at (x, y). */
    public void drawItemIcon(Graphics g, int x, int y, int item) {
        g.drawRegion(itemIcons, item * 16, 0, 16, 16, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void drawTextLine(Graphics g, String text, int x, int y) {
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** The item's lines centred in the rectangle. */
    public void drawListItem(Graphics g, ListItem item, int x, int y, int w, int h) {
        int lh = fontHeight + 2;
        item.drawAnchoredLines(g, x + w / 2, y + (h - item.lineCount * lh) / 2, lh, y, h, Graphics.TOP | Graphics.HCENTER);
    }

    /** GameView's names for the helpers above. */
    public void fillBox(Graphics g, int x, int y, int w, int h) {
        drawBox(g, x, y, w, h);
    }

    public void drawFrame(Graphics g, int x, int y, int w, int h, int fill, int frame) {
        drawFramedWindow(g, x, y, w, h, fill, frame);
    }
}
