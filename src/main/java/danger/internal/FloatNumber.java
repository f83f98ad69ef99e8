/*
 * Decimal floating-point numbers stored as a fixed array of base-ten digits, a sign and a
 * power-of-ten exponent. They support digit-by-digit add, subtract, multiply and divide, and three
 * text formats. Values are built by parsing a string, and every arithmetic method returns a new
 * instance. add and subtract order their operands by exponent and then route through internalAdd
 * or internalSub, which use subMan for digit subtraction. Results are truncated, not rounded, to
 * MAX_MAN_SIZE digits, and toString picks its format from static settings that all instances
 * share.
 */
package danger.internal;

public class FloatNumber {
    /**
     * Number of decimal digits in every mantissa; digits that fall past this length in parsing,
     * addition, multiplication or division are dropped.
     */
    public static final int MAX_MAN_SIZE = 32;

    /**
     * Format codes read by toString; any other value falls through to the normal format.
     */
    public static final int DISPLAY_MODE_SCI = 0;
    public static final int DISPLAY_MODE_ENGR = 1;
    public static final int DISPLAY_MODE_NORMAL = 2;

    /**
     * Quotient by ten for sums from 0 to 99, used by multiply to take the carry; entries 0 to 9
     * rely on Java's zero default.
     */
    static final byte[] sDiv10Table = new byte[100];
    static {
        sDiv10Table[10] = 1;
        sDiv10Table[11] = 1;
        sDiv10Table[12] = 1;
        sDiv10Table[13] = 1;
        sDiv10Table[14] = 1;
        sDiv10Table[15] = 1;
        sDiv10Table[16] = 1;
        sDiv10Table[17] = 1;
        sDiv10Table[18] = 1;
        sDiv10Table[19] = 1;
        sDiv10Table[20] = 2;
        sDiv10Table[21] = 2;
        sDiv10Table[22] = 2;
        sDiv10Table[23] = 2;
        sDiv10Table[24] = 2;
        sDiv10Table[25] = 2;
        sDiv10Table[26] = 2;
        sDiv10Table[27] = 2;
        sDiv10Table[28] = 2;
        sDiv10Table[29] = 2;
        sDiv10Table[30] = 3;
        sDiv10Table[31] = 3;
        sDiv10Table[32] = 3;
        sDiv10Table[33] = 3;
        sDiv10Table[34] = 3;
        sDiv10Table[35] = 3;
        sDiv10Table[36] = 3;
        sDiv10Table[37] = 3;
        sDiv10Table[38] = 3;
        sDiv10Table[39] = 3;
        sDiv10Table[40] = 4;
        sDiv10Table[41] = 4;
        sDiv10Table[42] = 4;
        sDiv10Table[43] = 4;
        sDiv10Table[44] = 4;
        sDiv10Table[45] = 4;
        sDiv10Table[46] = 4;
        sDiv10Table[47] = 4;
        sDiv10Table[48] = 4;
        sDiv10Table[49] = 4;
        sDiv10Table[50] = 5;
        sDiv10Table[51] = 5;
        sDiv10Table[52] = 5;
        sDiv10Table[53] = 5;
        sDiv10Table[54] = 5;
        sDiv10Table[55] = 5;
        sDiv10Table[56] = 5;
        sDiv10Table[57] = 5;
        sDiv10Table[58] = 5;
        sDiv10Table[59] = 5;
        sDiv10Table[60] = 6;
        sDiv10Table[61] = 6;
        sDiv10Table[62] = 6;
        sDiv10Table[63] = 6;
        sDiv10Table[64] = 6;
        sDiv10Table[65] = 6;
        sDiv10Table[66] = 6;
        sDiv10Table[67] = 6;
        sDiv10Table[68] = 6;
        sDiv10Table[69] = 6;
        sDiv10Table[70] = 7;
        sDiv10Table[71] = 7;
        sDiv10Table[72] = 7;
        sDiv10Table[73] = 7;
        sDiv10Table[74] = 7;
        sDiv10Table[75] = 7;
        sDiv10Table[76] = 7;
        sDiv10Table[77] = 7;
        sDiv10Table[78] = 7;
        sDiv10Table[79] = 7;
        sDiv10Table[80] = 8;
        sDiv10Table[81] = 8;
        sDiv10Table[82] = 8;
        sDiv10Table[83] = 8;
        sDiv10Table[84] = 8;
        sDiv10Table[85] = 8;
        sDiv10Table[86] = 8;
        sDiv10Table[87] = 8;
        sDiv10Table[88] = 8;
        sDiv10Table[89] = 8;
        sDiv10Table[90] = 9;
        sDiv10Table[91] = 9;
        sDiv10Table[92] = 9;
        sDiv10Table[93] = 9;
        sDiv10Table[94] = 9;
        sDiv10Table[95] = 9;
        sDiv10Table[96] = 9;
        sDiv10Table[97] = 9;
        sDiv10Table[98] = 9;
        sDiv10Table[99] = 9;
    }
    /**
     * Remainder by ten for 0 to 99, used by multiply to keep the digit; multiples of ten are left
     * at the zero default.
     */
    static final byte[] sMod10Table = new byte[100];
    static {
        sMod10Table[1] = 1;
        sMod10Table[2] = 2;
        sMod10Table[3] = 3;
        sMod10Table[4] = 4;
        sMod10Table[5] = 5;
        sMod10Table[6] = 6;
        sMod10Table[7] = 7;
        sMod10Table[8] = 8;
        sMod10Table[9] = 9;
        sMod10Table[11] = 1;
        sMod10Table[12] = 2;
        sMod10Table[13] = 3;
        sMod10Table[14] = 4;
        sMod10Table[15] = 5;
        sMod10Table[16] = 6;
        sMod10Table[17] = 7;
        sMod10Table[18] = 8;
        sMod10Table[19] = 9;
        sMod10Table[21] = 1;
        sMod10Table[22] = 2;
        sMod10Table[23] = 3;
        sMod10Table[24] = 4;
        sMod10Table[25] = 5;
        sMod10Table[26] = 6;
        sMod10Table[27] = 7;
        sMod10Table[28] = 8;
        sMod10Table[29] = 9;
        sMod10Table[31] = 1;
        sMod10Table[32] = 2;
        sMod10Table[33] = 3;
        sMod10Table[34] = 4;
        sMod10Table[35] = 5;
        sMod10Table[36] = 6;
        sMod10Table[37] = 7;
        sMod10Table[38] = 8;
        sMod10Table[39] = 9;
        sMod10Table[41] = 1;
        sMod10Table[42] = 2;
        sMod10Table[43] = 3;
        sMod10Table[44] = 4;
        sMod10Table[45] = 5;
        sMod10Table[46] = 6;
        sMod10Table[47] = 7;
        sMod10Table[48] = 8;
        sMod10Table[49] = 9;
        sMod10Table[51] = 1;
        sMod10Table[52] = 2;
        sMod10Table[53] = 3;
        sMod10Table[54] = 4;
        sMod10Table[55] = 5;
        sMod10Table[56] = 6;
        sMod10Table[57] = 7;
        sMod10Table[58] = 8;
        sMod10Table[59] = 9;
        sMod10Table[61] = 1;
        sMod10Table[62] = 2;
        sMod10Table[63] = 3;
        sMod10Table[64] = 4;
        sMod10Table[65] = 5;
        sMod10Table[66] = 6;
        sMod10Table[67] = 7;
        sMod10Table[68] = 8;
        sMod10Table[69] = 9;
        sMod10Table[71] = 1;
        sMod10Table[72] = 2;
        sMod10Table[73] = 3;
        sMod10Table[74] = 4;
        sMod10Table[75] = 5;
        sMod10Table[76] = 6;
        sMod10Table[77] = 7;
        sMod10Table[78] = 8;
        sMod10Table[79] = 9;
        sMod10Table[81] = 1;
        sMod10Table[82] = 2;
        sMod10Table[83] = 3;
        sMod10Table[84] = 4;
        sMod10Table[85] = 5;
        sMod10Table[86] = 6;
        sMod10Table[87] = 7;
        sMod10Table[88] = 8;
        sMod10Table[89] = 9;
        sMod10Table[91] = 1;
        sMod10Table[92] = 2;
        sMod10Table[93] = 3;
        sMod10Table[94] = 4;
        sMod10Table[95] = 5;
        sMod10Table[96] = 6;
        sMod10Table[97] = 7;
        sMod10Table[98] = 8;
        sMod10Table[99] = 9;
    }

