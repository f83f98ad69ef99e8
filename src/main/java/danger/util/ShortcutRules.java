package danger.util;

import danger.system.Preferences;

/**
This class contains the flags to control what, if any, shortcut rules
apply to auto formatting done to text being typed.
*/
public final class ShortcutRules
{
static ShortcutRules	sMe			= null;

/**
 * Bit flags combined in mFlags.
 */
static final int				AUTO_CAPITALIZATION	= 0x1;
static final int				AUTO_REPLACE		= 0x2;
static final int	AUTO_PERIOD	= 0x4;
/**
 * While false, getAutoPeriod always returns false, even though the bit is still stored and saved.
 */
public static final boolean	DO_AUTO_PERIOD		= false;
int						mFlags;

/**
Initialize this class - don't call directly.
*/
static final void initialize()
{
// Each call replaces the instance and reloads the flags from preferences.
sMe = new ShortcutRules();
}

/**
Return the singleton instance of this class.
*/
public static final ShortcutRules getInstance()
{
return sMe;
}

/**
This method is a cover method for Preferences.setIntValue
of the key AUTOTEXTFLAGS with the mFlags instance variable.
*/
public final void save() {
	Preferences.setIntValue("AUTOTEXTFLAGS", mFlags);
	}

/*
* This method is a convenience method to restore the state of this object
* from the flags stored in the Preferences mechanism.
*/
public final void restore() {
	// With no stored value, capitalization and replace are on, giving 0x3.
	mFlags = Preferences.getIntValue("AUTOTEXTFLAGS", (AUTO_CAPITALIZATION + AUTO_REPLACE));
	}

public final boolean getAutoCapitalization()
{
return (mFlags & AUTO_CAPITALIZATION) != 0;
}

public final void setAutoCapitalization( boolean state )
{
int bit = 0;
if (state)
	bit = AUTO_CAPITALIZATION;
// When true, bit equals the flag and the OR sets it, while ~(~flag & flag) is ~0 and keeps it.
// When false, the OR changes nothing and the mask ~flag clears it.
mFlags = mFlags | bit;
mFlags = mFlags & ~(~bit & AUTO_CAPITALIZATION);
}

public final boolean getAutoReplace()
{
return (mFlags & AUTO_REPLACE) != 0;
}

public final void setAutoReplace( boolean state )
{
int bit = 0;
if (state)
	bit = AUTO_REPLACE;
mFlags = mFlags | bit;
mFlags = mFlags & ~(~bit & AUTO_REPLACE);
}

public final boolean getAutoPeriod()
{
if (DO_AUTO_PERIOD)
	return (mFlags & AUTO_PERIOD) != 0;
else	
	return false;
}

public final void setAutoPeriod( boolean state )
{
int bit = 0;
if (state)
	bit = AUTO_PERIOD;
mFlags = mFlags | bit;
mFlags = mFlags & ~(~bit & AUTO_PERIOD);
}

/**
Basic constructor.
*/
public ShortcutRules()
{
restore();
}
}
