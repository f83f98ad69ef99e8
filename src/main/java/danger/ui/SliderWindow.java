/*
 * Shows a pop-up window that displays and steps a bounded integer value held in a SliderData
 * object. That object is either built by the window or taken from an existing Slider, in which
 * case both use the same object. Construction sets up the data, then setOwnSize works out the
 * width from the label and the slider portion, and adds a wrapped description box underneath when
 * there is one. showAt centres the window vertically on a point, keeps it on screen and shows it,
 * and show records the current value. Widget and key events step the value through increment,
 * which clamps it and tells the linked Slider with sendEvent.
 */
package danger.ui;

import danger.app.Event;
import danger.internal.BitmapIDs;
import danger.system.Bitmaps;

public class SliderWindow extends Window implements ISliderData {

    //===============
    //  CONSTANTS
    //===============
    private static final int WINDOW_BASE_HEIGHT = 29;

    private static final int LEFT_MARGIN = 6;
    private static final int RIGHT_MARGIN = LEFT_MARGIN;
    private static final int TOP_MARGIN = 8;
    private static final int BOTTOM_MARGIN = 8;

    /**
     * Used as a divisor rather than a step: a page is the range divided by 5, so a range of 0..100
     * moves 20 per page.
     */
    private static final int PAGE_SIZE = 5;
    private static final int ARROW_WIDTH = 7;
    private static final int ARROW_HEIGHT = 4;

    //====================
    //  MEMBER VARIABLES
    //====================
    private int mLabelWidth;
    /**
     * When the window is built from a Slider, this is the slider's own data object, so every
     * setter here also changes that slider.
     */
    private SliderData mSliderData;
    private Slider  mSlider;
    private Bitmap mArrowUp;
    private Bitmap mArrowDown;
    private Bitmap mThumb;
    /**
     * Recorded in show and read back by restoreValue.
     */
    private int mSavedValue;

    //==========================
    //  PUBLIC/PROTECTED METHODS
    //==========================

    protected void setOwnSize() {
        int w, h;

        /* set our width */
        if (mSlider != null) {
            // For type 1 the label width comes from the slider's width. For example, a slider 150
            // wide with a portion of 100 gives a label width of 148 and a window width of 148 +
            // 100 + 6 = 254.
            if (getSliderType() == 1) {
                mLabelWidth = mSlider.getWidth() - 2;
                w = mLabelWidth + getSliderPortionWidth() + RIGHT_MARGIN;
            } else {
                // With no text or icon, the label area shrinks to just the left margin.
                if (Slider.calcTextIconWidth(mSliderData, mStyle) == 0) {
                    mLabelWidth = LEFT_MARGIN;
                } else {
                    mLabelWidth = mSlider.getWidth() - getSliderPortionWidth();
                }
                w = mLabelWidth + getSliderPortionWidth() + RIGHT_MARGIN;
            }
        } else {
            // With no linked slider, the label width is the margin plus the measured text and
            // icon. Text 40 wide and a portion of 100 give 46 + 100 + 6 = 152.
            mLabelWidth = LEFT_MARGIN + Slider.calcTextIconWidth(mSliderData, mStyle);
            w = mLabelWidth + getSliderPortionWidth() + RIGHT_MARGIN;
        }

        /* set our height */
        h = WINDOW_BASE_HEIGHT;
        String description = getDescription();
        if (description != null) {
            // Clears any previous description box, so repeated calls from setDescription replace
            // it instead of stacking a new one.
            removeAllChildren();

            StaticTextBox s = new StaticTextBox();
            s.setLeft(5);
            s.setWidth(w - 10);
            s.setTop(WINDOW_BASE_HEIGHT);
            s.setText(description);
            s.setHasBorder(false);
            s.setAutoResize(true);
            addChild(s);
            s.show();
            // The box resizes itself to fit the wrapped text, so its height plus 5 pixels of
            // padding extends the window below the base height.
            h += s.getHeight();
            h += 5;
        }

        setSize(w, h);
    }

    /**
     * Called by every constructor before setOwnSize. The thumb bitmap is fetched once here and
     * reused on each paint.
     */
    private final void init() {

        /* hide automatically when idle */
        autoHideIfIdle(true);

        /* get our thumb bitmap */
        mThumb = Bitmaps.get(BitmapIDs.ID_SLIDER_THUMB);
    }

    public void show() {

        /* remember value at the time the menu is brought up */
        mSavedValue = getValue();
        // The value is recorded before the window appears, so restoreValue can return to it.
        super.show();
    }

