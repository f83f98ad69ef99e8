package danger.io;

import danger.util.DEBUG;

import java.io.IOException;
import java.io.InputStream;

public class ProgressiveInputStream extends InputStream 
{
    /*-------------------------------------------------------*\
     * Constants
    \*-------------------------------------------------------*/

    static final boolean _DEBUG = true;
	
	/**
	 * Default size for the byte[] created if the stream is constructed 
	 * with the default constructor.  
	 */
	static final int DEFAULT_SIZE = 1024;

	static final int NON_BLOCKING = 0x01;
	static final int TRUNCATED    = 0x02;

	
    /*-------------------------------------------------------*\
     * Data
    \*-------------------------------------------------------*/

	/** The bytes to return */
	byte[] mBytes;

	/** The current index into the stream for the next read */
	int mReadOffset;

	/** The position in the stream where valid bytes last ended */
	int mWriteOffset;

	/** Only one of the read/skip/write threads should access the above
	  * buffer and members at a time
		*/
	Object mLock;
	Object mReadLock;
	
	/** Flags */
	int mFlags;
	
	/** A marked index for the mark() function */
	int mMarker;
	int mMarkerReadLimit;
	
	/** Data */
	int mDataType;
	int mVersion;

	
    /*-------------------------------------------------------*\
     * Debug code
    \*-------------------------------------------------------*/

    private static final void _debug(String message)
    {
        DEBUG.p("PIStream: " + message);
    }
    

    /*-------------------------------------------------------*\
     * Accessors
    \*-------------------------------------------------------*/

	/**
	 * Same as length of byte[]
	 */
	public int getSize() 
	{ 
		return mBytes.length; 
	}

	/**
	 * Get the bytes in the stream.
	 */
	public byte[] getBytes()
	{
		return mBytes;
	}
	
	/**
	 * Get the data type of the stream data.
	 */
	public int getDataType()
	{
		return mDataType;
	}

	/**
	 * Set the data type of the stream data.
	 */
	public void setDataType(int type)
	{
		mDataType = type;
	}
	
	/**
	 * Get the data version of the stream data.
	 */
	public int getDataVersion()
	{
		return mVersion;
	}

	/**
	 * Set the data version of the stream data.
	 */
	public void setDataVersion(int version)
	{
		mVersion = version;
	}
	
	/**
	 * Percent of the buffer that has been read.
	 */
	public int getPercentRead()
	{
		return mReadOffset*100/mBytes.length;
	}

	/**
	 * isBlocking - True if the stream is blocking when no data available.
	 */
	public boolean getIsBlocking() 
	{ 
		return (mFlags&NON_BLOCKING) == 0;
	}

	public void setIsBlocking(boolean blocking) 
	{ 
		if (!blocking)
			mFlags |= NON_BLOCKING;
		else
			mFlags &= ~NON_BLOCKING;
	}

	/**
	 * isTruncated - True after all the bytes are loaded
	 */
	public boolean getIsTruncated() 
	{ 
		return (mFlags&TRUNCATED) != 0;
	}

	public void setIsTruncated(boolean truncated) 
	{ 
		synchronized(mLock) {
			if (truncated)
				mFlags |= TRUNCATED;
			else
				mFlags &= ~TRUNCATED;
			mLock.notify();
		}
	}

	/**
	 * Offset of the next write location 
	 */
	public final int getWriteOffset() 
	{ 
		synchronized(mLock) {
			return mWriteOffset;
		}
	}

	public void setWriteOffset(int value) 
	{ 
		synchronized(mLock) {
			mWriteOffset = value;
			if (getIsBlocking() && mWriteOffset > mReadOffset)
				mLock.notify();			
		}
	}

	/**
	 * Offset into current read location 
	 */
	public final int getReadOffset() 
	{ 
		synchronized(mReadLock) {
			return mReadOffset;
		}
	}

	public void setReadOffset(int value) 
	{ 
		synchronized(mReadLock) {
			mReadOffset = value;
		}
	}
	
	/**
	 * Expose Lock
	 */
	public final Object getReadLock()
	{
		return mReadLock;
	}

	// java.io.InputStream implementation

