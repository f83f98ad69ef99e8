package danger.app;

/**
 * Name, origin and published version of one component of the system (a native component such
 * as "OS" or "radio", or a bundle). The major version holds two 16-bit parts, so with the minor
 * version it reads as a three-part number: major 0x50001 and minor 1 read as "5.1.1".
 */
public class ComponentVersion {
    public String mName;
    public String mOrigin;
    public int mPubFlags;
    public int mPubPartner;
    public int mPubMajor;
    public int mPubMinor;
    public int mBuildNumber;

    /**
     * Copies every field of the given version. A bundle with no version hands in null, which
     * leaves this one as it is.
     */
    public void set(ComponentVersion version) {
        if (version == null) {
            return;
        }
        mName = version.mName;
        mOrigin = version.mOrigin;
        mPubFlags = version.mPubFlags;
        mPubPartner = version.mPubPartner;
        mPubMajor = version.mPubMajor;
        mPubMinor = version.mPubMinor;
        mBuildNumber = version.mBuildNumber;
    }

    /**
     * The published version as "major.submajor.minor".
     */
    public String getDescription() {
        // The shift and mask read the upper half as unsigned: major 0x50001 gives 5, then 1.
        return new StringBuffer().append((mPubMajor >> 16) & 0xffff).append('.')
            .append(mPubMajor & 0xffff).append('.').append(mPubMinor).toString();
    }

    /**
     * Only the name is set; the other fields stay zero or null until set() or direct assignment.
     */
    public ComponentVersion(String name) {
        mName = name;
    }
}
