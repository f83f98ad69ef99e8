package danger.ui.photopicker;

import danger.app.DataStore;
import danger.app.EventType;
import danger.app.PhotoGallery;
import danger.app.PhotoRecord;
import danger.app.SystemAppFixture;
import danger.ui.Bitmap;
import danger.ui.ImageCodec;
import danger.ui.Pen;

import java.util.Calendar;

import junit.framework.TestCase;

/**
 * An app opens the photo picker: in the capture view a wheel press takes a photo from the
 * simulator's camera frames and the review view's Keep stores it in the gallery, where a rename is
 * stored too. A JPEG photo decodes to its thumbnail through ImageCodec.
 */
public class PhotoPickerTest extends TestCase
{
    public void testCameraPhotoIsKeptInGallery() throws Exception {
        // A one-slot array lets the runnable hand the picker out.
        final PhotoPicker[] picker = new PhotoPicker[1];
        SystemAppFixture.onSystemApp(new Runnable() {
            public void run() {
                picker[0] = new PhotoPicker("Camera", PhotoPicker.APP_MODE);
                picker[0].show();
                picker[0].setVisibleView(PhotoPicker.CAPTURE_VIEW, null);
            }
        });
        PhotoGallery gallery = PhotoGallery.instance();
        int before = gallery.getRecordCount();
        PhotoRecord photo = null;
        try {
            SystemAppFixture.press(EventType.DEVICE_WHEEL_BUTTON); // the shutter
            // This polls up to 5 s for the review view to take focus after the shutter.
            for (int i = 0; i < 50 && !(picker[0].getFocusedChild() instanceof PhotoReviewView); i++)
                Thread.sleep(100);
            assertTrue("review view shown", picker[0].getFocusedChild() instanceof PhotoReviewView);
            SystemAppFixture.press(EventType.DEVICE_WHEEL_BUTTON); // Keep
            // This polls up to 5 s for Keep to add a record.
            for (int i = 0; i < 50 && gallery.getRecordCount() == before; i++)
                Thread.sleep(100);
            assertEquals(before + 1, gallery.getRecordCount());

            // The new record is appended, so it sits at the old count.
            photo = gallery.getRecordAtIndex(before);
            assertEquals(PhotoRecord.STRING_DATA_TYPE, photo.getRawBitmapDataType());
            assertEquals(96, photo.getWidth());
            assertTrue(photo.getName(), photo.getName().endsWith(".sim"));
            assertEquals(Calendar.getInstance().get(Calendar.YEAR), photo.getDateCreated().getYear());
            // a rename reaches the store the next start reads the gallery from
            gallery.changeRecordName(photo, "Beach day");
            // The record is rebuilt from the shared store's raw data. The new name keeps the
            // ".sim" ending.
            assertEquals("Beach day.sim", new PhotoRecord(DataStore.findSharedDataStore("photoGallery").getRecordData(before)).getName());
        } finally {
            SystemAppFixture.onSystemApp(new Runnable() {
                public void run() {
                    // the browser view stops the capture view's preview thread
                    picker[0].setVisibleView(PhotoPicker.BROWSER_VIEW, null);
                    picker[0].hide();
                }
            });
            // A record is removed only if one was added.
            if (photo != null)
                gallery.removeRecord(photo);
        }

        // a JPEG photo: red left half, blue right half
        Bitmap image = new Bitmap(96, 72);
        Pen pen = image.createPen();
        pen.setColor(0xff0000);
        pen.fillRect(0, 0, 48, 72);
        pen.setColor(0x0000ff);
        pen.fillRect(48, 0, 96, 72);
        // 16 KB holds the encoded image, and encodeJPEG returns how many bytes it used at quality
        // 75.
        byte[] jpeg = new byte[16384];
        int length = ImageCodec.encodeJPEG(image, jpeg, 75);
        assertTrue(ImageCodec.isJPEG(jpeg, 0, length));
        Bitmap thumbnail = new PhotoRecord(jpeg, length, PhotoRecord.JPEGDATA_TYPE, 96, 72).getDecodedBitmap();
        // The thumbnail is 120 wide, so its halves meet at x 60. The point at x 20 is in the red
        // half and x 100 is in the blue half.
        assertEquals(120, thumbnail.getWidth());
        // JPEG is lossy, so each colour is only required to be above 0xc0 rather than exact.
        assertTrue(Integer.toHexString(thumbnail.getPoint(20, 45)), (thumbnail.getPoint(20, 45) >> 16 & 0xff) > 0xc0);
        assertTrue(Integer.toHexString(thumbnail.getPoint(100, 45)), (thumbnail.getPoint(100, 45) & 0xff) > 0xc0);
    }
}
