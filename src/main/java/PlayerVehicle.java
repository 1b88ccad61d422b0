/**
 * Runs one player actor through its per-tick movement, input and animation logic. update reads
 * input and the tiles around the actor, then switches on a numeric state: 0 on solid ground, 1 and
 * 2 on a track, 3 standing on another actor, 10 in a tap combo, 16 in the air, 19 knocked back, 20
 * dead and 25 holding animation 172. After that it applies a per-state speed change. Track motion
 * passes through Collision: catchTrack attaches the actor to a crossed cell, followPath carries
 * trackSpeed into the next cell or detaches the actor, and updateHeading sets the slopeStep that
 * update adds to trackSpeed. Animation indices 0, 2, 3, 4 and 6 act as gears; canAdvance and
 * setSpeedAnimation move between them by speed, and animCategory and slopeAnimation convert
 * between gears and their slope variants. The static fields are shared by every instance; setup
 * sets them and resetTracking clears them. Several steps write to hero rather than to this actor.
 */
final class PlayerVehicle extends Actor {
    /**
     * setState saves these two only for type 196608. handleTapInput and state 25 later restore
     * them to return to the state held before the combo or the hold.
     */
    private int prevState;
    private int prevDirection;
    /**
     * update recomputes this each tick from ability bit 2 and track riding, giving 5120, 2560,
     * 1536 or 1024. boostSpeed can raise it until the next recompute.
     */
    private int speedLimit;
    private boolean pendingJump;
    private int idleTicks;
    /**
     * Bit 0 keeps inputMask bit 0x2000 or 0x1000 set while the diagonal key on the facing side is
     * held. update clears the bit once that key is released.
     */
    private static int toggleFlags;
    /**
     * Ability bits tested by hasFlag: 1 starts the 168 combo, 2 enables boosts and the higher
     * speed limits, 4 swaps launch animation 6 for 167, 8 enables the down-key hold, 16 turns the
     * 16416 press into the 145 combo, and 32 enables animation 172. setup stores 0x1A (bits 2, 8
     * and 16) in mode 0 and 0x21 (bits 1 and 32) otherwise.
     */
    private static int activeFlags;

    static int launchCell = -1; // Packed (track << 16 | cell) of the last launch cell, -1 = none
    /**
     * setEffect writes effectCode together with effectArg; clearEffect zeroes both, while
     * resetTracking zeroes only effectCode.
     */
    static int effectCode;
    static int effectArg;
    // The track the hero rides (-1 = none) and the cell index on it.
    int trackIndex = -1;
    int cellIndex;
    /**
     * setup sets this true in mode 0. It enables the launch and the ledge nudge and removes
     * several platform rules and the positive speedX cap.
     */
    static boolean altMode = false;
    private static int dwellCount; // Ticks spent in state 20
    static boolean facingForward = true; // True when facing bit 0 is clear
    /**
     * handleIdle stores the position at entry and restores it at its end when the move has pushed
     * the actor into a wall pair.
     */
    private int savedPosX;
    private int savedPosY;
    /**
     * Value of GameState.tick at the last 16416 press. handleTapInput compares it with the current
     * tick to open the combo windows, and zeroes it on reset or when the combo ends.
     */
    private static int lastTap;
    private static boolean tapPending;

    /**
     * True when any bit of mask is set in the static activeFlags, so it gives the same answer for
     * every instance.
     */
    private static boolean hasFlag(int mask) {
        return (activeFlags & mask) != 0;
    }

    /**
     * After this, catchTrack excludes no launch cell and every hasFlag test is false until the
     * next setup. effectArg keeps its value.
     */
    static void resetTracking() {
        launchCell = -1;
        effectCode = 0;
        activeFlags = 0;
    }

    /**
     * Must run before update, because it allocates bounds and params and registers the actor with
     * ScreenHelper. col and row are tile positions turned into fixed point with eight fraction
     * bits, so col 5 gives worldX 1280. A mode of 0 selects altMode, the 30-tick params[15] budget
     * and ability bits 0x1A; any other mode gives 60 and 0x21. activeFlags and altMode are static,
     * so the last setup call decides them for every instance.
     */
    final void setup(int type, int col, int row, boolean flipped, int mode) {
        bounds = new int[4];
        state = 0;
        direction = 0;
        // 0x00800000 makes drawInWorld skip drawing, so clearing it shows the actor.
        flags &= 0xDFFFFFFF;
        flags &= ~0x00800000;
        flags |= 0x02000000;
        // Bit 0 is the facing bit. Most code treats it being clear as facing forward, and update
        // copies it into facingForward.
        if (flipped) {
            flags |= 0x00000001;
        } else {
            flags &= 0xFFFFFFFE;
        }
        flags |= 0xC0000000;
        behaviorFlags |= 0x00100800;
        moveMask |= 0x00000004;
        moveMask &= 0xFFFFFFF7;
        // A shift by 8 moves the tile value into the fixed-point worldX; row 3 becomes worldY 768.
        worldX = col << 8;
        worldY = row << 8;
        zOrder = 20;
        this.type = type;
        params = new int[32];
        // params[31] is the hit count takeHit decrements; starting at 3, the third hit kills.
        params[14] = 3;
        params[13] = 0;
        params[31] = 3;
        if (mode == 0) {
            // boostSpeed treats params[15] at 0 or below as having no 6400 boost left.
            params[15] = 30;
        } else {
            params[15] = 60;
        }
        params[16] = 0;
        params[21] = 7680;
        // takeHit moves params[22] a quarter of the way toward 2000 on each hit: 5000 becomes
        // 4250, then 3688.
        params[22] = 5000;
        // scratchActor is created once and then reused by every later setup.
        if (scratchActor == null) {
            scratchActor = new Actor();
        }
        ScreenHelper.addActor(this);
        activate();
        if (mode == 0) {
            activeFlags = 0x1A;
            altMode = true;
        } else {
            altMode = false;
            activeFlags = 0x21;
        }
    }

    /**
     * States 1 and 2 are the track states. Many methods use this test to decide whether to change
     * trackSpeed or speedX.
     */
    public final boolean isRidingTrack() {
        if (state == 1 || state == 2) {
            return true;
        }
        return false;
    }

    /**
     * Moves the actor trackSpeed along its current track through Collision.moveOn. It refreshes
     * the slope animation only when the cell stays the same.
     */
    public final void moveAlongTrack() {
        // Packs both indices into one int so one compare tells whether moveOn changed either. The
        // packed values stay distinct while cellIndex is within 0..65535.
        int before = (trackIndex << 16) + cellIndex;
        Collision.moveOn(this, trackSpeed, 0);
        if (before == (trackIndex << 16) + cellIndex) {
            // Reached only when moveOn left the cell unchanged. The next line puts back the flags
            // slopeAnimation saved before setAnimation ran.
            setAnimation(slopeAnimation(getAnimIndex()), 14);
            flags = tempBounds[0];
        }
    }

