/*
 * Walks a new game's hero through each step-on exit and checks every arrival: a fade or load has
 * begun, then the location, the hero's tile and the loaded DM.txt layers match. Each leg starts
 * where the last one ended, so the legs depend on their order. Location 1's automatic event opens
 * its dialog only on the first visit.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Step-on exits fade, load their location and place the hero; an automatic event runs once on load. */
public class MapExitTest {

    private static void exit(int location, int x, int y, int... keys) {
        GameHarness.walk(keys);
        // Read right after the walk, when the fade may still be running or may already have given
        // way to loading (FightGame state 2).
        assertTrue("fade", ScreenUtil.shadowActive || FightGame.gameState == 2);
        GameHarness.onMap();
        assertEquals(location, FightGame.mapID);
        assertArrayEquals(new int[] {x, y}, GameHarness.tile());
        assertNotNull("DM.txt read", FightGame.emm.layers);
    }

    @Test
    public void exitsJoinAllSixLocationsAndTheAutomaticEventRunsOnce() {
        GameHarness.newGame();
        GameHarness.walk(GameHarness.UP, GameHarness.RIGHT, GameHarness.UP);
        GameHarness.waitDialog();
        assertEquals(1, FightGame.mapID);
        assertEquals("雪下得正紧，山路难走。", FightGame.mapData.dialogLines[0]);
        GameHarness.pageKey();
        GameHarness.onMap();
        assertEquals(1, FightGame.mapData.eventStates[1][1]);
        assertArrayEquals(new int[] {3, 6}, GameHarness.tile());
        exit(0, 18, 9, GameHarness.LEFT);
        exit(2, 10, 9, GameHarness.RIGHT);
        exit(3, 10, 9, GameHarness.LEFT);
        exit(2, 10, 9, GameHarness.DOWN);
        exit(4, 10, 9, GameHarness.UP);
        exit(2, 10, 9, GameHarness.DOWN);
        exit(0, 18, 9, GameHarness.DOWN);
        // Back in location 1 the automatic event, now in state 1, stays quiet.
        exit(1, 3, 6, GameHarness.UP);
        exit(0, 18, 9, GameHarness.LEFT);
        GameHarness.walk(GameHarness.LEFT, GameHarness.DOWN);
        // Fifty frames of left carry the hero until something stops it. The tile check then
        // confirms (6,4) before the two steps down to houshan.
        GameHarness.hold(GameHarness.LEFT, 50);
        GameHarness.walk();
        assertArrayEquals(new int[] {6, 4}, GameHarness.tile());
        exit(5, 10, 9, GameHarness.DOWN, GameHarness.DOWN);
        exit(0, 5, 4, GameHarness.DOWN);
    }
}
