package danger.io;

import danger.app.Event;
import danger.app.Listener;

/**
 * A subclass of {@link danger.app.Event} that provides service call results.
 *
 */
public class ServiceCallbackEvent extends Event
{
	/**
	 * Error code of the request; 0 until setError is called.
	 */
	int mError;

	/**
	 * Query the error of the request.
	 */
	public int getError() { 
		return mError;
	}

	/**
	 * Package-private so only danger.io code sets the error.
	 */
	void setError(int error) {
		mError = error;
	}

	public ServiceCallbackEvent(Listener target, int kind, int intParam, int obParam, Object objParam)
	{
		super(target, kind, intParam, obParam, objParam);
	}

	public ServiceCallbackEvent(Listener target, int kind, int intParam, int obParam)
	{
		super(target, kind, intParam, obParam);
	}

	public ServiceCallbackEvent(Listener target, int kind, int intParam)
	{
		super(target, kind, intParam);
	}

	public ServiceCallbackEvent(Listener target, int kind)
	{
		super(target, kind);
	}
}
