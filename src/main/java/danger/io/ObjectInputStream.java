package danger.io;

import danger.app.Event;
import danger.system.Config;
import danger.util.DEBUG;
import danger.util.NETDEBUG;

import java.io.IOException;
import java.io.InputStream;

public class ObjectInputStream {

    // Exceptions:
    //
    // 1) EOF -- just be careful not to read too much data.
    // 2) Missing class ID -- skip data (same as unknown class ID, below).
    // 3) Invalid format -- skip data (same as unknown class ID, below).
    // 4) Bad Unflatten -- unflatten bad object, catch exception.

    int                             mParsingObjectCount;
    int                             mFlatBodyLength;
    protected InputStream	    mStream;

    public int flatBodyLength() { return mFlatBodyLength; }

    /**
        Construct an ObjectInputStream that reads from stream
        @param stream the InputStream to read from
    */

    public ObjectInputStream(InputStream stream) {
	this_();
	mStream = stream;
    }

    private final void this_() {
	mLastValidClassID = -1;
    }
    
    // Value types.
    
    public void readBytes (byte data[]) throws IOException {
	int 			index		= 0;
        int    			remaining 	= data.length;
            
        // The loop is needed because read may return fewer bytes than asked.
        while (remaining > 0) {
            int nread = mStream.read(data, index, remaining);

            if (nread < 0)
                throw new IOException("End of Stream");
                    
            remaining -= nread;
            index += nread;
        }
    }
    
    public void readBytes (byte data[], int offset, int numBytes) throws IOException {
	int 			remaining 	= numBytes;
	int     		index		= offset;
            
        while (remaining > 0) {
            int nread = mStream.read(data, index, remaining);

            if (nread < 0)
                throw new IOException("End of Stream");
                    
            remaining -= nread;
            index += nread;
        }
    }

    public byte readByte () throws IOException {
        int b = readOctet();
        return (byte)b;
    }

    public char readChar () throws IOException {
	int 			result 		= 0;

	// Values are big-endian, matching ObjectOutputStream.
	result = readOctet();
	result <<= 8;
	result |= readOctet();

	return (char)result;
    }

    public short readShort () throws IOException  {
	int 			result 		= 0;

	result = readOctet();
	result <<= 8;
	result |= readOctet();

	return (short)result;
    }

    public int readInt () throws IOException {
	int 			result 		= 0;

	result = readOctet();
	result <<= 8;
	result |= readOctet();
	result <<= 8;
	result |= readOctet();
	result <<= 8;
	result |= readOctet();
	
        return result;
    }

    public int readLengthHeader () throws IOException {
        return readVarLength();
    }

    public byte[] readBinary () throws IOException {
        int 			length 		= readVarLength();
	byte[]			b;

        if (length == 0)
            return new byte[0];

        b = readLengthBytes(length);

        return b;
    }

    public String readString () throws IOException {
	int 			length 		= 0;
	String 			result;
	byte[]			b;

	length = readVarLength();
        
        if (length == 0)
            return "";
        
        b = readLengthBytes(length);

        // This decodes with the platform default charset, the same one writeString encodes with.
        result = new String(b);
        return result;
    }

    // Objects.

