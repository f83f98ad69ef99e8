/*
 * Downloads a file over a raw socket with HTTP requests and stores it in a data store as
 * fixed-size chunk records, resuming from the bytes already saved. run sums the existing chunk
 * records to find the resume offset. startTransfer sends a HEAD request to learn Content-Length
 * and then a ranged GET. The read loop fills a chunk and adds it as a record each time it is full,
 * reconnecting when a read fails. A static state field, shared by every instance and read by
 * SystemUpgrade, tracks IDLE, LOADING, READY and ERROR.
 */
package danger.io;

import danger.app.DataStore;
import danger.app.Registrar;
import danger.system.Hardware;
import danger.util.ArrayUtils;
import danger.util.DEBUG;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class UpgradeThread
	extends Thread
{

	/**
	 * Upper bound on a chunk record's size; the last chunk is sized to the bytes that remain.
	 */
	static final int	DATA_STORE_CHUNK_SIZE = ArrayUtils.idealByteArrayLength( (1<<14) );
	
	static final int	IDLE = 0;
	static final int	LOADING = 1;
	static final int	READY = 2;
	static final int	ERROR = -1;

	/**
	 * SystemUpgrade reads this to refuse a second start and to gate commit and discard.
	 */
	static int		mState = IDLE;

	private DataStore	mDataStore;
	private String		mHost;
	private short		mPort;
	private String		mPath;
	private Socket		mSocket;
	private InputStream	mInput;
	private OutputStream mOutput;
	private int			mOffset;
	private int			mFileSize;
	
	private final
	String readCRLFLine()
		throws IOException
	{
		StringBuffer	sb = new StringBuffer(100);
		int				c;

		// Reads up to a CR and drops the byte after it, the LF. A blank line or end of stream
		// gives null, which ends the header loops.
		while ( (c=mInput.read())>=0 )
		{
			if ( c==13 )
			{
				mInput.read();
				break;
			}
			else
				sb.append( (char)c );
		}

		if ( sb.length()==0 )
			return null;
		else
			return sb.toString();
	}

	private final
	void startTransfer( int offset )
		throws IOException
	{
		if (Hardware.getDeviceIDType().equals("simulator")) {
			DEBUG.p("Ummm...  don't upgrade the simulator, Beavis.");
			throw new IOException();
		}
		
		//
		//	Connect to the server and find out how large the file is.
		//
		mSocket = new Socket( mHost, mPort );
		mInput = mSocket.getInputStream();
		mOutput = mSocket.getOutputStream();

		String	request = 	"HEAD "+mPath+" HTTP/1.1\r\n"+
							"Host: "+mHost+"\r\n"+
							"\r\n";
		DEBUG.p( request );
		mOutput.write(request.getBytes());

		String	line;
		while ( (line=readCRLFLine())!=null )
		{
			DEBUG.p(line);
			if ( line.startsWith("Content-Length:") )
			{
				int	space = line.indexOf(' ');
				mFileSize = Integer.parseInt(line.substring(space+1));
				DEBUG.p("upgrade: file size is "+mFileSize);
			}
		}

		// The GET is skipped only when a positive size is known and mOffset has already reached
		// it; run passes mOffset as offset.
		if (mFileSize <= 0 || mOffset < mFileSize) {
			request = 	"GET "+mPath+" HTTP/1.1\r\n"+
							"Host: "+mHost+"\r\n"+
							"Range: bytes="+offset+'-'+mFileSize+"\r\n"+
							"\r\n";

			DEBUG.p( request );
			mOutput.write(request.getBytes());

			while ( (line=readCRLFLine())!=null )
				DEBUG.p(line);
		} else {
			DEBUG.p("upgrade: already have the whole thing");
			return;
		}
		
		if ( mFileSize<=0 ) {
			DEBUG.p("file size = "+mFileSize+", 404 or no data? i give up");
			throw new IOException();
		}
	}

	private final
	int calculateOffset()
	{
		int	offset = 0;
		int	count = mDataStore.getRecordCount();

		// Starts at 1 because record 0 holds the host, port and path. Example: two chunk records
		// of 16384 bytes give an offset of 32768.
		for ( int i = 1; i < count; i++ )
		{
			offset += mDataStore.getRecordData(i).length;
		}

		return offset;
	}

	public void
	run()
	{
		//
		//	Figure out the offset into the file.  The first record is
		//  the file location information.  Every record after that
		//  contains a chunk of the system upgrade.
		//
		mOffset = calculateOffset();

		try {
			startTransfer( mOffset );
		}
		catch ( IOException e ) {
			DEBUG.p("upgrade: couldn't connect to "+mHost+':'+mPort+' '+e.getMessage());
			setState( ERROR );
			return;
		}

		//
		//	Allocate our first buffer.
		//
		int	chunkSize = mFileSize-mOffset;
		// Example: with 40000 bytes left and a chunk size of 16384, the chunk is 16384 bytes; with
		// 5000 left, it is 5000.
		if ( chunkSize>DATA_STORE_CHUNK_SIZE )
			chunkSize = DATA_STORE_CHUNK_SIZE;

		byte[]	chunk = new byte [chunkSize];
		int		chunkOffset = 0;
		
		while ( mOffset<mFileSize )
		{
			int		bytesRead = -1;

			try {
				bytesRead = mInput.read( chunk, chunkOffset, chunk.length-chunkOffset );
			}
			catch ( IOException e ) {
				bytesRead = -1;
			}

			if ( bytesRead>0 )
			{
				mOffset += bytesRead;
				chunkOffset += bytesRead;

				// A record is added only when its chunk is full. After a reconnect, the partly
				// filled chunk keeps filling from the new stream at mOffset.
				if ( chunkOffset==chunk.length )
				{
					mDataStore.addRecord( chunk );

					DEBUG.p("upgrade: saved "+mOffset+" bytes");

					chunkSize = mFileSize-mOffset;
					if ( chunkSize>DATA_STORE_CHUNK_SIZE )
						chunkSize = DATA_STORE_CHUNK_SIZE;

					chunk = new byte [chunkSize];
					chunkOffset = 0;
				}
			}
			else
			{
				//
				//	If we lose the connection, connect again at the new offset where we left off.
				//
				DEBUG.p("upgrade: lost connection, retrying");
				mSocket.close();
				mSocket = null;

				// Retries every 5 seconds with no limit. mSocket is reset in the catch because
				// startTransfer may assign it before it throws.
				while ( mSocket==null )
				{
					try {
						startTransfer( mOffset );
					}
					catch ( Exception e ) {
						DEBUG.p("upgrade: connection failed, retrying in 5 sec\n");
						mSocket = null;
						
						try { Thread.sleep(5000); }
						catch ( InterruptedException ie ) { }
					}
				}
				
				DEBUG.p("upgrade: reconnected");
			}
		}

		//
		//	Done!
		//
		mSocket.close();
		// READY lets commit and discard proceed. The metadata is then read from the stored
		// records.
		setState( READY );
		Registrar.offerSystemUpgrade(SystemUpgrade.getMetadata());
	}


	static
	void setState( int state )
	{
		mState = state;
	}

	static
	int getUpgradeState()
	{
		return mState;
	}

	UpgradeThread( DataStore dataStore, String host, short port, String path )
	{
		super("upgrade");

		mDataStore = dataStore;
		mHost = host;
		mPort = port;
		mPath = path;
	}
}
