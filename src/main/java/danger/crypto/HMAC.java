package danger.crypto;

/**
 * This class implements Keyed-Hashing for Message Authentication
 * following the algorithm described in RFC2104
 */
public class HMAC {

	/**
	 * sets the key for the HMAC
	 *
	 * 1. If the key length is greater than the blocksize, it is
	 * digested to a key equal to the hash length
	 *
	 * 2. Adjust key length to blocksize, zero-pad (its already
	 * assumed to b less than the blocksize by step 1)
	 */

	public void init(byte[] key) {
		// Keys longer than 64 bytes, the block size used here, are replaced by their hash.
		if (key.length > 64) {
			Hash sha = mFactory.create();
			sha.update(key);
			key = sha.digest();
		}
		
		// After this step the key is exactly 64 bytes. For example, a 20-byte digest gets 44 zero
		// bytes appended.
		if (key.length < 64) {
			byte[] temp = key;
			key = new byte[64];
			System.arraycopy(temp, 0, key, 0, temp.length);
			for (int i = temp.length; i < key.length; i ++)
				key[i] = 0;
		}
			
		byte[] KI = new byte[key.length];
		mKey_O = new byte[key.length];
		
		int h = 0;
		// Builds the inner and outer pads by XOR of each key byte with 0x36 and 0x5c. h always
		// equals i.
		for (int i = 0; i < key.length; i ++) {
			KI[h] = (byte) (key[h] ^ 0x36);
			mKey_O[h] = (byte) (key[h] ^ 0x5c);
			h ++;
		}

		// The inner hash is seeded with the inner pad here, so init must come before any update.
		mHash.update(KI);
	}

	/*
	**	update: updates the digest with the given data bytes
	*/
public  void    update (byte[] input, int offset, int length)
{
        mHash.update (input, offset, length);
}

/*
**	update: updates the digest with the given data bytes
*/
public void update (byte[] data)
{
        mHash.update (data);
}

/*
**	digest: return the HMAC of the data given so far
*/
public	byte[]	digest ()
{
	// Finishes the inner hash of pad plus message, then hashes the outer pad with that result in a
	// separate hash object.
	byte[] digest = mHash.digest();

	Hash H = mFactory.create();
	H.update(mKey_O);
	H.update(digest);

	return H.digest();
}

/***************************************************************************/

	public HMAC(HashFactory factory) {
		mFactory = factory;
		// One hash for the whole message; the outer hash is created fresh in each digest call.
		mHash = factory.create();
	}


// 1. This is the hash factory for the type of hash object
// expected by this HMAC
	private HashFactory mFactory;

// 2. The hash object this HMAC will use for calculations
	private Hash mHash;

// 3. The outside key
	private byte[] mKey_O;

}
