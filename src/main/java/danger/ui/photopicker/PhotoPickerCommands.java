package danger.ui.photopicker;

/**
	This public interface specifies the commands used internally
	by the PhotoPicker views.
*/
public interface PhotoPickerCommands {

	/**
		Command to rename currently selected photo
	*/
	static final int CMD_RENAME = 5001;

	/**
		Command to delete the current photo
	*/
	static final int CMD_DELETE = 5002;

	/**
		Command to delete all the marked photos
	*/
	static final int CMD_DELETE_MARKED = 5003;

	/**
		Command to post a rename dialog window and accept user input
	*/
	static final int CMD_SHOW_RENAME_DIALOG = 5004;

	/**
		Command to flip the current photo
	*/
	static final int CMD_FLIP_IMAGE = 5006;

	/**
		Command to cause a capture attempt.
	*/
	static final int CMD_CAPTURE_PHOTO = 5007;

	/**
		Command to cause a view position change. The data field indicates
		  which view to show.
	*/
	static final int CMD_SET_VISIBLE_VIEW = 5008;

	/**
		Command to cause the PhotoPicker to send an event to the
		listener object setup in {@link PhotoPicker#setEvent(Listener,int,int,int) }.
	*/
	static final int CMD_EMAIL_MARKED = 5010;

	/**
		Command to change between continuous mode and review mode.
	*/
	static final int CMD_CHANGE_CAPTURE_MODE = 5011;

	/**
		Command to directly set the capture mode to either review or
		continuous mode. The data field indicates which mode the 
		capture view is set to.
	*/
	static final int CMD_SET_CAPTURE_MODE = 5012;

	/**
		Command to cause the PhotoPicker to exit without sending
		an event to the listener object setup in 
		{@link PhotoPicker#setEvent(Listener,int,int,int) }.
	*/
	static final int CMD_EXIT_PICKER = 5013;

	/**
		Command to cause the current photo selected to be deleted.  This
		command will not prompt the user for confirmation.
	*/
	static final int CMD_DO_DELETE = 5014;

	/**
		Command to cause all the current photos marked to be deleted.  This
		command will not prompt the user for confirmation.
	*/
	static final int CMD_DO_DELETE_MARKED = 5015;

	/**
		Command to set the sorting order of photos
	*/
	static final int CMD_SET_SORT = 5016;

	// sort order constants
	static final int SORT_DESCENDING	= 0;
	/**
	 * Sort direction and sort key share the values 0 and 1, so a stored int means nothing without
	 * knowing which key it was saved under. Descending and date are both 0, the defaults
	 * PhotoPickerPrefs writes.
	 */
	static final int SORT_ASCENDING		= 1;
	static final int SORT_DATE			= 0;
	static final int SORT_NAME			= 1;

	/**
	 * Capture modes use 0 and 1 as well; PhotoPickerPrefs defaults to REVIEW_MODE when no value is
	 * stored.
	 */
	static final int REVIEW_MODE = 0;
	static final int CONTINUOUS_MODE = 1;
}
