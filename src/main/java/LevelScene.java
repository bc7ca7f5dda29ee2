/**
 * LevelScene draws one player's battle animation each tick and applies its effects: a pose in
 * states 0 to 2, or an attack, heal or skill in the higher states, with effect frames placed at
 * enemy positions. setState picks the static frame tables for a state and shifts them to screen
 * positions with offsetSpace, using FightScreen's position arrays. update draws the current state
 * and lands damage once, about halfway through. When an action ends it returns to state 0 and
 * returns a result code. updateSpecial draws the skill effects on its own. Nothing is drawn until
 * start sets started, and damageNumbers slots are filled by showDamage and drawn and stopped by
 * update.
 */
public final class LevelScene extends Sprite {

	/**
	 * Current state code set by setState. It selects the branch in both update and updateSpecial.
	 */
	public int state2 = 0;
	public boolean started = false;
	/**
	 * Indexes poseFrames, FightScreen.backPositions, FightScreen.playerImages, players and
	 * MoonBoxCanvas.skillData, so it must be valid for each of them. poseFrames has two rows, so
	 * it must be 0 or 1.
	 */
	public int playerIndex = 0;
	public int positionIndex = 0;
	/**
	 * Holds the last rolled damage. In the area skill it is overwritten for each enemy, so the
	 * last active enemy's value remains.
	 */
	public int damage = 0;
	public int bonus = 0;//额外攻击力
	public boolean hitLanded = false;//本次攻击是否已造成伤害
	/**
	 * Row of digitFrames used for every running damage number. It is set only by showDamage.
	 */
	public int digitRow = 0;
	public int counter = 0;
	
	/**
	 * Caster frames already shifted by offsetSpace. setState nulls it first, so a state with no
	 * case keeps it null.
	 */
	public int[][][] currentFrames;//当前状态数据
	//以下数组用于显示其它攻击图像
	public int[][][] effectFrames;
	/**
	 * secondEffectFrames and thirdEffectFrames are assigned only in states 11 and 14. Other states
	 * leave the previous arrays in place.
	 */
	public int[][][] secondEffectFrames;
	public int[][][] thirdEffectFrames;
	/**
	 * Used only by updateSpecial, where 0 means the effect is still playing. setState resets it to
	 * 0.
	 */
	public int phase = 0;
	
  /**
   * Three rows with one entry each. A row is chosen by digitRow and passed to
   * NumberSprite.drawValue.
   */
  public static int[][][] digitFrames = {
	    { {0, 60, 40} },
	    { {0, 69, 40} },
	    { {0, 78, 40} }
	  };

  // [playerIndex][state 0..2] -> frames
  public static int[][][][][] poseFrames = {
    {
      { { {-19,-46,0,1,34,55,3} }, { {-20,-45,34,2,34,54,3} } },
      { { {-25,-45,174,0,54,56,2} }, { {-28,-45,174,0,54,56,2} }, { {-28,-45,174,0,54,56,2} }, { {-25,-45,174,0,54,56,2} } },
      { { {-19,-42,143,7,31,48,1} } },
    },
    // playerIndex 1, the second character: a placeholder row like the first's over its blank image
    {
      { { {-19,-46,0,1,34,55,3} }, { {-20,-45,34,2,34,54,3} } },
      { { {-25,-45,174,0,54,56,2} }, { {-28,-45,174,0,54,56,2} }, { {-28,-45,174,0,54,56,2} }, { {-25,-45,174,0,54,56,2} } },
      { { {-19,-42,143,7,31,48,1} } },
    },
  };
 
  /**
   * Five frames for state 4. The hit check compares frameIndex with 5/2 = 2, so the hit lands from
   * frame 2 on.
   */
  public static int[][][] attackFrames ={
  	{ { -22,-49,68,0,36,56,3 },{-42,-67,177,56,28,24} },
  	{ { 0,0,0,0,0,0,2 } },
  	{ { 0,0,0,0,0,0,2 } },
  	{ { 0,0,0,0,0,0,2 } },
  	{ { 0,0,0,0,0,0,2 } },
  }; 
  
