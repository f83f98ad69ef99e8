/*
 * Keeps a process-wide table from names to IPC server sockets so clients can reach a server by
 * name alone. A server registers first through makeServerSocket, which stores the socket and its
 * connector under the name. Clients then call makeSocket, which looks up the connector and
 * connects through it. When a registered server socket closes, the shared close listener drops its
 * entry, which frees the name for reuse. Every table access is synchronized on the table itself.
 */
package danger.app;

import danger.net.IPCServerSocket;
import danger.net.IPCSocket;

import java.io.IOException;
import java.net.SocketException;
import java.util.Hashtable;

/**
 *  For telling server and client instances of IPCServerSocket and
 *  IPCSocket where they're going to be talking.
 */

public final class SocketRegistrar
{
    /**
     * Because this is true, each makeServerSocket and makeSocket call prints a trace line to
     * standard error.
     */
    private static final boolean DEBUG = true;

    /**
     * One instance is shared by every server socket made here and removes the closed socket's
     * entry by its name.
     */
    private static class TheCloseListener
                  implements IPCServerSocket.CloseListener
    {
        public void serverClosed(IPCServerSocket sock) {
            String name = sock.getName();
            //  remove it from the table
            synchronized(sSocketTable) {
                sSocketTable.remove(name);
            }
        }

    }

    /**
     *  The actual stuff stored in SocketRegistrar's
     *  hashtable.
     */
    private static class SocketInternals
    {
        public IPCServerSocket serverSocket;

        /**
         * Kept beside the server socket so makeSocket can connect without touching the server
         * socket itself.
         */
        public IPCServerSocket.Connector connector;

        public String toString() {
            return new StringBuffer("SocketInternals[").append(serverSocket).append(", ").append(connector).append(']').toString();
        }

    }

    public static final IPCServerSocket makeServerSocket(String name)
    {
        if (DEBUG)
            System.err.println(new StringBuffer("SocketRegistrar: ").append("makeServerSocket(").append(name).append(')').toString());
        if (name == null)
        {
            throw new NullPointerException("name == null");
        }
        IPCServerSocket result;
        // The duplicate check and the put share one lock, so two callers racing on the same name
        // cannot both register it; the second gets IllegalArgumentException.
        synchronized(sSocketTable)
        {
            if ((SocketInternals) sSocketTable.get(name) != null)
            {
                throw new IllegalArgumentException(new StringBuffer("Server socket named \"").append(name).append("\" already exists").toString());
            }
            //  make the thing happen
            SocketInternals internals = new SocketInternals();
            internals.serverSocket = new IPCServerSocket(name, sCloseListener);
            internals.connector = internals.serverSocket.getConnector();
            //  now, place it in the table
            sSocketTable.put(name, internals);
            result = internals.serverSocket;
        }
        //  all done
        return result;
    }

    public static final IPCSocket makeSocket(String name, int timeoutMillis) throws IOException
    {
        if (DEBUG)
            System.err.println(new StringBuffer("SocketRegistrar: ").append("makeSocket(").append(name).append(')').toString());
        if (name == null)
        {
            throw new NullPointerException("name == null");
        }
        SocketInternals internals;
        // Only the lookup is locked; connect runs outside the lock, so a slow connect does not
        // block other registrations, and the server may close between lookup and connect.
        synchronized(sSocketTable)
        {
            internals = (SocketInternals) sSocketTable.get(name);
        }
        if (DEBUG)
        {
            System.err.println(new StringBuffer("SocketRegistrar: ").append("makeSocket(").append(name).append(") found internals: ").append(internals).toString());
        }
        if (internals == null)
        {
            throw new SocketException(new StringBuffer("No server named \"").append(name).append('"').toString());
        }
        return internals.connector.connect(timeoutMillis);
    }

    public static final IPCSocket makeSocket(String name)
            throws IOException
    {
        return makeSocket(name, 0);
    }

    //  table of IPCServerSockets.
    private static Hashtable sSocketTable = new Hashtable();

    private static TheCloseListener sCloseListener = new TheCloseListener();

    /**
     * Private, so the class is never instantiated and is used only through its static methods.
     */
    private SocketRegistrar()
    {
    }

}
