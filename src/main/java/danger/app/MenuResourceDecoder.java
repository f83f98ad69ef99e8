/*
 * Builds menus from a binary menu resource: a header record followed by item records up to the end
 * of the data, each record starting with a four-byte size that counts its own bytes. decodeMenu
 * applies the header's settings and adds every item, while addMenuItemToMenu skips the header and
 * adds only the item whose event data matches. Both share the cursor m_ptr, plus m_eventData and
 * m_eventArg, with decodeMenuItem; the cursor is set to 0 only in the constructor, so a second
 * call continues where the first stopped.
 */
package danger.app;

import danger.internal.BitmapIDs;
import danger.system.Bitmaps;
import danger.ui.BaseMenu;
import danger.ui.Menu;
import danger.ui.MenuItem;
import danger.ui.Window;
import danger.util.ByteArray;

class MenuResourceDecoder {
    
    /* ************************************************************************** */
    // menu flags
    public static final int MENU_FLAG_SHOW_TITLE = 1 << 0;
    public static final int MENU_FLAG_DONT_SET_DEFAULT_SELECTION = 1 << 1;
    public static final int MENU_FLAG_DONT_AUTO_HIDE = 1 << 2;
    public static final int MENU_FLAG_ELLIPSIZE = 1 << 3;
    public static final int MENU_FLAG_CENTER_IN_PARENT_WINDOW = 1 << 4;

    // menu item flags
    public static final short MENU_ITEM_FLAG_DIVIDER = 1 << 0;
    public static final short MENU_ITEM_FLAG_CHECKED = 1 << 1;
    public static final short MENU_ITEM_FLAG_DISABLED = 1 << 2;
    public static final short MENU_ITEM_FLAG_MARKED = 1 << 3;
    public static final short MENU_ITEM_FLAG_HAS_SUB_MENU = 1 << 4;
    public static final short MENU_ITEM_FLAG_NEEDS_SHORTCUT_DIAMOND = 1 << 5;
    public static final short MENU_ITEM_FLAG_TEXT_EDIT_MENU = 1 << 6;
    public static final short MENU_ITEM_FLAG_USE_TRASH_ICON = 1 << 7;

    /* ************************************************************************** */
    void decodeMenu(BaseMenu baseMenu) {
        int startPos = m_ptr;
        int flags=0, maxItemID=0, m_stringID=0, checkedIconID=0, markedIconID=0;

        m_eventArg = baseMenu;

        // MenuRsrc
        int size = ByteArray.readInt(m_data, m_ptr);
        m_ptr += 4;

        // Header fields are optional and read in a fixed order; a smaller size leaves the later
        // ones at 0, which below means not set.
        if (size >= 8) {
        	// flags
            flags = ByteArray.readInt(m_data, m_ptr);
            m_ptr += 4;
        }
        if (size >= 12) {
        	// maxItemID
            maxItemID = ByteArray.readInt(m_data, m_ptr);
            m_ptr += 4;
        }
        if (size >= 16) {
        	// m_stringID
            m_stringID = ByteArray.readInt(m_data, m_ptr);
            m_ptr += 4;
        }
        if (size >= 20) {
        	// checkedIconID
            checkedIconID = ByteArray.readInt(m_data, m_ptr);
            m_ptr += 4;
        }
        if (size >= 24) {
        	// markedIconID
            markedIconID = ByteArray.readInt(m_data, m_ptr);
            // Skips markedIconID plus any trailing bytes: with size 28, 20 bytes have been read so
            // far, so the cursor moves 8 to the record's end.
            m_ptr += size - 20;
        }

        // setTitle
        if (m_stringID != 0) {
            baseMenu.setTitle(m_database.getString(m_stringID));
        }
        // setMaxID
        if (maxItemID != 0) {
            baseMenu.setMaxItemID(maxItemID);
        }
        // setShowTitle
        if ((flags & MENU_FLAG_SHOW_TITLE) != 0) {
            baseMenu.setShowTitle(true);
        }
        // setDefaultSelection
        if ((flags & MENU_FLAG_DONT_SET_DEFAULT_SELECTION) != 0) {
            baseMenu.setDefaultSelectionToFirstMenuItem(false);
        }
        // setAutoHideIfIdle
        if ((flags & MENU_FLAG_DONT_AUTO_HIDE) != 0) {
            baseMenu.setAutoHideIfIdle(false);
        }
        // setEllipsizeTruncatedMenuText
        if ((flags & MENU_FLAG_ELLIPSIZE) != 0) {
            baseMenu.setEllipsizeTruncatedMenuText(true);
        }
        // centerOnParentWindow
        if ((flags & MENU_FLAG_CENTER_IN_PARENT_WINDOW) != 0) {
            ((Menu)baseMenu).centerOnParentWindow(true);
        }
        // setCheckedIcon
        if (checkedIconID != 0) {
            baseMenu.setCheckedIcon(m_database.getAppOrSysBitmap(checkedIconID));
        }
        // ..setMarkedIcon
        if (markedIconID != 0) {
            baseMenu.setMarkedIcon(m_database.getAppOrSysBitmap(markedIconID));
        }

        // iterate menu items
        while (m_ptr < startPos + m_size) {
            decodeMenuItem(baseMenu, true);
        }
    }

