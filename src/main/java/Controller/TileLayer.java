/*
 * Draws a grid of tile indices by cutting tileSize squares from the tileset and placing each at
 * offsetX/offsetY plus its column or row times tileSize. Rows and tiles that fall wholly outside
 * the visible area are skipped, so drawing work follows what is on screen.
 */
package Controller;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A map layer of square tiles from a tileset image. offsetX and offsetY turn map positions into
 * screen positions; a negative tile is empty.
 */
public class TileLayer {
    public Image tileset;
    public int tileSize;
    public int[][] tiles;
    public int offsetX;
    public int offsetY;

    public TileLayer(Image tileset, int tileSize, int[][] tiles) {
        this.tileset = tileset;
        this.tileSize = tileSize;
        this.tiles = tiles;
    }

    public void draw(Graphics g) {
        // Tiles are numbered along the tileset's rows: with a 64-pixel-wide tileset and tileSize
        // 16 there are 4 columns, so tile 6 is cut from (32, 16).
        int columns = tileset.getWidth() / tileSize;
        for (int row = 0; row < tiles.length; row++) {
            int ty = offsetY + row * tileSize;
            if (ty + tileSize <= 0 || ty >= g.getClipY() + g.getClipHeight()) {
                continue;
            }
            for (int col = 0; col < tiles[row].length; col++) {
                int tx = offsetX + col * tileSize;
                int tile = tiles[row][col];
                if (tile >= 0 && tx + tileSize > 0 && tx < g.getClipX() + g.getClipWidth()) {
                    g.drawRegion(tileset, (tile % columns) * tileSize, (tile / columns) * tileSize, tileSize, tileSize, 0, tx, ty, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }
}
