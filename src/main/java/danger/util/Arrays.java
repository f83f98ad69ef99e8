package danger.util;

import java.util.Comparator;

/**
 * This class contains various methods for manipulating arrays (such as
 * sorting and searching). 
 */
public final class Arrays {

    /**
     * Sorts the specified array of objects into ascending order, according
     * to the <i>natural ordering</i> of its elements.
     * All elements in the array must implement the Comparable
     * interface.  Furthermore, all elements in the array must be
     * mutually comparable (that is, e1.compareTo(e2) must not
     * throw a ClassCastException for any elements e1 and
     * e2 in the array).<p>
     *
     * This sort is guaranteed to be stable: equal elements will
     * not be reordered as a result of the sort.  The sorting algorithm
     * is a modified mergesort (in which the merge is omitted if the
     * highest element in the low sublist is less than the lowest element
     * in the high sublist). 
     *
     * @param a the array to be sorted.
     */
    public static final void sort(Object[] a) {
	sort(a, 0, a.length);
    }

    /**
     * Sorts the specified range of the specified array of objects into 
     * ascending order, according to the
     * <i>natural ordering</i> of its
     * elements. The range to be sorted extends from index
     * <tt>fromIndex</tt>, inclusive to index <tt>toIndex</tt>, exclusive.
     * (If <tt>fromIndex==toIndex</tt>, the range to be sorted is empty.)<p>
     *
     * All elements in the range must implement the Comparable
     * interface.  Furthermore, all elements in the range must be
     * <i>mutually comparable</i> (that is, <tt>e1.compareTo(e2)</tt> must
     * not throw a <tt>ClassCastException</tt> for elements
     * <tt>e1</tt> and <tt>e2</tt> in the array).<p>
     *
     * This sort is guaranteed to be <i>stable</i>:  equal elements will
     * not be reordered as a result of the sort.  The sorting algorithm
     * is a modified mergesort (in which the merge is omitted if the
     * highest element in the low sublist is less than the lowest element
     * in the high sublist). 
     *
     * @param	a the array to be sorted.
     * @param fromIndex the index of the first element (inclusive) to be
     *        sorted.
     * @param toIndex the index of the last element (exclusive) to be sorted.
     * @exception IllegalArgumentException fromIndex > toIndex
     * @exception ArrayIndexOutOfBoundsException fromIndex < 0 or toIndex > a.length
     */
    public static final void sort(Object[] a, int fromIndex, int toIndex) {
	int len = toIndex - fromIndex;

	if (fromIndex < 0 || toIndex > a.length)
	    throw new ArrayIndexOutOfBoundsException();

	// Nothing to sort for ranges of zero or one element
	if (len <= 1) {
	    if (len >= 0)
		return;
	    throw new IllegalArgumentException("fromIndex > toIndex");
	}

	// The range is copied out, and the merge then writes its sorted result back into a.
	Object[] destArray = new Object[len];
	System.arraycopy(a, fromIndex, destArray, 0, len);

	// Recursively sort halves of destArray into a
	sort0(destArray, 0, a, fromIndex, len);
    }
    /**
     * Sorts the specified array of objects according to the order
     * induced by the specified comparator.  All elements in the array
     * must be <i>mutually comparable</i> by the specified comparator
     * (that is, <tt>c.compare(e1, e2)</tt> must not throw a
     * <tt>ClassCastException</tt> for any elements <tt>e1</tt> and
     * <tt>e2</tt> in the array).<p>
     *
     * This sort is guaranteed to be stable: equal elements will not 
     * be reordered as a result of the sort.  The sorting algorithm
     * is a modified mergesort (in which the merge is omitted if the
     * highest element in the low sublist is less than the lowest element
     * in the high sublist). 
     *
     * @param a the array to be sorted.
     * @param c the comparator to determine the order of the array.  A
     *	       <tt>null</tt> value indicates that the elements'
     *         <i>natural ordering</i> should be used.
     */
    public static final void sort(Object[] a, Comparator c) {
	sort(a, 0, a.length, c);
    }

