/*
 * Sends a binary blob of mPayloadSize zero bytes, or a null blob when the size is zero or
 * negative. Reading records the length of a received blob. The size starts at zero and is set
 * through SetPayloadSize before writing.
 */
package danger.io.ServiceObjects;

import danger.io.ObjectInputStream;
import danger.io.ObjectOutputStream;
import danger.io.Storable;

public class Ping
	implements Storable
{

	//	****************************
	//	* Storable support methods *
	//	****************************
	
	public void writeToStream(ObjectOutputStream s) throws java.io.IOException
	{
		if( mPayloadSize > 0 )
		{
			// A new array is all zeros, so only its length carries meaning; for example, size 64
			// sends 64 zero bytes.
			byte[] payload = new byte[mPayloadSize];
			s.writeBinary( payload );
		}
		else
			s.writeBinary( null );
	}

	public void readFromStream(ObjectInputStream s, int version) throws java.io.IOException
	{
		// A version-1 stream carries no payload here, so mPayloadSize keeps its previous value.
		if( version > 1 )
		{
			byte[] payload = s.readBinary( );
			mPayloadSize = payload.length;
		}
	}
	public int getClassID(){ return 15; } 
	public int getClassVersion() { return 1; } 

	public void SetPayloadSize( int size)
	{
		mPayloadSize = size;
	}
	public int GetPayloadSize( )
	{
		return( mPayloadSize );
	}
	
	//**************
	//*  VARIABLES *
	//**************
	
	private int mPayloadSize ;

	//****************
	//* Constructors *
	//****************
	
	private final void initFields()
	{
		mPayloadSize = 0 ;
	}
		
	public Ping()
	{
		initFields( );
	}

}
