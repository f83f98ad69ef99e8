package danger.system;

import danger.app.Event;
import danger.app.Listener;
import danger.app.SettingsDB;
import danger.app.SettingsDBException;
import danger.ui.EventManager;
import danger.util.DEBUG;

/**

Autosyncing database stored -> flash
*/
class PreferencesStorage extends Listener
{
    SettingsDB mDB;

    /**
     * A database change notification (type EVENT_DATASTORE_RESTORED) mirrors the database into flash before
     * broadcasting a change, so listeners see the values already in Settings.
     */
    public boolean receiveEvent(Event ev) {

        switch (ev.type) {
        case Event.EVENT_DATASTORE_RESTORED: // database changed
            copyFromDSToFlash();
            EventManager.sendPreferencesChangedEvent();
            return true;
        default:
            return super.receiveEvent(ev);
        }
    }

    // copies the database entries into the flash settings
    void copyFromDSToFlash() {

        int type;
        String key;
        String val;
        int ival;
        byte[] bytes;

        // Count is taken once; an entry removed inside the loop lowers it and shifts later indices.
        int num = mDB.getNumEntries();

        for (int i = 0; i < num; i++) {

            key = mDB.getKey(i);

            // Drop any stored TMZN preference
            if (key != null && key.equals("TMZN")) {
                // Only the database copy of TMZN is removed (flash keeps the system's time zone),
                // and the index steps back so the entry that moves into its place is not skipped.
                mDB.remove(key);
                i--;
                num--;
                continue;
            }

            type = mDB.getDataType(i);

            try {
                switch (type) {
                case 1: // int
                    ival = mDB.getIntValue(key);
                    Settings.setIntValue(key, ival);
                    break;
                case 2: // string
                    val = mDB.getStringValue(key);
                    // Null strings are skipped rather than written to flash.
                    if (val != null) {
                        Settings.setStringValue(key, val);
                    }
                    break;
                case 3: // bytes
                    bytes = mDB.getBytes(key);
                    Settings.setByteValue(key, bytes);
                    break;
                }
            } catch (SettingsDBException e) {
                DEBUG.p ("@@@ Preferences.copyFromDSToFlash() caught exception " + e.getMessage());
            }
        }
    }

    // remove from both sides
    void remove (String key) {
        mDB.remove(key);
        Settings.remove(key);
    }

    /**
     * The database takes precedence, and flash is the fallback when the database throws; a default
     * is used only if both lack the key.
     */
    int getIntValue(String key, int def) {
        try {
            return mDB.getIntValue(key);
        } catch (SettingsDBException e) {
            return Settings.getIntValue (key, def);
        }
    }

    void setIntValue(String key, int value) {
        // Every setter writes the database first (true as the third argument), then flash, so both
        // copies agree.
        mDB.setIntValue(key, value, true);
        Settings.setIntValue(key, value);
    }

    String getStringValue(String key) {
        String val = mDB.getStringValue(key);
        if (val == null) {
            val = Settings.getStringValue(key);
        }
        return val;
    }

    void setStringValue (String key, String value) {
        // Null is stored as an empty string, so a value set to null does not fall back to the
        // flash copy on reading.
        if (value == null) {
            value = "";
        }
        mDB.setStringValue(key, value, true);
        Settings.setStringValue(key, value);
    }

    byte[] getByteValue(String key) {
        try {
            return mDB.getBytes(key);
        } catch (SettingsDBException e) {
            return Settings.getByteValue (key);
        }
    }

    void setByteValue(String key, byte[] value) {
        mDB.setBytes(key, value, true);
        Settings.setByteValue(key, value);
    }

    PreferencesStorage() {
        // Autosync notifications route back to receiveEvent; the initial copy fills flash from the
        // database at construction.
        mDB = new SettingsDB ("Preferences", true);
        mDB.setAutoSyncNotifyee(this);
        copyFromDSToFlash();
    }

}
