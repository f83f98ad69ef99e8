package danger.crypto;

/**
 * The simulator's stand-in for the firmware's MD5 implementation.
 */
class SimMD5 extends MD5Impl {

	public void update(byte[] input) {
		mDigest.update(input, 0, input.length);
	}

	public void update(byte[] input, int offset, int length) {
		mDigest.update(input, offset, length);
	}

	public byte[] digest() {
		return mDigest.digest();
	}

	private SimDigest mDigest = new SimDigest("MD5");
}
