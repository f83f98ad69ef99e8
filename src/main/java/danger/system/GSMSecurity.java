package danger.system;

import danger.app.Event;

/**
 * SIM security through the phone interface: the SIM status, PIN and PUK unlocks and the network
 * personalisation unlock. The unlocks answer on the given event, whose argument is null on success
 * or the PhoneException of the failure.
 */
public class GSMSecurity
{
    /**
     * Returns the phone's SIM status (1 means unlocked and ready).
     */
    public static int getSIMStatus()
    {
        // Each call asks Hardware for the phone interface again. Nothing is held here.
        return Hardware.getPhoneInterface().getSIMStatus();
    }

    public static void unlock(String pin, Event passthru)
    {
        // The result comes on passthru, not as a return value.
        Hardware.getPhoneInterface().unlock(pin, passthru);
    }

    public static void unlockPUK(String puk, String newPin, Event passthru)
    {
        Hardware.getPhoneInterface().unlockPUK(puk, newPin, passthru);
    }

    public static void disableNetPersonalization(String pin, Event passthru)
    {
        Hardware.getPhoneInterface().disableNetPersonalization(pin, passthru);
    }
}
