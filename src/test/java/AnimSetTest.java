/*
 * Tests AnimSet as the game uses it: animation timing and the end flags through Actor, mirroring
 * of part and hit boxes, line wrapping, rejection of a zero duration, and that the archives hold
 * the animations the game asks for. Sprites are built from text: an "anim" line, then "frame"
 * lines whose first number is the duration, 1 and 2 giving the 40 and 80 ms of the timing test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AnimSetTest {

    private static AnimSet sprite(String text) {
        return new AnimSet(text.getBytes());
    }

    /** Three frames of 40, 80 and 40 ms; flags 4096 hold the end frame, 8192 play backwards. */
    @Test
    public void animationEndLoopsOrHoldsAsTheFlagsSay() {
        Actor actor = new Actor();
        actor.sprites = sprite("anim\nframe 1 0 0 -2 -2 4 4\nframe 2 0 0 -2 -2 4 4\nframe 1 0 0 -2 -2 4 4\n");
        actor.setAnimation(0, 0);
        actor.flags = 0;
        // Two steps make 80 ms: the first frame's 40 ms are over, and the 80 ms frame runs on to
        // 120 ms.
        assertEquals(1, step(actor, 2));
        assertEquals("the 80 ms frame still shows", 1, actor.getFrame());
        // Two more steps reach 160 ms, the sum 40 + 80 + 40, so with no flags the animation wraps
        // to frame 0.
        assertEquals(0, step(actor, 2));
        assertTrue("looped", actor.isAtEnd());

        actor.flags = 4096;
        // With 4096 set, the steps stop on frame 2 instead of wrapping.
        assertEquals(2, step(actor, 4));
        assertTrue("held on the last frame", actor.isAtEnd());

        actor.flags = 4096 | 8192;
        // Adding 8192 runs the frames backwards, so the hold lands on frame 0.
        assertEquals(0, step(actor, 5));
        assertTrue("held on frame 0 going backwards", actor.isAtEnd());
        assertEquals("a frame past the last is taken from the start", 0, actor.setFrame(3));
    }

    /** Advances steps times by 40 ms; returns the frame. */
    private static int step(Actor actor, int steps) {
        // Post-decrement runs the body exactly steps times; advanceAnimation takes the elapsed ms.
        while (steps-- > 0)
            actor.advanceAnimation(40);
        return actor.getFrame();
    }

    @Test
    public void mirrorUsesOnlyTheTwoLowFlagBits() {
        AnimSet set = sprite("anim\nframe 1 0 0 -6 -18 10 18 2 -4 3 4\n");
        int[] box = new int[4];
        // Flag 1 mirrors across x: the part at x 2, width 3, becomes x -(2 + 3) = -5, and the high
        // bits set with it must change nothing.
        set.computePartBox(0, 0, 1, box, 1 | 4096 | 0x02000000 | 0x80000000);
        assertArrayEquals(new int[] { -5, -4, 3, 4 }, box);
        // Flag 2 mirrors across y: y -4 with height 4 becomes -(-4 + 4) = 0.
        set.computePartBox(0, 0, 1, box, 2 | 0x40000000);
        assertArrayEquals(new int[] { 2, 0, 3, 4 }, box);
        // Hit bounds come back as left, top, right, bottom around (100, 50): x -6 to 4 mirrored is
        // -4 to 6, giving 96 to 106, and y -18 to 0 gives 32 to 50.
        set.computeHitBounds(box, 0, 0, 100, 50, 1 | 0x00100000);
        assertArrayEquals(new int[] { 96, 32, 106, 50 }, box);
    }

    @Test
    public void wrapLinesBreaksALongLineAtSpaces() {
        AnimSet font = new AnimSet();
        String text = "one two three four five six\nseven";
        // The width fits the first three words exactly, so a fourth cannot join line one.
        int width = font.measure("one two three");
        // lines[0] holds the line count; each line then takes a start and an end index into text,
        // the break left out.
        short[] lines = font.wrapLines(text, width, 0);
        assertEquals(3, lines[0]);
        assertEquals("one two three", text.substring(lines[1], lines[2]));
        assertEquals("four five six", text.substring(lines[3], lines[4]));
        assertEquals("seven", text.substring(lines[5], lines[6]));
        assertEquals("one two three\nfour five six\nseven", font.wrap(text, width));
        // With room for three letters, the eight-letter word must be cut into at least three
        // pieces.
        assertTrue("a word wider than the line is cut", font.wrapLines("abcdefgh", font.measure("abc"), 0)[0] >= 3);
    }

    @Test(expected = IllegalArgumentException.class)
    public void zeroDurationIsRejected() {
        sprite("anim\nframe 0 0 0 0 0 4 4\n");
    }

    /** The shipped sprites have every animation and frame the game's code asks for. */
    @Test
    public void archivesHoldTheAnimationsTheCodeUses() {
        // Each slot of the opened archive must have at least its count of entries in frameBase,
        // and frame 0 of each of those animations a duration of at least 1.
        GameState.openArchive("/3");
        int[] slots = { 0, 1, 2, 3, 6 };
        int[] counts = { 181, 26, 8, 15, 11 };
        for (int i = 0; i < slots.length; i++) {
            AnimSet set = GameState.loadSprite(null, slots[i], 0, true, true);
            assertTrue("slot " + slots[i], set.frameBase.length >= counts[i]);
            for (int a = 0; a < counts[i]; a++)
                assertTrue(set.getFrameDuration(a, 0) >= 1);
        }
        assertTrue(GameState.loadSprite(null, 12, 0, true, true).frameDx.length >= 5);
        assertTrue(GameState.loadSprite(null, 42, 0, true, true).frameDx.length >= 10);
        // Opening "/4" makes the later slot numbers refer to its sprites; closeArchive releases it
        // at the end.
        GameState.openArchive("/4");
        assertTrue(GameState.loadSprite(null, 1, 0, true, true).frameDx.length >= 2);
        assertTrue(GameState.loadSprite(null, 2, 0, true, true).frameBase.length >= 33);
        GameState.closeArchive();
    }
}