    /**
     * Digits of the value, most significant first: the number is mMan[0].mMan[1]mMan[2]... times
     * ten to mExp. Arithmetic keeps a nonzero value's mMan[0] nonzero and stores zero as all-zero
     * digits with mExp 0, which is what isZero tests.
     */
    byte[] mMan;
    /**
     * +1 or -1; the private constructor leaves it 0 until the caller sets it. Zero can end up with
     * -1, so the formatters test isZero before printing a minus.
     */
    int mSign;
    int mExp;

    /**
     * Static, so one setting governs toString for every instance; the setters accept any value
     * without checking.
     */
    static int sDisplayMode = DISPLAY_MODE_NORMAL;
    static int sDefaultPrecision = 13;
    static int sDefaultWidth = 16;

    public static int getDisplayMode() {
        return sDisplayMode;
    }

    public static void setDisplayMode(int mode) {
        sDisplayMode = mode;
    }

    public static int getDefaultPrecision() {
        return sDefaultPrecision;
    }

    public static void setDefaultPrecision(int precision) {
        sDefaultPrecision = precision;
    }

    public static int getDefaultWidth() {
        return sDefaultWidth;
    }

    public static void setDefaultWidth(int width) {
        sDefaultWidth = width;
    }


    /**
     * Builds the text backwards, least significant character first, then reverses it: fraction
     * digits, the point, integer digits, then the sign. Digits beyond precision are cut, not
     * rounded. Example: 5e-2 with precision 3 appends 0, 5, 0, the point and 0, which reverses to
     * 0.050.
     */
    public String toStringFixed(int precision) {
        StringBuffer buf = new StringBuffer();

        // precision
        int i = precision;
        // Fraction digit i sits at mantissa index mExp + i. This loop writes zeros while that
        // index is outside the mantissa, the next takes real digits, and the last pads indexes
        // below zero, which are the zeros just after the point when mExp is negative.
        while (i > 0 && 
               ((mExp + i) >= mMan.length || (mExp + i) < 0)) {
            buf.append('0');
            i--;
        }
        while (i > 0 && 
               (mExp + i) < mMan.length && (mExp + i) >= 0) {
            buf.append(mMan[mExp + i]);
            i--;
        }
        while (i > 0) {
            buf.append('0');
            i--;
        }

        if (precision > 0) buf.append('.');

        // integer part
        if ((mExp >= mMan.length) || mExp < 0) {
            buf.append('0');
        } else {
            i = 0;
            while (i < (mExp + 1 - mMan.length)) {
                buf.append('0');
                i++;
            }

            // Integer digits run from index mExp down to 0, so after the reverse mMan[0] comes
            // first; a value below one prints a single 0 instead.
            for (i = mExp; i >= 0; i--) {
                buf.append(mMan[i]);
            }
        }

        // Appended last so that, once reversed, the minus leads; zero never gets one.
        if (!isZero() && mSign < 0) buf.append('-');
        
        return buf.reverse().toString();
    }

