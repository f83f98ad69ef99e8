package danger.util;

import danger.SystemStrings;
import danger.internal.Date;
import danger.internal.TimeZone;
import danger.system.Strings;
import danger.ui.Font;
import danger.util.format.DateFormat;
import danger.util.format.StringFormat;

public final class StringUtils implements SystemStrings {

	// font truncation options
	public static final int TRUNCATE_AT_END = 0x02;
	public static final int TRUNCATE_AT_FRONT = 0x04;
	public static final int TRUNCATE_NO_ELLIPSIS = 0x08;

	public static final char ELLIPSIS = (char)0x2026;
	public static final char ACTIVATE_CHAR = 0x0D;
	
	static String sKilobyteFormat = null;
	static String sDecimalKilobyteFormat = null;
	static String sMegabyteFormat = null;
	static String sDecimalMegabyteFormat = null;
	static String sGigabyteFormat = null;
	static String sDecimalGigabyteFormat = null;
	static String sByteFormat = null;
	
	static Date sDateNow = new Date();
	static Date sDateThen = new Date();
	
	static String sTodayFormat = null;
	static String sThisYearFormat = null;
	static String sPrevYearFormat = null;
	
	static final String LEGAL_HEX_CHARS = "0123456789abcdefABCDEF";
	static final int SECONDS_IN_YEAR = 60 * 60 * 24 * 365;	
	
	static final int KILOBYTE = 1024;
	/**
	 * Integer division makes this 102.
	 */
	static final int KILOBYTE_OVER_TEN = KILOBYTE / 10;
	/**
	 * The POINT_NINE_FIVE values are the thresholds at which makeSizeString moves up to the next
	 * unit.
	 */
	static final int POINT_NINE_FIVE_KILOBYTES = 973;    // 972.8 rounded
	static final int MEGABYTE = KILOBYTE * KILOBYTE;
	static final int MEGABYTE_OVER_TEN = MEGABYTE / 10;
	static final int POINT_NINE_FIVE_MEGABYTES = (int)(MEGABYTE * 0.95); // 996147.2
	/**
	 * 2^30 still fits in an int.
	 */
	static final int GIGABYTE = MEGABYTE * KILOBYTE;
	static final int GIGABYTE_OVER_TEN = GIGABYTE / 10;
	static final int POINT_NINE_FIVE_GIGABYTES = 1020054733; // 1,020,054,732.8 rounded

	public final static String truncate(String s, int width, Font font, int style) {
		if (font == null) {
			return "";
		}
		
		int remainingWidth = width;
		// The ellipsis width is reserved only in remainingWidth. The fit test below still uses the
		// full width, so text that fits is returned without an ellipsis.
		if ((style & TRUNCATE_NO_ELLIPSIS) == 0) { // add width for ellipsis if needed
			remainingWidth -= font.charWidth(ELLIPSIS);
		}
		if (font.getWidth(s) <= width) {
			return s;
		}
		else {
			int charCount = 0;
			int truncLength = 0;
			String truncString;
			// Any style without the TRUNCATE_AT_END bit, including 0, keeps the tail of the
			// string. TRUNCATE_AT_FRONT is not tested.
			if ((style & TRUNCATE_AT_END) != TRUNCATE_AT_END) {
				truncLength = s.length();
				// The test is strictly greater than zero, so a char that would exactly use up the
				// width is left out.
				while (remainingWidth - font.charWidth(s.charAt(truncLength - charCount - 1)) > 0) {
					remainingWidth -= font.charWidth(s.charAt(truncLength - charCount - 1));
					charCount++;
				}
				truncString = s.substring(truncLength - charCount, truncLength);
				if ((style & TRUNCATE_NO_ELLIPSIS) == 0) {
					truncString = ellipsizeAtFront(truncString);
				}
				return truncString;
			}
			else { // TRUNCATE_AT_END
				while (remainingWidth - font.charWidth(s.charAt(charCount)) > 0) {
					remainingWidth -= font.charWidth(s.charAt(charCount));
					charCount++;
				}
				truncString = s.substring(0, charCount);
				if ((style & TRUNCATE_NO_ELLIPSIS) == 0) {
					truncString = ellipsize(truncString);
				}
				return truncString;
			}
		}
	}
	
	public final static String ellipsize(String s) {
		// trim extra whitespace first
		int i;
		int length = s.length();
	    // The loop stops at index 1, so the first char is never trimmed. For example, "ab  "
	    // becomes "ab…".
	    for (i = length-1; i > 0; i--) {
	        char c = s.charAt(i);
	        if (c != ' ' && c != '\t')
	            break;
	    }
	    i++;
	    if (i != length && i > 1) {
	    	s = s.substring(0, i);
	    }
	    
	    return s + ELLIPSIS;
	}

