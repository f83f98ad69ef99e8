/*
 * Drives one AT-command channel to a modem. A ModemReader thread reads lines from the channel's
 * input stream, and the command methods write a command and then pull reply lines from that reader
 * until a final result such as OK arrives. While a command is in progress, the reader queues lines
 * for the waiting caller; at other times it passes them to handleUnsolicitedResponse, which
 * subclasses override. Commands can also be queued to an AsyncSender thread that runs them in
 * order and posts each result with an Event. Static helpers parse response lines, build and parse
 * AT+CRSM SIM file commands, and convert GSM 7-bit, packed BCD and hex encodings. init must be
 * called to start the reader before any command, and commands must not be sent from the reader
 * thread.
 */
package danger.system;

import danger.app.Event;
import danger.app.IPCMessage;
import danger.io.ATInterface;
import danger.util.DEBUG;
import danger.util.NETDEBUG;
import danger.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedOutputStream;
import java.util.Vector;

public class ATDriver {

    /**
     * Lock shared by all instances; it guards sLongTimeout, sHasSentTimeout and each instance's
     * mLongTimeout.
     */
    static Object sSync = new Object();
    /**
     * Number of drivers whose pending command asked for the long timeout; while it is above zero,
     * GetNextLine on every channel waits ATTIME_OUT_LONG instead of ATTIME_OUT_SHORT.
     */
    protected static int sLongTimeout;
    /**
     * Set once a timeout has been reported to SysApp, so that later timeouts on any channel are
     * not reported again; openOnStream clears it whenever a channel is (re)opened.
     */
    protected static boolean sHasSentTimeout = false;
    /**
     * Bit set of DEBUG_FLAG_* values consulted by showATLogging; every constructor reloads it from
     * Settings and setDebugFlags stores it back.
     */
    static int sDebugFlags;
    public static final int DEBUG_FLAG_UNSOL   = 1;
    public static final int DEBUG_FLAG_CH1   = 2;
    public static final int DEBUG_FLAG_CH2   = 4;
    public static final int DEBUG_FLAG_CH3   = 8;
    public static final int DEBUG_FLAG_CH4   = 16;
    /**
     * Drivers built with the channel constructor, scanned by safeToEnterSleep; access is guarded
     * by synchronizing on the Vector itself.
     */
    static Vector sInstances = new Vector();
    /**
     * Instruction codes passed as the first AT+CRSM argument; makeCRSMCommand writes them in
     * decimal.
     */
    static final int INS_SELECT = 0xa4;
    static final int INS_GET_RESPONSE = 0xc0;
    static final int INS_READ_BINARY = 0xb0;
    static final int INS_UPDATE_BINARY = 0xd6;
    static final int INS_READ_RECORD = 0xb2;
    static final int INS_UPDATE_RECORD = 0xdc;
    static final int INS_STATUS = 0xf2;
    /**
     * Record mode passed as the second offset of READ RECORD and UPDATE RECORD, so the first
     * offset is taken as an absolute, 1-based record number.
     */
    static final int REC_MODE_ABS = 4;
    /**
     * Number of bytes requested with GET RESPONSE; the SIM readers take the file size from bytes 2
     * and 3 of this reply and the record size from byte 14.
     */
    static final int EF_SELECT_RESPONSE_SIZE = 15;
    /**
     * Status word 1 that every SIM helper requires; any other value becomes ATDriverError(2).
     */
    static final int SW1_COMMAND_SUCCESSFUL = 0x90;
    static final int EVENT_ON_WAKEUP = 1;

    /**
     * Creates the reader under the driver lock, so repeated calls start only one thread. A driver
     * built with a channel number still has null streams at this point, so the reader's first
     * ReadLine returns null, and that close path is what calls openChannel for the first time.
     */
    public void init() {
        synchronized(this) {
            if (mReader == null) {
                mReader = new ModemReader();
            }
        }
    }

    /**
     * Subclass hooks, empty here: onChannelClose runs on the reader thread after the stream ends,
     * and onChannelAvailable runs from openOnStream once the new streams are set. Their callers
     * catch and log any exception they throw.
     */
    protected void onChannelClose() {}
    protected void onChannelAvailable() {}

    /**
     * Runs on the reader thread after a stream ends. It drops the old interface, moves to
     * STATE_OPENING, asks Hardware for this channel's interface and, on success, moves to
     * STATE_AVAILABLE and installs the interface's streams. If the interface can't be obtained,
     * the state becomes STATE_RADIO_NOT_PRESENT and ATDriverError(1) is thrown, which makes the
     * reader thread exit. Each state change is followed by notifyAll so that threads waiting on
     * the driver's monitor see it.
     */
    private final void openChannel() throws ATDriverError {
        synchronized(this) {
            /*
                we're resetting our state, detach from the interface driver
            */
            if (mATInterface != null) {
                // The streams are cleared along with the interface, so a write in this window hits
                // the NullPointerException path and fails with ATDriverError(0) instead of using
                // the closed interface.
                mATInterface.close();
                mATInterface = null;
                mInStream = null;
                mOutStream = null;
            }

            /*
                mark that we're opening -- bumps us out of radio not present
                state (used by phone driver to free up any potential locks
                held from before it called ATDriver).
            */
            mState = STATE_OPENING;
            notifyAll();
        }

        /*
            try the accessor and go to the radio not present state if we can't
                even open the device
        */
        try {
            // Called outside the driver lock, so other threads can take the lock while the
            // interface is being obtained.
            mATInterface = Hardware.getATInterface(mChannel);
        }
        catch (Exception e) {
            synchronized(this) {
                mState = STATE_RADIO_NOT_PRESENT;
                notifyAll();
            }
            NETDEBUG.p("ATDriver.OpenChannel: channel ["+mDebugChannelName+"] radio not present", 1);
            throw new ATDriverError(1);
        }

        /*
            mark ATDriver as available & open the streams on the interface
        */
        synchronized(this) {
            mState = STATE_AVAILABLE;
            notifyAll();
        }

        openOnStream(mATInterface.getInputStream(), mATInterface.getOutputStream());
    }

    /**
     * Installs new streams and lets the subclass react. Clearing sHasSentTimeout first means the
     * next timeout on any channel is reported again after a reopen.
     */
    private final void openOnStream(InputStream istr, OutputStream ostr) {
        synchronized(sSync) {
            sHasSentTimeout = false;
        }
        synchronized(this) {
            mInStream = istr;
            mOutStream = ostr;
        }
        try {
            NETDEBUG.p("PMD["+mDebugChannelName+"] OnChannelAvailable", 1);
            onChannelAvailable();
        }
        catch (Throwable e) {
            NETDEBUG.p("ATDriver: Exception during OnChannelAvailable", 1);
            e.printStackTrace();
        }
    }