    /**
     * Sorts the specified range of the specified array of objects according
     * to the order induced by the specified comparator.  The range to be
     * sorted extends from index <tt>fromIndex</tt>, inclusive to index 
     * <tt>toIndex</tt>, exclusive.  (If <tt>fromIndex==toIndex</tt>, the
     * range to be sorted is empty.)  All elements in the range must be
     * <i>mutually comparable</i> by the specified comparator (that is,
     * <tt>c.compare(e1, e2)</tt> must not throw a <tt>ClassCastException</tt>
     * for any elements <tt>e1</tt> and <tt>e2</tt> in the range).<p>
     *
     * This sort is guaranteed to be <i>stable</i>: equal elements will
     * not be reordered as a result of the sort.  The sorting algorithm
     * is a modified mergesort (in which the merge is omitted if the
     * highest element in the low sublist is less than the lowest element
     * in the high sublist). 
     *
     * @param	a the array to be sorted.
     * @param fromIndex the index of the first element (inclusive) to be
     *        sorted.
     * @param toIndex the index of the last element (exclusive) to be sorted.
     * @param	c the comparator to determine the order of the array.  A
     *        <tt>null</tt> value indicates that the elements'
     *	       <i>natural ordering</i> should be used.
     * @exception ClassCastException if the array contains elements that are 
     * 		not <i>mutually comparable</i> using the specified comparator.
     * @exception IllegalArgumentException fromIndex > toIndex
     * @exception ArrayIndexOutOfBoundsException if fromIndex < 0 or toIndex > a.length
     */
    public static final void sort(Object[] a, int fromIndex, int toIndex, Comparator c) {	
	if (c == null) {
	    sort(a, fromIndex, toIndex);
	} else {
	    int len = toIndex - fromIndex;
	    
	    if (fromIndex < 0 || toIndex > a.length)
		throw new ArrayIndexOutOfBoundsException();
	    
	    // Nothing to sort for ranges of zero or one element
	    if (len <= 1) {
		if (len >= 0)
		    return;
		throw new IllegalArgumentException("fromIndex > toIndex");
	    }
	    
	    Object[] destArray = new Object[len];
	    System.arraycopy(a, fromIndex, destArray, 0, len);
	    
	    // Recursively sort halves of destArray into a
	    sort0(destArray, 0, a, fromIndex, len, c);
	}
    }

    /**
     * Sorts the specified array of integers into ascending numerical order.
     *
     * @param a The array to be sorted.
     */
    public static final void sort(int[] a) {
	sort(a, 0, a.length);
    }

    /**
     * Sorts the specified range of the specified array of integers into
     * ascending numerical order. The range to be sorted extends from index
     * <tt>fromIndex</tt>, inclusive, to index <tt>toIndex</tt>, exclusive.
     * (If <tt>fromIndex==toIndex</tt>, the range to be sorted is empty.)
     *
     * @param a The array to be sorted.
     * @param fromIndex The index of the first element (inclusive) to be sorted.
     * @param toIndex The index of the last element (exclusive) to be sorted.
     */
    public static final void sort(int[] a, int fromIndex, int toIndex) {
	int len = toIndex - fromIndex;

	if (fromIndex < 0 || toIndex > a.length)
	    throw new ArrayIndexOutOfBoundsException();

	// Nothing to sort for ranges of zero or one element
	if (len <= 1) {
	    if (len >= 0)
		return;
	    throw new IllegalArgumentException("fromIndex > toIndex");
	}

	int[] destArray = new int[len];
	System.arraycopy(a, fromIndex, destArray, 0, len);

	// Recursively sort halves of destArray into a
	sort0(destArray, 0, a, fromIndex, len);
    }

