package danger.ui;

public class Color
{

	// ================================================================
	//   Symbolic Colors and Color Constants
	// ================================================================

	// Symbolic colors are defined by a string of the form
	//   <name>:<rgb value>;...
	// where <name> is the ASCII name of the color and <rgb value> is
	// a six-digit hexadecimal value in the range 000000->ffffff.
	// There is a ';' after each name/rgb pair.

	private static final String	SYMBOLIC_COLORS =
				"black:000000;white:ffffff;red:ff0000;"
					+ "green:00ff00;blue:0000ff;cyan:00ffff;"
					+ "magenta:ff00ff;orange:ffa500;"
					+ "purple:a520f0;violet:f082f0;yellow:ffff00;"
					+ "pink:ffc0cb;gray0:000000;"
					+ "gray1:111111;gray2:222222;gray3:333333;"
					+ "gray4:444444;gray5:555555;gray6:666666;"
					+ "gray7:777777;gray8:888888;gray9:999999;"
					+ "gray10:aaaaaa;gray11:bbbbbb;gray12:cccccc;"
					+ "gray13:dddddd;gray14:eeeeee;"
					+ "gray15:ffffff;";

	/**
	 * These constants have alpha 0, unlike fromString results, which always carry alpha 0xff; use
	 * colorsEqual to compare the two.
	 */
	public static final int	BLACK  = 0x00000000;
	public static final int	WHITE  = 0x00ffffff;
	public static final int	RED    = 0x00ff0000;
	public static final int	GREEN  = 0x0000ff00;
	public static final int	BLUE   = 0x000000ff;
	public static final int	CYAN   = 0x0000ffff;
	public static final int	MAGENTA= 0x00ff00ff;
	public static final int	ORANGE = 0x00ffa500;
	public static final int	PURPLE = 0x00a520f0;
	public static final int	VIOLET = 0x00f082f0;
	public static final int	YELLOW = 0x00ffff00;
	public static final int	PINK   = 0x00ffc0cb;

	public static final int	GRAY0  = 0x00000000;
	public static final int	GRAY1  = 0x00111111;
	public static final int	GRAY2  = 0x00222222;
	public static final int	GRAY3  = 0x00333333;
	public static final int	GRAY4  = 0x00444444;
	public static final int	GRAY5  = 0x00555555;
	public static final int	GRAY6  = 0x00666666;
	public static final int	GRAY7  = 0x00777777;
	public static final int	GRAY8  = 0x00888888;
	public static final int	GRAY9  = 0x00999999;
	public static final int	GRAY10 = 0x00aaaaaa;
	public static final int	GRAY11 = 0x00bbbbbb;
	public static final int	GRAY12 = 0x00cccccc;
	public static final int	GRAY13 = 0x00dddddd;
	public static final int	GRAY14 = 0x00eeeeee;
	public static final int	GRAY15 = 0x00ffffff;


	// ================================================================
	//   The color components (ARGB)
	// ================================================================

	public int	a;
	public int	r;
	public int	g;
	public int	b;


	// ================================================================
	//   Methods to pack color components into an int
	// ================================================================

	/**  Pack the ARGB components into an int.  */

	public int toPacked()
	{
		// Components are not masked here, so a value outside 0-255 spills into the neighbouring
		// byte.
		return a << 24 | r << 16 | g << 8 | b;
	}


	/**  Pack the RGB components into an int.  Force alpha to 255.  */

	public static int pack( int red, int green, int blue )
	{
		// Masking each argument to 8 bits keeps out-of-range values from corrupting the other
		// channels; for example, 256 becomes 0.
		return 0xff000000 | ((red & 0xff) << 16) | ((green & 0xff) << 8)
						  | (blue & 0xff);
	}


	/**  Pack the ARGB components into an int.  */

	public static int pack( int red, int green, int blue, int alpha )
	{
		return ((alpha & 0xff) << 24) | ((red & 0xff) << 16)
					      | ((green & 0xff) << 8)
					      | (blue & 0xff);
	}


	/**  Return a string representation of this color object.
	 *   A six-digit hex value is returned.  The alpha component
	 *   is ignored.  */

	public String toString()
	{
		// Pads values below 16 with a leading zero, so r = 10 gives "0a"; components are assumed
		// to lie in 0-255.
		String	rs =(r >15?"":"0") +Integer.toHexString(r);
		String	gs =(g >15?"":"0") +Integer.toHexString(g);
		String	bs =(b >15?"":"0") +Integer.toHexString(b);

		return rs + gs + bs;
	}

	/**  Return a string representation of this color object.
	 *   A six-digit hex value is returned.  */

	public static String toString( int color )
	{
		// Only the low 24 bits are read, so any alpha in color does not affect the result.
		int	r = (color>>16) & 0xff;
		int	g = (color>>8 ) & 0xff;
		int	b = (color    ) & 0xff;

		String	rs =(r>15?"":"0") +Integer.toHexString(r);
		String	gs =(g>15?"":"0") +Integer.toHexString(g);
		String	bs =(b>15?"":"0") +Integer.toHexString(b);

		return rs + gs + bs;
	}


	// ================================================================
	//   Methods to unpack string representations of color
	// ================================================================

	/**  Get a color, either by symbolic name or, by a hex triple
	 *   if the string starts with the hash character (`#').  */

