/*
 * Socket implementation for outgoing stream connections only, made either directly (when
 * Config.DIRECT_NET() is set) or through a repeater relay. Every connect variant funnels into
 * proxyConnect, which opens the underlying Socket allocated by create, so create must run first.
 * Over the relay it reads a banner whose leading number is a version from 1 to 9, sends one
 * request line carrying the target, the app name and a session cookie, then reads status lines
 * until a 200–209 code arrives. Repeater host, port and cookie are static and shared by every
 * instance; listening, accepting and socket options are rejected.
 */
package danger.net;

import danger.app.Application;
import danger.app.Bundle;
import danger.io.NetworkObject;
import danger.io.Socket;
import danger.system.Config;
import danger.system.Settings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketImpl;

public class ProxySocketImpl extends SocketImpl {

  private boolean    mConnected;
  private InputStream  mInStream;
  private OutputStream mOutStream;

  /**
   * Allocated in create; set to null after a failed connect or a close, which makes a second close
   * return at once.
   */
  private Socket mSocket = null;

  /**
   * Sent as the last field of the relay request line; a null cookie is concatenated as the text
   * "null".
   */
  private static String mSessionCookie = null;
  private static String mRepeaterHost = null;
  /**
   * Used unless setRepeaterPort changes it; unlike the host there is no Settings fallback.
   */
  private static int mRepeaterPort = 5009;

  protected void create(boolean stream) throws IOException {

    // *Only* stream-based sockets are supported.
    //
    if (!stream) throw new IOException("Sockets may only be stream-based.");

    mSocket = new Socket();
  }

  /**
   * On failure the underlying socket is closed and dropped before the exception is rethrown, so a
   * later close does nothing.
   */
  protected void connect(String host, int port) throws IOException {

    try {
      proxyConnect (host, port);
    } catch ( IOException ioe ) {
      mSocket.close();
      mSocket = null; // indicate we're goer
      throw ioe;
    }
  }

  protected void connect(InetAddress address, int port) throws IOException {
    connect (address.getHostName(), port);
  }

  /**
   * The form java.net.Socket.connect calls; the timeout is not used.
   */
  protected void connect(SocketAddress addr, int timeout) throws IOException {
    // Any SocketAddress that is not an InetSocketAddress fails this cast with a
    // ClassCastException.
    InetSocketAddress endpoint = (InetSocketAddress) addr;
    connect (endpoint.getHostString(), endpoint.getPort());
  }

  protected void bind(InetAddress host, int port) throws IOException {
    // Only outgoing connections are made, so binding does nothing beyond
    // rejecting a negative port.
    if (port < 0) throw new IOException ("Dummy exception.");
  }

  protected void listen(int backlog) throws IOException {

    // In this system, we only do as good as a client socket.
    //
    throw new IOException("Sockets may only be outgoing.");
  }

  protected void accept(SocketImpl s) throws IOException {

    // No incoming connections to us either.
    //
    throw new IOException("Sockets may only be outgoing.");
  }

  /**
   * Non-null only after proxyConnect has reached the connected state.
   */
  protected InputStream getInputStream() throws IOException {
    if (!mConnected)
      throw new IOException("Socket is not connected.");
    return mInStream;
  }

  protected OutputStream getOutputStream() throws IOException {
    if (!mConnected)
      throw new IOException("Socket is not connected.");
    return mOutStream;
  }

  protected int available() throws IOException {
    throw new IOException("Not implemented");
  }

  protected void close() throws IOException {
    if (mSocket == null) return;
    mSocket.close();
    mSocket = null;
    mConnected = false;

    // The inherited address field is cleared along with the connection.
    address = null;

    // Redundant - should never happen
    if (mSocket != null)
      throw new IOException ("This cannot happen.");
    return;
  }

  public String toString() {
    return new StringBuffer("ProxySocketImpl at ")
      .append(hashCode())
      .toString();
  }

  public void sendUrgentData(int data) {
    // This method is not implemented and should be implemented
    // to send out of band data (see socket for further details)
  }

  public void setOption(int optID, Object value) throws SocketException {
    throw new SocketException("Socket options not supported.");
  }
  public Object getOption(int optID) throws SocketException {
    throw new SocketException("Socket options not supported.");
  }

  /**
   * Reads one byte at a time up to '\n', casting each byte to a char, and removes a single
   * trailing '\r'; for example bytes "2:up\r\n" yield "2:up". End of stream before the newline
   * throws, discarding any partial line.
   */
  private final String readLine(InputStream stream) throws IOException {

    StringBuffer  buf = new StringBuffer();
    int character;

    character = stream.read();

    if (character < 0)
      throw new IOException("Disconnected.");

    while (character != '\n') {
      buf.append((char) character);
      character = stream.read();
      if (character < 0)
        throw new IOException("Disconnected.");
    }

    if (buf.length() > 0 && buf.charAt(buf.length()-1) == '\r') {
        buf.setLength(buf.length()-1);
    }
    return buf.toString();
  }

