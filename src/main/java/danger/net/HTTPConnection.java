/*
 * Builds HTTP request transactions for the running application and hands them to Service for
 * sending. Every request path goes through createFunnelTransaction, which takes the app name and
 * class from the current bundle. It returns null when the user has disabled the funnel for that
 * app, and the caller then sends nothing. Plain methods use Service.send, while the _ThrowError
 * variants use Service.send_ThrowError and declare IOException.
 */
package danger.net;

import danger.app.Application;
import danger.app.Bundle;
import danger.io.NetworkObject;
import danger.io.Service;

import java.io.IOException;

public class HTTPConnection
{
    public HTTPConnection()
    {
    }

    /**
     * A GET is a request with null data and wap set to false.
     */
    public static void get(String url, String headers, short flags, int sequenceID)
    {
        get(url, headers, flags, sequenceID, false);
    }

    public static void get(String url, String headers, short flags, int sequenceID, boolean wap)
    {
        // Null means the funnel is disabled for this app, and the request is dropped without
        // notice.
        FunnelTransaction funneltransaction = createFunnelTransaction(url, headers, null, flags, sequenceID, wap);
        if(funneltransaction != null) {
            Service.send(funneltransaction);
        }
    }

    public static void get_ThrowError(String url, String headers, short flags, int sequenceID)
        throws IOException
    {
        get_ThrowError(url, headers, flags, sequenceID, false);
    }

    public static void get_ThrowError(String url, String headers, short flags, int sequenceID, boolean wap)
        throws IOException
    {
        FunnelTransaction funneltransaction = createFunnelTransaction(url, headers, null, flags, sequenceID, wap);
        if(funneltransaction != null) {
            Service.send_ThrowError(funneltransaction);
        }
    }

    /**
     * The body is turned into bytes with the platform default charset before the byte-array
     * overload is called.
     */
    public static void post(String url, String headers, String body, short flags, int sequenceID)
    {
        post(url, headers, body.getBytes(), flags, sequenceID);
    }

    public static void post(String url, String headers, byte data[], short flags, int sequenceID)
    {
        post(url, headers, data, flags, sequenceID, false);
    }

    public static void post(String url, String headers, byte data[], short flags, int sequenceID, boolean wap)
    {
        FunnelTransaction funneltransaction = createFunnelTransaction(url, headers, data, flags, sequenceID, wap);
        if(funneltransaction != null) {
            Service.send(funneltransaction);
        }
    }

    public static void post_ThrowError(String url, String headers, String body, short flags, int sequenceID)
        throws IOException
    {
        post_ThrowError(url, headers, body.getBytes(), flags, sequenceID);
    }

    public static void post_ThrowError(String url, String headers, byte data[], short flags, int sequenceID)
        throws IOException
    {
        post_ThrowError(url, headers, data, flags, sequenceID, false);
    }

    public static void post_ThrowError(String url, String headers, byte data[], short flags, int sequenceID, boolean wap)
        throws IOException
    {
        FunnelTransaction funneltransaction = createFunnelTransaction(url, headers, data, flags, sequenceID, wap);
        if(funneltransaction != null) {
            Service.send_ThrowError(funneltransaction);
        }
    }

    /**
     * Sends version preference 1, but like requests it is skipped when the funnel is disabled for
     * the current app.
     */
    public static void getVersion()
    {
        if ( NetworkObject.isFunnelUserDisabled(Application.getCurrentApp().getBundle().getName()) )
            return;
        
        FunnelTransaction funneltransaction = new FunnelTransaction();
        funneltransaction.mCommand = FunnelTransaction.EVENT_FUNNEL_VERSION_PREF;
        funneltransaction.mVersion = 1;
        Service.send(funneltransaction);
    }

    private static FunnelTransaction createFunnelTransaction(String url, String headers, byte data[], short flags, int sequenceID, boolean wap)
    {
        // The bundle is fetched once, so the disabled check, the app ID and the class name all
        // come from the same current app.
        Bundle bundle = Application.getCurrentApp().getBundle(); 
        // Check if the user already disabled the funnel for this app
        if ( NetworkObject.isFunnelUserDisabled(bundle.getName()))
            return null; // cancel sending

        FunnelTransaction funneltransaction = new FunnelTransaction();
        // A WAP request uses EVENT_FUNNEL_WAP_REQUEST, which is written with the same field layout as EVENT_FUNNEL_REQUEST.
        if(wap)
            funneltransaction.mCommand = FunnelTransaction.EVENT_FUNNEL_WAP_REQUEST;
        else
            funneltransaction.mCommand = FunnelTransaction.EVENT_FUNNEL_REQUEST;
        // Set explicitly even though the constructor already defaults it to 1.
        funneltransaction.mVersion = 1;
        // The caller's sequence ID is copied as given and written to the stream unchanged.
        funneltransaction.mSequenceID = sequenceID;
        funneltransaction.mAppID = bundle.getName();
        funneltransaction.mAppClassName = bundle.getClassName();
        funneltransaction.mURL = url;
        funneltransaction.mFlags = flags;
        funneltransaction.mHeaders = headers;
        funneltransaction.mData = data;
        return funneltransaction;
    }

    /**
     * The flags are distinct bits written as one short, so RETURN_HEADERS | USE_HTTPS gives 3.
     */
    public static final short RETURN_HEADERS = 1;
    public static final short USE_HTTPS = 2;
    public static final short CLIENT_REDIRECT = 4;
    public static final short MULTIPART = 8;
}
