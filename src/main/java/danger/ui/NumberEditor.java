/*
 * A numeric control that shows its value in a StaticText child. The value is snapped down to a
 * multiple of mIncrement and clamped to [mMin, mMax]. Tapping the text opens a PickerWindow, and
 * the picker's change event is fed back through setValue and sendEvent. Typed digits build up in
 * mKeyString and are shown at once. An Alarm commits them when it fires, or sooner when getValue,
 * loseFocus or opening the picker finalizes them. Taking focus throws away any uncommitted typing.
 */
package danger.ui;

import danger.app.Alarm;
import danger.app.Event;
import danger.app.SystemEventIds;
import danger.system.Hardware;
import danger.util.StringUtils;

public class NumberEditor extends Control
{
	protected static final int STD_HEIGHT = 17;
	protected static final int STD_WIDTH = 12;
	protected StaticText mNumberTextView;
	protected int mMin;
	protected int mMax;
	protected int mMaxCharLength;
	protected int mIncrement;
	protected int mLastKeyTime;
	protected String mKeyString;
	protected boolean mKeyEntry;
	protected Alarm mKeyInputAlarm;
	protected boolean mWrap;

	public void setRange(int min, int max)
	{
		mMin = min;
		mMax = max;
		// The digit count of mMax limits how many typed digits are kept: 250 gives 3. A negative
		// max also counts its '-'.
		mMaxCharLength = String.valueOf(mMax).length();
		// The child text is rebuilt so its width fits the new range. min() and max() do not
		// rebuild it.
		removeAllChildren();
		layout();
	}

	public void setWrap(boolean wrap)
	{
		mWrap = wrap;
	}

	protected final void layout()
	{
		String s = "";
		if(mMin < 0)
			s = "-";
		// Builds a width template with one '0' per digit of mMax, prefixed by '-' when mMin is
		// negative. For example, min -5 and max 250 give "-000". When mMax is zero or less, no
		// zeros are added.
		for(int i = mMax; i > 0; i /= 10)
			s = (new StringBuffer()).append(s).append('0').toString();

		StaticText text = new StaticText(s);
		text.setFont(mStyle.getLabelFont(true));
		text.setAlignment(1);
		text.setAcceptFocus(true);
		text.setPosition(3, 3);
		// Tapping the text sends NUMBER_EDITOR_SELECT back to this editor, which opens the picker.
		text.setEvent(this, SystemEventIds.NUMBER_EDITOR_SELECT);
		addChild(text);
		text.show();
		mNumberTextView = text;
		// The control is the text's width plus 13 pixels for the frame and arrows, and always 17
		// pixels tall.
		setSize(STD_WIDTH + text.getWidth() + 1, STD_HEIGHT);
	}

	public void enable()
	{
		mNumberTextView.setFont(mStyle.getLabelFont(true));
		super.enable();
	}

	public void disable()
	{
		mNumberTextView.setFont(mStyle.getLabelFont(false));
		super.disable();
	}

	protected void adjustPickerWindow(PickerWindow picker, View view)
	{
		Rect rect = new Rect();
		int delta_x = 0;
		int delta_y = 0;
		boolean needs_adjustment = false;
		view.getFrame(rect);
		// Shifts left by the text's 3-pixel inset and centres the picker vertically on the view.
		rect.translate(-3, (view.getHeight() - picker.getHeight()) / 2);
		Rect globalRect = localToGlobal(rect);
		picker.setPosition(globalRect.left, globalRect.top);
		Rect r = picker.getFrame();
		Rect desktop = mWindow.getFrame();
		// If the picker reaches past the window's bottom or right edge, it is moved up or left.
		// The right edge keeps 2 pixels of margin: with r.right 250 and desktop.right 240, delta_x
		// is -12.
		if(r.bottom >= desktop.bottom)
		{
			needs_adjustment = true;
			delta_y = desktop.bottom - r.bottom;
		}
		if(r.right >= desktop.right)
		{
			needs_adjustment = true;
			delta_x = desktop.right - (r.right + 2);
		}
		if(needs_adjustment == true)
			picker.setPosition(r.left + delta_x, r.top + delta_y);
	}

