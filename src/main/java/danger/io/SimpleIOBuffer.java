/*
 * A fixed-capacity byte buffer with separate read and write offsets: writes append at
 * mWriteOffset, reads consume from mReadOffset, and readShort and readInt build big-endian values
 * one byte at a time. Methods that move the offsets lock the instance, and compactBuffer shifts
 * unread bytes to the front so the space can be reused.
 */
package danger.io;

import java.io.IOException;

public class SimpleIOBuffer
{
	static final int DEFAULT_BUFFER_SIZE = 1000;

	public byte[] mBuffer;
	public int mReadOffset;
	public int mWriteOffset;
	int mBufferSize;

	
	public final int read() {
		synchronized(this) {
			// Masking with 0xff yields 0 to 255, so callers can shift and add bytes without sign
			// extension.
			return mBuffer[mReadOffset++] & 0xff;
		}
	}
	
	public final byte readByte() {
		return (byte) read();
	}

	public final short readShort() {
		short value = (short)read();
		value <<= 8;
		value += read();
		return value;
	}

	public final int readInt() {
		int value = read();
		value <<= 8;
		value += read();
		value <<= 8;
		value += read();
		value <<= 8;
		value += read();
		return value;
	}
	
	public final int readFully(byte[] b, int length) {
		synchronized(this) {
			int readCount = 0;
			// Stops at length or when the read offset reaches the write offset; with 3 unread
			// bytes and length 10 it returns 3.
			for (int i = 0; i < length && mReadOffset < mWriteOffset; i++) {
				b[i] = (byte) read();
				readCount++;
			}
			return readCount;
		}
	}
	
	public final void write(byte b) throws IOException 
	{
		synchronized(this) {
			mBuffer[mWriteOffset++] = b;
		}
	}

	public final void write(byte[] b) throws IOException {
		synchronized(this) {
			System.arraycopy(b, 0, mBuffer, mWriteOffset, b.length);
			mWriteOffset += b.length;
		}
	}


	public synchronized void reset() {
		synchronized(this) {
			mWriteOffset = 0;
			mReadOffset = 0;
		}
	}
	
	public synchronized int dataSize() {
		synchronized(this) {
			return mWriteOffset - mReadOffset;
		}
	}
	
	public synchronized int size() {
		return mBufferSize;
	}
	
	public byte[] getData() {
		return mBuffer;
	}
	
	public int getReadOffset() {
		synchronized(this) {
			return mReadOffset;
		}
	}
	
	public int getWriteOffset() {
		synchronized(this) {
			return mWriteOffset;
		}
	}
	
	public void setWriteOffset(int writeOffset) {
		synchronized(this) {
			mWriteOffset = writeOffset;
		}
	}
	
	/**
	 * Compress the buffer so the read/write pointers are not so far out.
	 */
	public void compactBuffer() {
		synchronized(this) {
			// A fully read buffer just resets both offsets; fewer than 100 consumed bytes leaves
			// everything in place.
			if (mWriteOffset == mReadOffset)
				reset();
			else if (mReadOffset < 100)
				return;
			else {
				// With read offset 150 and write offset 200, the 50 unread bytes move to 0..49 and
				// the write offset becomes 50.
				System.arraycopy(mBuffer, mReadOffset, mBuffer, 0, mWriteOffset-mReadOffset);
				mWriteOffset -= mReadOffset;
				mReadOffset = 0;
			}
		}
	}

	/**
	 * Construction
	 */
	public SimpleIOBuffer() {
		this(DEFAULT_BUFFER_SIZE);
	}
	
	public SimpleIOBuffer(int bufferSize) {
		mBufferSize = bufferSize;
		mBuffer = new byte[bufferSize];
	}
}
