/*
 * JUnit 3 test that checks PhoneUtils.filterStringForDial and extractPostDialString against fixed
 * inputs; setUp and tearDown do nothing.
 */
package danger.internal;

import junit.framework.TestCase;

public class TEST_PhoneUtils extends TestCase {

	protected void setUp() throws Exception {
	}

	protected void tearDown() throws Exception {
	}
	public void testOne() {
		assertTrue(PhoneUtils.filterStringForDial("(555)010-4000").equals("5550104000"));
		assertTrue(PhoneUtils.filterStringForDial("+1-555-010-4000").equals("+15550104000"));
		// Only a leading '+' survives filtering; later ones are dropped.
		assertTrue(PhoneUtils.filterStringForDial("+1-555-010-4+++000").equals("+15550104000"));
		// Letters map to keypad digits: T E L L become 8 3 5 5.
		assertTrue(PhoneUtils.filterStringForDial("+1-800-555-TELL").equals("+18005558355"));
		// Filtering stops at the first comma or semicolon, so post-dial digits are dropped.
		assertTrue(PhoneUtils.filterStringForDial("+1-800-555-TELL,5435,32234").equals("+18005558355"));
		assertTrue(PhoneUtils.filterStringForDial("+1-800-555-TELL;5435,32234").equals("+18005558355"));

                // extractPostDialString keeps everything from the earliest comma or semicolon on,
                // separator included, and returns an empty string when neither appears.
                assertTrue(PhoneUtils.extractPostDialString("+1-800-555-TELL,5435,32234").equals(",5435,32234"));
                assertTrue(PhoneUtils.extractPostDialString("+1-800-555-TELL").equals(""));
                assertTrue(PhoneUtils.extractPostDialString(",5435,32234").equals(",5435,32234"));
                assertTrue(PhoneUtils.extractPostDialString("18005551212").equals(""));
                assertTrue(PhoneUtils.extractPostDialString("18005551212,1234").equals(",1234"));
                assertTrue(PhoneUtils.extractPostDialString("18005551212;1234").equals(";1234"));
                // With both separators present, the earlier one wins, whichever kind it is.
                assertTrue(PhoneUtils.extractPostDialString("18005551212;1234,1234").equals(";1234,1234"));
                assertTrue(PhoneUtils.extractPostDialString("18005551212,1234;1234").equals(",1234;1234"));


	}
}
