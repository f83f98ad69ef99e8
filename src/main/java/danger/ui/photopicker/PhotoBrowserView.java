package danger.ui.photopicker;

import danger.app.Event;
import danger.app.PhotoRecord;
import danger.audio.Meta;
import danger.internal.BitmapIDs;
import danger.system.Bitmaps;
import danger.ui.Bitmap;
import danger.ui.Font;
import danger.ui.Menu;
import danger.ui.Pen;
import danger.ui.Rect;
import danger.util.DEBUG;
import danger.util.StringUtils;

import java.util.Vector;

// --------------------------------------------------------
// The PhotoBrowserView view that displays 6 photos per page (3 x 2)
// --------------------------------------------------------

class PhotoBrowserView extends PhotoBaseView implements GalleryObserverInterface, PhotoPickerCommands, BitmapIDs {
    public static final int         PHOTOS_PER_PAGE = 6;

    static private final int      GALLERY_IMAGE_WIDTH = 72;
    static private final int      GALLERY_IMAGE_HEIGHT = 54;
    
    static private final boolean  LAZY_UPDATE_BITMAPS = true;
    static private final boolean  DEBUG_UPDATE_BITMAP = false;
    
       private PhotoCachedEntry[]   	mEntries;
       private Bitmap           	mSplashScreen;
       private Rect             	mImageRect;
       private Rect             	mFrameRect;
       private int              	mStartIndex  = 0;
       private int              	mBitmapsToDraw;
       private boolean          	mPendingUpdate;
       private Object           	mUpdateSyncObject;
       private Object           	mSyncObject;
          
       // ----------------------
    public void onAddedToParent() {
        super.onAddedToParent();
        initBitmaps();
    }

    public void adjustActionMenuState (Menu theMenu) {
		buildBrowserZoomActionMenu(theMenu);
    }

    // ---------------
    // 'a' = select all images
    // 'u' = unselect all images
    // ---------------
    public boolean eventShortcut(char c, Event e) {
        if (c == 'u') {
            mGalleryProxy.unselectAllImages();
            return true;
        }
        if (c == 'a') {
            mGalleryProxy.selectAllImages();
            return true;
        }
        return super.eventShortcut(c, e);
    }
    
    public boolean eventKeyUp(char c, Event e) {
        if (c < '\u0001')
            return false;
        else if (c == '\b') {
            // Delete the focused record.
            sendEventToWindow(new Event(mGalleryProxy,CMD_DELETE,0,mGalleryProxy.getFocusedUid(),null));
            return true;
        } else if (c == '\r') {
            handleWheelButton(e);
            return true;   
        } else
            return super.eventKeyUp(c, e);
    }

      // ---------------------------------------------------------------------------
      // <eventCallback> handler.
      // We receive this message from a PhotoDecoder thread when a bitmap has been
      // updated. The Event argument contains the PhotoRecord that was decoded.
      // ---------------------------------------------------------------------------
    public boolean receiveEvent(Event e) {
        if(e.type == Event.EVENT_PHOTO_GALLERY_UPDATED && e.what == 6) {
            synchronized(mSyncObject) {
               PhotoRecord  record = (PhotoRecord) e.argument;
               int    		uid = record.getUid();

               for (int i = 0; i < mEntries.length; ++i) {
                  if (mEntries[i] != null && mEntries[i].mRecord != null && mEntries[i].mRecord.getUid() == uid) {
                     mEntries[i].mBitmap.copyScaled(record.getDecodedBitmap());
                     invalidate();
                     return true;
                  }
               }
            }
        }
        return super.receiveEvent(e);
    }

    public boolean handleBackButton() { 
        if (mParent.getMode() == 2)
            sendEventToWindow(new Event(mParent,CMD_EXIT_PICKER));
        else
            sendEventToWindow(new Event(mParent,CMD_EMAIL_MARKED));
        return true;
    }
    
    // Moves the focus forward by the given number of wheel counts.
    public boolean advanceFocusedIndex(int wheelCounts) {
        setFocusedIndex(mGalleryProxy.getFocusedIndex() + wheelCounts);        
        return true;
    }
    
    // Moves the focus back by the given number of wheel counts.
    public boolean reverseFocusedIndex(int wheelCounts) {
        setFocusedIndex(mGalleryProxy.getFocusedIndex() - wheelCounts);
        return true;
    }
    
