package danger.system;

/**
 * One call held by the simulated modem (TEST_ATInterface): its CLCC index, direction, state
 * (0 active, 1 held, 2 dialing, 3 alerting, 4 ringing, 5 waiting), whether it is part of a
 * conference, and the other party's number.
 */
public class DriverCallInfo
{
    int index;
    boolean isMT;
    boolean isMpty;
    String number;
    /**
     * One of the CLCC states listed above, written out without a check.
     */
    int state;

    /**
     * Returns the call as a +CLCC response line:
     * "+CLCC: index,dir,stat,mode,mpty,"number",type" ended by CR. dir is 1 for an incoming
     * call, mode is always 0 (voice), and type is 145 for a number starting with '+', else 129.
     */
    String toCLCCLine()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("+CLCC: ");
        sb.append(index);
        sb.append(',').append(isMT ? 1 : 0);
        sb.append(',').append(state);
        sb.append(",0");
        sb.append(',').append(isMpty ? 1 : 0);
        // A null number is appended as text, but the type check below then throws
        // NullPointerException.
        sb.append(",\"").append(number).append('"');
        // These are the TON/NPI values of GSMADNRecord: "+4412" gives 145, "4412" gives 129.
        sb.append(',').append(number.startsWith("+") ? 145 : 129);
        sb.append('\r');
        return sb.toString();
    }
}
