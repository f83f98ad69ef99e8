/*
 * Wraps a source stream so that at most a fixed number of bytes, one chunk, can be read through
 * it, and counts the bytes consumed in mLengthRead. A read that would pass the limit logs to
 * standard error, skips the rest of the chunk and throws SizeMismatchException. check is called
 * after parsing and throws if too few bytes were consumed, after skipping the leftover bytes.
 * recover does the same skip without throwing. Either way the source is left at the end of the
 * chunk.
 */
package danger.io;

import danger.util.NETDEBUG;

import java.io.IOException;
import java.io.InputStream;

public class ChunkInputStream extends InputStream {
    private InputStream mSource;
    private int mMaxLength;
    private int mLengthRead;
    private int mClassID;

    boolean mPacketTracing;

    // not part of the InputStream API

    public void check() throws IOException, SizeMismatchException {

        // The leftover bytes are skipped before throwing, so the source stays positioned after
        // this chunk; if the skip itself fails, that IOException is thrown instead.
        if (mLengthRead < mMaxLength) {



            report(0);
            try {
                skipFully(mMaxLength - mLengthRead);
            } catch (IOException e) {
                NETDEBUG.p("CIO.Check(): caught " + e, 1);
                NETDEBUG.p(" - failed to skip " + (mMaxLength - mLengthRead) + " bytes.", 1);
                throw(e);
            }
            throw new SizeMismatchException("Read too few bytes.  Expected " + mMaxLength + " Read " + mLengthRead);
        }
    }

    /**
     * Skip errors are only logged. mLengthRead is then set to the limit regardless, so a later
     * check passes and any further read counts as an overrun.
     */
    public final void recover() {

        if (mLengthRead < mMaxLength) {
            try {
                if (mPacketTracing) {
                    NETDEBUG.p("(cis) Recover: " +  (mMaxLength - mLengthRead) + " bytes.", 1);
                }

                skipFully(mMaxLength - mLengthRead);
            } catch (IOException e) {
                NETDEBUG.p("### CIO.Recover(): caught " + e + " ! (PLEASE REPORT TO SAM)", 1);
                NETDEBUG.p(" - failed to skip " + (mMaxLength - mLengthRead) + " bytes.", 1);
            }
        }
        mLengthRead = mMaxLength;
    }

    public int read() throws IOException {
        // At the limit any further byte is an overrun; the stream is recovered first so the caller
        // can continue with the next chunk.
        if (mLengthRead == mMaxLength) {
            report(1);
            recover();
            throw new SizeMismatchException("ChunkInputStream read overrun");
        }

        int c = mSource.read();
        // End of stream (-1) is not counted as a consumed byte.
        if (c != -1) mLengthRead++;
        return c;
    }

    //javadoc: read(data, 0, data.length)
    public int read(byte[] data) throws IOException {
        return read(data, 0, data.length);
    }

    public int read(byte[] data, int offset, int length) throws IOException {
        // The test uses the requested length, not the count the source returns. Example: with max
        // 100 and 90 already read, a request for 20 throws before reading anything.
        if (mLengthRead + length > mMaxLength) {
            report(length);
            recover();
            throw new SizeMismatchException("ChunkInputStream - read overrun");
        }

        int read = mSource.read(data, offset, length);
        if (read != -1) mLengthRead += read;
        return read;

    }


    ChunkInputStream(InputStream source, int maxLength, int classID)
    {
        super();
        mMaxLength = maxLength;
        mSource = source;
        mClassID = classID;
    }

    /**
     * Prints the class name, the offending amount and read:max; any exception from building the
     * message is swallowed so reporting cannot disturb the caller.
     */
    private final void report(int somethingQuestionable)
    {
        try
        {
            System.err.println("+---+ "
                               + NetworkObject.getName(mClassID) + " - "
                               + somethingQuestionable + ", "
                               + mLengthRead + ':'
                               + mMaxLength);
        }
        catch (Exception any) { }
    }

    /**
     * skip may return 0 without being at the end; in that case one byte is read to make progress,
     * and end of stream stops the loop.
     */
    private void skipFully(long remaining) throws IOException
    {
        while (remaining > 0) {
            long n = mSource.skip(remaining);
            if (n <= 0) {
                if (mSource.read() == -1) break;
                n = 1;
            }
            remaining -= n;
        }
    }

    /**
     * The limit given at construction, not the bytes read so far.
     */
    public final int flatBodyLength() { return mMaxLength; }

    void enablePacketTracing(boolean connectionToTrace)
    {
        mPacketTracing = connectionToTrace;
    }
}