  /**
   * Played by effectAnimator beside attackFrames and shifted to the target enemy's position. It
   * has the same five frame count.
   */
  public static int[][][] attackEffectFrames ={
  	{ { 0,0,0,0,0,0,3 } },
  	{ { -70,-35,68,0,36,56,1 },{-90,-53,177,56,28,24} },
  	{ { -60,-39,123,56,53,61,2} },
  	{ { -55,-36,123,56,53,61,2} },
  	{ { -59,-38,123,56,53,61,2} },
  }; 
  
  /**
   * Four frames for state 5, paired with heavyAttackEffectFrames, which also has four.
   */
  public static int[][][] heavyAttackFrames ={
  	{ { -22,-49,68,0,36,56,2 },{-42,-67,177,56,28,24} },
  	{ { -40,-74,0,56,63,68,2 },{-6,-7,177,80,25,14} },
  	{ { 0,0,0,0,0,0,2 } },
  	{ { 0,0,0,0,0,0,3 } },
  };
  
  public static int[][][] heavyAttackEffectFrames ={
  	{ { 0,0,0,0,0,0,2 } },
  	{ { 0,0,0,0,0,0,2 } },
  	{ { -67,-89,63,56,61,77,2 },{-54,-10,177,80,25,14} },
  	{ { -55,-72,63,56,61,77,3 },{-41,-1,177,80,25,14} },
  }; 
  
  /**
   * Eight frames for state 3, the attack that rolls damage from twice totalAttack.
   */
  public static int[][][] doubleAttackFrames ={
  	{ { -22,-49,68,0,36,56,1 },{-42,-67,177,56,28,24} },
  	{ { 0,0,0,0,0,0,1 } },
  	{ { 0,0,0,0,0,0,3 } },
  	{ { 0,0,0,0,0,0,1 } },
  	{ { 0,0,0,0,0,0,1 } },
  	{ { 0,0,0,0,0,0,2 } },
  	{ { 0,0,0,0,0,0,2 } },
  	{ { 0,0,0,0,0,0,2 } },
  };
  
  /**
   * Eight frames, matching doubleAttackFrames. effectAnimator draws it in update at the target
   * enemy's position.
   */
  public static int[][][] doubleAttackEffectFrames ={
  	{ { 0,0,0,0,0,0,1 } },
  	{ { -70,-35,68,0,36,56,1 },{-90,-53,177,56,28,24} },
  	{ { -55,-41,124,56,52,61,3} },
  	{ { -81,-67,0,56,63,68,1 },{-40,0,177,80,25,14} },
  	{ { -79,-72,0,56,63,68,1 },{-38,0,177,80,25,14} },
  	{ { -58,-62,63,56,61,77,2 },{-43,3,177,80,25,14}},
  	{ { -59,-66,63,56,61,77,2 },{-44,3,177,80,25,14}},
  	{ { -58,-62,63,56,61,77,2 },{-43,3,177,80,25,14}},
  };
  
  /**
   * Six frames for states 8, 10 and 12. It is placed at the back position of
   * FightScreen.targetSide, not of playerIndex.
   */
  public static int[][][] healFrames ={
  	{ { -22,-49,68,0,36,56,2 },{-37,-78,176,94,33,33},{-45,-36,176,94,33,33},{2,-55,176,94,33,33} },
  	{ { -22,-49,68,0,36,56,2 },{-43,-71,176,94,33,33},{-8,-78,176,94,33,33},{-33,-42,176,94,33,33} },
  	{ { -22,-49,68,0,36,56,1 },{-31,-70,176,94,33,33} },
  	{ { -22,-49,68,0,36,56,1 },{-32,-54,164,127,53,29},},
  	{ { -22,-49,68,0,36,56,1 },{-33,-43,164,156,56,38},},
  	{ { -22,-49,68,0,36,56,1 },{-32,-25,163,194,56,32},},		
  };
  
  /**
   * Five frames for states 9 and 13, so the skill hit lands when frameIndex reaches 2.
   */
  public static int[][][] skillFrames ={
  	{ { -22,-49,68,0,36,56,1 },{-42,-67,177,56,28,24} },
  	{ { -23,-54,123,56,53,61,1 }},
  	{ { 0,0,0,0,0,0,2 } },
  	{ { 0,0,0,0,0,0,2 } },
  	{ { 0,0,0,0,0,0,2 } },
  };
  
