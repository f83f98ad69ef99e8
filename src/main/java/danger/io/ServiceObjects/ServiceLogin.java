/*
 * Builds the login request in this order: login type, optional username, password, SIM ID, device
 * ID type, device ID, previous location key, and the partner ID of the "OS" component. All device
 * values are fetched at write time, so the same object sent later carries the identity current at
 * that moment. Only LOGIN_TYPE_USE_EXISTING_ACCOUNT adds the username to the stream.
 */
package danger.io.ServiceObjects;

import danger.app.Registrar;
import danger.io.ObjectInputStream;
import danger.io.ObjectOutputStream;
import danger.io.Storable;
import danger.system.Authentication;

public class ServiceLogin
	implements Storable
{
	static final boolean DEBUG_LOGIN = false;

	public static final short LOGIN_TYPE_NORMAL_LOGIN = 0 ;
	public static final short LOGIN_TYPE_USE_EXISTING_ACCOUNT = 1 ;
	public static final short LOGIN_TYPE_NEW_SIM = 2 ;
	public static final short LOGIN_TYPE_CREDIT_CARD = 3 ;
	public static final short LOGIN_TYPE_UPGRADE = 4;
	
	//	****************************
	//	* Storable support methods *
	//	****************************
	
	public void readFromStream(ObjectInputStream s, int version) throws java.io.IOException
	{
	}
	public void writeToStream(ObjectOutputStream s) throws java.io.IOException
	{
		String simid = Authentication.getSIMID();

		s.writeShort( mLoginType ) ;

		// The string after the type short is the username for type 1 and the password for every
		// other type.
		if( mLoginType == LOGIN_TYPE_USE_EXISTING_ACCOUNT )
			s.writeString( mUsername ) ;
		s.writeString( mPassword ) ;
		s.writeString( simid );
		s.writeString(danger.system.Hardware.getDeviceIDType());

		String deviceID = danger.system.Hardware.getDeviceID();
		// Blocks the writing thread, polling the device ID every 250 ms while the loop condition
		// holds, with interrupts ignored.
		while( deviceID == "" )
		{
			try{ Thread.sleep(250); } catch( InterruptedException e ){}
			deviceID = danger.system.Hardware.getDeviceID();
		}
		s.writeString( deviceID );
		// The previous location key may be null, as it is from the default constructor; how null
		// is encoded is up to writeBinary.
		s.writeBinary( mOldLocKey );
		//
		// Look up this system's partnerID and send it
		//
		s.writeInt(Registrar.findComponentVersionByName("OS").mPubPartner);
	}
	public int getClassID() { return 43; } 
	public int getClassVersion() { return 4; } 

	//**************
	//*  DEBUG     *
	//**************
	
	static void _debug( String s )
	{
	}
	
	//**************
	//*  VARIABLES *
	//**************
	
	private short mLoginType ;
	private String mUsername ;
	private String mPassword ;
	private byte[] mOldLocKey;
	
	//****************
	//* Constructors *
	//****************
	
	public ServiceLogin()
	{
		// The default is a normal login with no username, an empty password and no old key.
		this( LOGIN_TYPE_NORMAL_LOGIN, null, "", null );
	}
	
	public ServiceLogin(	short loginType, String username, String password, byte[] oldLocKey)
	{
		mUsername = username ;
		// A null password becomes an empty string, so writeToStream always has a string for it;
		// the username and key are stored as given.
		mPassword = ( password == null ? "" : password ) ;
		mLoginType = loginType ;
		mOldLocKey = oldLocKey;
	}
}
