package danger.ui.photopicker;

import danger.SystemStrings;
import danger.app.Application;
import danger.app.Event;
import danger.app.Listener;
import danger.app.PhotoGallery;
import danger.app.PhotoRecord;
import danger.app.ResourceDatabase;
import danger.app.ResourceIDs;
import danger.app.SettingsDB;
import danger.internal.BitmapIDs;
import danger.system.Config;
import danger.system.Hardware;
import danger.system.Strings;
import danger.ui.AlertWindow;
import danger.ui.EventManager;
import danger.ui.Menu;
import danger.ui.Pen;
import danger.ui.Rect;
import danger.ui.Screen;
import danger.ui.ScreenWindow;
import danger.util.format.StringFormat;

/**
	The PhotoPicker class is the top-level view for the 
	photo picker.  Other views are added as subviews of this 
	class.
	<p>
	This view supports two usages: DIALOG_MODE or APP_MODE.  In
	DIALOG_MODE, the photopicker can perform actions on-behalf of
	an object maintained by an external application.  For example,
	the photopicker can be presented as a dialog to allow the user
	to select a photo or photos to send as an email attachment.
	These photos are returned based on the event supplied in the
	{@link #setEvent(Listener,int,int,int) }
	method.
	<p>
	The photopicker is more versatile in APP_MODE.  The PhotoPicker
	can take over the entire display and all applications can be
	terminated and resumed.  For example, if the photo does not 
	represent a file attachment for an email message, but instead
	represents, say, a participant in an Address Book application, you 
	may want to allow the participant view photos before, during,
	and after the photopicker display.  Or you may want to allow
	the user to take pictures or launch other applications without
	terminating the photopicker.
 */
