package danger.net;

import danger.app.IPCMessage;
import danger.app.Registrar;
import danger.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;

public class URL {

  static URLStreamHandlerFactory mHandlerFactory = null;

  static final String HTTP_PROTOCOL_HEADER = "http://";
  static final int HTTP_PROTOCOL_HEADER_LENGTH = HTTP_PROTOCOL_HEADER.length();

  String mSpec;
  String mProtocol;
  String mHost;
  String mFile;
  String mRef;
  int mPort;

  boolean mArgsParsed;
  IPCMessage mArguments;
  URLStreamHandler mHandler;
  URLConnection mURLConnection;

  /**
    * Sends the URL to the handler registered for its protocol.
    * Throws URLException if no handler takes it.
    * @param url the URL string to open
    */
  public static void gotoURL(String url) throws URLException {
    // The protocol keeps its colon, so "mailto:x" is sent to "url.mailto:". A return of 0 from
    // sendMessage is reported as no handler.
    String proto = getProtocol(url);
    IPCMessage arguments = new IPCMessage();
    arguments.addItem("url", url);

    if (Registrar.sendMessage("url." + proto, arguments, null) == 0)
      throw new URLException("URL:  No handler for '" + proto + '\'');
  }

  /**
    *
    * @param url the URL to open
    */
  public static void gotoURL(URL url) throws URLException {
    gotoURL(url.toString());
  }

  /**
    * Parses a URL as a protocol, a host address, and a system-dependent
    * "rest of the URL" string.  Does not break down the latter into other parts.
    *
    *
    */
  protected void parseURL(String spec) {
    URLStreamHandler handler;
    // The handler is given the text after the protocol, colon included.
    mProtocol = getProtocol(spec);

    if (mHandlerFactory != null) {
        handler = mHandlerFactory.createURLStreamHandler(mProtocol);
        // The factory may return null for an unknown protocol.
        if (handler != null) {
            mHandler = handler;
            handler.parseURL(this, spec, mProtocol.length(), spec.length());
            return;
        } 
    }
    // ... if either of those two if's fails, do this:
    mFile = spec.substring(mProtocol.length());
  }

  /**
    * Fetches the data provided by this URL as a specific type of Java object.
    */
  public final Object getContent() throws IOException {
    // Opens only once; a null connection is retried on the next call.
    if (mURLConnection == null) {
      mURLConnection = openConnection();
    }
    if (mURLConnection != null) {
      return mURLConnection.getContent();
    }
    return null;
  }

  public final InputStream openStream() throws IOException { return null; }

  /**
    * Fetches the protocol-specific connection object for manipulating data
    * provided by this URL.
    *
    *
    */
  public URLConnection openConnection() throws IOException {
    if (mHandler != null) {
      mURLConnection = mHandler.openConnection(this);
      return mURLConnection;
    }
    else return null;
  }

  /**
    * Sets that object that will be used to create
    * URLStreamHandlers for URL objects.
    *
    *
    */
  public static void setURLStreamHandlerFactory(URLStreamHandlerFactory f) {
    mHandlerFactory=f;
  }

  /**
    * Changes the values of this URL to the specified values.
    * Useful for stream handlers, etc.
    *
    *
    */
  protected void set(String protocol,String host,int port,String file,String ref) {
    mProtocol = protocol;
    mHost = host;
    mPort = port;
    mFile = file;
    mRef = ref;
  }

  /**
    * Returns the specifier of what is retrieved via this URL.
    */
  public String getSpec() {
    return mSpec;
  }

  /**
    * Returns the port number of this URL.
    */
  public int getPort() {
    return mPort;
  }

  /**
    * Returns the protocol name (e.g. "http:") of this URL.
    */
  public String getProtocol() {
    return mProtocol;
  }

  /**
    * Returns the hostname ("http://foo.com/") of this URL.
    * Port number and user data are not included.
    */
  public String getHost() {
    return mHost;
  }

  /**
    * Returns the file ("http://foo.com/bar?baz=bin<ref>") of this URL.
    * Could incorporate other things like object name ("file:bar.obj").
    * The fragment identifier is not included here.
    */
  public String getFile() {
    return mFile;
  }

  /**
    * Returns the fragment object ("http://foo.com/bar#baz") of this URL.
    */
  public String getRef() {
    return mRef;
  }

  /**
    * Not implemented; always returns false.
    */
  public boolean equals(Object obj) {
    return false;
  }

  /**
    * Not implemented; always returns 0.
    */
  public int hashCode() {
    return 0;
  }

  /**
    * Not implemented; always returns false.
    */
  public boolean sameFile(URL url) {
    return false;
  }

  /**
    * Returns the serialized specifier for this URL.
    * Same as getSpec().
    * @see #getSpec()
    *
    *
    */
  public String toString() {
    return mSpec;
  }

  /**
    * Returns the serialized specifier for this URL.
    * Same as getSpec().
    * @see #getSpec()
    *
    *
    */
  public String toExternalForm() {
    return mSpec;
  }

