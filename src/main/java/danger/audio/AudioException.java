package danger.audio;

/**
 * Thrown by the audio implementation when a sound or sequence cannot be created.
 */
public class AudioException extends Exception {
    /**
     * Has no message; getMessage returns null.
     */
    public AudioException() {
        super();
    }

    public AudioException(String message) {
        super(message);
    }
}
