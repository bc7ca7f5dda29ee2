import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** The ending event (140@ in location 4) shows the progress code, checks and applies it, and goes back to the title. */
public class EndingTest {

    /**
     * From a new game, with n more kinds of item owned (addItem counts ids from 1, as 70@ does),
     * walks to location 4 and runs the ending event at (9,8); returns what the game logged meanwhile.
     */
    static String ending(int n) {
        GameHarness.newGame();
        for (int i = 0; i < n; i++) {
            MoonBoxCanvas.addItem(4 + i, 1);
        }
        GameHarness.walk(GameHarness.UP, GameHarness.RIGHT, GameHarness.RIGHT);
        GameHarness.onMap();
        GameHarness.walk(GameHarness.UP);
        GameHarness.onMap();
        assertEquals(4, FightGame.mapID);
        GameHarness.press(GameHarness.LEFT);
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        try {
            GameHarness.press(GameHarness.FIRE);
            GameHarness.waitState(22);
            GameHarness.frames(2);
        } finally {
            System.setOut(out);
        }
        return log.toString();
    }

    @Test
    public void theCodeIsShownCheckedAppliedAndEitherKeyGoesToTheTitle() {
        // Three kinds of item make a code of 40 digits; a fourth makes 44, with a last block of 4.
        int[] keys = {GameHarness.FIRE, GameHarness.SOFT_LEFT};
        for (int k = 0; k < keys.length; k++) {
            String log = ending(k);
            String data = GameCanvas.passData;
            // Levels and equipped items of both characters, the money, and an id and count for each owned item.
            assertTrue(data, data.startsWith("00172732"));
            assertEquals("00200", data.substring(16, 21));
            assertEquals(k == 0 ? "000101010201" : "0001010102010301", data.substring(21));
            // The code: checksum, length and data in blocks of eight digits, each six characters, three blocks a line.
            String code = "";
            for (int i = 0; i < GameCanvas.passShow.length; i++) {
                assertTrue(GameCanvas.passShow[i].split("-").length <= 4);
                code += GameCanvas.passShow[i];
            }
            String[] blocks = code.split("-");
            assertEquals(k == 0 ? 5 : 6, blocks.length);
            for (int i = 0; i < blocks.length; i++) {
                assertEquals(6, blocks[i].length());
            }
            // The check reads the data back, the last item from the short block too, and applies it.
            assertFalse(log, log.contains("ERROE 22"));
            assertTrue(log, log.contains("Data" + data + "\n"));
            assertTrue(log, log.contains("\u94b1200\n"));
            assertTrue(log, log.contains("1\u4ef6" + MoonBoxCanvas.items[2 + k].title + "\n"));
            assertEquals(200, FightGame.man[0].money);
            GameHarness.press(keys[k]);
            GameHarness.waitState(5);
            // The title comes after a fade, and then takes keys: the next round starts a new game from it.
            GameHarness.waitUntil("the fade", new GameHarness.Condition() {
                public boolean holds() {
                    return !ScreenUtil.shadowActive;
                }
            });
        }
    }
}
