package danger.ui;

import danger.app.Event;

/**
 * A control holding an integer value within a range. Type 1 draws only the
 * title and icon; other types also draw a slider bar. The value is edited
 * in a popup window.
 */
public class Slider extends Control implements ISliderData 
{
    // Pen drawing variables

    /** size of slider corner */
    static final int CORNER_SIZE = 4;
    /** Horizontal padding beside the title and icon */
    static final int CAP_WIDTH = 6;
    /** Space between Title and Bitmap Title*/
    static final int PAD_BITMAP_STRING = 3;
    /** Slider Bitmap padding */
    static final int PAD_BITMAP_HEIGHT = 7;
    /** Slider Pretty Font Padding */
    static final int PAD_FONT_HEIGHT = 7;

    /**
     * Created lazily on the first popup and then reused; setSliderWindow can supply one before
     * that.
     */
    SliderWindow mSliderWindow;
    SliderData mSliderData;
    /** Used to determine whether to show the frame of box slider or not */
    boolean mHasFrame;


    /** Used to set SliderWindow when the slider renders itself.
     */
    public void setSliderWindow(SliderWindow win)
    {
        mSliderWindow = win;
    }

    /**
     * Width of the title and icon area. With neither title nor bitmaps this is just the title
     * spacing, which is zero by default.
     */
    static int calcTextIconWidth(SliderData data, Style style)
    {
        String title = data.getTitle();
        Bitmap[] bitmap = data.getBitmaps();
        Font font = style.getLabelFont(true);
        int maxBitmapWidth = data.getMaxBitmapWidth();

        int text_width = 0;

        // The widest bitmap is used so the width does not change as the value selects a different
        // bitmap.
        if(bitmap != null && title != null){
            text_width = (maxBitmapWidth + font.getWidth(title) + 2 * CAP_WIDTH 
                          + PAD_BITMAP_STRING);
        }else if(bitmap == null && title != null){
            text_width = 2 * CAP_WIDTH + font.getWidth(title);
        }else if(bitmap != null && title == null) {
            text_width = 2 * CAP_WIDTH + maxBitmapWidth;
        }
        return (text_width + data.getTitleSpacing());
    }
    
    /**
     * Height follows the taller of the label font and the tallest bitmap, each with its own
     * padding; with a title alone it is the font ascent plus padding.
     */
    static int calcTextIconHeight(SliderData data, Style style)
    {
        int font_height = 0;
        int max_height = data.getMaxBitmapHeight();
        Bitmap[] bitmaps = data.getBitmaps();
        String title = data.getTitle();
        Font font = style.getLabelFont(true);

        font_height = (font.getAscent() + PAD_FONT_HEIGHT);
        
        if (bitmaps != null && title != null)
            font_height = Math.max(max_height + PAD_BITMAP_HEIGHT,
                                   font.getAscent() + PAD_FONT_HEIGHT);
        else if(bitmaps != null && title == null)
            font_height = max_height + PAD_BITMAP_HEIGHT;
    
        return font_height;
    }

    /**
     * Only type 2 adds the slider bar width; every other type is sized for the title and icon area
     * alone.
     */
    private final void setOwnSize() {
        int width = Slider.calcTextIconWidth(mSliderData, mStyle);
        int height = Slider.calcTextIconHeight(mSliderData, mStyle);
        // The type check in paint differs from this one, so a type other than 1 or 2 draws a bar
        // but is not sized to fit it.
        if (getSliderType() == 2) {
            width += getSliderPortionWidth();
        }

        setSize(width, height);
    }

    public void paint(Pen p) {
        if (getSliderType() == 1) {
            drawCompressedSlider(p);
        } else {
            drawUncompressedSlider(p);
        }

    }

    private final void drawCompressedSlider(Pen p) {
        Rect r = getBounds();
        
        // The 5 is the corner radius passed to the shared rounded-box drawing.
        Style.drawRoundedBox(p, mStyle, r.left, r.top, r.right, r.bottom, 
                      isEnabled(), isFocused(),
                      5, mHasFrame);
        r.inset(1);
        // Title spacing moves the drawing area right, and drawTitleAndIcon also adds it to the
        // text x, so the text is shifted by the spacing twice.
        r.left += mSliderData.getTitleSpacing();
        Slider.drawTitleAndIcon(p, mStyle, mSliderData, r, isEnabled(), isFocused());
    }
    
