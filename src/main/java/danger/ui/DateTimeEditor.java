/*
 * An editable date or time field built from a row of StaticText labels, in one of three date
 * layouts or a 12-hour time layout chosen by setFormat. Selecting a label sends a select event to
 * receiveEvent, which opens a picker; the picker's change event writes the chosen value into
 * mDate, clamps it to mMinDate and mMaxDate, refreshes the labels through update and calls
 * sendEvent. Typed keys take a second path through eventKeyDown, which builds mKeyString and
 * applies it to the focused label. A typed year is held until an Alarm fires or key input is
 * reset, and getDate flushes it first.
 */
package danger.ui;

import danger.app.Alarm;
import danger.app.Event;
import danger.app.SystemEventIds;
import danger.internal.Date;
import danger.internal.TimeZone;
import danger.system.Hardware;
import danger.system.Strings;
import danger.util.StringUtils;

public class DateTimeEditor extends Control {
    public static final int FORMAT_NONE = 0;
    public static final int FORMAT_DATE_SHORT = 1;
    public static final int FORMAT_DATE_MEDIUM = 2;
    public static final int FORMAT_DATE_LONG = 3;
    public static final int FORMAT_TIME_LONG = 4;

    protected static final int STD_HEIGHT = 17;
    protected static final int STD_WIDTH = 12;

    protected Date mDate;
    protected Date mMaxDate;
    protected Date mMinDate;
    protected int mFormat;
    protected int mLastKeyTime;
    protected String mKeyString;
    protected boolean mKeyEntry;
    protected Alarm mKeyInputAlarm;
    protected StaticText mMonthTextView;
    protected StaticText mDayTextView;
    protected StaticText mYearTextView;
    protected StaticText mHourTextView;
    protected StaticText mMinuteTextView;
    protected StaticText mAMPMTextView;
    protected StaticText mCommaTextView;

    /**
     * Dates outside the limits are ignored silently rather than clamped. The reference is kept,
     * not copied, so later edits change the caller's object. With a limit set, mDate must already
     * be non-null because its time zone is read.
     */
    public void setDate(Date d) {
	if (mMinDate != null) {
	    if (d.compareTo(mMinDate) < 0) {
		return;
	    } else {
		mMinDate.setTimeZone(mDate.getTimeZone());
	    }
	}
	if (mMaxDate != null) {
	    if (d.compareTo(mMaxDate) > 0) {
		return;
	    } else {
		mMaxDate.setTimeZone(mDate.getTimeZone());
	    }
	}
	mDate = d;
	update();
    }

    /**
     * Discards the old labels before building new ones, so the label fields of the other layout
     * may still point at views that are no longer children.
     */
    public void setFormat(int format) {
	removeAllChildren();
	mFormat = format;
    	switch (mFormat) {
	    case FORMAT_DATE_MEDIUM:
	    case FORMAT_DATE_LONG:
	    case FORMAT_DATE_SHORT:
	    	layoutDate();
		break;
	    case FORMAT_TIME_LONG:
	    	layoutTime();
		break;
    	}
    }
    
    /**
     * A year still being typed is committed before the copy is made, so the caller never sees a
     * stale year.
     */
    public Date getDate() {
      if (mKeyInputAlarm != null) {
        mKeyInputAlarm.deactivate();
        handleKeyInputAlarm();
      }
      return new Date(mDate);
    }

    /**
     * Min is clamped before max; if the limits cross, the max clamp wins.
     */
    public void enforceLimitsAndUpdate() {
        enforceMinLimit();
        enforceMaxLimit();
	update();
    }
    
    /**
     * Only the labels of the current layout exist, hence the null checks.
     */
    public void enable() {
	if (mYearTextView != null) {
	    mYearTextView.setFont(mStyle.getLabelFont(true));
	}
        if (mCommaTextView != null) 
	    mCommaTextView.setFont(mStyle.getLabelFont(true));
        if (mDayTextView != null) 
	    mDayTextView.setFont(mStyle.getLabelFont(true));
        if (mMonthTextView != null) 
	    mMonthTextView.setFont(mStyle.getLabelFont(true));
        if (mHourTextView != null) 
	    mHourTextView.setFont(mStyle.getLabelFont(true));
        if (mMinuteTextView != null) 
	    mMinuteTextView.setFont(mStyle.getLabelFont(true));
        if (mAMPMTextView != null) 
	    mAMPMTextView.setFont(mStyle.getLabelFont(true));
	super.enable();
    }

