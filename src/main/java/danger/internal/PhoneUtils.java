package danger.internal;

/**
 * Phone functions shared between phone app and other apps
 */
public class PhoneUtils {

    private static final String MAP_CHAR_TO_KEY = "22233344455566677778889999";
    
    /**
     *  returns true if a and b represent the same phone number, with or without trunk prefix
     *
     *  One number must end with the other, and the shorter one must have more
     *  than 3 digits unless both have the same length.
     */
    public static boolean comparePhoneNumbers(String a, String b) {
        // Both sides are reduced to dial characters with letters mapped to keypad digits, so
        // "1-800-FLOWERS" and "18003569377" compare equal.
        a = filterStringForDial( a );
        b = filterStringForDial( b );
        return compareStrippedPhoneNumbers(a,b);
    }

    /** 
     * like comparePhoneNumbers, but assumes the phone numbers have already been
     * stripped to digits.
     */
    public static boolean compareStrippedPhoneNumbers(String a, String b) {
        // Suffix match tolerates a trunk or country prefix on one side, e.g. "15550104000" matches
        // "5550104000". A suffix of three or fewer digits only counts when the lengths are equal,
        // so "123" does not match "5550123". Null arguments throw.
        if (    ((a.endsWith(b)) && (b.length() > 3 || b.length() == a.length())) ||
                ((b.endsWith(a)) && (a.length() > 3 || b.length() == a.length())) ){
            return true;
        } else {
            return false;
        }
    }

    /** 
     * helper routine for converting hour:minutes:seconds to string
     * adds a leading zero to the string if num < 10
     */
    private static final void appendStringLeadingZero(StringBuffer buf, int num) {
        if (num < 10) { buf.append('0'); }
        buf.append(num);
    }

    /** converts seconds value to a formatted string of hh:mm:ss
     */
    public static String formatDurationString(int seconds) {
        StringBuffer buf = new StringBuffer( 8 );   // hh:mm:ss == 8 chars

        // The hour field appears only when there is at least one hour, so short durations show as
        // mm:ss. Hours of 100 or more widen past eight characters.
        if (seconds/3600 > 0) {
            appendStringLeadingZero(buf, seconds/3600);
            buf.append(':');
            seconds %= 3600;
        }

        appendStringLeadingZero(buf, seconds/60 );
        buf.append( ':' );
        appendStringLeadingZero(buf, seconds%60 );

        return buf.toString();
    }

    public static String formatDurationStringShort(int seconds) {
        StringBuffer buf = new StringBuffer( 5 );   // h:mm or mm:ss == 5 chars

        // One hour or more shows h:mm and drops the seconds. Otherwise it shows m:ss with unpadded
        // minutes, e.g. 65 gives "1:05".
        if (seconds/3600 > 0) {
            buf.append(seconds/3600);
            buf.append(':');
            appendStringLeadingZero(buf, (seconds%3600)/60);
        } else {
            buf.append( seconds/60 );
            buf.append( ':' );
            appendStringLeadingZero(buf, seconds%60);
        }

        return buf.toString();
    }


    /**
     * Map a character to a phone number key.
     */
    public static char convertCharToNumber( char ch ) {
        if ( ch >= 'a' && ch <= 'z' ) {
            // Index 0 is 'a'; each letter takes its keypad digit from the 26-entry table, so 'T'
            // gives '8'.
            ch = MAP_CHAR_TO_KEY.charAt( ch-'a' );
        }
        else if ( ch >= 'A' && ch <= 'Z' ) {
            ch = MAP_CHAR_TO_KEY.charAt( ch-'A' );
        }
        else if ( ( ch >= '0' && ch <= '9' ) || ch=='#' || ch=='*' || ch=='+' ) {
            // nothing to do
        }
        else {
            // 0 tells callers the character is dropped; both filters test for it.
            ch = 0;
        }
        return ch;
    }

    /**
     * Given a string, get a string containing only those digits
     * generally useful when dialing.  For example, will remove
     * parentheses.  Only good for Alpha-numeric phone numbers.
     */
    public static String filterStringForDial( String str ) {
        // A null input gives null, not an empty string.
        StringBuffer sb = new StringBuffer();
        if (str==null) return null;

        for( int i=0, max = str.length(); i < max; i++ ) {
            char ch = str.charAt( i );

            // discard anything after , or ;  -- thats for post-dial
            // strings
            if ( ch=='+' ) {
                if ( sb.length() == 0 ) sb.append( ch );
            }
            else if (ch==',' || ch==';') {
                // Everything from the first ',' or ';' on is dropped; extractPostDialString keeps
                // that part.
                break;
            }
            else if (ch == 0) {
                continue;
            }
            else {
                char num = convertCharToNumber(ch);
                if ( num != 0 ) {
                    sb.append( num );
                }
            }
        }
        return sb.toString();
    }

    /** 
     * given a string, get a string containing only digits, '+', '#', '*',
     * ',', ';' and alphabetical characters converted to uppercase
     * */
    public static String filterStringLeaveLetters( String str ) {
        // Unlike filterStringForDial, letters stay (made uppercase) and ',' ';' stay in place. The
        // formatter and caret code rely on exactly this set of kept characters.
        if (str==null) return null;
        StringBuffer sb = new StringBuffer(str.length());
        for( int i=0, max = str.length(); i < max; i++ ) {
            char ch = str.charAt( i );
            if ( ch=='+' ) {
                sb.append( ch );
            }
            else if (ch != 0) {
                if (((ch >= '0') && (ch <= '9')) ||
                        (ch == '#') || (ch == '*') || (ch == ',') || (ch == ';')) {
                    sb.append(ch);
                } else if ((ch >= 'a') && (ch <= 'z')) {
                    ch = (char) (ch + 'A' - 'a'); // convert to uppercase
                    sb.append(ch);
                } else if ((ch >= 'A') && (ch <= 'Z')) {
                    sb.append(ch);
                }
            }
        }
        return sb.toString();
    }
    
    /* Map certain local characters onto the numeric ones to support DTMF services */
    public static char mapCharDTMFServices(char ch) {
        char dtmf_ch = ch;
        
        switch (ch) {
        // The "." and "@" are mapped onto "#" and "*"
        case '.':
            dtmf_ch = '#';
            break;
        case '@':
            dtmf_ch = '*';
            break;
        }
        
        return dtmf_ch;
    }

    /**
     * extract the post dial numbers from the phoneNumber
     * string
     */
    public static String extractPostDialString(String phoneNumber) {
        int pccPos = phoneNumber.indexOf( ',' );
        int wccPos = phoneNumber.indexOf( ';' );
        int pos = -1;
        String postDialStr = "";

        // If both are present, get the earliest.  If only one is
        // present, get that one.
        if ( pccPos >= 0 && wccPos >= 0 ) {
            // The earlier pause character marks the start; the returned string keeps that
            // character, e.g. ";1234,1234".
            pos = pccPos < wccPos ? pccPos : wccPos;
        }
        else if (pccPos >= 0) {
            pos = pccPos;
        }
        else if (wccPos >= 0) {
            pos = wccPos;
        }

        if ( pos >= 0 ) {
            postDialStr = phoneNumber.substring( pos );
        }
        return postDialStr;
    }
}
