package danger.io;

/**
 * Thrown when drop box state, such as the last sequence number received, is not known yet.
 */
public class DropBoxException extends Exception {
    /**
     * A checked exception that is not an IOException; callers handle it separately.
     */
    public DropBoxException(String message) {
        super(message);
    }
}
