/*
 * Scrolls a block of wrapped text upward through a 140-pixel band starting at y=50, in the manner
 * of credits. setup must run first: it wraps the text to 310 pixels and places it at the band's
 * bottom (y=190); until then, and after release, update and draw return at once. Each frame update
 * advances offsetY by frame time, dropping whole lines off the top and looping back to the start
 * once the last line has left. draw paints only the visible lines from firstLine.
 */
import javax.microedition.lcdui.Graphics;

final class ScrollView {
    private static String text = null;
    // The number of wrapped lines, then each line's start and end
    private static short[] lineBreaks = null;
    private static AnimSet font = GameState.fonts[0];
    private static int fontHeight;
    private static int fontLeading;
    private static int clipWidth;
    private static int clipHeight;
    private static int offsetY;
    private static int baseY;
    private static int speed;
    private static int elapsed;
    private static int firstLine;
    private static int visibleLines;
    private static int normalSpeed = -20;
    private static int fastSpeed = -60;
    private static int stepThreshold = 40;

    public static void setup(String str, int width, int height) {
        clipWidth = width;
        clipHeight = height;
        fontHeight = font.getHeight();
        fontLeading = font.getLeading();
        text = str;
        lineBreaks = font.wrapLines(text, 310, 0);
        // With a line pitch of 14, 140/14 gives 10 lines, plus 4 spare so partial lines above and
        // below the band are still drawn.
        visibleLines = 140 / (fontHeight + fontLeading) + 4;
        firstLine = 0;
        baseY = 190;
        offsetY = 190;
        speed = normalSpeed;
        elapsed = 0;
    }

    public static void update() {
        if (lineBreaks == null) {
            return;
        }
        int previous = speed;
        speed = GameState.isHeld(2304, true) ? fastSpeed : normalSpeed;
        // offsetY is baseY plus speed times elapsed, so rebasing here keeps the text from jumping
        // when the speed changes.
        if (speed != previous) {
            baseY = offsetY;
            elapsed = 0;
        }
        // Once the text has risen stepThreshold pixels above the band top, whole lines are dropped
        // and baseY is shifted down to match. With pitch 14 and offsetY 10, steps is 2, stepPixels
        // 28 and rest 12, so baseY becomes 38 and the new first line sits where the old third line
        // was.
        if (50 - offsetY >= stepThreshold && firstLine + visibleLines < lineBreaks[0]) {
            int steps = stepThreshold / (fontHeight + fontLeading);
            int stepPixels = steps * (fontHeight + fontLeading);
            int rest = 50 - offsetY - stepPixels;
            firstLine += steps;
            baseY = 50 - rest;
            elapsed = 0;
        }
        elapsed += GameState.frameDelta;
        // speed is in pixels per second and elapsed in milliseconds: -20 over 500 ms moves the
        // text up 10 pixels.
        offsetY = baseY + (speed * elapsed / 1000);
        // restart from the bottom once the last line has scrolled out
        if (firstLine + visibleLines >= lineBreaks[0] && offsetY + visibleLines * (fontHeight + fontLeading) < 50) {
            baseY = 190;
            offsetY = 190;
            elapsed = 0;
            firstLine = 0;
        }
    }

    public static void draw(Graphics graphics) {
        if (lineBreaks == null) {
            return;
        }
        graphics.setClip(0, 50, clipWidth, 140);
        graphics.setColor(0);
        graphics.fillRect(0, 50, clipWidth, 140);
        if (text != null) {
            font.drawLines(graphics, text, lineBreaks, 200, offsetY, firstLine, visibleLines, Graphics.TOP | Graphics.HCENTER);
        }
        // Restores the full-screen clip so later drawing is not confined to the band.
        graphics.setClip(0, 0, clipWidth, clipHeight);
    }

    public static void release() {
        text = null;
        lineBreaks = null;
        System.gc();
    }
}
