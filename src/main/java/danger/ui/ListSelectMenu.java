/*
 * A drop-down list tied to a TypeAheadTextField: a TextFinder searches on the field's text, and
 * updateMenuContents replaces the items and then opens, refreshes or closes a ListSelectWindow
 * depending on whether any items remain. mOpenWindow is set by enterMenu and cleared by exitMenu,
 * which post menu shown and hidden events through EventManager. mDefaultSelection, -1 or 0, is the
 * selection restored on each content update and when the menu opens.
 */
package danger.ui;

import danger.app.Event;
import danger.util.DEBUG;
import danger.util.TextFinder;

import java.util.Vector;

/** A drop-down menu used for doing press-and-hold on EditText views or 
 *	performing a type ahead search */
public class ListSelectMenu extends BaseMenu
{
	boolean mStyleTypeAhead;
	TextFinder  mTextFinder;
	TypeAheadTextField mParentView;
	int mDefaultSelection;
	boolean mWantRefinement;
	// overrides the parent view's window when set
	Window mOwnerWindow;	
	ListSelectWindow mOpenWindow;
	
	/**
	 * Line and divider heights here are what ListSelectWindow.calcMenuSize adds per item when
	 * sizing the window.
	 */
	void calcSize(){
		Font font;
		font = mStyle.getMenuFont(true);
		mLineHeight = font.getAscent() + font.getDescent() + 1;
		mDividerHeight = 5;
	}
	/**
	 * With 0 the first item starts highlighted; with -1 nothing is, and itemSelected and the
	 * window's select do nothing until the highlight is moved onto an item.
	 */
	public void makeResultInclusive(boolean inclusive)
	{
		if(inclusive)
		{
			mDefaultSelection = 0;
		}
		else
		{
			mDefaultSelection = -1;
		}
	}
	public void refineList()
	{
		// The flag lets updateMenuContentsInternal open a type-ahead menu once items arrive;
		// cancelRefinement clears it.
		mWantRefinement = true;
		if(mTextFinder!=null)
			mTextFinder.search(this, mParentView.toString());
	}
	public void cancelRefinement()
	{
		mWantRefinement = false;
	}
	//shows the menu if it has items, otherwise closes it
	public void displayIfPopulated()
	{
		if(itemCount()==0)
			exitMenu();
		else{
			if(mOpenWindow == null)
				enterMenu();
		}
	}
	public void paint(Pen p){}
	/**
	 * Checks run in order: an empty list returns quietly, while an unfocused field or an inactive
	 * owner window closes the menu instead of opening it.
	 */
	public final void enterMenu(){
		Rect r;
		if(itemCount()==0)
			return;
		// rare case: the TypeAheadTextField may lose focus to another
		// window before the menu window is shown
		if(!mParentView.isFocused())
		{
			exitMenu();  
			return;
		}	
		if(!ownerWindowIsActive())
		{
			DEBUG.p("ListSelectMenu.EnterMenu() - not active window.");
			exitMenu();
			return;
		}
		mOpenWindow = new ListSelectWindow(this, mStyleTypeAhead);
		mOpenWindow.setAcceptKeyRepeats(mParentView.getAcceptKeyRepeats());
			if(mParentView!=null)
			{
				r = mParentView.getBounds();
				// The window is placed at the field's global bottom-left, 2 pixels right and 2 up;
				// a field with left 10 and bottom 40 gives (12, 38).
				r = mParentView.localToGlobal(r);
				mOpenWindow.setPosition(r.left + 2,
					r.bottom - 2);
			}
		selectInitialItem();
		EventManager.processEvent(new Event(Event.EVENT_MENU_SHOWN, 0, 0, this)); // menu opened
		mOpenWindow.show();
	}
	public final boolean getIsEntered()
	{
		if(mOpenWindow == null || !mOpenWindow.isVisible())
			return false;
		else
			return true;
	}
	public final boolean itemSelected()
	{
		if(mOpenWindow == null || !mOpenWindow.isVisible() || mCurrentSelection < 0)
			return false;
		else
			return true;
	}
	public final void select()
	{
		if(itemSelected())
			mOpenWindow.select();
	}
	public final void exitMenu()
	{
		// The selection is cleared even when no window is open, but the hidden event is posted
		// only when a window was open, so repeated calls post it once.
		mCurrentSelection = -1;
		if(mOpenWindow != null)
		{
			mOpenWindow.hide();
			mOpenWindow = null;
			EventManager.processEvent(new Event(Event.EVENT_MENU_HIDDEN, 0, 0, this)); // menu closed
		}
	}
	public final void toggleMenu()
	{
		if(mOpenWindow == null)
		{
				// Opening starts a fresh search first; displayIfPopulated then opens the window
				// only if items are present.
				refineList();
				displayIfPopulated();
		}
		else
		{
			exitMenu();
		}
	}
	private final void updateMenuContentsInternal()
	{
		// Three outcomes: a visible window with items is remeasured and repainted, an open window
		// with no items is closed, and a closed type-ahead menu that wants refinement is opened
		// once items exist.
		boolean exitedWithEmptyList = false;
		if(itemCount()==0)
			exitedWithEmptyList = true;
		if(mOpenWindow != null && mOpenWindow.isVisible() && !exitedWithEmptyList)
		{
			mOpenWindow.recalcMetrics();
			mOpenWindow.invalidate();
		}
		else
			if(mOpenWindow != null && exitedWithEmptyList)
			{
				// no items left to display while the menu is open
							exitMenu();
			}
			else
				if(mOpenWindow == null && !exitedWithEmptyList && 
					mStyleTypeAhead && mWantRefinement)
					enterMenu();			
	}
	public final void updateMenuContents(MenuItem items[])
	{
		removeAllItems();
		if(items != null)
			addItems(items);
		// Resetting the selection after replacing the items keeps an old index from pointing past
		// the new list.
		mCurrentSelection = mDefaultSelection;
		updateMenuContentsInternal();
	}
	public final void updateMenuContents(Vector items)
	{
		removeAllItems();
		if(items != null)
		{
			int sz = items.size();
			for(int i=0; i < sz; i++)
				addItem((MenuItem)items.elementAt(i));
		}
		mCurrentSelection = mDefaultSelection;
		updateMenuContentsInternal();
	}
	void selectInitialItem(){
		mCurrentSelection = mDefaultSelection;
		
	}
	public ListSelectMenu(TypeAheadTextField  parent, TextFinder textFinder, 
		boolean typeAhead)
	{
		super();
		// Defaults are set before the first search runs on the field's current text, and calcSize
		// runs before any window measures the items.
		initDefaults();
		mTextFinder = textFinder;
		mParentView = parent;
		mTextFinder.search(this, mParentView.toString());
		mParentView = parent;
		mStyleTypeAhead = typeAhead;
		calcSize();
	}
	public Window getOwnerWindow()
	{
		// An owner window set through setOwnerWindow takes precedence over the parent field's
		// window.
		if(mOwnerWindow != null)
			return mOwnerWindow;
		else
			return mParentView.getWindow();
	}
	protected void setOwnerWindow(Window window)
	{
		mOwnerWindow = window;
	}
	private final void initDefaults()
	{
		mDefaultSelection = -1;
		mWantRefinement = true;
	}
}
