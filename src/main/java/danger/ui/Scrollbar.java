package danger.ui;

import danger.app.Event;
import danger.app.Timer;

/** A vertical scrollbar control for use with other views.
	This is useful if you want to display a
	scrollbar at the right side of your source or text display
	area.  A ScrollView has one, in fact.
 */

public class Scrollbar extends Control
{

public boolean receiveEvent(Event e)
{
	// thumb highlight timer expired
	if (e.type == Event.EVENT_TIMER) {
		// Restores the normal thumb colors and drops the timer, so the next changed setData
		// creates a new one.
		setDefaultThumbColors();
		Window w = WindowManager.getActiveWindow();
		invalidate();
		w.invalidate();		
		mThumbTimer.stop();
		mThumbTimer = null;
		return true;
	}
	return super.receiveEvent(e);
}


/**	Set the position and unitSize of the scroll box in the
	scrollbar, and the size of the total container, that this
	scrollbar describes.
 */
public void setData(int start, int unitSize, int range)
{
	boolean changed = (mValue != start);
	mValue = start;
	mUnitSize = unitSize;
	mRange = range;
	// The range is at least the unit size, so content that fits draws no thumb.
	if (mRange < mUnitSize) mRange = mUnitSize;
	
	// Only a new start position highlights the thumb. Repeated changes restart the timer, which
	// extends the highlight.
	if (changed) {
		setThumbColors(mThumbHiliteForegroundColor, mThumbHiliteBackgroundColor);
		if (mThumbTimer == null) mThumbTimer = new Timer(THUMB_HILITE_DURATION, false, this);
		else {
			mThumbTimer.stop();
			mThumbTimer.resetDelay(THUMB_HILITE_DURATION);		
		}
		mThumbTimer.start();
	}
}

/**	Set whether the scrollbar is drawn without margins.
	Otherwise, a margin is left at each end.
 */
public void setFloating(boolean f)
{
	if (f) mMargin = 0;
	else mMargin = SCROLLBAR_MARGIN;
}

/**	Set the height of the scrollbar, which also sets its width.
	The scrollbar is hardcoded to be 2 pixels wide; the given
	width is ignored.
 */
public void setSize(int w, int h)
{
	if (h < MIN_HEIGHT) h = MIN_HEIGHT;

	// The width is always SCROLLBAR_WIDTH, and the height is at least MIN_HEIGHT.
	super.setSize(SCROLLBAR_WIDTH, h);
}

/**	Calculate the position and height of the scroll box.
 */
private void calcScrollThumb()
{
	// This is the track between the margins and the end arrows. For example, mHeight 200 with
	// margin 4 gives 200-8-8=184.
	int height = mHeight - mMargin * 2 - SCROLLBAR_ARROW_HEIGHT * 2;

	if (mRange <= mUnitSize) {
		/* everything visible, don't draw thumb */
		mThumbHeight = -1;
		return;
	}
	
	// For example, 184*200/800+1 gives 47.
	int thumbHeight = ((height * mUnitSize) / mRange) + SCROLLBAR_THUMB_EDGE;	

	/* leave room for stub box if window is too small */
	if (thumbHeight < MIN_THUMB_HEIGHT) {
		// This shrinks the track by the extra thumb height so the thumb still fits at the largest
		// value. For example, a raw thumb of 4 gives 184-(8-4+1)=179 and a thumb of 8.
		height -= MIN_THUMB_HEIGHT - thumbHeight + SCROLLBAR_THUMB_EDGE;
		thumbHeight = MIN_THUMB_HEIGHT;
	}
	mThumbHeight = thumbHeight;
	// Integer division truncates. For example, a value of 300 gives 184*300/800+4=73.
	mThumbTop = ((height * mValue) / mRange) + SCROLLBAR_ARROW_HEIGHT;	
}

public void paint(Pen pen)
{
	if (!isEnabled()) return;

	super.paint(pen);

	// compute the thumb position and height
	calcScrollThumb();
	
	// Set by calcScrollThumb when everything is visible.
	if (mThumbHeight < 0) return;

	// Height of the scrollbar (the column of pixels).
	final int height = getHeight() - mMargin * 2;

	final int top = getOriginY() + mMargin;
	final int foregroundColor = mStyle.getColor(29);
	final int backgroundColor = mStyle.getColor(4);
	final int bottom = top + height - SCROLLBAR_ARROW_HEIGHT;

	final int cornerPointSize = SCROLLBAR_WIDTH;
	pen.setSize(cornerPointSize, cornerPointSize);

	// top point
	pen.setColor(backgroundColor);
	pen.drawPoint(0, top);

	// bottom point
	pen.drawPoint(0, bottom + cornerPointSize);

	// now inset the corners
	pen.setColor(foregroundColor);
	pen.drawPoint(0, top + cornerPointSize);
	pen.drawPoint(0, bottom);

	// paint it
	final int thumbTop = top + mThumbTop;
	final int thumbBottom = thumbTop + mThumbHeight;
	pen.setSize(SCROLLBAR_WIDTH, SCROLLBAR_THUMB_EDGE);
		
	// fill the box
	pen.setColor(mThumbForegroundColor);
	pen.drawLine(0, thumbTop, 0, thumbBottom - 1);
	
	// get edges
	pen.setSize(SCROLLBAR_WIDTH, SCROLLBAR_THUMB_EDGE);
	pen.setColor(mThumbBackgroundColor);
	pen.drawPoint(0, thumbTop);
	pen.drawPoint(0, thumbBottom - 1);
}

public void setDefaultThumbColors() {
	mThumbForegroundColor = mStyle.getColor(29);
	mThumbBackgroundColor = mStyle.getColor(4);
}

public void setDefaultThumbHiliteColors() {
	mThumbHiliteForegroundColor = mStyle.getTitleBarClockColor(false);
	mThumbHiliteBackgroundColor = mStyle.getColor(4);
}

public void setThumbColors(int foregroundColor, int backgroundColor) {
	mThumbForegroundColor = foregroundColor;
	mThumbBackgroundColor = backgroundColor;
}

public void setThumbHiliteColors(int foregroundColor, int backgroundColor) {
	mThumbHiliteForegroundColor = foregroundColor;
	mThumbHiliteBackgroundColor = backgroundColor;
}

//////////////////////////////////////////////////////////////////////
// INTERNALS

static final int SCROLLBAR_WIDTH				= 2;
static final int SCROLLBAR_ARROW_HEIGHT			= 4;
static final int SCROLLBAR_MARGIN				= 4;
static final int SCROLLBAR_THUMB_EDGE			= 1;
static final int MIN_HEIGHT						= 10;
static final int MIN_THUMB_HEIGHT				= 8;
static final int THUMB_HILITE_DURATION 			= 300;

//////////////////////////////////////////////////////////////////////

public Scrollbar()
{
	this(false);
}

public Scrollbar(boolean floating)
{
	// The unit equals the range, so no thumb is drawn until setData gives a larger range.
	this(0, MIN_HEIGHT, MIN_HEIGHT, floating);
}

public Scrollbar(int value, int unitSize, int range, boolean floating)
{
	setData(value, unitSize, range);
	setFloating(floating);
	setSize(SCROLLBAR_WIDTH, MIN_HEIGHT);
	setAcceptFocus(false);
	setDefaultThumbColors();	
	setDefaultThumbHiliteColors();
}

private int mUnitSize;
private int mRange;
private int mThumbHeight;
private int mThumbTop;
private int mMargin;

private int mThumbForegroundColor;
private int mThumbBackgroundColor;
private int mThumbHiliteForegroundColor;
private int mThumbHiliteBackgroundColor;

private Timer mThumbTimer;
}
