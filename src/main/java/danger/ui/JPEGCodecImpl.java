package danger.ui;

/**
 * JPEGCodecImpl is the base class for all classes that handle JPEG encoding and
 * decoding.
 */
public abstract class JPEGCodecImpl
{
	/**
	 * Encode an image into the internal JPEG format.
	 */
	abstract int encode(Bitmap image, byte []data, int quality);
	/**
	 * Given a JPEG, decodes and returns the image specified by the data.
	 */
	abstract Bitmap decode(byte []data, int offset, int length);
}
