/*
 * Holds a vector of MenuItem rows, draws the rows that fit in the control, and keeps one selection
 * index in mValue, which is -1 when nothing is selected. Wheel widgets, typed keys and direct
 * calls move that index. Adding, removing and selection changes all end in updateScrollbar, which
 * feeds the scrollbar the first visible row, the row capacity and the item count. The first
 * visible row is picked so the selection stays near the middle of the window. In auto-resize mode
 * the control instead grows to hold every row and asks its parent to reflow. Choosing an item
 * sends the list's own event and then the item's event.
 */
package danger.ui;

import danger.app.Event;
import danger.app.Listener;
import danger.util.Collections;
import danger.util.StringUtils;
import danger.util.VectorUtils;

import java.util.Comparator;
import java.util.Vector;

public class ListView extends Control
{

    protected Font	mFont;  
    /**
     * MenuItem rows in display order; mValue indexes into this vector.
     */
    protected Vector mListItems;
    /**
     * Used by insertSorted and sort; null until setComparator is called.
     */
    protected Comparator mComparator;
    protected int	mNumDisplayLines;  	//number of lines that fit in the display area
    protected int	mLeftMargin;
    protected int	mTopMargin;
    protected int	mRightMargin;
    protected int	mBottomMargin;
    protected int	mLineHeight;		//line height in pixels
    private boolean mHasScrollbar;
    protected Scrollbar mScrollbar;
    /**
     * When true, the height follows the item count, and drawing and hit rectangles always start at
     * row 0.
     */
    protected boolean mAutoResize;
    protected boolean mInsertSorted;
    protected boolean mCanFocusWhenEmpty;
    
    final static int	BORDER_SIDE_MARGIN = 2;
    final static int	BORDER_TOP_MARGIN = 2;
    final static int	TEXT_OFFSET = 3;
    final static int	SCROLLBAR_GAP = 2;
    final static int	SELECTION_ARC_SIZE = 3;

    public final MenuItem addItem(String string)
    {
	return addItem(string, null, 0, 0, null);
    }

    public final MenuItem addItem(String string, int id)
    {
	return addItem(string, null, id, 0, null);
    }

    public final MenuItem addItem(String string, int id, int param1, Object param2)
    {
	return addItem(string, null, id, param1, param2);
    }

    public final MenuItem addItem(String string, Listener target, int id, int param1, Object param2)
    {
	MenuItem menuitem = new MenuItem();
	menuitem.setTitle(string);
	// An id of Integer.MIN_VALUE adds the item without attaching any event.
	if (id != Integer.MIN_VALUE)
	    menuitem.setEvent(target, id, param1, param2);
	if (mInsertSorted)
	    VectorUtils.insertSorted(mListItems, menuitem, mComparator);
	else
	    mListItems.addElement(menuitem);
	// The first item added to an empty list becomes the selection.
	if (-1 == mValue)
	    mValue = 0;
	if (mAutoResize)
	    doAutoResize();
	updateScrollbar();
	return menuitem;
    }

    public MenuItem getSelectedItem()
    {
	// A negative mValue means no selection, so null is returned rather than indexing the vector.
	if (mValue < 0)
	    return null;
	return (MenuItem) mListItems.elementAt(mValue);
    }

    public MenuItem getItem(int index)
    {
	return (MenuItem) mListItems.elementAt(index);
    }

    public String getItemText(int index)
    {
	MenuItem menuitem = (MenuItem) mListItems.elementAt(index);
	if (menuitem != null)
	    return menuitem.getTitle();
	else
	    return null;
    }

    public void setItem(int index, String string, int serial, int param1, Object param2)
    {
	setItem(index, string, null, serial, param1, param2);
    }

    public void setItem(int index, String string, Listener target, int serial, int param1, Object param2)
    {
	MenuItem menuitem = (MenuItem) mListItems.elementAt(index);
	if (menuitem != null)
	{
	    menuitem.setTitle(string);
	    menuitem.setEvent(target, serial, param1, param2);
	}
    }

