package danger.ui;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * The simulator's stand-in for the device firmware's PNG decoder, over javax.imageio.
 * A palette PNG becomes an indexed Bitmap (INDEXED4 for up to 16 colours, else INDEXED8) with
 * its palette, so palette colours can be replaced; any other PNG becomes an RGB16_BGR Bitmap.
 * Pixels below half opacity take the Bitmap's transparent colour, a colour no opaque pixel has;
 * the transparent colour is given as getPoint returns it.
 */
public class SimPNGCodec extends PNGCodecImpl
{
	Bitmap decode(byte []data, int offset, int length)
	{
		BufferedImage image;
		try {
			image = ImageIO.read(new ByteArrayInputStream(data, offset, length));
		} catch (IOException e) {
			image = null;
		}
		if (image == null) {
			System.err.println("SimPNGCodec: cannot decode PNG data");
			return null;
		}
		if (image.getColorModel() instanceof IndexColorModel)
			return decodeIndexed(image, (IndexColorModel) image.getColorModel());
		return decodeRGB16(image);
	}

	private static Bitmap decodeIndexed(BufferedImage image, IndexColorModel icm)
	{
		int w = image.getWidth();
		int h = image.getHeight();
		int colors = icm.getMapSize();
		boolean four = (colors <= 16);

		// palette entries in the bitmap's 16-bit layout; transparent entries share one key
		int[] entries = new int[colors];
		boolean[] used = new boolean[0x10000];
		int firstTransparent = -1;
		for (int i = 0; i < colors; i++) {
			entries[i] = pack(icm.getRGB(i));
			if (icm.getAlpha(i) < 128) {
				if (firstTransparent < 0)
					firstTransparent = i;
			} else {
				used[entries[i]] = true;
			}
		}
		int transparent = -1;
		if (firstTransparent >= 0) {
			int key = used[entries[firstTransparent]] ? unusedKey(used) : entries[firstTransparent];
			for (int i = 0; i < colors; i++)
				if (icm.getAlpha(i) < 128)
					entries[i] = key;
			transparent = unpack(key);
		}

		Bitmap b = new Bitmap(null, w, h, four ? ColorSpace.INDEXED4 : ColorSpace.INDEXED8,
				transparent, colors);
		byte[] pixels = b.mPixels;
		int stride = b.mStride;
		Raster raster = image.getRaster();
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int index = raster.getSample(x, y, 0);
				if (four) {
					int at = y * stride + (x >> 1);
					if ((x & 1) == 0)
						pixels[at] |= (byte) (index << 4);
					else
						pixels[at] |= (byte) (index & 0x0F);
				} else {
					pixels[y * stride + x] = (byte) index;
				}
			}
		}
		for (int i = 0; i < colors; i++) {
			pixels[b.mPaletteOffset + i * 2] = (byte) entries[i];
			pixels[b.mPaletteOffset + i * 2 + 1] = (byte) (entries[i] >> 8);
		}
		return b;
	}

	static Bitmap decodeRGB16(BufferedImage image)
	{
		int w = image.getWidth();
		int h = image.getHeight();
		int[] argb = image.getRGB(0, 0, w, h, null, 0, w);

		boolean[] used = new boolean[0x10000];
		boolean anyTransparent = false;
		for (int i = 0; i < argb.length; i++) {
			if ((argb[i] >>> 24) < 128)
				anyTransparent = true;
			else
				used[pack(argb[i])] = true;
		}
		int key = anyTransparent ? unusedKey(used) : 0;

		Bitmap b = new Bitmap(null, w, h, ColorSpace.RGB16_BGR, anyTransparent ? unpack(key) : -1, 0);
		byte[] pixels = b.mPixels;
		int stride = b.mStride;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int c = argb[y * w + x];
				int v = ((c >>> 24) < 128) ? key : pack(c);
				pixels[y * stride + x * 2] = (byte) v;
				pixels[y * stride + x * 2 + 1] = (byte) (v >> 8);
			}
		}
		return b;
	}

	/** 0xRRGGBB to the 16-bit layout: red in bits 0-4, green in 5-10, blue in 11-15 */
	static int pack(int rgb)
	{
		return (((rgb & 0xFF) >> 3) << 11) | ((((rgb >> 8) & 0xFF) >> 2) << 5) | (((rgb >> 16) & 0xFF) >> 3);
	}

	/** the 16-bit layout to 0xRRGGBB as getPoint gives it */
	static int unpack(int v)
	{
		return ((v & 0x1F) << 19) | (((v >> 5) & 0x3F) << 10) | (((v >> 11) & 0x1F) << 3);
	}

	/** magenta unless an opaque pixel has it, else the next unused value after it */
	private static int unusedKey(boolean[] used)
	{
		int key = pack(0xFF00FF);
		for (int i = 0; used[key] && i < used.length; i++)
			key = (key + 1) & 0xFFFF;
		return key;
	}
}
