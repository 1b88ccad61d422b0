/*
 * Tests Collision and PlayerVehicle movement on small handmade maps: landing on a solid row,
 * stopping at a wall, one physics step per tick, catching a path track and riding it off its end,
 * and side contact between two actors. Positions are 8.8 fixed point, 256 to a pixel, and cells
 * are 12 px square. setUp builds a fresh hero and empties the actor table; map and the path tables
 * are static GameState fields, so each test that moves the hero sets its own map first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class CollisionTest {

    private PlayerVehicle hero;

    /** A 20 x 12 cell map (240 x 144 px), empty but for the solid cells given as col, row. */
    private static void map(int[] solid) {
        // 240 cells at 2 bits each pack four to a byte, hence 60 bytes.
        GameState.mapWidth = 20;
        GameState.mapHeight = 12;
        GameState.tileBits = new byte[60];
        for (int i = 0; i < solid.length; i += 2) {
            // Cells are numbered row by row: cell (8, 9) is index 188, so bit pair 0 of byte 47 is
            // set to 1.
            int index = solid[i] + solid[i + 1] * 20;
            GameState.tileBits[index / 4] |= 1 << (index % 4 * 2);
        }
    }

    /** Row 10 solid: its top is at 120 px, so a standing hero has worldY = 119 px. */
    private static int[] floor(int[] more) {
        // The first 40 ints are the 20 floor cells as col, row pairs; the extra cells follow.
        int[] cells = new int[40 + more.length];
        for (int col = 0; col < 20; col++) {
            cells[col * 2] = col;
            cells[col * 2 + 1] = 10;
        }
        System.arraycopy(more, 0, cells, 40, more.length);
        return cells;
    }

    @Before
    public void setUp() {
        // An empty actor table and no tracks, so nothing from an earlier test meets the hero.
        GameState.actors = new Actor[250];
        GameState.actorCount = 0;
        GameState.trackCount = 0;
        hero = new PlayerVehicle();
        // 181 animations of one 8 x 8 px box standing on the origin.
        hero.sprites = new AnimSet("anim\nframe 1 0 0 -4 -8 8 8\nsame 180\n".getBytes());
        // Leaves the hero at 60 px high, the worldY oneStepPerTick starts from.
        hero.setup(196608, 60, 60, false, 1);
        Actor.hero = hero;
        hero.setAnimation(9, 0);
    }

    /**
     * The 2 s limit ends the run with a failure instead of a hang if the drop never meets ground.
     */
    @Test(timeout = 2000)
    public void fallLandsOnSolidRow() {
        map(floor(new int[0]));
        hero.setState(16, 0);
        hero.dropToGround(3072);
        assertEquals(0, hero.state);
        // The top of row 10 is 10 × 12 = 120 px, and the hero stands 1 px above it at 119 px.
        assertEquals(120 * 256 - 256, hero.worldY);
        assertTrue((hero.groundScan[2][0] & 0x10) != 0);
    }

    @Test
    public void wallStopsRun() {
        // Cells (8, 8) and (8, 9) make a two-cell wall on the floor, from x 96 to 108 px.
        map(floor(new int[] { 8, 8, 8, 9 }));
        hero.worldY = 119 * 256;
        // 4 px a step: twenty steps would carry the hero from 60 px far past the wall.
        hero.speedX = 1024;
        for (int i = 0; i < 20; i++) {
            Collision.stepPhysics(hero);
        }
        // The right edge (origin + 4 px) ends 1 px short of the wall at 96 px.
        assertEquals(91 * 256, hero.worldX);
        assertEquals(0, hero.speedX);
        assertEquals(0, hero.state);
        // Pushing on by less than a pixel neither creeps into the wall's last pixel nor keeps speed.
        hero.speedX = 128;
        Collision.stepPhysics(hero);
        assertEquals(91 * 256, hero.worldX);
        assertEquals(0, hero.speedX);
    }

    @Test
    public void oneStepPerTick() {
        map(new int[0]);
        // Empty map, so nothing stops the fall; speedY 512 is 2 px a step.
        hero.setState(16, 0);
        hero.speedY = 512;
        GameState.tick = 5;
        Collision.physicsStep(hero);
        // The second call in the same tick must not move the hero again.
        Collision.physicsStep(hero);
        assertEquals(60 * 256 + 512, hero.worldY);
        GameState.tick++;
        Collision.physicsStep(hero);
        assertEquals(60 * 256 + 1024, hero.worldY);
    }

    @Test
    public void catchesTrackAndRidesToItsEnd() {
        map(new int[0]);
        // Clearing pathStarts to -1 drops any path built by another test before the nodes are
        // added.
        for (int i = 0; i < GameState.pathStarts.length; i++) {
            GameState.pathStarts[i] = -1;
        }
        GameState.pathSlot = 0;
        // Level from (24, 60) to (60, 60), then down to (96, 96).
        GameController.addPathNode(new int[] { 0, 0, 0, 0, 0, 1 });
        GameController.addPathNode(new int[] { 1, 1, 0, 24, 60, 2 });
        GameController.addPathNode(new int[] { 2, 1, 0, 60, 60, 3 });
        GameController.addPathNode(new int[] { 3, 1, 0, 96, 96, -1 });
        // buildPathData turns the added nodes into track data; trackCount 1 then tells the physics
        // one track exists.
        GameController.buildPathData();
        GameState.trackCount = 1;
        // The hero at (36, 50) px falls 4 px a step onto the level part at y 60 px, which spans x
        // 24 to 60.
        hero.worldX = 36 * 256;
        hero.worldY = 50 * 256;
        hero.setState(16, 0);
        hero.speedY = 1024;
        for (int i = 0; i < 10 && hero.trackIndex < 0; i++) {
            Collision.stepPhysics(hero);
        }
        // Caught on track 0, first segment, and set to its height.
        assertEquals(0, hero.trackIndex);
        assertEquals(0, hero.cellIndex);
        assertEquals(60 * 256, hero.worldY);
        boolean onSlope = false;
        for (int i = 0; i < 100 && hero.trackIndex == 0; i++) {
            // Speed is set before each step so nothing along the ride slows the hero.
            hero.trackSpeed = 1024;
            Collision.stepPhysics(hero);
            if (hero.trackIndex == 0 && hero.cellIndex == 1) {
                onSlope = true;
                // The second segment runs from (60, 60) to (96, 96), so x and y stay equal within
                // a pixel.
                assertTrue(Math.abs(hero.worldX - hero.worldY) <= 256);
            }
        }
        assertTrue(onSlope);
        // Past the last node the hero leaves the track and is back in state 16.
        assertEquals(-1, hero.trackIndex);
        assertEquals(16, hero.state);
        assertTrue(hero.worldX > 96 * 256 && hero.worldY > 96 * 256);
    }

    @Test
    public void sideContactIsFrontOrBackByFacing() {
        Actor a = new Actor();
        a.worldX = 10000;
        a.worldY = 10000;
        // Bounds are relative to worldX and worldY: a reaches 8 px to each side and 8 px up.
        a.bounds = new int[] { -2048, -2048, 2048, 0 };
        Actor b = new Actor();
        b.bounds = new int[] { -1024, -2048, 1024, 0 };
        // b came from the right this tick (512 left) and now overlaps a by 1 px.
        b.worldX = 10000 + 2048 + 1024 - 256;
        b.worldY = 10000;
        b.speedX = -512;
        assertEquals(4, Collision.collideBoxes(a, b, 15));
        // With mask 1 the same contact gives 0, so the mask decides which results can come back.
        assertEquals(0, Collision.collideBoxes(a, b, 1));
        a.flags |= 1;
        // Setting flag bit 1 on a turns the same contact from 4 to 8.
        assertEquals(8, Collision.collideBoxes(a, b, 15));
    }
}
