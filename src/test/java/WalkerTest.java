import static org.junit.Assert.*;

import org.junit.Test;

/** Sprites on location 0: the walker turns at a blocked cell and at the edge, the old man faces the hero. */
public class WalkerTest {

    @Test
    public void walkerTurnsAtWallAndEdgeAndStandingSpriteFacesTheHero() {
        GameHarness.newGame();
        MovingSprite walker = FightGame.emm.sprites[FightGame.emm.tileIndices[5] - 1000];
        MovingSprite oldMan = FightGame.emm.sprites[FightGame.emm.tileIndices[3] - 1000];
        // `-1,4` starts the walker south-east (state 3) from (6,8) towards the blocked cell (10,10).
        int minCol = 99, maxCol = 0, turns = 0, state = walker.state;
        while (turns < 3) {
            GameHarness.frames(1);
            if (walker.state != state) {
                state = walker.state;
                turns++;
            }
            if (walker.tileCol > 0) {
                minCol = Math.min(minCol, walker.tileCol);
                maxCol = Math.max(maxCol, walker.tileCol);
            }
        }
        assertEquals(9, maxCol);
        assertEquals(1, minCol);
        // The old man at (14,10) stands and turns towards the hero's tile.
        GameHarness.walk(GameHarness.UP, GameHarness.DOWN);
        GameHarness.frames(3);
        assertEquals(7, oldMan.state);
        GameHarness.walk(GameHarness.LEFT, GameHarness.LEFT, GameHarness.LEFT, GameHarness.LEFT);
        GameHarness.frames(3);
        assertEquals(4, oldMan.state);
    }
}
