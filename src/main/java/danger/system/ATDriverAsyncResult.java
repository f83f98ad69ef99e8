/*
 * Bundles the outcome of an asynchronous driver call: the caller's argument handed back, the
 * result, and the error.
 */
package danger.system;

public class ATDriverAsyncResult {
    public Object mUserArg;
    public Object mResult;
    public ATDriverError mError;
    
    ATDriverAsyncResult( Object userArg, Object result, ATDriverError error ) {
        mUserArg = userArg;  mResult = result;  mError = error;
    }
}