    /**
     * Engineering notation: precision is the index of the last mantissa digit shown, not a count
     * of fraction digits. Example: digits 12345 with mExp 4 give numDigits 2, exponent 3, and
     * precision 4 prints 12.345e3. For mExp -1 the double modulo yields numDigits 3 and exponent
     * -3, since Java's % keeps the dividend's sign.
     */
    public String toStringEngr(int precision) {
        StringBuffer buf = new StringBuffer();
        // The mantissa keeps 1 to 3 integer digits so the exponent is a multiple of 3. Example:
        // mExp 4 gives 2 integer digits and e3.
        int numDigits = 1 + (mExp % 3 + 3) % 3;
        int exponent = mExp - numDigits + 1;

        // precision
        int i = precision;
        while(i > mMan.length) {
            buf.append('0');
            i--;
        }
        
        // Mantissa indexes from precision down to numDigits form the fraction; those below
        // numDigits form the integer part.
        while(i >= numDigits) {
            buf.append(mMan[i]);
            i--;
        }

        buf.append('.');
        
        while(i >= 0) {
            buf.append(mMan[i]);
            i--;
        }

        if (!isZero() && mSign < 0) buf.append('-');

        // Only the mantissa text is reversed; the exponent is appended afterwards so its digits
        // keep their order.
        buf.reverse();
        buf.append('e');
        buf.append(exponent);

        return buf.toString();
    }

