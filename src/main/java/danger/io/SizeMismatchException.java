package danger.io;

import java.io.IOException;

/**
 * Thrown when the bytes read for an object do not match the length given for it.
 */
public class SizeMismatchException extends IOException {
    /**
     * The message is all this exception carries; it has no cause.
     */
    public SizeMismatchException(String message) {
        super(message);
    }
}
