package danger.helpers;

import danger.util.StringUtils;

// code point range->name mapping.

class CodePage
{
    int mStart;
    int mEnd;
    String mPageName;

    // Construct this from format string
    // of the form e.g.
    // 0000007FBasic Latin

    CodePage( String data)
    {
        // The first four hex digits give mStart and the next four give mEnd, and the rest is the
        // name, so "0000007FBasic Latin" covers 0 to 127.
        int i;

        for (i=0;i<4;i++)
        {
            mStart = mStart << 4;
            mStart += StringUtils.hexCharToInt(data.charAt(i));
        }

        for (i=4;i<8;i++)
        {
            mEnd = mEnd << 4;
            mEnd += StringUtils.hexCharToInt(data.charAt(i));
        }

        mPageName = data.substring(8);
    }
} // end of class CodePage
