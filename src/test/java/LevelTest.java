/*
 * Runs the real game in the emulator, paused, and drives levels of archive "/6" by hand: loading
 * through updateLoading, then runGameState and runMenuState called with 0, 1 and 2 in that order,
 * 2 only once a Graphics is given. All the state lives in static fields of GameState, Actor and
 * GameController and carries from one test to the next, so setUp and load reset what the tests
 * read. The game stays paused from the class's start until resume shows it again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The level files of archive "/6", their loading and the level's end. */
public class LevelTest {

    @BeforeClass
    public static void startPaused() throws Exception {
        // The emulator gives the canvas and a record store in memory; the game stands still.
        StartTest.startInEmulator();
        // Pausing holds the game's loop so only the tests advance the game; the sleep comes before
        // any test touches the shared state.
        GameState.pause();
        Thread.sleep(200);
    }

    @AfterClass
    public static void resume() {
        GameState.targetSet = false;
        GloftICEA.game.show();
    }

    @Before
    public void setUp() {
        // Every test starts with the slots and input reset and sound off, whatever the previous
        // test left.
        ScreenHelper.resetSlots();
        GameState.resetInput();
        GameState.audioOn = false;
        // The paused loop leaves frameDelta as its last step set it; animations need a fixed one.
        GameState.frameDelta = 1000 / GloftICEA.targetFps;
    }

    /** Loading type 1 as state 4 runs it: beginLevelLoad, then updateLoading until done. */
    private static void load(int level) {
        // Type 1 with a total of 100 makes loadProgress end at 100 when done.
        GameState.loadType = 1;
        GameState.loadTotal = 100;
        GameState.loadProgress = 0;
        GameState.loadingDone = false;
        GameState.level = level;
        // Before beginLevelLoad, an update must leave progress at 0.
        GloftICEA.game.updateLoading();
        assertEquals("waits for the first painted frame", 0, GameState.loadProgress);
        GameState.beginLevelLoad();
        // At most ten updates; the result must have loadingDone, both target flags and full
        // progress.
        for (int i = 0; i < 10 && !GameState.loadingDone; i++)
            GloftICEA.game.updateLoading();
        assertTrue(GameState.loadingDone && GameState.targetPending && GameState.targetReady);
        assertEquals(100, GameState.loadProgress);
    }

    private static Actor find(int type) {
        // Returns the first actor of that type in table order, or null.
        for (int i = 0; i < GameState.actorCount; i++)
            if (GameState.actors[i].type == type)
                return GameState.actors[i];
        return null;
    }

    @Test
    public void loadingTypeOneReadsTheLevelIntoTilesActorsAndTracks() {
        load(4);
        // 66 × 16 cells; the tile layer is 66 × 12 px wide, cells being 12 px.
        assertEquals(66, GameState.mapWidth);
        assertEquals(16, GameState.mapHeight);
        assertEquals(1, GameController.getTile(0, 10));
        assertEquals("the gap", 0, GameController.getTile(25, 10));
        assertEquals("its deadly bottom", 2, GameController.getTile(25, 11));
        assertEquals(1, GameController.getTile(40, 8));
        assertEquals(66 * 12, TileLayer.getLayerWidth(1));
        // World x is 8.8 fixed point: 30 px is 7680.
        assertEquals(30 << 8, Actor.hero.worldX);
        assertEquals(1, Actor.hero.index);
        for (int i = 1; i < GameState.actorCount; i++)
            assertTrue("sorted by x", GameState.actors[i - 1].worldX <= GameState.actors[i].worldX);
        // -14 × 95 / 100 = -1330 / 100, which Java's integer division truncates to -13.
        assertEquals(-14 * 95 / 100, find(65537).params[2]);
        // The rail: three points, two segments.
        assertEquals(1, GameState.trackCount);
        // rail[1] is the segment count; entries 6 and 9 hold 228 px and 104 px in 8.8 form.
        int[] rail = Actor.tracks[0];
        assertEquals(2, rail[1]);
        assertEquals(228 << 8, rail[6]);
        assertEquals(104 << 8, rail[9]);
        assertNull(Actor.tracks[1]);
        int count = GameState.actorCount;
        // A full table of 250, the hero by its last actor: the search stops at the table's end.
        Actor last = GameState.actors[GameState.actorCount - 1];
        // Each new Actor adds itself to the table and raises actorCount, which ends the loop at
        // 250.
        while (GameState.actorCount < 250)
            new Actor(65543, 6, last.worldX >> 8, last.worldY >> 8, new short[] { 0, 7, 10 }, (byte) 0);
        Actor.hero.worldX = last.worldX;
        GameController.updateFrame();

        // restartLevel reloads from the level data, so the filler actors are gone.
        GameController.restartLevel();
        assertEquals("a restart loads the level anew", count, GameState.actorCount);
    }