	/**
	 * Returns an estimate of the number of bytes that can be read 
	 * (or skipped over) from this input stream without blocking 
	 * by the next caller of a method for this input stream 
	 */
	public int available() throws IOException
	{
		synchronized(mReadLock) {
			return mWriteOffset - mReadOffset;
		}
	}

	/**
	 * Call to the stream to mark the current spot in the stream
	 * XXX For now readLimit is largely ignored
	 */
	public void mark(int readLimit)
	{
		synchronized(mReadLock) {
			mMarker = mReadOffset;
			mMarkerReadLimit = readLimit;
		}
	}

	/**
	 * Returns true
	 */
	public boolean markSupported()
	{
		return true;
	}
	
	/** 
	 * Repositions this stream to the position of the most recent mark 
	 * call. 
	 */
	public void reset() throws IOException 
	{
		synchronized (mReadLock) {
			if (mMarker == -1)
				throw new IOException();
			if (mMarkerReadLimit <= 0) {
				mMarker = -1;
				throw new IOException();
			}
			setReadOffset(mMarker);
			mMarker = -1;
		}
	}
	
	/** 
	 * Resets the stream position to start of stream. 
	 */
	public void resetStream()
	{
		setReadOffset(0);
	}


	/*-------------------------------------------------------*\
	 * Helper write methods
	\*-------------------------------------------------------*/

	public final void write(byte b) throws IOException 
	{
		synchronized(mLock) {
			mBytes[mWriteOffset++] = b;
			if (getIsBlocking() && mWriteOffset > mReadOffset)
				mLock.notify();			
		}
	}

	public void writeShort(short value) throws IOException 
	{
		write((byte)(value >> 8));
		write((byte)value);
	}

	public void writeInt(int value) throws IOException 
	{
		write((byte)(value >> 24));
		write((byte)(value >> 16));
		write((byte)(value >> 8));
		write((byte)value);
	}

	public void writeSize(int length) throws IOException
	{
		// Write the length as a variable length integer, seven bits
		// per byte, with bit 7 set on all but the last byte.
		byte wrote[] = new byte[4];
		int i = 0;
		do {
			wrote[i] = (byte)(length & 0x07F);
			if (i > 0)
				wrote[i] |= 0x080;
			i++;
			length >>= 7;
		} while (length > 0);
		while (i-- > 0)
			write(wrote[i]);	
	}
	
	public void writeString(byte value[], int offset, int length) throws IOException
	{
		writeSize(length);
		for (int i = offset; i < offset + length; i++)
			write(value[i]);
	}
	
	public void writeString(String value) throws IOException 
	{ 
		if (value == null)
			value = "";
		byte bytes[] = value.getBytes();
		writeString(bytes, 0, bytes.length);
	}

	public final void write(byte b[], int off, int len) throws IOException 
	{
		synchronized(mLock) {
			System.arraycopy(b, off, mBytes, mWriteOffset, len);
			mWriteOffset += len;
			if (getIsBlocking() && mWriteOffset > mReadOffset)
				mLock.notify();			
		}
	}

	public final void write(byte b[]) throws IOException
	{
		 write(b, 0, b.length); 
	}
	
	/*-------------------------------------------------------*\
	 * Read methods
	\*-------------------------------------------------------*/

	public int read() throws IOException 
	{
		synchronized(mReadLock) {
			while (mReadOffset >= mWriteOffset) {
				if (getIsTruncated())
					throw new DataTruncatedException();
				if (mWriteOffset >= mBytes.length)
					throw new IOException();
				if (!getIsBlocking())
					throw new DataNotAvailableException();
				try {
					synchronized(mLock) {
						if (mReadOffset >= mWriteOffset && !getIsTruncated())
							mLock.wait();
					}
				}
				catch (Exception e) { };
			}
			return mBytes[mReadOffset++] & 0xff;
		}
	}

	public final byte readByte() throws IOException
	{
		return (byte) read();
	}

	public final short readShort() throws IOException 
	{
		short value = (short)read();
		value <<= 8;
		value += read();
		return value;
	}

	public final int readUnsignedShort() throws IOException 
	{
		int value = read();
		value <<= 8;
		value += read();
		return value;
	}