    /**
     * Steps in order: facing, interactions, level end, timers, speed and position snapshot, input,
     * free movement, ledge nudge, freeze, toggle keys, death, state logic, speed limit, and the
     * per-state speed change. Later steps read params[0] as the speed at the start of the tick, so
     * the snapshot must come before any speed change.
     */
    final void update() {
        // Copied before any logic runs, so other code reads the facing the actor had at the start
        // of the tick.
        facingForward = (flags & 1) == 0;
        handleInteractions();
        // Scene end: the hero moves to the spawn cell (not when respawnX is -1) and stops. No
        // state logic runs.
        if (GameState.levelEnding) {
            if (GameState.respawnX != -1) {
                hero.worldX = GameState.respawnX << 8;
                hero.worldY = GameState.respawnY << 8;
            }
            hero.speedX = 0;
            hero.speedY = 0;
            playAnimation(144);
            return;
        }
        // Count-down timers stop at 0. params[17] is the hit cooldown, and params[30] keeps
        // isForwardKey true while above 0.
        if (params[17] > 0) {
            params[17]--;
        }
        if (params[25] > 0) {
            params[25]--;
        }
        if (params[30] > 0) {
            params[30]--;
        }
        // params[0] is read by the track acceleration rules as the speed at the start of the tick.
        // params[11] and params[12] let the freeze check at params[10] put the position back.
        params[0] = speedX;
        params[1] = speedY;
        params[11] = worldX;
        params[12] = worldY;
        // Input is polled here, so every isHeld call later in the tick sees the same key state.
        GameState.pollInput();
        if (GameState.freeMovement) {
            // Free movement with the direction keys
            if (GameState.isHeld(4112, true)) {
                // 3072 is one tile width, since tileCol = worldX / 3072, so each held key moves
                // the actor one tile per tick.
                worldX -= 3072;
            }
            if (GameState.isHeld(8256, true)) {
                worldX += 3072;
            }
            if (GameState.isHeld(1028, true)) {
                worldY -= 3072;
            }
            if (GameState.isHeld(2304, true)) {
                worldY += 3072;
            }
            // Bounds are refreshed for the new position. Forcing state 0 and returning skips the
            // death check and all state logic.
            computeBounds();
            state = 0;
            return;
        }
        // The probe sits two pixels (512) below worldY. Division truncates toward zero, so
        // positions just below 0 still map to tile 0.
        int tileCol = worldX / 3072;
        int tileRow = (worldY + 512) / 3072;
        boolean solidHere = Actor.isSolidTile(GameController.getTile(tileCol, tileRow));
        boolean solidLeft = Actor.isSolidTile(GameController.getTile(tileCol - 1, tileRow));
        boolean solidRight = Actor.isSolidTile(GameController.getTile(tileCol + 1, tileRow));
        boolean solidUpLeft = Actor.isSolidTile(GameController.getTile(tileCol - 1, tileRow - 1));
        boolean solidUpRight = Actor.isSolidTile(GameController.getTile(tileCol + 1, tileRow - 1));
        // Ledge nudge: in altMode on the ground, when the probe tile is open and at least one side
        // tile is open. If only the upper-right tile is solid, worldX moves by bounds[0]; if only
        // the upper-left is, it moves by bounds[2]. After any move that counts, worldY drops by
        // bounds[3].
        if (altMode && state == 0 && !solidHere && (!solidLeft || !solidRight)) {
            boolean adjusted = false;
            if (solidUpRight && !solidUpLeft) {
                worldX += bounds[0];
                adjusted = true;
            } else if (!solidUpRight && solidUpLeft) {
                worldX += bounds[2];
                adjusted = true;
            } else if ((flags & 1) == 0 && !solidUpRight) {
                worldX += bounds[2];
                adjusted = !solidRight;
            } else if ((flags & 1) != 0 && !solidUpLeft) {
                worldX += bounds[0];
                adjusted = !solidLeft;
            }
            if (adjusted) {
                worldY += bounds[3];
            }
        }
        // Freeze: the snapshot taken above puts back worldX and worldY, which also undoes the
        // ledge nudge, and the tick stops here.
        if (params[10] == 1) {
            worldX = params[11];
            worldY = params[12];
            return;
        }
        zOrder = 20;
        // The 0x2000 bit set here is not cleared on release; only bit 0 and 0x1000 are.
        if ((toggleFlags & 1) != 0) {
            if ((GameState.isHeld(8, true) && (flags & 1) == 0)
                || (GameState.isHeld(2, true) && (flags & 1) != 0)) {
                if ((flags & 1) == 0) {
                    GameState.inputMask |= 0x2000;
                } else {
                    GameState.inputMask |= 0x1000;
                }
            } else {
                toggleFlags &= ~1;
                GameState.inputMask &= ~0x1000;
            }
        }
        // Each tick in state 20 increments the static dwellCount. Once the death animation has
        // ended and at least 10 ticks have passed, it sets gameOver, queues target 99 and plays
        // sound 31. It resets dwellCount so the count restarts for the next death.
        if (state == 20) // dead state
        {
            // Clears the 0x02000000 bit that setup set.
            flags &= 0xFDFFFFFF;
            params[25] = 0;
            params[24] = 0;
            dwellCount++;
            if (isAtEnd() && dwellCount >= 10) {
                GameState.gameOver = true;
                dwellCount = 0;
                ScreenHelper.setPendingTarget(99);
                GameState.playSound(31);
            }
            return;
        }
        // Runs after the dead-state branch, so an actor already in state 20 is not killed a second
        // time.
        if (checkDeath()) {
            return;
        }
        switch (state) {
        case 0:
            handleIdle();
            break;
        case 1:
        case 2:
            handleRun();
            break;
        case 3:
            {
                // State 3 needs a riding actor that still touches this one; otherwise the actor
                // falls into state 16.
                if (riding == null || !Collision.touches(riding, this, false)) {
                    riding = null;
                    setState(16, 0);
                    break;
                }
                // Outside altMode, animation 172 ends the ride: the hero is lined up with the
                // rider's x and goes to state 0.
                if (!altMode && getAnimIndex() == 172) {
                    setAnimation(0, 0);
                    hero.worldX = riding.worldX;
                    setState(0, 0);
                    break;
                }
                // On the first tick on a moving type 44 after state 0 or 16, vertical speed is
                // zeroed and x is centred. Setting prevState to 3 stops this from repeating until
                // setState saves a different state.
                if (!isStaticPlatform(riding)
                    && !altMode && riding.type == 44
                    && (prevState == 0 || prevState == 16)) {
                    hero.speedY = 0;
                    hero.worldX = riding.worldX;
                    setAnimation(0, 0);
                    prevState = 3;
                }
                // When the 0x10 ground bit is set on a moving type 44, a hero beyond the rider's
                // right or left edge offset is shifted by that offset.
                if (!isStaticPlatform(riding) && !altMode
                    && riding.type == 44 && (groundScan[2][0] & 0x10) != 0
                    && (riding.params[3] != 1
                    || riding.params[6] >= 0)) {
                    if (hero.worldX > riding.worldX + riding.bounds[2]) {
                        hero.worldX += riding.bounds[2];
                    } else if (hero.worldX < riding.worldX + riding.bounds[0]) {
                        hero.worldX += riding.bounds[0];
                    }
                }
                // handleIdle runs the normal ground input, and nudge then applies the hero's speed
                // on top of the platform.
                handleIdle();
                nudge(hero.speedX, hero.speedY);
                int anim = getAnimIndex();
                // Outside altMode, combo animations 168 to 170 on a moving platform release the
                // hero to state 0 at the rider's x.
                if (!isStaticPlatform(riding) && !altMode
                    && (anim == 168 || anim == 169 || anim == 170)) {
                    hero.worldX = riding.worldX;
                    setState(0, 0);
                } else if (anim == 167) {
                    setAnimation(9, 46);
                }
            }
            break;
        case 10:
            handleTapInput(false);
            break;
        case 16:
            handleAir();
            break;
        // State 19 is the knock-back fall. It uses the air logic and, once landed, snaps to the
        // grid and returns to state 0.
        case 19:
            {
                handleAir();
                if (speedY == 0 && (groundScan[2][0] & 0x10) != 0) {
                    worldY += bounds[3];
                    {
                        // Snap onto the 12-pixel grid
                        int t = worldY + bounds[3] + 256 >> 8;
                        t /= 12;
                        t <<= 8;
                        t *= 12;
                        // Worked example: if worldY + bounds[3] + 256 is 7000, t goes 27, 2, 512,
                        // 6144, and the bottom edge worldY + bounds[3] ends at 5888, one pixel
                        // above the row boundary. worldY was already moved by bounds[3] above.
                        worldY = t - 256 - bounds[3];
                    }
                    setState(0, 0);
                    setAnimation(0, 0);
                    // params[18] is set by takeHit when the hit count runs out, so the actor dies
                    // on the tick it lands.
                    if (checkOutOfHits()) {
                        break;
                    }
                }
                // Three pixels of gravity per tick. It still runs on the landing tick unless
                // checkOutOfHits ended the case.
                speedY += 768;
            }
            break;
        case 25:
            // prevState and prevDirection hold what setState saved when state 25 was entered, so
            // the hero returns to the state held before the 172 hold.
            if (getAnimIndex() == 172 && isAtEnd()) {
                setAnimation(0, 0);
                hero.setState(prevState, prevDirection);
                if (hero.riding != null
                    && (hero.riding.type == 65537
                    || hero.riding.type == 65548)) {
                    Actor.chasing = true;
                }
            }
            break;
        default:
            break;
        }
        // Worked values: ability bit 2 on a track gives 2560 and off a track 5120; without it the
        // limits are 1536 and 1024.
        if (hasFlag(2)) {
            if (isRidingTrack()) {
                speedLimit = 2560;
            } else {
                speedLimit = 5120;
            }
        } else if (isRidingTrack()) {
            speedLimit = 1536;
        } else {
            speedLimit = 1024;
        }
        // Second pass over the state, applying gravity and speed changes after the state handlers
        // above may have changed the state.
        switch (state) {
        case 16:
            // Gravity unless direction bit 0x100 is set: 1024 with bit 1, 1536 with bit 2, and 256
            // otherwise. With bit 0x10, air control is skipped entirely.
            if ((direction & 0x100) == 0) {
                if ((direction & 1) != 0) {
                    speedY += 1024;
                } else if ((direction & 2) != 0) {
                    speedY += 1536;
                } else if ((direction & 0x10) != 0) {
                    speedY += 256;
                    return;
                } else {
                    speedY += 256;
                }
            }
            // Both 0x40 and 0x80 set gives no horizontal control. For example, 192 is set when the
            // actor leaves a track slowly.
            if ((direction & 0xC0) == 192) {
                return;
            }
            {
                int maxSpeed;
                boolean pressRight;
                boolean pressLeft;
                maxSpeed = 1536;
                int catNow = animCategory(getAnimIndex());
                if (catNow == 4) {
                    // Category 4 lifts the cap by using a value far above any speed this class
                    // sets.
                    maxSpeed = 2139062143;
                }
                pressRight = (flags & 1) == 0
                    && GameState.isHeld(8256, true);
                pressLeft = (flags & 1) != 0
                    && GameState.isHeld(4112, true);
                // Bit 0x40 blocks control while rising or still, and 0x80 blocks it while falling
                // or still.
                if (((direction & 0x40) != 0 && speedY <= 0)
                    || ((direction & 0x80) != 0 && speedY >= 0)) {
                    return;
                }
                // Pressing toward the facing adds 768, or 128 while rising with bit 0x4000, capped
                // at 1536.
                if (pressRight || pressLeft) {
                    int boost = 768;
                    if ((direction & 0x4000) != 0
                        && speedY < 0) {
                        boost = 128;
                    }
                    applyVelocity(boost, true, false, 1536);
                } else if (isBackKey(true)) {
                    applyVelocity(768, false, false, maxSpeed);
                } else if ((direction & 0x204) == 0) {
                    applyVelocity(128, false, true, maxSpeed);
                }
                return;
            }
        case 0:
        case 3:
            {
                // canAdvance first moves the gear animation to match the speed. Speed changes only
                // when it reports the actor can move; rejected animations such as 67 leave speedX
                // untouched.
                if (canAdvance(Math.abs(speedX))) {
                    if (isForwardKey(true)) {
                        applyVelocity(192, true, true, speedLimit);
                    } else if (isBackKey(true)) {
                        // Back key: gear 6 keeps a 192 step capped at 4096, gear 2 drops to idle,
                        // and any other gear brakes.
                        if (getAnimIndex() == 6) {
                            applyVelocity(192, false, true, 4096);
                        } else if (getAnimIndex() == 2) {
                            setAnimation(0, 0);
                        } else if (getAnimIndex() != 2) {
                            brake();
                        }
                    } else {
                        // The step is 128 above 5120, then 192 for gear 6, 336 for gears 2 and 3,
                        // and 192 otherwise. For example, speedX 6000 gives 128, and gear 3 at
                        // 3000 gives 336.
                        applyVelocity(
                            speedX > 5120
                                ? 128
                                : (getAnimIndex() == 6
                                ? 192
                                : (getAnimIndex() == 2
                                || getAnimIndex() == 3
                                ? 336
                                : 192)),
                            false, true, speedLimit);
                    }
                    // Only positive speedX is capped, and only outside altMode.
                    if (!altMode && speedX > speedLimit) {
                        speedX = speedLimit;
                    }
                }
                return;
            }
        case 1:
        case 2:
            {
                // On 0x2000 tracks trackSpeed is fixed at 5120 and no key rule applies; handleRun
                // also gives these tracks animation 6.
                if ((Collision.trackFlags(trackIndex) & 0x2000) != 0) {
                    trackSpeed = 5120;
                    return;
                }
                if (canAdvance(trackSpeed)) {
                    boolean upsideDown = (Collision.cellFlags(trackIndex, cellIndex) & 0x8000) != 0;
                    boolean facingRight = (flags & 1) == 0;
                    // Taken from the tick-start snapshot in params[0], not from speedX after this
                    // tick's changes.
                    boolean wasPositive = params[0] > 0;
                    boolean accelKey = isForwardKey(true);
                    boolean brakeKey = isBackKey(true);
                    if (accelKey) {
                        // A held forward key accelerates when standing still, or when the speed
                        // sign at the start of the tick matches the facing (positive with the
                        // facing bit clear). 0x8000 cells invert the result.
                        accelKey = params[0] == 0 ? true : (!facingRight ? !wasPositive : wasPositive);
                        if (upsideDown) {
                            accelKey = !accelKey;
                        }
                        brakeKey = !accelKey;
                    } else if (brakeKey && direction != 2) {
                        accelKey = params[0] == 0 ? false : (!facingRight ? wasPositive : !wasPositive);
                        if (upsideDown) {
                            accelKey = !accelKey;
                        }
                        brakeKey = !accelKey;
                    }
                    // Outside altMode, 0x200 cells force animation 66 and set effect 293232 with
                    // argument 10 on every tick spent there.
                    if (!altMode && (Collision.cellFlags(trackIndex, cellIndex) & 0x00000200) != 0) {
                        setAnimation(66, 0);
                        setEffect(293232, 10);
                    }
                    if ((accelKey || brakeKey) && !upsideDown) {
                        Collision.selectCell(trackIndex, cellIndex);
                        if (cellStartX != cellEndX) {
                            boolean cellRunsLeft = cellStartX > cellEndX;
                            Collision.selectCell(trackIndex, 0);
                            // This reduces to: this cell has cellStartX > cellEndX, or cell 0 of
                            // the same track does. Only when neither holds do the two keys keep
                            // their meaning; otherwise accelerate and brake swap.
                            if (cellRunsLeft != (cellStartX > cellEndX)
                                || cellStartX > cellEndX) {
                                boolean temp = accelKey;
                                accelKey = brakeKey;
                                brakeKey = temp;
                            }
                        }
                    }
                    // Acceleration per tick: 512 on 0x800 cells, 332 on 0x200 cells, and 384
                    // elsewhere.
                    if (accelKey) {
                        if ((Collision.cellFlags(trackIndex, cellIndex) & 0x00000800) == 0) {
                            if ((Collision.cellFlags(trackIndex, cellIndex) & 0x00000200) != 0) {
                                trackSpeed += 332;
                            } else {
                                trackSpeed += 384;
                            }
                        } else {
                            trackSpeed += 512;
                        }
                    } else if (isRidingTrack() && (Collision.cellFlags(trackIndex, cellIndex) & 0x00000200) == 0) {
                        if (brakeKey) {
                            if (getAnimIndex() == 6) {
                                trackSpeed -= 896;
                            } else if (!isOnSteepCell()) {
                                brake();
                            }
                        } else if (trackSpeed > 5120) {
                            trackSpeed -= 128;
                        } else if (direction == 2) {
                            if (!isOnSteepCell()) {
                                trackSpeed -= 256;
                            }
                        } else if (!isOnSteepCell()) {
                            if (getAnimIndex() == 2 || getAnimIndex() == 3) {
                                trackSpeed -= 336;
                            } else {
                                trackSpeed -= 512;
                            }
                        }
                    }
                    // Keeps trackSpeed within 0..speedLimit, because the steps above can
                    // overshoot: 3000 under a limit of 2560 becomes 2560.
                    if (trackSpeed < 0) {
                        trackSpeed = 0;
                    }
                    if (trackSpeed > speedLimit) {
                        trackSpeed = speedLimit;
                    }
                }
                if (isRidingTrack()) {
                    if (getAnimIndex() != 0 && getAnimIndex() != 10 && getAnimIndex() != 11
                        && (trackSpeed != 0
                        || (Collision.cellFlags(trackIndex, cellIndex) & 0x00000200) != 0)) {
                        // slopeStep comes from updateHeading. When not rising with a
                        // positive step, it counts six times: 128 adds 768.
                        int slopeDelta = slopeStep;
                        if (speedY >= 0 && slopeDelta > 0 && direction != 2) {
                            slopeDelta *= 6;
                        }
                        trackSpeed += slopeDelta;
                    }
                    // Clamped again, because slopeDelta can push the speed out of range.
                    if (trackSpeed < 0) {
                        trackSpeed = 0;
                    }
                    if (trackSpeed > speedLimit) {
                        trackSpeed = speedLimit;
                    }
                    if (trackSpeed < 1536
                        && (Collision.cellFlags(trackIndex, cellIndex) & 0x8000) != 0
                        && speedY <= 0) {
                        Collision.selectCell(trackIndex, cellIndex);
                        // Leaves the track when slow on a 0x8000 cell where four times the
                        // cellStartX..cellEndX span exceeds the cellStartY..cellEndY span.
                        if (Math.abs(cellStartX - cellEndX) << 2 > Math.abs(cellStartY - cellEndY)) {
                            Collision.exitVelocity(2560, trackIndex, cellIndex);
                            // Three quarters of the exit speed, unless that falls below 768 in
                            // size. An exit x of 800 gives 600, which is too small, so 800 is
                            // kept.
                            speedX = tempBounds[0] * 3 / 4;
                            if (Math.abs(speedX) < 768) {
                                speedX = tempBounds[0];
                            }
                            speedY = tempBounds[1];
                            // Direction 192 sets both 0x40 and 0x80, so the air code gives no
                            // horizontal control. Since bits 1, 2 and 0x10 are clear, gravity is
                            // 256 per tick.
                            setState(16, 192);
                            params[4] = 0;
                            // Moves worldX to the middle of the bounds and worldY down by
                            // bounds[3] before the actor leaves the track.
                            worldX += (bounds[0] + bounds[2]) / 2;
                            worldY += bounds[3];
                            setAnimation(9, 14);
                            // trackIndex -1 marks the actor as off any track; isOnSteepCell and
                            // slopeAnimation test for it.
                            trackIndex = -1;
                            return;
                        }
                    }
                    // Stopped on the track: direction 2 is cleared, and on a steep cell the actor
                    // restarts or turns instead of resting.
                    if (trackSpeed == 0) {
                        if (direction == 2) {
                            trackForward = !trackForward;
                            setAnimation(0, 0);
                        }
                        direction = 0;
                        boolean animFlag = true;
                        if (isOnSteepCell()) {
                            // A negative slopeStep with the back key held turns around; otherwise
                            // the actor restarts at 1536 with trackForward toggled and direction 2.
                            if (slopeStep < 0) {
                                if (isBackKey(true)) {
                                    flipDirection();
                                    return;
                                }
                                trackForward = !trackForward;
                                updateHeading();
                                trackSpeed = 1536;
                                direction = 2;
                            } else {
                                updateHeading();
                                trackSpeed = 1024;
                            }
                            animFlag = false;
                        } else if (getAnimIndex() != 11 && getAnimIndex() != 10
                            && getAnimIndex() != 0 ) {
                            if (getAnimIndex() != 6 && getAnimIndex() != 7) {
                                setAnimation(0, 256);
                            }
                        }
                        if (animFlag) {
                            {
                                // catchCell re-attaches the actor to its cell at zero speed, and
                                // its result becomes the new trackForward.
                                trackForward = Collision.catchCell(this, trackIndex, cellIndex, 0, 0, (flags & 1) == 0);
                            }
                        }
                    }
                }
                return;
            }
        // State 7 holds still; checkGroundSupport also reports it as supported without a scan.
        case 7:
            speedY = 0;
            speedX = 0;
            break;
        default:
            break;
        }
    }

