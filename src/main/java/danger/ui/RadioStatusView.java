/*
 * Draws the radio and network state into a fixed 32 by 10 status area: a state icon, a tower with
 * activity frames, four signal bars, a roaming blink and a phone-call blink. Status events reach
 * receiveEvent, which calls an update method to store the new value, start or retune a repeating
 * Timer, and invalidate. Timer ticks come back through receiveEvent tagged with an Integer, and
 * the matching animate method advances a shared frame index or phase that paint reads. The
 * constructor must build every bitmap table before it seeds state from NetworkStatus, because the
 * update methods index those tables.
 */
package danger.ui;

import danger.app.Event;
import danger.app.Timer;
import danger.internal.BitmapIDs;
import danger.system.Bitmaps;
import danger.system.NetworkStatus;
import danger.util.DEBUG;
import danger.util.NETDEBUG;

/**
 * @.group Chrome
 * The status view displays the current radio status.
 */
public final class RadioStatusView extends StatusView {

/*
 ************************
 * CONSTANTS            *
 ************************
 */

    private static final int STATUS_VIEW_WIDTH = 32;
    /**
     * Also the bottom edge of every signal bar, and the baseline that the bar staircase climbs
     * from.
     */
    private static final int STATUS_VIEW_HEIGHT = 10;

    /**
     * Bars are drawn three pixels wide and x advances by four, so neighbouring bars are separated
     * by a one-pixel gap.
     */
    private static final int SIGNAL_BAR_STRENGTH_WIDTH = 3;
    private static final int SIGNAL_TOWER_XPOSITION = 7;

    /**
     * Delays handed to Timer; the roaming phases use the short show delay while an icon is up and
     * the longer hide delay for the blank gap.
     */
    private static final int NETWORK_ACTIVITY_DELAY = 250;
    private static final int HALF_SECOND = 500;
    private static final int ONE_SECOND = 1000;
    private static final int ROAMING_TIMER_SHOW_DELAY = HALF_SECOND;
    private static final int ROAMING_TIMER_HIDE_DELAY = 2 * ONE_SECOND;
    private static final int PHONE_CALL_IN_PROGRESS_DELAY = ONE_SECOND;

    /**
     * Tags carried as the Integer argument of each Timer; receiveEvent switches on them, so they
     * must stay distinct from each other and from 0, which a null argument maps to.
     */
    private static final int ANIMATE_NETWORK_ACTIVITY = 1000;
    private static final int ANIMATE_ROAMING = 1001;
    private static final int ANIMATE_NETWORK_STATE = 1002;
    private static final int ANIMATE_PHONE_CALL_IN_PROGRESS = 1003;

    /**
     * Roaming blink phases, cycled 0 to 1 to 2 to 0 by animateRoaming; paint draws normally only
     * in phase 0.
     */
    private static final int ROAM_ANI_STATE_SHOW_NONE = 0;
    private static final int ROAM_ANI_STATE_SHOW_ROAM = 1;
    private static final int ROAM_ANI_STATE_SHOW_ROAM_DATA_OFF = 2;

    // inside/outside chooser enum
    private static final int OUTSIDE_CHOOSER = 0;
    private static final int INSIDE_CHOOSER = 1;
    

/*
 ************************
 * DEBUG CONSTANTS      *
 ************************
 */
 
    public static final boolean DEBUG_RADIO_STATUS_VIEW = false;
    private static final boolean _DEBUG = false;
    
/*
 ************************
 * INSTANCE FIELDS      *
 ************************
 */
// Data Members for incoming data
 
    private int mNetworkState;
    /**
     * Raw strength value; drawSignalStrengthBars turns it into a bar count by dividing by 64 after
     * adding 32.
     */
    private int mSignalStrength;
    private boolean mIsRoaming;         // Only data roaming affects the display
    /**
     * When this is false the roaming blink timer runs, whatever mIsRoaming holds.
     */
    private boolean mAllowDataRoaming;

// Data members for private use
    
