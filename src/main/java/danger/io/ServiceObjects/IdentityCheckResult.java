/*
 * Decodes the service's reply to an identity check: an action code and, for some codes, the
 * current user name. Callers read them through GetAction and GetCurrentUser. Writing sends
 * nothing.
 */
package danger.io.ServiceObjects;

import danger.io.ObjectInputStream;
import danger.io.ObjectOutputStream;
import danger.io.Storable;

public class IdentityCheckResult
	implements Storable
{
	/**
	 * Action codes, read as the first short of the reply.
	 */
	public static final short SERVER_ERROR = -1;
	public static final short STATUS_NORMAL_LOGIN = 0;
	public static final short STATUS_REGISTRATION = 1;
	public static final short STATUS_OPTIONAL_REGISTRATION = 2;
	public static final short STATUS_CREDIT_CARD_LOGIN = 3;
	public static final short STATUS_UPGRADE = 4;


	//	****************************
	//	* Storable support methods *
	//	****************************
	
	public void readFromStream(ObjectInputStream s, int version) throws java.io.IOException
	{
		mAction = s.readShort();
		// A user name follows for a normal or credit-card login in every version, and for optional
		// registration or upgrade only when version is 2. For registration, server error or any
		// other code, nothing more is read and mCurrentUser keeps its earlier value.
		switch( mAction )
		{
			case STATUS_NORMAL_LOGIN:
			case STATUS_CREDIT_CARD_LOGIN:
				mCurrentUser = s.readString();
				break;
				
			case STATUS_OPTIONAL_REGISTRATION:
			case STATUS_UPGRADE:
				// For example, action 4 at version 1 stops after the short, so GetCurrentUser
				// returns whatever was stored before.
				if( version == 2 )
					mCurrentUser = s.readString();
				break;
				
			default:
				break;
		}
	}
	public void writeToStream(ObjectOutputStream s) throws java.io.IOException
	{
	}


	public int getClassID() { return 46; } 
	public int getClassVersion() { return 1; } 

	//****************
	//* GETTERS
	//****************
	
	public short GetAction()
	{
		return( mAction );
	}
	
	/**
	 * Lets a caller override the decoded action.
	 */
	public void SetAction( short a )
	{
		mAction = a;
	}
	
	public String GetCurrentUser()
	{
		return( mCurrentUser );
	}
	

	//**************
	//*  VARIABLES *
	//**************
	
	private short mAction ;
	private String mCurrentUser ;
	
}
