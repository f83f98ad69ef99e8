/*
 * Defines the integer codes shared by events: negative event type codes, per-type sub-codes for
 * what, device and meta-key codes, modifier bit flags, battery values and record change codes.
 * Event implements this interface, so its switches use these names unqualified, and other code
 * reaches them through Event, as HotKeyManager does with
 * Event.EVENT_CHECK_PENDING_SYSTEM_UPGRADE_OFFER. Sub-code groups reuse the same small negative
 * numbers, so a what value has meaning only together with the event type that carries it. Modifier
 * and battery flags are distinct single bits that can be ORed together and tested with &.
 */
package danger.app;

public interface EventType 
{
    /**
     * Event type codes are negative numbers from -1 to -67. Event.debugPrint has names for some of
     * them and prints the others as numbers.
     */
    public static final int EVENT_APP_NETWORK = -1;
    public static final int EVENT_LOADER = -2;
    public static final int EVENT_IN_PHONE_STATUS = -3;
    public static final int EVENT_ROAM_STATUS = -4;
    public static final int EVENT_KEY_UP = -5;
    public static final int EVENT_KEY_DOWN = -6;
    public static final int EVENT_WIDGET_UP = -7;
    public static final int EVENT_WIDGET_DOWN = -8;
    public static final int EVENT_WIDGET_HELD = -9;
    public static final int EVENT_KEY_META = -10;
    public static final int EVENT_POWER_SWITCH_DOWN = -11;
    public static final int EVENT_POWER_SWITCH_UP = -12;
    public static final int EVENT_SHORTCUT = -13;
    public static final int EVENT_MINUTE_TICK = -14;
    public static final int EVENT_POWER = -15;
    public static final int EVENT_MENU_SHOWN = -16;
    public static final int EVENT_MENU_HIDDEN = -17;
    public static final int EVENT_AUDIO = -18;
    public static final int EVENT_INPUT_METHOD = -19;
    public static final int EVENT_KEY_HELD = -20;
    public static final int EVENT_USB_DATA = -21;
    public static final int EVENT_SETTINGSDB_FLUSHED = -22;
    public static final int EVENT_DATASTORE_RESTORED = -23;
    public static final int EVENT_AUTOSYNC_CATEGORYID_CHANGED = -24;
    public static final int EVENT_SIGNAL_STRENGTH = -25;
    public static final int EVENT_TIMER = -26;
    public static final int EVENT_ALARM = -27;
    public static final int EVENT_SHOW_EMERGENCY_SCREEN = -28;
    public static final int EVENT_PERIODIC_PULSE = -29;
    public static final int EVENT_TIME_CHANGED = -30;
    public static final int EVENT_NETWORK_STATUS = -31;
    public static final int EVENT_WINDOW_PAINT = -32;
    public static final int EVENT_HINGE_CHANGED = -33;
    public static final int EVENT_MESSAGE = -34;
    public static final int EVENT_PHOTO_GALLERY_UPDATED = -36;
    public static final int EVENT_USB_STATUS = -37;
    public static final int EVENT_KEY_REPEAT = -38;
    public static final int EVENT_HEADSET_STATUS = -39;
    public static final int EVENT_CAMERA_STATUS = -40;
    public static final int EVENT_NUM_ACTIVE_VOICE_CALLS_CHANGED = -41;
    public static final int EVENT_CALL_CUSTOMER_CARE = -42;
    public static final int EVENT_NETWORK_ACTIVITY = -43;
    public static final int EVENT_OFFER_SYSTEM_UPGRADE = -44;
    public static final int EVENT_CHECK_PENDING_SYSTEM_UPGRADE_OFFER = -45;
    public static final int EVENT_PROFILE_CHANGED = -46;
    public static final int EVENT_SIM_UNLOCKED = -47;
    public static final int EVENT_SIM_PRESENCE = -48;
    public static final int EVENT_NETWORK_ERROR = -49;
    public static final int EVENT_POWER_ON = -50;
    public static final int EVENT_IP_ADDRESS = -51;
    public static final int EVENT_RADIO_RESET = -52;
    public static final int EVENT_SYSTEM_STYLE_CHANGED = -53;
    public static final int EVENT_PREFERENCES_CHANGED = -54;
    public static final int EVENT_CUT = -55;
    public static final int EVENT_COPY = -56;
    public static final int EVENT_PASTE = -57;
    public static final int EVENT_SELECT_ALL = -58;
    public static final int EVENT_DELETE_SELECTION = -59;
    public static final int EVENT_ICON_GALLERY_UPDATED = -60;
    public static final int EVENT_PHOTO_RECORD_UPDATED = -61;
    public static final int EVENT_ICON_RECORD_UPDATED = -62;
    public static final int EVENT_IMAGE_GALLERY_CONTROLLER_UPDATED = -63;
    public static final int EVENT_ENTERING_KEY_GUARD = -64;
    public static final int EVENT_CONNECTION_DOWN = -65;
    public static final int EVENT_CONNECTION_UP = -66;
    public static final int EVENT_AUTO_SYNC_DONE = -67;
    /**
     * As an int, 0x80000000 is Integer.MIN_VALUE, which lies below every other type code here and
     * so cannot match a real type.
     */
    public static final int EVENT_INVALID = 0x80000000;
    /**
     * Every type code listed above lies between -1 and this value.
     */
    public static final int EVENT_SYSTEM_LAST = -32767;


