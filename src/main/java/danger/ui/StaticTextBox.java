/*
 * A read-only text control that wraps its text into lines with a LineBreaker and keeps one record
 * per line in mLineInfo. It paints either a window of mNumDisplayLines rows starting at
 * mFirstLine, or, in auto-resize mode, every visible row while its own height tracks the line
 * count. The font, border, focus, quote and auto-resize setters all call recalcTextArea before
 * wrap, because wrap reads the text area's width. The same work array, mWorkLineInfo, is filled
 * row by row in turn by wrap and by both draw methods. A carriage return while focused, or a
 * widget-up code of -2, calls sendEvent.
 */
package danger.ui;

import danger.app.Event;
import danger.util.LineBreaker;
import danger.util.LineInfo;
import danger.util.PackedIntVector;

public class StaticTextBox extends Control {
	public static final int JUSTIFY_LEFT = 0;
	public static final int JUSTIFY_CENTER = 1;
	public static final int JUSTIFY_RIGHT = 2;

	static final int FRAME_THICKNESS = 2;

	Font mFont;
	String mText;
	Rect mTextArea;
	int mBorderPadding;
	int mNumLines;
	int mLineHeight;
	int mFirstLine;
	int mNumDisplayLines;
	// each row stores: firstChar, numChars, pixelWidth, charsVisible, quoteLevel, quoteSpace
	PackedIntVector mLineInfo;
	int[] mWorkLineInfo;
	int mJustification;
	int mQuoteCharWidth;
	int mQuoteSpaceWidth;
	boolean mWantQuoteHack;
	boolean mAutoResize;
	private Rect mWorkRect;

	public void disableFocus()
	{
		setAcceptFocus(false);
	}

	public boolean eventWidgetUp(int key, Event evt)
	{
		if (key == -2) {
			sendEvent();
			return true;
		}
		return false;
	}

	/**
	 * Codes below 1 are ignored. A carriage return is consumed only while the control has focus;
	 * other keys go to the superclass.
	 */
	public boolean eventKeyUp(char pressed, Event evt) {
		if (pressed < 1)
			return false;
		if ('\r' == pressed) {
			if (isFocused()) {
				sendEvent();
				return true;
			} else {
				return false;
			}
		}

		return super.eventKeyUp(pressed, evt);
	}

	/**
	 * Without a border, a focusable box gets 1 pixel of padding and a non-focusable one gets 0.
	 * The rewrap is skipped while mTextArea has not been created yet.
	 */
	public void setAcceptFocus(boolean accept)
	{
		super.setAcceptFocus(accept);
		if (! getHasBorder()) {
			if (accept)
			mBorderPadding = 1;
			else
			mBorderPadding = 0;

			if (mTextArea != null) {
				recalcTextArea();
				wrap();
			}
		}
	}

	public int getBackgroundColor()
	{
		if (getAcceptFocus())
		return mStyle.getBackgroundColor(isFocused());
		else
		return super.getBackgroundColor();
	}
		

	/**
	 * The first line takes ascent plus descent; each further line takes one more pixel. Example:
	 * ascent 10, descent 3 and area height 40 give 13 for the first line, 27 left, 27 / 14 = 1
	 * more, so 2 display lines. mLineHeight keeps the +1 only when at least one line fits.
	 */
	void recalcTextArea()
	{
		getBounds(mTextArea);
		if (getHasBorder() || getAcceptFocus()) {
			mTextArea.inset(mBorderPadding, mBorderPadding);
			if (getTitle().length() != 0)
				mTextArea.top += 5;
		}

		mLineHeight = mFont.getAscent() + mFont.getDescent();
		int tah = mTextArea.getHeight();
		if (tah < mLineHeight) {
			mNumDisplayLines = 0;
		} else {
			mNumDisplayLines = 1;
			tah -= mLineHeight;
			++mLineHeight;
			mNumDisplayLines += (tah / mLineHeight);
		}
	}

