/*
 * Strings, bitmaps, a sound header and ring tones are read straight from the packed database on
 * the test thread; the alert, text input alert and dialog lookups run inside onSystemApp.
 */
package danger.app;

import danger.audio.Format;
import danger.audio.Tone;
import danger.ui.AlertWindow;
import danger.ui.Bitmap;
import danger.ui.DialogWindow;
import danger.ui.TextInputAlertWindow;

import junit.framework.TestCase;

/**
 * The packed system database, as the build makes it, read through ResourceDatabase's own
 * methods: one resource of each type the system looks up; windows are made on the system app.
 */
public class SystemResourcesTest extends TestCase
{
    public void testOneResourceOfEachType() throws Exception {
        ResourceDatabase db = PackedResourceDatabase.fromResource(PackedResourceDatabase.SYSTEM_DB);

        assertEquals("Monday", db.getString(-2001));
        assertEquals("en_US", db.getString(-1007));
        assertTrue(db.getStringArray(-9007).length > 0);

        Bitmap bitmap = db.getBitmap(-1108);
        assertEquals(22, bitmap.getWidth());
        assertEquals(11, bitmap.getHeight());
        assertEquals(8, db.getBitmapArray(-6000).length);

        byte[] head = new byte[4];
        // Four bytes of the sound resource are enough for Format.determineType to recognise the
        // WAV header.
        db.getResource(ResourceDatabase.RSRC_SOUND, -105).getBytes(head, 0, 4);
        assertEquals(Format.Type.WAV, Format.determineType(head));

        // An assertion failing inside run is caught by the fixture and rethrown on this thread, so
        // it still fails the test.
        SystemAppFixture.onSystemApp(new Runnable() {
            public void run() {
                AlertWindow alert = db.getAlert(-8003);
                assertNotNull(alert.getMessage());
                TextInputAlertWindow input = db.getTextInputAlert(-8020, null);
                assertNotNull(input);
                DialogWindow dialog = db.getDialog(-8000);
                assertNotNull(dialog);
            }
        });

        Tone[] tones = db.getRingToneArray(-100);
        assertTrue(tones.length > 1);
        assertNotNull(tones[0]);
    }
}
