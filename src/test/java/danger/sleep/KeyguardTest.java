package danger.sleep;

import danger.app.Event;
import danger.app.SystemAppFixture;
import danger.system.Hardware;
import danger.system.Security;
import danger.system.SysApp;
import danger.ui.EventManager;
import danger.ui.Window;
import danger.ui.WindowManager;

import java.util.function.BooleanSupplier;

import junit.framework.TestCase;

/**
 * Keys sent to EventManager.processEvent as the simulator's window sends them: holding back guards
 * the device with the keyguard screen; with a passcode set, menu+back then shows the passcode
 * screen, a wrong code the wrong-passcode window, and the right code unlocks.
 */
public class KeyguardTest extends TestCase
{
    private static final int KEY_UP = -5, KEY_DOWN = -6, BUTTON_UP = -7, BUTTON_DOWN = -8;
    private static final int WHEEL_BUTTON = -2, BACK = -3, MENU = -4;
    private static final int MOD_MENU = 0x10;

    public void testHeldBackGuardsAndPasscodeUnlocks() throws Exception {
        SystemAppFixture.boot();
        Security.enableSecurity("123");
        try {
            // back held for 1.5 s: its first down and a repeat
            key(BUTTON_DOWN, BACK, 0, 0);
            Thread.sleep(1600);
            key(BUTTON_DOWN, BACK, 0, 0);
            key(BUTTON_UP, BACK, 0, 0);
            assertTrue("keyguard screen", waitFor(() -> active(Sleep.sMe.mKeyGuardScreen)));
            assertTrue(SysApp.inKeyGuardMode());

            key(BUTTON_DOWN, MENU, 0, 0);
            key(BUTTON_DOWN, BACK, 0, MOD_MENU);
            key(BUTTON_UP, BACK, 0, MOD_MENU);
            key(BUTTON_UP, MENU, 0, 0);
            assertTrue("passcode screen", waitFor(() -> active(Sleep.sMe.mSecurityScreen)));

            type("999");
            assertTrue("wrong passcode", waitFor(() -> active(Sleep.sMe.mSecurityScreen.mAlertWindow)));
            key(BUTTON_DOWN, WHEEL_BUTTON, 0, 0);
            key(BUTTON_UP, WHEEL_BUTTON, 0, 0);
            assertTrue("passcode screen again", waitFor(() -> active(Sleep.sMe.mSecurityScreen)));

            type("123");
            assertTrue("unlocked", waitFor(() -> !SysApp.inKeyGuardOrPrivacyLockMode()));
            assertFalse(Sleep.sMe.mSecurityScreen.isVisible());
        } finally {
            Security.disableSecurity();
            if (SysApp.inKeyGuardOrPrivacyLockMode()) {
                SystemAppFixture.onSystemApp(new Runnable() {
                    public void run() {
                        Sleep.sMe.hideAllScreens();
                        Sleep.sMe.exitKeyGuardMode();
                    }
                });
            }
        }
    }

    private static void type(String keys) {
        for (int i = 0; i < keys.length(); i++) {
            char c = keys.charAt(i);
            key(KEY_DOWN, c, c, 0);
            key(KEY_UP, c, c, 0);
        }
    }

    /** As the simulator's window does: a key wakes the device if it sleeps. */
    private static void key(int type, int what, int data, int modifiers) {
        if (SysApp.inKeyGuardMode()) {
            Hardware.wakeupFromSleep();
        }
        EventManager.processEvent(new Event(null, type, what, data, modifiers));
    }

    private static boolean active(Window window) {
        return window != null && WindowManager.isWindowActive(window);
    }

    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            if (condition.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return false;
    }
}
