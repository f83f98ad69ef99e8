/*
 * Collects passcode digits into a buffer of at most PASSCODE_LENGTH characters, checks them
 * against the stored codes and counts failures so a growing delay can be imposed. The expected
 * order is: keyEntry until it returns true, then verifyCode, then computeDelay on failure; reset
 * clears the buffer and the count. The static methods read and write the device code and master
 * code in Settings. Security counts as enabled whenever the device code is non-empty.
 */
package danger.system;

import danger.SystemStrings;
import danger.ui.NotificationManager;
import danger.util.StringUtils;

public class Security implements SystemStrings
{
	public static final int PASSCODE_RETRY_COUNT_ALLOWED = 3;
	public static final int PASSCODE_LENGTH = 3;
	static final String DEVICE_CODE_KEY = "PASSCODE";

	static final boolean _DEBUG = false;

	String mLastPassCodeEntered = "";
	/**
	 * Raised only by failed verifyCode calls and cleared only through clearPasscodeAttempts or
	 * reset.
	 */
	int mPasscodeAttempts;

	public void reset()
	{
		clearPasscode();
		clearPasscodeAttempts();
	}

	public boolean isEmpty()
	{
		boolean result = false;

		if (mLastPassCodeEntered.length() == 0)
			result = true;

		return result;
	}

	public boolean keyEntry(int inCode)
	{
		int len = mLastPassCodeEntered.length();

		// A full buffer rejects further input and stays unchanged.
		if(len == PASSCODE_LENGTH) return false;		// can't enter more digits

		// The key code is appended as decimal text; for example, "" then 7 gives "7".
		mLastPassCodeEntered = new StringBuffer().append(mLastPassCodeEntered).append(inCode).toString();
		len++;
		// Returns true exactly when this entry fills the buffer, which tells the caller to verify.
		if(len == PASSCODE_LENGTH) return true;  // just entered third digit

		return false;
	}

	public void removeLastChar()
	{
		int len = mLastPassCodeEntered.length();

		if(len > 0)
		{
			mLastPassCodeEntered = mLastPassCodeEntered.substring(0, len-1);
		}
		else
		{
			// Removing from an empty buffer plays the notify sound instead.
			NotificationManager.playNotifySound();
		}
	}


	public boolean verifyCode()
	{
		boolean result = false;

		// When security is disabled this always succeeds, whatever was entered.
		if (unlockDevice(mLastPassCodeEntered))
			result = true;
		else
			mPasscodeAttempts++;

		return result;
	}

	public String getLastPassCodeEntered()
	{
		if(mLastPassCodeEntered == null)
			return "";

		return mLastPassCodeEntered;
	}

	public void clearPasscode()
	{
		mLastPassCodeEntered = "";
	}


	public int getPasscodeAttempts()
	{
		return mPasscodeAttempts;
	}

	public void clearPasscodeAttempts()
	{
		mPasscodeAttempts = 0;
	}

	// NOTE: This takes the failed count.
	public int computeDelay()
	{
		int delay;

		// For example, 3 failures give 0, 4 give 10, 5 to 9 give 30, 10 to 14 give 60, and 15 give
		// 15 * 30 = 450.
		if(mPasscodeAttempts <= PASSCODE_RETRY_COUNT_ALLOWED) return 0;  // first 3 tries are free (not delays)

		if(mPasscodeAttempts < 5)
			delay = 10;
		else if(mPasscodeAttempts < 10)
			delay = 30;
		else if(mPasscodeAttempts < 15)
			delay = 60;
		else delay = mPasscodeAttempts * 30;

		return delay;
	}


	//
	// Security static methods
	//

	public static boolean isSecurityEnabled()
	{
		if (StringUtils.isEmpty(Settings.getDevicePassCode()))
			return false;
		else
			return true;
	}

	public static void enableSecurity(String inCode)
	{
		Settings.setDevicePassCode(inCode);
	}

	public static void disableSecurity()
	{
		Settings.setDevicePassCode("");
	}

	//
	// This is more like master-master code who can override any peoples code.
	//
	static void setMasterCode(String inCode)
	{
		Settings.setDeviceMasterCode(inCode);
	}

	//
	// NOTE: Passes when security is off, or when the code matches the device code or the master code.
	//
	public static boolean unlockDevice(String inCode)
	{
		String deviceCode;

		// With no device code stored, any input unlocks.
		if (!Security.isSecurityEnabled())
			return true;

		deviceCode = Settings.getDevicePassCode();
		if (inCode.equals(deviceCode))
		{
			return true;
		}

		deviceCode = Settings.getDeviceMasterCode();
		// The master code is checked only after the device code fails, and only when one is set.
		if ((deviceCode != null) && (inCode.equals(deviceCode)))
		{
			return true;
		}

		return false;
	}
}
