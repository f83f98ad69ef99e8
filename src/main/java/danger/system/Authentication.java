/*
 * Drives device sign-in as a chain of events posted to one shared listener: boot checks lead to an
 * optional privacy lock, then SIM validation (status polling and PIN, PUK or network PIN entry),
 * then service validation through an identity check and a login. The static entry points post
 * events to the single instance held in sMe, so init must run before any of them, and receiveEvent
 * sends each event type to the matching step. Identity check and login replies arrive through
 * networkEvent, which picks the next step from the returned action or result code. Static flags,
 * some guarded by two lock objects, tell other code whether sign-in is done, still running or
 * waiting for a password.
 */
package danger.system;

import danger.PartnerStrings;
import danger.SystemStrings;
import danger.app.Application;
import danger.app.Bundle;
import danger.app.Event;
import danger.app.IPCMessage;
import danger.app.Listener;
import danger.app.Registrar;
import danger.app.ResourceDatabase;
import danger.app.ResourceEvents;
import danger.app.ResourceIDs;
import danger.app.Timer;
import danger.internal.BitmapIDs;
import danger.io.NetworkObject;
import danger.io.Service;
import danger.io.ServiceCallbackEvent;
import danger.io.ServiceObjects.IdentityCheckResult;
import danger.io.ServiceObjects.ServiceLoginResult;
import danger.ui.AlertWindow;
import danger.ui.Bitmap;
import danger.ui.Button;
import danger.ui.NotificationManager;
import danger.ui.ProgressWindow;
import danger.ui.Screen;
import danger.ui.TextInputAlertWindow;
import danger.util.DEBUG;
import danger.util.StringUtils;
import danger.util.format.StringFormat;

/**
 * The one instance, kept in sMe, receives every event this class posts, including the delayed ones
 * from its SIM poll timer and its progress timer.
 */
