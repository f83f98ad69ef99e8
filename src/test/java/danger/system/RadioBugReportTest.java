/*
 * Registers a "ResetLog" provider on the system app's thread that stores the first IPC message it
 * gets and wakes waiters. It then turns radio reports on, posts a network-error event, and waits
 * up to 10 s for that message before checking its fields. Next it writes an anonymous Storable
 * with class ID 63 and two shorts to bytes and reads it back. It hands the result to
 * NetworkObject.dispatch, after which the master code must read "123". The finally block restores
 * the report setting and the master code, removing the key if none was stored before.
 */
package danger.system;

import danger.app.Event;
import danger.app.EventType;
import danger.app.IPCIncoming;
import danger.app.IPCMessage;
import danger.app.Listener;
import danger.app.Registrar;
import danger.app.SystemAppFixture;
import danger.io.NetworkObject;
import danger.io.ObjectInputStream;
import danger.io.ObjectOutputStream;
import danger.io.Storable;
import danger.ui.EventManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import junit.framework.TestCase;

/**
 * Diagnostics in the system app: with radio reports turned on, a network error from the radio is
 * reported (the reset log app is told which error); a customer-care command from the service sets
 * the master code.
 */
public class RadioBugReportTest extends TestCase
{
    /**
     * Posting this empty task through onSystemApp serves only to wait for the system app's thread
     * to reach it, so work queued earlier has run.
     */
    private static final Runnable NOTHING = new Runnable() {
        public void run() {
        }
    };

    public void testRadioErrorReportAndCustomerCareCommand() throws Exception {
        final IPCMessage[] told = new IPCMessage[1];
        // The default -1 stands for an unset value, and the finally block writes back whatever was
        // read here.
        final int sendReport = Settings.getIntValue("sendradioreport", -1);
        // A null result means no master code was stored, so cleanup removes the key instead of
        // setting null.
        final String masterCode = Settings.getDeviceMasterCode();
        SystemAppFixture.onSystemApp(new Runnable() {
            public void run() {
                // the reset log app
                Registrar.registerProvider("ResetLog", new Listener() {
                    public boolean receiveEvent(Event e) {
                        // Locking on the array pairs with the wait loop below, and notifyAll wakes
                        // it as soon as the message lands.
                        synchronized (told) {
                            told[0] = ((IPCIncoming) e.argument).getMessage();
                            told.notifyAll();
                        }
                        return true;
                    }
                }, 1);
                // as the service turns reports on
                SysApp.sendRadioReport(1);
            }
        });
        try {
            // the report's dispatcher starts on the system app's thread
            SystemAppFixture.onSystemApp(NOTHING);
            // the radio's "PDP activation timed out"
            EventManager.processEvent(new Event(null, EventType.EVENT_NETWORK_ERROR,
                    EventType.WHAT_PDP_ACTIVATE_TIMEOUT, 0, 0));
            // This is at most 20 waits of 500 ms, 10 s in all. The null check re-runs after each
            // wake, so a message that arrived before the loop skips waiting entirely.
            synchronized (told) {
                for (int i = 0; i < 20 && told[0] == null; i++)
                    told.wait(500);
            }
            assertNotNull("reset log told", told[0]);
            assertEquals("reset", told[0].findString("event"));
            // The expected name is looked up through Strings.get, so the check follows whatever
            // text that resource holds.
            assertEquals(Strings.get(-9800), told[0].findString("event-name"));
            assertEquals(1, told[0].findInt("was-reset-forced"));

            // the service's customer-care command: master code 123
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The object is written with writeObject and read back at dispatch, so dispatch gets
            // what readObject decodes from these bytes rather than this instance.
            new ObjectOutputStream(bytes).writeObject(new Storable() {
                public void writeToStream(ObjectOutputStream s) throws IOException {
                    s.writeShort((short) -3);
                    // The second short, 123, is the value the assertion later expects as the
                    // master code "123".
                    s.writeShort((short) 123);
                }
                public void readFromStream(ObjectInputStream s, int version) {
                }
                public int getClassID() {
                    return 63;
                }
                public int getClassVersion() {
                    return 1;
                }
            });
            NetworkObject.dispatch(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject());
            // This waits for the system app's thread to apply the dispatched command before the
            // code is read.
            SystemAppFixture.onSystemApp(NOTHING);
            assertEquals("123", Settings.getDeviceMasterCode());
        } finally {
            // Restoring here keeps the test's settings from leaking into later tests even when an
            // assertion fails.
            Settings.setIntValue("sendradioreport", sendReport);
            if (masterCode == null)
                Settings.remove(Settings.DEVICE_MASTER_CODE_KEY);
            else
                Settings.setDeviceMasterCode(masterCode);
        }
    }
}
