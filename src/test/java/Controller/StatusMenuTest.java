/*
 * Tests the status screen that SOFT_LEFT opens on the map. It has six tabs, 0 to 5, which wrap
 * with LEFT and RIGHT, and the tabs cover equipment, skills, items, place info and system rows.
 * NUM5 switches the selected member once the companion has joined, and recruit() brings the
 * companion in as DialogueShopTest does. Item use with two members first asks which member to
 * treat.
 */
package Controller;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import Model.GameText;

public class StatusMenuTest extends Phone {
    /** Talks the companion into the party. */
    private void recruit() {
        map(width, height);
        walkTo(16, 13);
        press(RIGHT);
        talk(4);
    }

    @Test
    public void tabsCycleAndTheInfoTabNamesThePlace() {
        GameController game = map(width, height);
        press(SOFT_LEFT);
        assertEquals(GameController.STATUS, game.screenId);
        assertEquals(0, game.tabIndex);
        press(LEFT);
        // LEFT wraps tab 0 to 5. Tab 4's info list opens with the current place's name, and two
        // RIGHT presses go 4, 5, 0.
        assertEquals(5, game.tabIndex);
        press(LEFT);
        assertEquals(4, game.tabIndex);
        assertTrue(game.infoList.lines[0].equals(GameText.locationNames[0]));
        press(RIGHT, RIGHT);
        assertEquals(0, game.tabIndex);
        press(Canvas.KEY_NUM5);
        // With only the leader in the party, NUM5 keeps member 0.
        assertEquals(0, game.selectedChar);
        press(SOFT_RIGHT);
        assertEquals(GameController.MAP, game.screenId);
    }

    @Test
    public void equippingChangesTheAttackAndDefenceShown() {
        buyEquipment(width, height);
        press(SOFT_LEFT, RIGHT);
        assertEquals(GameText.unequipped, game.scrollBox.lines[0]);
        press(FIRE);
        // Equipping the sword stores item id 2 in attackBuffs[0][0] and a factor in tenths in
        // attackBuffs[1][0], so attack times the factor over 10 gives 30.
        assertEquals(2, game.attackBuffs[0][0]);
        assertEquals(30, game.characters[0].attack * game.attackBuffs[1][0] / 10);
        assertTrue(game.scrollBox.lines[0].startsWith(GameText.itemNames[2]));
        press(DOWN, FIRE);
        assertEquals(3, game.equippedAccessory[0]);
        // The amulet, id 3, adds its itemStats column 1 to defense for a total of 10.
        assertEquals(10, game.characters[0].defense + game.itemStats[game.equippedAccessory[0]][1]);
        press(UP, FIRE);
        // FIRE on an equipped weapon removes it, leaving id -1 and factor 10, that is times 1.0.
        assertEquals(-1, game.attackBuffs[0][0]);
        assertEquals(10, game.attackBuffs[1][0]);
    }

    @Test
    public void theSkillCursorStaysInItsWindow() {
        GameController game = map(width, height);
        press(SOFT_LEFT, RIGHT, RIGHT);
        assertTrue(game.scrollBox.lines[0].startsWith(GameText.skillNames[0]));
        press(DOWN);
        // The box's first line names the skill under the cursor. DOWN past the second skill leaves
        // the cursor at 1 and the scroll at 0.
        assertEquals(1, game.skillCursor);
        assertTrue(game.scrollBox.lines[0].startsWith(GameText.skillNames[1]));
        press(DOWN);
        assertEquals(1, game.skillCursor);
        assertEquals(0, game.skillScroll);
        press(UP);
        assertEquals(0, game.skillCursor);
    }

    @Test
    public void aPotionHealsAndIsUsedUp() {
        GameController game = map(width, height);
        game.characters[0].hp = 30;
        // LEFT three times from tab 0 goes 5, 4, 3 to the items tab.
        press(SOFT_LEFT, LEFT, LEFT, LEFT);
        assertEquals(3, game.tabIndex);
        // The potion's icon shows in the first row, outside the gold tag's clip.
        assertEquals(rgb(XConnection.loadImage("items"), 0, 0), rgb(paint(), width < 240 ? 27 : 32, 74));
        // The potion heals 30 to 80 and its count drops from 3 to 2. The next item restores mp
        // from 0 to 30, and as the last of its kind its column goes and the cursor returns to 0.
        press(FIRE);
        assertEquals(80, game.characters[0].hp);
        assertEquals(2, game.inventory[1][0]);
        game.characters[0].mp = 0;
        press(DOWN, FIRE);
        assertEquals(30, game.characters[0].mp);
        assertEquals(1, game.inventory[0].length);
        assertEquals(0, game.itemCursor);
    }

    @Test
    public void healingStopsAtTheMaximum() {
        GameController game = map(width, height);
        game.characters[0].hp = game.characters[0].maxHp - 10;
        press(SOFT_LEFT, LEFT, LEFT, LEFT, FIRE);
        // A heal that would pass maxHp stops at maxHp.
        assertEquals(game.characters[0].maxHp, game.characters[0].hp);
    }

    @Test
    public void fiveSwitchesCharacterAndItemsAskWhichMember() {
        recruit();
        press(SOFT_LEFT, Canvas.KEY_NUM5);
        assertEquals(1, game.selectedChar);
        press(RIGHT, RIGHT);
        // Member 1's skill list starts at skillNames[2].
        assertTrue(game.scrollBox.lines[0].startsWith(GameText.skillNames[2]));
        press(Canvas.KEY_NUM5);
        assertEquals(0, game.selectedChar);
        game.characters[1].hp = 10;
        press(RIGHT, FIRE);
        assertTrue(game.choosingMember);
        // With two members, FIRE on a potion opens member choice. DOWN and FIRE pick member 1, who
        // heals from 10 to 60.
        press(DOWN, FIRE);
        assertFalse(game.choosingMember);
        assertEquals(60, game.characters[1].hp);
    }

    @Test
    public void theSystemRowsOpenSettingsHelpAndTheTitle() {
        GameController game = map(width, height);
        press(SOFT_RIGHT);
        // SOFT_RIGHT on the map opens status straight on the system tab, 5.
        assertEquals(5, game.tabIndex);
        press(FIRE);
        assertEquals(GameController.SETTINGS, game.screenId);
        // SOFT_RIGHT from settings or help comes back to the status screen, not the map.
        press(SOFT_RIGHT, DOWN, FIRE);
        assertEquals(GameController.HELP, game.screenId);
        press(SOFT_RIGHT);
        assertEquals(GameController.STATUS, game.screenId);
        press(DOWN, DOWN, FIRE);
        assertEquals(GameController.START, game.screenId);
        assertTrue(game.showOptionsMenu);
    }
}
