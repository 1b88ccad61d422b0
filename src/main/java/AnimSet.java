import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A sprite: frames made of parts (boxes), animations made of frames. Also the font (fonts[0]).
 * The art is missing, so every part is drawn as a plain rectangle of its box and text is drawn
 * with the phone's own font.
 *
 * Data (an archive entry, UTF-8 text), one command a line; blank lines and lines starting with
 * '#' are skipped:
 *
 * <pre>
 * color RRGGBB                    colour (hex) of the frames that follow
 * anim                            starts the next animation (numbered from 0)
 * frame D DX DY X Y W H [X Y W H ...]
 *                                 adds a frame to the current animation: duration D (>= 1, in
 *                                 units of 40 ms), offset DX,DY, then one box a part, relative
 *                                 to the actor's origin (W and H >= 1); part 0 is the box the
 *                                 game collides with
 * same N                          adds N more animations playing the last animation's frames
 * </pre>
 *
 * Frames are numbered in the order of their lines (the numbers drawLayers takes), so the frames
 * of an animation are consecutive: frameBase[anim] + frame. Empty data gives one animation of one
 * small box.
 */
public class AnimSet {
    int[] frameBase;
    int[] frameDx;
    int[] frameDy;
    /** Frames in each animation. */
    private int[] animLength;
    /** Per frame: duration, colour, and the boxes x, y, w, h of its parts. */
    private int[] frameDuration;
    private int[] frameColor;
    private int[][] frameParts;
    private boolean highlight;
    private int textColor = 0xFFFFFF;
    private final int[] box = new int[4];

    /** The phone font standing in for the missing font picture; clearCache drops it. */
    private static Font phoneFont;
    /** Text colours picked by setPalette (0 dark blue, for the light blue loading screen). */
    private static final int[] PALETTE_COLORS = { 0x00207F, 0x7F0000 };
    /** Text colours picked by setStyle and setColorIndex (0 white). */
    private static final int[] STYLE_COLORS = { 0xFFFFFF, 0xFFE040, 0x80FF80, 0xA0A0A0 };
    private static final int[] TILE_COLORS = { 0x8B5A2B, 0x3C8C3C, 0x808080, 0xB89050, 0x50609C, 0x6C4420, 0x407860, 0xA8A8A8 };

    AnimSet() {
        this(null);
    }

    AnimSet(byte[] data) {
        String text = "";
        if (data != null) {
            try {
                text = new String(data, "UTF-8");
            } catch (Exception e) {
                text = new String(data);
            }
        }
        parse(text);
    }

    private void parse(String text) {
        Vector anims = new Vector(); // int[] { first frame, frame count }
        Vector frames = new Vector(); // int[] { duration, dx, dy, colour, parts... }
        int color = 0xC0C0C0;
        String[] lines = GameState.lines(text);
        for (int k = 0; k < lines.length; k++) {
            String line = lines[k].trim();
            if (line.length() == 0 || line.charAt(0) == '#')
                continue;
            String[] words = GameState.words(line);
            String command = words[0];
            if (command.equals("color") && words.length == 2) {
                color = Integer.parseInt(words[1], 16);
            } else if (command.equals("anim") && words.length == 1) {
                anims.addElement(new int[] { frames.size(), 0 });
            } else if (command.equals("frame") && !anims.isEmpty() && words.length >= 8 && (words.length - 4) % 4 == 0) {
                int[] frame = new int[words.length];
                for (int i = 1; i < words.length; i++)
                    frame[i < 4 ? i - 1 : i] = Integer.parseInt(words[i]);
                frame[3] = color;
                for (int i = 4; i < frame.length; i += 4)
                    if (frame[i + 2] < 1 || frame[i + 3] < 1)
                        throw new IllegalArgumentException("empty box: " + line);
                if (frame[0] < 1)
                    throw new IllegalArgumentException("duration below 1: " + line);
                frames.addElement(frame);
                ((int[]) anims.lastElement())[1]++;
            } else if (command.equals("same") && !anims.isEmpty() && words.length == 2) {
                int[] last = (int[]) anims.lastElement();
                for (int n = Integer.parseInt(words[1]); n > 0; n--)
                    anims.addElement(last);
            } else {
                throw new IllegalArgumentException("bad sprite line: " + line);
            }
        }
        if (anims.isEmpty()) {
            anims.addElement(new int[] { 0, 1 });
            frames.addElement(new int[] { 1, 0, 0, color, -4, -8, 8, 8 });
        }
        frameBase = new int[anims.size()];
        animLength = new int[anims.size()];
        for (int i = 0; i < frameBase.length; i++) {
            int[] anim = (int[]) anims.elementAt(i);
            if (anim[1] == 0)
                throw new IllegalArgumentException("animation " + i + " has no frame");
            frameBase[i] = anim[0];
            animLength[i] = anim[1];
        }
        int count = frames.size();
        frameDuration = new int[count];
        frameDx = new int[count];
        frameDy = new int[count];
        frameColor = new int[count];
        frameParts = new int[count][];
        for (int i = 0; i < count; i++) {
            int[] frame = (int[]) frames.elementAt(i);
            frameDuration[i] = frame[0];
            frameDx[i] = frame[1];
            frameDy[i] = frame[2];
            frameColor[i] = frame[3];
            frameParts[i] = new int[frame.length - 4];
            System.arraycopy(frame, 4, frameParts[i], 0, frame.length - 4);
        }
    }

