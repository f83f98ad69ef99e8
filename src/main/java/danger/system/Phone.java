/*
 * Declares the abstract interface to the radio and SIM layer. It holds int constant sets for
 * speakers, registration, radio status, data status, radio features and SIM service numbers, plus
 * abstract methods that a concrete subclass supplies. Callers hear about changes by registering a
 * Listener with an int argument, then unregister by the Listener alone. Several operations either
 * take an Event passthru or declare PhoneException, and some exist in both forms. Lock and PIN
 * handling is package-private, so only code in danger.system can call or implement it.
 */
package danger.system;

import danger.app.ComponentVersion;
import danger.app.Event;
import danger.app.Listener;

/**
 * Declares no fields or constructors, so every behaviour, including any state behind the getters,
 * comes from the subclass.
 */
abstract public class Phone
{
    /**
     * The speaker-volume methods pick a speaker with an int device argument, and these are the two
     * speaker values defined here.
     */
    public static final int SPEAKER_INTERNAL = 0;
    public static final int SPEAKER_HEADSET = 1;

    /**
     * Registration states run from -1 to 8 with no gaps, and the radio-off state is the only
     * negative one. Code that indexes a table by these values must offset or special-case it: with
     * an offset of 1, for example, radio-off maps to 0 and no-cell-available maps to 9.
     */
    public static final int REG_STATUS_RADIO_OFF = -1;
    public static final int REG_STATUS_UNREGISTERED = 0;
    public static final int REG_STATUS_REGISTERED_HOME = 1;
    public static final int REG_STATUS_SEARCHING = 2;
    public static final int REG_STATUS_DENIED = 3;
    public static final int REG_STATUS_UNKNOWN = 4;
    public static final int REG_STATUS_REGISTERED_ROAM = 5;
    public static final int REG_STATUS_LIMITED_SERVICE = 6;
    public static final int REG_STATUS_GSMCALL_ACTIVE = 7;
    public static final int REG_STATUS_NO_CELL_AVAILABLE = 8;

    /**
     * Radio status values are 0 to 2; a missing radio has its own value, separate from a radio
     * that is off.
     */
    public static final int RADIO_STATUS_OFF = 0;
    public static final int RADIO_STATUS_ON = 1;
    public static final int RADIO_STATUS_NOT_PRESENT = 2;

    /**
     * Data status values are 0 to 3, and only 0 means enabled.
     */
    public static final int DATA_STATUS_ENABLED = 0;
    public static final int DATA_STATUS_OFF_FOR_ROAM = 1;
    public static final int DATA_STATUS_INVALID_APN = 2;
    public static final int DATA_STATUS_DISABLED = 3;

    /**
     * Feature identifiers for doesRadioSupportFeature; the sequence skips 3, so they are not a
     * dense range and must not be looped over as one.
     */
    public static final int RADIO_FEATURE_DIAL0_BROKEN = 0;
    public static final int RADIO_FEATURE_SINGLE_CHANNEL = 1;
    public static final int RADIO_FEATURE_ALPHANUMERIC_SUPPORT_FIXED = 2;
    public static final int RADIO_FEATURE_NO_QUOTES_IN_VTSCOMMAND = 4;
    public static final int RADIO_FEATURE_EXTENDED_CGREGCOMMAND = 5;
    public static final int RADIO_FEATURE_ENFORA_STYLE_SPEAKER_SELECTOR = 6;
    public static final int RADIO_FEATURE_MULTIBAND = 7;
    public static final int RADIO_FEATURE_STTONE_COMMAND = 8;
    public static final int RADIO_FEATURE_BG7437_WORKAROUND = 9;
    public static final int RADIO_FEATURE_TINA_AUDIO = 10;

    // These should be consistent with the sim service identifiers
    public static final int SST_CHV1_DISABLE = 0;
    /**
     * No constant exists for 7, 19 or 29 through 36, so the numbers must not be compacted. Each
     * value has to stay equal to the identifier the comment above refers to.
     */
    public static final int SST_ADN = 1;
    public static final int SST_FDN = 2;
    public static final int SST_SMS = 3;
    public static final int SST_AoC = 4;
    public static final int SST_CCP = 5;
    public static final int SST_PLMNSelector = 6;

    public static final int SST_MSISDN = 8;
    public static final int SST_Ext1 = 9;
    public static final int SST_Ext2 = 10;
    public static final int SST_SMSParam = 11;
    public static final int SST_LND = 12;
    public static final int SST_CellBroadcast_MI = 13;
    public static final int SST_GID_1 = 14;
    public static final int SST_GID_2 = 15;
    public static final int SST_SPN = 16;
    public static final int SST_SDN = 17;
    public static final int SST_Ext3 = 18;

    public static final int SST_VGCS = 20;
    public static final int SST_VBS = 21;
    public static final int SST_eMLPP = 22;
    public static final int SST_AA_For_eMLPP = 23;
    public static final int SST_Download_SMS_CB = 24;
    public static final int SST_Download_SMS_PP = 25;
    public static final int SST_MenuSelection = 26;
    public static final int SST_CallControl = 27;
    public static final int SST_ProactiveSIM = 28;

    /**
     * Stands alone at 37, well past the contiguous block that ends at 28.
     */
    public static final int SST_GPRS = 37;

    /**
     * Registration takes a pattern, a target and an item number, but unregistration takes only the
     * Listener. Removal is therefore keyed by listener, not by pattern.
     */
    abstract public void registerForUnsolicited(String regex, Listener forwardTarget, int itemNumber);
    abstract public void unregisterForUnsolicited(Listener toUnregister);

