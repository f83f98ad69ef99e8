package danger.system;

import danger.app.Dispatcher;
import danger.app.Event;
import danger.app.EventType;
import danger.app.Listener;
import danger.app.SystemAppFixture;
import danger.ui.AlertWindow;
import danger.ui.EventManager;
import danger.ui.NotificationManager;
import danger.ui.WindowManager;

import junit.framework.TestCase;

/**
 * Telephony on the simulated modem (TEST_ATInterface) as the booted system runs it: registration,
 * operator and signal reach NetworkStatus, the radio goes off and on, a call is dialed, listed and
 * hung up on the system AT channel, and a SIM that asks for its PIN is unlocked through the PIN
 * prompt with the device's keys.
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
        assertEquals(256, status.getSignalStrength());
        assertTrue(status.getState() >= NetworkStatus.GPRSATTACHED);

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
        assertEquals("+CLCC: 1,0,2,0,0,\"5551234\",129", at.sendCommandGetResponse("AT+CLCC\r", "+CLCC:"));
        at.sendCommand("ATH\r");
        assertEquals(0, at.sendCommandGetMultilineResponse("AT+CLCC\r", "+CLCC:").length);

        // the SIM asks for its PIN: no service, the PIN prompt takes "1234" and '#'
        TEST_ATInterface modem = (TEST_ATInterface) phone.mAT.mATInterface;
        modem.pushResponseForCommand("AT+CPIN?", "+CPIN: SIM PIN\rOK\r");
        modem.pushResponseForCommand("AT+CPIN=1234", "OK\r");
        try {
            phone.onSIMRemoved();
            SystemAppFixture.waitUntil("PIN asked", () -> phone.getSIMStatus() == 2
                    && status.getState() == NetworkStatus.INVALID_SIM);
            Authentication.simValidation();
            SystemAppFixture.waitUntil("PIN prompt",
                    () -> WindowManager.getActiveWindowName().equals("TextInputAlertWindow"));
            modem.popResponseForCommand("AT+CPIN?");
            String keys = "1234#";
            for (int i = 0; i < keys.length(); i++) {
                char c = keys.charAt(i);
                EventManager.processEvent(new Event(null, EventType.EVENT_KEY_DOWN, c, c, 0));
                EventManager.processEvent(new Event(null, EventType.EVENT_KEY_UP, c, c, 0));
            }
            SystemAppFixture.waitUntil("unlocked", () -> phone.getSIMStatus() == 1
                    && status.getState() >= NetworkStatus.RADIO_REGISTERED);
        } finally {
            modem.popResponseForCommand("AT+CPIN?");
            modem.popResponseForCommand("AT+CPIN=1234");
            reportAttached(phone);
        }
    }

    /**
     * A blocked SIM (PUK) brings up its alert once, however often the SIM is validated again:
     * Authentication shows another only when the NotificationManager no longer has it posted.
     */
    public void testBlockedSIMAlertPostedOnce() throws Exception {
        final SystemPhone phone = bootAndRegister();
        TEST_ATInterface modem = (TEST_ATInterface) phone.mAT.mATInterface;
        modem.pushResponseForCommand("AT+CPIN?", "+CPIN: SIM PUK\rOK\r");
        try {
            phone.onSIMRemoved();
            SystemAppFixture.waitUntil("PUK asked", () -> phone.getSIMStatus() == 3);
            Authentication.simValidation();
            SystemAppFixture.waitUntil("alert posted", () -> Authentication.sSysAlert != null
                    && NotificationManager.isPosted(Authentication.sSysAlert));
            AlertWindow alert = Authentication.sSysAlert;
            Authentication.simValidation();
            SystemAppFixture.onSystemApp(() -> { });       // after the second validation
            assertSame(alert, Authentication.sSysAlert);
        } finally {
            SystemAppFixture.onSystemApp(() -> Authentication.hideAlert());
            modem.popResponseForCommand("AT+CPIN?");
            phone.onSIMRemoved();
            SystemAppFixture.waitUntil("SIM ready", () -> phone.getSIMStatus() == 1);
            reportAttached(phone);
        }
    }

    /**
     * Boots, waits until the phone has registered, read the operator and signal and loaded the
     * SIM records, and until what that queued has been handled.
     */
    private static SystemPhone bootAndRegister() throws Exception {
        SystemAppFixture.boot();
        final SystemPhone phone = (SystemPhone) Hardware.getPhoneInterface();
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
        final boolean[] seen = new boolean[1];
        Dispatcher dispatcher = new Dispatcher();
        Thread thread = new Thread(dispatcher, "TelephonyTest");
        thread.setDaemon(true);
        thread.start();
        Listener listener = new Listener(dispatcher) {
            public boolean receiveEvent(Event e) {
                synchronized (seen) {
                    seen[0] = true;
                }
                return true;
            }
        };
        phone.registerForUnsolicited("+CGREG:", listener, 1);
        try {
            phone.debugPostUnsolicitedResponse("+CGREG: 1");
            SystemAppFixture.waitUntil("+CGREG handled", () -> { synchronized (seen) { return seen[0]; } });
        } finally {
            phone.unregisterForUnsolicited(listener);
        }
        SystemAppFixture.onSystemApp(() -> { });
    }
}
