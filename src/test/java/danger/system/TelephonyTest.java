package danger.system;

import danger.app.Event;
import danger.app.SystemAppFixture;
import danger.ui.EventManager;
import danger.ui.WindowManager;

import java.util.function.BooleanSupplier;

import junit.framework.TestCase;

/**
 * Telephony on the simulated modem (TEST_ATInterface) as the booted system runs it: registration,
 * operator and signal reach NetworkStatus, the radio goes off and on, a call is dialed, listed and
 * hung up on the system AT channel, and a SIM that asks for its PIN is unlocked through the PIN
 * prompt with the device's keys.
 */
public class TelephonyTest extends TestCase
{
    private static final int TIMEOUT = 30 * 1000;

    public void testRegistrationRadioCallAndSIMPIN() throws Exception {
        SystemAppFixture.boot();
        SysApp.keyGuardMode_UnguardAndShowPrivacyLockScreen();
        SysApp.resetKeyGuardTimeout();
        final SystemPhone phone = (SystemPhone) Hardware.getPhoneInterface();
        waitUntil("registered", () -> NetworkStatus.instance() != null
                && NetworkStatus.instance().getState() >= NetworkStatus.RADIO_REGISTERED);
        final NetworkStatus status = NetworkStatus.instance();

        // +CREG: 2,5 / +COPS: 0,2,"310170" in every format / +CSQ: 31,0
        // (the operator is asked again while the SIM records load, so it is waited for)
        waitUntil("roaming on 310170, 4 bars", () -> phone.getRegistrationStatus() == Phone.REG_STATUS_REGISTERED_ROAM
                && "310170".equals(phone.getOperatorNumeric()) && "310170".equals(phone.getOperatorAlpha())
                && status.getSignalStrength() == 256);

        // the radio switched off and on, NetworkStatus told as at boot
        Hardware.enableRadio(false);
        status.sendEvent(new Event(status, NetworkStatus.EVENT_RADIO_ON_OFF));
        waitUntil("radio off", () -> status.getState() == NetworkStatus.RADIO_OFF);
        assertEquals(Phone.RADIO_STATUS_OFF, phone.getRadioStatus());
        assertEquals(Phone.REG_STATUS_RADIO_OFF, phone.getRegistrationStatus());
        Hardware.enableRadio(true);
        status.sendEvent(new Event(status, NetworkStatus.EVENT_RADIO_ON_OFF));
        waitUntil("radio on", () -> status.getState() >= NetworkStatus.RADIO_REGISTERED);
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
            waitUntil("PIN asked", () -> phone.getSIMStatus() == 2
                    && status.getState() == NetworkStatus.INVALID_SIM);
            Authentication.simValidation();
            waitUntil("PIN prompt", () -> WindowManager.getActiveWindowName().equals("TextInputAlertWindow"));
            modem.popResponseForCommand("AT+CPIN?");
            String keys = "1234#";
            for (int i = 0; i < keys.length(); i++) {
                char c = keys.charAt(i);
                EventManager.processEvent(new Event(null, -6, c, c, 0));
                EventManager.processEvent(new Event(null, -5, c, c, 0));
            }
            waitUntil("unlocked", () -> phone.getSIMStatus() == 1
                    && status.getState() >= NetworkStatus.RADIO_REGISTERED);
        } finally {
            modem.popResponseForCommand("AT+CPIN?");
            modem.popResponseForCommand("AT+CPIN=1234");
            // the modem's GPRS attach report brings the state back up
            phone.debugPostUnsolicitedResponse("+CGREG: 1");
        }
        waitUntil("attached", () -> status.getState() >= NetworkStatus.GPRSATTACHED);
    }

    private static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + TIMEOUT; !condition.getAsBoolean(); ) {
            assertTrue("timed out waiting: " + what, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }
}
