/*
 * Tests start-up and exit. The view class depends on the screen width, with widths under 240
 * getting GameScreenView. Each FIRE passes a splash, and then the options menu, whose index wraps,
 * leads to a quit question. That question is painted black with bright text in a middle band.
 * SOFT_RIGHT cancels it, while SOFT_LEFT confirms, which stops the game and ends the MIDlet.
 */
package Controller;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

import View.GameScreenView;
import View.GameView;

public class StartTest extends Phone {
    @Test
    public void keysLeadFromTheSplashesToTheMenuAndOut() {
        GameController game = start(width, height);
        assertEquals(width < 240 ? GameScreenView.class : GameView.class, game.view.getClass());
        assertTrue(game.showSplashA);
        press(FIRE);
        assertTrue(game.showSplashB);
        press(FIRE);
        assertTrue(game.showSplashC);
        press(FIRE);
        assertTrue(game.showMainMenu);
        press(FIRE);
        assertTrue(game.showOptionsMenu);
        assertFalse(game.showMainMenu);
        press(RIGHT);
        assertEquals(1, game.currentIndex);
        // LEFT from 1 goes to 0 and then wraps to 4, the quit row.
        press(LEFT, LEFT);
        assertEquals(4, game.currentIndex);
        press(FIRE);
        assertTrue(game.showQuitConfirm);
        Image quit = paint();
        assertEquals(0x000000, rgb(quit, 1, 1));
        int bright = 0;
        for (int x = 0; x < width; x++) {
            // Counts pixels above 0xC0C0C0 in a 24-row band around the screen's middle.
            for (int y = height / 2 - 12; y < height / 2 + 12; y++) {
                bright += rgb(quit, x, y) > 0xC0C0C0 ? 1 : 0;
            }
        }
        assertTrue("white text on the quit question", bright > 10);
        press(SOFT_RIGHT);
        assertFalse(game.showQuitConfirm);
        assertTrue(game.showOptionsMenu);
        press(SOFT_LEFT);
        assertTrue(game.showQuitConfirm);
        press(SOFT_LEFT);
        assertFalse(game.running);
        waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    @Test
    public void eachSplashGivesWayAfterTwoSeconds() {
        GameController game = start(width, height);
        // The first paint sets introStarted, after which the splashes advance without keys within
        // waitFor's timeout, but the main menu must not appear.
        paint();
        assertTrue(game.introStarted);
        waitFor("splash B", () -> game.showSplashB);
        waitFor("splash C", () -> game.showSplashC);
        assertFalse(game.showMainMenu);
    }
}
