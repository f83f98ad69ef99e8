package danger.app;

import danger.system.Simulator;
import danger.system.SysApp;
import danger.ui.EventManager;

import java.util.function.BooleanSupplier;

import junit.framework.Assert;

/**
 * Test helper: boots the simulated device once per test JVM, as Simulator.main does but without
 * a window, and runs code on the system app's own thread (or an app's), through its dispatcher.
 */
public class SystemAppFixture
{
    private static final int TIMEOUT = 30 * 1000;

    /**
     * Read and written only inside synchronized boot, so parallel callers boot once.
     */
    private static boolean sBooted;

    public static synchronized void boot() throws Exception {
        if (!sBooted) {
            // Must be set before any AWT class loads, or a window would still be opened.
            System.setProperty("java.awt.headless", "true");
            Simulator.main(new String[0]);
            // Set only after main returns, so a boot that throws is tried again by the next
            // caller.
            sBooted = true;
            // the boot ends with the launcher's chooser in front; let it get there
            waitForChooser();
        }
    }

    /**
     * Brings the chooser forward and waits until it is in front: the apps suspend and resume
     * through their events, and until then the app that was in front still counts as current.
     */
    public static void showChooser() throws InterruptedException {
        Registrar.showChooser();
        waitForChooser();
    }

    public static void waitForChooser() throws InterruptedException {
        // Gives up silently after about 10 s; callers check the front bundle themselves.
        for (int i = 0; i < 100 && Registrar.currentBundle() != Registrar.getLauncherBundle(); i++) {
            Thread.sleep(100);
        }
    }

    /**
     * Boots if needed, then runs the code as an event of the system app and waits for it; what it
     * throws is thrown here.
     */
    public static void onSystemApp(final Runnable code) throws Exception {
        boot();
        onApp(Registrar.getSysAppBundle(), code);
    }

    /** The same on the thread of the given running app, through its bundle's dispatcher. */
    public static void onApp(Bundle bundle, final Runnable code) throws Exception {
        // Arrays so the inner listener can hand results back; done is only touched under its lock.
        final Throwable[] thrown = new Throwable[1];
        final boolean[] done = new boolean[1];
        Listener listener = new Listener(bundle.mDispatcher) {
            public boolean receiveEvent(Event event) {
                try {
                    code.run();
                } catch (Throwable t) {
                    // Catches everything so done is always set; otherwise the caller would wait
                    // forever.
                    thrown[0] = t;
                }
                synchronized (done) {
                    done[0] = true;
                    done.notifyAll();
                }
                return true;
            }
        };
        // The what value is not read; the event only carries the code onto the dispatcher's
        // thread.
        listener.sendEvent(new Event(listener, 1));
        synchronized (done) {
            while (!done[0]) done.wait();
        }
        // Rethrown as the same type, so assertion failures inside the code fail the calling test.
        if (thrown[0] instanceof Exception) throw (Exception) thrown[0];
        if (thrown[0] != null) throw (Error) thrown[0];
    }

    /** Polls the condition every 50 ms, up to 100 times; whether it came true. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most about 5 s; returns false instead of failing, so the caller decides.
        for (int i = 0; i < 100; i++) {
            if (condition.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return false;
    }

    /** Polls the condition every 50 ms; fails if it is not true within 30 s. */
    public static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // A condition already true returns at once without sleeping.
        for (long end = System.currentTimeMillis() + TIMEOUT; !condition.getAsBoolean(); ) {
            Assert.assertTrue("timed out waiting: " + what, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /** A key or button event, sent to EventManager.processEvent as the simulator's window sends it. */
    public static void key(int type, int what, int data, int modifiers) {
        EventManager.processEvent(new Event(null, type, what, data, modifiers));
    }

    /** A button pressed and released. */
    public static void press(int button) {
        // Down and up are sent back to back, with no hold time.
        key(EventType.EVENT_WIDGET_DOWN, button, 0, 0);
        key(EventType.EVENT_WIDGET_UP, button, 0, 0);
    }

    /** Takes the device out of the keyguard and restarts the keyguard timeout. */
    public static void unguard() {
        // Unguards first, then restarts the timeout so the keyguard does not come back during the
        // test.
        SysApp.keyGuardMode_UnguardAndShowPrivacyLockScreen();
        SysApp.resetKeyGuardTimeout();
    }
}
