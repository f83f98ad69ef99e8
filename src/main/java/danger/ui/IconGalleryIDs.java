/*
 * Resource IDs for the icon bitmap arrays that IconGallery loads, with one ID for each family and
 * size pair.
 */
package danger.ui;

public interface IconGalleryIDs
{
    public static final int ID_ICON_CONTACTS_SMALL  = -6000;
    public static final int ID_ICON_CONTACTS_MEDIUM = -6100;
    public static final int ID_ICON_CONTACTS_LARGE  = -6200;

    public static final int ID_ICON_CALENDAR_SMALL  = -6300;
    public static final int ID_ICON_CALENDAR_MEDIUM = -6400;
    public static final int ID_ICON_CALENDAR_LARGE  = -6500;
}