    /**
     * This group and the next both start at -1, so WHAT_SEQUENCE_STOPPED and
     * WHAT_CMUX_BAD_CHECKSUM are equal and must be told apart by the event type.
     */
    public static final int WHAT_SEQUENCE_STOPPED = -1;
    public static final int WHAT_SOUND_STOPPED = -2;
    public static final int WHAT_SEQUENCE_PURGED = -3;
    public static final int WHAT_SOUND_PURGED = -4;
    public static final int WHAT_TONE_INSTALLED = -5;
    public static final int WHAT_TONE_REMOVED = -6;


    public static final int WHAT_CMUX_BAD_CHECKSUM = -1;
    public static final int WHAT_RADIO_WONT_WAKE = -2;
    public static final int WHAT_RADIO_IGNORED_LOW_POWER_REQUEST = -3;
    public static final int WHAT_UART_OVERRUN = -4;
    public static final int WHAT_UART_FRAMING_ERROR = -5;
    public static final int WHAT_UART_BREAK = -6;
    public static final int WHAT_RADIO_RESET = -7;
    public static final int WHAT_CHANNEL_WRITE_TIMEOUT = -8;
    public static final int WHAT_NETWORK_IP_DEAD = -9;
    public static final int WHAT_STAR_99_POUND_ERROR = -10;
    public static final int WHAT_AT_COMMAND_TIMEOUT = -11;
    public static final int WHAT_PDP_ACTIVATE_TIMEOUT = -12;
    public static final int WHAT_RADIO_FIRMWARE_FIXED = -13;
    public static final int WHAT_SIM_HARDWARE_ERROR = -14;
    public static final int WHAT_SIM_INIT_TIMEOUT = -15;
    public static final int WHAT_NVMEM_ERASED = -16;
    public static final int WHAT_NETWORK_PERSONALIZATION_RESTORED = -17;
    public static final int WHAT_NETWORK_PERSONALIZATION_SAVED = -18;


    /**
     * Values for what in EVENT_KEY_META events, which Event.debugPrint labels; "none" is -1 rather
     * than 0.
     */
    public static final int DEVICE_META_NONE = -1;
    public static final int DEVICE_META_CAPS = -2;
    public static final int DEVICE_META_ALT = -3;
    public static final int DEVICE_META_CAPS_LOCKED = -4;
    public static final int DEVICE_META_ALT_LOCKED = -5;


