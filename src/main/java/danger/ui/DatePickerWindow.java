package danger.ui;

import danger.app.Event;
import danger.internal.Date;

public class DatePickerWindow extends Window
{
  static final int EVENT_PICK_DAY = -1234;
  DatePicker mPicker;
  DatePickerView mPickerView;
  boolean mShowArrows;

  public boolean receiveEvent(Event event)
  {
    if (event.type == EVENT_PICK_DAY)
    {
      mPicker.mEventArg = event.argument;
      mPicker.handleSelect();
      mPicker.exitPicker();
      invalidate();
      return true;
    }
    else
      return super.receiveEvent(event);
  }

  public void paint(Pen pen)
  {
    drawOpenMenuFrame(pen);
    paintChildren(pen);
  }
  
  public void drawOpenMenuFrame(Pen pen)
  {
    pen.push();
    Rect r;
    r = getBounds();
    pen.setSize(2, 2);
    r.inset(1, 1);
    pen.setColor(mStyle.getColor(47));
    pen.drawRoundRect(r, 3, 3);
    pen.pop();    
  }

  public boolean eventWidgetUp(int widgetID, Event event)
  {
    switch (widgetID)
    {
      case -4:
      case -3:
        autoHide();
        return true;
    }
    return super.eventWidgetUp(widgetID, event);
  }
  
  public boolean eventWidgetDown(int widgetID, Event event)
  {
    if (widgetID == -9)
    {
      mPicker.exitPicker();
      invalidate();
      return false;
    }
    return super.eventWidgetDown(widgetID, event);
  }

  protected void onShortcutConsumed(char c, boolean isNormal)
  {
    // these shortcut characters are swallowed by the picker
    switch (c)
    {
      case '\u0003':
      case '\u0004':
        break;
      default:
        super.onShortcutConsumed(c, isNormal);
    }
  }

  public void select()
  {
    mPicker.exitPicker();
    mPicker.handleSelect();
  }

  protected void autoHide()
  {
    mPicker.exitPicker();
    invalidate();
  }
  
   
  public DatePickerWindow(DatePicker picker, Date min, Date max)
  {
    mPicker = picker;
    
    Date date;
    DatePickerView w;
    
    date = mPicker.mDate;
    w = new DatePickerView(date.getMonth(), date.getYear());
    mPickerView = w;
    
    w.min(min);
    w.max(max);
    
    w.setTitle(date.getMonthString().toUpperCase() + ' ' + date.getYear());
    
    w.setEvent(this, EVENT_PICK_DAY);
    w.setHasBorder(false);
    
    w.setSize(108, 76);
    w.setPosition(0, 0);
    
    
    addChild(w);
    
    w.show();
    
    setSize(w.getWidth()+1, w.getHeight() + 1);

    setFocusedChild(w);
    
    w.takeSuperFocus();
    w.mFocusDay = date.getDay();
    
    autoHideIfIdle(true);
  }
}