    static void clearCache(int which) {
        phoneFont = null;
    }

    static long currentTime() {
        return System.currentTimeMillis();
    }

    int getFrameCount(int anim) {
        return animLength[anim];
    }

    int getFrameDuration(int anim, int frame) {
        return frameDuration[findFrameIndex(anim, frame)];
    }

    /** The frame number of frame of anim; a frame past either end is taken as that end. */
    int findFrameIndex(int anim, int frame) {
        if (frame >= animLength[anim])
            frame = animLength[anim] - 1;
        return frameBase[anim] + (frame < 0 ? 0 : frame);
    }

    /** The number of parts of a frame (a frame number from findFrameIndex). */
    int getPartCount(int frame) {
        return frameParts[frame].length / 4;
    }

    /** out = x, y, w, h of a part, mirrored by flags bit 0 (sideways) and bit 1 (up and down). */
    void computePartBox(int anim, int frame, int part, int[] out, int flags) {
        partBox(findFrameIndex(anim, frame), part, flags, out);
    }

    /** out = left, top, right, bottom of part 0 placed at x, y. */
    void computeHitBounds(int[] out, int anim, int frame, int x, int y, int flags) {
        partBox(findFrameIndex(anim, frame), 0, flags, out);
        out[0] += x;
        out[1] += y;
        out[2] += out[0];
        out[3] += out[1];
    }

    private void partBox(int frame, int part, int flags, int[] out) {
        int[] parts = frameParts[frame];
        out[0] = parts[part * 4];
        out[1] = parts[part * 4 + 1];
        out[2] = parts[part * 4 + 2];
        out[3] = parts[part * 4 + 3];
        if ((flags & 1) != 0)
            out[0] = -out[0] - out[2];
        if ((flags & 2) != 0)
            out[1] = -out[1] - out[3];
    }

    /** Draws frame of anim at x, y (callers pass dx = dy = 0). */
    void drawFrame(Graphics g, int anim, int frame, int x, int y, int flags, int dx, int dy) {
        drawLayers(g, findFrameIndex(anim, frame), x, y, flags);
    }

    /**
     * Draws frame number frame at x, y moved by its offset: part 0 filled, every part outlined in
     * a darker shade. A highlighted sprite is drawn lighter.
     */
    void drawLayers(Graphics g, int frame, int x, int y, int flags) {
        int color = frameColor[frame];
        if (highlight)
            color = ((color & 0xFEFEFE) >> 1) + 0x808080;
        x += (flags & 1) != 0 ? -frameDx[frame] : frameDx[frame];
        y += (flags & 2) != 0 ? -frameDy[frame] : frameDy[frame];
        for (int part = 0; part < getPartCount(frame); part++) {
            partBox(frame, part, flags, box);
            if (part == 0) {
                g.setColor(color);
                g.fillRect(x + box[0], y + box[1], box[2], box[3]);
                g.setColor((color & 0xFEFEFE) >> 1);
            }
            g.drawRect(x + box[0], y + box[1], box[2] - 1, box[3] - 1);
        }
    }

    /** A 12 by 12 tile; its colour tells the tile numbers apart. */
    void drawTile(Graphics g, int tile, int x, int y, int flags) {
        int color = TILE_COLORS[tile % TILE_COLORS.length];
        g.setColor(color);
        g.fillRect(x, y, 12, 12);
        g.setColor((color & 0xFEFEFE) >> 1);
        g.drawRect(x, y, 11, 11);
    }

    void drawTileShifted(Graphics g, int tile, int x, int y, int flags) {
        drawTile(g, tile, x, y, flags);
    }

    int getRenderMode() {
        return 0;
    }

    void setHighlight(int on) {
        highlight = on != 0;
    }

    void setPalette(int palette) {
        textColor = PALETTE_COLORS[palette % PALETTE_COLORS.length];
    }

    void setColorIndex(int index) {
        setStyle(index);
    }

    void setStyle(int style) {
        textColor = STYLE_COLORS[style % STYLE_COLORS.length];
    }

    /** The sprites are drawn with explicit animation numbers, so nothing keeps a current one. */
    void playAnimation(int anim) {
    }

    /** The phone font has every character, so the map is not needed. */
    void setCharMap(short[] map) {
    }

    private static Font font() {
        if (phoneFont == null)
            phoneFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        return phoneFont;
    }

