/*
 * Packs the oper, lac, cid and loc strings for sending. writeToStream emits the four strings in
 * constructor order, and readFromStream consumes nothing. The no-argument constructor leaves all
 * four fields null.
 */
package danger.io.ServiceObjects;

import danger.io.ObjectInputStream;
import danger.io.ObjectOutputStream;
import danger.io.Storable;

public class CellLocation implements Storable {
    public CellLocation(String oper, String lac, String cid, String loc) {
	this.mOper = oper;
	this.mLac = lac;
	this.mCid = cid;
	this.mLoc = loc;
    }

    public CellLocation() {
	this(null, null, null, null);
    }

    public int getClassID() {
	return 69;
    }

    public int getClassVersion() {
	return 1;
    }

    public void readFromStream(ObjectInputStream s, int version)
	throws java.io.IOException {
    }
    
    public void writeToStream(ObjectOutputStream s)
	throws java.io.IOException {
	// Wire order is oper, lac, cid, then loc.
	s.writeString(mOper);
	s.writeString(mLac);
	s.writeString(mCid);
	s.writeString(mLoc);
    }

    String mOper;
    String mLac;
    String mCid;
    String mLoc; 
}