    abstract public void registerForSIMReady(Listener forwardTarget, int itemNumber);
    abstract public void unregisterForSIMReady(Listener toUnregister);
    abstract public boolean isSIMReady();

    abstract public boolean isOffHookOrRinging();
    abstract public boolean isOffHook();

    abstract public String[] getPhoneBookData();

    abstract public String getRadioVersion();

    abstract public boolean doesRadioSupportFeature(int featureID);

    /**
     * Volume is stored and read per device, so a value set for one speaker says nothing about the
     * other.
     */
    abstract public void setSpeakerVolume(int vol, int device);
    abstract public int getSpeakerVolume(int device);
    abstract public int getActiveSpeaker();

    abstract public void muteMicrophone();
    abstract public void unmuteMicrophone();
    abstract public boolean isMicrophoneMuted();

    abstract public String getOperatorAlpha();
    abstract public String getOperatorAlphaShort();
    abstract public String getOperatorNumeric();
    abstract public boolean isOperatorSelectAutomatic();
    /**
     * The two select methods report failure by throwing PhoneException. selectForbiddenOperator
     * instead takes an Event passthru and declares no exception, so its failure cannot reach the
     * caller as a checked exception.
     */
    abstract public void selectOperatorAutomatic() throws PhoneException;
    abstract public void selectOperatorManual(String numeric) throws PhoneException;
    abstract public void selectForbiddenOperator(String mnc, Event passthru);
    abstract public GSMOperatorRecord[] scanForOperators() throws PhoneException;

    /**
     * getIMEI and getSIMID can throw PhoneException, but getIMEISV cannot, so callers need try
     * blocks only for the first two.
     */
    abstract public String getIMEI() throws PhoneException;
    abstract public String getIMEISV();
    abstract public String getSIMID() throws PhoneException;

    abstract public String getPrimaryPhoneNumber();
    /**
     * Each setter here takes an Event passthru, while the getters return at once with no exception
     * declared.
     */
    abstract public void setPrimaryPhoneNumber(String newNumber, Event passthru);
    abstract public String getPrimaryPhoneNumberAlphaTag();
    abstract public String getVoiceMailboxNumber();
    abstract public void setVoiceMailNumber(String newNumber, Event passthru);
    abstract public String getVoiceMailNumberAlphaTag();

    abstract public String getSPN();
    abstract public String getSPNShort();

    abstract public boolean getForwardUnconditionalFlag();
    abstract public void setForwardUnconditionalFlag(boolean value);
    abstract public boolean getMessageWaitingFlag();
    abstract public void setMessageWaitingFlag(boolean value);

    /**
     * This overload takes an Event and returns nothing. It is separate from the package-private
     * getSIMStatus() below, which returns an int directly.
     */
    abstract public void getSIMStatus(Event passthru);
    abstract public boolean isSIMServiceAllocated(int service);
    abstract public boolean isSIMServiceActivated(int service);

    abstract public void setPollFast(boolean frequently);
    abstract public int getSignalStrength();
    abstract public int getSignalStrength_ASU();
    abstract public int getRegistrationStatus();
    abstract public boolean isGPRSAttached();
    abstract public boolean isRegisteredToNetwork();
    abstract public boolean isRoaming();

    abstract public int getRadioStatus();
    abstract public int getDataStatus();
    abstract public void dataRoamingChanged();
    abstract public void apnChanged();

    abstract public ComponentVersion getRadioComponentVersion();

    abstract public Listener getPhoneListener();

    abstract public void onSIMRemoved();

    abstract public void voiceStatusChanged(boolean offHook, boolean inCall);

    /**
     * These are package-private abstract methods, so a concrete subclass must live in
     * danger.system; a subclass in another package could not override them and would stay
     * abstract.
     */
    abstract int getSIMStatus();
    abstract boolean isPINEnabled();
    abstract void unlock(String pin, Event passthru);
    /**
     * unlockPUK comes in two overloads, one that takes an Event passthru and one that throws
     * PhoneException, mirroring the two styles used elsewhere in the class.
     */
    abstract void unlockPUK(String puk, String newPin, Event passthru);
    abstract void unlockPUK(String puk, String newPin) throws PhoneException;
    abstract void changePIN(String oldPin, String newPin) throws PhoneException;
    abstract void changePIN2(String oldPin, String newPin) throws PhoneException;
    abstract void enableLock(boolean enable, String pin) throws PhoneException;

    // SIM personalization
    abstract void disableNetPersonalization(String pin, Event passthru);

    /**
     * The open and close notifications for the system AT channel each have their own
     * register/unregister pair, keyed by Listener on removal.
     */
    abstract public void registerForSysAT_OnChannelAvailable(Listener toForwardTo, int argument);
    abstract public void unregisterForSysAT_OnChannelAvailable(Listener toUnregister);
    abstract public void registerForSysAT_OnChannelClose(Listener toForwardTo, int argument);
    abstract public void unregisterForSysAT_OnChannelClose(Listener toUnregister);
    abstract public ATDriver getSysATDriver();

    /**
     * Each of these returns a String for display rather than a number; the other debug methods
     * return nothing.
     */
    abstract public String debugGetSignalStrength();
    abstract public String debugGetBitErrorRate();
    abstract public String debugGetRegStatus();
    abstract public String debugGetGprsStatus();
    abstract public void debugToggleOutOfRange();

    abstract public void debugWipeLastFPLMNPromptTime();
    abstract public void debugShowLastFPLMNPromptTime();
    abstract public void dumpStates();
    abstract public void debugPostUnsolicitedResponse(String firstLine);
}
