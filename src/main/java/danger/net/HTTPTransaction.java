package danger.net;

/**
 * A read-only view of a FunnelTransaction for HTTP traffic. Every getter reads the wrapped
 * object's fields, so setFunnelTransaction must be called before any of them.
 */
public class HTTPTransaction
{

    public HTTPTransaction()
    {
    }

    public int getClassVersion()
    {
        return mFunnelTransaction.mVersion;
    }

    public String getAppClassName()
    {
        return mFunnelTransaction.mAppClassName;
    }

    public int getCommand()
    {
        return mFunnelTransaction.mCommand;
    }

    public int getSequenceID()
    {
        return mFunnelTransaction.mSequenceID;
    }

    public int getResponse()
    {
        return mFunnelTransaction.mResponse;
    }

    public String getResponseMessage()
    {
        return mFunnelTransaction.mResponseMessage;
    }

    public String getURL()
    {
        return mFunnelTransaction.mURL;
    }

    public short getFlags()
    {
        return mFunnelTransaction.mFlags;
    }

    public String getHTTPHeaders()
    {
        return mFunnelTransaction.mHeaders;
    }

    public byte[] getBytes()
    {
        return mFunnelTransaction.mData;
    }

    /**
     * Decodes the data bytes with the platform default charset.
     */
    public String getString()
    {
        return new String(mFunnelTransaction.mData);
    }

    public int getOffset()
    {
        return mFunnelTransaction.mOffset;
    }

    public int getLength()
    {
        return mFunnelTransaction.mLength;
    }

    public int getTotal()
    {
        return mFunnelTransaction.mTotal;
    }

    /**
     * Stores the reference rather than a copy, so later changes to the transaction show through
     * the getters.
     */
    public void setFunnelTransaction(FunnelTransaction funneltransaction)
    {
        mFunnelTransaction = funneltransaction;
    }

    /**
     * These codes equal FunnelTransaction's VERSION_PREF, REQUEST, DATA and PUSH_DATA event codes,
     * so they can be compared with getCommand.
     */
    public static final int COMMAND_VERSION_PREF = -800;
    public static final int COMMAND_REQUEST = -801;
    public static final int COMMAND_DATA = -802;
    public static final int COMMAND_PUSH_DATA = -803;
    FunnelTransaction mFunnelTransaction;
}
