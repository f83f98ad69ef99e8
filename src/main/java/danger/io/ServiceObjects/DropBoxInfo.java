/*
 * Exchanges the last sent and last received sequence numbers as shorts. Version 1 writes the pair
 * bare, and later versions write a short 1 or 0 first and include the pair only after a 1. Because
 * getClassVersion returns 2, writeToStream always takes the flagged layout, while readFromStream
 * follows the version it is given.
 */
package danger.io.ServiceObjects;

import danger.io.ObjectInputStream;
import danger.io.ObjectOutputStream;
import danger.io.Storable;
import danger.util.NETDEBUG;

public class DropBoxInfo
	implements Storable
{
	//	****************************
	//	* Storable support methods *
	//	****************************
	
	public void readFromStream(ObjectInputStream s, int version) throws java.io.IOException
	{
		// Branches on the version argument, so a version-1 stream is read in the version-1 format.
		if( version == 1 )
		{
			mLastSequenceSent = s.readShort();
			mLastSequenceReceived = s.readShort();
		}
		else
		{
			// A nonzero marker means the pair follows; on zero, both fields keep the values they
			// had before the read.
			if( s.readShort() != 0 )
			{
				mLastSequenceSent = s.readShort();
				mLastSequenceReceived = s.readShort();
			}
		}
		NETDEBUG.p( "DropBoxInfo: done reading." ) ;
	}

	public void writeToStream(ObjectOutputStream s) throws java.io.IOException
	{
		// With getClassVersion fixed at 2, this branch never runs; it matches the version-1
		// reading path.
		if( getClassVersion() == 1 )
		{
			s.writeShort( mLastSequenceSent );
			s.writeShort( mLastSequenceReceived );
		}
		else
		{
			// For example, new DropBoxInfo(false) writes just the short 0, and new
			// DropBoxInfo((short)5, (short)7) writes 1, 5, 7.
			short hasSequenceInfo = (short) ( mHasSequenceInfo ? 1 : 0 ) ;
			s.writeShort( hasSequenceInfo );
			if( mHasSequenceInfo )
			{
				s.writeShort( mLastSequenceSent );
				s.writeShort( mLastSequenceReceived );
			}
		}
	}
	public int getClassID() { return 47; } 
	public int getClassVersion() { return 2; } 
	
	//****************
	//* GETTERS
	//****************
	
	public short GetLastSequenceSent()
	{
		return(	mLastSequenceSent ) ;
	}
	
	public short GetLastSequenceReceived()
	{
		return( mLastSequenceReceived ) ;
	}
	
	private short mLastSequenceSent ;
	private short mLastSequenceReceived ;

	private boolean mHasSequenceInfo ;
	
	//****************
	//* Constructors *
	//****************
	
	public DropBoxInfo()
	{
		// Routes through the two-short constructor, so a default object counts as having sequence
		// info and writes 1, 0, 0.
		this( (short)0, (short)0 );
	}
	
	/**
	 * The only constructor that can leave mHasSequenceInfo false.
	 */
	public DropBoxInfo( boolean hasSequenceInfo )
	{
		mHasSequenceInfo = hasSequenceInfo ;
		mLastSequenceSent = 0 ;
		mLastSequenceReceived = 0;
	}
	
	public DropBoxInfo( short s, short r )
	{
		mLastSequenceSent = s ;
		mLastSequenceReceived = r ;
		mHasSequenceInfo = true ;
	}
}
