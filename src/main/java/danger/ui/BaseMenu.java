package danger.ui;

import danger.app.Application;
import danger.app.Event;
import danger.app.Listener;
import danger.app.ResourceDatabase;
import danger.internal.BitmapIDs;
import danger.system.Bitmaps;
import danger.system.Strings;
import danger.util.Collections;
import danger.util.VectorUtils;

import java.util.Vector;

/**
 * Each flag is a distinct power of two, so each setter below sets or clears only its own bit in
 * mFlags. Flags not set in the constructor start cleared because mFlags starts at 0.
 */
abstract public class BaseMenu extends Control {
    private static final int
        SHOW_TITLE = 1,
        SPRING_LOADED = 2,
        DEFAULT_SELECTION_TO_FIRST_MENU_ITEM = 4,
        AUTO_HIDE_IF_IDLE = 8,
        IS_SUBMENU = 16,
        IS_CENTERED_IN_PARENT = 32,
        ELLIPSIZE_TRUNCATED_MENU_TEXT = 64;

    /**
     * The sizes of the arrow icons.
     */
    protected static final int
        MENU_ARROWS_WIDTH = 7,
        MENU_ARROWS_ARROW_HEIGHT = 4,
        MENU_ARROWS_TOTAL_HEIGHT = MENU_ARROWS_ARROW_HEIGHT + 1 + MENU_ARROWS_ARROW_HEIGHT + 1;

    /**
     * Indexed directly by item ID, so it holds mMaxID + 1 slots. Slot 0 is never written, which is
     * why ID 0 means "no ID". It stays null until setMaxItemID is called.
     */
    private MenuItem[] mIDMap;
    private int mMaxID = 0;
    private Vector mItems = new Vector();

    int mLineHeight, mDividerHeight, mNumDisplayLines;
    int mCurrentSelection;
    private int mFlags;
    private Bitmap mCheckedIcon, mMarkedIcon;
    BaseMenuWindow mParentWindow;
    private Listener mSelectionChangedListener;
    private int mSelectionChangedEvent;

    /**
     * Replaces the whole ID map, so IDs registered earlier are forgotten while their items stay in
     * the menu. For example, id 5 gives a 6-slot array covering IDs 1 to 5.
     */
    public final void setMaxItemID(int id) {
        if (id <= 0) throw new IllegalArgumentException("id == "+id);
        mIDMap = new MenuItem[id + 1];
        mMaxID = id;
    }

    /**
     * Returns the number of items in the menu.
     */
    public final int itemCount() { return mItems.size(); }

    public final void addFromResource(ResourceDatabase db, int id) {
        addFromResource(db, id, null);
    }

    public final void addFromResource(ResourceDatabase db, int id, Listener listener) {
        addFromResource(db, id, listener, null);
    }

    public final void addFromResource(
        ResourceDatabase db, int id, Listener listener, Window window
    ) {
        db.addToMenuFromResource(this, id, listener, window);
    }

    public final void addItemFromResource(ResourceDatabase db, int id, int itemId, Listener listener)
    {
        addItemFromResource(db, id, itemId, 0, null, listener);
    }

    public final void addItemFromResource(
        ResourceDatabase db, int id, int itemId, int flags, Object itemData, Listener listener
    ) {
        db.addMenuItemFromResource(this, id, itemId, flags, itemData, listener);
    }

    /**
     * The ID is range-checked before the divider is built. An ID of 0 adds the divider without
     * registering it.
     */
    public final void addDivider(int id) {
        if (id < 0 || id > mMaxID) throw new IllegalArgumentException("id == "+id);
        MenuItem div = new MenuItem();
        div.makeDivider();
        addItem(div, id);
    }

    /**
     * Unlike the addItem methods, the divider methods leave mValue alone, so a menu holding only
     * dividers keeps mValue at -1.
     */
    public final void addDivider() {
        MenuItem div = new MenuItem();
        div.makeDivider();
        mItems.addElement(div);
    }

