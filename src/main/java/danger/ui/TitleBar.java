/*
 * Draws the system title strip: a rounded pill on the left holds an optional icon, a title and an
 * optional subtitle, while status views are packed from the right edge leftward and the marquee
 * notifier sits at the far right. getInstance builds the single bar on first use, places it in a
 * TitleBarWindow and installs that window, and the static helpers then work through sTitleBar. The
 * title, subtitle and icon setters feed recalcSize, which fits the pill into the space left of the
 * visible status views and truncates the text to match. paint checks the chooser state again on
 * every call, and re-colours and re-lays out when that state changes. setDirty and the timer event
 * merge bursts of repaint requests into at most one invalidate per timer window.
 */
package danger.ui;

import danger.app.Event;
import danger.app.Registrar;
import danger.app.SystemEventIds;
import danger.app.Timer;
import danger.internal.BitmapIDs;
import danger.internal.LocaleResources;
import danger.system.Bitmaps;
import danger.system.NetworkStatus;
import danger.system.SysApp;
import danger.util.StringUtils;

public class TitleBar extends Container implements LocaleResources {

    /**
     * Full height of the bar, including a bottom strip of TITLE_BAR_GAP pixels painted in the
     * background colour, so the drawn bar is 24 - 2 = 22 pixels high.
     */
    static final int     TITLE_BAR_AND_GAP_HEIGHT      = 24;
    static final int     TITLE_BAR_GAP                 = 2;
    private static final int      TITLE_BAR_HEIGHT     = TITLE_BAR_AND_GAP_HEIGHT - TITLE_BAR_GAP;

    /**
     * Corner arc for every pill; the tab-pill squaring rectangles also use it to set their start
     * height and width.
     */
    static final int ROUND_RECT_ARC_SIZE = 8;
    private static final int STATUS_SPACING = 2;
    private static final int TITLE_TAB_SPACING = 6;
    private static final int HIPTOP_BANNER_LEFT = 9;
    /**
     * Length of the coalescing window used by setDirty.
     */
    private static final int DIRTY_TIMEOUT_MSEC = 200;

    /**
     * States of the repaint coalescer: clean means no timer is running; squelching-and-clean means
     * one repaint was issued and the timer is running; squelching-and-dirty means another request
     * arrived while the timer was running.
     */
    private static final int DS_CLEAN = 0;
    private static final int DS_SQUELCHING_AND_CLEAN = 1;
    private static final int DS_SQUELCHING_AND_DIRTY = 2;

    // The singleton instance, installed in the window manager's title window.
    private static TitleBar         sTitleBar;
    private static boolean          sInstanceInitialized = false;
    private static Object           sGetInstanceLock = new Object();
    static         Object           sRoamTimerContext = new Object();

    private Font    mFont;
    private Font    mOutlineFont;

    // variables describing the background
    private boolean          mInChooser;
    private boolean				mTabPill;

    /**
     * Scratch rectangle reused by each paint; getBounds overwrites it every time.
     */
    private Rect             mPaintRect;
    
    // Number of pixels currently used for action menu.
    private int     mActionMenuOffset;

    private Bitmap mHiptopBanner;

    /**
     * Width of the pill, set by recalcSize; paint uses it directly as the pill's right coordinate.
     */
    private int              mPillWidth;

    /**
     * Ascent plus descent of mTitleFont, used to centre a single-line title; setTitle recomputes
     * it whenever the font changes.
     */
    private int              mTitleFontHeight;
    private Font             mTitleFont;
    private String           mTitle;
    /**
     * Truncated copies of the title and subtitle, sized to fit inside mPillWidth; paint draws
     * these, never the full strings.
     */
    private String           mTitleTruncated;
    private Font             mSubTitleFont;
    private String           mSubTitle;
    private String           mSubTitleTruncated;
    private Bitmap           mIcon;

    // controls
    private ClockView                   mClock;
    private PendingStatusView           mPendingStatus;
    private PendingStatusView			mSoundStatus;
    private BatteryStatusView           mBatteryStatus;
    private RadioStatusView             mRadioStatus;
    private TitleBarNotifier            mMarqueeNotifier;
    private PhoneCallDurationView       mPhoneCallDuration;

