/*
 * Reads a count-prefixed list of location records (address, port, retry count and encryption flag)
 * from a stream and exposes the first one as the primary record; class ID 65, version 1.
 */
package danger.io.ServiceObjects;

import danger.io.LocationRecord;
import danger.io.ObjectInputStream;
import danger.io.ObjectOutputStream;
import danger.io.Storable;

import java.io.IOException;

public class SessionLocationResult implements Storable
{
	private short mIPAddrCount;
	private LocationRecord[] mLocationRecords;

	public void readFromStream(ObjectInputStream inputstream, int version)
			throws IOException
	{
		// The count is a signed short, so a zero or negative count leaves the record array
		// unallocated.
		mIPAddrCount = inputstream.readShort();

		if (mIPAddrCount > 0)
		{
			mLocationRecords = new LocationRecord[mIPAddrCount];

			for (int i = 0; i < mIPAddrCount; i++)
			{
				mLocationRecords[i] = new LocationRecord();
				mLocationRecords[i].mIPAddr = inputstream.readString();
				mLocationRecords[i].mPort = inputstream.readShort();
				mLocationRecords[i].mRetryCount = inputstream.readShort();

				// Encryption arrives as a short, and any nonzero value means true.
				short temp = inputstream.readShort();
				mLocationRecords[i].mUseEncryption = (temp == 0)?	false: true;
			}
		}
	}

	public void writeToStream(ObjectOutputStream objectoutputstream)
			throws IOException
	{
	}

	public int getClassID()
	{
		return 65;
	}

	public int getClassVersion()
	{
		return 1;
	}

	public LocationRecord GetPrimaryLocationRecord()
	{
		LocationRecord locationrecord = null;

		// The array is only created when the count was positive, so index 0 exists whenever it is
		// non-null; otherwise null is returned.
		if (mLocationRecords != null)
			locationrecord = mLocationRecords[0];

		return locationrecord;
	}
}