    /**
     * Splits the payload after the first ':' into typed fields, one per format character: 's' adds
     * a String (quoted or bare), 'i' an Integer, 'r' an int[2] read from "(low-high)", and '?'
     * skips a field. Returns null when the line has no colon, and on a malformed field returns
     * only the fields parsed so far. For example, format "iis" with +CRSM: 144,0,"6F40" gives
     * [144, 0, "6F40"].
     */
    public static Vector parseResponseLine(String format, String lin) {
        Vector rv = new Vector();
        int linLen = lin.length();
        int formatLen = format.length();
        int linIdx = lin.indexOf(':');
        int ii;

        /* Make sure we are at the payload portion.  A command should not have been echoed */
        if (linIdx < 0)
            return null;
        // Steps past the colon; the spaces after it are skipped before the first field.
        linIdx++;

        /* skip white space */
        while (linIdx < linLen && lin.charAt(linIdx) == ' ')
            linIdx ++;

        /* go forward and parse the fields */
        for (int formatIdx = 0; formatIdx < formatLen; formatIdx++) {
            boolean fEmptyAllowed = true;

            /* for any fields past the first one, skip up to the comma and the white space after it */
            if (formatIdx != 0) {
                // Before each field after the first, this skips the rest of the previous field up
                // to its comma, then any spaces after the comma. If the line ends without a comma,
                // fEmptyAllowed stays false and a missing trailing field adds nothing. A '?' field
                // consumes nothing itself; this skip is what moves past it.
                boolean fSeenComma = false;

                while (linIdx < linLen && (!fSeenComma || lin.charAt(linIdx) == ' ')) {
                    if (lin.charAt(linIdx) == ',')
                        fSeenComma = true;
                    linIdx++;
                }
                fEmptyAllowed = fSeenComma;
            }

            /* empty string case */
            if (linIdx >= linLen) {
                // At the end of the line, an 's' field is recorded as "" only if a comma
                // introduced it or it is the first field, and parsing then stops. An 'i' or 'r'
                // field at the end adds nothing.
                if (fEmptyAllowed && format.charAt(formatIdx) == 's')
                    rv.addElement("");
                
                /* we hit the end */
                break;
            }

            switch (format.charAt(formatIdx)) {
                /* string */
                case 's':
                    // A bare token runs to the next comma or to the end of the line and is kept as
                    // it is, including any spaces.
                    if (lin.charAt(linIdx) != '\"') { /* non-quoted token */
                        int startIdx = linIdx;
                        while (linIdx < linLen && lin.charAt(linIdx) != ',')
                            linIdx++;
                        if (linIdx > startIdx) {
                            rv.addElement(lin.substring(startIdx, linIdx));
                        }
                        else {
                            rv.addElement("");
                        }
                    }
                    else { /* quoted token */
                        // Quoted token: the text between the quotes is kept without them. With no
                        // closing quote the line counts as malformed and the fields so far are
                        // returned. Otherwise the index then moves past the closing quote.
                        int startIdx;

                        linIdx++;
                        startIdx = linIdx;
                        while (linIdx < linLen && lin.charAt(linIdx) != '\"')
                            linIdx++;

                        /* if we didn't hit the end-quote, we have a bad line */
                        if (linIdx == linLen)
                            return rv;

                        /* set the string only if the token isn't blank */
                        if (linIdx > startIdx)
                            rv.addElement(lin.substring(startIdx, linIdx));
                        else if (linIdx == startIdx)
                            rv.addElement("");
                        linIdx++;
                    }
                break;

                /* integer */
                case 'i':
                {
                    int startIdx = linIdx;
                    // toIntNextIndex gives the value in slot 0 and the index after the digits in
                    // slot 1. An unchanged index means no digits were found, which ends parsing
                    // with the fields so far.
                    int vals[] = StringUtils.toIntNextIndex(lin, linIdx);
                    Integer i = new Integer(vals[0]);
                    if (startIdx == vals[1]) /* no valid integer at this point */
                        return rv;
                    linIdx = vals[1];
                    rv.addElement(i);
                } 
                break;

                /* range (1-12) */
                case 'r':
                {
                    // Range field: "(1-12)" adds int[]{1, 12}. Each step checks for the end of the
                    // line first, because charAt would throw past it. A missing '(', number, '-'
                    // or ')' returns the partial result. The ')' is left for the next field's
                    // comma skip.
                    int rLow;
                    int rHigh;

                    /* scan forward to the initial pointer for the range */
                    if (lin.charAt(linIdx) != '(')
                        return rv;
                    linIdx++;
                    if (linIdx >= linLen)
                        return rv;

                    /* parse the low range */
                    int vals[] = StringUtils.toIntNextIndex(lin, linIdx);
                    if (linIdx == vals[1])
                            return rv;
                    linIdx = vals[1];
                    rLow = vals[0];

                    if (linIdx >= linLen)
                        return rv;

                    /* we should have seen the dash */
                    if (lin.charAt(linIdx) != '-')
                        return rv;
                    linIdx++;
                    if (linIdx >= linLen)
                        return rv;

                    /* parse the high range */
                    int startIdx = linIdx;
                    vals = StringUtils.toIntNextIndex(lin, linIdx);
                    if (startIdx == vals[1])
                        return rv;
                    linIdx = vals[1];
                    rHigh = vals[0];
                    if (linIdx >= linLen)
                        return rv;

                    /* make sure the next char is the close paren */
                    if (lin.charAt(linIdx) != ')')
                        return rv;

                    /* add the range as an array to the vector */
                    int range[] = {rLow, rHigh};
                    rv.addElement(range);
                }
                break;

                // Placeholder field: nothing is parsed or added, and the next field's comma skip
                // passes over its text.
                case '?':
                break;
            }
        }

        return rv;
    }

    /**
     * Reads byteLen bytes from byteStart as an unsigned big-endian integer; for example, bytes
     * 0x01, 0x2C give 0x012C = 300. The & 0xff stops a byte's sign extension from setting high
     * bits, and with more than four bytes the first ones shift out of the int.
     */
    public static int unpackToInt(byte b[], int byteStart, int byteLen) {
        int rv = 0;
        for (int idx = byteStart; idx - byteStart < byteLen; idx++) {
            int i = b[idx] & 0x000000ff;
            rv <<= 8;
            rv |= i;
        }
        return rv;
    }

    /**
     * Maps a BCD nibble to its dialling character: 0-9 become digits and 0xA to 0xD become '*',
     * '#', ',' and ';'. Any other value gives char 0, which the caller drops.
     */
    private static final char BCDNibbleToChar(byte nibble) {
        if (nibble >= 0 && nibble <= 9)
            return (char)('0' + nibble);
        else {
            switch (nibble) {
                case 0xa: return '*';
                case 0xb: return '#';
                case 0xc: return ',';
                case 0xd: return ';';
            }
        }
        return 0;
    }

    /**
     * Decodes a packed BCD phone number from b[idx] up to but not including b[len], so len is an
     * end index. Each byte holds the earlier digit in its low nibble and the next digit in its
     * high nibble, and a nibble of 0xF ends the number. For example, bytes 0x21, 0x43, 0xF5 decode
     * to "12345", and with typeOfAddr 0x91 (TOA_International) the result becomes "+12345".
     */
    public static String EFPhoneNumberToString(byte b[], int idx, int len, byte typeOfAddr) {
        StringBuffer rv = new StringBuffer((len - idx) / 2);
        
        for (int idx2 = idx; idx2 < len; idx2++) {
            if ((b[idx2] & 0x0f) == 0x0f) /* end of number */
                break;
            char ch = BCDNibbleToChar((byte)((b[idx2] & 0x0f) | 0x00));
            if (ch > 0)
                rv.append(ch);
            if ((b[idx2] & 0xf0) == 0xf0) /* end of number */
                break;
            ch = BCDNibbleToChar((byte)(((b[idx2] >> 4) & 0x0f) | 0x00));
            if (ch > 0)
                rv.append(ch);
        }

        // The '+' is added only to a non-empty number. The & 0xff lets the comparison match 0x91,
        // which is negative as a Java byte.
        if ((typeOfAddr & 0xff) == 0x91 && rv.length() > 0) /* international number */
            rv.insert(0, '+');

        return rv.toString();
    }


    /**
     * Default 7-bit alphabet: the character at index n is the one for septet n. An entry holding
     * char 0 marks the escape position, and the septet that follows an escape is looked up in
     * sNewGSMTable1.
     */
    static final String sNewGSMTable0 =
        /*   0 */"@\u00a3$\u00a5\u00e8\u00e9\u00f9\u00ec\u00f2\u00c7\n\u00d8\u00f8\r\u00c5\u00e5\u0394_\u03a6\u0393\u039b\u03a9\u03a0\u03a8\u03a3\u0398\u039e\0\u00c6\u00e6\u00df\u00c9 !\"#\u00a4%&'()*+,-./0123456789:;<=>?\u00a1ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00d6\u00d1\u00dc\u00a7\u00bfabcdefghijklmnopqrstuvwxyz\u00e4\u00f6\u00f1\u00fc\u00e0";
    /**
     * Extension table indexed by the septet that follows an escape; positions with no character
     * hold a space. getExt7BitValue and isIn7BitAlphabet search it with indexOf.
     */
    static final String sNewGSMTable1 =
        /*   0 */"          \n         ^      \0            {}     \\            [~] |                                    \u20ac                          ";

    /**
     * Decodes an unpacked 7-bit string, one septet per byte, from b[idx] up to just before b[len].
     * A first byte with its high bit set gives "". A 0xFF byte ends the text early. An escape
     * septet is combined with the next byte through sNewGSMTable1, and an escaped zero becomes a
     * space.
     */
    public static String EFStringToString(byte b[], int idx, int len) {
        StringBuffer rv = new StringBuffer();

        if ((b[idx] & 0x80) != 0)
            return ""; /* UCS2 unsupported */

        for (int idx2 = idx; idx2 < len; idx2++) {

            /* end check for 0xff */
            if ((b[idx2] & 0xff) == 0xff)
                break;

            // Masking off the high bit keeps every byte a 7-bit index into the default table.
            int ch = b[idx2] & 0x7f;  /* GSM Default */
            if (sNewGSMTable0.charAt(ch) == 0) {
                idx2++;
                int ch2 = b[idx2] & 0x7f;
                if (ch2 == 0) {
                    rv.append(' ');
                }
                else {
                    char ch3 = sNewGSMTable1.charAt(ch2);
                    rv.append(ch3);
                }
            }
            else {
                rv.append(sNewGSMTable0.charAt(ch));
            }
        }
        return rv.toString();
    }

    /**
     * Reverse of EFStringToString: writes one byte per character into b[idx..endIdx) and fills the
     * rest with 0xFF. An extended character takes two bytes, the escape and its extension-table
     * index, so "a{" needs three bytes. Running past endIdx throws ArrayIndexOutOfBoundsException,
     * with the bytes before it already written. A character found in neither table is written as
     * the escape value returned by get7BitValue.
     */
    public static void stringToEFString(byte b[], int idx, int endIdx, String value) {
        int valueSize = value.length();
        int destIdx = idx;

        /* GSM Default */
        int escape = 0x1b;
        
        for (int idx2 = 0; idx2 < valueSize; idx2++) {
            char ch = value.charAt(idx2);
            if (isExtendedCharacter(ch)) {
                if (destIdx >= endIdx)
                    throw new ArrayIndexOutOfBoundsException();
                b[destIdx++] = (byte)escape;
                if (destIdx >= endIdx)
                    throw new ArrayIndexOutOfBoundsException();
                b[destIdx++] = (byte)getExt7BitValue(ch);
            }
            else {
                if (destIdx >= endIdx)
                    throw new ArrayIndexOutOfBoundsException();
                b[destIdx++] = (byte)get7BitValue(ch);
            }
        }

        // Padding with 0xFF writes the terminator that EFStringToString stops at.
        if (destIdx < endIdx) {
            while (destIdx < endIdx)
                b[destIdx++] = (byte)0xff;
        }
    }

