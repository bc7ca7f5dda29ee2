/**
 * Runs one turn-based battle between one or two player fighters and up to three enemies, advanced
 * by updateFight once per frame with the latest input code. fightState selects the phase: 0 builds
 * the enemy formation and turn order, 1 runs the battle and its command menus, 4 and 5 show the
 * skill and item menus, and 98 and 99 play the loss and win results. Images live in static fields;
 * setState unloads them and sets firstFrame so each state loads its own sheets on its first frame,
 * while panelImage survives until the next setup. Turns move through attackOrder via nextAttacker,
 * players first and enemies after, and processAttackTurn starts each living enemy's attack.
 * updateFight returns true once the fight has ended, including after any exception in a frame.
 */
public final class FightScreen {
    /**
     * Changed only by setState and, for 98 and 99, directly by changeState; updateFight does
     * nothing for a value it has no case for.
     */
    public int fightState = 0;
    /**
     * States 1, 4 and 5 test and clear this to load their images once; 98 and 99 never test it
     * because they keep drawing with the battle images.
     */
    public boolean firstFrame = true;
    /**
     * Index into attackOrder of whoever acts now. Players fill the first slots, so a value below
     * playerCount is also that player's index, which is why menuCursor, skillData, initEat and
     * applySkillResult are indexed by it directly.
     */
    public int attackTurn = 0;
    /**
     * Rebuilt by state 0 with one entry per fighter: player i is stored as i and enemy i as i + 2,
     * so two players and three enemies give {0,1,2,3,4}, and an entry e of 2 or more names
     * enemies[e - 2].
     */
    public int[] attackOrder;
    /**
     * Command menu choice per player, acted on by the confirm keys as 0 skill menu, 1 attack, 2
     * item menu; state 0 starts both on 1.
     */
    public int[] menuCursor = {0,0};
    /**
     * Step of a player's turn in state 1: 0 command menu, 1 enemy target choice, 3 ally choice,
     * and 2 with no menu while the chosen action plays out.
     */
    public int subState = 0;
    /**
     * Step inside the result states; 98 uses 0 and 1, 99 uses 0, 1, 2, 3 and 7.
     */
    public int resultPhase = 0;
    /**
     * Set each time the turn passes so processAttackTurn runs on following frames until an enemy's
     * attack has started.
     */
    public boolean turnStartPending = false;
    public int enemyCount = 0;
    /**
     * Type of each enemy slot, chosen by state 0; the same number indexes enemyImages, enemyLoaded
     * and the FightEnemy tables.
     */
    public int[] enemyTypes = new int[3];
    /**
     * Experience per player, worked out when the win result starts and handed to gainExp after the
     * last reward line has been shown.
     */
    public int[] rewardExp = {0,0};
    public int rewardMoney = 0;
    /**
     * Running sums of the values returned by enemy updates [0] and player updates [1]; once both
     * exceed 1 the turn may pass, and both are zeroed when it does.
     */
    public int[] turnProgress = new int[2];
    /**
     * 1 or 2, taken by state 0 from whether the second Player is active.
     */
    public int playerCount = 0;
    /**
     * Player whose action is being set up; nextAttacker updates it on player slots and the skill
     * code uses it to pick the fighter in this.players.
     */
    public int activePlayer = 0;
    /**
     * Skill chosen in state 4, stored per player so the later confirm in subState 1 or 3 can apply
     * it.
     */
    public int[] selectedSkill = new int[2];
    /**
     * Enemy slot the current player aims at; after every turn change it is moved off enemies with
     * no health left.
     */
    public int targetIndex = 0;
    /**
     * Player index the acting enemy aims at, also passed to every enemy update.
     */
    public int enemyTarget = 0;
    /**
     * Ally chosen in subState 3, 0 or 1, indexing backPositions; static, so shared by every
     * instance.
     */
    public static int targetSide;
    /**
     * Per player, the pair returned by gainExp: [0] above 0 means a level was gained and [1] above
     * -1 is the index of a newly learned skill.
     */
    public int[][] levelUpResults;
    /**
     * Line of resultTexts or levelUpTexts now on screen.
     */
    public int resultIndex = 0;
    /**
     * One row per stageIndex. A first entry of 0 means two or three enemies drawn at random from
     * the rest of the row; otherwise it is the enemy count, entry 1 is the first type and a count
     * of 2 takes entry 2 for the second. For a count of 3, a row longer than 3 draws both
     * remaining types from entry 2 on, so {3,9,7,8} gives a 9 and two picks of 7 or 8, while
     * {3,5,2} gives 5, 2, 2.
     */
    public static final int[][] formations = {
        {0,0},
        {0,1,0},
        {0,2},
        {0,3,2},
        {0,4,3},
        {1,5},
        {1,6},
        new int[0],
        {3,5,2},
        {1,6},
        {0,7,8},
        new int[0],
        {3,9,7,8},
        {0,7,8,10},
        {1,11}
    };
    /**
     * Screen anchor of enemy slots 0 to 2 for HP bars and the target arrow; both are lifted above
     * it by an offset read from FightEnemy.frameData.
     */
    public static final int[][] positions = {{127,144},{163,92},{195,142}};
    /**
     * Anchor of the arrow over each ally, indexed by targetSide; the arrow is drawn 43 pixels
     * above it.
     */
    public static final int[][] backPositions = {{40,183},{186,203}};
    /**
     * Frame table passed to arrowDrawer.drawFrame for the arrow over the chosen enemy or ally.
     */
    public static final int[][] arrowFrames = {{69,60,2},{69,58,2}};
    public FrameAnimator arrowDrawer;
    /**
     * Reward lines for the win result: one per player, then the money line at index playerCount.
     */
    public static String[] resultTexts;
    /**
     * Level-up and learned-skill lines shown after the rewards, built only when some player gained
     * a level.
     */
    public static String[] levelUpTexts;
    /**
     * One slot per enemy type, sized by the length of FightEnemy.baseStats[0]; state 1 fills only
     * the types flagged in enemyLoaded.
     */
    public static MapImage[] enemyImages = new MapImage[FightEnemy.baseStats[0].length];
    /**
     * Enemy types this fight uses, cleared and set by state 0 and read by state 1.
     */
    public static boolean[] enemyLoaded = new boolean[enemyImages.length];
    /**
     * These per-state sheets are static and dropped by setState; the same field holds different
     * sheets per state, e.g. stageImage is the battle background in state 1 and the menu header in
     * states 4 and 5.
     */
    public static MapImage stageImage;
    public static MapImage frameImage;
    /**
     * Icon and bar sheet for drawFightPanel, also passed to the skill and item menus; loaded by
     * state 0 and kept through setState.
     */
    public static MapImage panelImage;
    public static MapImage fightSheet;
    public static MapImage partsImage;
    public static MapImage auxImage;
    public static MapImage extraImage;
    /**
     * One sheet per player fighter, loaded by state 1.
     */
    public static MapImage[] playerImages = new MapImage[2];
    /**
     * Banner for the result states; each banner phase ends when its update returns more than 2.
     */
    public Sprite resultAnim;
    /**
     * Enemy fighters for slots 0 to 2, recreated by state 0.
     */
    public FightEnemy[] enemies;
    /**
     * Battle fighter per player, recreated by state 0; a state2 of 2 marks that player as
     * defeated. The Player[] parameter of the methods is a separate array holding stats such as
     * blood, energy, level and name.
     */
    public LevelScene[] players;
    /**
     * Row of formations used by the next setup.
     */
    public static int stageIndex = 0;
    /**
     * Picks the battle background file "/f" + stageNumber + ".png" in state 1.
     */
    public static int stageNumber;
    /**
     * 2 scales every enemy's full HP bar to 20 times its base health; 1 makes a loss set
     * FightGame.result to 2.
     */
    public static int winType = 1;

