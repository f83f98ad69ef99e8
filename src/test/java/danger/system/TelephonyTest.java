package danger.system;

import danger.app.Dispatcher;
import danger.app.Event;
import danger.app.EventType;
import danger.app.Listener;
import danger.app.SystemAppFixture;
import danger.ui.AlertWindow;
import danger.ui.NotificationManager;
import danger.ui.WindowManager;

import java.util.Vector;

import junit.framework.TestCase;

/**
 * Telephony on the simulated modem (TEST_ATInterface) as the booted system runs it: registration,
 * operator and signal reach NetworkStatus, the radio goes off and on, a call is dialed, listed and
 * hung up on the system AT channel, two calls are swapped, and a SIM that asks for its PIN refuses
 * a wrong one and is unlocked through the PIN prompt with the device's keys; three wrong PINs block
 * it and its PUK unblocks it.
 */
public class TelephonyTest extends TestCase
{
    public void testRegistrationRadioCallAndSIMPIN() throws Exception {
        final SystemPhone phone = bootAndRegister();
        final NetworkStatus status = NetworkStatus.instance();
        SystemAppFixture.unguard();

        // +CREG: 2,5 / +COPS: 0,2,"310170" in every format / +CSQ: 31,0
        assertEquals(Phone.REG_STATUS_REGISTERED_ROAM, phone.getRegistrationStatus());
        assertEquals("310170", phone.getOperatorNumeric());
        assertEquals("310170", phone.getOperatorAlpha());
        // CSQ 31, the top of its 0..31 range, reads as 256.
        assertEquals(256, status.getSignalStrength());
        assertTrue(status.getState() >= NetworkStatus.GPRSATTACHED);
        phone.mBER = 3;
        // BER class 3 is shown with its range, 0.8% to 1.6%.
        assertEquals("3 (0.8%, 1.6%)", phone.debugGetBitErrorRate());

        // the radio switched off and on, NetworkStatus told as at boot
        Hardware.enableRadio(false);
        status.sendEvent(new Event(status, NetworkStatus.EVENT_RADIO_ON_OFF));
        SystemAppFixture.waitUntil("radio off", () -> status.getState() == NetworkStatus.RADIO_OFF);
        assertEquals(Phone.RADIO_STATUS_OFF, phone.getRadioStatus());
        assertEquals(Phone.REG_STATUS_RADIO_OFF, phone.getRegistrationStatus());
        Hardware.enableRadio(true);
        status.sendEvent(new Event(status, NetworkStatus.EVENT_RADIO_ON_OFF));
        SystemAppFixture.waitUntil("radio on", () -> status.getState() >= NetworkStatus.RADIO_REGISTERED);
        assertEquals(Phone.RADIO_STATUS_ON, phone.getRadioStatus());

        // a call dialed, listed while dialing, hung up
        ATDriver at = phone.getSysATDriver();
        at.sendCommand("ATD5551234;\r");
        // Call 1 is outgoing (0), dialing (2), voice (0) and not in a conference (0); 129 is a
        // number without '+'.
        assertEquals("+CLCC: 1,0,2,0,0,\"5551234\",129", at.sendCommandGetResponse("AT+CLCC\r", "+CLCC:"));
        at.sendCommand("ATH\r");
        // After ATH no call is listed.
        assertEquals(0, at.sendCommandGetMultilineResponse("AT+CLCC\r", "+CLCC:").length);

        // two calls, swapped: one final result, so the next command gets its own answer (with the
        // lines queued for the commands, a second result would be read as the next one's)
        at.sendCommand("ATD5551234;\r");
        at.sendCommand("ATD5555678;\r");
        // The driver's lock keeps other users of the system channel out while auto-handling is
        // stopped. The finally turns auto-handling back on even if the count fails.
        synchronized (at) {
            at.stopAutoHandleResponse();
            try {
                at.sendCommand("AT+CHLD=2\r");
                // Both calls are still listed after the swap.
                assertEquals(2, at.sendCommandGetMultilineResponse("AT+CLCC\r", "+CLCC:").length);
            } finally {
                at.resumeAutoHandleResponse();
            }
        }
        at.sendCommand("ATH\r");
        at.sendCommand("ATH\r");

        // the SIM asks for its PIN: no service; the PIN prompt refuses a wrong PIN and asks again,
        // then takes the right one
        final TEST_ATInterface modem = (TEST_ATInterface) phone.mAT.mATInterface;
        // The simulated modem now asks for PIN 1234; the finally unlocks it again for later tests.
        modem.mPin = "1234";
        modem.mPinLocked = true;
        try {
            // The SIM is read again. Status 2 is the PIN state, 1 ready and 3 PUK, as the waits
            // name them.
            phone.onSIMRemoved();
            SystemAppFixture.waitUntil("PIN asked", () -> phone.getSIMStatus() == 2
                    && status.getState() == NetworkStatus.INVALID_SIM);
            Authentication.simValidation();
            SystemAppFixture.waitUntil("PIN prompt",
                    () -> WindowManager.getActiveWindowName().equals("TextInputAlertWindow"));
            type("1111#");
            // A wrong PIN costs one try, leaving 2.
            SystemAppFixture.waitUntil("PIN asked again", () -> modem.mPinTries == 2
                    && phone.getSIMStatus() == 2
                    && WindowManager.getActiveWindowName().equals("TextInputAlertWindow"));
            type("1234#");
            SystemAppFixture.waitUntil("unlocked", () -> phone.getSIMStatus() == 1
                    && status.getState() >= NetworkStatus.RADIO_REGISTERED);

            // three wrong PINs block the SIM; its PUK unblocks it, with a new PIN
            modem.mPinLocked = true;
            for (int i = 0; i < 3; i++) {
                try {
                    at.sendCommand("AT+CPIN=1111\r");
                    fail("wrong PIN taken");
                } catch (ModemErrorResult e) {
                    // Each wrong PIN fails with the modem's error line.
                    assertEquals("+CME ERROR: incorrect password", e.response);
                }
            }
            assertEquals("+CPIN: SIM PUK", at.sendCommandGetResponse("AT+CPIN?\r", "+CPIN:"));
            // The PUK sets the new PIN and leaves the SIM ready.
            phone.unlockPUK("12345678", "4321");
            assertEquals("+CPIN: READY", at.sendCommandGetResponse("AT+CPIN?\r", "+CPIN:"));
        } finally {
            modem.mPinLocked = false;
            // The modem reports attached again and that report is handled, so later tests start
            // registered.
            reportAttached(phone);
        }
    }