    public void paint(Pen p) {
    	p.setColor(mStyle.getBackgroundColor(true, false));
        p.fillRect(this.getBounds());
       
         // --------------------------------------
          // Do not display anything if there are no
          // associated records.
          // --------------------------------------
         if (mGalleryProxy.getRecordCount() < 1) {
            p.drawBitmap(0, 0, mSplashScreen);
            return;
         }
         
        // ----------------------------------------------------------------
        // Bind index-to-entry at last possible moment (i.e. when the picker
        // is actually redrawn on screen) instead of within the event
        // callback.
        // ----------------------------------------------------------------
        if(LAZY_UPDATE_BITMAPS && mPendingUpdate) {
            synchronized(mUpdateSyncObject) {
                mPendingUpdate = false;
            }
            updateBitmaps();
        }
        
        mImageRect.setTo(4,3,4+GALLERY_IMAGE_WIDTH,3+GALLERY_IMAGE_HEIGHT);
        
        int headIdx = mGalleryProxy.getFocusedIndex()/PHOTOS_PER_PAGE *PHOTOS_PER_PAGE;
        for (int i=0;i<PHOTOS_PER_PAGE;i++) {

            if (i < mBitmapsToDraw) {
                p.drawBitmap(mImageRect.left,mImageRect.top,mEntries[i].mBitmap);

                if (i+headIdx == mGalleryProxy.getFocusedIndex()) {
                    p.setColor(mStyle.getColor(30));
                    p.setSize(2,2);
                    
                    mFrameRect.left = mImageRect.left - 2;
                    mFrameRect.right = mImageRect.right+1;
                    mFrameRect.top = mImageRect.top - 2;
                    mFrameRect.bottom = mImageRect.bottom+1;
                    p.drawRect(mFrameRect);
                    // get first line of the name to display
                    // Left + 2 along with text offset of 4 from right, right + 1 to account for width of 2
                    p.fillRect(mFrameRect.left,mFrameRect.bottom-12,mFrameRect.right, mFrameRect.bottom);
                    p.setColor(mStyle.getBackgroundColor(true, false));
                    // Selected, so just use system font
                    p.setFont(Font.findSystemFont());
                    String shortName = StringUtils.makeDisplayString(mEntries[i].mRecord.getNameNoExtension(), 
                    					mFrameRect.right - 4 - (mFrameRect.left+18), 
                    					Font.findSystemFont());
                    p.drawText(mFrameRect.left+16,mFrameRect.bottom-2,shortName);

                    p.setColor(mStyle.getBackgroundColor(true, false));
					p.setSize(1,1);
					// inner frame stops above the name bar
					p.drawRect (mImageRect.left, mImageRect.top, mImageRect.left + GALLERY_IMAGE_WIDTH, mImageRect.top + GALLERY_IMAGE_HEIGHT-11);
                } else {
					p.setColor(mStyle.getColor(30));
                    p.drawRect(mImageRect);
                }
                
                p.setSize(1,1);
                p.setColor(mStyle.getBackgroundColor(true, false));
                p.fillRect (mImageRect.left, mImageRect.bottom-10, mImageRect.left+10, mImageRect.bottom);
                p.setColor(mStyle.getColor(30));
				p.drawRect (mImageRect.left, mImageRect.bottom-10, mImageRect.left+10, mImageRect.bottom);
                
                if (this.mGalleryProxy.isRecordSelected(mEntries[i].mRecord)) {
                	Bitmap checkMark = Bitmaps.get(ID_CHECK_BOX_ON);                	
                    p.drawBitmap(mImageRect.left, mImageRect.bottom-checkMark.getHeight(), checkMark);
                }
            } else {
				p.setColor(15658734);
				p.fillRect(mImageRect);
				p.setColor(mStyle.getFrameColor(false,false));
                p.drawRect(mImageRect);
            }
          	mImageRect.translate(75,0);
          	if (i == 2) {
          		mImageRect.setPosition(4,mImageRect.bottom+3);
            }
        }
        paintChildren(p);
    }
      
    // The page is 3 wide and 2 high; up/down only move within the current page.
    public boolean handleArrowKey(int keyCode) {
        
        switch (keyCode) {
              case -8:
                if ((mGalleryProxy.getFocusedIndex() + PHOTOS_PER_PAGE/2) < mGalleryProxy.getRecordCount())
                { 
                    int newTarget = mGalleryProxy.getFocusedIndex()+PHOTOS_PER_PAGE/2;
                    if ( (mGalleryProxy.getFocusedIndex()/PHOTOS_PER_PAGE == newTarget/PHOTOS_PER_PAGE)) {
                         setFocusedIndex(newTarget);
                    }
                } else {
                    // error sound
                    Meta.play(1879048202);
                }
                break;
              case -7:
                 advanceFocusedIndex(1);
                break;
              case -6:
                if ((mGalleryProxy.getFocusedIndex() - PHOTOS_PER_PAGE/2) >= 0)
                { 
                    int newTarget = mGalleryProxy.getFocusedIndex()-PHOTOS_PER_PAGE/2;
                    if ( (mGalleryProxy.getFocusedIndex()/PHOTOS_PER_PAGE == newTarget/PHOTOS_PER_PAGE)) {
                         setFocusedIndex(newTarget);
                    }
                } else {
                    // error sound
                    Meta.play(1879048202);
                }
                break;
              case -5:
                 reverseFocusedIndex(1);
                break;
            default:
               break;
        }
        return true;
    }