    // width is the maximum number of display positions,
    // not including precision.
    public String toStringNormal(int precision, int width) {
        // Chooses fixed or scientific text that fits width. actualPrecision is the fraction length
        // needed to show every nonzero digit, capped by precision; a whole number gets 0 and so
        // prints no point.
        int trailing0;
        int actualPrecision;
        int i;

        // find the last non 0 digit of the mantissa
        for(i = mMan.length - 1; i > 0 && mMan[i] == 0; i--);
        // Fraction digits up to the last nonzero one. Example: digits 15 with mExp -7, that is
        // 0.00000015, give i 1 and trailing0 8.
        trailing0 = i - mExp;

        if (trailing0 >= 0) {
            actualPrecision = Math.min(trailing0, precision);
        } else {
            actualPrecision = 0;
        }

        // sanity check the width
        if (mExp >= 0) {
            // Length of the fixed form: mExp + 1 integer digits plus the point and fraction when
            // there is one. Example: 12345.5 with width 16 needs 5 + 2 = 7 and stays fixed.
            if ((mExp + 1 + (actualPrecision == 0 ? 0 : (actualPrecision + 1))) > width) {
                // width too long, switch to sci
                int numDigits = String.valueOf(mExp).length();
                // Scientific length is sign, leading digit, point, fraction, e and exponent
                // digits; setting that total equal to width leaves width - 3 - sign - exponent
                // digits for the fraction.
                return toStringSci((width - 2) - (mSign < 0 ? 1 : 0) - 1 - numDigits);
            } else {
                return toStringFixed(actualPrecision);
            }
        } else {
            // Fixed form for a value below one when every significant digit fits within precision,
            // or when the magnitude is at least 0.001. Example: 1.5e-7 with precision 13 needs 8
            // fraction digits and qualifies.
            if (precision >= (i + (-mExp)) || (-mExp) < 4) {
                // check to see if we won't violate the fixed width
                if (actualPrecision <= (width - 2) - (mSign < 0 ? 1 : 0)) {
                    return toStringFixed(actualPrecision);
                }
            }

            // String.valueOf already counts the exponent's minus; the extra one is for the e.
            // Example: mExp -12, width 16, positive value: 15 - 1 - 4 = 10 fraction digits, for 16
            // characters in all.
            int numDigits = String.valueOf(mExp).length() + 1;
            return toStringSci(Math.min((width - 1) - (mSign < 0 ? 1 : 0) - 1 - numDigits, precision));
        }
    }

    /**
     * Scientific form with mantissa indexes 1 through precision as the fraction; a negative
     * precision is treated as 0. Trailing zero digits are skipped, and if none remain no point is
     * printed. Example: digits 15 with mExp 3 give 1.5e3, and digit 7 with mExp -2 gives 7e-2.
     */
    public String toStringSci(int precision) {
        StringBuffer buf = new StringBuffer();

        // precision
        int i;
        boolean decimalPrinted = false;
        if (precision < 0) precision = 0;

        // Walks from the last digit toward index 1; buf stays empty until the first nonzero digit,
        // which is how trailing zeros are dropped.
        for (i = Math.min(mMan.length - 1, precision); i > 0; i--) {
            if (mMan[i] != 0 || buf.length() != 0) {
                buf.append(mMan[i]);
                decimalPrinted = true;
            }
        }

        if (decimalPrinted == true) buf.append('.');
        buf.append(mMan[0]);

        if (!isZero() && mSign < 0) buf.append('-');

        buf.reverse();
        buf.append('e');
        buf.append(mExp);

        return buf.toString();
    }

