/*
 * Stores the URL-decoded text between the protocol and the first '?' as the URL's file, with an
 * empty host, port 0 and empty ref; openConnection yields no connection.
 */
package danger.net;

import danger.SystemStrings;
import danger.util.StringUtils;

import java.io.IOException;

class PhoneURLHandler extends URLStreamHandler implements SystemStrings {

  protected URLConnection openConnection(URL u) throws IOException {
    return null;
  }

  protected void parseURL(URL u, String sp, int start, int limit) {
    String protocol = u.getProtocol();
    String file = null;

    if (start < limit) {
      int end = sp.indexOf('?', start);
      if (end < 0) {
        end = limit;
      } // if
      // When '?' directly follows the protocol, the file stays empty rather than decoding an empty
      // substring.
      if (end > start) {
        file = StringUtils.urlDecode(sp.substring(start, end));
      } // if
    } // if

    if (file == null) {
      file = "";
    } // if
    setURL(u, protocol, "", 0, file, "");
    return;
  }
}