  /**
    * Checks if the two URL strings are equal, ignoring the fragments.
    *
    * @param url1 - the first URL
    * @param url2 - the second URL
    */
  public static boolean equalURLNoFragment( String url1, String url2 )
  {
    int i = 0, j = 0, k = 0;
    int idx = 0;
    String u1, u2;

    idx = url1.indexOf( '#' );

	  if (url1.startsWith(HTTP_PROTOCOL_HEADER))
		  i = HTTP_PROTOCOL_HEADER_LENGTH;

	  if (url2.startsWith(HTTP_PROTOCOL_HEADER))
		  j = HTTP_PROTOCOL_HEADER_LENGTH;

    // If both URLs have the http:// prefix, i and j will be set to zero.
    //
	  if (i > 0 && j > 0)
		  i = j = 0;

    // The fragment index is taken from the full string, so a '#' inside the skipped prefix range
    // would throw.
    if ( idx == -1 )
      u1 = ( i == 0 ) ? url1 : url1.substring( i );
    else
      u1 = url1.substring( i, idx );
  
    idx = url2.indexOf( '#' );
    if ( idx == -1 )
      u2 = ( j == 0 ) ? url2 : url2.substring( j );
    else
      u2 = url2.substring( j, idx );
  
    return equalURL( u1, u2 );
  }

  /**
    * Checks if the two URL strings are equal, allowing one of them
    * to carry an extra trailing '/'.
    */
  public static boolean equalURL(String url1, String url2)
  {
    // first make a quick easy guess
    if (url1.equals(url2))
      return(true);

    // otherwise they may still differ only by a trailing `/'
    int length1 = url1.length();
    int length2 = url2.length();

    // Also true when the shorter string appears anywhere in the longer one and the longer ends in
    // '/': "xab/" matches "ab".
    if ((length1 - length2) == 1 ) 
    {
      // maybe 1 is longer than 2:
      if ((url1.indexOf(url2) != -1) && (url1.charAt(length1-1) == '/'))
        return(true);
    } 
    else 
    {
      // Note for this case, url2 length cant be 0:
      if (((length2 - length1) == 1 ) && (url2.indexOf(url1) != -1) && 
    	(url2.charAt(length2-1) == '/')) 
      {
        return(true);
      } 
      else 
      {
        return(false);
      }
    }
    return false;
  }

  /**
    * Returns the lower-cased protocol including its ':', or "" if there is none.
    */
  public static String getProtocol(String url) {
    // Returns "" when the text before the colon contains '/', '?', '.', '&' or '#', so "a.b:c" has
    // no protocol.
    int  index = url.indexOf(':');
    if (index != -1) {
      url = url.substring(0, index + 1).toLowerCase();
      if ( url.indexOf('/') != -1 ||
           url.indexOf('?') != -1 ||
           url.indexOf('.') != -1 ||
           url.indexOf('&') != -1 ||
           url.indexOf('#') != -1 )
        return "";
      return url;
    }
    return "";
  }

  /**
    * Parses the key=value pairs after '?' into mArguments.
    */
  private final void readArgs() {
    // indexOf gives -1 when there is no '?', so i becomes 0, and that case ends with an empty
    // argument set.
    int     i = mSpec.indexOf('?') + 1;
    int     j = i;
    int     limit = mSpec.length();
    char    c;
    String  key, value;

    if (i == 0) {
      mArguments = new IPCMessage();
      mArgsParsed = true;
      return;
    }

    while (i < limit) {
      /*
       * While there are arguments to process ...
       */
      while (j < limit) {
        /*
         * Scan the key up to the '='.
         */
        c = mSpec.charAt(j);
        if (c == '=' || c == '&')
          break;
        j++;
      } // while j < limit

      key = mSpec.substring(i, j);

      // value starts after the '='; empty if there is none
      i = (j < limit && mSpec.charAt(j) == '=') ? j + 1 : j;

      while (j < limit ) {
        c = mSpec.charAt(j);
        if (c=='&')
          break;
        j++;
      } // while j < limit

      value = stripWhiteSpace(mSpec.substring(i, j));
      value = StringUtils.urlDecode(value);

      if (mArguments == null)
        mArguments = new IPCMessage();

      // Keys are lower-cased so lookups ignore case; values are trimmed, then URL-decoded.
      mArguments.addItem(key.toLowerCase(), value);
      i = j + 1;
      j = i;
    } // while i < limit

    mArgsParsed = true;
  }


  /**
    * Returns the string without leading and trailing whitespace.
    */
  private final String stripWhiteSpace(String s) {
    int     begin = 0;
    int     end;
    int     limit = s.length();

    // Find first non-whitespace character.
    while (begin < limit && Character.isWhitespace(s.charAt(begin))) {
      begin++;
    } //while

    // Get out of here if the whole string is whitespace.  Bail
    //
    if (begin == limit) {
      return "";
    } // if

    // Find last non-whitespace character.
    end = limit - 1;
    while (end >= 0 && Character.isWhitespace(s.charAt(end))) {
      end--;
    } //while

    return s.substring(begin, end + 1);
  } // stripWhiteSpace()

  /**
    * Returns the value of the named query argument, or "" if it is absent.
    */
  public final String getArgument(String name) {

    String argument;

    // Arguments are parsed lazily, on the first lookup.
    if ( !mArgsParsed ) {
      readArgs();
    } // if

    if ( mArguments == null ) {
      return("");
    } // if

    name = name.toLowerCase();
    if ( ( argument = mArguments.findString(name) ) == null ) {
      return("");
    } // if

    return(argument);
  } // getArgument()

  private final void resetArgsState() {
    mArgsParsed = false;
  } // resetArgsState()


  // Constructors.

  public URL(String spec) {
    resetArgsState();
    mSpec=spec;
    parseURL(spec);
  }
}
