import static org.junit.Assert.*;

import org.junit.Test;

/** The title menu's new game: the party, every location's event table and location 0's map. */
public class NewGameTest {

    @Test
    public void newGameLoadsLocationZeroBehindTheLoadingBar() {
        GameHarness.toTitle();
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitUntil("the loading bar", new GameHarness.Condition() {
            public boolean holds() {
                return FightGame.gameState == 2 && GameCanvas.bj != null;
            }
        });
        // The map then fades in from black over several frames.
        GameHarness.waitUntil("the map fading in", () -> FightGame.gameState == 4 && ScreenUtil.shadowCurrent > 0 && ScreenUtil.shadowCurrent < 255);
        GameHarness.onMap();
        assertNull(GameCanvas.bj);
        assertEquals(0, FightGame.mapID);
        assertArrayEquals(new int[] {16, 9}, GameHarness.tile());
        Player hero = FightGame.man[0];
        assertTrue(hero.active);
        assertFalse(FightGame.man[1].active);
        assertArrayEquals(new int[] {17, 27, 32}, hero.equippedItems);
        assertEquals(200, hero.money);
        assertEquals(1, MoonBoxCanvas.eatInventory[2][1]);
        int[] counts = {6, 2, 4, 3, 2, 6};
        for (int i = 0; i < counts.length; i++) {
            assertEquals(counts[i], FightGame.mapData.eventStates[i].length);
        }
        assertEquals(20, FightGame.mapw);
        assertEquals(12, FightGame.maph);
        assertArrayEquals(new int[] {179, 199, 104, 214, 197, 166}, FightGame.mapData.eventPositions);
        // Action-key events are solid, step-on exits are not.
        assertEquals(1, FightGame.mapLay[3][17][9]);
        assertEquals(0, FightGame.mapLay[3][19][9]);
        // The chest is a DM.txt object, the two people are sprites.
        assertArrayEquals(new int[] {0, 0, 0, 1000, 1, 1001}, FightGame.emm.tileIndices);
    }
}