    public final void setState(int state, int dir) {
        // Only type 196608 saves the previous state and direction and touches the animation bits
        // and track marker. Entering state 0 releases launchCell, so a relaunch may reuse that
        // cell.
        if (type == 196608) {
            prevState = this.state;
            prevDirection = this.direction;
        }
        this.state = state;
        this.direction = dir;
        if (type == 196608) {
            // Reads the hero's state. Off a track with the sign bit clear, it sets moveMask 0x70
            // and trackIndex -1, except in state 25; on a track it clears exactly those bits.
            if (!hero.isRidingTrack() && (this.state & 0x80000000) == 0) {
                if (this.state != 25) {
                    moveMask |= 0x70;
                    trackIndex = -1;
                }
            } else {
                moveMask &= 0xFFFFFF8F;
                // prevState holds the state just left, so leaving the combo state 10 resets the
                // animation to 0.
                if (prevState == 10) {
                    setAnimation(0, 0);
                }
            }
            if (this.state == 0) {
                launchCell = -1;
            }
        }
    }

    /**
     * Can change the animation several times in one call: the loop repeats while an animation
     * change has not yet decided the move. Example at speed 5000 from gear 2: 2 becomes 3, the
     * loop repeats, 3 becomes 4, the loop repeats, and gear 4 returns true. Animations 67, 79, 92,
     * 105, 118 and 131 return false, and any other unmatched animation ends after one pass with
     * false.
     */
    private boolean canAdvance(int speed) {
        boolean moved;
        int startAnim;
        do {
            moved = false;
            {
                int animCode = startAnim = getAnimIndex();
                boolean canGo = isForwardKey(true);
                // On a track, slope variants fold to their gear so the same thresholds apply.
                if (isRidingTrack()) {
                    animCode = animCategory(getAnimIndex());
                }
                switch (animCode) {
                case 0:
                case 10:
                case 11:
                    if (speed != 0) {
                        setAnimation(2, 14);
                        moved = true;
                    }
                    break;
                case 2:
                    if (speed >= 2048) {
                        setAnimation(3, 14);
                    } else {
                        moved = true;
                    }
                    break;
                case 3:
                    if (speed >= 4352) {
                        setAnimation(4, 14);
                    } else if (speed >= 2048 || canGo) {
                        moved = true;
                    } else {
                        setAnimation(2, 14);
                    }
                    break;
                case 4:
                    // Gear 4 drops to 3 below 4352 unless the forward key is held.
                    if (speed >= 4352 || canGo) {
                        moved = true;
                    } else {
                        setAnimation(3, 14);
                    }
                    break;
                case 6:
                    if (speed >= 512 || canGo) {
                        moved = true;
                    } else {
                        setAnimation(2, 14);
                    }
                    break;
                case 67:
                case 79:
                case 92:
                case 105:
                case 118:
                case 131:
                    return false;
                }
            }
        } while (!moved && startAnim != getAnimIndex());
        return moved;
    }

