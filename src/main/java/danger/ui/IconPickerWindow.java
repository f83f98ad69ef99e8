package danger.ui;

import danger.app.Event;

/** 
 * This class pops up upon click in an IconPicker widget. This is different from the Control
 * class because this method is outside of the window itself
 */
public class IconPickerWindow extends Window
{
	//* Constants */
	static final int MAX_NUM_ROWS = 4;
	
	static final int ARROW_ROW_HEIGHT = 5;
	
	/**
	 * Shares the picker's fields: the highlight is mPicker.mCurrentSelection, which this window
	 * changes directly.
	 */
	IconPicker mPicker;
	int mNumRows;
	int mNumColumns;
	int mRowHeight;
	int mColumnWidth;
	boolean mShowArrows;
	int mOriginalSelection;
	
	/**
	 * Computes the window size needed to show the icons.
 	 */
	void calcSize(Rect bounds)
	{
		mPicker.mWindow.getHeight();

		int iconCount = mPicker.iconCount();
		
		bounds.left = 0;
		bounds.top = 0;

		// More than 4 icons enables scroll arrows and reserves 10 rows of pixels instead of 2.
		if (iconCount > MAX_NUM_ROWS) {
			mNumRows = MAX_NUM_ROWS;
			mShowArrows = true;
			bounds.bottom = 10;
		}
		else {
			mNumRows = iconCount;
			bounds.bottom = 2;
		}
		
		int i = mPicker.mMaxColumns;
		mNumColumns = 1;
		// Picks the largest column count, up to mMaxColumns, for which the icons overflow mNumRows
		// * i; example: 9 icons, 4 rows, max 4 gives 2 columns, since 9 > 8 but not 9 > 12.
		while (i >= 1) {
			if (iconCount > (mNumRows * i)) {
				mNumColumns = i;
				break;
			}
			i--;
		}
		
		bounds.bottom += (mRowHeight * mNumRows);
		bounds.bottom += ARROW_ROW_HEIGHT;
		
		bounds.right = (mColumnWidth * mNumColumns);
		// Extra 7 pixels of width for the frame drawn in drawOpenMenuFrame.
		bounds.right += 7;
	}

	/**
	 * Draw routine for iconpicker menu
	 */
	public void paint(Pen pen)
	{
		drawOpenMenuFrame(pen);
		drawOpenMenuContents(pen);
	}
	
	/**
	 * Draw routine for the frame in which the menu has padding
	 * This is a window not a widget so no paint routines are needed. This is a special method
	 * @param pen
	 */
	public void drawOpenMenuFrame(Pen pen)
	{
		Rect frame = getBounds();

		pen.push();
		pen.setSize(2, 2);
		
		frame.inset(1, 1);
		pen.setColor(mStyle.getColor(47));
		pen.drawRoundRect(frame, 3, 3);
		
		frame.translate(-1, -1);
		frame.left += 1; frame.top += 1;
		frame.inset(1, 1);
		pen.setColor(mStyle.getBackgroundColor(false));
		pen.fillRect(frame);

		frame.inset(-2, -2);
		frame.right--; frame.bottom--;
		pen.setColor(mStyle.getColor(48));
		pen.drawRoundRect(frame, 3, 3);
		pen.pop();
	}

	/**
	 * Draws the visible icons and the scroll arrows.
	 */
	public void drawOpenMenuContents(Pen pen)
	{
		Rect frame = getBounds();
		int activeItem;
		int i;
		int rightOffset;
		int iconX, iconY;
		
		//get first item to draw:
		i = getFirstVisibleEntry();
		// getFirstVisibleEntry can return a negative start near the end of short lists.
		if (i < 0) i = 0;
		
		//get last item to draw:
		int n = i + (mNumRows * mNumColumns);
		if (n > mPicker.mItems.size()) {
			n = mPicker.mItems.size();
		}
		
		frame.inset(3, 3);
		frame.right--;
		
		if (mShowArrows) {
			frame.top += ARROW_ROW_HEIGHT;
		}
		
		frame.right = frame.left + mColumnWidth;
		
		frame.bottom = frame.top + mRowHeight;
		
		int col_count = 0; //this will track which column we're drawing
		pen.setColor(mStyle.getColor(30));
		//draw all boxes from first visible item to last visible item:
		activeItem = i;
		for (; activeItem < n; activeItem++) {
			Object object = mPicker.mItems.elementAt(activeItem);
			Bitmap icon = (Bitmap)object;

			if (activeItem == mPicker.mCurrentSelection) {
				//this is the current selection:
				pen.fillRoundRect(frame, 2, 2);
			}
			
			//determine the x and y offset for the icon within the cell/rectangle:
			iconX = ((mColumnWidth - icon.getWidth()) / 2); //center within rectangle
			iconY = 1 + ((mRowHeight - icon.getHeight()) / 2); //center within rectangle

			pen.drawBitmap(frame.left + iconX, frame.top + iconY, icon);
			
			
			col_count++;
			if (col_count == mNumColumns) {
				//we need to go to next line
				col_count = 0;
				// Goes back to the first column and down one row.
				frame.translate(-(mColumnWidth * (mNumColumns - 1)), 0);
				frame.translate(0, mRowHeight);
			}
			else {
				//we need to go to next slot
				frame.translate(mColumnWidth, 0);
			}
		}
		
		//draw arrows if we can:
		getBounds(frame);
		frame.inset(2, 2);
		if (mShowArrows) {
			rightOffset = frame.left + ((frame.right - ARROW_ROW_HEIGHT - 1) / 2);
			
			//draw the up arrow if we're not at the top:
			if (i != 0) {
				Style.drawArrow(pen, mStyle, rightOffset, frame.top + 2,
					ARROW_ROW_HEIGHT, ARROW_ROW_HEIGHT - 2, false, 0);
						}

			//draw down arrow if we're not at the end:
			if (mPicker.mItems.size() != n) {
				Style.drawArrow(pen, mStyle, rightOffset, frame.bottom - ARROW_ROW_HEIGHT, 
					ARROW_ROW_HEIGHT, ARROW_ROW_HEIGHT - 2, false, 1);
						}
		}
	}
	
