import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

/**
 * Test helper: runs MicroEmulator headless inside the test JVM and starts GameMIDlet behind the
 * splash. MoonBoxCanvas is left by reflection as a completed splash leaves it (unlockLevel 1,
 * elapsedTime 2048, table entries of the tests' own with check values that match them); nothing
 * is decoded. Then it does what MoonBoxCanvas.startGame does. Keys go in through
 * GameCanvas.keyPressed, and frames run on GameCanvas's own thread.
 */
public class GameHarness extends MIDlet {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    public static final long TIMEOUT = 60000L;

    public static volatile GameMIDlet game;
    private static volatile Throwable failure;

    protected void startApp() {
        if (game != null) {
            return;
        }
        try {
            GameMIDlet m = new GameMIDlet();
            set("midlet", m);
            set("unlockLevel", new Integer(1));
            set("elapsedTime", new Long(2048L));
            String[] table = (String[]) get("stringTable");
            for (int i = 0; i < table.length; i++) {
                table[i] = "entry" + i;
            }
            set("checkValue4", new Integer((int) (hash(table[4]) - 2048L)));
            set("checkValue10", new Integer((int) (hash(table[10]) - 2048L)));
            set("checkValue15", new Long(hash(table[15]) - 2048L));
            m.recreateCanvas();
            m.restoreCanvas();
            game = m;
        } catch (Throwable t) {
            failure = t;
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    private static Field field(String name) throws Exception {
        Field f = MoonBoxCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static void set(String name, Object value) throws Exception {
        field(name).set(null, value);
    }

    private static Object get(String name) throws Exception {
        return field(name).get(null);
    }

    private static int hash(String s) throws Exception {
        Method m = MoonBoxCanvas.class.getDeclaredMethod("hashString", String.class);
        m.setAccessible(true);
        return ((Integer) m.invoke(null, s)).intValue();
    }

    /** Starts the emulator and the game once per test JVM. */
    public static synchronized void start() {
        if (game != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        Thread t = new Thread(new Runnable() {
            public void run() {
                org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                        "--resizableDevice", "240", "320", GameHarness.class.getName()});
            }
        });
        t.setDaemon(true);
        t.start();
        long end = System.currentTimeMillis() + TIMEOUT;
        while (game == null && failure == null && System.currentTimeMillis() < end) {
            sleep(20);
        }
        if (game == null) {
            throw new IllegalStateException("game did not start", failure);
        }
    }

    public static GameCanvas canvas() {
        try {
            Field f = GameMIDlet.class.getDeclaredField("canvas");
            f.setAccessible(true);
            return (GameCanvas) f.get(game);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    public interface Condition {
        boolean holds();
    }

    /** Waits until the condition holds; fails the test after TIMEOUT. */
    public static void waitUntil(String what, Condition c) {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (GameCanvas.state " + GameCanvas.state
                        + ", FightGame.gameState " + FightGame.gameState + ")");
            }
            sleep(5);
        }
    }

    public static void waitState(final int state) {
        waitUntil("GameCanvas.state " + state, new Condition() {
            public boolean holds() {
                return GameCanvas.state == state;
            }
        });
    }

    /** Waits until n more frames have been painted. */
    public static void frames(int n) {
        for (int i = 0; i < n; i++) {
            final int from = GameCanvas.frameCounter;
            waitUntil("a frame", new Condition() {
                public boolean holds() {
                    return GameCanvas.frameCounter != from;
                }
            });
        }
    }

    /**
     * Sends a key through the display's event thread, where frames are painted too, as a phone
     * does: a key set from the test thread in the middle of a frame can be cleared by that frame
     * unread.
     */
    private static void key(final int key, final boolean down) {
        javax.microedition.lcdui.Display.getDisplay(game).callSerially(new Runnable() {
            public void run() {
                if (down) {
                    canvas().keyPressed(key);
                } else {
                    canvas().keyReleased(key);
                }
            }
        });
    }

    /** Presses and releases each key, leaving a frame on either side for the game to read it. */
    public static void press(int... keys) {
        for (int i = 0; i < keys.length; i++) {
            key(keys[i], true);
            frames(2);
            key(keys[i], false);
            frames(1);
        }
    }

    /** Holds a key down for n frames. */
    public static void hold(int key, int n) {
        key(key, true);
        frames(n);
        key(key, false);
        frames(1);
    }

    /** From the title menu (or from the map, through the pause screen), starts a new game and waits for the map. */
    public static void newGame() {
        start();
        if (GameCanvas.state == 11) {
            canvas().pauseGame();
            waitState(17);
            press(RIGHT);
            press(FIRE);
        }
        toTitle();
        while (canvas().menuIndex > 0) {
            press(UP);
        }
        press(FIRE);
        waitUntil("the loading steps", new Condition() {
            public boolean holds() {
                return FightGame.gameState == 2;
            }
        });
        onMap();
    }

    /** Waits until FightGame runs the map (state 4) with no fade running. */
    public static void onMap() {
        waitUntil("the map", new Condition() {
            public boolean holds() {
                return GameCanvas.state == 11 && FightGame.gameState == 4 && !ScreenUtil.shadowActive;
            }
        });
        frames(1);
    }

    /** Presses each key in turn and waits until the hero stands again, or an event has taken over. */
    public static void walk(int... keys) {
        for (int i = 0; i < keys.length; i++) {
            press(keys[i]);
            waitUntil("the hero to stop", new Condition() {
                public boolean holds() {
                    return FightGame.gameState != 4 || FightGame.man[0].state < 4;
                }
            });
        }
    }

    /** The hero's tile {x, y}, as Player.updateTile rounds it. */
    public static int[] tile() {
        FightGame.man[0].updateTile();
        return new int[] {Player.tileX, Player.tileY};
    }

    /** Waits until an event's dialog or message (FightGame state 19) is open, and one frame more. */
    public static void waitDialog() {
        waitUntil("a dialog", new Condition() {
            public boolean holds() {
                return FightGame.gameState == 19;
            }
        });
        frames(1);
    }

    /** Waits until the open dialog shows its whole page, then presses select. */
    public static void pageKey() {
        waitUntil("a whole dialog page", new Condition() {
            public boolean holds() {
                EventController e = FightGame.mapData;
                return FightGame.gameState == 19 && (EventController.eventTick > 0 || e.panelIndex == 0 && e.dialogLines.length == 1);
            }
        });
        press(FIRE);
    }

    /** Starts the game and waits for the title menu. */
    public static void toTitle() {
        start();
        waitState(5);
        frames(2);
    }
}
