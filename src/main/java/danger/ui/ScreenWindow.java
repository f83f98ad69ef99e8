package danger.ui;

import danger.app.Event;
import danger.app.SystemEventIds;
import danger.audio.Meta;
import danger.internal.BitmapIDs;
import danger.system.Bitmaps;
import danger.system.Strings;
import danger.system.SysApp;

/**
ScreenWindow is a base class for windows, and provides them with
title, subtitle, and icon management.
*/
public class ScreenWindow extends Window
{
	// ------------------------------------------------------------------------
	// Window title support
	
	protected String mTitle;				// window's title string
	protected Font mTitleFont;				// window's title font
	
	protected String mSubTitle;				// window's sub-title string
	protected Font mSubTitleFont;			// window's sub-title font
	
	protected Bitmap mIcon;					// window's icon 
	
	
	/**
	Sets whether or not the screen window is full screen.  When the window is
	full screen, it occupies the entire screen height.  Otherwise the window
	reserves space for the title bar so that it does not occupy the same space
	as the TitleBar.
	
	@see ScreenWindow##setFullScreen
	*/
	
	public void setFullScreen(boolean fullScreen)
	{
		WindowManager.setTitled(this, true);					// implicitly titled
		WindowManager.setFullScreen(this, fullScreen);		// is it a full screen window?
		mState = fullScreen ? (mState | 0x40) : (mState & ~0x40);
		
		if (fullScreen) {
			setHeight(Screen.getHeight());
			setTop(0);							// occupy title bar space
		} else {
			int titleBarHeight = TitleBar.getInstance().getHeight();
			setHeight(Screen.getHeight() - titleBarHeight);
			setTop(titleBarHeight);		// avoids title bar space
		}
	}
	
	/**
	Sets the title string for the screen windows.  This string appears on the
	screen window and also under the top level applications menu.
	<p>
	@params s the new title string for the window.
	@see ScreenWindow##setSubTitle
	*/
	
	public void setTitle(String s)
	{
		setTitle(s, getTitleFont());
	}
	
	/**
	Same as [[ScreenWindow##setTitle(String)]] except that the title font must
	be specified as well.
	@see ScreenWindow##setTitle(String)
	*/
	
	public void setTitle(String s, Font font)
	{
		mTitle = s;
		mTitleFont = font;
		
		if (Screen.getActiveAppWindow() == this) {
			TitleBar tb = TitleBar.getInstance();
			if (tb != null) {
				tb.setTitle(mTitle, mTitleFont);
			}
		}
	}
	
	
	/**
	Sets the subtitle text string for the screen windows.  This string appears in
	the title bar next to the title string when the screen window is active.
	<p>
	@param s the new subtitle string for the title bar.
	@see ScreenWindow##setSubTitle(String,Font)
	@see ScreenWindow##setTitle
	*/

	public void setSubTitle(String s)
	{
		setSubTitle(s, getSubTitleFont());
	}
	
	/**
	Same as [[ScreenWindow##setSubTitle(String)]] except that the subtitle font is
	specified as well.
	@see ScreenWindow##setSubTitle(String)
	*/

	public void setSubTitle(String s, Font font)
	{
		mSubTitle = s;
		mSubTitleFont = font;
		
		if (Screen.getActiveAppWindow() == this) {
			TitleBar tb = TitleBar.getInstance();
			if (tb != null) {
				tb.setSubTitle(mSubTitle, mSubTitleFont);
			}
		}
	}
	
	/**
	Sets the screen window's icon. The icon is the bitmap that appears on the
	top level menu next to the title string of the screen window.
	<p>
	@param icon a bitmap of the screen window's icon.
	@see ScreenWindow##setTitle
	*/
	
	public void setIcon(Bitmap icon)
	{
		mIcon = icon;
		
		if (Screen.getActiveAppWindow() == this) {
			TitleBar tb = TitleBar.getInstance();
			if (tb != null) {
				tb.setIcon(mIcon);
			}
		}
	}
	
	
	/**
	Returns the screen window's title string. This is the string that appears on the
	top level menu next to the title icon.
	
	@return returns the title string for the screen window.
	@see ScreenWindow##setTitle
	*/
	
