package danger.util;

/**
 * The Adler-32 checksum of RFC 1950: two sums modulo 65521, the second one
 * (high 16 bits) summing the running values of the first (low 16 bits).
 */
public class Adler32 {

	/**
	 * Largest prime below 65536.
	 */
	private static final int BASE = 65521;

	/**
	 * Most bytes that can be summed before the sums must be reduced, so that
	 * the second sum stays within 32 unsigned bits.
	 */
	private static final int NMAX = 5552;

	/**
	 * A starts at 1 and B at 0, so an empty input gives 1.
	 */
	private int mA = 1;
	private int mB = 0;

	/**
	 * Adds every byte of buf to the checksum.
	 */
	public void update(byte[] buf) {
		long a = mA;
		long b = mB;
		int len = buf.length;
		int i = 0;
		while (len > 0) {
			// Reduce at least every NMAX bytes so B stays within 32 unsigned bits.
			int n = (len < NMAX) ? len : NMAX;
			len -= n;
			while (n-- > 0) {
				// Mask because Java bytes are signed; 0xFF would otherwise add -1.
				a += buf[i++] & 0xFF;
				b += a;
			}
			a %= BASE;
			b %= BASE;
		}
		mA = (int) a;
		mB = (int) b;
	}

	/**
	 * Returns the checksum of all bytes so far; 1 when there were none.
	 */
	public int getValue() {
		// B goes in the high half and A in the low; both are below 65521. For "a" (97): A = 98, B
		// = 98, value 0x00620062.
		return (mB << 16) | mA;
	}
}
