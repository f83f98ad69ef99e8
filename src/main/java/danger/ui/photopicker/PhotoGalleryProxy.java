package danger.ui.photopicker;

import danger.SystemStrings;
import danger.app.Event;
import danger.app.Listener;
import danger.app.PhotoGallery;
import danger.app.PhotoRecord;
import danger.app.PhotoRecordComparator;
import danger.app.ResourceDatabase;
import danger.app.ResourceIDs;
import danger.audio.Meta;
import danger.internal.BitmapIDs;
import danger.system.CameraDevice;
import danger.system.Strings;
import danger.ui.AlertWindow;
import danger.util.Collections;
import danger.util.DEBUG;
import danger.util.VectorUtils;

import java.util.Vector;

/**
 * Keeps a sorted copy of the gallery's records plus the focus and selection state for the picker
 * views, and forwards gallery events to its own observers.
 */
public class PhotoGalleryProxy extends Listener implements 
	PhotoPickerCommands,
	BitmapIDs,
	SystemStrings,
	ResourceIDs
{
	/* Class Variables
	************************************************************/

	public static final int FOCUSED_INDEX_CHANGED = 1000;
	public static final int RECORD_IS_SELECTED_CHANGED = 1001;
	
	/* Member Variables
	************************************************************/ 
	
	// Model objects
	private PhotoGallery mGallery;
	private CameraDevice mCamera;
	
	// Selection
	private int mFocusedIndex;
	/**
	 * Selection is held as boxed uids, not indexes, so it survives re-sorting; a uid appears at
	 * most once because every add checks first.
	 */
	private Vector mSelectedUids;
	
	// Sort instance vars
	private Vector mSortedRecords;
	private PhotoRecordComparator mComparator;	
	
	// Notification
	private Vector mObservers;
	
	/* Constructor
	************************************************************/
	public PhotoGalleryProxy()
	{
		// A NullPointerException anywhere here is only logged, so the proxy can be left part-built
		// with later fields still null.
		try
		{
			// Get the model objects
			mGallery = PhotoGallery.instance();
			mCamera = CameraDevice.getSystemCamera();
	
			// Create storage containers
			mObservers = new Vector();
			mSelectedUids = new Vector();
			
			// Copy over the PhotoRecords
			mSortedRecords = new Vector();

			// Initialize the focusedIndex to point to the first record
			// If there is no first record, point to -1
			mFocusedIndex = mGallery.getRecordCount() > 0 ? 0 : -1;
			
			// Create a comparator for sorting with the record data
			int type = PhotoPickerPrefs.getInstance().getSortType();
			int order = PhotoPickerPrefs.getInstance().getSortOrder();
			mComparator = new PhotoRecordComparator(type, order);
	
			// Copy over the records
			synchronized( mGallery )
			{
				PhotoRecord record;
				int i, size = mGallery.getRecordCount();
				
				for( i = 0; i < size; ++i )
				{
					record = mGallery.getRecordAtIndex(i);
					
					// If the record is null, skip this iteration
					if (record == null) continue;
					
					VectorUtils.insertSorted(mSortedRecords, record, mComparator);
				}
				
				// Add the proxy as an observer for PhotoGallery events
				mGallery.addObserver(this);
			}
		}
		catch (NullPointerException e)
		{
			DEBUG.p("** NULL EXCEPTION: PhotoGalleryProxy.PhotoGalleryProxy()");
			e.printStackTrace();
		}
	}


	/* Public Methods
	************************************************************/
	
	/**
	 *	This is the hub of event handling for the model and command events.
	 *
	 *	On a photo event, this method calls the appropriate handler,
	 *	then notifies the view components. On a command event, it 
	 *	calls the prescribed behavior directly.
	 *
	 *	@param	e	the Event to receive.
	 */
	public boolean receiveEvent(Event e)
	{
		switch (e.type)
		{
		// The gallery event is always passed on to observers after the proxy's own handler runs,
		// so views see the updated sorted list.
		case Event.EVENT_PHOTO_GALLERY_UPDATED: // photo gallery event
			switch (e.what)
			{
			case 1: // record added
				handlePhotoRecordAdded( (PhotoRecord) e.argument );
				break;
			case 2: // record removed
				handlePhotoRecordRemoved( (PhotoRecord) e.argument );
				break;
			case 3: // record modified
				handlePhotoRecordModified( (PhotoRecord) e.argument );
				break;
			case 4: // record uid changed
				// Here e.data carries the old uid and the argument carries the new uid.
				handlePhotoRecordUidChanged( 
					e.data, ((Integer) e.argument).intValue() );
				break;
			case 5: // sort preferences changed
				handlePhotoSortChanged();
				break;
			default:
				break;
			}
			// Notify the view objects
			notifyObservers(e);
			return true;


		case CMD_RENAME: // rename image
			renameImageWithUid( e.data, (String) e.argument );
			return true;

		case CMD_DELETE: // delete image
			{
				// Bring up the "really delete this?" dialog
				AlertWindow alert = 
					ResourceDatabase.getSysAlert(-8005, this);
				// Control 1 is the confirm button; the uid is taken when the dialog opens, so
				// later focus moves don't change which image is deleted.
				alert.setEventForControlWithID(1, 
					new Event(CMD_DO_DELETE, 0, getFocusedUid(), null));
				alert.show();
				return true;
			}

		case CMD_DELETE_MARKED: // delete all selected images
			{
				// Bring up the "really delete these?" dialog
				int count = mSelectedUids.size();
				AlertWindow alert = 
					ResourceDatabase.getSysAlert(-8006, this);
				// The count picks between the singular and plural string: 1 gives the singular, 2
				// or more the plural.
				alert.setMessageFormatText(
					String.valueOf(count), 
					count > 1 ? 
					Strings.get(-9352) :
					Strings.get(-9351));
				alert.setEventForControlWithID(1,
					new Event(CMD_DO_DELETE_MARKED, 0, 0, null));
				alert.show();
				return true;
			}

		case CMD_SHOW_RENAME_DIALOG:
			// Open a new rename photo dialog
			showRenameDialog( e.data );
			return true;

		case CMD_DO_DELETE:
			// Remove the record after user confirmation
			deleteImageWithUid(e.data);	
			return true;
				
		case CMD_DO_DELETE_MARKED:
			// Remove records after confirmation 
			deleteSelectedImages();	
			return true;


		default:
			return super.receiveEvent(e);
		}
	}


	/* PhotoGallery Methods
	************************************************************/
	public void addRecord( PhotoRecord record, boolean realizeNow )
	{
		// The realizeNow argument is ignored; the gallery is always called with true.
		mGallery.addRecord( record, true );
	}
	

	public int getRecordCount()
	{
		return mSortedRecords.size();
	}


	public int getSelectedCount()
	{
		synchronized( mSelectedUids )
		{
			return mSelectedUids.size();
		}
	}


	public PhotoRecord getRecordAtIndex(int index)
	{
		PhotoRecord record = null;
		if ( index >= 0 && index < mSortedRecords.size() )
			record = (PhotoRecord) mSortedRecords.elementAt(index);
		return record;
	}	


	public Vector getRecordsStartingAtIndex(int firstIndex, int count)
	{		
		Vector records = new Vector();

		// Clamps the count so the loop stays in range, e.g. size 10, first 8, count 5 gives count
		// 2. A negative firstIndex is not clamped.
		if (firstIndex + count > mSortedRecords.size())
			count = mSortedRecords.size() - firstIndex;

		synchronized( mSortedRecords )
		{
			int end = firstIndex + count;
			
			for (int i = firstIndex; i < end; i++)
			{
				records.addElement( mSortedRecords.elementAt(i) );
			}
			return records;
		}
	}


	public boolean isFull()
	{
		return mGallery.isFull();
	}


	/* Observers
	************************************************************/
	
	public void addObserver(GalleryObserverInterface observer)
	{
		mObservers.addElement(observer);
	}
	

	/* Selection/Focus 
	************************************************************/	
		
	public void setFocusedIndex(int pos)
	{
		// With count 0, a pos of 0 or more becomes -1, and a negative pos is kept as it is.
		int count = getRecordCount();
		boolean changed = false;
		
		if (pos >= count)
		{
			// It is impossible to move to the given position b/c there
			// are only (count) number of records. So move the pos to 
			// the last index.
			pos = count - 1;
			// The sound plays whenever a move is clamped at either end.
			Meta.play(1879048202);
		}
		else if (pos < 0 && count > 0)
		{
			// It is impossible to move to a position less than zero.
			// Keep focus at the zero positon.
			pos = 0;
			Meta.play(1879048202);
		}
		
		// Going to -1 from a valid index counts as a change; otherwise a change is judged by uid,
		// so the same record at a new index does not notify.
		if (pos == -1 && pos != mFocusedIndex)
		{
			// If the position is negative (gallery is empty), and  
			// it differs from the current focused index, 
			// then the focus has in fact changed.
			changed = true;
		}
		else
		{
			// Look up the record at the old and new positions and 
			// if they are different, notify observers
			PhotoRecord focusedRecord = getRecordAtIndex(mFocusedIndex);
			PhotoRecord candidateRecord = getRecordAtIndex(pos);
		
			try
			{
				if (focusedRecord.getUid() != candidateRecord.getUid())
					changed = true;
			}
			catch (NullPointerException e)
			{
				// A null on either side (out-of-range old or new index) is treated as a change.
				changed = true;
			}
		}
		mFocusedIndex = pos;
		
		// Notify the observers if the focused item has changed
		if (changed)
		{
			notifyObservers(new Event(FOCUSED_INDEX_CHANGED));
		}
	}


	public int getFocusedIndex()
	{
		return mFocusedIndex;
	}


	public int getFocusedUid()
	{
		PhotoRecord record = getRecordAtIndex(mFocusedIndex);
		return record != null ? record.getUid() : 0;
	}


	public void toggleImageSelectedWithUid(int uid)
	{
		synchronized(mSelectedUids)
		{
			int index = findSelectedRecordIndexWithUid(uid);
			
			// If the ID is not found, add it; otherwise remove it
			if (index == -1)
				mSelectedUids.addElement(new Integer(uid));
			else
				mSelectedUids.removeElementAt(index);
		}
			
		notifyObservers( new Event( RECORD_IS_SELECTED_CHANGED, 0, uid ));
	}


	public void selectImageWithUid(int uid)
	{
		synchronized(mSelectedUids)
		{
			int index = findSelectedRecordIndexWithUid(uid);
			
			// If the ID is not found, make it added
			if (index == -1)
			{
				mSelectedUids.addElement(new Integer(uid));
			}
		}

		notifyObservers( new Event( RECORD_IS_SELECTED_CHANGED, 0, uid ));
	}


	public void selectAllImages()
	{
		synchronized( mSortedRecords )
		{
			// For each record in the sorted list, select it
			PhotoRecord record;
			int i, size = mSortedRecords.size();
			
			for (i = 0; i < size; ++i)
			{
				record = (PhotoRecord) mSortedRecords.elementAt(i);
				// Each call notifies observers, so selecting n records sends n events.
				selectImageWithUid(record.getUid());
			}
		}
	}


	public void unselectImageWithUid(int uid)
	{
		synchronized(mSelectedUids)
		{
			// Try to find the index of the selected record
			int index = findSelectedRecordIndexWithUid(uid);

			// If ID found, remove it. Else leave it alone.
			if (index != -1)	
				mSelectedUids.removeElementAt(index);
		}
			
		notifyObservers( new Event( RECORD_IS_SELECTED_CHANGED, 0, uid ));
	}
	

	public void unselectAllImages()
	{
		synchronized( mSelectedUids )
		{
			// Walks backwards because each unselect removes an element; counting up would skip
			// entries.
			for (int i = mSelectedUids.size() - 1; i >= 0; --i)
				unselectImageWithUid( ( (Integer) mSelectedUids.elementAt(i)).
						intValue() );
		}
	}


	public int[] getSelectedUids()
	{
		synchronized( mSelectedUids )
		{
			int[] uids = new int[mSelectedUids.size()];
			
			for ( int i = 0; i < uids.length; ++i )
			{
				uids[i] = ( (Integer) mSelectedUids.elementAt(i) ).intValue();
			}
			
			return uids;
		}
	}	


	public boolean isRecordSelected(PhotoRecord record)
	{
		if (record == null)
			return false;
		else
			return isRecordSelectedWithUid(record.getUid());
	}


	public boolean isRecordSelectedWithUid(int uid)
	{
		return findSelectedRecordIndexWithUid(uid) != -1;
	}
	

	public CameraDevice getCamera()
	{
		return mCamera;
	}


	/*	Private Event Handlers
	 ************************************************************/

	/**
	 *	Creates and displays the rename dialog for the given record.
	 */
	private final void showRenameDialog(int uidOfRecordToRename)
	{
		PhotoRecord r = mGallery.getRecordWithUid(uidOfRecordToRename);
		
		// Pop up the rename dialog
		(new PhotoRenameDialog(
			this,
			uidOfRecordToRename, 
			r.getNameNoExtension())).show();	
	}

	
	private final void renameImageWithUid(int uidOfRecordToRename, 
										   String newName)
	{
		boolean success = 
			mGallery.changeRecordNameWithUid(uidOfRecordToRename, newName);		
	
		// Show warning if the new file name was not usable
		if (!success)
		{
			AlertWindow alert = ResourceDatabase.getSysAlert(-8008);
			alert.show();
		}
	}	


	private final void deleteImageWithUid(int uid)
	{
		mGallery.removeRecordWithUid(uid);
	}
	
	private final void deleteSelectedImages()
	{
		synchronized( mSelectedUids )
		{
			// Deleting only asks the gallery; the selection entry is dropped later when its
			// removed event comes back through handlePhotoRecordRemoved.
			for ( int i = mSelectedUids.size() - 1; i >= 0; --i )
			{
				deleteImageWithUid( 
					( (Integer) mSelectedUids.elementAt(i)).intValue() );
			}
		}
	}

	/**
	 *	Inserts a newly added record into the sorted list and gives it
	 *	focus if nothing was focused before.
	 */
	private final void handlePhotoRecordAdded( PhotoRecord r )
	{
		synchronized (mSortedRecords)
		{			
			// Add the record to the vector in sorted order
			VectorUtils.insertSorted( mSortedRecords, r, mComparator ); 			
		}

		// If there are no items, then give default focus to the newly 
		// added item.
		if (mFocusedIndex == -1) 
			setFocusedIndex(0);
	}
	
	
	private final void handlePhotoRecordRemoved( PhotoRecord r )
	{
		// Cull out the record from the list of sorted records
		synchronized (mSortedRecords)
		{
			int i, size = mSortedRecords.size();
			PhotoRecord r2;
			
			for (i = 0; i < size; ++i)
			{
				r2 = (PhotoRecord) mSortedRecords.elementAt(i);
				if (r.getUid() == r2.getUid())
				{	
					mSortedRecords.removeElementAt(i);
					break;
				}
			}
		}
		
		// If the uid is currently in the selection list, remove it
		synchronized(mSelectedUids)
		{
			int index = findSelectedRecordIndexWithUid(r.getUid());
			if (index != -1) mSelectedUids.removeElementAt(index);
		}
		
		// Make sure the focused index points to a valid record
		if (mFocusedIndex >= mGallery.getRecordCount())
			setFocusedIndex(mGallery.getRecordCount() - 1);
	}


	private final void handlePhotoRecordModified( PhotoRecord record )
	{
		synchronized (mSortedRecords)	{
			// Re-sort the record
			Collections.sort(mSortedRecords, mComparator);
		}
	}

	
	private final void handlePhotoRecordUidChanged( 
		int previousUid, int currentUid )
	{
		// Initialize vars 
		int index = findSelectedRecordIndexWithUid(previousUid);	
		
		// If the previous record is selected, then replace the previous
		// uid for the current uid. This is so we can continue to have the
		// same record 'selected'
		synchronized(mSelectedUids)
		{
			if (index != -1)
				mSelectedUids.setElementAt(new Integer(currentUid), index);
		}
	}
	
	private final void handlePhotoSortChanged()
	{
		synchronized( mSortedRecords )
		{
			int sortBy = PhotoPickerPrefs.getInstance().getSortType();
			int sortOrder = PhotoPickerPrefs.getInstance().getSortOrder();

			// The comparator is shared with the inserts, so updating it under the list lock keeps
			// inserts and the re-sort using the same order.
			mComparator.setType(sortBy);
			mComparator.setOrder(sortOrder);
			
			// Re-sort with the new settings
			Collections.sort(mSortedRecords, mComparator);		
		}
	}


	/* Private Methods
	************************************************************/
	
	private final int findSelectedRecordIndexWithUid( int uid )
	{
		synchronized(mSelectedUids)
		{
			int size = mSelectedUids.size();
			int index = -1;
			int i;
			
			for (i = 0; i < size; ++i)
			{
				if (uid == ((Integer) mSelectedUids.elementAt(i)).intValue())
				{
					index = i;
					break;
				}
			}
			return index;
		}
	}
	
	
	private final void notifyObservers(Event event)
	{
		// The size is read once, so observers added during a notify aren't called this round.
		int i, size = mObservers.size();
		GalleryObserverInterface oi;
		
		for ( i = 0; i < size; i++ )
		{
			oi = ((GalleryObserverInterface) mObservers.elementAt( i ));
			oi.refreshDataView( event );
		}
	}
}
