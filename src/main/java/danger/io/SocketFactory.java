/*
 * Abstract source of SocketImpl instances; each subclass decides how a new socket is created.
 */
package danger.io;

import java.io.IOException;

/**
 * Socket factory
 */
public abstract class SocketFactory 
{
	public abstract SocketImpl newSocket() throws IOException;
}
