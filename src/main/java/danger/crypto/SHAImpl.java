package danger.crypto;

/**
 * interface that defines SHA
 */
abstract class SHAImpl {
	/* Public methods */
	
	public abstract void update(byte[] input);
	
	/**
	 * Supplied by the installed factory; SHA forwards each call unchanged.
	 */
	public abstract void update(byte[] input, int offset, int length);
	
	public abstract byte[] digest();
}
