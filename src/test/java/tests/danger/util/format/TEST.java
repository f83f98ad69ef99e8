package tests.danger.util.format;

import junit.framework.TestSuite;

public class
	TEST
	extends TestSuite
{
	static Class cachedTestClass;
	
	// Looks a class up by name; when resolve is false the name denotes an array type and its element type is returned.
	static Class
	loadClass(String name,boolean resolve) {
		try {
			Class c = Class.forName(name);
			if (!resolve) c = c.getComponentType();
			return c;
		} catch (ClassNotFoundException e) {
			// The checked lookup failure is rethrown as an Error carrying the same message.
			String problem = e.getMessage(); throw new NoClassDefFoundError(problem);
		}
	}
	
	public TEST() {
		Class suiteClass;
		
		suiteClass = cachedTestClass;
		// The array descriptor is loaded with resolve false, so the element class DateFormat.TEST
		// is what gets cached and added; a missing class surfaces as NoClassDefFoundError.
		if (suiteClass == null) suiteClass = loadClass("[Ltests.danger.util.format.DateFormat.TEST;",false);
		cachedTestClass = suiteClass;
		addTestSuite(suiteClass);
		
		return;
	}
	
}