    /**
     * Shows the slider menu at the specified point.
     */
    public void showAt(Point pt) {
        int height = getHeight();
        int width = getWidth();
        int left = pt.h;
        // Centres the window vertically on the point: a height of 29 at pt.v 100 gives a top of
        // 86.
        int top = pt.v - height / 2;

        /* 
         * shift left if we have no label to display
         */
        if (Slider.calcTextIconWidth(mSliderData, mStyle) < LEFT_MARGIN)
            left -= LEFT_MARGIN;

        // Sets the unclamped position first; the second setPosition below applies the
        // screen-clamped values.
        setPosition(left, top);

        /* constrain to screen bounds */
        int screenWidth = Screen.getWidth();

        if (left < 0) {
            left = 0;
        } else if (left + width > screenWidth)
            left = screenWidth - width;

        int screenHeight = Screen.getHeight();

        if (top < 0) {
            top = 0;
        } else if (top + height > screenHeight) {
            top = screenHeight - height;
        }
        setPosition(left, top);

        show();
    }

    /**
     * increments the slider value.
     * @param amt The amount to change the slider. To decrease the slider,
     * this should be a negative number.
     * @return true if the current slider value changed
     */
    private final boolean increment(int amt) {
        // A zero step, for example a page step when the range is smaller than PAGE_SIZE, changes
        // nothing and returns false.
        if (amt == 0)
            return false;

        int sVal = getValue();
        int val = sVal + amt;

        // clamp to the slider range.

        if (val > sVal) {
            // above the maximum?
            int max = getMaxValue();
            if (val > max) {
                if (sVal == max) {
                    return false;
                }
                val = max;
            }
        } else {
            // below the minimum?
            int min = getMinValue();
            if (val < min) {
                if (sVal == min) {
                    return false;
                }
                val = min;
            }
        }
        // setValue clamps and updates the slider, but only the explicit sendEvent below notifies
        // the slider's listeners.
        setValue(val);

        if (mSlider != null) {
            mSlider.setValue(val);
            mSlider.sendEvent();
        }
        invalidate();
        return true;
    }

    /**
     * decrements the slider value.
     * @param amt The amount to change the slider. 
     * @return true if the current slider value changed
     */
    private final boolean decrement(int amt) {
        return increment(-amt);
    }

    public boolean eventWidgetDown(int code, Event e) {
        switch (code) {
            // Integer division can round the page step down to 0; with a range of 0..4 this press
            // does nothing.
            case -12:
                // move down by a page (a fifth of the range)
                decrement((getMaxValue() - getMinValue()) / PAGE_SIZE);
                return true;
            case -10:
            case -8:
            case -5:
            case -1:
                // With modifier 2 active, the step equals the maximum value. With min 0 and max 10
                // this drives any value to 0; otherwise the step is the event's wheel count.
                if (e.modifierIsActive(2))
                    decrement(getMaxValue());
                else
                    decrement(e.getWheelCount());
                return true;
            case -9:
                // Hides the window but returns false, so the event is reported as not consumed.
                hide();
                return false;
            case -7:
            case -6:
                if (e.modifierIsActive(2))
                    increment(getMaxValue());
                else
                    increment(e.getWheelCount());
                return true;
            default:
            	return super.eventWidgetDown(code, e);
        }
    }

    public boolean eventWidgetUp(int code, Event e) {
        switch (code) {
            case -11:
                // move up by a page (a fifth of the range)
                increment((getMaxValue() - getMinValue()) / PAGE_SIZE);
                return true;
            case -10:
            case -1:
                if (e.modifierIsActive(2))
                    increment(getMaxValue());
                else
                    increment(e.getWheelCount());
                return true;
            case -3:
                hide();
                return true;
            case -2:
                hide();
                return true;
            default:
            	return super.eventWidgetUp(code, e);
        }
    }

    /**
     * Return hides the window; every other key is reported as unhandled and is not passed to the
     * superclass.
     */
    public boolean eventKeyUp(char code, Event e) {
        if ('\r' == code) {
            hide();
		    return true;
        } else
            return false;
    }