    @Test
    public void everyLevelHasAGoalAndTogetherTheyUseEveryKind() {
        Hashtable kinds = new Hashtable();
        for (int level = 0; level <= 6; level++) {
            load(level);
            assertNotNull(Actor.hero);
            Actor goal = find(37);
            // A goal has 3 in params[2], and its params[3] is a level id that findByLevelId
            // resolves to the hero.
            assertEquals("goal of level " + level, 3, goal.params[2]);
            assertSame(Actor.hero, GameController.findByLevelId(goal.params[3]));
            for (int i = 0; i < GameState.actorCount; i++) {
                Actor a = GameState.actors[i];
                // Types 44 and 65543 come in kinds read from params[3] and params[0]; the
                // "type/kind" key collects each pair seen over all levels.
                int kind = a.type == 44 ? a.params[3] : a.type == 65543 ? a.params[0] : 0;
                kinds.put(a.type + "/" + kind, "");
                assertTrue("active", a == Actor.hero || (a.flags & 0x200000) != 0);
            }
        }
        String[] needed = { "44/0", "44/1", "65537/0", "65543/8", "65543/0", "65543/10", "65542/0", "51/0",
                "40/0", "37/0", "65548/0" };
        for (int i = 0; i < needed.length; i++)
            assertTrue(needed[i], kinds.containsKey(needed[i]));
    }

    @Test
    public void healthTakenInPlayGivesALifeBack() {
        load(1);
        Actor health = null;
        // The loop does not break, so the last health pickup in table order is kept.
        for (int i = 0; i < GameState.actorCount; i++)
            if (GameState.actors[i].type == 65543 && GameState.actors[i].params[0] == 0)
                health = GameState.actors[i];
        Actor.hero.worldX = health.worldX;
        Actor.hero.worldY = health.worldY;
        // From 2 in params[31], the lives count of the hit test, the pickup must bring it to 3.
        Actor.hero.params[31] = 2;
        GloftICEA.game.runGameState(0);
        // The icon it spawns has no animation until its first update.
        for (int i = 0; i < 5; i++)
            GloftICEA.game.runGameState(1);
        assertEquals(3, Actor.hero.params[31]);
    }

    @Test
    public void reachingTheGoalRaisesTheLevelAndSavesIt() {
        GameController.loadGame();
        load(0);
        GameState.maxLevel = 0;
        GameState.bestCoins[0] = 0;
        Actor goal = find(37);
        // The hero goes 10 px right of and 30 px below the goal's origin, with 3 in params[13],
        // the count bestCoins[0] takes.
        Actor.hero.worldX = goal.worldX + (10 << 8);
        Actor.hero.worldY = goal.worldY + (30 << 8);
        Actor.hero.params[13] = 3;
        GloftICEA.game.runGameState(0);
        GloftICEA.game.runGameState(1);
        // A 128 × 128 off-screen image gives the draw step somewhere to paint.
        GameState.graphics = Image.createImage(128, 128).getGraphics();
        GloftICEA.game.runGameState(2);
        // Screen x is the world pixel (worldX >> 8) minus viewX.
        assertEquals("drawn where it stands", (Actor.hero.worldX >> 8) - GameState.viewX, Actor.hero.posX);
        // Updates until the level changes, at most 30 times.
        for (int i = 0; i < 30 && GameState.level == 0; i++)
            GloftICEA.game.runGameState(1);
        assertEquals(1, GameState.level);
        assertEquals(1, GameState.maxLevel);
        assertEquals(3, GameState.bestCoins[0]);
        assertEquals(99, GameState.targetValue);

        GameState.level = 0;
        GameState.maxLevel = 0;
        GameState.bestCoins[0] = 0;
        // After the fields are zeroed, loading the save again brings back level 1, max 1 and 3
        // coins, so reaching the goal wrote them to the record store.
        GameController.loadGame();
        assertEquals(1, GameState.level);
        assertEquals(1, GameState.maxLevel);
        assertEquals(3, GameState.bestCoins[0]);
    }

