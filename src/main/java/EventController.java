/*
 * Runs a map's scripted events and draws the dialog text they show. loadEventFiles sizes a
 * saved-state row for every map. loadMap then reads one map's event table, and runEvent,
 * queueEvent and processAllEvents turn an event's current state into a list of text commands in
 * pendingEvents. processNextEvent takes those commands off one at a time and chains on until one
 * must wait on the player. drawPanel redraws the waiting dialog each frame, reveals it a slice at
 * a time, and on key 5 or 53 calls processNextEvent to resume the chain.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class EventController {
	/**
	 * Index into GameData.locationIds of the map whose event table is loaded; eventStates is read
	 * with this index.
	 */
	public int currentMapIndex;
    /**
     * Counts frames spent waiting on a fully shown last line or page end; drawPanel resets it to 0
     * while text is still being revealed.
     */
    public static int eventTick;
    /**
     * Per event, per state: the command text read by runEvent and queueEvent, as a count followed
     * by comma-separated commands.
     */
    public String[][] eventTexts;
    /**
     * Per event, per state: element 0 picks how runEvent treats the event (0 or 3 are handled),
     * element 1 is a tile value, or a sprite state plus 1001 when above 1000.
     */
    public int[][][] eventData;
    /**
     * Each event's cell as one index, split into x = pos % FightGame.mapw and y = pos /
     * FightGame.mapw; with mapw 20, 45 gives x 5, y 2.
     */
    public int[] eventPositions;
    /**
     * Saved state index of each event on each map, kept across map loads; -1 makes runEvent,
     * queueEvent and case 10 treat the event as off.
     */
    public int[][] eventStates;
    /**
     * One flag per map, set to 1 by loadMap the first time that map has events.
     */
    public int[] mapLoadFlags;
    /**
     * Queue of Vectors. Element 0 of each is the event index as a string and the rest are commands
     * still to run; a Vector is removed once only element 0 is left.
     */
    public Vector pendingEvents;
    /**
     * Set while a dialog, film or overlay command is active; processNextEvent clears it before
     * each command and drawPanel clears it when the chain ends.
     */
    public boolean isBlocking;
    public TextReader eventParser;
    /**
     * Row of panelLayouts used for the dialog: 0 centred box, 1 portrait at left, 2 portrait at
     * right.
     */
    public int panelIndex;
    /**
     * Portrait per panel, indexed like panelIndex; only a value above 0 draws, picking 32-pixel
     * column value - 1 of FightGame.pic.
     */
    public int[] panelPortraits;
    /**
     * 1 blacks out the whole screen, 2 leaves only a 120-pixel band across the middle; other
     * values draw nothing.
     */
    public int overlayMode;
    /**
     * The current dialog text, already wrapped to the panel width by ScreenUtil.wrapText.
     */
    public String[] dialogLines;
    /**
     * Index in dialogLines of the first line on the shown page; grows by linesPerPage.
     */
    public int pageStart;
    /**
     * Row within the page now being revealed; the line shown is dialogLines[pageStart +
     * lineIndex].
     */
    public int lineIndex;
    public int linesPerPage;
    /**
     * Pixels of the current row shown so far, counted from the panel's left edge.
     */
    public int revealWidth;
    /**
     * Frame counter for the cursor blink, wrapping from 101 back to 0.
     */
    public int blinkCounter;
    /**
     * Cursor colour as 0xRRGGBB: 65280 is green while more text follows, 16711680 red on the last
     * line.
     */
    public int cursorColor;
    /**
     * One row per panel: {text x, text y, rows per page, wrap width in pixels}.
     */
    public int[][] panelLayouts;

	/**
	 * Drops references so the arrays can be collected. eventStates holds the saved states of every
	 * map, so those go too, and pendingEvents becomes null.
	 */
	public final void releaseData() {
        if (this.eventTexts != null) {
            this.eventTexts = null;
        }
        if (this.eventStates != null) {
            this.eventStates = null;
        }
        if (this.mapLoadFlags != null) {
            this.mapLoadFlags = null;
        }
        if (this.eventPositions != null) {
            this.eventPositions = null;
        }
        if (this.eventData != null) {
            this.eventData = null;
        }
        if (this.pendingEvents != null) {
            this.pendingEvents = null;
        }
        if (this.dialogLines != null) {
            this.dialogLines = null;
        }
    }
    
    public EventController() {
        this.currentMapIndex = 0;
        // Both arrays are replaced by loadEventFiles at the end of the constructor; eventStates
        // rows are only sized there.
        this.eventStates = new int[GameData.locationIds.length][];
        this.mapLoadFlags = new int[GameData.locationIds.length];
        this.isBlocking = false;
        this.eventParser = null;
        this.panelIndex = 0;
        this.panelPortraits = new int[3];
        this.overlayMode = 0;
        this.pageStart = 0;
        this.lineIndex = 0;
        this.linesPerPage = 3;
        this.revealWidth = 0;
        this.blinkCounter = 0;
        this.cursorColor = 65280;
        // Rows 1 and 2 sit near the bottom, beside a portrait. With screenHeight 320 and
        // fontHeight 16, row 0 gets y 160 - 16 - 8 = 136 and rows 1 and 2 get y 320 - max(47, 63)
        // + 9 = 266. Row 1 starts at x 42, clear of the left portrait drawn at x 5; row 2 starts
        // at x 5 and leaves the right side free.
        this.panelLayouts = new int[][] { { 10, GameCanvas.screenHeight / 2 - ScreenUtil.fontHeight - ScreenUtil.fontHeight / 2, 3, GameCanvas.screenWidth - 20 }, { 42, GameCanvas.screenHeight - Math.max(47, ScreenUtil.fontHeight * 3 + 15) + 9, 3, GameCanvas.screenWidth - 32 - 10 }, { 5, GameCanvas.screenHeight - Math.max(47, ScreenUtil.fontHeight * 3 + 15) + 9, 3, GameCanvas.screenWidth - 32 - 10 }, { 45, 95, 3, 173 } };
        this.pendingEvents = new Vector();
        // Needs GameData.locationIds and the per-map event files to be readable, since each map's
        // event count is read here.
        this.loadEventFiles();
    }
    
    /**
     * Starts a new queue and gives each event on the loaded map to runEvent. Only state type 3
     * adds commands, and nothing here runs them; a later processNextEvent does.
     */
    public final void processAllEvents() {
        this.pendingEvents = null;
        this.pendingEvents = new Vector();
        if (this.eventData != null) {
            ScreenUtil.log(new StringBuffer().append("event_info.length=").append(this.eventData.length).toString());
            for (int i = 0; i < this.eventData.length; ++i) {
                ScreenUtil.log(new StringBuffer().append("ana_AutoEvent(i)=").append(i).toString());
                this.runEvent(i);
            }
        }
    }
    
    /**
     * Called each frame while a dialog is up; n is the key pressed. Draws the frame, portrait,
     * overlay and text, and on key 5 or 53 (53 is the MIDP code for the 5 key) moves the dialog on
     * or resumes the command chain.
     */
    public final void drawPanel(final MapImage imgMap, int n) {
        try {
            // Panels 1 and 2 draw only when their portrait is above 0; case 50 sets the others to
            // -1 and closing the dialog sets all to 0.
            switch (this.panelIndex) {
                case 0: {
                    drawWindowFrame(imgMap, 0, (GameCanvas.screenHeight - (ScreenUtil.fontHeight * 3 + 10)) / 2, GameCanvas.screenWidth, ScreenUtil.fontHeight * 3 + 10, 0);
                    break;
                }
                case 1: {
                    if (this.panelPortraits[this.panelIndex] > 0) {
                        final int n2 = this.panelPortraits[1];
                        drawWindowFrame(imgMap, 0, GameCanvas.screenHeight - Math.max(42, ScreenUtil.fontHeight * 3 + 10), GameCanvas.screenWidth, Math.max(42, ScreenUtil.fontHeight * 3 + 10), 0);
                        // The portrait is a 32x32 cell whose source x is (portrait - 1) * 32, so
                        // portrait 3 reads x 64.
                        ScreenUtil.drawSprite(FightGame.pic, 5, GameCanvas.screenHeight - Math.max(42, ScreenUtil.fontHeight * 3 + 10) + 9, (n2 - 1) * 32, 0, 32, 32);
                        break;
                    }
                    break;
                }
                case 2: {
                    if (this.panelPortraits[this.panelIndex] > 0) {
                        final int n4 = this.panelPortraits[2];
                        drawWindowFrame(imgMap, 0, GameCanvas.screenHeight - Math.max(42, ScreenUtil.fontHeight * 3 + 10), GameCanvas.screenWidth, Math.max(42, ScreenUtil.fontHeight * 3 + 10), 0);
                        ScreenUtil.drawSprite(FightGame.pic, GameCanvas.screenWidth - 32 - 5, GameCanvas.screenHeight - Math.max(42, ScreenUtil.fontHeight * 3 + 10) + 9, (n4 - 1) * 32, 0, 32, 32);
                        break;
                    }
                    break;
                }
            }
            switch (this.overlayMode) {
                case 1: {
                    ScreenUtil.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0);
                    break;
                }
                case 2: {
                    // Two black bars leave a 120-pixel band around the middle; with screenHeight
                    // 320 the band is y 100 to 220 and the lower bar runs past the bottom edge.
                    ScreenUtil.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight / 2 - 60, 0);
                    ScreenUtil.fillRect(0, GameCanvas.screenHeight / 2 + 60, GameCanvas.screenWidth, GameCanvas.screenHeight / 2, 0);
                    break;
                }
            }
            // A one-line message in panel 0 skips the reveal and cursor, so any key 5 or 53 ends
            // it at once.
            if (this.dialogLines.length == 1 && this.panelIndex == 0) {
                // Anchor 65 is Graphics.HCENTER | Graphics.BASELINE, centring the line on the
                // screen with its baseline one font height below the panel's y.
                ScreenUtil.drawText(16777215, this.dialogLines[0], GameCanvas.screenWidth / 2, this.panelLayouts[this.panelIndex][1] + 1 * ScreenUtil.fontHeight, 65);
                switch (n) {
                    case 5:
                    case 53: {
                        // A result above 1 means the queue is empty, so the dialog closes and the
                        // screen state goes back from 19 to 4. A result of 1 means a new dialog
                        // was loaded into dialogLines and shows on the next frame.
                        if (this.processNextEvent() > 1) {
                            this.cursorColor = 65280;
                            if (FightGame.gameState == 19) {
                                FightGame.gameState = 4;
                            }
                            FightGame.releaseHeadAndFrame();
                            this.isBlocking = false;
                            this.panelPortraits[0] = 0;
                            this.panelPortraits[1] = 0;
                            this.panelPortraits[2] = 0;
                            break;
                        }
                        break;
                    }
                }
            }
            else {
                GameCanvas.graphics.setColor(16777215);
                // Rows before lineIndex are drawn in full and the current row is clipped to
                // revealWidth pixels. Rows after it are never read, so a short last page cannot
                // index past the end of dialogLines.
                for (int j = 0; j < this.panelLayouts[this.panelIndex][2]; ++j) {
                    if (j < this.lineIndex) {
                        drawClippedText(this.dialogLines[this.pageStart + j], this.panelLayouts[this.panelIndex][0], this.panelLayouts[this.panelIndex][1] + j * ScreenUtil.fontHeight, GameCanvas.graphics.getFont().stringWidth(this.dialogLines[this.pageStart + j]), ScreenUtil.fontHeight);
                    }
                    if (j == this.lineIndex) {
                        drawClippedText(this.dialogLines[this.pageStart + j], this.panelLayouts[this.panelIndex][0], this.panelLayouts[this.panelIndex][1] + j * ScreenUtil.fontHeight, this.revealWidth, ScreenUtil.fontHeight);
                    }
                }
                // Cursor shows while blinkCounter / 3 is even, so it flips every three frames.
                ++this.blinkCounter;
                if (this.blinkCounter > 100) {
                    this.blinkCounter = 0;
                }
                // revealWidth is in pixels. Each frame it grows by the width of
                // a fixed two-character string and is clamped to the full line width. eventTick
                // stays 0 while text is still appearing.
                if (this.revealWidth < GameCanvas.graphics.getFont().stringWidth(this.dialogLines[this.pageStart + this.lineIndex])) {
                    EventController.eventTick = 0;
                    ScreenUtil.fillRect(this.panelLayouts[this.panelIndex][0] + this.revealWidth, this.panelLayouts[this.panelIndex][1] + this.lineIndex * ScreenUtil.fontHeight + 3, 2, ScreenUtil.fontHeight - 5, 65280);
                    this.revealWidth += GameCanvas.graphics.getFont().stringWidth("\u7684\u5730");
                    if (this.revealWidth > GameCanvas.graphics.getFont().stringWidth(this.dialogLines[this.pageStart + this.lineIndex])) {
                        this.revealWidth = GameCanvas.graphics.getFont().stringWidth(this.dialogLines[this.pageStart + this.lineIndex]);
                    }
                }
                else {
                    // Text fully shown: the three branches below mean end of dialog, end of page
                    // (wait for key) or end of a middle row (go on at once).
                    if (this.blinkCounter / 3 % 2 == 0) {
                        ScreenUtil.fillRect(this.panelLayouts[this.panelIndex][0] + this.revealWidth, this.panelLayouts[this.panelIndex][1] + this.lineIndex * ScreenUtil.fontHeight + 3, 2, ScreenUtil.fontHeight - 5, this.cursorColor);
                    }
                    // Last line of the whole dialog. With 5 lines and 3 per page this is reached
                    // on page 2 at lineIndex 1, since 1 + 3 = 4.
                    if (this.lineIndex + this.pageStart == this.dialogLines.length - 1) {
                        ++EventController.eventTick;
                        // Red cursor marks that the next key 5 or 53 leaves this dialog.
                        this.cursorColor = 16711680;
                        switch (n) {
                            case 5:
                            case 53: {
                                if (this.processNextEvent() > 1) {
                                    this.cursorColor = 65280;
                                    if (FightGame.gameState == 19) {
                                        FightGame.gameState = 4;
                                    }
                                    FightGame.releaseHeadAndFrame();
                                    this.isBlocking = false;
                                    this.panelPortraits[0] = 0;
                                    this.panelPortraits[1] = 0;
                                    this.panelPortraits[2] = 0;
                                    break;
                                }
                                break;
                            }
                        }
                    }
                    else if (this.lineIndex == this.linesPerPage - 1) {
                        ++EventController.eventTick;
                        switch (n) {
                            case 5:
                            case 53: {
                                this.cursorColor = 65280;
                                // With 3 rows per page, pageStart goes 0, 3, 6 and so on.
                                this.pageStart += this.linesPerPage;
                                this.lineIndex = 0;
                                this.revealWidth = 0;
                                break;
                            }
                        }
                    }
                    else {
                        // Middle row finished: the next row starts revealing on the next frame
                        // without a key.
                        this.revealWidth = 0;
                        ++this.lineIndex;
                    }
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Builds a box from tiles of a sprite sheet at (n, n2), size n3 by n4, and fills its inside
     * with colour n5. Top and bottom edges use 24-pixel tiles from sheet rows 0 and 10, and side
     * edges use 7-pixel tiles.
     */
    public static final void drawWindowFrame(final MapImage sprite, int n, int n2, int n3, int n4, int n5) {
        // Whole tiles only; with width 240, (240 - 6) / 24 = 9 tiles cover x 3 to 219.
        for (int i = 0; i < (n3 - 6) / 24; ++i) {
            ScreenUtil.drawSprite(sprite, n + 3 + i * 24, n2, 3, 0, 24, 3);
            ScreenUtil.drawSprite(sprite, n + 3 + i * 24, n2 + n4 - 3, 3, 10, 24, 3);
        }
        for (int j = 0; j < (n4 - 6) / 7; ++j) {
            ScreenUtil.drawSprite(sprite, n, n2 + 3 + j * 7, 0, 3, 3, 7);
            ScreenUtil.drawSprite(sprite, n + n3 - 3, n2 + 3 + j * 7, 27, 3, 3, 10);
        }
        // The corners and the 27-pixel end pieces go on last, over the ends of the tiled edges.
        // With width 240 the right piece at x 213 reaches exactly 240.
        ScreenUtil.drawSprite(sprite, n, n2, 0, 0, 3, 3);
        ScreenUtil.drawSprite(sprite, n + n3 - 27, n2, 3, 0, 27, 3);
        ScreenUtil.drawSprite(sprite, n, n2 + n4 - 10, 0, 3, 3, 10);
        ScreenUtil.drawSprite(sprite, n + n3 - 27, n2 + n4 - 10, 3, 3, 27, 10);
        // Colour 0 gives a black inside, which is what every call in drawPanel passes.
        ScreenUtil.fillRect(n + 3, n2 + 3, n3 - 6, n4 - 6, n5);
    }
    
    /**
     * Runs the command at the head of the queue, "<type>@<args>", and removes it. Returns 0 when a
     * command was used up and nothing waits, 1 when a dialog, film or message now waits on the
     * player, and 2 when the queue has run out. Most command types call this again in a loop until
     * a call gives 1 or a value above 1.
     */
    public final int processNextEvent() {
        String s = null;
        try {
            // No map events are loaded: nothing is done and the queue is left as it is.
            if (this.eventData == null) {
                return 0;
            }
            // Empty queue ends the chain; drawPanel treats this 2 as the signal to close the
            // dialog.
            if (this.pendingEvents.size() <= 0) {
                this.isBlocking = false;
                return 2;
            }
            final Vector vector = (Vector)this.pendingEvents.elementAt(0);
            // A Vector with only its event index left holds no commands and is dropped.
            if (vector.size() <= 1) {
                this.pendingEvents.removeElementAt(0);
                return 0;
            }
            s = (String)vector.elementAt(1);
            // The type is the integer before the first "@". A command with no "@" makes
            // substring(0, -1) throw, and the outer catch then uses it up and returns 0.
            final int int1 = Integer.parseInt(s.substring(0, s.indexOf("@")));
            final String substring = s.substring(s.indexOf("@") + 1, s.length());
            this.isBlocking = false;
            ScreenUtil.log(new StringBuffer().append("eventType  =").append(int1).toString());
            // Each case removes its command from index 1 before going on. When only the event
            // index is left, the whole Vector is removed, so the next call moves on to the next
            // queued event.
            switch (int1) {
                // Format "10@<event>#<state>" sets an event's state on the current map; an event
                // of -1 means the event that queued this command.
                case 10: {
                    ScreenUtil.log(" ");
                    ScreenUtil.log(" ");
                    ScreenUtil.log("\u6539\u53d8\u72b6\u6001======================================");
                    this.eventParser = new TextReader();
                    this.eventParser.setText(substring);
                    int n = this.eventParser.readIntUntil("#", true);
                    final int restInt = this.eventParser.readRestInt();
                    // -1 falls back to element 0 of the Vector, the index of the queued event.
                    if (n == -1) {
                        n = Integer.parseInt((String)vector.elementAt(0));
                    }
                    ScreenUtil.log(new StringBuffer().append("事件=").append(n).toString());
                    ScreenUtil.log(new StringBuffer().append("状态=").append(restInt).toString());
                    ScreenUtil.log("前=========");
                    // State -1 turns the event off and stops its sprite when its tile value is
                    // above 1000.
                    if (restInt == -1) {
                        this.eventStates[this.currentMapIndex][n] = restInt;
                        if (FightGame.emm.tileIndices[n] > 1000) {
                            FightGame.emm.sprites[FightGame.emm.tileIndices[n] - 1000].stop();
                        }
                        vector.removeElementAt(1);
                    }
                    else {
                        this.eventStates[this.currentMapIndex][n] = restInt;
                        // Cell in map layer 3 is set to 0 when the new state's type is not 0 and
                        // to 1 when it is 0; the sprite branch below sets it to 1 again.
                        if (this.eventData[n][restInt][0] != 0) {
                            FightGame.mapLay[3][this.eventPositions[n] % FightGame.mapw][this.eventPositions[n] / FightGame.mapw] = 0;
                        }
                        if (this.eventData[n][restInt][0] == 0) {
                            FightGame.mapLay[3][this.eventPositions[n] % FightGame.mapw][this.eventPositions[n] / FightGame.mapw] = 1;
                        }
                        // Element 1 above 1000 gives a sprite state: 1003 sets state 2. The sprite
                        // is found from the tile value of the queued event, element 0 of the
                        // Vector, not of event n.
                        if (this.eventData[n][restInt][1] > 1000) {
                            int n2 = FightGame.emm.tileIndices[Integer.parseInt((String)vector.elementAt(0))];
                            if (n2 >= 1000) {
                                n2 -= 1000;
                            }
                            FightGame.emm.sprites[n2].state = this.eventData[n][restInt][1] - 1001;
                            FightGame.mapLay[3][this.eventPositions[n] % FightGame.mapw][this.eventPositions[n] / FightGame.mapw] = 1;
                        }
                        else {
                            FightGame.emm.tileIndices[n] = this.eventData[n][restInt][1];
                        }
                        this.isBlocking = false;
                        vector.removeElementAt(1);
                        // The command is removed first, so any commands runEvent adds for the new
                        // state go to the end of the queue behind the ones already waiting.
                        this.runEvent(n);
                    }
                    ScreenUtil.log("重新初始化动画");
                    // The LevelMap is rebuilt from FightGame.mapID and mapData, presumably so the
                    // changed tile values take effect.
                    FightGame.emm.clear();
                    FightGame.emm = null;
                    FightGame.emm = new LevelMap(FightGame.mapID, FightGame.mapData, false);
                    ScreenUtil.log("结果=========");
                    for (int i = 0; i < this.eventStates[this.currentMapIndex].length; ++i) {
                        if (this.eventStates[this.currentMapIndex][i] != 0) {
                            ScreenUtil.log(new StringBuffer().append("地图").append(GameData.locationIds[this.currentMapIndex]).append("事件").append(i).append("状态：=").append(this.eventStates[this.currentMapIndex][i]).toString());
                        }
                    }
                    ScreenUtil.log(" ");
                    ScreenUtil.log(" ");
                    if (vector.size() == 1) {
                        this.pendingEvents.removeElementAt(0);
                    }
                    int n3;
                    // Keeps running commands that return 0, stops with 1 when one waits on the
                    // player, and returns 2 once the queue is empty.
                    do {
                        n3 = this.processNextEvent();
                        if (n3 == 1) {
                            return 1;
                        }
                    } while (n3 <= 1);
                    return 2;
                }
                case 15: {
                    ScreenUtil.log(" ");
                    ScreenUtil.log(" ");
                    ScreenUtil.log("改变其他地图事件状态======================================");
                    ScreenUtil.log(new StringBuffer().append("当前地图前=========").append(this.currentMapIndex).toString());
                    this.eventParser = new TextReader();
                    this.eventParser.setText(substring);
                    System.out.println(new StringBuffer().append("s1=").append(substring).toString());
                    // Format "15@<mapId>#<event>#<state>". This changes the saved state of an
                    // event on any map, matched by its id string in GameData.locationIds. If no id
                    // matches, the map index stays -1, the array write throws, and the catch uses
                    // the command up and returns 0.
                    final String tokenUntil = this.eventParser.readTokenUntil("#", true);
                    int n7 = this.eventParser.readIntUntil("#", true);
                    final int restInt2 = this.eventParser.readRestInt();
                    int n8 = -1;
                    for (int n9 = 0; n9 < GameData.locationIds.length; ++n9) {
                        if (tokenUntil.equals(GameData.locationIds[n9])) {
                            System.out.println(new StringBuffer().append("map ").append(GameData.locationIds[n9]).append("  ").append(tokenUntil).toString());
                            n8 = n9;
                            break;
                        }
                    }
                    ScreenUtil.log(new StringBuffer().append("目标地图=========").append(n8).toString());
                    ScreenUtil.log(new StringBuffer().append("事件ID=").append(n7).toString());
                    ScreenUtil.log(new StringBuffer().append("状态=").append(restInt2).toString());
                    this.eventStates[n8][n7] = restInt2;
                    ScreenUtil.log(new StringBuffer().append("改 event_state[").append(n8).append("].[").append(n7).append("]=").append(restInt2).toString());
                    vector.removeElementAt(1);
                    ScreenUtil.log("改后=========");
                    for (int n10 = 0; n10 < this.eventStates[n8].length; ++n10) {
                        if (this.eventStates[n8][n10] != 0) {
                            ScreenUtil.log(new StringBuffer().append("地图").append(GameData.locationIds[n8]).append("事件").append(n10).append("状态：=").append(this.eventStates[n8][n10]).toString());
                        }
                    }
                    ScreenUtil.log(" ");
                    ScreenUtil.log(" ");
                    if (vector.size() == 1) {
                        this.pendingEvents.removeElementAt(0);
                    }
                    int n11;
                    do {
                        n11 = this.processNextEvent();
                        if (n11 == 1) {
                            return 1;
                        }
                    } while (n11 <= 1);
                    return 2;
                }
                // Format "50@<panel>#<portrait>#<text>" shows a dialog and returns 1, so the chain
                // waits until drawPanel resumes it.
                case 50: {
                    if (FightGame.gameState != 19) {
                        FightGame.setPlayerState(19);
                    }
                    this.isBlocking = true;
                    final TextReader parser = new TextReader();
                    parser.setText(substring);
                    this.panelIndex = parser.readIntUntil("#", true);
                    this.panelPortraits[0] = -1;
                    this.panelPortraits[1] = -1;
                    this.panelPortraits[2] = -1;
                    // Only the chosen panel gets a portrait; the other two are -1 and do not draw.
                    this.panelPortraits[this.panelIndex] = parser.readIntUntil("#", true);
                    // Text is everything after the second "#", read from parser.pos, and wrapped
                    // to that panel's width.
                    this.dialogLines = ScreenUtil.wrapText(substring.substring(parser.pos, substring.length()), this.panelLayouts[this.panelIndex][3], false);
                    this.revealWidth = 0;
                    this.lineIndex = 0;
                    this.pageStart = 0;
                    this.cursorColor = 65280;
                    vector.removeElementAt(1);
                    if (vector.size() == 1) {
                        this.pendingEvents.removeElementAt(0);
                    }
                    return 1;
                }
                // Format "60@<kind>#<amount>": kind 3 gives experience and goes on with the chain;
                // kind 0 gives money and shows a one-line message; other kinds only use up the
                // command.
                case 60: {
                    this.isBlocking = true;
                    final TextReader parser = new TextReader();
                    parser.setText(substring);
                    switch (parser.readIntUntil("#", true)) {
                        case 3: {
                            final int restInt3 = parser.readRestInt();
                            // No message is shown for experience, so the chain carries on below.
                            FightGame.man[0].gainExp(restInt3);
                            break;
                        }
                        case 0: {
                            final int restInt4 = parser.readRestInt();
                            FightGame.man[0].addMoney(restInt4);
                            FightGame.setPlayerState(19);
                            this.panelIndex = 0;
                            this.panelPortraits[0] = -1;
                            this.panelPortraits[1] = -1;
                            this.panelPortraits[2] = -1;
                            this.dialogLines = ScreenUtil.wrapText(new StringBuffer().append("获得金钱：").append(restInt4).toString(), this.panelLayouts[0][3], false);
                            this.revealWidth = 0;
                            this.lineIndex = 0;
                            this.pageStart = 0;
                            this.cursorColor = 65280;
                            vector.removeElementAt(1);
                            if (vector.size() == 1) {
                                this.pendingEvents.removeElementAt(0);
                            }
                            return 1;
                        }
                    }
                    vector.removeElementAt(1);
                    if (vector.size() == 1) {
                        this.pendingEvents.removeElementAt(0);
                    }
                    int n12;
                    do {
                        n12 = this.processNextEvent();
                        if (n12 == 1) {
                            return 1;
                        }
                    } while (n12 <= 1);
                    return 2;
                }
                case 70: {
                    (this.eventParser = new TextReader()).setText(substring);
                    ScreenUtil.log(new StringBuffer().append("s1=").append(substring).toString());
                    // Format "70@<item>#<count>". Item ids are 1-based, since the title comes from
                    // items[item - 1]. The message is loaded and 1 is returned, so it waits for a
                    // key like the money message.
                    final int intUntil = this.eventParser.readIntUntil("#", true);
                    final int restInt5 = this.eventParser.readRestInt();
                    MoonBoxCanvas.addItem(intUntil, restInt5);
                    this.panelIndex = 0;
                    this.panelPortraits[0] = -1;
                    this.panelPortraits[1] = -1;
                    this.panelPortraits[2] = -1;
                    this.dialogLines = ScreenUtil.wrapText(new StringBuffer().append("获得").append(MoonBoxCanvas.items[intUntil - 1].title).append(" ").append(String.valueOf(restInt5)).append("个").toString(), this.panelLayouts[0][3], false);
                    FightGame.setPlayerState(19);
                    this.revealWidth = 0;
                    this.lineIndex = 0;
                    this.pageStart = 0;
                    this.cursorColor = 65280;
                    vector.removeElementAt(1);
                    if (vector.size() == 1) {
                        this.pendingEvents.removeElementAt(0);
                    }
                    return 1;
                }
                case 90: {
                    // Starts a screen fade before the map change.
                    ScreenUtil.startShadow(0, 0, 15);
                    this.eventParser = new TextReader();
                    this.eventParser.setText(substring);
                    final String tokenUntil2 = this.eventParser.readTokenUntil("#", true);
                    final int intUntil2 = this.eventParser.readIntUntil("#", true);
                    final int restInt6 = this.eventParser.readRestInt();
                    // Format "90@<mapId>#<a>#<b>", passed on to FightGame.enterMap.
                    FightGame.enterMap(tokenUntil2, intUntil2, restInt6);
                    vector.removeElementAt(1);
                    if (vector.size() == 1) {
                        this.pendingEvents.removeElementAt(0);
                    }
                    ScreenUtil.log(new StringBuffer().append("nextMap=").append(tokenUntil2).toString());
                    ScreenUtil.log(new StringBuffer().append("Config.mapDir[Games.mapID]=").append(GameData.locationIds[FightGame.mapID]).toString());
                    // The chain goes on only when the map now shown is the one named; otherwise 2
                    // is returned and any commands left stay queued.
                    if (tokenUntil2.equals(GameData.locationIds[FightGame.mapID])) {
                        int n14;
                        do {
                            n14 = this.processNextEvent();
                            if (n14 == 1) {
                                return 1;
                            }
                        } while (n14 <= 1);
                        return 2;
                    }
                    return 2;
                }
                // Format "110@<a>#<b>" leaves map play for a fight; "110@3#7" calls enterFight(-1,
                // 7, 2).
                case 110: {
                    if (FightGame.gameState == 4) {
                        FightGame.releaseMapPics();
                    }
                    else if (FightGame.gameState == 19) {
                        FightGame.releaseMapPics();
                        FightGame.releaseHeadAndFrame();
                    }
                    (this.eventParser = new TextReader()).setText(substring);
                    final int intUntil3 = this.eventParser.readIntUntil("#", true);
                    ScreenUtil.log("110://切换到战斗=========================================");
                    FightGame.enterFight(-1, this.eventParser.readRestInt(), intUntil3 - 1);
                    FightGame.setPlayerState(29);
                    vector.removeElementAt(1);
                    if (vector.size() == 1) {
                        this.pendingEvents.removeElementAt(0);
                    }
                    // Returns 0 so the chain stops here; later commands stay queued for the next
                    // processNextEvent call.
                    return 0;
                }
                // Format "120@<kind>#<value>": kind 1 opens shop 14 and any other kind shop 15;
                // the value is read and not used.
                case 120: {
                    if (FightGame.gameState == 4) {
                        FightGame.releaseMapPics();
                    }
                    else if (FightGame.gameState == 19) {
                        FightGame.releaseMapPics();
                        FightGame.releaseHeadAndFrame();
                    }
                    (this.eventParser = new TextReader()).setText(substring);
                    final int intUntil4 = this.eventParser.readIntUntil("#", true);
                    if (intUntil4 == 1) {
                        this.eventParser.readRestInt();
                        MoonBoxCanvas.initShop(14);
                        FightGame.setPlayerState(8);
                    }
                    else {
                        this.eventParser.readRestInt();
                        MoonBoxCanvas.initShop(15);
                        FightGame.setPlayerState(8);
                    }
                    vector.removeElementAt(1);
                    if (vector.size() == 1) {
                        this.pendingEvents.removeElementAt(0);
                    }
                    return 0;
                }
                // Format "130@<a>#<b>" passes both numbers to FightGame.joinPlayer and goes on
                // with the chain.
                case 130: {
                    (this.eventParser = new TextReader()).setText(substring);
                    FightGame.joinPlayer(this.eventParser.readIntUntil("#", true), this.eventParser.readRestInt());
                    vector.removeElementAt(1);
                    if (vector.size() == 1) {
                        this.pendingEvents.removeElementAt(0);
                    }
                    int n17;
                    do {
                        n17 = this.processNextEvent();
                        if (n17 == 1) {
                            return 1;
                        }
                    } while (n17 <= 1);
                    return 2;
                }
                // Stores the pass data and moves the canvas to state 22; returning 0 ends this
                // chain.
                case 140: {
                    System.out.println("通关");
                    GameCanvas.passData = FightGame.getPassData();
                    vector.removeElementAt(1);
                    if (vector.size() == 1) {
                        this.pendingEvents.removeElementAt(0);
                    }
                    GameCanvas.setState(22);
                    System.out.println("STAGEOVER");
                    return 0;
                }
                // Format "170@<kind>#...": kinds 0 to 2 start a film, 3 sets overlayMode, 8 starts
                // a screen shade.
                case 170: {
                    try {
                        (this.eventParser = new TextReader()).setText(substring);
                        switch (this.eventParser.readIntUntil("#", true)) {
                            case 0: {
                                this.isBlocking = true;
                                FightGame.initFilm(0);
                                FightGame.gameState = 9;
                                this.eventParser.readRestInt();
                                vector.removeElementAt(1);
                                if (vector.size() == 1) {
                                    this.pendingEvents.removeElementAt(0);
                                }
                                // Film 0 returns 2, so a drawPanel caller would close its dialog;
                                // film 1 returns 1.
                                return 2;
                            }
                            case 1: {
                                this.isBlocking = true;
                                FightGame.initFilm(1);
                                FightGame.gameState = 9;
                                this.eventParser.readRestInt();
                                vector.removeElementAt(1);
                                if (vector.size() == 1) {
                                    this.pendingEvents.removeElementAt(0);
                                }
                                return 1;
                            }
                            case 2: {
                                this.isBlocking = true;
                                FightGame.initFilm(2);
                                FightGame.gameState = 9;
                                this.eventParser.readRestInt();
                                vector.removeElementAt(1);
                                if (vector.size() == 1) {
                                    this.pendingEvents.removeElementAt(0);
                                }
                                // Film 2 leaves the switch and reaches the return 1 at the end of
                                // the method.
                                break;
                            }
                            case 3: {
                                this.isBlocking = true;
                                // Format "170@3#<mode>"; drawPanel draws the overlay for modes 1
                                // and 2.
                                this.overlayMode = this.eventParser.readRestInt();
                                vector.removeElementAt(1);
                                if (vector.size() == 1) {
                                    this.pendingEvents.removeElementAt(0);
                                }
                                int n18;
                                do {
                                    n18 = this.processNextEvent();
                                    if (n18 == 1) {
                                        return 1;
                                    }
                                } while (n18 <= 1);
                                return 2;
                            }
                            // Format "170@8#<c>%<v>%<s>". c of 0 or 1 becomes black or white and
                            // other values pass through as a raw colour. v of 255 negates s and
                            // clears overlayMode, so "170@8#1%255%10" calls startShadow(16777215,
                            // 255, -10).
                            case 8: {
                                this.isBlocking = true;
                                int intUntil5 = this.eventParser.readIntUntil("%", true);
                                final int intUntil6 = this.eventParser.readIntUntil("%", true);
                                int restInt8 = this.eventParser.readRestInt();
                                switch (intUntil5) {
                                    case 0: {
                                        intUntil5 = 0;
                                        break;
                                    }
                                    case 1: {
                                        intUntil5 = 16777215;
                                        break;
                                    }
                                }
                                if (intUntil6 == 255) {
                                    restInt8 = 0 - restInt8;
                                    this.overlayMode = 0;
                                }
                                ScreenUtil.startShadow(intUntil5, intUntil6, restInt8);
                                vector.removeElementAt(1);
                                if (vector.size() == 1) {
                                    this.pendingEvents.removeElementAt(0);
                                }
                                int n19;
                                do {
                                    n19 = this.processNextEvent();
                                    if (n19 == 1) {
                                        return 1;
                                    }
                                } while (n19 <= 1);
                                return 2;
                            }
                            // Unknown kind: the command is used up and the chain stops with 0.
                            default: {
                                vector.removeElementAt(1);
                                if (vector.size() == 1) {
                                    this.pendingEvents.removeElementAt(0);
                                }
                                return 0;
                            }
                        }
                    }
                    catch (Exception ex2) {
                        System.out.println(new StringBuffer().append("自定义事件 Error F.e=").append(ScreenUtil.counter).toString());
                        ex2.printStackTrace();
                        vector.removeElementAt(1);
                        if (vector.size() == 1) {
                            this.pendingEvents.removeElementAt(0);
                        }
                        return 0;
                    }
                    break;
                }
                // Unknown command type: used up and the chain stops with 0.
                default: {
                    vector.removeElementAt(1);
                    if (vector.size() == 1) {
                        this.pendingEvents.removeElementAt(0);
                    }
                    return 0;
                }
            }
            // Reached only by the film 2 case of command 170.
            return 1;
        }
        catch (Exception ex3) {
            System.out.println(new StringBuffer().append("initEvent()  Error F.e=").append(ScreenUtil.counter).toString());
            ex3.printStackTrace();
            // A command that failed before it was used up is used up here.
            if (this.pendingEvents.size() > 0) {
                final Vector vector = (Vector)this.pendingEvents.elementAt(0);
                // Checked by identity against the command read above, so a command already removed
                // by its case is not removed twice.
                if (vector.size() > 1 && vector.elementAt(1) == s) {
                    vector.removeElementAt(1);
                    if (vector.size() == 1) {
                        this.pendingEvents.removeElementAt(0);
                    }
                }
            }
            return 0;
        }
    }
    
    /**
     * Queues event n's commands for its current state, whatever the state's type, and runs them
     * straight away; a state of -1 queues nothing.
     */
    public final void queueEvent(final int n) {
        if (this.eventData != null) {
            final TextReader eventParser = new TextReader();
            if (this.eventStates[this.currentMapIndex][n] > -1) {
                eventParser.setText(this.eventTexts[n][this.eventStates[this.currentMapIndex][n]]);
                // Text starts with a command count: "2,50@0#0#Hi,10@-1#1" gives the two commands
                // "50@0#0#Hi" and "10@-1#1".
                final int intUntil = eventParser.readIntUntil(",", true);
                final Vector<String> vector = new Vector<String>();
                vector.addElement(String.valueOf(n));
                // The last command is read with readRest, so it may hold commas; earlier ones end
                // at the next comma.
                for (int i = 0; i < intUntil; ++i) {
                    String s = new String();
                    if (i != intUntil - 1) {
                        s = eventParser.readTokenUntil(",", true);
                    }
                    else {
                        s = eventParser.readRest();
                    }
                    vector.addElement(s);
                }
                this.pendingEvents.addElement(vector);
                // Its return value is dropped; a waiting dialog is picked up by drawPanel.
                this.processNextEvent();
            }
        }
    }
    
    /**
     * Applies event n's current state on map load. Type 0 with at least one command marks the
     * event's cell in layer 3; type 3 queues its commands without running them.
     */
    public final void runEvent(final int n) {
        if (this.eventStates[this.currentMapIndex][n] > -1) {
            // Other types add nothing here; they run only through queueEvent.
            switch (this.eventData[n][this.eventStates[this.currentMapIndex][n]][0]) {
                case 0: {
                    final TextReader eventParser = new TextReader();
                    eventParser.setText(this.eventTexts[n][this.eventStates[this.currentMapIndex][n]]);
                    final int n2 = eventParser.readIntUntil(",", true);
                    // The count alone decides this: a type 0 state with an empty command list
                    // leaves the cell as it is.
                    if (n2 > 0) {
                        FightGame.mapLay[3][this.eventPositions[n] % FightGame.mapw][this.eventPositions[n] / FightGame.mapw] = 1;
                    }
                    break;
                }
                case 3: {
                    final TextReader eventParser2 = new TextReader();
                    eventParser2.setText(this.eventTexts[n][this.eventStates[this.currentMapIndex][n]]);
                    final int intUntil = eventParser2.readIntUntil(",", true);
                    final Vector<String> vector = new Vector<String>();
                    vector.addElement(String.valueOf(n));
                    for (int i = 0; i < intUntil; ++i) {
                        String s = new String();
                        if (i != intUntil - 1) {
                            s = eventParser2.readTokenUntil(",", true);
                        }
                        else {
                            s = eventParser2.readRest();
                        }
                        vector.addElement(s);
                    }
                    // processAllEvents calls this for every event, and processNextEvent runs the
                    // queued commands later.
                    this.pendingEvents.addElement(vector);
                }
            }
        }
    }
    
    /**
     * Reads the event count at the start of each map's "<id>/event.txt" and gives that map a row
     * of zero states. An exception stops the loop, so later maps keep null rows.
     */
    public final void loadEventFiles() {
        this.eventStates = new int[GameData.locationIds.length][];
        try {
            for (int i = 0; i < this.eventStates.length; ++i) {
                final TextReader eventParser = new TextReader();
                eventParser.clear();
                // A path such as "<location id>/event.txt", one per entry of GameData.locationIds.
                final String string = new StringBuffer().append(GameData.locationIds[i]).append("/event.txt").toString();
                ScreenUtil.log(new StringBuffer().append("filename:").append(string).toString());
                eventParser.load(string);
                final int intUntil = eventParser.readIntUntil(";", true);
                // New rows start at state 0 for every event, so calling this again resets all
                // saved states.
                this.eventStates[i] = new int[intUntil];
                // Collects and yields after each file so the loaders are freed before the next
                // one.
                System.gc();
                Thread.sleep(1L);
                System.gc();
            }
        }
        catch (Exception ex) {
            ScreenUtil.log("start:");
            ex.printStackTrace();
        }
        // All load flags go back to 0.
        this.mapLoadFlags = new int[GameData.locationIds.length];
    }
    
    /**
     * Loads the full event table of one map and makes it current. The file holds "<events>;" then,
     * per event, "<states>;" and per state "<type>,<value>,<text>;". The boolean is not read.
     */
    public final void loadMap(final int currentMapIndex, final boolean b) {
        try {
            final TextReader eventParser = new TextReader();
            eventParser.clear();
            final String string = new StringBuffer().append(GameData.locationIds[currentMapIndex]).append("/event.txt").toString();
            eventParser.load(string);
            // currentMapIndex changes only after the file is read, so a load that throws here
            // keeps the old index.
            final int intUntil = eventParser.readIntUntil(";", true);
            this.currentMapIndex = currentMapIndex;
            // Old tables are dropped and collected before the new ones are built.
            if (intUntil > 0) {
                this.eventTexts = null;
                this.eventData = null;
                System.gc();
                Thread.sleep(1L);
                System.gc();
                this.eventTexts = new String[intUntil][];
                // First map with events gets flag 1; later loads leave it at 1.
                if (this.mapLoadFlags[this.currentMapIndex] == 0) {
                    this.mapLoadFlags[this.currentMapIndex] = 1;
                }
                // Positions are allocated here as zeros; this method reads no values into them.
                this.eventPositions = new int[intUntil];
                this.eventData = new int[intUntil][][];
                for (int i = 0; i < intUntil; ++i) {
                    final int intUntil2 = eventParser.readIntUntil(";", true);
                    this.eventTexts[i] = new String[intUntil2];
                    this.eventData[i] = new int[intUntil2][2];
                    for (int j = 0; j < intUntil2; ++j) {
                        // The command text runs to the next ";", so the commands in it cannot hold
                        // a semicolon.
                        this.eventData[i][j][0] = eventParser.readIntUntil(",", true);
                        this.eventData[i][j][1] = eventParser.readIntUntil(",", true);
                        this.eventTexts[i][j] = eventParser.readTokenUntil(";", true);
                    }
                }
            }
            else {
                // A map with no events nulls the tables, so processAllEvents, queueEvent and
                // processNextEvent do nothing there.
                this.eventTexts = null;
                this.eventData = null;
                this.eventPositions = null;
            }
        }
        catch (Exception ex) {
            ScreenUtil.log("start:");
            ex.printStackTrace();
        }
    }
    
    /**
     * Draws s at (n, n2) clipped to an n3 by n4 box, so only the first n3 pixels show; drawPanel
     * passes revealWidth to reveal a line bit by bit.
     */
    public static final void drawClippedText(final String s, final int n, final int n2, final int n3, final int n4) {
        GameCanvas.graphics.setClip(n, n2, n3, n4);
        // Font.getFont(0, 0, 8) is the small plain system font; the clip and font stay set on
        // GameCanvas.graphics after return.
        GameCanvas.graphics.setFont(Font.getFont(0, 0, 8));
        GameCanvas.graphics.drawString(s, n, n2, 0);
    }
}
