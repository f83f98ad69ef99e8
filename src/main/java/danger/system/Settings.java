/*
 * Provides a static key-value facade over device preferences: every accessor forwards to one
 * shared SettingsImpl backend, so installImpl must run before any other call while sImpl is still
 * null. Typed getters add defaults and encodings on top, storing booleans as int 1 or 0, falling
 * back to built-in hosts and ports when values are absent, and turning -1 sentinels into null or
 * "unset". The bulk operations clear, clearToFactoryDefaults, clearAuthenticationInfo and
 * clearBrowserConnectionInfo change keys and then call save, while the single-value setters leave
 * saving to the caller. restoreDeviceSettings migrates a legacy contrast key and pushes the
 * resulting contrast to the hardware.
 */
package danger.system;

import danger.helpers.SpecialCharacterHelper;
import danger.internal.Date;
import danger.util.LocaleUtils;

import java.util.Locale;

public class Settings
{
    /**
     * Backend shared by every static method in this class; it stays null until installImpl runs,
     * and any accessor called before that throws NullPointerException.
     */
    static SettingsImpl sImpl = null;

    public static final String PREFERENCE_VERSION = "PRFV";
    public static final String PREFERENCE_DATA    = "PRFD";

    /**
     * Legacy contrast key that only restoreDeviceSettings reads; that method removes it after
     * converting its value, so the migration happens once.
     */
    public static final String SCREEN_CONTRAST_10   = "CTRA";

    /* PREFERENCES */
    // General
    public static final String SCREEN_CONTRAST          = "contrast"; //readable value

    static final String KEY_GUARD_ENABLED10        = "KGRD";
    static final String KEY_GUARD_DELAY10           = "KGDL";
    static final String DEEP_SLEEP_DELAY10          = "DSDL";
    static final String DEEP_SLEEP_ENABLED10        = "DSEN";
    static final String LUGGAGE_TAG_KEY10           = "LTAG";
    static final String SLEEP_MESSAGE_KEY10         = "UMSG";
    static final String AUTOMATIC_BACKLIGHT10       = "AUBK";
    static final String BACKLIGHT_DELAY10           = "BKLT";
    static final String KEY_DELAY10                 = "KDLY";
    static final String KEY_RATE10                  = "KRAT";
    static final String HOT_KEYS10                  = "HKEYS";
    static final String AUTO_TEXT_RULE10            = "AUTOTEXTRULE";
    static final String kAutoTextDictionary10       = "AUTOTEXTDICT";
    static final String SPEED_DIAL10                = "SPEEDDIAL";

    /**
     * Stored as int 1 or 0; isDataRoamingEnabled treats an absent value as enabled.
     */
    static final String DATA_ROAMING                = "DATAROAMING";
    static final String HOME_PLMN                   = "HOME_PLMN";

    // Proprietary Credentials
    static final String USER_ID                     = "USERID";
    static final String SIMID                       = "SIMID";
	static final String DEVICE_CODE_KEY             = "PASSCODE";
    static final String DEVICE_MASTER_CODE_KEY      = "MSCODE";

	static final String USER_NAME                   = "USERNAME";
	static final String PASSWORD                    = "PASSWORD";
	static final String USERS_FIRST_NAME            = "FIRSTNAME";
	static final String USERS_LAST_NAME             = "LASTNAME";

    //Device
    static final String NEW_DEVICE_SIGNATURE       = "VIRGINHIPTOP";
    /**
     * Read with -1 as the default, so getMailQuota returns -1 when no quota has been stored.
     */
    static final String MAIL_QUOTA_KEY             = "MAILQUOTA";
    /**
     * Holds Date.getTime() as an int, with -1 meaning no shutdown time recorded.
     */
    static final String LAST_SHUTDOWN              = "SHUTDOWN";


    // Service
	static final String SERVICE_HOST               	= "SVCHST";
	static final String SERVICE_PORT               	= "SVCPORT";
	static final String SERVICE_SECURE             	= "SVCSEC";
	static final String SERVICE_RE_DIRECTOR        	= "SVCREDIR";
	static final String WEB_PROXY_HOST           	= "WPRXYHST";
	static final String WEB_PROXY_PORT             	= "WPRXYPORT";
	static final String WEB_PROXY_SECURE           	= "WPRXYSEC";
	static final String REPEATER_HOST           	= "RPTHST";
    static final String ACCOUNT_DEACTIVATED       	= "BAD_ACCT";

    // Time Zone
    public static final String TIME_ZONE_ID     	= "TMZN";

