package danger.server;

import danger.io.ObjectInputStream;
import danger.io.ObjectOutputStream;
import danger.io.Storable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * One object of the service's object stream as the simulator's service stand-in sees it: class
 * ID, class version and the flattened body. Everything the device sends is read into one of
 * these (with the sequence number it came with, if any) and its body parsed by the stand-in;
 * the objects the device only reads (login, identity and location results, pings, time
 * settings, device info, responses, sync transactions) are written from a body built here.
 */
class StandInObject implements Storable
{
    /** Writes the fields of a body. */
    interface Body
    {
        void write(ObjectOutputStream out) throws IOException;
    }

    final int mClassID;
    int mVersion;
    byte[] mBody;

    /** set when the object came with a sequence number */
    boolean mSequenced;
    short mSequence;

    StandInObject(int classID) {
        mClassID = classID;
    }

    StandInObject(int classID, int version, Body body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        body.write(new ObjectOutputStream(bytes));
        mClassID = classID;
        mVersion = version;
        mBody = bytes.toByteArray();
    }

    /**
     * A stream over the body, for parsing its fields; objects nested in it read as
     * StandInObjects too.
     */
    ObjectInputStream body() {
        return new StandInInputStream(new ByteArrayInputStream(mBody));
    }

    public int getClassID() {
        return mClassID;
    }

    public int getClassVersion() {
        return mVersion;
    }

    /**
     * Takes the whole body, however long the object's header says it is.
     */
    public void readFromStream(ObjectInputStream in, int version) throws IOException {
        mVersion = version;
        mBody = new byte[in.flatBodyLength()];
        in.readBytes(mBody);
    }

    public void writeToStream(ObjectOutputStream out) throws IOException {
        out.writeBytes(mBody);
    }
}
