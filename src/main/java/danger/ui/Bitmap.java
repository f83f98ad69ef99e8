package danger.ui;

import java.io.IOException;

/**
 * The Bitmap class encapsulates pixel data. Bitmaps can be
 * created from stored resources or they can be rendered via a {@link Pen}.
 * 
 * @see Pen
 */
public class Bitmap {

    /** 
     * Create a Bitmap from PNG-encoded data.
     * This method uses {@link danger.ui.ImageCodec}.
     * 
     * @throws IOException
     */
    public static Bitmap newFromPNGData(byte[] data) throws IOException {
        return ImageCodec.decodePNG(data);
    }

    /** 
     * Create a Bitmap from JPEG-encoded data.
     * This method uses {@link danger.ui.ImageCodec}.
     * 
     * @throws IOException
     */
    public static Bitmap newFromJPEGData(byte[] data) throws IOException {
        return ImageCodec.decodeJPEG(data);
    }

    /**
     * Creates  a bitmap from PNG or JPEG-encoded data.  
     * This method uses {@link danger.ui.ImageCodec} to automatically
     * detect the proper codec to use.
     * 
     * @throws IOException
     */
    public static Bitmap newFromEncodedData(byte[] data) throws IOException {
        return ImageCodec.decodeImage(data);
    }

    /** 
     * Create a Bitmap from binary data. 
     * This method assumes that the binary data is in the Danger
     * proprietary format. 
     */
    public static Bitmap newFromFlattenedData(byte[] bits, int start) {
        // Layout: 2-byte version, then width, height, stride, colorspace, transparent colour,
        // palette offset and pixel byte count as 4-byte ints (30 bytes), then the pixel bytes.
        // Stride and palette offset are recomputed by the constructor rather than taken from the
        // header.
        Bitmap b = null;
        int off = start;

        try {
            // format version (not checked)
            danger.util.ByteArray.readShort(bits, off);
            off += 2;
            int width = danger.util.ByteArray.readInt(bits, off);
            off += 4;
            int height = danger.util.ByteArray.readInt(bits, off);
            off += 4;
            int stride = danger.util.ByteArray.readInt(bits, off);
            off += 4;
            int colorspace = danger.util.ByteArray.readInt(bits, off);
            off += 4;
            int transparent = danger.util.ByteArray.readInt(bits, off);
            off += 4;
            int paletteOffset = danger.util.ByteArray.readInt(bits, off);
            off += 4;
            int pixelCount = danger.util.ByteArray.readInt(bits, off);
            off += 4;
            // Comparing against bits.length - off, instead of summing off + pixelCount, avoids int
            // overflow. It also rejects a negative count before anything is allocated.
            if ((pixelCount < 0) || (off < 0) || (pixelCount > bits.length - off)) {
                throw new ArrayIndexOutOfBoundsException();
            }
            int paletteSize = 0;
            if (paletteOffset >= 0) {
                if (paletteOffset > pixelCount) {
                    throw new ArrayIndexOutOfBoundsException();
                }
                // Palette entries are 2 bytes each, so every byte after the offset counts toward
                // the palette.
                paletteSize = (pixelCount - paletteOffset) / 2;
            }
            byte[] b2 = new byte[pixelCount];
            System.arraycopy(bits, off, b2, 0, pixelCount);
            b = new Bitmap(b2, width, height, colorspace, transparent, paletteSize);
        } catch (ArrayIndexOutOfBoundsException e) {
            // Any out-of-range read of the header or pixels surfaces as this RuntimeException.
            throw new RuntimeException("ArrayIndexOutOfBoundsException when unflattening bitmap.");

        }
        return b;
    }

    /** 
     * Flatten a Bitmap to binary data using the Danger
     * proprietary format.  See also
     * {@link #newFromFlattenedData}.
     */
    public static void flatten(Bitmap bitmap, byte[] bits, int start) {
        int size = getFlattenedSize(bitmap);
        if (bits.length < size) {
            throw new RuntimeException("Bad destination size when flattening bitmap.");

        }
        int off = start;
        // The write order must match newFromFlattenedData field for field, and the header size
        // must match the 30 in getFlattenedSize.
        danger.util.ByteArray.writeShort(bits, off, 1);
        off += 2;
        danger.util.ByteArray.writeInt(bits, off, bitmap.mWidth);
        off += 4;
        danger.util.ByteArray.writeInt(bits, off, bitmap.mHeight);
        off += 4;
        danger.util.ByteArray.writeInt(bits, off, bitmap.mStride);
        off += 4;
        danger.util.ByteArray.writeInt(bits, off, bitmap.mColorSpace);
        off += 4;
        danger.util.ByteArray.writeInt(bits, off, bitmap.mTransparentColor);
        off += 4;
        danger.util.ByteArray.writeInt(bits, off, bitmap.mPaletteOffset);
        off += 4;
        danger.util.ByteArray.writeInt(bits, off, bitmap.mPixels.length);
        off += 4;

        System.arraycopy(bitmap.mPixels, 0, bits, off, bitmap.mPixels.length);
    }

