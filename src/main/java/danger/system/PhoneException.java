package danger.system;

/**
    PhoneException is a class specific to the danger.system.Phone
    object.
    <p>
    The field indicate the cause of this exception.

@constant  SIM_PIN_REQUIRED the user will need to enter a PIN before makeing a phone call
@constant  SIM_PUK_REQUIRED the user will need to enter a PUK before making a phone call
@constant  SIM_LOCKED_OUT the user is completely locked out
@constant  SIM_ERROR a generic SIM error
@constant  SIM_ABSENT the SIM is not present in the phone
@constant  DIAL_STRING_INVALID the DIAL string was incorrect
@constant  NO_NETWORK cannot dial because there is no network
@constant  NO_RADIO cannot dial because there is no radio
@constant  CHANNEL_CLOSED cannot dial because the channel is closed
*/
public class PhoneException extends Exception
{
    public static final int SIM_PIN_REQUIRED = 0;
    public static final int SIM_PUK_REQUIRED = 1;
    public static final int SIM_LOCKED_OUT = 2;
    public static final int SIM_ERROR = 3;
    public static final int SIM_ABSENT = 4;
    public static final int DIAL_STRING_INVALID = 5;
    public static final int NO_NETWORK = 6;
    public static final int NO_RADIO = 7;
    public static final int CHANNEL_CLOSED = 8;
    public static final int ERROR_GENERIC = 9;
    public static final int INCORRECT_PASSWORD = 10;

    /**
     * Holds one of the constants above; it is public and mutable, so handlers may read it
     * directly.
     */
    public int mCode;

    public PhoneException(int code) {
        mCode = code;
    }

    /**
     * Maps a driver error onto this class's codes. A modem error result is classified by its exact
     * response text, while other driver errors are classified by their numeric code.
     */
    public PhoneException(ATDriverError inError) {
        if (inError instanceof ModemErrorResult) {
            String errorStr = ((ModemErrorResult)inError).response;

            // Exact, case-sensitive match; any other CME text, including a different wording of
            // the same error, becomes ERROR_GENERIC.
            if (errorStr.equals("+CME ERROR: incorrect password"))
                mCode = INCORRECT_PASSWORD;
            else
                mCode = ERROR_GENERIC;
        }
        else{
            // driver error codes: 0 = channel closed, 1 = radio unavailable
            if (inError.mCode == 0)
                mCode = CHANNEL_CLOSED;
            else if (inError.mCode == 1)
                mCode = NO_RADIO;
            else
                mCode = ERROR_GENERIC;
        }
    }
}
