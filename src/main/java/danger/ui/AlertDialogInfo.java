package danger.ui;

import danger.util.VectorUtils;

import java.util.Vector;

/**
 * What the NotificationManager keeps about a posted system dialog: the title, sleep screen
 * message and bitmap the key guard screen shows for it, and whether the manager has shown the
 * dialog. An info is registered for its dialog from creation until it is discarded.
 */
class AlertDialogInfo
{
	/** The registered infos, oldest first. */
	private static Vector sInfos = new Vector();

	DialogWindow mAlert;
	String mTitle;
	String mSleepMessage;
	Bitmap mBitmap;
	boolean mShown;

	/**
	 * Returns the registered info of the given dialog, or null if it has none. A dialog posted
	 * more than once gets the most recent info.
	 */
	static AlertDialogInfo infoForAlert(DialogWindow alert)
	{
		// Every access to sInfos holds its own lock, including registration and discard.
		synchronized (sInfos)
		{
			// Searching from the end yields the most recently registered info. Dialogs are
			// compared by identity.
			for (int i = sInfos.size() - 1; i >= 0; i--)
			{
				AlertDialogInfo info = (AlertDialogInfo)sInfos.elementAt(i);
				if (info.mAlert == alert)
					return info;
			}
		}
		return null;
	}

	/**
	 * Takes the title, sleep screen message and bitmap from the dialog again. An alert window's
	 * own bitmap is used; other dialogs, and alerts without one, get the generic notification
	 * icon.
	 */
	void updateInfo(DialogWindow alert)
	{
		Bitmap bitmap = null;

		if (alert instanceof AlertWindow)
			bitmap = ((AlertWindow)alert).getBitmap();
		if (bitmap == null)
			bitmap = NotificationManager.GENERIC_NOTIFICATION_ICON;

		mTitle = alert.getTitle();
		mSleepMessage = alert.getSleepScreenMessage();
		mBitmap = bitmap;
	}

	/**
	 * Asks the dialog to show itself; it does so from its own event queue.
	 */
	void showDialog()
	{
		// mShown is set before asking, so a hideDialog that follows still sends its hide.
		mShown = true;
		mAlert.notificationManagerAsksShow();
	}

	/**
	 * Asks the dialog to hide itself if the manager has shown it. The dialog does not report
	 * this hide back to the manager.
	 */
	void hideDialog()
	{
		// Without a prior showDialog nothing is sent, so a dialog the manager never showed stays
		// as it is.
		if (!mShown)
			return;

		mShown = false;
		mAlert.notificationManagerAsksHide();
	}

	/**
	 * Unregisters this info, so infoForAlert no longer finds it. The dialog can still be
	 * hidden through it.
	 */
	void discardInfo()
	{
		synchronized (sInfos)
		{
			// Only this info is removed. Other infos for the same dialog stay registered.
			VectorUtils.eqRemoveElement(sInfos, this);
		}
	}

	AlertDialogInfo(DialogWindow alert)
	{
		mAlert = alert;
		// updateInfo runs before registration, so infoForAlert never returns an info without its
		// title and bitmap.
		updateInfo(alert);

		synchronized (sInfos)
		{
			sInfos.addElement(this);
		}
	}
}