  private final void writeString(String command) throws IOException {

    // Encoded with the platform's default charset.
    byte bytes[] = command.getBytes();

    mOutStream.write(bytes);
  }

  /**
   * Returns the text before the first terminal, or null when it is absent; for example "201 ok"
   * with ' ' gives "201".
   */
  private final String getToken(String line, char terminal) {
    int end = line.indexOf (terminal);
    String ret;
    if (end < 0) return (null);
    ret = line.substring(0,end);
    line = line.substring(end+1);
    return ret;
  }

  public void proxyConnect(String host, int port) throws IOException {

    String   text;
    int      response = 0;

    if (Config.DIRECT_NET()) {
      // Direct mode skips the relay entirely and leaves the inherited address unset.
      mSocket.connect(host, port, 0);
      mInStream  = mSocket.getInputStream();
      mOutStream = mSocket.getOutputStream();
      this.localport = 0;
      this.port = port;
      mConnected = true;
      return;
    }

    Bundle bundle = Application.getCurrentApp().getBundle();
    String appname = bundle.getName();
    
    // The app name taken from the current app's bundle decides whether relay access is allowed and
    // is also sent in the request line.
    if ( NetworkObject.isFunnelUserDisabled(appname) )  {
      System.err.println( "Funnel ACLs say: do not pass go." );
      throw new IOException("Repeater access denied.");
    }
 
    try {
      System.err.println (  "repeater: " + getRepeaterHost() +":"+getRepeaterPort());
      mSocket.connect(getRepeaterHost(), getRepeaterPort(), 0);
    } catch ( IOException e) {
      System.err.println ("Failed to reach repeater: " + e.getMessage() );
      throw e;
    }
    mInStream  = mSocket.getInputStream();
    mOutStream = mSocket.getOutputStream();
    localport = 0;
    this.port = port;
    // Name resolution happens only after the relay link is open; an UnknownHostException here is
    // an IOException, so connect closes the socket.
    address = InetAddress.getByName(host);

    // Now connected, now talk like the repeater:
    //
    text = readLine(mInStream);

    // get the repeater major version:
    text = getToken (text, ':');

    if (text == null) {
      throw new IOException("Repeater gave a scrambled banner.");
    }

    try {
      // A non-numeric version becomes 0 and is then rejected by the range check.
      response = Integer.parseInt(text);
    } catch (java.lang.NumberFormatException e) {
      response = 0;
    }

    if (response < 1 || response > 9) {
      throw new IOException(
            "Repeater gave a scrambled banner (version out of range).");
    }

    // For host example.org, port 80, app Demo and cookie abc this sends
    // "1:cookie:example.org:80:Demo:abc".
    text = "1:cookie:"
            + host + ':'
            + port + ':'
            + appname + ':'
            + mSessionCookie;

    writeString(text + '\n');

    // The loop ends only on a 200–209 code; every other outcome either continues or throws.
    while (mConnected == false) {

      text = readLine(mInStream);
      response = 0;

      try {
        // A line without a space makes getToken return null, which parseInt rejects, so it counts
        // as 0 and is treated as scrambled; "250 busy" becomes a failure whose message is the
        // whole line.
        response = Integer.parseInt(getToken (text, ' '));
      } catch (java.lang.NumberFormatException e) {
        response = 0;
      }

      // Looking at the result code, this is what we have to do:
      //
      // < 100  : oops, scrambled response. it's best to quit.
      // 100-199  : more info. print the message, but keep on listening.
      // 200-209  : connected, All Is Well.
      // >= 210 : Complete failure (response has a textual reason code).
      //
      if (response  < 100) {
        System.err.println ("Scrambled response from the repeater; aborting.");
        throw new IOException("Repeater gave a scrambled response.");
      } else if (response >= 100 && response <= 199) {
        System.err.println ( "repeater: " + text );
        continue;
      } else if (response >= 200 && response <= 209) {
        System.err.println( "Connected!" );
        mConnected = true;
        continue;
      } else if (  response >= 210 ) {
        System.err.println( "Fail: " + text );
        throw new IOException( text );
      }
    }
  }

  public static void setSessionCookie( String cookie ) {
    mSessionCookie = cookie;
  }

  public static void setRepeaterHost( String host ) {
    mRepeaterHost = host;
  }

  public static String getRepeaterHost() {
   // An explicitly set host takes priority; otherwise the host comes from Settings on each call.
   if ( mRepeaterHost != null )
     return mRepeaterHost;
   return Settings.getRepeaterHost();
  }

  public static void setRepeaterPort( int port ) {
    mRepeaterPort = port;
  }

  public static int getRepeaterPort() {
    return mRepeaterPort;
  }
}
