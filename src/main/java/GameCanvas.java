/*
 * Drives a MIDP game's screens from one canvas: a thread started by startThread calls repaint and
 * serviceRepaints about every frameDelay milliseconds, and paint runs a state machine keyed on the
 * static state field. The states cover splash logos, resource loading, the main menu, and the
 * load, sound, help, about, play, pause and progress-code screens. Key and pointer callbacks only
 * record input in pendingKey, touchX and touchY, which the current state reads and clears during
 * the next paint. setState marks stateJustChanged so each state's entry block runs once, and it
 * unloads the shared images, so each state loads its own. Reaching state 16 ends the loop and
 * destroys the MIDlet.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    private static final int SIDE_MARGIN = 3;
    /**
     * Width of the repeated middle tile of the gmenu.png header strip; states 10 and 12 repeat it
     * between the two 67-pixel end caps.
     */
    private static final int HEADER_TILE_W = 10;
    /**
     * Two-digit soft key code for updateCommands in which both digits are 9. Each 9 adds the blank
     * command, or draws the slice at x 120 of key.png in its corner.
     */
    private static final int SOFTKEYS_BLANK = 99;
    /**
     * Sentinel meaning no key is waiting in pendingKey or held in lastKey; it lies outside every
     * key code the states test for.
     */
    private static final int NO_KEY = 999;
    /**
     * Number of FrameTicker ticks that the logo in state 0 and the cover in state 4 stay up before
     * moving on.
     */
    private static final int SPLASH_HOLD_FRAMES = 12;
    /**
     * Sub states shared by several screens: 7 means the screen takes input, and 9 means it leaves
     * on its next paint.
     */
    private static final int SUB_STATE_ACTIVE = 7;
    private static final int SUB_STATE_LEAVING = 9;
    /**
     * Geometry for drawLoadingScreen, which cuts the bj image into a top strip of 32 rows, a
     * middle strip of 51 rows starting at row 32, and a bar at row 83.
     */
    private static final int LOAD_MIDDLE_HEIGHT = 51;
    private static final int LOAD_TOP_HEIGHT = 32;
    private static final int LOAD_BAR_STEP_W = 45;
    private static final int LOAD_BAR_STEP_FRAMES = 5;
    /**
     * Size of one main menu button in menu.png and of the label drawn inside it; in the sheet, the
     * button art sits to the right of the screen-sized background.
     */
    private static final int MENU_BTN_W = 137;
    private static final int MENU_BTN_H = 35;
    private static final int MENU_LABEL_W = 91;
    private static final int MENU_LABEL_H = 23;
    private static final int ICON_GAP = 6;
    private static final String T_ABOUT = "about";
    private static final String T_HELP = "help";
    public volatile Thread thread = null;
    public FrameTimer frameTimer = null;
    /**
     * Cleared once state reaches 16; the run loop then ends and destroys the MIDlet.
     */
    public boolean running = true;
    public static String errorMessage = "";
    private long frameTime;
    private GameMIDlet midlet;
    public static Graphics graphics;
    public static boolean useCommands = false;
    public static Command okCommand;
    public static Command menuCommand;
    public static Command backCommand;
    public static Command skipCommand;
    public static Command blankCommand;
    public static int softKeys;
    /**
     * One-slot key buffer. keyPressed and pointerPressed write it, and the current state reads it
     * on the next paint and resets it to NO_KEY, so a second press before that paint replaces the
     * first.
     */
    public static int pendingKey = NO_KEY;
    /**
     * Key currently held, or NO_KEY after release.
     */
    public static int lastKey = NO_KEY;
    public static boolean touched = false;
    /**
     * Last pointer position outside the soft key corners, or -1 when there is none.
     * pointerReleased resets both, so a tap released before the next paint is not seen by the
     * state.
     */
    public int touchX = -1;
    public int touchY = -1;
    /**
     * Base size of the soft key touch zones; pointerPressed makes each corner these values plus
     * half of them, 49 by 24 here.
     */
    public static byte softKeyTouchWidth = 33;
    public static byte softKeyTouchHeight = 16;
    public static boolean showFps = false;
    /**
     * State entered for each main menu row, top to bottom: 9 starts a new game, 10 opens the load
     * screen, 14 the help pages, and 16 ends the run loop.
     */
    private byte[] menuStates;
    private long lastFrameTime;
    /**
     * Target frame length in milliseconds used by run.
     */
    public static long frameDelay = 80L;
    public static int frameCounter = 0;
    /**
     * Set by setState and cleared by the entry block of the new state, so that block runs once per
     * entry.
     */
    public static boolean stateJustChanged = true;
    private boolean subStateJustChanged;
    /**
     * -1 paints the screen black and moves to state 0 on the first paint.
     */
    public static int state = -1;
    /**
     * Step within the current state. setState leaves it alone, so returning to state 11 from the
     * pause screen resumes at SUB_STATE_ACTIVE instead of restarting the game.
     */
    private int subState;
    /**
     * Layouts throughout paint are computed from these two values.
     */
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    public static String T_COVER = "/sound/cover.mid";
    public static String T_MENU = "/sound/future.mid";
    public static String T_MAP = "/sound/field.mid";
    public static String T_DRAMA = "/sound/room.mid";
    public static String T_BATTLE = "/sound/fight.mid";
    public static String T_VICTORY = "/sound/win.mid";
    public static String T_LEVELUP = "/sound/levelup.mid";
    public static String T_DEATH = "/sound/fail.mid";
    public static String T_TEXT_FILE = "text.txt";
    /**
     * Digit string that state 22 turns into the progress code; each character counts as its value
     * minus 48.
     */
    public static String passData = "";
    /**
     * Lines of the progress code shown by state 22, at most three blocks per line.
     */
    public static String[] passShow;
    public static HelpPage helpPage;
    /**
     * Soft key icon sheet, loaded in state 1 and used by updateCommands; setState does not unload
     * it.
     */
    public static MapImage key;
    /**
     * Image drawn by drawLoadingScreen; nothing in this class assigns it, so it must be set before
     * that method runs.
     */
    public static MapImage bj;
    /**
     * Shared images unloaded by every setState call; image holds the current screen's main sheet.
     */
    private static MapImage image;
    private static MapImage bj2;
    private static MapImage gmenu;

    public int yOffset;
    public int pauseChoice;
    public int menuIndex;

    public GameCanvas(GameMIDlet m) {
        this.menuStates = new byte[]{9, 10, 14, 16};
        lastFrameTime = 0L;
        frameTime = 0L;
        subStateJustChanged = true;
        yOffset = 0;
        menuIndex = 0;
        this.midlet = m;
        // With useCommands the screen keeps its normal layout and shows Command labels; otherwise
        // it goes full screen and updateCommands draws soft key icons itself. The commands exist
        // only when this branch ran, so useCommands must be set before construction and not
        // changed afterwards.
        if (useCommands) {
            okCommand = new Command("确定", Command.SCREEN, 1);
            backCommand = new Command("返回", Command.SCREEN, 1);
            menuCommand = new Command("菜单", Command.SCREEN, 1);
            skipCommand = new Command("跳过", Command.SCREEN, 1);
            blankCommand = new Command(" ", Command.SCREEN, 1);
        } else {
            setFullScreenMode(true);
        }
    }

    public final synchronized void startThread() {
        thread = new Thread(this);
        // lastFrameTime is set before the thread starts so that the first frame's sleep is
        // measured from here.
        lastFrameTime = MoonBoxCanvas.currentTime();
        frameTimer = new FrameTimer();
        frameTimer.start();
        thread.start();
    }

    public final void run() {
        try {
            while (running) {
                repaint();
                // serviceRepaints blocks until paint has finished, so the timing below covers the
                // whole frame.
                serviceRepaints();
                frameTime = MoonBoxCanvas.currentTime();
                // Sleeps for the rest of the frame budget: with lastFrameTime 1000, frameTime 1030
                // and frameDelay 80, it sleeps 50 ms. An overrun, or a clock reading earlier than
                // lastFrameTime, skips the sleep.
                if (frameTime < lastFrameTime + frameDelay && frameTime >= lastFrameTime) {
                    Thread.sleep(lastFrameTime + frameDelay - frameTime);
                } else {
                    MoonBoxCanvas.currentTime();
                }
                lastFrameTime = MoonBoxCanvas.currentTime();
                // State 16 has no paint case; the loop stops after the frame that reached it.
                if (state == 16) {
                    running = false;
                }
            }
            // Runs on this thread once the loop ends.
            midlet.destroyApp(true);
            midlet.notifyDestroyed();
        } catch (Exception e) {
            e.printStackTrace();
            ScreenUtil.log(errorMessage);
        }
    }

    public final void paint(Graphics g) {
        graphics = g;
        frameCounter++;
        // Keeps the counter within 0..9999.
        if (frameCounter >= 10000) {
            frameCounter = 0;
        }
        try {
            // While a shadow effect runs, only stepShadow is called, and the state machine, input
            // handling and soft keys wait until it ends. State 22 uses this when it starts the
            // shadow and switches to the menu.
            if (!ScreenUtil.shadowActive) {
                switch (state) {
                    case -1:
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        // setState here only marks the change; state 0 runs on the next paint.
                        setState(0);
                        softKeys = SOFTKEYS_BLANK;
                        break;
                    case 0:
                        // Show monternet logo
                        if (stateJustChanged) {
                            // Restarts the count that tick compares with SPLASH_HOLD_FRAMES below.
                            FrameTicker.reset();
                            stateJustChanged = false;
                            pendingKey = NO_KEY;
                            image = new MapImage("/monternet.png");
                            ScreenUtil.fillRect(0, 0, screenWidth, screenHeight, 16777215);
                            ScreenUtil.drawSprite(image, (screenWidth - image.getWidth()) / 2, (screenHeight - image.getHeight()) / 2, 0, 0, image.getWidth(), image.getHeight());
                        }
                        // The logo is drawn once on entry and held for SPLASH_HOLD_FRAMES ticks.
                        if (FrameTicker.tick(SPLASH_HOLD_FRAMES)) {
                            setState(1);
                        }
                        break;
                    case 1:
                        // Show copyright logo while loading resources
                        if (stateJustChanged) {
                            stateJustChanged = false;
                            image = new MapImage("/copyright.png");
                            ScreenUtil.fillRect(0, 0, screenWidth, screenHeight, 16777215);
                            ScreenUtil.drawSprite(image, (screenWidth - image.getWidth()) / 2, (screenHeight - image.getHeight()) / 2, 0, 0, image.getWidth(), image.getHeight());
                            FrameTicker.reset();
                            // subState starts at 0, so the first paint only shows the logo; the
                            // heavy loading in step 1 runs on the next paint, after the logo is on
                            // screen.
                            subState = 0;
                        }
                        switch (subState) {
                            case 0:
                                subState = 1;
                                break;
                            case 1:
                                // Loads the soft key sheet, save slots, tables, stage objects and
                                // a help page 20 rows shorter than the screen, then goes to the
                                // cover in state 4.
                                key = new MapImage("/key.png");
                                SaveManager.refreshSlots();
                                MoonBoxCanvas.initTables();
                                new Stage();
                                new Stage();
                                new Stage();
                                helpPage = new HelpPage(screenWidth, screenHeight - 20);
                                setState(4);
                                break;
                            default:
                                break;
                        }
                        try {
                            Thread.sleep(1L);
                        } catch (Exception e) {
                            System.out.println("LOADING ERROR ");
                        }
                        break;
                    case 3:
                        if (stateJustChanged) {
                            stateJustChanged = false;
                            pendingKey = NO_KEY;
                            image = new MapImage("/sound.png");
                            subState = 0;
                        }
                        // Draw sound prompt
                        ScreenUtil.fillRect(0, 0, screenWidth, screenHeight, 0);
                        // Prompt graphics from sound.png: a 73x48 picture and a 127x18 line, both
                        // centred, and icons in the two lower corners.
                        ScreenUtil.drawSprite(image, (screenWidth - 73) / 2, 114, 0, 18, 73, 48);
                        ScreenUtil.drawSprite(image, (screenWidth - 127) / 2, 190, 0, 0, 127, 18);
                        ScreenUtil.drawSprite(image, SIDE_MARGIN, screenHeight - 16, 73, 18, 15, 11);
                        ScreenUtil.drawSprite(image, screenWidth - 20, screenHeight - 16, 73, 29, 14, 11);

                        // A frame with neither a key nor a touch does nothing more; the prompt
                        // stays drawn.
                        if (pendingKey == NO_KEY && (touchX == -1 || touchY == -1)) {
                            break;
                        }
                        // Check touch zones for sound menu selection
                        if (touchX > 16 && touchX < 38 && touchY > screenHeight - 40 && touchY < screenHeight - 40 + 19) {
                            pendingKey = 6;
                        } else if (touchX > screenWidth - 16 - 22 && touchX < screenWidth - 16 && touchY > screenHeight - 40 && touchY < screenHeight - 40 + 19) {
                            pendingKey = 7;
                        }
                        // 6 turns sound off and 7 turns it on; both go on to the cover screen.
                        switch (pendingKey) {
                            case 6:
                                FrameTimer.soundOff();
                                setState(4);
                                break;
                            case 7:
                                FrameTimer.soundOn();
                                setState(4);
                                break;
                            default:
                                break;
                        }
                        // Input is cleared whether or not it matched, so stray keys do not carry
                        // into the next frame.
                        pendingKey = NO_KEY;
                        touchX = -1;
                        touchY = -1;
                        break;
                    case 4:
                        if (stateJustChanged) {
                            FrameTicker.reset();
                            stateJustChanged = false;
                            pendingKey = NO_KEY;
                            image = new MapImage("/menu.png");
                            ScreenUtil.log("Midi.play(cover);");
                        }
                        ScreenUtil.drawSprite(image, 0, 0, 0, 0, screenWidth, screenHeight);
                        if (FrameTicker.tick(SPLASH_HOLD_FRAMES)) {
                            setState(5);
                        }
                        break;
                    case 5:
                        if (stateJustChanged) {
                            stateJustChanged = false;
                            // With softKeys 19, digit 1 selects the ok command or key.png slice 0,
                            // and digit 9 the blank one.
                            softKeys = 19;
                            pendingKey = NO_KEY;
                            touchX = -1;
                            touchY = -1;
                            try {
                                // A failed load is only logged, and image then stays null because
                                // setState cleared it.
                                image = new MapImage("/menu.png");
                            } catch (Exception e) {
                                ScreenUtil.log("MENU Create error:    ");
                            }
                            setSubState(SUB_STATE_ACTIVE);
                        }
                        // Draw main menu background
                        ScreenUtil.drawSprite(image, 0, 0, 0, 0, screenWidth, screenHeight);
                        // Rows start at y 64 and are 41 pixels apart, so the four buttons start at
                        // 64, 105, 146 and 187; each button is 35 high, leaving 6 pixels between
                        // rows.
                        int mainBtnH = 64;
                        for (int idx = 0; idx < menuStates.length; idx++) {
                            // The highlighted button comes from row 0 of the sheet and the others
                            // from row 35, both at source x screenWidth.
                            if (menuIndex == idx) {
                                ScreenUtil.drawSprite(image, ICON_GAP, mainBtnH + 41 * idx, screenWidth, 0, MENU_BTN_W, MENU_BTN_H);
                            } else {
                                ScreenUtil.drawSprite(image, ICON_GAP, mainBtnH + 41 * idx, screenWidth, MENU_BTN_H, MENU_BTN_W, MENU_BTN_H);
                            }
                            // Label idx is the 91x23 slice at source y 70 + 23 * idx, drawn 6
                            // pixels into its button; idx 2 reads from y 116.
                            ScreenUtil.drawSprite(image, 29, (mainBtnH + 41 * idx) + ICON_GAP, screenWidth, 70 + MENU_LABEL_H * idx, MENU_LABEL_W, MENU_LABEL_H);
                        }
                        // Leaving is checked before input, so a selection made in this frame takes
                        // effect on the next paint, after the menu has been drawn once more.
                        switch (subState) {
                            case SUB_STATE_LEAVING:
                                setState(menuStates[menuIndex]);
                                break;
                            default:
                                break;
                        }
                        // A touch with no key falls through the switch below unmatched and is only
                        // cleared.
                        if (pendingKey == NO_KEY && (touchX == -1 || touchY == -1)) {
                            break;
                        }
                        switch (pendingKey) {
                            // 1 or 50 moves up and 2 or 56 moves down, stopping at the first and
                            // last rows; 50 and 56 are the Canvas KEY_NUM2 and KEY_NUM8 codes.
                            case 1:
                            case 50:
                                if (subState == SUB_STATE_ACTIVE && menuIndex > 0) {
                                    menuIndex--;
                                }
                                break;
                            case 2:
                            case 56:
                                if (subState == SUB_STATE_ACTIVE && menuIndex < menuStates.length - 1) {
                                    menuIndex++;
                                }
                                break;
                            // 5, the left soft key corner 6, or KEY_NUM5 (53) selects the current
                            // row.
                            case 5:
                            case 6:
                            case 53:
                                if (subState == SUB_STATE_ACTIVE) {
                                    setSubState(SUB_STATE_LEAVING);
                                }
                                break;
                            default:
                                break;
                        }
                        pendingKey = NO_KEY;
                        touchX = -1;
                        touchY = -1;
                        break;
                    case 9:
                        // New game: state 11 with subState 0 creates the map and starts from -1.
                        setState(STATE_PLAYING);
                        setSubState(0);
                        break;
                    case 10:
                        // Load game menu
                        if (stateJustChanged) {
                            stateJustChanged = false;
                            image = new MapImage("/gmenu.png");
                            bj2 = new MapImage("/bj.png");
                            MoonBoxCanvas.enterScreen(-999);
                        }
                        // Header from gmenu.png is a 67-pixel left cap, the 10-pixel middle tile
                        // repeated, and a right cap. On a 240-wide screen, (240 - 134) / 10 + 1 =
                        // 11 tiles cover x 67 to 177, and the right cap drawn at 173 overlaps the
                        // last one.
                        ScreenUtil.drawSprite(image, 0, 0, 0, 0, 67, 36);
                        for (int bi = 0; bi < (screenWidth - 134) / HEADER_TILE_W + 1; bi++) {
                            ScreenUtil.drawSprite(image, 67 + bi * HEADER_TILE_W, 0, 134, 0, HEADER_TILE_W, 36);
                        }
                        ScreenUtil.drawSprite(image, screenWidth - 67, 0, 67, 0, 67, 36);
                        // Title is the 57x22 slice at (57, 58), centred in the header; state 12
                        // uses the one at (57, 80).
                        ScreenUtil.drawSprite(image, (screenWidth - 57) / 2, 7, 57, 58, 57, 22);
                        FightGame.drawPanel(bj2, 0, 36, screenWidth, screenHeight - 36, 9791550);

                        // The key is taken out of pendingKey before drawSave, so it is handed over
                        // only once; NO_KEY is passed on frames without input.
                        int menuKey = NO_KEY;
                        if (pendingKey != NO_KEY) {
                            menuKey = pendingKey;
                            pendingKey = NO_KEY;
                        }
                        // Result 0 continues play through SUB_STATE_CONTINUE, which reads
                        // MoonBoxCanvas.listRow, and result 1 goes back to the main menu; any
                        // other result keeps this screen.
                        switch (MoonBoxCanvas.drawSave(bj2, menuKey, false, 36, 55, true)) {
                            case 0:
                                setState(STATE_PLAYING);
                                setSubState(SUB_STATE_CONTINUE);
                                break;
                            case 1:
                                setState(5);
                                break;
                            default:
                                break;
                        }
                        break;
                    case STATE_PLAYING:
                        switch (subState) {
                            case 0:
                                // New game - initialize fight state
                                FightGame.createMapData();
                                // A new game passes -1 as the start argument, while the continue
                                // path passes MoonBoxCanvas.listRow.
                                FightGame.startGame(-1);
                                // Set directly instead of through setSubState, so
                                // subStateJustChanged is not touched.
                                subState = SUB_STATE_ACTIVE;
                                break;
                            case SUB_STATE_CONTINUE:
                                // Continue game - initialize fight with save data
                                FightGame.createMapData();
                                FightGame.startGame(MoonBoxCanvas.listRow);
                                subState = SUB_STATE_ACTIVE;
                                break;
                            case SUB_STATE_ACTIVE:
                                // FightGame.update runs one frame of play. Result 2 uninstalls and
                                // returns to the main menu. Result 3 uninstalls and, on the next
                                // paint, restarts through SUB_STATE_CONTINUE, rebuilding the map
                                // data and starting from listRow again. Any other result keeps
                                // playing.
                                int battleResult = FightGame.update();
                                switch (battleResult) {
                                    case 2:
                                        FightGame.uninstall();
                                        setState(5);
                                        break;
                                    case 3:
                                        FightGame.uninstall();
                                        subState = SUB_STATE_CONTINUE;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 12:
                        if (stateJustChanged) {
                            stateJustChanged = false;
                            pendingKey = NO_KEY;
                            image = new MapImage("/bj.png");
                            gmenu = new MapImage("/gmenu.png");
                            // softKeys 93 selects the blank command and back, or the key.png
                            // slices at x 120 and x 30.
                            softKeys = 93;
                            subState = SUB_STATE_ACTIVE;
                        }
                        // Draw sound settings menu background
                        ScreenUtil.drawSprite(gmenu, 0, 0, 0, 0, 67, 36);
                        for (int bi = 0; bi < (screenWidth - 134) / HEADER_TILE_W + 1; bi++) {
                            ScreenUtil.drawSprite(gmenu, 67 + bi * HEADER_TILE_W, 0, 134, 0, HEADER_TILE_W, 36);
                        }
                        ScreenUtil.drawSprite(gmenu, screenWidth - 67, 0, 67, 0, 67, 36);
                        ScreenUtil.drawSprite(gmenu, (screenWidth - 57) / 2, 7, 57, 80, 57, 22);
                        FightGame.drawPanel(image, 0, 36, screenWidth, screenHeight - 36, 9791550);

                        // Process sound menu options
                        int soundAction = NO_KEY;
                        if (pendingKey != NO_KEY) {
                            soundAction = pendingKey;
                            pendingKey = NO_KEY;
                        }
                        // drawSound returning 1 leaves the screen: all three images are unloaded
                        // and the main menu is shown. Any other result stays here.
                        switch (MoonBoxCanvas.drawSound(image, soundAction, 0, 150)) {
                            case 1:
                                if (image != null) {
                                    image.unload();
                                    image = null;
                                }
                                if (bj2 != null) {
                                    bj2.unload();
                                    bj2 = null;
                                }
                                if (gmenu != null) {
                                    gmenu.unload();
                                    gmenu = null;
                                }
                                setState(5);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 14:
                        if (stateJustChanged) {
                            stateJustChanged = false;
                            image = new MapImage("/bj.png");
                            // Help text is the list of bracketed entries after the help tag in
                            // text.txt; a null from readStringArray is passed on unchanged.
                            helpPage.setLines(readStringArray(T_TEXT_FILE, T_HELP));
                            setSubState(0);
                            softKeys = 93;
                        }
                        FightGame.drawPanel(image, 0, 0, screenWidth, screenHeight, 9791550);
                        helpPage.drawPage(graphics, 0, 0);
                        // subState 0 sets blank soft keys once and moves to SUB_STATE_ACTIVE,
                        // where softKeys goes back to 93 each frame; SUB_STATE_LEAVING returns to
                        // the main menu.
                        switch (subState) {
                            case 0:
                                if (subStateJustChanged) {
                                    softKeys = SOFTKEYS_BLANK;
                                    subStateJustChanged = false;
                                }
                                setSubState(SUB_STATE_ACTIVE);
                                break;
                            case SUB_STATE_ACTIVE:
                                softKeys = 93;
                                break;
                            case SUB_STATE_LEAVING:
                                if (subStateJustChanged) {
                                    subStateJustChanged = false;
                                    softKeys = SOFTKEYS_BLANK;
                                }
                                setState(5);
                                break;
                            default:
                                break;
                        }
                        // 1/50 and 2/56 turn pages, and the right soft key 7 starts leaving. A key
                        // pressed while the screen is not active is dropped.
                        if (pendingKey != NO_KEY) {
                            if (subState == SUB_STATE_ACTIVE) {
                                switch (pendingKey) {
                                    case 1:
                                    case 50:
                                        HelpPage.prevPage();
                                        break;
                                    case 2:
                                    case 56:
                                        HelpPage.nextPage();
                                        break;
                                    case 7:
                                        setSubState(SUB_STATE_LEAVING);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            pendingKey = NO_KEY;
                        }
                        break;
                    case 15:
                        // Same flow as the help screen, but the about entries are drawn inside a
                        // kuang1.png window frame on a black background.
                        if (stateJustChanged) {
                            stateJustChanged = false;
                            image = new MapImage("/kuang1.png");
                            helpPage.setLines(readStringArray(T_TEXT_FILE, T_ABOUT));
                            setSubState(0);
                            softKeys = 93;
                        }
                        ScreenUtil.fillRect(0, 0, screenWidth, screenHeight, 0);
                        EventController.drawWindowFrame(image, 0, 0, screenWidth, screenHeight, 10981199);
                        helpPage.drawPage(graphics, 0, 0);
                        switch (subState) {
                            case 0:
                                if (subStateJustChanged) {
                                    softKeys = SOFTKEYS_BLANK;
                                    subStateJustChanged = false;
                                }
                                setSubState(SUB_STATE_ACTIVE);
                                break;
                            case SUB_STATE_ACTIVE:
                                softKeys = 93;
                                break;
                            case SUB_STATE_LEAVING:
                                if (subStateJustChanged) {
                                    subStateJustChanged = false;
                                    softKeys = SOFTKEYS_BLANK;
                                }
                                setState(5);
                                break;
                            default:
                                break;
                        }
                        if (pendingKey != NO_KEY) {
                            if (subState == SUB_STATE_ACTIVE) {
                                switch (pendingKey) {
                                    case 1:
                                    case 50:
                                        HelpPage.prevPage();
                                        break;
                                    case 2:
                                    case 56:
                                        HelpPage.nextPage();
                                        break;
                                    case 7:
                                        setSubState(SUB_STATE_LEAVING);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            pendingKey = NO_KEY;
                        }
                        break;
                    case 17:
                        if (stateJustChanged) {
                            stateJustChanged = false;
                            // Pause dialog, entered from state 11 by hideNotify or pauseGame;
                            // choice 0 is selected first.
                            pauseChoice = 0;
                            image = new MapImage("/kuang2.png");
                        }
                        ScreenUtil.fillRect(0, 0, screenWidth, screenHeight, 0);
                        softKeys = SOFTKEYS_BLANK;
                        // The 82-row dialog is centred. The 15x15 marker sits 16 pixels in for
                        // choice 0 or 78 for choice 1, beside the 26x13 option labels at 34 and
                        // 97.
                        ScreenUtil.drawSprite(image, (screenWidth - image.getWidth()) / 2, (screenHeight - 82) / 2, 0, 0, image.getWidth(), 82);
                        ScreenUtil.drawSprite(image, (screenWidth - image.getWidth()) / 2 + (pauseChoice == 0 ? 16 : 78), (screenHeight - 82) / 2 + 33, 1, 82, 15, 15);
                        ScreenUtil.drawSprite(image, (screenWidth - image.getWidth()) / 2 + 34, (screenHeight - 82) / 2 + 35, 67, 82, 26, 13);
                        ScreenUtil.drawSprite(image, (screenWidth - image.getWidth()) / 2 + 97, (screenHeight - 82) / 2 + 35, 93, 82, 26, 13);
                        if (pendingKey != NO_KEY) {
                            switch (pendingKey) {
                                // 3 or KEY_NUM4 picks choice 0, 4 or KEY_NUM6 picks choice 1, and
                                // 5 or KEY_NUM5 confirms. Choice 0 returns to play, resuming at
                                // the kept subState, and choice 1 goes to the main menu.
                                case 3:
                                case 52:
                                    pauseChoice = 0;
                                    break;
                                case 4:
                                case 54:
                                    pauseChoice = 1;
                                    break;
                                case 5:
                                case 53:
                                    if (pauseChoice == 0) {
                                        setState(STATE_PLAYING);
                                    } else {
                                        setState(5);
                                    }
                                    if (image != null) {
                                        image.unload();
                                        image = null;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            pendingKey = NO_KEY;
                        }
                        break;
                    case 22:
                        if (stateJustChanged) {
                            stateJustChanged = false;
                            softKeys = SOFTKEYS_BLANK;
                            // showText wraps the intro text and resets the yOffset used when
                            // drawing below.
                            showText(GameData.introText);
                            subState = 0;

                            // Encode the progress data into a display code and verify it by decoding
                            String progressData = passData;
                            try {

                                // The length field counts the whole coded string: 4 checksum
                                // digits, 3 length digits and the data. For passData 1234 it is 4
                                // + 7 = 11, padded to 011; padding fills three digits for data of
                                // up to 992 characters.
                                String lenStr = "" + (progressData.length() + 7);
                                int idx = 0;
                                while (idx < 3 - lenStr.length()) {
                                    lenStr = "0" + lenStr;
                                    idx++;
                                }

                                ScreenUtil.log("\u603b\u4e32\u957f\u5ea6" + lenStr);

                                // Checksum is the sum of (char - 48) over the data, kept to 4
                                // digits: 1234 gives 10, padded to 0010.
                                int checksum = 0;
                                for (int sk = 0; sk < progressData.length(); sk++) {
                                    checksum += progressData.charAt(sk) - 48;
                                }
                                checksum %= 10000;

                                String codeStr = "" + checksum;
                                int padLen = codeStr.length();
                                for (int pk = 0; pk < 4 - padLen; pk++) {
                                    codeStr = "0" + codeStr;
                                }
                                ScreenUtil.log("\u539f\u6570\u636e\u6821\u9a8c\u7801" + codeStr);
                                // Checksum, length and data are joined, so 0010 + 011 + 1234 =
                                // 00100111234. This is then cut into 8-character blocks with a
                                // shorter last one: 00100111 and 234.
                                String fullStr = codeStr + lenStr + progressData;
                                ScreenUtil.log("\u52a0\u6821\u9a8c\u7801\u540e\u603b\u4e32" + fullStr);
                                int blockCount = fullStr.length() / 8 + (fullStr.length() % 8 != 0 ? 1 : 0);
                                String[] parts2 = new String[blockCount];
                                for (int b = 0; b < parts2.length; b++) {
                                    parts2[0] = "";
                                }

                                for (int pi2 = 0; pi2 < blockCount; pi2++) {
                                    if (pi2 == blockCount - 1) {
                                        parts2[pi2] = fullStr.substring(pi2 * 8);
                                    } else {
                                        parts2[pi2] = fullStr.substring(pi2 * 8, (pi2 + 1) * 8);
                                    }
                                    ScreenUtil.log("\u5206\u5272\u540e-----miStr[" + pi2 + "]" + parts2[pi2]);
                                    // Each block is rewritten by ScreenUtil.convertCode with
                                    // argument 35 for display; the check below turns the blocks
                                    // back with argument 10.
                                    parts2[pi2] = ScreenUtil.convertCode(parts2[pi2], 35);
                                    ScreenUtil.log("\u6539\u5236" + parts2[pi2]);
                                }

                                // Display lines hold up to three blocks joined by a dash. Two
                                // blocks give one line, p0-p1; four give p0-p1-p2 and -p3, because
                                // each later line begins with a dash.
                                int lineCount = parts2.length / 3 + (parts2.length % 3 == 0 ? 0 : 1);

                                passShow = new String[lineCount];

                                passShow[0] = parts2[0];

                                for (int tmi = 1; tmi < parts2.length; tmi++) {
                                    if (tmi % 3 == 0) {
                                        passShow[tmi / 3] = "-" + parts2[tmi];
                                    } else {
                                        passShow[tmi / 3] = passShow[tmi / 3] + "-" + parts2[tmi];
                                    }
                                }

                                // The check turns the first block back and left-pads it to 8
                                // digits, restoring leading zeros such as those of 0010. Digits
                                // 0-3 give the checksum and digits 4-6 the length, 10 and 11 in
                                // the example.
                                String headerStr = ScreenUtil.convertCode(parts2[0], 10);
                                int headerLen = headerStr.length();
                                for (int ti = 0; ti < 8 - headerLen; ti++) {
                                    headerStr = "0" + headerStr;
                                }
                                int key = Integer.parseInt(headerStr.substring(0, 4));
                                int len = Integer.parseInt(headerStr.substring(4, 7));

                                ScreenUtil.log("\u6821\u9a8c\u7801" + key);
                                ScreenUtil.log("\u957f\u5ea6" + len);
                                // The length gives the count of 8-digit blocks. Each is converted
                                // back and left-padded to 8, and a last block of len % 8 digits
                                // keeps only those digits, its right end.
                                int mod = len % 8;
                                int div = len / 8 + (mod == 0 ? 0 : 1);
                                String[] parts = new String[div];
                                for (int j = 0; j < parts.length; j++) {
                                    parts[j] = ScreenUtil.convertCode(parts2[j], 10);
                                    int strLen = parts[j].length();
                                    for (int i = 0; i < 8 - strLen; i++) {
                                        parts[j] = "0" + parts[j];
                                    }
                                }
                                // In the example, the last block comes back as 00000234 and is cut
                                // to its last 3 digits, 234.
                                if (mod != 0) {
                                    parts[div - 1] = parts[div - 1].substring(8 - mod);
                                }

                                String tmp2 = "";

                                for (int k = 0; k < parts.length; k++) {
                                    tmp2 = tmp2 + parts[k];
                                    ScreenUtil.log("open[" + k + "]" + parts[k]);
                                }

                                // Dropping the 7 header digits leaves the data, 1234, whose digit
                                // sum of 10 matches the checksum, so FightGame.setPassData
                                // receives it. On a mismatch nothing is stored, and any exception
                                // is only logged.
                                tmp2 = tmp2.substring(7, tmp2.length());
                                ScreenUtil.log("Data" + tmp2);
                                int backCheckSum = 0;
                                for (int u = 0; u < tmp2.length(); u++) {
                                    backCheckSum += tmp2.charAt(u) - 48;
                                }
                                backCheckSum %= 10000;

                                if (backCheckSum == key) FightGame.setPassData(tmp2);
                            } catch (Exception e) {
                                ScreenUtil.log("ERROE 22");
                            }
                        }
                        // subState 0 clears the screen once and moves to 3. State 3 draws two
                        // message lines, a blank line and then the code lines, all starting at y
                        // 80 plus yOffset and one font height apart.
                        switch (subState) {
                            case 0:
                                ScreenUtil.fillRect(0, 0, screenWidth, screenHeight, 0);
                                subState = 3;
                                break;
                            case 3:
                                ScreenUtil.fillRect(0, 0, screenWidth, screenHeight, 0);
                                int line = 0;
                                int y = 80;
                                ScreenUtil.drawText(16754733, "请记录游戏进度代码", screenWidth / 2, y + yOffset + line * ScreenUtil.fontHeight, Graphics.HCENTER | Graphics.TOP);
                                line++;
                                ScreenUtil.drawText(16754733, "以便下部游戏读取进度", screenWidth / 2, y + yOffset + line * ScreenUtil.fontHeight, Graphics.HCENTER | Graphics.TOP);
                                line++;
                                line++;
                                for (int i = 0; i < passShow.length; i++) {
                                    ScreenUtil.drawText(16777215, passShow[i], screenWidth / 2, y + yOffset + (line + i) * ScreenUtil.fontHeight, Graphics.HCENTER | Graphics.TOP);
                                }
                                break;
                            case 4:
                                ScreenUtil.startShadow(0, 0, 15);
                                setState(5);
                                break;
                            default:
                                break;
                        }
                        // Once subState is past 0, 5 or 6 moves it up by one: from 3 to 4, where
                        // the next paint starts the shadow and switches to the main menu.
                        if (pendingKey != NO_KEY) {
                            switch (pendingKey) {
                                case 5:
                                case 6:
                                    if (subState > 0) {
                                        subState++;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            pendingKey = NO_KEY;
                        }
                        break;
                    default:
                        break;
                }
                // Runs after every state, so softKeys set during this frame are shown at once.
                updateCommands(softKeys);
            } else {
                ScreenUtil.stepShadow();
            }
        } catch (Exception e) {
            // A failure in any state is swallowed here, and the next paint tries the same state
            // again.
            new StringBuffer().append("S:").append(state).append(":").append(subState).toString();
        }
        if (showFps) {
            ScreenUtil.fillRect(2, 2, 5, 5, 16776960);
        }
        // Clear the strip below the visible area
        ScreenUtil.fillRect(0, screenHeight, screenWidth, 12, 0);
    }

    // Each decimal digit of code selects a command, or a soft key icon when drawn full screen
    public final void updateCommands(int code) {
        if (useCommands) {
            // All five commands are removed first, so only those named by the current code remain.
            removeCommand(okCommand);
            removeCommand(menuCommand);
            removeCommand(backCommand);
            removeCommand(skipCommand);
            removeCommand(blankCommand);
            // Digits are read from the decimal form of code, left to right: 93 adds blank then
            // back, and 19 adds ok then blank. Digits with no case add nothing.
            String s = "" + code;
            int l = s.length();
            for (int i = 0; i < l; ++i) {
                switch (Integer.parseInt(s.substring(i, i + 1))) {
                    case 1:
                        addCommand(okCommand);
                        break;
                    case 2:
                        addCommand(menuCommand);
                        break;
                    case 3:
                        addCommand(backCommand);
                        break;
                    case 4:
                        addCommand(skipCommand);
                        break;
                    case 9:
                        addCommand(blankCommand);
                        break;
                    default:
                        break;
                }
            }
            return;
        }
        // In full screen, the tens digit picks the left icon and the ones digit the right, each
        // the 15x11 slice of key.png at x (digit - 1) * 15. For 93 the left icon comes from x 120
        // and the right from x 30.
        ScreenUtil.drawSprite(key, 6, screenHeight - 16, ((code / 10) - 1) * 15, 0, 15, 11);
        ScreenUtil.drawSprite(key, screenWidth - 15 - 6, screenHeight - 16, ((code % 10) - 1) * 15, 0, 15, 11);
    }

    public final void showText(String s) {
        ScreenUtil.wrapText(s, 180, false);
        // Resets yOffset so the wrapped text and the progress code start unscrolled.
        yOffset = 0;
    }

    public final void keyPressed(int key) {
        // Pairs of raw codes are folded into 5 or into the Canvas KEY_NUM1 to KEY_NUM9 codes (49
        // to 57), so the states only test those; 13 and 46 both become 5.
        switch (key) {
            case 13:
            case 46:
                key = 5;
                break;
            case 104:
            case 103:
                key = 53;
                break;
            case 106:
            case 107:
                key = 54;
                break;
            case 100:
            case 102:
                key = 52;
                break;
            case 116:
            case 121:
                key = 50;
                break;
            case 98:
            case 118:
                key = 56;
                break;
            case 101:
            case 114:
                key = 49;
                break;
            case 109:
            case 110:
                key = 57;
                break;
            case 117:
            case 105:
                key = 51;
                break;
            case 99:
            case 120:
                key = 55;
                break;
            default:
                break;
        }
        // Negative codes are made positive before the soft key check below, so -21 becomes 21.
        if (key < 0) {
            key = 0 - key;
        }
        // 21 and 22 become 6 and 7, the same values pointerPressed uses for the left and right
        // soft key corners.
        if (key == 21 || key == 22) {
            key -= 15;
        }
        // Stored for the next paint; lastKey stays set until keyReleased.
        pendingKey = key;
        lastKey = key;
    }

    public final void keyReleased(int key) {
        lastKey = NO_KEY;
    }

    public final void pointerPressed(int x, int y) {
        // Records that the pointer has been used; nothing in this class clears it.
        if ((x != -1 || y != -1) && !touched) {
            touched = true;
        }
        // With softKeyTouchWidth 33 and softKeyTouchHeight 16, the left corner is x in 1..48 and y
        // in 297..319 on a 320-pixel screen, since 33 + 33/2 = 49 and 16 + 16/2 = 24. The right
        // corner starts at x = 240 - 49 = 191.
        if (x > 0 && x < softKeyTouchWidth + (softKeyTouchWidth / 2) && y < screenHeight && y > screenHeight - (softKeyTouchHeight + (softKeyTouchHeight / 2))) {
            pendingKey = 6;
            touchX = -1;
            touchY = -1;
        } else if (x >= screenWidth - (softKeyTouchWidth + (softKeyTouchWidth / 2))
                && x <= screenWidth
                && y >= screenHeight - (softKeyTouchHeight + (softKeyTouchHeight / 2))
                && y <= screenHeight) {
            // The right corner's bounds are inclusive, so on a 240x320 screen it is x 191..240 and
            // y 296..320.
            pendingKey = 7;
            touchX = -1;
            touchY = -1;
        } else {
            // Any other point is kept for the current state to test on its next paint.
            touchX = x;
            touchY = y;
        }
    }

    public final void pointerReleased(int x, int y) {
        touchX = -1;
        touchY = -1;
    }

    public static final void drawLoadingScreen(int frame) {
        // Two background fills come first. Then the 51-row middle strip is drawn ending 32 rows
        // above the bottom, the 32-row top strip centred vertically, and a 26-row bar just above
        // the last 32 rows. On 240x320, these start at y 237, 144 and 262.
        ScreenUtil.fillRect(0, 0, screenWidth, screenHeight, 16579837);
        ScreenUtil.fillRect(0, 0, screenWidth, screenHeight - 32, 13228772);
        ScreenUtil.drawSprite(bj, 0, (screenHeight - LOAD_MIDDLE_HEIGHT) - LOAD_TOP_HEIGHT, 0, LOAD_TOP_HEIGHT, screenWidth, LOAD_MIDDLE_HEIGHT);
        ScreenUtil.drawSprite(bj, 0, (screenHeight - LOAD_TOP_HEIGHT) / 2, 0, 0, screenWidth, LOAD_TOP_HEIGHT);
        // Bar width grows by 45 every 5 frames: frame 12 gives (12 / 5) * 45 = 90 pixels, and
        // frames 0 to 4 give none.
        ScreenUtil.drawSprite(bj, 0, (screenHeight - LOAD_TOP_HEIGHT) - 26, 0, 83, (frame / LOAD_BAR_STEP_FRAMES) * LOAD_BAR_STEP_W, 26);
    }

    // Reads the bracketed entries that follow the <name> tag in the given resource
    public final String[] readStringArray(String res, String name) {
        // Returns null without reading when MoonBoxCanvas.verifyCheck15 is true; the help and
        // about screens hand the result straight to helpPage.setLines.
        if (MoonBoxCanvas.verifyCheck15()) {
            return null;
        }
        String[] strings = null;
        int i = 0;
        try {
            int tmpCount = 0;
            String text = "";
            byte[] buffer = new byte[20000];
            InputStream is = MoonBoxCanvas.getResource(getClass(), res);
            // Only what one read call returns, at most 20000 bytes, is decoded as UTF-8. An empty
            // resource makes read return -1, the String constructor then throws, and null is
            // returned.
            i = is.read(buffer);
            is.close();
            text = new String(buffer, 0, i, "UTF-8").trim();
            String tx = "<" + name + ">";
            // The section runs from just after the name tag to the next '<', so for
            // <help>[a][b]<about> it is [a][b]. With no later '<', endX is -1 and the result is an
            // empty array.
            int startX = text.indexOf(tx, 0);
            startX += tx.length();
            int endX = text.indexOf("<", startX);
            int startTmpCount = text.indexOf("[", startX);
            // The first pass counts '[' inside the section to size the array. The second pass
            // copies the text between each '[' and the following ']', giving a and b in the
            // example.
            while (startTmpCount >= startX && startTmpCount < endX) {
                tmpCount++;
                startTmpCount = text.indexOf("[", startTmpCount + 1);
            }
            strings = new String[tmpCount];
            int bx = 0;
            startTmpCount = text.indexOf("[", startX);
            while (startTmpCount >= startX && startTmpCount < endX) {
                int stopTmpCount = text.indexOf("]", startTmpCount + 1);
                if (stopTmpCount > startTmpCount && stopTmpCount < endX) {
                    strings[bx] = text.substring(startTmpCount + 1, stopTmpCount);
                    bx++;
                    startTmpCount = text.indexOf("[", stopTmpCount + 1);
                }
            }
        } catch (Exception e) {
            System.out.println("ReadString error:  " + e);
            strings = null;
        }
        return strings;
    }

    /**
     * Marks the new state for its entry block and unloads the three shared images, so code later
     * in the same paint must not draw them. subState and the key sheet are left as they are.
     */
    public static final void setState(int s) {
        stateJustChanged = true;
        state = s;
        if (image != null) {
            image.unload();
            image = null;
        }
        if (bj2 != null) {
            bj2.unload();
            bj2 = null;
        }
        if (gmenu != null) {
            gmenu.unload();
            gmenu = null;
        }
    }

    /**
     * Setting a subState also re-arms subStateJustChanged, which the help and about screens use
     * to reset softKeys once. When verifyCheck15 is true, the subState is left unchanged.
     */
    public final void setSubState(int s) {
        if (MoonBoxCanvas.verifyCheck15()) {
            return;
        }

        subStateJustChanged = true;
        this.subState = s;
    }

    public final synchronized void stopThread() {
        // Clears the reference made by startThread.
        thread = null;
    }

    /**
     * Canvas calls this when the screen is hidden. During play it opens the pause dialog; other
     * screens are left as they are.
     */
    public final void hideNotify() {
        if (state == STATE_PLAYING) {
            setState(17);
        }
    }

    /**
     * Has the same effect as hideNotify, for callers that pause play directly.
     */
    public final void pauseGame() {
        if (state == STATE_PLAYING) {
            setState(17);
        }
    }
    /**
     * Sub state of state 11 that starts play from MoonBoxCanvas.listRow; the load screen and a
     * battle result of 3 use it.
     */
    private static final int SUB_STATE_CONTINUE = 4;
    /**
     * State that runs FightGame each frame; hideNotify and pauseGame only act while in this state.
     */
    private static final int STATE_PLAYING = 11;
}
