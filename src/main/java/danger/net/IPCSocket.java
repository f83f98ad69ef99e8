package danger.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.SocketException;

/**
  * An IPCSocket is a pair of InputStreams and OutputStreams that can be used to communicate between threads within the same application process. The socket is
  * used in much the same way as one uses a regular socket. The IPCSocket starts out in an unconnected state, and a pair of sockets must be used (a server and a
  * client socket) to establish an interactive connection between two threads. IPCSockets should be used as part of the inter-application communication mechanism
  * (Registrar/IPCMessage).
  */
public final class IPCSocket {
  boolean connected = false;
  private PipedInputStream in = null;
  private PipedOutputStream out = null;

  /**
    * Returns an InputStream connected to the input of the other specified IPCSocket.
    *
    * @return PipedInputStream
    * @see danger.net.IPCSocket#getOutputStream
    */
  public synchronized final InputStream getInputStream() throws IOException {
    // Both accessors check the connected flag before the stream, so an unconnected socket reports
    // SocketException and a connected but closed one reports IOException.
    if (connected==false) {
      throw new SocketException("Socket not connected");
    }
    if (in == null) {
      throw new IOException("Socket closed");
    } //if
    return in;
  }

  /**
    * Returns an OutputStream equivalent to the InputStream of the other specified IPCSocket. Data written to theis OutputStream may be read by the other socket
    * on their input.
    * <p>
    * When this function is called, it throws an exception if the socket is not connected. Additionally, if at any point the stream connection is broken (such as
    * by a close() operation), this function throws the same exception. This insures that dead connections will be quietly terminated without leaking resources.
    *
    * @return PipedOutputStream
    * @see danger.net.IPCSocket#getInputStream
    */
  public synchronized final OutputStream getOutputStream() throws IOException {
    if (connected==false) {
      throw new SocketException("Socket not connected");
    }
    if (out == null) {
      throw new IOException("Socket closed");
    } //if
    return out;
  }

  /**
    * Closes the socket streams, and closes the input and output streams, even if they're not in a connected state. Thus any data currently in the process of
    * being transmitted may be Lost.
    *
    * @see danger.net.IPCSocket#getInputStream
    * @see danger.net.IPCSocket#getOutputStream
    */
  public synchronized final void close() throws IOException {
    // Each stream is closed and dropped only if present, so calling close twice does nothing more
    // the second time.
    if (in != null) {
      in.close();
      in = null;
    } //if
    if (out != null) {
      out.close();
      out = null;
    } //if
    // After close the flag stays true, so a later getInputStream or getOutputStream reports
    // "Socket closed" instead of "not connected".
    connected=true;
  }

  /**
    * Archaic synchronization calls.
    *
    * @exclude leveld
    */
  final synchronized void waitForConnection(int timeout) throws IOException {
    // A timeout of zero is passed to wait as is, which waits with no time limit until
    // becomeConnectedTo notifies.
    if (timeout < 0) {
      throw new IllegalArgumentException("timeout < 0");
    }
    // Returns at once if already connected, so a connection made before this call is never missed.
    if (connected) {
      return;
    }
    try {
      wait(timeout);
    } catch (InterruptedException ie) {
      throw new InterruptedIOException();
    } //try
    // The flag is checked again after waking, because wait also returns when the timeout expires
    // without any notification.
    if (connected == false) {
      throw new InterruptedIOException("Socket timeout");
    }
  }

  /**
    * Archaic synchronization calls.
    *
    * @exclude leveld
    */
  final synchronized void becomeConnectedTo(PipedInputStream in, PipedOutputStream out) throws IOException {
    // A socket takes its stream pair only once; a second connect is refused and keeps the first
    // pair.
    if (connected) {
      throw new SocketException("Socket already connected");
    }
    this.in = in;
    this.out = out;
    this.connected = true;
    // Wakes every thread blocked in waitForConnection on this socket's monitor.
    notifyAll();
  }

  /**
    * Returns a new IPCSocket connected to the other specified IPCSocket.
    *
    * @return IPCSocket
    */
  static final IPCSocket makeSocketConnectedTo(IPCSocket is) throws IOException {
    // The given socket gets its unconnected pipe ends first, and the new socket's ends are then
    // built joined to them: what one socket writes, the other reads.
    IPCSocket os = new IPCSocket();
    PipedInputStream pis_is = new PipedInputStream();
    PipedOutputStream pos_is = new PipedOutputStream();
    // If the given socket is already connected this throws before any pipe is joined, and no new
    // socket is returned.
    is.becomeConnectedTo(pis_is, pos_is);
    PipedInputStream pis_os = new PipedInputStream(pos_is);
    PipedOutputStream pos_os = new PipedOutputStream(pis_is);
    os.becomeConnectedTo(pis_os, pos_os);
    return os;
  }

  /**
    * Returns a new IPCSocket.
    *
    * @return IPCSocket
    */
  static final IPCSocket makeNascentSocket() {
    return new IPCSocket();
  }
}
