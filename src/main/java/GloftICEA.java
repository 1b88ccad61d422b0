/*
 * MIDlet lifecycle hooks that create and start one shared GameState on first start, show it on
 * every start, forward pauses to it, and set GameState.state to -1 on destroy.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftICEA extends MIDlet
{
    public static GameState game;
    static final int targetFps = 12;
    public static GloftICEA instance;

    public GloftICEA() {
        instance = this;
    }

    public final void startApp() {
        // startApp also runs on resume after pauseApp, so this check reuses the existing game
        // instead of starting a second one.
        if (GloftICEA.game == null) {
            GloftICEA.game = new GameState(this, Display.getDisplay(this));
            GloftICEA.game.start();
        }
        GloftICEA.game.show();
    }

    public final void pauseApp() {
        GameState.pause();
    }

    public final void destroyApp(final boolean unconditional) {
        if (GloftICEA.game != null) {
            GameState.state = -1;
        }
    }
}
