package danger.ui;

import danger.app.Bundle;
import danger.app.Event;
import danger.app.HotKeyManager;
import danger.app.Registrar;
import danger.app.SystemAppFixture;
import danger.system.Hardware;
import danger.system.ScreenControlsWindow;
import danger.system.SoundControlsWindow;
import danger.system.SysApp;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.function.BooleanSupplier;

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
    private static final int KEY_UP = -5, KEY_DOWN = -6, BUTTON_UP = -7, BUTTON_DOWN = -8;
    private static final int BACK = -3, MENU = -4, JUMP = -9;
    private static final int CAPS = 1, MOD_MENU = 0x10, MOD_JUMP = 0x20;

    public void testSystemKeys() throws Exception {
        SystemAppFixture.boot();
        // the README's example app, which takes the hot key
        Bundle hello = Bundle.findByClassName("examples.hello.Hello");
        assertNotNull(hello);
        try {
            chord(JUMP, MOD_JUMP, BACK);
            // the controls' slider takes the wheel
            assertTrue("screen controls", waitActive("danger.system.ScreenSliderWindow"));
            chooser();
            assertFalse(ScreenControlsWindow.isActive());

            chord(MENU, MOD_MENU, BACK);
            assertTrue("sound controls", waitActive(SoundControlsWindow.class.getName()));
            chooser();

            jumpKey('N', 'n', CAPS);
            assertTrue("network status", waitActive("danger.system.NetStatDialog"));
            key(BUTTON_DOWN, BACK, 0, 0);
            key(BUTTON_UP, BACK, 0, 0);
            assertTrue("network status closed", waitChooser());

            PrintStream err = System.err;
            ByteArrayOutputStream dump = new ByteArrayOutputStream();
            System.setErr(new PrintStream(dump, true));
            try {
                jumpKey('W', 'w', CAPS);
            } finally {
                System.setErr(err);
            }
            assertTrue(dump.toString(), dump.toString().indexOf("*** window manager debug ***") >= 0);

            // with the automatic backlight off, jump+menu turns the backlight off and on
            SysApp.automaticBacklight(false);
            Hardware.setBacklight(true);
            chord(JUMP, MOD_JUMP, MENU);
            assertTrue("backlight off", waitFor(() -> !Hardware.isBacklightOn()));
            chord(JUMP, MOD_JUMP, MENU);
            assertTrue("backlight on", waitFor(() -> Hardware.isBacklightOn()));

            // Hello takes H when it launches at boot
            assertTrue("hot key assigned", waitFor(() -> HotKeyManager.hotKeyForApp(hello) == 'h'));
            jumpKey('h', 'h', 0);
            assertTrue("hot key", waitFront(hello));
            chooser();
        } finally {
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

    private void chooser() throws Exception {
        jumpKey(' ', ' ', 0);
        assertTrue("chooser", waitChooser());
    }

    /** A button held while another is pressed and released; the button's own events carry no bit. */
    private static void chord(int held, int heldModifier, int button) {
        key(BUTTON_DOWN, held, 0, 0);
        key(BUTTON_DOWN, button, 0, heldModifier);
        key(BUTTON_UP, button, 0, heldModifier);
        key(BUTTON_UP, held, 0, 0);
    }

    private static void jumpKey(char c, char base, int caps) {
        key(BUTTON_DOWN, JUMP, 0, caps);
        key(KEY_DOWN, c, base, MOD_JUMP | caps);
        key(KEY_UP, c, base, MOD_JUMP | caps);
        key(BUTTON_UP, JUMP, 0, caps);
    }

    private static void key(int type, int what, int data, int modifiers) {
        EventManager.processEvent(new Event(null, type, what, data, modifiers));
    }

    private static boolean waitActive(String className) throws InterruptedException {
        return waitFor(() -> WindowManager.getActiveWindow() != null
                && WindowManager.getActiveWindow().getClass().getName().equals(className));
    }

    private static boolean waitFront(Bundle bundle) throws InterruptedException {
        return waitFor(() -> WindowManager.getActiveWindow() != null
                && WindowManager.getActiveWindow().getApplication().getBundle() == bundle);
    }

    private static boolean waitChooser() throws InterruptedException {
        return waitFront(Registrar.getLauncherBundle());
    }

    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            if (condition.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return false;
    }
}