    /** 
     * Return the flattened size of a Bitmap.
     */
    public static int getFlattenedSize(Bitmap b) {
        // 30 = one 2-byte version + seven 4-byte header ints.
        int size = 30 + b.mPixels.length;

        return size;
    }

    /** 
     * Create a {@link Pen} to draw onto this Bitmap. For instance:
     * <pre>
     *  Bitmap image = ...;
     *  Pen pen = image.createPen();
     *  pen.setColor(Color.COLOR_RED);
     *  pen.drawPoint(10, 10);
     * </pre>
     * 
     * <p>
     * Bitmaps cannot be drawn onto if their colorspaces
     * are indexed.  See the {@link ColorSpace} class.
     * 
     * @throws RuntimeException if your colorspace is indexed
     * @see ColorSpace
     * @see Pen
     */
    public Pen createPen(int offx, int offy) {
        // 520 and 519 are the indexed colorspaces read by getPoint_Indexed8 and getPoint_Indexed4.
        if ((mColorSpace == 520) || (mColorSpace == 519)) {
            throw new RuntimeException("Cannot draw onto indexed bitmaps.  " + "Use ConvertToScreenColorSpace().");

        }
        return Screen.sRoot.createBitmapPen(this, offx, offy);
    }

    public Pen createPen() {
        return createPen(0, 0);
    }

    /**
     * Returns the pixel color of the Bitmap at the
     * specified x,y point, or 0 if the point lies outside the pixel data.
     * 
     * @throws RuntimeException if the colorspace is not supported
     */
    public int getPoint(int x, int y) {
        int pc = 0;
        int idx;
        switch (mColorSpace) {
            case 520:
                pc = getPoint_Indexed8(x, y);
                break;
            case 519:
                pc = getPoint_Indexed4(x, y);
                break;
            case 259:
                {
                    // Two pixels per byte: an even x takes the high nibble. x = 5 reads byte
                    // y*stride + 2, low nibble.
                    idx = (y * mStride) + ((x * 4) / 8);
                    int byte1 = 0;
                    try {
                        byte1 = mPixels[idx] & 0xFF;
                    } catch (Throwable t) {
                        return 0;
                    }
                    if ((x & 1) == 0) {
                        pc = ((byte1 & 0xF0) >> 4) & 0xF;
                    } else {
                        pc = byte1 & 0x0F;
                    }
                }
                break;
            case 265:
                {
                    // Two bytes per pixel, read as a little-endian 16-bit value: red in bits 0–4,
                    // green in 5–10, blue in 11–15.
                    idx = (mStride * y) + (x * 2);
                    int byte1 = 0;
                    int byte2 = 0;
                    try {
                        byte1 = mPixels[idx] & 0xFF;
                        byte2 = mPixels[idx + 1] & 0xFF;
                    } catch (Throwable t) {
                        return 0;
                    }
                    // Each component lands in 0xRRGGBB shifted up to the top of its byte, leaving
                    // the low bits 0.
                    pc = (((byte2 << 13) | (byte1 << 5)) & 0xFC00) | (byte2 & 0xF8); // get the green bits

                    // or with red[4:0]
                    pc |= ((byte1 & 0x1F) << 19);
                }
                break;
            default:
                throw new RuntimeException("Implement Me! getPoint(" + ColorSpace.getName(mColorSpace) + ')');

        }
        return pc;
    }

