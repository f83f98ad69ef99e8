package danger.util;

/**
 * Walks a LinkedList forward from a given index. Like LinkedList, it returns null instead of
 * throwing once it is past the last element.
 */
public class ListIterator
{
    /**
     * Returns the element at the current index and moves to the next one, or returns null when
     * the index is past the end of the list.
     */
    public Object next ()
    {
	// The bound is the size passed to reset, not the list's live size.
	if (nextIndex >= size) {
	    return null;
	}
	Object obj = nextEntry.element;
	nextEntry = nextEntry.next;
	nextIndex++;
	return obj;
    }

    /**
     * Points the iterator at index i of the list whose header and size are given, walking from
     * the nearer end as LinkedList does.
     */
    void reset (int i, LinkedListEntry header, int size)
    {
	this.size = size;
	nextIndex = i;
	// Walk from the nearer end. For size 10 and i = 7, three previous steps from the header reach
	// entry 7.
	if (i < size / 2) {
	    nextEntry = header.next;
	    for (int j = 0; j < i; j++) {
		nextEntry = nextEntry.next;
	    }
	} else {
	    // When i equals size, nextEntry stays on the header itself, and next() then returns null.
	    nextEntry = header;
	    for (int j = size; j > i; j--) {
		nextEntry = nextEntry.previous;
	    }
	}
    }

    ListIterator (int i, LinkedListEntry header, int size)
    {
	reset (i, header, size);
    }

    private LinkedListEntry nextEntry;
    private int nextIndex;
    private int size;
}
