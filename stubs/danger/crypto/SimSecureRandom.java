package danger.crypto;

/**
 * The simulator's stand-in for the device's random source, over java.security.SecureRandom.
 */
class SimSecureRandom extends SecureRandomImpl {

	public void getBytes(byte[] buf, int offset, int count) {
		byte[] bytes = new byte[count];
		mRandom.nextBytes(bytes);
		System.arraycopy(bytes, 0, buf, offset, count);
	}

	private java.security.SecureRandom mRandom = new java.security.SecureRandom();
}
