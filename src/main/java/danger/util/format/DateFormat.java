package danger.util.format;

import danger.app.Application;
import danger.internal.Date;
import danger.internal.TimeZone;

import java.io.IOException;

/**
	class DateFormat is a Date formatter roughly similar to SimpleDateFormat in
	JDK.  It mostly supports the same set of formatting tokens described here:

	<b>G</b> era                - era designator (e.g., AD)<br>
	<b>y</b> year               - year<br>
	<b>M</b> month in year      - month<br>
	<b>d</b> day in month       - day in month<br>
	<b>h</b> hour (1..12)       - hour of am/pm (1~12)<br>
	<b>H</b> hour in day (0..23) - 24-hour hour of day (0~23)<br>
	<b>m</b> minute in hour     - minute in hour<br>
	<b>s</b> second in minute   - second in minute<br>
	<b>E</b> day in week        - day of the week (e.g., Tuesday)<br>
	<b>F</b> day of week in month - day of week in month (1..5)<br>
	<b>a</b> am/pm marker       - am/pm marker<br>
	<b>k</b> hour in day (1..24) - 24-hour hour of day (1~24)<br>
	<b>K</b> hour of am/pm (0..11) - hour of am/pm (0~11)<br>
	<b>p</b> am/pm marker       - single-character am/pm marker<br>
	<b>z</b> time zone          - time zone<br>
	<br>
	Letters not listed above are copied to the output as they are.
	Characters enclosed in single-quotes ('') are output directly to the string
	buffer; two single-quotes produce one literal single-quote.
	<br>
	<dl compact><dt>
	Pattern specifiers:
	<dt><b>G</b>	<dd>     DateFormat.withFormat("G")
	<dt><b>y</b>	<dd>	DateFormat.withFormat("yy")
	<dt>-		<dd>	DateFormat.withFormat("yyyy")
	<dt><b>M</b>		<dd>	DateFormat.withFormat("M")
	<dt>-		<dd>	DateFormat.withFormat("MM")
	<dt>-		<dd>	DateFormat.withFormat("MMM")
	<dt>-		<dd>	DateFormat.withFormat("MMMM")
	<dt><b>d</b>		<dd>	DateFormat.withFormat("d")
	<dt>-		<dd>	DateFormat.withFormat("dd")
	<dt><b>E</b>		<dd>	DateFormat.withFormat("E")
	<dt>-		<dd>	DateFormat.withFormat("EEE")
	<dt>-		<dd>	DateFormat.withFormat("EEEE")
	<dt><b>h</b>		<dd>	DateFormat.withFormat("h")
	<dt>-		<dd>	DateFormat.withFormat("hh")
	<dt><b>H</b>		<dd>	DateFormat.withFormat("H")
	<dt>-		<dd>	DateFormat.withFormat("HH")
	<dt><b>m</b>		<dd>	DateFormat.withFormat("m")
	<dt>-		<dd>	DateFormat.withFormat("mm")
	<dt><b>s</b>		<dd>	DateFormat.withFormat("s")
	<dt>-		<dd>	DateFormat.withFormat("ss")
	<dt><b>a</b>		<dd>	DateFormat.withFormat("aa")
	<dt><b>p</b>		<dd>	DateFormat.withFormat("p")
	<dt><b>z</b>		<dd>	DateFormat.withFormat("z")
	<dt>-		<dd>	DateFormat.withFormat("zzzz")
	</dl><p>

	For example, asking for a day of week "/EEE/" will give you a string
	"/Tue/", and asking for "/EEEE/" will give you a string "/Tuesday/".

	@see StringFormat
 */
public class DateFormat {

