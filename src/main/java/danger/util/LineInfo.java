package danger.util;

/**
 * Common storage for a line of text. This is used for word-wrapped text, to store
 * information about a line of text.
 */
public class LineInfo
{

  /**
   * QUOTE_COLUMN and WIDTH_COLUMN share one int: quote chars sit in bits 24-31, quote space in
   * bits 16-23 and width in bits 0-15.
   */
  public static final int FIRST_CHAR_COLUMN	= 0;
  public static final int NUM_CHARS_COLUMN	= 1;
  public static final int QUOTE_COLUMN		= 2;
  public static final int WIDTH_COLUMN		= 2;
  public static final int NUM_COLUMNS		= 3;

  // Compares all columns of two lines.
  public static final boolean equals (int line[], int newLine[]) {
      // Compares raw ints, so every packed field is compared, width included.
      if (line[LineInfo.FIRST_CHAR_COLUMN] != newLine[LineInfo.FIRST_CHAR_COLUMN]) {
	  return false;
      }
      if (line[LineInfo.NUM_CHARS_COLUMN] != newLine[LineInfo.NUM_CHARS_COLUMN]) {
	  return false;
      }
      if (line[LineInfo.QUOTE_COLUMN] != newLine[LineInfo.QUOTE_COLUMN]) {
      	  return false;
      } 
      return true;
  }
  
  public static final int[] newStorage () {
    return new int [ LineInfo.NUM_COLUMNS ];
  }


  //========================================
  //		Standard columns
  //========================================

    public static final int firstChar (int[] line) 
    {
	return line [FIRST_CHAR_COLUMN];
    }

    public static final void firstChar (int[] line, int i) 
    {
	line [FIRST_CHAR_COLUMN] = i;
    }

    /**
     * NUM_CHARS_COLUMN packs numChars in the top 16 bits and numVisible in the low 16 bits. For
     * example, 10 and 8 give 0x000A0008.
     */
    public static final int numChars (int[] line) 
    {
	// numChars lives in the upper 16 bits.
	return (line [NUM_CHARS_COLUMN] >> 16);
    }

    public static final void numChars (int[] line, int i) 
    {
	// Keep numVisible in the lower 16 bits.
	line [NUM_CHARS_COLUMN] = (line [NUM_CHARS_COLUMN] & 0x0000FFFF) | (i << 16);
    }

    public static final int numVisible (int[] line) 
    {
	// mask out the left bits, and don't bother shifting
	return (line [NUM_CHARS_COLUMN] & 0x0000FFFF);
    }

    /**
     * Accepts 0..65535; higher bits are dropped.
     */
    public static final void numVisible (int[] line, int i) 
    {
	// Keep numChars in the upper 16 bits.
	line [NUM_CHARS_COLUMN] = (line [NUM_CHARS_COLUMN] & 0xFFFF0000) | (i & 0x0000FFFF);
    }

  //========================================
  //		Special quote columns
  //========================================

    public static final int quoteChars (int[] line) 
    {
	// shift over
	return (line [QUOTE_COLUMN] >> 24);
    }

    public static final void quoteChars (int[] line, int i) 
    {
	// only change the 8 bits we care about.
	line [QUOTE_COLUMN] = (line [QUOTE_COLUMN] & 0x00FFFFFF) | (i << 24);
    }

    public static final int quoteSpace (int[] line) 
    {
	// mask out desired 8 bits, and shift.
	return ((line [QUOTE_COLUMN] >> 16) & 0x000000FF);
    }

    /**
     * Only 0..255 is kept.
     */
    public static final void quoteSpace (int[] line, int i) 
    {
	// Only change a single value
	line [QUOTE_COLUMN] = (line [QUOTE_COLUMN] & 0xFF00FFFF) | ((i & 0x000000FF) << 16);
    }

    public static final int getWidth (int[] line) 
    {
	return (line [QUOTE_COLUMN] & 0x0000FFFF);
    }

    /**
     * Stores the width in the low 16 bits (0..65535) and leaves the quote fields untouched.
     */
    public static final void getWidth (int[] line, int i) 
    {
	line [QUOTE_COLUMN] = (line [QUOTE_COLUMN]& 0xFFFF0000) | (i & 0x0000FFFF);
    }

  //========================================
  

}
