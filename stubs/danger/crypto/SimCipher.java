package danger.crypto;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The simulator's stand-in for the firmware's symmetric cipher: Blowfish in CBC mode without
 * padding, over javax.crypto. init takes the key and the initial vector (the chaining state);
 * the chaining state carries over from one encrypt (or decrypt) call to the next until init is
 * called again. Input that does not fill a block is held until the block is complete.
 */
class SimCipher extends CipherImpl {

	private static final String BLOWFISH = "blowfish";
	private static final String TRANSFORMATION = "Blowfish/CBC/NoPadding";
	private static final int BLOCK_SIZE = 8;

	public boolean getInstance(String mode) {
		return BLOWFISH.equalsIgnoreCase(mode);
	}

	public int getBlockSize() {
		return BLOCK_SIZE;
	}

	public void init(byte[] key, byte[] state) {
		try {
			SecretKeySpec keySpec = new SecretKeySpec(key, "Blowfish");
			IvParameterSpec iv = new IvParameterSpec(state, 0, BLOCK_SIZE);
			mEncrypt = javax.crypto.Cipher.getInstance(TRANSFORMATION);
			mEncrypt.init(javax.crypto.Cipher.ENCRYPT_MODE, keySpec, iv);
			mDecrypt = javax.crypto.Cipher.getInstance(TRANSFORMATION);
			mDecrypt.init(javax.crypto.Cipher.DECRYPT_MODE, keySpec, iv);
		} catch (java.security.GeneralSecurityException e) {
			throw new RuntimeException("blowfish init failed: " + e);
		}
	}

	public byte[] encrypt(byte[] data) {
		return update(mEncrypt, data);
	}

	public byte[] decrypt(byte[] data) {
		return update(mDecrypt, data);
	}

	public void encrypt(byte[] data, int dataOffset,
			    byte[] result, int resultOffset, int count) {
		update(mEncrypt, data, dataOffset, result, resultOffset, count);
	}

	public void decrypt(byte[] data, int dataOffset,
			    byte[] result, int resultOffset, int count) {
		update(mDecrypt, data, dataOffset, result, resultOffset, count);
	}

	private static byte[] update(javax.crypto.Cipher cipher, byte[] data) {
		byte[] out = cipher.update(data);
		return (out != null) ? out : new byte[0];
	}

	/**
	 * javax.crypto's update is copy-safe, so result may overlap data
	 */
	private static void update(javax.crypto.Cipher cipher, byte[] data, int dataOffset,
				   byte[] result, int resultOffset, int count) {
		try {
			cipher.update(data, dataOffset, count, result, resultOffset);
		} catch (javax.crypto.ShortBufferException e) {
			throw new ArrayIndexOutOfBoundsException("cipher result does not fit: " + e);
		}
	}

	private javax.crypto.Cipher mEncrypt;
	private javax.crypto.Cipher mDecrypt;
}
