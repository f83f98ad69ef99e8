package danger.system;

import danger.app.Event;
import danger.app.EventType;
import danger.io.ATInterface;
import danger.ui.EventManager;
import danger.util.DEBUG;

/**
 * The simulator's stand-in for the device's hardware and firmware: the JVM's clock, which posts
 * the minute tick at each minute's turn, switches and levels held as state, a charged battery, a
 * SIM present, and the project's simulated modem (TEST_ATInterface) on the AT channels.
 */
public class SimHardware extends HardwareImpl
{
    private final long mStart = System.currentTimeMillis();
    // seconds added to the JVM's clock: the device counts from 1 January 2000 GMT (Date.setToday),
    // the JVM from 1970; setDate moves it
    private long mDateOffset = -946684800L;
    private boolean mBacklight = true;
    private int mContrast = 8;
    private boolean mRadio = true;
    private boolean mRadioData = true;
    private boolean mLightMeter;
    private boolean mReducedDepth;
    private int mKeyRepeatRate = 100;
    private int mKeyRepeatDelay = 500;
    private int mWheelAcceleration;
    private int mBootState = 1;        // no boot has been declared successful yet
    private boolean mAwake = true;
    private SystemPhone mPhone;

    SimHardware() {
        Thread tick = new Thread("Minute Tick") {
            public void run() {
                for (;;) {
                    try {
                        Thread.sleep(60000 - (System.currentTimeMillis() + mDateOffset * 1000) % 60000);
                    } catch (InterruptedException e) {
                        return;
                    }
                    EventManager.processEvent(new Event(EventType.EVENT_MINUTE_TICK));
                }
            }
        };
        tick.setDaemon(true);
        tick.start();
    }

    void setBacklight(boolean on) { mBacklight = on; }
    boolean isBacklightOn() { return mBacklight; }
    /**
     * Ignored here, so the simulator shows no LED, while the device sets its LED to the given
     * colour.
     */
    void setLEDHSV(int h, int s, int v) { }
    void setLEDRGB(int r, int g, int b) { }

    int getDate() { return (int) (System.currentTimeMillis() / 1000 + mDateOffset); }
    void setDate(int seconds) { mDateOffset = seconds - System.currentTimeMillis() / 1000; }
    void setTimeZoneOffset(int offset) { }
    int getSystemTime() { return (int) (System.currentTimeMillis() - mStart); }
    int getAbsoluteTime() { return getDate(); }

    boolean isHingeOpen() { return true; }
    int getBatteryLevel() { return 1000; }
    int getBatteryState() { return 15; }    // full, as BatteryStatusView reads it
    void installChargeParameter(String name, int value, boolean bTweakable) { }
    int serviceChargeFault(boolean bFaultCleared, boolean bDumpDebugMessages, byte[] wakeupATBytes) { return 0; }

    String getBootMode() { return "normal"; }
    int getBootCount() { return 1; }

    /**
     * This ends the whole simulator process with status 0 instead of restarting. The device comes
     * back up after a reboot, but the simulator does not.
     */
    void reboot() {
        System.err.println("Simulator: reboot");
        System.exit(0);
    }

    void powerOff() {
        System.err.println("Simulator: power off");
        System.exit(0);
    }

    void resetSleepTimeout() { }
    void resetDeepSleepTimeout(int sleepInMsec) { }

    /**
     * Blocks until wakeupFromSleep is called (a key in the simulator's window, data on a socket or
     * a line the modem sends of itself calls it), until the next alarm is due (the device's clock
     * wakes it for alarms), or until the given time has passed when it is positive.
     */
    synchronized boolean enterSleepMode(int sleepInMsec) {
        mAwake = false;
        long until = System.currentTimeMillis() + sleepInMsec;
        int alarm = -1;
        while (!mAwake) {
            if (alarm != -1 && getAbsoluteTime() >= alarm) break;
            long wait = sleepInMsec > 0 ? until - System.currentTimeMillis() : 1000;
            if (sleepInMsec > 0 && wait <= 0) break;
            // alarms count in seconds and may be set while asleep: look again each second
            alarm = danger.app.Alarm.getNextAlarmTime();
            try { wait(Math.min(wait, 1000)); } catch (InterruptedException e) { break; }
        }
        mAwake = true;
        return true;
    }

