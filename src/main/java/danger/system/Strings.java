package danger.system;

import danger.app.ResourceDatabase;

/**
 * Looks up strings and string arrays in the system resource database.
 */
public class Strings
{
    /**
     * Returns the system string with the given id, or null when there is none.
     */
    public static String get(int id)
    {
        // Both lookups go to the resource database on every call. This class caches nothing and
        // checks no id.
        return ResourceDatabase.getSysString(id);
    }

    /**
     * Returns the system string array with the given id, or null when there is none.
     */
    public static String[] getArray(int id)
    {
        return ResourceDatabase.getSysStringArray(id);
    }
}