	public static int fromString( String str )
	{
		// An empty string throws StringIndexOutOfBoundsException here, and a null string throws
		// NullPointerException.
		if (str.charAt( 0 ) == '#')
		{
			return parseHexColor( str );
		}
		return getSymbolicColor( str );
	}


	/**  Assign an opaque color from the given RGB components.  */

	public void assign( int red, int green, int blue )
	{
		this.a = 0xff;
		this.r = red   & 0xff;
		this.g = green & 0xff;
		this.b = blue  & 0xff;
	}

	/**  Assign a color from an int packed as AARRGGBB.  */

	public void assign( int color )
	{
		// The mask after the shift undoes sign extension from the arithmetic shift when alpha is
		// 0x80 or above.
		this.a = (color >> 24) & 0xff;
		this.r = (color >> 16) & 0xff;
		this.g = (color >> 8 ) & 0xff;
		this.b = (color      ) & 0xff;
	}


	/**  Assign a color, either by symbolic name or, by a hex triple
	 *   if the string starts with the hash character (`#').  */

	public void assign( String str )
	{
		assign( fromString( str ) );
	}


	/**  Get the color triple from the given string.
	 *   String starts with '#' hash character (otherwise an
	 *   exception is thrown).  Six hex digits specify color.  */

	private static final int parseHexColor( String str )
	{
		if (str.charAt( 0 ) == '#' && str.length() == 7)
		{
			// Digits are not checked beforehand, so a bad digit makes parseInt throw
			// NumberFormatException rather than the RuntimeException below.
			int rgb = Integer.parseInt( str.substring( 1 ), 16 );
			return rgb | 0xff000000;	// force alpha to max
		}
		throw new RuntimeException( "Invalid color \"" + str + '"' );
	}


	/**  Look up a symbolic color by name.  */

	private static final int getSymbolicColor( String name )
	{
		int	len = name.length();
		int	sLen = SYMBOLIC_COLORS.length();
		int	i = 0;

		while (i < sLen)
		{
			// A name absent from the table eventually runs the scan past the last entry and ends
			// in the exception below.
			int end = SYMBOLIC_COLORS.indexOf( ':', i );

			// Comparing lengths first keeps a short name from matching the front of a longer one,
			// such as "gray1" against "gray10".
			if ((end-i) == len &&
			    SYMBOLIC_COLORS.regionMatches( true, i, name, 0, len ))
			{
				// Starting from 0xff leaves alpha at 0xff after six 4-bit shifts, so 'red' yields
				// 0xffff0000.
				int	color = 0xff;

				for (int cIdx = 1; cIdx < 7; ++cIdx)
				{
					int hexDigit =
						SYMBOLIC_COLORS.charAt(end+cIdx);

					// Maps an ASCII hex digit to its value: the low nibble of '0'-'9' is the digit
					// itself, while 'a'-'f' and 'A'-'F' have bit 0x40 set and a low nibble of 1-6,
					// so adding 9 gives 10-15.
					hexDigit = (hexDigit & 0xf)
						 + ((hexDigit & 0x40)==0?0:9);

					color = (color << 4) | hexDigit;
				}
				return color;
			}

			// Assumes every table entry ends in exactly six hex digits and a ';' after the ':', so
			// the next name starts 8 characters past it.
			i = end + 8;	// Skip ":rrggbb;"
		}

		throw new RuntimeException( "Invalid color \"" + name + '"' );
	}


	// ================================================================
	//   Miscellaneous methods
	// ================================================================

	public static boolean colorsEqual( int color1, int color2 )
	{
		boolean	equal = false;

		// Forcing the alpha byte on both sides means colors differing only in alpha compare equal.
		if ((color1 | 0xff000000) == (color2 | 0xff000000))
			equal = true;
		return equal;
	}


	// ================================================================
	//   Constructors
	// ================================================================

	/**  Create a color which is a copy of the given color.  */

	public Color( Color color )
	{
		a = color.a;
		r = color.r;
		g = color.g;
		b = color.b;
	}


	/**  Create an opaque black color.  */

	public Color()
	{
		// Only alpha is set, and r, g and b keep Java's default value of 0.
		a = 0xff;
	}


	/**  Create a color with the given components.
	 *   The color components are composed of an int with 8-bit
	 *   components packed into an int, most significant to least:
	 *   AARRGGBB.  */

	public Color( int color )
	{
		a = (color >> 24) & 0xff;
		r = (color >> 16) & 0xff;
		g = (color >> 8 ) & 0xff;
		b = (color      ) & 0xff;
	}


	/**  Create a color with the given RGB components.
	 *   The color is opaque (the alpha component is max).  */

	public Color( int red, int green, int blue )
	{
		a   = 0xff;
		this.r = red   & 0xff;
		this.g = green & 0xff;
		this.b = blue  & 0xff;
	}


	/**  Create a color with the given components.
	 *   The components are bytes, given in RGBA order.  */

	public Color( int red, int green, int blue, int alpha )
	{
		this.a = alpha & 0xff;
		this.r = red   & 0xff;
		this.g = green & 0xff;
		this.b = blue  & 0xff;
	}


	/**  Create a color with the given string specifier.
	 *   The string is a symbolic color or a hex-triple
	 *   prefixed with a `#'.  Throws an exception for
	 *   malformed input.  */

	public Color( String str )
	{
		assign( str );
	}

}
