/*
 * Drives a four-column PackedIntVector through row appends, a row insertion, column adjustments,
 * whole-row and single-cell writes and a row removal, then prints the table to standard error. It
 * asserts nothing, so it fails only if one of these calls throws.
 */
package tests.danger.util.PackedIntVector;

import danger.util.PackedIntVector;

import junit.framework.TestCase;

public class TEST extends TestCase {
    public void testStuff () {
        PackedIntVector vector = new PackedIntVector (4);
 
        int [] array = new int [4];

        array[0] = 0;
        array[1] = 1;
        array[2] = 2;
        array[3] = 3;
        vector.newRow (array);   // 0
        vector.newRow (array);   // 1

        vector.applyColumnDelta (0, 0);
        vector.applyColumnDelta (1, 1);
        vector.applyColumnDelta (2, 2);
        vector.applyColumnDelta (3, 3);

        vector.newRowAt (1, array);   // 2

        // The four-argument form of applyColumnDelta runs after the insertion at index 1, so it
        // acts on three rows.
        vector.applyColumnDelta (2, 1, 2, -1);

        vector.newRow (array);   // 3
        vector.newRow (array);   // 4
        vector.newRow (array);   // 5

        // Both forms of valueAt are used: this one is given the caller's array, and the one below
        // returns an array. Rows 4 and 5 must exist by this point, and the six row additions above
        // supply them.
        vector.valueAt (5, array);
        array[0]++;
        array[1]++;
        array[2]++;
        array[3]++;
        vector.setValue (5, array);

        array = vector.valueAt (4);
        array[0]--;
        array[1]--;
        array[2]--;
        array[3]--;
        vector.setValue (4, 0, array[0]);
        vector.setValue (4, 1, array[1]);
        vector.setValue (4, 2, array[2]);
        vector.setValue (4, 3, array[3]);

        vector.removeRowAt (1);

        vector.newRow ();

        dump (vector);
    }

    /**
     * Prints the row and column counts, then each row as comma-separated values read one cell at a
     * time, so the outcome is checked by reading this output.
     */
    private final void dump (PackedIntVector vector) {
        int numRows    = vector.numRows ();
        int numColumns = vector.numColumns ();

        System.err.println (">>>>>  Test of PackedIntVector  <<<<<");
        System.err.println (">>>>>  mNumRows = "    + numRows);
        System.err.println (">>>>>  mNumColumns = " + numColumns);
        
        for (int r = 0; r < numRows; ++r) {
            for (int c = 0; c < numColumns; ++c) {
                if (c != 0) {
                    System.err.print (", ");
                }
                System.err.print (vector.valueAt (r, c));
            }
            System.err.println ();
        }
    }
}
