/**
 * Runs one enemy in a fight: its health, its animation states and the damage it deals to a player.
 * Callers choose a state with setState, then call update each tick to draw the body and step the
 * state machine, and drawSpecial to draw the attack overlay at the target's side. State 20 loops,
 * states 0 to 6 are attacks that hit once halfway through, and 21 leads back to 20 or on to the
 * final state 22, which deactivates the enemy. update's return value reports when these animations
 * end. All instances share the static attackStep, and positions, images and winType come from
 * FightScreen.
 */
public final class FightEnemy extends Sprite
{
    /**
     * Shared by every enemy, not per instance; setState(0) resets it and each drawSpecial call in
     * state 0 raises it, capped at 2, to grow the aim line.
     */
    public static int attackStep = 0;
    /**
     * Picks which attack pair in frameData is used: 0 uses rows 3 and 4, 1 uses rows 5 and 6, 2
     * uses rows 7 and 8. It also scales damage in update, so variant 1 hits for 3/2 of variant 0.
     */
    public int actionVariant = 0;
    /**
     * Indexed as [stat][enemyType]. Row 0 is the starting health and row 1 the attack base used in
     * update; other rows are not read here.
     */
    public static int[][]	baseStats = {{50, 82, 115, 151, 191, 400, 1500, 180, 1020, 400, 2400}, {55, 67, 82, 93, 114, 130, 170, 205, 370, 290, 400}, {15, 19, 23, 27, 31, 50, 80, 130, 140, 190, 200} ,{3, 7, 11, 15, 19, 50, 80, 40, 200, 220, 360}, {30, 35, 40, 50, 60, 300, 400, 230, 500, 100, 1200}, {0, 3, 6, 9, 12, 99, 99} };
    public MapImage currentEffect;
    /**
     * Both offsets must stay declared above frameData because its initializer reads them. Their
     * values are fixed into the table when the class loads, so changing them later does not move
     * any frame.
     */
    public static int offsetX = 32;
    public static int offsetY = 32;
    /**
     * Indexed as [enemyType][animation][frame][part][values]. Animation 0 plays in state 20, 1 in
     * state 21, 2 in state 22, and 3 onward hold attack body/overlay pairs. The first part of each
     * frame has a seventh value after x, y, imgx, imgy, width and height; extra parts in the same
     * frame stop at six.
     */
    public static int[][][][][]	frameData = {
    {
        { {{1-offsetX, 0-offsetY, 	0, 40, 49, 39, 2}}, {{0-offsetX, 0-offsetY, 	0, 0, 47, 40, 2}} },//起
        { {{1-offsetX+2, 0-offsetY+2, 	0, 40, 49, 39, 1}}, {{1-offsetX, 0-offsetY, 	0, 40, 49, 39, 1}},{{1-offsetX+2, 0-offsetY+2, 	0, 40, 49, 39, 1}}, {{1-offsetX, 0-offsetY, 	0, 40, 49, 39, 1}},{{1-offsetX+2, 0-offsetY+2, 	0, 40, 49, 39, 1}}, {{1-offsetX, 0-offsetY, 	0, 40, 49, 39, 1}} },//待机
        { {{0, 0, 	0, 0, 0, 0, 1}}, {{1-offsetX, 0-offsetY, 	0, 40, 49, 39, 2}},{{0-offsetX, 0, 	0, 0, 0, 0, 1}}, {{1-offsetX, 0-offsetY, 	0, 40, 49, 39, 2}},{{0, 0, 	0, 0, 0, 0, 1}}, {{1-offsetX, 0-offsetY, 	0, 40, 49, 39, 2}} },//待机2
        { {{-3-offsetX, 0-offsetY+3, 	0, 0, 47, 40, 1}}, {{-3-offsetX, 0-offsetY+3, 	0, 0, 47, 40, 1}}, {{-3-offsetX, 0-offsetY+3, 	0, 0, 47, 40, 1}}, {{-3-offsetX, 0-offsetY+3, 	0, 0, 47, 40, 1}}, {{-3-offsetX, 0-offsetY+3, 	0, 0, 47, 40, 1}}, {{-3-offsetX, 0-offsetY+3, 	0, 0, 47, 40, 1}}, {{-3-offsetX, 0-offsetY+3, 	0, 0, 47, 40, 1}}, {{-3-offsetX, 0-offsetY+3, 	0, 0, 47, 40, 1}} },//攻击
        { {{0, 0, 	0, 0, 0, 0, 1}}, {{0, 0, 	0, 0, 0, 0, 1}}, {{0, 0, 	0, 0, 0, 0, 1}}, {{0, 0, 	0, 0, 0, 0, 1}}, {{-17, -57, 	49, 0, 55, 70, 1}}, {{-17, -57, 	49, 0, 55, 70, 1}}, {{-17, -57, 	49, 0, 55, 70, 1}}, {{-17, -57, 	49, 0, 55, 70, 1}}, {{-17, -57, 	49, 0, 55, 70, 1}} },//攻击2 use
    },
    {
        { {{-12, -28,	0, 32, 27, 34, 2}}, {{-13, -30,	27, 30, 28, 36, 2}} },//起
        { {{-10, -26,	0, 32, 27, 34, 1}}, {{-12, -28,	0, 32, 27, 34, 1}}, {{-10, -26,	0, 32, 27, 34, 1}}, {{-12, -28,	0, 32, 27, 34, 1}}, {{-10, -26,	0, 32, 27, 34, 1}}, {{-12, -28,	0, 32, 27, 34, 1}} },//待机
        { {{0, 0,	0, 0, 0, 0, 1}}, {{-12, -28,	0, 32, 27, 34, 2}}, {{-21, 0,	0, 0, 0, 0, 1}}, {{-12, -28,	0, 32, 27, 34, 2}}, {{0, 0,	0, 0, 0, 0, 1}}, {{-12, -28,	0, 32, 27, 34, 2}} },//待机2
        { {{-12, -28,	0, 32, 27, 34, 1}}, {{-13, -30,	27, 30, 28, 36, 1}}, {{-17, -37,	55, 23, 39, 43, 1}}, {{-17, -60,	94, 0, 43, 66, 2}}, {{-17, -60,	94, 0, 43, 66, 1}}, {{-17, -60,	94, 0, 43, 66, 2}}, {{-17, -60,	94, 0, 43, 66, 1}} },//攻击
        { {{-20, -46,	0, 0, 0, 0, 3}}, {{40, -54,	0, 0, 31, 22, 1}}, {{15, -43,	0, 0, 31, 22, 1}}, {{1, -38,	0, 0, 31, 22, 1}}, {{-7, -40,	33, 0, 26, 25, 3}} },//攻击2
    },
    {
        { {{-15, -35,	0, 0, 25, 41, 2}}, {{-16, -34,	26, 1, 26, 40, 2}} },//起
        { {{-13, -33,	0, 0, 25, 41, 1}}, {{-15, -35,	0, 0, 25, 41, 1}}, {{-13, -33,	0, 0, 25, 41, 1}}, {{-15, -35,	0, 0, 25, 41, 1}}, {{-13, -33,	0, 0, 25, 41, 1}}, {{-15, -35,	0, 0, 25, 41, 1}} },//待机
        { {{0, 0,	0, 0, 0, 0, 1}}, {{-15, -35,	0, 0, 25, 41, 2}}, {{0, 0,	0, 0, 0, 0, 1}}, {{-15, -35,	0, 0, 25, 41, 2}}, {{0, 0,	0, 0, 0, 0, 1}}, {{-15, -35,	0, 0, 25, 41, 2}} },//待机2
        { {{-14, -40,	33, 41, 34, 45, 1}}, {{-22, -35,	67, 41, 35, 40, 1}, {-57, -45,	102, 41, 17, 16,}}, {{-22, -35,	67, 41, 35, 40, 1}}, {{-22, -35,	67, 41, 35, 40, 1}}, {{-22, -35,	67, 41, 35, 40, 2}} },//攻击
        { {{0, 0,	0, 0, 0, 0, 1}}, {{0, 0,	0, 0, 0, 0, 1}}, {{7, -60,	102, 41, 17, 16, 1}}, {{-9, -43,	102, 41, 17, 16, 1}, {-21, -54,	90, 0, 37, 31,}}, {{-9, -43,	102, 41, 17, 16, 2}, {-21, -54,	90, 0, 37, 31,}} },//攻击2
        { {{-49, -35,	52, 0, 38, 40, 1}}, {{0, 0,	0, 0, 0, 0, 1}}, {{0, 0,	0, 0, 0, 0, 1}}, {{0, 0,	0, 0, 0, 0, 1}} },//攻击3
        { {{0, 0,	0, 0, 0, 0, 1}}, {{23, -53,	0, 41, 34, 44, 1}}, {{46, -59,	52, 0, 38, 40, 1}}, {{7, -65,	33, 41, 34, 45, 1}} },//攻击4
    },
    {
        { {{-22, -39,	0, 3, 44, 44, 2}}, {{-23, -40,	44, 0, 43, 46, 2}} },//起
        { {{-24, -41,	0, 3, 44, 44, 1}}, {{-22, -39,	0, 3, 44, 44, 2}}, {{-24, -41,	0, 3, 44, 44, 1}}, {{-22, -39,	0, 3, 44, 44, 2}}, {{-24, -41,	0, 3, 44, 44, 1}}, {{-22, -39,	0, 3, 44, 44, 2}} },//待机
        { {{0, 0,	0, 0, 0, 0, 1}}, {{-22, -39,	0, 3, 44, 44, 2}}, {{0, 0,	0, 0, 0, 0, 1}}, {{-22, -39,	0, 3, 44, 44, 2}}, {{0, 0,	0, 0, 0, 0, 1}}, {{-22, -39,	0, 3, 44, 44, 2}} },//待机2
        { {{-58,-22, 0, 47, 47, 44, 1}, {-21,	-27, 95, 47, 27, 27}}, {{-58, -20, 87, 1, 43, 46, 1}}, {{0, 0, 0, 0, 0, 0, 2}}, {{0, 0, 0, 0, 0, 0, 2}}},//攻击
        { {{0, 0, 0, 0, 0, 0, 1}}, {{0, 0, 0, 0, 0, 0, 1}}, {{11, -54, 0, 47, 47, 44, 2}, {47,	-60, 95, 47, 27, 27}}, {{-2, -49, 87, 1, 43, 46, 2}}},//攻击2
        { {{-26, -71, 47, 47, 48, 71, 3}}, {{-39, -29, 0, 47, 47, 44, 1}, {-73, 10, 95, 74, 27, 27}, {-65, 10, 95, 74, 27, 27}}, {{-39,	-29, 0, 47, 47, 44, 1}}, {{-39,	-29,	0, 47, 47, 44, 1}}, {{-39,	-29,	0, 47, 47, 44, 1}}, {{-39,	-29,	0, 47, 47, 44, 1}}},//攻击3
        { {{0, 0, 0, 0, 0, 0, 3}}, {{0, 0, 0, 0, 0, 0, 1}}, {{5,	-34,	95, 74, 27, 27, 2}, {-16,	-24,	95, 74, 27, 27}, {-16,	-30,	95, 74, 27, 27}}, {{-16,	-36,	95, 74, 27, 27, 2}, {-9,	-24,	95, 74, 27, 27}, {-1,	-39,	95, 74, 27, 27}}},//攻击4
    },
    {
        //{{x, y, imgx, imgy, width, height},...},repeat
        { {{-18, -46,	0, 0, 30, 54, 2}}, {{-18, -44,	30, 2, 30, 52, 2}} },//起
        { {{-20, -48,	0, 0, 30, 54, 1}}, {{-18, -46,	0, 0, 30, 54, 1}}, {{-20, -48,	0, 0, 30, 54, 1}}, {{-18, -46,	0, 0, 30, 54, 1}}, {{-20, -48,	0, 0, 30, 54, 1}}, {{-18, -46,	0, 0, 30, 54, 1}} },//待机
        { {{0, 0,	0, 0, 0, 0, 1}}, {{-18, -46,	0, 0, 30, 54, 1}}, {{0, 0,	0, 0, 0, 0, 1}}, {{-18, -46,	0, 0, 30, 54, 1}}, {{0, 0,	0, 0, 0, 0, 1}}, {{-18, -46,	0, 0, 30, 54, 1}} },//待机2
        { {{0, 0,	0, 0, 0, 0, 1}}, {{0, 0,	0, 0, 0, 0, 2}}, {{0, 0,	0, 0, 0, 0, 1}}, {{0, 0,	0, 0, 0, 0, 3}}, },//攻击1
        { {{11, -49,	99, 0, 39, 54, 1}}, {{9, -46,	0, 54, 40, 52, 2}, {-10, -42,	129, 75, 22, 30}}, {{11, -49,	99, 0, 39, 54, 1}}, {{9, -46,	0, 54, 40, 52, 3}, {-10, -42,	129, 75, 22, 30}} },//攻击2
        { {{-23, -42,	60, 4, 39, 50, 2}}, {{-23, -47,	99, 0, 39, 54, 2}, {-26, -52,	86, 54, 43, 36}, {-27, -24,	40, 54, 46, 45}}, {{-23, -47,	99, 0, 39, 54, 2}, {-26, -70,	86, 54, 43, 36}, {-27, -101,	40, 54, 46, 45}}, {{-23, -47,	99, 0, 39, 54, 2}, {-25, -130,	86, 54, 43, 36}, {-30, -101,	86, 54, 43, 36}, {-27, -119,	40, 54, 46, 45}}, {{-23, -47,	99, 0, 39, 54, 2}}, {{-23, -47,	99, 0, 39, 54, 2}}, {{-23, -47,	99, 0, 39, 54, 1}}, {{-23, -47,	99, 0, 39, 54, 2}} },//攻击3
        { {{0, 0,	0, 0, 0, 0, 2}}, {{0, 0,	0, 0, 0, 0, 2}, }, {{0, 0,	0, 0, 0, 0, 2}}, {{0, 0,	0, 0, 0, 0, 2}},
          {{-25, -133,	138, 0, 47, 75, 2}}, {{-25, -64,	138, 0, 47, 75,2 }}, {{-25, -67,	138, 0, 47, 75, 1}}, {{-25, -65,	138, 0, 47, 75, 2}} },//攻击4
    },
	{
        //{{x, y, imgx, imgy, width, height},...},repeat
        { {{-37, -45,	0, 0, 65, 59,3}}, {{-44, -46,	65, 0, 68, 60,3}} },//起
        { {{-39, -47,	0, 0, 65, 59,2}}, {{-37, -45,	0, 0, 65, 59,2}}, {{-39, -47,	0, 0, 65, 59,2}}, {{-37, -45,	0, 0, 65, 59,2}}, {{-39, -47,	0, 0, 65, 59,2}}, {{-37, -45,	0, 0, 65, 59,2}} },//待机
        { {{0, 0,	0, 0, 0, 0, 1}}, {{-37, -45,	0, 0, 65, 59,2}}, {{0, 0,	0, 0, 0, 0, 1}}, {{-37, -45,	0, 0, 65, 59,2}}, {{0, 0,	0, 0, 0, 0,1}}, {{-37, -45,	0, 0, 65, 59,2}} },//待机2
        { {{-73, -48,	90, 61, 93, 55, 1}}, {{0, 0,	0, 0, 0, 0,2}}, {{0, 0,	0, 0, 0, 0,2}}, {{0, 0,	0, 0, 0, 0,3}} },//攻击
        { {{0, 0,	0, 0, 0, 0, 1}}, {{26, -84,	0, 61, 90, 65,2}}, {{3, -74,	90, 61, 93, 55,2}}, {{-16, -67, 72, 126, 82, 66,3}} },//攻击2
        { {{-51, -47,	133, 0, 68, 61, 2}}, {{-49, -47,	0, 126, 75, 61, 2}, {-97, -75,	183, 61, 48, 96}}, {{-51, -47,	133, 0, 68, 61, 2}}, {{-49, -47,	0, 126, 75, 61,1}, {-109, -73,	183, 61, 48, 96}, {-133, -67,	183, 61, 48, 96}}, {{-51, -47,	133, 0, 68, 61, 2}}, {{-51, -47,	133, 0, 68, 61, 2}} },//攻击3
        { {{0, 0,	0, 0, 0, 0, 2}}, {{0, 0,	0, 0, 0, 0, 2}, }, {{0, 0,	0, 0, 0, 0, 2}}, {{0, 0,	0, 0, 0, 0, 1}},  {{-8, -85,	183, 61, 48, 96,2}, {11, -85,	183, 61, 48, 96}}, {{-23, -85,	183, 61, 48, 96,2}, {-4, -85,	183, 61, 48, 96}} },//攻击4
    },
    {
        //{{x, y, imgx, imgy, width, height},...},repeat
        { {{-30, -46,	46, 1, 46, 47, 2}}, {{-30, -47,	0, 0, 46, 48, 2}} },//起
        { {{-32, -48,	46, 1, 46, 47, 1}}, {{-30, -46,	46, 1, 46, 47, 1}}, {{-32, -48,	46, 1, 46, 47,1 }}, {{-30, -46,	46, 1, 46, 47, 1}}, {{-32, -48,	46, 1, 46, 47,1 }}, {{-30, -46,	46, 1, 46, 47, 1}} },//待机
        { {{0, 0,	0, 0, 0, 0, 1}}, {{-30, -46,	46, 1, 46, 47, 2}}, {{0, 0,	0, 0, 0, 0, 1}}, {{-30, -46,	46, 1, 46, 47,2 }}, {{0, 0,	0, 0, 0, 0,1}}, {{-30, -46,	46, 1, 46, 47,2}} },//待机2
        { {{-60, -34, 0, 107, 58, 46, 1}}, {{0, 0,	0, 0, 0, 0, 2}}, {{0, 0,	0, 0, 0, 0,2}}, {{0, 0,	0, 0, 0, 0, 1}} },//攻击
        { {{0, 0,	0, 0, 0, 0, 1}}, {{30,	-67, 92, 0, 32, 48, 1}}, {{4,	-49, 0, 107, 58, 46, 2}, {-16,	-65, 41, 48, 75, 59}}, {{4,	-48, 0, 107, 58, 46, 2}} },//攻击2
        { {{-60, -34, 0, 107, 58, 46, 1}}, {{0, 0,	0, 0, 0, 0, 2}}, {{0, 0,	0, 0, 0, 0,2}}, {{0, 0,	0, 0, 0, 0, 2}} },//攻击3
        { {{0, 0,	0, 0, 0, 0, 1}}, {{32,	-82, 0, 48, 41, 58, 2}, {38,	-6, 100, 161, 18, 10}}, {{-5,	-55, 58, 107, 60, 54, 2}}, {{-6,	-53, 58, 107, 60, 54, 2}} },//攻击4
        { {{-19,	-58, 0, 48, 41, 58, 1}}, {{-25,	-41, 124, 5, 27, 43, 1}, {-84,	-52, 118, 107, 27, 48}}, {{-25,	-41, 124, 5, 27, 43, 1}, {-133,	-16, 0, 161, 49, 30}}, {{-25,	-41, 124, 5, 27, 43, 2}}, {{-25,	-41, 124, 5, 27, 43, 2}} },//攻击5
        { {{0, 0,	0, 0, 0, 0, 1}}, {{0, 0,	0, 0, 0, 0, 1}}, {{0, 0,	0, 0, 0, 0, 1}}, {{32,	-64, 116, 48, 27, 48, 2}}, {{-15,	-52, 183, 49, 161, 27, 2}} },//攻击6
    }
};

