/*
 * Bundles a reason code with a byte log. When written, it is prefixed with the device ID type and
 * ID and followed by a freshly built SystemVersionInfo object. The log comes from the system log
 * tail, from a string, or from a caller's buffer with a checked length, and only the first
 * mLogLength bytes are sent. Reading restores nothing.
 */
package danger.io.ServiceObjects;

import danger.io.ObjectInputStream;
import danger.io.ObjectOutputStream;
import danger.io.Storable;

public class CrashLog
    implements Storable {

    /**
     * Reason codes that are passed to the constructors and sent as a short.
     */
    public static final int SYSTEM_CRASH = 1;
    public static final int RADIO_CRASH = 100;
    public static final int RADIO_RESET_LOG = 101;
    public static final int EVENT_LOG = 200;
    public static final int CHARGE_FAULT_LOG = 201;
		
    public CrashLog(int reason) {
	this.mLog = new byte[2048];
	// tail fills the 2048-byte buffer and returns how many bytes it wrote, which bounds what
	// writeToStream sends.
	this.mLogLength = (new danger.system.Log(1)).tail(this.mLog, this.mLog.length);
	this.mReason = reason;
    }

    public CrashLog(int reason, String s) {
	this.mLog = s.getBytes();
	this.mLogLength = s.length();
	this.mReason = reason;
    }

    public CrashLog(int reason, byte[] log, int logLength) {
	if (log == null) {
	    throw new NullPointerException();
	}
	// Any length from 0 up to log.length is accepted; for example, 3000 on a 2048-byte buffer
	// throws before any field is set.
	if (logLength < 0 || logLength > log.length) {
	    throw new ArrayIndexOutOfBoundsException();
	}
	this.mLog = log;
	this.mLogLength = logLength;
	this.mReason = reason;
    }

    public int getClassID() {
	return 56;
    }

    public int getClassVersion() {
	return 4;
    }

    public void readFromStream(ObjectInputStream s, int version)
	throws java.io.IOException {
    }
    
    public void writeToStream(ObjectOutputStream s)
	throws java.io.IOException {
	s.writeString(danger.system.Hardware.getDeviceIDType());
	s.writeString(danger.system.Hardware.getDeviceID());
	// The reason is narrowed to a short here, so values outside the short range wrap.
	s.writeShort((short)this.mReason);
	s.writeString(this.mLog, 0, this.mLogLength);
	s.writeObject(new danger.io.SystemVersionInfo());
    }

    int mReason;
    byte[] mLog;
    int mLogLength;
}
