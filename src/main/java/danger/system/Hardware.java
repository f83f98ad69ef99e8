/*
 * Holds one platform HardwareImpl in a static field and gives the rest of the system fixed static
 * entry points that pass each call and its arguments straight to it and return its result
 * unchanged. The only state is that reference, replaced as a whole by installImpl; in the
 * simulator, Simulator.installPlatform installs a SimHardware once, before boot. Until then the
 * field is null, so any other call throws NullPointerException. Nothing here checks or converts
 * values, so ranges, units and failures are whatever the installed implementation defines.
 */
package danger.system;

import danger.app.Bundle;
import danger.io.ATInterface;

/**
 * Static front over the platform's HardwareImpl. installImpl must run before any other call,
 * since every method forwards to the installed implementation.
 */
public class Hardware
{
    /**
     * Read by every forwarding method on each call, so a later installImpl takes effect for all
     * calls made after it.
     */
    static HardwareImpl sImpl = null;

    /**
     * A second install replaces the first outright; nothing is handed from the old implementation
     * to the new one.
     */
    public static final void installImpl(HardwareImpl impl) {
        sImpl = impl;
    }

    // LCD Control
    public static final void setBacklight(boolean on) {
        sImpl.setBacklight(on);
    }

    public static final boolean isBacklightOn() {
        return sImpl.isBacklightOn();
    }

    // Real time clock and Date
    public static final int getDate() {
        return sImpl.getDate();
    }

    public static final void setDate(int seconds) {
        sImpl.setDate(seconds);
    }

    public static final int getSystemTime() {
        return sImpl.getSystemTime();
    }

    public static final int getAbsoluteTime() {
        return sImpl.getAbsoluteTime();
    }

    public static final int getBatteryLevel() {
        return sImpl.getBatteryLevel();
    }

    public static final int getBatteryState() {
        return sImpl.getBatteryState();
    }

    // Charge cycle parameters
    public static final void installChargeParameter(String name, int value, boolean bTweakable) {
        sImpl.installChargeParameter(name, value, bTweakable);
    }

    /**
     * The AT bytes are passed on as given, and the int result is the platform's own code.
     */
    public static final int serviceChargeFault(boolean bFaultCleared, boolean bDumpDebugMessages,
                                               byte[] wakeupATBytes) {
        return sImpl.serviceChargeFault(bFaultCleared, bDumpDebugMessages, wakeupATBytes);
    }

    // System control
    public static final void reboot() {
        sImpl.reboot();
    }

    public static final void resetSleepTimeout() {
        sImpl.resetSleepTimeout();
    }

    public static final void resetDeepSleepTimeout(int sleepInMsec) {
        sImpl.resetDeepSleepTimeout(sleepInMsec);
    }

    /**
     * Blocks until the device leaves sleep mode; 0 asks the platform for no wake-up timer of its
     * own.
     */
    public static final boolean enterSleepMode() {
        return sImpl.enterSleepMode(0);
    }

    public static final void enterKeyGuardMode(boolean wake) {
        sImpl.enterKeyGuardMode(wake);
    }

    public static final void wakeupFromSleep() {
        sImpl.wakeupFromSleep();
    }

    public static final void powerOff() {
        sImpl.powerOff();
    }

    public static final void useLightMeter(boolean wantIt) {
        sImpl.useLightMeter(wantIt);
    }

    public static final int getContrast() {
        return sImpl.getContrast();
    }

    public static final void setContrast(int val) {
        sImpl.setContrast(val);
    }

    public static final int getContrastMin() {
        return sImpl.getContrastMin();
    }

    public static final int getContrastMax() {
        return sImpl.getContrastMax();
    }

    // Boot state and cookie access
    public static final String getDeviceID() {
        return sImpl.getDeviceID();
    }

    public static final String getDeviceIDType() {
        return sImpl.getDeviceIDType();
    }

    public static final void bootSuccess() {
        sImpl.bootSuccess();
    }

    public static final int lastBootState() {
        return sImpl.lastBootState();
    }

    // Phone interface
    public static final Phone getPhoneInterface() {
        // Asks the implementation for the Phone on each call rather than keeping one here, so
        // callers such as GSMSecurity always reach the currently installed platform's phone.
        return sImpl.getPhoneInterface();
    }

    public static final boolean isSIMPresent() {
        return sImpl.isSIMPresent();
    }

    public static final void enableRadio(boolean enabled) {
        sImpl.enableRadio(enabled);
    }

    public static final boolean isRadioEnabled() {
        return sImpl.isRadioEnabled();
    }

    public static final void enableRadioData(boolean enabled) {
        sImpl.enableRadioData(enabled);
    }

    public static final boolean isRadioDataEnabled() {
        return sImpl.isRadioDataEnabled();
    }

    public static final void notifyRadioAttach(boolean isAttached) {
        sImpl.notifyRadioAttach(isAttached);
    }

    public static final void setKeyRepeatRate(int millis) {
        sImpl.setKeyRepeatRate(millis);
    }

    public static final void setKeyRepeatDelay(int millis) {
        sImpl.setKeyRepeatDelay(millis);
    }

    public static final void cancelKeyboardActiveMeta() {
        sImpl.cancelKeyboardActiveMeta();
    }

    // Logs
    public static final void dumpTCPStates() {
        sImpl.dumpTCPStates();
    }

    /**
     * Whatever the platform throws for the requested interface reaches the caller unchanged, hence
     * the broad throws clause.
     */
    public static final ATInterface getATInterface(int which) throws Exception {
        return sImpl.getATInterface(which);
    }

    // microphone detection
    public static final int getMicjackStatus() {
        return sImpl.getMicjackStatus();
    }

    public static final void pollMicjack(boolean bLightYes) {
        sImpl.pollMicjack(bLightYes);
    }

    public static final boolean isUSBOnline() {
        return sImpl.isUSBOnline();
    }

    public static final boolean isSafeToUpgrade() {
        return sImpl.isSafeToUpgrade();
    }

    public static final String getRadioResetReason() {
        return sImpl.getRadioResetReason();
    }

    // debug
    /**
     * Turns on the platform's tracing for the "genie" diagnostics.
     */
    public static final void enableGenieDebugging() {
        sImpl.debugEnableTracing("genie", true);
    }

    public static final void hackResetRadio() {
        sImpl.hackResetRadio();
    }

    public static final void notifyGprsMacError() {
        sImpl.notifyGprsMacError();
    }

    public static final int getScreenColorSpace() {
        return sImpl.getScreenColorSpace();
    }

    public static final void useReducedScreenDepth(boolean bWantIt) {
        sImpl.useReducedScreenDepth(bWantIt);
    }

    // Flash bundles
    /**
     * Installs the chunks through the platform, handing the two strings on in the platform's name
     * and path slots. The per-chunk error codes the platform fills in are not passed back.
     * Returns 0 on success.
     */
    public static final int installSquash(byte[][] chunkSet, int numChunks, String md5hash,
                                          String versionList) {
        // One slot per chunk for the platform's error codes. With numChunks 0 the array is empty,
        // and a negative count throws NegativeArraySizeException before the platform is called.
        // The array is dropped once the call returns.
        int[] errors = new int[numChunks];
        return sImpl.installSquash(chunkSet, numChunks, errors, md5hash, versionList);
    }

    /**
     * The platform's result is returned as is; the shown code gives no meaning to its values.
     */
    public static final int removeBundleFromFlash(Bundle b) {
        return sImpl.removeBundleFromFlash(b);
    }
}
