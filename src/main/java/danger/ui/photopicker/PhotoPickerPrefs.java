package danger.ui.photopicker;

import danger.app.SettingsDB;
import danger.app.SettingsDBException;

/**
	The PhotoPickerPrefs class manages the preference database for 
	PhotoPicker-related settings.
*/
public class PhotoPickerPrefs implements PhotoPickerCommands {


	private static final String STR_SORT_ORDER_KEY = "photopicker:sortorder"; //$NON-LOC$
	private static final String STR_SORT_TYPE_KEY = "photopicker:sorttype"; //$NON-LOC$
	private static final String STR_FLIP_IMAGE_PREF = "photopicker:flipimage"; //$NON-LOC$
	private static final String STR_CAPTURE_MODE_PREF = "photopicker:capturemode"; //$NON-LOC$
	/**
	 * The key text is kept exactly as written; changing its spelling would orphan values already
	 * stored.
	 */
	private static final String STR_LAST_VISIBLE_VIEW = "photopicker:lastvisibileview"; //$NON-LOC$
	private static final String STR_PHOTO_PICKER_PREF_DBNAME = "photopicker:photopicker_prefdb"; //$NON-LOC$

	private static PhotoPickerPrefs sInstance = null;

	// The settings database backing these preferences.
	private SettingsDB mSettings;

	

    /*
		FACTORY METHOD
	*/

	public static PhotoPickerPrefs getInstance() {
		// Lazily created and not synchronized; callers are expected to run on one thread.
		if (sInstance == null) {
			sInstance = new PhotoPickerPrefs();
		}
		return sInstance;
	}
 
	/*
		UTILITY METHODS
    */

	void initWithDefaults() {
		// Seeds every key so the getters' fallback paths are only needed for keys added to an
		// existing database.
		setSortOrder(SORT_DESCENDING);
		setSortType(SORT_DATE);
		// This writes true, while getFlipImageSetting falls back to false for a missing key; the
		// two defaults differ.
		setFlipImageSetting(true);
		setCaptureModeSetting(REVIEW_MODE);
		setLastVisibleView(PhotoPicker.BROWSER_VIEW);
	}

	void setSortOrder(int order) {
		mSettings.setIntValue(STR_SORT_ORDER_KEY, order);
	}
	
	/**
		Gets the Sort Order.  If not initialized previously,
		default is descending.
	*/
	int getSortOrder() {
		int order;
		try {
			// A missing key throws SettingsDBException; the fallback writes the default so later
			// reads succeed.
			order = mSettings.getIntValue(STR_SORT_ORDER_KEY);
		} catch (SettingsDBException e) {
			// if it is not initialized, initialize it
			// this is the default case
			setSortOrder(order = SORT_DESCENDING);
		}

		return order;
	}

	void setSortType(int type) {
		mSettings.setIntValue(STR_SORT_TYPE_KEY, type);
	}
	
	/**
		Gets the Sort Type.  If not initialized previously,
		default is date.
	*/
	int getSortType() {
		int type;
		try {
			type = mSettings.getIntValue(STR_SORT_TYPE_KEY);
		} catch (SettingsDBException e) {
			// if it is not initialized, initialize it
			// this is the default case
			setSortType(type = SORT_DATE);
		}

		return type;
	}

	/**
	 * Sets the capture mode to either REVIEW_MODE or CONTINUOUS_MODE.
	 * @param mode the mode the capture mode supplied
	 */
	public void setCaptureModeSetting(int mode) {
		mSettings.setIntValue(STR_CAPTURE_MODE_PREF, mode);
	}

	/**
	 * Gets the capture mode the Photopicker is set to.
	 * @returns the camera mode the PhotoCaptureView
	 * is set to. It can either be REVIEW_MODE or CONTINUOUS_MODE.
	 */
	public int getCaptureModeSetting() {
		int mode;
		try {
			mode = mSettings.getIntValue(STR_CAPTURE_MODE_PREF);
		} catch (SettingsDBException e) {
			// if it is not initialized, initialize it to
			// default
			setCaptureModeSetting(mode = REVIEW_MODE);
		}

		return mode;

	}

	/**
	 * Sets the flip image setting
	 * @param flip true if image mode is flipped
	 */
	public void setFlipImageSetting(boolean flip) {
		mSettings.setIntValue(STR_FLIP_IMAGE_PREF, (flip == true) ? 1 : 0);
	}

	/**
	 * Gets the flip image setting
	 * @returns true if image mode is flipped
	 */
	public boolean getFlipImageSetting() {
		boolean flip;
		try {
			int flipint = mSettings.getIntValue(STR_FLIP_IMAGE_PREF);
			// Any stored value other than 1 reads as false.
			flip = (flipint == 1) ? true : false;
		} catch (SettingsDBException e) {
			// if it is not initialized, initialize it to
			// default
			setFlipImageSetting(flip = false);
		}

		return flip;
	}

	/**
	 * Stores the last visible view the user had
	 * @param view the last view the user had visible.
	 *  	It can be one of the following three views:
	 *  	BROWSER_VIEW
	 *		ZOOM_IMAGE_VIEW
	 *		CAPTURE_VIEW
	 */
	public void setLastVisibleView(int view) {
		mSettings.setIntValue(STR_LAST_VISIBLE_VIEW, view);
	}

	/**
	 * Gets the last visible view the user had
	 * @returns the last view the user had visible, or
	 *  	BROWSER_VIEW if none was stored.
	 */
	public int getLastVisibleView() {
		// Initialized here as well so the value is definitely assigned before the try block.
		int view = PhotoPicker.BROWSER_VIEW;
		try {
			// Whatever int is stored is returned unchecked; PhotoPicker only stores BROWSER_VIEW
			// or ZOOM_IMAGE_VIEW, never CAPTURE_VIEW.
			view = mSettings.getIntValue(STR_LAST_VISIBLE_VIEW);
		} catch (SettingsDBException e) {
			// if it is not initialized, initialize it to
			// default
			setLastVisibleView(view = PhotoPicker.BROWSER_VIEW);
		}

		return view;
	}

	/*
		CONSTRUCTOR
    */

	protected PhotoPickerPrefs() {
		// Check for the database before constructing SettingsDB, because the constructor is passed
		// true and the check would then always find it. Defaults are written only for a database
		// that did not exist yet.
		boolean needsInit = !SettingsDB.findDB(STR_PHOTO_PICKER_PREF_DBNAME);
		mSettings = new SettingsDB(STR_PHOTO_PICKER_PREF_DBNAME, true);
		if (needsInit) {
			initWithDefaults();
		}
	}
}
