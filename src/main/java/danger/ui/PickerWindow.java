/*
 * Shows an integer spinner in a pop-up window, with the current value in a highlighted band, the
 * next value drawn above it and the previous value below. Wheel and widget keys move mValue
 * through increment and decrement, which clamp or wrap it in enforceLimits. For non-wrapping
 * pickers near either end, they also call updateHeight to trim the window to the rows that still
 * exist. Typed digits collect in mKeyString and are committed by finalizeKeyInput; committing
 * through Enter or the commit widget key also sends mValue to the listener set with setEvent.
 */
package danger.ui;

import danger.app.Alarm;
import danger.app.Event;
import danger.app.Listener;
import danger.util.StringUtils;

public class PickerWindow extends Window
{
    /**
     * Vertical offset that updateHeight last applied to the window's top, kept so the next call
     * moves the window only by the difference.
     */
    int mCurrTopOffset;
    /**
     * Shift applied to the text and highlight rows; updateHeight sets it to minus the trimmed top
     * space so the rows slide up into the shortened window.
     */
    int mTextOffset;
    /**
     * Height of the untrimmed three-row window; row positions are still measured from its middle
     * after updateHeight shrinks the window.
     */
    int mFullHeight;
    int mValue;
    int mMin;
    int mMax;
    int mIncrement;
    boolean mWrap;

    Font mFont;
    Listener mListener;
    int mEventType;

    String mKeyString;
    Alarm mKeyInputAlarm;
    int mMaxCharLength;

    public void show ()
    {
        // Height must be settled before the window appears, since the constructor trims only
        // ranges of fewer than three values.
        updateHeight();
        super.show();
    }

    public void paint (Pen pen)
    {
        int lineHeight = mFont.getAscent() + mFont.getDescent();

        drawOpenMenuFrame (pen);
        drawArrows (pen);
        drawHighlight (pen);

        pen.setColor (mStyle.getLabelColor (true, true));
        pen.setFont (mFont);
        String currString = getCurrString();
        int textX = getWidth()/2 - mFont.getWidth (currString)/2;
        int textY = ((mFullHeight/2) + (mFont.getAscent()/2)) + mTextOffset;

        pen.drawText (textX, textY - 1, currString);

        pen.setColor (mStyle.getLabelColor (true, false));

        // While digits are being typed, only the typed string is drawn, without neighbouring
        // values.
        if (mKeyString.length() != 0)
            return;

        // Without wrapping, the row above stays blank at the maximum because nothing follows it;
        // the row below likewise stays blank at the minimum.
        if ( (mValue != mMax) || (mWrap) )
        {
            String nextString = getNextString();
            pen.drawText (getWidth()/2 - mFont.getWidth (nextString)/2, 
                          textY - lineHeight - 1, nextString);
        }

        if ( (mValue != mMin) || (mWrap) )
        {
            String prevString = getPrevString();
            pen.drawText (getWidth()/2 - mFont.getWidth (prevString)/2, 
                          ((mFullHeight/2) + (mFont.getAscent()/2)) 
                          + lineHeight + mTextOffset - 1, prevString);
        }
    }

    protected String getCurrString()
    {
        if (mKeyString.length() > 0)
            return mKeyString;
        else
            return String.valueOf (mValue);
    }

    protected String getNextString()
    {
        if (mValue == mMax)
            return String.valueOf (mMin);
        else
            return String.valueOf (mValue + mIncrement);
    }

    protected String getPrevString()
    {
        if (mValue == mMin)
            return String.valueOf (mMax);
        else
            return String.valueOf (mValue - mIncrement);
    }

    protected void drawHighlight (Pen pen)
    {
        int lineHeight = mFont.getAscent() + mFont.getDescent();

        pen.setColor (mStyle.getColor (30));

        Rect bounds = getBounds();

        bounds.left += 2;
        bounds.right -= 3;

        bounds.top = ((mFullHeight/2) - (lineHeight/2)) - 1;
        bounds.top += mTextOffset;
        bounds.bottom = bounds.top + lineHeight;

        pen.fillRect (bounds);
    }

    protected void drawArrows (Pen pen)
    {
        int arrowX = (getWidth() - 5)/2;

        // Arrows hide one step earlier than the rows: with min 0 and max 10 and no wrap, the top
        // arrow disappears at value 9, because the only remaining value is already shown above.
        if ( (mValue < (mMax - 1)) || (mWrap) )
            Style.drawArrow (pen, mStyle, arrowX, 2, 5, 3, false, 
                             0);

        if ( (mValue > (mMin + 1)) || (mWrap) )
        {
            int bottomArrowY = (getHeight() - 3) - 3;
            Style.drawArrow (pen, mStyle, arrowX, bottomArrowY, 5, 3, false, 
                             1);
        }
    }

