package danger.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Platform-specific socket implementation
 */

public abstract class SocketImpl 
{
	/** 
	 * Connect to a server
	 */ 
	public abstract void connect(String address, int port, int timeout) throws IOException;
	
	/** 
	 * Close and attempt to release any resources used by
	 * the socket connection. 
	 */
	public abstract void close();

	/**
	 * Set the timeout in milliseconds when trying to read.
	 */
	public abstract void setReadTimeout(int ms);

	/**
	 * Get an InputStream just like java.io.InputStream
	 */
	public abstract InputStream getInputStream() throws IOException;

	/**
	 * Get an OutputStream just like java.io.OutputStream
	 */
	public abstract OutputStream getOutputStream() throws IOException;

	/**
	 * When true, the network should not be used.
	 */
	public static boolean DISABLE_NETWORK = false;

}
