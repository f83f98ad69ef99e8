package danger.ui;

import danger.app.Event;
import danger.util.StringUtils;

/**
   The <code>PopupMenu</code> class implements a pop-up menu.
*/
public class PopupMenu extends Menu
{
    protected final static int PAD_FONT_HEIGHT = 7;
    protected final static int PAD_ICON_LEFT = 8;
    protected final static int PAD_LABEL_LEFT = 8;
    protected final static int PAD_ARROW_RIGHT = 3;

    private boolean mHandleClosedPrefixSelection;
    private boolean mIsEntered;
    private MenuItem mMarkedItem;
    boolean mHasFrame;

    /**
     * Style change 71 resizes the height to the label font; 73 and 74 are forwarded only while the
     * menu is open.
     */
    protected void onStyleChanged (int which)
    {
        if (which == 71)
        {
            Font popupMenuFont = mStyle.getLabelFont (true);

            setSize (getWidth(), 
                     popupMenuFont.getAscent() + PAD_FONT_HEIGHT);
        }
        else if (which == 73)
        {
            if (mOpenWindow != null)
                mOpenWindow.setStyleFont (73,
                                          mStyle.getMenuFont (true));
        }
        else if (which == 74)
        {
            if (mOpenWindow != null)
                mOpenWindow.setStyleFont (74,
                                          mStyle.getMenuFont (false));
        }
    }

    public void drawClosedMenu (Pen pen)
    {
        Rect bounds = getBounds();

        Font popupMenuFont = mStyle.getLabelFont (isEnabled());
        int left = bounds.left;

        Style.drawRoundedBox (pen, mStyle, bounds.left, bounds.top, 
                              bounds.right, bounds.bottom,
                              isEnabled(), isFocused(),
                              5, mHasFrame);

        MenuItem item = null;

        // -1 means no selected item, so the menu's own title is shown instead.
        if ( -1 != mValue)
            item = getItem (mValue);

        Bitmap iconBitmap = null;

        if (null != item)
            iconBitmap = item.getIcon();

        // Pixel budget for the label. It is reduced by every left pad and by the icon width; with
        // width 100 and a 16-pixel icon: 100 - 3 - 7 = 90, then 90 - 8 - 16 = 66, then 66 - 8 = 58
        // for the text.
        int rightEdge 
	    = getWidth() - PAD_ARROW_RIGHT 
	    - 7;

        if (iconBitmap != null)
        {
            left += PAD_ICON_LEFT;
	    rightEdge -= PAD_ICON_LEFT;

            pen.drawBitmap (left, 
			    getHeight() / 2 
			    - (iconBitmap.getHeight() / 2), 
			    iconBitmap, 
			    isFocused() && iconBitmap.canDrawInverted());
            left += iconBitmap.getWidth();

	    rightEdge -= iconBitmap.getWidth();
        }

        String label = null;

        if (item != null)
            label = item.getTitle();
        else
            label = getTitle();

        // label must not be null; an empty label skips text drawing.
        if (label.length() != 0)
        {
            left += PAD_LABEL_LEFT;
	    rightEdge -= PAD_LABEL_LEFT;

            label = StringUtils.truncate (label, 
                                          rightEdge, 
                                          popupMenuFont, 
                                          2);
                              
            pen.setColor (mStyle.getLabelColor (isEnabled(), isFocused()));
            pen.setFont (popupMenuFont);

            int textY = getHeight()/2 + popupMenuFont.getAscent()/2 - 1;

            pen.drawText (left, textY, label);
        }

        drawPopupArrows (pen, bounds);
    }

    protected void drawPopupArrows (Pen pen, Rect bounds)
    {
        if (! isEnabled())
            return;

        Style.drawPopupArrows (pen, mStyle, 
                               bounds.right - PAD_ARROW_RIGHT 
                               - 8, 
                               bounds.top + (bounds.getHeight()
                                             - 10) / 2, 
                               7, 
                               4, 
                               isFocused());
    }

    void selectInitialItem()
    {
        mCurrentSelection = mValue;

        int itemCount = itemCount();

        // Clamps a stale value to the last item; an empty menu gives -1.
        if (mCurrentSelection >= itemCount)
            mCurrentSelection = itemCount - 1;

        mOpenWindow.setSelection (mCurrentSelection);
    }

