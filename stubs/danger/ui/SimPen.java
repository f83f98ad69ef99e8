package danger.ui;

/**
 * The simulator's stand-in for the device's screen pen: draws straight into the pixel bytes of a
 * Bitmap (the screen's offscreen buffer or any bitmap a pen was made for), in that bitmap's colour
 * space. Coordinates are local to the pen's origin; the clip is kept in global (bitmap)
 * coordinates. Rectangles and ovals take left, top, right, bottom with right and bottom
 * exclusive; lines include both end points. The pen size is the width and height of the block
 * stamped for points and lines and the thickness of outlines. Text is drawn with its baseline at
 * the given y.
 */
final class SimPen extends Pen
{
    private Bitmap mTarget;
    private int mOriginX;
    private int mOriginY;
    private int mClipLeft;
    private int mClipTop;
    private int mClipRight;
    private int mClipBottom;
    private int mColor = 0xff000000;
    private int mOutlineColor = 0xffffffff;
    private Font mFont;
    private int mSizeX = 1;
    private int mSizeY = 1;

    SimPen(Bitmap target, int originX, int originY, Font font)
    {
        if (!canDrawInto(target.mColorSpace)) {
            throw new UIException("Cannot draw into " + ColorSpace.getName(target.mColorSpace)
                    + " bitmaps.");
        }
        mTarget = target;
        mOriginX = originX;
        mOriginY = originY;
        mClipLeft = 0;
        mClipTop = 0;
        mClipRight = target.mPixels == null ? 0 : target.mWidth;
        mClipBottom = target.mPixels == null ? 0 : target.mHeight;
        mFont = font;
    }

    // ------------------------------------------------------------------------
    // colour spaces

    static boolean canDrawInto(int colorSpace)
    {
        switch (colorSpace) {
            case ColorSpace.GRAY4:
            case ColorSpace.GRAY8:
            case ColorSpace.RGB16_RGB:
            case ColorSpace.RGB16_BGR:
                return true;
            default:
                return false;
        }
    }

    private static int gray(int rgb)
    {
        return (((rgb >> 16) & 0xff) * 30 + ((rgb >> 8) & 0xff) * 59 + (rgb & 0xff) * 11) / 100;
    }

    /** Stores an 0xRRGGBB colour at x, y of the bitmap, in its colour space. */
    static void writePixel(Bitmap b, int x, int y, int rgb)
    {
        byte[] p = b.mPixels;
        int r = (rgb >> 16) & 0xff;
        int g = (rgb >> 8) & 0xff;
        int bl = rgb & 0xff;
        int idx;
        int v;
        switch (b.mColorSpace) {
            case ColorSpace.RGB16_BGR:
                // red in bits 0-4, green in 5-10, blue in 11-15, low byte first (see Bitmap.getPoint)
                v = SimPNGCodec.pack(rgb);
                idx = y * b.mStride + x * 2;
                p[idx] = (byte) v;
                p[idx + 1] = (byte) (v >> 8);
                break;
            case ColorSpace.RGB16_RGB:
                v = ((r >> 3) << 11) | ((g >> 2) << 5) | (bl >> 3);
                idx = y * b.mStride + x * 2;
                p[idx] = (byte) v;
                p[idx + 1] = (byte) (v >> 8);
                break;
            case ColorSpace.GRAY4:
                // two pixels a byte, even x in the high nibble; 0 is black and 15 white
                v = gray(rgb) >> 4;
                idx = y * b.mStride + (x >> 1);
                if ((x & 1) == 0) {
                    p[idx] = (byte) ((p[idx] & 0x0f) | (v << 4));
                } else {
                    p[idx] = (byte) ((p[idx] & 0xf0) | v);
                }
                break;
            case ColorSpace.GRAY8:
                p[y * b.mStride + x] = (byte) gray(rgb);
                break;
            default:
                throw new UIException("Cannot draw into " + ColorSpace.getName(b.mColorSpace));
        }
    }

    private static int expand5(int v)
    {
        return (v << 3) | (v >> 2);
    }