    /**
     * Searches the specified array for the specified object using the
     * binary search algorithm.  The array must be sorted into ascending
     * order prior to making this call (you can do this using the sort
     * method).
     *
     * @return index of the search key, if it is contained in the array;
     *         otherwise, <tt>(-(<tt>insertion point</tt>) - 1)</tt>.  The
     *         <i>insertion point</i> is defined as the point at which the
     *         key would be inserted into the array: the index of the first
     *         element greater than the key, or <tt>a.length</tt>, if all
     *         elements in the array are less than the specified key.  Note
     *         that this guarantees that the return value will be &gt;= 0 if
     *         and only if the key is found.<p>
     *
     * @param a the array to be searched
     * @param  key the value to be searched for
     * @throws ClassCastException if key could not be compared against an element in the array
     */
    public static final int binarySearch(Object[] a, Object key) {
	int low = 0;
	int high = a.length-1;

	while (low <= high) {
	    // low + high cannot overflow for any length an array can have.
	    int mid = (low + high) / 2;
	    int c = ((Comparable)a[mid]).compareTo(key);

	    if (c < 0)
		low = mid + 1;
	    else if (c > 0)
		high = mid - 1;
	    else
		return mid; // key found
	}
	// Encodes the insertion point so that only a found key gives a result of zero or more.
	return -(low + 1);  // key not found.
    }
    /**
     * Searches the specified array for the specified object using the binary
     * search algorithm.  The array must be sorted into ascending order
     * according to the specified comparator (as by the sort(a,c)
     * method) prior to making this call.
     *
     * @return index of the search key, if it is contained in the array;
     * 	otherwise, <tt>(-(<tt>insertion point</tt>) - 1)</tt>.  The
     *	<i>insertion point</i> is defined as the point at which the
     *  key would be inserted into the array: the index of the first
     *  element greater than the key, or <tt>a.length</tt>, if all
     *	elements in the array are less than the specified key.  Note
     *  that this guarantees that the return value will be &gt;= 0 if
     *  and only if the key is found.<p>
     *
     * @param a the array to be searched
     * @param  key the value to be searched for
     * @param c the comparator by which the array is ordered.  A <tt>null</tt>
     *        value indicates that the elements' <i>natural ordering</i> should
     *	      be used.
     * @throws ClassCastException if key could not be compared against an element in the array
     */
    public static final int binarySearch(Object[] a, Object key, Comparator c) {
	if (c == null) {
            return binarySearch(a, key);
	} else {
	    int low = 0;
	    int high = a.length-1;
	    
	    while (low <= high) {
		int mid = (low + high) / 2;
		int cmp = c.compare(a[mid], key);

		if (cmp < 0)
		    low = mid + 1;
		else if (cmp > 0)
		    high = mid - 1;
		else
		    return mid; // key found
	    }
	    return -(low + 1);  // key not found.
	}
    }

    /**
     * Searches the specified array for the specified integer using the
     * binary search algorithm.  The array must be sorted into ascending
     * numerical order prior to making this call.  (You can do this using
     * the {@link #sort(int[] a)} method.) <p>
     *
     * If the array contains several elements equal to the key, there is
     * <i>no</i> guarantee which one will be found.  
     *
     * @return index of the search key, if it is contained in the array; 
     *         otherwise, <tt>(-(<i>insertion point</i>) - 1)</tt>.  The
     *         <i>insertion point</i> is defined as the point at which the
     *         key would be inserted into the array: the index of the first
     *         element greater than the key, or <tt>a.length</tt>, if all
     *         elements in the array are less than the specified key.  Note
     *         that this guarantees that the return value will be &gt;= 0 if
     *         and only if the key is found.
     *
     * @param a The array to be searched.
     * @param key The value to be searched for.
     */
    public static final int binarySearch(int[] a, int key) {
	int low = 0;
	int high = a.length-1;

	while (low <= high) {
	    int mid = (low + high) / 2;
	    int c = a[mid] < key ? -1 : (a[mid] > key ? 1 : 0);

	    if (c < 0)
		low = mid + 1;
	    else if (c > 0)
		high = mid - 1;
	    else
		return mid; // key found
	}
	return -(low + 1);  // key not found.
    }

    
    /**
     * Sorts len elements of dest starting at destOff.  src, starting at
     * srcOff, holds the same elements and is used as scratch space.
     */
    private final static void sort0(Object[] src, int srcOff, Object[] dest, int destOff, int len) {
	// Insertion sort on smallest arrays
	if (len < 8) {
	    // The loop compares with > 0 and never moves equal elements past one another, so the sort
	    // stays stable.
	    for (int i=0; i<len; i++) 
		for (int j=i+destOff; j>destOff && ((Comparable)dest[j-1]).compareTo((Comparable)dest[j])>0; j--) {
		    Object tmp = dest[j];
		    dest[j] = dest[j-1];
		    dest[j-1] = tmp;
		}
	    return;
	}
	
	// Recursively sort halves of dest into src
	int mid = (len >> 1);
	// Each half is sorted into src, using dest as scratch space, ready to be merged back into
	// dest.
	sort0(dest, destOff,     src, srcOff,       mid);
	sort0(dest, destOff+mid, src, srcOff+mid, len-mid);

	// If list is already sorted, just copy from src to dest.  This is an
	// optimization that results in faster sorts for nearly ordered lists.
	if (((Comparable)src[srcOff+mid-1]).compareTo((Comparable)src[srcOff+mid]) <= 0) {
	    System.arraycopy(src, srcOff, dest, destOff, len);
	    return;
	}

	// Merge sorted halves (now in src) into dest
	for (int p = 0, q = mid, e = destOff+len; destOff<e; destOff++) {
	    Comparable temp1 = (Comparable)src[srcOff+p];
	    Comparable temp2 = (Comparable)src[srcOff+q];
	    
	    // Ties take the low half first, which keeps the sort stable.
	    if (temp1.compareTo(temp2) <= 0) {
		dest[destOff] = temp1;
		p++;
		// Once the low half is used up, the rest of the high half is already in place and is
		// copied in bulk.
		if (p == mid) {
		    System.arraycopy(src, srcOff+q, dest, destOff+1, len-q);
		    return;
		}
	    }
	    else {
		dest[destOff] = temp2;
		q++;
		// Once the high half is used up, the remaining mid - p low elements are copied in bulk.
		if (q == len) {
		    System.arraycopy(src, srcOff+p, dest, destOff+1, mid-p);
		    return;
		}
	    }
	}
    }
    /**
     * Sorts len elements of dest starting at destOff.  src, starting at
     * srcOff, holds the same elements and is used as scratch space.
     * c is the comparator to use
     */
    private final static void sort0(Object[] src, int srcOff, Object[] dest, int destOff, int len, Comparator c) {
	// Insertion sort on smallest arrays
	if (len < 8) {
	    for (int i=0; i<len; i++) 
		for (int j=i+destOff; j>destOff && (c.compare(dest[j-1], dest[j])>0); j--) {
		    Object tmp = dest[j];
		    dest[j] = dest[j-1];
		    dest[j-1] = tmp;
		}
	    return;
	}
	
	// Recursively sort halves of dest into src
	int mid = (len >> 1);
	sort0(dest, destOff,     src, srcOff,       mid, c);
	sort0(dest, destOff+mid, src, srcOff+mid, len-mid, c);
	
	// If list is already sorted, just copy from src to dest.  This is an
	// optimization that results in faster sorts for nearly ordered lists.
	if (c.compare(src[srcOff+mid-1], src[srcOff+mid]) <= 0) {
	    System.arraycopy(src, srcOff, dest, destOff, len);
	    return;
	}

	// Merge sorted halves (now in src) into dest
	for (int p = 0, q = mid, e = destOff+len; destOff<e; destOff++) {
	    Object temp1 = src[srcOff+p];
	    Object temp2 = src[srcOff+q];
	    
	    if (c.compare(temp1, temp2) <= 0) {
		dest[destOff] = temp1;
		p++;
		if (p == mid) {
		    System.arraycopy(src, srcOff+q, dest, destOff+1, len-q);
		    return;
		}
	    }
	    else {
		dest[destOff] = temp2;
		q++;
		if (q == len) {
		    System.arraycopy(src, srcOff+p, dest, destOff+1, mid-p);
		    return;
		}
	    }
	}
    }