    /**
     * A call rings from a number: the phone's listeners get RING and the number (+CLIP), ATA
     * answers it and ATH ends it.
     */
    public void testIncomingCallAnswered() throws Exception {
        SystemPhone phone = bootAndRegister();
        final Vector lines = new Vector();
        Listener listener = collect(lines);
        // Both prefixes go to one listener, so the lines keep their order: RING, then +CLIP.
        phone.registerForUnsolicited("RING", listener, 1);
        phone.registerForUnsolicited("+CLIP:", listener, 1);
        try {
            ((TEST_ATInterface) phone.mAT.mATInterface).scheduleTimer(0,
                    TEST_ATInterface.kTC_TriggerRing, "5551234");
            SystemAppFixture.waitUntil("rung", () -> lines.size() == 2);
            assertEquals("RING", lines.elementAt(0));
            assertEquals("+CLIP: \"5551234\",129", lines.elementAt(1));
            ATDriver at = phone.getSysATDriver();
            at.sendCommand("ATA\r");
            // After ATA, call 1 is incoming (1) and active (0).
            assertEquals("+CLCC: 1,1,0,0,0,\"5551234\",129",
                    at.sendCommandGetResponse("AT+CLCC\r", "+CLCC:"));
            at.sendCommand("ATH\r");
            assertEquals(0, at.sendCommandGetMultilineResponse("AT+CLCC\r", "+CLCC:").length);
        } finally {
            // Unregistered even on failure, so later lines do not land in this test's list.
            phone.unregisterForUnsolicited(listener);
        }
    }

    /** Types the keys as the simulator's window does. */
    private static void type(String keys) {
        for (int i = 0; i < keys.length(); i++) {
            char c = keys.charAt(i);
            SystemAppFixture.key(EventType.EVENT_KEY_DOWN, c, c, 0);
            SystemAppFixture.key(EventType.EVENT_KEY_UP, c, c, 0);
        }
    }

