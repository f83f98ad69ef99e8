package danger.util;

/**
 * Decoder for the LZSS compression of resource database entries (method 0). This is the classic
 * variant: a 4096-byte ring buffer that starts filled with spaces, with writing starting at
 * position 4078 (4096 - 18). Each flag byte covers the next eight items, low bit first: a 1 bit is
 * a literal byte, a 0 bit is a two-byte reference. A reference holds a 12-bit ring-buffer position
 * (the first byte, plus the high nibble of the second as bits 8..11) and a 4-bit length (the low
 * nibble of the second byte, plus 3, so 3..18 bytes). For example, the reference bytes 0xEE 0xF0
 * copy 3 bytes from ring position 0xFEE.
 */
public class Lzss {
    static final int N = 4096;          // ring buffer size
    static final int F = 18;            // longest match
    static final int THRESHOLD = 2;     // a match must be longer than this to be encoded

    /**
     * Decodes srcLen bytes of src into dst. Decoding stops when the input runs out or dst is full,
     * whichever comes first.
     *
     * @return the number of bytes written to dst
     */
    public static int decode(byte[] src, int srcLen, byte[] dst) {
        byte[] ring = new byte[N];
        // Writing starts 18 before the end. Only the first 4078 ring bytes are spaces and the last
        // 18 stay 0, which the encoder must match.
        int r = N - F;
        int in = 0;
        int out = 0;
        int flags = 0;

        for (int i = 0; i < N - F; i++)
            ring[i] = ' ';

        while (out < dst.length) {
            // The high byte counts the bits left: 8 shifts after each new flag byte.
            flags >>>= 1;
            if ((flags & 0x100) == 0) {
                // The input ran out at an item boundary, which is the normal end.
                if (in >= srcLen)
                    break;
                flags = (src[in++] & 0xff) | 0xff00;
            }
            if ((flags & 1) != 0) {
                if (in >= srcLen)
                    break;
                byte c = src[in++];
                dst[out++] = c;
                ring[r] = c;
                r = (r + 1) & (N - 1);
            } else {
                // A reference needs two bytes; a lone trailing byte ends decoding.
                if (in + 1 >= srcLen)
                    break;
                int pos = src[in++] & 0xff;
                int len = src[in++] & 0xff;
                pos |= (len & 0xf0) << 4;
                // The stored nibble is the length less 3, giving 3..18.
                len = (len & 0x0f) + THRESHOLD + 1;
                // Copied byte by byte through the ring, so a reference may overlap bytes it is
                // writing; stops early when dst is full.
                for (int k = 0; k < len && out < dst.length; k++) {
                    byte c = ring[(pos + k) & (N - 1)];
                    dst[out++] = c;
                    ring[r] = c;
                    r = (r + 1) & (N - 1);
                }
            }
        }
        return out;
    }
}
