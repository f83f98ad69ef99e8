/*
 * The popup window of a ListSelectMenu: it sizes itself from the menu's items and the screen space
 * below the parent field, draws a rounded framed list with optional icons and possibly truncated
 * titles, and forwards most key, pulse and widget input to the menu's TypeAheadTextField so typing
 * continues while the list is open. The highlight moves through advanceHilite and reverseHilite;
 * select copies the chosen item's title and user data into the field and sends the item's event.
 * recalcMetrics runs in the constructor and again from ListSelectMenu whenever visible contents
 * change.
 */
package danger.ui;

import danger.app.Event;
import danger.util.StringUtils;

class ListSelectWindow extends BaseMenuWindow{ 
	boolean mStyleTypeAhead;
	boolean mCheckForTruncation;
	boolean mAcceptKeyRepeats;
	public void setAcceptKeyRepeats(boolean accept)
	{
		mAcceptKeyRepeats = accept;
	}
	public boolean getAcceptKeyRepeats()
	{
		return mAcceptKeyRepeats;
	}
	/**
	 * calcMenuSize also sets mTextOffset, mCheckForTruncation and mMenuTooHigh; the size is
	 * applied before calcShortMenuHeight is called.
	 */
	public void recalcMetrics() {
		Rect rect = new Rect();
		calcMenuSize(rect);
		setSize(rect.getWidth(), rect.getHeight());
		calcShortMenuHeight();
	}
	public void drawOpenMenuFrame(Pen pen, int wSize, int hSize)
	{
		// shadow
		pen.setColor(mStyle.getColor(47));
		pen.setSize(2,2);
		pen.drawRoundRect(1,1,wSize-1, hSize-1, 
			5,5);
		pen.setSize(1,1);
		// The shadow is stroked one pixel in; shrinking by 2 leaves it showing along the right and
		// bottom, so a 100-wide window fills 98 pixels of background.
		wSize -= 2;
		hSize -= 2;
		pen.setColor(mStyle.getBackgroundColor(false));
		pen.fillRoundRect(0,0,wSize,hSize,
					5, 5);
		// border
		pen.setColor(mStyle.getColor(48));
		pen.setSize(2,2);
		pen.drawRoundRect(0,0,wSize,hSize, 5, 5);	
		pen.setSize(1,1);
	}
	protected void drawMenuText(Pen p, int xPos, int yPos, String menuText,
		int width, boolean hilite)
	{
		Font font = mStyle.getMenuFont(hilite);
		// Truncation is switched on only when calcMenuSize had to clamp the width to the screen.
		if(mCheckForTruncation)
			menuText = StringUtils.truncate(menuText, width, font, 2);
		p.setFont(font);
		p.drawText(xPos, yPos, menuText);
	}
	protected void drawMenuItem(Pen p, int xPos, int yPos, int width, int height,
		MenuItem item, int level, boolean hilite, boolean dim)
	{
		Font font;
		int textOffset;
		Bitmap bitmap;
		String  text;
		int textWidth;
		font = mStyle.getMenuFont(hilite);
		textOffset = mTextOffset;
		bitmap = item.getIcon();
		if(bitmap != null)
		{
			// Icons are inset 5 pixels and centered on (yPos + height) / 2.
			p.drawBitmap(xPos + 5,
				(yPos+height)/2 - bitmap.getHeight()/2, 
				bitmap);
		}				
		// Text width is the window width minus the text offset and a 5-pixel right margin.
		textWidth = mWidth - textOffset - 5;
		text = item.getTitle();
		p.setColor(mStyle.getLabelColor(hilite, dim)); 
		drawMenuText(p, xPos + textOffset, yPos + font.getAscent(),
			text, textWidth, hilite);
	}
	public boolean eventShortcut(char keyAscii, Event event){
		return ((ListSelectMenu)mBaseMenu).mParentView.
		eventShortcut(keyAscii, event);
	}
	public boolean eventKeyRepeat(char keyAscii, Event event)
	{
		// Without accepted repeats, returning true consumes the repeat so it reaches neither the
		// field nor anything else.
		if(mAcceptKeyRepeats)
			return ((ListSelectMenu)mBaseMenu).mParentView.
				eventKeyRepeat(keyAscii, event);
		else
			return true;
	}
	public boolean eventKeyDown(char keyAscii, Event event)
	{
		// Keys below 1 are left unhandled.
		if(keyAscii < 1)
			return false;
		return ((ListSelectMenu)mBaseMenu).mParentView.
		eventKeyDown(keyAscii, event);

	}
	public boolean eventKeyUp(char keyAscii, Event event)
	{
		if(keyAscii < 1)
			return false;
		switch(keyAscii)
		{ 
			case '\r':
				// Enter first applies the highlighted item to the field, then still passes the key
				// on to the field.
				select();				
			break; 
		}
		return ((ListSelectMenu)mBaseMenu).mParentView.eventKeyUp(
				keyAscii, event);
	}
	public boolean eventPeriodicPulse(int time)
	{
		return ((ListSelectMenu)mBaseMenu).mParentView.eventPeriodicPulse(time);
	}
	public boolean eventWidgetDown(int widget, Event event)
	{
		// -10, -8 and -1 advance the highlight by the wheel count; -9 closes the menu, forwards
		// the event and returns false so it is not consumed; -7 and -5 are forwarded and the
		// window repainted; -6 moves the highlight back.
		switch(widget)
		{
			case -10:
			case -8:
			case -1:
				advanceHilite(event.getWheelCount());
			return true;
			case -9:
			((ListSelectMenu)mBaseMenu).exitMenu();
			((ListSelectMenu)mBaseMenu).mParentView.eventWidgetDown(widget,event);
			return false;
			case -7:
			case -5:
				((ListSelectMenu)mBaseMenu).mParentView.eventWidgetDown(widget, event);
				invalidate();
			return true;
			case -6:
				reverseHilite(event.getWheelCount());
			return true;
		}
		return false;
	}
	public final boolean eventWidgetUp(int widget, Event event)
	{
		switch(widget)
		{
			case -10:
			case -1:
				reverseHilite(event.getWheelCount());
				return true;		
			case -7:
			case -5:
				((ListSelectMenu)mBaseMenu).mParentView.eventWidgetUp(widget,event);
			return true;
			case -4:
				((ListSelectMenu)mBaseMenu).exitMenu();
			return true;
			case -3:
				return ((ListSelectMenu)mBaseMenu).mParentView.eventWidgetUp(widget, event);
			case -2:
				// Selection is applied before the field sees the event.
				select();				
				return ((ListSelectMenu)mBaseMenu).mParentView.eventWidgetUp(widget, event);
			default:
		}
		return false;
	}
	
