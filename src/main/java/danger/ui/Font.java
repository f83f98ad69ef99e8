package danger.ui;

import danger.util.BitUtils;

/**
 * A class for accessing system font information.
 * A system provided font can be obtained
 * by using one of the <code>findSystemFont</code> class methods.<br>
 * <br><br>
 * User Defined Glyphs
 * <center>
 * <table border=2 cols=2 cellspacing=0 cellpadding=4>
 * <tr><td>Glyph Char</td><td>Corresponding Bitmap</td></tr>
 * <tr><td>GLYPH_RETURN</td><td> return</td></tr>
 * <tr><td>GLYPH_DELETE</td><td> delete</td></tr>
 * <tr><td>GLYPH_ALT</td><td> alternate</td></tr>
 * <tr><td>GLYPH_UP_ARROW</td><td> up arrow</td></tr>
 * <tr><td>GLYPH_BACK</td><td> back</td></tr>
 * <tr><td>GLYPH_JUMP</td><td> jump</td></tr>
 * <tr><td>GLYPH_MENU</td><td> menu</td></tr>
 * <tr><td>GLYPH_SLASHED_ZERO</td><td> slash zero</td></tr>
 * <tr><td>GLYPH_SHIFT</td><td> shift</td></tr>
 * <tr><td>GLYPH_WHEEL</td><td> wheel</td></tr>
 * <tr><td>GLYPH_LEFT_ARROW</td><td> left arrow</td></tr>
 * <tr><td>GLYPH_RIGHT_ARROW</td><td> right arrow</td></tr>
 * <tr><td>GLYPH_DOWN_ARROW</td><td> down arrow</td></tr>
 * <tr><td>GLYPH_POWER</td><td> power</td></tr>
 * </table>
 * </center>
 */
