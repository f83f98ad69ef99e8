package danger.net;

import java.io.IOException;

public abstract class URLStreamHandler {

  /**
    * Returns a URLConnection from a URL.
    *
    *
    */
  protected abstract URLConnection openConnection(URL u) throws IOException;

  /**
    * Parses a URL in some system-specific way into the specified URL.
    *
    *
    */
  protected void parseURL(URL u, String spec, int start, int limit) {
    String protocol = u.getProtocol();
    String host = u.getHost();
    int port = u.getPort();
    String file = u.getFile();
    String ref = u.getRef();
    boolean isRelativeURL = false;
    boolean withHost = false;
    String queryString = null;

    // get rid of query and fragment.
    //
    if (start < limit) {
      // Search for the ? at the beginning of a relative url
      //
      int questionmark = spec.indexOf('?');

      // The URL counts as relative only when it begins with '?' right at start.
      isRelativeURL = questionmark == start;

      if ( questionmark != -1 ) {
        // look for fragment marker.
        //
        int sharpmark = spec.indexOf('#', questionmark+1);

        if ( sharpmark != -1 ) {
          queryString = spec.substring(questionmark+1, sharpmark);
          ref = spec.substring(sharpmark+1, limit);
        } // if
        else {
          queryString = spec.substring(questionmark+1, limit);
        } // else
        // The query and fragment are cut off, so later parsing sees only the part before '?'. The
        // query text is kept and appended to the file afterwards.
        if (limit > questionmark) limit = questionmark;
        spec = spec.substring(0, questionmark);

      } // if
    } // if

    // does the URL carry a host?
    //
    if (protocol.equals(""))
      withHost = true;

    else if (start <= limit - 2) {
      if (spec.charAt(start) == '/' && spec.charAt(start + 1) == '/') {
        start += 2;
        withHost = true;
      } // if
    } // if

    if (withHost) {
      int hostEnd = spec.indexOf('/', start);
      int sharpEnd = spec.indexOf('#', start);
      if (sharpEnd >= 0 && (hostEnd < 0 || sharpEnd < hostEnd))
        hostEnd = sharpEnd;

      // The host ends at the first '/' or '#', else '?', else char 1, else limit.
      if (hostEnd < 0)
        if ((hostEnd = spec.indexOf('#', start)) < 0)
          if ((hostEnd = spec.indexOf('?', start)) < 0)
            if ((hostEnd = spec.indexOf((char) 1, start)) < 0)
              hostEnd = limit;

      host = spec.substring(start, hostEnd);

      int portColon = host.indexOf(':');

      port = -1;

      if (portColon >= 0) {
        // A non-numeric port throws NumberFormatException, and "h:" keeps port -1.
        if (host.length() > portColon + 1)
          port = Integer.parseInt(host.substring(portColon + 1));
        host = host.substring(0, portColon);
      } // if
      start = hostEnd;
      // A new host resets the file inherited from the URL.
      if (host != null && host.length() > 0)
        file = "";
    }
    
    if (host == null)
      host = "";

    if ((start < limit) && (spec.charAt(start) == '/')) {
      // slash marks a local file beginning.
      //
      int end = spec.indexOf('#', start);

      // also check if magic control character is at the end,
      // which probably means it has data appended.
      //
      if (end < 0) {
        end = spec.indexOf('?', start);
        if (end < 0) {
          end = spec.indexOf((char) 1, start);
          if (end < 0) {
            end = limit;
          } // if
        } // if
      } // if

      // The file excludes its leading '/': "//h/a/b" gives file "a/b".
      file = spec.substring(start+1, end);
      start = end;
    } // if
    else if (isRelativeURL && file != null) {
      // append to current directory where the doc is.
      //
      int lastslash = file.lastIndexOf('/');

      // use 0 if it doesn't find one.
      //
      int lastsplit = lastslash >= 0 ? lastslash : 0;

      // A relative URL keeps the directory of the current file: "a/b.html" becomes "a/".
      file = file.substring(0, lastsplit) + '/';
    } // else

    if ( file == null ) file = "";
    if (queryString != null) file = file + '?' + queryString;

    if ((start < limit) && (spec.charAt(start) == '#')) {
      // fragment marks the end of part with the context.
      //
      int end = spec.indexOf('?', start);

      if (end < 0) {
        end = spec.indexOf((char) 1, start);
        if (end < 0) {
          end = limit;
        } // if
      } // if
      ref = spec.substring(start + 1, end);
    }

    if (ref == null) ref = "";

    // respecify the whole URL.
    //
    setURL(u, protocol, host, port, file, ref);
  }


  /**
    * Serializes a URL into a String.
    *
    *
    */
  protected String toExternalForm(URL u) {
    return null;
  }

  /**
    * Sets the old url information to the new argument values.
    *
    *
    */
  protected void setURL(URL u, String protocol, String host, int port, String file,  String ref) {
    u.set(protocol, host, port, file, ref);
  }
}
