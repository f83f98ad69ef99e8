/*
 * Routes JPEG and PNG encoding and decoding to static handler objects and checks leading signature
 * bytes so decodeImage can pick a handler. Each handler can be installed only once, and it must be
 * installed before its encode or decode wrappers are called. Otherwise the call goes to a null
 * field.
 */
package danger.ui;

/**
 * ImageCodec handles the encoding and decoding of images to and from various formats.
 * ImageCodec also provides an easy access point to the installed image compression handlers.
 */
public class ImageCodec
{
	static JPEGCodecImpl mJPEGImpl;
	static PNGCodecImpl mPNGImpl;
	
	public static int encodeJPEG(Bitmap image, byte []data, int quality)
	{
		return mJPEGImpl.encode(image, data, quality);
	}

	public static Bitmap decodeJPEG(byte []data)
	{
		return mJPEGImpl.decode(data, 0, data.length);
	}

	public static Bitmap decodeJPEG(byte []data, int offset, int length)
	{
		return mJPEGImpl.decode(data, offset, length);
	}
	
	public static boolean isJPEG(byte []data)
	{
		return isJPEG(data, 0, data.length);
	}
	
	public static boolean isJPEG(byte []data, int offset, int length)
	{
		// Needs at least 12 bytes before reading up to offset+10. The offset is not checked
		// against the array size.
		if (length <= 11)
			return false;
		
		// Tests the JPEG start-of-image marker, a JFIF APP0 marker and the zero-terminated "JFIF"
		// tag. Bytes 4 and 5, the segment length, are skipped.
		return (data[offset] == (byte)0xff)
			&& (data[offset+1] == (byte)0xd8)
			&& (data[offset+2] == (byte)0xff)
			&& (data[offset+3] == (byte)0xe0)
			&& (data[offset+6] == (byte)'J')
			&& (data[offset+7] == (byte)'F')
			&& (data[offset+8] == (byte)'I')
			&& (data[offset+9] == (byte)'F')
			&& (data[offset+10] == (byte)0);
	}
	
	public static Bitmap decodePNG(byte []data)
	{
		return mPNGImpl.decode(data, 0, data.length);
	}

	public static Bitmap decodePNG(byte []data, int offset, int length)
	{
		return mPNGImpl.decode(data, offset, length);
	}
	
	public static boolean isPNG(byte []data)
	{
		return isPNG(data, 0, data.length);
	}
	
	public static boolean isPNG(byte []data, int offset, int length)
	{
		if (length <= 8)
			return false;
		
		// Compares the standard 8-byte PNG signature. Because of the length test above, at least 9
		// bytes are required.
		return (data[offset] == (byte)0x89)
			&& (data[offset+1] == (byte)0x50)
			&& (data[offset+2] == (byte)0x4e)
			&& (data[offset+3] == (byte)0x47)
			&& (data[offset+4] == (byte)0x0d)
			&& (data[offset+5] == (byte)0x0a)
			&& (data[offset+6] == (byte)0x1a)
			&& (data[offset+7] == (byte)0x0a);
	}
	
	public static Bitmap decodeImage(byte []data)
	{
		return decodeImage(data, 0, data.length);
	}

	public static Bitmap decodeImage(byte []data, int offset, int length)
	{
		// PNG is tested before JPEG. Data matching neither check gives null, including JPEG data
		// without the JFIF APP0 header.
		if (isPNG(data, offset, length))
			return decodePNG(data, offset, length);

		if (isJPEG(data, offset, length))
			return decodeJPEG(data, offset, length);
		
		return null;
	}
	
	/**
	 * Install a JPEG compression handler.
	 */
	public static void installJPEGImpl(JPEGCodecImpl newImpl)
	{
		// The first installed handler wins, and later calls leave it in place.
		if (mJPEGImpl != null) {
			return;
		}
		mJPEGImpl = newImpl;
	}
	
	/**
	 * Install a PNG compression handler.
	 */
	public static void installPNGImpl(PNGCodecImpl newImpl)
	{
		if (mPNGImpl != null) {
			return;
		}
		mPNGImpl = newImpl;
	}
}
