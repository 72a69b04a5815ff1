package Controller;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The tests' base: each test runs at both screen sizes. Runs the MIDlet in headless MicroEmulator,
 * presses its keys (each followed by a paint, as the phone repaints) and paints it into an image.
 */
@RunWith(Parameterized.class)
public abstract class Phone {
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int FIRE = -5;
    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;

    @Parameters(name = "{0}x{1}")
    public static Object[][] sizes() {
        return new Object[][] {{176, 208}, {240, 320}};
    }

    @Parameter(0)
    public int width;
    @Parameter(1)
    public int height;

    public static XConnection midlet;
    public static GameController game;

    public static GameController start(int width, int height) {
        if (midlet != null && game.running) {
            midlet.exit();
        }
        Headless.main(new String[] {"--resizableDevice", "" + width, "" + height, "--appclassloader", "system", "Controller.XConnection"});
        midlet = (XConnection) MIDletBridge.getCurrentMIDlet();
        game = midlet.controller;
        GameController.encounterOn = true;
        return game;
    }

    /** Starts the game and takes it past the splashes and the title to the menu. */
    public static GameController menu(int width, int height) {
        start(width, height);
        press(FIRE, FIRE, FIRE, FIRE);
        return game;
    }

    /** Starts a new game and waits for the town map; random battles off. */
    public static GameController map(int width, int height) {
        menu(width, height);
        press(FIRE, FIRE);
        waitFor("the map", () -> game.screenId == GameController.MAP && game.characters != null);
        GameController.encounterOn = false;
        return game;
    }

    /** Presses FIRE through entries dialogue entries, each once it has slid in. */
    public static void talk(int entries) {
        for (int i = 0; i < entries; i++) {
            waitFor("the entry to slide in", () -> !game.inputLocked);
            press(FIRE);
        }
    }

    /** A new game in which the leader buys goods 2 and 3, the sword and the amulet, and is back on the map. */
    public static void buyEquipment(int width, int height) {
        map(width, height);
        walkTo(5, 9);
        talk(3);
        press(RIGHT, RIGHT, FIRE, RIGHT, FIRE, SOFT_RIGHT);
    }

    public static void press(int... keys) {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        Display events = Display.getDisplay(midlet);
        for (int key : keys) {
            display.keyPressed(key);
            display.keyReleased(key);
            final boolean[] done = {false};
            events.callSerially(() -> done[0] = true);
            waitFor("key " + key, () -> done[0] || !game.running);
            if (game.running) {
                paint();
            }
        }
    }

    /** Walks the leader to cell (cx, cy) of the current map, across first, then down. */
    public static void walkTo(int cx, int cy) {
        for (int i = 0; i < 80 && game.characters[0].mapX >> 3 != cx; i++) {
            press(game.characters[0].mapX >> 3 < cx ? RIGHT : LEFT);
        }
        for (int i = 0; i < 80 && game.characters[0].mapY >> 3 != cy; i++) {
            press(game.characters[0].mapY >> 3 < cy ? DOWN : UP);
        }
    }

    public static Image paint() {
        Image image = Image.createImage(game.getWidth(), game.getHeight());
        game.paint(image.getGraphics());
        return image;
    }

    public static int rgb(Image image, int x, int y) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0] & 0xFFFFFF;
    }

    public interface Condition {
        boolean holds();
    }

    public static void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
