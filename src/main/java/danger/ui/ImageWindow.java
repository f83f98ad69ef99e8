package danger.ui;

import danger.app.Event;

/**
 * A ImageWindow is a window showing an ImageView inside a ScrollView.
 */
public class ImageWindow extends ScreenWindow
{
	ScrollView mView = new ScrollView();
	
	public void setFullScreen(boolean fullScreen)
	{
		// The scroll view is resized to match the window's new full-screen or normal size.
		super.setFullScreen(fullScreen);

		// Guards against a superclass constructor calling this before mView is initialized.
		if (mView != null) {
			mView.setActualSize(getWidth(), getHeight());
		}
	}
	
	/**
	 * Sets the window's image.
	 */
	public void setImage(Bitmap image)
	{
		// A null image is ignored; each call with an image adds another ImageView, and earlier
		// ones are not removed.
		if (image == null) {
			return;
		}
		ImageView view = new ImageView(image);
		view.setSize(image.getWidth(), image.getHeight());
		view.setPosition(0, 0);
		mView.addChild(view);
		view.show();
		mView.setFocusedChild(view);
	}

	public boolean eventWidgetUp(int type, Event origEvent)
	{		
		switch (type)
		{
		// -3 closes the window.
		case -3:
			hide();
			return true;
			
		default:
			return super.eventWidgetUp(type, origEvent);
		}
	}

	/**
	 * Create an ImageWindow with no image.
	 */
	public ImageWindow()
	{
		this(null);
	}
	
	/**
	 * Create an ImageWindow with the specified image.
	 */
	public ImageWindow(Bitmap image)
	{
		mView.setPosition(0, 0);
		// The scroll view takes the window size at construction time.
		mView.setActualSize(getWidth(), getHeight());
		addChild(mView);
		mView.show();
		setFocusedChild(mView);

		setImage(image);
	}
}