    public void disable() {
	if (mYearTextView != null) {
	    mYearTextView.setFont(mStyle.getLabelFont(false));
	}
        if (mCommaTextView != null) 
	    mCommaTextView.setFont(mStyle.getLabelFont(false));
        if (mDayTextView != null) 
	    mDayTextView.setFont(mStyle.getLabelFont(false));
        if (mMonthTextView != null) 
	    mMonthTextView.setFont(mStyle.getLabelFont(false));
        if (mHourTextView != null) 
	    mHourTextView.setFont(mStyle.getLabelFont(false));
        if (mMinuteTextView != null) 
	    mMinuteTextView.setFont(mStyle.getLabelFont(false));
        if (mAMPMTextView != null) 
	    mAMPMTextView.setFont(mStyle.getLabelFont(false));
	super.disable();
    }

    /**
     * Each label is sized by sample text ("00", "MMMMMMM", "May" or "0000") so it fits the widest
     * expected value; x sums those widths plus gaps, and STD_WIDTH adds room for the picker arrows
     * drawn by drawBackground.
     */
    protected void layoutDate() {
	Font f;
	StaticText st;
	int x;

	f = mStyle.getLabelFont(true);

	switch (mFormat) {
	case FORMAT_DATE_SHORT:
	    st = new StaticText("00", f);
	    break;
	case FORMAT_DATE_LONG:
	    st = new StaticText("MMMMMMM", f);
	    break;
	default:
	    st = new StaticText("May", f);
	    break;
	}
	st.setAcceptFocus(true);
	st.setPosition(3,3);
	st.setEvent(this,SystemEventIds.DATE_TIME_EDITOR_MONTH_SELECT);
	addChild(st);
	x = st.getWidth();
	st.show();
	mMonthTextView = st;

	x += 2;
	st = new StaticText("00", f);
	st.setAlignment(1);
	st.setAcceptFocus(true);
	st.setEvent(this,SystemEventIds.DATE_TIME_EDITOR_DAY_SELECT);
	Layout.positionToRight(st,mMonthTextView,mMonthTextView.getTop(),0);
	addChild(st);
	st.show();
	mDayTextView = st;
	x += st.getWidth();

	// The separator is raised one pixel and made one pixel taller, and it is not focusable, so
	// focus moves from day straight to year.
	st = new StaticText(Strings.get(-9037),f);
	Layout.positionToRight(st,mDayTextView,mDayTextView.getTop() - 1, -2);
	addChild(st);
	st.setHeight(st.getHeight() + 1);
	st.show();
	mCommaTextView = st;

	st = new StaticText("0000", f);
	st.setAcceptFocus(true);
	st.setEvent(this,SystemEventIds.DATE_TIME_EDITOR_YEAR_SELECT);
	Layout.positionToRight(st,mDayTextView,mDayTextView.getTop(),2);
	addChild(st);
	st.show();
	mYearTextView = st;
	x += st.getWidth() + 2;

	x += STD_WIDTH;

	setSize(x,STD_HEIGHT);
    }

    /**
     * Same scheme as layoutDate: hour, a ":" separator, minute and am/pm, with x totalling their
     * widths plus STD_WIDTH.
     */
    protected void layoutTime() {
	Font f;
	StaticText st;
	int x;

	f = mStyle.getLabelFont(true);

	st = new StaticText("00", f);
	st.setAlignment(1);
	st.setAcceptFocus(true);
	st.setPosition(3,3);
	st.setEvent(this,SystemEventIds.DATE_TIME_EDITOR_HOUR_SELECT);
	addChild(st);
	x = st.getWidth();
	st.show();
	mHourTextView = st;

	x += 2;
	st = new StaticText(":", f);
	Layout.positionToRight(st,mHourTextView,mHourTextView.getTop() - 1,
		-1);
	addChild(st);
	st.setHeight(st.getHeight() + 1);
	st.show();

	st = new StaticText("00", f);
	st.setAlignment(2);
	st.setAcceptFocus(true);
	st.setEvent(this,SystemEventIds.DATE_TIME_EDITOR_MINUTE_SELECT);
	Layout.positionToRight(st,mHourTextView, mHourTextView.getTop(), 1);
	addChild(st);
	st.show();
	mMinuteTextView = st;
	x += st.getWidth() + 1;

	st = new StaticText("pm",f);
	st.setAcceptFocus(true);
	st.setEvent(this,SystemEventIds.DATE_TIME_EDITOR_AMPM_SELECT);
	Layout.positionToRight(st,mMinuteTextView, mMinuteTextView.getTop(),
		-1);
	addChild(st);
	st.show();
	mAMPMTextView = st;
	x += st.getWidth() - 1;

	x += STD_WIDTH;

	setSize(x, STD_HEIGHT);
    }

