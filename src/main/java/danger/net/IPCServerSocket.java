package danger.net;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.util.Vector;

// An IPCServerSocket is similar to a ServerSocket in that it can be used
// by server code to accept socket connections from clients.
//
// A server creates an IPCServerSocket with a specific name and hands out
// its Connector object once. A client uses the Connector to connect, which
// queues a nascent IPCSocket; accept() takes the first queued socket and
// returns a socket connected to it.
public final class IPCServerSocket {
    // Constants
    private static final boolean DEBUG = true;

    // Instance variables
    private final String name;
    /**
     * Serves as both the public connect handle and the monitor that guards all mutable state here.
     */
    private final Connector connector;
    private Vector waitingSockets;
    private int timeout;
    private final CloseListener closeListener;
    private boolean connectorAvailable;
    private boolean closed;

    
    
    public final String toString() {
        return "IPCServerSocket[name=" + name +
            ", timeout=" + timeout +
            ", closed=" + closed +
            ']';
    }

    
    // Returns the name of this IPCServerSocket
    public final String getName() {
        return name;
    }

    

    // Returns the Connector object that corresponds to this IPCServerSocket.
    // This method may only be called once for any given IPCServerSocket,
    // else a RuntimeException is thrown.
    public final Connector getConnector() {
   if (DEBUG) System.err.println("IPCServerSocket: getConnector()"); 
        synchronized (connector) {
            if (!connectorAvailable) {
                throw new RuntimeException("Connector already handed out");
            }
            // The flag flips under the lock, so only one caller ever gets the connector.
            connectorAvailable = false;
            return connector;
        }
    }

    
    
    // Returns an IPCSocket object that is connected to the Connector object
    //  returned by this IPCServerSocket's getConnector() method.
    // This method will block up to the allotted socket timeout until
    // a client socket connects to the connector. If a client connects,
    // the accept() method returns an IPCSocket.
    // If the timeout expires, an InterruptedIOException is thrown.
    public final IPCSocket accept() throws IOException {
        if (DEBUG) System.err.println("IPCServerSocket: accept()");
        // Let's see if we should return an IPC Socket or an exception
        synchronized (connector) {
            if (closed) {
                throw new SocketException("Server socket closed");
            }

            // Any ready proposals?
            if (waitingSockets.size() == 0) {
                // need to wait for a connection
                try {
                    if (DEBUG) System.err.println("IPCServerSocket: accept() waiting");                
                    // A timeout of 0 waits with no limit; a single wait is made, so an early
                    // wakeup counts as a timeout.
                    connector.wait(timeout);
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }

                // If it times out, either spuriously or not, it's time to throw an exception
                if (waitingSockets.size() == 0) {
                    throw new InterruptedIOException("Socket timeout");
                }
            }

            // close() may have woken this wait, so check closed again before taking a socket.
            if (closed) {
                throw new SocketException("Server socket closed");
            }

            IPCSocket client = (IPCSocket) waitingSockets.firstElement();
            waitingSockets.removeElementAt(0);
            // The queued client is removed before the connected socket is made, so no other accept
            // can take it.
            return IPCSocket.makeSocketConnectedTo(client);
        }
    }

    
    
    // Close the IPCServerSocket.
    // Later connection attempts through the Connector and later accept()
    // calls throw a SocketException; a blocked accept() is woken up.
    public final void close() throws IOException {
        if (DEBUG) System.err.println("IPCServerSocket: close()");        
        IPCSocket[] clientsToNotify;

        // Check if its closed
        synchronized (connector) {
            if (closed) {
                return;
            }

            closed = true;
            // Wakes any accept() blocked on the connector so it sees the closed state.
            connector.notifyAll();

            clientsToNotify = new IPCSocket[waitingSockets.size()];
            waitingSockets.copyInto(clientsToNotify);
            waitingSockets.removeAllElements();
        }

        // Wake up every client still waiting for a connection
        for (int i = 0; i < clientsToNotify.length; i++) {
            IPCSocket clientSocket = clientsToNotify[i];
            synchronized (clientSocket) {
                clientSocket.notifyAll();
            }
        }

        // The listener runs once, without any lock, and only on the first close.
        if (closeListener != null) {
            closeListener.serverClosed(this);
        }
    }

    
    
    // Returns true if the IPCServerSocket has been closed.
    public final boolean isClosed() {
        synchronized (connector) {
            return closed;
        }
    }

    
    
    // Sets the accept timeout in milliseconds; 0 waits indefinitely.
    public final void setSoTimeout(int timeoutInMillis) throws SocketException {
        if (timeoutInMillis < 0) {
            throw new IllegalArgumentException("timeout < 0");
        }

        synchronized (connector) {
            if (closed) {
                throw new SocketException("Server socket closed");
            }
            timeout = timeoutInMillis;
        }
    }

    
    
    // Get the socket timeout
    public final int getSoTimeout() throws IOException {
        synchronized (connector) {
            if (closed) {
                throw new SocketException("Server socket closed");
            }
            return timeout;
        }
    }

    
    
    // This function is called by a Connector object.
    // It makes a "nascent" socket, adds it to the list of waiting
    // sockets and waits until accept() connects it or the timeout expires.
    final IPCSocket connect0(int timeoutMillis) throws IOException {
        if (DEBUG) System.err.println("IPCServerSocket: connect0()");
        // The socket is made before locking, so creation does not hold the connector monitor.
        IPCSocket clientSocket = IPCSocket.makeNascentSocket();
        synchronized (connector) {
            if (closed) {
                throw new SocketException("Server socket closed");
            }

            waitingSockets.addElement(clientSocket);
            // Wakes a blocked accept() now that a socket is queued.
            connector.notifyAll();
        }

        try {
            clientSocket.waitForConnection(timeoutMillis);
        }
        catch (InterruptedIOException e) {
            // Decided under the connector lock: a socket still queued is removed, so accept can't
            // take it later, and the timeout stands; one that accept took and connected after the
            // wait gave up is kept, so the client holds the connection the server got.
            synchronized (connector) {
                if (waitingSockets.removeElement(clientSocket) || !clientSocket.connected) {
                    throw e;
                }
            }
        }
        finally {
            // Removes the socket from the queue even when waiting fails, so a timed-out client is
            // never accepted later; if accept already took it, the removal does nothing.
            synchronized (connector) {
                waitingSockets.removeElement(clientSocket);
            }
        }
        return clientSocket;
    }

    
    
    public IPCServerSocket(String name, CloseListener closeListener) {
   
    if ( DEBUG )
        System.err.println("IPCServerSocket: constructed " + name);
    
        if (name == null) {
            throw new NullPointerException("name == null");
        }
        this.name = name;
        this.closeListener = closeListener;
        closed = false;
        timeout = 0;        // DEFAULT, no timeout, block...
        connector = new Connector();
        connectorAvailable = true;
        waitingSockets = new Vector(2);
    }

    
    
    // Inner clases
    public interface CloseListener {
        void serverClosed(IPCServerSocket server);
    }

    
    
    // This is the actual object that a client needs to
    // connect to a server
    public class Connector {
        public IPCSocket connect(int timeout) throws IOException {
            return connect0(timeout);
        }
    }
}
