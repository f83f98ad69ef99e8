package danger.sleep;

import danger.app.Alarm;
import danger.app.Event;
import danger.app.Listener;
import danger.app.Timer;
import danger.audio.AudioManager;
import danger.io.Service;
import danger.io.SystemUpgrade;
import danger.system.ATDriver;
import danger.system.Clock;
import danger.system.Hardware;
import danger.system.Security;
import danger.system.Settings;
import danger.ui.Bitmap;
import danger.ui.NotificationManager;
import danger.ui.TitleBar;
import danger.util.DEBUG;

/**
 * Controls keyguard, privacy lock and sleep for the device. The constructor stores the instance in
 * sMe, and most methods lock on it, so a Sleep must be constructed before any static method here
 * is called.
 */
public class Sleep extends Listener {
    static Sleep sMe;
    
    static boolean sDeepSleepEnabled = true;
    /**
     * Timeouts are in seconds and go to Hardware.resetDeepSleepTimeout. 1800 is 30 minutes and 60
     * is 1 minute.
     */
    static int sDeepSleepInitialTimeout = 1800; // 30 minutes
    static int sDeepSleepSecondaryTimeout = 60; // 1 minute
    
    // Events handled by receiveEvent
    public final static int EVENT_ENTER_KEY_GUARD = 100;
    public final static int EVENT_PRIVACY_LOCK = 200;
    public final static int EVENT_WAKEUP = 300;
    
    /**
     * Passed to Timer and so counted in milliseconds, unlike the second-based values around it.
     * 2000 is 2 seconds.
     */
    private static final int SLEEP_TIME_OUT_SHORT = 2000;
    private static final int NETWORK_ACTIVITY_TIME_OUT_IN_SEC = 3;
    private static final int RADIO_RESET_TIME_OUT_IN_SEC = 60;
    
    public static final int DEEP_SLEEP_TIME_OUT_SHORT = 10;
    
    public static final boolean DEBUG_SLEEPMODE = false;

    boolean mInKeyGuardOrPrivacyLock;
    boolean mInKeyGuardMode;
    boolean mInSleepMode;
    boolean mInPrivacyLockMode;
    boolean mKeyGuardButtonHeld;
    danger.sleep.SleepScreen mKeyGuardScreen;
    danger.sleep.SecurityScreen mSecurityScreen;
    danger.app.Event mExitSleepCallBackEvent;
    int mLastNetworkActivityTimeStamp;
    int mRadioResetTimeStamp;
    Timer mTimer;

    public boolean receiveEvent(Event e) {
        switch (e.type) {
        case Event.EVENT_TIMER:  // sleep timer fired
            if (mInKeyGuardMode)
                enterSleepMode();
            return true;
            
        case EVENT_ENTER_KEY_GUARD:
            synchronized(sMe) {
                mInKeyGuardOrPrivacyLock = true;
            }
            mExitSleepCallBackEvent = (Event)e.argument;
            enterKeyGuard();
            return true;
            
        case EVENT_PRIVACY_LOCK:
            synchronized(sMe) {
                mInKeyGuardOrPrivacyLock = true;
            }
            mExitSleepCallBackEvent = (Event)e.argument;
            checkSecurity();
            return true;
            
        case EVENT_WAKEUP:
            wakeup();
            return true;
        }
        return super.receiveEvent(e);
    }
    

    // called from receiveEvent
    void enterKeyGuard() {
        try {
            synchronized(sMe) {
                mInKeyGuardMode = true;
                mInPrivacyLockMode = false;
            }
            
            showKeyGuardScreen();
            
            TitleBar.getInstance().invalidate();
            
            // Start the 2 seconds to sleepmode now
            setSleepTimer(SLEEP_TIME_OUT_SHORT);
            // Start the deep sleep time out counter
            resetDeepSleepTimeout(sDeepSleepInitialTimeout);
        }
        catch(Exception e) {
            e.printStackTrace();
            // If something went wrong, let the user out of the keyguard
            exitKeyGuardMode();
        }
    }

    void setSleepTimer(int timeout) {
        Hardware.resetSleepTimeout();

        if (mTimer == null) {
            mTimer = new Timer(timeout, false, this);
            mTimer.start();
        } else {
            mTimer.resetDelay(timeout);
        }
    }
    
    
    void cancelSleepTimer() {
        if (mTimer != null)
            mTimer.stop();
    }


    public void resetNetworkActivityTimeOut() {
        Hardware.resetSleepTimeout();
        
        synchronized(sMe) {
            mLastNetworkActivityTimeStamp = Hardware.getAbsoluteTime();
        }
    }


    public void radioResetTimeout() {
        Hardware.resetSleepTimeout();
        
        synchronized(sMe) {
            mRadioResetTimeStamp = Hardware.getAbsoluteTime();
        }
    }


    public static void setDeepSleepEnabled(boolean enable) {
        sDeepSleepEnabled = enable;
    }


