/*
 * Shows one month as a grid of day numbers under a title bar, and lets key, wheel and widget
 * events move a focused day within optional minimum and maximum dates. setMonthAndYear works out
 * the grid layout that paint reads: start column, day count and row count. increment, decrement
 * and decrementMonth move the focus, rolling into another month through the shared scratch date
 * mWorkDate and updateMonthAndYear. A mFocusDay of -1 means the view holds no super focus;
 * takeSuperFocus picks a focus day, loseSuperFocus clears it, and both report the change with the
 * super focus event. Selecting a focused day sends the pick event carrying a new Date.
 */
package danger.ui;

import danger.app.Event;
import danger.app.Listener;
import danger.audio.Meta;
import danger.internal.Date;
import danger.util.LocaleUtils;

class DatePickerView extends View
{
    int            mMonth, mYear;
    Date           mMin, mMax;
    /**
     * Grid column of the first of the month, taken from that date's day of week; paint starts the
     * first row at this column.
     */
    int            mStartDayIndex;
    /**
     * Days in the shown month and the grid rows they need; the paint loops are bounded by both.
     */
    int            mDayCount, mRowCount;
    int            mFocusDay;            // -1 means no focus
    String         mTitle;
    /**
     * Scratch date overwritten by the month calculations and rollovers; each use sets it afresh
     * and no method keeps it after returning.
     */
    Date           mWorkDate;
    Font           mTitleFont, mWeekDayFont, mWeekEndFont;
    boolean        mAmericanWeekends, mHasBorder;
    /**
     * Target and type of the event sent when a day is picked.
     */
    Listener       mEventListener;
    int            mEventType;
    /**
     * Target and type of the event sent each time super focus is taken or lost.
     */
    Listener       mSuperFocusEventListener;
    int            mSuperFocusEventType;
    static Bitmap  mLeftArrow, mRightArrow;
    
    /**
     * Arrow size passed to Style.drawArrow; ARROW_WIDTH also centres the arrows vertically in the
     * title bar.
     */
    private static int ARROW_WIDTH = 3;
    private static int ARROW_HEIGHT = 5;
    
    /////// QUERY
    
    public final void setMonthAndYear(int month, int year)
    {
        Date           d = mWorkDate;
        
        d.setMonth(month);
        d.setYear(year);
        // The day is set to 1 so the day of week read below belongs to the first of the month,
        // which fixes the grid's start column.
        d.setDay(1);
        
        // The month is read back from the work date, while the year is taken from the argument.
        mMonth = d.getMonth();
        mYear  = year;

        // update this mFocusDay if necessary
        mDayCount = d.getDaysInMonth();
        // Keeps a focused day inside the new month, so 31 becomes 30; -1 is never larger than the
        // day count, so an unfocused view stays unfocused.
        if (mFocusDay > mDayCount)
            mFocusDay = mDayCount;
        
        int    daysInMonth,  dayOfWeek;
        daysInMonth    = d.getDaysInMonth();
        dayOfWeek = d.getDayOfWeek();
        
        // alter mStartDayIndex and mDayCount
        
        mDayCount = daysInMonth;
        mStartDayIndex = dayOfWeek;
        
        // Rows are the ceiling of (start column + days) / 7: start 3 with 31 days gives 34 / 7 =
        // 4, remainder 6, so 5 rows.
        mRowCount = (mStartDayIndex + mDayCount) / 7; 
        
        if (((mStartDayIndex + mDayCount) % 7) > 0)
            mRowCount++;
    }
    
    public void min(Date d)
    {
        mMin = d;
    }

    public void max(Date d)
    {
        mMax = d;
    }
    
    public final Date getDate()
    {
        // Returns the shown month and year with the focused day, or day 1 when nothing is focused.
        return new Date(mYear, mMonth, mFocusDay == -1 ? 1 : mFocusDay);
    }

    /////// DRAW
    