    /* ************************************************************************** */
    private final void decodeMenuItem(BaseMenu baseMenu, boolean initEventData) {

        int size = ByteArray.readInt(m_data, m_ptr);
        m_ptr += 4;

        // The fixed item prefix is 8 bytes: size, a flags byte, a shortcut byte and a 16-bit event
        // data value.
        char flags = (char) ((m_data[m_ptr] & 0xff));
        m_ptr++;

        char shortcut = (char) ((m_data[m_ptr] & 0xff));
        m_ptr++;

        short eventData = (short)ByteArray.readShort(m_data, m_ptr);
        m_ptr += 2;

        // childID stays Integer.MIN_VALUE when the record is too short to carry one.
        int m_stringID = 0, childID = Integer.MIN_VALUE, subMenuID = 0, iconID = 0;
        if (size >= 12) {
            // m_stringID
            m_stringID = ByteArray.readInt(m_data,m_ptr);
            m_ptr += 4;
        }
        if (size >= 16) {
            // childID
            childID = ByteArray.readInt(m_data,m_ptr);
            m_ptr += 4;
        }
        if (size >= 20) {
            // subMenuID
            subMenuID = ByteArray.readInt(m_data,m_ptr);
            m_ptr += 4;
        }
        if (size >= 24) {
            // iconID
            iconID = ByteArray.readInt(m_data,m_ptr);
            // Same skip as in the header: a 24-byte item has consumed 20 bytes, so moving 4 passes
            // iconID and ends the record.
            m_ptr += size - 20;
        }

        // The divider flag wins over the text-edit flag, and the label, icon, submenu and other
        // item flags apply only to regular items.
        if ((flags & MENU_ITEM_FLAG_DIVIDER) != 0) { // divider
            baseMenu.addDivider(eventData);
        } else if ((flags & MENU_ITEM_FLAG_TEXT_EDIT_MENU) != 0) {
            baseMenu.addTextEditItems(m_textEditBaseWindow);
        } else { // regular item
        	String label;
        	label = (m_stringID != 0) ? m_database.getString(m_stringID) : "";

            // True from decodeMenu, so each item uses its own event data; addMenuItemToMenu passes
            // false to keep the value its caller supplied.
            if (initEventData) {
                m_eventData = eventData; // don't override set value
            }
            MenuItem item = baseMenu.addItem(label, childID, m_eventData,m_eventArg, m_listener, eventData);

            // handle menu item flags
            // setChecked
            if ((flags & MENU_ITEM_FLAG_CHECKED) != 0) {
                item.check();
            }
            // disable
            if ((flags & MENU_ITEM_FLAG_DISABLED) != 0) {
                item.disable();
            }
            // mark
            if ((flags & MENU_ITEM_FLAG_MARKED) != 0) {
                item.mark();
            }
            // addSubMenu
            if ((flags & MENU_ITEM_FLAG_HAS_SUB_MENU) != 0 && subMenuID != 0) {
                item.addSubMenu(m_database.getMenu(subMenuID, m_listener, m_textEditBaseWindow));
            }
            // setIcon
            if ((flags & MENU_ITEM_FLAG_USE_TRASH_ICON) != 0) {
            	item.setIcon(Bitmaps.get(BitmapIDs.ID_MENU_ICON_TRASH)); // trash icon
            } else if (iconID != 0) {
            	item.setIcon(m_database.getAppOrSysBitmap(iconID));
            }
            // setShortcut(ASCII, shortcut_has_diamond);
            if (shortcut != 0) {
            	boolean shortcutDiamond = false;
            	if ((flags & MENU_ITEM_FLAG_NEEDS_SHORTCUT_DIAMOND) != 0) {
            		shortcutDiamond = true;
            	}
            	item.setShortcut(shortcut, shortcutDiamond);
            }
        }
    }

    /* ************************************************************************** */
    void addMenuItemToMenu(BaseMenu baseMenu, int itemID, int eventData, Object eventArg) {
        int startPos = m_ptr;
        m_eventData = eventData;
        m_eventArg = eventArg;

        // The header's size includes its own length field, so adding it lands on the first item
        // record.
        int size = ByteArray.readInt(m_data, m_ptr);
        m_ptr += size; // skip the menu header
        
        // If no record matches, the cursor ends at the data's end and nothing is added.
        while (m_ptr < startPos + m_size) {
            size = ByteArray.readInt(m_data, m_ptr);
            // Skips size, flags and shortcut to reach the event data, which is compared with
            // itemID as a signed 16-bit value.
            m_ptr += 6;
            short eventData2 = (short) ByteArray.readShort(m_data, m_ptr);
            m_ptr += 2;
            if (eventData2 == itemID) {
                // Rewinds over the 8 prefix bytes so decodeMenuItem reads the matched record from
                // its start; only the first match is added.
                m_ptr -= 8;
                decodeMenuItem(baseMenu, false);
                break;
            }
            // else continue
            m_ptr += size - 8;  // 8 = size + flags + shortcut + eventData
        }
    }

    /* ************************************************************************** */
    MenuResourceDecoder(ResourceDatabase database, byte[] data, Listener listener, Window textEditBaseWindow) {
        m_database = database;
        m_data = data;
        m_ptr = 0;
        // Decoding stops at the end of the whole array, so all of data is treated as one menu
        // resource.
        m_size = data.length;
        m_eventData = 0;
        m_eventArg = null;
        m_listener = listener;
        m_textEditBaseWindow = textEditBaseWindow;
    }

    /* ************************************************************************** */
    private ResourceDatabase m_database;
    private byte[] m_data;
    private int m_ptr;
    private int m_size;
    /**
     * Event data and argument handed to each regular item; decodeMenu and addMenuItemToMenu set
     * them before decoding.
     */
    private int m_eventData;
    private Object m_eventArg;
    private Listener m_listener;
    private Window m_textEditBaseWindow;
}
