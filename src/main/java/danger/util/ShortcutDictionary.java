package danger.util;

import danger.system.Preferences;
import danger.system.Settings;
import danger.system.Strings;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;

/**
An instance of this class is a dictionary of shortcuts.

@see ShortcutRules
@see MetaKeyDictionary
*/
public final class ShortcutDictionary extends Dictionary
{

/**
 * All state is static. Every instance reads and writes the same two tables and dirty flag.
 */
static ShortcutDictionary	sMe;
static Hashtable			sBuiltInTable;
static Hashtable			sUserTable;
static boolean				sDirty;

/**
Initialize this class -- do not call directly.
*/
public static final void initialize()
{
// The dictionary is built only once, but ShortcutRules and MetaKeyDictionary are initialized on
// every call.
if (sMe == null)
	sMe = new ShortcutDictionary();
ShortcutRules.initialize();
MetaKeyDictionary.initialize();
}

/**
Return the singleton instance of this class.
*/
public static final ShortcutDictionary getInstance()
{
return sMe;
}

/**
Reload the default contents from preferences
*/
public static final void reload()
{
if (sMe != null)
	sMe.restore();
}

// Note: the default dictionary is not visible to the user interface...
private final void restore()
{
// Built-in rules are stored per locale; the old unlocalized entry is migrated once.
String string = Preferences.getStringValue( "AUTOTEXTRULES" + Settings.getLocale().toString() );
// An unlocalized entry is read once and deleted. Setting sDirty makes save rewrite it under the
// locale key.
if (string == null) {
	string = Preferences.getStringValue( "AUTOTEXTRULES" );
	Preferences.remove( "AUTOTEXTRULES" );
	sDirty = true;
}

if (string == null)
	restoreDefaults();
else
	sBuiltInTable = parseStringArray (string);

string = Preferences.getStringValue( "AUTOTEXTUSERRULES" );
if (string == null)
	sUserTable = new Hashtable ();
else 
	sUserTable = parseStringArray (string);
	
if (sDirty)
	save();
}

public final void restoreDefaults()
{
sBuiltInTable = parseStringArray (Strings.get(-9054));
sDirty = true;
}

private final Hashtable parseStringArray (String string)
{
// The input alternates key and value, separated by tab or NUL. Keys are stored lowercased.
StringTokenizer tokenizer = new StringTokenizer (string, "\t\0");
Hashtable table = new Hashtable ();

try {
	while (tokenizer.hasMoreElements()) {
		String key = (String)tokenizer.nextElement();
		String lcKey = key.toLowerCase();
		String value = (String)tokenizer.nextElement();
		table.put(lcKey, value);
	}
} catch (NoSuchElementException exception) {
	// With an odd token count the last key is dropped, and earlier pairs are kept.
	System.err.println(">>>>> ShortcutDictionary had a key with no value!!!!  Show Robin!!!!");
	exception.printStackTrace();
}
	
return table;
}

public final void save()
{
if (!sDirty)
	return;
	
StringBuffer buffer = new StringBuffer();
Enumeration e = sBuiltInTable.keys();
while (e.hasMoreElements()) {
	String key = (String)e.nextElement();
	String value = (String)sBuiltInTable.get(key);
	// Each pair is followed by a tab. The final trailing tab produces no extra token when parsed
	// back.
	buffer.append(key);
	buffer.append("\t");
	buffer.append(value);
	buffer.append("\t");
}
Preferences.setStringValue( "AUTOTEXTRULES" + Settings.getLocale().toString(), buffer.toString() );

buffer = new StringBuffer();
e = sUserTable.keys();
while (e.hasMoreElements()) {
	String key = (String)e.nextElement();
	String value = (String)sUserTable.get(key);
	buffer.append(key);
	buffer.append("\t");
	buffer.append(value);
	buffer.append("\t");
}
Preferences.setStringValue( "AUTOTEXTUSERRULES", buffer.toString() );

sDirty = false;
}

public final int size() {
	// A key present in both tables is counted twice.
	return sBuiltInTable.size() + sUserTable.size();
	}
	
public final boolean isEmpty() {
	return sBuiltInTable.isEmpty() & sUserTable.isEmpty();
	}
	
/**
 * Always empty. Callers must use builtInKeys or userKeys.
 */
public final Enumeration keys() {
	return (new Hashtable()).keys();
	}

public final Enumeration builtInKeys() {
	return sBuiltInTable.keys();
	}
	
public final Enumeration userKeys() {
	return sUserTable.keys();
	}
	
public final Enumeration elements() {
	return (new Hashtable()).elements();
	}

public final Enumeration builtInElements() {
	return sBuiltInTable.elements();
	}

public final Enumeration userElements() {
	return sUserTable.elements();
	}
	
public final Object get (Object key)
{
// key must be a String. Lookup is case-insensitive, matching the lowercased stored keys.
String keystr = (String)key;
String lckey = keystr.toLowerCase();

// User rules take precedence over the built-in ones.
Object value = sUserTable.get( lckey );
if (value == null)
	value = sBuiltInTable.get( lckey );
if (value != null)
	{
	String	metaString;
	// The found value is itself looked up in MetaKeyDictionary, and a match replaces it.
	metaString = MetaKeyDictionary.lookup( (String)value );	
	if (metaString != null)
		return metaString;
	}
return value;
}

public final Object put( Object key, Object value ) throws NullPointerException
{
String keystr = (String)key;
String lckey = keystr.toLowerCase();

// New entries always go into the user table, leaving the built-in one untouched.
Object retval = sUserTable.put( lckey, value );
sDirty = true;
return retval;
}

public final Object remove( Object key )
{
// The user table is tried first. The built-in table is only tried when the user table had nothing.
key = ((String)key).toLowerCase();
Object value = sUserTable.remove( key );

if (value == null)
	{
	value = sBuiltInTable.remove(key);
	}
	if (value != null)
		sDirty = true;
return value;
}

public final void removeAll()
{
sBuiltInTable.clear();
sUserTable.clear();
sDirty = true;
}

/** 
 
Moves the value stored under oldKey to newKey, as a user rule.
 
@return the moved value, or null if nothing was stored under oldKey
 
*/

public final Object updateKey( String oldKey, String newKey )
{
if (newKey == null)
	return null;
// The raw stored value is moved, not the meta-expanded one. It becomes a user rule even if it was
// built in.
Object value = remove( oldKey );
if (value != null) {
	put( newKey, value );
	sDirty = true;
}
return value;
}

/**
Basic   constructor
*/
public ShortcutDictionary()
{
// restore may save, and sets sDirty itself.
restore();
sDirty = false;	// The restore sets this
}
}
