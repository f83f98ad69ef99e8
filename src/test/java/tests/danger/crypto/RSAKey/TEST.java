/*
 * Generates one 1024-bit RSA key pair, then uses it to sign and verify, and for an encrypt and
 * decrypt round trip. The class is also the generator's progress listener, so receiveRSAEvent
 * prints one line per generation stage while test1 runs. test2 to test4 read the static sKey that
 * test1 sets, so test1 must run first. mLastEvent, set to -1 in the constructor, lets repeated
 * events collapse into " ..." lines.
 */
package tests.danger.crypto.RSAKey;

import danger.crypto.RSAKey;
import danger.crypto.RSAKeyException;
import danger.crypto.SHA;
import danger.util.ByteArray;

import junit.framework.TestCase;

public class TEST extends TestCase 
  implements RSAKey.GeneratorListener 
{
  /**
   * Equal when ByteArray.compareTo returns 0 over the full ranges of both arrays; unlike the other
   * test classes, there is no separate length check first.
   */
  public static boolean isByteArrayEqual( byte[] expected, byte[] actual ) {
  
  boolean result = false;
  
  if( ByteArray.compareTo( expected, 0, expected.length,
                           actual, 0, actual.length ) == 0 ) 
  {
    result = true;
  }
  
  return result;
  }
    
  public void receiveRSAEvent( int event ) 
  {
    // When an event repeats, this prints only " ..." and returns early; mLastEvent already holds
    // the value, so skipping the update at the end changes nothing.
    if( event == mLastEvent ) {
      System.err.println( " ..." );
      return;
    }
    
    // Only values 1 to 5 print a stage label; any other value prints nothing but is still recorded
    // below.
    switch( event ) {
      case 1: {
        System.err.println( "RSA KEY: generating P ..." );
        break;
      }
      case 2: {
        System.err.println( "RSA KEY: generating Q ..." );
        break;
      }
      case 3: {
        System.err.println( "RSA KEY: computing N ..." );
        break;
      }
      case 4: {
        System.err.println( "RSA KEY: generating E ..." );
        break;
      }
      case 5: {
        System.err.println( "RSA KEY: computing D ..." );
        break;
      }
    }

    mLastEvent = event;
  }
  
  // 1024-bit key generated in test1 and shared by the later tests.
  
  private static RSAKey sKey = null;
  
  /**
   * sKey is static because JUnit 3 builds a separate TEST instance for each test method, so an
   * instance field set in test1 would not be seen in test2; passing this routes progress events to
   * receiveRSAEvent.
   */
  private final void generateKey() {
    sKey = RSAKey.generateKeyPair( 1024, this );    
  }

  public void test1() {      
    generateKey();
   
    boolean result = false;    
    
    // test1 checks only that N, E and D are non-null, not their values.
    if( sKey.getN() != null ) {
      result = true;
    }
    assertTrue( "(#1)", result );
    
    result = false;
    
    if( sKey.getE() != null ) {
      result = true;
    }    
    assertTrue( "(#2)", result );
    
    result = false;
    
    if( sKey.getD() != null ) {
      result = true;
    }    
    assertTrue( "(#3)", result ); 
  }
  
  public void test2() {
    byte[] signature = null;
    // A fresh SHA with no update gives the digest of empty input, which is the value signed here.
    byte[] hash = ( new SHA() ).digest();
    
    try {
      // An RSAKeyException is swallowed, so a failed sign shows up as a null signature failing #1.
      signature = sKey.sign( hash, 0, hash.length );
    } catch( RSAKeyException e ) {}
  
    boolean result = false;
    
    if( signature != null ) {
      result = true;
    }
    
    assertTrue( "(#1)", result );    
    
    try {
      // Verifying against the same hash must return true; if it throws instead, #3 fails the test.
      assertTrue( "(#2)", sKey.verify( hash, 0, hash.length, signature ) );
    } catch( RSAKeyException e ) {
      assertTrue( "(#3)", false );
    }
  }
  
  public void test3() {
    byte[] signature = null;
    byte[] data = { 0x34, 0x20, 0x77, 0x01 };
    
    try {
      // This signs four raw bytes directly, not a digest of them.
      signature = sKey.sign( data, 0, data.length );
    } catch( RSAKeyException e ) {}
  
    boolean result = false;
    
    if( signature != null ) {
      result = true;
    }
    
    assertTrue( "(#1)", result );    
    
    try {
      // This uses the verify overload that takes an offset and a length for the signature, here
      // covering the whole array.
      assertTrue( "(#2)", 
                  sKey.verify( data, 0, data.length, signature, 
                               0, signature.length ) );
    } catch( RSAKeyException e ) {
      assertTrue( "(#3)", false );
    }
  }  
  
  public void test4() { 
    byte[] bytes = ( new String( "and Tigger too!" ) ).getBytes();
    
    byte[] bytes2 = null;
    
    try {
      bytes2 = sKey.encrypt( bytes, 0, bytes.length );
    } catch( RSAKeyException e ) {}
    
    boolean result = false;
    
    if( bytes2 != null ) {
      result = true;
    }
    // If encrypt threw, bytes2 is null, and this assertion stops the test before bytes2.length is
    // read.
    assertTrue( "(#1)", result );
    
    byte[] bytes3 = null;
    
    try {
      bytes3 = sKey.decrypt( bytes2, 0, bytes2.length );
    } catch( RSAKeyException e ) {}
    
    result = false;
    
    if( bytes3 != null ) {
      result = true;
    }
    assertTrue( "(#2)", result );
    
    // The round trip must give back exactly the 15 bytes of "and Tigger too!".
    result = isByteArrayEqual( bytes, bytes3 );
    assertTrue( "(#3)", result );
  }
  
  private int mLastEvent;
  
  private final void resetEvent() {
    mLastEvent = -1;
  }
  
  /**
   * -1 matches none of the stage values 1 to 5, so the first event always prints its label.
   */
  public TEST() { 
    resetEvent();
  }
}