    private final int getPoint_Indexed8(int x, int y) {
        // One byte per pixel holds a palette index. The index itself is not range-checked against
        // the palette.
        int idx = (y * mStride) + x;
        if ((idx < 0) || (idx >= mPixels.length)) {
            return 0;
        }
        int palIdx = mPixels[idx] & 0xFF;
        int byte1 = mPixels[mPaletteOffset + (palIdx * 2)] & 255;
        int byte2 = mPixels[mPaletteOffset + (palIdx * 2) + 1] & 255;
        int r = byte1 & 31;
        int g = ((byte1 & 224) >> 5) | ((byte2 & 7) << 3);
        int b = (byte2 & 0xF8) >> 3;

        // Expands the 5-6-5 palette entry to 0xRRGGBB. An all-ones entry gives 0xF8FCF8.
        return r << 3 << 16 | g << 2 << 8 | b << 3;
    }

    private final int getPoint_Indexed4(int x, int y) {
        // Two pixels per byte, an odd x taking the low nibble; the nibble picks one of 16 palette
        // entries.
        int idx = (mStride * y) + (x / 2);
        if ((idx < 0) || (idx >= mPixels.length)) {
            return 0;
        }
        int pixel = mPixels[idx];
        if ((x & 1) == 1) {
            pixel = pixel & 0xF;
        } else {
            pixel = (pixel >> 4) & 0xF;
        }
        int palIdx = mPaletteOffset + (pixel * 2);
        int byte1 = mPixels[palIdx] & 0xFF;
        int byte2 = mPixels[palIdx + 1] & 0xFF;
        int r = byte1 & 31;
        int g = ((byte1 & 224) >> 5) | ((byte2 & 7) << 3);
        int b = (byte2 & 0xF8) >> 3;

        return r << 3 << 16 | g << 2 << 8 | b << 3;
    }

    public int getPoint(Point p) {
        return getPoint(p.h, p.v);
    }

    public int getPaletteSize() {
        if (mPaletteOffset < 0) {
            return 0;
        }
        // Every byte from the palette offset to the end belongs to the palette, at 2 bytes per
        // entry.
        return (mPixels.length - mPaletteOffset) / 2;
    }

    /**
     * Same as copyScaled, except creates a new bitmap.
     */
    public Bitmap scaleTo(int newWidth, int newHeight) {
        // Pixels are resampled through getPoint and a pen, while the palette bytes are copied raw
        // afterwards.
        Bitmap dst = new Bitmap(null, newWidth, newHeight, this.mColorSpace, this.mTransparentColor, getPaletteSize());

        dst.copyScaled(this);

        if (mPaletteOffset > 0) {
            System.arraycopy(this.mPixels, this.mPaletteOffset, dst.mPixels, dst.mPaletteOffset, mPixels.length - mPaletteOffset);
        }

        return dst;
    }

    /**
     * Copy a Bitmap into the dimensions of this 
     * Bitmap.  Distortion will be added if the 
     * dimensions of the source Bitmap are not the same proportion
     * as the dimensions of this Bitmap.
     */
    public void copyScaled(Bitmap src) {
        Rect src_rect = new Rect(0, 0, src.mWidth, src.mHeight);
        copyBits(this, new Rect(0, 0, mWidth, mHeight), src, src_rect);
    }

    /** 
     * @see #copyBits 
     */
    public final void copyBitsTo(Bitmap dst, Rect dstRect, Rect srcRect) {
        copyBits(dst, dstRect, this, srcRect);
    }

    /** 
     * Copy a part of a source Bitmap into a destination
     * Bitmap.  You may copy between different colorspaces.
     * 
     * @param dst The destination Bitmap
     * @param dstRect The rect in the destination bitmap to copy into
     * @param src The source Bitmap
     * @param srcRect The rect in the source Bitmap to copy from
     */
    public static void copyBits(Bitmap dst, Rect dstRect, Bitmap src, Rect srcRect) {
        if (dst.isImmutable()) {
            throw new RuntimeException("'To' Bitmap is immutable.");

        }
        copyBitsNoCheck(dst, dstRect, src, srcRect);
    }

    private static final void copyBitsNoCheck(Bitmap dst, Rect dstRect, Bitmap src, Rect srcRect) {
        int dstw = dstRect.getWidth();
        int dsth = dstRect.getHeight();

        int srcw = srcRect.getWidth();
        int srch = srcRect.getHeight();

        if ((dstw == srcw) && (dsth == srch)) {
            // 1:1 blit

            Pen pen = Screen.sRoot.createBitmapPen(dst, 0, 0);
            for (int dy = 0; dy < dsth; ++dy) {
                for (int dx = 0; dx < dstw; ++dx) {
                    pen.setColor(src.getPoint(srcRect.left + dx, srcRect.top + dy));
                    pen.drawPoint(dstRect.left + dx, dstRect.top + dy);
                }
            }
        } else {
            // nicer scaled blit (dst_pixel = src[dst_x * srcw / dstw])

            Pen pen = Screen.sRoot.createBitmapPen(dst, 0, 0);
            for (int dy = 0; dy < dsth; ++dy) {
                // Nearest-neighbour mapping: srch 10 into dsth 4 reads source rows 0, 2, 5 and 7.
                int sy = srcRect.top + (dy * srch) / dsth;
                for (int dx = 0; dx < dstw; ++dx) {
                    int sx = srcRect.left + (dx * srcw) / dstw;
                    pen.setColor(src.getPoint(sx, sy));
                    pen.drawPoint(dstRect.left + dx, dstRect.top + dy);
                }
            }
        }
    }

