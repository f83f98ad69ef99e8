package danger.net;

/**
 * A read-only view of a received FunnelTransaction for device-to-device and push messages. Every
 * getter reads the wrapped object, so setFunnelTransaction must be called first.
 */
public class HiptopTransaction
{

    public HiptopTransaction()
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

    public String getFromUsername()
    {
        return mFunnelTransaction.mFromUsername;
    }

    public String getToUsername()
    {
        return mFunnelTransaction.mToUsername;
    }

    public byte[] getBytes()
    {
        return mFunnelTransaction.mData;
    }

    /**
     * Decodes the payload with the platform default charset.
     */
    public String getString()
    {
        return new String(mFunnelTransaction.mData);
    }

    public void setFunnelTransaction(FunnelTransaction funneltransaction)
    {
        mFunnelTransaction = funneltransaction;
    }

    /**
     * These match FunnelTransaction's event codes -800, -803, -804 and -807, for comparison with
     * getCommand.
     */
    public static final int COMMAND_VERSION_PREF = -800;
    public static final int COMMAND_PUSH_DATA = -803;
    public static final int COMMAND_DEVICE_DATA = -804;
    public static final int COMMAND_MISCELLANEOUS = -807;
    FunnelTransaction mFunnelTransaction;
}