   private int mRoamAniState;
   
/*
** The following members are used to keep track of the icon currently being
** drawn. Whenever updateNetworkState is called with a network state that
** currently isn't being displayed, 'mCurrentIcons' will point to the icon
** array bitmap[][] that corresponds to the wireless network state.
*/
    private Bitmap[][] mCurrentIcons;    // Current icons to draw
    /**
     * Column index into mCurrentIcons; it is reset to 0 on every state change so it never exceeds
     * the new set's frame count.
     */
    private int mNetworkStateIconIndex;     // Network animation icon index

    /**
     * Frame 0 is the idle tower; frames 1 to 4 are only shown during an activity burst.
     */
    private int mTowerIconIndex; // index into mTowerIcons[][]
    /**
     * Ticks per activity burst, set to 8 in the constructor, which is two passes over the four
     * activity frames.
     */
    private int mNetworkActivityTotalFrames;
    /**
     * Ticks already run in the current burst; animateNetworkActivity stops the burst once this
     * reaches the total.
     */
    private int mNetworkActivityFramesDrawn;
    private int mNetworkActivityIndex;

    //Timers for animation
    private Timer mRoamingTimer;
    /**
     * All of these are repeating timers that deliver their ticks back to this view.
     */
    private Timer mNetworkStateTimer;
    private Timer mNetworkActivityTimer;

/*
** The following references point to the arrays of Bitmaps for each state, 
** so that:
**  mTowerIcons[0] = regular network activity icons
**  mTowerIcons[1] = reversed network activity icons
**      etc. etc.
*/
    private Bitmap[][] mTowerIcons;                 // regular bitmap
    private Bitmap[][] mRadioOffIcons;
    private Bitmap[][] mRadioNotRegisteredIcons;
    private Bitmap[][] mInvalidSIMIcons;
    private Bitmap[][] mGSMOnlyIcons;   // GSM_ONLY is a constant, non-animating state
    private Bitmap[] mDataIcon;         // DataIcon is a single 2-entry array.
    private Bitmap[][] mGPRSAttachedIcons;
    private Bitmap[][] mObtainingIPAddressIcons; // OBTAINING_IP_ADDRESS is a constant, non-animating state
    private Bitmap[][] mDangerConnectingIcons;
    private Bitmap[][] mLoginIcons;
    private Bitmap[][] mConnectedIcons; // CONNECTED is a constant, non-animating state

    /**
     * Chosen row of every icon table: paint uses 1 when inside the chooser and 0 otherwise.
     */
    private boolean mInChooser;    // flag indicating whether titlebar is in chooser or not
    
/*
** Added for GSM phone call in progress state.
**
*/
    private boolean mPhoneCallInProgress;
    private Timer mPhoneCallInProgressTimer;
    /**
     * Toggles between 0 and 1; the phone icon is drawn only in phase 0, which makes it blink.
     */
    private int mPhoneCallInProgressBlinkState;    
    
/*
 ************************
 * SUPERCLASS METHODS   *
 ************************
 */
    /**
     * @see danger.ui.View
     **/
    public final void setSize(int width, int height) {
        // The size is fixed once in the constructor through super.setSize, so these overrides only
        // log and keep the size.
        DEBUG.p("ERROR: Cannot call SetSize(width, height) on a RadioStatusView!");
    }

    /**
     * @see danger.ui.View
     **/
    public final void setWidth(int width) {
        DEBUG.p("ERROR: Cannot call SetWidth(width) on a RadioStatusView!");
    }

    /**
     * @see danger.ui.View
     **/
    public final void setHeight(int height) {
        DEBUG.p("ERROR: Cannot call SetHeight(height) on a RadioStatusView!");    
    }