	private static final char	QUOTE			= '\'';
	private static final char	ERA				= 'G';
	private static final char	YEAR			= 'y';
	private static final char	MONTH			= 'M';
	private static final char	DATE			= 'd';
	private static final char	HOUR_OF12		= 'h';
	private static final char	HOUR_OF24		= 'H';
	private static final char	MINUTE			= 'm';
	private static final char	SECONDS			= 's';
	private static final char	DAY				= 'E';
	private static final char	DAY_OF_WEEK_IN_MONTH = 'F';
	private static final char	AMPM_MARKER		= 'a';
	private static final char	HOUR_IN_DAY		= 'k';
	private static final char	HOUR_IN_AMPM	= 'K';
	private static final char	SHORT_AMPM		= 'p';
	private static final char	TIME_ZONE		= 'z';
	/**
		Get the String specified by the resource ID and format it.

		@param rsrcID the resource ID

		@param rsrc the Date in which to base the formatting.
	 */
	public static final String fromRsrc( int rsrcID, Date rsrc )
	{
		final String	fmt	= Application.getCurrentApp().
								getString( rsrcID );
		// A missing resource yields an empty string here, whereas StringFormat.fromRsrc returns
		// null in the same case.
		return( fmt == null ? "" : withFormat( fmt, rsrc ) );
	}

	/**
		Get the String specified by the resource ID and format it.

		@param rsrcID the resource ID.

		@param rsrc A java.util.Date in which to base the formatting.
	 */
	public static final String
	fromRsrc( int rsrcID, java.util.Date rsrc )
	{
		final Date		d	= new Date();
		final long		millis = rsrc.getTime();
		// Milliseconds are truncated to whole seconds and narrowed to int, so any sub-second part
		// is dropped.
		d.setUnixTimeGMT( (int)(millis / 1000) );
		return( fromRsrc( rsrcID, d ) );
	}

	/** Return a formatted Date string.

		<p>See the class documentation for a description of the fields allowed in
		the string.

		@param fmt the format for the Date.  Formatting will take place in the order
		in which the specifiers are given.

		@param d the java.util.Date on which to format the time.
		@see #withFormat(java.lang.String,Date)
	 */
	public static final String withFormat( String fmt, java.util.Date d )
	{
		final Date		tid	= new Date();
		final long		m	= d.getTime();

		// The conversion matches fromRsrc(int, java.util.Date): whole seconds, narrowed to int.
		tid.setUnixTimeGMT( (int)(m / 1000) );
		return( withFormat( fmt, tid ) );
	}
	/** Return a formatted Date string.

		<p>See the class documentation for a description of the fields allowed in
		the string.

		@param fmt the format for the Date.  Formatting will take place in the order
		in which the specifiers are given.

		@param d the <I>danger.internal.Date</I> of on which to format the time.
		@see #withFormat(java.lang.String,java.util.Date)
	 */
	public static final String withFormat( String fmt, Date d )
	{
		// The buffer starts at twice the pattern length, since expanded fields such as month or
		// day names are usually longer than their letters.
		final int		flen	= fmt.length();
		final StringBuffer sb	= new StringBuffer( flen * 2 );
		char			fmtChar;
		int				i		= 0, siz;

		try {
			// Each pass consumes either one quoted run or one run of identical letters, so i only
			// moves forward and the loop always ends.
			while( i < flen ) {
				fmtChar	= fmt.charAt( i++ );
				if( fmtChar == QUOTE ) {
					// emitQuotedText is handed the index just past the opening quote and returns
					// the index just past the closing quote, or flen if the quote is never closed.
					i = emitQuotedText( fmt, flen, i, sb );
				} else {
					/* determine the size of the query specifier by traversing
					 * duplicate sets in the format string (e.g., yyyy, MMMM, etc.)
					 */
					siz = 1;
					// Run length sets the field width. For example, "yyyy" gives siz 4 and "MMM"
					// gives siz 3. Adjacent different letters such as "Hm" form two separate
					// fields.
					while( i < flen && fmt.charAt( i ) == fmtChar ) {
						siz++;
						i++;
					}

					switch( fmtChar ) {
					case ERA: emitEra( d, sb ); break;
					case YEAR: emitYear( d, sb, siz ); break;
					case MONTH: emitMonth( d, sb, siz ); break;
					case DATE:
						emitNumber( d.getDay(), sb, siz, fmtChar );
						break;
					case DAY: emitText( d.getShortDayString(), d.getDayString(),
										sb, siz, fmtChar );
						break;
					case DAY_OF_WEEK_IN_MONTH:
						emitNumber( d.getOrdinalDayOfMonth(), sb, siz, fmtChar );
						break;
					case HOUR_OF12:
					{
						int	hr = d.getHours();
						// Maps 0..23 to 1..12. For example, 13 becomes 1, 12 stays 12, and 0
						// becomes 12 because of the next check.
						if( hr > 12 )
							hr -= 12;
						if( hr < 1 )
							hr = 12;
						emitNumber( hr, sb, siz, fmtChar );
						break;
					}
					case HOUR_OF24:
						emitNumber( d.getHours(), sb, siz, fmtChar );
						break;
					case HOUR_IN_AMPM:
					{
						int	hr = d.getHours();
						// Maps 0..23 to 0..11. For example, 12 becomes 0 and 23 becomes 11.
						if( hr > 11 )
							hr -= 12;
						emitNumber( hr, sb, siz, fmtChar );
						break;
					}
					case HOUR_IN_DAY:
						emitNumber( d.getHours() == 0 ? 24 : d.getHours(), sb, siz, fmtChar );
						break;
					case MINUTE: emitNumber( d.getMinutes(), sb, siz, fmtChar );
								 break;
					case SECONDS: emitNumber( d.getSeconds(), sb, siz, fmtChar );
								  break;
					case AMPM_MARKER: emitAMPM( d, sb, siz, fmtChar );
									  break;
					case SHORT_AMPM:
						emitShortAMPM( d, sb, siz, fmtChar );
						break;
					case TIME_ZONE:
						emitTimeZone( d, sb, siz );
						break;
					default:
						// just add the specifiers as simple text
						for( int j = 0; j < siz; j++ ) {
							// Unrecognised letters and punctuation are repeated exactly as many
							// times as they appeared, so "--" stays "--".
							sb.append( (char)(fmtChar & (char)0xffff) );
						}
						break;
					}
				}
			}
		} catch( IOException ioe ) {
			ioe.printStackTrace();
		}
		return( sb.toString() );
	}