    static void drawTitleAndIcon(Pen p, Style style, SliderData sliderData, Rect r, 
                                 boolean enabled, boolean focused){
        p.push();
            
        int y,w;
        String title = sliderData.getTitle();
        Font font = style.getLabelFont(enabled);

        w = r.getWidth();
        // Vertical midline of the area, one pixel up, used to centre both text and bitmap.
        y = r.top + (r.getHeight()/2) - 1;
            
        p.setColor(style.getLabelColor(enabled, focused));
        p.setFont(font);

        Bitmap bitmap = sliderData.getCurrentBitmap();

        if (bitmap != null && title != null){
            int bitmap_by, string_y;

            bitmap_by = y - (bitmap.getHeight()/2) + 1;
            string_y =  y + (font.getAscent()/2);

            // The bitmap sits against the right edge with room for the widest bitmap, so bitmaps
            // of different widths line up on the left.
            int bitmap_bx = w - sliderData.getMaxBitmapWidth() - CAP_WIDTH;
                
            // Bitmaps are drawn inverted only while focused and only when the bitmap supports it.
            boolean draw_bwb = (focused && bitmap.canDrawInverted());
                
            p.drawBitmap(bitmap_bx, bitmap_by, bitmap, draw_bwb);
            p.drawText(CAP_WIDTH + sliderData.getTitleSpacing(), 
                       string_y, title);
        }else if(bitmap == null && title != null){
            int string_x = CAP_WIDTH;
            // Type 1 centres a title shown without a bitmap; other types keep it at the left
            // padding.
            if(sliderData.getSliderType() == 1){
                string_x = (w - font.getWidth(title))/2;
            }
            p.drawText(string_x + sliderData.getTitleSpacing(), 
                       y + (font.getAscent()/2), title);
        }else if(bitmap != null && title == null) {
            int bitmap_bx = (w/2) - (bitmap.getWidth()/2);
            int bitmap_by = y - (bitmap.getHeight()/2);
            boolean draw_bwb = (focused && bitmap.canDrawInverted());
            p.drawBitmap(bitmap_bx, bitmap_by, bitmap, draw_bwb);
        }
        p.pop();
    }

    static void drawSlider(Pen p, Style style, SliderData sliderData,
                           Rect r, boolean isCompressedSlider, boolean enabled, boolean focused)
    {
        p.setColor(style.getBackgroundColor(enabled, focused));
        p.fillRoundRect(r, 3, 3);

        // The right and bottom edges shrink by one before the frame is drawn so the two-pixel pen
        // stays inside the fill.
        r.bottom--;
        r.right--;

        p.setSize(2, 2);
        p.setColor(style.getSecondaryFrameColor(enabled, focused));
        p.drawRoundRect(r, 3, 3);

        if (isCompressedSlider) {
            p.drawLine(r.left, r.bottom - (r.getHeight()/2) - 1, r.left, r.bottom - 1);
            p.drawLine(r.right - 1, r.top, r.right - 1, r.top + (r.getHeight()/2));
        }

        // Now the filled slider part.

        r.left += 3;
        r.top += 3;
        r.right -= 3;
        r.bottom -= 2;
        int val = sliderData.getValue();
        int min = sliderData.getMinValue();
        int max = sliderData.getMaxValue();

        int right = r.right;
        // The filled part is the value's share of the inner width. For example, width 90 with
        // range 0 to 100 and value 50 fills 45 pixels. If min equals max nothing is filled.
        int filled = (max == min) ? r.left : r.left + (r.getWidth() * (val - min)) / (max - min);
        r.right = filled;
            
        p.setColor(style.getForegroundColor(enabled, focused));
        p.fillRect(r);

        r.right = right;
        
        p.setColor(style.getFrameColor(enabled, false));
        p.setSize(1, 1);
        
        int range = (max - min);

        // Only draw the tickmarks if they are more than 5 pixels apart
        
        if (range > 0) {
            // Ticks are drawn only when spacing across range + 1 gaps exceeds 5 pixels, so wide
            // ranges get no tick marks at all.
            int incr = r.getWidth() / (range + 1);
            if (incr > 5) {
                for (int i = 1; i <= range; ++i) {
                    // Ticks fall at i/range of the width; the last tick, at i == range, is on the
                    // right edge.
                    int displacement = (r.getWidth() * i) / range;
                    p.drawLine(r.left + displacement, r.top, 
                               r.left + displacement, r.bottom - 1);
                }
            }
        }
        // The caller's rectangle is modified and left with its right edge at the end of the filled
        // part.
        r.right = filled;

        
    }
    
