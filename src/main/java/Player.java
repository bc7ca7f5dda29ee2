/**
 * Holds one playable character's stats, equipment, sprite animation and movement on a staggered
 * tile grid where odd columns sit 8 pixels lower. setPlayerType or loadState fills the stats:
 * updateLevelStats derives base values from playerType and level, then recalcStats adds equipment
 * bonuses from MoonBoxCanvas.items, so it must run after equippedItems is filled. changeClothes
 * loads the sprite sheet and builds frames, which updateAnimation, draw and drawUpperBody index by
 * state and frameIndex. Each tick updateAnimation reads FightGame.dir, checks canMove against map
 * layer 3, moves the static posX/posY and scrolls FightGame.scrX/scrY. At the end of each walk
 * step it calls triggerEvent against map layer 4.
 */
public final class Player {

	public MapImage sprite;
	public int frameTimer; // 当前帧剩余计数
	public int frameIndex;
	/**
	 * Total of the duration counts of all frames in the current walk state; a walk step ends when
	 * frameTick reaches it.
	 */
	public int frameCount;
	/**
	 * Ticks elapsed in the current walk step.
	 */
	public int frameTick;
	/**
	 * Index into frames: 0-3 are standing facings and 4-7 walking, in the direction order used by
	 * canMove and triggerEvent.
	 */
	public int state;
	/**
	 * Pixels moved in x per walking tick; with speedY 2 and four one-count frames, one step moves
	 * 16 by 8, exactly one column across the staggered grid.
	 */
	public int speed;
	public int speedY;
	public int frameWidth, frameHeight;// 角色帧宽度和高度
	public boolean active;
	public int playerType;
	/**
	 * Each entry indexes MoonBoxCanvas.items and must be valid before recalcStats runs.
	 */
	public int equippedItems[]; // 装备的物品索引 0-2
	/**
	 * frames[state][i] is {source x, source y, duration}; built only by changeClothes, so
	 * animation and drawing need clothes set first.
	 */
	private int[][][] frames;

	public int clothes; // -1 表示未设置
	public int level; // 当前等级

	/**
	 * Per-type tables indexed by playerType (0 or 1); updateLevelStats grows these per level.
	 */
	public static int baseMaxBlood[] = { 150, 130 };
	public static int baseMaxEnergy[] = { 100, 150 };
	// 基本攻击
	public static int baseAttack[] = { 50, 45 };
	public static int baseDefence[] = { 25, 30 };
	public static int baseExpToNext = 30;

	public int curBlood; // 当前和最大值
	public int maxBlood; // 当前和最大值
	public int curEnergy;
	public int maxEnergy;
	public int attack;
	/**
	 * attack and defence are level-derived; totalAttack and totalDefence add equipment bonuses and
	 * are only refreshed by recalcStats.
	 */
	public int totalAttack;
	public int defence;
	public int totalDefence; // 总攻击和总防御
	public int exp; // 经验和升级经验
	public int expToNext;
	public int money; // 金钱
	public String name; // 角色名

	// 开关打开前的金币
	public int savedMoney;

	// 开关
	public boolean moneyCheat; // 修改金钱
	public boolean attackCheat; // 修改攻击

	public Player() {
		frameIndex = 0;
		frameTimer = 0;
		frameCount = 0;
		frameTick = 0;
		state = 0;
		active = false;
		playerType = 0;
		speed = 4;
		speedY = 2;

		frameWidth = 0;
		frameHeight = 0;
		equippedItems = new int[3];
		clothes = -1;
		level = 0;
		curBlood = 0;
		maxBlood = 0;
		curEnergy = 0;
		maxEnergy = 0;
		attack = 0;
		totalAttack = 0;
		defence = 0;
		totalDefence = 0;
		exp = 0;
		expToNext = 0;
		money = 0;
		name = new String();
		savedMoney = 0;
		moneyCheat = false;
		attackCheat = false;
	}

