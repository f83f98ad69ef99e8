package danger.system;

/**

an interface to preferences stored in flash and synchronized
to a datasync database.

*/
public class Preferences
{
    /**
     * Created at the end of init, so it is null until init has run.
     */
    static NotificationFilter sNotificationFilter;
    static final int CURRENT_VERSION = 1;

    // Keypad settings
    public static final int DEFAULT_KEY_REPEAT_DELAY = 2;
    public static final int DEFAULT_KEY_REPEAT_RATE  = 10;

    // Shutdown settings
    public static final boolean DEFAULT_DEEP_SLEEP_ENABLED = true;
    /**
     * Delay values use mixed units: deep sleep is 10 * 60 seconds, while key guard is 5 * 60000,
     * which reads as milliseconds.
     */
    public static final int DEFAULT_DEEP_SLEEP_DELAY = 10 * 60;

    // Key guard settings
    public static final boolean DEFAULT_KEY_GUARD_ENABLED = true;
    public static final int DEFAULT_KEY_GUARD_DELAY = 5 * 60000;

    // Backlight settings
    public static final boolean DEFAULT_AUTO_BACKLIGHT_ENABLED = true;
    public static final int DEFAULT_BACKLIGHT_DELAY = 15;
    public static final boolean DEFAULT_USE_LIGHT_METER = true;

    // Text entry settings
    public static final int DEFAULT_AUTO_TEXT_FLAGS = 0x3;

    // Ringing settings
    public static final int DEFAULT_PENDING_RING = 0;
    public static final int DEFAULT_PENDING_RING_SECONDS = 10 * 60;

    // Profile settings
    public static final boolean kDefaultSwitchToEnabled = false;
    /**
     * Switch times are seconds since midnight: 22 * 60 * 60 = 79200 is 22:00, and 27000 is 07:30.
     */
    public static final int DEFAULT_SWITCH_TO_TIME = 22 * 60 * 60;
    public static final boolean kDefaultSwitchBackEnabled = false;
    public static final int DEFAULT_SWITCH_BACK_TIME = 27000;
    public static final boolean DEFAULT_WEEK_SCHEDULE_ENABLED = false;
    public static final int DEFAULT_WEEK_SCHEDULE_VALUE = 0;

    // Preference keys in the database.

    // Key guard settings
    public static final String KEY_GUARD_ENABLED = "KGRD";
    public static final String KEY_GUARD_DELAY = "KGDL";

    // Deep sleep settings
    public static final String DEEP_SLEEP_DELAY = "DSDL";
    public static final String DEEP_SLEEP_ENABLED = "DSEN";
    public static final String LUGGAGE_TAG = "LTAG";
    public static final String SLEEP_MESSAGE = "UMSG";

    // Backlight settings
    public static final String AUTO_BACKLIGHT_ENABLED = "AUBK";
    public static final String BACKLIGHT_DELAY = "BKLT";
    public static final String USE_LIGHT_METER = "LTMR";
    public static final String SCREEN_CONTRAST = "CTRA";

    // Keypad settings
    public static final String KEY_REPEAT_DELAY = "KDLY";
    public static final String KEY_REPEAT_RATE = "KRAT";

    // Hot key settings
    public static final String HOT_KEYS = "HKEYS";

    // AutoText settings
    public static final String AUTO_TEXT_FLAGS = "AUTOTEXTFLAGS";
    public static final String AUTO_TEXT_RULES = "AUTOTEXTRULES";
    public static final String AUTO_TEXT_USER_RULES = "AUTOTEXTUSERRULES";

    // Speed Dial list
    public static final String SPEED_DIAL = "SPEEDDIAL";

    // Pending ring settings
    public static final String PENDING_RING_TONE = "PENDINGRING";
    public static final String PENDING_RING_SECONDS = "PENDINGRINGSECONDS";

