import static org.junit.Assert.*;

import org.junit.Test;

/** The title menu's exit ends the frame loop and destroys the MIDlet. */
public class ExitTest {

    @Test
    public void exitEndsTheFrameLoopAndDestroysTheMidlet() {
        GameHarness.toTitle();
        GameCanvas c = GameHarness.canvas();
        final Thread loop = c.thread;
        while (c.menuIndex < 3) {
            GameHarness.press(GameHarness.DOWN);
        }
        // The loop ends right after the frame that enters state 16, so no frames are awaited.
        c.keyPressed(GameHarness.FIRE);
        GameHarness.waitUntil("the frame loop to end", new GameHarness.Condition() {
            public boolean holds() {
                return !loop.isAlive();
            }
        });
        assertEquals(16, GameCanvas.state);
        assertNull(c.thread);
        try {
            javax.microedition.lcdui.Display.getDisplay(GameHarness.game);
            fail("the MIDlet is still alive");
        } catch (NullPointerException destroyed) {
        }
    }
}
