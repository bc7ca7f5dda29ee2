import static org.junit.Assert.*;

/**
 * Test helper for fights on houshan (location 5): a new game with the hero put on a tile, and the
 * characters' actions, each pressing until its effect shows.
 */
public class Fights {
    /** Facing the 110@ event (formation 0) at (16,3). */
    public static final int[] SCRIPT = {15, 2};
    /** On the walking enemy's path (npc2: formation 2). */
    public static final int[] WALKER = {6, 2};

    private static FightScreen stale;

    public static FightScreen fight() {
        return FightGame.fightScreen;
    }

    /** Waits for the condition, and for the frame that made it true to end. */
    public static void until(String what, GameHarness.Condition c) {
        GameHarness.waitUntil(what, c);
        GameHarness.frames(1);
    }

    /** Presses the key until the condition holds. */
    public static void key(int key, GameHarness.Condition done) {
        for (int i = 0; i < 8 && !done.holds(); i++) {
            GameHarness.press(key);
        }
        GameHarness.frames(1);
        assertTrue("key " + key + " took no effect", done.holds());
    }

    /** Starts a new game from wherever the game is and puts the hero on houshan at the tile. */
    public static void newGameAt(int[] tile) {
        GameHarness.start();
        stale = fight();
        GameHarness.newGame();
        moveTo(tile);
        until("houshan", () -> FightGame.mapID == 5 && FightGame.gameState != 2 && !ScreenUtil.shadowActive);
    }

    /** Puts the hero on a tile of houshan between two frames, as a 90@ event does. */
    public static void moveTo(int[] tile) {
        javax.microedition.lcdui.Display.getDisplay(GameHarness.game).callSerially(() -> FightGame.enterMap(GameData.locationIds[5], tile[0], tile[1]));
        GameHarness.frames(2);
    }

    /** From the tile facing it, runs the 110@ event and waits for the hero's first turn. */
    public static void scriptFight() {
        key(GameHarness.FIRE, () -> FightGame.gameState == 29);
        until("the fight", () -> fight() != stale && fight() != null);
        assertTrue(heroTurn());
    }

    /** Waits for the walking enemy to touch the hero and for the hero's first turn. */
    public static void walkerFight() {
        until("the fight", () -> FightGame.gameState == 29 && fight() != stale && fight() != null);
        assertTrue(heroTurn());
    }

    /** Waits until a character's command menu is live (true) or the fight is decided (false). */
    public static boolean heroTurn() {
        until("a character's turn", () -> {
            FightScreen f = fight();
            return FightGame.gameState != 29 || f == null || f.fightState >= 98 || !ScreenUtil.shadowActive && FightGame.subState == 0
                    && f.fightState == 1 && !f.firstFrame && f.subState == 0 && f.attackOrder[f.attackTurn] < 2;
        });
        FightScreen f = fight();
        return FightGame.gameState == 29 && f != null && f.fightState == 1;
    }

    /** Moves the command cursor (0 skill, 1 attack, 2 item) and selects it. */
    public static void command(int entry) {
        FightScreen f = fight();
        while (f.menuCursor[f.attackTurn] != entry) {
            int from = f.menuCursor[f.attackTurn];
            key(from < entry ? GameHarness.RIGHT : GameHarness.LEFT, () -> f.menuCursor[f.attackTurn] != from);
        }
        key(GameHarness.FIRE, () -> f.fightState != 1 || f.subState != 0);
    }

    /** In the skill list (state 4), picks the skill. */
    public static void skill(int index) {
        FightScreen f = fight();
        int player = f.attackOrder[f.attackTurn];
        while (MoonBoxCanvas.skillSelection[player] != index) {
            int from = MoonBoxCanvas.skillSelection[player];
            key(from < index ? GameHarness.RIGHT : GameHarness.LEFT, () -> MoonBoxCanvas.skillSelection[player] != from);
        }
        key(GameHarness.FIRE, () -> f.fightState == 1);
    }

    /** In target choice, moves the arrow to the enemy and confirms; with one enemy left it goes alone. */
    public static void target(int enemy) {
        FightScreen f = fight();
        for (int i = 0; i < 3 && f.subState == 1 && f.targetIndex != enemy; i++) {
            int from = f.targetIndex;
            key(from < enemy ? GameHarness.RIGHT : GameHarness.LEFT, () -> f.targetIndex != from || f.subState != 1);
        }
        key(GameHarness.FIRE, () -> f.subState == 2);
    }

    public static void attack(int enemy) {
        command(1);
        target(enemy);
    }

    public static int living() {
        for (int i = 0; i < fight().enemyCount; i++) {
            if (fight().enemies[i].health > 0) {
                return i;
            }
        }
        return -1;
    }

    /** Attacks on every turn until the fight is decided. */
    public static void attackToTheEnd() {
        while (heroTurn()) {
            attack(living());
        }
    }

    public static void rewards() {
        assertEquals(99, fight().fightState);
        until("the rewards", () -> fight().resultPhase == 2);
    }
}
