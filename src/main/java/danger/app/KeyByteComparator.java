/*
 * Orders byte-array keys by their bytes from index 2, each length read from index 1; on failure a
 * non-empty first key sorts first.
 */
package danger.app;

import danger.util.ByteArray;

import java.util.Comparator;

class KeyByteComparator implements Comparator {
	public int compare(Object o1, Object o2) {
		byte[] b1 = (byte[])o1;
		byte[] b2 = (byte[])o2;
		try {
			return ByteArray.compareTo(b1, 2, b1[1], b2, 2, b2[1]);
		} catch (Exception ex) {
			if (b1 != null && b1.length != 0) {
				return -1;
			} else {
				return 1;
			}
		}
	}
}
