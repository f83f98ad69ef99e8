/*
 * Holds build and device configuration as private statics, read through accessor methods.
 * install() fills them from an IPC message, and only its first call has any effect. Values read
 * before that call are the field defaults. Integer keys count only when nonzero and string keys
 * only when present. There are some side effects: genie_debugging turns on hardware debugging
 * immediately, and a zero or missing 'external' key turns on developer mode. The lock_to_imei_
 * keys form an allow-list that ALLOWED_IMEI checks, and a match also turns on developer mode.
 */
package danger.system;

import danger.app.IPCMessage;

import java.util.Vector;

public final class Config {

    public final static boolean EXTERNAL() { return _EXTERNAL; }
    public final static boolean NO_SERVICE_PANEL() { return _NO_SERVICE_PANEL; }
    public final static boolean DEVELOPER() { return _DEVELOPER; }
    public final static boolean DIRECT_NET() { return _DIRECT_NET; }
    public final static String DISPATCHER() { return _DISPATCHER; }
    public final static boolean SIMULATOR() { return _SIMULATOR; }
    public final static String BUILD_NAME() { return _BUILD_NAME; }
    public final static boolean DISABLE_MOD_0013_AUDIO() { return _DISABLE_MOD_0013_AUDIO; }
    public final static boolean ENABLE_FTA_AUDIO() { return _ENABLE_FTA_AUDIO; }
    public final static boolean SYSLOG_MENU_ENABLED() { return _SYSLOG_MENU_ENABLED; }
    public final static boolean NO_RINGTONES_FROM_MAIL() { return _NO_RINGTONES_FROM_MAIL; }
    public final static boolean DONT_PRELAUNCH() { return _DONT_PRELAUNCH; }
    public final static String BOOT_APP () { return _BOOT_APP; }
    public final static boolean HAS_INSOMNIA() { return _HAS_INSOMNIA; }
    public final static int DEFAULT_TIMEZONE_ID() { return _DEFAULT_TIMEZONE_ID; }
    public final static String DEFAULT_APN() { return _DEFAULT_APN; }
    /**
     * True only when install() found at least one lock_to_imei_ key.
     */
    public final static boolean LOCKED_TO_IMEI() { return (ALLOWED_IMEI_LIST != null); }
    public final static boolean HIDE_GSM_BAND_PANEL() { return _HIDE_GSM_BAND_PANEL; }
    
    /**
     * With no list every string passes. Otherwise the string must equal one entry exactly, and a
     * match also sets developer mode, so DEVELOPER() can turn true after install().
     */
    public final static boolean ALLOWED_IMEI(String s) {
        if (ALLOWED_IMEI_LIST == null) return true;
        for (int i = 0; i < ALLOWED_IMEI_LIST.length; i++) {
            if (ALLOWED_IMEI_LIST[i].equals(s)) {
                _DEVELOPER = true;
                return true;
            }
        }
        return false;
    }
    
    public final static int GATEWAY_PORT = 25025;
    public final static int GATEWAY_SECURE_PORT = 5012;
    public final static int DIRECTOR_PORT = 5001;
    public final static boolean USE_IP_REDIRECTOR = true;
    public final static int WEBPROXY_PORT = 25026;
    public final static int WEBPROXY_SECURE_PORT = 25027;
    public final static String REPEATER_HOST = "repeater.prod1.example";
    public final static boolean CREATE_DEMO_DATA = false;

    public static final void install(IPCMessage config) {
        // Only the first call reads the message; later calls return without changing anything.
        if (not_configured) {
            not_configured = false;

            int value = config.findInt("simulator");
            if (value != 0) {
                System.err.println("Config: simulator build");
                _SIMULATOR = true;
            }

            value = config.findInt("external");
            if (value != 0) {
                System.err.println("Config: external build");
                _EXTERNAL = true;
            } else _DEVELOPER = true;

            value = config.findInt("has_service_panel");
            // NO_SERVICE_PANEL() stays true unless this key is nonzero.
            if (value != 0) {
                _NO_SERVICE_PANEL = false;
            }
            
            String s = config.findString("dispatcher");
            if (s != null) {
                System.err.println("Config: dispatcher is '" + s + '\'');
                _DISPATCHER = s;
            }
            
            s = config.findString("bootapp");
            if (s != null) _BOOT_APP = s;

            value = config.findInt("dont_prelaunch");
            if (value != 0) _DONT_PRELAUNCH = true;

            value = config.findInt("has_insomnia");
            if (value != 0) _HAS_INSOMNIA = true;

            value = config.findInt("direct_net");
            if (value != 0) _DIRECT_NET = true;

            value = config.findInt("disable_mod_0013_audio");
            if (value != 0) _DISABLE_MOD_0013_AUDIO = true;

            value = config.findInt("enable_fta_audio");
            if (value != 0) _ENABLE_FTA_AUDIO = true;

            value = config.findInt("genie_debugging");
            if (value != 0) Hardware.enableGenieDebugging();

            value = config.findInt("syslog_menu_enabled");
            if (value != 0) _SYSLOG_MENU_ENABLED = true;

            value = config.findInt("no_ringtones_from_mail");
            if (value != 0) _NO_RINGTONES_FROM_MAIL = true;
            
            s = config.findString("build_name");
            if (s != null) {
                System.err.println("Config: build_name is '" + s + '\'');
                _BUILD_NAME = s;
            }
            
            s = config.findString("default_apn");
            if (s != null) {
                // When the key is absent, DEFAULT_APN() keeps its initial value.
                _DEFAULT_APN = s;
            }

            // Unlike the flags above, this is assigned even when findInt returns 0.
            _DEFAULT_TIMEZONE_ID = config.findInt("default_time_zone_id");

            int i = 0;
            Vector imeis = new Vector();
            // Indexes are read from 0 upward until the first missing key, so a gap ends the list:
            // with keys 0, 1 and 3, only the first two are kept.
            while ((s = config.findString("lock_to_imei_" + i)) != null) {
                imeis.addElement(s);
                i++;
            }
            // The list stays null when no key was found, and then ALLOWED_IMEI accepts any value.
            if (imeis.size() > 0) {
                ALLOWED_IMEI_LIST = new String[imeis.size()];
                imeis.copyInto(ALLOWED_IMEI_LIST);
            }

            value = config.findInt("hide_gsm_band_panel");
            if (value != 0) _HIDE_GSM_BAND_PANEL = true;
        }
    }
    
    /**
     * Defaults in effect until install() runs; NO_SERVICE_PANEL starts true and the rest start off
     * or empty.
     */
    private static boolean _EXTERNAL = false;
    private static boolean _NO_SERVICE_PANEL = true;
    private static boolean _DEVELOPER = false;
    private static String _DISPATCHER = null;
    private static boolean _SIMULATOR = false;
    private static String _BUILD_NAME = null;
    private static boolean _DISABLE_MOD_0013_AUDIO = false;
    private static boolean _ENABLE_FTA_AUDIO = false;
    private static boolean _SYSLOG_MENU_ENABLED = false;
    private static boolean _NO_RINGTONES_FROM_MAIL = false;
    private static String[] ALLOWED_IMEI_LIST = null;
    private static boolean _DONT_PRELAUNCH = false;
    private static String _BOOT_APP = null;
    private static boolean _HAS_INSOMNIA = false;
    private static boolean _DIRECT_NET = false;
    private static int _DEFAULT_TIMEZONE_ID = 0;
    private static String _DEFAULT_APN = "";
    private static boolean _HIDE_GSM_BAND_PANEL = false;

    private static boolean not_configured = true;
}