    /**
     * Create a new Bitmap that is rotated a certain amount.
     * 
     * @return the new Bitmap or null
     */
    public Bitmap rotateBy(int degCCW) {
        // Normalises the angle into 0..359, so -90 becomes 270 and 450 becomes 90.
        while (degCCW < 0) {
            degCCW += 360;
        }
        while (degCCW >= 360) {
            degCCW -= 360;
        }
        int width, height;
        switch (degCCW) {
            case 90:
            case 270:
                width = getHeight();
                height = getWidth();
                break;
            case 0:
            case 180:
                width = getWidth();
                height = getHeight();
                break;
            default:
                return null;
        }
        Bitmap newb = new Bitmap(null, width, height, getColorSpace(), getTransparentColor());
        return (newb.copyRotated(this, degCCW)) ? newb : null;
    }

    private static final boolean copyRotated(Bitmap dst, Bitmap src, int degCCW) {
        return false;
    }

    /**
     * Copy a Bitmap into this Bitmap rotated a certain amount.
     * 
     * <p><i>This fails for now</i>
     * 
     * @return true if successful, false if failed for some reason
     */
    public boolean copyRotated(Bitmap src, int degCCW) {
        return copyRotated(this, src, degCCW);
    }

    /** 
     * Get the width of the Bitmap in pixels.
     */
    public final int getWidth() {
        return mWidth;
    }

    /** 
     * Get the height of the Bitmap in pixels.
     */
    public final int getHeight() {
        return mHeight;
    }

    public final int getStride() {
        return mStride;
    }

    public final int getColorSpace() {
        return mColorSpace;
    }

    public final int getTransparentColor() {
        return mTransparentColor;
    }

    /** 
     * Return the pixel data for the Bitmap.
     */
    public byte[] getPixels() {

        return mPixels;
    }

    public void setTransparentColor(int newtrans) {
        mTransparentColor = newtrans;
    }

    public void replacePaletteColor(int oldcolor, int newcolor) {
        if ((mPaletteOffset < 0) || (mPaletteOffset >= mPixels.length)) {
            return;

        }
        // Packs 0xRRGGBB into the palette's 16-bit layout (red bits 0–4, green 5–10, blue 11–15).
        // Colours differing only in the dropped low bits therefore match the same entries.
        int colOld = (((oldcolor & 0xFF) >> 3) << 11) | ((((oldcolor >> 8) & 0xFF) >> 2) << 5)
                | (((oldcolor >> 16) & 0xFF) >> 3);
        int colNew = (((newcolor & 0xFF) >> 3) << 11) | ((((newcolor >> 8) & 0xFF) >> 2) << 5)
                | (((newcolor >> 16) & 0xFF) >> 3);

        // Every matching entry is replaced, not just the first; entries are stored low byte first.
        for (int addr = mPaletteOffset; addr < mPixels.length; addr += 2) {
            if (colOld == ((mPixels[addr] & 0xFF) | ((mPixels[addr + 1] & 0xFF) << 8))) {
                mPixels[addr] = (byte) (colNew & 0xFF);
                mPixels[addr + 1] = (byte) ((colNew >> 8) & 0xFF);
            }
        }
    }

    public void replacePaletteColors(int[] aColors) {
        // The array holds flat old/new pairs: [old0, new0, old1, new1, ...].
        if (aColors.length % 2 != 0) {
            throw new RuntimeException("Need even number of color pairs.");

        }
        for (int i = 0, l = aColors.length; i < l; i += 2) {
            replacePaletteColor(aColors[i], aColors[i + 1]);
        }
    }

