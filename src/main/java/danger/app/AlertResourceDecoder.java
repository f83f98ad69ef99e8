/*
 * Builds alert dialogs from a binary resource, looking up strings, bitmaps and fonts by ID in a
 * ResourceDatabase. A cursor, m_ptr, walks the byte array: each record begins with a 4-byte size
 * that counts itself, and each later field is read only when that size is large enough, so shorter
 * records leave defaults. decodeAlert or decodeTextInputAlert reads the header and applies it to a
 * new window, then calls decodeAlertButton and, for text-input alerts, decodeAlertTextField; each
 * consumes one record and advances the shared cursor.
 */
package danger.app;

import danger.internal.BitmapIDs;
import danger.ui.AlertWindow;
import danger.ui.Button;
import danger.ui.Font;
import danger.ui.TextInputAlertWindow;
import danger.util.ByteArray;

public class AlertResourceDecoder {
    /**
     * Bits of the header flags word; the icon bits are consulted only when no explicit bitmap ID
     * is given.
     */
    public static final short ALERT_FLAG_SYSTEM_DIALOG = 1;
    public static final short ALERT_FLAG_VERTICAL_LAYOUT = 2;
    public static final short ALERT_FLAG_USE_STOP_ICON = 4;
    public static final short ALERT_FLAG_FORCE_NO_ICON = 8;
    public static final short ALERT_FLAG_FORCE_NO_BUTTONS = 16;
    public static final short ALERT_FLAG_USE_NOTE_ICON = 32;
    public static final short ALERT_FLAG_USE_CAUTION_ICON = 64;
    public static final short ALERT_FLAG_USE_TRASH_ICON = 128;
    public static final short ALERT_FLAG_SYSTEM_ERROR_DIALOG = 256;
    /**
     * Bits of a button record's flags word, passed unchanged to addFrameButton.
     */
    public static final short ALERT_BUTTON_FLAG_DEFAULT_BUTTON = 1;
    public static final short ALERT_BUTTON_FLAG_DISCARD_BUTTON = 2;
    public static final short ALERT_BUTTON_FLAG_OK_BUTTON = 4;
    public static final short ALERT_BUTTON_FLAG_CANCEL_BUTTON = 8;
    public static final short ALERT_BUTTON_FLAG_DONE_BUTTON = 16;
    public static final short ALERT_BUTTON_FLAG_MENU_SHORTCUT = 32;
    /**
     * Bits of a text-field record's flags word, read in decodeAlertTextField.
     */
    public static final short ALERT_FIELD_FLAG_DISABLED = 1;
    public static final short ALERT_FIELD_FLAG_PASSWORD = 2;
    private byte[] m_data;
    private ResourceDatabase m_database;
    /**
     * Read cursor into m_data shared by every decode method; each advances it past what it reads,
     * so calls must follow record order.
     */
    private int m_ptr;
    /**
     * Full byte length of the array; decodeAlert reads buttons until the cursor reaches its start
     * offset plus this length.
     */
    private int m_size;
    private int m_eventData;
    /**
     * Set to the dialog being built, so button and auto-dismiss events carry it as their argument.
     */
    private Object m_eventArg;
    /**
     * Receives dialog events; when none was given, the dialog itself is used.
     */
    private Listener m_listener;

    /**
     * Reads one button record at the cursor and adds a frame button. Layout: size (4), button ID
     * (2), shortcut char (1), button type (1), then flags, text string ID, event type and bitmap
     * ID, 4 bytes each, present only if size reaches 12, 16, 20 or 24. Returns the cursor after
     * the record; callers ignore it.
     */
    private final int decodeAlertButton(AlertWindow newDialog) {
        int flags = 0;
        int text = 0;
        // Stays Integer.MIN_VALUE when the record is shorter than 20 bytes.
        int eventType = Integer.MIN_VALUE;
        int eventData = 0;
        int bitmap = 0;

        int localSize = ByteArray.readInt(m_data, m_ptr);
        m_ptr += 4;
        short buttonID = (short) ByteArray.readShort(m_data, m_ptr);
        m_ptr += 2;
        // Shortcut and type are unsigned single bytes, so each is 0 to 255.
        short shortcut = (short) (m_data[m_ptr] & 0xff);
        m_ptr += 1;
        short buttonType = (short) (m_data[m_ptr] & 0xff);
        m_ptr += 1;
        if (localSize >= 12) {
            flags = ByteArray.readInt(m_data, m_ptr);
            m_ptr += 4;
        }
        if (localSize >= 16) {
            text = ByteArray.readInt(m_data, m_ptr);
            m_ptr += 4;
        }
        if (localSize >= 20) {
            eventType = ByteArray.readInt(m_data, m_ptr);
            m_ptr += 4;
        }
        if (localSize >= 24) {
            bitmap = ByteArray.readInt(m_data, m_ptr);
            // The bitmap sits at offset 20, so adding size minus 20 puts the cursor at the
            // record's end and skips trailing bytes; for size 28 it moves 8, past the bitmap and 4
            // extra bytes.
            m_ptr += localSize - 20;
        }
        // String ID 0 means no label, giving an empty string.
        String s = (text != 0) ? m_database.getString(text) : "";
        // The button ID is passed both as event data and as control ID.
        Button button = newDialog.addFrameButton(buttonType, s, flags, eventType, buttonID, m_eventArg, (char) shortcut, buttonID);
        if (bitmap != 0) {
            button.setBitmap(m_database.getAppOrSysBitmap(bitmap));
            button.setBitmapAlignment(1);
        }
        return m_ptr;
    }

