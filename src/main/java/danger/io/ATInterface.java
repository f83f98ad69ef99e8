/*
 * Abstract two-way byte channel with input and output streams, a settable read timeout and close.
 */
package danger.io;

import java.io.InputStream;
import java.io.OutputStream;

public abstract class ATInterface {
    public static final int INFINITE_TIMEOUT = -1;
    public abstract InputStream getInputStream();
    public abstract OutputStream getOutputStream();
    public abstract void setReadTimeout(int milliseconds);
    public abstract void close();
};