    private static int expand6(int v)
    {
        return (v << 2) | (v >> 4);
    }

    /** Returns the 0xRRGGBB colour at x, y of the bitmap, which must lie inside it. */
    static int readPixel(Bitmap b, int x, int y)
    {
        byte[] p = b.mPixels;
        int idx;
        int v;
        switch (b.mColorSpace) {
            case ColorSpace.RGB16_BGR:
                idx = y * b.mStride + x * 2;
                v = (p[idx] & 0xff) | ((p[idx + 1] & 0xff) << 8);
                return (expand5(v & 0x1f) << 16) | (expand6((v >> 5) & 0x3f) << 8)
                        | expand5((v >> 11) & 0x1f);
            case ColorSpace.RGB16_RGB:
                idx = y * b.mStride + x * 2;
                v = (p[idx] & 0xff) | ((p[idx + 1] & 0xff) << 8);
                return (expand5((v >> 11) & 0x1f) << 16) | (expand6((v >> 5) & 0x3f) << 8)
                        | expand5(v & 0x1f);
            case ColorSpace.GRAY4:
                v = p[y * b.mStride + (x >> 1)];
                v = ((x & 1) == 0 ? (v >> 4) : v) & 0x0f;
                return v * 0x111111;
            case ColorSpace.GRAY8:
                return (p[y * b.mStride + x] & 0xff) * 0x010101;
            default:
                // the indexed spaces, read through their palette
                return b.getPoint(x, y) & 0xffffff;
        }
    }

    /**
     * Reduces a colour to what a pixel of the colour space can hold, so a pixel and a bitmap's
     * transparent colour can be compared.
     */
    private static int quantize(int colorSpace, int rgb)
    {
        switch (colorSpace) {
            case ColorSpace.GRAY4:
                return gray(rgb) >> 4;
            case ColorSpace.GRAY8:
                return gray(rgb);
            default:
                return rgb & 0xf8fcf8;
        }
    }

    // ------------------------------------------------------------------------
    // pixel plumbing (global coordinates)

    private void blendPixel(int x, int y, int argb)
    {
        int alpha = (argb >>> 24) & 0xff;
        if (alpha == 0xff) {
            writePixel(mTarget, x, y, argb);
        } else if (alpha != 0) {
            int dst = readPixel(mTarget, x, y);
            int r = (((argb >> 16) & 0xff) * alpha + ((dst >> 16) & 0xff) * (255 - alpha)) / 255;
            int g = (((argb >> 8) & 0xff) * alpha + ((dst >> 8) & 0xff) * (255 - alpha)) / 255;
            int b = ((argb & 0xff) * alpha + (dst & 0xff) * (255 - alpha)) / 255;
            writePixel(mTarget, x, y, (r << 16) | (g << 8) | b);
        }
    }

    private void plot(int x, int y, int argb)
    {
        if (x >= mClipLeft && x < mClipRight && y >= mClipTop && y < mClipBottom) {
            blendPixel(x, y, argb);
        }
    }

    /** Fills global columns [x0, x1) of row y. */
    private void span(int y, int x0, int x1, int argb)
    {
        if (y < mClipTop || y >= mClipBottom) {
            return;
        }
        if (x0 < mClipLeft) x0 = mClipLeft;
        if (x1 > mClipRight) x1 = mClipRight;
        for (int x = x0; x < x1; x++) {
            blendPixel(x, y, argb);
        }
    }

    /** Fills the global rectangle [x0, x1) x [y0, y1). */
    private void block(int x0, int y0, int x1, int y1, int argb)
    {
        if (y0 < mClipTop) y0 = mClipTop;
        if (y1 > mClipBottom) y1 = mClipBottom;
        for (int y = y0; y < y1; y++) {
            span(y, x0, x1, argb);
        }
    }

    // ------------------------------------------------------------------------
    // shapes

    public void drawPoint(int x, int y)
    {
        x += mOriginX;
        y += mOriginY;
        block(x, y, x + mSizeX, y + mSizeY, mColor);
    }