    public static boolean isDeepSleepEnabled() {
        return sDeepSleepEnabled;
    }
    

    public static void setDeepSleepInitialTimeout(int seconds) {
        sDeepSleepInitialTimeout = seconds;
    }
    

    public static void setDeepSleepSecondaryTimeout(int seconds) {
        sDeepSleepSecondaryTimeout = seconds;
    }


    private final boolean canEnterSleepMode() {
        // ANSWER: Are we waiting 3 more seconds before sleeping?
        if (mLastNetworkActivityTimeStamp != 0 && (Hardware.getAbsoluteTime() - mLastNetworkActivityTimeStamp) < NETWORK_ACTIVITY_TIME_OUT_IN_SEC) {
            return false;
        }

        // ANSWER: Are we waiting 60 more seconds before sleeping?
        if (mRadioResetTimeStamp != 0 && (Hardware.getAbsoluteTime() - mRadioResetTimeStamp) < RADIO_RESET_TIME_OUT_IN_SEC) {
            return false;
        }

        // ANSWER: Always stay awake if upgrading the system
        if (SystemUpgrade.isUpgradeInProgress()) {
            return false;
        }
        
        // ANSWER: Are we actively connecting to any service?
        if (Service.isActivelyConnectingToService()) {
            return false;
        }

        // ANSWER: Is it safe to enter sleep mode ?
        if (!ATDriver.safeToEnterSleep()) {
            return false;
        }
 
        // ANSWER: Are we currently displaying a marquee alert?
        try {
            if (NotificationManager.isMarqueeAlertDisplaying()) {
                return false;
            }
        } 
        catch (Exception e) {
            // ignore failures of the marquee check
        }
 
        // ANSWER: Are we currently playing audio?
        if (AudioManager.isActive()) {
            return false;
        }
 
        // Sleep is allowed only when every check above passes.
        return true;
}

    void enterSleepMode() {
        
        // Guards against re-entry while Hardware.enterSleepMode is blocking.
        synchronized(sMe) {
            // We are already in enterSleepMode
            if (mInSleepMode)
                return;
        }

        // It is not safe to enter sleep mode, so restart the 2 seconds timer
        if (!canEnterSleepMode()) {
            setSleepTimer(SLEEP_TIME_OUT_SHORT);
            return;
        }

        // Save any data before entering sleep mode!
        Settings.save();

        synchronized(sMe) {
            // Sleep mode active
            mInSleepMode = true;
        }

        // Blocks until the device leaves sleep mode
        Hardware.enterSleepMode();

        synchronized(sMe) {
            // Sleep mode no longer active
            mInSleepMode = false;
        }

        // Back again from sleep Mode 
        sleepModeWakeUp();
        
    }


    void exitKeyGuardMode() {
        
        // mInKeyGuardMode is not cleared here. Only wakeup and hideAllScreens clear it.
        synchronized(sMe) {
            // Key Guard off
            mInPrivacyLockMode = false;
            mInKeyGuardOrPrivacyLock = false;
        }
        
        // The callback event supplied with EVENT_ENTER_KEY_GUARD or EVENT_PRIVACY_LOCK is sent
        // only if it has a listener. If it is null, nothing is sent.
        if (mExitSleepCallBackEvent != null && mExitSleepCallBackEvent.getListener() != null)
            mExitSleepCallBackEvent.getListener().sendEvent(mExitSleepCallBackEvent);
    }


    void sleepModeWakeUp() {
        // Start the 2 seconds to sleepmode now
        setSleepTimer(SLEEP_TIME_OUT_SHORT);

        // Update the clock now
        Alarm.forceProcessAlarms();
        Clock.update();
    }


    void wakeup() {
        // Key guard off
        synchronized(sMe) {
            mInKeyGuardMode = false;
        }

        // Hide the keyguard screen
        if (mKeyGuardScreen.isVisible())
            mKeyGuardScreen.hide();
        
        // We no longer need the sleep timer
        cancelSleepTimer();
        
        // Handle the deep sleep 
        Hardware.resetDeepSleepTimeout(0);
        
        // Show the device lock if it is enabled
        checkSecurity();
    }


    /**
     * If security is on, the device stays locked behind the unlock screen. Otherwise the lock is
     * released. Any exception releases it, so the user is never stranded.
     */
    void checkSecurity() {	
        try {
            if (Security.isSecurityEnabled()) {
                showUnlockScreen();
                // The flag is set and notifyAll is called on sMe under sMe's lock. Waiters in
                // waitForPrivacyLockScreen wait on this, so both are the same object only while
                // this is sMe.
                synchronized(sMe) {
                    mInPrivacyLockMode = true;
                    sMe.notifyAll(); // wake up threads waiting in waitForPrivacyLockScreen
                }
            } else {
                exitKeyGuardMode();
            }
            
            NotificationManager.refreshAlert();
        } 
        catch (Exception e) {
            exitKeyGuardMode();
        }
    }


