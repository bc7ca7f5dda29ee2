import static org.junit.Assert.*;

import org.junit.Test;

/** Walking on location 0 over the staggered tiles, stopped by collision cells and the map edge. */
public class WalkTest {

    @Test
    public void everyDirectionKeyStepsDiagonallyAndWallsEdgesAndCameraHold() {
        GameHarness.newGame();
        int[][] keys = {{GameHarness.UP, '2', '3'}, {GameHarness.DOWN, '7', '8'}, {GameHarness.LEFT, '1', '4'}, {GameHarness.RIGHT, '6', '9'}};
        int[][] tiles = {{17, 8}, {16, 9}, {15, 8}, {16, 9}};
        for (int k = 0; k < 3; k++) {
            for (int d = 0; d < 4; d++) {
                GameHarness.walk(keys[d][k]);
                assertArrayEquals("key " + keys[d][k], tiles[d], GameHarness.tile());
            }
        }
        // The chest is solid: right only turns the hero.
        GameHarness.walk(GameHarness.RIGHT);
        assertArrayEquals(new int[] {16, 9}, GameHarness.tile());
        assertEquals(80, FightGame.scrX);
        // Up runs into the collision cell (19,7), left into the top edge; the camera follows to the left end.
        GameHarness.hold(GameHarness.UP, 20);
        GameHarness.walk();
        assertArrayEquals(new int[] {18, 8}, GameHarness.tile());
        GameHarness.hold(GameHarness.LEFT, 70);
        GameHarness.walk();
        assertArrayEquals(new int[] {4, 1}, GameHarness.tile());
        assertEquals(0, FightGame.scrX);
        assertEquals(0, FightGame.mapID);
    }
}
