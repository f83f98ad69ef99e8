/*
 * Runs the full-screen key guard display shown while the device sleeps, and decides whether input
 * wakes the device or only shows a wake hint. show turns the backlight off, enters key guard mode,
 * mutes audio stream 4 if it is not already muted and restarts the screen saver countdown; hide
 * undoes each of these steps. On color screens an Alarm shows a ScreenSaverWindow after the
 * timeout. On other screens the first paint switches the hardware to reduced screen depth instead,
 * and mScreenDepthSyncObject keeps that switch from interleaving with hide and with alarm
 * handling. Key and widget events either wake the device through Sleep.sMe or show the hint bitmap
 * until mHintTimer fires; a SleepModeAlert, if set, is hidden while the hint shows.
 */
package danger.sleep;

import danger.app.Alarm;
import danger.app.Event;
import danger.app.SystemEventIds;
import danger.app.Timer;
import danger.audio.VolumeManager;
import danger.internal.BitmapIDs;
import danger.system.Bitmaps;
import danger.system.Hardware;
import danger.system.Preferences;
import danger.system.Settings;
import danger.system.SysApp;
import danger.ui.BatteryStatusView;
import danger.ui.Bitmap;
import danger.ui.ClockView;
import danger.ui.Font;
import danger.ui.Layout;
import danger.ui.NotificationManager;
import danger.ui.Pen;
import danger.ui.PendingStatusView;
import danger.ui.RadioStatusView;
import danger.ui.Screen;
import danger.ui.TitleBar;
import danger.ui.TitleBarNotifier;
import danger.util.DEBUG;
import danger.util.StringUtils;

class SleepScreen extends SleepBaseWindow implements BitmapIDs {
    ScreenSaverWindow mScreenSaverWindow;
    boolean mAudioMutedAtStart;
    Timer mHintTimer;
    int mDisplayMode;
    int mLastDisplayMode;
    int mHint_x;
    int mHint_y;
    ClockView mClock;
    PendingStatusView mPendingStatus;
    PendingStatusView mSoundStatus;
    BatteryStatusView mBatteryStatus;
    RadioStatusView mRadioStatus;
    TitleBarNotifier mMarqueeNotifier;
    static Bitmap sBackground;
    boolean mShowHint;
    static Bitmap sHintWindow;
    Alarm mScreenSaverAlarm;
    static Font sOutlineFont;
    static int sOutlineFontAscent;
    static int sOutlineFontDescent;
    static SleepScreen sInstance;
    int mOperatorAlpha_x;
    int mOperatorAlpha_y;
    int mServiceOperatorName_x;
    int mServiceOperatorName_y;
    String mOperatorAlphaName;
    String mUserCustomMessage;
    boolean mSuppressHint;
    /**
     * Custom event types handled in receiveEvent: 9000 carries the original widget event in its
     * argument and sends it to eventWidgetDown, and 9001 wakes the device.
     */
    static final int HACK_HANDLE_WIDGET_DOWN_EVENT = 9000;
    static final int HACK_HANDLE_SCREEN_SAVER_UIEVENT = 9001;
    static final int HINT_TIMEOUT = 5000;
    SleepModeAlert mAlert;
    Object mScreenDepthSyncObject;
    boolean mInLowerBitDepth;

    /**
     * Runs only after the pending, radio and sound views exist, so the null check skips it for any
     * call made before the constructor builds them; it runs again on pending-status count or size
     * change events.
     */
    private final void layoutIcons() {
        if (this.mPendingStatus != null
                && this.mRadioStatus != null && this.mSoundStatus != null) {
            TitleBar.layout(false, true, getWidth(), this.mClock,
                    this.mBatteryStatus, this.mRadioStatus, null,
                    this.mPendingStatus, this.mSoundStatus);
        }
    }

    /**
     * The bitmaps are static and loaded as a pair, so checking sBackground alone is enough to skip
     * reloading for later instances.
     */
    void initBitmaps() {
        if (sBackground == null) {
            sBackground = Bitmaps.get(ID_SLEEPSCREEN_BACKGROUND);
            sHintWindow = Bitmaps.get(ID_SLEEPSCREEN_WAKEHINT);
        }
    }
    /**
     * Fallback values returned by the two getters below when the settings keys are unset; they are
     * passed to the Alarm and to hideScreenSaverFor.
     */
    static final int DEFAULT_SCREEN_SAVER_TIMEOUT = 7200;
    static final int DEFAULT_SCREEN_SAVER_SECONDARY_TIMEOUT = 1200;
    static boolean sUseScreenSaver;