    /**
     * Shifts every view reachable through mNext from the day label, so the day and later labels
     * follow the month label when its width changes.
     */
    protected void reflowDateLayout(int dX) {
	View v = mDayTextView;

	while (v != null) {
	    v.setPosition(v.mLeft + dX, v.mTop);
	    v = v.mNext;
	}
	invalidate();
    }

    /**
     * For the time format, minutes are zero-padded, so 7 shows as "07". For the long date format,
     * the month label's width is reset to 0 and re-fitted to the new name; the width change dX
     * moves the later labels. Example: the width of "May" minus that of "September" gives a
     * negative dX, shifting them left. Any exception leaves the labels as they were.
     */
    protected void update() {
	String monthText = getMonthString();
 	String dayText = String.valueOf(mDate.getDay());
 	String yearText = String.valueOf(mDate.getYear());
 	int w,dX;

        switch (mFormat) {
           case FORMAT_TIME_LONG:
		try {
                  mHourTextView.setText(mDate.get12HourString());
		  int minutes = mDate.getMinutes();
		  String minuteText = String.valueOf(minutes);
  		  if (minutes < 10) minuteText = "0" + minuteText;
                  mMinuteTextView.setText(minuteText);
                  mAMPMTextView.setText(mDate.getAMPMString());
	        } catch (Exception ex) { }
		break;
 	   case FORMAT_DATE_LONG:
 	   case FORMAT_DATE_MEDIUM:
 	   case FORMAT_DATE_SHORT:
		try { 
		  w = mMonthTextView.getWidth();
		  if (mFormat == FORMAT_DATE_LONG) mMonthTextView.setWidth(0);
		   mMonthTextView.setText(monthText);
		  if (mFormat == FORMAT_DATE_LONG) 
		      mMonthTextView.calcSizeToFit();
		  dX = mMonthTextView.getWidth() - w;
		   mDayTextView.setText(dayText);
		   mYearTextView.setText(yearText);
		  if (dX != 0) reflowDateLayout(dX);
  		} catch (Exception ex) { }
		break;
	}
    }

    /**
     * The height argument is ignored, so the control is always STD_HEIGHT (17) tall.
     */
    public void setSize(int w, int h) { super.setSize(w,STD_HEIGHT); }