  /**
   * Drawn by updateSpecial, not update, so the skill effect plays only while updateSpecial is
   * being called.
   */
  public static int[][][] skillEffectFrames ={
  	{ { 0,0,0,0,0,0,1 } },
  	{ { 0,0,0,0,0,0,1 } },
  	{ { -57,-41,123,56,53,61,2 },{-89,-40,1,133,88,54},},
  	{ { -56,-40,123,56,53,61,2 },{-88,-39,1,133,88,54},},
  	{ { -57,-41,123,56,53,61,2 },},
  };
  
  /**
   * Twelve frames for states 11 and 14. Since 12/2 = 6, every active enemy is hit when frameIndex
   * reaches 6.
   */
  public static int[][][] areaSkillFrames ={
  	{ { -22,-49,68,0,36,56,1 },{-42,-67,177,56,28,24} },
  	{ { -22,-49,68,0,36,56,1 },{-54,-79,89,133,75,59},},
  	{ { -22,-49,68,0,36,56,1 },{-53,-79,89,198,74,59},},
  	{ { -22,-49,68,0,36,56,1 },{-54,-79,89,133,75,59},},
  	{ { -22,-49,68,0,36,56,1 },{-53,-79,89,198,74,59},},
  	{ { -18,-50,104,3,39,53,1 }},
  	{ { -18,-50,104,3,39,53,1 }},
  	{ { -18,-50,104,3,39,53,1 }},
  	{ { -18,-50,104,3,39,53,1 }},
  	{ { -18,-50,104,3,39,53,1 }},
  	{ { -18,-50,104,3,39,53,1 }},
  	{ { -18,-50,104,3,39,53,1 }},
        
  };
  
  /**
   * Twelve frames, copied three times by setState with each enemy position as the offset.
   */
  public static int[][][] areaSkillEffectFrames ={
  	{ 
  	  { 0,0,0,0,0,0,1 }
  	},
  	{ 
  	  { 0,0,0,0,0,0,1 }
  	},
  	{ 
  	  { 0,0,0,0,0,0,1 }
  	},
  	{ 
  	  { 0,0,0,0,0,0,1 }
  	},
  	{ 
  	  { 0,0,0,0,0,0,1 }
  	},
  	{ 
  	  { -80,-28,89,133,75,59,1 }
   	},
  	{ 
          { -80,-28,89,133,75,59,1 }
   	},
  	{ 
  	  { -79,-28,89,198,74,59,1 },
  	  { -59,-98,45,187,44,77}
   	},
  	{ 
  	  { -94,-119,1,187,44,84,1 },
  	  { -51,-98,45,187,44,77}
   	},
  	{ 
  	  { -26,-79,1,187,44,84,1},
  	  { -5,-25,45,187,44,77}
   	},
  	{ 
  	  { -16,-66,1,187,44,84,1}
   	},
  	{ 
  	  { -16,-66,1,187,44,84,1}
   	},
  };

  /**
   * Two slots, so at most two numbers are shown at once. showDamage fills the first slot that is
   * not running.
   */
  public NumberSprite[] damageNumbers = new NumberSprite[2];
  public FrameAnimator stateTriggerD;
  public FrameAnimator effectAnimator;
  public FrameAnimator secondEffectAnimator;
  public FrameAnimator thirdEffectAnimator;
  public int selectedIndex = -1;

  /**
   * Creates every NumberSprite and FrameAnimator up front, so update and setState never meet a
   * null slot or animator.
   */
  public LevelScene() {
    damageNumbers[0] = new NumberSprite();
    damageNumbers[1] = new NumberSprite();
    stateTriggerD = new FrameAnimator();
    effectAnimator = new FrameAnimator();
    secondEffectAnimator = new FrameAnimator();
    thirdEffectAnimator = new FrameAnimator();
  }

  /**
   * Must be called before update or updateSpecial draw anything. It also puts the player into
   * state 0.
   */
  public final void start(int playerIndex, int positionIndex) {
    this.playerIndex = playerIndex;
    this.positionIndex = positionIndex;
    started = true;
    // Target 0 is not read by state 0.
    setState(0, 0);
  }

