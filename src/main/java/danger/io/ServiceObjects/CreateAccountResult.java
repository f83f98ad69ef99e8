package danger.io.ServiceObjects;

import danger.io.ObjectInputStream;
import danger.io.ObjectOutputStream;
import danger.io.Storable;

/**
 * The service's answer to a CreateAccountInfo: one result code, a single short on the wire.
 * Codes of -100 and below are connection failures.
 */
public class CreateAccountResult
	implements Storable
{
	//	****************************
	//	* Storable support methods *
	//	****************************

	public void readFromStream(ObjectInputStream s, int version) throws java.io.IOException
	{
		// One signed 16-bit value; writeToStream must write the same width, or readers fall out of
		// step.
		mResult = s.readShort();
	}

	public void writeToStream(ObjectOutputStream s) throws java.io.IOException
	{
		s.writeShort( mResult );
	}

	/**
	 * The version argument is not read, since only version 1 exists.
	 */
	public int getClassID() { return 49; }
	public int getClassVersion() { return 1; }

	//****************
	//* GETTERS
	//****************

	public short GetResult()
	{
		return( mResult );
	}

	public void SetResult( short r )
	{
		mResult = r;
	}

	/**
	 * other must not be null.
	 */
	public void CopyFrom( CreateAccountResult other )
	{
		mResult = other.mResult;
	}

	//**************
	//*  VARIABLES *
	//**************

	private short mResult ;
}