    public void paint(Pen pen)
    {
        int      day, inset, width, h, focusDay;
        int      labelHeight, topTop, currentDay;
        int      rowHeight, colWidth, dayStartIndex, x, y, dayAscent;
        Font     monthFont, weekFont, weekEndFont, font;
        String   daySt;
        Date     date;

        day      = 1;
        inset    = 2;
        width    = getWidth();
        h        = getHeight();
        focusDay = mFocusDay;
        date     = new Date();
        isFocused();

        monthFont   = mTitleFont;
        weekFont    = mWeekDayFont;
        weekEndFont = mWeekEndFont;

        // The title bar is as tall as the title font's ascent plus descent, and the day area
        // starts below it.
        labelHeight = monthFont.getAscent();
        topTop      = labelHeight + monthFont.getDescent();
        
        try
        {   
            pen.setFont(monthFont);

            // draw frame and title background
            pen.setColor(mStyle.getColor(48));
            // The whole view is filled with the frame colour first, then the day area is painted
            // over it inset by 2, leaving the title bar and frame edge showing.
            pen.fillRoundRect(0, 0, width, h, 3, 3);
            width -= inset;

            // draw day area background
            pen.setColor(mStyle.getBackgroundColor(false));
            pen.fillRoundRect(inset, topTop, width, h - inset, 3, 3);
            
            // draw month title
            pen.setFont(Font.findBoldOutlineSystemFont());
            pen.setColor(mStyle.getColor(31));
            pen.setTextOutlineColor(mStyle.getColor(33));
            // The title's x is half the view width minus half the title width measured in the
            // title font.
            pen.drawText((width >> 1) - (monthFont.getWidth(mTitle) >> 1), labelHeight, mTitle);
            
            // draw left and right arrows
            Style.drawArrow(pen, mStyle, 3, ((topTop - 2) >> 1) - (ARROW_WIDTH >> 1), ARROW_WIDTH, ARROW_HEIGHT, true, 2);
            // Arrows sit 3 pixels from the left and 4 from the reduced right edge, vertically
            // centred in the title bar.
            Style.drawArrow(pen, mStyle, width - 4, ((topTop - 2) >> 1) - (ARROW_WIDTH >> 1), ARROW_WIDTH, ARROW_HEIGHT, true, 3);
        }
        catch  (NullPointerException e)
        {
            // A NullPointerException while drawing the header is logged, and painting goes on with
            // the day grid.
            System.err.println("DatePickerView.Paint: caught NullPointerException e="+e);
        }
            
        int currentYear, currentMonth;
        currentYear = date.getYear();
        
        // currentDay marks today's cell; when the shown month lies after or before the current
        // one, -1 or 99 matches no day number, so no outline is drawn.
        if (mYear > currentYear)
            currentDay = -1;
        else if (mYear < currentYear)
            currentDay = 99;
        else // same year
        {
            currentMonth = date.getMonth();
            if (mMonth > currentMonth)
                currentDay = -1;
            else if (mMonth < currentMonth)
                currentDay = 99;
            else
                currentDay = date.getDay();
        }
        
        /// DRAW DATE LABELS (positions in 16.16 fixed point)
        
        topTop += 2;
        // Row height and column width are kept in 16.16 fixed point so fractional sizes add up
        // across the grid and are rounded only when drawn; 50 pixels over 6 rows gives about 8.33
        // per row.
        rowHeight = ((h - topTop - 2) << 16) / mRowCount;
        colWidth  = ((width - inset - 2) << 16) / 7;
        dayStartIndex = mStartDayIndex;
        inset++;
        x = (inset << 16) + dayStartIndex * colWidth;
        dayAscent = weekFont.getAscent();
        y = (topTop + dayAscent) << 16;
        
        // Both loops also stop once every day is drawn, so the last row may end early.
        for (int row = 0; row < mRowCount && day <= mDayCount; row++)
        {
            for (int dayOfWeek = dayStartIndex; dayOfWeek < 7 && day <= mDayCount; dayOfWeek++)
            {                
                daySt = String.valueOf(day);
                                
                // The focused day gets a filled highlight; today, when it is not focused, gets
                // only an outline.
                if (day == focusDay)
                {
                    pen.setColor(mStyle.getColor(30));
                    pen.fillRect(x>>16, (y>>16) - dayAscent -1, (x >> 16) + (colWidth >> 16) + 1, (y >> 16) + 1);
                }
                else if (day == currentDay)
                {
                    pen.setColor(mStyle.getColor(30));
                    pen.drawRect(x>>16, (y>>16) - dayAscent -1, (x >> 16) + (colWidth >> 16) + 1, (y >> 16) + 1);
                }
                
                pen.setColor(mStyle.getLabelColor(true, day == focusDay));
                // With American weekends, columns 0 and 6 use the weekend font; otherwise columns
                // 5 and 6 do.
                if (mAmericanWeekends)
                    font = dayOfWeek > 0 && dayOfWeek < 6 ? weekFont  : weekEndFont; 
                else
                    font = dayOfWeek < 5 ? weekFont  : weekEndFont; 
                pen.setFont(font);
                // Day numbers are right-aligned: the column width minus the text width.
                pen.drawText((x >> 16) + ((colWidth >> 16) - font.getWidth(daySt)), (y >> 16) -1, daySt);
                day++;
                x += colWidth;
            }
            
            // Rows after the first start at column 0 at the left inset, one row height lower.
            dayStartIndex = 0;
            x = inset << 16;
            y += rowHeight;
        }
    }
    
    
    /**
     * True when there is no minimum, the shown year is after the minimum's year, the shown month
     * is after the minimum's month, or focus minus count is still at least the minimum day; with
     * minimum day 10, focus 15 and count 7 the result is 8, so false.
     */
    protected boolean checkMinimum(int count)
    {
        if (mMin == null) return true;
        
        if (mYear > mMin.getYear()) return true;
        if (mMonth > mMin.getMonth()) return true;
        if ((mFocusDay - count) >= mMin.getDay()) return true;
        
        return false;
    }

