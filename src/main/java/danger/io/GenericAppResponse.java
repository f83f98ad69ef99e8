package danger.io;

import java.io.IOException;

/**
 * A plain acknowledgement from the service for an application's request, returned in a
 * Response. It carries no fields; its presence is the answer.
 */
public class GenericAppResponse implements Storable {

    /**
     * Nothing is read or written; the class id alone carries the response.
     */
    public void readFromStream(ObjectInputStream in, int classVersion) throws IOException {
    }

    public void writeToStream(ObjectOutputStream out) throws IOException {
    }

    public int getClassID() { return 58; }

    public int getClassVersion() { return 1; }
}
