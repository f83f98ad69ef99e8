package danger.system;

/**
 * One object received from or sent to the OBEX port: its name, MIME type, path and contents.
 */
public class ObexObject
{
    public String name;
    public String type;
    public String path;
    public byte[] data;
}
