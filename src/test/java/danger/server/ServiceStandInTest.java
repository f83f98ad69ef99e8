package danger.server;

import danger.app.Registrar;
import danger.app.SystemAppFixture;
import danger.internal.TimeZone;
import danger.io.BackingStoreTransaction;
import danger.io.DataTruncatedException;
import danger.io.NetworkObject;
import danger.io.ObjectInputStream;
import danger.io.ProgressiveInputStream;
import danger.io.Service;
import danger.io.Storable;
import danger.net.ProxySocketImpl;
import danger.system.CustomerCareTools;
import danger.system.Hardware;
import danger.system.NetworkStatus;
import danger.system.Security;
import danger.system.SysApp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

import junit.framework.TestCase;

/**
 * The service stand-in, run in this JVM on the redirector port and a free loopback port, takes
 * the device's Service through a login and a ping, and its time settings reach the device; an
 * object it sends wakes a sleeping device; an app's proxy socket is relayed by its repeater; what
 * one device of an account syncs, another device of the account gets back; a streamed object's
 * reader ends when the stream is cut short.
 */
public class ServiceStandInTest extends TestCase
{
    private static final int TIMEOUT = 30 * 1000;

    private ServiceStandIn mStandIn;
    private int mZone;

    protected void setUp() throws Exception {
        // Service and NetworkStatus start with the system app
        SystemAppFixture.boot();
        for (long end = System.currentTimeMillis() + TIMEOUT; NetworkStatus.instance() == null; ) {
            assertTrue("system app did not start", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
        mZone = TimeZone.getDefault().getID();
        mStandIn = new ServiceStandIn(ServiceStandIn.DEFAULT_REDIRECTOR_PORT, freePort(), 60);
        mStandIn.start();
    }

    protected void tearDown() throws Exception {
        Service.cancelLogin();
        mStandIn.stop();
        TimeZone.setDefault(mZone);
    }

    public void testLoginAndPing() throws Exception {
        StandInDevice device = mStandIn.device(Hardware.getDeviceIDType(), Hardware.getDeviceID());
        int zone = mZone == 4 ? 10 : 4;
        mStandIn.accountFor(device).mTimeZone = zone;

        logIn("stand-in test");

        for (long end = System.currentTimeMillis() + TIMEOUT;
                !(Service.isLoggedIn() && device.mPongs > 0 && TimeZone.getDefault().getID() == zone); ) {
            assertTrue("logged in " + Service.isLoggedIn() + ", logins " + device.mLogins + ", pongs "
                    + device.mPongs + ", zone " + TimeZone.getDefault().getID(), System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
        assertEquals("stand-in test", device.mAccount.mPassword);
        assertTrue(device.mLogins >= 1);
    }

    public void testObjectWakesSleepingDevice() throws Exception {
        StandInDevice device = mStandIn.device(Hardware.getDeviceIDType(), Hardware.getDeviceID());
        logIn("stand-in test");
        SystemAppFixture.waitUntil("logged in", Service::isLoggedIn);
        Security.enableSecurity("123");
        try {
            SysApp.enterKeyGuardMode();
            SystemAppFixture.waitUntil("asleep", ServiceStandInTest::asleep);
            // the customer-care remote unlock
            device.post(new CustomerCareTools((short) -2));
            assertTrue("unlocked while asleep", SystemAppFixture.waitFor(() -> !Security.isSecurityEnabled()));
        } finally {
            Security.disableSecurity();
            Hardware.wakeupFromSleep();
            SystemAppFixture.unguard();
        }
    }

    /** Whether a thread blocks in the simulated hardware's sleep. */
    private static boolean asleep() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement frame : stack)
                if (frame.getMethodName().equals("enterSleepMode") && frame.getClassName().equals("danger.system.SimHardware"))
                    return true;
        return false;
    }

    /** An app's socket over a ProxySocketImpl reads, through the repeater, a reply from a local server. */
    public void testProxySocketThroughRepeater() throws Exception {
        logIn("proxy test");
        SystemAppFixture.waitUntil("told the repeater", () -> ProxySocketImpl.getRepeaterPort() == mStandIn.getRepeaterPort());
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        ServiceStandIn.thread(() -> {
            try (Socket s = server.accept()) {
                s.getOutputStream().write("hello\n".getBytes());
            }
            catch (IOException e) {
            }
        }, "proxy test server");
        final String[] reply = new String[1];
        try {
            SystemAppFixture.onApp(Registrar.getLauncherBundle(), () -> {
                try (Socket socket = new Socket(new ProxySocketImpl()) {}) {
                    socket.connect(new InetSocketAddress("127.0.0.1", server.getLocalPort()));
                    reply[0] = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
                }
                catch (IOException e) {
                    throw new RuntimeException(e);
                }
            });
        }
        finally {
            server.close();
        }
        assertEquals("hello", reply[0]);
    }

    /** A data store one device of an account syncs is sent back to another device of the account. */
    public void testAccountKeepsSyncedData() throws Exception {
        StandInDevice first = mStandIn.device("test", "first");
        StandInDevice second = mStandIn.device("test", "second");
        second.mAccount = mStandIn.accountFor(first);
        final ArrayList<Storable> sent = new ArrayList<Storable>();
        second.online(new StandInSession(mStandIn, null) {
            void sendSequenced(Storable object, short sequence) {
                sent.add(object);
            }
        });
        first.receive(backingStore(BackingStoreTransaction.EVENT_BACKINGSTORE_ADD, "notes"));
        second.receive(backingStore(BackingStoreTransaction.EVENT_BACKINGSTORE_RETRIEVE, ""));
        ObjectInputStream response = ((StandInObject) sent.get(0)).body();
        response.readShort(); // the request's sequence number
        assertEquals(1, response.readShort());
    }

    private static StandInObject backingStore(short command, String name) throws IOException {
        BackingStoreTransaction t = new BackingStoreTransaction();
        t.setCommand(command);
        t.setDBName(name);
        t.setUIDs(new int[] {1});
        return new StandInObject(NetworkObject.TYPE_BACKINGSTORE_TRANSACTION, t.getClassVersion(), t::writeToStream);
    }

    /**
     * A streamed object's reader, waiting for a byte or for the rest of a string, ends with an
     * error when the stream is cut short.
     */
    public void testCutShortStreamEndsWaitingReads() throws Exception {
        final ProgressiveInputStream bytes = new ProgressiveInputStream(4);
        final ProgressiveInputStream string = new ProgressiveInputStream(8);
        string.write(new byte[] {3, 'a'});
        final Object[] got = new Object[2];
        Thread reader = new Thread(() -> {
            try { got[0] = bytes.read(); } catch (IOException e) { got[0] = e; }
            try { got[1] = string.readString(); } catch (IOException e) { got[1] = e; }
        });
        reader.setDaemon(true);
        reader.start();
        SystemAppFixture.waitUntil("reader waits", () -> reader.getState() == Thread.State.WAITING);
        bytes.setIsTruncated(true);
        string.setIsTruncated(true);
        reader.join(5000);
        assertTrue(String.valueOf(got[0]), got[0] instanceof DataTruncatedException);
        assertTrue(String.valueOf(got[1]), got[1] instanceof DataTruncatedException);
    }

    private static void logIn(String password) {
        Service.updateDataConnectionReady();
        Service.login((short) 0, null, password, null);
        Service.wakeupFromExpBackoff(true);
    }

    /**
     * A free port on 127.0.0.1 that fits the redirector's 16-bit port field.
     */
    public static int freePort() throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        for (int port = 20000 + (int) (Math.random() * 10000); ; port++) {
            try {
                new ServerSocket(port, 1, loopback).close();
                return port;
            }
            catch (IOException e) {
                if (port >= Short.MAX_VALUE)
                    throw e;
            }
        }
    }
}
