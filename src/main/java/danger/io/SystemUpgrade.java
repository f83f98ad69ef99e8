package danger.io;

import danger.app.DataStore;
import danger.app.IPCMessage;
import danger.system.Config;
import danger.system.Hardware;
import danger.util.DEBUG;

import java.io.IOException;

/**
 *	A simple class to download a system upgrade from the specified host
 *	into a private data store.
 */
public class SystemUpgrade extends Object
	implements Storable
{

	public void 
	writeToStream( ObjectOutputStream s ) throws IOException
	{
		// we never send one of these...
	}
	
	public void 
	readFromStream( ObjectInputStream s, int classVersion ) throws IOException
	{

	    mHost = s.readString();
		mPort = s.readShort();
		mPath = s.readString();
		
		DEBUG.p("System upgrade "+mHost+' '+mPort+' '+mPath);
	}
	
	public int 
	getClassID()
	{
		return 37;
	}
	
	public int
	getClassVersion()
	{
		return 1;
	}

	private static final native byte[] _getMetadata( byte[][] records, int[] lens );

	/**
	 * Writes the string's bytes followed by a 0 terminator. buf needs room for the byte length
	 * plus 1. flattenInfo sizes by char count, so this fits only when each char encodes to one
	 * byte.
	 */
	private static final 
	void flattenString( byte[] buf, int offset, String str )
	{
		byte[]	bufStr = str.getBytes();
		int	len = bufStr.length;

		for ( int i = 0; i < len; i++ )
		{
			buf[offset++] = bufStr[i];
		}

		buf[offset++] = 0;
	}

	/**
	 * Big-endian, high byte first: port 8080 (0x1F90) becomes 0x1F, 0x90.
	 */
	private static final
	void flattenShort( byte[] buf, int offset, short s )
	{
		buf[offset+0] = (byte)( s>>8 );
		buf[offset+1] = (byte)( s & 0xFF );
	}
	
	/**
	 * Reads up to the 0 terminator, which is not included. Without a terminator it runs past the
	 * end of buf and throws.
	 */
	private static final
	String unflattenString( byte[] buf, int offset )
	{
		StringBuffer	sb = new StringBuffer(64);
		
		while ( true ) {
			byte	b = buf[offset++];
			if ( b==0 ) break;
			sb.append( (char)b );
		}
		
		return sb.toString();
	}

	/**
	 * The masks stop the sign extension of the low byte from overwriting the high byte.
	 */
	private static final
	short unflattenShort( byte[] buf, int offset )
	{
		short	s = (short)(
					((buf[offset+0]<<8)&0xFF00) |
					((buf[offset+1])&0x00FF) );
		return s;
	}

	/**
	 * Layout is host, 0, port (2 bytes), path, 0. Host "a.b" and path "/u" give 3 + 4 + 2 = 9
	 * bytes.
	 */
	private final
	byte[] flattenInfo()
	{
		int	len = 	mHost.length() + 
					4 + //	space for two terminators and one 'short'
					mPath.length();

		byte[]	buf = new byte[len];
		int		offset = 0;

		flattenString( buf, offset, mHost );
		offset += (mHost.length() + 1);

		flattenShort( buf, offset, mPort );
		offset += 2;

		flattenString( buf, offset, mPath );

		return buf;
	}

	/**
	 *	This method starts the transfer of the system upgrade from the
	 *  specified network location.  The data is obtained in a thread.
	 */
	public void
	startTransfer()
	{
		if ( isUpgradeInProgress() )
		{
			DEBUG.p("upgrade: already in progress!");
			return;
		}
		
		// The state is set before the thread starts, so a second call returns early. In the
		// simulator, isUpgradeInProgress is always false and this guard never stops a call.
		UpgradeThread.setState( UpgradeThread.LOADING );

		//
		//	Set up a data store that we'll dump the download into.
		//
		DataStore	dataStore = DataStore.createDataStore( UPGRADE_DATA_STORE,
															false,
															true );

		//
		//	If the data store has records, we check the host, port and path
		//  information against what's passed into this function.  If the
		//  information doesn't match, we clear the data store and start over.
		//
		if ( dataStore.getRecordCount() > 0 )
		{
			// Record 0 holds the location. Every later record is a downloaded chunk. A matching
			// location keeps those chunks, so the thread resumes from their total length.
			byte[]	flat = dataStore.getRecordData(0);

			int offset = 0;

			String	storedHost = unflattenString( flat, offset );
			offset += (storedHost.length() + 1);

			short	storedPort = unflattenShort( flat, offset );
			offset += 2;

			String	storedPath = unflattenString( flat, offset );

			if (	!mHost.equals(storedHost) ||
					(mPort!=storedPort) ||
					!mPath.equals(storedPath) )
			{
				DEBUG.p("upgrade: mismatch between request and saved data");
				// Clearing the records drops any partial download, so the thread restarts at
				// offset 0.
				dataStore.removeAllRecords();
				dataStore.addRecord( flattenInfo() );
			}
		}

		//
		//	Otherwise, put the host, port and path as the first record.
		//
		else
			dataStore.addRecord( flattenInfo() );

		//
		//	Start a thread to do the download.
		//
		new UpgradeThread( dataStore, mHost, mPort, mPath ).start();
	}

	/**
	 *	Return <i>true</i> if there is a system upgrade currently in progress.
	 */
	public static boolean
	isUpgradeInProgress()
	{
		if (Config.SIMULATOR()) return false;
		
		int		state = UpgradeThread.getUpgradeState();
		
		return ( state==UpgradeThread.LOADING ||
				 state==UpgradeThread.READY);
	}
	
	/**
	 *	If we were sent a system upgrade, this method commits it to flash
	 *  for the next reboot.  Returns <i>NOT_READY</i> if the upgrade is
	 *  not ready.
	 */
	public static int
	commit( String	md5hash, String versionList )
	{
		//
		//	A whole bunch of tests.  If any of these fail, we abort the
		//  commit.
		//
		int	state = UpgradeThread.getUpgradeState();
		if ( state!=UpgradeThread.READY )
		{
			DEBUG.p("upgrade: commit called, but upgrade is not ready");
			return NOT_READY;
		}

		if ( !Hardware.isSafeToUpgrade() )
		{
			DEBUG.p("upgrade: commit called, IsSafeToUpgrade == false");
			return BATTERY_TOO_LOW;
		}
		
		//
		//	Find the upgrade data store.
		//
		DataStore	dataStore = DataStore.findDataStore( UPGRADE_DATA_STORE, true );
		if ( dataStore==null )
		{
			DEBUG.p("upgrade: commit can't find upgrade datastore!");
			return UNKNOWN_ERROR;
		}
		
		// The store is marked for discard on reboot before the install is attempted.
		dataStore.discardOnReboot(true);
		
		if ( Hardware.installSquash(
				dataStore.getRecords(),
				1,
				md5hash,
				versionList) == 0 )
		{
			// installSquash returning 0 means success.
			return 0;
		}
		else
		{
			DEBUG.p("upgrade: commit failed -- discarding");
			// discard only acts while the state is still READY, so it must run before the state
			// moves to ERROR.
			discard();
			UpgradeThread.setState( UpgradeThread.ERROR );
			return VERIFY_FAILED;
		}
	}
		
	/**
	 *	Returns the metadata of the downloaded system upgrade, or
	 *  <i>null</i> if the upgrade data store can't be found.
	 */
	static IPCMessage getMetadata()
	{
		IPCMessage message = null;

		DataStore dataStore = DataStore.findDataStore( UPGRADE_DATA_STORE, true );
		if ( dataStore==null )
		{
			DEBUG.p("upgrade: can't find upgrade datastore!");
			return null;
		}

		// Two ints per record.
		int[]	lens = new int[dataStore.getRecordCount()*2];

		byte[] squash = _getMetadata( dataStore.getRecords(), lens );

		message = IPCMessage.unflatten(squash);
		// A failed unflatten yields an empty message. Null is returned only when the store is
		// missing.
		if (message == null)
			message = new IPCMessage();
		
		return message;
	}
		
	/**
	 *	zap the upgrade datastore
	 */
	public static void
	discard()
	{
		int	state = UpgradeThread.getUpgradeState();
		// Outside READY, nothing is removed and the state is left unchanged.
		if ( state!=UpgradeThread.READY )
		{
			DEBUG.p("upgrade: discard called, but upgrade is not ready");
			return;
		}

		DataStore dataStore = DataStore.findDataStore( UPGRADE_DATA_STORE, true );
		if (dataStore!=null)
			dataStore.removeAllRecords();

		UpgradeThread.setState( UpgradeThread.IDLE );
	}		

	private static final String	UPGRADE_DATA_STORE = "system:upgrade";
	public static final String	AUTO_UPGRADE_COMPLETE_KEY = "AutoUpgradeDone";

	//
	//	Error return codes.
	//
	public static final int	UNKNOWN_ERROR = -1;
	public static final int	BATTERY_TOO_LOW = -2;
	public static final int	VERIFY_FAILED = -3;
	public static final int	NOT_READY = -4;

	private String		mHost;
	private short		mPort;
	private String		mPath;

	public
	SystemUpgrade( String host, short port, String path )
	{
		super();

		mHost = host;
		mPort = port;
		mPath = path;
	}
	
	/**
	 *	An empty constructor, used for recreation from the stream.
	 */
	public SystemUpgrade()
	{
		super();
	}
}
