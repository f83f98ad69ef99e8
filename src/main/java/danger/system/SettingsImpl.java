/*
 * Declares the storage backend that Settings forwards every typed read and write, removal, save,
 * restore and clear to; a concrete subclass is plugged in through Settings.installImpl.
 */
package danger.system;

abstract class SettingsImpl
{
    abstract int getIntValue(String key, int defValue);
    abstract void setIntValue(String key, int value);
    abstract String getStringValue(String key);
	abstract void setStringValue(String key, String value);
    abstract byte[] getByteValue(String key);
    abstract void setByteValue(String key, byte[] value);
    abstract void save();
    abstract void restore();
    abstract void clear();
    abstract void remove(String key);
}
