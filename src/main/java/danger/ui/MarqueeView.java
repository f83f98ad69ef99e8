package danger.ui;

import danger.system.Hardware;

import java.util.Vector;

class MarqueeView extends View
{
    static final int SCROLL_AMOUNT = -3;
    static final int SCROLL_DELAY = 2;

    int mScrollPosition;
    int mTextYOffset;
    int mDelay;

    TitleBarNotifier mNotifier;

	void initialize()
	{
		int ascent = TitleBarNotifier.sFont.getAscent();
		int h = ascent + TitleBarNotifier.sFont.getDescent();

		// vertically center the text line in the view
		mTextYOffset = (getHeight() / 2) - (h / 2) + ascent;
	}

    public void paint(Pen pen)
    {
		Rect b = getBounds();
		
        drawMessage(pen, mScrollPosition, mTextYOffset, b);
    }

	void drawMessage(Pen pen, int x, int y, Rect bounds)
	{
		Vector v = mNotifier.mList;
		int index = mNotifier.mCurrentIndex;
		
		pen.setColor(mStyle.getLabelColor(false));
		pen.setFont(TitleBarNotifier.sFont);
	
		MarqueeAlert alert = (MarqueeAlert)v.elementAt(index);
		
		if (alert == null || alert.getText() == null)
			return;
		pen.drawText(x, y, alert.getText());
	}
	
	int idle()
	{
		// Until mDelay is reached nothing scrolls and 0 is returned.
		if (Hardware.getAbsoluteTime() < mDelay)
			return 0;
		
		// our model is whatever we happen to be displaying lately...
		MarqueeAlert alert = (MarqueeAlert)mNotifier.mList.elementAt(mNotifier.mCurrentIndex);
		
		if (alert == null)
		{	
			return 0;
		}	

		// Returns 200 after a scroll step and 0 once there is nothing left to scroll.
		int delay = 200;
		Rect b = getBounds();
		int w = b.right - b.left;

		int textWidth = alert.mTextWidth;
		// keep scrolling while the text is wider than the view and its end is not yet visible
		if (textWidth >= w && (textWidth + mScrollPosition + 6 + 5) >= w)
		{
			mScrollPosition += SCROLL_AMOUNT;
		}
		else
			delay = 0;
		
		return delay;
	}
	
    public MarqueeView(TitleBarNotifier n)
    {
        mNotifier = n;
    }
}
