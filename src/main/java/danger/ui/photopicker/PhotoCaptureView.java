package danger.ui.photopicker;

import danger.SystemStrings;
import danger.app.Event;
import danger.app.PhotoRecord;
import danger.app.ResourceDatabase;
import danger.app.ResourceIDs;
import danger.audio.Sound;
import danger.internal.BitmapIDs;
import danger.system.Bitmaps;
import danger.system.Config;
import danger.system.Hardware;
import danger.system.Strings;
import danger.system.SysApp;
import danger.system.SystemTimer;
import danger.ui.AlertWindow;
import danger.ui.Bitmap;
import danger.ui.Button;
import danger.ui.IconPicker;
import danger.ui.ImageCodec;
import danger.ui.Layout;
import danger.ui.Menu;
import danger.ui.Pen;
import danger.ui.Rect;
import danger.ui.View;
import danger.util.DEBUG;

class PhotoCaptureView extends PhotoBaseView
	implements PhotoPickerCommands, Runnable, BitmapIDs, SystemStrings, ResourceIDs
{

	private final static int CMD_PAINT_BUFFER = 9000;

	private Rect		mFrameRect;

	private Button		mOkButton;
	private Button		mFlipButton;
	private IconPicker 	mIconPicker;
	private ShutterView	mShutterView;

	private Thread		mThread;
	private boolean		mIsRunning = false;
	private boolean		mKeepDrawing = true;

	private Bitmap		mScaledBitmap;
	private Bitmap		mRawBitmap;
	private Bitmap 		mErrorBitmap;
	private Bitmap[]	mFrames;
	private int			mCurrentBuffer = 0;
	private boolean[]	mFrameFlip; // parallel array to mFrames
	private byte[] 		mEncodedData;

	// these variables are guarded by mFrames
	private int			mPaintIndex; // NOTE: may be -1 if no paint is pending!
	private int			mNewestIndex; // NOTE: may be -1 if no pending frames!
	private boolean		mPaintPending;

	private boolean		mFlipImage = false;
	private boolean		mButtonsDisabled = false;
	private int			mMode = 0;

	// simulator test data
	private byte[] 		mSimulatorBuffer;
	private Object		mSimulatorLock = new Object();
	private int			mSimulatorWhichData;

	private static Object	sCaptureLock = new Object();

	public void onAddedToParent()
	{
		super.onAddedToParent();

		// restore saved settings
		if (mParent != null) {
			mFlipImage = PhotoPickerPrefs.getInstance().getFlipImageSetting();
			mMode = PhotoPickerPrefs.getInstance().getCaptureModeSetting();
		}

		// button panel
		Bitmap bitmap;

		// create shutter button
		bitmap = Bitmaps.get(ID_ICON_PHOTO_CAPTURE_BUTTON);
		mOkButton = new Button(bitmap, Strings.get(-9027));
		mOkButton.setBitmapAlignment(1);
		mOkButton.setPosition(mFrameRect.right + 6, mFrameRect.top + 6);
		mOkButton.setEvent(new Event(this, CMD_CAPTURE_PHOTO, 0, 0, null));
		mOkButton.show();
		addChild(mOkButton);

		// create the flip button
		bitmap = Bitmaps.get(ID_ICON_PHOTO_FLIP);
		mFlipButton = new Button(bitmap, Strings.get(-9089));
		mFlipButton.setBitmapAlignment(1);
		mFlipButton.setEvent(new Event(this, CMD_FLIP_IMAGE, 0, 0, null));
		mFlipButton.show();
		addChild(mFlipButton);
		Layout.alignLeft(mFlipButton, mOkButton);
		Layout.positionBelow(mFlipButton, mOkButton, 6);

		// add the mode picker
		mIconPicker = new IconPicker(1, 50);
		bitmap = Bitmaps.get(ID_ICON_PHOTO_CAPTURE_REVIEW);
		mIconPicker.addIcon(bitmap);
		bitmap = Bitmaps.get(ID_ICON_PHOTO_CAPTURE_CONTINUOUS);
		mIconPicker.addIcon(bitmap);
		mIconPicker.setEvent(this, CMD_CHANGE_CAPTURE_MODE, 0, null);
		mIconPicker.show();
		mIconPicker.setValue(mMode);
		addChild(mIconPicker);
		Layout.alignLeft(mIconPicker, mFlipButton);
		Layout.positionBelow(mIconPicker, mFlipButton, 6);
	}

	public void adjustActionMenuState(Menu menu)
	{
		menu.removeAllItems();
		menu.addItem(Strings.get(-9342), CMD_SET_VISIBLE_VIEW, 1, null, getParent()).setShortcut('\u0002');
	}

	public void show()
	{
		// blank out the preview bitmap
		Pen pen = mScaledBitmap.createPen();
		pen.setColor(0xaaaaaa);
		pen.fillRect(0, 0, mScaledBitmap.getWidth(), mScaledBitmap.getHeight());

		// start the capture thread
		setFocusedChild(mOkButton);
		startCaptureThread();
		super.show();

	}


	public void hide()
	{
		stopCaptureThread();
		super.hide();
	}

	// events

	public boolean receiveEvent(Event event)
	{
		switch(event.type) {
			// flip
			case(CMD_FLIP_IMAGE):
				mFlipImage = !mFlipImage;
				PhotoPickerPrefs.getInstance().setFlipImageSetting(mFlipImage);
				if (mFlipButton.isFocused()) {
					setFocusedChild(mOkButton);
				}
				return true;

			// shutter
			case(CMD_CAPTURE_PHOTO):
				synchronized(mShutterView) {
					mShutterView.Shutter();
				}
				return true;

			// mode picker changed
			case(CMD_CHANGE_CAPTURE_MODE):
				setCaptureMode(mIconPicker.getValue());
				if (mIconPicker.isFocused()) {
					setFocusedChild(mOkButton);
				}
				return true;

				// mode changed
			case(CMD_SET_CAPTURE_MODE):
				setCaptureMode(event.data);
				return true;

				// paint the preview bitmap
				// must be done in UI thread
			case(CMD_PAINT_BUFFER):
				paintBuffer(event.data);
				return true;
		}
		return super.receiveEvent(event);
	}

	public void paint(Pen pen)
	{
		pen.setColor(0xffffff);
		pen.fillRect(getBounds());

		pen.setColor(mStyle.getFrameColor(true, true));
		pen.drawRoundRect(mFrameRect, 3, 3);
		pen.drawBitmap(mFrameRect.left + 3, mFrameRect.top + 3, mScaledBitmap);
		paintChildren(pen);
	}

	public boolean handleBackButton()
	{
		stopCaptureThread();
		showBrowserView();
		return true;
	}

	public void handleJumpButton()
	{
		stopCaptureThread();
	}

	// public commands
	public void capturePhoto(PhotoRecord photo)
	{
		// gallery is full: warn instead of storing
		if (mGalleryProxy.isFull()) {
			AlertWindow alert;
			if (mGalleryProxy.getRecordCount() > 36) {
				alert = ResourceDatabase.getSysAlert(-8003);
			} else {
				alert = ResourceDatabase.getSysAlert(-8004);
			}
			alert.show();
			return;
		}

		if (mMode == 0) {
			// let the user review the photo first
			showReviewView(photo);

		} else {
			mGalleryProxy.addRecord(photo, true);
		}
	}

	public void setCaptureMode(int mode)
	{
		mMode = mode;
		mIconPicker.setValue(mMode);
		PhotoPickerPrefs.getInstance().setCaptureModeSetting(mMode);
	}

	// update preview

	public void startCaptureThread()
	{
		if (mIsRunning) return;

		mKeepDrawing = true;
		mThread = new Thread(this, "CaptureThread");
		mThread.start();
	}

	public void stopCaptureThread()
	{
		if (!mIsRunning) return;

		mKeepDrawing = false;
		synchronized(sCaptureLock) {
			mThread = null;
		}

	}

	public void run()
	{
		mIsRunning = true;

		synchronized(sCaptureLock) {
			int whichData = 0;
			while(mKeepDrawing)
			{
			    try {
					// is running in simulator?
					if (!Config.SIMULATOR()) {

						int whichBuffer;
						synchronized (mFrames) {
							if (mPaintIndex >= 0)
								mNewestIndex = mPaintIndex;
							if (mNewestIndex < 0)
								whichBuffer = 0;
							else
								whichBuffer = 1 ^ mNewestIndex;
						}

						synchronized(mFrames[whichBuffer]) {
							mFrameFlip[whichBuffer] = mFlipImage;

							Bitmap r;
							r = mGalleryProxy.getCamera().capture(mFrames[whichBuffer]);
							if (r == null) {
								if (!mButtonsDisabled) {
									mOkButton.disable();
									mFlipButton.disable();
									mButtonsDisabled = true;
								}
								if (Hardware.getMicjackStatus() != 2)
								{
									mScaledBitmap.copyScaled(mErrorBitmap);
									invalidate();
								}

								// camera error. just sleep a time and try again
								try {
									Thread.sleep(300);
								} catch (InterruptedException exep) {}
								continue;
							}
							mFrames[whichBuffer] = r;

							if (mButtonsDisabled) {
								mOkButton.enable();
								mFlipButton.enable();
								mButtonsDisabled = false;
							}
						}

						synchronized(mFrames) {
							mNewestIndex = whichBuffer;
						}

					} else {
						synchronized (mSimulatorLock) {
							switch(whichData) {
								case(0):
									mSimulatorBuffer = PhotoPickerTestData.STR_BITMAP2.getBytes();
									break;
								case(1):
									mSimulatorBuffer = PhotoPickerTestData.STR_BITMAP3.getBytes();
									break;
								case(2):
									mSimulatorBuffer = PhotoPickerTestData.STR_BITMAP4.getBytes();
									break;
							}
							if (++whichData > 2) {
								whichData = 0;
							}
						}
					}

					// paint the newly rendered frame
					synchronized(mFrames) {
							if (!mPaintPending) {
							sendEventToWindow(new Event(PhotoCaptureView.this, CMD_PAINT_BUFFER));
							mPaintPending = true;
							SysApp.resetKeyGuardTimeout();
						}
					}
				} catch (Exception exep) {
					DEBUG.p("*** PhotoCaptureView.Run() Caught Exception ***!");
					DEBUG.p("*** SHOW DANA ***");
					exep.printStackTrace();
				}
			} // while

			mIsRunning = false;
			invalidate();
		} // sync
	}

	private final void paintBuffer(int index)
	{
		if (!Config.SIMULATOR()) {

			synchronized (mFrames) {
				mPaintIndex = mNewestIndex;
				if (mPaintIndex < 0) {
					// in a spurious paint. nothing to do
					return;
				}
			}

			synchronized(mFrames[mPaintIndex]) {
				mGalleryProxy.getCamera().generatePreviewImage(mScaledBitmap, mFrames[mPaintIndex], mFrameFlip[mPaintIndex] ? 180 : 0);
			}

			synchronized(mFrames) {
				mPaintIndex = -1;
				mPaintPending = false;
			}
		} else {
			synchronized(mSimulatorLock) {
				Bitmap b = Bitmaps.get(ID_PHOTO_TEST_DATA2);
				mScaledBitmap.copyScaled(b);
			}
		}

		invalidate();
	}

	// class internals

	public PhotoCaptureView(PhotoGalleryProxy galleryInstance)
	{
		super(galleryInstance);

		int w = mGalleryProxy.getCamera().getWidth();
		int h = mGalleryProxy.getCamera().getHeight();
		int c = mGalleryProxy.getCamera().getColorSpace();

		mRawBitmap = new Bitmap(w, h);
		mScaledBitmap = new Bitmap(144, 108);

		mErrorBitmap = Bitmaps.get(ID_ICON_PHOTO_CAPTURE_SPLASH);

		mFrames = new Bitmap[2];
		mFrames[0] = new Bitmap(null, w, h, c, -1);
		mFrames[1] = new Bitmap(null, w, h, c, -1);
		mFrameFlip = new boolean[2];
		mPaintIndex = -1;
		mNewestIndex = -1;

		mEncodedData = new byte[16384];

		// hi-lite rect
		mFrameRect = new Rect();
		mFrameRect.left = 3;
		mFrameRect.top = 3;
		mFrameRect.right = mFrameRect.left + mScaledBitmap.getWidth() + 6;
		mFrameRect.bottom = mFrameRect.top + mScaledBitmap.getHeight() + 6;

		mShutterView = new ShutterView(this);
		mShutterView.setSize(mFrameRect.getWidth() - 6, mFrameRect.getHeight() - 6);
		mShutterView.setPosition(mFrameRect.left + 3, mFrameRect.top + 3);
		addChild(mShutterView);

	}

	static class ShutterView extends View implements Runnable
	{
		private PhotoCaptureView 	captureView;
		private SystemTimer			mTimer;
		private Rect 				mBounds;

		public void onAddedToParent()
		{
			mBounds = getBounds();
		}

		public void paint(Pen pen)
		{
			pen.setColor(mStyle.getFrameColor(true, true));
			pen.fillRect(mBounds);
			pen.setColor(mStyle.getBackgroundColor(true, false));
			pen.drawLine(mBounds.getWidth() / 2, 0, mBounds.getWidth() / 2, mBounds.getHeight());
			pen.drawLine(0, mBounds.getHeight() / 2, mBounds.getWidth(), mBounds.getHeight() / 2);
		}

		public void Shutter()
		{
			synchronized(this) {
				show();
				captureView.mOkButton.disable();
				captureView.mFlipButton.disable();
				captureView.mIconPicker.disable();
				Sound.play(-11100);
				new Thread(this, "PhotoCaptureView.ShutterView").start();
			}
		}

		public void run()
		{
			synchronized(this) {
				try {
					mTimer.setTimeout(150);
					int format;
					int width, height, length;

					if (!Config.SIMULATOR()) {

						synchronized(captureView.mFrames[captureView.mCurrentBuffer]) {
							width = captureView.mFrames[captureView.mCurrentBuffer].getWidth();
							height = captureView.mFrames[captureView.mCurrentBuffer].getHeight();
							format = 2;
							boolean rotatePhoto = captureView.mFrameFlip[captureView.mCurrentBuffer];

							// make sure the byte buffer is able
							// to hold the image data.
							if (captureView.mEncodedData.length < (width * height / 2) || captureView.mEncodedData.length > (width * height)) {
								captureView.mEncodedData = new byte[width * height / 2];
							}

							Bitmap src;
							if (rotatePhoto) {
								src = captureView.mFrames[captureView.mCurrentBuffer];
								Bitmap rotatedPhoto = new Bitmap(null, src.getWidth(), src.getHeight(), src.getColorSpace(), -1);
								if (!rotatedPhoto.copyRotated(captureView.mFrames[captureView.mCurrentBuffer], 180)) {
									rotatedPhoto = captureView.mFrames[captureView.mCurrentBuffer];
								}
								src = rotatedPhoto;
							} else {
								src = captureView.mFrames[captureView.mCurrentBuffer];
							}

							length = ImageCodec.encodeJPEG(src, captureView.mEncodedData, 75);
						}

					} else {
						// create photo records from static test data
						synchronized(captureView.mSimulatorLock) {
							captureView.mEncodedData = new byte[captureView.mSimulatorBuffer.length];
							width = 96;
							height = 72;
							length = captureView.mEncodedData.length;
							System.arraycopy(captureView.mSimulatorBuffer, 0, captureView.mEncodedData, 0, captureView.mSimulatorBuffer.length);
							format = 3;
						}
					}

					// create the photo record
					PhotoRecord photo = new PhotoRecord(captureView.mEncodedData, length, format, width, height);

					// don't show until 150ms have elapsed
					int msRemaining = mTimer.timeToExpiration();
					if (msRemaining > 0) {
						try {
							Thread.sleep(msRemaining);
						} catch (InterruptedException exep) {
						}
					}

					captureView.capturePhoto(photo);

				} catch (Throwable exep) {
					DEBUG.p(new StringBuffer("ShutterView caught throwable: ").append(exep.toString()).toString());
					exep.printStackTrace();
				}
			}

			// hide the shutter view window
			hide();
			captureView.mOkButton.enable();
			captureView.mFlipButton.enable();
			captureView.mIconPicker.enable();
		}

		// class internals
		public ShutterView(PhotoCaptureView captureView)
		{
			this.captureView = captureView;

			// create the timer
			mTimer = new SystemTimer();
		}
	}
}