    private final void drawUncompressedSlider(Pen p) {
        Rect r = getBounds();

        // The title and icon are drawn first across the full bounds, and the bar is then painted
        // over the rightmost slider-portion width.
        drawCompressedSlider(p);
        // With no title and no icon the bar spans the whole control.
        if (Slider.calcTextIconWidth(mSliderData, mStyle) != 0) {
            r.left += getWidth() - getSliderPortionWidth();
        }

        r.top += 2;
        r.bottom -= 2;
        r.right -= 2;
        Slider.drawSlider(p, mStyle, mSliderData, r, false, isEnabled(), isFocused());
    }

    public void enterPopup()
    {
        if (mSliderWindow == null) {
            // The popup window is created only once; later calls just re-measure the existing one
            // before showing it.
            mSliderWindow = new SliderWindow(this);
        } else {
            mSliderWindow.setOwnSize();
        }
        
        // Show the popup at the left edge, vertically centered
        Point p = new Point();
        p.h = 0;
        // The anchor is the left edge at half height, converted to global coordinates for the
        // popup.
        p.v = getHeight()/2;
        localToGlobal(p);
        mSliderWindow.showAt(p);
    }
    
    public void exitPopup() {
        if (mSliderWindow != null) {
            mSliderWindow.hide();
        }
    }

    public boolean eventWidgetUp(int id, Event evt) {
        switch(id) {
          // Widget -2 opens the popup; all other widgets fall back to the default handling.
          case -2:
              enterPopup();
            return true;
            default:
                return super.eventWidgetUp(id, evt);
        }
    }
 
    public boolean eventKeyUp(char ch, Event e) {
        // Return opens the popup; any other key only triggers a repaint and reports the key as not
        // handled.
        if (Shortcut.RETURN_KEY == ch) {
            enterPopup();
            return true;
        }

        invalidate();

        return false;
    }

    public Event getEvent() {
        // The event payload is the base control's value field, which setValue keeps in step with
        // the slider data.
        mEventData = mValue;
        return super.getEvent();
    }

    protected void onSetTitle(String s)
    {
        mSliderData.setTitle(s);        
        setOwnSize();
    }
    
    /**
     * The value is clamped to [min, max] before being stored in both the control and the slider
     * data, so a later change of min or max does not re-clamp it.
     */
    public void setValue(int val) {
        int min = getMinValue();
        int max = getMaxValue();

        if (val < min) {
            val = min;
        }
        if (val > max) {
            val = max;
        }
        
        super.setValue(val);
        mSliderData.setValue(val);
        invalidate();
    }

    /**
     * Changing min or max does not resize or repaint the control.
     */
    public void setMinValue(int min) {
        mSliderData.setMinValue(min);
    }

    public void setMaxValue(int max) {
        mSliderData.setMaxValue(max);
    }

    public void setSliderPortionWidth(int spw) {
        mSliderData.setSliderPortionWidth(spw);
        setOwnSize();
        invalidate();
    }

    public void setSliderType(int type) {
        mSliderData.setSliderType(type);
    }

    protected void onStyleChanged(int event) {
        // Only style event 71 triggers re-measuring; other style changes keep the current size.
        if (event == 71) {
            setOwnSize();
        }
    }
    