	public final int readInt() throws IOException 
	{
		int value = read();
		value <<= 8;
		value += read();
		value <<= 8;
		value += read();
		value <<= 8;
		value += read();
		return value;
	}

	public final int readVarLength() throws IOException 
	{
		int length = 0;
		boolean checkAgain;
		do {
			int b = read();
			checkAgain = (b&0x080) != 0;
			length <<= 7;
			length |= b&0x07F;
		} while (checkAgain);
		return length;
	}
	
	public final String readString() throws IOException 
	{
		// Read the variable length integer packed into 8 bits wrapped
		int len = readVarLength();
		if (len == 0)
			return "";
		byte bytes[] = new byte[len];
		for (int i = 0; i < len; ) {
			int n = read(bytes, i, len - i);
			if (n < 0)
				throw new IOException("End of Stream");
			i += n;
		}
		return new String(bytes);
	}

	public byte[] readBinary() throws IOException 
	{ 
		int len = readVarLength();
		if (len == 0)
			return new byte[0];
		byte bytes[] = new byte[len];
		for (int i = 0; i < len; ) {
			int n = read(bytes, i, len - i);
			if (n < 0)
				throw new IOException("End of Stream");
			i += n;
		}
		return bytes;
	}

 	public final int read(byte b[]) throws IOException
	{ 
		return read(b, 0, b.length); 
	}
	
	public final int read(byte b[], int off, int len) throws IOException 
	{
		synchronized(mReadLock) {
			// With nothing to copy, wait for a byte, or end, as read() does.
			if (len > 0 && mReadOffset >= mWriteOffset) {
				if (mReadOffset >= mBytes.length)
					return -1;
				b[off] = (byte) read();
				return 1;
			}
			int writeOffset = mWriteOffset;
			if (writeOffset - mReadOffset < len)
				len = writeOffset - mReadOffset;
			System.arraycopy(mBytes, mReadOffset, b, off, len);
			mReadOffset += len;
			return len;
		}
	}

	public long skip(long n) throws IOException 
	{
		synchronized(mReadLock) {
			int writeOffset = mWriteOffset;
			if (writeOffset - mReadOffset < n)
				n = writeOffset - mReadOffset;
			mReadOffset += n;
			return n;
		}
	}

	public int skipBytes(int n) throws IOException 
	{
		synchronized(mReadLock) {
			if (mReadOffset + n > mBytes.length)
				throw new IOException();
			else if (mWriteOffset-mReadOffset < n) {
				if (getIsTruncated())
					throw new DataTruncatedException();
				else if (!getIsBlocking())
					throw new DataNotAvailableException();
				else {
					while (mWriteOffset-mReadOffset < n) {
						if (getIsTruncated())
							throw new DataTruncatedException();
						try {
							synchronized(mLock) {
								if (mWriteOffset-mReadOffset < n && !getIsTruncated())
									mLock.wait();
							}
						}
						catch (Exception e) { };
					}
				}
			}
			mReadOffset += n;
			return n;
		}
	}
	
	/**
	 * Compact
	 */
	public boolean compact()
	{
		if (!getIsTruncated())
			return false;
		if (mWriteOffset >= mBytes.length)
			return false;
		try {
			synchronized (mBytes) {
				synchronized(mReadLock) {
					byte bytes[] = new byte[mWriteOffset];
					System.arraycopy(mBytes, 0, bytes, 0, mWriteOffset);
					mBytes = bytes;
				}
			}
			return true;
		}
		catch (Exception e) {
			if (_DEBUG)
				_debug("compact failed, caught "+e);
			return false;
		}
	}

	/*-------------------------------------------------------*\
	 * Construction
	\*-------------------------------------------------------*/

	/**
	 * Creates a ProgressiveInputStream with the default size;
	 */
	public ProgressiveInputStream()
	{
		this(DEFAULT_SIZE);
	}

	/**
	 * Creates a ProgressiveInputStream that will be of the given size.
	 */
	public ProgressiveInputStream(int size)
	{
		this(new byte[size]);
	}

	/**
	 * Creates a ProgressiveInputStream from the byte[] specified.
	 */
	public ProgressiveInputStream(byte bytes[]) 
	{
		mBytes = bytes;
		mLock = new Object();
		mReadLock = new Object();
		mMarker = -1;
	}
}