    public boolean receiveEvent(Event e) {
	int i;
	boolean b;

        switch (e.type) {
           case SystemEventIds.DATE_TIME_EDITOR_AMPM_SELECT: showAMPMPicker(); 
		 return true;
           case SystemEventIds.DATE_TIME_EDITOR_MINUTE_SELECT: showMinutePicker(); 
		 return true;
           case SystemEventIds.DATE_TIME_EDITOR_HOUR_SELECT: showHourPicker(); 
		 return true;
           case SystemEventIds.DATE_TIME_EDITOR_YEAR_SELECT: showYearPicker(); 
		 return true;
           case SystemEventIds.DATE_TIME_EDITOR_DAY_SELECT: showDayPicker(); 
		 return true;
           case SystemEventIds.DATE_TIME_EDITOR_MONTH_SELECT: showMonthPicker(); 
		 return true;
           case SystemEventIds.DATE_TIME_EDITOR_YEAR_CHANGE: // year picked
		 mDate.setYear(e.data);
		 enforceLimitsAndUpdate();
		 sendEvent();
		 return true;
           case SystemEventIds.DATE_TIME_EDITOR_DAY_CHANGE: // day picked
		 handleDayChange(e.data);
		 return true;
           case SystemEventIds.DATE_TIME_EDITOR_MONTH_CHANGE: // month picked (zero-based index)
		 // The month picker reports a zero-based index, while handleMonthChange takes months 1 to
		 // 12.
		 handleMonthChange(e.data+1);
		 return true;
           case SystemEventIds.DATE_TIME_EDITOR_HOUR_CHANGE: // hour picked
		 // The picker gives 1 to 12 and the current half of the day is kept. In the morning 12
		 // becomes 0 (midnight); in the afternoon 1 to 11 gain 12. Example: at 15:00, picking 3
		 // gives 15; at 09:00, picking 12 gives 0.
		 i = e.data;
		 if (mDate.getHours() < 12)
		     i = i == 12 ? 0 : i;
		 else
		     i = i < 12 ? i + 12 : i;
		 mDate.setHours(i);
		 enforceLimitsAndUpdate();
		 sendEvent();
		 return true;
           case SystemEventIds.DATE_TIME_EDITOR_MINUTE_CHANGE: // minute picked
		 mDate.setMinutes(e.data);
		 enforceLimitsAndUpdate();
		 sendEvent();
		 return true;
           case SystemEventIds.DATE_TIME_EDITOR_AMPM_CHANGE: // am/pm picked, index 0 is "am"
		 // i stays 1 only when the picked half differs from the current one, and then 12 hours are
		 // added or removed. Example: 14:30 with "am" picked becomes 02:30.
		 b = e.data == 0;
		 i = 1;
		 if (mDate.getHours() < 12) {
		     if (b) i = 0;
		 } else {
		     if (!b) i = 0;
		 }

		 if (i != 0) {
		     if (b) {
			 mDate.addHours(-12);
		     } else {
			 mDate.addHours(12);
		     }
 		 }
		 enforceLimitsAndUpdate();
		 sendEvent();
		 return true;
	   case Event.EVENT_ALARM: // key input alarm fired
		 // Falls through to super.receiveEvent after committing the typed year.
		 handleKeyInputAlarm();
		 break;
        }

	return super.receiveEvent(e);
    }

    /**
     * When the new month would fall before the minimum in the minimum's year, the date moves one
     * year later instead of being clamped. Example: minimum March 2020, date in 2020, January
     * picked gives January 2021. The maximum is handled the same way in the other direction. A
     * null limit throws NullPointerException, which ends these year shifts; the clamp afterwards
     * still runs.
     */
    void handleMonthChange(int mon) {

	mDate.setMonth(mon);
	try {
	    if (mDate.getYear() == mMinDate.getYear()) {
		if (mDate.getMonth() < mMinDate.getMonth())
		    mDate.addYears(1);
	    } else if (mDate.getYear() == mMaxDate.getYear()) {
		if (mDate.getMonth() > mMaxDate.getMonth())
		    mDate.addYears(-1);
	    }
	} catch (NullPointerException ex) { }
	enforceLimitsAndUpdate();
	sendEvent();
    }

    void handleDayChange(int day) {

	// Picking the 29th in February advances the year until it is a leap year. Example: February
	// 2023 becomes February 29, 2024.
	if (mDate.getMonth() == 2) {
	    if (day == 29) {
		while (!mDate.isLeapYear()) {
		    mDate.addYears(1);
		}
	    }
	}
	mDate.setDay(day);
	try {
	    // The year shift only applies when the year and month match the limit, as in
	    // handleDayChange's minimum case; a missing limit ends it through the caught exception.
	    if ((mDate.getYear() == mMinDate.getYear()) &&
		(mDate.getMonth() == mMinDate.getMonth())) {
		if (day < mMinDate.getDay())
		    mDate.addYears(1);
	    } else if (mDate.getMonth() == mMaxDate.getMonth()) {
		if (mDate.getYear() == mMaxDate.getYear()) {
		    if (day > mMaxDate.getDay())
			mDate.addYears(-1);
		}
	    }
	} catch (NullPointerException ex) { }
	enforceLimitsAndUpdate();
	sendEvent();
    }

    void handleKeyInputAlarm() {
	int year;
        // Cleared first, so resetKeyInput and getDate won't flush it twice.
        mKeyInputAlarm = null;
	try {
            String s = mYearTextView.getText();
             // Only a complete four-digit entry is applied; a partial one such as "20" is dropped
             // and the label shows the current year again.
             if (s.length() == 4) {
		year = StringUtils.toInt(s);
		mDate.setYear(year);
		enforceLimitsAndUpdate();
		sendEvent();
	     } else {
		mYearTextView.setText(String.
		    valueOf(mDate.getYear()));
	     }
	} catch (Exception ex) {
		 System.err.println("DateTimeEditor: caught " +
			"exception handling Alarm: " + ex);
		 ex.printStackTrace();
	}
    }

