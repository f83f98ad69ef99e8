package danger.ui;

import danger.internal.BitmapIDs;
import danger.system.Bitmaps;

/**
   A progress bar with two modes: a throbber, used while the value is
   negative, and a value meter showing the progress between the minimum
   and maximum values.
   @see danger.ui.ProgressWindow
*/
public class ProgressBar extends Control
{
    static final int TAIL_LENGTH = 7;
    static final int PULSE_WIDTH = 7;
    static final int TIME_DELAY = 1;
    static final int THROBBER_MARGIN = 7;
    static final int HEIGHT = 11;

    private static Bitmap sLeftCap   = Bitmaps.get (BitmapIDs.ID_PROGRESS_BAR_LEFT_CAP);
    private static Bitmap sRightCap  = Bitmaps.get (BitmapIDs.ID_PROGRESS_BAR_RIGHT_CAP);
    private static Bitmap sMiddle    = Bitmaps.get (BitmapIDs.ID_PROGRESS_BAR_MIDDLE);

    int mMinValue, mMaxValue;
    int mThrobberState;
    int mThrobberNumLeds;

    public void throbberRecalcMetrics()
    {
        // Number of LED positions; width 100 gives (100 - 14) / 7 = 12.
        mThrobberNumLeds = (getWidth() - (THROBBER_MARGIN * 2)) / PULSE_WIDTH;
    }

    public void setSize (int w, int h)
    {
        // Height is always HEIGHT; the LED count follows the new width.
        super.setSize (w, HEIGHT);
        throbberRecalcMetrics();
    }

    public void setWidth (int w)
    {
        super.setWidth (w);
        throbberRecalcMetrics();
    }

    /**
     *
     * Recalculate the given progress bar based on its current state. If it's in throbber mode, throbber information will be updated, so that the led sequence moves further to the right/left.
     *
     * If the progressbar isn't running in throbber mode, it'll update its value until the maximum value is reached.
     */
    public void advanceState ()
    {
        // A negative value selects throbber mode. At the end of a cycle the state returns to 9
        // rather than 0, skipping the start-up tail; with N 12 it runs up to 32. The reset returns
        // without repainting.
        if (mValue < 0)
        {
            // throbber-mode
            if (mThrobberState == ((2 * mThrobberNumLeds) + TAIL_LENGTH + TIME_DELAY))
            {
                mThrobberState = TAIL_LENGTH + TIME_DELAY + 1;
                return;
            }
            else
                mThrobberState += 1;
        }
        else if (mValue < mMaxValue)
            mValue += 1;
        else
            return;

        invalidate();
    }


    /**
     * Resets the throbber to its initial state.
     */
    public void reset ()
    {
        mThrobberState = 0;
    }

    public void setValue (int v)
    {
        super.setValue (v);
        reset();
    }

    public void setMinValue (int v)
    {
        mMinValue = v;
    }

    public void setMaxValue (int v)
    {
        mMaxValue = v;
    }

    public int getMinValue ()
    {
        return mMinValue;
    }

    public int getMaxValue ()
    {
        return mMaxValue;
    }

    public void paint (Pen pen)
    {
        if (mValue < 0)
            drawThrobber (pen);
        else
            drawProgressbar (pen);
    }

    private final void drawFrame (Pen pen)
    {
        Rect r = getBounds();

        pen.push();
        pen.setColor (mStyle.getBackgroundColor (false));
        pen.setSize (2, 2);
        r.inset (1);
        pen.fillRoundRect (r, 4, 4);
        r.left--;
        r.top--;
        if (! isEnabled())
            pen.setSize (1, 1);
        pen.setColor (mStyle.getFrameColor (isEnabled(), isFocused()));
        pen.drawRoundRect (r, 4, 4);
        pen.pop();
    }

