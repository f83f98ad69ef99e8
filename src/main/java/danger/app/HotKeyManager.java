/*
 * Maps application class names to single hot-key characters in a static Hashtable. The table is
 * loaded from the "HKEYS" preference when the class initializes and written back after each
 * change. Keys are normalized by validateHotKey: lowercase letters pass, uppercase letters are
 * folded to lowercase, ',', '.' and '@' pass, and everything else becomes '\0'. handleJumpShortcut
 * resolves a key to a Bundle and brings it to the foreground through Registrar.
 */
package danger.app;

import danger.audio.Meta;
import danger.system.Preferences;

import java.util.Enumeration;
import java.util.Hashtable;

public 
class HotKeyManager
{
    private static Hashtable sTable;

    static
    {
	restore();
    }


    /**
     * Parses "name:k;" records, for example "apps.im.IM:i;apps.sms.SMS:s;". i moves to j+3,
     * skipping the colon, the key character and the semicolon. If the preference is absent, the
     * defaults are installed and saved.
     */
    public static void restore()
    {
	String val = Preferences.getStringValue("HKEYS");

	sTable = new Hashtable();
	if (val == null) {
	    restoreDefaults();
	    save();
	} else {
	    int i = 0, j;
	    int len = val.length();

	    // entries are stored as "appName:k;"
	    while (i < len) {
		j = val.indexOf(':', i);
		if (j == -1)
		    break;
		String appName = val.substring(i, j);
		Character key = new Character(validateHotKey(val.charAt(j+1)));
		sTable.put(appName, key);
		i = j + 3;
	    }
	}
    }


    /**
     * Each setHotKeyForAppName call saves, so the preference is rewritten once per default entry.
     */
    public static void restoreDefaults()
    {
	sTable.clear();
    	setHotKeyForAppName("apps.browser.Browser", 'b');
    	setHotKeyForAppName("apps.im.IM", 'i');
    	setHotKeyForAppName("apps.email.Email", 'e');
    	setHotKeyForAppName("apps.telephone.Telephone", 'p');    	
    	setHotKeyForAppName("apps.sms.SMS", 's');
    	setHotKeyForAppName("apps.contacts.Contacts", 'a');
    	setHotKeyForAppName("apps.calendar.Calendar", 'c');
    	setHotKeyForAppName("apps.todo.Todo", 't');
    	setHotKeyForAppName("apps.notes.Notes", 'n');
    	setHotKeyForAppName("apps.camera.Camera", 'm');
    	setHotKeyForAppName("com.danger.rocks.rocks", 'r');
    	setHotKeyForAppName("apps.gallery.Gallery", 'k');
    }


    /**
     * Entries are written in Hashtable enumeration order, not in insertion order.
     */
    static void save()
    {
	StringBuffer buf = new StringBuffer();
	Enumeration e = sTable.keys();

	while (e.hasMoreElements()) {
	    String appName = (String)e.nextElement();
	    Character key = (Character)sTable.get(appName);
	    buf.append(appName);
	    buf.append(':');
	    buf.append(key);
	    buf.append(';');
	}

	Preferences.setStringValue("HKEYS", buf.toString());
    }


    static void removeHotKeyForAppName(String app)
    {
	if (sTable.remove(app) != null)
	    save();
    }


    static void setHotKeyForAppName(String app, char key)
    {
        if (key == '\0')
            return;
	key = validateHotKey(key);
	if (key != '\0') {
	    sTable.put(app, new Character(key));
	    save();
	}
    }


    /**
     * A linear scan; if two apps share a key, the first one the enumeration yields is returned.
     */
    static String appNameForHotKey(char key)
    {
	Enumeration e = sTable.keys();
	while (e.hasMoreElements()) {
	    String app = (String)e.nextElement();
	    Character k = (Character)sTable.get(app);
	    if (key == k.charValue())
		return app;
	}
	return null;
    }


    public static char hotKeyForApp(Bundle bundle)
    {
	return hotKeyForAppName(bundle.getClassName());
    }


    public static char hotKeyForAppName(String app)
    {
	Character key = (Character)sTable.get(app);
	if (key != null)
	    return key.charValue();
	return '\0';
    }


    public static char validateHotKey(char key)
    {
	if (Character.isLowerCase(key))
	    return key;
	if (Character.isUpperCase(key))
	    return Character.toLowerCase(key);
	if (key == ',' || key == '.' || key == '@')
	    return key;
	return '\0';
    }


    /**
     * '\b' or '\0' removes the mapping. Any other invalid key validates to '\0', which
     * setHotKeyForAppName ignores, leaving the old mapping unchanged.
     */
    public static void assignHotKey(Bundle bundle, char key)
    {
	char validKey = validateHotKey(key);
	if (key != '\b' && key != '\0')
	    setHotKeyForAppName(bundle.getClassName(), validKey);
	else
	    removeHotKeyForAppName(bundle.getClassName());
    }


    public static Bundle appForHotKey(char hotkey) 
    {
        String app_name = appNameForHotKey(validateHotKey(hotkey));
        if (app_name != null) {
            return danger.app.Bundle.findByClassName(app_name);
        }
        return null;
    }


    /**
     * Returns true only when the key maps to a bundle other than the current one. In that case the
     * method foregrounds that bundle, sends the launcher EVENT_CHECK_PENDING_SYSTEM_UPGRADE_OFFER
     * and calls Meta.play.
     */
    public static boolean handleJumpShortcut(char key)
    {
        switch (validateHotKey(key)) {
	case '\0':
	    return false;
        }
	
	if (key == ' ')
	    return false;
	
	Bundle b = HotKeyManager.appForHotKey(key);
	
	if (b != null && b != Registrar.currentBundle()) {
	    Registrar.bringToForeground(b);
	    Registrar.getLauncherBundle().sysSendEvent
		(new Event(Event.EVENT_CHECK_PENDING_SYSTEM_UPGRADE_OFFER));
	    Meta.play(1879048248);
	    return true;
	}
	return false;
    }

}