    public void drawOpenMenuFrame (Pen pen)
    {
        pen.push();
        Rect bounds = getBounds();

        pen.setSize (2, 2);

        bounds.inset (1, 1);
        pen.setColor (mStyle.getColor(47));
        pen.drawRoundRect (bounds, 3, 3);

        bounds.translate (-1, -1);
        bounds.left++;
        bounds.top++;
        bounds.inset (1, 1);

        pen.setColor (mStyle.getBackgroundColor(false));
        pen.fillRect (bounds);

        bounds.inset (-2, -2);
        bounds.right--;
        bounds.bottom--;

        pen.setColor (mStyle.getColor(48));
        pen.drawRoundRect (bounds, 3, 3);

        pen.pop();
    }

    protected void updateHeight()
    {
        // Wrapping pickers always show all rows and arrows, so they keep their full size.
        if (mWrap)
            return;

        // Trace for min 0, max 10, value 10, line height 12: the bottom arrow adds 4 spacing, the
        // missing top arrow puts 4 into offset and the missing upper row adds 12, so offset is 16.
        // Two rows give a height of 2*12+5+4 = 33, and the window moves down 16 so the value band
        // stays in place.
        int numLines = 1, offset = 0, totalSpaceBetweenArrows = 0;

        mTextOffset = 0;

        if (mValue > (mMin + 1))
            totalSpaceBetweenArrows += 4;

        if (mValue < (mMax - 1))
            totalSpaceBetweenArrows += 4;
        else
            offset += 4;

        if (mValue != mMax)
            numLines += 1;
        else
            offset += mFont.getAscent() + mFont.getDescent();

        mTextOffset = -offset;

        if (mValue != mMin)
            numLines += 1;
        else
        {
            int bottomOffset = mFont.getAscent() + mFont.getDescent() + 4;
        }

        int dheight = 5;
        dheight += totalSpaceBetweenArrows;
        setHeight (numLines * (mFont.getAscent() + mFont.getDescent()) 
                   + dheight);

        // The move is relative to the last applied offset, so repeated calls do not accumulate.
        if (mMin < (mMax - 1))
            setPosition (getLeft(), getTop() + (offset - mCurrTopOffset));

        mCurrTopOffset = offset;
    }

    public boolean eventWidgetUp (int key, Event e)
    {
        switch (key)
        {
        case -11:
            increment (3);
            invalidate();
            return true;

        case -10:
        case -1:
            increment (e.getWheelCount() * mIncrement);
            invalidate();
            return true;

        // Commits pending digits and notifies the listener with mValue as data, then falls through
        // to hide the window like the two keys below.
        case -2:
            finalizeKeyInput();
            if (mListener != null)
                sendEventToWindow (new Event (mListener, mEventType, 0, 
                                              mValue, null));
            /* fall through */             
        case -4:
        case -3:
            autoHide();
            return true;
        default:
            return super.eventWidgetUp (key, e);
        }
    }

    public boolean eventWidgetDown (int key, Event e)
    {
        switch (key)
        {
        case -10:
        case -8:
        case -1:
            decrement (e.getWheelCount() * mIncrement);
            invalidate();
            return true;

        case -12:
            decrement (3);
            invalidate();
            return true;

        case -6:
            increment (mIncrement);
            invalidate();
            return true;

        // Hides without committing typed digits or notifying the listener, and returns false so
        // the key is reported as unhandled.
        case -9:
            if (mKeyInputAlarm != null)
                mKeyInputAlarm.deactivate();
            hide();
            return false;
        default:
            return super.eventWidgetDown (key, e);
        }
    }

    public boolean eventKeyUp (char key, Event event)
    {
        if (key < 1)
            return false;

        if ('\r' == key)
        {
            finalizeKeyInput();

            if (mListener != null)
                sendEventToWindow (new Event (mListener, mEventType, 0, 
                                              mValue, null));
            hide();
            return true;
        }

        return super.eventKeyUp (key, event);
    }
    