	protected void ShowPicker()
	{
		// Pending typed digits are committed first, so the picker opens on the committed value.
		finalizeKeyInput();
		PickerWindow picker = new PickerWindow(mMin, mMax, mValue, mWrap);
		picker.setEvent(this, SystemEventIds.NUMBER_EDITOR_CHANGE);
		picker.setIncrement(mIncrement);
		adjustPickerWindow(picker, mNumberTextView);
		picker.show();
	}

	public boolean receiveEvent(Event event)
	{
		switch(event.type)
		{
		case SystemEventIds.NUMBER_EDITOR_SELECT: 
			ShowPicker();
			return true;

		case SystemEventIds.NUMBER_EDITOR_CHANGE: 
			// The picker's value goes through setValue, so it is snapped and clamped like any
			// other value.
			setValue(event.data);
			sendEvent();
			return true;

		// EVENT_ALARM commits the typed digits; it is then still passed to the superclass.
		case Event.EVENT_ALARM: 
			finalizeKeyInput();
			break;
		}
		return super.receiveEvent(event);
	}

	void finalizeKeyInput()
	{
		// No alarm means nothing is pending. Clearing the alarm before committing keeps the
		// getValue call below from committing a second time.
		if(mKeyInputAlarm == null)
			return;
		mKeyInputAlarm = null;
		try
		{
			int typed = StringUtils.toInt(mKeyString);
			// Snaps toward zero: increment 5 turns 23 into 20 and -23 into -20. An out-of-range
			// result only resets the text to the current value.
			int value = typed - typed % mIncrement;
			if(value >= mMin && value <= mMax)
			{
				setValue(value);
				sendEvent();
			} else
			{
				setValue(getValue());
			}
			mKeyString = "";
		}
		catch(Exception e)
		{
			System.err.println((new StringBuffer()).append("NumberEditor: caught exception handling Alarm: ").append(e).toString());
			e.printStackTrace();
		}
	}

	public void setSize(int width, int height)
	{
		// Width is at least STD_WIDTH and height is always STD_HEIGHT, whatever is asked.
		if(width < STD_WIDTH)
			width = STD_WIDTH;
		super.setSize(width, STD_HEIGHT);
	}

	public int getValue()
	{
		// Commits any pending typed digits, so callers read what the user typed rather than the
		// older value.
		if(mKeyInputAlarm != null)
		{
			mKeyInputAlarm.deactivate();
			finalizeKeyInput();
		}
		return super.getValue();
	}

	public void setValue(int value)
	{
		// Snaps first, then clamps, so a bound can be stored even when it is not a multiple. With
		// range 0..100 and increment 10, 137 becomes 130 and then 100. mIncrement must be nonzero.
		int snapped = value - value % mIncrement;
		if(snapped < mMin)
			snapped = mMin;
		else
		if(snapped > mMax)
			snapped = mMax;
		mNumberTextView.setText(String.valueOf(snapped));
		super.setValue(snapped);
	}

	public int getIncrement()
	{
		return mIncrement;
	}

	public void setIncrement(int increment)
	{
		mIncrement = increment;
	}

	public void paint(Pen pen)
	{
		Rect r = getBounds();
		drawBackground(pen, r);
		paintChildren(pen);
	}