    /**
    * Remove an item.
    *
    */
    public void removeItem(int index)
    {
	// count is read before removal, so the checks below compare against the old size. A selection
	// after the removed row moves up one. If the selected row itself is removed, the index stays
	// and now names the following item. If it was the last row, the index moves to the new last
	// row, or to -1 when the list empties. Example: 5 items with selection 4; removing 4 gives
	// selection 3.
	int count = mListItems.size();
	mListItems.removeElementAt(index);
	if (mValue > index)
	    mValue--;
	else if (mValue == index)
	    if (count == 1)
		mValue = -1;
	    else if (index == count - 1)
		mValue--;
	if (mAutoResize)
	    doAutoResize();
	updateScrollbar();
    }

    public void removeAllItems()
    {
	mListItems.removeAllElements();
	mValue = -1;
	if (mAutoResize)
	    doAutoResize();
	updateScrollbar();
    }

    public int itemCount()
    {
	return mListItems.size();
    }

    public void onSetHasBorder(boolean p)
    {
	int left = 0, top = 0, right = 0, bottom = 0;
	if (p)
	{
	    // With a border, all four margins become BORDER_SIDE_MARGIN; without one, they are all
	    // zero.
	    right = bottom = top = left = BORDER_SIDE_MARGIN;
	}
	setMargins(left, top, right, bottom);
	mScrollbar.setFloating(!p);
	resizeScrollbar();
    }

    public void setMargins(int left, int top, int right, int bottom)
    {
	mLeftMargin = left;
	mTopMargin= top;
	mRightMargin = right;
	mBottomMargin = bottom;
	recalcDisplayArea();
    }

    int getFirstVisibleEntryIndex()
    {
	if (mAutoResize)
	    return 0;
	int first = 0;
	// Example with 6 display lines and 20 items: selection 2 gives 0, selection 10 gives 10-3=7,
	// and selection 18 gives 20-6=14 because 18+3>=20.
	if (mValue <= mNumDisplayLines / 2)
	    first = 0;
	else {
	    int count = mListItems.size();
	    if (mValue + mNumDisplayLines / 2 >= count)
		first = count - mNumDisplayLines;
	    else
		first = mValue - mNumDisplayLines / 2;
	}
	// When there are fewer items than lines, count - mNumDisplayLines is negative, so clamp to 0.
	if (first < 0)
	    first = 0;
	return first;
    }

    public void setHasScrollbar(boolean p)
    {
	mHasScrollbar = p;
	if (mHasScrollbar)
	    mScrollbar.show();
	else
	    mScrollbar.hide();
    }

    public boolean getHasScrollbar()
    {
	return mHasScrollbar;
    }

    private final void resizeScrollbar()
    {
	mScrollbar.setSize(0, getBounds().getHeight() - 1);
	// Pins the scrollbar to the control's right edge, using the scrollbar's own width.
	mScrollbar.setPosition(getBounds().getWidth() - mScrollbar.getWidth(), 0);
	updateScrollbar();
    }

    private final void updateScrollbar()
    {
	// Arguments are the first visible row, the number of rows that fit, and the total number of
	// rows.
	mScrollbar.setData(getFirstVisibleEntryIndex(), mNumDisplayLines, mListItems.size());
    }

    public int getContentWidth()
    {
	int scrollbarWidth = 0;
	if (mHasScrollbar)
	    scrollbarWidth = mScrollbar.getWidth();
	return getWidth() - scrollbarWidth;
    }

    protected void drawBackground(Pen pen, Rect bounds)
    {
	pen.setColor(mStyle.getBackgroundColor(false));
	pen.fillRoundRect(bounds, 5, 5);
        drawIdleBox(pen, bounds, true);
    }

