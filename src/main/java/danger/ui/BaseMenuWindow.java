/*
 * Draws and drives a pop-up menu window for a BaseMenu. paint calls a frame hook, then draws the
 * visible run of items with their checks, icons, shortcuts and scroll arrows. Key and scroll-wheel
 * events move the highlighted index held in mBaseMenu.mCurrentSelection, fire shortcuts, or select
 * an item and close the menu. Selection changes made here go through setSelection, which
 * recomputes the visible range from mFirstVisibleEntry to mLastVisibleEntry and repaints. For
 * menus taller than the available height, calcShortMenuHeight fills mFullHeight, mShortHeight and
 * mFirstBottomItem, and updateFirstVisibleEntry uses them to resize the window as it scrolls.
 */
package danger.ui;

import danger.app.Event;
import danger.audio.Meta;
import danger.internal.BitmapIDs;
import danger.system.Bitmaps;

public abstract class BaseMenuWindow extends Window {
    /** Margins */
    static final int FRAME_SIZE  = 2;
    static final int SHADOW_SIZE = 1;
    static final int ITEM_GAP    = 2;
    /**
     * Derived margins: left is frame plus gap (2 + 2 = 4), right is 1 plus gap (3), and bottom
     * mirrors the top margin of 2.
     */
    static final int LEFT_MARGIN = FRAME_SIZE + ITEM_GAP;
    static final int TOP_MARGIN  = 2;
    static final int RIGHT_MARGIN  = 1 + ITEM_GAP;
    static final int BOTTOM_MARGIN = TOP_MARGIN;
    static final int SHORTCUT_GAP = 20;
    static final int FRAME_ARC_SIZE = 5;

    /** Selection arc radii dimensions */
    private static final int SELECTION_ARC_SIZE = 3;

    /**
     * Number of entries that the page-jump widget keys move the highlight in one step, passed to
     * advanceHilite and reverseHilite.
     */
    private static final int QUICK_SCROLL_PAGE_SIZE = 13;
    /**
     * Lazily filled cache shared by all menu windows: slot 0 holds the normal submenu arrow and
     * slot 1 the selected one, as returned by getSubMenuArrowBitmap.
     */
    private static Bitmap sSubMenuArrowBitmaps[] = new Bitmap[2];

    //=========================================================================
    // Fields
    //=========================================================================
    /** The containing BaseMenu. */
    BaseMenu mBaseMenu;

    /** Computed text offset. */
    int mTextOffset;

    /** Computed amount of space to reserve for menu item indicators. */
    int mIndicatorWidth;

    /** Left margin of shortcut region. */
    int mShortcutMargin;

    /** 
     * The rectangle for the selected item.. Shifted and
     * transformed to global coordinates during drawing.
     */
	Rect mSelectionRect;

    /** Whether prefix hiliting is enabled. */
    private boolean mEnablePrefixHilite;

    /**
     * drawMenuItem pulls the shortcut's right reference in by this width minus 4.
     */
    protected int mSubMenuArrowWidth;

    /**
     * Inclusive index range of the items drawn. drawOpenMenuContents treats a negative first index
     * as 0, and updateLastVisibleEntry derives the last index from the first.
     */
    protected int mFirstVisibleEntry;
    protected int mLastVisibleEntry;
    /**
     * Set in eventKeyUp when an enabled submenu item is reached by its shortcut.
     */
    protected MenuItem mAutoSelectItem;

    // Some values for scroll behavior... (for tall/too-tall lists)
    protected int mFullHeight;
    /**
     * Height used once the view has scrolled so the last item shows. It equals mFullHeight when
     * everything fits, and that equality turns off resizing in updateFirstVisibleEntry.
     */
    protected int mShortHeight;
    /**
     * First index of the trailing run of items that fits in the available height. It becomes the
     * first visible entry when the selection nears the end.
     */
    protected int mFirstBottomItem;
    /**
     * When true, the visible range is found by summing real item heights against getMaxHeight
     * instead of counting mNumDisplayLines.
     */
    protected boolean mMenuTooHigh;

