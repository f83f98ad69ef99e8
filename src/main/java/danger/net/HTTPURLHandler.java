package danger.net;

import java.io.IOException;

/**
 * The handler of http and https URLs: URLStreamHandler's parse into host, port (-1 when none is
 * given) and file. HTTP requests go through the funnel (HTTPConnection), so there is no
 * connection to open.
 */
class HTTPURLHandler extends URLStreamHandler {

  /**
   * Always returns null, so no URLConnection comes from an http or https URL.
   */
  protected URLConnection openConnection(URL u) throws IOException {
    return null;
  }
}
