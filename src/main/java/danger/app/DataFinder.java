package danger.app;

/**
 * Receives where DataRecord.findString found its match: the offset of the matching string's
 * bytes within the record's data, and their length.
 */
public class DataFinder {
    /**
     * A byte offset into the record's data, not a character index.
     */
    public int mOffset;
    public int mLength;
}
