package danger.util;

public final class
ByteArray
{
  private static final int BITS_PER_BYTE = 8;

  public static final int
  readInt (byte[] srcArray, int srcOffset)
  {
    // Little-endian; the top byte is not masked, so its sign extension fills the high bits as
    // required.
    return (  	srcArray[srcOffset + 0] & 0xff |
                (srcArray[srcOffset + 1] & 0xff) << (BITS_PER_BYTE*1) |
                (srcArray[srcOffset + 2] & 0xff) << (BITS_PER_BYTE*2) |
                (srcArray[srcOffset + 3]       ) << (BITS_PER_BYTE*3) );
  }

  public static final int
  readShort (byte[] srcArray, int srcOffset)
  {
    // Returns 0 to 65535 because both bytes are masked.
    return (  	srcArray[srcOffset + 0] & 0xff |
                (srcArray[srcOffset + 1] & 0xff) << (BITS_PER_BYTE*1));
  }

  public static final void
  writeInt (byte[] dstArray, int dstOffset, int value)
  {
    //make sure we have valid array
    byte temp = dstArray[dstOffset];
    
    dstArray[dstOffset + 3] = (byte)(value >> (BITS_PER_BYTE*3));
    dstArray[dstOffset + 2] = (byte)(value >> (BITS_PER_BYTE*2));
    dstArray[dstOffset + 1] = (byte)(value >> (BITS_PER_BYTE*1));
    dstArray[dstOffset + 0] = (byte)(value >> (BITS_PER_BYTE*0));
  }

  public static final void
  writeShort (byte[] dstArray, int dstOffset, int value)
  {
    //make sure we have valid array
    byte temp = dstArray[dstOffset];
    
    dstArray[dstOffset + 1] = (byte)(value >> (BITS_PER_BYTE*1));
    dstArray[dstOffset + 0] = (byte)(value >> (BITS_PER_BYTE*0));
  }
  
  /**
   * Null sorts before any array. Bytes compare as signed values, so 0x80 sorts before 0x7f, and a
   * shorter common prefix sorts first.
   */
  public static final int
  compareTo (byte[] srcArray, int srcOffset, int srcLength,
            byte[] dstArray, int dstOffset, int dstLength)
  {
    int result = 0;

    if (srcArray == null)
    {
	if (dstArray != null)
	{
	    result = -1;
	}
    }
    else
    {
	if (dstArray == null)
	{
	    result = 1;
	}
	else
	{
	    // Compare the common prefix byte by byte (as signed bytes).
	    int minLength = srcLength < dstLength ? srcLength: dstLength;

	    for (int i = 0; i < minLength; ++i)
	    {
		int b = srcArray[srcOffset + i] - dstArray[dstOffset + i];

		if (b != 0)
		{
		    if (b < 0)
		    {
			result = -1;
		    }
		    else
		    {
			result = 1;
		    }

		    break;
		}
	    }

	    if (result == 0)
	    {
		if (srcLength == dstLength)
		{
		    result = 0;
		}
		else
		{
		    if (srcLength < dstLength)
		    {
			result = -1;
		    }
		    else
		    {
			result = 1;
		    }
		}
	    }
	}
    }

    return result;
  }

  public static final boolean
  equals (byte[] srcArray, byte[] dstArray)
  {
    boolean result = false;

    if (srcArray == null)
    {
	if (dstArray == null)
	{
	    result = true;
	}
    }
    else
    {
	if (dstArray == null)
	{
	    result = false;
	}
	else
	{
	    int size = srcArray.length;

	    if (size != dstArray.length)
	    {
		result = false;
	    }
	    else
	    {
		// If they have the same size and the same prefix, they are
                // equal.
		result = size == 0 || startsWith (srcArray, 0, size, dstArray);
	    }
	}
    }

    return result;
  }

  public static final boolean
  startsWith (byte[] byteArray, int byteArrayOffset, int byteArrayLength,
	       byte[] subArray)
  {
    boolean result = false;
    int subLength = subArray.length;

    // An empty range never matches, even when subArray is empty.
    if (byteArrayLength < 1)
    {
	result = false;
    }
    else
    {
	if (byteArrayLength < subLength)
	{
	    result = false;
	}
	else
	{
	    if (subLength < 1)
	    {
		// Zero-length substrings are considered prefixes.
		result = true;
	    }
	    else
	    {
		int offset = byteArrayOffset;
		int i = 0;
      
		while (subLength > 0)
		{
		    // Only byteArrayLength is checked against the range, not byteArrayOffset plus the
		    // length against the array's size.
		    if (byteArray [offset] != subArray [i])
		    {
			break;
		    }

		    ++offset;
		    ++i;
		    --subLength;
		}

		result = (subLength == 0);
	    }
	}
    }

    return result;
  }

  /**
   * Compares characters after UTF-8 decoding, ignoring case, and returns false if the range runs
   * out before subArray does.
   */
  public static final boolean
  startsWithIgnoreCase (byte[] byteArray, int offset, int len,
	                 byte[] subArray)
  {
    int subLength = subArray.length;
    int end = offset + len;

    if ((offset | len) < 0 || end > byteArray.length)
    {
	throw new IndexOutOfBoundsException ();
    }

    for (int i = 0; i < subLength; )
    {
	int packedChar;

	if (offset >= end)
	{
	    return false;
	}

	packedChar = decodeUtf8Char (subArray, i, subLength);
	char c1 = (char) packedChar;
	// The high bits of the packed result hold how many bytes were consumed.
	i += packedChar >>> 16;

	packedChar = decodeUtf8Char (byteArray, offset, end);
	char c2 = (char) packedChar;
	offset += packedChar >>> 16;

	// Same character.
	if (c1 == c2)
	{
	    continue;
	}

	// Different characters; try to compare caselessly...

	// ...in uppercase...
	if (Character.toUpperCase (c1) == Character.toUpperCase (c2))
	{
	    continue;
	}

	// ...in lowercase...
	if	(Character.toLowerCase (c1) != Character.toLowerCase (c2))
	{
            return false;
        }
    }

    return true;
  }

  public static final boolean
  contains (byte[] byteArray, int byteArrayOffset, int byteArrayLength,
	     byte[] subArray)
  {
    boolean result = false;
    int subLength = subArray.length;
    byte c = subLength < 1 ? 0 : subArray[0];

    if (subLength < 1)
    {
	result = true;
    }
    else
    {
	int len = byteArrayLength;
	int offset = byteArrayOffset;

	int i;

	int subIndex;
	byte temp = 0;

	// Each start position where subLength bytes still fit in the range is tried in turn.
	while (len >= subLength)
	{
	    if (byteArray [offset] == c)
	    {
		subIndex = 1;

		for (i = 1; i < subLength; ++i)
		{
		    temp = byteArray [offset+i];
		    if (temp != subArray [i])
		    {
			break;
		    }

		    ++subIndex;
		}

		if (subIndex == subLength)
		{
		    result = true;
		    break;
		}
	    }

	    --len;
	    ++offset;
	}
    }

    return result;
  }

  public static final boolean
  containsIgnoreCase (byte[] byteArray, int byteArrayOffset, int byteArrayLength,
	                 byte[] subArray)
  {
    boolean result = false;
    int subLength = subArray.length;
    byte c = subLength < 1 ? 0 : subArray[0];

    if (subLength < 1)
    {
	result = true;
    }
    else
    {
	int len = byteArrayLength;
	int offset = byteArrayOffset;

	int i;

	int subIndex;
	byte temp = 0;

	while (len >= subLength)
	{
	    temp = byteArray [offset];

            // quick first-char compare loop
	    if (temp >= 'a' && temp <= 'z')
	    {
                // Fold ASCII lowercase to uppercase; subArray is expected
                // to be in uppercase already.
		temp ^= 0x20;
	    }

	    if (temp == c)
	    {
		subIndex = 1;

		for (i = 1; i < subLength; ++i)
		{
		    temp = byteArray [offset + i];

		    if (temp >= 'a' && temp <= 'z')
		    {
			temp ^= 0x20;
		    }

		    if (temp != subArray [i])
		    {
                        break;
		    }

		    ++subIndex;
		}

		if (subIndex == subLength)
		{
		    result = true;
		    break;
		}
	    }

	    --len;
	    ++offset;
	}
    }

    return result;
  }

  /**
   * Decodes one UTF-8 sequence to a UTF-16 character.  The low 16 bits of
   * the result hold the character and the high bits the number of bytes
   * consumed.  Invalid or truncated sequences yield U+FFFD with a length
   * of one.
   */
  public static final int
  decodeUtf8Char (byte[] byteArray, int offset, int end)
  {
    int byte0 = byteArray[offset++] & 0xff;

    // The top four bits of the lead byte choose the sequence length; 8 to 11 are continuation
    // bytes and 15 starts a four-byte sequence, and both fall through to U+FFFD.
    switch (byte0 >>> 4)
    {
      case  0:
      case  1:
      case  2:
      case  3:
      case  4:
      case  5:
      case  6:
      case  7:
	  {
            //ASCII (0b0xxxxxxx) case.  One byte represents the value

	    if (offset <= end)
	    {
		return byte0 & 0xff | (1 << 16);
	    }

	    break;
	  }

      case 12:
      case 13:
	  {
            // 110xxxxx 10xxxxxx

	    int	byte1 = offset < end ? byteArray[offset] & 0xff : 0;

	    // Check for premature end of array and valid bytecodes.
	    if	(	offset + 1 <= end
		&&	(byte1 & 0b11000000) == 0b10000000
		)
	    {
		byte0 <<= 6;

		// Combine both parts, strip the marker bits and add the
		// length of two.
		return byte0 ^ byte1 ^ 0x23080;
	    }

	    break;
	  }

      case 14:
	  {
	    // 1110xxxx 10xxxxxx 10xxxxxx
	    int byte1 = offset < end ? byteArray[offset++] & 0xff : 0;
	    // Bytes past the end are not read, so a truncated sequence gives U+FFFD.
	    int byte2 = offset + 1 <= end ? byteArray[offset] & 0xff : 0;

	    if  (	offset + 1 <= end
		&&	(byte1 & 0b11000000) == 0b10000000
		&&	(byte2 & 0b11000000) == 0b10000000
		)
	    {
		// XOR with 0xd2080 clears the 1110 marker at bits 16 to 19 and both 10 markers, leaving 3
		// << 16 as the length.
		return byte0 << 12 ^ byte1 << 6 ^ byte2 ^ 0xd2080;
	    }
	  }
    }

    return UNICODE_REPLACEMENT_CHARACTER | (1 << 16);
  }

  private 
  ByteArray ()
  {
    // There is no public constructor to this utility class..
  }

  public static final char UNICODE_REPLACEMENT_CHARACTER = (char) 0xfffd;

}
