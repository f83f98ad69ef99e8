package danger.system;

import java.util.Arrays;

import junit.framework.TestCase;

/**
 * The device's settings, written through Settings, are kept across a restart: a fresh store reads
 * back what was saved, and only that.
 */
public class SettingsTest extends TestCase
{
    public void testSavedSettingsSurviveRestoreIntoFreshStore() {
        Settings.setIntValue("TEST_INT", 42);
        Settings.setStringValue("TEST_STR", "hello");
        Settings.setByteValue("TEST_BYTES", new byte[] { 1, 2, 3 });
        Settings.save();
        // These changes are made after the save, so the restore must not bring them back.
        Settings.setIntValue("TEST_INT", 7);
        Settings.setStringValue("TEST_UNSAVED", "lost");

        // A fresh store stands in for a restart. It reads back only what save wrote: 42 rather
        // than 7, and no TEST_UNSAVED.
        Settings.installImpl(new SimSettings());
        Settings.restore();

        assertEquals(42, Settings.getIntValue("TEST_INT", 0));
        assertEquals("hello", Settings.getStringValue("TEST_STR"));
        assertTrue(Arrays.equals(new byte[] { 1, 2, 3 }, Settings.getByteValue("TEST_BYTES")));
        assertNull(Settings.getStringValue("TEST_UNSAVED"));
    }
}
