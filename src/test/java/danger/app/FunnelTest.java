package danger.app;

import com.sun.net.httpserver.HttpServer;

import danger.io.Service;
import danger.net.HTTPConnection;
import danger.net.HTTPTransaction;
import danger.server.ServiceStandIn;
import danger.server.ServiceStandInTest;
import danger.system.NetworkStatus;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import junit.framework.TestCase;

/**
 * An app's HTTP request goes through the funnel: the service stand-in (run in this JVM) makes it
 * to a local HTTP server and the answer comes back to the app's network listener.
 */
public class FunnelTest extends TestCase
{
    /**
     * Caps each of the three waits: for startup, for login and for the answer.
     */
    private static final int TIMEOUT = 30 * 1000;

    public void testHttpRequestThroughFunnel() throws Exception {
        SystemAppFixture.boot();
        // an app of the bundle list (the system app is not one): the launcher
        final Bundle bundle = Registrar.getLauncherBundle();
        for (long end = System.currentTimeMillis() + TIMEOUT; NetworkStatus.instance() == null || bundle.mApp == null; ) {
            assertTrue("system app or launcher did not start", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
        // Port 0 lets the OS choose a free port, read back later through getAddress.
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        http.createContext("/", x -> {
            // For this test's request the body is "POST /feed?n=1 funnel ping", the string
            // asserted below.
            byte[] body = (x.getRequestMethod() + ' ' + x.getRequestURI() + ' ' + x.getRequestHeaders().getFirst("X-App")
                    + ' ' + new String(x.getRequestBody().readAllBytes())).getBytes();
            x.getResponseHeaders().add("X-Server", "local");
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        http.start();
        ServiceStandIn standIn = new ServiceStandIn(ServiceStandIn.DEFAULT_REDIRECTOR_PORT, ServiceStandInTest.freePort(), 60);
        standIn.start();
        final HTTPTransaction[] answer = new HTTPTransaction[1];
        try {
            // The same login steps as ServiceStandInTest.logIn; the loop below waits until
            // isLoggedIn is true.
            Service.updateDataConnectionReady();
            Service.login((short) 0, null, "funnel test", null);
            Service.wakeupFromExpBackoff(true);
            for (long end = System.currentTimeMillis() + TIMEOUT; !Service.isLoggedIn(); ) {
                assertTrue("not logged in", System.currentTimeMillis() < end);
                Thread.sleep(100);
            }

            final String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/feed?n=1";
            // Built with the launcher bundle's dispatcher, so receiveEvent, and thus the listener
            // setup and the post, run on the launcher's thread.
            Listener onApp = new Listener(bundle.mDispatcher) {
                public boolean receiveEvent(Event e) {
                    // the app's network listener, as the app sets it, then its request
                    bundle.mApp.setNetworkListener(new Listener() {
                        public boolean receiveEvent(Event e) {
                            // Shares the answer monitor with the waiting loop below, so notifyAll
                            // wakes the test thread once the slot is filled.
                            synchronized (answer) {
                                answer[0] = (HTTPTransaction) e.argument;
                                answer.notifyAll();
                            }
                            return true;
                        }
                    });
                    // 77 is the sequence ID, which comes back through getSequenceID.
                    HTTPConnection.post(url, "X-App: funnel\r\n", "ping", HTTPConnection.RETURN_HEADERS, 77);
                    return true;
                }
            };
            onApp.sendEvent(new Event(onApp, 1));
            synchronized (answer) {
                // Rechecks both the slot and the deadline after every wakeup, so a wakeup before
                // the answer arrives does not end the wait.
                for (long end = System.currentTimeMillis() + TIMEOUT; answer[0] == null && System.currentTimeMillis() < end; )
                    answer.wait(500);
            }

            assertNotNull("no answer", answer[0]);
            assertEquals(HTTPTransaction.COMMAND_DATA, answer[0].getCommand());
            assertEquals(77, answer[0].getSequenceID());
            assertEquals(200, answer[0].getResponse());
            assertEquals("POST /feed?n=1 funnel ping", answer[0].getString());
            assertTrue(answer[0].getHTTPHeaders(), answer[0].getHTTPHeaders().toLowerCase().contains("x-server: local"));
            // The echoed body is ASCII, so its character count equals the byte total.
            assertEquals(answer[0].getString().length(), answer[0].getTotal());
        } finally {
            // Undone in reverse order of setup, so the launcher keeps no listener and no login is
            // left for later tests.
            bundle.mApp.setNetworkListener(null);
            Service.cancelLogin();
            standIn.stop();
            http.stop(0);
        }
    }
}