    //=========================================================================
    // Drawing methods
    //=========================================================================

    public void paint(Pen pen) {
        final int width = getWidth();
        final int height = getHeight();
        // The frame is drawn first so that rows and the selection hilite paint over it.
        drawOpenMenuFrame(pen, width, height);
        drawOpenMenuContents(pen, width, height);
    }

    /**
     * Draws the frame of an open menu.
     */
    public void drawOpenMenuFrame(Pen pen, int width, int height) {
        // do nothing. override by subclasses.
    }

    /**
     * Horizontal offset from a row's left edge for check and mark bitmaps. drawOpenMenuContents
     * reads it once per paint and passes it to every drawMenuItem call.
     */
    int getCheckMarkOffset() {
        return 6;
    }

    /** Draw selection rectangle. */
    private final void drawSelection(Pen pen,
        int left, int top, int right, int bottom)
    {
        // Records the un-inset row bounds and converts them to global coordinates, so
        // mSelectionRect covers the whole row rather than just the painted rounded rectangle.
        mSelectionRect.left   = left;
        mSelectionRect.top    = top;
        mSelectionRect.right  = right;
        mSelectionRect.bottom = bottom;
        localToGlobal(mSelectionRect);

        // Insets the painted hilite: with ITEM_GAP 2, left moves in by 4 and right by 6, so a row
        // from 0 to 100 is filled from 4 to 94.
        left = left + ITEM_GAP + 2;
        right = right - ITEM_GAP - 4;

        pen.setColor(mStyle.getColor(30));
        pen.fillRoundRect(left, top, right, bottom, SELECTION_ARC_SIZE, SELECTION_ARC_SIZE);
        // Runs after mSelectionRect has been updated, so overrides see the new global rectangle.
        onSelectionRectChanged();
    }

    /**
     * Empty by default. It is called from drawSelection each time a selected row is painted.
     */
    protected void onSelectionRectChanged() {
        
    }

    private final void drawDivider(Pen pen, int left, int right, int y) {
        // With FRAME_SIZE 2 and ITEM_GAP 2, left moves in by 4 and right by 2*2 + 2 + 1 = 7, so a
        // window 100 wide gets a line from 4 to 93.
        left = left + FRAME_SIZE + ITEM_GAP;
        right = right - 2*FRAME_SIZE - ITEM_GAP - 1;

        /* Y value is the middle of the divider */
        int dividerY = y + mBaseMenu.mDividerHeight / 2;
        pen.setColor(mStyle.getColor(27));
        pen.drawLine(left, dividerY, right, dividerY);

    }

    /** Hook for specializing the drawing of the menu item text portion. */
    protected void drawMenuText(Pen pen, int left, int baselineY, String text,
                                int maxWidth, boolean enabled) {
        // The default draws the whole title at the given baseline in the enabled or disabled menu
        // font. The caller has already set the pen colour.
        pen.setFont(mStyle.getMenuFont(enabled));
        pen.drawText(left, baselineY, text);
    }

    void drawUpArrow(Pen pen, int width, int top) {
        int arrowWidth = 5;
        int arrowHeight = 3;
	// Centres a 5 by 3 arrow horizontally, one pixel below top: for width 100 it starts at x = 47.
	Style.drawArrow(pen, mStyle, (width - arrowWidth) / 2, top + 1, arrowWidth, arrowHeight, false, 0);
    }

    void drawDownArrow(Pen pen, int width, int height) {
        int arrowWidth = 5;
        int arrowHeight = 3;
        // Places the arrow so its bottom sits 2 pixels above the window bottom: for height 200 it
        // starts at y = 195.
        Style.drawArrow(pen, mStyle,
                (width - arrowWidth) / 2,
                height - arrowHeight - 2,
                arrowWidth, arrowHeight, false, 1);
    }