    /**
     * Sorts len elements of dest starting at destOff.  src, starting at
     * srcOff, holds the same elements and is used as scratch space.
     */
    private final static void sort0(int[] src, int srcOff, int[] dest, int destOff, int len) {
	// Insertion sort on smallest arrays
	if (len < 8) {
	    for (int i=0; i<len; i++) 
		for (int j=i+destOff; j>destOff && (dest[j]<dest[j-1]); j--) {
		    int tmp = dest[j];
		    dest[j] = dest[j-1];
		    dest[j-1] = tmp;
		}
	    return;
	}
	
	// Recursively sort halves of dest into src
	int mid = (len >> 1);
	sort0(dest, destOff,     src, srcOff,       mid);
	sort0(dest, destOff+mid, src, srcOff+mid, len-mid);

	// If list is already sorted, just copy from src to dest.  This is an
	// optimization that results in faster sorts for nearly ordered lists.
	if (src[srcOff+mid-1] <= src[srcOff+mid]) {
	    System.arraycopy(src, srcOff, dest, destOff, len);
	    return;
	}

	// Merge sorted halves (now in src) into dest
	for (int p = 0, q = mid, e = destOff+len; destOff<e; destOff++) {
	    int temp1 = src[srcOff+p];
	    int temp2 = src[srcOff+q];
	    
	    if (temp1 <= temp2) {
		dest[destOff] = temp1;
		p++;
		if (p == mid) {
		    System.arraycopy(src, srcOff+q, dest, destOff+1, len-q);
		    return;
		}
	    }
	    else {
		dest[destOff] = temp2;
		q++;
		if (q == len) {
		    System.arraycopy(src, srcOff+p, dest, destOff+1, mid-p);
		    return;
		}
	    }
	}
    }

    
    // Suppress default constructor for noninstantiability
    private Arrays() {
    }
}
