package danger.internal;

import danger.system.Settings;

/**
 * Format phone numbers (i.e. insert separators like dashes).  This may be 
 * an incomplete implementation, but it at least will handle US phone numbers.
 */
public class PhoneNumberFormatter {
    /** 
     * Format string for phone numbers
     *
     *    -        separator inserted into the formatted number
     *    x        matches any character that is not a '+'
     *    =        once reached, the number matches this pattern.
     *             A pattern without '=' must consume the whole number.
     */
    private final static String sFormatTableRaw =
        "*=\n" +
        "#=\n" +
        "011-1-xxx-xxx-xxxx=\n" +
        "011-20-x=\n" +
        "011-27-x=\n" +
        "011-30-x=\n" +
        "011-31-x=\n" +
        "011-32-x=\n" +
        "011-33-x=\n" +
        "011-34-x=\n" +
        "011-36-x=\n" +
        "011-36-x=\n" +
        "011-39-x=\n" +
        "011-40-x=\n" +
        "011-41-x=\n" +
        "011-43-x=\n" +
        "011-44-x=\n" +
        "011-45-x=\n" +
        "011-46-x=\n" +
        "011-47-x=\n" +
        "011-48-x=\n" +
        "011-49-x=\n" +
        "011-51-x=\n" +
        "011-52-x=\n" +
        "011-53-x=\n" +
        "011-54-x=\n" +
        "011-55-x=\n" +
        "011-56-x=\n" +
        "011-57-x=\n" +
        "011-58-x=\n" +
        "011-60-x=\n" +
        "011-61-x=\n" +
        "011-62-x=\n" +
        "011-63-x=\n" +
        "011-64-x=\n" +
        "011-65-x=\n" +
        "011-66-x=\n" +
        "011-7-x=\n" +
        "011-81-x=\n" +
        "011-82-x=\n" +
        "011-84-x=\n" +
        "011-86-x=\n" +
        "011-90-x=\n" +
        "011-91-x=\n" +
        "011-92-x=\n" +
        "011-93-x=\n" +
        "011-94-x=\n" +
        "011-95-x=\n" +
        "011-98-x=\n" +
        "011-xxx-x=\n" +
        "1-xxx-xxx-xxxx=\n" +
        "xxx-xxxx\n" +
        "xxx-xxx-xxxx=\n" +
        "+1-xxx-xxx-xxxx=\n" +
        "+20-x=\n" +
        "+27-x=\n" +
        "+30-x=\n" +
        "+31-x=\n" +
        "+32-x=\n" +
        "+33-x=\n" +
        "+34-x=\n" +
        "+36-x=\n" +
        "+36-x=\n" +
        "+39-x=\n" +
        "+40-x=\n" +
        "+41-x=\n" +
        "+43-x=\n" +
        "+44-x=\n" +
        "+45-x=\n" +
        "+46-x=\n" +
        "+47-x=\n" +
        "+48-x=\n" +
        "+49-x=\n" +
        "+51-x=\n" +
        "+52-x=\n" +
        "+53-x=\n" +
        "+54-x=\n" +
        "+55-x=\n" +
        "+56-x=\n" +
        "+57-x=\n" +
        "+58-x=\n" +
        "+60-x=\n" +
        "+61-x=\n" +
        "+62-x=\n" +
        "+63-x=\n" +
        "+64-x=\n" +
        "+65-x=\n" +
        "+66-x=\n" +
        "+7-x=\n" +
        "+81-x=\n" +
        "+82-x=\n" +
        "+84-x=\n" +
        "+86-x=\n" +
        "+90-x=\n" +
        "+91-x=\n" +
        "+92-x=\n" +
        "+93-x=\n" +
        "+94-x=\n" +
        "+95-x=\n" +
        "+98-x=\n" +
        "+xxx-x=\n";

    /**
     * Built once at class load from the raw table; entries are tried in order, so earlier and more
     * specific patterns win over later general ones.
     */
    private final static String sFormatTable [] = makeFormatTable( sFormatTableRaw );

    /**
     * Splits the table on '\n' into one pattern per entry, keeping the trailing '=' marker. Every
     * entry, including the last, must end in '\n', or indexOf returns -1 and substring fails.
     */
    private static String [] makeFormatTable( String tableStr ) {
        String [] table;
        // Initial guess at the entry count; too small makes the loop retry with a doubled array,
        // too large only trims it and logs a warning.
        int max = 101;

        while (true) {
            try {
                table = new String[max];
                int pos = 0;
                int nextpos;
                int len = tableStr.length();
                int numEntries = 0;
                while (pos < len) {
                    nextpos = tableStr.indexOf('\n', pos);
                    // Overrunning the array throws ArrayIndexOutOfBoundsException, which the catch
                    // below turns into a retry with twice the capacity.
                    table[numEntries++] = tableStr.substring(pos, nextpos);
                    pos = nextpos + 1;
                }
                // Trims the array to the real count so the lookup loop never reaches null slots.
                if (numEntries != max) {
                    System.err.println("****** BAD SIZE FOR PhoneNumberFormatter LIST; " +
                            "ADJUST max TO BE " + numEntries + " ******");
                    String [] newTable = new String[numEntries];
                    System.arraycopy(table, 0, newTable, 0, numEntries);
                    table = newTable;
                }
                break;
            } catch (ArrayIndexOutOfBoundsException e) {
                max *= 2;
            }
        }

        return table;
    }

