package danger.server;

import danger.io.ObjectInputStream;
import danger.io.Storable;

import java.io.InputStream;

/**
 * The project's object input stream as the service stand-in reads it: every object becomes a
 * StandInObject holding its raw body and the sequence number it came with, whatever its class
 * ID, so the stand-in never builds the device's own classes (nor touches their statics) to read
 * what the device sent.
 */
class StandInInputStream extends ObjectInputStream
{
    StandInInputStream(InputStream stream) {
        super(stream);
    }

    protected Storable makeObject(int classID) {
        return new StandInObject(classID);
    }

    /** no class is read as a progressive stream on this side */
    protected int getObjectFlags(int classID) {
        return 0;
    }

    protected Storable doReadObject(int classID, int version, int length, int flags,
            short seqnum) throws java.io.IOException {
        StandInObject object = (StandInObject) super.doReadObject(classID, version, length, flags, seqnum);
        object.mSequenced = (flags & 0x01) != 0;
        object.mSequence = seqnum;
        return object;
    }
}