    public FightScreen() {
        ScreenUtil.log("e3");
        arrowDrawer = new FrameAnimator();
        arrowDrawer.start();
        ScreenUtil.log("e4");
        resultAnim = new Sprite();
        enemies = new FightEnemy[3];
        players = new LevelScene[2];
        ScreenUtil.log("e5");
        // setState(0) drops any static images left from an earlier fight, and the first
        // updateFight call then builds this fight in state 0.
        setState(0);
        ScreenUtil.log("e6");
    }

    /**
     * Per-state images go first through setState(0), then the panel sheet and the enemies. Clearing
     * enemyLoaded keeps a later fight from loading images for types it does not use. Afterwards
     * enemies and arrowDrawer are null, so this instance must not run another fight.
     */
    public final void release() {
        setState(0);
        if (panelImage != null) { panelImage.unload(); panelImage = null; }
        if (enemies != null) {
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i] != null) { enemies[i].release(); enemies[i] = null; }
            }
            enemies = null;
        }
        for (int i = 0; i < enemyLoaded.length; i++) enemyLoaded[i] = false;
        // These text arrays are static, so nulling them here drops them for every instance.
        levelUpTexts = null;
        resultTexts = null;
        arrowDrawer = null;
        ScreenUtil.log("Fight.uninstall() over");
    }

    /**
     * Starting any state resets firstFrame so that state's one-time loading runs, and unloads
     * every per-state image so only the new state's images are held. panelImage is not touched;
     * only state 0 and release replace it.
     */
    public final void setState(int state) {
        firstFrame = true;
        fightState = state;
        if (frameImage != null) { frameImage.unload(); frameImage = null; }
        if (stageImage != null) { stageImage.unload(); stageImage = null; }
        if (fightSheet != null) { fightSheet.unload(); fightSheet = null; }
        if (partsImage != null) { partsImage.unload(); partsImage = null; }
        if (auxImage != null) { auxImage.unload(); auxImage = null; }
        if (extraImage != null) { extraImage.unload(); extraImage = null; }
        for (int i = 0; i < playerImages.length; i++) {
            if (playerImages[i] != null) { playerImages[i].unload(); playerImages[i] = null; }
        }
        for (int i = 0; i < enemyImages.length; i++) {
            if (enemyImages[i] != null) { enemyImages[i].unload(); enemyImages[i] = null; }
        }
        // Requests a collection right after the references are dropped so the unloaded sheets can
        // be reclaimed before the next state loads its own.
        System.gc();
    }

    /**
     * States 98 and 99 are entered without setState so the fight images stay loaded; both result
     * screens keep drawing with stageImage, frameImage and partsImage. Every other state goes
     * through setState.
     */
    public final void changeState(Player[] players, int state) {
        switch (state) {
            case 98:
                // Centres the banner by its width: 73 pixels for the loss banner and 82 for the
                // win banner, matching the sizes used in states 98 and 99.
                resultAnim.moveTo((GameCanvas.screenWidth - 73) / 2, 0);
                fightState = state;
                break;
            case 99:
                resultAnim.moveTo((GameCanvas.screenWidth - 82) / 2, 0);
                fightState = state;
                break;
            default:
                setState(state);
        }
    }

    /**
     * Acts only when the current slot holds an enemy; on a player slot nothing changes and
     * turnStartPending stays set. It returns without acting while MoonBoxCanvas.verifyCheck15() is
     * true.
     */
    public final void processAttackTurn(Player[] players) {
        if (MoonBoxCanvas.verifyCheck15()) return;
        if (attackOrder[attackTurn] > playerCount - 1) {
            if (enemies[attackOrder[attackTurn] - 2].health > 0) {
                turnStartPending = false;
                enemyTarget = ScreenUtil.randomInt(playerCount);
                // Rerolls the target until it hits a player whose state2 is not 2; at least one
                // such player must exist or this loop never ends.
                for (; this.players[enemyTarget].state2 == 2; enemyTarget = ScreenUtil.randomInt(playerCount));
                // The enemy gets its own type and the chosen player; its attack then plays out
                // through its update calls in state 1.
                enemies[attackOrder[attackTurn] - 2].setState(enemies[attackOrder[attackTurn] - 2].enemyType, enemyTarget);
            } else {
                // A dead enemy's slot is passed over without an attack.
                nextAttacker();
            }
        }
    }

    /**
     * Moves to the next slot of attackOrder, wrapping to 0 after the last, so players act first
     * and enemies after in each round.
     */
    public final void nextAttacker() {
        attackTurn++;
        System.out.println("攻击顺序 =" + attackTurn);
        // Wraps the index so attackOrder is reused round after round.
        if (attackTurn > attackOrder.length - 1) attackTurn = 0;
        // Because players fill the first slots, this reopens the command menu whenever a player's
        // turn begins.
        if (attackTurn < playerCount) subState = 0;
        if (attackOrder[attackTurn] < playerCount) {
            // A defeated player is skipped by recursing; the recursion stops on an enemy slot or a
            // player still standing.
            if (players[attackOrder[attackTurn]].state2 == 2) nextAttacker();
            activePlayer = attackOrder[attackTurn];
        }
    }

    /**
     * Draws a 32 pixel bar for each active enemy: two empty 16 pixel pieces, then full pieces and
     * one partial piece for the filled part. Health 45 of a base 60 gives 45 * 32 / 60 = 24, so
     * one full piece and an 8 pixel piece starting 16 pixels in. The base value in
     * FightEnemy.baseStats[0] must not be 0.
     */
    public final void drawHpBars() {
        for (int i = 0; i < enemyCount; i++) {
            if (enemies[i].active) {
                ScreenUtil.drawSprite(partsImage, positions[enemies[i].slot][0] - 16,
                    positions[enemies[i].slot][1] - (FightEnemy.frameData[enemies[i].enemyType][0][0][0][5] + 8),
                    16, 87, 16, 3);
                ScreenUtil.drawSprite(partsImage, positions[enemies[i].slot][0],
                    positions[enemies[i].slot][1] - (FightEnemy.frameData[enemies[i].enemyType][0][0][0][5] + 8),
                    16, 87, 16, 3);
                int barWidth = enemies[i].health * 32 / FightEnemy.baseStats[0][enemies[i].enemyType];
                // With winType 2 the full bar is 20 times the base, so health 900 of base 60 gives
                // 900 * 32 / 1200 = 24.
                if (winType == 2)
                    barWidth = enemies[i].health * 32 / (FightEnemy.baseStats[0][enemies[i].enemyType] * 20);
                for (int j = 0; j < barWidth / 16; j++) {
                    ScreenUtil.drawSprite(partsImage, positions[enemies[i].slot][0] - 16 + j * 16,
                        positions[enemies[i].slot][1] - (FightEnemy.frameData[enemies[i].enemyType][0][0][0][5] + 8),
                        0, 87, 16, 3);
                }
                ScreenUtil.drawSprite(partsImage, positions[enemies[i].slot][0] - 16 + barWidth / 16 * 16,
                    positions[enemies[i].slot][1] - (FightEnemy.frameData[enemies[i].enemyType][0][0][0][5] + 8),
                    0, 87, barWidth % 16, 3);
            }
        }
    }

    /**
     * Advances the fight by one frame and returns false while it runs and true once it has ended;
     * the code treats an input of 999 as no key for every menu.
     */
    public final boolean updateFight(Player[] players, int input, int frame) {
        try {
            switch (fightState) {
                case 0:
                    menuCursor[0] = 1;
                    menuCursor[1] = 1;
                    attackTurn = 0;
                    targetIndex = 0;
                    turnProgress[0] = 0;
                    turnProgress[1] = 0;
                    subState = 0;
                    activePlayer = 0;
                    turnStartPending = false;
                    FrameTicker.reset();
                    // Random formation: two or three enemies, each type picked from the row after
                    // its first entry. The draw is taken over (length - 1) * 100 and divided by
                    // 100, so for {0,7,8,10} a draw of 0 to 99 picks 7, 100 to 199 picks 8 and 200
                    // to 299 picks 10.
                    if (formations[stageIndex][0] == 0) {
                        enemyCount = 2 + ScreenUtil.randomInt(2);
                        for (int i = 0; i < enemyCount; i++) {
                            if (formations[stageIndex].length > 1)
                                enemyTypes[i] = formations[stageIndex][1 + ScreenUtil.randomInt((formations[stageIndex].length - 1) * 100) / 100];
                        }
                    } else {
                        // Fixed formation: the first entry is the count, the rest the types.
                        enemyCount = formations[stageIndex][0];
                        enemyTypes[0] = formations[stageIndex][1];
                        if (enemyCount == 2) enemyTypes[1] = formations[stageIndex][2];
                        if (enemyCount == 3) {
                            if (formations[stageIndex].length > 3) {
                                enemyTypes[1] = formations[stageIndex][2 + ScreenUtil.randomInt(formations[stageIndex].length - 2)];
                                enemyTypes[2] = formations[stageIndex][2 + ScreenUtil.randomInt(formations[stageIndex].length - 2)];
                            } else {
                                enemyTypes[1] = formations[stageIndex][2];
                                enemyTypes[2] = formations[stageIndex][2];
                            }
                        }
                    }
                    if (players[1].active) playerCount = 2;
                    else playerCount = 1;
                    attackOrder = null;
                    // Players take the first playerCount slots and enemies follow, stored as index
                    // + 2 so an entry tells whose turn it is.
                    attackOrder = new int[playerCount + enemyCount];
                    for (int i = 0; i < playerCount; i++) {
                        attackOrder[i] = i;
                        this.players[i] = new LevelScene();
                        this.players[i].start(i, i);
                    }
                    for (int i = 0; i < enemyCount; i++) {
                        attackOrder[playerCount + i] = i + 2;
                        enemies[i] = new FightEnemy(enemyTypes[i], enemyTypes[i], i);
                    }
                    // Cleared first so types flagged for an earlier fight are not loaded again.
                    for (int i = 0; i < enemyLoaded.length; i++) enemyLoaded[i] = false;
                    for (int i = 0; i < enemyCount; i++) enemyLoaded[enemyTypes[i]] = true;
                    if (panelImage != null) { panelImage.unload(); panelImage = null; }
                    panelImage = new MapImage("/bj.png");
                    // setState(1) leaves panelImage alone, so the panel sheet loaded just above
                    // survives into state 1.
                    setState(1);
                    break;
                case 1:
                    // The first frame after setState(1) loads the battle sheets, the player sheets
                    // and one image per enemy type in use.
                    if (firstFrame) {
                        firstFrame = false;
                        if (frameImage != null) { frameImage.unload(); frameImage = null; }
                        if (stageImage != null) { stageImage.unload(); stageImage = null; }
                        if (fightSheet != null) { fightSheet.unload(); fightSheet = null; }
                        if (partsImage != null) { partsImage.unload(); partsImage = null; }
                        frameImage = new MapImage("/kuang1.png");
                        stageImage = new MapImage("/f" + stageNumber + ".png");
                        fightSheet = new MapImage("/fight.png");
                        partsImage = new MapImage("/fightlingjian.png");
                        for (int i = 0; i < playerCount; i++) {
                            if (playerImages[i] != null) { playerImages[i].unload(); playerImages[i] = null; }
                            playerImages[i] = new MapImage("/playfightImage" + i + ".png");
                        }
                        // ScreenUtil.counter marks how far the frame got; the catch at the end
                        // prints it when an exception ends the fight.
                        ScreenUtil.counter = 6;
                        for (int i = 0; i < enemyImages.length; i++) {
                            if (enemyImages[i] != null) { enemyImages[i].unload(); enemyImages[i] = null; }
                        }
                        ScreenUtil.counter = 7;
                        for (int i = 0; i < enemyLoaded.length; i++) {
                            if (enemyLoaded[i]) {
                                ScreenUtil.log("enemyF=" + i);
                                enemyImages[i] = new MapImage("/enemyF" + i + ".png");
                            }
                        }
                        ScreenUtil.counter = 8;
                    }
                    GameCanvas.softKeys = 99;
                    // Key 6 is handed to FightGame by setting its subState to 9 and then replaced
                    // with 999 so no menu below reacts to it this frame.
                    if (input == 6) { input = 999; FightGame.subState = 9; }
                    drawFightPanel(players, stageImage, panelImage);
                    // enemiesDefeated counts inactive enemies and ends the fight, while
                    // enemiesDead counts enemies at zero health and blocks the turn from passing.
                    int enemiesDefeated = 0;
                    int enemiesDead = 0;
                    for (int i = 0; i < enemyCount; i++) {
                        turnProgress[0] += enemies[i].update(players, enemyTarget, this.players);
                        if (!enemies[i].active) enemiesDefeated++;
                        if (enemies[i].health <= 0) enemiesDead++;
                    }
                    int playersDefeated = 0;
                    for (int i = 0; i < playerCount; i++) {
                        turnProgress[1] += this.players[i].update(players, enemies, targetIndex, enemyCount, this);
                        if (this.players[i].state2 == 2) playersDefeated++;
                    }
                    for (int i = 0; i < enemyCount; i++) enemies[i].drawSpecial();
                    for (int i = 0; i < playerCount; i++) this.players[i].updateSpecial();
                    // Both end checks also need FrameTicker.tick(8) to be true, so the switch to a
                    // result waits on that timer; the loss check is not reached on a frame that
                    // switched to the win result.
                    if (enemiesDefeated == enemyCount && FrameTicker.tick(8)) {
                        changeState(players, 99);
                        return false;
                    }
                    if (playersDefeated == playerCount && FrameTicker.tick(8)) {
                        changeState(players, 98);
                        return false;
                    }
                    // The turn passes once both progress sums exceed 1 and both sides still have
                    // someone left.
                    if (turnProgress[0] > 1 && turnProgress[1] > 1 && enemiesDead != enemyCount && playersDefeated != playerCount) {
                        int delay = 8;
                        // A player's slot waits on FrameTicker.tick(8); an enemy's slot uses
                        // tick(0).
                        if (attackTurn >= playerCount) delay = 0;
                        if (FrameTicker.tick(delay)) {
                            turnProgress[0] = 0;
                            turnProgress[1] = 0;
                            nextAttacker();
                            turnStartPending = true;
                            // Steps targetIndex down with wrap-around until it reaches an enemy
                            // with health: with three enemies, target 0 and enemy 0 dead, it tries
                            // 2 next and then 1. It stops because the check above ensured some
                            // enemy still has health.
                            while (enemies[targetIndex].health <= 0) {
                                targetIndex--;
                                if (targetIndex < 0) targetIndex = enemyCount - 1;
                            }
                        }
                    }
                    // Entries below 2 in attackOrder are players, so the menus run only on a
                    // player's turn.
                    if (attackOrder[attackTurn] < 2) {
                        switch (subState) {
                            case 0:
                                GameCanvas.softKeys = 29;
                                ScreenUtil.drawSprite(stageImage, 76, 248, 57, 37, 17, 13);
                                ScreenUtil.drawSprite(stageImage, 222, 248, 57, 37, 17, 13);
                                for (int i = 0; i < 3; i++) {
                                    int highlight = 0;
                                    // The chosen option's frame is drawn with 0x82542F instead of
                                    // 0.
                                    if (i == menuCursor[attackTurn]) highlight = 0x82542F;
                                    EventController.drawWindowFrame(frameImage, 93 + i * 43, 243, 43, 21, highlight);
                                    ScreenUtil.drawSprite(fightSheet, 102 + i * 43, 249, 0 + i * 24, 30, 24, 12);
                                }
                                drawHpBars();
                                // With no key the menu is only drawn.
                                if (input == 999) break;
                                switch (input) {
                                    case 1:
                                    case 50:
                                        // This pair of codes always returns the cursor to the
                                        // middle option.
                                        menuCursor[attackTurn] = 1;
                                        break;
                                    case 3:
                                    case 52:
                                        if (menuCursor[attackTurn] > 0) menuCursor[attackTurn]--;
                                        break;
                                    case 4:
                                    case 54:
                                        if (menuCursor[attackTurn] < 2) menuCursor[attackTurn]++;
                                        break;
                                    case 5:
                                    case 53:
                                        // Skill and item open their own states through setState;
                                        // attack moves on to choosing an enemy.
                                        switch (menuCursor[attackTurn]) {
                                            case 0: setState(4); break;
                                            case 1: subState = 1; break;
                                            case 2: setState(5); break;
                                        }
                                        break;
                                    case 6: FightGame.subState = 9; break;
                                } break;
                            case 1:
                                // Counts active enemies over the whole enemies array, including
                                // slots never filled in this fight, which are skipped as null.
                                int targetCount = 0;
                                for (int i = 0; i < enemies.length; i++) {
                                    if (enemies[i] != null && enemies[i].active) targetCount++;
                                }
                                // With a single active enemy the confirm is forced, even when the
                                // input was 999, so the attack starts on the first frame of this
                                // step.
                                if (targetCount == 1) input = 5;
                                else {
                                    drawHpBars();
                                    arrowDrawer.drawFrame(partsImage,
                                        positions[targetIndex][0] - 9,
                                        positions[targetIndex][1] - (FightEnemy.frameData[enemies[targetIndex].enemyType][0][0][0][5] + 8 + 22),
                                        arrowFrames, 12, 21);
                                }
                                if (input == 999) break;
                                // Each direction moves only to an active enemy; enemyCount guards
                                // slots 1 and 2, which may not exist in this fight. The first pair
                                // of codes moves slot 0 to 1 and slot 2 to 0, or to 1 when 0 is
                                // gone.
                                switch (input) {
                                    case 1:
                                    case 50:
                                        switch (targetIndex) {
                                            case 0:
                                                if (enemyCount > 1 && enemies[1].active) targetIndex = 1;
                                                break;
                                            case 2:
                                                if (enemies[0].active) targetIndex = 0;
                                                else if (enemies[1].active) targetIndex = 1;
                                                break;
                                        } break;
                                    case 2:
                                    case 56:
                                        ScreenUtil.log("attract_Enemy=" + targetIndex);
                                        ScreenUtil.log("enemyNum=" + enemyCount);
                                        ScreenUtil.log("enemy.length=" + enemies.length);
                                        switch (targetIndex) {
                                            case 0:
                                                if (enemyCount > 2 && enemies[2].active) targetIndex = 2;
                                                break;
                                            case 1:
                                                if (enemies[0].active) targetIndex = 0;
                                                else if (enemyCount > 2 && enemies[2].active) targetIndex = 2;
                                                break;
                                        } break;
                                    case 3:
                                    case 52:
                                        switch (targetIndex) {
                                            case 1:
                                                if (enemies[0].active) targetIndex = 0;
                                                break;
                                            case 2:
                                                if (enemies[1].active) targetIndex = 1;
                                                else if (enemies[0].active) targetIndex = 0;
                                                break;
                                        } break;
                                    case 4:
                                    case 54:
                                        switch (targetIndex) {
                                            case 0:
                                                if (enemyCount > 1 && enemies[1].active) targetIndex = 1;
                                                else if (enemyCount > 2 && enemies[2].active) targetIndex = 2;
                                                break;
                                            case 1:
                                                if (enemyCount > 2 && enemies[2].active) targetIndex = 2;
                                                break;
                                        } break;
                                    case 5:
                                    case 53:
                                        // menuCursor tells how this target step was reached: 0
                                        // means a skill chosen in state 4 that still needs its
                                        // target, 1 a plain attack.
                                        switch (menuCursor[attackTurn]) {
                                            case 0:
                                                applySkillResult(players, 1, attackTurn, selectedSkill[attackOrder[attackTurn]]);
                                                break;
                                            case 1:
                                                // The loop body acts at most once, when the active
                                                // Player's playerType is below playerCount.
                                                for (int i = 0; i < playerCount; i++) {
                                                    if (players[activePlayer].playerType == i) {
                                                        int chance;
                                                        // The draw picks the attack kind: for example 95
                                                        // gives fighter state 3, 80 gives state 5 and 40
                                                        // gives state 4.
                                                        if ((chance = ScreenUtil.randomInt(100)) > 90) {
                                                            this.players[activePlayer].setState(3, targetIndex);
                                                        } else if (chance > 70) {
                                                            this.players[activePlayer].setState(5, targetIndex);
                                                        } else {
                                                            this.players[activePlayer].setState(4, targetIndex);
                                                        }
                                                    }
                                                } break;
                                        }
                                        // Both confirms leave the player waiting while the action
                                        // plays out.
                                        subState = 2; break;
                                    // Code 7 cancels back to the command menu.
                                    case 7: subState = 0; break;
                                } break;
                            // Ally choice for a skill that acts on a team member; the arrow points
                            // at backPositions[targetSide].
                            case 3:
                                arrowDrawer.drawFrame(partsImage,
                                    backPositions[targetSide][0] - 9,
                                    backPositions[targetSide][1] - 43,
                                    arrowFrames, 12, 21);
                                // With one player, or when the other one is active with no blood
                                // left, the choice is skipped: ally 0 is taken and the skill
                                // applied at once.
                                if (playerCount == 1 || players[1 - attackTurn].active && players[1 - attackTurn].curBlood == 0) {
                                    targetSide = 0;
                                    applySkillResult(players, 1, attackTurn, selectedSkill[attackOrder[attackTurn]]);
                                    break;
                                }
                                if (input == 999) break;
                                switch (input) {
                                    case 3:
                                    // These codes pick ally 0 or ally 1 directly.
                                    case 52: targetSide = 0; break;
                                    case 4:
                                    case 54: targetSide = 1; break;
                                    case 5:
                                    case 53: applySkillResult(players, 1, attackTurn, selectedSkill[attackOrder[attackTurn]]); break;
                                    case 7: subState = 0; break;
                                } break;
                        }
                    }
                    ScreenUtil.counter = 13;
                    // Runs every frame while turnStartPending is set. It clears the flag once a
                    // living enemy starts its attack, so each enemy acts once per turn. A dead
                    // enemy's slot is skipped and the flag stays set, so the next slot is handled
                    // on a later frame.
                    if (turnStartPending) processAttackTurn(players);
                    break;
                case 4:
                    if (firstFrame) {
                        firstFrame = false;
                        // Skill menu: a header built from /gmenu.png with the skill icons from
                        // /skilicon.png.
                        stageImage = new MapImage("/gmenu.png");
                        fightSheet = new MapImage("/skilicon.png");
                    }
                    ScreenUtil.drawSprite(stageImage, 0, 0, 0, 0, 67, 36);
                    // Fills the header between a 67 pixel left cap and a 67 pixel right cap with
                    // 10 pixel pieces; at a width of 240 that is 11 pieces from x 67 to 177,
                    // overlapping the right cap at 173 so no gap is left.
                    for (int i = 0; i < (GameCanvas.screenWidth - 134) / 10 + 1; i++) {
                        ScreenUtil.drawSprite(stageImage, 67 + i * 10, 0, 134, 0, 10, 36);
                    }
                    ScreenUtil.drawSprite(stageImage, GameCanvas.screenWidth - 67, 0, 67, 0, 67, 36);
                    ScreenUtil.drawSprite(stageImage, (GameCanvas.screenWidth - 57) / 2, 7, 0, 58, 57, 22);
                    int returnSkill;
                    // A return of -2 from drawSkill closes the menu and goes back to the command
                    // menu.
                    if ((returnSkill = MoonBoxCanvas.drawSkill(players, panelImage, fightSheet, input, -1, -1, true, attackOrder[attackTurn])) == -2) {
                        setState(1);
                        subState = 0;
                        break;
                    }
                    // Only an index inside this player's row of skillData counts as a choice; any
                    // other value keeps the menu open.
                    if (returnSkill > -1 && returnSkill < MoonBoxCanvas.skillData[attackTurn][returnSkill].length) {
                        selectedSkill[attackOrder[attackTurn]] = returnSkill;
                        // changeState(1) goes through setState, which drops the menu sheets and
                        // leaves subState alone, so applySkillResult can choose the next step
                        // afterwards.
                        changeState(players, 1);
                        applySkillResult(players, 0, attackTurn, returnSkill);
                    }
                    break;
                case 5:
                    if (firstFrame) {
                        firstFrame = false;
                        stageImage = new MapImage("/gmenu.png");
                        fightSheet = new MapImage("/eat.png");
                        partsImage = new MapImage("/shuzi1.png");
                        // Item menu: the header plus /eat.png and the digit sheet /shuzi1.png,
                        // prepared for the current player by initEat.
                        MoonBoxCanvas.initEat(attackTurn);
                    }
                    ScreenUtil.drawSprite(stageImage, 0, 0, 0, 0, 67, 36);
                    for (int i = 0; i < (GameCanvas.screenWidth - 134) / 10 + 1; i++) {
                        ScreenUtil.drawSprite(stageImage, 67 + i * 10, 0, 134, 0, 10, 36);
                    }
                    ScreenUtil.drawSprite(stageImage, GameCanvas.screenWidth - 67, 0, 67, 0, 67, 36);
                    ScreenUtil.drawSprite(stageImage, (GameCanvas.screenWidth - 57) / 2, 7, 0, 80, 57, 22);
                    int returnEat = MoonBoxCanvas.drawEat(players, panelImage, fightSheet, partsImage, input, -1, -1);
                    ScreenUtil.log("returnEat=" + returnEat);
                    // Values 0 and 1 start fighter state 10 on player 0 with that value, 2 starts
                    // state 18, 9 only returns, and 10 or 11 start state 0 on player returnEat -
                    // 10 and state 10 on player 0. For example 11 gives players[1].setState(0, 1)
                    // then players[0].setState(10, 1).
                    switch (returnEat) {
                        case 0:
                        case 1:
                            setState(1);
                            this.players[0].setState(10, returnEat);
                            break;
                        case 2:
                            setState(1);
                            this.players[0].setState(18, 0);
                            break;
                        case 9:
                            setState(1);
                            break;
                        case 10:
                        case 11:
                            setState(1);
                            this.players[returnEat - 10].setState(0, returnEat - 10);
                            this.players[0].setState(10, returnEat - 10);
                            break;
                    }
                    // An item used ends the turn as an attack does; back (9) keeps the menu.
                    if (returnEat > -1 && returnEat != 9) subState = 2;
                    break;
                case 98:
                    // The result screens keep the battle drawn; player updates run but their
                    // values no longer feed turnProgress.
                    drawFightPanel(players, stageImage, panelImage);
                    for (int i = 0; i < playerCount; i++) this.players[i].update(players, enemies, targetIndex, enemyCount, this);
                    switch (resultPhase) {
                        case 0:
                            // Phase 0 plays the loss banner centred on the screen; once it
                            // finishes, the banner is restarted at the top and
                            // ScreenUtil.startShadow is started.
                            if (resultAnim.update(partsImage,
                                    new int[][] {{0,28,2}}, 73, 28,
                                    (GameCanvas.screenWidth - 73) / 2, GameCanvas.screenHeight / 2, 0, 10) > 2) {
                                resultPhase++;
                                resultAnim.start();
                                resultAnim.moveTo((GameCanvas.screenWidth - 73) / 2, 0);
                                ScreenUtil.startShadow(0xFF0000, 0, 15);
                            } break;
                        case 1:
                            ScreenUtil.stopShadow();
                            ScreenUtil.log("winType=" + winType);
                            // Only winType 1 reports the loss to FightGame; the fight ends either
                            // way.
                            if (winType == 1) FightGame.result = 2;
                            System.gc();
                            return true;
                    }
                    return false;
                case 99:
                    drawFightPanel(players, stageImage, panelImage);
                    for (int i = 0; i < playerCount; i++) this.players[i].update(players, enemies, targetIndex, enemyCount, this);
                    switch (resultPhase) {
                        case 0:
                            // Phase 0 plays the win banner above the middle of the screen, then
                            // moves it to the middle.
                            if (resultAnim.update(partsImage,
                                    new int[][] {{0,0,2}}, 82, 28,
                                    (GameCanvas.screenWidth - 82) / 2, GameCanvas.screenHeight / 2 - 28, 0, 10) > 2) {
                                resultPhase++;
                                resultAnim.moveTo((GameCanvas.screenWidth - 82) / 2, GameCanvas.screenHeight / 2);
                            } break;
                        case 1:
                            // Phase 1 runs the banner again with a target y of 50 and -10 in place
                            // of 10; when it finishes, the rewards are worked out once.
                            if (resultAnim.update(partsImage,
                                    new int[][] {{0,0,2}}, 82, 28,
                                    (GameCanvas.screenWidth - 82) / 2, 50, 0, -10) > 2) {
                                resultPhase++;
                                rewardMoney = 0;
                                resultTexts = new String[playerCount + 1];
                                // The loop runs over every entry of the Player array, and money is
                                // added only on the pass for player 0 so it is counted once.
                                for (int i = 0; i < players.length; i++) {
                                    rewardExp[i] = 0;
                                    for (int j = 0; j < enemyCount; j++) {
                                        // levelDiff is player level minus enemy level from
                                        // baseStats[5]. Above 3 the enemy gives nothing; at
                                        // exactly 3 it gives half its experience plus 1 and a
                                        // third of its money; below 3 it gives all. Experience 20
                                        // and money 30 yield 11 and 10 at a difference of 3, and
                                        // 20 and 30 at a difference of 2.
                                        int levelDiff = players[i].level - FightEnemy.baseStats[5][enemies[j].enemyType];
                                        int multiplier = 1;
                                        if (levelDiff > 3) multiplier = 0;
                                        else if (levelDiff == 3) multiplier = -1;
                                        rewardExp[i] += multiplier == -1 ? (FightEnemy.baseStats[3][enemies[j].enemyType] / 2 + 1) : multiplier * FightEnemy.baseStats[3][enemies[j].enemyType];
                                        if (i == 0) {
                                            rewardMoney += multiplier == -1 ? (FightEnemy.baseStats[4][enemies[j].enemyType] / 3) : multiplier * FightEnemy.baseStats[4][enemies[j].enemyType];
                                        }
                                    }
                                    // A player with no blood left gets no experience and is
                                    // brought back with a tenth of max blood.
                                    if (players[i].curBlood <= 0) {
                                        rewardExp[i] = 0;
                                        players[i].addBlood(players[i].maxBlood / 10);
                                    } else {
                                        // A standing player recovers half of the missing blood and
                                        // energy: max 100 and current 40 give +30.
                                        players[i].addBlood((players[i].maxBlood - players[i].curBlood) / 2);
                                        players[i].addEnergy((players[i].maxEnergy - players[i].curEnergy) / 2);
                                    }
                                    resultTexts[i] = players[i].name + "获得" + rewardExp[i] + "点经验";
                                }
                                resultTexts[playerCount] = "获得" + rewardMoney + "金钱";
                                // Only player 0 receives money, so it acts as the shared purse.
                                players[0].addMoney(rewardMoney);
                                resultIndex = 0;
                            } break;
                        case 2:
                            // Phase 2 shows one reward line at a time with the banner held at y
                            // 50.
                            resultAnim.drawFrame(partsImage, (GameCanvas.screenWidth - 82) / 2, 50, new int[][]{{0,0,2}}, 82, 28);
                            EventController.drawWindowFrame(frameImage, 20, 90, 200, 50, 10981199);
                            GameCanvas.graphics.setColor(0);
                            EventController.drawClippedText(resultTexts[resultIndex], 42, 106,
                                GameCanvas.graphics.getFont().stringWidth(resultTexts[resultIndex]),
                                GameCanvas.graphics.getFont().getHeight());
                            if (input == 999) break;
                            switch (input) {
                                case 5:
                                case 6:
                                case 53:
                                    // After the last line, experience is granted and the level-up
                                    // lines are built.
                                    resultIndex++;
                                    if (resultIndex > resultTexts.length - 1) {
                                        resultIndex = 0;
                                        resultAnim.start();
                                        int levelUpCount = 0;
                                        int skillCount = 0;
                                        levelUpResults = new int[playerCount][2];
                                        for (int i = 0; i < playerCount; i++) {
                                            // gainExp is called only here, once per fight.
                                            levelUpResults[i] = players[i].gainExp(rewardExp[i]);
                                            if (levelUpResults[i][0] > 0) levelUpCount++;
                                            if (levelUpResults[i][1] > -1) skillCount++;
                                        }
                                        if (levelUpCount > 0) {
                                            levelUpTexts = null;
                                            levelUpTexts = new String[levelUpCount + skillCount];
                                            int idx = 0;
                                            for (int i = 0; i < playerCount; i++) {
                                                if (levelUpResults[i][0] > 0) {
                                                    levelUpTexts[idx] = players[i].name + "等级提升了";
                                                    // A defeated fighter that gained a level is marked
                                                    // as standing again.
                                                    if (this.players[i].state2 == 2) {
                                                        this.players[i].state2 = 0;
                                                    }
                                                    idx++;
                                                    if (levelUpResults[i][1] > -1) {
                                                        levelUpTexts[idx] = players[i].name + "学会" + MoonBoxCanvas.skillNames[i][levelUpResults[i][1]];
                                                        idx++;
                                                    }
                                                }
                                            }
                                            // Returns at once so phase 3 starts drawing on the
                                            // next frame.
                                            resultPhase = 3;
                                            return false;
                                        }
                                        // Without a level-up the lines are skipped and phase 7
                                        // ends the fight on the next frame.
                                        resultPhase = 7;
                                    }
                                    break;
                            } break;
                        // Phase 3 pages through levelUpTexts the same way as the reward lines,
                        // then goes to phase 7.
                        case 3:
                            EventController.drawWindowFrame(frameImage, 20, 90, 200, 50, 10981199);
                            GameCanvas.graphics.setColor(0);
                            EventController.drawClippedText(levelUpTexts[resultIndex], 42, 106,
                                GameCanvas.graphics.getFont().stringWidth(levelUpTexts[resultIndex]),
                                GameCanvas.graphics.getFont().getHeight());
                            if (input == 999) break;
                            switch (input) {
                                case 5:
                                case 6:
                                case 53:
                                    resultIndex++;
                                    if (resultIndex > levelUpTexts.length - 1) {
                                        resultIndex = 0;
                                        resultPhase = 7;
                                    }
                                    break;
                            } break;
                        // Any Player still without blood gets a tenth of max blood before the
                        // fight ends.
                        case 7:
                            for (int i = 0; i < players.length; i++) {
                                if (players[i].curBlood <= 0) players[i].addBlood(players[i].maxBlood / 10);
                            }
                            System.gc();
                            return true;
                    }
                    break;
            }
        } catch (Exception ex) {
            // Any exception in a frame ends the fight: counter, fightState and resultPhase are
            // printed to show where it stopped, then true is returned as if the fight had
            // finished.
            System.out.println("Fight Draw() ERROR: F.e=" + ScreenUtil.counter);
            System.out.println("fightState=" + fightState);
            System.out.println("showArrow" + resultPhase);
            System.out.println("e=" + ex);
            return true;
        }
        return false;
    }

    /**
     * Applies the skill of player index in two calls. Phase 0 runs when the skill is chosen: it
     * either starts the action at once or sets subState to ask for a target. Phase 1 runs when
     * that target is confirmed and always ends the turn with subState 2.
     * skillData[index][skill][0] picks the handling, [1] is the energy cost and [2] the bonus.
     */
    public final void applySkillResult(Player[] players, int phase, int index, int skill) {
        switch (phase) {
            case 0:
                switch (MoonBoxCanvas.skillData[index][skill][0]) {
                    case 0:
                        // Kind 0 for player 0's first skill asks for an ally, and phase 1 runs
                        // after the confirm in subState 3.
                        if (index == 0 && skill == 0) subState = 3;
                        break;
                    case 1:
                        if (index == 1 && skill == 0) {
                            // The cost here is a percentage of max energy, worked as (-cost * max)
                            // / 100: a cost of 20 with max 150 gives -30.
                            players[index].addEnergy(-MoonBoxCanvas.skillData[index][skill][1] * players[index].maxEnergy / 100);
                            this.players[index].setState(12, targetIndex);
                            subState = 2;
                        }
                        break;
                    case 2:
                        // Kind 2 asks for an enemy target; with menuCursor 0 the confirm in
                        // subState 1 calls phase 1.
                        subState = 1;
                        break;
                    case 3:
                        // Kind 3 costs a flat amount of energy; only skill 2 then sets the bonus
                        // and starts fighter state 11 or 14 for player 0 or 1.
                        players[activePlayer].addEnergy(-MoonBoxCanvas.skillData[index][skill][1]);
                        if (skill == 2) {
                            this.players[activePlayer].bonus = MoonBoxCanvas.skillData[index][skill][2];
                            switch (index) {
                                case 0:
                                    this.players[activePlayer].setState(11, targetIndex);
                                    break;
                                case 1:
                                    this.players[activePlayer].setState(14, targetIndex);
                                    break;
                            }
                            subState = 2;
                        }
                        break;
                }
                break;
            case 1:
                System.out.println(" 初始化数据后直接执行 ");
                switch (MoonBoxCanvas.skillData[index][skill][0]) {
                    case 0:
                        // Kind 0 again costs a percentage of max energy; only player 0's first
                        // skill starts fighter state 8 at the target.
                        players[index].addEnergy(-MoonBoxCanvas.skillData[index][skill][1] * players[index].maxEnergy / 100);
                        if (index == 0 && skill == 0) this.players[activePlayer].setState(8, targetIndex);
                        break;
                    case 2:
                        // Kind 2 costs a flat amount and sets the bonus; skill 1 starts state 9
                        // for player 0 or state 13 for player 1.
                        players[index].addEnergy(-MoonBoxCanvas.skillData[index][skill][1]);
                        this.players[activePlayer].bonus = MoonBoxCanvas.skillData[index][skill][2];
                        if (index == 0 && skill == 1) this.players[activePlayer].setState(9, targetIndex);
                        if (index == 1 && skill == 1) this.players[activePlayer].setState(13, targetIndex);
                        break;
                }
                // Phase 1 always ends the player's choice, whatever the skill kind.
                subState = 2;
                break;
        }
    }

    /**
     * Draws the battle background, the bottom window and player 0's blood and energy bars with
     * current/max numbers. maxBlood and maxEnergy must not be 0, or the division throws and
     * updateFight's catch ends the fight.
     */
    public final void drawFightPanel(Player[] players, MapImage stage, MapImage icons) {
        ScreenUtil.drawSprite(stage, 0, 0, 0, 0, 240, 264);
        EventController.drawWindowFrame(frameImage, 0, 260, GameCanvas.screenWidth, GameCanvas.screenHeight - 260, 0);
        ScreenUtil.drawSprite(icons, 10, 272, 142, 0, 32, 32);
        int barSrcX = 72;
        int barSrcY = 0;
        int segWidth = 10;
        int barHeight = 5;
        int barLength = 84;
        // row 0 is blood, row 1 is energy: {current, max}
        int[][] position = {{players[0].curBlood, players[0].maxBlood}, {players[0].curEnergy, players[0].maxEnergy}};
        for (int row = 0; row < 2; row++) {
            for (int seg = 0; seg < 3; seg++) {
                ScreenUtil.drawSprite(icons, 50 + seg * 24 + 26, 330 + 20 * row - 56, 77, 37, 24, 13);
            }
            ScreenUtil.drawSprite(icons, 64, 330 + 20 * row - 56, 57, 37, 20, 13);
            ScreenUtil.drawSprite(icons, 144, 330 + 20 * row - 56, 77, 37, 27, 13);
            // The filled part scales to 84 pixels: blood 50 of 120 gives 50 * 84 / 120 = 35, so
            // three full 10 pixel pieces and a 5 pixel piece.
            int fill = position[row][0] * barLength / position[row][1];
            for (int seg = 0; seg < fill / segWidth; seg++) {
                ScreenUtil.drawSprite(icons, 51 + seg * segWidth + 32, 334 + 20 * row - 56, barSrcX, barSrcY + barHeight * row, segWidth, barHeight);
            }
            // The partial piece starts right after the full pieces, at the same y of 278 + 20 *
            // row.
            ScreenUtil.drawSprite(icons, 51 + fill / segWidth * segWidth + 32, 278 + 20 * row, barSrcX, barSrcY + barHeight * row, fill % segWidth, barHeight);
            // The current value, a separator from the icon sheet and the max value form
            // "current/max" at x 172 to 196.
            ScreenUtil.drawNumber(icons, position[row][0], 172, 275 + 20 * row, 48, 58, 6, 9);
            ScreenUtil.drawSprite(icons, 190, 274 + 20 * row, 108, 57, 6, 11);
            ScreenUtil.drawNumber(icons, position[row][1], 196, 275 + 20 * row, 48, 58, 6, 9);
        }
    }
}