    /** Level 4's hero is of mode 1: Down on the catapult crouches (state 25), then it throws the hero up. */
    @Test
    public void downOnTheCatapultThrowsAModeOneHeroOnly() {
        load(4);
        // Mode 1 first, as loaded; then the hero line is edited to mode 0 and the level restarted
        // from the edited data.
        for (int mode = 1; mode >= 0; mode--) {
            if (mode == 0) {
                // Only the fifth number of the hero line changes, 1 to 0.
                GameState.levelData = new String(GameState.levelData).replace("hero 0 30 119 0 1 1", "hero 0 30 119 0 0 1").getBytes();
                GameController.restartLevel();
            }
            GloftICEA.game.runGameState(0);
            PlayerVehicle hero = Actor.hero;
            Actor catapult = find(65548);
            // 6 px left of and 12 px above the catapult, so the hero is riding it by the tenth
            // tick.
            hero.worldX = catapult.worldX - (6 << 8);
            hero.worldY = catapult.worldY - (12 << 8);
            boolean crouched = false;
            int top = hero.worldY;
            // tick rises each loop because the physics moves only once per tick.
            for (int i = 0; i < 30; i++, GameState.tick++) {
                if (i == 10) {
                    assertSame("lands on it", catapult, hero.riding);
                    // KEY_NUM8 is Down; resetInput after each update makes it a single press.
                    GloftICEA.game.keyPressed(Canvas.KEY_NUM8);
                }
                GloftICEA.game.runGameState(1);
                GameState.resetInput();
                crouched |= hero.state == 25;
                top = Math.min(top, hero.worldY);
            }
            assertEquals("mode " + mode, mode == 1, crouched);
            // A throw counts when the hero rose more than 40 px above the catapult.
            assertEquals("mode " + mode, mode == 1, top < catapult.worldY - (40 << 8));
        }
    }

    private static Actor pickupAt(int x) {
        // Matches type 65543 at exactly x px, compared in 8.8 form.
        for (int i = 0; i < GameState.actorCount; i++)
            if (GameState.actors[i].type == 65543 && GameState.actors[i].worldX == x << 8)
                return GameState.actors[i];
        return null;
    }

    private static boolean destroyed(Actor a) {
        // Flag 262144 marks an actor as destroyed.
        return (a.flags & 262144) != 0;
    }

    @Test
    public void restartPutsTheHeroAtTheCheckpointWithWhatWasTakenBeforeIt() {
        load(5);
        // -1: no checkpoint touched yet.
        GameState.checkpointLevel = -1;
        // This pickup is taken before the checkpoint is touched.
        GameController.markDestroyed(pickupAt(372));
        Actor checkpoint = find(51);
        // 4 px right of and 1 px above the checkpoint, so one update touches it.
        Actor.hero.worldX = checkpoint.worldX + (4 << 8);
        Actor.hero.worldY = checkpoint.worldY - (1 << 8);
        GloftICEA.game.runGameState(0);
        GloftICEA.game.runGameState(1);
        assertEquals("touched", 5, GameState.checkpointLevel);
        int savedX = Actor.hero.worldX;

        // This pickup is taken after the checkpoint, then the hero moves on to 600 px.
        GameController.markDestroyed(pickupAt(198));
        Actor.hero.worldX = 600 << 8;
        GameController.restartLevel();
        assertEquals(savedX, Actor.hero.worldX);
        // The pickup at 372 is listed once; the one taken after the checkpoint is not.
        assertEquals("what was taken is listed once", 1, GameState.destroyedCount);
        assertEquals(0, Actor.hero.state);
        assertTrue("taken before the checkpoint", destroyed(pickupAt(372)));
        assertTrue("taken after it comes back", !destroyed(pickupAt(198)));
        // The touched checkpoint keeps state 1 through the restart.
        assertEquals(1, find(51).state);
    }

    @Test
    public void theThirdHitKillsAndTheDeathEndsInTheMenuHost() {
        load(3);
        GloftICEA.game.runGameState(0);
        PlayerVehicle hero = Actor.hero;
        for (int hit = 1; hit <= 2; hit++) {
            // params[17] is cleared before each hit, so no cooldown blocks it.
            hero.params[17] = 0;
            GameState.hudLivesDirty = false;
            hero.takeHit(0);
            assertEquals(3 - hit, hero.params[31]);
            assertTrue("the HUD icons are redrawn", GameState.hudLivesDirty);
            assertEquals("thrown back", 19, hero.state);
        }
        // A hit right after another, with params[17] left set, takes no life.
        hero.takeHit(0);
        assertEquals("the cooldown", 1, hero.params[31]);
        hero.params[17] = 0;
        hero.takeHit(0);
        // With the cooldown cleared, the hit on the last life gives state 20.
        assertEquals(20, hero.state);
        // Up to 60 updates for the death to set gameOver.
        for (int i = 0; i < 60 && !GameState.gameOver; i++)
            GloftICEA.game.runGameState(1);
        assertTrue(GameState.gameOver);
        assertEquals(99, GameState.targetValue);
    }

