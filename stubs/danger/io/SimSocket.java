package danger.io;

import danger.system.Hardware;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * The simulator's stand-in for the device's socket, over java.net.Socket.
 * <p>
 * connect's last argument is a timeout in milliseconds, but Service passes Socket's flags in
 * it (USE_ENCRYPTION); a value made only of flag bits is read as flags, with no timeout.
 * The link is plain TCP: encryption is not simulated, the request is only logged. Data received
 * wakes the device from sleep, as the radio's interrupt did.
 */
class SimSocket extends SocketImpl
{
	private static final int FLAG_BITS = Socket.USE_ENCRYPTION | Socket.DISABLE_NAGLE;

	public void connect(String address, int port, int timeout) throws IOException
	{
		int flags = 0;
		if ((timeout & ~FLAG_BITS) == 0) {
			flags = timeout;
			timeout = 0;
		}
		if ((flags & Socket.USE_ENCRYPTION) != 0)
			System.err.println("SimSocket: encryption requested for " + address + ':' + port
					+ ", simulated link is plain");
		mSocket.connect(new InetSocketAddress(address, port), timeout);
		if ((flags & Socket.DISABLE_NAGLE) != 0)
			mSocket.setTcpNoDelay(true);
	}

	public void close()
	{
		try {
			mSocket.close();
		} catch (IOException e) {
		}
	}

	public void setReadTimeout(int ms)
	{
		try {
			mSocket.setSoTimeout(ms);
		} catch (IOException e) {
		}
	}

	public InputStream getInputStream() throws IOException
	{
		return new FilterInputStream(mSocket.getInputStream()) {
			public int read() throws IOException
			{
				int b = super.read();
				if (b >= 0)
					Hardware.wakeupFromSleep();
				return b;
			}

			public int read(byte[] b, int off, int len) throws IOException
			{
				int count = super.read(b, off, len);
				if (count > 0)
					Hardware.wakeupFromSleep();
				return count;
			}
		};
	}

	public OutputStream getOutputStream() throws IOException
	{
		return mSocket.getOutputStream();
	}

	private java.net.Socket mSocket = new java.net.Socket();
}