    public final void paint(Pen pen)
    {
	Rect rect = getBounds();
	int count = mListItems.size();
	boolean focused = isFocused();

	drawBackground(pen, rect);
	pen.setFont(mFont);

	// Only rows first through first+mNumDisplayLines, capped at the item count, are considered.
	int first = getFirstVisibleEntryIndex();
	int last = first + mNumDisplayLines;
	if (last > count)
	    last = count;
	rect.left = mLeftMargin;
	rect.top = mTopMargin;
	// When the scrollbar is shown, text stops SCROLLBAR_GAP pixels before it.
	rect.right = (mHasScrollbar ? getContentWidth() - SCROLLBAR_GAP : getWidth()) - mRightMargin;
	rect.bottom = rect.top + mLineHeight;
	int top = pen.getVisibleTop();
	int bottom = pen.getVisibleBottom();

	for (int index = first; index < last; index++)
	{
	    // Rows above the pen's visible top are not drawn, but the rect still advances past them.
	    // The loop ends once a row starts below the visible bottom.
	    if (rect.bottom >= top)
	    {
		boolean hilited = false;
		// The selection highlight only shows while the list has focus.
		if (focused && index == mValue)
		    hilited = true;

		if (hilited)
		    drawSelection(pen, rect);

		MenuItem menuitem = (MenuItem) mListItems.elementAt(index);
		// The text is inset on both sides and then restored, because the same rect is moved down
		// for the next row.
		rect.left += TEXT_OFFSET;
		rect.right -= TEXT_OFFSET;
		drawListItem(pen, menuitem, rect, hilited);
		rect.left -= TEXT_OFFSET;
		rect.right += TEXT_OFFSET;
	    }
	    rect.translate(0, mLineHeight);
	    if (rect.top > bottom)
		break;
	}

	// The scrollbar child is painted only outside auto-resize mode and while the scrollbar is
	// enabled.
	if (!autoResize() && mHasScrollbar)
	    paintChildren(pen);
    }

    public void takeFocus(boolean forward)
    {
	if (forward)
	{
	    if (itemCount() == 0)
		mValue = -1;
	    else
		mValue = 0;
	} else
	{
	    // Focus taken with forward false selects the last item (-1 when empty).
	    mValue = mListItems.size() - 1;
	}
	// The scrollbar is refreshed for the new selection before the base class handles focus.
	updateScrollbar();
	super.takeFocus(forward);
    }

    public void setFocusWhenEmpty(boolean canFocus)
    {
	mCanFocusWhenEmpty = canFocus;
    }

    public boolean canFocusWhenEmpty()
    {
	return mCanFocusWhenEmpty;
    }

    public boolean isFocusable()
    {
	boolean focusable = false;
	// mCanFocusWhenEmpty is true by default (initDefaults), so an empty list stays focusable
	// unless it is turned off.
	if (super.isFocusable() && (mListItems.size() > 0 || mCanFocusWhenEmpty))
	    focusable = true;
	return focusable;
    }

    public Rect getInterestingRect(Rect rect)
    {
      int first = getFirstVisibleEntryIndex();
      rect.left = mLeftMargin;
      rect.top = mTopMargin;
      rect.right = getWidth() - mRightMargin;
      rect.bottom = rect.top + mLineHeight;

      // The rect is relative to the control. Example: line height 12, first visible row 7,
      // selection 10 gives an offset of 12*3=36 pixels.
      if (mAutoResize)
          rect.translate(0, mLineHeight * mValue);
      else
          rect.translate(0, mLineHeight * (mValue - first));
      return rect;
    }

    protected void drawListItem(Pen pen, MenuItem menuitem, Rect bounds, boolean hilited)
    {
	pen.setColor(mStyle.getLabelColor(isEnabled(), hilited));
	drawItem(pen, bounds, menuitem, hilited);
    }

    protected void drawSelection(Pen pen, Rect bounds)
    {
	// The fill is one pixel shorter than the row; the bottom is restored so the caller's rect is
	// unchanged.
	bounds.bottom--;
	pen.setColor(mStyle.getColor(30));
	pen.fillRoundRect(bounds, SELECTION_ARC_SIZE, SELECTION_ARC_SIZE);
	bounds.bottom++;
    }

