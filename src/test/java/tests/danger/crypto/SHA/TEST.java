/*
 * Checks SHA digests against fixed 20-byte values: once with no input, once for binary data, and
 * once for text. Each input goes through one update call on a fresh SHA before digest.
 */
package tests.danger.crypto.SHA;

import danger.crypto.SHA;
import danger.util.ByteArray;

import junit.framework.TestCase;

public class TEST extends TestCase {
  /**
   * Equal only when the lengths match and ByteArray.startsWith matches across all of expected, so
   * any result that is not 20 bytes fails without a byte comparison.
   */
  public static boolean isByteArrayEqual( byte[] expected, byte[] actual )
  {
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
    // Digest of empty input.
    byte[] bytes = { (byte)0xda, (byte)0x39, (byte)0xa3, (byte)0xee, 
                     (byte)0x5e, (byte)0x6b, (byte)0x4b, (byte)0x0d, 
                     (byte)0x32, (byte)0x55, (byte)0xbf, (byte)0xef, 
                     (byte)0x95, (byte)0x60, (byte)0x18, (byte)0x90, 
                     (byte)0xaf, (byte)0xd8, (byte)0x07, (byte)0x09 };
    
    // The RSAKey tests sign this same no-input digest.
    assertTrue( isByteArrayEqual( bytes, ( new SHA() ).digest() ) );
  }
  
  public void test2() {
    // These 37 raw bytes include zeros and 0xff, so the digest is checked on binary input with no
    // charset involved.
    byte[] data = { 0x07, 0x00, 0x00, 0x00, 0x05, (byte)'h', (byte)'e', 
                    (byte)'l', (byte)'l', (byte)'o', 0x00, 0x00, 
                    0x00, 0x03, (byte)0xff, 0x00, 0x01, 0x00, 
                    0x00, 0x00, 0x0c, 
                    (byte)'f', (byte)'i', (byte)'r', (byte)'s', 
                    (byte)'t', (byte)',', (byte)'s', (byte)'e', 
                    (byte)'c', (byte)'o', (byte)'n', (byte)'d', 
                    (byte)0xde, (byte)0xad, (byte)0xbe, (byte)0xef };
    
    // Literals from 0 to 0x7f fit a byte without a cast, which is why 0 here and 1 in test3 appear
    // bare; only values above 0x7f need (byte).
    byte[] digest = { (byte)0xc1, (byte)0x3e, (byte)0x92, (byte)0x6b, 
                      (byte)0x1e, (byte)0x05, 0, 
                      (byte)0x89, (byte)0x4e, (byte)0x96, (byte)0xd3, 
                      (byte)0x79, (byte)0x1a, (byte)0x57, (byte)0xcf, 
                      (byte)0xb0, (byte)0x3e, (byte)0x33, (byte)0xe4, 
                      (byte)0x95 };
    
    SHA sha = new SHA();

    sha.update( data );
    
    assertTrue( isByteArrayEqual( digest, sha.digest() ) );    
  }
  
  public void test3() {
    // This is the same 67-byte string as the MD5 test, longer than one 64-byte SHA input block.
    byte[] data = "Total carbohydrate: 46g 15% RDA; Serving side: 1 Can; Calories: 170".getBytes();
    
    byte[] bytes = { (byte)0xcd, (byte)0xf9, (byte)0x1d, (byte)0x15, 
                     (byte)0xba, (byte)0x45, (byte)0x69, (byte)0xf9,
                     (byte)0x80, (byte)0xeb, (byte)0x65, (byte)0x12, 
                     (byte)0x9e, 1, (byte)0xb5, (byte)0xb2, 
                     (byte)0x9a, 0x1a, 0x66, (byte)0xd1 };
    
    SHA sha = new SHA();
    
    sha.update( data );
    
    assertTrue( isByteArrayEqual( bytes, sha.digest() ) );    
  }  
}