    /**
     * Draws the contents of a single menu item, not including the optional
     * highlighted selection.
     */
    protected void drawMenuItem(Pen pen,
                                int left, int top, int right, int bottom,
                                MenuItem item,
                                int checkMarkOffset,
                                boolean enabled, boolean selected) {
        Font font = mStyle.getMenuFont(enabled);
        int flags = item.getFlags();

        // Draw text
	int width = (mShortcutMargin > 0 ? mShortcutMargin - (left + mTextOffset) : mWidth - mTextOffset - 3 - 2);
        pen.setColor(mStyle.getLabelColor(enabled, selected));
        // The baseline is the row top plus the font ascent, so the title hangs from the top of the
        // row.
        drawMenuText(pen, left + mTextOffset, top + font.getAscent(),
                     item.getTitle(), width, enabled);

        // Draw check/radio indicators
        if ((flags & 2) != 0) { // checked
            // get menu images from the owning menu -- allows customization of graphics.
            Bitmap checkImage = mBaseMenu.getCheckedIcon();
            // At most one of check, mark or submenu arrow is drawn, in that priority. Indicators
            // are centred vertically: top 10, bottom 30 and an 8-pixel bitmap give y = 16.
            int imageX = left + checkMarkOffset;
            int imageY = (top + bottom) / 2 - checkImage.getHeight() / 2;
		// set selection to invert these
		boolean selection = false;
		// On the selected row a bitmap is drawn inverted only if it reports that it can be.
		// Otherwise it draws normally over the hilite.
		if (selected && checkImage.canDrawInverted()) {
                    selection = true;
                }
                pen.drawBitmap(imageX, imageY, checkImage, selection);
        } else if ((flags & 8) != 0) { // marked
            // get menu images from the owning menu -- allows customization of graphics.
            Bitmap markImage = mBaseMenu.getMarkedIcon();
            int imageX = left + checkMarkOffset;
            int imageY = (top + bottom) / 2 - markImage.getHeight() / 2;
		// set selection to invert these
		boolean selection = false;
		if (selected && markImage.canDrawInverted()) {
                    selection = true;
                }
                pen.drawBitmap(imageX, imageY, markImage, selection);
        } else if ((flags & 0x10) != 0) { // has submenu
            Bitmap subMenuImage = getSubMenuArrowBitmap(selected);
            // The submenu arrow sits 9 pixels left of the row's right edge and is aligned with the
            // row top rather than centred.
            pen.drawBitmap(right - 9, top, subMenuImage);
        }

        // Draw item's icon if present
        Bitmap icon = item.getIcon();
        if (icon != null) {
            // The icon is placed 5 pixels past the reserved indicator width and centred
            // vertically, like the indicators.
            int iconX = left + 5 + mIndicatorWidth;
            int iconY = (top + bottom) / 2 - icon.getHeight() / 2;
		// set selection to invert these
		boolean selection = false;
		if (selected && icon.canDrawInverted()) {
                    selection = true;
                }
            pen.drawBitmap(iconX, iconY, icon, selection);
        }

    // draw the shortcut
    int shortcutGapCount = 2;
    int shortcutInset = mSubMenuArrowWidth - 4;
    int shortcutLeft = left - shortcutInset;
    // The shortcut's right reference is pulled in by mSubMenuArrowWidth - 4; for example, right
    // 100 with an arrow width of 12 gives 92. MenuItem handles the layout from there.
    item.drawShortcut(pen, mStyle, right - shortcutInset, top, shortcutGapCount, selected);
    }

