package danger.system;

/**
 * A SIM abbreviated-dialing-number record (used for the MSISDN and voice mailbox files). The
 * record is X alpha-tag bytes padded with 0xFF, then 14 bytes: the length of the number
 * contents (TON/NPI byte plus BCD bytes), the TON/NPI byte, 10 bytes of BCD digits, the
 * capability/configuration id and the extension record id. X is the record size less 14.
 */
public class GSMADNRecord
{
    static final int FOOTER_SIZE = 14;
    static final int MAX_BCD_BYTES = 10;
    static final int TON_INTERNATIONAL = 0x91;
    static final int TON_UNKNOWN = 0x81;

    String mAlphaTag;
    String mDialingNumber;

    /** The record as read, kept for its size and the bytes this class does not decode. */
    private byte[] mRecord;

    GSMADNRecord(byte[] record)
    {
        mRecord = record;
        // For a 28-byte record the alpha tag is 14 bytes. A record shorter than FOOTER_SIZE throws
        // ArrayIndexOutOfBoundsException below.
        int alphaLen = record.length - FOOTER_SIZE;

        mAlphaTag = (alphaLen > 0) ? ATDriver.EFStringToString(record, 0, alphaLen) : "";

        // The length counts the TON/NPI byte too. An unused record is all 0xFF, whose first BCD
        // nibble ends the number at once, giving "".
        int numberLen = record[alphaLen] & 0xff;
        // A length byte of 7 ends the number at alphaLen + 8, which gives six BCD bytes. A larger
        // length byte is capped at MAX_BCD_BYTES.
        int end = Math.min(alphaLen + 1 + numberLen, alphaLen + 2 + MAX_BCD_BYTES);
        mDialingNumber = ATDriver.EFPhoneNumberToString(record, alphaLen + 2, end,
                                                        record[alphaLen + 1]);
    }

    /**
     * Shares the record array with other. getAsEFRecord only reads it, so neither copy changes the
     * other.
     */
    GSMADNRecord(GSMADNRecord other)
    {
        mAlphaTag = other.mAlphaTag;
        mDialingNumber = other.mDialingNumber;
        mRecord = other.mRecord;
    }

    /**
     * Returns the record bytes to write back to the SIM, the same size as the record read. Throws
     * ArrayIndexOutOfBoundsException when the alpha tag or the number does not fit.
     */
    byte[] getAsEFRecord()
    {
        byte[] b = new byte[mRecord.length];
        int alphaLen = b.length - FOOTER_SIZE;

        ATDriver.stringToEFString(b, 0, alphaLen, (mAlphaTag != null) ? mAlphaTag : "");

        // The whole footer starts as 0xFF, so unused BCD bytes and the extension id are written as
        // 0xFF.
        for (int i = alphaLen; i < b.length; i++)
            b[i] = (byte)0xff;
        // the capability/configuration id is kept; the extension is not used
        b[alphaLen + 12] = mRecord[alphaLen + 12];

        String number = (mDialingNumber != null) ? mDialingNumber : "";
        int ton = TON_UNKNOWN;
        if (number.startsWith("+")) {
            ton = TON_INTERNATIONAL;
            number = number.substring(1);
        }
        // An empty number leaves the length and TON/NPI bytes at 0xFF, the same as an unused
        // record.
        if (number.length() == 0)
            return b;

        int bcdStart = alphaLen + 2;
        int digits = number.length();
        // 20 digits fill the 10 BCD bytes. One more digit would spill into the
        // capability/configuration id.
        if (digits > MAX_BCD_BYTES * 2)
            throw new ArrayIndexOutOfBoundsException();
        for (int i = 0; i < digits; i++) {
            // "123" packs as 0x21, 0xF3: the odd digit count leaves an F in the last high nibble.
            int nibble = charToBCDNibble(number.charAt(i));
            int idx = bcdStart + i / 2;
            if ((i & 1) == 0)
                b[idx] = (byte)(0xf0 | nibble);             // low nibble first, F fills the high
            else
                b[idx] = (byte)((b[idx] & 0x0f) | (nibble << 4));
        }
        // 5 digits take 3 BCD bytes, giving a length of 4.
        b[alphaLen] = (byte)(1 + (digits + 1) / 2);
        b[alphaLen + 1] = (byte)ton;
        return b;
    }

    /**
     * Digits, then '*', '#', ',' and ';' as 0xA-0xD, the reverse of ATDriver's BCD decoding.
     */
    private static int charToBCDNibble(char ch)
    {
        // Characters other than these four are taken as decimal digits.
        switch (ch) {
            case '*': return 0xa;
            case '#': return 0xb;
            case ',': return 0xc;
            case ';': return 0xd;
            default:  return ch - '0';
        }
    }
}
