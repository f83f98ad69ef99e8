package danger.ui;

/**
 * ImmutableBitmap is a Bitmap that cannot be modified and whose
 * pixels can be cached for potential speed increase.
 */
public class ImmutableBitmap extends Bitmap
{
	/**
	 * mNext links bitmaps into a chain; see getNext.
	 */
	int mID;
	ImmutableBitmap mNext;
	Bitmap mSrc;
	
	public Pen createPen(int width, int height)
	{
		// Every mutating operation is rejected, because the pixel array is shared with the source
		// bitmap.
		throw new UIException("Bitmap is immutable.");
	}
	
	public final void copyScaled(Bitmap src)
	{
		throw new UIException("Bitmap is immutable.");
	}
	
	public final boolean copyRotated(Bitmap src, int degrees)
	{
		throw new UIException("Bitmap is immutable.");
	}
	
	public void replaceColor(int color, int newColor)
	{
		throw new UIException("Bitmap is immutable.");
	}

	public void replacePaletteColor(int index, int newColor)
	{
		throw new UIException("Bitmap is immutable.");
	}
	
	public void setTransparentColor(int color)
	{
		throw new UIException("Bitmap is immutable.");
	}
	
	public byte[] getPixels()
	{
		throw new UIException("Bitmap is immutable.");
	}
	
	boolean isImmutable()
	{
		return true;
	}

	/**
	 * Returns the user-defined ID of this bitmap.
	 */
	public int getID()
	{
		return mID;
	}
	
	/**
	 * Returns the next bitmap in this bitmap "chain".
	 */
	public ImmutableBitmap getNext()
	{
		return mNext;
	}
	
	Object getCache()
	{
		// The cache is stored on the source bitmap, so all wrappers of one source share it.
		return mSrc.mCache;
	}
	
	void setCache(Object cache)
	{
		mSrc.mCache = cache;
	}
	
	public ImmutableBitmap(Bitmap bitmap)
	{
		this(bitmap, 0, null);
	}
	
	public ImmutableBitmap(Bitmap src, int id, ImmutableBitmap next)
	{
		mWidth = src.mWidth;
		mHeight = src.mHeight;
		mStride = src.mStride;
		mColorSpace = src.mColorSpace;
		mTransparentColor = src.mTransparentColor;
		// The pixel array is shared with the source, not copied; changes to the source show
		// through here.
		mPixels = src.mPixels;
		mPaletteOffset = src.mPaletteOffset;
		
		mID = id;
		mNext = next;
		mSrc = src;
	}
}
