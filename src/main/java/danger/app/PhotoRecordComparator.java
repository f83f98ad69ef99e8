/*
 * Orders PhotoRecord objects for a java.util.Comparator sort, by creation time or by name,
 * ascending or descending. The sort type and order live in fields set by the constructor or
 * setters, so one instance can be reset between sorts.
 */
package danger.app;

import danger.ui.photopicker.PhotoPickerCommands;

import java.util.Comparator;

public class PhotoRecordComparator implements Comparator, 
											  PhotoPickerCommands {

	private int mSortType;
	private boolean mAscending;
	
	/**
	 * Defaults to type 0 (date) and order 0, which setOrder treats as descending.
	 */
	public PhotoRecordComparator() {
		this(0, 0);
	}

	public PhotoRecordComparator(int sortType, int order) {
		setType(sortType);
		setOrder(order);
	}

	public void setType(int type) {
		mSortType = type;
	}

	public void setOrder(int order) {
		// Only 1 selects ascending; any other value, including 0, gives descending.
		if (order == 1) {
			mAscending = true; // ascending
		} else {
			mAscending = false; // descending
		}
	}

	public int compare(Object o1, Object o2) {
		PhotoRecord s1 = (PhotoRecord)o1;
		PhotoRecord s2 = (PhotoRecord)o2;
		int compare = 0;
		switch (mSortType) {
		case 0: // by date
			compare = compareByDate(s1,s2);
			break;
		case 1: // by name
			compare = compareByName(s1,s2);
			break;
		// Any other sort type returns 0, so every pair compares equal.
		default:
			break;
		}
		return compare;
	}
	
	private final int compareByDate(PhotoRecord s1, PhotoRecord s2) {
		int compare = 0;
		if (s2.getDateCreated().getUnixTimeGMT() > 
			s1.getDateCreated().getUnixTimeGMT()) {
			compare =  -1;
		} else if (s2.getDateCreated().getUnixTimeGMT() <
				   s1.getDateCreated().getUnixTimeGMT()) {
			compare =  1;
		} 
		// Descending flips the sign: an older s1 gives -1 ascending, 1 descending.
		return (mAscending == true ? compare : compare * -1);
	}

	private final int compareByName(PhotoRecord s1, PhotoRecord s2) {
		int compare = s1.getName().compareTo(s2.getName());
		return (mAscending == true ? compare : compare * -1);
	}
}
