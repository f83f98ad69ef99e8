package danger.io;

import java.io.IOException;

/**
 * The stable ID the service assigns to a newly sent object, returned in a Response. On the wire
 * it is a single int.
 */
public class UniqueID implements Storable {

    /**
     * Written and read as one int, whatever the class version.
     */
    public int mUID;

    /**
     * classVersion is ignored, so every version reads the single-int layout.
     */
    public void readFromStream(ObjectInputStream in, int classVersion) throws IOException {
        mUID = in.readInt();
    }

    public void writeToStream(ObjectOutputStream out) throws IOException {
        out.writeInt(mUID);
    }

    public int getClassID() { return 36; }

    public int getClassVersion() { return 1; }
}
