/*
 * Keeps one shared instance that queues system dialog alerts in four lists (generic and control,
 * incoming phone, alarm, and a digest of missed calls and displaced alarms), plus a background
 * loop that decides which dialogs to show: the newest phone alert first, then the newest alarm,
 * then the generic alerts, then the first digest entry. The posting and removal methods change the
 * lists under each list's own lock and wake the loop through mNotifyLock; otherwise the loop
 * sleeps for the interval the title bar returns. A bitmask of pending kinds keeps a repeating
 * alarm armed that replays a ring tone until every kind is cleared. Marquee alerts and pending
 * icons are forwarded to the title bar, and phone call duration changes are relayed to registered
 * listeners. initialize must run before the dialog-alert methods, which use the instance directly.
 */
package danger.ui;

import danger.app.Alarm;
import danger.app.Event;
import danger.app.Listener;
import danger.app.SystemEventIds;
import danger.audio.Meta;
import danger.audio.RingToneObject;
import danger.internal.BitmapIDs;
import danger.sleep.Sleep;
import danger.system.Bitmaps;
import danger.system.Config;
import danger.system.Hardware;
import danger.system.Preferences;
import danger.system.SysApp;
import danger.util.DEBUG;
import danger.util.VectorUtils;

import java.util.Vector;

public class NotificationManager extends Listener
{

	/**
	 * Shared monitor: the run loop holds it while arranging dialogs and waits on it, and posting,
	 * removal, marquee and refresh calls notify it to end the wait early. setActiveNotifier also
	 * takes it, so a notifier swap never overlaps a loop pass.
	 */
	static Object mNotifyLock = new Object();

    /**
     * Milliseconds, since the value is passed to Object.wait.
     */
    static final int DEFAULT_WAIT_TIME = 500;	// Wait interval while a marquee alert shows.
    static final Bitmap GENERIC_NOTIFICATION_ICON = Bitmaps.get(BitmapIDs.ID_PHONE_ICON_SMALL);

    /**
     * Bits combined in m_pendingFlags; each is a distinct power of two, so kinds can be set and
     * cleared separately, e.g. a missed call plus an alarm gives 2 | 8 = 10.
     */
    public static final int FLAG_PENDING_MESSAGE = 1;
    public static final int FLAG_PENDING_MISSED_CALL_ALERT = 2;
    public static final int FLAG_PENDING_SYSTEM_ALERT = 4;
    public static final int FLAG_PENDING_SYSTEM_ALARM = 8;

    /**
     * Icon kinds passed on to PendingIconManager; the overloads that take no type use
     * TITLE_BAR_ICON_PENDING.
     */
    public static final int TITLE_BAR_ICON_PENDING = 0;
    public static final int TITLE_BAR_ICON_STATE = 1;

    /**
     * Kinds that currently want the pending ring; the alarm stays armed while this is nonzero.
     */
    private int m_pendingFlags;

    /**
     * First notifier ever passed to setActiveNotifier; restoreDefaultNotifier switches back to it.
     */
    private static TitleBarNotifier sDefaultNotifier;
    private static TitleBarNotifier sActiveNotifier;

    /**
     * Tracks whether m_pendingMessageAlarm is armed, so a second kind does not reset the timer and
     * only the last stop deactivates it.
     */
    private boolean m_pendingMessageAlarmActive;

    /**
     * Each list holds AlertDialogInfo entries and serves as its own lock. This one takes generic
     * and control alerts, which may all show at once.
     */
    private Vector mSystemAlertList = new Vector();
    /**
     * Incoming call alerts; only the last entry is shown.
     */
    private Vector mSystemPhoneAlerts;
    /**
     * Alarm dialogs; the run loop trims this to the newest entry and moves older ones to the
     * digest.
     */
    private Vector mSystemAlarmList;
    /**
     * Missed call alerts plus alarms displaced from mSystemAlarmList; only the first entry is ever
     * shown.
     */
    private Vector mAlertDigestList;
    private Alarm m_pendingMessageAlarm;
    /**
     * Tone started by the last wakeup, kept so the next wakeup or a full stop can halt it.
     */
    private RingToneObject m_currPendingRing;
    private static final boolean _DEBUG = false;		// Debugging?