    /**
     * Extracts the septet that starts bitOffset bits into b, counting bits from the least
     * significant end of each byte, as packed 7-bit text stores them. At bit offset 10, for
     * example, the low six bits come from byte 1 shifted right by 2 and the seventh from the
     * lowest bit of byte 2. At an in-byte offset of 0 or 1, the septet fits inside a single byte.
     */
    static byte sevenBitsAtBitOffset(byte b[], int bitOffset) {
        int byteIndex = bitOffset >> 3;
        int nibbleOffset = bitOffset & 0x7;

        byte rv = 0;

        if (nibbleOffset == 0) {
            rv = b[byteIndex];
            rv &= 0x7f;
        }
        else {
            /*
                shift the bits at the offset down and drop the
                sign-extended high bits
            */
            int mask = (b[byteIndex] >> nibbleOffset) & (0xff >> nibbleOffset);

            int maskedValue = mask;

            if (nibbleOffset > 1) {
                // b[byteIndex + 1] exists for every offset decode8BitTo7BitString passes, because
                // it keeps offsets at or below b.length * 8 - 7.
                rv = (byte)(maskedValue | (b[byteIndex + 1] << (8 - nibbleOffset)));
            }
            else {
                rv = (byte)maskedValue;
            }
            rv &= 0x7f;
        }
        return rv;
    }

    /**
     * Decodes packed 7-bit text starting at the first bit of b[byteIdx].
     */
    public static String decode8BitTo7BitString(byte b[], int byteIdx, int eightBitCount) {
        return decode8BitTo7BitString(b, byteIdx, eightBitCount, 0);
    }

    /**
     * Decodes eightBitCount septets of packed 7-bit text, starting bitOffset bits into b[byteIdx].
     * bitEnd is the start bit of the last septet: byteIdx 0, offset 0 and 8 septets give bitEnd
     * 49, so septets start at bits 0, 7, ..., 49 and fill seven bytes. bitEnd is clamped to the
     * last start that still leaves seven bits in b, so a count larger than the data stops at the
     * end of the array.
     */
    public static String decode8BitTo7BitString(byte b[], int byteIdx, int eightBitCount, int bitOffset) {
        StringBuffer rv = new StringBuffer();
        int bitIdx = byteIdx * 8 + bitOffset;
        int bitEnd = bitIdx + (eightBitCount * 7) - 7;
        int availBits = b.length * 8 - 7;

        /* take the smaller of the two */
        if (availBits < bitEnd)
            bitEnd = availBits;

        while (bitIdx <= bitEnd) {
            byte ch = sevenBitsAtBitOffset(b, bitIdx); /* GSM Default */
            // An escape septet is paired with the next septet. If the escape is the last septet,
            // it is dropped, and an escaped zero gives a space.
            if (sNewGSMTable0.charAt(ch) == 0) {
                bitIdx += 7;
                if (bitIdx > bitEnd)
                    break;
                int ch2 = sevenBitsAtBitOffset(b, bitIdx);
                if (ch2 == 0) {
                    rv.append(' ');
                }
                else {
                    char ch3 = sNewGSMTable1.charAt(ch2);
                    /* codes missing from the extension table fall back to the default table */
                    if (ch3 == ' ')
                        rv.append(sNewGSMTable0.charAt(ch2));
                    else
                        rv.append(ch3);
                }
            }
            else {
                rv.append(sNewGSMTable0.charAt(ch));
            }
            bitIdx += 7;
        }
        return rv.toString();
    }

    /**
     * Packs the string into septets, least significant bits first, and returns the packed bytes as
     * uppercase hex, two digits per byte. Each septet is ORed in above the bits already buffered
     * and each complete byte is emitted, so 8 characters give 56 bits, seven bytes and 14 digits,
     * with nothing left over. An extended character adds an escape septet before its extension
     * index, so it counts as two septets.
     */
    public static String encode7bitTo8BitString(String stringToEncode) {
        int bytesEncoded = stringToEncode.length();
        StringBuffer eightBitStringBuffer = new StringBuffer(bytesEncoded * 2);
        int bitBuffer = 0;
        int bitsInBuffer = 0;

        /* GSM Default */
        int escapeValue = 0x1b;

        for (int i = 0; i < bytesEncoded; i++) {
            char value;
            if (isExtendedCharacter(stringToEncode.charAt(i))) {
                // Masking to seven bits stops one septet from spilling into the next.
                escapeValue &= (~0x80);
                bitBuffer |= (escapeValue << bitsInBuffer);
                bitsInBuffer += 7;
                value = getExt7BitValue(stringToEncode.charAt(i));
            }
            else {
                value = get7BitValue(stringToEncode.charAt(i));
            }
            value &= (~0x80) ;
            bitBuffer |= (value << bitsInBuffer);

            bitsInBuffer += 7;  /* add 7 bits to the buffer */

            /* pull out bytes and truncate as necessary */
            while (bitsInBuffer >= 8) {
                char ch = (char)(bitBuffer & 0xff);
                eightBitStringBuffer.append(toHexString(ch,2));
                bitBuffer >>>= 8;
                bitsInBuffer -= 8;
            }
        }

        /* if we have not output all the bits, add in the extra bits */
        if (bitsInBuffer > 0) {
            eightBitStringBuffer.append(toHexString(bitBuffer,2));
        }
        return eightBitStringBuffer.toString();
    }

    /**
     * Characters other than 0-9, a-f and A-F convert to 0 without any error.
     */
    static byte hexCharToByte(char ch) {
        if (ch >= '0' && ch <= '9') {
            return (byte)(ch - '0');
        }
        else if (ch >= 'a' && ch <= 'f') {
            return (byte)(ch - 'a' + 10);
        }
        else if (ch >= 'A' && ch <= 'F') {
            return (byte)(ch - 'A' + 10);
        }
        return 0;
    }

    /**
     * Reads the two hex digits at idx and idx + 1 as one value from 0 to 255.
     */
    static int hexByteToInt(String str, int idx) {
        return (hexCharToByte(str.charAt(idx)) << 4) | hexCharToByte(str.charAt(idx + 1));
    }

    /**
     * Converts len hex digits starting at idx into len / 2 bytes, high digit first; "0A1f" gives
     * {0x0A, 0x1F}.
     */
    public static byte[] hexStringToByteArray(String str, int idx, int len) {
        byte rv[] = new byte[len / 2];
        for (int idx2 = idx; idx2 - idx < len; idx2 += 2) {
            rv[(idx2 - idx) / 2] = (byte)(hexCharToByte(str.charAt(idx2)) << 4 | hexCharToByte(str.charAt(idx2 + 1)));
        }
        return rv;
    }

    /**
     * Only the low four bits are used, so the sign-extended result of rv[idx] >> 4 still gives the
     * correct high digit.
     */
    static char nibbleToHexChar(byte b) {
        if ((b & 0x0f) >= 10)
            return (char)('A' + ((b & 0x0f) - 10));
        else
            return (char)('0' + (b & 0x0f));
    }

    /**
     * Writes two uppercase hex digits per byte, high nibble first; {0x0A, (byte)0xF3} gives
     * "0AF3".
     */
    public static String byteArrayToHexString(byte rv[]) {
        StringBuffer sb = new StringBuffer(rv.length * 2);
        for (int idx = 0; idx < rv.length; idx++) {
            sb.append(nibbleToHexChar((byte)(rv[idx] >> 4)));
            sb.append(nibbleToHexChar(rv[idx]));
        }
        return sb.toString();
    }

    /**
     * Produces hex digits from the least significant up, pads with '0' to minLength and reverses
     * the result. The loop also stops once minLength digits exist, so only the lowest minLength
     * digits are kept: toHexString(0x5, 2) gives "05" and toHexString(0x1A3, 2) gives "A3".
     */
    public static String toHexString(int i, int minLength) {
        StringBuffer rv = new StringBuffer(minLength);
        int value;
        int remainder = 0;
        int divisor = 0; 

        value = i;
        do {
            remainder = value % 16;
            value /= 16;
            if (remainder > 9)
                rv.append((char)('A' + remainder - 10));
            else
                rv.append((char)('0' + remainder));
        } while (value > 0 && rv.length() < minLength);

        /* pad as necessary */
        while (rv.length() < minLength) {
            rv.append('0');
        }

        return rv.reverse().toString();
    }

    /**
     * Characters the encoders write as an escape septet followed by their sNewGSMTable1 index.
     */
    public static boolean isExtendedCharacter(char ch) {
        if (ch == '|'
            || ch == '^'
            || ch == '{'
            || ch == '}'
            || ch == '\\'
            || ch == '['
            || ch == ']'
            || ch == '~'
            || ch == '\u20ac')
        {
            return true;
        }
        return false;
    }

    /**
     * Returns the index of ch in the default table; a character that isn't found is encoded as
     * 0x1b, the same value the encoders write as their escape septet.
     */
    public static char get7BitValue(char ch) {
        int ch2 = sNewGSMTable0.indexOf(ch);
        if (ch2 < 0)
            return 0x1b; /* map unimplemented chars to the escape code */
        return (char)ch2;
    }

