package danger.ui;

import danger.app.Event;
import danger.internal.BitmapIDs;
import danger.internal.Date;
import danger.system.Bitmaps;

/**
 * A small button that opens a calendar window for choosing a date.
 *
 * This control sends its control event, if one is set, when a date
 * is selected.
 */
public class
DatePicker extends Control
{
             Date mDate, mMin, mMax;	       
    DatePickerWindow mOpenWindow;

    public void
    setDate(Date date)
    {
        mDate = date;
    }
    
    public void
    min(Date minDate)
    {
        mMin = minDate;   
    }
    
    public void
    max(Date maxDate)
    {
        mMax = maxDate;   
    }
    
    void
    handleSelect()
    {
        // send the control event, if one is set.
        if (mEventType != 0) {
            Event e = new Event(mEventListener, mEventType,
                                0, mEventData, mEventArg);
            sendEventToWindow(e);
        }
    }

    public void
    paint(Pen p)
    {
        Rect frame = getBounds();
        boolean focus = isFocused();
        boolean enabled = isEnabled();
        
        Style.drawRoundedBox(p, mStyle, frame.left, frame.top,
            frame.right, frame.bottom, enabled, focus, 3, true);
    
        // Shrinks frame by 2 on each side so the arrow sits inside the rounded border.
        frame.inset(2);
        p.drawBitmap(3, 3, Bitmaps.get(BitmapIDs.ID_MONTH_ICON));
        
        // small arrow in the bottom-right corner
        final int WW = 5, HH = 3;
        // With WW 5 and HH 3, the arrow box starts 6 pixels left of and 4 pixels above the inset
        // bottom-right corner.
        if (enabled)
            Style.drawArrow(p, mStyle,
                            frame.right - WW - 1, frame.bottom - HH - 1,
                            WW, HH, focus, 1);
    }
    
    public boolean
    eventWidgetUp(int button, Event e)
    {
        switch (button) {
            case -2:
                enterPicker();
                return true;
        }
        return super.eventWidgetUp(button, e);
    }
    
    public boolean
    eventKeyUp(char key, Event e)
    {
        if (key == '\r') {
            enterPicker();
            return true;
        }
        return false;
    }
    
    final public void
    enterPicker()
    {
        // Only one picker window exists at a time. exitPicker() clears this field so the next call
        // can open a new one.
        if (mOpenWindow != null)
            return;
        mOpenWindow = new DatePickerWindow(this, mMin, mMax);
        Rect choiceFrame = new Rect();
        getBounds(choiceFrame);
        choiceFrame.translate(20, -5);
        Rect choiceGlobalFrame = localToGlobal(choiceFrame);
        mOpenWindow.setPosition(choiceGlobalFrame.left, choiceGlobalFrame.top);
        Rect subMenuFrame = mOpenWindow.getFrame();
        Rect windowFrame = mWindow.getFrame();
        boolean moved = false;
        int dX = 0, dY = 0;
        // Because the test uses >=, a picker ending exactly at the edge also counts, and its
        // vertical shift is then 0. For example, a bottom of 250 against a window bottom of 240
        // gives dY = -10.
        if (subMenuFrame.bottom >= windowFrame.bottom) {
            // if the picker falls off the bottom of the window, move it up
            // so that it just fits.
            dY = windowFrame.bottom - subMenuFrame.bottom;
            moved = true;
        }
        if (subMenuFrame.right >= windowFrame.right) {
            // The extra 2 leaves a margin. For example, a right edge of 200 against a window right
            // of 190 gives dX = -12.
            dX = windowFrame.right - (subMenuFrame.right + 2);
            moved = true;
        }
        if (moved) {
            mOpenWindow.setPosition(subMenuFrame.left + dX,
                                  subMenuFrame.top + dY);
        }
        mOpenWindow.show();    
    }

    final void
    exitPicker()
    {
        if (mOpenWindow != null)
            mOpenWindow.hide();
        // The field is cleared even when no window was open, and the whole window is repainted.
        mOpenWindow = null;
        mWindow.invalidate();
    }
    
   /**
    * Creates a new date picker using the current date.
    */
    public
    DatePicker()
    {
            this(new Date());
    }

    /**
    * Creates a new date picker.
    *
    * @param aDate the initial date.
    */
    public
    DatePicker(Date aDate)
    {
        mDate = aDate;
        mValue = -1;    
        
        setSize(28, 16);
    }
}