    public boolean eventKeyDown (char key, Event event)
    {
        if ( (key < 1) || (key == (char) -1) )
            return false;

        // The digit is read from the event data, not from key; other characters are swallowed with
        // no effect.
        char value = (char)event.data;

        if (!Character.isDigit (value))
            return true;

        // Only the last mMaxCharLength digits are kept: with max 59, typing 1, 2 and 3 gives 1,
        // then 12, then 23.
        if (mKeyString.length() == mMaxCharLength)
            mKeyString = mKeyString.substring(1, mMaxCharLength);
        mKeyString += value;

        if (mKeyInputAlarm != null)
            mKeyInputAlarm.deactivate();

        // Each digit restarts the alarm, so input is committed only after typing pauses;
        // receiveEvent handles the firing.
        mKeyInputAlarm = new Alarm (2, this);
        mKeyInputAlarm.activate();

        invalidate();
        return true;
    }

    /**
     * If no alarm is pending, deactivate throws NullPointerException and the catch turns the whole
     * call into a no-op.
     */
    void finalizeKeyInput()
    {
        try
        {
            mKeyInputAlarm.deactivate();
            mKeyInputAlarm = null;
            if (mKeyString.length() > 0)
            {
                int val = StringUtils.toInt (mKeyString);
                // Rounds down to a multiple of mIncrement, so typing 37 with increment 5 gives 35.
                val = val - (val%mIncrement);
                // Out-of-range entries leave mValue unchanged, but the typed string is still
                // cleared.
                if (val < mMin || val > mMax)
                    // Just ignore numbers that we aren't going to use.
                    ;
                else
                    mValue = val;
                mKeyString = "";
            }
        }
        catch (NullPointerException npe)
        {
        }
    }

    public boolean receiveEvent (Event e)
    {
        if (e.type == Event.EVENT_ALARM)
        {
            // A fired alarm commits and repaints but neither notifies the listener nor hides the
            // window.
            finalizeKeyInput();
            invalidate();

            return true;
        }

        return super.receiveEvent (e);
    }

    protected void autoHide()
    {
        if (mKeyInputAlarm != null)
            mKeyInputAlarm.deactivate();
        hide();
    }
    
    protected void increment (int by)
    {
        // Checked before the change, because leaving the area near the minimum brings back the
        // lower row and arrow, so the height needs recomputing then too.
        final boolean nearBottom = (mValue <= (mMin + 1));
        mValue += by;
        enforceLimits();

        if ( (!mWrap) && 
             ( ((mValue >= (mMax - 1)) || (nearBottom)) ) )
            updateHeight();
    }

    protected void decrement (int by)
    {
        final boolean nearTop = (mValue >= (mMax - 1));
        mValue -= by;
        enforceLimits();

        if ( (!mWrap) && 
             ( ((mValue <= (mMin + 1)) || (nearTop)) ) )
            updateHeight();
    }

    /**
     * A step past either end jumps to the opposite end when wrapping, dropping the overshoot: with
     * min 0 and max 10, value 9 plus 3 gives 0; without wrapping it clamps to 10.
     */
    protected void enforceLimits()
    {
        if (mValue < mMin)
            mValue = mWrap ? mMax : mMin;
    
        if (mValue > mMax)
            mValue = mWrap ? mMin : mMax;
    }
    
    public void setEvent (Listener listener, int eventType)
    {
        mListener = listener;
        mEventType = eventType;
    }

    public int getIncrement()
    {
        return mIncrement;
    }

    public void setIncrement (int value)
    {
        mIncrement = value;
    }

    public PickerWindow (int min, int max, int value)
    {
        // Pickers built with this constructor wrap.
        this (min, max, value, true);
    }

    public PickerWindow (int min, int max, int value, boolean wrap)
    {
        mValue = value;
        mMin = min;
        mMax = max;
        mIncrement = 1;

        mFont = Font.findBoldSystemFont();
        mWrap = wrap;

        // The typed-digit limit is the length of mMax's decimal text, so a max of 999 allows three
        // digits.
        mMaxCharLength = String.valueOf (mMax).length();

        int fw = Math.max (mFont.getWidth (String.valueOf (mMax)), 
                           mFont.getWidth (String.valueOf (mMin)));
        // Three text rows plus 13 pixels of padding; updateHeight trims from this size.
        mFullHeight = (3 * (mFont.getAscent() + mFont.getDescent())) + 6 + 7;
        setSize (fw + 8, mFullHeight);

        // Ranges of three or more values are trimmed later in show; smaller ones are trimmed now.
        if (mMin < (mMax - 1))
            ;
        else
            updateHeight();

        mKeyString = "";
        autoHideIfIdle (true);
    }
}