    protected void adjustPickerWindow(PickerWindow w, View view) {
	int dx,dy,adjust;
	Rect r, globalRect, pickerFrame;
    
    	adjust = dx = dy = 0;
    	r = new Rect();
    	view.getFrame(r);
    	// Places the picker 3 pixels left of the label and centers it vertically on it. Example: a
    	// label 11 high and a picker 51 high give a vertical offset of -20.
    	r.translate(-3,(view.getHeight()-w.getHeight())/2);
    	globalRect = localToGlobal(r);
    	w.setPosition(globalRect.left,globalRect.top);
    
    	// keep the picker inside the window
    	pickerFrame = w.getFrame();
    	globalRect = mWindow.getFrame();
    	// An edge that reaches or passes the window's bottom moves the picker up by the overlap.
    	// On the right, it moves left by the overlap plus 2 pixels of margin.
    	if (pickerFrame.bottom >= globalRect.bottom) {
    	    adjust++;
    	    dy = globalRect.bottom - pickerFrame.bottom;
    	}
    	if (pickerFrame.right >= globalRect.right) {
    	    adjust++;
    	    dx = globalRect.right - (pickerFrame.right + 2);
    	}
    	if (adjust!=0) w.setPosition(pickerFrame.left + dx,pickerFrame.top + dy);
    }

    protected void showMonthPicker() {
	int i;
	PickerWindow w;
	String list[] = new String[12];

	for (i=0; i < 12; i++) {
	    list[i] = getMonthString(i+1);
	}

	// The picker index is zero-based, so the 1-based month is lowered by one.
	w = new StringPickerWindow(list,mDate.getMonth()-1,false);
	w.setEvent(this,SystemEventIds.DATE_TIME_EDITOR_MONTH_CHANGE);
	adjustPickerWindow(w,mMonthTextView);
	w.show();
    }

    protected void showDayPicker() {
	PickerWindow w;
	// The range follows the current month's length, so February may offer only 1 to 28.
	w = new PickerWindow(1,mDate.getMaxDaysInMonth(),
		     mDate.getDay());
	w.setEvent(this,SystemEventIds.DATE_TIME_EDITOR_DAY_CHANGE);
	adjustPickerWindow(w,mDayTextView);
	w.show();
    }

    protected void showYearPicker() {
	PickerWindow w;
	int minYear,maxYear,year;

	// Without limits the year range is 0 to 4000.
	minYear = 0; maxYear = 4000;
	if (mMinDate != null) minYear = mMinDate.getYear();
	if (mMaxDate != null) maxYear = mMaxDate.getYear();
	year = mDate.getYear();

    	w = new PickerWindow(minYear,maxYear,year);
    	w.setEvent(this,SystemEventIds.DATE_TIME_EDITOR_YEAR_CHANGE);
    	adjustPickerWindow(w,mYearTextView);
    	w.show();
    }

    protected void showHourPicker() {
	int i;
	PickerWindow w;
	i = mDate.getHours();
	// Converts 24-hour time to the picker's 1 to 12. Example: 13 to 23 become 1 to 11, 0 becomes
	// 12, and 12 stays 12.
	if (i > 12) {
	    i -= 12;
	} else { if (i < 1) i = 12; }

	w = new PickerWindow(1,12,i);
	w.setEvent(this,SystemEventIds.DATE_TIME_EDITOR_HOUR_CHANGE);
	adjustPickerWindow(w,mHourTextView);
 	w.show();
    }

    protected void showMinutePicker() {
	int i;
	PickerWindow w;
	String list[] = new String[60];

	for (i=0; i < 60; i++) {
	    String s = String.valueOf(i);
	    if (i < 10) s = "0" + s;
	    list[i] = s;
	}

	// List entries are zero-padded, so the minute itself is the picker index.
	w = new StringPickerWindow(list,mDate.getMinutes());
	w.setEvent(this,SystemEventIds.DATE_TIME_EDITOR_MINUTE_CHANGE);
	adjustPickerWindow(w,mMinuteTextView);
	w.show();
    }

    protected void showAMPMPicker() {
	int i;
	PickerWindow w;
	String list[] = {"am", "pm"};

	// Ends as 0 for morning hours and 1 for afternoon ones, matching the positions of "am" and
	// "pm" in the list.
	i = 0;
	if (mDate.getHours() < 12)
	    i = 1;

	i = 1 - i;

	w = new StringPickerWindow(list,i,false);
	w.setEvent(this,SystemEventIds.DATE_TIME_EDITOR_AMPM_CHANGE);
	adjustPickerWindow(w,mAMPMTextView);
	w.show();
    }

