package danger.io;

import java.io.IOException;

/**
 * Thrown when a stored object's data is in a layout or version its class cannot read.
 */
public class ObjectFormatException extends IOException {
    /**
     * Extends IOException, so readFromStream can throw it as declared.
     */
    public ObjectFormatException(String message) {
        super(message);
    }
}