    /**
     * Cells flagged 0x8000 always count as steep. Rail tracks (low nibble 1) whose cell lacks
     * 0x1000 use the slope animation when 0x400 is clear, or the half-cell position test when it
     * is set. Other tracks compare slopeAngle with 50. The slopeAnimation call also overwrites
     * tempBounds[0] with flags.
     */
    private boolean isOnSteepCell() {
        if (trackIndex < 0) {
            return false;
        }
        {
            int flagsHere;
            if (((flagsHere = Collision.cellFlags(trackIndex, cellIndex))
                & 0x8000) != 0) {
                return true;
            }
            Collision.selectCell(trackIndex, cellIndex);
            {
                int dx = Math.abs(cellStartX - cellEndX) >> 8;
                int dy = Math.abs(cellStartY - cellEndY) >> 8;
                if ((Collision.trackFlags(trackIndex) & 0xF) == 1
                    && (Collision.cellFlags(trackIndex, cellIndex) & 0x1000) == 0) {
                    if ((flagsHere & 0x400) == 0) {
                        // Steep when gear 2 maps to a slope variant instead of staying level.
                        if (slopeAnimation(2) != 2) {
                            return true;
                        }
                        return false;
                    }
                    // The half of the cell past the midpoint of cellStartX and cellEndX, on the
                    // side set by which end is higher, counts as not steep.
                    if ((cellStartY > cellEndY
                        && worldX > (cellStartX + cellEndX) / 2)
                        || (cellStartY < cellEndY
                        && worldX < (cellStartX + cellEndX) / 2)) {
                        return false;
                    }
                    // Steep enough when the cellStartY..cellEndY span is at least half the
                    // cellStartX..cellEndX span: dx 10 needs dy 5.
                    if (dy >= dx / 2) {
                        return true;
                    }
                    return false;
                } else {
                    if (GameState.slopeAngle(GameState.slopeRatio(dx, dy)) >= 50) {
                        return true;
                    }
                    return false;
                }
            }
        }
    }

    private void brake() {
        // The result of Collision.speedOf is not kept. Setting gear 2 makes the next canAdvance
        // climb again from the lowest moving gear.
        Collision.speedOf(this);
        setAnimation(2, 0);
    }

    public final boolean isBackKey(boolean held) {
        if (isRidingTrack()) {
            // On a track the forward and backward keys swap with trackForward.
            if ((!trackForward && GameState.isHeld(8256, true))
                || (trackForward && GameState.isHeld(4112, true))) {
                return true;
            }
            return false;
        }
        return super.isBackKey(held);
    }

    public final boolean isForwardKey(boolean held) {
        if (params[30] > 0) {
            return true;
        }
        if (isRidingTrack()) {
            // params[30] above 0 reports the forward key as held, so the track code keeps
            // accelerating even with no key down.
            if ((trackForward && GameState.isHeld(8256, true))
                || (!trackForward && GameState.isHeld(4112, true))) {
                return true;
            }
            return false;
        }
        return super.isForwardKey(held);
    }

    public final void updateHeading() {
        // The step limit is 256, 128 in state 2, and 2560 on 0x4000 cells. Level cells (cellStartY
        // equals cellEndY) leave slopeStep unchanged.
        int maxStep = 256;
        if (state == 2) {
            maxStep = 128;
        }
        if ((Collision.cellFlags(trackIndex, cellIndex) & 0x00004000) != 0) {
            maxStep = 2560;
        }
        Collision.selectCell(trackIndex, cellIndex);
        if (cellStartY == cellEndY) {
            return;
        }
        if (cellStartX == cellEndX) {
            // `^` binds looser than `<`, so this is (cellStartY < cellEndY) XOR trackForward. In
            // the other direction slopeStep keeps its old value.
            if (cellStartY < cellEndY ^ trackForward) {
                slopeStep = -maxStep;
            }
            return;
        }
        {
            int dx = Math.abs(cellStartX - cellEndX);
            int dy = Math.abs(cellStartY - cellEndY);
            // Scales maxStep by rise over approximate length, both in pixels: with dy of 10 pixels
            // and a length of 14, 256 becomes 182.
            int step = maxStep * (dy >> 8)
                / (CollisionUtil.approxDistance(dx, dy) >> 8);
            // Kinds 1 and 3 take a negative step when cellStartX < cellEndX differs from
            // trackForward; kinds 2 and 4 use the opposite comparison.
            switch (Collision.cellKind(trackIndex, cellIndex)) {
            case 1:
            case 3:
                // Same precedence: (cellStartX < cellEndX) XOR trackForward picks the sign.
                if (cellStartX < cellEndX ^ trackForward) {
                    slopeStep = -step;
                } else {
                    slopeStep = step;
                }
                break;
            case 2:
            case 4:
                if (cellStartX > cellEndX ^ trackForward) {
                    slopeStep = -step;
                } else {
                    slopeStep = step;
                }
                break;
            default:
                // Kinds other than 1 to 4 keep a positive step whatever trackForward is.
                slopeStep = step;
                break;
            }
        }
    }

    /**
     * Folds each slope variant back to its base gear (2, 3, 4 or 6). Numbers outside the ranges
     * come back unchanged, including 21, 30, 39 and the gaps 67, 79, 92, 105, 118 and 131 that
     * canAdvance and slopeAnimation test directly.
     */
    public static int animCategory(int anim) {
        if (anim >= 13 && anim <= 20) {
            return 2;
        }
        if (anim >= 22 && anim <= 29) {
            return 3;
        }
        if (anim >= 31 && anim <= 38) {
            return 4;
        }
        if (anim >= 40 && anim <= 47) {
            return 6;
        }
        // The ranges from 68 to 143 all fold to gear 4, and each range skips one of the values
        // canAdvance rejects. For example, 79 lies between 68..78 and 80..91, so it comes back as
        // 79.
        if (anim >= 68 && anim <= 78) {
            return 4;
        }
        if (anim >= 80 && anim <= 91) {
            return 4;
        }
        if (anim >= 119 && anim <= 130) {
            return 4;
        }
        if (anim >= 93 && anim <= 104) {
            return 4;
        }
        if (anim >= 106 && anim <= 117) {
            return 4;
        }
        if (anim >= 132 && anim <= 143) {
            return 4;
        }
        return anim;
    }

