/*
 * Runs the per-frame logic of a level and the top-level screen flow around it. All shared state
 * lives in static fields of GameState and Actor. Each frame, updateFrame finds the actors near the
 * hero by a binary search over the worldX-sorted actor array, fills the visible and active lists,
 * and updates them; updateCamera then moves the view, and render draws the sorted visible list,
 * the tile layer and the HUD. handleState dispatches on GameState.state and is called with phase 0
 * to set a state up, 1 to advance it, 2 to paint it and 3 to leave it. saveCheckpoint snapshots
 * linked actors, destroyed ids and camera, and restartLevel reapplies them after reloading the
 * level. Path nodes gathered by addPathNode are turned by buildPathData into Actor.tracks, and
 * settings and records are kept in one 104-byte record-store record.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Holds only static members; it keeps no state of its own and works on GameState and Actor
 * statics.
 */
public final class GameController {

    /**
     * Reloads the level from GameState.levelData. When the saved checkpoint is for this level, it
     * puts back the saved actor states, the destroyed ids and the camera. It then runs one
     * updateFrame to rebuild the visible and active lists, clears the vehicle effect and sets hero
     * params[31] to 3 (render draws this count as icons out of three). Finally it snaps the camera
     * and marks the whole HUD for redraw.
     */
    static void restartLevel() {
        // The carried actor is let go first, so its state and opened camera limits do not carry
        // into the reloaded actors; tapCount is reset as well.
        releaseCarried();
        GameState.pathSlot = 0;
        // Coins fall back to the count saveCheckpoint stored, so coins picked up after the
        // checkpoint are lost.
        GameState.levelCoins = GameState.checkpointCoins;
        // Extra actors are dropped before loading, so loadLevel alone decides which ones exist
        // afterwards.
        for (int i = 0; i < GameState.extraActors.length; i++) {
            GameState.extraActors[i] = null;
        }
        GameState.extraActorCount = 0;
        Actor.actorPool = null;
        GameState.loadLevel(GameState.levelData);
        // Actors must be sorted by worldX before updateFrame runs, because its search for actors
        // near the hero assumes that order.
        sortByWorldX(0);
        // Both conditions are needed: clearSavedState nulls savedActorStates, so after it a
        // restart only reloads, and a checkpoint taken on another level is ignored.
        if (GameState.checkpointLevel == GameState.level && GameState.savedActorStates != null) {
            for (int i = 0; i < GameState.savedDestroyedCount; i++) {
                GameState.destroyedIds[i] = GameState.savedDestroyedIds[i];
            }
            GameState.destroyedCount = GameState.savedDestroyedCount;
            // For each loaded actor the saved entries are scanned linearly until one matches, so
            // the cost is actors times saved entries.
            for (int i = 0; i < GameState.actorCount; i++) {
                int k = 0;
                while (k < GameState.savedActorCount) {
                    // Saved states are matched by index, held in entry 0. Loaded actors with no
                    // saved entry keep their loaded state.
                    if (GameState.savedActorStates[k][0] != GameState.actors[i].index) {
                        k++;
                        continue;
                    }
                    GameState.actors[i].loadState(GameState.savedActorStates[k]);
                    // The hero comes back with the saved position but with state, direction and
                    // animation reset.
                    if (GameState.actors[i] == Actor.hero) {
                        GameState.actors[i].state = 0;
                        GameState.actors[i].direction = 0;
                        GameState.actors[i].setAnimation(0, 0);
                    }
                    break;
                }
                // An actor whose index is in the restored destroyed list goes through
                // markDestroyed again, which sets its removal flag and releases it if it is the
                // carried actor.
                for (int p = 0; p < GameState.destroyedCount; p++) {
                    if (GameState.destroyedIds[p] == GameState.actors[i].index) {
                        markDestroyed(GameState.actors[i]);
                        break;
                    }
                }
            }
            // markDestroyed above appends the ids it marks again; the list stays the saved one.
            GameState.destroyedCount = GameState.savedDestroyedCount;
            // Slots are read in the layout saveCheckpoint writes: 0 mode, 1 and 2 position, 3 and
            // 4 offset, 5 min x, 6 max x, 7 min y, 8 max y.
            GameState.cameraMode = GameState.savedCamera[0];
            GameState.cameraX = GameState.savedCamera[1];
            GameState.cameraY = GameState.savedCamera[2];
            GameState.cameraOffsetX = GameState.savedCamera[3];
            GameState.cameraOffsetY = GameState.savedCamera[4];
            GameState.cameraMaxX = GameState.savedCamera[6];
            GameState.cameraMaxY = GameState.savedCamera[8];
            GameState.cameraMinX = GameState.savedCamera[5];
            GameState.cameraMinY = GameState.savedCamera[7];
        }
        // updateFrame runs before updateCamera(true), so the camera then jumps straight to the
        // hero's restored position, with no easing and no clamping to the camera limits.
        updateFrame();
        PlayerVehicle.clearEffect();
        Actor.hero.params[31] = 3;
        updateCamera(true);
        GameState.hudFrameDirty = true;
        GameState.hudLivesDirty = true;
        GameState.hudCountDirty = true;
    }

    /**
     * Forgets the checkpoint, so the next restartLevel reloads the level without restoring
     * anything; the live destroyed count is zeroed as well.
     */
    static void clearSavedState() {
        GameState.savedActorStates = null;
        GameState.destroyedCount = 0;
        GameState.savedActorCount = 0;
        GameState.savedDestroyedCount = 0;
        GameState.savedCamera = null;
    }

    public static void clearFlags(int mask) {
        // mask ^ 0xffffffff equals ~mask, so only the bits set in mask are cleared, in flagsA,
        // flagsB and flagsC.
        GameState.flagsA &= mask ^ 0xffffffff;
        GameState.flagsB &= mask ^ 0xffffffff;
        GameState.flagsC &= mask ^ 0xffffffff;
    }

    /**
     * Collects one raw path node per call for buildPathData, storing the given array itself, not a
     * copy. Field 0 is the node's id, field 5 the id of the next node or -1, fields 3 and 4 its
     * pixel position and field 2 a per-node value. The list is created on first use with room for
     * 100 nodes, and nodes beyond that are not stored.
     */
    static void addPathNode(int[] node) {
        if (GameState.pathNodes == null) {
            GameState.pathNodes = new int[100][];
            GameState.pathNodeCount = 0;
        }
        // A node whose field 1 is 0 starts a path. Its index is recorded in the path slot chosen
        // by pathSlot.
        if (node[1] == 0) {
            // pathNodeCount is read before the append below, so the recorded start is the slot
            // this node is about to take.
            GameState.pathStarts[GameState.pathSlot] = GameState.pathNodeCount;
        }
        if (GameState.pathNodeCount < GameState.pathNodes.length) {
            GameState.pathNodes[GameState.pathNodeCount++] = node;
        }
    }

