package danger.system;

import danger.app.ResourceDatabase;
import danger.ui.Bitmap;

/**
 * Looks up bitmaps in the system resource database.
 */
public class Bitmaps
{
    /**
     * Returns the system bitmap with the given id, or null when there is none.
     */
    public static Bitmap get(int id)
    {
        // Every call goes to the resource database. Nothing is cached here.
        return ResourceDatabase.getSysBitmap(id);
    }
}
