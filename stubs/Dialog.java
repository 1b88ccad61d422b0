import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the promo module, an ad service that is not part of this game. It offers
 * nothing: isAvailable is false, so no promo entry is shown.
 */
final class Dialog {

    static void init(MIDlet midlet, GameState canvas, int width, int height) {
    }

    static boolean isAvailable() {
        return false;
    }

    /** Passes a key to the promo screen; true means it is done and the game moves on. */
    static boolean showTip(int key) {
        return true;
    }

    static void render(Graphics g) {
    }
}
