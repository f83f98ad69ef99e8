package danger.app;

import danger.util.ByteArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * A resource database held in memory as the bytes of a packed file, read from the classpath or
 * from a file. Integers are little-endian and strings are UTF-8. The build packs the system
 * database from src/main/rsrc/system.txt into SYSTEM_DB on the classpath.
 */
public class PackedResourceDatabase extends ResourceDatabase {
    /** Classpath location of the packed system database. */
    public static final String SYSTEM_DB = "/danger/app/system.rdb";

    private final byte[] mData;

    /**
     * Wraps the whole packed file. The table of contents is read at once, so the data must be
     * complete.
     */
    public PackedResourceDatabase(byte[] data) {
        mData = data;
        init();
    }

    void getBytes(byte[] buff, int offset, int count) {
        // offset and count index the packed file, and buff is filled from index 0.
        System.arraycopy(mData, offset, buff, 0, count);
    }

    /**
     * count is a byte count, so count / 4 ints are read. For example, getInts(a, 20, 8) fills
     * a[0] and a[1] from bytes 20..27.
     */
    void getInts(int[] ar, int offset, int count) {
        // count / 4 truncates: a count of 10 reads two ints and ignores the last 2 bytes.
        for (int i = 0; i < count / 4; i++, offset += 4) {
            ar[i] = ByteArray.readInt(mData, offset);
        }
    }

    String mkstring(int offset, int count) {
        // count is a length in bytes, so multibyte UTF-8 gives fewer characters than count.
        return new String(mData, offset, count, StandardCharsets.UTF_8);
    }

    /**
     * Reads a packed database from the classpath, e.g. "/com/example/app.rdb".
     */
    public static PackedResourceDatabase fromResource(String path) throws IOException {
        InputStream in = PackedResourceDatabase.class.getResourceAsStream(path);
        // A missing classpath resource becomes an IOException, as a missing file does in fromFile.
        if (in == null)
            throw new FileNotFoundException(path);
        try {
            return new PackedResourceDatabase(in.readAllBytes());
        } finally {
            // The stream is closed even when reading or parsing throws.
            in.close();
        }
    }

    public static PackedResourceDatabase fromFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            return new PackedResourceDatabase(in.readAllBytes());
        } finally {
            in.close();
        }
    }

    /**
     * Loads the system database from SYSTEM_DB and makes it sSystemDB. It is sorted so that its
     * locale is known to getAvailableLocales and getLocaleString; sort reads the current locale, so
     * Settings must be installed first. This must run before anything reads a system resource.
     */
    public static ResourceDatabase loadSystem() throws IOException {
        return setSystem(fromResource(SYSTEM_DB));
    }

    private static ResourceDatabase setSystem(ResourceDatabase db) {
        // Set first, so that the caches this database creates get the system size.
        sSystemDB = db;
        ResourceDatabase top = db.sort();
        // sort chains the en_US (or locale-less) database to sSystemDB, here db itself.
        db.mNext = null;
        // sort's result, not db itself, is what later lookups and loadApp's chaining start from.
        sSystemDB = top;
        return top;
    }

    /**
     * Loads an application bundle's database from a file and sorts it, which chains it to the
     * system database: lookups that miss in the app's resources fall back to the system's.
     * The result is what a Bundle takes as its database.
     */
    public static ResourceDatabase loadApp(File file) throws IOException {
        return fromFile(file).sort();
    }
}