    private final Bitmap getSubMenuArrowBitmap(boolean selected)
    {
        // Built once and shared. On colour screens, new Bitmap objects are made from the system
        // bitmaps and recoloured with colours from the style of whichever window first needs the
        // arrow. On monochrome screens the system bitmaps are stored as returned.
        if (sSubMenuArrowBitmaps[0] == null) {
            if (Screen.isColor()) {
                sSubMenuArrowBitmaps[0] = new Bitmap(Bitmaps.get(BitmapIDs.ID_SUB_MENU_ARROW));
                sSubMenuArrowBitmaps[1] = new Bitmap(Bitmaps.get(BitmapIDs.ID_SUB_MENU_ARROW_SELECTED));
				int[] replacePalette = {
					0x00FFFFFF,
					mStyle.getColor(0),
					0x00999999,
					mStyle.getColor(68),
					0x00444444,
					mStyle.getColor(69),
					0, mStyle.getColor(30)
				};
                sSubMenuArrowBitmaps[0].replacePaletteColors(replacePalette);
                sSubMenuArrowBitmaps[1].replacePaletteColors(replacePalette);

            } else {
                sSubMenuArrowBitmaps[0] = Bitmaps.get(BitmapIDs.ID_SUB_MENU_ARROW);
                sSubMenuArrowBitmaps[1] = Bitmaps.get(BitmapIDs.ID_SUB_MENU_ARROW_SELECTED);
            }
        }

        return (selected ? sSubMenuArrowBitmaps[1] : sSubMenuArrowBitmaps[0]);
    }

    int getFirstVisibleEntry() {
        throw new RuntimeException("Don't Use");
    }

    /**
     * Centres the selection in a window of mNumDisplayLines rows, pinned to the top near the start
     * and to mFirstBottomItem near the end. Example with 30 items and 10 lines (half 5): selection
     * 12 gives a first entry of 7, selection 3 gives 0, and selection 26 gives mFirstBottomItem.
     */
    protected void updateFirstVisibleEntry() {
        int itemCount = mBaseMenu.itemCount();
        int currentSelection = mBaseMenu.mCurrentSelection;
        int halfLines = mBaseMenu.mNumDisplayLines / 2;
        if (currentSelection <= halfLines) {
            mFirstVisibleEntry = 0;
            updateLastVisibleEntry();
        }
        else if (currentSelection + halfLines >= itemCount) {
            mFirstVisibleEntry = mFirstBottomItem;
            updateLastVisibleEntry();
        }
        else {
            mFirstVisibleEntry =
                currentSelection - halfLines;
            updateLastVisibleEntry();
        }
        // Resizing applies only when the menu has a distinct short height. The window takes
        // mShortHeight once scrolled past the top with the last item in view, and mFullHeight
        // otherwise; setHeight is called only on an actual change.
        if (mFullHeight != mShortHeight) {
            int newHeight = mFullHeight;
            if (mFirstVisibleEntry > 0) {
                int count = mBaseMenu.itemCount();
                if (mLastVisibleEntry + 1 >= count) {
                    newHeight = mShortHeight;
                }
            }
            if (newHeight != getHeight()) {
                setHeight(newHeight);
            }
        }
    }

    /**
     * Without mMenuTooHigh the range is mNumDisplayLines rows clamped to the item count and made
     * inclusive. With 10 lines and 30 items, first 7 gives 16 and first 25 gives 29.
     */
    protected void updateLastVisibleEntry() {
        int first = (mFirstVisibleEntry >= 0) ? mFirstVisibleEntry : 0;
        int lastVisible = first + mBaseMenu.mNumDisplayLines;
        if (mMenuTooHigh) {
            lastVisible = findLastVisibleItem(first);
        } else {
            // Constrain by item count
            int last = mBaseMenu.itemCount();
            lastVisible = ((lastVisible > last) ? last : lastVisible);
            lastVisible = lastVisible - 1;
        }
        mLastVisibleEntry = lastVisible;
    }

    boolean isItemSelected(int index) {
        return (mBaseMenu.mCurrentSelection == index);
    }

