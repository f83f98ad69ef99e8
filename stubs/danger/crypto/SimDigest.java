package danger.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The simulator's stand-in for the firmware's digest engine, over java.security.MessageDigest.
 * digest() hands back the digest of the data given so far and leaves the running state as it
 * is, so more data may follow (HMAC.digest reads "the data given so far").
 */
class SimDigest {

	SimDigest(String algorithm) {
		try {
			mDigest = MessageDigest.getInstance(algorithm);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(algorithm + " not available: " + e);
		}
	}

	void update(byte[] input, int offset, int length) {
		mDigest.update(input, offset, length);
	}

	byte[] digest() {
		try {
			return ((MessageDigest) mDigest.clone()).digest();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException("digest cannot be copied: " + e);
		}
	}

	private MessageDigest mDigest;
}
