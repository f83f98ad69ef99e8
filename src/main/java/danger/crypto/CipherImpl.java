package danger.crypto;

/**
 * base interface for defining Cipher methods
 */
abstract class CipherImpl {
	/**
	 * configure instance to requested type
	 */
	public abstract boolean getInstance(String mode);

	/**
	 * get the block size of the cipher (in bytes)
	 */
	public abstract int getBlockSize();

	/**
	 * initialize the cipher object with key and initial state (array)
	 */
	public abstract void init(byte[] key, byte[] state);

	/**
	 * encrypt the data in a block operation, returning the result
	 */
	public abstract byte[] encrypt(byte[] data);

	/**
	 * decrypt the data in a block operation, returning the result
	 */
	public abstract byte[] decrypt(byte[] data);

	/**
	 * encrypt count bytes of data into result
	 */
	public abstract void encrypt(byte[] data, int dataOffset,
				     byte[] result, int resultOffset, int count);

	/**
	 * decrypt count bytes of data into result
	 */
	public abstract void decrypt(byte[] data, int dataOffset,
				     byte[] result, int resultOffset, int count);
}