    //攻击
    public static int[][][] digitFrames = {{{0,60, 40}}, {{0, 69, 40}}, {{0, 78, 40}}};
    /**
     * The frameData animation for the current state, passed through LevelScene.offsetSpace with
     * this enemy's entry in FightScreen.positions.
     */
    public int[][][] currentFrames;

	/**
	 * The second animation of the current attack pair, passed through offsetSpace with the
	 * target's backPositions entry and drawn by overlayAnimator in drawSpecial.
	 */
	public int[][][] overlayFrames;
    public FrameAnimator overlayAnimator;
	/**
	 * Draws the damage digits in update only while its running flag is set; showDamage places it.
	 */
	public NumberSprite damageNumber;

    /**
     * Current state: 0 to 6 are attacks, 20, 21 and 22 play frameData rows 0, 1 and 2. Once it is
     * 22, setState will not change it again.
     */
    public int		state3 = 0;
	/**
	 * Set true only at the end of the constructor, so a failed setup leaves the enemy inert in
	 * update and drawSpecial. It is cleared when the state-22 animation ends.
	 */
	public boolean active = false;
    public int		enemyType = 0;
    /**
     * Read in state 21 to choose between returning to 20 (above zero) and moving to 22 (zero or
     * below).
     */
    public int		health = 0;
	/**
	 * Index into FightScreen.positions for this enemy's own place on screen.
	 */
	public int slot = 0;
	/**
	 * Screen-shake offset. update flips its sign each call and clears it after a few calls.
	 */
	public int sway = 0;
	public int swayTimer = 0;

