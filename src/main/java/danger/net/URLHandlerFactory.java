package danger.net;

/**
 * The system's URLStreamHandlerFactory: http and https URLs are parsed into host, port and file,
 * mailto, tel and sms URLs into the address, number or recipient they name.
 */
public class URLHandlerFactory implements URLStreamHandlerFactory {

  /**
   * Names match only with the trailing colon and exactly as written, so "http" or "HTTP:" gets
   * null. A null protocol throws NullPointerException.
   */
  public URLStreamHandler createURLStreamHandler(String protocol) {
    if (protocol.equals("http:") || protocol.equals("https:"))
      return new HTTPURLHandler();
    if (protocol.equals("mailto:"))
      return new MailToURLHandler();
    if (protocol.equals("tel:"))
      return new PhoneURLHandler();
    if (protocol.equals("sms:"))
      return new SMSURLHandler();
    return null;
  }
}
