package danger.ui.photopicker;

/**
	The camera frames of the simulator, which has no camera. PhotoCaptureView
	cycles through them and stores the captured one as a string data photo of
	96 by 72 pixels. Each frame is a blank (white) image of that size in the
	plain text PBM format, built once when the class is loaded.
*/
class PhotoPickerTestData {

	/**
	 * Must match the 96 by 72 size of the stored photo.
	 */
	private static final int WIDTH = 96;
	private static final int HEIGHT = 72;

	/**
	 * The three frames share one string, built once when the class loads.
	 */
	static final String STR_BITMAP2 = blankFrame();
	static final String STR_BITMAP3 = STR_BITMAP2;
	static final String STR_BITMAP4 = STR_BITMAP2;

	/**
		Returns a plain PBM image of WIDTH by HEIGHT white pixels: the "P1"
		header and size, then one line of '0' digits per row.
	*/
	private static String blankFrame() {
		// Capacity: 16 covers the 9-character header "P1\n96 72\n", and each row is 96 digits plus
		// a newline, so 16 + 97 * 72 = 6998 for 6993 characters.
		StringBuffer frame = new StringBuffer(16 + (WIDTH + 1) * HEIGHT);

		frame.append("P1\n").append(WIDTH).append(' ').append(HEIGHT).append('\n');
		for (int y = 0; y < HEIGHT; y++) {
			for (int x = 0; x < WIDTH; x++)
				frame.append('0');
			frame.append('\n');
		}
		return frame.toString();
	}
}