	public final static String ellipsizeAtFront(String s) {
		// trim extra whitespace first
		int i;
		int length = s.length();
	    for (i = 0; i < length; i++) {
	        char c = s.charAt(i);
	        if (c != ' ' && c != '\t')
	            break;
	    }
	    // A string made up only of spaces and tabs is left as it is, then prefixed. For example, "
	    // ab" becomes "…ab".
	    if (i != length) {
		    if (i < length) {
		    	s = s.substring(i, length);
		    }
		    else {
		    	s = "";
		    }
	    }

	    return ELLIPSIS + s;
	}

	public final static String extractFirstLine(String s) {
		int index = s.indexOf('\n');
		
		if (index == -1) { // no \n
			// A '\r' is only used as the line end when the string has no '\n' at all.
			index = s.indexOf('\r');
			if (index == -1) {
				return s;
			}
		}
		else {
			// cut back to a preceding \r, such as the one in "\r\n"
			int newIndex = s.lastIndexOf('\r', index - 1);
			if (newIndex != -1) {
				index = newIndex;
			}
		}
		
		return s.substring(0, index);
	}
	
	public final static String makeDisplayString(String s, int width, Font font) {
		int origLength = s.length();
		String visibleString = extractFirstLine(s);
		if (visibleString.length() > 0) {
			// The ellipsis width is subtracted here because TRUNCATE_NO_ELLIPSIS stops truncate
			// from reserving it.
			visibleString = truncate(visibleString,
		    							width - font.charWidth(ELLIPSIS),
		    							font,
		    							TRUNCATE_AT_END | TRUNCATE_NO_ELLIPSIS);
		    int visibleLength = visibleString.length();
		    // The comparison is with the full original length. A multi-line string therefore gets
		    // an ellipsis even when its first line fits.
		    if (visibleLength > 0 && origLength != visibleLength) {
		    	visibleString = ellipsize(visibleString);
		    }
		}

		return visibleString;
	}

	// this is *not* encryption
	// this is meant only to provide minor protection against inadvertent
	// turdification for non-critical, non-confidential data
	// the algorithm used is a simple XOR "cipher"
	public final static String obscure(String s) {
		String obscurity = "3141592653589"; // try to avoid matches with most plaintext strings
		int maxLength = s.length();
		StringBuffer obscured = new StringBuffer(maxLength);
		int obscurityLength = obscurity.length();
		
		for (int i = 0; i < maxLength; i++) {
			char origChar = s.charAt(i);	
			// The key repeats every 13 chars. Any char whose XOR result would be a control char is
			// kept as it is, so applying this twice gives back any input with no chars below 0x20.
			char processedChar = (char)(origChar^obscurity.charAt(i % obscurityLength));
			// if we turdified a control character, just give up and use the original
			obscured.append(processedChar < 0x20 ? origChar : processedChar);
		}
		
		return obscured.toString();
	}

	public static final int[] toIntNextIndex (String s, int startPos) {
		// The result holds the value and the index just after the last digit. For example, " -42x"
		// from 0 gives {-42, 4}. With no digits, the index stays at startPos. Values beyond the
		// int range wrap.
		int[] ret = {0,startPos};
		int pos = startPos;
		int sign = 1;
		
		// strip leading spaces, \r, \n and \t
		int len = s.length();
		while(pos < len){
			char c = s.charAt(pos);
			if (c == ' ' || c == 0x0d || c == 0xa || c == '\t') {
				pos++;
			}
			else {
				break;
			}
		}

		// optional minus sign
		if (pos < len && s.charAt(pos) == '-') {
			sign = -1;
			pos++;
		}

		// read digits, remembering the index after the last one
		while(pos < len){
			char c = s.charAt(pos);
			if(c >= '0' && c <= '9'){
				ret[0]*=10;
				ret[0]+=(c-'0');
				ret[1] = pos+1;
			}
			else break;
			pos++;
		}
		ret[0] *= sign;
		return ret;
	}

	public static final int toInt (String s, int startPos) {
		int[] ret = toIntNextIndex (s,startPos);
		return ret[0];
	}
	
	public static final int toInt (String s) {
		int[] ret = toIntNextIndex (s,0);
		return ret[0];
	}
	
	public static final boolean isHexDigit (int c) {
		if (c >= '0' && c <= '9')	// numeric
			return true;
		if (c >= 'a' && c <= 'f')	// hex lower case
			return true;
		if (c >= 'A' && c <= 'F')	// hex upper case
			return true;
		return false;
	}

	/** Converts the first char of the string to upper case and leaves the rest of the characters as is
	 *  e.g. "the callee-id" returns "The callee-id"
	 */
	public static final String toSentenceCase(String str) {
		if ( str == null || str.length() == 0 ) return str;
		StringBuffer sb = new StringBuffer();
		sb.append(Character.toUpperCase(str.charAt(0)));
		sb.append(str.substring(1));
		return sb.toString();
	}

