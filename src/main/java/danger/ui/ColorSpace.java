/*
 * Assigns integer codes to pixel color spaces and classifies them: a low byte up to 0x08 is a
 * depth within the gray or indexed group, told apart by the high byte, while a larger low byte
 * names a family (RGB16, YCbCr 4:2:0, YCbCr 4:2:2) and the high byte picks a component order. The
 * predicates and getFamily work by masking these bytes, but isValid and getName list each code by
 * hand, so a new code must be added to both.
 */
package danger.ui;

public class ColorSpace
{

	public static final int NONE		= 0;

	/**
	 * Gray codes carry 0x01 in the high byte and low bytes 0x01 to 0x04; indexed codes use 0x02
	 * and low bytes 0x05 to 0x08, so every depth has its own low byte.
	 */
	public static final int BASE_GRAY	= 0x0100;
	public static final int MASK_GRAY	= 0xff00;

	public static final int GRAY1		= BASE_GRAY | 0x01;
	public static final int GRAY2		= BASE_GRAY | 0x02;
	public static final int GRAY4		= BASE_GRAY | 0x03;
	public static final int GRAY8		= BASE_GRAY | 0x04;

	public static final int MONO		= GRAY1;

	public static final int BASE_INDEXED	= 0x0200;
	public static final int MASK_INDEXED	= 0xff00;

	public static final int INDEXED1		= BASE_INDEXED | 0x05;
	public static final int INDEXED2		= BASE_INDEXED | 0x06;
	public static final int INDEXED4		= BASE_INDEXED | 0x07;
	public static final int INDEXED8		= BASE_INDEXED | 0x08;

	/**
	 * Low bytes at or below this value identify the whole code; above it the low byte alone is the
	 * family.
	 */
	private static final int FAMILY_CUTOFF	= 0x08;
	private static final int FAMILY_MASK	= 0x00ff;

	public static final int BASE_RGB16	= 0x09;
	public static final int MASK_RGB16	= 0x00ff;

	public static final int RGB16_RGB	= 0x09;
	public static final int RGB16_BGR	= 0x0109;

	/**
	 * The generic family constant equals the variant whose high byte is zero, so RGB16 is the same
	 * value as RGB16_RGB.
	 */
	public static final int RGB16		= 0x09;

	public static final int BASE_YCB_CR420	= 0x0a;
	public static final int MASK_YCB_CR420	= 0x00ff;

	public static final int YCB_CR420_UYVYYY	= 0x0a;

	public static final int YCB_CR420		= 0x0a;

	public static final int BASE_YCB_CR422	= 0x0b;
	public static final int MASK_YCB_CR422	= 0x00ff;

	public static final int YCB_CR422_UYVY	= 0x0b;
	public static final int YCB_CR422_YYVU	= 0x010b;
	public static final int YCB_CR422_YYUV	= 0x020b;
	public static final int YCB_CR422_VYUY	= 0x030b;
	public static final int YCB_CR422_YUYV	= 0x040b;

	public static final int YCB_CR422		= 0x0b;

	private static final int MAX		= 0x0b;


	// ================================================================
	//   Methods to get semantic information about a color space
	// ================================================================

	public static boolean isValid( int space )
	{
		// Only the listed codes pass; NONE and any variant byte not listed here return false.
		switch (space)
		{
		case GRAY1:
		case GRAY2:
		case GRAY4:
		case GRAY8:

		case INDEXED1:
		case INDEXED2:
		case INDEXED4:
		case INDEXED8:

		case RGB16_RGB:
		case RGB16_BGR:

		case YCB_CR420_UYVYYY:

		case YCB_CR422_UYVY:
		case YCB_CR422_YYVU:
		case YCB_CR422_YYUV:
		case YCB_CR422_VYUY:
		case YCB_CR422_YUYV:
			return true;
		}

		return false;
	}


	public static String getName( int space )
	{
		switch (space)
		{
		case GRAY1:		return "Gray1";
		case GRAY2:		return "Gray2";
		case GRAY4:		return "Gray4";
		case GRAY8:		return "Gray8";

		case INDEXED1:		return "Indexed1";
		case INDEXED2:		return "Indexed2";
		case INDEXED4:		return "Indexed4";
		case INDEXED8:		return "Indexed8";

		case RGB16_RGB:		return "RGB16";
		case RGB16_BGR:		return "RGB16_BGR";

		case YCB_CR420_UYVYYY:	return "YCbCr420";

		case YCB_CR422_UYVY:	return "YCbCr422";
		case YCB_CR422_YYVU:	return "YCbCr422_YYVU";
		case YCB_CR422_YYUV:	return "YCbCr422_YYUV";
		case YCB_CR422_VYUY:	return "YCbCr422_VYUY";
		case YCB_CR422_YUYV:	return "YCbCr422_YUYV";
		}

		return "invalid";
	}


	public static boolean isGray( int space )
	{
		// MASK_GRAY and MASK_INDEXED are only trusted when the low byte is at most FAMILY_CUTOFF,
		// so RGB16_BGR (0x0109) is neither gray nor indexed even though its high byte is 1.
		return (space & MASK_GRAY) == BASE_GRAY && (space & FAMILY_MASK) <= FAMILY_CUTOFF;
	}


	public static boolean isIndexed( int space )
	{
		return (space & MASK_INDEXED) == BASE_INDEXED && (space & FAMILY_MASK) <= FAMILY_CUTOFF;
	}


	/**
	 * Any high byte passes, so RGB16_BGR (0x0109) counts as RGB16, and the two YCbCr checks below
	 * accept their variants the same way.
	 */
	public static boolean isRGB16( int space )
	{
		return (space & MASK_RGB16) == BASE_RGB16;
	}


	public static boolean isYCbCr420( int space )
	{
		return (space & MASK_YCB_CR420) == BASE_YCB_CR420;
	}


	public static boolean isYCbCr422( int space )
	{
		return (space & MASK_YCB_CR422) == BASE_YCB_CR422;
	}


	/**
	 * Every color-space group except gray is accepted here.
	 */
	public static boolean isColor( int space )
	{
		return isIndexed( space ) ||
			isRGB16( space ) ||
			isYCbCr420( space ) ||
			isYCbCr422( space );
	}


	/**
	 * Example: GRAY4 (0x0103) has low byte 3, within the cutoff, so it is returned unchanged;
	 * YCB_CR422_YUYV (0x040b) has low byte 0x0b, above the cutoff, so it reduces to YCB_CR422.
	 */
	public static int getFamily( int space )
	{
		if ((space & FAMILY_MASK) <= FAMILY_CUTOFF)
			return space;
		return space & FAMILY_MASK;
	}

}
