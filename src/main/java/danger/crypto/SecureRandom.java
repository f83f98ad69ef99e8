/*
 * Gives static access to random bytes from one shared SecureRandomImpl, created from the installed
 * CryptoFactory on first use.
 */
package danger.crypto;

/**
 * implementation of SecureRandom
 */
public class SecureRandom {
	/* Static state */

	private static Integer mLock = new Integer(23);
	
	private static SecureRandomImpl mImplementation = null;

	/* Public Statics */
	
	/**
	 * get random bytes
	 */
	public static void getBytes(byte[] buf, int offset, int count) {
		// Serializes the lazy creation and every fill across threads.
		synchronized(mLock) {
			if (mImplementation == null)
				mImplementation = CryptoFactory.getFactory().makeSecureRandomImpl();
			mImplementation.getBytes(buf, offset, count);
		}
	}

	public static void getBytes(byte[] buf) {
		getBytes(buf, 0, buf.length);
	}
	
	/* Constructors */
	
	private SecureRandom() {
	}
	
}
