package danger.util;

/**
 * Debug output helpers. Every p() overload ends up writing a line to System.err.
 */
public class DEBUG {

	public static void p(Object o) {
		// A null argument throws NullPointerException here.
		p(o.toString());
	}

	public static void p(String str, int numCharsPerLine) {
		if (str == null)
			return;

		int len = str.length();

		StringBuffer buf = new StringBuffer(len + 20);
		int c = 0;
		for (int i = 0; i < len; i++) {
			buf.append(str.charAt(i));
			// check to see if we should add NL after increment c
			if (++c > numCharsPerLine) {
				buf.append('\n');
				c = 0;
			}
		}
		p(buf.toString());
	}

	public static void p(String str) {
		System.err.println(str);
	}

	public static void p(int n) {
		p(String.valueOf(n));
	}

	private static final char hex_digits[] = { '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	public static void p(byte[] b, int off, int len) {
		StringBuffer s = new StringBuffer(64);
		for (int i = 0, j = off; i < len; i++, j++) {
			// The mask is needed because the byte is sign-extended. For example, (byte)0xA5 >> 4
			// is -6, and & 0x0F turns it into 10, which prints as 'a'.
			s.append(hex_digits[(b[j] >> 4) & 0x0F]);
			s.append(hex_digits[b[j] & 0x0F]);
			s.append(' ');
			// Prints 16 bytes per line. A shorter final line is printed after the loop.
			if ((i % 16) == 15) {
				p(s.toString());
				s.setLength(0);
			}
		}
		if (s.length() != 0) {
			p(s.toString());
		}
	}

	// print whole array.
	public static void p(byte[] b) {
		p(b, 0, b.length);
	}

	/*
	 * Prints a hex dump of the contents of the byte array, 8 bytes per line.
	 * showAscii indicates whether the ASCII equivalent of the hex dump is
	 * included. limit128Bytes indicates if the output is limited to no more
	 * than 128 bytes.
	 */
	public static final void hexDump(byte buffer[], int offset, boolean showAscii, boolean limit128Bytes) {  
		String outBuf;
		int  currLoc;		  // Index into 'buffer' array
		int  end;				// Index of last element to print
		int  startPos;	     // Index of starting point in each line
		int  itmp;

		currLoc = offset;
		// The 128-byte cap counts from offset and never goes past the buffer. If offset is at or
		// beyond the end, nothing is printed.
		end = limit128Bytes ? Math.min(currLoc + 128, buffer.length) : buffer.length;

		/* A line corresponds to one byte[] array of 8 bytes. */
		while ( currLoc < end ) {
			startPos = currLoc;
			outBuf = "";
			int i;
			for ( i = 0;
				 ( currLoc + i < end) && ( i < 8);
				 i++ ) {
				// & 255 gives the unsigned value 0 to 255, so negative bytes do not print as
				// "-5b".
				itmp = buffer[startPos + i] & 255;
				String thisByte = Integer.toString(itmp, 16);
				/* Possibly add leading 0's if only one hex digit */
				if ( thisByte.length()  == 1 ) {
					outBuf += '0';
				}
				outBuf += thisByte;
				/* Each byte is printed in hex and followed by a space */
				outBuf += ' ';
				// Mark halfway point in each line
				if ( i == 3 ) {
					outBuf += "  ";
				}

			}
			// Pad out the last line
			if ( (currLoc + i) == end ) {
				for ( int pad = 0; pad < ( currLoc + i ) % 8; pad++ ) {
					outBuf += ' ';
				}
			}

			if ( showAscii ) {   // Add ascii version of character
				outBuf += "    ";
			   // For each of the 8 bytes in the line
				for ( int k = 0; 
					 ( currLoc + k < end ) && ( k < 8 );
					 k++ ) {
					// A negative byte casts to a char of 0xFF80 or higher, so it falls outside 32
					// to 126 and prints as '.'.
					char thisByte = (char)buffer[startPos + k];

				  /* 
					For the normal ascii values, display characters, 
					otherwise hasten to edit a period. 
				  */
				if ( thisByte > 31 && 
					 thisByte < 127 ) {
					outBuf += thisByte;
				} else {
					outBuf += '.';
				}
			 }
			}
			/* Print the current line and move to next _line_ (8 bytes) */
			p(outBuf);
			// Advances a full 8 even after a short last line, which ends the loop.
			currLoc += 8;
		}
	}

	/* Do nothing */
	public static void stop(){};

	public static native void profile_begin();

	public static native void profile_end();

	public static native boolean profile_empty();

	/**
	 * Both timer overloads always return 0.
	 */
	public static int timer() {
		return 0;
	}

	public static int timer(int max) {
		return 0;
	}

	public static native void trace_on();

	public static native void trace_off();

}