    public final void addDividerAtPosition(int position) {
        MenuItem div = new MenuItem();
        div.makeDivider();
        mItems.insertElementAt(div, position);
    }

    public final MenuItem addItem(String title, int eventType, int eventData, Object eventArg, Listener listener, int id) {
        return addItem(new MenuItem(title, eventType, eventData, eventArg, listener), id);
    }

    public final MenuItem addItem(String title, int eventType, int eventData, Object eventArg, Listener listener) {
        return addItem(new MenuItem(title, eventType, eventData, eventArg, listener));
    }

    public final MenuItem addItem(String title, int eventType) {
        return addItem(new MenuItem(title, eventType, 0, null, null));
    }

    public final MenuItem addItem(String title) {
        return addItem(new MenuItem(title));
    }

    /**
     * mValue of -1 marks an empty menu. The first item added makes it 0, and removing the last
     * item sets it back to -1.
     */
    public final MenuItem addItem(MenuItem m) {
        if (m == null) throw new NullPointerException("m == null");
        mItems.addElement(m);
        if (mValue == -1) mValue = 0;
        return m;
    }

    /**
     * @param id  The integer ID to assign to the menu item. You can
     * retrieve this id by using getItemWithID(int) or
     * getSelectedItemID(). This value must be between 0 and the
     * maximum set with setMaxItemID(int); 0 assigns no ID.
     */
    public final MenuItem addItem(MenuItem m, int id) {
        // Both checks run before anything is added, so a rejected call leaves the menu unchanged.
        // With mMaxID still 0, only id 0 passes, and the ID map is never touched.
        if (id < 0 || id > mMaxID) throw new IllegalArgumentException("id == "+id);
        if (m == null) throw new NullPointerException("m == null");
        mItems.addElement(m);
        if (id > 0) mIDMap[id] = m;
        if (mValue == -1) mValue = 0;
        return m;
    }

    public final MenuItem addItemAtPosition(MenuItem m, int i) {
        if (m == null) throw new NullPointerException("m == null");
        mItems.insertElementAt(m, i);
        if (mValue == -1) mValue = 0;
        return m;
    }

    /**
     * Adds all of the elements of the parameter to the end of this
     * menu.
     */
    public final void addItems(MenuItem[] m) {
        // A null element throws only after the earlier elements are already in the menu, and
        // mValue is then not updated.
        int e = m.length;
        for (int i = 0; i < e; i++) {
            if (m[i] == null) throw new NullPointerException("items[" + i + "] == null");
            mItems.addElement(m[i]);
        }
        if (mValue == -1) mValue = 0;
    }

    public final void removeItem(int i) {
        // Fetching the item first makes an out-of-range index throw before the ID map is changed.
        MenuItem item = getItem(i);
        removeItemFromIDMap(item);
        mItems.removeElementAt(i);
        if (mItems.isEmpty()) mValue = -1;
    }

    /**
     * Remove the item with the specified id.
     */
    public final void removeItemWithID(int id) {
        MenuItem item = getItemWithIDOrNull(id);
        if (item == null) return;
        removeItemFromIDMap(item);
        VectorUtils.eqRemoveElement(mItems, item);
        if (mItems.isEmpty()) mValue = -1;
    }

    public final void removeAllItems() {
        mItems.removeAllElements();
        // Slot 0 is skipped because it is never assigned. With mMaxID at 0, the map is not read at
        // all.
        for (int i = 1; i <= mMaxID; i++) mIDMap[i] = null;
        mValue = -1;
    }

    /**
     * Called when the user enters the menu.
     * @see #exitMenu
     */
    public final void enterMenu(boolean springLoaded) {
        // The flag is set before the overridable hook runs, so enterMenu() can already read
        // isSpringLoaded().
        setSpringLoaded(springLoaded);
        enterMenu();
    }

    public void enterMenu() { }
    public void enterSubmenuForShortcut(char c) { }

    /**
     * @see #enterMenu
     */
    public void exitMenu(boolean wasOpened) { }

