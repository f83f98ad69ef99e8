/*
 * Computes array lengths that fill size bins. Small sizes round to fixed byte bins, each 16 less
 * than a power of two; larger sizes round to a multiple of 8192, less 16. The upward method picks
 * the smallest bin holding n and the lower one the largest bin not above n, while the typed
 * variants scale the element count to bytes and back.
 */
package danger.util;

public final class
    ArrayUtils
{
    public static final int
	idealByteArrayLength (int n)
    {
	// Round up to the next size bin; past 4080 bytes, round up to a
	// multiple of 8 KB, less 16 bytes.
	int binSize;

	if (n < 17)
	{
	    binSize = 16;
	}
	else if (n < 49)
	{
	    binSize = 48;
	}
	else
	if (n < 113)
	{
	    binSize = 112;
	}
	else
	if (n < 241)
	{
	    binSize = 240;
	}
	else
	if (n < 497)
	{
	    binSize = 496;
	}
	else
	if (n < 1009)
	{
	    binSize = 1008;
	}
	else
	if (n < 2033)
	{
	    binSize = 2032;
	}
	else
	if (n < 4081)
	{
	    binSize = 4080;
	}
	else
	{
	    // Example: n = 5000 gives (5000 + 16 + 8191) & ~8191 = 8192, less 16 = 8176.
	    binSize = ((n + 16 + 8191) & ~8191) - 16;
	}

	return binSize;
    }

    public static final int
	idealCharArrayLength (int n)
    {
	return idealByteArrayLength (n * 2) >> 1;
    }

    public static final int
	idealShortArrayLength (int n)
    {
	return idealByteArrayLength (n * 2) >> 1;
    }

    public static final int
	idealIntArrayLength (int n)
    {
	// Example: 30 ints are 120 bytes, which round up to 240 bytes, or 60 ints.
	return idealByteArrayLength (n * 4) >> 2;
    }

    public static final int
	idealLongArrayLength (int n)
    {
	return idealByteArrayLength (n * 8) >> 3;
    }

    public static final int
	idealObjectArrayLength (int n)
    {
	return idealByteArrayLength (n * 4) >> 2;
    }

    public static final int
	lowerIdealByteArrayLength (int n)
    {
	// Round down to the previous size bin; past 8176 bytes, round down
	// to a multiple of 8 KB, less 16 bytes.
	int binSize;

	if (n < 240)
	{
	    if (n < 48)
	    {
		if (n < 16)
		{
		    // Below the smallest bin there is nothing to round down to, so the result is 0.
		    binSize = 0;
		}
		else
		{
		    binSize = 16;
		}
	    }
	    else
	    if (n < 112)
	    {
		binSize = 48;
	    }
	    else
	    {
		binSize = 112;
	    }
	}
	else
	if (n < 4080)
	{
	    if (n < 1008)
	    {
		if (n < 496)
		{
		    binSize = 240;
		}
		else
		{
		    binSize = 496;
		}
	    }
	    else
	    if (n < 2032)
	    {
		binSize = 1008;
	    }
	    else
	    {
		binSize = 2032;
	    }
	}
	else
	if (n < 8176)
	{
	    binSize = 4080;
        }
	else
	{
	    // Example: n = 10000 gives 10016 & ~8191 = 8192, less 16 = 8176.
	    binSize = ((n + 16) & ~8191) - 16;
	}

	return binSize;
    }

    private
    ArrayUtils ()
    {
	// Don't instantiate.
    }

}
