/**
 * Static helpers for actor geometry and for per-type game logic. The geometry helpers test
 * inclusive rectangles, value ranges and an approximate distance. `collides` and `originInBox`
 * move an actor's `bounds` into world space by adding `worldX` and `worldY`, while `handleLinks`
 * tests watched actors against the trigger's bounds as stored. `updateState` changes the actor it
 * is given and also shared values on `Actor.hero` and `GameState`. `handleLinks` looks up actors
 * by level id, tests their origins with `pointInRect`, then runs a one-shot action and marks the
 * trigger destroyed. `openCameraLimits` and `resetAnim` read their settings from the actor's
 * `params`.
 */
public final class CollisionUtil {
    public CollisionUtil() {
        super();
    }

    /**
     * The indices are fixed: `first[0..3]` is read as left, top, right, bottom and checked against
     * `second[4..7]`, with edges inclusive. That is why `updateState` passes `tempBounds` twice,
     * so that `tempBounds[0..3]` is compared with `tempBounds[4..7]`.
     */
    public static final boolean boxesOverlap(final int[] first, final int firstOffset, final int[] second, final int secondOffset) {
        return first[0] <= second[6] && second[4] <= first[2] && first[1] <= second[7] && second[5] <= first[3];
    }

    /**
     * Bounds are relative to worldX and worldY, so both boxes are shifted to world space before the
     * test.
     */
    static final boolean collides(final Actor actor1, final Actor actor2) {
        return Actor.intersects(actor1.bounds[0] + actor1.worldX, actor1.bounds[1] + actor1.worldY, actor1.bounds[2] + actor1.worldX, actor1.bounds[3] + actor1.worldY, actor2.bounds[0] + actor2.worldX, actor2.bounds[1] + actor2.worldY, actor2.bounds[2] + actor2.worldX, actor2.bounds[3] + actor2.worldY);
    }

    /**
     * Both arrays are left, top, right, bottom. The comparisons are inclusive, so rectangles that
     * share only an edge still count as overlapping.
     */
    static final boolean rectsOverlap(final int[] rect1, final int[] rect2) {
        return rect1[0] <= rect2[2] && rect1[2] >= rect2[0] && rect1[1] <= rect2[3] && rect1[3] >= rect2[1];
    }

    /**
     * The bounds may come in either order, and both ends count as inside. For example, `inRange(5,
     * 10, 0)` takes the second branch, checks 0 <= 5 <= 10 and returns true.
     */
    public static final boolean inRange(final int value, final int bound1, final int bound2) {
        return (bound1 < bound2) ? value >= bound1 && value <= bound2 : value >= bound2 && value <= bound1;
    }

    // same as inRange, widened by a fixed margin on both sides
    public static final boolean inRangeMargin(final int value, final int bound1, final int bound2, final int unused) {
        // The fourth argument is not read. With bounds 0 and 100, the accepted span runs from
        // -24576 to 24676.
        return (bound1 < bound2) ? value >= bound1 - 24576 && value <= bound2 + 24576 : value >= bound2 - 24576 && value <= bound1 + 24576;
    }

    public static int sign(final int value) {
        return (value < 0) ? -1 : ((value > 0) ? 1 : 0);
    }

    // approximates sqrt(dx * dx + dy * dy) using shifts only
    public static final int approxDistance(int dx, int dy) {
        // Only magnitudes matter, so the signs are dropped before the two values are ordered.
        if (dx < 0) {
            dx = -dx;
        }

        if (dy < 0) {
            dy = -dy;
        }

        int max;
        int min;
        // Ordering the values into max and min lets the weights below favour the larger axis.
        if (dx < dy) {
            min = dx;
            max = dy;
        } else {
            min = dy;
            max = dx;
        }

        // The shifts add up to 246 * max + 102 * min, and >> 8 divides by 256, giving about 0.96 *
        // max + 0.40 * min. For dx = 3 and dy = 4 this is 984 + 306 = 1290, and 1290 >> 8 = 5.
        // Shifting max left by 8 overflows int once max reaches 2^23.
        return (max << 8) + (max << 3) - (max << 4) - (max << 1) + (min << 7) - (min << 5) + (min << 3) - (min << 1) >> 8;
    }

    /**
     * Only the point actor's origin is tested, not its bounds, against the area's bounds moved
     * into world space. Edges count as inside.
     */
    static final boolean originInBox(final Actor point, final Actor area) {
        return pointInRect(point.worldX, point.worldY, area.worldX + area.bounds[0], area.worldY + area.bounds[1], area.worldX + area.bounds[2], area.worldY + area.bounds[3]);
    }

    /**
     * Indices 0 through 100 are read from `GameState.spriteSets` and any other value yields null,
     * so callers must check the result.
     */
    static AnimSet getSpriteSet(final int index) {
        return index >= 0 && index <= 100 ? GameState.spriteSets[index] : null;
    }

    /**
     * Each axis goes through `inRange`, so the corners may be given in either order and edges are
     * inclusive.
     */
    static final boolean pointInRect(final int x, final int y, final int left, final int top, final int right, final int bottom) {
        return inRange(x, left, right) && inRange(y, top, bottom);
    }

