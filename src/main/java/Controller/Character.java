package Controller;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A party member, an NPC or an enemy. (x, y) is the battle position, the bottom centre of its
 * image; (mapX, mapY) the map position, the bottom centre of its map cell.
 */
public class Character {
    public GameController game;
    public int imageIndex;
    public int level = 1;
    public int exp;
    public int maxExp;
    public int hp;
    public int maxHp;
    public int mp;
    public int maxMp;
    public int power;
    public int attack;
    public int defense;
    public int actionGauge;
    public int mapX;
    public int mapY;
    public int x;
    public int y;
    public int width;
    public int height;

    public Character(GameController game, int imageIndex) {
        this.game = game;
        this.imageIndex = imageIndex;
        Image img = game.unitImages[imageIndex];
        width = img.getWidth();
        height = img.getHeight();
    }

    /** Paints it at its battle position; a fallen unit is not drawn. */
    public void draw(Graphics g) {
        if (hp > 0) {
            draw(g, x, y);
        }
    }

    /** Paints it with the bottom centre of its image at (sx, sy). */
    public void draw(Graphics g, int sx, int sy) {
        g.drawImage(game.unitImages[imageIndex], sx, sy, Graphics.BOTTOM | Graphics.HCENTER);
    }
}
