/*
 * Shows one gallery record at a time: a 120x90 scaled copy of the focused record's decoded bitmap
 * in a centred frame, with its name, creation date and time, and a check box for its selection
 * state. refreshDataView, called by the proxy as an observer and once from onAddedToParent,
 * reloads mEntry from the focused index, and paint only draws what mEntry holds, so
 * onAddedToParent must run before paint to build mEntry, the rects and the font. Keys and the
 * wheel button move focus, toggle or range-select records and delete the focused one, and the view
 * returns to the browser view on back or when the gallery empties.
 */
package danger.ui.photopicker;

import danger.SystemStrings;
import danger.app.Event;
import danger.app.PhotoRecord;
import danger.app.ResourceIDs;
import danger.internal.Date;
import danger.system.Bitmaps;
import danger.system.Strings;
import danger.ui.Bitmap;
import danger.ui.Font;
import danger.ui.Menu;
import danger.ui.Pen;
import danger.ui.Rect;
import danger.util.DEBUG;
import danger.util.StringUtils;

class PhotoZoomView extends PhotoBaseView implements GalleryObserverInterface, PhotoPickerCommands, ResourceIDs, SystemStrings
{
	private final static int THUMBNAIL_WIDTH = 120;
	private final static int THUMBNAIL_HEIGHT = 90;
	
	private PhotoCachedEntry mEntry;
	private Rect mFrameRect;
	private Rect mBoxRect;
	private Font mFont;
	private int mFontBase;

	// 
	//	shown when the gallery is empty
	//
	private Bitmap mSplashScreen;
	
	public void onAddedToParent()
	{
		super.onAddedToParent();
		
		mEntry = new PhotoCachedEntry( THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT);
		mFrameRect = new Rect();
		// The frame is centred with 2 pixels of margin each side of the thumbnail, e.g. a width of
		// 240 gives left 58 and right 182.
		mFrameRect.left = ( ( getWidth() - THUMBNAIL_WIDTH) / 2) - 2;
		mFrameRect.top = 7;
		mFrameRect.right = mFrameRect.left + ( THUMBNAIL_WIDTH + 4);
		mFrameRect.bottom = getHeight() - 7;
		mBoxRect = new Rect();
		mBoxRect.left = mFrameRect.left + 2;
		mBoxRect.bottom = mFrameRect.bottom - 2;
		mBoxRect.right = mBoxRect.left + Bitmaps.get( ID_CHECK_BOX_ON).getWidth();
		// A 12 pixel tall box at the bottom-left corner inside the frame, as wide as the checked
		// box bitmap.
		mBoxRect.top = mBoxRect.bottom - ( 9 + 3);
		mFont = Font.findSystemFont();
		// The text baseline is set so descenders end at the frame's bottom edge.
		mFontBase = mFrameRect.bottom - mFont.getDescent();
		// Loads the focused record into mEntry so the first paint has something to draw.
		refreshDataView( new Event( 1000));
	}
	
	public void adjustActionMenuState( Menu menu)
	{
		buildBrowserZoomActionMenu( menu);
		// The visible-view item is retargeted to send CMD_SET_VISIBLE_VIEW with value 1 to the
		// parent.
		mSetVisibleViewMenuItem.setTitle( Strings.get( -9344));
		mSetVisibleViewMenuItem.setEvent( mParent, CMD_SET_VISIBLE_VIEW, 1, null);
	}
	
	public boolean eventShortcut( char key, Event event)
	{
		switch( key)
		{
			case 'u':
				mGalleryProxy.unselectAllImages();
				return true;
	
			case 'a':
				mGalleryProxy.selectAllImages();
				return true;
					
			default:
				break;
		}
		
		return super.eventShortcut( key, event);
	}
	
	public boolean eventKeyUp( char key, Event event)
	{
		// A key code of 0 is not handled here and is passed back unconsumed.
		if ( key < 1)
			return false;
			
		if ( key == '\b')
		{
			// Backspace asks the window to delete the focused record, identified by its uid.
			sendEventToWindow( new Event( mGalleryProxy, CMD_DELETE, 0, mGalleryProxy.getFocusedUid(), null));
			return true;
		}
		
		if ( key == '\r')
		{
			// Enter behaves exactly like pressing the wheel button.
			handleWheelButton( event);
			return true;
		}
		
		return super.eventKeyUp( key, event);
	}
	
