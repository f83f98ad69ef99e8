package danger.net;

/**
 * Makes the ContentHandler for a content type; installed with
 * URLConnection.setContentHandlerFactory.
 */
public interface ContentHandlerFactory {

  /**
    * Returns the handler for the MIME type, or null if there is none.
    */
  ContentHandler createContentHandler(String mimetype);
}
