package Controller;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the one GameController and shows it, and holds the static drawing helpers
 * that both views call.
 */
public class XConnection extends MIDlet {
    /** Shows the hitbox hint on the map and lets * toggle the hitboxes. */
    public static boolean debugMode = true;

    public GameController controller;

    public void startApp() {
        if (controller == null) {
            controller = new GameController(this);
            new Thread(controller).start();
        }
        Display.getDisplay(this).setCurrent(controller);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        if (controller != null) {
            controller.running = false;
        }
    }

    /** Ends the MIDlet, as the quit question's 是 does. */
    public void exit() {
        destroyApp(true);
        notifyDestroyed();
    }

    /** Loads the resource /name.png; a missing image is an unchecked exception. */
    public static Image loadImage(String name) {
        try {
            return Image.createImage(new StringBuffer().append("/").append(name).append(".png").toString());
        } catch (IOException e) {
            throw new RuntimeException(new StringBuffer().append("image ").append(name).append(": ").append(e.getMessage()).toString());
        }
    }

    /** Draws text with an outline: the outline colour at +-thickness around it, then the text. */
    public static void drawOutlinedText(Graphics g, String text, int colour, int outlineColour, int x, int y, int anchor, int thickness) {
        g.setColor(outlineColour);
        g.drawString(text, x - thickness, y, anchor);
        g.drawString(text, x + thickness, y, anchor);
        g.drawString(text, x, y - thickness, anchor);
        g.drawString(text, x, y + thickness, anchor);
        g.setColor(colour);
        g.drawString(text, x, y, anchor);
    }

    /** GameView's name for drawOutlinedText. */
    public static void drawBorderedText(Graphics g, String text, int colour, int outlineColour, int x, int y, int anchor, int thickness) {
        drawOutlinedText(g, text, colour, outlineColour, x, y, anchor, thickness);
    }
}
