/*
 * Drives fights with the Fights and GameHarness helpers: a fight started by the 110@ script event
 * and one started by the walking enemy sprite, victory rewards and the level-up that follows,
 * reduced rewards for a hero who out-levels the enemies, defeat leading back to the title, and the
 * quit dialog on the left soft key. Most tests begin a fresh game at Fights.SCRIPT or
 * Fights.WALKER. They raise hero values such as totalAttack or exp to reach a result quickly. Then
 * they step keys until fight or game state fields reach the values they expect.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The two ways into a fight, and its ends: victory, defeat and the quit dialog. */
public class WalkerFightTest {

    /** The walking enemy's event on houshan: the one a sprite stands for. */
    private static int walker() {
        // Scans from index 0 for the first tile index of 1000 or more; elsewhere the tests
        // subtract 1000 from such an index to get its sprite.
        int i = 0;
        while (FightGame.emm.tileIndices[i] < 1000) {
            i++;
        }
        return i;
    }

    private static void assertEnemies(int type) {
        FightScreen f = Fights.fight();
        assertTrue(f.enemyCount == 2 || f.enemyCount == 3);
        for (int i = 0; i < f.enemyCount; i++) {
            assertEquals(type, f.enemies[i].enemyType);
        }
    }

    @Test
    public void theWalkingEnemyAndThe110EventBothStartFights() {
        Fights.newGameAt(Fights.SCRIPT);
        // The event number in this mapLay cell is one-based, so subtracting one gives the
        // eventTexts row that holds the 110@ command.
        assertEquals("1,110@1#1", FightGame.mapData.eventTexts[FightGame.mapLay[4][16][3] - 1][0]);
        Fights.scriptFight();
        assertEquals(0, FightScreen.stageIndex);
        assertEquals(1, FightScreen.winType);
        // A fight started by script has no map event behind it, so fightEvent is -1. The walker
        // fight below records the walker's index instead.
        assertEquals(-1, FightGame.fightEvent);
        assertEnemies(0);
        Fights.newGameAt(Fights.WALKER);
        int walker = walker();
        assertTrue(FightGame.emm.sprites[FightGame.emm.tileIndices[walker] - 1000].blocking);
        Fights.walkerFight();
        assertEquals(walker, FightGame.fightEvent);
        assertEquals(2, FightScreen.stageIndex);
        assertEquals(1, FightScreen.winType);
        assertEnemies(2);
    }

    @Test
    public void victoryPaysPerEnemyLevelsUpAndSwitchesTheWalkerOff() {
        Fights.newGameAt(Fights.WALKER);
        int walker = walker();
        Fights.walkerFight();
        FightScreen f = Fights.fight();
        Player hero = FightGame.man[0];
        // Experience is set one short of the next level, so the fight's reward always crosses it.
        hero.exp = hero.expToNext - 1;
        hero.totalAttack = 999;
        int money = hero.money;
        Fights.attackToTheEnd();
        Fights.rewards();
        // Type 2 (level 6) against level 0: 11 experience and 40 money each.
        int n = f.enemyCount;
        assertArrayEquals(new String[] {hero.name + "获得" + 11 * n + "点经验", "获得" + 40 * n + "金钱"}, FightScreen.resultTexts);
        assertEquals(money + 40 * n, hero.money);
        // Each FIRE press waits until the result line advances or the phase leaves 2, which covers
        // the two reward lines.
        for (int i = 0; i < 2; i++) {
            int index = f.resultIndex;
            Fights.key(GameHarness.FIRE, () -> f.resultIndex != index || f.resultPhase != 2);
        }
        assertEquals(3, f.resultPhase);
        assertArrayEquals(new String[] {hero.name + "等级提升了", hero.name + "学会横扫"}, FightScreen.levelUpTexts);
        assertEquals(1, hero.level);
        assertEquals(hero.maxBlood, hero.curBlood);
        assertEquals(hero.maxEnergy, hero.curEnergy);
        assertEquals(3, MoonBoxCanvas.skillCounts[0]);
        Fights.key(GameHarness.FIRE, () -> f.resultIndex == 1);
        Fights.key(GameHarness.FIRE, () -> FightGame.gameState == 4);
        // The walker's event state becomes -1 and its sprite is switched off, so it does not start
        // the fight again.
        assertEquals(-1, FightGame.mapData.eventStates[5][walker]);
        assertFalse(FightGame.emm.sprites[FightGame.emm.tileIndices[walker] - 1000].active);
        GameHarness.frames(10);
        assertEquals(4, FightGame.gameState);
    }

    @Test
    public void threeLevelsAboveTheEnemiesHalveTheExperienceAndThirdTheMoney() {
        Fights.newGameAt(Fights.SCRIPT);
        Player hero = FightGame.man[0];
        for (int i = 0; i < 3; i++) {
            hero.gainExp(hero.expToNext);
        }
        Fights.scriptFight();
        FightScreen f = Fights.fight();
        hero.totalAttack = 999;
        Fights.attackToTheEnd();
        Fights.rewards();
        // Type 0: level 0, 3 experience, 30 money.
        assertEquals(2 * f.enemyCount, f.rewardExp[0]);
        assertEquals(10 * f.enemyCount, f.rewardMoney);
    }

    /** A fight draws several numbers at once (enemy types, damage); they differ. */
    @Test
    public void drawsInOneBreathDiffer() {
        GameHarness.toTitle();
        java.util.Set<Integer> drawn = new java.util.HashSet<Integer>();
        for (int i = 0; i < 20; i++) {
            // Twenty draws below 1000 have to give at least three distinct values.
            drawn.add(ScreenUtil.randomInt(1000));
        }
        assertTrue(drawn.size() > 2);
    }

    @Test
    public void defeatShowsTheBannerAndGoesBackToTheTitle() {
        Fights.newGameAt(Fights.WALKER);
        Fights.walkerFight();
        FightScreen f = Fights.fight();
        FightGame.man[0].curBlood = 1;
        Fights.attack(Fights.living());
        // With 1 blood left, the enemies' reply to the attack downs the hero, and fightState 98
        // shows the banner.
        Fights.until("the banner", () -> f.fightState == 98);
        GameHarness.waitState(5);
        // FightGame.result 2 made GameCanvas uninstall the game.
        assertNull(FightGame.man[0]);
        assertNull(FightGame.mapData);
    }

    @Test
    public void theLeftSoftKeyAsksBeforeLeavingTheFight() {
        Fights.newGameAt(Fights.SCRIPT);
        Fights.scriptFight();
        Fights.key(GameHarness.SOFT_LEFT, () -> FightGame.subState == 9);
        // No: back to the fight.
        Fights.key(GameHarness.FIRE, () -> FightGame.subState == 0);
        assertTrue(Fights.heroTurn());
        // Yes: the title.
        for (int i = 0; i < 5 && GameCanvas.state != 5; i++) {
            Fights.key(GameHarness.SOFT_LEFT, () -> FightGame.subState == 9);
            GameHarness.press(GameHarness.RIGHT);
            GameHarness.press(GameHarness.FIRE);
        }
        assertEquals(5, GameCanvas.state);
    }
}
