package danger.ui;

import danger.app.Bundle;
import danger.app.EventType;
import danger.app.HotKeyManager;
import danger.app.Registrar;
import danger.app.SystemAppFixture;
import danger.system.Hardware;
import danger.system.ScreenControlsWindow;
import danger.system.SoundControlsWindow;
import danger.system.SysApp;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import junit.framework.TestCase;

/**
 * The system keys, sent to EventManager.processEvent as the simulator's window sends them (a held
 * button's modifier bit on the other keys): jump+back opens the screen controls, menu+back the
 * sound controls, jump+shift+N the network status, jump+shift+W dumps the windows, jump+menu
 * toggles the backlight, jump+letter brings the app of that hot key to the front and jump+space
 * the chooser.
 */
public class SystemKeysTest extends TestCase
{
    public void testSystemKeys() throws Exception {
        SystemAppFixture.boot();
        // the README's example app, which takes the hot key
        Bundle hello = Bundle.findByClassName("examples.hello.Hello");
        assertNotNull(hello);
        try {
            // Jump is held while back is pressed. Only the back events carry the jump modifier
            // bit.
            chord(EventType.DEVICE_BUTTON_JUMP, EventType.EVENT_MODIFIER_JUMP_BUTTON, EventType.DEVICE_BUTTON_BACK);
            // the controls' slider takes the wheel
            assertTrue("screen controls", waitActive("danger.system.ScreenSliderWindow"));
            chooser();
            // Bringing up the chooser also closes the screen controls.
            assertFalse(ScreenControlsWindow.isActive());

            chord(EventType.DEVICE_BUTTON_MENU, EventType.EVENT_MODIFIER_MENU_BUTTON, EventType.DEVICE_BUTTON_BACK);
            assertTrue("sound controls", waitActive(SoundControlsWindow.class.getName()));
            chooser();

            // An uppercase letter carries the caps bit with the jump bit, and its base is the
            // lowercase letter.
            jumpKey('N', 'n', EventType.EVENT_MODIFIER_CAPS);
            assertTrue("network status", waitActive("danger.system.NetStatDialog"));
            SystemAppFixture.press(EventType.DEVICE_BUTTON_BACK);
            assertTrue("network status closed", waitChooser());

            // The window dump is printed to System.err, so it is caught in a buffer. The finally
            // block puts the stream back even if sending the key throws.
            PrintStream err = System.err;
            ByteArrayOutputStream dump = new ByteArrayOutputStream();
            System.setErr(new PrintStream(dump, true));
            try {
                jumpKey('W', 'w', EventType.EVENT_MODIFIER_CAPS);
            } finally {
                System.setErr(err);
            }
            // The captured output is the failure message, so a failure shows what was printed.
            assertTrue(dump.toString(), dump.toString().indexOf("*** window manager debug ***") >= 0);

            // with the automatic backlight off, jump+menu turns the backlight off and on
            SysApp.automaticBacklight(false);
            // Starting with the backlight on means the first chord has to turn it off.
            Hardware.setBacklight(true);
            chord(EventType.DEVICE_BUTTON_JUMP, EventType.EVENT_MODIFIER_JUMP_BUTTON, EventType.DEVICE_BUTTON_MENU);
            assertTrue("backlight off", SystemAppFixture.waitFor(() -> !Hardware.isBacklightOn()));
            chord(EventType.DEVICE_BUTTON_JUMP, EventType.EVENT_MODIFIER_JUMP_BUTTON, EventType.DEVICE_BUTTON_MENU);
            assertTrue("backlight on", SystemAppFixture.waitFor(() -> Hardware.isBacklightOn()));

            // Hello takes H when it launches at boot
            assertTrue("hot key assigned", SystemAppFixture.waitFor(() -> HotKeyManager.hotKeyForApp(hello) == 'h'));
            // A lowercase key with no caps bit is sent on both the jump events and the key events.
            jumpKey('h', 'h', 0);
            assertTrue("hot key", waitFront(hello));
            chooser();
        } finally {
            // This restores the backlight settings and closes every window this test may have left
            // open. It then waits for the chooser, so a failure here leaves later tests starting
            // from the chooser.
            SysApp.automaticBacklight(true);
            Hardware.setBacklight(true);
            SystemAppFixture.onSystemApp(new Runnable() {
                public void run() {
                    ScreenControlsWindow.close();
                    SoundControlsWindow.close();
                }
            });
            SysApp.closeNetStatDialog();
            SysApp.jumpToChooser();
            SystemAppFixture.waitForChooser();
        }
    }

    /**
     * Jump+space, then a wait for the launcher bundle's window to be active.
     */
    private void chooser() throws Exception {
        jumpKey(' ', ' ', 0);
        assertTrue("chooser", waitChooser());
    }

    /** A button held while another is pressed and released; the button's own events carry no bit. */
    private static void chord(int held, int heldModifier, int button) {
        SystemAppFixture.key(EventType.EVENT_WIDGET_DOWN, held, 0, 0);
        SystemAppFixture.key(EventType.EVENT_WIDGET_DOWN, button, 0, heldModifier);
        SystemAppFixture.key(EventType.EVENT_WIDGET_UP, button, 0, heldModifier);
        SystemAppFixture.key(EventType.EVENT_WIDGET_UP, held, 0, 0);
    }

    /**
     * Caps goes on the jump button's own events too. The key events carry the jump bit ORed with
     * caps.
     */
    private static void jumpKey(char c, char base, int caps) {
        SystemAppFixture.key(EventType.EVENT_WIDGET_DOWN, EventType.DEVICE_BUTTON_JUMP, 0, caps);
        SystemAppFixture.key(EventType.EVENT_KEY_DOWN, c, base, EventType.EVENT_MODIFIER_JUMP_BUTTON | caps);
        SystemAppFixture.key(EventType.EVENT_KEY_UP, c, base, EventType.EVENT_MODIFIER_JUMP_BUTTON | caps);
        SystemAppFixture.key(EventType.EVENT_WIDGET_UP, EventType.DEVICE_BUTTON_JUMP, 0, caps);
    }

    /**
     * The exact class name must match, so a subclass of the named window doesn't count.
     */
    private static boolean waitActive(String className) throws InterruptedException {
        return SystemAppFixture.waitFor(() -> WindowManager.getActiveWindow() != null
                && WindowManager.getActiveWindow().getClass().getName().equals(className));
    }

    /**
     * Bundles are compared by identity.
     */
    private static boolean waitFront(Bundle bundle) throws InterruptedException {
        return SystemAppFixture.waitFor(() -> WindowManager.getActiveWindow() != null
                && WindowManager.getActiveWindow().getApplication().getBundle() == bundle);
    }

    private static boolean waitChooser() throws InterruptedException {
        return waitFront(Registrar.getLauncherBundle());
    }
}
