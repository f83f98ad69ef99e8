package danger.ui;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.Hashtable;

/**
 * The simulator's stand-in for the device's screen fonts: a font name such as "BortBold9" or
 * "HamiltonCond5" (family, optional Cond, Bold, Italic, Outline, then the size) is backed by a
 * java.awt sans-serif font of size + 2 pixels, rendered without antialiasing into one-bit glyphs
 * (Cond is accepted but drawn like the plain face: squeezed glyphs are unreadable at these sizes).
 * Outline fonts draw each glyph one pixel in from the pen position with a one-pixel ring in the
 * pen's text outline colour around it. The characters Font.GLYPH_RETURN to Font.GLYPH_POWER are
 * drawn from small built-in pictures.
 */
final class SimFont extends Font
{
    /** One rendered character; left and top are relative to the pen position on the baseline. */
    static final class Glyph
    {
        int advance;
        int left;
        int top;
        int width;
        int height;
        boolean[] bits;
    }

    private final String mName;
    private final java.awt.Font mAwtFont;
    private final boolean mOutline;
    private final int mAscent;
    private final int mDescent;
    private final Hashtable<Character, Glyph> mGlyphs = new Hashtable<Character, Glyph>();
    private final Glyph[] mAscii = new Glyph[128];
    private BufferedImage mScratch;

    /**
     * Returns the font for a device font name, or null if the name does not have the form
     * family[Cond][Bold][Italic][Outline]size.
     */
    static SimFont create(String name)
    {
        int end = name.length();
        int digits = end;
        while (digits > 0 && Character.isDigit(name.charAt(digits - 1))) {
            digits--;
        }
        if (digits == end || digits == 0 || end - digits > 3) {
            return null;
        }
        int size = Integer.parseInt(name.substring(digits));
        String rest = name.substring(0, digits);
        boolean outline = false;
        boolean italic = false;
        boolean bold = false;
        if (rest.endsWith("Outline")) {
            outline = true;
            rest = rest.substring(0, rest.length() - 7);
        }
        if (rest.endsWith("Italic")) {
            italic = true;
            rest = rest.substring(0, rest.length() - 6);
        }
        if (rest.endsWith("Bold")) {
            bold = true;
            rest = rest.substring(0, rest.length() - 4);
        }
        if (rest.endsWith("Cond")) {
            rest = rest.substring(0, rest.length() - 4);
        }
        if (rest.length() == 0) {
            return null;
        }
        for (int i = 0; i < rest.length(); i++) {
            if (!Character.isLetter(rest.charAt(i))) {
                return null;
            }
        }
        int style = (bold ? java.awt.Font.BOLD : 0) | (italic ? java.awt.Font.ITALIC : 0);
        java.awt.Font awt = new java.awt.Font(java.awt.Font.SANS_SERIF, style, size + 2);
        return new SimFont(name, awt, outline);
    }

    private SimFont(String name, java.awt.Font awt, boolean outline)
    {
        mName = name;
        mAwtFont = awt;
        mOutline = outline;
        // Ascent and descent are the ink extent of the printable ASCII characters.
        int ascent = 0;
        int descent = 0;
        for (char c = 0x20; c < 0x7f; c++) {
            Glyph g = glyph(c);
            if (g.height > 0) {
                ascent = Math.max(ascent, -g.top);
                descent = Math.max(descent, g.top + g.height);
            }
        }
        mAscent = ascent + (outline ? 1 : 0);
        mDescent = descent + (outline ? 1 : 0);
    }

    public String getName()
    {
        return mName;
    }

    public int charWidth(int ch)
    {
        return glyph((char) ch).advance;
    }

    public int getAscent()
    {
        return mAscent;
    }

    public int getDescent()
    {
        return mDescent;
    }

    /**
     * An outline font's ring reaches one pixel past the glyphs on each side, so a measured string
     * is two pixels wider than the sum of its advances.
     */
    public int getGap()
    {
        return mOutline ? -2 : 0;
    }

    boolean isOutline()
    {
        return mOutline;
    }

    Glyph glyph(char c)
    {
        if (c < 128) {
            Glyph g = mAscii[c];
            if (g == null) {
                g = makeGlyph(c);
                mAscii[c] = g;
            }
            return g;
        }
        synchronized (mGlyphs) {
            Character key = Character.valueOf(c);
            Glyph g = mGlyphs.get(key);
            if (g == null) {
                g = makeGlyph(c);
                mGlyphs.put(key, g);
            }
            return g;
        }
    }

