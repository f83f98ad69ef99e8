/*
 * A Storable description of one backing-store operation: a command code, a database name and
 * version, and per record a UID with either data bytes or a replacement UID. writeToStream emits
 * the name, the version (only when the class version exceeds 1), the command and a record count.
 * For each record it then writes the UID, followed by the new UID for
 * EVENT_BACKINGSTORE_UPDATE_UID or a length-prefixed byte block for other commands. readFromStream
 * reads the same header and a UID plus a length-prefixed block per record. It grows its arrays as
 * records arrive instead of trusting the stream's count, and readRecord does the same for each
 * record's bytes.
 */
package danger.io;

import danger.util.DEBUG;

import java.io.IOException;

public class BackingStoreTransaction implements Storable {

    short mCommand;
    String mDBName;
    int mDBVersion;
    /**
     * mUIDs, mNewUIDs and mData are parallel by index. When writing, mNewUIDs is read only for the
     * UID-update command, and mData is read only for other commands.
     */
    int mUIDs[];
    int mNewUIDs[];
    byte mData[][];

    /**
     * Command codes stored in mCommand and written as a short.
     */
    public static final short EVENT_BACKINGSTORE_ADD = 0;
    public static final short EVENT_BACKINGSTORE_REMOVE = 1;
    public static final short EVENT_BACKINGSTORE_UPDATE = 2;
    public static final short EVENT_BACKINGSTORE_RETRIEVE = 3;
    public static final short EVENT_BACKINGSTORE_UPDATE_UID = 4;

    public static final boolean DEBUG_LARGE_TRANSACTION = false;

    public void setCommand(short command) {
        mCommand = command;
    }

    public short getCommand() { return mCommand; }

    public void setDBName (String name) {
        mDBName = name;
    }

    public String getDBName() {
        return mDBName;
    }

    public void setDBVersion (int version) {
        mDBVersion = version;
    }

    public int getDBVersion() {
        return mDBVersion;
    }

    public int[] getUIDs() {
        return mUIDs;
    }

    public void setUIDs(int [] uids) {
        mUIDs = uids;
    }

    public void setNewUIDs(int [] uids) {
        mNewUIDs = uids;
    }

    public byte[][] getRecords() {
        return mData;
    }

    public void setRecords(byte [][] data) {
        mData = data;
    }

    public void writeToStream(ObjectOutputStream out) throws IOException {

        out.writeString(mDBName);

        // getClassVersion returns 2, so the database version is always written here.
        if (getClassVersion() > 1) {
            out.writeInt(mDBVersion);
        }

        out.writeShort(mCommand);

        // Write out all UIDs and items

        int nRecs = (mUIDs != null ? mUIDs.length : 0);
        // A null UID array is written as zero records, whatever mData holds.
        out.writeInt(nRecs);

        for (int i = 0; i < nRecs; i++) {
            out.writeInt(mUIDs[i]);
            if (mCommand == EVENT_BACKINGSTORE_UPDATE_UID) {
                out.writeInt(mNewUIDs[i]);
            }
            else {
                // A missing data array or entry is written as length 0, so a reader gets an empty
                // record rather than nothing.
                if (mData != null && mData[i] != null) {
                    out.writeInt(mData[i].length);
                    out.writeBytes(mData[i]);
                }
                else {
                    out.writeInt(0);
                }
            }
        }
    }


    public void readFromStream(ObjectInputStream in, int version) throws IOException {

        mDBName = in.readString();

        // This is the version of the incoming stream, not getClassVersion; version 1 data has no
        // database version field.
        if (version > 1) {
            mDBVersion = in.readInt();
        }
        else {
            mDBVersion = 0; // default
        }

        mCommand = in.readShort();

        // Read in all UIDs and items

        int nRecs = in.readInt();

        try {
            // A count of zero or less reads no records and leaves mUIDs and mData as they were.
            if (nRecs > 0) {
                // Arrays grow with the records actually read rather than
                // being sized up front from the count in the stream.
                int[] uids = new int[Math.min(nRecs, 64)];
                byte[][] data = new byte[uids.length][];

                for (int i = 0; i < nRecs; i++) {
                    // Doubling is capped at nRecs and done in long so it cannot overflow. Example
                    // with nRecs 200: capacity goes 64, then 128, then 200, so after a full read
                    // the arrays are exactly nRecs long.
                    if (i == uids.length) {
                        int newLength = (int) Math.min((long) nRecs, (long) uids.length * 2);
                        int[] newUids = new int[newLength];
                        System.arraycopy(uids, 0, newUids, 0, i);
                        uids = newUids;
                        byte[][] newData = new byte[newLength][];
                        System.arraycopy(data, 0, newData, 0, i);
                        data = newData;
                    }
                    uids[i] = in.readInt();
                    int nBytes = in.readInt();
                    // A negative length is rejected before any allocation.
                    if (nBytes < 0) {
                        throw new SizeMismatchException("Negative record length " + nBytes);
                    }
                    data[i] = readRecord(in, nBytes);
                }

                // The fields are assigned only after every record is read, so a failure part-way
                // leaves the previous values in place.
                mUIDs = uids;
                mData = data;
            }
        }
        catch (SizeMismatchException e) {
            // Only SizeMismatchException is logged with its context before being rethrown; other
            // IOExceptions pass straight out.
            DEBUG.p("### BackingStoreTransaction.ReadFromStream() caught SizeMismatchException");
            DEBUG.p("    dbName = " + mDBName);
            DEBUG.p("    command = " + mCommand);
            DEBUG.p("    num records = " + nRecs);
            throw(e);
        }

    }

    /**
     * Records up to 4096 bytes are read in one call. Larger ones are read in 4096-byte chunks into
     * a buffer that doubles, capped at nBytes, so memory follows the bytes actually delivered.
     * Example with nBytes 10000: chunks of 4096, 4096 and 1808, and the buffer grows 4096, then
     * 8192, then 10000.
     */
    private static byte[] readRecord(ObjectInputStream in, int nBytes) throws IOException {
        int chunkSize = 4096;
        if (nBytes <= chunkSize) {
            byte[] small = new byte[nBytes];
            in.readBytes(small);
            return small;
        }
        byte[] record = new byte[chunkSize];
        byte[] chunk = new byte[chunkSize];
        int filled = 0;
        while (filled < nBytes) {
            int n = Math.min(chunkSize, nBytes - filled);
            // The chunk array is rebuilt for a short final piece, since readBytes is given the
            // whole array.
            if (n != chunk.length) {
                chunk = new byte[n];
            }
            in.readBytes(chunk);
            if (filled + n > record.length) {
                byte[] grown = new byte[(int) Math.min((long) nBytes, (long) record.length * 2)];
                System.arraycopy(record, 0, grown, 0, filled);
                record = grown;
            }
            System.arraycopy(chunk, 0, record, filled, n);
            filled += n;
        }
        return record;
    }


    /**
     * Class ID
     */
    public int getClassID() {
        return 11;
    }

    /**
     * Class version
     */
    public int getClassVersion() {
        return 2;
    }

}