	/**
	 * Only n == 0 does anything, and it flips both switches together. Turning on sets base attack
	 * to 999 and money to 10000, saving the old money; turning off rebuilds stats from level and
	 * restores savedMoney, dropping money gained while it was on.
	 */
	public final void toggle(int n) {
		switch (n) {
		case 0:
			if (attackCheat == false) {
				this.attack = 999;
				recalcStats();
				attackCheat = true;
			} else {
				// updateLevelStats also resets maxBlood, maxEnergy, defence and expToNext from
				// level, not just attack.
				updateLevelStats();
				recalcStats();
				attackCheat = false;
			}

			if (moneyCheat == false) {
				moneyCheat = true;
				savedMoney = money;
				money = 10000;
			} else {
				moneyCheat = false;
				money = savedMoney;
			}

			break;
		}
	}

	/**
	 * Starts from the base values and walks every effect row {kind, amount} of the three equipped
	 * items: kind 7 adds to totalAttack, kind 8 to totalDefence, other kinds are ignored. Example:
	 * attack 52 and one row {7, 10} gives totalAttack 62.
	 */
	public final void recalcStats() {
		totalAttack = attack;
		totalDefence = defence;
		// +装备攻防
		for (int i = 0; i < equippedItems.length; i++) {
			for (int j = 0; j < MoonBoxCanvas.items[equippedItems[i]].effects.length; j++) {
				if (MoonBoxCanvas.items[equippedItems[i]].effects[j][0] == 7) {
					totalAttack += MoonBoxCanvas.items[equippedItems[i]].effects[j][1];
				} else if (MoonBoxCanvas.items[equippedItems[i]].effects[j][0] == 8) {
					totalDefence += MoonBoxCanvas.items[equippedItems[i]].effects[j][1];
				}
			}
		}

		ScreenUtil.log("基本攻击=" + attack + "  " + "总攻击=" + totalAttack);
		ScreenUtil.log("基本防御=" + defence + "  " + "总防御=" + totalDefence);

	}

	/**
	 * Records the id, swaps in the sheet /act_<id>.png after unloading the old one, and rebuilds
	 * frames with a fixed 23x32 frame size. A load failure is only logged, leaving sprite null
	 * while frames are still built. Ids other than 0, 1, 2 and 999 keep the frames from the
	 * previous call.
	 */
	public final void changeClothes(int unClothesID) {

		clothes = unClothesID;
		try {
			// act_ID.png
			ScreenUtil.log("***********换衣服*=" + unClothesID);
			if (sprite != null) {
				sprite.unload();
				sprite = null;
			}
			sprite = new MapImage("/act_" + clothes + ".png");

		} catch (Exception e)
		{
			ScreenUtil.log("setclothes error: " + "   ");
		}

		frameWidth = 23;
		frameHeight = 32;

		// 每个状态的帧：{ x, y, 持续计数 }
		switch (clothes) {
		case 0:
		case 2:
		case 999:
			// Sheet rows: state 0 uses row 3, state 1 row 0, state 2 row 2, state 3 row 1; walk
			// state s+4 cycles columns 1, 0, 2, 1 of stand state s's row, one tick each.
			frames = new int[][][] {
				{ { 0, 3 * frameHeight, 1 } },
				{ { 0, 0, 1 } },
				{ { 0, 2 * frameHeight, 1 } },
				{ { 0, frameHeight, 1 } },
				{
						{ frameWidth, 3 * frameHeight, 1 },
						{ 0, 3 * frameHeight, 1 },
						{ 2 * frameWidth, 3 * frameHeight, 1 },
						{ frameWidth, 3 * frameHeight, 1 } },
				{ { frameWidth, 0, 1 }, { 0, 0, 1 },
						{ 2 * frameWidth, 0, 1 }, { frameWidth, 0, 1 } },
				{
						{ frameWidth, 2 * frameHeight, 1 },
						{ 0, 2 * frameHeight, 1 },
						{ 2 * frameWidth, 2 * frameHeight, 1 },
						{ frameWidth, 2 * frameHeight, 1 } },
				{
						{ frameWidth, frameHeight, 1 },
						{ 0, frameHeight, 1 },
						{ 2 * frameWidth, frameHeight, 1 },
						{ frameWidth, frameHeight, 1 } } };
			break;

		case 1:
			// Twenty single-frame entries, all at the sheet origin, so every state draws the same
			// frame.
			frames = new int[][][] {
				{ { 0, 0, 1 } }, { { 0, 0, 1 } }, { { 0, 0, 1 } }, { { 0, 0, 1 } },
				{ { 0, 0, 1 } }, { { 0, 0, 1 } }, { { 0, 0, 1 } },
				{ { 0, 0, 1 } }, { { 0, 0, 1 } }, { { 0, 0, 1 } },
				{ { 0, 0, 1 } }, { { 0, 0, 1 } }, { { 0, 0, 1 } },
				{ { 0, 0, 1 } }, { { 0, 0, 1 } }, { { 0, 0, 1 } },
				{ { 0, 0, 1 } }, { { 0, 0, 1 } }, { { 0, 0, 1 } },
				{ { 0, 0, 1 } } };
			break;
		}
	}