public class Authentication extends Listener
    implements SystemStrings, PartnerStrings, BitmapIDs, ResourceIDs,
               ResourceEvents
{
    final static boolean DEBUG_AUTH = false;

    // authentication-related variables
    static Authentication   sMe = null;
    /**
     * SIM ID cached by getSIMID; while it is null or empty, the next call asks the phone again.
     */
    static String           sSIMID;
    /**
     * Guards mBootAuthFinished, which is written when service validation starts and read before a
     * radio-reset SIM check is allowed to run.
     */
    static Object           sLock = new Object();
    /**
     * Guards mNeedIdentityCheck; it is set when an identity check cannot run or comes back with an
     * error, and cleared by serviceIdentityCheck once that method posts the validation event.
     */
    static Object           sIdentityCheckLock = new Object();
    static boolean          mNeedIdentityCheck = false;
    /**
     * True only after a login result of 0; account deactivation, a wrong password and the other
     * login failures reset it.
     */
    static boolean          mAuthenticated = false;
    static boolean          mIsAuthenticating = false;
    /**
     * Set whenever a password must still be supplied, and cleared when a login or identity check
     * is actually sent or a login succeeds.
     */
    static boolean          mMissingPassword;
    /**
     * The last SIM error alert and the SIM status it was built for; validateSIM compares against
     * both so it does not show the same alert again while that alert is still posted.
     */
    static AlertWindow      sSysAlert = null;
    static int              sSysAlertStatus;

    /**
     * Icons shared by every instance, loaded by the first constructor call.
     */
    static Bitmap           sErrorAlertIcon = null;
    static Bitmap           sUseKeyboardIcon = null;
    static Bitmap           sLockedIcon = null;

    /**
     * Event types handled by this listener; the ones used below but not declared here, such as
     * EVENT_SHOW_LOGIN or EVENT_VALIDATE_SIM, come from inherited declarations.
     */
    final static int EVENT_START_BOOT_VALIDATION = 100;
    final static int EVENT_CHECK_PRIVACY_LOCK = 150;
    final static int EVENT_START_VALIDATE_SIM = 200;
    final static int EVENT_VALIDATE_SIMRADIO_RESET = 210;
    final static int EVENT_QUICK_LOGIN = 1002;
    final static int EVENT_LOGIN_GET_USER_NAME_AND_PASSWORD = 1004;
    final static int EVENT_LOGIN_GET_PASSWORD = 1005;
    final static int EVENT_END_VALIDATE_SERVICE = 1006;
    final static int EVENT_CANCEL_LOGIN = 1008;
    final static int EVENT_SHOW_LOGIN_PROGRESS = 1009;
    final static int EVENT_LOGIN_TRY_AGAIN = 1010;
    final static int EVENT_IDENTITY_CHECK_ERROR = 1011;
    final static int EVENT_LOGIN_ERROR = 1012;
    final static int EVENT_PIN_UNLOCK_DONE = 1015;
    final static int EVENT_PUK_UNLOCK_DONE = 1016;
    final static int EVENT_NET_PINDONE = 1017;

    final static int PINCODE_FIELD_WIDTH = 12;
    /**
     * Poll limits for validateSIM: at 500 ms per poll, an unknown status is retried 14 times
     * (about 7 s) and a not-ready status 20 times (about 10 s).
     */
    final static int SIMSTATUS_UNKNOWN_RETRY_ATTEMPTS = 14;
    final static int SIMNOT_READY_RETRY_ATTEMPTS = 20;
    final static int SIMPOLL_INTERVAL = 500;

    /**
     * Settings key for PIN caching; a value above 0 allows it, and -1 means unset, which the
     * constructor turns into 1.
     */
    private final static String ALLOW_CACHE_PIN_KEY = "allow_cache_pin";

    String mPromptUsername;
    String mFixedUsername;
    String mPassword;
    String mPUKcode;
    /**
     * The last PIN passed to GSMSecurity.unlock, kept so a radio reset can unlock the SIM again
     * without asking; cleared when an unlock fails or by resetCachedPIN.
     */
    String mCachedPIN;
    /**
     * Becomes true once service validation starts, or once an unknown SIM status runs out of
     * retries; until then radio-reset SIM checks are ignored.
     */
    boolean mBootAuthFinished;
    boolean mSIMChanged;
    /**
     * Set when a login is started under mode 1; a successful login then sends the registration app
     * back to the launcher if it is the active app.
     */
    boolean mPendingCloseRegistrationApp;
    /**
     * Controls how later login steps behave: networkEvent sets it from the identity check action,
     * EVENT_LAUNCH_REGISTRATION sets 1, and a successful login resets it to 0 unless it is already
     * 0 or 3.
     */
    short   mAuthMode;
    /**
     * Normally -1; doValidateService sets it to 4 when a login runs under mode 1, and the success
     * alert title depends on it.
     */
    short   mAuthModeExt;

    // authentication-related UI
    ActivationScreen      mActivationScreen;
    LoginProgressScreen   mLoginProgressScreen;
    ProgressWindow        mLoginProgressWindow;
    AlertWindow           mSIMUnlockProgrssWindow;
    TextInputAlertWindow  mLoginWindow;
    AlertWindow           mLoginErrorAlert;
    /**
     * Single poll timer for an unready SIM, created on first use; mSIMRetryCounter counts its
     * firings and is compared against the retry limits.
     */
    Timer                 mSIMRetryTimer;
    int                   mSIMRetryCounter;


    // Creates the shared Authentication instance if it does not exist yet.
    static void init()
    {
        // Calling init again keeps the existing instance, so every static method works on the same
        // state.
        sMe
                = sMe != null ? sMe
                : new Authentication();
    }
    static void bootValidation()
    {
        // The static entry points only post events, so the real work always runs in the instance's
        // receiveEvent.
        sMe.sendEvent(new Event(sMe, EVENT_START_BOOT_VALIDATION));
    }
    public static void simValidation()
    {
        sMe.sendEvent(new Event(sMe, EVENT_START_VALIDATE_SIM));
    }
    static void simValidationOnRadioReset()
    {
        sMe.sendEvent(new Event(sMe, EVENT_VALIDATE_SIMRADIO_RESET));
    }
    static void launchRegistrationAfterExitKeyGuard()
    {
        // Unlike the other entry points, this one calls launchRegistration directly instead of
        // posting an event.
        sMe.launchRegistration();
    }

    // Maps the current SIM status to a service error code; 0 means no error.
    public static int getSIMError()
    {
        // Example: status 2 or 3 gives 8; status 1, the only status isSIMUnlocked accepts, reaches
        // the default case and gives 0.
        int err = 0;

        switch(GSMSecurity.getSIMStatus())
        {
            case 0:
            case 26:
                err = 3;
                break;
            case 2:     /* PIN required */
            case 3:     /* PUK required */
                err = 8;
                break;
            case 9:
            case 10:
            case 21:
            case 25:
                err = 5;
                break;
            case 17:
                err = 7;
                break;
            case 20:
                err = 3;
                break;
            case 23:
            case 24:
                err = 6;
                break;
            default:
                break;
        }
        return err;
    }

    /**
       serviceIdentityCheck starts a pending service identity check.

       @param alert set to <CODE>true</CODE> to put up an alert display
         if the SIM is in an error state; <CODE>false</CODE> otherwise

       @return <CODE>true</CODE> if an identity check was pending;
         <CODE>false</CODE> otherwise
    */
    public static boolean serviceIdentityCheck(boolean alert)
    {
        // The flag is tested once without the lock as a quick exit, then tested again under
        // sIdentityCheckLock so that only one caller posts the validation event.
        if(mNeedIdentityCheck)
        {
            synchronized(sIdentityCheckLock)
            {
                if(!mNeedIdentityCheck)
                    return false;

                int err = getSIMError();
                // On a SIM error the flag stays set and true is still returned, so a later call
                // tries again once the SIM is usable.
                if(err != 0)
                {
                    if(alert)
                        NoServiceErrorHandler.priority2AlertHandleError(err);
                    return true;
                }
                sMe.sendEvent(new Event(sMe, EVENT_START_VALIDATE_SERVICE));
                mNeedIdentityCheck = false;
                return true;
            }
        }
        return false;
    }

    /**
       registrationFinished is used to let Authentication know that
       the registration process has finished.
    */
    public static void registrationFinished()
    {
        // The mode is reset before the quick login so that doValidateService logs in with mode 0
        // and does not mark the extension as 4.
        sMe.mAuthMode = 0;
        sMe.mAuthModeExt = -1;
        serviceLogin(false);
    }

    /**
       serviceLogin requests a Service login.

       @param promptLogin set to <CODE>true</CODE> to prompt the user
         through a dialog for the password;
         <CODE>false</CODE> to retry Service login with the current
         username and password.

       @see #isServiceAuthenticated
    */
    public static void serviceLogin(boolean promptLogin)
    {
        // EVENT_SHOW_LOGIN opens the login dialog with the user name from the last identity check;
        // EVENT_QUICK_LOGIN runs doValidateService(false) with the pending or stored password.
        if(promptLogin)
            sMe.sendEvent(new Event(sMe, EVENT_SHOW_LOGIN, 0, 0, sMe.mFixedUsername));
        else
            // this is a normal login
            sMe.sendEvent(new Event(sMe, EVENT_QUICK_LOGIN));
    }

    // EVENT_START_BOOT_VALIDATION
    void startValidateBoot()
    {
        validateBoot();
    }

    void validateBoot()
    {
        // After an automatic upgrade (setting above 0) the marker is removed and only an alert is
        // shown; the privacy lock and SIM steps are not reached on this call.
        if (Settings.getIntValue("AutoUpgradeDone", -1) > 0)
        {
            Settings.remove("AutoUpgradeDone");
            ResourceDatabase.getSysAlert(-11180, this).show();
            return;
        }

        // Radio is off: notify the network status.
        if (! Hardware.isRadioEnabled())
        {
            NetworkStatus status = NetworkStatus.instance();
            status.sendEvent(new Event(status, NetworkStatus.EVENT_RADIO_ON_OFF));
        }

        // The next step goes through the event queue and is handled in receiveEvent like every
        // other step.
        sMe.sendEvent(new Event(sMe, EVENT_CHECK_PRIVACY_LOCK));
    }

    // EVENT_CHECK_PRIVACY_LOCK
    void checkPrivacyLock()
    {
        boolean showHomeScreen_ = true;
        // When security is enabled, the SIM validation event is handed to SysApp.enterLockMode
        // instead of being sent here; otherwise it is sent at once.
        if (Security.isSecurityEnabled())
        {
            showHomeScreen_ = false;
            SysApp.enterLockMode(new Event(sMe, EVENT_START_VALIDATE_SIM));
        }

        if (showHomeScreen_)
            sendEvent(new Event(sMe, EVENT_START_VALIDATE_SIM));
    }

    public static boolean isServiceAuthenticated()
    {
        return mAuthenticated;
    }
    public static boolean isServiceAuthenticationInProgress()
    {
        return (mIsAuthenticating);
    }
    public static boolean missingPassword()
    {
        return mMissingPassword;
    }
    public static boolean accountDeactivated()
    {
        return Settings.getAccountDeactivated();
    }
    public static int getAuthenticationError()
    {
        // A missing password is checked first, so 14 is returned when both conditions hold.
        if(missingPassword())
            return 14;
        if(Settings.getAccountDeactivated())
            return 15;
        return 0;
    }

    static boolean getAllowCachePIN()
    {
        boolean allow = false;
        // An absent key reads as -1, so caching counts as allowed only after a positive value has
        // been stored.
        if(Settings.getIntValue(ALLOW_CACHE_PIN_KEY, -1) > 0)
            allow = true;
        return allow;
    }

    public static void setAllowCachePIN(int allow)
    {
        Settings.setIntValue(ALLOW_CACHE_PIN_KEY, allow);
    }

    // Forgets the locally cached SIM PIN.
    static void resetCachedPIN()
    {
        // Only the in-memory copy is cleared; the allow-cache setting is left as it is.
        sMe.mCachedPIN = null;
    }

    public static boolean isSIMUnlocked()
    {
        boolean unlocked = false;
        // Status 1 is the only value counted as unlocked.
        if(GSMSecurity.getSIMStatus() == 1)
            unlocked = true;
        return unlocked;
    }

    // EVENT_START_VALIDATE_SIM
    void startValidateSIM(boolean onRadioReset)
    {
        // useCached ends up true only for a radio reset with a cached PIN present and caching
        // allowed; the boot path passes false, so it always prompts for the PIN.
        boolean useCached = true;
        if(!onRadioReset)
            useCached = false;

        if(!useCached || mCachedPIN == null || !getAllowCachePIN())
            useCached = false;

        // The flag becomes the cached argument of the three-argument validateSIM.
        validateSIM(useCached);
    }

    void validateSIM(boolean onRadioReset)
    {
        // The check always runs with UI on failure; showSIMError is the path that only reports.
        validateSIM(true, onRadioReset, null);
    }

    void showSIMError(String errorString)
    {
        // Report-only run: no PIN prompt, no new retry timer, and errorString, when given,
        // replaces the alert title.
        validateSIM(false, false, errorString);
    }
    private final void validateSIM(boolean showUIOnFailure, boolean cached, String errorString)
    {
        AlertWindow errorAlert = null;
        Button button;
        boolean showAlert = true;
        boolean stopRetryTimer = true;
        boolean keepRetryButton = false;
        // The status is read once, so every branch and the duplicate-alert test below use the same
        // value.
        int simStatus = GSMSecurity.getSIMStatus();

        switch (simStatus)
        {
            case 0:
            case 20:
            {
                // SIM status unknown or SIM not ready: poll again until the retry limit
                int retryLimit = simStatus == 0
                        ? SIMSTATUS_UNKNOWN_RETRY_ATTEMPTS
                        : SIMNOT_READY_RETRY_ATTEMPTS;
                // Example: with status 20 the timer fires up to 20 times at 500 ms before the
                // error alert; the counter is increased by the timer handler in receiveEvent, not
                // here.
                if(mSIMRetryCounter < retryLimit)
                {
                    showAlert = false;
                    stopRetryTimer = false;
                    // The timer is created once and reused, so its context keeps the cached flag
                    // from the run that created it.
                    if(mSIMRetryTimer == null)
                        mSIMRetryTimer =
                            new Timer(SIMPOLL_INTERVAL, false, this,
                                new TimerContext(1, cached ? 1 : 0));
                    mSIMRetryTimer.start();
                    break;
                }
                // An unknown status that runs out of retries marks boot as finished, so
                // radio-reset checks are accepted later, and shows no alert.
                if(simStatus == 0)
                {
                    synchronized(sLock)
                    {
                        mBootAuthFinished = true;
                    }
                    return;
                }
                // Only a not-ready SIM that runs out of retries keeps the second button when it
                // falls into the alert below.
                keepRetryButton = true;
            }
            // SIM never became ready: falls through to the error alert
            case 26:
                errorAlert = ResourceDatabase.getSysAlert(-8025, sMe);
                errorAlert.setMessageFormatText(Strings.get(-9750), Strings.get(-9244));
                if(showUIOnFailure)
                {
                    // Resetting the counter gives a retry started from control 1 the full poll
                    // budget; control 1 then posts service validation.
                    mSIMRetryCounter = 0;
                    errorAlert.setEventForControlWithID(1, new Event(sMe, EVENT_START_VALIDATE_SERVICE));
                }
                // The second button is removed both when status 26 is reached directly and on
                // report-only runs.
                if(!showUIOnFailure || !keepRetryButton)
                    errorAlert.removeFrameButtonWithID(2);
                break;

            case 2:     /* PIN required */
                if(showUIOnFailure)
                {
                    // The cached PIN is used only when the caller asked for it, it has at least
                    // four characters and caching is allowed; otherwise the user is asked for the
                    // PIN.
                    if(cached && isValidPINCode(mCachedPIN) && getAllowCachePIN())
                        validateSIMPIN(mCachedPIN, true);
                    else
                    {
                        TextInputAlertWindow sysTextInputAlert;
                        sysTextInputAlert =
                            ResourceDatabase.getSysTextInputAlert(-8022, sMe);
                        sysTextInputAlert.setBitmap(sLockedIcon);
                        sysTextInputAlert.setGSMPINPUKMode(true);
                        sysTextInputAlert.show();
                    }
                    showAlert = false;
                    break;
                }
                // On report-only runs a PIN-required SIM gets an alert instead of a prompt.
                errorAlert = ResourceDatabase.getSysAlert(-8029, sMe);
                errorAlert.setMessageFormatText(Strings.get(-9248));
                break;

            case 3:     /* PUK required */
                // Any earlier PUK is dropped; a new one is stored later by the
                // EVENT_UNLOCK_PUK_GET_NEW_PIN handler.
                mPUKcode = null;
                errorAlert = ResourceDatabase.getSysAlert(-8001, sMe);
                errorAlert.setMessageFormatText(Strings.get(-9249));
                if(showUIOnFailure)
                    errorAlert.setEventForControlWithID(1, new Event(sMe, EVENT_START_VALIDATE_SERVICE));
                break;

            case 17:
                errorAlert = ResourceDatabase.getSysAlert(-8028, sMe);
                errorAlert.setMessageFormatText(Strings.get(-9750), Strings.get(-9250));
                // On report-only runs control 1 posts no event and the second button is removed.
                if(!showUIOnFailure)
                {
                    errorAlert.setEventForControlWithID(1, null);
                    errorAlert.removeFrameButtonWithID(2);
                }
                break;

            case 21:
                errorAlert = ResourceDatabase.getSysAlert(-8026, sMe);
                errorAlert.setTitleFormatText(Strings.get(-9750));
                errorAlert.setMessageFormatText(Strings.get(-9750), Strings.get(-9245));
                if(!showUIOnFailure)
                {
                    // On report-only runs the remaining button is retitled and posts no event.
                    button = (Button) errorAlert.getChildWithID(1);
                    errorAlert.removeFrameButtonWithID(2);
                    errorAlert.setEventForControlWithID(1, null);
                    button.setTitle(Strings.get(-9170));
                }
                break;

            case 23:
            case 24:
            {
                errorAlert = ResourceDatabase.getSysAlert(-8027, sMe);
                // Status 23 and status 24 use different message strings in the same alert.
                String locked = (simStatus == 23) ?
                        Strings.get(-9246) :
                        Strings.get(-9247);
                errorAlert.setMessageFormatText(Strings.get(-9751), locked);
                if(!showUIOnFailure)
                {
                    button = (Button) errorAlert.getChildWithID(1);
                    errorAlert.removeFrameButtonWithID(2);
                    errorAlert.setEventForControlWithID(1, null);
                    button.setTitle(Strings.get(-9170));
                }
                break;
            }

            case 25:
            {
                // With UI allowed this status opens a PIN/PUK-mode text prompt instead of an
                // alert.
                if(showUIOnFailure)
                {
                    TextInputAlertWindow sysTextInputAlert =
                        ResourceDatabase.getSysTextInputAlert(-8024, sMe);
                    sysTextInputAlert.setGSMPINPUKMode(true);
                    sysTextInputAlert.show();
                    showAlert = false;
                    break;
                }
                errorAlert = ResourceDatabase.getSysAlert(-8026, sMe);
                errorAlert.setTitleFormatText(Strings.get(-9750));
                errorAlert.setMessageFormatText(Strings.get(-9750), Strings.get(-9245));
                button = (Button) errorAlert.getChildWithID(1);
                errorAlert.removeFrameButtonWithID(2);
                errorAlert.setEventForControlWithID(1, null);
                button.setTitle(Strings.get(-9170));
                break;
            }

            default:
                // Any other status, status 1 included, moves on to service validation when UI is
                // allowed.
                if(showUIOnFailure)
                    sendEvent(new Event(this, EVENT_START_VALIDATE_SERVICE));
                showAlert = false;
                break;
        }

        // The alert is shown only when none was shown before, the status has changed, or the
        // previous alert is no longer posted.
        if (showAlert &&
            (sSysAlert == null || sSysAlertStatus != simStatus ||
             !NotificationManager.isPosted(sSysAlert)))
        {
            sSysAlert = errorAlert;
            sSysAlertStatus = simStatus;
            if(errorString != null)
                sSysAlert.setTitle(errorString);

            sSysAlert.show();
        }
        // The timer is dropped only by UI runs that did not schedule another poll; report-only
        // runs leave it running.
        if (showUIOnFailure && stopRetryTimer && mSIMRetryTimer != null)
        {
            mSIMRetryTimer.stop();
            mSIMRetryTimer = null;
        }
    }

    public static void hideAlert()
    {
        // The reference is kept after hiding, so the next validateSIM still compares against its
        // status.
        if(sSysAlert != null)
            sSysAlert.hide();
    }

    boolean isValidPINCode(String pinCode)
    {
        // Only the length is checked, with a minimum of four characters: "123" is rejected, "1234"
        // is accepted.
        if(pinCode == null || pinCode.length() < 4)
            return false;
        return true;
    }

    void validateSIMPIN(String cachedOrEnteredPinCode, boolean cached)
    {
        if(!isValidPINCode(cachedOrEnteredPinCode))
        {
            // The same minimum of 4 is put into the message shown to the user.
            String  message = StringFormat.fromRsrc(-9174,
                                                    String.valueOf(4));
            TextInputAlertWindow sysTextInputAlert;
            sysTextInputAlert =
                ResourceDatabase.getSysTextInputAlert(-8022, sMe);
            sysTextInputAlert.setTitle(Strings.get(-9269));
            sysTextInputAlert.setMessage(message);
            sysTextInputAlert.setGSMPINPUKMode(true);
            ((Button)(sysTextInputAlert.getChildWithID(1))).
                setTitle(Strings.get(-9170));
            sysTextInputAlert.show();
            return;
        }

        // Cached unlocks run without a progress window, so recovery after a radio reset shows
        // nothing unless it fails.
        if(!cached)
        {
            mSIMUnlockProgrssWindow =
                ResourceDatabase.getSysAlert(-10062, this);
            mSIMUnlockProgrssWindow.show();
        }

        // The PIN is stored before the result is known; simUnlockPINDone clears it again if the
        // unlock fails.
        mCachedPIN = cachedOrEnteredPinCode;
        // The cached flag goes along in the event as 1 or 0 and is read back from its data field
        // in receiveEvent.
        GSMSecurity.unlock(cachedOrEnteredPinCode,
                           new Event(sMe, EVENT_PIN_UNLOCK_DONE, 0, cached ? 1 : 0));
    }

    // EVENT_PIN_UNLOCK_DONE
    void simUnlockPINDone(PhoneException pe, boolean cached)
    {
        // After a failed unlock the PIN cache and progress window are cleared first; the user is
        // asked again only if the SIM still needs a PIN (status 2), and otherwise the SIM is
        // validated again.
        if ( pe != null )
        {
            mCachedPIN = null;
            if(mSIMUnlockProgrssWindow != null &&
               mSIMUnlockProgrssWindow.isVisible())
            {
                mSIMUnlockProgrssWindow.hide();
                mSIMUnlockProgrssWindow = null;
            }

            // still waiting for a PIN: ask again
            if (2 == GSMSecurity.getSIMStatus())
            {
                TextInputAlertWindow sysTextInputAlert;
                sysTextInputAlert =
                    ResourceDatabase.getSysTextInputAlert(-8022, sMe);
                sysTextInputAlert.setGSMPINPUKMode(true);
                sysTextInputAlert.setTitle(Strings.get(-9105));
                sysTextInputAlert.setMessage(Strings.get(-9106));
                ((Button)(sysTextInputAlert.getChildWithID(1))).
                    setTitle(Strings.get(-9170));
                sysTextInputAlert.show();
            }
            else
                sendEvent(new Event(sMe, EVENT_VALIDATE_SIM));

            return;
        }
        // On success the SIM error marquee and the progress window are removed and service
        // validation continues.
        NoServiceErrorHandler.removeSIMErrorMarqueeAlert();
        if(mSIMUnlockProgrssWindow != null &&
           mSIMUnlockProgrssWindow.isVisible())
        {
            mSIMUnlockProgrssWindow.hide();
            mSIMUnlockProgrssWindow = null;
        }
        sMe.sendEvent(new Event(sMe, EVENT_START_VALIDATE_SERVICE));
    }

    void simUnlockPUK_Start(String pukCode, String newPin, String confirmPin)
    {
        // The new PIN must match its confirmation; on a mismatch the prompt is reopened without a
        // message.
        if(!newPin.equals(confirmPin))
        {
            ResourceDatabase.getSysTextInputAlert(-8021, sMe).show();
            return;
        }

        // The length rule is checked only after the two entries match.
        if(newPin.length() < 4)
        {
            String  message = StringFormat.fromRsrc(-9174,
                                                    String.valueOf(4));
            TextInputAlertWindow sysTextInputAlert;
            sysTextInputAlert =
                ResourceDatabase.getSysTextInputAlert(-8021, sMe);
            sysTextInputAlert.setTitle(Strings.get(-9269));
            sysTextInputAlert.setMessage(message);
            sysTextInputAlert.show();
            return;
        }

        mSIMUnlockProgrssWindow =
            ResourceDatabase.getSysAlert(-10062, this);
        mSIMUnlockProgrssWindow.show();

        // The PUK comes from mPUKcode, stored when the user entered it in the previous prompt.
        GSMSecurity.unlockPUK(pukCode, newPin,
                    new Event(sMe, EVENT_PUK_UNLOCK_DONE));
    }

    // EVENT_PUK_UNLOCK_DONE
    void simUnlockPUKDone(PhoneException pe)
    {
        if(pe != null)
        {
            if(mSIMUnlockProgrssWindow != null && mSIMUnlockProgrssWindow.isVisible())
            {
                mSIMUnlockProgrssWindow.hide();
                mSIMUnlockProgrssWindow = null;
            }

            // Error code 2 gets its own alert; any other error asks for the PUK again.
            if(pe.mCode == 2)
            {
                AlertWindow sysAlert =
                    ResourceDatabase.getSysAlert(-11181, this);
                sysAlert.setMessageFormatText(Strings.get(-9750), Strings.get(-9250));
                sysAlert.show();
            }
            else
            {
                TextInputAlertWindow sysTextInputAlert;
                sysTextInputAlert =
                    ResourceDatabase.getSysTextInputAlert(-8023, sMe);
                sysTextInputAlert.setGSMPINPUKMode(true);
                sysTextInputAlert.show();
            }
        }
        else
        {
            NoServiceErrorHandler.removeSIMErrorMarqueeAlert();
            if(mSIMUnlockProgrssWindow != null && mSIMUnlockProgrssWindow.isVisible())
            {
                mSIMUnlockProgrssWindow.hide();
                mSIMUnlockProgrssWindow = null;
            }

            // On success a confirmation alert is shown and NetworkStatus is told to read the SIM
            // status again.
            ResourceDatabase.getSysAlert(-11182, this).show();
            NetworkStatus nstat = NetworkStatus.instance();
            nstat.sendEvent(new Event(nstat, NetworkStatus.EVENT_SIMSTATUS));
        }
    }

    void validateNetPIN (String sim)
    {
        mSIMUnlockProgrssWindow =
            ResourceDatabase.getSysAlert(-10062, this);
        mSIMUnlockProgrssWindow.show();
        // The entered code is sent to disableNetPersonalization, and the result comes back as
        // EVENT_NET_PINDONE.
        GSMSecurity.disableNetPersonalization
            (sim, new Event(sMe, EVENT_NET_PINDONE));
    }
    void netPINDone(PhoneException pe)
    {
        // A failure reopens the prompt with a retry title and message; success reboots the device.
        if(pe != null)
        {
            if(mSIMUnlockProgrssWindow != null && mSIMUnlockProgrssWindow.isVisible())
            {
                mSIMUnlockProgrssWindow.hide();
                mSIMUnlockProgrssWindow = null;
            }

            TextInputAlertWindow sysTextInputAlert;
            sysTextInputAlert =
                ResourceDatabase.getSysTextInputAlert(-8024, sMe);

            sysTextInputAlert.setTitle(Strings.get(-9146));
            sysTextInputAlert.setMessage(Strings.get(-9145));
            sysTextInputAlert.setGSMPINPUKMode(true);
            sysTextInputAlert.show();
        }
        else
            Hardware.reboot();
    }


    public static String getSIMID()
    {
        // The phone is asked only while the cached value is null or empty.
        if (StringUtils.isEmpty(sSIMID))
        {
            try
            {
                // With countDown 20 and a 250 ms sleep per try, the wait is at most about 5 s.
                int countDown = SIMNOT_READY_RETRY_ATTEMPTS;

                sSIMID = Hardware.getPhoneInterface().getSIMID();

                boolean notAvailable = StringUtils.isEmpty(sSIMID);
                // A SIM that is not unlocked is not waited for; "" is returned while sSIMID keeps
                // the phone's result, so the next call asks again.
                if (notAvailable && GSMSecurity.getSIMStatus() != 1)
                {
                    return "";
                }

                while (notAvailable)
                {
                    // countDown is checked at 20, 19 and so on down to 1, and stops at 0, which
                    // allows at most 20 sleeps.
                    if (countDown-- <= 0)
                    {
                        sSIMID = "";
                        break;
                    }
                    try
                    {
                        Thread.sleep(250);
                    }
                    catch (InterruptedException e) {}

                    sSIMID = Hardware.getPhoneInterface().getSIMID();
                    notAvailable = StringUtils.isEmpty(sSIMID);
                }
            }
            catch (PhoneException e)
            {
                // A phone error gives an empty ID, so a later call tries again.
                sSIMID = "";
            }
        }

        return sSIMID;
    }

    boolean simChanged()
    {
        String simid = getSIMID();
        String cachedSIMId = Settings.getCachedSIMID();
        try
        {
            // equals is called on simid, so a null result is caught below and treated as "not
            // changed". mSIMChanged is set to true on a mismatch and reset on a match.
            if (!simid.equals(cachedSIMId))
            {
                mSIMChanged = true;
            }
            else
            {
                mSIMChanged = false;
            }
        }
        catch (Exception e)
        {
            if (simid == null)
                DEBUG.p("!!! ERROR: GetSIMID() returned NULL !!!");

            mSIMChanged = false;
        }
        return mSIMChanged;
    }
    boolean isNewDevice()
    {
        if (Settings.isNewDevice())
            return true;
        return false;
    }

    void startValidateService()
    {
        // Each run starts with no pending credentials, so values typed for an earlier attempt are
        // not reused.
        mPromptUsername = null;
        mFixedUsername = null;
        mPassword = null;

        // With a locked SIM the run is postponed; serviceIdentityCheck later posts
        // EVENT_START_VALIDATE_SERVICE again.
        if(!isSIMUnlocked())
        {
            mNeedIdentityCheck = true;
            return;
        }

        // A new device shows the activation screen, which networkEvent hides when the identity
        // result arrives; validation continues either way.
        if (isNewDevice())
        {
            mMissingPassword = true;
            if (mActivationScreen == null)
                mActivationScreen = new ActivationScreen();
            if (!mActivationScreen.isVisible())
            {
                mActivationScreen.show();
            }
        }

        mSIMChanged = simChanged();

        // A changed SIM clears browser connection info and forces an identity check in place of a
        // login.
        if (mSIMChanged)
        {
            Settings.clearBrowserConnectionInfo();
            mMissingPassword = true;
        }

        doValidateService(mSIMChanged);
    }

    void doValidateService(boolean simChanged)
    {
        doValidateService(simChanged, false);
    }
    void doValidateService(boolean simChanged, boolean callingFromUI)
    {
        // Connection error type 14 is cleared first; 14 is also the code getAuthenticationError
        // reports for a missing password.
        Service.clearConnectionErrorOfType(14);
        if (simChanged)
        {
            // The identity check is sent without a callback event, so only the result delivered to
            // networkEvent decides the next step.
            Service.checkIdentity(null);

            mIsAuthenticating = true;
            mMissingPassword = false;
        }
        else
        {
            String userName = mPromptUsername != null
                              ? mPromptUsername : mFixedUsername;
            // A password typed in the login window takes priority over the stored one.
            String password = mPassword == null ? Settings.getPassword()
                              : mPassword;

            // With no password, an identity check with an error callback is sent instead of a
            // login, and its result decides whether to prompt.
            if(StringUtils.isEmpty(password))
            {
                mMissingPassword = true;
                Service.checkIdentity( new ServiceCallbackEvent(
                                  sMe, EVENT_IDENTITY_CHECK_ERROR));
                mIsAuthenticating = true;
                return;
            }

            // An extension of 4 records that this login ran under mode 1.
            if(mAuthMode == 1)
                mAuthModeExt = 4;

            // Modes 1 to 4 pass through unchanged; any other value, including -1, logs in with
            // mode 0.
            int authMode;
            switch(mAuthMode)
            {
                case 1:
                    authMode = 1; break;
                case 2:
                    authMode = 2; break;
                case 3:
                    authMode = 3; break;
                case 4:
                    authMode = 4; break;
                default:
                    authMode = 0; break;
            }

            ServiceCallbackEvent event = null;
            // Only logins started from the user-name dialog get an error callback, which arrives
            // as EVENT_LOGIN_ERROR.
            if (callingFromUI)
                event = new ServiceCallbackEvent(sMe, EVENT_LOGIN_ERROR);
            Service.login((short)authMode, mPromptUsername,
                          password, event);

            mIsAuthenticating = true;
            mMissingPassword = false;
        }
    }

    void launchRegistration()
    {
        Bundle bu = Registrar.getRegistrationBundle();
        // In key guard mode no launch is tried here.
        int firstAttempt;
        // In key guard mode the first attempt is 4, so the loop below does not run at all.
        if(SysApp.inKeyGuardMode())
            firstAttempt = 4;
        else
            firstAttempt = 1;

        boolean succeeded = false;
        // Up to three attempts: each one launches and resumes the bundle, waits 300 ms, and stops
        // once the active window belongs to that bundle; an exception moves on to the next
        // attempt.
        for(int i = firstAttempt; i <= 3; i++)
        {
            try
            {
                Application.launchApp(bu);
                bu.resume();
                try { Thread.sleep(300); } catch(InterruptedException e) {}
                Bundle activeBundle =
                    Screen.getActiveAppWindow().getApplication().getBundle();

                if(activeBundle == bu)
                {
                    succeeded = true;
                    break;
                }
            }
            catch(Exception e)
            {
            }
        }

        // If every attempt failed while in key guard mode, the launch is handed to SysApp to run
        // on exit from key guard.
        if(!succeeded && SysApp.inKeyGuardMode())
            SysApp.launchRegistrationOnExitKeyGuard();

        // Cleared after every launch; a user-name and password login under mode 1 sets it again.
        mPendingCloseRegistrationApp = false;
    }

    private final void validateServiceFinished()
    {
        // Typed credentials are saved only here, after a successful login.
        if(mPromptUsername != null)
        {
            Settings.setUserName(mPromptUsername);
            mPromptUsername = null;
        }

        if(mPassword != null)
        {
            Settings.setPassword(mPassword);
            mPassword = null;
        }

        // The SIM ID saved here is what simChanged compares against next time, and clearing the
        // new-device flag stops the activation screen from showing again.
        Settings.setCachedSIMID(getSIMID());
        Settings.setNewDevice(false);
    }

    private final void showOptionalRegistrationScreen(String userName)
    {
        AlertWindow sysAlert = ResourceDatabase.getSysAlert(-11183, this);
        String label = Strings.get(-9751);
        sysAlert.setMessageFormatText(label, label);
        // Control 1 opens the login dialog with the given user name.
        sysAlert.setEventForControlWithID(1,
           new Event(EVENT_SHOW_LOGIN, 0, 0, userName));

        sysAlert.show();
    }
    void showLoginScreen(String userName, boolean invalidPassword)
    {
        boolean useName = !StringUtils.isEmpty(userName) ? true : false;
        String question;
        int eventType;

        // A login window that is already visible is left alone, so prompts are not stacked.
        if(mLoginWindow != null && mLoginWindow.isVisible())
            return;

        // The password counts as missing from the moment the dialog opens.
        mMissingPassword = true;

        // With a known name only the password is requested and the name field is filled and
        // locked; without one both fields are requested.
        if(useName)
        {
            if(invalidPassword)
                question = Strings.get(-9110);
            else
                question = StringFormat.fromRsrc(-9088, userName);
            eventType = EVENT_LOGIN_GET_PASSWORD;
        }
        else
        {
            if(invalidPassword)
                question = Strings.get(-9112);
            else
                question = Strings.get(-9121);
            eventType = EVENT_LOGIN_GET_USER_NAME_AND_PASSWORD;
        }

        // The reply goes to the chosen event type, and its handler reads field 3 as the user name
        // and field 2 as the password.
        mLoginWindow = ResourceDatabase.getSysTextInputAlert(-8020, sMe);

        mLoginWindow.setMessage(question);
        mLoginWindow.setEventForControlWithID(
                1,
                new Event(sMe, eventType, 0, 0, null));
        // Button 1 stays disabled while field 3 or field 2 is empty.
        mLoginWindow.disableButtonOnEmptyField(1, 3);
        mLoginWindow.disableButtonOnEmptyField(1, 2);
        if(useName)
        {
            mLoginWindow.setTextField(3, userName);
            mLoginWindow.enableTextField(3, false);
        }

        mLoginWindow.show();
    }

    void showLoginProgressWindow()
    {
        // The window is created once and reused; cancelling it posts EVENT_CANCEL_LOGIN.
        if (mLoginProgressWindow == null)
            mLoginProgressWindow =
                new ProgressWindow(Strings.get(-9119), 1);

        mLoginProgressWindow.setProgressText(Strings.get(-9122));
        mLoginProgressWindow.setCancelButtonEvent(
                new Event(sMe, EVENT_CANCEL_LOGIN));
        mLoginProgressWindow.show();
    }

    void hideLoginProgressWindow()
    {
        // The reference is dropped only when the window was visible; a hidden window is kept and
        // shown again later.
        if(mLoginProgressWindow != null &&
           mLoginProgressWindow.isVisible())
        {
            mLoginProgressWindow.hide();
            mLoginProgressWindow = null;
        }
    }

    void hideLoginErrorAlert()
    {
        if(mLoginErrorAlert != null)
        {
            mLoginErrorAlert.hide();
            mLoginErrorAlert = null;
        }
    }


    /**
     * Sends each event type to its step and returns true; event types not listed here go to the
     * superclass, whose answer is returned.
     */
    public boolean receiveEvent(Event e)
    {
        boolean handled = true;

        switch (e.type)
        {
            case EVENT_RESTART:
                Hardware.reboot();
                break;

            // Validates with UI on failure and without the cached PIN.
            case EVENT_VALIDATE_SIM:
                validateSIM(false);
                break;

            case EVENT_VALIDATE_NET_PIN:
            {
                // Field 1 of the reply holds the code that is entered.
                IPCMessage m = (IPCMessage)e.argument;
                String field1 = TextInputAlertWindow.getTextFieldValue(m, 1);
                validateNetPIN(field1);
                break;
            }

            case EVENT_UNLOCK_PUK_GET_NEW_PIN:
            {
                IPCMessage m = (IPCMessage)e.argument;
                // The PUK is held until the new PIN is entered; EVENT_UNLOCK_PUK_VALIDATE passes it to
                // simUnlockPUK_Start.
                mPUKcode = TextInputAlertWindow.getTextFieldValue(m, 1);
                TextInputAlertWindow sysTextInputAlert =
                    ResourceDatabase.getSysTextInputAlert(-8021, sMe);
                sysTextInputAlert.setMessage(Strings.get(-9081));
                sysTextInputAlert.setBitmap(sUseKeyboardIcon);
                sysTextInputAlert.show();
                break;
            }

            case EVENT_VALIDATE_PIN:
            {
                IPCMessage m = (IPCMessage)e.argument;
                // The PIN is read from field 2 of the reply.
                String field2 = TextInputAlertWindow.getTextFieldValue(m, 2);

                validateSIMPIN(field2, false);
                break;
            }

            case EVENT_UNLOCK_PUK_VALIDATE:
            {
                IPCMessage m = (IPCMessage)e.argument;
                String field1 = TextInputAlertWindow.getTextFieldValue(m, 1);
                String field2 = TextInputAlertWindow.getTextFieldValue(m, 2);

                simUnlockPUK_Start(mPUKcode, field1, field2);
                break;
            }

            // A deferred login stops authenticating, marks the password as missing and, under mode
            // 2, shows the optional registration alert again.
            case EVENT_DEFER_LOGIN:
                mIsAuthenticating = false;
                mMissingPassword = true;
                if(mAuthMode == 2)
                    showOptionalRegistrationScreen(mFixedUsername);
                break;

            case EVENT_LAUNCH_REGISTRATION:
                // Mode 1 is set before launching, so a login started later from registration uses
                // the full-screen progress path.
                mAuthMode = 1;
                launchRegistration();
                break;

            case EVENT_SHOW_LOGIN:
                showLoginScreen((String)e.argument, false);
                break;

            case EVENT_START_VALIDATE_SERVICE:
                // Boot is marked finished before service validation, so radio-reset SIM checks are
                // accepted from then on.
                synchronized(sLock)
                {
                    mBootAuthFinished = true;
                }
                startValidateService();
                break;

            case EVENT_BOOT_VALIDATION:
                validateBoot();
                break;

            case EVENT_AUTH_UPGRADE_CLEANUP_OLD_DATA:
                // The new-device flag is set before user data is cleared and the device reboots,
                // so the next service validation shows the activation screen.
                Settings.setNewDevice(true);
                SysApp.clearUserDataAndReboot();
                break;

            // timer
            case Event.EVENT_TIMER:
            {
                // Only TimerContext arguments are handled: type 1 is the SIM poll and type 2 hides
                // the login progress window.
                if(e.argument instanceof TimerContext)
                {
                    TimerContext context = (TimerContext)e.argument;
                    switch(context.mType)
                    {
                        // SIM poll
                        case 1:
                        {
                            boolean onRadioReset = false;
                            if(context.mData > 0)
                                onRadioReset = true;
                            // The counter grows before each new check, and validateSIM compares it
                            // with the retry limit.
                            mSIMRetryCounter++;
                            validateSIM(onRadioReset);
                            break;
                        }

                        // hide the login progress window
                        case 2:
                            hideLoginProgressWindow();
                            break;

                        default:
                            break;
                    }
                }
                break;
            }

            case Event.EVENT_APP_NETWORK:
                networkEvent(e.argument);
                break;

            case EVENT_START_BOOT_VALIDATION:
                startValidateBoot();
                break;

            case EVENT_CHECK_PRIVACY_LOCK:
                checkPrivacyLock();
                break;

            case EVENT_START_VALIDATE_SIM:
                startValidateSIM(false);
                break;

            case EVENT_VALIDATE_SIMRADIO_RESET:
            {
                // Radio resets before boot validation has finished are ignored and reported as
                // handled.
                synchronized(sLock)
                {
                    if(!mBootAuthFinished)
                        return true;
                }
                // A radio reset gets the full poll budget again.
                mSIMRetryCounter = 0;
                startValidateSIM(true);
                break;
            }

            case EVENT_QUICK_LOGIN:
            case EVENT_LOGIN_TRY_AGAIN:
            {
                // Both events log in again with the pending or stored password, without an
                // identity check.
                doValidateService(false);
                break;
            }
            case EVENT_LOGIN_GET_USER_NAME_AND_PASSWORD:
            {
                IPCMessage m = (IPCMessage)e.argument;
                // A missing reply is treated as empty fields.
                if(m != null)
                {
                    mPromptUsername = TextInputAlertWindow.getTextFieldValue(m, 3);

                    mPassword = TextInputAlertWindow.getTextFieldValue(m, 2);
                }
                else
                {
                    mPromptUsername = null;
                    mPassword = null;
                }

                // Both values are required; if either is empty, both are cleared and an empty
                // dialog is shown again.
                if(StringUtils.isEmpty(mPromptUsername) ||
                   StringUtils.isEmpty(mPassword) )
                {
                    mPromptUsername = null;
                    mPassword = null;

                    showLoginScreen(null, false);
                    break;
                }

                // Under mode 1 a full-screen progress view is used and the registration app is
                // marked to close on success; other modes use the progress window.
                if (mAuthMode == 1)
                {
                    if(mLoginProgressScreen == null)
                        mLoginProgressScreen = new LoginProgressScreen();

                    mLoginProgressScreen.show();
                    mPendingCloseRegistrationApp = true;
                }
                else
                    showLoginProgressWindow();

                // Passing true asks doValidateService to attach the EVENT_LOGIN_ERROR callback.
                doValidateService(false, true);
                break;
            }

            case EVENT_LOGIN_GET_PASSWORD:
            {
                IPCMessage m = (IPCMessage)e.argument;
                if(m != null)
                {
                    mPassword = TextInputAlertWindow.getTextFieldValue(m, 2);
                    // A null field becomes "" so the length test below can run.
                    if(mPassword == null)
                        mPassword = "";
                }
                else
                {
                    mPassword = "";
                }

                if(mPassword.length() == 0)
                {
                    showLoginScreen(mFixedUsername, false);
                    break;
                }

                if (mAuthMode == 1)
                {
                    if(mLoginProgressScreen == null)
                        mLoginProgressScreen = new LoginProgressScreen();

                    mLoginProgressScreen.show();
                    mPendingCloseRegistrationApp = true;
                }
                else
                    showLoginProgressWindow();

                // This login has no error callback, so its outcome arrives only through
                // networkEvent.
                doValidateService(false);
                break;
            }

            case EVENT_END_VALIDATE_SERVICE:
            {
                validateServiceFinished();
                break;
            }

            case EVENT_CANCEL_LOGIN:
            {
                // Cancelling marks the password as missing, hides the progress window and then
                // cancels the login in progress.
                mIsAuthenticating = false;
                mMissingPassword = true;
                hideLoginProgressWindow();

                Service.cancelLogin();
                break;
            }

            case EVENT_SHOW_LOGIN_PROGRESS:
            {
                if (mLoginProgressScreen != null && !mLoginProgressScreen.isVisible())
                    mLoginProgressScreen.show();
                break;
            }

            case EVENT_IDENTITY_CHECK_ERROR:
            {
                mIsAuthenticating = false;

                // Only a callback with an error above 0 arms a new identity check.
                if (e instanceof ServiceCallbackEvent && ((ServiceCallbackEvent)e).getError() > 0)
                {
                    synchronized(sIdentityCheckLock)
                    {
                        mNeedIdentityCheck = true;
                    }
                }
                break;
            }

            case EVENT_LOGIN_ERROR:
            {
                // Login errors are acted on only under mode 1; under other modes the event is
                // ignored.
                if (mAuthMode == 1)
                {
                    Service.cancelLogin();

                    if(mLoginProgressScreen != null &&
                       mLoginProgressScreen.isVisible())
                        mLoginProgressScreen.hide();

                    mIsAuthenticating = false;
                    // Only one login error alert is kept at a time.
                    if(e instanceof ServiceCallbackEvent && mLoginErrorAlert == null)
                        mLoginErrorAlert = NoServiceErrorHandler.AlertHandleError
                                (((ServiceCallbackEvent)e).getError(), null, true);
                }
                break;
            }

            case EVENT_PIN_UNLOCK_DONE:
            {
                PhoneException pe = (PhoneException)e.argument;
                boolean cached = false;
                // Non-zero data marks an unlock that used the cached PIN.
                if(e.data != 0)
                    cached = true;
                simUnlockPINDone(pe, cached);
                break;
            }

            case EVENT_PUK_UNLOCK_DONE:
                simUnlockPUKDone((PhoneException)e.argument);
                break;

            case EVENT_NET_PINDONE:
                netPINDone((PhoneException)e.argument);
                break;

            default:
                handled = super.receiveEvent(e);
        }
        return handled;
    }


    // Funnel for identity check and login results
    public void networkEvent(Object arg)
    {
        // An identity check result replaces the mode with its action, resets the extension and
        // closes the activation screen and any open login window before the action is applied.
        if (arg instanceof IdentityCheckResult)
        {
            IdentityCheckResult icr = (IdentityCheckResult)arg;

            mAuthMode = icr.GetAction();
            mAuthModeExt = -1;

            if(mActivationScreen != null &&
               mActivationScreen.isVisible())
            {
                mActivationScreen.hide();
                mActivationScreen = null;
            }

            mFixedUsername = icr.GetCurrentUser();
            // A missing user name is stored as "".
            if (mFixedUsername != null)
                Settings.setUserName(mFixedUsername);
            else
                Settings.setUserName("");
            if (mLoginWindow != null && mLoginWindow.isVisible())
                mLoginWindow.hide();
            // The login error alert stays up only when the action is -1.
            if (mAuthMode != -1)
                hideLoginErrorAlert();

            switch (mAuthMode)
            {
                case -1:
                {
                    // Action -1 stops authenticating and arms another identity check.
                    mIsAuthenticating = false;

                    synchronized(sIdentityCheckLock)
                    {
                        mNeedIdentityCheck = true;
                    }
                    break;
                }

                case 0:
                {
                    // Action 0 logs in straight away when a password is stored and otherwise asks
                    // for one.
                    if(StringUtils.isEmpty(Settings.getPassword()))
                        showLoginScreen(mFixedUsername, false);
                    else
                        sMe.sendEvent(new Event(sMe, EVENT_QUICK_LOGIN));

                    break;
                }

                case 1:
                {
                    launchRegistration();
                    break;
                }

                case 2:
                {
                    // Action 2 clears the stored password before showing the optional registration
                    // alert; action 3 clears it and asks for it.
                    Settings.setPassword("");
                    showOptionalRegistrationScreen(mFixedUsername);
                    break;
                }
                case 3:
                    Settings.setPassword("");
                    showLoginScreen(mFixedUsername, false);
                    break;
                case 4:
                {
                    // Action 4 shows an alert on a device that has been set up before and opens
                    // the login dialog on a new one.
                    if (!isNewDevice())
                    {
                        mMissingPassword = true;
                        AlertWindow sysAlert =
                            SysApp.sSysApp.getAlert(-10065, this);
                        sysAlert.show();
                    }
                    else
                        showLoginScreen(mFixedUsername, false);
                    break;
                }

                default:
                    break;
            }
        }

        // result of a login request
        else if(arg instanceof ServiceLoginResult)
        {
            // Each login result hides the progress screen and login window, and every result
            // except -3 also removes the error alert; mIsAuthenticating is cleared at the end
            // whatever the result.
            ServiceLoginResult slr = (ServiceLoginResult)arg;

            short result = slr.GetResult();

            if(mLoginProgressScreen != null &&
               mLoginProgressScreen.isVisible())
            {
                mLoginProgressScreen.hide();
            }

            if(mLoginWindow != null && mLoginWindow.isVisible())
                mLoginWindow.hide();

            if(result != -3)
                hideLoginErrorAlert();

            switch(result)
            {
                // Results -5 to -8 mark the account as deactivated, reset the mode, clear browser
                // connection info and show the server's explanation.
                case -8:
                case -7:
                case -6:
                case -5:
                {
                    // account deactivated
                    hideLoginProgressWindow();

                    mAuthenticated = false;
                    mAuthMode = 0;
                    mAuthModeExt = -1;

                    Settings.clearBrowserConnectionInfo();
                    Settings.setAccountDeactivated(true);

                    String explanation = slr.GetExplanation();
                    AlertWindow sysAlert =
                        ResourceDatabase.getSysAlert(-8030);
                    sysAlert.setMessage(explanation);
                    sysAlert.show();
                    break;
                }

                case -4:
                {
                    // Result -4 under mode 1 clears the password and opens an empty dialog flagged
                    // as a failed attempt; under other modes it runs a new identity check.
                    if (mAuthMode == 1)
                    {
                        Settings.setPassword("");
                        mMissingPassword = true;
                        mAuthenticated = false;

                        showLoginScreen("", true);
                    }
                    else
                        doValidateService(true);
                    break;
                }

                case -3:
                {
                    // Result -3 shows error alert 12 only if the progress window was still
                    // visible, and at most one such alert.
                    if(mLoginProgressWindow != null &&
                       mLoginProgressWindow.isVisible())
                    {
                        hideLoginProgressWindow();
                        if(mLoginErrorAlert == null)
                            mLoginErrorAlert =
                                NoServiceErrorHandler.AlertHandleError(12, null, true);
                    }
                    break;
                }

                case -2:
                {
                    // incorrect password
                    hideLoginProgressWindow();
                    // Result -2 clears the stored password and connection info and asks again with
                    // the known user name.
                    Settings.setPassword("");
                    mMissingPassword = true;
                    Settings.clearBrowserConnectionInfo();
                    mAuthenticated = false;

                    showLoginScreen(mFixedUsername, true);

                    break;
                }

                case -1:
                {
                    // Result -1 clears the same data and shows an alert, using the server's
                    // explanation when one is given.
                    Settings.setPassword("");
                    mMissingPassword = true;
                    Settings.clearBrowserConnectionInfo();
                    mAuthenticated = false;

                    AlertWindow sysAlert =
                        ResourceDatabase.getSysAlert(-11184, this);
                    String explanation = slr.GetExplanation();

                    if(!StringUtils.isEmpty(explanation))
                        sysAlert.setMessage(explanation);
                    sysAlert.show();
                    break;
                }

                case 0:
                {
                    // login succeeded
                    byte[] locationKey = slr.GetNewLocationKey();
                    if (locationKey != null)
                        Settings.setByteValue("location_key", locationKey);

                    mAuthenticated = true;
                    mMissingPassword = false;

                    // A successful login lifts a deactivation flag left from earlier and clears
                    // connection error 15, the code getAuthenticationError reports for it.
                    if (Settings.getAccountDeactivated())
                    {
                        Settings.setAccountDeactivated(false);
                        Service.clearConnectionErrorOfType(15);
                    }

                    NoServiceErrorHandler.removeLoginErrorMarqueeAlert();

                    // Only if the active app is the registration bundle is it sent back to the
                    // launcher.
                    if(mPendingCloseRegistrationApp)
                    {
                        Application curApp = Screen.getActiveAppWindow().getApplication();
                        if(curApp.getBundle() == Registrar.getRegistrationBundle())
                            curApp.returnToLauncher();
                    }

                    // The privacy lock setting is switched on after the first successful login.
                    if (!Settings.getBooleanValue("allow_privacy_lock", false))
                        Settings.setBooleanValue("allow_privacy_lock", true);

                    // Modes other than 1 and 4 turn the progress window into a finished message
                    // and hide it with a timer; modes 1 and 4 show a confirmation alert.
                    if(mAuthMode != 4 && mAuthMode != 1)
                    {
                        if(mLoginProgressWindow != null &&
                           mLoginProgressWindow.isVisible())
                        {
                            mLoginProgressWindow.stop();
                            mLoginProgressWindow.setProgressText(Strings.get(-9123));
                            // hide the progress window after a second
                            new Timer(1000, false, this, new TimerContext(2)).start();
                        }
                    }
                    else
                    {
                        hideLoginProgressWindow();

                        AlertWindow sysAlert =
                            ResourceDatabase.getSysAlert(-11185, this);
                        sysAlert.setMessageFormatText(Strings.get(-9752));
                        String alertLabel;
                        // Example: mode 4, or mode 1 after doValidateService set the extension to
                        // 4, selects the second title.
                        if(mAuthMode != 4 && mAuthModeExt != 4)
                            alertLabel = Strings.get(-9162);
                        else
                            alertLabel = Strings.get(-9337);
                        sysAlert.setTitle(alertLabel);
                        sysAlert.show();
                    }

                    // Modes 1, 2 and 4 fall back to 0 after success, while 0 and 3 stay as they
                    // are.
                    if(mAuthMode != 0 && mAuthMode != 3)
                    {
                        mAuthMode = 0;
                        mAuthModeExt = -1;
                    }

                    // Tell the observers we are now logged on
                    Application.getCurrentApp().sendEvent(new Event(sMe,
                        EVENT_END_VALIDATE_SERVICE));
                    break;
                }

                default:
                    break;
            }

            mIsAuthenticating = false;
        }
    }
    static void debugInfo(String s)
    {
    }

    /**
     * Called only through init; it sets caching to allowed when the key is unset, loads the shared
     * icons and registers for network replies.
     */
    Authentication()
    {
        Application a = Application.getCurrentApp();
        mCachedPIN = null;

        if(Settings.getIntValue(ALLOW_CACHE_PIN_KEY, -1) == -1)
            setAllowCachePIN(1);

        // load the shared alert icons once
        if(sErrorAlertIcon == null)
        {
            sErrorAlertIcon = Bitmaps.get(ID_ICON_CAUTION);
            sUseKeyboardIcon = Bitmaps.get(ID_ICON_KEYBOARD_MEDIUM);
            sLockedIcon = Bitmaps.get(ID_ICON_LOCKED);
        }

        // Registers this listener with the current application for two network handler codes, so
        // their replies reach this instance.
        NetworkObject.registerHandler(46, a, this);

        NetworkObject.registerHandler(44, a, this);
    }
}
