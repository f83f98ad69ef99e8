package danger.app;

import danger.util.ByteArray;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Resource instances are used to load in-memory
 * representations of resources (e.g. sequences of bytes/structs)
 */

public class Resource {
	private int mType;
	private int mID;
	private byte[] mData;

	public int getType() { return mType; }
	public int getID() { return mID; }

	public int getSize() {
		return mData.length;
	}

	/**
	 * Returns the byte at offset as an unsigned value
	 */
	public int getByte(int offset) {
		// The mask keeps values in the range 0 to 255 instead of sign-extending bytes of 128 and
		// above.
		return (0xff & mData[offset]);
	}
	
	public int getShort(int offset) {
		return ByteArray.readShort(mData, offset);
	}
		
	public int getInt(int offset){
		return ByteArray.readInt(mData, offset);
	}

	public void getBytes(byte[] to, int startIndex, int numBytes) {
		// Copies to the start of to, not to startIndex, which is an offset into this resource.
		System.arraycopy(mData, startIndex, to, 0, numBytes);
	}

	public InputStream getInputStream() {
		return new ByteArrayInputStream(mData);
	}
	
	Resource(byte [] data, int type, int id) {
		mType = type;
		mID = id;
		mData = data;
	}
}
