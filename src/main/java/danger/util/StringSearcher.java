package danger.util;

public class StringSearcher {
    String    mSearchString;
    boolean    mCaseSensitive;
    /**
     * Failure table: after a mismatch at pattern index j, matching resumes at mSkipTable[j]. A
     * value of -1 means move on in the source.
     */
    int[]    mSkipTable;

/* 
    Set the string we're interested in finding. We generate a skip
    (failure) table for quick comparisons. If the search is not
    case sensitive, the search string is converted to lowercase.
    This routine should be called by clients who want to 
    recycle this class to look for different patterns. This method
    returns nothing.
*/    
    public void setSearchString(String searchString) {
    int strLen;
        if (searchString == null) {
            mSearchString = null;
            return;
            }
        if ((strLen = searchString.length()) == 0) {
            mSearchString = null;
            return;
            }
        if (mCaseSensitive)
            mSearchString = searchString;
        else
            mSearchString = searchString.toLowerCase();
        // The table only grows. Slots beyond the current pattern length hold stale values that are
        // never read.
        if (strLen > mSkipTable.length)
            mSkipTable = new int[mSearchString.length()];
        buildSkipTable();
        }
        
/*
    Search in a string for our search string, taking mCaseSensitive
    into account. Stop looking when we either find what we're 
    looking for, or run out of characters to look at. Returns
    an index (> -1) into the string, if it found the string.
    Otherwise, returns -1. Returns 0 when no search string is set.
*/
    public int searchIn(String source) {
        // With no pattern this returns 0, the same result as a match at index 0.
        if (mSearchString == null)
            return 0;
        return search(mCaseSensitive ? source : source.toLowerCase());
        }
    
    private final int search(String source) {
    int stlen, sslen, marker = 0, i = 0, j = 0;
        
        if (source == null)
            return -1;  // bogus string, therefore, no match
            
        stlen = source.length();
        sslen = mSearchString.length();
        
        while (i < stlen) {
            // on a mismatch, use the skip table to fall back
            // within the search string instead of rescanning
            // the source.
            
            while ((j > -1) &&
                (mSearchString.charAt(j) != source.charAt(i))) 
                    j = mSkipTable[j];
                    
            i++;
            j++;
            // j reaches sslen when the whole pattern has matched, so i - j is its start. For
            // example, "ab" in "cab" ends with i = 3, j = 2, giving 1.
            if (j >= sslen)    // found it:
                return (i - j);
            }
        // we get here if there was no match
        return -1;    
        }
    
/*
    This method is called by setSearchString and uses our search string to 
    generate the skip table, which tells the searcher where to continue
    in the search string after a mismatch. The table has to be at least
    as long as the search string.
*/    
    private final void buildSkipTable() {
    int i = 0, j = -1;
        mSkipTable[0] = -1;
        
        while (i < (mSearchString.length() - 1)) {
            while ((j > -1) &&
                    (mSearchString.charAt(i) != mSearchString.charAt(j)))
                j = mSkipTable[j];
            i++;
            j++;
            
            // If the next character equals the fallback character, the fallback's own entry is
            // reused, skipping a comparison certain to fail. For example, "aab" yields {-1, -1,
            // 1}.
            if (mSearchString.charAt(i) == mSearchString.charAt(j))
                mSkipTable[i] = mSkipTable[j];
            else
                mSkipTable[i] = j;
            }
        }

    public StringSearcher(boolean caseSensitive) {
        mCaseSensitive = caseSensitive;
        // One slot is enough for the first buildSkipTable write. Longer patterns grow it.
        mSkipTable = new int[1];
        }
}