    public void drawLine(int x1, int y1, int x2, int y2)
    {
        x1 += mOriginX;
        y1 += mOriginY;
        x2 += mOriginX;
        y2 += mOriginY;
        int dx = Math.abs(x2 - x1);
        int dy = -Math.abs(y2 - y1);
        int sx = x1 < x2 ? 1 : -1;
        int sy = y1 < y2 ? 1 : -1;
        int err = dx + dy;
        for (;;) {
            if (mSizeX == 1 && mSizeY == 1) {
                plot(x1, y1, mColor);
            } else {
                block(x1, y1, x1 + mSizeX, y1 + mSizeY, mColor);
            }
            if (x1 == x2 && y1 == y2) {
                break;
            }
            int e2 = 2 * err;
            if (e2 >= dy) {
                err += dy;
                x1 += sx;
            }
            if (e2 <= dx) {
                err += dx;
                y1 += sy;
            }
        }
    }

    public void drawRect(int left, int top, int right, int bottom)
    {
        left += mOriginX;
        top += mOriginY;
        right += mOriginX;
        bottom += mOriginY;
        for (int y = top; y < bottom; y++) {
            if (y < top + mSizeY || y >= bottom - mSizeY || right - left <= 2 * mSizeX) {
                span(y, left, right, mColor);
            } else {
                span(y, left, left + mSizeX, mColor);
                span(y, right - mSizeX, right, mColor);
            }
        }
    }

    public void fillRect(int left, int top, int right, int bottom)
    {
        block(left + mOriginX, top + mOriginY, right + mOriginX, bottom + mOriginY, mColor);
    }

    /** A region tested pixel by pixel through the pixel's centre. */
    private abstract static class Region
    {
        int left, top, right, bottom;

        abstract boolean contains(int x, int y);
    }

    private static final class Oval extends Region
    {
        double cx, cy, rx, ry;

        Oval(int l, int t, int r, int b)
        {
            left = l; top = t; right = r; bottom = b;
            cx = (l + r) / 2.0;
            cy = (t + b) / 2.0;
            rx = (r - l) / 2.0;
            ry = (b - t) / 2.0;
        }

        boolean contains(int x, int y)
        {
            if (x < left || x >= right || y < top || y >= bottom) {
                return false;
            }
            double dx = (x + 0.5 - cx) / rx;
            double dy = (y + 0.5 - cy) / ry;
            return dx * dx + dy * dy <= 1.0;
        }
    }

    private static final class RoundRect extends Region
    {
        double rx, ry;

        RoundRect(int l, int t, int r, int b, int radiusX, int radiusY)
        {
            left = l; top = t; right = r; bottom = b;
            rx = Math.max(0, Math.min(radiusX, (r - l) / 2));
            ry = Math.max(0, Math.min(radiusY, (b - t) / 2));
        }

        boolean contains(int x, int y)
        {
            if (x < left || x >= right || y < top || y >= bottom) {
                return false;
            }
            if (rx <= 0 || ry <= 0) {
                return true;
            }
            double px = x + 0.5;
            double py = y + 0.5;
            double cx;
            double cy;
            if (px < left + rx) {
                cx = left + rx;
            } else if (px > right - rx) {
                cx = right - rx;
            } else {
                return true;
            }
            if (py < top + ry) {
                cy = top + ry;
            } else if (py > bottom - ry) {
                cy = bottom - ry;
            } else {
                return true;
            }
            double dx = (px - cx) / rx;
            double dy = (py - cy) / ry;
            return dx * dx + dy * dy <= 1.0;
        }
    }

