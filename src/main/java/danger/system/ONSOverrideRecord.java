/*
 * One parsed operator-name override, ordered and compared only by its MCC/MNC string, and able to
 * compare itself with a bare String key.
 */
package danger.system;

import java.util.Comparator;

class ONSOverrideRecord implements Comparable, Comparator
{
    String mccmnc;
    String shortName;
    String longName;

    public int compareTo (Object o) { return compare(this, o); }
    public int compare (Object o1, Object o2)
    {
        String s1 = (o1 instanceof ONSOverrideRecord) ?
                    ((ONSOverrideRecord)o1).mccmnc : (String)o1;
        String s2 = (o2 instanceof ONSOverrideRecord) ?
                    ((ONSOverrideRecord)o2).mccmnc : (String)o2;
        return s1.compareTo(s2);
    }

    /**
     * Equality is by code alone, so two records with the same code but different names count as
     * equal.
     */
    public boolean equals (Object o)
    {
        if (compare(this, o) == 0)
            return true;
        return false;
    }

    ONSOverrideRecord (String line)
    {
        // line is "mccmnc;shortName;longName"
        int end0 = line.indexOf(';');
        // For "X;S;L", end0 is 1 and end1 is 3, giving code "X", short name "S" and long name "L";
        // without two separators a substring call throws StringIndexOutOfBoundsException.
        int end1 = line.indexOf(';', end0+1);

        mccmnc = line.substring(0, end0);
        shortName = line.substring(end0+1, end1);
        longName = line.substring(end1+1);
    }
}
