/**
 * The physics: box contacts between actors, moves against the 12 px tile map, and the tracks
 * built by GameController.buildPathData.
 *
 * Positions and boxes are 8.8 fixed point; a cell is 3072. A box edge stops 1 px (256) short of
 * a solid cell, so a standing actor's bottom is on the last pixel row above the floor row (the
 * snap in PlayerVehicle assumes the same); a right or bottom edge already there cannot creep
 * into that last pixel. Tile value 1 is solid, 2 deadly. moveMask: 0x1 moves
 * by speedX, 0x2 by speedY, 0x10 floors stop a fall and fill groundScan[2], 0x20 walls stop a
 * run, 0x40 ceilings stop a rise; setState clears 0x70 on a track.
 *
 * Track t is Actor.tracks[t]: [0] flags, [1] cell count n, [2..5] box, [6..] points x, y,
 * then n lengths, then n cell flags. Cell c runs from point c to point c + 1. On a track the
 * hero's trackX/trackY hold its point on the cell, trackForward the way (true: towards point c + 1)
 * and trackSpeed the speed along it.
 */
final class Collision {

    private static final int[] boxA = new int[4];
    private static final int[] boxB = new int[4];

    /** Types whose bounds are already world coordinates (see Actor.computeBounds). */
    private static boolean isAbsolute(Actor a) {
        return a.type >= 37 && a.type <= 40 || a.type == 43 || a.type == 47 || a.type == 48
            || a.type == 57;
    }

    private static void worldBox(Actor a, int[] out, int k) {
        int x = isAbsolute(a) ? 0 : a.worldX;
        int y = isAbsolute(a) ? 0 : a.worldY;
        out[k] = x + a.bounds[0];
        out[k + 1] = y + a.bounds[1];
        out[k + 2] = x + a.bounds[2];
        out[k + 3] = y + a.bounds[3];
    }

    /** Writes a's world box (left, top, right, bottom) into Actor.tempBounds[k..k + 3]. */
    static void storeWorldBox(Actor a, int k) {
        worldBox(a, Actor.tempBounds, k);
    }

    /**
     * The side of a that b meets: 1 top, 2 underside, 4 front, 8 back (front is the way a faces),
     * or 0 without contact; then masked. The side is the one b was beyond before this tick's
     * move (speeds taken relative to a); boxes that already overlapped take the shallowest side.
     */
    static int collideBoxes(Actor a, Actor b, int mask) {
        worldBox(a, boxA, 0);
        worldBox(b, boxB, 0);
        if (!CollisionUtil.rectsOverlap(boxA, boxB)) {
            return 0;
        }
        int dx = b.speedX - a.speedX;
        int dy = b.speedY - a.speedY;
        boolean right;
        if (boxB[3] - dy < boxA[1]) {
            return 1 & mask;
        } else if (boxB[1] - dy > boxA[3]) {
            return 2 & mask;
        } else if (boxB[2] - dx < boxA[0]) {
            right = false;
        } else if (boxB[0] - dx > boxA[2]) {
            right = true;
        } else {
            int top = boxB[3] - boxA[1];
            int under = boxA[3] - boxB[1];
            int left = boxB[2] - boxA[0];
            int rightDepth = boxA[2] - boxB[0];
            int least = Math.min(Math.min(top, under), Math.min(left, rightDepth));
            if (least == top) {
                return 1 & mask;
            }
            if (least == under) {
                return 2 & mask;
            }
            right = least == rightDepth;
        }
        return (right == ((a.flags & 1) == 0) ? 4 : 8) & mask;
    }

    /** Copies the state a box move reads or changes, so nudge can put it back. */
    static void copyMoveState(Actor dst, Actor src) {
        dst.worldX = src.worldX;
        dst.worldY = src.worldY;
        dst.speedX = src.speedX;
        dst.speedY = src.speedY;
        System.arraycopy(src.bounds, 0, dst.bounds, 0, 4);
        dst.flags = src.flags;
        dst.moveMask = src.moveMask;
        dst.lastStepTick = src.lastStepTick;
        for (int i = 0; i < dst.groundScan.length; i++) {
            System.arraycopy(src.groundScan[i], 0, dst.groundScan[i], 0, dst.groundScan[i].length);
        }
    }

    /**
     * One physics step, at most once a tick (lastStepTick keeps the tick; -1 forces a step):
     * advanceAnimation calls it on every frame change. The hero takes stepPhysics.
     */
    static void physicsStep(Actor a) {
        if (a.lastStepTick == GameState.tick) {
            return;
        }
        a.lastStepTick = GameState.tick;
        if (a instanceof PlayerVehicle) {
            stepPhysics((PlayerVehicle) a);
            return;
        }
        moveX(a);
        moveY(a);
    }

