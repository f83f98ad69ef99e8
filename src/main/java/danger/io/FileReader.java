/*
 * Static front for one installed FileReaderImpl shared by all callers. read and write forward to
 * it. With none installed, read returns null and write does nothing.
 */
package danger.io;

import java.io.InputStream;

public class FileReader {

    private static FileReaderImpl mImpl;

    public static void installImpl(FileReaderImpl impl) {
        mImpl = impl;
    }

    public static InputStream read(String dirName, String fName) {
        if (mImpl != null)
            return mImpl.read(dirName, fName);
        return null;
    }

    public static void write(byte[] bytes, String dirName, String fName) {
        if (mImpl != null)
            mImpl.write(bytes, dirName, fName);
    }

    public FileReader() {}
}