    /**
     * The title row is the ascent plus descent of style font 34 plus 4 pixels, or 0 when the title
     * is hidden. Drawing and both height measurements add it above the first item.
     */
    protected int getTitleHeight() {
        if (mBaseMenu.getShowTitle()) {
            Font titleFont = mStyle.getFont(34);
            return titleFont.getAscent() + titleFont.getDescent() + 4;
        }
        return 0;
    }
    /**
     * Draws the contents of an already open menu: the visible items and
     * the scroll arrows.
     */
    public void drawOpenMenuContents(Pen pen, int width, int height) {
        int checkMarkOffset = getCheckMarkOffset();

        // Set up text vertical positions.
        int first = (mFirstVisibleEntry >= 0) ? mFirstVisibleEntry : 0;
        int dividerHeight = mBaseMenu.mDividerHeight;
        int lineHeight = mBaseMenu.mLineHeight;
        int titleHeight = getTitleHeight();
        // Rows start below the frame, the top margin and the optional title: 2 + 2 + 0 = 4 without
        // a title.
        int top = FRAME_SIZE + TOP_MARGIN + titleHeight;

        int last = mBaseMenu.itemCount();
        int lastVisible = mLastVisibleEntry;
        // Walks the inclusive visible range. Rows with flag bit 4 are drawn as divider lines and
        // advance top by mDividerHeight; all other rows advance it by mLineHeight.
        for (int i = first; i <= lastVisible; i++) {
            MenuItem item = mBaseMenu.getItem(i);
            int flags = item.getFlags();
            if ((flags & 4) != 0) { // divider
                drawDivider(pen, 0, width, top);
                top += dividerHeight;
            } else {
                boolean enabled = ((flags & 1) == 0); // not disabled
                // Only an enabled row can show the hilite, even if mCurrentSelection points at a
                // disabled one.
                boolean selected = enabled && (i == mBaseMenu.mCurrentSelection);
                int bottom = top + lineHeight;

                // Draw selection rectangle
                if (selected) {
                    // The selection is painted before the item so its text and bitmaps draw on top
                    // of it.
                    drawSelection(pen, 0, top, width, bottom);
                }

                // Draw item contents. Doing it this way means user only has to
                // override one method to handle both cases
                drawMenuItem(pen, 0, top, width, bottom, item, checkMarkOffset, enabled, selected);
                top = bottom;
            }
        }
	// The up arrow shows when the view starts past item 0, and the down arrow when items remain
	// after mLastVisibleEntry.
	if (first != 0) {
            drawUpArrow(pen, width, 0);
        }
	if (lastVisible + 1 < last) {
            drawDownArrow(pen, width, height);
        }
    }

    /**
     * Menus centred in their parent are limited to the height of mBaseMenu.getWindow() when that
     * exists; all others are limited to the screen height.
     */
    protected int getMaxHeight() {
        if (mBaseMenu.isCenteredInParent()
            && mBaseMenu.getWindow() != null) {
            return mBaseMenu.getWindow().getHeight();
        } else {
            return Screen.getHeight();
        }
    }

    /**
     * Stores the current height as mFullHeight. For a too-tall menu it then sums item heights from
     * the last item upward, starting at 10 plus any title, until the next item would exceed the
     * maximum less 1. Example: max 100, line height 20, no title, 10 items: items 9 to 6 reach 90
     * and item 5 would make 110, so mFirstBottomItem = 6 and mShortHeight = 90.
     */
    protected void calcShortMenuHeight() {
        BaseMenu baseMenu = mBaseMenu;
        int height = getMaxHeight();
        mFullHeight = getHeight();
        if (mMenuTooHigh) {
            int dividerHeight = baseMenu.mDividerHeight;
            int lineHeight = baseMenu.mLineHeight;
            int fudge = 10;
            height = height - 1;
            int tmpHeight = fudge;
            if (baseMenu.getShowTitle()) {
                tmpHeight += getTitleHeight();
            }
            int last = baseMenu.itemCount();
            mFirstBottomItem = 0;
            int i = last - 1; // Index of last item.
            // First find the bottom 
            while (i >= 0) {
                int flags = baseMenu.getItem(i).getFlags();
                int newHeight = tmpHeight;
                if ((flags & 4) != 0) {
                    newHeight += dividerHeight;
                } else {
                    newHeight += lineHeight;
                }
                // At item 0 the earlier decrement is undone, so the first item is tested against
                // the full maximum height.
                if (i == 0) height++; // Round off rounding errors
                if (newHeight > height) {
                    // Do not include me so bump up
                    mFirstBottomItem = i + 1;
                    break;
                }
                tmpHeight = newHeight;
                i--;
            }
            mShortHeight = tmpHeight;
        } else {
            // A menu that fits keeps a single height, which disables resizing in
            // updateFirstVisibleEntry.
            mShortHeight = mFullHeight;
            mFirstBottomItem = 0;
        }
    }

