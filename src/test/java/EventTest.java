import static org.junit.Assert.*;

import org.junit.Test;

/** The action key runs the faced event's script: dialogs, rewards, state changes and overlays. */
public class EventTest {

    @Test
    public void chestAndPersonChangeStatesThatOutlastLeaving() {
        GameHarness.newGame();
        Player hero = FightGame.man[0];
        // The chest faces the new hero: an item message that waits for a key, then money.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitDialog();
        assertEquals("获得" + MoonBoxCanvas.items[0].title + " 2个", FightGame.mapData.dialogLines[0]);
        assertEquals(3, MoonBoxCanvas.eatInventory[0][1]);
        assertEquals(200, hero.money);
        GameHarness.pageKey();
        GameHarness.waitDialog();
        assertEquals(250, hero.money);
        GameHarness.pageKey();
        GameHarness.onMap();
        assertEquals(1, FightGame.mapData.eventStates[0][4]);
        assertEquals(2, FightGame.emm.tileIndices[4]);
        // The old man's dialog has pages (its line breaks make 4 lines or more, whatever the font);
        // it ends with 15@, 60@3 and 10@.
        GameHarness.walk(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitDialog();
        assertEquals(1, FightGame.mapData.panelIndex);
        assertTrue(FightGame.mapData.dialogLines.length > 3);
        GameHarness.pageKey();
        assertEquals(3, FightGame.mapData.pageStart);
        while (FightGame.mapData.pageStart + 3 < FightGame.mapData.dialogLines.length) {
            GameHarness.pageKey();
        }
        GameHarness.pageKey();
        GameHarness.onMap();
        assertEquals(20, hero.exp);
        assertEquals(1, FightGame.mapData.eventStates[0][3]);
        assertEquals(1, FightGame.mapData.eventStates[2][3]);
        assertEquals(11, FightGame.emm.sprites[FightGame.emm.tileIndices[3] - 1000].animId);
        // In fangjian the lamp that 15@ lit faces the arriving hero; back home the chest stays open.
        GameHarness.walk(GameHarness.UP, GameHarness.UP, GameHarness.RIGHT, GameHarness.RIGHT);
        GameHarness.onMap();
        assertEquals(2, FightGame.mapID);
        assertEquals(2, FightGame.emm.tileIndices[3]);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitDialog();
        assertEquals(2, FightGame.mapData.panelIndex);
        GameHarness.pageKey();
        GameHarness.onMap();
        GameHarness.walk(GameHarness.DOWN);
        GameHarness.onMap();
        assertEquals(0, FightGame.mapID);
        assertEquals(2, FightGame.emm.tileIndices[4]);
        assertEquals(11, FightGame.emm.sprites[FightGame.emm.tileIndices[3] - 1000].animId);
    }

    @Test
    public void commandsThatCannotRunAreUsedUpAndTheScriptGoesOn() {
        GameHarness.newGame();
        // An unknown type, a location that doesn't exist and an unknown film, then the chest's item.
        FightGame.mapData.eventTexts[4][0] = "5,60@3#0,5@1,15@nowhere#0#1,170@9#0,70@1#2";
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitDialog();
        assertEquals("获得" + MoonBoxCanvas.items[0].title + " 2个", FightGame.mapData.dialogLines[0]);
        GameHarness.pageKey();
        GameHarness.onMap();
    }

    @Test
    public void shrineAndGraveFadeAndLeaveTheHeroFreeToAct() {
        GameHarness.newGame();
        GameHarness.hold(GameHarness.LEFT, 50);
        GameHarness.walk(GameHarness.DOWN, GameHarness.DOWN);
        GameHarness.onMap();
        assertEquals(5, FightGame.mapID);
        // The shrine gives experience silently and flashes white (60@3, 170@8).
        GameHarness.press(GameHarness.FIRE);
        assertEquals(1, FightGame.man[0].level);
        GameHarness.onMap();
        assertFalse(FightGame.mapData.isBlocking);
        // The grave shows its line inside the letterbox overlay (170@3), then clears it and fades.
        GameHarness.walk(GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitDialog();
        assertEquals(2, FightGame.mapData.overlayMode);
        GameHarness.pageKey();
        assertEquals(0, FightGame.mapData.overlayMode);
        GameHarness.onMap();
        GameHarness.walk(GameHarness.DOWN);
        GameHarness.onMap();
        assertEquals(0, FightGame.mapID);
    }
}
