/*
 * Integer reason codes shared by the no-service error handlers, with a table of short display
 * names that getErrorString reads.
 */
package danger.system;

public interface NoServiceErrorTypes
{
    /**
     * Codes 0 to 19 are contiguous because each one is also the index of its name in ERROR_NAMES;
     * a new code needs its name added at the matching position.
     */
    static final int NO_ERROR = 0;
    static final int BROKEN_RADIO = 1;
    static final int RADIO_OFF = 2;
    static final int NOT_READY_SIMCARD = 3;
    static final int MISSING_SIMCARD = 4;
    static final int INVALID_SIMCARD = 5;
    static final int NOT_DATA_ENABLED_SIMCARD = 6;
    static final int LOCKED_OUT_SIMCARD = 7;
    static final int LOCKED_SIMCARD = 8;
    static final int RADIO_UNREGISTERED = 9;
    static final int RADIO_DATA_UNAVAILABLE = 10;
    static final int NETWORK_ERROR = 11;
    static final int SERVICE_NOT_AVAILABLE = 12;
    static final int SERVER_ERROR = 13;
    static final int NOT_LOGGED_IN = 14;
    static final int ACCOUNT_DISABLED = 15;
    static final int ROAMING_RADIO_OFF = 16;
    static final int ROAMING_DATA_OFF = 17;
    static final int VOICE_CALL_ACTIVE_NO_DATA_ALLOWED = 18;
    static final int INVALID_APN = 19;

    /**
     * Lies outside the name table's index range, so getErrorString returns an empty name for it.
     */
    static final int UNKNOWN_ERROR = -999;

    /* Display names, indexed by error code */
    static final String ERROR_NAMES[] = {
        "no error",
        "broken radio",
        "radio off",
        "SIM not ready",
        "missing SIM",
        "invalid SIM",
        "not data enabled SIM",
        "locked out SIM",
        "locked SIM",
        "radio unregistered",
        "no gprs",
        "generic network error",
        "service unavail",
        "server error",
        "login deferred",
        "account disabled",
        "roaming radio off",
        "roaming data off",
        "in voicecall",
        "Invalid APN",
    };
}
