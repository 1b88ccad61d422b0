import javax.microedition.lcdui.Graphics;

/**
 * A sprite: frames made of parts (boxes), animations made of frames. Also the font (fonts[0]).
 */
public class AnimSet {
    int[] frameBase = new int[1];
    int[] frameDx = new int[1];
    int[] frameDy = new int[1];

    AnimSet() {
    }

    AnimSet(byte[] data) {
    }

    static void clearCache(int which) {
    }

    static long currentTime() {
        return System.currentTimeMillis();
    }

    int getFrameCount(int anim) {
        return 1;
    }

    int getFrameDuration(int anim, int frame) {
        return 1;
    }

    int findFrameIndex(int anim, int frame) {
        return 0;
    }

    int getFrameSpan(int frame) {
        return 1;
    }

    void computeFrameBounds(int anim, int frame, int part, int[] out, int flags) {
    }

    void computeHitBounds(int[] out, int anim, int frame, int x, int y, int flags) {
    }

    void drawFrame(Graphics g, int anim, int frame, int x, int y, int flags, int dx, int dy) {
    }

    void drawLayers(Graphics g, int frame, int x, int y, int flags) {
    }

    void drawTile(Graphics g, int tile, int x, int y, int flags) {
    }

    void drawTileShifted(Graphics g, int tile, int x, int y, int flags) {
    }

    int getRenderMode() {
        return 0;
    }

    void setHighlight(int on) {
    }

    void markDirty(int which) {
    }

    void setPalette(int palette) {
    }

    void setColorIndex(int index) {
    }

    void setStyle(int style) {
    }

    void playAnimation(int anim) {
    }

    void setCharMap(short[] map) {
    }

    void drawString(Graphics g, String text, int x, int y, int anchor) {
    }

    void drawShadowed(Graphics g, String text, int x, int y, int anchor) {
    }

    int getHeight() {
        return 10;
    }

    int getLeading() {
        return 1;
    }

    int measure(String text) {
        return 0;
    }

    String wrap(String text, int width) {
        return text;
    }

    short[] wrapLines(String text, int width, int unused) {
        return new short[] { 1 };
    }

    void drawLines(Graphics g, String text, short[] lines, int x, int y, int first, int count, int anchor) {
    }
}