    /**
     * Mirror of checkMinimum against mMax: focus plus count may not pass the maximum day unless
     * the shown year or month is earlier.
     */
    protected boolean checkMaximum(int count)
    {
        if (mMax == null) return true;
        
        if (mYear < mMax.getYear()) return true;
        if (mMonth < mMax.getMonth()) return true;
        if ((mFocusDay + count) <= mMax.getDay()) return true;
        
        return false;
    }    
    
    /**
     * Moves the focus forward by count days: focus 28 plus 7 in a 30-day month gives 35, 35 % 30 =
     * 5, so day 5 of the next month.
     */
    void increment(int count)
    {
        mFocusDay += count;
        
        if (mFocusDay > mDayCount)
        {
            Date d;
            
            d = mWorkDate;
            
            d.set(mYear, mMonth + 1, 1);
            
            d.getDaysInMonth();
    
            // wrap using the length of the month being left
            mFocusDay %= mDayCount;
            // An exact multiple gives 0, which maps to the last day, so 60 % 30 = 0 becomes 30.
            if (mFocusDay == 0)
                mFocusDay = mDayCount;

            d.setDay(mFocusDay);
            // Month and year are read back from the work date, and setMonthAndYear clamps the
            // focus if the new month is shorter.
            updateMonthAndYear(d);
        }
        
        invalidate();
    }
    
    /**
     * Moves the focus back by count days; below day 1 it counts back from the end of the previous
     * month.
     */
    void decrement(int count)
    {
        mFocusDay -= count;
        
        if (mFocusDay < 1)
        {
            Date d;
            
            d = mWorkDate;
            d.set(mYear, mMonth - 1, 1);
            
            int daysInMonth = d.getDaysInMonth();
            
            // Focus 3 minus 7 gives -4; with a 30-day previous month, 30 - 4 % 30 = 26.
            mFocusDay = daysInMonth - -mFocusDay % daysInMonth;
            if (mFocusDay < 1)
                mFocusDay = 1;
            
            d.setDay(mFocusDay);
            updateMonthAndYear(d);
        }
        
        invalidate();
    }
    
