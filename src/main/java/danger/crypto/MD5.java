/*
 * Adapts Hash calls to an MD5Impl from the installed CryptoFactory, created at construction, so
 * CryptoFactory.installFactory must run first.
 */
package danger.crypto;

/**
 * implementation of MD5
 */
public class MD5 implements Hash {
	/* Instance Variables */
	
	private MD5Impl mImplementation = CryptoFactory.getFactory().makeMD5Impl();

	/* Public methods */
	
	public void update(byte[] input) {
		mImplementation.update(input);
	}
	
	public void update(byte[] input, int offset, int length) {
		mImplementation.update(input, offset, length);
	}
	
	public byte[] digest() {
		return mImplementation.digest();
	}
}