    public Storable readObject ()
        throws IOException
	{
	Storable 		object 		= null;
	int			version;
	int 			length;
	int 			classID;
    int 			flags;
    int 			objectFlags;
	short			seq		= 0;
	
	// Read the class version, length, sequencing flag, and sequence
	// number.

	// The class version is stored in the high 4 bits of the first byte,
	// the top bits of the length in its low 4 bits.

	version = readOctet();
	// The first header octet carries the class version in its high 4 bits and bits 23-26 of the
	// body length in its low 4 bits, so the length field holds 27 bits in all.
	length = (version & 0xF) << 23;
	version = (version >>> 4) & 0xF;

	// Bits 15-22 and 7-14 of the length follow in the next two octets.
	length |= readOctet() << 15;
	length |= readOctet() << 7;
	
	flags = readOctet();

	// The low order bit of the flags specifies whether there is a
	// valid sequence number to read.

	length |= (flags >> 1) & 0x7F;

	if (mPacketTracing) {
		NETDEBUG.p("(ois) got object header:");
		NETDEBUG.p("(ois)   version " + version);
		NETDEBUG.p("(ois)   body length " + length);
	}

	try {
		// The parsingObjectCount is incremented at the top, and
		// decremented just before a valid return (below).  If an
		// exception is thrown, the counter is cleared.
	
		mParsingObjectCount++;
	
		if ((flags & 0x01) != 0) 
		{
			seq = (short)(readOctet() << 8);
			seq |= readOctet();
	
			if (mPacketTracing)
				NETDEBUG.p("(ois)   sequence " + (seq & 0xffff));
	
			if (mServiceDropBoxSyncFinished == false) {
				// The 16-bit subtraction compares sequence numbers modulo 65536, so a sequence
				// that has wrapped still counts as ahead. For example, seq 2 against last-sent
				// 65534 gives 4. The event fires once, because the flag stays true afterwards.
				if ((short) (seq - mServiceDropBoxLastSeqSent) >= 0) {
					if ((short) (seq - mServiceDropBoxLastSeqSent) > 0)
						NETDEBUG.p("### WARNING: syncing service dropbox done, mServiceDropBoxLastSeqSent=" + mServiceDropBoxLastSeqSent + "lastSeqenceReceived=" + seq, 1);
					if (mServiceDropBoxSyncFinishedEvent != null)
						mServiceDropBoxSyncFinishedEvent.sendToTarget();
					mServiceDropBoxSyncFinished = true;
				}
			}
		}
	
		// The class ID is two big-endian octets and follows the sequence number when there is one.
		classID = readOctet();
		classID <<= 8;
		classID |= readOctet();
	
		if (mPacketTracing)
			NETDEBUG.p("(ois)   class ID " + classID + ": " + getObjectName (classID));
	
        objectFlags = getObjectFlags(classID);
        if (NetworkObject.getDispatchStream(objectFlags)) {
            readProgressiveStream (classID, version, objectFlags, length);
        } else {
            object = doReadObject (classID, version, length, flags, seq);
        }
	
	    // The sequence is recorded only after the body has been read without an IOException.
	    // doReadObject records it itself on a size mismatch, because that path never gets here.
	    if ((flags & 0x01) != 0) 
		{
			mLastSequenceReceived = seq;
			if (!mGotSequenceNumberFromService)
				mGotSequenceNumberFromService = true;
			}

		mParsingObjectCount--;
	}
	catch(IOException e) {
		// Only an IOException resets the nesting counter. Other exceptions propagate with it still
		// raised.
		mParsingObjectCount = 0;
		throw e;
	}
	return object;
    }

    // Analysis stuff: prints the last object that was read successfully.

    public void dumpLastObjectInfo ()
        {
        // mLastValidClassID stays -1 until an object of a known class has been read.
        if (mLastValidClassID == -1)
            return;

        NETDEBUG.p("+-----  Last Valid Object  -----+");
        NETDEBUG.p("Type:    '" + getObjectName (mLastValidClassID) + "'");
        NETDEBUG.p("Length:  " + mLastValidLength);
        NETDEBUG.p("Version: " + mLastValidVersion);
        NETDEBUG.p("");
        } 
    
    // -----------------------------------------------------------------------------------

    static final boolean            DEBUG_STREAM_PROGRESS           = true;

     // the sequence number of the last message I _succesfully_ received

    boolean            		mGotSequenceNumberFromService = false;
    short           		mLastSequenceReceived   = 0;

     // state for detecting when the service dropbox has caught up with
     // the last sequence number sent
    short		    		mServiceDropBoxLastSeqSent = 0;
    boolean		    		mServiceDropBoxSyncFinished = false;
    Event		    		mServiceDropBoxSyncFinishedEvent;

    boolean		    		mPacketTracing;
    boolean				mUseChunkedInput;

    public short getLastSequenceReceived()
        throws DropBoxException
    {
        // This throws until at least one sequenced object has been read.
        if (!mGotSequenceNumberFromService)
            throw new DropBoxException("");
        return mLastSequenceReceived;
    }

