/*
 * Pins how StringTokenizer handles repeated spaces: a run of spaces still leaves a later token,
 * and two adjacent spaces yield an empty token between "a" and "b".
 */
package tests.danger.util.StringTokenizer;

import danger.util.StringTokenizer;

import junit.framework.TestCase;

public class TEST extends TestCase {
    public void test_runOfSpacesKeepsNextToken () {
        StringTokenizer tok;

        tok = new StringTokenizer ("a   b");
        tok.nextToken ();
        assertTrue ("(#1)", tok.hasMoreTokens ());
    }

    public void test_adjacentSpacesGiveEmptyToken () {
        StringTokenizer tok;

        tok = new StringTokenizer ("a  b");
        tok.nextToken ();
        assertEquals ("(#1)", "", tok.nextToken ());
    }
}