	/**
	 * Unloads the sprite only; frames and frame size stay as they were.
	 */
	public final void removeClothes() {
		clothes = -1;
		ScreenUtil.log("***********衣服null*=");
		if (sprite != null) {
			sprite.unload();
			sprite = null;
		}
	}

	/**
	 * Starts a new character at level 0: name, level stats, type-specific starting equipment (type
	 * 0 also gets clothes 999 and 200 money), full blood and energy, equipment bonuses and the
	 * initial skill count. Any exception is logged and the remaining steps are skipped.
	 */
	public final void setPlayerType(int unType) {
		try {
			ScreenUtil.log("playerType=" + unType);
			playerType = unType;
			name = GameData.characterNames[playerType];
			active = true;
			exp = 0;
			level = 0;
			updateLevelStats();

			switch (playerType) {
			case 0:
				changeClothes(999);
				money = 200;
				equippedItems[0] = 17;
				equippedItems[1] = 27;
				equippedItems[2] = 32;
				break;
			case 1:
				equippedItems[0] = 22;
				equippedItems[1] = 27;
				equippedItems[2] = 32;
				break;
			}

			updateLevelStats(); // 这里更新了两次，是否有问题
			curBlood = maxBlood;
			curEnergy = maxEnergy;
			// Runs after equippedItems is filled, because it sums the equipped items.
			recalcStats();

			// Sets MoonBoxCanvas.skillCounts for level 0; the return value is not used here.
			findSkillIndex(false, level);
		} catch (Exception e)
		{
			ScreenUtil.log("Static error:    " + e.getMessage());
		}
	}

