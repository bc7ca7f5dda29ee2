import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The shop keepers of fangjian1 (event 1 consumables, south-east of the arrival tile (10,9); event
 * 2 equipment, north-east of it): 120@, the two-choice menu, the lists, trading and leaving.
 */
public class ShopTest {
    static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT,
            RIGHT = GameHarness.RIGHT, FIRE = GameHarness.FIRE, SOFT_RIGHT = GameHarness.SOFT_RIGHT;
    /** The direction keys that turn the hero to the keepers; both block the way. */
    static final int EAT = RIGHT, CLOTH = UP;

    @BeforeClass
    public static void walkToTheShop() {
        GameHarness.newGame();
        // (16,9) to location 0's exit at (19,9), then from location 2's (10,9) to its exit at (9,8).
        GameHarness.walk(UP, RIGHT, RIGHT);
        GameHarness.onMap();
        GameHarness.walk(LEFT);
        GameHarness.onMap();
        assertEquals(3, FightGame.mapID);
    }

    @Before
    public void onTheMapWithTheStartingMoneyAndGoods() {
        if (FightGame.gameState == 8) {
            GameHarness.press(SOFT_RIGHT);
        }
        GameHarness.onMap();
        FightGame.man[0].money = 200;
        MoonBoxCanvas.resetInventory();
    }

    static void open(int keeper, int... k) {
        GameHarness.press(keeper, FIRE);
        GameHarness.waitUntil("the shop", new GameHarness.Condition() {
            public boolean holds() {
                return FightGame.gameState == 8;
            }
        });
        GameHarness.press(k);
    }

    static int money() {
        return FightGame.man[0].money;
    }

    static int[] ids() {
        int[] ids = new int[MoonBoxCanvas.currentList.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = MoonBoxCanvas.currentList[i][0];
        }
        return ids;
    }

    @Test
    public void eachKeeperOpensTheMenuOfItsKind() {
        open(EAT);
        assertEquals(14, MoonBoxCanvas.shopState);
        GameHarness.press(SOFT_RIGHT);
        GameHarness.onMap();
        open(CLOTH);
        assertEquals(15, MoonBoxCanvas.shopState);
        assertArrayEquals(new int[] {10, 9}, GameHarness.tile());
    }

    @Test
    public void theMenuLeadsToTheCatalogueOrToWhatThePartyOwns() {
        open(EAT, FIRE);
        assertEquals(16, MoonBoxCanvas.shopState);
        assertArrayEquals(MoonBoxCanvas.eatIds, ids());
        GameHarness.press(SOFT_RIGHT);
        open(EAT, RIGHT, LEFT, RIGHT, FIRE);
        assertEquals(17, MoonBoxCanvas.shopState);
        assertArrayEquals(new int[] {0, 1, 2}, ids());
        GameHarness.press(SOFT_RIGHT);
        open(CLOTH, FIRE);
        assertEquals(18, MoonBoxCanvas.shopState);
        assertArrayEquals(MoonBoxCanvas.clothIds, ids());
        GameHarness.press(SOFT_RIGHT);
        // No equipment is owned: the selling list is empty, keys in it change nothing.
        open(CLOTH, RIGHT, FIRE);
        assertEquals(19, MoonBoxCanvas.shopState);
        assertNull(MoonBoxCanvas.currentList);
        GameHarness.press(DOWN, RIGHT, FIRE, FIRE);
        assertEquals(19, MoonBoxCanvas.shopState);
        assertEquals(200, money());
        GameHarness.press(SOFT_RIGHT);
        GameHarness.onMap();
    }

    @Test
    public void listKeysMoveTheRowAndTheQuantityWithinMoneyAndCounts() {
        MoonBoxCanvas.eatInventory[0][1] = 98;
        // Buying: item 0 (price 20) stops at 99 owned, item 2 (150) at what the money covers,
        // then item 1 (60) gets nothing and left stops at 0.
        open(EAT, FIRE, RIGHT, RIGHT, DOWN, DOWN, RIGHT, RIGHT, UP, RIGHT, LEFT);
        int[][] list = MoonBoxCanvas.currentList;
        assertEquals(1, list[0][1]);
        assertEquals(0, list[1][1]);
        assertEquals(1, list[2][1]);
        assertEquals(1, MoonBoxCanvas.listRow);
        // The window shows four rows: the cursor stops at the last of them.
        GameHarness.press(DOWN, DOWN, DOWN);
        assertEquals(4, MoonBoxCanvas.listRow);
        assertEquals(3, MoonBoxCanvas.listCursor);
        GameHarness.press(SOFT_RIGHT);
        // Selling: at most the count owned.
        open(EAT, RIGHT, FIRE, DOWN, RIGHT, RIGHT);
        assertEquals(1, MoonBoxCanvas.currentList[1][1]);
        GameHarness.press(LEFT, LEFT);
        assertEquals(0, MoonBoxCanvas.currentList[1][1]);
        GameHarness.press(UP, RIGHT, RIGHT, RIGHT);
        assertEquals(3, MoonBoxCanvas.currentList[0][1]);
    }

    @Test
    public void yesTradesNoAndTheRightSoftKeyChangeNothing() {
        open(EAT, FIRE, RIGHT, FIRE);
        assertTrue(MoonBoxCanvas.confirmDialog);
        GameHarness.press(RIGHT, FIRE);
        assertFalse(MoonBoxCanvas.confirmDialog);
        assertEquals(16, MoonBoxCanvas.shopState);
        GameHarness.press(SOFT_RIGHT);
        GameHarness.onMap();
        assertEquals(200, money());
        assertEquals(1, MoonBoxCanvas.eatInventory[0][1]);

        // Buy two consumables at 20, sell one back for half, then the same with equipment at 100.
        open(EAT, FIRE, RIGHT, RIGHT, FIRE, FIRE);
        GameHarness.onMap();
        assertEquals(160, money());
        assertEquals(3, MoonBoxCanvas.eatInventory[0][1]);
        open(EAT, RIGHT, FIRE, RIGHT, FIRE, FIRE);
        GameHarness.onMap();
        assertEquals(170, money());
        assertEquals(2, MoonBoxCanvas.eatInventory[0][1]);
        open(CLOTH, FIRE, RIGHT, FIRE, FIRE);
        GameHarness.onMap();
        assertEquals(70, money());
        assertEquals(1, MoonBoxCanvas.clothInventory[0][1]);
        open(CLOTH, RIGHT, FIRE, RIGHT, FIRE, FIRE);
        GameHarness.onMap();
        assertEquals(120, money());
        assertEquals(0, MoonBoxCanvas.clothInventory[0][1]);
    }

    @Test
    public void leavingReturnsToTheMapAndRunsTheRestOfTheEvent() {
        // The consumables keeper's event goes on with 10@-1#0, which rebuilds FightGame.emm.
        LevelMap before = FightGame.emm;
        open(EAT);
        assertEquals(1, FightGame.mapData.pendingEvents.size());
        GameHarness.press(SOFT_RIGHT);
        GameHarness.onMap();
        assertEquals(0, FightGame.mapData.pendingEvents.size());
        assertNotSame(before, FightGame.emm);
        assertNotNull(FightGame.temp);
        GameHarness.frames(3);
        assertEquals(4, FightGame.gameState);
        // The map takes the action key again.
        open(CLOTH, SOFT_RIGHT);
        GameHarness.onMap();
    }
}
