package danger.ui;

import danger.app.Event;
import danger.util.TextFinder;

/**
 * A text field that can have a ListSelectMenu associated with it.  This
 * is expected to be used in conjunction with a TextFinder.  When text is
 * entered into the text field, this class will automatically update the
 * attached ListSelectMenu. */
public class TypeAheadTextField extends TextField
{
    public TypeAheadTextField() {
        init();
    }

    public TypeAheadTextField(TextFinder treeFinder) {
    	init();
        setTextFinder(treeFinder);
    }

    public void setTextFinder(TextFinder textFinder)
    {
        // Each call replaces the menu with one bound to this field and enters it. Until this runs
        // mMenu is null, which is why every menu call below checks for null.
        mMenu = new ListSelectMenu(this, textFinder, true);
        mMenu.makeResultInclusive(false);
        mMenu.enterMenu();

        mTextFinder = textFinder;
    }

    public void loseFocus()
    {
        hideMenu();
        super.loseFocus();
    }

    public void hide()
    {
        hideMenu();
        super.hide();
    }

    public void hideMenu()
    {
		if (mMenu != null) {
			mMenu.cancelRefinement();
			mMenu.exitMenu();
		}
	}

	public boolean hasItems()
	{
		if (mMenu != null)
			return mMenu.itemCount() > 0;
		else
			return false;
	}

	public void setListener(View v) {
		mListener = v;
	}

    public boolean eventWidgetUp(int widgetID, Event event)
	{
		// Widgets -3 and -2 close an open menu, notify the listener and restore the cursor blink.
		// The event still goes to the superclass either way.
		if (widgetID == -3 || widgetID == -2) {
			if (mMenu != null && mMenu.getIsEntered()
					&& (widgetID == -2 || widgetID == -3))
				hideMenu();
			// Skipping a listener that is this field keeps the call from re-entering this method.
			if (mListener != null && mListener != this)
				mListener.eventWidgetUp(widgetID, event);
			setAllowCursorBlink(true);
		}
		return super.eventWidgetUp(widgetID, event);
	}

	/**
	 * For widget -9, hide the menu and pass the event on to the listener.
	 * The event is never reported as handled here.
	 */
    public boolean eventWidgetDown(int widgetID, Event event)
	{
		if (widgetID == -9) {
			if (mListener != null) {
				hideMenu();
				mListener.eventWidgetDown(widgetID, event);
			}
			return false;
		}
		else {
			return super.eventWidgetDown(widgetID, event);
		}
	}

    public void clear()
    {
        super.clear();
        if (mMenu != null) {
            // Unlike updateMenu, this ignores the character threshold, so the list is refined
            // against the empty text.
            mMenu.refineList();
            mMenu.displayIfPopulated();
        }
    }

    public boolean eventKeyUp(char ch, Event event)
    {
        // A character code of 0 is left unhandled so other views may take it.
        if (ch < 1) return false;

        if ( ch == '\r' ) {
            hideMenu();
			boolean releaseFocus = false;
	        // Return moves the focus on unless modifier bit 1 is set.
			try {
	        	releaseFocus = (event.modifiers & 1) == 0;
				// With no parent, or a parent that is not a Container, this throws. The exception
				// is swallowed and focus stays here.
				if (releaseFocus)
					((Container)getParent()).advanceFocusInWindow();
			} catch (Exception e) {}
			if (mListener != null && mListener != this)
				mListener.eventKeyUp(ch, event);			
            return true;
        }
        
        // While a key repeats, eventKeyDown skips the menu refresh. The one refresh happens here
        // on the final key up, and the flag is reset.
        if (mInKeyRepeat) {
        	mInKeyRepeat = false;
            updateMenu();
        }
        
        return super.eventKeyUp(ch, event);
    }

    public boolean eventKeyDown(char ch, Event event)
    {
        if (ch < 1) return false;

        // Return is consumed on key down so the field never inserts it. All its work happens on
        // key up.
        if (ch == '\r')
            return true;

        boolean rc = super.eventKeyDown(ch, event);

		if (!mInKeyRepeat) {
			updateMenu();
		}
		
		return rc;
    }

    public boolean eventKeyRepeat(char ch, Event event)
    {
		mInKeyRepeat = true;
        return super.eventKeyRepeat(ch, event);
    }
    
    protected void updateMenu() {
        // For example, with the threshold at 3, typing "ab" hides the menu and "abc" refines it.
        if (length() >= mNumCharsNeededForFinding) {
        	if (mMenu != null) {
	            mMenu.refineList();
	            mMenu.displayIfPopulated();
        	}
        } else {
            hideMenu();
        }
    }

    public void setFont(Font font)
    {
        super.setFont(font);
    }

    /** Sets the number of characters that need to be in the text field
     *  before a search is done and the list shown, clamped to 1..10. */
    public void setNumCharsNeededForCompletion(int newNum)
    {
        // For example, 0 becomes 1 and 25 becomes 10.
        mNumCharsNeededForFinding = danger.internal.Math.clamp(newNum, 1, 10);
    }

    public void setOwnerWindow(Window window)
    {
        if (mMenu != null) {
            mMenu.setOwnerWindow(window);
        }
    }

    public void setUserData(Object data)
    {
        mUserData = data;
    }

    public Object getUserData()
    {
        return mUserData;
    }

    private final void init()
    {
        mUserData = null;
        mMenu = null;
        mListener = null;
        mNumCharsNeededForFinding = 1;
        mInKeyRepeat = false;
    }

    View mListener;
    protected ListSelectMenu mMenu;
    Object mUserData;
    protected TextFinder mTextFinder;
    private int mNumCharsNeededForFinding;
    private boolean mInKeyRepeat;
};