	/** Convenience method to determine if a character is a potential activation
	 *  character, which generally is the '\r' character
	 */
	public final static boolean isActivateChar(int keyVal) {
		boolean ok = false;

		if ( keyVal == ACTIVATE_CHAR ) ok = true;

		return ok;
	}

	/** returns true if strings is null or zero length */
	public static final boolean isEmpty (String str) {
		if (str == null)
			return true;
		if (str.length() == 0)
			return true;
		return false;
	}

	/** Tests a character to see if it is printable
	*/
	public final static boolean isPrintable(char c) {
		// anything above space, except DEL
		boolean ok = false;
		// Space counts as not printable. Chars above 0x7F, other than DEL, count as printable.
		if ( c > 0x20 && c != 0x7F )
			ok = true;

		return (ok);
	}

	public static final boolean isHexDigit(char c) {
		int digitValue = LEGAL_HEX_CHARS.indexOf(c);
		if (digitValue != -1) {
			return true;
		}

		return false;
	}

    //------------------------------------------------------------------------
    // Converts 'c' (with legal values of ['0'-'9','a'-'f','A'-'F']) to its int
    // equivalent.  Returns 0 for any character not in the above.
    //------------------------------------------------------------------------
	public static final int hexCharToInt(char c) {
		int retVal = 0;

		if (c >= '0' && c <= '9') {
			retVal = c - '0';
		}
		else if (c >= 'a' && c <= 'f') {
			retVal = 10 + c - 'a';
		}
		else if (c >= 'A' && c <= 'F') {
			retVal = 10 + c - 'A';
		}

		return retVal;
	}

	public final static String bytesToHexString(final byte b[]) {
		int byteCount = b.length;
		StringBuffer sb = new StringBuffer(byteCount * 2);
		for (int i = 0; i < byteCount; i++) {
			appendTwoUppercaseHexDigits(sb, b[i]);
		}

		return sb.toString();
	}

	public final static byte[] hexStringToBytes(String str) {
		int bytesIndex = 0;
		int currentHexDigit = 0;
		int decimalEquivalent = 0;
		int digitsInByte = 0;
		int currentPos = 0;
		int strLength = str.length();
		// The array is sized from the raw length, so separators leave zero bytes at the end. For
		// example, "0A 0B 0C" (length 8) fills 3 of 4 bytes. A final unpaired digit is dropped.
		byte[] b = new byte[strLength / 2];
		
		if (b != null) {
			while (currentPos < strLength) {
				currentHexDigit = str.charAt(currentPos++);
				// The int overload of isHexDigit is the one used here, because currentHexDigit is
				// an int.
				if (Character.isWhitespace((char)currentHexDigit) || !isHexDigit(currentHexDigit)) {
					// skip anything that isn't a hex digit
					continue;
				}
				// Only the letters a-f and A-F have bit 0x40 set here, and their low nibble is
				// 1..6. So 'A' (0x41) gives 9 + 1 = 10 and 'f' (0x66) gives 9 + 6 = 15.
				if ( (currentHexDigit & 0x40) == 0x40 ) {
					// A through F
					currentHexDigit = 0x9 + (0x0F & currentHexDigit);
				} else {
					// 0 through 9
					currentHexDigit = 0x0F & currentHexDigit;
				}
				decimalEquivalent = decimalEquivalent * 0x10 + currentHexDigit;
				
				if (digitsInByte == 1) {
					// second digit finishes the byte
					b[bytesIndex++] = (byte)decimalEquivalent;
					digitsInByte = 0;
					decimalEquivalent = 0;
				} else {
					digitsInByte++;
				}
			}
		}
		return b;
	}

	// URL encoding stuff

	static final boolean needsEncoding(char c) {
		if (c < 128 && Character.isLetterOrDigit(c))
			return false;

		switch(c) {
		case '-':
		case '.':
		case '*':
		case '_':
			return false;
		}

		return true;
	}

	public final static String urlEncode(String str) {
		if (str == null || str == "") {
			return "";
		}
		int charCount = str.length();
		char c;
		StringBuffer buffer = new StringBuffer(charCount * 2);
		
		char previousChar = 0;
		
		for (int i = 0; i < charCount; i++) {
			c = str.charAt(i);
			if (c == ' ') {
				buffer.append('+');
			} else if (needsEncoding(c)) {
				// A bare LF is sent as %0D%0A. An LF that follows a CR is sent as %0A only.
				if (c == '\n' && previousChar != '\r')  {
					// a bare LF is sent as CRLF
					buffer.append(urlEncode("\r\n"));
				} else {
					buffer.append('%');
					appendTwoUppercaseHexDigits(buffer, c);
				}
			} else {
				buffer.append(c);
			}
			previousChar = c;
		}

		return buffer.toString();
	}
	