	/**
	 * The last damage computed in update, kept after it is applied.
	 */
	public int damageDealt = 0;
	/**
	 * Makes each attack hit only once; only state 20 clears it.
	 */
	public boolean hitTriggered = false;
    /**
     * Row of digitFrames used when drawing the damage number; showDamage sets it.
     */
    public int digitStyle = 0;

    /**
     * overlayAnimator must be created before the try block, because setState calls its start().
     * Any exception inside the try is printed and leaves active false.
     */
    public FightEnemy(int type, int index, int position)
    {
		damageNumber = new NumberSprite();
		overlayAnimator = new FrameAnimator();
        try {
            ScreenUtil.log("F1");
            enemyType = type;
            slot = position;

            ScreenUtil.log("F2");

			// Example: type 1 starts with 82 health, or 82 * 20 = 1640 when FightScreen.winType is
			// 2.
			this.health = baseStats[0][enemyType];
			if(FightScreen.winType == 2)
			{
				this.health = baseStats[0][enemyType] * 20;
			}

            ScreenUtil.log("F3");

            // Starts the state-20 animation. The target index does not matter here, because state
            // 20 builds no overlay.
            setState(20,0);
            ScreenUtil.log("F4");

            active = true;
        }
        catch (Exception e) {
            System.out.println("FightEnemy  Init() ERROR:");
        }
    }

