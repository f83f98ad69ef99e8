package danger.net;

import java.io.IOException;

/**
 * Turns the data of a URLConnection of one content type into an object.
 */
public abstract class ContentHandler {

  /**
    * Reads the connection's data and returns it as an object.
    */
  public abstract Object getContent(URLConnection urlc) throws IOException;
}
