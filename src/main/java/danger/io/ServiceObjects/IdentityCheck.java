/*
 * Sends the device's identity: SIM ID, device ID type, device ID, and the partner ID of the "OS"
 * component, in that order. writeToStream may block while it waits for the device ID. DebugInfo
 * has an empty body, so the debug lines in writeToStream produce nothing, and readFromStream only
 * logs.
 */
package danger.io.ServiceObjects;

import danger.app.Registrar;
import danger.io.ObjectInputStream;
import danger.io.ObjectOutputStream;
import danger.io.Storable;
import danger.system.Authentication;
import danger.system.Hardware;
import danger.util.DEBUG;

public class IdentityCheck
	implements Storable
{
	static final boolean _DEBUG = false;

	//	****************************
	//	* Storable support methods *
	//	****************************
	
	public void readFromStream(ObjectInputStream s, int version) throws java.io.IOException
	{
		DEBUG.p("IdentityCheck::ReadFromStream: NOT IMPLEMENTED!");
	}
	public void writeToStream(ObjectOutputStream s) throws java.io.IOException
	{
		// SIM ID and ID type are read once up front, and only the device ID is polled below.
		String	simid = Authentication.getSIMID();
		String	devIDType = Hardware.getDeviceIDType();
		String	deviceID = Hardware.getDeviceID();

		// Blocks the writing thread, re-reading the device ID every 250 ms while the loop
		// condition holds; an interrupt is ignored and the wait continues.
		while( deviceID == "" )
		{
			DEBUG.p("IdentityCheck.Write: WAITING FOR VALID device ID ...");
			try{ Thread.sleep(250); } catch( InterruptedException e ){}
			deviceID = Hardware.getDeviceID();
		}
		
		DebugInfo( "write to service:" );
		DebugInfo( "SIMID = " + simid );
		DebugInfo( "DeviceID = " + deviceID );

		s.writeString( simid );
		s.writeString( devIDType );
		s.writeString( deviceID );
		//
		// Look up this system's partnerID and send it
		//
		s.writeInt(Registrar.findComponentVersionByName("OS").mPubPartner);
	}
	public int getClassID() { return 45; } 
	public int getClassVersion() { return 3; } 

	public static void DebugInfo( String infoString )
	{
	}
}
