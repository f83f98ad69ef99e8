package danger.system;

/**
 * Platform hook behind ObexPort, installed with ObexPort.installImpl.
 */
public abstract class ObexPortImpl
{
    /**
     * Tells whether the platform has an OBEX port at all.
     */
    public abstract boolean isObexSupported();

    /**
     * Blocks until the next object arrives on the port and returns it.
     */
    public abstract ObexObject getNextObject();

    /**
     * Sends the object out of the port; returns true when it went out.
     */
    public abstract boolean sendObject(ObexObject obj);
}
