/**
 * Moves one map sprite pixel by pixel over a grid whose odd columns sit half a tile lower, and
 * draws it from one sheet in FightGame.imgResource. start sets size, frame table and blocking from
 * an id, then a state; setState turns states 0 to 3 into diagonal velocities and 4 to 7 into
 * standing. Each tick updateAnimation runs animateFrame, which calls move on every frame change;
 * move clamps to the map and records aligned positions, and moveStep reverses and snaps back to
 * savedPos at edges or blocked tiles. collidesWithHero compares the player's tile with the
 * sprite's tile and six neighbours.
 */
public final class MovingSprite {

    /**
     * Index into frames and into the velocity switch in setState; 0 to 3 move, 4 to 7 stand, and a
     * new sprite starts at 5.
     */
    public int state;
    /**
     * Only an active sprite animates, draws or collides, and stop clears it.
     */
    public boolean active = false;
    /**
     * Selects the sheet in FightGame.imgResource and, in start, the cell size and frame table.
     */
    public int animId = 0;

    /**
     * Pixels added to x and y on each move call, set only by setState.
     */
    public int dx = 0;
    public int dy = 0;

    /**
     * Magnitudes that setState copies, with signs, into dx and dy.
     */
    public int speedX = 4;
    public int speedY = 2;

    /**
     * Pixel position, which move keeps within 0 to mapw*16 for x and 8 to maph*16 for y.
     */
    public int y = 0;
    public int x = 0;

    /**
     * Size of one source cell, also the step between cells in buildFrames.
     */
    public int frameWidth = 0;
    public int frameHeight = 0;

    /**
     * Tile the sprite occupies, recomputed by updateTile only at aligned positions.
     */
    public int tileCol = 0;
    public int tileRow = 0;

    /**
     * Ticks left on the current frame; a negative value is reloaded from the frame's duration.
     */
    public int frameTimer;
    public int frameIndex;
    /**
     * Counts completed passes through the current sequence.
     */
    public int loopCount;

    /**
     * Per-state frame sequences from buildFrames, indexed [state][frame] as {srcX, srcY,
     * duration}.
     */
    private int[][][] frames;
    /**
     * Last tile-aligned {x, y}; moveStep returns the sprite here when the way ahead is refused.
     */
    public int[] savedPos;
    /**
     * Only blocking sprites report hits in collidesWithHero.
     */
    public boolean blocking;

    public MovingSprite() {
        state = 5;
        frameTimer = -9999;
        frameIndex = 0;
        loopCount = 0;
        savedPos = new int[2];
        blocking = false;
    }

    static {
        int data[][][] = {
            {
                {
                    0,
                    0,
                    4
                }
            }, {
                {
                    0,
                    0,
                    4
                }
            }, {
                {
                    0,
                    0,
                    4
                }
            }, {
                {
                    0,
                    0,
                    4
                }
            }, {
                {
                    0,
                    0,
                    4
                }
            }, {
                {
                    0,
                    0,
                    4
                }
            }, {
                {
                    0,
                    0,
                    4
                }
            }, {
                {
                    0,
                    0,
                    4
                }
            }
        };
    }

