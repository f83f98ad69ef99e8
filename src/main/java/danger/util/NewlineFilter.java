package danger.util;

/**
 * This class describes a text input filter that filters out newline characters.
 *
 */
class NewlineFilter extends TextInputFilter {

  /**
   * This function processes the entered char.
   * Carriage returns and line feeds are rejected by returning 0; any other
   * character is passed on to the next filter, or returned if there is none.
   */
  
  public char processChar(char theChar) {
    // 0 is the rejection value, and a rejected char is never passed down the chain.
    if (theChar == '\r' || theChar == '\n') {
    	return (char)0;
    } else {
      if (mNext != null)
          return mNext.processChar(theChar);
      return theChar;
    }
  }
  
}