    /**
     * @see danger.ui.View
     **/
    public final void paint(Pen pen) {
        // Any exception while drawing is logged with its stack trace instead of leaving paint.
        try {

            // insideChooserInt is used as an index into the icon arrays

            int insideChooserInt = mInChooser ? 1 : 0;

            // During a call the phone icon takes x 0 on alternate ticks; the code further down
            // keeps the state icon away from that spot.
            if (mPhoneCallInProgress && (mPhoneCallInProgressBlinkState == 0)) {
                pen.drawBitmap(0, 0, mGSMOnlyIcons[insideChooserInt][0]);
            }

            // Check to see if we should be animating the roaming icon.

            if (mRoamAniState != ROAM_ANI_STATE_SHOW_NONE) {  // mRoamAniState != 0
                // Phases 1 and 2 replace everything else and return early, so the tower, the bars
                // and the state icon are hidden until the cycle gets back to 0.
                if (mRoamAniState == ROAM_ANI_STATE_SHOW_ROAM) { // roamAniStates == 1
                    pen.drawBitmap(0, 0, mDataIcon[insideChooserInt]);
                }
                else {  // roamAniState == 2
                    pen.drawBitmap(0, 0, mRadioOffIcons[insideChooserInt][0]);
                }
                return;
            }
            // States 1 to 3 show only their state icon, with no tower or bars; during a call it
            // moves to x 9 so it clears the phone icon at x 0.
            if ((mNetworkState > 0) &&
                (mNetworkState <= 3)) {

                pen.drawBitmap((mPhoneCallInProgress ? 9:0), 0, mCurrentIcons[insideChooserInt][mNetworkStateIconIndex]);
            }
            else {
                // mCurrentIcons stays null until a listed state arrives, for example while the
                // state is still the initial 0; during a call the state icon is skipped because
                // the phone icon owns x 0.
                if ((mCurrentIcons != null) && !mPhoneCallInProgress) {
                    pen.drawBitmap(0, 0, mCurrentIcons[insideChooserInt][mNetworkStateIconIndex]);
                }
                Bitmap bm = mTowerIcons[insideChooserInt][mTowerIconIndex];
                pen.drawBitmap(SIGNAL_TOWER_XPOSITION, 0, bm);
                // The bars start four pixels before the tower's right edge, so they overlap its
                // last columns.
                drawSignalStrengthBars(pen, SIGNAL_TOWER_XPOSITION + bm.getWidth() - 4);
            }
        } catch(Exception e) {
            DEBUG.p(new StringBuffer("EXCEPTION in RadioStatusView! = ").append(e).toString());
            DEBUG.p("*** SHOW JORDAN ***");
            e.printStackTrace();
        }
    }
    
    /**
     * @see danger.ui.View
     **/
    public final boolean receiveEvent(Event e) {
        switch (e.type) {
            case Event.EVENT_NETWORK_STATUS: // network state change
                updateNetworkState(e.data);
                return true;
            case Event.EVENT_SIGNAL_STRENGTH: // signal strength change
                updateSignalStrength(e.data);
                return true;
            case Event.EVENT_ROAM_STATUS: // roaming change
                updateRoamState(e.data, e.what);
                return true;
            case Event.EVENT_NETWORK_ACTIVITY: // network activity
                updateNetworkActivity();
                return true;
            case Event.EVENT_TIMER: // timer
                // A null argument becomes 0, which matches no tag; unknown tags are still reported
                // as handled.
                int what = (e.argument == null) ? 0 : ((Integer)e.argument).intValue();
                switch(what) {
                    case ANIMATE_NETWORK_ACTIVITY:
                        animateNetworkActivity();
                        break;
                    case ANIMATE_ROAMING:
                        animateRoaming();
                        break;
                    case ANIMATE_NETWORK_STATE:
                        animateNetworkState();
                        break;
                    case ANIMATE_PHONE_CALL_IN_PROGRESS:
                        animatePhoneCallInProgress();
                        break;
                }
                return true;
            case Event.EVENT_IN_PHONE_STATUS: // phone call state change
                // Any nonzero data counts as a call in progress.
                updatePhoneCallInProgress(((e.data == 0) ? 0 : 1) == 1);
                return true;
            default:
                return super.receiveEvent(e);
        }
    }

/*
 ************************
 * PRIVATE  METHODS     *
 ************************
 */
 
