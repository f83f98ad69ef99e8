/*
 * Returns 0 instead of passing a char on once unselected text reaches mCharLimit.
 */
package danger.util;

class LengthFilter extends TextInputFilter {
    public char processChar(char chr) {
        return ((mText.length() - mText.getSelectionLength()) >= mCharLimit ?
            0 : (mNext == null ? chr : mNext.processChar(chr)));
    }
    
    int mCharLimit;
}
