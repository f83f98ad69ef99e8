/*
 * Plain holder for an address, port, retry count and encryption flag.
 */
package danger.io;

public class LocationRecord {

    public String mIPAddr;
    public short mPort;
    public short mRetryCount;
    public boolean mUseEncryption;

    public LocationRecord() {
    }
}
