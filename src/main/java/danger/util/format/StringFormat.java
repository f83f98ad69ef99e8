package danger.util.format;

import danger.app.Application;

/**
	This class implements formatting for Strings.
	Currently the only formatting supported is template-driven. This means that
	substitutions occur based on marked placeholders with a number following
	the '^' character.  The fixed-argument methods take up to three
	substitutions (^0, ^1 and ^2); the array methods take one per array
	element.  Placeholders without a matching argument are dropped.  A literal
	'^' can be emitted by using '^^'.

	The template String may come from a String resource of the current
	application or be passed in directly.  It should be comprised of text with
	the substitution spots marked with ^ and a number as described above.  The
	replacement Strings are simply inserted in their proper position within
	the template String (i.e., ^0--> replace with the first string argument,
	^1 for the second and ^2 for the third.)  Other text in the template is
	simply copied to the output.

	For example, a template should look something like this:

	<dl><dd>
	Error line:  ^0<br>
	File Location:  ^1 - ^2
	</dl>

	@see DateFormat
 */
public class StringFormat {

	private static final char	MARKER = '^';

	/** Get a String resource and format with one argument.

		@param fmtID the ID of the String resource to get.

		@param a1 the String representing the first substitution.

		@see #withFormat(String,String,String,String)
	 */
	public static final String fromRsrc( int fmtID, String a1 )
	{
		return( fromRsrc( fmtID, a1, null, null ) );
	}

	/** Get a String resource and format with two arguments.

		@param fmtID the ID of the String resource to get.

		@param a1 the first substitution.

		@param a2 the second substitution.

		@see #withFormat(String, String, String, String)
	 */
	public static final String fromRsrc( int fmtID, String a1, String a2 )
	{
		return( fromRsrc( fmtID, a1, a2, null ) );
	}

	/** Get a String resource and format with three arguments.

		@param fmtID the ID of the String resource to get.

		@param a1 the first substitution.

		@param a2 the second substitution.

		@param a3 the third substitution.
	 */
	public static final String fromRsrc( int fmtID, String a1, String a2, String a3 )
	{
		final String	fmt	= Application.getCurrentApp().
								getString( fmtID );
		// This returns null when the resource is missing, unlike DateFormat.fromRsrc, which
		// returns "".
		if( fmt == null )
			return( null );

		return( withFormat( fmt, new String[] { a1, a2, a3 } ) );
	}

	/** Get a resource and format with an array of Strings.

		@param fmtID the String resource.

		@param args an array of Strings for substitution.
	 */
	public static final String fromRsrc( int fmtID, String[] args )
	{
		final String	fmt	= Application.getCurrentApp().
								getString( fmtID );
		if( fmt == null )
			return( null );

		return( withFormat( fmt, args ) );
	}

	/** Format a template with one argument.

		@param fmt the String representing the format template for the class.

		@param a1 the first substitution.

		@see #withFormat(String,String,String,String)
	 */
	public static final String withFormat( String fmt, String a1 )
	{
		return( withFormat( fmt, a1, null, null ) );
	}

	/** Format a template with two arguments.

		@param fmt the String representing the format template for the class.

		@param a1 the first substitution.

		@param a2 the second substitution.

		@see #withFormat(String,String,String,String)
	 */
	public static final String withFormat( String fmt, String a1, String a2 )
	{
		return( withFormat( fmt, a1, a2, null ) );
	}

	/** Format a template with three arguments.

		@param fmt the String representing the format template for the class.

		@param a1 the first substitution.

		@param a2 the second substitution.

		@param a3 the third substitution.

		@return a String representing the formatted output.
	 */
	public static final String withFormat( String fmt, String a1, String a2, String a3 )
	{
		return( withFormat( fmt, new String[] { a1, a2, a3 } ) );
	}

	/** Format a template with a String array.

		@param fmt the String representing the format template for the class.

		@param args The replacement values represented in an array.

		@return a String representing the formatted output.
	 */
	public static final String withFormat( String fmt, String[] args )
	{
		final StringBuffer sb	= new StringBuffer();
		final int		flen	= fmt.length();

		char			c;
		for( int i=0; i<flen; i++ ) {
			c = fmt.charAt( i );
			// A trailing lone '^' at the end of the template is copied as plain text.
			if( (MARKER == c) && ((i+1) < flen) ) {
				c = fmt.charAt( ++i );
				if( MARKER == c ) {
					sb.append( c );
					continue;
				}

				// Only the single character after '^' is read as the index, so "^12" substitutes
				// argument 1 and then copies "2".
				int		n = c - '0';
				// Indexes outside the array, or characters that are not digits, drop both the
				// marker and the following character.
				// A null argument (the unused slots of the fixed-argument forms) is dropped too.
				if( n >= 0 && n < args.length && args[n] != null ) {
					sb.append( args[n] );
				}
			} else {
				sb.append( c );
			}
		}

		return( sb.toString() );
	}
}
