/*
 * Carries one short sequence number, written and read as a single short so both directions share
 * the same layout. It is built either empty, which leaves the sequence at zero, or with the
 * sequence to acknowledge. GetSequence exposes the value after readFromStream fills it.
 */
package danger.io.ServiceObjects;

import danger.io.ObjectInputStream;
import danger.io.ObjectOutputStream;
import danger.io.Storable;

public class Ack implements Storable
{
	public int getClassID() { return 14; } 
	public short mHighestSequence ;
		
	/// Getters
	public short GetSequence()
	{
		return mHighestSequence;
	}
	
	// -------------------- ServiceObject implementation --------------------

	public void writeToStream( ObjectOutputStream oToStream ) throws java.io.IOException
	{
		oToStream.writeShort( mHighestSequence );
	}
	
	public void readFromStream( ObjectInputStream oFromStream, int iVersion ) throws java.io.IOException
	{
		// Ignores iVersion, so every version is read as one short.
		mHighestSequence = oFromStream.readShort( );
	}

	// -------------------- ServiceObject implementation --------------------

	public int getClassVersion() { return 1; }

	// -------------------- Initialization methods and constructors --------------------

	public Ack()
	{}

	public Ack( short iSequence )
	{
		mHighestSequence = iSequence;
	}

}

// END OF FILE