    public void setServiceDropBoxLastSeqSent(short seq)
    {
	mServiceDropBoxLastSeqSent = seq;
    }

    public void setServiceDropBoxSyncFinishedEvent(Event event)
    {
	mServiceDropBoxSyncFinishedEvent = event;
    }

    public boolean currentlyParsingObject()
    {
	return (mParsingObjectCount > 0) ? true : false;
    }

    /**
        Wrap a chunked input stream to check the incoming object and
        detect errors in chunking. If this is disabled, the received object
        is passed directly to the user without filtering.
        @param state true to enable sanity checking of incoming objects
    */

    public final void setSanityCheckStream (boolean state) {
        // If sanity checking, then turn on the ChunkInputStream.

        mUseChunkedInput = state;
    } 

    /**
        Enable packet tracing of incoming object headers.
    */

    public final void enablePacketTracing (boolean state) {
        mPacketTracing = state;
    }

    protected String getObjectName (int classID) {
	return NetworkObject.getName (classID);
	}

    // Adapter methods to abstract away the details of instantiating objects.
    
    protected Storable makeObject (int classID) {
	return NetworkObject.makeObject (classID);
    }

    protected int getObjectFlags (int classID) {
	return NetworkObject.getFlags(classID);
    }

    protected void dispatchStream(ProgressiveInputStream pistream) {
        NetworkObject.dispatch(pistream);
    }

    /**
        Read a dataStream and dispatch stream.

        NetworkObject.getDispatchStream(flags) is true iff object is a stream
     */
    protected void readProgressiveStream(int classID, int classVersion, int flags, int length)
        throws IOException {

        DEBUG.p("OIS.ReadProgressive: flatBodyLength=" + length);

        ProgressiveInputStream pistream = new ProgressiveInputStream (length);
        // Streamable objects go to the receiver before their data arrives so it can consume them
        // while they fill. All others are dispatched only once every byte is in.
        final boolean allowIncompleteData = NetworkObject.getIsStreamable(flags);

        int nreadData = 0;
        int writeOffset;
        int streamSize = pistream.getSize();
        pistream.setDataType(classID);
        pistream.setDataVersion(classVersion);

        if (allowIncompleteData) {
		    dispatchStream(pistream);	// dispatch immediately to receiver
        }

        try {
            for ( ; nreadData != -1; ) {
                int	count;

                writeOffset = pistream.getWriteOffset();
                // On the simulator, reads are at most 512 bytes, each preceded by a 100 ms pause.
                if (Config.SIMULATOR()) {
                    // throttle reads on the simulator
                    try { Thread.sleep(100); } catch (InterruptedException e) {}
                    count = streamSize - writeOffset;
                    if (count > 512) count = 512;
                } else count = streamSize - writeOffset;

                nreadData = mStream.read(pistream.getBytes(), writeOffset, count);
                if (nreadData < 0)
                    throw new IOException("End of Stream");

                writeOffset += nreadData;
                pistream.setWriteOffset(writeOffset);
                // The loop ends only here or by exception. A read of -1 throws rather than
                // reaching the loop test.
                if (writeOffset >= streamSize) {
                    break; // all bytes read
                }
            }
            if (!allowIncompleteData) {
            	dispatchStream(pistream);
            }
        } catch (IOException e) {
	        NETDEBUG.p("+---+ ReadProgressiveStream: caught " + e, 1);
	        NETDEBUG.p("      set ProgressiveInputStream truncated");
	        // The stream is marked truncated before rethrowing, because a streamable receiver may
	        // already hold it.
	        pistream.setIsTruncated(true);
            throw e;
        }
    }

