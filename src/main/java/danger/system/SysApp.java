/*
 * Runs the system application that owns device-wide behaviour. That covers key guard and privacy
 * lock, backlight and low-battery warnings, power and key-guard key holds, scheduled sound-profile
 * switching, SIM insertion and removal, auto sync of data stores from the service, and metered
 * reporting of cell location. Most public static entry points only post an event to the single
 * instance held in sSysApp, and receiveEvent then fans the work out to timer, alarm, SIM and key
 * guard handlers. The constructor must run before resume, which builds the timers that the loop in
 * run() waits on. The key guard, flash-save and auto-sync timers share sSysApp as their monitor,
 * and code that changes them calls notify() so the loop recomputes its wait.
 */
package danger.system;

import danger.SystemStrings;
import danger.app.Alarm;
import danger.app.AlarmDispatcher;
import danger.app.Application;
import danger.app.Bundle;
import danger.app.DataStore;
import danger.app.Dispatcher;
import danger.app.Event;
import danger.app.HotKeyManager;
import danger.app.IPCMessage;
import danger.app.PhotoGallery;
import danger.app.Registrar;
import danger.app.ResourceDatabase;
import danger.app.ResourceEvents;
import danger.app.ResourceIDs;
import danger.app.SettingsDB;
import danger.app.SettingsDBException;
import danger.app.Timer;
import danger.audio.AudioManager;
import danger.audio.Meta;
import danger.audio.ProfileGallery;
import danger.internal.Date;
import danger.internal.StringResources;
import danger.internal.TimeZone;
import danger.io.BackingStoreTransaction;
import danger.io.GenericAppResponse;
import danger.io.NetworkObject;
import danger.io.Response;
import danger.io.Service;
import danger.io.ServiceObjects.CellUpdate;
import danger.io.ServiceObjects.ServiceTimeSettings;
import danger.io.Storable;
import danger.sleep.Sleep;
import danger.ui.AlertWindow;
import danger.ui.Bitmap;
import danger.ui.EventManager;
import danger.ui.Font;
import danger.ui.NotificationManager;
import danger.ui.Screen;
import danger.ui.TitleBar;
import danger.ui.Window;
import danger.util.DEBUG;
import danger.util.ServiceTime;
import danger.util.ShortcutDictionary;
import danger.util.ShortcutRules;
import danger.util.StringUtils;

import java.util.Vector;

