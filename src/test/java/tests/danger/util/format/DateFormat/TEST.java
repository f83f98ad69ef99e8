/*
 * JUnit test expecting DateFormat.withFormat to return the format "f" unchanged for the current
 * date.
 */
package tests.danger.util.format.DateFormat;

import danger.internal.Date;
import danger.util.format.DateFormat;

import junit.framework.TestCase;

public class
TEST extends TestCase
{	
	public void test_withFormat() {
		Date date = new Date();
		// "(#1)" is the failure message JUnit reports if this assertion fails.
		this.assertEquals("(#1)","f",DateFormat.withFormat("f",date));
		return;
	}
		
}