	public void setAlignment(int align)
	{
		mJustification = align;
	}

	/**
	 * Moves the window one line toward the start of the text. It does nothing in auto-resize mode,
	 * where every line is shown.
	 */
	public boolean scrollDown()
	{
		if (mAutoResize)
			return false;
		if (0 == mFirstLine)
			return false;
		--mFirstLine;
		invalidate();
		return true;
	}

	/**
	 * Moves the window one line further into the text, only while lines remain below the last
	 * displayed row.
	 */
	public boolean scrollUp()
	{
		if (mAutoResize)
			return false;
		if (mNumDisplayLines + mFirstLine < mNumLines) {
			++mFirstLine;
			invalidate();
			return true;
		}
		return false;
	}

	protected void drawFrame(Pen pen, Rect bounds)
	{
		pen.setColor(getBackgroundColor());
		if (getHasBorder()) {
			if (isEnabled()) {
				// When enabled, the box is filled inside a 1-pixel inset; the left and top edges
				// are then moved back out before the 2-pixel frame is drawn.
				bounds.inset(1);
				// When disabled, it's fine to just draw a rect with
				// 1 pixel around the perimeter, but in the case of focused
				// and normal, we'll be clever and fill with background            
				if (!isTransparent())
				pen.fillRoundRect(bounds, 3, 3);
				bounds.left--;
				bounds.top--;
				pen.setColor(mStyle.getFrameColor(isFocused()));
				pen.setSize(FRAME_THICKNESS, FRAME_THICKNESS);
				pen.drawRoundRect(bounds, 3, 3);
				pen.setSize(1, 1);
			} else {
				if (!isTransparent()) {
					bounds.inset(1);
					pen.fillRect(bounds);
					bounds.inset(-1);
				}
				pen.setColor(mStyle.getColor(10));
				pen.drawRoundRect(bounds, 2, 2);
			}
		} else if (!isTransparent()) {
			pen.fillRect(bounds);
		}
	}

	public void paint(Pen pen)
	{
		// paint the background and frame (if applicable)
		drawFrame(pen, getBounds());

		// now paint the text
		pen.setColor(mStyle.getTextColor(isEnabled(), isFocused()));
		pen.setFont(mFont);

		if (mText != null && mText.length() > 0) {
			if (mAutoResize)
				drawResizableText(pen);
			else
				drawScrollingText(pen);
		}
	}

	/**
	 * Works out which rows cross the visible part of the text area from the line pitch. Example:
	 * pitch 14, visible top 30, bottom 60 give rows 2 up to 5, clamped to mNumLines.
	 */
	void drawResizableText(Pen pen)
	{
		int[] line = mWorkLineInfo;

		int ty = 0;
		int tx = 0;
		int quoteLevel = 0;

		int textTop = mFont.getAscent();
		textTop += mFont.getDescent() + 1;

		int visTop, visBot;
		Rect visRect = new Rect();
		pen.getVisibleRect(visRect);
		if (mWorkRect == null)
			mWorkRect = new Rect();
		mTextArea.intersection(visRect, mWorkRect);
		visTop = mWorkRect.top;
		visBot = mWorkRect.bottom;

		int startLine = visTop / textTop;
		int endLine = 1 + (visBot / textTop);
		if (endLine > mNumLines)
			endLine = mNumLines;

		ty = startLine * textTop;
		for (int i = startLine; i < endLine; ++i) {
			line = mWorkLineInfo;
			int yoff = ty + mFont.getAscent();

			mLineInfo.valueAt(i + mFirstLine, line);

			int justifyPad = 0;
			switch (mJustification) {
				case JUSTIFY_CENTER:
				justifyPad = (mTextArea.getWidth() >> 1) - (LineInfo.getWidth(line) >> 1);
				break;
				case JUSTIFY_RIGHT:
				justifyPad = mTextArea.getWidth() - LineInfo.getWidth(line);
				break;
			}

			// Quote levels are drawn as '>' glyphs, followed by one space width if the line
			// records one, before the stored text.
			quoteLevel = LineInfo.quoteChars(line);
			for (int j = 0; j < quoteLevel; j++) {
				pen.drawChar(mTextArea.left + tx + justifyPad, mTextArea.top + yoff, '>');
				tx += mQuoteCharWidth;
			}
			if (LineInfo.quoteSpace(line) != 0)
				tx += mQuoteSpaceWidth;

			pen.drawText(mTextArea.left + tx + justifyPad, mTextArea.top + yoff,
						 mText, line[0], LineInfo.numVisible(line));

			// The x offset restarts at zero for each line so quote indents do not build up.
			tx = 0;
			ty += textTop;
		}
	}