    /* DEVELOPER SETTINGS */
    static final String ENABLE_AUTO_CHAT = "enable_auto_chat";
    static final String SKIP_CURRENT_CHAT_SOUNDS = "skip_chat_sounds";
    static final String USBNETWORKING = "usb_networking";
    static final String kPacketTracing = "packet_tracing";
    static final String DEBUG_AT_FLAGS = "at_driver";
    static final String SEND_RADIO_RESET_LOG = "send_radio_reset_log";
    static final String SEND_EVENT_LOG = "send_event_log";
    static final String SIM_PARTNER_ID = "sim_partner_id";

    public static final String ALLOW_PRIVACY_LOCK_KEY = "allow_privacy_lock";

    /**
     * Holds the Locale.toString() form, which getLocale splits back apart with LocaleUtils.
     */
    private static final String LOCALE ="LOCALE";
    private static final String INPUTMETHOD_FAVORITES = "INPUT-FAVORITES"; //saves favorite special characters (not a numerical value)
    /**
     * Both audio feedback keys are read as int, with any value above zero meaning true and an
     * absent value reading as -1, which means false.
     */
    private static final String SETTINGS_NETWORK_AUDIO_FEEDBACK_ENABLED = "CONNECT_AUDIO_ENABLED";
    private static final String SETTINGS_PLAY_NETWORK_AUDIO_FEEDBACK = "CONNECT_AUDIO";

    /**
     * A later call replaces the backend for every caller at once, because all accessors go through
     * the one static field.
     */
    public static final void installImpl(SettingsImpl intf) {
        sImpl = intf;
    }

    /**
     * The legacy value is treated as an inverted percentage (percent = 100 - old) and scaled
     * linearly into the hardware range, multiplying before dividing so integer division loses
     * less. With min 10 and max 60, an old value of 30 gives percent 70 and contrast 70 * 50 / 100
     * + 10 = 45. Removing the legacy key first means later calls skip the conversion.
     */
    static void restoreDeviceSettings() {
        int oldContrast = getIntValue(SCREEN_CONTRAST_10, -1);
        if (oldContrast != -1) {
            int percent = 100 - oldContrast;
            System.out.println("@@@ Upgrading contrast setting ...");
            remove(SCREEN_CONTRAST_10);
            int max = Hardware.getContrastMax();
            int min = Hardware.getContrastMin();
            int contrast = ((percent * (max - min)) / 100) + min;
            setContrast(contrast);
        }
        // Runs on every call, migration or not; getContrast falls back to the hardware's current
        // contrast when no value is stored, so the hardware is then set to what it already has.
        Hardware.setContrast( getContrast() );
    }

    /**
     * The default goes to the int store as 1 or 0, and only a stored value of exactly 1 reads as
     * true, so a stored 2 or -1 returns false.
     */
    public static final boolean getBooleanValue(String key, boolean defValue) {
        return (sImpl.getIntValue(key, (defValue ? 1 : 0)) == 1);
    }

    public static final void setBooleanValue(String key, boolean value) {
        sImpl.setIntValue(key, value ? 1 : 0);
    }

    public static final int getIntValue(String key, int defValue) {
        return sImpl.getIntValue(key, defValue);
    }

    public static final void setIntValue(String key, int value) {
        sImpl.setIntValue(key, value);
    }

    public static final String getStringValue(String key) {
        return sImpl.getStringValue(key);
    }

    public static final void setStringValue(String key, String value) {
        sImpl.setStringValue(key, value);
    }

    public static final byte[] getByteValue(String key) {
        return sImpl.getByteValue(key);
    }

    public static final void setByteValue(String key, byte[] value) {
        sImpl.setByteValue(key, value);
    }

    public static final void save() {
        sImpl.save();
    }

    public static final void restore() {
        sImpl.restore();
    }

    /**
     * Unlike remove and the single-value setters, this empties the store and saves in one step.
     */
    public static final void clear() {
        sImpl.clear();
        sImpl.save();
    }

    /**
     * After wiping everything it stores the new-device marker, so isNewDevice reports true, and
     * then saves.
     */
    public static final void clearToFactoryDefaults()
    {
        sImpl.clear();
        setIntValue(Settings.NEW_DEVICE_SIGNATURE, 1);
        sImpl.save();
    }

    public static final void remove(String key) {
        sImpl.remove(key);
    }