    private final void animateNetworkActivity() {
        // With 8 total frames the tower index runs 1,2,3,4,1,2,3,4 and wraps to 1, so idle frame 0
        // never shows mid-burst; the next tick stops the timer, drops it so a later activity event
        // builds a new one, and restores frame 0.
        if (mNetworkActivityFramesDrawn < mNetworkActivityTotalFrames) {
            mTowerIconIndex++;
            if (mTowerIconIndex >= mTowerIcons[0].length)
                mTowerIconIndex = 1;
            mNetworkActivityFramesDrawn++;
        }
        else {
            mNetworkActivityTimer.stop();
            mNetworkActivityTimer = null;
            mTowerIconIndex = 0;
        }
        invalidate();
    }

    private final void animatePhoneCallInProgress() {
        // XOR with 1 flips the phase between 0 and 1 on every tick.
        mPhoneCallInProgressBlinkState ^= 1;
        invalidate();
    }

    private final void animateRoaming() {
        // Advances 0 to 1 to 2 and wraps to 0, then resets the delay so phases 1 and 2 use the
        // show delay and phase 0 waits the hide delay before the blink repeats.
        mRoamAniState++;

        if (mRoamAniState > ROAM_ANI_STATE_SHOW_ROAM_DATA_OFF)
            mRoamAniState = ROAM_ANI_STATE_SHOW_NONE;

        invalidate();
        try {
            // A NullPointerException from resetDelay is ignored; the phase already advanced and
            // the repaint already requested stay in effect.
            mRoamingTimer.resetDelay((mRoamAniState != ROAM_ANI_STATE_SHOW_NONE)
                    ? ROAMING_TIMER_SHOW_DELAY : ROAMING_TIMER_HIDE_DELAY);
        } catch (NullPointerException npe) {
            /* Do nothing */
        }
    }

    private final void animateNetworkState() {
        // Wraps at the current set's frame count, e.g. a four-frame set cycles 0,1,2,3,0.
        mNetworkStateIconIndex++;
        if (mNetworkStateIconIndex >= mCurrentIcons[0].length)
            mNetworkStateIconIndex = 0;

        invalidate();
    }

    private final void updateNetworkState(int newState) {
        // A repeated state returns early, so the running animation is not restarted from frame 0.
        if (mNetworkState == newState)
            return;

        mNetworkState = newState;
        mNetworkStateIconIndex = 0;

        // The old timer is stopped before the switch; for animated states the same object is
        // reused below through resetDelay rather than replaced.
        if (mNetworkStateTimer != null)
            mNetworkStateTimer.stop();

        boolean animate = false;
        int delay = ONE_SECOND;

        //Sets Bitmap Arrays for State
        switch (mNetworkState) {
            // States 1 to 3 animate two frames at the default delay, states 5, 7 and 8 animate
            // four frames at the half delay, and states 4, 6 and 9 show one static frame.
            case 1:
                mCurrentIcons = mRadioOffIcons;
                animate = true;
                break;
            case 2:
                mCurrentIcons = mInvalidSIMIcons;
                animate = true;
                break;
            case 3:
                mCurrentIcons = mRadioNotRegisteredIcons;
                animate = true;
                break;
            case 4:
                mCurrentIcons = mGSMOnlyIcons;
                break;
            case 5:
                mCurrentIcons = mGPRSAttachedIcons;
                animate = true;
                delay = HALF_SECOND;
                break;
            case 6:
                mCurrentIcons = mObtainingIPAddressIcons;
                break;
            case 7:
                mCurrentIcons = mDangerConnectingIcons;
                animate = true;
                delay = HALF_SECOND;
                break;
            case 8:
                mCurrentIcons = mLoginIcons;
                animate = true;
                delay = HALF_SECOND;
                break;
            case 9:
                mCurrentIcons = mConnectedIcons;
                break;
            // Any other value leaves mCurrentIcons and the timer as they were; only a message is
            // printed.
            default:
                System.err.println("### RadioStatusView: drop NetworkStatus.SUSPENDED event");
                break;
        }

        invalidate();
        // A new timer is created only when none exists; otherwise the existing one gets the delay
        // of the new state.
        if (animate) {
            if (mNetworkStateTimer == null) {
                mNetworkStateTimer = new Timer(delay, true, this, new Integer(ANIMATE_NETWORK_STATE));
                mNetworkStateTimer.start();
            } else {
                mNetworkStateTimer.resetDelay(delay);
            }
        }
    }