    /**
     * Sets id i, position (j, k) and initial state l - 1, where l = 0 maps to state 5. For id 0
     * the cells are 30 by 24, and buildFrames(3) gives moving frames two cells wide on four rows.
     * frameIndex, frameTimer and loopCount keep their values, and animateFrame wraps frameIndex if
     * it is past the new sequence.
     */
    public final void start(int i, int j, int k, int l, int i1) {
        int j1 = l - 1;
        // With l = 0, j1 becomes 5, a standing state.
        if(j1 == -1) j1 = 5;
        animId = i;
        active = true;
        x = j;
        y = k;
        switch(i) {
        case 0: // '\0'
            frameWidth = 30;
            frameHeight = 24;
            frames = buildFrames(3, frameWidth, frameHeight);
            blocking = true;
            break;

        case 1: // '\001'
            frameWidth = 20;
            frameHeight = 32;
            frames = buildFrames(3, frameWidth, frameHeight);
            blocking = true;
            break;

        case 2: // '\002'
            frameWidth = 19;
            frameHeight = 19;
            frames = buildFrames(4, frameWidth, frameHeight);
            blocking = true;
            break;

        case 4: // '\004'
            frameWidth = 33;
            frameHeight = 42;
            frames = buildFrames(0, frameWidth, frameHeight);
            blocking = true;
            break;

        case 18: // '\022'
            frameWidth = 22;
            frameHeight = 38;
            frames = buildFrames(-1, frameWidth, frameHeight);
            blocking = false;
            break;

        case 15: // '\017'
            frameWidth = 33;
            frameHeight = 40;
            frames = buildFrames(0, frameWidth, frameHeight);
            blocking = false;
            break;

        case 3: // '\003'
            frameWidth = 33;
            frameHeight = 27;
            frames = buildFrames(3, frameWidth, frameHeight);
            blocking = true;
            break;

        case 21: // '\025'
			frameWidth = 27;
            frameHeight = 33;
		    frames = buildFrames(-1, frameWidth, frameHeight);
			blocking = false;
            break;		   

        case 20: // '\024'
            frameWidth = 18;
            frameHeight = 33;
            frames = buildFrames(-1, frameWidth, frameHeight);
            blocking = false;
            break;

        case 14: // '\016'
            frameWidth = 19;
            frameHeight = 32;
            frames = buildFrames(-1, frameWidth, frameHeight);
            blocking = false;
            break;

        case 16: // '\020'
            frameWidth = 20;
            frameHeight = 37;
            frames = buildFrames(0, frameWidth, frameHeight);
            blocking = false;
            break;

        case 17: // '\021'
            frameWidth = 22;
            frameHeight = 36;
            frames = buildFrames(0, frameWidth, frameHeight);
            blocking = false;
            break;

        case 10: // '\n'
        case 11: // '\013'
            frameWidth = 16;
            frameHeight = 23;
            frames = buildFrames(-1, frameWidth, frameHeight);
            blocking = false;
            break;

        case 12: // '\f'
            frameWidth = 35;
            frameHeight = 17;
            frames = buildFrames(-1, frameWidth, frameHeight);
            blocking = false;
            break;

        case 13: // '\r'
            frameWidth = 15;
            frameHeight = 36;
            frames = buildFrames(0, frameWidth, frameHeight);
            blocking = false;
            break;

        case 22: // '\026'
            frameWidth = 1;
            frameHeight = 1;
            frames = buildFrames(-1, frameWidth, frameHeight);
            blocking = false;
            break;

        case 23: // '\027'
            frameWidth = 41;
            frameHeight = 37;
            frames = buildFrames(0, frameWidth, frameHeight);
            blocking = false;
            break;

        case 19: // '\023'
            frameWidth = 51;
            frameHeight = 61;
            frames = buildFrames(0, frameWidth, frameHeight);
            blocking = false;
            break;

        // Ids 5 to 9 and unknown ids leave size, frames and blocking as they were.
        case 5: // '\005'
        case 6: // '\006'
        case 7: // '\007'
        case 8: // '\b'
        case 9: // '\t'
        default:
            break;
        }
        // setState skips a state equal to the current one, so a new sprite started with l = 0
        // stays at state 5 and dx and dy are not touched.
        setState(j1);
    }