	public final static String urlEncodeUTF8(String utf8StringInput) {
		if (utf8StringInput == null || utf8StringInput == "") {
			return "";
		}

		char previousChar = 0;

		// The bytes come from the default charset. Masking with 0xFF turns negative bytes into
		// 0x80..0xFF, so for example 0xC3 is encoded as "%C3".
		byte[] utf8StringBytes = utf8StringInput.getBytes();
		int byteCount = utf8StringBytes.length;
		char c;
		StringBuffer buffer = new StringBuffer(byteCount * 2);
		
		for (int i = 0; i < byteCount; i++) {
			c = (char)(utf8StringBytes[i] & 0xFF);
			if (c == ' ') {
				buffer.append('+');
			} else if (needsEncoding(c)) {
				if (c == '\n' && previousChar != '\r')  {
					// a bare LF is sent as CRLF
					buffer.append(urlEncode("\r\n"));
				} else {
					buffer.append('%');
					appendTwoUppercaseHexDigits(buffer, c);
				}
			} else {
				buffer.append(c);
			}
			previousChar = c;
		}

		return buffer.toString();
	}
	
	public final static String urlDecode(String utf8StringInput) {
		StringBuffer buffer = new StringBuffer();
		char c;
		int utf8StringLength = utf8StringInput.length();

		for (int i = 0; i < utf8StringLength; i++) {
			c = utf8StringInput.charAt(i);
			// An escape needs two more chars after the '%', so "%41" is decoded but "a%4" is
			// copied as it is.
			if (c == '%' && i + 2 < utf8StringLength) {
				// probably an escaped sequence; could do further checking
				char hexChar1 = utf8StringInput.charAt(i + 1);
				char hexChar2 = utf8StringInput.charAt(i + 2);
				if (isHexDigit(hexChar1) && isHexDigit(hexChar2)) {
					buffer.append((char)(16 * hexCharToInt(hexChar1) + hexCharToInt(hexChar2)));
					i += 2;
				} else {
					buffer.append(c);
				}
			} else if (c == '+') {
				buffer.append(' ');
			} else {
				buffer.append(c);
			}
		}

		return buffer.toString();
	}

	public final static String urlDecodeUTF8(String utf8StringInput) {
		// Every input char produces at most one byte, so the input length is always enough. The
		// bytes are decoded with the default charset.
		byte[] utf8StringBytes = new byte[utf8StringInput.length()];
		char c;
		int utf8StringLength = utf8StringInput.length();
		int byteCount = 0;

		for (int i = 0; i < utf8StringLength; i++) {
			c = utf8StringInput.charAt(i);
			if (c == '%' && i + 2 < utf8StringLength) {
				// probably an escaped sequence; could do further checking
				char hexChar1 = utf8StringInput.charAt(i + 1);
				char hexChar2 = utf8StringInput.charAt(i + 2);
				if (isHexDigit(hexChar1) && isHexDigit(hexChar2)) {
					utf8StringBytes[byteCount++] = (byte)(16 * hexCharToInt(hexChar1) + hexCharToInt(hexChar2));
					i += 2;
				} else {
					utf8StringBytes[byteCount++] = (byte)c;
				}
			} else if (c == '+') {
				utf8StringBytes[byteCount++] = (byte)' ';
			} else {
				utf8StringBytes[byteCount++] = (byte)c;
			}
		}

		return new String(utf8StringBytes, 0, byteCount);
	}	
	
	public final static String getOrdinalNumberString(int number) {
		if ( number < 0 ) number = -number;

		String retString;
		String numberString = String.valueOf(number);
		// Numbers ending (by number % 100) in 4 through 20, including 11, 12 and 13, take "th".
		// The sign is dropped, so -3 gives "3rd" and 22 gives "22nd".
		if ((number % 100 < 4) || (number % 100 > 20)) {
			switch ( number % 10 ) {
			case 1:
				retString = numberString + "st";
				break;
			case 2:
				retString = numberString + "nd";
				break;
			case 3:
				retString = numberString + "rd";
				break;
			default:
				retString = numberString + "th";
			}
		} else {
			retString = numberString + "th";
		}

		return retString;
	}

	// strip out '\n' from string
	// mainly useful to convert memo lines to C string style
	public final static String stripLF(String in) {
		return stripChar(in, '\n');
	}

	public final static String stripChar(String in, char bad) {
		int newIndex = 0;
		int charCount = in.length();
		char[] oldList = new char[charCount];

		for (int oldIndex = 0; oldIndex < charCount; oldIndex++) {
			char c = in.charAt(oldIndex);
			if (c != bad) {
				oldList[newIndex++] = c;
			}
		}

		// avoid copying original string if no characters are stripped
		if (charCount == newIndex) {
			return in;
		} else {
			return new String(oldList, 0, newIndex);
		}
	}

