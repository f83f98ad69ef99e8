package danger.util;

import java.util.Hashtable;

/**
Maps the meta keys that a shortcut may expand to onto the system meta functions that produce
their text, so that a shortcut whose value is, for example, "<date>" expands to today's date.

@see ShortcutDictionary
@see SystemMetaFunction
*/
final class MetaKeyDictionary
{

/**
The meta keys, as they appear as values in the shortcut tables.
*/
static final String DATE_STAMP_META_KEY = "<date>";
static final String TIME_STAMP_META_KEY = "<time>";
static final String EMAIL_META_KEY = "<email>";
static final String PHONE_META_KEY = "<phone>";

/**
 * Meta key to SystemMetaFunction.
 */
static Hashtable sTable;

/**
Initialize this class -- do not call directly.
*/
static final void initialize()
{
// Filled in a local table and published only when all four entries are in.
Hashtable table = new Hashtable();
table.put(DATE_STAMP_META_KEY, new SystemMetaFunction(SystemMetaFunction.DATE_STAMP_META_ID));
table.put(TIME_STAMP_META_KEY, new SystemMetaFunction(SystemMetaFunction.TIME_STAMP_META_ID));
table.put(EMAIL_META_KEY, new SystemMetaFunction(SystemMetaFunction.EMAIL_META_ID));
table.put(PHONE_META_KEY, new SystemMetaFunction(SystemMetaFunction.PHONE_META_ID));
sTable = table;
}

/**
Return the current text of the meta key, or null if key is not a meta key (or the class has not
been initialized).
*/
static final String lookup(String key)
{
// Before initialize, every key reads as no meta key.
if (sTable == null)
	return null;
SystemMetaFunction function = (SystemMetaFunction)sTable.get(key);
if (function == null)
	return null;
// The function is asked each time; no text is kept here.
return function.getMetaString();
}
}