    // timer used to coalesce fast TitleBar updates into fewer repaints
    private Timer						mDirtyTimer;
    /**
     * Holds one of the DS_ constants; it is reset only by the timer event.
     */
    private int							mDirtyState;

    // Initial TitleBar setup, called from the constructor.
    void initialize() {
		int width = Screen.getWidth();

		// Starting value only; paint recomputes the chooser state and overrides this.
		mInChooser = Registrar.chooserIsActive();

        mHiptopBanner = Bitmaps.get( BitmapIDs.ID_HIPTOP_TITLEBAR_BANNER );

		setSize(width, TITLE_BAR_AND_GAP_HEIGHT);
		setBackgroundColor(mStyle.getTitleBarBackgroundColor(false));

		// create and add:

		//    battery/radio/status/clock
		mClock = new ClockView();
		mClock.setInTitleBar();
        mClock.setRightAlign(true);
		mClock.setTransparent(true);
        mClock.show();
		addChild(mClock);

		mPendingStatus = new PendingStatusView(0, STATUS_SPACING, this);
		mPendingStatus.setInTitleBar();
		mPendingStatus.setTransparent(true);
		mPendingStatus.show();
		addChild(mPendingStatus);

		mSoundStatus = new PendingStatusView(1, STATUS_SPACING, this);
		mSoundStatus.setInTitleBar();
		mSoundStatus.setTransparent(true);
		mSoundStatus.show();
		addChild(mSoundStatus);

		mBatteryStatus = new BatteryStatusView();
        mBatteryStatus.setInTitleBar();
        addChild(mBatteryStatus);
	    mBatteryStatus.setTransparent(true);
        mBatteryStatus.show();

        mRadioStatus = new RadioStatusView();
        mRadioStatus.setInTitleBar();
        addChild(mRadioStatus);
        mRadioStatus.setTransparent(true);
        mRadioStatus.show();

        mPhoneCallDuration = new PhoneCallDurationView();
        mPhoneCallDuration.setInTitleBar();
        addChild(mPhoneCallDuration);
        mPhoneCallDuration.setTransparent(true);
		// mFont is assigned in the constructor before initialize runs, so this call depends on
		// that order.
		mPhoneCallDuration.setStyleFont(71, mFont);

		mMarqueeNotifier = new TitleBarNotifier();
		mMarqueeNotifier.setTransparent(false);
		addChild(mMarqueeNotifier);
		// The marquee methods and idle below reach the notifier through NotificationManager, not
		// through mMarqueeNotifier, so they act on whichever notifier was registered last.
		NotificationManager.setActiveNotifier(mMarqueeNotifier);

		// layout ends in recalcSize, which needs mTitle and mTitleFont; the constructor sets both
		// before calling initialize.
		layout();

		// Title Bar does not accept focus
		setAcceptFocus(false);

		updateColors(mInChooser);
	}

    /**
     * Lays out the status views first and then the marquee at the right edge; recalcSize runs last
     * because the pill width is derived from the new view positions.
     */
    void layout() {
    	layout(mInChooser, mTabPill, getWidth(),
    			mClock, mBatteryStatus, mRadioStatus, mPhoneCallDuration, 
    			mPendingStatus, mSoundStatus);
    	mMarqueeNotifier.setPosition(getWidth() - mMarqueeNotifier.getWidth(), 0);
        recalcSize();
     }
    