    /**
     * Set once by initialize; the static entry points act through it.
     */
    private static NotificationManager sInstance;	// Singleton

    /**
     * Kinds that postAlert maps onto lists; GENERIC and CONTROL share mSystemAlertList, but
     * CONTROL does not turn on the backlight.
     */
    private static final int TYPE_GENERIC = 1;
    private static final int TYPE_PHONE = 2;
    private static final int TYPE_ALARM = 3;
    private static final int TYPE_MISSED_PHONE = 4;
    private static final int TYPE_CONTROL = 5;

    /**
     * Listeners told of call duration changes; they and sPhoneCallDuration are guarded by
     * sPhoneCallLock.
     */
    private static Vector sPhoneCallListeners = new Vector();
    private static Object sPhoneCallLock = new Object();
    private static String sPhoneCallDuration = null;

    /**
     * Only the first call creates the instance and the thread; later calls do nothing. The thread
     * starts after sInstance is set because run dereferences it right away.
     */
    public static void initialize() {
        if (sInstance == null) {
            sInstance = new NotificationManager();
            // And Run in another task context
            (new NotificationThread()).start();
        }
    }

    /**
     * Handles only event type EVENT_ALARM, the wakeup from m_pendingMessageAlarm, and lets every other
     * event through.
     */
    public boolean receiveEvent(Event evt)
    {
        if(evt.type == Event.EVENT_ALARM)
        {
            // The alarm fires only while armed, and pendingMessageRing rearms it, which gives a
            // repeating ring.
            pendingMessageRing();
            return true;
        }

        return false;
    }


    /**
     * Plays the pending ring tone from preferences, stopping the previous one first, then rearms
     * the alarm. A PENDINGRING value of 0 plays nothing, but the alarm is still rearmed so the
     * cycle goes on, with PENDINGRINGSECONDS defaulting to 600.
     */
    private final void pendingMessageRing()
    {
        int PENDINGRING = Preferences.getIntValue("PENDINGRING", 0);
        if(PENDINGRING != 0)
        {
            RingToneObject rto = new RingToneObject(PENDINGRING);

            if(m_currPendingRing != null) {
                Meta.stop(m_currPendingRing);
            }

            Meta.play(rto);

            m_currPendingRing = rto;
        }

        int ringSeconds = Preferences.getIntValue("PENDINGRINGSECONDS", 600);
        m_pendingMessageAlarm.resetWake(ringSeconds);
    }

    /**
     * Package entry points that do nothing until initialize has run; stopPendingRing below behaves
     * the same way.
     */
    static void startPendingRing(int pendingFlag)
    {
        // This requires that we be initialized
        if( sInstance != null )
            sInstance.internalStartPendingRing( pendingFlag );
    }

    static void stopPendingRing(int pendingFlag)
    {
        // This requires that we be initialized
        if( sInstance != null )
            sInstance.internalStopPendingRing( pendingFlag );
    }

    /**
     * Sets the kind's bit, and only the first kind to arrive arms the alarm. From 0, a system
     * alert gives 4 and arms it; a later missed call gives 6 and leaves the running timer as it
     * is.
     */
    private final void internalStartPendingRing(int pendingFlag)
    {
        m_pendingFlags |= pendingFlag;
        if( !m_pendingMessageAlarmActive )
        {
            int ringSeconds = Preferences.getIntValue("PENDINGRINGSECONDS", 600);
            m_pendingMessageAlarmActive = true;
            m_pendingMessageAlarm.resetWake(ringSeconds);
        }
    }