	protected final void drawBackground(Pen pen, Rect rect)
	{
		if(isEnabled())
		{
			// The frame colour fills the whole rect, which is then inset 2 pixels. Seven more
			// pixels are kept free on the right for the picker arrows before the inner background
			// is filled. This changes the caller's rect.
			pen.setColor(mStyle.getFrameColor(isFocused()));
			pen.fillRoundRect(rect, 2, 2);
			rect.inset(2, 2);
			rect.right -= 7;
			pen.setColor(mStyle.getBackgroundColor(false));
			pen.fillRoundRect(rect, 2, 2);
			Style.drawPickerArrows(pen, mStyle, rect.right + 2, rect.top + 1, isFocused());
		} else
		{
			// When disabled, the control is outlined and a strip 5 pixels wide is filled at the
			// right where the arrows would be.
			pen.setColor(mStyle.getBackgroundColor(false));
			pen.fillRoundRect(rect, 2, 2);
			pen.setColor(mStyle.getColor(10));
			pen.drawRoundRect(rect, 2, 2);
			rect.left = rect.right - 6;
			rect.right--;
			pen.fillRect(rect);
		}
	}

	public boolean eventKeyUp(char c, Event event)
	{
		switch(c)
		{
		case 10: // '\n'
		case 13: // '\r'
			// Enter moves focus to the next control only after digits have been typed. Otherwise
			// the superclass handles it.
			if(mKeyEntry)
				return advanceFocusInWindow();
			break;

		default:
			return super.eventKeyUp(c, event);
		}
		return super.eventKeyUp(c, event);
	}

	public void takeFocus(boolean flag)
	{
		super.takeFocus(flag);
		resetKeyInput();
	}

	void resetKeyInput()
	{
		mKeyEntry = false;
		mLastKeyTime = 0;
		mKeyString = "";
		if(mKeyInputAlarm != null)
		{
			mKeyInputAlarm.deactivate();
			mKeyInputAlarm = null;
		}
	}

	public boolean eventKeyDown(char c, Event event)
	{
		if(c == 0 || c == '\uFFFF')
			return false;
		
		char key = (char)event.data;
		if(!Character.isDigit(key))
			return true;
		View view = getFocusedChild();
		int now = Hardware.getAbsoluteTime();
		// keep only the last mMaxCharLength digits typed
		if(mKeyString.length() == mMaxCharLength)
			mKeyString = mKeyString.substring(1, mMaxCharLength);
		mLastKeyTime = now;
		mKeyString = (new StringBuffer()).append(mKeyString).append(key).toString();
		mKeyEntry = true;
		// Only when the text child has focus is the display updated and the 2-unit alarm
		// restarted. Each keystroke pushes the commit back.
		if(view == mNumberTextView)
		{
			mNumberTextView.setText(mKeyString);
			if(mKeyInputAlarm != null)
				mKeyInputAlarm.deactivate();
			mKeyInputAlarm = new Alarm(2, this);
			mKeyInputAlarm.activate();
		}
		return true;
	}

	public void loseFocus()
	{
		// Losing focus commits typed digits at once instead of waiting for the alarm.
		if(mKeyInputAlarm != null)
		{
			mKeyInputAlarm.deactivate();
			finalizeKeyInput();
		}
		super.loseFocus();
	}

	public void min(int min)
	{
		mMin = min;
		// The current value is clamped again against the new bound. The text width is not
		// recomputed.
		setValue(mValue);
	}

	public void max(int max)
	{
		mMax = max;
		mMaxCharLength = String.valueOf(mMax).length();
		setValue(mValue);
	}

	private final void init()
	{
		mKeyString = "";
		// The default wrap is true; the four-argument constructor overwrites it.
		mWrap = true;
	}

	public NumberEditor()
	{
		// Value 0 in range 0..0.
		this(0, 0, 0);
	}

	public NumberEditor(int value, int min, int max)
	{
		this(value, min, max, true);
	}

	public NumberEditor(int value, int min, int max, boolean wrap)
	{
		init();
		// The order matters. mIncrement must be nonzero before setValue, and setRange creates
		// mNumberTextView, which setValue writes to.
		mIncrement = 1;
		mWrap = wrap;
		setRange(min, max);
		setAcceptFocus(true);
		setHasBorder(true);
		setValue(value);
	}
}