	public String getTitle()
	{
		return mTitle;
	}
	
	/**
	Returns the font to use for the title string.
	@return the font of the title.
	*/
	protected Font getTitleFont()
	{
		return mTitleFont;
	}
	
	
	/**
	Returns the screen window's subtitle string
	@return returns the subtitle string for the screen window.
	@see ScreenWindow##setSubTitle
	*/
	
	public String getSubTitle()
	{
		return mSubTitle;
	}
	
	/**
	Returns the font to use for the subtitle string
	@return the font of the subtitle.
	*/

	protected Font getSubTitleFont()
	{
		return mSubTitleFont;
	}
	
	/**
	Returns the screen window's title icon bitmap
	
	@return returns the title icon bitmap for the screen window.
	@see ScreenWindow##setTitle
	*/
	
	public Bitmap getIcon()
	{
		return mIcon;
	}
	
	
	
	// ------------------------------------------------------------------------
	// Menu support
	
	private Menu mActionMenu;					// Standard Actions menu, created on demand
	
	/**
	Returns the current actions menu for the screen window. If not present, it creates
	one and returns it.
	<p>	
	@return returns the window's actions menu.
	*/
	
	public Menu getActionMenu()
	{
		if (mActionMenu == null) {
			mActionMenu = new ActionMenu(this, "Actions");
			addChild(mActionMenu);
		}
		return mActionMenu;
	}
	
	/**
	Returns true if the action menu is currently active and visible.
	@return whether or not the action menu is visible.
	*/
	
	public boolean isActionMenuVisible()
	{
		return mActionMenu != null && mActionMenu.mOpenWindow != null;
	}
	
	// ------------------------------------------------------------------------
	
	
	/**
	Overrideable event handler for receiving key events on a window
	in the context of menu shortcuts. This override incorporates
	the Menu item shortcut behavior for any of the items in the
	actions submenu.
	@param key the shortcut character.
	@param event additional event info.
	@see Window##eventKeyDown
	@see Window##eventKeyUp
	*/
	
	public boolean eventShortcut(char key, Event event)
	{
		adjustActionMenuState();
		Menu menu = getActionMenu();

		boolean result = menu.matchAndDispatchShortcut(key, event);

		if (!result) {
			result = super.eventShortcut(key, event);
		}
		return result;
	}
	
	protected final void onShortcut(char key, Event event)
	{
		adjustActionMenuState();
		Menu menu = getActionMenu();
		if (menu.isShortcutForSubmenu(key)) {
			menu.enterSubmenuForShortcut(key);
			return;
		}
		super.onShortcut(key, event);
	}


	
	/**
	Handle keyUp events in the context of definable Menu shortcuts
	@see Window##eventKeyDown
	*/
	
	public boolean eventKeyUp(char key, Event event)
	{		
		switch (key) {
		case '\u0003':
		case '\u0004':
		case '\b':
			adjustActionMenuState();
			Menu menu = getActionMenu();
			if (menu.matchAndDispatchNonMenuShortcut(key, event)) {
				return true;
			}
			break;
		}				
		return super.eventKeyUp(key, event);
	}
	
	/**
	Provides ScreenWindow specific navigation semantics for the Menu
	cursor events, to allow the window to scroll up (if possible).
	@see View##eventWidgetDown
	*/
	
