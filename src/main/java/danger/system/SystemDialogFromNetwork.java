/*
 * Holds a dialog's expiration time, title, text, and details title and text, filled from an object
 * stream or by setData and read back through getters.
 */
package danger.system;

import danger.io.ObjectInputStream;
import danger.io.ObjectOutputStream;
import danger.io.Storable;

class SystemDialogFromNetwork implements Storable
{
	int m_expirationTime;
	String m_title;
	String m_text;
	String m_detailsTitle;
	String m_detailsText;
	
	/**
	 * Writes nothing to the stream; the fields arrive only through readFromStream or setData.
	 */
	public void writeToStream(ObjectOutputStream out)
		throws java.io.IOException {}
		
	/**
	 * Reads an int and then four strings in field order; the version argument is not consulted.
	 */
	public void readFromStream(ObjectInputStream in, int version)
		throws java.io.IOException
	{
		m_expirationTime = in.readInt();
		m_title = in.readString();
		m_text = in.readString();
		m_detailsTitle = in.readString();
		m_detailsText = in.readString();
	}

	public void setData(int expirationTime, String title, String text, String detailsTitle, String detailsText)
	{
		m_expirationTime = expirationTime;
		m_title = title;
		m_text = text;
		m_detailsTitle = detailsTitle;
		m_detailsText = detailsText;
	}
	
	/**
	 * Storable identity: class ID 74, at version 1.
	 */
	public int getClassID()
	{
		return 74;
	}
	
	public int getClassVersion()
	{
		return 1;
	}
	
	public int getExpirationTime()
	{
		return m_expirationTime;
	}
	
	public String getTitle()
	{
		return m_title;
	}
	
	public String getText()
	{
		return m_text;
	}
	
	public String getDetailsTitle()
	{
		return m_detailsTitle;
	}
	
	public String getDetailsText()
	{
		return m_detailsText;
	}
	
	public boolean hasMoreDetails()
	{
		// True only when the details text is non-null and non-empty; the details title plays no
		// part.
		return (m_detailsText != null) && (m_detailsText.length() != 0);
	}
	

}
