package danger.audio;

import danger.app.EventType;
import danger.app.SystemAppFixture;
import danger.system.SoundControlsWindow;
import danger.ui.NotificationManager;

import junit.framework.TestCase;

/**
 * Audio as the booted system runs it: every meta sound finds its tone among the built-in tones the
 * gallery registered from the system resources' ring tone arrays, and the sound controls
 * (F1+Escape, wheel, wheel press) switch the profile, whose volumes reach the sound chip and
 * whose silent state shows in the title bar.
 */
public class AudioTest extends TestCase
{
    private static final int TIMEOUT = 30 * 1000;

    public void testMetaTonesAndProfileFromSoundControls() throws Exception {
        SystemAppFixture.boot();
        // Out of the keyguard first, so the keys below reach the sound controls.
        SystemAppFixture.unguard();

        // The table is scanned up to its first null slot.
        for (int i = 0; MetaTone.mMetaNoise[i] != null; i++) {
            MetaTone slot = MetaTone.mMetaNoise[i];
            assertTrue("meta id 0x" + Integer.toHexString(slot.mID) + " has no tone " + slot.mOriginalToneID,
                    Meta.isInstalled(slot.mID));
        }

        Profile before = ProfileGallery.getCurrent();
        Profile first = ProfileGallery.get(0);
        Profile last = ProfileGallery.get(ProfileGallery.getSize() - 1);
        // Starting from the first profile, size - 1 wheel steps end on the last one.
        ProfileGallery.setCurrent(first.getName());
        try {
            // Menu held down while back goes down and up with the menu modifier: the F1+Escape
            // chord, then menu released.
            SystemAppFixture.key(EventType.EVENT_WIDGET_DOWN, EventType.DEVICE_BUTTON_MENU, 0, 0);
            SystemAppFixture.key(EventType.EVENT_WIDGET_DOWN, EventType.DEVICE_BUTTON_BACK, 0,
                    EventType.EVENT_MODIFIER_MENU_BUTTON);
            SystemAppFixture.key(EventType.EVENT_WIDGET_UP, EventType.DEVICE_BUTTON_BACK, 0,
                    EventType.EVENT_MODIFIER_MENU_BUTTON);
            SystemAppFixture.key(EventType.EVENT_WIDGET_UP, EventType.DEVICE_BUTTON_MENU, 0, 0);
            for (long end = System.currentTimeMillis() + TIMEOUT; !SoundControlsWindow.isActive(); ) {
                assertTrue("sound controls did not open", System.currentTimeMillis() < end);
                Thread.sleep(50);
            }
            // With 4 profiles, 3 wheel-down events move the selection from the first to the last.
            for (int i = 1; i < ProfileGallery.getSize(); i++) {
                SystemAppFixture.key(EventType.EVENT_WIDGET_DOWN, EventType.DEVICE_WHEEL, 0, 0);   // wheel down
            }
            // The wheel press picks the selected profile and closes the controls.
            SystemAppFixture.press(EventType.DEVICE_WHEEL_BUTTON);
            for (long end = System.currentTimeMillis() + TIMEOUT; SoundControlsWindow.isActive(); ) {
                assertTrue("sound controls did not close", System.currentTimeMillis() < end);
                Thread.sleep(50);
            }

            assertEquals(last.getName(), ProfileGallery.getCurrent().getName());
            // The profile's volumes must have reached the sound chip, not only the profile.
            assertEquals(last.getForegroundVolume(), AudioManager.getVolume(VolumeSelector.FOREGROUND));
            assertEquals(last.getBackgroundVolume(), AudioManager.getVolume(VolumeSelector.BACKGROUND));
            // the silent profile's icon (buzz, flash or mute) is up in the title bar
            assertEquals(0, last.getForegroundVolume());
            // Exactly one title bar icon is pending for the silent profile.
            assertEquals(1, NotificationManager.getVisiblePendingIcons(NotificationManager.TITLE_BAR_ICON_STATE, false).length);
        } finally {
            // Restores the profile the run started with for later tests.
            ProfileGallery.setCurrent(before.getName());
        }
    }

    public void testVolumeSetWhileMutedStaysSilent() {
        // The level is saved so it can be put back after unmuting.
        int level = VolumeManager.getVolume(VolumeSelector.BACKGROUND, true);
        VolumeManager.mute(VolumeSelector.BACKGROUND);
        try {
            // A volume set while muted must leave the output at 0.
            VolumeManager.setVolume(VolumeSelector.BACKGROUND, 80);
            assertEquals(0, AudioManager.getVolume(VolumeSelector.BACKGROUND));
        } finally {
            // Unmute comes before restoring the level, so the restored level is what plays.
            VolumeManager.unmute(VolumeSelector.BACKGROUND);
            VolumeManager.setVolume(VolumeSelector.BACKGROUND, level);
        }
    }
}
