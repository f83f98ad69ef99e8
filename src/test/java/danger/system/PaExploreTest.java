package danger.system;

import danger.app.SystemAppFixture;
import junit.framework.TestCase;

public class PaExploreTest extends TestCase
{
    public void testExplore() throws Exception {
        SystemAppFixture.boot();
        Phone phone = Hardware.getPhoneInterface();
        NetworkStatus ns = null;
        for (int i = 0; i < 100; i++) {
            ns = NetworkStatus.instance();
            if (ns != null && ns.getState() >= NetworkStatus.GPRSATTACHED) break;
            Thread.sleep(100);
        }
        System.out.println("STATE " + ns.getState() + " reg " + phone.getRegistrationStatus() + " op " + phone.getOperatorAlpha() + "/" + phone.getOperatorAlphaShort() + "/" + phone.getOperatorNumeric() + " sig " + ns.getSignalStrength() + " radio " + phone.getRadioStatus() + " sim " + phone.getSIMStatus() + " pinEnabled " + phone.isPINEnabled());
        ATDriver at = phone.getSysATDriver();
        at.sendCommand("ATD5551234;\r");
        String[] r = at.sendCommandGetMultilineResponse("AT+CLCC\r", "+CLCC:");
        for (int i = 0; r != null && i < r.length; i++) System.out.println("CLCC1 " + r[i]);
        Thread.sleep(6000);
        r = at.sendCommandGetMultilineResponse("AT+CLCC\r", "+CLCC:");
        for (int i = 0; r != null && i < r.length; i++) System.out.println("CLCC2 " + r[i]);
        at.sendCommand("ATH\r");
        r = at.sendCommandGetMultilineResponse("AT+CLCC\r", "+CLCC:");
        System.out.println("CLCC3 " + (r == null ? "null" : "" + r.length));
        Thread.sleep(6000);
        System.out.println("STATE " + ns.getState());
    }
}