    /**
     * Removes the identity and credential keys, including the cached SIM ID and the device pass
     * code, and then saves; the device master code key is not removed.
     */
    public static final void clearAuthenticationInfo()
    {
        remove(Settings.USER_ID);
        remove(Settings.USER_NAME);
		remove(Settings.PASSWORD);
		remove(Settings.USERS_FIRST_NAME);
		remove(Settings.USERS_LAST_NAME);
        remove(Settings.SIMID);
        remove(Settings.DEVICE_CODE_KEY);
        sImpl.save();
    }

    /**
     * Drops all three proxy keys and saves, so getWebProxyPort then returns its default 25026 and
     * getWebProxySecure returns false.
     */
    public static final void clearBrowserConnectionInfo()
    {
        remove(Settings.WEB_PROXY_HOST);
		remove(Settings.WEB_PROXY_PORT);
        remove(Settings.WEB_PROXY_SECURE);
        sImpl.save();
    }

    /**
     * When nothing is stored, the hardware's current contrast is the default.
     */
    public static final int getContrast() {
        return getIntValue(SCREEN_CONTRAST, Hardware.getContrast());
    }

    public static final void setContrast(int contrast) {
        sImpl.setIntValue(SCREEN_CONTRAST, contrast);
    }

    public static final boolean isUSBNetworkingEnabled() {
        return getBooleanValue(USBNETWORKING, false);
    }

    public static final void enableUSBNetworking(boolean enable) {
        setBooleanValue(USBNETWORKING, enable);
    }

    public static final boolean isDataRoamingEnabled() {
        return getBooleanValue(DATA_ROAMING, true);
    }

    public static final void enableDataRoaming(boolean enable) {
        sImpl.setIntValue(DATA_ROAMING, enable ? 1 : 0);
    }

    /* DEVELOPER SETTINGS */

    public static final boolean enableAutoChat() {
        return getBooleanValue(ENABLE_AUTO_CHAT, false);
    }

    public static final boolean skipCurrentChatSounds() {
        return getBooleanValue(SKIP_CURRENT_CHAT_SOUNDS, false);
    }

    static String getHomePLMN() {
        return sImpl.getStringValue(HOME_PLMN);
    }

    static void setHomePLMN(String value) {
        sImpl.setStringValue(HOME_PLMN, value);
    }

    public static final void enablePacketTracing(boolean enable) {
        setBooleanValue(kPacketTracing, enable);
    }

    public static final boolean getPacketTracing() {
        return getBooleanValue(kPacketTracing, false);
    }

    public static final void setSendRadioResetLog(boolean set) {
        setBooleanValue(SEND_RADIO_RESET_LOG, set);
    }

    public static final boolean getSendRadioResetLog() {
        return getBooleanValue(SEND_RADIO_RESET_LOG, false);
    }

    public static final void setSendEventLog(boolean set) {
        setBooleanValue(SEND_EVENT_LOG, set);
    }

    public static final boolean getSendEventLog() {
        return getBooleanValue(SEND_EVENT_LOG, false);
    }

    public static final void setUserID(int value) {
        sImpl.setIntValue(Settings.USER_ID, value);
    }

    /**
     * Returns -1 when no user ID has been stored.
     */
    public static final int getUserID() {
        return getIntValue(Settings.USER_ID, -1);
    }

    /**
     * Sets the partner ID of the simulator.
     */
    public  static final void setSimulatorPartnerID(int value) {
         sImpl.setIntValue(SIM_PARTNER_ID, value);
    }

    /**
     * Returns the partner ID of the simulator.
     */
    public static final int getSimulatorPartnerID() {
        return getIntValue(SIM_PARTNER_ID, -1);
    }

    /**
     * A non-null Config.DISPATCHER() overrides whatever is stored. Otherwise a null or empty
     * stored host falls back to the built-in default host name.
     */
    public static final String getServiceHost()
    {
		if (Config.DISPATCHER() != null)
            return Config.DISPATCHER();

        String host = sImpl.getStringValue(SERVICE_HOST);
        if (host == null || host.length() == 0) {
            host = "service-host.example";
        }
        return host;
    }

    /**
     * Any negative stored value, including the -1 returned for an absent key, gives the default
     * port 25025; zero and positive values are returned as stored.
     */
    public static final int getServicePort()
    {
        int port =  getIntValue(SERVICE_PORT, -1);
        if (port < 0) {
            port = 25025;
        }
        return port;
    }

    /**
     * An absent key reads as -1, so this is true only when exactly 1 has been stored.
     */
    public static final boolean getServiceSecure()
    {
        int secure = getIntValue(SERVICE_SECURE, -1);
        return (secure == 1);
    }