    public static String formatPhoneNumber(String phoneNumberToFormat) {
        return formatPhoneNumber(phoneNumberToFormat, false);
    }

    public static String formatPhoneNumber(String phoneNumberToFormat, boolean onlyFormatIfLong) {
        // will only format for US, CA
        if (phoneNumberToFormat == null) {
            return "";
        }
        String cntry = Settings.getLocale().getCountry();
        // Any other country gets the number back untouched, separators and all.
        if (! (cntry.equals("US") || cntry.equals("CA")) ) {
            return phoneNumberToFormat;
        }

        // Numbers shorter than 5 characters are left alone when only long ones should be formatted
        if (onlyFormatIfLong && (phoneNumberToFormat.length() < 5) ) {
            return phoneNumberToFormat;
        }

        // filter out any non-digits, then match pattern.
        // we want to keep letters
        phoneNumberToFormat = PhoneUtils.filterStringLeaveLetters(phoneNumberToFormat);

        // First matching pattern wins. "xxx-xxxx" has no '=', so it only matches exactly seven
        // characters; a ten-character number falls through to "xxx-xxx-xxxx=".
        for( int i = 0; i < sFormatTable.length; ++i ) {
            if (matchNumberToPattern(phoneNumberToFormat, sFormatTable[i])) {
                return formatNumberToPattern(phoneNumberToFormat, sFormatTable[i]);
            }
        }

        // no match.  return the number unformatted
        return phoneNumberToFormat;
    }

    // takes an input number just before the insertion of more digits and returns the insertion point
    // in the newNumberStr just after the digits have been inserted.
    public static int findNewInsertionPoint(String oldNumberStr, int insertPoint, String newNumberStr) {
        // The insertion point is the number of kept characters before the insertion point
        // in the old string
        String sub = oldNumberStr.substring(0,insertPoint);
        // count only the characters the formatter keeps
        sub = PhoneUtils.filterStringLeaveLetters(sub);
        int digitCount = sub.length();
        // The added and subtracted insertPoint cancel out, so pos is just the count of kept
        // characters before the old caret.
        int pos = digitCount + insertPoint - insertPoint;
        if (pos < 0) {
            pos = 0;
        }
        // Walk forward into the new string skipping separators and count until we have the
        // insertion position, never past the end of the new string.
        int len = newNumberStr.length();
        int i = 0;
        // Advances past separators until pos kept characters are passed. Example: "5550104" with
        // the caret at 4 formatted as "555-0104" gives 5, just after the inserted '0'.
        for (i = 0; (pos > 0) && (i < len); i++) {
            char c = newNumberStr.charAt(i);
            // Don't drop + 
            if (c == '+' || c == ',' || c == ';' || c == '*' || c == '#' || Character.isLetterOrDigit(c)) {
                pos--;
            }
        }
        return i;
    }

    /**
     * Walks number and pattern together, skipping '-' in the pattern. Reaching '=' accepts
     * whatever is left of the number. A pattern with no '=' must use up the whole number. An empty
     * number never matches, because the loop never runs.
     */
    private final static boolean matchNumberToPattern(String number, String pattern) {
        int num_copy = 0;
        int pat_copy = 0;
        char c;
        boolean matched = false;
        int num_len = number.length();
        int pat_len = pattern.length();
        while (num_copy < num_len && pat_copy < pat_len) {
            c = pattern.charAt(pat_copy);
            if (c=='-') {
                pat_copy++;
                continue;
            }
            if (c=='=') {
                matched = true;
                break;
            }
            c = number.charAt(num_copy);
            // An 'x' never takes '+', so "+44..." does not fall into a local pattern such as
            // "xxx-xxxx".
            if (pattern.charAt(pat_copy)=='x' && (c != '+')) {
                // x matches any char that isnt a '+'
                // so it does not collide with +country-xxx.
                // It also matches ,;*#
                matched = true;
                pat_copy++;
                num_copy++;
                continue;
            }
            if (pattern.charAt(pat_copy) != c) {
                matched = false;
                break;
            }
            matched = true;
            pat_copy++;
            num_copy++;
            continue;
        }
        // The pattern ran out with no '=' and digits are left over, so a fixed-length pattern
        // rejects the longer number.
        if (matched && pat_copy == pat_len && (num_copy != num_len)) {
            matched = false;
        }
        return matched;
    }

    /**
     * Copies the number and emits a dash for every '-' in the pattern consumed before the number
     * runs out. Example: "5550104" with "xxx-xxxx" gives "555-0104". Dashes after the last digit
     * are never written.
     */
    private final static String formatNumberToPattern(String number, String pattern) {
        StringBuffer buf = new StringBuffer(number.length() + 4);
        int num_copy = 0;
        int pat_copy = 0;
        int num_len = number.length();
        int pat_len = pattern.length();
        while (num_copy < num_len && pat_copy < pat_len) {
            char n = number.charAt(num_copy);
            char c = pattern.charAt(pat_copy);
            if ( c=='-') {
                pat_copy++;
                // Letters typed as words, as in "555-TELL", are not split by dashes.
                if ((num_copy != 0) && 
                        Character.isLetter(number.charAt(num_copy - 1)) &&
                        Character.isLetter(n)) {
                    // don't output a dash between two letters
                    continue;
                }
                buf.append('-');
                continue;
            }
            buf.append(n);
            num_copy++;
            pat_copy++;
        }

        // append the rest off the number
        while (num_copy < num_len) {
            buf.append(number.charAt(num_copy));
            num_copy++;
        }

        return buf.toString();
    }
};
