/*
 * Static helpers for raw Vectors: building one from an array, finding and removing elements by
 * identity, sorted insertion built on Collections.binarySearch, and appending one vector to
 * another. The sorted inserts need the vector already ordered by natural order or by the given
 * Comparator, as binarySearch requires, and they return where the element went.
 */
package danger.util;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

/**
 * An extension of Arrays, but for Vectors.
 * Pick whatever is useful.
 */
public final class VectorUtils {

    public static final Vector fromArray(Object[] a) {
        final int asize = a.length;
        final Vector v = new Vector(asize);
        for (int i=0; i < asize; i++) {
            v.addElement(a[i]);
        }
        return v;
    }

    /**
     * Compares with == rather than equals, so an equal but distinct object is not found; returns
     * -1 when absent.
     */
    public static final int eqIndexOf(Vector v, Object o) {
        final int vsize = v.size();
        for (int i=0; i < vsize; i++) {
            if (v.elementAt(i) == o) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Removes only the first identical element and returns its former index, or returns -1 and
     * leaves v unchanged.
     */
    public static final int eqRemoveElement(Vector v, Object o) {
        final int id = eqIndexOf(v, o);
        if (id >= 0) {
            v.removeElementAt(id);
        }
        return id;
    }

    // void operations that return position of insert

    public static final int insertSorted(Vector v, Object o) {
        // binarySearch returns -(insertion point)-1 when the element is absent, and ~ turns that
        // back into the insertion point: -3 becomes 2. When equal elements are present, the new
        // one goes at whichever match was found.
        int id = Collections.binarySearch(v, o);
        if (id < 0) {
            id = ~id;
        }
        v.insertElementAt(o, id);
        return id;
    }

    public static final int insertSorted(Vector v, Object o, Comparator c) {
        int id = Collections.binarySearch(v, o, c);
        if (id < 0) {
            id = ~id;
        }
        v.insertElementAt(o, id);
        return id;
    }

    /** Insert unique into sorted vector, returns ~(position) on failure */
    public static final int insertUniqueSorted(Vector v, Object o) {
        // A match at index k gives ~k, which is negative, so nothing is inserted and callers
        // recover k with ~; an absent element gives its insertion point, 0 or more.
        final int id = ~Collections.binarySearch(v, o);
        if (id >= 0) {
            v.insertElementAt(o, id);
        }
        return id;
    }

    public static final int insertUniqueSorted(Vector v, Object o, Comparator c) {
        final int id = ~Collections.binarySearch(v, o, c);
        if (id >= 0) {
            v.insertElementAt(o, id);
        }
        return id;
    }

    public static final void addAll(Vector v, Vector m) {
        // msize is read once, so addAll(v, v) appends each original element once and stops.
        final int msize = m.size();
        for (int i=0; i < msize; i++) {
            v.addElement(m.elementAt(i));
        }
    }

    private VectorUtils() {};
}
