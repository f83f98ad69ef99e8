/*
 * Shows how many more photos the gallery can hold: the gallery's maximum record count minus the
 * proxy's sorted record count. The view registers itself as an observer of the proxy and
 * recomputes that text whenever a notified event's what code is 1, 2 or 7.
 */
package danger.ui.photopicker;

import danger.SystemStrings;
import danger.app.Event;
import danger.app.PhotoGallery;
import danger.system.Strings;
import danger.ui.Font;
import danger.ui.StaticText;

class PhotoImageCounterView extends StaticText 
	implements GalleryObserverInterface, SystemStrings
{
	/* Member Variables
	*****************************************************/
	private PhotoGalleryProxy mGalleryProxy;
	private String mString;
	private Font mFont;
	
	/* Constructor
	*****************************************************/
	public PhotoImageCounterView( PhotoGalleryProxy proxy )
	{
		super("");
		mGalleryProxy = proxy;
		setFont(Font.findBoldOutlineSystemFont());		
		setAlignment(1);
		setStyleColor(6, mStyle.getColor(31));
		setStyleColor(7, mStyle.getColor(33));		
		setAcceptFocus(false);
		
		mGalleryProxy.addObserver(this);
		setCount(PhotoGallery.getMaxRecordCount() - mGalleryProxy.getRecordCount());
		
	}

	public void refreshDataView(Event event)
	{
		switch(event.what)
		{
		// The proxy notifies observers only after its own add or remove handler has run, so
		// getRecordCount already reflects the change here.
		case 1:
		case 2:
		case 7:	
			// The number of records may have changed
			setCount(PhotoGallery.getMaxRecordCount() - mGalleryProxy.getRecordCount());
			break;
		}	
	}
	
	/* Private Methods
	*****************************************************/	
	
	private final void setCount(int numAvailable)
	{
			
			// With no room left, e.g. maximum 100 and 100 records, numAvailable is 0 and a fixed
			// string replaces the number.
			if( numAvailable > 0 )
			{
				mString = numAvailable 
						+ " " 
						+ ( (numAvailable == 1 ) ? Strings.get(-9194) : Strings.get(-9200) );
			}
			else
			{
				mString = Strings.get(-9001);
			}
			
			mString += " ";			
			setText(mString);
	}
}
