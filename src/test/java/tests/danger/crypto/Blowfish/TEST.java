/*
 * Checks the Blowfish Cipher returned by Cipher.getInstance("blowfish"): its block size,
 * encryption and decryption of one 16-byte message, and the offset-based encrypt and decrypt calls
 * that may read and write the same array. Each test first asserts that the lookup returned a
 * cipher, then calls init with a key and an iv before any encrypt or decrypt. Two key and iv pairs
 * are used. The ciphertext expected in test2 and test4 is the same byte sequence that test3 and
 * test5 decrypt under the other pair. test6 only times repeated in-place encryption and prints the
 * elapsed count.
 */
package tests.danger.crypto.Blowfish;

import danger.crypto.Cipher;
import danger.system.Hardware;
import danger.util.ByteArray;

import junit.framework.TestCase;

public class TEST extends TestCase {
  /**
   * Returns true only when both arrays have the same length and ByteArray.startsWith matches over
   * the full range of expected; a length mismatch returns false without comparing any bytes.
   */
  public static boolean isByteArrayEqual( byte[] expected, 
                                          byte[] actual ) {
    boolean result = false;
    
    if( expected.length == actual.length ) {
      if( ByteArray.startsWith( expected, 0, 
                                expected.length, actual ) ) {        
        result = true;
      }      
    }
    
    return result;
  }

  public void test1() {
    boolean result = false;
    Cipher cipher = Cipher.getInstance( "blowfish" );
    
    if( cipher != null ) {
      result = true;
    }
    // A failed assertion throws, so the test stops here before getBlockSize could be called on a
    // null cipher.
    assertTrue( "(#1)", result );
    
    // An 8-byte block means the 16-byte messages in the other tests are exactly two blocks long.
    assertEquals( "(#2)", cipher.getBlockSize(), 8 );
  }

  public void test2() {
    // Test encryption with a key and an initial vector.

    byte[] key = { (byte)0x73, (byte)0x4f, (byte)0xc5, (byte)0x60, 
                   (byte)0xb9, (byte)0x02 };    
    // The iv is 8 bytes, one block, while the key is 6 bytes.
    byte[] iv = { (byte)0x90, (byte)0x43, (byte)0xd4, (byte)0xce, 
                  (byte)0x61, (byte)0x1b, (byte)0xdd, (byte)0x0a };
    byte[] data = { (byte)'h', (byte)'e', (byte)'l', (byte)'l', (byte)'o', 
                    (byte)'c', (byte)'a', (byte)'t', (byte)'w', (byte)'h', 
                    (byte)'e', (byte)'r', (byte)'e', (byte)'r', (byte)'u', 
                    (byte)'?' };    
    // These are the 16 ciphertext bytes for data under this key and iv; test4 expects the same
    // bytes, and test3 and test5 use them as input.
    byte[] expected = { (byte)0xa1, (byte)0xeb, (byte)0x06, (byte)0x42, 
                        (byte)0xe5, (byte)0x53, (byte)0xe4, (byte)0xe5, 
                        (byte)0xf8, (byte)0xd9, (byte)0x21, (byte)0x05, 
                        (byte)0x11, (byte)0xab, (byte)0xa6, (byte)0x9a };
        
    Cipher cipher = Cipher.getInstance( "blowfish" );
    
    boolean result = false;
    
    if( cipher != null ) {
      result = true;
    }
    assertTrue( "(#1)", result );
    
    // init must come before encrypt, because it supplies the key and the iv the cipher starts
    // from.
    cipher.init( key, iv ); 
    
    // The encrypt(byte[]) form returns its result, and the whole array is compared, so it must be
    // exactly 16 bytes long.
    assertTrue( "(#2)", 
                isByteArrayEqual( expected, cipher.encrypt( data ) ) );
  }
  
