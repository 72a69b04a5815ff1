/*
 * Drives random battles in the emulated MIDlet with key presses from the Phone base and then
 * checks the controller's fields. battle() walks the leader from the town through its door to the
 * field, turns encounters back on with the pound key and paces until a battle screen appears.
 * turn() waits for the party's menu or for the battle to end, and every test calls it before
 * pressing menu keys. Tests that set stats before the fight call map() first, because battle()
 * keeps a game that already shows the town map.
 */
package Controller;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class BattleTest extends Phone {
    /** Walks to the field with random battles on and steps until one starts. */
    private GameController battle() {
        // A new game starts only when there is no controller, the screen is not the map, or the
        // map is not the town. Otherwise stats set by the test survive.
        if (game == null || game.screenId != GameController.MAP || game.currentMap != 0) {
            map(width, height);
        }
        walkTo(11, 19);
        press(DOWN);
        waitFor("the field", () -> game.currentMap == 1 && game.loadState == 0);
        // map() switched encounters off, and on the field the pound key turns them back on.
        press(Canvas.KEY_POUND);
        // Alternating DOWN and UP keeps the leader near the door while steps add up. The loop has
        // no step limit of its own: it ends when loadState leaves 0 or the screen changes, and the
        // waitFor after it gives up after 10 seconds.
        for (int i = 0; game.loadState == 0 && game.screenId == GameController.MAP; i++) {
            press(i % 2 == 0 ? DOWN : UP);
        }
        waitFor("the battle", () -> game.screenId == GameController.BATTLE);
        // The units array holds both sides, so leftCount plus rightCount must equal its length.
        assertEquals(game.rightCount + game.leftCount, game.units.length);
        return game;
    }

    private static void turn() {
        // Returning also when the battle screen has gone lets win and defeat loops stop.
        waitFor("the party's turn", () -> game.menuState == 1 || game.screenId != GameController.BATTLE);
    }

    @Test
    public void attacksWinTheBattleWithGoldExpAndALevel() {
        map(width, height);
        Character leader = game.characters[0];
        leader.attack = 100;
        // With exp one below maxExp, the battle's reward levels the leader up. Level 2 then brings
        // maxExp 75, maxHp 110 and attack 102, from the attack of 100 set here.
        leader.exp = leader.maxExp - 1;
        battle();
        int gold = game.gold;
        // Expected gold is the current gold plus column 6 of the enemyStats row for each of the
        // first leftCount entries of enemyKinds.
        for (int i = 0; i < game.leftCount; i++) {
            gold += game.enemyStats[game.enemyKinds[i]][6];
        }
        turn();
        while (game.screenId == GameController.BATTLE) {
            // The first FIRE picks Attack and opens target choice (menuState 4). The second
            // strikes, so damageValue must be positive.
            press(FIRE);
            assertEquals(4, game.menuState);
            press(FIRE);
            assertTrue(game.damageValue > 0);
            turn();
        }
        assertEquals(GameController.MAP, game.screenId);
        assertEquals(gold, game.gold);
        assertEquals(2, leader.level);
        assertEquals(75, leader.maxExp);
        assertEquals(110, leader.maxHp);
        assertEquals(102, leader.attack);
    }

    @Test
    public void skillsCostMpAndHeal() {
        GameController game = battle();
        Character leader = game.characters[0];
        // The first enemy sits in units right after the rightCount entries.
        Character enemy = game.units[game.rightCount];
        turn();
        // DOWN and FIRE open the skill list (menuState 2), and two more FIREs cast the first skill
        // on the target. The enemy loses 30 minus its defense.
        press(DOWN, FIRE);
        assertEquals(2, game.menuState);
        press(FIRE, FIRE);
        assertEquals(22, leader.mp);
        assertEquals(enemy.maxHp - (30 - enemy.defense), enemy.hp);
        leader.hp = 20;
        turn();
        // The second skill heals the leader from 20 to 60 and takes mp from 22 to 12.
        press(DOWN, FIRE, DOWN, FIRE);
        assertEquals(3, game.menuState);
        press(FIRE);
        assertEquals(60, leader.hp);
        assertEquals(12, leader.mp);
    }

    @Test
    public void anItemFromTheGridHealsTheActor() {
        GameController game = battle();
        game.characters[0].hp = 10;
        turn();
        // The third menu row opens the item grid, whose first row has two entries. SOFT_RIGHT
        // backs out to menuState 1, and FIRE reopens the grid.
        press(DOWN, DOWN, FIRE);
        assertEquals(GameController.ITEMS, game.screenId);
        assertEquals(2, game.shopGrid[0].length);
        press(SOFT_RIGHT);
        assertEquals(1, game.menuState);
        press(FIRE);
        assertEquals(GameController.ITEMS, game.screenId);
        // Using the potion heals 10 to 60, drops its count from 3 to 2 and returns to the battle
        // at menuState 0.
        press(FIRE);
        assertEquals(GameController.BATTLE, game.screenId);
        assertEquals(60, game.characters[0].hp);
        assertEquals(2, game.inventory[1][0]);
        assertEquals(0, game.menuState);
    }

    @Test
    public void defeatLeadsBackToTheTitleMenu() {
        map(width, height);
        // With power 0 and 1 hp, the leader falls, and FIRE on the defeat screen returns to the
        // title's options menu.
        game.characters[0].power = 0;
        game.characters[0].hp = 1;
        battle();
        waitFor("the defeat", () -> game.screenId == GameController.DEFEAT);
        press(FIRE);
        assertEquals(GameController.START, game.screenId);
        assertTrue(game.showOptionsMenu);
    }

    @Test
    public void weaponAndAccessoryEnterTheDamage() {
        buyEquipment(width, height);
        // SOFT_LEFT opens status, RIGHT picks the equipment tab, FIRE equips the sword, DOWN and
        // FIRE equip the amulet, and SOFT_RIGHT closes. Incoming damage is enemy attack minus 10,
        // with a floor of 1, and the leader's hit then deals 30 minus defense.
        press(SOFT_LEFT, RIGHT, FIRE, DOWN, FIRE, SOFT_RIGHT);
        battle();
        Character enemy = game.units[game.rightCount];
        assertEquals(Math.max(1, enemy.attack - 10), game.damage(game.rightCount, 0, 10));
        turn();
        press(FIRE, FIRE);
        assertEquals(enemy.maxHp - (30 - enemy.defense), enemy.hp);
    }

    @Test
    public void damageIsNeverBelowOne() {
        GameController game = battle();
        Character enemy = game.units[game.rightCount];
        // A defense of 100 outweighs any attack here, yet the hit still takes exactly 1 hp.
        enemy.defense = 100;
        turn();
        press(FIRE, FIRE);
        assertEquals(enemy.maxHp - 1, enemy.hp);
    }

    @Test
    public void tooLittleMpCastsNothing() {
        GameController game = battle();
        // With 5 mp the cast fails: the skill list stays open and mp is unchanged.
        game.characters[0].mp = 5;
        turn();
        press(DOWN, FIRE, FIRE);
        assertEquals(2, game.menuState);
        assertEquals(5, game.characters[0].mp);
    }
}
