/*
 * One thumbnail slot: a record and its bitmap, reused while the record stays on the page.
 */
package danger.ui.photopicker;

import danger.app.PhotoRecord;
import danger.ui.Bitmap;

class PhotoCachedEntry {
   public PhotoRecord   mRecord;
   public Bitmap        mBitmap;

   public PhotoCachedEntry(int width, int height) {
      mBitmap  = new Bitmap(width, height);
      mRecord = null;
   }
}
