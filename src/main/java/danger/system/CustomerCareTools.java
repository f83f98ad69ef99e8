/*
 * Carries remote customer-care commands, sent to and received from the service as a Storable
 * object with class id 63. Outgoing, only the 16-bit command code is written. Incoming,
 * master-code and lock commands also carry a lock code. After such an object is read,
 * executeCommand() acts on it. It can reboot, clear stored data with an alert, set the master
 * code, or lock or unlock the device. init() sends a master-code request when the device has none
 * stored.
 */
package danger.system;

import danger.SystemStrings;
import danger.app.ResourceDatabase;
import danger.app.ResourceIDs;
import danger.io.ObjectInputStream;
import danger.io.ObjectOutputStream;
import danger.io.Service;
import danger.io.Storable;
import danger.util.DEBUG;

import java.io.IOException;

//===================================================================
// 					CustomerCareTools
//-------------------------------------------------------------------
// 		Remote commands exchanged with the service
//		(lock, unlock, master code, clearing data, reboot).
//
//===================================================================
public class CustomerCareTools implements Storable, SystemStrings, ResourceIDs 
{
	/**
	 * Command codes are zero or negative shorts; kCmd_None is the only one that writeToStream
	 * skips.
	 */
	static final short kCmd_None = 0;
	static final short kCmd_LockDevice = -1;
	static final short kCmd_UnlockDevice = -2;
	static final short kCmd_MasterSecurityCode = -3;
	
	static final short kCmd_ClearUserFlashData = -4;
	static final short kCmd_ClearFlashAuthData = -5;
	static final short kCmd_ClearFlashBrowserData = -6;

	static final short kCmd_ResetBackingStoreData = -10;
	static final short kCmd_RestartDevice = -100;

	static final boolean IS_DEBUG = true;
	
	short mCommand;
	short mMasterPrivacyLockCode;
	/**
	 * Filled only when reading master-code and lock commands; otherwise it stays 0.
	 */
	short mPrivacyLockCode;
	
	//==========================================================
	//================		init
	//----------------------------------------------------------
	//	Request the master code if none is stored yet
	//==========================================================
	static void init()
	{
	    if (Settings.getDeviceMasterCode() == null)
	    	requestMasterCode();
	}
	
	static void requestMasterCode()
	// Ask the service for the master security code.
	{
		Service.send(new CustomerCareTools(kCmd_MasterSecurityCode));	
	}
	
	//==========================================================
	//================		executeCommand
	//----------------------------------------------------------
	// 	Carry out the received command
	//==========================================================
	void executeCommand()
	{
		switch (mCommand)
		{
			case kCmd_RestartDevice:
				if (IS_DEBUG) DEBUG.p("### CCC: REBOOT...");
				// Reboots immediately; nothing after this case runs for the command.
				Hardware.reboot();
				break;
			
			case kCmd_ClearFlashBrowserData:
				if (IS_DEBUG) DEBUG.p("### CCC: CLEAR BROWSER CONN INFO.");
				Settings.clearBrowserConnectionInfo();
				break;

			case kCmd_ClearFlashAuthData:
				Settings.clearAuthenticationInfo();
				// Each clear is followed by a system alert telling the user what was removed.
				ResourceDatabase.getSysAlert(-11169).show();
				break;

			case kCmd_ClearUserFlashData:
				Settings.clear();
				ResourceDatabase.getSysAlert(-11133).show();
				break;

			case kCmd_MasterSecurityCode:
				// Only a positive code with exactly three decimal digits is accepted, so 100 to
				// 999 qualify. Codes such as 42 or 1234 are dropped silently.
				if (mPrivacyLockCode > 0)
				{
					String privacyLockCodeStr = new StringBuffer().append(mPrivacyLockCode).toString();
					
					if (privacyLockCodeStr.length() == 3)
					{
						if (IS_DEBUG)
							DEBUG.p("### CCC: set master code");

						Security.setMasterCode(privacyLockCodeStr);
					}
				}
				break;

			case kCmd_UnlockDevice:
				// Unlock only acts while the device is in key-guard or privacy-lock mode; it drops
				// to key-guard mode and turns security off.
				if (SysApp.inKeyGuardOrPrivacyLockMode())
				{
					SysApp.enterKeyGuardMode();
					Security.disableSecurity();
				}
				break;

			case kCmd_LockDevice:
				if (mPrivacyLockCode > 0)
				{
					String privacyLockCodeStr = new StringBuffer().append(mPrivacyLockCode).toString();
					
					if (privacyLockCodeStr.length() == 3)
					{
						if (IS_DEBUG)
							DEBUG.p("### CCC: lock device...");
		
						// Security is enabled with the code before key-guard mode is entered.
						Security.enableSecurity(privacyLockCodeStr);
						SysApp.enterKeyGuardMode();
					}
				}
				break;

			// These codes, and any code not listed, are accepted and ignored.
			case kCmd_ResetBackingStoreData:
			default:
				break;
		}
	}
	
	//==========================================================
	//================		writeTo
	//----------------------------------------------------------
	// Writes the command onto the stream, unless it is kCmd_None
	//==========================================================
	public void writeToStream(ObjectOutputStream output_stream) throws IOException 
	{
		if (mCommand != kCmd_None)
		{
			// Only the command goes out; the lock-code fields are never written.
			output_stream.writeShort(mCommand);
		}
	}
	
	//==========================================================
	//================		readFrom
	//----------------------------------------------------------
	// Reads the command, and the lock code for the commands
	// that carry one
	//==========================================================
	public void readFromStream(ObjectInputStream input_stream, int class_version) throws IOException 
	{
		// class_version is not consulted; the extra short is read only for the two commands that
		// carry one.
		mCommand = input_stream.readShort();

		switch (mCommand)
		{
			case kCmd_MasterSecurityCode:
				mPrivacyLockCode = input_stream.readShort();
				if (IS_DEBUG) DEBUG.p("### CCC: received MASTER SECURITY CODE");
				break;

			case kCmd_LockDevice:
				mPrivacyLockCode = input_stream.readShort();
				if (IS_DEBUG) DEBUG.p("### CCC: received LOC command");
				break;

			default:
				break;
		}
		
		
	}
	
	//==========================================================
	//================		classId
	//----------------------------------------------------------
	//==========================================================
	public int getClassID() 
	{
		// Fixed id 63 and version 1, reported through the Storable interface.
		return 63;
	}
	
	public int getClassVersion() 
	{
		return 1;
	}
	
	//==========================================================
	//================		Constructors
	//----------------------------------------------------------
	//==========================================================
	public CustomerCareTools()
	{
	}
	
	/**
	 * Used for outgoing requests; the lock-code fields stay 0.
	 */
	public CustomerCareTools(short cmd)
	{
		mCommand = cmd;
	}
}
