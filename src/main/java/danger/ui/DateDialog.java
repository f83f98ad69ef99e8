package danger.ui;

import danger.SystemStrings;
import danger.app.Event;
import danger.app.Listener;
import danger.internal.Date;
import danger.system.Strings;

/**
* A dialog for choosing a date, with a date editor and a date picker.
* Its frame button sends the chosen date to the listener and closes
* the dialog.
*/

public class DateDialog
    extends DialogWindow
    implements SystemStrings
{
    Listener        mListener;
    int             mEventType;
    DateTimeEditor  mDateEditor;
    DatePicker      mDatePicker;
    
    public void
    setMinimumDate(Date minDate)
    {
        mDateEditor.min(minDate);
        mDatePicker.min(minDate);
    }
    
    public void
    setMaximumDate(Date maxDate)
    {
        mDateEditor.max(maxDate);
        mDatePicker.max(maxDate);
    }

    public final void
    limitToUnixEpoch()
    {
        mDateEditor.limitToUnixEpoch();
    }
    
    public final void
    limitToDangerEpoch()
    {
        mDateEditor.limitToDangerEpoch();
    }
    
    public boolean
    receiveEvent(Event e)
    {
        int eType = e.type;
        switch (eType) {
            // a date was picked in the date picker
            case -33368:
                updateDateDisplay((Date)e.argument);
                return true;
            // the frame button was pressed
            case -33367:
                if (mListener != null) {
                    sendEventToWindow(new Event(mListener, mEventType,
                                                0, 0, mDateEditor.getDate()));
                    hide();
                    return true;                       
                }
                break;    
        }
        return super.receiveEvent(e);    
    }
    
    final void
    updateDateDisplay(Date newDate)
    {
        Date oldDate = mDateEditor.getDate();
        oldDate.setYear(newDate.getYear());
        oldDate.setDay(newDate.getDay());
        oldDate.setMonth(newDate.getMonth());
        mDateEditor.setDate(oldDate);
        mDatePicker.setDate(oldDate);
    }
    
    /**
    * Construct a date dialog showing the current date.
    * The listener is informed with an event carrying the date when
    * the frame button is pressed.
    *
    * @param title the title of the dialog.
    * @param listener the handler for the date event, if any ({@code null}
    * if none).
    * @param eventType the type of event to post when the date is set.
    */
    public
    DateDialog(String title, Listener listener, int eventType)
    {
        this(title, listener, eventType, null);
    }
    
    /**
    * Construct a date dialog.
    * The listener is informed with an event carrying the date when
    * the frame button is pressed.
    *
    * @param title the title of the dialog.
    * @param listener the handler for the date event, if any ({@code null}
    * if none).
    * @param eventType the type of event to post when the date is set.
    * @param initialDate the date to display when the dialog first appears,
    * or {@code null} for the current date.
    */
    public
    DateDialog(String title, Listener listener, int eventType, Date initialDate)
    {
        super(title);
        mListener =  listener;
        mEventType = eventType;
                
        Rect frame = getContentRect();
        Date aDate = initialDate != null ? new Date(initialDate) : new Date();
        DateTimeEditor dateEditor = new DateTimeEditor(aDate);
        mDateEditor = dateEditor;    
        dateEditor.setPosition(frame.left + 16, frame.top + 8);
        addChild(dateEditor);
        dateEditor.show();
        DatePicker dateButton = new DatePicker(aDate);
        mDatePicker = dateButton;
        dateButton.setEvent(this, -33368);
        Layout.positionToRight(dateButton, dateEditor, dateEditor.getTop(), 3); 
        addChild(dateButton);
        dateButton.show();
        addBottomFrameButton(Strings.get(-9071),
                             -33367, 0, null, '\u0002');
        setFocusedChild(dateEditor);
    }
}