  /**
   * target indexes FightScreen.positions and is read only by states 3 to 5, 9 and 13. Each call
   * restarts the inherited start and all four animators, even when the state is unchanged.
   */
  public final void setState(int state, int target) {
    state2 = state;
    start();
    stateTriggerD.start();
    effectAnimator.start();
    secondEffectAnimator.start();
    thirdEffectAnimator.start();
    // States without a case here, such as 6 and 7, leave currentFrames null, and update has no
    // branch for them. effectFrames keeps its old value for states 0 to 2, 8 and 10.
    currentFrames = null;
    phase = 0;
    switch(state2) {
      case 0:
        // Each pose uses the player's own back position.
        currentFrames = offsetSpace(poseFrames[playerIndex][0], FightScreen.backPositions[playerIndex]);
        break;
      case 1:
        currentFrames = offsetSpace(poseFrames[playerIndex][1], FightScreen.backPositions[playerIndex]);
        break;
      case 2:
        currentFrames = offsetSpace(poseFrames[playerIndex][2], FightScreen.backPositions[playerIndex]);
        break;
      case 3:
        currentFrames = null;
        effectFrames = null;
        // States 3 to 5, 8 and 10 place the caster at the targetSide player's position, while 9
        // and 11 use playerIndex. Effect frames are placed at the target enemy's position.
        currentFrames = offsetSpace(doubleAttackFrames, FightScreen.backPositions[FightScreen.targetSide]);
        effectFrames = offsetSpace(doubleAttackEffectFrames, FightScreen.positions[target]);
        break;
      case 4:
        currentFrames = null;
        effectFrames = null;
        currentFrames = offsetSpace(attackFrames, FightScreen.backPositions[FightScreen.targetSide]);
        effectFrames = offsetSpace(attackEffectFrames, FightScreen.positions[target]);
        break;
      case 5:
        currentFrames = null;
        effectFrames = null;
        currentFrames = offsetSpace(heavyAttackFrames, FightScreen.backPositions[FightScreen.targetSide]);
        effectFrames = offsetSpace(heavyAttackEffectFrames, FightScreen.positions[target]);
        break;
      case 8:
      case 10:
      case 12:
        currentFrames = null;
        currentFrames = offsetSpace(healFrames, FightScreen.backPositions[FightScreen.targetSide]);
        break;
      case 9:
      case 13:
        currentFrames = null;
        effectFrames = null;
        currentFrames = offsetSpace(skillFrames, FightScreen.backPositions[playerIndex]);
        effectFrames = offsetSpace(skillEffectFrames, FightScreen.positions[target]);
        break;
      case 11:
      case 14:
        currentFrames = null;
        effectFrames = null;
        currentFrames = offsetSpace(areaSkillFrames, FightScreen.backPositions[playerIndex]);
        // The same areaSkillEffectFrames is placed at all three enemy positions. The three effect
        // animators stay in step, and updateSpecial stops all of them when effectAnimator finishes.
        effectFrames = offsetSpace(areaSkillEffectFrames, FightScreen.positions[0]);
        secondEffectFrames = offsetSpace(areaSkillEffectFrames, FightScreen.positions[1]);
        thirdEffectFrames = offsetSpace(areaSkillEffectFrames, FightScreen.positions[2]);
        break;
    }
  }

