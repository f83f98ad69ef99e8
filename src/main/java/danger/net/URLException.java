package danger.net;

/**
 * Thrown when a URL cannot be opened, e.g. no handler takes its protocol.
 */
public class URLException extends Exception {

  /**
   * The message is all the exception carries; it has no cause.
   */
  public URLException(String msg) {
    super(msg);
  }
}
