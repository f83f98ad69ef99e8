/*
 * Keeps a chat transcript as a doubly linked list of word-wrapped ChatLine rows and paints the
 * part that fits in the view, with the newest row at the bottom. Each add call wraps its text with
 * the line breaker for its type's font and appends the rows. It then drops the oldest rows while
 * the stored character count exceeds the limit. mBottomDisplayLine and mCurrentSelection move
 * together in every scroll, append and trim, and paint walks upward from that row through mPrev.
 */
package danger.ui;

import danger.internal.BitmapIDs;
import danger.system.Bitmaps;
import danger.util.LineBreaker;

/**
A un-lettered view, specialized to store a chat room discussion, formatted
in a scroll-able, word wrapped list.
*/
public class LogView extends View
{
    /**
     * Frame width in pixels; the text area is the bounds inset by this, and the wrap width
     * subtracts four times it.
     */
    static final int BORDER = 2;
    static final int LEADING = 2;

	/**
	 * Maximum total characters kept, compared against mTextSize in trimForLength.
	 */
	private int mLimit;
	/**
	 * Sum of the text lengths of every row still in the list.
	 */
	private int mTextSize;

	private int mNumDisplayLines;
	private int mNumLines;
    /**
     * How many rows the bottom visible row sits above mTail; zero means the view shows the newest
     * row.
     */
    private int mCurrentSelection;

	/**
	 * Holds the bold font's ascent plus descent and serves as the baseline offset of a row.
	 */
	private int mAscent;
	private int mLineHeight;

	private ChatLine mHead; // head of the list, next pointing down.
	private ChatLine mBottomDisplayLine; // last line in the current display.
	private ChatLine mTail; // tail of the list, end of the discussion.
    private Font mPlainFont = Font.findSystemFont();
    private Font mBoldFont = Font.findBoldSystemFont();
    private Font mItalicFont = Font.findItalicSystemFont();

    private LineBreaker mPlainLineBreaker;
    private LineBreaker mBoldLineBreaker;
    private LineBreaker mItalicLineBreaker;

    private boolean mFirstMissed; // set while scrolled up, so the next added line is marked as missed.

    private String mTitle;
    private Font mTitleFont;

	public void paint(Pen pen)
	{
        Rect bounds = getBounds();
		int y;

		ChatLine cl = mBottomDisplayLine;
		pen.push();
        pen.setColor(mStyle.getBackgroundColor(false));
        pen.fillRect(bounds);

        // Draw the background...and the frame...
        pen.setColor(mStyle.getFrameColor(isEnabled(), isFocused()));
        pen.setSize(BORDER, BORDER);
        bounds.right--;
        bounds.bottom--;
        pen.drawRoundRect(bounds, 3, 3);
        bounds.right++;
        bounds.bottom++;

        // Draw the title...
        if (mTitle != null)
        {
            pen.setColor(mStyle.getBackgroundColor(false));
            pen.fillRect(6,
                0,
                6 + mTitleFont.getWidth(mTitle) + 3,
                5);
              
            pen.setFont(mTitleFont);
            pen.setColor(mStyle.getLabelColor(false));
            pen.drawText(8,
                5,
                mTitle);
        }

		pen.pop();

        if (canScrollUp())
            Style.drawArrow(pen,
              mStyle,
              (bounds.left + bounds.right) / 2 - 1,
              0,
              5,
              3,
              false,//pressed?
              0);
        if (canScrollDown())
            Style.drawArrow(pen,
              mStyle,
              (bounds.left + bounds.right) / 2 - 1,
              bounds.bottom - 3,
              5,
              3,
              false,//pressed?
              1);
        
        bounds.inset(BORDER);
        
        // Draw the lines, word wrapped....
           
		int x = bounds.left;
		// Baseline of the bottom row: with a 15-pixel line height, 6 visible rows, mAscent 13 and
		// top 2, y = 75 + 13 + 2 = 90; rows are then drawn upward until y reaches the top edge or
		// the list runs out.
		y = (mLineHeight * (mNumDisplayLines - 1)) + mAscent + bounds.top;

        if (mTitle != null)
            y += BORDER;

        pen.setColor(mStyle.getTextColor(isEnabled(), false));
    
		while (y > bounds.top && cl != null)
		{
			Bitmap arr;
			// Type 1 is output, 2 is pending output and anything else is input; addLines picks its
			// line breaker by the same mapping, so wrapping matches the drawn font.
			switch (cl.mType)
			{
				case 1: // output
					pen.setFont(mPlainFont);
					arr = Bitmaps.get(BitmapIDs.ID_LOG_VIEW_OUT_ARROW);
					break;
				case 2: // pending output
					pen.setFont(mItalicFont);
					arr = Bitmaps.get(BitmapIDs.ID_LOG_VIEW_OUT_ARROW);
					break;
				default: // input
					pen.setFont(mBoldFont);
					arr = Bitmaps.get(BitmapIDs.ID_LOG_VIEW_IN_ARROW);
			}

			// Only the first wrapped row of a message gets a marker, and the missed marker
			// replaces the direction arrow.
			if (cl.mFirstLine == true)
            {
				if (cl.mFirstMissed == true)
					pen.drawBitmap(x - 2, y - Bitmaps.get(BitmapIDs.ID_LOG_VIEW_FIRST_MISSED).getHeight(),
						Bitmaps.get(BitmapIDs.ID_LOG_VIEW_FIRST_MISSED));
				else
					pen.drawBitmap(x + 1, y - arr.getHeight(), arr);
			}

			pen.drawText(x + 6, y, cl.mText);
			y -= mLineHeight;

			cl = cl.mPrev;
		}
	}