    /**
     * Returns the MenuItem with the given ID. The parameter must
     * be between 1 and the maximum set with setMaxItemID(int).
     *
     * @throws IllegalArgumentException if there is no menu item
     * with the given ID.
     */
    public final MenuItem getItemWithID(int id) {
        // Negative IDs and IDs above mMaxID land here and get the same exception as an ID with no
        // item. ID 0 always throws.
        try {
            MenuItem item = mIDMap[id];
            if (item != null) return item;
        }
        catch (IndexOutOfBoundsException e) { }

        throw new IllegalArgumentException("id == "+id);
    }

    /**
     * Returns the MenuItem with the given ID or null if it does not
     * exist.
     */
    public final MenuItem getItemWithIDOrNull(int id) {
        // Out-of-range IDs give null rather than an exception. ID 0 also gives null.
        try {
            return mIDMap[id];
        }
        catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    /**
     * @throws ArrayIndexOutOfBoundsException
     */
     public final MenuItem getItem(int i) { return (MenuItem)mItems.elementAt(i); }

    public final void uncheckAll() {
        int e = mItems.size();
        for (int i = 0; i < e; i++) ((MenuItem)mItems.elementAt(i)).uncheck();
    }

    public final void setCheckedIcon(Bitmap b) { mCheckedIcon = b; }
    public final Bitmap getCheckedIcon() { return mCheckedIcon; }

    public final void unmarkAll() {
        int e = mItems.size();
        for (int i = 0; i < e; i++) ((MenuItem)mItems.elementAt(i)).unmark();
    }

    public final void setMarkedIcon(Bitmap b) { mMarkedIcon = b; }
    public final Bitmap getMarkedIcon() { return mMarkedIcon; }

    /**
     * show the title of the menu. Default value is false.
     */
    public final void setShowTitle(boolean show) {
        if (show) mFlags |= SHOW_TITLE;
        else mFlags &= ~SHOW_TITLE;
    }
    /**
      * true if the title is drawn.
      */
    public final boolean getShowTitle() { return (mFlags & SHOW_TITLE) != 0; }

    /**
     * Whether or not we should automatically set the default
     * selected item to the first menu item. Default is true.
     */
    public final void setDefaultSelectionToFirstMenuItem(boolean first) {
        if (first) mFlags |= DEFAULT_SELECTION_TO_FIRST_MENU_ITEM;
        else mFlags &= ~DEFAULT_SELECTION_TO_FIRST_MENU_ITEM;
    }

    /**
     * @see #setDefaultSelectionToFirstMenuItem
     */
    public final boolean isDefaultSelectionFirstMenuItem() {
        return (mFlags & DEFAULT_SELECTION_TO_FIRST_MENU_ITEM) != 0;
    }

    /**
     * Whether or not the menu should automatically be closed if no
     * one is using it. Defaults to true.
     */
    public final void setAutoHideIfIdle(boolean hide) {
        if (hide) mFlags |= AUTO_HIDE_IF_IDLE;
        else mFlags &= ~AUTO_HIDE_IF_IDLE;
    }

    public final boolean getAutoHideIfIdle() { return (mFlags & AUTO_HIDE_IF_IDLE) != 0; }

    /**
     * Sets whether this menu is a submenu or not. This won't affect
     * the contents of the menu.
     */
    public final void setSubmenu(boolean sub) {
        if (sub) mFlags |= IS_SUBMENU;
        else mFlags &= ~IS_SUBMENU;
    }

    public final boolean isSubmenu() { return (mFlags & IS_SUBMENU) != 0; }

    /**
     * Indicates whether menu items that are too long should
     * be ellipsized instead of having part of the menu item cut off.
     * The default value is <tt>false</tt>.
     *
     * @see #getEllipsizeTruncatedMenuText
     */
    public final void setEllipsizeTruncatedMenuText(boolean enabled) {
        if (enabled) mFlags |= ELLIPSIZE_TRUNCATED_MENU_TEXT;
        else mFlags &= ~ELLIPSIZE_TRUNCATED_MENU_TEXT;
    }

    /**
     * @see #setEllipsizeTruncatedMenuText
     */
    public final boolean getEllipsizeTruncatedMenuText() {
        return (mFlags & ELLIPSIZE_TRUNCATED_MENU_TEXT) != 0;
    }

    public boolean matchAndDispatchShortcut(char shortcut, Event srcEvent) { return false; }
    /**
     * The single-argument forms pass a null source event to the overridable versions, which return
     * false unless a subclass handles shortcuts.
     */
    final public boolean matchAndDispatchShortcut(char shortcut) {
        return matchAndDispatchShortcut(shortcut, null);
    }
    final public boolean matchAndDispatchNonMenuShortcut(char shortcut) {
        return matchAndDispatchNonMenuShortcut(shortcut, null);
    }
    public boolean matchAndDispatchNonMenuShortcut(char shortcut, Event srcEvent) { return false; }

    /**
     * Whether or not the item for this shortcut has a submenu.
     */
    public boolean isShortcutForSubmenu(char shortcut) {
        MenuItem item = getItemFromShortcut(shortcut);
        return item != null && item.hasSubmenu();
    }


    /**
     * Sets the listener of every item in this menu.
     */
    public final void setListenerForAllItems(Listener l) {
        int s = mItems.size();
        for (int i = 0; i < s; i++) ((MenuItem)mItems.elementAt(i)).setListener(l);
    }

    /**
     * Register a listener to be notified when the currently selected
     * item changes. The listener will be sent the given event, with the
     * MenuItem as the data member and the value of this Menu as the value
     * member.
     */
    public final void setSelectionChangedListener(Listener l, int pEventType) {
        mSelectionChangedListener = l;
        mSelectionChangedEvent = pEventType;
    }

    /**
     * Send the listener, if any, of SelectionChanged events.
     *
     * @see #setSelectionChangedListener
     */
    public final void sendSelectionChangedEvent() {
        // The event carries mValue as its value and the selected item, possibly null, as its data.
        MenuItem item = getSelectedItem();
        if (mSelectionChangedListener != null) {
            sendEventToWindow(new Event(
                mSelectionChangedListener,
                mSelectionChangedEvent,
                mValue,
                0,
                item)
            );
        }
    }

    public Window getOwnerWindow() { return getWindow(); }

    /**
     * A missing owner window and any dialog count as active. Otherwise the owner must be the
     * current app's front window or the screen's active app window.
     */
    public final boolean ownerWindowIsActive() {
        Window ownerWindow = getOwnerWindow();
        if (ownerWindow == null) return true;
        if (ownerWindow instanceof DialogWindow) return true;
        if (Application.getCurrentApp().getFrontWindow() == ownerWindow) {
            return true;
        }
        if (Screen.getActiveAppWindow() == ownerWindow) return true;
        return false;
    }

    /**
     * Arrange the menu items into alphabetical order.
     */
    public final void sortMenuItems() { Collections.sort(mItems); }

    // Returns whether or not there is a visible submenu issued by
    // one of the current items, or by any of those items' submenus,
    // or by any of the children's submenus, etc.
    public final boolean hasVisibleSubmenu() {
        int e = mItems.size();
        for (int i = 0; i < e; i++) {
            if (((MenuItem)mItems.elementAt(i)).submenuIsVisible()) return true;
        }
        return false;
    }

    /**
     * @return The MenuItem that will be selected, or null if
     * no item will be selected.
     *
     * @see MenuItem#select
     */
    public final MenuItem getSelectedItem() {
        // A selection of -1 means none. Any other value must be a valid index into the items.
        if (mCurrentSelection == -1) return null;
        return (MenuItem)mItems.elementAt(mCurrentSelection);
    }

    /**
     * Retrieve the ID of the selected item. This can only be used
     * with menu items that were added with addItem(MenuItem, int).
     *
     * @return the ID, or zero if the selected item has
     * no associated ID.
     */
    public final int getSelectedItemID() {
        return getIDOfItem(getSelectedItem());
    }

    /**
     * Adds an item to a menu containing the text editing
     * operations of the focused EditText in the given window.
     * If there is no such EditText, the item is disabled.
     *
     * @return The MenuItem that was created and added to this menu.
     */
    public final MenuItem addTextEditItems(Window pActiveWindow) {
        String label = Strings.get(-9325);
        MenuItem item = addItem(label, 0, 0, null, null);
        EditText editText = findFocusedEditText(pActiveWindow);
        if (editText == null) {
            item.disable();
        } else {
            Menu textEditMenu = new Menu(label);
            editText.addTextEditMenuItems(textEditMenu);
            item.addSubMenu(textEditMenu);
        }
        return item;
    }

    /**
     * Updates the text edit items in this menu. This operation
     * looks for the text edit item previously added with
     * addTextEditItems(), enables that item, then replaces
     * the current submenu with the current operations for
     * editing text.
     *
     * @return Returns the item that was modified, or null if there is no item.
     */
    public final MenuItem updateTextEditItems(Window pActiveWindow) {
        // The item is found by its localized title, so the first item with that title is the one
        // updated.
        String label = Strings.get(-9325);
        int index = indexOfItem(label);
        if (index == -1) return null;
        MenuItem item = getItem(index);
        // It is enabled first so that an item disabled by an earlier call comes back once an
        // EditText has focus. It is disabled again just below if none does.
        item.enable();
        EditText editText = findFocusedEditText(pActiveWindow);
        if (editText == null) {
            item.disable();
        } else {
            Menu textEditMenu = new Menu(label);
            editText.addTextEditMenuItems(textEditMenu);
            item.addSubMenu(textEditMenu);
        }
        return item;
    }

    /**
     * Returns the menu item associated with the given character.
     *
     * <p>The given character is converted to upper case before it is
     * compared. You should take steps to ensure that all of the
     * shortcuts that appear in a menu are different. It will return
     * the first item it finds that matches the given shortcut.
     *
     * @param c A character from A-Z. You may use any case.
     * @return the associated menu item, or null if there is no
     * menu item associated with the given character.
     */
    public final MenuItem getItemFromShortcut(char c) {
        // Only the argument is upper-cased. An item whose shortcut is stored in lower case never
        // matches.
        c = Character.toUpperCase(c);
        int e = mItems.size();
        MenuItem item;
        for (int i = 0; i < e; i++) {
            item = (MenuItem)mItems.elementAt(i);
            if (item.getShortcut() == c) return item;
        }
        return null;
    }


    /**
     * Returns the index of the given item, or -1 if it does not exist
     * in this menu.
     *
     * @param item the item to look for.
     * @return the index of the matching item, or -1.  Will never
     * return a negative value other than -1.
     */
    public final int indexOfItem(MenuItem item) {
        return VectorUtils.eqIndexOf(mItems, item);
    }

    /**
     * Returns the index of the item with the specified title, or -1 if it
     * does not exist in this menu.
     */
    public final int indexOfItem(String title) {
        int e = mItems.size();
        for (int i = 0; i < e; i++) {
            if (title.equals(((MenuItem)mItems.elementAt(i)).getTitle()))
                return i;
        }
        return -1;
    }

    /**
     * Retrieves the menu ID given an item in the menu.
     *
     * @param item the item to search for.
     * @return the menu ID of the given item, or zero if no ID
     * has been assigned for that menu item.
     */
    public final int getIDOfItem(MenuItem item) {
        if (item == null) return 0;
        // Scans the ID map and returns the lowest ID mapped to this exact item. It returns 0 for
        // null or unregistered items.
        for (int id = 1; id <= mMaxID; id++) {
            if (mIDMap[id] == item) return id;
        }
        return 0;
    }

    final void calcMenuSize(Rect bounds) {
        Font menuFont = mStyle.getMenuFont(true);
        bounds.left = bounds.top = 0;
        // Width is 8 + 8 plus the title width plus the arrow width. For example, a 40-pixel title
        // gives 8 + 8 + 40 + 7 = 63. Height is the line height plus 2.
        bounds.right = 8+8+menuFont.getWidth(getTitle()) +
            MENU_ARROWS_WIDTH;
        bounds.bottom = 2+mLineHeight;
    }

    final void setSpringLoaded(boolean springLoaded) {
        if (springLoaded) mFlags |= SPRING_LOADED;
        else mFlags &= ~SPRING_LOADED;
    }

    final boolean isSpringLoaded() {
        return (mFlags & SPRING_LOADED) != 0;
    }

    final boolean isCenteredInParent() {
        return (mFlags & IS_CENTERED_IN_PARENT) != 0;
    }

    final void setCenteredInParent(boolean centered) {
        if (centered) mFlags |= IS_CENTERED_IN_PARENT;
        else mFlags &= ~IS_CENTERED_IN_PARENT;
    }

    private final void removeItemFromIDMap(MenuItem item) {
        // Stops at the first match, so an item registered under several IDs loses only its lowest
        // one.
        for (int id = 1; id <= mMaxID; id++) {
            if (mIDMap[id] == item) {
                mIDMap[id] = null;
                break;
            }
        }
    }

    /**
     * Find the EditText that is focused.
     * @return The EditText, or null if there is none.
     */
    private final EditText findFocusedEditText(Window pActiveWindow) {
        if (pActiveWindow == null) return null;
        View focused = pActiveWindow.getFocusedChild();
        if (focused == null) return null;
        // Follows the focus chain down to its deepest view. A disabled or hidden view anywhere on
        // the way gives null, and only the last view is tested for EditText.
        while (true) {
            if (!focused.isEnabled()) return null;
            if (!focused.isVisible()) return null;
            if (focused.getFocusedChild() == null) break;
            focused = focused.getFocusedChild();
        }
        if (focused instanceof EditText) return (EditText)focused;
        return null;
    }

    int getPrefixSelection(char prefix, int current) {
        // Picks the next enabled, non-divider item after the current one
        // whose title begins with the given prefix. When the current item
        // is the last such item, it wraps around to the first one.
        int firstOfMany = -1;
        int lastOfMany = -1;

        // This implementation takes one pass at the menu to look for
        // the lastOfMany.
        int index = -1;
        // Matching ignores case, and dividers and disabled items are skipped. Every other item
        // needs a non-empty title, since its first character is read.
        char ch = Character.toLowerCase(prefix);
        int e = itemCount();
        for (int i = e-1; i >= 0; i--) {
            MenuItem item = getItem(i);
            if (!item.isDivider() && !item.isDisabled()) {
                if (Character.toLowerCase(item.getTitle().charAt(0)) == ch) {
                    index = i;
                    break;
                }
            }
        }

        if (index == -1) return -1;
        lastOfMany = index;

        // Take a second pass to set the firstOfMany and to select the nextOfMany
        for (int i = 0; i < e; i++) {
            MenuItem item = getItem(i);
            if (!item.isDivider() && !item.isDisabled()) {
                if (Character.toLowerCase(item.getTitle().charAt(0)) == ch) {
                    if (firstOfMany == -1) {
                        firstOfMany = i;
                    }
                    index = current;
                    if (i > current) {
                        index = i;
                    }
                    else if (i == lastOfMany) {
                        index = firstOfMany;
                    }
                    if (current != index) return index;
                }
            }
        }

        return -1;
    }


    /**
     * Default selection to the first item and auto-hide start enabled. Submenu, spring-loaded,
     * centering and ellipsizing start disabled.
     */
    public BaseMenu() { this(null, false); }
    public BaseMenu(String label) { this(label, false); }
    public BaseMenu(String label, boolean showTitle) {
        super(label);
        setShowTitle(showTitle);
        setDefaultSelectionToFirstMenuItem(true);
        setAutoHideIfIdle(true);
        mCheckedIcon = Bitmaps.get(BitmapIDs.ID_CHECK_MARK);
        mMarkedIcon = Bitmaps.get(BitmapIDs.ID_MENU_MARK);
    }
}