    /** 
     * Replace all occurrences of one color with another color.
     */
    public void replaceColor(int oldcolor, int newcolor) {
        // createPen throws for indexed bitmaps, and getPoint throws for unsupported colorspaces.
        Pen p = createPen();
        p.setColor(newcolor);
        for (int y = 0; y < mHeight; ++y) {
            for (int x = 0; x < mWidth; ++x) {
                if (Color.colorsEqual(getPoint(x, y), oldcolor)) {
                    p.drawPoint(x, y);
                }
            }
        }
    }

    /**
     * This is a convenience method that copies a Bitmap in any colorspace
     * to a new Bitmap in screen colorspace.  If the Bitmap argument 
     * is already in screen colorspace, this just creates a new Bitmap copied
     * from the old one.  If the Bitmap argument is not screen colorspace,
     * this method will draw it over a background filled with fillColor.
     * 
     * @return the newly created Bitmap in screen colorspace, or null if image is null.
     */
    public static Bitmap convertToScreenColorSpace(Bitmap image, int fillColor) {
        if (null == image) {
            return null;
        }
        if (image.getColorSpace() == Screen.getColorSpace()) {
            // Same colorspace gives an exact copy, with pixels, palette and transparent colour
            // unchanged.
            return new Bitmap(image);
        }
        Bitmap cpy = new Bitmap(image.getWidth(), image.getHeight());
        Pen pen = cpy.createPen();
        pen.setColor(fillColor);
        // Filling first means transparent source pixels end up as fillColor in the copy.
        pen.fillRect(0, 0, image.getWidth(), image.getHeight());
        pen.drawBitmap(0, 0, image);
        return cpy;
    }

    /** 
     * This is a convenience method that copies a Bitmap in any colorspace
     * to a new Bitmap in screen colorspace.  If the Bitmap argument 
     * is already in screen colorspace, this just creates a new Bitmap copied
     * from the old one.  If the Bitmap argument is not screen colorspace,
     * this method will convert it.
     * <p><i>This is the equivalent of convertToScreenColorSpace(image, 0xFFFFFF).</i>
     * 
     * @return the newly created Bitmap in screen colorspace.
     * 
     * @see #convertToScreenColorSpace(Bitmap, int)
     */
    public static Bitmap convertToScreenColorSpace(Bitmap image) {
        return convertToScreenColorSpace(image, 0xFFFFFF);
    }

    /**
     * Returns true if inverted drawing will work properly
     * for this bitmap.
     */
    public boolean canDrawInverted() {
        return !ColorSpace.isColor(getColorSpace());
    }

    boolean isImmutable() {
        return false;
    }

    //==========================================================================
    //  danger.ui package private
    //==========================================================================

    Object getCache() {
        return mCache;
    }

    void setCache(Object c) {
        mCache = c;
    }

    private final void initDefaults() {
        mTransparentColor = -1;
        mPaletteOffset = -1;
    }

    public Bitmap(byte[] byteArray, int width, int height, int colorSpace, int transparentColor, int paletteSize) {
        initDefaults();

        if (!ColorSpace.isValid(colorSpace)) {
            throw new RuntimeException("Invalid bitmap colorspace " + colorSpace + '.');

        }
        mColorSpace = colorSpace;
        mWidth = width;
        mHeight = height;
        mTransparentColor = transparentColor;

        // A zero or negative width or height leaves mPixels null and mStride 0.
        if ((mWidth > 0) && (mHeight > 0)) {

            int heightPixels = mHeight;
            // Stride is bytes per row for each family. Width 5 gives 1, 2, 3 and 5 bytes for
            // families 257/517, 258/518, 519 and 520, 10 bytes for case 9, 12 for case 11 and 9
            // for case 10.
            switch (ColorSpace.getFamily(mColorSpace)) {

                case 257:
                case 517:
                    mStride = (mWidth + 7) >> 3;
                    break;
                case 258:
                case 518:
                    mStride = (mWidth + 3) >> 2;
                    break;
                case 519:
                    mStride = (mWidth + 1) >> 1;
                    break;
                case 520:
                    mStride = mWidth;
                    break;

                case 259:
                    mStride = (mWidth + 1) >> 1;
                    break;

                case 260:
                    mStride = mWidth;
                    break;

                case 9:
                    mStride = mWidth * 2;
                    break;

                case 11:
                    mStride = ((mWidth + 1) & 0xFFFFFFFE) * 2;
                    break;

                case 10:
                    // Case 10 stores pixels in pairs: height is rounded up to even and each pair
                    // of columns takes 3 bytes.
                    heightPixels += 1;
                    heightPixels = heightPixels & 0xFFFFFFFE;

                    mStride = ((mWidth + 1) / 2) * 3;
                    break;

                default:
                    throw new RuntimeException("Unsupported bitmap colorspace "
                        + mColorSpace + '.');

            }
            if (paletteSize > 0) {
                // Rounded up to a multiple of 4: stride 3 and height 5 give 15, so the offset is
                // 16.
                mPaletteOffset = ((mStride * mHeight) + 3) & ~3;
                if (byteArray != null) { // verify
                    // Long arithmetic keeps a huge palette size from overflowing past the check.
                    if ((mPaletteOffset < 0) || (byteArray.length < (long) mPaletteOffset + (long) paletteSize * 2)) {
                        throw new RuntimeException("bad bitmap array size");

                    }
                    // The caller's array becomes the pixel storage as given, so later writes
                    // through it change this bitmap.
                    mPixels = byteArray;
                } else { // create
                    mPixels = new byte[mPaletteOffset + paletteSize * 2];
                }

            } else { // no palette
                mPaletteOffset = -1;
                if (byteArray != null) { // verify
                    if (byteArray.length < (mStride * heightPixels)) {
                        throw new RuntimeException("Bad bitmap array size.");

                    }
                    mPixels = byteArray;
                } else { // create
                    mPixels = new byte[mStride * heightPixels];
                }
            }
        } // end if width > 0 && height > 0
    }