    /**
     * Packs the views right to left. For example, with a width of 240 the clock's right edge is
     * 237 and the battery's right edge is 238, or 232 in the chooser without a tab pill; radio
     * then sits 3 pixels left of the battery, and call duration 3 pixels left of radio.
     */
    public static void layout(
			boolean inChooser,
			boolean tabPill,
			int width,
			ClockView clock,
			BatteryStatusView battery,
			RadioStatusView radio,
			PhoneCallDurationView phoneCall,
			PendingStatusView pending,
			PendingStatusView sound) {
    	// Layout clock first so we can figure space left over after other icons
        clock.setTop(0 - (inChooser?1:0));
        clock.setRight(width - 3);

        battery.setBottom(TITLE_BAR_HEIGHT);
		// A tab pill keeps the 2-pixel margin even in the chooser; only the non-tab chooser look
		// insets the battery by 8.
		if (tabPill) {
			battery.setRight(width - 2);
		} else {
	        battery.setRight(inChooser ? width - 8 : width - 2);
		}

        Layout.positionToLeft(radio, battery, 3);
        radio.setBottom(TITLE_BAR_HEIGHT - 1);

        // phoneCall may be null; it is then not positioned and counts as not visible.
        if (phoneCall != null) {
            Layout.positionToLeft(phoneCall, radio, 3);
            phoneCall.setBottom(TITLE_BAR_HEIGHT);
        }

        boolean callDuration = phoneCall != null && phoneCall.isVisible();
        // While a call duration is visible, both the sound and pending indicators are hidden;
        // otherwise each shows only if it has bitmaps.
        boolean showSound = !callDuration && sound.bitmapCount() > 0;
        boolean showPending = !callDuration && pending.bitmapCount() > 0;

        sound.setVisible(showSound);
        pending.setVisible(showPending);

        // The order from the right is radio, sound, pending; when sound is hidden, pending moves
        // up next to radio. Hidden views are not moved.
        if (showSound) {
            Layout.positionToLeft(sound, radio, STATUS_SPACING);
            if (showPending) {
                Layout.positionToLeft(pending, sound, STATUS_SPACING);
            }
        }
        else {
            if (showPending) {
                Layout.positionToLeft(pending, radio, STATUS_SPACING);
            }
        }

        sound.setBottom(TITLE_BAR_HEIGHT - 1);
        pending.setBottom(TITLE_BAR_HEIGHT - 1);
	}
 
    /**
     * Computes the pill width and the truncated strings from the current text, fonts, icon and
     * status view positions, then invalidates.
     */
    private final void recalcSize() {
        int subTitleWidth  = 0;
        int subTitleLeftWidth = 0;

        if (mSubTitle != null) {
            subTitleWidth = mSubTitleFont.getWidth(mSubTitle);
        }
        subTitleLeftWidth = subTitleWidth;

        int titleWidth = mTitleFont.getWidth(mTitle);

        // calculate width available for the pill and truncate title if necessary
        int maxRight = mClock.getLeft() - STATUS_SPACING;
        if (mPhoneCallDuration.isVisible()) {
            maxRight = mPhoneCallDuration.getLeft() - STATUS_SPACING;
        } else if (mPendingStatus.isVisible()) {
            maxRight = mPendingStatus.getLeft() - STATUS_SPACING;
        } else if (mSoundStatus.isVisible()) {
        	maxRight = mSoundStatus.getLeft() - STATUS_SPACING;
        }
        // Keeps the pill clear of the clock even if the chosen view lies to its right.
        if( maxRight > mClock.getLeft() - STATUS_SPACING) {
        	maxRight =  mClock.getLeft() - STATUS_SPACING;
        }
        // calculate the title text width - the width to truncate text to
        int textWidth;
        // Line width is padding + (icon + gap) + text + padding. For example, an 80-pixel title
        // with no icon gives 6 + 80 + 6 = 92.
        if (mIcon == null) {
            textWidth = TITLE_TAB_SPACING + titleWidth + TITLE_TAB_SPACING;
            if (mSubTitle != null) {
            	subTitleWidth = TITLE_TAB_SPACING + subTitleLeftWidth + TITLE_TAB_SPACING;
            }
        } else {
            textWidth = TITLE_TAB_SPACING + mIcon.getWidth() + STATUS_SPACING +
                titleWidth + TITLE_TAB_SPACING;
            if (mSubTitle != null) {
            	subTitleWidth = TITLE_TAB_SPACING + mIcon.getWidth() + STATUS_SPACING +
            		subTitleLeftWidth + TITLE_TAB_SPACING;
            }
            
        }
        // The pill takes the wider of the two lines, capped at maxRight.
        mPillWidth = Math.max(textWidth, subTitleWidth);
        mPillWidth = Math.min(mPillWidth, maxRight);
        
        // truncate the text
        textWidth = mPillWidth - TITLE_TAB_SPACING - TITLE_TAB_SPACING;
        if (mIcon != null) {
            textWidth -= (STATUS_SPACING + mIcon.getWidth());
        }
        mTitleTruncated = StringUtils.truncate(mTitle, textWidth, mTitleFont,
            2);

        if (mSubTitle != null) {
	        // Secondary line (part of optional subtitle)
	        mSubTitleTruncated = StringUtils.truncate(mSubTitle, textWidth, mSubTitleFont,
	        		2);
	        
        }
        invalidate();
    }

