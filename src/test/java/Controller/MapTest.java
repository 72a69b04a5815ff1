/*
 * Tests walking, door transitions, the sign page, an event zone, the star and pound debug keys,
 * blocked cells and camera clamping on the town and field maps. cellX and cellY turn the leader's
 * map coordinates into 8-pixel cells with a right shift of 3, the same cell grid that walkTo steps
 * through. toField assumes the leader starts on the town map.
 */
package Controller;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import Model.GameText;

public class MapTest extends Phone {
    private int cellX() {
        // For example, mapX 90 shifted right by 3 gives cell 11.
        return game.characters[0].mapX >> 3;
    }

    private int cellY() {
        return game.characters[0].mapY >> 3;
    }

    /** From the town, through its door, to the field. */
    private void toField() {
        walkTo(11, 19);
        press(DOWN);
        waitFor("the field", () -> game.currentMap == 1 && game.loadState == 0);
    }

    @Test
    public void newGameShowsThePrologueThenLoadsTheTown() {
        GameController game = menu(width, height);
        // FIRE on the first option starts the prologue, which scrolls by itself, and a second FIRE
        // skips it into loading.
        press(FIRE);
        assertTrue(game.showPrologue);
        int top = game.prologueY;
        waitFor("the prologue to scroll up", () -> game.prologueY < top);
        press(FIRE);
        assertFalse(game.showPrologue);
        assertEquals(GameController.LOADING, game.screenId);
        waitFor("loading", () -> game.loadProgress > 0);
        paint();
        waitFor("the map", () -> game.screenId == GameController.MAP);
        // Loading ends with loadProgress equal to loadTotal, the town's name in runText and the
        // leader on cell (11, 12).
        assertEquals(game.loadTotal, game.loadProgress);
        assertEquals(GameText.locationNames[0], game.runText);
        assertEquals(11, cellX());
        assertEquals(12, cellY());
    }

    @Test
    public void theLeaderWalksAndTheDoorChangesTheMap() {
        GameController game = map(width, height);
        press(RIGHT);
        assertEquals(12, cellX());
        walkTo(11, 19);
        press(DOWN);
        // loadState is 2 right after stepping through the door and returns to 0 once the field is
        // ready. The field arrival cell is (19, 4), encounters are enabled there, and going back
        // up from (19, 3) lands on town row 18 with encounters disabled.
        assertEquals(2, game.loadState);
        paint();
        waitFor("the field", () -> game.currentMap == 1 && game.loadState == 0);
        assertEquals(GameText.locationNames[1], game.runText);
        assertTrue(GameController.encounterEnabled);
        assertEquals(19, cellX());
        assertEquals(4, cellY());
        walkTo(19, 3);
        press(UP);
        waitFor("the town", () -> game.currentMap == 0 && game.loadState == 0);
        assertEquals(18, cellY());
        assertFalse(GameController.encounterEnabled);
    }

    @Test
    public void theSignPageScrollsAndCloses() {
        GameController game = map(width, height);
        walkTo(11, 8);
        press(UP);
        assertTrue(game.showList);
        // The sign page starts at listTop, and each DOWN moves it up one rowHeight. Thirty presses
        // hit the stop, where the text's bottom lies within one row above height minus 28.
        assertEquals(game.listTop, game.listY);
        press(DOWN);
        assertEquals(game.listTop - game.rowHeight, game.listY);
        for (int i = 0; i < 30; i++) {
            press(DOWN);
        }
        int bottom = game.listY + game.listItem.lineCount * game.rowHeight;
        assertTrue(bottom <= height - 28 && bottom > height - 28 - game.rowHeight);
        press(UP);
        assertEquals(7, cellY());
        press(FIRE);
        assertFalse(game.showList);
    }

    @Test
    public void eachKowtowCountsUntilSeven() {
        GameController game = map(width, height);
        toField();
        walkTo(10, 10);
        assertTrue(game.confirmPending);
        // Eight FIRE presses are made, but the zone's count stops at 7.
        for (int i = 0; i < 8; i++) {
            press(FIRE);
        }
        assertEquals(7, game.eventZones[23][5]);
        press(DOWN);
        assertFalse(game.confirmPending);
    }

    @Test
    public void starTogglesHitboxesAndPoundTogglesBattlesOnTheField() {
        GameController game = map(width, height);
        press(Canvas.KEY_STAR);
        assertTrue(game.showHitboxes);
        // With hitboxes on, the pixel 20 right of the camera's offset is pure red. In town, pound
        // leaves encounterOn false, and on the field it toggles it.
        assertEquals(0xFF0000, rgb(paint(), game.camera.offsetX + 20, game.camera.offsetY));
        press(Canvas.KEY_POUND);
        assertFalse(GameController.encounterOn);
        toField();
        press(Canvas.KEY_POUND);
        assertTrue(GameController.encounterOn);
        press(Canvas.KEY_POUND, Canvas.KEY_STAR);
        assertFalse(GameController.encounterOn);
        assertFalse(game.showHitboxes);
    }

    @Test
    public void aBlockedCellStopsTheLeader() {
        GameController game = map(width, height);
        walkTo(1, 12);
        press(LEFT);
        assertEquals(1, cellX());
        walkTo(7, 7);
        press(UP);
        assertEquals(7, cellY());
        // mapData is indexed row then column. Row 6, column 7 holds 1, which blocks the step up
        // from row 7, and row 7 holds 0.
        assertEquals(0, game.mapData[7][7]);
        assertEquals(1, game.mapData[6][7]);
    }

    @Test
    public void theCameraStaysInsideTheMap() {
        GameController game = map(width, height);
        // The town is 192 px tall and is centred when the screen is taller: (208 - 192) / 2 = 8,
        // (320 - 192) / 2 = 64.
        assertEquals(height > 192, game.mapSmallerThanScreen);
        assertEquals(height - 192 > 0 ? (height - 192) / 2 : 0, game.camera.offsetY);
        toField();
        assertEquals(0, game.camera.offsetY);
        walkTo(38, 4);
        // At cell 38 the camera stops at width minus 320, for example -144 on a 176-wide screen,
        // and the overlay keeps the same offset.
        assertEquals(width - 320, game.camera.offsetX);
        assertEquals(game.camera.offsetX, game.overlay.offsetX);
        assertFalse(game.mapSmallerThanScreen);
    }
}