    void enterKeyGuardMode(boolean wake) { }

    synchronized void wakeupFromSleep() {
        mAwake = true;
        notifyAll();
    }

    void disconnectBattery() { }
    /**
     * This is always 0 here, even after useLightMeter(true), while the device reports what its
     * light meter reads.
     */
    int getLightLevel() { return 0; }
    void useLightMeter(boolean wantIt) { mLightMeter = wantIt; }
    int getContrast() { return mContrast; }
    void setContrast(int val) { mContrast = val; }
    int getContrastMin() { return 0; }
    int getContrastMax() { return 15; }

    /** The device id and its type: the system properties "danger.deviceid" and "danger.deviceidtype". */
    String getDeviceID() { return System.getProperty("danger.deviceid", "000000000000001"); }
    String getDeviceIDType() { return System.getProperty("danger.deviceidtype", "simulator"); }

    void bootSuccess() { mBootState = 0; }
    int lastBootState() { return mBootState; }

    boolean useProxySockets() { return false; }

    /** The one SystemPhone the system uses, made on first use. */
    synchronized Phone getPhoneInterface() {
        if (mPhone == null) {
            try {
                mPhone = new SystemPhone();
            } catch (ATDriverError e) {
                DEBUG.p("SimHardware: no phone: " + e);
            }
        }
        return mPhone;
    }

    boolean isSIMPresent() { return true; }
    void enableRadio(boolean enabled) { mRadio = enabled; }
    boolean isRadioEnabled() { return mRadio; }
    void enableRadioData(boolean enabled) { mRadioData = enabled; }
    boolean isRadioDataEnabled() { return mRadioData; }
    void notifyRadioAttach(boolean isAttached) { }
    void setKeyRepeatRate(int millis) { mKeyRepeatRate = millis; }
    int getKeyRepeatRate() { return mKeyRepeatRate; }
    void setKeyRepeatDelay(int millis) { mKeyRepeatDelay = millis; }
    int getKeyRepeatDelay() { return mKeyRepeatDelay; }
    void setWheelAcceleration(int millis) { mWheelAcceleration = millis; }
    int getWheelAcceleration() { return mWheelAcceleration; }

    /**
     * Each AT channel but the unsolicited one (1), which the simulator lacks, gets its own
     * simulated modem. A line it sends of itself, from another thread than the one answering
     * commands (RING, NO CARRIER), wakes the device, as the radio's interrupt did.
     */
    ATInterface getATInterface(int which) throws Exception {
        if (which == 1) throw new Exception("simulator: no unsolicited AT channel");
        return new TEST_ATInterface() {
            private volatile Thread mCommandThread;

            public void run() {
                mCommandThread = Thread.currentThread();
                super.run();
            }

            void writeResponse(String response) {
                super.writeResponse(response);
                if (Thread.currentThread() != mCommandThread) wakeupFromSleep();
            }
        };
    }

    void enableRestartOnX(boolean enabled) { }
    int getFlashSize() { return 16 * 1024 * 1024; }
    int getRAMSize() { return 16 * 1024 * 1024; }
    String getRadioResetReason() { return "none"; }
    void debugEnableTracing(String what, boolean enabled) { DEBUG.p("SimHardware: tracing " + what + " " + enabled); }
    int ping(String msg) { return -1; }
    void traceroute(String msg) { }
    void hackResetRadio() { }
    void notifyGprsMacError() { }
    void notifySlotAllocationError() { }
    int loadFile(int id, byte[] data) { return -1; }
    int loadFile(int id, char[] data) { return -1; }
    int loadFile(int id, int[] data) { return -1; }
    int findFile(int id) { return -1; }

    /** RGB16_BGR, one of the spaces Screen.validColorSpace accepts. */
    int getScreenColorSpace() { return 265; }
    void useReducedScreenDepth(boolean bWantIt) { mReducedDepth = bWantIt; }
    boolean isInReducedScreenDepth() { return mReducedDepth; }
    void installFont(byte[] data, byte[] abox) { }
}
