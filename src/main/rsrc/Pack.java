import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Packs a resource text file into the packed resource database that danger.app.ResourceDatabase
 * reads. Run it with: java Pack.java INPUT.txt OUTPUT.rdb (JDK only).
 *
 * The text has one entry per resource. An entry starts at the beginning of a line with its kind
 * and ID; lines that start with white space continue the entry above. Blank lines and lines
 * starting with # are ignored.
 *
 *   string ID TEXT                   UTF-8 text, the rest of the line. Escapes: \n, \t, \s (a
 *                                    space), a doubled backslash, and backslash-u with 4 hex digits
 *   strings ID                       string array; one item per continuation line (same escapes)
 *   bitmap ID WxH [FILL [BORDER]]    PNG of that size; colours RRGGBB or RRGGBBAA, no FILL =
 *                                    transparent, BORDER = a one-pixel frame
 *   bitmaps ID COUNT WxH [FILL [BORDER]]  bitmap array of COUNT such PNGs
 *   sound ID HZ MS                   WAV (8 kHz, 8-bit mono) sine tone of HZ lasting MS
 *   file TYPE ID PATH                the bytes of a file, PATH relative to the text file
 *   tones ID                         ring-tone array; continuation lines hold ten numbers:
 *                                    RESID FLAGS PRIORITY VOLUME MASK CLASS ROUTE RIGHTS NAMEID GROUPID
 *   alert ID KEY=V...                header keys, in record order: title msg max bitmap flags
 *                                    timer timedevent font=TYPE,ARG. Continuation lines:
 *                                    button id=N key=N pos=N [flags text event bitmap]
 *   textalert ID KEY=V...            as alert, plus field lines: field label id maxlen hint flags
 *   dialog|menu|screen ID            continuation lines are records of numbers: N is 4 bytes,
 *                                    N:2 two bytes, N:1 one byte, and * the size of the record
 *
 * A record only covers the keys up to the last one given, so shorter records keep the readers'
 * defaults. Numbers may be decimal or 0x hex. Every type but strings and bitmaps is stored LZSS
 * compressed when that makes it smaller.
 */
public class Pack {
    /**
     * Type numbers written into the table of contents.
     */
    static final int STRING = 1, BITMAP = 2, SOUND = 3, MENU = 7, ALERT = 9, DIALOG = 10,
        SCREEN = 11, STRING_ARRAY = 12, BITMAP_ARRAY = 13, RINGTONE_ARRAY = 14, TEXT_INPUT_ALERT = 15;
    /**
     * Set in the size word of a compressed body; it takes the top byte, so sizes are limited to 24
     * bits.
     */
    static final int COMPRESSED = 0x01000000;