    /**
     * From 6, stopping the system alert leaves 2, so the ring continues; only at 0 is the alarm
     * disarmed and the current tone stopped.
     */
    private final void internalStopPendingRing(int pendingFlag)
    {
        // Clear this flag
        m_pendingFlags &= ~pendingFlag;
        // If there are no other ring processes using the
        // pendingRing mechanism we stop it now
        if( (m_pendingFlags == 0) && m_pendingMessageAlarmActive )
        {
            m_pendingMessageAlarmActive = false;
            m_pendingMessageAlarm.deactivate();

            if(m_currPendingRing != null) {
                Meta.stop(m_currPendingRing);
            }
        }
    }

    /**
     * Plays the tone's id with its filter, stream -1 and fold id -1; the loop flag is set on Meta
     * for that id before playing.
     */
    public static void notify(RingToneObject notifyRing, boolean loop)
    {
        notify(notifyRing.mID, notifyRing.mFilter, (-1), loop, (-1));
    }

    /**
     * Plays nothing until initialize has run, although stopNotify works either way.
     */
    private final static void notify(int notifyId, int filter, int streamId, boolean loop, int foldID)
    {
        if( sInstance != null )
        {
            Meta.setLoop(notifyId, loop);
            Meta.play(notifyId, foldID, filter, streamId, false);
        }
    }

    public static void stopNotify(RingToneObject notifyRing)
    {
        stopNotify(notifyRing.mID);
    }

    public static void stopNotify(int notifyId)
    {
        Meta.stop(notifyId);
    }

    /**
     * Plays a fixed system sound id once with filter 7; playErrorSound does the same with another
     * id.
     */
    public static void playNotifySound()
    {
        notify(1879048193, 7, (-1), false, (-1));
    }

    public static void playErrorSound()
    {
        notify(1879048194, 7, (-1), false, (-1));
    }

    // ******************************************************************
    // ***                     MARQUEE-BASED ALERTS                   ***
    // ******************************************************************

    public static void marqueeAlertNotify(MarqueeAlert alert)
    {
        // Adds the alert to the title bar, then wakes the loop so it queries tb.idle() again and
        // uses the marquee wait interval. In key guard mode the screen saver is hidden for a time.
        // Any exception here is caught and ignored.
        try {
            TitleBar tb = TitleBar.getInstance();
            tb.addMarqueeAlert(alert);
            synchronized (mNotifyLock)
            {
                mNotifyLock.notify();
            }

            if( SysApp.inKeyGuardMode() )
                Sleep.hideScreenSaverForAWhile();
        }
        catch (Exception e)
        { }
    }

    /**
     * Does not wake the loop; the next pass sees the change through the title bar.
     */
    public static void marqueeAlertRemove(MarqueeAlert alert)
    {
        
        TitleBar tb = TitleBar.getInstance();
        tb.removeMarqueeAlert(alert);
    }

    // ******************************************************************
    // ***                  SYSTEM DIALOG-BASED ALERTS                ***
    // ******************************************************************

    static void systemAlertNotify(DialogWindow sysAlert)
    {
            systemAlertNotify(sysAlert, true);
    }

    /**
     * Posts as a generic alert; ring also sets FLAG_PENDING_SYSTEM_ALERT, which clears only once
     * mSystemAlertList is empty in internalRemoveAlert.
     */
    static void systemAlertNotify(DialogWindow sysAlert, boolean ring)
    {
            sInstance.postAlert(sysAlert, TYPE_GENERIC);
            if( ring )
            {
                // Start pending ring for message
                sInstance.internalStartPendingRing( FLAG_PENDING_SYSTEM_ALERT);
            }
    }

    /**
     * Incoming calls never start the pending ring.
     */
    static void incomingPhoneCallNotify(DialogWindow incomingCall)
    {
            sInstance.postAlert(incomingCall, TYPE_PHONE);
    }

    /**
     * Missed calls go to the digest list; their ring flag clears once the digest empties.
     */
    static void missedPhoneCallNotify(DialogWindow missedCall, boolean ring)
    {
            sInstance.postAlert(missedCall, TYPE_MISSED_PHONE);
            if( ring )
            {
                // Start pending ring for message
                sInstance.internalStartPendingRing( FLAG_PENDING_MISSED_CALL_ALERT );
            }

    }

