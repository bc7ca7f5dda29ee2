import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The in-game menu: the left soft key on the map opens the bar (FightGame state 20), select opens
 * the entry's screen (state 21, MoonBoxCanvas.drawScreen) and the right soft key goes back.
 */
public class MenuTest {
    static final int STAR = '*', HASH = '#';

    @BeforeClass
    public static void startGame() {
        GameHarness.newGame();
        // A second character joins through the call a 130@ event makes.
        FightGame.joinPlayer(1, 0);
    }

    /** Backs out of the menu to the map. */
    static void toMap() {
        while (GameCanvas.state == 11 && (FightGame.gameState == 20 || FightGame.gameState == 21)) {
            GameHarness.press(GameHarness.SOFT_RIGHT);
        }
        GameHarness.onMap();
    }

    /** From the map, opens menu entry menu_u = entry. */
    static void open(int entry) {
        toMap();
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitUntil("the menu bar", () -> FightGame.gameState == 20);
        for (int i = 0; i < 8 && FightGame.menu_u != entry; i++) {
            GameHarness.press(FightGame.menu_u < entry ? GameHarness.RIGHT : GameHarness.LEFT);
        }
        GameHarness.press(GameHarness.FIRE);
    }

    @Test
    public void statusShowsEachCharacterAndOnlyTheExactSequenceTogglesTheCheat() {
        open(0);
        assertEquals(0, MoonBoxCanvas.screenMode);
        Player hero = FightGame.man[0];
        int attack = hero.totalAttack, money = hero.money;
        GameHarness.press(GameHarness.RIGHT);
        assertEquals(1, MoonBoxCanvas.selectedPlayer);
        GameHarness.press(GameHarness.LEFT);
        assertEquals(0, MoonBoxCanvas.selectedPlayer);
        // A wrong fourth key, and a fifth key before '#', change nothing.
        GameHarness.press(STAR, '6', '3', '5', '8', HASH, STAR, '6', '3', '5', '9', '9', HASH);
        assertEquals(attack, hero.totalAttack);
        assertEquals(money, hero.money);
        GameHarness.press(STAR, '6', '3', '5', '9', HASH);
        assertEquals(999 + hero.totalAttack - hero.attack, hero.totalAttack);
        assertEquals(10000, hero.money);
        GameHarness.press(STAR, '6', '3', '5', '9', HASH);
        assertEquals(attack, hero.totalAttack);
        assertEquals(money, hero.money);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertEquals(20, FightGame.gameState);
    }

    @Test
    public void healSkillHealsForEnergyAndACostlyOrLockedSkillIsRefused() {
        Player hero = FightGame.man[0];
        hero.addBlood(-100);
        open(1);
        assertEquals(1, MoonBoxCanvas.screenMode);
        int blood = hero.curBlood, energy = hero.curEnergy;
        // Skill 0 of skil.txt: heal 50% of the blood for 10% of the energy.
        GameHarness.press(GameHarness.FIRE);
        assertEquals(Math.min(hero.maxBlood, blood + hero.maxBlood / 2), hero.curBlood);
        assertEquals(energy - hero.maxEnergy / 10, hero.curEnergy);
        // Skill 2 needs level 1: the cursor stops at skill 1.
        GameHarness.press(GameHarness.RIGHT, GameHarness.RIGHT, GameHarness.RIGHT);
        assertEquals(1, MoonBoxCanvas.skillSelection[0]);
        GameHarness.press(GameHarness.LEFT);
        hero.addBlood(-100);
        hero.addEnergy(5 - hero.curEnergy);
        blood = hero.curBlood;
        GameHarness.press(GameHarness.FIRE);
        assertEquals(blood, hero.curBlood);
        assertEquals(5, hero.curEnergy);
        hero.addEnergy(hero.maxEnergy);
    }

