/*
 * Mirrors Ping. Writing sends mPayloadSize zero bytes as a binary blob, or a null blob for sizes
 * of zero or less, and reading sets mPayloadSize from the length of a string taken from the
 * stream. The size starts at zero through initFields.
 */
package danger.io.ServiceObjects;

import danger.io.ObjectInputStream;
import danger.io.ObjectOutputStream;
import danger.io.Storable;

public class Pong
	implements Storable
{

	//	****************************
	//	* Storable support methods *
	//	****************************
	
	public void writeToStream(ObjectOutputStream s) throws java.io.IOException
	{
		if( mPayloadSize > 0 )
		{
			// A size of 10 sends ten zero bytes.
			byte[] payload = new byte[mPayloadSize];
			s.writeBinary( payload );
		}
		else
			s.writeBinary( null );
	}

	public void readFromStream(ObjectInputStream s, int version) throws java.io.IOException
	{
		// Reads for every version; the payload's text is dropped and only its character count is
		// kept.
		String payload = s.readString();
		mPayloadSize = payload.length();
	}
	public int getClassID(){ return 16; } 
	public int getClassVersion() { return 2; } 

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
		
	public Pong()
	{
		initFields( );
	}

}