    /**
     * Measures like calcShortMenuHeight but forward from firstIndex, returning the last index
     * whose running height stays within the maximum less 1. With max 100, line height 20, no title
     * and first index 3, items 3 to 6 reach 90 and item 7 would make 110, so it returns 6. If
     * firstIndex's own row overflows, the result is firstIndex - 1.
     */
    protected int findLastVisibleItem(int firstIndex) {
        int height = getMaxHeight();
        BaseMenu baseMenu = mBaseMenu;
        int dividerHeight = baseMenu.mDividerHeight;
        int lineHeight = baseMenu.mLineHeight;
        int tmpHeight = 10;
        if (baseMenu.getShowTitle()) {
            tmpHeight += getTitleHeight();
        }
        height = height -1;
        int last = baseMenu.itemCount();
        int i = firstIndex;
        while (i < last) {
            int flags = baseMenu.getItem(i).getFlags();
            if ((flags & 4) != 0) {
                tmpHeight += dividerHeight;
            } else {
                tmpHeight += lineHeight;
            }
            if (tmpHeight > height) {
                // Do not include me so bump down
                return (i-1);
            }
            i++;
        }
        // Must all fit
        return (last-1);
    }

    public boolean receiveEvent(Event event) {
        // Event type EVENT_NUM_ACTIVE_VOICE_CALLS_CHANGED closes the menu and is still reported as unhandled.
        if (event.type == Event.EVENT_NUM_ACTIVE_VOICE_CALLS_CHANGED) {
            mBaseMenu.exitMenu(false);
            return false;
        }
        return super.receiveEvent(event);
    }

    /**
     * Maps widget press codes onto highlight movement. One code jumps a page forward, three
     * advance by the event's wheel count, one moves back by it, and one closes the menu while
     * still returning false. Unlisted codes return false.
     */
    public boolean eventWidgetDown(int key, Event event) {
        switch (key) {
        case -12:
            advanceHilite(QUICK_SCROLL_PAGE_SIZE);
            return true;
        case -10:
        case -8:
        case -1:
            advanceHilite(event.getWheelCount());
            return true;
        case -9:
            mBaseMenu.exitMenu(false);
            return false;
        case -6:
            reverseHilite(event.getWheelCount());
            return true;
        }
        return false;
    }

    /**
     * Tries the character first as a menu shortcut and then as a non-menu one. processShortcut
     * already calls exitMenu(true) on a match. A spring-loaded menu only leaves that mode;
     * otherwise a match is followed by exitMenu(false) as well.
     */
    private final boolean handleSpecialShortcut(char key, Event event)
    {
        boolean doPop = false;
        boolean result = false;

        if (mBaseMenu.isSpringLoaded()) {
            mBaseMenu.setSpringLoaded(false);
        }
        else {
            doPop = true;
        }
        if (processShortcut(key, 1, event)) {
            result = true;
        }
        else if (processShortcut(key, 0, event)) {
            result = true;
        }
        if (result && doPop) {
            mBaseMenu.exitMenu(false);
        }
        return result;
    }

