/*
 * Declares the device hardware operations that the rest of danger.system calls: display backlight,
 * LED colour, clock and time zone, hinge, battery and charging, sleep and power, light meter and
 * contrast, boot state, radio and SIM, key repeat, wheel acceleration, logging, tracing, file and
 * font loading, and IR transfer. Most members are abstract, so a subclass must supply the device
 * behaviour. The members with bodies give harmless defaults: no-ops, zero, false, true, -1 or an
 * IOException.
 */
package danger.system;

import danger.app.Bundle;
import danger.io.ATInterface;
import danger.util.DEBUG;

import java.io.IOException;

/**
 * All members have package access, so a concrete subclass must live in danger.system; one outside
 * the package could not override the abstract methods.
 */
public abstract
class HardwareImpl {
    // LCD Control
    abstract
    void setBacklight(boolean on);

    abstract
    boolean isBacklightOn();

    // LED Control
    abstract
    void setLEDHSV(int h, int s, int v);

    abstract
    void setLEDRGB(int r, int g, int b);

    // Real time clock and Date
    abstract
    int getDate();

    abstract
    void setDate(int seconds);

    abstract
    void setTimeZoneOffset(int offset);

    abstract
    int getSystemTime();

    abstract
    int getAbsoluteTime();

    abstract
    boolean isHingeOpen();

    abstract
    int getBatteryLevel ();

    abstract
    int getBatteryState ();

    // Charge cycle parameters
    abstract
    void installChargeParameter(String name, int value, boolean bTweakable);
    abstract
    int serviceChargeFault(boolean bFaultCleared, boolean bDumpDebugMessages, byte[] wakeupATBytes);

    // System control
    abstract
    String getBootMode();

    abstract
    int getBootCount();

    abstract
    void reboot ();

    abstract
    void resetSleepTimeout ();

    abstract
    void resetDeepSleepTimeout (int sleepInMsec);

    abstract
    boolean enterSleepMode (int sleepInMsec);

    abstract
    void enterKeyGuardMode (boolean wake);

    abstract
    void wakeupFromSleep();

    abstract
    void powerOff();

    abstract
    void disconnectBattery();

    abstract
    int getLightLevel();

    abstract
    void useLightMeter(boolean wantIt);

    abstract
    int getContrast();

    abstract
    void setContrast(int val);

    abstract
    int getContrastMin();

    abstract
    int getContrastMax();

    // Boot state and cookie access
    abstract
    String getDeviceID();

    abstract
    String getDeviceIDType();

    abstract
    void bootSuccess();		// declare the current boot successful

    abstract
    int lastBootState();


    // Phone interface
    abstract
    boolean useProxySockets();

    abstract
    Phone getPhoneInterface();

    abstract
    boolean isSIMPresent();

    abstract
    void enableRadio(boolean enabled);

    abstract
    boolean isRadioEnabled();

    abstract
    void enableRadioData(boolean enabled);

    abstract
    boolean isRadioDataEnabled();

    abstract
    void notifyRadioAttach(boolean isAttached);

    abstract
    void setKeyRepeatRate(int millis);

    abstract
    int getKeyRepeatRate();

    abstract
    void setKeyRepeatDelay(int millis);

    abstract
    int getKeyRepeatDelay();

    /**
     * No-op by default; only a subclass that tracks keyboard meta state needs to override it.
     */
    void cancelKeyboardActiveMeta() { };

    abstract
    void setWheelAcceleration(int millis);

    abstract
    int getWheelAcceleration();

    // Logs
    void writeNetLog(int level, String text) { DEBUG.p(text); }
    /**
     * The default net-log writer above drops the level and passes only the text to DEBUG.p;
     * dumpTCPStates does nothing unless overridden.
     */
    void dumpTCPStates() {}
    abstract
    ATInterface getATInterface(int which) throws Exception;


    // microphone detection
    void beginVoiceActivity() { }
    /**
     * Voice-activity and mic-jack hooks do nothing by default, and getMicjackStatus reports 0.
     */
    void endVoiceActivity() { }
    int getMicjackStatus() { return 0; }
    void pollMicjack(boolean bLightYes) { }
    void enableRadioAudio(boolean onOff) { }


    /**
     * Without an override, USB is always reported offline.
     */
    boolean isUSBOnline() { return false; }


    // Whether a software upgrade may proceed right now
    boolean isSafeToUpgrade() { return true; }

    // for radio tracing
    abstract 
    void enableRestartOnX(boolean enabled);

    abstract
    int getFlashSize();
    abstract
    int getRAMSize();

    abstract
    String getRadioResetReason();

    // debug
    abstract
    void debugEnableTracing(String what, boolean enabled);
    abstract
    int ping(String msg);
    abstract
    void traceroute(String msg);
    abstract
    void hackResetRadio();
    abstract
    void notifyGprsMacError();
    abstract
    void notifySlotAllocationError();
    /**
     * loadFile is overloaded for byte, char and int arrays, so each element width gets its own
     * implementation.
     */
    abstract
    int loadFile(int id, byte[] data);
    abstract
    int loadFile(int id, char[] data);
    abstract
    int loadFile(int id, int[] data);
    abstract
    int findFile(int id);
    abstract
    int getScreenColorSpace();

    abstract
    void useReducedScreenDepth(boolean bWantIt);

    abstract
    boolean isInReducedScreenDepth();

    abstract
    void installFont(byte[] data, byte[] abox);

    // Busy
    void startBusy() { }
    void stopBusy() { }
    
    // IR transfer
    void sendIRXmodem(byte [] buf) throws IOException {throw new IOException();}
    /**
     * Both IR transfer defaults throw a bare IOException, so callers must handle failure unless a
     * subclass overrides them.
     */
    int recvIRXmodem(byte[] buf) throws IOException {throw new IOException();}

    /**
     * Both flash bundle operations return -1 by default, and neither reads its arguments.
     */
    int installSquash(byte[][] chunkSet, int numChunks, int[] errors, String bundleName, String bundlePath) { return -1; }
    int removeBundleFromFlash(Bundle b) { return -1; }
}
