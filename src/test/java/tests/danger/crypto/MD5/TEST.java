/*
 * Checks MD5 digests against fixed 16-byte values: once with no input, and twice with the whole
 * message passed to one update call before digest. Each test builds its own MD5, so no digest
 * state carries from one test to the next.
 */
package tests.danger.crypto.MD5;

import danger.crypto.MD5;
import danger.util.ByteArray;

import junit.framework.TestCase;

public class TEST extends TestCase {
  /**
   * Equal only when the lengths match and ByteArray.startsWith matches across all of expected; a
   * digest of any length other than 16 fails at once.
   */
  public static boolean isByteArrayEqual( byte[] expected, byte[] actual ) {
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
    byte[] bytes =  { (byte)0xd4, (byte)0x1d, (byte)0x8c, (byte)0xd9, 
                      (byte)0x8f, (byte)0x00, (byte)0xb2, (byte)0x04, 
                      (byte)0xe9, (byte)0x80, (byte)0x09, (byte)0x98, 
                      (byte)0xec, (byte)0xf8, (byte)0x42, (byte)0x7e };
    
    assertTrue( isByteArrayEqual( bytes, ( new MD5() ).digest() ) );
  }
  
  public void test2() {
    // getBytes uses the platform default charset; the text is plain ASCII, so it gives the same 16
    // bytes under any ASCII-compatible default.
    byte[] data = "hellocatwhereru?".getBytes();
    
    byte[] bytes =  { (byte)0x33, (byte)0x16, (byte)0x04, (byte)0x26, 
                      (byte)0xd9, (byte)0xcf, (byte)0x7f, (byte)0xef, 
                      (byte)0x75, (byte)0x2f, (byte)0x76, (byte)0x34, 
                      (byte)0xb5, (byte)0xfc, (byte)0x67, (byte)0x9f };
    
    MD5 md = new MD5();
    
    md.update( data );
    
    assertTrue( isByteArrayEqual( bytes, md.digest() ) );
  }
  
  public void test3() {
    // The string is 67 bytes, more than one 64-byte MD5 input block, so the digest depends on data
    // past the first block.
    byte[] data = "Total carbohydrate: 46g 15% RDA; Serving side: 1 Can; Calories: 170".getBytes();
    
    byte[] bytes = { (byte)0x59, (byte)0x0d, (byte)0xb7, (byte)0x02, 
                     (byte)0xb3, (byte)0x8b, (byte)0x3a, (byte)0xd8, 
                     (byte)0xa1, (byte)0xb4, (byte)0x42, (byte)0x41, 
                     (byte)0x40, (byte)0x73, (byte)0xf0, (byte)0xc4 };     
    
    MD5 md = new MD5();
    
    md.update( data );
    
    assertTrue( isByteArrayEqual( bytes, md.digest() ) );
  }
}
