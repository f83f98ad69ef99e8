/*
 * Serializes funnel messages, with mCommand choosing which fields go on the stream and in what
 * order. HTTPConnection and HiptopConnection fill the package-private fields directly and pass the
 * object to Service for writing. Incoming data, push, device, miscellaneous, enable/disable and
 * version messages are decoded by readFromStream. HTTPTransaction and HiptopTransaction then read
 * the same fields after setFunnelTransaction. Only stream version 1 is decoded; any other version
 * sends a version preference back before failing.
 */
package danger.net;

import danger.io.ObjectFormatException;
import danger.io.ObjectInputStream;
import danger.io.ObjectOutputStream;
import danger.io.Service;
import danger.io.Storable;

import java.io.IOException;

public class FunnelTransaction
    implements Storable
{

    /**
     * New transactions start at version 1; the builder must set the command, sequence ID and
     * payload.
     */
    public FunnelTransaction()
    {
        initDefaults();
    }

    public int getSequenceID()
    {
        return mSequenceID;
    }

    public int getResponse()
    {
        return mResponse;
    }

    public String getResponseMessage()
    {
        return mResponseMessage;
    }

    public String getURL()
    {
        return mURL;
    }

    public String getFromUsername()
    {
        return mFromUsername;
    }

    public String getToUsername()
    {
        return mToUsername;
    }

    public short getFlags()
    {
        return mFlags;
    }

    public String getHeaders()
    {
        return mHeaders;
    }

    public byte[] getBytes()
    {
        return mData;
    }

    /**
     * Decodes mData with the platform default charset.
     */
    public String getString()
    {
        return new String(mData);
    }

    public int getOffset()
    {
        return mOffset;
    }

    public int getLength()
    {
        return mLength;
    }

    public int getTotal()
    {
        return mTotal;
    }

    public int getClassID()
    {
        return 52;
    }

    /**
     * Returns mVersion, which is 1 unless a version-preference message read from the stream set
     * another value.
     */
    public int getClassVersion()
    {
        return mVersion;
    }

    public String getAppClassName()
    {
        return mAppClassName;
    }

    public String getAppID()
    {
        return mAppID;
    }

    public int getCommand()
    {
        return mCommand;
    }

    /**
     * The field order for each command must match what the peer reads, and REQUEST and WAP_REQUEST
     * share one layout. Commands not listed here, such as DATA or PUSH_DATA, write nothing.
     */
    public void writeToStream(ObjectOutputStream objectoutputstream)
        throws IOException
    {
        switch(mCommand)
        {
        case EVENT_FUNNEL_REQUEST: 
        case EVENT_FUNNEL_WAP_REQUEST: 
            objectoutputstream.writeInt(mCommand);
            objectoutputstream.writeInt(mSequenceID);
            objectoutputstream.writeString(mAppID);
            objectoutputstream.writeString(mAppClassName);
            objectoutputstream.writeString(mURL);
            objectoutputstream.writeShort(mFlags);
            objectoutputstream.writeString(mHeaders);
            objectoutputstream.writeBinary(mData);
            return;

        case EVENT_FUNNEL_DEVICE_DATA: 
            objectoutputstream.writeInt(mCommand);
            objectoutputstream.writeInt(mSequenceID);
            objectoutputstream.writeString(mAppID);
            objectoutputstream.writeString(mAppClassName);
            objectoutputstream.writeString(mFromUsername);
            objectoutputstream.writeString(mToUsername);
            objectoutputstream.writeBinary(mData);
            return;

        default:
            return;

        case EVENT_FUNNEL_MISCELLANEOUS: 
            objectoutputstream.writeInt(mCommand);
            objectoutputstream.writeInt(mSequenceID);
            objectoutputstream.writeString(mAppID);
            objectoutputstream.writeString(mAppClassName);
            objectoutputstream.writeBinary(mData);
            return;

        // Only the command and the version are written, with no sequence ID or app fields.
        case EVENT_FUNNEL_VERSION_PREF: 
            objectoutputstream.writeInt(mCommand);
            objectoutputstream.writeInt(mVersion);
            return;
        }
    }

    public void readFromStream(ObjectInputStream objectinputstream, int version)
        throws IOException, ObjectFormatException
    {
        // The version-1 preference is sent before the exception, so the peer learns the supported
        // version even though this object is not decoded.
        if(version != 1)
        {
            sendVersionPreference();
            throw new ObjectFormatException((new StringBuffer()).append("FunnelTransaction: can't handle version ").append(version).toString());
        }
        mCommand = objectinputstream.readInt();
        switch(mCommand)
        {
        case EVENT_FUNNEL_DATA:
            mSequenceID = objectinputstream.readInt();
            mAppID = objectinputstream.readString();
            mAppClassName = objectinputstream.readString();
            mResponse = objectinputstream.readInt();
            // The response message is only on the stream for non-200 responses. For 200 it keeps
            // its current value, which is null on a new object.
            if(mResponse != 200)
                mResponseMessage = objectinputstream.readString();
            mHeaders = objectinputstream.readString();
            mData = objectinputstream.readBinary();
            mOffset = objectinputstream.readInt();
            mLength = objectinputstream.readInt();
            mTotal = objectinputstream.readInt();
            return;

        case EVENT_FUNNEL_PUSH_DATA: 
            mSequenceID = objectinputstream.readInt();
            mAppID = objectinputstream.readString();
            mAppClassName = objectinputstream.readString();
            mData = objectinputstream.readBinary();
            return;

        case EVENT_FUNNEL_DEVICE_DATA: 
            mSequenceID = objectinputstream.readInt();
            mAppID = objectinputstream.readString();
            mAppClassName = objectinputstream.readString();
            mFromUsername = objectinputstream.readString();
            mToUsername = objectinputstream.readString();
            mData = objectinputstream.readBinary();
            return;

        case EVENT_FUNNEL_MISCELLANEOUS: 
            mSequenceID = objectinputstream.readInt();
            mAppID = objectinputstream.readString();
            mAppClassName = objectinputstream.readString();
            mData = objectinputstream.readBinary();
            return;

        // Enable and disable messages carry only the app ID; all other fields keep their current
        // values.
        case EVENT_FUNNEL_DISABLE_APP: 
        case EVENT_FUNNEL_ENABLE_APP: 
            mAppID = objectinputstream.readString();
            return;

        case EVENT_FUNNEL_VERSION_PREF:
            mVersion = objectinputstream.readInt();
            return;

        // An unknown command is logged and otherwise ignored, and nothing after the command int is
        // consumed.
        default:
            System.err.println("FunnelTransaction: unknown event type");
            return;
        }
    }

    /**
     * Sends version 1 as this side's preference without the per-app disabled check that the
     * getVersion helpers make.
     */
    public static void sendVersionPreference()
    {
        FunnelTransaction funneltransaction = new FunnelTransaction();
        funneltransaction.mCommand = EVENT_FUNNEL_VERSION_PREF;
        funneltransaction.mVersion = 1;
        Service.send(funneltransaction);
    }

    private final void initDefaults()
    {
        mVersion = 1;
    }

    /**
     * Command codes count down from -800, and the HTTP and Hiptop transaction classes reuse these
     * values as COMMAND_ constants. The WAP request code is package-private, so only this package
     * can issue it.
     */
    static final int EVENT_FUNNEL_BASE = -800;
    public static final int EVENT_FUNNEL_VERSION_PREF = -800;
    public static final int EVENT_FUNNEL_REQUEST = -801;
    public static final int EVENT_FUNNEL_DATA = -802;
    public static final int EVENT_FUNNEL_PUSH_DATA = -803;
    public static final int EVENT_FUNNEL_DEVICE_DATA = -804;
    public static final int EVENT_FUNNEL_DISABLE_APP = -805;
    static final int EVENT_FUNNEL_WAP_REQUEST = -806;
    public static final int EVENT_FUNNEL_MISCELLANEOUS = -807;
    public static final int EVENT_FUNNEL_ENABLE_APP = -808;
    /**
     * These fields are package-private so that the connection and transaction classes in this
     * package can fill and read them without accessors.
     */
    int mVersion;
    String mAppClassName;
    String mAppID;
    int mCommand;
    int mSequenceID;
    int mResponse;
    String mResponseMessage;
    String mURL;
    short mFlags;
    String mHeaders;
    String mFromUsername;
    String mToUsername;
    byte mData[];
    int mOffset;
    int mLength;
    int mTotal;
    static final int APP_PROTOCOL_VERSION = 1;
}
