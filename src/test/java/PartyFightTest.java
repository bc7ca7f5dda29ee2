import static org.junit.Assert.*;

import org.junit.Test;

/** The second character joins (130@ on houshan) and fights beside the hero. */
public class PartyFightTest {

    private static void join() {
        Fights.newGameAt(new int[] {15, 4});
        Fights.key(GameHarness.FIRE, () -> FightGame.man[1].active);
        assertEquals(1, FightGame.man[1].playerType);
        // The message after 130@ waits for a key before the event switches itself off.
        GameHarness.waitDialog();
        assertEquals(0, FightGame.mapData.eventStates[5][5]);
        GameHarness.pageKey();
        Fights.until("the event off", () -> FightGame.gameState == 4 && FightGame.mapData.eventStates[5][5] == -1);
    }

    /** Waits for the character's turn. */
    private static void turn(int player) {
        assertTrue(Fights.heroTurn());
        assertEquals(player, Fights.fight().attackTurn);
    }

    /** The hero's 回气 on a side. */
    private static void heal(int side) {
        FightScreen f = Fights.fight();
        turn(0);
        Fights.command(0);
        Fights.skill(0);
        Fights.key(side == 0 ? GameHarness.LEFT : GameHarness.RIGHT, () -> FightScreen.targetSide == side);
        Fights.key(GameHarness.FIRE, () -> f.subState == 2);
    }

    /** Fights on until the second character is down and the hero has the turn. */
    private static void untilTheSecondFalls() {
        FightScreen f = Fights.fight();
        FightGame.man[1].curBlood = 1;
        while (Fights.heroTurn() && (f.players[1].state2 != 2 || f.attackTurn != 0)) {
            Fights.attack(Fights.living());
        }
        assertEquals(2, f.players[1].state2);
    }

    @Test
    public void theSecondCharacterAttacksUsesItsSkillsAndIsHealed() {
        join();
        Player second = FightGame.man[1];
        second.gainExp(second.expToNext);
        second.curBlood = 30;
        Fights.moveTo(Fights.SCRIPT);
        Fights.scriptFight();
        FightScreen f = Fights.fight();
        assertEquals(2, f.playerCount);
        heal(1);
        Fights.until("the heal", () -> second.curBlood == 30 + second.maxBlood / 2);
        // A plain attack.
        turn(1);
        int e = Fights.living();
        int health = f.enemies[e].health;
        Fights.attack(e);
        Fights.until("its blow", () -> f.enemies[e].health < health);
        // 春风 (15% of the energy), 飞鞭 (8) on one enemy, 乱舞 (20) on all.
        int[] costs = {second.maxEnergy * 15 / 100, 8, 20};
        for (int skill = 0; skill < 3; skill++) {
            heal(1);
            turn(1);
            int energy = second.curEnergy;
            Fights.command(0);
            Fights.skill(skill);
            Fights.target(Fights.living());
            assertEquals(energy - costs[skill], second.curEnergy);
            assertEquals(12 + skill, f.players[1].state2);
            Fights.until("its skill", () -> f.players[1].state2 == 0);
        }
    }

    @Test
    public void aReviveItemRaisesAFallenAllyAndAWinRevivesTheFallen() {
        join();
        Player hero = FightGame.man[0];
        Player second = FightGame.man[1];
        MoonBoxCanvas.addItem(11, 1);
        Fights.moveTo(Fights.WALKER);
        Fights.walkerFight();
        FightScreen f = Fights.fight();
        hero.maxBlood = hero.curBlood = 999;
        untilTheSecondFalls();
        // 还魂丹 on the second character: 100 blood.
        Fights.command(2);
        Fights.key(GameHarness.RIGHT, () -> MoonBoxCanvas.listCursor == 3);
        assertEquals(10, MoonBoxCanvas.currentList[3][0]);
        Fights.key(GameHarness.FIRE, () -> MoonBoxCanvas.eatPhase == 1);
        Fights.key(GameHarness.RIGHT, () -> MoonBoxCanvas.eatTarget == 1);
        Fights.key(GameHarness.FIRE, () -> f.fightState == 1);
        assertEquals(100, second.curBlood);
        assertEquals(0, f.players[1].state2);
        assertEquals(0, MoonBoxCanvas.eatInventory[10][1]);
        turn(1);
        // Down again, it gets no experience from the win and stands up with a tenth of its blood.
        untilTheSecondFalls();
        hero.totalAttack = 999;
        Fights.attackToTheEnd();
        Fights.rewards();
        assertEquals(0, f.rewardExp[1]);
        Fights.key(GameHarness.FIRE, () -> FightGame.gameState == 4);
        assertEquals(second.maxBlood / 10, second.curBlood);
    }
}
