package danger.util;

/**
 * WordRun is a helper class for calculating line breaks.
 * WordRun represents a continuous number of characters that are laid
 * out in straight line.
 */
public class WordRun {
    /**
     * Values distinguishing why a run ended: end of text, continued flow, or an explicit line end.
     */
    public static final int END_OF_TEXT = -1;
    public static final int FLOW = 0;
    public static final int END_OF_LINE = 1;

    /** number of characters that are in this word run */
    public int mNumChars;

    /** the width of this word run */
    public int mWidth;

    /** the width of this word run without white space */
    public int mWidthWithoutWhiteSpace;

    /** true iff this WordRun ends in a hyphen */
    public boolean mHasHyphen;

    /**
     * Zeroes every field so one instance can be reused between runs.
     */
    public void reset() {
        mNumChars = 0;
        mWidth = 0;
        mWidthWithoutWhiteSpace = 0;
        mHasHyphen = false;
    }

    public WordRun() {
        reset();
    }
}
