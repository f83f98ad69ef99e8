package danger.io;

import danger.app.ComponentVersion;
import danger.app.Registrar;

import java.io.IOException;

/**
 *	A simple class which communicates the version information of all
 *	components to the system.
 */
public class SystemVersionInfo extends Object
	implements Storable
{
	public void 
	writeToStream( ObjectOutputStream s ) throws IOException
	{
		// Null entries are skipped, so the count written always matches the entries that follow.
		int count=0;
		//send systems version info (Partner, major, minor,etc...) for all components
		s.writeShort((short)0); // flags
		for (int i =0; i< mVersionList.length;i++) {
			if (mVersionList[i] != null) count++;
		}
        //write number of entries
        s.writeShort((short)count );
        
        // write all the entries
        for (int i =0; i< mVersionList.length;i++) {
        	// Each entry is a name string followed by four ints: flags, partner, major, minor.
        	if (mVersionList[i] != null) {
        		s.writeString(mVersionList[i].mName);
        		s.writeInt(mVersionList[i].mPubFlags);
        		s.writeInt(mVersionList[i].mPubPartner);
        		s.writeInt(mVersionList[i].mPubMajor);
        		s.writeInt(mVersionList[i].mPubMinor);
        	}
        }
	}
	
	public void 
	readFromStream( ObjectInputStream s, int classVersion ) throws IOException
	{
		// we never read one of these
	}
	
	public int 
	getClassID()
	{
		return 38;
	}
	
	public int
	getClassVersion()
	{
		return 4;
	}
	
	private ComponentVersion[] mVersionList;
	public
	SystemVersionInfo()
	{
		super();
		//get all the version info
		mVersionList = Registrar.getComponentVersionList();
	}
}
