package danger.app;

import danger.net.IPCServerSocket;
import danger.net.IPCSocket;
import danger.net.URL;
import danger.net.URLException;
import danger.ui.MenuWindow;
import danger.ui.ScreenWindow;

import java.io.IOException;
import java.util.Vector;

import junit.framework.TestCase;

/**
 * The example app's lifecycle through its bundle: the chooser coming forward suspends it (its
 * open menu closes); a timer and an alarm fire on its own thread; a service it provides is
 * reached by IPC from the system app, which gets the completion event, and a URL scheme it
 * registers takes the URLs of that scheme; quitApp unloads it, its services going with it, and
 * bringing it forward launches it anew (launch assigns its hot key again). The menu key goes
 * through EventManager.processEvent as the simulator's window sends it. An IPC client whose
 * connect gives up as the server accepts it keeps the connection.
 */
public class AppLifecycleTest extends TestCase
{
    public void testSuspendTimersIPCQuitAndRelaunch() throws Exception {
        SystemAppFixture.boot();
        final Bundle hello = Bundle.findByName("hello");
        Registrar.bringToForeground(hello);
        assertTrue("in front: " + danger.ui.Screen.getActiveAppWindow(),
                SystemAppFixture.waitFor(() -> Registrar.currentBundle() == hello));
        // read once launch has run, as it assigns the hot key
        char hotKey = HotKeyManager.hotKeyForApp(hello);
        try {
            SystemAppFixture.press(EventType.DEVICE_BUTTON_MENU);
            assertTrue("menu open",
                    SystemAppFixture.waitFor(() -> hello.mApp.getFrontWindow() instanceof MenuWindow));
            // the chooser comes forward (not by the jump key, which closes the menu itself)
            Registrar.showChooser();
            assertTrue("suspended",
                    SystemAppFixture.waitFor(() -> Registrar.currentBundle() == Registrar.getLauncherBundle()
                    && hello.mApp.getFrontWindow() instanceof ScreenWindow));

            final Application app = hello.mApp;
            final Vector got = new Vector();
            SystemAppFixture.onApp(hello, new Runnable() {
                public void run() {
                    Listener listener = new Listener() {
                        public boolean receiveEvent(Event e) {
                            String where = (Application.getCurrentApp() == app) ? "" : "off the app: ";
                            if (e.type == EventType.EVENT_MESSAGE) {
                                IPCIncoming in = (IPCIncoming) e.argument;
                                got.add(where + "ipc " + e.what + " " + in.getMessage().findString("text")
                                        + " from " + in.getSender().getClassName());
                            } else {
                                got.add(where + e.type + " " + e.data);
                            }
                            return true;
                        }
                    };
                    new Timer(30, false, listener, 1, null).start();
                    new Alarm(0, listener, 2, null).activate();
                    Registrar.registerProvider("test.hello", listener, 5);
                    Registrar.registerURLSchemeHandler("hello:");
                }
            });
            final Vector completed = new Vector();
            SystemAppFixture.onSystemApp(new Runnable() {
                public void run() {
                    IPCMessage message = new IPCMessage();
                    message.addItem("text", "hi");
                    Listener sender = new Listener() {
                        public boolean receiveEvent(Event e) {
                            completed.add(Integer.valueOf(e.data));
                            return true;
                        }
                    };
                    int token = Registrar.sendMessage("test.hello", message, new Event(sender, 7));
                    completed.add(Integer.valueOf(token));
                }
            });
            assertTrue(got.toString(), SystemAppFixture.waitFor(() -> got.size() == 3 && completed.size() == 2));
            assertTrue(got.toString(), got.contains(EventType.EVENT_TIMER + " 1")
                    && got.contains(EventType.EVENT_ALARM + " 2")
                    && got.contains("ipc 5 hi from danger.system.SysApp"));
            assertEquals("completion event", completed.get(0), completed.get(1));
            URL.gotoURL("hello:there");

            HotKeyManager.assignHotKey(hello, '\0');
            hello.quitApp();
            assertTrue("unloaded", SystemAppFixture.waitFor(() -> hello.mApp == null));
            assertFalse(Registrar.serviceExists("test.hello"));
            try {
                URL.gotoURL("hello:there");
                fail("the scheme went with the app");
            } catch (URLException expected) {
            }
            Registrar.bringToForeground(hello);
            assertTrue("relaunched",
                    SystemAppFixture.waitFor(() -> Registrar.currentBundle() == hello && hello.mApp != app));
            assertTrue("launched anew", SystemAppFixture.waitFor(() -> HotKeyManager.hotKeyForApp(hello) == 'h'));
        } finally {
            HotKeyManager.assignHotKey(hello, hotKey);
            if (!hello.mRunning) {
                // as the boot launches it
                Application.launchApp(hello);
                hello.suspend();
            }
            SystemAppFixture.showChooser();
        }
    }

    /** A client whose connect gives up just as the server accepts it keeps the connection. */
    public void testIPCSocketAcceptedAsConnectGivesUp() throws Exception {
        final IPCServerSocket server = new IPCServerSocket("late", null);
        final IPCServerSocket.Connector connector = server.getConnector();
        final Object[] client = new Object[1];
        Thread connect = new Thread(() -> {
            try { client[0] = connector.connect(200); } catch (IOException e) { client[0] = e; }
        });
        connect.start();
        Thread.sleep(100);
        IPCSocket accepted;
        synchronized (connector) {  // the client's wait ends meanwhile
            Thread.sleep(400);
            accepted = server.accept();
        }
        connect.join();
        assertTrue(String.valueOf(client[0]), client[0] instanceof IPCSocket);
        accepted.getOutputStream().write(7);
        assertEquals(7, ((IPCSocket) client[0]).getInputStream().read());
    }
}
