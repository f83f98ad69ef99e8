/*
 * Receives OBEX objects on a background thread and passes each, chosen by file extension, to an
 * IPC service through Registrar, falling back to a default handler; the static send path pushes an
 * object out through ObexPort. The constructor starts the thread only if ObexPort reports OBEX
 * support, so the implementation must be installed first.
 */
package danger.system;

import danger.app.IPCMessage;
import danger.app.Registrar;
import danger.util.DEBUG;

public class ObexService implements Runnable
{
    //////////////////////
    // OBEX STUFF
    //////////////////////
    private static Object mLock = new Object();

    /**
     * Prefix for per-extension handler names; the lowercased extension is appended, so "photo.JPG"
     * goes to "obex.handler.ext.jpg".
     */
    static final String SERVICE_BASE_STR    = "obex.handler.ext.";
    static final String DEFAULT_SERVICE_STR = "obex.handler.default";

    public void run()
    {
        DEBUG.p("ObexService.run: start");

        // The loop never exits; each object returned by getNextObject is logged and then
        // dispatched.
        while (true) {
            ObexObject obex = new ObexObject();
            obex = ObexPort.getNextObject();
            DEBUG.p("ObexService.run: got another object");
            DEBUG.p(obex.name);
            DEBUG.p(obex.type);
            DEBUG.p(obex.path);
            DEBUG.p("length " + obex.data.length);
            dispatch(obex);
        }
    }

    public static boolean send(byte[] data, String name)
    {
        ObexObject obex = new ObexObject();
        obex.name = name;
        // Outgoing objects carry only a name and data.
        obex.type = null;
        obex.path = null;
        obex.data = data;
        // Serializes sends across threads and returns sendObject's result.
        synchronized (mLock) {
            return ObexPort.sendObject(obex);
        }
    }

    private final static boolean dispatch(ObexObject obex)
    {
        // Finds the text after the last '.'. With no dot, i is reset to 0, and the whole
        // name becomes the extension.
        int i = obex.name.length() - 1;
        for (; i >= 0; i--)
            if (obex.name.charAt(i) == '.') {
                i++; // skip past the dot
                break;
            }
        if (i < 0)
            i = 0;

        // Lowercasing and trimming make the handler lookup case-insensitive; a name ending in '.'
        // gives an empty extension, so the service name is the bare prefix.
        final String extStr =
            obex.name.substring(i).toLowerCase().trim();

        final String serviceName = SERVICE_BASE_STR + extStr;

        DEBUG.p("ObexService.Dispatch: going to try to send to service "+
                 "'"+serviceName+"'");

        IPCMessage msg = new IPCMessage();

        msg.addItem("obex.name", obex.name);
        // An empty type or path is left out of the message instead of being sent as an empty item.
        if (obex.type != null && obex.type.length() != 0)
            msg.addItem("obex.type", obex.type);
        if (obex.path != null && obex.path.length() != 0)
            msg.addItem("obex.path", obex.path);
        msg.addItem("obex.data", obex.data);

        // fall back to the default handler if no extension handler took it
        if (Registrar.sendMessage(serviceName, msg, null) == 0)
            if (Registrar.sendMessage(DEFAULT_SERVICE_STR, msg, null) == 0)
                return false;

        // Reached when either handler accepted the message; false is returned only when both sends
        // returned 0.
        return true;
    }

    public ObexService()
    {
        if (ObexPort.isObexSupported()) {
            Thread thread = new Thread(this, "ObexService");
            thread.start();
        }
    }
}