    /**
     * Runs for state 0, for states 1 and 2 through handleRun, and for state 3. In order it handles
     * the jump or boost press, a launch, a combo start, the down key and animation changes, and
     * finally undoes the move against walls. Any early return also skips that wall check.
     */
    private void handleIdle() {
        int animIdx;
        boolean downHeld;
        boolean onBoostTile;
        boolean canJump;
        savedPosX = worldX;
        savedPosY = worldY;
        downHeld = GameState.isHeld(2304, true);
        // A negative animation index is reset to idle before anything reads it.
        if (getAnimIndex() < 0) {
            setAnimation(0, 0);
        }
        if (riding != null && !Collision.touches(riding, this, false)) {
            riding = null;
        }
        animIdx = getAnimIndex();
        onBoostTile = false;
        canJump = true;
        // On a track the gear is folded, track flag bit 1 marks a boost track, and outside altMode
        // jumping is blocked.
        if (isRidingTrack()) {
            animIdx = animCategory(getAnimIndex());
            onBoostTile = (Collision.trackFlags(trackIndex) & 1) != 0;
            if (!altMode) {
                canJump = false;
            }
        }
        if (riding != null && !altMode && riding.type == 65548) {
            canJump = false;
        }
        // With ability bit 16, a 16416 press starts the 145 combo in state 10; otherwise
        // boostSpeed(6400) runs, which does nothing without bit 2. Mode 0 has 0x1A, which contains
        // 16, so it takes the combo path; other modes have 0x21, which has neither 16 nor 2.
        if (!onBoostTile && canJump
            && GameState.isHeld(16416, false)
            && state != 19) {
            if (hasFlag(16)) {
                handleTapInput(true);
                setState(10, 1);
                setAnimation(145, 0);
            } else {
                boostSpeed(6400);
            }
        }
        // A boost track holds the speed at 5120 and sets effect 293232 with argument 10 on every
        // tick.
        if (onBoostTile) {
            Collision.setSpeed(this, 5120, true);
            setEffect(293232, 10);
        }
        // A launch needs altMode and a 1038 key, and a boost track blocks it.
        if ((!isRidingTrack() || !onBoostTile)
            && altMode && GameState.isHeld(1038, true)) {
            boolean launched;
            {
                launched = false;
                switch (animIdx) {
                case 0:
                case 2:
                case 3:
                case 4:
                case 6:
                case 10:
                case 11:
                    {
                        boolean onTrack;
                        boolean upKey;
                        boolean upLeftKey;
                        boolean upRightKey;
                        onTrack = isRidingTrack();
                        upKey = GameState.isHeld(1028, false);
                        upLeftKey = GameState.isHeld(2, false);
                        upRightKey = GameState.isHeld(8, false);
                        if (upKey || upLeftKey || upRightKey) {
                            if (onTrack) {
                                // Remembers the launch cell. catchTrack then skips that
                                // cell and every 0x200 cell on the same track. On rail tracks it
                                // accepts only cells whose low four bits match railGroup.
                                Actor.railGroup = Collision.cellFlags(trackIndex, cellIndex) & 0xF;
                                launchCell = (trackIndex << 16 | cellIndex);
                            }
                            // A track launch except on 0x2000 cells leaves along the cell at exit
                            // speed 4096. Direction 1537 sets bits 0x400, 0x200 and 1, so gravity
                            // is 1024 and the held key lifts the actor. Direction 1732 sets 0x400,
                            // 0x200, 0xC0 and 4, so gravity is 256 with no horizontal control.
                            if (onTrack
                                && (Collision.cellFlags(trackIndex, cellIndex) & 0x2000) == 0) {
                                params[4] = animIdx;
                                Collision.exitVelocity(4096, trackIndex, cellIndex);
                                speedX = tempBounds[0];
                                speedY = tempBounds[1];
                                if (hasFlag(4)) {
                                    setAnimation(167, 0);
                                    setState(16, 1537);
                                } else {
                                    setAnimation(6, 262);
                                    setState(16, 1732);
                                }
                                // Stores which key launched the actor, 1028, 2 or 8; handleAir
                                // keeps lifting while that same mask is held.
                                params[5] = upKey
                                    ? 1028 : (upLeftKey ? 2 : 8);
                                launched = true;
                                break;
                            }
                            // A standing launch turns to face the diagonal that was pressed and
                            // sets speedY to -4096. A diagonal also adds speedX of 1280, which is
                            // negative for key 2.
                            if (animIdx == 0 || animIdx == 10
                                || animIdx == 11) {
                                {
                                    boolean facingRight = (flags & 1) == 0;
                                    params[5] = upKey
                                        ? 1028 : (upLeftKey ? 2 : 8);
                                    if ((facingRight && upLeftKey) || (!facingRight && upRightKey)) {
                                        flipDirection();
                                    }
                                }
                                setState(16, 1537);
                                speedY = -4096;
                                if (upKey) {
                                    if (hasFlag(4)) {
                                        setAnimation(167, 14);
                                    } else {
                                        setAnimation(6, 4);
                                    }
                                } else {
                                    if (hasFlag(4)) {
                                        setAnimation(167, 4);
                                    } else {
                                        setAnimation(6, 4);
                                    }
                                    speedX = 1280;
                                    if (upLeftKey) {
                                        speedX = -1280;
                                    }
                                }
                                launched = true;
                                break;
                            }
                            // A moving launch off a track, or from a 0x2000 cell, goes straight up
                            // at -4096, and params[4] stores the gear it left from.
                            setState(16, 1537);
                            params[4] = animIdx;
                            speedY = -4096;
                            params[5] = upKey
                                ? 1028 : (upLeftKey ? 2 : 8);
                            if (animIdx == 4 || animIdx == 6) {
                                speedY = -4096;
                            }
                            if (hasFlag(4)) {
                                setAnimation(167, 14);
                            } else {
                                setAnimation(6, 14);
                            }
                            launched = true;
                            break;
                        }
                        break;
                    }
                }
            }
            if (launched) {
                return;
            }
        }
        // 0x4000 tracks drop the actor into the air; catchTrack skips these tracks entirely.
        if (isRidingTrack()
            && (Collision.trackFlags(trackIndex) & 0x4000) != 0) {
            setState(16, 0);
            setAnimation(9, 14);
            return;
        }
        if (canJump) {
            // hasFlag(1) is checked first, so (activeFlags & 1) == 0 is false whenever the isHeld
            // call runs, and it always receives false.
            if (hasFlag(1) && GameState.isHeld(16416, (activeFlags & 1) == 0)
                && (animIdx == 0 || animIdx == 2)) {
                handleTapInput(true);
                setState(10, 1);
                setAnimation(168, 0);
            }
        }
        {
            int animCur;
            // The down key in gears 0, 2 or 4 stores 2304 in params[8] for case 7 to wait on. With
            // bit 8, gears 2 and 4 switch to gear 6 when moving, and gear 0 sets params[9] for a
            // 4096 boost on release. With bit 32 the hero enters the 172 hold in state 25.
            if (((animCur = getAnimIndex()) == 0
                || animCur == 2 || animCur == 4)) {
                if (downHeld) {
                    params[8] = 2304;
                    if (isBackKey(true)) {
                        if (animCur == 0) {
                            flipDirection();
                        }
                    }
                    if (hasFlag(8)) {
                        if (animCur == 2 || animCur == 4) {
                            if (Collision.speedOf(this) != 0) {
                                setAnimation(6, 14);
                            }
                        }
                        if (animCur == 0) {
                            params[9] = 1;
                        }
                        return;
                    }
                    if (hasFlag(32)) {
                        if (downHeld) {
                            hero.setAnimation(172, 128);
                            hero.setState(25, 0);
                            return;
                        }
                    }
                }
            }
            // Animation transitions use the current index, which the down-key code above may have
            // just changed.
            switch (animCur) {
            case 9:
                setAnimation(0, 0);
                // fall through
            case 0:
                if (isForwardKey(true)) {
                    setAnimation(2, 0);
                    // A start on a track sets trackSpeed directly to 1024; on the ground,
                    // applyVelocity adds up to speedLimit.
                    if (isRidingTrack()) {
                        trackSpeed = 1024;
                    } else {
                        applyVelocity(1024, true, true, speedLimit);
                    }
                }
                if (isBackKey(true)) {
                    flipDirection();
                }
                break;
            case 2:
                {
                    boolean stay;
                    // Gear 2 returns to idle when the back key is held off a 0x200 cell. Otherwise
                    // it returns to idle when stopped on a track without direction 2, or with
                    // speedX 0 and no forward key off a track.
                    if (!(stay = (isBackKey(true)
                        && (!isRidingTrack()
                        || (Collision.cellFlags(trackIndex, cellIndex) & 0x00000200) == 0)))) {
                        if (isRidingTrack()) {
                            stay = direction != 2
                                && trackSpeed == 0;
                        } else {
                            stay = (speedX == 0 && !isForwardKey(true));
                        }
                    }
                    if (stay) {
                        setAnimation(0, 0);
                    }
                }
                break;
            case 7:
                // Waits for the key in params[8] to be released, then leaves animation 7 for gear
                // 6; a boost is spent only if params[9] was set.
                if (!GameState.isHeld(params[8], true)) {
                    if (params[9] == 1) {
                        boostSpeed(4096);
                        pendingJump = false;
                        idleTicks = 0;
                        params[9] = 0;
                    }
                    setAnimation(6, 14);
                }
                break;
            case 64:
            case 65:
                // Animations 64 and 65 play once and then go to the falling animation 9.
                if (isAtEnd()) {
                    setAnimation(9, 14);
                }
                break;
            }
        }
        {
            // Undo the move when it pushed into a wall on either side
            int tileX = worldX / 3072;
            int tileY = (worldY + 512) / 3072;
            boolean solidLeft = Actor.isSolidTile(GameController.getTile(tileX - 1, tileY));
            boolean solidRight = Actor.isSolidTile(GameController.getTile(tileX + 1, tileY));
            boolean solidUpLeft = Actor.isSolidTile(GameController.getTile(tileX - 1, tileY - 1));
            boolean solidUpRight = Actor.isSolidTile(GameController.getTile(tileX + 1, tileY - 1));
            // A wall needs both the side tile and the one above it on the same side; a single
            // solid tile does not undo the move.
            if ((solidLeft && solidUpLeft) || (solidRight && solidUpRight)) {
                worldX = savedPosX;
                worldY = savedPosY;
            }
        }
    }

    public final void flipDirection() {
        // The facing bit and trackForward flip together, so the key mapping on a track follows the
        // turn. When direction is 2 after the heading update, the trackForward flip is undone.
        flags ^= 1;
        trackForward = !trackForward;
        computeBounds();
        if (isRidingTrack()) {
            updateHeading();
            if (direction == 2) {
                playAnimation(slopeAnimation(getAnimIndex()));
                computeBounds();
                direction = 0;
                trackForward = !trackForward;
            }
        }
    }

    private void handleRun() {
        // On 0x2000 tracks the run skips handleIdle and uses gear 6, facing the way speedX points.
        if ((Collision.trackFlags(trackIndex) & 0x2000) != 0) {
            setAnimation(6, 14);
            setFlip(speedX < 0);
        } else {
            handleIdle();
        }
    }

