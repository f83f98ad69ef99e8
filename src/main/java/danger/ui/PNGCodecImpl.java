package danger.ui;

/**
 * PNGCodecImpl is the base class for all classes that handle PNG decoding.
 */
public abstract class PNGCodecImpl
{
	/**
	 * Given a PNG, decodes and returns the image specified by the data.
	 */
	abstract Bitmap decode(byte []data, int offset, int length);
}
