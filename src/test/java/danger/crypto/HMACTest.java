package danger.crypto;

import java.util.Arrays;

import junit.framework.TestCase;

/**
 * HMAC over danger.crypto's own MD5 and SHA, against the RFC 2104 and RFC 2202 test vectors; a
 * key longer than the block is first hashed with the HMAC's own hash.
 */
public class HMACTest extends TestCase
{
    public void testRfcVectors() {
        // A 16-byte key, shorter than the block, is used as is.
        assertEquals("9294727a3638bb1c13f48ef8158bfc9d",
                hmac(new MD5Factory(), fill(16, 0x0b), "Hi There"));
        assertEquals("effcdf6ae5eb2fa2d27416d5f184df9c259a7c79",
                hmac(new SHAFactory(), "Jefe".getBytes(), "what do ya want for nothing?"));
        // An 80-byte key exceeds the 64-byte block of MD5, so it is hashed before use.
        assertEquals("6b1ab7fe4bd7bf8f0b62e6ce61b9d0cd",
                hmac(new MD5Factory(), fill(80, 0xaa),
                        "Test Using Larger Than Block-Size Key - Hash Key First"));
    }

    private static String hmac(HashFactory factory, byte[] key, String data) {
        HMAC hmac = new HMAC(factory);
        hmac.init(key);
        hmac.update(data.getBytes());
        StringBuffer hex = new StringBuffer();
        byte[] digest = hmac.digest();
        for (int i = 0; i < digest.length; i++)
            hex.append(Integer.toHexString((digest[i] & 0xff) | 0x100).substring(1));
        return hex.toString();
    }

    private static byte[] fill(int length, int value) {
        byte[] b = new byte[length];
        Arrays.fill(b, (byte) value);
        return b;
    }
}
