/*
 * Checks start-up through to the title menu: the item and skill tables that have been loaded, the
 * bounds of the menu cursor, and the paging of the help screen. GameHarness.toTitle runs once for
 * the whole class, so all three tests share one game. Each test first waits for state 5, the title
 * menu, before pressing anything. The help test leaves with the right soft key and waits for state
 * 5 again, so any test that runs after it starts from the title menu.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The start up to the title menu, the menu itself and the help pages. */
public class TitleMenuTest {

    @BeforeClass
    public static void startGame() {
        GameHarness.toTitle();
    }

    @Test
    public void startLoadsTheTablesAndReachesTheTitleMenu() {
        GameHarness.waitState(5);
        assertEquals(37, MoonBoxCanvas.items.length);
        assertEquals("金创药", MoonBoxCanvas.items[0].title);
        assertEquals(4, MoonBoxCanvas.skillNames[0].length);
        assertEquals(3, MoonBoxCanvas.skillNames[1].length);
        assertNotNull(GameCanvas.helpPage);
        assertNotNull(GameCanvas.key);
    }

    @Test
    public void upAndDownMoveTheSelectionAndStopAtBothEnds() {
        GameHarness.waitState(5);
        GameCanvas c = GameHarness.canvas();
        // Five presses are more than the three steps from the top entry to the bottom one, so the
        // cursor ends clamped at index 3.
        for (int i = 0; i < 5; i++) {
            GameHarness.press(GameHarness.DOWN);
        }
        assertEquals(3, c.menuIndex);
        GameHarness.press(GameHarness.UP);
        assertEquals(2, c.menuIndex);
        // Five presses up clamp the cursor at index 0 from any starting row.
        for (int i = 0; i < 5; i++) {
            GameHarness.press(GameHarness.UP);
        }
        assertEquals(0, c.menuIndex);
        // The right soft key is not used by the title menu.
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertEquals(0, c.menuIndex);
        assertEquals(5, GameCanvas.state);
    }

    @Test
    public void helpShowsTheHelpEntriesPagesAndGoesBack() {
        GameHarness.waitState(5);
        GameCanvas c = GameHarness.canvas();
        // The cursor position depends on which tests ran before, so the loop steps down until it
        // reaches entry 2, which opens help.
        while (c.menuIndex < 2) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(14);
        // A few frames pass so that the help screen fills GameCanvas.helpPage before its lines are
        // read.
        GameHarness.frames(3);
        String[] lines = GameCanvas.helpPage.lines;
        assertEquals(30, lines.length);
        assertEquals("方向键行走", lines[0]);
        assertEquals("祝你游戏愉快", lines[29]);
        assertTrue(HelpPage.pageCount > 1);
        GameHarness.press(GameHarness.DOWN);
        assertEquals(1, HelpPage.pageIndex);
        GameHarness.press(GameHarness.UP);
        assertEquals(0, HelpPage.pageIndex);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitState(5);
    }
}
