package danger.io;

import java.io.IOException;

/**
 * Thrown when a non-blocking stream has no data yet at the place being read.
 */
public class DataNotAvailableException extends IOException {
    /**
     * Subclasses IOException, so catch it before any IOException handler if it needs separate
     * handling.
     */
    public DataNotAvailableException() {
        super();
    }
}
