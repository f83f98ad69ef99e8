package danger.crypto;

import danger.util.ByteArray;

/**
 * RSAKey implements the key class for RSA cyptography
 *
 * This class can be used for either signature or general encryption
 */
public class RSAKey	{

	/**
	 * RSAKey listener/listener interface
	 */
	public interface GeneratorListener {

		/**
		 * Phases are reported in this order. P and Q repeat once for each rejected candidate.
		 */
		public static final int EVENT_RSA_GENERATING_P = 1;
		public static final int EVENT_RSA_GENERATING_Q = 2;
		public static final int EVENT_RSA_GENERATING_N = 3;
		public static final int EVENT_RSA_GENERATING_E = 4;
		public static final int EVENT_RSA_GENERATING_D = 5;

		public void receiveRSAEvent(int phase);
	}
	/**
	 * generate a new key pair of bits size, passing events
	 * as generation takes place to the listener.
	 *
	 * @param bits specifies the size of the key to be created
	 * @param listener provides a listener/listener
	 * object for the events the controller will run
	 */
	public static RSAKey generateKeyPair (int bits,
			GeneratorListener listener)
	{
		BigInteger p, q, tot;

		/* first, make some primes */

		while (true)	{

			if (listener != null)
				listener.receiveRSAEvent(GeneratorListener.EVENT_RSA_GENERATING_P);

			// Each prime gets half the requested bits, for example 512 each for 1024. An odd count
			// drops one bit, since 1025/2 is 512.
			p = BigInteger.generatePrimeCandidate(bits/2);
			
			// Loops until a candidate passes at certainty 100. There is no retry limit.
			if (p.isProbablePrime(100))
				break;
		}

		while (true)	{
			if (listener != null)
				listener.receiveRSAEvent(GeneratorListener.EVENT_RSA_GENERATING_Q);

			q = BigInteger.generatePrimeCandidate((bits/2));

			if (q.isProbablePrime(100))
				break;
		}

		
		/* ok, we have n (p*q), and tot = (p-1)(q-1) */

		if (listener != null)
			listener.receiveRSAEvent(GeneratorListener.EVENT_RSA_GENERATING_N);
		// setE is called for every prime tried below, so the key ends holding the one that was
		// accepted.
		RSAKey K = new RSAKey();

		K.setN(p.multiply(q));
		// For example, p = 11 and q = 13 give n = 143 and tot = 10 * 12 = 120.
		tot = ((p.subtract(BigInteger.ONE)).multiply(q.subtract(BigInteger.ONE)));

		/* choose appropriate e and generate d to match */

		/* first, choose e: the first small prime that does not
		 * divide the totient generated above */

		if (listener != null)
			listener.receiveRSAEvent(GeneratorListener.EVENT_RSA_GENERATING_E);
		
		int i;
		// e is the first listed prime that does not divide tot. For tot = 120 that is 37, since
		// 120 mod 37 = 9. A prime not dividing tot is coprime to it, so the inverse below exists.
		for (i = 0; i < SMALL_PRIMES.length; i ++) {
			K.setE(new BigInteger(SMALL_PRIMES[i]));
			BigInteger temp = tot.mod(K.getE());
			if (! temp.equals(BigInteger.ZERO)) {
				break;
			}
		}

		// Reached only when every listed prime divides tot.
		if (i >= SMALL_PRIMES.length)
			throw new Error("we ran out of primes");
		
		/* finally, calculate d for the key */
		
		if (listener != null)
			listener.receiveRSAEvent(GeneratorListener.EVENT_RSA_GENERATING_D);
		// d satisfies e*d mod tot = 1. For e = 37 and tot = 120, d = 13, since 481 = 4*120 + 1.
		K.setD(K.getE().modInverse(tot));
		return K;
	}

	/**
	 * returns a byte array containing the signature
	 * of the supplied data, under the current key
	 */
	public byte[] sign (byte[] data, int offset, int count)
			throws RSAKeyException
	{
		// Signing needs only d and n; e may be unset.
		if ((mD == null) || (mN == null))
			throw new RSAKeyException(
					"private key is needed for signing");

		/* prefix a zero byte so the value stays positive */

		if (data[offset] < 0) {
			// A first byte with its high bit set would read as negative. For example, 80 01
			// becomes 00 80 01 and count grows by one.
			byte[] temp = new byte[count + 1];
			temp[0] = 0;
			System.arraycopy(data, offset, temp, 1, count);
			offset = 0;
			count += 1;
			data = temp;
		}

		/* convert to a BigInteger */
		
		BigInteger input = new BigInteger(data, offset, count);
		if (input.compareTo(mN) > 0)
			input = input.mod(mN);

		/* sign it by x^d mod(n) */

		BigInteger result = input.modPow(mD, mN);
		byte[] out = result.toByteArray();
		
		// byteCount is the magnitude length. If the output is one byte longer, its first byte is a
		// sign byte and is dropped. For example, 0x80 has bitLength 8 and byteCount 1.
		int byteCount = (result.bitLength() + 7) >> 3;
		if (out.length > byteCount) {
			byte[] temp = new byte[out.length - 1];
			System.arraycopy(out, 1, temp, 0, temp.length);
			return temp;
		} else
			return out;
	}
	