public abstract class Font
{
/**
 *returns a reference to the system font with the specified face name.
 * @param name the name of the font to find.
 */
public static Font findFont(String name)
{
	// All font lookups go through Screen.sRoot, so they only work once the screen root exists.
	return Screen.sRoot.findFont(name);
}

/**
 *returns the default system plain font.
 */
public static Font findSystemFont()
{
	return Screen.sRoot.findDefaultFont();
}

/**
 *returns the default system bold font.
 */
public static Font findBoldSystemFont()
{
	return Screen.sRoot.findDefaultBoldFont();
}

/**
 *returns the default system italic font.
 */
public static Font findItalicSystemFont()
{
	return Screen.sRoot.findDefaultItalicFont();
}

/**
 *returns the default system bold-italic font.
 */
public static Font findBoldItalicSystemFont()
{
	return Screen.sRoot.findDefaultBoldItalicFont();
}

/* outline system fonts */
/**
 *returns the default system plain font, in outline format.
 */
public static Font findOutlineSystemFont()
{
	return Screen.sRoot.findDefaultOutlineFont();
}

/**
 *returns the default system italic font, in outline format.
 */
public static Font findItalicOutlineSystemFont()
{
	return Screen.sRoot.findDefaultItalicOutlineFont();
}

/**
 *returns the default system bold font, in outline format.
 */
public static Font findBoldOutlineSystemFont()
{
	return Screen.sRoot.findDefaultBoldOutlineFont();
}

public abstract String getName();

/**
 * The base class measures every character as 0 wide; subclasses supply real widths.
 */
public int charWidth(int ch)
{
    return 0;
}

/**
 *Returns the width of the specified String when drawn using this font.
 *@param s  The string whose width is desired.
 */
public int getWidth(String s)
{                                                        
    // A null string is caught here and measures 0 rather than throwing.
    int width = 0;
    int i, length;
    try {
	length = s.length();
    } catch (Exception e) {
	return 0;
    }
	
    for (i = 0; i < length; i++)
	{
	    width += charWidth(s.charAt(i));
	}
    // A negative gap widens the total once, not per character. Three 5-wide chars with gap -2 give
    // 15 + 2 = 17.
    int kerning = getGap();
    if (kerning < 0)
	width -= kerning;
    return width;
}

public int getWidth(String s, int charOffset, int charCount)
{
    int width = 0;
    int i, offset;
    // This only checks for null; the range is not checked, and charAt throws if offset + charCount
    // runs past the end.
    try {
	// only probes for a null string
	s.length();
	offset = charOffset;
    } catch (Exception e) {
	return 0;
    }
    for (i = charCount; i > 0; i--)
	{
	    width += charWidth(s.charAt(offset++));
	}
    int kerning = getGap();
    if (kerning < 0)
	width -= kerning;
    return width;
}

/**
 * Returns the width of <code>length</code> bytes of the byte array
 * starting at <code>offset</code>, decoded to a String.
 */
public int getWidth(byte[] b, int offset, int length)
{
    // Bytes are decoded with the platform default charset, so a multi-byte sequence is measured as
    // the characters it decodes to.
    return getWidth(new String(b, offset, length));
}

public int getWidth(char[] b, int offset, int length)
{
    int i, width = 0, current = offset;
    
    for (i = length; i > 0; i--)
	{
	    width += charWidth(b[current++]);
	}
    int kerning = getGap();
    if (kerning < 0)
	width -= kerning;
    return width;
}

public int getFitLtoR(String s, int charOffset, int width)
{
    // This counts characters from charOffset whose running width stays within width. Widths 4,4,4
    // with width 10 give 2.
    int i, charWidth, max = s.length();
    
    for (i = charOffset; i < max; i++)
	{
	    charWidth = charWidth(s.charAt(i));
	    if ((width -= charWidth) >= 0)
		continue;
	    break;
	}
    return i - charOffset;
}

public int getFitRtoL(String s, int charOffset, int width)
{
    int i, charWidth;
    
    // This walks backward from charOffset inclusive; if everything fits it returns charOffset + 1.
    for (i = charOffset; i >= 0; i--)
	{
	    charWidth = charWidth(s.charAt(i));
	    if ((width -= charWidth) >= 0)
		continue;
	    break;
	}
    return charOffset - i;
}

public int findLineBreak(String s, int charOffset, int maxWidth,
			 byte[] whiteSpace, byte[] lineBreaks, int[] widthResult)                 
{
    // An empty hyphen table means hyphens never become break points here.
    return findLineBreak(s, charOffset, maxWidth, whiteSpace, new byte[0], lineBreaks, widthResult);
}

public int findLineBreak(String s, int charOffset, int maxWidth,
			 byte[] whiteSpace, byte[] hyphen, byte[] lineBreaks, int[] widthResult)                 
{                          
    return findLineBreak1(s, charOffset, maxWidth, whiteSpace, hyphen, lineBreaks, widthResult, 0, 0);
}

public int findLineBreak(char[] text, int offset, int length, 
			 byte[] whiteSpace, byte[] hyphen, byte[] lineBreaks, int[] widthResult,
			 int gapPosition, int gapCount)
{               
    return findLineBreak1(text, offset, length, whiteSpace, hyphen, lineBreaks, widthResult, gapPosition, gapCount);
}

private static final char charAt(Object text, int index, int gapStart, int gapSize)
{
    // Text is a gap buffer, so logical indexes at or after the gap skip gapSize slots. With
    // gapStart 3 and gapSize 5, logical 3 reads slot 8.
    if (index >= gapStart)
	index += gapSize;
    if (text instanceof String)
	return ((String)text).charAt(index);
    else
	return ((char[])text)[index];
}
    

/**
 * Returns the position where the next line starts, and stores the width of this line in
 * widthResult[0].
 */
private final int findLineBreak1(Object text, int offset, int maxWidth, 
				 byte[] whiteSpace, byte[] hyphen, byte[] lineBreaks, int[] widthResult,
				 int gapPosition, int gapCount)
{                          
    int fitT = offset, spaceT = offset;
    int lastSpaceWidth = 0;
    int fitWidth = 0, lastWidth;
    int i, fixedOffset, index;
    // The logical length excludes the gap.
    int max = (text instanceof String ? ((String)text).length() : ((char[])text).length) - gapCount;
    // Start as if just after whitespace, so a leading hyphen is not a break point.
    int inword = 1;
    
    for (i = offset; i < max; i++)
	{
	    fixedOffset = i;
	    index = charAt(text, fixedOffset, gapPosition, gapCount);
	    if (BitUtils.get(lineBreaks, index))
		{
		    // found linebreak i constrains maximum width, so we
		    // return the width of [x, i], and the position of i + 1.
		    widthResult[0] = fitWidth;
		    // The line-break character is consumed but not counted in the width.
		    return i+1;
		}
	    lastWidth = charWidth(index);
	    fixedOffset += 1;
	    
	    /*
	     * If the new width exceeds the max, then try to fix it.
	     */
	    if ((fitWidth + lastWidth) > maxWidth)
		{
		    // a space that overflows is itself a breakpoint
		    if (BitUtils.get(whiteSpace, index))
			{
			    lastSpaceWidth = fitWidth;
			    spaceT = i;
			}
		    // if we have already seen a valid breakpoint, return it.
		    if (spaceT != offset) 
			{
			    // skip trailing spaces, width capped at maxWidth
			    for (; spaceT < max && BitUtils.get(whiteSpace, charAt(text, spaceT, gapPosition, gapCount)); spaceT++)
				lastSpaceWidth += charWidth(charAt(text, spaceT, gapPosition, gapCount));
			    // Trailing spaces are pulled into this line so the next one does not start with
			    // them; the reported width never exceeds maxWidth.
			    if (lastSpaceWidth > maxWidth)
				lastSpaceWidth = maxWidth;
			    widthResult[0] = lastSpaceWidth;
			    return spaceT;
			}
		    // if we have not seen a valid breakpoint, return what fits so far.
		    else if (fitT != offset)
			{
			    widthResult[0] = fitWidth;
			    return fitT;
			}
		    // not even the first character fits, take it anyway
		    else
			{
			    // A single character wider than maxWidth is still taken, so callers always
			    // advance; the width may exceed maxWidth.
			    widthResult[0] = lastWidth;
			    return i + 1;
			}
		}
	    else
            {
		fitWidth += lastWidth;
                fitT = i + 1;
		if (BitUtils.get(hyphen, index))
                    {
                        // A hyphen is a break point only after a word character and at the end of
                        // its run. For "a--b" the break falls after the second hyphen.
                        if ((inword == 0) && ((fixedOffset >= max) || (!BitUtils.get(hyphen, charAt(text, fixedOffset, gapPosition, gapCount)))))
                            {
                                // break after the last hyphen of a run that follows a word character.
                                lastSpaceWidth = fitWidth;
                                spaceT = i + 1;
                            }
                    }
                else
                    {
		        // remember the position after this space as a breakpoint
		        if (BitUtils.get(whiteSpace, index))
		            {
        			lastSpaceWidth = fitWidth;
        			spaceT = i + 1;
        	                // Whitespace ends the word, so a following hyphen does not qualify.
        	                inword = 1;
                	    }
                	    else 
                    	    {
                        	inword = 0;
            		    }
            	    }
	    }
	}
    /*
     * We have run out of characters -- it all fits!
     */
    if (fitT != offset)
	{
	    // Running out of text means everything from offset fits on one line.
	    widthResult[0] = fitWidth;
	    return fitT;
	}
    else if (spaceT != offset)
	{
	    // skip trailing spaces, width capped at maxWidth
	    for (; spaceT < max && BitUtils.get(whiteSpace, charAt(text, spaceT, gapPosition, gapCount)); spaceT++)
		lastSpaceWidth += charWidth(charAt(text, spaceT, gapPosition, gapCount));
	    if (lastSpaceWidth > maxWidth)
		lastSpaceWidth = maxWidth;
	    widthResult[0] = lastSpaceWidth;
	    return spaceT;
	}
    else if (offset < max && offset >= 0)
        {
            /* what ever we got, it just isn't good enough. take it! */
            index = charAt(text, offset, gapPosition, gapCount);
	    widthResult[0] = charWidth(index);
	    return offset + 1;
        }                          
    else
        {
            // offset is at or past the end: the width is 0 and the end position is returned.
            widthResult[0] = 0;
            return max;
        }
}

public int getAscent()
{
    return 0;
}

public int getDescent()
{
    return 0;
}

/**
 * A negative gap is added back to every measured width.
 */
public int getGap()
{
    return 0;
}

/**
 * Package-private, so only danger.ui classes can subclass Font.
 */
Font()
{
}

/**
 * Glyph characters sit in the Unicode Private Use Area, U+F001 to U+F00E.
 */
public static final char GLYPH_RETURN    = 0xf001;
public static final char GLYPH_DELETE    = 0xf002;
public static final char GLYPH_ALT       = 0xf003;
public static final char GLYPH_UP_ARROW  = 0xf004;
public static final char GLYPH_BACK      = 0xf005;
public static final char GLYPH_JUMP      = 0xf006;
public static final char GLYPH_MENU      = 0xf007;
public static final char GLYPH_SLASHED_ZERO = 0xf008;
public static final char GLYPH_SHIFT     = 0xf009;
public static final char GLYPH_WHEEL     = 0xf00a;
public static final char GLYPH_LEFT_ARROW = 0xf00b;
public static final char GLYPH_RIGHT_ARROW = 0xf00c;
public static final char GLYPH_DOWN_ARROW = 0xf00d;
public static final char GLYPH_POWER      = 0xf00e;

}