    public String toString() {
        if (sDisplayMode == DISPLAY_MODE_SCI) {
            return toStringSci(sDefaultPrecision);
        } else if (sDisplayMode == DISPLAY_MODE_ENGR) {
            return toStringEngr(sDefaultPrecision);
        } else {
            return toStringNormal(sDefaultPrecision, sDefaultWidth);
        }
    }

    /**
     * Copies this value and flips the sign; zero with sign 1 becomes -1, which isZero ignores.
     */
    public FloatNumber unaryMinus() {
        FloatNumber ret = new FloatNumber(this);
        ret.mSign = (mSign > 0) ? -1 : 1;

        return ret;
    }

    /**
     * x gets the operand with the larger or equal exponent, as internalAdd and internalSub
     * require. With equal signs the magnitudes add; with mixed signs internalSub returns x's sign,
     * flipped when y's magnitude is larger. Example: 2 + -5 has equal exponents, so x is 2, the
     * subtraction goes negative and the result is -3.
     */
    public FloatNumber add(FloatNumber a) {
        FloatNumber x, y;
        FloatNumber ret;

        // swap as required
        if (mExp >= a.mExp) {
            x = this;
            y = a;
        } else {
            x = a;
            y = this;
        }

        // same sign
        if (mSign == a.mSign) {
            ret = internalAdd(x,y);
        } else {
            // mixed signs
            ret = internalSub(x, y);
        }

        return ret;
    }

    /**
     * Orders operands by exponent like add; when they are swapped it computes a minus this and
     * negates at the end. Differing signs turn subtraction into magnitude addition with x's sign.
     */
    public FloatNumber subtract(FloatNumber a) {
        FloatNumber x, y;
        FloatNumber ret;
        boolean needNeg = false;

        // swap as required
        if (mExp >= a.mExp) {
            x = this;
            y = a;
        } else {
            x = a;
            y = this;
            needNeg = true;
        }

        // differing signs add, equal signs subtract
        if (mSign != a.mSign) {
            ret = internalAdd(x,y);
        } else {
            ret = internalSub(x, y);
        }

        // Undoes the swap by negating; a zero result gets sign -1 here, which isZero ignores.
        if (needNeg) {
            if (ret.mSign > 0) {
                ret.mSign = -1;
            } else {
                ret.mSign = 1;
            }
        }

        return ret;
    }

    /**
     * Schoolbook multiplication into a 64-digit buffer, keeping 32 digits from the first nonzero
     * one. Digit i of a times digit j of this lands at index i + j + 1, leaving index 0 free for
     * the final carry.
     */
    public FloatNumber multiply(FloatNumber a) {
        FloatNumber ret = new FloatNumber();
        byte[] mul = new byte[2 * mMan.length];
        byte[] sum = mul;
        FloatNumber x, y;

        byte rem = 0;

        x = this;
        y = a;

        for (int i = a.mMan.length - 1; i >= 0; i--) {
            for(int j = mMan.length - 1; j >= 0; j--) {
                // The sum is at most 81 + 9 + 9 = 99, because the stored digit and the carry are
                // each at most 9, so the tables' 100 entries suffice and the value fits in a byte.
                sum[i + j + 1] += (byte) (x.mMan[j] * y.mMan[i] + rem);
                rem = sDiv10Table[sum[i + j + 1]];
                sum[i + j + 1] = sMod10Table[sum[i + j + 1]];
            }

            // The remaining carry moves into indexes i, i - 1 and so on, to the left of this row.
            int j = -1;
            while (rem > 0) {
                sum[i + j + 1] += rem;
                rem = sDiv10Table[sum[i + j + 1]];
                sum[i + j + 1] = sMod10Table[sum[i + j + 1]];

                j--;
            }
        }

        // find the index of the first non 0 digit
        int idy = 0;
        for ( ; idy < mul.length; idy++) {
            if (mul[idy] != 0) break;
        }

        // all zeros
        if (idy == mul.length) {
            ret.mExp = 0;
            ret.mSign = 1;
        } else {
            // With normalized operands the leading product lands at index 0 or 1, so the copy
            // stays in bounds; lower digits past 32 are dropped.
            System.arraycopy(mul, idy, ret.mMan, 0, ret.mMan.length);

            int signx = 0, signy = 0;
            signx = (x.mSign > 0) ? 1 : 0;
            signy = (y.mSign > 0) ? 1 : 0;
            ret.mSign = (signx != signy) ? -1 : 1;
            // Example: 2 times 5 leaves 1 at index 0, so idy is 0 and mExp is 0 + 0 - 0 + 1 = 1,
            // giving 10; 2 times 3 leaves 6 at index 1, so mExp is 0.
            ret.mExp = x.mExp + y.mExp - idy + 1;
        }

        return ret;
    }

