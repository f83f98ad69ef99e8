package danger.helpers;

// information about a recipient.


class Info
{
    // how many slots for fields
    static final int POSSIBLE_FIELDS = 7;

    // field names
    static final int INDEX_FIRSTNAME   = 0;
    static final int INDEX_MIDDLENAME  = 1;
    static final int INDEX_LASTNAME    = 2;
    static final int INDEX_NICKNAME    = 3;
    static final int INDEX_COMPANY     = 4;
    static final int INDEX_MAIL        = 5;
    static final int INDEX_PHONE       = 6;

    // data members
    // this is false if they don't want to do this recipient
    boolean mIncluded;
    // strings are indexed with the indeces above
    String[] mFields;
    // which fields are in use, indexed like mFields
    byte[] mIncludes;

    void setInclude(int index, boolean value)
    {
        // Stored as one byte per slot, where nonzero means the field is shown in the dialog.
        mIncludes[index] = (value ? (byte) 1 : (byte) 0);
    }

    boolean getInclude(int index)
    {
        boolean returnValue;
        if ( mIncludes[index] != 0 )
            returnValue = true;
        else
            returnValue = false;
        return returnValue;
    }

    // maps the n-th displayed field to its slot
    String getIncludedStringByIndex(int dispIndex)
    {
        int i;

        // Counts down once for each included slot and stops at the slot where the display index
        // goes negative. With slots 0 and 2 included, display index 1 maps to slot 2. An index at
        // or past the included count leaves i at POSSIBLE_FIELDS.
        for ( i = 0; i < POSSIBLE_FIELDS; i++ )
        {
            if ( mIncludes[i] != 0 )
                 dispIndex--;
            if (dispIndex < 0)
                break;
        }
        return mFields[i];
    }

    void setIncludedStringByIndex(int dispIndex, String data)
    {
        int i;

        // Same mapping as getIncludedStringByIndex, so reads and writes of a display row hit the
        // same slot.
        for ( i = 0; i < POSSIBLE_FIELDS; i++ )
        {
            if ( mIncludes[i] != 0 )
                dispIndex--;
            if (dispIndex < 0)
                break;
        }

        mFields[i] = data;
    }

    // defaults
    private final void initDefaults()
    {
        mIncluded = true;
    }

    Info()
    {
        initDefaults();
        mFields = new String[POSSIBLE_FIELDS];
        mIncludes = new byte[POSSIBLE_FIELDS];
    }
}
