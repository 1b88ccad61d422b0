import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/** Starts GloftICEA in the emulator, headless, as the README's start command does in a window. */
public class StartTest {

    @Test
    public void canvasBecomesCurrentAndBootRuns() throws Exception {
        Thread host = new Thread(new Runnable() {
            public void run() {
                org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
                        "--resizableDevice", "128", "128", "GloftICEA" });
            }
        });
        host.setDaemon(true);
        host.start();
        long end = System.currentTimeMillis() + 20000;
        while ((GloftICEA.game == null || GameState.tick < 3) && System.currentTimeMillis() < end)
            Thread.sleep(50);
        assertTrue("the game's loop steps", GameState.tick >= 3);
        assertEquals(GloftICEA.game, Display.getDisplay(GloftICEA.instance).getCurrent());
        assertEquals("boot state", 2, GameState.state);
        assertEquals(128, GameState.screenWidth);
    }
}