	private static final void emitEra( Date d, StringBuffer sb )
	{
		sb.append( d.getEraString() );
	}

	/* If we are requesting year as two letters then treat it as short
	 * (2 digit) form (e.g., 99); four letters append the full year.
	 * Other lengths emit nothing.
	 */
	private static final void emitYear( Date d, StringBuffer sb, int siz )
		throws IOException
	{
		if( 2 == siz ) {
			// A run of 1 or 3 letters, or of 5 or more, produces no year at all.
			sb.append( d.getShortYearString() );
		} else if( 4 == siz ) {
			appendNumber( sb, d.getYear() );
		}
	}

	/* Four or more letters give the month name, three give the short
	 * name, otherwise we zero pad the month number into the string.
	 */
	private static final void emitMonth( Date d, StringBuffer sb, int siz )
		throws IOException
	{
		if( siz >= 4 ) {
			sb.append( d.getMonthString() );
		} else if( siz == 3 ) {
			sb.append( d.getShortMonthString() );
		} else {
			// For siz 1 or 2 this is the numeric month. For example, a month value of 3 prints "3"
			// with "M" and "03" with "MM".
			zeroPad( d.getMonth(), siz, sb );
		}
	}

	/* Simply request number (and zero pad it if necessary)
	 */
	private static final void emitNumber( int n, StringBuffer sb, int siz, char fmt )
		throws IOException
	{
		zeroPad( n, siz, sb );
	}

	/* Emit a String as text, either the short form or the long form.
	 * Fewer than 4 letters select the short form.
	 */
	private static final void emitText( String sstr, String lstr,
										StringBuffer sb, int siz, char fmt )
		throws IOException
	{
		if( siz < 4 ) {	// short form
			sb.append( sstr );
		} else {		// long form
			sb.append( lstr );
		}
	}

	/* Append a String to indicate the AM/PM.  Long form (AM instead of A)
	 */
	private static final void emitAMPM( Date d, StringBuffer sb, int siz, char fmt )
		throws IOException
	{
		sb.append( d.getAMPMString() );
	}