    /**
     * The constructor stores the instance in sTitleBar itself; the flag is set only after the
     * window is installed, so later calls skip the lock.
     */
    public static TitleBar getInstance() {
        if (!sInstanceInitialized) {
            synchronized (sGetInstanceLock) {
                if (!sInstanceInitialized) {
					TitleBar titleBar = new TitleBar();
					// register
					TitleBarWindow window = new TitleBarWindow();
					window.addChild(titleBar);
                    window.show();
					WindowManager.installTitleWindow(window);

					sInstanceInitialized = true;
				}
            }
        }

        return sTitleBar;
    }

	/**
	 * Relies on getInstance having run, because it reads sTitleBar directly. The first request
	 * invalidates at once and starts the timer; requests during the window only mark the bar
	 * dirty, and the timer handler repaints for them.
	 */
	static void setDirty() {
		if (sTitleBar.mDirtyState == DS_CLEAN) {
			sTitleBar.invalidate();
			sTitleBar.mDirtyState = DS_SQUELCHING_AND_CLEAN;
			sTitleBar.mDirtyTimer.start();
		} else {
			sTitleBar.mDirtyState = DS_SQUELCHING_AND_DIRTY;
		}
	}

	/**
	 * Return how many pixels in the x direction are used. Basically returns the
	 * current position of the medallion/banner left, taking into account if the
	 * title is in the chooser.
	 * @return the position of the left edge of the medallion/banner
	 */
	static int getActionMenuOffset() {

		// Reports the value computed by the most recent paint; it is 0 before any paint or when
		// nothing was drawn in the pill.
		return sTitleBar.mActionMenuOffset;
	}

    // Returns the # of millisec to sleep, o.w. 0.
    int idle() {
    	// Passes through the sleep hint of the active notifier; it is 0 when no notifier is
    	// registered.
    	int retval = 0;

    	TitleBarNotifier tbn = NotificationManager.getActiveNotifier();
		if (tbn != null)
			retval = tbn.idle();
        return retval;
    }
    
	void addMarqueeAlert(MarqueeAlert alert) {
		TitleBarNotifier tbn = NotificationManager.getActiveNotifier();
		if (tbn != null)
			tbn.add(alert);
	}

	void removeMarqueeAlert(MarqueeAlert alert) {
		TitleBarNotifier tbn = NotificationManager.getActiveNotifier();
		if (tbn != null)
			tbn.remove(alert);
	}

	void clearMarqueeAlerts() {
		TitleBarNotifier tbn = NotificationManager.getActiveNotifier();
		if (tbn != null)
			tbn.clearAll();
	}

