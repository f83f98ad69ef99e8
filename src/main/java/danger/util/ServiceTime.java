/*
 * Reads one int from a stream into a static field shared by every instance, which getLastSyncTime
 * returns; until a readFromStream call succeeds, that value is -1.
 */
package danger.util;

import danger.io.ObjectInputStream;
import danger.io.ObjectOutputStream;
import danger.io.Storable;

import java.io.IOException;

public class ServiceTime implements Storable {

public ServiceTime () {
	}

public void readFromStream(ObjectInputStream oin, int objVersion) throws IOException {

	// The stored class version is not consulted, so each version is read as a single int.
	mLastSyncTime = oin.readInt();
	System.err.println("service time = " + mLastSyncTime);
	}

public void writeToStream(ObjectOutputStream oos) throws IOException {
	}

public int getClassID() {
	return 27;
	}

public int getClassVersion() {
	return 1;
	}

public static int getLastSyncTime() {
	return mLastSyncTime;
	}

static int mLastSyncTime = -1;
}