	public void setSize(int w, int h)
	{
        super.setSize(w, h);
        // The breakers are rebuilt on each resize with the view width minus four border widths, so
        // width 200 wraps at 192.
        mPlainLineBreaker = new LineBreaker("", mPlainFont, w - (BORDER * 4), 0);
        mBoldLineBreaker = new LineBreaker("", mBoldFont, w - (BORDER * 4), 0);
        mItalicLineBreaker = new LineBreaker("", mItalicFont, w - (BORDER * 4), 0);
        Rect bounds = getBounds();
        bounds.inset(BORDER);
        // Whole rows that fit in the inset bounds; integer division drops a partial row.
        mNumDisplayLines = bounds.getHeight() / mLineHeight;
	}
	
	public void addInput(String line)
	{
		addLines(line, 0);
	}
	public void addOutput(String line)
	{
		addLines(line, 1);
	}
	public void addOutputPending(String line)
	{
        addLines(line, 2);
	}
	void addLines(String line, int type)
	{
        int breaker = 0;
        int oldBreaker;
        boolean addingFirstLine = true;
		String lineToDraw;
        
        // While the newest row is showing nothing is unseen, so a pending missed mark is dropped.
        if (mCurrentSelection == 0)
            mFirstMissed = false;

		ChatLine cl;

        LineBreaker lb;
		switch (type)
		{
			case 1:
				lb = mPlainLineBreaker;
                break;
			case 2:
				lb = mItalicLineBreaker;
                break;
			default:
				lb = mBoldLineBreaker;
    	}
    	
        lb.setText(line);

        // Each pass takes the text up to the next break as one row; only the first row is flagged
        // as the message start and carries the missed mark, which is then cleared.
        while (breaker < line.length())
        {
            oldBreaker = breaker;
			breaker = lb.nextLineBreak(oldBreaker);
			lineToDraw = line.substring(oldBreaker, breaker);
			cl = new ChatLine(lineToDraw, type, addingFirstLine, mFirstMissed);
			addingFirstLine = false;
            mFirstMissed = false;
			addLine(cl, type);
        }
		trimForLength(); // deletes history...
	}

	public void addLine(ChatLine cl, int type)
	{
        Rect b;
		b = getBounds();
	
		// Captured before appending, because appending moves mTail.
		boolean wasAtTail = (mBottomDisplayLine == mTail);
		
		mNumLines++;
		mTextSize += cl.mText.length();
		
		b.inset(BORDER);
		int numDisplayLines = b.getHeight() / mLineHeight;

		// The first row becomes head, tail and bottom row at once, leaving the offset at zero.
		if (mHead == null)
		{
			mHead = cl;
			mBottomDisplayLine = cl;
			mTail = cl;
			return;
		}
		else
		{
			mTail.mNext = cl;
			cl.mPrev = mTail;
			mTail = cl;
		}

        // Input rows (type 0) keep a scrolled-up view in place by growing the offset; output rows,
        // or any row added while at the bottom, snap the view to the new tail.
        if (wasAtTail == false && type == 0)
        {
            mCurrentSelection++;
        }
        else // back at the bottom...
        {
            mCurrentSelection = 0;
            mBottomDisplayLine = mTail;
        }
	}