    protected String getMonthString() {
	return getMonthString(mDate.getMonth());
    }

    /**
     * Month numbers are 1 to 12. The medium format keeps the first three characters of the full
     * name. Any other format, including the time layout, yields an empty string.
     */
    protected String getMonthString(int mon) {
        String s = "";

        switch (mFormat) {
	  case FORMAT_DATE_LONG: s = Date.getMonthString(mon); break;
	  case FORMAT_DATE_MEDIUM: 
	    s = Date.getMonthString(mon); 
	    s = s.substring(0,3);
	    break;
    	  case FORMAT_DATE_SHORT: s = String.valueOf(mon); break;
        }

	return s;
    }

    public void paint(Pen p) {
	Rect r;

	r = getBounds();
	drawBackground(p,r);
	paintChildren(p);
    }

    /**
     * When enabled, fills the frame color, insets 2 pixels and draws the background 7 pixels
     * narrower to leave a strip for the arrows. When disabled, the control is outlined instead,
     * and a strip 5 pixels wide is filled at the right edge.
     */
    protected final void drawBackground(Pen p, Rect r) {
	if (isEnabled()) {
	  p.setColor(mStyle.getFrameColor(isFocused()));
	  p.fillRoundRect(r,2,2);
	  r.inset(2,2);
	  r.right -= 7;
	  p.setColor(mStyle.getBackgroundColor(false));
	  p.fillRoundRect(r,2,2);
	  Style.drawPickerArrows(p,mStyle, r.right+2,r.top + 1,isFocused());
	} else {
	  p.setColor(mStyle.getBackgroundColor(false));
	  p.fillRoundRect(r,2,2);
	  p.setColor(mStyle.getColor(10));
	  p.drawRoundRect(r,2,2);
	  r.left = r.right-6;
	  r.right--;
	  p.fillRect(r);
	}
    }

    public boolean eventKeyUp(char key, Event e) {
	switch (key) {
	  case '\n':
	  case '\r':
	    // Enter only advances focus after digits or letters were typed into a field; otherwise it
	    // falls through to super.eventKeyUp. The missing break sends typed-in entries on to the
	    // focus advance below.
	    if (!mKeyEntry) 
		return super.eventKeyUp(key,e);
	  case ' ':
	  case '.':
	  case ',':
	    return advanceFocusInWindow();
	}

     	return super.eventKeyUp(key,e);
    }

    public void setFocusedChild(View child, boolean changeWindowFocus) {
        super.setFocusedChild(child, changeWindowFocus);
        // Changing the focused label discards partial input and commits any pending year.
        resetKeyInput();
    }