    public void paint(Pen pen) {
        Rect r = mPaintRect;
        int length;

        // The chooser look applies only while the chooser is active, no keyguard or privacy lock
        // is on, and the title is empty.
        boolean inChooser = Registrar.chooserIsActive() && !SysApp.inKeyGuardOrPrivacyLockMode();
        length = mTitle.length();
        if (length != 0)  {
            inChooser = false;
        }

        // A change of look needs new colours and positions; layout also recalculates the pill and
        // invalidates.
        if (mInChooser != inChooser) {
            mInChooser = inChooser;
            updateColors(inChooser);
            layout();
        }

        getBounds(r);
        // get a bit of whitespace below
        r.bottom -= TITLE_BAR_GAP;

        // paint the background
        if (inChooser) {
            // In the chooser the whole bar is drawn as one pill.
            pen.setColor(mStyle.getTitleBarPillColor(true));
            pen.fillRoundRect(r, ROUND_RECT_ARC_SIZE, ROUND_RECT_ARC_SIZE);
            if (mTabPill) {
            	// These rectangles square off the lower corners from y = 14 down, so the pill
            	// looks like a tab joined to the content below.
            	pen.fillRect(0, ROUND_RECT_ARC_SIZE+6, ROUND_RECT_ARC_SIZE, TITLE_BAR_HEIGHT);
            	pen.fillRect(r.right - ROUND_RECT_ARC_SIZE, ROUND_RECT_ARC_SIZE+6, r.right, TITLE_BAR_HEIGHT);
            }
        }
        else {
			pen.setColor(mStyle.getTitleBarBackgroundColor(false));
			pen.fillRect(r);
        }
		// fill in the line below
		pen.setColor(mStyle.getTitleBarBackgroundColor(false));
		// The gap strip is always background-coloured, whatever the look.
		pen.fillRect(r.left, r.bottom, r.right, r.bottom + TITLE_BAR_GAP );

        mActionMenuOffset = 0;

        // paint the pill background if appropriate (i.e. if the title has anything)
        if (mIcon != null || length != 0) {
        	
            if (!inChooser) {
                r.right = mPillWidth;
                pen.setColor(mStyle.getTitleBarPillColor(false));
                pen.fillRoundRect(r, ROUND_RECT_ARC_SIZE, ROUND_RECT_ARC_SIZE);
                if (mTabPill) {
                	pen.fillRect(0, ROUND_RECT_ARC_SIZE+6, ROUND_RECT_ARC_SIZE, TITLE_BAR_HEIGHT);
                	pen.fillRect(r.right - ROUND_RECT_ARC_SIZE, ROUND_RECT_ARC_SIZE+6, r.right, TITLE_BAR_HEIGHT);
                }
            }

            int x = TITLE_TAB_SPACING;
            // draw the title icon
            if (inChooser) {
                // The chooser draws only the banner, with no text; the offset is 9 + the banner
                // width + 1.
                pen.drawBitmap(HIPTOP_BANNER_LEFT, 0, mHiptopBanner);
				mActionMenuOffset = HIPTOP_BANNER_LEFT + mHiptopBanner.getWidth() + 1;
            }
            else {
	            if( mIcon != null ) {
	                int iconWidth = mIcon.getWidth();
	                // XXX: reconsider regarding oversized icons
	                int iconTop = (r.bottom + r.top - mIcon.getHeight()) / 2;
	                pen.drawBitmap(x, iconTop, mIcon);
					x += (iconWidth + STATUS_SPACING);
	                mActionMenuOffset =  TITLE_TAB_SPACING+1+iconWidth;
	            }

				// set title pen
				pen.setColor(mStyle.getTitleBarTextColor(false));
				pen.setTextOutlineColor(mStyle.getTitleBarTextOutlineColor(false));
				pen.setFont(mTitleFont);
                int y;
	            // With a subtitle, the title starts at the top and the subtitle starts one title
	            // ascent lower; otherwise the title is centred, for example (22 - 14) / 2 = 4 for
	            // a 14-pixel font.
	            if (mSubTitle != null) {
	            	y = r.top-1;
	            }
	            else {
	            	y = r.top + ((r.bottom - r.top) - mTitleFontHeight) / 2;
	            }
	            // draw the title
	            pen.drawText(x, y + mTitleFont.getAscent(), mTitleTruncated);
				
	            if (mSubTitle != null) {
	            	y += mTitleFont.getAscent();
					pen.setFont(mSubTitleFont);
		            pen.drawText(x, y + mSubTitleFont.getAscent(), mSubTitleTruncated);
	            }
            }
        }

        // Children are painted last, so the status views and marquee draw over the pill.
        paintChildren(pen);
    }

    public boolean receiveEvent(Event event) {
        switch (event.type) {
        case SystemEventIds.PENDING_STATUS_VIEW_BITMAP_COUNT_CHANGED:
            layout();
            return true;
        case Event.EVENT_IN_PHONE_STATUS:
            mPhoneCallDuration.setVisible(event.data == 1);
            layout();
            return true;
        // When the window ends, the state goes back to clean; if a request arrived meanwhile,
        // setDirty repaints at once and starts a new window.
        case Event.EVENT_TIMER:
            boolean dirty = mDirtyState == DS_SQUELCHING_AND_DIRTY;
            
            mDirtyState = DS_CLEAN;
            if( dirty ) {
                setDirty();
            }
            return true;
        }
        return super.receiveEvent(event);
    }

