package danger.util;

/**
 * Carries the caller's object back with either a result or an exception from an asynchronous
 * call. A null exception means the call succeeded.
 */
public class AsyncResult {
    public Object mUserObj;
    public Object mResult;
    public Throwable mException;

    /**
     * A null exception marks success; the caller's object comes back unchanged.
     */
    public AsyncResult( Object userObj, Object result, Throwable exception ) {
        mUserObj = userObj;  mResult = result;  mException = exception;
    }
}
