package danger.ui.photopicker;

import danger.SystemStrings;
import danger.app.Event;
import danger.app.PhotoGallery;
import danger.app.PhotoRecord;
import danger.app.ResourceIDs;
import danger.internal.Date;
import danger.system.Bitmaps;
import danger.system.Config;
import danger.system.Hardware;
import danger.system.Strings;
import danger.ui.Bitmap;
import danger.ui.Button;
import danger.ui.Font;
import danger.ui.Layout;
import danger.ui.Menu;
import danger.ui.Pen;
import danger.ui.Rect;
import danger.ui.TextField;
import danger.util.TextInputFilter;

class PhotoReviewView extends PhotoBaseView	implements PhotoPickerCommands,
								ResourceIDs,
								SystemStrings {

	/*
		PRIVATE DATA
	*/

	private static final int CMD_RETRY	= 100;
	private static final int CMD_KEEP_IT	= 101;

	private PhotoRecord mRecord;
	private Bitmap mBitmap = new Bitmap(120, 90);
	private Button mRetryButton;
	private Button mKeepItButton;
	private TextField mTextField;
	private Bitmap mIcon = Bitmaps.get(ID_ICON_PHOTO_CAPTURE_REVIEW);
	private Rect mFrameRect = new Rect();
	private int mIconYPos;

	//
	// PUBLIC METHODS
	//

	public void onAddedToParent() {
		super.onAddedToParent();
		mRetryButton.setEvent(this, CMD_RETRY, 0, null);
		mKeepItButton.setEvent(this, CMD_KEEP_IT, 0, null);
	}

	public void adjustActionMenuState(Menu menu) {
		menu.removeAllItems();
	}

	public void show() {
		super.show();
		setFocusedChild(mKeepItButton);
	}

	public boolean receiveEvent(Event event) {
		switch (event.type) {
			case CMD_RETRY:
				PhotoRecord.sNameID--;
				hideView();
				return true;

			case CMD_KEEP_IT:
				saveRecord();
				return true;
		}

		return super.receiveEvent(event);
	}

	public void paint(Pen pen) {
		pen.setColor(16777215);
		pen.fillRect(getBounds());

		// fill frame for preview
		pen.setColor(mStyle.getFrameColor(true,true));
		pen.drawRoundRect(mFrameRect, 3, 3);

		pen.drawBitmap(mFrameRect.left + 3, mFrameRect.top + 3, mBitmap);
		pen.drawBitmap(mRetryButton.getFrame().left, 
						mFrameRect.top + 3, 
						mIcon);

		pen.setFont(Font.findSystemFont());
		Date date = mRecord.getDateCreated();

		pen.drawText(mFrameRect.right + 4, mTextField.getFrame().bottom - 12 , date.getShortDateString());
		pen.drawText(mFrameRect.right + 4, mTextField.getFrame().bottom , date.getTimeString());

		paintChildren(pen);
	}

	public boolean handleBackButton() {
		// last name is retained when the backbutton is pressed
		saveRecord();
		return true;
	}

	public void saveRecord() {
		if (mTextField.toString().compareTo(mRecord.getNameNoExtension()) != 0) {
			mRecord.setName(mTextField.toString());
			mRecord.touchDeviceMod();
		}

		PhotoGallery.instance().addRecord(mRecord, true);
		hideView();
	}


	public void hideView() {

		// if the Micjack has been removed, display the browser
		// view. Otherwise, display the capture view.
		if (Hardware.getMicjackStatus() != 2
				&& !Config.SIMULATOR()) {
			showBrowserView();
		} else {
			showCaptureView();
		}
	}

	public void setRecord(PhotoRecord record) {
		mRecord = record;
		if (mRecord != null) {
			// The image is sent to the simulator in a different 
			// format than it is on the device.
			if (!Config.SIMULATOR()) {
				mBitmap.copyScaled(mRecord.getDecodedBitmap());
			} else {
				// in simulator just display a dummy image
				Bitmap tmp = Bitmaps.get(ID_PHOTO_TEST_DATA2);
				mBitmap.copyScaled(tmp);
			}

			mTextField.setText(mRecord.getNameNoExtension());
		}
		invalidate();
	}

	public PhotoReviewView(PhotoGalleryProxy galleryProxy) {
		this(null, galleryProxy);
	}

	public PhotoReviewView(PhotoRecord record, PhotoGalleryProxy galleryProxy) {
		super(galleryProxy);

		int yMargin = 6;

		// create view rects
		mFrameRect.left = 2;
		mFrameRect.top = 2;
		mFrameRect.right = mFrameRect.left + 120 + 2 * 3;
		mFrameRect.bottom = mFrameRect.top + 90 + 2 * 3;

		// add the text field for photo name
		mTextField = new TextField();
		mTextField.setWidth(mFrameRect.getWidth());
		mTextField.setPosition(mFrameRect.left, mFrameRect.bottom + 2);
		mTextField.setInputFilter(TextInputFilter.newLengthFilter(32));
		mTextField.show();

		// add the buttons
		mRetryButton = new Button(Strings.get(-9234));
		int height = (mFrameRect.getHeight() - mRetryButton.getHeight()) / 2;
		mRetryButton.setPosition(mFrameRect.right + yMargin, 
			mFrameRect.top + height);
		mRetryButton.show();
		addChild(mRetryButton);

		mKeepItButton = new Button(Strings.get(-9113), '\u0002',  
			2);
		mKeepItButton.show();
		addChild(mKeepItButton);

		Layout.alignLeft(mKeepItButton, mRetryButton);
		Layout.positionBelow(mKeepItButton, mRetryButton, 12);

		addChild(mTextField);

		mRetryButton.setWidth(mKeepItButton.getWidth());

		// icon vertical position
		mIconYPos = mRetryButton.getFrame().bottom +
			(mKeepItButton.getFrame().top - 
			mRetryButton.getFrame().bottom - mIcon.getHeight()) / 2;

		// update display
		setRecord(record);

		setFocusedChild(mKeepItButton);
	}
}
