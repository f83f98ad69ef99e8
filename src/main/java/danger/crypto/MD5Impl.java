package danger.crypto;

/**
 * interface that defines MD5
 */
abstract class MD5Impl {
	/* Public methods */
	
	public abstract void update(byte[] input);
	
	/**
	 * Supplied by the installed factory; MD5 forwards each call unchanged.
	 */
	public abstract void update(byte[] input, int offset, int length);
	
	public abstract byte[] digest();
}
