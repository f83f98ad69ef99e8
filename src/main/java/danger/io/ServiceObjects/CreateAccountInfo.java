/*
 * Gathers the data for a new account. Name, login, secret question and answer, and time zone come
 * from the setters, while SIM ID, device ID and type, partner ID, phone number and IP address are
 * read from the system when resetInfo runs. The constructor calls resetInfo, so a fresh object
 * already holds the current device values and empty user fields, and a later resetInfo refreshes
 * them and clears whatever the setters stored. writeToStream sends the class version first and
 * then thirteen fields in a fixed order; nothing is read back.
 */
package danger.io.ServiceObjects;

import danger.app.Registrar;
import danger.io.ObjectInputStream;
import danger.io.ObjectOutputStream;
import danger.io.Storable;
import danger.system.Hardware;
import danger.system.NetworkStatus;
import danger.system.PhoneException;

public class CreateAccountInfo implements Storable
{
	private static final boolean DEBUG = false;
	
	private String mFirstName ;
	private String mLastName ;
	private String mUsername ;
	private String mPassword ;
	private String mSIMID ;
	private String mDeviceID ;
	private String mDeviceIDType ;
	private String mSecretQuestion ;
	private String mSecretAnswer ;
	private int mTimeZoneID;
	private int mPartnerID;
	private String mPhoneNumber;
	private String mIPAddress;

	public final void setFirstName( String firstName ){ mFirstName = firstName ; }
	public final String getFirstName(){ return mFirstName; }

	public final void setLastName( String lastName ){ mLastName = lastName ;}
	public final String getLastName(){ return mLastName; }

	public final void setUsername( String username ){ mUsername = username; }
	public final String getUsername(){ return mUsername; } 

	public final void setPassword( String password ){ mPassword = password; }
	public final String getPassword(){ return mPassword; } 

	public final void setSecretQuestion( String question ){ mSecretQuestion = question; }
	public final String getSecretQuestion(){ return mSecretQuestion; }

	public final void setSecretQuestionAnswer( String answer ){ mSecretAnswer = answer; }
	public final String getSecretQuestionAnswer () { return mSecretAnswer; }
	
	public final void setTimeZoneID( int id ) { mTimeZoneID = id; }
	public final int getTimeZoneID() { return mTimeZoneID; }

	//
	// -------------------------- Storable implementation ----------------------------
	//

	public void readFromStream(ObjectInputStream s, int version)
		throws java.io.IOException {
	}

	public void writeToStream(ObjectOutputStream oStream) throws java.io.IOException
	{
		// The version goes inside the payload itself, ahead of the fields below.
		oStream.writeShort((short) getClassVersion());
		oStream.writeString(mFirstName);
		oStream.writeString(mLastName);
		oStream.writeString(mUsername);
		oStream.writeString(mPassword);
		oStream.writeString(mSIMID);
		oStream.writeString(mDeviceID);
		oStream.writeString(mDeviceIDType);
		oStream.writeString(mSecretQuestion);
		oStream.writeString(mSecretAnswer);
		// Partner ID sits between the secret answer and the phone number, while the time zone,
		// though set earlier, is written last.
		oStream.writeInt(mPartnerID);
		oStream.writeString(mPhoneNumber);
		oStream.writeString(mIPAddress);
		oStream.writeInt(mTimeZoneID);
	}

	public int getClassID(){ return 48; } 
	public int getClassVersion() { return 5;}

	// -------------------- Initialization methods and constructors --------------------

	public void resetInfo()
	{
		String devid;
		String devtype;

		mFirstName = "";
		mLastName = "";
		mUsername = "";
		mPassword = "";
		
		// A phone failure while reading the SIM ID leaves it as an empty string rather than
		// aborting the reset.
		try {
		    mSIMID = Hardware.getPhoneInterface().getSIMID();
		} catch (PhoneException e) {
		    mSIMID = "";
		}
		devid = Hardware.getDeviceID();
		mDeviceID = devid;
		devtype = Hardware.getDeviceIDType();
		mDeviceIDType = devtype;
		mSecretQuestion = "";
		mSecretAnswer = "";
		// The default time zone is stored as its integer ID and is written as an int at the end of
		// the stream.
		mTimeZoneID = danger.internal.TimeZone.getDefault().getID();
		// Partner ID is the mPubPartner of the registered "OS" component, the same lookup that
		// IdentityCheck and ServiceLogin send.
		mPartnerID = Registrar.findComponentVersionByName("OS").mPubPartner;
		
		mPhoneNumber = Hardware.getPhoneInterface().getPrimaryPhoneNumber();
		mIPAddress = NetworkStatus.instance().getIPAddress();
	}
		
	public CreateAccountInfo()
	{
		this.resetInfo();
	}
}
