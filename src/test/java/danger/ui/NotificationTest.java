package danger.ui;

import danger.app.EventType;
import danger.app.SystemAppFixture;
import danger.audio.ProfileGallery;
import danger.internal.Date;
import danger.system.Hardware;
import danger.system.NoServiceErrorHandler;
import danger.system.NoServiceErrorTypes;
import danger.system.Preferences;
import danger.system.SysApp;

import junit.framework.TestCase;

/**
 * Notifications and alarms of the system app: a system alert is posted through the
 * NotificationManager and goes away with its OK, a marquee alert runs in the title bar, and the
 * scheduled switch-to alarm and the day-begin alarm of the week schedule fire on the system app
 * and switch the sound profile.
 */
public class NotificationTest extends TestCase
{
    public void testAlertMarqueeAndScheduleAlarms() throws Exception {
        SystemAppFixture.boot();
        SystemAppFixture.unguard();

        // A one-slot array lets the lambda hand back the alert it creates on the system app's
        // thread.
        final AlertWindow[] alert = new AlertWindow[1];
        SystemAppFixture.onSystemApp(() -> {
            alert[0] = NoServiceErrorHandler.AlertHandleError(NoServiceErrorTypes.BROKEN_RADIO, null, true);
            NoServiceErrorHandler.priority2AlertHandleError(NoServiceErrorTypes.RADIO_OFF);
        });
        SystemAppFixture.waitUntil("marquee", () -> NotificationManager.isMarqueeAlertDisplaying());
        SystemAppFixture.waitUntil("alert shown",
                () -> NotificationManager.isPosted(alert[0]) && alert[0].isVisible());
        SystemAppFixture.press(EventType.DEVICE_WHEEL_BUTTON);            // the alert's OK
        SystemAppFixture.waitUntil("alert gone",
                () -> !NotificationManager.isPosted(alert[0]) && !alert[0].isVisible());

        final String before = ProfileGallery.getCurrent().getName();
        final String first = ProfileGallery.get(0).getName();
        final String last = ProfileGallery.get(ProfileGallery.getSize() - 1).getName();
        // The saved date and start time let the finally block set the clock back to where it would
        // be without the jump to midnight.
        int date = Hardware.getDate();
        long start = System.currentTimeMillis();
        try {
            // switch to the last profile two seconds from now
            ProfileGallery.setCurrent(first);
            Preferences.setBooleanValue("SWITCHTOENABLED", true);
            // The time is in seconds into the day, so +2 schedules the switch two seconds ahead.
            Preferences.setIntValue("SWITCHTOTIME", new Date().getTime() + 2);
            Preferences.setStringValue("SWITCHTOPROFILE", last);
            SystemAppFixture.onSystemApp(() -> SysApp.resetMuteAlarms());
            SystemAppFixture.waitUntil("switched to " + last,
                    () -> ProfileGallery.getCurrent().getName().equals(last));
            // Turned off before the day-begin part, so the switch-to alarm can't change the
            // profile while that part waits for the first profile.
            Preferences.setBooleanValue("SWITCHTOENABLED", false);

            // the week schedule's profile when the next day begins, two seconds before midnight
            Hardware.setDate(date + (Date.SECONDS_PER_DAY - new Date().getTime()) - 2);
            // This is the day of week the clock rolls into, and 6 wraps to 0.
            int tomorrow = (new Date().getDayOfWeek() + 1) % 7;
            Preferences.setBooleanValue("WEEKSCHEDENABLED", true);
            Preferences.setIntValue("WEEKSCHEDVALUE", (tomorrow == 0 || tomorrow == 6) ? 1 : 0);
            Preferences.setStringValue("WEEKSCHEDPROFILE", first);
            SystemAppFixture.onSystemApp(() -> SysApp.resetMuteAlarms());
            SystemAppFixture.waitUntil("day begun with " + first,
                    () -> ProfileGallery.getCurrent().getName().equals(first));
        } finally {
            // The saved date plus the whole seconds that passed, which undoes the move to
            // midnight.
            Hardware.setDate(date + (int) ((System.currentTimeMillis() - start) / 1000));
            Preferences.setBooleanValue("SWITCHTOENABLED", false);
            Preferences.setBooleanValue("WEEKSCHEDENABLED", false);
            // These run on the system app, as the alarms were reset there.
            SystemAppFixture.onSystemApp(() -> {
                SysApp.resetMuteAlarms();
                ProfileGallery.setCurrent(before);
            });
        }
    }
}