    protected void drawItem(Pen pen, Rect rect, MenuItem menuitem, boolean hilited)
    {
	String title;
	int titleWidth;
	title = menuitem.getTitle();
	titleWidth = mFont.getWidth(title);
	// Titles wider than the text area are shortened with StringUtils.truncate; narrower ones are
	// drawn as they are.
	if (titleWidth > rect.getWidth())
	{
	    int elision = 10;
	    String truncated = StringUtils.truncate(title, rect.getWidth(), mFont, elision);
	    // The text baseline sits at the row top plus the font ascent.
	    pen.drawText(rect.left, rect.top + mFont.getAscent(), truncated);
	} else
	{
	    pen.drawText(rect.left, rect.top + mFont.getAscent(), title);
	}
    }

    protected void recalcDisplayArea()
    {
	// Integer division drops any partial row. Example: height 100, margins 2 and 2, line height 13
	// gives 96/13=7 lines.
	mNumDisplayLines = (getHeight() - mTopMargin - mBottomMargin) / mLineHeight;
    }

    public void snapHeight()
    {
	if (autoResize())
		return;
	// The height becomes an exact multiple of the line height plus the margins; this does nothing
	// in auto-resize mode.
	setHeight(mLineHeight * mNumDisplayLines + mTopMargin + mBottomMargin);
	resizeScrollbar();
    }

    public boolean eventWidgetDown(int widget, Event event)
    {
	// Widget codes -1, -10 and -8 move forward by the wheel count, -12 moves forward a page (wheel
	// count times visible lines), and -6 moves back. A code that moves nothing, or is not listed,
	// goes to the base class.
	switch(widget)
	{
	default:
	    break;

	case -1:
	case -10:
	case -8:
	    if (advanceHilite(event.getWheelCount()))
		return true;
	    break;

	case -12:
	    if (advanceHilite(event.getWheelCount() * mNumDisplayLines))
		return true;
	    break;

	case -6:
	    if (reverseHilite(event.getWheelCount()))
		return true;
	    break;
	}
	return super.eventWidgetDown(widget, event);
    }

    public final boolean eventWidgetUp(int widget, Event event)
    {
	switch(widget)
	{
	default:
	    break;

	// Codes -1 and -10 move back here but forward in eventWidgetDown. -11 moves back a page, and
	// -2 chooses the current item.
	case -1:
	case -10:
	    if (reverseHilite(event.getWheelCount()))
		return true;
	    break;

	case -11:
	    if (reverseHilite(event.getWheelCount() * mNumDisplayLines))
		return true;
	    break;

	case -2:
	    select();
	    return true;
	}
	return super.eventWidgetUp(widget, event);
    }

    public boolean eventKeyDown(char c, Event event)
    {
	// Every key-down is consumed, whether or not a prefix match moved the selection.
	handlePrefixHilite(c);
	return true;
    }

    public boolean eventKeyUp(char c, Event event)
    {
	// A carriage return on key-up chooses the current item; other keys go unhandled.
	if ('\r' == c)
	{
	    select();
	    return true;
	} else
	{
	    return false;
	}
    }

    private final void handlePrefixHilite(char c)
    {
	// A lowercase key matches either case, and any other key matches exactly. Example: 'b' matches
	// "Bob" and "bob", while 'B' matches only "Bob".
	boolean ignoreCase = Character.isLowerCase(c);
	int lastMatch = -1;
	int firstMatch = -1;
	if (ignoreCase)
	    c = Character.toLowerCase(c);
	int count = mListItems.size();
	// Scans from the end to find the last matching row, skipping dividers; this assumes each
	// non-divider title has at least one character.
	for (int i = count - 1; i >= 0 && lastMatch == -1; i--)
	{
	    MenuItem item = (MenuItem) mListItems.elementAt(i);
	    if (!item.isDivider())
	    {
		char first = item.getTitle().charAt(0);
		if (ignoreCase)
		    first = Character.toLowerCase(first);
		if (first == c)
		    lastMatch = i;
	    }
	}

	// With no matching row, the selection is left alone.
	if (lastMatch == -1)
	    return;
	for (int index = 0; index < count; index++)
	{
	    MenuItem item = (MenuItem) mListItems.elementAt(index);
	    if (!item.isDivider())
	    {
		char first = item.getTitle().charAt(0);
		if (ignoreCase)
		    first = Character.toLowerCase(first);
		if (first == c)
		{
		    if (firstMatch == -1)
			firstMatch = index;
		    // Wrap-around step: the first matching item after the selection wins; if none follows,
		    // reaching the last match (lastMatch) sends the selection back to the first match (firstMatch).
		    // Example: matches at 1, 4, 7 with selection 7 gives 1.
		    int newValue = mValue;
		    if (index > mValue)
			newValue = index;
		    else
		    if (index == lastMatch)
			newValue = firstMatch;
		    if (mValue != newValue)
		    {
			mValue = newValue;
			updateScrollbar();
			invalidate();
			return;
		    }
		}
	    }
	}

    }