public class PhotoPicker extends ScreenWindow implements PhotoPickerCommands,
								BitmapIDs,
								SystemStrings,
								ResourceIDs{
    /*
		PRIVATE DATA
    */

	// UI parameters
	final static int SHADOW_ARC_SIZE = 7;
	final static int FRAME_ARC_SIZE = 7;
	final static int INNER_FRAME_ARC_SIZE = 5;
	final static int TITLE_ARC_SIZE = 3;
	final static int TITLEBAR_HEIGHT = 16;
	final static int LEFT_MARGIN = 5;

	// UI Views
	public static final int BROWSER_VIEW		= 1;
	public static final int ZOOM_IMAGE_VIEW		= 2;
	public static final int CAPTURE_VIEW		= 3;
	public static final int REVIEW_VIEW			= 4;

	// Modes
	public static final int DIALOG_MODE = 1;
	public static final int APP_MODE = 2;


	private int mVisibleView;
	private int mMode;
	private int mExitEventType;
	private int mExitEventWhat;
	private int mExitEventData;
	private int mMaxSelectionCount;
	private boolean mPollingMicjack;

	private Listener mExitListener;
	private PhotoGalleryProxy mGalleryProxy;
	private SettingsDB mSettings;
	private String mTitle;
	private PhotoBaseView mCurrentView;

	private PhotoBrowserView	mBrowserView;
	private PhotoCaptureView	mCaptureView;
	private PhotoReviewView		mReviewView;
	private PhotoZoomView		mZoomView;
	private PhotoThumbnailView	mThumbnailView;
	private PhotoImageCounterView mImageCounterView;


    /*
		PUBLIC METHODS
    */

	// javadoc inherited
	public void adjustActionMenuState() {
		Menu menu = getActionMenu();
		if (mCurrentView != null) {
			mCurrentView.adjustActionMenuState(menu);
		}
	}

	public boolean receiveEvent(Event event) {
		switch (event.type) {
			case Event.EVENT_CAMERA_STATUS:
				// micjack attached (-1) or detached (-2)
				if (event.what == -1 &&
					(mVisibleView == BROWSER_VIEW || mVisibleView == ZOOM_IMAGE_VIEW) &&
					mPollingMicjack) {
					setVisibleView(CAPTURE_VIEW, null);
				} else if (event.what == -2 &&
					mVisibleView == CAPTURE_VIEW) {
					setVisibleView(BROWSER_VIEW, null);
				}
				return true;
			case CMD_SET_VISIBLE_VIEW:
				setVisibleView(event.data, event.argument);
				return true;
			case CMD_EMAIL_MARKED:
				handleEmailMarked();
				return true;
			case CMD_EXIT_PICKER:
				handleExitPicker();
				return true;
		}

		return super.receiveEvent(event);
	}

	// javadoc inherited
	public boolean eventShortcut(char key, Event event) {
		if (key < '\u0001') {
			return false;
		}

		if (key == 'w') {
			PhotoGallery.instance().debugSendUpdateAll();
			return true;
		} else if (key == 'q') {
			PhotoGallery.instance().validatePhotos();
			return true;
		}
	
		return super.eventShortcut(key, event);
	}

	// javadoc inherited
	public void paint(Pen pen) {
		Rect bounds = getBounds();

		pen.setColor(Screen.isColor() ? 0 : 16777215);
		pen.fillRect(bounds);

		pen.setColor(mStyle.getColor(47));
		bounds.left += 2;
		bounds.top += 2;
		pen.fillRoundRect(bounds, SHADOW_ARC_SIZE, SHADOW_ARC_SIZE);
		bounds.translate(-2, -2);

		pen.setColor(mStyle.getColor(35));
		pen.fillRoundRect(bounds, FRAME_ARC_SIZE, FRAME_ARC_SIZE);

		bounds.inset(2);
		pen.setColor(mStyle.getBackgroundColor(false));
		pen.fillRoundRect(bounds, INNER_FRAME_ARC_SIZE, INNER_FRAME_ARC_SIZE);

		bounds.inset(2);
		pen.setColor(mStyle.getColor(32));
		pen.fillRoundRect(bounds, TITLE_ARC_SIZE, TITLE_ARC_SIZE);

		int x = bounds.left + LEFT_MARGIN + 2;
		String title = "";
		if (mMode == DIALOG_MODE) {
			title = mTitle + ":";
		}

		switch (mVisibleView) {
			case BROWSER_VIEW:
				title += Strings.get(-9092);
				break;
			case ZOOM_IMAGE_VIEW:
				title += Strings.get(-9091);
				break;
			case CAPTURE_VIEW:
			case REVIEW_VIEW:
				title += Strings.get(-9027);
				break;
		}

		pen.setFont(getTitleFont());
		pen.setColor(mStyle.getColor(31));
		pen.setTextOutlineColor(mStyle.getColor(33));
		pen.drawText(x, bounds.top + TITLEBAR_HEIGHT - getTitleFont().getDescent() - 3, title);
		pen.setTextOutlineColor(mStyle.getBackgroundColor(false));

		bounds.top += TITLEBAR_HEIGHT;
		bounds.bottom -= 19;
		pen.setColor(getBackgroundColor());
		pen.fillRect(bounds);
		paintChildren(pen);
	}

	// javadoc inherited
	public void applicationResumed() {
		// restart polling for the Micjack if we are on top of the app stack
		if (isVisible()) {
			pollMicjack(true);
		}

		// In APP_MODE, show the CaptureView on resume if the micjack
		// is attached, unless a photo is being reviewed.
		if (mMode == APP_MODE && mVisibleView != REVIEW_VIEW && 
			Hardware.getMicjackStatus() == 2) {
			setVisibleView(CAPTURE_VIEW,null);
		}

		// Handle the special case where we are already in the capture 
		// view when we are resumed.  In this case, we need to turn
		// on the preview again.
		if (mVisibleView == CAPTURE_VIEW) {
			mCaptureView.startCaptureThread();
		}
	}

	// javadoc inherited
	public void applicationSuspended() {
		// if application is suspending, stop polling for the Micjack so
		// that we run in the background.
		pollMicjack(false);
	}

	// javadoc inherited
	public void show() {
		super.show();
		pollMicjack(true);
	}

	// javadoc inherited
	public void hide() {
		super.hide();
		pollMicjack(false);
	}

	/**
		Manages the Micjack poller to enable yielding of CPU
		cycles when the PhotoPicker is not on top of the stack.
	*/
	private final void pollMicjack(boolean enable) {
		if (enable != mPollingMicjack) {
			Hardware.pollMicjack(enable);
			mPollingMicjack = enable;
		}
	}

	/**
		Gets the mode this photopicker is operating in.  The mode
		can either be DIALOG_MODE or APP_MODE.  In DIALOG_MODE,
		the photopicker can perform actions on-behalf of the object
		that launched the dialog and then exit.  In APP_MODE, the picker
		supports typical app features such as being able to quit and 
		resume applications so that the user can carry out different
		actions concurrently.
		@returns the mode the photopicker is running in
	*/
	public int getMode() {
		return mMode;
	}

	/**
		Sets the maximum number of photos the user can select in
		DIALOG_MODE. By default, the user can select as many photos
		as desired.
		@param maximumCount the maximum number of photos the user
		can select.
	*/
	public void setMaxSelectionCount(int maximumCount) {
		mMaxSelectionCount = maximumCount;
	}

	/**
		Sets the event delivered to <code>listener</code> when the user
		selects the "Done" button.
		The uids of the selected PhotoRecords are delivered as
		an int array in the <code>argument</code> field of the event.
		@param listener the Listener to receive the event
		@param eventType the event type to send to <code>listener</code>
		@param eventWhat the event "what" field to assign.
		@param eventData the event "data" field to assign
	*/
	public void setEvent(Listener listener, int eventType, int eventWhat, int eventData) {
		mExitListener = listener;
		mExitEventType = eventType;
		mExitEventWhat = eventWhat;
		mExitEventData = eventData;
	}

	/**
		Sets the event delivered to <code>listener</code>.
		@param listener the Listener to receive the event
		@param eventType the event type to send to <code>listener</code>
	*/
	public void setEvent(Listener listener, int eventType) {
		setEvent(listener, eventType, 0, 0);
	}

	/**
		Sets the current view to <code>view</code>.  The <code>argument</code>
		is only used when <code>view</code> is REVIEW_VIEW.
		@param view the new view to put on top
		@param argument an argument assigned to the new view. <code>argument</code>
		can be are reference to a PhotoRecord (when in REVIEW_VIEW) or null.
	*/
	public void setVisibleView(int view, Object argument) {
		if (mVisibleView != view) {
			switch (view) {
				case BROWSER_VIEW:
					setTitle("PhotoPicker-BrowserView");

					// hide the other views, if necessary
					mZoomView.hide();
					mCaptureView.hide();
					mReviewView.hide();

					// show the browser view
					mBrowserView.show();
					mThumbnailView.setViewMode(1);
					mThumbnailView.show();
					setFocusedChild(mBrowserView);
					mCurrentView = mBrowserView;
					mVisibleView = view;

					// store the visible view setting
					PhotoPickerPrefs.getInstance().setLastVisibleView(BROWSER_VIEW);
					break;

				case ZOOM_IMAGE_VIEW:
					setTitle("PhotoPicker-FullScreenView");

					// hide browser view, if necessary
					mBrowserView.hide();
					mCaptureView.hide();
					mReviewView.hide();

					// show the zoom view
					mZoomView.show();
					mThumbnailView.setViewMode(2);
					mThumbnailView.show();
					setFocusedChild(mZoomView);
					mCurrentView = mZoomView;
					mVisibleView = view;

					// store the visible view setting
					PhotoPickerPrefs.getInstance().setLastVisibleView(ZOOM_IMAGE_VIEW);
					break;

				case CAPTURE_VIEW:
					// don't open the capture view if we are not
					// attached to the micjack.
					if (Hardware.getMicjackStatus() != 2
							&& !Config.SIMULATOR()) {
						// show alert
						ResourceDatabase.getSysAlert(-8007).show();
						break;
					}
					setTitle("PhotoPicker-CaptureView");

					// hide browser/image view, if necessary
					mBrowserView.hide();
					mZoomView.hide();
					mThumbnailView.hide();
					mReviewView.hide();

					// show the capture view
					mCaptureView.show();
					setFocusedChild(mCaptureView);
					mCurrentView = mCaptureView;
					mVisibleView = view;
					break;

				case REVIEW_VIEW:
					setTitle("PhotoPicker-ReviewView");

					// hide browser/image view, if necessary
					mBrowserView.hide();
					mZoomView.hide();
					mThumbnailView.hide();

					// hide the capture view
					mCaptureView.hide();

					// set the record to review and then show it
					mReviewView.setRecord((PhotoRecord)argument);
					mReviewView.show();
					setFocusedChild(mReviewView);
					mCurrentView = mReviewView;
					mVisibleView = view;
					break;
			}
		}
	}


	/*
		PRIVATE METHODS
	*/

	/**
		This method handles the event generated by the Done button.
		When the Done button is pressed, the uids of the selected
		PhotoRecords are delivered to the object that launched
		the PhotoPicker.
	*/
	private final void handleEmailMarked() {
		// get the array of selected uids
		int[] uids = mGalleryProxy.getSelectedUids();

		// check to make sure we didn't exceed the maximum
		// selection count. Only do this in DIALOG_MODE.
		if (mMode == DIALOG_MODE) {
			if (uids.length > mMaxSelectionCount) {
				// show alert that user can only select up to
				// mMaxSelectionCount photos
				AlertWindow alert = ResourceDatabase.getSysAlert(-8033);
				String text = mMaxSelectionCount > 1 ? Strings.get(-9048) : Strings.get(-9019);

				alert.setMessage(StringFormat.withFormat(text, Integer.toString(uids.length), Integer.toString(mMaxSelectionCount)));
				alert.show();
				return;
			}
			hide();
		}

		// alert the listener
		if (mExitListener != null) {
			Event event = new Event(mExitListener, mExitEventType, mExitEventWhat, mExitEventData, uids);
			mExitListener.sendEvent(event);
		}

		// unselect all photos after delivering
		mGalleryProxy.unselectAllImages();
	}

	/**
		This method handles the event when the user presses the
		back button.  The PhotoPicker exits, but does
		not perform any further operation (i.e. emailing photos)
		to the object that launched this view in DIALOG_MODE.
	*/
	private final void handleExitPicker() {
		if (mMode == DIALOG_MODE) {
			hide();
		} else {
			Application.getCurrentApp().returnToLauncher();
		}
	}


	/*
		CONSTRUCTORS
	*/

	/**
		Constructs a PhotoPicker with a default title of "Camera". The mode 
		defaults to DIALOG_MODE.
	*/
	public PhotoPicker() {
		this("Camera"); //$NON-LOC$
	}

	/**
		Constructs a PhotoPicker.  The title is drawn in the view header.
		The mode defaults to DIALOG_MODE.
	*/
	public PhotoPicker(String title) {
		this(title, DIALOG_MODE);
	}

	/**
		Constructs a PhotoPicker.  The title is drawn in the view header.
		@param title the title displayed in the title bar of this view
		@param mode the mode the photopicker is operating in.  This
		can either be DIALOG_MODE or APP_MODE.
	*/
	public PhotoPicker(String title, int mode) {
		int spacing = 4;
		int buttonSpacing = 2;
		int imageCounterTopOffset = 4;
		int imageCounterRightOffset = 8;
		int imageCounterHeight = 13;
		int thumbnailViewSize = 19;
		int thumbnailAreaSpacing = 10;
		int titleBarHeight = 18;

		// don't use title bar
		setFullScreen(true);
		mGalleryProxy = new PhotoGalleryProxy();

		// initialize local fields
		mTitle = title;
		mMode = mode;

		// set an extremely high default in the event that this
		// object is running in APP_MODE
		mMaxSelectionCount = Integer.MAX_VALUE;

		// init the settings
		PhotoPickerPrefs pPrefs = PhotoPickerPrefs.getInstance();

		// add the image browser view
		int browserViewWidth = getWidth() - spacing * 2 - buttonSpacing; 
		int browserViewHeight = getHeight() - titleBarHeight - 
								thumbnailViewSize - buttonSpacing - spacing; 

		mBrowserView = new PhotoBrowserView(mGalleryProxy);
		mBrowserView.setSize(browserViewWidth, browserViewHeight);
		mBrowserView.setPosition(spacing, titleBarHeight);

		// add the full-screen capture view
		mCaptureView = new PhotoCaptureView(mGalleryProxy);
		mCaptureView.setSize(browserViewWidth, 
									browserViewHeight + spacing);
		mCaptureView.setPosition(spacing, 
									titleBarHeight + imageCounterTopOffset / 2 );

		// add the zoom view
		mZoomView = new PhotoZoomView(mGalleryProxy);
		mZoomView.setSize(browserViewWidth, browserViewHeight); 
		mZoomView.setPosition(spacing, titleBarHeight);

		// add the review view that allows user to change name of photo
		mReviewView = new PhotoReviewView(mGalleryProxy);
		mReviewView.setSize(browserViewWidth, browserViewHeight + spacing);
		mReviewView.setPosition(spacing, titleBarHeight + imageCounterTopOffset / 2);

		// add the image counter view
		mImageCounterView = new PhotoImageCounterView(mGalleryProxy);
		mImageCounterView.setTransparent(true);
		mImageCounterView.setSize(getWidth() / 2, imageCounterHeight);
		mImageCounterView.setTop(imageCounterTopOffset);
		mImageCounterView.setRight(getWidth() - imageCounterRightOffset - 1);
		mImageCounterView.show();

		// add the thumbnail area (used for scrolling thumbnail and for 
		// previous/next navigation while in zoom mode)
		mThumbnailView = new PhotoThumbnailView(mGalleryProxy);
		mThumbnailView.setSize(browserViewWidth - thumbnailAreaSpacing, 
			thumbnailViewSize);

		// set its position to begin just below the zoom view.
		mThumbnailView.setPosition(thumbnailAreaSpacing, 
			mZoomView.getFrame().bottom);
		mThumbnailView.show();

		// add all the views to the view hierarchy
		addChild(mBrowserView);
		addChild(mCaptureView);
		addChild(mZoomView);
		addChild(mReviewView);
		addChild(mThumbnailView);
		addChild(mImageCounterView);

		// If the micjack is attached, show the CaptureView first;
		// otherwise restore the last visible view.
		if (Hardware.getMicjackStatus() == 2) {
			setVisibleView(CAPTURE_VIEW, null);
		} else {
			setVisibleView(pPrefs.getLastVisibleView(), null);
		}

		// register for events
		EventManager.registerForCameraEvents(this);
	}
}
