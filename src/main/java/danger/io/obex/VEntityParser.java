/*
 * Parses vCard-style text: continuation lines are unfolded, the result is split at carriage
 * returns, and each line becomes a VEntityField that callers look up by index or by field name.
 */
package danger.io.obex;

import danger.util.StringTokenizer;
import danger.util.StringUtils;

import java.util.Vector;

public class VEntityParser
{

    public VEntityParser(String s)
    {
        parseFields(unfoldLines(s));
    }

    /**
     * Each backslash is dropped and the character after it is kept as it is, so a\;b becomes a;b
     * and a\\b becomes a\b.
     */
    public static final String unquoteString(String s)
    {
        StringBuffer stringbuffer = new StringBuffer();
        int j = s.length();
        int k = 0;
        do
        {
            if(k >= j)
                break;
            char c = s.charAt(k);
            if(c == '\\')
            {
                k++;
                c = s.charAt(k);
            }
            stringbuffer.append(c);
            k++;
        } while(true);
        return stringbuffer.toString();
    }

    private final void parseFields(String s)
    {
        // One field is made per carriage-return-separated line, in input order, so getField(j)
        // follows the line order.
        StringTokenizer stringtokenizer = new StringTokenizer(s, "\r");
        int i = stringtokenizer.countTokens();
        mFields = new VEntityField[i];
        for(int j = 0; j < i; j++)
        {
            String line = stringtokenizer.nextToken();
            mFields[j] = new VEntityField(line);
        }

    }

    public static final String unfoldLines(String s)
    {
        s = StringUtils.stripLF(s);
        char chars[] = new char[s.length()];
        int i = 0;
        int j = s.length();
        // The last character has no next one, so it is copied as it is.
        for(int k = 0; k < j; k++)
        {
            char c = s.charAt(k);
            // A CR followed by a space or tab marks a folded line. The CR is not copied, and k++
            // below skips the whitespace too, so "AB\r CD" becomes "ABCD".
            if('\r' != c || k + 1 == j || '\t' != s.charAt(k + 1) && ' ' != s.charAt(k + 1))
            {
                chars[i] = c;
                i++;
                continue;
            }
            k++;
        }

        return new String(chars, 0, i);
    }

    public final Vector getFields(String s)
    {
        Vector vector = new Vector();
        int i = numFields();
        for(int j = 0; j < i; j++)
        {
            VEntityField ventityfield = getField(j);
            // Names are compared exactly and case-sensitively. No match gives an empty Vector, not
            // null.
            if(ventityfield.mName.equals(s))
                vector.addElement(ventityfield);
        }

        return vector;
    }

    public final VEntityField getField(int i)
    {
        return mFields[i];
    }

    public final int numFields()
    {
        return mFields.length;
    }

    private VEntityField mFields[];
}
