import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the promo module, an ad service that is not part of this game. It offers its
 * entry, draws a plain page with a link of its own on this machine, hands that link to the
 * game's link thread on select and ends on the back key.
 */
final class Dialog {

    /** The page's link, on this machine. */
    static final String link = "http://localhost/";

    static void init(MIDlet midlet, GameState canvas, int width, int height) {
    }

    static boolean isAvailable() {
        return true;
    }

    /** Passes a key to the promo screen; true means it is done and the game moves on. */
    static boolean showTip(int key) {
        if (key == 26)
            return true;
        if (key == 25 && GameState.urlThread == null) {
            GameState.launchUrl = link;
            GameState.urlThread = new UrlLauncherThread(GloftICEA.game);
            GameState.urlThread.start();
        }
        return false;
    }

    static void render(Graphics g) {
        int width = GameState.screenWidth();
        int height = GameState.screenHeight();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, width, height);
        g.setColor(0);
        g.setFont(Font.getDefaultFont());
        g.drawString("More games", width / 2, 4, Graphics.TOP | Graphics.HCENTER);
        g.drawString(link, width / 2, height / 2, Graphics.BASELINE | Graphics.HCENTER);
        g.drawString("Back", width - 5, height - 1, Graphics.BOTTOM | Graphics.RIGHT);
    }
}