    /**
     * The alarm flag clears once mSystemAlarmList is empty.
     */
    static void systemAlarmNotify(DialogWindow systemAlarm, boolean ring)
    {
            sInstance.postAlert(systemAlarm, TYPE_ALARM);
            if( ring )
            {
                // Start pending ring for message
                sInstance.internalStartPendingRing( FLAG_PENDING_SYSTEM_ALARM );

            }
    }

    /**
     * Control alerts share the generic list but neither ring nor turn on the backlight.
     */
    static void systemControlNotify(DialogWindow controlAlert)
    {
            sInstance.postAlert(controlAlert, TYPE_CONTROL);
    }

    /**
     * Removes the alert and also hides its dialog.
     */
    static void removeSystemAlert(DialogWindow whichAlert)
    {
        sInstance.internalRemoveAlert(whichAlert, true);
    }

    /**
     * Refreshes the stored info of a posted alert and the key guard screen; an alert with no info
     * is ignored.
     */
    public static void updateSleepModeInfo(DialogWindow alert)
    {
        AlertDialogInfo alertDialogInfo = AlertDialogInfo.infoForAlert(alert);
        if (alertDialogInfo == null)
            return;

        alertDialogInfo.updateInfo(alert);
        sInstance.updateKeyGuardScreenAlert();
    }

    /**
     * Called when a dialog hides itself, so the alert is removed without hiding it again.
     */
    static void onDialogWindowHide(DialogWindow alert)
    {
        sInstance.internalRemoveAlert(alert, false);
    }

    /**
     * Returns the AlertDialogInfo of the alert that is suppose to be
     * shown to the alert overlay window.
     */
    private final AlertDialogInfo getSleepModeAlertInfo()
    {
        // The first generic alert takes priority over the first digest entry; the phone and alarm
        // lists are not consulted. Each lock is taken separately.
        synchronized (mSystemAlertList)
        {
            if (mSystemAlertList.size() > 0)
                return (AlertDialogInfo)mSystemAlertList.elementAt(0);
        }

        synchronized (mAlertDigestList)
        {
            if (mAlertDigestList.size() > 0)
                return (AlertDialogInfo)mAlertDigestList.elementAt(0);

            return null;
        }
    }

    /**
     * Shows that entry's title, sleep message and bitmap on the key guard screen, or removes the
     * key guard alert when both lists are empty.
     */
    private final void updateKeyGuardScreenAlert()
    {
        AlertDialogInfo alertDialogInfo = getSleepModeAlertInfo();
        if (alertDialogInfo != null)
        {
            SysApp.updateKeyGuardScreenAlert(alertDialogInfo.mTitle,
                                             alertDialogInfo.mSleepMessage,
                                             null,
                                             alertDialogInfo.mBitmap);
        }
        else
            SysApp.removeKeyGuardScreenAlert();
    }