    /**
     * Builds eight frame sequences, one per state, each frame being {srcX, srcY, duration in
     * ticks}, with cell width j and height k. Kind 3 and the default lay the four moving states on
     * four sheet rows (srcY 0, k, 2k, 3k), and the standing states reuse column 0 of those rows.
     * Kind 3 with j = 30 and k = 24 gives state 1 the frames (0,24) and (30,24), two ticks each.
     */
    public final int[][][] buildFrames(int i, int j, int k) {
        switch(i) {
        // Every state shares two frames: (0,0) for 4 ticks, then (j,0) for 24.
        case 0: // '\0'
            return (new int[][][] {
                {
                    {
                        0,
                        0,
                        4
                    }, {
                        j,
                        0,
                        24
                    }
                }, {
                    {
                        0,
                        0,
                        4
                    }, {
                        j,
                        0,
                        24
                    }
                }, {
                    {
                        0,
                        0,
                        4
                    }, {
                        j,
                        0,
                        24
                    }
                }, {
                    {
                        0,
                        0,
                        4
                    }, {
                        j,
                        0,
                        24
                    }
                }, {
                    {
                        0,
                        0,
                        4
                    }, {
                        j,
                        0,
                        24
                    }
                }, {
                    {
                        0,
                        0,
                        4
                    }, {
                        j,
                        0,
                        24
                    }
                }, {
                    {
                        0,
                        0,
                        4
                    }, {
                        j,
                        0,
                        24
                    }
                }, {
                    {
                        0,
                        0,
                        4
                    }, {
                        j,
                        0,
                        24
                    }
                }
            });

        // Moving states cycle four frames alternating between columns 0 and j on row 0, and
        // standing states use only the first two.
        case 1: // '\001'
            return (new int[][][] {
                {
                    {
                        0,
                        0,
                        2
                    }, {
                        j,
                        0,
                        2
                    }, {
                        0,
                        0,
                        2
                    }, {
                        j,
                        0,
                        2
                    }
                }, {
                    {
                        0,
                        0,
                        2
                    }, {
                        j,
                        0,
                        2
                    }, {
                        0,
                        0,
                        2
                    }, {
                        j,
                        0,
                        2
                    }
                }, {
                    {
                        0,
                        0,
                        2
                    }, {
                        j,
                        0,
                        2
                    }, {
                        0,
                        0,
                        2
                    }, {
                        j,
                        0,
                        2
                    }
                }, {
                    {
                        0,
                        0,
                        2
                    }, {
                        j,
                        0,
                        2
                    }, {
                        0,
                        0,
                        2
                    }, {
                        j,
                        0,
                        2
                    }
                }, {
                    {
                        0,
                        0,
                        2
                    }, {
                        j,
                        0,
                        2
                    }
                }, {
                    {
                        0,
                        0,
                        2
                    }, {
                        j,
                        0,
                        2
                    }
                }, {
                    {
                        0,
                        0,
                        2
                    }, {
                        j,
                        0,
                        2
                    }
                }, {
                    {
                        0,
                        0,
                        2
                    }, {
                        j,
                        0,
                        2
                    }
                }
            });

        // Same table as the default: moving frames visit columns 0, j, 0, 2j on the state's row.
        case 2: // '\002'
            return (new int[][][] {
                {
                    {
                        0,
                        0,
                        2
                    }, {
                        j,
                        0,
                        2
                    }, {
                        0,
                        0,
                        2
                    }, {
                        j * 2,
                        0,
                        2
                    }
                }, {
                    {
                        0,
                        k,
                        2
                    }, {
                        j,
                        k,
                        2
                    }, {
                        0,
                        k,
                        2
                    }, {
                        j * 2,
                        k,
                        2
                    }
                }, {
                    {
                        0,
                        k * 2,
                        2
                    }, {
                        j,
                        k * 2,
                        2
                    }, {
                        0,
                        k * 2,
                        2
                    }, {
                        j * 2,
                        k * 2,
                        2
                    }
                }, {
                    {
                        0,
                        k * 3,
                        2
                    }, {
                        j,
                        k * 3,
                        2
                    }, {
                        0,
                        k * 3,
                        2
                    }, {
                        j * 2,
                        k * 3,
                        2
                    }
                }, {
                    {
                        0,
                        0,
                        2
                    }
                }, {
                    {
                        0,
                        k,
                        2
                    }
                }, {
                    {
                        0,
                        k * 2,
                        2
                    }
                }, {
                    {
                        0,
                        k * 3,
                        2
                    }
                }
            });

        case 3: // '\003'
            return (new int[][][] {
                {
                    {
                        0,
                        0,
                        2
                    }, {
                        j,
                        0,
                        2
                    }
                }, {
                    {
                        0,
                        k,
                        2
                    }, {
                        j,
                        k,
                        2
                    }
                }, {
                    {
                        0,
                        k * 2,
                        2
                    }, {
                        j,
                        k * 2,
                        2
                    }
                }, {
                    {
                        0,
                        k * 3,
                        2
                    }, {
                        j,
                        k * 3,
                        2
                    }
                }, {
                    {
                        0,
                        0,
                        2
                    }
                }, {
                    {
                        0,
                        k,
                        2
                    }
                }, {
                    {
                        0,
                        k * 2,
                        2
                    }
                }, {
                    {
                        0,
                        k * 3,
                        2
                    }
                }
            });

        // Three columns per row at three ticks each; states 0 and 2 use row 0, states 1 and 3 row
        // k. Standing states hold a single cell in column j.
        case 4: // '\004'
            return (new int[][][] {
                {
                    {
                        0,
                        0,
                        3
                    }, {
                        j,
                        0,
                        3
                    }, {
                        j * 2,
                        0,
                        3
                    }, {
                        0,
                        0,
                        3
                    }
                }, {
                    {
                        0,
                        k,
                        3
                    }, {
                        j,
                        k,
                        3
                    }, {
                        j * 2,
                        k,
                        3
                    }, {
                        0,
                        k,
                        3
                    }
                }, {
                    {
                        0,
                        0,
                        3
                    }, {
                        j,
                        0,
                        3
                    }, {
                        j * 2,
                        0,
                        3
                    }, {
                        0,
                        0,
                        3
                    }
                }, {
                    {
                        0,
                        k,
                        3
                    }, {
                        j,
                        k,
                        3
                    }, {
                        j * 2,
                        k,
                        3
                    }, {
                        0,
                        k,
                        3
                    }
                }, {
                    {
                        j,
                        0,
                        2
                    }
                }, {
                    {
                        j,
                        k,
                        2
                    }
                }, {
                    {
                        j,
                        0,
                        2
                    }
                }, {
                    {
                        j,
                        k,
                        2
                    }
                }
            });

        // Every frame is the cell at (0,0), so the sprite looks the same in every state.
        case -1: 
			return (new int[][][] {
                {
                    {
                        0,
                        0,
                        2
                    }, {
                        0,
                        0,
                        2
                    }
                }, {
                    {
                        0,
                        0,
                        2
                    }, {
                        0,
                        0,
                        2
                    }
                }, {
                    {
                        0,
                        0,
                        2
                    }, {
                        0,
                        0,
                        2
                    }
                }, {
                    {
                        0,
                        0,
                        2
                    }, {
                        0,
                        0,
                        2
                    }
                }, {
                    {
                        0,
                        0,
                        2
                    }, {
                        0,
                        0,
                        2
                    }
                }, {
                    {
                        0,
                        0,
                        2
                    }, {
                        0,
                        0,
                        2
                    }
                }, {
                    {
                        0,
                        0,
                        2
                    }, {
                        0,
                        0,
                        2
                    }
                }, {
                    {
                        0,
                        0,
                        2
                    }, {
                        0,
                        0,
                        2
                    }
                }
            });
        }
        // Any other kind, such as 5, gets this table.
        return (new int[][][] {
            {
                {
                    0,
                    0,
                    2
                }, {
                    j,
                    0,
                    2
                }, {
                    0,
                    0,
                    2
                }, {
                    j * 2,
                    0,
                    2
                }
            }, {
                {
                    0,
                    k,
                    2
                }, {
                    j,
                    k,
                    2
                }, {
                    0,
                    k,
                    2
                }, {
                    j * 2,
                    k,
                    2
                }
            }, {
                {
                    0,
                    k * 2,
                    2
                }, {
                    j,
                    k * 2,
                    2
                }, {
                    0,
                    k * 2,
                    2
                }, {
                    j * 2,
                    k * 2,
                    2
                }
            }, {
                {
                    0,
                    k * 3,
                    2
                }, {
                    j,
                    k * 3,
                    2
                }, {
                    0,
                    k * 3,
                    2
                }, {
                    j * 2,
                    k * 3,
                    2
                }
            }, {
                {
                    0,
                    0,
                    2
                }
            }, {
                {
                    0,
                    k,
                    2
                }
            }, {
                {
                    0,
                    k * 2,
                    2
                }
            }, {
                {
                    0,
                    k * 3,
                    2
                }
            }
        });
    }

