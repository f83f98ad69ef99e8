/*
 * Holds the state behind a Slider: value, range, type, title, description, bitmaps and layout
 * widths. Slider keeps one instance and forwards its setters and getters to it. Slider sizes
 * itself from the cached bitmap maxima and draws the icon returned by getCurrentBitmap. The value,
 * minimum and maximum setters only raise negative numbers to 0, so keeping the value within range
 * is left to the caller, as Slider.setValue does.
 */
package danger.ui;

class SliderData implements ISliderData 
{
    int mValue;
    int mMinValue;
    int mMaxValue;
    String mTitle;
    int mType;
    int mSliderPortionWidth;
    int mTitleSpacing;
    String mDescription;
    Bitmap[] mBitmaps;
    /**
     * Largest width and height across mBitmaps, recomputed by setBitmaps and read by Slider to
     * size its title and icon area.
     */
    int mMaxBitmapWidth;
    int mMaxBitmapHeight;

    public void setTitle(String title) {
        mTitle = title;
    }
    
    /**
     * The value is not checked against mMinValue or mMaxValue here.
     */
    public void setValue(int val) {
        if (val < 0) val = 0;
        mValue = val;
        
    }

    public void setMinValue(int min) {
        if (min < 0) min = 0;
        mMinValue = min;

    }

    public void setMaxValue(int max) {
        if (max < 0) max = 0;
        mMaxValue = max;
    }

    public void setSliderPortionWidth(int spw) {
        mSliderPortionWidth = spw;
    }

    public void setSliderType(int type) {
        mType = type;
    }

    public void setBitmaps(Bitmap[] bm)
    {
	mBitmaps = bm;
        // Both maxima are reset before the scan so a smaller replacement array shrinks them; bm
        // must not be null because its length is read.
        mMaxBitmapHeight = 0;
        mMaxBitmapWidth = 0;
        for(int i = 0; i < mBitmaps.length; i++){
            Bitmap bitmap = mBitmaps[i];
            if(bitmap.getWidth() > mMaxBitmapWidth){
                mMaxBitmapWidth = bitmap.getWidth();
            }
            if(bitmap.getHeight() > mMaxBitmapHeight){
                mMaxBitmapHeight = bitmap.getHeight();
            }
        }
    }
    
    public void setDescription(String description)
    {
	mDescription = description;
    }
    
    public String getTitle() {
        return mTitle;
    }

    public int getValue() {
        return mValue;
    }

    public int getMinValue() {
        return mMinValue;
    }

    public int getMaxValue() {
        return mMaxValue;
    }

    public int getSliderPortionWidth() {
        return mSliderPortionWidth;
    }

    public int getSliderType() {
        return mType;
    }

    public Bitmap[] getBitmaps() {
	return mBitmaps;
    }

    /**
     * With fewer than two bitmaps, the value's share of the range picks the index; for one bitmap
     * and an in-range value that index is always 0.
     */
    protected Bitmap getCurrentBitmap(){
        Bitmap bitmap = null;
        if(mBitmaps != null){
            if(mBitmaps.length < 2){
                int index = ((mValue - mMinValue) * mBitmaps.length/ 
                             (mMaxValue - mMinValue + 1));
                bitmap = mBitmaps[index];
            }else{
                // The first and last bitmaps are kept for the exact minimum and maximum, so other
                // values map onto the slots between them. With five bitmaps, range 0 to 100 and
                // value 50, the index is 50*3/101 = 1, giving mBitmaps[2].
                int ArraySlots = (mBitmaps.length - 2); /* first and last */
                if(mValue == mMinValue){
                    bitmap = mBitmaps[0];
                }else if (mValue == mMaxValue){
                    bitmap = mBitmaps[mBitmaps.length - 1];
                }else{
                    int index = ((mValue - mMinValue) * ArraySlots/ 
                                 (mMaxValue - mMinValue + 1));
                    bitmap = mBitmaps[index + 1];
                }
            }
        }
        return bitmap;
    }

    /** Return the max bitmaps width */
    public int getMaxBitmapWidth(){
        return mMaxBitmapWidth;
    }

    /** Return the max bitmaps height */
    public int getMaxBitmapHeight(){
        return mMaxBitmapHeight;
    }

    public void setTitleSpacing(int spacing){
        mTitleSpacing = spacing;
    }

    public int getTitleSpacing(){
        return mTitleSpacing;
    }

    public String getDescription() {
	return mDescription;
    }

    SliderData() {
    }

    SliderData(int type, String title, int min, int value, int max,
	String description) {
        mType = type;
        mTitle = title;
        setMinValue(min);
        setMaxValue(max);
        setValue(value);
        setDescription(description);
    }
    
};