    /**
     * Picks the list by type; an unknown type throws UIException before anything changes. If a
     * RuntimeException escapes the rest, the info is discarded and its entry removed, so no
     * half-posted alert remains, and the exception is rethrown.
     */
    private final void postAlert(DialogWindow alert, int type)
    {
        Vector fromList;
        switch (type)
        {
        case TYPE_GENERIC:
        case TYPE_CONTROL:	fromList = this.mSystemAlertList;
            break;
        case TYPE_PHONE:	fromList = mSystemPhoneAlerts;
            break;
        case TYPE_ALARM:	fromList = mSystemAlarmList;
            break;
        case TYPE_MISSED_PHONE:	fromList = mAlertDigestList;
            break;
        default:	throw new UIException("NotificationManager: invalid type");
        }

        // Built before the try so the catch can discard it.
        AlertDialogInfo alertDialogInfo = new AlertDialogInfo(alert);

        // must be before synchronized block so hierarchy of locking is maintained
        try
        {
            WindowManager.makeSystem(alert);

            if (Config.SIMULATOR() && SysApp.inKeyGuardMode())
                Hardware.wakeupFromSleep();

            // Calls and alarms lift the key guard to the privacy lock screen; other kinds stay
            // behind it and appear through updateKeyGuardScreenAlert.
            if ((type == TYPE_PHONE || type == TYPE_ALARM) && SysApp.inKeyGuardMode())
                SysApp.keyGuardMode_UnguardAndShowPrivacyLockScreen();
            if( type != TYPE_CONTROL ) SysApp.activateBacklight();

            // Lock order is mNotifyLock, then the list, the same order run uses.
            synchronized (mNotifyLock)
            {
                synchronized (fromList)
                {
                    fromList.addElement(alertDialogInfo);
                }
                mNotifyLock.notify();
            }

            // Runs after the locks are released, since getSleepModeAlertInfo takes list locks
            // itself.
            updateKeyGuardScreenAlert();
        } catch (RuntimeException ex) {
            alertDialogInfo.discardInfo();
            synchronized (fromList)
            {
                VectorUtils.eqRemoveElement(fromList, alertDialogInfo);
            }
            throw ex;
        }
    }

    /**
     * True when the alert's info is in any of the four lists; an alert that was never posted has
     * no info and gives false.
     */
    public static boolean isPosted(DialogWindow alert)
    {
        AlertDialogInfo alertDialogInfo = AlertDialogInfo.infoForAlert(alert);
        if (alertDialogInfo == null)
            return false;

        boolean result = checkPresence(sInstance.mSystemPhoneAlerts, alertDialogInfo) ||
                checkPresence(sInstance.mSystemAlertList, alertDialogInfo) ||
                checkPresence(sInstance.mSystemAlarmList, alertDialogInfo) ||
                checkPresence(sInstance.mAlertDigestList, alertDialogInfo);

        return result;
    }

    /**
     * Discards the info, removes it from the first list that holds it, wakes the loop, refreshes
     * the key guard screen, optionally hides the dialog, then clears the ring flag of each list
     * that is now empty.
     */
    private final void internalRemoveAlert(DialogWindow alert, boolean hide)
    {
        AlertDialogInfo alertDialogInfo = AlertDialogInfo.infoForAlert(alert);
        if (alertDialogInfo == null)
            return;

        boolean found = false;
        alertDialogInfo.discardInfo();

        // must be before synchronized block so hierarchy of locking is maintained
        if (removeCheckPresence(this.mSystemPhoneAlerts, alertDialogInfo)
                || removeCheckPresence(this.mSystemAlertList, alertDialogInfo)
                || removeCheckPresence(this.mSystemAlarmList, alertDialogInfo)
                || removeCheckPresence(this.mAlertDigestList, alertDialogInfo))
        {
            found = true;
        }

        synchronized (mNotifyLock)
        {
            mNotifyLock.notify();
        }

        updateKeyGuardScreenAlert();

        if (hide)
            alertDialogInfo.hideDialog();

        // When the last missed call is removed while a system alert remains, flag 2 clears and
        // flag 4 keeps ringing. Clearing a bit that is not set changes nothing.
        synchronized (this.mAlertDigestList)
        {
            if( this.mAlertDigestList.size() == 0 )
            {
                    sInstance.internalStopPendingRing(FLAG_PENDING_MISSED_CALL_ALERT);
            }
        }
        synchronized (this.mSystemAlertList)
        {
            if( this.mSystemAlertList.size() == 0 )
            {
                    sInstance.internalStopPendingRing(FLAG_PENDING_SYSTEM_ALERT);
            }
        }

        synchronized (this.mSystemAlarmList)
        {
            if( this.mSystemAlarmList.size() == 0 )
            {
                    sInstance.internalStopPendingRing(FLAG_PENDING_SYSTEM_ALARM);
            }
        }

    }