    private final void updateSignalStrength(int ss) {
        // An unchanged value skips the repaint.
        if (mSignalStrength == ss)
            return;
        mSignalStrength = ss;
        invalidate();
    }

/*
** Handle the scenario where we have new incoming data roaming status.
** Only DATA roaming affects the display, so the 'isRoaming' flag is just
** recorded and the 'mAllowDataRoaming' flag is used.
*/
    private final void updateRoamState(int isRoaming, int allowDataRoaming) {
        // Any positive value counts as true for both flags.
        boolean newAllowDataRoaming = (allowDataRoaming > 0);
        boolean newIsRoaming = (isRoaming > 0);
        mIsRoaming = newIsRoaming; // no matter what, record whether they are roaming

        // Only a change in allowed data roaming alters the display; a change in mIsRoaming alone
        // is stored without a repaint.
        if (mAllowDataRoaming == newAllowDataRoaming)
            return;

        mAllowDataRoaming = newAllowDataRoaming;

/*
** Handle Scenario where they are roaming WITHOUT Data allowed...draw the special
** roaming icon.
*/
        
        if (!mAllowDataRoaming) {
            // The roaming timer is created once and then reused each time data roaming is switched
            // off again.
            if (mRoamingTimer == null) {
                mRoamingTimer = new Timer(ROAMING_TIMER_SHOW_DELAY, true, this, new Integer(ANIMATE_ROAMING));
            }
            mRoamingTimer.start();
        } else {
            // Returning to phase 0 lets paint draw the normal icons at once, even before the timer
            // stops.
            mRoamAniState = ROAM_ANI_STATE_SHOW_NONE;
            if (mRoamingTimer != null) {
                mRoamingTimer.stop();
            }
        }

        invalidate();
    }

    private final void updateNetworkActivity() {
        // The modulo by 4 folds the burst count back into 0 to 3, so activity during a burst
        // extends it: 6 drawn becomes 2, leaving 6 more ticks before the total of 8.
        mNetworkActivityFramesDrawn %= (mTowerIcons[0].length - 1);
        // If a burst is already running its timer simply continues; only an idle view starts a new
        // one.
        if (mNetworkActivityTimer == null) {
            mNetworkActivityTimer = new Timer(NETWORK_ACTIVITY_DELAY, true, this, new Integer(ANIMATE_NETWORK_ACTIVITY));
            mNetworkActivityTimer.start();
        }
    }

    private final void updatePhoneCallInProgress(boolean newPhoneCallState) {
        if (mPhoneCallInProgress == newPhoneCallState)
            return;

        mPhoneCallInProgress = newPhoneCallState;

        // The old blink timer is stopped and dropped on every change, so at most one blink timer
        // exists at a time.
        if (mPhoneCallInProgressTimer != null) {
            mPhoneCallInProgressTimer.stop();
            mPhoneCallInProgressTimer = null;
        }

        if (mPhoneCallInProgress) {
            // Starting at phase 0 shows the phone icon immediately instead of after the first
            // tick.
            mPhoneCallInProgressBlinkState = 0;
            mPhoneCallInProgressTimer = new Timer(PHONE_CALL_IN_PROGRESS_DELAY, true, this,
                new Integer(ANIMATE_PHONE_CALL_IN_PROGRESS));
            mPhoneCallInProgressTimer.start();
        }
        else {
            if (mPhoneCallInProgressTimer != null)
                mPhoneCallInProgressTimer.stop();
        }

    }