    /**
     * Sets the bitmap icons associated with this Slider.
     */
    public void setBitmaps(Bitmap[] b)
    {
        mSliderData.setBitmaps(b);
        setOwnSize();
    }

    /**
     * Set the descriptive help for the Slider.
     */
    public void setDescription(String description)
    {
        mSliderData.setDescription(description);
    }

    public int getValue() {
        return mSliderData.getValue();
    }

    public int getMinValue() {
        return mSliderData.getMinValue();
    }

    public int getMaxValue() {
        return mSliderData.getMaxValue();
    }

    public int getSliderPortionWidth() {
        return mSliderData.getSliderPortionWidth();
    }

    public int getSliderType() {
        return mSliderData.getSliderType();
    }

    /**
     * Retrieve the bitmap icons associated with this Slider.
     */
    public Bitmap[] getBitmaps() {
	return mSliderData.getBitmaps();
    }
    
    public Bitmap getCurrentBitmap() {
        return mSliderData.getCurrentBitmap();
    }

    /**
     * Retrieve the descriptive help for the Slider.
     */
    public String getDescription() {
	return mSliderData.getDescription();
    }

    public void setTitleSpacing(int spacing){
        mSliderData.setTitleSpacing(spacing);
        setOwnSize();
        invalidate();
    }
        
    /**
     * Set whether the slider should have a frame or not.
     * The default is true.
     */
    public void setHasFrame(boolean b) {
        mHasFrame = b;
        invalidate();
    }

    /** Initialization for mHasFrame */
    private final void initHasFrame() {
        // Set before anything else in construction, so frames are drawn unless turned off.
        mHasFrame = true;
    }  

    /**
     *  Constructs a slider of type 2 with no title, a range of 0 to 100,
     *  and a value of 0.
     */
    public Slider() {
        this(null);
    }

    /**
     * Constructs a slider of type 2 with no title, total range and current value set.
     * 
     *  @param min   Minimum value of the slider.
     *  @param value Current value of the slider.
     *  @param max   Maximum value of the slider.
     */
    public Slider(int min, int value, int max)
    {
	this(null, 2, min, value, max);
    }

    /**
     * Constructs a slider of type 2 with no title, total range and current value set.
     * 
     *  @param orientation Not used.
     *  @param min   Minimum value of the slider.
     *  @param value Current value of the slider.
     *  @param max   Maximum value of the slider.
     */
    public Slider(int orientation, int min, int value, int max)
    {
	this(null, 2, min, value, max);
    }

    /**
     * Constructs a slider of type 2 with the title set.
     * 
     *  @param title  The title of the slider.
     */
    public Slider(String title)
    {
	this(title, 2);
    }

    /**
     * Constructs a slider with the title and type set.
     * 
     *  @param title  The title of the slider.
     *  @param orientation The slider type.
     */
    public Slider(String title, int orientation)
    {
	this(title, orientation, 0, 0, 100);
    }

    /**
     * Constructs a slider of type 2 with title, total range and current value set.
     * 
     *  @param title The title of the slider.
     *  @param min   Minimum value of the slider.
     *  @param value Current value of the slider.
     *  @param max   Maximum value of the slider.
     */
    public Slider(String title, int min, int value, int max)
    {
	this(title, 2, min, value, max);
    }

    /**
     *  Constructs a slider with title, type, total range and current value
     *  set. The default width of the slider area is 100.
     * 
     *  @param title  The title of the slider.
     *  @param orientation The slider type.
     *  @param min   Minimum value of the slider.
     *  @param value Current value of the slider.
     *  @param max   Maximum value of the slider.
     */
    public Slider(String title, int orientation, int min, int value, int max)
    {
        // The slider data must exist before the setters below, which all write through to it.
        initHasFrame();
        mSliderData = new SliderData();

        setSliderType(orientation);
        // Min and max are set before the value so that setValue clamps against the new range, not
        // the zero defaults.
        setMinValue(min);
        setMaxValue(max);
        setValue(value);
        setTitle(title);
        setOwnSize();
        // Setting the bar width re-measures and repaints, so the default width of 100 ends up in
        // the final size.
        setSliderPortionWidth(100);
    }

};