    /**
     * Wakes the loop for an immediate pass.
     */
    public static void refreshAlert()
    {
        synchronized (mNotifyLock)
        {
            mNotifyLock.notify();
        }
    }

    /**
     * Never returns; each pass holds mNotifyLock while it arranges dialogs, then waits for a
     * notify or the title bar's idle time. An exception ends only the current pass; it is logged
     * and the next pass starts.
     */
    protected static void run()
    {
        while(true)
        {
            try
            {
                boolean callBulletinVisible = false;
                boolean alarmBulletinVisible = false;
                boolean alertBulletinVisible = false;

                synchronized (mNotifyLock)
                {
                    AlertDialogInfo alertDialogInfo;

                    // first work the phone bulletins list
                    synchronized (sInstance.mSystemPhoneAlerts)
                    {
                        // hide all but the most recent phone alert if we have
                        // more than one phone up at once.
                        int size = sInstance.mSystemPhoneAlerts.size();
                        // All entries but the last are hidden yet kept in the list; with three
                        // calls, indexes 0 and 1 are hidden and 2 is shown.
                        for (int index = 0; index < size - 1; index++)
                        {
                            alertDialogInfo = (AlertDialogInfo)sInstance.mSystemPhoneAlerts.elementAt(index);
                            alertDialogInfo.hideDialog();
                        }

                        if (size > 0)
                        {
                            alertDialogInfo = (AlertDialogInfo)sInstance.mSystemPhoneAlerts.elementAt(size - 1);
                            // The mShown check avoids showing an already visible dialog again on
                            // every pass.
                            if (!alertDialogInfo.mShown)
                                alertDialogInfo.showDialog();

                            callBulletinVisible = true;
                        }
                    }

                    synchronized (sInstance.mSystemAlarmList)
                    {
                        int size = sInstance.mSystemAlarmList.size();
                        // if alarm and call, hide alarm
                        // pop alarm to alert bulletin queue
                        // hide all alarms
                        for (int index = 0; index < size - 1; index++)
                        {
                            // Older alarms are hidden and copied to the digest, then the list is
                            // trimmed below; alarms A, B, C leave A and B in the digest and the
                            // alarm list as [C].
                            alertDialogInfo = (AlertDialogInfo)sInstance.mSystemAlarmList.elementAt(index);
                            alertDialogInfo.hideDialog();
                            synchronized (sInstance.mAlertDigestList)
                            {
                                sInstance.mAlertDigestList.addElement(alertDialogInfo);
                            }
                        }

                        if (size > 0)
                        {
                            alertDialogInfo = (AlertDialogInfo)sInstance.mSystemAlarmList.elementAt(size - 1);
                            // A visible call outranks the alarm, which is hidden but kept.
                            if (!callBulletinVisible)
                            {
                                if (!alertDialogInfo.mShown)
                                    alertDialogInfo.showDialog();

                                alarmBulletinVisible = true;
                            }
                            else
                                // else if call, hide alarm
                                alertDialogInfo.hideDialog();

                            if (size > 1)
                            {
                                // only one alarm kept in the list
                                sInstance.mSystemAlarmList.removeAllElements();
                                sInstance.mSystemAlarmList.addElement(alertDialogInfo);
                            }

                        }
                    }

                    synchronized (sInstance.mSystemAlertList)
                    {
                        // try making sure all alerts are unhidden, this way, after
                        // we punt from keyguard mode we know all alerts are visible
                        int size = sInstance.mSystemAlertList.size();
                        // Generic alerts show together unless a call or alarm is visible. In key
                        // guard mode they are neither shown nor hidden and appear on the key guard
                        // screen instead. In privacy lock mode mShown is reset, so showDialog runs
                        // on every pass.
                        for (int index = 0; index < size; index++)
                        {
                            alertDialogInfo = (AlertDialogInfo)sInstance.mSystemAlertList.elementAt(index);
                            if (!callBulletinVisible && !alarmBulletinVisible)
                            {
                                if (!SysApp.inKeyGuardMode())
                                {
                                    if (SysApp.inKeyGuardOrPrivacyLockMode())
                                    {
                                        // okay, privacyLockMode.
                                        alertDialogInfo.mShown = false;
                                    }

                                    if (!alertDialogInfo.mShown)
                                        alertDialogInfo.showDialog();

                                    alertBulletinVisible = true;
                                }
                            }
                            else
                                alertDialogInfo.hideDialog();
                        }
                    }

                    synchronized (sInstance.mAlertDigestList)
                    {
                        if( sInstance.mAlertDigestList.size() > 0 )
                        {

                            // Only the first digest entry is handled, and it is shown only when
                            // nothing above is visible.
                            alertDialogInfo = (AlertDialogInfo)sInstance.mAlertDigestList.elementAt(0);
                            if( !(callBulletinVisible || alarmBulletinVisible || alertBulletinVisible) )
                            {
                                if( !SysApp.inKeyGuardMode() )
                                {
                                    if( SysApp.inKeyGuardOrPrivacyLockMode() )
                                    {
                                        // okay, privacyLockMode.
                                        alertDialogInfo.mShown = false;
                                    }

                                    if( !alertDialogInfo.mShown )
                                        alertDialogInfo.showDialog();
                                }
                            }
                            else
                                alertDialogInfo.hideDialog();
                        }
                    }

                    TitleBar tb = TitleBar.getInstance();
                    // idle() gives the wait; 0 means wait until notified, unless a marquee is
                    // showing, in which case the loop wakes every 500 ms.
                    int sleep = tb.idle();

                    /* If the title bar suggests no wait time but a marquee
                     * is showing, use the default wait interval. */
                    if ( (sleep == 0) && isMarqueeAlertDisplaying() )
                    	sleep = DEFAULT_WAIT_TIME;

                    try {
                        // wait releases mNotifyLock so posting threads can get in; an interrupt
                        // just starts the next pass.
                        mNotifyLock.wait(sleep);
                    } catch (InterruptedException e) {}
                }
            }
            catch(Exception e)
            {
                DEBUG.p("NotifMgr:run: caught " + e);
                e.printStackTrace();
            }
        }

    }