    /**
     * Sets velocity from the state. With speedX 4 and speedY 2, state 0 gives dx=4, dy=-2.
     * States 0/1 and 2/3 are opposite pairs. When MoonBoxCanvas.verifyCheck4() is true, nothing
     * changes.
     */
    public final void setState(int i) {
        if(MoonBoxCanvas.verifyCheck4()) return;
        // A repeated state does not re-read speedX or speedY. A speed change takes effect
        // only on the next state change.
        if(state != i) {
            state = i;
            switch(state) {
            case 0: // '\0'
                dx = speedX;
                dy = -speedY;
                break;

            case 1: // '\001'
                dx = -speedX;
                dy = speedY;
                break;

            case 2: // '\002'
                dx = -speedX;
                dy = -speedY;
                break;

            case 3: // '\003'
                dx = speedX;
                dy = speedY;
                break;

            // The standing states stop motion; any other value still becomes the state but leaves
            // dx and dy as they were.
            case 4: // '\004'
            case 5: // '\005'
            case 6: // '\006'
            case 7: // '\007'
                dx = dy = 0;
                break;
            }
        }
    }

    /**
     * Position, state and frame cursor are kept.
     */
    public final void stop() {
        active = false;
    }

    /**
     * Applies one step of dx and dy, clamped to the map, then refreshes the tile at aligned
     * positions and checks the way ahead through moveStep.
     */
    public final void move(Player thunder_act) {
        // Vertical alignment step: every 8 pixels, or every 16 in column 0.
        int j = 8;
        if(dx > 0) x = Math.min(FightGame.mapw * 16, x + dx);
        else x = Math.max(0, x + dx);
        if(dy > 0) y = Math.min(FightGame.maph * 16, y + dy);
        else y = Math.max(8, y + dy);
        if(x == 0) j = 16;
        // A position is aligned when x is on a column boundary and y, less the 8-pixel shift of
        // odd columns, is a multiple of j. For x = 48 and y = 40, column 3 is odd, 40 - 8 = 32,
        // and 32 % 8 is 0, so it is aligned.
        if(x % 16 < 1 && (y - (x / 16) % 2 * 8) % j < 1) {
            // Only aligned positions are saved here, and restorePosition returns to them.
            savedPos[0] = x;
            savedPos[1] = y;
            updateTile();
        }
        // moveStep runs on every call, aligned or not.
        moveStep();
    }