    protected boolean advanceHilite(int delta)
    {
      	// Moves forward, clamped to the last index. Example: 10 items, mValue 8, delta 5 gives 9.
      	// Returning false when nothing moves lets the caller fall through to the base class.
      	int newValue = mValue + delta < mListItems.size() - 1 ? mValue + delta : mListItems.size() - 1;
	if (mValue != newValue)
        {
            mValue = newValue;
            updateScrollbar();
            try
            {
                // The selected row's rect is handed to the parent to bring into view. Any
                // exception there is caught and ignored, and true is still returned.
                getInterestingRect(mImportantRect);
                mParent.keepRectInView(this, mImportantRect);
                invalidate();
            } catch (Exception e) {}
            return true;
        } else
        {
            return false;
        }
    }

    protected boolean reverseHilite(int delta)
    {
      	int clamped = 0;
      	// Moves back, clamped at 0. Example: mValue 2, delta 5 gives 0. On an empty list the
      	// result is -1, so an unselected empty list reports no change.
      	if (mValue - delta > -1)
            clamped = mValue - delta;

      	int newValue = clamped < mListItems.size() ? clamped : mListItems.size() - 1;
      	if (mValue != newValue)
        {
            mValue = newValue;
            updateScrollbar();
            try
            {
                getInterestingRect(mImportantRect);
                mParent.keepRectInView(this, mImportantRect);
                invalidate();
            } catch (Exception e) {}
            return true;
        } else
        {
            return false;
        }
    }

    public boolean willFocusWithin(Rect rect, boolean forwards)
    {
	if (forwards)
	{
	    // Moving forward, this accepts only a rect that starts at or above mTop and reaches past
	    // the first row plus the top margin. Moving backward, the rect must cover mTop+mHeight and
	    // reach above the last row and bottom margin.
	    if (rect.top > mTop)
		return false;
	    if (rect.bottom < mTop + mLineHeight + mTopMargin)
		return false;
	} else
	{
	    if (rect.bottom < mTop + mHeight)
		return false;
	    if (rect.top > mTop + mHeight - (mLineHeight + mBottomMargin))
		return false;
	}
	return true;
    }

    public void setSelection(int index)
    {
	// Out-of-range indexes, including -1, leave the selection unchanged.
	if (index < 0 || index >= mListItems.size())
	    return;
	mValue = index;
        updateScrollbar();
        try
        {
            getInterestingRect(mImportantRect);
            // invalidate is called only when keepRectInView returns false.
            if (!mParent.keepRectInView(this, mImportantRect))
                invalidate();
        }
        catch (Exception e) { }
    }

    public void setSelection(MenuItem menuitem)
    {
      setSelection(VectorUtils.eqIndexOf(this.mListItems, menuitem));
    }

    void select()
    {
        // The list's own event is sent before the item's. Nothing is sent while there is no
        // selection.
        if (mValue < 0 || mValue >= mListItems.size())
            return;
        sendEvent();
        MenuItem menuitem = (MenuItem) mListItems.elementAt(mValue);
        if (menuitem != null && !menuitem.isDisabled())
            menuitem.sendEvent();
    }

    public void setLineHeight(int lineHeight)
    {
	mLineHeight = lineHeight;
	// doAutoResize recomputes the line count as well, so only one of the two paths is needed.
	if (mAutoResize)
	    doAutoResize();
	else
	    recalcDisplayArea();
    }

