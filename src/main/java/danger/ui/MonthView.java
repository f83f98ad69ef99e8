/*
 * Displays one month as a calendar grid with an optional title, highlighting today when it falls
 * in that month. setMonthAndYear stores the month, the year, the day count, the weekday of the
 * first day and the number of grid rows, and paint lays out the cells from these. The view answers
 * a widget-up code of −2 or Enter by sending the event set through setEvent, carrying the first
 * day of the month. The min and max dates are read by checkMinimum and checkMaximum. The two fonts
 * are static and reassigned by every constructor.
 */
package danger.ui;

import danger.app.Event;
import danger.app.Listener;
import danger.internal.Date;

public class MonthView extends View
{
    static Font mTitleFont;
    static Font mDayFont;

    int mMonth;
    int mYear;
    Date mMin;
    Date mMax;
    String mTitle;
    int mStartDayIndex;
    int mDayCount;
    int mRowCount;
    boolean mHasBorder;
    Event mEvent;
    Listener mSuperFocusEventListener;
    int mSuperFocusEventType;

    /**
     * Example: a 31-day month whose first day has weekday index 5 needs 36 cells, so 36 / 7 = 5
     * full rows plus 1 partial row gives 6 rows. The month is read back from the Date, while the
     * year is stored as passed.
     */
    public final void setMonthAndYear(int month, int year)
    {
        Date date = new Date();
        date.setMonth(month);
        date.setYear(year);
        date.setDay(1);

        mMonth = date.getMonth();
        mYear = year;

        mDayCount = date.getDaysInMonth();

        int daysInMonth = date.getDaysInMonth();
        int firstDayIndex = date.getDayOfWeek();
        mDayCount = daysInMonth;
        mStartDayIndex = firstDayIndex;
        int cellCount = daysInMonth + firstDayIndex;
        mRowCount = cellCount / 7 + ((cellCount % 7 > 0) ? 1 : 0);
    }

    public void min(Date d)
    {
        mMin = d;
    }

    public void max(Date d)
    {
        mMax = d;
    }

    /**
     * Returns a new Date for the first day of the shown month.
     */
    public final Date getDate()
    {
        return new Date(mYear, mMonth, 1);
    }

    public void paint(Pen pen)
    {
        // With a border the drawing area shrinks by 2 pixels in each dimension and the grid margin
        // grows by the same amount.
        int theGap = (mHasBorder) ? 2 : 0;
        int theFirstBorder = 1;
        int theSecondBorder = 1;
        int width = (getWidth() - theGap);
        int height = (getHeight() - theGap);
        Font titleFont = mTitleFont;
        Date today = new Date();
        boolean focused = isFocused();
        boolean enabled = isEnabled();

        super.paint(pen);

        int titleY = titleFont.getAscent();
        // Without a title titleH is 0, so the grid uses the full height.
        int titleH = (mTitle != null) ? (titleY + titleFont.getDescent() + 2) : 0;

        pen.setFont(titleFont);

        int labelColor = mStyle.getLabelColor(enabled, focused);
        int hiLabelColor = mStyle.getLabelColor(enabled, false);
        int hiBgndColor = mStyle.getBackgroundColor(true, false);
        int titleColor = mStyle.getLabelColor(enabled, focused);

        // draw the background
        pen.setColor(mStyle.getFrameColor(enabled, focused));
        pen.fillRoundRect(theFirstBorder, theFirstBorder, width, height, 5, 5);

        // draw the title (at top of background)
        if (mTitle != null)
        {
            pen.setColor(titleColor);
            pen.drawText((width >> 1) - (titleFont.getWidth(mTitle) >> 1), titleY + 1, mTitle);
        }

        Font dayFont = mDayFont;
        pen.setFont(dayFont);

        // day to highlight as today (-1 or 99 when today is not in this month)
        int dayMin = 0;

        // Year is compared before month. -1 and 99 are never reached by the day loop, which runs
        // from 1 to the day count.
        if (mYear > today.getYear())
        {
            dayMin = -1;
        }
        else if (mYear < today.getYear())
        {
            dayMin = 99;
        }
        else
        {
            if (mMonth > today.getMonth())
            {
                dayMin = -1;
            }
            else if (mMonth < today.getMonth())
            {
                dayMin = 99;
            }
            else
            {
                dayMin = today.getDay();
            }
        }

        // positions below are 16.16 fixed point
        int margin = theGap + theSecondBorder;
        // Example: height 100, titleH 14 and 6 rows gives (86 << 16) / 6, about 14.33 pixels per
        // row; keeping the fraction stops rounding errors from building up row after row.
        int rowHeight = ((height - titleH) << 16) / mRowCount;
        int columnWidth = ((width - (margin << 1)) << 16) / 7;
        int dy = mStartDayIndex;
        // The first row begins at the column of the first day's weekday.
        int x = dy * columnWidth + (margin << 16);
        int baselineY = (titleH + dayFont.getAscent()) << 16;
        int day = 1;

        for (int row = 0; row < mRowCount && day <= mDayCount; row++)
        {
            // The loop header advances the day, and the column is counted separately at the end of
            // the body; both loops stop once every day is placed.
            for (int column = dy; column < 7 && day <= mDayCount; day++)
            {
                String dayText = String.valueOf(day);

                if (day == dayMin)
                    pen.setColor(hiBgndColor);

                if (day == dayMin)
                    pen.fillRoundRect((x >> 16),
                                      (baselineY >> 16) - dayFont.getAscent() - 1,
                                      (x >> 16) + (columnWidth >> 16) + 1,
                                      (baselineY >> 16) + 1, 3, 3);

                pen.setColor((day == dayMin) ? hiLabelColor : labelColor);
                // Right-aligns the number within its cell: the cell's left edge plus the cell
                // width minus the text width.
                pen.drawText((x >> 16) + ((columnWidth >> 16) - dayFont.getWidth(dayText)), (baselineY >> 16), dayText);
                x += columnWidth;
                column++;
            }

            // Every row after the first starts at column 0 and the left margin.
            dy = 0;
            x = margin << 16;
            baselineY += rowHeight;
        }
    }




