/*
 * Treats a byte array as a bit vector, with bit i in byte i >> 3 at mask 1 << (i & 7). set
 * requires that byte to exist, stretchSet creates or grows the array and returns it, and get reads
 * a null array or a missing byte as a clear bit.
 */
package danger.util;

public final class BitUtils
{
    private BitUtils ()
    {
	// no instances
    }

    /**
     * Example: bitCount 10 needs (10 + 7) >> 3 = 2 bytes.
     */
    public static final byte[]
	newBitVector (int bitCount)
    {
	// round up to whole bytes
	return new byte [(bitCount + 7) >> 3];
    }

    public static final void
	set (byte array[], int bitIndex, boolean bit)
    {
	if (bitIndex < 0)
	{
	    throw new IndexOutOfBoundsException();
	}

	// Example: bit 11 is mask 1 << 3 = 8 in byte 1.
	int bitmask = 1 << (bitIndex & 7);
	int i = bitIndex >> 3;

	if (array.length < i + 1)
	{
	    throw new IndexOutOfBoundsException();
	}

	if (bit)
	{
	    array[i] |= bitmask;
	}
	else
	{
	    array[i] &= ~bitmask;
	}
    }

    public static final byte[]
	stretchSet (byte[] array, int bitIndex, boolean bit)
    {
	if (bitIndex < 0)
	{
	    throw new IndexOutOfBoundsException();
	}

	// compute the bit mask
	int bitmask = 1 << (bitIndex & 7);

	// compute the desired length
	int neededLength = (bitIndex >> 3) + 1;

	if (array == null)
	{
	    array = new byte[neededLength];
	}
	else
	{
	    int oldLength = array.length;

	    // grow the array if necessary
	    if (oldLength < neededLength)
	    {
		// The array grows to exactly the needed length with the old bytes copied, so callers must
		// keep the returned array.
		byte newArray[] = new byte[neededLength];
		System.arraycopy(array, 0, newArray, 0, oldLength);
		array = newArray;
	    }
	}

	// set the bit appropriately
	if (bit)
	{
	    array[bitIndex >> 3] |= bitmask;
	}
	else
	{
	    array[bitIndex >> 3] &= ~bitmask;
	}

	return array;
    }

    public static final boolean
	get (byte[] array, int bitIndex)
    {
	if (bitIndex < 0 || array == null)
	{
	    return false;
	}

	int bitmask = 1 << (bitIndex & 7);
	int i = bitIndex >> 3;

	// An index past the end reads as clear instead of throwing.
	if (i >= array.length)
	{
	    return false;
	}

	boolean result = false;

	if ((array[i] & bitmask) != 0)
	{
	    result = true;
	}

	return result;
    }
}