	/**
	 * Draws at most mNumDisplayLines rows starting at mFirstLine. It skips rows whose baseline
	 * lies above the visible top and stops once the pen's visible bottom is passed.
	 */
	void drawScrollingText(Pen pen)
	{
		int[] line = mWorkLineInfo;

		int ty = 0;
		int tx = 0;
		int quoteLevel = 0;

		int textTop = mFont.getAscent();
		textTop += mFont.getDescent() + 1;

		int numLines = mNumLines;
		if (mNumDisplayLines < mNumLines)
			numLines = mNumDisplayLines;

		int visTop = pen.getVisibleTop();
		int visBot = pen.getVisibleBottom();

		for (int i = 0; i < numLines; ++i) {
			line = mWorkLineInfo;
			int yoff = ty + mFont.getAscent();
			if (yoff >= visTop) {
				mLineInfo.valueAt(i + mFirstLine, line);

				int justifyPad = 0;
				switch (mJustification) {
					case JUSTIFY_CENTER:
					justifyPad = (mTextArea.getWidth() >> 1) - (LineInfo.getWidth(line) >> 1);
					break;
					case JUSTIFY_RIGHT:
					justifyPad = mTextArea.getWidth() - LineInfo.getWidth(line);
					break;
				}

				quoteLevel = LineInfo.quoteChars(line);
				for (int j = 0; j < quoteLevel; j++) {
					pen.drawChar(mTextArea.left + tx + justifyPad, mTextArea.top + yoff, '>');
					tx += mQuoteCharWidth;
				}
				if (LineInfo.quoteSpace(line) != 0)
					tx += mQuoteSpaceWidth;

				pen.drawText(mTextArea.left + tx + justifyPad, mTextArea.top + yoff,
							 mText, line[0], LineInfo.numVisible(line));
			}

			tx = 0;
			ty += textTop;
			if (ty > visBot)
				break;
		}
	}

	public void clear()
	{
		setText("");
	}

	/**
	 * Null text or text of 2000 characters or fewer resets the line store to a single row. Longer
	 * text first reserves rows from an estimate. In both cases the view goes back to the first
	 * line and the text is rewrapped.
	 */
	public void setText(String text)
	{
		mText = text;
		if (null == text || text.length() <= 2000) {
			mLineInfo.removeAllRows();
			mLineInfo.newRow();
		} else {
			preflightLineInfo(mText);
		}
		mFirstLine = 0;
		mNumLines = 1;
		wrap();
		invalidate();
	}

	public String getText()
	{
		return mText;
	}

	/**
	 * Example: area width 160 and 'e' width 8 give 20 chars per line; 4000 chars then give (200 *
	 * 5) >> 4 = 62 rows.
	 */
	private final void preflightLineInfo(String text)
	{
		// Estimate the number of rows to reserve from the number of characters
		// that fit across the current text rect.

		int averageCharacterWidth = mFont.charWidth('e');
		int charPerLine = mTextArea.getWidth();
		charPerLine /= averageCharacterWidth;
		int nRows = (text.length() / charPerLine) * 5;
		nRows >>= 4;
		mLineInfo.removeAllRows();
		mLineInfo = new PackedIntVector(nRows, 3);
		mLineInfo.newRow();
	}