    public boolean eventKeyDown(char key, Event e) {
      char c;
      int i,i2;
      View v;
      boolean b;
      
      // Keys at or below 0 and 0xffff are left unhandled for other handlers.
      if (key <= 0 || key == 0xffff) return false;
 
      c = (char)e.data;
      v = getFocusedChild();
      // Only digits are accepted, except that the am/pm label and a month label showing names also
      // take letters. Other keys are consumed and ignored.
      if (((!Character.isDigit(c)) && (v != mAMPMTextView)) && 
	  ((v != mMonthTextView) || (mFormat == DateTimeEditor.FORMAT_DATE_SHORT))) return true;
      i2 = Hardware.getAbsoluteTime();
      i = i2 - mLastKeyTime;
      // Keys more than 2 time units apart start a new entry rather than extending the old one.
      if (i > 2) {    
        mKeyString = "";
      }
      mLastKeyTime = i2;
      mKeyString = mKeyString + Character.toLowerCase(c);
      if (c != '\r') mKeyEntry = true;
      if (v == null) return true;
      if (v == mMonthTextView) {
        if (mFormat == DateTimeEditor.FORMAT_DATE_SHORT) {
          i2 = StringUtils.toInt(mKeyString, 0);
          // Each digit is applied at once. Example: "1" sets January and "12" then sets December,
          // while "13" clears the entry and leaves the month unchanged.
          if ((i2 < 1) || (i2 > 12)) mKeyString = "";
          else handleMonthChange(i2);
          return true;
        }
        int j = 0;
        // The first month whose name starts with the typed prefix wins. Example: "ma" selects
        // March before May. With no match nothing changes, and the prefix is kept.
        for (i = 0; i < 12; i++) {
          String s = Date.getMonthString(i+1);
          if (s.toLowerCase().startsWith(mKeyString)) {
          j = i;
          break; 
          }
        }
        if (i < 12) handleMonthChange(j+1);
        return true;
      }
      if (v == mDayTextView) {
        int j = 1, k = mDate.getMaxDaysInMonth();
        
        i2 = StringUtils.toInt(mKeyString,0);
        if ((i2 < j) || (i2 > k)) mKeyString = "";
        else { handleDayChange(i2); }
        // After two digits the entry restarts. Example: "3" then "1" sets the 3rd and then the
        // 31st.
        if (mKeyString.length() > 1) mKeyString = "";
  
        return true;
      }
      if (v == mYearTextView) {
        // The year is only shown here; it is written to mDate when the 2-unit alarm fires, and
        // each new digit restarts that alarm.
        mYearTextView.setText(mKeyString);
        
        // the typed year is applied once the alarm fires
        if (mKeyInputAlarm != null) {
        mKeyInputAlarm.deactivate();
        }
          mKeyInputAlarm = new Alarm(2, this);
          mKeyInputAlarm.activate();
          if (mKeyString.length() > 3) mKeyString = "";
          return true;
      }
      if (v == mHourTextView) {
        int j = 12;
        i2 = StringUtils.toInt(mKeyString, 0);
        // A two-digit value above 12 restarts the entry with the last digit. Example: "1" then "5"
        // gives hour 5, not 15.
        if (i2 > j) {
          mKeyString = String.valueOf(Character.toLowerCase(c));
          i2 = StringUtils.toInt(mKeyString, 0);
        }
        if (i2 < 1) {
        mKeyString = ""; 
        } else {

          // The same half-of-day rule as the hour picker keeps am or pm unchanged.
          if (mDate.getHours() < 12) {
            i2 = i2 == 12 ? 0 : i2; 
          } else {
            i2 = i2 < 12 ? i2 + 12 : i2; 
          } 
          mDate.setHours(i2);
          enforceLimitsAndUpdate();
          sendEvent();
        } 
        if (mKeyString.length() > 1) mKeyString = "";
          return true;
      }
        
        if (v == mMinuteTextView) {
          int j = 59;
          i2 = StringUtils.toInt(mKeyString, 0);
          // Example: "7" sets 7 minutes, and then "75" is out of range, so the entry clears and 7
          // stays.
          if ((i2 < 0) || (i2 > j)) {
            mKeyString = "";
            } else {

            mDate.setMinutes(i2); 
            enforceLimitsAndUpdate();
            sendEvent();
          }
              
          if (mKeyString.length() > 1) mKeyString = "";
            return true;
        } 
        if (v == mAMPMTextView) {
          // Only the first typed letter matters, and the entry is cleared each time. 'a' or 'p'
          // flips the half of the day when it differs from the current one, as with the am/pm
          // picker.
          c = mKeyString.charAt(0);
          mKeyString = "";
          b = c == 'a';
          if (c != 'a') {
            if (c != 'p') {
            return true;
            }
            b = false;
          } 
            i2 = 1;
              if (mDate.getHours() < 12) {
                if (b) i2 = 0; 
              } else if (!b) i2 = 0; 
        
              if (i2 != 0) {
                if (b) {
                  mDate.addHours(-12);
                } else {
                  mDate.addHours(12);
                } 
              } 
              enforceLimitsAndUpdate();
              sendEvent();
          } 
	  return true;
    }

    /**
     * Besides clearing the typed text, this commits a pending year through handleKeyInputAlarm.
     */
    void resetKeyInput() {
	mKeyEntry = false;
	mLastKeyTime = 0;
	mKeyString = "";
	if (mKeyInputAlarm != null) {
	    mKeyInputAlarm.deactivate();
	    handleKeyInputAlarm();
	}
    }

    public boolean eventWidgetUp(int key, Event e) {
        switch (key) {
          // Code -1 clears the entry; code -3 only commits a pending year and keeps the typed
          // text.
          case -1: 
            resetKeyInput();
            break;
          case -3: 
            if (mKeyInputAlarm != null) {
              mKeyInputAlarm.deactivate();
              handleKeyInputAlarm();
            } 
        }
        return super.eventWidgetUp(key, e);
    }