	/**
	 * Rebuilds stats from the base tables by applying the per-level growth once per level, so
	 * repeated calls give the same result. Integer division keeps the proportional term at zero
	 * until a stat reaches its divisor. Example, type 0 at level 1: blood 150+0+7=157, energy
	 * 100+0+5=105, attack 50+0+2=52, defence 25+0+2=27, expToNext 30+0+24=54.
	 */
	public final void updateLevelStats() {
		ScreenUtil.log("level=" + level);
		int temp_maxBlood = baseMaxBlood[playerType];
		int temp_maxEnergy = baseMaxEnergy[playerType];
		int temp_attack = baseAttack[playerType];
		int temp_defence = baseDefence[playerType];
		int temp_exNext = baseExpToNext;

		// Any other playerType keeps the base values unchanged.
		if (playerType == 0) {
			for (int i = 0; i < level; i++) {
				temp_maxBlood += temp_maxBlood / 247 + 7;
				temp_maxEnergy += temp_maxEnergy / 225 + 5;
				temp_attack += temp_attack / 54 + 2;
				temp_defence += temp_defence / 60 + 2;
				temp_exNext += temp_exNext / 40 + 24;
			}
		}
		else if (playerType == 1) {
			// Type 1 at level 1 gives blood 135, energy 156, attack 47, defence 32 and expToNext
			// 54.
			for (int i = 0; i < level; i++) {
				temp_maxBlood += temp_maxBlood / 295 + 5;
				temp_maxEnergy += temp_maxEnergy / 168 + 6;
				temp_attack += temp_attack / 60 + 2;
				temp_defence += temp_defence / 55 + 2;
				temp_exNext += temp_exNext / 40 + 24;
			}
		}

		// These log the values from before the assignments below.
		ScreenUtil.log("maxblood=" + maxBlood);
		ScreenUtil.log("maxEnergy=" + maxEnergy);
		ScreenUtil.log("attrack_base=" + attack);
		ScreenUtil.log("defence_base=" + defence);
		ScreenUtil.log("update_ex=" + expToNext);
		maxBlood = temp_maxBlood;
		maxEnergy = temp_maxEnergy;
		attack = temp_attack;
		defence = temp_defence;
		expToNext = temp_exNext;
	}

    /**
     * The walking state equals the facing state plus 4. FightGame.dir is 0 when no key is
     * held, otherwise a walk state 4-7.
     */
    public final void updateAnimation() {

        // Because frameCount always equals the sum of durations, frameIndex wraps back to 0
        // exactly when frameTick reaches frameCount, which keeps it valid for the single-frame
        // standing states.
        switch (state) {
            case 0:	// standing
            case 1:	// standing
            case 2:	// standing
            case 3: // standing
                // A held key first tries to start walking; if the target tile is blocked the
                // character only turns to face that way.
                if (FightGame.dir != 0) {								// direction key held
					if (canMove(FightGame.dir)) {
						state = FightGame.dir;
						frameCount = 0;
                        for (int i = 0; i < frames[state].length; i++) {
                            frameCount += frames[state][i][2];
                        }
                        // frameIndex is 0 here, since every walk step ends with it wrapped to 0.
                        frameTimer = frames[state][frameIndex][2];
						frameTick = 0;
					}
					else {
						state = FightGame.dir - 4;	// only turn
					}
				}
				break;
			case 4: // walk north-east
			case 5: // walk south-west
			case 6: // walk north-west
			case 7: // walk south-east
				// Counts the current frame down and advances to the next one when it expires,
				// wrapping to the first.
				frameTimer--;
                if (frameTimer == 0) {
					frameIndex++;
                    if (frameIndex == frames[state].length) {
					    frameIndex = 0;
				    }
					frameTimer = frames[state][frameIndex][2];
				}

				// move one step
                switch (state) {
                    case 4:	// north-east
                        posX += speed;
                        posY -= speedY;
                        break;
                    case 5:	// south-west
                        posX -= speed;
                        posY += speedY;
                        break;
                    case 6:	// north-west
                        posX -= speed;
                        posY -= speedY;
                        break;
                    case 7:	// south-east
                        posX += speed;
                        posY += speedY;
                        break;
                }
                // Example with four one-count frames: frameCount is 4, so after four ticks posX
                // moved 16 and posY 8, one column on the grid, and frameIndex is back at 0.
                frameTick++;
                if (frameTick >= frameCount) {
			        // At the end of a step an event on the tile stops walking; otherwise a held
			        // key keeps walking, turning if needed, when the next tile is free, and a
			        // released key or a blocked tile returns to standing.
			        if (triggerEvent(1)) {
				        if (state >= 4) {
					        state -= 4;
				        }
			        }
					else {
                        switch (FightGame.dir) {
                            case 0:	// stop walking
                                if (state >= 4) {
                                    state -= 4;
                                }
                                break;
                            case 4:	// keep walking north-east
                            case 5:	// keep walking south-west
                            case 6:	// keep walking north-west
                            case 7: // keep walking south-east
                                if (canMove(FightGame.dir)) {
                                    frameTick = 0;
                                    if (state != FightGame.dir) {
                                        state = FightGame.dir;
                                        frameCount = 0;
                                        for (int i = 0; i < frames[state].length; i++) {
                                            frameCount += frames[state][i][2];
                                        }
                                        frameTimer = frames[state][frameIndex][2];
                                    }
                                } else if (state >= 4) {
                                    state -= 4;
                                }
                                break;
                        }
                    }
				}
                // ensure that camera never turns char off-screen
                if (FightGame.scrX > 0 && posX - FightGame.scrX < GameCanvas.screenWidth / 3) {
                    FightGame.scrX = posX - GameCanvas.screenWidth / 3;
                }
                else if (FightGame.scrX + GameCanvas.screenWidth < FightGame.mapw * 16 && FightGame.scrX < posX + GameCanvas.screenWidth / 3 - GameCanvas.screenWidth) {
                    FightGame.scrX = posX + GameCanvas.screenWidth / 3 - GameCanvas.screenWidth;
                }
                if (FightGame.scrY > 8 && posY - FightGame.scrY < GameCanvas.screenHeight / 3) {
                    FightGame.scrY = posY - GameCanvas.screenHeight / 3;
                }
				else if (FightGame.scrY + GameCanvas.screenHeight < FightGame.maph * 16 && FightGame.scrY < posY + GameCanvas.screenHeight / 3 - GameCanvas.screenHeight) {
					FightGame.scrY = posY + GameCanvas.screenHeight / 3 - GameCanvas.screenHeight;
				}
				break;
		}
	}