    /**
     * Reads one text-field record: size (4), title string ID (4) if size is at least 8, label ID
     * and maximum length as signed 2-byte values if at least 12, hint string ID if at least 16,
     * flags if at least 20, then adds the field.
     */
    private final int decodeAlertTextField(TextInputAlertWindow newDialog) {
        int flags = 0;
        int stringTitleID = 0;
        int fieldLabelID = 0;
        int maxTextLength = 0;
        int hintTextID = 0;
        boolean passwordField = false;
        boolean disabled = false;

        int localSize = ByteArray.readInt(m_data, m_ptr);
        m_ptr += 4;

        if (localSize >= 8) {
            stringTitleID = ByteArray.readInt(m_data, m_ptr);
            m_ptr += 4;
        }
        if (localSize >= 12) {
            fieldLabelID = (short) ByteArray.readShort(m_data, m_ptr);
            m_ptr += 2;
            maxTextLength = (short) ByteArray.readShort(m_data, m_ptr);
            m_ptr += 2;
        }
        if (localSize >= 16) {
            hintTextID = ByteArray.readInt(m_data, m_ptr);
            m_ptr += 4;
        }
        if (localSize >= 20) {
            flags = ByteArray.readInt(m_data, m_ptr);
            // Flags start at offset 16, so this moves to the record's end; for size 20 it advances
            // 4, just past the flags.
            m_ptr += localSize - 16;
        }
        String title = (stringTitleID != 0) ? m_database.getString(stringTitleID) : "";
        String hintText = (hintTextID != 0) ? m_database.getString(hintTextID) : "";
        if ((flags & ALERT_FIELD_FLAG_PASSWORD) != 0) {
            passwordField = true;
        }
        if ((flags & ALERT_FIELD_FLAG_DISABLED) != 0) {
            disabled = true;
        }
        newDialog.addTextField(title, hintText, (short) maxTextLength,
                passwordField, disabled, (short) fieldLabelID);
        return m_ptr;
    }

    /**
     * The cursor starts at 0 and m_size is the whole array length, so decodeAlert reads buttons up
     * to the array's end.
     */
    AlertResourceDecoder(ResourceDatabase resDatabase, byte[] data, Listener handler) {
        m_database = resDatabase;
        m_data = data;
        m_ptr = 0;
        m_size = data.length;
        m_eventData = 0;
        m_eventArg = null;
        m_listener = handler;
    }