	public final static String toStringCRLF(String str) {
		char[] char_buf;
		int str_len, str_idx, buf_idx, bad_char_cnt = 0;
		char c;

		if (str == null)
			return null;
		// else - make sure each '\n' is a '\r\n'
		//      - make sure each '\r' is a '\r\n'
		str_len = str.length();

		// first count how many characters need to be added
		for (str_idx = 0; str_idx < str_len; str_idx++) {
			c = str.charAt(str_idx);
			if ('\r' == c) { // only need to tack on an '\n' if we have a '\r'
				// without an '\n' following unless the '\r' is at the
				// very end of the string...
				if (str_idx == str_len - 1)
					bad_char_cnt++;
				else if ('\n' != str.charAt(str_idx + 1))
					bad_char_cnt++;
				else
					str_idx++; // this '\r' is good, skip its '\n'
			} else if ('\n' == c)
				bad_char_cnt++;

		}

		// bust out the new string buffer and work it
		char_buf = new char[str_idx + bad_char_cnt];
		str_idx = buf_idx = 0;
		while (str_idx < str_len) {
			c = str.charAt(str_idx);
			if ('\r' == c) {
				// see if we need to add an '\n'
				char_buf[buf_idx++] = c;
				if (str_idx == str_len - 1)
					char_buf[buf_idx++] = '\n';
				else if ('\n' != str.charAt(str_idx + 1))
					char_buf[buf_idx++] = '\n';
				else
					char_buf[buf_idx++] = str.charAt(++str_idx);				
			} else if ('\n' == c) {
				char_buf[buf_idx++] = '\r';
				char_buf[buf_idx++] = c;
			} else {
				char_buf[buf_idx++] = c;
			}

			str_idx++;
		}

		return new String(char_buf);
	}

	public static final boolean equalsHandleNulls(String a, String b) {
		// Two nulls count as equal. A null and a non-null never do.
		if (a == b || a != null && b != null && a.equals(b)) {
			return true;
		}

		return false;
	}

	public static final boolean startsWithIgnoreCase(String a, String prefix) {
		return startsWithIgnoreCase(a, 0, prefix);
	}

	public static final boolean startsWithIgnoreCase(String a, int aStart, String prefix) {
		return a.regionMatches(true, aStart, prefix, 0, prefix.length());
	}
	
	/**
	 * Works like String.compareTo(String), except it orders strings numerically when possible.
	 * Less than means a should be sorted before b; greater than means b should be sorted first.
	 */
	public final static int compareNaturalOrder(String a, String b) {
		int zeroBias = 0;
		int aIndex = 0;
		int bIndex = 0;
		char chA, chB;
		
		int aLen = a.length();
		int bLen = b.length();
		
		while (aIndex < aLen || bIndex < bLen) {
			// handle non-digits
			while (aIndex < aLen && bIndex < bLen) {
				chA = a.charAt(aIndex);
				chB = b.charAt(bIndex);
				if (Character.isDigit(chA) && Character.isDigit(chB)) {
					break;
				}
				
				// Non-digits compare by char code, so case matters here: "B" sorts before "a". A
				// digit compared with a non-digit also compares by code.
				if (chA < chB) {
					return -1;
				} else if (chA > chB) {
					return 1;
				}

				aIndex++;
				bIndex++;
			}

			if (aIndex == aLen && bIndex == bLen) {
				// completely consumed both strings
				return 0;
			} else if (aIndex == aLen) {
				// ran out of a
				return -1;
			} else if (bIndex == bLen) {
				// ran out of b
				return 1;
			}
			
			// skip leading zeros
			while (a.charAt(aIndex) == '0' && aIndex < aLen - 1 && Character.isDigit(a.charAt(aIndex + 1))) {
				aIndex++;
				zeroBias++;
			}

			while (b.charAt(bIndex) == '0' && bIndex < bLen - 1 && Character.isDigit(b.charAt(bIndex + 1))) {
				bIndex++;
				zeroBias--;
			}

			// find length of number segments
			int aNum = aIndex;
			int bNum = bIndex;
			while (aNum < aLen && Character.isDigit(a.charAt(aNum)) && bNum < bLen && Character.isDigit(b.charAt(bNum))) {
				aNum++;
				bNum++;
			}

			// Once the zeros are skipped, the number with more digits is larger. For example,
			// "a10" sorts after "a2" without comparing digit values.
			if (aNum < aLen && Character.isDigit(a.charAt(aNum))) {
				// a number continues past the end of the shorter one
				return +1;
			} else if (bNum < bLen && Character.isDigit(b.charAt(bNum))) {
				// vice versa
				return -1;
			}

			// compare remaining digits
			while (aIndex < aNum) {
				chA = a.charAt(aIndex);
				chB = b.charAt(bIndex);
				if (chA < chB) {
					return -1;
				} else if (chA > chB) {
					return +1;
				} else {
					// keep looking
					aIndex++;
					bIndex++;
				}
			}

			// numbers matched; does one have more leading zeros than the other?
			if (zeroBias > 0) {
				return +1;
			} else if (zeroBias < 0) {
				return -1;
			}
		}
		
		// got to the end of both strings and haven't found a difference 
		return 0;
	}

