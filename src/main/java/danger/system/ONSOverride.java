/*
 * Loads a string-array resource of operator-name records once, parses each into an
 * ONSOverrideRecord, skips malformed ones, and sorts the rest by MCC/MNC code. checkOverride and
 * checkOverrideShort binary-search that sorted list and return the record's long or short name, or
 * the caller's name unchanged when the table is missing or has no match.
 */
package danger.system;

import danger.util.Collections;
import danger.util.DEBUG;

import java.util.Vector;

/** Looks up overriding operator names by MCC/MNC code.
 */
class ONSOverride
{
    String checkOverride (String mccmnc, String longName)
    {
        if (mOverrideRecords == null)
                return longName;

        // A plain String key works because ONSOverrideRecord's compare accepts either a record or
        // a String; the search depends on the sort done in the constructor.
        int i = Collections.binarySearch(mOverrideRecords, mccmnc);
        if (i < 0)  return longName;

        ONSOverrideRecord rec = (ONSOverrideRecord) mOverrideRecords.elementAt(i);
        return rec.longName;
    }

    String checkOverrideShort (String mccmnc, String shortName)
    {
        if (mOverrideRecords == null)
                return shortName;

        int i = Collections.binarySearch(mOverrideRecords, mccmnc);
        if (i < 0)  return shortName;

        ONSOverrideRecord rec = (ONSOverrideRecord) mOverrideRecords.elementAt(i);
        return rec.shortName;
    }

    ONSOverride()
    {
        String[] rawRecords = Strings.getArray(-9832);

        // With no resource, mOverrideRecords stays null and both lookups pass names through
        // unchanged.
        if (rawRecords == null) {
            DEBUG.p("ONS Override resource ID_GSM_OPERATOR_NAMES missing");
            return;
        }

        DEBUG.p("ONS override table: "+rawRecords.length+ " entries");
        mOverrideRecords = new Vector(rawRecords.length);

        for (int i=0; i<rawRecords.length; i++)
        {
            try {
                ONSOverrideRecord rec = new ONSOverrideRecord(rawRecords[i]);
                mOverrideRecords.addElement(rec);
            }
            catch (StringIndexOutOfBoundsException e)
            {
                DEBUG.p("malformatted ID_GSM_OPERATOR_NAMES record: " +
                         rawRecords[i]);
            }
        }

        Collections.sort(mOverrideRecords);
    }

    /**
     * Null when the resource is absent; otherwise sorted ascending by code.
     */
    Vector mOverrideRecords;
}
