package danger.ui.photopicker;

import danger.SystemStrings;
import danger.app.Event;
import danger.app.PhotoGallery;
import danger.app.PhotoRecord;
import danger.internal.BitmapIDs;
import danger.system.Bitmaps;
import danger.system.Strings;
import danger.ui.Container;
import danger.ui.Menu;
import danger.ui.MenuItem;

// --------------------------------------------------------
// PhotoBaseView is an abstract derived class of container to provide some common functionality to all of the 
// views, i.e. facilities to add menu items, gallery model access, and event handlers
// --------------------------------------------------------

abstract class PhotoBaseView extends Container implements PhotoPickerCommands, BitmapIDs, SystemStrings {
    /**
     * Size of a photo shown in zoom mode, in pixels.
     */
    static final protected int ZOOM_IMAGE_WIDTH = 120;
    static final protected int ZOOM_IMAGE_HEIGHT = 90;

    /**
     * Static, so every view shares the item last built by buildBrowserZoomActionMenu.
     */
    static protected MenuItem mSetVisibleViewMenuItem;

	protected PhotoPicker 					mParent;
	protected PhotoGalleryProxy 	mGalleryProxy;
	protected int 							mLastSelectedIndex;

    public PhotoBaseView(PhotoGalleryProxy theProxy) {
        mGalleryProxy = theProxy;
        mParent = null;
    }

    public void onAddedToParent() {
        // The parent must be a PhotoPicker; any other container throws ClassCastException here.
        mParent = (PhotoPicker) getParent();
    }
    
    public void adjustActionMenuState (Menu theMenu) { }
    
	// Sort events (type 0 = by name, 1 = by date), originating from the menu in this class 
	public boolean receiveEvent(Event theEvent) {
		switch (theEvent.type) {
			case 0:
			case 1:
				// Prefs are written before the refresh event goes out so receivers see the new
				// sort.
				PhotoPickerPrefs.getInstance().setSortType(theEvent.type);
				PhotoPickerPrefs.getInstance().setSortOrder(theEvent.data);
				// messy.  overload sending events on
				sendEvent(new Event(PhotoGallery.instance(), 5));
				return true;
			default:
			return super.receiveEvent(theEvent);
		}
	}

    // Downticks, page jumps, <jump> and arrow keys are handled by some function
    // Unhandled keys are passed on to the container
    public boolean eventWidgetDown(int key, Event e) {
        // Keys this view does not handle fall through to the container.
        boolean bHandled = false;

        switch (key) {
            case -12:
                // move forward by a whole page
                bHandled = advanceFocusedIndex(6);
                break;
            case -10:
            case -1:
                // The wheel count is how many steps the scroll covered, so a fast spin moves
                // further.
                bHandled = advanceFocusedIndex(e.getWheelCount());
                break;
            case -9:
                // The result is ignored, so jump always also reaches the container.
                handleJumpButton();
                break;
            case -8:
            case -7:
            case -6:
            case -5:
                bHandled = handleArrowKey(key);
                break;
            default:
                break;
        }

        return bHandled ? true : super.eventWidgetDown(key, e);
    }

    // Upticks, page jumps, back and wheel button are handled by some function
    // Unhandled keys are passed on to the container
    public boolean eventWidgetUp(int key, Event e) {
        boolean bHandled = false;
        
        switch (key) {
            case -11:
                // move back by a whole page
                bHandled = reverseFocusedIndex(6);
                break;
              case -10:
              case -1:
                bHandled = reverseFocusedIndex(e.getWheelCount());
                break;
            case -3:
                bHandled = handleBackButton();
		break;
            case -2:
                bHandled = handleWheelButton(e);
                break;
            default:
                break;        
        }

        return bHandled ? true : super.eventWidgetUp(key, e);
    }
 
    /**
     * Subclasses override these hooks; returning false lets the container handle the key.
     */
    public boolean handleBackButton() { 
        return false; 
    }

    public boolean handleWheelButton(Event e) {
        return false;
    }

    // <jump> handler.
    public void handleJumpButton() { }

    // Key codes: -8 down, -7 right, -6 up, -5 left
    public boolean handleArrowKey(int keyCode) {
        return false;
    }

    // Moves the focus forward by the given number of wheel counts.
    public boolean advanceFocusedIndex(int wheelCounts) {
        return false;
    }

    // Moves the focus back by the given number of wheel counts.
    public boolean reverseFocusedIndex(int wheelCounts) {
        return false;
    }

    public void setFocusedIndex(int theInt) {
    	mGalleryProxy.setFocusedIndex(theInt);
    }
    
    // ----------------------
    // Utility methods to show the browser, capture and review views
    // ----------------------
    public void showBrowserView() {
            // The last event argument picks the view: 1 browser, 3 capture, 4 review.
            sendEventToWindow(new Event(mParent,CMD_SET_VISIBLE_VIEW,0, 1));
    }

	public void showCaptureView() {
        sendEventToWindow(new Event(mParent,CMD_SET_VISIBLE_VIEW,0, 3));
	}

