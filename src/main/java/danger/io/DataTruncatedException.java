package danger.io;

import java.io.IOException;

/**
 * Thrown when a read reaches past the end of a stream whose data was cut off.
 */
public class DataTruncatedException extends IOException {
    /**
     * Subclasses IOException, so a plain IOException catch also takes this.
     */
    public DataTruncatedException() {
        super();
    }
}
