/*
 * Holds one marquee message: its text, capped in length, an optional icon, and a loop counter that
 * is counted down until the alert counts as expired.
 */
package danger.ui;

import danger.SystemStrings;

public class MarqueeAlert implements SystemStrings
{
	/**
	 * Longer text is cut to its first 57 characters plus one ellipsis character, giving 58.
	 */
	static final int MARQUEE_MAX_CHARS = 60;
	String mText;
	Bitmap mIcon;
	int mTextWidth;
	int mLoop;
	int mExpiration;
	
	public int getLoop()
	{
		return mLoop;
	}
	
	public void setLoop(int loop)
	{
		mLoop = loop;
	}
	
	/**
	 * Counts down by n and clamps at zero, so a large step cannot go negative.
	 */
	public void advanceLoopIndex(int n)
	{
		mLoop = mLoop - n;
		
		if (mLoop < 0)
			mLoop = 0;
	}
	
	public Bitmap getIcon()
	{
		return mIcon;
	}
	
	public String getText()
	{
		return mText;
	}

    public void setText(String text)
    {
        if (text != null && text.length() > MARQUEE_MAX_CHARS)
        {
            String s = text.substring(0, MARQUEE_MAX_CHARS -3);
            text = s + '\u2026';
        }
        mText = text;
    }

	/**
	 * True once the counter reaches zero, and also for a negative start value.
	 */
	public boolean hasExpired()
	{
		if (mLoop <= 0)
			return true;
		else
			return false;
	}
	
	public MarqueeAlert(String text, int loop)
	{
		this(text, null, loop);
	}

	/**
	 * With a loop of -1, hasExpired returns true from the start.
	 */
	public MarqueeAlert(String text, Bitmap icon)
	{
		this(text, icon, -1);
	}

	public MarqueeAlert(String text, Bitmap icon, int loop)
	{
        if (text != null && text.length() > MARQUEE_MAX_CHARS)
        {
            String s = text.substring(0, MARQUEE_MAX_CHARS -3);
            text = s + '\u2026';
        }

		mText = text;
		mIcon = icon;
		mLoop = loop;
	}
}
