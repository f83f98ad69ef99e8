/*
 * An exception that carries a numeric reason code, such as one of the ERROR_ constants, telling
 * the caller why a driver operation failed.
 */
package danger.system;

public class ATDriverError extends Exception {
    public static final int ERROR_CHANNEL_CLOSED           = 0,
                            ERROR_RADIO_NOT_PRESENT        = 1,
                            ERROR_INVALID_RESPONSE         = 2,
                            ERROR_OTHER                    = 3,
                            ERROR_INVALID_MODEM_STATE      = 4,
                            ERROR_INVALID_THREAD           = 5;

    /**
     * Copied from the constructor argument as given; no check ties it to the listed constants.
     */
    public     int  mCode;

    public ATDriverError( int code ) {
        mCode = code;
    }
}