  // returns 0, or the code of the finished action (2, 3, 8, 9)
  public final int update(Player[] players, FightEnemy[] enemies, int chosenEnemy, int numEnemies, FightScreen fight) {
    // Stays 0 unless the current frames end on this call. Then it is 2 from state 1, 3 from states
    // 3 to 5, 8 from states 8, 10 and 12, and 9 from states 9, 11, 13 and 14.
    int res = 0;
    
	// Any exception in the tick is caught and printed. The rest of the tick, including the damage
	// numbers, is skipped, and res is returned as far as it was set.
	try{
    if (started) {
      
      switch(state2) {
        case 0:
          drawMulti(FightScreen.playerImages[playerIndex].image, currentFrames);// 0
      	  // hitLanded is cleared only here. An attack state entered without at least one update in
      	  // state 0 keeps hitLanded true and deals no damage.
      	  hitLanded = false;
          break;
        case 1:
          // Here the end test is a result above 0, not equal to 1. Both outcomes return 2.
          if (drawMulti(FightScreen.playerImages[playerIndex].image, currentFrames)>0) {// 1
            // A player with curBlood still above 0 goes back to state 0. Otherwise the player is
            // left in state 2, which keeps drawing its frames and never returns a code.
            if (players[playerIndex].curBlood > 0){
		 setState(0, chosenEnemy);
		 res = 2;
            }else {
              setState(2, chosenEnemy);
              res = 2;
	    }
          }
          break;
        case 2:
          drawMulti(FightScreen.playerImages[playerIndex].image, currentFrames);// 2
          break;
        case 3:
          // The code treats a return of 1 as the end of the frames. setState(0) runs before the
          // drawing and hit check below, so on this last call they see the idle state's frames.
          if (drawMulti(FightScreen.playerImages[playerIndex].image, currentFrames) == 1) {// 3
            setState(0, chosenEnemy);
            res = 3;
      	  }
      	  effectAnimator.drawMulti(FightScreen.playerImages[playerIndex].image, effectFrames);
      	  // hitLanded makes the hit land once per action. doubleAttackFrames has eight frames, so the
      	  // hit fires from frame 4 on.
      	  if (!hitLanded && frameIndex >= currentFrames.length/ 2) {// 动画过半时造成伤害
      	    hitLanded = true;
      	    // Example: totalAttack 10 against a baseStats value of 6 gives (20 - 6) / 2 = 7, plus
      	    // the random terms in rollDamage.
      	    damage =rollDamage(players[playerIndex].totalAttack* 2, 0, FightEnemy.baseStats[2][enemies[chosenEnemy].enemyType]);
            // The enemy's state is set to 21 before its health is cut. damageUnit's result is not
            // used by this branch.
            enemies[chosenEnemy].setState(21, 0);
            damageUnit(enemies, chosenEnemy, damage);
        	    // The number is drawn 7 pixels left of and 60 pixels above the enemy's position
        	    // entry.
        	    enemies[chosenEnemy].showDamage(damage, 0, FightScreen.positions[chosenEnemy][0] - 7,  FightScreen.positions[chosenEnemy][1] - 60);     	   
      	  }
          break;
        case 4:
          if (drawMulti(FightScreen.playerImages[playerIndex].image, currentFrames) == 1){// 4
            setState(0, chosenEnemy);
            res = 3;
          }
           effectAnimator.drawMulti(FightScreen.playerImages[playerIndex].image, effectFrames);
          // attackFrames has five frames, so the hit lands from frameIndex 2 on.
          if (!hitLanded && frameIndex >= (currentFrames.length/2)) {// 动画过半时造成伤害
            hitLanded = true;
            damage = rollDamage(players[playerIndex].totalAttack,  0, FightEnemy.baseStats[2][enemies[chosenEnemy].enemyType]);
            enemies[chosenEnemy].setState(21, 0);
            damageUnit(enemies, chosenEnemy, damage);
            enemies[chosenEnemy].showDamage(damage, 0, FightScreen.positions[chosenEnemy][0] - 7,  FightScreen.positions[chosenEnemy][1] - 60);
          }
	  break;
        case 5:
          if (drawMulti(FightScreen.playerImages[playerIndex].image, currentFrames) == 1){// 5
            setState(0, chosenEnemy);
            res = 3;
          }
           effectAnimator.drawMulti(FightScreen.playerImages[playerIndex].image, effectFrames);
          // This uses > where states 3, 4 and 9 use >=, so this hit lands one frame later.
          // heavyAttackFrames has four frames, so half is 2 and the hit waits for frame 3.
          if (!hitLanded && frameIndex > (currentFrames.length/2)) {// 动画过半时造成伤害
            hitLanded = true;
            // The division comes first. totalAttack 15 gives 15 / 2 = 7, then 7 * 3 = 21, not 22.
            damage = rollDamage((players[playerIndex].totalAttack/2) * 3, 0, FightEnemy.baseStats[2][enemies[chosenEnemy].enemyType]);
            enemies[chosenEnemy].setState(21, 0);
            damageUnit(enemies, chosenEnemy, damage);
            enemies[chosenEnemy].showDamage(damage, 0, FightScreen.positions[chosenEnemy][0] - 7,  FightScreen.positions[chosenEnemy][1] - 60);
          }
	  break;
        case 8:
        case 12:
	  if (drawMulti(FightScreen.playerImages[playerIndex].image, currentFrames) == 1) {// 8
            setState(0, chosenEnemy);
            // turnProgress[0] is set to 5 on completion in states 8, 10, 11, 12 and 14, but not in
            // 3 to 5 or 9.
            fight.turnProgress[0] = 5;
            // The heal is a percentage of the target's maxBlood, truncated. A skillData value of
            // 30 and maxBlood 250 give 30 * 250 / 100 = 75.
            players[FightScreen.targetSide].addBlood((MoonBoxCanvas.skillData[playerIndex][0][2]* players[FightScreen.targetSide].maxBlood) / 100);
            res = 8;
          }
          break;
	case 9:
	case 13:
          if (drawMulti(FightScreen.playerImages[playerIndex].image, currentFrames) == 1) {// 9
            setState(0, chosenEnemy);
            res = 9;
          }
          // States 9 and 13 draw only the caster frames here. Unlike states 3 to 5, bonus is added
          // to attack in the damage roll.
          if (!hitLanded && frameIndex >= currentFrames.length/2) {// 动画过半时造成伤害
            hitLanded = true;
            enemies[chosenEnemy].setState(21, 0);
            // showDamage runs before damageUnit in this branch, but both get the same damage
            // value.
            damage = rollDamage(players[playerIndex].totalAttack,  bonus, FightEnemy.baseStats[2][enemies[chosenEnemy].enemyType]);//伤害值公式计算
            enemies[chosenEnemy].showDamage(damage, 0, FightScreen.positions[chosenEnemy][0] - 7,  FightScreen.positions[chosenEnemy][1] - 60);
            damageUnit(enemies, chosenEnemy, damage);
          }
      	  break;
        case 10:
          // Ends like state 8 and returns the same code 8, but adds no blood.
          if (drawMulti(FightScreen.playerImages[playerIndex].image, currentFrames) == 1) {// 10
            setState(0, chosenEnemy);
            fight.turnProgress[0] = 5;
            res = 8;
          }
          break;
        case 11:
        case 14:
          
          if (drawMulti(FightScreen.playerImages[playerIndex].image, currentFrames) == 1) {// 11
            setState(0, chosenEnemy);
            fight.turnProgress[0] = 5;
            res = 9;
          }
          if (!hitLanded && frameIndex >= currentFrames.length/2) {// 动画过半时造成伤害
            hitLanded = true;
            //魔法攻击范围内
            for(int i=0;i<numEnemies;i++){
              if(enemies[i].active){
                enemies[i].setState(21, 0);
                damage = rollDamage(players[playerIndex].totalAttack,  bonus, FightEnemy.baseStats[2][enemies[i].enemyType]);//伤害值公式计算
            	  enemies[i].showDamage(damage, 0, FightScreen.positions[i][0] - 7,  FightScreen.positions[i][1] - 60);
            	  damageUnit(enemies, i, damage);
              }
            }
          }
      	  break;
      }
      
      // A number keeps drawing each tick until drawValue returns more than 1, which frees its
      // slot.
      for (int i = 0; i < damageNumbers.length; i++) {
        if (damageNumbers[i].running) {
          // digitFrames has three rows, so digitRow, taken from chosenEnemy, must be 0 to 2. All
          // damageNumbers share the row set last.
          if (damageNumbers[i].drawValue(FightScreen.partsImage, digitFrames[digitRow],  7, 9, 0, -1) > 1) {
            damageNumbers[i].stop();
      	  }
	}
      }
    }
	}catch(Exception e){
		// Prints the state and ScreenUtil.counter, then falls through to return res.
		System.out.println("myState="+state2);
		System.out.println("F.e="+ScreenUtil.counter);
		System.out.println("e="+e);
	}
    return res;
  }