    /**
     * Set from Screen.isColor() in the constructor; when false, no alarm or screen saver window is
     * created and both fields stay null.
     */
    static boolean useScreenSaver() {
        return sUseScreenSaver;
    }

    int getScreenSaverTimeout() {
        return Settings.getIntValue("screen_saver_timeout",
                DEFAULT_SCREEN_SAVER_TIMEOUT);
    }

    int getScreenSaverSecondaryTimeout() {
        return Settings.getIntValue("screen_saver_secondary_timeout",
                DEFAULT_SCREEN_SAVER_SECONDARY_TIMEOUT);
    }

    /**
     * mShowHint is cleared before showing so a hint left over from the last session is not drawn.
     */
    public void show() {
        mShowHint = false;
        super.show();
        NotificationManager.setActiveNotifier(mMarqueeNotifier);
        hideScreenSaverFor(getScreenSaverTimeout());
        if (mAlert != null)
            mAlert.show();
        Hardware.setBacklight(false);
        Hardware.enterKeyGuardMode(true);
        // The earlier mute state is recorded first, so hide unmutes the stream only when this
        // method muted it.
        mAudioMutedAtStart = VolumeManager.isMuted(4);
        if (!mAudioMutedAtStart) {
            VolumeManager.mute(4);
        }
    }

    /**
     * The notifier is restored and the window hidden under the depth lock, so an alarm cannot show
     * the screen saver for a window that is halfway hidden.
     */
    public void hide() {
        synchronized (mScreenDepthSyncObject) {
            NotificationManager.restoreDefaultNotifier();
            super.hide();
        }
        // Color screens cancel the pending alarm; other screens leave reduced depth and clear the
        // flag, so the next paint after show switches it on again.
        if (sUseScreenSaver) {
            mScreenSaverAlarm.deactivate();
            mScreenSaverWindow.hide();
        } else {
            synchronized (mScreenDepthSyncObject) {
                Hardware.useReducedScreenDepth(false);
                this.mInLowerBitDepth = false;
            }
        }

        if (!mAudioMutedAtStart) {
            VolumeManager.unmute(4);
            DEBUG.p("SleepScreen.Hide() - Unmute");
        }
        if (mAlert != null)
            mAlert.hide();
        Hardware.enterKeyGuardMode(false);
    }

   /**
    * Outline font metrics are cached in statics on the first call; the constructor calls this
    * last, after the children are added.
    */
   protected void recalcSize() {
        super.recalcSize();
        if (sOutlineFont == null) {
            sOutlineFont = SysApp.getKeyGuardScreenFont();
            sOutlineFontAscent = sOutlineFont.getAscent();
            sOutlineFontDescent = sOutlineFont.getDescent();
        }
    }

    /**
     * A missing, empty or all-whitespace UMSG preference sets the message to null, and
     * paintKeyGuardDisplay then skips it. An exception while reading the operator name keeps the
     * previous value. The name is centered: width 240 and text width 100 give x = 70, and the
     * baseline sits above the bottom edge by the descent plus one.
     */
    void update() {
        int height = getHeight();
        int width = getWidth();
        String string = Preferences.getStringValue("UMSG");
        if (StringUtils.isEmpty(string)
                || StringUtils.isEmpty(string.trim())) {
            mUserCustomMessage = null;
        } else {
            mUserCustomMessage = SysApp.keyGuardScreenMessageTruncate(string);
        }
        try {
            mOperatorAlphaName = Hardware.getPhoneInterface()
                    .getOperatorAlpha();
        } catch (Exception e) {
        }
        if (mOperatorAlphaName != null) {
            mOperatorAlpha_x = ((width - sBoldFont
                    .getWidth(mOperatorAlphaName)) / 2);
            mOperatorAlpha_y = height - 1 - sBoldFontDescent;
        }
    }

    void wakeup() {
        SysApp.resetKeyGuardTimeout();
        Sleep.sMe.wakeup();
    }

    /**
     * Shortens the deep sleep and screen saver timeouts to their secondary values and sets the
     * sleep timer to 6000. It then starts the hint timer, whose EVENT_TIMER hides the hint again.
     * The alert is hidden so it does not cover the hint.
     */
    void showHint() {
        Sleep.resetDeepSleepTimeout(Sleep.sDeepSleepSecondaryTimeout);
        hideScreenSaverFor(getScreenSaverSecondaryTimeout());
        Sleep.sMe.setSleepTimer(6000);
        mShowHint = true;
        mHintTimer.start();
        if (mAlert != null) {
            mAlert.hide();
        }
        invalidate();
    }

