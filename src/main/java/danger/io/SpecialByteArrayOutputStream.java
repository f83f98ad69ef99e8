package danger.io;

import java.io.ByteArrayOutputStream;

/**
 * Special byte array output stream to handle writing at arbitrary location
 */
class SpecialByteArrayOutputStream extends ByteArrayOutputStream 
{	
	/**
	 * Overwrites a byte already written without changing count; pos must be below count.
	 */
	public synchronized void writeAt(int pos, int val) throws ArrayIndexOutOfBoundsException 
	{
		if (pos >= count)
			throw new ArrayIndexOutOfBoundsException();
		buf[pos] = (byte) val;
	}
}