    @Test
    public void anItemUsedOnTheChosenCharacterAppliesAndLowersItsCount() {
        Player hero = FightGame.man[0], second = FightGame.man[1];
        second.addBlood(-100);
        open(2);
        assertEquals(2, MoonBoxCanvas.screenMode);
        int slot = MoonBoxCanvas.currentList[0][0], count = MoonBoxCanvas.eatInventory[slot][1];
        int items = MoonBoxCanvas.currentList.length, heroBlood = hero.curBlood, blood = second.curBlood;
        // With both alive the item asks for a character: right picks the second.
        GameHarness.press(GameHarness.FIRE, GameHarness.RIGHT, GameHarness.FIRE);
        ItemDescription item = MoonBoxCanvas.items[MoonBoxCanvas.eatInventory[slot][0]];
        assertEquals(1, item.effects[0][0]);
        assertEquals(blood + item.effects[0][1], second.curBlood);
        assertEquals(heroBlood, hero.curBlood);
        assertEquals(count - 1, MoonBoxCanvas.eatInventory[slot][1]);
        assertEquals(count == 1 ? items - 1 : items, MoonBoxCanvas.currentList.length);
        // The cursor stops at the last owned item: an empty cell cannot be chosen.
        GameHarness.press(GameHarness.DOWN, GameHarness.RIGHT, GameHarness.RIGHT, GameHarness.RIGHT);
        assertEquals(MoonBoxCanvas.currentList.length - 1, MoonBoxCanvas.listCursor);
    }

    @Test
    public void equippingAnItemOfTheSlotsLevelChangesTheSlotAndTheTotals() {
        // Items 23 (level 38, attack 10) and 18 (level 30), given as a 70@ event gives them.
        MoonBoxCanvas.addItem(24, 1);
        MoonBoxCanvas.addItem(19, 1);
        open(3);
        assertEquals(3, MoonBoxCanvas.screenMode);
        Player second = FightGame.man[1];
        // Each slot starts with an item of the level its list shows: 38, 31, 32.
        assertArrayEquals(new int[] {22, 27, 32}, second.equippedItems);
        // The second character's first slot lists the owned level 38 items only, and the bonuses
        // the slots would give: attack 10 + 1 (shoes), defence 3 (clothes) + 2 (shoes).
        GameHarness.press(GameHarness.RIGHT, GameHarness.FIRE);
        assertEquals(1, MoonBoxCanvas.currentList.length);
        assertEquals(23, MoonBoxCanvas.currentList[0][0]);
        assertEquals(11, MoonBoxCanvas.bonusTotals[0]);
        assertEquals(5, MoonBoxCanvas.bonusTotals[1]);
        GameHarness.press(GameHarness.FIRE);
        assertArrayEquals(new int[] {23, 27, 32}, second.equippedItems);
        assertEquals(second.attack + 11, second.totalAttack);
        assertEquals(second.defence + 5, second.totalDefence);
        // The item taken off goes back to the list.
        assertEquals(22, MoonBoxCanvas.currentList[0][0]);
        GameHarness.press(GameHarness.SOFT_RIGHT, GameHarness.SOFT_RIGHT);
        assertEquals(20, FightGame.gameState);
    }

    @Test
    public void volumeMovesWithinItsRangeAndSelectOrBackLeaves() {
        open(6);
        assertEquals(7, MoonBoxCanvas.screenMode);
        for (int i = 0; i < 6; i++) {
            GameHarness.press(GameHarness.LEFT);
        }
        assertEquals(0, FrameTimer.getVolume());
        for (int i = 0; i < 6; i++) {
            GameHarness.press(GameHarness.RIGHT);
        }
        assertEquals(5, FrameTimer.getVolume());
        GameHarness.press(GameHarness.LEFT, GameHarness.FIRE);
        assertEquals(20, FightGame.gameState);
        assertEquals(4, FrameTimer.getVolume());
        open(6);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertEquals(20, FightGame.gameState);
    }
}
