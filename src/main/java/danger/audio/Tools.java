/*
 * Static helpers for the audio package: a null-tolerant Vector lookup, debug printing gated by
 * AudioManager's debug level, an off-hook check of the phone, and a byte-sum checksum with its
 * checker.
 */
package danger.audio;

import danger.system.Hardware;

import java.util.Vector;

class Tools
{
	public static boolean isStringInVector(Vector vector, String item)
	{
		if ((vector != null) && (item != null))
			return vector.contains(item);

		return false;
	}

	public static void debugPrint( String msg )
	{
		debugPrint(1, msg);
	}

	public static void debugPrint( int debugLevel, String msg )
	{
		// The level must be strictly greater, so the one-argument form prints only at level 2 or
		// above.
		if ( AudioManager.getDebugLevel() > debugLevel )
		{
            System.err.println(msg);
		}
	}

	/**
	 * Return whether or not the user is currently on the phone.
	 */
	static boolean isPhoneActive()
	{
	    boolean phoneActive = Hardware.getPhoneInterface().isOffHook();
	    if ( AudioManager.getDebugLevel() == -1 )
	    {
            System.err.println(new StringBuffer(
	        	"AUDIO::Tools.isPhoneActive ").append(phoneActive).toString());
	    }
	    return phoneActive;
	}

	static int makeCRC( byte[] message )
	{
		int i;
		int sum = 0;

		for ( i = 0; i < message.length; i++ )
		{
		    // Bytes are added as signed values, so {0x7F, (byte)0x80} sums to 127 - 128 = -1.
		    sum += message[ i ];
		}

		return sum;
	}

	static boolean checkCRC( byte[] message, int crc )
	{
		int sum = makeCRC(message);
		if ( sum == crc )
		{
		    return( true );
		}
		else
		{
		    System.err.println(new StringBuffer(
		    	"AUDIO::Tools.CheckCRC failed ").append(sum).
			    append("!=").append(crc).toString());
		    return( false );
		}
	}
}
