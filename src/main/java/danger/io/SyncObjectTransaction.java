package danger.io;

import java.io.IOException;

/**
 *	Base class for all Synchronous Object Transactions.  You can create a
 *	Sync Obj Tx and call <i>send</i> to send it.
 */
public abstract class SyncObjectTransaction extends Object
	implements Storable

{

	public	int			mCommand;
	public	byte []		mBytes;
	public	int			mVersion;

	protected SyncObject	mObject;

	/**
	 *	Internal function overridden by subclasses.
	 */
	public void writeToStream( ObjectOutputStream s ) 
		throws IOException
	{
		s.writeBytes( mBytes );
	}

	/**
	 *	Internal function overridden by subclasses.
	 */
	public void readFromStream( ObjectInputStream s, int classVersion )
		throws IOException
	{
		mCommand = s.readInt();

		// The body length includes the 4-byte command just read, so the payload is the rest, e.g.
		// a 20-byte body leaves 16 bytes.
		int bytes = s.flatBodyLength();
		bytes -= 4;	//	Subtract space for the int command we just read in!

		// With a body holding only the command, mBytes is left as it was. Read failures are
		// printed and swallowed, so mBytes may be partly filled.
		if ( bytes > 0 )
		{
			try {
				mBytes = new byte [bytes];
				s.readBytes( mBytes );
			}
			catch ( Exception e ) {
				System.err.println ("SyncObjectTransaction.ReadFromStream caught exception: "+e);
				e.printStackTrace();
			}
		}
	}

	/**
	 *	Required public interface.
	 */
	public abstract int getClassID();
	
	public int getClassVersion() { return mVersion; }

	/**
	 *	Send the Sync Obj Tx.
	 */
	protected void send()
	{
		Service.send( this );
	}

	/**
	 *	Send the Sync Obj Tx with force=true/false.
	 */
	protected void send(boolean force) {
		Service.send( this,force );

	}

	public
	SyncObjectTransaction()
	{
		super();
		init();
	}

	/**
	 * init() sets version 1 first, so the passed version must be assigned after it.
	 */
	public
	SyncObjectTransaction( int version )
	{
		super();
		init();
		mVersion = version;
	}

	private final void init()
	{
		mVersion = 1;
	}

	protected abstract SyncObject newSyncObject();
	protected abstract SyncObjectTransaction newSyncObjectTransaction();
	

}
