package danger.crypto;

/**
 * The simulator's stand-in for the device firmware's crypto factory: hands out
 * implementations that do their work with java.security, java.math and javax.crypto.
 */
public class SimCryptoFactory extends CryptoFactory {

	SHAImpl makeSHAImpl() {
		return new SimSHA();
	}

	MD5Impl makeMD5Impl() {
		return new SimMD5();
	}

	SecureRandomImpl makeSecureRandomImpl() {
		return new SimSecureRandom();
	}

	BigIntegerImpl makeBigIntegerImpl() {
		return new SimBigInteger();
	}

	CipherImpl makeCipherImpl() {
		return new SimCipher();
	}
}