	/**
	 * setState and the draw paths use overlayAnimator and the frame arrays, so call this only once
	 * the enemy will not be updated again.
	 */
	public final void release()
	{
		if (currentEffect != null){
			currentEffect.unload();
			currentEffect = null;
		}
		
		this.currentFrames = null;
		this.overlayFrames = null;
		this.overlayAnimator = null;
		this.damageNumber = null;
	}
    /**
     * Switches animation state and rebuilds the frame arrays for the new state; targetIndex only
     * places the overlay for attack states 0 to 6. Values not listed in the switch still update
     * state3 and restart the animators, but keep the old frames.
     */
    public final void setState(int i, int targetIndex)
    {
        ScreenUtil.log("state="+String.valueOf(i));
        
        // The effect is unloaded before the state-22 check, so even an ignored call still frees
        // it.
        if (currentEffect != null){
			currentEffect.unload();
			currentEffect = null;
		}
        // State 22 cannot be left, so the final animation runs to its end without interruption.
        if(this.state3 == 22)
            return;
        this.state3 = i;
        // Restarts both the overlay animator and this sprite's own animation, so the new frames
        // play from the beginning.
        overlayAnimator.start();
        start();
        switch(this.state3)
            {
            case 20:
                currentFrames = LevelScene.offsetSpace(frameData[enemyType][0], FightScreen.positions[slot]);
                break;
            case 21:
                currentFrames = LevelScene.offsetSpace(frameData[enemyType][1], FightScreen.positions[slot]);
                break;
            case 22:
                currentFrames = LevelScene.offsetSpace(frameData[enemyType][2], FightScreen.positions[slot]);
                break;
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                ScreenUtil.log("去=");
                if(this.state3 == 0)
                    FightEnemy.attackStep = 0;       //攻击
                this.actionVariant = 0;         //动作相关
                // Attacks 2 to 5 use the second attack pair when randomInt(100) % 10 equals 3;
                // attacks 0 and 1 always use the first.
                if(this.state3 >= 2 && this.state3 <= 5 && ScreenUtil.randomInt(100)%10 == 3)
                    this.actionVariant = 1;
                // Example for attack 6: h of 0 or 1 gives variant 2, 7 to 9 gives variant 1, and 2
                // to 6 keeps 0.
                if(this.state3 == 6){
                    int h = ScreenUtil.randomInt(100)%10;
                    if(h < 2)
                        this.actionVariant = 2;
                    if(h > 6)
                        this.actionVariant = 1;
                }
                ScreenUtil.log("act="+this.actionVariant);
                // Example: variant 1 reads rows 5 and 6, variant 2 reads rows 7 and 8, which only
                // enemy types with that many rows contain.
                currentFrames = LevelScene.offsetSpace(frameData[enemyType][3+(this.actionVariant*2)], FightScreen.positions[slot]);
                overlayFrames = LevelScene.offsetSpace(frameData[enemyType][4+(this.actionVariant*2)], FightScreen.backPositions[targetIndex]);
                break;
            default:
                break;
            }
    }