    /**
     * False when no notifier has been set.
     */
    public static boolean isMarqueeAlertDisplaying() {
        if( sActiveNotifier != null && sActiveNotifier.showingMarqueeAlert() )
            return true;

        return false;
    }


    /**
     * Returns the active title bar notifier.
     */
    public static TitleBarNotifier getActiveNotifier() {
        return sActiveNotifier;
    }

    /**
     * Sets the active title bar notifier.
     */
    public static void setActiveNotifier(TitleBarNotifier notifier) {

        // Marquee alerts in the old notifier move to the new one, so none are lost in a switch; a
        // null array from removeAll moves nothing.
        synchronized (mNotifyLock) {

            //Store the default notifier
            if( sDefaultNotifier == null )
                sDefaultNotifier = notifier;

                if (sActiveNotifier != null) {


                    // Move all the items in the current to the new.
                    MarqueeAlert[] alerts = sActiveNotifier.removeAll();

                    int lim = 0;
                    if (alerts != null)
                        lim = alerts.length;

                    for (int i=0; i < lim; i++)
                        notifier.add(alerts[i]);
                }

                sActiveNotifier = notifier;
        }
    }

    /**
     * Switches back to the first notifier ever set.
     */
    public static void restoreDefaultNotifier() {
        setActiveNotifier(sDefaultNotifier);
    }


    /**
     * Looks o up with VectorUtils.eqIndexOf under v's lock; a negative index means absent.
     */
    private final static boolean checkPresence(Vector v, Object o)
    {
        boolean result;

        synchronized (v)
        {
            if (VectorUtils.eqIndexOf(v, o) < 0)
                result = false;

            else
                result = true;
        }

        return result;
    }

