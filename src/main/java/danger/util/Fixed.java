package danger.util;

/**
 * Fixed-point (16.16) arithmetic helpers.
 */
public class Fixed {

	/** One constant. */
	public static final int FIXED_ONE = 1 << 16;

	/** Two constant. */
	public static final int FIXED_TWO = 2 << 16;

	/** PI constant. */
	public static final int FIXED_PI = (int) (FIXED_ONE
			* 3.141592653589793238462);

	/**
	 * Values are scaled by 65536, so 0.5 is 32768 and 1.5 is 98304.
	 */
	public static final int FIXED_ONE_HALF = FIXED_ONE / 2;

	/**
	 * Given the int, returns the value of the int in fixed-point format (16.16).
	 */

	public static int fromInt(int a) {
		// Only integers from -32768 to 32767 fit. Larger values overflow.
		return a << 16;
	}

	/** Given a fixed-point number, return the (rounded down) int value */

	public static int toInt(int a) {
		// The arithmetic shift rounds toward negative infinity, so -1.5 (-98304) gives -2.
		return a >> 16;
	}

	/** Given a fixed-point number, return the fractional component */

	public static int getFraction(int a) {
		// For negatives the fraction is measured from the floor, so -1.5 gives 0x8000 (0.5).
		return a & 0xFFFF;
	}

	public static int fromReal(int major, int minor, int base) {
		// minor and base are plain ints, and only their ratio matters. For example, fromReal(2, 1,
		// 4) is 131072 + 16384 = 147456 (2.25).
		return (Fixed.fromInt(major) + Fixed.divide(minor, base));
	}

	/** Returns the absolute value of the fixed-point value x */

	public static int abs(int x) {
		return x >= 0 ? x : -x;
	}

	/**
	 * Supports divide using fixed-math. Call the function as:
	 * Fixed.divide(Fixed.fromInt(3),Fixed.fromInt(4))
	 */

	public static int divide(int a, int b) {
		// Keep track of the sign, but then use the absolute value of things
		boolean neg = false;
		if (a < 0) {
			neg = !neg;
			a = -a;
		}
		if (b < 0) {
			neg = !neg;
			b = -b;
		}
		if (b == 0) {
			// divide by zero returns 0
			return 0;
		}
		if (a == 0) {
			return 0;
		}
		// Long division: each outer pass doubles a and halves binaryDigit, so each subtraction adds
		// the matching bit. For example, 3.0 / 4.0 gives 32768 + 16384 = 49152 (0.75).
		int quotient = 0;
		int binaryDigit = Fixed.FIXED_ONE;
		boolean finished = false;
		// we can only take so many shifts, then we have right the bits are the
		// fractional part and so we'll get rounding errors
		for (int count = 0; !finished && count < 16; count++) {
			// The integer part comes from repeated subtraction, so the cost grows with the
			// quotient. Dividing 1000.0 by 1.0 loops 1000 times.
			while (Integer.compareUnsigned(a, b) >= 0 && !finished && binaryDigit != 0) {
				a = a - b;
				quotient += binaryDigit;
				if (a == 0) {
					finished = true;
				}
			}
			a <<= 1;
			binaryDigit >>= 1;
		}
		// restore if negative
		return (neg ? -quotient : quotient);
	}

	/** Adds the two fixed numbers a and b and returns the fixed-point result. */

	public static int add(int a, int b) {
		return a + b;
	}

	/** Returns the difference of the two fixed-point numbers a - b. */

	public static int subtract(int a, int b) {
		return a - b;
	}

	/**
	 * Returns the product of the two fixed-point numbers a and b. This is
	 * accomplished by separating a and b into their integer and fractional
	 * parts and combining the partial products.
	 */

	public static int multiply(int a, int b) {

		boolean neg = false;

		// Keep track of the sign, but then use the absolute value of things
		if (a < 0) {
			neg = !neg;
			a = -a;
		}
		if (b < 0) {
			neg = !neg;
			b = -b;
		}

		// get the 4 partials we need...
		int ah = (a >> 16 & 0xFFFF);
		// The product is built as ah*bh<<16 plus the cross terms plus the high half of al*bl.
		// al*bl can exceed Integer.MAX_VALUE, and the mask keeps its top 16 bits correct. For
		// example, 1.5 * 2.0 gives 131072 + 65536 = 196608 (3.0).
		int al = (a & 0x0000FFFF);
		int bh = (b >> 16 & 0xFFFF);
		int bl = (b & 0x0000FFFF);

		// value is the result = a * b
		int result = (ah * bh << 16) + ah * bl + al * bh + (al * bl >> 16 & 0xFFFF);

		// apply sign and return
		return (neg ? -result : result);

	}

	/**
	 * Sine of a fixed-point angle in degrees, computed from the table values
	 * at the neighbouring whole degrees.
	 * 
	 * @param angle
	 *            fixed point angle in fix-point degrees.
	 */
	public static int sinf(int angle) {
		return add(sin(toInt(angle)), multiply(
				subtract(sin(toInt(angle + fromInt(1))), sin(toInt(angle))),
				getFraction(angle)));
	}