    public boolean  handleWheelButton(Event event) {
        if (event.modifierIsActive(1)) {
            // If the shift button was down, batch toggle
            // all records between (and including) the
            // last toggled record and last focused record,
            // based on the state of the currently focused
            // record.
            int lastFocusedIndex = mLastSelectedIndex;
            int focusedIndex = mGalleryProxy.getFocusedIndex();
            mLastSelectedIndex = focusedIndex;
            if (focusedIndex < lastFocusedIndex) {
                int tmp = lastFocusedIndex;
                lastFocusedIndex =  focusedIndex;
                focusedIndex = tmp;
            }

            boolean selectAll = !this.mGalleryProxy.isRecordSelectedWithUid(this.mGalleryProxy.getFocusedUid());

            for (int i = lastFocusedIndex; i <= focusedIndex; ++i) {
                PhotoRecord record = mGalleryProxy.getRecordAtIndex(i);
                if (record != null) {
                    if (selectAll) {
                        this.mGalleryProxy.selectImageWithUid(record.getUid());
                    } else {
                        this.mGalleryProxy.unselectImageWithUid(record.getUid());
                    }
                }
            }

            return true;
        }

        PhotoRecord record = mGalleryProxy.getRecordAtIndex(mGalleryProxy.getFocusedIndex());
        if (record != null)
            this.mGalleryProxy.toggleImageSelectedWithUid(record.getUid());
        mLastSelectedIndex = mGalleryProxy.getFocusedIndex();

        return true;
    }

      // ---------------------------------------------------------------------------
      // ---------------------------------------------------------------------------
    final private void initBitmaps() {
       mEntries = new PhotoCachedEntry[PHOTOS_PER_PAGE];
       for(int i=0; i<PHOTOS_PER_PAGE; i++) {
          mEntries[i] = new PhotoCachedEntry(GALLERY_IMAGE_WIDTH,GALLERY_IMAGE_HEIGHT);
       }
       updateBitmaps();
       invalidate();
    }

      // ---------------------------------------------------------------------------
      // Call this method to update our PhotoCachedEntry array. The current focused
      // index is aligned to the array, so any given index within 0 .. PHOTOS_PER_PAGE
      // will always indicate a visible bitmap.
      // Bitmaps of records already on the page are reused; others are decoded
      // asynchronously.
      // ---------------------------------------------------------------------------
    final private void updateBitmaps() {
        mStartIndex = mGalleryProxy.getFocusedIndex()/PHOTOS_PER_PAGE * PHOTOS_PER_PAGE;
        mBitmapsToDraw = Math.min(PHOTOS_PER_PAGE, mGalleryProxy.getRecordCount() - mStartIndex);
        Vector records = mGalleryProxy.getRecordsStartingAtIndex(mStartIndex,mBitmapsToDraw);
        synchronized(mSyncObject) {
            final int size = records.size();
            PhotoCachedEntry newEntries[] = new PhotoCachedEntry[PHOTOS_PER_PAGE];
            for(int i=0; i<size; i++) {
               try {
                   PhotoRecord record = (PhotoRecord) records.elementAt(i);
                   int    j = -1;
                   for(int k=0; k<PHOTOS_PER_PAGE; k++) {
                       if(mEntries[k] != null && mEntries[k].mRecord == record) {
                           j = k;
                           break;
                       }
                   }
   
                   newEntries[i] = new PhotoCachedEntry(GALLERY_IMAGE_WIDTH,GALLERY_IMAGE_HEIGHT);
                   newEntries[i].mRecord = record;
                   if(j != -1) {
                       newEntries[i].mBitmap = mEntries[j].mBitmap;
                   }
                   else {                   
                       Bitmap  b = record.getDecodedBitmapAsync(this);
                       newEntries[i].mBitmap.copyScaled(b);
                    }
	    		} catch (Exception e) {
	    		    DEBUG.p("PhotoBrowserView.UpdateBitmaps() caught exception = " + e);
	    		    DEBUG.p("** Show Jordan if it is *not* StringIndexOutOfBoundsException");
	    		    e.printStackTrace();                

	    		}
            }
            mEntries = newEntries;
        } 
    }

      // ---------------------------------------------------------------------------
      // <GalleryObserverInterface>.
      // Called when the data model that backs the PhotoGalleryProxy changes.
      // ---------------------------------------------------------------------------
    public void refreshDataView(Event e) {
       if(e.type == 1000) {
            // focus changed: only rebind when the page changed
            if (mGalleryProxy.getFocusedIndex()/PHOTOS_PER_PAGE * PHOTOS_PER_PAGE != mStartIndex) {
                synchronized(mUpdateSyncObject) {
                    mPendingUpdate = true;
                }                
            }
       } else if((e.type != 1001) && (e.what != 3)) {
            // these two are notification-only and need no rebind
            synchronized(mUpdateSyncObject) {
                mPendingUpdate = true;
            }
       }
       
       invalidate();
    }

      // ---------------------------------------------------------------------------
      // ---------------------------------------------------------------------------
    final private void setPendingUpdate() {
       mPendingUpdate = true;
    }

      // ---------------------------------------------------------------------------
      // ---------------------------------------------------------------------------
    public PhotoBrowserView(PhotoGalleryProxy theProxy) {
        super(theProxy);
        setPendingUpdate();
        mUpdateSyncObject  = new Object();
        mSyncObject = new Object();
        mGalleryProxy.addObserver(this);
        mSplashScreen = Bitmaps.get(ID_ICON_PHOTO_GALLERY_EMPTY);
        mImageRect = new Rect();
        mFrameRect = new Rect();
    }
}