    /**
     * Dispatches on `actor.type` and leaves types that are not listed untouched. The event code is
     * read only by type 65542.
     */
    static void updateState(final Actor actor, final int event) {
        switch (actor.type) {
            // For type 55, `params[1]` is a countdown that drops on every call. With `params[1]` =
            // 1, a call leaves the state alone and lowers it to 0. The next call sees 0 < 1, sets
            // state 12 and lowers it to -1.
            case 55:
                if (actor.params[1] < 1) {
                    actor.state = 12;
                }

                actor.setAnimation(16, 2);
                actor.params[1]--;
                break;

            case 65542:
                // Every later path that reaches the state assignment sets state 16 or 256. Later
                // calls therefore return here until something else changes the state.
                if (actor.state == 16 || actor.state == 32 || actor.state == 256) {
                    return;
                }

                // `&&` binds tighter than `||`, so this runs on event 4, or on event 0 when
                // `params[21]` is zero or less. It stops movement and clears the `params[18]`
                // counter.
                if (event == 0 && actor.params[21] <= 0 || event == 4) {
                    actor.params[18] = 0;
                    actor.speedX = 0;
                    actor.speedY = 0;
                    actor.setAnimation(actor.params[12], 134);
                }

                if (event == 2) {
                    // The actor is flipped when bit 0 of the hero's flags is clear.
                    actor.setFlip((Actor.hero.flags & 1) == 0);
                    // `params[18]` counts how many more times the `params[15]` animation may start
                    // while the hero shows one of the four listed animations. The `getAnimIndex`
                    // check stops the counter from dropping again while that animation is already
                    // playing.
                    if (actor.params[18] >= 1 && actor.getAnimIndex() != actor.params[15] && (Actor.hero.getAnimIndex() == 168 || Actor.hero.getAnimIndex() == 169 || Actor.hero.getAnimIndex() == 170 || Actor.hero.getAnimIndex() == 145)) {
                        actor.setAnimation(actor.params[15], 130);
                        actor.params[18]--;
                    }

                    // On overlap the actor is pushed 1536 units. It moves right when hero flag bit
                    // 0 is set and it is more than 256 right of `tempBounds[0]`. Otherwise it
                    // moves left when it is more than 256 left of `tempBounds[2]`.
                    if (boxesOverlap(Actor.tempBounds, 0, Actor.tempBounds, 4)) {
                        if ((Actor.hero.flags & 1) != 0) {
                            if (actor.worldX > Actor.tempBounds[0] + 256) {
                                actor.worldX += 1536;
                            }
                        } else if (actor.worldX < Actor.tempBounds[2] - 256) {
                            actor.worldX -= 1536;
                        }
                    }
                }

                // With more than one charge left, the state is 256. Otherwise the state is 16 and
                // the counter is zeroed, so `params[18]` = 1 gives state 16 and a counter of 0.
                if (actor.params[18] > 1) {
                    actor.state = 256;
                } else {
                    actor.state = 16;
                    actor.params[18] = 0;
                }

                if (Actor.hero.getAnimIndex() == 6) {
                    if ((Actor.hero.direction & 2048) != 0) {
                        // -2049 is ~2048, so only that bit is cleared, and the speed setup runs
                        // once each time the bit is set. `speedX` is half the x distance from
                        // `params[11]` to the hero's `worldX`. `speedY` is the full y distance
                        // from `params[12]`.
                        Actor.hero.direction &= -2049;
                        Actor.hero.speedX = (-Actor.hero.params[11] + Actor.hero.worldX) / 2;
                        Actor.hero.speedY = -Actor.hero.params[12] + Actor.hero.worldY;
                    }

                    // A positive `speedY` is negated, so the hero leaves this step with `speedY`
                    // zero or below. The return has the same effect as the break.
                    if (Actor.hero.speedY > 0) {
                        Actor.hero.speedY = -Actor.hero.speedY;
                        return;
                    }
                }
                break;

            // Type 65543 takes its effect from `params[1]`, handling 1, 32 and 128. Every value,
            // handled or not, ends with state 4.
            case 65543:
                if (actor.params[1] == 1) {
                    actor.setAnimation(9, 0);
                    // `params[13]` is clamped to 0..999 around the increment. An actor whose index
                    // is -99 adds nothing and plays no sound, but it still raises `params[15]`,
                    // which is capped at 100.
                    if (Actor.hero.params[13] < 0) {
                        Actor.hero.params[13] = 0;
                    }

                    if (actor.index == -99) {
                        Actor.hero.params[13] += 0;
                    } else {
                        ++Actor.hero.params[13];
                        GameState.playSound(5);
                    }

                    if (Actor.hero.params[13] > 999) {
                        Actor.hero.params[13] = 999;
                    }

                    ++Actor.hero.params[15];
                    if (Actor.hero.params[15] > 100) {
                        Actor.hero.params[15] = 100;
                    }

                    GameState.hudCountDirty = true;
                } else if (actor.params[1] == 32) {
                    GameState.playSound(13);
                    actor.setAnimation(1, 0);
                    short[] spawnParams = new short[3];
                    spawnParams[0] = 0;
                    spawnParams[1] = 7;
                    spawnParams[2] = 10;
                    Actor spawned = new Actor(65543, 6, Actor.hero.worldX >> 8, Actor.hero.worldY >> 8, spawnParams, (byte) 0);
                    spawned.posX = Actor.hero.posX;
                    spawned.posY = Actor.hero.posY;
                    // Operator precedence makes this (105 - posX) >> 2, a quarter of the distance
                    // to the point 105, 113. From `posX` 41 the speed is 64 >> 2 = 16.
                    spawned.speedX = 105 - spawned.posX >> 2;
                    spawned.speedY = 113 - spawned.posY >> 2;
                    spawned.params[5] = 1;
                    spawned.activate();
                    GameController.sortByWorldX(0);
                    // `params[31]` rises by one and is capped at 3, and the lives HUD is marked
                    // dirty so it shows the new value.
                    ++Actor.hero.params[31];
                    if (Actor.hero.params[31] > 3) {
                        Actor.hero.params[31] = 3;
                    }

                    GameState.hudLivesDirty = true;
                } else if (actor.params[1] == 128) {
                    GameState.playSound(13);
                    ++GameState.bonusCount;
                }

                actor.state = 4;
                // `collectedCount` counts every kind except 1.
                if (actor.params[1] != 1) {
                    GameState.collectedCount++;
                }
                break;
        }

    }