    /**
     * Builds an AlertWindow from the header at the cursor, then decodes button records back to
     * back. Header fields at offsets 4 to 28, 4 bytes each: title, message, max control ID,
     * bitmap, flags, dismiss timer, timed event type; then font ID and font size, 2 bytes each, at
     * 32.
     */
    AlertWindow decodeAlert() {
        int ptr = m_ptr;
        int flags = 0;
        int titleID = 0;
        int messageID = 0;
        int maxControlID = 0;
        int bitmapID = 0;
        int dismissTimer = 0;
        int timedEventType = 0;
        int fontID = 0;
        int fontSize = 0;
        AlertWindow newDialog = new AlertWindow();

        // Set before the header is read so auto-dismiss and every button carry this dialog as
        // their argument.
        m_eventArg = newDialog;
        if (m_listener == null) {
            m_listener = newDialog;
        }

        // read the header
        int localSize = ByteArray.readInt(m_data, m_ptr);
        m_ptr += 4;
        if (localSize >= 8) {
            titleID = ByteArray.readInt(m_data, m_ptr);
            m_ptr += 4;
        }
        if (localSize >= 12) {
            messageID = ByteArray.readInt(m_data, m_ptr);
            m_ptr += 4;
        }
        if (localSize >= 16) {
            maxControlID = ByteArray.readInt(m_data, m_ptr);
            m_ptr += 4;
        }
        if (localSize >= 20) {
            bitmapID = ByteArray.readInt(m_data, m_ptr);
            m_ptr += 4;
        }
        if (localSize >= 24) {
            flags = ByteArray.readInt(m_data, m_ptr);
            m_ptr += 4;
        }
        if (localSize >= 28) {
            dismissTimer = ByteArray.readInt(m_data, m_ptr);
            m_ptr += 4;
        }
        if (localSize >= 32) {
            timedEventType = ByteArray.readInt(m_data, m_ptr);
            m_ptr += 4;
        }
        if (localSize >= 36) {
            fontID = ByteArray.readShort(m_data, m_ptr);
            m_ptr += 2;
            fontSize = ByteArray.readShort(m_data, m_ptr);
            m_ptr += 2;
        }
        // A 4-byte font size at offset 36 replaces the 2-byte one; adding size minus 36 then puts
        // the cursor at the header's end, e.g. size 40 advances 4.
        if (localSize >= 40) {
            fontSize = ByteArray.readInt(m_data, m_ptr);
            m_ptr += localSize - 0x24;
        }

        if (titleID != 0) {
            newDialog.setTitle(m_database.getString(titleID));
        }
        if (messageID != 0) {
            newDialog.setMessage(m_database.getString(messageID));
        }
        if (maxControlID != 0) {
            newDialog.setMaxControlID(maxControlID);
        }
        // An explicit bitmap wins; otherwise the first set bit among stop, note, caution and trash
        // picks a system icon.
        if (bitmapID != 0) {
            newDialog.setBitmap(m_database.getAppOrSysBitmap(bitmapID));
        } else if ((flags & ALERT_FLAG_USE_STOP_ICON) != 0) {
            newDialog.setBitmap(ResourceDatabase.getSysBitmap(BitmapIDs.ID_ICON_STOP));
        } else if ((flags & ALERT_FLAG_USE_NOTE_ICON) != 0) {
            newDialog.setBitmap(ResourceDatabase.getSysBitmap(BitmapIDs.ID_ICON_NOTICE));
        } else if ((flags & ALERT_FLAG_USE_CAUTION_ICON) != 0) {
            newDialog.setBitmap(ResourceDatabase.getSysBitmap(BitmapIDs.ID_ICON_CAUTION));
        } else if ((flags & ALERT_FLAG_USE_TRASH_ICON) != 0) {
            newDialog.setBitmap(ResourceDatabase.getSysBitmap(BitmapIDs.ID_TRASHCAN_ICON));
        }

        // If both style bits are set, the system dialog style 1 wins.
        if ((flags & ALERT_FLAG_SYSTEM_DIALOG) != 0) {
            newDialog.setWindowStyle(1);
        } else if ((flags & ALERT_FLAG_SYSTEM_ERROR_DIALOG) != 0) {
            newDialog.setWindowStyle(2);
        }
        // Applied after the icon choice, so it clears an explicit bitmap too.
        if ((flags & ALERT_FLAG_FORCE_NO_ICON) != 0) {
            newDialog.setBitmap(null);
        }

        if ((flags & ALERT_FLAG_FORCE_NO_BUTTONS) != 0) {
            newDialog.setForceNoButtons(true);
        }
        if ((flags & ALERT_FLAG_VERTICAL_LAYOUT) != 0) {
            newDialog.setLayoutBottomFrameButtonsVertically(true);
        }
        if (dismissTimer != 0) {
            newDialog.setAutoDismiss(dismissTimer, timedEventType, m_eventData, m_eventArg, m_listener);
        }

        Font font = DialogResourceDecoder.getFont(m_database, fontID, fontSize);
        if (font != null) {
            newDialog.setMessageFont(font);
        }
        newDialog.setListener(m_listener);
        newDialog.setDefaultListener(m_listener);

        // parse the buttons
        while (m_ptr < ptr + m_size) {
            decodeAlertButton(newDialog);
        }
        return newDialog;
    }

