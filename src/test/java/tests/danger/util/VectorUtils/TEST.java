/*
 * Checks the VectorUtils lookup and sorted-insert helpers on Vectors of strings. eqIndexOf is
 * checked to match by object identity. insertSorted and insertUniqueSorted are checked in natural
 * String order and with a case-insensitive Comparator, both for the index they return and for the
 * final order of the elements.
 */
package tests.danger.util.VectorUtils;

import danger.util.VectorUtils;

import java.util.Comparator;
import java.util.Vector;

import junit.framework.TestCase;

public class TEST extends TestCase {
    public void test_eqIndexOf() {
        // Each entry is equal by equals() to its neighbours, but each new String is a distinct
        // object, and so is the literal at index 3. eqIndexOf returning each entry's own position
        // shows that it compares with ==; a search by equals() would return 0 for the first five
        // entries and 5 for the rest.
        String [] strings = {
            new String ("blort"),
            new String ("blort"),
            new String ("blort"),
            "blort",
            new String ("blort"),
            new String ("biff"),
            new String ("biff"),
            new String ("biff"),
            new String ("biff"),
        };

        // Vector keeps insertion order, so array entry i sits at vector index i.
        Vector v = new Vector ();
        for (int i = 0; i < strings.length; ++i) {
            v.addElement (strings[i]);
        }

        assertEquals ("(#1)", 0, VectorUtils.eqIndexOf (v, strings[0]));
        assertEquals ("(#2)", 1, VectorUtils.eqIndexOf (v, strings[1]));
        assertEquals ("(#3)", 2, VectorUtils.eqIndexOf (v, strings[2]));
        assertEquals ("(#4)", 3, VectorUtils.eqIndexOf (v, strings[3]));
        assertEquals ("(#5)", 4, VectorUtils.eqIndexOf (v, strings[4]));
        assertEquals ("(#6)", 5, VectorUtils.eqIndexOf (v, strings[5]));
        assertEquals ("(#7)", 6, VectorUtils.eqIndexOf (v, strings[6]));
        assertEquals ("(#8)", 7, VectorUtils.eqIndexOf (v, strings[7]));
        assertEquals ("(#9)", 8, VectorUtils.eqIndexOf (v, strings[8]));
    }

    public void test_insertSorted1() {
        Vector v = new Vector ();
        int index;

        // The return value is the index where the element landed. "foo" sorts between "blort" and
        // "splat", so it goes to 1 and pushes "splat" to 2; "zorch" then lands at the end, index
        // 3.
        assertEquals ("(#1)", 0, VectorUtils.insertSorted (v, "blort"));
        assertEquals ("(#2)", 1, VectorUtils.insertSorted (v, "splat"));
        assertEquals ("(#3)", 1, VectorUtils.insertSorted (v, "foo"));
        assertEquals ("(#4)", 3, VectorUtils.insertSorted (v, "zorch"));

        // A duplicate may go before or after its equal, so either index is accepted. The checks
        // below use assertSame, which holds because equal string literals are the same interned
        // object.
        index = VectorUtils.insertSorted (v, "blort");
        assertTrue ("(#5)", index == 0 || index == 1);

        index = VectorUtils.insertSorted (v, "zorch");
        assertTrue ("(#6)", index == 4 || index == 5);

        assertSame ("(#7)", "blort", v.elementAt (0));
        assertSame ("(#8)", "blort", v.elementAt (1));
        assertSame ("(#9)", "foo",   v.elementAt (2));
        assertSame ("(#10)", "splat", v.elementAt (3));
        assertSame ("(#11)", "zorch", v.elementAt (4));
        assertSame ("(#12)", "zorch", v.elementAt (5));
    }

