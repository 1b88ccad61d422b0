import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftICEA extends MIDlet
{
    public static h game;
    public static GloftICEA instance;

    public GloftICEA() {
        instance = this;
    }

    public final void startApp() {
        // startApp runs again on every resume, so the game is created only on the first call.
        if (GloftICEA.game == null) {
            GloftICEA.game = new h(this, Display.getDisplay(this));
            GloftICEA.game.f_2();
        }
        GloftICEA.game.h();
    }

    public final void pauseApp() {
        h.g();
    }

    public final void destroyApp(final boolean b) {
        if (GloftICEA.game != null) {
            h.z_3 = -1;
        }
    }
}
