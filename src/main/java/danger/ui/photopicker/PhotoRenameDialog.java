package danger.ui.photopicker;

import danger.SystemStrings;
import danger.app.Event;
import danger.app.Listener;
import danger.app.PhotoGallery;
import danger.system.Strings;
import danger.ui.DialogWindow;
import danger.ui.Font;
import danger.ui.Layout;
import danger.ui.Rect;
import danger.ui.Screen;
import danger.ui.StaticText;
import danger.ui.TextField;
import danger.util.TextInputFilter;

/*
	The PhotoRenameDialog class displays a DialogWindow with
	an input field and a "Done" button.  After the user enters
	a new name for the photo record and presses the Done
	button, the target is sent a CMD_RENAME command
	indicating that the rename operation should now be executed.
*/
public class PhotoRenameDialog extends DialogWindow 
								implements 	SystemStrings, 
											PhotoPickerCommands {

	private Listener mTarget;
	private TextField mName;
	private int mUid;

	public PhotoRenameDialog(Listener target, int uid, String name) {
		super(Strings.get(-9230));
		mTarget = target;
		mUid = uid;

		Rect content = getContentRect();
		StaticText caption = new StaticText(Strings.get(-9199));
		caption.setPosition(content.left + 6, content.top + 4);
		caption.setFont(Font.findBoldSystemFont());
		caption.show();
		addChild(caption);

		// name
		mName = new TextField();
		mName.setInputFilter(TextInputFilter.newLengthFilter(32));
		mName.setAutoCap(true);
		mName.setAutoText(true);
		mName.setText(name);
		Layout.alignTop(mName, caption);
		Layout.positionToRight(mName, caption, caption.getTop() - 3,2);
		mName.setWidth(Screen.getWidth() * 95 / 100 - mName.getLeft() - 5);
		mName.show();
		addChild(mName);
		setFocusedChild(mName);

		addBottomFrameButton(Strings.get(-9071), 100, 0, null /*key equiv*/,
								'\u0002');
		setBorders(5,5,5,5);
		PhotoGallery.instance().addObserver(this);
	}

	public boolean receiveEvent(Event event) {
		switch (event.type) {
			case Event.EVENT_PHOTO_GALLERY_UPDATED:
				// album update; what 4 is a rename
				if (event.what == 4) {
					if (event.data == mUid) {
						mUid = ((Integer)event.argument).intValue();
					}
					return true;
				}
				break;
			case 100:
				// send CMD_RENAME back to the target
				sendEventToWindow(new Event(mTarget, CMD_RENAME, 0, mUid, mName.toString()));

				// close the dialog
				hide();
				return true;
		}

		return super.receiveEvent(event);
	}
}
