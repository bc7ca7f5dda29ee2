import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Save (menu entry 4), load (entry 5 and the title's load game) and back to the title (entry 7). */
public class SaveLoadTest {

    @Test
    public void aGameSavedFromTheMenuIsLoadedFromTheTitle() throws Exception {
        GameHarness.newGame();
        // Location 1 at tile (3,6), a second character, money and items, each given by the call a
        // 90@, 130@, 60@ or 70@ event makes, and a state of location 5's event as 15@ sets one.
        FightGame.enterMap("xueshan", 3, 6);
        // Location 1 greets with an automatic message, whose event then moves to its next state.
        GameHarness.waitDialog();
        while (FightGame.gameState == 19) {
            GameHarness.press(GameHarness.FIRE);
        }
        GameHarness.onMap();
        FightGame.joinPlayer(1, 0);
        FightGame.man[0].addMoney(123);
        MoonBoxCanvas.addItem(5, 2);
        MoonBoxCanvas.addItem(24, 1);
        FightGame.mapData.eventStates[5][0] = -1;
        MenuTest.open(4);
        GameHarness.press(GameHarness.DOWN, GameHarness.FIRE);
        assertEquals("上山", SaveManager.slotInfo[1][2]);
        assertTrue(SaveManager.slotInfo[1][0].matches("\\d+月\\d+日"));
        assertTrue(SaveManager.slotInfo[1][1].matches("\\d+:\\d\\d"));
        RecordStore store = RecordStore.openRecordStore("1Save5", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        int money = FightGame.man[0].money;
        int[] eat = column(MoonBoxCanvas.eatInventory), cloth = column(MoonBoxCanvas.clothInventory);
        int[][] events = new int[GameData.locationIds.length][];
        for (int i = 0; i < events.length; i++) {
            events[i] = FightGame.mapData.eventStates[i].clone();
        }
        // The last menu entry leaves to the title.
        MenuTest.open(7);
        GameHarness.waitState(5);
        GameHarness.press(GameHarness.DOWN, GameHarness.FIRE);
        GameHarness.waitState(10);
        // Slot 3 was never saved: select is refused, back returns to the title.
        GameHarness.press(GameHarness.DOWN, GameHarness.DOWN, GameHarness.DOWN, GameHarness.FIRE);
        assertEquals(10, GameCanvas.state);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertEquals(5, GameCanvas.state);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(10);
        GameHarness.press(GameHarness.DOWN, GameHarness.FIRE);
        GameHarness.onMap();
        assertEquals(1, FightGame.mapID);
        FightGame.man[0].updateTile();
        assertEquals(3, Player.tileX);
        assertEquals(6, Player.tileY);
        assertTrue(FightGame.man[1].active);
        assertEquals(money, FightGame.man[0].money);
        assertArrayEquals(eat, column(MoonBoxCanvas.eatInventory));
        assertArrayEquals(cloth, column(MoonBoxCanvas.clothInventory));
        assertArrayEquals(events, FightGame.mapData.eventStates);
        assertEquals(-1, FightGame.mapData.eventStates[5][0]);
    }

    @Test
    public void loadFromTheMenuRefusesAnEmptySlotAndRestoresASavedOne() {
        GameHarness.newGame();
        SaveManager.saveGame(2, FightGame.man, FightGame.mapData, FightGame.mapID);
        int money = FightGame.man[0].money;
        FightGame.man[0].addMoney(50);
        MenuTest.open(5);
        assertEquals(6, MoonBoxCanvas.screenMode);
        GameHarness.press(GameHarness.DOWN, GameHarness.DOWN, GameHarness.DOWN, GameHarness.FIRE);
        assertEquals(21, FightGame.gameState);
        GameHarness.press(GameHarness.UP, GameHarness.FIRE);
        GameHarness.waitUntil("the load", () -> FightGame.gameState != 21);
        GameHarness.onMap();
        assertEquals(money, FightGame.man[0].money);
        MenuTest.open(5);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertEquals(20, FightGame.gameState);
    }

    private static int[] column(int[][] inventory) {
        int[] counts = new int[inventory.length];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = inventory[i][1];
        }
        return counts;
    }
}
