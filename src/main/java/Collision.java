/**
 * The physics: box contacts between actors, moves against the 12 px tile map, and the tracks
 * built by GameController.buildPathData.
 */
final class Collision {

    static void setCollisionMode(Actor a, int k) {
    }

    static int collideBoxes(Actor a, Actor b, int mask) {
        return 0;
    }

    static void copyBox(Actor dst, Actor src) {
    }

    static void flushBox(Actor a) {
    }

    static void prepare(Actor a) {
    }

    static void resetBox(Actor a) {
    }

    static void pushActor(PlayerVehicle hero, int speed, boolean signed) {
    }

    static int slopeAt(PlayerVehicle hero) {
        return 0;
    }

    static void stepPhysics(PlayerVehicle hero) {
    }

    static boolean checkSupport(PlayerVehicle hero) {
        return false;
    }

    static boolean touches(Actor rider, PlayerVehicle hero, boolean b) {
        return false;
    }

    static int tileFlags(int t) {
        return 0;
    }

    static int cellFlags(int t, int c) {
        return 0;
    }

    static void selectCell(int t, int c) {
    }

    static int cellSize(int t, int c) {
        return 0;
    }

    static int cellKind(int t, int c) {
        return 0;
    }

    static void moveOn(PlayerVehicle hero, int along, int unused) {
    }

    static boolean moveOn(PlayerVehicle hero, int t, int c, int sx, int sy, boolean forward) {
        return false;
    }

    static boolean canTraverse(int x, int y, int t, int c, boolean forward, boolean b) {
        return false;
    }

    static boolean isClear(int x, int y, int t, int c) {
        return true;
    }

    static boolean pathClear(int x, int y, int t, int c, int sx, int sy) {
        return false;
    }

    static void applyCellEffect(int amount, int t, int c) {
    }
}
