package danger.ui;

import danger.app.Event;
import danger.app.Listener;

import java.util.Vector;

/**
 * The IconPicker lets you provide several Bitmaps and when the IconPicker is "dropped-down",
 * the Bitmaps are shown as choices.
 */
public class IconPicker extends Control
{
	/**
	 Constants
	 */
	static final int LARGE_ICON_CELL_SIZE = 32;
	/**
	 * Same value as LARGE_ICON_CELL_SIZE.
	 */
	static final int SMALL_ICON_CELL_SIZE = 32;
	static final int DEFAULT_ICONS_COUNT = 20;
	static final int MAX_COLUMNS = 4;
	
	private static final int ARROW_WIDTH = 7;
	private static final int ARROW_HEIGHT = 4; 
	
	IconPickerWindow mOpenWindow;
	/**
	 * Holds Bitmaps only, compared by reference, never by contents.
	 */
	Vector  mItems = new Vector(DEFAULT_ICONS_COUNT);
	
	/**
	 * Highlighted index while the popup is open; -1 otherwise, and copied into mValue on exit.
	 */
	int mCurrentSelection;
	int mMaxColumns;
	int mIconCellSize;
	
	private int mEventType;
	private int mEventData;
	private Object mEventArg;
	private Listener mEventListener;
	
	/**
	 * Sets the maximum number of columns to show in the open iconpicker.
	 */
	public void setMaxColumns(int maxColumns)
	{
		mMaxColumns = maxColumns;
		// Only an upper bound is applied; zero or negative column counts are stored unchanged.
		if (mMaxColumns > MAX_COLUMNS) {
			mMaxColumns = MAX_COLUMNS;
		}
	}
	
	/**
	 * Sets the size of each cell in which the icon is placed
	 */
	public void setIconCellSize(int iconCellSize)
	{
		mIconCellSize = iconCellSize;
		/* add 4 to give space for the open border  around the selected icon in the open picker */
		setSize(mIconCellSize + 4, mIconCellSize + 4);
	}
	
	/**
	 * Returns the number of icons in the IconPicker
	 */
	public int iconCount()
	{
		return mItems.size();
	}
	
	/**
	 * Adds an Icon to the IconPicker
	 *
	 * @param item
	 * @return true if item was added. False if item is too big for the cell
	 * or already exists in the List
	 */
	public final boolean addIcon(Bitmap item)
	{
		//if icons are too big to fit in the cell size, return false:
		if (item.getWidth() > mIconCellSize || item.getHeight() > mIconCellSize) {
			// An icon larger than the cell in either dimension is rejected and mValue stays
			// unchanged.
			return false;
		}
		
		int count = mItems.size();
		boolean found = false;
		for (int i = 0; i < count; i++)
		{
			// Duplicate check is by identity, so an equal but distinct Bitmap is still added.
			if ((Bitmap)mItems.elementAt(i) == item) {
				found = true;
				break;
			}
		}
		
		/* if item is not an existing element, add to list */
		if (found == false) {
			mItems.addElement(item);
		}
		
		// The first icon added to an empty picker becomes the selection.
		if (mValue == -1) {
			mValue = 0;
		}
		
		return (!found);
	}
	
	/**
	 * Removes an IconPicker item from the list
	 *
	 * @param index IconPicker index to be removed
	 */
	public final void removeIcon(int index)
	{
		// Throws for an out-of-range index; mValue is not adjusted and may point past the end or
		// at a shifted item.
		mItems.removeElementAt(index);
		if (mItems.size() == 0) {
			mValue = -1;
		}
	}
	
	/** 
	 * Removes an Icon from the list
	 *
	 * @param item
	 */
	public final void removeIcon(Bitmap item)
	{
		int count = mItems.size();
		for (int i = 0; i < count; i++)
		{
			if ((Bitmap)mItems.elementAt(i) == item) {
				removeIcon(i);
				break;
			}
		}
		
		/* no icons left, so nothing is selected */
		if (mItems.size() == 0) {
			mValue = -1;
		}
	}
	
	/**
	 * Removes all Icons from the List
	 */
	public final void removeAllItems()
	{
		mItems.removeAllElements();
		mValue = -1;
	}

	/**
	 * Returns the Bitmap at the specified index
	 *
	 * @param index index to return
	 */
	public final Bitmap getIconAt(int index)
	{
		if (index < 0) {
			return null;
		}
		
		if (index > (mItems.size()-1)) {
			return null;
		}
		
		return (Bitmap)mItems.elementAt(index);
	}
	
	/**
	 * Set which event will be delivered to the parent view when an item in the menu is selected.
	 */
	public void setEvent(Listener l, int type, int grp, Object arg)
	{
		mEventListener = l;
		mEventType = type;
		mEventData = grp;
		mEventArg = arg;
	}
	
	/**
	 * Sends the configured event, if any, to the window.
	 */
	void handleSelect()
	{
		// Type 0 means no event was configured, so nothing is sent.
		if (mEventType != 0) {
			Event e = new Event(mEventListener, mEventType, 0, mEventData, mEventArg);
			sendEventToWindow(e);
		}
	}
	
	/**
	 * Paint for IconPicker
	 *
	 * @param pen
	 */
	public void paint(Pen pen)
	{
		drawClosedIconPicker(pen);
	}
	