    /**
     * Returns the index of ch in the extension table, or the code of '?' when ch isn't there.
     */
    public static char getExt7BitValue(char ch2) {
        int ch = sNewGSMTable1.indexOf(ch2);
        if (ch < 0)
            return '?';
        return (char)ch;
    }

    /**
     * True when ch appears in either table.
     */
    public static boolean isIn7BitAlphabet(char ch) {
        return (sNewGSMTable0.indexOf(ch) >= 0 || sNewGSMTable1.indexOf(ch) >= 0) ? true : false;
    }

    /**
     * squelch and unsquelch nest as a counter: AT lines are logged only while it is at zero or
     * below, so each squelch needs a matching unsquelch.
     */
    public void squelchDebugMessages() {
        synchronized(this) {
            mDebugQuiet++;
        }
    }

    public void unsquelchDebugMessages() {
        synchronized(this) {
            mDebugQuiet--;
        }
    }

    /**
     * Marks this driver's next command for the long timeout. The instance flag records the
     * request, and the shared count raises every channel's wait to ATTIME_OUT_LONG. The finally
     * block of each send method clears the flag and lowers the count, so the long wait lasts for
     * that one command.
     */
    public void setNextCommandLongTimeout() {
        synchronized (sSync) {
            mLongTimeout = true;
            sLongTimeout++;
        }
    }

    /**
        Reports whether the modem is turned on.  This indicates whether the
        state is other than STATE_RADIO_NOT_PRESENT.
    */
    public boolean isRadioFunctioning() {
        return ((mState != STATE_RADIO_NOT_PRESENT));
    }

    /**
     * True once openChannel has installed streams (STATE_AVAILABLE) or the client has finished its
     * init sequence (STATE_INITIALIZED).
     */
    public boolean isChannelAvailable() {
        return ((mState == STATE_AVAILABLE || mState == STATE_INITIALIZED));
    }

    /**
     * Moves STATE_AVAILABLE to STATE_INITIALIZED and wakes threads waiting on the driver. In any
     * other state it only logs a warning, so a call before the channel opens, or a second call,
     * changes nothing.
     */
    public void initSequenceComplete() {
        synchronized(this) {
            if (mState != STATE_AVAILABLE) {
                DEBUG.p("ATDriver: WARN: InitSequenceComplete called in invalid state");
                return;
            }
            DEBUG.p("PMD["+mDebugChannelName+"]: STATE_INITIALIZED");
            mState = STATE_INITIALIZED;
            notifyAll();
        }
    }

    /*
        This is the typical method for sending a command to the modem
        when there is no data expected.  The method writes the line
        and waits for the response to be OK
    */
    final static int ATTIME_OUT_SHORT = 90000;
    /**
     * Milliseconds GetNextLine waits before each timeout check: 90 s normally, and 120 s while any
     * driver has a long-timeout command pending.
     */
    final static int ATTIME_OUT_LONG = 120000;
    final static int ATCHATTER_PRIORITY = 0;

    /**
     * Sends a command whose only reply is a final result. A call from the reader thread is refused
     * with ATDriverError(5), because that thread must keep reading to deliver the reply. Under the
     * driver lock, the reader is switched to queueing before the write, so no reply line is
     * dispatched as unsolicited. Error results throw ModemErrorResult, while OK or NO CARRIER end
     * the wait without error. The finally block restores auto-handling and releases any long
     * timeout even when the command fails.
     */
    public void sendCommand(String command, boolean fAllowUnsolicited) throws ATDriverError {
        if (mReader.mReaderThread == Thread.currentThread()) {
            DEBUG.p("PMD["+mDebugChannelName+"] ASSERT: Can't Write from reader thread");
            throw new ATDriverError(5);
        }

        // Holding the driver lock for the whole exchange stops commands from different threads
        // from interleaving on the channel; AsyncSender holds the same lock, so queued commands
        // take their turn the same way.
        synchronized(this) {

            stopAutoHandleResponse();
            try {
                write(command);
                waitForResponseString("OK", fAllowUnsolicited);
            }
            finally {
                mReader.ResumeAutoHandleResponse();
                if (mLongTimeout) {
                    synchronized(sSync) {
                        mLongTimeout = false;
                        sLongTimeout--;
                    }
                }
            }
        }
    }

    public void sendCommand(String command) throws ATDriverError {
        sendCommand(command,  false);
    }

    /*
        This variant of sendCommand is used when we are expecting a response
        and we don't know the precise text of the response.  String responseMatch
        is matched using String.startsWith
    */
    public String sendCommandGetResponse(String command, String responseMatch) throws ATDriverError {
        // Waits for the first line starting with responseMatch, then for the OK after it. If a
        // final result such as OK arrives first, responseLine stays null and ATDriverError(2) is
        // thrown after the lock is released; modem error lines throw from inside the wait.
        String responseLine = null;

        if (mReader.mReaderThread == Thread.currentThread()) {
            DEBUG.p("PMD["+mDebugChannelName+"] ASSERT: Can't Write from reader thread");
            throw new ATDriverError(5);
        }

        synchronized(this) {
            stopAutoHandleResponse();
            try {
                write(command);
                responseLine = waitForResponseString(responseMatch, false);
                if (responseLine != null)
                    waitForResponseString("OK", false);
            }
            finally {
                mReader.ResumeAutoHandleResponse();
                if (mLongTimeout) {
                    synchronized(sSync) {
                        mLongTimeout = false;
                        sLongTimeout--;
                    }
                }
            }
        }

        if (responseLine == null)
            throw new ATDriverError(2);

        return responseLine;
    }

    /*
        This variant of sendCommand is used when the expected response to a
        command is a string of numbers.
    */
    public String sendCommandGetNumericResponse(String command) throws ATDriverError {
        // Like sendCommandGetResponse, except the reply is the first line that begins with a
        // digit. Lines from the reader are never empty, because ReadLine skips blank lines, so
        // charAt(0) always exists.
        String responseLine = null;

        if (mReader.mReaderThread == Thread.currentThread()) {
            DEBUG.p("PMD["+mDebugChannelName+"] ASSERT: Can't Write from reader thread");
            throw new ATDriverError(5);
        }

        synchronized(this) {
            stopAutoHandleResponse();
            try {
                write(command);
                for(;;) {
                    responseLine = mReader.GetNextLine();
                    // Non-numeric lines go through final-result handling: OK or NO CARRIER end the
                    // loop with no result, error results throw, and anything else is dispatched as
                    // unsolicited.
                    if (Character.isDigit(responseLine.charAt(0)) == false) {
                        if (handleFinalOrUnsolicitedResponse(responseLine, false) == true) {
                            responseLine = null;
                            break;
                        }
                    }
                    else {
                        break;
                    }
                }
                if (responseLine != null)
                    waitForResponseString("OK", false);
            }
            finally {
                mReader.ResumeAutoHandleResponse();
                if (mLongTimeout) {
                    synchronized(sSync) {
                        mLongTimeout = false;
                        sLongTimeout--;
                    }
                }
            }
        }

        if (responseLine == null)
            throw new ATDriverError(2);

        return responseLine;

    }

    /**
     * Collects every line that starts with responseMatch until the final OK.
     */
    public String[] sendCommandGetMultilineResponse(String command, String responseMatch) throws ATDriverError {
        return internalSendCommandGetMultilineResponse(command, responseMatch, false);
    }

    /**
     * Same, but each matching header line has the line after it appended after a "\r", for replies
     * where data follows the header on a line of its own.
     */
    public String[] sendCommandGetMultilinePlusPDUResponse(String command, String responseMatch) throws ATDriverError {
        return internalSendCommandGetMultilineResponse(command, responseMatch, true);
    }

    /**
     * Gathers matching lines in order until waitForResponseString returns null at OK or NO
     * CARRIER, so a reply with no matches gives an empty array rather than an error. With fGetPDU,
     * the line after each header is read as it is, without being checked for a final result.
     */
    public String[] internalSendCommandGetMultilineResponse(String command, String responseMatch, boolean fGetPDU) throws ATDriverError {
        String responseLine = null;
        Vector multiResponse = new Vector();

        if (mReader.mReaderThread == Thread.currentThread()) {
            DEBUG.p("PMD["+mDebugChannelName+"] ASSERT: Can't Write from reader thread");
            throw new ATDriverError(5);
        }

        synchronized(this) {
            stopAutoHandleResponse();
            try {
                write(command);
                responseLine = waitForResponseString(responseMatch, false);
                while (responseLine != null) {
                    if (fGetPDU) {
                        responseLine += "\r" + mReader.GetNextLine();
                    }
                    multiResponse.addElement(responseLine);
                    responseLine = waitForResponseString(responseMatch, false);
                }
            }
            finally {
                mReader.ResumeAutoHandleResponse();
                if (mLongTimeout) {
                    synchronized (sSync) {
                        mLongTimeout = false;
                        sLongTimeout--;
                    }
                }
            }
        }

        String rv[] = new String[multiResponse.size()];
        multiResponse.copyInto(rv);
        return rv;
    }