    /**
     * Widget release codes: one jumps back a page, two move back by the wheel count, two send the
     * control characters 4 and 3 as shortcuts, and two close the menu. The last code activates the
     * current item, unless the menu is spring-loaded, in which case the release only clears that
     * mode.
     */
    public boolean eventWidgetUp(int key, Event event) {
        switch (key) {
        case -11:
            reverseHilite(QUICK_SCROLL_PAGE_SIZE);
            return true;
        case -10:
        case -1:
            reverseHilite(event.getWheelCount());
            return true;
        case -7:
            return handleSpecialShortcut('\004', event);
        case -5:
            return handleSpecialShortcut('\003', event);
        case -4:
            mBaseMenu.exitMenu(false);
            return true;
        case -3:
            mBaseMenu.exitMenu(false);
            return true;
        case -2:
            if (mBaseMenu.isSpringLoaded()) {
                mBaseMenu.setSpringLoaded(false);
                return true;
            } else {
                select();
                return true;
            }
        }
        return false;
    }

    /**
     * Handles prefix selection, if enabled.
     */
    public boolean eventKeyDown(char key, Event event) {
        // With prefix hiliting on, every key-down is consumed even when nothing matches. The
        // character is read from event.data, not the key argument.
        if (mEnablePrefixHilite) {
            char c = (char)event.data;
            // The search starts from the current selection. A result of -1 means no match and
            // leaves the selection unchanged.
            int i = mBaseMenu.getPrefixSelection(c, mBaseMenu.mCurrentSelection);
            if (i != -1) {
                setSelection(i);
            }
            return true;
        }
        return false;
    }

    public boolean eventKeyUp(char key, Event event) {
        // A zero key is left unhandled.
        if (key < 1) {
            return false;
        }

        // Return activates the current item before any shortcut matching.
        if (key == '\r') {
            select();
            return true;
        }

        char shortcut = (char)event.data;
        MenuItem menuItem = mBaseMenu.getItemFromShortcut(shortcut);
        // A shortcut naming an enabled submenu item only moves the highlight to it and records it
        // as the auto-select item; nothing is dispatched.
        if (menuItem != null && menuItem.hasSubmenu() && !menuItem.isDisabled()) {
            setAutoSelectItem(menuItem);
            setSelection(mBaseMenu.indexOfItem(menuItem));
            return true;
        }
        boolean menuKey = event.modifierIsActive(16);
        // With modifier 16 active, only menu shortcuts are tried. Without it, non-menu shortcuts
        // are tried first, then menu ones. Anything still unmatched calls Meta.play and returns
        // false.
        if (processShortcut(shortcut, menuKey ? 1 : 0, event)) {
            return true;
        }
        if (!menuKey && processShortcut(shortcut, 1, event)) {
            return true;
        }
	Meta.play(1879048194);
        return false;
    }

    public boolean eventShortcut(char key, Event event) {
        // Reports the event as handled whether or not a menu shortcut matched.
        processShortcut(key, 1, event);
        return true;
    }

    public final void setEnablePrefixHilite(boolean enable) {
        mEnablePrefixHilite = enable;
    }

    /**
     * Closes the menu only if no submenu is showing and the menu is set to auto-hide when idle.
     */
    protected void autoHide() {
        if ((!mBaseMenu.hasVisibleSubmenu()) &&
            mBaseMenu.getAutoHideIfIdle())
        {
            mBaseMenu.exitMenu(false);
        }
    }

    /**
     * A type of 1 dispatches through menu shortcuts, and any other value through non-menu
     * shortcuts. A match closes the menu with exitMenu(true) before returning true.
     */
    private final boolean processShortcut(char shortcut, int type, Event event) {
        boolean matched;
        if (type == 1) // Menu shortcut
            matched = mBaseMenu.matchAndDispatchShortcut(shortcut, event);
        else
            matched = mBaseMenu.matchAndDispatchNonMenuShortcut(shortcut, event);
        if (matched) {
            mBaseMenu.exitMenu(true);
            return true;
        }
        return false;
    }

