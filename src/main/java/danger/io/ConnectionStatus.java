/*
 * Storable message carrying one connection-state int, CONNECTION_UP or CONNECTION_DOWN by its
 * constants, written and read as a single int. The stream version is ignored when reading, and the
 * type reports class ID 20, version 1.
 */
package danger.io;

import java.io.IOException;

public class ConnectionStatus implements Storable {

    static public final int CONNECTION_UP = 1;
    static public final int CONNECTION_DOWN = 2;

    public int mConnectionStatus;

    public void writeToStream(ObjectOutputStream out) throws IOException {
        out.writeInt(mConnectionStatus);
    }

    public void readFromStream(ObjectInputStream in, int version) throws IOException {
        mConnectionStatus = in.readInt();
    }

    public int getClassID() {
        return 20;
    }

    public int getClassVersion() {
        return 1;
    }

    public ConnectionStatus(int connectedFlag) {
        mConnectionStatus = connectedFlag;
    }
}