	/**
	 * The destination x is shifted 3 pixels left and the top is posY + 16 - 32 - 8 = posY - 24, so
	 * the 32-pixel frame's bottom sits 8 pixels below posY.
	 */
	public final void draw() {
		ScreenUtil.drawSprite(sprite, posX - FightGame.scrX - 3, posY + 16 - frameHeight - FightGame.scrY - 8, frames[state][frameIndex][0], frames[state][frameIndex][1], frameWidth, frameHeight);
	}

	/**
	 * Same placement as draw but only the top frameHeight - 16 rows, 16 rows for the 32-pixel
	 * frame.
	 */
	public final void drawUpperBody() {
		ScreenUtil.drawSprite(sprite, posX - FightGame.scrX - 3, posY + 16 - frameHeight - FightGame.scrY - 8, frames[state][frameIndex][0], frames[state][frameIndex][1], frameWidth, frameHeight - 16);
	}

	/**
	 * Tests whether the neighbouring tile in walk direction 4-7 is 0 in map layer 3, indexed
	 * [column][row]. Odd columns sit half a tile lower, so the target row depends on parity:
	 * north-east from an even column is (tx+1, ty-1), from an odd column (tx+1, ty). The bounds
	 * tests guard the array edges; any other direction returns false.
	 */
	public final boolean canMove(int direction) {
		int _tx = posX / 16;
		int _ty = posY / 16;

		boolean move_enable = false;

		// 检查第3层目标格子是否可通行
		switch (direction) {
            case 4: // north-east
                if (_tx % 2 == 0) {
                    move_enable = (_tx < FightGame.mapLay[3].length - 1 && _ty > 1 && FightGame.mapLay[3][_tx + 1][_ty - 1] == 0);
                }
                else {
                    move_enable = (_tx < FightGame.mapLay[3].length - 1 && _ty >= 1 && FightGame.mapLay[3][_tx + 1][_ty] == 0);
                }
                break;
            case 5: // south-west
                if (_tx % 2 == 0)
                {
                    move_enable = (_tx > 0 && _ty <= FightGame.mapLay[3][_tx].length - 1 && FightGame.mapLay[3][_tx - 1][_ty] == 0);
                }
                else
                {
                    move_enable = (_tx > 0 && _ty < FightGame.mapLay[3][_tx].length - 1 && FightGame.mapLay[3][_tx - 1][_ty + 1] == 0);
                }
                break;
            case 6: // north-west
                if (_tx % 2 == 0) {
                    move_enable = (_tx > 0 && _ty > 1 && FightGame.mapLay[3][_tx - 1][_ty - 1] == 0);
                }
                else {
                    move_enable = (_tx > 0 && _ty >= 1 && FightGame.mapLay[3][_tx - 1][_ty] == 0);
                }
                break;
            case 7: // south-east
                if (_tx % 2 == 0) {
                    move_enable = (_tx < FightGame.mapLay[3].length - 1 && _ty <= FightGame.mapLay[3][_tx].length - 1 && FightGame.mapLay[3][_tx + 1][_ty] == 0);
                }
                else {
                    move_enable = (_tx < FightGame.mapLay[3].length - 1 && _ty < FightGame.mapLay[3][_tx].length - 1 && FightGame.mapLay[3][_tx + 1][_ty + 1] == 0);
                }
                break;
            default:
                break;
		}

		return move_enable;
	}

