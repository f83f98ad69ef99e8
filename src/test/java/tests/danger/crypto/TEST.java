/*
 * JUnit suite that gathers the MD5, SHA, Blowfish, BigInteger and RSAKey test classes in that
 * order, loading each by name and caching the resolved class in a static field.
 */
package tests.danger.crypto;

import junit.framework.TestSuite;

public class TEST extends TestSuite {
	static Class md5TestClass = null;
	static Class shaTestClass = null;
	static Class blowfishTestClass = null;
	static Class bigIntegerTestClass = null;
	static Class rsaKeyTestClass = null;

	/**
	 * Resolves an array descriptor with Class.forName and, when keepArray is false, returns its
	 * element class; a missing class is rethrown as NoClassDefFoundError.
	 */
	static Class classFor(String name, boolean keepArray) {
		try {
			Class result = Class.forName(name);
			return !keepArray ? result.getComponentType() : result;
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}

	/**
	 * Each cached field is checked first, so later constructions skip the lookup.
	 */
	public TEST() {
		Class test = null;

		test = md5TestClass;
		if (test == null)
			md5TestClass = test = classFor("[Ltests.danger.crypto.MD5.TEST;", false);
		addTestSuite(test);

		test = shaTestClass;
		if (test == null)
			shaTestClass = test = classFor("[Ltests.danger.crypto.SHA.TEST;", false);
		addTestSuite(test);

		test = blowfishTestClass;
		if (test == null)
			blowfishTestClass = test = classFor("[Ltests.danger.crypto.Blowfish.TEST;", false);
		addTestSuite(test);

		test = bigIntegerTestClass;
		if (test == null)
			bigIntegerTestClass = test = classFor("[Ltests.danger.crypto.BigInteger.TEST;", false);
		addTestSuite(test);

		test = rsaKeyTestClass;
		if (test == null)
			rsaKeyTestClass = test = classFor("[Ltests.danger.crypto.RSAKey.TEST;", false);
		addTestSuite(test);
	}
}
