package danger.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A wrapper for a network socket connection.
 */

public class Socket 
{
	/**
	 * Bit values that can be combined.
	 */
	public static final int USE_ENCRYPTION = 0x01;
	public static final int DISABLE_NAGLE  = 0x02;
	
	private SocketImpl mImplementation;
	/**
	 * Shared by every Socket. It must be installed before any constructor runs, or newSocket is
	 * called on null and throws NullPointerException.
	 */
	private static SocketFactory mSocketFactory;

	/**
	 * Try to connect to the given address/port.
	 * @param address ip-address or host name to connect to.
	 * @param port number to connect to.
	 * @param timeout in milliseconds to use for connection.
	 */
	public void connect(String address, int port, int timeout)
		throws IOException
	{
		mImplementation.connect(address, port, timeout);
	}
	
	/**
	 * Close and attempt to release any resources used by
	 * the socket connection. 
	 */
	public void close()  
	{
		mImplementation.close();
	}
	
	/**
	 * Get an InputStream just like java.io.InputStream
	 */
	public InputStream getInputStream() throws IOException
	{
		return mImplementation.getInputStream();
	}

	/**
	 * Get an OutputStream just like java.io.OutputStream
	 */
	public OutputStream getOutputStream() throws IOException
	{
		return mImplementation.getOutputStream();
	}

	/**
	 * Set the timeout in milliseconds when trying to read.
	 */
	public void setReadTimeout(int ms)  
	{
		mImplementation.setReadTimeout(ms);
	}

	/**
	 * Install the factory used to create socket implementations.
	 * Only the first installed factory is kept.
	 */
	public static void installFactory(SocketFactory factory)  
	{
		// Later factories are silently ignored.
		if (mSocketFactory == null)
			mSocketFactory = factory;
	}

	/**
	 * Create a new, unconnected socket.
	 */
	public Socket() throws IOException
	{
		// Creates the implementation without connecting.
		mImplementation = mSocketFactory.newSocket();
	}

	/**
	 * Create a socket that is connected to the given host
	 * and port, using a connection timeout of 0.
	 */
	public Socket(String address, int port) throws IOException
	{
		// On a failed connect the implementation is closed before the exception is rethrown, so no
		// half-open socket is left behind.
		try {
			mImplementation = mSocketFactory.newSocket();
			connect(address, port, 0);
		}
		catch (IOException e) {
			if (mImplementation != null)
				mImplementation.close();
			throw e;
		}
	}

	/**
	 * Create a socket that is connected to the given host
	 * and port, using 'timeoutMS' as the connection timeout.
	 */
	public Socket(String address, int port, int timeoutMS) throws IOException 
	{
		try {
			mImplementation = mSocketFactory.newSocket();
			connect(address, port, timeoutMS);
		}
		catch (IOException e) {
			if (mImplementation != null)
				mImplementation.close();
			throw e;
		}
	}
}