	/**
	 * Cosine of a fixed-point angle in degrees, computed from the table values
	 * at the neighbouring whole degrees.
	 * 
	 * @param angle
	 *            fixed point angle in fix-point degrees.
	 */
	public static int cosf(int angle) {
		return add(cos(toInt(angle)), multiply(
				subtract(cos(toInt(angle + fromInt(1))), cos(toInt(angle))),
				getFraction(angle)));
	}
	

	/*
	 * Fixed-point cosine values for 0 to 90 degrees, one entry per degree.
	 * Sines and the other quadrants are derived from these.
	 */

	private final static int[] COS_SIN_TABLE90 = new int[] { FIXED_ONE,
			65526, 65496, 65446, 65376, 65287, 65177, 65048, 64898, 64729,
			64540, 64332, 64104, 63856, 63589, 63303, 62997, 62672, 62328,
			61966, 61584, 61183, 60764, 60326, 59870, 59396, 58903, 58393,
			57865, 57319, 56756, 56175, 55578, 54963, 54332, 53684, 53020,
			52339, 51643, 50931, 50203, 49461, 48703, 47930, 47143, 46341,
			45525, 44695, 43852, 42995, 42126, 41243, 40348, 39441, 38521,
			37590, 36647, 35693, 34729, 33754, 32768, 31772, 30767, 29753,
			28729, 27697, 26656, 25607, 24550, 23486, 22415, 21336, 20252,
			19161, 18064, 16962, 15855, 14742, 13626, 12505, 11380, 10252,
			9121, 7987, 6850, 5712, 4572, 3430, 2287, 1144, 0 };

	/**
	 * Returns the integer part of the rounded value of val.
	 * 
	 * @param val
	 *          input
	 * @return round(val) as an int
	 */
	public static int floor(int val) {
		// This returns the rounded integer, so 1.5 gives 2.
		return round(val) >> 16;
	}

	/**
	 * Round computes the round() of the input value. Fractions of .5 and
	 * above round away from zero, smaller fractions round towards zero.
	 */

	public static int round(int val) {
		int rounded_val;
		if (val > 0) {
			// Bit 15 is the 0.5 bit. For example, 2.5 (163840) becomes 196608 (3.0), and -2.5
			// becomes -3.0.
			if ((val & 0x00008000) != 0)
				rounded_val = ((val + 0x00010000) >> 16) << 16;
			else
				rounded_val = (val >> 16) << 16;
		} else {
			val = -val;
			if ((val & 0x00008000) != 0)
				rounded_val = -((val + 0x00010000) >> 16 << 16);
			else
				rounded_val = -(val >> 16 << 16);
		}
		return rounded_val;
	}

	public static int sqrt(int S) {
		int Xnext;

		// Negative input throws NullPointerException.
		if (S < 0)
			throw new NullPointerException();

		int Xprev = 0;
		// The first guess is S/2. For example, 4.0 gives 2.0 after one step. Zero returns 0
		// without iterating. The seven-step cap can return an estimate that has not converged yet.
		Xnext = S >> 1;
		int count = 0;

		// Newton iteration, at most 7 steps
		while (count < 7 && Xnext != Xprev) {
			Xprev = Xnext;
			Xnext = (Xprev + divide(S, Xprev)) >> 1;
			count++;
		}

		return Xnext;
	}

	/**
	 * Get the cosine of an angle in whole degrees from the per-degree table.
	 * Note: no interpolation or range checking.
	 */
	public static int cos(int angle) {
		int val = 0;

		// % keeps the sign of the dividend, so negative angles match no branch and return 0.
		angle = angle % 360;

		// Each quadrant maps to a table index from 0 to 90. For example, cos(300) reads index 60,
		// and cos(200) is the negative of index 20.
		if (angle >= 0 && angle < 90)
			val = COS_SIN_TABLE90[angle];
		else if (angle >= 90 && angle < 180)
			val = -COS_SIN_TABLE90[180 - angle];
		else if (angle >= 180 && angle < 270)
			val = -COS_SIN_TABLE90[angle - 180];
		else if (angle >= 270 && angle <= 359)
			val = COS_SIN_TABLE90[90 - (angle - 270)];

		return val;
	}

	/**
	 * Get the sine of an angle in whole degrees from the per-degree table.
	 * Note: no interpolation or range checking.
	 */
	public static int sin(int angle) {
		int val = 0;

		angle = angle % 360;

		if (angle >= 0 && angle < 90)
			val = COS_SIN_TABLE90[90 - (angle)];
		else if (angle >= 90 && angle < 180)
			val = COS_SIN_TABLE90[angle - 90];
		else if (angle >= 180 && angle < 270)
			val = -COS_SIN_TABLE90[270 - angle];
		else if (angle >= 270 && angle <= 359)
			val = -COS_SIN_TABLE90[angle - 270];

		return val;
	}

	/**
	 * Prints the sine and cosine of every whole degree.
	 */

	public void testCosSin() {
		for (int i = 0; i < 360; i++) {
			DEBUG.p(Integer.toString(i) + '\t' + sin(i) + '\t' + cos(i));
		}
	}

	/** Prints the square roots of 0 to 255 and their squares. */

	public static void testSqrt() {
		for (int i = 0; i < 256; i++) {
			int sqrt = sqrt(fromInt(i));
			DEBUG.p("Sqrt of " + i + " was " + sqrt + " square is "
					+ multiply(sqrt, sqrt));
		}
	}
}
