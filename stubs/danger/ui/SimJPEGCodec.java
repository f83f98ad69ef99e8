package danger.ui;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * The simulator's stand-in for the device firmware's JPEG codec, over javax.imageio.
 * Decoding gives an RGB16_BGR Bitmap; encoding reads the Bitmap's pixels through getPoint,
 * writes a JFIF JPEG at the given quality (0-100) into data and returns its length, or 0 when
 * it does not fit.
 */
public class SimJPEGCodec extends JPEGCodecImpl
{
	int encode(Bitmap image, byte []data, int quality)
	{
		int w = image.getWidth();
		int h = image.getHeight();
		BufferedImage rgb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				rgb.setRGB(x, y, image.getPoint(x, y) & 0xFFFFFF);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpeg");
		ImageWriter writer = writers.next();
		try {
			ImageOutputStream out = ImageIO.createImageOutputStream(bytes);
			writer.setOutput(out);
			ImageWriteParam param = writer.getDefaultWriteParam();
			param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			param.setCompressionQuality(Math.max(0, Math.min(100, quality)) / 100f);
			writer.write(null, new IIOImage(rgb, null, null), param);
			out.close();
		} catch (IOException e) {
			System.err.println("SimJPEGCodec: cannot encode: " + e);
			return 0;
		} finally {
			writer.dispose();
		}
		if (bytes.size() > data.length) {
			System.err.println("SimJPEGCodec: " + bytes.size() + " bytes of JPEG do not fit in " + data.length);
			return 0;
		}
		System.arraycopy(bytes.toByteArray(), 0, data, 0, bytes.size());
		return bytes.size();
	}

	Bitmap decode(byte []data, int offset, int length)
	{
		BufferedImage image;
		try {
			image = ImageIO.read(new ByteArrayInputStream(data, offset, length));
		} catch (IOException e) {
			image = null;
		}
		if (image == null) {
			System.err.println("SimJPEGCodec: cannot decode JPEG data");
			return null;
		}
		return SimPNGCodec.decodeRGB16(image);
	}
}