    public boolean eventWidgetDown(int key, Event e) {
        switch (key) {
          case -8: 
          case -7: 
          case -6: 
          case -5: 
          case -2: 
          case -1: 
            resetKeyInput();
            break;
        }	
        return super.eventWidgetDown(key, e);
    }

    /**
     * The limit is copied and put in mDate's time zone, so later changes to d don't affect it.
     * mDate must already be set.
     */
    public final void max(Date d) { 
	mMaxDate = new Date(d); 
        mMaxDate.setTimeZone(mDate.getTimeZone());
	enforceMaxLimit();
	update();
    }

    public final void min(Date d) { 
	mMinDate = new Date(d); 
        mMinDate.setTimeZone(mDate.getTimeZone());
	enforceMinLimit();
	update();
    }

    public final void limitToUnixEpoch() {
        Date d;
	TimeZone tz;
        tz = mDate.getTimeZone();
	// The limits are Unix time 0 and 0x7fffffff, the largest signed 32-bit value, both read as
	// local time.
	d = new Date(0,tz);
	d.setUnixTimeLocal(0);
	min(d);
	d = new Date(0,tz);
	d.setUnixTimeLocal(0x7fffffff);
	max(d);
    }

    public final void limitToDangerEpoch() {
        Date d;
	TimeZone tz;
        tz = mDate.getTimeZone();
	d = new Date(0,tz);
	// The lower limit is set from GMT time 0 and the upper one from local time 0x7fffffff.
	d.setDangerTimeGMT(0);
	min(d);
	d = new Date(0,tz);
	d.setDangerTimeLocal(0x7fffffff);
	max(d);
    }

    /**
     * Works from the year downward: once a field is later than the minimum's, the rest are kept;
     * otherwise it is raised and the next field is checked. Example: minimum 2020-03-15 and date
     * 2019-07-01 give 2020-07-01, as July is already after March.
     */
    protected final void enforceMinLimit() {
	if ((mMinDate == null) || mDate.getYear() > mMinDate.getYear()) return;
	mDate.setYear(mMinDate.getYear());
	if (mDate.getMonth() > mMinDate.getMonth()) return;
	mDate.setMonth(mMinDate.getMonth());
	if (mDate.getDay() > mMinDate.getDay()) return;
	mDate.setDay(mMinDate.getDay());
	if (mDate.getHours() > mMinDate.getHours()) return;
	mDate.setHours(mMinDate.getHours());
	if (mDate.getMinutes() > mMinDate.getMinutes()) return;
	mDate.setMinutes(mMinDate.getMinutes());
	if (mDate.getSeconds() > mMinDate.getSeconds()) return;
	mDate.setSeconds(mMinDate.getSeconds());
    }

    /**
     * Mirrors enforceMinLimit, lowering fields from the year down until one is already earlier
     * than the maximum's.
     */
    protected final void enforceMaxLimit() {
	if ((mMaxDate == null) || mDate.getYear() < mMaxDate.getYear()) return;
	mDate.setYear(mMaxDate.getYear());
	if (mDate.getMonth() < mMaxDate.getMonth()) return;
	mDate.setMonth(mMaxDate.getMonth());
	if (mDate.getDay() < mMaxDate.getDay()) return;
	mDate.setDay(mMaxDate.getDay());
	if (mDate.getHours() < mMaxDate.getHours()) return;
	mDate.setHours(mMaxDate.getHours());
	if (mDate.getMinutes() < mMaxDate.getMinutes()) return;
	mDate.setMinutes(mMaxDate.getMinutes());
	if (mDate.getSeconds() < mMaxDate.getSeconds()) return;
	mDate.setSeconds(mMaxDate.getSeconds());
    }


    /**
     * Keeps mKeyString non-null so eventKeyDown can append to it.
     */
    private final void initKeyString() { mKeyString = ""; }

    public DateTimeEditor() {
	this(new Date());
    }

    public DateTimeEditor(Date d) {
	this(d,FORMAT_DATE_MEDIUM);
    }

    public DateTimeEditor(Date d, int format) {

	initKeyString();
	setAcceptFocus(true);
	setHasBorder(true);
	setHeight(STD_HEIGHT);
	// The format must be set before the date, because setDate calls update, which writes into the
	// labels the layout creates.
	setFormat(format);
	setDate(d);
    }
}
