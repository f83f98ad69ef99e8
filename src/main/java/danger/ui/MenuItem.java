package danger.ui;

import danger.app.Application;
import danger.app.Event;
import danger.app.Listener;

public final class MenuItem implements Comparable, Cloneable  {
    public final Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException("shouldn't happen");
        }
    }
    
    public final int compareTo(Object o) {
        return mTitle.compareTo(((MenuItem)o).mTitle);
    }
    
    /** Returns the flags for this item.  See {@link #check()} and {@link
     * #uncheck()} for examples of use.
     *
     * @return the current set of flag bits for this item.
     * @see #isMarked()
     * @see #isChecked()
     * @see #isDisabled()
     * @see #DISABLED
     * @see #CHECKED
     * @see #MARKED
     * @see #HAS_SUBMENU
     * @see #HAS_SHORTCUT
     * @see #DIVIDER
     */
    public final int getFlags() {
        return mFlags;
    }

    /** Checks this item.  Multiple items in a submenu can be checked
     * at the same time; use the {@link #uncheck()} method on the other
     * menu items to allow only one of them to be checked.
     */
    public final void check() {
        mFlags |= CHECKED;
    }
    
    /** Unchecks this item.
     *
     * @see #check()
     */
    public final void uncheck() {
        mFlags &= ~CHECKED;
    }
    
    /** Reports whether this item is checked.
     *
     * @see #check()
     */
    public final boolean isChecked() {
        return (mFlags & CHECKED) != 0;
    }
    
    /** Marks this item.  Multiple items can be marked at the same time;
     * use the {@link #unmark()} method on the other items to allow only
     * one of them to be marked.
     */
    public final void mark() {
        mFlags |= MARKED;
    }
    
    /** Unmarks this item.
     *
     * @see #mark()
     */
    public final void unmark() {
        mFlags &= ~MARKED;
    }
    
    /** Marks or unmarks this item.
     *
     * @see #mark()
     * @see #unmark()
     */
    public final void setMarked(boolean b) {
        if (b) {
            mark();
        } else {
            unmark();
        }
    }
    
    /** Checks or unchecks this item.
     *
     * @see #check()
     * @see #uncheck()
     */
    public final void setChecked(boolean b) {
        if (b) {
            check();
        } else {
            uncheck();
        }
    }
    
    /** Reports whether this item is marked.
     *
     * @see #mark()
     */
    public final boolean isMarked() {
        return (mFlags & MARKED) != 0;
    }
    
    /** Disables this item.  Disabled items do not respond to their
     * shortcuts.
     */
    public final void disable() {
        mFlags |= DISABLED;
    }
    
    /** Enables this item.
     *
     * @see #disable()
     */
    public final void enable() {
        mFlags &= ~DISABLED;
    }
    
    /** Reports whether this item is disabled.
     *
     * @see #disable()
     */
    public final boolean isDisabled() {
        return (mFlags & DISABLED) != 0;
    }
    
    /** Creates a divider item.  This can be used to make a visible
     * separation between groups of items in a submenu.  Divider items
     * do not respond to their shortcuts.
     *
     * @return the new divider item.
     */
    public static final MenuItem newDivider() {
        MenuItem item = new MenuItem();
        item.makeDivider();
        return item;
    }
    
    /** Turns this menu item into a divider item.
     */
    public final void makeDivider() {
        mFlags |= DIVIDER;
    }
    
    /** Reports whether this item is a divider item.  Dividers are
     * created by calling {@link #newDivider()} or
     * {@link #makeDivider}.
     *
     * @return <code>true</code> if this item is a divider.
     * @see #newDivider()
     * @see #makeDivider()
     */
    public final boolean isDivider() {
        return (mFlags & DIVIDER) != 0;
    }
    
    /** Sets the icon for this item.
     * Pass <code>null</code> as the icon to have no icon and remove
     * any previous icon.
     *
     * @param icon The icon to use for this menu item.
     */
    public final void setIcon(Bitmap icon) {
        mIcon = icon;
    }

    /** Gets the menu item's icon, if any.
     *
     * @return the icon, if one has been specified; <code>null</code>
     *         if no icon has been specified.
     * @see #setIcon(Bitmap)
     */
    public final Bitmap getIcon() {
        return mIcon;
    }
    
    /** Sets the keyboard shortcut for this item.  The characters 2, 3, 4
     * and backspace get a label without the command prefix; all others
     * get one with it.
     * <p>
     * You may remove a shortcut previously assigned to this menu item
     * by passing NUL (character 0) as the shortcut.
     *
     * @param shortcut The character to use as the shortcut.
     * @see #setShortcut(char,String)
     * @see #setShortcut(char,boolean)
     * @see #setShortcut(char,int)
     */
    public final void setShortcut(char shortcut) {
        switch (shortcut) {
          case '\u0002':
          case '\u0003':
          case '\u0004':
          case '\b':
            setShortcut(shortcut, false);
            break;
          default:
            setShortcut(shortcut, true);
        }
    }

    /** Sets the shortcut for this menu item.  To prevent a shortcut
     * from having the command symbol included as part of its label,
     * pass in <code>false</code> as <code>commandPrefix</code>.
     * To explicitly turn off a shortcut for this menu item, pass in
     * NUL (character 0) as the shortcut.
     *
     * @param shortcut The character to use as the shortcut.
     * @param commandPrefix If <code>true</code>, a command symbol
     *        will be shown before the shortcut.
     * @see #setShortcut(char)
     * @see #setShortcut(char,String)
     * @see #setShortcut(char,int)
     */
    public final void setShortcut(char shortcut, boolean commandPrefix) {
        setShortcut(shortcut, commandPrefix ? 1 : 0);
    }
    
    /** Sets the shortcut for this menu item, where <code>modifiers</code>
     * controls the generated shortcut label and the modifiers that must
     * be held to match the shortcut.  To explicitly turn off a
     * shortcut for this menu item, pass in NUL (character 0) as
     * the shortcut.
     *
     * @param shortcut The character to use as the shortcut.
     * @param modifiers A bitmask of the desired modifiers for this
     *        shortcut.
     * @see #setShortcut(char)
     * @see #setShortcut(char,boolean)
     * @see #setShortcut(char,String)
     */
    public final void setShortcut(char shortcut, int modifiers) {
        setShortcut(shortcut, Shortcut.makeShortcutLabel(shortcut, modifiers));
        mShortcutModifiers = modifiers;
    }

    /** Sets the shortcut for this menu item, where the text of
     * <code>shortcutLabel</code> is shown verbatim in the label
     * area of the menu item.
     *
     * @param shortcut The character to use as the shortcut.
     * @param shortcutLabel The label text to display on the menu.
     * @see #setShortcut(char)
     * @see #setShortcut(char,boolean)
     * @see #setShortcut(char,int)
     */
    public final void setShortcut(char shortcut, String shortcutLabel) {
        mShortcut = Shortcut.validateShortcut(shortcut);
        mShortcutWidth = -1;
        setShortcutLabel(shortcutLabel);
        if (shortcut != 0) {
            mFlags |= HAS_SHORTCUT;
        } else {
            mFlags &= ~HAS_SHORTCUT;
        }
        if (mShortcut == '\b') {
            // If it's delete, make it look a little prettier than the
            // default shortcut color.
            setShortcutColor(0xFFA500);
        }
    }
    
    /** Sets the string to use as the shortcut label.  If not empty,
     * this string will be displayed right-justified next to the title.
     * If the first character of the shortcut label is the command
     * symbol (<code>\uf007</code>) and a shortcut color is set, the
     * command symbol is drawn in the default shortcut color.
     *
     * @param shortcutLabel A string to be used as the shortcut label, or
     *        <code>null</code> if this item has no shortcut label.
     */
    // XXX would throwing an exception be better if the first character wasn't
    // the marker or symbol character?
    public final void setShortcutLabel(String shortcutLabel) {
        if (shortcutLabel == null)
            shortcutLabel = "";
        mShortcutLabel = shortcutLabel;
        mShortcutWidth = -1;
    }

    /** Gets the width of the shortcut label as drawn with
     * <code>font</code>.  In most cases, this is just <code>font</code>'s
     * computed text width of its shortcut label.  However, if this
     * shortcut's label starts with the command symbol, the width
     * returned is at least as wide as that of a simple
     * command-shortcut label.
     */
    public final int getShortcutWidth(Font font) {
        if (mShortcutWidth == -1) {
            if (mShortcutLabel.length() == 0) {
                mShortcutWidth = 0;
            } else if (mShortcutLabel.charAt(0) == '\uf007') {
                mShortcutWidth = Math.max(font.getWidth(mShortcutLabel),
                                          font.getWidth(LONGEST_SIMPLE_SHORTCUT_LABEL));
            } else {
                mShortcutWidth = font.getWidth(mShortcutLabel);
            }
        }
        return mShortcutWidth;
    }
    
    /** Returns the shortcut currently associated with this item.
     * The zero character is returned
     * if no shortcut has been set.
     *
     * @return the character shortcut.  Will return NUL (character 0)
     *         if no shortcut has been specified.
     * @see #getShortcutLabel()
     */
    public final char getShortcut() {
        return mShortcut;
    }
    
    /** Reports whether this menu item has a shortcut set.
     *
     * @return <code>true</code> if a non-NUL shortcut has been set
     *         on this item.
     * @see #getShortcut()
     */
    public final boolean hasShortcut() {
        return (mFlags & HAS_SHORTCUT) != 0;
    }

    /** Returns the label used for displaying the shortcut.
     *
     * @return the shortcut label text.  Will return <code>""</code>
     *         if no shortcut label has been specified.
     * @see #getShortcut()
     */
    public final String getShortcutLabel() {
        return mShortcutLabel;
    }

    /** Reports whether this menu item has a shortcut label set for
     * display purposes.
     *
     * @return <code>true</code> if the shortcut label is not empty.
     * @see #getShortcutLabel()
     */
    public final boolean hasShortcutLabel() {
        return mShortcutLabel.length() > 0;
    }
    
    /** Sets the title for this item.  Items are ordered by their titles.
     *
     * @param title The title string for this menu item.  May be null,
     *        in which case, the menu item will have a blank title.
     * @see #getTitle
     */
    public final void setTitle(String title) {
        mTitle = (title == null)? "" : title;
    }
    
    /** Gets the menu item's title string.
     *
     * @return The menu item's current title.
     * @see #setTitle(String)
     */
    public final String getTitle() {
        return mTitle;
    }

    /** The currently attached listener.
     *
     * @see #setListener(Listener)
     * @see #setEvent(Listener, int, int, Object)
     */
    private Listener mEventListener;

    /** The target Application for the event.
     *
     * @see #getEvent()
     * @see #setEvent(Listener, int, int, Object)
     */
    private Application mEventApp;

    /** The type of the event.
     *
     * @see #getEvent()
     * @see #setEvent(Listener, int, int, Object)
     */
    private int mEventType;

    /** The data for the event.
     *
     * @see #getEvent()
     * @see #setEvent(Listener, int, int, Object)
     */
    private int mEventData;

    /** The argument for the event.  Set to null if no arg has been set.
     *
     * @see #getEvent()
     * @see #setEvent(Listener, int, int, Object)
     */
    private Object mEventArg;
    
    /** Defines the event to send to the current application
     * when this menu item is selected.
     * <p>
     * See also {@link #sendEvent()}, {@link #getEvent()},
     * {@link #setListener(Listener)}, and {@link #getEventArg()}.
     *
     * @param listener The listener to receive the event.
     * @param type The event type.
     * @param data The event data.
     * @param eventArg The argument for the menu event.
     */
    public final void setEvent(Listener listener, int type, int data, Object eventArg) {
        mEventListener = listener;
        mEventType = type;
        mEventData = data;
        mEventArg = eventArg;
        mEventApp = Application.getCurrentApp();
        mFlags |= HAS_EVENT;
    }

    /** Sets the listener for this item event.
     *
     * @see #getEvent()
     * @see #sendEvent()
     * @see #setEvent(Listener, int, int, Object)
     */
    public final void setListener(Listener listener) {
        mEventListener = listener;
    }
    
    /** Returns the event to send when this menu item is selected.
     * Returns null if no event is currently set.  The returned Event
     * object is freshly allocated every time this method is called.
     *
     * @return The current event to send out when this menu item is being
     *         selected.
     * @see #setEvent(Listener, int, int, Object)
     * @see #sendEvent()
     */
    public final Event getEvent() {
        if ((mFlags & HAS_EVENT) == 0)
            return null;
        return new Event(mEventListener, mEventType, 0, mEventData, mEventArg);
    }

    /** Returns the event argument for this menu item.
     *
     * @see #setEvent(Listener, int, int, Object)
     */
    public final Object getEventArg() {
        return mEventArg;
    }
    
    /** Sends the event for this menu item to the application that was
     * current when the event was set.  Does nothing if no event has
     * been set.
     *
     * @see #setEvent(Listener, int, int, Object)
     * @see #getEvent()
     */
    public final void sendEvent() {
        if (mEventApp != null) {
            mEventApp.sendEvent(getEvent());
        }
    }
    
    /** Attaches a submenu to this menu item.  This also unchecks and
     * unmarks the item.
     *
     * @param submenu A submenu that can be accessed from this item.
     */
    public final void addSubMenu(Menu submenu) {
        uncheck();
        unmark();
        mSubmenu = submenu;
        mSubmenu.setSubmenu(true);
        mFlags |= HAS_SUBMENU;
    }
    
    /** Returns a submenu attached to this item.  May return
     * <code>null</code> if no submenu is attached to this item.
     */
    public final Menu getSubMenu() {
        return mSubmenu;
    }
    
    /** Reports whether this item has a submenu attached.
     *
     * @see #addSubMenu(Menu)
     * @see #getSubMenu()
     */
    public final boolean hasSubmenu() {
        return (mFlags & HAS_SUBMENU) != 0;
    }
    
    /** Reports whether this item has a submenu attached, and whether
     * that submenu is currently open.
     *
     * @see #hasSubmenu()
     * @see #addSubMenu(Menu)
     * @see #getSubMenu()
     */
    public final boolean submenuIsVisible() {
        return hasSubmenu() && mSubmenu.mOpenWindow != null;
    }
    
    public final void enterSubMenu(BaseMenuWindow parent) {
        if (hasSubmenu()) {
            mSubmenu.mParentWindow = parent;
            mSubmenu.enterMenu();
        }
    }

    public final static int DISABLED = 1;
    public final static int CHECKED = 2;
    public final static int DIVIDER = 4;
    public final static int MARKED = 8;
    public final static int HAS_SUBMENU = 16;
    public final static int HAS_SHORTCUT = 32;
    public final static int HAS_EVENT = 64;

    /** 
     * Draws the shortcut text for this menu item, right-justified
     * against <code>rightEdge</code>.
     */
    public final void drawShortcut(Pen p, Style style, int rightEdge, int itemTop, int charHeight, boolean favorCapsTextColor) {
        if (!hasShortcutLabel())
            return;
        final Font menuFont = style.getMenuFont(false);
        int labelWidth;
        labelWidth = getShortcutWidth(menuFont);
        p.setFont(menuFont);
        p.setColor(mShortcutColor == UNDEFINED_COLOR ? style.getLightTextColor(favorCapsTextColor) : mShortcutColor);
        int drawFrom = rightEdge - (SHORTCUT_PAD + labelWidth);
        int baseLine = itemTop + menuFont.getAscent();
        p.drawText(drawFrom, baseLine, mShortcutLabel);
        // Redraw the command symbol in the default color.
        if (mShortcutColor != UNDEFINED_COLOR &&
            mShortcutLabel.charAt(0) == '\uf007') {
            p.setColor(style.getLightTextColor(favorCapsTextColor));
            p.drawText(drawFrom, baseLine, "\uf007");
        }
    }
    
    /** Compares the shortcut against a character that the user has typed,
     * and if it matches, sends the event for this item (if it's not a
     * submenu) and returns <code>true</code>.
     * Disabled
     * menu items and dividers cannot be selected, and this method also
     * recursively scans submenus.
     *
     * @return <code>true</code> if the shortcut was matched and dispatched,
     * <code>false</code> if it wasn't matched or if it was matched but
     * is a submenu.
     */
    protected final boolean matchAndDispatchShortcut(char key) {
        return matchAndDispatchShortcut(key, null);
    }
    
    /** Compares the shortcut against a character that the user has typed,
     * and if it matches and the modifiers also match, sends the
     * event for this item (if it's not a submenu)
     * and returns <code>true</code>.
     * Disabled menu items and dividers cannot be selected, and this
     * method also recursively scans submenus.
     *
     * @return <code>true</code> if the shortcut was matched and dispatched,
     * <code>false</code> if it wasn't matched or if it was matched but
     * is a submenu.
     */
    protected final boolean matchAndDispatchShortcut(char key, Event ev) {
        boolean found = false;
        boolean modsMatch = (mShortcutModifiers & 1) != 0;
        boolean modShiftWanted = (mShortcutModifiers & 4) != 0;
        boolean modShiftHeld = ev != null && ev.modifierIsActive(2);
        if (modShiftWanted != modShiftHeld)
            modsMatch = false;
        boolean modAltWanted = (mShortcutModifiers & 2) != 0;
        boolean modAltHeld = ev != null && ev.modifierIsActive(1);
        if (modAltWanted != modAltHeld)
            modsMatch = false;
        key = Character.toUpperCase(key);
        if (isDivider() || isDisabled())
            return false;
        if (modsMatch && key == mShortcut) {
            if (mSubmenu != null) {
                return false;
            }
            sendEvent();
            return true;
        } else if (mSubmenu != null) {
            for (int i = 0, n = mSubmenu.itemCount(); i < n && !found; i++) {
                found = mSubmenu.getItem(i).matchAndDispatchShortcut(key, ev);
            }
        }
        return found;
    }

    /** Matches a shortcut whose modifiers do not include the menu
     * command modifier.
     */
    protected final boolean matchAndDispatchNonMenuShortcut(char key) {
        return matchAndDispatchNonMenuShortcut(key, null);
    }

    protected final boolean matchAndDispatchNonMenuShortcut(char key, Event ev) {
        boolean found = false;
        boolean modsMatch = (mShortcutModifiers & 1) == 0;
        boolean modShiftWanted = (mShortcutModifiers & 4) != 0;
        boolean modShiftHeld = ev != null && ev.modifierIsActive(2);
        if (modShiftWanted != modShiftHeld)
            modsMatch = false;
        boolean modAltWanted = (mShortcutModifiers & 2) != 0;
        boolean modAltHeld = ev != null && ev.modifierIsActive(1);
        if (modAltWanted != modAltHeld)
            modsMatch = false;
        if (isDivider() || isDisabled())
            return false;
        if (modsMatch && key == mShortcut) {
            if (mSubmenu != null) {
                return false;
            }
            sendEvent();
            return true;
        } else if (mSubmenu != null) {
            for (int i = 0, n = mSubmenu.itemCount(); i < n && !found; i++) {
                found = mSubmenu.getItem(i).matchAndDispatchNonMenuShortcut(key, ev);
            }
        }
        return found;
    }

    
    /** Affects whether this item is enabled.  Disabled menu items
     * won't generate events from their shortcuts.
     *
     * @param enabled Set to false to disable this item.
     * @see #disable()
     * @see #enable()
     * @see #isDisabled()
     */
    public final void setEnabled(boolean enabled) {
        if (enabled) {
            enable();
        } else {
            disable();
        }
    }
    
    /** Sets a user data object associated with this menu item.
     *
     * @param userData a user object to associate with this menu item.
     * @see #getUserData()
     */
    public final void setUserData(Object userData) {
        mUserData = userData;
    }
    
    /** Returns the user data object associated with this menu item.
     *
     * @return a user object for this menu item, or <code>null</code>
     *       if {@link #setUserData(Object)} has not been used to set
     *	     a user data object associated with this menu item.
     * @see #setUserData(Object)
     */
    public final Object getUserData() {
        return mUserData;
    }

    /** Changes the color of the shortcut label.  Ignored on screens
     * without color.
     *
     * @see #setShortcut(char,String)
     */
    public final void setShortcutColor(int color) {
        if (!Screen.isColor())
            return;
        mShortcutColor = color;
    }

    private final static int UNDEFINED_COLOR = 0xFFFFFF;

    /** Used in setting the width of all menu items. */
    private static String LONGEST_SIMPLE_SHORTCUT_LABEL = "\uf007 \uf002";

    private void initDefaults() {
        mShortcutModifiers = 1;
        mShortcutColor = UNDEFINED_COLOR;
        mShortcutWidth = -1;
    }

    public MenuItem() {
        this((String)null);
    }

    /** Creates a menu item.  An event is set unless
     * <code>eventType</code> is <code>Integer.MIN_VALUE</code>.
     * @see #MenuItem(String)
     */
    public MenuItem(String title, int eventType, int eventData, Object eventArg, Listener listener) {
        this(title);
        if (eventType != Integer.MIN_VALUE)
            setEvent(listener, eventType, eventData, eventArg);
    }

    /** Creates a menu item with an empty shortcut and the given title.
     *
     * @see #setShortcut(char, boolean)
     * @see #setEvent(Listener, int, int, Object)
     */
    public MenuItem(String title) {
        initDefaults();
        setTitle(title);
        mShortcut = 0;
        mShortcutLabel = "";
    }

    private int mFlags;
    
    /** An arbitrary user data object. */
    private Object mUserData;

    private String mTitle;
    private char mShortcut;
    private String mShortcutLabel;
    private int mShortcutWidth;
    private int mShortcutModifiers;
    /** Color of the shortcut label, or UNDEFINED_COLOR for the style's default. */
    private int mShortcutColor;

    private Menu mSubmenu;
    
    // internal constants
    private final static int SHORTCUT_PAD = 11;
    
    /** Bitmap with the image to display on the left side of the menu;
     * set to <code>null</code> if no image should be displayed.
     */
    private Bitmap mIcon;
}