    // Long division: each digit of the quotient is found by
    // repeatedly subtracting the divisor from the remainder.
    public FloatNumber divide(FloatNumber a) throws DivideByZeroEx{

        // Quotient digit i counts how many times the divisor, shifted right by i, can be taken
        // from the running remainder, giving 32 digits with no rounding. A zero divisor throws
        // before any work.
        FloatNumber ret = new FloatNumber();
        FloatNumber x = this, y = a;
        // Twice the mantissa length, so shifted divisor digits up to offset 31 stay inside the
        // buffer.
        byte[] rem = new byte[x.mMan.length * 2];
        byte[] subtMan = new byte[x.mMan.length * 2];
        byte[] tmp;

        if (y.isZero()) {
            throw new DivideByZeroEx();
        }

        System.arraycopy(x.mMan, 0, rem, 0, x.mMan.length);

        for (int i = 0; i < y.mMan.length; i++) {
            byte rep = 0;
            // A successful subtraction leaves its result in subtMan, so the buffers swap instead
            // of copying; a failed one leaves rem untouched.
            while (subMan(rem, y.mMan, i, subtMan) >= 0) {
                tmp = rem;
                rem = subtMan;
                subtMan = tmp;
                rep++;
            }

            ret.mMan[i] = rep;
        }

        // find the index of the first non 0 digit
        int idy = 0;
        for ( ; idy < ret.mMan.length; idy++) {
            if (ret.mMan[idy] != 0) break;
        }

        // all zeros
        if (idy == ret.mMan.length) {
            ret.mExp = 0;
            ret.mSign = 1;
        } else {
            int sign1 = 0, sign2 = 0;
            sign1 = (x.mSign > 0) ? 1 : 0;
            sign2 = (y.mSign > 0) ? 1 : 0;
            ret.mSign = (sign1 != sign2) ? -1 : 1;
            // don't need the + 1 here because we round down
            // not up, like with digi. mult.
            ret.mExp = x.mExp - y.mExp - idy;

            // Example: 1 divided by 4 yields quotient digits 0, 2, 5, so idy is 1, mExp is 0 - 0 -
            // 1 = -1, and the shifted digits give 2.5e-1.
            System.arraycopy(ret.mMan, idy, ret.mMan, 0, ret.mMan.length - idy);
            // 0 off
            for (int i = ret.mMan.length - idy; i < ret.mMan.length; i++) {
                ret.mMan[i] = 0;
            }
        }

        return ret;
    }

    /**
     * Relies on normalization: a nonzero value never has a leading 0, so a leading 0 with mExp 0
     * means zero whatever the sign.
     */
    public boolean isZero() {
        return (mMan[0] == 0 && mExp == 0) ? true : false;
    }