    /**
     * One queued asynchronous command: the command text, the kind of reply (TYPE_*), the prefix
     * the reply must start with, and an optional Event used to post the result. The two-argument
     * constructor makes a command with no reply.
     */
    class AsyncRecord {
        static final int TYPE_NO_RESPONSE = 1;
        static final int TYPE_ONE_RESPONSE = 2;
        static final int TYPE_MULTI_RESPONSE = 3;

        Event event;
        String command;
        String responseMatch;
        int type;

        AsyncRecord(Event e, String _command) {
            event = e;
            command = _command;
            type = TYPE_NO_RESPONSE;
        }
        AsyncRecord(Event e, String _command, int _type, String _responseMatch) {
            event = e;
            command = _command;
            type = _type;
            responseMatch = _responseMatch;
        }
    }

    /**
     * FIFO queue of AsyncRecord; its own monitor guards both the queue and mAsyncSender.
     */
    Vector mAsyncRecords;
    /**
     * The running sender, or null when no sender is running.
     */
    AsyncSender mAsyncSender;

    /**
     * Thread body that drains mAsyncRecords while holding the driver lock, so synchronous commands
     * from other threads wait until the queue is empty. Each record runs through the matching
     * synchronous method. The Event's argument is then replaced by an ATDriverAsyncResult holding
     * the old argument, the result (null for commands with no reply) and any ATDriverError, and
     * the Event is sent to its listener.
     */
    class AsyncSender implements Runnable {
        boolean mStarted;

        public void run() {
            /*
                hold the driver lock while draining the async queue
            */
            synchronized(ATDriver.this) {
                // Startup is signalled only once the driver lock is held, so by the time
                // dispatchAsyncRecord returns, the sender already owns the channel.
                synchronized(this) {
                    mStarted = true;
                    notify();
                }

                for(;;) {
                    AsyncRecord rec;
                    Object result = null;

                    /*
                        get the next command to send (or quit)
                    */
                    synchronized(mAsyncRecords) {
                        // Clearing mAsyncSender inside the queue lock means a dispatcher either
                        // finds a sender that will still take its record or sees null and starts a
                        // new one.
                        if (mAsyncRecords.size() == 0) {
                            mAsyncSender = null;
                            return;
                        }
                        rec = (AsyncRecord)mAsyncRecords.elementAt(0);
                        mAsyncRecords.removeElementAt(0);
                    }

                    /*
                        send the command
                    */
                    try {
                        switch (rec.type) {
                            case AsyncRecord.TYPE_NO_RESPONSE:
                                sendCommand(rec.command);
                                break;
                            case AsyncRecord.TYPE_ONE_RESPONSE:
                                result = sendCommandGetResponse(rec.command, rec.responseMatch);
                                break;
                            case AsyncRecord.TYPE_MULTI_RESPONSE:
                                result = sendCommandGetMultilineResponse(rec.command, rec.responseMatch);
                                break;
                            default:
                                DEBUG.p("ATDriver: unsupported async type");
                        }
                        if (rec.event != null) {
                            rec.event.argument = new ATDriverAsyncResult(rec.event.argument, result, null);
                        }
                    }
                    catch (ATDriverError e) {
                        if (rec.event != null) {
                            rec.event.argument = new ATDriverAsyncResult(rec.event.argument, null, e);
                        }
                    }

                    /*
                        signal the event, if there was one
                    */
                    if (rec.event != null)
                        rec.event.getListener().sendEvent(rec.event);
                }
            }
        }

        /**
         * Blocks the dispatching thread until run sets mStarted; anything thrown by wait is
         * ignored and the wait repeats.
         */
        void waitForStartup() {
            synchronized(this) {
                while (mStarted == false) {
                    try { wait(); } catch (Throwable e) {}
                }
            }
        }

        private final void this_() {
            mStarted = false;
        }
        AsyncSender() {
            this_();
        }
    }

    /**
     * Queues a record and, if no sender is running, starts one and waits for it to start while
     * still holding the queue lock. The new thread doesn't touch the queue until after it has
     * signalled startup, so this wait can't deadlock on the queue lock.
     */
    private final void dispatchAsyncRecord(AsyncRecord rec) {
        synchronized (mAsyncRecords) {
            mAsyncRecords.addElement(rec);
            if (mAsyncSender == null) {
                mAsyncSender = new AsyncSender();
                new Thread(mAsyncSender, "ATDriver Async").start();
                mAsyncSender.waitForStartup();
            }
        }
        
    }

    /**
     * Queues a command with no reply. If e is null, no result is posted and any error is dropped.
     */
    public void sendCommandAsync(String command, Event e) {
        AsyncRecord rec = new AsyncRecord(e, command);
        dispatchAsyncRecord(rec);
    }

    /**
     * Queues a command whose single reply line starting with responseMatch is posted as a String
     * in the result.
     */
    public void sendCommandGetResponseAsync(String command, String responseMatch, Event e) {
        AsyncRecord rec = new AsyncRecord(e, command, AsyncRecord.TYPE_ONE_RESPONSE, responseMatch);
        dispatchAsyncRecord(rec);
    }

    /**
     * Queues a command whose matching lines are posted as a String[] in the result.
     */
    public void sendCommandGetMultilineResponseAsync(String command, String responseMatch, Event e) {
        AsyncRecord rec = new AsyncRecord(e, command, AsyncRecord.TYPE_MULTI_RESPONSE, responseMatch);
        dispatchAsyncRecord(rec);
    }

    /*
        This must only be called after a CMGS or CMGW
    */
    void waitForSMSPrompt() throws ATDriverError {
        // ReadLine returns "> " as soon as those two characters arrive, since the prompt has no
        // line ending; that is what lets this match succeed.
        waitForResponseString("> ", false);
    }

    /**
     * Sends an SMS command in two parts: the command line, then, after the modem's "> " prompt,
     * the message data followed by the byte 0x1a (Ctrl-Z in ASCII). The whole exchange uses the
     * long timeout. The reply line starting with responseMatch is returned after the closing OK;
     * if a final result comes first, ATDriverError(2) is thrown inside the lock.
     */
    public String sendSMSCommandGetResponse(String command, String responseMatch, String smsdata) throws ATDriverError {
        String responseLine = null;
        
        if (mReader.mReaderThread == Thread.currentThread()) {
            DEBUG.p("PMD["+mDebugChannelName+"] ASSERT: Can't Write from reader thread");
            throw new ATDriverError(5);
        }

        synchronized(this) {
            try {
                stopAutoHandleResponse();
                setNextCommandLongTimeout();
                write(command);
                waitForSMSPrompt();
                write(smsdata);
                write((byte)0x1a);
                responseLine = waitForResponseString(responseMatch, false);
                if (responseLine == null)
                    throw new ATDriverError(2);
                waitForResponseString("OK", false);
            }
            finally {
                resumeAutoHandleResponse();
                if (mLongTimeout) {
                    synchronized(sSync) {
                        mLongTimeout = false;
                        sLongTimeout--;
                    }
                }
            }
        }

        return responseLine;
    }


    /*
        Reads all the records from a SIM EF file
        Returns a Vector of records as byte arrays
    */
    public Vector readSIMEFRecordsAll(int unused, int fileID) throws ATDriverError {
        // Reads every record of a record-based file. GET RESPONSE gives the file size (bytes 2-3)
        // and the record size (byte 14), and records 1 through fileSize / recordSize are then read
        // one at a time. For example, a file size of 0x00B4 = 180 with 30-byte records reads six
        // records. Any status other than success throws ATDriverError(2), and the records read so
        // far are lost.
        int recordSize;
        int fileSize;
        int numRecords;
        Vector readRecords;
        CRSMResponse resp;

        resp = sendCRSMCommand(INS_GET_RESPONSE, fileID, 0, 0, EF_SELECT_RESPONSE_SIZE);

        if (resp.sw1 != SW1_COMMAND_SUCCESSFUL)
            throw new ATDriverError(2);

        recordSize = ATDriver.unpackToInt(resp.response, 14, 1);
        fileSize = ATDriver.unpackToInt(resp.response, 2, 2);
        numRecords = fileSize / recordSize;
        readRecords = new Vector(numRecords);

        for (int idx = 0; idx < numRecords; idx++) {

            // Record numbers are 1-based in absolute mode, hence idx + 1.
            resp = sendCRSMCommand(INS_READ_RECORD, fileID, idx + 1, REC_MODE_ABS, recordSize);
            if (resp.sw1 != SW1_COMMAND_SUCCESSFUL)
                throw new ATDriverError(2);
            readRecords.addElement(resp.response);
        }
        return readRecords;
    }

    /*
        Read a single record from a SIM EF file.
        Returns a byte array
    */
    public byte[] readSIMEFRecord(int unused, int fileID, int recordNumber) throws ATDriverError {
        // Reads one 1-based record, first asking GET RESPONSE for the record size so that the read
        // length matches the file.
        CRSMResponse resp;
        int recordSize;

        resp = sendCRSMCommand(INS_GET_RESPONSE, fileID, 0, 0, EF_SELECT_RESPONSE_SIZE);
        if (resp.sw1 != SW1_COMMAND_SUCCESSFUL)
            throw new ATDriverError(2);
        recordSize = ATDriver.unpackToInt(resp.response, 14, 1);

        resp = sendCRSMCommand(INS_READ_RECORD, fileID, recordNumber, REC_MODE_ABS, recordSize);
        if (resp.sw1 != SW1_COMMAND_SUCCESSFUL)
            throw new ATDriverError(2);

        return resp.response;
    }