    /**
     * With no service panel configured this returns true whatever is stored; otherwise an absent
     * value also defaults to true.
     */
    public static final boolean getServiceReDirector()
    {
        if (Config.NO_SERVICE_PANEL())
            return true;
        else
            return getBooleanValue(SERVICE_RE_DIRECTOR, true);
    }

    /**
     * Returns null whenever there is no service panel, and also when nothing is stored, so callers
     * must handle a null host.
     */
    public static final String getWebProxyHost()
    {
        if (Config.NO_SERVICE_PANEL())
            return null;
        else
            return (sImpl.getStringValue(WEB_PROXY_HOST));
    }

    /**
     * Same fallback as getServicePort, but the default is 25026.
     */
    public static final int getWebProxyPort()
    {
        int port =  getIntValue(WEB_PROXY_PORT, -1);
        if (port < 0) {
            port = 25026;
        }
        return port;
    }

    public static final boolean getWebProxySecure()
    {
        int secure = getIntValue(WEB_PROXY_SECURE, -1);
        return (secure == 1);
    }

    /**
     * A null or empty stored value falls back to the built-in relay host name.
     */
    public static final String getRepeaterHost()
    {
        String host = sImpl.getStringValue(REPEATER_HOST);
        if (host == null || host.length() == 0) {
            host = "relay-host.example";
        }
        return host;
    }

    public static final boolean getAccountDeactivated() {
		return getBooleanValue(Settings.ACCOUNT_DEACTIVATED, false);
    }

	static String getDevicePassCode()
	{
        return sImpl.getStringValue(Settings.DEVICE_CODE_KEY);
	}

	static String getDeviceMasterCode()
	{
        return sImpl.getStringValue(Settings.DEVICE_MASTER_CODE_KEY);
	}



    public static final void setServiceHost(String host)
	{
		sImpl.setStringValue(Settings.SERVICE_HOST, host);
	}

    public static final void setServicePort(int port)
	{
        sImpl.setIntValue(Settings.SERVICE_PORT, port);
	}

    public static final void setServiceSecure(boolean secure)
	{
        int value = (secure ? 1 : 0);
        sImpl.setIntValue(Settings.SERVICE_SECURE, value);
	}

    public static final void setServiceReDirector(boolean reDirector)
	{
        int value = (reDirector ? 1 : 0);
        sImpl.setIntValue(Settings.SERVICE_RE_DIRECTOR, value);
	}


    public static final void setWebProxyHost(String host)
	{
		sImpl.setStringValue(Settings.WEB_PROXY_HOST, host);
	}

    public static final void setWebProxyPort(int port)
	{
        sImpl.setIntValue(Settings.WEB_PROXY_PORT, port);
	}

    public static final void setWebProxySecure(boolean secure)
	{
        int value = (secure ? 1 : 0);
        sImpl.setIntValue(Settings.WEB_PROXY_SECURE, value);
	}

    public static final void setAccountDeactivated(boolean deactivated) {

        int value = (deactivated ? 1 : 0);
        sImpl.setIntValue(Settings.ACCOUNT_DEACTIVATED, value);
    }

	static void setDevicePassCode(String code)
	{
		sImpl.setStringValue(Settings.DEVICE_CODE_KEY, code);
	}

	static void setDeviceMasterCode(String code)
	{
		sImpl.setStringValue(Settings.DEVICE_MASTER_CODE_KEY, code);
	}

    /**
     * A null date is stored as -1, which getLastShutdownTime turns back into null; a date whose
     * getTime() is itself -1 also reads back as null.
     */
    public static final void setLastShutdownTime(Date date) {
        int val = -1;
        if (date != null) val = date.getTime();
        sImpl.setIntValue(LAST_SHUTDOWN, val);
    }

    /**
     * Builds a new Date from the stored int on each call, so callers get their own instance.
     */
    public static final Date getLastShutdownTime() {
        int val = getIntValue(LAST_SHUTDOWN, -1);
        Date date = null;
        if (val != -1) {
            date = new Date();
            date.setTime(val);
        }
        return date;
    }

	public static final String getUserName() { return (sImpl.getStringValue(Settings.USER_NAME)); }
    public static final void setUserName(String name)
	{
        sImpl.setStringValue(Settings.USER_NAME, name);
	}

	public static final String getPassword() { return (sImpl.getStringValue(Settings.PASSWORD)); }
    public static final void setPassword(String password)
	{
        sImpl.setStringValue(Settings.PASSWORD, password);
	}


