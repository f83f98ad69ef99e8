/*
 * Shows a bottom-of-screen dialog whose only control is a separate ScreenSliderWindow that adjusts
 * display contrast. A single static instance is created on demand by create(), re-shown by
 * bringToFront() and dropped by close() or by the idle auto-hide. Dialog and slider are shown and
 * hidden together. Hiding either one ends up in close(), so both disappear and the next create()
 * builds a fresh window with a freshly captured starting contrast.
 */
package danger.system;

import danger.SystemStrings;
import danger.ui.DialogWindow;
import danger.ui.Screen;

public class ScreenControlsWindow extends DialogWindow implements SystemStrings
{
	/**
	 * Overwritten with the hardware range every time a window is constructed.
	 */
	private static int sContrastSliderMin;
	private static int sContrastSliderMax;
	/**
	 * Read without the lock in isActive and close; only create and bringToFront synchronize on
	 * mDisplayLock.
	 */
	private static ScreenControlsWindow mInstance = null;
	private static Object mDisplayLock = new Object();
	ScreenSliderWindow mSliderWindow;

	protected void positionDialog()
	{
		// Center bottom in parent
		centerHorizontal();
		setTop(Screen.getHeight() - getHeight());

		// position the slider just below the title bar, centered horizontally
		mSliderWindow.setPosition(getLeft()-6 + (getWidth() - mSliderWindow.getWidth())/2, getTop() + getTitleBarHeight());
	}

	public static void create()
	{
		// In key-guard mode neither the window nor the backlight is touched.
		if(SysApp.inKeyGuardMode())
			return;

		synchronized(mDisplayLock)
		{
			if(mInstance == null)
				mInstance = new ScreenControlsWindow();

			mInstance.show();
		}
		// The backlight is turned on outside the lock, after the window is shown.
		SysApp.activateBacklight();
	}

	public static void bringToFront()
	{
		if(SysApp.inKeyGuardMode())
			return;

		synchronized(mDisplayLock)
		{
			if(mInstance != null)
				mInstance.show();
		}
	}

	public static boolean isActive()
	{
		return (mInstance != null);
	}

	public static void close()
	{
		if(mInstance != null)
		{
			mInstance.hide();
			mInstance = null;
		}
	}

	public void hide()
	{
		// mInstance must be cleared before the slider is hidden. The slider's hide calls close(),
		// and with mInstance already null that call returns at once instead of hiding this window
		// again.
		mInstance = null;
		mSliderWindow.hide();
		super.hide();
	}

	public void show()
	{
		super.show();
		mSliderWindow.show();
	}

	protected void autoHide()
	{
		// Routing through close() makes an idle timeout also drop the static instance.
		close();
		return;
	}

	public ScreenControlsWindow()
	{
		// The title resource is chosen by whether the screen is color.
		super(Strings.get(Screen.isColor() ? -9020 : -9045));

		sContrastSliderMin = Hardware.getContrastMin();
		sContrastSliderMax = Hardware.getContrastMax();

		mSliderWindow = new ScreenSliderWindow();
		mSliderWindow.setMinValue(sContrastSliderMin);
		mSliderWindow.setMaxValue(sContrastSliderMax);
		// The slider's setValue also writes the value to the hardware and to Settings. Setting the
		// current contrast here therefore rewrites the same value.
		mSliderWindow.setValue(Hardware.getContrast());

		// The dialog takes the slider's width, so positionDialog's centering lines the two up.
		setWidth(mSliderWindow.getWidth());
		autoHideIfIdle(true);
		getCancelButton().hide();
	}
}
