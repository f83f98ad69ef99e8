/*
 * A doubly linked circular list of Objects built around a sentinel header entry whose next is the
 * first element and whose previous is the last. An empty list's header points to itself. addBefore
 * and the private remove are the only places that relink entries and change size. Index lookups
 * walk from whichever end is nearer, and iterators are given the header and size.
 */
package danger.util;

/**
  * <b><code> java.util.LinkedList </code></b> knockoff.
**/
public class LinkedList
{
    
    public Object getFirst ()
    {
	return (size == 0 ? null : header.next.element);
    }
    
    public Object getLast ()
    {
	return (size == 0 ? null : header.previous.element);
    }
    
    public Object get (int i)
    {
	ListIterator iter = new ListIterator (i, header, size);
	return iter.next ();
    }
    
    /**
     * On an empty list header.next is the header itself, so the element is null. remove ignores
     * the header, so null is returned and size stays 0.
     */
    public Object removeFirst ()
    {
	Object obj = header.next.element;
	remove (header.next);
	return obj;
    }
    
    public Object removeLast ()
    {
       
	Object obj = header.previous.element;
	remove (header.previous);
	return obj;
    }
    
    public Object remove (int i)
    {
	LinkedListEntry entry;
	
	if (i >= size) {
	    return null;
	}
	
	// Walks from the nearer end. With size 5 and i 3, it goes back from the header two steps,
	// first to index 4 and then to index 3.
	if (i < size / 2) {
	    entry = header.next;
	    for (int j = 0; j < i; j++) {
		entry = entry.next;
	    }
	} else {
	    entry = header;
	    for (int j = size; j > i; j--) {
		entry = entry.previous;
	    }
	}
	Object obj = entry.element;
	remove (entry);
	return obj;
    }

    public Object remove (Object element)
    {
	// Search for first occurence of element and retrieve object
	LinkedListEntry entry = header.next;
	int i = 0;
	// Compares by reference, not equals(), and is bounded by size so the walk never wraps past the
	// header.
	while (i < size && entry.element != element) {
	    entry = entry.next;
	    i++;
	}
	if (i < size) {
	    Object obj = entry.element;
	    remove (entry);
	    return obj;
	}
	return null;
    }
    
    public void addFirst (Object obj)
    {
        addBefore (obj, header.next);
    }
    
    public void addLast (Object obj)
    {
        addBefore (obj, header);
    }
    
    public void add (Object obj)
    {
        addLast (obj);
    }
    
    public void addAll (LinkedList list)
    {
	// count is read before the loop, so passing this same list appends each original element once
	// and does not chase the newly added entries.
	LinkedListEntry newFirst = list.header.next;
	int count = list.size;

	for (int i = 0; i < count; i++) {
	    addLast (newFirst.element);
	    newFirst = newFirst.next;
	}
    }

    public int size ()
    {
        return size;
    }
    
    private final LinkedListEntry getListEntry (int i) {
	LinkedListEntry entry;
	if (i < size) {
	    entry = header.next;
	    
	    if (i < size / 2) {
		entry = header.next;
		for (int j = 0; j < i; j++) {
		    entry = entry.next;
		}
	    } else {
		entry = header;
		for (int j = size; j > i; j--) {
		    entry = entry.previous;
		}
	    }	
	} else {
	    throw new IndexOutOfBoundsException ("Index: " + i);
	}
	return entry;	
    }
    
    public void swap (int index1, int index2) {
	LinkedListEntry entry1 = getListEntry (index1); // Index is checked by getListEntry
	LinkedListEntry entry2 = getListEntry (index2); // Index is checked by getListEntry
	if (entry1 == null || entry2 == null) {
	    throw new IndexOutOfBoundsException (
		    "Index1: " + index1
		    + ", Index2: " + index2);
	}
	
	// Swap objects in linked list
	Object o = entry1.element;
	// Only the elements are exchanged, so all links stay in place.
	entry1.element = entry2.element;
	entry2.element = o;	
    }
    
    public void clear ()
    {
	header = new LinkedListEntry (null, null, null);
	header.next = header.previous = header;
	size = 0;
    }
    
    public ListIterator listIterator (int startIndex)
    {
	return new ListIterator (startIndex, header, size);
    }

    public ListIterator listIterator ()
    {
	return listIterator (0);
    }

    public ListIterator listIterator (ListIterator reusable)
    {
	// Reuses the caller's iterator instead of allocating a new one.
	reusable.reset (0, header, size);
	return reusable;
    }

    private final LinkedListEntry addBefore (Object element, LinkedListEntry entry)
    {
	// Inserting before the header appends, and inserting before header.next prepends.
	LinkedListEntry newEntry = new LinkedListEntry (element, entry, entry.previous);
	newEntry.previous.next = newEntry;
	newEntry.next.previous = newEntry;
	size++;
	return newEntry;
    }
    
    private final void remove (LinkedListEntry entry)
    {
	// Skipping the header keeps the ring intact and size from dropping when the list is empty.
	if (entry == header) {
	    return;
	}
	entry.previous.next = entry.next;
	entry.next.previous = entry.previous;

	size--;
	entry.previous = null;
	entry.next = null;
    }
    
    private final void this_ ()
    {
	header = new LinkedListEntry (null, null, null);
	size = 0;
    }
    
    public LinkedList ()
    {
	this_ ();
	// Self-links make the empty list circular, so insertion and removal need no null checks.
	header.next = header.previous = header;
    }
    
    private transient LinkedListEntry header;
    private transient int size;

}