	public final static int compareNaturalOrderIgnoreCase(String a, String b) {
		int zeroBias = 0;
		int aIndex = 0;
		int bIndex = 0;
		char chA, chB;
		
		int aLen = a.length();
		int bLen = b.length();
		
		while (aIndex < aLen || bIndex < bLen) {
			// handle non-digits
			while (aIndex < aLen && bIndex < bLen) {
				chA = a.charAt(aIndex);
				chB = b.charAt(bIndex);
				if (Character.isDigit(chA) && Character.isDigit(chB)) {
					break;
				}
				
				// kind of a lame hack, but easier than huge amounts of special casing
				chA = Character.toLowerCase(Character.toUpperCase(chA));
				chB = Character.toLowerCase(Character.toUpperCase(chB));
		
				if (chA < chB) {
					return -1;
				} else if (chA > chB) {
					return 1;
				}

				aIndex++;
				bIndex++;
			}

			if (aIndex == aLen && bIndex == bLen) {
				// completely consumed both strings
				return 0;
			} else if (aIndex == aLen) {
				// ran out of a
				return -1;
			} else if (bIndex == bLen) {
				// ran out of b
				return 1;
			}
			
			// skip leading zeros
			while (a.charAt(aIndex) == '0' && aIndex < aLen - 1 && Character.isDigit(a.charAt(aIndex + 1))) {
				aIndex++;
				zeroBias++;
			}

			while (b.charAt(bIndex) == '0' && bIndex < bLen - 1 && Character.isDigit(b.charAt(bIndex + 1))) {
				bIndex++;
				zeroBias--;
			}

			// find length of number segments
			int aNum = aIndex;
			int bNum = bIndex;
			while (aNum < aLen && Character.isDigit(a.charAt(aNum)) && bNum < bLen && Character.isDigit(b.charAt(bNum))) {
				aNum++;
				bNum++;
			}

			if (aNum < aLen && Character.isDigit(a.charAt(aNum))) {
				// a number continues past the end of the shorter one
				return +1;
			} else if (bNum < bLen && Character.isDigit(b.charAt(bNum))) {
				// vice versa
				return -1;
			}

			// compare remaining digits
			while (aIndex < aNum) {
				chA = a.charAt(aIndex);
				chB = b.charAt(bIndex);
				if (chA < chB) {
					return -1;
				} else if (chA > chB) {
					return +1;
				} else {
					// keep looking
					aIndex++;
					bIndex++;
				}
			}

			// numbers matched; does one have more leading zeros than the other?
			if (zeroBias > 0) {
				return +1;
			} else if (zeroBias < 0) {
				return -1;
			}
		}
		
		// got to the end of both strings and haven't found a difference 
		return 0;
	}

	/** Compare byte strings without creating an intermediate String.  Assumes ASCII. 
	  * Returns -1, 0 or 1 in the manner of String.compareToIgnoreCase().
	  */

	public final static int compareToIgnoreCase(byte[] a, int aIndex, int aLength, byte[] b, int bIndex, int bLength) {
		char chA, chB;
		int prefixLength = aLength < bLength ? aLength : bLength;
		

		for (int i = 0; i < prefixLength; i++) {
			// A byte at or above 0x80 sign-extends to a char in 0xFF80..0xFFFF, so it sorts after
			// all ASCII.
			chA = (char)a[aIndex + i];
			chB = (char)b[bIndex + i];

			chA = Character.toLowerCase(chA);
			chB = Character.toLowerCase(chB);
		
			if (chA < chB) {
				return -1;
			} else if (chA > chB) {
				return 1;
			}
		}

		if (aLength < bLength) {
			// a matched perfectly up to the length of a, but was shorter than b
			return -1;
		} else if (aLength == bLength) {
			// a and b were the same length and matched perfectly
			return 0;
		}

		// a matched perfectly up to the length of b, but was longer than b
		return 1;
	}

	/** Compare byte string to string, ignoring case, without creating an intermediate String
	  * unless a non-ASCII byte is found.
	  * Returns -1, 0 or 1 in the manner of String.compareToIgnoreCase().
	  */

	public final static int compareToIgnoreCase(byte[] a, int aIndex, int aLength, String b) {
		char chA, chB;
		int prefixLength = aLength < b.length() ? aLength : b.length();
		

		for (int i = 0; i < prefixLength; i++) {
			chA = (char) a[aIndex + i];
			chB = b.charAt(i);
			
			// non-ASCII byte: fall back to a full String comparison
			if (chA > 0x7F) {
				String stringA = new String(a, aIndex, aLength);
				return stringA.compareToIgnoreCase(b);
			}

			chA = Character.toLowerCase(chA);
			chB = Character.toLowerCase(chB);
		
			if (chA < chB) {
				return -1;
			} else if (chA > chB) {
				return 1;
			}
		}

		if (aLength < b.length()) {
			// a matched perfectly up to the length of a, but was shorter than b
			return -1;
		} else if (aLength > b.length()) {
			// a matched perfectly up to the length of b, but was longer than b
			return 1;
		}
		// a and b were the same length and matched perfectly
		return 0;
	}

