/*
 * Sends the SIM ID, device ID type and device ID, in that order, and reads nothing back. Unlike
 * IdentityCheck, its DebugInfo prints through DEBUG.p, so every write logs the SIM ID and the
 * device ID.
 */
package danger.io.ServiceObjects;

import danger.io.ObjectInputStream;
import danger.io.ObjectOutputStream;
import danger.io.Storable;
import danger.system.Authentication;
import danger.system.Hardware;
import danger.util.DEBUG;

public class SessionLocationCheck
	implements Storable
{
	static final boolean DEBUG_LOGIN = true;

	//	****************************
	//	* Storable support methods *
	//	****************************
	
	public void readFromStream(ObjectInputStream s, int version) throws java.io.IOException
	{
	}
	public void writeToStream(ObjectOutputStream s) throws java.io.IOException
	{
		String	simid = Authentication.getSIMID();
		
		s.writeString( simid );
		s.writeString(danger.system.Hardware.getDeviceIDType());
		String	deviceID = Hardware.getDeviceID();
		// Two strings are already on the stream before this wait begins; the thread polls every
		// 250 ms and ignores interrupts.
		while( deviceID == "" )
		{
			DEBUG.p("SessionLocationCheck.Write: WAITING FOR VALID DEVICE ID ...");
			try{ Thread.sleep(250); } catch( InterruptedException e ){}
			deviceID = Hardware.getDeviceID();
		}
		DebugInfo("SIMID = " + simid );
		DebugInfo("DeviceID = " + deviceID );
		s.writeString( deviceID );
	}
	public int getClassID() { return 64; } 
	public int getClassVersion() { return 1; } 

	public static void DebugInfo( String info )
	{
		DEBUG.p( "### SessionLocationCheck: " + info );
	}
}

//END OF FILE