    /**
     * A blocked SIM (PUK) brings up its alert once, however often the SIM is validated again:
     * Authentication shows another only when the NotificationManager no longer has it posted.
     */
    public void testBlockedSIMAlertPostedOnce() throws Exception {
        final SystemPhone phone = bootAndRegister();
        TEST_ATInterface modem = (TEST_ATInterface) phone.mAT.mATInterface;
        // AT+CPIN? answers SIM PUK until the response is popped in the finally.
        modem.pushResponseForCommand("AT+CPIN?", "+CPIN: SIM PUK\rOK\r");
        try {
            phone.onSIMRemoved();
            SystemAppFixture.waitUntil("PUK asked", () -> phone.getSIMStatus() == 3);
            Authentication.simValidation();
            SystemAppFixture.waitUntil("alert posted", () -> Authentication.sSysAlert != null
                    && NotificationManager.isPosted(Authentication.sSysAlert));
            AlertWindow alert = Authentication.sSysAlert;
            Authentication.simValidation();
            // An empty run on the system app's thread, so the second validation has been handled
            // before the check.
            SystemAppFixture.onSystemApp(() -> { });       // after the second validation
            // The same alert is still posted; no second one was shown.
            assertSame(alert, Authentication.sSysAlert);
        } finally {
            // Hides the alert, restores the modem's answer and reads the SIM again. Then the test
            // waits until the SIM is ready and registered again for later tests.
            SystemAppFixture.onSystemApp(() -> Authentication.hideAlert());
            modem.popResponseForCommand("AT+CPIN?");
            phone.onSIMRemoved();
            SystemAppFixture.waitUntil("SIM ready", () -> phone.getSIMStatus() == 1);
            reportAttached(phone);
        }
    }

    /**
     * A SIM other than the one recorded at the last validation counts as changed (an identity
     * check instead of a login); once the new SIM is recorded, it no longer does.
     */
    public void testSIMChangeEndsOnceRecorded() throws Exception {
        bootAndRegister();
        String recorded = Settings.getCachedSIMID();
        try {
            // Any ID other than the recorded one counts as a change.
            Settings.setCachedSIMID("another SIM");
            assertTrue(Authentication.sMe.simChanged());
            Settings.setCachedSIMID(Authentication.getSIMID());
            assertFalse(Authentication.sMe.simChanged());
        } finally {
            // The recorded ID is put back for later tests.
            Settings.setCachedSIMID(recorded);
        }
    }

    /**
     * Boots, waits until the phone has registered, read the operator and signal and loaded the
     * SIM records, and until what that queued has been handled.
     */
    private static SystemPhone bootAndRegister() throws Exception {
        SystemAppFixture.boot();
        final SystemPhone phone = (SystemPhone) Hardware.getPhoneInterface();
        // Waits until NetworkStatus exists, the phone is registered, the SIM is ready, the
        // operator has been read and a signal has been reported.
        SystemAppFixture.waitUntil("registered", () -> NetworkStatus.instance() != null
                && NetworkStatus.instance().getState() >= NetworkStatus.RADIO_REGISTERED
                && phone.isSIMReady() && "310170".equals(phone.getOperatorAlpha())
                && NetworkStatus.instance().getSignalStrength() != 0);
        reportAttached(phone);
        return phone;
    }

    /**
     * The modem reports GPRS attached (+CGREG: 1), as it does once registered; returns when the
     * phone's modem thread and then NetworkStatus have handled it and all that came before.
     */
    private static void reportAttached(SystemPhone phone) throws Exception {
        final Vector seen = new Vector();
        Listener listener = collect(seen);
        // Registered before the line is posted so its arrival is not missed.
        phone.registerForUnsolicited("+CGREG:", listener, 1);
        try {
            phone.debugPostUnsolicitedResponse("+CGREG: 1");
            // A forwarded line means the modem thread has handled it and all before it.
            SystemAppFixture.waitUntil("+CGREG handled", () -> !seen.isEmpty());
        } finally {
            phone.unregisterForUnsolicited(listener);
        }
        // The empty run returns after NetworkStatus, on the system app's thread, has handled what
        // that line queued.
        SystemAppFixture.onSystemApp(() -> { });
    }

    /** A listener on a thread of its own: adds each line the phone forwards to it to lines. */
    private static Listener collect(final Vector lines) {
        // Each call starts a daemon thread of its own with its own Dispatcher, so it never keeps
        // the JVM running.
        Dispatcher dispatcher = new Dispatcher();
        Thread thread = new Thread(dispatcher, "TelephonyTest");
        thread.setDaemon(true);
        thread.start();
        return new Listener(dispatcher) {
            public boolean receiveEvent(Event e) {
                // A Vector is synchronized, so the test thread can read it while the dispatcher
                // thread fills it.
                lines.addElement(e.argument);
                return true;
            }
        };
    }
}