    private synchronized Glyph makeGlyph(char c)
    {
        if (c >= GLYPH_RETURN && c <= GLYPH_POWER) {
            return pictureGlyph(SYMBOLS[c - GLYPH_RETURN]);
        }
        int size = mAwtFont.getSize();
        int w = size * 4;
        int h = size * 3;
        int originX = size;
        int baseline = size * 2;
        if (mScratch == null) {
            mScratch = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
        }
        BufferedImage img = mScratch;
        Graphics2D g2 = img.createGraphics();
        g2.setColor(java.awt.Color.BLACK);
        g2.fillRect(0, 0, w, h);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
                RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
        g2.setFont(mAwtFont);
        g2.setColor(java.awt.Color.WHITE);
        Glyph glyph = new Glyph();
        glyph.advance = g2.getFontMetrics().charWidth(c);
        if (!Character.isISOControl(c) && !Character.isWhitespace(c)) {
            g2.drawString(String.valueOf(c), originX, baseline);
        }
        g2.dispose();

        int minX = w, minY = h, maxX = -1, maxY = -1;
        int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            img.getRaster().getPixels(0, y, w, 1, row);
            for (int x = 0; x < w; x++) {
                if (row[x] >= 128) {
                    if (x < minX) minX = x;
                    if (x > maxX) maxX = x;
                    if (y < minY) minY = y;
                    if (y > maxY) maxY = y;
                }
            }
        }
        if (maxX < 0) {
            glyph.bits = new boolean[0];
            return glyph;
        }
        glyph.left = minX - originX;
        glyph.top = minY - baseline;
        glyph.width = maxX - minX + 1;
        glyph.height = maxY - minY + 1;
        glyph.bits = new boolean[glyph.width * glyph.height];
        for (int y = 0; y < glyph.height; y++) {
            img.getRaster().getPixels(0, minY + y, w, 1, row);
            for (int x = 0; x < glyph.width; x++) {
                glyph.bits[y * glyph.width + x] = row[minX + x] >= 128;
            }
        }
        return glyph;
    }

    /** Builds a glyph standing on the baseline from rows of '#' (ink) and '.' (blank). */
    private static Glyph pictureGlyph(String[] rows)
    {
        Glyph glyph = new Glyph();
        glyph.height = rows.length;
        glyph.width = rows[0].length();
        glyph.left = 0;
        glyph.top = -glyph.height;
        glyph.advance = glyph.width + 1;
        glyph.bits = new boolean[glyph.width * glyph.height];
        for (int y = 0; y < glyph.height; y++) {
            for (int x = 0; x < glyph.width; x++) {
                glyph.bits[y * glyph.width + x] = rows[y].charAt(x) == '#';
            }
        }
        return glyph;
    }

    /** Pictures for GLYPH_RETURN (0xf001) to GLYPH_POWER (0xf00e), in that order. */
    private static final String[][] SYMBOLS = {
        { // return
            "......#",
            "......#",
            "..#...#",
            ".##...#",
            "#######",
            ".##....",
            "..#....",
        },
        { // delete
            "..#####",
            ".#....#",
            "#.#.#.#",
            "#..#..#",
            "#.#.#.#",
            ".#....#",
            "..#####",
        },
        { // alt
            ".#####.",
            "#.....#",
            "#..#..#",
            "#.#.#.#",
            "#.###.#",
            "#.#.#.#",
            ".#####.",
        },
        { // up arrow
            "...#...",
            "..###..",
            ".#.#.#.",
            "#..#..#",
            "...#...",
            "...#...",
            "...#...",
        },
        { // back
            "..#....",
            ".####..",
            "#.#..#.",
            "..#...#",
            "......#",
            ".....#.",
            "..###..",
        },
        { // jump
            "....#..",
            "..####.",
            ".#..#.#",
            "#...#..",
            "#......",
            ".#.....",
            "..###..",
        },
        { // menu
            ".......",
            "#######",
            ".......",
            "#######",
            ".......",
            "#######",
            ".......",
        },
        { // slashed zero
            ".###.",
            "#...#",
            "#..##",
            "#.#.#",
            "##..#",
            "#...#",
            ".###.",
        },
        { // shift
            "...#...",
            "..#.#..",
            ".#...#.",
            "###.###",
            "..#.#..",
            "..#.#..",
            "..###..",
        },
        { // wheel
            "..###..",
            ".#...#.",
            "#.....#",
            "#..#..#",
            "#.....#",
            ".#...#.",
            "..###..",
        },
        { // left arrow
            "...#...",
            "..#....",
            ".#.....",
            "#######",
            ".#.....",
            "..#....",
            "...#...",
        },
        { // right arrow
            "...#...",
            "....#..",
            ".....#.",
            "#######",
            ".....#.",
            "....#..",
            "...#...",
        },
        { // down arrow
            "...#...",
            "...#...",
            "...#...",
            "#..#..#",
            ".#.#.#.",
            "..###..",
            "...#...",
        },
        { // power
            "...#...",
            ".#.#.#.",
            "#..#..#",
            "#.....#",
            "#.....#",
            ".#...#.",
            "..###..",
        },
    };
}