    /**
     * Adds magnitudes and requires x.mExp >= y.mExp; y's digits shift right by the exponent gap,
     * and any that pass the last index are dropped. The result takes x's sign.
     */
    protected static FloatNumber internalAdd(FloatNumber x, FloatNumber y) {
        byte carry = 0;
        FloatNumber ret = new FloatNumber();

        ret.mExp = x.mExp;
        ret.mSign = x.mSign;

        // A zero x contributes no digits, so the sum is y's digits at y's exponent.
        if (x.isZero()) {
            // This case arises when x is zero with mExp 0 and y has a negative exponent, since
            // zero's exponent then wins the ordering.
            System.arraycopy(y.mMan, 0, ret.mMan, 0, ret.mMan.length);
            ret.mExp = y.mExp;
            return ret;
        }

        for (int i = x.mMan.length - 1; i >= 0 ; i--) {
            // Index i of x lines up with index i minus the gap in y; positions left of the gap
            // have no y digit.
            if ((i - (x.mExp - y.mExp)) >= 0) {
                ret.mMan[i] = (byte) (x.mMan[i] + y.mMan[i - (x.mExp - y.mExp)] + carry);
            } else {
                ret.mMan[i] = (byte) (x.mMan[i] + carry);
            }       

            if (ret.mMan[i] >= 10) {
                carry = 1;
                ret.mMan[i] -= 10;
            } else {
                carry = 0;
            }
        }

        // A carry out of the leading digit shifts everything right one place and loses the last
        // digit. Example: 9.5 + 0.5 gives digits 00 with a carry, so the result is 1 with mExp 1,
        // which is 10.
        if (carry > 0) {
            System.arraycopy(ret.mMan, 0, ret.mMan, 1, ret.mMan.length - 1);
            ret.mMan[0] = 1;
            ret.mExp++;
        }

        return ret;
    }

    /**
     * Writes x minus y shifted right by offset into ret, borrowing from right to left. Returns -1
     * if the result would be negative; otherwise it returns the index of the first nonzero digit,
     * or ret.length when every digit is zero.
     */
    protected static int subMan(byte[] x, byte[] y, int offset, byte[] ret) {
        byte carry = 0;
        // Starts at the lowest-order digit either operand can reach, capped by ret's length, so y
        // digits shifted past ret are ignored.
        int i = Math.min(x.length + offset - 1, ret.length - 1);
        int idy = ret.length;

        for (; i >= 0 ; i--) {
            // compute using x's index
            if (ret.length > i && ((x.length - 1) >= i || (y.length + offset - 1 >= i))) {
                // No y digit here; these highest indexes are visited first, before any borrow, so
                // the carry can be left out.
                if ((y.length + offset - 1) < i) {
                    ret[i] = (byte) (10 + x[i]);
                } else if ((x.length - 1) < i) {
                    ret[i] = (byte) (10 - y[i - offset] + carry);
                } else if ((i - offset) < 0 || ret.length <= i) {
                    // Left of the offset y has no digit, so only x and the borrow count.
                    ret[i] = (byte) (10 + x[i] + carry);
                } else {
                    ret[i] = (byte) (10 + x[i] - y[i - offset] + carry);
                }

                // Each digit is computed plus 10; a result under 10 means a borrow from the next
                // position to the left.
                if (ret[i] < 10) {
                    carry = -1;
                } else {
                    carry = 0;
                    ret[i] -= 10;
                }

                // Descending order leaves idy at the lowest index holding a nonzero digit, which
                // is the first significant digit.
                if (ret[i] != 0) idy = i;
            }
        }

        // A borrow left over past index 0 means y was larger, and ret then holds no usable value.
        if (carry < 0) {
            return -1;
        } else {
            return idy;
        }
    }

    // should make sure x.mExp >= y.mExp
    protected static FloatNumber internalSub(FloatNumber x, FloatNumber y) {
        // Subtracts y's magnitude from x's, x having the larger or equal exponent, and keeps x's
        // sign. A negative first try can occur only when the exponents match or x is zero, so the
        // reversed subtraction uses offset 0, takes y's exponent and flips the sign.
        FloatNumber ret = new FloatNumber();

        int idy = 0;
        ret.mExp = x.mExp;
        ret.mSign = x.mSign;

        idy = subMan(x.mMan, y.mMan, x.mExp - y.mExp, ret.mMan);
        if (idy < 0) {
            idy = subMan(y.mMan, x.mMan, 0, ret.mMan);
            ret.mExp = y.mExp;
            ret.mSign = (ret.mSign > 0) ? -1 : 1;
        }

        // 0
        if (idy == x.mMan.length) {
            ret.mSign = 1;
            ret.mExp = 0;
        } else if (idy != 0) {
            // Shifts left so the first nonzero digit lands at index 0, and lowers the exponent to
            // match. Example: 1.23 - 1.2 gives digits 003 and idy 2, so the result is 3 with mExp
            // -2, which is 0.03.
            System.arraycopy(ret.mMan, idy, ret.mMan, 0, ret.mMan.length - idy);
            // 0 off
            for (int i = ret.mMan.length - idy; i < ret.mMan.length; i++) {
                ret.mMan[i] = 0;
            }
            ret.mExp -= idy;
        }

        return ret;
    }

