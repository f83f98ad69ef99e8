/*
 * Declares int constants that serve as string resource IDs, shared by any class that implements or
 * references the interface. Values are all negative and run downward from -9800 one step at a
 * time.
 */
package danger.internal;

/**
 * Shared list of string resource IDs.
 */
public interface StringResources {

    /**
     * Each ID must be unique. The first is -9800 and each later one is one lower, except where
     * noted, so a new entry's value can be read off its neighbours.
     */
    public static final int ID_PDP_ACTIVATE_TIMEOUT = -9800;
    public static final int ID_AT_CHANNEL_TIMEOUT = -9801;
    public static final int ID_REPORT = -9802;
    public static final int ID_INACTIVE = -9803;
    public static final int ID_TIMESTAMP = -9804;
    public static final int ID_PHONE_STATUS = -9805;
    public static final int ID_OS_VERSION = -9806;
    public static final int ID_RADIO_VERSION = -9807;
    public static final int ID_NETWORK = -9808;
    public static final int ID_SIGNAL_STRENGTH = -9809;
    public static final int ID_AT_CHANNEL_STATUS = -9810;
    public static final int ID_SYSLOG = -9811;
    public static final int ID_NETLOG = -9812;
    public static final int ID_ERROR = -9813;
    public static final int ID_RADIO_HAS_BEEN_RESET = -9814;
    public static final int ID_RADIO_ERROR = -9815;
    public static final int ID_FATAL_NETWORK_ERROR = -9816;
    public static final int ID_RECOVERABLE_NETWORK_ERROR = -9817;
    public static final int ID_BAD_CMUX_CHECKSUM = -9818;
    public static final int ID_RADIO_WONT_WAKE = -9819;
    public static final int ID_RADIO_IGNORED_LOW_POWER_REQUEST = -9820;
    public static final int ID_UART_OVERRUN = -9821;
    public static final int ID_UART_FRAMING_ERROR = -9822;
    public static final int ID_UART_BREAK = -9823;
    /**
     * This is not the same ID as ID_RADIO_HAS_BEEN_RESET, which is -9814; the two are kept
     * separate.
     */
    public static final int ID_RADIO_RESET= -9824;
    public static final int ID_CHANNEL_WRITE_TIMEOUT = -9825;
    public static final int ID_STAR99_POUND_ERROR = -9826;
    public static final int ID_AT_COMMAND_TIMEOUT = -9827;
    public static final int ID_RADIO_FIRMWARE_FIXED = -9828;
    public static final int ID_UNKNOWN_RADIO_ERROR_CODE = -9829;
    public static final int ID_SIM_HARDWARE_ERROR = -9830;
    public static final int ID_SIM_INIT_TIMEOUT = -9831;
    public static final int ID_GSM_OPERATOR_NAMES = -9832;
    /**
     * The value -9833 is skipped, so this entry is two below ID_GSM_OPERATOR_NAMES; the lowest
     * value in use is -9836.
     */
    public static final int ID_NETWORK_PERSONALIZATION_RESTORED = -9834;
    public static final int ID_NVMEM_ERASED = -9835;
    public static final int ID_NETWORK_PERSONALIZATION_SAVED = -9836;


}
