package Controller;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** An image cut into equal cells in a grid, numbered along the rows. */
public class SpriteSheet {
    public Image image;
    public int cellWidth;
    public int cellHeight;
    public int columns;

    public SpriteSheet(Image image, int cellWidth, int cellHeight) {
        this.image = image;
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        this.columns = image.getWidth() / cellWidth;
    }

    /** Draws cell frame centred on (x, y). */
    public void drawFrame(Graphics g, int x, int y, int frame) {
        g.drawRegion(image, (frame % columns) * cellWidth, (frame / columns) * cellHeight, cellWidth, cellHeight, 0, x, y, Graphics.HCENTER | Graphics.VCENTER);
    }

    /** Draws the whole sheet with its bottom-right corner at (x, y). */
    public void draw(Graphics g, int x, int y) {
        g.drawImage(image, x, y, Graphics.BOTTOM | Graphics.RIGHT);
    }
}