	/**
	 * Counts characters up to the last one that is not CR, LF, tab or space. Example: "ab \r"
	 * yields 2, and an all-whitespace line yields 0.
	 */
	int visibleCharCount(int[] li)
	{
		int start = li[0];
		int end = start + LineInfo.numChars(li) - 1;
		for (; end >= start; --end) {
			switch (mText.charAt(end)) {
				// trailing whitespace is not drawn
				case '\r':
				case '\n':
				case '\t':
				case ' ':
				continue;
				default:
				return ((end - start) + 1);
			}
		}
		return 0;
	}

	public void setAutoResize(boolean autoresize)
	{
		mAutoResize = autoresize;
		recalcTextArea();
		wrap();
	}

	public boolean getAutoResize()
	{
		return mAutoResize;
	}

	protected LineBreaker newLineBreaker()
	{
		return new LineBreaker(mText, mFont, mTextArea.getWidth(), 0);
	}

	/**
	 * Breaks mText into lines, reusing existing rows before adding new ones, and sets mNumLines.
	 * With the quote option on, the '>' run that starts each hard line sets the indent and quote
	 * prefix for that line's later wrapped rows. The first row still stores the quote state from
	 * before the count, which is reset to zero there, so its own '>' characters are drawn from the
	 * text.
	 */
	void wrap()
	{
		if (null == mText)
			return;
		int li[] = mWorkLineInfo;
		int i = 0; // current string position
		int count = 0; // number of lines in lineinfo
		int quoteIndentAmt = 0; // amount to indent if we're in a mailquote
		int quoteLevel = 0;
		int quoteSpaceLevel = 0;
		int length = mText.length();
		LineBreaker lb = newLineBreaker();

		if (length > 0) {
			// Example: width 200 gives a 150-pixel cap. With '>' 6 wide and space 4 wide, 30
			// levels (184) are cut to 25 levels, an indent of 154.
			int maxAmount = (mTextArea.getWidth() * 3) >> 2; // can't ever exceed 75% of width
			while (i < length) {
				if (mWantQuoteHack && (0 == i || mText.charAt(i - 1) == '\r')) {
					quoteLevel = quoteSpaceLevel = quoteIndentAmt = 0;
				}

				// The end index e is where the next line starts, so i moves straight to it at the
				// bottom of the loop.
				int e = lb.nextLineBreakString(i, quoteIndentAmt); // i is inclusive, e is exclusive

				int index;
				if (count < mLineInfo.numRows())
					index = count;
				else
					index = mLineInfo.newRow();

				LineInfo.firstChar(li, i);
				LineInfo.numChars(li, e - i);
				LineInfo.getWidth(li, lb.lineWidth());
				LineInfo.numVisible(li, visibleCharCount(li));
				LineInfo.quoteChars(li, quoteLevel);
				LineInfo.quoteSpace(li, quoteSpaceLevel);
				mLineInfo.setValue(index, li);

				if (mWantQuoteHack && (i == 0 || mText.charAt(i - 1) == '\r')) {
					// if we're the first line, of a line that follows a hard return, count the quote level
					int tmp = i;
					for (; tmp < length; ++tmp) {
						if (mText.charAt(tmp) == '>')
							++quoteLevel;
						else {
							if (mText.charAt(tmp) == ' ' && quoteLevel > 0)
								quoteSpaceLevel = 1;
							break;
						}
					}

					quoteIndentAmt = (quoteLevel * mQuoteCharWidth) + (quoteSpaceLevel * mQuoteSpaceWidth);
					if (quoteIndentAmt > maxAmount) {
						quoteLevel = maxAmount / mQuoteCharWidth;
						quoteIndentAmt = (quoteLevel * mQuoteCharWidth) + (quoteSpaceLevel * mQuoteSpaceWidth);
					}
				}

				i = e;

				++count;
				
			}
			mNumLines = count;

			// If the last line ended with hard a line-break we need to add
			// an empty last line so that the next character typed goes in the
			// right place.
			if (mNumLines > 0) {
				// A text ending in CR or LF gets one more, empty row starting at the text's end,
				// so a caret after the break has a line. An existing row is overwritten when there
				// is one.
				mLineInfo.valueAt(mNumLines - 1, li);
				length = LineInfo.numChars(li);
				if (length > 0) {
					int index = LineInfo.numChars(li) + li[0];
					char ch = mText.charAt(index - 1);
					if ('\r' == ch || '\n' == ch) {
						++mNumLines;
						int row;
						if (mNumLines > mLineInfo.numRows()) { // need a new line to store the info
							row = mLineInfo.newRow();
							mLineInfo.valueAt(row, li);
						} else { // not a new line, but a line we're re-using
							row = mNumLines - 1;
							mLineInfo.valueAt(row);
						}
						LineInfo.firstChar(li, index);
						LineInfo.numChars(li, 0);
						LineInfo.getWidth(li, 0);
						LineInfo.numVisible(li, 0);
						LineInfo.quoteChars(li, 0);
						LineInfo.quoteSpace(li, 0);
						mLineInfo.setValue(row, li);
					}
				}
			}
		} else { // length
			mNumLines = 1;
		}

		// Example: 3 lines, pitch 14 and padding 3 give a height of 48. The parent is told the
		// height change so it can move the controls that follow.
		if (mAutoResize) {
			int desiredHeight = (mNumLines * (mFont.getAscent() + mFont.getDescent() + 1)) + (mBorderPadding * 2);
			if (desiredHeight != getHeight()) {
				int migration = desiredHeight - getHeight();
				setHeight(desiredHeight);
				if (mParent != null) {
					mParent.reflowChildren(this, migration);
				}
			}
		}
	}

