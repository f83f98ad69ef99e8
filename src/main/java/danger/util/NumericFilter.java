package danger.util;

/**
 * This class describes a text input filter that will only accept integer numbers in the range
 * 0-9.
 */
class NumericFilter extends TextInputFilter {

  /**
   * This function processes the entered char.
   * For numeric text inputs, it will test to see if the character is a valid number 0-9.
   * If the character is valid, the char is returned otherwise 0 is returned.  This 0
   * value will be "thrown out" by the TextField class as invalid input.
   */
  
  public char processChar(char theChar) {
    // Character.isDigit also accepts non-ASCII Unicode digits, not only 0-9. Accepted chars still
    // go through the rest of the chain, which may return 0.
    if (Character.isDigit(theChar)) {
      if (mNext != null) {
          return mNext.processChar(theChar);
      }
      return theChar;
    } else {
      return (char)0;
    }
  }
  
}