    // Scheduled profile switching settings
    public static final String SWITCH_TO_ENABLED = "SWITCHTOENABLED";
    public static final String SWITCH_TO_PROFILE = "SWITCHTOPROFILE";
    public static final String SWITCH_TO_TIME = "SWITCHTOTIME";
    public static final String SWITCH_BACK_ENABLED = "SWITCHBACKENABLED";
    public static final String SWITCH_BACK_PROFILE = "SWITCHBACKPROFILE";
    public static final String SWITCH_BACK_TIME = "SWITCHBACKTIME";
    public static final String WEEK_SCHEDULE_ENABLED = "WEEKSCHEDENABLED";
    public static final String WEEK_SCHEDULE_VALUE = "WEEKSCHEDVALUE";
    public static final String WEEK_SCHEDULE_PROFILE = "WEEKSCHEDPROFILE";

    /**
     * Every accessor dereferences this field, so calling an accessor before init throws
     * NullPointerException.
     */
    static PreferencesStorage sStorage;

    /**
        Apply stored preferences to the hardware.
     */
    static void restorePreferences() {
        try {
            // Set first and wrapped separately, so a light meter failure cannot stop the key
            // repeat settings from being applied.
            Hardware.useLightMeter(getBooleanValue(USE_LIGHT_METER,
                                       DEFAULT_USE_LIGHT_METER));
        } catch (Throwable e) {
            // Failures setting the light meter are ignored.
        }

        Hardware.setKeyRepeatDelay(getIntValue (KEY_REPEAT_DELAY,
                                       DEFAULT_KEY_REPEAT_DELAY));
        Hardware.setKeyRepeatRate(getIntValue (KEY_REPEAT_RATE,
                                       DEFAULT_KEY_REPEAT_RATE));
    }

    /**
        Set up the preferences storage, converting old settings if needed.
     */
    public static void init() {

        // PRFV is -1 when absent; init writes it after conversion so that conversion runs at most
        // once.
        int version = Settings.getIntValue("PRFV", -1);
        boolean virgin_hiptop = Settings.getBooleanValue("VIRGINHIPTOP", false);
        // Storage must exist before convertFrom10, because the conversion writes through
        // Preferences into sStorage.
        sStorage = new PreferencesStorage();

        // If there is no preferences version yet, and this is not a "virgin hiptop",
        // convert the old settings to the preferences store.
        //
        if (virgin_hiptop == false && version == -1) {
            convertFrom10();
            Settings.setIntValue("PRFV", CURRENT_VERSION);
        }

        sNotificationFilter = new NotificationFilter();
    }