	public void paint( Pen g)
	{	
		// With no records, only the splash bitmap is drawn and child views are skipped.
		if ( mGalleryProxy.getRecordCount() < 1)
		{
			g.drawBitmap( 0, 0, mSplashScreen);
			return;
		}
		
		try
		{
			g.setColor( mStyle.getColor( 30));
			// A selected record gets an extra 3 pixel border filled in the same colour around the
			// frame.
			if ( mGalleryProxy.isRecordSelected( mEntry.mRecord))
				g.fillRect( mFrameRect.left - 3, mFrameRect.top - 3, mFrameRect.right + 3, mFrameRect.bottom + 3);
			g.fillRect( mFrameRect);

			// 
			// 	thumbnail
			//
			g.drawBitmap( mFrameRect.left + 2, mFrameRect.top + 2, mEntry.mBitmap);
			
			//
			// 	description
			//
			g.setColor( mStyle.getLabelColor( true, true));
			g.setFont( mFont);
			
			// The name is shortened to fit between the check-box column at left + 20 and 2 pixels
			// inside the right edge.
			String description = StringUtils.makeDisplayString( mEntry.mRecord.getNameNoExtension(), mFrameRect.right - 2 - ( mFrameRect.left + 20), Font.findSystemFont());
			g.drawText( mFrameRect.left + 20, mFontBase, description);
			g.drawRect( mFrameRect.left + 2, mFrameRect.top + 2,
						mFrameRect.left + 2 + mEntry.mBitmap.getWidth(),
						mFrameRect.top + 2 + mEntry.mBitmap.getHeight());	

			//
			// 	draw check box
			//
			g.setSize( 1, 1);
			g.setColor( mStyle.getBackgroundColor( true, false));
			// The check box is drawn 10 wide and 9 tall; the checked bitmap is placed 2 pixels
			// higher to line up with it.
			g.fillRect( mFrameRect.left + 2, mFrameRect.bottom - ( 9 + 2), mFrameRect.left + 12, mFrameRect.bottom - 2);
			g.setColor( mStyle.getForegroundColor( false, false));
			g.drawRect( mFrameRect.left + 2, mFrameRect.bottom - ( 9 + 2), mFrameRect.left + 12, mFrameRect.bottom - 2);
		
			if ( mGalleryProxy.isRecordSelected( mEntry.mRecord))
				g.drawBitmap( mFrameRect.left + 2, mFrameRect.bottom - ( 11 + 2), Bitmaps.get( ID_CHECK_BOX_ON));
			
			//
			// 	date and time
			//
			g.setColor( mStyle.getLabelColor( true, false));
			
			Date date = mEntry.mRecord.getDateCreated();
			// Date and time sit on two lines just right of the frame, with the time ending at the
			// frame's bottom.
			g.drawText( mFrameRect.right + 4, mFrameRect.bottom - ( 9 + 3), date.getShortDateString());
			g.drawText( mFrameRect.right + 4, mFrameRect.bottom, date.getTimeString());
		}
		catch( NullPointerException npe)
		{
			// 
			//	mEntry.mRecord may be null
			//
			DEBUG.p( "PhotoZoomView.Pain() caught NullPointerException! ** Show Marta **");
		}
		
		paintChildren( g);
	}

	public boolean advanceFocusedIndex( int delta)
	{
		setFocusedIndex( mGalleryProxy.getFocusedIndex() + delta);
		return true;
	}
	
	public boolean reverseFocusedIndex( int delta)
	{
		setFocusedIndex( mGalleryProxy.getFocusedIndex() - delta);
		return true;
	}
	
	public boolean handleBackButton()
	{
		showBrowserView();
		return true;
	}
	
	public boolean handleWheelButton( Event event)
	{
		// With modifier 1 held, every record between the last selected index and the focused one
		// is set to the opposite of the focused record's current state; e.g. last 2, focus 5 with
		// record 5 unselected selects records 2 to 5.
		if ( event.modifierIsActive( 1))
		{
			int low = mLastSelectedIndex, high = mGalleryProxy.getFocusedIndex();
			mLastSelectedIndex = high;
			
			if ( high < low)
			{
				int temp = high;
				high = low;
				low = temp;
			}

			boolean is_selected = false;
			if ( !mGalleryProxy.isRecordSelectedWithUid( mGalleryProxy.getFocusedUid()))
				is_selected = true;
				
			for ( int i=low; i <= high; i++)
			{
				PhotoRecord record = mGalleryProxy.getRecordAtIndex( i);
				if ( record != null)
				{
					if ( is_selected)
						mGalleryProxy.selectImageWithUid( record.getUid());
					else
						mGalleryProxy.unselectImageWithUid( record.getUid());
				}
			}
			
			return true;
		}
		
		// Without the modifier, only the focused record's selection is toggled, and it becomes the
		// anchor for the next range selection.
		PhotoRecord record = mGalleryProxy.getRecordAtIndex( mGalleryProxy.getFocusedIndex());
		if ( record != null)
			mGalleryProxy.toggleImageSelectedWithUid( record.getUid());

		mLastSelectedIndex = mGalleryProxy.getFocusedIndex();
		return true;
	}
	
	public boolean handleArrowKey( int key)
	{
		switch ( key)
		{
			// Codes -6 and -5 step focus back by one, -8 and -7 step it forward; every key is
			// reported as handled.
			case -6:
			case -5:
				reverseFocusedIndex( 1);
				break;

			case -8:
			case -7:
				advanceFocusedIndex( 1);
				break;
				
			default:
				break;
		}
		
		return true;
	}
	
	public void refreshDataView( Event e)
	{
		// A what of 2 with an empty gallery leaves this view; type 1001 skips reloading the record
		// but still repaints.
		if ( e.what == 2 && mGalleryProxy.getRecordCount() == 0)
			showBrowserView();
		else if ( e.type != 1001)
		{
			try
			{
				mEntry.mRecord = mGalleryProxy.getRecordAtIndex( mGalleryProxy.getFocusedIndex());
				// Any failure, such as no record at the focused index, clears mRecord, leaving
				// paint's NullPointerException handler to cover the missing record.
				mEntry.mBitmap.copyScaled( mEntry.mRecord.getDecodedBitmap());
			}
			catch ( Exception exception)
			{
				mEntry.mRecord = null;
			}
		}
		invalidate();
	}
	
	public PhotoZoomView( PhotoGalleryProxy proxy)
	{
		super( proxy);
		mGalleryProxy.addObserver( this);
		// The splash bitmap is what paint draws when the gallery has no records.
		mSplashScreen = Bitmaps.get( ID_ICON_PHOTO_GALLERY_EMPTY);
	}
}
