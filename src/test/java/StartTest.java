/*
 * Boots the game in the emulator's headless host on a background thread, once per JVM, then checks
 * it by driving the shared static GameState directly. Most tests that change state first pause the
 * game loop and wait briefly, then step frames by hand with readClock, feed keys through
 * keyPressed, pollInput and keyReleased, and end with show to let the loop run again. Class
 * teardown pauses once more so later test classes own the shared statics.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Starts GloftICEA in the emulator, headless, as the README's start command does in a window. */
public class StartTest {

    @BeforeClass
    public static void startInEmulator() throws Exception {
        // A non-null game means an earlier test class already started the emulator, so it is not
        // started a second time.
        if (GloftICEA.game != null)
            return;
        Thread host = new Thread(new Runnable() {
            public void run() {
                // The record store lives in memory, and the system class loader lets these tests
                // read the same GameState statics the running game writes; the 128 by 128 device
                // is the width that canvasBecomesCurrentAndBootRuns expects.
                org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
                        "--resizableDevice", "128", "128", "GloftICEA" });
            }
        });
        // As a daemon, the host thread does not keep the JVM alive after the tests finish.
        host.setDaemon(true);
        host.start();
        long end = System.currentTimeMillis() + 20000;
        // Waits at most 20 s for the canvas and three loop steps; a timeout ends the wait without
        // an error, and the tick assertion below then reports it.
        while ((GloftICEA.game == null || GameState.tick < 3) && System.currentTimeMillis() < end)
            Thread.sleep(50);
    }

    /** The game stops stepping, so the other tests own the shared state. */
    @AfterClass
    public static void pauseGame() throws Exception {
        GameState.pause();
        // The sleep lets any frame that is already running finish before the tests touch state.
        Thread.sleep(200);
    }

    @Test
    public void canvasBecomesCurrentAndBootRuns() {
        assertTrue("the game's loop steps", GameState.tick >= 3);
        assertEquals(GloftICEA.game, Display.getDisplay(GloftICEA.instance).getCurrent());
        assertEquals(128, GameState.screenWidth);
    }

    @Test
    public void pauseStopsTheGameTimeAndResumeGoesOn() throws Exception {
        GloftICEA.instance.pauseApp();
        Thread.sleep(100);
        int ticks = GameState.tick;
        int elapsed = GameState.elapsedMs;
        // Across 400 ms of pause, neither the tick count nor the game clock may move.
        Thread.sleep(400);
        assertEquals(ticks, GameState.tick);
        assertEquals(elapsed, GameState.elapsedMs);
        GloftICEA.game.show();
        Thread.sleep(200);
        assertTrue(GameState.tick > ticks);
        // Game time after resuming must grow by less than the 400 ms spent paused, so time spent
        // paused is not counted.
        assertTrue("no jump over the pause", GameState.elapsedMs - elapsed < 400);
    }

    @Test
    public void stateSwitchFreesTheOldStateBeforeStartingTheNew() throws Exception {
        GameState.pause();
        Thread.sleep(200);
        // Loading's free phase sets nextStateArg to 5 and its start phase reads it as the type.
        GameState.state = 4;
        // Clearing nextStateArg means a 5 can only come from the free phase running before the
        // start phase.
        GameState.nextStateArg = 0;
        ScreenHelper.setPendingTarget(4);
        GloftICEA.game.step(GameState.readClock());
        assertEquals(5, GameState.loadType);
        GloftICEA.game.show();
    }

    @Test
    public void heldKeyAndNewlyPressedKeyDiffer() throws Exception {
        GameState game = GloftICEA.game;
        GameState.pause();
        Thread.sleep(200);
        GameState.resetInput();
        game.keyPressed(Canvas.KEY_NUM5);
        GameState.pollInput();
        assertTrue(GameState.isHeld(16416, false));
        // With false, isHeld reports only the frame in which the key went down; with true, it
        // reports that the key is still held.
        assertTrue(GameState.isHeld(16416, true));
        game.step(GameState.readClock());
        GameState.pollInput();
        assertFalse("pressed only in its first frame", GameState.isHeld(16416, false));
        assertTrue(GameState.isHeld(16416, true));
        game.keyReleased(Canvas.KEY_NUM5);
        GameState.pollInput();
        assertFalse(GameState.isHeld(16416, true));
        game.show();
    }

    @Test
    public void bootReadsTheLanguageFile() {
        assertEquals("Loading", GameState.getText(19));
    }

    @Test
    public void menuOptionFlipsAndSurvivesSaveAndLoad() {
        GameState.pause();
        boolean sound = GameState.soundEnabled;
        GameState.chooseItem(GameState.TEXT_SOUND);
        assertEquals(!sound, GameState.soundEnabled);
        // Restoring the field by hand means the flipped value that loadGame brings back must have
        // been saved by chooseItem.
        GameState.soundEnabled = sound;
        GameController.loadGame();
        assertEquals(!sound, GameState.soundEnabled);
        // Flips the option back so the stored setting ends as it started.
        GameState.chooseItem(GameState.TEXT_SOUND);
        GloftICEA.game.show();
    }

    @Test
    public void selectionStopsAtTheLastItem() throws Exception {
        GameState.pause();
        Thread.sleep(200);
        GameState.openScreen(2, 0);
        GameState.selectedItem = GameState.menuItemCount - 1;
        press(GloftICEA.game, Canvas.KEY_NUM8);
        GloftICEA.game.updateMenu();
        assertEquals(GameState.menuItemCount - 1, GameState.selectedItem);
        // Removing an item shrinks menuItemCount, and the selection must be pulled back inside the
        // shorter list.
        GameScreens.removeItem(GameState.TEXT_PLAY, false);
        assertTrue("the selection stays in the list", GameState.selectedItem < GameState.menuItemCount);
        GloftICEA.game.show();
    }

    @Test
    public void promoItemOpensThePageSelectHandsTheLinkOnAndBackReturnsToTheMenu() throws Exception {
        GameState game = GloftICEA.game;
        GameState.pause();
        Thread.sleep(200);
        GameState.openScreen(GameState.promoEnabled ? 10 : 2, 0);
        GameState.selectedItem = -1;
        // Masking with 0x0FFFFFFF clears the upper four bits of each entry before its text id is
        // compared.
        for (int i = 0; i < GameState.menuItemCount; i++)
            if ((GameState.menuItems[i] & 0x0FFFFFFF) == GameState.TEXT_PROMO)
                GameState.selectedItem = i;
        assertTrue("the menu offers the promo item", GameState.selectedItem >= 0);
        press(game, Canvas.KEY_NUM5);
        game.updateMenu();
        assertTrue(GameState.promoOpen);
        press(game, Canvas.KEY_NUM5);
        ScreenHelper.passKeyToPromo();
        assertEquals(Dialog.link, GameState.launchUrl);
        // Waits up to 2 s, in 50 ms steps, for the link thread to finish.
        for (int i = 0; i < 40 && GameState.urlThread != null; i++)
            Thread.sleep(50);
        assertEquals("the link thread ran and cleared itself", null, GameState.urlThread);
        assertFalse(GameState.targetSet);
        press(game, -7);
        ScreenHelper.passKeyToPromo();
        assertTrue(GameState.targetSet);
        assertEquals(99, GameState.targetValue);
        // Clears the promo flags so later tests start without them.
        GameState.targetSet = false;
        GameState.promoOpen = false;
        game.show();
    }

    static void press(GameState game, int keyCode) {
        GameState.resetInput();
        game.keyPressed(keyCode);
        GameState.pollInput();
        // The release comes after the poll, so the polled state still holds the press when the
        // caller's menu update reads it.
        game.keyReleased(keyCode);
    }
}