    /**
     * The lookup and the removal happen in one hold of v's lock, so no other thread changes v in
     * between.
     */
    private final static boolean removeCheckPresence(Vector v, Object o)
    {
        boolean result;

        synchronized (v)
        {
            int index = VectorUtils.eqIndexOf(v, o);
            if (index < 0)
                result = false;
            else
            {
                v.removeElementAt(index);
                result = true;
            }
        }

        return result;
    }

    static void debugSystemAlert(String s)
    {
    }


    /**
     * The icon methods below forward to PendingIconManager; overloads without a type use
     * TITLE_BAR_ICON_PENDING, and those without animated pass true.
     */
    public static void registerPendingIconListener(Listener l) {
        PendingIconManager.registerListener(l);
    }

    public static void registerPendingIcon(int type, String id, Bitmap iconOff, Bitmap iconOn) {
        PendingIconManager.registerIcon(type, id, iconOff, iconOn);
    }

    public static void registerPendingIcon(String id, Bitmap iconOff, Bitmap iconOn) {
        PendingIconManager.registerIcon(TITLE_BAR_ICON_PENDING, id, iconOff, iconOn);
    }

    public static void deregisterAllPendingIcons() {
        PendingIconManager.deregisterAllIcons();
    }

    public static void setPendingIconVisible(int type, String id, boolean vis) {
        setPendingIconVisible(type, id, vis, true);
    }

    public static void setPendingIconVisible(String id, boolean vis) {
        setPendingIconVisible(TITLE_BAR_ICON_PENDING, id, vis, true);
    }

    public static void setPendingIconVisible(int type, String id, boolean vis, boolean animated) {
        PendingIconManager.setIconVisible(type, id, vis, animated);
    }

    public static void setPendingIconVisible(String id, boolean vis, boolean animated) {
        PendingIconManager.setIconVisible(TITLE_BAR_ICON_PENDING, id, vis, animated);
    }

    public static Bitmap[] getVisiblePendingIcons(int type, boolean bottomToTop) {
        return PendingIconManager.getVisibleIcons(type, bottomToTop);
    }

    public static int getPendingIconCycleIndex(int type) {
        return PendingIconManager.getCycleIndex(type);
    }




    /**
     * No duplicate check: a listener registered twice gets two events.
     */
    static void registerPhoneCallDurationListener(Listener l) {
        synchronized( sPhoneCallLock ) {
            sPhoneCallListeners.addElement(l);
        }
    }

    /**
     * Stores the value and notifies in one hold of the lock, so concurrent changes send their
     * events in the order their values were stored.
     */
    public static void phoneCallDurationChanged(String dur) {
        synchronized( sPhoneCallLock ) {
            sPhoneCallDuration = dur;
            notifyPhoneCallDurationListeners();
        }
    }

    public static String getPhoneCallDuration() {
        synchronized( sPhoneCallLock ) {
            return sPhoneCallDuration;
        }
    }


    // Send events to each event listener to notify it.
    private final static void notifyPhoneCallDurationListeners() {
        synchronized( sPhoneCallLock ) {

            int size = sPhoneCallListeners.size();
            for( int i = 0; i < size; i++) {
                Listener l = (Listener) sPhoneCallListeners.elementAt(i);
                Event evt = new Event(l, SystemEventIds.NOTIFICATION_MANAGER_PHONE_CALL_DURATION_CHANGED);
                evt.sendToTarget();
            }
        }
    }


    /*
     * Constructor
     */
    public NotificationManager()
    {
        // The other three lists are created here; mSystemAlertList is created at its declaration.
        mSystemAlarmList = new Vector();
        mAlertDigestList = new Vector();
        mSystemPhoneAlerts = new Vector();
        // This listener receives the alarm's events; the alarm is armed only through resetWake.
        m_pendingMessageAlarm = new Alarm(1, this);
        m_pendingMessageAlarmActive = false;
        m_pendingFlags = 0;
    }


}
