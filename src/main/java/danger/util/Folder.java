package danger.util;

import danger.internal.BitmapIDs;
import danger.system.Bitmaps;
import danger.ui.Bitmap;
import danger.ui.FolderView;

import java.util.Comparator;
import java.util.Vector;

/**
 * A titled node whose items are sub-folders or leaf objects. Subclasses react to changes through
 * the protected hooks.
 */
public class Folder {
	
		/**
		 * Both comparators cast to Folder, so a non-Folder item throws ClassCastException.
		 */
		public static final Comparator CASE_INSENSITIVE_TITLE_COMPARATOR
			= new CaseInsensitiveTitleComparator();

		public static final Comparator TITLE_COMPARATOR
			= new TitleComparator();

		private Vector mItems;  // list of either other folders or leaf items
		private String mTitle;    // the title of the folder
		private boolean mOpen; // true if this folder is open
		private FolderView mFolderView;  // the folderview showing this folder
		private Bitmap mOpenIcon;
		private Bitmap mClosedIcon;

		// From Object.

		/**
		 * Returns true if the specified Object is equal to this Folder.
		 * 
		 * A Folder is compared as in equals(Folder); a String is compared
		 * to the title, ignoring case.
		 */
		
		public boolean equals(Object obj) {
			if (obj instanceof Folder) {
				return equals((Folder) obj);
			} else if (obj instanceof String) {
				// A String argument compares against the title, so folder.equals("x") can be true
				// while "x".equals(folder) is false.
				return ((String) obj).equalsIgnoreCase(mTitle);
			} else {
				return false;
			}
		}

		/**
		 * Returns true if the specified Folder is equal to this Folder.
		 * 
		 * Both must share the same item vector instance and have titles
		 * that match, ignoring case.
		 */
		
		public boolean equals(Folder f) {
			if (f == null) {
				return false;
			} else if (f.mItems != mItems) {
				return false;
			} else if (!f.mTitle.equalsIgnoreCase(mTitle)) {
				return false;
			} else {
				return true;
			}
		}

		// Property accessors.

		public final void setTitle(String value) {
			// null becomes "", so getTitle, equals and the comparators never see a null title.
			mTitle = (value == null ? "" : value);
		}
		
		public final String getTitle() {
			return mTitle;
		}
		
		
		public final void setOpen(boolean value) {
			// onSetOpen runs only when the state actually changes.
			if (value != mOpen) {
				mOpen = value;
				onSetOpen(value);
			}
		}
		
		
		public final boolean isOpen() {
			return mOpen;
		}
		
		public final void setView(FolderView view) {
			mFolderView = view;
		}
		
		public final FolderView getView() {
			return mFolderView;
		}

		public final Object getItem(int index) {
			return mItems.elementAt(index);
		}
		
		public final int eqIndexOf(Object object) {
			return VectorUtils.eqIndexOf(mItems, object);
		}
		
		
		public final int size() {
			return mItems.size();
		}
		
		/**
		 * Returns the live Vector. Changes made through it skip the hooks, the lock and the
		 * selection update.
		 */
		public final Vector getItems() {
			return mItems;
		}

		// Item manipulation operations.

		public final void addItem(Object object) {
			synchronized (this) {
				beforeItemAdded(object);
				// The index is read before the append so that onItemAdded gets the new element's
				// position.
				int i = mItems.size();
				mItems.addElement(object);
				onItemAdded(object, i);
			}
		}

		public final void insertItemAt(Object object, int index) {
			synchronized (this) {
				beforeItemAdded(object);
				mItems.insertElementAt(object, index);
				onItemAdded(object, index);
			}
		}

		public final void insertItemSorted(Comparator comparator, Object object) {
			synchronized (this) {
				beforeItemAdded(object);
				// The index returned by VectorUtils.insertSorted is passed on as the new item's
				// position.
				onItemAdded(object, VectorUtils.insertSorted(mItems, object,
						comparator));
			}
		}