    /**
     * Sets the value of this widget as specified by the <code>id</code> passed in, 
     * based on the identifier setting for the item. 
     *
     * @param id The identifier of the item for which you want to set the value.
     */
    public final void setValueWithItemID (int id)
    {
        MenuItem item = getItemWithID (id);
        setValue (indexOfItem (item));
    }

    /**
     * Returns the identifier for the item indicated by this widget's "value." 
     */
    public final int getValueAsItemID()
    {
        MenuItem item = getItem (getValue());
        return getIDOfItem (item);
    }

    public boolean eventKeyDown (char key, Event event)
    {
        // Re-arms eventKeyUp for the next release.
        mIsEntered = false;

        if ( mHandleClosedPrefixSelection )
        {
            int newValue = getPrefixSelection ((char)event.data, mValue);

            if (newValue != -1)
            {
                setValue (newValue);

                this.invalidate();

                sendSelectionChangedEvent();
                getItem (newValue).sendEvent();
            }
            
            // With closed prefix selection on, the key is consumed even when no item matches.
            return true;
        }

        return false;
    }

    public boolean eventKeyUp (char key, Event event)
    {
        if (mIsEntered)
        {
            // Ignore repeated key up events until the next key down.
            return true;
        }

        // Only the first key up after a key down acts; Enter then opens the menu.
        mIsEntered = true;

        if ('\r' == key)
            enterMenu();

        return true;
    }

    public boolean eventWidgetUp (int key, Event event)
    {
        switch (key)
        {
        case -2:
            enterMenu();
            return true;
        default:
            return super.eventWidgetUp (key, event);
        }
    }

    protected void onEnter()
    {
        int itemCount = itemCount();
        // Only a valid index is marked; onExit clears the mark again.
        if ( ( mValue >= 0 ) && ( mValue < itemCount ) )
        {
            mMarkedItem = getItem(mValue);
            mMarkedItem.mark();
        }        

        super.onEnter();
    }

    protected void onExit()
    {
        if ( mMarkedItem != null )
        {
            mMarkedItem.unmark();
            mMarkedItem = null;
        }

        super.onExit();
    }

    private final int getLongestItemWidth()
    {
	Font f = mStyle.getMenuFont (true);

	int width = 0;

	for (int i = 0, n = itemCount(); i < n; i++)
	    width = Math.max (width, f.getWidth (getItem (i).getTitle()));

	return width;
    }

    /**
     * Resizes this widget to fit the longest label in any of its menu items.
     */
    public void resizeToFitLongestItem()
    {
        // Width is measured with the enabled menu font, plus 7 and 22 pixels of padding.
        setWidth 
	    (PAD_FONT_HEIGHT 
	     + getLongestItemWidth() 
	     + 22);
    }

    /**
     * When the method's parameter is <code>false</code>, causes the application to draw the
     * widget without a frame. Default is <code>true</code>.
     */
    public void setHasFrame (boolean hasFrame)
    {
        mHasFrame = hasFrame;
        invalidate();
    }

    /**
     * Calling this method with the value <code>true</code> allows the user to select menu items
     *  while the widget is in its "closed" state, by typing the leading characters of the item. 
     * To turn off selection when closed, call this method with value <code>false</code>.
     */
    public void setHandleClosedPrefixSelection (boolean handleClosedPrefixSelection)
    {
	mHandleClosedPrefixSelection = handleClosedPrefixSelection;
    }

    private final void initDefaults()
    {
	mHandleClosedPrefixSelection = true;
        mHasFrame = true;
    }

    /**
     * Creates an empty pop-up menu without a label.
     */
    public PopupMenu()
    {
	this (null);
    }

    /**
     * Creates an empty pop-up menu with the specified label and no
     * selected item.
     *
     * @param label  The label for the pop-up menu.
     */
    public PopupMenu (String label)
    {
        super (label);

	initDefaults();

        // -1 means no selection.
        mValue = -1;
	enablePrefixHilite (true);
	setEllipsizeTruncatedMenuText (true);

        // Applies the label-font height at construction.
        onStyleChanged (71);
    }
}
