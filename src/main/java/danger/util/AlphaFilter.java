/*
 * Passes letters on down the filter chain; any other character becomes '\0' without reaching the
 * next filter.
 */
package danger.util;

class
AlphaFilter
extends TextInputFilter
{
  public char 
  processChar (char c)
  {
    if (Character.isLetter (c))
    {
      if (mNext != null)
      {
	c = mNext.processChar (c);
      }
    }
    else
    {
      c = '\0';
    }

    return c;
  }
}
