/*
 * Writes primitive values, length-prefixed strings and binary data, and Storable objects to a
 * wrapped OutputStream, most significant byte first. An object's body is first written into a
 * temporary buffer that starts with zeroed header bytes. Once the body length is known, the header
 * is filled in with the class version, length, an optional sequence number and the class ID. The
 * whole buffer is then copied to the underlying stream.
 */
package danger.io;

import danger.util.DEBUG;

import java.io.IOException;
import java.io.OutputStream;

public class ObjectOutputStream {

	OutputStream			mStream;
    
    public ObjectOutputStream(OutputStream stream) {
        mStream = stream;
    }

    public ObjectOutputStream(OutputStream stream, short queueSize) {
        mStream = stream;
    }
    
    public void flush() throws IOException {
        mStream.flush();
    }
    
    public void close() throws IOException {
        mStream.flush();
        mStream.close();
    }
    
    // Value types.
    
    public void writeBytes(byte [] data) throws IOException {
        mStream.write(data);
    }
    
    public void writeBytes(byte [] data, int offset, int numBytes) throws IOException {
        mStream.write(data, offset, numBytes);
    }

    public void writeByte(byte data) throws IOException {
        mStream.write(data);
    }
    
    public void writeChar (char data) throws IOException {
        writeByte((byte)(data >> 8));
        writeByte((byte)data);
    }

    public void writeShort (short data) throws IOException {
        writeByte((byte)(data >> 8));
        writeByte((byte)data);
    }

    public void writeInt (int data) throws IOException {
        writeByte((byte)(data >> 24));
        writeByte((byte)(data >> 16));
        writeByte((byte)(data >> 8));
        writeByte((byte)data);
    }

    /**
     * Emits size in 7-bit groups, most significant first, with the high bit set on every group but
     * the last. For example, 300 fills buf with 0x2C and then 0x82, and these go out reversed as
     * 0x82, 0x2C. The 4-byte buffer limits sizes to below 2^28.
     */
    void writeSize (int size) throws IOException {
        byte[] buf = new byte[4];
        int count = 0;

        do {
            buf[count] = (byte)(size & 0x7f);
            if (count > 0)
                buf[count] |= 0x80;
            count++;
            size >>= 7;
        } while (size > 0);       
        
        while (count-- > 0) {
            writeByte(buf[count]);
        }
    }

    public void writeString (byte[] data, int offset, int length) throws IOException {
        writeSize(length);
        for (int current = offset; current < offset + length; current++)
            writeByte(data[current]);
    }
        
    // Null strings get transmitted the same as empty strings (zero 
    // length string).

    public void writeString (String data) throws IOException {
        if (data == null)
            data = "";

        // getBytes uses the platform default charset, so the length prefix counts encoded bytes,
        // not characters.
        byte[] bytes = data.getBytes();
        writeString(bytes, 0, bytes.length);
    }

    public void writeBinary (byte[] data) throws IOException {
        int length;

        if (data == null)
            length = 0;
        else
            length = data.length;

        writeSize(length);
        for (int index = 0; index < length; index++)
            writeByte(data[index]);
    }

    public void writeBinary (byte[] data, int offset, int length) throws IOException {
        writeSize(length);
        writeBytes(data, offset, length);
    }

    // Objects.
    
	/** write an object with a sequence number in its header */
    public void writeSequencedObject(Storable object, int seqnum) throws IOException {
        writeObject(object, true, seqnum);
    }
	
    public void writeObject(Storable object) throws IOException {
        writeObject(object, false, 0);
    }

    /** closeFlag indicates whether a sequence number is written */
	private final void writeObject(Storable object, boolean closeFlag, int seqnum) throws IOException {
		// Six zero bytes form a header with version 0, length 0, no sequence flag and class ID 0.
		if (object == null) {
			DEBUG.p("Received a null object");
			for (int i=0; i<6; i++)
				writeByte((byte)0); 	// send a zero length header
			return;
		}
		
		int	classID = object.getClassID();
	
		// An object reporting class ID 0 writes nothing at all.
		if (classID == 0)
			return;
	
		SpecialByteArrayOutputStream	bufferstream = new SpecialByteArrayOutputStream();
		// Reserves header space, 8 bytes when a sequence number follows and 6 otherwise, to be
		// patched after the body is written.
		for (int i=0; i<(closeFlag ? 8 : 6); i++)
			bufferstream.write(0);
	
		object.writeToStream (new ObjectOutputStream (bufferstream));
	
		int	length = bufferstream.size() - (closeFlag ? 8 : 6) ;
		int	offset = 0;
	
		// Flatten object header
		
		bufferstream.writeAt (offset++, (((object.getClassVersion() << 4) | 
				((length >> 23) & 0xF))));
		// The length is split over 4+8+8+7 bits, and the last 7 share a byte with the sequence
		// flag in bit 0. For 300 the bytes are 0x00, 0x02, 0x58|flag, and the reader rebuilds 2<<7
		// plus 0x58>>1, which is 256+44.
		bufferstream.writeAt (offset++, ((length >>> 15) & 0xFF));
		bufferstream.writeAt (offset++, ((length >>> 7) & 0xFF));
		bufferstream.writeAt (offset++, (((length << 1) & 0xFE) |
				(closeFlag ? 1 : 0)));
		
		if (closeFlag) {

			bufferstream.writeAt (offset++, (seqnum >>> 8));
			bufferstream.writeAt (offset++, ((seqnum & 0xFF)));
			
			}
	
		// The class ID is written as two bytes, most significant first.
		bufferstream.writeAt (offset++, (classID >>> 8));
		bufferstream.writeAt (offset++, ((classID) & 0xFF));
	
		bufferstream.writeTo (mStream);
		}
}