	// returns index of new skills when levelled up
	public final int findSkillIndex(boolean bCheck, int unLevel) {
		ScreenUtil.log("level=" + unLevel);
		if (bCheck == false) {
			MoonBoxCanvas.skillCounts[playerType] = 0;
			for (int i = 0; i < MoonBoxCanvas.skillData[playerType].length; i++) {
				ScreenUtil.log("MoonBox.intSkil[type][i][3]=" + MoonBoxCanvas.skillData[playerType][i][3]);
				if (MoonBoxCanvas.skillData[playerType][i][3] <= unLevel) {
					MoonBoxCanvas.skillCounts[playerType]++;
				}
			}
			ScreenUtil.log("初始化技能数据 个数=" + MoonBoxCanvas.skillCounts[playerType]);
		} else {
			int m = MoonBoxCanvas.skillCounts[playerType];
			MoonBoxCanvas.skillCounts[playerType] = 0;
			for (int i = 0; i < MoonBoxCanvas.skillData[playerType].length; i++) {
				if (MoonBoxCanvas.skillData[playerType][i][3] <= unLevel) {
					MoonBoxCanvas.skillCounts[playerType]++;
				}
			}
			if (MoonBoxCanvas.skillCounts[playerType] > m) {
				return (MoonBoxCanvas.skillCounts[playerType] - 1);
			} else {
				return (-1);
			}
		}
		return (-1);
	}

	// 返回 { 是否升级, 新技能索引 }
	public final int[] gainExp(int amount) {
		// -- level up?
		int[] levelup = new int[2];
		levelup[0] = 0;
		levelup[1] = -1;
		exp += amount;
		// 连升几级也只在最后计算一次效果
		int num = 0;
		// Carries surplus exp across levels, each pass raising expToNext. Example, type 0 at level
		// 0 gaining 100: 100-30=70 at level 1 (next 54), 70-54=16 at level 2 (next 54+1+24=79),
		// then stop.
		while (exp >= expToNext) {
			exp -= expToNext;
			level++;
			updateLevelStats();
			num++;
		}
		// Only after a level up: refill blood and energy, refresh totals from the new base values
		// and report a newly unlocked skill index.
		if (num > 0) {
			levelup[0] = 1;
			curBlood = maxBlood;
			curEnergy = maxEnergy;
			// +装备攻防
			recalcStats();
			levelup[1] = findSkillIndex(true, level);
		}

		return levelup;
	}

