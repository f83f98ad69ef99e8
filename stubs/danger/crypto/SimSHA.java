package danger.crypto;

/**
 * The simulator's stand-in for the firmware's SHA (SHA-1) implementation.
 */
class SimSHA extends SHAImpl {

	public void update(byte[] input) {
		mDigest.update(input, 0, input.length);
	}

	public void update(byte[] input, int offset, int length) {
		mDigest.update(input, offset, length);
	}

	public byte[] digest() {
		return mDigest.digest();
	}

	private SimDigest mDigest = new SimDigest("SHA-1");
}
