package danger.io.obex;

/**
 * One name=value property of a vCard-style field.
 */
public class Property
{

    /**
     * Both fields are public and start null until set.
     */
    public String mName;
    public String mValue;
}
