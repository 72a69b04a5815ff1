/*
 * Tests dialogue with the shopkeeper and the companion, and buying and selling in the shop.
 * shopkeeper() starts a new game and walks onto the shopkeeper's cell, which opens the dialogue.
 * It then talks through two entries, waits for the choice to accept keys and presses RIGHT choice
 * times before FIRE. Buying lists shopGoods, while selling lists the inventory array itself, so a
 * sale changes the same array the shop shows. In the asserts, inventory row 0 holds goods ids and
 * row 1 their counts.
 */
package Controller;

import static org.junit.Assert.*;

import org.junit.Test;

public class DialogueShopTest extends Phone {
    /** Talks to the shopkeeper and picks choice (0 buy, 1 sell, 2 leave). */
    private void shopkeeper(int choice) {
        map(width, height);
        walkTo(5, 9);
        talk(2);
        // inputLocked stays set while an entry slides in, and the choice is pressed only once it
        // clears.
        waitFor("the choice", () -> !game.inputLocked);
        for (int i = 0; i < choice; i++) {
            press(RIGHT);
        }
        press(FIRE);
    }

    @Test
    public void theShopkeepersDialogueRunsToItsChoice() {
        GameController game = map(width, height);
        walkTo(5, 9);
        // Stepping onto cell (5, 9) opens the locked dialogue at once, headed "cz".
        assertTrue(game.dialogActive);
        assertTrue(game.inputLocked);
        assertEquals("cz", game.headKey);
        press(FIRE);
        assertEquals(0, game.headIndex);
        talk(1);
        assertEquals(1, game.headIndex);
        assertEquals("aa", game.headKey);
        talk(1);
        assertEquals(5, game.dialogueState);
        waitFor("the choice", () -> !game.inputLocked);
        // RIGHT steps tradeMode 0, 1, 2 and wraps from 2 back to 0. LEFT then wraps to 2, leave,
        // and FIRE closes the dialogue.
        press(RIGHT, RIGHT);
        assertEquals(2, game.tradeMode);
        press(RIGHT);
        assertEquals(0, game.tradeMode);
        press(LEFT, FIRE);
        assertFalse(game.dialogActive);
        assertEquals(GameController.MAP, game.screenId);
    }

    @Test
    public void theCompanionJoinsTheParty() {
        GameController game = map(width, height);
        Character companion = game.companion;
        walkTo(16, 13);
        press(RIGHT);
        assertEquals("ba", game.headKey);
        talk(4);
        assertFalse(game.dialogActive);
        assertEquals(1, game.partyState);
        // Joining moves the companion out of objects into characters[1] and sets partyState 1.
        assertSame(companion, game.characters[1]);
        for (int i = 0; i < game.objectCount; i++) {
            assertNotSame(companion, game.objects[i]);
        }
        // Walking afterwards must not reopen the finished dialogue.
        press(DOWN, UP);
        assertFalse(game.dialogActive);
    }

    @Test
    public void buyingTakesGoldAndFillsTheInventory() {
        shopkeeper(0);
        assertEquals(GameController.SHOP, game.screenId);
        assertSame(game.shopGoods, game.shopItems);
        // The last line of the scroll box ends with the price 20. FIRE buys good 0: gold falls
        // from 200 to 180 and its count rises to 4.
        assertTrue(game.scrollBox.lines[game.scrollBox.lineCount - 1].endsWith("20"));
        press(FIRE);
        assertEquals(180, game.gold);
        assertEquals(4, game.inventory[1][0]);
        // Good 3 costs 80, taking gold from 180 to 100, and is appended as id 3 in column 2.
        press(RIGHT, RIGHT, RIGHT);
        assertEquals(3, game.shopCursor);
        press(FIRE);
        assertEquals(100, game.gold);
        assertEquals(3, game.inventory[0][2]);
        press(SOFT_RIGHT);
        assertEquals(GameController.MAP, game.screenId);
    }

    @Test
    public void tooLittleGoldBuysNothing() {
        shopkeeper(0);
        // Two buys of good 2 spend all 200 gold. The third FIRE buys nothing and adds no column.
        press(RIGHT, RIGHT, FIRE, FIRE);
        assertEquals(0, game.gold);
        press(FIRE);
        assertEquals(0, game.gold);
        assertEquals(2, game.inventory[1][2]);
        assertEquals(3, game.inventory[0].length);
    }

    @Test
    public void sellingGivesHalfThePrice() {
        shopkeeper(1);
        assertEquals(GameController.SHOP, game.screenId);
        assertSame(game.inventory, game.shopItems);
        // Good 0 sells for 10, half of 20, so gold goes from 200 to 210 and the count from 3 to 2.
        press(FIRE);
        assertEquals(210, game.gold);
        assertEquals(2, game.inventory[1][0]);
    }

    @Test
    public void sellingTheLastOneRemovesIt() {
        shopkeeper(1);
        // Column 1 sells for 15. As its last unit, the column is dropped from the shared array and
        // the cursor falls back to 0.
        press(RIGHT, FIRE);
        assertEquals(215, game.gold);
        assertEquals(1, game.inventory[0].length);
        assertEquals(1, game.shopItems[0].length);
        assertEquals(0, game.shopCursor);
    }
}
