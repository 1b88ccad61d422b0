/**
 * Runs the controllable character each tick. updateState counts down timers, snapshots speed and
 * position, and dispatches on state: 0 is the ground, 1 and 2 ride a segment of a level shape
 * named by tileX and tileY, 16 is airborne, 19 is hit-stun, 20 is defeat, and others cover
 * swinging, dashing, combos and a scripted sequence. It then sets speedCap, applies that state's
 * physics and clamps the hero to the bounds. advance, findExit and checkGround move the character
 * between free motion, segments and ground, while chooseAnim, checkPath and startMove fit the
 * animation to speed and slope. Static fields are shared by every instance, and init must run
 * first because it allocates box, vars and tileGrid.
 */
final class Player extends Sprite {
   // true when the game was started with difficulty 0
   public static boolean easy = true;
   /**
    * State and action saved by setState just before it overwrites them, only when kind is 196608.
    * State 25 and handleCombo restore them when their sequence ends.
    */
   private int prevState;
   private int prevFlags;
   /**
    * Ceiling for speedX on the ground and for moveSpeed on a segment, chosen each tick in
    * updateState from abilities and surface. applyLoad may raise it, and updateState overwrites it
    * on its next pass, except in state 16, where only the status codes change.
    */
   private int speedCap;
   /**
    * Only bit 1 is read: while it is set, updateState keeps forcing a facing bit into
    * Game.inputFlags as long as the key for the current facing is held.
    */
   private static int holdFlags;
   // ability bits, tested through hasFlag()
   static int stateMask;
   // last segment the player left, packed as (shape << 16) | segment
   static int lastIndex = -1;
   /**
    * hudCodeA and hudCodeB are written as a pair by setStatus and clearStatus; resetState clears
    * only hudCodeA.
    */
   static int hudCodeA;
   static int hudCodeB;
   /**
    * Sprite chosen by chooseThrow as the throw target; updateState and resetState set it back to
    * null.
    */
   private static Sprite aimTarget;
   /**
    * Sprite recorded by onCollide kind 4 and read by states 5 and 11; both paths set it to null
    * once they have used it.
    */
   private static Sprite lastHit;
   /**
    * savedMoveSpeed and savedState hold the speed and animation code from just before handleInput
    * starts a combo, so that handleCombo can resume them on easy difficulty.
    */
   private int savedMoveSpeed;
   private int savedState;
   /**
    * savedX and savedY hold the position at the start of handleInput; its final wall check puts
    * them back when the character ends up beside solid cells on one side.
    */
   private int savedX;
   private int savedY;
   /**
    * speedX recorded on an airborne tick with zero vertical speed; a matching non-zero speedX on
    * the next such tick counts as landed in state 16.
    */
   private static int lastSpeed;
   /**
    * Set when the scripted sequence of state 25 meets a kind-44 target whose vars[8] is 1.
    */
   public static boolean levelDone = false;
   /**
    * lastTick is the Game.frame of the last attack press, and wasMoving tells whether that press
    * came within 6 frames of the one before; handleCombo uses both to decide whether the next
    * combo step chains.
    */
   private static int lastTick;
   private static boolean wasMoving;

   /**
    * True when any of the given bits is in stateMask. Example: init sets 26 (2 + 8 + 16) on
    * difficulty 0, so hasFlag(2) and hasFlag(16) are true while hasFlag(1), hasFlag(4) and
    * hasFlag(32) are false; any other difficulty gives 33 (1 + 32).
    */
   static boolean hasFlag(int bits) {
      return (stateMask & bits) != 0;
   }

   /**
    * Clears part of the shared state between runs; hudCodeB, lastHit, levelDone and the combo
    * timers keep their values.
    */
   static void resetState() {
      lastIndex = -1;
      hudCodeA = 0;
      aimTarget = null;
      stateMask = 0;
   }

   /**
    * Prepares a fresh character at cell coordinates x, y. It allocates box, vars and tileGrid,
    * sets the facing and the flag bits the rest of the class tests, and picks counters and ability
    * bits from difficulty. It must run before updateState, which reads vars and tileGrid without
    * checks.
    */
   final void init(int levelIdx, int x, int y, boolean faceLeft, int difficulty) {
      box = new int[4];
      state = 0;
      action = 0;
      // Clears bit 0x20000000 and the 0x800000 bit that render checks to skip drawing, then sets
      // 0x2000000, which state 20 clears again.
      flags &= 0xdfffffff;
      flags &= ~0x800000;
      flags |= 0x2000000;
      // Bit 0 of flags is the facing used throughout the class: set means facing left, clear means
      // facing right.
      if (faceLeft) {
         flags |= 1;
      } else {
         flags &= ~1;
      }
      flags |= 0xc0000000;
      flagsB |= 0x100800;
      collisionFlags |= 4;
      collisionFlags &= ~8;
      // Coordinates carry 8 fractional bits, so x = 10 gives posX 2560, and a grid cell of 5120 is
      // 20 whole units.
      posX = x << 8;
      posY = y << 8;
      maxFall = 20;
      kind = levelIdx;
      // Slots read in this class: 15 is spent in steps of 5 by the chained attack animations and
      // by 1 in applyLoad; 17, 25 and 30 are countdown timers; 31 drops with each hit and ends the
      // round at zero.
      vars = new int[32];
      vars[14] = 1;
      vars[13] = 0;
      // Difficulty 0 sets easy; any other value gives the larger vars[15] of 60 and enables the
      // branches gated on !easy.
      if (difficulty == 0) {
         vars[15] = 30;
         easy = true;
      } else {
         vars[15] = 60;
         easy = false;
      }
      vars[16] = 0;
      vars[21] = 7680;
      vars[22] = 5000;
      vars[31] = 3;
      if (spare == null) {
         spare = new Sprite();
      }
      Sound.bindTo(this);
      seedTransform();
      if (difficulty == 0) {
         stateMask = 26;
      } else {
         stateMask = 33;
      }

      // Row 2 of tileGrid is read as ground info. The low nibble of its first byte is a cell count
      // used by checkGround, bit 0x10 is tested for landing in states 16 and 19, and bit 0x20 ends
      // the round in handleDeath.
      tileGrid = new byte[3][8];
   }

   /**
    * Reads the shared hero, not this instance.
    */
   public static boolean isCarryingItem() {
      return hero.target != null && hero.target.kind == 45;
   }

   /**
    * States 1 and 2 mean riding a segment: tileX then holds the shape index and tileY the segment
    * index within that shape.
    */
   public final boolean isMoving() {
      return state == 1 || state == 2;
   }

   /**
    * A tileX below zero marks the character as off every shape; it is set that way when it leaves
    * a segment. Grabbing also needs bit 0x200 on the current segment cell.
    */
   final boolean isGrabbing() {
      if (tileX < 0) {
         return false;
      } else if (isMoving() && (Level.cellFlags(tileX, tileY) & 0x200) != 0) {
         return true;
      } else {
         return false;
      }
   }