    void showKeyGuardScreen() {
        // If Security is visible then hide it
        if (mSecurityScreen != null && mSecurityScreen.isVisible())
            mSecurityScreen.hide();

        // Show the keyguard
        mKeyGuardScreen.update();
        mKeyGuardScreen.show();
    }


    void showUnlockScreen() {
        if (mSecurityScreen == null)
            mSecurityScreen = new SecurityScreen();
        
        mSecurityScreen.show();
    }


    public void refreshScreen() {
        // Update keyguard if visible
        if (mKeyGuardScreen.isVisible()) {
            mKeyGuardScreen.invalidate();
            return;
        }
        
        // Update security screen if visible
        if (mSecurityScreen != null && mSecurityScreen.isVisible()) {
            mSecurityScreen.invalidate();
            return;
        }
    }


    public void updateKeyGuardScreenAlert(String timeString, String alertString, Bitmap theIcon, Bitmap buttonIcon) {
        // An alert change shortens the deep sleep countdown to 10 seconds only while the keyguard
        // is showing.
        if (mKeyGuardScreen.isVisible())
            resetDeepSleepTimeout(DEEP_SLEEP_TIME_OUT_SHORT);

        synchronized(sMe) {
            mKeyGuardScreen.updateAlert(timeString, alertString, theIcon, buttonIcon);
        }
    }


    public void removeKeyGuardScreenAlert() {
        if (mKeyGuardScreen.isVisible())
            resetDeepSleepTimeout(DEEP_SLEEP_TIME_OUT_SHORT);

        synchronized(sMe) {
            mKeyGuardScreen.removeAlert();
        }
    }

    
    public void hideAllScreens() {
        if (mKeyGuardScreen.isVisible())
            mKeyGuardScreen.hide();
        if (mSecurityScreen != null && mSecurityScreen.isVisible())
            mSecurityScreen.hide();
        
        synchronized(sMe) {
            // Key Guard off
            mInKeyGuardMode = false;
            mInPrivacyLockMode = false;
        }

        NotificationManager.refreshAlert();
    }


    public void keyGuardButtonHeld(boolean isHeld) {
        mKeyGuardButtonHeld = isHeld;
    }


    /**
     * Reports locked only when keyguard or privacy lock is active and security is enabled. This
     * needs sMe to be set.
     */
    public static boolean isDeviceLocked() {
        boolean isDeviceLocked = false;

        if (sMe.mInKeyGuardOrPrivacyLock)
            if (Security.isSecurityEnabled())
                isDeviceLocked = true;
        
        return isDeviceLocked;
    }


    public boolean inKeyGuardOrPrivacyLock() {
        return mInKeyGuardOrPrivacyLock;
    }


    public boolean inKeyGuardMode() {
        return mInKeyGuardMode;
    }


    public boolean inSleepMode() {
        return mInSleepMode;
    }


    /**
     * Blocks until privacy lock mode is entered. It returns at once if security is off. An
     * interrupt ends the wait early with no error.
     */
    public void waitForPrivacyLockScreen() {
        if (!Security.isSecurityEnabled()) {
            DEBUG.p("WARN: Sleep.waitForPrivacyLockScreen called when privacy lock not enabled!");
            return;
        }
        
        synchronized (this) {
            try {
                while (!mInPrivacyLockMode)
                    wait();
            } catch (InterruptedException e) { } // just act like a timeout if this exception occured
        }
    }


    public boolean inPrivacyLockMode() {
        return mInPrivacyLockMode;
    }


    /**
     * With a screen saver, only the saver is hidden for a while. Otherwise the deep sleep
     * countdown is shortened to 10 seconds, but only in keyguard mode with deep sleep enabled.
     */
    public static void hideScreenSaverForAWhile() {
        if (SleepScreen.useScreenSaver()) {
            SleepScreen keyGuard = sMe.mKeyGuardScreen;
            if (keyGuard != null)
                keyGuard.hideScreenSaverFor(keyGuard.getScreenSaverSecondaryTimeout());
        } else {
            // If keyGuard-mode, then reset `deep-sleep-time-out' timer
            synchronized (sMe) {
                if (sMe.mInKeyGuardMode && isDeepSleepEnabled()) {
                    Hardware.resetDeepSleepTimeout(DEEP_SLEEP_TIME_OUT_SHORT);
                }
            }
        }
    }
    
        
    /**
     * The keyguard and enabled check keeps deep sleep from being armed when the device is not in
     * keyguard or deep sleep is off.
     */
    static void resetDeepSleepTimeout(int timeout) { // in seconds
        synchronized (sMe) {
            if (sMe.mInKeyGuardMode && isDeepSleepEnabled()) { // safety check!
                Hardware.resetDeepSleepTimeout(timeout);
            }
        }
    }


    /**
     * The last constructed instance replaces sMe, which every static method reads.
     */
    public Sleep() {
        sMe = this;
        mKeyGuardScreen = new SleepScreen();
    }
}
