package danger.io;

import java.io.IOException;

/**
 * The simulator's stand-in for the device's network stack: makes sockets that are plain
 * java.net sockets of the desktop.
 */
public class SimSocketFactory extends SocketFactory
{
	public SocketImpl newSocket() throws IOException
	{
		return new SimSocket();
	}
}
