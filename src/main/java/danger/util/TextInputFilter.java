package danger.util;

import danger.ui.EditText;

/**
 * A filter of the characters added to a TextBuffer.
 *
 * Filters are modeled as linked chains.  Each filter is
 * concerned with a single aspect of the incoming text.
 *
 * @see danger.util.TextBuffer
 * @see danger.ui.EditText
 */
public abstract class TextInputFilter {

    /**
     * Returns '\0' to drop the character, or the character to insert.
     * The semantics are particular to the filter.
     */
    public abstract char processChar(char c);

    /** Attach the filter to the end of the filter chain */
    public void attach(TextInputFilter f) {
        // Walks to the chain's tail; the new filter, and any chained after it, takes this chain's
        // buffer and EditText.
        if (mNext == null) {
            mNext = f;
            mNext.setText(mText);
            mNext.setEditText(mEditText);
        } else {
            mNext.attach(f);
        }
    }

    /** Used by TextBuffer#setInputFilter(), don't call directly */
    public void setText(TextBuffer b) {
        // Passes the buffer down the whole chain.
        mText = b;
        if (mNext != null) {
            mNext.setText(b);
        }
    }

    /** Sets the EditText on this filter and the rest of the chain */
    public void setEditText(EditText edit) {
        // Like setText, this reaches the whole chain.
        mEditText = edit;
        if (mNext != null) {
            mNext.setEditText(edit);
        }
    }

    /**
     * Return a filter that lets the first N number of characters in.
     */
    public static TextInputFilter newLengthFilter(int maxLength) {
        LengthFilter f = new LengthFilter();
        f.mCharLimit = maxLength;
        return f;
    }
    
    /** Accept just alpha characters */
    public static TextInputFilter newAlphaFilter() {
        return new AlphaFilter();
    }

    /** Accept just numeric characters */
    public static TextInputFilter newNumericFilter() {
        return new NumericFilter();
    }

    /** Returns a filter for newline input */
    public static TextInputFilter newNewlineFilter() {
        return new NewlineFilter();
    }

    /** Accept the characters in an email address */
    public static TextInputFilter newEmailAddressFilter() {
        return new EmailAddressFilter();
    }

    /** Insert caps */
    public static TextInputFilter newAllCapsFilter() {
        return new AllCapsFilter();
    }

    /** Returns a filter for initial capitals */
    public static TextInputFilter newInitialCapsFilter() {
        return new InitialCapsFilter();
    }

    protected TextBuffer mText;
    protected EditText mEditText;
    protected TextInputFilter mNext;
}