	public final void deactivate()
    {
        this.active = false;
    }

    /**
     * Draws and steps one tick and returns 3 when an attack animation ends, 2 when the state-21
     * animation ends, or 0 otherwise, including when state 22 ends. targetIndex selects the player
     * and scene hit during attacks and is passed on when the state changes.
     */
    public final int update(Player[] Player2, int targetIndex, LevelScene[] Scene)
    {
		int state = 0;
        if(this.active)
        {
            try{
				//震屏
				this.sway = -this.sway;
				if (this.sway != 0)
				{
					this.swayTimer++;
					if (this.swayTimer > 5)
					{
						this.sway = 0;
						this.swayTimer = 0;
					}
				}
				else
					this.swayTimer = 0;
                switch(state3)
                {
                    case 0:
                	case 1:
                	case 2:
                	case 3:
                	case 4:
                	case 5:
                	case 6:
						// A return of 1 is taken as the attack animation's end: update reports 3
						// and the enemy goes back to state 20.
						if (drawMulti(FightScreen.enemyImages[this.enemyType], currentFrames) == 1)
						{
							state = 3;
							setState(20, targetIndex);
						}
                        // hit the player halfway through the attack animation
                        if (!this.hitTriggered && frameIndex == currentFrames.length/2)
						{
							this.hitTriggered = true;
							// Example: type 1 has attack base 67, so 67 / 2 = 33, times 2 = 66 for
							// variant 0 or 99 for variant 1. The player's totalDefence is then
							// subtracted inside calcDamage.
							this.damageDealt = calcDamage(baseStats[1][enemyType]/2 * (2 + this.actionVariant), 0,  Player2[targetIndex].totalDefence);
							Player2[targetIndex].addBlood(-this.damageDealt);	//伤害玩家
							// Puts the hit player's scene into state 1 and shows the damage above
							// that player.
							Scene[targetIndex].setState(1, 0);
							Scene[targetIndex].showDamage(this.damageDealt, 0, FightScreen.backPositions[Scene[targetIndex].positionIndex][0] - 2 - 5, FightScreen.backPositions[targetIndex][1] - 50);
						}
                        break;
                	case 20:
						drawMulti(FightScreen.enemyImages[this.enemyType], currentFrames);
						this.hitTriggered = false;
                        break;
					case 21:
						// Any positive return ends this animation. Health at zero or below sends
						// the enemy to state 22; both branches report 2.
						if (drawMulti(FightScreen.enemyImages[this.enemyType], currentFrames) > 0)
						{
							if (this.health > 0)
							{
								setState(20, targetIndex);
								state = 2;
							}
							else
							{
								state = 2;
								setState(22, targetIndex);
							}
						}
						break;
					case 22:
						// When the final animation ends, the enemy deactivates, so later update
						// and drawSpecial calls do nothing.
						if (drawMulti(FightScreen.enemyImages[this.enemyType], currentFrames) > 0)
                        {
                        	state = 0;
							deactivate();
                        }
                        break;
                }

				if (this.damageNumber.running)
				{
                    // A drawValue result above 1 ends the effect.
                    if (this.damageNumber.drawValue(FightScreen.partsImage, digitFrames[digitStyle], 7, 9, 0, -1) > 1)
                        this.damageNumber.stop();
                }
			}
            catch(Exception e) {
				System.out.println("FightEnemy  drawSelf() ERROR:");
                System.out.println("myState="+state3);
                e.printStackTrace();
            }
        }
        return state;
    }

