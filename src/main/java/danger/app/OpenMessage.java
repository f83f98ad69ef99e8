package danger.app;

/**
 * The view of an incoming IPC message that asks an application to open something; the
 * application reads the "url" string from it.
 */
public interface OpenMessage {
    /**
     * Looks up one string field of the message by key, such as "url".
     */
    String findString(String key);
}