    /** Width of text[from, to); without a display (unit tests) the font cannot measure: 6 px a character. */
    private static int width(String text, int from, int to) {
        try {
            return font().substringWidth(text, from, to - from);
        } catch (RuntimeException e) {
            return (to - from) * 6;
        }
    }

    /** Draws text, one line per '\n', placed by MIDP anchor bits (0 = TOP | LEFT). */
    void drawString(Graphics g, String text, int x, int y, int anchor) {
        drawText(g, text, x, y, anchor, textColor);
    }

    /** As drawString, over a dark copy 1 px down and right. */
    void drawShadowed(Graphics g, String text, int x, int y, int anchor) {
        drawText(g, text, x + 1, y + 1, anchor, 0x000000);
        drawText(g, text, x, y, anchor, textColor);
    }

    private void drawText(Graphics g, String text, int x, int y, int anchor, int color) {
        int step = getHeight() + getLeading();
        int lines = 1;
        for (int i = text.indexOf('\n'); i >= 0; i = text.indexOf('\n', i + 1))
            lines++;
        int height = lines * step - getLeading();
        if ((anchor & Graphics.BOTTOM) != 0)
            y -= height;
        else if ((anchor & Graphics.VCENTER) != 0)
            y -= height / 2;
        else if ((anchor & Graphics.BASELINE) != 0)
            y -= font().getBaselinePosition();
        g.setFont(font());
        g.setColor(color);
        int start = 0;
        while (true) {
            int end = text.indexOf('\n', start);
            if (end < 0)
                end = text.length();
            int left = x;
            if ((anchor & Graphics.HCENTER) != 0)
                left -= width(text, start, end) / 2;
            else if ((anchor & Graphics.RIGHT) != 0)
                left -= width(text, start, end);
            g.drawSubstring(text, start, end - start, left, y, Graphics.TOP | Graphics.LEFT);
            if (end >= text.length())
                return;
            y += step;
            start = end + 1;
        }
    }

    int getHeight() {
        try {
            return font().getHeight();
        } catch (RuntimeException e) {
            return 12;
        }
    }

    int getLeading() {
        return 1;
    }

    /** Width in pixels of the widest line. */
    int measure(String text) {
        int widest = 0;
        int start = 0;
        while (true) {
            int end = text.indexOf('\n', start);
            if (end < 0)
                end = text.length();
            widest = Math.max(widest, width(text, start, end));
            if (end >= text.length())
                return widest;
            start = end + 1;
        }
    }

    /** text with '\n' put where wrapLines breaks it. */
    String wrap(String text, int width) {
        short[] lines = wrapLines(text, width, 0);
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < lines[0]; i++) {
            if (i > 0)
                out.append('\n');
            out.append(text.substring(lines[1 + 2 * i], lines[2 + 2 * i]));
        }
        return out.toString();
    }

    /**
     * Breaks text into lines no wider than width: at each '\n', and at the last space that fits
     * (inside a word only when the word alone is too wide). Result: [0] = line count, then the
     * start and end (exclusive) character of each line.
     */
    short[] wrapLines(String text, int width, int unused) {
        Vector bounds = new Vector();
        int start = 0;
        while (true) {
            int stop = text.indexOf('\n', start);
            if (stop < 0)
                stop = text.length();
            int lineStart = start;
            do {
                int end = fit(text, lineStart, stop, width);
                bounds.addElement(new int[] { lineStart, end });
                lineStart = end;
                while (lineStart < stop && text.charAt(lineStart) == ' ')
                    lineStart++;
            } while (lineStart < stop);
            if (stop >= text.length())
                break;
            start = stop + 1;
        }
        short[] lines = new short[1 + 2 * bounds.size()];
        lines[0] = (short) bounds.size();
        for (int i = 0; i < bounds.size(); i++) {
            int[] line = (int[]) bounds.elementAt(i);
            lines[1 + 2 * i] = (short) line[0];
            lines[2 + 2 * i] = (short) line[1];
        }
        return lines;
    }

    /** The end of the longest start of text[from, to) that fits width (at least one character). */
    private static int fit(String text, int from, int to, int width) {
        if (width(text, from, to) <= width)
            return to;
        int end = from;
        for (int i = from + 1; i < to; i++) {
            if (text.charAt(i) == ' ') {
                if (width(text, from, i) > width)
                    break;
                end = i;
            }
        }
        if (end > from)
            return end;
        end = from + 1;
        while (end < to && width(text, from, end + 1) <= width)
            end++;
        return end;
    }

    /** Draws count lines of wrapLines' result from line first, each a line lower. */
    void drawLines(Graphics g, String text, short[] lines, int x, int y, int first, int count, int anchor) {
        int step = getHeight() + getLeading();
        for (int i = first; i < first + count && i < lines[0]; i++)
            drawString(g, text.substring(lines[1 + 2 * i], lines[2 + 2 * i]), x, y + (i - first) * step, anchor);
    }
}
