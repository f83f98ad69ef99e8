package danger.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class URLConnection {

  static ContentHandlerFactory mContentHandlerFactory = null;

  protected URL url;
  protected boolean connected;

  public abstract void connect() throws IOException;

  /**
    * Returns the URL object for the connection.
    */
  public URL getURL() {
    return url;
  }

  /**
    * Returns the content length if the MIME header contains
    * the ``content-length'' field.  Returns <code>-1</code> if the content
    * length is unknown.
    *
    *
    */
  public int getContentLength() {
    return -1;
  }

  /**
    * Returns the content type if the MIME header contains
    * the ``content-type'' field.  Returns <code>null</code> if the content
    * type is unknown.
    *
    *
    */
  public String getContentType() {
    return null;
  }

  /**
    * Returns the content encoding if the MIME header contains
    * the ``content-encoding'' field.  Returns <code>null</code> if the content
    * encoding is unknown.
    *
    *
    */
  public String getContentEncoding() {
    return null;
  }

  /**
    * Returns the expiration date if the MIME header contains
    * the ``expires'' field.
    * The date is represented as:
    *   <li> total seconds: the number of seconds past the epoch
    * Zero means it never expires.
    *
    *
    */
  public int getExpiration() {
    return 0;
  }

  /**
    * Returns the date if the MIME header contains
    * the ``date'' field.
    * The date is represented as:
    *   <li> total seconds: the number of seconds past the epoch
    *
    *
    */
  public int getDate() {
    return 0;
  }

  /**
    * Returns the date of the last modified field
    * if the MIME header contains it.
    * The date is represented as:
    *   <li> total seconds: the number of seconds past the epoch
    * Zero means it is unknown.
    *
    *
    */
  public int getLastModified() {
    return 0;
  }

  /**
    * Returns the value of the named header field.
    * <p>
    * If called on a connection that sets the same header multiple times
    * with possibly different values, only the last value is returned.
    * <p>
    *
    *
    */
  public String getHeaderField(String name) {
    return null;
  }

  /**
    * Returns the value of the indexth header field.
    * <p>
    *
    * <b>Note</b>: <code>getHeaderField(0)</code> returns the status line
    * for protocols that have one
    *
    *
    */
  public String getHeaderField(int index) {
    return null;
  }

  /**
    * Returns the message handler associated with the URL type of this
    * connection.
    *
    *
    */
  protected ContentHandler getContentHandler() throws IOException {
    String    contentType;

    // Without a factory there is no handler, so getContent returns null.
    if (mContentHandlerFactory != null) {
      contentType = getContentType();
      return mContentHandlerFactory.createContentHandler(contentType);
    }
    return null;
  }

  /**
    * Fetches the content of the URL by getting the type,
    * and calling the content handler for that type on the
    * resource being connected to.
    *
    *
    */
  public Object getContent() throws IOException {
    ContentHandler ch=getContentHandler();
    // A null handler yields null content, not an exception.
    return ch==null ? null : ch.getContent(this);
  }

  /**
    * Returns an InputStream for reading data from the URL.
    *
    *
    */
  public InputStream getInputStream() throws IOException {
    return null;
  }

  /**
    * Returns an OutputStream which can be used to write data
    * back to the URL.
    *
    *
    */
  public OutputStream getOutputStream() throws IOException {
    return null;
  }

  // Not implemented; returns null.
  //
  public String toString() {
    return null;
  }

  /**
    * Sets the ContentHandlerFactory for this class.
    *
    *
    */
  public static void setContentHandlerFactory(ContentHandlerFactory f) {
    mContentHandlerFactory = f;
  }

  /**
    * Try to determine the type of an input stream from the name of that stream.
    * Not implemented; always returns null.
    *
    *
    */
  protected static String guessContentTypeFromName(String filename) {
    return null;
  }

  /**
    * Try to determine the type of an input stream from the stream itself.
    * Not implemented; always returns null.
    *
    *
    */
  protected static String guessContentTypeFromStream(InputStream is) throws IOException {
    return null;
  }

  // Constructors.

  protected URLConnection(URL url) {
    this.url=url;
  }
}