	public final static int widestWidth(String[] items, Font f) {
		if (items == null || f == null) {
			return 0;
		}
		int max = 0;
		for (int i = 0; i < items.length; i++) {
			int width = f.getWidth(items[i]);
			if (width > max) {
				max = width;
			}
		}
		return max;
	}

	/**
	 * Return a String with leading and trailing whitespace removed, according to Character.isWhitespace().
	 * Will return the same String object if nothing is trimmed.
	 */
	public final static String trimWhitespace(String s) {
		int originalLength = s.length();
		if (originalLength == 0) {
			return s;
		}

		int startIndex = 0;
		int endIndex = originalLength;

		// take off leading whitespace
		while (startIndex < endIndex && Character.isWhitespace(s.charAt(startIndex))) {
			startIndex++;
		}
		
		if (startIndex == endIndex) {
			// it was nothing but whitespace
			return "";
		}
		
		// take off trailing whitespace
		while (endIndex > startIndex && Character.isWhitespace(s.charAt(endIndex - 1))) {
			endIndex--;
		}
		
		// When nothing was trimmed, s itself is returned rather than a copy.
		if (originalLength == endIndex - startIndex) {
			// nothing was trimmed
			return s;
		}
		
		return s.substring(startIndex, endIndex);
	}

	static final String B64_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	/** Return a base64 encoding of the array of bytes. */
	public final static String base64Encode(final byte b[])
	{
        int remainder = b.length % 3;
        // This is the buffer capacity estimate, including one newline per 76 chars.
        int outLength = (b.length * 4) / 3 + (remainder > 0 ? 4 : 0);
        outLength += (outLength / 76); 						/* add space for newlines */

        StringBuffer sb = new StringBuffer(outLength + 1);
		int linePos = 0;
		int count = 0;
		// This loop handles only complete 3-byte groups. The & masks strip the sign extension of
		// negative bytes before the bits are combined.
		for (; count < b.length - 2; count += 3)
		{
			sb.append(B64_ALPHABET.charAt((b[count] >> 2) & 0x3F));
			sb.append(B64_ALPHABET.charAt(((b[count] << 4) & 0x30) | ((b[count + 1] >> 4) & 0x0F)));
			sb.append(B64_ALPHABET.charAt(((b[count + 1] << 2) & 0x3C) | ((b[count + 2] >> 6) & 0x03)));
			sb.append(B64_ALPHABET.charAt(b[count + 2] & 0x3F));
			
			// Output lines are wrapped at 76 chars (19 groups). A newline is always appended at
			// the very end, even for empty input.
			if ((linePos += 4) == 76)
			{
				linePos = 0;
				sb.append((char) 10);
			}
		}
        // One leftover byte gives 2 chars and "==". Two leftover bytes give 3 chars and "=". For
        // example, 5 bytes encode to 4 + 3 chars plus '='.
        if (remainder > 0)
        {
            sb.append(B64_ALPHABET.charAt((b[count] >> 2) & 0x3F));

            if (remainder == 1) {
                sb.append(B64_ALPHABET.charAt((b[count] << 4) & 0x30));
                sb.append('=');
            }
            else {
                sb.append(B64_ALPHABET.charAt(((b[count] << 4) & 0x30) | ((b[count + 1] >> 4) & 0x0F)));
                sb.append(B64_ALPHABET.charAt(((b[count + 1] << 2) & 0x3C) & 0x3F));
            }

            sb.append('=');
		}

		sb.append((char) 10);
            
		return sb.toString();
	}

	/** Return a date string such as "7/4/2003" or "7:44 PM" whose format
	  * is determined by the current locale. */
	public final static String makeDateString(int unixTimeGMT) {
		// expensive to allocate, try to use static variables if possible
        synchronized (sDateNow) {
			Date today = sDateNow;
	        TimeZone tz = TimeZone.getDefault();
			today.setTimeZone(tz);
			today.setToday();
			int timeNow = today.getUnixTimeGMT();
			return makeDateString(unixTimeGMT, today.getMonth(), today.getDay(), today.getYear(), timeNow);
		}
	}

