package danger.util;

import java.util.Comparator;
import java.util.Vector;

public final class Collections {

	/**
	 * Sorts by natural ordering in place: the elements are copied out, sorted with Arrays.sort and
	 * written back, so the caller's Vector object is kept. Vectors of 0 or 1 element are left
	 * untouched.
	 */
	public static final void sort(Vector v) {
		int size = v.size();
		if (size <= 1)
			return;

		Object a[] = new Object[size];
		v.copyInto(a);
		Arrays.sort(a);
		for (int i = 0; i < size; i++) {
			v.setElementAt(a[i], i);
		}
	}

	/**
	 * Sort the elements of a vector with a specified Comparator.
	 */
	public static final void sort(Vector v, Comparator c) {
		int size = v.size();
		if (size <= 1)
			return;

		Object a[] = new Object[size];
		v.copyInto(a);
		Arrays.sort(a, c);
		for (int i = 0; i < size; i++) {
			v.setElementAt(a[i], i);
		}
	}

	/**
	 * This implements a binary search on a sorted Vector.
	 * 
	 * Search the specified sorted vector for the specified element using the
	 * binary search algorithm. If it is not found, return -insertionPoint - 1.
	 * 
	 * The insertionPoint is defined as the point at which the key would be
	 * inserted into the list: the index of the first element greater than the
	 * key, or v.size() if all elements of the vector are less than the search
	 * key.
	 * 
	 */
	public static final int binarySearch(Vector v, Object key) {
		int low, high, mid, comp;

		low = 0;
		high = v.size() - 1;

		while (low <= high) {
			mid = (low + high) / 2;
			// Every element must be Comparable, or the cast throws ClassCastException. The element
			// is the receiver and the key is the argument.
			comp = ((Comparable) v.elementAt(mid)).compareTo(key);
			if (comp < 0) { // array[mid] < key
				low = mid + 1;
			} else if (comp > 0) { // array[mid] > key
				high = mid - 1;
			} else {
				return mid;
			}
		}
		// ~low equals -low - 1. For example, a key above all 3 elements leaves low at 3 and
		// returns -4.
		return ~low;
	}

	/**
	 * This implements a binary search on a sorted Vector.
	 * 
	 * Search the specified sorted vector for the specified element using the
	 * binary search algorithm. If it is not found, return -insertionPoint - 1.
	 * 
	 * The insertionPoint is defined as the point at which the key would be
	 * inserted into the list: the index of the first element greater than the
	 * key, or v.size() if all elements of the vector are less than the search
	 * key.
	 * 
	 */
	public static final int binarySearch(Vector v, Object key, Comparator c) {
		// A null comparator falls back to natural ordering.
		if (c == null) {
			return binarySearch(v, key);
		} else {
			int low, high, mid, comp;

			low = 0;
			high = v.size() - 1;

			while (low <= high) {
				mid = (low + high) / 2;
				// The comparator gets the element first and the key second.
				comp = c.compare(v.elementAt(mid), key);
				if (comp < 0) { // array[mid] < key
					low = mid + 1;
				} else if (comp > 0) { // array[mid] > key
					high = mid - 1;
				} else {
					return mid;
				}
			}
			return ~low;
		}
	}

	private Collections() {
	}
}