    public Bitmap() {
        this(0, 0);
    }

    /**
     * Create a Bitmap with a specified width and height
     * and null Pixel Data. 
     * <p>(The pixel data will
     * be 0.)
     */
    public Bitmap(int width, int height) {
        this(null,
            width, height, Screen.getColorSpace(), -1, 0);
    }

    /**
     * Creates a bitmap object from a byte array.
     */
    public Bitmap(byte[] imageData, int width, int height, int colorSpace, int transparentColor) {
        this(imageData, width, height, colorSpace, transparentColor, 0);
    }

    public Bitmap(Bitmap srcBitmap) {
        initDefaults();

        this.mWidth = srcBitmap.mWidth;
        this.mHeight = srcBitmap.mHeight;
        this.mStride = srcBitmap.mStride;
        this.mColorSpace = srcBitmap.mColorSpace;
        this.mTransparentColor = srcBitmap.mTransparentColor;

        // Pixels and palette are deep-copied; the cache is not carried over.
        this.mPixels = new byte[srcBitmap.mPixels.length];
        this.mPaletteOffset = srcBitmap.mPaletteOffset;
        System.arraycopy(srcBitmap.mPixels, 0, this.mPixels, 0, srcBitmap.mPixels.length);
    }

    /**
     * Return a copy of a bitmap scaled to a new width and height.
     */
    public Bitmap(Bitmap srcBitmap, int newWidth, int newHeight) {
        this(null, newWidth, newHeight, srcBitmap.getColorSpace(), srcBitmap.getTransparentColor(), srcBitmap.getPaletteSize());

        if ((newWidth == srcBitmap.getWidth()) && (newHeight == srcBitmap.getHeight())) {
            // Same size copies the raw bytes, palette included, with no resampling.
            System.arraycopy(srcBitmap.mPixels, 0, mPixels, 0, srcBitmap.mPixels.length);
        } else {
            Rect srcRect = new Rect(0, 0, srcBitmap.mWidth, srcBitmap.mHeight);
            copyBits(this, new Rect(0, 0, newWidth, newHeight), srcBitmap, srcRect);
        }
    }

    /**
     * Creates a bitmap object in screen colorspace from a byte array.
     */
    public Bitmap(byte[] imageData, int width, int height, int transparentColor) {
        this(imageData, width, height, Screen.getColorSpace(), transparentColor);
    }

    /** width */
    int mWidth;

    /** height */
    int mHeight;

    /** stride */
    int mStride;

    /** colorspace */
    int mColorSpace;

    /** transparent color.
     *  -1 means no transparent color.
     */
    int mTransparentColor;

    /** byte array of pixels */
    byte[] mPixels;

    /** 
     * The offset in bytes from the beginning of the bitmap data
     * to the color array.
     * <p>For bitmaps with a palette this is (mStride * mHeight)
     * rounded up to a multiple of 4; otherwise it is -1.
     */
    protected int mPaletteOffset;

    /** cached object */
    Object mCache;
}
