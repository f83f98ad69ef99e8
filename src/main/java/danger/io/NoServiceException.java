package danger.io;

import danger.SystemStrings;
import danger.system.NoServiceErrorTypes;

/**
 * Thrown when a connection attempt to a service fails.  The getResult()
 * method will return one of the system defined NoServiceErrorTypes.
 * @see NoServiceErrorTypes
 */
public class NoServiceException extends java.io.IOException implements NoServiceErrorTypes, SystemStrings
{
	private int mResult;
	/**
	 * Return the error result code.  The result is a system defined
	 * NoServiceErrorTypes.
	 * @see NoServiceErrorTypes
	 */
	public int getResult() { return mResult; }
	/**
	 * With no code given, the result defaults to -999 and the message is empty.
	 */
	public NoServiceException() { this(-999,""); }
	public NoServiceException(int result) { this(result,""); }
    public NoServiceException(int result,String str) {
    	super(str);
		mResult = result;
    }
}
