/*
 * Draws the gallery as a row of small page frames, each holding up to six cells in two rows of
 * three, with the focused record shown as a larger cell and selected records marked with
 * check-mark bitmaps. The view registers as an observer of mGalleryProxy and repaints from
 * refreshDataView, setViewMode and each EVENT_TIMER delivered through receiveEvent. paint reads
 * record count, focus and selection from the proxy every time, and reuses the four Rect fields as
 * scratch geometry rewritten on each pass.
 */
package danger.ui.photopicker;

import danger.app.Event;
import danger.app.PhotoRecord;
import danger.app.Timer;
import danger.internal.BitmapIDs;
import danger.system.Bitmaps;
import danger.ui.Bitmap;
import danger.ui.Pen;
import danger.ui.Rect;
import danger.ui.Style;

class PhotoThumbnailView extends PhotoBaseView implements GalleryObserverInterface, BitmapIDs
{
	private final static int THUMBS_PER_PAGE = 6;
	
	private final static int BETWEEN_PAGE_REGION = 34;
	private final static int BORDER_X = 14;
	private final static int BORDER_Y = 2;
	private final static int BORDER_WIDTH = 24;
	private final static int BORDER_HEIGHT = 15;
	private final static int PAGE_FORWARD_ARROW_X = 214;
	
	private int mCounter;
	private Rect mBorderRect;
	private Rect mThumbRect;
	private Rect mInsetRect;
	private Rect mFocusedRect;
	private int mViewMode;
	private Bitmap mCheckMarkBitmap;
	private Bitmap mFocusedCheckMarkBitmap;
	private Timer mTimer;
	
	public boolean receiveEvent( Event e)
	{
		switch ( e.type)
		{
			case Event.EVENT_TIMER:
				mCounter++;
				// The counter runs 0 through 36 and then wraps back to 0; each tick also forces a
				// repaint.
				if ( mCounter > ( 6 * 6))
					mCounter = 0;
				invalidate();
				return true;
		
			default:
				return super.receiveEvent( e);
		}
	}
	
	public void setViewMode( int mode)
	{
		mViewMode = mode;
		invalidate();
	}
	
	public void refreshDataView( Event e)
	{
		invalidate();
	}

