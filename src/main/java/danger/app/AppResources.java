/*
 * Negative resource IDs for an application's name, class, flags, icons, splash screen and locale.
 */
package danger.app;

public interface AppResources
{
	public static final int ID_APP_NAME = -1001;
	public static final int ID_APP_CLASS = -1002;
	public static final int ID_APP_FLAGS = -1003;
	public static final int ID_LARGE_ICON = -1004;
	public static final int ID_SMALL_ICON = -1005;
	public static final int ID_SPLASH_SCREEN = -1006;
	public static final int ID_LOCALE = -1007;
}