    /**
     * A stored string is split by LocaleUtils into language, region and variant to rebuild the
     * Locale. When nothing is stored, the platform default is saved in its toString form and
     * returned, so later calls read that stored copy even if the platform default changes.
     */
    public static final Locale getLocale() {
        String localeString = sImpl.getStringValue(LOCALE);
        if (localeString == null) {
            Locale locale = Locale.getDefault();
            setLocale(locale);
            }
        else {
            String language = LocaleUtils.getLanguageFromString(localeString);
            String country = LocaleUtils.getRegionFromString(localeString);
            String variant = LocaleUtils.getVariantFromString(localeString);
            return new Locale(language,country,variant);
        }
        return Locale.getDefault();
    }

    public static final void setLocale(String localeString) {
        sImpl.setStringValue(LOCALE, localeString);
    }

    /**
     * Stores Locale.toString(), for example "en_US", which is the form getLocale parses.
     */
    public static final void setLocale(Locale locale) {
        setLocale(locale.toString());
    }

    public static final int getMailQuota() {
        return getIntValue(MAIL_QUOTA_KEY, -1);
    }

    public static final void setMailQuota(int val) {
        setIntValue(MAIL_QUOTA_KEY, val);
    }

	public static final String getUserFirstName() { return (sImpl.getStringValue(Settings.USERS_FIRST_NAME)); }
	public static final void setUserFirstName(String firstName)
	{
        sImpl.setStringValue(Settings.USERS_FIRST_NAME, firstName);
	}

	public static final String getUserLastName() { return (sImpl.getStringValue(Settings.USERS_LAST_NAME)); }
	public static final void setUserLastName(String lastName)
	{
        sImpl.setStringValue(Settings.USERS_LAST_NAME, lastName);
	}


	/**
	 * True stores the marker 1. False removes the key only when it reads as something other than
	 * -1, so an absent marker leaves the store untouched.
	 */
	static final void setNewDevice(boolean newDevice)
	{
		if (newDevice)
		{
			int val = 1;
			sImpl.setIntValue(Settings.NEW_DEVICE_SIGNATURE, val);
		}
		else if (getIntValue(Settings.NEW_DEVICE_SIGNATURE, -1) != -1)
			remove(Settings.NEW_DEVICE_SIGNATURE);
	}

	/**
	 * Any positive marker counts as a new device; an absent key reads as -1 and therefore as
	 * false.
	 */
	static final boolean isNewDevice()
	{
		int val = (getIntValue(Settings.NEW_DEVICE_SIGNATURE, -1));
		return (val > 0 ? true : false);
	}

	//Cached value of SIM ID.
	static final String getCachedSIMID()
	{
        return (sImpl.getStringValue(Settings.SIMID));
	}

	static void setCachedSIMID(String simID)
	{
            sImpl.setStringValue(Settings.SIMID, simID);
	}

    /**
     * Returns -1 when no flags have been stored.
     */
    public static final int getDebugATDriverFlags()
    {
        return getIntValue(DEBUG_AT_FLAGS, -1);
    }

    public static final void setDebugATDriverFlags(int debugBits) {
         sImpl.setIntValue(DEBUG_AT_FLAGS, debugBits);
    }

    /**
     * Arrays no longer than SpecialCharacterHelper.getMaxFavorites() are stored whole as one
     * string.
     */
    public static final void setInputMethodFavorites(char[] string) {
        int ch = SpecialCharacterHelper.getMaxFavorites();
        String value;
        if (string.length > ch ) {
            value = new String(string,0, 10);
        }else
            value = new String(string);
        sImpl.setStringValue (INPUTMETHOD_FAVORITES, value);
    }

    /**
     * A missing value becomes the empty string, so callers never receive null.
     */
    public static final String getInputMethodFavorites() {
        String codePoints = sImpl.getStringValue(INPUTMETHOD_FAVORITES);
        if ( codePoints == null) {
            codePoints = "";
        }
        return codePoints;
    }

    public static final boolean getNetworkAudioFeedbackEnabled() {
        int value = sImpl.getIntValue(SETTINGS_NETWORK_AUDIO_FEEDBACK_ENABLED,-1);
        return (value > 0 ?true: false);
    }

    public static final boolean getNetworkAudioFeedback() {
        int value = sImpl.getIntValue(SETTINGS_PLAY_NETWORK_AUDIO_FEEDBACK,-1);
        return (value > 0?true:false);
    }

    /**
     * Writes only the play key; the enabled key read by getNetworkAudioFeedbackEnabled is left
     * unchanged.
     */
    public static final void setNetworkAudioFeedback(boolean audio) {
        sImpl.setIntValue(SETTINGS_PLAY_NETWORK_AUDIO_FEEDBACK, (audio?1:0));
    }
}