    private final void drawProgressbar (Pen pen)
    {
        // Draw the progress bar value-meter mode.
        drawFrame (pen);

        // A range below 1 would divide by zero, so only the frame is drawn.
        if ((mMaxValue - mMinValue) < 1)
            return;


        int lcapWidth = sLeftCap.getWidth();
        int rcapWidth = sRightCap.getWidth();

        int totalWidth = getWidth() - 5 - lcapWidth - rcapWidth;
        // Fill is proportional to the value; with a total width of 89, value 50 in 0..100 gives
        // 44.
        int fillWidth  = (mValue - mMinValue) * totalWidth / (mMaxValue - mMinValue);

        pen.drawBitmap (3, 3, sLeftCap);
        pen.drawBitmap (2 + lcapWidth + fillWidth, 3, sRightCap);

        for (int i = 0;  i < fillWidth;  i++)
            pen.drawBitmap (2 + lcapWidth + i, 3, sMiddle);
    }

    private final void drawThrobber (Pen pen)
    {
        int a, firstLED;
        int i;
        int x0;
        int dy;
        int w, h;

        int state = mThrobberState;
        w = getWidth();
        h = getHeight();

        if (mThrobberState % TIME_DELAY != 0)
            return;

        drawFrame (pen);

        // The state grows by one per tail element, so each bitmap sits one LED step further along;
        // element 7 gets no bitmap.
        for (i = TAIL_LENGTH;  i >= 0;  i--)
        {
            if (TAIL_LENGTH <= state)
            {
                // a runs 0..N-1. On the second pass (N <= s < 2N) it is mirrored to N - a so the
                // pulse runs back; with N 12 and s 15, a is 3 and becomes 9. N must be at least 1,
                // which needs a width of at least 21.
                a = (state - TAIL_LENGTH) % mThrobberNumLeds;
                // on the way back the pulse runs in the other direction
                if (mThrobberNumLeds <= (state - TAIL_LENGTH) &&
                    (state - TAIL_LENGTH) < (2 * mThrobberNumLeds))
                {
                    a = mThrobberNumLeds - a;
                }
                firstLED = TAIL_LENGTH + PULSE_WIDTH * a;

                dy = (h / 2);
                // Centres the LED row within the margins.
                x0 = firstLED + (w - (2 * THROBBER_MARGIN) - mThrobberNumLeds * PULSE_WIDTH) / 2;
		
                Bitmap b = null;

                switch (i)
                {
                case 0:
                    b = Bitmaps.get (BitmapIDs.ID_PROGRESS_BAR_WAITING1);
                    break;
                case 1:
                    b = Bitmaps.get (BitmapIDs.ID_PROGRESS_BAR_WAITING2);
                    break;
                case 2:
                    b = Bitmaps.get (BitmapIDs.ID_PROGRESS_BAR_WAITING2);
                    break;
                case 3:
                    b = Bitmaps.get (BitmapIDs.ID_PROGRESS_BAR_WAITING3);
                    break;
                case 4:
                    b = Bitmaps.get (BitmapIDs.ID_PROGRESS_BAR_WAITING3);
                    break;
                case 5:
                    b = Bitmaps.get (BitmapIDs.ID_PROGRESS_BAR_WAITING4);
                    break;
                case 6:
                    b = Bitmaps.get (BitmapIDs.ID_PROGRESS_BAR_WAITING4);
                    break;
                default:
                    break;
                }

                if (b != null)
                {
                    pen.drawBitmap (x0 - (b.getWidth() / 2), 
                                    dy - (b.getHeight() / 2), 
                                    b);
                }
            }

            state++;
        }
    }

    private final void initDefaults()
    {
        mMinValue = 0;
        mMaxValue = 100;
    }

    /**
     * Creates a meter that has initial value 0, min value of 0, and max value of 100.
     */
    public ProgressBar ()
    {
	this (0, 0, 100);
    }

    /**
     * Creates a progress bar with the specified range of values and the specified initial value.
     *
     * @param iMinValue Minimum value for the progress bar.
     * @param iValue The progress bar's initial value.
     * @param iMaxValue Maximum value for the progress bar.
     */
    public ProgressBar (int iMinValue, int iValue, int iMaxValue)
    {
	// These defaults are overwritten by the parameters just below.
	initDefaults();

        setAcceptFocus (false);
        mMinValue = iMinValue;
        mValue = iValue;
        mMaxValue = iMaxValue;

        setSize (20, HEIGHT);
    }
}