	public boolean eventWidgetDown(int widgetId, Event event)
	{
		if (event.isMenuEvent()) {
			return true;
		}
		
		// scroll hack for Menu
		
		if (widgetId == -12) {
			boolean handled = false;
			
			Container parent = this;
			View child = mFocused;
			
			if (child != null && child.eventWidgetDown(widgetId, event)) {
				return true;
			}
			
			for (;;) {
				// find last child
				View lastChild = parent.getLastFocusableChild();
				if (lastChild == null) {
					break;
				}
				
				// make sure the scroll hack for Menu works
				if (parent instanceof ScrollView) {
					break;
				}
				
				if (!parent.childIsOnScreen(lastChild)) {
					break;
				}
				
				// here it is, see if we should move
				View focused = parent.getFocusedChild();
				if (focused != lastChild) {
					parent.setFocusedChild(lastChild);
					handled = true;
				}
				
				if (!(lastChild instanceof Container)) {
					break;
				}
				
				parent = (Container)lastChild;
			}
			if (handled) {
				return true;
			}
		}
		
		return super.eventWidgetDown(widgetId, event);
	}
	
	/**
	Handles the menu button press, showing the window's menu.
	@see View##eventWidgetUp
	*/
	
	public boolean eventWidgetUp(int widgetId, Event event)
	{
		if (event.isMenuEvent()) {
			adjustActionMenuState();
			showActionMenu();
			return true;
		}
		
		if (widgetId == -3) { // offer the back button to the menu as a shortcut
			adjustActionMenuState();
			Menu menu = getActionMenu();
			if (menu.matchAndDispatchNonMenuShortcut('\u0002', event)) {
				return true;
			}
		}
		
		// scroll hack for Menu
		
		if (widgetId == -11) {
			boolean handled = false;
			
			Container parent = this;
			View child = mFocused;
			
			if (child != null && child.eventWidgetUp(widgetId, event)) {
				return true;
			}
			
			for (;;) {
				// find first child
				View firstChild = parent.getFirstFocusableChild();
				if (firstChild == null) {
					break;
				}
				
				// make sure the scroll hack for Menu works
				if (parent instanceof ScrollView) {
					break;
				}
				
				if (!parent.childIsOnScreen(firstChild)) {
					break;
				}
				
				// here it is, see if we should move
				View focused = parent.getFocusedChild();
				if (focused != firstChild) {
					parent.setFocusedChild(firstChild);
					handled = true;
				}
				
				if (!(firstChild instanceof Container)) {
					break;
				}
				
				parent = (Container)firstChild;
			}
			if (handled) {
				return true;
			}
		}
		
		return super.eventWidgetUp(widgetId, event);
	}
	
	// ------------------------------------------------------------------------
	//
	private final void showActionMenu()
	{
		if (mActionMenu == null && SysApp.requiredSystemMenuItemCount() > 0) {
			getActionMenu();
		} 
		
		if (mActionMenu != null) {
			mActionMenu.enterMenu();
		} else {
			Meta.play(1879048194);		
		}
	}
	
	/**
	Rebuilds the action menu by exiting and re-entering it, if it is
	currently visible.
	*/
	
	public void adjustActionMenuState()
	{
		if (isActionMenuVisible()) {
			mActionMenu.exitMenu(false);
			mActionMenu.enterMenu();
		}
	}

	/**
	Overrideable event called when a Menu belonging to this window
	or one of its components is about to be shown and is fully constructed.
	This call allows the window to fill in the menu at the last available
	opportunity, just before it is shown.
	
	<p>If you would like to add custom menu items to a window's main Actions
	menu, you must implement this method to add them before the menu is shown.
	 
	@see Menu
	*/
	
	protected void aboutToShowMenu()
	{
	}
	
	/**
	Overrideable event called when a Menu belonging to this window
	or one of its components is about to be hidden.
	
	@see Menu
	*/

	protected void aboutToHideMenu()
	{
	}

	/**
	Removes all children of the screen window, and in doing so
	drops the [[ScreenWindow##getActionMenu]] menu for this window.
	<p>
	@see ScreenWindow##getActionMenu
	@see Window##removeAllChildren
	*/
	
	public void removeAllChildren()
	{	
		mActionMenu = null;		
		super.removeAllChildren();
	}
	
	// ------------------------------------------------------------------------
	// Construction
	
	public ScreenWindow()
	{
		this(false);
	}
	
