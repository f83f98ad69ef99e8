/*
 * Checks the StringUtils hex, integer-parsing and Base64 helpers against fixed inputs and expected
 * strings. test_bytesToHexString covers empty, single-byte and multi-byte arrays. test_stuff
 * covers toInt and toIntNextIndex, including where parsing starts and stops, and covers
 * base64Encode, including padding and how the output is broken into lines.
 */
package tests.danger.util.StringUtils;

import danger.util.StringUtils;

import junit.framework.TestCase;

public class TEST extends TestCase {

    public void test_bytesToHexString () {
        byte [] b1 = new byte[0];
        assertEquals ("#1", "", StringUtils.bytesToHexString (b1));

        byte [] b2 = new byte[1];
        // Each byte becomes exactly two uppercase digits, so a zero byte keeps its leading zero
        // and the empty array gives the empty string.
        assertEquals ("#2", "00", StringUtils.bytesToHexString (b2));

        byte [] b3 = new byte[] { (byte) 0xDE, (byte) 0xAD,
                                  (byte) 0xBE, (byte) 0xEF };
        assertEquals ("#3", "DEADBEEF", StringUtils.bytesToHexString (b3));

        // Bytes of 0x80 and above must appear as two digits with no sign-extended prefix; these 30
        // bytes give 60 characters.
        byte [] b4 = new byte[] {
            (byte)0x01,(byte)0x02,(byte)0x03,(byte)0x10,(byte)0x20,(byte)0x30,
            (byte)0x04,(byte)0x05,(byte)0x06,(byte)0x40,(byte)0x50,(byte)0x60,
            (byte)0x07,(byte)0x08,(byte)0x09,(byte)0x70,(byte)0x80,(byte)0x90,
            (byte)0x0A,(byte)0x0B,(byte)0x0C,(byte)0xA0,(byte)0xB0,(byte)0xC0,
            (byte)0x0D,(byte)0x0E,(byte)0x0F,(byte)0xD0,(byte)0xE0,(byte)0xF0,
        };
        assertEquals ("#4",
            "0102031020300405064050600708097080900A0B0CA0B0C00D0E0FD0E0F0",
            StringUtils.bytesToHexString (b4));

        byte [] b5 = new byte[] {
            (byte) 0x12, (byte) 0x34, (byte) 0x56, (byte) 0x78, (byte) 0x9A,
            (byte) 0xBC, (byte) 0xDE, (byte) 0xF0, (byte) 0x9A, (byte) 0xB7,
            (byte) 0xC5, (byte) 0xD3, (byte) 0xE1, (byte) 0x2F, (byte) 0x4A,
            (byte) 0x6B, (byte) 0x8C,
        };
        assertEquals ("#5", "123456789ABCDEF09AB7C5D3E12F4A6B8C",
                      StringUtils.bytesToHexString (b5));
    }

    public void test_stuff () {
        String s1 = "0";
        assertTrue ("#1", StringUtils.toInt (s1) == 0);

        String s2 = "";
        assertTrue ("#2", StringUtils.toInt (s2) == 0);

        // toInt skips leading spaces and tabs, accepts a minus sign and stops at the first
        // non-digit.
        String s3 = " -90";
        assertTrue ("#3", StringUtils.toInt (s3) == -90);

        // Parsing stops at the comma, so " \t378,-231" gives 378.
        String s4 = " \t378,-231";
        assertTrue ("#4", StringUtils.toInt (s4) == 378);

        // Starting at index 6 lands on the minus sign after the comma (index 0 is a space, 1 a
        // tab, 2 to 4 are digits, 5 the comma), so the result is -231.
        String s5 = " \t378,-231";
        assertTrue ("#5", StringUtils.toInt (s5, 6) == -231);

        // Element 1 of the toIntNextIndex result is the index just past the number: 1 for "0", 0
        // for the empty string, and 4 for both " -90" and " -90a", since the 'a' is not consumed.
        // It is 5, the comma, for s10, and 10, the string length, when s11 is parsed from 6.
        String s6 = "0";
        assertTrue ("#6", StringUtils.toIntNextIndex (s6, 0)[1] == 1);

        String s7 = "";
        assertTrue ("#7", StringUtils.toIntNextIndex (s7, 0)[1] == 0);

        String s8 = " -90";
        assertTrue ("#8", StringUtils.toIntNextIndex (s8, 0)[1] == 4);

        String s9 = " -90a";
        assertTrue ("#9", StringUtils.toIntNextIndex (s9, 0)[1] == 4);

        String s10 = " \t378,-231";
        assertTrue ("#10", StringUtils.toIntNextIndex (s10, 0)[1] == 5);

        String s11 = " \t378,-231";
        assertTrue ("#11", StringUtils.toIntNextIndex (s11, 6)[1] == 10);

        // Each encoded result ends with a newline. When one or two input bytes are left over after
        // whole groups of three, they give two or one '=' pad characters, as the one-byte "d" and
        // two-byte "da" show.
        String s12 = "d";
        assertTrue ("#12",StringUtils.base64Encode(s12.getBytes()).equals("ZA==\n"));
        String s13 = "da";
        assertTrue ("#13",StringUtils.base64Encode(s13.getBytes()).equals("ZGE=\n"));
        String s14 = "dan";
        assertTrue ("#14",StringUtils.base64Encode(s14.getBytes()).equals("ZGFu\n"));
        String s15 = "dang";
        assertTrue ("#15",StringUtils.base64Encode(s15.getBytes()).equals("ZGFuZw==\n"));
        String s16 = "dange";
        assertTrue ("#16",StringUtils.base64Encode(s16.getBytes()).equals("ZGFuZ2U=\n"));
        String s17 = "danger";
        assertTrue ("#17",StringUtils.base64Encode(s17.getBytes()).equals("ZGFuZ2Vy\n"));
        // 57 bytes encode to exactly 76 characters, one full line, and that output is expected to
        // end with two newlines. The 58-byte input below carries two characters plus padding onto
        // a second line, with a newline after each line.
        String s18 = "012345678901234567890123456789012345678901234567890123456";
        assertTrue("#18",
        StringUtils.base64Encode(s18.getBytes()).equals("MDEyMzQ1Njc4OTAxMjM0NTY3ODkwMTIzNDU2Nzg5MDEyMzQ1Njc4OTAxMjM0NTY3ODkwMTIzNDU2\n\n"));
        String s19 = "0123456789012345678901234567890123456789012345678901234567";
        assertTrue("#19",StringUtils.base64Encode(s19.getBytes()).equals("MDEyMzQ1Njc4OTAxMjM0NTY3ODkwMTIzNDU2Nzg5MDEyMzQ1Njc4OTAxMjM0NTY3ODkwMTIzNDU2\nNw==\n"));

    }

}
