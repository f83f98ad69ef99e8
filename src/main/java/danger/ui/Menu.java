package danger.ui;

import danger.app.Event;
import danger.audio.Meta;
import danger.util.DEBUG;

/**
Menu is a View class for creating menus. It overrides the paint() and eventWidgetUp() methods of View to provide a grid of menu selections presented vertically.
*/
public class Menu extends BaseMenu
{
    // bitfield breakdown...
    static final int ACTION_MENU = 1 << 5;
    static final int ENABLE_PREFIX_HILITE = 1 << 6;
    static final int IGNORE_BACK_BUTTON_SHORTCUT = 1 << 7;
    
    static final int DIVIDER_THICKNESS = 1;
    static final int DIVIDER_VERTICAL_MARGIN = 1;
    static final int DIVIDER_FUDGE = 4;

    /**
    A Menu object keeps track of its own open "state" and provides an overridable method {@link Menu#onEnter onEnter()} but is not really a View otherwise. Thus, it is not the view that handles events; it's a "MenuWindow".
    See {@link Menu#enterMenu Menu.enterMenu()} and {@link Menu#exitMenu Menu.exitMenu()}.
    */
    MenuWindow mOpenWindow;

    int  mFlags;
    Event mExitEvent;
    int mOpenWindowHDelta;
    int mOpenWindowVDelta;
    Rect mWorkRect;
    private MenuItem mAutoSelectItem;
    
    public void paint(Pen pen)
    {
        try
        {
            drawClosedMenu(pen);
        }
        // in case subclass throws exception.
        catch (Exception e) { }
    }
    
    public void drawClosedMenu(Pen pen)
    {   
    }
    
    public boolean eventWidgetUp(int type, Event msg)
    {      
        switch (type)
        {
            // Type -2 opens the menu and is consumed. Every other type goes to BaseMenu.
            case -2:
                enterMenu();
                return true;
            default:
                return super.eventWidgetUp(type, msg);
        }
    }
        
    /**
    Puts the menu into the open (selection) state.
    
    You may override {@link Menu#onEnter onEnter()} to do whatever you like just before the menu opens.
    */
    public final void enterMenu()
    {
        // Positioning reuses and overwrites the shared mWorkRect.
        Rect b = mWorkRect;

        int newLeft = 0;
        int newTop = 0;
        boolean needToMove = false;
        Window w = getWindow();// the parent window.
    
        // An already open window is hidden and the selection reset, without calling onExit.
        if (mOpenWindow != null)
        {
            mCurrentSelection = -1; // put us back into closed state...
            mOpenWindow.hide();
            mOpenWindow = null;
        }

        // An inactive owner window closes the menu and drops any pending auto-select item.
        if (!ownerWindowIsActive())
        {
            DEBUG.p("Menu.EnterMenu() - not active window.");
            exitMenu(false);
            mAutoSelectItem = null;
            return;
        }
        
        // onEnter runs before itemCount so a subclass can fill in items first.
        onEnter();
    
        int h = itemCount();
        // An empty menu opens no window and plays no sound.
        if (h == 0)
        {
            mAutoSelectItem = null;
            return;
        }
        
        mOpenWindow = new MenuWindow(this);
        mOpenWindow.setEnablePrefixHilite((mFlags & ENABLE_PREFIX_HILITE) != 0);
    
        // Action menus sit at the title bar offset. Submenus open to the right of the parent
        // window, level with its selected row.
        if (isActionMenu())
        {
            mOpenWindow.setPosition(TitleBar.getActionMenuOffset(), 0);
        }
        else if (isSubmenu())
        {
            mParentWindow.getFrame(b);
            mOpenWindow.setLeft(b.right);
            mOpenWindow.setTop(mParentWindow.mSelectionRect.top);
        }
        else
        {
            if (isCenteredInParent() && w != null)
            {
                int ow = mOpenWindow.getWidth();
                int oh = mOpenWindow.getHeight();
                int left = (w.getWidth() - ow) / 2;
                int top = (w.getHeight() - oh) / 2;
                b.left = left;
                b.top = top;
                b.right = b.left + ow;
                b.bottom = b.top + oh;
                b = w.localToGlobal(b);
            }
            else
            {
                getBounds(b);
                b = localToGlobal(b);
                b.translate(mOpenWindowHDelta, mOpenWindowVDelta);
            }
            
            mOpenWindow.setPosition(b.left, b.top);
        }

        // keep the open window inside the parent window or the screen
        if (isCenteredInParent() && w != null)
        {
            w.getBounds(b);
            Rect dr = w.localToGlobal(b);
            newLeft = dr.right;
            newTop = dr.bottom;
        }
        else
        {
            newLeft = Screen.getWidth();
            newTop = Screen.getHeight();
        }

        Rect mr = mOpenWindow.getFrame();
        if (mr.bottom >= newTop)
        {
            // Moves the window up so its bottom lands 2 pixels above the limit. For example, limit
            // 240 and bottom 250 give a shift of -12.
            newTop = newTop - (mr.bottom + 2);
            needToMove = true;
        }
        else
            newTop = 0;

        if (mr.right >= newLeft)
        {
            newLeft = newLeft - (mr.right + 2);
            needToMove = true;
        }
        else
            newLeft = 0;

        // A negative top is shifted down to 0, replacing any upward shift.
        if (mr.top < 0)
        {
             newTop = -mr.top;
             needToMove = true;
        }
        
        if (needToMove)
        {
            int nx  = mr.left + newLeft;
            int ny = mr.top + newTop;
            mOpenWindow.setPosition(nx, ny);
        }
        
        selectInitialItem();
    
        // if this is the root menu, let the system know...
        if (!isSubmenu())
            EventManager.processEvent(new Event(Event.EVENT_MENU_SHOWN, 0, 0, this));
        
        // auto selection. Do this after menus added...
        mOpenWindow.mTruncateOKToEllipsize = getEllipsizeTruncatedMenuText();
        boolean autoSelected = false;
        // The auto-select item is used once. Auto-selecting also suppresses the open sound.
        if (mAutoSelectItem != null)
        {
            mOpenWindow.setAutoSelectItem(mAutoSelectItem);
            autoSelected = true;
            mAutoSelectItem = null;
        }
        mOpenWindow.show();
         // auto selection later - if it is a shortcut match, this will be non-null.
        if (autoSelected == false)
        {
            Meta.play(1879048272); // menu open sound
        }
    }