	public ScreenWindow(boolean fullScreen)
	{
		if (mTitleFont == null) {
			mTitleFont = Font.findBoldOutlineSystemFont();
		}
		if (mSubTitleFont == null) {
			mSubTitleFont = Font.findOutlineSystemFont();
		}
		setFullScreen(fullScreen);
		setReflowAdjustHeight(false);
	}
	
	public ScreenWindow(String title)
	{
		this(false);
		setTitle(title);
	}
	
	public ScreenWindow(String title, Bitmap icon)
	{
		this(false);
		setTitle(title);
		setIcon(icon);
	}
	
	private static class ActionMenu extends Menu
	{
		final ScreenWindow screenWindow;
		
		private int mSystemMenuStartIndex;	// index of start of system items
		private int mSystemMenuItemCount; 	// System menu items
		
		protected void onEnter()
		{
			int systemMenuItemCount = SysApp.requiredSystemMenuItemCount();
				
			int itemCount = itemCount();
			MenuItem mi;
			mSystemMenuItemCount = 0;
			
			if (SysApp.enableHangupPhone()) {
				mi = addSystemItem(
						Strings.get(-9186), 
						SystemEventIds.SCREEN_WINDOW_PHONE_CALL_END);
						
				mi.setShortcut('\u0001',
						Strings.get(-9187));
				mi.setIcon(Bitmaps.get(BitmapIDs.ID_MENU_ICON_PHONE));
				
				if (SysApp.enableHangupAllCalls()) {
					mi = addSystemItem(
						Strings.get(-9000), 
						SystemEventIds.SCREEN_WINDOW_PHONE_CALL_END_ALL);
				}				
				mi = addSystemItem(
						Strings.get(-9185), 
						SystemEventIds.SCREEN_WINDOW_PHONE_CALL_VOLUME);
			}
			
			if (systemMenuItemCount > 0) {
				mSystemMenuStartIndex = itemCount;
				if (itemCount > 0) {
					addSystemDivider();
				}
			}
			
			((ScreenWindow) getWindow()).aboutToShowMenu();
		}
		
		protected void onExit()
		{
			for (int i = 0; i < mSystemMenuItemCount; i++) {
				removeItem(0);
			}
			mSystemMenuItemCount = 0;
			resetSystemMenuStartIndex();
			
			((ScreenWindow) getWindow()).aboutToHideMenu();		
		}
		
		// system menu
		
		protected int systemItemCount()
		{
			return mSystemMenuItemCount;
		}
		
		private final MenuItem addSystemItem(String title, int event) 
		{
			MenuItem mi = new MenuItem(title, event, 0, null, this);
			addItemAtPosition(mi, mSystemMenuItemCount++);	
			return mi;
		}

		// Adds a divider as a system item
		private final void addSystemDivider()
		{
			addDividerAtPosition(mSystemMenuItemCount++);
		}
		
		public boolean receiveEvent(Event event)
		{
			switch (event.type) {
			case SystemEventIds.SCREEN_WINDOW_PHONE_CALL_VOLUME: {
				SliderWindow win = new PhoneVolumeSliderWindow();
				int x = Screen.getWidth() / 2 - win.getWidth() / 2;
				int y = Screen.getHeight() - win.getHeight();
				win.setPosition(x, y);
    			win.show();
				return true;
			}
				
			case SystemEventIds.SCREEN_WINDOW_PHONE_CALL_END:
				SysApp.endActiveVoiceCalls();
				return true;
				
			case SystemEventIds.SCREEN_WINDOW_PHONE_CALL_END_ALL:
				SysApp.endAllVoiceCalls();
				return true;		
			}
			return super.receiveEvent(event);
		}			
		// client
		
		private final void resetSystemMenuStartIndex()
		{ 
			mSystemMenuStartIndex = -1;
		}
		
		ActionMenu(ScreenWindow win, String name)
		{
			super(name);
			screenWindow = win;
			resetSystemMenuStartIndex();
			setActionMenu(true);
			setAcceptFocus(false);
		}
	}
}