    private final void drawSignalStrengthBars(Pen pen, int xoff) {
        // Fill and outline colours differ inside and outside the chooser.
        int fillColor = mInChooser ?
            0xD9E1FF : 0x305080;
        int lineColor = mInChooser ?
            0x7BA3D8 : 0xA1B7C9;
        // Adding 32 and shifting right by 8 after multiplying by 4 rounds to the nearest 64:
        // strength 0 gives 0 bars, 100 gives 528>>8 = 2, 223 gives 3, and 224 gives 4.
        int count = (mSignalStrength + 32) * 4 >> 8;

        int x = xoff;
        // Each later bar starts two pixels higher, while every bar ends at the view's bottom, so
        // the bars rise as a staircase; the first spans y 7 to 10.
        int y = STATUS_VIEW_HEIGHT - 3;
        pen.setColor(fillColor);
        int i;
        for (i = 0; i < count; i++) {
            pen.fillRect(x, y, x + SIGNAL_BAR_STRENGTH_WIDTH, STATUS_VIEW_HEIGHT);
            x += SIGNAL_BAR_STRENGTH_WIDTH+1;
            y -= 2;
        }

        pen.setColor(lineColor);
        // The remaining slots up to four are drawn as outlines, continuing the same x and y steps
        // as the filled bars.
        for (i = count; i < 4; i++) {
            pen.drawRect(x, y, x + SIGNAL_BAR_STRENGTH_WIDTH, STATUS_VIEW_HEIGHT);
            x += SIGNAL_BAR_STRENGTH_WIDTH+1;
            y -= 2;
        }
    }

    public static final void debugRadioStatusView() {
    }

/*
 ************************
 * PUBLIC   METHODS     *
 ************************
 */

     /**                
      * Invoked by the master status view to tell me whether to show
      * the tower animation inside or outside the chooser
      * @param inside The new state of whether we're inside or outside the chooser.
      **/
    public final void setInChooser(boolean inside) {
        // No repaint is requested here; the new row shows up on the next paint.
        mInChooser = inside;
    }