    public final void forceCheckForTruncation()
    {
        if (mOpenWindow == null)
        {
            return;
        }
        mOpenWindow.mCheckForTruncation = true;
    }

    public final void exitMenu(boolean selectionMade)
    {
        // onExit runs even when no window is open.
        onExit();
    
        if (mOpenWindow != null)
        {
            mOpenWindow.hide();

            mOpenWindow = null;

            // The exit event carries the selected index, or -1 when nothing was chosen, and is
            // sent before the selection is reset.
            if (mExitEvent != null)
            {
                Event e = new Event(mExitEvent);
                e.what = (selectionMade) ? mCurrentSelection : -1;
                sendEventToWindow(e);
            }

            // mValue changes only on an actual selection with a valid index.
            if (selectionMade && -1 != mCurrentSelection)
            {
                mValue = mCurrentSelection;
            }
            // The close sound plays only if an item was highlighted.
            if (mCurrentSelection != -1)
                Meta.play(1879048273); // menu close sound
            mCurrentSelection = -1;
            invalidate();
            
            if (!isSubmenu())
                EventManager.processEvent(new Event(Event.EVENT_MENU_HIDDEN, 0, 0, this));
        }
    }
    
    protected void onEnter()
    {
    }
    
    protected void onExit()
    {
    }

    protected int systemItemCount()
    {
        return 0;
    }
    
    void selectInitialItem()
    {
        if (isDefaultSelectionFirstMenuItem() || mValue < 0)
        {
            // Starts one before the first non-system item and steps onto it through advanceHilite.
            mCurrentSelection = systemItemCount() - 1;
            mOpenWindow.advanceHilite(1);
        }
        else
        {
            mCurrentSelection = mValue;
        }
    }

    public void selectItem(int menuIndex)
    {
        int len = itemCount();
        // An empty menu ignores the request. An out-of-range index on a non-empty menu throws.
        if (len == 0) // ignore if menu is empty
            return;
            
        if (menuIndex < 0 || menuIndex >= len)
        {
            throw new UIException("Index out of bounds.");
        }
        else
        {
            if (mOpenWindow != null)
            {
                // An open window is moved through advanceHilite so its highlight follows the
                // selection.
                mCurrentSelection = menuIndex - 1;
                mOpenWindow.advanceHilite(1);
            }
            else
                mCurrentSelection = menuIndex;
        }
    }
    
    /**
    Allows shortcut key prefixes to ignore/have their own "hilite" colors, as opposed to honoring the font's "hilite".
    @param enabled		True to enable prefix hiliting; false to disable it.
    */
    public final void enablePrefixHilite(boolean enabled)
    {
        if (enabled)
            mFlags |= ENABLE_PREFIX_HILITE;
        else
            mFlags &= ~ENABLE_PREFIX_HILITE;
 
        if (mOpenWindow != null)
        {
            mOpenWindow.setEnablePrefixHilite((mFlags & ENABLE_PREFIX_HILITE) != 0);
        }
    }

