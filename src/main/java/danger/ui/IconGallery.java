/*
 * Holds system icon bitmap arrays, loaded once when the class is first used, in one table per
 * size. Each table has one row per family. Lookups go by size, then family, then index. Any
 * combination that is not valid gives null or a count of 0 instead of an exception.
 */
package danger.ui;

import danger.app.ResourceDatabase;

public class IconGallery implements IconGalleryIDs
{
    /**
     * Rows must follow the FAMILY_ constants: contacts is row 0 and calendar is row 1.
     */
    static Bitmap[][] mFamiliesLarge  = { 
    	ResourceDatabase.getSysBitmapArray(ID_ICON_CONTACTS_LARGE),
    	ResourceDatabase.getSysBitmapArray(ID_ICON_CALENDAR_LARGE)
    	};
    static Bitmap[][] mFamiliesMedium = { 
    	ResourceDatabase.getSysBitmapArray(ID_ICON_CONTACTS_MEDIUM),
    	ResourceDatabase.getSysBitmapArray(ID_ICON_CALENDAR_MEDIUM),
    	};
    static Bitmap[][] mFamiliesSmall  = { 
    	ResourceDatabase.getSysBitmapArray(ID_ICON_CONTACTS_SMALL),
    	ResourceDatabase.getSysBitmapArray(ID_ICON_CALENDAR_SMALL),
    	};

    public static final int FAMILY_CONTACTS = 0;
    public static final int FAMILY_CALENDAR = 1;

    public static final int ICON_NONE = 0;

    public static final int SIZE_LARGE  = 0;
    public static final int SIZE_MEDIUM = 1;
    public static final int SIZE_SMALL  = 2;

    public static Bitmap getIcon(int family, int size, int index)
    {
        Bitmap ret = null;
        try
        {
            // An unknown size makes getFamilies return null, so indexing it throws. A family or
            // index out of range also throws. Both are caught, and the result is null.
            ret = getFamilies(size)[family][index];
        }
        catch (Exception e)
        {
            ret = null;
        }
        return ret;
    }

    public static int getIconCount(int family, int size)
    {
        int count = 0;
        try
        {
            // The same failures give a count of 0.
            count = getFamilies(size)[family].length;
        }
        catch (Exception e)
        {
            count = 0;
        }
        return count;
    }

    private static final Bitmap[][] getFamilies(int size)
    {
        Bitmap[][] ret = null;
        switch (size)
        {
            case SIZE_LARGE:
                ret = mFamiliesLarge;
                break;
            case SIZE_MEDIUM:
                ret = mFamiliesMedium;
                break;
            case SIZE_SMALL:
                ret = mFamiliesSmall;
                break;
        }
        // Returns null for any size other than the three SIZE_ constants.
        return ret;
    }
}