    // type -> id -> body
    static TreeMap<Integer, TreeMap<Integer, byte[]>> sResources = new TreeMap<>();
    static File sBase;

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java Pack.java INPUT.txt OUTPUT.rdb");
            System.exit(2);
        }
        File input = new File(args[0]);
        sBase = input.getAbsoluteFile().getParentFile();
        List<String> lines = Files.readAllLines(input.toPath(), StandardCharsets.UTF_8);
        int count = 0;
        for (int i = 0; i < lines.size(); ) {
            String line = lines.get(i);
            // first is the 0-based line where the entry starts, kept for the error position.
            int first = i++;
            if (line.trim().isEmpty() || line.trim().startsWith("#"))
                continue;
            List<String> more = new ArrayList<>();
            // Indented and empty lines continue the entry, so a blank line inside an entry does
            // not end it; a # line at column 0 does.
            while (i < lines.size() && (lines.get(i).startsWith(" ") || lines.get(i).startsWith("\t")
                    || lines.get(i).isEmpty())) {
                String m = lines.get(i++).trim();
                if (!m.isEmpty() && !m.startsWith("#"))
                    more.add(m);
            }
            try {
                entry(line, more);
                count++;
            } catch (RuntimeException e) {
                throw new RuntimeException(args[0] + ":" + (first + 1) + ": " + e.getMessage(), e);
            }
        }
        File output = new File(args[1]);
        if (output.getAbsoluteFile().getParentFile() != null)
            output.getAbsoluteFile().getParentFile().mkdirs();
        Files.write(output.toPath(), database());
        System.out.println("Pack: " + count + " resources -> " + output);
    }

    static void entry(String line, List<String> more) {
        // At most three parts, so rest keeps the remaining words for each kind to split.
        String[] w = line.split("\\s+", 3);
        String kind = w[0];
        int id = num(w[1]);
        String rest = w.length > 2 ? w[2] : "";
        // Empty rest gives no arguments rather than one empty string.
        String[] a = rest.isEmpty() ? new String[0] : rest.split("\\s+");
        switch (kind) {
            case "string":
                // The regex drops kind, ID and a single space, so any further leading spaces stay
                // in the text.
                put(STRING, id, text(line.replaceFirst("^\\S+\\s+\\S+ ?", "")));
                break;
            case "strings": {
                Out o = new Out().i32(more.size());
                for (String s : more) {
                    byte[] b = text(s);
                    // Layout: count, then length and UTF-8 bytes per item.
                    o.i32(b.length).bytes(b);
                }
                put(STRING_ARRAY, id, o.get());
                break;
            }
            case "bitmap":
                put(BITMAP, id, png(a, 0));
                break;
            case "bitmaps": {
                int n = num(a[0]);
                // One PNG is built and stored COUNT times, each with its own length prefix.
                byte[] b = png(a, 1);
                Out o = new Out().i32(n);
                for (int k = 0; k < n; k++)
                    o.i32(b.length).bytes(b);
                put(BITMAP_ARRAY, id, o.get());
                break;
            }
            case "sound":
                put(SOUND, id, wav(num(a[0]), num(a[1])));
                break;
            case "file":
                try {
                    // For file the second word is the type and the third the ID, hence the
                    // argument order.
                    put(id, num(a[0]), Files.readAllBytes(new File(sBase, a[1]).toPath()));
                } catch (IOException e) {
                    throw new RuntimeException(e.toString());
                }
                break;
            case "tones": {
                // Count, then ten 4-byte numbers (40 bytes) per tone.
                Out o = new Out().i32(more.size());
                for (String s : more) {
                    String[] f = s.split("\\s+");
                    if (f.length != 10)
                        throw new RuntimeException("a tone takes 10 numbers: " + s);
                    for (String x : f)
                        o.i32(num(x));
                }
                put(RINGTONE_ARRAY, id, o.get());
                break;
            }
            case "alert":
            case "textalert":
                put(kind.equals("alert") ? ALERT : TEXT_INPUT_ALERT, id, alert(kind.equals("textalert"), a, more));
                break;
            case "dialog":
                put(DIALOG, id, records(more));
                break;
            case "menu":
                put(MENU, id, records(more));
                break;
            case "screen":
                put(SCREEN, id, records(more));
                break;
            default:
                throw new RuntimeException("unknown kind " + kind);
        }
    }

    static void put(int type, int id, byte[] body) {
        TreeMap<Integer, byte[]> group = sResources.computeIfAbsent(type, t -> new TreeMap<>());
        // The same type and ID twice stops the run.
        if (group.put(id, body) != null)
            throw new RuntimeException("duplicate resource " + type + " " + id);
    }

    /** Header, table of contents, then the bodies, each starting on a 4-byte boundary. */
    static byte[] database() {
        // Counted in 4-byte words: two per type (type, count) and three per entry (ID, size,
        // offset).
        int tocLen = 0;
        for (TreeMap<Integer, byte[]> g : sResources.values())
            tocLen += 2 + 3 * g.size();
        // Bodies start after the 20-byte header and the table.
        int offset = 20 + 4 * tocLen;
        Out toc = new Out();
        Out bodies = new Out();
        // TreeMap order: types and IDs are written ascending.
        for (Map.Entry<Integer, TreeMap<Integer, byte[]>> g : sResources.entrySet()) {
            int type = g.getKey();
            toc.i32(type).i32(g.getValue().size());
            for (Map.Entry<Integer, byte[]> e : g.getValue().entrySet()) {
                byte[] body = e.getValue();
                int size = body.length;
                if (type != STRING && type != BITMAP) {
                    byte[] packed = lzss(body);
                    // The compressed form adds an 8-byte header (method 0, original length), so it
                    // is kept only when smaller overall.
                    if (packed.length + 8 < body.length) {
                        body = new Out().i32(0).i32(body.length).bytes(packed).get();
                        size = body.length | COMPRESSED;
                    }
                }
                // The size word keeps its top byte for COMPRESSED.
                if (body.length > 0xffffff)
                    throw new RuntimeException("resource too large: " + type + " " + e.getKey());
                toc.i32(e.getKey()).i32(size).i32(offset + bodies.size());
                bodies.bytes(body);
                // Pad so each following offset is a multiple of 4.
                while (bodies.size() % 4 != 0)
                    bodies.i8(0);
            }
        }
        Out o = new Out();
        o.bytes("RSDB".getBytes(StandardCharsets.US_ASCII));
        // Header after the magic: table length in words, total file length, a zero word, then the
        // number of types.
        o.i32(tocLen).i32(offset + bodies.size()).i32(0).i32(sResources.size());
        return o.bytes(toc.get()).bytes(bodies.get()).get();
    }

    static byte[] alert(boolean textInput, String[] args, List<String> more) {
        Map<String, String> h = keys(args);
        List<byte[]> buttons = new ArrayList<>();
        List<byte[]> fields = new ArrayList<>();
        for (String s : more) {
            String[] w = s.split("\\s+");
            // Words after the record name must all be key=value.
            Map<String, String> k = keys(java.util.Arrays.copyOfRange(w, 1, w.length));
            if (w[0].equals("button")) {
                Out b = new Out().i16(num(k.getOrDefault("id", "0"))).i8(num(k.getOrDefault("key", "0")))
                    .i8(num(k.getOrDefault("pos", "0")));
                String[] tail = {"flags", "text", "event", "bitmap"};
                // Write only up to the last given key; keys missing before it get their defaults.
                int last = lastGiven(k, tail);
                for (int i = 0; i <= last; i++)
                    b.i32(num(k.getOrDefault(tail[i], tail[i].equals("event") ? "0x80000000" : "0")));
                buttons.add(sized(b.get()));
            } else if (w[0].equals("field") && textInput) {
                Out f = new Out();
                String[] tail = {"label", "id", "hint", "flags"};
                int last = lastGiven(k, tail);
                for (int i = 0; i <= last; i++) {
                    // The id slot holds two 2-byte halves, id then maxlen; maxlen alone also
                    // counts as giving it.
                    if (tail[i].equals("id"))
                        f.i16(num(k.getOrDefault("id", "0"))).i16(num(k.getOrDefault("maxlen", "0")));
                    else
                        f.i32(num(k.getOrDefault(tail[i], "0")));
                }
                fields.add(sized(f.get()));
            } else {
                throw new RuntimeException("unknown record " + s);
            }
        }
        String[] order = {"title", "msg", "max", "bitmap", "flags", "timer", "timedevent", "font"};
        int last = lastGiven(h, order);
        // A text alert keeps its button and field counts in the max slot, so that slot is written
        // whenever there are any.
        if (textInput && last < 2 && (!buttons.isEmpty() || !fields.isEmpty()))
            last = 2;
        Out o = new Out();
        for (int i = 0; i <= last; i++) {
            String key = order[i];
            if (key.equals("max") && textInput) {
                // Max slot for a text alert: 2-byte max, then 1-byte button and field counts,
                // still 4 bytes.
                o.i16(num(h.getOrDefault("max", "0"))).i8(buttons.size()).i8(fields.size());
            } else if (key.equals("font")) {
                String[] f = h.getOrDefault("font", "0,0").split(",");
                // font is TYPE,ARG as two 2-byte numbers, defaulting to 0,0.
                o.i16(num(f[0])).i16(num(f[1]));
            } else {
                o.i32(num(h.getOrDefault(key, "0")));
            }
        }
        // Header record, then every button, then every field, each with its size prefix.
        Out all = new Out().bytes(sized(o.get()));
        for (byte[] b : buttons)
            all.bytes(b);
        for (byte[] f : fields)
            all.bytes(f);
        return all.get();
    }

    static Map<String, String> keys(String[] args) {
        Map<String, String> m = new TreeMap<>();
        for (String a : args) {
            int eq = a.indexOf('=');
            if (eq < 0)
                throw new RuntimeException("expected key=value: " + a);
            m.put(a.substring(0, eq), a.substring(eq + 1));
        }
        return m;
    }

    static int lastGiven(Map<String, String> m, String[] order) {
        int last = -1;
        for (int i = 0; i < order.length; i++)
            if (m.containsKey(order[i]) || (order[i].equals("id") && m.containsKey("maxlen")))
                last = i;
        return last;
    }

    /** Prefixes a record with its size, which counts the size field itself. */
    static byte[] sized(byte[] body) {
        // A 4-byte body gets size 8.
        return new Out().i32(body.length + 4).bytes(body).get();
    }

    /** Records of numbers: N (4 bytes), N:2, N:1, and * for the record's own size. */
    static byte[] records(List<String> lines) {
        Out all = new Out();
        for (String s : lines) {
            Out r = new Out();
            int sizeAt = -1;
            for (String t : s.split("\\s+")) {
                if (t.equals("*")) {
                    // Reserve 4 bytes, patched with the record's length once all words are in.
                    // Only the last * is filled; earlier ones stay 0.
                    sizeAt = r.size();
                    r.i32(0);
                } else if (t.endsWith(":2")) {
                    r.i16(num(t.substring(0, t.length() - 2)));
                } else if (t.endsWith(":1")) {
                    r.i8(num(t.substring(0, t.length() - 2)));
                } else {
                    r.i32(num(t));
                }
            }
            byte[] b = r.get();
            if (sizeAt >= 0) {
                int n = b.length;
                // Little-endian, like Out.
                b[sizeAt] = (byte) n; b[sizeAt + 1] = (byte) (n >> 8);
                b[sizeAt + 2] = (byte) (n >> 16); b[sizeAt + 3] = (byte) (n >> 24);
            }
            all.bytes(b);
        }
        return all.get();
    }

    static int num(String s) {
        s = s.trim();
        boolean neg = s.startsWith("-");
        String d = neg ? s.substring(1) : s;
        // Parsed as long, then cut to 32 bits, so 0x80000000 and 0xffffffff are accepted and
        // become negative ints.
        long v = d.startsWith("0x") || d.startsWith("0X") ? Long.parseLong(d.substring(2), 16) : Long.parseLong(d);
        return (int) (neg ? -v : v);
    }

    static byte[] text(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A backslash at the very end is kept as is.
            if (c != '\\' || i + 1 >= s.length()) {
                b.append(c);
                continue;
            }
            char e = s.charAt(++i);
            switch (e) {
                case 'n': b.append('\n'); break;
                case 't': b.append('\t'); break;
                case 's': b.append(' '); break;
                // Takes the next 4 characters as hex and skips past them.
                case 'u': b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; break;
                // Any other escaped character stands for itself, so a doubled backslash gives one.
                default: b.append(e); break;
            }
        }
        return b.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** An RGBA PNG: WxH, then an optional fill and an optional one-pixel border colour. */
    static byte[] png(String[] a, int at) {
        String[] wh = a[at].split("x");
        int w = num(wh[0]), h = num(wh[1]);
        // No FILL gives 0, fully transparent; no BORDER reuses FILL, so the edge matches the
        // inside.
        int fill = a.length > at + 1 ? colour(a[at + 1]) : 0;
        int border = a.length > at + 2 ? colour(a[at + 2]) : fill;
        // Each row is one filter byte plus 4 RGBA bytes per pixel: 2x2 gives 2 * (1 + 8) = 18
        // bytes.
        byte[] raw = new byte[h * (1 + 4 * w)];
        for (int y = 0, p = 0; y < h; y++) {
            raw[p++] = 0;   // filter: none
            for (int x = 0; x < w; x++) {
                int c = (x == 0 || y == 0 || x == w - 1 || y == h - 1) ? border : fill;
                // RGBA order, high byte first.
                raw[p++] = (byte) (c >> 24); raw[p++] = (byte) (c >> 16);
                raw[p++] = (byte) (c >> 8); raw[p++] = (byte) c;
            }
        }
        // Default Deflater output has the zlib wrapper that PNG IDAT data requires.
        Deflater d = new Deflater(9);
        d.setInput(raw);
        d.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Drain until finished; one deflate call may not produce everything.
        while (!d.finished())
            z.write(buf, 0, d.deflate(buf));
        d.end();
        Out o = new Out().bytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        // Bit depth 8, colour type 6 (RGBA), then default compression, filter and interlace.
        chunk(o, "IHDR", new Out().be32(w).be32(h).i8(8).i8(6).i8(0).i8(0).i8(0).get());
        chunk(o, "IDAT", z.toByteArray());
        chunk(o, "IEND", new byte[0]);
        return o.get();
    }

    static void chunk(Out o, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        // PNG chunks are big-endian; the CRC covers type and data, not the length.
        o.be32(data.length).bytes(t).bytes(data).be32((int) crc.getValue());
    }

    /** RRGGBB (opaque) or RRGGBBAA, returned as RGBA. */
    static int colour(String s) {
        int v = (int) Long.parseLong(s, 16);
        // Six digits get alpha 0xff: "ff0000" becomes 0xff0000ff.
        return s.length() == 6 ? (v << 8) | 0xff : v;
    }

    /** 8 kHz, 8-bit unsigned mono PCM sine, with 4 ms fades at both ends. */
    static byte[] wav(int hz, int ms) {
        // fade is 32 samples; 100 ms gives n = 800.
        int rate = 8000, n = rate * ms / 1000, fade = rate * 4 / 1000;
        byte[] pcm = new byte[n];
        for (int i = 0; i < n; i++) {
            // Ramps over the first and last 32 samples; tones under 64 samples never reach full
            // level.
            double env = Math.min(1.0, Math.min(i, n - 1 - i) / (double) fade);
            // Amplitude 96 around the unsigned centre 128 keeps samples within 32..224.
            pcm[i] = (byte) (128 + Math.round(96 * env * Math.sin(2 * Math.PI * hz * i / rate)));
        }
        // RIFF size is 36 + n: 4 for WAVE, 24 for the fmt chunk and 8 for the data header.
        Out o = new Out().bytes("RIFF".getBytes(StandardCharsets.US_ASCII)).i32(36 + n)
            .bytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).i32(16)
            .i16(1).i16(1).i32(rate).i32(rate).i16(1).i16(8)
            .bytes("data".getBytes(StandardCharsets.US_ASCII)).i32(n).bytes(pcm);
        return o.get();
    }

    /**
     * LZSS as danger.util.Lzss decodes it: 4096-byte ring buffer starting with spaces, writing from
     * 4078, flag bytes low bit first (1 literal, 0 reference), references of a 12-bit position and
     * a 4-bit length less 3. Greedy longest match.
     */
    static byte[] lzss(byte[] src) {
        final int N = 4096, F = 18, THRESHOLD = 2;
        byte[] ring = new byte[N];
        // Same start as the decoder: 4078 spaces, last 18 bytes 0.
        java.util.Arrays.fill(ring, 0, N - F, (byte) ' ');
        int r = N - F;
        Out o = new Out();
        int in = 0;
        while (in < src.length) {
            int flagAt = o.size();
            // Placeholder flag byte, set once its items (up to eight) are known.
            o.i8(0);
            int flags = 0;
            for (int bit = 0; bit < 8 && in < src.length; bit++) {
                int bestLen = 0, bestPos = 0;
                // Never match past the end of src.
                int max = Math.min(F, src.length - in);
                for (int p = 0; p < N && bestLen < max; p++) {
                    // back is how far p lies behind the write position; p equal to r counts as a
                    // full ring behind.
                    int back = (r - p) & (N - 1);
                    if (back == 0)
                        back = N;
                    int len = 0;
                    while (len < max) {
                        // Past back bytes the match reads bytes it produces itself, as the
                        // decoder's overlapping copy does.
                        byte c = len < back ? ring[(p + len) & (N - 1)] : src[in + len - back];
                        if (c != src[in + len])
                            break;
                        len++;
                    }
                    // Only a strictly longer match wins, so ties keep the lowest position.
                    if (len > bestLen) {
                        bestLen = len;
                        bestPos = p;
                    }
                }
                int len;
                if (bestLen > THRESHOLD) {
                    // Position 0xFEE with length 3 gives 0xEE 0xF0.
                    o.i8(bestPos & 0xff).i8(((bestPos >> 4) & 0xf0) | (bestLen - THRESHOLD - 1));
                    len = bestLen;
                } else {
                    flags |= 1 << bit;
                    o.i8(src[in]);
                    len = 1;
                }
                // Mirror the decoder's ring writes so later matches see the same ring.
                for (int k = 0; k < len; k++) {
                    ring[r] = src[in++];
                    r = (r + 1) & (N - 1);
                }
            }
            o.set(flagAt, flags);
        }
        return o.get();
    }

    /** A little-endian byte writer. */
    static class Out {
        private byte[] mBuf = new byte[256];
        private int mLen;

        Out i8(int v) {
            if (mLen == mBuf.length)
                mBuf = java.util.Arrays.copyOf(mBuf, mLen * 2);
            mBuf[mLen++] = (byte) v;
            return this;
        }
        Out i16(int v) { return i8(v).i8(v >> 8); }
        Out i32(int v) { return i16(v).i16(v >> 16); }
        /**
         * Big-endian, for PNG only.
         */
        Out be32(int v) { return i8(v >> 24).i8(v >> 16).i8(v >> 8).i8(v); }
        Out bytes(byte[] b) { for (byte x : b) i8(x); return this; }
        int size() { return mLen; }
        /**
         * A trimmed copy; later writes do not change it.
         */
        byte[] get() { return java.util.Arrays.copyOf(mBuf, mLen); }
        /**
         * Overwrites a byte already written, as the LZSS flag placeholder needs.
         */
        void set(int at, int v) { mBuf[at] = (byte) v; }
    }
}