   final boolean isOnLadder() {
      if ((Level.cellFlags(tileX, tileY) & 0x100) != 0) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * shapes[tileX][1] is the segment count, so a neighbour index outside 0 to count - 1 returns
    * false. Example: tileY 0 facing right gives -1 and false.
    */
   final boolean canMoveForward() {
      // checks the neighbouring segment in the facing direction
      int dy = tileY;
      if (facingLeft) {
         dy++;
      } else {
         dy--;
      }

      if (dy < 0 || dy >= shapes[tileX][1]) {
         return false;
      } else if ((Level.cellFlags(tileX, dy) & 0x100) != 0) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Tests bit 0x800 of the shape attribute, not of the cell, and only while riding a segment.
    */
   private boolean isOnIce() {
      if (isMoving() && (Level.attrOf(tileX) & 0x800) != 0) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Moves by moveSpeed along the current path, then compares shape and segment packed as (shape
    * << 16) + segment before and after the move.
    */
   public final void updatePosition() {
      int oldCell = (tileX << 16) + tileY;
      Level.moveBy(this, moveSpeed, 0);
      int newCell = (tileX << 16) + tileY;
      // Only when the move stayed on the same cell is the frame re-picked for the slope.
      // chooseAnim stores flags in Sprite.scratch[0] before startAnim runs, so the next step
      // restores flags to their value before the new frame started.
      if (oldCell == newCell) {
         startAnim(chooseAnim(animCode()), 14);
         flags = Sprite.scratch[0];
      }
   }

   /**
    * The order matters: timers and snapshots come first, then free-move mode, the position lock,
    * defeat or the state handler, then speedCap selection, the physics switch and the bounds
    * clamps, so the physics acts on the state the handler just left.
    */
   final void updateState() {
      syncFlags();
      // Each timer drops by one per tick and stops at zero. 17 is the hit grace period set to 25
      // by onHit, 30 is set by setDelay and forces canDecelerate true, and 25 is read by onHit and
      // render.
      if (vars[17] > 0) {
         vars[17]--;
      }
      if (vars[25] > 0) {
         vars[25]--;
      }
      if (vars[30] > 0) {
         vars[30]--;
      }
      // Tick-start snapshot: vars[11] and vars[12] are where the lock in vars[10] pins the
      // position, and vars[0] gives the travel direction used on segments.
      vars[0] = speedX;
      vars[1] = speedY;
      vars[11] = posX;
      vars[12] = posY;
      lastX = posX;
      lastY = posY;
      aimTarget = null;
      // Free-move mode: each held direction moves a whole 5120 cell per tick with no collision,
      // and state is forced to 0.
      if (Tiles.isFrozen(0)) {
         if (Game.isKeyDown(4112, true)) {
            posX -= 5120;
         }

         if (Game.isKeyDown(8256, true)) {
            posX += 5120;
         }

         if (Game.isKeyDown(1028, true)) {
            posY -= 5120;
         }

         if (Game.isKeyDown(2304, true)) {
            posY += 5120;
         }

         refresh();
         state = 0;
      } else {
         Player me = this;
         // Grid cell of the character, with 512 added to posY before dividing. Example: posX 12800
         // and posY 4700 give column 2 and row 5212 / 5120 = 1.
         int tileCol = posX / 5120;
         int tileRow = (me.posY + 512) / 5120;
         boolean solid = Sprite.isSolid(Tiles.tileCode(tileCol, tileRow));
         boolean solidLeft = Sprite.isSolid(Tiles.tileCode(tileCol - 1, tileRow));
         boolean solidRight = Sprite.isSolid(Tiles.tileCode(tileCol + 1, tileRow));
         boolean solidDL = Sprite.isSolid(Tiles.tileCode(tileCol - 1, tileRow - 1));
         boolean solidDR = Sprite.isSolid(Tiles.tileCode(tileCol + 1, tileRow - 1));
         // While standing, the character is nudged by its box offsets at ledge corners. The row -
         // 1 neighbours are the diagonal cells, and stepDown lowers posY by box[3] after some
         // nudges.
         if (me.state == 0) {
            boolean stepDown = false;
            // The first two nudges apply only when not easy, and only when the own cell is solid
            // and the side neighbour on the facing's side is open.
            if ((me.flags & 1) == 0 && !solidLeft && solid && !easy) {
               me.posX += me.box[2];
            } else if ((me.flags & 1) != 0 && !solidRight && solid && !easy) {
               me.posX += me.box[0];
            } else if (solid || solidLeft && solidRight) {
               stepDown = false;
            } else {
               boolean solidPressure;
               // When exactly one diagonal is solid, the shift is box[0] for the right one and
               // box[2] for the left one, with a step down. Otherwise facing picks the shift, and
               // the step down happens only if the side neighbour is also open.
               if (solidDR && !solidDL) {
                  me.posX += me.box[0];
                  solidPressure = true;
                  stepDown = solidPressure;
               } else if (!solidDR && solidDL) {
                  me.posX += me.box[2];
                  solidPressure = true;
                  stepDown = solidPressure;
               } else if ((me.flags & 1) == 0 && !solidDR) {
                  me.posX += me.box[2];
                  stepDown = !solidRight;
               } else if ((me.flags & 1) != 0 && !solidDL) {
                  me.posX += me.box[0];
                  solidPressure = !solidLeft;
                  stepDown = solidPressure;
               }
            }

            if (stepDown) {
               me.posY += me.box[3];
            }
         }

         // While lockInput is in force, the position is pinned to the tick-start snapshot and no
         // state logic runs.
         if (vars[10] == 1) {
            posX = vars[11];
            posY = vars[12];
         } else {
            maxFall = 20;
            // Keeps setting 0x2000 (facing right) or 0x1000 (facing left) in Game.inputFlags while
            // the key for that facing is held; releasing it clears bit 1 of holdFlags and 0x1000.
            if ((holdFlags & 1) != 0) {
               if (Game.isKeyDown(8, true) && (flags & 1) == 0 || Game.isKeyDown(2, true) && (flags & 1) != 0) {
                  if ((flags & 1) == 0) {
                     Game.inputFlags |= 0x2000;
                  } else {
                     Game.inputFlags |= 0x1000;
                  }
               } else {
                  holdFlags &= ~1;
                  Game.inputFlags &= ~0x1000;
               }
            }

            // State 20 is entered through endRound or tryGameOver. Each tick it clears 0x2000000
            // and zeroes vars 25, 31 and 24, and when the animation ends it pauses the game and
            // makes the audio calls below.
            if (state == 20) {
               flags &= 0xfdffffff;
               vars[25] = 0;
               vars[31] = 0;
               vars[24] = 0;
               if (advanceAnim()) {
                  Game.paused = true;
                  Sound.playMusic(0);
                  Sound.playSfx(0, 4, false);
                  Sound.loop(19);
               }

            } else if (!handleDeath()) {
               switch (state) {
                  case 0:
                     handleInput();
                     break;
                  case 1:
                     handleSpecial();
                     break;
                  case 2:
                     handleSpecial();
                     break;
                  // Standing on a target sprite, entered through onCollide kind 1. Once
                  // Level.linked reports the link gone, the target is dropped and the character
                  // falls in state 16.
                  case 3: {
                     Player me1 = this;
                     if (target != null && Level.linked(me1.target, me1, false)) {
                        me1.handleInput();
                        break;
                     }
                     me1.target = null;
                     me1.setState(16, 0);
                     break;
                  }
                  // Launch sequence: anim 176 ends in a jump, while anim 249 either grabs a
                  // kind-42 lastHit or moves to its position and restarts 176.
                  case 5: {
                     Player me1 = this;
                     switch (animCode()) {
                        case 176:
                           if (me1.advanceAnim()) {
                              me1.setState(16, 16);
                              me1.startAnim(173, 0);
                              // The horizontal launch follows the cosine of vars[23], with a floor
                              // of 512. Example: if cosOf returned 128, 1986 * 128 >> 8 gives 993,
                              // which beats the floor; the sign then follows the facing.
                              me1.speedX = Math.max(Math.abs(1986 * Game.cosOf(me1.vars[23]) >> 8), 512);
                              if ((me1.flags & 1) != 0) {
                                 me1.speedX = -me1.speedX;
                              }

                              me1.speedY = -1986;
                           }
                           break;
                        case 249:
                           if (me1.advanceAnim()) {
                              if (lastHit.kind == 42) {
                                 me1.target = lastHit;
                                 me1.target.vars[7] = 0;
                                 me1.target.state = 1;
                                 Effects.attach(me1.target, me1);
                                 me1.target.vars[9] = (me1.flags & 1) == 0 ? 0 : 1;
                                 // Start angle of the swing is wrapSize minus the angle to lastHit
                                 // reduced modulo wrapSize, negated when facing right. The next
                                 // step shifts it left 8 bits, and state 7 divides it back down to
                                 // test for the swing end.
                                 me1.target.vars[6] = ((me1.flags & 1) == 0 ? -1 : 1) * (Game.wrapSize - Game.angleOf(Math.abs(me1.posX - lastHit.posX), Math.abs(lastHit.posY - me1.posY)) % Game.wrapSize);
                                 me1.target.vars[6] <<= 8;
                                 me1.state = 7;
                                 me1.startAnim(81, 0);
                                 Effects.bind(me1.target);
                              } else {
                                 me1.posX = lastHit.posX;
                                 me1.posY = lastHit.posY;
                                 me1.speedX = 993;
                                 me1.vars[23] = Game.wrapSize / 2;
                                 // Works on the shared hero; a vars[23] of wrapSize / 2 is the
                                 // angle anim 176 later feeds to cosOf.
                                 hero.setState(5, 0);
                                 hero.startAnim(176, 128);
                              }

                              lastHit = null;
                           }
                           break;
                        default:
                           break;
                     }
                     break;
                  }
                  // Hanging from a swinging target: Effects.attach makes the position follow it,
                  // and any of the three keys lets go with a jump.
                  case 7: {
                     Player me1 = this;
                     boolean held1028 = Game.isKeyDown(1028, false);
                     boolean held2 = Game.isKeyDown(2, false);
                     boolean held8 = Game.isKeyDown(8, false);
                     if (me1.target != null) {
                        Effects.attach(me1.target, me1);
                     }

                     if (held1028 || held2 || held8) {
                        // Action 1537 is 0x601: bit 1 selects the 1024 gravity in state 16, and
                        // bit 0x200 allows held-key lift. vars[5] keeps the key that must stay
                        // held for that lift.
                        me1.setState(16, 1537);
                        me1.vars[4] = 0;
                        me1.speedY -= 6208;
                        if (held2) {
                           me1.speedX -= 744;
                           me1.flags |= 1;
                        }

                        if (held8) {
                           me1.speedX += 744;
                           me1.flags &= ~1;
                        }

                        me1.vars[5] = held1028 ? 1028 : (held2 ? 2 : 8);
                        // swing is vars[6] divided by 2275, and limit is half the value looked up
                        // for 81, minus one. Example: a lookup of 12 gives limit 5, so a vars[6]
                        // of 11375 (swing 5) replaces the small push with a full 1986 launch,
                        // leftward when swing is negative.
                        int frames = ((Engine) hero).audio.lookup(81);
                        int swing = me1.target.vars[6] / 2275;
                        int limit = frames / 2 - 1;
                        if (Math.abs(swing) >= limit) {
                           me1.flags &= ~1;
                           me1.speedX = 1986;
                           me1.speedY = -6208;
                           if (swing < 0) {
                              me1.flags |= 1;
                              me1.speedX = -me1.speedX;
                           }
                        }

                        if (hasFlag(4)) {
                           me1.startAnim(173, 46);
                        } else {
                           me1.startAnim(6, 46);
                        }

                        // Hands the target back in state 2 and forgets it.
                        me1.target.state = 2;
                        me1.target = null;
                     }
                     break;
                  }
                  case 10:
                     handleCombo(false);
                     break;
                  // Dash toward lastHit. While speedX is non-zero it tries to place the character
                  // with its box side on the near edge of lastHit; success clears lastHit and
                  // speedX, and the next tick ends the dash in combo state 10.
                  case 11: {
                     Player me1 = this;
                     switch (animCode()) {
                        case 234:
                           if (me1.speedX != 0) {
                              me1.posX += me1.speedX;
                              me1.posX -= me1.speedX;
                              int hitX = lastHit.posX;
                              int edge;
                              if (me1.speedX > 0) {
                                 edge = hitX + lastHit.box[0];
                              } else {
                                 edge = hitX + lastHit.box[2];
                              }

                              boolean b;
                              // Snaps posX so that box[2] or box[0], picked by direction, sits on
                              // the edge. Example: moving right with edge 20000 and box[2] 1280
                              // gives posX 18720.
                              if (b = Level.canMoveTo(me1, edge, me1.posY, 5120)) {
                                 me1.posX = edge;
                                 if (me1.speedX > 0) {
                                    me1.posX -= me1.box[2];
                                 } else {
                                    me1.posX -= me1.box[0];
                                 }

                                 lastHit = null;
                                 me1.speedX = 0;
                              }
                              break;
                           }
                           me1.startAnim(me1.action, 128);
                           me1.setState(10, 1);
                           break;
                        default:
                           break;
                     }
                     break;
                  }
                  case 16: {
                     Player me1 = this;
                     // The status codes differ only in their second value, 10 or 3, by difficulty.
                     if (!easy) {
                        setStatus(16416, 10);
                     } else {
                        setStatus(16416, 3);
                     }

                     if (me1.target != null && !Level.linked(me1.target, me1, true)) {
                        me1.target = null;
                     }

                     // Action bit 0x8000 remembers overlap with a tile from Tiles.findTile, so the
                     // effect spawns only on the first tick of each overlap; the same bit weakens
                     // lift and gravity further down.
                     int hit;
                     if ((hit = Tiles.findTile(me1)) >= 0 && (me1.action & 0x8000) == 0) {
                        Effects.spawnFx(1073741824, 0, 165, me1.posX >> 8, Game.markers[hit][1] >> 8, 30, 0);
                     }

                     if (hit >= 0) {
                        me1.action |= 0x8000;
                     } else {
                        me1.action &= ~0x8000;
                     }

                     // Zero vertical speed counts as landed when ground info has 0x10, or when
                     // speedX matched the last non-zero value; the feet then snap to the 5120
                     // grid. Example: box[3] 0 and posY 10000 give (10000 + 256) / 5120 = 2, so
                     // posY becomes 10240 - 256 = 9984.
                     if (me1.speedY == 0) {
                        if ((me1.tileGrid[2][0] & 0x10) != 0 || lastSpeed == me1.speedX && lastSpeed != 0) {
                           me1.posY += me1.box[3];
                           // setState and land run only while state is still 16.
                           if (me1.state == 16) {
                              me1.startAnim(0, 128);
                              me1.setState(0, 0);
                              Game.pendingEvent = -1;
                              me1.land();
                              me1.speedY = 0;
                           }

                           me1.posY = (me1.posY + me1.box[3] + 256) / 5120 * 5120 - 256 - me1.box[3];
                           break;
                        }
                        lastSpeed = me1.speedX;
                     }

                     // Variable jump height. While action has 0x200, the key in vars[5] is held
                     // and hasFlag(4) is false, each tick adds 310 of lift (217 over a tile), down
                     // to -7449. Letting go clears 0x200 so lift cannot resume; 0x40 blocks lift
                     // unless falling, 0x80 unless rising.
                     if (((me1.action & 0x40) == 0 || me1.speedY > 0) && ((me1.action & 0x80) == 0 || me1.speedY < 0) && (me1.action & 0x200) != 0) {
                        if (Game.isKeyDown(me1.vars[5], true) && !hasFlag(4)) {
                           int lift = 310;
                           if ((me1.action & 0x8000) != 0) {
                              lift = 217;
                           }

                           me1.speedY -= lift;
                           if (me1.speedY < -7449) {
                              me1.speedY = -7449;
                           }
                        } else {
                           me1.action &= ~0x200;
                        }
                     }

                     if (me1.animCode() == 173) {
                        me1.flags |= 0x1000;
                     }

                     // Pushing against the facing turns the character around, except during anim
                     // 6.
                     if (me1.canAccelerate(false) || (me1.flags & 1) == 0 && Game.isKeyDown(2, true) || (me1.flags & 1) != 0 && Game.isKeyDown(8, true)) {
                        if (me1.animCode() != 6) {
                           me1.flipDirection();
                        }
                     }

                     int anim;
                     int group;
                     // When a slope frame finishes, it steps back one frame and falls back to the
                     // group base once it drops below the group's first frame. Example: anim 20
                     // (group 2) restarts as 19, while anim 17 becomes 16, which is below 17, so
                     // it restarts as 2.
                     if (me1.advanceAnim() && (group = mapAnimGroup(anim = me1.animCode())) != anim) {
                        anim--;
                        switch (group) {
                           case 2:
                              if (anim < 17) {
                                 anim = 2;
                              }
                              break;
                           case 3:
                              if (anim < 26) {
                                 anim = 3;
                              }
                              break;
                           case 4:
                              if (anim < 35) {
                                 anim = 4;
                              }
                              break;
                           case 6:
                              if (anim < 44) {
                                 anim = 6;
                              }
                              break;
                           case 172:
                              anim = 172;
                              break;
                           default:
                              break;
                        }

                        me1.startAnim(anim, 14);
                     }

                     // Once descending, with no special animation and action bits 0x1c0 and 4
                     // clear, a fall frame starts: 8 when action has 0x21, else 9, or 9 with mode
                     // 46 after 240 and 241. The character is then turned to face its direction of
                     // travel.
                     if (me1.speedY >= 0 && me1.animCode() != 6 && me1.animCode() != 4 && me1.animCode() != 9 && (me1.action & 0x1c0) == 0 && me1.animCode() != 181 && (me1.action & 4) == 0) {
                        if (me1.animCode() != 241 && me1.animCode() != 240) {
                           if ((me1.action & 0x21) != 0) {
                              me1.startAnim(8, 14);
                           } else {
                              me1.startAnim(9, 14);
                           }
                        } else {
                           me1.startAnim(9, 46);
                        }

                        me1.flags |= 0x1000;
                        if ((me1.flags & 1) == 0 && me1.speedX < 0 || (me1.flags & 1) != 0 && me1.speedX > 0) {
                           me1.flipDirection();
                        }
                     }
                     break;
                  }
                  // Hit-stun from onHit. When not easy, anim 79 plays out, then state returns to 0
                  // and tryGameOver runs. Otherwise 744 of gravity is added each tick until ground
                  // info shows 0x10.
                  case 19: {
                     Player me1 = this;
                     handleInput();
                     if (!easy) {
                        if (hero.animCode() != 79) {
                           hero.startAnim(79, 14);
                        }

                        if (hero.animCode() == 79 && me1.advanceAnim()) {
                           me1.setState(0, 0);
                           me1.startAnim(0, 0);
                           if (!me1.tryGameOver()) {
                              me1.speedY += 744;
                           }
                           break;
                        }
                     }

                     if (me1.speedY == 0 && (me1.tileGrid[2][0] & 0x10) != 0) {
                        me1.posY += me1.box[3];
                        // The same grid snap as in state 16: for non-negative values, ((v >> 8) /
                        // 20 << 8) * 20 equals v / 5120 * 5120.
                        me1.posY = ((me1.posY + me1.box[3] + 256 >> 8) / 20 << 8) * 20 - 256 - me1.box[3];
                        me1.setState(0, 0);
                        me1.startAnim(0, 0);
                        if (me1.tryGameOver()) {
                           break;
                        }
                     }

                     me1.speedY += 744;
                     break;
                  }
                  // Scripted sequence started from handleInput under hasFlag(32): anim 180 holds
                  // the character still, 181 calls Tiles.trigger(3, 3, 7) when it ends, and 182
                  // waits for the target or for its own end.
                  case 25: {
                     Player me1 = this;
                     int anim;
                     if ((anim = animCode()) == 180) {
                        me1.speedX = 0;
                        me1.speedY = 0;
                        if (me1.advanceAnim()) {
                           me1.startAnim(181, 0);
                        }

                        break;
                     }

                     if (anim == 181) {
                        if (me1.advanceAnim()) {
                           me1.startAnim(182, 128);
                           Tiles.trigger(3, 3, 7);
                        }

                        break;
                     }

                     if (anim == 182) {
                        // Kind 65538, or kind 44 with vars[8] of 1, cuts the sequence short by
                        // dropping the hero at 1134 downward; kind 44 also sets levelDone and
                        // lines the hero up with it.
                        if (hero.target != null) {
                           if (hero.target.kind == 65538) {
                              me1.startAnim(9, 0);
                              hero.setState(16, 0);
                              hero.speedY = 1134;
                              break;
                           }

                           if (hero.target.kind == 44 && hero.target.vars[8] == 1) {
                              levelDone = true;
                              me1.startAnim(9, 0);
                              hero.setState(16, 0);
                              hero.speedY = 1134;
                              hero.posX = hero.target.posX;
                              break;
                           }
                        }

                        // At the end, the state that setState saved on entry is restored. A
                        // kind-65537 target more than 5120 away by Game.scaleOf and not yet passed
                        // sets Sprite.deathFlag; with vars[12] 0 it counts as passed when left of
                        // the hero, with 1 when right.
                        if (me1.advanceAnim()) {
                           me1.startAnim(0, 0);
                           hero.setState(me1.prevState, me1.prevFlags);
                           if (hero.target != null) {
                              boolean passed = hero.target.vars[12] == 0 && hero.target.posX < hero.posX || hero.target.vars[12] == 1 && hero.target.posX > hero.posX;
                              if (hero.target.kind == 65537 && Game.scaleOf(hero.target.posX - hero.posX) > 5120 && !passed) {
                                 Sprite.deathFlag = true;
                              }
                           }
                        }
                     }
                     break;
                  }
                  default:
                     break;
               }

               // speedCap by priority: 6456 with hasFlag(2), 1489 on ice, 2069 with status codes
               // when grabbing, the previous cap (status only) in the air, and 1293 otherwise.
               if (hasFlag(2)) {
                  if (isMoving()) {
                     speedCap = 6456;
                  } else {
                     speedCap = 6456;
                  }
               } else if (isOnIce()) {
                  speedCap = 1489;
               } else if (isGrabbing()) {
                  speedCap = 2069;
                  setStatus(294270, 3);
               } else if (state == 16) {
                  setStatus(16416, 3);
               } else {
                  speedCap = 1293;
               }

               // Physics for whatever state the handler left.
               switch (state) {
                  case 0:
                  // Ground states: anims 12, 13, 199 and 200 pass 651 (with hasFlag(2)) or 155 to
                  // changeSpeed, and a moving 172 passes 768. Otherwise checkPath fits the
                  // animation to speed, and input picks the changeSpeed amount.
                  case 3: {
                     Player me2 = me;
                     if (me.animCode() == 12 || me2.animCode() == 13 || me2.animCode() == 199 || me2.animCode() == 200) {
                        if (hasFlag(2)) {
                           me2.changeSpeed(651, false, true, me2.speedCap);
                        } else {
                           me2.changeSpeed(155, false, true, me2.speedCap);
                        }
                        break;
                     }

                     if (me2.animCode() == 172 && me2.speedX != 0) {
                        me2.changeSpeed(768, false, true, me2.speedCap);
                        break;
                     }

                     boolean b;
                     // When checkPath returns false, no input-driven speed change is made this
                     // tick.
                     if (b = me2.checkPath(Math.abs(me2.speedX))) {
                        if (!isLandingState(me2.animCode()) && hasFlag(1) && Game.isKeyDown(16416, true)) {
                           me2.prepareJump();
                        }

                        if (me2.canDecelerate(true)) {
                           me2.changeSpeed(186, true, true, me2.speedCap);
                        } else if (me2.canAccelerate(true)) {
                           if (me2.animCode() == 6) {
                              me2.changeSpeed(186, false, true, 5009);
                           } else {
                              if (me2.animCode() == 2) {
                                 me2.startAnim(0, 0);
                              }

                              if (isLandingState(me2.animCode())) {
                                 me2.flipDirection();
                              } else if (me2.animCode() != 2) {
                                 me2.chooseAction();
                              }
                           }
                        } else if (me2.speedX > 6456) {
                           // Above 6456 only 124 is passed; anims 2 and 3 use 325.
                           me2.changeSpeed(124, false, true, me2.speedCap);
                        } else if (me2.animCode() == 6) {
                           me2.changeSpeed(186, false, true, me2.speedCap);
                        } else if (me2.animCode() == 2 || me2.animCode() == 3) {
                           me2.changeSpeed(325, false, true, me2.speedCap);
                        } else {
                           me2.changeSpeed(186, false, true, me2.speedCap);
                        }
                     }

                     // Caps speedX and zeroes any speed that points against the facing. Example:
                     // facing left (bit 0 set) with speedX 300 gives 0.
                     if (me2.speedX > me2.speedCap) {
                        me2.speedX = me2.speedCap;
                     }

                     if ((me2.flags & 1) != 0 && me2.speedX > 0) {
                        me2.speedX = 0;
                     }

                     if ((me2.flags & 1) == 0 && me2.speedX < 0) {
                        me2.speedX = 0;
                     }
                     break;
                  }
                  // Riding a segment: shapes with attribute 0x2000 force moveSpeed to 4966 and
                  // skip the rest.
                  case 1:
                  case 2: {
                     Player me2 = me;
                     int attr;
                     if (((attr = Level.attrOf(me.tileX)) & 0x2000) != 0) {
                        me2.moveSpeed = 4966;
                        break;
                     }

                     boolean b = me2.checkPath(me2.moveSpeed);
                     if (me2.isOnLadder()) {
                        b = true;
                     }

                     // forward and backward start from the pressed direction and are resolved
                     // against the travel direction in vars[0]; cells with 0x8000 invert the
                     // result.
                     if (b) {
                        boolean reversed = (Level.cellFlags(me2.tileX, me2.tileY) & 0x8000) != 0;
                        boolean facingRight = (me2.flags & 1) == 0;
                        boolean movingRight = me2.vars[0] > 0;
                        // forward: pushing along the path, backward: pushing against it
                        boolean forward = me2.canDecelerate(true);
                        boolean backward = me2.canAccelerate(true);
                        if (forward) {
                           forward = me2.vars[0] == 0 ? true : (facingRight ? movingRight : !movingRight);
                           if (reversed) {
                              forward = !forward;
                           }

                           backward = !forward;
                        } else if (backward && me2.action != 2) {
                           if (me2.vars[0] == 0) {
                              forward = false;
                           } else if (facingRight) {
                              forward = !movingRight;
                           } else {
                              forward = movingRight;
                           }

                           if (reversed) {
                              forward = !forward;
                           }

                           backward = !forward;
                        }

                        // The segment endpoints are read from Sprite.lineX1 to lineY2 after
                        // markCell. forward and backward swap when the current segment runs the
                        // other way in x from segment 0 of the shape, or when segment 0 runs right
                        // to left.
                        if ((forward || backward) && !reversed) {
                           Level.markCell(me2.tileX, me2.tileY);
                           if (Sprite.lineX1 != Sprite.lineX2) {
                              boolean segmentRight = Sprite.lineX1 > Sprite.lineX2;
                              Level.markCell(me2.tileX, 0);
                              if (segmentRight != (Sprite.lineX1 > Sprite.lineX2) || Sprite.lineX1 > Sprite.lineX2) {
                                 boolean swap = forward;
                                 forward = backward;
                                 backward = swap;
                              }
                           }
                        }

                        // Requires hasFlag(1) and the attack key.
                        if (!isLandingState(me2.animCode()) && hasFlag(1) && Game.isKeyDown(16416, true)) {
                           me2.prepareJump();
                        }

                        // Acceleration per tick is 496 on 0x800 cells where isOnLadder is false,
                        // 322 on 0x200 cells and 372 elsewhere.
                        if (forward) {
                           if ((Level.cellFlags(me2.tileX, me2.tileY) & 0x800) != 0 && !me2.isOnLadder()) {
                              me2.moveSpeed += 496;
                           } else if ((Level.cellFlags(me2.tileX, me2.tileY) & 0x200) != 0) {
                              me2.moveSpeed += 322;
                           } else {
                              me2.moveSpeed += 372;
                           }
                        } else if (me2.isMoving() && (Level.cellFlags(me2.tileX, me2.tileY) & 0x200) == 0) {
                           // Slowing on cells without 0x200. A backward push removes 868 in anim
                           // 6, 1116 with isOnLadder and 744 on ice. With no push, it removes 124
                           // above 6456, 248 in action 2, and otherwise 325, 744, 248 or 496 by
                           // animation and surface, unless shouldBrake holds.
                           if (me2.animCode() != 13 && me2.animCode() != 12 && me2.animCode() != 199 && me2.animCode() != 200) {
                              if (backward) {
                                 if (me2.animCode() == 6) {
                                    me2.moveSpeed -= 868;
                                 } else if (me2.isOnLadder()) {
                                    me2.moveSpeed -= 1116;
                                 } else if (me2.isOnIce()) {
                                    me2.moveSpeed -= 744;
                                 } else {
                                    // A backward push during a landing animation turns the
                                    // character and restarts it at 372.
                                    if (isLandingState(me2.animCode())) {
                                       me2.flipDirection();
                                       me2.moveSpeed = 372;
                                       break;
                                    }

                                    if (!me2.shouldBrake()) {
                                       me2.chooseAction();
                                    }
                                 }
                              } else if (me2.moveSpeed > 6456) {
                                 me2.moveSpeed -= 124;
                              } else if (me2.action == 2) {
                                 if (!me2.shouldBrake()) {
                                    me2.moveSpeed -= 248;
                                 }
                              } else if (!me2.shouldBrake()) {
                                 if (me2.animCode() != 2 && me2.animCode() != 3) {
                                    if (me2.isOnLadder()) {
                                       me2.moveSpeed -= 744;
                                    } else if (me2.isOnIce()) {
                                       me2.moveSpeed -= 248;
                                    } else {
                                       me2.moveSpeed -= 496;
                                    }
                                 } else {
                                    me2.moveSpeed -= 325;
                                 }
                              }
                           } else if (hasFlag(2)) {
                              me2.moveSpeed -= 651;
                           } else {
                              me2.moveSpeed -= 155;
                           }
                        }

                        // moveSpeed is kept within 0 to speedCap before the animation checks.
                        if (me2.moveSpeed < 0) {
                           me2.moveSpeed = 0;
                        }

                        if (me2.moveSpeed > me2.speedCap) {
                           me2.moveSpeed = me2.speedCap;
                        }

                        if (me2.animCode() == 13 || me2.animCode() == 12 || me2.animCode() == 199 || me2.animCode() == 200 || me2.animCode() == 241) {
                           break;
                        }

                        if (me2.animCode() == 240) {
                           if (me2.moveSpeed == 0) {
                              me2.startAnim(241, 0);
                           }
                           break;
                        }
                     }

                     // Adds the slope term from computeSteer. A positive term is multiplied by 6
                     // when not rising and action is not 2; example: steer 384 adds 2304.
                     if (me2.isMoving()) {
                        if (me2.animCode() != 0 && me2.animCode() != 172 && me2.animCode() != 10 && me2.animCode() != 11
                              && (me2.moveSpeed != 0 || (Level.cellFlags(me2.tileX, me2.tileY) & 0x200) != 0)) {
                           int w = me2.steer;
                           if (me2.speedY >= 0 && w > 0 && me2.action != 2) {
                              w *= 6;
                           }

                           me2.moveSpeed += w;
                        }

                        if (me2.moveSpeed < 0) {
                           me2.moveSpeed = 0;
                        }

                        if (me2.moveSpeed > me2.speedCap) {
                           me2.moveSpeed = me2.speedCap;
                        }

                        // Too slow to stay on: below 1489, or below 4238 on 0x1000 shapes. A
                        // stopped 0x200 cell turns the character and restarts it at 372. A
                        // reversed or ladder cell detaches it when four times the segment's width
                        // exceeds its height.
                        if (me2.moveSpeed < 1489 || me2.moveSpeed < 4238 && (Level.attrOf(me2.tileX) & 0x1000) != 0) {
                           if ((Level.cellFlags(me2.tileX, me2.tileY) & 0x200) != 0) {
                              if (me2.moveSpeed == 0) {
                                 me2.flipDirection();
                                 me2.moveSpeed += 372;
                                 break;
                              }
                           } else if (((Level.cellFlags(me2.tileX, me2.tileY) & 0x8000) != 0
                                 || (Level.cellFlags(me2.tileX, me2.tileY) & 0x100) != 0)
                                 && (me2.speedY <= 0 || (Level.cellFlags(me2.tileX, me2.tileY) & 0x100) != 0)) {
                              Level.markCell(me2.tileX, me2.tileY);
                              // Example: endpoints 1000 apart in x and 3000 in y give 4000 > 3000,
                              // so the character leaves with Level.markTrail speeds. Horizontally
                              // it keeps three quarters of scratch[0], or the full value when that
                              // falls under 768 (800 gives 600, so 800 is used), and zero on
                              // ladder cells.
                              if (Math.abs(Sprite.lineX1 - Sprite.lineX2) << 2 > Math.abs(Sprite.lineY1 - Sprite.lineY2)) {
                                 Level.markTrail(2483, me2.tileX, me2.tileY);
                                 me2.speedX = Sprite.scratch[0] * 3 / 4;
                                 if (Math.abs(me2.speedX) < 768) {
                                    me2.speedX = Sprite.scratch[0];
                                 }

                                 if (me2.isOnLadder()) {
                                    me2.speedX = 0;
                                 }

                                 me2.speedY = Sprite.scratch[1];
                                 me2.setState(16, 192);
                                 me2.vars[4] = 0;
                                 me2.posX += (me2.box[0] + me2.box[2]) / 2;
                                 me2.posY += me2.box[3];
                                 me2.startAnim(9, 14);
                                 // A tileX of -1 marks the character as off every shape.
                                 me2.tileX = -1;
                                 break;
                              }
                           }
                        }

                        // Stopped on a segment: action 2 ends with a reversed facing. When
                        // shouldBrake holds, a negative steer restarts at 1489 after turning,
                        // unless a backward push just flips it; otherwise it restarts at 993.
                        // Failing that, idle frames are chosen, and placeOn seats the character
                        // and returns facingLeft.
                        if (me2.moveSpeed == 0) {
                           if (me2.action == 2) {
                              me2.facingLeft = !me2.facingLeft;
                              me2.startAnim(0, 0);
                           }

                           me2.action = 0;
                           boolean place = true;
                           if (me2.shouldBrake()) {
                              if (me2.steer < 0) {
                                 if (me2.canAccelerate(true)) {
                                    me2.flipDirection();
                                    break;
                                 }

                                 me2.facingLeft = !me2.facingLeft;
                                 me2.computeSteer();
                                 me2.moveSpeed = 1489;
                                 me2.action = 2;
                              } else {
                                 me2.computeSteer();
                                 me2.moveSpeed = 993;
                              }

                              place = false;
                           } else if (me2.animCode() != 11 && me2.animCode() != 10 && me2.animCode() != 0 && me2.animCode() != 172 && me2.animCode() != 6 && me2.animCode() != 7 && me2.animCode() != 179 && me2.animCode() != 178 && me2.animCode() != 177 && me2.animCode() != 182 && (me2.animCode() < 183 || me2.animCode() > 196) && me2.animCode() != 197 && me2.animCode() != 198 && me2.animCode() != 199 && me2.animCode() != 200 && me2.animCode() != 201 && me2.animCode() != 202 && me2.animCode() != 203 && me2.animCode() != 241 && me2.animCode() != 240) {
                              if (me2.isNearTarget()) {
                                 me2.startAnim(me2.chooseAnim(10), 256);
                              } else {
                                 me2.startAnim(0, 256);
                              }
                           }

                           if (place) {
                              me2.facingLeft = Level.placeOn(me2, me2.tileX, me2.tileY, 0, 0, (me2.flags & 1) == 0);
                           }
                        }
                     }
                     break;
                  }
                  // Swinging: Effects.attach drives the position, so the character's own speed is
                  // held at zero.
                  case 7:
                     me.speedY = 0;
                     me.speedX = 0;
                     break;
                  // Gravity applies unless action has 0x100: 512 per tick, 1024 with action bit 1
                  // and 1280 with bit 2, lowered to 409, 819 and 1024 over a tile. Example: action
                  // 1537 (0x601) adds 1024. Action bit 0x10 adds 512 and leaves at once, skipping
                  // air control and the fall cap.
                  case 16: {
                     Player me2 = me;
                     if ((me.action & 0x100) == 0) {
                        int gravFw = 512;
                        int gravBw = 1024;
                        int gravJump = 1280;
                        if ((me2.action & 0x8000) != 0) {
                           gravFw = 409;
                           gravBw = 819;
                           gravJump = 1024;
                        }

                        if ((me2.action & 1) != 0) {
                           me2.speedY += gravBw;
                        } else if ((me2.action & 2) != 0) {
                           me2.speedY += gravJump;
                        } else {
                           if ((me2.action & 0x10) != 0) {
                              me2.speedY += gravFw;
                              break;
                           }
                           me2.speedY += gravFw;
                        }
                     }

                     // Air control is skipped when both 0x40 and 0x80 are set; otherwise input
                     // nudges speedX through changeSpeed, and falling speed is capped at 4608.
                     if ((me2.action & 0xc0) != 192) {
                        int group = mapAnimGroup(me2.animCode());
                        int airControl = 1792;
                        if (group == 4) {
                           airControl = 2139062143;
                        }

                        boolean pushForward = (me2.flags & 1) == 0 && Game.isKeyDown(8776, true);
                        boolean pushBack = (me2.flags & 1) != 0 && Game.isKeyDown(4242, true);
                        if ((me2.action & 0x40) == 0 || me2.speedY > 0) {
                           if ((me2.action & 0x80) == 0 || me2.speedY < 0) {
                              if (group != 181) {
                                 if (!pushForward && !pushBack) {
                                    if (me2.canAccelerate(true)) {
                                       me2.changeSpeed(768, false, false, airControl);
                                    } else if ((me2.action & 0x204) == 0) {
                                       me2.changeSpeed(128, false, true, airControl);
                                    }
                                 } else {
                                    int accel = 768;
                                    // With action 0x4000 while rising, the push drops from 768 to
                                    // 128.
                                    if ((me2.action & 0x4000) != 0 && me2.speedY < 0) {
                                       accel = 128;
                                    }

                                    me2.changeSpeed(accel, true, false, 1792);
                                 }
                              }
                           }
                        }

                        if (me2.speedY >= 4608) {
                           me2.speedY = 4608;
                        }
                     }
                     break;
                  }
                  default:
                     break;
               }

               // A vars[19] of 1 on hero keeps it 5120 inside the horizontal bounds and moves it
               // so its box stays within the vertical ones.
               Sprite heroSprite;
               // right/left edges, top/bottom edges
               if ((heroSprite = hero).vars[19] == 1) {
                  if (heroSprite.posX < Game.bounds[0] + 5120) {
                     heroSprite.posX = Game.bounds[0] + 5120;
                  } else if (heroSprite.posX > Game.bounds[2] - 5120) {
                     heroSprite.posX = Game.bounds[2] - 5120;
                  }

                  if (heroSprite.box[1] < Game.bounds[1]) {
                     heroSprite.posY += Game.bounds[1] - heroSprite.box[1];
                  } else if (heroSprite.box[3] > Game.bounds[3]) {
                     heroSprite.posY -= heroSprite.box[3] - Game.bounds[3];
                  }
               }

               // A camTarget in state 1 walls the hero in 7680 from the view edges, on the sides
               // flagged in its vars[2] (1 left, 4 right). Example: viewLeft 100 gives a left
               // limit of 25600 + 7680 = 33280, and speedX is zeroed there.
               if (Game.camTarget != null && Game.camTarget.state == 1) {
                  Sprite cam = Game.camTarget;
                  Sprite body = heroSprite;
                  int sides;
                  if (((sides = cam.vars[2]) & 1) != 0 && body.posX < (Game.viewLeft << 8) + 7680) {
                     body.posX = (Game.viewLeft << 8) + 7680;
                     body.speedX = 0;
                  }

                  if ((sides & 4) != 0 && body.posX > (Game.viewX + Game.viewW << 8) - 7680) {
                     body.posX = (Game.viewX + Game.viewW << 8) - 7680;
                     body.speedX = 0;
                  }
               }

            }
         }
      }
   }

   /**
    * For kind 196608 it first saves the old state and action, then sets collision bits and the
    * animation to suit the new state.
    */
   public final void setState(int newState, int newFlags) {
      if (kind == 196608) {
         prevState = state;
         prevFlags = action;
      }

      state = newState;
      action = newFlags;
      if (kind == 196608) {
         // With the hero not riding and a non-negative state, collision bits 0x70 are set and
         // tileX is cleared, except in state 25. When riding, the bits are cleared and the
         // animation is picked for grabbing, 0x1000 shapes, ice or a return from combo state 10;
         // grabbing starts at no less than 1489.
         if (!hero.isMoving() && (state & 0x80000000) == 0) {
            if (state != 25) {
               collisionFlags |= 0x70;
               tileX = -1;
            }
         } else {
            collisionFlags &= ~0x70;
            if (isGrabbing()) {
               if (moveSpeed < 1489) {
                  moveSpeed = 1489;
               }

               Sound.playSfx(0, 15, false);
               startAnim(69, 14);
            } else if (isMoving() && (Level.attrOf(tileX) & 0x1000) != 0) {
               startAnim(68, 14);
            } else if (isOnIce()) {
               startAnim(241, 0);
            } else if (prevState == 10) {
               startAnim(0, 0);
            }
         }

         // Entering state 0 forgets the segment last left, so findExit may attach to it again.
         if (state == 0) {
            lastIndex = -1;
         }
      }

   }

   /**
    * Upgrades or downgrades the running animation until it fits speed; the caller applies
    * input-driven speed only when the result is true. Each startAnim followed by continue re-runs
    * the switch with the new code, and the loop stops when a case accepts or the code stops
    * changing. Example: anim 2 at 6000 becomes 3, then 4, which accepts.
    */
   private boolean checkPath(int speed) {
      boolean z;
      int firstAnim;
      do {
         z = false;
         int group = firstAnim = animCode();
         boolean forward = canDecelerate(true);
         if (isMoving()) {
            group = mapAnimGroup(animCode());
         }

         switch (group) {
            // Group 0 falls through into 10, 11 and 172. Zero speed leaves the code unchanged and
            // ends the loop with false; any other speed starts anim 2, or keeps 172.
            case 0:
               // A pendingEvent of 0 is cleared to -1 on the way.
               if (Game.pendingEvent == 0) {
                  Game.pendingEvent = -1;
               }
            case 10:
            case 11:
            case 172:
               if (speed == 0) {
                  continue;
               }

               startAnim(firstAnim == 172 ? 172 : 2, 14);
               break;
            case 2:
               if (speed >= 1986) {
                  startAnim(3, 14);
                  continue;
               }

               z = true;
               continue;
            case 3:
               if (speed >= 5463) {
                  startAnim(4, 14);
                  continue;
               }

               if (speed < 1986 && !forward) {
                  startAnim(firstAnim == 172 ? 172 : 2, 14);
                  continue;
               }

               z = true;
               continue;
            case 4:
               if (speed < 5463 && !forward) {
                  startAnim(3, 14);
                  continue;
               }

               z = true;
               continue;
            case 6:
               if (speed < 481 && !forward) {
                  startAnim(firstAnim == 172 ? 172 : 2, 14);
                  continue;
               }

               z = true;
               continue;
            case 12:
            case 13:
            case 199:
            case 200:
            case 201:
            case 202:
            case 203:
               break;
            case 68:
               z = true;
               continue;
            case 69:
               if (speed < speedCap) {
                  break;
               }
               continue;
            // These groups and 182 return false at once, so no speed change is applied.
            case 82:
            case 95:
            case 108:
            case 121:
            case 134:
            case 147:
               return false;
            case 182:
               return false;
            case 240:
               z = true;
               continue;
            // Anim 241 at rest ends the loop with false; with any speed it switches to 240 and
            // accepts.
            case 241:
               if (speed != 0) {
                  startAnim(240, 10);
                  break;
               }
               continue;
            default:
               continue;
         }

         z = true;
      } while (!z && firstAnim != animCode());

      return z;
   }

   /**
    * Reversed cells (0x8000) give true. On one-way shapes (attribute low nibble 1) without cell
    * bit 0x1000, a cell without 0x400 asks whether chooseAnim(2) picks a slope frame, and a cell
    * with it checks which half of the segment the character is on and then dy >= dx / 2. Other
    * cells compare Game.slopeOf of the segment angle with 50.
    */
   private boolean shouldBrake() {
      if (tileX < 0) {
         return false;
      } else {
         int cell;
         if (((cell = Level.cellFlags(tileX, tileY)) & 0x8000) != 0) {
            return true;
         } else {
            Level.markCell(tileX, tileY);
            int dx = Math.abs(Sprite.lineX1 - Sprite.lineX2) >> 8;
            int dy = Math.abs(Sprite.lineY1 - Sprite.lineY2) >> 8;
            if ((Level.attrOf(tileX) & 0xf) == 1 && (Level.cellFlags(tileX, tileY) & 0x1000) == 0) {
               if ((cell & 0x400) == 0) {
                  if (chooseAnim(2) != 2) {
                     return true;
                  }

                  return false;
               } else {
                  if (Sprite.lineY1 > Sprite.lineY2 && posX > (Sprite.lineX1 + Sprite.lineX2) / 2 || Sprite.lineY1 < Sprite.lineY2 && posX < (Sprite.lineX1 + Sprite.lineX2) / 2) {
                     return false;
                  }

                  if (dy >= dx / 2) {
                     return true;
                  }

                  return false;
               }
            } else {
               int slope;
               if ((slope = Game.slopeOf(Game.angleOf(dx, dy))) >= 50) {
                  return true;
               }

               return false;
            }
         }
      }
   }

   /**
    * Reversed cells give true, as do slopes just below the 50 at which shouldBrake's slope test
    * starts.
    */
   private boolean isNearTarget() {
      int cell;
      if (((cell = Level.cellFlags(tileX, tileY)) & 0x8000) != 0) {
         return true;
      } else {
         Level.markCell(tileX, tileY);
         int slope;
         // 41..49
         if ((slope = Game.slopeOf(Game.angleOf(Math.abs(Sprite.lineX1 - Sprite.lineX2) >> 8, Math.abs(Sprite.lineY1 - Sprite.lineY2) >> 8))) > 40 && slope < 50) {
            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * Picks a turn animation: 200 when hasFlag(1) and findNearby finds a sprite behind (false looks
    * opposite the facing), 13 at Level.speedOf 5463 or more, and 12 otherwise.
    */
   private void chooseAction() {
      if (animCode() != 13 && animCode() != 12 && animCode() != 199 || animCode() != 200) {
         Sprite nearby;
         if (hasFlag(1) && (nearby = findNearby(false, false)) != null) {
            startAnim(200, 14);
            return;
         }

         int speed;
         if ((speed = Level.speedOf(this)) >= 5463) {
            startAnim(13, 14);
            return;
         }

         startAnim(12, 14);
      }
   }

   /**
    * Covers 199 and 201 to 203; callers test 200 separately where they need it.
    */
   private static boolean isLandingState(int anim) {
      return anim == 199 || anim == 201 || anim == 202 || anim == 203;
   }

   /**
    * Starts 199 unless a jump or turn animation is already running.
    */
   private void prepareJump() {
      if (isLandingState(animCode()) || animCode() == 240 || animCode() == 13 || animCode() == 12 || animCode() == 199 || animCode() == 200) {
         return;
      }

      startAnim(199, 14);
   }

   /**
    * vars[30] counts down in updateState, and while it is above zero canDecelerate reports true.
    */
   public final void setDelay(int delay) {
      vars[30] = delay;
   }

   /**
    * While riding, it reads the keys directly: 8256 when facing right, or 4112 when facing left,
    * gives true. canDecelerate tests the same two masks with the facing swapped. Off segments, the
    * Sprite version decides.
    */
   public final boolean canAccelerate(boolean forceCheck) {
      if (isMoving()) {
         if (facingLeft || !Game.isKeyDown(8256, true)) {
            if (facingLeft && Game.isKeyDown(4112, true)) {
               return true;
            }

            return false;
         } else {
            return true;
         }
      } else {
         return super.canAccelerate(forceCheck);
      }
   }

   /**
    * A delay from setDelay overrides input entirely.
    */
   public final boolean canDecelerate(boolean forceCheck) {
      if (vars[30] > 0) {
         return true;
      } else if (isMoving()) {
         if (facingLeft && Game.isKeyDown(8256, true)) {
            return true;
         } else {
            if (!facingLeft) {
               if (Game.isKeyDown(4112, true)) {
                  return true;
               }
            }

            return false;
         }
      } else {
         return super.canDecelerate(forceCheck);
      }
   }

   /**
    * Computes steer, the per-tick speed change from the slope. The base is 512, 384 in state 2,
    * 2560 on 0x4000 cells and 0 on ladder cells. Flat segments give 0, vertical ones the full
    * base, and others the base scaled by height over length. Example: height 30 and Effects.dist
    * 50 after >> 8 give 512 * 30 / 50 = 307.
    */
   public final void computeSteer() {
      int acc = 512;
      if (state == 2) {
         acc = 384;
      }
      if ((Level.cellFlags(this.tileX, this.tileY) & 0x4000) != 0) {
         acc = 2560;
      }

      if (isOnLadder()) {
         acc = 0;
      }

      short tx = this.tileX;
      short ty = this.tileY;
      boolean left = this.facingLeft;
      int magnitude = acc;
      short seg = ty;
      short shape = tx;
      Level.markCell(tx, seg);
      int result;
      if (Sprite.lineY1 == Sprite.lineY2) {
         result = 0;
      } else if (Sprite.lineX1 == Sprite.lineX2) {
         if (Sprite.lineY1 < Sprite.lineY2 ^ left) {
            magnitude = -magnitude;
         }

         result = magnitude;
      } else {
         int absX = Math.abs(Sprite.lineX1 - Sprite.lineX2);
         int absY = Math.abs(Sprite.lineY1 - Sprite.lineY2);
         int part = magnitude * (absY >> 8) / (Effects.dist(absX, absY) >> 8);
         // turnDir 1 or 3 negates when exactly one of lineX1 < lineX2 and facingLeft holds, and 2
         // or 4 does the same with lineX1 > lineX2; any other value keeps the sign.
         switch (Level.turnDir(shape, seg)) {
            case 1:
            case 3:
               if (Sprite.lineX1 < Sprite.lineX2 ^ left) {
                  part = -part;
               }

               result = part;
               break;
            case 2:
            case 4:
               if (Sprite.lineX1 > Sprite.lineX2 ^ left) {
                  part = -part;
               }

               result = part;
               break;
            default:
               result = part;
               break;
         }
      }

      steer = result;
   }

   /**
    * Folds slope frame codes into their group base; codes outside the ranges map to themselves.
    * Example: 20 gives 2, 100 gives 4, and 25 falls in a gap and stays 25.
    */
   public static int mapAnimGroup(int anim) {
      if (anim >= 17 && anim <= 24) {
         return 2;
      } else if (anim >= 26 && anim <= 33) {
         return 3;
      } else if (anim >= 35 && anim <= 42) {
         return 4;
      } else if (anim >= 44 && anim <= 51) {
         return 6;
      } else if (anim >= 70 && anim <= 77) {
         return 69;
      } else if (anim >= 83 && anim <= 94) {
         return 4;
      } else if (anim >= 96 && anim <= 107) {
         return 4;
      } else if (anim >= 135 && anim <= 146) {
         return 4;
      } else if (anim >= 109 && anim <= 120) {
         return 4;
      } else if (anim >= 122 && anim <= 133) {
         return 4;
      } else if (anim >= 148 && anim <= 159) {
         return 4;
      } else {
         return anim;
      }
   }

   /**
    * Tests bit 1 of the shape attribute while riding; handleInput reads the same bit as onLedge.
    */
   public final boolean isOnGround() {
      if (isMoving() && (Level.attrOf(tileX) & 1) != 0) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Input handler for states 0, 3 and 19, and for 1 and 2 through handleSpecial. The order is:
    * attack press, ledge behaviour, jump (easy only), drop-offs, attack or throw, then the
    * animation switch, tile slowdown and wall check. A jump or a throw wind-up returns before the
    * later steps can overwrite it.
    */
   private void handleInput() {
      savedX = posX;
      savedY = posY;
      // Read once so that the later checks in this call agree.
      boolean held2304 = Game.isKeyDown(2304, true);
      if (animCode() < 0) {
         startAnim(0, 0);
      }

      if (target != null && !Level.linked(target, this, false)) {
         target = null;
      }

      int anim = animCode();
      boolean onLedge = false;
      // onLedge means riding a shape whose attribute has bit 1.
      if (isMoving()) {
         onLedge = (Level.attrOf(this.tileX) & 1) != 0;
      }

      // When not on a ledge, not in state 19 and not over a tile, hasFlag(16) starts combo state
      // 10 with anim 171 after saving speed and animation for handleCombo; otherwise applyLoad
      // boosts toward 7946.
      if (!onLedge && Game.isKeyDown(16416, false) && state != 19 && Tiles.findTile(this) < 0) {
         if (hasFlag(16)) {
            savedMoveSpeed = Level.speedOf(this);
            savedState = anim;
            handleCombo(true);
            setState(10, 1);
            startAnim(171, 0);
         } else {
            applyLoad(7946);
         }
      }

      if (isMoving()) {
         anim = mapAnimGroup(animCode());
      }
      // On easy, a ledge shape sets the facing by Sprite.sideOf (1 left, 2 right) and forces speed
      // 6456.
      if (onLedge && easy) {
         if (Sprite.sideOf(this.tileX) == 1) {
            hero.flags |= 1;
         } else if (Sprite.sideOf(this.tileX) == 2) {
            hero.flags &= ~1;
         }

         Level.setSpeed(this, 6456, true);
         setStatus(294270, 3);
      }
      // Jump, easy only. lastIndex records the segment being left so findExit does not catch it
      // again at once. Shapes with 0x1000 refuse the jump and fall through to the drop-off checks
      // below.
      if ((!onLedge || !isMoving()) && easy && Game.isKeyDown(1038, true)) {
         int group = anim;
         Player me = this;
         boolean skip;
         jump: {
            if (group == 0 || group == 2 || group == 172 || group == 3 || group == 4 || group == 6 || group == 69 || group == 10 || group == 11
                  || group == 160 || group == 241 || group == 240) {
               boolean moving = me.isMoving();
               boolean up = Game.isKeyDown(1028, false);
               boolean left = Game.isKeyDown(2, true);
               boolean right = Game.isKeyDown(8, true);
               if (up || left || right) {
                  if (moving) {
                     Sprite.hitCode = Level.cellFlags(me.tileX, me.tileY) & 0xf;
                     lastIndex = me.tileX << 16 | me.tileY;
                     if ((Level.attrOf(me.tileX) & 0x1000) != 0) {
                        skip = false;
                        break jump;
                     }

                     if ((Level.cellFlags(me.tileX, me.tileY) & 0x2000) != 0) {
                        me.speedX >>= 1;
                     }
                  }

                  // Jumping off a segment: vars[4] keeps the group. hasFlag(4) uses anim 173 with
                  // action 1537; otherwise anim 6 with 1540 (0x604, with no gravity bit, so the
                  // 512 rate applies). Off ice, the launch speeds come from Level.markTrail
                  // through scratch.
                  if (moving && (Level.cellFlags(me.tileX, me.tileY) & 0x2000) == 0) {
                     me.vars[4] = group;
                     short tx = me.tileX;
                     short ty = me.tileY;
                     if (me.isOnLadder()) {
                        me.speedX = (me.flags & 1) == 0 ? Math.abs(me.speedX) : -Math.abs(me.speedX);
                     }

                     if (hasFlag(4)) {
                        if (me.isOnIce()) {
                           me.startAnim(173, 46);
                           me.speedY = -7449;
                        } else {
                           me.startAnim(173, 0);
                        }

                        me.setState(16, 1537);
                     } else {
                        me.startAnim(6, 256);
                        me.setState(16, 1540);
                     }

                     if (!me.isOnIce()) {
                        Level.markTrail(3973, tx, ty);
                        me.speedX = Sprite.scratch[0];
                        me.speedY = Sprite.scratch[1];
                     }

                     me.vars[5] = up ? 1028 : (left ? 2 : 8);
                     skip = true;
                  } else if (group != 172 && group != 0 && group != 10 && group != 11) {
                     // Jumping from a running group goes straight up at -6952, or -7449 when
                     // Sound.isLoud is true for the level; groups 4 and 6 are set back to -6952.
                     me.setState(16, 1537);
                     me.vars[4] = group;
                     me.speedY = -6952;
                     if (Sound.isLoud(Game.levelId)) {
                        me.speedY = -7449;
                     }

                     me.vars[5] = up ? 1028 : (left ? 2 : 8);
                     if (group == 4 || group == 6) {
                        me.speedY = -6952;
                     }

                     if (hasFlag(4)) {
                        if (me.isOnIce()) {
                           me.speedY = 7449;
                           me.startAnim(173, 46);
                        } else {
                           me.startAnim(173, 14);
                        }
                     } else {
                        me.startAnim(6, 14);
                     }

                     skip = true;
                  } else {
                     // Jumping from idle groups first turns toward the pressed side; a side key
                     // adds 1241 horizontally in that direction.
                     boolean facingRight = (me.flags & 1) == 0;
                     me.vars[5] = up ? 1028 : (left ? 2 : 8);
                     if (facingRight && left || !facingRight && right) {
                        me.flipDirection();
                     }

                     me.setState(16, 1537);
                     me.speedY = -6952;
                     if (Sound.isLoud(Game.levelId)) {
                        me.speedY = -7449;
                     }

                     if (up) {
                        if (hasFlag(4)) {
                           if (me.isOnIce()) {
                              me.speedY = 7449;
                              me.startAnim(173, 46);
                           } else {
                              me.startAnim(173, 14);
                           }
                        } else {
                           me.startAnim(6, 4);
                        }
                     } else {
                        if (hasFlag(4)) {
                           if (me.isOnIce()) {
                              me.speedY = 7449;
                              me.startAnim(173, 36);
                           } else {
                              me.startAnim(173, 4);
                           }
                        } else {
                           me.startAnim(6, 4);
                        }

                        me.speedX = 1241;
                        if (left) {
                           me.speedX = -1241;
                        }
                     }

                     skip = true;
                  }
               } else {
                  skip = false;
               }
            } else {
               skip = false;
            }
         }

         if (skip) {
            return;
         }
      }

      // Riding a 0x4000 shape, or a 0x1000 shape below 4238, drops into the air with anim 9.
      if (isMoving()) {
         if ((Level.attrOf(this.tileX) & 0x4000) != 0) {
            setState(16, 0);
            startAnim(9, 14);
            return;
         }

         if ((Level.attrOf(this.tileX) & 0x1000) != 0 && Math.abs(speedX) < 4238) {
            setState(16, 0);
            startAnim(9, 14);
            return;
         }
      }

      int group = anim;
      Player me = this;
      boolean skip;
      // Attack with hasFlag(1) needs Sprite.ally, an eligible group with ground info or a target,
      // and the ally in state 0 or 3. A kind-65542 sprite ahead within 27306 is struck at 15360 or
      // less, or dashed to through onCollide kind 4. Otherwise combo 227 starts, or wind-up 178
      // when moving or near a flagged sprite.
      if (hasFlag(1)) {
         if (!Game.isKeyDown(16416, (stateMask & 1) == 0) || Sprite.ally == null) {
            skip = false;
         } else {
            boolean canThrow = !(group != 0 && group != 2 && group != 172 && group != 10 && group != 11
                  || me.tileGrid[2][0] == 0 && me.target == null);
            if (!canThrow || Sprite.ally.state != 0 && Sprite.ally.state != 3) {
               skip = false;
            } else {
               Sprite nearby = me.findNearby(true, false);
               // Sprite.scratch[0] holds the distance findNearby found.
               if (!me.isMoving() && nearby != null && nearby.kind == 65542 && Sprite.scratch[0] <= 27306) {
                  if (Sprite.scratch[0] <= 15360) {
                     me.handleCombo(true);
                     me.setState(10, 1);
                     me.startAnim(227, 0);
                  } else {
                     hero.onCollide(nearby, 4, 227);
                  }

                  skip = true;
               } else if (me.isMoving() || nearby != null && (nearby.flagsB & 0x402000) != 0) {
                  if (Sprite.ally.state != 0) {
                     skip = false;
                  } else if (nearby == null || (nearby.flagsB & 0x402000) == 0 || me.state != 0
                        || Math.abs(nearby.posY - me.posY >> 8) >= 2) {
                     me.startAnim(178, 257);
                     skip = true;
                  } else {
                     me.handleCombo(true);
                     me.setState(10, 1);
                     me.startAnim(227, 0);
                     skip = false;
                  }
               } else {
                  me.handleCombo(true);
                  me.setState(10, 1);
                  me.startAnim(227, 0);
                  skip = false;
               }
            }
         }
      } else {
         skip = false;
      }

      if (!skip) {
         int b2;
         // Pressing 2304 from a basic animation stores the mask in vars[8] for anim 7 and turns on
         // a backward push; with hasFlag(32) it starts the state 25 sequence.
         if (((b2 = animCode()) == 0 || b2 == 2 || b2 == 172 || b2 == 3 || b2 == 4 || b2 == 10 || b2 == 11) && held2304) {
            vars[8] = held2304 ? 2304 : 512;
            if (canAccelerate(true) && (b2 == 0 || b2 == 172)) {
               flipDirection();
            }

            if (hasFlag(32) && Game.isKeyDown(2304, false)) {
               hero.startAnim(180, 128);
               hero.setState(25, 0);
               return;
            }
         }

         // Per-animation input; 9 resets to 0 and falls into the idle cases.
         switch (b2) {
            case 9:
               startAnim(0, 0);
            case 0:
            case 10:
            case 11:
            case 172:
               // Idle on a segment near a matching slope picks that frame; off segments, anim 10
               // returns to 0 or starts walking on input.
               if (isMoving() && isNearTarget()) {
                  startAnim(chooseAnim(10), 256);
               } else if (!isMoving() && b2 == 10) {
                  if (canAccelerate(false)) {
                     startAnim(0, 0);
                  }

                  if (canDecelerate(false)) {
                     startAnim(animCode() == 172 ? 172 : 2, 17);
                     break;
                  }
               }

               // A forward push starts walking at 993, set directly on a segment and through
               // changeSpeed elsewhere.
               if (canDecelerate(true)) {
                  startAnim((animCode() == 172 ? 172 : 2), 0);
                  if (isMoving()) {
                     moveSpeed = 993;
                  } else {
                     changeSpeed(993, true, true, speedCap);
                  }
               }

               if (canAccelerate(true)) {
                  flipDirection();
               }
               break;
            case 2: {
               // Walking returns to idle on a backward push (not on 0x200 cells), or once speed
               // has run out.
               boolean b4 = canAccelerate(true) && (!isMoving() || (Level.cellFlags(this.tileX, this.tileY) & 0x200) == 0);
               if (!b4) {
                  if (isMoving()) {
                     b4 = action != 2 && moveSpeed == 0;
                  } else {
                     b4 = speedX == 0 && !canDecelerate(true);
                  }
               }

               if (b4) {
                  startAnim((b2 == 172 ? 172 : 0), 0);
               }
               break;
            }
            // Anim 7 lasts while the key in vars[8] is held; on release, a vars[9] of 1 causes one
            // applyLoad(5009) before anim 6.
            case 7:
               if (!Game.isKeyDown(vars[8], true)) {
                  if (vars[9] == 1) {
                     applyLoad(5009);
                     vars[9] = 0;
                  }

                  startAnim(6, 14);
               }
               break;
            // Turn animations return to idle when done, and 200 also turns the character.
            case 12:
            case 13:
            case 200:
               if (advanceAnim()) {
                  if (b2 == 200) {
                     flipDirection();
                  }

                  startAnim(0, 0);
               }
               break;
            case 69:
               if (!isGrabbing()) {
                  startMove(Level.speedOf(this), true);
               }
               break;
            case 78:
            case 79:
               if (advanceAnim()) {
                  startAnim(9, 14);
               }
               break;
            case 174:
               if (animCode() == 174 && advanceAnim()) {
                  startAnim(0, 0);
               }
               break;
            // Throw wind-up: ally vars[4] is the charge, reset in 178 and raised each tick of 179.
            // Releasing the attack key throws through chooseThrow. A result of -1 (a sprite within
            // 15360) plays 197 or 198; otherwise the animation is 190 plus the direction index.
            case 178:
               Sprite.ally.vars[4] = 0;
               if (!Game.isKeyDown(16416, true)) {
                  int angle;
                  if ((angle = chooseThrow()) == -1) {
                     startAnim(197, 128);
                     break;
                  }
                  startAnim(190 + Level.directionOf(angle), 128);
                  break;
               }
               if (advanceAnim()) {
                  startAnim(179, 0);
               }
               break;
            case 179:
               Sprite.ally.vars[4]++;
               if (!Game.isKeyDown(16416, true)) {
                  int angle;
                  if ((angle = chooseThrow()) == -1) {
                     startAnim(198, 128);
                     break;
                  }
                  startAnim(190 + Level.directionOf(angle), 128);
               }
               break;
            case 182:
               if (advanceAnim()) {
                  startAnim(0, 0);
               }
               break;
            case 190:
            case 191:
            case 192:
            case 193:
            case 194:
            case 195:
            case 196:
               // While the ally is in state 1, a fresh press with vars[15] at 5 or more spends 5,
               // starts 201 and sets the ally back to state 0.
               if (Game.isKeyDown(16416, false) && Sprite.ally.state == 1 && vars[15] >= 5) {
                  startAnim(201, 128);
                  vars[26] = 0;
                  vars[15] -= 5;
                  Sprite.ally.state = 0;
                  break;
               }
               if (advanceAnim() && Sprite.ally.state == 0) {
                  startAnim(0, 0);
               }
               break;
            // vars[26] counts ticks, so the same press works only during the first 8.
            case 197:
            case 198:
               vars[26]++;
               if (Game.isKeyDown(16416, false) && vars[26] <= 8 && vars[15] >= 5) {
                  startAnim(201, 128);
                  vars[26] = 0;
                  vars[15] -= 5;
                  Sprite.ally.state = 0;
               }
               if (advanceAnim()) {
                  startAnim(0, 0);
               }
               break;
            case 199:
               if (Game.isKeyDown(16416, false) && vars[15] >= 5) {
                  startAnim(201, 142);
                  vars[26] = 0;
                  vars[15] -= 5;
               }
               if (advanceAnim()) {
                  startAnim(0, 0);
               }
               break;
            // A press during 201 or 202 is buffered in vars[26]; at the end it chains 202 and
            // spends 5, and otherwise 203 follows.
            case 201:
            case 202:
               if (Game.isKeyDown(16416, false) && vars[15] >= 5) {
                  vars[26] = 1;
               }

               if (advanceAnim()) {
                  if (vars[26] == 1) {
                     startAnim(202, 14);
                     vars[26] = 0;
                     vars[15] -= 5;
                     break;
                  }
                  startAnim(203, 142);
               }
               break;
            case 203:
               if (advanceAnim()) {
                  startAnim(0, 0);
               }
               break;
            // Anim 241 off ice, or with 2944 held, drops into the air with anim 9.
            case 241:
               if (canDecelerate(true)) {
                  startAnim(240, 0);
                  moveSpeed = 993;
               }

               if (canAccelerate(true)) {
                  flipDirection();
               }

               if (!this.isOnIce() || Game.isKeyDown(2944, true)) {
                  setState(16, 0);
                  startAnim(9, 32);
               }
               break;
            default:
               break;
         }

         // Over a tile, speeds under 3724 lose 10% per tick (2000 becomes 1800), and idle 0
         // becomes 172.
         if (Tiles.findTile(this) >= 0) {
            if (Math.abs(Level.speedOf(this)) < 3724) {
               int slowed = Level.speedOf(this) * 90 / 100;
               Level.setSpeed(this, isMoving() ? Math.abs(slowed) : slowed, (flags & 1) == 0);
            }

            if (animCode() == 0) {
               startAnim(172, 0);
            }
         }

         // If both cells on one side, in this row and the one above, are solid, the position
         // changes made during this call are undone.
         Player me1 = this;
         int col = this.posX / 5120;
         int row = (me1.posY + 512) / 5120;
         boolean solidLeft = Sprite.isSolid(Tiles.tileCode(col - 1, row));
         boolean solidRight = Sprite.isSolid(Tiles.tileCode(col + 1, row));
         boolean solidUpLeft = Sprite.isSolid(Tiles.tileCode(col - 1, row - 1));
         boolean solidUpRight = Sprite.isSolid(Tiles.tileCode(col + 1, row - 1));
         if ((solidLeft && solidUpLeft) || (solidRight && solidUpRight)) {
            me1.posX = me1.savedX;
            me1.posY = me1.savedY;
         }
      }
   }

   /**
    * Toggles flags bit 0 and facingLeft together. While riding, it recomputes steer; in action 2
    * it re-picks the frame and toggles facingLeft back, so only the flags bit stays flipped and
    * action returns to 0.
    */
   public final void flipDirection() {
      flags ^= 1;
      facingLeft = !facingLeft;
      refresh();
      if (isMoving()) {
         computeSteer();
         if (action == 2) {
            setAnim(chooseAnim(animCode()));
            refresh();
            action = 0;
            facingLeft = !facingLeft;
         }
      }

   }

   /**
    * Input for states 1 and 2. 0x2000 shapes only run reverseTurn. A grab cell with low nibble 0
    * while facing left, or 1 while facing right, turns the character and stops it before the
    * normal handleInput.
    */
   private void handleSpecial() {
      int cellFlags;
      if (((cellFlags = Level.attrOf(tileX)) & 0x2000) != 0) {
         startAnim(6, 14);
         reverseTurn(speedX < 0);
         return;
      }

      boolean b;
      Player me = this;
      if (isGrabbing()) {
         boolean b1 = (me.flags & 1) == 0;
         boolean b2 = (Level.cellFlags(me.tileX, me.tileY) & 0xf) == 0;
         boolean b3 = (Level.cellFlags(me.tileX, me.tileY) & 0xf) == 1;
         if (b2 && !b1) {
            b = true;
         } else if (b3 && b1) {
            b = true;
         } else {
            b = false;
         }
      } else {
         b = false;
      }

      if (b) {
         flipDirection();
         speedX = 0;
         speedY = 0;
         moveSpeed = 0;
      }

      handleInput();
   }

   /**
    * Moves one step. When riding and Level.canReach reports a next segment, its index and position
    * arrive in Sprite.scratch, state becomes 2 on one-way shapes without 0x1000 and 1 otherwise,
    * and false is returned. Free motion defers to checkGround and handleDeath. A rider that can no
    * longer walk its segment falls off; otherwise true is returned.
    */
   public final boolean advance() {
      int cellX = posX / 5120;
      int cellY = (posY + 512) / 5120;
      if (isMoving()) {
         if (Level.canReach(lastX, lastY, tileX, tileY, facingLeft, false)) {
            moveSpeed = Level.adjustSpeed(tileX, tileY, moveSpeed, facingLeft);
            if (moveSpeed < 0) {
               moveSpeed = -moveSpeed;
            }

            tileY = (short) Sprite.scratch[0];
            // Negative states keep their value.
            if ((state & 0x80000000) == 0) {
               if ((Level.attrOf(tileX) & 0xf) == 1 && (Level.cellFlags(tileX, tileY) & 0x1000) == 0) {
                  setState(2, this.action);
               } else {
                  setState(1, this.action);
               }
            }

            computeSteer();
            lastX = Sprite.scratch[1];
            lastY = Sprite.scratch[2];
            posX = lastX;
            posY = lastY;
            return false;
         }
      } else {
         if (checkGround()) {
            return true;
         }

         if (handleDeath()) {
            return false;
         }
      }

      switch (state) {
         case 1:
         case 2:
            // Falling off sets state 16, tileX -1 and hitCode -1; when already dropping, facing
            // follows speedX unless action was 2. If the cell underneath is solid it stands at
            // once; cellY 3 gives posY 15104.
            if (tileX >= 0 && !Level.canWalk(lastX, lastY, tileX, tileY)) {
               int oldAction = this.action;
               setState(16, 0);
               vars[4] = 0;
               tileX = -1;
               Sprite.hitCode = -1;
               if (speedY > 0 && oldAction != 2) {
                  if (speedX < 0) {
                     flags |= 1;
                  } else {
                     flags &= ~1;
                  }
               }

               if (Sprite.isSolid(Tiles.tileCode(cellX, cellY))) {
                  setState(0, 0);
                  posY = cellY * 5120 - 256;
                  speedY = 0;
               }
               return false;
            }
            break;
         default:
            break;
      }

      return true;
   }

   /**
    * State 7 gives true. Standing with empty ground info starts a fall and gives true, except
    * group 182 when Sound.isLoud is true. Otherwise the feet snap to the grid and a ramp ahead may
    * start anim 10; the result is then Level.landed's.
    */
   public final boolean checkGround() {
      if (state == 7) {
         return true;
      } else {
         boolean landed = Level.landed(this);
         if (state == 0) {
            byte[] row;
            byte info;
            if ((info = (row = tileGrid[2])[0]) == 0) {
               if (Sound.isLoud(Game.levelId) && mapAnimGroup(animCode()) == 182) {
                  return false;
               }

               setState(16, 0);
               int group;
               if ((group = mapAnimGroup(animCode())) != 6 && group != 7) {
                  startAnim(9, 0);
               }

               return true;
            }

            // Uses a tolerance of 1280 rather than 256 for the standing kind-196608 character.
            // Example: box[3] 0 and posY 10100 give (11380 >> 8) / 20 = 2, so posY becomes 10240 -
            // 256 = 9984.
            int snap = 256;
            if (kind == 196608 && state == 0 && speedY == 0) {
               snap = 1280;
            }

            this.posY = ((this.posY + this.box[3] + snap >> 8) / 20 << 8) * 20 - 256 - this.box[3];
            if (hasFlag(2) && (this.animCode() == 2 || this.animCode() == 0 || this.animCode() == 172)) {
               Player me = this;
               byte[] grid;
               byte head;
               int steps = (head = (grid = this.tileGrid[2])[0]) & 0xf;
               if (me.canDecelerate(false)) {
                  steps = 0;
               }

               // The low nibble of ground info counts cells. With two or more, the last two
               // (facing right) or first two (facing left) are checked for a ramp in front of a
               // solid cell; example: count 3 facing right checks cells[3] and cells[2].
               if (steps >= 2) {
                  byte[] cells = grid;
                  Player me1 = me;
                  byte first;
                  int count;
                  boolean onSlope;
                  if ((count = (first = cells[0]) & 0xf) >= 2) {
                     byte front;
                     byte behind;
                     if ((me1.flags & 1) == 0) {
                        front = cells[count];
                        behind = cells[count - 1];
                     } else {
                        front = cells[1];
                        behind = cells[2];
                     }

                     if (Sprite.isRamp(front) && Sprite.isSolid(behind)) {
                        if (me1.kind == 196608) {
                           me1.startAnim(10, 0);
                        }

                        onSlope = true;
                     } else {
                        onSlope = false;
                     }
                  } else {
                     onSlope = false;
                  }

                  if (onSlope) {
                     me.startAnim(10, 0);
                  }
               }
            }
         }

         return landed;
      }
   }

   /**
    * Maps an animation code to the frame for the current segment. It first stores flags in
    * Sprite.scratch[0], which updatePosition relies on. Off segments the code comes back
    * unchanged, and groups without slope frames come back as the group.
    */
   public final int chooseAnim(int anim) {
      Sprite.scratch[0] = flags;
      if (tileX >= 0 && tileY >= 0) {
         int group;
         if ((group = mapAnimGroup(anim)) != 2 && group != 172 && group != 3 && group != 4 && group != 6 && group != 69 && group != 10 && group != 11 && group != 82 && group != 95 && group != 108 && group != 134 && group != 121 && group != 147) {
            return group;
         } else {
            Level.markCell(tileX, tileY);
            boolean reversed = (Level.cellFlags(tileX, tileY) & 0x8000) != 0;
            boolean ladder = (Level.cellFlags(tileX, tileY) & 0x100) != 0;
            boolean facingRight = (flags & 1) == 0;
            int dx = Math.abs(Sprite.lineX1 - Sprite.lineX2) >> 8;
            int dy = Math.abs(Sprite.lineY1 - Sprite.lineY2) >> 8;
            int frame = 2;
            int dir = Level.turnDir(tileX, tileY);
            // On ladder cells the frame is an offset into a 5 or 6 frame strip, set by how far
            // posY is from the segment top or bottom. Example: base 96, span 5120 and 2560 from
            // the bottom give 96 + 2560 * 6 / 5120 = 99.
            if (ladder) {
               Player me = this;
               boolean oneWay = (Level.cellFlags(tileX, me.tileY) & 0xf) == 1;
               Level.markCell(me.tileX, me.tileY);
               int ladderDir = Level.turnDir(me.tileX, me.tileY);
               boolean right = (me.flags & 1) == 0;
               int span = Math.abs(Sprite.lineY1 - Sprite.lineY2);
               int top = Math.min(Sprite.lineY1, Sprite.lineY2);
               int bottom = Math.max(Sprite.lineY1, Sprite.lineY2);
               boolean descending = me.speedY >= 0;
               boolean grabbing = me.isGrabbing();
               int result = 0;
               switch (ladderDir) {
                  case 1:
                  case 3:
                     if (oneWay) {
                        if (descending) {
                           if (!right) {
                              if (grabbing) {
                                 result = 154 + Math.abs(me.posY - top) * 6 / span;
                              } else {
                                 result = 128 + Math.abs(me.posY - top) * 6 / span;
                              }
                           } else if (grabbing) {
                              result = 148 + Math.abs(me.posY - top) * 5 / span;
                           } else {
                              result = 122 + Math.abs(me.posY - top) * 5 / span;
                           }
                        } else if (!right) {
                           if (grabbing) {
                              result = 135 + Math.abs(me.posY - bottom) * 6 / span;
                           } else {
                              result = 109 + Math.abs(me.posY - bottom) * 6 / span;
                           }
                        } else if (grabbing) {
                           result = 141 + Math.abs(me.posY - bottom) * 5 / span;
                        } else {
                           result = 115 + Math.abs(me.posY - bottom) * 5 / span;
                        }
                     } else if (!right) {
                        if (grabbing) {
                           result = 83 + Math.abs(me.posY - bottom) * 6 / span;
                        } else {
                           result = 96 + Math.abs(me.posY - bottom) * 6 / span;
                        }
                     } else if (grabbing) {
                        result = 89 + Math.abs(me.posY - top) * 5 / span;
                     } else {
                        result = 102 + Math.abs(me.posY - top) * 5 / span;
                     }
                     break;
                  case 2:
                  case 4:
                     if (oneWay) {
                        if (descending) {
                           if (right) {
                              if (grabbing) {
                                 result = 154 + Math.abs(me.posY - top) * 6 / span;
                              } else {
                                 result = 128 + Math.abs(me.posY - top) * 6 / span;
                              }
                           } else if (grabbing) {
                              result = 148 + Math.abs(me.posY - top) * 5 / span;
                           } else {
                              result = 122 + Math.abs(me.posY - top) * 5 / span;
                           }
                        } else if (right) {
                           if (grabbing) {
                              result = 135 + Math.abs(me.posY - bottom) * 6 / span;
                           } else {
                              result = 109 + Math.abs(me.posY - bottom) * 6 / span;
                           }
                        } else if (grabbing) {
                           result = 141 + Math.abs(me.posY - bottom) * 5 / span;
                        } else {
                           result = 115 + Math.abs(me.posY - bottom) * 5 / span;
                        }
                     } else if (right) {
                        if (grabbing) {
                           result = 83 + Math.abs(me.posY - bottom) * 6 / span;
                        } else {
                           result = 96 + Math.abs(me.posY - bottom) * 6 / span;
                        }
                     } else if (grabbing) {
                        result = 89 + Math.abs(me.posY - top) * 5 / span;
                     } else {
                        result = 102 + Math.abs(me.posY - top) * 5 / span;
                     }
                     break;
                  default:
                     break;
               }

               return result;
            } else {
               // Elsewhere frame is 0 when height is no more than width, 1 up to twice the width,
               // and 2 otherwise; vertical segments give 2, or 7 when reversed. turnDir 1 or 3
               // adds 5 when reversed and then mirrors to 9 - frame; 2 or 4 only adds the 5.
               if (dx == 0) {
                  frame = 2;
                  if (reversed) {
                     frame = 7;
                  }
               } else {
                  if (dy <= dx) {
                     frame = 0;
                  } else if (dy <= dx << 1) {
                     frame = 1;
                  }

                  switch (dir) {
                     case 1:
                     case 3:
                        if (reversed) {
                           frame += 5;
                        }

                        frame = 9 - frame;
                        break;
                     case 2:
                     case 4:
                        if (reversed) {
                           frame += 5;
                        }
                        break;
                     default:
                        break;
                  }
               }

               // Frames 0 and 9 return the group, and facing left mirrors again. Example: dx 100,
               // dy 150, turnDir 2, facing right gives frame 1, so group 2 returns 1 + 17 - 1 =
               // 17.
               if (group != 10 && group != 11) {
                  if (frame != 0 && frame != 9) {
                     if (!facingRight) {
                        frame = 9 - frame;
                     }

                     switch (group) {
                        case 2:
                           return frame + 17 - 1;
                        case 3:
                           return frame + 26 - 1;
                        case 4:
                        case 6:
                           return frame + 35 - 1;
                        case 69:
                           return frame + 70 - 1;
                        default:
                           return group;
                     }
                  } else {
                     return group;
                  }
               } else if (facingRight) {
                  // Groups 10 and 11 swap by facing and turnDir: facing right gives 10 unless
                  // turnDir is 2 or 4, and facing left the reverse.
                  if (dir != 2 && dir != 4) {
                     return 10;
                  } else {
                     return 11;
                  }
               } else if (dir != 2 && dir != 4) {
                  return 11;
               } else {
                  return 10;
               }
            }
         }
      } else {
         return anim;
      }
   }

   /**
    * Looks for a segment to catch while in the air and attaches to the first one found. No
    * movement finds nothing, and neither does the slow start of a rise (state 16, rising, not anim
    * 6, |speedX| < 993).
    */
   public final boolean findExit() {
      if (speedY == 0 && speedX == 0) {
         return false;
      } else if (this.state == 16 && speedY < 0 && animCode() != 6 && Math.abs(speedX) < 993) {
         return false;
      }

      int bestI = -1;
      int bestJ = -1;
      boolean facingRight = (flags & 1) == 0;
      int ax = this.posX;
      int bx = this.posY;
      int hitX = Sprite.hitCode;
      search:
      for (int shape = 0; shape < Sprite.numSprites; shape++) {
         int attr;
         // Skips shapes with attribute 0x4000 and shapes whose area from shapes[shape][2..5] does
         // not hold the position; 0x1000 shapes also need |speedX| of at least 4238 and at least
         // three times |speedY|.
         if (((attr = Level.attrOf(shape)) & 0x4000) != 16384 && Effects.overlaps(ax, bx, shapes[shape][2], shapes[shape][3], shapes[shape][4], shapes[shape][5])) {
            boolean ledge = (Level.attrOf(shape) & 0x800) != 0;
            boolean fastOnly;
            if (!(fastOnly = (Level.attrOf(shape) & 0x1000) != 0)
                  || Math.abs(speedX / 3) >= Math.abs(speedY) && Math.abs(speedX) >= 4238) {
               boolean oneWay = (attr & 0xf) == 1;
               int seg = 0;
               while (true) {
                  found: {
                     if (seg < shapes[shape][1]) {
                        skip: {
                           int cell;
                           // Reversed cells never catch. Ledge shapes (0x800) catch a falling
                           // character whose vertical extent crosses the segment box, at the
                           // current x and lineY1.
                           if (((cell = Level.cellFlags(shape, seg)) & 0x8000) == 0) {
                              if (ledge) {
                                 Level.markCell(shape, seg);
                                 if (speedY > 0 && Sprite.isHit(this.posX, this.posY + box[1], this.posX, this.posY + box[3],
                                       Sprite.lineX1 < Sprite.lineX2 ? Sprite.lineX1 : Sprite.lineX2, Sprite.lineY1 < Sprite.lineY2 ? Sprite.lineY1 : Sprite.lineY2,
                                       Sprite.lineX1 > Sprite.lineX2 ? Sprite.lineX1 : Sprite.lineX2, Sprite.lineY1 > Sprite.lineY2 ? Sprite.lineY1 : Sprite.lineY2)) {
                                    Sprite.scratch[0] = this.posX;
                                    Sprite.scratch[1] = Sprite.lineY1;
                                    bestI = shape;
                                    bestJ = seg;
                                    break found;
                                 }
                              } else {
                                 // Ladder cells need the character on the correct side of the
                                 // segment's far end for its turnDir, and a horizontal speed of at
                                 // least 3709 and three times the vertical.
                                 if ((cell & 0x100) != 0) {
                                    switch (Level.turnDir(shape, seg)) {
                                       case 1:
                                       case 3: {
                                          int far = Math.abs(this.posX - Sprite.lineX1) > Math.abs(this.posX - Sprite.lineX2) ? Sprite.lineX1 : Sprite.lineX2;
                                          if (facingRight && this.posX > far) {
                                             break skip;
                                          }
                                          break;
                                       }
                                       case 2:
                                       case 4:
                                          if (!facingRight) {
                                             int far = Math.abs(this.posX - Sprite.lineX1) > Math.abs(this.posX - Sprite.lineX2) ? Sprite.lineX1 : Sprite.lineX2;
                                             if (this.posX < far) {
                                                break skip;
                                             }
                                          }
                                          break;
                                       default:
                                          break;
                                    }

                                    if (Math.abs(speedX / 3) < Math.abs(speedY) || Math.abs(speedX) < 3709) {
                                       break skip;
                                    }
                                 }

                                 // One-way shapes need a matching hitCode nibble, cell bit 0x1000,
                                 // no hitCode, or a last shape different from this one. The
                                 // segment in lastIndex is refused: leaving shape 3 segment 5
                                 // stores 196613, which stays refused until state 0 clears it.
                                 // Level.canHit has the final say.
                                 if ((!oneWay || (cell & 0x1000) != 0 || hitX < 0 || (Level.cellFlags(shape, seg) & 0xf) == hitX
                                       || lastIndex >> 16 != shape) && (lastIndex < 0 || lastIndex != (shape << 16 | seg))
                                       && Level.canHit(ax, bx, shape, seg, speedX, speedY)) {
                                    bestI = shape;
                                    bestJ = seg;
                                    break found;
                                 }
                              }
                           }
                        }

                        seg++;
                        continue;
                     }
                  }

                  if (bestI < 0) {
                     break;
                  }
                  break search;
               }
            }
         }
      }

      // Attaching: the position comes from Sprite.scratch, and placeOn gives moveSpeed through
      // scratch[0]. facingLeft follows the segment's x direction relative to segment 0, 0x2000
      // shapes slide and set facing from the vertical result, and state becomes 1 or 2, with land
      // when arriving from the air.
      if (bestI >= 0) {
         int oldState = this.state;
         Sprite.hitCode = -1;
         this.tileX = (short) bestI;
         this.tileY = (short) bestJ;
         this.posX = Sprite.scratch[0];
         this.posY = Sprite.scratch[1];
         this.facingLeft = (flags & 1) == 0;
         Level.placeOn(this, this.tileX, this.tileY, speedX, speedY, (flags & 1) == 0);
         moveSpeed = Sprite.scratch[0];
         computeSteer();
         Level.markCell(bestI, 0);
         if (Sprite.lineX1 > Sprite.lineX2) {
            this.facingLeft = !this.facingLeft;
         }

         boolean firstRight = Sprite.lineX1 > Sprite.lineX2;
         Level.markCell(bestI, bestJ);
         if (firstRight != (Sprite.lineX1 > Sprite.lineX2)) {
            this.facingLeft = !this.facingLeft;
         }

         boolean slid = false;
         if ((Level.attrOf(this.tileX) & 0x2000) != 0) {
            short shape = this.tileX;
            short seg = this.tileY;
            Sprite lh = this;
            boolean left = this.facingLeft;
            int fromX = lh.posX;
            int fromY = lh.posY;
            if (shape >= 0 && seg >= 0) {
               Sprite.scratch[0] = seg;
               Sprite.scratch[1] = fromX;
               Sprite.scratch[2] = fromY;
               if (Level.canWalk(fromX, fromY, shape, seg)) {
                  Level.slideTo(fromX, fromY, 512, shape, seg, left);
                  Sprite.scratch[2] = Sprite.scratch[1];
                  Sprite.scratch[1] = Sprite.scratch[0];
                  Sprite.scratch[0] = lh.tileY;
                  if (!Level.canWalk(Sprite.scratch[1], Sprite.scratch[2], shape, Sprite.scratch[0]) && !Level.canReach(Sprite.scratch[1], Sprite.scratch[2], shape, seg, left, false)) {
                     Level.fallCheck(lh, shape);
                     Sprite.scratch[0] = lh.tileY;
                     Sprite.scratch[1] = lh.lastX;
                     Sprite.scratch[2] = lh.lastY;
                  }
               }
            }

            if (Sprite.scratch[2] < lh.posY) {
               left = !left;
            }

            this.facingLeft = left;
            slid = true;
         }

         if (shouldBrake()) {
            startAnim((animCode() == 172 ? 172 : 2), 0);
         }

         if ((this.state & 0x80000000) == 0) {
            if ((Level.attrOf(this.tileX) & 0xf) == 1 && (Level.cellFlags(this.tileX, this.tileY) & 0x1000) == 0) {
               setState(2, 0);
            } else {
               setState(1, 0);
            }

            if (oldState == 16 && !shouldBrake() && !slid) {
               land();
            }
         }

         lastX = this.posX;
         lastY = this.posY;
         speedY = 0;
         // Grab cells start at no less than 1489.
         if (isGrabbing()) {
            if (moveSpeed < 1489) {
               moveSpeed = 1489;
            }

            startAnim(69, 14);
         } else if (isOnIce()) {
            startAnim(241, 0);
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Starts the animation matching |speed|: 4 at 5463, 3 at 1986, and 2 (or 172) at 496; below
    * that it idles only when allowStop is set. Group 6 is left alone and reports false. Example:
    * -2500 gives anim 3.
    */
   private boolean startMove(int speed, boolean allowStop) {
      if (speed < 0) {
         speed = -speed;
      }

      if (mapAnimGroup(animCode()) == 6) {
         return false;
      } else if (speed >= 5463) {
         startAnim(4, 14);
         return true;
      } else if (speed >= 1986) {
         startAnim(3, 14);
         return true;
      } else if (speed >= 496) {
         startAnim(animCode() == 172 ? 172 : 2, 14);
         return true;
      } else if (!allowStop) {
         return false;
      } else {
         startAnim(0, 0);
         return true;
      }
   }

   /**
    * Chooses the touchdown animation. A forward push walks on at no less than 496, hasFlag(2)
    * turns fall frames 8 and 9 into 4, and running animations continue through startMove. 181
    * advances the scripted sequence, and 173 becomes 174. Frames 6, 8 and 9 otherwise end in 174
    * with hasFlag(1), or 0.
    */
   private void land() {
      int speed = Level.speedOf(this);
      startAnim(mapAnimGroup(animCode()), 0);
      Sprite.hitCode = -1;
      refresh();
      if (canDecelerate(true) && animCode() != 182 && animCode() != 181) {
         startAnim(2, 14);
         if (Math.abs(speed) < 496) {
            Level.setSpeed(this, 496, true);
            speed = 496;
         }

         startMove(speed, false);
         return;
      }

      if (hasFlag(2) && (animCode() == 9 || animCode() == 8)) {
         startAnim(4, 14);
         startMove(speed, true);
         return;
      }

      if ((animCode() == 8 || animCode() == 3 || animCode() == 4 || animCode() == 2 || animCode() == 172 || animCode() == 69 || animCode() == 10 || animCode() == 11) && startMove(speed, false)) {
         return;
      }

      if (animCode() != 9 && animCode() != 8 && animCode() != 6) {
         if (animCode() == 181) {
            startAnim(182, 128);
            Tiles.trigger(3, 3, 7);
            return;
         } else {
            if (animCode() == 9) {
               startAnim(0, 0);
            }

            if (animCode() == 173) {
               startAnim(174, 128);
            }

            return;
         }
      } else if (hasFlag(1)) {
         startAnim(174, 128);
         return;
      } else {
         startAnim(0, 128);
      }
   }

   /**
    * Boost, only with hasFlag(2). It raises speedCap to limit and spends one vars[15]; at zero
    * with limit 7946 it clears Game.hasSave and stops. The first boost records posX in
    * Game.saveState. A speed under limit becomes limit in the facing direction; example: facing
    * left at -1000 with 7946 gives -7946.
    */
   private void applyLoad(int limit) {
      if (!hasFlag(2)) {
         return;
      }

      if (limit > speedCap) {
         speedCap = limit;
      }

      vars[15]--;
      if (vars[15] <= 0 && limit == 7946) {
         Game.hasSave = false;
         vars[15] = 0;
         return;
      }

      int speed;
      if (isMoving()) {
         speed = moveSpeed;
      } else {
         speed = speedX;
      }

      if (Game.saveState == 0 && !Game.hasSave) {
         Game.saveX = 0;
         Game.saveState = posX;
         Game.hasSave = true;
      }

      if (Math.abs(speed) < limit) {
         if ((flags & 1) == 0) {
            speed = limit;
         } else {
            speed = -limit;
         }
      }

      if (isMoving()) {
         moveSpeed = Math.abs(speed);
      } else {
         speedX = speed;
      }

      if (Game.isKeyDown(16416, false)) {
         Effects.spawnFx(1073741824, 3, 0, posX >> 8, posY >> 8, 30, flags);
      }
   }

   /**
    * Acts only when neither standing nor riding. It lifts the character one cell, then drops it at
    * 20480 by repeating Level.stepOnce and updateState until state leaves 16 or speedY stops being
    * positive, and finally restores the earlier animation.
    */
   public final void resetSpeed(int limit) {
      int b1;
      if (state == 0 || isMoving()) {
         return;
      }

      b1 = animCode();
      posY -= 5120;
      setState(16, 0);
      startAnim(9, 0);
      speedY = 20480;
      while (state == 16 && speedY > 0) {
         Level.stepOnce(this);
         updateState();
      }

      startAnim(b1, 0);
   }

   /**
    * A vars[10] of 1 makes updateState pin the position and skip state logic until unlockInput.
    */
   final void lockInput() {
      vars[10] = 1;
   }

   final void unlockInput() {
      vars[10] = 0;
   }

   /**
    * Copies the position only; state and speeds are unchanged.
    */
   static void snapTo(int index) {
      hero.posX = Game.spawns[index].posX;
      hero.posY = Game.spawns[index].posY;
   }

   /**
    * A carried kind-45 target is first dropped into state 8. While vars[25] runs, a kind-65542
    * attacker goes to Effects.trigger and causes no harm. Defeat state ignores hits, mode 5 ends
    * the round, and after a hit vars[17] gives 25 ticks of grace.
    */
   final void onHit(Sprite other, int mode) {
      if (Tiles.isFrozen(4)) {
         return;
      }

      if (target != null && target.kind == 45) {
         target.startAnim(2, 0);
         target.state = 8;
         clearStatus();
         hero.target = null;
      }

      if (vars[25] > 0 && other.kind == 65542) {
         Effects.trigger(other, hero, 0);
         return;
      }

      if (state == 20) {
         return;
      } else if (mode == 5) {
         endRound();
         return;
      } else if (vars[17] > 0) {
         return;
      } else {
         vars[17] = 25;
         if (easy) {
            Sound.playSfx(0, 16, false);
         } else {
            Sound.playSfx(0, 13, false);
         }

         // vars[31] counts remaining hits; at zero, vars[18] lets tryGameOver enter defeat.
         vars[31]--;
         Game.dirty = true;
         if (vars[31] <= 0) {
            vars[18] = 1;
            vars[17] = 0;
            if (tryGameOver()) {
               return;
            }
         }

         // vars[22] moves a quarter of the way toward 2000: 5000 becomes 4250, then 3688.
         vars[22] -= vars[22] - 2000 >> 2;
         // Knockback is 2979 on easy and 1489 otherwise, with 2979 or 248 of lift. z is true when
         // the character faces the other sprite, and the direction argument is !z when the
         // character was slower than the knock.
         int knock = (easy ? 2979 : 1489);
         int lift = (easy ? 2979 : 248);
         boolean z = (other.posX > posX) && (flags & 1) == 0 || (other.posX < posX) && (flags & 1) != 0;
         if (Math.abs(Level.speedOf(this)) < knock) {
            Level.setSpeed(this, knock, !z);
         } else {
            Level.setSpeed(this, knock, z);
         }

         startAnim(79, 142);
         speedY = -lift;
         setState(19, 0);
      }
   }

   /**
    * A vars[18] set by onHit turns this call into the defeat state.
    */
   private boolean tryGameOver() {
      if (vars[18] != 0) {
         startAnim(80, 128);
         setState(20, 0);
         target = null;
         return true;
      }

      return false;
   }

   /**
    * Ground info bit 0x20 ends the round with a sound chosen by difficulty.
    */
   private boolean handleDeath() {
      if ((tileGrid[2][0] & 0x20) != 0) {
         if (easy) {
            Sound.playSfx(0, 16, false);
         } else {
            Sound.playSfx(0, 13, false);
         }
         endRound();
         return true;
      }

      return false;
   }

   private void endRound() {
      startAnim(80, 128);
      setState(20, 0);
      target = null;
   }

   /**
    * Nothing is drawn while flags has 0x800000, and vars[25] selects layer 1. With hasFlag(2),
    * Game.hasSave and the attack key held, an overlay is drawn at the hero's screen position
    * (position >> 8 minus the camera), its frame cycling as Game.frame modulo the looked-up count.
    */
   final void render() {
      if ((flags & 0x800000) != 0) {
         return;
      }

      if (vars[25] > 0) {
         ((Engine) this).audio.setLayer(1);
      } else {
         ((Engine) this).audio.setLayer(0);
      }

      super.render();
      if (hasFlag(2) && Game.hasSave && Game.isKeyDown(16416, true)) {
         Player player = hero;
         Game.layers[3].draw(Game.atlas, 0, Game.frame % ((Engine) player).audio.lookup(0), (player.posX >> 8) - Game.camX, (player.posY >> 8) - Game.camY, player.flags, 0, 0);
      }

   }

   /**
    * Kind 1 makes the character stand on target in state 3, 256 above its box top; kind 47 uses
    * box[1] as an absolute height. Kind 4 starts the state 11 dash with anim 234 toward the
    * target, recorded in lastHit.
    */
   public final void onCollide(Sprite target, int kind, int extra) {
      switch (kind) {
         case 1:
            hero.land();
            this.target = target;
            if (target.kind == 47) {
               posY = target.box[1] - 256;
            } else {
               posY = target.posY + target.box[1] - 256;
            }

            if (state == 19) {
               startAnim(0, 0);
            }

            setState(3, 0);
            speedY = 0;
            return;
         case 4:
            setState(11, extra);
            startAnim(234, 0);
            Level.setSpeed(this, 1, true);
            lastHit = target;
            break;
         default:
            break;
      }

   }

   public static void setStatus(int code1, int code2) {
      hudCodeA = code1;
      hudCodeB = code2;
   }

   public static void clearStatus() {
      hudCodeA = 0;
      hudCodeB = 0;
   }

   /**
    * Launches the ally. A sprite ahead within 15360 gives -1, and nothing is launched. Otherwise
    * the angle points at that sprite, or straight ahead (0 or Game.stepSize by facing). Speed is
    * 14336 + 768 * charge with the charge capped at 6, so at most 18944; a charge of 3 gives
    * 16640. The ally starts at the box bottom in state 1.
    */
   private int chooseThrow() {
      aimTarget = findNearby(true, false);
      int angle = (flags & 1) == 0 ? 0 : Game.stepSize;
      if (aimTarget != null) {
         int distance;
         if ((distance = Effects.dist(this.posX - aimTarget.posX, posY - aimTarget.posY)) <= 15360) {
            return -1;
         }

         angle = Game.angleOf(aimTarget.posX - this.posX, posY - aimTarget.posY);
      }

      int charge = Sprite.ally.vars[4];
      int throwAngle = angle;
      int power = charge;
      Player me = this;
      if (power > 6) {
         power = 6;
      }

      Sprite.ally.startAnim(0 + Level.directionOf(throwAngle), 0);
      int throwSpeed = 14336 + power * 768;
      Sprite.ally.flags &= ~1;
      Sprite.ally.flags |= me.flags & 1;
      Sprite.ally.speedX = throwSpeed * Game.cosOf(throwAngle) >> 8;
      Sprite.ally.speedY = -throwSpeed * Game.sinOf(throwAngle) >> 8;
      Sprite.ally.vars[3] = throwAngle;
      Sprite.ally.posX = me.posX;
      Sprite.ally.posY = me.posY + me.box[3];
      Sprite.ally.state = 1;
      Sprite.ally.flags &= ~0x800000;
      Sprite.ally.flags |= 0x2000000;
      Sprite.ally.refresh();
      return angle;
   }

   /**
    * Finds the nearest sprite with flagsB 0x40000 on the chosen side (ahead of the facing when
    * ahead is true), no more than 512 below, within 40960, and with a camTarget, within the
    * distance to its near box edge. Sprite.scratch[0] ends with that distance, or 40960 when none
    * is found.
    */
   private Sprite findNearby(boolean ahead, boolean exact) {
      Sprite found = null;
      int best = 40960;
      Sprite.scratch[0] = 40960;
      boolean lookRight = (flags & 1) == 0;
      if (!ahead) {
         lookRight = !lookRight;
      }

      for (int n = 0; n < Game.spriteCount; ++n) {
         Sprite other;
         if (((other = Game.sprites[n]).flagsB & 0x40000) != 0 && other.posY - posY <= 512 && (lookRight ? other.posX >= this.posX : other.posX <= this.posX)) {
            int distance = Effects.dist(this.posX - other.posX, posY - other.posY);
            int limit = -9999;
            if (Game.camTarget != null) {
               if (lookRight) {
                  limit = Effects.dist(this.posX - Game.camTarget.box[2], 0);
               } else {
                  limit = Effects.dist(this.posX - Game.camTarget.box[0], 0);
               }
            }

            if (distance <= 40960 && (limit == -9999 || distance <= limit) && (found == null || found != null && distance < best)) {
               best = distance;
               found = other;
               Sprite.scratch[0] = distance;
            }
         }
      }

      return found;
   }

   /**
    * Combo timing and chaining; init only resets the timers. A press within 6 frames of the
    * previous one, or less than 3 frames after it, lets the next step chain, so presses at frames
    * 100 and 104 chain. When a chain ends, the saved state comes back (11 becomes 0) and, on easy,
    * the saved animation and speed.
    */
   private void handleCombo(boolean init) {
      if (target != null && !Level.linked(target, this, false)) {
         target = null;
         startAnim(9, 0);
         setState(16, 0);
         return;
      }

      if (init) {
         lastTick = 0;
         wasMoving = false;
         return;
      }

      if (Game.isKeyDown(16416, false)) {
         wasMoving = Game.frame - lastTick < 6;
         lastTick = Game.frame;
      } else {
         // Game.keyReleased resets lastTick so a later press is not measured against an old one.
         if (Game.keyReleased(false)) {
            lastTick = 0;
         }

         wasMoving = false;
      }

      boolean b1 = false;
      boolean b5;
      if (wasMoving || Game.frame - lastTick < 3) {
         b5 = true;
      } else {
         b5 = false;
      }

      switch (animCode()) {
         case 171:
            vars[27] = 2;
            // Anim 171 entered from state 1 turns into state 16 when it ends, with 768 of lift
            // while vertical speed is zero.
            if (prevState == 1) {
               if (advanceAnim()) {
                  setState(16, 0);
               }

               if (speedY == 0) {
                  speedY -= 768;
               }
            } else if (advanceAnim()) {
               b1 = true;
            }
            break;
         case 227:
            vars[27] = 2;
            if (advanceAnim()) {
               if (b5) {
                  startAnim(228, 0);
               } else {
                  b1 = true;
               }
            }
            break;
         case 228:
            vars[27] = 2;
            if (advanceAnim()) {
               if (b5) {
                  // Game.tick() parity picks 230 or 229 when a sprite is ahead.
                  if (findNearby(true, false) != null && Game.tick() % 2 == 0) {
                     startAnim(230, 0);
                  } else {
                     startAnim(229, 0);
                  }
               } else {
                  b1 = true;
               }
            }
            break;
         case 229:
         case 230:
            vars[27] = 5;
            if (advanceAnim()) {
               b1 = true;
            }
            break;
         case 231:
            if (advanceAnim()) {
               prevState = 0;
               prevFlags = 0;
               if (b5) {
                  startAnim(232, 0);
               } else {
                  b1 = true;
               }
            }
            break;
         case 232:
            if (advanceAnim()) {
               prevState = 0;
               prevFlags = 0;
               if (b5) {
                  startAnim(233, 0);
               } else {
                  b1 = true;
               }
            }
            break;
         case 233:
            if (advanceAnim()) {
               prevState = 0;
               prevFlags = 0;
               b1 = true;
            }
            break;
         default:
            break;
      }

      if (b1) {
         lastTick = 0;
         wasMoving = false;
      }

      if (b1) {
         if (prevState == 11) {
            prevState = 0;
            prevFlags = 0;
         }

         setState(prevState, prevFlags);
         if (easy) {
            // Anims 3 and 4 resume at 4966.
            if (savedState == 4 || savedState == 3) {
               savedMoveSpeed = 4966;
            }

            startAnim(savedState, 0);
            Level.setSpeed(this, savedMoveSpeed, true);
         } else {
            startAnim(0, 0);
         }
      }

   }
}