    /**
     * Skips the rebuild only when the owner bitmap, title and message are the same references;
     * equal but distinct strings still build a new alert. The new alert is laid out before the old
     * one is hidden. It is shown now only when the window is visible and no hint is up; otherwise
     * show or the hint timer shows it later.
     */
    void updateAlert(String title, String message, Bitmap background,
            Bitmap owner) {
        if (((mAlert != null) && (owner == mAlert.getBitmap()))
                && ((title == mAlert.getTitle()) && (message == mAlert
                        .getMessage()))) {
            return;
        }

        SleepModeAlert alert = new SleepModeAlert(title, message, background, owner, 1);
        alert.setParentWindow(this);
        alert.layout();

        if (mAlert != null) {
            mAlert.hide();
        }

        mAlert = alert;

        hideScreenSaverFor(getScreenSaverSecondaryTimeout());
        if (isVisible() && !mShowHint) {
            mAlert.show();
        }
    }

    void removeAlert() {
        if (mAlert != null) {
            mAlert.hide();
        }
        mAlert = null;
    }

    /**
     * Restarts the alarm countdown and removes any screen saver already shown. Does nothing on
     * non-color screens.
     */
    void hideScreenSaverFor(int seconds) {
        if (sUseScreenSaver) {
            mScreenSaverAlarm.resetWake(seconds);
            mScreenSaverWindow.hide();
        }
    }

    /**
     * On non-color screens the first visible paint turns on reduced depth, and the flag stops
     * repeat hardware calls until hide clears it.
     */
    public void paint(Pen pen) {
        if (!this.isVisible())
            return;

        if (!sUseScreenSaver && (mInLowerBitDepth == false)) {
            synchronized (mScreenDepthSyncObject) {
                mInLowerBitDepth = true;
                Hardware.useReducedScreenDepth(true);
            }
        }
        paintKeyGuardDisplay(pen);
    }

