/*
 * Tests the settings, volume, help and about screens, all reached from the title's options menu
 * that menu() leaves open. In each test, RIGHT and FIRE on that menu open settings, and SOFT_RIGHT
 * returns to the title. Settings labels show "开" for on and "关" for off.
 */
package Controller;

import static org.junit.Assert.*;

import org.junit.Test;

public class SettingsTest extends Phone {
    @Test
    public void settingsRowsChangeTheirValues() {
        GameController game = menu(width, height);
        press(RIGHT, FIRE);
        assertEquals(GameController.SETTINGS, game.screenId);
        assertEquals("开", game.optionLabels[0][1]);
        // FIRE on row 0 turns sound off, and SOFT_LEFT turns it back on.
        press(FIRE);
        assertEquals(0, game.soundOn);
        assertEquals("关", game.optionLabels[0][1]);
        press(SOFT_LEFT);
        assertEquals(1, game.soundOn);
        // UP from row 0 wraps to row 2, the encounter switch.
        press(UP);
        assertEquals(2, game.optionIndex);
        press(FIRE);
        assertFalse(GameController.encounterOn);
        assertEquals("关", game.optionLabels[2][1]);
        press(SOFT_RIGHT);
        assertEquals(GameController.START, game.screenId);
        assertTrue(game.showOptionsMenu);
    }

    @Test
    public void volumeChangesBySteps() {
        GameController game = menu(width, height);
        press(RIGHT, FIRE, DOWN, FIRE);
        assertEquals(GameController.VOLUME, game.screenId);
        press(RIGHT);
        // Volume starts at 50 and moves in steps of 5. The settings label shows the level divided
        // by 5, so 45 shows "9".
        assertEquals(55, game.volumeLevel);
        press(LEFT, LEFT);
        assertEquals(45, game.volumeLevel);
        press(FIRE);
        assertEquals(GameController.SETTINGS, game.screenId);
        assertEquals("9", game.optionLabels[1][1]);
    }

    @Test
    public void volumeStopsAtZeroAndHundred() {
        GameController game = menu(width, height);
        press(RIGHT, FIRE, DOWN, FIRE);
        // Ten LEFT presses already reach 0 from 50, so the eleventh checks the floor. Twenty RIGHT
        // presses reach 100, so the twenty-first checks the ceiling, which shows as "20".
        for (int i = 0; i < 11; i++) {
            press(LEFT);
        }
        assertEquals(0, game.volumeLevel);
        for (int i = 0; i < 21; i++) {
            press(RIGHT);
        }
        assertEquals(100, game.volumeLevel);
        press(SOFT_RIGHT);
        assertEquals("20", game.optionLabels[1][1]);
    }

    @Test
    public void helpTabsAndAbout() {
        GameController game = menu(width, height);
        press(RIGHT, RIGHT, FIRE);
        assertEquals(GameController.HELP, game.screenId);
        // Three RIGHT presses end on the last help tab, and LEFT steps back one.
        press(RIGHT, RIGHT, RIGHT);
        assertEquals(game.helpItems.length - 1, game.selectedTab);
        press(LEFT);
        assertEquals(game.helpItems.length - 2, game.selectedTab);
        press(SOFT_RIGHT);
        assertEquals(GameController.START, game.screenId);
        press(RIGHT, FIRE);
        assertEquals(GameController.ABOUT, game.screenId);
        // On the about screen, RIGHT leaves selectedTab at 0.
        press(RIGHT);
        assertEquals(0, game.selectedTab);
        press(SOFT_RIGHT);
        assertEquals(GameController.START, game.screenId);
    }
}
