package danger.server;

import danger.app.SystemAppFixture;
import danger.internal.TimeZone;
import danger.io.Service;
import danger.system.CustomerCareTools;
import danger.system.Hardware;
import danger.system.NetworkStatus;
import danger.system.Security;
import danger.system.SysApp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import junit.framework.TestCase;

/**
 * The service stand-in, run in this JVM on the redirector port and a free loopback port, takes
 * the device's Service through a login and a ping, and its time settings reach the device; an
 * object it sends wakes a sleeping device.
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

        Service.updateDataConnectionReady();
        Service.login((short) 0, null, "stand-in test", null);
        Service.wakeupFromExpBackoff(true);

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
        Service.updateDataConnectionReady();
        Service.login((short) 0, null, "stand-in test", null);
        Service.wakeupFromExpBackoff(true);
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
