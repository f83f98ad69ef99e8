package examples.hello;

import danger.app.Bundle;
import danger.app.Event;
import danger.app.Registrar;
import danger.app.SystemAppFixture;
import danger.ui.EventManager;

import junit.framework.TestCase;

/**
 * The example app as the simulator runs it: its bundle, found on the class path, is in the
 * chooser ring; launched as the chooser launches apps, its window becomes the active one; back
 * returns to the chooser and jump+H brings it forward again. Keys go through
 * EventManager.processEvent as the simulator's window sends them.
 */
public class HelloTest extends TestCase
{
    private static final int KEY_DOWN = -6, KEY_UP = -5, WIDGET_DOWN = -8, WIDGET_UP = -7;
    private static final int BACK = -3, JUMP = -9, MODIFIER_JUMP = 0x20;

    public void testLaunchBackAndHotKey() throws Exception {
        SystemAppFixture.boot();
        Bundle hello = Bundle.findByName("hello");
        assertNotNull("hello bundle found", hello);
        assertTrue(Registrar.getChooserRingApps().contains(hello));

        Registrar.bringToForeground(hello);
        assertFront(hello);

        press(BACK);
        assertFront(Registrar.getLauncherBundle());

        EventManager.processEvent(new Event(null, WIDGET_DOWN, JUMP, 0, 0));
        EventManager.processEvent(new Event(null, KEY_DOWN, 'h', 'h', MODIFIER_JUMP));
        EventManager.processEvent(new Event(null, KEY_UP, 'h', 'h', MODIFIER_JUMP));
        EventManager.processEvent(new Event(null, WIDGET_UP, JUMP, 0, 0));
        assertFront(hello);

        press(BACK);
        assertFront(Registrar.getLauncherBundle());
    }

    private static void press(int button) {
        EventManager.processEvent(new Event(null, WIDGET_DOWN, button, 0, 0));
        EventManager.processEvent(new Event(null, WIDGET_UP, button, 0, 0));
    }

    /** Waits up to 10 s for the bundle's window to be the active screen window. */
    private static void assertFront(Bundle bundle) throws InterruptedException {
        for (int i = 0; i < 100 && Registrar.currentBundle() != bundle; i++) {
            Thread.sleep(100);
        }
        assertSame(bundle, Registrar.currentBundle());
    }
}
