package unnamed;

import java.util.Calendar;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static helpers: images, text, fonts, random numbers, strings, arrays and 16.16 fixed point.
 */
public final class GameUtil {
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static final int fontHeight;
    /** Width of one Chinese glyph. */
    public static final int charWidth;

    static {
        // Without a device (run headless) the font has no metrics; 16 stands in.
        int h = 16, w = 16;
        try {
            h = font.getHeight();
            w = font.stringWidth("\u554a");
        } catch (RuntimeException e) {
        }
        fontHeight = h;
        charWidth = w;
    }

    /** Pixels between wrapped lines, and the pitch of wrapped lines. */
    public static final int lineGap = 2;
    /**
     * e.g. a 16-pixel font gives 18.
     */
    public static final int lineHeight = fontHeight + lineGap;
    /** Height of the title line above a text area. */
    public static final int topOffset = fontHeight;
    public static final int highlightColor = 0xfc9a00;
    /** A 160-pixel wide dialog centred on the 240 screen, and half a line for centring text. */
    public static final int dialogLeft = 40;
    /**
     * e.g. 8 for a 16-pixel font.
     */
    public static final int dialogOffset = fontHeight >> 1;

    private static final Random rand = new Random();

    private GameUtil() {
    }

    // ---- images

    /** Loads a resource image; a missing or bad file gives null. */
    public static final Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            System.out.println("no image " + path);
            return null;
        }
    }

    /** Frame frame of an image cut into w x h cells, left to right then down. */
    public static final void drawFrame(Graphics g, Image img, int x, int y, int w, int h, int trans, int frame, int anchor) {
        if (img != null && w > 0) {
            // At least one column avoids a zero modulus; region still skips frames that do not fit
            // the image.
            int cols = Math.max(1, img.getWidth() / w);
            region(g, img, frame % cols * w, frame / cols * h, w, h, trans, x, y, anchor);
        }
    }

    /** Frame frame of a strip: dir 1 frames side by side, 0 stacked. */
    public static final void drawRegion(Graphics g, Image img, int x, int y, int w, int h, int frame, int dir) {
        // Anchor 20 is top-left.
        region(g, img, dir == 1 ? frame * w : 0, dir == 1 ? 0 : frame * h, w, h, 0, x, y, 20);
    }

    private static void region(Graphics g, Image img, int sx, int sy, int w, int h, int trans, int x, int y, int anchor) {
        // Regions outside the image are skipped, because drawRegion throws for a source area past
        // the image edge.
        if (img != null && sx >= 0 && sy >= 0 && w > 0 && h > 0 && sx + w <= img.getWidth() && sy + h <= img.getHeight()) {
            // Anchor 0 is treated as top-left (20).
            g.drawRegion(img, sx, sy, w, h, trans, x, y, anchor == 0 ? 20 : anchor);
        }
    }

    /**
     * Draws value with a strip of count equal glyphs (0-9, glyph 10 is '/') and returns the x
     * after the last digit.
     */
    public static final int drawNumber(Graphics g, Image digits, int value, int x, int y, int count) {
        return drawDigits(g, digits, Integer.toString(value), x, y, count);
    }

    private static int drawDigits(Graphics g, Image digits, String s, int x, int y, int count) {
        if (digits == null) {
            return x;
        }
        // Glyph width; e.g. a 110-wide strip with count 11 gives 10.
        int w = digits.getWidth() / count;
        for (int i = 0; i < s.length(); i++) {
            // '-' and other characters fall outside 0..count-1 and are skipped without moving x,
            // so negative numbers lose their sign.
            int d = s.charAt(i) == '/' ? 10 : s.charAt(i) - '0';
            if (d >= 0 && d < count) {
                region(g, digits, d * w, 0, w, digits.getHeight(), 0, x, y, 20);
                x += w;
            }
        }
        return x;
    }

    /**
     * A value bar width wide at x, y: back tiled over the width, fill over value/max of it, frame
     * at both ends, and "value/max" in the 11-glyph digit strip centred on it. A non-null icon
     * is drawn first and the bar follows it.
     */
    public static final void drawBar(Graphics g, Image icon, Image back, Image fill, Image frame, Image digits,
            int x, int y, int width, int value, int max) {
        if (back == null) {
            return;
        }
        if (icon != null) {
            g.drawImage(icon, x, y, 20);
            // The icon and a 2 pixel gap are taken from the bar width.
            x += icon.getWidth() + 2;
            width -= icon.getWidth() + 2;
        }
        int h = back.getHeight();
        tile(g, back, x, y, width, h);
        if (fill != null && max > 0) {
            // The value is clamped to 0..max; e.g. value 30, max 120 and width 80 fill 20 pixels.
            tile(g, fill, x, y, width * Math.min(Math.max(value, 0), max) / max, h);
        }
        if (frame != null) {
            g.drawImage(frame, x, y, 20);
            // Transform 2 mirrors the frame, and anchor 24 (top, right) puts its right edge at the
            // end of the bar.
            g.drawRegion(frame, 0, 0, frame.getWidth(), frame.getHeight(), 2, x + width, y, 24);
        }
        if (digits != null) {
            String s = value + "/" + max;
            // Centring assumes 11 equal glyphs in the strip.
            drawDigits(g, digits, s, x + (width - s.length() * (digits.getWidth() / 11)) / 2,
                    y + (h - digits.getHeight()) / 2, 11);
        }
    }

    private static void tile(Graphics g, Image img, int x, int y, int w, int h) {
        // The clip is saved and restored, so the caller's clip is kept.
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(x, y, w, h);
        // The last tile can run past w; the clip trims it.
        for (int i = 0; i < w; i += img.getWidth()) {
            g.drawImage(img, x + i, y, 20);
        }
        g.setClip(cx, cy, cw, ch);
    }

    public static final void fillBackground(Graphics g, int color) {
        resetClip(g);
        g.setColor(color);
        g.fillRect(0, 0, 240, 320);
    }

    public static final void resetClip(Graphics g) {
        g.setClip(0, 0, 240, 320);
    }

    /** True when rectangle x, y, w, h overlaps rectangle x2, y2, w2, h2. */
    public static final boolean intersects(int x, int y, int w, int h, int x2, int y2, int w2, int h2) {
        // Rectangles whose edges only touch do not overlap.
        return x < x2 + w2 && x2 < x + w && y < y2 + h2 && y2 < y + h;
    }


    // ---- text

    public static final int stringWidth(String s) {
        return font.stringWidth(s);
    }

    /**
     * Draws text wrapped to width w in color, lines fontHeight + gap apart, scrolled up by offset
     * pixels and clipped to x, y, w, h. Returns the height of all the lines.
     */
    public static final int drawText(Graphics g, String text, int x, int y, int w, int h, int color, int gap, int offset) {
        Vector lines = wrap(text, w);
        int pitch = fontHeight + gap;
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        // clipRect intersects with the caller's clip, so text never draws outside it.
        g.clipRect(x, y, w, h);
        g.setFont(font);
        g.setColor(color);
        for (int i = 0; i < lines.size(); i++) {
            int ly = y - offset + i * pitch;
            // Draws only lines that are at least partly inside the box.
            if (ly + pitch > y && ly < y + h) {
                g.drawString((String) lines.elementAt(i), x, ly, 20);
            }
        }
        g.setClip(cx, cy, cw, ch);
        // The full height, including lines scrolled out of view; callers compare it to h to decide
        // on scrolling.
        return lines.size() * pitch;
    }

    /** Draws text scrolled up by pos pixels; returns its height when it overflows h, else 0. */
    public static final int drawScrollingText(Graphics g, String text, int x, int y, int w, int h, int color, int pos) {
        int height = drawText(g, text, x, y, w, h, color, lineGap, pos);
        // 0 means the text fits and needs no scrolling.
        return height > h ? height : 0;
    }

    /** Splits text into lines no wider than w, also breaking at '\n'. */
    private static Vector wrap(String text, int w) {
        Vector v = new Vector();
        int start = 0, width = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                v.addElement(text.substring(start, i));
                // The newline itself is dropped; two newlines in a row give an empty line.
                start = i + 1;
                width = 0;
                continue;
            }
            int cw = font.charWidth(c);
            // i > start keeps at least one character per line, so a glyph wider than w still moves
            // the loop on.
            if (width + cw > w && i > start) {
                v.addElement(text.substring(start, i));
                start = i;
                width = 0;
            }
            width += cw;
        }
        // A final newline adds no empty line, and empty text gives no lines.
        if (start < text.length()) {
            v.addElement(text.substring(start));
        }
        return v;
    }

    /** The save slot's name: the date and time it was saved. */
    public static final String defaultSaveName() {
        Calendar c = Calendar.getInstance();
        // Calendar months start at 0, hence the +1; the format is YYYY-MM-DD hh:mm.
        return c.get(Calendar.YEAR) + "-" + two(c.get(Calendar.MONTH) + 1) + "-" + two(c.get(Calendar.DAY_OF_MONTH))
                + " " + two(c.get(Calendar.HOUR_OF_DAY)) + ":" + two(c.get(Calendar.MINUTE));
    }

    private static String two(int n) {
        return n < 10 ? "0" + n : Integer.toString(n);
    }

    // ---- random numbers

    /** 0 .. n-1 */
    public static final int randomInt(int n) {
        // >>> 1 clears the sign bit, so the remainder is never negative; an n of 0 or less gives
        // 0.
        return n <= 0 ? 0 : (rand.nextInt() >>> 1) % n;
    }

    /** min .. max inclusive */
    public static final int randomInt(int min, int max) {
        // If max is below min, this returns min.
        return min + randomInt(max - min + 1);
    }

    /** True with percent % chance. */
    public static final boolean rollChance(int percent) {
        // A percent of 0 is never true, and 100 or more is always true.
        return randomInt(100) < percent;
    }

    /** An index picked at random, weighted by weights[i]. */
    public static final int pickIndex(int[] weights) {
        int sum = 0;
        for (int i = 0; i < weights.length; i++) {
            sum += weights[i];
        }
        // e.g. with weights 1 and 3, r 0 picks index 0 and r 1 to 3 pick index 1.
        int r = randomInt(sum);
        for (int i = 0; i < weights.length; i++) {
            if ((r -= weights[i]) < 0) {
                return i;
            }
        }
        // Reached when the weights sum to 0, e.g. all zero.
        return 0;
    }

    /** Next (dir 1) or previous (dir 0) index in 0..count-1, wrapping. */
    public static final int cycle(int index, int count, int dir) {
        return count <= 0 ? 0 : dir == 1 ? (index + 1) % count : (index + count - 1) % count;
    }

    /** Whole tiles of size in length. */
    public static final int countTiles(int length, int size) {
        // Integer division drops a partial tile; e.g. 50 by 16 gives 3.
        return length / size;
    }

    // ---- strings and numbers

    public static final String[] split(String s, String sep) {
        Vector v = new Vector();
        int start = 0, p;
        // Adjacent or trailing separators give empty parts; a string without sep gives one part.
        while ((p = s.indexOf(sep, start)) >= 0) {
            v.addElement(s.substring(start, p));
            start = p + sep.length();
        }
        v.addElement(s.substring(start));
        String[] parts = new String[v.size()];
        v.copyInto(parts);
        return parts;
    }

    /** Decimal, or hexadecimal with 0x or #. */
    public static final int parseInt(String s) {
        s = s.trim();
        if (s.startsWith("0x") || s.startsWith("#")) {
            // e.g. "#ff" and "0xff" both give 255; bad input throws NumberFormatException.
            return Integer.parseInt(s.substring(s.charAt(0) == '#' ? 1 : 2), 16);
        }
        return Integer.parseInt(s);
    }

    /** The ints of s split on sep; null for an empty string. */
    public static final int[] splitInts(String s, String sep) {
        // Null or blank input gives null, not an empty array.
        if (s == null || s.trim().length() == 0) {
            return null;
        }
        String[] parts = split(s, sep);
        int[] v = new int[parts.length];
        for (int i = 0; i < v.length; i++) {
            v[i] = parseInt(parts[i]);
        }
        return v;
    }

    /** A list field inside a comma-separated line: "a|b|c". */
    public static final int[] parseInts(String s) {
        return splitInts(s, "|");
    }

    /** Rows split on ',' of ints split on '|': "1|2|3,4|5|6". */
    public static final int[][] parseIntTable(String s) {
        String[] rows = split(s, ",");
        int[][] t = new int[rows.length][];
        for (int i = 0; i < rows.length; i++) {
            // A blank row gives a null entry.
            t[i] = parseInts(rows[i]);
        }
        return t;
    }

    /** A copy of a with n more zero slots at the end. */
    public static final int[] growArray(int[] a, int n) {
        int[] b = new int[a.length + n];
        System.arraycopy(a, 0, b, 0, a.length);
        return b;
    }

    // ---- 16.16 fixed point

    public static final int toFixed(int n) {
        // e.g. 3 becomes 196608; only -32768 to 32767 fit.
        return n << 16;
    }

    public static final int toInt(int f) {
        // The arithmetic shift rounds down: -1.5 becomes -2.
        return f >> 16;
    }

    public static final int multiply(int a, int b) {
        // The long product avoids overflow before the shift; e.g. 1.5 x 2.0 is 0x18000 * 0x20000
        // >> 16 = 0x30000, which is 3.0.
        return (int) ((long) a * b >> 16);
    }

    public static final int divide(int a, int b) {
        // Throws ArithmeticException when b is 0.
        return (int) (((long) a << 16) / b);
    }
}
