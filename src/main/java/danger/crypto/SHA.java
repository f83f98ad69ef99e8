/*
 * Adapts Hash calls to an SHAImpl from the installed CryptoFactory, created at construction, so
 * CryptoFactory.installFactory must run first.
 */
package danger.crypto;

/**
 * implementation of SHA
 */
public class SHA implements Hash {
	/* Instance Variables */
	
	private SHAImpl mImplementation = CryptoFactory.getFactory().makeSHAImpl();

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