  public void test3() {
    // Test decryption with a key and an initial vector.

    byte[] key = { (byte)0x7b, (byte)0x09, (byte)0xe5, (byte)0xf2, 
                   (byte)0x36, (byte)0x9c };    
    byte[] iv = { (byte)'H', (byte)'e', (byte)'|', (byte)'k', (byte)'l', 
                  (byte)'"', (byte)0xbc, (byte)0xaa };
    // The input equals test2's ciphertext, but the key and iv differ, so the expected output is
    // not test2's plaintext.
    byte[] data = { (byte)0xa1, (byte)0xeb, (byte)0x06, (byte)0x42, 
                    (byte)0xe5, (byte)0x53, (byte)0xe4, (byte)0xe5, 
                    (byte)0xf8, (byte)0xd9, (byte)0x21, (byte)0x05, 
                    (byte)0x11, (byte)0xab, (byte)0xa6, (byte)0x9a };  
    byte[] expected = { (byte)0x2f, (byte)0xf0, (byte)0xac, (byte)0x4a, 
                        (byte)0x59, (byte)0x2c, (byte)0x81, (byte)0xb3, 
                        (byte)0xce, (byte)0x23, (byte)0x73, (byte)0x39, 
                        (byte)0x7b, (byte)0x62, (byte)0xd5, (byte)0x89 };
        
    Cipher cipher = Cipher.getInstance( "blowfish" );
    
    boolean result = false;
    
    if( cipher != null ) {
      result = true;
    }
    assertTrue( "(#1)", result );
    
    cipher.init( key, iv ); 
    
    assertTrue( "(#2)", 
                isByteArrayEqual( expected, cipher.decrypt( data ) ) );
  }
    
  public void test4() {
    // Test encryption in place. 
    
    byte[] key = { (byte)0x73, (byte)0x4f, (byte)0xc5, (byte)0x60, 
                   (byte)0xb9, (byte)0x02 };    
    byte[] iv = { (byte)0x90, (byte)0x43, (byte)0xd4, (byte)0xce, 
                  (byte)0x61, (byte)0x1b, (byte)0xdd, (byte)0x0a };
    byte[] expected = { (byte)0xa1, (byte)0xeb, (byte)0x06, (byte)0x42, 
                        (byte)0xe5, (byte)0x53, (byte)0xe4, (byte)0xe5, 
                        (byte)0xf8, (byte)0xd9, (byte)0x21, (byte)0x05, 
                        (byte)0x11, (byte)0xab, (byte)0xa6, (byte)0x9a };
    byte[] data = { (byte)'h', (byte)'e', (byte)'l', (byte)'l', (byte)'o', 
                    (byte)'c', (byte)'a', (byte)'t', (byte)'w', (byte)'h', 
                    (byte)'e', (byte)'r', (byte)'e', (byte)'r', (byte)'u', 
                    (byte)'?' };
    
    Cipher cipher = Cipher.getInstance( "blowfish" );
    
    boolean result = false;
    
    if( cipher != null ) {
      result = true;
    }
    assertTrue( "(#1)", result );
  
    cipher.init( key, iv ); 
    // Source and destination are the same array at offset 0, so the plaintext is overwritten;
    // matching test2's expected bytes shows that in-place encryption gives the same result as the
    // returning form.
    cipher.encrypt( data, 0, data, 0, data.length );
    
    assertTrue( "(#2)", isByteArrayEqual( expected, data ) );
  }
  
