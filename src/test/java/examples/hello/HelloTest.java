package examples.hello;

import danger.app.Bundle;
import danger.app.EventType;
import danger.app.Registrar;
import danger.app.SystemAppFixture;

import junit.framework.TestCase;

/**
 * The example app as the simulator runs it: its bundle, found on the class path, is in the
 * chooser ring; launched as the chooser launches apps, its window becomes the active one; back
 * returns to the chooser and jump+H brings it forward again. Keys go through
 * EventManager.processEvent as the simulator's window sends them.
 */
public class HelloTest extends TestCase
{
    public void testLaunchBackAndHotKey() throws Exception {
        SystemAppFixture.boot();
        Bundle hello = Bundle.findByName("hello");
        assertNotNull("hello bundle found", hello);
        // The bundle found on the class path is in the chooser ring.
        assertTrue(Registrar.getChooserRingApps().contains(hello));

        // The app is launched the way the chooser launches apps.
        Registrar.bringToForeground(hello);
        assertFront(hello);

        // Back returns to the launcher.
        SystemAppFixture.press(EventType.DEVICE_BUTTON_BACK);
        assertFront(Registrar.getLauncherBundle());

        // Jump is held around 'h'. Only the key events carry the jump bit.
        SystemAppFixture.key(EventType.EVENT_WIDGET_DOWN, EventType.DEVICE_BUTTON_JUMP, 0, 0);
        SystemAppFixture.key(EventType.EVENT_KEY_DOWN, 'h', 'h', EventType.EVENT_MODIFIER_JUMP_BUTTON);
        SystemAppFixture.key(EventType.EVENT_KEY_UP, 'h', 'h', EventType.EVENT_MODIFIER_JUMP_BUTTON);
        SystemAppFixture.key(EventType.EVENT_WIDGET_UP, EventType.DEVICE_BUTTON_JUMP, 0, 0);
        assertFront(hello);

        SystemAppFixture.press(EventType.DEVICE_BUTTON_BACK);
        assertFront(Registrar.getLauncherBundle());
    }

    /** Waits up to 10 s for the bundle's window to be the active screen window. */
    private static void assertFront(Bundle bundle) throws InterruptedException {
        // This polls every 100 ms, at most 100 times.
        for (int i = 0; i < 100 && Registrar.currentBundle() != bundle; i++) {
            Thread.sleep(100);
        }
        assertSame(bundle, Registrar.currentBundle());
    }
}