    protected Storable doReadObject (int classID, int version, int length, int flags,
        short seqnum) throws IOException {
	    Storable 		object		= null;
        ChunkInputStream    chunkInput  = null;

        object = makeObject (classID);

        if(this.mUseChunkedInput) {  
            chunkInput  = new ChunkInputStream (mStream, length, classID);
            chunkInput.enablePacketTracing(mPacketTracing);
        }

	    // The last-valid fields are set before the body is read, so they name the last known class
	    // even if its body then fails.
	    if (object != null) {
	        // Remember the last valid object we see.
		
	        mLastValidClassID = classID;
	        mLastValidLength = length;
	        mLastValidVersion = version;
		
            if(this.mUseChunkedInput) {
                try {
                    ObjectInputStream streamIS = new ObjectInputStream (chunkInput);
                            // The nested stream is a fresh instance, so its sequence, sync and
                            // tracing state start at their defaults. Only the body length is
                            // passed on.
                            streamIS.mFlatBodyLength = length;
                    object.readFromStream (streamIS, version);
                    // check() verifies that readFromStream consumed the body the chunk stream was
                    // given.
                    chunkInput.check();
                } catch (SizeMismatchException e) {
                    if ((flags & 0x01) != 0) {
                        mLastSequenceReceived = seqnum;
                        if (!mGotSequenceNumberFromService) {
                            mGotSequenceNumberFromService = true;
                        }
                    }
                    NETDEBUG.p("+---+ ReadObject SizeMismatchException: " + e, 1);
                    throw e;
                } catch (ObjectFormatException e) {
                    NETDEBUG.p("+---+ ReadObject ObjectFormatException: " + e.getMessage(), 1);
                    e.printStackTrace();
                    // On a format error the chunk stream recovers and the partly read object is
                    // still returned.
                    chunkInput.recover();
                } catch (IOException e) {
                    NETDEBUG.p("+---+ ReadObject IOException: " + e.toString(), 1);
                    throw e;
                }
            }
            else {
                try {
                    ObjectInputStream streamIS = new ObjectInputStream (mStream);
                            streamIS.mFlatBodyLength = length;
                    object.readFromStream (streamIS, version);
                } catch (ObjectFormatException e) {
                    NETDEBUG.p("ObjectFormatException " + e.getMessage()
                               + " unflattening " + object, 1);
                }
            }
	    }
	    else
	    {
            if(this.mUseChunkedInput) {
                // Resync the stream past the unknown object.

                NETDEBUG.p("+---+ ReadObject: object was null, resyncing stream", 1);
                // For an unknown class, the chunk stream skips past the body.
                chunkInput.check();
            }
            else {
                // Skip the body of the unknown object.
                readLengthBytes(length);
            }
	    }

	    return object;
    }

     // Used to access & display last object info in case of error.

    int 			mLastValidClassID;
    int 			mLastValidLength;
    int 			mLastValidVersion;

	/**
		Read a 7-bit-per-octet length, rejecting values that do not fit in an int.
	*/
	private int readVarLength() throws IOException
	{
		int result = 0;
		int octet;

		do {
			octet = readOctet();
			// This is checked before the shift: with at most 24 significant bits, shifting by 7
			// still fits in a non-negative int, so the result is always 0 or greater. The octets
			// 0x82 0x2C decode to (2<<7)|44 = 300.
			if ((result >>> 24) != 0)
				throw new IOException("Invalid length");
			result <<= 7;
			result |= octet & 0x7F;
		} while ((octet & 0x80) != 0);

		return result;
	}

	/**
		Read exactly length bytes, growing the buffer as data arrives.
	*/
	private byte[] readLengthBytes(int length) throws IOException
	{
		// The buffer starts at no more than 8192 bytes and doubles only as data actually arrives,
		// so a large length header does not allocate everything up front. For example, 20000 bytes
		// grows through 8192, 16384 and then 20000.
		byte[] b = new byte[Math.min(length, 8192)];
		int index = 0;

		while (index < length) {
			if (index == b.length) {
				// The doubling is computed in long so it cannot overflow before being capped at
				// length.
				byte[] grown = new byte[(int) Math.min((long) length, (long) b.length * 2)];
				System.arraycopy(b, 0, grown, 0, index);
				b = grown;
			}
			int nread = mStream.read(b, index, b.length - index);

			if (nread < 0)
				throw new IOException("End of Stream");

			index += nread;
		}

		return b;
	}

	/**
		Read one octet, throwing at the end of the stream.
	*/
	private final int readOctet() throws IOException
	{
		int b = mStream.read();

		if (b < 0) {
			throw new IOException("End of stream");
			}

		return b;
	}
}