    /**
     * title must be non-null. A null font keeps the current one, and nothing is recomputed unless
     * the text or the font actually changes.
     */
    void setTitle(String title, Font font) {
        if (!title.equals(mTitle)
	        || (font != null && mTitleFont != font)) {

	        mTitle = title;

	        // calculate the new font
	        if (font != null && mTitleFont != font) {
		        mTitleFont = font;
                mTitleFontHeight = mTitleFont.getAscent() + mTitleFont.getDescent();
	        }
	        recalcSize();
        }
    }

    /**
     * A null subtitle clears the second line; clearing an already absent subtitle does nothing.
     */
    void setSubTitle(String subTitle, Font font) {
    	if (subTitle == null && mSubTitle == null) {
    		return;
    	}
    	if (subTitle == null) {
    		mSubTitle = null;
    		recalcSize();
    		return;
    	}
        if ((mSubTitle == null || !subTitle.equals(mSubTitle))
        		|| (font != null && mSubTitleFont != font)) {

	    	mSubTitle = subTitle;

	        // calculate the new font
	        if (font != null && mSubTitleFont != font) {
		        mSubTitleFont = font;
	        }
	        recalcSize();
        }
    }

    void setIcon(Bitmap icon) {
        // icons taller than 20 pixels are dropped
        if (icon == null || icon.getHeight() <= TITLE_BAR_HEIGHT-2) {
            // Setting the same icon again skips the recalculation.
            if (icon != mIcon) {
                mIcon = icon;
                recalcSize();
            }
        }
        else {
            mIcon = null;
        }
    }

    void updateColors(boolean inChooser) {
		mClock.setStyleColor(6, mStyle.getTitleBarClockColor(inChooser));
		mClock.setStyleColor(7, mStyle.getTitleBarClockOutlineColor(inChooser));
		mClock.setStyleFont(71, inChooser ? mOutlineFont : mFont);
		mPendingStatus.setInChooser(inChooser);
		mSoundStatus.setInChooser(inChooser);
        mBatteryStatus.setStyleColor(18,
                inChooser ? 0xD9E1FF : 0x305080);
		mBatteryStatus.setInChooser(inChooser);
		mRadioStatus.setInChooser(inChooser);
        mPhoneCallDuration.setStyleColor(6, mStyle.getTitleBarClockColor(inChooser));
    }

    public void dumpConnectionStates() {
        mRadioStatus.dumpConnectionStates();
    }

    /*
     * methods to support text field (i.e. 'tab' effect for title)
     */
	public void setTabPill(boolean tabPill) {
		mTabPill = tabPill;
		setDirty();
	}
	
	public boolean getTabPill() {
		return mTabPill;
	}
	private final void initTabPill() {
		mTabPill = true;
	}

    /**
     * Order matters here: sTitleBar, the strings, the timer and the fonts must all be set before
     * initialize, because initialize lays out and measures with them.
     */
    TitleBar() {
    	initTabPill();
        sTitleBar = this;
        mTitle = "";
        mSubTitle = null;
        mIcon = null;

        mPaintRect = new Rect();
		
		// The timer delivers EVENT_TIMER to this bar, which is what ends each coalescing window.
		mDirtyTimer = new Timer(DIRTY_TIMEOUT_MSEC, false, this);
		mDirtyState = DS_CLEAN;

		mFont = Font.findBoldSystemFont();
        mOutlineFont = Font.findBoldOutlineSystemFont();
		mTitleFont = Font.findBoldOutlineSystemFont();
        mSubTitleFont = Font.findOutlineSystemFont();
        mTitleFontHeight = mTitleFont.getAscent() + mTitleFont.getDescent();

        NetworkStatus ns = NetworkStatus.instance();
        
        ns.registerListener(this);
        
        initialize();
    }

    /**
     * Screen window that holds the title bar.
     */
    private static final class TitleBarWindow extends ScreenWindow {
        TitleBarWindow() {
            super(true);
        }

        // marks the window visible without further work
        public final void show() {
            mState |= 1;
        }
    }
}