	private final void trimForLength()
	{
		while (mTextSize > mLimit)
		{
			// if we're looking at the head, advance the bottom line.
			if (mNumDisplayLines >= mNumLines - mCurrentSelection && mCurrentSelection > 0)
            {
                mCurrentSelection--;
				mBottomDisplayLine = mBottomDisplayLine.mNext;
            }

			mTextSize -= mHead.mText.length();
			mHead.mNext.mPrev = null;
			mHead = mHead.mNext;
			mNumLines--;
		}
	}
	
	public boolean canScrollUp()
	{
		// Rows exist above the window when the rows from head to the bottom row outnumber the
		// visible rows: with 10 rows and 6 visible, offset 3 gives 7 and allows scrolling, offset
		// 4 gives 6 and does not.
		if (mNumLines - mCurrentSelection <= mNumDisplayLines)
			return false;
		else
			return true;
	}
	
	public boolean canScrollDown()
	{
		if (mCurrentSelection == 0)
			return false;
		else
			return true;
	}
	public void scrollUp()
	{
		if (!canScrollUp())
			return;

        mCurrentSelection++;

		mBottomDisplayLine = mBottomDisplayLine.mPrev;
        // Marks that the next appended row arrives while the user is looking at older rows.
        mFirstMissed = true;
	}
	public void scrollDown()
	{
		if (!canScrollDown())
			return;

        mCurrentSelection--;

		mBottomDisplayLine = mBottomDisplayLine.mNext;

		if (mCurrentSelection == 0)
			mFirstMissed = false;
	}

	public void pageUp()
	{
		int i = mNumDisplayLines;
		// The pre-decrement moves at most one less than a page, so one row stays on screen; with 6
		// visible rows it moves up to 5, fewer if the head is reached.
		while (--i > 0 && canScrollUp())
		{
            mCurrentSelection++;
			mBottomDisplayLine = mBottomDisplayLine.mPrev;
		}
        mFirstMissed = true;
	}

	public void pageDown()
	{
		int i = mNumDisplayLines;
		while (--i > 0 && canScrollDown())
		{
            mCurrentSelection--;
			mBottomDisplayLine = mBottomDisplayLine.mNext;
		}

		if (mCurrentSelection == 0)
			mFirstMissed = false;
	}

    public void setTitle(String title)
    {
        // The title font is looked up only once, and the view repaints only when the title
        // changes.
        if (mTitle == null || !mTitle.equals(title))
        {
            mTitle = title;
            if (mTitleFont == null)
                mTitleFont = Font.findFont("HamiltonCond5");
            invalidate();
        }
    }
    
	public String getStringValue()
	{
		ChatLine cl = mHead;
		String s = "";
		while (cl != null)
		{
			// Output rows, pending or sent, get '<' and input rows get '>'; a newline is added
			// unless the row already ends with one.
			if (cl.mType != 0)
				s += '<';
			else
				s += '>';

			s += cl.mText;

			if (cl.mText.charAt(cl.mText.length() - 1) != '\n')
				s += '\n';

			cl = cl.mNext;
		}
		return s;
	}

	public void outputNoLongerPending()
	{
		ChatLine cl = mHead;
		for ( ; cl != null; cl = cl.mNext)
		{
			// Pending rows become plain output, so the next paint draws them in the plain font
			// instead of italic.
			if (cl.mType == 2)
				cl.mType = 1;
		}
	}

	/**
	@param limit			The max chat room history size in characters.
	*/
	public LogView(int limit)
	{
		// Field initializers have already loaded the fonts, so the bold metrics are available
		// here.
		mAscent = mBoldFont.getAscent() + mBoldFont.getDescent();
		mLineHeight = mAscent + LEADING;
		mLimit = limit;
        // setSize divides by mLineHeight, so the two lines above must run first; it also builds
        // the line breakers addLines needs.
        setSize(20, 10);
	}

}