    public void paint(Pen pen) {
        Rect r = getBounds();

        /* draw our border */
        drawFrame(pen);

        /* inset the user area to take care of the border */
        r.right--;
        r.bottom--;
        r.left++;
        r.bottom -= 0;
        r.top++;
        r.right--;
        // Limits the content area to the base band, so the description box below is not painted
        // over.
        r.bottom = r.top + WINDOW_BASE_HEIGHT - 3;

        /* draw the label and icon */
        int right = r.right;
        r.right = r.left + mLabelWidth;
        Slider.drawTitleAndIcon(pen, mStyle, mSliderData, r, true, false);

        /* draw the slider */
        r.right = right;
        // The track starts one pixel inside the label's right edge and ends RIGHT_MARGIN minus one
        // pixel before the right edge, then is narrowed by 7 pixels at the top and bottom.
        r.left = r.left + mLabelWidth - 1;
        r.right = right - RIGHT_MARGIN + 1;
        r.top += 7;
        r.bottom -= 7;

        /* draw the arrows */
        pen.setSize(1, 1);
        // The first arrow sits just below the left end of the track, and the second just above its
        // right end.
        Style.drawArrow(pen, mStyle, r.left, r.bottom + 1, ARROW_WIDTH, ARROW_HEIGHT, false, 1);
        Style.drawArrow(pen, mStyle, r.right - ARROW_WIDTH, r.top - ARROW_HEIGHT - 1, ARROW_WIDTH, ARROW_HEIGHT, false, 0);
        Slider.drawSlider(pen, mStyle, mSliderData, r, true, true, false);

        /* draw the thumb */
        pen.drawBitmap(r.right - 2, r.top - 2, mThumb);
        // Children are painted last, so the description box appears over the frame fill.
        paintChildren(pen);
    }

    /**
     * Draws two 2-pixel rounded outlines, one inset and one offset toward the top-left, with the
     * background fill between them.
     */
    protected void drawFrame(Pen pen) {
        Rect r = getBounds();
        pen.setSize(2, 2);
        r.inset(1, 1);
        pen.setColor(mStyle.getColor(47));
        pen.drawRoundRect(r, 3, 3);
        r.translate(-1, -1);
        r.left++;
        r.top++;
        r.inset(1, 1);
        pen.setColor(mStyle.getBackgroundColor(false));
        pen.fillRect(r);
        r.inset(-2, -2);
        r.right--;
        r.bottom--;
        pen.setColor(mStyle.getColor(48));
        pen.drawRoundRect(r, 3, 3);
    }

    //==================
    //  SLIDER ACCESSORS
    //==================

    public void setTitle(String title) {
        mSliderData.setTitle(title);
    }

    /**
     * Out-of-range input is clamped: with min 0 and max 10, 15 becomes 10. Unlike increment, this
     * method does not call sendEvent.
     */
    public void setValue(int val) {

        /* constrain to range */
        int min = getMinValue();
        int max = getMaxValue();
        if (val < min)
            val = min;
        else if (val > max)
            val = max;

        /* update our slider value */
        if (mSlider != null)
            mSlider.setValue(val);

        mSliderData.setValue(val);
        invalidate();
    }

    public void setMinValue(int val) {
        mSliderData.setMinValue(val);
    }

    public void setMaxValue(int val) {
        mSliderData.setMaxValue(val);
    }

    public void setSliderPortionWidth(int val) {
        mSliderData.setSliderPortionWidth(val);
    }

    public void setSliderType(int val) {
        mSliderData.setSliderType(val);
    }

    public void setBitmaps(Bitmap[] val) {
        mSliderData.setBitmaps(val);
    }

    public void setDescription(String description) {
        mSliderData.setDescription(description);
        // The height depends on the description, so the window is resized each time the
        // description is set.
        setOwnSize();
    }

    public String getTitle() {
        return mSliderData.getTitle();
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

    public Bitmap[] getBitmaps() {
        return mSliderData.getBitmaps();
    }

    public Bitmap getCurrentBitmap() {
        return mSliderData.getCurrentBitmap();
    }

    /* restore the saved slider value */
    private final void restoreValue() {
        // Only acts when the value has changed, so no event is sent for a value that is already
        // restored.
        if (getValue() != mSavedValue) {
            setValue(mSavedValue);
            if (mSlider != null)
                mSlider.sendEvent();
        }
    }
    
    public String getDescription() {
        return mSliderData.getDescription();
    }

    //======================
    //  PUBLIC CONSTRUCTORS
    //======================

    /**
     * constructs a SliderWindow with the default minimum/maximum and current
     * slider values.
     */
    public SliderWindow(String title) {
        // All three values are 0, so the range is empty until setMinValue and setMaxValue are
        // called.
        this(title, 0, 0, 0);
    }

    /**
     * constructs a SliderWindow with the specified minimum/maximum values and
     * current slider value.
     */
    public SliderWindow(String title, int min, int max, int value) {
        // The arguments are passed in the order min, value, max, which differs from this
        // constructor's min, max, value order.
        mSliderData = new SliderData(3, title, min, value, max, null);
        // The portion width must be set before setOwnSize, because the window width adds it in.
        setSliderPortionWidth(100);
        init();
        setOwnSize();
    }

    /**
     * constructs a SliderWindow sharing the data of the given slider.
     */
    public SliderWindow(Slider slider) {
        mSlider = slider;
        // The data object is shared, not copied, so changes made through this window are visible
        // to the slider.
        mSliderData = slider.mSliderData;
        init();
        setOwnSize();
    }
}
