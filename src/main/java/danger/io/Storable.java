package danger.io;

import java.io.IOException;

/**
 * An object that can be written to and rebuilt from an object stream. The class ID picks the
 * class that rebuilds it (see NetworkObject) and the class version is sent with it, so the
 * reader knows which layout follows.
 */
public interface Storable {

    /**
     * Returns the NetworkObject class ID (TYPE_*) of this object.
     */
    public int getClassID();

    /**
     * Returns the version of the layout that writeToStream produces.
     */
    public int getClassVersion();

    /**
     * Reads the object's fields, laid out as the given class version.
     */
    public void readFromStream(ObjectInputStream in, int classVersion) throws IOException;

    /**
     * Writes the object's fields in the layout of getClassVersion().
     */
    public void writeToStream(ObjectOutputStream out) throws IOException;
}