    public void test_insertSorted2() {
        Vector v = new Vector ();
        Comparator c = String.CASE_INSENSITIVE_ORDER;
        int index;

        assertEquals ("(#1)", 0, VectorUtils.insertSorted (v, "blort", c));
        // With the case-insensitive comparator, "SPLAT" sorts after "blort"; in natural String
        // order it would sort first, since uppercase 'S' is below lowercase 'b'.
        assertEquals ("(#2)", 1, VectorUtils.insertSorted (v, "SPLAT", c));
        assertEquals ("(#3)", 1, VectorUtils.insertSorted (v, "FOO", c));
        assertEquals ("(#4)", 3, VectorUtils.insertSorted (v, "zorch", c));

        index = VectorUtils.insertSorted (v, "blort", c);
        assertTrue ("(#5)", index == 0 || index == 1);

        index = VectorUtils.insertSorted (v, "zorch", c);
        assertTrue ("(#6)", index == 4 || index == 5);

        assertSame ("(#7)", "blort", v.elementAt (0));
        assertSame ("(#8)", "blort", v.elementAt (1));
        // The stored elements keep their original case; the comparator affects only their order.
        assertSame ("(#9)", "FOO",   v.elementAt (2));
        assertSame ("(#10)", "SPLAT", v.elementAt (3));
        assertSame ("(#11)", "zorch", v.elementAt (4));
        assertSame ("(#12)", "zorch", v.elementAt (5));
    }

    public void test_insertUniqueSorted1() {
        Vector v = new Vector ();

        // A new element returns its non-negative insertion index, just as insertSorted does.
        assertEquals ("(#1)", 0, VectorUtils.insertUniqueSorted (v, "blort"));
        assertEquals ("(#2)", 1, VectorUtils.insertUniqueSorted (v, "splat"));
        assertEquals ("(#3)", 1, VectorUtils.insertUniqueSorted (v, "foo"));
        assertEquals ("(#4)", 3, VectorUtils.insertUniqueSorted (v, "zorch"));

        // An element already present is not added again, and the result is minus one minus its
        // existing index. So "blort" at 0 gives -1, and "zorch" at 3 gives -4.
        assertEquals ("(#5)", -1, VectorUtils.insertUniqueSorted (v, "blort"));
        assertEquals ("(#6)", -2, VectorUtils.insertUniqueSorted (v, "foo"));
        assertEquals ("(#7)", -3, VectorUtils.insertUniqueSorted (v, "splat"));
        assertEquals ("(#8)", -4, VectorUtils.insertUniqueSorted (v, "zorch"));

        assertSame ("(#9)",  "blort", v.elementAt (0));
        assertSame ("(#10)", "foo",   v.elementAt (1));
        assertSame ("(#11)", "splat", v.elementAt (2));
        assertSame ("(#12)", "zorch", v.elementAt (3));
    }

    public void test_insertUniqueSorted2() {
        Vector v = new Vector ();
        Comparator c = String.CASE_INSENSITIVE_ORDER;

        assertEquals ("(#1)", 0, VectorUtils.insertUniqueSorted (v, "blort", c));
        assertEquals ("(#2)", 1, VectorUtils.insertUniqueSorted (v, "SPLAT", c));
        assertEquals ("(#3)", 1, VectorUtils.insertUniqueSorted (v, "FOO", c));
        assertEquals ("(#4)", 3, VectorUtils.insertUniqueSorted (v, "zorch", c));

        assertEquals ("(#5)", -1, VectorUtils.insertUniqueSorted (v, "blort", c));
        assertEquals ("(#6)", -2, VectorUtils.insertUniqueSorted (v, "foo", c));
        assertEquals ("(#7)", -3, VectorUtils.insertUniqueSorted (v, "splat", c));
        assertEquals ("(#8)", -4, VectorUtils.insertUniqueSorted (v, "zorch", c));

        // Matches are found regardless of case, and the element inserted first is kept: "FOO" is
        // not replaced by "foo", as the assertSame checks below confirm. The vector still holds
        // four elements.
        assertEquals ("(#9)", -1, VectorUtils.insertUniqueSorted (v, "BLORT", c));
        assertEquals ("(#10)", -2, VectorUtils.insertUniqueSorted (v, "FOO", c));
        assertEquals ("(#11)", -3, VectorUtils.insertUniqueSorted (v, "SPLAT", c));
        assertEquals ("(#12)", -4, VectorUtils.insertUniqueSorted (v, "ZORCH", c));

        assertSame ("(#13)",  "blort", v.elementAt (0));
        assertSame ("(#14)",  "FOO",   v.elementAt (1));
        assertSame ("(#15)",  "SPLAT", v.elementAt (2));
        assertSame ("(#16)",  "zorch", v.elementAt (3));
    }
}