    /**
     * Draws the attack overlay for states 0 to 6. State 0 also draws an aim line whose length
     * depends on how many times this has been called since the attack began.
     */
    public final void drawSpecial()
    {
        if(this.active)
        {
            try{
                switch(this.state3)
                {
                    case 0:
						overlayAnimator.drawMulti(FightScreen.enemyImages[this.enemyType], overlayFrames);
						// Clamped at 2, so the line is half length on the first call and full
						// length from the second call on.
						FightEnemy.attackStep++;
						if(FightEnemy.attackStep > 2)
							FightEnemy.attackStep = 2;
						// Runs from 10 pixels up-left of the enemy toward backPositions[0], raised
						// by 29. Example: start (90, 70) and target (200, 150) give dx 110 and dy
						// 51. Step 1 ends at (145, 95), and step 2 at (200, 120), because 51/2
						// truncates to 25.
						ScreenUtil.drawLine(FightScreen.positions[this.slot][0]-10, FightScreen.positions[this.slot][1]-10, FightScreen.positions[this.slot][0]-10+(FightScreen.backPositions[0][0]-(FightScreen.positions[this.slot][0]-10))/2*FightEnemy.attackStep, FightScreen.positions[this.slot][1]-10+(FightScreen.backPositions[0][1]-29-(FightScreen.positions[this.slot][1]-10))/2*FightEnemy.attackStep, 0xffffff);
						// Same line moved down and right by 1 pixel in grey, behind the white one.
						ScreenUtil.drawLine(FightScreen.positions[this.slot][0]+1-10, FightScreen.positions[this.slot][1]+1-10, FightScreen.positions[this.slot][0]-10+(FightScreen.backPositions[0][0]-(FightScreen.positions[this.slot][0]-10))/2*FightEnemy.attackStep+1, FightScreen.positions[this.slot][1]-10+(FightScreen.backPositions[0][1]-29-(FightScreen.positions[this.slot][1]-10))/2*FightEnemy.attackStep+1, 0x999999);
                        break;
					case 1:
                	case 2:
                	case 3:
                	case 4:
                	case 5:
                	case 6:
						overlayAnimator.drawMulti(FightScreen.enemyImages[this.enemyType], overlayFrames);
                        break;
                }
                return;
            }
            catch(Exception e)
            {
                System.out.println("FightEnemy  Special() ERROR:");
                System.out.println("myState="+state3);
                e.printStackTrace();
            }
        }
    }

	/**
	 * index is the value shown, placed with its centre at (centreX, centreY).
	 */
	public final void showDamage(int index, int boxIndex, int centreX, int centreY)
	{
        // boxIndex must be 0, 1 or 2, the size of digitFrames.
        digitStyle = boxIndex;
		damageNumber.place(centreX, centreY, index);
	}

	/**
	 * Halves attack plus base minus defence, then adds a random spread for larger results and 1
	 * more.
	 */
	public final int calcDamage(int nB, int nAtk, int nDef)
	{
		int nDmg = (nB + nAtk - nDef)/2;
		// A non-positive result (e.g. (10 - 30) / 2 = -10) is replaced by randomInt(3) + 1.
		if (nDmg < 1)
			nDmg = ScreenUtil.randomInt(3) + 1;

		int range = 0;

		// No spread when nDmg is below 10. Example: nDmg 23 gives range = randomInt(4) - 2.
		if(nDmg/5 < 2)
			range = 0;
		else
			range = ScreenUtil.randomInt(nDmg/5) - (nDmg/10);
		// Example: nDmg 23 returns 24 + randomInt(4) - 2.
		return nDmg + range + 1;
	}
}
