/*
 * Reports the current oper, lac and cid strings together with a flag word built from two boolean
 * settings at construction time. writeToStream sends the three strings and then the flags as a
 * short. readFromStream takes back only the three strings and leaves mFlags as it was.
 */
package danger.io.ServiceObjects;

import danger.io.ObjectInputStream;
import danger.io.ObjectOutputStream;
import danger.io.Storable;
import danger.system.Settings;

public class CellUpdate
    implements Storable
{
    public CellUpdate(String oper, String lac, String cid)
    {
		this.mOper = oper;
		this.mLac = lac;
		this.mCid = cid;
		// Flags start at zero, so a false or missing setting leaves its bit clear; with both
		// settings true, mFlags is 1|2 = 3.
		mFlags = 0;
		// bit 0: reveal location, bit 1: allow location queries
		if (Settings.getBooleanValue("location_reveal", false))
			mFlags |= 1;
		if (Settings.getBooleanValue("location_query", false))
			mFlags |= 2;
	}

    /**
     * Leaves every field at its default (null strings, zero flags) for readFromStream to fill.
     */
    public CellUpdate() {
    }

    public int getClassID() {
	return 68;
    }

    public int getClassVersion() {
	return 2;
    }

    public void readFromStream(ObjectInputStream s, int version)
		throws java.io.IOException {
		mOper = s.readString();
		mLac  = s.readString();
		mCid  = s.readString();
    }
    
    public void writeToStream(ObjectOutputStream s)
	throws java.io.IOException {
	s.writeString(mOper);
	s.writeString(mLac);
	s.writeString(mCid);
	s.writeShort(mFlags);
    }

    public String mOper;
    public String mLac;
    public String mCid;
    public short mFlags;
}