    /**
     * Fills the region, or with frame set draws only the pixels of the region that lie within the
     * pen size of its edge.
     */
    private void paintRegion(Region region, boolean frame)
    {
        int y0 = Math.max(region.top, mClipTop);
        int y1 = Math.min(region.bottom, mClipBottom);
        int x0 = Math.max(region.left, mClipLeft);
        int x1 = Math.min(region.right, mClipRight);
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                if (!region.contains(x, y)) {
                    continue;
                }
                boolean edge = !frame;
                for (int k = 1; k <= mSizeX && !edge; k++) {
                    edge = !region.contains(x - k, y) || !region.contains(x + k, y);
                }
                for (int k = 1; k <= mSizeY && !edge; k++) {
                    edge = !region.contains(x, y - k) || !region.contains(x, y + k);
                }
                if (edge) {
                    blendPixel(x, y, mColor);
                }
            }
        }
    }

    public void drawOval(int left, int top, int right, int bottom)
    {
        if (right <= left || bottom <= top) {
            return;
        }
        paintRegion(new Oval(left + mOriginX, top + mOriginY, right + mOriginX, bottom + mOriginY),
                true);
    }

    public void fillOval(int left, int top, int right, int bottom)
    {
        if (right <= left || bottom <= top) {
            return;
        }
        paintRegion(new Oval(left + mOriginX, top + mOriginY, right + mOriginX, bottom + mOriginY),
                false);
    }

    public void drawRoundRect(int left, int top, int right, int bottom, int radiusX, int radiusY)
    {
        if (right <= left || bottom <= top) {
            return;
        }
        paintRegion(new RoundRect(left + mOriginX, top + mOriginY, right + mOriginX,
                bottom + mOriginY, radiusX, radiusY), true);
    }

    public void fillRoundRect(int left, int top, int right, int bottom, int radiusX, int radiusY)
    {
        if (right <= left || bottom <= top) {
            return;
        }
        paintRegion(new RoundRect(left + mOriginX, top + mOriginY, right + mOriginX,
                bottom + mOriginY, radiusX, radiusY), false);
    }

    /** Draws the closed outline through the points. */
    public void drawPoly(int[] xs, int[] ys)
    {
        int n = Math.min(xs.length, ys.length);
        if (n == 1) {
            drawPoint(xs[0], ys[0]);
        }
        for (int i = 0; i < n && n > 1; i++) {
            int j = (i + 1) % n;
            drawLine(xs[i], ys[i], xs[j], ys[j]);
        }
    }

    /** Fills the polygon by the even-odd rule, testing pixel centres. */
    public void fillPoly(int[] xs, int[] ys)
    {
        int n = Math.min(xs.length, ys.length);
        if (n < 3) {
            return;
        }
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        for (int i = 0; i < n; i++) {
            minY = Math.min(minY, ys[i]);
            maxY = Math.max(maxY, ys[i]);
        }
        double[] cross = new double[n];
        for (int y = minY; y < maxY; y++) {
            double yc = y + 0.5;
            int count = 0;
            for (int i = 0; i < n; i++) {
                int j = (i + 1) % n;
                double yi = ys[i];
                double yj = ys[j];
                if ((yi <= yc && yc < yj) || (yj <= yc && yc < yi)) {
                    cross[count++] = xs[i] + (yc - yi) * (xs[j] - xs[i]) / (yj - yi);
                }
            }
            java.util.Arrays.sort(cross, 0, count);
            for (int k = 0; k + 1 < count; k += 2) {
                int x0 = (int) Math.ceil(cross[k] - 0.5);
                int x1 = (int) Math.ceil(cross[k + 1] - 0.5);
                span(y + mOriginY, x0 + mOriginX, x1 + mOriginX, mColor);
            }
        }
    }

    // ------------------------------------------------------------------------
    // text

    private SimFont simFont()
    {
        Font font = mFont;
        if (font == null) {
            font = Font.findSystemFont();
        }
        return (SimFont) font;
    }

    private void drawGlyph(SimFont.Glyph g, int x, int y, int argb)
    {
        for (int gy = 0; gy < g.height; gy++) {
            for (int gx = 0; gx < g.width; gx++) {
                if (g.bits[gy * g.width + gx]) {
                    plot(x + g.left + gx, y + g.top + gy, argb);
                }
            }
        }
    }

    private void drawGlyphRing(SimFont.Glyph g, int x, int y, int argb)
    {
        for (int gy = -1; gy <= g.height; gy++) {
            for (int gx = -1; gx <= g.width; gx++) {
                if (ink(g, gx, gy)) {
                    continue;
                }
                boolean near = false;
                for (int dy = -1; dy <= 1 && !near; dy++) {
                    for (int dx = -1; dx <= 1 && !near; dx++) {
                        near = ink(g, gx + dx, gy + dy);
                    }
                }
                if (near) {
                    plot(x + g.left + gx, y + g.top + gy, argb);
                }
            }
        }
    }

    private static boolean ink(SimFont.Glyph g, int x, int y)
    {
        return x >= 0 && y >= 0 && x < g.width && y < g.height && g.bits[y * g.width + x];
    }

    /** Draws the characters with their baseline at y and returns the advance. */
    private int drawString(int x, int y, String s)
    {
        SimFont font = simFont();
        int gx = x + mOriginX;
        int gy = y + mOriginY;
        int length = s.length();
        if (font.isOutline()) {
            // all rings first, so a ring never covers a neighbouring glyph
            int pos = gx + 1;
            for (int i = 0; i < length; i++) {
                SimFont.Glyph g = font.glyph(s.charAt(i));
                drawGlyphRing(g, pos, gy, mOutlineColor);
                pos += g.advance;
            }
            gx += 1;
        }
        int pos = gx;
        for (int i = 0; i < length; i++) {
            SimFont.Glyph g = font.glyph(s.charAt(i));
            drawGlyph(g, pos, gy, mColor);
            pos += g.advance;
        }
        return pos - gx;
    }

    public int drawChar(int x, int y, char c)
    {
        return drawString(x, y, String.valueOf(c));
    }

    public int drawText(int x, int y, String s)
    {
        drawString(x, y, s);
        return simFont().getWidth(s);
    }

    // ------------------------------------------------------------------------
    // bitmaps

    public void drawBitmap(int x, int y, Bitmap bitmap)
    {
        drawBitmap(x, y, bitmap, 0, 0, bitmap.mWidth, bitmap.mHeight);
    }

    /** Draws the source rectangle left, top, right, bottom of the bitmap at x, y. */
    public void drawBitmap(int x, int y, Bitmap bitmap, int left, int top, int right, int bottom)
    {
        blit(x, y, bitmap, left, top, right, bottom, false, bitmap.mTransparentColor);
    }

    /** With invert set the bitmap's colours are drawn inverted. */
    public void drawBitmap(int x, int y, Bitmap bitmap, boolean invert)
    {
        blit(x, y, bitmap, 0, 0, bitmap.mWidth, bitmap.mHeight, invert, bitmap.mTransparentColor);
    }

    /**
     * Draws two bitmaps on top of each other at x, y, each with the transparent colour given after
     * it (-1 for none) in place of its own.
     */
    public void drawBitmap(int x, int y, Bitmap bitmap, int transparent, Bitmap bitmap2,
            int transparent2)
    {
        blit(x, y, bitmap, 0, 0, bitmap.mWidth, bitmap.mHeight, false, transparent);
        blit(x, y, bitmap2, 0, 0, bitmap2.mWidth, bitmap2.mHeight, false, transparent2);
    }

    private void blit(int x, int y, Bitmap src, int left, int top, int right, int bottom,
            boolean invert, int transparent)
    {
        if (src.mPixels == null) {
            return;
        }
        if (left < 0) { x -= left; left = 0; }
        if (top < 0) { y -= top; top = 0; }
        if (right > src.mWidth) right = src.mWidth;
        if (bottom > src.mHeight) bottom = src.mHeight;
        int dx0 = x + mOriginX;
        int dy0 = y + mOriginY;
        // clip the destination, moving the source rectangle along
        int x0 = Math.max(dx0, mClipLeft);
        int y0 = Math.max(dy0, mClipTop);
        int x1 = Math.min(dx0 + right - left, mClipRight);
        int y1 = Math.min(dy0 + bottom - top, mClipBottom);
        if (x0 >= x1 || y0 >= y1) {
            return;
        }
        int sx0 = left + (x0 - dx0);
        int sy0 = top + (y0 - dy0);
        int space = src.mColorSpace;
        if (space == mTarget.mColorSpace && transparent == -1 && !invert
                && (space == ColorSpace.RGB16_BGR || space == ColorSpace.RGB16_RGB
                    || space == ColorSpace.GRAY8)) {
            // same layout: copy the pixel bytes row by row
            int bpp = space == ColorSpace.GRAY8 ? 1 : 2;
            for (int row = 0; row < y1 - y0; row++) {
                System.arraycopy(src.mPixels, (sy0 + row) * src.mStride + sx0 * bpp,
                        mTarget.mPixels, (y0 + row) * mTarget.mStride + x0 * bpp, (x1 - x0) * bpp);
            }
            return;
        }
        int key = transparent == -1 ? -1 : quantize(space, transparent);
        for (int row = 0; row < y1 - y0; row++) {
            for (int col = 0; col < x1 - x0; col++) {
                int rgb = readPixel(src, sx0 + col, sy0 + row);
                if (key != -1 && quantize(space, rgb) == key) {
                    continue;
                }
                if (invert) {
                    rgb ^= 0xffffff;
                }
                writePixel(mTarget, x0 + col, y0 + row, rgb);
            }
        }
    }

    // ------------------------------------------------------------------------
    // state

    public void offset(int dx, int dy)
    {
        mOriginX += dx;
        mOriginY += dy;
    }

    public Rect getClipGlobal()
    {
        return new Rect(mClipLeft, mClipTop, mClipRight, mClipBottom);
    }

    public Rect getClip()
    {
        return new Rect(mClipLeft - mOriginX, mClipTop - mOriginY, mClipRight - mOriginX,
                mClipBottom - mOriginY);
    }

    /** Narrows the clip to its intersection with the given global rectangle. */
    public void setClipGlobal(int left, int top, int right, int bottom)
    {
        mClipLeft = Math.max(mClipLeft, left);
        mClipTop = Math.max(mClipTop, top);
        mClipRight = Math.min(mClipRight, right);
        mClipBottom = Math.min(mClipBottom, bottom);
        if (mClipRight < mClipLeft) mClipRight = mClipLeft;
        if (mClipBottom < mClipTop) mClipBottom = mClipTop;
    }

    public boolean isClipEmpty()
    {
        return mClipRight <= mClipLeft || mClipBottom <= mClipTop;
    }

    public void setColorAlpha(int argb)
    {
        mColor = argb;
    }

    public int getColor()
    {
        return mColor;
    }

    public void setTextOutlineColor(int color)
    {
        mOutlineColor = color | 0xff000000;
    }

    public int getTextOutlineColor()
    {
        return mOutlineColor;
    }

    public void setFont(Font font)
    {
        mFont = font;
    }

    public Font getFont()
    {
        return mFont;
    }

    public void setSize(int width, int height)
    {
        mSizeX = Math.max(1, width);
        mSizeY = Math.max(1, height);
    }

    protected int getTop()
    {
        return mOriginY;
    }

    protected int getLeft()
    {
        return mOriginX;
    }

    public Pen clonePen()
    {
        SimPen pen = new SimPen(mTarget, mOriginX, mOriginY, mFont);
        pen.copy(this);
        return pen;
    }

    /** Sets rect to the visible (clip) area in local coordinates. */
    public void getVisibleRect(Rect rect)
    {
        rect.setTo(mClipLeft - mOriginX, mClipTop - mOriginY, mClipRight - mOriginX,
                mClipBottom - mOriginY);
    }

    public int getVisibleTop()
    {
        return mClipTop - mOriginY;
    }

    public int getVisibleBottom()
    {
        return mClipBottom - mOriginY;
    }

    protected void copy(Pen pen)
    {
        SimPen other = (SimPen) pen;
        mTarget = other.mTarget;
        mOriginX = other.mOriginX;
        mOriginY = other.mOriginY;
        mClipLeft = other.mClipLeft;
        mClipTop = other.mClipTop;
        mClipRight = other.mClipRight;
        mClipBottom = other.mClipBottom;
        mColor = other.mColor;
        mOutlineColor = other.mOutlineColor;
        mFont = other.mFont;
        mSizeX = other.mSizeX;
        mSizeY = other.mSizeY;
    }
}