    /** The cell holding v; rounds down, so v = -1 is in cell -1. */
    private static int cellOf(int v) {
        return v >= 0 ? v / 3072 : (v + 1) / 3072 - 1;
    }

    private static boolean isSolid(int col0, int col1, int row0, int row1) {
        for (int col = col0; col <= col1; col++) {
            for (int row = row0; row <= row1; row++) {
                if (Actor.isSolidTile(GameController.getTile(col, row))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** First half of a box move: by speedX, stopped by walls (mask 0x20). */
    static void moveX(Actor a) {
        if ((a.moveMask & 1) == 0 || a.speedX == 0) {
            return;
        }
        int move = a.speedX;
        if ((a.moveMask & 0x20) != 0) {
            int row0 = cellOf(a.worldY + a.bounds[1]);
            int row1 = cellOf(a.worldY + a.bounds[3]);
            if (move > 0) {
                int edge = a.worldX + a.bounds[2];
                for (int col = cellOf(edge + 255) + 1; col <= cellOf(edge + move + 255); col++) {
                    if (isSolid(col, col, row0, row1)) {
                        move = col * 3072 - 256 - edge;
                        a.speedX = 0;
                        break;
                    }
                }
            } else {
                int edge = a.worldX + a.bounds[0];
                for (int col = cellOf(edge) - 1; col >= cellOf(edge + move); col--) {
                    if (isSolid(col, col, row0, row1)) {
                        move = (col + 1) * 3072 - edge;
                        a.speedX = 0;
                        break;
                    }
                }
            }
        }
        a.worldX += move;
    }

    /**
     * Second half: by speedY, stopped by floors (0x10) and ceilings (0x40); a stop clears speedY.
     * Then groundScan[2] gets the ground under the box (cleared without 0x10).
     */
    static void moveY(Actor a) {
        if ((a.moveMask & 2) != 0 && a.speedY != 0) {
            int move = a.speedY;
            int col0 = cellOf(a.worldX + a.bounds[0]);
            int col1 = cellOf(a.worldX + a.bounds[2]);
            if (move > 0 && (a.moveMask & 0x10) != 0) {
                int edge = a.worldY + a.bounds[3];
                for (int row = cellOf(edge + 255) + 1; row <= cellOf(edge + move + 255); row++) {
                    if (isSolid(col0, col1, row, row)) {
                        move = row * 3072 - 256 - edge;
                        a.speedY = 0;
                        break;
                    }
                }
            } else if (move < 0 && (a.moveMask & 0x40) != 0) {
                int edge = a.worldY + a.bounds[1];
                for (int row = cellOf(edge) - 1; row >= cellOf(edge + move); row--) {
                    if (isSolid(col0, col1, row, row)) {
                        move = (row + 1) * 3072 - edge;
                        a.speedY = 0;
                        break;
                    }
                }
            }
            a.worldY += move;
        }
        if ((a.moveMask & 0x10) != 0) {
            scanGround(a);
        } else {
            a.groundScan[2][0] = 0;
        }
    }

    /**
     * groundScan[2]: the cells of the row 2 px below the box, [1..count] their tile values, [0]
     * 0x10 if one is solid, 0x20 if one is deadly (value 2), plus the count; 0 with neither.
     */
    private static boolean scanGround(Actor a) {
        byte[] cells = a.groundScan[2];
        int row = cellOf(a.worldY + a.bounds[3] + 512);
        int col1 = cellOf(a.worldX + a.bounds[2]);
        int count = 0;
        int info = 0;
        for (int col = cellOf(a.worldX + a.bounds[0]); col <= col1 && count < cells.length - 1; col++) {
            int tile = GameController.getTile(col, row);
            cells[++count] = (byte) tile;
            if (tile == 1) {
                info |= 0x10;
            } else if (tile == 2) {
                info |= 0x20;
            }
        }
        cells[0] = (byte) (info == 0 ? 0 : info | count);
        return (info & 0x10) != 0;
    }

    /** Speed setter: trackSpeed on a track; off it speedX along the facing, or against it. */
    static void setSpeed(PlayerVehicle hero, int speed, boolean forward) {
        if (hero.isRidingTrack()) {
            hero.trackSpeed = speed;
        } else {
            hero.speedX = ((hero.flags & 1) == 0) == forward ? speed : -speed;
        }
    }

    /** The speed setSpeed sets: trackSpeed on a track, else speedX. */
    static int speedOf(PlayerVehicle hero) {
        return hero.isRidingTrack() ? hero.trackSpeed : hero.speedX;
    }

    /**
     * The hero's step. On a track: moveAlongTrack moves it along, followPath takes it into the
     * next cell or off the track. Off one: catchTrack catches a track the move crosses;
     * else a box move against the map, and followPath checks the ground.
     */
    static void stepPhysics(PlayerVehicle hero) {
        if (hero.isRidingTrack() && hero.trackIndex >= 0) {
            hero.groundScan[2][0] = 0;
            hero.moveAlongTrack();
            hero.followPath();
        } else if (!hero.catchTrack()) {
            moveX(hero);
            moveY(hero);
            hero.followPath();
        }
    }

    /** Fills groundScan[2] (see scanGround); true when the hero stands on a solid cell. */
    static boolean checkSupport(PlayerVehicle hero) {
        return scanGround(hero);
    }

    /**
     * Whether the hero is still on platform: across its box and, on the ground (inAir false), with
     * its feet within 2 px of where startRiding puts them (1 px above the top); in the air any
     * contact, 1 px apart included.
     */
    static boolean touches(Actor platform, PlayerVehicle hero, boolean inAir) {
        worldBox(platform, boxA, 0);
        if (hero.worldX + hero.bounds[2] < boxA[0] || hero.worldX + hero.bounds[0] > boxA[2]) {
            return false;
        }
        if (inAir) {
            return hero.worldY + hero.bounds[1] <= boxA[3] + 256
                && hero.worldY + hero.bounds[3] >= boxA[1] - 256;
        }
        return Math.abs(hero.worldY - (boxA[1] - 256)) <= 512;
    }

    static int trackFlags(int t) {
        return Actor.tracks[t][0];
    }

    static int cellFlags(int t, int c) {
        int[] track = Actor.tracks[t];
        return track[8 + 3 * track[1] + c];
    }

    /** Ends of cell c: points c and c + 1 of the track. */
    static void selectCell(int t, int c) {
        int[] track = Actor.tracks[t];
        Actor.cellStartX = track[6 + 2 * c];
        Actor.cellStartY = track[7 + 2 * c];
        Actor.cellEndX = track[8 + 2 * c];
        Actor.cellEndY = track[9 + 2 * c];
    }

    /** The length of cell c (8.8, CollisionUtil.approxDistance). */
    static int cellLength(int t, int c) {
        int[] track = Actor.tracks[t];
        return track[8 + 2 * track[1] + c];
    }

    /**
     * 0 level or upright; going from point c to c + 1: 1 right and down, 2 right and up, 3 left
     * and up, 4 left and down (so 1 and 3 fall to the right, 2 and 4 rise to the right).
     */
    static int cellKind(int t, int c) {
        int[] track = Actor.tracks[t];
        int dx = track[8 + 2 * c] - track[6 + 2 * c];
        int dy = track[9 + 2 * c] - track[7 + 2 * c];
        if (dx == 0 || dy == 0) {
            return 0;
        }
        if (dx > 0) {
            return dy > 0 ? 1 : 2;
        }
        return dy < 0 ? 3 : 4;
    }

    /**
     * Moves the hero along its cell by along, the way trackForward gives; past the cell's end it
     * goes on in a straight line for followPath to handle. speedX/speedY take the move.
     */
    static void moveOn(PlayerVehicle hero, int along, int unused) {
        int[] track = Actor.tracks[hero.trackIndex];
        int c = hero.cellIndex;
        int dx = track[8 + 2 * c] - track[6 + 2 * c] >> 8;
        int dy = track[9 + 2 * c] - track[7 + 2 * c] >> 8;
        int length = cellLength(hero.trackIndex, c) >> 8;
        if (!hero.trackForward) {
            dx = -dx;
            dy = -dy;
        }
        hero.speedX = length == 0 ? 0 : along * dx / length;
        hero.speedY = length == 0 ? 0 : along * dy / length;
        hero.trackX += hero.speedX;
        hero.trackY += hero.speedY;
        hero.worldX = hero.trackX;
        hero.worldY = hero.trackY;
    }

    /**
     * Catching cell c of track t with speed (sx, sy). Returns the way along it for the facing
     * forward (true: towards point c + 1), the same rule as catchTrack. tempBounds[0] gets
     * the speed along the cell (magnitude), [1..2] the point 2 px from the hero that way.
     */
    static boolean catchCell(PlayerVehicle hero, int t, int c, int sx, int sy, boolean forward) {
        int[] track = Actor.tracks[t];
        int dx = track[8 + 2 * c] - track[6 + 2 * c] >> 8;
        int dy = track[9 + 2 * c] - track[7 + 2 * c] >> 8;
        int length = cellLength(t, c) >> 8;
        boolean rising = forward ^ (track[6 + 2 * c] > track[8 + 2 * c]);
        if (!rising) {
            dx = -dx;
            dy = -dy;
        }
        int[] out = Actor.tempBounds;
        out[0] = length == 0 ? 0 : Math.abs((sx * dx + sy * dy) / length);
        out[1] = hero.worldX + (length == 0 ? 0 : 512 * dx / length);
        out[2] = hero.worldY + (length == 0 ? 0 : 512 * dy / length);
        return rising;
    }

    /**
     * True when (x, y) has reached the end of cell c the way forward gives and the track goes on:
     * tempBounds[0] gets the next cell, [1..2] the point as far into it as (x, y) overshot.
     */
    static boolean canTraverse(int x, int y, int t, int c, boolean forward, boolean unused) {
        int[] track = Actor.tracks[t];
        int end = forward ? c + 1 : c;
        int start = forward ? c : c + 1;
        int next = forward ? c + 1 : c - 1;
        int endX = track[6 + 2 * end];
        int endY = track[7 + 2 * end];
        int startX = track[6 + 2 * start];
        int startY = track[7 + 2 * start];
        long ex = endX - startX;
        long ey = endY - startY;
        if ((x - startX) * ex + (y - startY) * ey < ex * ex + ey * ey || next < 0 || next >= track[1]) {
            return false;
        }
        int far = forward ? next + 1 : next;
        int over = CollisionUtil.approxDistance(x - endX, y - endY);
        int length = cellLength(t, next);
        int[] out = Actor.tempBounds;
        out[0] = next;
        out[1] = endX;
        out[2] = endY;
        if (length != 0) {
            out[1] += (int) ((long) over * (track[6 + 2 * far] - endX) / length);
            out[2] += (int) ((long) over * (track[7 + 2 * far] - endY) / length);
        }
        return true;
    }

    /** Whether (x, y) is still within the span of cell c (ends included). */
    static boolean withinCell(int x, int y, int t, int c) {
        int[] track = Actor.tracks[t];
        int startX = track[6 + 2 * c];
        int startY = track[7 + 2 * c];
        long ex = track[8 + 2 * c] - startX;
        long ey = track[9 + 2 * c] - startY;
        long along = (x - startX) * ex + (y - startY) * ey;
        return along >= 0 && along <= ex * ex + ey * ey;
    }

    /**
     * Whether the move from (x, y) by (sx, sy) crosses cell c (ends included); tempBounds[0..1]
     * get the crossing point. A move along the cell never crosses it.
     */
    static boolean crossesCell(int x, int y, int t, int c, int sx, int sy) {
        int[] track = Actor.tracks[t];
        long ax = track[6 + 2 * c];
        long ay = track[7 + 2 * c];
        long qx = track[8 + 2 * c] - ax;
        long qy = track[9 + 2 * c] - ay;
        long den = sx * qy - sy * qx;
        if (den == 0) {
            return false;
        }
        long wx = ax - x;
        long wy = ay - y;
        long onMove = wx * qy - wy * qx;
        long onCell = wx * sy - wy * sx;
        if (den < 0) {
            den = -den;
            onMove = -onMove;
            onCell = -onCell;
        }
        if (onMove < 0 || onMove > den || onCell < 0 || onCell > den) {
            return false;
        }
        Actor.tempBounds[0] = x + (int) (sx * onMove / den);
        Actor.tempBounds[1] = y + (int) (sy * onMove / den);
        return true;
    }

    /**
     * The hero's speed leaving cell c: its speed along the cell plus amount away from the cell's
     * surface (upwards; downwards on a 0x8000 cell, which is ridden upside down), into
     * tempBounds[0..1].
     */
    static void exitVelocity(int amount, int t, int c) {
        PlayerVehicle hero = Actor.hero;
        int[] track = Actor.tracks[t];
        int dx = track[8 + 2 * c] - track[6 + 2 * c] >> 8;
        int dy = track[9 + 2 * c] - track[7 + 2 * c] >> 8;
        int length = cellLength(t, c) >> 8;
        if (length == 0) {
            Actor.tempBounds[0] = 0;
            Actor.tempBounds[1] = -amount;
            return;
        }
        int way = hero.trackForward ? 1 : -1;
        int normalX = dy;
        int normalY = -dx;
        if ((normalY > 0) != ((cellFlags(t, c) & 0x8000) != 0)) {
            normalX = -normalX;
            normalY = -normalY;
        }
        Actor.tempBounds[0] = way * hero.trackSpeed * dx / length + amount * normalX / length;
        Actor.tempBounds[1] = way * hero.trackSpeed * dy / length + amount * normalY / length;
    }
}