	/**
	 * verifies the signature contained in "verifyData" is valid for
	 * "plainData" under the current key
	 */
	public boolean verify (byte[] plainData, int offset, int count,
			byte[] verifyData, int verifyOffset, int verifyCount)
			throws RSAKeyException
	{
		// Verification needs only e and n; d may be unset.
		if ((mE == null) || (mN == null))
			throw new RSAKeyException(
					"public key is needed for signature" +
				       " verification");

		/* prefix a zero byte so the value stays positive */

		if (verifyData[verifyOffset] < 0) {
			byte[] temp = new byte[verifyCount + 1];
			temp[0] = 0;
			System.arraycopy(verifyData, verifyOffset, temp, 1, verifyCount);
			verifyOffset = 0;
			verifyCount += 1;
			verifyData = temp;
		}

		/* convert to a BigInteger */
		
		BigInteger input = new BigInteger(verifyData, verifyOffset, verifyCount);

		/* un-sign it by x^e mod(n) */

		BigInteger result = input.modPow(mE, mN);
		byte[] temp = result.toByteArray();

		/* account for dropped bytes */

		int tempoff = 0;
		int tempcnt = temp.length;
		int byteCount = (result.bitLength() + 7) >> 3;
		// Skips a leading sign byte by offset instead of copying, for the comparison below.
		if (temp.length > byteCount) {
			tempoff += 1;
			tempcnt -= 1;
		}
			
		/* return the result */
		
		return (tempcnt == count) && 
			(ByteArray.compareTo(plainData, offset, count,
						temp, tempoff, tempcnt) == 0);
	}
	
	/**
	 * verifies the signature contained in "verifyData" is valid for
	 * "plainData" under the current key
	 */
	public boolean verify (byte[] plainData, int offset, int count,
			byte[] verifyData)
			throws RSAKeyException
	{
		// Treats the whole of verifyData as the signature.
		return verify(plainData, offset, count,
				verifyData, 0, verifyData.length);
	}

	/**
	 * This function encrypts the data array with the public key
	 * returning a byte array of the encrypted data
	 */
	public byte[] encrypt(byte[] data, int offset, int count)
			throws RSAKeyException
	{
		// Encryption needs only e and n.
		if ((mE == null) || (mN == null))
			throw new RSAKeyException(
					"public key is needed for encryption");

		/* prefix a zero byte so the value stays positive */

		if (data[offset] < 0) {
			byte[] temp = new byte[count + 1];
			temp[0] = 0;
			System.arraycopy(data, offset, temp, 1, count);
			offset = 0;
			count += 1;
			data = temp;
		}
		
		/* convert to a BigInteger */
		
		BigInteger input = new BigInteger(data, offset, count);
		if (input.compareTo(mN) > 0)
			input = input.mod(mN);

		/* encrypt by x^e mod(n) */

		BigInteger result = input.modPow(mE, mN);
		byte[] out = result.toByteArray();
		
		int byteCount = (result.bitLength() + 7) >> 3;
		if (out.length > byteCount) {
			byte[] temp = new byte[out.length - 1];
			System.arraycopy(out, 1, temp, 0, temp.length);
			return temp;
		} else
			return out;
	}
	
	/**
	 * This function decrypts the data array with the private key
	 * returning a byte array of the decrypted data
	 */
	public byte[] decrypt(byte[] data, int offset, int count)
			throws RSAKeyException
	{
		if ((mD == null) || (mN == null))
			throw new RSAKeyException(
					"private key is needed for decryption");

		/* prefix a zero byte to ensure a positive value */

		if (data[offset] < 0) {
			byte[] temp = new byte[count + 1];
			temp[0] = 0;
			System.arraycopy(data, offset, temp, 1, count);
			offset = 0;
			count += 1;
			data = temp;
		}
		
		/* convert to a BigInteger */
		
		BigInteger input = new BigInteger(data, offset, count);
		
		// Unlike encrypt, oversized input is rejected here rather than reduced modulo n.
		if (input.compareTo(mN) > 0) {
			throw new RSAKeyException(
				"data is too large to have been encrypted"
					+ " with this key");
		}

		/* decrypt:  m = x^d mod(n) */

		BigInteger result = input.modPow(mD, mN);
		byte[] out = result.toByteArray();
		
		int byteCount = (result.bitLength() + 7) >> 3;
		if (out.length > byteCount) {
			byte[] temp = new byte[out.length - 1];
			System.arraycopy(out, 1, temp, 0, temp.length);
			return temp;
		} else
			return out;
	}

	/**
	 * Here for debugging or display
	 */
	public String toString()
	{

	// Throws NullPointerException on a key whose e or n is unset.
	return mE.toString(16)	+ ':' + mN.toString(16);
	}

	/**
	 * creates an empty key
	 */
	public RSAKey()	{

		// Each operation checks for just the parts it needs.
		mN = null;
		mE = null;
		mD = null;
	}

	/* private instance variables */
	
	private BigInteger mN;
	private BigInteger mE;
	private BigInteger mD;

	public final BigInteger getN() { return mN; }
	public final BigInteger getE() { return mE; }
	public final BigInteger getD() { return mD; }

	public final void setN(BigInteger n) { mN = n; }
	public final void setE(BigInteger e) { mE = e; }
	public final void setD(BigInteger d) { mD = d; }

	/**
	 * static list of primes used when going through finding
	 * an appropriate e value -- no point in wasting more than
	 * a couple valuable cycles checking, just use one that looks
	 * like a likely candidate...
	 */
	private static final short SMALL_PRIMES[] = {

		37,41,43,47,53,59,61,67,71,73,
		79,83,89,97,101,103,107,109,113,127,
		131,137,139,149,151,157,163,167,173,179,181,
		191,193,197,199,211,
		223,227,229,233,239,241,251,257,263,269,
		271,277,281,283,293,307,311,313,317,331,
		337,347,349,353,359,367,373,379,383,389,
		397,401,409,419,421,431,433,439,443,449,
		457,461,463,467,479,487,491,499,
	};

}
