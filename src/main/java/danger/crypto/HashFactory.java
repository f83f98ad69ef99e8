package danger.crypto;

/**
 * HashFactory provice a clean mechanism to allow an object to
 * create a hash object, without exposing the type of object
 * created.
 *
 * For example, HMAC is given a HashFactory, with which
 * it creates the hash objects it uses.
 */

public interface HashFactory {
	/**
	 * Each call must give a new, independent hash, since HMAC keeps one for the message and makes
	 * another per digest.
	 */
	public Hash create();
}