    /*
        Write a single record to a SIM EF file
    */
    public void writeSIMEFRecord(int unused, int fileID, int recordNumber, byte record[]) throws ATDriverError {
        // Overwrites one record with the bytes of record, sent as hex; the length comes from the
        // array, not from the file header.
        CRSMResponse resp;

        resp = sendCRSMCommand(INS_UPDATE_RECORD, fileID, recordNumber, REC_MODE_ABS, record);
        if (resp.sw1 != SW1_COMMAND_SUCCESSFUL)
            throw new ATDriverError(2);
    }

    /*
        Read a transparent file.
    */
    public byte[] readSIMEFTransparent(int unused, int fileID) throws ATDriverError {
        // Reads a whole transparent file from offset 0, using the size in bytes 2-3 of the GET
        // RESPONSE reply.
        CRSMResponse resp;
        int fileSize;

        resp = sendCRSMCommand(INS_GET_RESPONSE, fileID, 0, 0, EF_SELECT_RESPONSE_SIZE);
        if (resp.sw1 != SW1_COMMAND_SUCCESSFUL)
            throw new ATDriverError(2);
        fileSize = ATDriver.unpackToInt(resp.response, 2, 2);

        resp = sendCRSMCommand(INS_READ_BINARY, fileID, 0, 0, fileSize);
        if (resp.sw1 != SW1_COMMAND_SUCCESSFUL)
            throw new ATDriverError(2);

        return resp.response;
    }

    /*
        Write a transparent file
    */
    public void writeSIMEFTransparent(int unused, int fileID, byte data[]) throws ATDriverError {
        // Writes data at offset 0 of a transparent file.
        CRSMResponse resp;

        resp = sendCRSMCommand(INS_UPDATE_BINARY, fileID, 0, 0, data);
        if (resp.sw1 != SW1_COMMAND_SUCCESSFUL)
            throw new ATDriverError(2);
    }

    /*
        SIM File ID constants (used to make CRSM calls)
    */
    /**
        SIM DF root
    */
    public final static int DF_ROOT = 0x3F00;
    /**
        SIM Telecom files
    */
    public final static int DF_TELECOM = 0x7F10;
    /**
        SIM GSM files
    */
    public final static int DF_GSM = 0x7F20;
    /**
        SIM DF MEXE files
    */
    public final static int DF_MEXE = 0x5F3C;
    /**
        SIM Phone Numbers (ONs)
    */
    public final static int EF_MSISDN = 0x6f40;
    /**
        IMSI
    */
    public final static int EF_IMSI = 0x6f07;
    /**
        SIM Operator Name
    */
    public final static int EF_OpName = 0x6f14;
    /**
        SIM Short Operator Name
    */
    public final static int EF_OpNameS = 0x6f18;
    /**
        Message Waiting Status
    */
    public final static int EF_MWF = 0x6f11;
    /**
        Call Forwarding Status
    */
    public final static int EF_CFF = 0x6f13;
    /**
        Customer Services Profile
    */
    public final static int EF_CSP = 0x6f15;
    /**
        Mailbox numbers
    */
    public final static int EF_Mailbox = 0x6f17;
    /**
        SIM Service Table
    */
    public final static int EF_SST = 0x6f38;
    /**
        Forbidden PLMNs
    */
    public final static int EF_FPLMN = 0x6f7b;
    /**
        Service Provider Name
    */
    public final static int EF_SPN = 0x6f46;
    /**
        PLMN Network Name
    */
    public final static int EF_PNN = 0x6fC5;
    /**
        Operator PLMN List
    */
    public final static int EF_OPL = 0x6FC6;

    /**
        Type of Address - International
    */
    public final static int TOA_International = 0x91;
    /**
        Type of Address - Unknown
    */
    public final static int TOA_Unknown = 0x81;

    /**
     * Builds an AT+CRSM read command with every argument in decimal and a trailing carriage
     * return. READ RECORD (0xb2) of file 0x6F40, record 1, absolute mode, 30 bytes becomes
     * AT+CRSM=178,28480,1,4,30 followed by \r.
     */
    static String makeCRSMCommand(int command, int fileID, int offset1, int offset2, int dataLength) {
        StringBuffer sb = new StringBuffer("AT+CRSM=");
        sb.append(command);
        sb.append(',');
        sb.append(fileID);
        sb.append(',');
        sb.append(offset1);
        sb.append(',');
        sb.append(offset2);
        sb.append(',');
        sb.append(dataLength);
        sb.append('\r');
        return sb.toString();
    }

    /**
     * Write form: the length is data.length, and the data follows as a quoted uppercase hex
     * string.
     */
    static String makeCRSMCommand(int command, int fileID, int offset1, int offset2, byte data[]) {
        StringBuffer sb = new StringBuffer("AT+CRSM=");
        sb.append(command);
        sb.append(',');
        sb.append(fileID);
        sb.append(',');
        sb.append(offset1);
        sb.append(',');
        sb.append(offset2);
        sb.append(',');
        sb.append(data.length);
        sb.append(',');
        sb.append('\"');
        sb.append(byteArrayToHexString(data));
        sb.append('\"');
        sb.append('\r');
        return sb.toString();
    }

    /**
     * Parses a '+CRSM: sw1,sw2[,"hex"]' line into a CRSMResponse. The line was matched on the
     * "+CRSM:" prefix, so parseResponseLine finds its colon. Fewer than two integers gives
     * ATDriverError(2), and a missing third field leaves response unset.
     */
    protected CRSMResponse parseCRSMResponse(String in) throws ATDriverError {
        CRSMResponse rv;

        rv = new CRSMResponse();

        if (in == null)
            throw (new ATDriverError(2));

        Vector sequences = parseResponseLine("iis", in);

        if (sequences.size() < 2)
            throw (new ATDriverError(2));

        rv.sw1 = ((Integer)sequences.elementAt(0)).intValue();
        rv.sw2 = ((Integer)sequences.elementAt(1)).intValue();

        if (sequences.size() > 2) {
            String str = (String)sequences.elementAt(2);
            rv.response = ATDriver.hexStringToByteArray(str, 0, str.length());
        }

        return rv;
    }

    /*
        Execute a "CRSM" command (standard AT command for SIM EF functions)
    */
    protected CRSMResponse sendCRSMCommand(int command, int fileID, int offset1, int offset2, byte data[]) throws ATDriverError {
        // Sets the long timeout and sends within one hold of the driver lock, so no other thread's
        // command can take the flag first; the lock is reentrant for the nested
        // sendCommandGetResponse.
        String str;
        synchronized(this) {
            setNextCommandLongTimeout();
            str = sendCommandGetResponse(makeCRSMCommand(command, fileID, offset1, offset2, data), "+CRSM:");
        }
        return parseCRSMResponse(str);
    }

    /*
        Execute a "CRSM" command (standard AT command for SIM EF functions) for read
    */
    protected CRSMResponse sendCRSMCommand(int command, int fileID, int offset1, int offset2, int dataLength) throws ATDriverError {
        // Read variant, with the same locking and timeout handling as the write variant.
        String str;
        synchronized(this) {
            setNextCommandLongTimeout();
            str = sendCommandGetResponse(makeCRSMCommand(command, fileID, offset1, offset2, dataLength), "+CRSM:");
        }
        return parseCRSMResponse(str);
    }

    /**
     * Writes the low byteLength bytes of in, most significant first: intToLEByteArray(0x1234, 2)
     * gives {0x12, 0x34}.
     */
    static byte[] intToLEByteArray(int in, int byteLength) {
        byte b[] = new byte[byteLength];
        int mask = 0xff;
        for (int idx = 0; idx < byteLength; idx++) {
            b[byteLength - idx - 1] = (byte)((in >> (idx * 8)) & 0xff);
        }
        return b;
    }

    /*
        Reader thread that reads lines from the modem
    */
    class ModemReader implements Runnable {
        /**
         * Thread that owns the input stream. mAutoHandleResponse counts commands in progress:
         * above zero, each line read is queued in mUnhandledQueue for GetNextLine; at zero, it
         * goes straight to handleModemReaderResponse. mAbortGetNextLine is raised when the stream
         * ends, so a waiting GetNextLine gives up. The reader's own monitor guards these fields
         * and carries the wait/notify between the reader and the command threads.
         */
        Thread mReaderThread;
        int mAutoHandleResponse;
        Vector mUnhandledQueue;
        boolean mInGetNextLine;
        boolean mAbortGetNextLine;
        