    /**
     * Draw order matters: background first, then the message, the operator name and the hint, and
     * the child status views last so they stay on top. The message is centered, with its baseline
     * at the font ascent plus 89. Drawing errors are printed rather than passed to the caller.
     */
    public void paintKeyGuardDisplay(Pen pen) {
        try {
            pen.drawBitmap(0, 0, sBackground);
            if (mUserCustomMessage != null) {
                pen.setFont(sOutlineFont);
                pen.setColor(0);
                pen.setTextOutlineColor(0xffffff);
                int width = (getWidth() - sOutlineFont
                        .getWidth(mUserCustomMessage)) / 2;
                int ascent = sOutlineFontAscent;
                pen.drawText(width, ascent + 89 , mUserCustomMessage);
            }

            if (mOperatorAlphaName != null) {
                pen.setFont(sBoldFont);
                pen.drawText(mOperatorAlpha_x, mOperatorAlpha_y,
                        mOperatorAlphaName);
            }
            if (mShowHint) {
                pen.drawBitmap(mHint_x, mHint_y, sHintWindow);
            }
            paintChildren(pen);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void paintScreenSaverDisplay(Pen pen) {
        pen.setColor(0xffffff);
        pen.fillRect(0, 0, getWidth(), getHeight());
    }

    /**
     * Event codes -4 with modifier 8 and -3 with modifier 16 wake the device. Any other code
     * except -1, -10 and -2 shows the hint, but only if no hint is showing and the key guard
     * button is not held. The event is consumed in both cases.
     */
    public boolean eventWidgetDown(int which, Event ev) {
        boolean isWakeRequest = false;
        boolean canShowHint = false;
        if ((ev.what == -4 && ev.modifierIsActive(8))
                || (ev.what == -3 && ev
                        .modifierIsActive(16))) {
            isWakeRequest = true;
        } else if ((ev.what != -1 && ev.what != -10 && ev.what != -2)
                && !mShowHint && !Sleep.sMe.mKeyGuardButtonHeld) {
            canShowHint = true;
        }
        if (isWakeRequest) {
            wakeup();
            return true;
        } else if (canShowHint) {
            showHint();
            return true;
        }

        return super.eventWidgetDown(which, ev);
    }

    /**
     * Cases that set wakeup share one exit: reset the key guard timeout, wake through Sleep.sMe
     * and turn the backlight on automatically. Events that no case consumes go to the superclass.
     */
    public boolean receiveEvent(Event ev) {
        boolean wakeup = false;
        char keyCode = (char) ev.what;
        switch (ev.type) {
        case SystemEventIds.PENDING_STATUS_VIEW_BITMAP_COUNT_CHANGED:
        case SystemEventIds.PENDING_STATUS_VIEW_SIZE_CHANGED:
            layoutIcons();
            break;
        case Event.EVENT_HINGE_CHANGED:
            // Only a hinge event whose what is -1 wakes the device; other hinge values fall
            // through to the superclass.
            if (ev.what == -1) {
                wakeup = true;
            }
            break;
        case Event.EVENT_ALARM:
            // The alarm may fire after hide has started, so visibility is checked under the same
            // lock that hide holds.
            synchronized (mScreenDepthSyncObject) {
                if (this.isVisible()) {
                    mScreenSaverWindow.show();
                }
            }
            return true;
        case Event.EVENT_TIMER:
            // The hint timer ends the hint and shows any pending alert again if the window is
            // still visible.
            mHintTimer.stop();
            mShowHint = false;
            if (mAlert != null && isVisible())
                mAlert.show();
            invalidate();
            return true;
        case Event.EVENT_SHORTCUT:
            wakeup = true;
            break;
        case Event.EVENT_KEY_META:
            wakeup = true;
            break;

        case Event.EVENT_KEY_UP:
            wakeup = true;
            break;

        // the original widget event arrives as the argument
        case HACK_HANDLE_WIDGET_DOWN_EVENT:
            Event e2 = (Event) ev.argument;
            eventWidgetDown(e2.what, e2);
            return true;
        case HACK_HANDLE_SCREEN_SAVER_UIEVENT:
            wakeup = true;
            break;
        }
        if (wakeup) {
            SysApp.resetKeyGuardTimeout();
            Sleep.sMe.wakeup();
            SysApp.autoActivateBacklight();
            return true;
        }
        return super.receiveEvent(ev);
    }

    /**
     * Order matters here. initBitmaps must run before sHintWindow is measured, and sUseScreenSaver
     * must be set before the alarm is created.
     */
    public SleepScreen() {
        setFullScreen(true);
        sInstance = this;
        initBitmaps();
        sUseScreenSaver = Screen.isColor();
        mInLowerBitDepth = false;
        mScreenDepthSyncObject = new Object();
        mHintTimer = new Timer(HINT_TIMEOUT, false, this);
        if (sUseScreenSaver) {
            mScreenSaverAlarm = new Alarm(getScreenSaverTimeout(), this);
            mScreenSaverWindow = new ScreenSaverWindow();
        }
        int height = getHeight();
        int hintHeight = sHintWindow.getHeight();
        // The hint is centered with a 2 pixel left shift and sits 1 pixel above the bottom edge:
        // width 240 and hint width 200 give x = 18.
        mHint_x = ((getWidth() - sHintWindow.getWidth()) / 2) - 2;
        mHint_y = (height - hintHeight) - 1;

        mClock = new ClockView();
        addChild(mClock);
        // The clock sits 3 pixels from the right edge. The battery view goes below it, 2 pixels
        // from the edge, and the radio view goes to its left.
        mClock.setPosition((getWidth() - mClock.getWidth()) - 3, 0);
        mClock.setRightAlign(true);
        mClock.setTransparent(true);
        mClock.setStyleColor(6, mStyle
                .getTitleBarClockColor(false));
        mClock.show();

        mBatteryStatus = new BatteryStatusView();
        addChild(mBatteryStatus);
        mBatteryStatus.setPosition((getWidth() - mBatteryStatus
                .getWidth()) - 2, mClock.getHeight());
        mBatteryStatus.setTransparent(true);
        mBatteryStatus.show();
        
        mRadioStatus = new RadioStatusView();
        addChild(mRadioStatus);
        Layout.positionToLeft(mRadioStatus, mBatteryStatus, mClock
                .getHeight(), 3);
        mRadioStatus.setTransparent(true);
        mRadioStatus.show();

        // The pending view is not shown here; layoutIcons positions it together with the sound
        // view.
        mPendingStatus = new PendingStatusView(0, 1, this);
        addChild(mPendingStatus);
        mPendingStatus.setTransparent(true);

        mSoundStatus = new PendingStatusView(1, 1, this);
        addChild(mSoundStatus);
        mSoundStatus.setTransparent(true);
        mSoundStatus.show();

        mMarqueeNotifier = new TitleBarNotifier();
        addChild(mMarqueeNotifier);
        mMarqueeNotifier
                .setPosition(getWidth() - mMarqueeNotifier.getWidth(), 0);
        mMarqueeNotifier.setTransparent(true);
        layoutIcons();
        recalcSize();
    }

}
