package danger.crypto;

/**
 * interface that defines SecureRandom
 */
abstract class SecureRandomImpl {
	/* Public methods */
	
	public abstract void getBytes(byte[] buf, int offset, int count);
}