	public void showReviewView(PhotoRecord theRecord) {
        sendEventToWindow(new Event(mParent,CMD_SET_VISIBLE_VIEW,0, 4, theRecord));
	}
	
	// ------------------------------------------------------------------
	// Menu category only visible in browser and zoom mode (if menus are visible)
	// ------------------------------------------------------------------
	protected void buildBrowserZoomActionMenu (Menu theMenu) {
        // In zoom mode jump-to goes first in the menu; otherwise it goes last, with a different
        // label.
        boolean isZoom = mParent.getMode() == 1;
		// A negative focused index means nothing has focus.
		boolean hasFocusedIndex = (mGalleryProxy.getFocusedIndex() >= 0);
		boolean hasGallerySelection =  (mGalleryProxy.getSelectedCount() > 0);

        // The menu is rebuilt from scratch each time, so item state always matches the current
        // focus and selection.
        theMenu.removeAllItems();
        
        if (isZoom) {
            MenuItem jumpToMenuItem = theMenu.addItem(Strings.get(-9010), CMD_EMAIL_MARKED,0,null, mParent);
            jumpToMenuItem.setShortcut('M');
            jumpToMenuItem.setIcon(Bitmaps.get(ID_MENU_ICON_MAIL_ATTACH));
            jumpToMenuItem.setEnabled(hasFocusedIndex && hasGallerySelection);
            theMenu.addDivider();
        }
        
        theMenu.addItem(Strings.get(-9028), CMD_SET_VISIBLE_VIEW,3,null, mParent).setShortcut('N');
        theMenu.addDivider();
        mSetVisibleViewMenuItem = theMenu.addItem(Strings.get(-9341), CMD_SET_VISIBLE_VIEW,2,null, mParent);
        mSetVisibleViewMenuItem.setShortcut('D');
        mSetVisibleViewMenuItem.setEnabled(hasFocusedIndex);
        
        // The focused uid is read when the menu is built, so the item acts on the record focused
        // at that moment.
        MenuItem theMenuItem = theMenu.addItem(Strings.get(-9229), CMD_SHOW_RENAME_DIALOG, mGalleryProxy.getFocusedUid(),null,mGalleryProxy);
        theMenuItem.setShortcut('E');
        theMenuItem.setEnabled(hasFocusedIndex);
        
        theMenuItem = theMenu.addItem(Strings.get(-9065),CMD_DELETE,mGalleryProxy.getFocusedUid(),null,mGalleryProxy);
        theMenuItem.setShortcut('\b');
        theMenuItem.setEnabled(hasFocusedIndex);
        
        theMenuItem = theMenu.addItem(Strings.get(-9062), CMD_DELETE_MARKED,0,null,mGalleryProxy);
        theMenuItem.setEnabled(hasFocusedIndex && hasGallerySelection);
        
        theMenu.addDivider();
    	MenuItem sortMenu = theMenu.addItem(Strings.get(-9270),0);
        // With no records there is nothing to sort.
        if (mGalleryProxy.getRecordCount() == 0)
            sortMenu.disable();
    	Menu theSubMenu = new Menu("Sort");
    	sortMenu.addSubMenu(theSubMenu);
        int sortType = PhotoPickerPrefs.getInstance().getSortType();
        int sortOrder = PhotoPickerPrefs.getInstance().getSortOrder();

        // sort type 0 = by date, 1 = by name
        theMenuItem = theSubMenu.addItem(Strings.get(-9004),0,0,null,this);
        // The current sort choice is marked and disabled so it cannot be chosen again.
        if (sortType == 0 && sortOrder == 0) {
            theMenuItem.mark();
            theMenuItem.disable();
        }
        theMenuItem = theSubMenu.addItem(Strings.get(-9005),0,1,null,this);
        if (sortType == 0 && sortOrder == 1) {
            theMenuItem.mark();
            theMenuItem.disable();
        }
        theSubMenu.addDivider();
        theMenuItem = theSubMenu.addItem(Strings.get(-9008),1,1,null,this);
        if (sortType == 1 && sortOrder == 1) {
            theMenuItem.mark();
            theMenuItem.disable();
        }
        theMenuItem = theSubMenu.addItem(Strings.get(-9012),1,0,null,this);
        if (sortType == 1 && sortOrder == 0) {
            theMenuItem.mark();
            theMenuItem.disable();
        }
        
        theMenu.addDivider();          
        
        if (isZoom) {
            MenuItem viewMenuItem = theMenu.addItem(Strings.get(-9026), CMD_EXIT_PICKER, 0, null, mParent);
            viewMenuItem.setShortcut('.');    
        } else {
            MenuItem jumpToMenuItem = theMenu.addItem(Strings.get(-9266), CMD_EMAIL_MARKED,0,null, mParent);
            jumpToMenuItem.setShortcut('M');
            jumpToMenuItem.setIcon(Bitmaps.get(ID_MENU_ICON_MAIL_ATTACH));
            jumpToMenuItem.setEnabled(hasFocusedIndex && hasGallerySelection);
        }
    }
}