    // Odd tile columns are shifted down by half a tile (8 pixels).
    public final void updateTile() {
        if(MoonBoxCanvas.verifyCheck4()) return;
        // Rounds to the nearest column: x = 40 gives 40 / 16 = 2 with remainder 8, so column 3.
        int j = x / 16;
        if(x % 16 > 7) j++;
        // The row uses the rounded column's parity: y = 50 in column 3 becomes 42, which is 2
        // remainder 10, so row 3.
        int k = (y - (j % 2 * 8)) / 16;
        if((y - (j % 2 * 8)) % 16 > 7) k++;
        tileCol = j;
        tileRow = k;
    }

    /**
     * Maps where the player's tile lies relative to this sprite's tile to a value 0 to 3, which
     * updateAnimation adds to 4 to pick a standing state. Diagonal cases are checked first; when
     * the column or row matches, column parity decides. With the sprite at (5,4) and the player at
     * (3,4), column 5 is odd, the columns differ and the rows are equal, so the result is 0.
     */
    public final int chooseDirection(Player thunder_act) {
        if(tileCol > thunder_act.tileX && tileRow > thunder_act.tileY) return 0;
        if(tileCol > thunder_act.tileX && tileRow < thunder_act.tileY) return 2;
        if(tileCol < thunder_act.tileX && tileRow > thunder_act.tileY) return 3;
        if(tileCol < thunder_act.tileX && tileRow < thunder_act.tileY) return 1;
        if(tileCol % 2 == 0) {
            if(tileCol > thunder_act.tileX && tileRow == thunder_act.tileY) return 2;
            if(tileCol < thunder_act.tileX && tileRow == thunder_act.tileY) return 1;
            if(tileCol == thunder_act.tileX && tileRow > thunder_act.tileY) return 0;
            if(tileCol == thunder_act.tileX && tileRow < thunder_act.tileY) return 1;
        } else {
            if(tileCol > thunder_act.tileX && tileRow == thunder_act.tileY) return 0;
            if(tileCol < thunder_act.tileX && tileRow == thunder_act.tileY) return 3;
            if(tileCol == thunder_act.tileX && tileRow > thunder_act.tileY) return 0;
            if(tileCol == thunder_act.tileX && tileRow < thunder_act.tileY) return 1;
        }
        // Also reached when both tiles are equal.
        return 3;
    }