	/**
	 * This method draws what the IconPicker box looks like when closed
	 * this is the portion that initiates the opening of the menu
	 */
	public void drawClosedIconPicker(Pen pen)
	{
		Rect bounds = getBounds();

		int icon_Y = 0;
		int icon_X = 0;
		
		final boolean isFocused = isFocused();
		final boolean isEnabled = isEnabled();
		
		Style.drawRoundedBox(pen, mStyle, bounds.left, bounds.top, bounds.right, bounds.bottom,
			isEnabled, isFocused, 3, true);

		bounds.inset(2);

		Bitmap icon;
		// -1 means no selection; getIconAt also returns null for an index that is out of range.
		if (mValue != -1) {
			icon = getIconAt(mValue);			
			
			if (icon != null) {
				// Centering uses the cell size, not the bounds, which were inset by 2 to match the
				// 4 added in setIconCellSize.
				icon_X = ((mIconCellSize - icon.getWidth()) / 2); //center the icon horizontally
				icon_Y = ((mIconCellSize - icon.getHeight()) / 2); //center the icon vertically

				pen.drawBitmap(bounds.left + icon_X, bounds.top + icon_Y, icon);
			}
		}
		
		if (isEnabled()) {
			Style.drawArrow(pen, mStyle,
				bounds.right - ARROW_WIDTH - 1, bounds.bottom - ARROW_HEIGHT - 1, 
				ARROW_WIDTH, ARROW_HEIGHT, isFocused(), 1);
		}
	}
	
	/**
	 * This routine is used to handle the event of the iconpicker widget up
	 *
	 * @param widgetValue
	 * @param options the originating event
	 */
	public boolean eventWidgetUp(int widgetValue, Event options)
	{
		switch (widgetValue)
		{
		// -2 is the widget-up value this picker treats as a click that opens it.
		case -2:
			enterPicker();
			return true;
			
		default:
			return super.eventWidgetUp(widgetValue, options);
		}
	}

	/**
	 * This routine is used to handle the "Enter" press on the I/O wheel, spacebar,
	 * or Enter key of keyboard
	 *
	 * @param key
	 * @param options the originating event
	 */
	public boolean eventKeyUp(char key, Event options)
	{
		// Keys with a code below 1 are ignored.
		if (key < 1)
			return false;
		
		if ('\r' == key)
		{
			enterPicker();
			return true;
		}
		return super.eventKeyUp(key, options);
	}
		
	/**
	 * This method executes when we open up the menu.
	 */
	public final void enterPicker()
	{
		boolean windowMoved = false;
		Rect bounds;
		
		// Only one popup may be open at a time; a second open request is ignored.
		if (mOpenWindow != null)
			return;
		
		//menu has to have items!
		if (mItems.size() == 0) {
			return;
		}
			
		// Must run before the window is built: the window constructor records mCurrentSelection as
		// the original selection.
		selectInitialItem();

		mOpenWindow = new IconPickerWindow(this);
		
		bounds = new Rect();
		getBounds(bounds);
		// Offsets the popup 20 right and 5 up from the picker before converting it to screen
		// coordinates.
		bounds.translate(20, -5);
		
		Rect globalBounds = localToGlobal (bounds);
		mOpenWindow.setPosition(globalBounds.left, globalBounds.top);
		
		// if created window is off -screen, move it until it fits on screen:
		Rect frame = mOpenWindow.getFrame();
		Rect screenFrame = mWindow.getFrame();
		
		int frameRightOffset = 0;
		int frameBottomOffset = 0;
		
		// check bottom:
		if (frame.bottom >= screenFrame.bottom) {
			windowMoved = true;
			// The offsets are negative, shifting the popup up or left by the overhang; Math.max
			// then keeps it from going past 0.
			frameBottomOffset = screenFrame.bottom - frame.bottom;
		}
		
		// check right:
		if (frame.right >= screenFrame.right) {
			windowMoved = true;
			// +2 to keep form getting drawn with right side of form cut off:
			frameRightOffset = screenFrame.right - (frame.right + 2);
		}
		
		if (windowMoved) {
			mOpenWindow.setPosition(Math.max(frame.left + frameRightOffset, 0), Math.max(frame.top + frameBottomOffset, 0));
		}
		
		mOpenWindow.show();
	}
	
	/**
	 * This method executes when we close up the menu. It hides the window
	 */
	final void exitPicker()
	{
		// -1 means the highlight was cancelled, so the previous value stays.
		if (mCurrentSelection != -1) {
			mValue = mCurrentSelection;
		}
		
		mCurrentSelection = -1;
		if (mOpenWindow != null) {
			mOpenWindow.hide();
		}
		mOpenWindow = null;
		mWindow.invalidate();
	}
	
	/**
	 * Before we open the menu, we initialize the popup menu item that should be selected.
	 */
	void selectInitialItem()
	{
		//mark mCurrentSelection:
		mCurrentSelection = mValue;
		
		//sanity check:
		if (mCurrentSelection >= mItems.size()) {
			//change "Selection" to Last Item
			mCurrentSelection = mItems.size() - 1;
		}
	}
	
	/**
	 * Make an IconPicker that tiles its items in a single column.
	 */
	public IconPicker()
	{
		// One column by default; the window may still use one column whatever the limit.
		this(1);
	}
	
	/**
	 * Make an IconPicker that tiles its items in up to the given number of columns.
	 */
	public IconPicker(int maxColumns)
	{
		this(maxColumns, LARGE_ICON_CELL_SIZE);
	}
	
	/**
	 * Make an IconPicker with the given column limit and icon cell size.
	 */
	public IconPicker(int maxColumns, int iconCellSize)
	{
		// No icons yet, so nothing is selected until addIcon runs.
		mValue = -1;
		setMaxColumns(maxColumns);
		setIconCellSize(iconCellSize);
	}
}
