package danger.crypto;

/**
 * this is an abstract base class that exposes package methods makeWhatever,
 * that return the object of that type that should be allocated for
 * the crypto package
 */
public abstract class CryptoFactory {
	/* Instance Variables */
	
	/**
	 * the one installed factory for the platform
	 */
	private static CryptoFactory sFactory;

	/* Factory-Makers */
	
	/**
	 * create appropriate implementation for SHA
	 */
	abstract SHAImpl makeSHAImpl();

	/**
	 * create appropriate implementation for MD5
	 */
	abstract MD5Impl makeMD5Impl();
	
	/**
	 * create appropriate implementation for SecureRandom
	 */
	abstract SecureRandomImpl makeSecureRandomImpl();
	
	/**
	 * create appropriate implementation for BigInteger
	 */
	abstract BigIntegerImpl makeBigIntegerImpl();
	
	/**
	 * create appropriate implementation for Cipher
	 */
	abstract CipherImpl makeCipherImpl();

	/* Public Accessor */
	
	/**
	 * installs the factory for this platform; only the first call takes effect
	 */
	public static void installFactory(CryptoFactory factory) {
		// Later calls are silently ignored. The first factory stays for the life of the class and
		// cannot be replaced.
		if (sFactory == null)
			sFactory = factory;
	}

	static CryptoFactory getFactory() {
		// Returns null until installFactory has run, and every make call on it then throws
		// NullPointerException.
		return sFactory;
	}
}