    /**
     * Zero digits, sign 0 and exponent 0; callers set the sign and exponent.
     */
    private FloatNumber() {
        mMan = new byte[MAX_MAN_SIZE];
    }

    /**
     * Copies into the fresh array made by this(), so the copy's digits are independent of src.
     */
    private FloatNumber(FloatNumber src) {
        this();
        this.mSign = src.mSign;
        this.mExp = src.mExp;
        System.arraycopy(src.mMan, 0, this.mMan, 0, src.mMan.length);
    }

    /**
     * Parses an optional minus, digits with an optional point, then an optional e or E with an
     * optional minus and digits. Index errors from reading past the end, including on empty input,
     * become NumberFormatException.
     */
    public FloatNumber(String value) throws NumberFormatException {
        boolean hit0 = false;

        try {
            int idx = 0;

            if (value.charAt(idx) == '-') {
                idx++;
                mSign = -1;
            } else {
                mSign = 1;
            }
            
            // mays counts significant digits; dec is the count before the point and goes negative
            // for zeros between the point and the first significant digit.
            int mays = 0;
            int dec = 0;
            boolean hasDec = false;
            mMan = new byte[MAX_MAN_SIZE];
            for(; idx < value.length() ; idx++) {
                char cChar = value.charAt(idx);

                if (cChar >= '0' && cChar <= '9') {
                    // skip leading zeros
                    if (mays == 0 && cChar == '0') {
                        // hit0 is still true at the end only when zeros were seen and no nonzero
                        // digit was.
                        hit0 = true;

                        // zeros right after the decimal point shift the exponent down
                        if (hasDec && dec <= 0) {
                            // Example: in 0.05 the point sets dec to 0, and the zero after it
                            // lowers dec to -1.
                            dec--;
                        }
                    } else {
                        hit0 = false;

                        // Digits past capacity are dropped but still counted, so the exponent
                        // stays right.
                        if (mays < MAX_MAN_SIZE) {
                            mMan[mays] = (byte) (cChar - '0');
                        }

                        mays++;
                    }
                } else if (cChar == '.') {
                    dec = mays;
                    hasDec = true;
                } else {
                    break;
                }
            }

            // 0
            if (hit0) {
                // An all-zero mantissa returns zero at once, before the exponent or any trailing
                // text is read.
                mSign = 1;
                mExp = 0;
                return;
            }

            // Without a point every digit is in the integer part. The final exponent is the parsed
            // one plus dec - 1. Example: 123.45 gives dec 3 and mExp 2, 0.05 gives -2, and 1.5e3
            // gives 3 + 1 - 1 = 3.
            if (!hasDec) dec = mays;

            // Input with no digits at all, such as - or ., is rejected.
            if (mays == 0) {
                throw new NumberFormatException();
            }

            // Anything after the mantissa must start an exponent, and every later character must
            // be a digit.
            if (idx < value.length()) {
                if (value.charAt(idx) == 'e' || value.charAt(idx) == 'E') {
                    idx++;
                } else {
                    throw new NumberFormatException();
                }

                boolean eneg = false;
                // A lone e with nothing after it reads past the end here and so becomes a
                // NumberFormatException.
                if (value.charAt(idx) == '-') {
                    eneg = true;
                    idx++;
                }

                for(; idx < value.length() ; idx++) {
                    char cChar = value.charAt(idx);

                    if (cChar >= '0' && cChar <= '9') {
                        mExp *= 10;
                        mExp += (cChar - '0');
                    } else {
                        throw new NumberFormatException();
                    }
                }

                if (eneg) mExp *= -1;
            }      
       
            // "complete" the exponent
            // because we shift down to uint8[] [0], not [max].
            mExp = mExp + dec - 1;
        } catch (StringIndexOutOfBoundsException soob) {
            throw new NumberFormatException();
        }
    }
}
