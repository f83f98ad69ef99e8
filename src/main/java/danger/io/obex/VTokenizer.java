/*
 * Splits a line into fields at each unescaped semicolon, one field per next() call.
 */
package danger.io.obex;

public class VTokenizer
{

    public VTokenizer(String s)
    {
        mLine = s;
        mLength = s.length();
        mCursor = 0;
    }

    public final String next()
    {
        StringBuffer stringbuffer = new StringBuffer();
        do
        {
            if(mCursor >= mLength)
                break;
            char c = mLine.charAt(mCursor++);
            if(';' == c)
                break;
            // A backslash makes the next character literal, and a trailing backslash is kept. So
            // a\;b;c yields a;b, then c, then empty strings.
            if('\\' == c && mCursor < mLength)
                c = mLine.charAt(mCursor++);
            stringbuffer.append(c);
        } while(true);
        return stringbuffer.toString();
    }

    private String mLine;
    private int mLength;
    private int mCursor;
}
