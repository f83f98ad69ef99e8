/*
 * Stores everything after the first four characters of the spec as the URL's file, with empty host
 * and ref.
 */
package danger.net;

import danger.SystemStrings;

import java.io.IOException;

class SMSURLHandler extends URLStreamHandler implements SystemStrings {

  protected URLConnection openConnection(URL u) throws IOException {
    return null;
  }

  protected void parseURL(URL u, String sp, int start, int limit) {
    String protocol = u.getProtocol();
    // The fixed offset ignores start, so the cut is always four characters.
    String file = sp.substring(4);

    if (file == null) {
      file = "";
    }

    setURL(u, protocol, "", 0, file, "");
    return;
  }
}