	public final static String makeDateString(int loadTimeGMT, int todayMonth, int todayDay, int todayYear, int timeNow) {
		// -1 means there is no time, and gives an empty string.
		if (loadTimeGMT == -1) {
			return "";
		}

		// The formats are loaded on first use. Concurrent callers may load them more than once,
		// but they store the same values.
		if (sTodayFormat == null || sThisYearFormat == null || sPrevYearFormat == null) {
			sTodayFormat = Strings.get(-9063);
			sThisYearFormat = Strings.get(-9064);
			sPrevYearFormat = Strings.get(-9066);
		}

		TimeZone tz = TimeZone.getDefault();
        synchronized (sDateThen) {
			Date d = sDateThen;
			d.setTimeZone(tz);
			d.setUnixTimeGMT(loadTimeGMT);
			if (todayYear == d.getYear() && todayMonth == d.getMonth() && todayDay == d.getDay()) {
				return DateFormat.withFormat(sTodayFormat, d);
			} else if (d.getUnixTimeGMT() > timeNow - SECONDS_IN_YEAR && d.getYear() <= todayYear) {
				return DateFormat.withFormat(sThisYearFormat, d);
			} else {
				return DateFormat.withFormat(sPrevYearFormat, d);
			}
		}
	}

	/**
	  * Makes strings formatted around SI conventions, but based on powers of
	  * 2 instead of 10. One kilobyte equals 1024 bytes.
	  */
	public final static String makeSizeString(int bytes) {
		int largeAmount, remainderAmount, divisor, bigDivisor;
		int significantDigit, positive;
		String format;
		boolean decimal = false;
		
		if (bytes == 0) {
			return "";
		}
		
		if (bytes < 0) {
			positive = -1;
			bytes = -bytes;
		} else {
			positive = 1;
		}

		
		// Each unit takes over once the size reaches 0.95 of it, so 996147 bytes (about 0.95 MB)
		// is shown in MB as 0 with digit 9 (9.5 truncated), not as 972 KB.
		if (bytes >= POINT_NINE_FIVE_GIGABYTES) { // GB
			divisor = GIGABYTE;
			bigDivisor = GIGABYTE_OVER_TEN;
		} else if (bytes >= POINT_NINE_FIVE_MEGABYTES) { // MB
			divisor = MEGABYTE;
			bigDivisor = MEGABYTE_OVER_TEN;
		} else { // KB and below
			divisor = KILOBYTE;
			bigDivisor = KILOBYTE_OVER_TEN;
		}

		remainderAmount = bytes % divisor;
		largeAmount = bytes - remainderAmount;	
		// The tenths digit is the remainder divided by a tenth of the unit, truncated. For
		// example, 1536 bytes has remainder 512, and 512 / 102 = 5, giving 1 and 5.
		significantDigit = remainderAmount / bigDivisor;

		largeAmount /= divisor;

		// round up
		if (significantDigit >= 10) {
			significantDigit -= 10;
			largeAmount++;
		}
		// The sign is put back only after rounding, so negative sizes round the same way as
		// positive ones.
		if ( positive < 0 ) {
			largeAmount = -largeAmount;
		}
		
		// amounts under 100 get one decimal place
		
		if (sKilobyteFormat == null) {
			sKilobyteFormat = Strings.get(-9017);
			sDecimalKilobyteFormat = Strings.get(-9024);
			sMegabyteFormat = Strings.get(-9025);
			sDecimalMegabyteFormat = Strings.get(-9029);
			sGigabyteFormat = Strings.get(-9030);
			sDecimalGigabyteFormat = Strings.get(-9055);
			sByteFormat = Strings.get(-9056);
		}
		
		// The divisor is only ever one of the three unit constants. Amounts under 1 KB still use a
		// KB format, so 500 bytes comes out as 0 and 4.
		switch (divisor) {
			case GIGABYTE:
				if (largeAmount < 100) {
					format = sDecimalGigabyteFormat;
					decimal = true;
				} else {
					format = sGigabyteFormat;
				}
				break;
			case MEGABYTE:
				if (largeAmount < 100) {
					format = sDecimalMegabyteFormat;
					decimal = true;
				} else {
					format = String.valueOf(sMegabyteFormat);
				}
				break;
			case KILOBYTE:
				if (largeAmount < 100) {
					format = sDecimalKilobyteFormat;
					decimal = true;
				} else {
					format = sKilobyteFormat;
				}
				break;
			default: // less than one kilobyte; call it Bytes
				format = sByteFormat;
				break;
		}

		if (decimal) {
			return StringFormat.withFormat(
				format,String.valueOf(largeAmount), String.valueOf(significantDigit));
		}
		else {
			return StringFormat.withFormat(format, String.valueOf(largeAmount));
		}
	}

	private final static void appendTwoUppercaseHexDigits(StringBuffer sb, int b) {
		int digit;
		
		// Only the low 8 bits of b are written. For example, 0xAB gives "AB": digit 10 plus ('A' -
		// 10) is 'A'.
		digit = (b >> 4) & 0x0F;
		sb.append((char)(digit + (digit < 10 ? '0' : 'A' - 10))); // 9 before A
		digit = b & 0x0F;
		sb.append((char)(digit + (digit < 10 ? '0' : 'A' - 10))); // 9 before A
		return;
	}
}
