package danger.ui;

/**
 * Measurements of a quote prefix; clear() resets all fields except mMaxQuoteChars, which is kept
 * across calls.
 */
class QuotePrefix
{
    /* total width of quote prefix in pixels */
    public int mWidth;
    /* number of chars in the "quote-prefix range", >> or |->, etc */
    public int mChars;
    /* characters in the indent */
    public int mSpaces;
    /* maximum number of quote characters allowed */
    public int mMaxQuoteChars;

    /* clears the fields of the quote prefix. */
    public void clear()
    {
	/* don't clear mMaxQuoteChars */
	mSpaces = 0;
	mChars = 0;
	mWidth = 0;
    }
}