	public void paint( Pen g)
	{
		// With no records there are no page frames to draw, so only the child views are painted.
		if ( mGalleryProxy.getRecordCount() == 0)
		{
			paintChildren( g);
			return;
		}

		//
		// calculate index of the last page
		//
		int i = 0, j = 0, total = mGalleryProxy.getRecordCount();
		// Zero-based index of the last page, e.g. 13 records gives (13 - 1) / 6 = 2, so pages 0, 1
		// and 2.
		int count = ( total - 1) / THUMBS_PER_PAGE;
		int focused = mGalleryProxy.getFocusedIndex() / THUMBS_PER_PAGE;

		// 
		//	not more than 5 pages at a time
		//
		int linear = 0, totalLinear = count;
		// Once the focused page passes 5, the window starts at focused - 5 so the focused page is
		// the rightmost frame; e.g. focused page 8 of count 10 gives linear 3 and totalLinear 7,
		// clipped to 5, drawing pages 3 to 8.
		if ( focused > 5)
		{
			linear = focused - 5;
			totalLinear = count - linear;
		}
		if ( totalLinear > 5)
			totalLinear = 5;
		
		int index = mGalleryProxy.getFocusedIndex();
		boolean selected = false;
		
		//
		//	initalize
		//
		mBorderRect.left = BORDER_X;
		mBorderRect.right = mBorderRect.left + BORDER_WIDTH;
		mBorderRect.top = BORDER_Y;
		mBorderRect.bottom = mBorderRect.top + BORDER_HEIGHT;
		mInsetRect.setTo( mBorderRect);
		mInsetRect.inset( 1, 1);
		g.setSize( 1, 1);
		
		//
		//	draw page scroll controls
		//
		if ( focused > 5)
			Style.drawArrow( g, mStyle, 0, 4, 7, 11, false, 2);
		// The forward arrow appears only when pages exist past the end of the visible window.
		if ( ( count - linear) > 5)
			Style.drawArrow( g, mStyle, PAGE_FORWARD_ARROW_X, 4, 7, 11, false, 3);
			
		//
		// paint visible pages
		//
		count = linear + totalLinear;
		// The bound is inclusive, so up to six frames are drawn, each shifted 34 pixels right of
		// the one before.
		for ( j = linear; j <= count; j++)
		{
			g.setColor( 0);
			g.drawRoundRect( mBorderRect, 3, 3);
			g.setColor( mStyle.getBackgroundColor( true, false));
			g.fillRoundRect( mInsetRect, 3, 3);
			
			// 
			//	draw thumbnails
			//
			mThumbRect.left = mInsetRect.left + 1;
			mThumbRect.top = mInsetRect.top + 1;
			mThumbRect.right = mThumbRect.left + 6;
			mThumbRect.bottom = mThumbRect.top + 5;
			
			// The last page may be partial, e.g. 13 records on page 2 gives min(6, 13 - 12) = 1
			// cell.
			int max = Math.min( THUMBS_PER_PAGE, (mGalleryProxy.getRecordCount() - ( j * THUMBS_PER_PAGE)));
			for ( i = 0; i < max; i++)
			{
				// 
				//	check for selection
				//
				PhotoRecord record = mGalleryProxy.getRecordAtIndex( ( j * THUMBS_PER_PAGE) + i);
				if ( index == ( i + ( j * THUMBS_PER_PAGE)))
				{
					if ( mGalleryProxy.isRecordSelected( record))
						selected = true;
					// The focused cell is not drawn here; its rect is saved and grown by 4 pixels
					// toward the outside of the frame (up for the top row, down for the bottom
					// row, outward for the side columns) and painted after the loop so it sits
					// over its neighbours.
					mFocusedRect.setTo( mThumbRect);

				//
				//	adjust focused image
				//
					switch ( i)
					{
						case 0:	
							mFocusedRect.left -= 4; 
							mFocusedRect.top -= 4;
							break;
							
						case 1:
							mFocusedRect.left -= 2; 
							mFocusedRect.right += 2; 
							mFocusedRect.top -= 4;
							break;
						
						case 2:  
							mFocusedRect.right += 4; 
							mFocusedRect.top -= 4; 
							break;

						case 3:  
							mFocusedRect.left -= 4; 
							mFocusedRect.bottom += 4;
							break;

						case 4:  
							mFocusedRect.left -= 2; 
							mFocusedRect.right += 2; 
							mFocusedRect.bottom += 4;
							break;
								
						case 5:  
							mFocusedRect.right += 4; 
							mFocusedRect.bottom += 4;
							break;
							
						default:
							break;
					}
				}
				else	
				{
					if ( mGalleryProxy.isRecordSelected( record))
						g.drawBitmap( mThumbRect.left, mThumbRect.top, mCheckMarkBitmap);
					else
					{
						g.setColor( 0xCCCCCC);
						g.fillRect( mThumbRect);
						g.setColor( 0xBBBBBB);
						g.drawRect( mThumbRect);
					}
				}
				
				// Cells are 6 wide with a 1 pixel gap, so after the third cell the next row starts
				// 7 pixels lower at the frame's left edge.
				if ( i == 2)
					mThumbRect.setPosition( mInsetRect.left + 1, mInsetRect.top + 7);
				else
					mThumbRect.translate( 7, 0);
			}

			// 
			//	move frames to the next page
			//
			mBorderRect.translate( BETWEEN_PAGE_REGION, 0);
			mInsetRect.translate( BETWEEN_PAGE_REGION, 0);
		}
		
		// 
		//	paint focused
		//
		if ( selected)
			g.drawBitmap( mFocusedRect.left, mFocusedRect.top, mFocusedCheckMarkBitmap);
		else
		{
			// An unselected focused cell gets a black outline instead of the grey one used for
			// ordinary cells.
			g.setColor( 0xCCCCCC);
			g.fillRect( mFocusedRect);
			g.setColor( 0);
			g.drawRect( mFocusedRect);
		}

		
		paintChildren( g);
	}
	
	private final void resetCounter()
	{
		mCounter = 0;
	}
	
	public PhotoThumbnailView( PhotoGalleryProxy proxy)
	{
		super( proxy);
		resetCounter();
		
		setAcceptFocus( false);
		mGalleryProxy.addObserver( this);
		mViewMode = 1;
		
		mBorderRect = new Rect();
		mThumbRect = new Rect();
		mInsetRect = new Rect();
		mFocusedRect = new Rect();
		
		mCheckMarkBitmap = Bitmaps.get( ID_ICON_PHOTO_CHECK_MARK);
		mFocusedCheckMarkBitmap = Bitmaps.get( ID_ICON_PHOTO_CHECK_FOCUS);
		// This timer targets the view, so its ticks arrive in receiveEvent as EVENT_TIMER.
		mTimer = new Timer( 1000, true, this);
	}
}
