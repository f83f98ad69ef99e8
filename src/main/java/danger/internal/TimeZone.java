package danger.internal;

import danger.system.Config;
import danger.system.Settings;

/**
 * A time zone from the device's fixed zone table, and the system's default zone.
 * <p>
 * Zones are known by an int id, the number kept under the "TMZN" setting, sent to and received
 * from the service in the time settings, and given by the config as default_time_zone_id. 0 is
 * not a zone: it means none is saved or sent. The table, sZones, runs west to east.
 * Offsets are standard time. Date adds the daylight hour itself, by the northern rule (first
 * Sunday of April to last Sunday of October), so only zones whose daylight time falls in the
 * northern summer are marked; Adelaide, Sydney and Auckland, whose daylight time falls in the
 * southern summer, stay on standard time.
 *
 * @see Date
 */
public final class TimeZone
{
    /**
     * Id of the zone used until init() or setDefault() picks one: Greenwich Mean Time.
     */
    private static final int FALLBACK_ID = 19;

    /**
     * All offsets below are in seconds.
     */
    private static final int H = Date.SECONDS_PER_HOUR;
    private static final int M = 60;

    /**
     * The zone table, indexed by id - 1.
     */
    private static final TimeZone[] sZones = {
        new TimeZone( 1, "Midway Island",         -11 * H,          false),
        new TimeZone( 2, "Hawaii",                -10 * H,          false),
        new TimeZone( 3, "Alaska",                 -9 * H,          true),
        new TimeZone( 4, "Pacific Time",           -8 * H,          true),
        new TimeZone( 5, "Arizona",                -7 * H,          false),
        new TimeZone( 6, "Mountain Time",          -7 * H,          true),
        new TimeZone( 7, "Central Time",           -6 * H,          true),
        new TimeZone( 8, "Mexico City",            -6 * H,          false),
        new TimeZone( 9, "Saskatchewan",           -6 * H,          false),
        new TimeZone(10, "Eastern Time",           -5 * H,          true),
        new TimeZone(11, "Bogota",                 -5 * H,          false),
        new TimeZone(12, "Atlantic Time",          -4 * H,          true),
        new TimeZone(13, "Caracas",                -4 * H,          false),
        new TimeZone(14, "Newfoundland",         -(3 * H + 30 * M), true),
        new TimeZone(15, "Buenos Aires",           -3 * H,          false),
        new TimeZone(16, "Sao Paulo",              -3 * H,          false),
        new TimeZone(17, "South Georgia",          -2 * H,          false),
        new TimeZone(18, "Azores",                 -1 * H,          true),
        new TimeZone(19, "Greenwich Mean Time",     0,              false),
        new TimeZone(20, "London",                  0,              true),
        new TimeZone(21, "Central European Time",   1 * H,          true),
        new TimeZone(22, "West Africa",             1 * H,          false),
        new TimeZone(23, "Eastern European Time",   2 * H,          true),
        new TimeZone(24, "Johannesburg",            2 * H,          false),
        new TimeZone(25, "Jerusalem",               2 * H,          true),
        new TimeZone(26, "Moscow",                  3 * H,          false),
        new TimeZone(27, "Nairobi",                 3 * H,          false),
        new TimeZone(28, "Tehran",                  3 * H + 30 * M, false),
        new TimeZone(29, "Dubai",                   4 * H,          false),
        new TimeZone(30, "Kabul",                   4 * H + 30 * M, false),
        new TimeZone(31, "Karachi",                 5 * H,          false),
        new TimeZone(32, "India",                   5 * H + 30 * M, false),
        new TimeZone(33, "Kathmandu",               5 * H + 45 * M, false),
        new TimeZone(34, "Dhaka",                   6 * H,          false),
        new TimeZone(35, "Bangkok",                 7 * H,          false),
        new TimeZone(36, "China",                   8 * H,          false),
        new TimeZone(37, "Singapore",               8 * H,          false),
        new TimeZone(38, "Perth",                   8 * H,          false),
        new TimeZone(39, "Japan",                   9 * H,          false),
        new TimeZone(40, "Korea",                   9 * H,          false),
        new TimeZone(41, "Adelaide",                9 * H + 30 * M, false),
        new TimeZone(42, "Darwin",                  9 * H + 30 * M, false),
        new TimeZone(43, "Sydney",                 10 * H,          false),
        new TimeZone(44, "Brisbane",               10 * H,          false),
        new TimeZone(45, "Guam",                   10 * H,          false),
        new TimeZone(46, "Solomon Islands",        11 * H,          false),
        new TimeZone(47, "Auckland",               12 * H,          false),
        new TimeZone(48, "Fiji",                   12 * H,          false),
        new TimeZone(49, "Tonga",                  13 * H,          false),
    };