  /**
   * Draws the skill effects of states 9, 11, 13 and 14 once per call and does nothing in other
   * states. It depends on setState having built effectFrames and the other two effect arrays.
   */
  public final void updateSpecial() {
	try{ 
    if (started) {
      switch(state2) {
        case 9:
        case 13:
          switch(phase) {
            case 0:
              // The effect plays once. When effectAnimator reports 1, phase moves to 1 and nothing
              // more is drawn until setState resets phase.
              if (effectAnimator.drawMulti(FightScreen.playerImages[playerIndex].image, effectFrames) == 1) {
                phase = 1;
                // Restarting effectAnimator has no visible result while phase is 1. Only setState
                // puts phase back to 0.
                effectAnimator.start();
              }
          }
          break;
        case 11:
        case 14:
          switch(phase) {
            case 0:
              
              // The results of the second and third animators are ignored. All three animators
              // share the same twelve frames, so effectAnimator alone decides when phase ends.
              thirdEffectAnimator.drawMulti(FightScreen.playerImages[playerIndex].image, thirdEffectFrames);
              secondEffectAnimator.drawMulti(FightScreen.playerImages[playerIndex].image, secondEffectFrames);
        
              if (effectAnimator.drawMulti(FightScreen.playerImages[playerIndex].image, effectFrames) == 1) {
                phase = 1;
                effectAnimator.start();
              }
          }
          break;
      }
    }
	}catch(Exception e){
		System.out.println("Special()"+" myState="+state2);
	}
  }