    /**
     * Moves to the previous month and keeps the focused day; refused while the shown year equals
     * the minimum's and the month is not after the minimum's month.
     */
    boolean decrementMonth()
    {
        if (mMin != null && mYear == mMin.getYear() && !(mMonth > mMin.getMonth()))
            return false;
        
        Date d;
        
        d = mWorkDate;
        d.set(mYear, mMonth - 1, mFocusDay);
        updateMonthAndYear(d);
        
        invalidate();
        return true;
    }
        
    boolean incrementMonth()
    {
        if (mMax != null && mYear == mMax.getYear() && !(mMonth < mMax.getMonth()))
            return false;

        // Advancing by a whole month's length lands on the same day number: focus 15 in a 30-day
        // month gives 45 % 30 = 15, clamped later if the next month is shorter.
        increment(mDayCount);    
        return true;
    }
        
    boolean decrementWeek()
    {
        if (!checkMinimum(7)) return false;
        decrement(7);
        return true;
    }
    boolean incrementWeek()
    {
        if (!checkMaximum(7)) return false;
        increment(7);
        return true;
    }
    
    /**
     * Rebuilds the grid for the date's month and year, and titles it with the upper-cased month
     * name, a space and the year.
     */
    void updateMonthAndYear(Date date)
    {
        setMonthAndYear(date.getMonth(), date.getYear());
        setTitle(date.getMonthString().toUpperCase() + ' ' + date.getYear());
    }
    
    /////// EVENT
    
    public boolean eventWidgetUp(int wid, Event event)
    {
        // The base class handles each widget-up event first.
        if (super.eventWidgetUp(wid, event)) return true;
        
        switch (wid)
        {
            // -11 steps back a month, -10 and -1 move back by the wheel count, -3 drops the focus
            // and titles the window with the year, and -2 selects; refused moves fall through to
            // false.
            case -11:
                if (mFocusDay != -1)
                {
                    if (decrementMonth())
                        return true;
                }
                break;
            case -10:
            case -1:
                if (mFocusDay != -1)
                {
                    if (checkMinimum(event.getWheelCount()))
                    {
                        decrement(event.getWheelCount());
                        return true;
                    }
                }
                break;
            case -3:
                if (mFocusDay != -1)
                {
                    loseSuperFocus();
                    invalidate();
                    
                    ((ScreenWindow) getWindow()).setTitle(String.valueOf(mYear));
                    return true;
                }
                break;
            case -2:
                select();
                return true;
        }
        return false;
    }
    
    public boolean eventWidgetDown(int wid, Event event)
    {
        // Down events move the focus only while a day is focused; otherwise they go to the base
        // class, as do moves refused by a bound.
        if (mFocusDay != -1)
        {
            switch (wid)
            {
                case -5:
                    // With modifier 16 active, -5 and -7 step a whole month and play a sound;
                    // without it they move one day.
                    if (event.modifierIsActive(16))
                    {
                        if (decrementMonth())
                        {
                            Meta.play(1879048232);
                            return true;
                        }
                    }
                    else
                    {
                        if (checkMinimum(1))
                        {
                            decrement(1);
                            return true;
                        }
                    }
                    break;
                case -7:
                    if (event.modifierIsActive(16))
                    {
                        if (incrementMonth())
                        {
                            Meta.play(1879048233);
                            return true;
                        }
                    }
                    else
                    {
                        if (checkMaximum(1))
                        {
                            increment(1);
                            return true;
                        }
                    }
                    break;
                // -6 and -8 move by a week, -12 by a month, and -10 and -1 forward by the wheel
                // count.
                case -6:
                    if (decrementWeek()) return true;
                    break;
                case -8:
                    if (incrementWeek()) return true;
                    break;
                case -12:
                    if (incrementMonth()) return true;
                    break;
                case -10:
                case -1:
                    {
                        int d;
                        
                        d = event.getWheelCount();
                        if (checkMaximum(d))
                        {
                            increment(d);
                            return true;
                        }
                    }
                    break;
            }
        }
        return super.eventWidgetDown(wid, event);
    }
        