    /**
     * Clamps the target into 0..itemCount-1, then takes the nearest enabled non-divider item at or
     * after it, falling back to searching upward. Example: 10 items, selection 7, adv 5 clamps to
     * 9; if 9 is a divider and 8 is enabled, 8 is chosen. If no item qualifies, the selection
     * becomes -1.
     */
    protected void advanceHilite(int adv) {
        int lastItem = mBaseMenu.itemCount() - 1;
        int index = danger.internal.Math.clamp(mBaseMenu.mCurrentSelection + adv, 0, lastItem);
        // Start looking to bottom
        int newIndex = findEnabledItemDown(index);
        if (newIndex == -1) {
            // Look to top if not found on bottom
            newIndex = findEnabledItemUp(index);
        }
        
        if (newIndex != mBaseMenu.mCurrentSelection) {
            setSelection(newIndex);
        }
    }

    /**
     * Forward scan that includes index itself, returning -1 when every remaining item is a divider
     * or disabled.
     */
    private final int findEnabledItemDown(int index) {
        int lastItem = mBaseMenu.itemCount() - 1;
        while (index <= lastItem) {
            MenuItem item = mBaseMenu.getItem(index);
            if (!item.isDivider() && !item.isDisabled()) {
                return index;
            }
            index++;
        }
        return -1;
    }

    /**
     * Backward scan that includes index itself, returning -1 when every earlier item is a divider
     * or disabled.
     */
    private final int findEnabledItemUp(int index) {
        while (index >= 0) {
            MenuItem item = mBaseMenu.getItem(index);
            if (!item.isDivider() && !item.isDisabled()) {
                return index;
            }
            index--;
        }
        return -1;
    }    

    /**
     * Mirror of advanceHilite: it searches upward from the clamped target first, then downward.
     */
    protected void reverseHilite(int adv) {
        int lastItem = mBaseMenu.itemCount() - 1;
        int index = danger.internal.Math.clamp(mBaseMenu.mCurrentSelection - adv, 0, lastItem);

        // Start looking at top
        int newIndex = findEnabledItemUp(index);
        if (newIndex == -1) {
            // Look to bottom if not found on top
            newIndex = findEnabledItemDown(index);
        }

        if (newIndex != mBaseMenu.mCurrentSelection) {
            setSelection(newIndex);
        }
    }

    /**
     * Common path for the movement, prefix and shortcut handlers here. It stores the index in the
     * shared BaseMenu, recomputes the visible range and height, repaints, and then calls the
     * subclass hook.
     */
    protected void setSelection(int id) {
        mBaseMenu.mCurrentSelection = id;
        updateFirstVisibleEntry();
        invalidate();
        onSelectionChanged();
    }

    protected void onSelectionChanged() {
        // override to do stuff
    }

    /**
     * Acts only on an enabled current item. A submenu item opens its submenu with this window as
     * the argument. Any other item closes this menu, then sends the item's event, and from inside
     * a submenu also closes the parent menu.
     */
    void select() {
        MenuItem item = mBaseMenu.getItem(mBaseMenu.mCurrentSelection);
        if (item == null) return;
        if (!item.isDisabled()) {
            if (item.hasSubmenu()) {
                item.enterSubMenu(this);
            } else {
                mBaseMenu.exitMenu(true);
                item.sendEvent();

                // Exit parent menu too
                if (mBaseMenu.isSubmenu()) {
                    mBaseMenu.mParentWindow.mBaseMenu.exitMenu(false);
                }
            }
        }
    }

    /**
     * Defers to the owner window, answering false when there is none.
     */
    public boolean blocksChooser() {
        Window w = mBaseMenu.getOwnerWindow();
        return (w != null ? w.blocksChooser() : false);
    }
    
    /** Hook for notifying subclass that menu is being hidden. */
    protected final void hideActiveMenu(boolean sendRemoveEvent) {
    }

    protected void setAutoSelectItem(MenuItem item) {
        mAutoSelectItem = item;
    }

    /**
     * Turns prefix hiliting off, stores the menu, allocates the rectangle that drawSelection
     * reuses on every paint, and enables idle auto-hide.
     */
    public BaseMenuWindow(BaseMenu baseMenu) {
        super();
        this_();
	mBaseMenu = baseMenu;
        mSelectionRect = new Rect();
        autoHideIfIdle(true);
    }

    private final void this_() {
        mEnablePrefixHilite = false;
    }
}
