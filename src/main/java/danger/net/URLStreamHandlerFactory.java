package danger.net;

/**
 * Makes the URLStreamHandler for a protocol; installed with URL.setURLStreamHandlerFactory.
 */
public interface URLStreamHandlerFactory {

  /**
    * Returns the handler for the protocol (e.g. "http:"), or null if there is none.
    */
  URLStreamHandler createURLStreamHandler(String protocol);
}
