/*
 * Unit tests for ATDriver's static helpers and its command and reply exchange, run against a
 * scripted TEST_ATInterface rather than a live modem. The static checks cover 7-bit packing to and
 * from hex text, splitting response lines into typed fields by a format string, and turning byte
 * ranges into text. Each exchange check scripts a reply for a command, sends that command through
 * the driver, and asserts on the returned line or the thrown error. It then removes the scripted
 * reply. Each test instance builds and initializes its own driver over its own interface.
 */
package danger.system;

import java.util.Vector;

import junit.framework.TestCase;

public class TEST_ATDriver extends TestCase {

    /**
     * Scripted interface the driver talks to; tests load replies into it keyed by command text.
     */
    TEST_ATInterface mATInterface;
    /**
     * Driver under test, wrapping mATInterface.
     */
    ATDriver mAT;

    /**
     * The fixture is built here rather than in setUp. JUnit 3 creates a fresh TestCase instance
     * for each test method, so each test still starts with a new driver and interface.
     */
    public TEST_ATDriver() { 
        mATInterface = new TEST_ATInterface();
        mAT = new ATDriver(mATInterface);
        // init runs once here, ahead of every send in the exchange tests.
        mAT.init();
    }

    protected void setUp() throws Exception {
    }

    protected void tearDown() throws Exception {
    }

    public void testDecode() {

        // Basic Tests

        assertTrue (ATDriver.decode8BitTo7BitString(new byte[]{}, 0, 8).equals ("VoiceStr"));
        // Offset 1 skips the leading byte, leaving seven bytes, or 56 bits, which is exactly eight
        // 7-bit characters, matching the count of 8.
        assertTrue (ATDriver.decode8BitTo7BitString(new byte[]{0x00, (byte) 0xD6, 0x77, 0x7A, 0x5C, (byte) 0x9E, (byte) 0xD2, (byte) 0xE5}, 1, 8).equals ("VoiceStr"));
        
    }

    public void testEncodeDecode() {

        // decoding an encoded string should yield the original string

        String tstr;
        String encoded;
        int len;

        tstr = "";
        encoded = ATDriver.encode7bitTo8BitString(tstr);
        len = tstr.length();
        // hexStringToByteArray converts the whole hex text back to bytes. The count asked for is
        // eight characters more than were encoded, so this checks that decoding does not add
        // characters past the end of the data.
        assertTrue ((ATDriver.decode8BitTo7BitString(ATDriver.hexStringToByteArray (encoded, 0, encoded.length()), 0, len+8).equals (tstr)));
        
        tstr = "";
        encoded = ATDriver.encode7bitTo8BitString(tstr);
        len = tstr.length();
        // Same round trip with the exact character count.
        assertTrue ((ATDriver.decode8BitTo7BitString(ATDriver.hexStringToByteArray (encoded, 0, encoded.length()), 0, len).equals (tstr)));

        tstr = "Marquee";
        String expected = "";
        encoded = ATDriver.encode7bitTo8BitString(tstr);
        // Comparing against fixed hex text pins the encoding itself. The next line round-trips it
        // with the exact count of seven characters.
        assertTrue ((encoded.equals (expected)));
        assertTrue ((ATDriver.decode8BitTo7BitString(ATDriver.hexStringToByteArray (encoded, 0, encoded.length()), 0, tstr.length()).equals (tstr)));
        
    }
    
