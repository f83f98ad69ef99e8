package danger.ui;

/**
 * ImageView is a simple View with a Bitmap as content.
 */
public class ImageView extends View
{
	private static final int FRAME_THICKNESS = 2;
	
	private Bitmap mImage;
	private int mMargin;
	private boolean mHasFrame;
	
	/**
	 * Set the ImageView's image.
	 */
	public void setImage(Bitmap image)
	{
		mImage = image;
		resize();
	}
	
	/**
	 * Get the image.
	 */
	public Bitmap getImage()
	{
		return mImage;
	}
	
	/**
	 * Paints the image's frame and image.
	 */
	public void paint(Pen pen)
	{
		// The superclass paint runs only when there is a frame or a margin to fill.
		if (mHasFrame || (mMargin > 0))
		{
			super.paint(pen);
		}
		
		if (mHasFrame)
		{
			Rect bounds = getBounds();
			Style.drawRoundedBox(pen, mStyle, bounds.left, bounds.top,
				bounds.right, bounds.bottom, isEnabled(), isFocused(),
				5, true);
		}
		
		if (mImage != null) {
			int frameWidth = mHasFrame ? FRAME_THICKNESS : 0;
			// The image is drawn inset by the margin plus the frame, matching the size set in
			// resize.
			pen.drawBitmap(mMargin + frameWidth, mMargin + frameWidth, mImage);
		}
	}
	
	private final void resize()
	{
		// With no image the size is left as it is, so changing the margin or frame has no effect
		// until an image is set.
		if (mImage == null) {
			return;
		}

		int frameWidth = mHasFrame ? FRAME_THICKNESS : 0;
		// Example: a 40x30 image with margin 3 and a frame gives 50x40.
		setSize(mImage.getWidth() + (2 * mMargin) + (2 * frameWidth),
			mImage.getHeight() + (2 * mMargin) + (2 * frameWidth));
	}
	
	/**
	 * Sets the Image View's margin -- a transparent border around the image.
	 */
	public void setMargin(int margin)
	{
		mMargin = margin;
		resize();
	}
	
	/**
	 * Change whether or not the view draws a frame around the image.
	 */
	public void setHasFrame(boolean hasFrame)
	{
		mHasFrame = hasFrame;
		resize();
	}
	
	/**
	 * Create an ImageView with no image.
	 */
	public ImageView()
	{
		this(null);
	}
	
	/**
	 * Create an ImageView with the specified image.
	 */
	public ImageView(Bitmap image)
	{
		super(0, 0, 0, 0);
		setImage(image);
		setAcceptFocus(false);
	}
}