    /**
     * Advances the frame cursor for the current state and draws the frame, returning 1 only when
     * the sequence wraps. flag gates the countdown: with flag false a loaded timer never drops, so
     * the sprite neither changes frame nor moves. move runs once per frame change, so with
     * two-tick frames a moving sprite steps on every second ticking call.
     */
    public final int animateFrame(Player thunder_act, boolean flag) {
        boolean flag1 = false;
        try
        {
            if(active) {
                // Needed after a switch to a shorter sequence, since frameIndex is not reset on a
                // state change.
                if(frameIndex >= frames[state].length) frameIndex = 0;
                // Catches both the initial -9999 and any other negative leftover.
                if(frameTimer < 0) frameTimer = frames[state][frameIndex][2];
                if(flag) frameTimer--;
                if(frameTimer <= 0) {
                    move(thunder_act);
                    frameIndex++;
                    // A duration of -1 ends a sequence early, and that frame is never shown.
                    if(frameIndex == frames[state].length || frames[state][frameIndex][2] == -1) {
                        frameIndex = 0;
                        flag1 = true;
                        loopCount++;
                    }
                    frameTimer = frames[state][frameIndex][2];
                }
                // x is shifted 3 pixels left of world position less scroll; y works out to y + 8 -
                // frameHeight - scrY, so the cell's bottom edge lands 8 pixels below y on screen.
                ScreenUtil.drawSprite(FightGame.imgResource[animId], (x - FightGame.scrX) - 3, (y + 16) - frameHeight - FightGame.scrY - 8, frames[state][frameIndex][0], frames[state][frameIndex][1], frameWidth, frameHeight);
            }
        }
        catch(Exception exception)
        {   
			// Any exception in the step or the draw, for example from frames or an image not yet
			// set, is logged here instead of propagating, and the flag is returned as set so far.
			ScreenUtil.log("e=" + (ScreenUtil.counter));
			if(FightGame.imgResource[animId] == null) {
				ScreenUtil.log("Games.npcImage[" + (animId) + "]=null");
			}
		}
        return flag1 ? 1 : 0;
    }

    /**
     * Redraws the current frame at the same spot as animateFrame without advancing anything. The
     * height is cut by 16, so only the top frameHeight - 16 rows show; a 24-pixel cell shows 8.
     */
    public final void drawCurrent() {
        if(active) ScreenUtil.drawSprite(FightGame.imgResource[animId], (x - FightGame.scrX) - 3, (y + 16) - frameHeight - FightGame.scrY - 8, frames[state][frameIndex][0], frames[state][frameIndex][1], frameWidth, frameHeight - 16);
    }

    /**
     * Moving states just animate. Standing states first re-pick their state from the player's
     * relative tile, which can switch the standing sequence but keeps dx and dy at 0. States
     * outside 0 to 7 do nothing.
     */
    public final void updateAnimation(Player thunder_act, boolean flag) {
        if(active) switch(state) {
        case 0: // '\0'
        case 1: // '\001'
        case 2: // '\002'
        case 3: // '\003'
            animateFrame(thunder_act, flag);
            break;

        case 4: // '\004'
        case 5: // '\005'
        case 6: // '\006'
        case 7: // '\007'
            setState(chooseDirection(thunder_act) + 4);
            animateFrame(thunder_act, flag);
            break;
        }
    }