	public void setWantQuoteHack(boolean wantHack)
	{
		mWantQuoteHack = wantHack;
		recalcTextArea();
		wrap();
	}

	protected void onSetHasBorder(boolean hasBorder)
	{
		if (hasBorder)
			mBorderPadding = 3;
		else
			mBorderPadding = 0;

		recalcTextArea();
		wrap();
	}

	public void setFont(Font f)
	{
		mFont = f;
		mQuoteCharWidth = mFont.charWidth('>');
		mQuoteSpaceWidth = mFont.charWidth(' ');
		recalcTextArea();
		wrap();
	}

	/**
	 * Wrapping depends only on width, so a height-only change just recomputes the text area.
	 */
	public void setSize(int width, int height)
	{
		int oldWidth = getWidth();
		super.setSize(width, height);
		recalcTextArea();
		if (width != oldWidth)
			wrap();
	}

	public String toString()
	{
		if (mText != null)
			return mText.toString();
		else
			return "";
	}

	private final void this_()
	{
		mNumLines = 1;
		mJustification = JUSTIFY_LEFT;
		mWantQuoteHack = false;
	}

	public StaticTextBox()
	{
		this(null);
	}

	/**
	 * The font, the quote widths and the first line row must exist before setSize, because setSize
	 * runs recalcTextArea and wrap. setAcceptFocus(false) then sets the borderless padding.
	 */
	public StaticTextBox(String title)
	{
		super(title);
		this_();
		mFont = Font.findSystemFont();
		mText = "";
		mQuoteCharWidth = mFont.charWidth('>');
		mQuoteSpaceWidth = mFont.charWidth(' ');
		mLineInfo = new PackedIntVector(3);
		mLineInfo.newRow(); // one row for no lines in the text.
		mWorkLineInfo = LineInfo.newStorage();
		mTextArea = new Rect();
		mBorderPadding = 3;
		setSize(20, (mFont.getAscent() + mFont.getDescent()) + (mBorderPadding * 2) + 1);
		setAcceptFocus(false);
	}
}