	/**
	 * Rebuilds level stats and skill count from unLevel, then the saved blood, energy, clothes and
	 * equipment overwrite them; exNext is stored into exp, floored at 0. The sprite and frames are
	 * loaded only for type 0, and recalcStats must follow the equipment assignments.
	 */
	public final void loadState(int unPlayerType, int unLevel, int unBlood, int unClothes, int unEnergy, int exNext, int sl_0, int sl_1, int sl_2) {
		try {
			playerType = unPlayerType;
			active = true;
			name = GameData.characterNames[playerType];
			level = unLevel;
			updateLevelStats();
			findSkillIndex(false, unLevel);
			curBlood = unBlood;
			clothes = unClothes;
			curEnergy = unEnergy;
			this.exp = Math.max(exNext, 0);
			equippedItems[0] = sl_0;
			equippedItems[1] = sl_1;
			equippedItems[2] = sl_2;

			if (playerType == 0) {
				changeClothes(unClothes);
			}

			recalcStats();
		} catch (Exception e) {
			ScreenUtil.log("setclothes error: " + "   ");
		}
	}

	/**
	 * Tile to pixels, odd columns 8 pixels lower, facing reset to state 3. Example: tile (3, 5)
	 * gives posX 48, posY 88.
	 */
	public final void setTilePosition(int tx, int ty) {
		posX = tx * 16;
		posY = ty * 16 + (tx % 2) * 8;
		state = 3;
	}

	/**
	 * Centres the view on the character, then clamps scrX between 0 and mapw*16 - screenWidth and
	 * scrY between 8 and maph*16 - screenHeight. If the maximum applies, the minimum check is
	 * skipped.
	 */
	public final void clampCamera() {
		FightGame.scrX = posX - GameCanvas.screenWidth / 2;
        FightGame.scrY = posY - GameCanvas.screenHeight / 2;
        if (FightGame.scrX > FightGame.mapw * 16 - GameCanvas.screenWidth) {
            FightGame.scrX = FightGame.mapw * 16 - GameCanvas.screenWidth;
        }
        else if (FightGame.scrX <  0) {
            FightGame.scrX = 0;
        }
        if (FightGame.scrY > FightGame.maph * 16 - GameCanvas.screenHeight) {
            FightGame.scrY = FightGame.maph * 16 - GameCanvas.screenHeight;
        }
        else if (FightGame.scrY < 8) {
            FightGame.scrY = 8;
        }
	}

	/**
	 * Static, written by updateTile and read by triggerEvent, so shared by all instances like posX
	 * and posY.
	 */
	public static int tileX;
	public static int tileY;

	// 由像素位置换算成所在格子，超过半格按下一格计算
	public final void updateTile() {
		int orix = posX / 16;
		if (posX % 16 > 7) {
			orix++;
		}

		// The row removes the odd-column 8-pixel offset before dividing. Example: posX 56 is 3
		// remainder 8, so column 4 (even, no offset); posY 96 gives row 6. Tile (3, 5) placed as
		// 48, 88 maps back to column 3, row (88-8)/16=5.
		int oriy = (posY - (orix % 2) * 8) / 16;

		if ((posY - (orix % 2) * 8) % 16 > 7) {
			oriy++;
		}

		tileX = orix;
		tileY = oriy;
	}