    static void handleLinks(final Actor trigger) {
        // `params[3..5]` hold the level ids of the watched actors, `params[6..8]` the target ids,
        // and `params[2]` picks the action. Lookups that return null are skipped.
        final Actor[] watched = new Actor[3];
        final Actor[] targets = new Actor[3];
        for (int i = 0; i < 3; ++i) {
            watched[i] = GameController.findByLevelId(trigger.params[i + 3]);
        }

        for (int i = 0; i < 3; ++i) {
            targets[i] = GameController.findByLevelId(trigger.params[i + 6]);
        }

        // `allInside` becomes 1 only after a non-null watched actor is found inside, and drops
        // back to 0 at the first one outside. If all three lookups fail it stays 0 and nothing
        // fires.
        int allInside = 0;

        for (int i = 0; i < 3; ++i) {
            if (watched[i] != null) {
                // The trigger's bounds are used as stored, without adding its `worldX` and
                // `worldY`. Each watched actor's origin point is tested, edges inclusive.
                if (!pointInRect(watched[i].worldX, watched[i].worldY, trigger.bounds[0], trigger.bounds[1], trigger.bounds[2], trigger.bounds[3])) {
                    allInside = 0;
                    break;
                }

                allInside = 1;
            }
        }

        if (allInside != 0) {
            // Mode 0 activates and mode 1 deactivates the targets. Mode 2 saves a checkpoint, and
            // mode 3 raises a global flag. Every mode then destroys the trigger, so it fires once.
            switch (trigger.params[2]) {
                case 0:
                case 1:
                    for (int i = 0; i < 3; ++i) {
                        if (targets[i] != null) {
                            if (trigger.params[2] == 0) {
                                targets[i].activate();
                            } else {
                                targets[i].deactivate();
                            }
                        }
                    }
                    break;
                case 2:
                    // The trigger is marked before the checkpoint is saved, and the return skips
                    // the second `markDestroyed` below.
                    GameController.markDestroyed(trigger);
                    GameController.saveCheckpoint();
                    return;
                case 3:
                    GameState.goalReached = true;
                    break;
                // Unknown modes do nothing here but still reach the `markDestroyed` below.
                default:
                    break;
            }

            GameController.markDestroyed(trigger);
        }

    }

    /**
     * Each bit opens one camera limit to the map edge, with 12 pixel tiles. 50 columns in a 240
     * pixel screen give a maximum x of 600 - 240 = 360.
     */
    public static void openCameraLimits(final Actor actor) {
        // Bit 1 opens min x, 2 min y, 4 max x and 8 max y. A limit whose bit is clear keeps its
        // current value.
        int mask;
        if (((mask = actor.params[2]) & 1) != 0) {
            GameState.cameraMinX = 0;
        }

        if ((mask & 4) != 0) {
            // If the map is narrower than the screen, this is negative: 15 columns give 180 - 240
            // = -60.
            GameState.cameraMaxX = GameState.mapColumns * 12 - GameState.screenWidth;
        }

        if ((mask & 2) != 0) {
            GameState.cameraMinY = 0;
        }

        if ((mask & 8) != 0) {
            GameState.cameraMaxY = GameState.mapRows * 12 - GameState.screenHeight;
        }

    }

    public static void resetAnim(final Actor actor) {
        // Restarts the actor using `params[1]` as the animation index, with mode 0.
        actor.setAnimation(actor.params[1], 0);
    }
}