    public void testParseResponseLine() {

        // basic tests

        Vector v;

        // The format string has one letter per field. The assertions below expect i to give an
        // Integer, s a String and r an int[] of two values. A line with fewer fields gives a
        // shorter Vector, here one element for a four-letter format.
        v = ATDriver.parseResponseLine("iiss", "");
        assertTrue (v.size() == 1);

        v = ATDriver.parseResponseLine("", "");
        assertTrue (v.size() == 3);

        v = ATDriver.parseResponseLine("", "");
        assertTrue (v.size() == 7);
        assertTrue (((String)v.elementAt(5)).equals (""));
        assertTrue (((Integer)v.elementAt(0)).intValue() == 1);
        assertTrue (((Integer)v.elementAt(2)).intValue() == 0);
        assertTrue (((Integer)v.elementAt(6)).intValue() == 129);
        
        v = ATDriver.parseResponseLine("", "");
        assertTrue (v.size() == 5);
        assertTrue (((String)v.elementAt(2)).equals (""));

        v = ATDriver.parseResponseLine("", "");
        assertTrue (v.size() == 2);

        v = ATDriver.parseResponseLine("", "");
        assertTrue (v.size() == 2);
        assertTrue (((Integer)v.elementAt(1)).intValue() == 7);
        
        v = ATDriver.parseResponseLine("", "");
        assertTrue (v.size() == 1);
        assertTrue (((Integer)v.elementAt(0)).intValue() == 0);

        // The text up to ": " is dropped, quotes are removed and commas split fields, so this line
        // yields "65510" and "Mobile Telephone Network".
        v = ATDriver.parseResponseLine("ss", "+COPN: \"65510\",\"Mobile Telephone Network\"");
        assertTrue (v.size() == 2);
        assertTrue (((String)v.elementAt(0)).equals ("65510"));
        assertTrue (((String)v.elementAt(1)).equals ("Mobile Telephone Network"));
        
        v = ATDriver.parseResponseLine("iiss", "");
        assertTrue (v.size() == 4);
        assertTrue (((String)v.elementAt(2)).equals (""));
        assertTrue (((String)v.elementAt(3)).equals (""));

        // A four-letter format yields three elements: fields the line does not hold are simply
        // absent.
        v = ATDriver.parseResponseLine("iiss", "");
        assertTrue (v.size() == 3);

        // Each element is cast to the type its letter implies, so a wrong type fails with
        // ClassCastException rather than a false assertion.
        v = ATDriver.parseResponseLine("isis", "");
        assertTrue (v.size() == 4);
        assertTrue (((Integer)v.elementAt(0)).intValue() == 5);
        assertTrue (((String)v.elementAt(1)).equals (""));
        assertTrue (((Integer)v.elementAt(2)).intValue() == 129);
        assertTrue (((String)v.elementAt(3)).equals ("Sim NoPhone"));

        v = ATDriver.parseResponseLine("isis", "");
        assertTrue (v.size() == 4);
        assertTrue (((Integer)v.elementAt(0)).intValue() == 5);
        assertTrue (((String)v.elementAt(1)).equals (""));
        assertTrue (((Integer)v.elementAt(2)).intValue() == 129);
        assertTrue (((String)v.elementAt(3)).equals ("Sim NoPhone"));

        v = ATDriver.parseResponseLine("isis", "");
        assertTrue (v.size() == 4);
        assertTrue (((Integer)v.elementAt(0)).intValue() == 5);
        assertTrue (((String)v.elementAt(1)).equals (""));
        assertTrue (((Integer)v.elementAt(2)).intValue() == 129);
        assertTrue (((String)v.elementAt(3)).equals (""));

        v = ATDriver.parseResponseLine("", "+CBOGUS: ");
        assertTrue (v.size() == 1);
        assertTrue (((String)v.elementAt(0)).equals (""));

        v = ATDriver.parseResponseLine("", "");
        assertTrue (v.size() == 1);
        assertTrue (((int[])v.elementAt(0)).length == 2);
        assertTrue (((int[])v.elementAt(0))[0] == 1);
        assertTrue (((int[])v.elementAt(0))[1] == 8);

        // Each r field becomes its own two-value int[], expected here as (1, 8) and (9, 10).
        v = ATDriver.parseResponseLine("rr", "");
        assertTrue (v.size() == 2);
        assertTrue (((int[])v.elementAt(0)).length == 2);
        assertTrue (((int[])v.elementAt(0))[0] == 1);
        assertTrue (((int[])v.elementAt(0))[1] == 8);
        assertTrue (((int[])v.elementAt(1))[0] == 9);
        assertTrue (((int[])v.elementAt(1))[1] == 10);

        // Failure modes

        v = ATDriver.parseResponseLine("", "");
        assertTrue (v.size() == 1);
        assertTrue (((String)v.elementAt(0)).equals ("12"));

        // Bad input is expected to return an empty Vector, not to throw; an exception here would
        // error the test.
        v = ATDriver.parseResponseLine("", "");
        assertTrue (v.size() == 0);

        v = ATDriver.parseResponseLine("", "");
        assertTrue (v.size() == 0);

        v = ATDriver.parseResponseLine("", "");
        assertTrue (v.size() == 0);

        v = ATDriver.parseResponseLine("", "");
        assertTrue (v.size() == 0);

        v = ATDriver.parseResponseLine("", "");
        assertTrue (v.size() == 0);

        v = ATDriver.parseResponseLine("", "");
        assertTrue (v.size() == 0);

        v = ATDriver.parseResponseLine("", "");
        assertTrue (v.size() == 0);
        
    }

    public void testEFStringToString() {
        

        // Basic Tests
        
        assertTrue (ATDriver.EFStringToString("VoiceStream".getBytes(), 0, 11).equals ("VoiceStream"));
        assertTrue (ATDriver.EFStringToString("".getBytes(), 1, 12).equals ("VoiceStream"));
        
        // Failure modes

        assertTrue (ATDriver.EFStringToString("".getBytes(), 1, 12).equals (""));
        assertTrue (ATDriver.EFStringToString("".getBytes(), 0, 14).equals ("VoiceStream@^"));
        
    }
    
