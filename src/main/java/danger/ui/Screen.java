/*
 * Holds the screen root, its size and color space, and the front application in static fields, and
 * passes most queries to WindowManager. Until installScreen runs, the size reads 240 by 160 and
 * the color space 0.
 */
package danger.ui;

import danger.app.Application;
import danger.system.Hardware;
import danger.system.ScreenControlsWindow;
import danger.system.SoundControlsWindow;
import danger.system.SysApp;
import danger.util.DEBUG;

public class Screen {
	static ScreenImpl sRoot;
	static Application sCurrentApp;
	static int sWidth = 240;
	static int sHeight = 160;
	static int sColorSpace = 0;

	public static void installScreen(ScreenImpl root) {
		// Only the first call installs a root and boots WindowManager; later calls are ignored.
		if (sRoot == null) {
			sRoot = root;
			sWidth = root.getWidth();
			sHeight = root.getHeight();
			sColorSpace = Hardware.getScreenColorSpace();
			DEBUG.p(new StringBuffer("InstallScreen() Screen Colorspace is ").append(sColorSpace).toString());
			WindowManager.boot();
		}

	}

	public static void initializeTitlebar() {
		// Any exception from title bar setup is logged and swallowed, so startup continues without
		// a title bar.
		try {
			TitleBar titleBar = TitleBar.getInstance();
			titleBar.show();
		} catch (Exception e) {
			DEBUG.p("Screen.InitializeTitlebar() caught exception...");
		}

	}

	public static int getWidth() {
		return sWidth;
	}

	public static int getHeight() {
		return sHeight;
	}

	public static int getColorSpace() {
		return sColorSpace;
	}

	public static boolean isColor() {
		return ColorSpace.isColor(getColorSpace());
	}

	public static void setFrontApplication(Application app) {
		// Null and the already-current application are ignored, so WindowManager.show runs only on
		// a change.
		if (app != null) {
			if (sCurrentApp != app) {
				sCurrentApp = app;
				WindowManager.show(app);
			}
		}
	}

	public static Window getActiveAppWindow() {
		return WindowManager.getActiveScreenWindow();
	}

	/**
	 * With no active window, nothing is blocked.
	 */
	public static boolean chooserIsBlocked() {
		Window activeWindow = WindowManager.getActiveWindow();
		boolean blocked = false;
		if (activeWindow != null) {
			blocked = activeWindow.blocksChooser();
		}

		return blocked;
	}

	public static boolean floatingControlsAreBlocked() {
		Window activeWindow = WindowManager.getActiveWindow();
		boolean blocked = false;
		if (activeWindow != null) {
			blocked = activeWindow.blocksFloatingControls();
		}

		return blocked;
	}

	public static void hideFloatingControls() {
		SoundControlsWindow.close();
		ScreenControlsWindow.close();
		SysApp.closeNetStatDialog();
	}

	public static boolean isScreenWindowActive(ScreenWindow window) {
		return WindowManager.isScreenWindowActive(window);
	}

	public static boolean isWindowActive(Window window) {
		return WindowManager.isWindowActive(window);
	}

	public static boolean isApplicationActive(Application application) {
		return WindowManager.isApplicationActive(application);
	}

	public static int getTitleBarHeight() {
		TitleBar titleBar = TitleBar.getInstance();
		// A hidden title bar reports height 0, so callers can subtract it unconditionally.
		return !titleBar.isVisible() ? 0 : titleBar.getHeight();
	}

	public static boolean validColorSpace(int colorSpace) {
		// Accepts exactly four color space codes; any other value is rejected.
		switch (colorSpace) {
			case 259:
			case 265:
			case 519:
			case 520:
				return true;
			default:
				return false;
		}
	}
}
