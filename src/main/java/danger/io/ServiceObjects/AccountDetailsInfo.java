/*
 * Holds a login name and password plus an instant-messaging account, its password and a partner
 * label, and serializes them as five strings through writeToStream. The constructors fill every
 * field through the setters and fix the partner to "Yahoo" unless SetIMPartner changes it. Reading
 * from a stream leaves the object untouched.
 */
package danger.io.ServiceObjects;

import danger.io.ObjectInputStream;
import danger.io.ObjectOutputStream;
import danger.io.Storable;

public class AccountDetailsInfo
	implements Storable
{
	//	****************************
	//	* Storable support methods *
	//	****************************
	
	public void readFromStream(ObjectInputStream s, int version) throws java.io.IOException
	{
	}
	/**
	 * Field order here is the wire layout: username, password, IM account, IM password, then IM
	 * partner.
	 */
	public void writeToStream(ObjectOutputStream s) throws java.io.IOException
	{
		s.writeString( mUsername );
		s.writeString( mPassword );
		s.writeString( mIMAccount );
		s.writeString( mIMPassword );
		s.writeString( mIMPartner);
	}
	public int getClassID() { return 50; } 
	public int getClassVersion() { return 1; } 
	
	public void SetIMAccount(String u){ mIMAccount = u;}
	public void SetIMPassword(String u){ mIMPassword = u;}
	public void SetUsername(String u){ mUsername = u;}
	public void SetUserPassword(String u){ mPassword = u;}
	public void SetIMPartner( String u ){ mIMPartner = u; }
	
	//**************
	//*  VARIABLES *
	//**************
	
	String mUsername ;
	String mPassword ;
	String mIMAccount;
	String mIMPassword;
	String mIMPartner;

	//****************
	//* Constructors *
	//****************
	
		
	public AccountDetailsInfo()
	{
		// Delegates so that the no-argument object also gets the partner label set by the
		// four-argument constructor.
		this( "","","","" );
	}

	public AccountDetailsInfo( String username, String password, String imaccount, String impassword ) 
	{
		SetUsername( username) ;
		SetUserPassword( password) ;
		SetIMAccount( imaccount ) ;
		SetIMPassword( impassword ) ;
		SetIMPartner( "Yahoo" );
	}
}
