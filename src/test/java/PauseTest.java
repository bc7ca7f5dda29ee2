import static org.junit.Assert.*;

import org.junit.Test;

/** Pausing the map: left and right choose, select goes on with the map as it was or to the title. */
public class PauseTest {

    @Test
    public void pauseContinuesTheMapOrLeavesForTheTitle() {
        GameHarness.newGame();
        GameCanvas c = GameHarness.canvas();
        GameHarness.walk(GameHarness.UP);
        c.pauseGame();
        GameHarness.waitState(17);
        GameHarness.press(GameHarness.RIGHT);
        assertEquals(1, c.pauseChoice);
        GameHarness.press(GameHarness.LEFT);
        assertEquals(0, c.pauseChoice);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.onMap();
        assertEquals(0, FightGame.mapID);
        assertArrayEquals(new int[] {17, 8}, GameHarness.tile());
        GameHarness.walk(GameHarness.DOWN);
        assertArrayEquals(new int[] {16, 9}, GameHarness.tile());
        c.hideNotify();
        GameHarness.waitState(17);
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(5);
        // A pause that comes while the splash runs, before that MIDlet's canvas exists.
        new GameMIDlet().pauseApp();
    }
}
