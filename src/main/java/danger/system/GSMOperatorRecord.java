package danger.system;

/**
 * One network operator from an operator scan: long and short alphanumeric names, the numeric
 * code (MCC and MNC), and the status the modem reported for it.
 */
public class GSMOperatorRecord
{
    public String mAlphaLong;
    public String mAlphaShort;
    public String mNumeric;
    /**
     * Kept exactly as the modem reported it. This class gives the values no meaning.
     */
    public int mMode;

    public GSMOperatorRecord(String alphaLong, String alphaShort, String numeric, int mode)
    {
        mAlphaLong = alphaLong;
        mAlphaShort = alphaShort;
        mNumeric = numeric;
        mMode = mode;
    }
}
