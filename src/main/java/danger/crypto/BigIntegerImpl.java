package danger.crypto;

/**
 * Base interface for operational implementation of BigInteger methods
 *
 * Allows BigInteger to be exposed to Java without Java being exposed to
 * the internals of BigInteger implementations / factories
 */
abstract class BigIntegerImpl {

	/**
	 * Implementations hold mutable values. set overwrites in place, while arithmetic returns a
	 * result that BigInteger wraps.
	 */
	public abstract void set(byte[] buf, int offset, int count);

	public abstract void set(int v);

	public abstract void set(long v);

	public abstract void set(String v, int base);

	public abstract BigIntegerImpl add(BigIntegerImpl arg);

	public abstract BigIntegerImpl subtract(BigIntegerImpl arg);

	public abstract BigIntegerImpl multiply(BigIntegerImpl arg);

	public abstract BigIntegerImpl divide(BigIntegerImpl arg);

	public abstract BigIntegerImpl mod(BigIntegerImpl arg);

	public abstract BigIntegerImpl modInverse(BigIntegerImpl arg);

	public abstract int compareTo(BigIntegerImpl arg);

	public abstract int hashCode();
	
	public abstract int bitLength();

	public abstract byte[] toByteArray();
	
	public abstract int toInteger();

	public abstract String toString(int radix);

	public abstract BigIntegerImpl modPow(BigIntegerImpl exp,
					      BigIntegerImpl mod);

	public abstract boolean isProbablePrime(int certainty);

	/**
	 * Must return null rather than throw for an unusable bit count; BigInteger turns null into
	 * ArithmeticException.
	 */
	public abstract BigIntegerImpl generateProbablePrime(int bits);

	public abstract BigIntegerImpl generatePrimeCandidate(int bits);
}