    /**
     * Must stay below sZones. Static fields initialize in declaration order, so above it find
     * would see a null table and throw.
     */
    private static TimeZone sDefault = find(FALLBACK_ID);

    /**
     * Set once the default has come from the settings or the service, after which init() leaves
     * it alone.
     */
    private static boolean sRestored;

    private final int mID;
    private final String mName;
    private final int mOffset;
    private final boolean mUseDaylight;

    /**
     * Picks the configured default zone, unless one has already been restored. An unset or
     * unknown configured id leaves the current default.
     */
    public static void init()
    {
        // Once restored, the configured default never overrides the zone restored from the
        // settings or the service.
        if (sRestored)
        {
            return;
        }
        // An unset id of 0 makes find return null, which keeps the current default.
        TimeZone tz = find(Config.DEFAULT_TIMEZONE_ID());
        if (tz != null)
        {
            sDefault = tz;
        }
    }

    /**
     * Records that the default zone has been restored, from the settings or from the service.
     */
    public static void hasBeenRestored()
    {
        sRestored = true;
    }

    /**
     * Returns the system's zone; never null.
     */
    public static TimeZone getDefault()
    {
        return sDefault;
    }

    /**
     * Makes the zone with the given id the system's zone and stores the id under the "TMZN"
     * setting. An id not in the table (0 included) is ignored.
     */
    public static void setDefault(int id)
    {
        // An unknown id leaves both the default and the setting unchanged.
        TimeZone tz = find(id);
        if (tz == null)
        {
            return;
        }
        sDefault = tz;
        // Writes only on a change. An unset setting reads as 0, which is never a valid id, so it
        // is always written the first time. This method does not call hasBeenRestored, so a later
        // init() can still replace the zone.
        if (Settings.getIntValue(Settings.TIME_ZONE_ID, 0) != id)
        {
            Settings.setIntValue(Settings.TIME_ZONE_ID, id);
        }
    }

    private static TimeZone find(int id)
    {
        // Valid ids run from 1 to sZones.length, which is 49.
        if (id < 1 || id > sZones.length)
        {
            return null;
        }
        return sZones[id - 1];
    }

    public int getID()
    {
        return mID;
    }

    public String getDisplayName()
    {
        return mName;
    }

    /**
     * Returns the standard-time offset from GMT in seconds, e.g. -28800 for Pacific Time.
     * Daylight time is not included.
     */
    public int getOffset()
    {
        // A half-hour zone works the same way: India is 5 * 3600 + 30 * 60 = 19800.
        return mOffset;
    }

    /**
     * Returns whether Date should add the daylight hour in summer.
     */
    public boolean useDaylightTime()
    {
        return mUseDaylight;
    }

    /**
     * Private, and used only by the table, so every instance is a table entry and zones can be
     * compared with ==.
     */
    private TimeZone(int id, String name, int offset, boolean useDaylight)
    {
        mID = id;
        mName = name;
        mOffset = offset;
        mUseDaylight = useDaylight;
    }
}