	protected void reverseHilite(int numWheels)
	{
		// From 0 or below the highlight steps back only while above mDefaultSelection: with -1 it
		// goes from 0 to -1, with 0 it stays on the first item.
		if(mBaseMenu.mCurrentSelection > 0)
			super.reverseHilite(numWheels);
		else
		{
			if(mBaseMenu.mCurrentSelection > ((ListSelectMenu)mBaseMenu).mDefaultSelection)
				mBaseMenu.mCurrentSelection--;	
			invalidate();					
		}
	}
	
	void select(){
		MenuItem item;
		// A negative selection means no item is highlighted, so nothing is applied to the field.
		if(((ListSelectMenu)mBaseMenu).mCurrentSelection >= 0)
		{
			item = mBaseMenu.getItem(((ListSelectMenu)mBaseMenu).mCurrentSelection);
			TypeAheadTextField ref = ((ListSelectMenu)mBaseMenu).mParentView;
			ref.setText(item.getTitle());
			ref.setUserData(item.getUserData());
			item.sendEvent();
		}
	}
	
	void calcMenuSize(Rect frame){
		Font font;
		int linkWidth, maxIconWidth ,stringWidth, imageWidth;
		MenuItem item;
		int maxWidth, maxHeight;
		boolean menuTooHigh;
		font = mStyle.getMenuFont(true);
		ListSelectMenu listSelectMenu = ((ListSelectMenu)mBaseMenu);
		TypeAheadTextField parentView = listSelectMenu.mParentView;
		Rect bounds = parentView.getBounds();
		Rect rect = parentView.localToGlobal(bounds);
		menuTooHigh = false;
		maxIconWidth = 0;
		// Width is limited by the screen space right of the window's left edge and height by the
		// space below its top; the +1 and -1 cancel.
		maxWidth = Screen.getWidth() - (rect.left + 2);
		maxHeight= Screen.getHeight() - (rect.bottom - 2) + 1
			- 1; //last offset for the shadow
		frame.left = frame.top = 0;
		frame.right = 0;
		// Height starts at 10; each title adds mLineHeight and widens the frame to title plus icon
		// plus 2.
		frame.bottom = 10;
		listSelectMenu.mNumDisplayLines = 0;
		int count = listSelectMenu.itemCount();
		for(int i = 0; i < count; i++)
		{
			item = listSelectMenu.getItem(i);
			if(item.isDivider())
			{
				if(!menuTooHigh)
					frame.bottom += listSelectMenu.mDividerHeight;
			}
			else
			{
				stringWidth = font.getWidth(item.getTitle());
				imageWidth = 0;
				if(item.getIcon()!= null)
					imageWidth = item.getIcon().getWidth() + 2;
				linkWidth = stringWidth + imageWidth;
				if(linkWidth > frame.right)
					frame.right = linkWidth;
				if(!menuTooHigh)
					frame.bottom += listSelectMenu.mLineHeight;
				//track the widest icon
				if(item.getIcon() != null)
				{
					imageWidth = item.getIcon().getWidth();
					if(imageWidth > maxIconWidth)
						maxIconWidth = imageWidth;
				}
			}
			// Once a row would exceed maxHeight its height is removed and menuTooHigh set, so
			// later rows only widen the frame; with maxHeight 60 and line height 15 rows fill 25,
			// 40, 55, then 70 overflows and three lines are counted.
			if(!menuTooHigh)
				if (frame.bottom > maxHeight)
				{
					if(item.isDivider())
						frame.bottom -= listSelectMenu.mDividerHeight;
					else
						frame.bottom -= listSelectMenu.mLineHeight;
					menuTooHigh = true;
				}
				else
					listSelectMenu.mNumDisplayLines++;
			}
		// Adds 12 pixels of padding; non-type-ahead menus are also made at least as wide as the
		// field.
		frame.right = frame.right + 12;
		//type-ahead menus size to their contents; other menus are at
		//least as wide as the parent view
		if(!mStyleTypeAhead)
			frame.right = Math.max(frame.right, rect.getWidth());
		// Text starts 6 pixels in, plus the widest icon and 2 more when any item has an icon; a
		// 16-pixel icon gives an offset of 24 and widens the frame by 18.
		stringWidth = 6;
		if(maxIconWidth != 0)
		{
			maxIconWidth += 2;
			frame.right += maxIconWidth;
			stringWidth+= maxIconWidth;
		}
		mTextOffset = stringWidth;
		// Wider menus are clamped to the screen, and the titles are truncated to fit when drawn.
		if(frame.right > maxWidth)
		{
			frame.right = maxWidth;
			mCheckForTruncation = true;
		}
		mMenuTooHigh = menuTooHigh;
		updateFirstVisibleEntry();
	}	
	 
	protected int getMaxHeight(){
		TypeAheadTextField parentView = 
			((ListSelectMenu)mBaseMenu).mParentView;
		Rect bounds = parentView.getBounds();
		Rect rect = parentView.localToGlobal(bounds);
		// Same space below the field as calcMenuSize's maxHeight.
		return Screen.getHeight() - 
			  (rect.bottom - 2) + 1;
	}
	ListSelectWindow(ListSelectMenu baseMenu, boolean typeAhead)
	{
		super(baseMenu);	
		mStyleTypeAhead = typeAhead;
		recalcMetrics();
		// Prefix highlighting is enabled only for non-type-ahead menus.
		setEnablePrefixHilite(!mStyleTypeAhead);
}
}
