package danger.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The service's repeater as the stand-in runs it, on a free port of 127.0.0.1 that logged-in
 * devices are told in their ServiceInfo, with a session cookie. A device's proxy socket
 * (ProxySocketImpl) reads the banner ("1:..."), asks for "1:cookie:host:port:app:cookie" and,
 * answered "200 ...", talks to the host through the repeater, which relays both ways; a wrong
 * cookie or an unreachable host is answered with a line of 400 or more and closed.
 */
class StandInRepeater
{
    private final ServiceStandIn mServer;
    private ServerSocket mListener;

    StandInRepeater(ServiceStandIn server) {
        mServer = server;
    }

    void start() throws IOException {
        mListener = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        ServiceStandIn.thread(() -> {
            while (!mListener.isClosed()) {
                try {
                    final Socket socket = mListener.accept();
                    ServiceStandIn.thread(() -> relay(socket), "StandIn repeater connection");
                }
                catch (IOException e) {
                    if (!mListener.isClosed())
                        ServiceStandIn.log("repeater: accept failed: " + e);
                }
            }
        }, "StandIn repeater");
    }

    void stop() {
        try {
            if (mListener != null)
                mListener.close();
        }
        catch (IOException e) {
        }
    }

    int getPort() {
        return mListener.getLocalPort();
    }

    private void relay(Socket device) {
        Socket target = null;
        try {
            InputStream in = device.getInputStream();
            OutputStream out = device.getOutputStream();
            out.write("1:stand-in repeater\n".getBytes("ISO-8859-1"));
            out.flush();
            String[] request = readLine(in).split(":");
            if (request.length != 6 || !mServer.isSessionCookie(request[5])) {
                out.write("403 not a session of this service\n".getBytes("ISO-8859-1"));
                ServiceStandIn.log("repeater: request refused");
                return;
            }
            String host = request[2];
            int port = Integer.parseInt(request[3]);
            try {
                target = new Socket(host, port);
            }
            catch (IOException e) {
                out.write(("502 " + host + ':' + port + ": " + e.getMessage() + '\n').getBytes("ISO-8859-1"));
                ServiceStandIn.log("repeater: " + request[4] + " to " + host + ':' + port + " failed: " + e.getMessage());
                return;
            }
            out.write("200 connected\n".getBytes("ISO-8859-1"));
            out.flush();
            ServiceStandIn.log("repeater: " + request[4] + " connected to " + host + ':' + port);
            final Socket to = target;
            ServiceStandIn.thread(() -> copy(in, to), "StandIn repeater to host");
            copy(to.getInputStream(), device);
        }
        catch (IOException | RuntimeException e) {
            ServiceStandIn.log("repeater: " + e);
        }
        finally {
            close(device);
            close(target);
        }
    }

    /** copies until the end of the stream, then shuts the output of the other side */
    private static void copy(InputStream from, Socket to) {
        try {
            from.transferTo(to.getOutputStream());
            to.shutdownOutput();
        }
        catch (IOException e) {
            close(to);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0)
                throw new IOException("disconnected");
            line.append((char) c);
        }
        return line.toString();
    }

    private static void close(Socket socket) {
        try {
            if (socket != null)
                socket.close();
        }
        catch (IOException e) {
        }
    }
}
