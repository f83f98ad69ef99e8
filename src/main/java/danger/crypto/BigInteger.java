package danger.crypto;

/**
 * Arbitrary precision integer used by the crypto package.
 *
 * All arithmetic is delegated to the platform implementation supplied by
 * the installed CryptoFactory.
 */
public class BigInteger implements Comparable {
	
	/* Public Constants */
	public static final BigInteger ZERO = new BigInteger(0);
	/**
	 * Both constants are built when this class loads, through the installed factory, so
	 * CryptoFactory.installFactory must run before BigInteger is first used.
	 */
	public static final BigInteger ONE = new BigInteger(1);

	/* Factory methods */
	public static BigInteger valueOf(int v) { return new BigInteger(v); }

	public static BigInteger valueOf(long v) { return new BigInteger(v); }

	/* Virtual & Implementation proxy methods */
	
	public void set(byte[] buf, int offset, int count) {
		// set changes the value in place and is public, so calling it on ZERO or ONE changes that
		// constant for every caller.
		mImplementation.set(buf, offset, count);
	}

	public void set(byte[] buf) {
		set(buf, 0, buf.length);
	}

	public void set(int v) {
		mImplementation.set(v);
	}

	public void set(long v) {
		mImplementation.set(v);
	}

	public void set(String v, int base) {
		mImplementation.set(v, base);
	}

	public BigInteger add(BigInteger arg) {
		return new BigInteger(mImplementation.add(arg.mImplementation));
	}

	public BigInteger subtract(BigInteger arg) {
		return new BigInteger(mImplementation.subtract(arg.mImplementation));
	}

	public BigInteger multiply(BigInteger arg) {
		return new BigInteger(mImplementation.multiply(arg.mImplementation));
	}

	public BigInteger divide(BigInteger arg) {
		return new BigInteger(mImplementation.divide(arg.mImplementation));
	}

	public BigInteger mod(BigInteger arg) {
		// A remainder that comes back negative is shifted up by the modulus. For example, -3 from
		// -10 mod 7 becomes 4.
		BigIntegerImpl res = mImplementation.mod(arg.mImplementation);
		/* keep the result non-negative */
		if (res.compareTo(ZERO.mImplementation) < 0)
			res = res.add(arg.mImplementation);
		return new BigInteger(res);
	}

	public BigInteger modInverse(BigInteger arg) {
		return new BigInteger(mImplementation.modInverse(arg.mImplementation));
	}

	public int compareTo(BigInteger arg) {
		return mImplementation.compareTo(arg.mImplementation);
	}

	public int compareTo(Object o) throws ClassCastException {
		return compareTo((BigInteger) o);
	}

	public boolean equals(Object o) {
		if (o == this) return true; /* long shortcut, but sometimes... */
		if (!(o instanceof BigInteger)) return false;
		// Equality is by numeric value. hashCode depends on the implementation giving equal hashes
		// for equal values.
		return (compareTo((BigInteger) o) == 0);
	}

	public int hashCode() {
		return mImplementation.hashCode();
	}
	
	public int bitLength() {
		return mImplementation.bitLength();
	}

	public byte[] toByteArray() {
		return mImplementation.toByteArray();
	}

	public int toInteger() {
		return mImplementation.toInteger();
	}

	public String toString() {
		return mImplementation.toString(10);
	}

	public String toString(int radix) {
		return mImplementation.toString(radix);
	}

	/* BigInteger-internal public proxy methods */
	
	public BigInteger modPow(BigInteger exp, BigInteger mod) {
		return new BigInteger(mImplementation.modPow(
						exp.mImplementation, mod.mImplementation));
	}

	/**
	 * tests for primality; certainty is clamped to the range 1-500
	 */
	public boolean isProbablePrime(int certainty) {
		if (certainty > 500) certainty = 500;
		if (certainty < 1) certainty = 1;
		return mImplementation.isProbablePrime(certainty);
	}

	public static BigInteger generateProbablePrime(int bits) {
		// A throwaway instance is made only to reach the implementation's generator. A null result
		// means the bit count was rejected and becomes ArithmeticException.
		BigIntegerImpl res = (new BigInteger())
					.mImplementation.generateProbablePrime(bits);
		if (res == null)
			throw new ArithmeticException("bits out of range (allowed range: 2-2048)");
		return new BigInteger(res);
	}

	/**
	 * this routine returns a prime candidate without testing it for
	 * certainty.  It is most suitable for creating temp values for more
	 * expensive tests.
	 */
	public static BigInteger generatePrimeCandidate(int bits) {
		BigIntegerImpl res = (new BigInteger())
					.mImplementation.generatePrimeCandidate(bits);
		if (res == null)
			throw new ArithmeticException("bits out of range (allowed range: 2-2048)");
		return new BigInteger(res);
	}

	/* Constructors */
	
	/**
	 * wraps an existing implementation object
	 */
	private BigInteger(BigIntegerImpl impl) {
		// Wraps the object an implementation call returned, without going through the factory.
		mImplementation = impl;
	}

	/**
	 * default constructor; creates a new platform implementation
	 */
	public BigInteger() {
		// Throws NullPointerException if no factory has been installed yet.
		mImplementation = CryptoFactory.getFactory().makeBigIntegerImpl();
	}

	/**
	 * default initialization constructor
	 */
	public BigInteger(int v) {
		// this() must run first so mImplementation exists before set is called.
		this();
		set(v);
	}

	/**
	 * default initialization constructor
	 */
	public BigInteger(long v) {
		this();
		set(v);
	}

	/**
	 * default initialization constructor
	 */
	public BigInteger(byte[] buf, int offset, int count) {
		this();
		set(buf, offset, count);
	}

	/**
	 * default initialization constructor
	 */
	public BigInteger(byte[] buf) {
		this();
		set(buf, 0, buf.length);
	}

	/**
	 * default initialization constructor
	 */
	public BigInteger(String v, int base) {
		this();
		set(v, base);
	}

	/* Instance Variables */
	
	/**
	 * reference to the platform implementation
	 */
	private BigIntegerImpl mImplementation;
}
