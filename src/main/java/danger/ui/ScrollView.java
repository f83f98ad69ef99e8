package danger.ui;

import danger.app.Event;
import danger.audio.Meta;

/** A container view that can scroll its contents vertically and
	manage a scrollbar.
	This is useful for showing a 1-D list of views with scrolling.
	The scroll view can scroll the content view (or "container") through
	the aperture defined by its rectangle.
*/

public class ScrollView extends Container
{
/**
 * Runs after a child's height changed by deltaBottom. It refreshes the content bottom, then
 * adjusts the scroll position so the change does not leave the view scrolled past the content or
 * hide the focused child.
 */
public void reflowChildren(View view, int deltaBottom)
{
	super.reflowChildren(view, deltaBottom);
	View v = getBottomChild();
	if (v == null) return;
	mScrollBottom = v.getFrame(mWorkRect1).bottom;
	if (deltaBottom < 0) {
		// Shrinking.
		// Make sure we don't now have a scroll position that is off
		// beyond our bottom.
		Rect pa = getBounds(mWorkRect1);
		Rect pb = v.getFrame(mWorkRect2);
		Point ori = getOrigin(mWorkPoint);
		// The content bottom in view coordinates is above the view bottom, so scroll back until
		// the two edges meet.
		if ((pb.bottom+ori.v) < pa.bottom) {
			setOrigin(pa.bottom-pb.bottom);
		}
	} else {
		if (getFocusedChild() == view) {
			// Keep the interesting part of the focused view on screen.
			Rect ir = view.getInterestingRect();
			ir.translate(getOrigin(mWorkPoint));
			ir.top += view.mTop;
			ir.bottom += view.mTop;
			Rect b = getBounds(mWorkRect2);
			if (ir.top <= b.top) {
				setOrigin(b.top-ir.top);
			} else if (ir.bottom > b.bottom) {
				// The interesting rect already includes the child's growth and the scroll position.
				offsetOrigin(b.bottom-ir.bottom);
			}
		}
	}
	mParent.invalidate();
}

public void addChild(View child, int z)
{
	super.addChild(child, z);
	// The bottom child after the add sets the scroll range. setOrigin clamps against this value.
	mScrollBottom = getBottomChild().getFrame().bottom;
}

/**	Look at the container's bottom child and get its
	frame.bottom, and store that for later use in setting
	the scroll position.
	Handy if you have inserted a child, changed its dimensions,
	or changed the positions (tops) of its children.
 */
public void calcBottom()
{
	if (getBottomChild() != null) {
		mScrollBottom = getBottomChild().getFrame().bottom;
	}
}

public void removeAllChildren()
{
	super.removeAllChildren();
	// With no children the range is empty, so the origin returns to the top.
	mScrollBottom = 0;
	setOrigin(0);
}

/**	Ignored; use setActualSize() instead.
 */
public void setSize(int w, int h)
{
}

public void setActualSize(int w, int h)
{
	// setSize is overridden to do nothing, so this call to super is the only way to resize the
	// view.
	super.setSize(w, h);
}


/**	Set this view's width, keeping its height the same.
 */
public void setActualWidth(int w)
{
	setActualSize(w, mHeight);
}

/**	Set this view's height, keeping the width the same.
 */
public void setActualHeight(int h)
{
	setActualSize(mWidth, h);
}

public boolean eventWidgetDown(int code, Event event)
{
	// The focused child gets first chance at the event. The view pages or scrolls only if the
	// child declines it.
	if (mFocused != null) {
		if (mFocused.eventWidgetDown(code, event)) return true;
	}

	boolean hit = false;
	// Codes not listed leave hit false, so the event goes unhandled.
	switch (code) {
		case -12:
			hit = pageDown();
			break;
		case -10:
			hit = advanceFocusOrScroll(event.getWheelCount());
			break;
		case -8:
		case -7:
		case -1:
			hit = advanceFocusOrScroll(event.getWheelCount());
			break;
		case -6:
		case -5:
			hit = reverseFocusOrScroll(event.getWheelCount());
			break;
	}
	
	return hit;
}

public boolean eventWidgetUp(int code, Event event)
{
	if (mFocused != null) {
		if (mFocused.eventWidgetUp(code, event)) return true;
	}

	boolean hit = false;
	switch (code) {
		case -11:
			hit = pageUp();
			break;
		case -10:
			hit = reverseFocusOrScroll(event.getWheelCount());
			break;
		case -1:
			hit = reverseFocusOrScroll(event.getWheelCount());
			break;
	}
	
	return hit;
}


// Move the focus to 'v' if canChangeFocusTo() allows it.
protected boolean focusChangedTo(View v, boolean forwards)
{
	if (canChangeFocusTo(v, forwards)) {
		setFocusedChild(v, forwards);
		return true;
	}
	return false;
}


/**	Is it possible to change the focus to the child view
	specified by 'v'?
	Returns false if 'v' is null, otherwise asks 'v' whether it
	will take focus within the currently visible region.
 */
protected boolean canChangeFocusTo(View v, boolean forwards)
{
	if (v == null) return false;

	Point origin = getOrigin(mWorkPoint);
	Rect r = getBounds(mWorkRect1);
	// Origins are never positive, so this shifts the bounds into content coordinates. For example,
	// with origin.v -100 and a height of 200, the visible band is 100..300.
	r.translate(-origin.h, -origin.v);

	if (v.willFocusWithin(r, forwards)) {
		return true;
	}
	return false;
}


/**	Given the current click event, scroll or change views
 */
protected boolean advanceFocusOrScroll(int wheelCount)
{
	// first, see if we can advance the focus with this move:
	if (tryToAdvanceFocus()) return true;

	// scroll only if the content is taller than we are and
	// we are not already scrolled to its bottom.
	if (mHeight > mScrollBottom
			|| (mHeight-mScrollBottom == mOriginY)) {
		// nowhere to go!
		playLimitSound(true);
		// The lowest origin is mHeight-mScrollBottom. For example, a height of 200 and a bottom of
		// 500 give -300.
		return false;
	}
	// A negative offset reveals lower content. Each wheel step moves the origin by mScrollDelta.
	offsetOrigin(-mScrollDelta * wheelCount);
	
	mParent.invalidate();
	return true;
}

// Move the focus to the next focusable child that can take it.
private final boolean tryToAdvanceFocus()
{
	// Walks forward from the next focusable child until one will take focus inside the visible
	// region. A null child ends the search.
	View v = getNextFocusableChild();
	if (canChangeFocusTo(v, true)) {
		focusChangedTo(v, true);
		return true;
	}
	for (; v != null; v = getNextFocusableChild(v)) {
		if (canChangeFocusTo(v, true)) {
			focusChangedTo(v, true);
			return true;
		}
	}
	return false;
}


/**	Adjust the originY field and move the focus to a
	visible child.
 */
public void offsetOriginAndSelect(int deltaY)
{
	int oldOrigin = mOriginY;
	offsetOrigin(deltaY);

	// adjustment is the distance actually moved. It is smaller than deltaY when the move was cut
	// short at an end.
	int adjustment = mOriginY - oldOrigin;
	boolean forwards = true;
	// A full upward move, or a downward move cut short, searches from the last child. Every other
	// case, including deltaY 0, searches from the first child.
	if (deltaY > 0) {
		if (adjustment >= deltaY) forwards = false;
	} else {
		if (adjustment > deltaY) forwards = false;
	}

	// Pass 0 prefers entirely visible views, pass 1 partly
	// visible ones, pass 2 takes any.
	for (int pass = 0 ; pass < 3 ; pass++) {
		View v;
		if (forwards) {
			v = getFirstFocusableChild();
		} else {
			v = getLastFocusableChild();
		}
		while (v != null) {
			if (((pass == 0) && entirelyVisible(v))
					|| ((pass == 1) && atAllVisible(v))
					|| pass == 2) {

				// The focus is not reset on the current focus. Only its children are tried.
				if (v == mFocused) {
					// already the focus, see if we should look
					// inside it for a good view to focus on?
					if ((v instanceof Container) &&
							tryToFocusWithin((Container)v, forwards)) {
						return;
					}
				} else if (canChangeFocusTo(v, forwards)) {

					if (v instanceof Container) {
						// On pass 2 a container takes focus even when none of its children would.
						if ((pass == 2)
							|| tryToFocusWithin((Container)v, forwards)) {

							if (focusChangedTo(v, forwards)) {
								return;
							}
						}
					} else {
						if (focusChangedTo(v, forwards)) {
							return;
						}
					}
				}
			}
			if (forwards) {
				v = getNextFocusableChild(v);
			} else {
				v = getPrevFocusableChild(v);
			}
		}
	}
}

private final boolean tryToFocusWithin(Container c, boolean forwards)
{
	Point origin = getOrigin(mWorkPoint);
	Rect r = getBounds(mWorkRect1);
	// The visible region, in this view's content coordinates.
	r.translate(-origin.h, -origin.v);
	return tryToFocusWithin(c, forwards,
		r.left, r.top, r.right, r.bottom);
}

private final boolean tryToFocusWithin(Container c, boolean forwards,
	int left, int top, int right, int bottom)
{
	for (int pass = 0; pass < 3 ; pass++) {
		View v;
		if (forwards) {
			v = c.getFirstFocusableChild();
		} else {
			v = c.getLastFocusableChild();
		}
		// A container with no focusable children counts as success, so the caller may focus the
		// container itself.
		if (v == null) return true;
		while (v != null) {

			// the visible region in the container's coordinates
			Rect r = mWorkRect1;
			// mWorkRect1 is shared scratch that the recursive call overwrites. It is therefore
			// rebuilt from the saved bounds on every iteration, and the values passed down are
			// copied first.
			r.left = left;
			r.top = top;
			r.right = right;
			r.bottom = bottom;

			Point origin = c.getOrigin(mWorkPoint);
			r.translate(-origin.h, -origin.v);
			// Moves the region into c's content coordinates: first by c's scroll, then by c's
			// position.
			r.translate(-c.mLeft, -c.mTop);

			int nextLeft = r.left;
			int nextTop = r.top;
			int nextRight = r.right;
			int nextBottom = r.bottom;

			if (((pass == 0) && entirelyVisible(v, r))
				|| ((pass == 1) && atAllVisible(v, r))
				|| (pass == 2)) {

				if (v.willFocusWithin(r, forwards)) {

					if (v instanceof Container) {
						if ((pass == 2) || tryToFocusWithin((Container)v, forwards,
							nextLeft, nextTop, nextRight, nextBottom)) {

							// Sets the focus only within c. The caller decides whether c itself
							// becomes focused.
							c.setFocusedChild(v);
							return true;

						}
					} else {
						c.setFocusedChild(v);
						return true;
					}
				}
			}
			if (forwards) {
				v = c.getNextFocusableChild(v);
			} else {
				v = c.getPrevFocusableChild(v);
			}
		}
	}
	return false;
}


/**	Scroll the container up by a page.  If already at the top,
	move the focus to the first focusable child.
 */
public boolean pageUp()
{
	boolean movedFocus = false;

	if (mOriginY == 0) {
		// focus the first focusable child at each level,
		// as long as it is on screen.
		Container c = this;
		while (c != null) {
			View v = c.getFirstFocusableChild();
			if (v == null) {
				c = null;
				continue;
			}

			// Only this view's own child is checked with canChangeFocusTo. Deeper levels need only
			// be on screen.
			if (this != c || canChangeFocusTo(v, false)) {
				if (c.childIsOnScreen(v)) {
					if (c.getFocusedChild() != v) {
						c.setFocusedChild(v);
						movedFocus = true;
					}
					if (v instanceof Container) {
						c = (Container)v;
					} else {
						c = null;
					}
				} else {
					c = null;
				}
			} else {
				c = null;
			}
		}

		if (movedFocus) {
			return true;
		}

		playLimitSound(false);
		return false;
	}

	// Scrolls up by one height less three quarters of a step, so some rows stay in view. For
	// example, a height of 200 and a delta of 16 scroll by 200-12=188.
	offsetOriginAndSelect(getHeight()-((3*mScrollDelta)>>2));

	mParent.invalidate();

	return true;
}

/**	Scroll the container down by a page.  If already at the bottom,
	move the focus to the last focusable child.
 */
public boolean pageDown()
{
	boolean movedFocus = false;

	// The content is taller than the view and not yet scrolled to its bottom. This is the reverse
	// of the limit test in advanceFocusOrScroll.
	if ((mHeight <= mScrollBottom)
			&& (mHeight-mScrollBottom != mOriginY)) {
		
		offsetOriginAndSelect(-getHeight()+((3*mScrollDelta)>>2));
		mParent.invalidate();
		return true;
	}

	// focus the last focusable child at each level,
	// as long as it is on screen.
	Container c = this;
	while (c != null) {
		View v = c.getLastFocusableChild();
		if (v == null) {
			c = null;
			continue;
		}

		if (this != c || canChangeFocusTo(v, true)) {
			if (c.childIsOnScreen(v)) {
				if (c.getFocusedChild() != v) {
					c.setFocusedChild(v);
					movedFocus = true;
				}
				if (v instanceof Container) {
					c = (Container)v;
				} else {
					c = null;
				}
			} else {
				c = null;
			}
		} else {
			c = null;
		}
	}

	if (movedFocus) return true;

	playLimitSound(true);
	return false;
}

protected View getFirstChildBelowTop()
{
	// Returns the first child whose top is at or below the visible top, or whose bottom lies more
	// than one scroll step below it. Returns null if no child qualifies.
	View v = mChild;
	int top = -mOriginY;
	while (v != null) {
		if (v.mTop >= top) {
			return v;
		}
		if ((v.mTop + v.mHeight - mScrollDelta) >= top) {
			return v;
		}
		v = v.mNext;
	}
	return v;
}

protected View getLastChildAboveBottom()
{
	View v = mChild;
	View best = null;
	int top = -mOriginY;
	int bottom = top + mHeight;
	top = 0;
	while (v != null) {
		int vb = v.mTop + v.mHeight;
		// see if this view's bottom is not above the top
		if ((vb >= top)
				// and see if this view's bottom is acceptable
				&& ((vb <= bottom)
					// or if this view's (top + scroll delta)
					// is acceptable
					|| ((v.mTop + mScrollDelta) < bottom))) {

			best = v;
		}
		v = v.mNext;
	}
	return best;
}

protected View getFirstVisibleChild()
{
	View v = mChild;
	while (v != null) {
		if (atAllVisible(v)) {
			return v;
		}
		v = v.mNext;
	}
	return null;
}


private final boolean entirelyVisible(View v)
{
	// The visible band in content coordinates is [-mOriginY, -mOriginY+mHeight). For example,
	// origin -100 and height 200 give 100..300, so a child at 250 with height 50 fits and one with
	// height 60 does not.
	int top = -mOriginY;
	int bottom = top + mHeight;

	if (v.mTop < top) return false;
	if (v.mTop + v.mHeight <= bottom) return true;

	return false;
}

private final boolean entirelyVisible(View v, Rect r)
{
	if (v.mTop < r.top) return false;
	if (v.mTop + v.mHeight <= r.bottom) return true;
	return false;
}

private final boolean atAllVisible(View v)
{
	int top = -mOriginY;
	int bottom = top + mHeight;

	// Overlap must be strict. A child that only touches an edge of the band is not visible.
	if ((v.mTop < bottom)
			&& (v.mTop + v.mHeight > top)) {
		return true;
	}
	return false;
}

private final boolean atAllVisible(View v, Rect r)
{
	if ((v.mTop < r.bottom)
			&& (v.mTop + v.mHeight > r.top)) {
		return true;
	}
	return false;
}


/**	Given the current click event, scroll or change views
 */
protected boolean reverseFocusOrScroll(int wheelCount)
{
	// first, see if we can move the focus back with this move:
	if (tryToReverseFocus()) return true;

	// scroll up
	if (mOriginY == 0) {
		// nothing off the top.  nowhere to go!
		playLimitSound(false);
		return false;
	}
	// A positive offset moves toward the top.
	offsetOrigin(mScrollDelta * wheelCount);
	
	mParent.invalidate();
	return true;
}

private final boolean tryToReverseFocus()
{
	View v = getPrevFocusableChild();
	if (canChangeFocusTo(v, false)) {
		focusChangedTo(v, false);
		return true;
	}
	for (; v != null; v = getPrevFocusableChild(v)) {
		if (canChangeFocusTo(v, false)) {
			focusChangedTo(v, false);
			return true;
		}
	}
	return false;
}

// Play the limit sound unless the parent has another
// focusable child in that direction.
protected void playLimitSound(boolean lower)
{
	Container c = (Container)getParent();
	if (c != null) {
		// Stays silent when the parent has a focusable child in that direction. lower selects the
		// direction.
		if (c.getFocusableChildInWindow(lower) != null) return;
	}
	Meta.play(1879048202);
}




/** Adjust the container's origin (the current scroll position
	in absolute terms, as pixels), clamped to the content.
	Our updateScrollbar() uses mOriginY, make sure this
	matches the coordinates of our container's contents.
 */

public void setOrigin(int h, int v)
{
	// Clamps v to [mHeight-mScrollBottom, 0]. The zero clamp comes second so content shorter than
	// the view stays at 0. For example, a bottom of 150 with a height of 200 gives 50 here and
	// then 0.
	if (mScrollBottom+v < mHeight) {
		v = mHeight-mScrollBottom;
	}

	if (v > 0) v = 0;

	super.setOrigin(h, v);
}


public boolean keepRectInView(View v, Rect r)
{
	boolean offsetChanged = false;
	Rect focusr = mWorkRect1;
	focusr.left = r.left;
	focusr.top = r.top;
	focusr.right = r.right;
	focusr.bottom = r.bottom;
	// r is in v's coordinates. It is moved into this view's content coordinates to compare with
	// the bounds below.
	focusr.translate(v.mLeft, v.mTop);

	Rect bounds = getBounds(mWorkRect2);
	bounds.translate(-mOriginX, -mOriginY);

	// Keeps mScrollContext pixels of margin between the rectangle and each visible edge. With a
	// margin of 20, a band of 100..300 and a top of 110, the offset is 10.
	if (focusr.top < bounds.top+mScrollContext) {
		offsetOrigin(bounds.top+mScrollContext-focusr.top);
		offsetChanged = true;
		mParent.invalidate();
	}
	else if (focusr.bottom > bounds.bottom-mScrollContext) {
		offsetOrigin(-(focusr.bottom-(bounds.bottom-mScrollContext)));
		offsetChanged = true;
		mParent.invalidate();
	}
	return offsetChanged;
}


/** Set the number of pixels to scroll when the paging key or button is
	pressed.
 */
public void setScrollDelta(int p)
{
	mScrollDelta = p;
}

/** Set the number of pixels to keep on screen while scrolling.
 */
public void setScrollContext(int p)
{
	mScrollContext = p;
}

//////////////////////////////////////////////////////////////////////
// SCROLLBAR SUPPORT
//////////////////////////////////////////////////////////////////////

/** Set whether or not the scroll view's scrollbar will be
	visible.
 */
public void setHasScrollbar(boolean hasIt)
{
	mHasScrollbar = hasIt;
}

/** Returns whether or not the scroll view's scrollbar will be
	visible.
 */
public boolean getHasScrollbar()
{
	return mHasScrollbar;
}

/**	Paint the container, and then the scrollbar over it, if needed.
 */
public void paint(Pen pen)
{
	super.paint(pen);

	if (mHasScrollbar) {
		pen.offset(getWidth()-mScrollbar.getWidth(), -mOriginY);
		// The scrollbar is refreshed on every paint, so the thumb tracks the current origin.
		updateScrollbar();
		mScrollbar.paint(pen);
	}
}

protected void updateScrollbar()
{
	Rect b = getBounds();
	// The width passed is ignored, because Scrollbar.setSize forces its own width.
	mScrollbar.setSize(0, b.getHeight() - 1);
	// The value is the scrolled distance, the unit is the visible height, and the range is the
	// content bottom.
	mScrollbar.setData(-mOriginY, b.getHeight(), mScrollBottom);
}

public int getContentWidth()
{
	int w = mHasScrollbar ? mScrollbar.getWidth() : 0;
	return getWidth()-w;
}




//////////////////////////////////////////////////////////////////////
// INTERNAL METHODS
//////////////////////////////////////////////////////////////////////

private final void initScrollContext()
{
	mScrollContext = 20;
}


//////////////////////////
// CONSTRUCTORS
//////////////////////////


/**	Create a scroll view with a rectangle full of zeros.
 */
public ScrollView()
{
	this(0, 0, 0, 0);
}

/**	Create a scroll view from the given rectangle.
 */
public ScrollView(Rect r)
{
	this(r.left, r.top, r.right, r.bottom);
}

/**	Create a scroll view at the given coordinates.
 */
public ScrollView(int x, int y, int wid, int hgt)
{
	super(x, y, wid, hgt);
	initScrollContext();
	setAcceptFocus(true);
	// These scratch objects are shared by many methods. A value held in one must be used before
	// another call overwrites it.
	mWorkRect1 = new Rect();
	mWorkRect2 = new Rect();
	mWorkPoint = new Point();

	Font f = Font.findSystemFont();
	// One scroll step is the height of one line in the system font.
	mScrollDelta = f.getAscent()+f.getDescent();

	mScrollbar = new Scrollbar(true);

	setHasScrollbar(true);
}


//////////////////////////
// DATA MEMBERS
//////////////////////////

// Rectangles for use during interactions.
Rect mWorkRect1;
Rect mWorkRect2;

Point mWorkPoint;

int mScrollDelta;
int mScrollContext; // the most context you want to maintain
int mScrollBottom;
private boolean mHasScrollbar;
private Scrollbar mScrollbar;

}