    /**
     * Marks an actor as removed. Its index goes into destroyedIds, which saveCheckpoint copies,
     * and flag 0x40000 makes shouldUpdate, shouldDraw and updateFrame skip it. A null actor is
     * ignored.
     */
    static void markDestroyed(Actor actor) {
        if (actor == null) {
            return;
        }
        // index -1 is never recorded, and the list stops growing once destroyedIds is full.
        if (actor.index != -1 && GameState.destroyedCount < GameState.destroyedIds.length) {
            GameState.destroyedIds[GameState.destroyedCount++] = (short) actor.index;
        }
        actor.flags |= 262144;
        GameState.destroyedChanged = true;
        // If the removed actor is the carried one (type 40 in state 1), it is released the same
        // way as in releaseCarried, but tapCount is left unchanged.
        if (actor.type == 40 && actor.state == 1 && GameState.carried == actor) {
            GameState.carried.state = 0;
            GameState.carried = null;
            CollisionUtil.openCameraLimits(actor);
        }
    }

    /**
     * Lets go of the carried actor, if any: it resets the actor's state to 0 and calls
     * openCameraLimits on it. tapCount is zeroed even when nothing is carried.
     */
    static void releaseCarried() {
        if (GameState.carried != null) {
            GameState.carried.state = 0;
            CollisionUtil.openCameraLimits(GameState.carried);
            GameState.carried = null;
        }
        GameState.tapCount = 0;
    }

    /**
     * Runs after every handleState call. When new input is ready, it joins only the first
     * inputLength - 1 digits into inputCode: digits 1, 2, 3 with inputLength 3 give "12". Each
     * cheat code equal to inputCode toggles its own bit in codeMask, so entering the same code
     * again turns it off.
     */
    private static void checkInputCode() {
        if (GameState.inputReady) {
            GameState.inputCode = "";
            for (int i = 0; i < GameState.inputLength - 1; i++) {
                GameState.inputCode = new StringBuffer().append(GameState.inputCode).append(Integer.toString(GameState.inputDigits[i])).toString();
            }
            GameState.inputLength = 0;
            GameState.inputReady = false;
        }
        // This comparison runs on every call, not only after new input; a code that matches
        // nothing stays in inputCode until the next input replaces it.
        for (int i = 0; i < GameState.cheatCodes.length; i++) {
            if (GameState.inputCode.equals(GameState.cheatCodes[i])) {
                GameState.codeMask ^= 1 << i;
                GameState.inputCode = "";
            }
        }
    }

    /**
     * Turns the collected path nodes into one int table per path in Actor.tracks. The first pass
     * rewrites each node's field 5 from a next-node id into the array index of that node, or -1
     * when no node has that id. The second pass walks each chain from pathStarts. Field 5 must
     * still hold ids when this runs, and the node list is dropped at the end, so it runs once per
     * load, after all nodes are added.
     */
    static void buildPathData() {
        int i = 0;
        while (i < GameState.pathNodeCount) {
            // A field 5 of -1 already marks the end of a chain and is kept as it is.
            if (GameState.pathNodes[i][5] != -1) {
                int nextIndex = -1;
                for (int k = 0; k < GameState.pathNodeCount; k++) {
                    if (GameState.pathNodes[k][0] == GameState.pathNodes[i][5]) {
                        nextIndex = k;
                        break;
                    }
                }
                GameState.pathNodes[i][5] = nextIndex;
            }
            i++;
        }
        // A pathStarts entry of -1 means no path uses that slot.
        for (int path = 0; path < GameState.pathStarts.length; path++) {
            if (GameState.pathStarts[path] != -1) {
                // linkCount counts the nodes after the start node; the start node contributes only
                // its field 2 and the first link, not a point. Each chain must end in -1, or this
                // walk does not end.
                int linkCount = 0;
                int current = GameState.pathStarts[path];
                while (GameState.pathNodes[current][5] != -1) {
                    linkCount++;
                    current = GameState.pathNodes[current][5];
                }
                // Table layout: [0] is the start node's field 2, [1] is the point count minus one,
                // [2..5] the bounding box, then linkCount x/y pairs, linkCount-1 segment lengths
                // and linkCount-1 node values. For a chain of three links after the start, 6 + 6 +
                // 2 + 2 = 16 entries.
                int tableLength = 6 + (linkCount << 1) + (linkCount - 1) + (linkCount - 1);
                Actor.tracks[path] = new int[tableLength];
                int[] track = Actor.tracks[path];
                track[0] = GameState.pathNodes[GameState.pathStarts[path]][2];
                track[1] = linkCount - 1;
                int writePos = 6;
                int pointNode = GameState.pathNodes[GameState.pathStarts[path]][5];
                for (int l = 0; l < linkCount; l++) {
                    // Pixel positions are shifted by 8 into the fixed point used by worldX and
                    // worldY, so a point at x 40 is stored as 10240.
                    track[writePos++] = GameState.pathNodes[pointNode][3] << 8;
                    track[writePos++] = GameState.pathNodes[pointNode][4] << 8;
                    pointNode = GameState.pathNodes[pointNode][5];
                }
                // Writes one length per pair of consecutive points, linkCount - 1 in all; each is
                // approxDistance of the pixel deltas, shifted by 8.
                int lengthNode = GameState.pathNodes[GameState.pathStarts[path]][5];
                while (lengthNode != -1 && GameState.pathNodes[lengthNode][5] != -1) {
                    int next = GameState.pathNodes[lengthNode][5];
                    if (next != -1) {
                        int dx = GameState.pathNodes[lengthNode][3] - GameState.pathNodes[next][3];
                        int dy = GameState.pathNodes[lengthNode][4] - GameState.pathNodes[next][4];
                        track[writePos++] = CollisionUtil.approxDistance(dx, dy) << 8;
                    }
                    lengthNode = GameState.pathNodes[lengthNode][5];
                }
                // Writes field 2 of every point except the last, again linkCount - 1 values, in
                // chain order.
                int valueNode = GameState.pathNodes[GameState.pathStarts[path]][5];
                while (GameState.pathNodes[valueNode][5] != -1) {
                    track[writePos++] = GameState.pathNodes[valueNode][2];
                    valueNode = GameState.pathNodes[valueNode][5];
                }
                // Bounding box of the path points, widened by a fixed margin
                track[2] = Integer.MAX_VALUE;
                track[3] = Integer.MAX_VALUE;
                track[4] = 0;
                track[5] = 0;
                // The loop bound 6 + 2*(count-1) + 2 covers exactly the linkCount stored points.
                int lastPoint = track[1];
                // Each pass reads one stored x, y pair and widens the min and max kept in entries
                // 2 to 5.
                for (int n = 6; n < (lastPoint << 1) + 2 + 6; n += 2) {
                    int x = track[n];
                    int y = track[n + 1];
                    if (x < track[2]) {
                        track[2] = x;
                    }
                    if (x > track[4]) {
                        track[4] = x;
                    }
                    if (y < track[3]) {
                        track[3] = y;
                    }
                    if (y > track[5]) {
                        track[5] = y;
                    }
                }
                // 9216 is 36 pixels in the shifted units, so the box reaches 36 pixels past the
                // outermost points on every side. Entries 2 to 5 end as min x, min y, max x, max
                // y.
                track[2] = track[2] - 9216;
                track[4] = track[4] + 9216;
                track[3] = track[3] - 9216;
                track[5] = track[5] + 9216;
            }
        }
        // The node list is released, and addPathNode creates a new one on its next call;
        // pathStarts is not cleared here.
        GameState.pathNodes = null;
        GameState.pathNodeCount = 0;
    }

