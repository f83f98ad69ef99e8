package danger.ui;

import danger.internal.BitmapIDs;
import danger.system.Bitmaps;
import danger.system.Hardware;

import java.util.Vector;

/*
 * This class shows marquee alerts over the application title bar.
 */
public class TitleBarNotifier extends Control {

    static Font sFont;
    static final int BORDER_ROUND_RECT_CORNER = 9;
    /**
     * Fixed notifier width. TitleBar right-aligns the notifier using this width.
     */
    static final int MARQUEE_WIDTH = 162;
    static final int MESSAGE_PADDING = 110;
    static final int PADDING = 6;
	static final int LEFT_MARGIN = 12;
	static final int RIGHT_MARGIN = 6;
    static final int DISPLAY_INTERVAL = 4;
    static final int MARQUEE_TIMER = 200;
    
    static final boolean _DEBUGLOOP = false;
    
	Vector mList;
	MarqueeView mMarqueeView;
    int mCurrentIndex;
    int mDelay;
    boolean mSizeChanged;
    Rect mTempRect;
    
    void initialize() {
        mList = new Vector();
		mMarqueeView = new MarqueeView(this);
		// The -2 brings the text up since it's always situated above the bottom
		// of the title bar.
		mMarqueeView.setHeight(getHeight() - 2);
		mMarqueeView.initialize();
		addChild(mMarqueeView);
        mTempRect = new Rect();
        mCurrentIndex = -1;
	}

    int alertCount() {
        return mList.size();
    }
    
    public boolean showingMarqueeAlert() {
        return ( mList.size() > 0 );
    }
    
	void add(MarqueeAlert mar) {
		if (mar == null) {
			return;
		}
			
		// The list and mCurrentIndex are guarded by NotificationManager.mNotifyLock. A null alert
		// is ignored.
		synchronized(NotificationManager.mNotifyLock) {
			if (mList.size() == 0) {
				// the first alert after an empty list is shown without waiting
				resetTimer();
			}
			mList.addElement(mar);
		}
	}

	MarqueeAlert remove(MarqueeAlert mar) {
		synchronized(NotificationManager.mNotifyLock) {
			int len = mList.size();
	
			for (int i = 0; i < len; i++) {
				MarqueeAlert tmp = (MarqueeAlert) mList.elementAt(i);
				if (mar == tmp) {
					// Compares by identity, not equals. Only the first occurrence is removed, and
					// the recursive remove takes the same lock again.
					remove(i); 
					return tmp;
				}
			}
		}
		return null;
	}
    
    MarqueeAlert remove(int i) {
        MarqueeAlert result;
        synchronized(NotificationManager.mNotifyLock) {
			result = (MarqueeAlert) mList.elementAt(i);

            mList.removeElementAt(i);
            // Keeps mCurrentIndex on the same alert when an earlier entry is removed. Removing the
            // last alert resets the index to -1 and hides the notifier.
            if (mCurrentIndex > i) {
                mCurrentIndex--;
            }
            
            if (mList.size() == 0) {
                mCurrentIndex = -1;
                hide();
            }
        }
        return result;
    }
    
    MarqueeAlert[] removeAll() {
        // To prevent deadlock, get the notification lock first.
        synchronized(NotificationManager.mNotifyLock) {

            // We need to protect the list itself too.
            synchronized(mList) {

                int len = mList.size();
                if (len == 0) {
                    // Returns null, not an empty array, when there is nothing to remove.
                    return null;
                }
                
                MarqueeAlert[] result = new MarqueeAlert[len];
    
			    for (int i = 0; i < len; i++) {
                    result[i] = (MarqueeAlert) mList.elementAt(i);
    			}
                
                mList.removeAllElements();
                mCurrentIndex = -1;
                hide();
                return result;
            }
        }
    }
    
    void clearAll() {
		synchronized(NotificationManager.mNotifyLock) {
			if (mList.size() > 0) {
				mList.removeAllElements();
				mCurrentIndex = -1;
				hide();
			}
		}
    }
    
    // Called when currentIndex is changed
    void layout() {
        // Any out-of-range index, including the idle value -1, leaves the layout unchanged.
        if (mCurrentIndex < 0 || mCurrentIndex >= mList.size()) {
            return;
        }

        MarqueeAlert f = (MarqueeAlert) mList.elementAt(mCurrentIndex);
		
        int messageLength;
        int messageLeft;

        int n;
        
        Bitmap icon = f.getIcon();
        String message = f.getText();
	    messageLength = LEFT_MARGIN;
		
	    // Set message size
        if (message != null) {
            if( icon != null ) {
                messageLength += (icon.getWidth() + PADDING);
            }
            messageLeft = messageLength;
            
            f.mTextWidth = sFont.getWidth(message);
            
            // The text view spans from after the left margin and icon to RIGHT_MARGIN before the
            // edge. For example, with a 16 px icon: left 12+16+6 = 34, width 162-34-6 = 122.
            messageLength = MARQUEE_WIDTH - messageLeft - RIGHT_MARGIN;
            mMarqueeView.setLeft(messageLeft);
            mMarqueeView.setWidth(messageLength);

            mMarqueeView.mScrollPosition = 0;
			// Scrolling restarts at 0 and waits 2 absolute-time units before moving.
			mMarqueeView.mDelay =
                Hardware.getAbsoluteTime() + 2;

            mMarqueeView.show();
        } else {
			mMarqueeView.setWidth(0);
            mMarqueeView.hide();
		}
	
        n = MARQUEE_WIDTH;
	    
	    setWidth(n);
		
		show();
	}