public class SysApp extends danger.app.Application
        implements SystemStrings, ResourceIDs, ResourceEvents, StringResources
{
    /**
     * Drives auto sync in run(). It is inactive until notifyAutoSync arms it, and doAutoSync
     * deactivates it again before each sync.
     */
    private SystemTimer         mAutoSyncTimer;
    /**
     * System time of the last auto sync; notifyAutoSync uses it as the base for the next absolute
     * timeout.
     */
    private int                 mLastAutoSyncTime;
    /**
     * Expires after sKeyGuardDelay of inactivity. resetKeyGuardTimeout pushes it back, and run()
     * enters key guard once it has expired.
     */
    private SystemTimer         mKeyGuardTimer;
    /**
     * Re-armed to SAVING_TO_FLASH_TIMEOUT whenever run() finds it expired and calls
     * Settings.save().
     */
    private SystemTimer         mSavingToFlashTimer;
    /**
     * Set by enterLockMode(Event); exitKeyGuardMode posts it once and then clears it.
     */
    private Event               mKeyGuardScreenExitCallBackEvent;
    /**
     * Set by launchRegistrationOnExitKeyGuard. It makes the next exitKeyGuardMode hand off to
     * registration instead of restoring an app.
     */
    private boolean             mLaunchRegistrationOnExitKeyGuard;
    /**
     * Bundle suspended when key guard began; exitKeyGuardMode brings it back to the foreground.
     * Null means exitKeyGuardMode falls back to the chooser.
     */
    private Bundle              mLastFrontmostApp;
    /**
     * Opened lazily by getSystemInfoSetting and cached here.
     */
    private SettingsDB          mSystemInfo;
    
    public SysApp()
    {
        // initFields runs first so that the cell lock and send interval exist before the instance
        // is published in sSysApp for the static cell methods.
        initFields();
        
        mLaunchRegistrationOnExitKeyGuard = false;
        mSuppressSimRemovedEvent = false; // will ignore the next SIM removed event
        // Published as the singleton that every static helper posts to. sSysAppThread records the
        // constructing thread, which keyGuardMode_UnguardAndShowPrivacyLockScreen refuses to run
        // on.
        SysApp.sSysApp = this;
        SysApp.sSysAppThread = Thread.currentThread();
        // Registers this app for network objects of these class IDs; networkEvent switches on
        // class IDs to handle them.
        NetworkObject.registerHandler(11, this, this);
        NetworkObject.registerHandler(63, this, this);
        NetworkObject.registerHandler(27, this, this);
        NetworkObject.registerHandler(66, this, this);
        NetworkObject.registerHandler(29, this, this);
        NetworkObject.registerHandler(42, this, this);
        NetworkObject.registerHandler(68, this, this);
        NetworkObject.registerHandler(74, this, this);
        // Upper bound for the key guard delay: 15 minutes on monochrome screens and 120 minutes on
        // colour ones. restoreSystemSettings and setKeyGuardDelay clamp to it, so it must be set
        // before resume.
        if (!danger.ui.Screen.isColor()) // only when we support B&W devices
            kMaxKeyguardDelay = 15*60*1000;
        else
            kMaxKeyguardDelay = 120*60*1000;
        // register the system services
        SysAppServices.register();
    }

    
    /**
     * Second stage of startup. It brings up service, UI and settings state, creates the timers,
     * and starts the alarm dispatcher and background threads. It then chooses between a first-time
     * full sync from the service and a normal incremental auto sync. Order matters:
     * restoreSystemSettings must fill sKeyGuardDelay before mKeyGuardTimer is built from it.
     */
    public void resume()
    {
        // initialize Service and NetworkStatus...
        Service.initialize();
        NetworkStatus.initialize();
        
        TitleBar.getInstance(); // initialize title bar.
        // Sleep handler that shows the key guard and privacy lock screens; this class drives it by
        // sending it events.
        sKeyGuardHandler = new Sleep();
        mAutoSyncTimer = new SystemTimer();
        // Starts inactive so run() ignores the auto-sync timer until notifyAutoSync arms it.
        mAutoSyncTimer.setInactive(true);
        mLastAutoSyncTime = Hardware.getSystemTime();
        restoreSystemSettings();
        mKeyGuardTimer = new SystemTimer(sKeyGuardDelay);
        mSavingToFlashTimer = new SystemTimer(SAVING_TO_FLASH_TIMEOUT);

        // one-shot timer for metered cell info sends
        mCellSendInfoTimer = new Timer(mCellSendIntervalSecs, false, this,
                                              SysApp.TIMER_CELL_SEND_INFO, null);
        NotificationManager.initialize();
        ShortcutDictionary.initialize();
        DeviceInfo.init();
        CustomerCareTools.init();
        
        mAlarmDispatcher = new AlarmDispatcher();
        // The alarm dispatcher runs on its own named thread.
        new Thread(mAlarmDispatcher, "SysApp:AlarmDispatcher").start();
        new SysAppThread(this).start();
        NoServiceErrorHandler.init();
        Authentication.init();
        // A device with no nonzero AutoSyncd value in the SysInfo database requests a full sync
        // from the service when a 5-second one-shot timer fires. Otherwise uploads to the service
        // are allowed at once and an incremental sync is scheduled.
        if (!hasAutoSyncdInternal()) {
            newTimer(AUTO_SYNC_TIMER, false, TIMER_AUTO_SYNC_FROM_SERVICE).start();
        }
        else {
            DataStore.allowAutoSyncToService(true);
            needAutoSync();
        }

        // A repeating 500 ms pulse that drives backlight timeout and low-battery beeps through
        // periodicPulse.
        newTimer(PERIODIC_PULSE_INTERVAL, true, TIMER_PERIODIC_PULSE).start();
        
        // The gallery is created for every value except exactly 1, so a missing setting (read as
        // -1) still creates it.
        if (Settings.getIntValue("use_new_image_browser", -1) != 1)
        {
            // this is not needed for the new image browser
            PhotoGallery.instance();
        }
        
        TimeZone.init();
        AudioManager.initializeFromSysApp();
        // Schedules the alarms for the sound-profile switch times from the current preferences.
        SysApp.resetMuteAlarms();
        // The radio bug report dispatcher is built here only when reporting is enabled;
        // sendRadioReport(int) can build it later through INIT_RADIO_REPORT_THREAD.
        if (sendRadioReport()) {
            initRadioBugReportDispatcher();
        }
        Registrar.isSysAppReady();        
    }

    // internal methods
    
    private final void restoreSystemSettings()
    {
        // Loads persisted preferences into the static caches. KGDL defaults to 300000 ms and is
        // clamped to MIN_KEYGUARD_DELAY..kMaxKeyguardDelay, so a stored 60000 becomes 120000.
        EventManager.registerForPreferencesChangedEvent(this);
        Preferences.init();

        sBacklightAutoOn = automaticBacklight();
        // The backlight preference is stored in seconds and cached in milliseconds for
        // periodicPulse; for example, 15 becomes 15000.
        sBacklightDelay = getBacklightDelay() * 1000;
        sKeyGuardDelay = danger.internal.Math.clamp(Preferences.getIntValue("KGDL", 300000),
                MIN_KEYGUARD_DELAY, kMaxKeyguardDelay); 
        Sleep.setDeepSleepEnabled(Preferences.getBooleanValue("DSEN", true));
        Sleep.setDeepSleepInitialTimeout(Preferences.getIntValue("DSDL", 600));
        
        // restore the timezone from the Settings DB
        
        int tz = Settings.getIntValue("TMZN", 0);
        // A stored zone of 0 counts as unset, and the default zone is left unchanged.
        if(tz != 0) {
            TimeZone.setDefault(tz);
            TimeZone.hasBeenRestored();
        }
    }
    
    
    /**
     * Idempotent. The first call creates the report listener and a dispatcher thread that forwards
     * network and radio error events to it; later calls return at once.
     */
    private final void initRadioBugReportDispatcher()
    {
        if (sRadioBugReport != null)
            return;
        sRadioBugReport = new RadioBugReport();
        sNetworkErrorDispatcher = new Dispatcher();
        sNetworkErrorDispatcher.setDefaultListener(sRadioBugReport);
        new Thread(sNetworkErrorDispatcher, "SysApp:RadioBugDispatcher").start();
    }
    
    /**
     * Identity comparison against the singleton.
     */
    public static boolean isSysApp(Application app)
    {
        return app == sSysApp;
    }
    
    public AlarmDispatcher getAlarmDispatcher()
    {
        return mAlarmDispatcher;
    }
    
    /**
     * Central dispatcher for events posted to this app by its static helpers and by the system.
     * Returns true for events it consumed; unknown types fall through to Application.receiveEvent.
     */
    public boolean receiveEvent(Event event)
    {
        int type = event.type;
        switch (type)
        {
          case -40006:
            Authentication.hideAlert();
            // The reboot is not done inline; it is scheduled 100 ms later through TIMER_REBOOT,
            // which handleTimer turns into Hardware.reboot().
            new Timer(100, false, sSysApp, TIMER_REBOOT, null).start();
            break;

          case -40001:
            powerOff();
            break;

          case -54:
            // Reloads shortcut, hot key and sound profile data from storage.
            ShortcutDictionary.reload();
            ShortcutRules.getInstance().restore();
            HotKeyManager.restore();
            ProfileGallery.load();
            break;

          case -48:
            return receiveSimEvent(event);

          case -26:
            // Timer events carry the timer ID in data and the time since boot in timestamp;
            // handleTimer passes the timestamp on to periodicPulse.
            return handleTimer(event.data, event.timestamp);

          case EVENT_BEEP_REJECTED:
            Meta.play(1879048194);
            break;

          case EVENT_CLOSE_NET_STAT_DIALOG:
            NetStatDialog.close();
            break;

          case EVENT_DEACTIVATE_BACKLIGHT:
            Hardware.setBacklight(false);
            break;
            
          case EVENT_DISPLAY_NET_STAT_DIALOG:
            NetStatDialog.display();
            break;
            
          case EVENT_DISPLAY_SCREEN_CONTROLS:
            ScreenControlsWindow.create();
            activateBacklight();
            break;
            
          case EVENT_DISPLAY_SOUND_CONTROLS:
            // Requests that arrive before checkSoundProfileOnBoot has set
            // sCheckSoundProfileOnBootDone are dropped, not queued.
            if (sCheckSoundProfileOnBootDone)
                SoundControlsWindow.create();
            break;

          case EVENT_BRING_SOUND_CONTROLS_TO_FRONT:
            SoundControlsWindow.bringToFront();
            break;
            
          case EVENT_ENTER_KEY_GUARD_MODE:
            privateEnterKeyGuardMode();
            break;
            
          case EVENT_ENTER_LOCK_MODE:
            privateEnterLockMode();
            break;
            
          case EVENT_EXIT_KEY_GUARD_MODE:
            exitKeyGuardMode();
            break;
            
          case EVENT_KEY_GUARD_KEY_HELD:
            // Posted by updateKeyGuardKeyState after the key is held for
            // KEY_GUARD_KEY_HOLDING_INTERVAL. It tells the Sleep handler the button is down and
            // enters key guard at once.
            Meta.play(1879048195);
            sKeyGuardHandler.keyGuardButtonHeld(true);
            privateEnterKeyGuardMode();
            break;
            
          case EVENT_KEY_GUARD_KEY_RELEASED:
            sKeyGuardHandler.keyGuardButtonHeld(false);
            break;
            
          case EVENT_KEY_GUARD_MODE_UNGUARD:
            // Restarts the inactivity timers and wakes the Sleep handler so that it leaves key
            // guard.
            resetKeyGuardTimeout();
            sKeyGuardHandler.sendEvent(new Event(Sleep.EVENT_WAKEUP));
            break;
            
          case EVENT_KEY_GUARD_MODE_HANDLE_INCOMING_PHONE_CALL:
            // When not locked there is nothing to do. With security enabled, the lock screens are
            // hidden only when a phone bundle exists and the device is not woken; without security
            // the handler is simply woken.
            if (!sKeyGuardHandler.inKeyGuardOrPrivacyLock())
                return true;
            if (Security.isSecurityEnabled())
            {
                if (Registrar.getPhoneBundle() != null)
                    sKeyGuardHandler.hideAllScreens();
                break;
            }
            else
                sKeyGuardHandler.sendEvent(new Event(Sleep.EVENT_WAKEUP));
            break;
            
          case EVENT_KEY_GUARD_MODE_REFRESH:
            sKeyGuardHandler.refreshScreen();
            break;
            
          case EVENT_KEY_GUARD_MODE_REMOVE_ALERT:
            sKeyGuardHandler.removeKeyGuardScreenAlert();
            break;
            
          case EVENT_KEY_GUARD_MODE_UPDATE_ALERT:
          {
            // Unpacks the four values in the order updateKeyGuardScreenAlert added them: two
            // messages, then two bitmaps.
            Vector args = (Vector) event.argument;
            String msg1 = (String) args.elementAt(0);
            String msg2 = (String) args.elementAt(1);
            Bitmap bitmap1 = (Bitmap) args.elementAt(2);
            Bitmap bitmap2 = (Bitmap) args.elementAt(3);
            sKeyGuardHandler.updateKeyGuardScreenAlert(msg1, msg2, bitmap1, bitmap2);
            break;
          }
          case EVENT_NOTIFY_AUTO_SYNC:
            notifyAutoSync();
            break;
            
          case EVENT_ACTIVATE_BACKLIGHT:
            // Ordinary backlight requests are ignored during key guard, while the
            // EVENT_ACTIVATE_BACKLIGHT_EVEN_IN_KEYGUARD case below skips that check. Both restart
            // the inactivity count first, so periodicPulse measures from now.
            if (!sKeyGuardHandler.inKeyGuardMode())
            {
                resetBacklightInactivity();
                Hardware.setBacklight(true);
            }
            break;
          case EVENT_ACTIVATE_BACKLIGHT_EVEN_IN_KEYGUARD:
              resetBacklightInactivity();
              Hardware.setBacklight(true);
              break;
              
          case -27:
            // Alarm events are handled and consumed here without reaching the superclass.
            handleAlarm(event);
            return true;
            
          case EVENT_UPDATE_TITLEBAR_CLOCK:
            Clock.update();
            break;

          case INIT_RADIO_REPORT_THREAD:
            // Creates the dispatcher here, then still passes the event on to the superclass.
            initRadioBugReportDispatcher();
            return super.receiveEvent(event);
            
          case EVENT_SHOW_FPLMNONLY_PROMPT:
          {
            DEBUG.p("Displaying 'Only FPLMN Available' Prompt");
            String numeric = (String) event.argument;
          
            // Only one prompt is shown at a time; while one is up, new requests are ignored even
            // if they carry a different numeric value. Control 1 of the alert posts
            // EVENT_FPLMN_PROMPT_CONNECT with the numeric string.
            if (mFPLMNOnlyPrompt == null)
            {
                mFPLMNOnlyPrompt =
                    ResourceDatabase.getSysAlert(-11186, this);
                mFPLMNOnlyPrompt.setEventForControlWithID(1,
                                                          new Event(EVENT_FPLMN_PROMPT_CONNECT, 0, 0, numeric));
                mFPLMNOnlyPrompt.show();
            }
            break;
          }
            
          case EVENT_HIDE_FPLMNONLY_PROMPT:
            // Clearing the field lets the next show request create a fresh prompt.
            if (mFPLMNOnlyPrompt != null)
            {
                mFPLMNOnlyPrompt.hide();
                mFPLMNOnlyPrompt = null;
            }
            break;
            
          case EVENT_FPLMN_PROMPT_CONNECT:
          {
            String numeric = (String) event.argument;
            DEBUG.p("FPLMNPromptConnect: connecting to " + numeric);
            // Completion arrives later as EVENT_FPLMN_SELECT_COMPLETE, with an ATDriverAsyncResult
            // as its argument.
            Hardware.getPhoneInterface().selectForbiddenOperator(
                                  numeric, 
                                  new Event(SysApp.this, EVENT_FPLMN_SELECT_COMPLETE));
            break;
          }
          
          case EVENT_FPLMN_SELECT_COMPLETE:
          {
            ATDriverAsyncResult result = (ATDriverAsyncResult) event.argument;
            // A non-null error shows an alert; success shows nothing.
            if (result.mError != null)
                ResourceDatabase.getSysAlert(-11187).show();
            break;
          }
          case EVENT_CLEAR_DATA_AND_REBOOT:
          {
            // Marks all data stores for discard and drops authentication. It then sleeps 2 seconds
            // on the handling thread before rebooting, so other events wait during that time.
            DataStore.discardAllOnReboot();
            Settings.clearAuthenticationInfo();
            try { Thread.sleep(2000); } catch (InterruptedException e) { }
            Hardware.reboot();
            break;
          }          
          case EVENT_RETURN_TO_REGISTRATION:
          {
              // Launches the registration bundle and then resumes it.
              Bundle regBundle = Registrar.getRegistrationBundle();
              Application.launchApp(regBundle);
              regBundle.resume();
              break;
          }
            
          case EVENT_SHOW_CONFIRM_POWER_OFF_DIALOG:
              showConfirmPowerOffDialog();
              break;

            // cell app: handlers for cell location functionality.
          case EVENT_SEND_CELL_INFO:
              sendCellInfoMetered();
              break;


          default:
            return super.receiveEvent(event);
        }
        
        return true;
    }

    /**
     * Returns null if the singleton is not yet published; the callers in resume run after the
     * constructor has set it.
     */
    private final Timer newTimer(int delay, boolean repeat, int which)
    {
        if (sSysApp == null)
            return null;
        return new Timer(delay, repeat, sSysApp, which, null);
    }

    public static void showConfirmPowerOffDialog()
    {
        // Fetches the alert each time and keeps it in s_confirmPowerOffAlert, so
        // updatePowerSwitchState can tell whether it is already visible.
        s_confirmPowerOffAlert = ResourceDatabase.getSysAlert(-10064, sSysApp);
        s_confirmPowerOffAlert.show();
    }

    private final boolean receiveSimEvent(Event event)
    {
        // If key guard is on, it is released first, whether or not SIM alerts are enabled.
        if (SysApp.inKeyGuardMode())
        {
            SysApp.sSysApp.sendEvent(new Event(EVENT_KEY_GUARD_MODE_UNGUARD));
        }
        
        // With SIM alerts disabled, the event is consumed without any other action.
        if (sSIMAlertEnabled)
        {
            if (Hardware.isSIMPresent())
            {
                // SIM: INSERTED
                // Suppress false SIM insertion events: query the presence
                // of the SIM several more times and only take action if it
                // is still detected every time.
                int countNumDetected = 1;
                System.err.println("SIM: inserted");
                // Polls ten times, 200 ms apart, blocking this thread for about 2 seconds. If any
                // poll finds no SIM, the insertion is dropped and the suppression flag is set so
                // the removal event that follows is ignored once.
                for(int nCounter=0;nCounter<10;nCounter++){
                    try {
                        Thread.sleep(200L);
                    }
                    catch(InterruptedException e) {}
                    if (Hardware.isSIMPresent() == false) {
                        countNumDetected = 0;
                        this.mSuppressSimRemovedEvent=true;
                        break;
                    }
                }
                if (countNumDetected > 0) {
                    showAlert(-11190, this);
                }
                else {
                    System.err.println("SIM: false alarm");
                }
            }
            else
            {
                System.err.println("SIM: removed");
                // A single removal is swallowed after a false insertion. Otherwise authentication
                // re-validates the SIM and the phone interface is told it was removed.
                if(this.mSuppressSimRemovedEvent){
                    this.mSuppressSimRemovedEvent=false;
                }
                else {
                    Authentication.simValidation();
                    Hardware.getPhoneInterface().onSIMRemoved();
                }
            }
        }
        
        return true;
    }


    /**
     * Maps a timer ID to its action. It returns false for IDs it does not know, so receiveEvent
     * also reports those as unhandled.
     */
    private final boolean handleTimer(int which, int sinceBoot)
    {
        switch (which)
        {
            case TIMER_PERIODIC_PULSE:
                periodicPulse(sinceBoot);
                return true;

            case TIMER_POWER_OFF:
                Hardware.powerOff();
                return true;

            case TIMER_REBOOT:
                Hardware.reboot();
                return true;
                
            case TIMER_AUTO_SYNC_FROM_SERVICE:
                autoSyncDataFromService();
                return true;
                
                // cell app: handlers for cell location functionality.
            case TIMER_CELL_SEND_INFO:
                // Clearing mCellSendPending lets sendCellInfoMetered arm the timer again.
                sendCellInfo();
                mCellSendPending = false;
                return true;
              
            default:
                return false;
        }
    }
    
    /**
     * Handles service objects, switching on their class ID. Objects that are not Storable, and IDs
     * not listed here, are ignored.
     */
    public void networkEvent(Object event)
    {
        if (event instanceof Storable)
        {
            Storable storable = (Storable) event;
            switch (storable.getClassID())
            {
                case 18:
                    Response response = (Response) storable;
                    // Only responses to backing store transactions are handled; other Response
                    // objects are dropped.
                    if (response.mRequest instanceof BackingStoreTransaction)
                        processBackingStoreResponse(response);
                    break;
                    
                case 27:
                    // Sets the device clock from the last service time sync, refreshes the title
                    // bar clock and restarts the key guard countdown.
                    Hardware.setDate(ServiceTime.getLastSyncTime());
                    Clock.update();
                    resetKeyGuardTimeout();
                    break;
     
                case 29:
                    DeviceInfo deviceInfo = (DeviceInfo) storable;
                    deviceInfo.saveToSettings();
                    break;
                    
                case 66:
                    // use the timezone sent by the service; if it hasn't
                    // set one, request the time settings again.
                     
                    int tz = ServiceTimeSettings.GetLastSyncTimeZone();
                    if (tz != 0) {
                        TimeZone.setDefault(tz);
                        TimeZone.hasBeenRestored();
                        Clock.update();
                    }
                    else {
                        // we didn't get a timezone value
                        ServiceTimeSettings.Send();
                    }
                    break;
                    
                case 63:
                    // Runs the command carried in the customer care object.
                    CustomerCareTools cct = (CustomerCareTools) storable;
                    cct.executeCommand();
                    break;
                    
                case 68:
                    // The service asks whether the user agrees to share the cell location;
                    // askCellInfo decides whether to ask.
                    askCellInfo((CellUpdate) storable);
                    break;
   
                case 74:
                    SystemDialogFromNetwork sysdial = (SystemDialogFromNetwork) storable;
                    (new NetworkSystemDialogHandler(sysdial)).show();
                    break;
            }
        }
    }
    
    /**
     * Shows a permission dialog for a cell-location query from the service. It asks only when the
     * location_query setting is true and the query names exactly the current operator, LAC and
     * cell ID.
     */
    private final void askCellInfo(CellUpdate queryRequest) {
        // if the setting doesn't exist or = false, drop request on floor
        if (!Settings.getBooleanValue("location_query", false)) {
            return;
        }

        // our current settings:
        String oper, lac, cid;
        // Copies the values under the lock so the comparison uses one consistent triple even if
        // setCellInfo runs at the same moment.
        synchronized(mCellLock) {
            oper = mCurOper;
            lac = mCurLac;
            cid = mCurCid;
        }

        // if the current settings don't match; drop the request
        if (!oper.equals(queryRequest.mOper) ||
            !lac.equals(queryRequest.mLac) ||
            !cid.equals(queryRequest.mCid)) {
            return;
        }

        // ok, current settings match.
        // if we were showing another location query window, hide it.  "One query at a time"...
        if (mCellQueryWindow != null) {
            mCellQueryWindow.hide();
        }

        // if we're in keyguard mode, forget it.
        if (SysApp.inKeyGuardMode()) {
            return;
        }
            
        // display dialog asking permission to send cell info:
        mCellQueryWindow = new CellQueryWindow(oper, lac, cid);
        danger.audio.Meta.play(1879048263, 200);
        mCellQueryWindow.show();
    }
    
    
    /**
     * Cancels and rebuilds the three schedule alarms from preferences. It runs at startup and
     * after each schedule alarm fires, so only the next occurrence of each is pending. Delays are
     * in seconds from now.
     */
    public static void resetMuteAlarms() {
        if (sStartMuteAlarm != null)
            sStartMuteAlarm.deactivate();
        sStartMuteAlarm = null;
        if (sEndMuteAlarm != null)
            sEndMuteAlarm.deactivate();
        sEndMuteAlarm = null;
        if (sDayBeginAlarm != null)
            sDayBeginAlarm.deactivate();
        sDayBeginAlarm = null;
        
        if (Preferences.getBooleanValue("WEEKSCHEDENABLED", false)) {
            // getTime() is treated as seconds into the current day, as the comparisons with
            // SWITCHTOTIME below also do, so this is the time left until the day rolls over. At
            // 79200 seconds, the alarm is set 86400 - 79200 = 7200 seconds out.
            int secondsToDayBegin = (1*60*60*24) - (new Date().getTime());
            sDayBeginAlarm = new Alarm(secondsToDayBegin, sSysApp,
                                       ALARM_DAY_BEGIN, null);
            sDayBeginAlarm.activate();
        }
        
        if (Preferences.getBooleanValue("SWITCHTOENABLED", false)) {
            Date d = new Date();
            // Local seconds for now; subtracting this from the target's local seconds gives the
            // alarm delay.
            int myTimeInSecs = d.getDangerTimeLocal();
            int startMuteTime = Preferences.getIntValue("SWITCHTOTIME", 79200);
            
            // if the start mute time has already passed today,
            // schedule it for tomorrow
            if (d.getTime() >= startMuteTime) 
                d.addDays(1);
            
            // Example: at 80000 with a start time of 79200, d moves to tomorrow and its time of
            // day is set to 79200. The delay is then 86400 - 800 = 85600 seconds.
            d.setTime(startMuteTime);
            sStartMuteAlarm = new Alarm(d.getDangerTimeLocal() - myTimeInSecs, sSysApp,
                                              ALARM_SWITCH_TO, null);
            sStartMuteAlarm.activate();
            
            // The switch-back alarm is scheduled only when switch-to is also enabled.
            if (Preferences.getBooleanValue("SWITCHBACKENABLED", false))
            {
                Date dd = new Date();
                int endMuteTime = Preferences.getIntValue("SWITCHBACKTIME", 27000);
                
                // if the end mute time has already passed today,
                // schedule it for tomorrow
                if (dd.getTime() >= endMuteTime)
                    dd.addDays(1);
                
                dd.setTime(endMuteTime);
                // Reuses myTimeInSecs from the outer block, so both delays are measured from the
                // same instant.
                sEndMuteAlarm = new Alarm(dd.getDangerTimeLocal() - myTimeInSecs, sSysApp,
                                    ALARM_SWITCH_BACK, null);
                sEndMuteAlarm.activate();
            }
        }
    }
    
    /**
     * Runs at boot. It compares the schedule state at the stored shutdown time with the state that
     * applies now, and switches profile only when they differ. A profile chosen by hand therefore
     * survives a reboot within the same schedule period. With no stored shutdown time nothing is
     * switched, but the done flag is still set.
     */
    public static void checkSoundProfileOnBoot() {
        DEBUG.p("@@@ CheckSoundProfileOnBoot");
        danger.internal.Date poweroffTime = Settings.getLastShutdownTime();
        
        if(poweroffTime != null) {
            DEBUG.p("@@@ Last powered off at " +
                                  poweroffTime.getTime());

            danger.internal.Date timeNow = new danger.internal.Date();
            DEBUG.p("@@@ Now is " + timeNow.getTime());

            int whenTurnedOff = checkScheduleForTime(poweroffTime);
            int whenActive = checkScheduleForTime(timeNow);

            DEBUG.p("@@@ Power off is: " + whenTurnedOff);
            DEBUG.p("@@@ Now       is: " + whenActive);

            if(whenTurnedOff != whenActive) {
                DEBUG.p("@@@ Setting profile...");
                switchProfileTo(whenActive);
            }
            // Clearing the stored time stops a later call from acting on the same shutdown again.
            Settings.setLastShutdownTime(null);
        }
        sCheckSoundProfileOnBootDone = true;
    }
    
    /**
     * Fires at the switch-to time. The week schedule wins: if it applies today, the day schedule
     * is skipped; otherwise checkDaySchedule decides the profile.
     */
    private static final void alarmSwitchTo(Date now) {
        DEBUG.p("@@@ alarmSwitchTo");

        // week schedule takes precedence
        if(checkWeekSchedule(now) != SWITCH_WEEK) {
            int stp = checkDaySchedule(now);
            
            if(stp != SWITCH_NONE) {
                switchProfileTo(stp);
            }
        }
    }
    
    /**
     * Same rule as alarmSwitchTo, for the switch-back alarm; checkDaySchedule decides which
     * profile applies now.
     */
    private static final void alarmSwitchBack(Date now) {
        DEBUG.p("@@@ alarmSwitchBack");

        // week schedule takes precedence
        if(checkWeekSchedule(now) != SWITCH_WEEK) {
            int stp = checkDaySchedule(now);
            
            if(stp != SWITCH_NONE) {
                switchProfileTo(stp);
            }
        }
    }
    
    /**
     * Fires at day rollover. It applies the week-schedule profile when today matches the chosen
     * days, and otherwise leaves the profile unchanged.
     */
    private static final void alarmDayBegin(Date now) {
        DEBUG.p("@@@ alarmDayBegin");

        int stp = checkWeekSchedule(now);
        
        if(stp != SWITCH_NONE) {
            switchProfileTo(stp);
        }
    }
    
    /**
     * Maps SWITCH_TO, SWITCH_BACK or SWITCH_WEEK to the preference that holds a profile name.
     * SWITCH_NONE, or a missing preference, changes nothing.
     */
    private static final void switchProfileTo(int whichProfile) {
        String striProfile = null;
        DEBUG.p("@@@ switchProfileTo");
        
        switch(whichProfile) {
            case SWITCH_TO:
                striProfile = Preferences.getStringValue("SWITCHTOPROFILE");
                break;
            case SWITCH_BACK:
                striProfile = Preferences.getStringValue("SWITCHBACKPROFILE");
                break;
            case SWITCH_WEEK:
                striProfile = Preferences.getStringValue("WEEKSCHEDPROFILE");
                break;
            default:
                break;
        }
        
        if (striProfile != null) {
            DEBUG.p("@@@ Switching to profile " + striProfile);
            ProfileGallery.setCurrent(striProfile);
        }
    }
    
    /**
     * Returns SWITCH_WEEK when the week schedule is enabled and today is one of its chosen days,
     * and SWITCH_NONE otherwise. WEEKSCHEDVALUE 1 selects days 0 and 6; any other value selects
     * days 1 to 5.
     */
    private static final int checkWeekSchedule(Date now) {
        if(Preferences.getBooleanValue("WEEKSCHEDENABLED", false)) {
            DEBUG.p("@@@ Has week-schedule enabled");
            int whichSched = Preferences.getIntValue("WEEKSCHEDVALUE", 0);
            boolean isWeekend = false;
            if(whichSched == 1) isWeekend = true;
            int today = now.getDayOfWeekFromSunday();
            
            if(isWeekend && (today==0 || today==6)) {
                DEBUG.p("@@@ SWITCH_WEEK due to weekend schedule.");
                return SWITCH_WEEK;
            }
            else if(!isWeekend && (today>0 && today<6)) {
                DEBUG.p("@@@ SWITCH_WEEK due to weekday schedule.");
                return SWITCH_WEEK;
            }
            else {
                DEBUG.p("@@@ week schedule not applicable.");
            }
        }

        return SWITCH_NONE;
    }
    
    /**
     * Decides which day-schedule profile applies at the given time of day. With only switch-to
     * enabled, any time at or after SWITCHTOTIME gives SWITCH_TO. With both enabled, the later of
     * the two times wins once it is reached. Using the defaults (switch-to 79200, switch-back
     * 27000): 80000 gives SWITCH_TO, 30000 gives SWITCH_BACK and 10000 gives SWITCH_NONE.
     */
    private static final int checkDaySchedule(Date now) {
        DEBUG.p("@@@ checkDaySchedule");
        
        // First check if this is to happen any time
        boolean doSwitchTo = Preferences.getBooleanValue("SWITCHTOENABLED", false); 
        int timeNow = now.getTime();
        
        if(doSwitchTo) {
            DEBUG.p("@@@ Has switch-to enabled");
            int switchToTime = Preferences.getIntValue("SWITCHTOTIME", 79200);

            DEBUG.p("@@@ Time: " + now.getTime());
            DEBUG.p("@@@ switchToTime: " + switchToTime);

            boolean doSwitchBack = Preferences.getBooleanValue("SWITCHBACKENABLED", false);
            if(!doSwitchBack) {
                if(timeNow >= switchToTime) {
                    return SWITCH_TO;
                } else {
                    return SWITCH_NONE;
                }
            }
            else {
                // otherwise, we have to determine which is to be before the other
                int switchBackTime = Preferences.getIntValue("SWITCHBACKTIME", 27000);
                
                DEBUG.p("@@@ Has switch-back enabled");
                DEBUG.p("@@@ switchBackTime: " + switchBackTime);

                if(switchBackTime > switchToTime) {
                    DEBUG.p("@@@ switchBackTime is later.");
                    // then the day ends before the night begins
                    if(timeNow >= switchBackTime) {
                        return SWITCH_BACK;
                    }
                    else {
                        if(timeNow >= switchToTime) {
                            return SWITCH_TO;
                        }
                        else {
                            // Switch back was later than this time
                            return SWITCH_NONE;
                        }
                    }
                }
                else {
                    DEBUG.p("@@@ switchToTime is later.");
                    // then the night begins before the day ends
                    if(timeNow >= switchToTime) {
                        return SWITCH_TO;
                    }
                    else {
                        if(timeNow >= switchBackTime) {
                            return SWITCH_BACK;
                        }
                        else {
                            return SWITCH_NONE;
                        }
                    }
                }
            }
        }
        else { // Switch To not activated
            return SWITCH_NONE;
        }
    }
    
    /**
     * The week schedule takes priority; the day schedule is checked only when the week schedule
     * does not apply.
     */
    private static final int checkScheduleForTime(danger.internal.Date whenThen) {
        int weekRet = checkWeekSchedule(whenThen);
        if(weekRet != SWITCH_NONE) {
            return weekRet;
        }
        else {
            return checkDaySchedule(whenThen);
        }
    }
    
    /**
     * Each schedule alarm applies its profile and then calls resetMuteAlarms to schedule the next
     * occurrence. The connection-timeout alarm re-arms itself through resetConnectionTimeout when
     * refreshStaleConnection returns false.
     */
    void handleAlarm(Event event)
    {
        switch (event.data) {
            case ALARM_DAY_BEGIN:
                alarmDayBegin(new Date());
                resetMuteAlarms();
                break;
            case ALARM_SWITCH_TO:
                alarmSwitchTo(new Date());
                resetMuteAlarms();
                break;
            case ALARM_SWITCH_BACK:
                alarmSwitchBack(new Date());
                resetMuteAlarms();
                break;
            case TIMER_CLOSE_CONNECTION_TIMEOUT:
                if (!danger.io.Service.refreshStaleConnection())
                    resetConnectionTimeout();
                break;
        }
    }
    
    /**
     * Opens the SysInfo settings database on first use and caches it in mSystemInfo.
     */
    SettingsDB getSystemInfoSetting()
    {
        if (mSystemInfo == null)
            mSystemInfo = new SettingsDB(SYSTEM_INFO_DBNAME, false);
            
        return mSystemInfo;
    }
    
    public static boolean hasAutoSynced()
    {
        return SysApp.sHasAutoSynced;
    }
    
    /**
     * Checks findDB first, so a missing database means not synced without opening one. A missing
     * key surfaces as SettingsDBException and also reads as false.
     */
    boolean hasAutoSyncdInternal()
    {
        if (!SettingsDB.findDB(SYSTEM_INFO_DBNAME))
            return false;
            
        try
        {
            return getSystemInfoSetting().getIntValue(AUTO_SYNCED_FROM_SERVICE_KEY) != 0;
        }
        catch (SettingsDBException ex)
        {
            return false;
        }
    }
    
    /**
     * Persists the flag as 1 or 0 and mirrors it in sHasAutoSynced for hasAutoSynced().
     */
    void setAutoSyncDone(boolean done)
    {
        getSystemInfoSetting().setIntValue(AUTO_SYNCED_FROM_SERVICE_KEY, done ? 1 : 0);
        SysApp.sHasAutoSynced = done;
    }
    
    /**
     * Requests every data store from the service's backing store at most once per run. The flag is
     * set before the send, so even a send that throws counts as the one request. Exceptions are
     * swallowed.
     */
    public void autoSyncDataFromService()
    {
        try
        {
            if (sAutoSyncRequestSent)
            {
                DEBUG.p("WARNING: SysApp query autosync data AGAIN!");
                return;
            }
            else {
                DEBUG.p("SysApp: autosync from service");
            }
            sAutoSyncRequestSent = true;
            BackingStoreTransaction request = new BackingStoreTransaction();
            request.setDBName("");
            // Command 3 is the same code that processBackingStoreResponse looks for in the reply.
            request.setCommand((short) 3);
            danger.io.Service.send(request);
        }
        catch (Exception ex) {
        }
    }
    
    /**
     * For command 3 replies, rebuilds each returned data store from its records and marks the full
     * sync done. Replies to other commands are passed to DataStore when their first sub-response
     * is a GenericAppResponse.
     */
    void processBackingStoreResponse(Response response)
    {
        BackingStoreTransaction request = (BackingStoreTransaction) response.mRequest;
        switch (request.getCommand())
        {
          case 3:
            DEBUG.p("SysApp: got autosync response");
            for (int i = 0; i < response.mResponses.length; i++)
            {
                BackingStoreTransaction tr = (BackingStoreTransaction) response.mResponses[i];
                if (tr.getCommand() == 3)
                {
                    String dbName = tr.getDBName();
                    int version = tr.getDBVersion();
                    int[] uids = tr.getUIDs();
                    byte[][] records = tr.getRecords();
                    // Entries without a database name or a UID array are skipped.
                    if (!StringUtils.isEmpty(dbName) && uids != null)
                    {
                        DEBUG.p("^^^SysApp: autosync \"" + dbName + "\"(" + records.length + ')');
                        DataStore ds = DataStore.createDataStore(dbName, true, true);
                        int delta = 0;
                        int currVersion = ds.getVersion();
                        int count = uids.length;
                        // When the service version differs from the local store, local records are
                        // discarded and the service version is adopted before the records are
                        // added.
                        if (currVersion != version)
                        {
                            DEBUG.p("^^^SysApp: auto sync \"" + dbName + ": curr_version = " + currVersion
                                    + ", backing_store version = " + version);
                            // version mismatch: start over from the backing store
                            ds.removeAllRecords();
                            ds.setVersion(version);
                        }
                        // Records are added while holding the store's lock; record j pairs with
                        // uids[j], and the count comes from the UID array.
                        synchronized (ds)
                        {
                            for (int j = 0; j < count; j++)
                                ds.addRecord(records[j], 0, uids[j]);          
                        }
                        ds.autoSyncFromServiceDone();
                    }
                }
            }
            
            // Runs only after every store is loaded. It records completion, lets stores upload,
            // notifies listeners, and, if an auto sync is already armed, moves it to
            // MIN_AUTO_SYNC_TIME_INTERVAL from now.
            setAutoSyncDone(true);
            DataStore.allowAutoSyncToService(true);
            DataStore.broadcastAutoSyncDone();
            synchronized (sSysApp)
            {
                if (!mAutoSyncTimer.isInactive())
                    mAutoSyncTimer.setTimeout(MIN_AUTO_SYNC_TIME_INTERVAL);
            }
            break;
            
          default:
            if (response.mResponses[0] instanceof GenericAppResponse)
                DataStore.processBackingStoreResponse(request);
        }
    }
    
    /**
     * Posts EVENT_NOTIFY_AUTO_SYNC, so notifyAutoSync arms the timer from receiveEvent rather than
     * from the caller.
     */
    public static void needAutoSync()
    {
        // do auto sync at next sync time again
        sSysApp.sendEvent(new Event(SysApp.sSysApp, EVENT_NOTIFY_AUTO_SYNC));
    }
    
    
    /**
     * Arms the auto-sync timer for one second after the last sync, then applies
     * NEXT_AUTO_SYNC_TIME_INTERVAL through setTimeoutIfGreater. It marks the timer active and
     * wakes run() so the loop recomputes its wait.
     */
    private final void notifyAutoSync()
    {
        synchronized(sSysApp)
        {
            SystemTimer timer = sSysApp.mAutoSyncTimer;
            timer.setAbsoluteTimeout(sSysApp.mLastAutoSyncTime + MIN_AUTO_SYNC_TIME_INTERVAL);
            timer.setTimeoutIfGreater(NEXT_AUTO_SYNC_TIME_INTERVAL);
            timer.setInactive(false);
            sSysApp.notify();
        }
    }


    /**
     * Forwards to the Sleep handler. Exceptions, including one from a handler not yet created in
     * resume, are swallowed.
     */
    public static void resetNetworkActivityTimeout()
    {
        try
        {
            sKeyGuardHandler.resetNetworkActivityTimeOut();
        }
        catch (Exception ex) { }
    }
    
    public static void eventRadioReset()
    {
        try
        {
            sKeyGuardHandler.radioResetTimeout();
        }
        catch (Exception ex) { }
    }

    /**
     * Restarts the key guard and flash-save countdowns and the backlight inactivity count, and
     * wakes run() so it waits on the new deadline. Exceptions, such as one thrown before resume
     * has created the timers, are swallowed.
     */
    public static void resetKeyGuardTimeout()
    {
        try
        {
            synchronized (sSysApp)
            {
                sSysApp.mKeyGuardTimer.setTimeout(sKeyGuardDelay);
                sSysApp.notify();
                sSysApp.mSavingToFlashTimer.setTimeout(SAVING_TO_FLASH_TIMEOUT);
                resetBacklightInactivity();
            }
        }
        catch (Exception ex) { }
    }
    
    /**
     * Reads the stored preference fresh and clamps it the same way restoreSystemSettings does,
     * instead of returning sKeyGuardDelay.
     */
    public static int getKeyGuardDelay()
    {
        return danger.internal.Math.clamp(Preferences.getIntValue("KGDL", 300000),
                MIN_KEYGUARD_DELAY, kMaxKeyguardDelay);
    }
    
    /**
     * Example: 30000 is raised to 120000 and stored. The new delay takes effect at the next
     * resetKeyGuardTimeout.
     */
    public static void setKeyGuardDelay(int delay)
    {
        sKeyGuardDelay = danger.internal.Math.clamp(delay, MIN_KEYGUARD_DELAY, kMaxKeyguardDelay);
        Preferences.setIntValue("KGDL", sKeyGuardDelay);
    }
    
    /**
     * Only monochrome devices honour the KGRD preference, which defaults to true.
     */
    public static boolean getKeyGuardEnabled()
    {
        // always on for color phones
        if (danger.ui.Screen.isColor())
            return true;
        return Preferences.getBooleanValue("KGRD", true);
    }
    
    public static void setKeyGuardEnabled(boolean enabled)
    {
        Preferences.setBooleanValue("KGRD", enabled);
    }
    
    /**
     * Reporting is on only when the stored value is above 0; a missing key reads as -1.
     */
    public static boolean sendRadioReport()
    {
        return Settings.getIntValue(SEND_RADIO_REPORT_KEY, -1) > 0;
    }
    
    /**
     * Acts only when the value changes. Enabling posts INIT_RADIO_REPORT_THREAD if the dispatcher
     * does not exist yet, so receiveEvent creates it.
     */
    public static void sendRadioReport(int enable)
    {
        if (Settings.getIntValue(SEND_RADIO_REPORT_KEY, -1) != enable)
        {
            if (enable > 0 && sRadioBugReport == null)
                sSysApp.sendEvent(new Event(INIT_RADIO_REPORT_THREAD));
            Settings.setIntValue(SEND_RADIO_REPORT_KEY, enable);
        }
    }
    
    /**
     * Background loop. During key guard it blocks on sSysApp until notified, as exitKeyGuardMode
     * does. Otherwise it runs a due auto sync outside the lock, then either sleeps until the
     * earliest timer or enters key guard once its timer has expired and nothing prevents it.
     */
    protected void run()
    {
        do
        {
            boolean doAutoSync = false;
            boolean doKeyGuard = false;

            if (inKeyGuardMode())
            {
                synchronized (sSysApp)
                {
                    try {
                        sSysApp.wait();
                    } catch (InterruptedException ex) {}
                    continue;
                }
            }
            
            // doAutoSync runs outside the monitor, so a long upload does not hold up threads that
            // lock sSysApp to reset timers.
            boolean forever = !mAutoSyncTimer.isInactive();
            synchronized (sSysApp)
            {
                if (forever)
                {
                    if (mAutoSyncTimer.hasExpired())
                        doAutoSync = true;
                }
            }
            
            if (doAutoSync)
            {
                doAutoSync();
            }
            
            synchronized (sSysApp)
            {
                // Key guard is skipped while it is disabled, not yet due, already active, or while
                // USB is connected. In those cases the loop only saves settings when due and then
                // waits.
                if (!getKeyGuardEnabled() || !mKeyGuardTimer.hasExpired() || sKeyGuardHandler.inKeyGuardMode() /* ignore key guard when in keyguard or power off mode*/
                        || Hardware.isUSBOnline()) // ignore key guard when plugged in to usb.
                {
                    if (mSavingToFlashTimer.hasExpired())
                    {
                        Settings.save();
                        mSavingToFlashTimer.setTimeout(SAVING_TO_FLASH_TIMEOUT);
                    }

                    // sleep until the earliest of the pending timers expires
                    int timeout;
                    // Picks the nearest deadline, leaving out an inactive auto-sync timer.
                    // Example: auto sync in 1000 ms, key guard in 60000 and flash save in 300000
                    // give a 1000 ms wait.
                    if (forever && mAutoSyncTimer.compareTo(mKeyGuardTimer) < 0)
                    {
                        if (mAutoSyncTimer.compareTo(mSavingToFlashTimer) < 0)
                            timeout = mAutoSyncTimer.timeToExpiration();
                        else
                            timeout = mSavingToFlashTimer.timeToExpiration();
                    }
                    else if (mKeyGuardTimer.compareTo(mSavingToFlashTimer) < 0)
                        timeout = mKeyGuardTimer.timeToExpiration();
                    else
                        timeout = mSavingToFlashTimer.timeToExpiration();
                    
                    // A zero or negative wait means a timer is already due. If key guard is
                    // disabled or USB is connected, the key guard timer is restarted so the loop
                    // does not keep finding it expired; otherwise the next pass handles whatever
                    // is due.
                    if (timeout > 0)
                    {
                        try {
                            sSysApp.wait(timeout);
                        } catch (InterruptedException e) { }
                    }
                    else if (!getKeyGuardEnabled() || Hardware.isUSBOnline())
                    {
                        resetKeyGuardTimeout();
                    }
                    continue;
                }
                doKeyGuard = true;
            }

            if (doKeyGuard)
            {
                // The countdown is restarted first, so if canKeyGuard refuses, the loop waits a
                // full delay before trying again.
                resetKeyGuardTimeout();
                doEnterKeyGuardMode(false);
            }
        } while (true);
    }
    
    /**
     * Deactivates the timer before syncing so that a needAutoSync during the sync can re-arm it.
     * If DataStore reports that another sync is already running, it schedules another attempt.
     */
    private final void doAutoSync()
    {
        mAutoSyncTimer.setInactive(true);
        boolean inSync = DataStore.autoSyncToService(); // sync in this thread
        mLastAutoSyncTime = Hardware.getSystemTime();
        if (!inSync) // someone else is doing auto sync. 
            needAutoSync(); // wait for someone else to finish the auto sync and then try later.
    }
    
    /**
     * Refuses key guard during registration, when Config.HAS_INSOMNIA() is true, while a call is
     * off hook or ringing, and when the registration app owns the active window.
     */
    private final boolean canKeyGuard()
    {
        if (isInRegistration())
            return false;
        
        if ((Config.HAS_INSOMNIA())) {
            return false;
        }    
        
        if (Hardware.getPhoneInterface().isOffHookOrRinging()) {
            return false;
        }

        // don't key guard over the registration app
        Window front = Screen.getActiveAppWindow();
        Bundle b = Registrar.getRegistrationBundle();

        if (front.getApplication().getBundle() == b) {
            return false;
        }
        
        return true;
    }
    
    /**
     * Lock mode bypasses canKeyGuard. The frontmost app is recorded only if none is recorded yet,
     * so repeated entries keep the first app, and this app itself is not recorded. An exception
     * while suspending leaves no app recorded; outer exceptions are swallowed.
     */
    private final void doEnterKeyGuardMode(boolean lockMode)
    {
        try
        {            
            if (!lockMode && !canKeyGuard()) {
                resetKeyGuardTimeout();
                return;
            }
            
            Window last = Screen.getActiveAppWindow();
            boolean wasPhoneOpen = false;
            
            try
            {
                Application cur = last.getApplication();
                cur.hideActiveMenu(); // pickers should never be running when we launch any other app
                if (mLastFrontmostApp == null)
                {
                    if (! (cur == sSysApp))
                        mLastFrontmostApp = cur.getBundle();
                    else
                        mLastFrontmostApp = null;
                }
                    
                if (mLastFrontmostApp != null)
                    mLastFrontmostApp.suspend();
            }
            catch (Exception ex)
            {
                mLastFrontmostApp = null;
            }
            
            SoundControlsWindow.close();
            ScreenControlsWindow.close();
            
            EventManager.sendEnteringKeyGuardEvent();
            
            // Given to the Sleep handler as the return event. It targets this app with
            // EVENT_EXIT_KEY_GUARD_MODE, whose handler is exitKeyGuardMode.
            Event onReturnEvent = new Event(sSysApp, SysApp.EVENT_EXIT_KEY_GUARD_MODE, 0, 0, null);
            if (!lockMode)
                sKeyGuardHandler.sendEvent(new Event(Sleep.EVENT_ENTER_KEY_GUARD, 0, 0, onReturnEvent));
            else
                sKeyGuardHandler.sendEvent(new Event(Sleep.EVENT_PRIVACY_LOCK, 0, 0, onReturnEvent));
        }
        catch (Exception ex) { }
    }
    
    static void launchRegistrationOnExitKeyGuard()
    {
        sSysApp.mLaunchRegistrationOnExitKeyGuard = true;
    }
    
    /**
     * Runs when key guard ends. In order, it clears the key-down stamp, restarts the timers,
     * refreshes the clock, forgets the recorded app and wakes run(), posts any pending lock
     * callback, and then chooses what to show.
     */
    void exitKeyGuardMode()
    {
        sKeyGuardKeyDownTimestamp = 0;
        Bundle last = mLastFrontmostApp;
        resetKeyGuardTimeout();
        
        // always update the clock when unlocking the device, to make sure the time displayed is correct.
        Clock.update();

        synchronized (sSysApp)
        {
            mLastFrontmostApp = null;
            sSysApp.notify();
        }
        
        if (mKeyGuardScreenExitCallBackEvent != null)
        {
            sSysApp.sendEvent(mKeyGuardScreenExitCallBackEvent);
            mKeyGuardScreenExitCallBackEvent = null;
        }
        
        if (mLaunchRegistrationOnExitKeyGuard)
        {
            mLaunchRegistrationOnExitKeyGuard = false;
            Authentication.launchRegistrationAfterExitKeyGuard();
            return;
        }
        
        // Priority order: registration if requested (handled above), then the phone during a call
        // or ring, then the app that was in front, and otherwise the chooser.
        if (Hardware.getPhoneInterface().isOffHookOrRinging())
            Registrar.bringToForeground(Registrar.getPhoneBundle(), true);
        else if (last != null)
            Registrar.bringToForeground(last, true);
        else 
            Registrar.showChooser();
    }
    
    /**
     * Does nothing when already in key guard; otherwise it zeroes the key guard timer before
     * entering.
     */
    private final void privateEnterKeyGuardMode()
    {
        if (!sKeyGuardHandler.inKeyGuardMode())
        {
            mKeyGuardTimer.setTimeout(0);
            doEnterKeyGuardMode(false);
        }
    }
    
    /**
     * Lock mode skips canKeyGuard and leaves the key guard timer untouched.
     */
    private final void privateEnterLockMode()
    {
        if (!sKeyGuardHandler.inKeyGuardMode())
            doEnterKeyGuardMode(true);
    }
    
    /**
     * Posts rather than acting, so entry happens inside receiveEvent.
     */
    public static void enterKeyGuardMode()
    {
        sSysApp.sendEvent(new Event(SysApp.EVENT_ENTER_KEY_GUARD_MODE));
    }
    
    public static void enterLockMode()
    {
        sSysApp.sendEvent(new Event(SysApp.EVENT_ENTER_LOCK_MODE));
    }
    
    /**
     * Stores the callback before posting, so the next exitKeyGuardMode posts it once.
     */
    static void enterLockMode(Event callBackEvent)
    {
        try
        {
            sSysApp.mKeyGuardScreenExitCallBackEvent = callBackEvent;
            enterLockMode();
        }
        catch (Exception ex) { }
    }
    
    /**
     * Exceptions, including one from a handler not yet created, read as not locked.
     */
    public static boolean inKeyGuardOrPrivacyLockMode()
    {
        try
        {
            return sKeyGuardHandler.inKeyGuardOrPrivacyLock();
        }
        catch (Exception ex) { }
        return false;
    }
    
    public static boolean inKeyGuardMode()
    {
        try
        {
            return sKeyGuardHandler.inKeyGuardMode();
        }
        catch (Exception ex) { }
        return false;
    }
    
    /**
     * Posts a refresh only while a key guard or privacy lock screen is up.
     */
    public static void updateKeyGuardScreen()
    {
        if (inKeyGuardOrPrivacyLockMode())
            sSysApp.sendEvent(new Event(EVENT_KEY_GUARD_MODE_REFRESH));
    }
    
    /**
     * Packs the arguments, nulls included, into a four-element Vector that receiveEvent reads back
     * by index.
     */
    public static void updateKeyGuardScreenAlert(String str1, String str2, Bitmap bitmap1, Bitmap bitmap2)
    {
        Vector args = new Vector(4);
        args.addElement(str1);
        args.addElement(str2);
        args.addElement(bitmap1);
        args.addElement(bitmap2);
        sSysApp.sendEvent(new Event(EVENT_KEY_GUARD_MODE_UPDATE_ALERT, 0, 0, args));
    }
    
    public static void removeKeyGuardScreenAlert()
    {
        sSysApp.sendEvent(new Event(EVENT_KEY_GUARD_MODE_REMOVE_ALERT));
    }
    
    /**
     * Handles an incoming call while locked. It acts only when the current app is the phone: it
     * launches and foregrounds the phone, then posts the event that hides the lock screens or
     * wakes the device.
     */
    public static void keyGuardModeHandleIncomingPhoneCall()
    {
        try
        {
            if (!inKeyGuardOrPrivacyLockMode())
                return;
    
            Bundle app = Application.getCurrentApp().getBundle();
            if (app == Registrar.getPhoneBundle())
            {
                Application.launchApp(app);
                Registrar.bringToForeground(app, true);
                sSysApp.sendEvent(new Event(SysApp.EVENT_KEY_GUARD_MODE_HANDLE_INCOMING_PHONE_CALL));
            }
        }
        catch (Exception ex) { }
    }
    
    /**
     * Throws when called on the thread recorded as sSysAppThread, because it may block in
     * waitForPrivacyLockScreen after posting the unguard event. It does nothing unless key guard
     * is on, and waits only when Sleep reports the device locked.
     */
    public static void keyGuardMode_UnguardAndShowPrivacyLockScreen()
    {
        if (Thread.currentThread() == sSysAppThread)
        {
            String msg = "ERROR: SysApp.keyGuardMode_UnguardAndShowPrivacyLockScreen can't be called from SysApp thread";
            DEBUG.p(msg);
            throw new RuntimeException("Can't call from SysApp thread");
        }
        if (!sKeyGuardHandler.inKeyGuardMode())
            return;
        sSysApp.sendEvent(new Event(EVENT_KEY_GUARD_MODE_UNGUARD));
        if (Sleep.isDeviceLocked())
            sKeyGuardHandler.waitForPrivacyLockScreen();
    }
    
    /**
     * The font is loaded on first use and then cached.
     */
    public static Font getKeyGuardScreenFont()
    {
        if (sKeyGuardScreenFont == null)
            sKeyGuardScreenFont = danger.ui.Font.findBoldOutlineSystemFont();
        return sKeyGuardScreenFont;
    }
    
    /**
     * The width is measured in the key guard screen font and compared with
     * KEY_GUARD_MESSAGE_MAX_WIDTH.
     */
    public static boolean keyGuardScreenMessageIsValid(String message)
    {
        Font font = getKeyGuardScreenFont();
        return font.getWidth(message) <= KEY_GUARD_MESSAGE_MAX_WIDTH;
    }
    
    /**
     * Null stays null and a message that fits is returned unchanged; otherwise
     * StringUtils.truncate shortens it to the width.
     */
    public static String keyGuardScreenMessageTruncate(String message)
    {
        if (message == null)
            return null;
        Font font = getKeyGuardScreenFont();
        
        if (font.getWidth(message) <= KEY_GUARD_MESSAGE_MAX_WIDTH)
            return message;
        
        return danger.util.StringUtils.truncate(message,
                KEY_GUARD_MESSAGE_MAX_WIDTH, font, 10);
    }
    
    /**
     * When the chooser is blocked, the request is refused with the reject beep. Otherwise the
     * sound and screen control windows are closed before the chooser is shown.
     */
    public static void jumpToChooser(boolean withScreenTransition)
    {
        if (chooserIsBlocked())
        {
            sSysApp.sendEvent(new Event(EVENT_BEEP_REJECTED));
            return;
        }
                    
        SoundControlsWindow.close();
        ScreenControlsWindow.close();
        Registrar.showChooser(withScreenTransition);
    }
    
    public static void jumpToChooser()
    {
        jumpToChooser(false);
    }
    
    public static boolean chooserIsBlocked()
    {
        return Screen.chooserIsBlocked();
    }
    
    /**
     * Updates the cache read by toggleBacklight and autoActivateBacklight, and persists the value
     * under AUBK.
     */
    public static void automaticBacklight(boolean backlightOn)
    {
        sBacklightAutoOn = backlightOn;
        Preferences.setBooleanValue("AUBK", backlightOn);
    }
    
    public static boolean automaticBacklight()
    {
        return Preferences.getBooleanValue("AUBK", true);
    }

    /**
     * Clamped to 15..300 seconds and cached in milliseconds; for example, 500 becomes 300 and then
     * 300000 ms. Resetting inactivity restarts the count under the new delay.
     */
    public static void setBacklightDelay(int delay)
    {
        delay = danger.internal.Math.clamp(delay, 15, 300);
        Preferences.setIntValue("BKLT", delay);
        sBacklightDelay = delay * 1000;
        resetBacklightInactivity();
    }

    public static int getBacklightDelay()
    {
        return Preferences.getIntValue("BKLT", 15);
    }

    private final static void resetBacklightInactivity()
    {
        // 0 tells periodicPulse to restart the count at the next pulse.
        sBacklightInactivityTimestamp = 0;
    }
    
    /**
     * Called every PERIODIC_PULSE_INTERVAL. After input the stamp is 0, so the first pulse records
     * the time, and -1 means the backlight has already been turned off. Example: with a 15000 ms
     * delay and a stamp of 1000, a pulse at 16000 finds 15000 elapsed and turns the backlight off.
     */
    private final static void periodicPulse(int timestamp)
    {
        if (sBacklightInactivityTimestamp == 0)
        {
            if (timestamp == 0 || timestamp == -1)
                timestamp = 1; // 0 and -1 are reserved markers
            sBacklightInactivityTimestamp = timestamp;
        }
        else if (sBacklightInactivityTimestamp != -1)
        {
            int timeSinceLastInput = timestamp - sBacklightInactivityTimestamp;
            if (timeSinceLastInput >= sBacklightDelay)
            {
                sBacklightInactivityTimestamp = -1;
                deactivateBacklight();
            }
        }
        
        // While the battery is low, beeps once per interval: every 3 minutes normally, and every 3
        // seconds once the level is 0 or below. The timer is recreated when missing or expired, so
        // the first pulse after it is cleared beeps at once.
        if (sBatteryLevelIsLow)
        {
            boolean shouldBeep = false;
            boolean dangerouslyLowBattery = false;
            if (sBatteryLevel <= 0)
                dangerouslyLowBattery = true;
            int sound = dangerouslyLowBattery ? 1879048261 : 1879048260;
            int timeout = dangerouslyLowBattery ?
                    BATTERY_FAILURE_IMMINENT_INTERVAL : BATTERY_LOW_WARNING_INTERVAL;
            if (sBatteryLowBeepTimer == null || sBatteryLowBeepTimer.hasExpired())
            {
                sBatteryLowBeepTimer = new SystemTimer(timeout);
                shouldBeep = true;
            }
            if (shouldBeep)
                Meta.play(sound);
        }
        // Finally broadcasts a periodic pulse event to the rest of the system.
        EventManager.processEvent(new Event(Event.EVENT_PERIODIC_PULSE));
    }
    
    /**
     * sPoweringOff makes later power key releases ignored. Shutdown follows 1500 ms after the
     * alert and sound, through TIMER_POWER_OFF.
     */
    public static void powerOff()
    {
        sPoweringOff = true;
        ResourceDatabase.getSysAlert(-10066).show();
        Meta.play(1879048193);
        new Timer(1500, false, sSysApp, TIMER_POWER_OFF, null).start();
    }
    
    /**
     * Down events repeat while the key is held. The first one records its timestamp, and one at
     * least POWER_KEY_HOLDING_INTERVAL later powers off. A release before that, unless power-off
     * has started, posts the confirm dialog if it is not already visible. 0 marks no hold.
     */
    public static void updatePowerSwitchState(boolean down, int timestamp)
    {
        if (down)
        {
            if (!sPowerSwitchEnabled)
                return;
            if (sPowerSwitchDownTimestamp == 0)
                sPowerSwitchDownTimestamp = timestamp;
            else
            {
                int timeSinceLastDown = timestamp - sPowerSwitchDownTimestamp;
                if (timeSinceLastDown >= POWER_KEY_HOLDING_INTERVAL)
                {
                    powerOff();
                    sPowerSwitchDownTimestamp = 0;
                }
            }
        }
        else // up
        {
            if (!sPowerSwitchEnabled)
                return;
            if (sPoweringOff)
                return;
            if (sPowerSwitchDownTimestamp != 0)
            {
                sPowerSwitchDownTimestamp = 0;
                if (s_confirmPowerOffAlert == null || !s_confirmPowerOffAlert.isVisible())
                    sSysApp.sendEvent(new Event(SysApp.EVENT_SHOW_CONFIRM_POWER_OFF_DIALOG));
            }
        }
    }
    
    /**
     * Hold tracking for the key guard key. During a call or ring, a hold of PHONE_HANGUP_INTERVAL
     * hangs up and pauses 1 second. Otherwise a hold of KEY_GUARD_KEY_HOLDING_INTERVAL enters key
     * guard if allowed, or beeps a rejection. Returns true only when a hold was acted on.
     */
    public static boolean updateKeyGuardKeyState(boolean down, int timestamp)
    {
        if (sSysApp == null)
            return false;
        if (down)
        {
            if (sKeyGuardKeyDownTimestamp == 0)
                sKeyGuardKeyDownTimestamp = timestamp;
            else
            {
                int timeSinceLastDown = timestamp - sKeyGuardKeyDownTimestamp;
                if (timeSinceLastDown >= PHONE_HANGUP_INTERVAL
                        && Hardware.getPhoneInterface().isOffHookOrRinging())
                {
                    IPCMessage message = new IPCMessage();
                    message.addItem("action", "hangup");
                    Registrar.sendMessage("telephone", message, null);
                    sKeyGuardKeyDownTimestamp = 0;
                    try { Thread.sleep(1000); } catch (InterruptedException ex) { }
                    return true;
                }
                if (timeSinceLastDown >= KEY_GUARD_KEY_HOLDING_INTERVAL)
                {
                    sKeyGuardKeyDownTimestamp = 0;
                    if (sSysApp.canKeyGuard())
                    {
                        sSysApp.sendEvent(new Event(EVENT_KEY_GUARD_KEY_HELD));
                        return true;
                    }
                    else
                    {
                        // can't guard now, so don't try repeatedly
                        sKeyGuardKeyDownTimestamp = 0;
                        sSysApp.sendEvent(new Event(EVENT_BEEP_REJECTED));
                        return false;
                    }
                }
            }
        }
        else
        {
            sKeyGuardKeyDownTimestamp = 0;
            sSysApp.sendEvent(new Event(EVENT_KEY_GUARD_KEY_RELEASED));
        }
        return false;
    }
    
    /**
     * Tracks the low-battery state with hysteresis at 85: a steady or falling level below 85 sets
     * it, but a rising level clears it only on reaching 85. For example, 90 to 80 sets it, 80 to
     * 84 keeps it, and 84 to 86 clears it along with the beep timer. Dropping to 0 or below from
     * above 0 clears the timer, so the 3-second beep starts at the next pulse.
     */
    public static void updateBatteryLevel(int level)
    {
        int lastLevel = sBatteryLevel;
        sBatteryLevel = level;
        
        final int kBatteryLowThreshold = 85;
        if (sBatteryLevel <= 0 && lastLevel > 0)
            sBatteryLowBeepTimer = null;
        if (sBatteryLevel > lastLevel)
        {
            if (sBatteryLevel >= kBatteryLowThreshold)
            {
                sBatteryLevelIsLow = false;
                sBatteryLowBeepTimer = null; // don't beep when battery charges
            }
        }
        else if (sBatteryLevel <= lastLevel)
            sBatteryLevelIsLow = sBatteryLevel < kBatteryLowThreshold;
    }
    
    // main idle application needs these calls

    // end the active call on the phone
    public static void endActiveVoiceCalls()
    {
        IPCMessage message = new IPCMessage();
        message.addItem("action", "hangup");
        Registrar.sendMessage("telephone", message, null);
    }

    // end all calls (held and active) on the phone
    public static void endAllVoiceCalls()
    {
        IPCMessage message = new IPCMessage();
        message.addItem("action", "hangup-all");
        Registrar.sendMessage("telephone", message, null);
    }

    /**
     * Depends on sNumActiveCalls, which activeVoiceCallCountChanged maintains; hanging up all
     * calls needs more than one.
     */
    public static boolean enableHangupPhone()
    {
        return (sNumActiveCalls > 0);
    }
    
    public static boolean enableHangupAllCalls()
    {
        return (sNumActiveCalls > 1);
    }

    /**
     * Two items while any call is active, and none otherwise.
     */
    public static int requiredSystemMenuItemCount()
    {
        return ((sNumActiveCalls > 0) ? 2 : 0);
    }
    
    /**
     * Sends a ResetLog message only on transitions between zero and nonzero calls; a change such
     * as 1 to 2 sends nothing.
     */
    public static void activeVoiceCallCountChanged(int count)
    {
        if ((count != 0) && (sNumActiveCalls == 0))
        {
            // going off hook
            IPCMessage msg = new IPCMessage();
            msg.addItem("event", "going-off-hook");
            Registrar.sendMessage("ResetLog", msg, null);
        }
        else
        if ((count == 0) && (sNumActiveCalls != 0))
        {
            // going on hook
            IPCMessage msg = new IPCMessage();
            msg.addItem("event", "going-on-hook");
            Registrar.sendMessage("ResetLog", msg, null);
        }
        
        sNumActiveCalls = count;
    }
    
    public static void displaySoundControls()
    {
        // Returns quietly before the singleton exists; the event is handled in receiveEvent.
        if (sSysApp == null)
            return;
        sSysApp.sendEvent(new Event(EVENT_DISPLAY_SOUND_CONTROLS));
    }
    
    public static void displayScreenControls()
    {
        if (sSysApp == null)
            return;
        sSysApp.sendEvent(new Event(EVENT_DISPLAY_SCREEN_CONTROLS));
    }
    
    public static void bringSoundControlsToFront()
    {
        sSysApp.sendEvent(new Event(EVENT_BRING_SOUND_CONTROLS_TO_FRONT));
    }
    
    public static void displayNetStatDialog()
    {
        sSysApp.sendEvent(new Event(EVENT_DISPLAY_NET_STAT_DIALOG));
    }
    
    public static void closeNetStatDialog()
    {
        sSysApp.sendEvent(new Event(EVENT_CLOSE_NET_STAT_DIALOG));
    }
    
    public static void activateBacklight()
    {
        sSysApp.sendEvent(new Event(EVENT_ACTIVATE_BACKLIGHT));
    }
    public static void activateBacklightEvenInKeyguard()
    {
        sSysApp.sendEvent(new Event(EVENT_ACTIVATE_BACKLIGHT_EVEN_IN_KEYGUARD));
    }
    
    public static void deactivateBacklight()
    {
        sSysApp.sendEvent(new Event(EVENT_DEACTIVATE_BACKLIGHT));
    }
    
    public static void updateTitlebarClock()
    {
        try { sSysApp.sendEvent(new Event(EVENT_UPDATE_TITLEBAR_CLOCK)); } catch (Exception ex) {}
    }
    
    /**
     * Turns the backlight off only when it is on and automatic backlight is disabled. Otherwise it
     * requests the backlight on, a request receiveEvent ignores during key guard.
     */
    public static void toggleBacklight()
    {
        if (Hardware.isBacklightOn() && sBacklightAutoOn == false)
            deactivateBacklight();
        else
            activateBacklight();
    }
    
    /**
     * A NullPointerException, such as one thrown before the singleton exists, is swallowed.
     */
    public static void autoActivateBacklight()
    {
        try {
            if (sBacklightAutoOn == true)
                activateBacklight();
        } catch (NullPointerException e) {}
    }

    /**
     * Records the new cell triple under mCellLock. Only when it differs from the current triple
     * does it hide any open query window and post EVENT_SEND_CELL_INFO for a metered send.
     */
    public static void setCellInfo(String oper, String lac, String cid) {
        boolean changed = false;
        synchronized(sSysApp.mCellLock) {
            if (sSysApp.mCurOper == null || sSysApp.mCurLac == null || sSysApp.mCurCid == null ||
                  !sSysApp.mCurOper.equals(oper) ||
                  !sSysApp.mCurLac.equals(lac)  ||
                  !sSysApp.mCurCid.equals(cid)) {
                sSysApp.mCurOper = oper;
                sSysApp.mCurLac = lac;
                sSysApp.mCurCid = cid;
                changed = true;
                // leave mLastSent* untouched until the info is actually sent
            }
        }

        if (changed) {
            if (sSysApp.mCellQueryWindow != null) {
                sSysApp.mCellQueryWindow.hide();
            }
            sSysApp.sendEvent(new Event(SysApp.EVENT_SEND_CELL_INFO, 0, 0, null));
        }
    }

    /**
     * Sends at most once per mCellSendIntervalSecs. Within the interval it arms the one-shot timer
     * for the remainder: with an interval of 60, a last send at 1000 and now 1020, elapsed is 20,
     * so the timer fires in 40000 ms. A pending timer absorbs further calls, and the first send
     * (last time 0) goes out at once.
     */
    public static void sendCellInfoMetered() {
        if (sSysApp.mCellSendPending) {
            return;
        }

        int now = Hardware.getAbsoluteTime();
        int elapsed = now - sSysApp.mCellLastSentTime;

        // if the elapsed time is less than the interval, set the timer
        if (sSysApp.mCellLastSentTime != 0 && elapsed <= sSysApp.mCellSendIntervalSecs) {
            int newdelay = (sSysApp.mCellSendIntervalSecs - elapsed) * 1000;
            sSysApp.mCellSendInfoTimer.resetDelay(newdelay);
            sSysApp.mCellSendPending = true;
            sSysApp.mCellSendInfoTimer.start();
        }
        // otherwise, send now and don't set the timer.
        else {
            sendCellInfo();
        }
    }

    // timing is handled by sendCellInfoMetered.
    public static void sendCellInfo() {
        // Sends only when logged in and when the current triple differs from the last one sent. A
        // null last-sent value compares unequal, so the first complete triple is sent. The
        // last-sent values and time change only after a send.
        CellUpdate update = null;

        if (!Service.isLoggedIn()) {
            return;
        }

        synchronized(sSysApp.mCellLock) {
            // don't send the update if it equals the info we last sent
            if ((sSysApp.mCurOper != null) && (sSysApp.mCurLac != null) && (sSysApp.mCurCid != null) &&
                (!sSysApp.mCurOper.equals(sSysApp.mLastSentOper) ||
                 !sSysApp.mCurLac.equals(sSysApp.mLastSentLac) ||
                 !sSysApp.mCurCid.equals(sSysApp.mLastSentCid))) {
                update = new CellUpdate(sSysApp.mCurOper, sSysApp.mCurLac, sSysApp.mCurCid);
            }
        }

        if (update != null) {
            Service.send(update, false);
            // update our cached "last sent" strings
            synchronized(sSysApp.mCellLock) {
                sSysApp.mLastSentOper = sSysApp.mCurOper;
                sSysApp.mLastSentLac = sSysApp.mCurLac;
                sSysApp.mLastSentCid = sSysApp.mCurCid;
            }
            sSysApp.mCellLastSentTime = Hardware.getAbsoluteTime();
        }
    }

    /**
     * Returns new copies of operator, LAC and cell ID, in that order, with an empty string for any
     * value not yet known.
     */
    public static java.util.Vector getCellInfo() {
        SysApp sysApp = SysApp.sSysApp;

        java.util.Vector v = new java.util.Vector();
        synchronized(sSysApp.mCellLock) {
            v.addElement((sysApp.mCurOper != null) ? (new String(sysApp.mCurOper)) : "");
            v.addElement((sysApp.mCurLac != null) ? (new String(sysApp.mCurLac)) : "");
            v.addElement((sysApp.mCurCid != null) ? (new String(sysApp.mCurCid)) : "");
        }
        return v;
    }

    /**
     * Power-on sequence: re-validate, force the active window to redraw if there is one, and
     * refresh the clock.
     */
    public static void onPowerOnEvent() {
        // Make sure we're all validated.
        Authentication.bootValidation();

        // make sure the top window redraws itself properly
        try
        {
            Screen.getActiveAppWindow().invalidate();
        } catch (NullPointerException e) {}

        // update clock after power on
        updateTitlebarClock();
    }
    
    public static void clearUserDataAndReboot() {
        sSysApp.sendEvent(new Event(EVENT_CLEAR_DATA_AND_REBOOT));
    }
    
    /**
     * Creates the connection-timeout alarm on the first call and re-arms it on later calls with
     * the service's current timeout. Before the singleton exists it logs and returns.
     */
    public static void resetConnectionTimeout()
    {
        int connectionTimeout = ServiceInfo.getConnectionTimeout();
        if (sSysApp == null)
        {
            System.err.println("*** ResetConnectionTimeout() not ready. TELL MORGAN ***");
            return;
        }
            
        if (mServiceConnectionTimeout == null)
        {
            mServiceConnectionTimeout =
                new Alarm(connectionTimeout, sSysApp, TIMER_CLOSE_CONNECTION_TIMEOUT, null);
            mServiceConnectionTimeout.activate();
        }
        else
            mServiceConnectionTimeout.resetWake(connectionTimeout);
    }
    
    /**
     * Deactivates the alarm but keeps the reference, so the next resetConnectionTimeout re-arms
     * the same alarm.
     */
    public static void clearConnectionTimeout()
    {
        if (mServiceConnectionTimeout != null)
            mServiceConnectionTimeout.deactivate();
    }
    
    /**
     * Reports are dropped unless radio reporting is enabled. The IPC variants below wrap the
     * message in an event of a fixed type.
     */
    public static void reportNetworkError(Event event)
    {
        if (sendRadioReport())
            sNetworkErrorDispatcher.sendEvent(event);
    }
    
    public static void reportRadioErrorCondition(IPCMessage message)
    {
        if (sendRadioReport())
            sNetworkErrorDispatcher.sendEvent(new Event(2570, 0, 0, message));
    }
    
    public static void reportATChannelTimeout(IPCMessage message)
    {
        if (sendRadioReport())
            sNetworkErrorDispatcher.sendEvent(new Event(2400, 0, 0, message));
    }
    
    public static void setSIMAlertEnabled(boolean enabled)
    {
        // When disabled, receiveSimEvent consumes SIM events without acting on them.
        sSIMAlertEnabled = enabled;
    }
    
    public static void setPowerSwitchEnabled(boolean enabled)
    {
        // When disabled, power key holds and releases are ignored.
        sPowerSwitchEnabled = enabled;
    }
    
    static void showFPLMNOnlyPrompt(String numeric)
    {
        // Delivered to the singleton through sendToTarget, with the numeric string carried as the
        // event argument.
        new Event(sSysApp, EVENT_SHOW_FPLMNONLY_PROMPT, 0, 0, numeric).sendToTarget();
    }
    
    static void hideFPLMNOnlyPrompt()
    {
        new Event(sSysApp, EVENT_HIDE_FPLMNONLY_PROMPT).sendToTarget();
    }
    
    public static void setInRegistration(boolean inRegistration)
    {
        // Read by canKeyGuard, which refuses key guard while this is true.
        sInRegistration = inRegistration;
    }
    
    public static boolean isInRegistration()
    {
        return sInRegistration;
    }

    // field defaults for the cell info tracking
    private final void initFields()
    {
        // Zero means nothing has been sent yet, which lets sendCellInfoMetered send immediately.
        mCellLastSentTime = 0;
        mCellSendIntervalSecs = DEFAULT_SEND_INTERVAL_SECS;
        mCellSendPending = false;
        // Guards the current and last-sent cell strings.
        mCellLock = new Object();
    }

    static SysApp sSysApp;
    static Thread sSysAppThread;
    /**
     * Created in resume; the static wrappers that catch exceptions tolerate it being unset before
     * then.
     */
    private static Sleep sKeyGuardHandler;
    private static Dispatcher sNetworkErrorDispatcher;
    private static RadioBugReport sRadioBugReport;
    /**
     * Set by checkSoundProfileOnBoot; until then EVENT_DISPLAY_SOUND_CONTROLS is ignored.
     */
    private static boolean sCheckSoundProfileOnBootDone = false;
    private static AlertWindow s_confirmPowerOffAlert = null;
    private static boolean sHasAutoSynced;
    private static boolean sInRegistration;

    private static Alarm mServiceConnectionTimeout;
    
    /**
     * Maximum message width, measured with the key guard screen font.
     */
    public static final int KEY_GUARD_MESSAGE_MAX_WIDTH = 186;
    
    /**
     * Default metering interval for cell info sends, in seconds.
     */
    private static final int DEFAULT_SEND_INTERVAL_SECS = 60;
    /**
     * The durations below are in milliseconds.
     */
    private static final int MIN_KEYGUARD_DELAY = 2*60*1000;
    private static final int SAVING_TO_FLASH_TIMEOUT = 15*60*1000;
    private static final int MIN_AUTO_SYNC_TIME_INTERVAL = 1*1000;
    private static final int NEXT_AUTO_SYNC_TIME_INTERVAL = 5*1000;
    private static final int AUTO_SYNC_TIMER = 5*1000;
    private static final int PERIODIC_PULSE_INTERVAL = 500;
    private static final int POWER_KEY_HOLDING_INTERVAL = 3000;
    private static final int KEY_GUARD_KEY_HOLDING_INTERVAL = 1500;
    private static final int PHONE_HANGUP_INTERVAL = 1000;
    private static final int SEND_CELL_INFO_INTERVAL = 60*1000;

    private static final String DBRETRIEVE_NAME = "";
    private static final String SYSTEM_INFO_DBNAME = "SysInfo";
    private static final String AUTO_SYNCED_FROM_SERVICE_KEY = "AutoSyncd";
    private static final String SEND_RADIO_REPORT_KEY = "sendradioreport";
    
    /**
     * Timer IDs carried in event.data and matched in handleTimer.
     */
    private static final int TIMER_AUTO_SYNC_FROM_SERVICE = 10;
    private static final int TIMER_PERIODIC_PULSE = 20;
    private static final int TIMER_POWER_OFF = 40;
    private static final int TIMER_REBOOT = 45;
    
    // cell app: add timer id for send cell info.
    private static final int TIMER_CELL_SEND_INFO = 50;

    /**
     * Alarm IDs matched in handleAlarm; they share event.data, so each must stay distinct.
     */
    private static final int ALARM_DAY_BEGIN = 1;
    private static final int ALARM_SWITCH_TO = 2;
    private static final int ALARM_SWITCH_BACK = 3;
    private static final int TIMER_CLOSE_CONNECTION_TIMEOUT = 4;
    
    private static Alarm sStartMuteAlarm = null;
    private static Alarm sEndMuteAlarm = null;
    private static Alarm sDayBeginAlarm = null;
    /**
     * Results of the schedule checks, consumed by switchProfileTo.
     */
    private static final int SWITCH_TO = 1;
    private static final int SWITCH_BACK = 2;
    private static final int SWITCH_NONE = 0;
    private static final int SWITCH_WEEK = 3;

    /**
     * Event types posted to this app and handled in receiveEvent.
     */
    static final int EVENT_ENTER_KEY_GUARD_MODE = 1000;
    static final int EVENT_ENTER_LOCK_MODE = 1100;
    static final int EVENT_KEY_GUARD_MODE_REFRESH = 1200;
    static final int EVENT_KEY_GUARD_MODE_UPDATE_ALERT = 1250;
    static final int EVENT_KEY_GUARD_MODE_REMOVE_ALERT = 1260;
    static final int EVENT_EXIT_KEY_GUARD_MODE = 1300;
    static final int EVENT_KEY_GUARD_MODE_HANDLE_INCOMING_PHONE_CALL = 1400;
    static final int EVENT_KEY_GUARD_MODE_UNGUARD = 1500;
    static final int EVENT_NOTIFY_AUTO_SYNC = 1550;
    static final int EVENT_DISPLAY_SOUND_CONTROLS = 1600;
    static final int EVENT_BRING_SOUND_CONTROLS_TO_FRONT = 1601;
    static final int EVENT_DISPLAY_SCREEN_CONTROLS = 1602;
    static final int EVENT_DISPLAY_NET_STAT_DIALOG = 1604;
    static final int EVENT_CLOSE_NET_STAT_DIALOG = 1605;
    static final int EVENT_ACTIVATE_BACKLIGHT = 1700;
    static final int EVENT_ACTIVATE_BACKLIGHT_EVEN_IN_KEYGUARD = 1701;
    static final int EVENT_DEACTIVATE_BACKLIGHT = 1800;
    static final int EVENT_UPDATE_TITLEBAR_CLOCK = 1900;
    static final int EVENT_KEY_GUARD_KEY_HELD = 2000;
    static final int EVENT_KEY_GUARD_KEY_RELEASED = 2050;
    static final int EVENT_BEEP_REJECTED = 2100;
    static final int INIT_RADIO_REPORT_THREAD = 2200;
    static final int EVENT_SHOW_FPLMNONLY_PROMPT = 2300;
    static final int EVENT_SCAN_FOR_NETWORKS = 2400;
    static final int EVENT_HIDE_FPLMNONLY_PROMPT = 2500;
    static final int EVENT_FPLMN_PROMPT_CONNECT = 2600;
    static final int EVENT_FPLMN_SELECT_COMPLETE = 2700;
    public static final int EVENT_RETURN_TO_REGISTRATION = 3000;
    public static final int EVENT_CLEAR_DATA_AND_REBOOT = 3100;

    // cell app: there's two more event IDs, one associated with sending cell info,
    // the other with showing the power off confirmation dialog.
    public static final int EVENT_SEND_CELL_INFO = 3200;
    public static final int EVENT_SHOW_CONFIRM_POWER_OFF_DIALOG = 3400;

    // Do not save these in settings
    private static int sKeyGuardDelay;
    private static int sBacklightDelay;
    /**
     * 0 means the key is not currently held.
     */
    private static int sPowerSwitchDownTimestamp = 0;
    private static int sKeyGuardKeyDownTimestamp = 0;
    /**
     * 0 means restart the count at the next pulse; -1 means the backlight has already timed out.
     */
    private static int sBacklightInactivityTimestamp = 0;
    private static boolean sBacklightAutoOn;
    /**
     * Set when the full sync request is sent, and blocks any repeat.
     */
    private static boolean sAutoSyncRequestSent = false;
    private static boolean sSIMAlertEnabled = true;
    private static boolean sPowerSwitchEnabled = true;
    private static boolean sPoweringOff = false;
    
    private AlarmDispatcher mAlarmDispatcher;
    
    private boolean mSuppressSimRemovedEvent=false; // will suppress the next SIM removed event
    private static int sNumActiveCalls = 0;
    /**
     * Set in the constructor from the screen type.
     */
    private static int kMaxKeyguardDelay;
    
    private static Font sKeyGuardScreenFont;
    
    /**
     * Starts at 6666, so a first reading at or below it takes the falling branch and sets the low
     * flag directly from the level.
     */
    private static int sBatteryLevel = 6666;
    private static boolean sBatteryLevelIsLow;
    private static SystemTimer sBatteryLowBeepTimer;
    private static final int BATTERY_LOW_WARNING_INTERVAL = 3*60*1000;
    private static final int BATTERY_FAILURE_IMMINENT_INTERVAL = 3*1000;
    private static final int BATTERY_FAILURE_IMMINENT_THRESHOLD = 0; // zero percent
    
    // cell app: keep track of the current cell settings (need to cache the last sent, to avoid re-sending data
    // we've already seen)
    
    String mCurOper;
    String mCurLac;
    String mCurCid;
    /**
     * Last triple actually sent; sendCellInfo compares against it to avoid repeats.
     */
    String mLastSentOper;
    String mLastSentLac;
    String mLastSentCid;
    /**
     * Hardware.getAbsoluteTime() at the last send, in the same seconds the interval arithmetic
     * uses.
     */
    int mCellLastSentTime;
    int mCellSendIntervalSecs;
    Timer mCellSendInfoTimer;
    /**
     * True while the metering timer is armed; cleared when it fires.
     */
    boolean mCellSendPending;
    Object mCellLock;
    /**
     * The open location query window, hidden when a new query or a cell change arrives.
     */
    private CellQueryWindow mCellQueryWindow;
    
    /**
     * Non-null while the prompt is shown.
     */
    private AlertWindow mFPLMNOnlyPrompt;    
}
