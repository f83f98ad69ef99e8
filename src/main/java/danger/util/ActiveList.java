/*
 * Holds an ordered list of items and reports every change to an optional Delegate. Items that are
 * ActiveObjects get this list as their delegate when added and lose it when removed, so their
 * updates arrive in onUpdate and are passed on with the item's current index. Each change is made
 * under the item vector's lock and calls a protected subclass hook inside that lock; only after
 * the lock is released is the Delegate notified.
 */
package danger.util;

import java.util.Comparator;
import java.util.Vector;

public class
    ActiveList
    implements ActiveObject.Delegate
{
    public boolean
    equals (Object obj)
    {
	// Two lists are equal when they are of the same class and hold
	// equal items in the same order; item equality is decided by the
	// items themselves.
	boolean result = false;

	if	(	obj != null
		&&	obj.getClass () == this.getClass ()
		&&	((ActiveList) obj).mItems.equals (this.mItems)
		)
	{
	    result = true;
	}

	return result;
    }

    /**
     * Receives list changes after they are made; each call gets this list, and the per-item calls
     * also get the item and its index at the time of the change.
     */
    public interface
	Delegate
    {
	void
	onItemUpdated (ActiveList list, Object item, int index);

	void
	onItemAdded (ActiveList list, Object item, int index);

	void
	onItemRemoved (ActiveList list, Object item, int index);

	void
	onRemoveAllItems (ActiveList list);

	void
	onItemsReordered (ActiveList list);
    }

    /**
     * Item storage, and the lock that every change and multi-item read synchronizes on.
     */
    private Vector mItems = new Vector ();

    /**
     * Number of ActiveObject items on the list; removeAllItems uses it to stop scanning early.
     */
    private int mActiveItemCount = 0;

    /**
     * External listener; null means no notifications are sent.
     */
    private Delegate mDelegate = null;

    public final void
	setDelegate (Delegate delegate)
    {
	mDelegate = delegate;
    }

    public final Delegate
	getDelegate ()
    {
	return mDelegate;
    }

    public final Object
	getItem (int index)
    {
	return mItems.elementAt (index);
    }

    public final void
	getItems (int fromIndex, int toIndex, Object[] dst, int dstIndex)
    {
	// Number of items to copy: fromIndex 2 and toIndex 5 give n = 3, filling dst[dstIndex] through
	// dst[dstIndex + 2]; a toIndex below fromIndex makes n negative, and the range check throws.
	int n = toIndex - fromIndex;
	int dstLength = dst.length;

	synchronized (mItems)
	{
	    int itemCount = mItems.size ();

	    // A negative index or count shows up as a sign bit in the OR.
	    if	(	(fromIndex | dstIndex | n) >= 0
		&&	toIndex <= itemCount
		&&	dstIndex + n <= dstLength
		)
	    {
		for (int i = 0; i < n; ++i)
		{
		    dst[dstIndex + i] = mItems.elementAt (fromIndex + i);
		}
	    }
	    else
	    {
		throw new IndexOutOfBoundsException ();
	    }
	}
    }

    public final int
	eqIndexOf (Object item)
    {
	int result;

	synchronized (mItems)
	{
	    result = VectorUtils.eqIndexOf (mItems, item);
	}

	return result;
    }

    public final int
	size ()
    {
	return mItems.size ();
    }

    public final void
	addItem (Object item)
    {
	int index;

	synchronized (mItems)
	{
	    // The new item's index is the size before the append.
	    index = mItems.size ();
	    mItems.addElement (item);
	    if (item instanceof ActiveObject)
	    {
		++mActiveItemCount;
		((ActiveObject) item).setDelegate (this);
	    }

	    // The subclass hook runs inside the lock, so it sees the list exactly as changed.
	    onItemAdded (item, index);
	}

	// The Delegate is called after the lock is released, so its callbacks do not run while mItems
	// is held.
	if (mDelegate != null)
	{
	    mDelegate.onItemAdded (this, item, index);
	}
    }

    public final void
	insertItemAt (Object item, int index)
    {
	synchronized (mItems)
	{
	    mItems.insertElementAt (item, index);
	    if (item instanceof ActiveObject)
	    {
		++mActiveItemCount;
		((ActiveObject) item).setDelegate (this);
	    }

	    onItemAdded (item, index);
	}

	if (mDelegate != null)
	{
	    mDelegate.onItemAdded (this, item, index);
	}
    }

    public final void
	insertItemSorted (Comparator comparator, Object item)
    {
	int index;

	synchronized (mItems)
	{
	    // The index passed on is the position where VectorUtils.insertSorted placed the item.
	    index = VectorUtils.insertSorted (mItems, item, comparator);
	    if (item instanceof ActiveObject)
	    {
		++mActiveItemCount;
		((ActiveObject) item).setDelegate (this);
	    }

	    onItemAdded (item, index);
	}

	if (mDelegate != null)
	{
	    mDelegate.onItemAdded (this, item, index);
	}
    }

    protected void
	onItemAdded (Object item, int index)
    {
	// Override this for extra processing.
    }

    public final void
	removeItem (Object item)
    {
	int index;

	synchronized (mItems)
	{
	    index = VectorUtils.eqRemoveElement (mItems, item);
	    // Not on the list; nothing to do.
	    if (index == -1)
	    {
		return;
	    }

	    // The hook runs before the item is detached, so the item still has this list as its
	    // delegate.
	    onItemRemoved (item, index);
	    if (mActiveItemCount > 0 && item instanceof ActiveObject)
	    {
		--mActiveItemCount;
		((ActiveObject) item).setDelegate (null);
	    }
	}

	if (mDelegate != null)
	{
	    mDelegate.onItemRemoved (this, item, index);
	}
    }

    public final void
	removeItemAt (int index)
    {
	Object item;

	synchronized (mItems)
	{
	    // Read the item first so the hooks and the Delegate receive the removed object with the
	    // index it had.
	    item = mItems.elementAt (index);

	    mItems.removeElementAt (index);
	    onItemRemoved (item, index);
	    if (mActiveItemCount > 0 && item instanceof ActiveObject)
	    {
		--mActiveItemCount;
		((ActiveObject) item).setDelegate (null);
	    }
	}

	if (mDelegate != null)
	{
	    mDelegate.onItemRemoved (this, item, index);
	}
    }

    protected void
	onItemRemoved (Object item, int index)
    {
	// Override this for extra processing.
    }

    public final void
	removeAllItems ()
    {
	synchronized (mItems)
	{
	    // Detach every active item, stopping once all have been seen.
	    int remaining = mActiveItemCount;
	    // With no active items the loop is not entered, however many plain items the list holds.
	    for (int i = 0; remaining > 0; ++i)
	    {
		Object item = mItems.elementAt (i);
		if (item instanceof ActiveObject)
		{
		    --remaining;
		    ((ActiveObject) item).setDelegate (null);
		}
	    }
	    mItems.removeAllElements ();
	    mActiveItemCount = 0;

	    onRemoveAllItems ();
	}

	if (mDelegate != null)
	{
	    mDelegate.onRemoveAllItems (this);
	}
    }

    protected void
	onRemoveAllItems ()
    {
	// Override this for extra processing.
    }

    public final void
	sort (Comparator comparator)
    {
	synchronized (mItems)
	{
	    Collections.sort (mItems, comparator);

	    // No index is passed because any position may have changed.
	    onItemsReordered ();
	}

	if (mDelegate != null)
	{
	    mDelegate.onItemsReordered (this);
	}
    }

    protected void
	onItemsReordered ()
    {
	// Override this for extra processing.
    }

    // Implementation of the ActiveObject.Delegate requirements -----------

    public void
	onUpdate (ActiveObject item)
    {
	int index = -1;

	synchronized (mItems)
	{
	    // An item that is no longer on the list gets -1, and its update is dropped without any
	    // notification.
	    index = VectorUtils.eqIndexOf (mItems, item);
	    if (index == -1)
	    {
		return;
	    }

	    onItemUpdated (item, index);
	}

	if (mDelegate != null)
	{
	    mDelegate.onItemUpdated (this, item, index);
	}
    }

    public void
	onItemUpdated (Object item, int index)
    {
	// Override this to do extra processing.
    }
}