	/* Append the short form (single characters A/P) to indicate the AM/PM.
	 */
	private static final void emitShortAMPM( Date d, StringBuffer sb, int siz, char fmt )
		throws IOException
	{
		// Only the first character of the marker string is used. This assumes getAMPMString never
		// returns an empty string.
		sb.append( d.getAMPMString().charAt( 0 ) );
	}

	/* Short form is a numeric zone offset (e.g., -0500).
	 * Long form is the zone's display name.
	 */
	private static final void emitTimeZone( Date d, StringBuffer sb, int siz )
	{
		TimeZone	tz	= d.getTimeZone();

		if( siz < 4 ) {	// short form
			// Runs of 1 to 3 letters give the numeric offset, and 4 or more give the display name.
			sb.append( formatZoneOffset( d, tz ) );
		} else {		// long form
			sb.append( tz.getDisplayName() );
		}
	}

	/* Format zone offset as a sign followed by hours and minutes (e.g., +0100),
	 * adding an hour while daylight time is in effect.
	 */
	private static final StringBuffer formatZoneOffset( Date d, TimeZone tz )
	{
		final int		minInHour = 60;
		// 3600 is one hour in seconds. It is both the daylight-saving shift and the divisor that
		// turns the offset into hours.
		final int		dstOffset = 3600;

		// The arithmetic below treats the offset as seconds. For example, -18000 prints as -0500.
		int				offset	= tz.getOffset();
		StringBuffer	sb		= new StringBuffer();

		if( d.inDaylightTime( false ) )
			offset += dstOffset;

		// The sign is emitted separately and the magnitude is used afterwards, so the hour and
		// minute parts are never negative.
		if( offset < 0 ) {
			sb.append( '-' );
			offset = -offset;
		} else {
			sb.append( '+' );
		}

		int	hour	= offset / (dstOffset);
		// The remainder after whole hours gives the minutes. For example, 19800 gives hour 5 and
		// min 30, printed as +0530.
		int	min		= (offset % dstOffset) / minInHour;
		zeroPad( hour, 2, sb );
		zeroPad( min, 2, sb );
		return( sb );
	}

	private static final int emitQuotedText( String fmt, int flen, int i, StringBuffer sb )
		throws IOException
	{
		char			c;

		// Handle quotation: '' right after the opening quote, or inside
		// quoted text, emits a single apostrophe.

		if( i < flen && fmt.charAt( i ) == '\'' ) {
			sb.append( '\'' );
			i++;
		} else {
			while( i < flen ) {
				c = fmt.charAt( i++ );
				if( c != '\'' ) {
					sb.append( c );
					continue;
				}
				// Inside quoted text, a doubled quote is a literal apostrophe. A single quote
				// closes the section.
				if( i < flen && fmt.charAt( i ) == '\'' ) {
					sb.append( '\'' );
					i++;
					continue;
				}
				break;
			}
		}
		return( i );
	}

	/**
	 * Append padding zeros if necessary to zero-pad a number.
	 * Field sizes outside 1..4 emit nothing.
	 *
	 * @param	n	number to be appended
	 * @param	siz	size of field
	 * @hide
	 */
	private static final void zeroPad( int n, int siz, StringBuffer sb )
	{
		// A width larger than 4 prints nothing, not just the unpadded number.
		if( siz <= 0 || siz > 4 )
			return;

		// Each check adds one zero below its threshold. For example, n=7 with siz 4 gives "0007",
		// and n=42 with siz 3 gives "042".
		if( siz ==4 && n < 1000 )
			sb.append( '0' );
		if( siz >= 3 && n < 100 )
			sb.append( '0' );
		if( siz >= 2 && n <  10 )
			sb.append( '0' );

		appendNumber( sb, n );
	}

	private static final void appendNumber( StringBuffer sb, int n )
	{
		// A negative value is appended as its full signed text. The padding checks above still add
		// zeros, so -5 with siz 2 gives "0-5".
		if( n < 0 ) {
			sb.append( n );
		} else if( n <= 9 ) {
			sb.append( (char)('0' + n) );
		} else {
			appendNumber( sb, n / 10 );
			sb.append( (char)('0' + (n % 10)) );
		}
	}
}
