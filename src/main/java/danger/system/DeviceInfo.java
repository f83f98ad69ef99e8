package danger.system;

import danger.io.ObjectInputStream;
import danger.io.ObjectOutputStream;
import danger.io.Service;
import danger.io.Storable;
import danger.util.DEBUG;

import java.io.IOException;

/**
 * The account details the service keeps for this device: user ID, the user's first and last
 * name and the mail quota. A request goes out empty; the service's answer (class ID 29) carries
 * the user ID as an int, the two names as strings and the mail quota as an int, in that order,
 * and SysApp stores it in Settings.
 */
public class DeviceInfo implements Storable
{
    /**
     * -1 stands until an answer is read. Settings uses the same -1 for "no user ID yet".
     */
    int mUserID = -1;
    String mFirstName;
    String mLastName;
    int mMailQuota = -1;

    /**
     * Asks the service for the device info while none is stored yet.
     */
    static void init()
    {
        // Only a device with no stored user ID asks, so once an answer is saved no further request
        // goes out.
        if (Settings.getUserID() == -1)
            Service.send(new DeviceInfo());
    }

    /**
     * Stores the received details in Settings and saves them.
     */
    void saveToSettings()
    {
        // All four setters run before Settings.save, so the save writes one consistent set.
        DEBUG.p("DeviceInfo: user " + mUserID + ", mail quota " + mMailQuota);
        Settings.setUserID(mUserID);
        Settings.setUserFirstName(mFirstName);
        Settings.setUserLastName(mLastName);
        Settings.setMailQuota(mMailQuota);
        Settings.save();
    }

    public void writeToStream(ObjectOutputStream out) throws IOException
    {
        // A request carries no fields.
    }

    /**
     * classVersion is ignored. The fields must be read in exactly the order the service writes
     * them.
     */
    public void readFromStream(ObjectInputStream in, int classVersion) throws IOException
    {
        mUserID = in.readInt();
        mFirstName = in.readString();
        mLastName = in.readString();
        mMailQuota = in.readInt();
    }

    public int getClassID()
    {
        return 29;
    }

    public int getClassVersion()
    {
        return 1;
    }

    public DeviceInfo()
    {
    }
}