    public final void centerOnScreen()
    {
        if (mOpenWindow != null)
        {
            mOpenWindow.centerOnScreen();
        }
    }
    
    public final void centerOnParentWindow(boolean center)
    {
        setCenteredInParent(center);
    }

    public void setActionMenu(boolean action)
    {
        if (action)
            mFlags |= ACTION_MENU;
        else
            mFlags &= ~ACTION_MENU;
    }
    
    /** @return true if an action menu, false otherwise. */
    public boolean isActionMenu()
    {
        return (mFlags & ACTION_MENU) != 0;
    }

    public boolean matchAndDispatchShortcut(char c, Event msg)
    {
        // With the flag set, '\02' is consumed without being dispatched.
        if ((mFlags & IGNORE_BACK_BUTTON_SHORTCUT) != 0 && c == '\02')
            return true;

        // first check to see if it is trying to trigger a submenu. if so, don't enter menu here...break back to the caller menu
        MenuItem item = getItemFromShortcut(c);
        
        // A submenu shortcut returns false, leaving the caller to handle it.
        if (item != null && item.hasSubmenu())
        {
            return false;
        }
        
        boolean consumed = false;
        
        // if we have an open menu on this one, treat as a regular shortcut.
		boolean needsEnter = (mOpenWindow == null);
		
		if (needsEnter)
			onEnter();
        int count = itemCount();
        for (int index = 0; index < count && consumed == false; index++)
       	{
            item = getItem(index);
            consumed = item.matchAndDispatchShortcut(c, msg);
        }
        if (needsEnter)
            onExit();
        
        return consumed;
    }

    public final void enterSubmenuForShortcut(char c)
    {
        MenuItem item = getItemFromShortcut(c);
        if (item == null || !item.hasSubmenu() || item.isDisabled())
            return;
        
        // auto select the submenu when we launch that item.
        mAutoSelectItem = item;
        
        enterMenu();
    }
    
    public boolean matchAndDispatchNonMenuShortcut(char c, Event msg)
    {
        boolean consumed = false;
        // Same bracketing as matchAndDispatchShortcut when the menu is closed.
        boolean mEntered = (mOpenWindow == null);
        if (mEntered)
            onEnter();
        int count = itemCount();
        for (int index = 0; index < count && consumed == false; index++)
       	{
            MenuItem item = getItem(index);
            consumed = item.matchAndDispatchNonMenuShortcut(c, msg);
        }
        if (mEntered)
            onExit();
        return consumed;
    }
      
    /**
    Sets the state for this menu for whether it allows to exit using the menu's own "back button shortcut". The default is false, which means that this menu does honor and handle the menu's own shortcut.
    You want to set this to true for menus that will cause some other action or cleanup to occur and then subsequent enterMenu/exitMenu calls using the built in method of the shortcut will circumvent the actions intended to occur.
    */
    public final void setIgnoreBackButtonShortcut(boolean b)
    {
        if (b)
            mFlags |= IGNORE_BACK_BUTTON_SHORTCUT;
        else
            mFlags &= ~IGNORE_BACK_BUTTON_SHORTCUT;
    }

    public void setExitEvent(Event e)
    {
        mExitEvent = e;
    }
    
    /** Defines additional x and y deltas that must be added to where to place the open window of a top-level menu.  By default these deltas, 20 and -5, allow the top-level menu to obscure the parent View item selection state.
    */
    public void setOpenWindowOffset(int h, int v)
    {
        mOpenWindowHDelta = h;
        mOpenWindowVDelta = v;
    }
    
    private final void initOpenWindowOffset()
    {
        mOpenWindowHDelta = 20; // puts the ul corner at the color changing selection box.
        mOpenWindowVDelta = -5; // if you want the ul corner placed at box, do 0, 0.
    }
    
    /**
    Constructs a menu with a given title and initializes its font-derived state.
 
    */
    public Menu(String title)
    {
        this(title, false);
    }

    public Menu(String title, boolean s)
    {
        super(title, s);
        initOpenWindowOffset();
        Font f = mStyle.getMenuFont(true);
        // For example, ascent 11, descent 3 and a divider of 1 give 15. The divider height is
        // 1*2+1 = 3.
        mLineHeight = f.getAscent() + f.getDescent() + DIVIDER_THICKNESS;
        mDividerHeight = DIVIDER_VERTICAL_MARGIN * 2 + DIVIDER_THICKNESS;
        mWorkRect = new Rect();
        // calcMenuSize fills mWorkRect, and its right and bottom become the view size.
        calcMenuSize(mWorkRect);
        setSize(mWorkRect.right, mWorkRect.bottom);
    }
}
