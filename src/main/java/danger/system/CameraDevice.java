package danger.system;

import danger.ui.Bitmap;

/**
 * CameraDevice
 *
 * The internal camera device.
 *
 */
public class CameraDevice
{
    /**
     * Colorspace of every bitmap capture returns; other native colorspaces are converted to it.
     */
    private final static int DEFAULT_COLORSPACE = 11;

    // "frame buffer" for image capture at different colorspaces
    private static Bitmap sFrame = null;

    // static camera object for the singleton idiom
    private static CameraDevice sTheCamera = new CameraDevice();

    public static CameraDevice getSystemCamera() {
        return sTheCamera;
    }

    /**
     * width of images captured
     *
     * @return the native width, or 120 in the simulator
     */
    public int getWidth() {
	// The simulator reports a fixed 120x90 image.
	if (!Config.SIMULATOR())
	    return _get_width();
	else
	    return 120;
    }
    private final native int _get_width();

    /**
     * height of images captured
     *
     * @return the native height, or 90 in the simulator
     */
    public int getHeight() {
	if (!Config.SIMULATOR())
	    return _get_height();
	else
	    return 90;
    }
    private final native int _get_height();

    /**
     * colorspace of images captured
     *
     * @return the native colorspace, or DEFAULT_COLORSPACE in the simulator
     */
    public int getColorSpace() {
	if (!Config.SIMULATOR())
	    return _get_colorspace();
	else
	    return DEFAULT_COLORSPACE;
    }
    private final native int _get_colorspace();

    /**
     * capture
     *
     * Take a picture and return it in a bitmap.  If the given bitmap
     * matches the camera's size and DEFAULT_COLORSPACE the picture is
     * written into it, otherwise a new bitmap is returned.  Captures in
     * another colorspace are converted through a frame buffer.  The
     * capture is tried up to two times.
     *
     * @param destination_raw a pre-allocated bitmap, or null
     *
     * @return the bits captured, or null if capture failed or in the simulator
     */
    public Bitmap capture(Bitmap destination_raw) {
	// Two attempts; a positive error code leads to a retry, and a negative one ends the loop at
	// once.
	if (!Config.SIMULATOR()) {
	    Bitmap source;
	    Bitmap result = destination_raw;
	    int retries = 2;
	    int err = 1;

	    while (retries-- > 0 && err > 0) {
		int natural_width = getWidth(), natural_height = getHeight();
		// calculate the pre-converted image space
		int frame_colorspace = getColorSpace();
		// throw away the incoming buffer if the specs don't match
		if (result == null ||
		    result.getWidth() != natural_width ||
		    result.getHeight() != natural_height ||
		    result.getColorSpace() != DEFAULT_COLORSPACE) {
		    result = new Bitmap(null, natural_width, natural_height,
					DEFAULT_COLORSPACE, -1);
		}
		// figure out what we are going to use to capture the image
		if (frame_colorspace != DEFAULT_COLORSPACE) { // must convert
		    // throw away the frame buffer if the specs don't match
		    if (sFrame == null ||
			sFrame.getWidth() != natural_width ||
			sFrame.getHeight() != natural_height ||
			sFrame.getColorSpace() != frame_colorspace) {
			sFrame = new Bitmap(null, natural_width, natural_height,
					    frame_colorspace, -1);
		    }
		    source = sFrame;
		} else {
		    // The frame buffer is released when no conversion is needed.
		    sFrame = null;
		    source = result;
		}
		// capture into the frame buffer
		err = _capture(source);
		// transfer the converted image to the buffer
		if (err == 0) {
		    if (frame_colorspace != DEFAULT_COLORSPACE) {
			sFrame.copyBitsTo(result, null, null);
		    }
		    return result;
		}
	    }
	    return null;
	} else
	    return null;
    }
    private final native int _capture(Bitmap aBitmap);

    /**
     * generatePreviewImage
     *
     * Render a captured image into the destination bitmap with the given
     * rotation.
     *
     * @param source The already captured picture
     * @param destination The bitmap in which to store the picture
     * @param rotation The rotation in degrees; normalized into 0..359
     *
     * @return the result of the native preview generation
     */
    public boolean generatePreviewImage(Bitmap source, Bitmap destination, int rotation) {
	if (source != null && destination != null) {
	    // Normalizes to 0..359, for example -90 becomes 270 and 450 becomes 90.
	    while (rotation < 0)
		rotation += 360;
	    while (rotation >= 360)
		rotation -= 360;
	    return _generate_preview_image(source, destination, rotation);
	} else
	    throw new NullPointerException();
    }
    private final native boolean _generate_preview_image(Bitmap source, Bitmap destination, int rotation);

    private CameraDevice() {
    }
}