    public void testSendCommandGetResponse() {

        // Basic Tests

        mATInterface.pushResponseForCommand ("AT+CPIN?", "+CPIN: READY\rOK\r");
        try {
            assertTrue (mAT.sendCommandGetResponse("AT+CPIN?\r", "+CPIN:").equals ("+CPIN: READY"));
        } catch (ATDriverError e) {
            fail ("unexpected exception");
            e.printStackTrace();
        }
        // Each case pops its reply so the next push for the same command starts clean.
        mATInterface.popResponseForCommand ("AT+CPIN?");
        
        mATInterface.pushResponseForCommand ("AT+CPIN?", "");
        try {
            mAT.sendCommandGetResponse("AT+CPIN?\r", "+CPIN:");
            fail ("expected exception here");
        } catch (ATDriverError e) {
            // A reply with no usable line is expected to raise error code 2.
            assertTrue (e.mCode == 2);
        }
        mATInterface.popResponseForCommand ("AT+CPIN?");
        
        mATInterface.pushResponseForCommand ("AT+CPIN?", "ERROR\r");
        // ModemErrorResult is caught first so the ERROR reply lands there; any other ATDriverError
        // counts as a failure. Its response field holds "ERROR" without the "\r".
        try {
            mAT.sendCommandGetResponse("AT+CPIN?\r", "+CPIN:");
            fail ("expected exception here");
        } catch (ModemErrorResult e) {
            assertTrue (e.response.equals ("ERROR"));
        } catch (ATDriverError e) {
            fail ("incorrect exception");
        }
        mATInterface.popResponseForCommand ("AT+CPIN?");
        
        // Responses with garbage and chaff
        
        mATInterface.pushResponseForCommand ("AT+CPIN?", "+CPIN: READY\r+CPIN: READY\rOK\r");
        try {
            assertTrue (mAT.sendCommandGetResponse("AT+CPIN?\r", "+CPIN:").equals ("+CPIN: READY"));
        } catch (ATDriverError e) {
            fail ("unexpected exception");
            e.printStackTrace();
        }
        mATInterface.popResponseForCommand ("AT+CPIN?");
        
        // A matching line followed by ERROR must still throw: the final result line overrides the
        // matched line.
        mATInterface.pushResponseForCommand ("AT+CPIN?", "+CPIN: READY\rERROR\r");
        try {
            mAT.sendCommandGetResponse("AT+CPIN?\r", "+CPIN:");
            fail ("expected exception here");
        } catch (ModemErrorResult e) {
            assertTrue (e.response.equals ("ERROR"));
        } catch (ATDriverError e) {
            fail ("incorrect exception");
        }
        mATInterface.popResponseForCommand ("AT+CPIN?");
        
        
        // sendCommandGetNumericResponse
        // Numeric Response without error
        
           mATInterface.pushResponseForCommand ("AT+CIMI", "");
           try {
               // The numeric variant takes no prefix and returns the bare digit line.
               assertTrue (mAT.sendCommandGetNumericResponse("AT+CIMI\r").equals ("0123456789012345"));
           } catch (ATDriverError e) {
               fail ("unexpected exception");
               e.printStackTrace();
           }
           mATInterface.popResponseForCommand ("AT+CIMI");
        
        // Numeric Response missing
        
           mATInterface.pushResponseForCommand ("AT+CIMI", "");
           try {
               mAT.sendCommandGetNumericResponse("AT+CIMI\r");
               fail ("expected exception here");
           } catch (ATDriverError e) {
               // A missing digit line gives the same code 2 as a missing prefixed line.
               assertTrue (e.mCode == 2);
           }
           mATInterface.popResponseForCommand ("AT+CIMI");
           
        // Numeric Response containing error
        
           mATInterface.pushResponseForCommand ("AT+CIMI", "ERROR\r");
           try {
               // As with the prefixed form, an ERROR reply surfaces as ModemErrorResult.
               mAT.sendCommandGetNumericResponse("AT+CIMI\r");
               fail ("expected exception here");
           } catch (ModemErrorResult e) {
               assertTrue (e.response.equals ("ERROR"));
           } catch (ATDriverError e) {
               fail ("incorrect exception");
           }
           mATInterface.popResponseForCommand ("AT+CIMI");
        
        // Responses with garbage and chaff
           
           mATInterface.pushResponseForCommand ("AT+CIMI", "");
           try {
               assertTrue (mAT.sendCommandGetNumericResponse("AT+CIMI\r").equals ("0123456789012345"));
           } catch (ATDriverError e) {
               fail ("unexpected exception");
               e.printStackTrace();
           }
           mATInterface.popResponseForCommand ("AT+CIMI");
           
           // Digits followed by ERROR must still throw ModemErrorResult rather than return the
           // digits.
           mATInterface.pushResponseForCommand ("AT+CIMI", "0123456789012345\rERROR\r");
           try {
               mAT.sendCommandGetNumericResponse("AT+CIMI\r");
               fail ("expected exception here");
           } catch (ModemErrorResult e) {
               assertTrue (e.response.equals ("ERROR"));
           } catch (ATDriverError e) {
               fail ("incorrect exception");
           }
           mATInterface.popResponseForCommand ("AT+CIMI");
           
    }

        
}