    // Converts the data in the old Settings entries into entries in the
    // preferences store, removing the old entries.
    //
    static void convertFrom10()
    {
        boolean val;
        int ival;
        String str;
        byte[] bytes;

        // KGRD is "Key Guard Enabled", is now "disable key guard"
        val = Settings.getBooleanValue(KEY_GUARD_ENABLED, DEFAULT_KEY_GUARD_ENABLED);
        Settings.remove(KEY_GUARD_ENABLED);
        Preferences.setBooleanValue(KEY_GUARD_ENABLED, ! val);

        ival = Settings.getIntValue(KEY_GUARD_DELAY, DEFAULT_KEY_GUARD_DELAY);
        Settings.remove(KEY_GUARD_DELAY);
        Preferences.setIntValue(KEY_GUARD_DELAY, ival);

        val = Settings.getBooleanValue(DEEP_SLEEP_ENABLED, DEFAULT_DEEP_SLEEP_ENABLED);
        Settings.remove(DEEP_SLEEP_ENABLED);
        Preferences.setBooleanValue(DEEP_SLEEP_ENABLED, val);

        ival = Settings.getIntValue(DEEP_SLEEP_DELAY, DEFAULT_DEEP_SLEEP_DELAY);
        Settings.remove(DEEP_SLEEP_DELAY);
        Preferences.setIntValue(DEEP_SLEEP_DELAY, ival);

        // Strings and bytes are migrated only when present, while int and boolean keys are always
        // written, using the default when absent.
        str = Settings.getStringValue(LUGGAGE_TAG);
        if (str != null) {
            Settings.remove (LUGGAGE_TAG);
            Preferences.setStringValue(LUGGAGE_TAG, str);
        }

        str = Settings.getStringValue(SLEEP_MESSAGE);
        if (str != null) {
            Settings.remove (SLEEP_MESSAGE);
            Preferences.setStringValue(SLEEP_MESSAGE, str);
        }

        val = Settings.getBooleanValue(AUTO_BACKLIGHT_ENABLED, DEFAULT_AUTO_BACKLIGHT_ENABLED);
        Settings.remove(AUTO_BACKLIGHT_ENABLED);
        Preferences.setBooleanValue(AUTO_BACKLIGHT_ENABLED, val);

        ival = Settings.getIntValue(BACKLIGHT_DELAY, DEFAULT_BACKLIGHT_DELAY);
        Settings.remove(BACKLIGHT_DELAY);
        Preferences.setIntValue(BACKLIGHT_DELAY, ival);

        ival = Settings.getIntValue(KEY_REPEAT_DELAY, DEFAULT_KEY_REPEAT_DELAY);
        Settings.remove(KEY_REPEAT_DELAY);
        Preferences.setIntValue(KEY_REPEAT_DELAY, ival);

        ival = Settings.getIntValue(KEY_REPEAT_RATE, DEFAULT_KEY_REPEAT_RATE);
        Settings.remove(KEY_REPEAT_RATE);
        Preferences.setIntValue(KEY_REPEAT_RATE, ival);

        str = Settings.getStringValue(HOT_KEYS);
        if (str != null) {
            Settings.remove(HOT_KEYS);
            Preferences.setStringValue(HOT_KEYS, str);
        }

        // The old keys AUTOTEXTRULE and AUTOTEXTDICT are renamed to AUTO_TEXT_FLAGS and
        // AUTO_TEXT_RULES.
        ival = Settings.getIntValue("AUTOTEXTRULE", DEFAULT_AUTO_TEXT_FLAGS);
        Settings.remove("AUTOTEXTRULE");
        Preferences.setIntValue(AUTO_TEXT_FLAGS, ival);

        str = Settings.getStringValue("AUTOTEXTDICT");
        if (str != null) {
            Settings.remove("AUTOTEXTDICT");
            setStringValue(AUTO_TEXT_RULES, str);
        }

        bytes = Settings.getByteValue(SPEED_DIAL);
        if (bytes != null) {
            Settings.remove(SPEED_DIAL);
            setByteValue(SPEED_DIAL, bytes);
        }
    }

    /**
        Get a preference as a boolean value
     */
    public static boolean getBooleanValue(String key, boolean def) {
        // Any stored value other than 1 reads as false.
        return (getIntValue(key, (def ? 1 : 0)) == 1 ? true : false);
    }

    /**
        Set a preference as a boolean value
     */
    public static void setBooleanValue(String key, boolean value) {
        Preferences.setIntValue(key, (value ? 1 : 0));
    }

    /**
        Get a preference as a int value
     */
    public static int getIntValue(String key, int def) {
        return sStorage.getIntValue(key, def);
    }

    /**
        Set a preference as a int value
     */
    public static void setIntValue(String key, int value) {
        sStorage.setIntValue(key, value);
    }

    /**
        Get a preference as a String value
     */
    public static String getStringValue(String key) {
        return sStorage.getStringValue(key);
    }

    /**
        Set a preference as a String value
     */
    public static void setStringValue (String key, String value) {
        sStorage.setStringValue(key, value);
    }

    /**
        Get a preference as a byte array
     */
    public static byte[] getByteValue(String key) {
        return sStorage.getByteValue(key);
    }

    /**
        Set a preference as a byte array.
     */
    public static void setByteValue(String key, byte[] value) {
        sStorage.setByteValue(key, value);
    }

    /**
        Remove a preference from the shared database.
     */
    public static void remove (String key) {
        sStorage.remove (key);
    }
}