        /*
            Read and parse to a line from the modem
        */
        private final String ReadLine() {
            // Reads one byte at a time until a CR or LF and returns the text before it. Empty
            // lines, such as the LF after a CR, are skipped, so the result is never empty. Each
            // byte becomes a char by a plain cast. Returns null when the stream ends, throws
            // IOException, or is null between interfaces; run treats a null as a closed channel.
            byte b[] = new byte[1];
            StringBuffer dataLine = new StringBuffer();
            int bytesRead;

            /*
                read bytes one at a time and pile them into a line
            */
            for(;;) {
                try {
                    bytesRead = mInStream.read(b);
                }
                catch (IOException e) {
                    NETDEBUG.p("ATDriver.ReadLine: channel ["+mDebugChannelName+"] closed", 1);
                    return null;
                }
                catch (NullPointerException e) {
                    return null;
                }
                if (bytesRead < 0) {
                    NETDEBUG.p("ATDriver.ReadLine: channel ["+mDebugChannelName+"] closed", 1);
                    return null;
                }
                if (bytesRead == 1) {
                    /*
                        char is empty if it's a 0x0d or 0x0a
                    */
                    if (b[0] == 0x0d || b[0] == 0x0a) {
                        if (dataLine.length() == 0)
                            continue;
                        /*
                            The complete line has been read
                        */
                        if (mDebugQuiet <= 0 && showATLogging())
                            NETDEBUG.p("PMD["+mDebugChannelName+"]<<"+dataLine.toString(), 0);
                        return dataLine.toString();
                    }
                    else {
                        dataLine.append((char)b[0]);
                        /*
                            handle if it's a SMS write prompt
                        */
                        if (dataLine.length() == 2 && dataLine.charAt(0) == '>' && dataLine.charAt(1) == ' ') {
                            return dataLine.toString();
                        }
                    }
                }
            }
        }

        /**
         * Adds a line and wakes a thread waiting in GetNextLine.
         */
        private final void AppendToUnhandledQueue(String str) {
            synchronized(this) {
                mUnhandledQueue.addElement(str);
                notify();
            }
        }

        /**
         * Counts nested stops; each one must be matched by ResumeAutoHandleResponse.
         */
        void StopAutoHandleResponse() {
            synchronized(this) {
                mAutoHandleResponse++;
            }
        }

        /**
         * When the last stop is undone, lines that were queued but never consumed are handed to
         * the unsolicited handler in arrival order, and the abort flag is cleared for the next
         * command. This runs under the reader's monitor, so the reader thread can't queue or
         * dispatch a newer line until the flush ends, which keeps lines in order.
         */
        void ResumeAutoHandleResponse() {
            synchronized(this) {
                mAutoHandleResponse--;
                if (mAutoHandleResponse == 0) {
                    mAbortGetNextLine = false;

                    if (mInGetNextLine)
                        DEBUG.p("ATDriver: it looks like you're ResumeAutoHandleResponse'ing while in GetNextLine");
                    for (int i = 0, s = mUnhandledQueue.size(); i < s; i++)
                        handleModemReaderResponse((String)mUnhandledQueue.elementAt(i));
                    mUnhandledQueue.removeAllElements();
                }
            }
        }

        /**
         * Returns the next reply line for the command in progress, and throws ATDriverError(3)
         * when no command is in progress (counter at zero). On the reader thread it reads the
         * stream directly; on any other thread it waits for the reader to queue a line. After each
         * timed-out wait it reports the timeout to SysApp at most once across all channels and
         * keeps waiting, so it returns only with a line, or throws ATDriverError(0) once the
         * stream has ended.
         */
        String GetNextLine() throws ATDriverError {
            String s;

            // This only logs with a stack trace; the call still proceeds.
            if (SysApp.sSysAppThread == Thread.currentThread()) {
                DEBUG.p("ERROR: ATDriver: command sent while in SysApp thread!");
                new Throwable().printStackTrace();
            }

            synchronized(this) {
                mInGetNextLine = true;
                try {
                    if (mAutoHandleResponse == 0) {
                        DEBUG.p("ATDriver: attempt to GetNextLine while auto-handling responses!");
                        throw new ATDriverError(3);
                    }

                    while (mUnhandledQueue.size() == 0 && mAbortGetNextLine == false) {
                        if (mReaderThread == Thread.currentThread()) {
                            s = ReadLine();
                            if (s != null)
                                return s;
                            else
                                throw new ATDriverError(0);
                        }
                        else {
                            // wait, with a timeout, for the reader thread to queue a line
                            try { wait(sLongTimeout > 0 ? (ATTIME_OUT_LONG) : (ATTIME_OUT_SHORT)); }
                            catch (Throwable e) {}

                            // Nothing arrived within the wait. The report carries the channel and
                            // the last command written, and sHasSentTimeout blocks further reports
                            // until a channel reopens.
                            if (mUnhandledQueue.size() == 0 && mAbortGetNextLine == false) {
                              synchronized (sSync) {
                                if (sHasSentTimeout == false) {
                                    IPCMessage msg = new IPCMessage();
                                    msg.addItem("channel", mChannel); 
                                    msg.addItem("channel-debug", mDebugChannelName);
                                    msg.addItem("state", "timeout");
                                    msg.addItem("command", mDebugLastWrite);

                                    NETDEBUG.p("ATDriver: channel "+mChannel+" TIMEOUT", 1);
                                    SysApp.reportATChannelTimeout(msg);
                                }
                                sHasSentTimeout = true;
                              }
                            }
                        }
                    }

                    // The abort flag is set by the reader when the stream ends, and it emptied the
                    // queue at that moment.
                    if (mAbortGetNextLine) {
                        throw new ATDriverError(0);
                    }
                    else {
                        s = (String)mUnhandledQueue.elementAt(0);
                    }
                    mUnhandledQueue.removeElementAt(0);
                }
                finally {
                    mInGetNextLine = false;
                }
            }
            return s;
        }

        /**
         * Loops reading lines. While a command is in progress, normal lines are queued; otherwise
         * they are dispatched to the unsolicited handler on this thread. A null line means the
         * stream ended: any waiting command is aborted, onChannelClose is called and openChannel
         * reconnects. If the reconnect fails, the thread ends.
         */
        public void run() {
            for(;;) {
                /*
                    read the next line
                */
                String line = ReadLine();

                /*
                    if the line is null, this indicates that the remote side has hung up, so
                    we signal the phone as disconnected and then open the phone again after
                    signalling the connect (so that we're ready for next time).
                */
                if (line == null) {
                    /*
                        abort any pending GetNextLine
                    */
                    synchronized(this) {
                        // The abort and notify come before openChannel, which needs the driver
                        // lock: the command thread holding that lock wakes, throws
                        // ATDriverError(0) and releases it. With no command in progress there is
                        // nothing to abort.
                        if (mAutoHandleResponse > 0) {
                            mAbortGetNextLine = true;
                            mUnhandledQueue.removeAllElements();
                            notify();
                        }
                    }

                    /*
                        tell ATDriver that we're resetting
                    */
                    try {
                        NETDEBUG.p("PMD["+mDebugChannelName+"] OnChannelClose", 1);
                        onChannelClose();
                    }
                    catch (Throwable e) {
                        NETDEBUG.p("ATDriver: Exception during OnChannelClose", 1);
                        e.printStackTrace();
                    }

                    /*
                        open the channel
                    */
                    try {
                        openChannel();
                    }
                    catch (ATDriverError e) {
                        /*
                            if we can't get back in business, quit the reader thread
                        */
                        break;
                    }
                }
                else {
                    /*
                        handle the unsolicited response
                    */
                    synchronized (this) {
                        // The counter is checked under the reader's monitor, so a line can't slip
                        // past a concurrent StopAutoHandleResponse; the unsolicited handler itself
                        // runs outside that lock.
                        if (mAutoHandleResponse > 0) {
                            AppendToUnhandledQueue(line);
                            continue;
                        }
                    }
                    handleModemReaderResponse(line);
                }
            }
        }

        private final void this_() {
            mAutoHandleResponse = 0;
            mInGetNextLine = false;
            mAbortGetNextLine = false;
        }

        /**
         * Starts the reader thread at once; the thread name is built from mDebugChannelName, so
         * the name must be set before init.
         */
        ModemReader() {
            this_();
            mUnhandledQueue = new Vector();
            mReaderThread = new Thread(this, "ModemReader:" + mDebugChannelName);
            mReaderThread.start();
        }
    }

    /**
     * Wrappers that let subclasses run their own command exchanges, with the same stop/resume
     * pairing the send methods use.
     */
    protected void resumeAutoHandleResponse() {
        mReader.ResumeAutoHandleResponse();
    }

    protected void stopAutoHandleResponse() {
        mReader.StopAutoHandleResponse();
    }

    protected String getNextLine() throws ATDriverError {
        return mReader.GetNextLine();
    }

    /**
     * Writes a command string as bytes in the platform default charset. STATE_RADIO_NOT_PRESENT
     * gives ATDriverError(1), and a null stream or an IOException gives ATDriverError(0). The text
     * is kept in mDebugLastWrite for the timeout report. Piped streams are flushed so the reading
     * side sees the data at once.
     */
    protected void write(String stringToWrite) throws ATDriverError {
        if (mState == STATE_RADIO_NOT_PRESENT) {
            DEBUG.p("ATDriver: Radio not present");
            throw (new ATDriverError(1));
        }

        mDebugLastWrite = stringToWrite;

        try {
            if (mDebugQuiet <= 0 && showATLogging())
                NETDEBUG.p("PMD["+mDebugChannelName+"]>>"+stringToWrite, 0);
            mOutStream.write(stringToWrite.getBytes());
            if (mOutStream instanceof PipedOutputStream)
                ((PipedOutputStream)mOutStream).flush();
        }
        catch (IOException e) {
            throw (new ATDriverError(0));
        }
        catch (NullPointerException e) {
            throw (new ATDriverError(0));
        }
    }

