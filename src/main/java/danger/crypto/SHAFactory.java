package danger.crypto;

/**
 * factory for creating SHA objects
 */
public class SHAFactory implements HashFactory {

	public final Hash create () {
		// A new SHA per call, so HMAC's inner and outer hashes never share state.
		return new SHA();
	}

}