  // adds offset to the x and y (first two values) of every frame entry
  public final static int[][][] offsetSpace(int[][][] space, int[] offset) {
    // New arrays are built at every level, so the static tables are never changed and can be
    // reused. Example: entry {-22,-49,68,...} with offset {100,150} becomes {78,101,68,...}.
    // offset needs at least two values.
    int[][][] absolut = new int[space.length][][];
	try{ 
    for (int i = 0; i < space.length; i++) {
      absolut[i] = new int[space[i].length][];
      for (int j = 0; j < absolut[i].length; j++) {
	absolut[i][j] = new int[space[i][j].length];
	for (int k = 0; k < absolut[i][j].length; k++)
          if (k < 2)
            absolut[i][j][k] = space[i][j][k] + offset[k];
	  else
            absolut[i][j][k] = space[i][j][k];
      }
    }
	}
	catch(Exception e){System.out.println("absolutBSpace()"+" ERROR:");}
    return absolut;
  }
  
	

  /**
   * chosenEnemy is stored as digitRow, so it must index digitFrames (0 to 2). type is passed on to
   * NumberSprite.place.
   */
  public final void showDamage(int type, int chosenEnemy, int posX, int posY) {
    // This takes the first free slot. With both slots active the call does nothing, and digitRow
    // is not changed either.
    for (int i = 0; i < damageNumbers.length; i++) {
      if (!damageNumbers[i].running) {
        digitRow = chosenEnemy;
        damageNumbers[i].place(posX, posY, type);
        break;
      }
    }
  }

  // 扣除敌人血量, 血量降到0及以下时返回true
  public final boolean damageUnit(FightEnemy[] enemies,int i,int c) {
    	
    // An enemy whose health is below -1 stays unchanged and the result is false. Health may go
    // below 0. For example, 5 - 8 = -3 returns true.
    boolean res=false;
    System.out.println("实际敌人减血="+c);
	  //i=chosenEnemy
          if (enemies[i].health > -1) {
            enemies[i].health -= c;
            if (enemies[i].health <= 0) {
                res=true;
            }
          }
      
      return res;
  }

  public final int rollDamage(int attack,int skillLevel, int target) {// 主角 技能等级 目标
    // Integer division truncates toward zero: attack 10, skillLevel 0 and target 6 give 4 / 2 = 2
    // before the random terms, while attack 5 and target 10 give -5 / 2 = -2.
    int damage = ((attack+skillLevel-target)/2) + ScreenUtil.randomInt(2) + 1;

    // If the sum is above 0, a second randomInt(2) is added. Otherwise the whole value is replaced
    // by randomInt(2) + 1, whatever the stats were.
    if (damage > 0) {
    damage +=ScreenUtil.randomInt(2);
    } else {
      damage = ScreenUtil.randomInt(2) + 1;//生成最小的的实际值
    }
    return damage;
  }

}
