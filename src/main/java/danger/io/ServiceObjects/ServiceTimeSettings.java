/*
 * Exchanges time-zone IDs with the service: Send posts the device's default zone ID and Request
 * posts 0. A reply read into any instance stores its zone in a static field. As a result,
 * GetLastSyncTimeZone gives the latest received value, or 0 before any reply.
 */
package danger.io.ServiceObjects;

import danger.io.ObjectInputStream;
import danger.io.ObjectOutputStream;
import danger.io.Service;
import danger.io.Storable;

public class ServiceTimeSettings
    implements Storable {

    public void readFromStream(ObjectInputStream s, int version)
	throws java.io.IOException {
	// Writes to the static field, so the last object read wins no matter which instance received
	// it.
	mLastSyncTimeZone = s.readInt();
    }

    public void writeToStream(ObjectOutputStream s)
	throws java.io.IOException {
	s.writeInt(mOutTimeZone);
    }

    public static void Send() {
	ServiceTimeSettings tset = new ServiceTimeSettings();
	tset.mOutTimeZone = danger.internal.TimeZone.getDefault().getID();
	Service.send(tset);
    }

    public static void Request() {
	ServiceTimeSettings tset = new ServiceTimeSettings();
	tset.mOutTimeZone = 0;
	Service.send(tset);
    }

    public static int GetLastSyncTimeZone() {
	return mLastSyncTimeZone;
    }

    public int getClassID() { return 66;  } 
    public int getClassVersion() { return 1; } 

    int mOutTimeZone;
    static int mLastSyncTimeZone;
}

//END OF FILE
