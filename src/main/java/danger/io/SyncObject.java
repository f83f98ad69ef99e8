package danger.io;

import danger.system.Hardware;

import java.io.IOException;

/**
 * Syncable Object is the abstract base class for all 
 * syncable objects.
 * XXX: Adding new vars to SyncObject should also add
 *      to writeChecksumData().
 */
public abstract class SyncObject implements Storable {
    // UIDs that have been created since device was turned on
    static int mBaseUID = 0;

    // Unconfirmed objects get a negative UID
    public int mUID = - (Hardware.getDate() + mBaseUID ++);

    /**
     * Modification times from the device and from the service, in the units Hardware.getDate
     * returns.
     */
    public int mDeviceLastMod;
    public int mServiceLastMod;

    /**
     * Field order here is the wire format: UID, device time, service time.
     */
    public void writeToStream(ObjectOutputStream out) throws IOException {
        out.writeInt(mUID);
        out.writeInt(mDeviceLastMod);
        out.writeInt(mServiceLastMod);
    }

    /**
     * @param in - ObjectInputStream
     * @param classVersion - version of the class being read from the stream.
     */
    public void readFromStream(ObjectInputStream in, int classVersion) throws IOException, ObjectFormatException {
        // Reads only the two times; mUID keeps its current value.
        mDeviceLastMod = in.readInt();
        mServiceLastMod = in.readInt();
    }


    public void writeChecksumData(ObjectOutputStream out) throws IOException  {
        out.writeInt(mUID);
        out.writeInt(mDeviceLastMod);
        out.writeInt(mServiceLastMod);
    }

    /**
     * Update the mLastMod times
     */
    public void update(SyncObject obj) {
        // Keeps the later of each pair, so neither time ever moves backwards.
        if (mDeviceLastMod < obj.mDeviceLastMod) {
            mDeviceLastMod = obj.mDeviceLastMod;
        }
        if (mServiceLastMod < obj.mServiceLastMod) {
            mServiceLastMod = obj.mServiceLastMod;
        }
    }

    /**
     * update the UID
     */
    public void updateUID(int uid) {
        mUID = uid;
    }
	
    /**
     * update the service Last mod time
     */
    public void updateServiceLastMod(int time) {
        mServiceLastMod = time;
    }
	
	
    public abstract int getClassID();

    public abstract int getClassVersion();

    /**
     * A negative UID means the object has not yet been given a UID by the service.
     */
    public boolean isConfirmed() { return (mUID >= 0) ; }

    /**
     * Keeps the device time strictly increasing even when the clock has not advanced. With a last
     * time of 500 and a clock of 500, it becomes 501.
     */
    public void touchDeviceMod() {
        int now = Hardware.getDate();
        if (now <= mDeviceLastMod)
            mDeviceLastMod ++;
        else
            mDeviceLastMod = now;
    }


    /**
     * Dump the current data to the Error Console.
     */
    public void dump() {
        String msg;

        msg = "--------------------------\n";
        msg += "mUID =" + mUID + '\n';

        msg += "mDeviceLastMod =" + mDeviceLastMod + '\n';

        msg += "mServiceLastMod=" + mServiceLastMod + '\n';

        System.err.println(msg);
    }
}
