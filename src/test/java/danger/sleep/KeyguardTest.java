/*
 * Drives the keyguard and passcode screens by feeding key events to EventManager.processEvent, the
 * same path the simulator's window uses, waking the hardware first whenever keyguard mode is on.
 * After boot a passcode is enabled. A held back key must bring up the keyguard screen, and menu
 * with back must open the security screen. A wrong code must show its alert, the wheel button must
 * dismiss it, and the right code must leave keyguard. Each screen appears asynchronously, so every
 * check polls with waitFor. The finally block disables security and, if the device is still
 * locked, hides the screens and exits keyguard on the system app's thread.
 */
package danger.sleep;

import danger.app.Event;
import danger.app.EventType;
import danger.app.SystemAppFixture;
import danger.system.Hardware;
import danger.system.Security;
import danger.system.SysApp;
import danger.ui.EventManager;
import danger.ui.Window;
import danger.ui.WindowManager;

import junit.framework.TestCase;

/**
 * Keys sent to EventManager.processEvent as the simulator's window sends them: holding back guards
 * the device with the keyguard screen; with a passcode set, menu+back then shows the passcode
 * screen, a wrong code the wrong-passcode window, and the right code unlocks.
 */
public class KeyguardTest extends TestCase
{
    public void testHeldBackGuardsAndPasscodeUnlocks() throws Exception {
        SystemAppFixture.boot();
        // The code typed at the end must match this value for the unlock to succeed.
        Security.enableSecurity("123");
        try {
            // back held for 1.5 s: its first down and a repeat
            key(EventType.EVENT_WIDGET_DOWN, EventType.DEVICE_BUTTON_BACK, 0, 0);
            // Sleeping 1600 ms outlasts the 1.5 s hold, so the second down reads as a repeat of a
            // held key.
            Thread.sleep(1600);
            key(EventType.EVENT_WIDGET_DOWN, EventType.DEVICE_BUTTON_BACK, 0, 0);
            key(EventType.EVENT_WIDGET_UP, EventType.DEVICE_BUTTON_BACK, 0, 0);
            assertTrue("keyguard screen", SystemAppFixture.waitFor(() -> active(Sleep.sMe.mKeyGuardScreen)));
            assertTrue(SysApp.inKeyGuardMode());

            key(EventType.EVENT_WIDGET_DOWN, EventType.DEVICE_BUTTON_MENU, 0, 0);
            // Back carries the menu modifier because menu is still down, as the window would
            // report it.
            key(EventType.EVENT_WIDGET_DOWN, EventType.DEVICE_BUTTON_BACK, 0, EventType.EVENT_MODIFIER_MENU_BUTTON);
            key(EventType.EVENT_WIDGET_UP, EventType.DEVICE_BUTTON_BACK, 0, EventType.EVENT_MODIFIER_MENU_BUTTON);
            key(EventType.EVENT_WIDGET_UP, EventType.DEVICE_BUTTON_MENU, 0, 0);
            assertTrue("passcode screen", SystemAppFixture.waitFor(() -> active(Sleep.sMe.mSecurityScreen)));

            // "999" differs from the enabled passcode "123", so the alert must follow.
            type("999");
            assertTrue("wrong passcode",
                    SystemAppFixture.waitFor(() -> active(Sleep.sMe.mSecurityScreen.mAlertWindow)));
            key(EventType.EVENT_WIDGET_DOWN, EventType.DEVICE_WHEEL_BUTTON, 0, 0);
            key(EventType.EVENT_WIDGET_UP, EventType.DEVICE_WHEEL_BUTTON, 0, 0);
            assertTrue("passcode screen again", SystemAppFixture.waitFor(() -> active(Sleep.sMe.mSecurityScreen)));

            type("123");
            assertTrue("unlocked", SystemAppFixture.waitFor(() -> !SysApp.inKeyGuardOrPrivacyLockMode()));
            assertFalse(Sleep.sMe.mSecurityScreen.isVisible());
        } finally {
            Security.disableSecurity();
            // Cleanup runs only if unlocking failed, and goes through the system app so the
            // screens are changed on its thread.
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
            // Each character is sent as both the key code and its data.
            key(EventType.EVENT_KEY_DOWN, c, c, 0);
            key(EventType.EVENT_KEY_UP, c, c, 0);
        }
    }

    /** As the simulator's window does: a key wakes the device if it sleeps. */
    private static void key(int type, int what, int data, int modifiers) {
        // A key sent while locked first wakes the hardware, as on the device.
        if (SysApp.inKeyGuardMode()) {
            Hardware.wakeupFromSleep();
        }
        EventManager.processEvent(new Event(null, type, what, data, modifiers));
    }

    private static boolean active(Window window) {
        // The screen field can still be null before the system app builds it, so null counts as
        // not active.
        return window != null && WindowManager.isWindowActive(window);
    }
}
