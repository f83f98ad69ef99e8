package danger.io.obex;

import danger.util.StringTokenizer;

/**
 * One line of a vCard-style entity, split into name, properties and value.
 */
public class VEntityField
{

    public String mName;
    public String mValue;
    protected Property mProperties[];

    // Returns the number of properties for this field.
    public final int numProperties()
    {
        return mProperties.length;

    }

    // Returns the value of the property at the given zero-based index.
    public final String propertyValue(int i)
    {
        return mProperties[i].mValue;
    }

    // Returns the name of the property at the given zero-based index.
    public final String propertyName(int i)
    {
        return mProperties[i].mName;
    }

    // Splits "NAME;prop=value;..." into the field name and its properties.
    private final void parseProperties(String s)
    {
        // The first token is the field name and the rest are properties, so the array holds count
        // minus one entries.
        StringTokenizer stringtokenizer = new StringTokenizer(s, ";");
        int count = stringtokenizer.countTokens();
        mName = stringtokenizer.nextToken();
        mProperties = new Property[-1 + count];
        for(int j = 1; j < count; j++)
        {
            mProperties[-1 + j] = new Property();
            String token = stringtokenizer.nextToken();
            int k = token.indexOf('=');
            // A property with no '=' gets an empty name and value instead of being dropped.
            if(-1 == k)
            {
                mProperties[-1 + j].mName = "";
                mProperties[-1 + j].mValue = "";
                continue;
            }
            mProperties[-1 + j].mName = token.substring(0, k);
            mProperties[-1 + j].mValue = token.substring(k + 1);
        }

    }

    // Builds a field from a "NAME;props:value" line.
    public VEntityField(String s)
    {
        // Only the first ':' splits header from value, so later colons stay in the value.
        int i = s.indexOf(':');
        if(-1 == i)
        {
            // A line with no ':' gives an empty field with zero properties rather than failing.
            mName = "";
            mValue = "";
            mProperties = new Property[0];
            return;
        } else
        {
            mValue = s.substring(i + 1);
            parseProperties(s.substring(0, i));
            return;
        }
    }

}