    /**
     * True when there is no minimum, or when the shown year and month fall strictly after the
     * minimum's; the same month returns false.
     */
    protected boolean checkMinimum()
    {
        if (mMin == null)
            return true;

        if (mYear > mMin.getYear())
            return true;

        if (mYear < mMin.getYear())
            return false;

        if (mMonth > mMin.getMonth())
            return true;

        return false;
    }

    /**
     * Mirror of checkMinimum: the shown year and month must fall strictly before the maximum's, or
     * no maximum may be set.
     */
    protected boolean checkMaximum()
    {
        if (mMax == null)
            return true;

        if (mYear < mMax.getYear())
            return true;

        if (mYear > mMax.getYear())
            return false;

        if (mMonth < mMax.getMonth())
            return true;

        return false;
    }

    /**
     * The superclass handles the widget first; if it declines, code −2 selects the month.
     */
    public boolean eventWidgetUp(int widget, Event event)
    {
        if (super.eventWidgetUp(widget, event))
            return true;

        switch (widget)
        {
            case -2:
                select();
                return true;

            default:
                break;
        }

        return false;
    }

    /**
     * Only carriage return selects; characters below 1 are rejected at once.
     */
    public boolean eventKeyUp(char ch, Event event)
    {
        if (ch < 1)
            return false;

        if ('\r' == ch)
        {
            select();
            return true;
        }

        return false;
    }

    /**
     * Requires setEvent to have been called first. The same Event object is reused, and its
     * argument is overwritten with the first day of the month each time.
     */
    void select()
    {
        mEvent.argument = new Date(mYear, mMonth, 1);
        sendEventToWindow(mEvent);
    }

    public void setEvent(Event event)
    {
        mEvent = event;
    }


    public void setSuperFocusEvent(Listener listener, int type)
    {
        mSuperFocusEventListener = listener;
        mSuperFocusEventType = type;
    }

    /**
     * Builds a new Event on each call from the listener and type stored by setSuperFocusEvent.
     */
    public void sendSuperFocusEvent()
    {
        sendEventToWindow(new Event(mSuperFocusEventListener, mSuperFocusEventType, 0, 0, null));
    }

    public void loseSuperFocus()
    {
        sendSuperFocusEvent();
    }

    public void setHasBorder(boolean hasBorder)
    {
        mHasBorder = hasBorder;
    }

    public void setTitle(String title)
    {
        mTitle = title;
    }

    private final void enableBorder()
    {
        mHasBorder = true;
    }

    /**
     * A border is on by default. Each new view replaces the shared static fonts.
     */
    public MonthView(int month, int year)
    {
        enableBorder();
        setMonthAndYear(month, year);
        setAcceptFocus(true);

        mTitleFont = Font.findBoldSystemFont();
        mDayFont = Font.findFont("HamiltonCond5");
    }
}
