package danger.crypto;

/**
 * The simulator's stand-in for the firmware's big-number arithmetic, over java.math.BigInteger.
 * Byte arrays are big-endian two's complement, as RSAKey expects (it prefixes a zero byte to keep
 * a value positive, and drops the sign byte toByteArray may add). mod is the remainder, carrying
 * the dividend's sign; danger.crypto.BigInteger.mod makes it non-negative.
 */
class SimBigInteger extends BigIntegerImpl {

	/** bits accepted by the prime generators */
	private static final int MIN_PRIME_BITS = 2;
	private static final int MAX_PRIME_BITS = 2048;

	private static final java.util.Random sRandom = new java.security.SecureRandom();

	SimBigInteger() {
		mValue = java.math.BigInteger.ZERO;
	}

	private SimBigInteger(java.math.BigInteger value) {
		mValue = value;
	}

	private static java.math.BigInteger value(BigIntegerImpl arg) {
		return ((SimBigInteger) arg).mValue;
	}

	public void set(byte[] buf, int offset, int count) {
		mValue = new java.math.BigInteger(buf, offset, count);
	}

	public void set(int v) {
		mValue = java.math.BigInteger.valueOf(v);
	}

	public void set(long v) {
		mValue = java.math.BigInteger.valueOf(v);
	}

	public void set(String v, int base) {
		mValue = new java.math.BigInteger(v, base);
	}

	public BigIntegerImpl add(BigIntegerImpl arg) {
		return new SimBigInteger(mValue.add(value(arg)));
	}

	public BigIntegerImpl subtract(BigIntegerImpl arg) {
		return new SimBigInteger(mValue.subtract(value(arg)));
	}

	public BigIntegerImpl multiply(BigIntegerImpl arg) {
		return new SimBigInteger(mValue.multiply(value(arg)));
	}

	public BigIntegerImpl divide(BigIntegerImpl arg) {
		return new SimBigInteger(mValue.divide(value(arg)));
	}

	public BigIntegerImpl mod(BigIntegerImpl arg) {
		return new SimBigInteger(mValue.remainder(value(arg)));
	}

	public BigIntegerImpl modInverse(BigIntegerImpl arg) {
		return new SimBigInteger(mValue.modInverse(value(arg)));
	}

	public int compareTo(BigIntegerImpl arg) {
		return mValue.compareTo(value(arg));
	}

	public int hashCode() {
		return mValue.hashCode();
	}

	public int bitLength() {
		return mValue.bitLength();
	}

	public byte[] toByteArray() {
		return mValue.toByteArray();
	}

	public int toInteger() {
		return mValue.intValue();
	}

	public String toString(int radix) {
		return mValue.toString(radix);
	}

	public BigIntegerImpl modPow(BigIntegerImpl exp, BigIntegerImpl mod) {
		return new SimBigInteger(mValue.modPow(value(exp), value(mod)));
	}

	public boolean isProbablePrime(int certainty) {
		return mValue.isProbablePrime(certainty);
	}

	/**
	 * a probable prime of exactly the given bit length, or null if bits is out of range
	 */
	public BigIntegerImpl generateProbablePrime(int bits) {
		if (bits < MIN_PRIME_BITS || bits > MAX_PRIME_BITS)
			return null;
		return new SimBigInteger(java.math.BigInteger.probablePrime(bits, sRandom));
	}

	/**
	 * a random odd number of exactly the given bit length (top bit set), not tested for
	 * primality, or null if bits is out of range
	 */
	public BigIntegerImpl generatePrimeCandidate(int bits) {
		if (bits < MIN_PRIME_BITS || bits > MAX_PRIME_BITS)
			return null;
		java.math.BigInteger candidate = new java.math.BigInteger(bits, sRandom);
		return new SimBigInteger(candidate.setBit(bits - 1).setBit(0));
	}

	private java.math.BigInteger mValue;
}
