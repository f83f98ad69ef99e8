package danger.server;

import danger.io.NetworkObject;
import danger.io.ObjectInputStream;
import danger.net.FunnelTransaction;
import danger.net.HTTPConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * The service's funnel as the stand-in runs it (FunnelTransaction, class 52, version 1). An
 * HTTP request of an app (-801, -806 for WAP) is made from the stand-in on the device's behalf
 * and the answer goes back to the app as funnel data (-802): status, status message unless 200,
 * the response headers when the request asks for them, and the body in one piece. Device data
 * (-804) goes to the devices of the account it names; miscellaneous messages (-807) and version
 * preferences (-800) are only logged.
 */
class StandInFunnel
{
    // FunnelTransaction.EVENT_FUNNEL_WAP_REQUEST, which is not public
    private static final int WAP_REQUEST = -806;

    /**
     * Handles one funnel transaction from the device; a request is made on a thread of its own.
     */
    static void receive(ServiceStandIn server, final StandInDevice device, StandInObject o) throws IOException {
        ObjectInputStream in = o.body();
        int command = in.readInt();
        switch (command) {
            case FunnelTransaction.EVENT_FUNNEL_REQUEST:
            case WAP_REQUEST: {
                final int sequence = in.readInt();
                final String appID = in.readString();
                final String appClass = in.readString();
                final String url = in.readString();
                final short flags = in.readShort();
                final String headers = in.readString();
                final byte[] data = in.readBinary();
                ServiceStandIn.thread(() -> request(device, sequence, appID, appClass, url, flags, headers, data),
                        "StandIn funnel " + device.mKey);
                break;
            }

            case FunnelTransaction.EVENT_FUNNEL_DEVICE_DATA: {
                final int sequence = in.readInt();
                final String appID = in.readString();
                final String appClass = in.readString();
                final String from = in.readString();
                final String to = in.readString();
                final byte[] data = in.readBinary();
                StandInObject message = new StandInObject(NetworkObject.TYPE_FUNNEL_TRANSACTION, 1, out -> {
                    out.writeInt(FunnelTransaction.EVENT_FUNNEL_DEVICE_DATA);
                    out.writeInt(sequence);
                    out.writeString(appID);
                    out.writeString(appClass);
                    out.writeString(from);
                    out.writeString(to);
                    out.writeBinary(data);
                });
                final List<StandInDevice> devices = server.devicesOf(to);
                ServiceStandIn.log(device.mKey + ": funnel " + appID + " device data from " + from + " to " + to
                        + ", " + data.length + " bytes, " + devices.size() + " devices");
                // not under this device's lock, which a device sending back at the same time may want
                ServiceStandIn.thread(() -> {
                    try {
                        for (StandInDevice d : devices)
                            d.post(message);
                    }
                    catch (IOException e) {
                        ServiceStandIn.log(device.mKey + ": funnel device data not sent: " + e.getMessage());
                    }
                }, "StandIn funnel " + device.mKey);
                break;
            }

            case FunnelTransaction.EVENT_FUNNEL_MISCELLANEOUS: {
                in.readInt(); // sequence ID
                String appID = in.readString();
                in.readString(); // app class
                ServiceStandIn.log(device.mKey + ": funnel " + appID + " miscellaneous, "
                        + in.readBinary().length + " bytes");
                break;
            }

            case FunnelTransaction.EVENT_FUNNEL_VERSION_PREF:
                ServiceStandIn.log(device.mKey + ": funnel version " + in.readInt());
                break;

            default:
                ServiceStandIn.log(device.mKey + ": funnel command " + command + " not handled");
        }
    }

    /**
     * Makes the app's request (a POST when it has data) and posts the answer to the device; a
     * request that gets no answer is answered with 502 and the reason.
     */
    private static void request(StandInDevice device, final int sequence, final String appID, final String appClass,
            String url, short flags, String headers, byte[] data) {
        int status;
        String message;
        final StringBuilder returned = new StringBuilder();
        byte[] body;
        if (url.indexOf("://") < 0)
            url = ((flags & HTTPConnection.USE_HTTPS) != 0 ? "https://" : "http://") + url;
        else if ((flags & HTTPConnection.USE_HTTPS) != 0 && url.startsWith("http://"))
            url = "https://" + url.substring("http://".length());
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setInstanceFollowRedirects((flags & HTTPConnection.CLIENT_REDIRECT) == 0);
            for (String line : headers.split("\r?\n")) {
                int colon = line.indexOf(':');
                if (colon > 0)
                    c.setRequestProperty(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
            if (data.length > 0) {
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(data);
                }
            }
            status = c.getResponseCode();
            message = c.getResponseMessage();
            if ((flags & HTTPConnection.RETURN_HEADERS) != 0) {
                for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet()) {
                    if (h.getKey() == null)
                        continue;
                    for (String value : h.getValue())
                        returned.append(h.getKey()).append(": ").append(value).append("\r\n");
                }
            }
            InputStream stream = status >= 400 ? c.getErrorStream() : c.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (stream != null) {
                try (InputStream s = stream) {
                    s.transferTo(bytes);
                }
            }
            body = bytes.toByteArray();
        }
        catch (IOException e) {
            status = 502;
            message = e.toString();
            body = new byte[0];
        }
        final int response = status;
        final String responseMessage = message;
        final byte[] content = body;
        try {
            device.post(new StandInObject(NetworkObject.TYPE_FUNNEL_TRANSACTION, 1, out -> {
                out.writeInt(FunnelTransaction.EVENT_FUNNEL_DATA);
                out.writeInt(sequence);
                out.writeString(appID);
                out.writeString(appClass);
                out.writeInt(response);
                if (response != 200)
                    out.writeString(responseMessage);
                out.writeString(returned.toString());
                out.writeBinary(content);
                out.writeInt(0);
                out.writeInt(content.length);
                out.writeInt(content.length);
            }));
            ServiceStandIn.log(device.mKey + ": funnel " + appID + " " + (data.length > 0 ? "POST " : "GET ") + url
                    + ": " + response + ", " + content.length + " bytes");
        }
        catch (IOException e) {
            ServiceStandIn.log(device.mKey + ": funnel answer not sent: " + e.getMessage());
        }
    }
}