    /**
     * Returns false when the actor moved to a neighbouring cell, detached from its track or died.
     * Otherwise it returns true, including off a track when checkGroundSupport reports support.
     */
    public final boolean followPath() {
        int tileCol = worldX / 3072;
        int tileRow = (worldY + 512) / 3072;
        if (isRidingTrack()) {
            // When canTraverse succeeds, the new cell index and position are read from
            // tempBounds[0], [1] and [2] below.
            if (Collision.canTraverse(trackX, trackY, trackIndex, cellIndex, trackForward, false)) {
                int track = trackIndex;
                int cell = cellIndex;
                int speed = trackSpeed;
                boolean forward = trackForward;
                int fromX;
                int toX;
                int fromY;
                int toY;
                Collision.selectCell(track, cell);
                if (forward) {
                    fromX = cellStartX >> 8;
                    toX = cellEndX >> 8;
                    fromY = cellStartY >> 8;
                    toY = cellEndY >> 8;
                } else {
                    fromX = cellEndX >> 8;
                    toX = cellStartX >> 8;
                    fromY = cellEndY >> 8;
                    toY = cellStartY >> 8;
                }
                // Cell length in whole pixels, used to normalise both axis spans.
                int cellLen = Collision.cellLength(track, cell)
                    >> 8;
                // trackForward picks the walk direction along the track: the cell index rises when
                // trackForward is set and falls otherwise. The endpoint order of both cells is
                // swapped the same way above.
                if (forward) {
                    cell++;
                } else {
                    cell--;
                }
                // Carry the speed over into the neighbouring cell, scaled by both cell geometries
                if (cell >= 0 && cell < tracks[track][1]) {
                    Collision.selectCell(track, cell);
                    int nextFromX;
                    int nextToX;
                    int nextFromY;
                    int nextToY;
                    if (forward) {
                        nextFromX = cellStartX >> 8;
                        nextToX = cellEndX >> 8;
                        nextFromY = cellStartY >> 8;
                        nextToY = cellEndY >> 8;
                    } else {
                        nextFromX = cellEndX >> 8;
                        nextToX = cellStartX >> 8;
                        nextFromY = cellEndY >> 8;
                        nextToY = cellStartY >> 8;
                    }
                    int nextCellLen = Collision.cellLength(track, cell) >> 8;
                    int dx = toX - fromX;
                    int dy = toY - fromY;
                    int nextFromDx = nextFromX - fromX;
                    int nextToDx = nextToX - fromX;
                    int nextFromDy = nextFromY - fromY;
                    int nextToDy = nextToY - fromY;
                    // Y is negated and both cells are mirrored so the current cell's spans are
                    // non-negative, which leaves only the next cell's direction to set signs.
                    int negDy = -dy;
                    int negNextFromDy = -nextFromDy;
                    int negNextToDy = -nextToDy;
                    if (dx < 0) {
                        dx = -dx;
                        nextFromDx = -nextFromDx;
                        nextToDx = -nextToDx;
                    }
                    if (negDy < 0) {
                        negDy = -negDy;
                        negNextFromDy = -negNextFromDy;
                        negNextToDy = -negNextToDy;
                    }
                    int turnSign = 1;
                    // The next cell running back in x flips the sign of the vertical term, so a
                    // reversal reduces the carried speed.
                    if (nextToDx < nextFromDx) {
                        turnSign = -1;
                    }
                    int absDx = Math.abs(dx);
                    int absDy = Math.abs(negDy);
                    int absNextDx = Math.abs(nextToDx - nextFromDx);
                    int absNextDy = Math.abs(negNextToDy - negNextFromDy);
                    // Each term scales the speed by one axis span of both cells, divided by both
                    // cell sizes. Two collinear cells 10 pixels long with dy = 0 give speed * 10 *
                    // 10 / (10 * 10), so speed is kept; a next cell at right angles gives 0. When
                    // cell falls outside the track, the speed carries over unchanged.
                    speed = Math.abs(
                        speed
                            * absDx * absNextDx
                            / (cellLen * nextCellLen)
                            + turnSign * (speed * absDy * absNextDy)
                            / (cellLen * nextCellLen));
                }
                trackSpeed = speed;
                if (trackSpeed < 0) {
                    trackSpeed = -trackSpeed;
                }
                cellIndex = tempBounds[0];
                // A set sign bit in state keeps the current state. Otherwise rail tracks whose
                // cell lacks 0x1000 use state 2, and all others use state 1.
                if ((state & 0x80000000) == 0) {
                    if ((Collision.trackFlags(trackIndex) & 0xF) == 1
                        && (Collision.cellFlags(trackIndex, cellIndex)
                        & 0x00001000) == 0) {
                        setState(2, direction);
                    } else {
                        setState(1, direction);
                    }
                }
                // Heading is recomputed for the new cell before worldX and worldY move onto the
                // track point.
                updateHeading();
                trackX = tempBounds[1];
                trackY = tempBounds[2];
                worldX = trackX;
                worldY = trackY;
                return false;
            }
        } else {
            if (checkGroundSupport()) {
                return true;
            }
            if (checkDeath()) {
                return false;
            }
        }
        switch (state) {
        case 1:
        case 2:
            // Leaving the cell detaches the actor into the air. railGroup -1 lets catchTrack
            // accept any rail cell again, and a falling actor not in direction 2 turns to face its
            // speedX.
            if (trackIndex >= 0 && !Collision.withinCell(trackX, trackY, trackIndex, cellIndex)) {
                int dir = direction;
                setState(16, 0);
                params[4] = 0;
                trackIndex = -1;
                Actor.railGroup = -1;
                if (speedY > 0 && dir != 2) {
                    if (speedX < 0) {
                        flags |= 1;
                    } else {
                        flags &= 0xFFFFFFFE;
                    }
                }
                // Landing in a solid tile snaps one pixel above that tile row's top: tileRow 4
                // gives 12288 - 256 = 12032.
                if (Actor.isSolidTile(
                    GameController.getTile(tileCol, tileRow))) {
                    setState(0, 0);
                    worldY = (tileRow * 3072) - 256;
                    speedY = 0;
                }
                return false;
            }
            break;
        }
        return true;
    }

    /**
     * State 7 counts as supported without any check. In state 0, a zero groundScan[2][0] after
     * checkSupport makes the actor fall, using animation 9 unless its category is 6 or 7.
     * Otherwise the checkSupport result is returned.
     */
    public final boolean checkGroundSupport() {
        if (state == 7) {
            return true;
        }
        {
            boolean supported = Collision.checkSupport(this);
            if (state == 0 && groundScan[2][0] == 0) {
                {
                    int cat;
                    setState(16, 0);
                    if ((cat = animCategory(getAnimIndex())) != 6
                        && cat != 7) {
                        setAnimation(9, 0);
                    }
                }
                return true;
            }
            return supported;
        }
    }

    /**
     * Turns gear animation anim into the slope variant for the current cell and facing. turnCode
     * is 6 for a vertical cell (3 if upside down); otherwise it is 0 when dy <= dx, 1 when dy <=
     * 2dx and 2 beyond that. Kinds 1 and 3 mirror it to 9 - turnCode after adding 5 on upside-down
     * cells, and kinds 2 and 4 only add the 5. Example: gear 2 with dx 10 and dy 15 on kind 1
     * gives 9 - 1 = 8 and returns 13 + 8 - 1 = 20.
     */
    public final int slopeAnimation(int anim) {
        // flags are stored in tempBounds[0] before any early return; moveAlongTrack puts them back
        // from there.
        tempBounds[0] = flags;
        if (trackIndex < 0 || cellIndex < 0) {
            return anim;
        }
        {
            int cat;
            if ((cat = animCategory(anim)) != 2
                && cat != 3 && cat != 4 && cat != 6
                && cat != 67 && cat != 79 && cat != 92
                && cat != 118 && cat != 105 && cat != 131) {
                return cat;
            }
            {
                Collision.selectCell(trackIndex, cellIndex);
                {
                    boolean upsideDown = (Collision.cellFlags(trackIndex, cellIndex)
                        & 0x00008000) != 0;
                    boolean facingRight = (flags & 1) == 0;
                    {
                        int absDx = Math.abs(cellStartX
                            - cellEndX) >> 8;
                        int absDy = Math.abs(cellStartY
                            - cellEndY) >> 8;
                        int turnCode = 2;
                        int cellKindVal = Collision.cellKind(trackIndex, cellIndex);
                        if (absDx == 0) {
                            turnCode = 6;
                            if (upsideDown) {
                                turnCode = 3;
                            }
                        } else {
                            if (absDy <= absDx) {
                                turnCode = 0;
                            } else if (absDy <= (absDx << 1)) {
                                turnCode = 1;
                            }
                            if (turnCode < 0) {
                                turnCode = 1 / 0;
                            }
                            switch (cellKindVal) {
                            case 1:
                            case 3:
                                if (upsideDown) {
                                    turnCode += 5;
                                }
                                turnCode = 9 - turnCode;
                                break;
                            case 2:
                            case 4:
                                if (upsideDown) {
                                    turnCode += 5;
                                }
                                break;
                            }
                        }
                        // Codes 0 and 9 mean level ground and return the plain gear. Facing left
                        // mirrors the code, and codes 67 and the other listed categories also fall
                        // through to return cat.
                        if (turnCode != 0 && turnCode != 9) {
                            if (!facingRight) {
                                turnCode = 9 - turnCode;
                            }
                            switch (cat) {
                            case 2:
                                return turnCode + 13 - 1;
                            case 3:
                                return turnCode + 22 - 1;
                            case 4:
                            case 6:
                                return turnCode + 31 - 1;
                            }
                        }
                        return cat;
                    }
                }
            }
        }
    }