    public void setFont(Font font)
    {
	mFont = font;
	// Example: ascent 10 and descent 3 give a line height of 14.
	mLineHeight = mFont.getAscent() + mFont.getDescent() + 1;
	if (mAutoResize)
	    doAutoResize();
	else
	    recalcDisplayArea();
    }

    public void setValue(int value)
    {
	super.setValue(value);
	updateScrollbar();
    }

    public void setSize(int width, int height)
    {
	super.setSize(width, height);
	// The line count is recomputed first, so updateScrollbar (called through resizeScrollbar) sees
	// the new capacity.
	recalcDisplayArea();
	resizeScrollbar();
    }

    public final void autoResize(boolean autoResize)
    {
	mAutoResize = autoResize;
	if (mAutoResize)
	    doAutoResize();
    }

    public final boolean autoResize()
    {
	return mAutoResize;
    }

    void doAutoResize()
    {
	// The new height is the number of items times the line height, plus the margins. The parent is
	// told the height difference. Example: 4 items at 14 with margins of 2 and 2 give 60; from an
	// old height of 50 the parent reflows by +10.
	int oldHeight = getHeight();
	Rect rect = new Rect();
	calcListSize(rect);
	setHeight(rect.getHeight());
	recalcDisplayArea();
	if (mParent != null)
	    mParent.reflowChildren(this, getHeight() - oldHeight);
	resizeScrollbar();
    }

    void calcListSize(Rect rect)
    {
	rect.top = 0;
	rect.left = 0;
	rect.right = getWidth();
	rect.bottom = mListItems.size() * mLineHeight + mTopMargin + mBottomMargin;
    }

    public void resizeToFitWidestItem()
    {
	int widest = 0;
	int count = mListItems.size();
	for (int index = 0; index < count; index++)
	{
	    MenuItem menuitem = (MenuItem) mListItems.elementAt(index);
	    widest = Math.max(widest, mFont.getWidth(menuitem.getTitle()));
	}

	// Width fits the widest title plus the text inset on both sides and the margins; the scrollbar
	// width is not added.
	setWidth(widest + 2 * TEXT_OFFSET + mLeftMargin + mRightMargin);
	resizeScrollbar();
    }

    public void sort()
    {
	Collections.sort(mListItems, mComparator);
    }

    public void setComparator(Comparator comparator)
    {
	mComparator = comparator;
    }

    public void setInsertSorted(boolean p)
    {
	mInsertSorted = p;
    }

    public boolean getInsertSorted()
    {
	return mInsertSorted;
    }

    private final void initDefaults()
    {
	mNumDisplayLines = 0;
	// All margins default to the border margins, matching onSetHasBorder(true).
	mLeftMargin = BORDER_SIDE_MARGIN;
	mTopMargin = BORDER_TOP_MARGIN;
	mRightMargin = BORDER_SIDE_MARGIN;
	mBottomMargin = BORDER_TOP_MARGIN;
	mCanFocusWhenEmpty = true;
    }

    public ListView()
    {
	initDefaults();
	mFont = Font.findSystemFont();
	mValue = -1;
	// The vector and line height must exist before resizeScrollbar, because it reaches
	// updateScrollbar, which reads the item count.
	mListItems = new Vector();
	mComparator = null;
	mLineHeight = mFont.getAscent() + mFont.getDescent() + 1;
	mScrollbar = new Scrollbar();
	resizeScrollbar();
	mScrollbar.show();
	addChild(mScrollbar);
    }

    public final static Comparator CASE_INSENSITIVE_COMPARATOR = new caseInsensitiveComparator();
    
    private static class caseInsensitiveComparator implements Comparator
    {
	public int compare(Object o1, Object o2)
	{
	    MenuItem item1 = (MenuItem)o1;
	    MenuItem item2 = (MenuItem)o2;
	    // Orders items by their titles, ignoring case, for use as mComparator.
	    return item1.getTitle().compareToIgnoreCase(item2.getTitle());
	}
    }
}