    /**
     * Same header as decodeAlert except that offset 12 holds a 2-byte max control ID followed by
     * one-byte button and field counts, which bound the records read afterwards instead of the
     * data length.
     */
    TextInputAlertWindow decodeTextInputAlert() {
        int ptr = m_ptr;
        int flags = 0;
        int titleID = 0;
        int messageID = 0;
        int maxControlID = 0;
        int buttonCount = 0;
        int fieldCount = 0;
        int bitmapID = 0;
        int dismissTimer = 0;
        int timedEventType = 0;
        int fontID = 0;
        int fontSize = 0;
        TextInputAlertWindow newDialog = new TextInputAlertWindow("");

        m_eventArg = newDialog;
        if (m_listener == null) {
            m_listener = newDialog;
        }

        // read the header
        int localSize = ByteArray.readInt(m_data, m_ptr);
        m_ptr += 4;
        if (localSize >= 8) {
            titleID = ByteArray.readInt(m_data, m_ptr);
            m_ptr += 4;
        }
        if (localSize >= 12) {
            messageID = ByteArray.readInt(m_data, m_ptr);
            m_ptr += 4;
        }
        if (localSize >= 16) {
            maxControlID = ByteArray.readShort(m_data, m_ptr);
            m_ptr += 2;
            // Counts are unsigned bytes, so at most 255 buttons and 255 fields.
            buttonCount = m_data[m_ptr] & 0xff;
            m_ptr += 1;
            fieldCount = m_data[m_ptr] & 0xff;
            m_ptr += 1;
        }
        if (localSize >= 20) {
            bitmapID = ByteArray.readInt(m_data, m_ptr);
            m_ptr += 4;
        }
        if (localSize >= 24) {
            flags = ByteArray.readInt(m_data, m_ptr);
            m_ptr += 4;
        }
        if (localSize >= 28) {
            dismissTimer = ByteArray.readInt(m_data, m_ptr);
            m_ptr += 4;
        }
        if (localSize >= 32) {
            timedEventType = ByteArray.readInt(m_data, m_ptr);
            m_ptr += 4;
        }
        if (localSize >= 36) {
            fontID = ByteArray.readShort(m_data, m_ptr);
            m_ptr += 2;
            fontSize = ByteArray.readShort(m_data, m_ptr);
            m_ptr += 2;
        }
        if (localSize >= 40) {
            fontSize = ByteArray.readInt(m_data, m_ptr);
            m_ptr += localSize - 0x24;
        }

        if (titleID != 0) {
            newDialog.setTitle(m_database.getString(titleID));
        }
        if (messageID != 0) {
            newDialog.setMessage(m_database.getString(messageID));
        }
        if (maxControlID != 0) {
            newDialog.setMaxControlID(maxControlID);
        }
        if (bitmapID != 0) {
            newDialog.setBitmap(m_database.getAppOrSysBitmap(bitmapID));
        } else if ((flags & ALERT_FLAG_USE_STOP_ICON) != 0) {
            newDialog.setBitmap(ResourceDatabase.getSysBitmap(BitmapIDs.ID_ICON_STOP));
        } else if ((flags & ALERT_FLAG_USE_NOTE_ICON) != 0) {
            newDialog.setBitmap(ResourceDatabase.getSysBitmap(BitmapIDs.ID_ICON_NOTICE));
        } else if ((flags & ALERT_FLAG_USE_CAUTION_ICON) != 0) {
            newDialog.setBitmap(ResourceDatabase.getSysBitmap(BitmapIDs.ID_ICON_CAUTION));
        } else if ((flags & ALERT_FLAG_USE_TRASH_ICON) != 0) {
            newDialog.setBitmap(ResourceDatabase.getSysBitmap(BitmapIDs.ID_TRASHCAN_ICON));
        }

        if ((flags & ALERT_FLAG_SYSTEM_DIALOG) != 0) {
            newDialog.setWindowStyle(1);
        } else if ((flags & ALERT_FLAG_SYSTEM_ERROR_DIALOG) != 0) {
            newDialog.setWindowStyle(2);
        }

        if ((flags & ALERT_FLAG_FORCE_NO_ICON) != 0) {
            newDialog.setBitmap(null);
        }
        if ((flags & ALERT_FLAG_FORCE_NO_BUTTONS) != 0) {
            newDialog.setForceNoButtons(true);
        }
        if ((flags & ALERT_FLAG_VERTICAL_LAYOUT) != 0) {
            newDialog.setLayoutBottomFrameButtonsVertically(true);
        }
        if (dismissTimer != 0) {
            newDialog.setAutoDismiss(dismissTimer, timedEventType, m_eventData, m_eventArg, m_listener);
        }

        Font font = DialogResourceDecoder.getFont(m_database, fontID, fontSize);
        if (font != null) {
            newDialog.setMessageFont(font);
        }
        newDialog.setListener(m_listener);
        newDialog.setDefaultListener(m_listener);

        // parse the buttons
        for (int i = 0; i < buttonCount; ++i) {
            decodeAlertButton(newDialog);
        }

        // parse the fields
        for (int i = 0; i < fieldCount; ++i) {
            decodeAlertTextField(newDialog);
        }
        return newDialog;
    }

}
