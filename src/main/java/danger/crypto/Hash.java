package danger.crypto;

/**
 * Hash should be used by any implementation of an object that deals with
 * digesting an input stream of data, readying into hash, and then providing
 * the hash as a digest.
 *
 * See, for example, SHA or MD5
 */
public interface Hash	{

	/**
	 * update the digest with the given data bytes
	 */
	public void update(byte[] input, int offset, int length);

	/**
	 * update the digest with the given data bytes
	 */
	public void update(byte[] data);

	/**
	 * returns a copy of the digest currently stored in this object
	 */
	public byte[] digest();
}
