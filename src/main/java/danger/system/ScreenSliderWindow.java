/*
 * Contrast slider whose every value change is applied straight to the hardware and saved in
 * Settings. The contrast at construction time is kept so the slider's control that reports what -3
 * can put it back. Hiding the slider, or cancelling through that control, closes the owning
 * ScreenControlsWindow through its static close().
 */
package danger.system;

import danger.app.Event;
import danger.ui.Pen;
import danger.ui.SliderWindow;

class ScreenSliderWindow extends SliderWindow
{
	/**
	 * Field initializers run before the constructor body. This is the contrast in effect before
	 * ScreenControlsWindow calls setValue.
	 */
	int mInitialValue = Hardware.getContrast();

	public void setValue(int inValue)
	{
		super.setValue(inValue);
		Hardware.setContrast(inValue);
		Settings.setContrast(inValue);
	}

	public boolean receiveEvent(Event inEvent)
	{
		switch (inEvent.type)
		{
			case Event.EVENT_WIDGET_UP:
				switch (inEvent.what)
				{
					// Cancel path: both hardware and saved setting go back to the starting value,
					// bypassing setValue, and then the controls window closes.
					case -3:
						// Restore the contrast the slider started with
						Hardware.setContrast(mInitialValue);
						Settings.setContrast(mInitialValue);
						ScreenControlsWindow.close();
						return true;
				}
		}

		return super.receiveEvent(inEvent);
	}

	public void hide()
	{
		super.hide();
		// close() hides the dialog, which hides this slider again and calls close() once more.
		// That repeat call stops because the dialog's hide has already cleared the static
		// instance.
		ScreenControlsWindow.close();
	}

	public ScreenSliderWindow()
	{
		super("");
	}

	// Override the drawing of the frame as well
	protected void drawFrame(Pen inPen)
	{

	}
}
