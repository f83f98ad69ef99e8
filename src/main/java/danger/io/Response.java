package danger.io;

import java.io.IOException;

/**
 * A Response carries the Storable objects returned
 * for a request.
 */
public class Response implements Storable {

    /**
     * The request that this is responding to.
     */
    
    public Storable mRequest;
    public short mRequestSequence;    
    
    
    /**
     * The Storable objects contained in this response.
     */
    
    public Storable[] mResponses;

    /**
     * Responses are only ever read; writing always throws.
     */
    public void writeToStream(ObjectOutputStream out) throws IOException {
        throw new IOException("WriteToStream: not implemented.");
    }
    
    
    /**
     * Reads the sequence number and then a signed count of objects; a negative count is rejected.
     * mRequest is not read from the stream.
     */
    public void readFromStream(ObjectInputStream in, int classVersion) throws IOException {
        mRequestSequence = in.readShort();              
        
        short numResponses = in.readShort();
        if (numResponses < 0)
            throw new IOException("ReadFromStream: invalid response count " + numResponses);
        mResponses = new Storable[numResponses];
        for (int i = 0; i < numResponses; i++) {
            mResponses[i] = in.readObject();
        }
    }

    public int getClassID() { return 18; }

    public int getClassVersion() { return 1; }
}
