import static org.junit.Assert.*;

import org.junit.Test;

/** A fight from the 110@ event on houshan: the command menu, attacks, skills and items. */
public class ScriptFightTest {

    @Test
    public void attackHitsTheChosenEnemyWhichDiesAndTheEnemiesStrikeBack() {
        Fights.newGameAt(Fights.SCRIPT);
        Fights.scriptFight();
        FightScreen f = Fights.fight();
        Player hero = FightGame.man[0];
        // Left and right move the cursor and stop at both ends.
        GameHarness.press(GameHarness.LEFT, GameHarness.LEFT, GameHarness.LEFT);
        assertEquals(0, f.menuCursor[0]);
        GameHarness.press(GameHarness.RIGHT, GameHarness.RIGHT, GameHarness.RIGHT);
        assertEquals(2, f.menuCursor[0]);
        int blood = hero.curBlood;
        Fights.attack(1);
        FightEnemy e = f.enemies[1];
        Fights.until("the hit", () -> e.state3 == 21);
        assertEquals(50 - e.health, e.damageNumber.value);
        assertTrue(e.damageNumber.value > 0);
        assertEquals(50, f.enemies[0].health);
        // The enemies take their turns and hurt the hero; the loss is shown.
        Fights.until("an enemy's blow", () -> f.players[0].state2 == 1);
        assertEquals(blood - hero.curBlood, f.players[0].damageNumbers[0].value);
        assertTrue(hero.curBlood < blood);
        while (Fights.heroTurn() && e.health > 0) {
            Fights.attack(1);
        }
        Fights.until("the death", () -> e.state3 == 22);
        Fights.until("the end of the death", () -> !e.active);
    }

    @Test
    public void skillsPayEnergyAndStopAtTheCharactersLevel() {
        Fights.newGameAt(Fights.SCRIPT);
        Player hero = FightGame.man[0];
        hero.gainExp(hero.expToNext);
        Fights.scriptFight();
        FightScreen f = Fights.fight();
        Fights.command(0);
        assertEquals(4, f.fightState);
        // At level 1 the fourth skill (level 3) is out of reach.
        GameHarness.press(GameHarness.RIGHT, GameHarness.RIGHT, GameHarness.RIGHT);
        assertEquals(2, MoonBoxCanvas.skillSelection[0]);
        // Short of energy, select does nothing; back leaves the list with the menu live.
        hero.curEnergy = 5;
        GameHarness.press(GameHarness.FIRE);
        assertEquals(4, f.fightState);
        Fights.key(GameHarness.SOFT_RIGHT, () -> f.fightState == 1);
        assertEquals(0, f.subState);
        hero.curEnergy = hero.maxEnergy;
        // One enemy: 8 energy.
        Fights.command(0);
        Fights.skill(1);
        Fights.target(0);
        assertEquals(hero.maxEnergy - 8, hero.curEnergy);
        Fights.until("the skill's hit", () -> f.enemies[0].state3 == 21);
        assertEquals(50, f.enemies[1].health);
        // All enemies: 20 energy.
        assertTrue(Fights.heroTurn());
        int energy = hero.curEnergy;
        int[] health = new int[f.enemyCount];
        for (int i = 0; i < health.length; i++) {
            health[i] = f.enemies[i].health;
        }
        Fights.command(0);
        Fights.skill(2);
        assertEquals(energy - 20, hero.curEnergy);
        Fights.until("every enemy hit", () -> {
            for (int i = 0; i < health.length; i++) {
                if (health[i] > 0 && f.enemies[i].health >= health[i]) {
                    return false;
                }
            }
            return true;
        });
        // Heal: 10% of the energy for half the blood.
        if (Fights.heroTurn()) {
            int blood = hero.curBlood;
            energy = hero.curEnergy;
            Fights.command(0);
            Fights.skill(0);
            assertEquals(energy - hero.maxEnergy / 10, hero.curEnergy);
            Fights.until("the heal", () -> hero.curBlood == Math.min(hero.maxBlood, blood + hero.maxBlood / 2));
        }
    }

    @Test
    public void aHealingItemIsUsedUpAndEndsTheTurn() {
        Fights.newGameAt(Fights.SCRIPT);
        Fights.scriptFight();
        FightScreen f = Fights.fight();
        Player hero = FightGame.man[0];
        hero.curBlood = 60;
        Fights.command(2);
        assertEquals(5, f.fightState);
        // Back leaves the list, and the menu is still the hero's.
        Fights.key(GameHarness.SOFT_RIGHT, () -> f.fightState == 1);
        assertEquals(0, f.subState);
        Fights.command(2);
        assertEquals(0, MoonBoxCanvas.currentList[MoonBoxCanvas.listCursor][0]);
        Fights.key(GameHarness.FIRE, () -> f.fightState == 1);
        // 金创药 gives 50 blood, and it was the only one.
        assertEquals(110, hero.curBlood);
        assertEquals(0, MoonBoxCanvas.eatInventory[0][1]);
        // The turn is over: no second action before the enemies'.
        assertEquals(2, f.subState);
        Fights.until("the enemies' turn", () -> f.attackOrder[f.attackTurn] >= 2);
        assertTrue(Fights.heroTurn());
        Fights.command(2);
        assertEquals(2, MoonBoxCanvas.currentList.length);
        assertEquals(1, MoonBoxCanvas.currentList[0][0]);
    }
}
