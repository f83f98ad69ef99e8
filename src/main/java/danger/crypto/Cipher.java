package danger.crypto;

/**
 * symmetric cipher, proxying to the platform implementation
 */
public class Cipher {

	/**
	 * get the block size of the cipher (in bytes)
	 */
	public int getBlockSize() {
		return mImplementation.getBlockSize();
	}

	/**
	 * initialize the cipher object with key and initial state (array)
	 */
	public void init(byte[] key, byte[] state) {
		mImplementation.init(key, state);
	}

	/**
	 * encrypt the data in a block operation, returning the result
	 */
	public byte[] encrypt(byte[] data) {
		return mImplementation.encrypt(data);
	}

	/**
	 * decrypt the data in a block operation, returning the result
	 */
	public byte[] decrypt(byte[] data) {
		return mImplementation.decrypt(data);
	}

	/**
	 * encrypt count bytes of data into result
	 */
	public void encrypt(byte[] data, int dataOffset,
			    byte[] result, int resultOffset, int count) {
		mImplementation.encrypt(data, dataOffset,
					result, resultOffset, count);
	}

	/**
	 * decrypt count bytes of data into result
	 */
	public void decrypt(byte[] data, int dataOffset,
			    byte[] result, int resultOffset, int count) {
		mImplementation.decrypt(data, dataOffset,
					result, resultOffset, count);
	}

	/**
	 * get instance of cipher of requested type, or null if unsupported
	 */
	public static Cipher getInstance(String mode) {
		CipherImpl impl = CryptoFactory.getFactory().makeCipherImpl();
		// Each call makes a fresh implementation. An unsupported mode gives null rather than an
		// exception, so callers must check the result.
		if (impl.getInstance(mode))
			return new Cipher(impl);
		return null;
	}

	/**
	 * implementation proxy
	 */
	private CipherImpl mImplementation;

	/**
	 * private constructor (proxies to factory)
	 */
	private Cipher(CipherImpl impl) {
		// Reached only from getInstance, so every Cipher wraps an implementation that accepted its
		// mode.
		mImplementation = impl;
	}
}
