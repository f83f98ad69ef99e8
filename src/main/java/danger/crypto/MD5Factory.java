package danger.crypto;

/**
 * factory for creating MD5 objects
 */
public class MD5Factory implements HashFactory {

	public final Hash create () {
		// A new MD5 per call, so HMAC's inner and outer hashes never share state.
		return new MD5();
	}

}