    /**
     * Exchange sort in place by ascending worldX with O(n²) comparisons. Actors with equal worldX
     * do not keep their previous relative order.
     */
    public static void sortByWorldX(int n) {
        // Ascending worldX order. Every actor slot below actorCount must be non-null.
        for (int i = 0; i < GameState.actorCount - 1; i++) {
            for (int k = i; k < GameState.actorCount; k++) {
                if (GameState.actors[i].worldX > GameState.actors[k].worldX) {
                    Actor tmp = GameState.actors[i];
                    GameState.actors[i] = GameState.actors[k];
                    GameState.actors[k] = tmp;
                }
            }
        }
    }

    /**
     * Adds an actor to this frame's draw list, keeping the list sorted for render. The list holds
     * at most 49 actors, and actors beyond that are not drawn this frame. Example: with zOrders 0,
     * 0, 5 and worldX 900, 400 for the first two, a new actor at zOrder 0 and worldX 500 skips
     * index 0 (500 < 900) and goes in at index 1 (500 >= 400), giving worldX 900, 500, 400.
     */
    private static void insertVisible(Actor actor) {
        if (GameState.visibleCount >= 49) {
            return;
        } else {
            for (int i = 0; i < GameState.visibleCount; i++) {
                Actor other = GameState.visibleActors[i];
                // Keeps visibleActors ordered by zOrder ascending. Within equal zOrder, a new actor
                // goes in front of the first one whose worldX is not greater, so larger worldX
                // comes first.
                if ((actor.zOrder == other.zOrder ? actor.worldX >= other.worldX : actor.zOrder < other.zOrder)) {
                    insertAt(GameState.visibleActors, actor, i, GameState.visibleCount);
                    GameState.visibleCount++;
                    return;
                }
            }
            insertAt(GameState.visibleActors, actor, GameState.visibleCount, GameState.visibleCount);
            GameState.visibleCount++;
        }
    }
    /**
     * Decides whether an actor joins the active list and so gets update and advanceAnimation this
     * frame. It reads bit 2 of viewFlags, which updateViewFlags sets, or updateFrame sets for
     * extra actors. Flag 0x40000000 makes a non-removed actor with nonzero viewFlags active
     * whatever its view bits are.
     */
    public static boolean shouldUpdate(Actor actor) {
        // Skip removed or zero-flag elements
        if ((actor.flags & 0x40000) != 0) return false;
        if (actor.viewFlags == 0) return false;

        // Immediate add if flag 0x40000000 is set
        if ((actor.flags & 0x40000000) != 0) return true;

        // Condition based on flags
        if ((actor.flags & 0x200000) != 0) {
            // Without flag 0x200000, the actor stays inactive unless 0x40000000 is set; with it,
            // either viewFlags bit 2 or flag 0x400000 is enough.
            if ((actor.viewFlags & 2) != 0 || (actor.flags & 0x400000) != 0) {
                return true;
            }
        }

        return false;
    }
    /**
     * Limits value to the range min to max. If min is above max the result is max, so clamp(5, 10,
     * 8) gives 8.
     */
    public static int clamp(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }
    /**
     * Moves the camera toward a target that centres the hero horizontally, shifted by cameraLead,
     * and places the hero below the vertical middle. With instant true, or in a level with neither
     * ScreenHelper flag, the camera jumps straight to the target. Otherwise it moves toward the
     * target, clamped to the camera limits, by steps from clampStep.
     */
    public static void updateCamera(boolean instant) {
        int targetLead;
        int maxLead = 26;
        int heroY = Actor.hero.worldY;
        GameState.tapCount = 0;
        int heroX = Actor.hero.worldX;
        if (GameState.isHeld(16416, true)) GameState.showHint = false;
        if (Actor.hero.state == 2) {
            if (Actor.hero.params[0] < 0) maxLead = -26;
            // The lead is 26 pixels at a speed of 5120 and scales linearly. For example, speedX
            // 2560 gives 13. In state 2 it follows trackSpeed, and its sign follows params[0].
            targetLead = maxLead * Actor.hero.trackSpeed / 5120;
        } else {
            // Outside state 2 the lead scales with the size of speedX, and bit 1 of the hero's
            // flags makes it negative.
            if ((Actor.hero.flags & 1) != 0) maxLead = -26;
            targetLead = maxLead * Math.abs(Actor.hero.speedX) / 5120;
        }
        // cameraLead eases by 4 per call and snaps once it is within 4 of the target. From 0
        // toward 13 it goes 4, 8, then 12, which is within 4, so it reaches 13 on the third call.
        if (GameState.cameraLead != targetLead) {
            if (GameState.cameraLead < targetLead) GameState.cameraLead += 4;
            if (GameState.cameraLead > targetLead) GameState.cameraLead -= 4;
            if (Math.abs(GameState.cameraLead - targetLead) <= 4) GameState.cameraLead = targetLead;
        }
        int screenTargetX = (heroX >> 8) - (GameState.viewWidth >> 1) + GameState.cameraLead;
        // The vertical target also subtracts an eighth of the view height, so the hero sits below
        // the middle: with viewHeight 112, the hero is 56 + 14 = 70 pixels from the top of the
        // view.
        int screenTargetY = (heroY >> 8) - (GameState.viewHeight >> 1) - (GameState.viewHeight >> 3);
        // The direct jump ignores cameraMinX, cameraMaxX, cameraMinY and cameraMaxY; only the
        // eased path clamps to them.
        if ((!ScreenHelper.hasFlag0x100(GameState.level) && !ScreenHelper.hasFlag0x200(GameState.level)) || instant) {
            GameState.cameraX = screenTargetX;
            GameState.cameraY = screenTargetY;
        } else {
            int clampedTargetX = clamp(screenTargetX, GameState.cameraMinX, GameState.cameraMaxX);
            GameState.cameraX += clampStep(clampedTargetX - GameState.cameraX);
            int clampedTargetY = clamp(screenTargetY, GameState.cameraMinY, GameState.cameraMaxY);
            GameState.cameraY += clampStep(clampedTargetY - GameState.cameraY);
        }
    }
    /**
     * Returns the first actor whose levelId equals id, checking main actors before extra actors. A
     * negative id or no match gives null, and null slots are skipped.
     */
    public static Actor findByLevelId(int id) {
        if (id < 0) {
            return null;
        }
        Actor actor;
        for (int i = 0; i < GameState.actorCount; i++) {
            // Matches on levelId and searches main actors before extra actors.
            if ((actor = GameState.actors[i]) != null && actor.levelId == id) {
                return actor;
            }
        }
        for (int j = 0; j < GameState.extraActorCount; j++) {
            if ((actor = GameState.extraActors[j]) != null && actor.levelId == id) {
                return actor;
            }
        }
        return null;
    }
    /**
     * Shifts arr[idx..size-1] up one place and stores item at idx; an idx equal to size appends.
     * It writes arr[size], so size must be below arr.length, and an idx outside the array changes
     * nothing.
     */
    private static void insertAt(Actor[] arr, Actor item, int idx, int size) {
        if (idx < 0 || idx >= arr.length) return;
        for (int i = size; i > idx; i--) arr[i] = arr[i - 1];
        arr[idx] = item;
    }
    /**
     * Snapshots the current level for restartLevel: the coin count, the state of each linked
     * actor, the destroyed ids and the camera. Calling it again replaces the previous checkpoint
     * entirely.
     */
    public static void saveCheckpoint() {
        GameState.checkpointLevel = GameState.level;
        GameState.savedActorCount = 0;
        GameState.checkpointCoins = GameState.levelCoins;
        GameState.savedActorStates = new int[250][];
        for (int i = 0; i < GameState.actorCount; i++) {
            // Actors that are not linked get no entry, so restartLevel leaves them in their
            // freshly loaded state.
            if (GameState.actors[i].isLinked()) {
                // Only linked actors are saved. restartLevel matches them back by index.
                GameState.savedActorStates[GameState.savedActorCount] = GameState.actors[i].saveState();
                GameState.savedActorCount++;
            }
        }
        for (int i = 0; i < GameState.destroyedCount; i++) {
            GameState.savedDestroyedIds[i] = GameState.destroyedIds[i];
        }
        GameState.savedDestroyedCount = GameState.destroyedCount;
        GameState.savedCamera = null;
        GameState.savedCamera = new int[9];
        // The slot layout must match the reads in restartLevel.
        GameState.savedCamera[0] = GameState.cameraMode;
        GameState.savedCamera[1] = GameState.cameraX;
        GameState.savedCamera[2] = GameState.cameraY;
        GameState.savedCamera[3] = GameState.cameraOffsetX;
        GameState.savedCamera[4] = GameState.cameraOffsetY;
        GameState.savedCamera[6] = GameState.cameraMaxX;
        GameState.savedCamera[8] = GameState.cameraMaxY;
        GameState.savedCamera[5] = GameState.cameraMinX;
        GameState.savedCamera[7] = GameState.cameraMinY;
    }
    /**
     * Returns the 2-bit tile code at a tile position. Any position outside the map returns 1, and
     * an index past the packed array returns 0 through the caught exception.
     */
    static int getTile(int tileX, int tileY) {
        if (tileX < 0 || tileX >= GameState.mapWidth || tileY < 0 || tileY >= GameState.mapHeight) {
            return 1;
        }
        int index = tileX + tileY * GameState.mapWidth;
        try {
            // Tiles are packed as 2-bit values, four per entry
            int shift = (index % 4) << 1;
            return (GameState.tileBits[index / 4] & (3 << shift)) >> shift;
        } catch (Exception e) {
            return 0;
        }
    }
    /**
     * Decides whether an actor joins the draw list, mirroring shouldUpdate with viewFlags bit 1 in
     * place of bit 2 and flag 0x80000000 in place of 0x40000000. Type 44 counts as if flag
     * 0x200000 were set. Type 65547 is drawn whenever it is not removed and its viewFlags are
     * nonzero. render also uses this method to filter extra actors.
     */
    private static boolean shouldDraw(Actor actor) {
        // Skip removed or zero-flag elements
        if ((actor.flags & 0x40000) != 0) return false;
        if (actor.viewFlags == 0) return false;

        // Immediate add if flag 0x80000000 is set
        if ((actor.flags & 0x80000000) != 0) return true;

        // Condition based on flags and type
        if ((actor.flags & 0x200000) != 0 || actor.type == 44) {
            if ((actor.viewFlags & 1) != 0 || (actor.flags & 0x400000) != 0) {
                return true;
            }
        }

        // Immediate add if type == 65547
        if (actor.type == 65547) return true;

        return false;
    }