  public void test5() {
    // Test decryption with various input and output buffer offsets.

    byte[] key = { (byte)0x7b, (byte)0x09, (byte)0xe5, (byte)0xf2, 
                   (byte)0x36, (byte)0x9c };    
    byte[] iv = { (byte)'H', (byte)'e', (byte)'|', (byte)'k', (byte)'l', 
                  (byte)'"', (byte)0xbc, (byte)0xaa };
    // This is 24 bytes: the filler "3456" on each side of the 16 ciphertext bytes at indices 4 to
    // 19, so reading from offset 4 must skip the leading filler.
    byte[] data = { (byte)'3', (byte)'4', (byte)'5', (byte)'6', 
                    (byte)0xa1, (byte)0xeb, (byte)0x06, (byte)0x42, 
                    (byte)0xe5, (byte)0x53, (byte)0xe4, (byte)0xe5, 
                    (byte)0xf8, (byte)0xd9, (byte)0x21, (byte)0x05, 
                    (byte)0x11, (byte)0xab, (byte)0xa6, (byte)0x9a, 
                    (byte)'3', (byte)'4', (byte)'5', (byte)'6' }; 

    byte[] expected = { (byte)0x2f, (byte)0xf0, (byte)0xac, (byte)0x4a, 
                        (byte)0x59, (byte)0x2c, (byte)0x81, (byte)0xb3, 
                        (byte)0xce, (byte)0x23, (byte)0x73, (byte)0x39, 
                        (byte)0x7b, (byte)0x62, (byte)0xd5, (byte)0x89 };
    // The furthest write below ends at index 39 (offset 24 plus 16), so 50 bytes leave room for
    // every case.
    byte[] temp = new byte[50];
        
    Cipher cipher = Cipher.getInstance( "blowfish" );
    
    boolean result = false;
    
    if( cipher != null ) {
      result = true;
    }
    assertTrue( "(#1)", result );

    
    // Separate input and output buffers.
    
    cipher.init( key, iv ); 
    // Reads data[4..19] and writes temp[13..28]; startsWith checks only that 16-byte window of
    // temp.
    cipher.decrypt( data, 4, temp, 13, 16 );  
    assertTrue( "(#2)", ByteArray.startsWith( temp, 13, 16, expected ) );
 
    // Same buffer, output after input.
    
    System.arraycopy( data, 4, temp, 4, 16 );
    // Each case expects the same plaintext, so init is repeated before every decrypt to start
    // again from the key and iv.
    cipher.init( key, iv ); 
    // Input temp[4..19] and output temp[24..39] share one array but do not overlap.
    cipher.decrypt( temp, 4, temp, 24, 16 );
    assertTrue( "(#3)", ByteArray.startsWith( temp, 24, 16, expected ) );
    
    // Same buffer, input at the start.
    
    System.arraycopy( data, 4, temp, 0, 16 );
    cipher.init( key, iv ); 
    // Input temp[0..15] and output temp[20..35]: the input starts at index 0 of the shared array.
    cipher.decrypt( temp, 0, temp, 20, 16 );
    assertTrue( "(#4)", ByteArray.startsWith( temp, 20, 16, expected ) );
    
    // Same buffer, overlapping output before input.
    
    System.arraycopy( data, 4, temp, 8, 16 ); 
    cipher.init( key, iv ); 
    // Input temp[8..23] and output temp[0..15] overlap at indices 8 to 15, so the second output
    // block is written over the first input block; the result must still match the non-overlapping
    // cases.
    cipher.decrypt( temp, 8, temp, 0, 16 );
    assertTrue( "(#5)", ByteArray.startsWith( temp, 0, 16, expected ) );
  }
  
  public void test6() {
    // Mini-benchmark to test performance of encryption algorithm.
    
    byte[] key = { (byte)0x7b, (byte)0x09, (byte)0xe5, (byte)0xf2, 
                   (byte)0x36, (byte)0x9c };    
    byte[] iv = { (byte)'H', (byte)'e', (byte)'|', (byte)'k', (byte)'l', 
                  (byte)'"', (byte)0xbc, (byte)0xaa };
    byte[] data = { (byte)0xa1, (byte)0xeb, (byte)0x06, (byte)0x42, 
                    (byte)0xe5, (byte)0x53, (byte)0xe4, (byte)0xe5, 
                    (byte)0xf8, (byte)0xd9, (byte)0x21, (byte)0x05, 
                    (byte)0x11, (byte)0xab, (byte)0xa6, (byte)0x9a };    
    byte[] expected = { (byte)0x2f, (byte)0xf0, (byte)0xac, (byte)0x4a, 
                        (byte)0x59, (byte)0x2c, (byte)0x81, (byte)0xb3, 
                        (byte)0xce, (byte)0x23, (byte)0x73, (byte)0x39, 
                        (byte)0x7b, (byte)0x62, (byte)0xd5, (byte)0x89 };    
        
    Cipher cipher = Cipher.getInstance( "blowfish" );
    
    boolean result = false;
    
    if( cipher != null ) {
      result = true;
    }
    assertTrue( "(#1)", result );
    
    // Hardware.getDate is read before init, so the timing includes key setup as well as the loop.
    int start = Hardware.getDate();
    
    cipher.init( key, iv ); 
    
    // init is not repeated inside the loop, so all 40000 in-place calls run on one initialization,
    // and each call encrypts the previous call's output.
    for( int i = 0; i < 40000; i++ ) {
      cipher.encrypt( data, 0, data, 0, data.length );  
    }
   
    // The difference is printed with the label "seconds"; no assertion is made on the time or on
    // the encrypted bytes.
    int elapsed = Hardware.getDate() - start;
    
    System.err.println( "BLOWFISH PERFORMANCE: 40000 encryptions in " + 
                        elapsed + " seconds" );
  }
}
