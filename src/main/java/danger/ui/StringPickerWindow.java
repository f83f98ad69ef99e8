/*
 * A picker window that shows strings from an array indexed by mValue between mMin and mMax.
 * Previous and next wrap around at the ends. Keys typed within 2 time units of each other build a
 * lowercase prefix, and the first string that starts with it is selected. When no string matches,
 * the prefix is cleared. The constructor widens the window to the widest string plus 8 pixels.
 */
package danger.ui;

import danger.app.Event;
import danger.system.Hardware;

class StringPickerWindow extends PickerWindow {
	protected String[] mStrings;
	String mKeyString;
	int mLastKeyTime;

	protected String getCurrString()
	{
		return mStrings[mValue];
	}

	protected String getNextString()
	{
		String nextStr;
		if (mValue == mMax)
			nextStr = mStrings[mMin];
		else
			nextStr = mStrings[mValue + 1];

		return nextStr;
	}

	protected String getPrevString()
	{
		String prevStr;
		if (mValue == mMin)
			prevStr = mStrings[mMax];
		else
			prevStr = mStrings[mValue - 1];

		return prevStr;
	}


	public boolean eventKeyDown(char code, Event evt)
	{
		if ((code < 1) || ((char)-1 == code))
			return false;

		// A gap of more than 2 absolute-time units since the last key starts a new prefix.
		int now = Hardware.getAbsoluteTime();
		if (now - mLastKeyTime > 2)
			mKeyString = "";

		char keychar = (char) evt.data;
		mLastKeyTime = now;
		
		mKeyString = mKeyString + Character.toLowerCase(keychar);
		
		int i;
		int n = mStrings.length;
		for (i = 0; i < n; ++i) {
			String tmp = mStrings[i].toLowerCase();
			if (tmp.startsWith(mKeyString)) {
				mValue = i;
				invalidate();
				break;
			}
		}

		if (i == n) {
			mKeyString = "";
		}
		return true;
	}

	private final void this_()
	{
		mKeyString = "";
	}

	StringPickerWindow(String[] strings, int initvalue)
	{
		this(strings, initvalue, true);
	}

	StringPickerWindow(String[] strings, int initvalue, boolean showButtons)
	{
		super(0, strings.length - 1, initvalue, showButtons);
		this_();
		mStrings = strings;

		int maxwidth = 0;
		int i, n;
		n = strings.length;
		for (i = 0; i < n; ++i) {
			int w = mFont.getWidth(strings[i]);
			if (w > maxwidth)
				maxwidth = w;
		}
		setSize(maxwidth + 8, getHeight());
	}
}
