/*
 * Gathers the JUnit test classes of the danger.util packages into one suite, then appends the
 * format package's own suite. Each test class is found by name through loadClass and cached in a
 * static field, so a later suite built in the same run reuses the Class objects instead of looking
 * them up again.
 */
package tests.danger.util;

import junit.framework.TestSuite;

public class TEST extends TestSuite {
    /**
     * Cached test classes, each null until the constructor first loads it.
     */
    static Class arraysTestClass;
    static Class collectionsTestClass;
    static Class packedIntVectorTestClass;
    static Class stringTokenizerTestClass;
    static Class stringUtilsTestClass;
    static Class vectorUtilsTestClass;

    /**
     * With wantSameClass false, the name must be an array descriptor such as "[Lpkg.TEST;".
     * forName returns the array class, and getComponentType turns it into the element class, which
     * is the TEST class itself. A missing class is rethrown as NoClassDefFoundError, an unchecked
     * Error, so the constructor needs no throws clause.
     */
    static Class loadClass (String className, boolean wantSameClass) {
        try {
            Class theClass = Class.forName (className);
            if (! wantSameClass) {
                theClass = theClass.getComponentType ();
            }
            return theClass;
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError (ex.getMessage ());
        }
    }

    public TEST () {
        Class clazz;

        // The assignment inside the condition reads the cache; only a null entry triggers a
        // lookup, and the result is stored before use.
        if ((clazz = arraysTestClass) == null) {
            clazz = loadClass ("[Ltests.danger.util.Arrays.TEST;", false);
            arraysTestClass = clazz;
        }
        addTestSuite (clazz);

        if ((clazz = collectionsTestClass) == null) {
            clazz = loadClass ("[Ltests.danger.util.Collections.TEST;", false);
            collectionsTestClass = clazz;
        }
        addTestSuite (clazz);

        if ((clazz = packedIntVectorTestClass) == null) {
            clazz = loadClass ("[Ltests.danger.util.PackedIntVector.TEST;", false);
            packedIntVectorTestClass = clazz;
        }
        addTestSuite (clazz);

        if ((clazz = stringTokenizerTestClass) == null) {
            clazz = loadClass ("[Ltests.danger.util.StringTokenizer.TEST;", false);
            stringTokenizerTestClass = clazz;
        }
        addTestSuite (clazz);

        if ((clazz = stringUtilsTestClass) == null) {
            clazz = loadClass ("[Ltests.danger.util.StringUtils.TEST;", false);
            stringUtilsTestClass = clazz;
        }
        addTestSuite (clazz);

        if ((clazz = vectorUtilsTestClass) == null) {
            clazz = loadClass ("[Ltests.danger.util.VectorUtils.TEST;", false);
            vectorUtilsTestClass = clazz;
        }
        addTestSuite (clazz);

        // The format suite is added as a ready-made Test instance rather than by class.
        addTest(new tests.danger.util.format.TEST());
    }
}