    /**
     * Single-byte write, used for the Ctrl-Z that ends SMS data. It uses the same state check and
     * error mapping, but leaves mDebugLastWrite unchanged.
     */
    protected void write(byte oneCharToWrite) throws ATDriverError {
        if (mState == STATE_RADIO_NOT_PRESENT) {
            DEBUG.p("ATDriver: Radio not present");
            throw (new ATDriverError(1));
        }

        try {
            mOutStream.write(oneCharToWrite);
            if (mOutStream instanceof PipedOutputStream)
                ((PipedOutputStream)mOutStream).flush();
            if (mDebugQuiet <= 0 && showATLogging())
                NETDEBUG.p("PMD["+mDebugChannelName+"]>> dec:"+oneCharToWrite);
        }
        catch (IOException e) {
            throw (new ATDriverError(0));
        }
        catch (NullPointerException e) {
            throw (new ATDriverError(0));
        }
    }

    /**
     * Reads lines until one starts with responseMatch and returns it. Other lines go to
     * handleFinalOrUnsolicitedResponse: OK and NO CARRIER end the wait with null, error results
     * throw ModemErrorResult, and the rest are dispatched as unsolicited. The match is tested
     * first, so passing "OK" returns the OK line itself.
     */
    protected String waitForResponseString(String responseMatch, boolean fAlowUnsolicited) throws ATDriverError {
        for (;;) {
          String responseLine = mReader.GetNextLine();

          if (responseLine.startsWith(responseMatch))
            return responseLine;

          if (handleFinalOrUnsolicitedResponse(responseLine, fAlowUnsolicited) == true) {
                return null;
          }
        }
    }

    /**
     * Dispatch path for lines outside a command; any exception is logged, so it can't escape into
     * the reader loop or into ResumeAutoHandleResponse.
     */
    protected void handleModemReaderResponse(String responseLine) {
        try {
            handleUnsolicitedResponse(responseLine);
        }
        catch (Throwable e) {
            DEBUG.p("Exception during HandleUnsolicitedResponse");
            e.printStackTrace();
        }
    }

    /*
        Return true if the caller should stop processing (OK, NO CARRIER).
        Throw exceptions as a side-effect if the error was ERROR, BUSY, etc
    */
    protected boolean handleFinalOrUnsolicitedResponse(String responseLine, boolean fAlowUnsolicited) throws ModemErrorResult {
        // Classifies a reply line by its prefix. Error and busy results throw ModemErrorResult
        // carrying the line. OK and NO CARRIER return true, and NO CARRIER also triggers a call on
        // the phone interface when that interface is a SystemPhone. Any other line goes to
        // handleUnsolicitedResponse, with exceptions logged, and false is returned so the caller
        // keeps reading.
        if (responseLine.startsWith("+CME ERROR")) {
            throw (new ModemErrorResult(responseLine));
        }
        if (responseLine.startsWith("+EXT ERROR")) {
            throw (new ModemErrorResult(responseLine));
        }
        if (responseLine.startsWith("+CMS ERROR")) {
            throw (new ModemErrorResult(responseLine));
        }
        if (responseLine.startsWith("BUSY")) {
            throw (new ModemErrorResult(responseLine));
        }
        if (responseLine.startsWith("NO ANSWER")) {
            throw (new ModemErrorResult(responseLine));
        }
        if (responseLine.startsWith("NO DIALTONE")) {
            throw (new ModemErrorResult(responseLine));
        }
        if (responseLine.startsWith("NO CARRIER")) {
            if (Hardware.getPhoneInterface() instanceof SystemPhone) {
                ((SystemPhone)Hardware.getPhoneInterface()).hackPostNOCARRIERToUnsolicitedChannel();
            }
            return true;
        }
        if (responseLine.startsWith("ERROR")) {
            throw (new ModemErrorResult(responseLine));
        }
        if (responseLine.startsWith("OK")) {
            return true;
        }
        else {
            try {
                handleUnsolicitedResponse(responseLine);
            }
            catch (Throwable e) {
                DEBUG.p("Exception during HandleUnsolicitedResponse");
                e.printStackTrace();
            }
            return false;
        }
    }

    /*
        handleUnsolicitedResponse does nothing -- derivative classes should use this
        method as a place to dispatch modem events.
    */
    protected void handleUnsolicitedResponse(String responseLine) {}

    protected boolean showATLogging() {
        // AT traffic is logged only for channels 1, 3, 4 and 5, each enabled by its own DEBUG_FLAG
        // bit.
        if (((sDebugFlags & DEBUG_FLAG_UNSOL) != 0 && mChannel == 1)
            || ((sDebugFlags & DEBUG_FLAG_CH1) != 0 && mChannel == 3)
            || ((sDebugFlags & DEBUG_FLAG_CH2) != 0 && mChannel == 4)
            || ((sDebugFlags & DEBUG_FLAG_CH3) != 0 && mChannel == 5))
            return true;
        else
            return false;
    }

    public static int getDebugFlags() {
        return sDebugFlags;
    }

    /**
     * Sets the flags for all drivers and stores them in Settings, which the constructors read
     * back.
     */
    public static void setDebugFlags(int _sDebugFlags) {
        sDebugFlags = _sDebugFlags;
        Settings.setDebugATDriverFlags(sDebugFlags);
    }

    /**
     * True when the radio is off, or when every registered driver is either initialized or has no
     * radio. A driver that is still opening, or open but not yet initialized, makes the result
     * false. Drivers built on an ATInterface are not registered, so they are not checked.
     */
    public static boolean safeToEnterSleep() {
        synchronized(sInstances) {
            /*
                with the radio off nothing can be pending on the channels
            */
            if (Hardware.isRadioEnabled() == false) {
                DEBUG.p("ATDriver: radio not on, safe to enter sleep");
                return true;
            }

            for (int i = 0, s = sInstances.size(); i < s; i++) { 
                ATDriver driver = (ATDriver)sInstances.elementAt(i);
                if (driver.mState == ATDriver.STATE_RADIO_NOT_PRESENT
                        || driver.mState == ATDriver.STATE_INITIALIZED)
                    continue;
                else {
                    DEBUG.p("ATDriver: channels not initialized yet; not safe to enter sleep");
                    DEBUG.p("ATDriver: channel "+driver.mDebugChannelName+" state: "+driver.mState);
                    return false;
                }
            }
        }

        return true;
    }

    /*
        public constructor for a driver on the given hardware channel; the channel
        is opened through Hardware.getATInterface.
    */
    public ATDriver(int channel, String channelName) {
        // Registers the driver for safeToEnterSleep. The channel isn't opened here; it is opened
        // by the reader's first pass after init.
        this_();
        mDebugChannelName = channelName;
        mChannel = channel;
        synchronized(sInstances) {
            sInstances.addElement(this);
        }
    }

    /*
        Constructor for a driver on an already opened ATInterface
    */
    public ATDriver(ATInterface atInterface) {
        // Uses an already opened interface: the streams are installed and onChannelAvailable is
        // called during construction, before any subclass constructor body has run. mChannel stays
        // -1, and the driver is not added to sInstances.
        this_();
        mATInterface = atInterface;
        synchronized(this) {
            mState = STATE_AVAILABLE;
            notifyAll();
        }
        openOnStream(mATInterface.getInputStream(), mATInterface.getOutputStream());
    }

    /**
     * Field defaults shared by both constructors; this also reloads the static debug flags from
     * Settings.
     */
    private final void this_() {
        sDebugFlags = Settings.getDebugATDriverFlags();
        mChannel = -1;
        mDebugChannelName = "";
        mDebugQuiet = 0;
        mAsyncRecords = new Vector();
        mState = STATE_OPENING;
        mDebugLastWrite = "";
        mLongTimeout = false;
    }

    /**
        Indicates that the modem is currently opening
    */
    static final int STATE_OPENING = 0;
    /**
        Indicates that the modem is open, but that the client application has
        not yet signaled that it is ready to receive commands
    */
    static final int STATE_AVAILABLE = 1;
    /**
        Indicates that the modem could not be opened, which indicates that
        the radio is not on.
    */
    static final int STATE_RADIO_NOT_PRESENT = 2;
    /**
        Indicates that the modem is opened, and that the client application has
        signaled that it is ready to receive commands.
    */
    static final int STATE_INITIALIZED = 4;

    /**
     * Text of the last command written, sent with timeout reports.
     */
    String mDebugLastWrite;
    /**
     * One of the STATE_* values; after construction it changes only under the driver lock,
     * followed by notifyAll.
     */
    int mState;                 /* current state */
    ATInterface mATInterface;   /* object for opening the channel */
    InputStream mInStream;      /* pipe from modem */
    OutputStream mOutStream;    /* pipe to modem */
    int mChannel;               /* -1 if the modem driver is opened differently */
    String mDebugChannelName;   /* name of the channel, for debug messages */
    /**
     * True while this driver holds one count in sLongTimeout; guarded by sSync.
     */
    boolean mLongTimeout;
    ModemReader mReader;        /* object used as reader thread while open */
    /**
     * Nesting count from squelchDebugMessages; AT logging happens only while it is at zero or
     * below.
     */
    int mDebugQuiet;
}
