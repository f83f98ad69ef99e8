/*
 * Static front for OBEX: object operations go to a single installed ObexPortImpl, and
 * startListener creates the one ObexService. installImpl must run before startListener and before
 * the other calls, since all of them use the implementation.
 */
package danger.system;

public class ObexPort
{
    private static ObexService sService = null;
    private static ObexPortImpl sImpl = null;


    //                  INTERFACE MAPPING
    public static void installImpl(ObexPortImpl impl)
    {
        // Only the first implementation is kept; later installs are ignored.
        if (sImpl == null)
            sImpl = impl;
    }



    //                     OBJECT PROCESSING

    // Interface
    public static void startListener()
    {
        // Calling this a second time creates no second service.
        if (sService == null)
            sService = new ObexService();
    }

    public static boolean isObexSupported()
    {
        return sImpl.isObexSupported();
    }

    public static ObexObject getNextObject()
    {
        return sImpl.getNextObject();
    }

    public static boolean sendObject(ObexObject obj)
    {
        return sImpl.sendObject(obj);
    }
}