    /**
     * Writes the network state, the call flag and both roaming flags to the network debug log,
     * booleans as 1 or 0.
     */
    public final void dumpConnectionStates() {
        NETDEBUG.p("+-----  titlebar connection states  -----+");
        NETDEBUG.p("mNetworkState = " + new StringBuffer().append(mNetworkState).toString());
        NETDEBUG.p("mPhoneCallInProgress = " + new StringBuffer().append(mPhoneCallInProgress?1:0).toString());
        NETDEBUG.p("mIsRoaming = " + new StringBuffer().append(mIsRoaming?1:0).toString());
        NETDEBUG.p("mAllowDataRoaming = " + new StringBuffer().append(mAllowDataRoaming?1:0).toString());
        NETDEBUG.p("");
    }
    
/*
 ************************
 * CONSTRUCTORS         *
 ************************
 */
    public RadioStatusView() {
        
        // Uses the superclass setter because this class's own setSize only logs.
        super.setSize(STATUS_VIEW_WIDTH, STATUS_VIEW_HEIGHT);
        setAcceptFocus(false);

        mNetworkState = 0;
        mIsRoaming = false; // defaulted to false as is mAllowDataRoaming
        mAllowDataRoaming = true;   // defaulted to true so no roaming animation runs before the real state arrives

        mRoamAniState = ROAM_ANI_STATE_SHOW_NONE;
        mNetworkStateIconIndex = 0;
        mTowerIconIndex = 0;
        

        // Every table has row 0 for outside the chooser and row 1 for inside; the animate methods
        // take frame counts from row 0, so both rows must hold the same number of frames.
        mTowerIcons = new Bitmap[2][5];
    
        mTowerIcons[0][0] = Bitmaps.get(BitmapIDs.ID_ICON_SIG_TOWER);
        mTowerIcons[0][1] = Bitmaps.get(BitmapIDs.ID_ICON_SIG_XMIT1);
        mTowerIcons[0][2] = Bitmaps.get(BitmapIDs.ID_ICON_SIG_XMIT2);
        mTowerIcons[0][3] = Bitmaps.get(BitmapIDs.ID_ICON_SIG_XMIT3);
        mTowerIcons[0][4] = Bitmaps.get(BitmapIDs.ID_ICON_SIG_XMIT4);

        mTowerIcons[1][0] = Bitmaps.get(BitmapIDs.ID_ICON_SIG_TOWER_I);
        mTowerIcons[1][1] = Bitmaps.get(BitmapIDs.ID_ICON_SIG_XMIT1_I);
        mTowerIcons[1][2] = Bitmaps.get(BitmapIDs.ID_ICON_SIG_XMIT2_I);
        mTowerIcons[1][3] = Bitmaps.get(BitmapIDs.ID_ICON_SIG_XMIT3_I);
        mTowerIcons[1][4] = Bitmaps.get(BitmapIDs.ID_ICON_SIG_XMIT4_I);

        // Four activity frames after the idle tower, times two passes, gives 8 ticks per burst.
        mNetworkActivityTotalFrames = (mTowerIcons[0].length - 1) * 2;
        mNetworkActivityFramesDrawn = 0;

        mRadioOffIcons = new Bitmap[2][2];
        mRadioOffIcons[0][0] = Bitmaps.get(BitmapIDs.ID_ICON_SIG_RADIO_OFF);
        mRadioOffIcons[0][1] = Bitmaps.get(BitmapIDs.ID_ICON_SIG_TOWER_LARGE);
        mRadioOffIcons[1][0] = Bitmaps.get(BitmapIDs.ID_ICON_SIG_RADIO_OFF_I);
        mRadioOffIcons[1][1] = Bitmaps.get(BitmapIDs.ID_ICON_SIG_TOWER_LARGE_I);

        mRadioNotRegisteredIcons = new Bitmap[2][2];
        mRadioNotRegisteredIcons[0][0] = Bitmaps.get(BitmapIDs.ID_ICON_SIG_NOT_REG);
        mRadioNotRegisteredIcons[0][1] = Bitmaps.get(BitmapIDs.ID_ICON_SIG_TOWER_LARGE);
        mRadioNotRegisteredIcons[1][0] = Bitmaps.get(BitmapIDs.ID_ICON_SIG_NOT_REG_I);
        mRadioNotRegisteredIcons[1][1] = Bitmaps.get(BitmapIDs.ID_ICON_SIG_TOWER_LARGE_I);

        mInvalidSIMIcons = new Bitmap[2][2];
        mInvalidSIMIcons[0][0] = Bitmaps.get(BitmapIDs.ID_ICON_SIG_NO_SIM);
        mInvalidSIMIcons[0][1] = Bitmaps.get(BitmapIDs.ID_ICON_SIG_TOWER_LARGE);
        mInvalidSIMIcons[1][0] = Bitmaps.get(BitmapIDs.ID_ICON_SIG_NO_SIM_I);
        mInvalidSIMIcons[1][1] = Bitmaps.get(BitmapIDs.ID_ICON_SIG_TOWER_LARGE_I);

        mGSMOnlyIcons = new Bitmap[2][1];
        mGSMOnlyIcons[0][0] = Bitmaps.get(BitmapIDs.ID_ICON_SIG_PHONE);
        mGSMOnlyIcons[1][0] = Bitmaps.get(BitmapIDs.ID_ICON_SIG_PHONE_I);

        // A single row of icons indexed only by the chooser flag, shown in roaming phase 1.
        mDataIcon = new Bitmap[2];
        mDataIcon[0] = Bitmaps.get(BitmapIDs.ID_ICON_SIG_DATA);
        mDataIcon[1] = Bitmaps.get(BitmapIDs.ID_ICON_SIG_DATA_I);

        mGPRSAttachedIcons = new Bitmap[2][4];
        mGPRSAttachedIcons[0][0] = Bitmaps.get(BitmapIDs.ID_ICON_SIG_GPRS1);
        mGPRSAttachedIcons[0][1] = Bitmaps.get(BitmapIDs.ID_ICON_SIG_GPRS2);
        mGPRSAttachedIcons[0][2] = Bitmaps.get(BitmapIDs.ID_ICON_SIG_GPRS3);
        mGPRSAttachedIcons[0][3] = Bitmaps.get(BitmapIDs.ID_ICON_SIG_GPRS4);

        mGPRSAttachedIcons[1][0] = Bitmaps.get(BitmapIDs.ID_ICON_SIG_GPRS1_I);
        mGPRSAttachedIcons[1][1] = Bitmaps.get(BitmapIDs.ID_ICON_SIG_GPRS2_I);
        mGPRSAttachedIcons[1][2] = Bitmaps.get(BitmapIDs.ID_ICON_SIG_GPRS3_I);
        mGPRSAttachedIcons[1][3] = Bitmaps.get(BitmapIDs.ID_ICON_SIG_GPRS4_I);
        
        mObtainingIPAddressIcons = new Bitmap[2][1];
        mObtainingIPAddressIcons[0][0] = Bitmaps.get(BitmapIDs.ID_ICON_SIG_IP);
        mObtainingIPAddressIcons[1][0] = Bitmaps.get(BitmapIDs.ID_ICON_SIG_IP_I);
    
        mDangerConnectingIcons = new Bitmap[2][4];
        mDangerConnectingIcons[0][0] = Bitmaps.get(BitmapIDs.ID_ICON_SIG_CONNECT1);
        mDangerConnectingIcons[0][1] = Bitmaps.get(BitmapIDs.ID_ICON_SIG_CONNECT2);
        mDangerConnectingIcons[0][2] = Bitmaps.get(BitmapIDs.ID_ICON_SIG_CONNECT3);
        mDangerConnectingIcons[0][3] = Bitmaps.get(BitmapIDs.ID_ICON_SIG_CONNECT4);
        mDangerConnectingIcons[1][0] = Bitmaps.get(BitmapIDs.ID_ICON_SIG_CONNECT1_I);
        mDangerConnectingIcons[1][1] = Bitmaps.get(BitmapIDs.ID_ICON_SIG_CONNECT2_I);
        mDangerConnectingIcons[1][2] = Bitmaps.get(BitmapIDs.ID_ICON_SIG_CONNECT3_I);
        mDangerConnectingIcons[1][3] = Bitmaps.get(BitmapIDs.ID_ICON_SIG_CONNECT4_I);

        mLoginIcons = new Bitmap[2][4];
        mLoginIcons[0][0] = Bitmaps.get(BitmapIDs.ID_ICON_SIG_LOGIN1);
        mLoginIcons[0][1] = Bitmaps.get(BitmapIDs.ID_ICON_SIG_LOGIN2);
        mLoginIcons[0][2] = Bitmaps.get(BitmapIDs.ID_ICON_SIG_LOGIN3);
        mLoginIcons[0][3] = Bitmaps.get(BitmapIDs.ID_ICON_SIG_LOGIN4);
        mLoginIcons[1][0] = Bitmaps.get(BitmapIDs.ID_ICON_SIG_LOGIN1_I);
        mLoginIcons[1][1] = Bitmaps.get(BitmapIDs.ID_ICON_SIG_LOGIN2_I);
        mLoginIcons[1][2] = Bitmaps.get(BitmapIDs.ID_ICON_SIG_LOGIN3_I);
        mLoginIcons[1][3] = Bitmaps.get(BitmapIDs.ID_ICON_SIG_LOGIN4_I);
 
        mConnectedIcons = new Bitmap[2][1];
        mConnectedIcons[0][0] = Bitmaps.get(BitmapIDs.ID_ICON_SIG_CONNECTED);
        mConnectedIcons[1][0] = Bitmaps.get(BitmapIDs.ID_ICON_SIG_CONNECTED_I);

        // Seeding runs through the update methods: a state of 0 returns early and leaves
        // mCurrentIcons null, and because mAllowDataRoaming starts true, a false roaming-data
        // value flips it and starts the roaming blink.
        updateNetworkState(NetworkStatus.instance().getState());
        updateRoamState(NetworkStatus.instance().isRoaming() ? 1 : 0, NetworkStatus.instance().isRoamingData() ? 1 : 0);
        updateSignalStrength(NetworkStatus.instance().getSignalStrength());
        // Registration comes last, so every table and field already exists by the time the
        // listener is added.
        NetworkStatus.instance().registerListener(this);
    }    
}