    /**
     * A still actor, or one rising in state 16, catches nothing. The scan covers every track whose
     * rectangle holds the position and that lacks 0x4000, and the first cell crossed along speedX
     * and speedY wins. crossesCell leaves the contact point in tempBounds[0] and [1].
     */
    public final boolean catchTrack() {
        if (speedY == 0 && speedX == 0) {
            return false;
        }
        if (state == 16 && speedY < 0) {
            return false;
        }
        {
            int foundTrack = -1;
            int foundCell = -1;
            {
                int px = worldX;
                int py = worldY;
                int wantGroup = Actor.railGroup;
                for (int ti = 0; ti < GameState.trackCount; ti++) {
                    int tflags;
                    if (((tflags = Collision.trackFlags(ti))
                        & 0x00004000) != 0x00004000
                        && CollisionUtil.pointInRect(px, py,
                        tracks[ti][2], tracks[ti][3],
                        tracks[ti][4], tracks[ti][5])) {
                        boolean onRail = (tflags & 0xF) == 1;
                        for (int ci = 0; ci < tracks[ti][1]; ci++) {
                            int cflags;
                            // Cells with 0x8000 are never caught. On rail tracks (low nibble 1) a
                            // cell needs 0x1000, a match with railGroup, or a negative
                            // railGroup.
                            if (((cflags = Collision.cellFlags(ti, ci)) & 0x8000) == 0
                                && (!onRail
                                || (cflags & 0x1000) != 0
                                || wantGroup < 0
                                || (Collision.cellFlags(ti, ci) & 0xF) == wantGroup)
                                && (launchCell < 0
                                || launchCell != (ti << 16 | ci)
                                && ((cflags & 0x00000200) == 0
                                || (launchCell >> 16) != ti))
                                && Collision.crossesCell(px, py, ti, ci,
                                speedX, speedY)) {
                                foundTrack = ti;
                                foundCell = ci;
                                break;
                            }
                        }
                        if (foundTrack >= 0) {
                            break;
                        }
                    }
                }
                if (foundTrack >= 0) {
                    {
                        int oldState = state;
                        Actor.railGroup = -1;
                        trackIndex = foundTrack;
                        cellIndex = foundCell;
                        // The contact point must be read before catchCell writes the new speed
                        // into tempBounds[0].
                        worldX = tempBounds[0];
                        worldY = tempBounds[1];
                        // Net effect of the two flips below: trackForward = (facing bit clear) XOR
                        // (found cell has cellStartX > cellEndX).
                        trackForward = (flags & 1) == 0;
                        Collision.catchCell(this, trackIndex, cellIndex, speedX, speedY,
                            (flags & 1) == 0);
                        // catchCell turns the incoming speedX and speedY into a speed along the
                        // cell and returns it in tempBounds[0].
                        trackSpeed = tempBounds[0];
                        updateHeading();
                        Collision.selectCell(foundTrack, 0);
                        if (cellStartX > cellEndX) {
                            trackForward = !trackForward;
                        }
                        {
                            boolean sideBefore = cellStartX > cellEndX;
                            Collision.selectCell(foundTrack, foundCell);
                            if (sideBefore != (cellStartX > cellEndX)) {
                                trackForward = !trackForward;
                            }
                        }
                        {
                            boolean turned = false;
                            if ((Collision.trackFlags(trackIndex) & 0x2000) != 0) {
                                // `^` binds looser than `<`, so this is trackForward XOR
                                // (tempBounds[2] < worldY); the comparison is evaluated first.
                                trackForward = trackForward ^ tempBounds[2] < worldY;
                                turned = true;
                            }
                            if (isOnSteepCell()) {
                                setAnimation(2, 0);
                            }
                            if ((state & 0x80000000) == 0) {
                                if ((Collision.trackFlags(trackIndex) & 0xF) == 1
                                    && (Collision.cellFlags(trackIndex, cellIndex)
                                    & 0x00001000) == 0) {
                                    setState(2, 0);
                                } else {
                                    setState(1, 0);
                                }
                                // Landing from the air on a cell that is not steep and not turned
                                // on a 0x2000 track runs handleStop to choose a gear from the
                                // speed.
                                if (oldState == 16 && !isOnSteepCell()
                                    && !turned) {
                                    handleStop();
                                }
                            }
                        }
                        // trackX and trackY hold the on-track position that followPath passes to
                        // canTraverse.
                        trackX = worldX;
                        trackY = worldY;
                        // Motion now follows trackSpeed along the cell, so the vertical speed is
                        // dropped.
                        speedY = 0;
                    }
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Shared by state 16 and state 19. It handles landing, the held-key lift, turning, unwinding
     * slope animations and choosing the falling animation.
     */
    private void handleAir() {
        if (riding != null && !Collision.touches(riding, this, true)) {
            riding = null;
        }
        // Landing needs zero vertical speed and ground bit 0x10. Only state 16 switches to state 0
        // here; state 19 is handled by update afterwards.
        if (speedY == 0 && (groundScan[2][0] & 0x10) != 0) {
            worldY += bounds[3];
            if (state == 16) {
                setAnimation(0, 128);
                setState(0, 0);
                handleStop();
                speedY = 0;
            }
            // Same 12-pixel snap as state 19, done with one integer division: a sum of 7000 again
            // leaves worldY + bounds[3] at 5888. The sum uses worldY after the bounds[3] shift
            // above. Division truncates toward zero.
            worldY = ((worldY + bounds[3] + 256) / 3072) * 3072 - 256
                - bounds[3];
            return;
        }
        // While bit 0x200 is set and the launch key in params[5] is held, each tick lifts the
        // actor by 320 down to -4608: -4096 becomes -4416, then -4608. Releasing the key clears
        // 0x200, so the lift cannot resume.
        if (((direction & 0x40) == 0 || speedY > 0)
            && ((direction & 0x80) == 0 || speedY < 0)
            && (direction & 0x200) != 0) {
            if (GameState.isHeld(params[5], true)) {
                speedY -= 320;
                if (speedY < -4608) {
                    speedY = -4608;
                }
            } else {
                direction &= 0xFFFFFDFF;
            }
        }
        if (getAnimIndex() == 167) {
            flags |= 0x00001000;
        }
        // The back key, or a diagonal against the facing, turns the actor, except in gear 6.
        if ((isBackKey(false))
            || ((flags & 1) == 0 && GameState.isHeld(2, true))
            || ((flags & 1) != 0 && GameState.isHeld(8, true))) {
            if (getAnimIndex() != 6) {
                flipDirection();
            }
        }
        // When a slope variant finishes, the animation steps one index toward its gear, and
        // stepping below the range gives the gear itself: 15 becomes 14, and 13 becomes 12, which
        // is below 13, so it becomes 2.
        if (isAtEnd()) {
            int animNow;
            int catNow;
            if ((catNow = animCategory(
                animNow = getAnimIndex()))
                != animNow) {
                animNow--;
                switch (catNow) {
                case 2:
                    if (animNow < 13) {
                        animNow = 2;
                    }
                    break;
                case 3:
                    if (animNow < 22) {
                        animNow = 3;
                    }
                    break;
                case 4:
                    if (animNow < 31) {
                        animNow = 4;
                    }
                    break;
                case 6:
                    if (animNow < 40) {
                        animNow = 6;
                    }
                    break;
                }
                setAnimation(animNow, 14);
            }
        }
        // The falling animation is chosen only while speedY is 0 or above, outside gears 6 and 4
        // and animation 9, and with no 0x1C0 or 0x4 direction bits.
        if (speedY < 0) {
            return;
        }
        if (getAnimIndex() == 6) {
            return;
        }
        if (getAnimIndex() == 4) {
            return;
        }
        if (getAnimIndex() == 9) {
            return;
        }
        if ((direction & 0x1C0) != 0) {
            return;
        }
        if ((direction & 0x4) != 0) {
            return;
        }
        // Direction bits 0x21 pick falling animation 8; otherwise it is 9.
        if ((direction & 0x21) != 0) {
            setAnimation(8, 14);
        } else {
            setAnimation(9, 14);
        }
        flags |= 0x00001000;
        // A falling actor turns to face the way speedX points.
        if ((((flags & 1) == 0 && speedX < 0))
            || ((((flags & 1) != 0 && speedX > 0)))) {
            flipDirection();
        }
    }

    /**
     * Uses the same thresholds as canAdvance: 4352 for gear 4, 2048 for gear 3 and 512 for gear 2.
     * Speed -3000 is folded to 3000 and gives gear 3. It returns false for category 6, or below
     * 512 when allowIdle is false.
     */
    private boolean setSpeedAnimation(int speed, boolean allowIdle) {
        if (speed < 0) {
            speed = -speed;
        }
        if (animCategory(getAnimIndex()) == 6) {
            return false;
        }
        if (speed >= 4352) {
            setAnimation(4, 14);
        } else if (speed >= 2048) {
            setAnimation(3, 14);
        } else if (speed >= 512) {
            setAnimation(2, 14);
        } else {
            if (!allowIdle) {
                return false;
            }
            setAnimation(0, 0);
        }
        return true;
    }

    /**
     * Runs on landing, on catching a track and on startRiding, to set the gear from the current
     * speed and clear railGroup.
     */
    private void handleStop() {
        {
            int speed = Collision.speedOf(this);
            setAnimation(animCategory(getAnimIndex()), 0);
            Actor.railGroup = -1;
            computeBounds();
            if (isForwardKey(true)) {
                setAnimation(2, 14);
                // The forward key guarantees at least gear 2: a speed of 200 is raised to 512 and
                // gives gear 2.
                if (Math.abs(speed) < 512) {
                    Collision.setSpeed(this, 512, true);
                    speed = 512;
                }
                setSpeedAnimation(speed, false);
                return;
            }
            // With ability bit 2, a falling animation lands straight into the gear for the current
            // speed, or idle below 512.
            if (hasFlag(2)
                && (getAnimIndex() == 9
                || getAnimIndex() == 8)) {
                setAnimation(4, 14);
                setSpeedAnimation(speed, true);
                return;
            }
            // By short-circuit, setSpeedAnimation runs only for anims 8, 3, 4, 2, 10 and 11; if it
            // accepts, nothing more happens. Otherwise anims 9, 8 and 6 go to 0 and the others
            // keep their animation.
            if (getAnimIndex() != 8
                && getAnimIndex() != 3
                && getAnimIndex() != 4
                && getAnimIndex() != 2
                && getAnimIndex() != 10
                && getAnimIndex() != 11
                || !setSpeedAnimation(speed, false)) {
                if (getAnimIndex() != 9
                    && getAnimIndex() != 8
                    && getAnimIndex() != 6) {
                    if (getAnimIndex() == 9) {
                        setAnimation(0, 0);
                    }
                    return;
                }
                setAnimation(0, 128);
            }
        }
    }

    /**
     * Does nothing without ability bit 2. speedLimit is raised to minSpeed only until update
     * recomputes it on the next tick. The 6400 boost also needs params[15] above 0, and nothing
     * here decrements it. Speed below minSpeed is set to minSpeed in the facing direction: speedX
     * 2000 with the facing bit set and minSpeed 4096 becomes -4096. On a track the magnitude goes
     * to trackSpeed.
     */
    private void boostSpeed(int minSpeed) {
        if (!hasFlag(2)) {
            return;
        }
        if (minSpeed > speedLimit) {
            speedLimit = minSpeed;
        }
        if (params[15] <= 0 && minSpeed == 6400) {
            GameState.turboFlag = false;
            params[15] = 0;
            return;
        }
        {
            int spd = isRidingTrack() ? trackSpeed : speedX;
            if (!GameState.turboFlag) {
                GameState.turboFlag = true;
            }
            if (Math.abs(spd) < minSpeed) {
                if ((flags & 1) == 0) {
                    spd = minSpeed;
                } else {
                    spd = -minSpeed;
                }
            }
            if (isRidingTrack()) {
                trackSpeed = Math.abs(spd);
            } else {
                speedX = spd;
            }
        }
    }

    /**
     * Only off the ground and off a track. It lifts the actor one tile, then alternates
     * stepPhysics and update until it leaves state 16 or stops falling, and finally restores the
     * animation it started with.
     */
    public final void dropToGround(int value) {
        if (state != 0 && !isRidingTrack()) {
            int anim = getAnimIndex();
            worldY -= 3072;
            setState(16, 0);
            setAnimation(9, 0);
            speedY = 12288;
            // Simulate the fall until the actor lands
            while (state == 16 && speedY > 0) {
                Collision.stepPhysics(this);
                update();
            }
            setAnimation(anim, 0);
        }
    }

    final void takeHit(int unused) {
        // Ignored while cheatFlags has 0x10, while dead, and during the 10-tick cooldown.
        if ((GameState.cheatFlags & 0x10) != 0) {
            return;
        }
        if (state == 20) {
            return;
        }
        if (params[17] > 0) {
            return;
        }
        // A 10-tick cooldown, counted down by update, blocks further hits.
        params[17] = 10;
        params[31]--;
        GameState.hudLivesDirty = true;
        if (altMode) {
            GameState.playSound(8);
        } else {
            GameState.playSound(9);
        }
        GameState.heroHit = true;
        // On the final hit params[18] is set, so checkOutOfHits kills the actor at once and the
        // knock-back is skipped.
        if (params[31] <= 0) {
            params[18] = 1;
            params[17] = 0;
            if (checkOutOfHits()) {
                return;
            }
        }
        // Example: params[22] 5000 loses (5000 - 2000) >> 2 = 750, giving 4250.
        params[22] -= (params[22] - 2000) >> 2;
        if (Math.abs(Collision.speedOf(this)) < 1024) {
            Collision.setSpeed(this, 1024, false);
        } else {
            Collision.setSpeed(this, 1024, true);
        }
        // Animation 65 with speedY -1024 sends the actor up into state 19, where update applies
        // gravity and lands it.
        setAnimation(65, 142);
        speedY = -1024;
        setState(19, 0);
    }

    /**
     * params[18] is set by takeHit when hits run out; death is deferred until this check runs, on
     * hit or on landing from state 19.
     */
    private boolean checkOutOfHits() {
        if (params[18] != 0) {
            die();
            riding = null;
            return true;
        }
        return false;
    }

    private boolean checkDeath() {
        // Ground scan bit 0x20 kills the actor on contact.
        if ((groundScan[2][0] & 0x20) != 0) {
            die();
            return true;
        }
        return false;
    }

    /**
     * Picks death animation 66 in altMode and 75 otherwise. State 20 then makes update count
     * dwellCount toward game over.
     */
    private void die() {
        if (altMode) {
            setAnimation(66, 128);
        } else {
            setAnimation(75, 128);
        }
        setState(20, 0);
        riding = null;
        GameState.playSound(4);
    }

    final void drawInWorld() {
        // The same 0x00800000 bit that setup clears hides the actor; otherwise it draws with
        // palette 0.
        if ((flags & 0x00800000) != 0) {
            return;
        }
        sprites.setPalette(0);
        super.drawInWorld();
    }

    /**
     * Calls handleStop on the hero, not on this actor, then stands this actor on top of the rider
     * at zero vertical speed in state 3.
     */
    public final void startRiding(Actor riding, int unused) {
        hero.handleStop();
        this.riding = riding;
        // Type 47 uses its bounds[1] directly; other types add their worldY. -256 places the actor
        // one pixel above.
        if (riding.type == 47) {
            worldY = riding.bounds[1] - 256;
        } else {
            worldY = riding.worldY + riding.bounds[1] - 256;
        }
        // Knock-back animations do not carry onto the platform; the actor goes to idle.
        if (state == 19) {
            setAnimation(0, 0);
        }
        setState(3, 0);
        speedY = 0;
    }

    public static void setEffect(int code, int arg) {
        effectCode = code;
        effectArg = arg;
    }

    public static void clearEffect() {
        effectCode = 0;
        effectArg = 0;
    }

    final void clampPosition() {
        // Keeps the actor a tile inside mapBounds[0] and mapBounds[2], and its bounds within
        // mapBounds[1] and mapBounds[3].
        if (params[19] == 1) {
            // Example: with mapBounds[0] 0, worldX cannot go below 3072, one tile in.
            if (worldX < GameState.mapBounds[0] + 3072) {
                worldX = GameState.mapBounds[0] + 3072;
            } else if (worldX > GameState.mapBounds[2] - 3072) {
                worldX = GameState.mapBounds[2] - 3072;
            }
            if (bounds[1] < GameState.mapBounds[1]) {
                worldY += GameState.mapBounds[1] - bounds[1];
            } else if (bounds[3] > GameState.mapBounds[3]) {
                worldY -= bounds[3] - GameState.mapBounds[3];
            }
        }
        // Applies only while the carried actor is in state 1; its params[2] selects which edges
        // apply.
        if (GameState.carried != null
            && GameState.carried.state == 1) {
            int edges = GameState.carried.params[2];
            // Bit 0x1 enforces the left limit and 0x4 the right, the edges of the view at the
            // camera limits; 4608 is 18 pixels.
            if ((edges & 1) != 0
                && worldX < (GameState.cameraMinX << 8) + 4608) {
                worldX = (GameState.cameraMinX << 8) + 4608;
            }
            if ((edges & 4) != 0
                && worldX > (GameState.cameraMaxX + GameState.viewWidth << 8) - 4608) {
                worldX = (GameState.cameraMaxX + GameState.viewWidth << 8) - 4608;
            }
        }
    }

    /**
     * With reset set, it only clears the tap history. Called each tick in state 10, it records
     * presses, opens the combo window and advances the combo animations 145 and 168 to 170. When
     * the combo ends it returns to the state saved on entry.
     */
    private void handleTapInput(boolean reset) {
        if (reset) {
            lastTap = 0;
            tapPending = false;
            return;
        } else if (GameState.isHeld(16416, false)) {
            // A press within 6 ticks of the previous one sets tapPending. After a reset lastTap is
            // 0, so a tick below 6 also counts.
            tapPending = GameState.tick
                - lastTap < 6;
            lastTap = GameState.tick;
        } else {
            // Any other press clears lastTap, so it can break a combo chain.
            if (GameState.isPressedAny(false)) {
                lastTap = 0;
            }
            tapPending = false;
        }
        {
            boolean comboDone = false;
            // A recent tap chains into the next combo animation
            boolean combo = tapPending
                || GameState.tick - lastTap < 3;
            switch (getAnimIndex()) {
            // When entered from state 1, animation 145 goes into the air at its end and pops up
            // 768 if still on the ground; otherwise its end completes the combo.
            case 145:
                params[27] = 2;
                if (prevState == 1) {
                    if (isAtEnd()) {
                        setState(16, 0);
                    }
                    if (speedY == 0) {
                        speedY -= 768;
                    }
                } else if (isAtEnd()) {
                    comboDone = true;
                }
                break;
            // Each combo step holds the speed at 512 and chains to the next step only if a tap is
            // recent when the animation ends. 170 is the last step, and it sets params[27] to 5
            // instead of 2.
            case 168:
                Collision.setSpeed(this, 512, true);
                params[27] = 2;
                if (isAtEnd()) {
                    if (combo) {
                        setAnimation(169, 0);
                    } else {
                        comboDone = true;
                    }
                }
                break;
            case 169:
                Collision.setSpeed(this, 512, true);
                params[27] = 2;
                if (isAtEnd()) {
                    if (combo) {
                        setAnimation(170, 0);
                    } else {
                        comboDone = true;
                    }
                }
                break;
            case 170:
                Collision.setSpeed(this, 512, true);
                params[27] = 5;
                if (isAtEnd()) {
                    comboDone = true;
                }
                break;
            }
            if (comboDone) {
                lastTap = 0;
                tapPending = false;
            }
            if (comboDone) {
                // A saved state of 11 is not resumed; the actor returns to state 0 instead.
                if (prevState == 11) {
                    prevState = 0;
                    prevDirection = 0;
                }
                // setState records state 10 as prevState, so these saved values are spent by this
                // call.
                setState(prevState, prevDirection);
                setAnimation(0, 0);
            }
        }
    }
}