	/**
	 * Get the first visible entry that is shown within the open menu
	 *
	 * @return first visible item
	 */
	int getFirstVisibleEntry()
	{
		int totalItems = mPicker.iconCount();
		int index = 0;
		int currentSelection = mPicker.mCurrentSelection;
		int value;
		
		// Keeps the highlight about mid-page: the top page until the selection passes half a page,
		// a page aligned to the end near the tail, otherwise a start half a page above the
		// selection's row.
		if (currentSelection <= ((mNumRows / 2) * mNumColumns)) {
			index = 0;
		}
		else if ((currentSelection + ((mNumRows / 2) * mNumColumns)) >= totalItems) {
			// Example: 10 items, 2 columns, 4 rows gives 10 + 0 - 8 = 2.
			value = totalItems + ((mNumColumns - (totalItems % mNumColumns)) % mNumColumns);
			index = value - (mNumRows * mNumColumns);
		}
		else {
			value = currentSelection - (currentSelection % mNumColumns);
			index = value - ((mNumRows / 2) * mNumColumns);
		}
		
		return index;
	}
	  
	/**
	 * Handles the down event on the widget.
	 *
	 * @param widgetValue value to test against
	 * @param options - Not Used
	 * @return whether the event was handled
	 */
	public boolean eventWidgetDown(int widgetValue, Event options)
	{
		switch (widgetValue)
		{
		case -8:
		case -1:
			advanceHilite();
			return true;
			
		case -6:
			reverseHilite();
			return true;
			
		// The picker closes and the window hides, but false is still returned, so the event is
		// reported as not handled.
		case -9:
			mPicker.exitPicker();
			hide();
			return false;
			
		default:
			return false;
		}
	}
	
	/**
	 * Handles the up event on the widget
	 *
	 * @param widgetValue value to test against
	 * @param options - Not Used
	 * @return whether the event was handled
	 */
	public boolean eventWidgetUp(int widgetValue, Event options)
	{
		switch (widgetValue)
		{
		case -1:
			reverseHilite();
			return true;
			
		case -2:
			select();
			return true;
			
		case -3:
		case -4:
			autoHide();
			return true;
			
		default:
			return false;
		}
	}
	
	/**
	 * Autohides
	 */
	protected void autoHide()
	{
		// Dismissing without choosing restores the highlight saved when the window opened, so
		// exitPicker keeps the previous value.
		mPicker.mCurrentSelection = mOriginalSelection;
		mPicker.exitPicker();
		//needed for static icon pickers:
		invalidate();
	}
	
	/**
	 * This routine is used to handle the "Enter" press on the I/O wheel, spacebar,
	 * or Enter key of keyboard
	 *
	 * @param key
	 * @param options - Unused
	 */
	public boolean eventKeyUp(char key, Event options)
	{
		if (key < 1)
			return false;
		
		if ('\r' == key)
		{
			select();
			return true;
		}
		
		return false;
	}
	
	/**
	 * Highlight the next item.
	 */
	void advanceHilite()
	{
		boolean changed = false;
		
		// Stops at the last item; it never wraps.
		if (mPicker.mCurrentSelection < (mPicker.mItems.size() -  1)) {
			mPicker.mCurrentSelection++;
			changed = true;
		}
		if (changed)
			invalidate();
	}
	
	/**
	 * Highlight the previous item during the Left or Backward Click
	 */
	void reverseHilite()
	{
		boolean changed = false;
		
		if (mPicker.mCurrentSelection > 0)  {
			mPicker.mCurrentSelection--;
			changed = true;
		}
		if (changed)
			invalidate();
	}
	
	/**
	 * When selected, make changes.
	 */
	void select()
	{
		// exitPicker runs first so mValue already holds the new choice when the event is sent.
		mPicker.exitPicker();
		mPicker.handleSelect();
	}
	
	/**
	 * Creates an IconPickerWindow which opens the specified widget
	 * @param picker
	 */
	public IconPickerWindow(IconPicker picker)
	{
		mPicker = picker;
		// 2 pixels of padding on each side of the cell for the selection highlight.
		mRowHeight = 2 + picker.mIconCellSize + 2;
		mColumnWidth = 2 + picker.mIconCellSize + 2;
		
		Rect bounds = new Rect();
		calcSize(bounds);
		setSize(bounds.getWidth(), bounds.getHeight());
		// Saved for autoHide to restore on cancel.
		mOriginalSelection = mPicker.mCurrentSelection;
		autoHideIfIdle(true);
	}
}