    /**
     * Single-bit flags from 1 to 64, so several can be combined in one value without clashing.
     */
    public static final int BATTERY_FLAG_DC_PLUG = 1;
    public static final int BATTERY_FLAG_POWER = 2;
    public static final int BATTERY_FLAG_CHARGE = 4;
    public static final int BATTERY_FLAG_FULL = 8;
    public static final int BATTERY_FLAG_TEMP = 16;
    public static final int BATTERY_FLAG_SHUTDOWN = 32;
    public static final int BATTERY_FLAG_FAULT = 64;
    


    public static final int BATTERY_DISCHARGE = 0;
    public static final int BATTERY_NOPOWER   = 1;
    public static final int BATTERY_CHARGE    = 7;
    public static final int BATTERY_FULL      = 15;
    public static final int BATTERY_HOT       = 275;
    public static final int BATTERY_COLD      = 531;


    /**
     * Values for what in widget events. Event.getWheelCount returns data only for
     * DEVICE_MULTIPLE_WHEEL and 1 for every other code, DEVICE_WHEEL included.
     */
    public static final int DEVICE_WHEEL = -1;
    public static final int DEVICE_WHEEL_BUTTON = -2;
    public static final int DEVICE_BUTTON_BACK = -3;
    public static final int DEVICE_BUTTON_MENU = -4;
    public static final int DEVICE_ARROW_LEFT = -5;
    public static final int DEVICE_ARROW_UP = -6;
    public static final int DEVICE_ARROW_RIGHT = -7;
    public static final int DEVICE_ARROW_DOWN = -8;
    public static final int DEVICE_BUTTON_JUMP = -9;
    public static final int DEVICE_MULTIPLE_WHEEL = -10;
    public static final int DEVICE_WHEEL_PAGE_UP = -11;
    public static final int DEVICE_WHEEL_PAGE_DOWN = -12;



    /**
     * The headset, camera and hinge pairs all use -1 and -2; Event.debugPrint labels only the
     * hinge pair, and only under EVENT_HINGE_CHANGED.
     */
    public static final int WHAT_HEADSET_JACKED_IN = -1;
    public static final int WHAT_HEADSET_JACKED_OUT = -2;

    public static final int WHAT_CAMERA_JACKED_IN = -1;
    public static final int WHAT_CAMERA_JACKED_OUT = -2;

    public static final int WHAT_HINGE_OPENED = -1;
    public static final int WHAT_HINGE_CLOSED = -2;

    public static final int WHAT_SYSTEM_LOADED = -2;


    public static final int MESSAGE_GOTO_URL = -1;
    

    /**
     * Bit flags for Event.modifiers, so CAPS|SYM is 5. NONE is the empty mask, which
     * Event.isMenuEvent compares against the whole mask rather than testing as a bit.
     */
    public static final int EVENT_MODIFIER_NONE = 0;
    public static final int EVENT_MODIFIER_CAPS = 1;
    public static final int EVENT_MODIFIER_ALT = 2;
    public static final int EVENT_MODIFIER_SYM    = 0x00000004;
    public static final int EVENT_MODIFIER_BACK_BUTTON = 0x00000008;
    public static final int EVENT_MODIFIER_MENU_BUTTON = 0x00000010;
    public static final int EVENT_MODIFIER_JUMP_BUTTON = 0x00000020;
    

    /**
     * Change codes are positive, from 1 to 8, unlike the negative event type codes.
     */
    public static final int RECORD_ADDED = 1;
    public static final int RECORD_REMOVED = 2;
    public static final int RECORD_MODIFIED = 3;
    public static final int RECORD_UID_CHANGED = 4;
    public static final int SORT_CHANGED = 5;
    public static final int BITMAP_DECODED = 6;
    
    public static final int RECORD_PENDING = 7;
    public static final int INDEX_CHANGED = 8;


    public static final int WHAT_SIM_DEPARTS = 0;
    public static final int WHAT_SIM_ARRIVES = 1;
}
