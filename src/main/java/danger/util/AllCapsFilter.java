/*
 * Upper-cases lowercase characters, then passes the result to the next filter in the chain, if
 * there is one.
 */
package danger.util;

class
AllCapsFilter
extends TextInputFilter
{
  public char
  processChar (char c)
  {
    if (Character.isLowerCase (c))
    {
      c = Character.toUpperCase (c);
    }

    if (mNext != null)
    {
      c = mNext.processChar (c);
    }

    return c;
  }
}
