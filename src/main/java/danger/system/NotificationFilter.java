/*
 * Opens the settings database named by kDBName, registers itself as its sync notifyee, and
 * converts the stored flag word and two times into Preferences entries as soon as it finds
 * entries, and again whenever a datastore-restore event arrives. Each conversion ends by emptying
 * the database, so a later construction that finds nothing stored skips the work.
 */
package danger.system;

import danger.app.Event;
import danger.app.Listener;
import danger.app.SettingsDB;
import danger.app.SettingsDBException;
import danger.audio.ProfileGalleryList;

/*
    Moves the settings of the old "notify-filter" database into the
    Preferences and then clears the old database.
*/

class NotificationFilter extends Listener
{
    private static final int SECONDS_PER_DAY = (60 * 60 * 24);

    /**
     * Flag bits read from the stored word; 0x80 sets WEEKSCHEDVALUE to 1 rather than 0.
     */
    static final int kHasDaySchedule  = 0x00000020; // schedule SWITCHTO/SWITCHBACK events daily
    static final int kHasWeekSchedule = 0x00000040; // schedule events weekly
    static final int kWeekScheduleOnWeekend = 0x0000080;
    static final String kDBName = "notify-filter";
    static final String kFlagsKey = "FLAG";
    static final String kAutoSilentStartTimeKey = "TIME1";
    static final String kAutoSilentEndTimeKey = "TIME2";

    SettingsDB mSettings;

    /**
     * A restore can bring the old entries back, so they are converted and cleared again; the event
     * is reported as handled, and all other events go to Listener.
     */
    public boolean receiveEvent(Event ev)
    {
        switch (ev.type)
        {
            case Event.EVENT_DATASTORE_RESTORED:
                upgradeAndDestroy();
                return true;
        }

        return super.receiveEvent(ev);
    }

    public void upgradeAndDestroy() {
        // -1 from DBGetValue means the value could not be read, and that preference group is left
        // untouched. Example: flags 0x60 turns on both daily switches and the weekly schedule with
        // WEEKSCHEDVALUE 0, since 0x80 is clear.
        int flags = DBGetValue(kFlagsKey);
        if (flags != -1)
        {
            // One daily bit drives both the switch-to and switch-back toggles; the profiles are
            // always set to mute and normal, whatever the flags say.
            Preferences.setBooleanValue("SWITCHTOENABLED", (flags & kHasDaySchedule) != 0);
            Preferences.setStringValue ("SWITCHTOPROFILE", ProfileGalleryList.PROFILE_MUTE);
            Preferences.setBooleanValue("SWITCHBACKENABLED", (flags & kHasDaySchedule) != 0);
            Preferences.setStringValue ("SWITCHBACKPROFILE", ProfileGalleryList.PROFILE_NORMAL);
            Preferences.setBooleanValue("WEEKSCHEDENABLED", (flags & kHasWeekSchedule) != 0);
            Preferences.setIntValue    ("WEEKSCHEDVALUE", ((flags & kWeekScheduleOnWeekend) != 0) ? 1 : 0);
            Preferences.setStringValue ("WEEKSCHEDPROFILE", ProfileGalleryList.PROFILE_MUTE);
        }

        int start = DBGetValue(kAutoSilentStartTimeKey);
        if (start != -1)
        {
            Preferences.setIntValue ("SWITCHTOTIME", start);
        }

        int end = DBGetValue(kAutoSilentEndTimeKey);
        if (end != -1)
        {
            Preferences.setIntValue ("SWITCHBACKTIME", end);
        }

        // Clears every entry, including keys not read above.
        mSettings.clearAll();
    }

    /**
     * Any SettingsDBException is turned into -1.
     */
    int DBGetValue(String key)
    {
        try {
            return mSettings.getIntValue(key);
        } catch (SettingsDBException e) {
            return -1;
        }
    }

    /**
     * Errors while opening or converting are printed and not rethrown, so construction never
     * throws.
     */
    NotificationFilter() {
        try {
            mSettings = new SettingsDB(kDBName, true);
            mSettings.setAutoSyncNotifyee(this);

            if (mSettings.getNumEntries() > 0)
                upgradeAndDestroy();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

}