    @Test
    public void afterADeathTheRestartQuestionShowsOverTheWholeHudStrip() throws Exception {
        // The checkpoint is touched first, then one frame is drawn on a 128 × 128 image.
        load(5);
        Actor checkpoint = find(51);
        Actor.hero.worldX = checkpoint.worldX + (4 << 8);
        Actor.hero.worldY = checkpoint.worldY - (1 << 8);
        GloftICEA.game.runGameState(0);
        GloftICEA.game.runGameState(1);
        Image screen = Image.createImage(128, 128);
        GameState.graphics = screen.getGraphics();
        GloftICEA.game.runGameState(2);
        GameState.gameOver = true;
        // With gameOver set, menu state 0 picks 19 as the target.
        GloftICEA.game.runMenuState(0);
        assertEquals(19, GameState.targetValue);
        // Without the menu sprite, which a level's loading drops, state 99 leaves the scene as it is.
        GameState.loadedMenuSprite = null;
        GloftICEA.game.runMenuState(2);
        int[] pixel = new int[1];
        // The point (64, 60) inside the drawn scene must not be black.
        screen.getRGB(pixel, 0, 1, 64, 60, 1, 1);
        assertTrue("the scene stays", (pixel[0] & 0xFFFFFF) != 0);
        // Whatever lies under it, the question draws the strip.
        GameState.graphics.setColor(0x808080);
        GameState.graphics.fillRect(0, 0, 128, 128);
        int was = GameState.state;
        GameState.state = 19;
        // Runs state 19's steps 0 and 2 directly, then puts state and messageState back so later
        // tests are not affected.
        GameController.handleState(GloftICEA.game, 0);
        GameController.handleState(GloftICEA.game, 2);
        GameState.state = was;
        GameState.messageState = 0;
        screen.getRGB(pixel, 0, 1, 1, 1, 1, 1);
        assertEquals("the strip", 500475, pixel[0] & 0xFFFFFF);
        screen.getRGB(pixel, 0, 1, 4, 72, 1, 1);
        assertEquals("the question's frame", 0xFFFFFF, pixel[0] & 0xFFFFFF);
    }

    @Test
    public void aDeadlyCellUnderTheHeroKills() {
        load(0);
        GloftICEA.game.runGameState(0);
        // At (186, 100) px in level 0 the hero falls onto a deadly cell.
        Actor.hero.worldX = 186 << 8;
        Actor.hero.worldY = 100 << 8;
        // The physics moves once a tick.
        for (int i = 0; i < 30 && Actor.hero.state != 20; i++, GameState.tick++)
            GloftICEA.game.runGameState(1);
        assertEquals(20, Actor.hero.state);
    }

    @Test
    public void aZoneWithBitsOneAndFourHoldsTheCameraAndTheHeroUntilHeLeavesIt() {
        load(6);
        Actor zone = find(40);
        // 5 is bits 1 and 4 set.
        assertEquals(5, zone.params[2]);
        int left = zone.worldX >> 8;
        // The zone runs from its worldX in px to params[0] px right of it.
        int right = left + zone.params[0];
        // bounds are in 8.8 world units: the hero starts 2 px inside the zone's left bound.
        Actor.hero.worldX = zone.bounds[0] + (2 << 8);
        GloftICEA.game.runGameState(0);
        // Left held: the hero walks back toward the checkpoint.
        GameState.keysDown = 0x1000;
        for (int i = 0; i < 40; i++, GameState.tick++) {
            GloftICEA.game.runGameState(1);
            // Walking left, the hero must stay at least 18 px right of the zone's left edge.
            assertTrue("kept inside", Actor.hero.worldX >= (left + 18) << 8);
        }
        assertTrue("the camera held", GameState.cameraX >= left && GameState.cameraX + GameState.viewWidth <= right);
        GameState.keysDown = 0;
        // 1 px past the zone's right bound, one update must open the camera limits to the whole
        // map: 0 to mapWidth × 12 - viewWidth.
        Actor.hero.worldX = zone.bounds[2] + (1 << 8);
        GloftICEA.game.runGameState(1);
        assertEquals("out of it the limits open", 0, GameState.cameraMinX);
        assertEquals(GameState.mapWidth * 12 - GameState.viewWidth, GameState.cameraMaxX);
    }
}