    public boolean eventKeyUp(char theKey, Event event)
    {
        if (theKey < 1) return false;
        
        // Enter selects; 't' shows today's month with today focused, yet the event is still
        // reported as not consumed.
        if ('\r' == theKey)
        {
            select();
            return true;
        }
        
        if (theKey == 't')
        {
            Date d;
            
            d = new Date();
            updateMonthAndYear(d);
            mFocusDay = d.getDay();
            invalidate();
        }
        
        return false;
    }
    
    void select()
    {
        // Without a focused day this takes super focus; with one it sends the pick event carrying
        // the chosen date.
        if (mFocusDay == -1)
        {
            takeSuperFocus();
        }
        else
            sendEventToWindow(new Event
                (
                    mEventListener,
                    mEventType,
                    0, 0,
                    new Date(mYear, mMonth, mFocusDay)
                ));
    }
    
    public void setEvent(Listener listener, int type)
    {
        mEventListener = listener;
        mEventType = type;
    }

    public void setSuperFocusEvent(Listener listener, int type)
    {
        mSuperFocusEventListener = listener;
        mSuperFocusEventType = type;
    }
    
    public void sendSuperFocusEvent()
    {
        // The fourth event field is 1 when a day is focused and 0 when not.
        sendEventToWindow(new Event
            (
                mSuperFocusEventListener,
                mSuperFocusEventType,
                0, mFocusDay == -1 ? 0 : 1,
                null
            ));
    }
    
    public void loseFocus()
    {
        // Losing ordinary focus also clears the focused day and reports the change.
        loseSuperFocus();
        super.loseFocus();
    }
    
    public void takeSuperFocus()
    {
        Date d;
        
        d = new Date();
        
        // When the current month is shown, focus starts on the day after today, or on today if it
        // is the month's last day; in any other month it starts on day 1.
        if (mYear == d.getYear() && mMonth == d.getMonth())
        {
            mFocusDay = d.getDay();
            if (mFocusDay < mDayCount)
                mFocusDay++;
        }
        else
            mFocusDay = 1;
        
        // Today's date is reused only to get the shown month's name for the title.
        d.setMonth(mMonth);
        
        if (getWindow() instanceof ScreenWindow)
            ((ScreenWindow) getWindow()).setTitle(d.getMonthString().toUpperCase() + ' ' + mYear);
        
        invalidate();
        
        sendSuperFocusEvent();
    }
    
    public void loseSuperFocus()
    {
        mFocusDay = -1;
        sendSuperFocusEvent();
    }
    
    /////// INT
    
    public void setHasBorder(boolean hb)
    {
        mHasBorder = hb;
    }

    public void setTitle(String title)
    {
        mTitle = title;
    }
    
    ////////
  
    private final void initDefaults()
    {
        mFocusDay = -1;
        mHasBorder = true;
    }
  
    DatePickerView(int month, int year)
    {
        initDefaults();
        // The work date must exist before setMonthAndYear, which writes into it.
        mWorkDate = new Date(0,null);
   
        setMonthAndYear(month, year);    
        
        setAcceptFocus(true);
        mTitleFont = Font.findBoldSystemFont();
        mWeekDayFont = Font.findSystemFont();
        mWeekEndFont = Font.findBoldSystemFont();
        
        // Weekends are American when the locale's first day of the week is 1.
        mAmericanWeekends = (LocaleUtils.getFirstDayOfWeek() == 1);
    }
}//class DatePickerView
