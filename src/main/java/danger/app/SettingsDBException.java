package danger.app;

/**
 * Thrown by SettingsDB when a record is missing, has the wrong type or cannot be read.
 */
public class SettingsDBException extends Exception {
    /**
     * Only a message is kept; no underlying cause is chained.
     */
    public SettingsDBException(String message) {
        super(message);
    }
}