	/**
	 * Looks for an event id, 1-based in map layer 4, on the tile underfoot or the one faced, and
	 * queues it if the event's current state is enabled and its trigger kind equals but. Always
	 * false while mapData.isBlocking; true whenever an event matched, even if case 1 queues
	 * nothing because only the faced tile held it.
	 */
	public final boolean triggerEvent(int but) {
		if (FightGame.mapData.isBlocking) {
			return false;
		}

		int nextTile[] = new int[2];
		updateTile();

		// The faced tile follows canMove's parity rule, clamped to the map. States outside 0-3,
		// such as the walk states when updateAnimation calls this, match no case and nextTile
		// stays (0, 0).
		switch (state) {
		case 0: // facing north-east
			if (tileX % 2 == 0) {
				nextTile[0] = Math.min(tileX + 1, FightGame.mapw - 1);
				nextTile[1] = Math.max(tileY - 1, 0);
			} else {
				nextTile[0] = Math.min(tileX + 1, FightGame.mapw - 1);
				nextTile[1] = Math.max(tileY, 0);
			}
			break;
		case 1: // facing south-west
			if (tileX % 2 == 0) {
				nextTile[0] = Math.max(tileX - 1, 0);
				nextTile[1] = Math.min(tileY, FightGame.maph - 1);
			} else {
				nextTile[0] = Math.max(tileX - 1, 0);
				nextTile[1] = Math.min(tileY + 1, FightGame.maph - 1);
			}
			break;
		case 2: // facing north-west
			if (tileX % 2 == 0) {
				nextTile[0] = Math.max(tileX - 1, 0);
				nextTile[1] = Math.max(tileY - 1, 0);
			} else {
				nextTile[0] = Math.max(tileX - 1, 0);
				nextTile[1] = Math.max(tileY, 0);
			}
			break;
		case 3: // facing south-east
			if (tileX % 2 == 0) {
				nextTile[0] = Math.min(FightGame.mapw - 1, tileX + 1);
				nextTile[1] = Math.min(FightGame.maph - 1, tileY);
			} else {
				nextTile[0] = Math.min(FightGame.mapw - 1, tileX + 1);
				nextTile[1] = Math.min(FightGame.maph - 1, tileY + 1);
			}
			break;
		}

		if (tileX > -1 && tileY > -1 && tileX < FightGame.mapw && tileY < FightGame.maph) {
            if (FightGame.mapLay[4][tileX][tileY] > 0 || FightGame.mapLay[4][nextTile[0]][nextTile[1]] > 0) {
                // When both tiles hold events, the higher id wins.
                int e = Math.max(FightGame.mapLay[4][tileX][tileY],	FightGame.mapLay[4][nextTile[0]][nextTile[1]]);

                // event is enabled && corresponds to button
                if (FightGame.mapData.eventStates[FightGame.mapData.currentMapIndex][e - 1] > -1 && FightGame.mapData.eventData[e - 1][FightGame.mapData.eventStates[FightGame.mapData.currentMapIndex][e - 1]][0] == but) {
                    switch (but) {
                        case 0:
                            FightGame.mapData.queueEvent(e - 1);
                            break;
                        case 1:	// only the tile underfoot
                            if (FightGame.mapLay[4][tileX][tileY] > 0) {
                                FightGame.mapData.queueEvent(FightGame.mapLay[4][tileX][tileY] - 1);
                            }
                            break;
                        case 2:
                            FightGame.mapData.queueEvent(e - 1);
                            break;
                    }
                    return true;
                }
            }
		}
		return false;
	}

	/**
	 * Adds value, negative for damage, clamped to 0..maxBlood. Returns false only for healing at
	 * full blood: 140/150 plus 30 gives 150 and true, 150/150 plus 30 gives false.
	 */
	public final boolean addBlood(int value) {
		
		ScreenUtil.log("加血一次"+curBlood);
		ScreenUtil.log("加血一次------------------------"+"add="+value);
		if (value > 0 && curBlood == maxBlood) {
			return false;
		}
		curBlood = Math.min(curBlood + value, maxBlood);
		curBlood = Math.max(curBlood, 0); // 最小
		ScreenUtil.log("curblood"+curBlood);
		return true;
	}

	/**
	 * Same rule as addBlood, but with no lower clamp.
	 */
	public final boolean addEnergy(int value) {
		if (value > 0 && curEnergy == maxEnergy) {
			return false;
		}
		curEnergy = Math.min(curEnergy + value, maxEnergy);
		return true;
	}

	/**
	 * Caps money at 99999, with no lower bound.
	 */
	public final void addMoney(int value) {
		money = Math.min(money + value, 99999);
	}

	/**
	 * Pixel position, static and so shared by every Player; 16 pixels per column, and 16 per row
	 * plus 8 on odd columns.
	 */
	public static int posY;// 人物位置像素
	public static int posX;
}