    void drawFrame(Pen pen) {
        Rect r = mTempRect;
		Bitmap b;
				
        b = Bitmaps.get( BitmapIDs.ID_MARQUEE_TAIL );
		
	    getBounds(r);
	    
	    pen.setColor(mStyle.getBackgroundColor(false));

		// The fill reaches 1 px above the bounds and 6 px past the right edge. The border
		// rectangle is then inset from these adjusted bounds.
		r.top -= 1;
		r.right +=6;
		r.bottom--;
		pen.fillRoundRect(r, BORDER_ROUND_RECT_CORNER, BORDER_ROUND_RECT_CORNER);
		r.top++;

		// border it
		r.left += 2;
		r.right -= 7;
		r.bottom -= 2;
		pen.setColor(Screen.isColor() ? mStyle.getFrameColor(false) : 0x777777);
		pen.setSize(2, 2);
		pen.drawRoundRect(r, 9, 9);
		pen.setSize(1, 1);
	
		r.bottom+=3;
        pen.drawBitmap(r.right-b.getWidth(),
                       r.bottom-b.getHeight(),
                       b);
		
	}

    public void paint(Pen pen) {
	    // play safe for the slim chance that we are asked to paint when we
		// have nothing to show (this happens when the last notification is
		// cancelled after the idle() comes)
		try {
            if (mCurrentIndex < 0 || mCurrentIndex >= mList.size()) {
                return;
            }

			drawFrame(pen);			
			
	        Bitmap icon = ((MarqueeAlert)mList.elementAt(mCurrentIndex)).getIcon();
			if (icon != null) {
                pen.drawBitmap(LEFT_MARGIN,
                               (getHeight()-icon.getHeight())/2 - 1,
                               icon);
			}
			
			paintChildren(pen);
		} catch (Exception e) {}
    }

	// Returns the # of millisec to sleep, o.w. 0.
 	int idle() {
        // Empty list returns 0, meaning no further sleep is needed.
        if (mList.size() == 0) {
            return 0;
        }

		int delay = 0;
        // The notifier advances only when the scrolling text reports no more work (delay 0), so a
        // long message finishes scrolling before the next alert.
        boolean advanceLocked = true;

		if (isVisible()) {
			if (mMarqueeView.isVisible()) {
				delay = mMarqueeView.idle();
				if (delay > 0) {
					advanceLocked = false;
				}
			}
		}

        int now = Hardware.getAbsoluteTime();
        // mDelay is in absolute-time units. DISPLAY_INTERVAL of 4 is the minimum display time per
        // alert, and MARQUEE_TIMER of 200 is the sleep returned in milliseconds.
        if (advanceLocked && now > mDelay) {
            advance();
			// set the next display time
            mDelay = now + DISPLAY_INTERVAL;
            delay = MARQUEE_TIMER;
        }
		
        if (delay > 0) {
        	invalidate();
        }
        return delay;
    }
 	
 	
	/**
	 * advance to the next item in the circular buffer.
	 */
	void advance() {
		
		if (mList.size() == 0) {
			mCurrentIndex = -1;
        } else {
            if (mCurrentIndex >= 0 && mCurrentIndex < mList.size()) {
                MarqueeAlert alert =
                    (MarqueeAlert)mList.elementAt(mCurrentIndex);

				// tell the alert it's been through another loop; if it has
				// expired, remove it and step back so the next item is not
				// skipped by the increment below.
                if (alert != null) {
                    // Each pass through an alert counts one loop. An expired alert is removed and
                    // the index is stepped back, so the increment lands on the following alert.
                    alert.advanceLoopIndex(1);
                    
                    if (alert.hasExpired()) {
                        remove(mCurrentIndex);
                        --mCurrentIndex;
                    }
                }
            }

            mCurrentIndex++;
            if (mCurrentIndex >= mList.size()) {
                debugLoop("looped...");
                // After the last alert the notifier hides with index -1. The next advance starts
                // over at 0, so each cycle ends with a hidden gap.
                mCurrentIndex = -1;
                hide();
            } else {
                // set the new index
                debugLoop("mCurrentIndex == " + mCurrentIndex);
                layout();
            }
		}
	}
	
    /**
     * A previous event may have already waited and advanced the index. If, now
     * we are ready to take on a new task, we should invalidate the previous
     * delay.
     */
    void resetTimer() {
        mDelay = 0;    
    }

    static void debugLoop(String text) {
    }
	
    public TitleBarNotifier() {
        // Same height as the title bar including its gap.
        setSize(MARQUEE_WIDTH, TitleBar.TITLE_BAR_AND_GAP_HEIGHT);
		setAcceptFocus(false);
		
        if( sFont == null ) {
            sFont = Font.findBoldSystemFont();
        }
	    initialize();
    }

}