		public final void removeItem(Object object) {
			synchronized (this) {
				// beforeItemRemoved runs even when the object is not present. In that case
				// onItemRemoved is not called.
				beforeItemRemoved(object);
				int i = VectorUtils.eqRemoveElement(mItems, object);
				if (i == -1) {
					return;
				} else {
					// The selection is adjusted after the Vector shrinks and before the subclass
					// callback.
					if (mFolderView != null) {
						mFolderView.adjustSelection();
					}
					onItemRemoved(object, i);
				}
			}
		}

		public final void removeItemAt(int index) {
			synchronized (this) {
				Object object = mItems.elementAt(index);
				beforeItemRemoved(object);
				mItems.removeElementAt(index);
				if (mFolderView != null) {
					mFolderView.adjustSelection();
				}
				onItemRemoved(object, index);
			}
		}

		public final void removeAllItems() {
			// Items get no individual beforeItemRemoved or onItemRemoved calls. Only
			// onRemoveAllItems is called.
			mItems.removeAllElements();
			if (mFolderView != null) {
				mFolderView.adjustSelection();
			}
			onRemoveAllItems();
		}

		public final void sort(Comparator comparator) {
			// Reorders the items in place with no callbacks and no view update.
			Collections.sort(mItems, comparator);
		}

		// Icon accessors

		public final Bitmap getClosedIcon() {
			return mClosedIcon;
		}

		public final void setClosedIcon(Bitmap icon) {
			// null restores the same default bitmap the constructor sets.
			if (icon == null) {
				mClosedIcon = Bitmaps.get(BitmapIDs.ID_CLOSED_FOLDER_ICON);
			} else {
				mClosedIcon = icon;
			}
		}

		public final Bitmap getOpenIcon() {
			return mOpenIcon;
		}

		public final void setOpenIcon(Bitmap icon) {
			if (icon == null) {
				mOpenIcon = Bitmaps.get(BitmapIDs.ID_OPEN_FOLDER_ICON);
			} else {
				mOpenIcon = icon;
			}
		}

		// Callbacks for derived classes.

		/**
		 * Override this if folder needs to do anything when opened or closed.
		 */
		
		protected void onSetOpen(boolean value) {
		}

		/**
		 * Override this if folder needs to do anything before items are added.
		 */
		
		protected void beforeItemAdded(Object item) {
		}

		/**
		 * Override this if folder needs to do anything before items are removed.
		 */
		
		protected void beforeItemRemoved(Object item) {
		}

		/**
		 * Override this if folder needs to do anything when items are added.
		 */
		
		protected void onItemAdded(Object item, int index) {
		}

		/**
		 * Override this if folder needs to do anything when items are removed.
		 */
		
		protected void onItemRemoved(Object item, int index) {
		}

		/**
		 * Override this if folder needs to do anything when all items are removed.
		 */
		
		protected void onRemoveAllItems() {
		}

		// Constructors.

		/** Construct a Folder. */
		
		public Folder(String title) {
			mTitle = (title == null ? "" : title);
			mOpen = false;
			mItems = new Vector();
			mOpenIcon = Bitmaps.get(BitmapIDs.ID_OPEN_FOLDER_ICON);
			mClosedIcon = Bitmaps.get(BitmapIDs.ID_CLOSED_FOLDER_ICON);
		}

	/** Comparator for ordering folders. */

	private static class CaseInsensitiveTitleComparator implements Comparator {

		public int compare(Object o1, Object o2) {
			Folder f1 = (Folder) o1;
			Folder f2 = (Folder) o2;
			return f1.getTitle().compareToIgnoreCase(f2.getTitle());
		}
	}

	private static class TitleComparator implements Comparator {

		public int compare(Object o1, Object o2) {
			Folder f1 = (Folder) o1;
			Folder f2 = (Folder) o2;
			return f1.getTitle().compareTo(f2.getTitle());
		}
	}
}