    /**
     * Swaps each moving state with its opposite velocity pair, and standing states are left alone.
     */
    public final void reverse() {
        switch(state) {
        case 0: // '\0'
            setState(1);
            break;

        case 1: // '\001'
            setState(0);
            break;

        case 2: // '\002'
            setState(3);
            break;

        case 3: // '\003'
            setState(2);
            break;
        }
    }

    /**
     * True when the player's tile is this sprite's tile or one of its six neighbours, for active
     * blocking sprites only. For column 4, row 3, the tiles checked are (4,2), (4,4), (3,2),
     * (3,3), (5,2), (5,3) and (4,3).
     */
    public final boolean collidesWithHero(Player thunder_act) {
        if(active && blocking) {
            int aj[][] = new int[7][2];
            aj[0][0] = tileCol;
            aj[0][1] = tileRow - 1;
            aj[1][0] = tileCol;
            aj[1][1] = tileRow + 1;
            aj[2][0] = tileCol - 1;
            aj[3][0] = tileCol - 1;
            aj[4][0] = tileCol + 1;
            aj[5][0] = tileCol + 1;
            // Even columns sit half a tile higher than odd ones, so their side neighbours are one
            // row up and level, while odd columns' side neighbours are level and one row down.
            if(tileCol % 2 == 0) {
                aj[2][1] = tileRow - 1;
                aj[3][1] = tileRow;
                aj[4][1] = tileRow - 1;
                aj[5][1] = tileRow;
            } else {
                aj[2][1] = tileRow;
                aj[3][1] = tileRow + 1;
                aj[4][1] = tileRow;
                aj[5][1] = tileRow + 1;
            }
            aj[6][0] = tileCol;
            aj[6][1] = tileRow;
            // Refreshes the player's tile before comparing.
            thunder_act.updateTile();
            for(int j = 0; j < aj.length; j++) if(aj[j][0] == thunder_act.tileX && thunder_act.tileY == aj[j][1]) return true;

        }
        return false;
    }

    /**
     * Projects the tile two steps ahead and refuses the move, by reversing and returning to
     * savedPos, when that tile is on the map's edge rows or columns or is blocked. For x = 32 and
     * dx = 4, 32 / 16 = 2 and (32 + 8) % 16 = 8, so column 3 is tested.
     */
    public final void moveStep() {
        int j = x / 16;
        if((x + 2 * dx) % 16 > 7) j++;
        // For column 3, y = 40 and dy = -2: (40 - 8 - 4) / 16 = 1 and (40 - 8) % 16 = 0, so row 1
        // is tested.
        int k = (y - (j % 2 * 8) + 2 * dy) / 16;
        if((y - (j % 2 * 8)) % 16 > 7) k++;
        // Column or row 0 counts as the map edge.
        if(j == 0 || k == 0) {
            reverse();
            // The position snaps back even if reverse leaves the state unchanged.
            restorePosition();
            return;
        }
        // Indices mapw and maph also count as edges.
        if(j == FightGame.mapw || k == FightGame.maph) {
            reverse();
            restorePosition();
            return;
        }
        // A moving sprite reverses when isBlocked is true for the looked-ahead tile. Standing
        // states only get the edge checks.
        switch(state) {
        case 0: // '\0'
            if(isBlocked(j, k)) {
                reverse();
                restorePosition();
                return;
            } else {
                break;
            }

        case 1: // '\001'
            if(isBlocked(j, k)) {
                reverse();
                restorePosition();
                return;
            } else {
                break;
            }

        case 2: // '\002'
            if(isBlocked(j, k)) {
                reverse();
                restorePosition();
                return;
            } else {
                break;
            }

        case 3: // '\003'
            if(isBlocked(j, k)) {
                reverse();
                restorePosition();
                return;
            } else {
                break;
            }
        }
    }
	
	/**
	 * Undoes the steps taken since the last aligned position.
	 */
	private final void restorePosition() {
		x = savedPos[0];
		y = savedPos[1];
	}

    public final boolean isBlocked(int i, int j) {
        // Reads layer 3 of FightGame.mapLay indexed column first, then row; any positive value
        // blocks.
        if(FightGame.mapLay[3][i][j] > 0) return true;
        return false;
    }
}