    /** Per-frame update: finishes the level when it is over, otherwise collects the actors near the hero and updates them. */
    public static void updateFrame() {
        int coinRecord = 0;

        // While the level is ending, the hero is held still at the respawn point (when one is set)
        // playing animation 144, and nothing else updates. endTimer counts up once per call:
        // starting at 0, it passes 10 on the eleventh call, and the twelfth call advances the
        // level, saves and sets 99 as the pending target.
        if (GameState.levelEnding) {
            coinRecord = GameState.readSavedValue(9 + GameState.level, 1);
            // The best coin count is written only when this run beats the value readSavedValue
            // returns for this level.
            if (GameState.levelCoins > coinRecord) {
                GameState.bestCoins[GameState.level] = (byte) GameState.levelCoins;
            }
            if (GameState.bonusCount < 12 && GameState.canSpend()) {
                GameState.showNext = true;
            }
            if (GameState.respawnX != -1) {
                Actor.hero.worldX = GameState.respawnX << 8;
                Actor.hero.worldY = GameState.respawnY << 8;
            }
            Actor.hero.speedX = 0;
            Actor.hero.speedY = 0;
            Actor.hero.playAnimation(144);
            if (GameState.endTimer > 10) {
                GameState.endTimer = 0;
                // From level 6 the level still increments but maxLevel is not raised, so level 6
                // becomes 7 while maxLevel stays as it was.
                if (GameState.level != 6) {
                    GameState.level++;
                    if (GameState.level > GameState.maxLevel) {
                        GameState.maxLevel = GameState.level;
                    }
                } else {
                    GameState.level++;
                }
                saveGame();
                ScreenHelper.setPendingTarget(99);
                GameState.playSound(30);
            } else {
                GameState.endTimer++;
            }
            return;
        }
        GameState.visibleCount = 0;
        GameState.activeCount = 0;
        // Search state: low and high bound the binary search and mid is the probe. rangeStart
        // first holds the index found inside the window and later the low end of the walked range.
        // rangeLength counts the steps walked.
        int low = 0;
        int rangeStart = -1;
        int probeCount = 0;
        int high = GameState.actorCount - 1;
        int mid = GameState.actorCount >> 1;
        int rangeLength = 0;
        // Binary search for an actor near the hero, then widen the range to both sides
        scan:
        do {
            // probeCount limits the loop to actorCount passes, so a search that never lands inside
            // the window still ends.
            probeCount++;
            Actor loopActor = GameState.actors[mid];
            int margin = 0;
            if (loopActor != null) {
                // The window is 32768 on each side, which is 128 pixels in 8-bit fixed point. Type
                // 44 actors with params[0] of 0 widen it by 21760, another 85 pixels. The margin
                // comes from the probed actor, not from the hero.
                if (loopActor.type == 44 && loopActor.params[0] == 0) {
                    margin = 21760;
                }
                // Once an actor inside the window is found, the next pass walks down from it while
                // actors are within the window, then swaps so rangeStart is the lowest index
                // reached, and walks up from the found index. Example: with actors 4 to 6 in the
                // window and the search landing on 5, the walks stop at 3 and 7, giving rangeStart
                // 3 and rangeLength 4, so indices 3 to 6 are processed.
                if (rangeStart != -1) {
                    while (true) {
                        int actorX = loopActor.worldX;
                        while (((Actor.hero.worldX - actorX) < (32768 + margin))) {
                            mid--;
                            rangeLength++;
                            if (mid < 0) {
                                mid = 0;
                                break;
                            }
                            loopActor = GameState.actors[mid];
                            if (loopActor != null) {
                                actorX = loopActor.worldX;
                            }
                        }
                        int temp = mid;
                        mid = rangeStart;
                        rangeStart = temp;
                        loopActor = GameState.actors[mid];
                        actorX = loopActor.worldX;
                        while ((actorX - Actor.hero.worldX) < (32768 + margin)) {
                            mid++;
                            rangeLength++;
                            if (mid >= GameState.actorCount) {
                                break;
                            }
                            loopActor = GameState.actors[mid];
                            if (loopActor != null) {
                                actorX = loopActor.worldX;
                            }
                        }
                        if (rangeLength != 0) {
                            break scan;
                        }
                        continue scan;
                    }
                } else {
                    // If the probed actor is too far left of the hero, the search moves to the
                    // upper half; if too far right, to the lower half. Otherwise the actor is
                    // inside the window, and the walk above starts on the next pass.
                    if (Actor.hero.worldX - loopActor.worldX > (margin + 32768)) {
                        low = mid;
                        // Rounds up, or the last actor (high is never probed) is never reached.
                        mid = ((mid + high + 1) / 2);
                    } else if (Actor.hero.worldX - loopActor.worldX < (-32768 - margin)) {
                        high = mid;
                        mid = ((low + high) / 2);
                    } else {
                        rangeStart = mid;
                    }
                }
            } else {
                // A null slot is stepped over by moving one index up.
                mid++;
            }
        } while (probeCount < GameState.actorCount);
        // When no actor lands inside the window, the range stays empty and only the hero and the
        // extra actors are processed.
        if (rangeStart < 0) {
            rangeStart = 0;
        }
        if (rangeLength < 0) {
            rangeLength = 0;
        }
        
        // The hero always goes first into both lists, whatever the search found, and the range
        // loop skips it.
        insertVisible(Actor.hero);
        ScreenHelper.addActiveActor(Actor.hero);
        for (int i = rangeStart; i < rangeStart + rangeLength; i++) {
            Actor a = GameState.actors[i];
            if (a != null && a != Actor.hero) {
                // viewFlags are refreshed here, before shouldDraw and shouldUpdate read them.
                a.updateViewFlags();
                if (shouldDraw(a)) {
                    insertVisible(a);
                }
                if ((a.flags & 0x40000) == 0 && shouldUpdate(a)) {
                    ScreenHelper.addActiveActor(a);
                }
            }
        }
        // Extra actors are not in the sorted array, so each gets a view test here. The test uses
        // the box of the last sprite part of the actor's current frame, which computePartBox
        // leaves in tmpCoords as x, y, width and height.
        for (int i = 0; i < GameState.extraActorCount; i++) {
            Actor a = GameState.extraActors[i];
            if (a != null && a != Actor.hero && a.sprites != null) {
                a.sprites.computePartBox(GameState.nonNegative(a.getAnimIndex(), 0), GameState.nonNegative(a.currentFrame(), 0), a.sprites.getPartCount(a.sprites.findFrameIndex(GameState.nonNegative(a.getAnimIndex(), 0), GameState.nonNegative(a.currentFrame(), 0))) - 1, Actor.tmpCoords, a.flags);
                // Width and height become right and bottom edges, still in pixels relative to the
                // actor.
                Actor.tmpCoords[2] = Actor.tmpCoords[0] + Actor.tmpCoords[2];
                Actor.tmpCoords[3] = Actor.tmpCoords[1] + Actor.tmpCoords[3];
                // Frame offsets are in pixels and are shifted into the 8-bit fixed point used by
                // worldX and worldY.
                Actor.tmpCoords[0] = a.worldX + (Actor.tmpCoords[0] << 8);
                Actor.tmpCoords[2] = a.worldX + (Actor.tmpCoords[2] << 8);
                Actor.tmpCoords[1] = a.worldY + (Actor.tmpCoords[1] << 8);
                Actor.tmpCoords[3] = a.worldY + (Actor.tmpCoords[3] << 8);
            }
            // Sets bit 1 of viewFlags when the sprite's rectangle meets the view and bit 2
            // when the actor is not removed. shouldDraw and shouldUpdate read these bits.
            if (CollisionUtil.rectsOverlap(Actor.tmpCoords, GameState.viewBounds)) {
                a.viewFlags |= 1;
            }
            if ((a.flags & 0x40000) == 0) {
                a.viewFlags |= 2;
            }
        }
        // Two passes: actors whose type is not Integer.MIN_VALUE update first, then those whose
        // type is, so the second group sees the others' new state in the same frame.
        for (int i = 0; i < GameState.activeCount; i++) {
            Actor actor = GameState.activeActors[i];
            if (actor.type != Integer.MIN_VALUE) {
                actor.update();
            }
        }
        for (int i = 0; i < GameState.activeCount; i++) {
            Actor actor = GameState.activeActors[i];
            if (actor.type == Integer.MIN_VALUE) {
                actor.update();
            }
        }
        // Animations advance by frameDelta only after every active actor has updated.
        for (int i = 0; i < GameState.activeCount; i++) {
            GameState.activeActors[i].advanceAnimation(GameState.frameDelta);
        }
        // Every extra actor is updated and animated each frame, whether or not it passed the view
        // test.
        for (int i = 0; i < GameState.extraActorCount; i++) {
            GameState.extraActors[i].update();
            GameState.extraActors[i].advanceAnimation(GameState.frameDelta);
        }
        // The hero's position is clamped last, after every update that may move it.
        Actor.hero.clampPosition();
    }
	/**
	 * Dispatches the current GameState.state with a phase: 0 sets the state up, 1 advances it, 2
	 * paints and 3 leaves it. States without a case do nothing here. checkInputCode runs after
	 * every call, whatever the state.
	 */
	public static void handleState(GameState gs, int phase) throws IOException {
        switch (GameState.state) {
        case 1:
            gs.runTitleState(phase);
            break;
        case 2:
            // Startup state: each phase-1 call performs one loading step chosen by subState, then
            // moves on to the next step.
            if (phase == 0) {
                gs.subState = 0;
            }
            if (phase == 1) {
                switch (gs.subState) {
                case 0:
                    // Step 0 loads the logo and splash sprites that phase 2 draws.
                    GameState.openArchive("/4");
                    GameState.logoSprite = loadSprite(0, 1, true, true);
                    GameState.splashSprite = loadSprite(1, 1, true, true);
                    GameState.closeArchive();
                    GameState.needsRedraw = true;
                    break;

                case 1:
                    // Step 1 loads the sounds and saved settings. Archive "/4" is opened here and
                    // closed in step 2 after Dialog.init, so the steps must run in this order.
                    GameState.loadSounds("/1", 0, 1);
                    loadGame();
                    GameState.openArchive("/4");
                    GameState.menuSprite = loadSprite(2, 1, true, true);
                    break;

                case 2:
                    ScreenHelper.setInputLocks(false);
                    GameState.initResources();
                    Dialog.init(GloftICEA.instance, gs, GameState.screenWidth(), GameState.screenHeight());
                    if (!GameState.soundEnabled && Dialog.isAvailable()) {
                        Image.createImage("/new.png");
                    }
                    GameState.closeArchive();
                    GameState.statusText = "COMMON TEXT --";
                    // A failure to load the strings is ignored, leaving statusText as set just
                    // above.
                    try {
                        GameState.loadStrings(new StringBuffer().append("/").append(GameState.getLanguageFile(0)).toString(), 0, 0);
                    } catch (Exception e) {
                    }
                    // The font comes from archive "/2": sprite entry 0, with the char map loaded
                    // as resource 1.
                    GameState.openArchive("/2");
                    GameState.fonts[0] = loadSprite(0, 3, true, true);
                    short[] charMap = (short[]) GameState.loadResource(1);
                    GameState.fonts[0].setCharMap(charMap);
                    GameState.fonts[0].playAnimation(3);
                    GameState.closeArchive();
                    break;
                }
                gs.subState++;
                // Startup ends only after all three steps and more than 15 seconds, and only when
                // applyPendingTarget returns false. It then heads for the loading screen (state 4)
                // with loading type 0 and nextState 99.
                if (GameState.elapsedMs > 15000 && !ScreenHelper.applyPendingTarget() && gs.subState >= 3) {
                    GameState.nextState = 3;
                    GameState.nextState = 99;
                    GameState.nextStateArg = 0;
                    ScreenHelper.setPendingTarget(4);
                }
            }
            if (phase == 2) {
                // The logo is drawn only on a requested redraw. After 5 seconds, splash frame 0
                // covers the screen on every paint, and after 10 seconds frame 1 is drawn over it.
                if (GameState.needsRedraw || GameState.forceRedraw) {
                    GameState.setColor(1022705);
                    GameState.fillRect(0, 0, GameState.screenWidth(), GameState.screenHeight());
                    GameState.logoSprite.drawLayers(GameState.graphics, 0, GameState.screenWidth() >> 1, GameState.screenHeight() >> 1, 0);
                    GameState.needsRedraw = false;
                }
                if (GameState.elapsedMs > 5000) {
                    GameState.setColor(-1);
                    GameState.fillRect(0, 0, GameState.screenWidth(), GameState.screenHeight());
                    GameState.splashSprite.drawLayers(GameState.graphics, 0, GameState.screenWidth() >> 1, GameState.screenHeight() >> 1, 0);
                }
                if (GameState.elapsedMs > 10000) {
                    GameState.setColor(-1);
                    GameState.fillRect(0, 0, GameState.screenWidth(), GameState.screenHeight());
                    GameState.splashSprite.drawLayers(GameState.graphics, 1, GameState.screenWidth() >> 1, GameState.screenHeight() >> 1, 0);
                }
            }
            if (phase == 3) {
                GameState.logoSprite = null;
                GameState.splashSprite = null;
            }
            break;
        case 4:
            if (phase == 0) {
                // Loading screen set-up: loadType comes from nextStateArg and sets loadTotal, 8
                // for type 0 and 100 for types 1 and 2. Type 1 also runs the cleanup stages and
                // frees the menu.
                GameState.setSoftKeys(-1, -1, false);
                GameState.loadingDone = false;
                GameState.loading = true;
                GameState.loadProgress = 0;
                GameState.loadType = GameState.nextStateArg;
                GameState.pathNodeCount = 0;
                GameState.statusText = "";
                switch (GameState.loadType) {
                case 0:
                    GameState.loadTotal = 8;
                    break;

                case 1:
                    GameState.loadTotal = 100;
                    ScreenHelper.runCleanupStages();
                    break;

                case 2:
                    GameState.loadTotal = 100;
                    break;
                }
                GameState.showLoading = true;
                GameState.clearLoading = true;
                GameState.loadingFirstFrame = true;
                if (GameState.loadType == 1) {
                    GameState.freeMenu();
                    GameState.menuSprite = null;
                }
                GameState.resetInput();
            }
            if (phase == 3) {
                GameState.nextStateArg = 5;
            }
            if (phase == 1) {
                // Once updateLoading sets loadingDone, the pending target is applied and
                // loadingPending is cleared.
                gs.updateLoading();
                if (GameState.loadingDone) {
                    ScreenHelper.applyPendingTarget();
                    GameState.loadingPending = false;
                }
            }
            if (phase == 2 && GameState.showLoading) {
                GameState.setClip(0, 0, GameState.screenWidth(), GameState.screenHeight());
                if (GameState.clearLoading && GameState.loadingFirstFrame) {
                    GameState.setColor(9434879);
                    GameState.fillRect(0, 0, GameState.screenWidth(), GameState.screenHeight());
                }
                if (GameState.showLoading) {
                    int percent = 0;
                    // Progress as a percent of loadTotal, capped at 100; for type 0, progress 4 of
                    // 8 gives 50.
                    percent = GameState.loadProgress * 100 / GameState.loadTotal;
                    if (percent > 100) {
                        percent = 100;
                    }
                    if (GameState.loadType != 0) {
                        GameState.setColor(9434879);
                        GameState.fillRect(0, 92, GameState.screenWidth(), 14);
                        GameState.fonts[0].setPalette(0);
                        GameState.fonts[0].drawString(GameState.graphics, new StringBuffer().append((GameState.getText(19)).toUpperCase()).append("   ").append(GameState.loadProgress).append("%").toString(), GameState.screenWidth() >> 1, 100, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    // For type 1, beginLevelLoad runs during the first paint, after the screen
                    // clear above, and only once, because loadingFirstFrame is then cleared.
                    if (GameState.loadType == 1 && GameState.loadingFirstFrame) {
                        GameState.beginLevelLoad();
                        GameState.loadingFirstFrame = false;
                    }
                    // Progress bar: frame, then a fill clipped to the progress width
                    ScreenHelper.setDrawColor(211817);
                    GameState.fillRect(12, 106, 103, 8);
                    // The fill is clipped to percent pixels wide, so 100 percent fills all 100
                    // pixels inside the 103-wide frame and 50 percent fills 50.
                    GameState.setClip(14, 108, percent, 4);
                    ScreenHelper.setDrawColor(10999293);
                    ScreenHelper.fillClipped(14, 108, 100, 4);
                    GameState.setClip(0, 0, GameState.screenWidth(), GameState.screenHeight());
                }
            }
            break;
        case 19:
            if (phase == 0) {
                // Question state: a two-item choice whose message is built from texts 70 and 53.
                GameState.setSoftKeys(2, 0, false);
                GameState.softKeyMode = 1;
                GameState.menuTimer = 0L;
                GameState.needsRedraw = true;
                GameState.menuItemCount = 2;
                GameState.showMessage(new StringBuffer().append((GameState.getText(70)).toUpperCase()).append("       ").append((GameState.getText(53)).toUpperCase()).append("? ").toString(), 0, true);
            }
            if (phase == 1) {
                if (GameState.selectionMade) {
                    GameState.selectionMade = false;
                    GameState.menuTimer = 0L;
                    GameState.softKeyMode = 1;
                    // Item 1 restarts from the checkpoint and resumes play. Item 0 goes through
                    // loading type 2 to the menu, state 99.
                    if (GameState.selectedItem == 1) {
                        restartLevel();
                        ScreenHelper.setPendingTarget(13);
                        // This break leaves the whole switch, so updateFade is skipped on the call
                        // that restarts the level.
                        break;
                    } else if (GameState.selectedItem == 0) {
                        GameState.nextStateArg = 2;
                        GameState.nextState = 99;
                        ScreenHelper.setPendingTarget(4);
                    }
                }
                ScreenHelper.updateFade(true);
            }
            // The question screen repaints through render, and only on a requested redraw.
            if (phase == 2 && (GameState.needsRedraw || GameState.forceRedraw)) {
                render();
                GameState.needsRedraw = false;
            }
            break;
        case 13:
            gs.runGameState(phase);
            break;
        case 99:
            gs.runMenuState(phase);
            break;

        default:
            break;
        }
        checkInputCode();
    }
	static AnimSet loadSprite(int entry, int flags, boolean forceReload, boolean useFastLoad) {
        return GameState.loadSprite(null, entry, flags, true, true);
    }
    /**
     * Writes the 104-byte save record as record 1 of store "sn": bytes 0 to 5 hold the six
     * settings flags, 6 level, 7 maxLevel, 8 profileIndex, 9 to 15 bestCoins, 16 to 59 the 11
     * bestScores and 60 to 103 the 11 bestTimes, each int as four bytes, low byte first. setRecord
     * needs record 1 to exist, and loadGame adds it when the store is empty. Any exception is
     * swallowed.
     */
    static void saveGame() {
        try {
            byte[] saveBuffer = new byte[104];
            RecordStore rs = RecordStore.openRecordStore("sn", true);
            int offset = 0;
            // Each fixed byte is written at a literal index, and these increments only keep the
            // count, so offset is 9 when the loops start.
            offset++;
            saveBuffer[0] = (byte) (GameState.soundEnabled ? 1 : 0);
            offset++;
            saveBuffer[1] = (byte) (GameState.vibrationEnabled ? 1 : 0);
            offset++;
            saveBuffer[2] = (byte) (GameState.musicEnabled ? 1 : 0);
            offset++;
            saveBuffer[3] = (byte) (GameState.tutorialShown ? 1 : 0);
            offset++;
            saveBuffer[4] = (byte) (GameState.hintsShown ? 1 : 0);
            offset++;
            saveBuffer[5] = (byte) (GameState.gameStarted ? 1 : 0);
            offset++;
            saveBuffer[6] = (byte) GameState.level;
            offset++;
            saveBuffer[7] = (byte) GameState.maxLevel;
            offset++;
            saveBuffer[8] = (byte) GameState.profileIndex;
            // A null bestCoins leaves its seven bytes at 0.
            for (int i = 0; i < 7; i++) {
                if (GameState.bestCoins != null) {
                    saveBuffer[offset++] = GameState.bestCoins[i];
                } else {
                    offset++;
                }
            }
            for (int i = 0; i < 11; i++) {
                // Low byte first: 300 is stored as 44, 1, 0, 0.
                saveBuffer[offset++] = (byte) GameState.bestScores[i];
                saveBuffer[offset++] = (byte) (GameState.bestScores[i] >> 8 & 0xff);
                saveBuffer[offset++] = (byte) (GameState.bestScores[i] >> 16 & 0xff);
                saveBuffer[offset++] = (byte) (GameState.bestScores[i] >> 24);
            }
            for (int i = 0; i < 11; i++) {
                saveBuffer[offset++] = (byte) GameState.bestTimes[i];
                saveBuffer[offset++] = (byte) (GameState.bestTimes[i] >> 8 & 0xff);
                saveBuffer[offset++] = (byte) (GameState.bestTimes[i] >> 16 & 0xff);
                saveBuffer[offset++] = (byte) (GameState.bestTimes[i] >> 24);
            }
            rs.setRecord(1, saveBuffer, 0, 104);
            rs.closeRecordStore();
        } catch (Exception exception) {
        }
    }
    /**
     * Reads the same 104-byte layout saveGame writes. When the store has no records, it adds a
     * zeroed record instead, which becomes record 1 for later saveGame calls, and the fields keep
     * their current values. Exceptions are swallowed.
     */
    static void loadGame() {
        try {
            byte[] loadBuffer = new byte[104];
            RecordStore rs;
            if ((rs = RecordStore.openRecordStore("sn", true)) != null && rs.getNumRecords() > 0) {
            	rs.getRecord(1, loadBuffer, 0);
                int offset = 0;
                offset++;
                GameState.soundEnabled = (loadBuffer[0] & 0xff) != 0;
                offset++;
                GameState.vibrationEnabled = (loadBuffer[1] & 0xff) != 0;
                offset++;
                GameState.musicEnabled = (loadBuffer[2] & 0xff) != 0;
                offset++;
                GameState.tutorialShown = (loadBuffer[3] & 0xff) != 0;
                offset++;
                GameState.hintsShown = (loadBuffer[4] & 0xff) != 0;
                offset++;
                GameState.gameStarted = (loadBuffer[5] & 0xff) != 0;
                offset++;
                // level is read as a signed byte and the other counts as unsigned, so a stored
                // 0xC8 gives level -56 but maxLevel 200.
                GameState.level = loadBuffer[6];
                offset++;
                GameState.maxLevel = loadBuffer[7] & 0xff;
                offset++;
                GameState.profileIndex = loadBuffer[8] & 0xff;
                if (GameState.bestCoins == null) {
                    GameState.bestCoins = new byte[7];
                }
                for (int i = 0; i < 7; i++) {
                    if (GameState.bestCoins != null) {
                        GameState.bestCoins[i] = loadBuffer[offset++];
                    } else {
                        offset++;
                    }
                }
                for (int i = 0; i < 11; i++) {
                    // Java evaluates the four reads left to right, so offset walks the bytes low
                    // first: 44, 1, 0, 0 gives 300.
                    GameState.bestScores[i] = (loadBuffer[offset++] & 0xff) + ((loadBuffer[offset++] & 0xff) << 8) + ((loadBuffer[offset++] & 0xff) << 16) + ((loadBuffer[offset++] & 0xff) << 24);
                }
                for (int i = 0; i < 11; i++) {
                    GameState.bestTimes[i] = (loadBuffer[offset++] & 0xff) + ((loadBuffer[offset++] & 0xff) << 8) + ((loadBuffer[offset++] & 0xff) << 16) + ((loadBuffer[offset++] & 0xff) << 24);
                }
            } else {
                rs.addRecord(loadBuffer, 0, 104);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }
    /**
     * Draws one frame of play: the world in a 112-pixel band below a 16-pixel HUD strip, then the
     * HUD parts whose dirty flags are set, then the overlay and a blinking message. Translating by
     * 16 lets actors and layers draw in band coordinates.
     */
    static void render() {
        GameState.setClip(0, 16, GameState.screenWidth(), 112);
        GameState.graphics.translate(0, 16);
        boolean layersDrawn = false;
        for (int i = 0; i < GameState.visibleCount; i++) {
            Actor actor = GameState.visibleActors[i];
            // visibleActors is sorted by zOrder, so actors at zOrder -10 or lower are drawn before
            // the tile layer and all others after it.
            if (layersDrawn == false && actor.zOrder > -10) {
                TileLayer.drawLayers(GameState.graphics, 1);
                layersDrawn = true;
            }
            // drawInWorld places the actor on the screen (world position less the layer offset)
            // first.
            actor.drawInWorld();
        }
        // Extra actors are drawn after every visible actor, filtered by shouldDraw.
        for (int i = 0; i < GameState.extraActorCount; i++) {
            Actor actor = GameState.extraActors[i];
            if (shouldDraw(actor)) {
                actor.drawInWorld();
            }
        }
        // If no visible actor has a zOrder above -10, the layer is drawn last, over everything in
        // the band.
        if (layersDrawn == false) {
            TileLayer.drawLayers(GameState.graphics, 1);
        }
        GameState.graphics.translate(0, -16);
        GameState.setClip(0, 0, GameState.screenWidth(), GameState.screenHeight());
        // Play time adds frameDelta only in state 13 while the level is not ending, and is capped
        // at 599000 ms, which is 9 minutes 59 seconds.
        if (GameState.state == 13 && !GameState.levelEnding) {
            GameState.playTime += GameState.frameDelta;
        }
        if (GameState.playTime > 599000L) {
            GameState.playTime = 599000L;
        }
        // Each HUD part is drawn only when its dirty flag is set, and restartLevel sets all three.
        // The frame repaints the whole 16-pixel strip, so if only it is dirty, the icons and count
        // are painted over.
        if (GameState.hudFrameDirty) {
            GameState.graphics.setColor(500475);
            GameState.graphics.fillRect(0, 0, GameState.screenWidth(), 16);
            GameState.spriteSets[42].drawLayers(GameState.graphics, PlayerVehicle.altMode ? 0 : 6, 3, 0, 0);
            GameState.spriteSets[42].drawLayers(GameState.graphics, 9, 90, 2, 0);
            GameState.hudFrameDirty = false;
        }
        if (GameState.hudLivesDirty) {
            GameState.graphics.setColor(500475);
            GameState.graphics.fillRect(17, 0, 53, 16);
            // Draws params[31] icons of frame 7, then frame 8 icons up to three in all, 12 pixels
            // apart from x 17. With params[31] at 1, the frame 7 icon is at 17 and the frame 8
            // icons are at 29 and 41.
            for (int i = 0; i < Actor.hero.params[31]; i++) {
                GameState.spriteSets[42].drawLayers(GameState.graphics, 7, 17 + i * 12, 1, 0);
            }
            if (Actor.hero.params[31] < 3) {
                for (int i = Actor.hero.params[31]; i < 3; i++) {
                    GameState.spriteSets[42].drawLayers(GameState.graphics, 8, 17 + i * 12, 1, 0);
                }
            }
            GameState.hudLivesDirty = false;
        }
        if (GameState.hudCountDirty) {
            GameState.graphics.setClip(110, 0, 20, 16);
            GameState.graphics.setColor(500475);
            GameState.graphics.fillRect(110, 0, 20, 16);
            // params[13] is drawn as a number in a 20 by 16 box at x 110, which is cleared first.
            GameState.fonts[0].drawString(GameState.graphics, new StringBuffer().append("").append(Actor.hero.params[13]).toString(), 110, 5, 0);
            GameState.hudCountDirty = false;
        }
        // The count narrows the clip to its corner: the question box is drawn after the full clip.
        GameState.setClip(0, 0, GameState.screenWidth(), GameState.screenHeight());
        GameState.paintOverlay();
        // Text 94 shows for 20 ticks after Actor.startTime, visible on 4 of every 5 ticks; after
        // that, startTime is reset to 0 and the text stops.
        if (Actor.startTime > 0) {
            if (GameState.tick - Actor.startTime <= 20) {
                if (GameState.tick % 5 < 4) {
                    GameState.fonts[0].drawString(GameState.graphics, (GameState.getText(94)).toUpperCase(), 64, 22, Graphics.TOP | Graphics.HCENTER);
                }
            } else {
                Actor.startTime = 0;
            }
        }
    }
    /**
     * Turns the remaining camera distance into this frame's step, keeping its sign. Above 44 it
     * moves 22, from 22 to 44 it moves 16, from 6 to 21 it moves 70 percent plus 1, from 2 to 5 it
     * moves 1, and 0 or 1 are returned unchanged. Example: 10 gives 10 * 70 / 100 + 1 = 8, and -30
     * gives -16.
     */
    private static int clampStep(int delta) {
        int direction = (delta > 0 ? 1 : (delta == 0 ? 0 : -1));
        delta *= direction;
        if (delta > 44) {
            delta = 22;
        } else if (delta >= 22) {
            delta = 16;
        } else if (delta >= 6) {
            delta = delta * 70 / 100 + 1;
        } else if (delta > 1) {
            delta = 1;
        }
        delta *= direction;
        return delta;
    }
}
