package danger.util;

/**
 * This class describes a text input filter that accepts only the characters of an email address:
 * ASCII letters and digits, '@', '.' and the other symbols RFC 2822 allows in an address
 * (! # $ % & ' * + - / = ? ^ _ ` { | } ~). Anything else, such as spaces, commas or non-ASCII
 * letters, is rejected by returning 0.
 */
class EmailAddressFilter extends TextInputFilter {

  /**
   * '@' and '.' are in this list, so they pass the same test as the other symbols.
   */
  private static final String SYMBOLS = "@.!#$%&'*+-/=?^_`{|}~";

  /**
   * This function processes the entered char.
   * An accepted char goes on to the next filter, or is returned if there is none.
   */
  public char processChar(char theChar) {
    // Only ASCII ranges are tested, so accented and other non-ASCII letters are rejected.
    if ((theChar >= 'a' && theChar <= 'z')
        || (theChar >= 'A' && theChar <= 'Z')
        || (theChar >= '0' && theChar <= '9')
        || SYMBOLS.indexOf(theChar) >= 0) {
      if (mNext != null)
          return mNext.processChar(theChar);
      return theChar;
    } else {
      // 0 tells the caller the character was rejected; later filters never see it.
      return (char)0;
    }
  }

}
