/*
 * Decodes the service's answer to a login: a result code, an explanation string and, on success
 * from version 2 on, a new location key. Zero means success and each negative code is a kind of
 * failure. Nothing is written back.
 */
package danger.io.ServiceObjects;

import danger.io.ObjectInputStream;
import danger.io.ObjectOutputStream;
import danger.io.Storable;
import danger.util.NETDEBUG;

public class ServiceLoginResult
	implements Storable
{
	// -------------------- Constants --------------------

	public static final short LOGIN_SUCCESS = 0;
	public static final short BAD_PASSWORD = -1;
	public static final short BAD_PASSWORD_ALLOW_RETRY = -2;
	public static final short SERVER_ERROR = -3;
	public static final short IDENTITY_CHECK_REQUIRED = -4 ;
	public static final short NEED_PAYMENT = -5 ;
	public static final short BAD_BEHAVIOR = -6 ;
	public static final short USER_CLOSED_ACCOUNT = -7 ;
	public static final short CCC_CLOSED_ACCOUNT = -8 ;

	// -------------------- Storable interface --------------------

	public void readFromStream(ObjectInputStream s, int version) throws java.io.IOException {
		mResult = s.readShort() ;
		mExplanation = s.readString() ;
		// The key is read only when both conditions hold; result 0 at version 1, or result -1 at
		// version 2, leaves mNewLocKey unread, so it stays null on a new object.
		if (version > 1 && mResult == ServiceLoginResult.LOGIN_SUCCESS)
			mNewLocKey = s.readBinary();

		NETDEBUG.p( "ServiceLoginResult: done reading." ) ;
	}

	public void writeToStream(ObjectOutputStream s) throws java.io.IOException {}
	
	public int getClassID(){ return 44; }
	public int getClassVersion() { return 2; }

	// -------------------- Methods --------------------

	public short GetResult(){ return mResult ; }
	public String GetExplanation(){ return mExplanation ; }
	public byte[] GetNewLocationKey()
	{
	    // Null when the reply carried no key.
	    return mNewLocKey;
	}
	// -------------------- Variables --------------------

	private short mResult ;
	private String mExplanation ;
	private byte[] mNewLocKey; // From version 2

}
